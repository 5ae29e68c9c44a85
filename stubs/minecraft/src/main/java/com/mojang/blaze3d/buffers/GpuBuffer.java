// Stand-in for a GPU buffer: its contents as floats.
package com.mojang.blaze3d.buffers;

public class GpuBuffer {
    public final float[] data;

    public GpuBuffer(float[] data) {
        this.data = data;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, data.length);
    }
}
