// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

/**
 * A mob's goals by priority (lower first). Each tick a running goal that may not go on is
 * stopped, the others tick; a goal not running starts when it can be used.
 */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    /** Host plumbing (real constructor takes a profiler; the stand-in has none). */
    public GoalSelector() {
    }

    public void addGoal(int priority, Goal goal) {
        int at = goals.size();
        while (at > 0 && goals.get(at - 1).priority > priority) at--;
        goals.add(at, new Entry(priority, goal));
    }

    /** Host plumbing (real name): one tick of every goal. */
    public void tick() {
        for (Entry entry : new ArrayList<>(goals)) {
            if (entry.running) {
                if (!entry.goal.canContinueToUse()) {
                    entry.running = false;
                    entry.goal.stop();
                } else {
                    entry.goal.tick();
                }
            } else if (entry.goal.canUse()) {
                entry.running = true;
                entry.goal.start();
                entry.goal.tick();
            }
        }
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
