// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.phys;

/** What a ray hit, and where. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract HitResult.Type getType();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
