// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    /** A source seeded from the clock. */
    static RandomSource create() {
        synchronized (Seeds.NEXT) {
            // Minecraft seeds each call uniquely; here seeds come from one shared, resettable
            // Random.
            return create(Seeds.NEXT.nextLong());
        }
    }

    /** Host plumbing: the seeds of later create() calls follow from this one, so a host boot is
     *  repeatable. */
    static void resetSeeds(long seed) {
        synchronized (Seeds.NEXT) {
            Seeds.NEXT.setSeed(seed);
        }
    }

    /** The source of create()'s seeds. */
    final class Seeds {
        private static final Random NEXT = new Random();

        private Seeds() {
        }
    }

    /** A source backed by java.util.Random with the given seed. */
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt() {
                return random.nextInt();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }
        };
    }

    int nextInt();

    /** A value in [0, bound). */
    int nextInt(int bound);

    /** A value in [0, 1). */
    float nextFloat();

    /** A value in [0, 1). */
    double nextDouble();

    boolean nextBoolean();
}
