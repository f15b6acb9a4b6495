package com.prisato.network;

import net.minecraft.core.BlockPos;

/** Compact job summary: type and shape codes, bounds, progress and a label. */
public record TaskInfo(int id, int type, int shape, BlockPos min, BlockPos max, int done, int total, String label) {
}
