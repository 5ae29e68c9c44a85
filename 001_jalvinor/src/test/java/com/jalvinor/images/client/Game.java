/*
 * Drives an in-memory client and server for the client-mod tests. The constructor launches the
 * loader, starts a server on the given world folder, connects the client and then waits for the
 * first chat line. Every wait goes through until, which ticks the client on the test thread.
 * upload, place and rightClick act as a player would, and frame returns the draws of one rendered
 * level. The static helpers build PNG, GIF and MP4 fixtures, and leave disconnects before stopping
 * the server.
 */
package com.jalvinor.images.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.loader.Loader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;

import ws.schild.jave.process.ffmpeg.DefaultFFMPEGLocator;

/** Test host: the mod loaded as the loader loads it, its server side and a client joined in memory. */
final class Game {
    final Minecraft mc = new Minecraft();
    final MinecraftServer server;

    Game(Path world) throws Exception {
        Loader.launch(true);
        server = new MinecraftServer(world);
        server.start();
        server.connect(mc, "steve");
        // Connecting alone does not show the session is ready; the first chat line is the greeting
        // the join test checks, so waiting for it means the server side has answered.
        until(() -> !mc.player.chat.isEmpty());
    }

    void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms against a 30 second deadline. The condition is checked before each
        // tick, so a condition that already holds returns without ticking at all.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; chat " + mc.player.chat);
            // Each pass ticks the client once, so waiting also advances the game.
            mc.tick();
        }
    }

    /** Chooses the file in the (stand-in) file dialog and presses the upload key. */
    void upload(Path file) throws Exception {
        // The environment variable names the file the choice is written into, as plain text,
        // before the key press makes the client read it.
        Files.writeString(Path.of(System.getenv("JALVINOR_FILE_CHOICE")), file.toString());
        KeyMapping.click(329);
        // One tick lets the client act on the key press; callers that need the result still wait
        // with until.
        mc.tick();
    }

    /** Looks at a block face of a stone wall around it and places what was uploaded there. */
    void place(BlockPos at, Direction face) throws Exception {
        // Builds a 17 by 17 stone square, -8 to +8 around the target, in the plane of the face: X
        // faces span y and z, Y faces span x and z, and north or south faces span x and y. For
        // SOUTH at (0, 65, -3) that is x -8..8 and y 57..73 at z -3, so a 5 by 3 image has solid
        // blocks behind it.
        for (int a = -8; a <= 8; a++)
            for (int b = -8; b <= 8; b++)
                server.overworld().setBlockAndUpdate(face.getStepX() != 0 ? new BlockPos(at.getX(), at.getY() + a, at.getZ() + b)
                        : face.getStepY() != 0 ? new BlockPos(at.getX() + a, at.getY(), at.getZ() + b)
                        : new BlockPos(at.getX() + a, at.getY() + b, at.getZ()), BlockState.STONE);
        mc.player.lookAt(at, face);
        // The tick between aiming and clicking lets the client pick up the new view before the
        // right-click is handled.
        mc.tick();
        rightClick();
    }

    void rightClick() {
        mc.mouseHandler.onButton(0, new MouseButtonInfo(1, 0), 1);
    }

    List<RenderPass.Draw> frame() {
        // Clearing first makes the returned list hold only this frame's draws; the copy stays
        // fixed while later frames reuse the device list.
        RenderSystem.getDevice().draws.clear();
        mc.gameRenderer.renderLevel();
        return List.copyOf(RenderSystem.getDevice().draws);
    }

    boolean chatted(String line) {
        // Matches a whole chat line, so the mod's prefix has to be added to the text looked for.
        return mc.player.chat.contains("[JALVINOR Images] " + line);
    }

    static boolean clipOpen() {
        // Scans every source line of every mixer for an open Clip; any open one counts.
        for (Mixer.Info info : AudioSystem.getMixerInfo())
            for (Line line : AudioSystem.getMixer(info).getSourceLines())
                if (line instanceof Clip clip && clip.isOpen())
                    return true;
        return false;
    }

    static Path png(Path dir, int w, int h) throws IOException {
        Path file = dir.resolve("wall.png");
        // An all-black RGB image of the given size; the tests use only its dimensions, for example
        // 40 by 20 for a 2:1 wall picture.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
        return file;
    }

    /**
     * One GIF frame of a single colour: its size, its offset on the canvas, the disposal method
     * name and the delay in hundredths of a second.
     */
    record GifFrame(int w, int h, int rgb, int left, int top, String disposal, int delayCs) {
    }

    static byte[] gif(GifFrame... frames) throws IOException {
        // Takes the first GIF writer ImageIO offers and writes all frames as one sequence into
        // memory.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (GifFrame f : frames) {
                BufferedImage image = new BufferedImage(f.w(), f.h(), BufferedImage.TYPE_INT_RGB);
                // Fills the whole frame with f.w() * f.h() copies of its one colour.
                image.setRGB(0, 0, f.w(), f.h(), java.util.Collections.nCopies(f.w() * f.h(), f.rgb()).stream().mapToInt(i -> i).toArray(), 0, f.w());
                // Starts from the writer's default metadata and edits the native GIF tree:
                // disposal and delay live in GraphicControlExtension, and the frame offset lives
                // in ImageDescriptor.
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                control.setAttribute("disposalMethod", f.disposal());
                control.setAttribute("delayTime", String.valueOf(f.delayCs()));
                IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                descriptor.setAttribute("imageLeftPosition", String.valueOf(f.left()));
                descriptor.setAttribute("imageTopPosition", String.valueOf(f.top()));
                // Writes the edited tree back into meta before the frame is written.
                meta.setFromTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(image, null, meta), null);
            }
            writer.endWriteSequence();
        }
        // out is read only after the try block, once the image stream has been closed.
        return out.toByteArray();
    }

    /** A one second H.264 MP4 with a 440 Hz sound, made by the FFmpeg that the mod uses. */
    static Path mp4(Path dir) throws Exception {
        Path file = dir.resolve("clip.mp4");
        // Uses the FFmpeg from the locator the mod uses. The lavfi sources give a 32x16 picture at
        // 30 fps and a 440 Hz sine at 48 kHz, cut to 1 second, which makes 30 video frames. -y
        // overwrites an existing clip.mp4, and errors go to the test's console through inheritIO.
        Process ffmpeg = new ProcessBuilder(new DefaultFFMPEGLocator().getExecutablePath(), "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=size=32x16:rate=30", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000",
                "-t", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", file.toString()).inheritIO().start();
        // A non-zero exit code fails the fixture instead of handing back a missing or broken file.
        if (ffmpeg.waitFor() != 0)
            throw new IOException("ffmpeg failed");
        return file;
    }

    void leave() throws IOException {
        mc.disconnect();
        // The tick lets the client act on the disconnect; the disconnect test checks that the
        // textures and sound are gone once leave returns.
        mc.tick();
        server.stop();
    }
}
