// Stand-in for a vertex sink: a position transformed by a matrix, then its UV and colour.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4fc;

public interface VertexConsumer {
    VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setColor(int red, int green, int blue, int alpha);
}
