// Stand-in for Fabric's server networking: a payload to a player is encoded with the clientbound
// codec and handed to the player's connection; bytes from a player are decoded with the serverbound
// codec and given to the receiver registered for their type.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.accept(payload.type().id(), PayloadTypeRegistry.clientboundPlay().encode(payload));
    }

    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, Identifier channel, byte[] bytes) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (handler != null)
            handler.receive(PayloadTypeRegistry.serverboundPlay().decode(channel, bytes), new Context(player));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
    }
}
