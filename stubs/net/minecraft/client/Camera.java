// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

/**
 * The view: at the camera entity's eye, turned as the entity is (yaw yRot, pitch xRot in
 * degrees; yaw 0 looks south (+z), yaw 90 west (-x); pitch 90 looks straight down). The camera
 * follows the entity: each read takes its current position and rotation.
 */
public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;

    /** Host plumbing: puts the camera at the entity's eye with its rotation, and keeps following it. */
    public void setup(Entity entity) {
        this.entity = entity;
        refresh();
    }

    private void refresh() {
        if (entity != null) {
            // Always the eye, whatever the camera type; the game moves a third-person view back
            // from it.
            position = entity.getEyePosition();
            yRot = entity.getYRot();
            xRot = entity.getXRot();
        }
    }

    public Vec3 getPosition() {
        refresh();
        return position;
    }

    /** Unit vector along the view. */
    public Vector3f getLookVector() {
        refresh();
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vector3f((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch)));
    }

    /** Unit vector to the top of the screen, square to the look vector. */
    public Vector3f getUpVector() {
        refresh();
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vector3f((float) (-Math.sin(yaw) * Math.sin(pitch)), (float) Math.cos(pitch),
                (float) (Math.cos(yaw) * Math.sin(pitch)));
    }

    /** Unit vector to the left of the screen: up x look. */
    public Vector3f getLeftVector() {
        refresh();
        double yaw = Math.toRadians(yRot);
        return new Vector3f((float) Math.cos(yaw), 0.0F, (float) Math.sin(yaw));
    }
}
