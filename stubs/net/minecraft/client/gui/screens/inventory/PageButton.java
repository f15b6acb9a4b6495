// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A book's page-turn arrow, 23x13; the stand-in labels it ">" (forward) or "<" (back). */
public class PageButton extends Button {
    private final boolean isForward;

    public PageButton(int x, int y, boolean isForward, Button.OnPress onPress, boolean playTurnSound) {
        // playTurnSound is ignored; the game plays a page-turn sound when it is true.
        super(x, y, 23, 13, Component.literal(isForward ? ">" : "<"), onPress);
        this.isForward = isForward;
    }

    @Override
    public String toString() {
        return isForward ? "PageButton[next]" : "PageButton[previous]";
    }
}
