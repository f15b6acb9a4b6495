// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.chat;

/** Texts shared by many screens. */
public class CommonComponents {
    /**
     * The host class holds many more.
     */
    public static final Component GUI_DONE = Component.translatable("gui.done");

    private CommonComponents() {}
}
