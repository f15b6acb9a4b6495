// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Something shot or thrown, with the entity that shot it. */
public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (ownerUUID == null) return null;
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (level() instanceof ServerLevel sl) cachedOwner = sl.getEntity(ownerUUID);
        return cachedOwner;
    }

    /**
     * Sets the motion to the direction (normalized, spread by the inaccuracy) times the velocity,
     * and turns the projectile to face it.
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z);
        // A near-zero direction flies along +Z in this stub; the host's normalize gives a zero
        // vector, so the projectile stays still.
        if (dir.lengthSqr() < 1.0E-12) dir = new Vec3(0.0, 0.0, 1.0);
        dir = dir.normalize().add(spread(inaccuracy), spread(inaccuracy), spread(inaccuracy)).scale(velocity);
        setDeltaMovement(dir);
        faceMotion(dir);
    }

    private double spread(float inaccuracy) {
        return (random.nextDouble() - random.nextDouble()) * 0.0172275 * inaccuracy;
    }

    /** Turns yaw and pitch to the way the motion points. */
    void faceMotion(Vec3 v) {
        double horizontal = Math.sqrt(v.x * v.x + v.z * v.z);
        setYRot((float) (Math.atan2(v.x, v.z) * (180.0 / Math.PI)) * -1.0F);
        setXRot((float) (Math.atan2(v.y, horizontal) * (180.0 / Math.PI)) * -1.0F);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        cachedOwner = null;
    }
}
