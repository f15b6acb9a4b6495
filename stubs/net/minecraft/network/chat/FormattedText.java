// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.chat;

/** Text that can be read out as a plain string. */
public interface FormattedText {
    /**
     * The host interface also has visit methods.
     */
    String getString();
}
