// Stand-in for a render pipeline: its primitive topology and vertex formats by buffer slot.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;

public class RenderPipeline {
    private final PrimitiveTopology topology;
    private final String[] vertexFormats;

    public RenderPipeline(PrimitiveTopology topology, String... vertexFormats) {
        this.topology = topology;
        this.vertexFormats = vertexFormats;
    }

    public String getVertexFormatBinding(int slot) {
        return slot < vertexFormats.length ? vertexFormats[slot] : null;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return topology;
    }
}
