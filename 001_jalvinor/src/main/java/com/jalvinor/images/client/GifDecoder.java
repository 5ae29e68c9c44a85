/*
 * Turns GIF bytes into a list of fully composited frames, each a standalone ARGB image with a
 * delay in milliseconds. decode checks the frame and pixel limits before reading any frame. It
 * then draws each sub-image at its offset onto one persistent canvas, snapshots the canvas, and
 * applies the frame's disposal method to prepare the canvas for the next frame. frameMeta supplies
 * each frame's offset, delay and disposal from the native metadata tree and falls back to defaults
 * when fields are missing.
 */
package com.jalvinor.images.client;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** GIF decoder with bounded frame count, memory use, and timing. */
final class GifDecoder {
    static final int MAX_FRAMES = 120;
    /**
     * Caps canvas area times frame count: a 500 by 400 canvas allows up to 100 frames, since
     * 500*400*100 is exactly 20,000,000.
     */
    static final long MAX_TOTAL_PIXELS = 20_000_000L;

    record Frame(BufferedImage image, int delayMs) {}
    record Animation(List<Frame> frames) {}

    static boolean isGif(byte[] raw) {
        if (raw == null || raw.length < 6) return false;
        String h = new String(raw, 0, 6, StandardCharsets.US_ASCII);
        // Only these two six-byte ASCII signatures are accepted.
        return h.equals("GIF87a") || h.equals("GIF89a");
    }

    static Animation decode(byte[] raw) throws Exception {
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(raw))) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) throw new IllegalArgumentException("No GIF decoder available");
            ImageReader reader = readers.next();
            try {
                // The stream is not forward-only, so frames can be read by index, and metadata is
                // kept for frameMeta.
                reader.setInput(input, false, false);
                // Passing true scans the whole stream to count frames, so the limits are checked
                // before any frame is decoded.
                int count = reader.getNumImages(true);
                if (count < 1) throw new IllegalArgumentException("GIF has no frames");
                if (count > MAX_FRAMES) throw new IllegalArgumentException("GIF has too many frames (max " + MAX_FRAMES + ")");
                int canvasW = reader.getWidth(0);
                int canvasH = reader.getHeight(0);
                // The product is computed in long, so large dimensions cannot overflow int before
                // the comparison.
                long totalPixels = (long) canvasW * canvasH * count;
                if (totalPixels > MAX_TOTAL_PIXELS) throw new IllegalArgumentException("Animated GIF is too large after decoding");
                BufferedImage canvas = new BufferedImage(canvasW, canvasH, BufferedImage.TYPE_INT_ARGB);
                clear(canvas, 0, 0, canvasW, canvasH);
                List<Frame> frames = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    IIOMetadata meta = reader.getImageMetadata(i);
                    FrameMeta fm = frameMeta(meta);
                    BufferedImage before = null;
                    // For restoreToPrevious the canvas is copied before drawing, so this frame's
                    // pixels can be undone afterwards.
                    if ("restoreToPrevious".equals(fm.disposal())) before = deepCopy(canvas);
                    BufferedImage part = reader.read(i);
                    Graphics2D g = canvas.createGraphics();
                    g.setComposite(AlphaComposite.SrcOver);
                    g.drawImage(part, fm.left(), fm.top(), null);
                    g.dispose();
                    // The snapshot is a copy because the canvas keeps changing. Disposal is
                    // applied only after the snapshot, so it affects what the next frame draws
                    // over.
                    frames.add(new Frame(deepCopy(canvas), Math.max(20, fm.delayMs())));
                    // restoreToBackgroundColor clears only this frame's rectangle, and clears it
                    // to transparent rather than to a background color.
                    if ("restoreToBackgroundColor".equals(fm.disposal())) clear(canvas, fm.left(), fm.top(), part.getWidth(), part.getHeight());
                    else if ("restoreToPrevious".equals(fm.disposal()) && before != null) canvas = before;
                }
                return new Animation(List.copyOf(frames));
            } finally {
                reader.dispose();
            }
        }
    }

    private record FrameMeta(int left, int top, int delayMs, String disposal) {}

    private static FrameMeta frameMeta(IIOMetadata metadata) {
        // Defaults used when metadata is absent or unreadable: no offset, a 100 ms delay, and no
        // disposal.
        int left = 0, top = 0, delayMs = 100;
        String disposal = "none";
        try {
            String format = metadata.getNativeMetadataFormatName();
            Node root = metadata.getAsTree(format);
            Node descriptor = find(root, "ImageDescriptor");
            if (descriptor != null) {
                NamedNodeMap a = descriptor.getAttributes();
                left = intAttr(a, "imageLeftPosition", 0);
                top = intAttr(a, "imageTopPosition", 0);
            }
            Node gce = find(root, "GraphicControlExtension");
            if (gce != null) {
                NamedNodeMap a = gce.getAttributes();
                // delayTime is in hundredths of a second, so 5 becomes 50 ms, and 0 or 1 is raised
                // to 20 ms.
                delayMs = Math.max(20, intAttr(a, "delayTime", 10) * 10);
                Node d = a.getNamedItem("disposalMethod");
                if (d != null) disposal = d.getNodeValue();
            }
        } catch (Exception ignored) {
        }
        return new FrameMeta(left, top, delayMs, disposal);
    }

    private static Node find(Node n, String name) {
        // Depth-first pre-order search that returns the first node with the name, or null.
        if (name.equals(n.getNodeName())) return n;
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            Node r = find(c, name);
            if (r != null) return r;
        }
        return null;
    }

    private static int intAttr(NamedNodeMap a, String key, int def) {
        Node n = a.getNamedItem(key);
        if (n == null) return def;
        // Missing or non-numeric values yield the default.
        try { return Integer.parseInt(n.getNodeValue()); } catch (Exception e) { return def; }
    }

    private static BufferedImage deepCopy(BufferedImage src) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // Src replaces destination pixels, alpha included, instead of blending them.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    private static void clear(BufferedImage image, int x, int y, int w, int h) {
        Graphics2D g = image.createGraphics();
        // Clear makes the rectangle fully transparent.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(x, y, w, h);
        g.dispose();
    }
}
