/*
 * Keeps one process-wide map from a dimension and block position to the worker holding that site
 * and the tick its lease ends, guarded by the class lock. Each reserve and available call first
 * drops leases that ended before the given tick, so every caller must pass ticks from the same
 * clock. Reserving again renews a worker's own lease, and release drops only a lease that worker
 * holds.
 */
package com.prisato.entity.order;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Short leases keep two workers from picking the same work site at once.
 * The holder can release its lease; otherwise it expires on its own.
 */
public final class WorkSiteReservations {
    private static final long LEASE_TICKS = 120L; // six seconds
    private record Key(Object dimension, BlockPos pos) {}
    private record Reservation(UUID worker, long expires) {}
    private static final Map<Key, Reservation> LEASES = new HashMap<>();

    private WorkSiteReservations() {}

    public static synchronized boolean reserve(Level level, BlockPos pos, UUID worker, long now) {
        prune(now);
        // An immutable copy is stored so that a mutable position changed later cannot alter a key
        // already in the map.
        Key key = new Key(level.dimension(), pos.immutable());
        Reservation current = LEASES.get(key);
        // A lease still blocks others on its final tick: one taken at tick 100 ends at 220 and
        // holds through tick 220.
        if (current != null && current.expires() >= now && !current.worker().equals(worker)) return false;
        LEASES.put(key, new Reservation(worker, now + LEASE_TICKS));
        return true;
    }

    public static synchronized boolean available(Level level, BlockPos pos, UUID worker, long now) {
        prune(now);
        Reservation current = LEASES.get(new Key(level.dimension(), pos));
        return current == null || current.expires() < now || current.worker().equals(worker);
    }

    public static synchronized void release(Level level, BlockPos pos, UUID worker) {
        if (pos == null) return;
        Key key = new Key(level.dimension(), pos);
        Reservation current = LEASES.get(key);
        // A lease held by another worker is left in place.
        if (current != null && current.worker().equals(worker)) LEASES.remove(key);
    }

    public static synchronized void clear() { LEASES.clear(); }

    private static void prune(long now) {
        Iterator<Map.Entry<Key, Reservation>> it = LEASES.entrySet().iterator();
        while (it.hasNext()) if (it.next().getValue().expires() < now) it.remove();
    }
}
