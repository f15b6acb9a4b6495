/*
 * Coordinates a group of worker entities that share one order, recomputing their placement and
 * targets once per call to update. Each update drops members that are gone, dead, no longer on
 * this squad's order, or idle before joining, averages the remaining crew's position, and looks
 * for enemies. A squad with a formation steps its Drill to get one slot per worker; a squad
 * without one scatters the workers in a spiral around the destination. Focus.assign then picks
 * targets, which inReach filters by leash. Area squads branch off to plan perimeter posts and
 * patrols with GuardPlan and Perimeter, and escort squads re-aim at their player each tick.
 */
package com.prisato.combat;

import com.prisato.Config;
import com.prisato.entity.WorkerActions;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.order.AttackMoveOrder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A group of workers under one order: kept in formation, moved, and given targets.
 */
public final class Squad
{
    /**
     * Radius added to the crew's spread when findEnemies sizes its search box, and the longest
     * distance at which collect accepts an enemy by line of sight.
     */
    public static final double SIGHT = 30.0;
    /**
     * Within this distance an enemy counts as seen without line of sight; it is also the arrival
     * radius of a squad without a drill and the danger radius around a guarded player.
     */
    public static final double NEAR = 6.0;
    /**
     * Longest distance from a worker to its recent attacker for that attacker to be counted, and
     * from the crew centre to a charge focus for the focus to be kept.
     */
    public static final double RETALIATE = 80.0;
    /**
     * Melee leash when the squad has no formation type, or while it follows.
     */
    public static final double LEASH = 14.0;

    private static final double AREA = 16.0;
    /** Quiet time after the last enemy before a fighting squad stands down. */
    private static final int HOLD_TICKS = 200;
    private static final int MARCH_HOLD_TICKS = 100;
    /** How long a squad that neither escorts nor holds may last. */
    private static final int LIFETIME = 20 * 60 * 15;
    /** Most enemies considered at once; the nearest are kept. */
    private static final int MAX_ENEMIES = 32;
    /** Leashes around a guarded player. */
    private static final double GUARD_MELEE = 10.0;
    /**
     * Also the box inflation around a guarded player, and the area scan margin used before any
     * plan exists.
     */
    private static final double GUARD_RANGED = 24.0;
    private final int id;
    private final ResourceKey<Level> dimension;
    /**
     * Point being marched to; an escort rewrites it each tick from the player, and an area squad
     * starts with the rectangle's centre.
     */
    private Vec3 dest;
    /**
     * Non-null makes update end the squad whenever this player is offline, dead or in another
     * level.
     */
    private UUID escortOf;
    private boolean guard;
    /** The guarded rectangle as minX, minZ, maxX, maxZ, or null for a marching squad. */
    private double[] rect;
    /**
     * Height used for ground searches and for the vertical bounds of the area scan.
     */
    private double areaY;
    private GuardPlan.Settings guardSettings;
    /**
     * Null until the first replan, so findAreaEnemies falls back to GUARD_RANGED before then.
     */
    private GuardPlan.Plan plan;

    /**
     * Per-worker record that update and the area methods write each tick: where to stand, whom to
     * attack, and how far it may stray.
     */
    public static final class Member
    {
        public final UUID id;
        public final Formation.Role role;
        /**
         * Set by join; until then a member is kept while its worker is busy, but it is dropped
         * once the worker goes idle and is never part of the crew.
         */
        public boolean active;
        /**
         * Where the worker should stand; a charge sets it to null.
         */
        public Vec3 slot;
        /**
         * Entity id of the assigned enemy, or -1 for none.
         */
        public int target = -1;
        /**
         * When non-null, inReach measures the leash from here instead of from the slot or the
         * worker.
         */
        public Vec3 leashCentre;
        public double leash;
        /**
         * Outward facing of the perimeter post assigned in replan.
         */
        public double faceX;
        public double faceZ;
        public boolean patrol;
        /**
         * Waypoints of a patrol, walked back and forth using routeIndex and forward.
         */
        public List<Vec3> path = List.of();
        /**
         * Once set, the next updateArea passes the member to relocate, which clears it again.
         */
        public boolean blocked;
        /**
         * Counts relocate calls since the last replan; after four, a post stops moving and stays
         * where the worker stands.
         */
        public int relocations;
        public int routeIndex;
        public boolean forward = true;
        /**
         * Game tick at which a patrol leaves its waypoint; 0 means it is not waiting.
         */
        public long waitUntil;

        Member(UUID id, Formation.Role role)
        {
            this.id = id;
            this.role = role;
        }
    }

    /**
     * What the squad is doing under its order; label gives the name shown for each value.
     */
    public enum Behavior
    {
        MOVE("Move"),
        ATTACK_MOVE("Attack-move"),
        HOLD("Hold"),
        ADVANCE("Advance"),
        CHARGE("Charge"),
        FOLLOW("Follow");

        private final String label;

        Behavior(String label)
        {
            this.label = label;
        }

        public String label()
        {
            return label;
        }
    }

    /**
     * Crew ids the current area plan was made for; updateArea replans whenever the live crew
     * differs from this set.
     */
    private Set<UUID> planned = new HashSet<>();
    /** What the commander is shown about an area guard. */
    private String summary = "";
    private final int style;
    /**
     * Null means no formation; in that case drill is null too.
     */
    private Formation.Type type;
    /**
     * Whether update searches for enemies and assigns targets.
     */
    private boolean fight;
    /**
     * Turns crew positions into slots and facing; it exists only while type is non-null.
     */
    private Drill drill;
    /**
     * Index 0 to 2 into Formation.SPACING.
     */
    private int spacingIndex;
    private int abreast;
    private Behavior behavior;
    private boolean holdFire;
    /** Whether the squad holds its shape once an order is done instead of ending. */
    private boolean persistent;
    /**
     * Set by fallBack and cleared by other orders; it changes the label and is passed to the
     * drill's configuration.
     */
    private boolean fallingBack;
    /** The nearest enemy group as last seen. */
    private Vec3 enemyFocus;
    /** The shape to reform into after a charge. */
    private Formation.Type chargeShape;

    /** How far from the enemy an advance stops; fixed on first contact. */
    private int advanceStandoff = -1;
    /**
     * Makes the first charge tick reset lastEnemy, so the quiet timer counts from the charge
     * order.
     */
    private boolean freshCharge;
    /**
     * Entity id being charged, or -1 for none.
     */
    private int focusId = -1;
    private final Map<UUID, Member> members = new LinkedHashMap<>();
    private final long born;
    /**
     * Tick an enemy was last seen; it starts at creation so quiet timers never count from zero.
     */
    private long lastEnemy;
    /**
     * Tick the squad first counted as arrived under the current order, or -1.
     */
    private long arrivedAt = -1;
    /** Facing of the formation. */
    private double fx;
    /**
     * Default facing is +Z until startAt or a drill step sets it.
     */
    private double fz = 1;
    private boolean ended;

    /**
     * @param facing degrees, or {@code < 0} for no set facing
     */
    public Squad(int id, ResourceKey<Level> dimension, Vec3 dest, int style, Formation.Type type,
                 int spacing, int width, int facing, boolean fight, long now)
    {
        // Unlike the other clamps, the facing argument is not clamped; any negative value means no
        // pointing.
        this.id = id;
        this.dimension = dimension;
        this.dest = dest;
        this.style = style;
        this.type = type;
        // Any formation type forces fighting, so a formation squad seeks enemies even when fight
        // is false.
        this.fight = fight || type != null;
        // Width is clamped to an index from 0 to 2; a width of 5, for example, uses
        // Formation.WIDTH[2].
        this.abreast = Formation.WIDTH[Math.max(0, Math.min(2, width))];
        // Behaviour follows the argument, not the forced field, so a formation ordered without
        // fighting is MOVE but still finds enemies.
        this.behavior = fight ? Behavior.ATTACK_MOVE : Behavior.MOVE;
        this.persistent = type != null && Config.FORMATIONS_HOLD.get();
        // Degrees become a unit vector with cos on X and sin on Z: 0 gives (1, 0) and 90 gives
        // about (0, 1). A negative value gives (0, 0), which is what face uses to clear pointing.
        double px = facing >= 0 ? Math.cos(Math.toRadians(facing)) : 0;
        double pz = facing >= 0 ? Math.sin(Math.toRadians(facing)) : 0;
        this.drill = type == null ? null
            : new Drill(type, Formation.SPACING[Math.max(0, Math.min(2, spacing))], abreast, px, pz);
        this.spacingIndex = Math.max(0, Math.min(2, spacing));
        this.born = now;
        // Counting quiet time from creation stops a new squad from ending at once for lack of
        // enemies.
        this.lastEnemy = now;
    }

    /** Have the group follow this player, and with {@code guard} fight for them. */
    public void escort(UUID player, boolean guard)
    {
        this.escortOf = player;
        this.guard = guard;
        // Only a guarding escort fights, whatever fight was before, even for a formation squad.
        fight = guard;
        behavior = Behavior.FOLLOW;
    }

    public UUID escortOf() { return escortOf; }
    public boolean isGuard() { return guard; }

    /**
     * A fresh copy in insertion order, so callers can change it without touching the squad.
     */
    public Set<UUID> memberIds() { return new LinkedHashSet<>(members.keySet()); }

    public boolean isArea() { return rect != null; }

    /** A squad that guards a rectangle instead of marching to a point. */
    public static Squad area(int id, ResourceKey<Level> dimension, double minX, double minZ,
                             double maxX, double maxZ, double y, GuardPlan.Settings settings, long now)
    {
        // An area squad starts with mixed style, no formation, middle spacing and width, no
        // facing, and fighting on.
        Squad s = new Squad(id, dimension, new Vec3((minX + maxX) / 2, y, (minZ + maxZ) / 2), Formation.STYLE_MIXED, null, 1, 1, -1, true, now);
        s.rect = new double[] {minX, minZ, maxX, maxZ};
        s.areaY = y;
        s.guardSettings = settings;
        return s;
    }

    public int size() { return members.size(); }

    public String summary() { return summary; }

    public boolean fights() { return fight; }

    /** What it is doing, named for the player. */
    public String doing()
    {
        // Area squads report guard whatever their behaviour field holds.
        if (rect != null) return "guard";
        return switch (behavior)
        {
            case MOVE -> fallingBack ? "fall back" : "march in formation";
            case ATTACK_MOVE -> "move and fight";
            case HOLD -> "hold position";
            case ADVANCE -> "advance";
            case CHARGE -> "charge";
            case FOLLOW -> guard ? "guard you" : "follow you";
        };
    }

    /** Whether members are tied to their formation slots. */
    public boolean anchored()
    {
        // Charging, guarding an area and escorting all free the members from their slots.
        return type != null && behavior != Behavior.CHARGE && rect == null && escortOf == null;
    }

    /** Whether archers may go after enemies on their own. */
    public boolean archersRoam()
    {
        // Because anchored is already false for area squads, the rect check is what keeps area
        // archers from roaming.
        return !anchored() && rect == null;
    }

    // -- standing --------------------------------------------------------------------

    /** Stand where the formation is. */
    public void hold()
    {
        // Setting dest to the anchor stops the march where the shape currently stands instead of
        // where it was heading.
        dest = anchor();
        fallingBack = false;
        behavior = Behavior.HOLD;
        fight = true;
        arrivedAt = -1;
        // Elsewhere in this class configure receives the attack-move flag first and the
        // falling-back flag second; both are off while holding.
        if (drill != null) drill.configure(false, false);
    }

    /** Charge whatever is in sight, remembering the shape to reform into. */
    public void charge()
    {
        // A squad with no formation keeps whatever chargeShape it had before.
        if (type != null) chargeShape = type;
        behavior = Behavior.CHARGE;
        fight = true;
        fallingBack = false;
        // Lets updateCharge restart the quiet timer on the first charge tick, so an old lastEnemy
        // cannot end the charge at once.
        freshCharge = true;
    }

    /** Charge this creature and keep after it. */
    public void focus(LivingEntity target)
    {
        focusId = target.getId();
        charge();
    }

    /** Whether this creature is what the squad is charging, if anything is. */
    public boolean isFocus(int entityId) { return focusId >= 0 && entityId == focusId; }

    /** Widen the formation to this many abreast; fewer than three is ignored. */
    public void widen(int abreast)
    {
        // Values under three return before anything changes, including the stored abreast.
        if (abreast < 3) return;
        this.abreast = abreast;
        if (drill != null)
        {
            Drill old = drill;
            // The new drill keeps the old pointing, and the old spacing through spacingIndex.
            drill = new Drill(type, Formation.SPACING[spacingIndex], abreast, old.pointedX(), old.pointedZ());
            // keep the new drill where the old one stood
            if (old.started()) drill.reset(old.anchorX(), old.anchorZ(), old.facingX(), old.facingZ());
        }
    }

    public boolean ended() { return ended; }

    public int id()
    {
        return id;
    }

    public ResourceKey<Level> dimension()
    {
        return dimension;
    }

    public Vec3 dest()
    {
        return dest;
    }

    public Behavior behavior()
    {
        return behavior;
    }

    /** How it stands, or null when it has no formation. */
    public Formation.Type type()
    {
        return type;
    }

    public boolean holdFire()
    {
        return holdFire;
    }

    /** Whether it holds its shape once the order is complete instead of ending. */
    public boolean persistent()
    {
        return persistent;
    }

    /** Where its shape stands, as distinct from the destination it is marching to. */
    public Vec3 anchor()
    {
        // Uses the drill's anchor on X and Z with dest's height; before the drill starts, the
        // destination itself.
        return drill != null && drill.started()
            ? new Vec3(drill.anchorX(), dest.y, drill.anchorZ())
            : dest;
    }

    public int style()
    {
        return style;
    }

    public int spacingIndex()
    {
        return spacingIndex;
    }

    public int abreast()
    {
        return abreast;
    }

    /** A new order of march for a group that already exists. */
    public void moveTo(Vec3 dest, int facing, boolean fight, Formation.Type type, int spacing,
                       int abreast)
    {
        // A null type or unchanged shape and spacing keeps the current drill; only a real change
        // rebuilds it around the anchor.
        if (type != null && (type != this.type || spacing != spacingIndex))
        {
            rearrange(type, spacing);
        }
        // Widening comes after any rearrange, so the rebuilt drill is widened too.
        if (abreast >= 3 && abreast != this.abreast) widen(abreast);
        this.dest = dest;
        this.fallingBack = false;
        this.arrivedAt = -1;
        // As in the constructor, a squad with a formation keeps fighting even when this order does
        // not.
        this.fight = fight || this.type != null;
        this.behavior = fight ? Behavior.ATTACK_MOVE : Behavior.MOVE;
        // Runs after the rearrange, so the pointing lands on the current drill.
        face(facing);
        if (drill != null) drill.configure(fight, false);
        // Recomputed because a rearrange may have given a squad without formation one.
        persistent = this.type != null && Config.FORMATIONS_HOLD.get();
    }

    /** Close the distance to the enemy and keep the shape. */
    public void advance()
    {
        behavior = Behavior.ADVANCE;
        fight = true;
        fallingBack = false;
        // Clearing the standoff lets update choose it again at the next contact.
        advanceStandoff = -1;
        if (drill != null) drill.configure(false, false);
    }

    /** March backwards, away from the way the formation faces. */
    public void fallBack(double distance)
    {
        // Dest lies distance blocks behind the anchor, opposite the facing: an anchor at (0, 0)
        // facing (0, 1) with distance 10 gives (0, -10).
        Vec3 from = anchor();
        double bx = drill != null ? drill.facingX() : fx;
        double bz = drill != null ? drill.facingZ() : fz;
        dest = new Vec3(from.x - bx * distance, from.y, from.z - bz * distance);
        behavior = Behavior.MOVE;
        fallingBack = true;
        fight = true;
        arrivedAt = -1;
        if (drill != null)
        {
            // Pointing along the old facing keeps the front turned the way it faced while the
            // destination lies behind it.
            drill.point(bx, bz);
            drill.configure(false, true);
        }
    }

    public void setHoldFire(boolean hold)
    {
        this.holdFire = hold;
    }

    /** Point the formation. {@code degrees < 0} clears the pointing. */
    public void face(int degrees)
    {
        // Without a drill the call does nothing, and fx and fz are left as they are.
        if (drill == null) return;
        if (degrees < 0)
        {
            drill.point(0, 0);
        }
        else
        {
            drill.point(Math.cos(Math.toRadians(degrees)), Math.sin(Math.toRadians(degrees)));
        }
    }

    /** Change shape and spacing around where the formation stands. */
    public void rearrange(Formation.Type type, int spacing)
    {
        // Position, facing and pointing are read before the drill is replaced, so the new shape
        // starts where the old one stood.
        Vec3 spot = anchor();
        double bx = drill != null ? drill.facingX() : fx;
        double bz = drill != null ? drill.facingZ() : fz;
        double px = drill != null ? drill.pointedX() : 0;
        double pz = drill != null ? drill.pointedZ() : 0;
        // Spacing is clamped to an index from 0 to 2 before it indexes Formation.SPACING.
        this.spacingIndex = Math.max(0, Math.min(2, spacing));
        this.type = type;
        // Dropping the formation leaves the squad standing on the old anchor instead of marching
        // on to its previous destination.
        if (type == null)
        {
            this.drill = null;
            this.dest = spot;
            return;
        }
        // Unlike moveTo, this sets persistence from the config alone, because type is known to be
        // non-null here.
        persistent = Config.FORMATIONS_HOLD.get();
        this.drill = new Drill(type, Formation.SPACING[spacingIndex], abreast, px, pz);
        this.drill.reset(spot.x, spot.z, bx, bz);
        // The new drill is configured from the behaviour and falling-back state the squad already
        // has.
        this.drill.configure(behavior == Behavior.ATTACK_MOVE, fallingBack);
        // Only a holding squad moves its destination to the anchor; a marching one keeps going.
        if (behavior == Behavior.HOLD) dest = spot;
    }

    /** Place it where the squad was formed, facing the way it was told to. */
    public void startAt(Vec3 pos, double facingX, double facingZ)
    {
        dest = pos;
        // Without a drill only the destination and the facing fields are set.
        if (drill != null) drill.reset(pos.x, pos.z, facingX, facingZ);
        fx = facingX;
        fz = facingZ;
    }

    /** Dissolve it by order. */
    public void end() { ended = true; }

    public double facingX() { return fx; }

    public double facingZ() { return fz; }

    public void add(UUID worker, Formation.Role role)
    {
        // Putting an existing worker again replaces its record with a fresh, inactive one.
        members.put(worker, new Member(worker, role));
    }

    public Member member(UUID worker)
    {
        return members.get(worker);
    }

    /** The worker has taken up the squad's order. */
    public void join(UUID worker)
    {
        Member m = members.get(worker);
        // Workers that were never added are ignored.
        if (m != null) m.active = true;
    }

    public void leave(UUID worker)
    {
        members.remove(worker);
    }

    /** Keep the group in formation, find enemies and give members their targets. */
    public void update(ServerLevel level)
    {
        // An ended squad does no more work.
        if (ended) return;
        long now = level.getGameTime();
        ServerPlayer owner = null;
        if (escortOf != null)
        {
            owner = level.getServer().getPlayerList().getPlayer(escortOf);
            // An escort ends as soon as its player is offline, dead or in another level.
            if (owner == null || !owner.isAlive() || owner.serverLevel() != level)
            {
                ended = true;
                return;
            }
            Vec3 look = owner.getLookAngle();
            // Escort.point returns X and Z for the formation's spot around the player; the height
            // comes from the player.
            double[] spot = Escort.point(type, owner.getX(), owner.getZ(),
                look.x, look.z, members.size());
            dest = new Vec3(spot[0], owner.getY(), spot[1]);
            // The drill points the way the player looks.
            if (drill != null) drill.point(look.x, look.z);
        }

        // drop members that are gone, off this squad's order, or idle before ever joining
        List<WorkerEntity> crew = new ArrayList<>();
        Iterator<Member> it = members.values().iterator();
        while (it.hasNext())
        {
            Member m = it.next();
            // Workers that no longer resolve to a live WorkerEntity in this level are dropped.
            if (!(level.getEntity(m.id) instanceof WorkerEntity w) || !w.isAlive())
            {
                it.remove();
            }
            else if (m.active)
            {
                // An active member whose current order is not an AttackMoveOrder for this squad
                // has moved on and is dropped.
                if (!(w.currentOrder() instanceof AttackMoveOrder o) || o.squad() != this)
                    it.remove();
                else
                    crew.add(w);
            }
            else if (w.isIdle())
            {
                it.remove();
            }
        }
        // Area squads leave here, so the lifetime and empty-squad checks below never end them.
        if (rect != null)
        {
            updateArea(level, crew, now);
            return;
        }
        // LIFETIME is 20 × 60 × 15 = 18000 ticks; only squads that neither escort nor persist run
        // out.
        if (members.isEmpty() || (escortOf == null && !persistent && now - born > LIFETIME))
        {
            ended = true;
            return;
        }
        // Members still waiting to join keep the squad alive, but nothing is placed until one
        // joins.
        if (crew.isEmpty()) return;

        // The crew's average position is the reference for distances, enemy search and stand
        // heights.
        double cx = 0;
        double cy = 0;
        double cz = 0;
        for (WorkerEntity w : crew)
        {
            cx += w.getX();
            cy += w.getY();
            cz += w.getZ();
        }
        Vec3 centre = new Vec3(cx / crew.size(), cy / crew.size(), cz / crew.size());
        double toDest = horizontal(centre, dest);

        // A guard passes its player, which makes findEnemies skip the box scans and look around
        // the player instead.
        List<LivingEntity> enemies = fight
            ? findEnemies(level, crew, centre, guard ? owner : null)
            : List.of();
        if (!enemies.isEmpty()) lastEnemy = now;

        // face the nearest group of enemies rather than the centroid of all of them
        Vec3 enemyMid = enemies.isEmpty() ? null
            : nearestGroup(enemies, drill != null && drill.started()
                ? new Vec3(drill.anchorX(), centre.y, drill.anchorZ()) : centre);
        this.enemyFocus = enemyMid;

        if (behavior == Behavior.CHARGE)
        {
            updateCharge(level, crew, enemies, centre, now);
            return;
        }

        // Advancing only moves the destination while an enemy group is seen.
        if (behavior == Behavior.ADVANCE && enemyMid != null)
        {
            // Computed once per advance: when more than half of all members are ranged the
            // standoff is 16, otherwise 3; for example 3 archers out of 5 gives 6 > 5, so 16.
            if (advanceStandoff < 0)
            {
                // a mostly ranged squad stops further off
                int archers = 0;
                for (Member m : members.values()) archers += m.role == Formation.Role.RANGED ? 1 : 0;
                advanceStandoff = archers * 2 > members.size() ? 16 : 3;
            }
            Vec3 at = anchor();
            double dx = enemyMid.x - at.x;
            double dz = enemyMid.z - at.z;
            double d = Math.hypot(dx, dz);
            // The stand point lies on the line from the anchor to the enemy group, standoff blocks
            // short of the group: an anchor at (0, 0) and enemies at (20, 0) with standoff 3 give
            // (17, 0).
            if (d > advanceStandoff + 1)
            {
                Vec3 stand = new Vec3(enemyMid.x - dx / d * advanceStandoff, centre.y,
                    enemyMid.z - dz / d * advanceStandoff);
                // Shifts of 3 blocks or less leave the destination unchanged.
                if (horizontal(stand, dest) > 3) dest = stand;
            }
        }

        // Without a drill inPlace stays 1, so arrival alone decides whether the squad has settled.
        boolean arrived = false;
        double inPlace = 1;
        if (drill != null)
        {
            // Configured every tick so behaviour changes reach the drill.
            drill.configure(behavior == Behavior.ATTACK_MOVE, fallingBack);
            // Positions and roles share the crew's order, so r.slots()[i] belongs to crew.get(i).
            double[][] where = new double[crew.size()][];
            Formation.Role[] roles = new Formation.Role[crew.size()];
            for (int i = 0; i < crew.size(); i++)
            {
                where[i] = new double[] {crew.get(i).getX(), crew.get(i).getZ()};
                roles[i] = members.get(crew.get(i).getUUID()).role;
            }
            // NaN enemy coordinates tell the drill that no enemy is seen.
            Drill.Result r = drill.step(where, roles, dest.x, dest.z,
                enemyMid == null ? Double.NaN : enemyMid.x,
                enemyMid == null ? Double.NaN : enemyMid.z);
            fx = r.facingX();
            fz = r.facingZ();
            arrived = r.arrived();
            int near = 0;
            for (int i = 0; i < crew.size(); i++)
            {
                double[] pos = r.slots()[i];
                Member m = members.get(crew.get(i).getUUID());
                // The slot height is searched near the crew's average height.
                m.slot = new Vec3(pos[0], standY(level, pos[0], pos[1], centre.y), pos[1]);
                // A worker within 2 blocks of its slot counts as in place.
                if (Math.hypot(crew.get(i).getX() - pos[0], crew.get(i).getZ() - pos[1]) <= 2)
                {
                    near++;
                }
            }
            // The fraction in place, for example 4 of 5 gives 0.8.
            inPlace = (double) near / crew.size();
        }
        else
        {
            // Without a drill, arrival is the crew centre being within NEAR of the destination,
            // and facing turns towards the destination only while it is more than a block away.
            scatterAround(level, crew);
            arrived = toDest <= NEAR;
            double dx = dest.x - centre.x;
            double dz = dest.z - centre.z;
            double norm = Math.hypot(dx, dz);
            if (norm > 1) { fx = dx / norm; fz = dz / norm; }
        }
        // Only the first arrived tick is recorded; arrivedAt resets when a new order starts, not
        // when the crew drifts off.
        if (arrived && arrivedAt < 0) arrivedAt = now;

        // a guard is leashed to the player it protects
        if (guard && owner != null)
        {
            for (WorkerEntity w : crew)
            {
                Member m = members.get(w.getUUID());
                m.leashCentre = owner.position();
                m.leash = m.role == Formation.Role.MELEE ? GUARD_MELEE : GUARD_RANGED;
            }
        }

        // Escorts skip the settle and end logic below; they end only when their player is gone or
        // by order.
        if (escortOf != null)
        {
            if (fight) chooseTargets(crew, enemies, Set.of());
            return;
        }

        if (fight) chooseTargets(crew, enemies, Set.of());

        // settled once most stand in their slots, or after waiting long enough
        boolean settled = arrived && (inPlace >= 0.8 || now - arrivedAt > 100);
        // A persistent squad never ends here: a march turns into a hold once settled, and an
        // attack-move turns into a hold once arrived and quiet for more than 40 ticks.
        if (persistent)
        {
            if (behavior == Behavior.MOVE && settled)
            {
                hold();
            }
            else if (behavior == Behavior.ATTACK_MOVE && arrived && enemies.isEmpty()
                && now - lastEnemy > 40)
            {
                hold();
            }
            return;
        }
        // A fighting squad that is not marching ends once it has arrived and seen no enemy for
        // more than HOLD_TICKS.
        if (fight && behavior != Behavior.MOVE)
        {
            if (enemies.isEmpty() && arrived && now - lastEnemy > HOLD_TICKS)
            {
                ended = true;
            }
        }
        else if (settled)
        {
            ended = true;
        }
    }

    /** Charging: no slots, every member goes for a target; reform or end once it is quiet. */
    private void updateCharge(ServerLevel level, List<WorkerEntity> crew, List<LivingEntity> enemies,
                              Vec3 centre, long now)
    {
        // lastEnemy is reset on the first charge tick so the quiet timer starts at the order.
        if (freshCharge)
        {
            freshCharge = false;
            lastEnemy = now;
        }
        LivingEntity focus = null;
        // The focus is kept only while it is loaded, alive and within RETALIATE of the crew
        // centre; once lost, focusId is cleared for good.
        if (focusId >= 0)
        {
            if (level.getEntity(focusId) instanceof LivingEntity f && f.isAlive()
                && horizontal(centre, f.position()) <= RETALIATE)
            {
                focus = f;
                lastEnemy = now;
                // The focus is put at the front of a copy, so the caller's list is left alone.
                if (!enemies.contains(f))
                {
                    enemies = new ArrayList<>(enemies);
                    enemies.add(0, f);
                }
            }
            else
            {
                focusId = -1;
            }
        }

        // While charging no one has a slot to return to.
        for (WorkerEntity w : crew) members.get(w.getUUID()).slot = null;

        // Facing follows the nearest enemy group when it is more than a block away.
        if (enemyFocus != null)
        {
            double dx = enemyFocus.x - centre.x;
            double dz = enemyFocus.z - centre.z;
            double norm = Math.hypot(dx, dz);
            if (norm > 1) { fx = dx / norm; fz = dz / norm; }
        }
        // Targets are chosen as usual first; a live focus then overrides every member.
        chooseTargets(crew, enemies, Set.of());
        // a focused charge sends everyone at the focus
        if (focus != null)
        {
            for (WorkerEntity w : crew) members.get(w.getUUID()).target = focus.getId();
        }

        // After HOLD_TICKS of quiet the squad reforms, or ends if it has no shape to return to or
        // formations are not set to hold.
        if (enemies.isEmpty() && now - lastEnemy > HOLD_TICKS)
        {
            Formation.Type shape = chargeShape != null ? chargeShape : type;
            if (shape == null || !Config.FORMATIONS_HOLD.get())
            {
                ended = true;
                return;
            }
            // reform where the squad now stands
            dest = new Vec3(centre.x, centre.y, centre.z);
            type = null;
            behavior = Behavior.HOLD;
            rearrange(shape, spacingIndex);
            if (drill != null) drill.reset(centre.x, centre.z, fx, fz);
            dest = centre;
        }
    }

    /** The centre of the enemies within ten blocks of the one nearest to {@code centre}. */
    private static Vec3 nearestGroup(List<LivingEntity> enemies, Vec3 centre)
    {
        // The nearest enemy is found by horizontal distance; with no enemies the result is null.
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : enemies)
        {
            double d = Math.hypot(e.getX() - centre.x, e.getZ() - centre.z);
            if (d < best)
            {
                best = d;
                nearest = e;
            }
        }
        if (nearest == null) return null;
        double x = 0;
        double z = 0;
        int n = 0;
        // The nearest enemy lies within 10 blocks of itself, so n is at least 1. For example, with
        // enemies at (0, 0), (4, 0) and (30, 0) and centre (-5, 0), the result is (2, 0).
        for (LivingEntity e : enemies)
        {
            if (Math.hypot(e.getX() - nearest.getX(), e.getZ() - nearest.getZ()) <= 10)
            {
                x += e.getX();
                z += e.getZ();
                n++;
            }
        }
        return new Vec3(x / n, nearest.getY(), z / n);
    }

    /** Scatter the crew in a spiral around the destination. */
    private void scatterAround(ServerLevel level, List<WorkerEntity> crew)
    {
        for (int i = 0; i < crew.size(); i++)
        {
            // Slots follow crew order, so a worker's spiral slot can change as others leave.
            members.get(crew.get(i).getUUID()).slot = scatterSlot(level, dest, i);
        }
    }

    /** Slot {@code i} of the spiral around {@code dest}, on standable ground near its height. */
    public static Vec3 scatterSlot(ServerLevel level, Vec3 dest, int i)
    {
        // Each index turns by a fixed angle and the radius grows with the square root: index 0
        // sits 1.4 blocks out and index 3 sits 2.8 blocks out.
        double a = i * 2.399963;
        double r = 1.4 * Math.sqrt(i + 1.0);
        double x = dest.x + Math.cos(a) * r;
        double z = dest.z + Math.sin(a) * r;
        return new Vec3(x, standY(level, x, z, dest.y), z);
    }

    /** Give each member a target, or none when the assigned one is out of reach. */
    private void chooseTargets(List<WorkerEntity> crew, List<LivingEntity> enemies,
                               Set<Integer> intruders)
    {
        // With no enemies every crew member's target is cleared.
        if (enemies.isEmpty())
        {
            for (WorkerEntity w : crew) members.get(w.getUUID()).target = -1;
            return;
        }

        // Ids of whatever recently attacked any crew member; these count as attacking and may be
        // chased beyond the leash.
        Set<Integer> hittingUs = new HashSet<>();
        for (WorkerEntity w : crew)
        {
            LivingEntity attacker = w.recentAttacker();
            if (attacker != null) hittingUs.add(attacker.getId());
        }

        List<Focus.Enemy> theirs = new ArrayList<>(enemies.size());
        Map<Integer, LivingEntity> byId = new LinkedHashMap<>();
        for (LivingEntity e : enemies)
        {
            byId.put(e.getId(), e);
            Focus.Kind kind = e instanceof Creeper ? Focus.Kind.CREEPER
                : e instanceof RangedAttackMob ? Focus.Kind.SHOOTER : Focus.Kind.NORMAL;
            // An enemy counts as attacking if it is an intruder, hit a crew member, or is a mob
            // targeting any worker.
            boolean attacking = intruders.contains(e.getId()) || hittingUs.contains(e.getId())
                || e instanceof Mob mob && mob.getTarget() instanceof WorkerEntity;
            // Health as a fraction of maximum; a maximum of zero or less gives 1.
            double hp = e.getMaxHealth() <= 0 ? 1 : e.getHealth() / e.getMaxHealth();
            AttributeInstance atk = e.getAttribute(Attributes.ATTACK_DAMAGE);
            // Threat is attack damage divided by 3, capped at 6: 9 damage gives 3, and no attack
            // attribute gives 1.
            double threat = atk == null ? 1 : Math.min(6.0, atk.getValue() / 3.0);
            theirs.add(new Focus.Enemy(e.getId(), e.getX(), e.getZ(), kind, attacking, hp, threat));
        }
        List<Focus.Fighter> ours = new ArrayList<>(crew.size());
        for (int i = 0; i < crew.size(); i++)
        {
            WorkerEntity w = crew.get(i);
            Member m = members.get(w.getUUID());
            boolean ranged = m.role == Formation.Role.RANGED;
            // Fighters are identified by crew index and carry their current target into the
            // assignment.
            ours.add(new Focus.Fighter(i, w.getX(), w.getZ(), ranged, m.target));
        }
        // Maps crew index to the enemy id given.
        Map<Integer, Integer> given = Focus.assign(ours, theirs);

        for (int i = 0; i < crew.size(); i++)
        {
            WorkerEntity w = crew.get(i);
            Member m = members.get(w.getUUID());
            Integer on = given.get(i);
            LivingEntity enemy = on == null ? null : byId.get(on);
            // An assigned enemy that is out of reach leaves the member without a target instead of
            // sending it elsewhere.
            m.target = enemy != null && inReach(m, w, enemy, intruders, hittingUs) ? enemy.getId() : -1;
        }
    }

    /** Whether a member may go after this enemy from where it is leashed. */
    private boolean inReach(Member m, WorkerEntity w, LivingEntity enemy, Set<Integer> intruders,
                            Set<Integer> hittingUs)
    {
        // Intruders inside a guarded area may be chased up to 64 blocks from the worker, whatever
        // the leash.
        if (intruders.contains(enemy.getId()))
        {
            return horizontal(w.position(), enemy.position()) <= 64;
        }
        double leash;
        Vec3 from;
        double slack = 10;
        // An explicit leash centre, set for guards and area posts, takes precedence over role.
        if (m.leashCentre != null)
        {
            from = m.leashCentre;
            leash = m.leash;
        }
        else if (m.role == Formation.Role.MELEE)
        {
            // Melee measures from its slot, or from where it stands while it has none; anchored
            // formations allow 12 blocks of extra chase against attackers instead of 10.
            from = m.slot != null ? m.slot : w.position();
            leash = meleeLeash();
            slack = anchored() ? 12 : 10;
        }
        else if (holdFire && rect == null)
        {
            // With hold fire, ranged members outside an area only answer enemies within 3 blocks.
            return horizontal(w.position(), enemy.position()) <= 3;
        }
        else
        {
            // Unanchored ranged members may take any enemy; marching ones only those within 3
            // blocks, and otherwise those within 24 blocks of the slot.
            if (!anchored()) return true;
            if (behavior == Behavior.MOVE) return horizontal(w.position(), enemy.position()) <= 3;
            from = m.slot != null ? m.slot : w.position();
            return horizontal(from, enemy.position()) <= 24;
        }
        double d = horizontal(from, enemy.position());
        // something hitting us may be chased a little further
        return d <= leash || hittingUs.contains(enemy.getId()) && d <= leash + slack;
    }

    /** How far melee members may leave their slot under the current behaviour. */
    private double meleeLeash()
    {
        // Without a formation, melee uses LEASH whatever the behaviour.
        if (type == null) return LEASH;
        return switch (behavior)
        {
            case MOVE -> 3;
            case ATTACK_MOVE, ADVANCE -> 8;
            case HOLD -> 4.5;
            case CHARGE -> 30;
            case FOLLOW -> LEASH;
        };
    }

    /**
     * Result of the last area scan, reused between rescans.
     */
    private List<LivingEntity> seen = new ArrayList<>();
    private Set<Integer> seenIntruders = new HashSet<>();
    /**
     * Starting at -100 makes the first look scan at once.
     */
    private long lookedAt = -100;

    // -- area guard ------------------------------------------------------------------

    /** Plans posts when the crew changes, walks patrols and picks targets. */
    private void updateArea(ServerLevel level, List<WorkerEntity> crew, long now)
    {
        // With no crew, the plan and targets are left as they are.
        if (crew.isEmpty()) return;
        Set<UUID> ids = new HashSet<>();
        for (WorkerEntity w : crew) ids.add(w.getUUID());
        // Posts are planned again whenever the set of live crew changes, including the first call.
        if (!ids.equals(planned))
        {
            replan(level, crew);
            planned = ids;
        }

        for (WorkerEntity w : crew)
        {
            Member m = members.get(w.getUUID());
            if (m.blocked) relocate(level, w, m);
        }

        Set<Integer> intruders = new HashSet<>();
        List<LivingEntity> enemies = look(level, crew, intruders, now);
        boolean alert = !enemies.isEmpty();

        for (WorkerEntity w : crew)
        {
            Member m = members.get(w.getUUID());
            if (!m.patrol || m.path.isEmpty()) continue;
            if (alert)
            {
                // patrols stop where they are while enemies are about
                m.slot = w.position();
                continue;
            }
            // walk the path back and forth, pausing at each waypoint
            Vec3 post = m.path.get(Math.max(0, Math.min(m.path.size() - 1, m.routeIndex)));
            // Within 1.3 blocks of the waypoint the patrol waits 30 ticks, then steps to the next
            // one.
            if (horizontal(w.position(), post) < 1.3)
            {
                if (m.waitUntil == 0)
                {
                    m.waitUntil = now + 30;
                }
                else if (now >= m.waitUntil)
                {
                    m.waitUntil = 0;
                    int next = m.routeIndex + (m.forward ? 1 : -1);
                    // At either end the direction flips: on a 3-point path at index 2 going
                    // forward, next would be 3, so it turns and goes to 1. A 1-point path clamps
                    // back to 0.
                    if (m.forward ? next >= m.path.size() : next < 0)
                    {
                        m.forward = !m.forward;
                        next = m.routeIndex + (m.forward ? 1 : -1);
                    }
                    m.routeIndex = Math.max(0, Math.min(m.path.size() - 1, next));
                }
                post = m.path.get(m.routeIndex);
            }
            m.slot = post;
        }

        // Intruders are passed on so inReach lets them be chased beyond the leash.
        chooseTargets(crew, enemies, intruders);
    }

    private List<LivingEntity> look(ServerLevel level, List<WorkerEntity> crew,
                                    Set<Integer> intruders, long now)
    {
        // rescan every 10 ticks while quiet, every 5 while enemies are seen
        if (now - lookedAt >= (seen.isEmpty() ? 10 : 5))
        {
            Set<Integer> in = new HashSet<>();
            seen = new ArrayList<>(findAreaEnemies(level, crew, in));
            seenIntruders = in;
            lookedAt = now;
        }
        // Dead enemies are pruned every tick, even between scans.
        seen.removeIf(e -> !e.isAlive());
        // Intruder ids come from the last scan, not the current tick.
        intruders.addAll(seenIntruders);
        return seen;
    }

    private void replan(ServerLevel level, List<WorkerEntity> crew)
    {
        int n = crew.size();
        // Width and depth of the rectangle on X and Z.
        double w = rect[2] - rect[0];
        double d = rect[3] - rect[1];
        plan = GuardPlan.plan(w, d, n, guardSettings);
        summary = plan.summary(n);
        List<Perimeter.Post> posts = Perimeter.posts(rect[0], rect[1], rect[2], rect[3], n);
        double[][] where = new double[n][];
        for (int i = 0; i < n; i++) where[i] = new double[] {crew.get(i).getX(), crew.get(i).getZ()};
        double cx = (rect[0] + rect[2]) / 2;
        double cz = (rect[1] + rect[3]) / 2;
        // A negative assignment is treated as post 0 below.
        int[] given = Perimeter.assign(where, posts, cx, cz);
        // Only this many posts get an arc of their own.
        int arcs = Math.min(n, Perimeter.capacity(rect[0], rect[1], rect[2], rect[3]));
        for (int i = 0; i < n; i++)
        {
            Member m = members.get(crew.get(i).getUUID());
            int post = Math.max(0, given[i]);
            // The post index is clamped so a short post list cannot overflow.
            Perimeter.Post section = posts.get(Math.min(post, posts.size() - 1));
            m.blocked = false;
            m.relocations = 0;
            // The patrol flag comes from the plan, with its index clamped the same way.
            m.patrol = plan.patrol()[Math.min(post, plan.patrol().length - 1)];
            // only posts that have an arc of their own may patrol
            if (post >= arcs) m.patrol = false;
            m.faceX = section.faceX();
            m.faceZ = section.faceZ();
            if (m.patrol)
            {
                List<Vec3> path = new ArrayList<>();
                for (double[] p : Perimeter.arcPath(rect[0], rect[1], rect[2], rect[3], post, arcs))
                    path.add(groundSpot(level, p[0], p[1], this.areaY));
                m.path = path;
                m.routeIndex = 0;
                m.forward = true;
                m.waitUntil = 0;
                m.slot = path.get(0);
                Vec3 end = path.get(path.size() - 1);
                // A patrol is leashed from the midpoint of its path's ends, with reach plus half
                // the path length, capped at 24: a 20-block path with reach 8 gives 18.
                m.leashCentre = new Vec3((path.get(0).x + end.x) / 2, this.areaY,
                    (path.get(0).z + end.z) / 2);
                m.leash = Math.min(24, plan.patrolReach() + arcLength(path) / 2);
            }
            else
            {
                m.path = List.of();
                // A fixed post stands on the ground at its section point and is leashed there by
                // role.
                m.slot = groundSpot(level, section.x(), section.z(), this.areaY);
                m.leashCentre = m.slot;
                m.leash = m.role == Formation.Role.MELEE ? plan.meleeReach() : plan.archerReach();
            }
        }
    }

    /**
     * Moves a blocked member: a patrol skips to its next waypoint, a post steps two blocks
     * towards the centre, and after four tries it stays where it is.
     */
    private void relocate(ServerLevel level, WorkerEntity w, Member m)
    {
        // Blocked is cleared first, so each blocked report triggers exactly one move.
        m.blocked = false;
        m.relocations++;
        if (m.patrol && !m.path.isEmpty())
        {
            // A patrol just moves to its next waypoint in the current direction, clamped at the
            // ends without turning.
            m.routeIndex = Math.max(0, Math.min(m.path.size() - 1, m.routeIndex + (m.forward ? 1 : -1)));
            return;
        }
        // After more than four tries, or with no slot, the post becomes wherever the worker
        // stands.
        if (m.relocations > 4 || m.slot == null)
        {
            m.slot = w.position();
            m.leashCentre = m.slot;
            return;
        }
        // The slot moves 2 blocks towards the rectangle's centre: a slot at (10, 0) with centre
        // (0, 0) becomes (8, 0). Within a block of the centre it stays.
        double hx = (rect[0] + rect[2]) / 2;
        double hz = (rect[1] + rect[3]) / 2;
        double dx = hx - m.slot.x;
        double dz = hz - m.slot.z;
        double len = Math.hypot(dx, dz);
        if (len > 1)
        {
            m.slot = groundSpot(level, m.slot.x + dx / len * 2, m.slot.z + dz / len * 2, this.areaY);
        }
        m.leashCentre = m.slot;
    }

    private static double arcLength(List<Vec3> path)
    {
        // Horizontal length of the path, ignoring height.
        double d = 0;
        for (int i = 1; i < path.size(); i++)
        {
            d += Math.hypot(path.get(i).x - path.get(i - 1).x, path.get(i).z - path.get(i - 1).z);
        }
        return d;
    }

    /** A standable spot near the surface at a point, or near {@code around} failing that. */
    private static Vec3 groundSpot(ServerLevel level, double x, double z, double around)
    {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // In an unloaded chunk the point is returned at the given height without any search.
        if (!level.hasChunkAt(new BlockPos(bx, 0, bz))) return new Vec3(x, around, z);
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        // Heights are tried at the surface, then one, two and three blocks above and below it in
        // turn.
        for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3})
        {
            BlockPos feet = new BlockPos(bx, top + dy, bz);
            if (standable(level, feet)) return new Vec3(x, feet.getY(), z);
        }
        return new Vec3(x, standY(level, x, z, around), z);
    }


    /**
     * Enemies inside the area, those around it that the nearest member can see or is close
     * to, and those that recently attacked the crew near it; nearest to the centre first.
     */
    private List<LivingEntity> findAreaEnemies(ServerLevel level, List<WorkerEntity> crew,
                                               Set<Integer> intruders)
    {
        // The scan box is the rectangle widened by archer reach on each side and limited to 8
        // blocks above and below areaY.
        double reach = plan == null ? GUARD_RANGED : plan.archerReach();
        AABB box = new AABB(rect[0] - reach, areaY - 8, rect[1] - reach,
            rect[2] + reach, areaY + 8, rect[3] + reach);
        Map<Integer, LivingEntity> found = new LinkedHashMap<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, enemyOf(crew)))
        {
            // Enemies within 2 blocks of the rectangle and 6 blocks of its height are intruders
            // and are taken without any sight check.
            boolean inside = e.getX() >= rect[0] - 2 && e.getX() <= rect[2] + 2
                && e.getZ() >= rect[1] - 2 && e.getZ() <= rect[3] + 2
                && Math.abs(e.getY() - areaY) <= 6;
            if (inside)
            {
                intruders.add(e.getId());
                found.put(e.getId(), e);
                continue;
            }
            WorkerEntity see = null;
            double best = Double.MAX_VALUE;
            for (WorkerEntity w : crew)
            {
                double d = w.distanceToSqr(e);
                if (d < best) { best = d; see = w; }
            }
            if (see == null) continue;
            // Outside the area, the nearest member must be within 6 blocks or see the enemy within
            // 30.
            if (best <= 6 * 6 || best <= 30.0 * 30 && see.getSensing().hasLineOfSight(e))
            {
                found.put(e.getId(), e);
            }
        }
        double cx = (rect[0] + rect[2]) / 2;
        double cz = (rect[1] + rect[3]) / 2;
        for (WorkerEntity w : crew)
        {
            LivingEntity attacker = w.recentAttacker();
            // Recent attackers count when within 48 blocks plus half the rectangle's larger side
            // of its centre: a 20 by 10 area gives 58.
            if (attacker != null && Math.hypot(attacker.getX() - cx, attacker.getZ() - cz)
                <= 48 + Math.max(rect[2] - rect[0], rect[3] - rect[1]) / 2)
            {
                found.putIfAbsent(attacker.getId(), attacker);
            }
        }
        List<LivingEntity> list = new ArrayList<>(found.values());
        // Sorted by distance to the area's centre and cut to MAX_ENEMIES, so the farthest are
        // dropped.
        list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(cx, areaY, cz)));
        return list.size() > MAX_ENEMIES ? new ArrayList<>(list.subList(0, MAX_ENEMIES)) : list;
    }

    /**
     * Enemies around the group and its destination, those attacking it, and, for a guard,
     * those threatening the protected player; nearest first.
     */
    private List<LivingEntity> findEnemies(ServerLevel level, List<WorkerEntity> crew, Vec3 centre,
                                           ServerPlayer protectedPlayer)
    {
        // how far out to look: the group's own spread plus sight
        double spread = 0;
        // The widest distance of any worker from the centre widens the search so that outlying
        // workers are covered.
        for (WorkerEntity w : crew) spread = Math.max(spread, w.position().distanceTo(centre));
        double reach = SIGHT + spread;

        Map<Integer, LivingEntity> found = new LinkedHashMap<>();
        if (protectedPlayer == null)
        {
            // The box is reach wide on X and Z and 30 on Y; the destination gets its own 16-block
            // box only when it lies within reach plus 16 of the centre.
            collect(level, new AABB(centre, centre).inflate(reach, 30, reach), crew, found);
            if (horizontal(centre, dest) <= reach + 16)
            {
                collect(level, new AABB(dest, dest).inflate(16, 16, 16), crew, found);
            }
        }
        for (WorkerEntity w : crew)
        {
            LivingEntity attacker = w.recentAttacker();
            // Attackers count within RETALIATE of the worker they hit; a guard also needs them
            // within 16 blocks of its player.
            if (attacker != null && w.distanceTo(attacker) <= RETALIATE
                && (protectedPlayer == null || attacker.distanceTo(protectedPlayer) <= 16))
                found.putIfAbsent(attacker.getId(), attacker);
        }

        if (protectedPlayer != null)
        {
            Vec3 eyes = protectedPlayer.getEyePosition();
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                protectedPlayer.getBoundingBox().inflate(GUARD_RANGED), enemyOf(crew)))
            {
                // Around a guarded player, an enemy counts if it is within NEAR, targets the
                // player, or is in clear sight of the player's eyes.
                if (e.distanceToSqr(protectedPlayer) <= NEAR * NEAR
                    || e instanceof Mob mob && mob.getTarget() == protectedPlayer
                    || Sight.clear(level, eyes, e))
                {
                    found.putIfAbsent(e.getId(), e);
                }
            }
            // whatever recently hurt the player, unless it is one of the player's own workers
            if ((Object) protectedPlayer.getLastHurtByMob() instanceof LivingEntity hitter
                && hitter.isAlive() && hitter != protectedPlayer
                && !(hitter instanceof WorkerEntity w && w.isOwnedBy(protectedPlayer.getUUID()))
                && protectedPlayer.tickCount - protectedPlayer.getLastHurtByMobTimestamp() < 200)
            {
                found.putIfAbsent(hitter.getId(), hitter);
            }
        }
        List<LivingEntity> list = new ArrayList<>(found.values());
        // Sorted by distance from the crew centre and cut to MAX_ENEMIES, keeping the nearest.
        list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(centre)));
        return list.size() > MAX_ENEMIES ? new ArrayList<>(list.subList(0, MAX_ENEMIES)) : list;
    }

    /** The filter for entities this crew may attack. */
    private static Predicate<LivingEntity> enemyOf(List<WorkerEntity> crew)
    {
        // Targetability is judged from the first crew member in SWEEPING stance; with no crew, any
        // hostile qualifies.
        WorkerEntity any = crew.isEmpty() ? null : crew.get(0);
        if (any == null) return Hostiles::isHostile;
        return e -> Hostiles.targetable(any, e, Hostiles.Stance.SWEEPING);
    }

    /** Adds enemies in the box that the nearest member is close to or can see. */
    private static void collect(ServerLevel level, AABB box, List<WorkerEntity> crew, Map<Integer, LivingEntity> into)
    {
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, enemyOf(crew)))
        {
            // Entities already found are skipped, so the overlapping destination box adds no
            // duplicates.
            if (into.containsKey(e.getId())) continue;
            WorkerEntity see = null;
            double best = Double.MAX_VALUE;
            for (WorkerEntity w : crew)
            {
                double d = w.distanceToSqr(e);
                if (d < best) { best = d; see = w; }
            }
            if (see == null) continue;

            boolean near = best <= NEAR * NEAR;
            boolean seen = near || best <= SIGHT * SIGHT && see.getSensing().hasLineOfSight(e);
            if (seen) into.put(e.getId(), e);
        }
    }

    /**
     * The standing height at a horizontal position, searched near {@code around} first and
     * then further up and down; {@code around} when nothing is found.
     */
    private static double standY(ServerLevel level, double x, double z, double around)
    {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int base = Mth.floor(around);
        // The heights one above, level with and one below the base are tried first, then from 3
        // above down to 8 below, skipping those already tried.
        for (int dy = 1; dy >= -1; dy--)
        {
            BlockPos feet = new BlockPos(bx, base + dy, bz);
            if (standable(level, feet)) return feet.getY();
        }
        for (int dy = 3; dy >= -8; dy--)
        {
            if (dy < -1 || dy > 1)
            {
                BlockPos feet = new BlockPos(bx, base + dy, bz);
                if (standable(level, feet)) return feet.getY();
            }
        }
        // When nothing is standable the given height is returned unfloored.
        return around;
    }

    private static boolean standable(ServerLevel level, BlockPos feet)
    {
        // Standable means a loaded chunk, two passable blocks for feet and head, and a floor
        // beneath.
        return level.hasChunkAt(feet)
            && WorkerActions.passable(level, feet)
            && WorkerActions.passable(level, feet.above())
            && WorkerActions.hasFloor(level, feet.below());
    }

    private static double horizontal(Vec3 a, Vec3 b)
    {
        // Height is ignored, so distances hold across slopes.
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    private static Vec3 average(List<LivingEntity> list)
    {
        double x = 0;
        double z = 0;
        for (Entity e : list)
        {
            x += e.getX();
            z += e.getZ();
        }
        return new Vec3(x / list.size(), 0, z / list.size());
    }
}
