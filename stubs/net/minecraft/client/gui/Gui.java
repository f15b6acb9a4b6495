// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/**
 * The in-game HUD. The stand-in shows the overlay message (the line above the hotbar) by printing
 * it on standard output when it changes.
 */
public class Gui {
    private String overlayMessage = "";

    /** Host plumbing: a HUD with no message. */
    public Gui() {
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        String text = message == null ? "" : message.getString();
        if (!text.equals(overlayMessage)) {
            overlayMessage = text;
            if (!text.isEmpty()) {
                System.out.println("[overlay] " + text);
            }
        }
    }
}
