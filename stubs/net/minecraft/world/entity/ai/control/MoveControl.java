// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Walks the mob one step toward a wanted position: speed modifier x MOVEMENT_SPEED x 0.9 blocks a
 * tick, at most 0.5. The body turns to face the way it walks. A wanted point more than a step
 * up, within a block, makes it jump; so does a block in its way that it cannot step up. The wish
 * lasts one tick: callers renew it every tick.
 */
public class MoveControl {
    private final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private double speedModifier;
    private boolean moveTo;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speedModifier) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speedModifier;
        this.moveTo = true;
    }

    /** Host plumbing (real name): takes the step. */
    public void tick() {
        if (!moveTo) return;
        moveTo = false;
        double dx = wantedX - mob.getX();
        double dz = wantedZ - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        AttributeInstance speedAttribute = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        double speed = Math.min(0.5, speedModifier * (speedAttribute == null ? 0.25 : speedAttribute.getValue()) * 0.9);
        boolean blocked = false;
        if (distance > 1.0E-4 && speed > 0.0) {
            float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
            // Turns at once; Minecraft turns at most 90 degrees a tick and moves through the
            // entity's travel.
            mob.setYRot(yaw);
            mob.yBodyRot = yaw;
            double step = Math.min(distance, speed);
            double fromX = mob.getX();
            double fromZ = mob.getZ();
            mob.move(MoverType.SELF, new Vec3(dx / distance * step, 0.0, dz / distance * step));
            blocked = Math.hypot(mob.getX() - fromX, mob.getZ() - fromZ) < step * 0.5;
        }
        double up = wantedY - mob.getY();
        if ((up > 0.6 && distance < 1.0 || blocked) && mob.onGround()) {
            mob.getJumpControl().jump();
        }
    }
}
