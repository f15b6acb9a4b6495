// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.util;

/** Maths helpers. */
public class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /**
     * Exact here; Minecraft's uses a faster approximation.
     */
    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }
}
