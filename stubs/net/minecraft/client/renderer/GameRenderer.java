// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Draws the world; here it only owns the camera. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    /** Host plumbing: a renderer with a camera that has not been set up yet. */
    public GameRenderer() {
    }

    public Camera getMainCamera() {
        return mainCamera;
    }
}
