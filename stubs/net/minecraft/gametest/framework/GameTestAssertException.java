// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.gametest.framework;

/** A game test condition that does not hold (yet). */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
