// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Makes the mob jump on its next control tick: up 0.42 from the ground, or a 0.04 kick in a fluid. */
public class JumpControl {
    private final Mob mob;
    private boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        this.jump = true;
    }

    /** Host plumbing (real name): applies a requested jump. */
    public void tick() {
        if (!jump) return;
        jump = false;
        // Minecraft passes the flag to the entity; this sets velocity itself.
        Vec3 v = mob.getDeltaMovement();
        if (mob.isInWater() || mob.isInLava()) {
            mob.setDeltaMovement(v.x, v.y + 0.04, v.z);
        } else if (mob.onGround()) {
            mob.setDeltaMovement(v.x, 0.42, v.z);
        }
    }
}
