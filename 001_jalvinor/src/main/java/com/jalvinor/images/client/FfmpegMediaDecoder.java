/*
 * Decodes MP4 bytes into frames and optional 16-bit PCM audio by running an external FFmpeg
 * executable. It writes the input to a fresh temporary directory and runs FFmpeg twice: once to
 * dump video frames as PNG files, and once to extract audio as WAV. The PNGs are read back in name
 * order and the WAV is read through Java Sound. The directory is deleted whether decoding succeeds
 * or throws, and calls share no state.
 */
package com.jalvinor.images.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import ws.schild.jave.process.ffmpeg.DefaultFFMPEGLocator;

final class FfmpegMediaDecoder {
    record Video(List<BufferedImage> frames, int[] delaysMs, long durationMs) {}
    record Audio(byte[] pcm16le, int sampleRate, int channels, long durationMs) {}
    record Media(Video video, Audio audio) {}

    /**
     * Requires more than 12 bytes and the ASCII letters ftyp at offsets 4 through 7.
     */
    static boolean isMp4(byte[] b) {
        return b != null && b.length > 12 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p';
    }

    /**
     * Runs the full decode, audio extraction included, capped at one frame, and reports that
     * frame's width and height.
     */
    static int[] probeSize(byte[] data) throws Exception {
        Media m = decode(data, 1);
        BufferedImage f = m.video().frames().get(0);
        return new int[]{f.getWidth(), f.getHeight()};
    }

    static Media decode(byte[] data, int maxFrames) throws Exception {
        Path dir = Files.createTempDirectory("jalvinor-ffmpeg-");
        Path input = dir.resolve("input.mp4");
        Path frames = dir.resolve("frames");
        Path wav = dir.resolve("audio.wav");
        Files.createDirectories(frames);
        Files.write(input, data);

        try {
            String ffmpeg;
            try {
                // Locator failures can surface as linkage errors, so Throwable is caught and
                // rewrapped as an IllegalStateException.
                ffmpeg = new DefaultFFMPEGLocator().getExecutablePath();
            } catch (Throwable linkage) {
                throw new IllegalStateException("Bundled FFmpeg runtime could not initialize", linkage);
            }
            // Resamples the first video stream to a constant 30 frames per second and stops after
            // maxFrames frames; the six-digit zero-padded names sort lexically in frame order.
            run(List.of(ffmpeg, "-hide_banner", "-loglevel", "error", "-y", "-i", input.toString(),
                    "-map", "0:v:0", "-vf", "fps=30", "-vsync", "cfr",
                    "-frames:v", Integer.toString(maxFrames), frames.resolve("frame-%06d.png").toString()));
            try {
                // The trailing question mark makes the audio mapping optional, and any failure is
                // swallowed, so a file without usable audio still yields video.
                run(List.of(ffmpeg, "-hide_banner", "-loglevel", "error", "-y", "-i", input.toString(),
                        "-map", "0:a:0?", "-vn", "-ac", "2", "-ar", "48000", "-c:a", "pcm_s16le", wav.toString()));
            } catch (Exception ignored) {
            }

            List<Path> pngs;
            try (Stream<Path> st = Files.list(frames)) {
                pngs = st.filter(path -> path.toString().endsWith(".png")).sorted().toList();
            }
            if (pngs.isEmpty()) throw new IllegalArgumentException("FFmpeg produced no video frames");
            List<BufferedImage> decoded = new ArrayList<>();
            for (Path p : pngs) {
                BufferedImage img = ImageIO.read(p.toFile());
                if (img != null) decoded.add(img);
            }
            int[] delays = new int[decoded.size()];
            // Every frame gets 33 ms, about one frame at 30 fps; 90 frames give a duration of 2970
            // ms.
            Arrays.fill(delays, 33);

            Audio audio = null;
            // A WAV of 44 bytes or fewer is treated as having no audio, which leaves audio null.
            if (Files.exists(wav) && Files.size(wav) > 44) {
                try (AudioInputStream ais = AudioSystem.getAudioInputStream(wav.toFile())) {
                    AudioFormat f = ais.getFormat();
                    byte[] pcm = ais.readAllBytes();
                    int sr = Math.round(f.getSampleRate());
                    int ch = f.getChannels();
                    // Each sample frame holds two bytes per channel; 192000 bytes of 48000 Hz
                    // stereo make 48000 frames and 1000 ms. Math.max keeps both divisors nonzero.
                    long sampleFrames = pcm.length / Math.max(1, ch * 2);
                    audio = new Audio(pcm, sr, ch, Math.round(sampleFrames * 1000.0 / Math.max(1, sr)));
                }
            }
            return new Media(new Video(List.copyOf(decoded), delays, decoded.size() * 33L), audio);
        } finally {
            deleteTree(dir);
        }
    }

    /**
     * Stderr is merged into stdout and read to the end before waitFor, so the process cannot stall
     * on a full pipe; a non-zero exit raises an IOException carrying that output.
     */
    private static void run(List<String> command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output;
        try (InputStream in = p.getInputStream()) {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int code = p.waitFor();
        if (code != 0) throw new IOException("FFmpeg failed (" + code + "): " + output);
    }

    private static void deleteTree(Path root) {
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse path order visits children before their parent directory, so each directory
            // is empty when its turn comes; individual failures are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }
}
