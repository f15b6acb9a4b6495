// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keyboard state. The stand-in has no real window: the host presses and releases keys through {@link #setKeyDown}. */
public class InputConstants {
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    /** Whether the key (a GLFW key code) is held. The window handle is not consulted: there is one window. */
    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    /** Host plumbing: marks a GLFW key code as held or released. */
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            HELD.add(key);
        } else {
            HELD.remove(key);
        }
    }
}
