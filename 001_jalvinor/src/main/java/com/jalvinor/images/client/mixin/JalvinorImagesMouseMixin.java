package com.jalvinor.images.client.mixin;

import com.jalvinor.images.client.JalvinorImagesClient;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands right-click presses and wheel scrolls to the client's placement handling before vanilla
 * processes them; input the client consumes is cancelled here.
 */
@Mixin(MouseHandler.class)
public abstract class JalvinorImagesMouseMixin {
    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void jalvinorImages$extendedPlacementReach(long window, MouseButtonInfo buttonInfo,
                                                     int action, CallbackInfo ci) {
        // Only a right-button press that the placement handler consumes is cancelled.
        if (buttonInfo.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && action == GLFW.GLFW_PRESS && JalvinorImagesClient.handlePlacementRightClick()) ci.cancel();
    }

    // A scroll consumed by the preview resize is cancelled so vanilla does not also handle it.
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void jalvinorImages$resizePreview(long window, double horizontal, double vertical,
                                            CallbackInfo ci) {
        if (JalvinorImagesClient.handleMouseScroll(vertical)) ci.cancel();
    }
}
