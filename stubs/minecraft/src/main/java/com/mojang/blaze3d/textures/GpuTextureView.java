// Stand-in for a view of a GPU texture: its label and size.
package com.mojang.blaze3d.textures;

public record GpuTextureView(String label, int width, int height) {
}
