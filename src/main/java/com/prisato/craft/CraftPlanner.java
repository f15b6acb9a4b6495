package com.prisato.craft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure craft planning over generic items. No Minecraft types: {@code I} is any hashable
 * identity (the game uses {@code Item}). {@link AutoCraft} adapts real recipes into {@link Rule}s.
 *
 * <p>For each missing item the planner walks its rules in the order the source gives them,
 * uses stock first, makes missing ingredients recursively, charges fuel for cooking rules,
 * and tracks container items left behind by consumed ingredients.
 */
public final class CraftPlanner<I> {
    public enum Kind { CRAFT, CUT, SMELT }

    /** One way to make an item.
     * @param groups interchangeable-ingredient groups: alternatives and quantity needed per craft */
    public record Rule<I>(Kind kind, Map<List<I>, Integer> groups,
                          I result, int count, int cookTicks) {}

    /** A crafted stage: {@code consume} taken, {@code count} of {@code result} made. */
    public record Step<I>(Map<I, Integer> consume, I result, int count, Map<I, Integer> leftovers) {}

    public interface Source<I> {
        /** The rules that produce {@code item}, in order of preference. */
        List<Rule<I>> rulesFor(I item);
        /** What one crafting-grid pass leaves behind, or null. */
        I containerOf(I item);
        Map<I, Integer> fuels();
        I defaultFuel();
    }

    /**
     * These limits bound the search. MAX_DEPTH limits ingredient nesting, MAX_STEPS limits steps
     * per plan, MAX_CRAFTS limits crafts per rule, and WORK_LIMIT limits ensure expansions per
     * top-level item.
     */
    private static final int MAX_DEPTH = 3;
    private static final int MAX_STEPS = 24;
    private static final int MAX_CRAFTS = 512;
    private static final int WORK_LIMIT = 6000;
    private final Source<I> source;
    private Map<I, Integer> have;
    private List<Step<I>> steps = new ArrayList<>();
    private Map<I, Integer> shortage = new LinkedHashMap<>();
    private final Set<I> making = new HashSet<>();
    private boolean lenient;
    /**
     * Cooking ticks already paid for by fuel but not yet used, carried into later smelts.
     */
    private int credit;
    private int work = WORK_LIMIT;

    public CraftPlanner(Source<I> source, Map<I, Integer> have) {
        this.source = source;
        this.have = new HashMap<>(have);
    }

    // --- Reports -------------------------------------------------------------

    /** Whether every amount can be satisfied from {@code owned} plus craftable items. */
    public static <I> boolean canCover(Source<I> source, Map<I, Integer> owned, Map<I, Integer> need) {
        CraftPlanner<I> planner = new CraftPlanner<>(source, owned);
        for (Map.Entry<I, Integer> e : need.entrySet()) {
            if (!planner.ensure(e.getKey(), e.getValue(), 0)) return false;
            // The covered amount is set aside so later needs cannot reuse it.
            planner.have.merge(e.getKey(), -e.getValue(), Integer::sum);
            // Leftover fuel credit and steps do not carry into the next needed item, but stock
            // changes do.
            planner.credit = 0;
            planner.nextItem();
        }
        return true;
    }

    /**
     * What is missing to cover {@code need}, everything summed. Each round plans leniently,
     * charging what cannot be made as shortage, then adds that shortage to the stock; the
     * rounds stop once nothing more is short or the stock covers the need, at most 8 rounds.
     */
    public static <I> Map<I, Integer> shortages(Source<I> source, Map<I, Integer> owned,
                                               Map<I, Integer> need) {
        Map<I, Integer> report = new LinkedHashMap<>();
        Map<I, Integer> stock = new HashMap<>(owned);
        // At most 8 rounds. Each round reports only what is still short given stock grown by the
        // earlier shortages.
        for (int round = 0; round < 8; round++) {
            Map<I, Integer> more = lenientShortages(source, stock, need);
            if (more.isEmpty()) break;
            for (Map.Entry<I, Integer> e : more.entrySet()) {
                report.merge(e.getKey(), e.getValue(), Integer::sum);
                stock.merge(e.getKey(), e.getValue(), Integer::sum);
            }
            // A lenient round can miss things that strict planning then needs, so the loop stops
            // only once a strict check passes.
            if (canCover(source, stock, need)) break;
        }
        return report;
    }

    private static <I> Map<I, Integer> lenientShortages(Source<I> source, Map<I, Integer> owned,
                                                       Map<I, Integer> need) {
        CraftPlanner<I> planner = new CraftPlanner<>(source, owned);
        planner.lenient = true;
        for (Map.Entry<I, Integer> e : need.entrySet()) {
            planner.ensure(e.getKey(), e.getValue(), 0);
            planner.have.merge(e.getKey(), -e.getValue(), Integer::sum);
            planner.credit = 0;
            planner.nextItem();
        }
        return planner.shortage;
    }

    /** The steps that turn {@code owned} into {@code missing} more of {@code wanted}, or null. */
    public static <I> List<Step<I>> plan(Source<I> source, Map<I, Integer> owned, I wanted, int missing) {
        CraftPlanner<I> planner = new CraftPlanner<>(source, owned);
        // The target is current stock plus missing, so stock already held is not counted as made.
        if (!planner.ensure(wanted, planner.have.getOrDefault(wanted, 0) + missing, 0)) return null;
        return planner.steps;
    }

    // --- Recursive feasibility -----------------------------------------------

    private void nextItem() {
        steps.clear();
        // Each top-level item gets a fresh work budget, but the stock stays shared.
        work = WORK_LIMIT;
    }

    private record State<I>(Map<I, Integer> have, List<Step<I>> steps, Map<I, Integer> shortage, int credit) {}

    private State<I> snap() {
        return new State<>(new HashMap<>(have), new ArrayList<>(steps), new LinkedHashMap<>(shortage), credit);
    }

    private void restore(State<I> s) {
        // Copies are made so that a saved state stays unchanged after the live maps are changed
        // again.
        have = new HashMap<>(s.have());
        steps = new ArrayList<>(s.steps());
        shortage = new LinkedHashMap<>(s.shortage());
        credit = s.credit();
    }

    private static int total(Map<?, Integer> map) {
        int sum = 0;
        for (int v : map.values()) sum += v;
        return sum;
    }

    /** How much shortage was added since {@code before}. */
    private int cost(State<I> before) {
        return total(shortage) - total(before.shortage());
    }

    /** Make sure {@code amount} of {@code item} exists; true if attainable. {@code depth} counts
     * nested ingredient levels. */
    boolean ensure(I item, int amount, int depth) {
        int owned = have.getOrDefault(item, 0);
        if (owned >= amount) return true;
        int missing = amount - owned;
        // An item is made only within the depth and work budget and only when it is not already
        // being made further up the stack. That last check stops recipe cycles such as ingot to
        // block to ingot.
        if (depth < MAX_DEPTH && --work >= 0 && making.add(item)) {
            State<I> before = snap();
            try {
                if (tryRules(item, missing, depth)) {
                    // A rule can succeed and still leave too little, because a nested pick may
                    // have used the item itself. The state is rolled back and the request fails.
                    if (have.getOrDefault(item, 0) >= amount) return true;
                    restore(before);
                }
            } finally {
                making.remove(item);
            }
        }
        if (lenient) {
            // Record the shortfall and treat it as available so planning can go on.
            shortage.merge(item, missing, Integer::sum);
            // The shortfall is marked as available so later ingredients are planned as if this one
            // were there.
            have.put(item, amount);
            return true;
        }
        return false;
    }

    /** Whether some ingredient of {@code rule} can itself be made from {@code item}, i.e. the
     * rule reverses another recipe. */
    private boolean isCompaction(I item, Rule<I> rule) {
        for (List<I> options : rule.groups().keySet()) {
            // Only the first alternative of each group is checked for a back-recipe.
            for (Rule<I> back : source.rulesFor(options.get(0))) {
                for (List<I> other : back.groups().keySet()) {
                    if (other.contains(item)) return true;
                }
            }
        }
        return false;
    }

    /** Tries the rules for {@code item}: strict planning takes the first that works, lenient
     * planning the one that adds the least shortage. */
    private boolean tryRules(I item, int missing, int depth) {
        State<I> all = snap();
        State<I> bestState = null;
        int bestCost = Integer.MAX_VALUE;
        boolean bestIsCrafting = false;
        for (Rule<I> rule : source.rulesFor(item)) {
            // In lenient planning, skip crafting rules that just reverse another recipe.
            if (lenient && rule.kind() == Kind.CRAFT && isCompaction(item, rule)) continue;
            // Ceiling division: 5 needed from a rule making 4 gives 2 crafts.
            int crafts = (missing + rule.count() - 1) / rule.count();
            if (crafts > MAX_CRAFTS || steps.size() >= MAX_STEPS) continue;
            State<I> before = snap();
            Map<I, Integer> consume = new LinkedHashMap<>();
            boolean ok = true;
            for (Map.Entry<List<I>, Integer> group : rule.groups().entrySet()) {
                // The quantity per craft is scaled by the number of crafts, e.g. 2 crafts of a
                // 3-stick group need 6.
                int n = crafts * group.getValue();
                Map<I, Integer> used = pick(group.getKey(), n, depth + 1);
                if (used == null) {
                    ok = false;
                    break;
                }
                used.forEach((o, c) -> consume.merge(o, c, Integer::sum));
            }
            if (ok && rule.cookTicks() > 0) {
                Map<I, Integer> fuel = burn((long) crafts * rule.cookTicks());
                if (fuel == null) ok = false;
                else fuel.forEach((f, n) -> consume.merge(f, n, Integer::sum));
            }
            if (ok) {
                Map<I, Integer> leftovers = new LinkedHashMap<>();
                for (Map.Entry<I, Integer> e : consume.entrySet()) {
                    I container = source.containerOf(e.getKey());
                    if (container != null) {
                        leftovers.merge(container, e.getValue(), Integer::sum);
                        // A container goes back into stock right away, so later steps can reuse
                        // it.
                        have.merge(container, e.getValue(), Integer::sum);
                    }
                }
                have.merge(item, crafts * rule.count(), Integer::sum);
                steps.add(new Step<>(consume, item, crafts * rule.count(), leftovers));
                int cost = cost(before);
                // A strict plan takes the first success. A lenient plan stops early only on a rule
                // that adds no shortage.
                if (!lenient || cost == 0) return true;
                if (bestState == null || cost < bestCost) {
                    bestCost = cost;
                    bestState = snap();
                    bestIsCrafting = rule.kind() == Kind.CRAFT;
                }
            }
            restore(before);
        }
        // Commit to the best lenient attempt if it is a crafting rule or adds less shortage
        // than the amount asked for.
        if (bestState != null && (bestIsCrafting || bestCost < missing)) {
            restore(bestState);
            return true;
        }
        restore(all);
        return false;
    }

    /** Fuel covering {@code ticks} of cooking, charged with surplus crediting. */
    private Map<I, Integer> burn(long ticks) {
        // Credit pays first. With 300 credit, a 200-tick smelt burns nothing and leaves 100.
        long need = Math.max(0, ticks - credit);
        if (need == 0) {
            credit -= (int) ticks; // earlier smelts bought the rest
            return new LinkedHashMap<>();
        }
        for (Map.Entry<I, Integer> fuel : source.fuels().entrySet()) {
            // Units are rounded up: 2400 ticks of coal at 1600 each takes 2 coal, leaving 800
            // credit.
            int units = (int) ((need + fuel.getValue() - 1) / fuel.getValue());
            // Only fuel already in stock is used here. Fuel is never crafted.
            if (have.getOrDefault(fuel.getKey(), 0) >= units) {
                have.merge(fuel.getKey(), -units, Integer::sum);
                credit += (int) ((long) units * fuel.getValue() - ticks);
                Map<I, Integer> used = new LinkedHashMap<>();
                used.put(fuel.getKey(), units);
                return used;
            }
        }
        if (lenient) {
            // No fuel in stock: the default fuel is reported as short.
            int burnTime = source.fuels().get(source.defaultFuel());
            int units = (int) ((need + burnTime - 1) / burnTime);
            shortage.merge(source.defaultFuel(), units, Integer::sum);
            credit += (int) ((long) units * burnTime - ticks);
            Map<I, Integer> used = new LinkedHashMap<>();
            used.put(source.defaultFuel(), units);
            return used;
        }
        return null;
    }

    /** Allocates {@code n} from an alternatives group: stock first, the rest from an attainable member. */
    private Map<I, Integer> pick(List<I> options, int n, int depth) {
        State<I> start = snap();
        List<I> ordered = new ArrayList<>(options);
        // The most-stocked alternatives come first, so stock is spent from the largest piles.
        ordered.sort(Comparator.comparingInt(i -> -have.getOrDefault(i, 0)));
        Map<I, Integer> used = new LinkedHashMap<>();
        int left = n;
        for (I option : ordered) {
            int owned = have.getOrDefault(option, 0);
            // Sorted by stock, so the first option with no stock ends the stock pass.
            if (owned <= 0 || left <= 0) break;
            int take = Math.min(owned, left);
            used.put(option, take);
            left -= take;
        }
        used.forEach((o, c) -> have.merge(o, -c, Integer::sum));
        if (left == 0) return used;

        // Strict attempts first: make the rest from one member, then all of it from one member.
        boolean wasLenient = lenient;
        lenient = false;
        try {
            for (I option : ordered) {
                State<I> before = snap();
                if (ensure(option, left, depth)) return settle(used, option, left);
                restore(before);
            }
        } finally {
            lenient = wasLenient;
        }
        // Reached only when no member can make the rest. Every member is then tried for the full
        // n.
        restore(start);
        lenient = false;
        try {
            for (I option : ordered) {
                State<I> before = snap();
                if (ensure(option, n, depth)) {
                    have.merge(option, -n, Integer::sum);
                    Map<I, Integer> all = new LinkedHashMap<>();
                    all.put(option, n);
                    return all;
                }
                restore(before);
            }
        } finally {
            lenient = wasLenient;
        }

        if (!lenient) return null;
        // Nothing can make the missing part either: part payment plus the cheapest shortfall.
        used.forEach((o, c) -> have.merge(o, -c, Integer::sum));
        I bestOption = null;
        State<I> bestState = null;
        int bestCost = Integer.MAX_VALUE;
        int bestReuse = -1;
        // Only the eight most-stocked alternatives are tried, to limit the work.
        for (int i = 0; i < Math.min(8, ordered.size()); i++) {
            I option = ordered.get(i);
            State<I> before = snap();
            ensure(option, left, depth);
            int cost = cost(before);
            // Ties break by how many shortage entries were already present before this attempt,
            // preserving the order otherwise (group preference, then stock).
            int reuse = 0;
            for (I k : shortage.keySet()) if (before.shortage().containsKey(k)) reuse++;
            State<I> after = snap();
            restore(before);
            if (bestState == null || cost < bestCost || (cost == bestCost && reuse > bestReuse)) {
                bestOption = option;
                bestState = after;
                bestCost = cost;
                bestReuse = reuse;
            }
        }
        restore(bestState);
        return settle(used, bestOption, left);
    }

    private Map<I, Integer> settle(Map<I, Integer> used, I made, int more) {
        // The newly made part is taken from stock and joined to the partial stock allocation, e.g.
        // 3 owned oak plus 2 made oak gives {oak: 5}.
        have.merge(made, -more, Integer::sum);
        Map<I, Integer> allocation = new LinkedHashMap<>(used);
        allocation.merge(made, more, Integer::sum);
        return allocation;
    }
}
