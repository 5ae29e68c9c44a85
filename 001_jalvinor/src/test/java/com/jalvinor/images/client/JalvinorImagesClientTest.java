/*
 * Runs the client mod end to end against its server side, each test joining a fresh world in a
 * temporary folder. Keys, mouse, view and position are driven through Game. Results are read from
 * chat, the overlay messages, rendered draws and the files under the world folder. Placed images
 * are told apart from the preview by draw alpha: 1 for placed and 0.55 for the preview. The
 * after-each hook leaves any game still open.
 */
package com.jalvinor.images.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.mojang.blaze3d.systems.RenderPass;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client mod joined to the mod's own server side, driven through its key, mouse and frames. */
class JalvinorImagesClientTest {
    /**
     * Target block; Game.place builds a stone wall around it, and its south face looks toward the
     * player's eyes at z 0.5.
     */
    static final BlockPos WALL = new BlockPos(0, 65, -3);
    @TempDir
    Path dir;
    Game game;

    @AfterEach
    void leave() throws Exception {
        if (game != null)
            game.leave();
    }

    Game join() throws Exception {
        // Kept in the field so the after-each hook can leave even when an assertion fails.
        return game = new Game(dir.resolve("world"));
    }

    RenderPass.Draw placed() throws Exception {
        // Waits for an opaque draw, then renders a fresh frame to return it, since the frames
        // rendered inside until are not kept.
        game.until(() -> game.frame().stream().anyMatch(d -> d.alpha() == 1F));
        return game.frame().stream().filter(d -> d.alpha() == 1F).findFirst().orElseThrow();
    }

    static float[] corner(RenderPass.Draw draw, int i) {
        // The first three floats of a vertex, its position; any further floats are dropped.
        return java.util.Arrays.copyOf(draw.vertices().get(i), 3);
    }

    /** Width and height in blocks of a quad drawn on a north or south face. */
    static List<Integer> size(RenderPass.Draw draw) {
        // Corner 2 minus corner 0 on x and y, rounded: corners (-2.5, -1.62) and (2.5, 1.38) give
        // 5 by 3.
        return List.of(Math.round(corner(draw, 2)[0] - corner(draw, 0)[0]), Math.round(corner(draw, 2)[1] - corner(draw, 0)[1]));
    }

    @Test
    void serverSideStoresUploadsAndPlacementsInTheWorldAndKeepsThemAcrossARestart() throws Exception {
        join().upload(Game.png(dir, 40, 20));
        game.place(WALL, Direction.SOUTH);
        placed();
        Path media = dir.resolve("world/jalvinor-media");
        try (var files = Files.list(media.resolve("images"))) {
            // Only .png and .properties files are expected in the images folder.
            assertEquals(Set.of("png", "properties"), files.map(f -> f.toString().replaceAll(".*\\.", "")).collect(Collectors.toSet()));
        }
        // The colon in the world name is escaped. x -2 and y 64 are the lowest corner of 5 by 3
        // blocks centred on WALL, spanning x -2..2 and y 64..66.
        assertTrue(Files.readString(media.resolve("placements.properties")).contains("|minecraft\\:overworld|-2|64|-3|SOUTH|5|3|"));
        game.leave();
        // Joining again on the same world folder starts a new server, which has to load the
        // placement from disk for the size to be 5 by 3 again.
        join();
        assertEquals(List.of(5, 3), size(placed()));
    }

    @Test
    void joinSaysHelloWithTheServersMaxSize() throws Exception {
        assertEquals(List.of("[JALVINOR Images] JALVINOR Images connected. Max size: 16x16."), join().mc.player.chat);
    }

    @Test
    void uploadKeySendsTheChosenFileAndRefusesWhatItCannotSend() throws Exception {
        join().upload(Game.png(dir, 40, 20));
        // The second overlay line marks the end of the accepted 40x20 upload.
        game.until(() -> game.mc.player.overlay.size() == 2);
        assertEquals(List.of("Uploading wall.png", "Upload complete — move mouse, scroll to resize, right-click to place"), game.mc.player.overlay);
        // One byte over the 32 MB the refusal message names.
        Files.write(dir.resolve("huge.png"), new byte[32 * 1024 * 1024 + 1]);
        game.upload(dir.resolve("huge.png"));
        Files.writeString(dir.resolve("notes.txt"), "not a picture");
        game.upload(dir.resolve("notes.txt"));
        // Waits for the later refusal, then checks that the earlier one is already in chat.
        game.until(() -> game.chatted("Unsupported file. Use PNG, JPG/JPEG, GIF, or H.264 MP4."));
        assertTrue(game.chatted("Image is too large. Max 32 MB"));
        // The two entries are the first upload's PNG and properties, so neither refused file was
        // stored.
        assertEquals(2, dir.resolve("world/jalvinor-media/images").toFile().list().length);
    }

    @Test
    void previewFollowsTheCrosshairSizedByThePixelAspectRatio() throws Exception {
        join().upload(Game.png(dir, 40, 20));
        game.mc.player.lookAt(WALL, Direction.SOUTH);
        // Only the preview is drawn, since nothing has been placed yet.
        game.until(() -> game.frame().size() == 1);
        RenderPass.Draw preview = game.frame().get(0);
        assertEquals(0.55F, preview.alpha());
        assertTrue(preview.texture().endsWith("/frame_0") && preview.width() == 40 && preview.height() == 20);
        // 5 x 3 blocks centred on the block, on its south face, seen from the eyes at (0.5, 65.62, 0.5)
        assertArrayEquals(new float[] { -2.5F, -1.62F, -2.482F }, corner(preview, 0), 1e-4F);
        // In world terms the quad spans x -2.0..3.0 and y 64.0..67.0 at z -1.982, 0.018 in front
        // of the face at z -2.
        assertArrayEquals(new float[] { 2.5F, 1.38F, -2.482F }, corner(preview, 2), 1e-4F);
        game.mc.player.lookAt(new BlockPos(3, 66, -3), Direction.SOUTH);
        game.mc.tick();
        // Aiming at x 3 moves the centre to 3.5, so the left edge is at 1.0, which is 0.5 from the
        // eyes.
        assertEquals(0.5F, corner(game.frame().get(0), 0)[0], 1e-4F);
        game.mc.player.lookAt(new BlockPos(0, 65, -12), Direction.SOUTH);
        game.mc.tick();
        // The block at z -12 is about 12.5 blocks from the eyes, past the 10-block reach the hint
        // message names, so no preview is drawn.
        assertTrue(game.frame().isEmpty());
    }

    @Test
    void wheelResizesThePreviewAndIsLeftToTheGameOtherwise() throws Exception {
        // With no image uploaded, the wheel goes to the game and the selected slot becomes 8.
        join().mc.mouseHandler.onScroll(0, 0, 1);
        assertEquals(8, game.mc.player.selectedSlot);
        game.upload(Game.png(dir, 40, 20));
        game.mc.player.lookAt(WALL, Direction.SOUTH);
        game.until(() -> game.frame().size() == 1);
        // One step up grows the 5 by 3 preview to 6 by 3; the two steps down then give 4 by 2.
        game.mc.mouseHandler.onScroll(0, 0, 1);
        assertEquals(List.of(6, 3), size(game.frame().get(0)));
        game.mc.mouseHandler.onScroll(0, 0, -1);
        game.mc.mouseHandler.onScroll(0, 0, -1);
        assertEquals(List.of(4, 2), size(game.frame().get(0)));
        // The slot is still 8, so no scroll reached the game while the preview was shown.
        assertEquals(8, game.mc.player.selectedSlot);
    }

    @Test
    void rightClickPlacesSneakRightClickCancelsAndAimingAtNothingGivesTheHint() throws Exception {
        join().upload(Game.png(dir, 40, 20));
        game.until(() -> game.mc.player.overlay.size() == 2);
        // A null block and face aim at nothing, so the right-click gives the hint instead of
        // placing.
        game.mc.player.lookAt(null, null);
        game.mc.tick();
        game.rightClick();
        game.until(() -> game.chatted("Aim at a solid surface within 10 blocks first."));
        game.place(WALL, Direction.SOUTH);
        placed();
        // Holding shift makes this right-click cancel the preview rather than place again.
        game.mc.player.setShiftKeyDown(true);
        game.rightClick();
        game.mc.player.setShiftKeyDown(false);
        game.mc.player.lookAt(new BlockPos(6, 65, -3), Direction.SOUTH);
        game.mc.tick();
        // After looking elsewhere, only the placed image at alpha 1 is drawn; the cancelled
        // preview is gone.
        assertEquals(List.of(1F), game.frame().stream().map(RenderPass.Draw::alpha).toList());
        // Indexes 2 and 3 follow the two upload lines.
        assertEquals(List.of("Image placed", "Preview cancelled"), game.mc.player.overlay.subList(2, 4));
    }

    @Test
    void rightClickOnAPlacedImageRemovesItInOrOutOfPlacementMode() throws Exception {
        join().upload(Game.png(dir, 40, 20));
        game.place(WALL, Direction.SOUTH);
        placed();
        // The aim is still on the placed image, so this right-click removes it.
        game.rightClick();
        // allMatch is also true for an empty frame, so this waits until no opaque draw is left.
        game.until(() -> game.frame().stream().allMatch(d -> d.alpha() < 1F));
        game.place(WALL, Direction.SOUTH);
        placed();
        game.mc.player.setShiftKeyDown(true);
        game.rightClick();
        game.mc.player.setShiftKeyDown(false);
        // With the preview cancelled, a plain right-click on the image removes it.
        game.rightClick();
        game.until(() -> game.frame().isEmpty());
        assertEquals("Image removed", game.mc.player.overlay.get(game.mc.player.overlay.size() - 1));
    }

    @Test
    void animatedGifAndMp4CycleThroughTheirFrames() throws Exception {
        // Three 8x4 frames of different colours, 5 cs each, so each frame gets its own texture.
        Path gif = Files.write(dir.resolve("anim.gif"), Game.gif(new Game.GifFrame(8, 4, 0xff0000, 0, 0, "none", 5),
                new Game.GifFrame(8, 4, 0x00ff00, 0, 0, "none", 5), new Game.GifFrame(8, 4, 0x0000ff, 0, 0, "none", 5)));
        join().upload(gif);
        game.place(WALL, Direction.SOUTH);
        game.until(() -> game.chatted("Animated media ready: 3 frames."));
        Set<String> seen = new java.util.HashSet<>();
        // Samples the placed texture on each tick until three distinct names have been seen.
        game.until(() -> seen.add(placed_texture()) && seen.size() == 3);
        game.upload(Game.mp4(dir));
        game.place(new BlockPos(0, 65, 4), Direction.NORTH);
        // 30 frames follow from the clip's 1 second at 30 fps.
        game.until(() -> game.chatted("Animated media ready: 30 frames."));
        // A 32x16 draw with a frame_N texture shows the video frames are being drawn.
        game.until(() -> game.frame().stream().anyMatch(d -> d.width() == 32 && d.height() == 16 && d.texture().matches(".*/frame_\\d+")));
    }

    String placed_texture() {
        return game.frame().stream().filter(d -> d.alpha() == 1F).map(RenderPass.Draw::texture).findFirst().orElse("");
    }

    @Test
    void mp4SoundPlaysNearItsPlacementAndStopsFarAway() throws Exception {
        join().upload(Game.mp4(dir));
        game.place(WALL, Direction.SOUTH);
        game.until(Game::clipOpen);
        // Moves the player to z 25, about 28 blocks from the wall at z -3, where the clip is
        // expected to be closed.
        game.mc.player.setPos(0.5, 64, 25);
        game.mc.tick();
        assertFalse(Game.clipOpen());
    }

    @Test
    void serverErrorsReachChat() throws Exception {
        join().upload(Game.png(dir, 40, 20));
        game.mc.player.lookAt(WALL, Direction.SOUTH);
        game.mc.tick();
        // Unlike place, no stone wall is built here, so the server's solid-block check refuses the
        // placement.
        game.rightClick();
        game.until(() -> game.chatted("Target block must be solid"));
    }

    @Test
    void disconnectReleasesTexturesAndStopsSound() throws Exception {
        join().upload(Game.mp4(dir));
        game.place(WALL, Direction.SOUTH);
        game.until(Game::clipOpen);
        // The texture name is taken while still connected, so it can be looked up after leave.
        Identifier texture = Identifier.parse(placed().texture());
        game.leave();
        assertNull(game.mc.getTextureManager().getTexture(texture));
        assertFalse(Game.clipOpen());
        // Cleared so that the after-each hook does not leave a second time.
        game = null;
    }
}
