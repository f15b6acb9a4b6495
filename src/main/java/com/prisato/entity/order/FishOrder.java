package com.prisato.entity.order;

import com.prisato.Config;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.WorkerTools;
import com.prisato.task.AutoZone;
import com.prisato.task.FishPlan;
import com.prisato.task.Fishing;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Fish from one spot while the zone still wants it: walk to the stand cell on the shore,
 * then cast, wait for a bite (paced by {@link Config#FISHING_SECONDS_PER_CATCH}) and reel in
 * through vanilla's fishing loot table. Ends (DONE) after six catches or when the zone is no
 * longer fishing; a spot that cannot be reached or has lost its water is marked bad.
 */
public class FishOrder implements WorkerOrder {
    private static final int MAX_TICKS = 20 * 300;
    private final int zoneId;
    private final Fishing.Spot spot;
    private final MoveToOrder travel;
    private final Random rnd = new Random();

    private boolean arrived;
    private boolean casting;     // a cast sits in the water, counting down to a bite
    private int ticks;   // total elapsed (MAX_TICKS guard)
    private int wait;
    private int catches;
    private String failReason;

    public FishOrder(int zoneId, Fishing.Spot spot) {
        this.zoneId = zoneId;
        this.spot = spot;
        // keepBlocks is set on the walk to the stand cell; it arrives within 0.7 blocks.
        this.travel = new MoveToOrder(Vec3.atBottomCenterOf(spot.stand()), 0.7).keepBlocks();
    }

    public int zoneId() { return zoneId; }
    public Fishing.Spot spot() { return spot; }

    @Override
    public void start(WorkerEntity worker) {
        WorkerTools.show(worker, new ItemStack(Items.FISHING_ROD));
        travel.start(worker);
    }

    @Override
    public Status tick(WorkerEntity worker) {
        if (++ticks > MAX_TICKS) {
            failReason = "took too long";
            return Status.FAILED;
        }
        if (!(worker.level() instanceof ServerLevel level)) return Status.RUNNING;

        // Checked once a second, not every tick; zone lookups scan the table's zone list.
        if (ticks % 20 == 0 && !wanted(level, worker)) return Status.DONE;

        if (!arrived) {
            Vec3 shore = Vec3.atBottomCenterOf(spot.stand());
            double dx = worker.getX() - shore.x, dz = worker.getZ() - shore.z;
            // Arrival is also accepted by a direct check: within 0.8 blocks horizontally and 1.5
            // vertically. This catches a worker already standing there whose walk has not reported
            // DONE.
            if (dx * dx + dz * dz <= 0.8 * 0.8 && Math.abs(worker.getY() - shore.y) <= 1.5) {
                arrived = true;
                travel.stop(worker);
                worker.getNavigation().stop();
            } else {
                switch (travel.tick(worker)) {
                    case RUNNING -> { return Status.RUNNING; }
                    case DONE -> { arrived = true; worker.getNavigation().stop(); }
                    case FAILED -> {
                        failReason = "could not reach the shore";
                        // Marked with the game time, so a bad spot is recorded with the time it
                        // failed.
                        Fishing.markBad(spot.stand(), level.getGameTime());
                        return Status.FAILED;
                    }
                }
            }
        }

        Vec3 bobber = bobber();
        worker.getLookControl().setLookAt(bobber.x, bobber.y, bobber.z);
        // The water might have been removed since the spot was picked.
        if (ticks % 20 == 0 && !Fishing.valid(level, spot)) {
            failReason = "no water to fish in";
            Fishing.markBad(spot.stand(), level.getGameTime());
            return Status.FAILED;
        }
        if (wait > 0) {
            wait--;
            // The bubbles fire once, 15 ticks before the wait ends, and only during a cast, not
            // during the 20-tick pause after a reel.
            if (casting && wait == 15)    // "the bobber dips" cue, a beat before the bite
                level.sendParticles(ParticleTypes.BUBBLE, bobber.x, bobber.y, bobber.z,
                        6, 0.25, 0, 0.25, 0.02);
            return Status.RUNNING;
        }
        // Wait over: cast if no line is out, otherwise reel in the catch.
        if (!casting) {
            WorkerTools.show(worker, new ItemStack(Items.FISHING_ROD));
            worker.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, worker.blockPosition(), SoundEvents.FISHING_BOBBER_THROW,
                    SoundSource.NEUTRAL, 0.5F, 0.4F / (rnd.nextFloat() * 0.4F + 0.8F));
            // The bite delay comes from the configured seconds per catch and the tool tier's
            // ordinal.
            wait = FishPlan.biteTicks(rnd, Config.FISHING_SECONDS_PER_CATCH.get(),
                    worker.toolTier().ordinal());
            casting = true;
            return Status.RUNNING;
        }
        worker.swing(InteractionHand.MAIN_HAND);
        level.playSound(null, BlockPos.containing(bobber), SoundEvents.FISHING_BOBBER_SPLASH,
                SoundSource.NEUTRAL, 0.25F, 1.0F + (rnd.nextFloat() - rnd.nextFloat()) * 0.4F);
        level.sendParticles(ParticleTypes.FISHING, bobber.x, bobber.y, bobber.z,
                8, 0.2, 0, 0.2, 0.05);
        reel(level, worker, bobber);
        casting = false;
        wait = 20;  // one beat of reeling before the next cast
        // Finishes after the sixth reel, even when the loot roll failed.
        return ++catches >= 6 ? Status.DONE : Status.RUNNING;
    }

    /** The point just above the water cell where the bobber floats. */
    private Vec3 bobber() {
        return new Vec3(spot.water().getX() + 0.5, spot.water().getY() + 0.9, spot.water().getZ() + 0.5);
    }

    /** Is this zone still fishing? (deleted / disabled / toggle off / work paused all end it) */
    private boolean wanted(ServerLevel level, WorkerEntity worker) {
        if (!Config.FISHING_ENABLED.get()) return false;
        CommandTableBlockEntity table = worker.table(level);
        if (table == null || table.workPaused()) return false;
        for (AutoZone z : table.zones())
            if (z.id() == zoneId)
                return z.kind() == AutoZone.Kind.FISH && z.enabled();
        return false;
    }

    private void reel(ServerLevel level, WorkerEntity worker, Vec3 bobber) {
        try {
            LootTable table = level.getServer().reloadableRegistries()
                    .getLootTable(BuiltInLootTables.FISHING);
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, bobber)
                    .withParameter(LootContextParams.TOOL, new ItemStack(Items.FISHING_ROD))
                    .withParameter(LootContextParams.THIS_ENTITY, worker)
                    .withLuck(FishPlan.luck(worker.toolTier().ordinal()))
                    .create(LootContextParamSets.FISHING);
            List<ItemStack> loot = table.getRandomItems(params);
            worker.collectLoot(loot, worker.blockPosition());
        } catch (RuntimeException e) {
            // A broken loot table records a failure reason instead of crashing the tick.
            failReason = "the fishing loot could not be rolled";
        }
    }

    @Override
    public void stop(WorkerEntity worker) {
        // Leaves navigation running; only the shore walk is stopped.
        travel.stop(worker);
    }

    @Override
    public String failureReason() {
        return failReason;
    }

    @Override
    public String describe() {
        return "fish (" + catches + " caught)";
    }
}
