// Stand-in for the game renderer: the main render target, and a level frame that fires the
// extraction event, then the after-translucent-terrain event, with the camera at the player's eyes
// and a perspective projection.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.LevelRenderState;

public class GameRenderer {
    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public void renderLevel() {
        if (minecraft.level == null || minecraft.player == null)
            return;
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = minecraft.player.getEyePosition();
        RenderSystem.setProjectionType(RenderSystem.ProjectionType.PERSPECTIVE);
        LevelExtractionEvents.END_EXTRACTION.invoker().endExtraction(new LevelExtractionContext(state));
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(new LevelRenderContext(new PoseStack(), state));
    }
}
