package com.prisato.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Карта опасности станции: метки мест смерти и ранения колонистов.
 * Опасность в точке — число, которое затухает со временем и с расстоянием.
 */
public final class Danger {
    /** Через сколько тиков метка сходит на нет. */
    private static final long FADE = 3000L;
    /** Радиус действия метки. */
    private static final double RADIUS = 12.0;
    /** Вес смерти и ранения. */
    private static final double DEATH = 1.0, WOUND = 0.35;
    /** Потолок меток. */
    private static final int MAX_MARKS = 64;

    /**
     * Weight is at most 3 after merging; when is the tick of the latest hit on this spot.
     */
    private record Mark(Vec3 at, long when, double weight) {}

    private final List<Mark> marks = new ArrayList<>();

    public synchronized void died(Vec3 at, long now) { add(at, now, DEATH); }
    public synchronized void hurt(Vec3 at, long now) { add(at, now, WOUND); }

    /** Сливает близкие метки в одну (вес растёт до 3). */
    private void add(Vec3 at, long now, double w) {
        for (int i = 0; i < marks.size(); i++) {
            Mark m = marks.get(i);
            // A squared distance under 36 means within 6 blocks; the merged mark keeps its first
            // position but takes the new time, so repeated hits keep it fresh.
            if (m.at().distanceToSqr(at) < 36) { // в 6 блоках — та же метка, обновляем
                marks.set(i, new Mark(m.at(), now, Math.min(3.0, m.weight() + w)));
                return;
            }
        }
        marks.add(new Mark(at, now, w));
        // Beyond 64 marks, the earliest-created entry is dropped even if it was refreshed
        // recently.
        if (marks.size() > MAX_MARKS) marks.remove(0);
    }

    /** Опасность в точке сейчас: сумма (вес × свежесть × близость). Устаревшие
     *  метки удаляются. */
    public synchronized double at(Vec3 where, long now) {
        double sum = 0;
        Iterator<Mark> it = marks.iterator();
        while (it.hasNext()) {
            Mark m = it.next();
            long age = now - m.when();
            // Marks with a future time (negative age) are also dropped, so a clock that goes
            // backwards clears the map.
            if (age >= FADE || age < 0) { it.remove(); continue; }
            double d = Math.sqrt(m.at().distanceToSqr(where));
            if (d > RADIUS) continue;
            // Example: a death mark 1500 ticks old and 6 blocks away adds 1.0 × 0.5 × 0.5 = 0.25.
            double freshness = 1.0 - (age / (double) FADE);
            double prox = 1.0 - (d / RADIUS);
            sum += m.weight() * freshness * prox;
        }
        return sum;
    }

    /**
     * Measures from the block's centre.
     */
    public double at(BlockPos where, long now) { return at(Vec3.atCenterOf(where), now); }

    public synchronized boolean any() { return !marks.isEmpty(); }
    public synchronized void clear() { marks.clear(); }
}
