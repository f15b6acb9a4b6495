package com.prisato.task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Карты опасности, привязанные к станции (измерение и позиция стола).
 * Хранятся только в памяти.
 */
public final class DangerMap {
    private DangerMap() {}

    /** Ключ — (мир, позиция стола): у двух баз одного мира карты не смешиваются,
     *  а та же позиция в другом мире — другой ключ. */
    private record Key(ResourceKey<Level> dimension, BlockPos table) {}
    /**
     * Access only under the class lock; every public method is synchronized on DangerMap.
     */
    private static final Map<Key, Danger> MAPS = new HashMap<>();

    private static Key key(Level level, BlockPos table) {
        // A null level or table makes every operation do nothing or return null.
        if (level == null || table == null) return null;
        // The position is copied as immutable so a mutable BlockPos changed later cannot corrupt
        // the map key.
        return new Key(level.dimension(), table.immutable());
    }

    /** Карта станции или null, если меток нет; пустая карта при этом удаляется. */
    public static synchronized Danger of(Level level, BlockPos table) {
        Key k = key(level, table);
        if (k == null) return null;
        Danger d = MAPS.get(k);
        if (d == null) return null;
        // Marks expire only inside Danger.at, so a map counts as empty only after a query has
        // pruned it; removal happens here lazily.
        if (!d.any()) { MAPS.remove(k); return null; }
        return d;
    }

    /** Записать смерть колониста в карту его станции. */
    public static synchronized void noteDeath(Level level, BlockPos table, Vec3 at, long now) {
        Key k = key(level, table);
        if (k == null) return;
        // Creates the station's map on the first hit; after it is removed for being empty, the
        // next hit creates a new one.
        MAPS.computeIfAbsent(k, x -> new Danger()).died(at, now);
    }

    /** Записать ранение (слабее смерти). */
    public static synchronized void noteWound(Level level, BlockPos table, Vec3 at, long now) {
        Key k = key(level, table);
        if (k == null) return;
        MAPS.computeIfAbsent(k, x -> new Danger()).hurt(at, now);
    }

    /** Сброс карт данного мира. */
    public static synchronized void forget(ResourceKey<Level> dimension) {
        Iterator<Key> it = MAPS.keySet().iterator();
        while (it.hasNext()) if (it.next().dimension().equals(dimension)) it.remove();
    }

    /** Полный сброс всех карт. */
    public static synchronized void clear() { MAPS.clear(); }
}
