// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** An item type: its stack size, durability and crafting remainder come from its properties. */
public class Item implements ItemLike {
    final int maxStackSize;
    final int maxDamage;
    private final Item craftingRemainingItem;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The item left behind after this one is used in a recipe (an empty bucket for a full one), or null. */
    public Item getCraftingRemainingItem() {
        return craftingRemainingItem;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** The translatable name "item.<namespace>.<path>" of the item's registry id. */
    public Component getDescription() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        String key = id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
        return Component.translatable(key);
    }

    /** Right-click in the air: plain items do nothing. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        EquipmentSlot slot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        return new InteractionResultHolder<>(InteractionResult.PASS, player.getItemBySlot(slot));
    }

    /** Right-click on a block: plain items do nothing. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.getPath();
    }

    /** Builder of an item's stack size, durability and crafting remainder. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage = 0;
        Item craftingRemainingItem;

        public Properties() {
        }

        public Item.Properties stacksTo(int size) {
            if (maxDamage > 0 && size > 1) throw new IllegalStateException("an item with durability cannot stack");
            this.maxStackSize = size;
            return this;
        }

        /** Gives the item this many uses; such an item never stacks. */
        public Item.Properties durability(int uses) {
            this.maxDamage = uses;
            this.maxStackSize = 1;
            return this;
        }

        public Item.Properties craftRemainder(Item remainder) {
            this.craftingRemainingItem = remainder;
            return this;
        }
    }
}
