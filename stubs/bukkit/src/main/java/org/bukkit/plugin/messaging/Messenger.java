// Stand-in for Bukkit's plugin messenger: incoming messages reach the listeners registered on their
// channel; a plugin may only send on a channel it registered as outgoing.
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Messenger {
    private final Map<String, Set<PluginMessageListener>> incoming = new ConcurrentHashMap<>();
    private final Map<JavaPlugin, Set<String>> outgoing = new ConcurrentHashMap<>();

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        // The channel name and plugin go unchecked here; Bukkit's messenger rejects invalid or
        // reserved channel names.
        incoming.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(listener);
    }

    public void unregisterIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        incoming.getOrDefault(channel, Set.of()).remove(listener);
    }

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, p -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    public void unregisterOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.getOrDefault(plugin, Set.of()).remove(channel);
    }

    public boolean isOutgoingChannelRegistered(JavaPlugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListener listener : incoming.getOrDefault(channel, Set.of()))
            listener.onPluginMessageReceived(channel, source, message);
    }
}
