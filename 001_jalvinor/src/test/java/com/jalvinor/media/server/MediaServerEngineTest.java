/*
 * Tests the server engine on its own, without a game. Packets are built by hand, a type byte
 * followed by DataOutputStream fields, and passed to handle. Each Peer records what the engine
 * sends back to it. Errors are read from the last recorded packet as a type-23 packet followed by
 * a UTF message. Counts are checked on a new engine over the same folder, so they show what was
 * saved.
 */
package com.jalvinor.media.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The engine's rules, through a peer that records what it is sent. */
class MediaServerEngineTest {
    @TempDir
    Path dir;

    /**
     * A fake player with a random id, a world name and the list of payloads sent to it.
     */
    record Peer(UUID id, String world, List<byte[]> got) implements MediaServerEngine.Peer {
        Peer(String world) {
            this(UUID.randomUUID(), world, new ArrayList<>());
        }

        @Override
        public boolean isSolid(int x, int y, int z) {
            // Makes y 64 the only solid height, so placements at y 65 are refused.
            return y == 64;
        }

        @Override
        public void send(byte[] payload) {
            got.add(payload);
        }

        String error() throws IOException {
            // Reads only the latest reply, so each check has to follow the packet that caused it.
            byte[] last = got.get(got.size() - 1);
            assertEquals(23, last[0]);
            return new DataInputStream(new ByteArrayInputStream(last, 1, last.length - 1)).readUTF();
        }
    }

    interface Fields {
        void write(DataOutputStream out) throws IOException;
    }

    static byte[] packet(int type, Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        fields.write(out);
        return bytes.toByteArray();
    }

    static void uuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    /** Uploads in one chunk; the image id from the completion. */
    static UUID upload(MediaServerEngine engine, Peer p, byte[] data) throws IOException {
        UUID token = UUID.randomUUID();
        // Begin carries the token, file name, a 2 by 1 size and the byte length. A single chunk
        // with index 0 carries all bytes, and finish names the token.
        engine.handle(p, packet(2, o -> { uuid(o, token); o.writeUTF("a.png"); o.writeInt(2); o.writeInt(1); o.writeInt(data.length); }));
        engine.handle(p, packet(3, o -> { uuid(o, token); o.writeInt(0); o.writeInt(data.length); o.write(data); }));
        engine.handle(p, packet(4, o -> uuid(o, token)));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.got().get(p.got().size() - 1)));
        // A type-22 reply carries the new image id as two longs; any other last reply, such as an
        // error, gives null.
        return in.readByte() == 22 ? new UUID(in.readLong(), in.readLong()) : null;
    }

    static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static byte[] place(UUID image, int y, String face, int w) throws IOException {
        // Targets block (0, y, 0) with the given face, w blocks wide and 1 high.
        return packet(5, o -> { uuid(o, image); o.writeInt(0); o.writeInt(y); o.writeInt(0); o.writeUTF(face); o.writeInt(w); o.writeInt(1); });
    }

    @Test
    void uploadsAndPlacementsBreakingTheRulesAreRefused() throws IOException {
        MediaServerEngine engine = new MediaServerEngine(dir);
        Peer alice = new Peer("minecraft:overworld"), bob = new Peer("minecraft:overworld");
        UUID token = UUID.randomUUID();
        // 17 is one over the 16 width limit.
        engine.handle(alice, packet(2, o -> { uuid(o, token); o.writeUTF("a"); o.writeInt(17); o.writeInt(1); o.writeInt(5); }));
        assertEquals("Size limit is 16x16", alice.error());
        engine.handle(alice, packet(2, o -> { uuid(o, token); o.writeUTF("a"); o.writeInt(1); o.writeInt(1); o.writeInt(32 * 1024 * 1024 + 1); }));
        assertEquals("File is too large", alice.error());
        engine.handle(alice, packet(2, o -> { uuid(o, token); o.writeUTF("a"); o.writeInt(1); o.writeInt(1); o.writeInt(5); }));
        // Chunk index 1 with one byte arrives first, before any index 0.
        engine.handle(alice, packet(3, o -> { uuid(o, token); o.writeInt(1); o.writeInt(1); o.write(1); }));
        assertEquals("Invalid upload chunk", alice.error());
        // None of the 5 declared bytes were accepted, so finishing is refused.
        engine.handle(alice, packet(4, o -> uuid(o, token)));
        assertEquals("Upload incomplete", alice.error());
        // The failed finish ended the upload, so the token is no longer known.
        engine.handle(alice, packet(4, o -> uuid(o, token)));
        assertEquals("No active upload", alice.error());
        assertEquals(null, upload(engine, alice, "text, not media".getBytes()));
        assertEquals("Use PNG, JPG/JPEG, GIF, or H.264 MP4", alice.error());

        UUID image = upload(engine, alice, png());
        engine.handle(alice, place(UUID.randomUUID(), 64, "up", 1));
        assertEquals("Unknown image", alice.error());
        engine.handle(bob, place(image, 64, "up", 1));
        assertEquals("You do not own this image", bob.error());
        engine.handle(alice, place(image, 64, "up", 0));
        assertEquals("Invalid placement size", alice.error());
        engine.handle(alice, place(image, 64, "sideways", 1));
        assertEquals("Invalid face", alice.error());
        engine.handle(alice, place(image, 65, "up", 1));
        assertEquals("Target block must be solid", alice.error());
        // Only the image id is sent, so reading the rest runs out of bytes; the exception's simple
        // name comes back as the error.
        engine.handle(alice, packet(5, o -> uuid(o, image)));
        assertEquals("EOFException", alice.error());
        engine.handle(alice, packet(99, o -> { }));
        assertEquals("Unknown JALVINOR Media packet", alice.error());
        // None of the refused placements was stored.
        assertEquals(0, engine.placementCount());
    }

    @Test
    void placementsReachPeersOfTheirWorldAndOnlyTheOwnerRemovesThem() throws IOException {
        MediaServerEngine engine = new MediaServerEngine(dir);
        Peer alice = new Peer("minecraft:overworld"), bob = new Peer("minecraft:overworld"), nether = new Peer("minecraft:the_nether");
        engine.setPeers(() -> List.of(alice, bob, nether));
        // setPeers tells the engine who to notify. The placement reaches both overworld peers and
        // not the nether one.
        engine.handle(alice, place(upload(engine, alice, png()), 64, "up", 1));
        // The player who did not place gets packets of types 24, 26, 27 and 28.
        assertEquals(Set.of(24, 26, 27, 28), bob.got().stream().map(b -> (int) b[0]).collect(java.util.stream.Collectors.toSet()));
        assertTrue(nether.got().isEmpty());
        // Bytes 1 to 16 of that player's first packet are the placement id, read as two longs.
        UUID placement = new UUID(java.nio.ByteBuffer.wrap(bob.got().get(0), 1, 16).getLong(), java.nio.ByteBuffer.wrap(bob.got().get(0), 9, 8).getLong());
        engine.handle(bob, packet(6, o -> uuid(o, placement)));
        assertEquals("You do not own this placement", bob.error());
        engine.handle(alice, packet(6, o -> uuid(o, placement)));
        // The owner's removal reaches the other player as a type-25 packet.
        assertEquals(25, bob.got().get(bob.got().size() - 1)[0]);
        // A new engine over the same folder finds no placements, so the removal was saved.
        assertEquals(0, new MediaServerEngine(dir).placementCount());
    }

    @Test
    void finishedUploadsCountTowardTheImageLimit() throws IOException {
        MediaServerEngine engine = new MediaServerEngine(dir);
        Peer alice = new Peer("minecraft:overworld");
        byte[] png = png();
        // 100 finished uploads fill the limit, so the next begin is refused.
        for (int i = 0; i < 100; i++)
            upload(engine, alice, png);
        engine.handle(alice, packet(2, o -> { uuid(o, UUID.randomUUID()); o.writeUTF("a"); o.writeInt(1); o.writeInt(1); o.writeInt(5); }));
        assertEquals("Image limit reached", alice.error());
        // A new engine counts 100 stored images, so the refused begin stored nothing.
        assertEquals(100, new MediaServerEngine(dir).imageCount());
    }
}
