package com.prisato.entity;

import com.prisato.Config;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.combat.Hostiles;
import com.prisato.entity.order.AttackMoveOrder;
import com.prisato.entity.order.AttackOrder;
import com.prisato.entity.order.MoveToOrder;
import com.prisato.entity.order.WorkPartOrder;
import com.prisato.entity.order.WorkerOrder;
import com.prisato.task.AreaTask;
import com.prisato.task.DangerMap;
import com.prisato.util.ToolTier;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The RTS colony worker: a mob bound to a command table that carries out queued orders,
 * defends itself, retreats when wounded and keeps its surroundings loaded.
 */
public class WorkerEntity extends PathfinderMob {

    private static final EntityDataAccessor<Integer> DATA_ACTIVITY =
            SynchedEntityData.defineId(WorkerEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Optional<BlockPos>> DATA_TABLE =
            SynchedEntityData.defineId(WorkerEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private UUID ownerId;
    private ToolTier toolTier = ToolTier.DIAMOND;

    /** A temporary scaffold this body placed, and whether anyone has been on it. */
    private static final class ScaffoldMark {
        final BlockPos pos;
        final long placedAt;
        boolean touched;
        ScaffoldMark(BlockPos pos, long placedAt) { this.pos = pos; this.placedAt = placedAt; }
    }

    /** Scaffolds this body builds are temporary: each is torn down once it has been used
     *  and then left alone, or once its grace period runs out unused. */
    private final java.util.List<ScaffoldMark> scaffolds = new java.util.ArrayList<>();

    /** The clutch water this body placed for a fall, until it is picked up again. */
    private BlockPos clutchWater;
    private int clutchTicks;

    private final Deque<WorkerOrder> queue = new ArrayDeque<>();
    private WorkerOrder current;
    /** Why the last order failed — cleared on success. */
    private String lastFailureReason;
    /** Held at the table by the player; an available check never passes while true. */
    private boolean held;
    private boolean recovering;
    private int recoveringSince;
    /** True while the current order was issued by this body's own scavenging. */
    private boolean scavenging;
    private int scavengePause;
    private int fleePause;

    // What this body did last, and how many jobs of each type it has taken on.
    private int lastJobId = -1;
    private AreaTask.Type lastJobType;
    private final int[] experience = new int[AreaTask.Type.values().length];
    /** The entity this body deliberately aims at right now, and until which tick. */
    private int aimTargetId = -1;
    private int aimTargetUntil = Integer.MIN_VALUE;
    /** Splash-clutch state: whether the clutch is armed and waiting for the landing. */
    private boolean clutchArmed;
    private int clutchArmedTicks;

    public WorkerEntity(EntityType<? extends WorkerEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired(); // never despawn
        this.setCanPickUpLoot(false);
        if (this.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
            nav.setCanFloat(true);
            // search more nodes so distant targets can still be reached
            nav.setMaxVisitedNodesMultiplier(6f);
        }
    }

    /** Workers path with their own navigation. */
    @Override
    protected PathNavigation createNavigation(Level level) {
        return new WorkerNavigation(this, level);
    }

    // ---------------------------------------------------------------- orders

    /** Whether any orders are waiting behind the current one. */
    public boolean hasQueuedOrders() {
        return !queue.isEmpty();
    }

    /** The per-worker door state (see {@link Doorways}). */
    private final Doorways doorways = new Doorways();
    public Doorways doorways() { return doorways; }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.FOLLOW_RANGE, 128.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TABLE, Optional.empty());
        builder.define(DATA_ACTIVITY, 0);
    }

    public BlockPos tablePos() {
        return entityData.get(DATA_TABLE).orElse(null);
    }

    @Override
    protected void registerGoals() {
        // No autonomous work goals: this body only does the orders it was given.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.OpenDoorGoal(this, true));
    }

    /** Workers are placed assets, not wandering animals: never despawn with distance. */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    // ---------------------------------------------------------------- table binding

    public void bindToTable(BlockPos pos, UUID owner, ToolTier tier) {
        entityData.set(DATA_TABLE, Optional.of(pos.immutable()));
        this.ownerId = owner;
        this.toolTier = tier;
        applyTierStats();
        // each worker visibly carries its tier's pickaxe
        this.setItemSlot(EquipmentSlot.MAINHAND, WorkerTools.pickaxe(tier));
        this.setDropChance(EquipmentSlot.MAINHAND, 0f); // ours, not loot
    }

    private static final EquipmentSlot[] ARMOUR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private int idleTicks;
    private int parkedUntil;

    /**
     * Adaptive armour: close to home, this body takes a better piece from its table for one
     * slot at a time; the old piece goes back into the table.
     */
    private void gear(ServerLevel sl) {
        if (!Config.WORKER_ARMOUR.get()) return;
        // Staggers the check by entity id so workers sharing a table don't all swap armour on the
        // same tick; with the id term, each body runs once every 100 ticks.
        if ((this.tickCount + this.getId() * 7) % 100 != 0) return;
        BlockPos home = tablePos();
        if (home == null || distanceToSqr(Vec3.atCenterOf(home)) > 24 * 24) return;
        CommandTableBlockEntity table = table(sl);
        if (table == null) return;
        // Cycles through the four slots, one per 100-tick check, offset by id; "& 3" keeps the
        // index in 0..3 (e.g. tickCount 500, id 6 gives 11 & 3 = 3, FEET).
        EquipmentSlot slot = ARMOUR_SLOTS[(this.tickCount / 100 + this.getId()) & 3];
        ItemStack worn = this.getItemBySlot(slot);
        ItemStack better = table.takeArmour(slot, worn);
        if (better.isEmpty()) return;
        // The old piece goes back into the table before the new one is worn; whatever the table
        // cannot hold is dropped here rather than lost.
        if (!worn.isEmpty()) {
            ItemStack left = table.insert(worn.copy());
            if (!left.isEmpty()) this.spawnAtLocation(left);
        }
        this.setItemSlot(slot, better);
        // A drop chance above 1 makes the piece drop without random durability damage, so armour
        // taken from the table is returned in full on death.
        this.setDropChance(slot, 2f); // always dropped whole
    }

    /** Puts the worn armour back into the table; what does not fit is dropped. */
    private void returnGear(ServerLevel sl) {
        CommandTableBlockEntity table = table(sl);
        for (EquipmentSlot slot : ARMOUR_SLOTS) {
            ItemStack worn = this.getItemBySlot(slot);
            if (worn.isEmpty()) continue;
            ItemStack left = table == null ? worn.copy() : table.insert(worn.copy());
            if (!left.isEmpty()) this.spawnAtLocation(left);
            this.setItemSlot(slot, ItemStack.EMPTY);
        }
    }

    /** On death the spot is noted in the danger map and the owner's faction is told who did it. */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        // Only the first death on the server reports; the isRemoved check stops a body already
        // discarded from sending a second alert.
        if (this.level() instanceof ServerLevel sl && ownerId != null && !this.isRemoved()) {
            Entity killer = source.getEntity();
            // Falls back to the damage type's message id when no entity caused the death, such as
            // a fall or lava.
            String by = killer != null ? killer.getName().getString() : source.getMsgId();
            DangerMap.noteDeath(sl, tablePos(), this.position(), sl.getGameTime());
            com.prisato.util.Alerts.tellFaction(sl, ownerId, "death", 100,
                    "One of your workers was killed by " + by + " near "
                            + this.blockPosition().getX() + ", " + this.blockPosition().getY()
                            + ", " + this.blockPosition().getZ() + ".");
        }
        super.die(source);
    }

    public ToolTier toolTier() { return toolTier; }

    /** The worker's table block entity, if it is loaded at all. */
    public CommandTableBlockEntity table(ServerLevel sl) {
        BlockPos pos = tablePos();
        if (pos == null || !sl.hasChunkAt(pos)) return null;
        return sl.getBlockEntity(pos) instanceof CommandTableBlockEntity t ? t : null;
    }

    /** Drops go into the table; whatever does not fit pops out at {@code at}. */
    public void collectLoot(java.util.List<ItemStack> drops, BlockPos at) {
        CommandTableBlockEntity table = this.level() instanceof ServerLevel sl ? table(sl) : null;
        for (ItemStack stack : drops) {
            ItemStack rest = table == null ? stack : table.insert(stack);
            if (!rest.isEmpty()) Block.popResource(this.level(), at, rest);
        }
    }

    /** Attack damage by tier: diamond 8, netherite 9. */
    private void applyTierStats() {
        AttributeInstance attack = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.setBaseValue(toolTier == ToolTier.NETHERITE ? 9.0 : 8.0);
        }
    }

    public void setToolTier(ToolTier tier) {
        this.toolTier = tier;
        applyTierStats();
    }

    /** With the water clutch on, the pathfinder may plan much longer drops. */
    @Override
    public int getMaxFallDistance() {
        return Config.WATER_CLUTCH.get() ? 64 : super.getMaxFallDistance();
    }

    /**
     * The player this body acts as: the owner when online, otherwise the default fake player.
     */
    public net.minecraft.world.entity.player.Player actingPlayer(ServerLevel sl) {
        if (ownerId != null && sl.getServer() != null) {
            net.minecraft.server.level.ServerPlayer owner =
                    sl.getServer().getPlayerList().getPlayer(ownerId);
            if (owner != null) return owner;
        }
        return net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(sl);
    }

    public UUID ownerId() { return ownerId; }

    public boolean isOwnedBy(UUID player) {
        return ownerId != null && ownerId.equals(player);
    }

    // ---------------------------------------------------------------- orders

    /** Replace everything with one order (the player said "do THIS now"). */
    public void setOrder(WorkerOrder order) {
        clearOrders();
        queue.add(order);
    }

    /** Queue behind current work (shift-click). */
    public void queueOrder(WorkerOrder order) {
        queue.add(order);
    }

    public void clearOrders() {
        parkedUntil = 0;
        queue.clear();
        if (current != null) {
            current.stop(this);
            current = null;
        }
    }

    /** Synced every ~10 ticks for the panel: 0 idle, 1 working jobs, 2 orders, 3 fighting. */
    public int activity() { return entityData.get(DATA_ACTIVITY); }

    /** Ticks this worker has been idle, counted in steps of 10. */
    public int idleFor() { return idleTicks; }

    private void syncActivity() {
        // Called every 10 ticks, so the count grows in steps of 10 and drops to 0 as soon as any
        // order is present.
        idleTicks = isIdle() ? idleTicks + 10 : 0;
        // Attack and attack-move orders both show as fighting; any other non-work order, a walk
        // for example, shows as 2.
        int value = isIdle() ? 0
                : current instanceof WorkPartOrder ? 1
                : (current instanceof AttackOrder || current instanceof AttackMoveOrder) ? 3 : 2;
        // Writes only on change so unchanged values don't trigger a sync to clients.
        if (entityData.get(DATA_ACTIVITY) != value) entityData.set(DATA_ACTIVITY, value);
    }

    public WorkerOrder currentOrder() { return current; }

    /** The job behind the current work-part order, if any. */
    public com.prisato.task.AreaTask currentJob() {
        return current instanceof WorkPartOrder w ? w.task() : null;
    }

    public boolean isIdle() { return current == null && queue.isEmpty(); }

    // ---------------------------------------------------------------- threats

    /**
     * The living attacker this body should answer, if it hit within the last 200 ticks and
     * {@link Hostiles} allows hitting back.
     */
    public LivingEntity recentAttacker() {
        LivingEntity by = this.getLastHurtByMob();
        // Old hits expire: an attacker whose last hit landed more than 200 ticks (10s) ago is no
        // longer answered.
        if (by == null || by == this || !by.isAlive()
                || this.tickCount - this.getLastHurtByMobTimestamp() > 200) return null;
        if (by instanceof net.minecraft.world.entity.player.Player p) {
            return Hostiles.mayHurtPlayer(this, p) ? by : null;
        }
        if (by instanceof WorkerEntity w) {
            return Hostiles.mayHurtWorker(this, w) ? by : null;
        }
        // Mobs owned by nothing else but sharing the owner's UUID are never answered, so the owner
        // is never hit back.
        if (ownerId != null && by.getUUID().equals(ownerId)) return null;
        return Hostiles.targetable(this, by, Hostiles.Stance.ORDERED) ? by : null;
    }

    // ---------------------------------------------------------------- actions

    /** Marks an entity as deliberately aimed at for the next 60 ticks (-1 none). */
    public void aimAt(int entityId) {
        this.aimTargetId = entityId;
        this.aimTargetUntil = this.tickCount + 60;
    }
    public void stopAiming() { this.aimTargetId = -1; this.aimTargetUntil = Integer.MIN_VALUE; }
    public boolean isAimingAt(int entityId) {
        // A negative id never matches, so -1 means no aim; aimTargetUntil starts at MIN_VALUE so a
        // fresh body is not aiming at anything.
        return entityId >= 0 && entityId == this.aimTargetId && this.tickCount <= this.aimTargetUntil;
    }

    /** Faction combat gate for this body — see {@link Hostiles}. */
    public boolean mayHurt(LivingEntity victim) { return Hostiles.mayHurt(this, victim); }
    public boolean mayHurt(LivingEntity victim, Hostiles.Stance stance) {
        return Hostiles.targetable(this, victim, stance);
    }

    /**
     * A faction-gated melee hit: aims at the victim, then attacks. Returns whether the blow landed.
     */
    public boolean tryHurt(LivingEntity victim) {
        return tryHurt(victim, Hostiles.Stance.SWEEPING);
    }
    public boolean tryHurt(LivingEntity victim, Hostiles.Stance stance) {
        if (victim == null || !victim.isAlive() || victim == this) return false;
        if (!mayHurt(victim, stance)) return false;
        aimAt(victim.getId());
        return doHurtTarget(victim);
    }

    /** Free to take a fresh order: idle, not recovering, not held and not parked. */
    public boolean isAvailable() {
        return isIdle() && !recovering && !held && tickCount >= parkedUntil;
    }

    public boolean isHeld() { return held; }
    public void setHeld(boolean held) { this.held = held; }
    public boolean isRecovering() { return recovering; }

    /** Remembers the job this body takes on and counts it towards its experience by type. */
    public void rememberJob(com.prisato.task.AreaTask task) {
        this.lastJobId = task.id();
        this.lastJobType = task.type();
        this.experience[task.type().ordinal()]++;
    }
    public int lastJobId() { return lastJobId; }
    public com.prisato.task.AreaTask.Type lastJobType() { return lastJobType; }
    public int experience(com.prisato.task.AreaTask.Type type) { return experience[type.ordinal()]; }

    /** Job ids this body avoids, and the game time at which each embargo lifts. */
    private final java.util.Map<Integer, Long> jobCooldowns = new java.util.HashMap<>();
    private static final long JOB_COOLDOWN = 200L; // 10s
    /** Consecutive stuck reports without progress; at 3, a buried body is recalled to its table. */
    private int stuckEvents;
    private int trappedTicks;

    /** Failed work keeps a worker away from that job for a while. */
    public void noteJobTrouble(int jobId, long now) {
        if (jobId >= 0) {
            jobCooldowns.put(jobId, now + JOB_COOLDOWN);
            // Clearing lastJobId keeps the job-picking logic from favouring a job it has just been
            // told to avoid.
            if (jobId == lastJobId) lastJobId = -1; // don't prefer vetoed work
        }
    }

    public boolean avoidsJob(int jobId, long now) {
        Long until = jobCooldowns.get(jobId);
        if (until == null) return false;
        // Expired embargoes are removed on read, so the map only shrinks when it is asked about
        // that job.
        if (until <= now) { jobCooldowns.remove(jobId); return false; }
        return true;
    }

    public String lastFailureReason() { return lastFailureReason; }

    /** Whether the splash clutch is armed and waiting for the landing. */
    public boolean isClutchActive() { return clutchArmed; }

    private int autoDefendPause;

    private void tickOrders() {
        if (current == null) {
            current = queue.poll();
            if (current != null) {
                // work is done on foot
                if (current instanceof WorkPartOrder && this.isPassenger()) this.stopRiding();
                current.start(this);
            }
        }
        if (current == null) return;

        switch (current.tick(this)) {
            case DONE -> {
                // one-shot player walk → stand still a while before taking work again (tunable)
                if (current instanceof MoveToOrder walk && walk.isFromPlayer() && queue.isEmpty()) {
                    parkedUntil = tickCount + Config.PARK_AFTER_MOVE.get() * 20;
                }
                current.stop(this);
                current = null;
                // Runs after current is cleared; endScavenge sweeps loot only if this order came
                // from scavenging.
                endScavenge(false);
                lastFailureReason = null;
            }
            case FAILED -> {
                lastFailureReason = current.failureReason();
                // a failed attack pauses auto-defence for a while and tells the owner why
                if (current instanceof AttackOrder) {
                    // Pauses auto-defence for 200 ticks so watch() does not at once queue the same
                    // unreachable target again.
                    autoDefendPause = tickCount + 200; // 10s
                    if (this.level() instanceof ServerLevel sl && lastFailureReason != null) {
                        com.prisato.util.Alerts.tell(sl, ownerId, "attack-fail", 200,
                                "A worker could not reach its target (" + lastFailureReason + ").");
                    }
                }
                current.stop(this);
                current = null;
                endScavenge(true);
            }
            default -> { }
        }
    }

    @Override
    protected void customServerAiStep() {
        long t = com.prisato.util.Perf.start();
        try { thinkAndAct(); } finally { com.prisato.util.Perf.stop("workers", t); }
    }

    private void thinkAndAct() {
        // The base AI step runs first; the steps below are ordered so retreat and defence can
        // clear or replace orders before tickOrders runs them.
        super.customServerAiStep();
        doorways.tick(this); // open the door on our path; close it once we're through
        tickClutch();        // break long falls with water
        // selfPreservation runs before watch so a body that has just started recovering is not
        // sent into a fight on the same tick.
        selfPreservation();  // wounded bodies retreat to the table and heal
        watch();             // flee lit creepers, answer hostiles
        if (this.level() instanceof ServerLevel gearLevel) gear(gearLevel);
        unstick();
        keepAreaRunning();
        tickOrders();
        // Offsetting by entity id spreads the work of many workers across different ticks.
        if ((this.tickCount + this.getId()) % 10 == 0) syncActivity();
        vacuumLoot();
        scavenge();
        tickScaffoldCleanup();
        // check in with the table every 2s; a body without a valid table leaves the world
        if ((this.tickCount + this.getId()) % 40 == 0) checkInWithTable();
    }

    /**
     * Reports presence at the home table. Workers with no table, with a table that is gone or
     * owned by someone else, or whose check-in is refused are discarded.
     */
    private void checkInWithTable() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        BlockPos tablePos = tablePos();
        if (tablePos == null) { this.discard(); return; }
        // With the table's chunk unloaded its state is unknown, so the worker neither checks in
        // nor is removed on that tick.
        if (!sl.hasChunkAt(tablePos)) return; // table unloaded: don't reap on missing info, don't check in
        if (!(sl.getBlockEntity(tablePos) instanceof CommandTableBlockEntity table)) {
            returnGear(sl);
            this.discard();
            return;
        }
        // Bound to a table that now belongs to someone else.
        if (ownerId != null && table.getOwner() != null && !ownerId.equals(table.getOwner())) {
            returnGear(sl);
            this.discard();
            return;
        }
        // A refused check-in means the table no longer accepts this body, and the worker is
        // removed.
        if (!table.checkIn(this.getUUID(), sl.getGameTime())) {
            returnGear(sl);
            this.discard();
            return;
        }
        // follow the table's tool tier
        if (toolTier != table.getToolTier()) setToolTier(table.getToolTier());
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * When the body is destroyed (killed or discarded, not unloaded), its clutch water is
     * picked up, its orders cleared, its doors closed and the table notified.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        // The base removal runs first; the cleanup below runs only for removals that destroy the
        // body, so unloading a chunk leaves orders, water and doors as they are.
        super.remove(reason);
        if (!this.level().isClientSide && reason.shouldDestroy()) {
            pickUpClutchWater();
            this.clearOrders();
            doorways.closeBehind(this, this.level(), true);
        }

        // The table is told only when it is loaded; with its chunk unloaded no notice is sent.
        BlockPos tablePos = tablePos();
        if (!this.level().isClientSide
                && reason.shouldDestroy()
                && tablePos != null
                && this.level() instanceof ServerLevel sl
                && sl.hasChunkAt(tablePos)
                && sl.getBlockEntity(tablePos) instanceof CommandTableBlockEntity table) {
            table.onWorkerGone(this.getUUID(), sl.getGameTime());
        }
    }

    /**
     * Whenever the area around this body is not fully ticking, a ticket keeps its
     * surroundings loaded (see RtsTickets).
     */
    private void keepAreaRunning() {
        if ((this.tickCount + this.getId()) % 20 != 0
                || !(this.level() instanceof ServerLevel sl)) return;
        BlockPos at = this.blockPosition();
        // edge probes 48 blocks out: when any of them does not tick, add a ticket
        if (sl.isPositionEntityTicking(at.offset(48, 0, 0))
                && sl.isPositionEntityTicking(at.offset(-48, 0, 0))
                && sl.isPositionEntityTicking(at.offset(0, 0, 48))
                && sl.isPositionEntityTicking(at.offset(0, 0, -48))) return;
        net.minecraft.world.level.ChunkPos pos = new net.minecraft.world.level.ChunkPos(at);
        // Radius 3 around the worker's chunk; the ticket is added again on every 20-tick check
        // while an edge is still not ticking.
        sl.getChunkSource().addRegionTicket(com.prisato.RtsTickets.WORK, pos, 3, pos);
    }

    /**
     * Teleports the worker onto {@code stand} if it is within {@code maxDistance}. False when
     * blinking is disabled, the worker is riding, the spot is too far or has no clearance.
     */
    public boolean blinkTo(BlockPos stand, double maxDistance) {
        if (!Config.WORKER_BLINK.get() || this.isPassenger()
                || !(this.level() instanceof ServerLevel sl)) return false;
        if (distanceToSqr(Vec3.atBottomCenterOf(stand)) > maxDistance * maxDistance) return false;
        // Needs two passable blocks, feet and head, so the worker does not land inside a wall.
        if (!WorkerActions.passable(sl, stand) || !WorkerActions.passable(sl, stand.above())) {
            return false;
        }
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                this.getX(), this.getY() + 1.0, this.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
        // Stops navigation before the teleport so the old path does not pull the worker back.
        this.getNavigation().stop();
        this.teleportTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                this.getX(), this.getY() + 1.0, this.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
        return true;
    }

    /** Takes this body off the books: orders cleared, armour returned, then removed. */
    public void dismiss() {
        this.clearOrders();
        if (this.level() instanceof ServerLevel sl) {
            // Armour goes back before discard, because afterwards the worn items would be lost
            // with the body.
            returnGear(sl); // table first, dropped if it does not fit
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                    this.getX(), this.getY() + 1.0, this.getZ(), 12, 0.3, 0.5, 0.3, 0.03);
        }
        this.discard();
    }

    /**
     * The block-action fake player: one deterministic identity per owner, derived from the
     * owner's UUID; without an owner the default fake player.
     */
    public net.neoforged.neoforge.common.util.FakePlayer actionFakePlayer(ServerLevel sl) {
        if (ownerId == null) return net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(sl);
        // Name-based UUIDs are deterministic, so every worker of one owner acts as the same fake
        // player across restarts.
        java.util.UUID id = java.util.UUID.nameUUIDFromBytes(
                ("prisato:" + ownerId).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return net.neoforged.neoforge.common.util.FakePlayerFactory.get(sl,
                new com.mojang.authlib.GameProfile(id, "[PrisaTo]"));
    }

    // ---------------------------------------------------------------- self-preservation

    /** Real progress resets the stuck counter. */
    public void noteProgress() { stuckEvents = 0; }

    public void noteStuck() {
        stuckEvents++;
        // after repeated stuck reports, a buried body is brought back to its table
        if (stuckEvents >= 3 && Config.WORKER_RECALL.get()
                && this.level() instanceof ServerLevel sl && isBuried(sl)) {
            recall(sl);
        }
    }

    /** More than 4 blocks below the surface and without a view of the sky. */
    private boolean isBuried(ServerLevel sl) {
        int surface = sl.getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                this.getBlockX(), this.getBlockZ());
        // Both must hold: more than 4 blocks under the column's surface and no sky access.
        return surface - this.getBlockY() > 4 && !sl.canSeeSky(this.blockPosition());
    }

    private void recall(ServerLevel sl) {
        // The counter is reset even when no table is loaded, so a failed recall needs three new
        // reports before retrying.
        stuckEvents = 0;
        BlockPos home = tablePos();
        if (home == null || !sl.hasChunkAt(home)) return; // no loaded table → nowhere to send it
        for (int attempt = 0; attempt < 24; attempt++) {
            // Offsets lie in -4..4 on each horizontal axis; with 24 attempts and dy from -2 to 3,
            // at most 144 spots are checked.
            int dx = this.random.nextInt(9) - 4, dz = this.random.nextInt(9) - 4;
            for (int dy = -2; dy <= 3; dy++) {
                BlockPos c = home.offset(dx, dy, dz);
                // A spot needs room for feet and head and a floor beneath, so the worker lands
                // standing instead of falling or being stuck.
                if (WorkerActions.passable(sl, c) && WorkerActions.passable(sl, c.above())
                        && WorkerActions.hasFloor(sl, c.below())) {
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                            this.getX(), this.getY() + 1.0, this.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
                    this.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                            this.getX(), this.getY() + 1.0, this.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
                    // Navigation stops after the teleport so a path planned from the old spot is
                    // dropped.
                    this.getNavigation().stop();
                    return;
                }
            }
        }
    }

    /**
     * If this body is stuck inside blocks for a while, pop it up to the nearest open space
     * above its feet. It can overshoot a roof, which is preferable to suffocating in a wall.
     */
    private void unstick() {
        if ((this.tickCount + this.getId()) % 10 != 0 || !(this.level() instanceof ServerLevel sl)) return;
        if (!this.isInWall()) {
            trappedTicks = 0;
            return;
        }
        // Counted in steps of 10 because the check runs every 10 ticks; leaving the wall resets
        // it.
        trappedTicks += 10;
        if (trappedTicks < 40) return; // ~2s of actually-buried, not a momentary graze
        BlockPos at = this.blockPosition();
        // Searches up to 24 blocks straight up; if nothing there is open, the body stays put and
        // tries again 10 ticks later.
        for (int dy = 1; dy <= 24; dy++) {
            BlockPos c = at.above(dy);
            if (com.prisato.entity.WorkerActions.passable(sl, c)
                    && com.prisato.entity.WorkerActions.passable(sl, c.above())) {
                this.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
                trappedTicks = 0;
                return;
            }
        }
    }

    // ---------------------------------------------------------------- autonomous defense

    /**
     * A body answers threats near itself — lit creepers first (flee), then recent attackers,
     * then, unless the colony holds fire, the nearest visible hostile. Gated by {@link Hostiles}.
     */
    private void watch() {
        if ((this.tickCount + this.getId()) % 5 != 0 || !(this.level() instanceof ServerLevel sl)) {
            return;
        }
        boolean fighting = current instanceof AttackOrder
                || current instanceof AttackMoveOrder am && am.squad().fights();
        // No fleeing during any attack-move, and none for 60 ticks after the last flee, so a body
        // does not flee repeatedly.
        boolean mayFlee = !fighting && !(current instanceof AttackMoveOrder)
                && this.tickCount >= fleePause;
        boolean inSquad = current instanceof AttackMoveOrder; // marching — the squad order owns focus
        CommandTableBlockEntity.Stance stance = colonyStance(sl);
        boolean holdFire = stance == CommandTableBlockEntity.Stance.HOLD_FIRE;
        boolean onWatch = !fighting && !inSquad && Config.AUTO_DEFEND.get()
                && !recovering && this.tickCount >= autoDefendPause
                && (this.tickCount + this.getId()) % 10 == 0;
        boolean mayRetaliate = onWatch;                // hitting back is always allowed;
        boolean mayDefend = onWatch && !holdFire;      // hold-fire only bans auto-hunting
        if (!(mayFlee || mayRetaliate)) return;
        // At least 4.5 so the 4.5-block creeper check can always see a swelling creeper;
        // aggressive stance scales the radius by 2.5 (e.g. 8 becomes 20).
        double radius = Math.max(4.5, Config.AUTO_DEFEND_RADIUS.get()
                * (stance == CommandTableBlockEntity.Stance.AGGRESSIVE ? 2.5 : 1.0));
        java.util.List<LivingEntity> near = sl.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(radius), e -> Hostiles.targetable(this, e, Hostiles.Stance.DEFENSIVE));

        // Creeper priority: flee from a swelling creeper within 4.5 blocks.
        if (mayFlee) for (LivingEntity e : near) if (e instanceof net.minecraft.world.entity.monster.Creeper creeper) {
            // 20.25 is 4.5 squared; a positive swell direction means the creeper is priming.
            if (creeper.getSwellDir() > 0 && distanceToSqr(creeper) <= 20.25) {
                flee(creeper);
                return;
            }
        }
        if (!mayRetaliate) return;

        LivingEntity enemy = recentAttacker();
        // A recent attacker more than 80 blocks away is ignored, leaving auto-defence free to
        // choose a nearer target.
        if (enemy != null && distanceToSqr(enemy) > 80.0 * 80.0) enemy = null;
        if (enemy == null && mayDefend) {
            double best = Double.MAX_VALUE;       // nearest within the radius with a
            for (LivingEntity e : near) {         // clear line of sight
                double d = distanceToSqr(e);
                // Entities come from a bounding box, so the squared-distance check also drops
                // corners of the box that lie beyond the radius.
                if (d <= radius * radius && d < best && this.getSensing().hasLineOfSight(e)) {
                    best = d;
                    enemy = e;
                }
            }
        }
        if (enemy != null) engage(enemy);
    }

    /** The colony stance from the table — DEFENSIVE when the table is unavailable. */
    public CommandTableBlockEntity.Stance colonyStance(ServerLevel sl) {
        return (Object) table(sl) instanceof CommandTableBlockEntity t
                ? t.stance() : CommandTableBlockEntity.Stance.DEFENSIVE;
    }

    /** Drop all orders and run 8 blocks away from the creeper. */
    private void flee(net.minecraft.world.entity.monster.Creeper creeper) {
        fleePause = this.tickCount + 60;
        clearOrders();
        Vec3 away = this.position().subtract(creeper.position()).multiply(1, 0, 1);
        // Guards against normalizing a near-zero vector when the creeper stands on the body's
        // spot; in that case the body runs along +X.
        away = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize().scale(8);
        // Uses queue.add after clearOrders, so the flee walk is the only order left.
        queue.add(new MoveToOrder(this.position().add(away), 2.0));
    }

    /** Interrupts the current order to attack; an interrupted walk resumes afterwards. */
    private void engage(LivingEntity enemy) {
        WorkerOrder interrupted = current;
        if (current != null) {
            current.stop(this);
            current = null;
        }
        // Only an interrupted walk is put back, ahead of the attack; any other interrupted order
        // is dropped.
        if (interrupted instanceof MoveToOrder) queue.addFirst(interrupted); // keep walking there
        // creepers and enemies beyond 12 blocks are shot at
        boolean shoot = enemy instanceof net.minecraft.world.entity.monster.Creeper
                || distanceToSqr(enemy) > 12.0 * 12.0;
        // addFirst puts the attack ahead of the resumed walk, so the fight comes first and the
        // walk follows.
        queue.addFirst(new AttackOrder(enemy.getId(), shoot ? 1 : 0));
    }

    /** A busy body sweeps loose items close around it into its table. */
    private void vacuumLoot() {
        if (isIdle() || (this.tickCount + this.getId()) % 10 != 0) return;
        collectLoot(2.5);
    }

    /** Sweeps loose items within {@code radius} into the table. */
    private void collectLoot(double radius) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        CommandTableBlockEntity table = table(sl);
        if (table == null) return; // without a table nothing is collected
        for (net.minecraft.world.entity.item.ItemEntity item : sl.getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class,
                this.getBoundingBox().inflate(radius, 1.0, radius),
                e -> e.isAlive() && !e.hasPickUpDelay())) {
            ItemStack rest = table.insert(item.getItem().copy());
            // A fully stored item is removed; otherwise the entity is shrunk to the remainder and
            // nothing is duplicated.
            if (rest.isEmpty()) item.discard();
            else item.setItem(rest); // table full: the rest stays on the ground
        }
    }

    /**
     * At 35% health a body not in battle retreats to its table and heals until it is at 85%,
     * or at 50% after 60s, or after 2 minutes at most.
     */
    private void selfPreservation() {
        if ((this.tickCount + this.getId()) % 10 != 0
                || !(this.level() instanceof ServerLevel sl)) return;
        // Turning retreat off in the config also ends any recovery in progress.
        if (!Config.WORKER_RETREAT.get()) { recovering = false; return; } // disabled: end any recovery in flight
        float max = this.getMaxHealth();
        if (!recovering) {
            // attack orders and non-area squads are fought out; other work breaks off
            boolean survivableBattle = current instanceof AttackOrder
                    || current instanceof AttackMoveOrder am && !am.squad().isArea();
            if (this.isAlive() && this.getHealth() <= max * 0.35f && !survivableBattle) {
                recovering = true;
                recoveringSince = this.tickCount;
                // The wound is recorded in the danger map before orders are cleared, so the spot
                // is on record when the retreat begins.
                com.prisato.task.DangerMap.noteWound(sl, tablePos(), this.position(),
                        sl.getGameTime());
                clearOrders();
                goToTable();
            }
            return;
        }
        boolean danger = false;
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(6.0),
                e -> Hostiles.enemyHere(sl, e))) {
            // Hostiles within 3 blocks count as danger even without line of sight.
            if (this.distanceToSqr(e) <= 9.0 || this.getSensing().hasLineOfSight(e)) {
                danger = true;
                break;
            }
        }
        // Heals every other 10-tick check, once per 20 ticks: 0.75 when safe, 0.25 with danger
        // near.
        if ((this.tickCount / 10) % 2 == 0) this.heal(danger ? 0.25f : 0.75f);
        long resting = this.tickCount - recoveringSince; // ticks since recovery began
        // Ends at 85%, or after 1200 ticks at 50% or more, or after 2400 ticks regardless of
        // health.
        if (this.getHealth() >= max * 0.85f || (resting > 1200 && this.getHealth() >= max * 0.5f)
                || resting > 2400) {
            recovering = false; // healed, or 50% after 60s, or 2 minutes are up
            return;
        }
        // an idle body that drifted away from the table walks back
        BlockPos table = tablePos();
        // Walks back only when idle and more than 6 blocks (36 squared) from the table, so a
        // queued trip is not stacked again.
        if (isIdle() && table != null && distanceToSqr(Vec3.atCenterOf(table)) > 36.0) goToTable();
    }

    private void goToTable() {
        BlockPos table = tablePos();
        if (table != null) {
            // The destination is the block above the table, so the worker stands on top of it.
            queue.add(new MoveToOrder(Vec3.atBottomCenterOf(table.above()), 3.0));
        }
    }

    // ---------------------------------------------------------------- scavenging

    /**
     * With {@code WORKER_SCAVENGE} on, an available body that has idled a while walks to the
     * nearest unowned loose item within 12 blocks and sweeps it up on arrival. A failed trip
     * pauses scavenging for 60s.
     */
    private void scavenge() {
        // idleTicks grows in steps of 10, so 60 means at least 60 idle ticks; isAvailable also
        // blocks held, parked and recovering bodies.
        if (!Config.WORKER_SCAVENGE.get() || !isAvailable() || idleTicks < 60
                || this.tickCount < scavengePause || (this.tickCount + this.getId()) % 20 != 0
                || !(this.level() instanceof ServerLevel sl)) return;
        net.minecraft.world.entity.item.ItemEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (net.minecraft.world.entity.item.ItemEntity item : sl.getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class,
                this.getBoundingBox().inflate(12.0, 4.0, 12.0),
                e -> e.isAlive() && e.getOwner() == null)) {
            double d = distanceToSqr(item);
            if (d < bestDist) {
                bestDist = d;
                best = item;
            }
        }
        // 5s pause between scavenging checks regardless of outcome
        scavengePause = this.tickCount + 100;
        if (best != null) {
            // The flag makes endScavenge run when this walk finishes or fails, and nowhere else.
            scavenging = true;
            queue.add(new MoveToOrder(best.position(), 1.5));
        }
    }

    /** A scavenge trip ended (arrival or failure): sweep what's in reach, rest a minute on failure. */
    private void endScavenge(boolean failed) {
        if (!scavenging) return;
        scavenging = false;
        // A failed trip overrides the 5s pause with 1200 ticks (60s).
        if (failed) scavengePause = this.tickCount + 1200; // 60s
        collectLoot(3.5);
    }

    // ---------------------------------------------------------------- scaffold cleanup

    /** Record a placed scaffold so it is torn down again once unused. */
    public void trackScaffold(BlockPos pos) {
        scaffolds.add(new ScaffoldMark(pos, this.level().getGameTime()));
    }

    /**
     * Tears down tracked scaffolds: a scaffold that was stood on and then vacated, or that
     * nobody used within the grace period, is broken. Marks whose block is gone or whose chunk
     * is unloaded are forgotten.
     */
    private void tickScaffoldCleanup() {
        if (scaffolds.isEmpty() || (this.tickCount + this.getId()) % 4 != 0
                || !(this.level() instanceof ServerLevel sl)) return;
        final long GRACE = 100L; // 5s
        long now = sl.getGameTime();
        java.util.Iterator<ScaffoldMark> it = scaffolds.iterator();
        while (it.hasNext()) {
            ScaffoldMark mark = it.next();
            // A mark is forgotten once its block is no longer a scaffold or its chunk is not
            // loaded; an unloaded scaffold is never torn down later.
            if (!sl.hasChunkAt(mark.pos) || !sl.getBlockState(mark.pos).is(com.prisato.ModRegistry.SCAFFOLD.get())) {
                it.remove(); // gone already, or its chunk is not loaded
                continue;
            }
            // a worker or player standing on the scaffold keeps it
            AABB contact = new AABB(mark.pos).inflate(0.05, 0, 0.05).expandTowards(0, 0.5, 0);
            boolean inUse = !sl.getEntitiesOfClass(LivingEntity.class, contact,
                    e -> e instanceof WorkerEntity || e instanceof net.minecraft.world.entity.player.Player).isEmpty();
            if (inUse) {
                mark.touched = true;
            } else if (mark.touched || now - mark.placedAt > GRACE) {
                // occupied-then-vacated, or never used in time
                sl.destroyBlock(mark.pos, false);
                it.remove();
            }
        }
    }

    // ---------------------------------------------------------------- bucket clutch

    /**
     * The water clutch against fall damage. With {@code REAL_CLUTCH_WATER} a real water block
     * is placed on the landing spot and picked up again; otherwise the clutch is only shown
     * with swing, sounds and particles.
     */
    private void tickClutch() {
        if (!Config.WATER_CLUTCH.get()) {
            // Turning the clutch off also removes water already placed and disarms a pending
            // splash.
            pickUpClutchWater();
            clutchArmed = false;
            return;
        }
        if (Config.REAL_CLUTCH_WATER.get()) tickRealClutch(); else tickSplashClutch();
    }

    /** Splash particles and bubbles at the given spot. */
    private void splash(ServerLevel sl, double x, double y, double z) {
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SPLASH, x, y, z, 24, 0.35, 0.1, 0.35, 0.2);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.BUBBLE, x, y + 0.2, z, 8, 0.3, 0.2, 0.3, 0.05);
    }

    /** No real water: arm the clutch before a damaging landing and show it with effects. */
    private void tickSplashClutch() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (clutchArmed) {
            clutchArmedTicks++;
            // landed, in water, or timed out
            if (this.onGround() || this.isInWater() || clutchArmedTicks > 200) {
                splash(sl, this.getX(), this.getY(), this.getZ());
                sl.playSound(null, this.blockPosition(), SoundEvents.BUCKET_FILL, SoundSource.NEUTRAL, 1f, 1f);
                clutchArmed = false;
            }
            return;
        }
        // Only real falls count: moving down faster than 0.1 per tick, and not already grounded or
        // in a fluid.
        if (this.onGround() || this.isInWater() || this.isInLava() || this.getDeltaMovement().y > -0.1) return;
        // The look-ahead grows with speed; at -1.5 per tick it checks ceil(1.5)+2 = 4 blocks, and
        // never fewer than 3.
        int look = Math.max(3, (int) Math.ceil(-this.getDeltaMovement().y) + 2);
        BlockPos feet = this.blockPosition();
        for (int i = 1; i <= look; i++) {
            BlockPos below = feet.below(i);
            BlockState state = sl.getBlockState(below);
            if (state.getFluidState().is(net.minecraft.tags.FluidTags.WATER)
                    || state.getFluidState().is(net.minecraft.tags.FluidTags.LAVA)) return; // landing in fluid anyway
            // Blocks with no collision shape, such as air or grass, are looked through; the first
            // solid block decides.
            if (state.getCollisionShape(sl, below).isEmpty()) continue;
            double remaining = this.getY() - (below.getY() + 1.0);
            // Arms only when fall so far plus the rest of the drop reaches 3.2 blocks, and the
            // landing block is not dangerous.
            if (this.fallDistance + remaining >= 3.2 && !WorkerActions.dangerous(state)) {
                clutchArmed = true;
                clutchArmedTicks = 0;
                this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                sl.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BUCKET_EMPTY, SoundSource.NEUTRAL, 1f, 1f);
                splash(sl, this.getX(), below.getY() + 1.1, this.getZ()); // on the landing block
            }
            // Either way the first solid block ends the scan.
            return;
        }
    }

    /** Config on: real water is placed on the landing spot and picked up afterwards. */
    private void tickRealClutch() {
        if (clutchWater != null) { // pick the water back up once we are standing on it
            clutchTicks++;
            // Picked up 8 ticks after landing on it, or after 60 ticks whatever happens, so water
            // is never left behind for long.
            if ((this.onGround() && clutchTicks > 8) || clutchTicks > 60) pickUpClutchWater();
            return;
        }
        if (this.onGround() || this.isInWater() || this.isInLava() || this.getDeltaMovement().y > -0.1) return;
        if (!(this.level() instanceof ServerLevel sl)) return;
        // Worlds where water evaporates are skipped, since the block could not be placed.
        if (sl.dimensionType().ultraWarm()) return; // water can't be placed here
        int look = Math.max(3, (int) Math.ceil(-this.getDeltaMovement().y) + 2);
        BlockPos feet = this.blockPosition();
        for (int i = 1; i <= look; i++) {
            BlockPos below = feet.below(i);
            BlockState state = sl.getBlockState(below);
            if (state.getFluidState().is(net.minecraft.tags.FluidTags.WATER)
                    || state.getFluidState().is(net.minecraft.tags.FluidTags.LAVA)) return;
            if (state.getCollisionShape(sl, below).isEmpty()) continue;
            double remaining = this.getY() - (below.getY() + 1.0);
            BlockPos land = below.above();
            BlockState landState = sl.getBlockState(land);
            // a damaging fall onto a spot that can hold water
            if (this.fallDistance + remaining >= 3.2 && (landState.isAir() || landState.canBeReplaced())) {
                // Flag 11 updates neighbours and clients like a normal block change (3), and has
                // the client re-render the water at once.
                sl.setBlock(land, Blocks.WATER.defaultBlockState(), 11);
                sl.playSound(null, land, SoundEvents.BUCKET_EMPTY, SoundSource.NEUTRAL, 1f, 1f);
                this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                clutchWater = land;
                clutchTicks = 0;
            }
            return;
        }
    }

    private void pickUpClutchWater() {
        if (clutchWater == null) return;
        if (this.level() instanceof ServerLevel sl && sl.hasChunkAt(clutchWater)) {
            BlockState state = sl.getBlockState(clutchWater);
            // Only a water source is removed, so flowing water or a block a player put there later
            // is left alone.
            if (state.is(Blocks.WATER) && state.getFluidState().isSource()) {
                sl.setBlock(clutchWater, Blocks.AIR.defaultBlockState(), 11);
                sl.playSound(null, clutchWater, SoundEvents.BUCKET_FILL, SoundSource.NEUTRAL, 1f, 1f);
            }
        }
        // Forgotten even when the chunk is unloaded; that water is then left in place.
        clutchWater = null;
    }

    // ---------------------------------------------------------------- persistence

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        BlockPos tablePos = tablePos();
        if (tablePos != null) {
            tag.putBoolean("HasTable", true);
            tag.putInt("TableX", tablePos.getX());
            tag.putInt("TableY", tablePos.getY());
            tag.putInt("TableZ", tablePos.getZ());
        }
        if (ownerId != null) {
            tag.putUUID("OwnerId", ownerId);
        }
        tag.putString("ToolTier", toolTier.name());
        if (held) tag.putBoolean("Held", true);
        if (clutchWater != null) {
            tag.putInt("ClutchX", clutchWater.getX());
            tag.putInt("ClutchY", clutchWater.getY());
            tag.putInt("ClutchZ", clutchWater.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.getBoolean("HasTable")) {
            entityData.set(DATA_TABLE, Optional.of(new BlockPos(
                    tag.getInt("TableX"), tag.getInt("TableY"), tag.getInt("TableZ"))));
        } else {
            entityData.set(DATA_TABLE, Optional.empty());
        }
        this.ownerId = tag.hasUUID("OwnerId") ? tag.getUUID("OwnerId") : null;
        // The tier is read back from its enum name; orders and clutch timers are not stored.
        this.toolTier = ToolTier.byName(tag.getString("ToolTier"));
        this.held = tag.getBoolean("Held");
        // Stats are reapplied because the attribute base value follows the tier read from the tag.
        applyTierStats();
        // orders are not saved; placed clutch water is, so it still gets picked up after a reload
        clutchWater = tag.contains("ClutchX")
                ? new BlockPos(tag.getInt("ClutchX"), tag.getInt("ClutchY"), tag.getInt("ClutchZ"))
                : null;
        // The pickup timer starts over after a reload.
        clutchTicks = 0;
    }
}
