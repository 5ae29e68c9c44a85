// Stand-in for Fabric's client networking: payloads are encoded with the serverbound codec and sent
// on the client's connection; bytes that arrive are decoded with the clientbound codec and their
// receiver runs on the client thread, through Minecraft.execute.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null)
            throw new IllegalStateException("Cannot send packets when not in game");
        connection.send(payload.type().id(), PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    @SuppressWarnings("unchecked")
    public static void receive(Identifier channel, byte[] bytes) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (handler == null)
            return;
        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(channel, bytes);
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> handler.receive(payload, new Context(client)));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Holds only the client; Fabric's context also gives the player and a response sender.
     */
    public record Context(Minecraft client) {
    }
}
