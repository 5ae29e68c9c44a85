/*
 * Holds one player's in-progress upload: the token each chunk must carry, the requested block
 * size, and a buffer presized to the declared byte count.
 */
package com.jalvinor.images;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

final class UploadSession {
    final UUID token;
    final String originalName;
    final int widthBlocks, heightBlocks, expectedBytes;
    final ByteArrayOutputStream out;
    /**
     * Index that the next accepted chunk must carry.
     */
    int nextChunk;

    UploadSession(UUID token, String originalName, int widthBlocks, int heightBlocks, int expectedBytes) {
        this.token = token;
        this.originalName = originalName;
        this.widthBlocks = widthBlocks;
        this.heightBlocks = heightBlocks;
        this.expectedBytes = expectedBytes;
        this.out = new ByteArrayOutputStream(expectedBytes);
        this.nextChunk = 0;
    }
}
