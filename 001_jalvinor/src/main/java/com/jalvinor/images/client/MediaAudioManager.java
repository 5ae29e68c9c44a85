/*
 * Plays the looping audio track of the MP4 placement nearest the player, fading it out with
 * distance. Each tick scans the placements whose cached bytes are MP4, starts a background decode
 * for each one, and picks the closest. A single clip plays at a time: a new nearest placement
 * stops the old clip first. The static clip, gain and active fields hold that one playing state,
 * and stop() resets all of them.
 */
package com.jalvinor.images.client;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

final class MediaAudioManager {
    private static final double FULL_DISTANCE = 10.0;
    private static final double OFF_DISTANCE = 20.0;

    private record Decoded(FfmpegMediaDecoder.Audio audio) {}

    /**
     * Decoded audio by image id; filled from worker threads.
     */
    private static final Map<UUID, Decoded> AUDIO = new ConcurrentHashMap<>();
    private static final Set<UUID> LOADING = ConcurrentHashMap.newKeySet();

    private static UUID activePlacement;
    private static UUID activeImage;
    private static Clip clip;
    private static FloatControl gainControl;

    static void tick(Minecraft mc, Collection<ClientPlacement> placements, ImageCache cache) {
        if (mc.player == null || mc.level == null) {
            stop();
            return;
        }
        Vec3 pos = mc.player.position();
        ClientPlacement nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (ClientPlacement p : placements) {
            byte[] raw = cache.get(p.imageId());
            if (raw == null || !FfmpegMediaDecoder.isMp4(raw)) continue;
            // Distance is taken to the middle of the image: a 4-wide, 2-high placement at (0, 70,
            // 0) is centred at (2, 71, 0.5).
            double cx = p.x() + Math.max(1, p.width()) * 0.5;
            double cy = p.y() + Math.max(1, p.height()) * 0.5;
            double cz = p.z() + 0.5;
            double d = Math.sqrt(pos.distanceToSqr(cx, cy, cz));
            if (d < nearestDist) {
                nearestDist = d;
                nearest = p;
            }
            ensureDecoded(p.imageId(), raw);
        }

        // At or beyond 20 blocks, or with no MP4 placement at all, playback stops.
        if (nearest == null || nearestDist >= OFF_DISTANCE) {
            stop();
            return;
        }
        Decoded decoded = AUDIO.get(nearest.imageId());
        // The audio is not decoded yet, so any current clip is left untouched for this tick.
        if (decoded == null) return;
        // Restarts when the nearest placement changed or the clip is gone or closed.
        if (!nearest.id().equals(activePlacement) || clip == null || !clip.isOpen()) start(nearest, decoded.audio());
        if (clip == null) return;

        float linear;
        if (nearestDist <= FULL_DISTANCE) linear = 1.0F;
        else linear = (float) ((OFF_DISTANCE - nearestDist) / (OFF_DISTANCE - FULL_DISTANCE));
        // At 15 blocks, linear is (20 - 15) / 10 = 0.5, about -6 dB; the 0.001 floor keeps log10
        // finite and caps attenuation at -60 dB.
        linear = Math.max(0.001F, Math.min(1.0F, linear));
        if (gainControl != null) {
            float db = (float) (20.0 * Math.log10(linear));
            // Clamped to the range the control accepts.
            db = Math.max(gainControl.getMinimum(), Math.min(gainControl.getMaximum(), db));
            gainControl.setValue(db);
        }
    }

    private static void ensureDecoded(UUID imageId, byte[] raw) {
        if (AUDIO.containsKey(imageId) || !LOADING.add(imageId)) return;
        CompletableFuture.runAsync(() -> {
            try {
                FfmpegMediaDecoder.Audio audio = FfmpegMediaDecoder.decode(raw, 1).audio();
                // Media with no audio track stores nothing.
                if (audio != null) AUDIO.put(imageId, new Decoded(audio));
            } catch (Exception e) {
                JalvinorImagesClient.rendererMessage("MP4 audio decode failed: " + e.getMessage());
            } finally {
                LOADING.remove(imageId);
            }
        });
    }

    private static void start(ClientPlacement placement, FfmpegMediaDecoder.Audio audio) {
        stop();
        try {
            // 16-bit signed little-endian, matching the pcm16le buffer.
            AudioFormat format = new AudioFormat(audio.sampleRate(), 16, audio.channels(), true, false);
            DataLine.Info info = new DataLine.Info(Clip.class, format);
            Clip newClip = (Clip) AudioSystem.getLine(info);
            newClip.open(format, audio.pcm16le(), 0, audio.pcm16le().length);

            long durationUs = Math.max(1L, newClip.getMicrosecondLength());
            // Seeks to the current time modulo the clip length, so a restart lands where an
            // uninterrupted loop would be; for a 4 s clip and a clock 2.5 s past a multiple of 4
            // s, it starts at 2.5 s.
            long desiredUs = Math.floorMod(System.currentTimeMillis() * 1000L, durationUs);
            newClip.setMicrosecondPosition(desiredUs);

            FloatControl gain = null;
            if (newClip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                gain = (FloatControl) newClip.getControl(FloatControl.Type.MASTER_GAIN);
            }
            newClip.loop(Clip.LOOP_CONTINUOUSLY);
            newClip.start();

            clip = newClip;
            gainControl = gain;
            activePlacement = placement.id();
            activeImage = placement.imageId();
        } catch (Exception e) {
            // Any partly opened line is dropped and the state is reset before reporting.
            stop();
            JalvinorImagesClient.rendererMessage("Could not play MP4 audio: " + e.getMessage());
        }
    }

    /**
     * Stop or close errors are ignored; the fields are reset regardless.
     */
    static void stop() {
        try {
            if (clip != null) {
                clip.stop();
                clip.close();
            }
        } catch (Exception ignored) {}
        clip = null;
        gainControl = null;
        activePlacement = null;
        activeImage = null;
    }

    static void clear() {
        stop();
        // Decoded audio is also dropped, unlike stop().
        AUDIO.clear();
        LOADING.clear();
    }
}
