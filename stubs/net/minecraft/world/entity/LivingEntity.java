// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * An entity with health, attributes, equipment and an item in use. Damage posts
 * LivingIncomingDamageEvent (canceled: no damage), is softened by worn armour, and after a hit
 * the entity ignores weaker hits for 10 ticks. At 0 health it dies, and it is removed at the end
 * of its next tick.
 */
public abstract class LivingEntity extends Entity {
    private static final AttributeSupplier FALLBACK = new AttributeSupplier.Builder()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.25)
            .add(Attributes.FOLLOW_RANGE, 16.0)
            .build();

    public float yBodyRot;
    public float yHeadRot;
    /** Host plumbing (real name): ticks since death. */
    protected int deathTime;

    private final Map<Holder<Attribute>, AttributeInstance> attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private int invulnerableTime;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemTicks;
    private boolean swinging;
    private int swingTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = AttributeSupplier.SUPPLIERS.getOrDefault(type, FALLBACK);
        this.attributes = supplier.createInstances();
        this.health = (float) attributeValue(Attributes.MAX_HEALTH, 20.0);
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ------------------------------------------------------------------ attributes and health

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    private double attributeValue(Holder<Attribute> attribute, double fallback) {
        AttributeInstance instance = attributes.get(attribute);
        return instance == null ? fallback : instance.getValue();
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return (float) attributeValue(Attributes.MAX_HEALTH, 20.0);
    }

    /** Host plumbing (real name): health clamped to 0..max. */
    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public void heal(float amount) {
        if (health > 0.0F) setHealth(health + amount);
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    public RandomSource getRandom() {
        return random;
    }

    /** How far the pathfinder lets this entity drop. */
    public int getMaxFallDistance() {
        // This is always 3 here. The game's Mob allows a longer drop while it has a target.
        return 3;
    }

    // ------------------------------------------------------------------ damage

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level() == null || level().isClientSide || isRemoved() || health <= 0.0F) return false;
        // Here an invulnerable entity refuses every source. The game still lets sources tagged
        // bypasses_invulnerability through, such as the void or /kill.
        if (isInvulnerable() || amount <= 0.0F) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        amount = event.getAmount();
        if (amount <= 0.0F) return false;
        float dealt;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            dealt = amount;
        }
        if (!"fall".equals(source.getMsgId())) dealt = afterArmour(dealt);
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = tickCount;
        }
        setHealth(health - dealt);
        if (health <= 0.0F) die(source);
        return true;
    }

    /** Armour points and toughness of the worn ArmorItems reduce the damage as in the game. */
    private float afterArmour(float damage) {
        float armour = 0.0F;
        float toughness = 0.0F;
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack worn = getItemBySlot(slot);
            if (worn.getItem() instanceof ArmorItem armourItem) {
                armour += armourItem.getDefense();
                toughness += armourItem.getToughness();
            }
        }
        if (armour <= 0.0F) return damage;
        float toughnessFactor = 2.0F + toughness / 4.0F;
        float points = Mth.clamp(armour - damage / toughnessFactor, armour * 0.2F, 20.0F);
        return damage * (1.0F - points / 25.0F);
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    /** Health reached 0: the entity is dead and leaves the level at the end of its next tick. */
    public void die(DamageSource source) {
        health = 0.0F;
        deathTime = 0;
        useItem = ItemStack.EMPTY;
    }

    /** Host plumbing (real name): runs each tick while dead; removes the body. */
    protected void tickDeath() {
        deathTime++;
        // The body is removed on the first dead tick. The game keeps it until deathTime reaches
        // 20.
        if (!isRemoved()) remove(Entity.RemovalReason.KILLED);
    }

    /** Hits the target with this entity's attack damage. */
    public boolean doHurtTarget(Entity target) {
        float damage = (float) attributeValue(Attributes.ATTACK_DAMAGE, 0.0);
        DamageSource source = this instanceof Player player
                ? level().damageSources().playerAttack(player)
                : level().damageSources().mobAttack(this);
        return target.hurt(source, damage);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // Falls of 3 blocks or less return before LivingFallEvent is posted. NeoForge posts the
        // event for every fall, before the distance is checked.
        if (fallDistance <= 3.0F) return false;
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, fallDistance, multiplier));
        if (event.isCanceled()) return false;
        // A hair off, so that float sums like 6.0000005 blocks still count as 6.
        int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier() - 1.0E-4);
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    // ------------------------------------------------------------------ equipment and hands

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) equipment.remove(slot);
        else equipment.put(slot, stack);
    }

    private static EquipmentSlot slotOf(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    private ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(slotOf(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(slotOf(hand), stack);
    }

    /** Starts using the item in the hand (drawing a bow); nothing happens with an empty hand. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemTicks = 0;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemTicks = 0;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    /**
     * The count only rises and the use never finishes by itself. The game completes the use once
     * the item's use duration runs out.
     */
    public int getTicksUsingItem() {
        return isUsingItem() ? useItemTicks : 0;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
    }

    // ------------------------------------------------------------------ ticking

    @Override
    float stepHeight() {
        return 0.6F;
    }

    /** Mobs look where their head turns; players where they face. */
    @Override
    float viewYRot() {
        return this instanceof Player ? getYRot() : yHeadRot;
    }

    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    /** Entity tick, then the item in use, the swing, the entity's own step, and death. */
    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isUsingItem()) {
            // The use ends when the hand no longer holds the item being used.
            if (!ItemStack.isSameItem(getItemInHand(usedHand), useItem)) stopUsingItem();
            else useItemTicks++;
        }
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        if (health > 0.0F) aiStep();
        if (health <= 0.0F && !isRemoved()) tickDeath();
    }

    /** Host plumbing (real name): the entity's own step each tick (Mob runs its AI here). */
    public void aiStep() {
    }

    // ------------------------------------------------------------------ saving

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        CompoundTag worn = new CompoundTag();
        equipment.forEach((slot, stack) -> worn.put(slot.name(), stack.save(null)));
        tag.put("Equipment", worn);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        equipment.clear();
        CompoundTag worn = tag.getCompound("Equipment");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (worn.contains(slot.name())) {
                ItemStack stack = ItemStack.parseOptional(null, worn.getCompound(slot.name()));
                if (!stack.isEmpty()) equipment.put(slot, stack);
            }
        }
    }
}
