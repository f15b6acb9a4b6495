package com.prisato;

import java.util.Comparator;

import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/** Chunk tickets that keep working colonies loaded. */
public class RtsTickets {
    /**
     * Renewed every 20 ticks while there is work; it expires by itself after 60 ticks, so the
     * chunks can unload again once it is no longer renewed.
     */
    public static final TicketType<ChunkPos> WORK =
            TicketType.create("prisato_work", Comparator.comparingLong(ChunkPos::toLong), 60);
}
