// Stand-in for a Bukkit player: permissions (explicit grants, else the plugin.yml default, else op
// only), chat kept as lines, and plugin messages handed to whatever the host connected it to.
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class Player implements CommandSender {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public BiConsumer<String, byte[]> connection;
    private final Server server;
    private final String name;
    private final UUID id;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile World world;
    private volatile boolean op;

    public Player(Server server, String name, World world) {
        this.server = server;
        this.name = name;
        this.world = world;
        // Always the offline-mode UUID derived from the name; a Bukkit server in online mode gives
        // players their account UUID instead.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean granted = permissions.get(permission);
        return granted != null ? granted : server.permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        // Only kept in messages; Bukkit sends the text to the player's client.
        messages.add(message);
    }

    public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Channel " + channel + " is not registered for outgoing messages");
        if (connection != null)
            connection.accept(channel, message);
    }
}
