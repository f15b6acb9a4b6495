// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A player: profile, inventory (held and worn items live there), open menu, permission level and
 * game mode. Creative and spectating players take no damage. A dead player drops its inventory
 * and, 20 ticks later, gets up again where it fell with full health.
 */
public abstract class Player extends LivingEntity {
    private static final int ARMOR_START = 36;
    private static final int OFFHAND_SLOT = 40;

    private final Inventory inventory = new Inventory(this);
    private final GameProfile gameProfile;
    public final InventoryMenu inventoryMenu;
    /** Host plumbing (real name): the menu the player has open (its own inventory when none). */
    public AbstractContainerMenu containerMenu;
    /** Host plumbing: the permission level (0 none, 2 commands such as /give, 4 all). */
    protected int permissionLevel;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, level == null || !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    // ------------------------------------------------------------------ game mode and permissions

    /** Host plumbing: the game mode; ServerPlayer answers from its game mode. */
    protected GameType gameType() {
        return GameType.SURVIVAL;
    }

    public boolean isCreative() {
        return gameType() == GameType.CREATIVE;
    }

    public boolean isSpectator() {
        return gameType() == GameType.SPECTATOR;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** Host plumbing: sets the permission level. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    // ------------------------------------------------------------------ items

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.getItem(OFFHAND_SLOT);
            case FEET -> inventory.getItem(ARMOR_START);
            case LEGS -> inventory.getItem(ARMOR_START + 1);
            case CHEST -> inventory.getItem(ARMOR_START + 2);
            case HEAD -> inventory.getItem(ARMOR_START + 3);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.setItem(OFFHAND_SLOT, stack);
            case FEET -> inventory.setItem(ARMOR_START, stack);
            case LEGS -> inventory.setItem(ARMOR_START + 1, stack);
            case CHEST -> inventory.setItem(ARMOR_START + 2, stack);
            case HEAD -> inventory.setItem(ARMOR_START + 3, stack);
        }
    }

    /**
     * Throws the stack from the eyes along the look (or in a random direction) as an item entity
     * owned by this player that cannot be picked up for 40 ticks; null for an empty stack.
     */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack == null || stack.isEmpty() || level() == null) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setThrower(this);
        if (throwRandomly) {
            float speed = random.nextFloat() * 0.5F;
            double angle = random.nextFloat() * Math.PI * 2.0;
            item.setDeltaMovement(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            Vec3 look = getLookAngle();
            item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        }
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    /** Closes the open menu: back to the player's own inventory. */
    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    /** Prints the message on standard output ("[actionbar] " first when it goes to the action bar). */
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[actionbar] " : "") + message.getString());
    }

    // ------------------------------------------------------------------ life

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // This blocks every source, including the void and /kill, which the game lets through to
        // creative players.
        if (isCreative() || isSpectator()) return false;
        return super.hurt(source, amount);
    }

    @Override
    public boolean isPickable() {
        return !isSpectator() && super.isPickable();
    }

    /** Dies and drops everything it carried. */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Drops happen regardless of the keepInventory game rule, which the game honours.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            inventory.setItem(i, ItemStack.EMPTY);
            drop(stack, true);
        }
    }

    /** Players are not removed when they die: 20 ticks later they get up with full health. */
    @Override
    protected void tickDeath() {
        // The game revives nobody here. A dead player stays dead until it asks to respawn, and
        // then comes back at its spawn point.
        deathTime++;
        if (deathTime >= 20) {
            deathTime = 0;
            setHealth(getMaxHealth());
            setDeltaMovement(Vec3.ZERO);
            fallDistance = 0.0F;
        }
    }

    // ------------------------------------------------------------------ saving

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }
}
