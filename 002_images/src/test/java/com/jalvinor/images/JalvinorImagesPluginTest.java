/*
 * Exercises the Bukkit plugin on a server object over a temporary folder. Each test enables the
 * plugins, joins a first player and sets stone at (1, 64, 1) as the placement target. Packets go
 * in through the messenger on the jalvinor:images channel, as a type byte and fields. Each
 * player's connection appends what the plugin sends to that player's inbox list. config rewrites
 * config.yml and reloads it with the dimages command, so later packets see the new limits.
 */
package com.jalvinor.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin enabled from its own plugin.yml on the Bukkit stand-in, driven as a client would. */
class JalvinorImagesPluginTest {
    @TempDir
    Path dir;
    Server server;
    Player alice;
    /**
     * One list per joined player, filled by that player's connection; replies empties it, so each
     * check sees only what came after the one before.
     */
    final Map<Player, List<byte[]>> inbox = new ConcurrentHashMap<>();

    interface Packet {
        void write(DataOutputStream out) throws IOException;
    }

    @BeforeEach
    void enable() throws Exception {
        start();
        alice = join("alice");
        // Every place call aims at this block, the only target the tests make solid.
        server.getWorld("world").getBlockAt(1, 64, 1).setType(Material.STONE);
    }

    void start() throws Exception {
        server = new Server(dir.toFile());
        server.loadPlugins();
        server.enablePlugins();
    }

    Player join(String name) {
        Player p = server.join(name);
        List<byte[]> box = new CopyOnWriteArrayList<>();
        // The channel argument is ignored; every payload lands in this player's list.
        p.connection = (channel, bytes) -> box.add(bytes);
        inbox.put(p, box);
        return p;
    }

    Path data() {
        return dir.resolve("plugins/JalvinorImages");
    }

    void config(String yaml) throws Exception {
        Files.writeString(data().resolve("config.yml"), yaml);
        // Reloading through the console command applies the new file without a restart.
        server.dispatchCommand(server.getConsoleSender(), "dimages reload");
    }

    void send(Player p, Packet packet) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        packet.write(new DataOutputStream(bytes));
        // Handed to the messenger as an incoming message from p on the plugin's channel.
        server.getMessenger().dispatchIncomingMessage(p, "jalvinor:images", bytes.toByteArray());
    }

    /** Replies of the given type, each read past its type byte; the inbox is emptied. */
    List<DataInputStream> replies(Player p, int type) {
        List<DataInputStream> out = new ArrayList<>();
        for (byte[] b : inbox.get(p))
            if (b[0] == type)
                out.add(new DataInputStream(new ByteArrayInputStream(b, 1, b.length - 1)));
        // Clears the whole inbox, not only the requested type, so replies of other types are
        // dropped too.
        inbox.get(p).clear();
        return out;
    }

    String error(Player p) throws IOException {
        List<DataInputStream> errors = replies(p, Protocol.S_ERROR);
        // Returns the most recent error, or null if there is none.
        return errors.isEmpty() ? null : errors.get(errors.size() - 1).readUTF();
    }

    static void uuid(DataOutputStream o, UUID id) throws IOException {
        o.writeLong(id.getMostSignificantBits());
        o.writeLong(id.getLeastSignificantBits());
    }

    static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    static byte[] image(String format, int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    static final String FAILED = "Image request failed: ";
    /**
     * Bytes uploaded as MP4 content; the upload test expects them to be stored as .mp4 with
     * pixelWidth=1.
     */
    static final byte[] MP4 = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0 };

    UUID begin(Player p, int w, int h, int bytes) throws IOException {
        UUID token = UUID.randomUUID();
        // Always declares the same file name, with spaces and brackets, which the upload test
        // expects stored as "my photo _1_.png".
        send(p, o -> { o.writeByte(Protocol.C_UPLOAD_BEGIN); uuid(o, token); o.writeUTF("my photo (1).png"); o.writeInt(w); o.writeInt(h); o.writeInt(bytes); });
        return token;
    }

    void chunk(Player p, UUID token, int index, byte[] part) throws IOException {
        send(p, o -> { o.writeByte(Protocol.C_UPLOAD_CHUNK); uuid(o, token); o.writeInt(index); o.writeInt(part.length); o.write(part); });
    }

    /** Uploads in 24000-byte chunks; the new image id, or null with the error left in the inbox. */
    UUID upload(Player p, byte[] data) throws IOException {
        // Declares 3 by 2 whatever the content.
        UUID token = begin(p, 3, 2, data.length);
        // Sends 24000-byte chunks, the default chunk-bytes, with a shorter last one: 50000 bytes
        // go out as 24000, 24000 and 2000 with indexes 0 to 2.
        for (int i = 0; i * 24000 < data.length; i++)
            chunk(p, token, i, Arrays.copyOfRange(data, i * 24000, Math.min(data.length, (i + 1) * 24000)));
        send(p, o -> { o.writeByte(Protocol.C_UPLOAD_FINISH); uuid(o, token); });
        List<DataInputStream> done = new ArrayList<>();
        // Reads the inbox without clearing it, so an error stays there for error to read.
        for (byte[] b : inbox.get(p))
            if (b[0] == Protocol.S_UPLOAD_COMPLETE)
                done.add(new DataInputStream(new ByteArrayInputStream(b, 1, b.length - 1)));
        return done.isEmpty() ? null : uuid(done.get(0));
    }

    void place(Player p, UUID image, String face) throws IOException {
        // Always at (1, 64, 1), 3 blocks wide and 2 high.
        send(p, o -> { o.writeByte(Protocol.C_PLACE); uuid(o, image); o.writeInt(1); o.writeInt(64); o.writeInt(1); o.writeUTF(face); o.writeInt(3); o.writeInt(2); });
    }

    UUID placed(Player p) throws IOException {
        List<DataInputStream> upserts = replies(p, Protocol.S_PLACEMENT_UPSERT);
        return upserts.isEmpty() ? null : uuid(upserts.get(0));
    }

    List<String> console(String line) {
        // Cleared first so the returned list holds only this command's output.
        server.getConsoleSender().messages.clear();
        server.dispatchCommand(server.getConsoleSender(), line);
        return server.getConsoleSender().messages;
    }

    @Test
    void enableWritesDefaultConfigOnceAndRegistersChannelAndCommand() throws Exception {
        assertTrue(Files.isDirectory(data().resolve("images")));
        assertTrue(Files.readString(data().resolve("config.yml")).contains("chunk-bytes: 24000"));
        // The edited file survives a restart unchanged, so defaults are not written over an
        // existing config.
        Files.writeString(data().resolve("config.yml"), "protocol-version: 7\n");
        server.disablePlugins();
        start();
        assertEquals("protocol-version: 7\n", Files.readString(data().resolve("config.yml")));
        Player bob = join("bob");
        send(bob, o -> o.writeByte(Protocol.C_HELLO));
        // The first int of the hello reply is the protocol version from config, here 7.
        assertEquals(7, replies(bob, Protocol.S_HELLO).get(0).readInt());
        assertTrue(console("dimages").get(0).contains("0 images, 0 placements"));
    }

    @Test
    void helloGivesAdminLimitsToAdminsAndDefaultLimitsToOthers() throws Exception {
        config("limits:\n  default-max-width-blocks: 4\n  admin-max-width-blocks: 32\n  admin-max-file-bytes: 99\n");
        Player op = join("op");
        op.setOp(true);
        for (Player p : List.of(alice, op))
            send(p, o -> o.writeByte(Protocol.C_HELLO));
        DataInputStream plain = replies(alice, Protocol.S_HELLO).get(0), admin = replies(op, Protocol.S_HELLO).get(0);
        // The second value is the width limit: 4 by default and 32 for the operator. The last is
        // the file limit: 4194304 bytes (4 MiB) by default and 99 for the operator. The others
        // keep their defaults.
        assertEquals(List.of(1, 4, 16, 10, 4194304), List.of(plain.readInt(), plain.readInt(), plain.readInt(), plain.readInt(), plain.readInt()));
        assertEquals(List.of(1, 32, 16, 10, 99), List.of(admin.readInt(), admin.readInt(), admin.readInt(), admin.readInt(), admin.readInt()));
    }

    @Test
    void uploadStoresEachMediaTypeWithItsMetadata() throws Exception {
        // Each pair is an ImageIO format and the stored extension; the null entry uploads the MP4
        // bytes instead.
        for (String[] kind : new String[][] { { "png", "png" }, { "jpeg", "jpg" }, { "gif", "gif" }, { null, "mp4" } }) {
            UUID id = upload(alice, kind[0] == null ? MP4 : image(kind[0], 30, 20));
            // Exactly one accept reply per upload; replies also empties the inbox before the next
            // round.
            assertEquals(1, replies(alice, Protocol.S_UPLOAD_ACCEPT).size());
            assertTrue(Files.exists(data().resolve("images/" + id + "." + kind[1])), kind[1]);
            String meta = Files.readString(data().resolve("images/" + id + ".properties"));
            // The brackets in the name come back as underscores, and fileName is the id plus the
            // extension.
            assertTrue(meta.contains("name=my photo _1_.png") && meta.contains("fileName=" + id + "." + kind[1]), meta);
            assertTrue(meta.contains(kind[0] == null ? "pixelWidth=1" : "pixelWidth=30"), meta);
        }
    }

    @Test
    void uploadRefusesWhatBreaksItsRules() throws Exception {
        // 17 by 1 is one over the 16 limit.
        begin(alice, 17, 1, 10);
        assertEquals(FAILED + "Size limit is 16x16", error(alice));
        // One byte over the default 4 MiB file limit.
        begin(alice, 1, 1, 4 * 1024 * 1024 + 1);
        assertEquals(FAILED + "File is too large", error(alice));
        assertNull(upload(alice, "just some text".getBytes()));
        assertEquals(FAILED + "Unsupported media type. Use PNG, JPG/JPEG, GIF, or H.264 MP4.", error(alice));
        // 8193 pixels is one over the source resolution limit.
        assertNull(upload(alice, image("png", 8193, 1)));
        assertEquals(FAILED + "Source resolution too large (8192px max)", error(alice));

        byte[] png = image("png", 2, 2);
        // Declares one byte more than the PNG, so the upload is still short after chunk 0.
        UUID token = begin(alice, 1, 1, png.length + 1);
        // Index 1 before index 0 is refused, and the upload stays open for chunk 0.
        chunk(alice, token, 1, png);
        assertEquals(FAILED + "Upload chunk out of order", error(alice));
        chunk(alice, token, 0, png);
        send(alice, o -> { o.writeByte(Protocol.C_UPLOAD_FINISH); uuid(o, token); });
        assertEquals(FAILED + "Upload incomplete", error(alice));
        // The failed finish closed the upload, so the same token is no longer active.
        send(alice, o -> { o.writeByte(Protocol.C_UPLOAD_FINISH); uuid(o, token); });
        assertEquals(FAILED + "No active upload", error(alice));

        // One image allowed. Nothing earlier in this test was stored, so one upload succeeds and
        // the next begin is refused.
        config("limits:\n  default-max-images: 1\n");
        assertTrue(upload(alice, png) != null);
        begin(alice, 1, 1, png.length);
        assertEquals(FAILED + "Image limit reached", error(alice));
        // Without this permission even begin is refused, with the permission's name in the
        // message.
        alice.setPermission("doodesimages.use", false);
        begin(alice, 1, 1, png.length);
        assertEquals(FAILED + "No permission: doodesimages.use", error(alice));
    }

    @Test
    void placeSavesAndTellsOnlyPlayersOfThatWorld() throws Exception {
        Player bob = join("bob"), carol = join("carol");
        // Moves the third player to another world, so it must get nothing.
        carol.setWorld(server.createWorld("world_nether"));
        UUID image = upload(alice, image("png", 30, 20));
        // A lowercase face is accepted and saved as NORTH.
        place(alice, image, "north");
        UUID id = placed(alice);
        // The same placement id reaches the second player, who is in the same world.
        assertEquals(id, placed(bob));
        assertTrue(inbox.get(carol).isEmpty());
        String saved = Files.readString(data().resolve("placements.yml"));
        assertTrue(saved.contains(id.toString()) && saved.contains("face: NORTH") && saved.contains("world: world"), saved);
    }

    @Test
    void placeRefusesWhatBreaksItsRules() throws Exception {
        UUID image = upload(alice, image("png", 30, 20));
        place(alice, UUID.randomUUID(), "NORTH");
        assertEquals(FAILED + "Unknown image", error(alice));
        Player bob = join("bob");
        place(bob, image, "NORTH");
        assertEquals(FAILED + "You do not own this image", error(bob));
        place(alice, image, "SIDEWAYS");
        assertEquals(FAILED + "Invalid face", error(alice));
        // Water at the target makes it not solid.
        server.getWorld("world").getBlockAt(1, 64, 1).setType(Material.WATER);
        place(alice, image, "NORTH");
        assertEquals(FAILED + "Target block must be solid", error(alice));
        server.getWorld("world").getBlockAt(1, 64, 1).setType(Material.STONE);
        // Uppercase WORLD still blocks "world", so world names match regardless of case.
        config("placement:\n  blocked-worlds: [WORLD]\n");
        place(alice, image, "NORTH");
        assertEquals(FAILED + "Images are disabled in this world", error(alice));
        // Operators pass blocked worlds by default.
        alice.setOp(true);
        place(alice, image, "NORTH");
        assertTrue(placed(alice) != null);
        // With admin bypass turned off, even the operator is refused.
        config("placement:\n  blocked-worlds: [world]\n  admin-bypasses-blocked-worlds: false\n");
        place(alice, image, "NORTH");
        assertEquals(FAILED + "Images are disabled in this world", error(alice));
    }

    @Test
    void removeIsForTheOwnerOrAnAdmin() throws Exception {
        Player bob = join("bob");
        place(alice, upload(alice, image("png", 30, 20)), "UP");
        UUID id = placed(alice);
        // Drops the placement packets the second player got, so the removal check reads a fresh
        // inbox.
        inbox.get(bob).clear();
        send(bob, o -> { o.writeByte(Protocol.C_REMOVE); uuid(o, id); });
        assertEquals(FAILED + "You do not own this placement", error(bob));
        send(alice, o -> { o.writeByte(Protocol.C_REMOVE); uuid(o, id); });
        // The owner's removal is sent to the other player with the placement id.
        assertEquals(id, uuid(replies(bob, Protocol.S_PLACEMENT_REMOVE).get(0)));
        assertFalse(Files.readString(data().resolve("placements.yml")).contains(id.toString()));
    }

    @Test
    void syncSendsThePlacementsOfThePlayersWorldWithTheirImages() throws Exception {
        // 300 by 200 pixels, reported back in the sync's image begin packet.
        byte[] png = image("png", 300, 200);
        place(alice, upload(alice, png), "EAST");
        UUID id = placed(alice);
        Player bob = join("bob");
        // A player who joins after the placement asks for a sync to receive it.
        send(bob, o -> o.writeByte(Protocol.C_REQUEST_SYNC));
        // Copied before placed empties the inbox, then put back for reading the image begin
        // packet.
        List<byte[]> got = List.copyOf(inbox.get(bob));
        assertEquals(id, placed(bob));
        // distinct keeps first-seen order, so the types first arrive in the order 24, 26, 27, 28.
        assertEquals(List.of(24, 26, 27, 28), got.stream().map(b -> (int) b[0]).distinct().toList());
        inbox.get(bob).addAll(got);
        DataInputStream begin = replies(bob, Protocol.S_IMAGE_BEGIN).get(0);
        uuid(begin);
        // After the image id comes a 64-character string, then width, height, byte length and 1.
        assertEquals(64, begin.readUTF().length());
        assertEquals(List.of(300, 200, png.length, 1), List.of(begin.readInt(), begin.readInt(), begin.readInt(), begin.readInt()));
    }

    @Test
    void adminCommandsListRemoveReloadAndRefuseOthers() throws Exception {
        place(alice, upload(alice, image("png", 30, 20)), "NORTH");
        UUID id = placed(alice);
        assertTrue(console("dimages status").get(0).contains("1 images, 1 placements"));
        // A list line holds the placement id, the world, the size in blocks and the owner's id.
        assertTrue(console("dimages list").get(0).contains(id + " world 3x2 owner=" + alice.getUniqueId()));
        server.dispatchCommand(alice, "dimages list");
        // A player without permission is refused.
        assertTrue(alice.messages.get(0).contains("No permission."));
        // An unknown subcommand prints only the usage line.
        assertEquals(List.of("/dimages [status|reload|list|remove <placement-id>]"), console("dimages what"));
        assertTrue(console("dimages remove nope").get(0).contains("Invalid UUID."));
        Player bob = join("bob");
        assertTrue(console("dimages remove " + id).get(0).contains("Removed " + id));
        // Removing by command also tells the players in that world.
        assertEquals(1, replies(bob, Protocol.S_PLACEMENT_REMOVE).size());
        // A second removal of the same id finds nothing.
        assertTrue(console("dimages remove " + id).get(0).contains("Not found."));
        assertTrue(console("dimages reload").get(0).contains("config reloaded"));
    }

    @Test
    void disableSavesAndEnableRestoresSkippingABadEntry() throws Exception {
        place(alice, upload(alice, image("png", 30, 20)), "NORTH");
        UUID id = placed(alice);
        server.disablePlugins();
        // Appends two malformed entries, a key that is not a UUID and a plain value, while the
        // plugin is off.
        Files.writeString(data().resolve("placements.yml"), "  not-a-uuid:\n    x: 1\n  broken: 5\n", java.nio.file.StandardOpenOption.APPEND);
        start();
        // Both bad entries are skipped on load, and the real placement still counts once.
        assertTrue(console("dimages status").get(0).contains("1 images, 1 placements"));
        Player bob = join("bob");
        send(bob, o -> o.writeByte(Protocol.C_REQUEST_SYNC));
        // The restored placement syncs with its original id.
        assertEquals(id, placed(bob));
    }
}
