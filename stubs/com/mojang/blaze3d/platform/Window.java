// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package com.mojang.blaze3d.platform;

/** The game window: a size in pixels and a GUI scale. No native window is opened. */
public final class Window {
    private static long nextHandle = 1L;

    private final long handle;
    private final int width;
    private final int height;
    private final int guiScale;

    /** Host plumbing: a window of the given pixel size drawn at the given GUI scale. */
    public Window(int width, int height, int guiScale) {
        if (width <= 0 || height <= 0 || guiScale <= 0) {
            throw new IllegalArgumentException("bad window " + width + "x" + height + " @" + guiScale);
        }
        synchronized (Window.class) {
            // Handles here count up from 1; the game's is a native GLFW pointer.
            this.handle = nextHandle++;
        }
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** The GUI width: the pixel width divided by the scale, rounded up. */
    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    /** The GUI height: the pixel height divided by the scale, rounded up. */
    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The window handle InputConstants.isKeyDown takes. */
    public long getWindow() {
        return handle;
    }
}
