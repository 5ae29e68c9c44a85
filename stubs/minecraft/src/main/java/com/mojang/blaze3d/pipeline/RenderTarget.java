// Stand-in for a render target: a colour and a depth texture of one size.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
    private final GpuTextureView color, depth;

    public RenderTarget(int width, int height) {
        color = new GpuTextureView("Main / Color", width, height);
        depth = new GpuTextureView("Main / Depth", width, height);
    }

    public GpuTextureView getColorTextureView() {
        return color;
    }

    public GpuTextureView getDepthTextureView() {
        return depth;
    }
}
