// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Tells a path search what each cell is to the mob. */
public abstract class NodeEvaluator {
    protected PathfindingContext currentContext;
    protected Mob mob;
    protected boolean canPassDoors;
    protected boolean canOpenDoors;

    /** Host plumbing: readies the evaluator for a search by the mob in the level. */
    public void prepare(Level level, Mob mob) {
        // The host's prepare also records the mob's size; this stub keeps only the context and the
        // mob.
        this.currentContext = new PathfindingContext(level, mob);
        this.mob = mob;
    }

    /** What the cell is to the mob. */
    public abstract PathType getPathType(PathfindingContext context, int x, int y, int z);

    /** Whether paths may lead through closed wooden doors. */
    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    /** Host plumbing: whether the mob may open doors. */
    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    /** Host plumbing. */
    public boolean canPassDoors() {
        return canPassDoors;
    }

    /** Host plumbing. */
    public boolean canOpenDoors() {
        return canOpenDoors;
    }
}
