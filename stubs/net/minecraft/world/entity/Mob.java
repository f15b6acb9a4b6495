// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * A living entity with an AI: goals, a target, a navigation and move/look/jump controls. Each
 * server tick (aiStep) runs the goals, customServerAiStep, the navigation, then the controls.
 * A mob that may despawn leaves when no player is within 128 blocks while some player is in the
 * level.
 */
public abstract class Mob extends LivingEntity {
    private static final float DEFAULT_DROP_CHANCE = 0.085F;

    public final GoalSelector goalSelector;
    private final LookControl lookControl;
    private final MoveControl moveControl;
    private final JumpControl jumpControl;
    private final PathNavigation navigation;
    private final Sensing sensing;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        for (EquipmentSlot slot : EquipmentSlot.values()) dropChances.put(slot, DEFAULT_DROP_CHANCE);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return new AttributeSupplier.Builder()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.7)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public LivingEntity getTarget() {
        return target;
    }

    /** Host plumbing (real name). */
    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    protected void customServerAiStep() {
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level() == null || level().isClientSide) return;
        goalSelector.tick();
        // Runs before navigation.tick here, while the game runs it after the navigation and before
        // the controls; the Sensing object is never ticked in this stub.
        customServerAiStep();
        if (isRemoved()) return;
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
        if ((tickCount + getId()) % 20 == 0) checkDespawn();
    }

    /**
     * Checked every 20 ticks, staggered by entity id, and only the 128-block rule applies, without
     * the game's random despawn of idle mobs more than 32 blocks from a player.
     */
    private void checkDespawn() {
        if (persistenceRequired) return;
        List<Player> near = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(128.0));
        double best = Double.MAX_VALUE;
        for (Player p : near) best = Math.min(best, distanceToSqr(p));
        if (best <= 128.0 * 128.0) return;
        AABB everywhere = new AABB(-3.0E7, -2048.0, -3.0E7, 3.0E7, 2048.0, 3.0E7);
        List<Player> anywhere = level().getEntitiesOfClass(Player.class, everywhere);
        if (anywhere.isEmpty()) return;
        for (Player p : anywhere) best = Math.min(best, distanceToSqr(p));
        if (removeWhenFarAway(best)) discard();
    }

    /** Dies, and drops each worn or held item whose drop chance beats a random roll (above 1: always). */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            float chance = dropChances.getOrDefault(slot, DEFAULT_DROP_CHANCE);
            // Here no player kill is needed and the item drops undamaged, while the game drops
            // equipment with a chance of 1 or less only after a recent player hit and damages it
            // randomly; above 1 it always drops, as in the game.
            if (chance > 0.0F && (chance > 1.0F || random.nextFloat() < chance)) {
                spawnAtLocation(stack.copy());
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        CompoundTag chances = new CompoundTag();
        dropChances.forEach((slot, chance) -> chances.putFloat(slot.name(), chance));
        tag.put("DropChances", chances);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        CompoundTag chances = tag.getCompound("DropChances");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (chances.contains(slot.name())) dropChances.put(slot, chances.getFloat(slot.name()));
        }
    }
}
