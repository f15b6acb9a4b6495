// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** The six block faces, each with its unit step. */
public enum Direction {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    /** Horizontal index: south 0, west 1, north 2, east 3; -1 for up and down. */
    private final int data2d;

    Direction(int stepX, int stepY, int stepZ, int data2d) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Direction.Axis getAxis() {
        if (stepX != 0) return Axis.X;
        if (stepY != 0) return Axis.Y;
        return Axis.Z;
    }

    /** The direction whose step is this one's negated. */
    public Direction getOpposite() {
        for (Direction d : values()) {
            if (d.stepX == -stepX && d.stepY == -stepY && d.stepZ == -stepZ) return d;
        }
        throw new IllegalStateException("No opposite of " + this);
    }

    /** Turned a quarter clockwise seen from above: north, east, south, west. */
    public Direction getClockWise() {
        if (getAxis() == Axis.Y) throw new IllegalStateException("Unable to get clockwise direction of " + this);
        // A clockwise turn seen from above maps the step (x, z) to (-z, x).
        return fromStep(-stepZ, 0, stepX);
    }

    public Direction getCounterClockWise() {
        if (getAxis() == Axis.Y) throw new IllegalStateException("Unable to get counter-clockwise direction of " + this);
        return fromStep(stepZ, 0, -stepX);
    }

    private static Direction fromStep(int x, int y, int z) {
        for (Direction d : values()) {
            if (d.stepX == x && d.stepY == y && d.stepZ == z) return d;
        }
        throw new IllegalArgumentException("No direction with step " + x + ", " + y + ", " + z);
    }

    /** The facing's yaw: south 0, west 90, north 180, east 270. */
    public float toYRot() {
        return (float) ((data2d & 3) * 90);
    }

    /** The horizontal direction a yaw (degrees) faces: 0 south, 90 west, 180 north, 270 east. */
    public static Direction fromYRot(double yRot) {
        int index = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        for (Direction d : values()) {
            if (d.data2d == index) return d;
        }
        throw new IllegalStateException();
    }

    /** The direction whose step has the largest dot product with the vector (north for a zero vector). */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = 0.0;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }

    public enum Axis {
        X,
        Y,
        Z;

        public boolean isVertical() {
            return this == Y;
        }

        public boolean isHorizontal() {
            return this != Y;
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        /** North, east, south, west: each a clockwise turn of the one before. */
        @Override
        public Iterator<Direction> iterator() {
            Direction d = NORTH;
            Direction[] faces = new Direction[4];
            for (int i = 0; i < 4; i++) {
                faces[i] = d;
                d = d.getClockWise();
            }
            return List.of(faces).iterator();
        }
    }
}
