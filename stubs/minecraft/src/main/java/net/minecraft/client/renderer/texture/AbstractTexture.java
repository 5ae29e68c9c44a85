// Stand-in for a game texture: its pixels, and a GPU view labelled with the id it is registered under.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.resources.Identifier;

public abstract class AbstractTexture implements AutoCloseable {
    protected final NativeImage pixels;
    protected boolean blur;
    Identifier id;

    protected AbstractTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public GpuTextureView getTextureView() {
        return new GpuTextureView(String.valueOf(id), pixels.getWidth(), pixels.getHeight());
    }

    public String getSampler() {
        return blur ? "linear" : "nearest";
    }

    @Override
    public void close() {
        pixels.close();
    }
}
