// Stand-in for the client's play connection: bytes go out through the link the host made (to the
// mod's own server or a Bukkit server), and bytes that come in go to the client's networking.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.resources.Identifier;

public class ClientPacketListener implements PacketSender {
    private final BiConsumer<Identifier, byte[]> link;

    public ClientPacketListener(BiConsumer<Identifier, byte[]> link) {
        this.link = link;
    }

    public void send(Identifier channel, byte[] bytes) {
        link.accept(channel, bytes);
    }

    public void handleCustomPayload(Identifier channel, byte[] bytes) {
        ClientPlayNetworking.receive(channel, bytes);
    }
}
