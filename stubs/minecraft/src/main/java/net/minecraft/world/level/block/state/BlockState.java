// Stand-in for a Minecraft block state: a block name and whether it is solid.
package net.minecraft.world.level.block.state;

public record BlockState(String name, boolean solid) {
    public static final BlockState AIR = new BlockState("air", false), STONE = new BlockState("stone", true);

    public boolean isSolid() {
        return solid;
    }
}
