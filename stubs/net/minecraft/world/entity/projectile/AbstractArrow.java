// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.projectile;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * An arrow in flight. Each tick it travels by its motion, then gravity (0.05) and drag (0.99, 0.6
 * in water) act. It hits the first pickable entity (not its owner) whose box the segment crosses,
 * or else the first colliding block. A hit posts ProjectileImpactEvent; unless that is canceled,
 * an entity takes ceil(speed x base damage) (a crit adds a random bonus up to half of it, plus 2)
 * and the arrow is gone, and a block stops it for good. A canceled hit lets it fly on.
 */
public abstract class AbstractArrow extends Projectile {
    private static final int MAX_LIFE = 1200;

    public AbstractArrow.Pickup pickup = AbstractArrow.Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private int life;
    private final Set<Integer> passedThrough = new HashSet<>();

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public void setCritArrow(boolean critArrow) {
        this.critArrow = critArrow;
    }

    @Override
    public void tick() {
        startTick();
        if (level() == null) return;
        // This counts flight time. The game's 1200-tick limit counts only time stuck in the
        // ground.
        if (++life > MAX_LIFE || getY() < level().getMinBuildHeight() - 64) {
            discard();
            return;
        }
        Vec3 motion = getDeltaMovement();
        Vec3 from = position();
        Vec3 to = from.add(motion);
        HitResult blockHit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = blockHit.getType() == HitResult.Type.MISS ? to : blockHit.getLocation();

        EntityHitResult entityHit = findHitEntity(from, end, motion);
        if (entityHit != null) {
            ProjectileImpactEvent event = NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, entityHit));
            if (!event.isCanceled()) {
                hitEntity(entityHit.getEntity(), motion);
                return;
            }
            passedThrough.add(entityHit.getEntity().getId());
        }
        if (blockHit.getType() != HitResult.Type.MISS) {
            ProjectileImpactEvent event = NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, blockHit));
            if (!event.isCanceled()) {
                // The game leaves the arrow stuck in the block, where pickup may take it; here it
                // is removed.
                setPos(end.x, end.y, end.z);
                discard();
                return;
            }
        }
        setPos(to.x, to.y, to.z);
        faceMotion(motion);
        double drag = isInWater() ? 0.6 : 0.99;
        setDeltaMovement(motion.x * drag, motion.y * drag - 0.05, motion.z * drag);
    }

    /** The nearest pickable entity other than the owner whose (slightly grown) box the segment crosses. */
    private EntityHitResult findHitEntity(Vec3 from, Vec3 end, Vec3 motion) {
        Entity owner = getOwner();
        AABB sweep = getBoundingBox().expandTowards(motion).inflate(1.0);
        EntityHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity e : level().getEntitiesOfClass(Entity.class, sweep,
                c -> c != this && c != owner && c.isPickable() && !passedThrough.contains(c.getId()))) {
            Optional<Vec3> at = e.getBoundingBox().inflate(0.3).clip(from, end);
            if (at.isEmpty()) continue;
            double d = from.distanceToSqr(at.get());
            if (d < bestDistance) {
                bestDistance = d;
                best = new EntityHitResult(e, at.get());
            }
        }
        return best;
    }

    private void hitEntity(Entity target, Vec3 motion) {
        double speed = Math.sqrt(motion.lengthSqr());
        int damage = (int) Math.ceil(Math.min(speed * baseDamage, Integer.MAX_VALUE));
        if (critArrow) damage = (int) Math.min((long) random.nextInt(damage / 2 + 2) + damage, Integer.MAX_VALUE);
        DamageSource source = level().damageSources().arrow(this, getOwner());
        // Unlike the game, there is no knockback, no fire, and no bounce back from a target that
        // takes no damage.
        target.hurt(source, damage);
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("pickup", pickup.name());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
        tag.putInt("life", life);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("pickup")) {
            try {
                pickup = AbstractArrow.Pickup.valueOf(tag.getString("pickup"));
            } catch (IllegalArgumentException e) {
                pickup = AbstractArrow.Pickup.DISALLOWED;
            }
        }
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        critArrow = tag.getBoolean("crit");
        life = tag.getInt("life");
    }

    /** Who may pick the arrow up once it lies still. */
    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
