// Stand-in for Fabric's level render context: the pose stack and the frame's extracted state.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.LevelRenderState;

public record LevelRenderContext(PoseStack poseStack, LevelRenderState levelState) {
}
