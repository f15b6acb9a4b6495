// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    /** True when the interaction did something (success or consume). */
    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
