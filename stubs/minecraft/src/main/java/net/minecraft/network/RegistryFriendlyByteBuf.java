// Stand-in for Minecraft's packet buffer: bytes are written at its end and read from its front.
package net.minecraft.network;

import java.util.Arrays;

public class RegistryFriendlyByteBuf {
    private byte[] bytes;
    private int readerIndex, writerIndex;

    public RegistryFriendlyByteBuf() {
        this(new byte[0]);
    }

    /**
     * The game's constructor wraps a Netty ByteBuf together with a RegistryAccess; this one copies
     * a byte array.
     */
    public RegistryFriendlyByteBuf(byte[] content) {
        bytes = content.clone();
        writerIndex = content.length;
    }

    public RegistryFriendlyByteBuf writeBytes(byte[] src) {
        if (writerIndex + src.length > bytes.length)
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + src.length));
        System.arraycopy(src, 0, bytes, writerIndex, src.length);
        writerIndex += src.length;
        return this;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public RegistryFriendlyByteBuf readBytes(byte[] dst) {
        if (dst.length > readableBytes())
            throw new IndexOutOfBoundsException("Reading " + dst.length + " bytes with " + readableBytes() + " readable");
        System.arraycopy(bytes, readerIndex, dst, 0, dst.length);
        readerIndex += dst.length;
        return this;
    }
}
