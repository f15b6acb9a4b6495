package com.prisato.combat;

import java.util.ArrayList;
import java.util.List;

/**
 * Battle formations: fighters holding fixed slots around an anchor in a named shape, plus the role mix
 * (melee and ranged) a squad fields.
 *
 * Pure logic, no Minecraft dependency.
 */
public final class Formation {

    /** A fighter's job in a formation: {@link #RANGED} shoots, {@link #MELEE} closes in. */
    public enum Role { MELEE, RANGED }

    /**
     * One position in a formation, in world coordinates, and the {@code role} that fills it.
     */
    public record Slot(double x, double z, Role role) {}

    private Formation() {}

    /**
     * Split a squad into roles by <b>style</b>: {@link #STYLE_SWORD} all melee, {@link #STYLE_BOW} all ranged, {@link #STYLE_MIXED}
     * about 40% ranged (one of two for a pair) and the rest melee. {@code backness} ranks fighters; under mixed the fighters
     * with the highest backness become the ranged ones, ties broken by index.
     */
    public static Role[] split(int n, int style, double[] backness) {
        Role[] roles = new Role[n];
        // Every slot starts as the style's single role, so sword, bow and any unknown style value
        // all return here without ranking.
        java.util.Arrays.fill(roles, style == STYLE_BOW ? Role.RANGED : Role.MELEE);
        // A lone fighter under mixed stays melee.
        if (style != STYLE_MIXED || n < 2) return roles;
        // Math.round on a float: 5 fighters give 2 ranged, 3 give 1, 4 give 2.
        int ranged = n == 2 ? 1 : Math.round(n * 0.4F);
        // Rank by backness, deepest first (stable on index) — the deepest ones hang back.
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // Negated backness sorts the largest first; the index tie-break keeps equal backness in
        // input order.
        java.util.Arrays.sort(order, java.util.Comparator.<Integer>comparingDouble(i -> -backness[i]).thenComparingInt(i -> i));
        for (int k = 0; k < ranged; k++) roles[order[k]] = Role.RANGED;
        return roles;
    }

    /** The shape a formation takes. */
    public enum Type {
        /** A wide line: melee in ranks, archers in staggered ranks behind. */
        LINE("Line"),
        /** A marching column: melee first, then the ranged, in narrow lanes. */
        COLUMN("Column"),
        /** A wedge: melee point in front, archers in ranks behind the fan. */
        WEDGE("Wedge"),
        /** A hollow square: melee around the perimeter, archers in the middle. */
        BOX("Box"),
        /** A ring: melee on the outer ring, archers on an inner ring. */
        CIRCLE("Circle"),
        /** A loose skirmish of wide-spaced rows with archers mixed in. */
        LOOSE("Loose");

        private final String label;
        Type(String label) { this.label = label; }
        public String label() { return label; }
    }

    /** Spacing multipliers the player picks from, applied to the gaps between bodies. */
    public static final double[] SPACING = { 0.9, 1.0, 1.8 };

    /** Width steps: the most bodies standing abreast in one rank before it deepens. */
    public static final int[] WIDTH = { 4, 7, 12 };
    public static final String[] SPACING_NAMES = { "Tight", "Normal", "Loose" };
    /** Labels for {@link #WIDTH}, same order. */
    public static final String[] WIDTH_NAMES = { "Narrow", "Normal", "Wide" };

    /** Overload: a plain line at normal spacing and width. */
    public static List<Slot> layout(int melee, int ranged, double anchorX, double anchorZ, double nx, double nz) {
        return layout(Type.LINE, melee, ranged, anchorX, anchorZ, nx, nz, 1.0, MELEE_PER_RANK);
    }

    /**
     * Lay {@code melee} + {@code ranged} bodies around the anchor {@code (anchorX, anchorZ)}, facing {@code (nx, nz)}
     * (a zero vector faces +z). Returns the melee slots first, then the ranged — the role order {@link #assign} consumes.
     *
     * @param type    the formation shape
     * @param spacing multiplier on the gaps between bodies ({@link #SPACING}); gaps never drop below {@link #MIN_GAP}
     * @param width   most soldiers standing abreast in a melee rank, clamped to 3..30
     */
    public static List<Slot> layout(Type type, int melee, int ranged, double anchorX, double anchorZ, double nx, double nz, double spacing, int width) {
        double len = Math.hypot(nx, nz);
        // A zero facing vector would divide by zero, so it falls back to +z; otherwise the vector
        // is normalised so depths and laterals are in blocks.
        if (len < 1e-9) { nx = 0; nz = 1; } else { nx /= len; nz /= len; }
        Frame f = new Frame(anchorX, anchorZ, nx, nz);
        double mg = Math.max(MIN_GAP, MELEE_GAP * spacing);
        double rg = Math.max(MIN_GAP, RANGED_GAP * spacing);
        double row = Math.max(MIN_GAP, ROW_GAP * spacing);
        // The setback floor is 2.0, above MIN_GAP, so archers never stand on the last melee rank.
        double standoff = Math.max(2.0, RANGED_SETBACK * spacing);
        int abreast = Math.max(3, Math.min(30, width));
        List<Slot> meleeSlots = new ArrayList<>();
        List<Slot> rangedSlots = new ArrayList<>();
        // With no bodies no shape runs, so helpers can assume at least one fighter exists.
        if (melee + ranged > 0) {
            switch (type) {
                case COLUMN -> column(f, melee, ranged, mg, rg, row, standoff, abreast, meleeSlots, rangedSlots);
                case WEDGE -> wedge(f, melee, ranged, mg, rg, row, standoff, abreast, meleeSlots, rangedSlots);
                case BOX -> box(f, melee, ranged, mg, rg, row, meleeSlots, rangedSlots);
                case CIRCLE -> circle(f, melee, ranged, mg, rg, meleeSlots, rangedSlots);
                case LOOSE -> loose(f, melee, ranged, spacing, abreast, meleeSlots, rangedSlots);
                default -> line(f, melee, ranged, mg, rg, row, standoff, abreast, meleeSlots, rangedSlots);
            }
        }
        // Melee before ranged is the order the slot assignment below reads roles in.
        List<Slot> slots = new ArrayList<>(melee + ranged);
        slots.addAll(meleeSlots);
        slots.addAll(rangedSlots);
        return slots;
    }

    /** The formation's own frame: anchor point and unit forward vector. */
    private record Frame(double ax, double az, double fx, double fz) {
        /** World slot at {@code depth} forward (negative = behind the anchor), {@code lateral} to the side. */
        Slot at(double depth, double lateral, Role role) {
            // Lateral runs along (fz, -fx), the forward vector turned a quarter; facing +z,
            // lateral 1 lands at x + 1.
            return new Slot(ax + fx * depth + fz * lateral, az + fz * depth - fx * lateral, role);
        }
    }

    /**
     * <b>The line</b>: melee in ranks from the anchor, ranged ranks behind them, every other ranged rank
     * shifted half a gap so it covers the gaps of the one in front.
     */
    private static void line(Frame f, int melee, int ranged, double mg, double rg, double row, double standoff, int abreast, List<Slot> m, List<Slot> r) {
        // In ranks of the player's width: beyond it the squad deepens by a row.
        int[] meleeRanks = ranks(melee, abreast);
        for (int i = 0; i < meleeRanks.length; i++) {
            for (int k = 0; k < meleeRanks[i]; k++) {
                // Each rank is centred on the axis: 3 bodies at gap 1.25 sit at -1.25, 0 and 1.25.
                m.add(f.at(-i * row, (k - (meleeRanks[i] - 1) / 2.0) * mg, Role.MELEE));
            }
        }
        // The ranged ranks stand the setback behind the last melee rank.
        double back = meleeRanks.length == 0 ? 0 : (meleeRanks.length - 1) * row + standoff;
        // Ranged ranks are one narrower than melee, but never below 3.
        int[] rangedRanks = ranks(ranged, Math.max(3, abreast - 1));
        for (int i = 0; i < rangedRanks.length; i++) {
            double stagger = (i % 2 == 1) ? rg / 2 : 0; // deep ranks overlap the gaps of the one in front
            for (int k = 0; k < rangedRanks[i]; k++) {
                r.add(f.at(-(back + i * row), (k - (rangedRanks[i] - 1) / 2.0) * rg + stagger, Role.RANGED));
            }
        }
    }

    /**
     * <b>The column</b>: melee march from the anchor in 1 to 3 lanes depending on width; the ranged follow
     * directly behind in the same lanes.
     */
    private static void column(Frame f, int melee, int ranged, double mg, double rg, double row, double standoff, int abreast, List<Slot> m, List<Slot> r) {
        // Widths up to 4 march single-file, up to 7 in pairs, wider in three lanes.
        int lanes = abreast <= 4 ? 1 : abreast <= 7 ? 2 : 3;
        int[] meleeRows = ranks(melee, lanes);
        for (int i = 0; i < meleeRows.length; i++) {
            for (int k = 0; k < meleeRows[i]; k++) {
                m.add(f.at(-i * row, (k - (meleeRows[i] - 1) / 2.0) * mg, Role.MELEE));
            }
        }
        // The ranged follow one full row behind the last melee row, ignoring the standoff.
        double back = meleeRows.length == 0 ? 0 : meleeRows.length * row;
        int[] rangedRows = ranks(ranged, lanes);
        for (int i = 0; i < rangedRows.length; i++) {
            for (int k = 0; k < rangedRows[i]; k++) {
                // Ranged lanes use the melee gap so both roles share the same lane lines.
                r.add(f.at(-(back + i * row), (k - (rangedRows[i] - 1) / 2.0) * mg, Role.RANGED));
            }
        }
    }

    /**
     * <b>The wedge</b>: one point at the anchor, the melee fanning behind it in stepped pairs, the ranged
     * in ranks from two rows back, each rank fitting inside the fan's width at its depth.
     */
    private static void wedge(Frame f, int melee, int ranged, double mg, double rg, double row, double standoff, int abreast, List<Slot> m, List<Slot> r) {
        for (int k = 0; k < melee; k++) {
            if (k == 0) {
                m.add(f.at(0, 0, Role.MELEE)); // the point
            } else {
                // k = 1, 2 share step 1, k = 3, 4 step 2, and so on; odd k go to one side, even k
                // to the other.
                int i = (k + 1) / 2;
                m.add(f.at(-i * row, (k % 2 == 1 ? -1 : 1) * i * mg, Role.MELEE));
            }
        }
        int placed = 0;
        for (int i = 2; placed < ranged; i++) {
            // Each rank fits inside the fan's edge at its depth, leaving MIN_GAP of room.
            double half = i * mg - MIN_GAP;
            // Rank size counts gaps: a half-width of 1.6 with rg 1.6 fits floor(2) + 1 = 3 bodies.
            int fit = half < 0 ? 1 : (int) Math.floor(2 * half / rg) + 1;
            int n = Math.min(fit, ranged - placed);
            for (int k = 0; k < n; k++) {
                r.add(f.at(-i * row, (k - (n - 1) / 2.0) * rg, Role.RANGED));
            }
            // Ranks start at depth 2 and get wider, so the loop ends once every archer is placed.
            placed += n;
        }
    }

    /**
     * <b>The box</b>: melee evenly around a square perimeter with the ranged packed in the middle.
     * The square grows until its interior holds every shooter.
     */
    private static void box(Frame f, int melee, int ranged, double mg, double rg, double row, List<Slot> m, List<Slot> r) {
        // The starting half-size scales with melee count, since the perimeter is 8*half; it is
        // never under 2.
        double half = Math.max(2.0, melee * Math.max(mg * 1.25, 1.7) / 8.0);
        double cell = Math.max(rg, row);
        // Capped at 60 half-block steps, so a very large archer count still ends with the box at
        // most 30 blocks wider.
        for (int safety = 0; safety < 60; safety++) {
            // Grow the half-size in half-block steps until the interior grid fits all the ranged.
            double depth = 2.0 * half - 2.4;
            int cols = depth < 0 ? 0 : (int) Math.floor(depth / rg) + 1;
            int rows = depth < 0 ? 0 : (int) Math.floor(depth / cell) + 1;
            if (cols * rows >= ranged) break;
            half += 0.5;
        }
        // The centre sits a half-size behind the anchor so the front wall is at the anchor.
        double centre = -half;
        double perim = 8 * half;
        for (int k = 0; k < melee; k++) {
            // Melee sit at half-step offsets along the perimeter, so none lands exactly on a
            // corner.
            double d = (k + 0.5) * perim / melee;
            double lateral;
            double depth;
            if (d < 2 * half) { lateral = -half + d; depth = half; }                 // front wall
            else if (d < 4 * half) { lateral = half; depth = half - (d - 2 * half); } // right wall
            else if (d < 6 * half) { lateral = half - (d - 4 * half); depth = -half; } // rear wall
            else { lateral = -half; depth = -half + (d - 6 * half); }                // left wall
            m.add(f.at(centre + depth, lateral, Role.MELEE));
        }
        double depthSpace = 2.0 * half - 2.4;
        // The column count is at least 1 even when the interior has no room.
        int cols = Math.max(1, (int) Math.floor(depthSpace / rg) + 1);
        // Ceiling division: 7 archers in 3 columns need 3 rows.
        int rows = (ranged + cols - 1) / cols;
        int[] rowSizes = ranks(ranged, cols);
        for (int i = 0; i < rows; i++) {
            for (int k = 0; k < rowSizes[i]; k++) {
                // Rows centred on the middle of the box, first row toward the front.
                r.add(f.at(centre + ((rows - 1) / 2.0 - i) * cell, (k - (rowSizes[i] - 1) / 2.0) * rg, Role.RANGED));
            }
        }
    }

    /**
     * <b>The circle</b>: melee on an outer ring, ranged on an inner ring offset half a step. The outer
     * ring always stays more than {@link #MIN_GAP} outside the inner one.
     */
    private static void circle(Frame f, int melee, int ranged, double mg, double rg, List<Slot> m, List<Slot> r) {
        // Each ring's radius follows from its chord spacing; the melee ring is never inside the archer ring
        // (plus MIN_GAP). The centre sits a radius behind the anchor so the ring's front is at the anchor.
        double innerR = ranged <= 1 ? 0 : Math.max(1.3, Math.max(MIN_GAP, rg * 0.85) / (2 * Math.sin(Math.PI / ranged)));
        double outerR = melee <= 1 ? 0 : Math.max(2.0, Math.max(MIN_GAP, mg) / (2 * Math.sin(Math.PI / melee)));
        if (melee > 0 && ranged > 0) {
            // Ring outside ring: with both roles present the melee ring is pushed out to at least
            // MIN_GAP + 0.1 past the archers.
            outerR = Math.max(Math.max(outerR, 2.0), innerR + MIN_GAP + 0.1);
        }
        // With no melee the single ring still gets a radius of at least 2.
        if (melee == 0) outerR = Math.max(2.0, innerR); // all archers: the ring IS the archer ring
        double centre = -outerR;
        for (int k = 0; k < melee; k++) {
            double a = 2 * Math.PI * k / melee;
            m.add(f.at(centre + Math.cos(a) * outerR, Math.sin(a) * outerR, Role.MELEE));
        }
        if (melee == 0) { // all archers: just the one ring
            for (int k = 0; k < ranged; k++) {
                double a = 2 * Math.PI * k / ranged;
                r.add(f.at(centre + Math.cos(a) * outerR, Math.sin(a) * outerR, Role.RANGED));
            }
            return;
        }
        for (int k = 0; k < ranged; k++) {
            // One archer in a mixed ring stands at the centre rather than on a ring of radius 0.
            if (ranged == 1) { r.add(f.at(centre, 0, Role.RANGED)); break; }
            double a = 2 * Math.PI * (k + 0.5) / ranged; // staggered against the melee ring
            r.add(f.at(centre + Math.cos(a) * innerR, Math.sin(a) * innerR, Role.RANGED));
        }
    }

    /**
     * <b>Loose</b>: widely spaced rows of mixed fighters. Each row takes its proportional share of the
     * archers, placed toward the row's ends.
     */
    private static void loose(Frame f, int melee, int ranged, double spacing, int abreast, List<Slot> m, List<Slot> r) {
        double gap = Math.max(1.9, 2.3 * spacing);
        double rowGap = Math.max(1.8, 1.9 * spacing);
        int total = melee + ranged;
        // A row holds 3 more than the set width, and never fewer than 6.
        int span = Math.max(6, abreast + 3);
        int[] bands = ranks(total, span);
        for (int b = 0, archersLeft = ranged, fightersLeft = total; b < bands.length; b++) {
            int size = bands[b];
            // Each row takes archers in proportion to what is left: 3 archers among 10 fighters
            // left gives a row of 6 round(1.8) = 2.
            int fromRanged = fightersLeft == 0 ? 0 : (int) Math.round((double) archersLeft * size / fightersLeft);
            // Rounding could ask for more archers than remain or than the row holds, so both bound
            // it.
            fromRanged = Math.min(Math.min(fromRanged, archersLeft), size);
            // Archers take the places farthest from the row's middle first.
            Integer[] offsets = new Integer[size];
            for (int i = 0; i < size; i++) offsets[i] = i;
            double mid = (size - 1) / 2.0;
            java.util.Arrays.sort(offsets, java.util.Comparator
                    .<Integer>comparingDouble(o -> -Math.abs(o - mid))
                    .thenComparingInt(o -> o));
            boolean[] isArcher = new boolean[size];
            for (int k = 0; k < fromRanged; k++) isArcher[offsets[k]] = true;
            for (int k = 0; k < size; k++) {
                Role role = isArcher[k] ? Role.RANGED : Role.MELEE;
                Slot slot = f.at(-b * rowGap, (k - mid) * gap, role);
                (isArcher[k] ? r : m).add(slot);
            }
            archersLeft -= fromRanged;
            fightersLeft -= size;
        }
    }

    /** How many bodies stand in each rank: as many {@code width}-wide ranks as the count needs, distributed evenly. */
    static int[] ranks(int count, int width) {
        if (count <= 0) return new int[0];
        // Ceiling division; the remainder goes to the front ranks, so 10 at width 4 gives 4, 3, 3.
        int ranks = (count + width - 1) / width;
        int[] out = new int[ranks];
        for (int i = 0; i < ranks; i++) out[i] = count / ranks + (i < count % ranks ? 1 : 0);
        return out;
    }

    /**
     * Fill slots: fighters (position + role, same index as {@code bodies[i]}/{@code roles[i]}) and the slots of the
     * same role are both sorted along the formation's sideways axis and paired off in that order, so fighters don't
     * cross each other's paths. Returns the slot index per fighter, -1 where a role has more fighters than slots.
     */
    public static int[] assign(double[][] bodies, Role[] roles, List<Slot> slots, double fnx, double fnz) {
        double len = Math.hypot(fnx, fnz);
        double sx;
        double sz;
        // The sideways axis is forward turned a quarter, matching the lateral axis the layouts
        // use; a zero facing uses +x.
        if (len < 1e-9) { sx = 1; sz = 0; } else { sx = fnz / len; sz = -fnx / len; }
        int[] assigned = new int[bodies.length];
        java.util.Arrays.fill(assigned, -1);
        for (Role role : Role.values()) {
            // Gather this role's fighters and slots, sort both sideways, pair off.
            List<Integer> mine = new ArrayList<>();
            List<Integer> open = new ArrayList<>();
            for (int i = 0; i < bodies.length; i++) if (roles[i] == role) mine.add(i);
            for (int s = 0; s < slots.size(); s++) if (slots.get(s).role() == role) open.add(s);
            mine.sort(java.util.Comparator.<Integer>comparingDouble(i -> bodies[i][0] * sx + bodies[i][1] * sz));
            open.sort(java.util.Comparator.<Integer>comparingDouble(s -> slots.get(s).x() * sx + slots.get(s).z() * sz));
            // Extra fighters keep -1 and extra slots stay empty.
            for (int k = 0; k < Math.min(mine.size(), open.size()); k++) assigned[mine.get(k)] = open.get(k);
        }
        return assigned;
    }

    /**
     * Sticky slot assignment: keep the previous assignment when it is still valid — one entry per fighter, every
     * index in range, every slot of the fighter's current role, and no duplicates — so fighters don't swap places
     * on every call. Otherwise assign afresh with {@link #assign}.
     */
    public static int[] keepOrAssign(int[] previous, double[][] bodies, Role[] roles, List<Slot> slots, double fnx, double fnz) {
        // A missing or wrongly sized earlier result cannot be reused, so it is assigned afresh.
        if (previous == null || previous.length != bodies.length) return assign(bodies, roles, slots, fnx, fnz);
        boolean ok = true;
        boolean[] taken = new boolean[slots.size()];
        for (int i = 0; i < previous.length && ok; i++) {
            int s = previous[i];
            // A slot seen twice, out of range or of another role voids the whole earlier result,
            // not just that fighter.
            ok = s >= 0 && s < slots.size() && !taken[s] && slots.get(s).role() == roles[i];
            if (ok) taken[s] = true;
        }
        return ok ? previous : assign(bodies, roles, slots, fnx, fnz);
    }

    /** The smallest gap kept between bodies, whatever the spacing. */
    public static final double MIN_GAP = 1.1;
    // Spacing between bodies along the melee line and the archer line, in blocks, before the spacing multiplier.
    /** Blocks between melee bodies at normal spacing. */
    public static final double MELEE_GAP = 1.25;
    /** Blocks between ranged bodies at normal spacing. */
    public static final double RANGED_GAP = 1.6;
    // Depth, in blocks, between successive ranks, and how far behind the melee line the archer line stands.
    /** Blocks between adjacent ranks. */
    public static final double ROW_GAP = 1.25;
    /** Blocks behind the last melee rank where the ranged line stands. */
    public static final double RANGED_SETBACK = 1.9;
    /** Bodies a melee rank stands abreast. */
    public static final int MELEE_PER_RANK = 7;
    /** Ranged rank width, a touch tighter than melee. */
    public static final int RANGED_PER_RANK = 6;

    // — Role composition. Style picks soldiers, archers, or both. ——

    /** Style choice: all soldiers (no ranged). */
    public static final int STYLE_SWORD = 0;
    /** Style choice: all archers. */
    public static final int STYLE_BOW = 1;

    /** Style choice: <b>mixed</b> — most fight in melee while some hang back with bows. */
    public static final int STYLE_MIXED = 3;

}
