// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An end crystal. It hangs where it is put (no gravity). Any damage, unless it is invulnerable,
 * makes it explode: living entities within 12 blocks take up to 85 damage, falling off with
 * distance; blocks are left as they are.
 */
public class EndCrystal extends Entity {
    private static final double BLAST_RADIUS = 12.0;

    private boolean showBottom = true;

    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
    }

    public EndCrystal(Level level, double x, double y, double z) {
        this(EntityType.END_CRYSTAL, level);
        setPos(x, y, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setShowBottom(boolean showBottom) {
        this.showBottom = showBottom;
    }

    /** Counts the tick and remembers where it was; it does not fall. */
    @Override
    public void tick() {
        startTick();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || isRemoved() || level() == null || level().isClientSide) return false;
        Vec3 at = position();
        remove(Entity.RemovalReason.KILLED);
        DamageSource blast = level().damageSources().explosion(this, source.getEntity());
        AABB zone = new AABB(at, at).inflate(BLAST_RADIUS);
        // Walls give no cover and blocks are spared here; Minecraft's explosion is blocked by
        // walls and breaks blocks.
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, zone)) {
            double distance = victim.position().distanceTo(at);
            if (distance > BLAST_RADIUS) continue;
            double impact = 1.0 - distance / BLAST_RADIUS;
            victim.hurt(blast, (float) ((impact * impact + impact) / 2.0 * 7.0 * BLAST_RADIUS + 1.0));
        }
        return true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putBoolean("ShowBottom", showBottom);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        showBottom = !tag.contains("ShowBottom") || tag.getBoolean("ShowBottom");
    }
}
