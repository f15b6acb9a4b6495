package com.prisato.entity;

import com.prisato.util.ToolTier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The bow draw-and-loose cycle of one worker. The owner decides WHERE
 * to shoot, this class handles the doing: present a bow, draw it for a
 * moment, release at the point given, then recover before the next
 * shot. No ammo is consumed.
 */
public final class BowFire {

    /**
     * The draw must last this long: getTicksUsingItem has to reach 20 before an arrow can leave,
     * so a shot comes at most once per draw plus recovery.
     */
    public static final int DRAW_TICKS = 20;
    private static final int RECOVER_TICKS = 6;
    private static final double ARROW_SPEED = 3.0;

    private boolean drawing;
    private int recover;

    /**
     * Advance the draw/loose cycle; the aim point is the caller's, this
     * only does the bow part. Returns true on the tick an arrow leaves.
     *
     * @param canShoot false stands the bow down, the cycle restarts
     *                 from scratch once the go signal comes back
     */
    public boolean tick(
        WorkerEntity w, ServerLevel level,
        Vec3 aim, Vec3 targetVel, boolean canShoot
    ) {
        // Recovery counts down even while the bow is stood down, so a pause does not stretch the
        // wait after the last shot.
        if (recover > 0) recover--;
        if (!canShoot) {
            cancel(w);
            return false;
        }
        face(w, aim);
        if (!drawing) {
            // A fresh draw only starts once recovery is over; facing still follows the aim
            // meanwhile.
            if (recover > 0) return false;
            WorkerTools.show(w, new ItemStack(Items.BOW));
            w.startUsingItem(InteractionHand.MAIN_HAND);
            drawing = true;
            return false;
        }
        // Something else ended the item use, so a release here would fire an undrawn shot; the
        // next tick redraws.
        if (!w.isUsingItem()) {
            // The use was dropped elsewhere, start over
            drawing = false;
            return false;
        }
        if (w.getTicksUsingItem() < DRAW_TICKS) return false;
        release(w, level, aim, targetVel);
        return true;
    }

    /** Lower the bow without firing */
    public void cancel(WorkerEntity w) {
        // Stops any use even if this class did not start it, so the worker never keeps a drawn
        // pose after a cancel.
        if (drawing || w.isUsingItem()) w.stopUsingItem();
        drawing = false;
    }

    private void release(
        WorkerEntity w, ServerLevel level, Vec3 aim, Vec3 targetVel
    ) {
        // State is reset before the null check, so a failed create still costs a full recovery and
        // never leaves drawing set.
        Arrow arrow = EntityType.ARROW.create(level);
        w.stopUsingItem();
        drawing = false;
        recover = RECOVER_TICKS;
        if (arrow == null) return;
        Vec3 from = hand(w);
        arrow.setOwner(w);
        arrow.setPos(from.x, from.y, from.z);
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        // Netherite gear gives 2.5 base damage, every other tier gives 2.0.
        arrow.setBaseDamage(w.toolTier() == ToolTier.NETHERITE ? 2.5 : 2.0);
        arrow.setCritArrow(true);
        // The direction leads the target by its motion at this arrow speed; the same speed goes to
        // shoot so the lead matches the flight.
        Vec3 dir = Ballistics.aim(from, aim, targetVel, ARROW_SPEED);
        arrow.shoot(dir.x, dir.y, dir.z, (float) ARROW_SPEED, 0.6f);
        level.addFreshEntity(arrow);
        level.playSound(null, w.getX(), w.getY(), w.getZ(),
            SoundEvents.ARROW_SHOOT, SoundSource.NEUTRAL, 1f,
            1f / (level.random.nextFloat() * 0.4f + 0.8f));
    }

    /** Body turn toward a point, for anything that is about to use the bow */
    public static void face(WorkerEntity w, Vec3 at) {
        double dx = at.x - w.getX();
        double dz = at.z - w.getZ();
        double dy = at.y - w.getEyeY();
        // Yaw: atan2(z, x) in degrees, minus 90
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
        // Pitch is negative when looking up, hence the sign flip; the horizontal distance keeps
        // pitch within -90 to 90.
        float pitch = (float) -(Mth.atan2(dy,
            Math.hypot(dx, dz)) * (180.0 / Math.PI));
        w.setYRot(yaw);
        // Body and head are set with the yaw too, otherwise they would lag behind and the bow
        // would point off the aim.
        w.yBodyRot = yaw;
        w.yHeadRot = yaw;
        w.setXRot(pitch);
    }

    /** Where the arrow leaves: the right hand in world space */
    public static Vec3 hand(WorkerEntity w) {
        double yaw = Math.toRadians(w.getYRot());
        // Forward at yaw 0 is (0, 1) in x/z, and right is forward turned a quarter, (-1, 0),
        // matching this yaw convention.
        double fx = -Math.sin(yaw);     // forward
        double fz = Math.cos(yaw);
        double rx = -Math.cos(yaw);     // right
        double rz = -Math.sin(yaw);
        return new Vec3(
            w.getX() + fx * 0.55 + rx * 0.3,
            w.getEyeY() - 0.3,
            w.getZ() + fz * 0.55 + rz * 0.3
        );
    }

    /**
     * A shot is only offered when nothing blocks the line from the eyes
     * to the aim point, or the first hit lies close to it.
     */
    public static boolean clearLine(ServerLevel level, WorkerEntity w, Vec3 aim) {
        var r = level.clip(new ClipContext(
            w.getEyePosition(), aim,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, w
        ));
        // A hit closer than about 1.22 blocks to the aim (squared distance 1.5) counts as clear,
        // so a hit on the target's own block edge does not block the shot.
        return r.getType() == HitResult.Type.MISS
            || r.getLocation().distanceToSqr(aim) < 1.5;
    }

    /** Motion for leading a moving entity, vertical part dropped while on the ground */
    public static Vec3 motionOf(LivingEntity e) {
        Vec3 m = e.getDeltaMovement();
        // A grounded target's vertical motion is only gravity jitter, and leading by it would make
        // arrows aim low.
        return e.onGround() ? new Vec3(m.x, 0, m.z) : m;
    }
}
