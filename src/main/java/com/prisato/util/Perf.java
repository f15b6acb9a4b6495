package com.prisato.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lightweight timing of the colony systems. Instrument a region with start() and
 * stop(name, started); report() returns the accumulated averages as display lines.
 */
public final class Perf {

    private static final class Stat {
        long calls;
        long totalNs;
        long maxNs;
        long lastWindowNs;
    }

    private static final Map<String, Stat> STATS = new TreeMap<>();
    private static long since = System.nanoTime();

    private Perf() {}

    /** Mark the moment a region begins. */
    public static long start() {
        return System.nanoTime();
    }

    /** Close a region and add it to the running totals. */
    public static void stop(String name, long started) {
        // The duration is measured before taking the lock, so waiting for the lock is not counted.
        long took = System.nanoTime() - started;
        synchronized (STATS) {
            Stat s = STATS.computeIfAbsent(name, k -> new Stat());
            s.calls++;
            s.totalNs += took;
            if (took > s.maxNs) {
                s.maxNs = took;
            }
        }
    }

    public static void reset() {
        synchronized (STATS) {
            STATS.clear();
            // The window restarts with the clear, so later averages cover only the new window.
            since = System.nanoTime();
        }
    }

    /** The accumulated report as display lines. */
    public static List<String> report() {
        List<String> lines = new ArrayList<>();
        synchronized (STATS) {
            // Elapsed time is floored at one second, so a report taken right after reset() cannot
            // divide by zero or inflate the per-tick figures. For example, 0.2 s elapsed counts as
            // 1 s.
            double seconds = Math.max(1.0, (System.nanoTime() - since) / 1_000_000_000.0);
            lines.add(String.format("RTS Colony timings over the last %.0f s (a server tick is 50 ms):", seconds));
            double total = 0.0;
            for (Map.Entry<String, Stat> e : STATS.entrySet()) {
                Stat s = e.getValue();
                double avgMs = s.calls == 0 ? 0.0 : (s.totalNs / 1_000_000.0) / s.calls;
                // Spreads total time over the ticks in the window, at 20 ticks per second. For
                // example, 600 ms over 30 s gives 600 / 600 = 1.00 ms per tick.
                double msPerTick = (s.totalNs / 1_000_000.0) / (seconds * 20.0);
                total += msPerTick;
                lines.add(String.format(
                        "  %-14s %7d calls   avg %6.3f ms   worst %7.2f ms   %5.2f ms per tick",
                        e.getKey(), s.calls, avgMs, s.maxNs / 1_000_000.0, msPerTick));
            }
            lines.add(String.format("  all of it together: %.2f ms per tick (%.1f%% of the 50 ms budget)",
                    total, total / 0.5));
        }
        return lines;
    }
}
