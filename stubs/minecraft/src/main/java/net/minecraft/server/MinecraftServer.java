// Stand-in for a Minecraft server: its world folder, overworld and players. The host starts and
// stops it (firing the lifecycle events) and connects a client to it in memory, as singleplayer does.
package net.minecraft.server;

import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private final Path worldPath;
    private final Level overworld = new Level(Level.OVERWORLD, false);
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /**
     * This gives a plain Level, while the game's overworld() returns a ServerLevel.
     */
    public Level overworld() {
        return overworld;
    }

    /**
     * This only fires SERVER_STARTED, while the game's server loads its worlds before that event
     * and then runs its tick loop.
     */
    public void start() {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public ServerPlayer connect(Minecraft client, String name) {
        ServerPlayer player = new ServerPlayer(name, overworld);
        ClientPacketListener link = new ClientPacketListener((channel, bytes) -> ServerPlayNetworking.receive(player, channel, bytes));
        player.connection = link::handleCustomPayload;
        playerList.placeNewPlayer(player);
        client.join(link, new Level(overworld.dimension(), true), new LocalPlayer(new Vec3(0.5, 64, 0.5)));
        return player;
    }
}
