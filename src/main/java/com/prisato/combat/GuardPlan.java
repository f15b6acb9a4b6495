package com.prisato.combat;

/**
 * The guard drill's settings and plan, as pure logic. How many guards an area needs and how far they reach
 * depend only on its size, so they're auto-derived unless the settings override them. Everything here takes
 * plain numbers, with no Minecraft dependency.
 */
public final class GuardPlan {

    /** {@link #POSTS}: nobody patrols. {@link #PATROL}: as many patrol as the perimeter holds. {@link #AUTO}: the patrol is sized by how well the guards' reach covers the perimeter. */
    public enum Mode { AUTO, POSTS, PATROL }

    /**
     * The guard settings: {@code mode}, {@code reach} index into {@link #REACH_NAMES}, and {@code crew} index into
     * {@link #CREW} (0 = auto-derive).
     */
    public record Settings(Mode mode, int reach, int crew) {}

    /** The crew sizes, in menu order: slot 0 is auto-derive (0), the rest exact counts. Labels come from {@link #CREW_NAMES}. */
    public static final int[] CREW = { 0, 1, 2, 4, 6, 8, 12 };
    // Labels for the reach choices, in index order.
    public static final String[] REACH_NAMES = { "Auto", "Short", "Normal", "Far" };
    /** Labels for {@link #CREW}, same order. */
    public static final String[] CREW_NAMES = { "Auto", "1", "2", "4", "6", "8", "12" };

    private GuardPlan() {}

    /** Multiplier on the melee engage reach, per reach choice. */
    private static final double[] REACH_FACTOR = { 1.0 /*Auto*/, 0.6 /*Short*/, 1.0 /*Normal*/, 1.5 /*Far*/ };

    /** Pack {@code settings} into one int: {@code mode + 3*reach + 12*crew}, reach and crew clamped to range. */
    public static int encode(Settings s) {
        // Mode takes 0..2 and reach 0..3, so each field has its own range: mode 1, reach 2, crew 3
        // packs to 1 + 6 + 36 = 43.
        return s.mode().ordinal() + 3 * Math.max(0, Math.min(3, s.reach())) + 12 * Math.max(0, Math.min(CREW.length - 1, s.crew()));
    }

    /** The inverse of {@link #encode}; negative ints count as 0 and the crew index is clamped to range. */
    public static Settings decode(int style) {
        // Values past the largest encodable one keep their crew clamped, while mode and reach
        // still come from the remainders.
        int v = Math.max(0, style);
        Mode mode = Mode.values()[v % 3];
        int reach = v / 3 % 4;
        int crew = Math.min(CREW.length - 1, v / 12);
        return new Settings(mode, reach, crew);
    }

    // —— Sizing the crew ——

    /** The auto crew size: one guard per 16 blocks of perimeter, rounded up, between 2 and 12. */
    public static int autoCrew(double extentX, double extentZ) {
        double perimeter = 2 * (Math.abs(extentX) + Math.abs(extentZ));
        // A 20 by 30 area has perimeter 100, so ceil(6.25) = 7 guards.
        return Math.max(2, Math.min(12, (int) Math.ceil(perimeter / 16.0)));
    }

    /** The index of the smallest exact {@link #CREW} entry covering {@code wanted}; the last entry when none does. */
    public static int crewChoice(int wanted) {
        for (int i = 1; i < CREW.length; i++) {
            if (CREW[i] >= wanted) return i;
        }
        return CREW.length - 1;
    }

    /** The crew size for the settings: an explicit entry is taken as set, auto derives from the size. */
    public static int crew(double extentX, double extentZ, Settings s) {
        // Index 0 holds 0, which is what selects the auto size.
        return CREW[s.crew()] > 0 ? CREW[s.crew()] : autoCrew(extentX, extentZ);
    }

    /**
     * What one guard drill does with its men.
     *
     * @param patrol      one flag per guard: {@code true} patrols, {@code false} stands a post.
     * @param meleeReach  range at which a melee guard engages, in blocks.
     * @param archerReach range at which an archer engages, in blocks.
     * @param patrolReach range at which a patrolling guard engages, in blocks.
     * @param gap         perimeter length per guard.
     * @param standing    guards on posts.
     * @param patrolling  guards on patrol.
     */
    public record Plan(boolean[] patrol, double meleeReach, double archerReach, double patrolReach, double gap,
                       int standing, int patrolling) {

        /** A one-line summary of the plan for {@code guards} guards. */
        public String summary(int guards) {
            return guards + " guards: " + standing + " on posts, " + patrolling + " on patrol; reach "
                    + Math.round(meleeReach) + " (archers " + Math.round(archerReach) + ")";
        }
    }

    /** Plan the guard for an area of {@code extentX} by {@code extentZ} with {@code soldiers} guards: the reaches follow
     *  from the perimeter length per guard and the reach setting; {@link Mode#POSTS} puts nobody on patrol,
     *  {@link Mode#PATROL} as many as the perimeter holds, and {@link Mode#AUTO} decides from how well the guards'
     *  melee reach covers the perimeter. Fewer than two guards never patrol. */
    public static Plan plan(double extentX, double extentZ, int soldiers, Settings settings) {
        int crew = Math.max(0, soldiers);
        // Two blocks are taken off each extent before the perimeter is measured, but the perimeter
        // never drops below 4.
        double w = Math.max(0, Math.abs(extentX) - 2.0);
        double d = Math.max(0, Math.abs(extentZ) - 2.0);
        double perimeter = Math.max(4.0, 2 * (w + d));
        // At most one patroller per 2 blocks of perimeter.
        int capacity = Math.max(1, (int) Math.floor(perimeter / 2.0));
        // Guards beyond capacity do not shrink the gap; fewer than two guards count the whole
        // perimeter.
        double gap = crew >= 2 ? perimeter / Math.min(crew, capacity) : perimeter;
        // The reach setting scales the melee engage range derived from the gap between guards.
        double factor = REACH_FACTOR[Math.max(0, Math.min(3, settings.reach()))];
        // Base is half the gap, held to 5..14: a gap of 20 gives 10, and the Far choice makes
        // melee 15.
        double base = Math.max(5.0, Math.min(14.0, gap * 0.5));
        double melee = Math.max(4.0, Math.min(24.0, base * factor));
        // Archers reach further than melee.
        double archer = Math.max(14.0, Math.min(32.0, melee + 10.0));
        double walker = Math.max(4.0, Math.min(12.0, melee * 0.8));
        // POSTS patrols nobody, PATROL as many as fit, AUTO decides from whether the crew can cover the
        // perimeter by melee reach alone.
        boolean[] onPatrol = new boolean[crew];
        if (crew >= 2) {
            int patrol;
            switch (settings.mode()) {
                case POSTS -> patrol = 0;
                case PATROL -> patrol = Math.min(crew, capacity);
                default -> {
                    double coverage = 2.0 * crew * melee;
                    // If the guards' reach covers the perimeter nobody walks; half coverage sends
                    // half (rounded up); less sends as many as fit.
                    patrol = coverage >= perimeter ? 0 : coverage >= 0.5 * perimeter ? (crew + 1) / 2
                            : Math.min(crew, capacity);
                }
            }
            // The archer flags at this fraction mark which guards walk; capacity then caps the
            // walkers by index.
            boolean[] archers = Perimeter.archers(crew, (double) patrol / crew);
            int walking = 0;
            for (int i = 0; i < crew; i++) {
                onPatrol[i] = archers[i] && i < capacity;
                if (onPatrol[i]) walking++;
            }
            return new Plan(onPatrol, melee, archer, walker, gap, crew - walking, walking);
        }
        return new Plan(onPatrol, melee, archer, walker, gap, crew, 0);
    }
}
