package com.prisato.entity.order;

import com.prisato.Config;
import com.prisato.combat.Hostiles;
import com.prisato.entity.BowFire;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.WorkerTools;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Attack something: close, then strike with the sword, shoot an arrow, or blast it with a
 * thrown end crystal, depending on the style. Drives the thrown (invulnerable) end crystal
 * itself, including its fuse and blast.
 */
public class AttackOrder implements WorkerOrder {
    /** Sword melee. Arrow. Crystal bomb. */
    public static final int SWORD = 0;
    public static final int BOW = 1;
    public static final int CRYSTAL = 2;

    /**
     * Squared so it compares directly with distanceToSqr without a square root; the reach is 2.7
     * blocks.
     */
    private static final double HIT_RANGE_SQ = 2.7 * 2.7;
    private static final int HIT_COOLDOWN = 12;
    /**
     * At least 50 ticks pass between throws, which covers the 14-tick fuse, so a new crystal is
     * only thrown after the last one has blown.
     */
    private static final int CRYSTAL_COOLDOWN = 50;
    private static final int CRYSTAL_FUSE = 14;
    private static final double CRYSTAL_RADIUS = 6.0;

    /** Standoff for firing: not point-blank, not across the map. */
    private static final double BOW_MIN_RANGE = 3.0;
    private static final double BOW_MAX_RANGE = 26.0;
    private static final double SCAN_RADIUS = 8.0;
    /** How many shots a fire-at-point order carries before it is done. */
    private static final int POINT_SHOTS_BOW = 8;
    private static final int POINT_SHOTS_CRYSTAL = 2;

    private static final int MAX_TICKS = 20 * 300;
    /** Beyond this distance the worker travels there instead of chasing. */
    private static final double FAR = 30;

    private final int targetId;
    /**
     * -1 until the first creature tick. After that it holds the ordered id or the follow-up target
     * chosen after a kill.
     */
    private int activeTarget = -1;
    private final Vec3 point;
    private final int style;

    private int ticks;
    private int cooldown;
    private final BowFire bow = new BowFire();
    private final CombatChase chase = new CombatChase();
    /** Walking to a target that is far out of range. */
    private MoveToOrder travel;
    private int shotsLeft;
    private String failReason;
    private String targetName = "target";

    private EndCrystal crystal;
    private int fuse;
    /** Radius searched for a follow-up target after a kill. */
    private static final double RE_ENGAGE = 14.0;

    /** The creature currently attacked: the follow-up target once one is picked, else the ordered one. */
    public int targetId() { return activeTarget >= 0 ? activeTarget : targetId; }

    public AttackOrder(int targetId, int style) {
        this.targetId = targetId;
        this.point = null;
        this.style = style;
    }

    /** Fire at a spot: the worker shoots the nearest enemy around it, or the spot itself. */
    private AttackOrder(Vec3 point, int style) {
        this.targetId = -1;
        this.point = point;
        this.style = style;
        // Only point orders have a shot budget. Creature orders leave it at 0 and never read it.
        this.shotsLeft = style == CRYSTAL ? POINT_SHOTS_CRYSTAL : POINT_SHOTS_BOW;
    }

    public static AttackOrder atPoint(Vec3 point, int style) {
        // A point order is always ranged; any style other than CRYSTAL becomes BOW, so a sword
        // style is never stored for a point.
        return new AttackOrder(point, style == CRYSTAL ? CRYSTAL : BOW);
    }

    private boolean crystalAllowed() {
        // Only CRYSTAL depends on the config flag. The flag is read on every call, so turning it
        // off mid-order changes the style on the next tick.
        return style != CRYSTAL || Config.ALLOW_CRYSTAL_ATTACK.get();
    }

    /** Crystal with the style switched off degrades to a sword. */
    private int effectiveStyle() {
        return crystalAllowed() ? style : SWORD;
    }

    @Override
    public void start(WorkerEntity worker) {
        switch (effectiveStyle()) {
            case BOW -> WorkerTools.show(worker, new ItemStack(Items.BOW));
            case CRYSTAL -> WorkerTools.show(worker, new ItemStack(Items.END_CRYSTAL));
            // Covers SWORD and also a crystal style that is switched off, because effectiveStyle
            // has already mapped that to SWORD.
            default -> WorkerTools.show(worker, WorkerTools.sword(worker.toolTier()));
        }
    }

    @Override
    public Status tick(WorkerEntity worker) {
        // Checked before the server-level test, so the time limit counts client-side ticks too.
        if (++ticks > MAX_TICKS) {
            failReason = "took too long";
            return Status.FAILED;
        }
        if (!(worker.level() instanceof ServerLevel level)) return Status.RUNNING;

        // The fuse advances before any early return in the branches below, so a thrown crystal
        // always goes off on schedule, even after its target has died.
        tickCrystal(level, worker);
        if (cooldown > 0) cooldown--;

        return point != null ? tickPoint(worker, level) : tickCreature(worker, level);
    }

    // --- Attack a creature ---------------------------------------------------

    /**
     * Fight the current creature. Once it is gone: with continue-after-kill, flow on to the
     * next thing in reach; otherwise the strike is done, once the crystal has blown.
     */
    private Status tickCreature(WorkerEntity worker, ServerLevel level) {
        // Set lazily on the first tick so that targetId() and the blast filter see the ordered id
        // until then.
        if (activeTarget < 0) activeTarget = targetId;
        Entity candidate = level.getEntity(activeTarget);
        if (candidate instanceof LivingEntity live && live.isAlive()) {
            targetName = live.getName().getString();
            // Even an ordered attack must be allowed against this target.
            if (!worker.mayHurt(live, Hostiles.Stance.ORDERED))
                return fail("that target may not be attacked here");
            worker.aimAt(live.getId());
            double distSq = worker.distanceToSqr(live);
            // 700 blocks is the hard limit. Closer targets still far away are reached through
            // travelTo instead of chasing.
            if (distSq > 700.0 * 700.0) return fail("target too far away");

            worker.getLookControl().setLookAt(live, 30.0F, 30.0F);
            Vec3 aim = live.position().add(0, live.getBbHeight() * 0.6, 0);
            return switch (effectiveStyle()) {
                case BOW -> ranged(worker, level, aim, live, distSq, false);
                // A crystal is aimed at the feet, not at 60% of the body height.
                case CRYSTAL -> ranged(worker, level, live.position(), live, distSq, true);
                default -> sword(worker, live, distSq);
            };
        }

        LivingEntity next = Config.CONTINUE_AFTER_KILL.get()
                ? nextNearby(worker, level) : null;
        if (next != null) {
            activeTarget = next.getId();
            // Resets the chase's closest-so-far memory; the old distance would make the new target
            // look like a stall.
            chase.retarget();
            return Status.RUNNING;
        }
        // After the kill the order stays RUNNING until a pending crystal has exploded, so the
        // blast still deals damage.
        return crystal == null ? Status.DONE : Status.RUNNING;
    }

    private Status sword(WorkerEntity worker, LivingEntity live, double distSq) {
        if (distSq <= HIT_RANGE_SQ) {
            worker.getNavigation().stop();
            if (cooldown <= 0) {
                worker.swing(InteractionHand.MAIN_HAND);
                worker.tryHurt(live, Hostiles.Stance.ORDERED);
                cooldown = HIT_COOLDOWN;
            }
            return Status.RUNNING;
        }
        return approach(worker, live.position(), distSq, 1.15);
    }

    // --- Fire at a point -----------------------------------------------------

    /** Fire at the nearest enemy around the point, or the point itself, until the shot budget is spent. */
    private Status tickPoint(WorkerEntity worker, ServerLevel level) {
        // After the last shot the order waits for a pending crystal's fuse before finishing.
        if (shotsLeft <= 0) return crystal == null ? Status.DONE : Status.RUNNING;

        // The enemy nearest to the point, not to the worker, within 8 blocks of the point.
        LivingEntity there = level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(point, point).inflate(SCAN_RADIUS),
                        e -> Hostiles.enemyHere(level, e))
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(point))).orElse(null);

        LivingEntity live = null;
        Vec3 aim;
        if (there != null) {
            live = there;
            targetName = live.getName().getString();
            // A crystal lands at the feet; a bow aims at the body.
            aim = style == CRYSTAL ? live.position()
                    : live.position().add(0, live.getBbHeight() * 0.6, 0);
        } else {
            targetName = "the target area";
            aim = point;
        }

        double distSq = worker.distanceToSqr(aim);
        worker.getLookControl().setLookAt(aim.x, aim.y, aim.z);
        // Uses effectiveStyle, so a crystal point order with crystals switched off fires as a bow
        // here. The aim height was still chosen from the stored style.
        return ranged(worker, level, aim, live, distSq, effectiveStyle() == CRYSTAL);
    }

    // --- Ranged (both flavors) -----------------------------------------------

    /**
     * The shared bow/crystal stand-off: get within {@code [min, max]} with a clear line of
     * fire, then stop and shoot. {@code aim} is where to shoot; {@code creature} (may be null)
     * serves point-blank melee.
     */
    private Status ranged(WorkerEntity worker, ServerLevel level, Vec3 aim,
                          LivingEntity creature, double distSq, boolean crystalStyle) {
        // Crystal stand-off is 5 to 14 blocks; bow is 3 to 26.
        double min = crystalStyle ? 5.0 : BOW_MIN_RANGE;
        double max = crystalStyle ? 14.0 : BOW_MAX_RANGE;
        // A crystal is lobbed over anything; only a bow needs the line.
        boolean clear = crystalStyle || BowFire.clearLine(level, worker, aim);
        // Any out-of-band case cancels the bow draw before the worker moves.
        if (distSq < min * min || distSq > max * max || !clear) {
            bow.cancel(worker);
            if (distSq < min * min) {
                // Too close: a sword still works; otherwise back off to a firing position.
                if (creature != null && !crystalStyle) {
                    if (cooldown <= 0) {
                        worker.swing(InteractionHand.MAIN_HAND);
                        worker.tryHurt(creature, Hostiles.Stance.ORDERED);
                        cooldown = HIT_COOLDOWN;
                        // A hit uses this tick's move; on cooldown the worker falls through and
                        // backs off.
                        return Status.RUNNING;
                    }
                }
                // Steps 6 blocks directly away from the aim point. If the worker stands exactly on
                // it, normalize yields a zero vector and no move happens.
                Vec3 away = worker.position().subtract(aim).normalize().scale(6);
                worker.getNavigation().moveTo(worker.getX() + away.x, worker.getY(),
                        worker.getZ() + away.z, 1.2);
                return Status.RUNNING;
            }
            return approach(worker, aim, distSq, 1.1);
        }

        worker.getNavigation().stop();
        if (crystalStyle) {
            // Only one crystal is out at a time; the next throw waits for both the cooldown and
            // the blast.
            if (cooldown <= 0 && crystal == null) {
                throwCrystal(worker, level, aim);
                cooldown = CRYSTAL_COOLDOWN;
                if (point != null) shotsLeft--;
            }
        } else {
            // A bow does not fire while a crystal is still pending.
            if (crystal != null) return Status.RUNNING;
            if (bow.tick(worker, level, aim,
                    creature == null ? Vec3.ZERO : BowFire.motionOf(creature), true)) {
                // bow.tick returns true only when an arrow was loosed, so only real shots count
                // against the budget.
                if (point != null) shotsLeft--;
            }
        }
        return Status.RUNNING;
    }

    private Status travelTo(WorkerEntity worker, Vec3 to) {
        if (travel == null) {
            travel = new MoveToOrder(to, 20);
            travel.start(worker);
        }
        Status st = travel.tick(worker);
        // A finished walk returns RUNNING, not DONE. The caller re-measures distance next tick and
        // switches to chasing or firing.
        if (st == Status.RUNNING) return Status.RUNNING;
        String why = travel.failureReason();
        travel.stop(worker);
        travel = null;
        if (st == Status.FAILED) {
            failReason = why != null ? why : "cannot get there";
            return Status.FAILED;
        }
        return Status.RUNNING;
    }

    private Status approach(WorkerEntity worker, Vec3 to, double distSq, double speed) {
        // Same 30-block threshold as FAR: beyond it, a MoveToOrder walk replaces the combat chase.
        if (distSq > FAR * FAR) {
            chase.stop(worker);
            return travelTo(worker, to);
        }
        if (travel != null) {
            travel.stop(worker);
            travel = null;
        }
        Status st = chase.tick(worker, to, speed, 2.0);
        if (st == Status.FAILED) {
            failReason = chase.failReason() == null ? "cannot get in range" : chase.failReason();
            return Status.FAILED;
        }
        return Status.RUNNING;
    }

    private Status fail(String reason) {
        failReason = reason;
        return Status.FAILED;
    }

    /** The closest visible target near the worker, for carrying on after a kill. */
    private LivingEntity nextNearby(WorkerEntity worker, ServerLevel level) {
        return level.getEntitiesOfClass(LivingEntity.class,
                        worker.getBoundingBox().inflate(RE_ENGAGE),
                        e -> Hostiles.targetable(
                                worker, e, Hostiles.Stance.DEFENSIVE))
                .stream().filter(e -> worker.getSensing().hasLineOfSight(e))
                .min(Comparator.comparingDouble(worker::distanceToSqr))
                .orElse(null);
    }

    // --- End crystal ---------------------------------------------------------

    private void throwCrystal(WorkerEntity worker, ServerLevel level, Vec3 at) {
        EndCrystal c = new EndCrystal(level, at.x, at.y, at.z);
        c.setShowBottom(false); // A thrown crystal has no bedrock base.
        // Made invulnerable so damage cannot set off the vanilla crystal explosion; the blast here
        // is driven only by the fuse.
        c.setInvulnerable(true);
        level.addFreshEntity(c);
        crystal = c;
        fuse = CRYSTAL_FUSE;

        worker.swing(InteractionHand.MAIN_HAND);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.END_PORTAL_FRAME_FILL,
                SoundSource.NEUTRAL, 1.0F, 1.2F);
    }

    private void tickCrystal(ServerLevel level, WorkerEntity worker) {
        if (crystal == null) return;
        // The fuse decrements once per order tick, so with CRYSTAL_FUSE 14 the crystal blows 14
        // ticks after the throw.
        if (--fuse > 0) return;

        Vec3 at = crystal.position();
        crystal.discard();
        crystal = null;

        // Explosion effect and sound, then blast damage to enemies around the spot.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.5, at.z,
                1, 0, 0, 0, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                SoundSource.NEUTRAL, 4.0F, 0.7F);
        AABB zone = new AABB(at, at).inflate(CRYSTAL_RADIUS);
        List<LivingEntity> victims = level.getEntitiesOfClass(LivingEntity.class, zone,
                e -> isEnemy(e, worker));
        for (LivingEntity victim : victims) {
            double dist = victim.position().distanceTo(at);
            // Damage falls off linearly and reaches zero at radius + 1 = 7. Example: at 3.5
            // blocks, 40 × (1 − 3.5/7) = 20. The AABB corners reach past 7 blocks, hence the dmg >
            // 0 check.
            float dmg = (float) (40.0 * (1.0 - dist / (CRYSTAL_RADIUS + 1)));
            if (dmg > 0) {
                victim.hurt(level.damageSources().explosion(null, worker), dmg);
                // A victim exactly on the blast point normalizes to zero and only gets the 0.4
                // upward push.
                Vec3 shove = victim.position().subtract(at).normalize().scale(0.6);
                victim.push(shove.x, 0.4, shove.z);
            }
        }
    }

    /**
     * The crystal's blast catches the ordered target and any enemy here; players and workers
     * only when this worker may hurt them.
     */
    private boolean isEnemy(LivingEntity e, WorkerEntity worker) {
        if (!e.isAlive() || e == worker) return false;
        // Players and workers are hit only with permission, even when they are the ordered target.
        if (e instanceof Player || e instanceof WorkerEntity) return worker.mayHurt(e);
        // Targets the current target id, which may be a follow-up after a kill.
        return e.getId() == targetId()
                || worker.level() instanceof ServerLevel sl
                && Hostiles.enemyHere(sl, e);
    }

    @Override
    public void stop(WorkerEntity worker) {
        chase.stop(worker);
        if (travel != null) {
            travel.stop(worker);
            travel = null;
        }
        bow.cancel(worker);
        worker.getNavigation().stop();
        // Remove a crystal still on its fuse so it never goes off after the order ends.
        if (crystal != null) {
            crystal.discard();
            crystal = null;
        }
    }

    @Override
    public String failureReason() {
        return failReason;
    }

    @Override
    public String describe() {
        // Describes the stored style, so a crystal order that fell back to a sword still reads
        // "blast".
        String how = switch (style) {
            case BOW -> "shoot ";
            case CRYSTAL -> "blast ";
            default -> "attack ";
        };
        return how + targetName;
    }
}
