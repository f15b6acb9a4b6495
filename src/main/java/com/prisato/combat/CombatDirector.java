package com.prisato.combat;

import com.prisato.entity.WorkerEntity;
import com.prisato.entity.order.AttackMoveOrder;
import com.prisato.util.Perf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps track of squads and posts, issues group orders, and updates the squads
 * every few ticks from {@link #tick}.
 */
public final class CombatDirector {

    /**
     * Insertion order is kept so squads are updated, and posts and escorts listed, in the order
     * they were made.
     */
    private static final Map<Integer, Squad> SQUADS = new LinkedHashMap<>();
    /**
     * Ids only grow and are shared by squads and posts, so an id is never reused while the game
     * runs.
     */
    private static int nextId = 1;

    public static final int ORDER_HOLD = 0;
    public static final int ORDER_CHARGE = 1;
    public static final int ORDER_ADVANCE = 2;
    public static final int ORDER_FALL_BACK = 3;
    public static final int ORDER_FOLLOW = 4;
    public static final int ORDER_DISMISS = 5;
    public static final int ORDER_ARRANGE = 6;
    public static final int ORDER_FIRE = 7;
    public static final int ORDER_FACE = 8;

    private CombatDirector() {}

    /** Order soldiers to a point as a new squad with the given shape and facing.
     *  {@code queue} appends the order after their current ones instead of
     *  replacing them. {@code march} makes the soldiers walk rather than run.
     *  Re-ordering exactly the members of an existing shaped squad (without
     *  queueing) moves that squad instead of making a new one. Returns the squad. */
    public static Squad command(ServerLevel level, List<WorkerEntity> workers, BlockPos point,
                                int style, Formation.Type type, int spacing, int width, int facing,
                                boolean queue, boolean march) {
        // An abreast of 0 falls below the threshold of 3, so the overload leaves the squad's
        // default width.
        return command(level, workers, point, style, type, spacing, width, 0, facing, queue, march);
    }

    /** As above, but {@code abreast} (0 = default) sets how many stand side by
     *  side; values below 3 are ignored. */
    public static Squad command(ServerLevel level, List<WorkerEntity> workers, BlockPos point,
                                int style, Formation.Type type, int spacing, int width,
                                int abreast, int facing, boolean queue, boolean march) {
        // An empty group gives null rather than a squad with no members.
        if (workers.isEmpty()) return null;
        Vec3 dest = Vec3.atBottomCenterOf(point);

        // A queued order never reuses a squad, and an order with no shape always makes a new one.
        if (!queue && type != null) {
            Squad whole = wholeSquad(workers);
            if (whole != null && whole.type() != null) {
                // Re-ordering the same squad: move and re-arrange it in place.
                whole.moveTo(dest, facing, !march, null, whole.spacingIndex(), abreast);
                return whole;
            }
        }

        // Roles are split using each soldier's distance to the point.
        double[] dist = new double[workers.size()];
        for (int i = 0; i < dist.length; i++) {
            dist[i] = Math.hypot(workers.get(i).getX() - dest.x, workers.get(i).getZ() - dest.z);
        }
        // The distances line up with the worker list, so roles[i] belongs to workers.get(i).
        Formation.Role[] roles = Formation.split(workers.size(), style, dist);

        // The squad's run flag is the inverse of march.
        Squad squad = new Squad(nextId++, level.dimension(), dest, style, type, spacing, width,
                facing, !march, level.getGameTime());
        if (abreast >= 3) squad.widen(abreast);
        for (int i = 0; i < workers.size(); i++) {
            WorkerEntity w = workers.get(i);
            squad.add(w.getUUID(), roles[i]);
            AttackMoveOrder order = new AttackMoveOrder(squad);
            // A queued order runs after the current ones; a plain order replaces them.
            if (queue) w.queueOrder(order); else w.setOrder(order);
        }
        SQUADS.put(squad.id(), squad);
        return squad;
    }

    /** Form the picked soldiers up around {@code player} in the given shape and
     *  make the squad escort him. {@code guard} makes them guard him; without it
     *  they move as a march. Returns the squad, or null if the group was empty. */
    public static Squad escort(ServerLevel level, ServerPlayer player, List<WorkerEntity> workers,
                               Formation.Type type, int spacing, int width, boolean guard) {
        if (workers.isEmpty()) return null;
        Vec3 look = player.getLookAngle();
        double[] p = Escort.point(type, player.getX(), player.getZ(), look.x, look.z, workers.size());
        // Adding 360 before the modulo keeps a negative atan2 result in 0 to 359; a look of (0,
        // -1) gives -90, then 270.
        int facing = (int) Math.round(Math.toDegrees(Math.atan2(look.z, look.x)) + 360.0) % 360;
        Squad s = command(level, workers,
                BlockPos.containing(p[0], player.getY(), p[1]),
                Formation.STYLE_MIXED, type, spacing, width, facing, false, !guard);
        if (s != null) s.escort(player.getUUID(), guard);
        return s;
    }

    /** The live squad of a worker's current attack-move order, or null. */
    public static Squad squadOf(WorkerEntity w) {
        // An order whose squad has ended counts as no squad, so callers never act through a dead
        // squad.
        return w.currentOrder() instanceof AttackMoveOrder order && !order.squad().ended()
                ? order.squad() : null;
    }

    /* ----- Orders from the UI ---------------------------------------------- */

    /** Order picked soldiers from a UI button. {@code order} is an {@code ORDER_*}
     *  code; its setting travels in {@code arg}. Orders other than dismiss and
     *  follow act through one squad, so soldiers not already forming exactly one
     *  squad are regrouped first. Returns a sentence for the chat bar. */
    public static String order(ServerLevel level, ServerPlayer player, List<WorkerEntity> workers,
                               int order, int arg, int style, Formation.Type shape, int spacing,
                               int width, int cameraFacing) {
        // This is the reply to the player, not an error, and no order is issued.
        if (workers.isEmpty()) return "None of the selected workers can take orders.";

        if (order == ORDER_DISMISS) {
            int n = 0;
            for (WorkerEntity w : workers) {
                Squad sq = squadOf(w);
                // Area posts are skipped, so a dismiss never pulls a soldier off a post.
                if (sq == null || sq.isArea()) continue;
                w.clearOrders();
                n++;
            }
            return n == 0 ? "They were not in a formation."
                    : "Dismissed: " + n + (n == 1 ? " worker goes" : " workers go") + " back to work.";
        }
        if (order == ORDER_FOLLOW) {
            escort(level, player, workers, shape, spacing, width, true);
            return "Following you (and guarding you).";
        }

        // All other orders act through a single squad covering the whole group.
        Squad whole = wholeSquad(workers);
        if (whole == null) {
            // The group is regrouped only when no single squad already covers exactly these
            // workers.
            whole = regroup(level, workers, style, shape, spacing, width, cameraFacing);
            if (whole == null) return "Could not form them up.";
        }
        String said = switch (order) {
            case ORDER_HOLD -> "Hold here.";
            case ORDER_CHARGE -> "Charge!";
            case ORDER_ADVANCE -> "Advance.";
            case ORDER_FALL_BACK -> "Fall back.";
            case ORDER_ARRANGE -> {
                // The low byte of arg holds the shape index plus one, so 0 means no shape; bits 8
                // and 9 hold the spacing, and 0 there reads as tight.
                int t = (arg & 0xff) - 1;
                yield "Formation: " + (t < 0 ? "none"
                        : Formation.Type.values()[Math.min(Formation.Type.values().length - 1, t)].label()
                        + (((arg >> 8) & 3) == 0 ? " (tight)" : "")) + ".";
            }
            case ORDER_FIRE -> arg == 0 ? "Hold fire." : "Fire at will.";
            case ORDER_FACE -> arg < 0 ? "Face the enemy." : "Facing set.";
            default -> "";
        };
        // This only adds to the reply; the charge or advance is issued either way.
        if ((order == ORDER_CHARGE || order == ORDER_ADVANCE)
                && !enemiesNear(level, workers, whole.anchor())) {
            said += " No enemies in sight yet - they will go as soon as one shows up."
                    + " (Unmarked soldiers count as neutral: mark them Hostile with the Mark tool.)";
        }
        switch (order) {
            case ORDER_HOLD -> whole.hold();
            case ORDER_CHARGE -> whole.charge();
            case ORDER_ADVANCE -> whole.advance();
            case ORDER_FALL_BACK -> whole.fallBack(10);
            case ORDER_FIRE -> whole.setHoldFire(arg == 0);
            case ORDER_ARRANGE -> {
                int t = (arg & 0xff) - 1;
                Formation.Type type = t >= 0 && t < Formation.Type.values().length
                        ? Formation.Type.values()[t] : null;
                whole.rearrange(type, (arg >> 8) & 3);
            }
            // A negative arg means face the enemy (-1); any other value is reduced to 0 to 359
            // degrees.
            case ORDER_FACE -> whole.face(arg < 0 ? -1 : arg % 360);
            default -> {}
        }
        return said;
    }

    /** Whether anything the group would fight stands near {@code at}, so the reply
     *  can explain that a charge or advance waits for an enemy to show up. */
    private static boolean enemiesNear(ServerLevel level, List<WorkerEntity> workers, Vec3 at) {
        // The first worker stands in for the whole group when judging who counts as hostile.
        WorkerEntity any = workers.get(0);
        // The search box reaches 30 blocks across and 12 blocks up or down around the anchor.
        return !level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(30, 12, 30),
                e -> Hostiles.targetable(any, e, Hostiles.Stance.SWEEPING)).isEmpty();
    }

    /* ----- Drag order: reuse the picked group's formation ------------------ */

    /** Send the picked group to a point as a new formation copying the shape of
     *  the one most of them stand in. Returns false when fewer than two are
     *  picked or none of them is in a shaped formation. */
    public static boolean moveAsFormation(ServerLevel level, List<WorkerEntity> workers, BlockPos point) {
        // Areas and escorts do not count as formations to copy.
        Map<Squad, Integer> votes = new HashMap<>();
        for (WorkerEntity w : workers) {
            Squad s = squadOf(w);
            if (s != null && !s.isArea() && s.escortOf() == null && s.type() != null) votes.merge(s, 1, Integer::sum);
        }
        // Once votes is not empty, from below is always set, because every count is at least 1.
        if (votes.isEmpty() || workers.size() < 2) return false;
        Squad from = null;
        int best = 0;
        for (var e : votes.entrySet()) if (e.getValue() > best) { best = e.getValue(); from = e.getKey(); }
        command(level, workers, point, from.style(), from.type(),
                from.spacingIndex(), 1, from.abreast(), -1, false, true);
        return true;
    }

    /** Make the picked group focus a target as a formation. A squad covering the
     *  whole group is reused; otherwise, if any of them is in a shaped formation
     *  and at least two are picked, they are regrouped into one first. Returns
     *  false when no shaped formation can be used. */
    public static boolean attackAsFormation(ServerLevel level, List<WorkerEntity> workers,
                                            LivingEntity target) {
        Squad whole = wholeSquad(workers);
        if (whole == null) {
            boolean any = false;
            for (WorkerEntity w : workers) {
                Squad s = squadOf(w);
                if (s != null && !s.isArea() && s.escortOf() == null && s.type() != null) { any = true; break; }
            }
            if (!any || workers.size() < 2) return false;
            // Here the regroup always uses style 3, a line, spacing 1, width 1 and camera facing
            // 0; a voted squad's shape still takes priority inside regroup.
            whole = regroup(level, workers, Formation.STYLE_MIXED, Formation.Type.LINE, 1, 1, 0);
            if (whole == null) return false;
        }
        // A squad may cover the group and still have no shape; focusing needs a shape.
        if (whole.type() == null) return false;
        whole.focus(target);
        return true;
    }

    /** The single squad covering exactly the picked workers, or null. */
    public static Squad wholeSquad(List<WorkerEntity> workers) {
        Squad first = null;
        Set<UUID> ids = new HashSet<>();
        for (WorkerEntity w : workers) {
            Squad sq = squadOf(w);
            // Areas and escort squads take their own orders.
            if (sq == null || sq.isArea() || sq.escortOf() != null || (first != null && sq != first)) return null;
            first = sq;
            ids.add(w.getUUID());
        }
        // Every member of the squad must be picked; picking only part of a squad gives null. An
        // empty list also gives null.
        return first != null && ids.containsAll(first.memberIds()) ? first : null;
    }

    /** Draw a scattered group into one new squad where it stands, holding and
     *  facing the enemy. */
    private static Squad regroup(ServerLevel level, List<WorkerEntity> workers, int style,
                                 Formation.Type shape, int spacing, int width, int cameraFacing) {
        // The shape comes from the squad most of them belong to, else from the given shape.
        Map<Squad, Integer> votes = new HashMap<>();
        double cx = 0, cy = 0, cz = 0;
        for (WorkerEntity w : workers) {
            Squad sq = squadOf(w);
            // Unlike the checks in moveAsFormation, escort squads and shapeless squads still get
            // votes here.
            if (sq != null && !sq.isArea()) votes.merge(sq, 1, Integer::sum);
            cx += w.getX(); cy += w.getY(); cz += w.getZ();
        }
        int n = workers.size();
        // The centroid includes Y, so the new squad is anchored at the group's average height.
        // This divides by n, which callers keep from being zero.
        Vec3 at = new Vec3(cx / n, cy / n, cz / n);
        Squad from = null;
        int best = 0;
        // On a tie, the winner depends on HashMap order.
        for (var e : votes.entrySet()) if (e.getValue() > best) { best = e.getValue(); from = e.getKey(); }
        Formation.Type type = from != null && from.type() != null ? from.type() : shape;
        if (type == null) type = Formation.Type.LINE;
        // Keep that squad's facing if there is one, else face the camera's way.
        double ffx, ffz;
        if (from != null) { ffx = from.facingX(); ffz = from.facingZ(); }
        else {
            ffx = Math.cos(Math.toRadians(cameraFacing));
            ffz = Math.sin(Math.toRadians(cameraFacing));
        }
        int facing = (int) Math.round(
                Math.toDegrees(Math.atan2(ffz, ffx)) + 360) % 360;
        Squad formed = command(level, workers, BlockPos.containing(at),
                style, type, spacing, width, facing, false, false);
        if (formed != null) {
            // Start the drill where they stand, facing as before.
            formed.startAt(at, ffx, ffz);
            formed.hold();
            // Facing -1 means face the enemy, the same code ORDER_FACE uses.
            formed.face(-1);
            if (from != null) formed.setHoldFire(from.holdFire());
        }
        return formed;
    }

    /** Live formations in this level whose first living member belongs to the
     *  table at {@code tablePos}. */
    public static List<Squad> formationsOf(ServerLevel level, BlockPos tablePos) {
        List<Squad> out = new ArrayList<>();
        for (Squad squad : SQUADS.values()) {
            if (squad.ended() || squad.isArea()) continue;
            if (squad.dimension() != level.dimension()) continue;
            // Only squads with a shape, a persistent order or an escort count.
            if (squad.type() == null && !squad.persistent() && squad.escortOf() == null) continue;
            for (UUID id : squad.memberIds()) {
                // Members that are unloaded or dead are skipped, so ownership passes to the next
                // living member.
                if (level.getEntity(id) instanceof WorkerEntity w && w.isAlive()) {
                    // The squad belongs to the table of its first living member.
                    if (tablePos.equals(w.tablePos())) out.add(squad);
                    break;
                }
            }
        }
        return out;
    }

    /** When each worker last had a failure noted, by game time. */
    private static final Map<UUID, Long> FAILED = new HashMap<>();
    /** How long, in ticks, a noted failure counts as recent. */
    private static final long FAILED_FOR = 20L * 60L;

    /** Drop a worker from a post and, if their current order still belongs to
     *  that post, clear it. */
    public static void dismiss(Squad post, UUID worker, ServerLevel level) {
        post.leave(worker);
        if (level.getEntity(worker) instanceof WorkerEntity w
                && w.currentOrder() instanceof AttackMoveOrder o && o.squad() == post) {
            w.clearOrders();
        }
    }

    public static void noteFailure(UUID worker, long now) { FAILED.put(worker, now); }

    /** Whether a failure was noted for this worker within {@link #FAILED_FOR} ticks. */
    public static boolean recentlyFailed(UUID worker, long now) {
        Long at = FAILED.get(worker);
        return at != null && now - at < FAILED_FOR;
    }

    /* ----- Fixed posts ----------------------------------------------------- */

    /** Area posts by a key chosen by the caller. */
    private static final Map<String, Squad> POSTS = new LinkedHashMap<>();

    public static Squad post(String key) {
        Squad s = POSTS.get(key);
        return s == null || s.ended() ? null : s;
    }

    /** A new area post registered under {@code key}. The caller fills it. */
    public static Squad newPost(String key, ServerLevel level,
                                double minX, double minZ, double maxX, double maxZ, double groundY,
                                GuardPlan.Settings settings) {
        Squad s = Squad.area(nextId++, level.dimension(),
                minX, minZ, maxX, maxZ, groundY, settings, level.getGameTime());
        SQUADS.put(s.id(), s);
        POSTS.put(key, s);
        return s;
    }

    /** Add workers to a post, making about 35% of its members archers and the
     *  rest melee. */
    public static void reinforce(Squad post, List<WorkerEntity> workers) {
        int archers = 0;
        for (UUID id : post.memberIds()) {
            Squad.Member m = post.member(id);
            if (m != null && m.role == Formation.Role.RANGED) archers++;
        }
        for (WorkerEntity w : workers) {
            // The target counts the newcomer. With 4 members and no archers, round(5 × 0.35) = 2,
            // so this worker becomes an archer.
            boolean ranged = archers < Math.round((post.size() + 1) * 0.35);
            post.add(w.getUUID(), ranged ? Formation.Role.RANGED : Formation.Role.MELEE);
            if (ranged) archers++;
            w.setOrder(new AttackMoveOrder(post));
        }
    }

    /** Remove a post and clear the orders of members still assigned to it. */
    public static void release(String key, ServerLevel level) {
        Squad post = POSTS.remove(key);
        if (post == null) return;
        for (UUID id : post.memberIds()) {
            if (level.getEntity(id) instanceof WorkerEntity w
                    && w.currentOrder() instanceof AttackMoveOrder o && o.squad() == post) {
                w.clearOrders();
            }
        }
        // Removing the post from SQUADS stops it from being updated, even though it is never
        // marked ended.
        SQUADS.remove(post.id());
    }

    /** Release every post whose key starts with {@code prefix}, except the keys kept. */
    public static void releaseExcept(String prefix, Set<String> keep,
                                     ServerLevel level) {
        // The keys are copied first, because release removes entries from POSTS.
        for (String key : new ArrayList<>(POSTS.keySet())) {
            if (key.startsWith(prefix) && !keep.contains(key)) release(key, level);
        }
    }

    /** Every member of the live squads escorting {@code player}; sets
     *  {@code anyGuard[0]} when one of them is a guard. Empty when nobody is
     *  escorting. */
    public static List<UUID> escortWorkers(UUID player, boolean[] anyGuard) {
        List<UUID> found = new ArrayList<>();
        for (Squad s : SQUADS.values()) {
            if (!s.ended() && player.equals(s.escortOf())) {
                found.addAll(s.memberIds());
                // Members of every escorting squad are collected, so a worker in two such squads
                // can appear twice.
                if (s.isGuard() && anyGuard != null && anyGuard.length > 0) anyGuard[0] = true;
            }
        }
        return found;
    }

    public static void tick(MinecraftServer server) {
        if (SQUADS.isEmpty()) return;
        // Squads are updated only every fifth server tick.
        if (server.getTickCount() % 5 != 0) return;
        long t0 = Perf.start();
        try { think(server); } finally { Perf.stop("squads and guards", t0); }
    }

    private static void think(MinecraftServer server) {
        // Old failure notes are pruned once a minute; the overworld clock is the time used for
        // every note.
        if (server.getTickCount() % 1200 == 0) {
            long now = server.overworld().getGameTime();
            FAILED.values().removeIf(at -> now - at >= FAILED_FOR);
        }
        // The map is copied because ended squads are removed from SQUADS while it is being walked.
        for (Squad squad : new ArrayList<>(SQUADS.values())) {
            ServerLevel level = server.getLevel(squad.dimension());
            // A squad whose dimension is not loaded is dropped along with any post entry pointing
            // at it.
            if (level == null) { SQUADS.remove(squad.id()); POSTS.values().remove(squad); continue; }
            squad.update(level);
            if (squad.ended()) { SQUADS.remove(squad.id()); POSTS.values().remove(squad); }
        }
    }

    public static void clear() {
        SQUADS.clear();
        POSTS.clear();
        FAILED.clear();
    }
}
