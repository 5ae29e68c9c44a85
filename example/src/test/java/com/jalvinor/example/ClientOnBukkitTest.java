/*
 * Starts a Bukkit server from the plugins on the class path, wires a client to it as ExampleHost's
 * bukkit join does, and walks one image through upload, placement and removal. Replies arrive only
 * as the client ticks, so until ticks between steps, polling chat, overlay or rendered frames. At
 * the end the server's status command must still count the upload while reporting no placement.
 */
package com.jalvinor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.loader.Loader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The client mod against the Bukkit plugin: upload, place, draw and remove, as example/run bukkit joins them. */
class ClientOnBukkitTest {
    /**
     * JUnit's temporary folder is the server folder and holds the PNG.
     */
    @TempDir
    Path dir;
    final Minecraft mc = new Minecraft();

    /**
     * Checks the condition before each tick, then sleeps 5 ms, failing after 30 seconds with the
     * chat so far in the message; a condition already true costs no tick.
     */
    void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end, "timed out; chat " + mc.player.chat);
            mc.tick();
        }
    }

    /**
     * Same draw capture as ExampleHost's frame event: clear, render once, copy.
     */
    List<RenderPass.Draw> frame() {
        RenderSystem.getDevice().draws.clear();
        mc.gameRenderer.renderLevel();
        return List.copyOf(RenderSystem.getDevice().draws);
    }

    @Test
    void clientUploadsPlacesSeesAndRemovesAnImageOnTheBukkitPlugin() throws Exception {
        Loader.launch(true);
        Server server = new Server(dir.toFile());
        server.loadPlugins();
        server.enablePlugins();
        Player steve = server.join("steve");
        ClientPacketListener link = new ClientPacketListener((channel, bytes) -> server.getMessenger().dispatchIncomingMessage(steve, channel.toString(), bytes));
        steve.connection = (channel, bytes) -> link.handleCustomPayload(Identifier.parse(channel), bytes);
        mc.join(link, new Level(Level.OVERWORLD, true), new LocalPlayer(new Vec3(0.5, 64, 0.5)));
        // Waits for the plugin's greeting, which announces a 16x16 maximum.
        until(() -> mc.player.chat.contains("[JALVINOR Images] JALVINOR Images connected. Max size: 16x16."));

        Path png = dir.resolve("wall.png");
        // A 40 by 20 RGB image written as PNG, whose path the client reads from
        // JALVINOR_FILE_CHOICE after key 329 is clicked.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        Files.writeString(Path.of(System.getenv("JALVINOR_FILE_CHOICE")), png.toString());
        KeyMapping.click(329);
        // Waits until the overlay holds two lines.
        until(() -> mc.player.overlay.size() == 2);
        // A stone wall 17 blocks wide (x -8 to 8) and 13 high (y 60 to 72) at z -3, so the
        // looked-at block has stone around it.
        for (int x = -8; x <= 8; x++)
            for (int y = 60; y <= 72; y++)
                steve.getWorld().getBlockAt(x, y, -3).setType(Material.STONE);
        mc.player.lookAt(new BlockPos(0, 65, -3), Direction.SOUTH);
        mc.tick();
        // The first click places the image; frames are polled until one draw has alpha 1.
        mc.mouseHandler.onButton(0, new MouseButtonInfo(1, 0), 1);
        until(() -> frame().stream().anyMatch(d -> d.alpha() == 1F));
        RenderPass.Draw placed = frame().get(0);
        // The placed draw keeps the image's 40 by 20 size; its first vertex starts at x -2.5.
        assertEquals(List.of(40, 20, -2.5F), List.of(placed.width(), placed.height(), placed.vertices().get(0)[0]));

        // The second click removes it: frames are polled until no draw has alpha 1.
        mc.mouseHandler.onButton(0, new MouseButtonInfo(1, 0), 1);
        until(() -> frame().stream().noneMatch(d -> d.alpha() == 1F));
        server.getConsoleSender().messages.clear();
        server.dispatchCommand(server.getConsoleSender(), "dimages status");
        // The first console line must report the upload still stored but placed nowhere.
        assertTrue(server.getConsoleSender().messages.get(0).contains("1 images, 0 placements"));
        // Disconnects the client before disabling the plugins.
        mc.disconnect();
        server.disablePlugins();
    }
}
