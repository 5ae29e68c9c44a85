// Stand-in for the game's built-in render pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
    public static final RenderPipeline END_SKY = new RenderPipeline(PrimitiveTopology.QUADS, "position_tex_color");

    private RenderPipelines() {
    }
}
