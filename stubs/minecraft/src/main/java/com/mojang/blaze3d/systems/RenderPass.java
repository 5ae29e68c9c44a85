// Stand-in for a render pass. It keeps what is bound and records each indexed draw on the device:
// the Sampler0 texture's label (its id) and size, the draw's vertices (transformed x, y, z, then u,
// v) and the alpha of the DynamicTransforms colour.
package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.renderer.StagedVertexBuffer;

public class RenderPass implements AutoCloseable {
    private final List<Draw> record;
    private final Map<String, GpuBufferSlice> uniforms = new HashMap<>();
    private final Map<String, GpuTextureView> textures = new HashMap<>();
    private RenderPipeline pipeline;
    private GpuBufferSlice vertices;
    private GpuBuffer indices;

    RenderPass(List<Draw> record) {
        this.record = record;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBufferSlice value) {
        uniforms.put(name, value);
    }

    public void bindTexture(String name, GpuTextureView view, String sampler) {
        textures.put(name, view);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice buffer) {
        // The slot is ignored and one vertex buffer kept, as setIndexBuffer ignores the index
        // type.
        vertices = buffer;
    }

    public void setIndexBuffer(GpuBuffer buffer, StagedVertexBuffer.IndexType type) {
        indices = buffer;
    }

    /**
     * Records the draw instead of issuing it: indices are read as floats and each vertex taken as
     * 9 floats, keeping the first 5, whatever the pipeline's vertex format.
     */
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        GpuTextureView texture = textures.get("Sampler0");
        GpuBufferSlice transforms = uniforms.get("DynamicTransforms");
        if (pipeline == null || vertices == null || indices == null || texture == null || transforms == null)
            throw new IllegalStateException("Draw without pipeline, buffers, texture or transforms");
        Set<Integer> used = new LinkedHashSet<>();
        for (int i = firstIndex; i < firstIndex + indexCount; i++)
            used.add(baseVertex + (int) indices.data[i]);
        List<float[]> corners = new ArrayList<>();
        for (int v : used)
            corners.add(java.util.Arrays.copyOfRange(vertices.buffer().data, vertices.offset() + 9 * v, vertices.offset() + 9 * v + 5));
        record.add(new Draw(texture.label(), texture.width(), texture.height(), corners,
                transforms.buffer().data[transforms.offset() + RenderSystem.COLOR_OFFSET + 3]));
    }

    @Override
    public void close() {
    }

    public record Draw(String texture, int width, int height, List<float[]> vertices, float alpha) {
        @Override
        public String toString() {
            StringBuilder s = new StringBuilder("draw " + texture + " " + width + "x" + height + " alpha " + alpha);
            for (float[] v : vertices)
                s.append(String.format(java.util.Locale.ROOT, " (%.3f %.3f %.3f uv %.0f %.0f)", v[0], v[1], v[2], v[3], v[4]));
            return s.toString();
        }
    }
}
