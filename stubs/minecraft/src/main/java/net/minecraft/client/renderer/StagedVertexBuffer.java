// Stand-in for the staged vertex buffer: each draw collects its vertices (x, y, z, u, v, r, g, b, a,
// position already transformed); upload packs them into one vertex buffer with quad indices, and
// each draw learns where its vertices and indices lie until the frame ends.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

public class StagedVertexBuffer {
    private final List<List<float[]>> draws = new ArrayList<>();
    private final List<ExecuteInfo> uploaded = new ArrayList<>();

    public StagedVertexBuffer(Supplier<String> label, int capacityBytes) {
    }

    public Draw appendDraw(String vertexFormat, PrimitiveTopology topology, String sorting) {
        if (topology != PrimitiveTopology.QUADS)
            throw new UnsupportedOperationException("Only quads are staged");
        draws.add(new ArrayList<>());
        return new Draw(draws.size() - 1);
    }

    public VertexConsumer getVertexBuilder(Draw draw) {
        List<float[]> vertices = draws.get(draw.index());
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
                Vector3f at = pose.transformPosition(new Vector3f(x, y, z));
                vertices.add(new float[] { at.x, at.y, at.z, 0, 0, 1, 1, 1, 1 });
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                float[] last = vertices.get(vertices.size() - 1);
                last[3] = u;
                last[4] = v;
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                float[] last = vertices.get(vertices.size() - 1);
                last[5] = red / 255F;
                last[6] = green / 255F;
                last[7] = blue / 255F;
                last[8] = alpha / 255F;
                return this;
            }
        };
    }

    public void upload() {
        int vertexCount = draws.stream().mapToInt(List::size).sum();
        float[] vertices = new float[vertexCount * 9], indices = new float[vertexCount / 4 * 6];
        GpuBuffer vertexBuffer = new GpuBuffer(vertices), indexBuffer = new GpuBuffer(indices);
        IndexType type = vertexCount < 65536 ? IndexType.SHORT : IndexType.INT;
        int vertex = 0, index = 0;
        for (List<float[]> draw : draws) {
            int firstVertex = vertex, firstIndex = index;
            for (float[] v : draw)
                System.arraycopy(v, 0, vertices, 9 * vertex++, 9);
            for (int quad = 0; quad < draw.size() / 4; quad++)
                for (int corner : new int[] { 0, 1, 2, 2, 3, 0 })
                    indices[index++] = quad * 4 + corner;
            uploaded.add(index == firstIndex ? null : new ExecuteInfo(vertexBuffer, indexBuffer, type, index - firstIndex, firstIndex, firstVertex));
        }
    }

    public ExecuteInfo getExecuteInfo(Draw draw) {
        return draw.index() < uploaded.size() ? uploaded.get(draw.index()) : null;
    }

    public void endFrame() {
        draws.clear();
        uploaded.clear();
    }

    public record Draw(int index) {
    }

    public record ExecuteInfo(GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType, int indexCount, int firstIndex, int baseVertex) {
    }

    public enum IndexType {
        SHORT, INT
    }
}
