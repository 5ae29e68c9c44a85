/*
 * Reads stdin line by line after starting one server side: main checks the two arguments, and run
 * boots the loader and starts either the mod's MinecraftServer or a Bukkit Server with its plugins
 * loaded and enabled. Each line goes to event, and after every line print shows the chat and
 * overlay entries the local player gained. Whether fabric or bukkit is non-null decides the server
 * side for the whole session, so join, leave and solid all branch on it. leave runs before every
 * join and once more at end of input, before that server is shut down.
 */
package com.jalvinor.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;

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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Example host: plays the game's part for the client mod, joined to the mod's own server side
 * ("fabric", world folder) or to the Bukkit plugin ("bukkit", server folder), and reads host events
 * from standard input, one per line (see README.md). It prints what the player and the console see.
 */
public final class ExampleHost {
    /**
     * The one client for the whole session; join and leave connect and disconnect it rather than
     * replacing it.
     */
    private final Minecraft mc = new Minecraft();
    /**
     * run sets exactly one of fabric and bukkit; the other stays null, and the branches below test
     * fabric to choose.
     */
    private MinecraftServer fabric;
    /**
     * Set by join and cleared by leave; null while no player of that side is connected, which
     * leave relies on.
     */
    private ServerPlayer fabricPlayer;
    private Server bukkit;
    private Player bukkitPlayer;
    /**
     * How many entries of the local player's chat and overlay lists are already printed; print
     * resumes from these, and join resets them to 0 because the new player starts new lists.
     */
    private int chatSeen, hudSeen;

    public static void main(String[] args) throws Exception {
        // Anything but exactly two arguments, or a mode other than the two names, exits with code
        // 2.
        if (args.length != 2 || !List.of("fabric", "bukkit").contains(args[0])) {
            System.err.println("usage: example/run fabric|bukkit <folder>");
            System.exit(2);
        }
        new ExampleHost().run(args[0], Path.of(args[1]));
        // System.exit ends the JVM after run returns, even if other threads are still running.
        System.exit(0);
    }

    private void run(String mode, Path folder) throws Exception {
        Loader.launch(true);
        if (mode.equals("fabric")) {
            fabric = new MinecraftServer(folder);
            fabric.start();
        } else {
            bukkit = new Server(folder.toFile());
            bukkit.loadPlugins();
            bukkit.enablePlugins();
        }
        System.out.println("ready (" + mode + ", " + folder + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            // Splitting the trimmed line on whitespace leaves w[0] empty only for a blank line, so
            // blank lines and lines starting with # are skipped.
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#"))
                continue;
            // A runtime failure, such as a missing or non-numeric word, is reported with a "?"
            // prefix and the session goes on; checked exceptions from event leave run.
            try {
                event(w, line.trim());
            } catch (RuntimeException error) {
                System.out.println("? " + line.trim() + ": " + error);
            }
            // Runs after failed events too, so lines that arrived meanwhile still show.
            print();
        }
        // At end of input the player leaves first, so its last lines are printed and the server
        // side drops it before shutdown.
        leave();
        if (fabric != null)
            fabric.stop();
        else
            bukkit.disablePlugins();
    }

    private void event(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "join" -> join();
            case "leave" -> leave();
            case "solid" -> solid(w);
            // "look nothing" passes a null target; otherwise words 1 to 3 are the block and an
            // optional fifth word names the face, upper-cased to a Direction constant, so "look 0
            // 65 -3 south" gives SOUTH, and a bad name throws and is reported.
            case "look" -> mc.player.lookAt(w[1].equals("nothing") ? null : pos(w, 1), w.length > 4 ? Direction.valueOf(w[4].toUpperCase(Locale.ROOT)) : null);
            case "move" -> mc.player.setPos(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "sneak" -> mc.player.setShiftKeyDown(w[1].equals("on"));
            case "upload" -> {
                // substring(6) drops the word "upload", so the rest of the line, inner spaces
                // kept, is the path: "upload my pics/a.png" writes the absolute form of "my
                // pics/a.png" to the file named by JALVINOR_FILE_CHOICE before key 329 is clicked
                // and one tick runs.
                Files.writeString(Path.of(System.getenv("JALVINOR_FILE_CHOICE")), Path.of(line.substring(6).trim()).toAbsolutePath().toString());
                KeyMapping.click(329);
                mc.tick();
            }
            case "tick" -> {
                // "tick" alone runs one tick and "tick 5" five, each followed by a 50 ms sleep; 0
                // or a negative count runs none.
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) {
                    mc.tick();
                    Thread.sleep(50);
                }
            }
            // "up" scrolls by +1; any other word scrolls by -1.
            case "wheel" -> mc.mouseHandler.onScroll(0, 0, w[1].equals("up") ? 1 : -1);
            // Always the same press; the test sends it once to place an image and again to take it
            // away.
            case "click" -> mc.mouseHandler.onButton(0, new MouseButtonInfo(1, 0), 1);
            case "frame" -> {
                // Clearing the device's list first leaves only this renderLevel's draws; the copy
                // keeps the printout fixed.
                RenderSystem.getDevice().draws.clear();
                mc.gameRenderer.renderLevel();
                List<RenderPass.Draw> draws = List.copyOf(RenderSystem.getDevice().draws);
                System.out.println("[frame] " + draws.size() + " draws");
                draws.forEach(d -> System.out.println("[draw] " + d));
            }
            case "console" -> {
                // Bukkit mode only; in fabric mode bukkit is null, and the NullPointerException is
                // reported as a failed event.
                bukkit.getConsoleSender().messages.clear();
                bukkit.dispatchCommand(bukkit.getConsoleSender(), line.substring(7).trim());
                // substring(7) drops the word "console"; the regex strips each section sign with
                // the character after it, the colour codes ChatColor prints, so "§aDone" prints as
                // "Done".
                bukkit.getConsoleSender().messages.forEach(m -> System.out.println("[console] " + m.replaceAll("\u00a7.", "")));
            }
            // Needs a joined Bukkit player; otherwise bukkitPlayer is null and the failure is
            // reported.
            case "op" -> bukkitPlayer.setOp(w[1].equals("on"));
            // createWorld returns the world of that name if the server has one, otherwise a new
            // one.
            case "world" -> bukkitPlayer.setWorld(bukkit.createWorld(w[1]));
            default -> System.out.println("? unknown event: " + line);
        }
    }

    private void join() {
        // Leaving first makes a second join replace the earlier player instead of adding one.
        leave();
        if (fabric != null) {
            fabricPlayer = fabric.connect(mc, "steve");
        } else {
            Player player = bukkit.join("steve");
            // For Bukkit the two directions are wired by hand: what the client sends reaches the
            // plugin's messenger as this player's incoming message, and what the plugin sends
            // through player.connection reaches the client's payload handler with the channel
            // parsed as an Identifier.
            ClientPacketListener link = new ClientPacketListener(
                    (channel, bytes) -> bukkit.getMessenger().dispatchIncomingMessage(player, channel.toString(), bytes));
            player.connection = (channel, bytes) -> link.handleCustomPayload(Identifier.parse(channel), bytes);
            bukkitPlayer = player;
            mc.join(link, new Level(Level.OVERWORLD, true), new LocalPlayer(new Vec3(0.5, 64, 0.5)));
        }
        // The new player's lists start empty, so counting starts again at 0.
        chatSeen = hudSeen = 0;
        mc.tick();
    }

    private void leave() {
        // Prints pending lines before disconnecting.
        if (mc.player != null)
            print();
        mc.disconnect();
        mc.tick();
        if (fabricPlayer != null)
            fabric.getPlayerList().remove(fabricPlayer);
        if (bukkitPlayer != null)
            bukkit.quit(bukkitPlayer);
        // Cleared so a later leave does not remove the same player again.
        fabricPlayer = null;
        bukkitPlayer = null;
    }

    /** Marks a block, or every block of a box, solid in the server's world. */
    private void solid(String[] w) {
        // Words 1 to 3 are one corner; only with at least seven words (the event word and six
        // numbers) do words 4 to 6 give the opposite corner, so "solid 0 1 2 3 4" sets one block.
        BlockPos a = pos(w, 1), b = w.length > 6 ? pos(w, 4) : a;
        // Each axis runs from the smaller to the larger coordinate, so the corners may come in any
        // order: x 8 and -8 covers -8 to 8.
        for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++)
            for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
                for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++)
                    if (fabric != null)
                        fabric.overworld().setBlockAndUpdate(new BlockPos(x, y, z), BlockState.STONE);
                    else
                        (bukkitPlayer != null ? bukkitPlayer.getWorld() : bukkit.getWorld("world")).getBlockAt(x, y, z).setType(Material.STONE);
    }

    /**
     * Reads three integers from w[from]; too few words or a non-integer throw runtime errors that
     * run reports.
     */
    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /**
     * Prints only entries added since the last call, advancing the counters; with no player it
     * prints nothing and the counters wait for the next join to reset them.
     */
    private void print() {
        LocalPlayer player = mc.player;
        if (player == null)
            return;
        for (; chatSeen < player.chat.size(); chatSeen++)
            System.out.println("[chat] " + player.chat.get(chatSeen));
        for (; hudSeen < player.overlay.size(); hudSeen++)
            System.out.println("[hud] " + player.overlay.get(hudSeen));
    }
}
