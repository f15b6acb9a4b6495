// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * What a game test sees: positions relative to its structure's origin, hooks run each tick, and
 * the condition that ends it.
 */
public class GameTestHelper {
    private record Delayed(long due, Runnable task) {
    }

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Delayed> delayed = new ArrayList<>();
    private Runnable successCondition;
    private long tick;
    private String lastFailure;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public BlockPos relativePos(BlockPos absolute) {
        return absolute.offset(-origin.getX(), -origin.getY(), -origin.getZ());
    }

    public Vec3 relativeVec(Vec3 absolute) {
        return absolute.subtract(new Vec3(origin.getX(), origin.getY(), origin.getZ()));
    }

    public BlockState getBlockState(BlockPos relative) {
        return level.getBlockState(absolutePos(relative));
    }

    public void setBlock(BlockPos relative, BlockState state) {
        level.setBlock(absolutePos(relative), state, 3);
    }

    /** Makes an entity of the type standing at the bottom centre of the relative block. */
    public <E extends Entity> E spawn(EntityType<E> type, BlockPos relative) {
        E entity = type.create(level);
        if (entity == null) throw new GameTestAssertException("could not create " + type);
        Vec3 at = Vec3.atBottomCenterOf(absolutePos(relative));
        entity.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        level.addFreshEntity(entity);
        return entity;
    }

    public void onEachTick(Runnable hook) {
        eachTick.add(hook);
    }

    /** Runs the task once, delay ticks from now. */
    public void runAfterDelay(long delay, Runnable task) {
        delayed.add(new Delayed(tick + delay, task));
    }

    /** The test passes at the first tick this runs without a GameTestAssertException. */
    public void succeedWhen(Runnable condition) {
        this.successCondition = condition;
    }

    /**
     * One test tick (called by the runner after the level ticked): the per-tick hooks, the
     * delayed tasks now due, then the success condition. True when the condition held.
     */
    public boolean tickAndCheck() {
        tick++;
        for (Runnable hook : new ArrayList<>(eachTick)) hook.run();
        List<Runnable> due = new ArrayList<>();
        for (Iterator<Delayed> it = delayed.iterator(); it.hasNext(); ) {
            Delayed d = it.next();
            if (d.due() <= tick) {
                due.add(d.task());
                it.remove();
            }
        }
        for (Runnable task : due) task.run();
        if (successCondition == null) return false;
        try {
            successCondition.run();
            return true;
        } catch (GameTestAssertException e) {
            lastFailure = e.getMessage();
            return false;
        }
    }

    /** The message of the last failed check, or null. */
    String lastFailure() {
        return lastFailure;
    }
}
