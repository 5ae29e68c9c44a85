/*
 * Immutable record of one image placed on a block face, as kept client-side.
 */
package com.jalvinor.images.client;

import java.util.UUID;

public record ClientPlacement(UUID id, UUID imageId, UUID owner, String world, int x, int y, int z, String face,
								int width, int height) {}
