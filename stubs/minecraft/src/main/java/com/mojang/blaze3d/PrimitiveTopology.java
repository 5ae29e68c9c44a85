// Stand-in for how a pipeline assembles vertices into primitives.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    TRIANGLES, QUADS, LINES
}
