package com.prisato.network;

import net.minecraft.core.BlockPos;

/** Compact zone summary. */
public record ZoneInfo(int id, int kind, BlockPos min, BlockPos max, boolean enabled, int status, String name) {
}
