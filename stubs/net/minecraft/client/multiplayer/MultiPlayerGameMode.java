// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;

/** The client side of the player's interactions. Menu button clicks go to the server through {@link #buttonSink}. */
public class MultiPlayerGameMode {
    /** Host plumbing: receives (containerId, buttonId) for each menu button clicked; null drops them. */
    public static BiConsumer<Integer, Integer> buttonSink;
    /** Host plumbing: receives (containerId, slotIndex) for each Shift+click on a slot; null drops them. */
    public static BiConsumer<Integer, Integer> quickMoveSink;

    /** Host plumbing: the game mode of the in-process client. */
    public MultiPlayerGameMode() {
    }

    /** Tells the server a button of the open menu was clicked. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        // The game sends a packet here; a null sink drops the click instead.
        BiConsumer<Integer, Integer> sink = buttonSink;
        if (sink != null) {
            sink.accept(containerId, buttonId);
        }
    }

    /** Host plumbing: tells the server the player Shift+clicked a slot of the open menu. */
    public void handleQuickMove(int containerId, int slotIndex) {
        BiConsumer<Integer, Integer> sink = quickMoveSink;
        if (sink != null) {
            sink.accept(containerId, slotIndex);
        }
    }
}
