/*
 * Draws placed images and animations as flat textured quads in the world, plus an optional
 * translucent preview quad. Media bytes are decoded on a worker thread, then one texture per frame
 * is registered on the client thread and stored by image id. At the end of each extraction,
 * extract keeps the placements in the current dimension within 192 blocks whose texture is ready,
 * picks each one's current frame, and publishes an immutable list. After translucent terrain,
 * drawFrame stages vertices for every item, uploads once, and then issues one render pass per
 * item. Cross-thread state lives in volatile immutable lists and concurrent maps.
 */
package com.jalvinor.images.client;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class ImagePlaneRenderer {
    /**
     * Distance a placed quad sits off the block face so it does not share a plane with the block
     * surface; the preview uses 0.018 instead, so it lies in front of a placed image on the same
     * face.
     */
    private static final double EPS = 0.0025;
    /**
     * Squared, so it can be compared with a squared distance without a square root; the radius is
     * 192 blocks.
     */
    private static final double MAX_RENDER_DISTANCE_SQ = 192.0 * 192.0;

    private static final RenderPipeline PIPELINE = RenderPipelines.END_SKY;
    /**
     * One staging buffer shared by all draws; drawFrame appends to it, uploads it, and calls
     * endFrame each frame.
     */
    private static final StagedVertexBuffer STAGED = new StagedVertexBuffer(() -> "JALVINOR Images", 768 * 1024);
    /**
     * Zero offset and identity texture matrix, passed unchanged into every draw's transform
     * uniform; they are shared, so they must not be mutated.
     */
    private static final Vector3f MODEL_OFFSET = new Vector3f();
    private static final Matrix4f TEXTURE_MATRIX = new Matrix4f();

    /**
     * Frame texture ids in display order, per-frame delays in the same order, and cycleMs as the
     * sum of the delays after each is raised to 20 ms.
     */
    private record MediaTexture(java.util.List<Identifier> frames, int[] delaysMs, long cycleMs) {
        /**
         * Looks up the frame for a wall-clock time, with each frame shown for its delay (at least
         * 20 ms, as the cycle counts it). For example, delays 100, 200 and 300 give a cycle of 600.
         * At nowMs 1250, t is 50, so frame 0 is shown. At nowMs 1650, t is 450, past acc 300, so
         * frame 2 is shown. floorMod keeps t non-negative.
         */
        Identifier textureAt(long nowMs) {
            // A still image, or a cycle of zero, needs no timing and always shows the first frame.
            if (frames.size() <= 1 || cycleMs <= 0) return frames.get(0);
            long t = Math.floorMod(nowMs, cycleMs);
            long acc = 0;
            for (int i = 0; i < frames.size(); i++) {
                acc += Math.max(20, delaysMs[i]);
                if (t < acc) return frames.get(i);
            }
            // Fallback for a t that lands past the summed delays.
            return frames.get(frames.size() - 1);
        }
    }

    /**
     * Loaded media by image id, written only on the client thread; entries stay until clear().
     */
    private static final Map<UUID, MediaTexture> MEDIA_TEXTURES = new ConcurrentHashMap<>();
    /**
     * Image ids with a decode in flight; add() returning false is what stops a second decode of
     * the same image from starting.
     */
    private static final Set<UUID> TEXTURES_LOADING = ConcurrentHashMap.newKeySet();
    /**
     * Replaced as a whole and never mutated, so extract always iterates a consistent snapshot.
     */
    private static volatile java.util.List<ClientPlacement> placements = java.util.List.of();
    private static volatile ClientPlacement preview;
    /**
     * Handoff from extract to drawFrame: one immutable list per frame.
     */
    private static volatile java.util.List<RenderItem> extracted = java.util.List.of();

    static void register() {
        LevelExtractionEvents.END_EXTRACTION.register(ImagePlaneRenderer::extract);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(ImagePlaneRenderer::drawFrame);
    }

    static void onPlacementsChanged(Collection<ClientPlacement> newPlacements, ImageCache cache) {
        // List.copyOf makes an immutable snapshot, so later changes to the caller's collection do
        // not affect rendering; it rejects null elements.
        java.util.List<ClientPlacement> copy = java.util.List.copyOf(newPlacements);
        placements = copy;
        // Textures are not removed here; just lazily make sure all placed image textures are loaded.
        for (ClientPlacement p : copy) ensureTexture(p.imageId(), cache);
    }

    static void setPreview(ClientPlacement p, ImageCache cache) {
        // The preview is stored at once, but extract skips it until its texture has loaded.
        preview = p;
        if (p != null) ensureTexture(p.imageId(), cache);
    }

    static void clearPreview() {
        preview = null;
    }

    private static void ensureTexture(UUID imageId, ImageCache cache) {
        // The checks run in order: no id, already loaded, already loading; add() both tests and
        // claims the slot.
        if (imageId == null || MEDIA_TEXTURES.containsKey(imageId) || !TEXTURES_LOADING.add(imageId)) return;
        byte[] raw = cache.get(imageId);
        // The bytes are not cached yet, so the claim is released and a later call can retry.
        if (raw == null) {
            TEXTURES_LOADING.remove(imageId);
            return;
        }
        // Decoding runs on the common pool; texture creation is handed to the client thread
        // through mc.execute below.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                java.util.List<java.awt.image.BufferedImage> decoded = new java.util.ArrayList<>();
                int[] delays;
                if (GifDecoder.isGif(raw)) {
                    GifDecoder.Animation animation = GifDecoder.decode(raw);
                    delays = new int[animation.frames().size()];
                    for (int i = 0; i < animation.frames().size(); i++) {
                        GifDecoder.Frame frame = animation.frames().get(i);
                        decoded.add(frame.image());
                        delays[i] = frame.delayMs();
                    }
                } else if (FfmpegMediaDecoder.isMp4(raw)) {
                    FfmpegMediaDecoder.Media media = FfmpegMediaDecoder.decode(raw, 30 * 30);
                    decoded.addAll(media.video().frames());
                    delays = media.video().delaysMs();
                } else {
                    java.awt.image.BufferedImage still = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(raw));
                    if (still == null) throw new IllegalArgumentException("Unsupported media. Use PNG, JPG/JPEG, GIF, or H.264 MP4.");
                    decoded.add(still);
                    // A still image gets one frame with a nominal delay, so textureAt returns it
                    // directly.
                    delays = new int[] { 1000 };
                }

                var mc = Minecraft.getInstance();
                mc.execute(() -> {
                    try {
                        // Another load may have finished first; returning here avoids registering
                        // the same frames twice.
                        if (MEDIA_TEXTURES.containsKey(imageId)) return;
                        java.util.List<Identifier> ids = new java.util.ArrayList<>(decoded.size());
                        long cycle = 0;
                        for (int i = 0; i < decoded.size(); i++) {
                            int frameIndex = i;
                            NativeImage nativeImage = toNativeImage(decoded.get(i));
                            // The id strips hyphens from the UUID, giving paths like runtime/<32
                            // hex chars>/frame_0 in the jalvinor_images namespace.
                            Identifier id = Identifier.fromNamespaceAndPath("jalvinor_images", "runtime/" + imageId.toString().replace("-", "") + "/frame_" + frameIndex);
                            DynamicTexture texture = new DynamicTexture(() -> "JALVINOR media " + imageId + " frame " + frameIndex, nativeImage);
                            mc.getTextureManager().register(id, texture);
                            ids.add(id);
                            // The same 20 ms floor as textureAt, so the two agree: delays 10 and
                            // 50 give a cycle of 20 + 50 = 70.
                            cycle += Math.max(20, delays[i]);
                        }
                        MEDIA_TEXTURES.put(imageId, new MediaTexture(java.util.List.copyOf(ids), delays, cycle));
                        if (decoded.size() > 1) JalvinorImagesClient.rendererMessage("Animated media ready: " + decoded.size() + " frames.");
                    } catch (Exception nativeError) {
                        JalvinorImagesClient.rendererMessage("Could not create media texture: " + nativeError.getMessage());
                    } finally {
                        // The claim is released whether registration succeeded or failed, so after
                        // a failure a later ensureTexture call tries again.
                        TEXTURES_LOADING.remove(imageId);
                    }
                });
            } catch (Exception oops) {
                // Decode failures on the worker also release the claim before reporting.
                TEXTURES_LOADING.remove(imageId);
                JalvinorImagesClient.rendererMessage("Could not decode media: " + oops.getMessage());
            }
        });
    }

    /**
     * Converts an AWT image by encoding it to PNG bytes and reading them back as a NativeImage; it
     * throws if no PNG writer is available.
     */
    private static NativeImage toNativeImage(java.awt.image.BufferedImage image) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        if (!javax.imageio.ImageIO.write(image, "PNG", out)) throw new IllegalStateException("PNG encoder unavailable");
        return NativeImage.read(out.toByteArray());
    }

    private static Identifier textureFor(UUID imageId, long nowMs) {
        MediaTexture media = MEDIA_TEXTURES.get(imageId);
        // Null until the media for this id has finished loading.
        return media == null ? null : media.textureAt(nowMs);
    }

    /**
     * The snapshots reset immediately, while texture release is queued to the client thread, where
     * the texture manager is used.
     */
    static void clear() {
        placements = java.util.List.of();
        preview = null;
        extracted = java.util.List.of();
        var mc = Minecraft.getInstance();
        mc.execute(() -> {
            for (MediaTexture media : MEDIA_TEXTURES.values()) {
                for (Identifier id : media.frames()) {
                    // A failed release is ignored, so the remaining frames are still released.
                    try { mc.getTextureManager().release(id); } catch (Exception ignored) {}
                }
            }
            MEDIA_TEXTURES.clear();
            TEXTURES_LOADING.clear();
        });
    }

    /**
     * The time is read once, so every item in the frame uses the same animation clock.
     */
    private static void extract(LevelExtractionContext context) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // With no level or player, an empty list is published so drawFrame draws nothing.
            extracted = java.util.List.of();
            return;
        }
        String world = worldName();
        Vec3 camera = context.levelState().cameraRenderState.pos;
        java.util.ArrayList<RenderItem> list = new java.util.ArrayList<>();
        long nowMs = System.currentTimeMillis();
        for (ClientPlacement p : placements) {
            Identifier tex = textureFor(p.imageId(), nowMs);
            if (tex == null) continue;
            // If the dimension name cannot be read, no world filter is applied.
            if (world != null && !sameWorld(p.world(), world)) continue;

            // Distance is measured from a point half a block in from x and z and half the height
            // above y. For a placement at (10, 64, 5) with height 3, that point is (10.5, 65.5,
            // 5.5); a camera at z 200 gives dz -194.5, squared 37830, which is over 36864, so the
            // placement is skipped.
            double cx = p.x() + 0.5;
            double cy = p.y() + Math.max(1, p.height()) * 0.5;
            double cz = p.z() + 0.5;
            double dx = cx - camera.x;
            double dy = cy - camera.y;
            double dz = cz - camera.z;
            if (dx * dx + dy * dy + dz * dz > MAX_RENDER_DISTANCE_SQ) continue;
            list.add(new RenderItem(p, tex, false));
        }

        // Read once, since the volatile field may change; the preview skips both the world and the
        // distance filters.
        ClientPlacement ghost = preview;
        if (ghost != null) {
            Identifier tex = textureFor(ghost.imageId(), nowMs);
            if (tex != null) list.add(new RenderItem(ghost, tex, true));
        }
        extracted = java.util.List.copyOf(list);
    }

    /**
     * Returns only the path of the dimension id, for example overworld for minecraft:overworld.
     */
    private static String worldName() {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        try {
            return mc.level.dimension().identifier().getPath();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean sameWorld(String placementWorld, String currentPath) {
        // A missing or blank world matches every dimension. Otherwise, minecraft:the_nether
        // matches the_nether by comparing the text after the first colon, whatever the namespace.
        if (placementWorld == null || placementWorld.isBlank()) return true;
        if (placementWorld.equals(currentPath)) return true;
        int namespace = placementWorld.indexOf(':');
        return namespace >= 0 && placementWorld.substring(namespace + 1).equals(currentPath);
    }

    private static void drawFrame(LevelRenderContext context) {
        // Items are processed in two phases: append every draw and write its vertices, upload the
        // buffer once, then execute the draws; endFrame closes the staging frame.
        java.util.List<RenderItem> frame = extracted;
        if (frame.isEmpty()) return;
        var formatBinding = PIPELINE.getVertexFormatBinding(0);
        // Without a vertex format binding at slot 0 nothing can be staged, so the frame is
        // skipped.
        if (formatBinding == null) return;
        PrimitiveTopology primitive = PIPELINE.getPrimitiveTopology();
        java.util.ArrayList<DrawItem> draws = new java.util.ArrayList<>(frame.size());
        for (RenderItem item : frame) {
            StagedVertexBuffer.Draw draw = STAGED.appendDraw(
                formatBinding,
                primitive,
                primitive == PrimitiveTopology.QUADS ? RenderSystem.getProjectionType().vertexSorting() : null
            );
            renderQuad(context, STAGED.getVertexBuilder(draw), item.placement(), item.preview());
            draws.add(new DrawItem(draw, item.textureId(), item.preview()));
        }

        STAGED.upload();
        var mc = Minecraft.getInstance();
        for (DrawItem item : draws) {
            StagedVertexBuffer.ExecuteInfo info = STAGED.getExecuteInfo(item.draw());
            // A draw with no execute info is skipped.
            if (info != null) drawOne(mc, info, item.textureId(), item.preview());
        }
        STAGED.endFrame();
    }

    /**
     * Translating by the negated camera position makes the vertices, given in world coordinates,
     * camera-relative. Width runs along x on north and south faces and along z on east and west
     * faces; up and down faces lay height along z.
     */
    private static void renderQuad(LevelRenderContext context, VertexConsumer buffer, ClientPlacement p, boolean preview) {
        PoseStack poses = context.poseStack();
        Vec3 camera = context.levelState().cameraRenderState.pos;
        poses.pushPose();
        poses.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f pose = poses.last().pose();

        float x = p.x();
        float y = p.y();
        float z = p.z();
        float w = Math.max(1, p.width());
        float h = Math.max(1, p.height());
        // Matching is case-insensitive; an unknown face adds no vertices, and the push and pop
        // stay balanced.
        switch (p.face().toUpperCase(Locale.ROOT)) {
            case "NORTH" -> {
                float eps = preview ? 0.018F : (float) EPS;
                // The plane sits just north of the block (z minus eps). u runs from x+w down to x,
                // so the image is not mirrored when seen from the north.
                quad(buffer, pose,
                    x + w, y, z - eps, 0, 1,
                    x, y, z - eps, 1, 1,
                    x, y + h, z - eps, 1, 0,
                    x + w, y + h, z - eps, 0, 0);
            }
            case "SOUTH" -> {
                float eps = preview ? 0.018F : (float) EPS;
                // South faces lie one block further on at z+1, with u rising along +x.
                quad(buffer, pose,
                    x, y, z + 1 + eps, 0, 1,
                    x + w, y, z + 1 + eps, 1, 1,
                    x + w, y + h, z + 1 + eps, 1, 0,
                    x, y + h, z + 1 + eps, 0, 0);
            }
            case "WEST" -> {
                float eps = preview ? 0.018F : (float) EPS;
                // West faces lie at x minus eps and span z to z+w.
                quad(buffer, pose,
                    x - eps, y, z, 0, 1,
                    x - eps, y, z + w, 1, 1,
                    x - eps, y + h, z + w, 1, 0,
                    x - eps, y + h, z, 0, 0);
            }
            case "EAST" -> {
                float eps = preview ? 0.018F : (float) EPS;
                // East faces lie at x+1 plus eps, with u running from z+w back to z.
                quad(buffer, pose,
                    x + 1 + eps, y, z + w, 0, 1,
                    x + 1 + eps, y, z, 1, 1,
                    x + 1 + eps, y + h, z, 1, 0,
                    x + 1 + eps, y + h, z + w, 0, 0);
            }
            case "UP" -> {
                float eps = preview ? 0.018F : (float) EPS;
                // The top face has v rising along +z, so row 0 of the image is at the smaller z.
                quad(buffer, pose,
                    x, y + 1 + eps, z, 0, 0,
                    x + w, y + 1 + eps, z, 1, 0,
                    x + w, y + 1 + eps, z + h, 1, 1,
                    x, y + 1 + eps, z + h, 0, 1);
            }
            case "DOWN" -> {
                float eps = preview ? 0.018F : (float) EPS;
                // The bottom face has v running from z+h to z, the reverse of the top face.
                quad(buffer, pose,
                    x, y - eps, z + h, 0, 1,
                    x + w, y - eps, z + h, 1, 1,
                    x + w, y - eps, z, 1, 0,
                    x, y - eps, z, 0, 0);
            }
        }
        // Restores the pose stack owned by the render context.
        poses.popPose();
    }

    private static void quad(VertexConsumer buffer, org.joml.Matrix4fc matrix,
                             float x1, float y1, float z1, float u1, float v1,
                             float x2, float y2, float z2, float u2, float v2,
                             float x3, float y3, float z3, float u3, float v3,
                             float x4, float y4, float z4, float u4, float v4) {
        // Every vertex is opaque white so the texture colors pass through unchanged; preview
        // translucency comes from the color uniform in drawOne.
        buffer.addVertex(matrix, x1, y1, z1).setUv(u1, v1).setColor(255, 255, 255, 255);
        buffer.addVertex(matrix, x2, y2, z2).setUv(u2, v2).setColor(255, 255, 255, 255);
        buffer.addVertex(matrix, x3, y3, z3).setUv(u3, v3).setColor(255, 255, 255, 255);
        buffer.addVertex(matrix, x4, y4, z4).setUv(u4, v4).setColor(255, 255, 255, 255);
    }

    /**
     * Each item gets its own render pass bound to the main target's color and depth views, with
     * Optional.empty meaning neither is cleared, so terrain depth can hide the quads.
     */
    private static void drawOne(Minecraft mc, StagedVertexBuffer.ExecuteInfo info, Identifier textureId, boolean preview) {
        var texture = mc.getTextureManager().getTexture(textureId);
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
            RenderSystem.getModelViewMatrixCopy(),
            new Vector4f(1, 1, 1, preview ? 0.55F : 1.0F),
            MODEL_OFFSET,
            TEXTURE_MATRIX
        );

        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        // With no color view there is nothing to draw into.
        if (target.getColorTextureView() == null) return;
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
            () -> "JALVINOR Images",
            target.getColorTextureView(),
            Optional.empty(),
            target.getDepthTextureView(),
            OptionalDouble.empty()
        )) {
            pass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", dynamicTransforms);
            pass.bindTexture("Sampler0", texture.getTextureView(), texture.getSampler());
            pass.setVertexBuffer(0, info.vertexBuffer().slice());
            pass.setIndexBuffer(info.indexBuffer(), info.indexType());
            // Draws this item's slice of the staged buffer using the index range given by its
            // execute info.
            pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
        }
    }

    private record DrawItem(StagedVertexBuffer.Draw draw, Identifier textureId, boolean preview) {}

    private record RenderItem(ClientPlacement placement, Identifier textureId, boolean preview) {}
}
