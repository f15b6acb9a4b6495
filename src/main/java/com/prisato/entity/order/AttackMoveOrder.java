package com.prisato.entity.order;

import com.prisato.combat.CombatDirector;
import com.prisato.combat.Focus;
import com.prisato.combat.Formation;
import com.prisato.combat.Hostiles;
import com.prisato.combat.Squad;
import com.prisato.combat.Steer;
import com.prisato.entity.BowFire;
import com.prisato.entity.WorkerActions;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.WorkerTools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Drives one worker as a member of a {@link Squad}.
 *
 * <p>Each tick reads its {@link Squad.Member} for this worker and does one of:
 * <ul>
 *   <li><b>Fight</b> — a melee member runs in on its target and strikes; a
 *   {@link Formation.Role#RANGED} member shoots from bow range with a clear line;</li>
 *   <li><b>Hold</b> — otherwise walks to its formation {@link Squad.Member#slot} (or the squad
 *   destination) and stands there, facing {@link Squad.Member#faceX}/{@code faceZ} or, when those
 *   are unset, the squad's facing.</li>
 * </ul>
 */
public class AttackMoveOrder implements WorkerOrder {
    private static final double HIT_RANGE_SQ = 2.7 * 2.7;
    private static final int HIT_COOLDOWN = 12;
    private static final int STUCK_CHECK = 40;
    private static final double FAR = 30.0;       // walk to the post when farther than this
    private final Squad squad;
    private final BowFire bow = new BowFire();
    private final CombatChase chase = new CombatChase();
    private int chasing = -1;
    private int ticks;
    private int cooldown;
    private int stuck;
    private boolean moving;
    private boolean standing;          // holding the post: body parked, only the head tracks — one-shot per post
    private boolean faced;             // have we set a target's facing this hold yet?
    private double facedX, facedZ;     // the facing we last applied — re-aim when it turns
    // Direct-walk cache: the straight-walk line-scan is re-checked at most every 10 ticks.
    private net.minecraft.world.phys.Vec3 straightFor;
    private boolean straightOk;
    private int straightAt;
    // After a stuck, this many ticks of stepped walking before trying a direct walk again.
    private int directOffUntil;
    private MoveToOrder travel;     // a walk to the post over a long gap
    private Vec3 travelPlace;       // the post we started travelling to — re-plan if it moves
    private boolean failed;
    private Vec3 sample;
    private String failReason;
    private String what = "move and fight";

    public AttackMoveOrder(Squad squad) {
        this.squad = squad;
    }

    /** The squad this behaviour commands. */
    public Squad squad() {
        return squad;
    }

    @Override
    public void start(WorkerEntity w) {
        // Join the squad and arm: an archer takes a bow, anyone else a sword; a squad that
        // does not fight stays unarmed.
        squad.join(w.getUUID());
        var me = squad.member(w.getUUID());
        // A non-fighting squad leaves the worker's held item unchanged.
        if (!squad.fights()) {
            return;
        }
        if (me != null && me.role == Formation.Role.RANGED) {
            WorkerTools.show(w, new ItemStack(Items.BOW));
        } else {
            WorkerTools.show(w, WorkerTools.sword(w.toolTier()));
        }
    }

    @Override
    public Status tick(WorkerEntity w) {
        if (!(w.level() instanceof ServerLevel level)) {
            return Status.RUNNING;
        }
        ticks++;
        if (cooldown > 0) {
            cooldown--;
        }
        if (squad.ended()) {
            return Status.DONE;
        }
        var me = squad.member(w.getUUID());
        if (me == null) {
            return Status.DONE;          // dropped from the squad
        }
        // A plain hold post (not areal, not an escort) ends once more orders are queued,
        // provided the worker has no target.
        if (squad.behavior() == Squad.Behavior.HOLD
                && !squad.isArea() && squad.escortOf() == null
                && w.hasQueuedOrders() && me.target < 0) {
            return Status.DONE;
        }
        // Drop the target when the worker has wandered beyond its leash (outside area orders).
        LivingEntity target = (me.target >= 0 && level.getEntity(me.target) instanceof LivingEntity t && t.isAlive())
                ? t
                : null;
        // The leash allows 3 blocks of slack past me.leash. Area squads ignore it, so their
        // members keep chasing.
        if (target != null && me.leashCentre != null
                && Math.hypot(w.getX() - me.leashCentre.x, w.getZ() - me.leashCentre.z) > me.leash + 3.0
                && !squad.isArea()) {
            target = null;
        }

        // Cleared every tick so the stuck check only counts ticks in which some branch actually
        // asked to move.
        moving = false;
        if (!squad.fights()) {
            // Not fighting: just keep the formation post.
            holdPlace(w, me);
        } else if (me.role == Formation.Role.RANGED) {
            archer(w, level, me, target);
        } else {
            swordsman(w, me, target);
        }

        // failed is set by travelling when a long walk fails. Once set it is never cleared, so the
        // order reports FAILED from then on.
        if (failed) {
            CombatDirector.noteFailure(w.getUUID(), level.getGameTime());
            return Status.FAILED;
        }
        if (ticks % STUCK_CHECK == 0) {
            // Progress is sampled every STUCK_CHECK ticks. Moving less than 0.5 blocks (0.25
            // squared) while wanting to move counts as one stuck check.
            if (moving && sample != null && w.position().distanceToSqr(sample) < 0.25) {
                stuck++;
                // Step-walk for a while on the first sign of it; give up on the post only after.
                if (stuck >= 2) {
                    // From the second stuck check onward, direct walking is off for 160 ticks, so
                    // holdPlace paths with the navigator instead of steering straight.
                    directOffUntil = ticks + 160;
                }
                // On the third check a leashed member is flagged blocked and the count restarts. A
                // leashed worker therefore never reaches the failure at five below; only unleashed
                // ones can.
                if (stuck >= 3 && me.leashCentre != null) {
                    me.blocked = true;   // leashed somewhere it cannot get to — flag it as blocked
                    stuck = 0;
                }
            } else {
                stuck = 0;
            }
            sample = w.position();
            // Stuck for long with no target and a slot to hold: teleport onto the slot when it
            // is within 96 blocks, then start over.
            if (stuck >= 5 && (!squad.fights() || squad.anchored()) && me.target < 0 && me.slot != null && !squad.isArea()) {
                if (w.level() instanceof ServerLevel sl && w.distanceToSqr(me.slot) < 96.0 * 96.0) {
                    w.teleportTo(me.slot.x, me.slot.y, me.slot.z);
                    sl.sendParticles(ParticleTypes.POOF, me.slot.x, me.slot.y + 0.5, me.slot.z,
                            8, 0.2, 0.3, 0.2, 0.02);
                }
                stuck = 0;
                directOffUntil = 0;
            }
            // Five stuck checks is 200 ticks without progress.
            if (stuck >= 5) {
                failReason = "cannot get there";
                CombatDirector.noteFailure(w.getUUID(), level.getGameTime());
                return Status.FAILED;
            }
        }
        return Status.RUNNING;
    }

    private void swordsman(WorkerEntity w, Squad.Member me, LivingEntity target) {
        WorkerTools.show(w, WorkerTools.sword(w.toolTier()));
        if (target == null) {
            holdPlace(w, me);
            return;
        }
        if (!w.mayHurt(target, stanceFor(target))) {
            holdPlace(w, me);     // may not hurt it: stand down on the post
            return;
        }
        what = "fight " + target.getName().getString();
        w.aimAt(target.getId());
        w.getLookControl().setLookAt(target, 30f, 30f);
        if (w.distanceToSqr(target) <= HIT_RANGE_SQ) {
            chase.stop(w);
            chasing = -1;
            w.getNavigation().stop();
            if (cooldown <= 0) {
                w.swing(InteractionHand.MAIN_HAND);
                w.tryHurt(target, stanceFor(target));
                // Both melee paths share one cooldown of 12 ticks between strikes.
                cooldown = HIT_COOLDOWN;
            }
        } else {
            moving = true;
            newTarget(w, target);
            // The chase stops at hit range (2.7 blocks), so the strike branch takes over on
            // arrival.
            chase.tick(w, target.position(), 1.2, Math.sqrt(HIT_RANGE_SQ));
        }
    }

    /** The squad's focus target is fought under the ordered stance, anything else as a sweep. */
    private Hostiles.Stance stanceFor(LivingEntity target) {
        return squad.isFocus(target.getId()) ? Hostiles.Stance.ORDERED : Hostiles.Stance.SWEEPING;
    }

    /** Fresh chase on a new target: reset and retarget the chase when the target changes. */
    private void newTarget(WorkerEntity w, LivingEntity target) {
        if (chasing != target.getId()) {
            chase.stop(w);
            chase.retarget();
            chasing = target.getId();
        }
    }

    private void archer(WorkerEntity w, ServerLevel level, Squad.Member me, LivingEntity target) {
        if (target == null) {
            bow.cancel(w);
            WorkerTools.show(w, new ItemStack(Items.BOW));
            holdPlace(w, me);
            return;
        }
        if (!w.mayHurt(target, stanceFor(target))) {
            bow.cancel(w);
            WorkerTools.show(w, new ItemStack(Items.BOW));
            holdPlace(w, me);     // may not hurt it: the bow comes down, the archer stands on the post
            return;
        }
        what = "shoot " + target.getName().getString();
        w.aimAt(target.getId());
        Vec3 aim = target.position().add(0, target.getBbHeight() * 0.6, 0);
        double d = w.distanceTo(target);
        boolean seen = BowFire.clearLine(level, w, aim);
        // Bow range AND a clear line — only then shoot; otherwise reposition.
        if (d >= Focus.ARCHER_MIN_RANGE && d <= Focus.ARCHER_MAX_RANGE && seen) {
            chase.stop(w);
            chasing = -1;                // retarget fresh if it leaves the volley and re-engages
            w.getNavigation().stop();
            bow.tick(w, level, aim, BowFire.motionOf(target), true);
            return;
        }
        bow.cancel(w);
        // Archers that may not roam keep to their post unless the foe is right on them.
        if (!squad.archersRoam() && d >= Focus.ARCHER_MIN_RANGE) {
            holdPlace(w, me);
            return;
        }
        // Chasing is refused once the archer is more than 7 blocks from its leash centre; that is
        // much tighter than the melee leash.
        if (me.leashCentre != null
                && Math.hypot(w.getX() - me.leashCentre.x, w.getZ() - me.leashCentre.z) > 7.0) {
            holdPlace(w, me);     // a chase must not take an archer far from its leash centre
            return;
        }
        if (d < Focus.ARCHER_MIN_RANGE) {
            moving = true;
            // Walk straight away from the mob — repath only every few ticks or when idle.
            if (ticks % 10 == 1 || w.getNavigation().isDone()) {
                // The retreat point is 6 blocks directly away from the target, at the worker's own
                // height. If the two positions coincide, normalize yields a zero vector and the
                // worker stays put.
                Vec3 away = w.position().subtract(target.position()).normalize().scale(6.0);
                w.getNavigation().moveTo(w.getX() + away.x, w.getY(), w.getZ() + away.z, 1.2);
            }
            // A mob right on the archer: strike it in melee.
            if (d < 2.0 && cooldown <= 0) {
                w.swing(InteractionHand.MAIN_HAND);
                w.tryHurt(target, stanceFor(target));
                cooldown = HIT_COOLDOWN;
            }
        } else {
            moving = true;
            newTarget(w, target);
            // Close in until within bow range with a clear shot.
            chase.tick(w, target.position(), 1.1, 22.0);
        }
    }

    /**
     * Hold the formation post: walk to the member's {@link Squad.Member#slot} (or the squad
     * destination), then stand there and face the squad's bearing. Far posts are reached with a
     * {@link MoveToOrder}; the last few blocks are walked directly when the line is clear.
     */
    private void holdPlace(WorkerEntity w, Squad.Member me) {
        Vec3 place = me.slot != null ? me.slot : squad.dest();
        what = !squad.fights() ? "march in formation"
                : squad.isArea() ? (me.patrol ? "patrol" : "guard a post")
                : squad.doing();
        // A far post is a walk, not a step: hand it to a travel order.
        if (Math.hypot(w.getX() - place.x, w.getZ() - place.z) > FAR) {
            if (travelling(w, place)) {
                return;
            }
        } else if (travel != null) {
            travel.stop(w);
            travel = null;
        }
        double dist = Math.hypot(w.getX() - place.x, w.getZ() - place.z);
        // Move when the height differs notably or the steering dead-band says so.
        boolean move = Math.abs(w.getY() - place.y) > 2.5
                || Steer.moving(!standing, dist);
        if (move) {
            standing = false;
            faced = false;       // turn again once it settles
            moving = true;
            double speed = Steer.speed(dist);
            // Close the last blocks directly when the straight line is walkable; otherwise path.
            if (dist <= 6.0 && ticks >= directOffUntil && Math.abs(place.y - w.getY()) <= 1.5
                    && straightWalkCached(w, place)) {
                w.getNavigation().stop();
                w.getMoveControl().setWantedPosition(place.x, place.y, place.z, speed);
            } else if (ticks % 15 == 1 || w.getNavigation().isDone()) {
                w.getNavigation().moveTo(place.x, place.y, place.z, speed);
            }
        } else {
            if (!standing) {
                standing = true;
                // Done once per arrival. Repeating the stop every tick would keep resetting the
                // move control.
                w.getNavigation().stop();
                // A zero-speed want at the current position parks the body.
                w.getMoveControl().setWantedPosition(w.getX(), w.getY(), w.getZ(), 0.0);
            }
            // Face the member's own bearing, or the squad's when the member has none.
            double fx = me.faceX == 0 && me.faceZ == 0 ? squad.facingX() : me.faceX;
            double fz = me.faceX == 0 && me.faceZ == 0 ? squad.facingZ() : me.faceZ;
            // Re-aim only when the wanted bearing has turned away from the one last applied; a dot
            // product below 0.978 is roughly 12 degrees for unit vectors. This stops a standing
            // worker twitching at tiny facing changes. faced is cleared whenever the worker moves,
            // so it always turns once on arrival.
            if (!faced || fx * facedX + fz * facedZ < 0.978) {
                BowFire.face(w, new Vec3(w.getX() + fx * 6.0, w.getEyeY(), w.getZ() + fz * 6.0));
                faced = true;
                facedX = fx;
                facedZ = fz;
            }
        }
    }

    /** {@link #straightWalk} memoised over the post for up to 10 ticks. */
    private boolean straightWalkCached(WorkerEntity w, Vec3 place) {
        // A fresh scan is run when there is none yet, after 10 ticks, or when the post has moved
        // more than 1 block.
        if (straightFor == null || ticks - straightAt >= 10 || place.distanceToSqr(straightFor) > 1.0) {
            straightOk = straightWalk(w, place);
            straightFor = place;
            straightAt = ticks;
        }
        return straightOk;
    }

    /**
     * Whether a worker may walk to a point in a straight line: every sample along the line must
     * have two blocks of room over a floor, at the same level or one step up or down.
     */
    private static boolean straightWalk(WorkerEntity w, Vec3 to) {
        if (!(w.level() instanceof ServerLevel level)) {
            return false;
        }
        double dx = to.x - w.getX();
        double dz = to.z - w.getZ();
        // Samples are taken at most 0.8 blocks apart. A 4-block line gives ceil(5) = 5 steps, and
        // at least one step is always taken even at zero distance.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz) / 0.8));
        for (int i = 1; i <= steps; i++) {
            // The sample is lifted 0.1 blocks so that feet resting on a block top resolve to the
            // block above the floor.
            BlockPos feet = BlockPos.containing(w.getX() + dx * i / steps, w.getY() + 0.1,
                    w.getZ() + dz * i / steps);
            // Try feet, the block above, then the block below.
            if (!roomAndFloor(level, feet) && !roomAndFloor(level, feet.above())
                    && !roomAndFloor(level, feet.below())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A walkable body position: two passable blocks with a floor under the feet. A fence, wall or
     * gate is no floor: 1.5 blocks high, neither a step nor a jump gets onto it.
     */
    private static boolean roomAndFloor(ServerLevel level, BlockPos feet) {
        BlockState floor = level.getBlockState(feet.below());
        return WorkerActions.passable(level, feet) && WorkerActions.passable(level, feet.above())
                && WorkerActions.hasFloor(level, feet.below())
                && !floor.is(BlockTags.FENCES) && !floor.is(BlockTags.WALLS) && !floor.is(BlockTags.FENCE_GATES);
    }

    /** Walk to a far post; true while the walk is still being followed. */
    private boolean travelling(WorkerEntity w, Vec3 place) {
        // The post may move: re-plan when it has shifted far from where the walk was aimed.
        if (travel != null && travelPlace != null && place.distanceTo(travelPlace) > 12.0) {
            travel.stop(w);
            travel = null;
        }
        if (travel == null) {
            travelPlace = place;
            // The walk is started with 10.0; once it completes, the local stepping handles the
            // remaining distance.
            travel = new MoveToOrder(place, 10.0);
            travel.start(w);
        }
        Status st = travel.tick(w);
        if (st == Status.RUNNING) {
            return true;
        }
        String why = travel.failureReason();
        travel.stop(w);
        travel = null;
        if (st == Status.FAILED) {
            failed = true;
            failReason = why != null ? why : "cannot get there";
        }
        return false;
    }

    @Override
    public void stop(WorkerEntity w) {
        chase.stop(w);
        chasing = -1;
        if (travel != null) {
            travel.stop(w);
            travel = null;
        }
        bow.cancel(w);
        w.getNavigation().stop();
        // Leaves the squad so the member entry goes away; start joins again if the order is
        // reused.
        squad.leave(w.getUUID());
    }

    @Override
    public String failureReason() {
        return failReason;
    }

    @Override
    public String describe() {
        return what;
    }
}
