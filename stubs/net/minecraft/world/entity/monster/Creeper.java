// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A creeper: walks up to its target and swells (swell direction +1) while the target is within 3
 * blocks and in sight, else shrinks (-1). After 30 ticks of swelling it explodes: living entities
 * within 6 blocks take up to 43 damage, falling off with distance; blocks are left as they are.
 */
public class Creeper extends Monster {
    private static final int MAX_SWELL = 30;
    private static final double BLAST_RADIUS = 6.0;

    private int swell;
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new HostileGoals.ChooseTarget(this));
        goalSelector.addGoal(2, new HostileGoals.MeleeAttack(this, 1.0, false));
    }

    /** +1 while swelling toward the blast, -1 otherwise. */
    public float getSwellDir() {
        return swellDir;
    }

    /** Host plumbing (real name). */
    public void setSwellDir(int swellDir) {
        this.swellDir = swellDir;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        LivingEntity target = getTarget();
        boolean close = target != null && HostileGoals.validTarget(this, target)
                && distanceToSqr(target) < 9.0 && getSensing().hasLineOfSight(target);
        setSwellDir(close ? 1 : -1);
        if (close) getNavigation().stop();
        swell = Math.max(0, Math.min(MAX_SWELL, swell + swellDir));
        if (swell >= MAX_SWELL) explode();
    }

    /**
     * This hits entities only, with no cover from blocks and no knockback. The game's creeper
     * blast also breaks blocks.
     */
    private void explode() {
        Vec3 at = position();
        DamageSource source = level().damageSources().explosion(this, this);
        AABB zone = new AABB(at, at).inflate(BLAST_RADIUS);
        discard();
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, zone, e -> e != this)) {
            double distance = victim.position().distanceTo(at);
            if (distance > BLAST_RADIUS) continue;
            double impact = 1.0 - distance / BLAST_RADIUS;
            float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * BLAST_RADIUS + 1.0);
            victim.hurt(source, damage);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Fuse", MAX_SWELL - swell);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Fuse")) swell = Math.max(0, MAX_SWELL - tag.getInt("Fuse"));
    }
}
