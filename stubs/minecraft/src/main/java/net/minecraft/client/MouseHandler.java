// Stand-in for the game's mouse handler. Client mixins run at the head of onButton and onScroll, as
// the loader applied them; the handler's own body then uses the block under the crosshair on a
// right press (firing UseBlockCallback) and turns a scroll into a hotbar slot change.
package net.minecraft.client;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.Loader;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class MouseHandler {
    private final Minecraft minecraft;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onButton(long window, MouseButtonInfo buttonInfo, int action) {
        if (Loader.injectHead(this, "onButton", window, buttonInfo, action))
            return;
        if (buttonInfo.button() == 1 && action == 1 && minecraft.player != null
                && minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK)
            UseBlockCallback.EVENT.invoker().interact(minecraft.player, minecraft.level, InteractionHand.MAIN_HAND, hit);
    }

    public void onScroll(long window, double horizontal, double vertical) {
        if (Loader.injectHead(this, "onScroll", window, horizontal, vertical))
            return;
        if (minecraft.player != null && vertical != 0)
            minecraft.player.selectedSlot = Math.floorMod(minecraft.player.selectedSlot - (int) Math.signum(vertical), 9);
    }
}
