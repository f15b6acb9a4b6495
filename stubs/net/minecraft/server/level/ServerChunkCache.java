// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.server.level;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

/**
 * Keeps the chunk tickets asked for, until their lifespan runs out. Every chunk is loaded in
 * the stand-in; a live ticket only makes the chunks within its distance entity-ticking (see
 * {@link ServerLevel#isPositionEntityTicking}).
 */
public class ServerChunkCache {
    private record Ticket(TicketType<?> type, long chunk, int distance, Object value) {
    }

    private final ServerLevel level;
    /** Each live ticket with the game time it was last asked for. */
    private final Map<Ticket, Long> tickets = new LinkedHashMap<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        dropExpired();
        tickets.put(new Ticket(type, ChunkPos.asLong(pos.x, pos.z), distance, value), level.getGameTime());
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(new Ticket(type, ChunkPos.asLong(pos.x, pos.z), distance, value));
    }

    private void dropExpired() {
        long now = level.getGameTime();
        for (Iterator<Map.Entry<Ticket, Long>> it = tickets.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Ticket, Long> e = it.next();
            long lifespan = e.getKey().type().lifespan();
            if (lifespan > 0 && now - e.getValue() >= lifespan) it.remove();
        }
    }

    /** Host plumbing (not a game method): a live ticket of this type sits on this chunk. */
    public boolean hasTicket(TicketType<?> type, ChunkPos pos) {
        dropExpired();
        long chunk = ChunkPos.asLong(pos.x, pos.z);
        for (Ticket t : tickets.keySet()) {
            if (t.type() == type && t.chunk() == chunk) return true;
        }
        return false;
    }

    /**
     * Whether a live ticket makes the chunk entity-ticking: a ticket loads the chunks within its
     * distance (in chunks, square), and entities tick two chunks short of that.
     */
    boolean covers(ChunkPos pos) {
        dropExpired();
        for (Ticket t : tickets.keySet()) {
            ChunkPos at = new ChunkPos(t.chunk());
            if (Math.max(Math.abs(at.x - pos.x), Math.abs(at.z - pos.z)) <= t.distance() - 2) return true;
        }
        return false;
    }
}
