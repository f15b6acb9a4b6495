// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client;

/** The player's settings: field of view, hidden GUI, camera type, render distance. */
public class Options {
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /** The render distance in chunks (no server limit applies in the stand-in). */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }
}
