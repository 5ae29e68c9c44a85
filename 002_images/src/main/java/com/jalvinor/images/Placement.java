package com.jalvinor.images;

import java.util.UUID;

/**
 * One displayed image; face holds a BlockFace name, sizes are blocks.
 */
public record Placement(UUID id, UUID imageId, UUID owner, String world, int x, int y, int z, String face, int widthBlocks, int heightBlocks, long createdAt) {
}
