// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A stack lying in the world. It falls like any entity, counts its age and goes after 6000 ticks.
 * Once its pickup delay is over, a living survival or creative player within reach takes what
 * fits into its inventory. The thrower (if any) is its owner.
 */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private UUID thrower;
    private Entity cachedThrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /** The stack at the position, tossed up a little in a random direction. */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setYRot(random.nextFloat() * 360.0F);
        setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
        setItem(stack);
    }

    /**
     * The game's item entity registers its stack as synced data for clients; here the stack is a
     * plain field that no client sees.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack == null ? ItemStack.EMPTY : stack;
    }

    /** Who threw it, or null. */
    public Entity getOwner() {
        if (thrower == null) return null;
        if (cachedThrower != null && !cachedThrower.isRemoved()) return cachedThrower;
        if (level() instanceof ServerLevel sl) {
            cachedThrower = sl.getEntity(thrower);
            return cachedThrower;
        }
        return null;
    }

    /** Host plumbing (real name): records who threw it. */
    public void setThrower(Entity thrower) {
        this.cachedThrower = thrower;
        this.thrower = thrower == null ? null : thrower.getUUID();
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    /** Host plumbing (real name): ticks before it can be picked up. */
    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    @Override
    public Component getName() {
        return item.isEmpty() ? super.getName() : item.getHoverName();
    }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (isRemoved()) return;
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (++age >= LIFETIME) {
            discard();
            return;
        }
        // Items go to players from this side here. In the game, a player's touch pulls the item
        // in, and matching stacks lying nearby merge.
        if (pickupDelay == 0 && level() != null && !level().isClientSide) givePlayersNearby();
    }

    private void givePlayersNearby() {
        for (Player player : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
            if (!player.isAlive() || player.isSpectator()) continue;
            ItemStack rest = item.copy();
            player.getInventory().add(rest);
            if (rest.isEmpty()) {
                item = ItemStack.EMPTY;
                discard();
                return;
            }
            item = rest;
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Age", age);
        tag.putInt("PickupDelay", pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (!item.isEmpty()) tag.put("Item", item.save(null));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getInt("Age");
        pickupDelay = tag.getInt("PickupDelay");
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
        cachedThrower = null;
        item = tag.contains("Item") ? ItemStack.parseOptional(null, tag.getCompound("Item")) : ItemStack.EMPTY;
    }
}
