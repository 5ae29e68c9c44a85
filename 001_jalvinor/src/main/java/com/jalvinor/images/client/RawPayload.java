/*
 * Network payload on the jalvinor:images channel carrying an opaque byte array. The codec writes
 * the bytes with no length prefix, and decoding takes all remaining readable bytes.
 */
package com.jalvinor.images.client;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RawPayload(byte[] data) implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("jalvinor", "images");
    public static final Type<RawPayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, RawPayload> CODEC = StreamCodec.of(
        (buf, payload) -> buf.writeBytes(payload.data()),
        buf -> {
            // Reads everything left in the buffer, so the payload must be the packet's whole body.
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            return new RawPayload(data);
        }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
