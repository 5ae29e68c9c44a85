// Stand-in for a render pipeline: its name, primitive topology and vertex formats by buffer slot.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;

public class RenderPipeline {
    private final String name;
    private final PrimitiveTopology topology;
    private final String[] vertexFormats;

    public RenderPipeline(String name, PrimitiveTopology topology, String... vertexFormats) {
        this.name = name;
        this.topology = topology;
        this.vertexFormats = vertexFormats;
    }

    public String getVertexFormatBinding(int slot) {
        return slot < vertexFormats.length ? vertexFormats[slot] : null;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return topology;
    }

    @Override
    public String toString() {
        return name;
    }
}
