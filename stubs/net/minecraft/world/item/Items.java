// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The vanilla items. Items of blocks are looked up by id in the block registry (a plain item
 * stands in when the block is absent); at the end every block without an item gets one.
 */
public class Items {
    static {
        Bootstrap.bootStrap(); // blocks first: block items below look their blocks up by id
    }

    public static final Item AIR = register("air", new Item(new Item.Properties()));

    // materials
    public static final Item STICK = item("stick");
    public static final Item COAL = item("coal");
    public static final Item CHARCOAL = item("charcoal");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item DIAMOND = item("diamond");
    public static final Item PAPER = item("paper");
    public static final Item FILLED_MAP = item("filled_map");
    public static final Item WHEAT = item("wheat");
    public static final Item NETHER_STAR = item("nether_star");
    public static final Item ARROW = item("arrow");

    // food
    public static final Item BREAD = item("bread");
    public static final Item COD = item("cod");
    public static final Item SALMON = item("salmon");
    public static final Item PUFFERFISH = item("pufferfish");
    public static final Item TROPICAL_FISH = item("tropical_fish");

    // seeds and crops that plant their crop block when it exists
    public static final Item WHEAT_SEEDS = block("wheat_seeds", "wheat", new Item.Properties());
    public static final Item CARROT = block("carrot", "carrots", new Item.Properties());
    public static final Item POTATO = block("potato", "potatoes", new Item.Properties());
    public static final Item MELON_SEEDS = block("melon_seeds", "melon_stem", new Item.Properties());
    public static final Item PUMPKIN_SEEDS = block("pumpkin_seeds", "pumpkin_stem", new Item.Properties());
    public static final Item SWEET_BERRIES = block("sweet_berries", "sweet_berry_bush", new Item.Properties());

    // containers
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    /**
     * Both filled buckets are plain items here, unlike the game's BucketItem, which places or
     * picks up its fluid on use; only the craft remainder of an empty bucket is kept.
     */
    public static final Item WATER_BUCKET = register("water_bucket",
            new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
    public static final Item LAVA_BUCKET = register("lava_bucket",
            new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));

    // blocks the mod names
    public static final Item BARRIER = block("barrier");
    public static final Item BEDROCK = block("bedrock");
    public static final Item BRICKS = block("bricks");
    public static final Item CHEST = block("chest");
    public static final Item COAL_BLOCK = block("coal_block");
    public static final Item COBBLED_DEEPSLATE = block("cobbled_deepslate");
    public static final Item COBBLESTONE = block("cobblestone");
    public static final Item COMMAND_BLOCK = block("command_block");
    public static final Item CHAIN_COMMAND_BLOCK = block("chain_command_block");
    public static final Item REPEATING_COMMAND_BLOCK = block("repeating_command_block");
    public static final Item CRAFTING_TABLE = block("crafting_table");
    public static final Item DIRT = block("dirt");
    public static final Item END_PORTAL_FRAME = block("end_portal_frame");
    public static final Item JIGSAW = block("jigsaw");
    public static final Item LIGHT = block("light");
    public static final Item OAK_PLANKS = block("oak_planks");
    public static final Item PLAYER_HEAD = block("player_head");
    public static final Item REINFORCED_DEEPSLATE = block("reinforced_deepslate");
    public static final Item REPEATER = block("repeater");
    public static final Item SPAWNER = block("spawner");
    public static final Item STRUCTURE_BLOCK = block("structure_block");
    public static final Item STRUCTURE_VOID = block("structure_void");
    /**
     * The torch is a plain BlockItem here, so it has no wall form; the game uses
     * StandingAndWallBlockItem, which puts a wall torch against a side face.
     */
    public static final Item TORCH = block("torch");
    public static final Item WHITE_BANNER = block("white_banner", "white_banner", new Item.Properties().stacksTo(16));

    // tools and weapons
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, tool(Tiers.IRON)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new PickaxeItem(Tiers.DIAMOND, tool(Tiers.DIAMOND)));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new PickaxeItem(Tiers.NETHERITE, tool(Tiers.NETHERITE)));
    public static final Item DIAMOND_AXE = register("diamond_axe", new AxeItem(Tiers.DIAMOND, tool(Tiers.DIAMOND)));
    public static final Item NETHERITE_AXE = register("netherite_axe", new AxeItem(Tiers.NETHERITE, tool(Tiers.NETHERITE)));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new ShovelItem(Tiers.DIAMOND, tool(Tiers.DIAMOND)));
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel", new ShovelItem(Tiers.NETHERITE, tool(Tiers.NETHERITE)));
    public static final Item DIAMOND_HOE = register("diamond_hoe", new HoeItem(Tiers.DIAMOND, tool(Tiers.DIAMOND)));
    public static final Item NETHERITE_HOE = register("netherite_hoe", new HoeItem(Tiers.NETHERITE, tool(Tiers.NETHERITE)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(Tiers.DIAMOND, tool(Tiers.DIAMOND)));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(Tiers.NETHERITE, tool(Tiers.NETHERITE)));
    public static final Item SHEARS = register("shears", new Item(new Item.Properties().durability(238)));
    /**
     * The bow and fishing rod are plain items with only a durability here; in the game they are
     * BowItem and FishingRodItem, which shoot arrows and cast a line.
     */
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384)));
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().durability(64)));

    // armour
    public static final Item IRON_HELMET = armor("iron_helmet", EquipmentSlot.HEAD, 2, 165);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST, 6, 240);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", EquipmentSlot.LEGS, 5, 225);
    public static final Item IRON_BOOTS = armor("iron_boots", EquipmentSlot.FEET, 2, 195);
    public static final Item GOLDEN_HELMET = armor("golden_helmet", EquipmentSlot.HEAD, 2, 77);

    // things placed or used by their own behaviour
    public static final Item OAK_BOAT = register("oak_boat", new BoatItem(new Item.Properties().stacksTo(1)));
    public static final Item MINECART = register("minecart", new MinecartItem(new Item.Properties().stacksTo(1)));
    public static final Item PAINTING = register("painting", new HangingEntityItem(new Item.Properties()));
    public static final Item ARMOR_STAND = register("armor_stand", new ArmorStandItem(new Item.Properties().stacksTo(16)));
    public static final Item END_CRYSTAL = register("end_crystal", new EndCrystalItem(new Item.Properties()));

    // miscellaneous
    public static final Item CLOCK = item("clock");
    public static final Item COMPASS = item("compass");
    public static final Item NAME_TAG = item("name_tag");
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item DEBUG_STICK = register("debug_stick", new Item(new Item.Properties().stacksTo(1)));

    static {
        // an item for every block that has none yet (air and liquids have none)
        List<Block> blocks = new ArrayList<>();
        for (Block b : BuiltInRegistries.BLOCK) blocks.add(b);
        for (Block b : blocks) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
            // Unlike the game, which gives no item to blocks such as fire or wall torches, this
            // loop gives every registered block an item under its own id, except air, liquids and
            // blocks that already have one.
            if (id == null || BlockItem.BY_BLOCK.containsKey(b) || BuiltInRegistries.ITEM.containsKey(id)) continue;
            BlockState state = b.defaultBlockState();
            if (state.isAir() || state.liquid()) continue;
            BuiltInRegistries.registerEntry(BuiltInRegistries.ITEM, id, new BlockItem(b, new Item.Properties()));
        }
        // item tags of logs and planks follow their blocks' tags
        List<Item> items = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) items.add(item);
        for (Item item : items) {
            if (!(item instanceof BlockItem blockItem)) continue;
            if (BlockTags.LOGS.contains(blockItem.getBlock())) TagKey.add(ItemTags.LOGS, item);
            if (BlockTags.PLANKS.contains(blockItem.getBlock())) TagKey.add(ItemTags.PLANKS, item);
        }
    }

    private Items() {
    }

    private static Item register(String path, Item item) {
        BuiltInRegistries.registerEntry(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(path), item);
        return item;
    }

    private static Item item(String path) {
        return register(path, new Item(new Item.Properties()));
    }

    private static Item block(String path) {
        return block(path, path, new Item.Properties());
    }

    /** The item of the block with that id when there is one, else a plain item of the same id. */
    private static Item block(String itemPath, String blockPath, Item.Properties properties) {
        ResourceLocation blockId = ResourceLocation.withDefaultNamespace(blockPath);
        Item item = BuiltInRegistries.BLOCK.containsKey(blockId)
                ? new BlockItem(BuiltInRegistries.BLOCK.get(blockId), properties)
                : new Item(properties);
        return register(itemPath, item);
    }

    private static Item.Properties tool(Tier tier) {
        return new Item.Properties().durability(tier.getUses());
    }

    private static Item armor(String path, EquipmentSlot slot, int defense, int durability) {
        return register(path, new ArmorItem(slot, defense, 0.0F, new Item.Properties().durability(durability)));
    }
}
