package com.prisato.combat;

/**
 * Where a player's escort formation is placed, depending on its shape.
 */
public final class Escort {

    private Escort() {
    }

    /**
     * The formation point for the given shape. No shape, a box or a circle is
     * centred on the player; a column trails behind him, further the larger the
     * squad; other shapes stand a few blocks ahead in the look direction.
     *
     * @param lookX/lookZ horizontal look direction (need not be unit length)
     * @param workers     size of the squad, used for a column's distance behind
     */
    public static double[] point(Formation.Type type, double px, double pz,
                                 double lookX, double lookZ, int workers) {
        double len = Math.hypot(lookX, lookZ);
        // A zero look direction falls back to +Z, as in Drill.reset.
        double fx = len < 1e-6 ? 0 : lookX / len, fz = len < 1e-6 ? 1 : lookZ / len;
        if (type == null || type == Formation.Type.BOX || type == Formation.Type.CIRCLE) {
            return new double[]{px, pz}; // centred on him
        }
        if (type == Formation.Type.COLUMN) {
            // Directly behind, further back as the squad grows.
            double behind = 2.0 + 0.4 * workers;
            return new double[]{px - fx * behind, pz - fz * behind};
        }
        // Other shapes stand a few blocks ahead of him.
        return new double[]{px + fx * 5.0, pz + fz * 5.0};
    }
}
