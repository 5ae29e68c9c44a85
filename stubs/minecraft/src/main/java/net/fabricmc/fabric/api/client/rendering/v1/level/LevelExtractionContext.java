// Stand-in for Fabric's level extraction context: the state extracted for this frame.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.state.LevelRenderState;

public record LevelExtractionContext(LevelRenderState levelState) {
}
