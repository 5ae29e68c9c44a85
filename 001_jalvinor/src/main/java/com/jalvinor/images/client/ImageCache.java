package com.jalvinor.images.client;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side cache of raw image bytes, assembled from chunked transfers. */
final class ImageCache {
    private final Map<UUID, byte[]> raw = new ConcurrentHashMap<>();
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    /**
     * nextChunk is a one-element array holding the next expected chunk index, so the record's
     * counter can change.
     */
    record Pending(String sha, int pixelW, int pixelH, int totalBytes, int chunks, ByteArrayOutputStream out, int[] nextChunk) {}

    void begin(UUID id, String sha, int w, int h, int total, int chunks) {
        if (total < 0) return;
        // A new begin replaces any pending transfer with the same id and starts again from chunk
        // 0.
        pending.put(id, new Pending(sha, w, h, total, chunks, new ByteArrayOutputStream(), new int[]{0}));
    }

    void chunk(UUID id, int index, byte[] data) {
        Pending p = pending.get(id);
        // Ignore chunks for unknown transfers or arriving out of order.
        if (p == null || index != p.nextChunk()[0]) return;
        // Drop transfers whose chunks exceed the announced total size.
        if (data == null || (long) p.out().size() + data.length > p.totalBytes()) {
            // Removes only if this exact transfer is still registered, so a restarted one is kept.
            pending.remove(id, p);
            return;
        }
        // The index advances only after a successful write.
        try { p.out().write(data); p.nextChunk()[0]++; } catch (Exception ignored) {}
    }

    void end(UUID id) {
        Pending p = pending.remove(id);
        // Completion is judged by byte count alone; short transfers are dropped.
        if (p == null || p.out().size() != p.totalBytes()) return;
        raw.put(id, p.out().toByteArray());
    }

    void put(UUID id, byte[] data) { if (id != null && data != null) raw.put(id, data); }
    byte[] get(UUID id) { return raw.get(id); }
    boolean has(UUID id) { return raw.containsKey(id); }
    void clear() { raw.clear(); pending.clear(); }
}
