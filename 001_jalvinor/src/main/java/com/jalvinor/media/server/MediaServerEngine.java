/*
 * Stores images that players upload and places them on block faces, speaking a byte protocol in
 * which each payload starts with a one-byte client opcode. Uploads come as a begin, then ordered
 * chunks, then a finish. Each player's data is buffered in memory, checked by reading its header,
 * written to the images folder and described by a sidecar properties file. Placements are kept in
 * memory and the whole placements file is rewritten on every change. Changes are pushed to peers
 * in the same world, followed by the image bytes in chunks. Any exception in a handler becomes an
 * error packet to the sender.
 */
package com.jalvinor.media.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class MediaServerEngine {
    /**
     * Client opcodes are 1 to 7 and server opcodes 20 to 28, so the two ranges never overlap.
     */
    private static final byte C_HELLO = 1, C_UPLOAD_BEGIN = 2, C_UPLOAD_CHUNK = 3,
            C_UPLOAD_FINISH = 4, C_PLACE = 5, C_REMOVE = 6, C_REQUEST_SYNC = 7;
    private static final byte S_HELLO = 20, S_UPLOAD_ACCEPT = 21, S_UPLOAD_COMPLETE = 22,
            S_ERROR = 23, S_PLACEMENT_UPSERT = 24, S_PLACEMENT_REMOVE = 25,
            S_IMAGE_BEGIN = 26, S_IMAGE_CHUNK = 27, S_IMAGE_END = 28;
    /**
     * MAX_W and MAX_H bound both declared upload sizes and placement sizes, and MAX_IMAGES caps
     * stored images per owner. CHUNK sets the size of outgoing image chunks, and incoming chunks
     * may be up to CHUNK + 500 bytes.
     */
    private static final int MAX_W = 16, MAX_H = 16, MAX_IMAGES = 100,
            // Upper bound for one uploaded file; only its header is inspected on finish.
            MAX_BYTES = 32 * 1024 * 1024, CHUNK = 24_000;
    private final Path root, imageDir, placementFile;
    /**
     * Keyed by player id, so each player has at most one upload; a new begin replaces any
     * unfinished one.
     */
    private final Map<UUID, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<UUID, ImageRecord> images = new ConcurrentHashMap<>();
    private final Map<UUID, Placement> placements = new ConcurrentHashMap<>();
    // No peers until setPeers is called.
    private Supplier<? extends Collection<? extends Peer>> peers = List::of;

    /**
     * Creating the images folder also creates the root. Saved images load before placements, and
     * any I/O failure aborts construction.
     */
    public MediaServerEngine(Path root) {
        this.root = root;
        imageDir = root.resolve("images");
        placementFile = root.resolve("placements.properties");
        try {
            Files.createDirectories(imageDir);
            loadImages();
            loadPlacements();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not initialize JALVINOR Media storage", e);
        }
    }

    public void setPeers(Supplier<? extends Collection<? extends Peer>> peers) {
        this.peers = Objects.requireNonNull(peers);
    }

    public int imageCount() { return images.size(); }
    public int placementCount() { return placements.size(); }

    /**
     * A null or empty payload is ignored without a reply. Bytes after the fields a handler reads
     * are ignored, and a truncated payload ends in an EOFException that is reported as an error.
     */
    public void handle(Peer p, byte[] data) {
        if (data == null || data.length < 1) return;
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            switch (in.readByte()) {
                // Replies with protocol version 1 followed by the four limits, in this order.
                case C_HELLO -> send(p, o -> { o.writeByte(S_HELLO); o.writeInt(1); o.writeInt(MAX_W); o.writeInt(MAX_H); o.writeInt(MAX_IMAGES); o.writeInt(MAX_BYTES); });
                case C_UPLOAD_BEGIN -> uploadBegin(p, in);
                case C_UPLOAD_CHUNK -> uploadChunk(p, in);
                case C_UPLOAD_FINISH -> uploadFinish(p, in);
                case C_PLACE -> place(p, in);
                case C_REMOVE -> remove(p, in);
                case C_REQUEST_SYNC -> sync(p);
                default -> error(p, "Unknown JALVINOR Media packet");
            }
        } catch (Exception e) {
            // Exceptions without a message, such as EOFException, are reported by their simple
            // class name.
            error(p, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private void uploadBegin(Peer p, DataInputStream in) throws Exception {
        // The name is sanitized before anything is checked, and the declared width and height must
        // lie in 1..16.
        UUID token = readUuid(in); String name = safe(in.readUTF()); int w = in.readInt(), h = in.readInt();
        int bytes = in.readInt();
        if (w < 1 || h < 1 || w > MAX_W || h > MAX_H) throw new IllegalArgumentException("Size limit is 16x16");
        if (bytes < 1 || bytes > MAX_BYTES) throw new IllegalArgumentException("File is too large");
        // Only finished images count toward the limit, not pending uploads: a player with 100
        // stored images is refused.
        if (images.values().stream().filter(r -> r.owner.equals(p.id())).count() >= MAX_IMAGES)
            throw new IllegalArgumentException("Image limit reached");
        uploads.put(p.id(), new Upload(token, name, w, h, bytes));
        send(p, o -> { o.writeByte(S_UPLOAD_ACCEPT); writeUuid(o, token); });
    }

    private void uploadChunk(Peer p, DataInputStream in) throws Exception {
        UUID token = readUuid(in); int index = in.readInt(), len = in.readInt(); Upload s = session(p, token);
        // The index must equal the next expected one, starting at 0, and the total may never pass
        // the declared size. With 50000 expected and two 24000-byte chunks stored, a third chunk
        // of 2000 is accepted and one of 2001 is rejected.
        if (index != s.next || len < 0 || len > CHUNK + 500 || s.out.size() + len > s.expected)
            throw new IllegalArgumentException("Invalid upload chunk");
        // readNBytes returns fewer bytes when the payload ends early, which this check turns into
        // an error.
        byte[] bytes = in.readNBytes(len); if (bytes.length != len) throw new EOFException("Upload chunk incomplete");
        s.out.write(bytes); s.next++;
    }

    private void uploadFinish(Peer p, DataInputStream in) throws Exception {
        // The session is removed before validation, so a finish that fails discards the upload and
        // the client must begin again.
        Upload s = session(p, readUuid(in)); uploads.remove(p.id());
        byte[] bytes = s.out.toByteArray();
        if (bytes.length != s.expected) throw new IllegalArgumentException("Upload incomplete");
        MediaInfo media = inspect(bytes);
        // The file name uses a fresh random id plus the extension taken from the content, not from
        // the uploaded name.
        UUID id = UUID.randomUUID(); String file = id + "." + media.extension, sha = sha256(bytes);
        // CREATE_NEW makes the write fail rather than overwrite if a file with that name already
        // exists.
        Files.write(imageDir.resolve(file), bytes, StandardOpenOption.CREATE_NEW);
        // The record keeps the dimensions read from the file, while the reply below echoes the
        // width and height declared at begin.
        var record = new ImageRecord(id, p.id(), s.name, sha, media.width, media.height, bytes.length, file);
        images.put(id, record); saveImage(record);
        send(p, o -> { o.writeByte(S_UPLOAD_COMPLETE); writeUuid(o, id); o.writeInt(s.width); o.writeInt(s.height); });
    }

    private void place(Peer p, DataInputStream in) throws Exception {
        // The face is upper-cased before the check, so any letter case is accepted.
        UUID imageId = readUuid(in); int x = in.readInt(), y = in.readInt(), z = in.readInt(); String face = in.readUTF().toUpperCase(Locale.ROOT);
        int w = in.readInt(), h = in.readInt();
        ImageRecord image = images.get(imageId); if (image == null) throw new IllegalArgumentException("Unknown image");
        if (!image.owner.equals(p.id())) throw new IllegalArgumentException("You do not own this image");
        if (w < 1 || h < 1 || w > MAX_W || h > MAX_H) throw new IllegalArgumentException("Invalid placement size");
        if (!Set.of("NORTH","SOUTH","EAST","WEST","UP","DOWN").contains(face)) throw new IllegalArgumentException("Invalid face");
        // Solidity is checked in the placing player's world, and that world is stored as the
        // placement's world.
        if (!p.isSolid(x,y,z)) throw new IllegalArgumentException("Target block must be solid");
        var pl = new Placement(UUID.randomUUID(), imageId, p.id(), p.world(), x,y,z,face,w,h,System.currentTimeMillis());
        // The placement is stored and saved before it is broadcast, so the broadcast always
        // reflects persisted state.
        placements.put(pl.id, pl); savePlacements(); broadcastPlacement(pl);
    }

    private void remove(Peer p, DataInputStream in) throws Exception {
        // An unknown placement id returns without any error packet.
        UUID id = readUuid(in); Placement pl = placements.get(id); if (pl == null) return;
        if (!pl.owner.equals(p.id())) throw new IllegalArgumentException("You do not own this placement");
        placements.remove(id); savePlacements();
        // Only peers currently in the placement's world are told of the removal.
        for (Peer peer : peers.get()) if (peer.world().equals(pl.world)) send(peer, o -> { o.writeByte(S_PLACEMENT_REMOVE); writeUuid(o, id); });
    }

    private void sync(Peer p) throws IOException {
        // Each placement is followed by its full image, so an image placed several times is sent
        // several times.
        for (Placement pl : placements.values()) if (pl.world.equals(p.world())) sendPlacement(p, pl);
    }

    private void broadcastPlacement(Placement pl) throws IOException {
        for (Peer p : peers.get()) if (p.world().equals(pl.world)) sendPlacement(p, pl);
    }

    private void sendPlacement(Peer p, Placement pl) throws IOException {
        send(p, o -> { o.writeByte(S_PLACEMENT_UPSERT); writeUuid(o, pl.id); writeUuid(o, pl.imageId); writeUuid(o, pl.owner); o.writeUTF(pl.world); o.writeInt(pl.x); o.writeInt(pl.y); o.writeInt(pl.z); o.writeUTF(pl.face); o.writeInt(pl.width); o.writeInt(pl.height); });
        sendImage(p, pl.imageId);
    }

    private void sendImage(Peer p, UUID id) throws IOException {
        // If the image record is missing, the placement upsert has already gone out without image
        // data.
        ImageRecord r = images.get(id); if (r == null) return;
        // Ceiling division: 50000 bytes with CHUNK 24000 gives (50000 + 23999) / 24000 = 3 chunks
        // of 24000, 24000 and 2000. An empty file gives 0 chunks, so only begin and end are sent.
        byte[] b = Files.readAllBytes(imageDir.resolve(r.fileName)); int count = (b.length + CHUNK - 1) / CHUNK;
        send(p, o -> { o.writeByte(S_IMAGE_BEGIN); writeUuid(o, id); o.writeUTF(r.sha); o.writeInt(r.width); o.writeInt(r.height); o.writeInt(b.length); o.writeInt(count); });
        for (int i = 0; i < count; i++) {
            // These values are copied into locals so the lambda can capture them.
            int off = i * CHUNK, len = Math.min(CHUNK, b.length - off), index = i;
            send(p, o -> { o.writeByte(S_IMAGE_CHUNK); writeUuid(o, id); o.writeInt(index); o.writeInt(len); o.write(b, off, len); });
        }
        send(p, o -> { o.writeByte(S_IMAGE_END); writeUuid(o, id); });
    }

    private static MediaInfo inspect(byte[] bytes) throws IOException {
        // Any content longer than 12 bytes with "ftyp" at offsets 4 to 7 is accepted as mp4 with
        // size 1x1, without further parsing.
        if (bytes.length > 12 && bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p') return new MediaInfo("mp4", 1, 1);
        try (var input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (input == null) throw new IllegalArgumentException("Unsupported media file");
            Iterator<ImageReader> it = ImageIO.getImageReaders(input);
            if (!it.hasNext()) throw new IllegalArgumentException("Use PNG, JPG/JPEG, GIF, or H.264 MP4");
            // Only the first reader ImageIO offers is tried, and its format name decides the
            // extension.
            ImageReader reader = it.next();
            try {
                reader.setInput(input, false, false); String f = reader.getFormatName().toLowerCase(Locale.ROOT);
                String ext = switch (f) {
                    case "png" -> "png";
                    case "jpg", "jpeg" -> "jpg";
                    case "gif" -> "gif";
                    default -> throw new IllegalArgumentException("Unsupported media type");
                };
                // Width and height come from image index 0, the first frame for a GIF.
                return new MediaInfo(ext, reader.getWidth(0), reader.getHeight(0));
            } finally { reader.dispose(); }
        }
    }

    private Upload session(Peer p, UUID token) {
        Upload s = uploads.get(p.id());
        // The token must match the player's current upload, so chunks from a replaced upload are
        // rejected.
        if (s == null || !s.token.equals(token)) throw new IllegalArgumentException("No active upload");
        return s;
    }

    private static void send(Peer p, Writer writer) throws IOException {
        // The packet is built fully in memory and the stream is closed before the bytes are handed
        // to the peer.
        var bytes = new ByteArrayOutputStream(); try (var out = new DataOutputStream(bytes)) { writer.write(out); }
        p.send(bytes.toByteArray());
    }
    /**
     * Failures while sending the error are swallowed, so reporting an error never throws out of
     * handle.
     */
    private static void error(Peer p, String message) { try { send(p, o -> { o.writeByte(S_ERROR); o.writeUTF(message); }); } catch (Exception ignored) {} }
    private static UUID readUuid(DataInputStream in) throws IOException { return new UUID(in.readLong(), in.readLong()); }
    private static void writeUuid(DataOutputStream out, UUID id) throws IOException { out.writeLong(id.getMostSignificantBits()); out.writeLong(id.getLeastSignificantBits()); }
    /**
     * Each character outside letters, digits, dot, underscore, space and hyphen becomes an
     * underscore, then the result is cut to 64 characters: "my pic?.png" becomes "my pic_.png".
     */
    private static String safe(String s) { s = s.replaceAll("[^A-Za-z0-9._ -]", "_"); return s.substring(0, Math.min(64, s.length())); }
    private static String sha256(byte[] bytes) throws Exception {
        // Each digest byte is formatted as two lowercase hex digits, giving 64 characters.
        var sb = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private void saveImage(ImageRecord r) throws IOException {
        Properties p = new Properties(); p.setProperty("id", r.id.toString()); p.setProperty("owner", r.owner.toString()); p.setProperty("name", r.name);
        p.setProperty("sha", r.sha); p.setProperty("width", Integer.toString(r.width)); p.setProperty("height", Integer.toString(r.height));
        p.setProperty("bytes", Long.toString(r.bytes)); p.setProperty("file", r.fileName);
        // The sidecar is named after the id with a .properties extension, the only pattern
        // loadImages scans for.
        try (OutputStream out = Files.newOutputStream(imageDir.resolve(r.id + ".properties"))) { p.store(out, "JALVINOR Media"); }
    }
    private void loadImages() throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(imageDir, "*.properties")) {
            // A sidecar that cannot be read or parsed, including one with a missing key, is
            // skipped silently.
            for (Path path : stream) try (InputStream in = Files.newInputStream(path)) {
                Properties p = new Properties(); p.load(in);
                var r = new ImageRecord(UUID.fromString(p.getProperty("id")), UUID.fromString(p.getProperty("owner")),
                        p.getProperty("name"), p.getProperty("sha"), Integer.parseInt(p.getProperty("width")),
                        Integer.parseInt(p.getProperty("height")), Long.parseLong(p.getProperty("bytes")), p.getProperty("file"));
                images.put(r.id, r);
            } catch (Exception ignored) { }
        }
    }
    private void savePlacements() throws IOException {
        Properties p = new Properties();
        // Each entry is keyed by the placement id, with ten fields joined by a pipe in the order
        // loadPlacements reads them back.
        for (Placement pl : placements.values()) p.setProperty(pl.id.toString(), String.join("|", pl.imageId.toString(), pl.owner.toString(),
                pl.world, Integer.toString(pl.x), Integer.toString(pl.y), Integer.toString(pl.z), pl.face,
                Integer.toString(pl.width), Integer.toString(pl.height), Long.toString(pl.createdAt)));
        // The root is created again before writing in case it was removed, and the whole file is
        // rewritten on each save.
        Files.createDirectories(root);
        try (OutputStream out = Files.newOutputStream(placementFile)) { p.store(out, "JALVINOR Media placements"); }
    }
    private void loadPlacements() throws IOException {
        if (!Files.exists(placementFile)) return; Properties p = new Properties();
        try (InputStream in = Files.newInputStream(placementFile)) { p.load(in); }
        for (String key : p.stringPropertyNames()) try {
            // The limit -1 keeps trailing empty fields. An entry with fewer than ten fields throws
            // and is skipped.
            String[] v = p.getProperty(key).split("\\|", -1);
            var pl = new Placement(UUID.fromString(key), UUID.fromString(v[0]), UUID.fromString(v[1]), v[2],
                    Integer.parseInt(v[3]), Integer.parseInt(v[4]), Integer.parseInt(v[5]), v[6], Integer.parseInt(v[7]),
                    Integer.parseInt(v[8]), Long.parseLong(v[9]));
            placements.put(pl.id, pl);
        } catch (Exception ignored) { }
    }

    /**
     * What the engine needs from a connected player: a stable id, a world name used to match
     * placements, a solidity check for placement targets, and raw packet delivery.
     */
    public interface Peer { UUID id(); String world(); boolean isSolid(int x, int y, int z); void send(byte[] payload); }
    private interface Writer { void write(DataOutputStream out) throws IOException; }
    private record ImageRecord(UUID id, UUID owner, String name, String sha, int width, int height, long bytes, String fileName) {}
    private record Placement(UUID id, UUID imageId, UUID owner, String world, int x, int y, int z, String face, int width, int height, long createdAt) {}
    // Collects one player's upload chunk by chunk, in order, up to the announced byte count.
    private static final class Upload {
        /**
         * next is the index of the chunk expected next; out holds the bytes received so far.
         */
        final UUID token; final String name; final int width, height, expected; final ByteArrayOutputStream out = new ByteArrayOutputStream(); int next;
        Upload(UUID token, String name, int width, int height, int expected) {
            this.token = token; this.name = name; this.width = width; this.height = height; this.expected = expected;
        }
    }
    private record MediaInfo(String extension, int width, int height) {}
}
