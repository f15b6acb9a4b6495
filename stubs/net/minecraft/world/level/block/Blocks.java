// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.Tags;

/**
 * The vanilla blocks the stand-in knows, registered in BuiltInRegistries.BLOCK when this class
 * initialises (air first, the registry's default), with the vanilla tags they belong to. Hardness
 * follows the game: dirt 0.5, stone 1.5, logs and planks 2, ores 3, obsidian 50, bedrock unbreakable.
 */
public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission().replaceable().noLootTable()));

    // ---- stone and ores ----
    public static final Block STONE = register("stone", new RuleBlock(rock(1.5F, 6.0F), null, Drops.other("cobblestone", 1, 1)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(rock(2.0F, 6.0F)));
    public static final Block DEEPSLATE = register("deepslate",
            new RuleBlock(rock(3.0F, 6.0F), null, Drops.other("cobbled_deepslate", 1, 1)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(rock(3.5F, 6.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block COAL_ORE = register("coal_ore", new RuleBlock(rock(3.0F, 3.0F), null, Drops.other("coal", 1, 1)));
    public static final Block IRON_ORE = register("iron_ore", new RuleBlock(rock(3.0F, 3.0F), null, Drops.other("raw_iron", 1, 1)));
    public static final Block DIAMOND_ORE = register("diamond_ore",
            new RuleBlock(rock(3.0F, 3.0F), null, Drops.other("diamond", 1, 1)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore",
            new RuleBlock(rock(4.5F, 3.0F), null, Drops.other("raw_iron", 1, 1)));
    public static final Block BRICKS = register("bricks", new Block(rock(2.0F, 6.0F)));
    /**
     * Magma is a plain Block in this stub, so it does not hurt entities standing on it as the
     * game's magma block does.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(rock(0.5F, 0.5F)));
    /**
     * OBSIDIAN, IRON_DOOR, ENDER_CHEST, MELON_STEM, PUMPKIN_STEM and NETHER_WART are private in
     * this stub, unlike the game's Blocks, where every block field is public, so code outside this
     * class cannot name these six.
     */
    private static final Block OBSIDIAN = register("obsidian", new Block(rock(50.0F, 1200.0F)));
    public static final Block FURNACE = register("furnace", new RuleBlock(rock(3.5F, 3.5F), null, null,
            StateProps.HORIZONTAL_FACING, BlockStateProperties.LIT));

    // ---- soil ----
    public static final Block GRASS_BLOCK = register("grass_block",
            new RuleBlock(soil(0.6F, SoundType.GRASS).randomTicks(), null, Drops.other("dirt", 1, 1)));
    public static final Block DIRT = register("dirt", new Block(soil(0.5F, SoundType.GRAVEL)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(soil(0.5F, SoundType.GRAVEL)));
    public static final Block PODZOL = register("podzol", new RuleBlock(soil(0.5F, SoundType.GRAVEL), null, Drops.other("dirt", 1, 1)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(soil(0.5F, SoundType.GRAVEL)));
    public static final Block MYCELIUM = register("mycelium",
            new RuleBlock(soil(0.6F, SoundType.GRASS).randomTicks(), null, Drops.other("dirt", 1, 1)));
    public static final Block FARMLAND = register("farmland",
            new RuleBlock(soil(0.6F, SoundType.GRAVEL).randomTicks(), null, Drops.other("dirt", 1, 1)));
    public static final Block DIRT_PATH = register("dirt_path", new RuleBlock(soil(0.65F, SoundType.GRASS), null, Drops.other("dirt", 1, 1)));
    /**
     * Sand and gravel are plain Blocks in this stub, so they do not fall when nothing holds them
     * up, unlike the game's falling blocks.
     */
    public static final Block SAND = register("sand", new Block(soil(0.5F, SoundType.SAND)));
    public static final Block GRAVEL = register("gravel", new Block(soil(0.6F, SoundType.GRAVEL)));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new RuleBlock(
            Properties.of().strength(0.7F).sound(SoundType.WOOD).noOcclusion(), null, null, BlockStateProperties.WATERLOGGED));

    // ---- trees and wood ----
    public static final Block OAK_LOG = register("oak_log", new Block(wood(2.0F, 2.0F)));
    /**
     * Logs are plain Blocks with no axis property in this stub, unlike the game's logs, which can
     * lie along any of the three axes.
     */
    public static final Block BIRCH_LOG = register("birch_log", new Block(wood(2.0F, 2.0F)));
    public static final Block SPRUCE_LOG = register("spruce_log", new Block(wood(2.0F, 2.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(wood(2.0F, 3.0F)));
    public static final Block OAK_LEAVES = register("oak_leaves",
            new LeavesBlock(Properties.of().strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion()));
    public static final Block OAK_SAPLING = register("oak_sapling", new RuleBlock(plant().randomTicks(), StateProps.DIRT, null));
    public static final Block OAK_FENCE = register("oak_fence", new RuleBlock(wood(2.0F, 3.0F).noOcclusion(), null, null,
            BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST,
            BlockStateProperties.WATERLOGGED));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(wood(2.0F, 3.0F).noOcclusion()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(wood(3.0F, 3.0F).noOcclusion()));
    private static final Block IRON_DOOR = register("iron_door",
            new DoorBlock(Properties.of().strength(5.0F).requiresCorrectToolForDrops().noOcclusion(), false));
    /**
     * A plain Block in this stub, so using the crafting table opens no crafting menu as it does in
     * the game.
     */
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(wood(2.5F, 2.5F)));
    public static final Block CHEST = register("chest", new ChestBlock(wood(2.5F, 2.5F).noOcclusion()));
    /**
     * The trapped chest is an ordinary ChestBlock in this stub, so it sends no redstone signal
     * when opened, unlike the game's trapped chest. Joining checks for the same block, so a
     * trapped chest never joins a plain chest.
     */
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock(wood(2.5F, 2.5F).noOcclusion()));
    private static final Block ENDER_CHEST = register("ender_chest",
            new EnderChestBlock(Properties.of().strength(22.5F, 600.0F).requiresCorrectToolForDrops().noOcclusion()));
    public static final Block BARREL = register("barrel", new BarrelBlock(wood(2.5F, 2.5F)));
    public static final Block HOPPER = register("hopper", new HopperBlock(rock(3.0F, 4.8F).noOcclusion()));

    // ---- plants and crops ----
    public static final Block SHORT_GRASS = register("short_grass", new RuleBlock(plant().replaceable(), StateProps.DIRT, Drops.GRASS));
    public static final Block FERN = register("fern", new RuleBlock(plant().replaceable(), StateProps.DIRT, Drops.GRASS));
    public static final Block TALL_GRASS = register("tall_grass", new TallPlant(plant().replaceable(), Drops.GRASS));
    public static final Block LARGE_FERN = register("large_fern", new TallPlant(plant().replaceable(), Drops.GRASS));
    public static final Block WITHER_ROSE = register("wither_rose", new RuleBlock(plant(), StateProps.DIRT, null));
    public static final Block VINE = register("vine", new RuleBlock(
            Properties.of().replaceable().noCollission().randomTicks().strength(0.2F).sound(SoundType.GRASS),
            null, Drops.SHEARS_ONLY, BlockStateProperties.UP, BlockStateProperties.NORTH, BlockStateProperties.EAST,
            BlockStateProperties.SOUTH, BlockStateProperties.WEST));
    public static final Block SUGAR_CANE = register("sugar_cane",
            new RuleBlock(plant().randomTicks(), StateProps.SUGAR_CANE, null, StateProps.AGE_15));
    public static final Block CACTUS = register("cactus", new RuleBlock(
            Properties.of().strength(0.4F).randomTicks().sound(SoundType.WOOL).noOcclusion(), StateProps.CACTUS, null,
            StateProps.AGE_15));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new RuleBlock(plant().randomTicks(), StateProps.DIRT,
            (block, state, params) -> {
                int age = state.getValue(StateProps.AGE_3);
                if (age < 2) return new ArrayList<>();
                int count = (age == 3 ? 2 : 1) + Drops.random(params).nextInt(2);
                return Drops.stack(Drops.item("sweet_berries"), count);
            }, StateProps.AGE_3));
    public static final Block WHEAT = register("wheat", new CropBlock(crop(), "wheat_seeds", "wheat"));
    public static final Block CARROTS = register("carrots", new CropBlock(crop(), "carrot", "carrot"));
    public static final Block POTATOES = register("potatoes", new CropBlock(crop(), "potato", "potato"));
    private static final Block MELON_STEM = register("melon_stem", new StemBlock(crop(), "melon_seeds"));
    private static final Block PUMPKIN_STEM = register("pumpkin_stem", new StemBlock(crop(), "pumpkin_seeds"));
    private static final Block NETHER_WART = register("nether_wart", new NetherWartBlock(crop()));
    public static final Block MELON = register("melon",
            new RuleBlock(Properties.of().strength(1.0F).sound(SoundType.WOOD), null, Drops.other("melon_slice", 3, 7)));
    /**
     * A plain Block in this stub, so shears do not carve the pumpkin as they do in the game.
     */
    public static final Block PUMPKIN = register("pumpkin", new Block(Properties.of().strength(1.0F).sound(SoundType.WOOD)));

    // ---- fluids ----
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, liquid()));

    // ---- the rest ----
    public static final Block GLASS = register("glass", new RuleBlock(
            Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion(), null, Drops.NOTHING));
    public static final Block TORCH = register("torch", new RuleBlock(
            Properties.of().noCollission().instabreak().sound(SoundType.WOOD), StateProps.STURDY, null));
    public static final Block POWDER_SNOW = register("powder_snow", new RuleBlock(
            Properties.of().strength(0.25F).sound(SoundType.SAND).noCollission(), null, Drops.NOTHING));
    public static final Block RED_WOOL = register("red_wool", new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL)));
    public static final Block STRUCTURE_BLOCK = register("structure_block",
            new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block JIGSAW = register("jigsaw", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block STRUCTURE_VOID = register("structure_void",
            new Block(Properties.of().noCollission().replaceable().instabreak().noLootTable()));

    static {
        TagKey.add(BlockTags.BASE_STONE_OVERWORLD, STONE, DEEPSLATE);
        TagKey.add(BlockTags.DIRT, GRASS_BLOCK, DIRT, COARSE_DIRT, PODZOL, ROOTED_DIRT, MYCELIUM);
        TagKey.add(BlockTags.SAND, SAND);
        TagKey.add(BlockTags.LOGS, OAK_LOG, BIRCH_LOG, SPRUCE_LOG);
        TagKey.add(BlockTags.PLANKS, OAK_PLANKS);
        TagKey.add(BlockTags.LEAVES, OAK_LEAVES);
        TagKey.add(BlockTags.SAPLINGS, OAK_SAPLING);
        TagKey.add(BlockTags.FENCES, OAK_FENCE);
        TagKey.add(BlockTags.FENCE_GATES, OAK_FENCE_GATE);
        TagKey.add(BlockTags.FLOWERS, WITHER_ROSE);
        TagKey.add(BlockTags.SNOW, POWDER_SNOW);

        TagKey.add(BlockTags.MINEABLE_WITH_PICKAXE, STONE, COBBLESTONE, DEEPSLATE, COBBLED_DEEPSLATE, COAL_ORE, IRON_ORE,
                DIAMOND_ORE, DEEPSLATE_IRON_ORE, BRICKS, MAGMA_BLOCK, OBSIDIAN, FURNACE, IRON_DOOR, ENDER_CHEST, HOPPER);
        TagKey.add(BlockTags.MINEABLE_WITH_AXE, OAK_LOG, BIRCH_LOG, SPRUCE_LOG, OAK_PLANKS, OAK_FENCE, OAK_FENCE_GATE,
                OAK_DOOR, CRAFTING_TABLE, CHEST, TRAPPED_CHEST, BARREL, MANGROVE_ROOTS, MELON, PUMPKIN, VINE);
        TagKey.add(BlockTags.MINEABLE_WITH_SHOVEL, GRASS_BLOCK, DIRT, COARSE_DIRT, PODZOL, ROOTED_DIRT, MYCELIUM, FARMLAND,
                DIRT_PATH, SAND, GRAVEL, POWDER_SNOW);
        TagKey.add(BlockTags.MINEABLE_WITH_HOE, OAK_LEAVES);

        TagKey.add(Tags.Blocks.ORES, COAL_ORE, IRON_ORE, DIAMOND_ORE, DEEPSLATE_IRON_ORE);
        TagKey.add(Tags.Blocks.CHESTS, CHEST, TRAPPED_CHEST, ENDER_CHEST);
        TagKey.add(Tags.Blocks.BARRELS, BARREL);
    }

    private Blocks() {
    }

    private static <B extends Block> B register(String path, B block) {
        return BuiltInRegistries.registerEntry(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(path), block);
    }

    /** Stone-like: mined with a pickaxe, dropping nothing without one. */
    private static Properties rock(float hardness, float resistance) {
        return Properties.of().strength(hardness, resistance).requiresCorrectToolForDrops().sound(SoundType.STONE);
    }

    private static Properties soil(float hardness, SoundType sound) {
        return Properties.of().strength(hardness).sound(sound);
    }

    private static Properties wood(float hardness, float resistance) {
        return Properties.of().strength(hardness, resistance).sound(SoundType.WOOD);
    }

    /** Small plants: broken at a touch, walked through. */
    private static Properties plant() {
        return Properties.of().noCollission().instabreak().sound(SoundType.GRASS);
    }

    private static Properties crop() {
        return Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.GRASS);
    }

    private static Properties liquid() {
        return Properties.of().noCollission().strength(100.0F).replaceable().liquid().noLootTable();
    }
}
