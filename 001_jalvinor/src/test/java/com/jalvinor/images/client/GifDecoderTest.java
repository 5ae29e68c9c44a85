/*
 * Checks the GIF decoder against files built by Game.gif: frame delays, how each disposal method
 * shapes the next frame's canvas, and the 120-frame cap.
 */
package com.jalvinor.images.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import com.jalvinor.images.client.Game.GifFrame;

import org.junit.jupiter.api.Test;

class GifDecoderTest {
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, CLEAR = 0;

    @Test
    void disposalClearsOrRestoresTheFramesAreaBeforeTheNextFrame() throws Exception {
        List<GifDecoder.Frame> frames = GifDecoder.decode(Game.gif(new GifFrame(4, 4, RED, 0, 0, "none", 5),
                new GifFrame(2, 2, BLUE, 0, 0, "restoreToBackgroundColor", 1), new GifFrame(1, 1, GREEN, 3, 3, "none", 0),
                new GifFrame(2, 2, BLUE, 2, 0, "restoreToPrevious", 10), new GifFrame(1, 1, GREEN, 0, 3, "none", 10))).frames();
        // Delays are given in hundredths of a second: 5 and 10 come out as 50 and 100 ms, while 1
        // and 0 are both expected as 20 ms.
        assertEquals(List.of(50, 20, 20, 100, 100), frames.stream().map(GifDecoder.Frame::delayMs).toList());
        // Traced: frame 1 draws blue over 0..1 while red stays at (3,3). Its restore-to-background
        // clears that area before frame 2, so (0,0) is clear. Frame 3's restore-to-previous puts
        // red back at (2,0) before frame 4 draws green at (0,3).
        assertEquals(List.of(BLUE, RED), pixels(frames.get(1), 0, 0, 3, 3));
        assertEquals(List.of(CLEAR, GREEN), pixels(frames.get(2), 0, 0, 3, 3));
        assertEquals(List.of(BLUE, CLEAR), pixels(frames.get(3), 2, 0, 0, 0));
        assertEquals(List.of(RED, GREEN, CLEAR), pixels(frames.get(4), 2, 0, 0, 3, 0, 0));
    }

    @Test
    void moreThan120FramesAreRefused() throws Exception {
        // 121 frames is one more than the limit named in the message.
        GifFrame[] many = new GifFrame[121];
        java.util.Arrays.fill(many, new GifFrame(1, 1, RED, 0, 0, "none", 5));
        assertEquals("GIF has too many frames (max 120)", assertThrows(IllegalArgumentException.class, () -> GifDecoder.decode(Game.gif(many))).getMessage());
    }

    static List<Integer> pixels(GifDecoder.Frame frame, int... xy) {
        List<Integer> out = new java.util.ArrayList<>();
        for (int i = 0; i < xy.length; i += 2)
            out.add(frame.image().getRGB(xy[i], xy[i + 1]) == 0 ? CLEAR : frame.image().getRGB(xy[i], xy[i + 1]));
        return out;
    }
}
