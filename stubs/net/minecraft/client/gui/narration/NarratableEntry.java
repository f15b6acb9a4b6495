// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.gui.narration;

/** A screen element the narrator may read out (the stand-in has no narrator). */
public interface NarratableEntry {
}
