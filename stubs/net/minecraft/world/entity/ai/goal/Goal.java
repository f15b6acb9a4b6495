// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.ai.goal;

/** One behaviour of a mob, started, ticked and stopped by its GoalSelector. */
public abstract class Goal {
    /**
     * Unlike Minecraft, goals here have no move, look or jump flags.
     */
    protected Goal() {
    }

    /** Host plumbing (real name): whether the goal should start now. */
    public abstract boolean canUse();

    /** Host plumbing (real name): whether a running goal goes on; by default while it could start. */
    public boolean canContinueToUse() {
        return canUse();
    }

    /** Host plumbing (real name). */
    public void start() {
    }

    /** Host plumbing (real name). */
    public void stop() {
    }

    /** Host plumbing (real name): one tick of a running goal. */
    public void tick() {
    }
}
