// Stand-in for the Minecraft client, with the part a host plays: it joins a connection, ticks
// (running the tasks queued by execute, then updating the crosshair target and firing the end of
// tick event), renders frames through its game renderer, and disconnects.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    /** How far the crosshair reaches blocks, as for a player in survival. */
    public static final double BLOCK_REACH = 4.5;
    private static volatile Minecraft instance;
    public volatile Level level;
    public volatile LocalPlayer player;
    public volatile HitResult hitResult;
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile ClientPacketListener connection;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null;)
            task.run();
        hitResult = player == null ? null : player.pick(BLOCK_REACH, 1F, false);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void join(ClientPacketListener connection, Level level, LocalPlayer player) {
        this.connection = connection;
        this.level = level;
        this.player = player;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, connection, this);
    }

    public void disconnect() {
        ClientPacketListener was = connection;
        if (was == null)
            return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(was, this);
        connection = null;
        level = null;
        player = null;
        hitResult = null;
    }
}
