// Stand-in for the client's own player: chat and overlay (action bar) lines are kept, and pick answers with the block face the
// host says the player looks at, or a miss when its centre is beyond reach of the eyes.
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    public final List<String> chat = new CopyOnWriteArrayList<>(), overlay = new CopyOnWriteArrayList<>();
    private volatile BlockHitResult lookingAt;

    public LocalPlayer(Vec3 position) {
        super(position);
    }

    public void sendSystemMessage(Component message) {
        chat.add(message.getString());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        (actionBar ? overlay : chat).add(message.getString());
    }

    /** Where the host turns the player to look: a block face, or nothing. */
    public void lookAt(BlockPos block, Direction face) {
        lookingAt = block == null ? null : new BlockHitResult(face, block, false);
    }

    public HitResult pick(double reach, float partialTick, boolean includeFluids) {
        BlockHitResult target = lookingAt;
        if (target != null) {
            BlockPos b = target.getBlockPos();
            Direction f = target.getDirection();
            if (getEyePosition().distanceToSqr(b.getX() + 0.5 + f.getStepX() * 0.5, b.getY() + 0.5 + f.getStepY() * 0.5,
                    b.getZ() + 0.5 + f.getStepZ() * 0.5) <= reach * reach)
                return target;
        }
        return new BlockHitResult(Direction.UP, BlockPos.containing(getEyePosition()), true);
    }
}
