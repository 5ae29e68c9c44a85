/*
 * Stored metadata for one uploaded media file, including its owner and content hash.
 */
package com.jalvinor.images;

import java.util.UUID;

public record ImageRecord(UUID id, UUID owner, String originalName, String sha256, int pixelWidth, int pixelHeight, long bytes, String fileName) {
}
