// Stand-in for a player on the server: its offline-mode UUID, its level, and the connection the
// host joined it to.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public class ServerPlayer {
    public BiConsumer<Identifier, byte[]> connection;
    private final UUID uuid;
    private final Level level;

    public ServerPlayer(String name, Level level) {
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }
}
