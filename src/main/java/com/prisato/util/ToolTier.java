package com.prisato.util;

/** The tool tier workers use. The ordinal is synced to the client, so the order is fixed. */
public enum ToolTier {
    DIAMOND,
    NETHERITE;

    public ToolTier next() {
        // Wraps around: NETHERITE.next() is DIAMOND.
        return values()[(ordinal() + 1) % values().length];
    }

    /** Reads back name(); unknown or empty names fall back to DIAMOND. */
    public static ToolTier byName(String name) {
        for (ToolTier t : values()) {
            // Exact and case-sensitive: "netherite" gives DIAMOND.
            if (t.name().equals(name)) return t;
        }
        return DIAMOND;
    }
}
