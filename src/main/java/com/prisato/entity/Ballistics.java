package com.prisato.entity;

import net.minecraft.world.phys.Vec3;

/**
 * Where to point an arrow so it meets its target. An arrow first moves with its launch
 * velocity, then each tick its velocity is slowed by {@link #DRAG} and pulled down by
 * {@link #GRAVITY}.
 */
public final class Ballistics {

    private static final double GRAVITY = 0.05;
    private static final double DRAG = 0.99;
    /** Rounds of refining the flight time; the aim settles within a few. */
    private static final int ROUNDS = 4;

    private Ballistics() {}

    /**
     * The launch direction (any length) from {@code from} for an arrow at {@code speed} blocks per
     * tick to meet {@code aim}, led by {@code targetVel} (blocks per tick) over the flight and
     * raised for the drop. Falls back to the straight line when the point is out of range.
     */
    public static Vec3 aim(Vec3 from, Vec3 aim, Vec3 targetVel, double speed) {
        Vec3 straight = aim.subtract(from);
        Vec3 point = aim;
        // Each round measures to the led and raised point of the last round, which changes the
        // flight time.
        for (int round = 0; round < ROUNDS; round++) {
            // Drag slows the whole velocity alike, so without gravity the arrow keeps its line and
            // after n ticks has flown speed * (1 - DRAG^n) / (1 - DRAG) along it.
            double along = from.distanceTo(point);
            // The fraction of the speed left on arrival, DRAG^n. At or below zero the point lies
            // beyond speed / (1 - DRAG), i.e. 100 * speed blocks, which the arrow never reaches.
            double left = 1 - along * (1 - DRAG) / speed;
            // Drag stops the arrow short of the point.
            if (!(left > 0)) return straight;
            // Example: speed 3 and along 30 give left 0.9, so about 10.48 ticks.
            double ticks = Math.log(left) / Math.log(DRAG);
            // Gravity added over those ticks, slowed by the same drag:
            // GRAVITY / (1 - DRAG) * (n - (1 - DRAG^n) / (1 - DRAG)).
            double drop = GRAVITY / (1 - DRAG) * (ticks - along / speed);
            // Where the target will be when the arrow arrives, raised by the drop.
            point = aim.add(targetVel.scale(ticks)).add(0, drop, 0);
        }
        return point.subtract(from);
    }
}
