// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Opens a closed wooden door on the mob's path once it is within 1.5 blocks of it. With
 * closeDoor the door is shut again when the mob has passed its middle or 20 ticks are up.
 */
public class OpenDoorGoal extends Goal {
    private final Mob mob;
    private final boolean closeDoor;
    private BlockPos doorPos;
    private boolean passed;
    private float doorOpenDirX;
    private float doorOpenDirZ;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    @Override
    public boolean canUse() {
        // No collision is needed here; Minecraft only tries while the mob is pushing into a block.
        Path path = mob.getNavigation().getPath();
        if (path == null || path.isDone()) return false;
        // Only doors still ahead on the path: one already passed is left as it is.
        int from = path.getNextNodeIndex();
        int to = Math.min(path.getNodeCount(), from + 2);
        for (int i = from; i < to; i++) {
            Node node = path.getNode(i);
            for (int up = 0; up <= 1; up++) {
                BlockPos pos = new BlockPos(node.x, node.y + up, node.z);
                if (mob.distanceToSqr(pos.getX() + 0.5, mob.getY(), pos.getZ() + 0.5) > 2.25) continue;
                BlockState state = mob.level().getBlockState(pos);
                if (!DoorBlock.isWoodenDoor(state)) continue;
                BlockPos lower = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
                BlockState lowerState = mob.level().getBlockState(lower);
                if (!DoorBlock.isWoodenDoor(lowerState)) continue;
                if (((DoorBlock) lowerState.getBlock()).isOpen(lowerState)) continue;
                doorPos = lower.immutable();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        return closeDoor && forgetTime > 0 && !passed;
    }

    @Override
    public void start() {
        passed = false;
        doorOpenDirX = (float) (doorPos.getX() + 0.5 - mob.getX());
        doorOpenDirZ = (float) (doorPos.getZ() + 0.5 - mob.getZ());
        forgetTime = 20;
        setOpen(true);
    }

    @Override
    public void tick() {
        forgetTime--;
        float dx = (float) (doorPos.getX() + 0.5 - mob.getX());
        float dz = (float) (doorPos.getZ() + 0.5 - mob.getZ());
        if (doorOpenDirX * dx + doorOpenDirZ * dz < 0.0F) passed = true;
    }

    @Override
    public void stop() {
        if (closeDoor) setOpen(false);
    }

    private void setOpen(boolean open) {
        BlockState state = mob.level().getBlockState(doorPos);
        if (state.getBlock() instanceof DoorBlock door) {
            door.setOpen(mob, mob.level(), state, doorPos, open);
        }
    }
}
