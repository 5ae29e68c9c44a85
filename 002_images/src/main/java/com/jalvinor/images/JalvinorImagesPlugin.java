/*
 * Runs a Bukkit plugin that receives media uploads over a plugin-message channel, stores them on
 * disk, and lets players pin them to block faces as placements that are streamed to clients in the
 * same world. Incoming packets enter through onPluginMessageReceived, which dispatches on the
 * first byte to handlers that check per-player config limits and permissions. Uploads are
 * assembled in one UploadSession per player across begin, chunk and finish packets, and the
 * finished bytes become an ImageRecord with a sidecar properties file. Placements live in a map
 * that is rewritten to a YAML file after each change and reloaded on enable, and admins manage
 * them through the dimages command.
 */
package com.jalvinor.images;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class JalvinorImagesPlugin extends JavaPlugin implements PluginMessageListener, CommandExecutor {

    /**
     * Holds at most one upload in progress per player, keyed by player UUID; uploadBegin replaces
     * any earlier session and uploadFinish removes it.
     */
    private final Map<UUID, UploadSession> uploads = new ConcurrentHashMap<>();
    /**
     * Image metadata by image id, filled from sidecar properties files at enable and by each
     * finished upload; the media bytes themselves stay on disk.
     */
    private final Map<UUID, ImageRecord> images = new ConcurrentHashMap<>();
    /**
     * Placements by placement id; this map is the source that savePlacements writes out in full.
     */
    private final Map<UUID, Placement> placements = new ConcurrentHashMap<>();
    private Path imageDir;
    private File placementsFile;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Both storage paths are relative to the plugin data folder; the config can rename them,
        // and the defaults give an images folder and a placements.yml file there.
        imageDir = getDataFolder().toPath().resolve(getConfig().getString("storage.image-folder", "images"));
        placementsFile = new File(getDataFolder(), getConfig().getString("storage.placements-file", "placements.yml"));

        try {
            // Creates the image folder and any missing parents; a failure is rethrown unchecked
            // and so ends enabling before the channels are registered.
            Files.createDirectories(imageDir);
        } catch (IOException error) {
            throw new RuntimeException(error);
        }

        // Stored state is loaded before the channels open, so the first incoming packet already
        // sees earlier images and placements.
        loadPlacements();
        scanImages();

        getServer().getMessenger().registerIncomingPluginChannel(this, Protocol.CHANNEL, this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, Protocol.CHANNEL);
        // getCommand returns null when the plugin descriptor does not declare dimages, in which
        // case requireNonNull makes enabling fail here.
        Objects.requireNonNull(getCommand("dimages")).setExecutor(this);

        getLogger().info("JALVINOR Media Server 0.7.1 enabled. PNG/JPEG/GIF/MP4 preserved. Real item frames used: 0.");
    }

    @Override
    public void onDisable() {
        // Placements are already saved after each change; saving again on disable writes the final
        // state of the map.
        savePlacements();
        getServer().getMessenger().unregisterIncomingPluginChannel(this, Protocol.CHANNEL, this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this, Protocol.CHANNEL);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] data) {
        // Messages on other channels and empty payloads are dropped without a reply.
        if (!Protocol.CHANNEL.equals(channel) || data.length < 1)
            return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // readByte is signed, but every client type code is small and positive, so the switch
            // matches them directly.
            int type = in.readByte();
            switch (type) {
                case Protocol.C_HELLO -> sendHello(player);
                case Protocol.C_UPLOAD_BEGIN -> uploadBegin(player, in);
                case Protocol.C_UPLOAD_CHUNK -> uploadChunk(player, in);
                case Protocol.C_UPLOAD_FINISH -> uploadFinish(player, in);
                case Protocol.C_PLACE -> place(player, in);
                case Protocol.C_REMOVE -> remove(player, in);
                case Protocol.C_REQUEST_SYNC -> syncAll(player);
                default -> sendError(player, "Unknown JALVINOR Images packet: " + type);
            }
        } catch (Exception error) {
            getLogger().warning("Packet error from " + player.getName() + ": " + error.getMessage());
            sendError(player, "Image request failed: " + error.getMessage());
        }
    }

    /**
     * Reports the protocol version and then this player's limits in the order max width, max
     * height, max image count, max file bytes; the limits depend on the admin permission.
     */
    private void sendHello(Player p) throws IOException {
        send(p, out -> {
            out.writeByte(Protocol.S_HELLO);
            out.writeInt(getConfig().getInt("protocol-version", 1));
            out.writeInt(maxW(p));
            out.writeInt(maxH(p));
            out.writeInt(maxImages(p));
            out.writeInt(maxBytes(p));
        });
    }

    private void uploadBegin(Player p, DataInputStream in) throws Exception {
        require(p, "doodesimages.use");
        UUID token = readUuid(in);
        String name = in.readUTF();
        // w and h are the requested size in blocks, checked against the block limits; bytes is the
        // declared file size that every later chunk is measured against.
        int w = in.readInt(), h = in.readInt(), bytes = in.readInt();
        if (w < 1 || h < 1 || w > maxW(p) || h > maxH(p))
            throw new IllegalArgumentException("Size limit is " + maxW(p) + "x" + maxH(p));
        if (bytes < 1 || bytes > maxBytes(p))
            throw new IllegalArgumentException("File is too large");
        // Counts all stored images owned by this player; admins skip this count limit but not the
        // size or byte limits.
        long owned = images.values().stream().filter(r -> r.owner().equals(p.getUniqueId())).count();
        if (!p.hasPermission("doodesimages.admin") && owned >= maxImages(p))
            throw new IllegalArgumentException("Image limit reached");
        // A begin from a player who is already mid-upload discards the earlier session and its
        // buffered bytes.
        uploads.put(p.getUniqueId(), new UploadSession(token, safeName(name), w, h, bytes));
        send(p, out -> {
            out.writeByte(Protocol.S_UPLOAD_ACCEPT);
            writeUuid(out, token);
        });
    }

    /**
     * Appends one chunk to the current session; chunks must arrive with indexes 0, 1, 2 and so on,
     * each at most 24500 bytes, and the running total may not pass the declared size. For a
     * declared 50000 bytes, chunks of 24500, 24500 and 1000 at indexes 0, 1 and 2 fill it exactly.
     */
    private void uploadChunk(Player p, DataInputStream in) throws Exception {
        UUID token = readUuid(in);
        int index = in.readInt(), len = in.readInt();
        UploadSession s = session(p, token);
        if (index != s.nextChunk)
            throw new IllegalArgumentException("Upload chunk out of order");
        if (len < 0 || len > 24500 || s.out.size() + len > s.expectedBytes)
            throw new IllegalArgumentException("Invalid upload chunk");
        // readNBytes returns fewer bytes when the packet ends early, so a short read is treated as
        // truncation.
        byte[] b = in.readNBytes(len);
        if (b.length != len)
            throw new EOFException();
        s.out.write(b);
        s.nextChunk++;
    }

    private void uploadFinish(Player p, DataInputStream in) throws Exception {
        UUID token = readUuid(in);
        UploadSession s = session(p, token);
        // The session is removed before the checks, so after any failure here the client must
        // start over with a new begin.
        uploads.remove(p.getUniqueId());
        byte[] bytes = s.out.toByteArray();
        // Only an exact match with the declared size is accepted.
        if (bytes.length != s.expectedBytes)
            throw new IllegalArgumentException("Upload incomplete");
        MediaInfo media = inspectMedia(bytes);
        // The 8192 pixel cap applies to the source size found by inspectMedia, separately from the
        // block limits checked at begin.
        if (media.width() > 8192 || media.height() > 8192)
            throw new IllegalArgumentException("Source resolution too large (8192px max)");
        UUID id = UUID.randomUUID();
        String sha = sha256(bytes);
        // Files are stored as the random id plus the detected extension; CREATE_NEW makes the
        // write fail rather than overwrite if that name already exists.
        String fn = id + "." + media.extension();
        Files.write(imageDir.resolve(fn), bytes, StandardOpenOption.CREATE_NEW);
        ImageRecord r = new ImageRecord(id, p.getUniqueId(), s.originalName, sha, media.width(), media.height(),
                bytes.length, fn);
        images.put(id, r);
        // The sidecar properties file is what scanImages reads to rebuild this record on the next
        // enable.
        writeImageMeta(r);
        send(p, out -> {
            out.writeByte(Protocol.S_UPLOAD_COMPLETE);
            writeUuid(out, id);
            // The reply echoes the block size requested at begin, not the pixel size.
            out.writeInt(s.widthBlocks);
            out.writeInt(s.heightBlocks);
        });
    }

    private record MediaInfo(String extension, int width, int height) {
    }

    /**
     * Lets each packet body be written as a lambda that may throw IOException, which a plain
     * Consumer cannot.
     */
    @FunctionalInterface
    private interface PacketWriter {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Identifies the media type from the content rather than the file name, mapping the ImageIO
     * format name to png, jpg or gif and reading the first image's size.
     */
    private MediaInfo inspectMedia(byte[] bytes) throws IOException {
        // An "ftyp" box at offset 4 marks an MP4 container; its dimensions are not inspected.
        if (bytes.length > 12 && bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p') {
            return new MediaInfo("mp4", 1, 1);
        }

        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (input == null)
                throw new IllegalArgumentException("Unsupported media file");
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext())
                throw new IllegalArgumentException("Unsupported media type. Use PNG, JPG/JPEG, GIF, or H.264 MP4.");
            // Only the first reader ImageIO offers is used, and its format name decides the stored
            // extension.
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, false, false);
                String format = reader.getFormatName().toLowerCase(Locale.ROOT);
                String ext = switch (format) {
                    case "png" -> "png";
                    case "jpeg", "jpg" -> "jpg";
                    case "gif" -> "gif";
                    default -> throw new IllegalArgumentException("Unsupported media type: " + format);
                };
                // Width and height come from image index 0, which for a GIF is its first frame.
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (width < 1 || height < 1)
                    throw new IllegalArgumentException("Invalid image dimensions");
                return new MediaInfo(ext, width, height);
            } finally {
                // dispose frees the reader's resources whether detection succeeded or threw.
                reader.dispose();
            }
        }
    }

    /**
     * Creates a placement of an owned image on a block face; the checks run in the order
     * ownership, block size, blocked world, solid support, and the first that fails ends the
     * request.
     */
    private void place(Player p, DataInputStream in) throws Exception {
        require(p, "doodesimages.place");
        UUID imageId = readUuid(in);
        int x = in.readInt(), y = in.readInt(), z = in.readInt();
        String face = in.readUTF();
        int w = in.readInt(), h = in.readInt();
        ImageRecord image = images.get(imageId);
        if (image == null)
            throw new IllegalArgumentException("Unknown image");
        if (!image.owner().equals(p.getUniqueId()) && !p.hasPermission("doodesimages.admin"))
            throw new IllegalArgumentException("You do not own this image");
        if (w < 1 || h < 1 || w > maxW(p) || h > maxH(p))
            throw new IllegalArgumentException("Size limit is " + maxW(p) + "x" + maxH(p));
        // A blocked world always stops non-admins, and stops admins too when
        // placement.admin-bypasses-blocked-worlds is false; world names match case-insensitively.
        if (isBlockedWorld(p) && (!p.hasPermission("doodesimages.admin")
                || !getConfig().getBoolean("placement.admin-bypasses-blocked-worlds", true)))
            throw new IllegalArgumentException("Images are disabled in this world");
        Block target = p.getWorld().getBlockAt(x, y, z);
        // parseFace upper-cases the text, so "north" becomes NORTH, and that enum name is what the
        // placement stores.
        BlockFace bf = parseFace(face);
        if (getConfig().getBoolean("placement.require-solid-support-block", true) && !target.getType().isSolid())
            throw new IllegalArgumentException("Target block must be solid");
        UUID pid = UUID.randomUUID();
        // The placement records the placer's current world name, while x, y and z come from the
        // packet.
        Placement pl = new Placement(pid, imageId, p.getUniqueId(), p.getWorld().getName(), x, y, z, bf.name(), w, h,
                System.currentTimeMillis());
        placements.put(pid, pl);
        // The full map is written to disk before any client is told about the new placement.
        savePlacements();
        broadcastPlacement(pl, true);
    }

    private void remove(Player p, DataInputStream in) throws Exception {
        UUID id = readUuid(in);
        Placement pl = placements.get(id);
        // An unknown placement id is ignored with no error, so a repeated removal gets no reply.
        if (pl == null)
            return;
        if (!pl.owner().equals(p.getUniqueId()) && !p.hasPermission("doodesimages.admin"))
            throw new IllegalArgumentException("You do not own this placement");
        placements.remove(id);
        savePlacements();
        broadcastRemove(id, pl.world());
    }

    /**
     * Sends every placement in the player's current world, each followed by its image, to that
     * player only.
     */
    private void syncAll(Player p) throws IOException {
        for (Placement pl : placements.values())
            if (pl.world().equals(p.getWorld().getName()))
                sendPlacement(p, pl);
    }

    /**
     * Players in other worlds get nothing; a send failure for one player is swallowed so the
     * remaining players still receive the placement.
     */
    private void broadcastPlacement(Placement pl, boolean withImage) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld().getName().equals(pl.world())) {
                try {
                    sendPlacement(p, pl);
                    if (withImage)
                        sendImageIfPresent(p, pl.imageId());
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void broadcastRemove(UUID id, String world) {
        for (Player p : Bukkit.getOnlinePlayers())
            if (p.getWorld().getName().equals(world))
                try {
                    send(p, out -> {
                        out.writeByte(Protocol.S_PLACEMENT_REMOVE);
                        writeUuid(out, id);
                    });
                } catch (Exception ignored) {
                }
    }

    /**
     * Writes an upsert packet and then streams the image. The world field is the receiving
     * player's world key, which matches the placement's world because callers only pass placements
     * whose world name equals the player's.
     */
    private void sendPlacement(Player p, Placement pl) throws IOException {
        send(p, out -> {
            out.writeByte(Protocol.S_PLACEMENT_UPSERT);
            writeUuid(out, pl.id());
            writeUuid(out, pl.imageId());
            writeUuid(out, pl.owner());
            out.writeUTF(p.getWorld().getKey().toString());
            out.writeInt(pl.x());
            out.writeInt(pl.y());
            out.writeInt(pl.z());
            out.writeUTF(pl.face());
            out.writeInt(pl.widthBlocks());
            out.writeInt(pl.heightBlocks());
        });
        sendImageIfPresent(p, pl.imageId());
    }

    /**
     * Streams a stored image as a begin packet with hash, pixel size, byte length and chunk count,
     * then that many chunk packets, then an end packet; an unknown image id sends nothing.
     */
    private void sendImageIfPresent(Player p, UUID imageId) throws IOException {
        ImageRecord r = images.get(imageId);
        if (r == null)
            return;
        byte[] b = Files.readAllBytes(imageDir.resolve(r.fileName()));
        int chunk = getConfig().getInt("render.chunk-bytes", 24000);
        // Ceiling division: 50000 bytes with the default 24000 gives (50000 + 23999) / 24000 = 3
        // chunks at offsets 0, 24000 and 48000, the last one 2000 bytes long. An empty file gives
        // 0 chunks, so only begin and end go out.
        int count = (b.length + chunk - 1) / chunk;
        send(p, out -> {
            out.writeByte(Protocol.S_IMAGE_BEGIN);
            writeUuid(out, imageId);
            out.writeUTF(r.sha256());
            out.writeInt(r.pixelWidth());
            out.writeInt(r.pixelHeight());
            out.writeInt(b.length);
            out.writeInt(count);
        });
        for (int i = 0; i < count; i++) {
            // idx is a copy so the lambda captures an effectively final value.
            int off = i * chunk, len = Math.min(chunk, b.length - off), idx = i;
            send(p, out -> {
                out.writeByte(Protocol.S_IMAGE_CHUNK);
                writeUuid(out, imageId);
                out.writeInt(idx);
                out.writeInt(len);
                out.write(b, off, len);
            });
        }
        send(p, out -> {
            out.writeByte(Protocol.S_IMAGE_END);
            writeUuid(out, imageId);
        });
    }

    /**
     * Builds each packet fully in memory; closing the DataOutputStream flushes it before the bytes
     * are taken and sent as one plugin message.
     */
    private void send(Player p, PacketWriter writer) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(b)) {
            writer.write(out);
        }
        p.sendPluginMessage(this, Protocol.CHANNEL, b.toByteArray());
    }

    /**
     * Failures while reporting an error are swallowed, so the catch in onPluginMessageReceived
     * never throws again.
     */
    private void sendError(Player p, String s) {
        try {
            send(p, out -> {
                out.writeByte(Protocol.S_ERROR);
                out.writeUTF(s);
            });
        } catch (Exception ignored) {
        }
    }

    private void require(Player p, String perm) {
        if (!p.hasPermission(perm))
            throw new IllegalArgumentException("No permission: " + perm);
    }

    /**
     * Returns the player's session only when the packet's token matches it, so chunks still
     * carrying an old token after a new begin are rejected.
     */
    private UploadSession session(Player p, UUID token) {
        UploadSession s = uploads.get(p.getUniqueId());
        if (s == null || !s.token.equals(token))
            throw new IllegalArgumentException("No active upload");
        return s;
    }

    /**
     * Each limit getter picks the admin config key when the player has the admin permission and
     * the default key otherwise; the fallback applies only when the key is absent, e.g. 16 blocks,
     * 10 images or 4194304 bytes.
     */
    private int maxW(Player p) {
        return getConfig().getInt(
                p.hasPermission("doodesimages.admin") ? "limits.admin-max-width-blocks" : "limits.default-max-width-blocks",
                16);
    }

    private int maxH(Player p) {
        return getConfig().getInt(p.hasPermission("doodesimages.admin") ? "limits.admin-max-height-blocks"
                : "limits.default-max-height-blocks", 16);
    }

    private int maxImages(Player p) {
        return getConfig().getInt(
                p.hasPermission("doodesimages.admin") ? "limits.admin-max-images" : "limits.default-max-images", 10);
    }

    private int maxBytes(Player p) {
        return getConfig().getInt(
                p.hasPermission("doodesimages.admin") ? "limits.admin-max-file-bytes" : "limits.default-max-file-bytes",
                4 * 1024 * 1024);
    }

    /**
     * True when the player's world name equals any configured blocked world, ignoring case; an
     * absent list blocks nothing.
     */
    private boolean isBlockedWorld(Player p) {
        return getConfig().getStringList("placement.blocked-worlds").stream()
                .anyMatch(s -> s.equalsIgnoreCase(p.getWorld().getName()));
    }

    /**
     * Any failure of BlockFace.valueOf, including an unknown name, becomes a single Invalid face
     * error.
     */
    private BlockFace parseFace(String s) {
        try {
            return BlockFace.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid face");
        }
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore, space and hyphen with an
     * underscore, then keeps at most 64 characters; e.g. "my/pic?.png" becomes "my_pic_.png".
     */
    private static String safeName(String n) {
        String cleaned = n.replaceAll("[^A-Za-z0-9._ -]", "_");
        return cleaned.substring(0, Math.min(64, cleaned.length()));
    }

    /**
     * UUIDs travel as two longs, most significant first, matching writeUuid.
     */
    private static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    private static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    /**
     * Returns the digest as 64 lowercase hex characters, two per byte.
     */
    private static String sha256(byte[] b) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
        StringBuilder s = new StringBuilder();
        for (byte x : d)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    /**
     * Writes an id.properties file beside the media file holding every ImageRecord field, under
     * the keys scanImages reads back.
     */
    private void writeImageMeta(ImageRecord r) throws IOException {
        Properties p = new Properties();
        p.setProperty("id", r.id().toString());
        p.setProperty("owner", r.owner().toString());
        p.setProperty("name", r.originalName());
        p.setProperty("sha256", r.sha256());
        p.setProperty("pixelWidth", String.valueOf(r.pixelWidth()));
        p.setProperty("pixelHeight", String.valueOf(r.pixelHeight()));
        p.setProperty("bytes", String.valueOf(r.bytes()));
        p.setProperty("fileName", r.fileName());
        try (OutputStream stream = Files.newOutputStream(imageDir.resolve(r.id() + ".properties"))) {
            p.store(stream, "JALVINOR Images");
        }
    }

    /**
     * Rebuilds the image map from every .properties file in the image folder; a file with a
     * missing or unparsable key throws inside the loop and is logged and skipped, and a failure to
     * list the folder leaves the map empty.
     */
    private void scanImages() {
        try (DirectoryStream<Path> d = Files.newDirectoryStream(imageDir, "*.properties")) {
            for (Path f : d)
                try (InputStream in = Files.newInputStream(f)) {
                    Properties p = new Properties();
                    p.load(in);
                    ImageRecord r = new ImageRecord(UUID.fromString(p.getProperty("id")),
                            UUID.fromString(p.getProperty("owner")), p.getProperty("name"), p.getProperty("sha256"),
                            Integer.parseInt(p.getProperty("pixelWidth")), Integer.parseInt(p.getProperty("pixelHeight")),
                            Long.parseLong(p.getProperty("bytes")), p.getProperty("fileName"));
                    images.put(r.id(), r);
                } catch (Exception e) {
                    getLogger().warning("Bad image metadata: " + f);
                }
        } catch (IOException ignored) {
        }
    }

    private void loadPlacements() {
        // No file, or no placements section in it, means no placements.
        if (!placementsFile.exists())
            return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(placementsFile);
        ConfigurationSection root = y.getConfigurationSection("placements");
        if (root == null)
            return;
        // Each key is a placement UUID with its fields beneath it; a key that is not a UUID or not
        // a section fails and is skipped, while missing numbers read as 0.
        for (String k : root.getKeys(false)) {
            try {
                ConfigurationSection s = root.getConfigurationSection(k);
                UUID id = UUID.fromString(k);
                Placement p = new Placement(id, UUID.fromString(s.getString("image")),
                        UUID.fromString(s.getString("owner")), s.getString("world"), s.getInt("x"), s.getInt("y"),
                        s.getInt("z"), s.getString("face"), s.getInt("width"), s.getInt("height"), s.getLong("createdAt"));
                placements.put(id, p);
            } catch (Exception e) {
                getLogger().warning("Skipping bad placement " + k);
            }
        }
    }

    /**
     * Rebuilds the whole YAML from the map on every call, using the same placements.id.field
     * layout that loadPlacements reads; a save failure is only logged and the in-memory map stays
     * as it is.
     */
    private void savePlacements() {
        YamlConfiguration y = new YamlConfiguration();
        for (Placement p : placements.values()) {
            String b = "placements." + p.id() + ".";
            y.set(b + "image", p.imageId().toString());
            y.set(b + "owner", p.owner().toString());
            y.set(b + "world", p.world());
            y.set(b + "x", p.x());
            y.set(b + "y", p.y());
            y.set(b + "z", p.z());
            y.set(b + "face", p.face());
            y.set(b + "width", p.widthBlocks());
            y.set(b + "height", p.heightBlocks());
            y.set(b + "createdAt", p.createdAt());
        }
        try {
            y.save(placementsFile);
        } catch (IOException e) {
            getLogger().severe("Could not save placements: " + e.getMessage());
        }
    }

    /**
     * status, or no argument, is open to everyone, while reload, list and remove need the admin
     * permission; returning false for any other input lets Bukkit show the command usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            sender.sendMessage(ChatColor.AQUA + "JALVINOR Media Server 0.7.1: " + images.size() + " images, "
                    + placements.size() + " placements, 0 real item frames.");
            return true;
        }
        if (!sender.hasPermission("doodesimages.admin")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        if (args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            sender.sendMessage(ChatColor.GREEN + "JALVINOR Media config reloaded.");
            return true;
        }
        if (args[0].equalsIgnoreCase("list")) {
            // Shows at most 50 placements, in the map's unordered iteration order.
            placements.values().stream().limit(50).forEach(
                    placement -> sender.sendMessage(ChatColor.GRAY + placement.id().toString() + " " + placement.world()
                            + " " + placement.widthBlocks() + "x" + placement.heightBlocks() + " owner="
                            + placement.owner()));
            return true;
        }
        // remove without an id falls through to the false return.
        if (args[0].equalsIgnoreCase("remove") && args.length > 1) {
            try {
                UUID id = UUID.fromString(args[1]);
                // Removal follows the same save-then-broadcast steps as a player's remove packet.
                Placement p = placements.remove(id);
                if (p != null) {
                    savePlacements();
                    broadcastRemove(id, p.world());
                    sender.sendMessage(ChatColor.GREEN + "Removed " + id);
                } else
                    sender.sendMessage(ChatColor.RED + "Not found.");
            } catch (Exception e) {
                sender.sendMessage(ChatColor.RED + "Invalid UUID.");
            }
            return true;
        }
        return false;
    }
}
