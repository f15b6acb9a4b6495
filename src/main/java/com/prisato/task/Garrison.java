package com.prisato.task;

import com.prisato.Config;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.combat.CombatDirector;
import com.prisato.combat.Formation;
import com.prisato.combat.Hostiles;
import com.prisato.combat.Sight;
import com.prisato.combat.Squad;
import com.prisato.entity.WorkerEntity;
import com.prisato.util.Alerts;
import com.prisato.util.Perf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Base defence: each table watches the ground around it, and when
 * hostiles are there, warns its faction and sends the nearest colonists
 * against them as a squad.
 */
final class Garrison {

    private static final Map<BlockPos, Squad> ACTIVE = new HashMap<>();
    private static final Map<BlockPos, Long> NEXT_LOOK = new HashMap<>();

    /** Ticks between scans for hostiles. */
    private static final int LOOK_EVERY = 40;

    /** A small garrison: an undersupplied table must not strip a whole
     * colony of its workers to chase down one skeleton. */
    private static final int MAX_CREW = 8;

    private Garrison() {}

    /** Forgets every active squad and scan timer. */
    static void clear() {
        ACTIVE.clear();
        NEXT_LOOK.clear();
    }

    static void tick(ServerLevel level, CommandTableBlockEntity table, long now) {
        if (!Config.DEFEND_BASE.get()) return;
        if (level.getDifficulty() == Difficulty.PEACEFUL) return;

        BlockPos pos = table.getBlockPos();
        // While a table's squad is still running no new scan happens; an ended squad is dropped
        // and the table scans again once its timer allows.
        Squad active = ACTIVE.get(pos);
        if (active != null) {
            if (!active.ended()) return;
            // The previous squad has finished.
            ACTIVE.remove(pos);
        }
        if (now < NEXT_LOOK.getOrDefault(pos, 0L)) return;
        // The timer is set before the scan, so a scan that finds nothing still waits LOOK_EVERY
        // ticks.
        NEXT_LOOK.put(pos, now + LOOK_EVERY);

        long started = Perf.start();
        try {
            respond(level, table, pos);
        } finally {
            Perf.stop("base defence", started);
        }
    }

    private static void respond(ServerLevel level, CommandTableBlockEntity table, BlockPos pos) {
        double radius = Config.DEFEND_BASE_RADIUS.get();
        Vec3 centre = Vec3.atCenterOf(pos);
        Vec3 lookout = centre.add(0, 1.5, 0);

        // Hostiles within the radius count when they are close, when they
        // are after one of our workers, or when the table can see them.
        List<LivingEntity> enemies = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(pos).inflate(radius, 12, radius),
                e -> Hostiles.enemyHere(level, e)
                        && e.distanceToSqr(centre) <= radius * radius
                        && (e.distanceToSqr(centre) <= 8 * 8
                                || e instanceof Mob mob && mob.getTarget() instanceof WorkerEntity
                                || Sight.clear(level, lookout, e)));
        if (enemies.isEmpty()) return;

        if (table.getOwner() != null)
            Alerts.tellFaction(level, table.getOwner(), "attack" + pos.asLong(), 1200,
                    "Hostile creatures are near your Command Table at "
                            + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ".");

        // March on the middle of the hostiles, at the height of the
        // nearest one.
        LivingEntity nearest = enemies.stream().min(Comparator
                .comparingDouble(e -> e.distanceToSqr(centre))).orElse(enemies.get(0));
        // The target is the average x and z of all hostiles with the nearest one's y, e.g.
        // hostiles at x 10 and 20 give x 15.
        double cx = 0, cz = 0;
        for (LivingEntity e : enemies) {
            cx += e.getX();
            cz += e.getZ();
        }
        BlockPos target = BlockPos.containing(cx / enemies.size(), nearest.getY(),
                cz / enemies.size());
        Vec3 where = Vec3.atCenterOf(target);

        List<WorkerEntity> free = new ArrayList<>();
        List<WorkerEntity> busy = new ArrayList<>();
        for (WorkerEntity w : table.loadedWorkers(level)) {
            if (w.isAvailable()) {
                free.add(w);
            } else if (!w.isRecovering() && w.currentJob() != null
                    && w.currentJob().priority() >= 1
                    && w.distanceToSqr(where) <= 40 * 40) {
                // Busy colonists near the fight may be pulled in when too
                // few are free.
                busy.add(w);
            }
        }
        free.sort(Comparator.comparingDouble(w -> w.distanceToSqr(where)));
        busy.sort(Comparator.comparingDouble(w -> w.distanceToSqr(where)));
        // One more for each hostile beyond a base of two, capped at MAX_CREW: three hostiles ask
        // for five colonists.
        int want = Math.min(MAX_CREW, 2 + enemies.size());

        List<WorkerEntity> crew = new ArrayList<>(free.subList(0, Math.min(want, free.size())));
        // Busy colonists only top the crew up to two, never to the full wanted size; e.g. with no
        // free colonists and want of five, at most two busy ones go.
        for (int i = 0; crew.size() < Math.min(2, want) && i < busy.size(); i++)
            crew.add(busy.get(i));
        // With nobody to send, no squad is recorded, so the next scan tries again after LOOK_EVERY
        // ticks.
        if (crew.isEmpty()) return;

        Squad squad = CombatDirector.command(level, crew, target, 3,
                Formation.Type.LINE, 1, 1, -1, false, false);
        // A null squad from the director leaves the table without an active squad, so it scans
        // again on schedule.
        if (squad != null) ACTIVE.put(pos, squad);
    }
}
