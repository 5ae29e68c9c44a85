// Stand-in for a Minecraft player entity: where it stands, its eye height, sneaking and hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.phys.Vec3;

public abstract class Player {
    public volatile int selectedSlot;
    private volatile Vec3 position;
    private volatile boolean shiftKeyDown;

    protected Player(Vec3 position) {
        this.position = position;
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 getEyePosition() {
        return position.add(0, 1.62, 0);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }
}
