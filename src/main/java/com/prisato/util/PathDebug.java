package com.prisato.util;

import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

/**
 * Optional path diagnostics: while {@link #enabled} is set, each call logs one line with the
 * entity id, its block position, its tick count and a message. Logging never changes game state.
 */
public final class PathDebug {
    private PathDebug() {}

    public static volatile boolean enabled;
    private static final Logger LOG = LogUtils.getLogger();

    public static void log(Entity who, String what) {
        // The message string is built by the caller even when logging is off; only the log call
        // itself is skipped.
        if (enabled) LOG.info("[path] #{} at {} t{}: {}", who.getId(), who.blockPosition().toShortString(),
                who.tickCount, what);
    }
}
