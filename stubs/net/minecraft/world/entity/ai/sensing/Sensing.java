// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** What a mob can see: a target in the same level within 128 blocks with no colliding block between the eyes. */
public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    /**
     * Traces every call; Minecraft caches the answer per target until the next tick.
     */
    public boolean hasLineOfSight(Entity target) {
        if (target == null || target.level() != mob.level() || mob.level() == null) return false;
        if (mob.distanceToSqr(target) > 128.0 * 128.0) return false;
        Vec3 from = mob.getEyePosition();
        Vec3 to = target.getEyePosition();
        HitResult hit = mob.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
        return hit.getType() == HitResult.Type.MISS;
    }
}
