// Stand-in for the result of using a block or item.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, FAIL, PASS
}
