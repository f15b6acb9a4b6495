package com.prisato.task;

import com.prisato.Config;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.entity.WorkerActions;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.order.FishOrder;
import com.prisato.util.Alerts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;

/**
 * Fishing zones: finds dry stands beside open water inside each zone,
 * keeps the zones' status up to date and hands free workers the
 * nearest unclaimed stand.
 *
 * A fishing zone is never "some water": it is open water with ground
 * next to it that a worker can stand on, and only that.
 */
public final class Fishing {

    /** Where a fisherman stands and what he casts at. */
    public record Spot(BlockPos stand, BlockPos water) {}

    private record Cached(long at, List<Spot> spots) {}

    private static final Map<String, Cached> SPOTS = new HashMap<>();
    /** Stands that are not reachable, with the tick each may be
     * tried again: otherwise a fisherman who can see a lake he can
     * never step into re-tries it forever. */
    private static final Map<Long, Long> BAD = new HashMap<>();
    private static final Map<BlockPos, Long> NEXT_LOOK = new HashMap<>();

    /** Upper bound on the stands collected for one zone per survey. */
    private static final int MAX_SPOTS = 256;

    private Fishing() {}

    static void clear() {
        SPOTS.clear();
        BAD.clear();
        NEXT_LOOK.clear();
    }

    public static void markBad(BlockPos stand, long now) {
        // The map is pruned of expired entries only once it holds more than 512, so expired stands
        // may linger until then.
        if (BAD.size() > 512) BAD.values().removeIf(until -> until < now);
        // A bad stand is skipped for 1200 ticks, then offered again.
        BAD.put(stand.asLong(), now + 1200);
    }

    private static String key(CommandTableBlockEntity table, AutoZone zone) {
        return table.getBlockPos().asLong() + "#" + zone.id();
    }

    private static boolean wet(ServerLevel level, BlockPos p) {
        return level.getFluidState(p).is(FluidTags.WATER) && level.getFluidState(p).isSource();
    }

    /** Source water with air above it and open sky overhead. */
    private static boolean openWater(ServerLevel level, BlockPos p) {
        return wet(level, p) && level.getBlockState(p.above()).isAir()
                && level.canSeeSky(p.above());
    }

    /** A spot is only good while both its ends are loaded and its
     * target is still open water. */
    public static boolean valid(ServerLevel level, Spot spot) {
        return level.hasChunkAt(spot.stand()) && level.hasChunkAt(spot.water())
                && openWater(level, spot.water());
    }

    /** Every stand from which {@code zone}'s water can be fished.
     * @return a Spot list; empty if the zone has no shore to fish
     * from. */
    static List<Spot> spots(ServerLevel level, CommandTableBlockEntity table,
            AutoZone zone, long now) {
        String key = key(table, zone);
        Cached cached = SPOTS.get(key);
        // A survey is reused for 1200 ticks, but an empty one only for 400, so a zone that comes
        // into reach or gains water is noticed sooner.
        if (cached != null && now - cached.at < (cached.spots.isEmpty() ? 400 : 1200))
            return cached.spots;
        List<Spot> found = new ArrayList<>();
        int y0 = zone.min().getY();
        for (int x = zone.min().getX(); x <= zone.max().getX(); x++) {
            for (int z = zone.min().getZ(); z <= zone.max().getZ(); z++) {
                // Columns whose chunk is not loaded are skipped rather than read, so a survey of a
                // half-loaded zone can come back short or empty and is then cached like any other.
                if (!level.hasChunkAt(new BlockPos(x, y0, z))) continue;
                // Scans from two above the zone's floor down to three below; the first dry,
                // two-high opening on a collidable, non-water floor ends the column whether or not
                // it yields a spot, so each column gives at most one stand.
                for (int y = y0 + 2; y >= y0 - 3; y--) {
                    BlockPos stand = new BlockPos(x, y, z);
                    if (!WorkerActions.passable(level, stand)
                            || !WorkerActions.passable(level, stand.above())
                            || level.getFluidState(stand).is(FluidTags.WATER)) continue;
                    if (level.getBlockState(stand.below()).getCollisionShape(level,
                                    stand.below()).isEmpty()
                            || level.getFluidState(stand.below()).is(FluidTags.WATER)) continue;
                    Spot spot = spotAt(level, stand);
                    if (spot != null) {
                        found.add(spot);
                        // Stops at MAX_SPOTS and caches the partial list, so very large zones are
                        // fished only from the columns scanned first, lowest x then lowest z.
                        if (found.size() >= MAX_SPOTS) {
                            SPOTS.put(key, new Cached(now, found));
                            return found;
                        }
                    }
                    break;
                }
            }
        }
        SPOTS.put(key, new Cached(now, found));
        return found;
    }

    /** If {@code stand} has a two-deep strip of open water beside it,
     * the first such strip found; otherwise null. */
    private static Spot spotAt(ServerLevel level, BlockPos stand) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // The water is one block down and one across, at the level of the stand's floor, so
            // the stand sits on the shore just above it.
            BlockPos w = stand.below().relative(d);
            if (!level.hasChunkAt(w) || !openWater(level, w)) continue;
            BlockPos far = w.relative(d);
            if (!openWater(level, far)) continue;
            // The strip needs a little breadth across it, so a fisherman
            // is not squeezed onto a single aimable lane.
            for (Direction e : new Direction[] { d.getClockWise(), d.getCounterClockWise() }) {
                // Needs a 2x2 square of open water: the strip plus one parallel column to either
                // side. The spot aims at the far block of the strip.
                if (openWater(level, w.relative(e)) && openWater(level, far.relative(e)))
                    return new Spot(stand.immutable(), far.immutable());
            }
        }
        return null;
    }

    /** Keep every enabled fishing zone's status current, and warn the
     * owner about zones with no shore to fish from. */
    static void tick(ServerLevel level, CommandTableBlockEntity table, long now) {
        if (!Config.FISHING_ENABLED.get()) return;
        BlockPos pos = table.getBlockPos();
        // Status checks run at most once per 20 ticks per table.
        if (now < NEXT_LOOK.getOrDefault(pos, 0L)) return;
        NEXT_LOOK.put(pos, now + 20);

        List<AutoZone> zones = null;
        for (AutoZone zone : table.zones()) {
            if (zone.kind() != AutoZone.Kind.FISH || !zone.enabled()) continue;
            if (zones == null) zones = new ArrayList<>();
            zones.add(zone);
        }
        if (zones == null) return;

        Map<Integer, Integer> fishers = fishers(level, table);
        for (AutoZone zone : zones) {
            // Only survey zones whose centre and corners are loaded.
            BlockPos centre = new BlockPos((zone.min().getX() + zone.max().getX()) / 2,
                    zone.min().getY(), (zone.min().getZ() + zone.max().getZ()) / 2);
            if (!level.hasChunkAt(centre) || !level.hasChunkAt(zone.min())
                    || !level.hasChunkAt(zone.max())) {
                // Status 4 marks a zone whose centre or a corner is unloaded; it is not surveyed
                // that round.
                zone.setStatus(4);
                continue;
            }
            if (spots(level, table, zone, now).isEmpty()) {
                zone.setStatus(9);
                if (table.getOwner() != null) {
                    String label = zone.name().isEmpty()
                            ? "Fishing zone " + zone.id() : zone.name();
                    // The alert key is per table and zone, and Alerts is given 6000, so the
                    // warning is not repeated every 20-tick check.
                    Alerts.tell(level, table.getOwner(), "nofish" + key(table, zone), 6000,
                            label + " has no shore to fish from: it needs open water "
                                    + "(at least 2x2) with ground beside it.");
                }
            } else {
                // Working while somebody fishes it, otherwise idle.
                zone.setStatus(fishers.getOrDefault(zone.id(), 0) > 0 ? 1 : 2);
            }
        }
    }

    private static Map<Integer, Integer> fishers(ServerLevel level, CommandTableBlockEntity table) {
        Map<Integer, Integer> count = new HashMap<>();
        for (WorkerEntity w : table.loadedWorkers(level)) {
            if (w.currentOrder() instanceof FishOrder fo)
                count.merge(fo.zoneId(), 1, Integer::sum);
        }
        return count;
    }

    /** The fishing pass for one table in one tick, reserving stands as
     * they are taken. */
    public static final class Crew {
        private final ServerLevel level;
        private final CommandTableBlockEntity table;
        private final long now;
        private final Map<Integer, Integer> fishers;
        /**
         * Stand positions already claimed, packed with asLong; seeded from workers holding a
         * FishOrder so two workers never get the same stand within one pass.
         */
        private final Set<Long> taken = new HashSet<>();

        Crew(ServerLevel level, CommandTableBlockEntity table, long now) {
            this.level = level;
            this.table = table;
            this.now = now;
            this.fishers = Fishing.fishers(level, table);
            for (WorkerEntity w : table.loadedWorkers(level)) {
                if (w.currentOrder() instanceof FishOrder fo)
                    taken.add(fo.spot().stand().asLong());
            }
        }

        /** Give {@code worker} the nearest free stand of any zone with
         * capacity left. */
        public boolean tryAssign(WorkerEntity worker) {
            if (!worker.isAvailable()) return false;
            Spot best = null;
            AutoZone bestZone = null;
            double bestDistance = Double.MAX_VALUE;
            for (AutoZone zone : table.zones()) {
                if (zone.kind() != AutoZone.Kind.FISH || !zone.enabled()) continue;
                List<Spot> spots = Fishing.spots(level, table, zone, now);
                // Zones already at their fisher cap take nobody else.
                if (fishers.getOrDefault(zone.id(), 0) >= FishPlan.maxFishers(spots.size()))
                    continue;
                for (Spot s : spots) {
                    if (taken.contains(s.stand().asLong())) continue;
                    if (BAD.getOrDefault(s.stand().asLong(), 0L) > now) continue;
                    // Distance is squared and measured to the stand's block centre in x and z;
                    // only the order matters.
                    double d = worker.distanceToSqr(s.stand().getX() + 0.5,
                            s.stand().getY(), s.stand().getZ() + 0.5);
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = s;
                        bestZone = zone;
                    }
                }
            }
            // Only the nearest candidate is checked for validity; if it has gone bad, nobody is
            // assigned this call rather than falling back to the next one.
            if (best == null || !valid(level, best)) return false;
            worker.setOrder(new FishOrder(bestZone.id(), best));
            taken.add(best.stand().asLong());
            // Keeps the per-zone count current so later calls in the same pass respect the cap.
            fishers.merge(bestZone.id(), 1, Integer::sum);
            return true;
        }
    }

    /** A fishing crew for this tick, or null if fishing is off or the
     * table has no enabled fishing zone. */
    static Crew crew(ServerLevel level, CommandTableBlockEntity table, long now) {
        if (!Config.FISHING_ENABLED.get()) return null;
        for (AutoZone zone : table.zones()) {
            if (zone.kind() == AutoZone.Kind.FISH && zone.enabled())
                return new Crew(level, table, now);
        }
        return null;
    }
}
