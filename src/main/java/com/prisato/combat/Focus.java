package com.prisato.combat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Focus fire for the colony's fighters: instead of every guard swinging at any raider, the force picks
 * targets by a threat score so the biggest danger goes first. Pure logic, no Minecraft dependency.
 *
 * <p>Each fighter scores the live enemies and takes the lowest score. A fighter that is already on a target
 * gets a bonus for staying there, so targets are not reshuffled mid-fight. Ranged and melee fighters weight
 * a target's <strong>kind</strong> differently.
 */
public final class Focus {

    /** What kind of hostile an enemy is — fighters weight these differently. */
    public enum Kind { NORMAL, CREEPER, SHOOTER }

    /**
     * A live enemy. {@code id} is an opaque stable handle; {@code kind} drives the weighting; {@code attacking}
     * is whether it's currently locked onto us (a preference, not exclusive). {@code health} is a 0..1 fraction of its
     * max (1 = full) — lower-HP targets are cheaper to drop; {@code threat} is an escalation tier (1 = base) — a
     * tougher enemy is worth more to break. Both default to neutral via the 5-arg constructor.
     */
    public record Enemy(int id, double x, double z, Kind kind, boolean attacking, double health, double threat) {
        /** 5-arg convenience: a full-health, base-threat enemy. */
        public Enemy(int id, double x, double z, Kind kind, boolean attacking) { this(id, x, z, kind, attacking, 1.0, 1.0); }
    }

    /** A friendly, with {@code ranged} set if it fights from afar, else melee; {@code current} is the enemy id it's already on (sticky focus), -1 for none. */
    public record Fighter(int id, double x, double z, boolean ranged, int current) {}

    private Focus() {}

    // A ranged fighter keeps at least this far from a target; past this it can't shoot.
    /** Closer than this an archer is being rushed, so the target is scored worse. */
    public static final double ARCHER_MIN_RANGE = 4.0;
    /** Past this a target is scored as out of bow range. */
    public static final double ARCHER_MAX_RANGE = 24.0;

    /**
     * Assign each fighter a target id so the force concentrates fire. Greedy with a load penalty: fighters take targets in
     * order, each choosing the lowest-scoring ({@link #score}, role-aware) enemy given how many are already piled on it.
     * Returns fighter id to enemy id; empty when there are no enemies.
     */
    public static Map<Integer, Integer> assign(List<Fighter> fighters, List<Enemy> enemies) {
        Map<Integer, Integer> result = new HashMap<>();
        // With no enemies the loop below would leave best null and fail on best.id(), so an empty
        // map is returned before it.
        if (enemies.isEmpty()) return result;
        // Counts fighters already given each enemy id; it grows as the loop runs, so fighters
        // earlier in the list choose before the tax applies to them.
        Map<Integer, Integer> load = new HashMap<>();
        for (Fighter f : fighters) {
            Enemy best = null;
            double bestScore = Double.MAX_VALUE;
            for (Enemy e : enemies) {
                double s = score(f, e, load.getOrDefault(e.id(), 0));
                // Strict less-than keeps the first enemy in list order on a tie, so a fixed input
                // gives a fixed assignment.
                if (s < bestScore) { bestScore = s; best = e; }
            }
            result.put(f.id(), best.id());
            // Each pick raises that enemy's tax for every later fighter, which spreads the force
            // across enemies.
            load.merge(best.id(), 1, Integer::sum);
        }
        return result;
    }

    /**
     * Threat score for giving {@code enemy} to {@code f} ({@code alreadyOnIt} fighters are already piled on it) — lower wins.
     * Distance plus a pile-on tax make the force <em>spread</em> across targets; ranged and melee fighters weight the kind
     * differently (ranged go for creepers first, melee keep off them); an enemy that is attacking us is preferred; a
     * <em>low-health</em> or higher-threat target earns a bonus; and the fighter's current target earns a bonus so focus sticks.
     */
    static double score(Fighter f, Enemy enemy, int alreadyOnIt) {
        double dist = Math.hypot(enemy.x() - f.x(), enemy.z() - f.z());
        // Melee base: one block of distance weighs the same as a third of a pile-on step, so with
        // one fighter already on it a target 3 blocks nearer only ties.
        double value = dist + 3.0 * alreadyOnIt;
        if (f.ranged()) {
            // Standoff: weight distance less and punish a target that is too close or out of range.
            value = dist * 0.6 + 3.5 * alreadyOnIt;
            if (dist < ARCHER_MIN_RANGE) value += 10.0;        // being rushed — least preferable to shoot
            else if (dist > ARCHER_MAX_RANGE) value += 20.0;   // out of bow range entirely
            if (enemy.kind() == Kind.CREEPER) value -= 10.0;   // shoot it before it reaches the force
            else if (enemy.kind() == Kind.SHOOTER) value -= 4.0;
        } else {
            if (enemy.kind() == Kind.CREEPER) value += 12.0;   // keep melee off the creeper
            else if (enemy.kind() == Kind.SHOOTER) value -= 6.0; // melee goes after shooters
        }
        if (enemy.attacking()) value -= 3.0;                   // it's on us: a preference, not exclusive
        // Finish a wounded target: health is a 0..1 fraction, so a nearly-dead enemy (h→0) gives a ~9-point bonus — more than
        // one pile-on step's tax — pulling the force onto it rather than splitting to spread.
        value -= (1.0 - Math.min(1.0, Math.max(0.0, enemy.health()))) * 9.0;
        // Escalation: a graver threat tier is worth a bounded bonus — the force breaks the toughest first.
        value -= Math.min(6.0, Math.max(0.0, enemy.threat() - 1.0) * 3.0);
        // The 4-point bonus beats one melee pile-on step (3) but not two, so a fighter leaves a
        // crowded target once two more have joined it.
        if (enemy.id() == f.current()) value -= 4.0;           // commit: sticky focus, no ping-pong mid-fight
        return value;
    }
}
