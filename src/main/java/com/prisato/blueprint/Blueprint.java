package com.prisato.blueprint;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** A building design: block states at relative positions, loaded from structure NBT or Structurize .blueprint files. */
public class Blueprint {

    /**
     * The id is the file name without extension, and loading the file again depends on it
     * matching.
     */
    public final String id;   // file base name
    public final String name;
    public final int sx, sy, sz;
    public final int floor;                 // y of the floor layer within the blueprint
    public final UUID author;
    /**
     * Positions are relative to the blueprint origin and normally lie inside 0..sx-1, 0..sy-1 and
     * 0..sz-1. Air entries may be present, so blockCount skips them.
     */
    public final Map<BlockPos, BlockState> blocks; // relative positions
    public final boolean external; // true for an imported vanilla structure

    public Blueprint(String id, String name, int sx, int sy, int sz, int floor,
                     UUID author, Map<BlockPos, BlockState> blocks) {
        this(id, name, sx, sy, sz, floor, author, blocks, false);
    }

    public Blueprint(String id, String name, int sx, int sy, int sz, int floor,
                     UUID author, Map<BlockPos, BlockState> blocks, boolean external) {
        this.id = id;
        this.name = name;
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.floor = floor;
        this.author = author;
        this.blocks = blocks;
        this.external = external;
    }

    /**
     * Turns a file id into a tidy display name:
     * {@code cool_cabin-2} → {@code Cool cabin 2}. The id itself is left untouched so it
     * still matches the real file for loading.
     */
    static String pretty(String id) {
        // Runs of underscores or hyphens collapse into single spaces. An id made only of those
        // characters trims to empty and is returned unchanged.
        String s = id.replaceAll("[_\\-]+", " ").trim();
        return s.isEmpty() ? id : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** A copy of this blueprint under a new id and name, marked as external. */
    public Blueprint asExternal(String newId, String newName) {
        // The blocks map is shared with this blueprint, not copied.
        return new Blueprint(newId, newName, sx, sy, sz, floor, author, blocks, true);
    }

    public int blockCount() {
        int count = 0;
        for (BlockState s : blocks.values()) {
            if (!s.isAir()) count++;
        }
        return count;
    }

    /** Material cost for placing this blueprint, summed per item. */
    public Map<Item, Integer> cost() {
        Map<Item, Integer> cost = new LinkedHashMap<>();
        for (BlockState state : blocks.values()) {
            Item item = costItem(state);
            if (item != null) {
                // Items merge by sum, so two double slabs and one single slab of the same kind
                // cost 2 + 2 + 1 = 5 slabs.
                cost.merge(item, costCount(state), Integer::sum);
            }
        }
        return cost;
    }

    /** The item consumed to place this state, or null when nothing is consumed. */
    public static Item costItem(BlockState state) {
        if (state.isAir() || state.getBlock() instanceof LiquidBlock
                || state.is(Blocks.STRUCTURE_VOID)) {
            return null;
        }
        // the top half of two-block things is free — the bottom carries the item
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return null;
        }
        if (state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD) {
            return null;
        }
        Item item = state.getBlock().asItem();
        // Blocks with no item form, such as some technical blocks, cost nothing.
        return item == Items.AIR ? null : item;
    }

    /** How many items one state consumes; layered/bundled blocks cost their parts. */
    public static int costCount(BlockState state) {
        if (state.hasProperty(BlockStateProperties.SLAB_TYPE)
                && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE) {
            return 2;
        }
        // Layer-style properties give the item count directly, so snow with 3 layers costs 3 snow
        // items.
        if (state.hasProperty(BlockStateProperties.LAYERS)) {            // snow
            return state.getValue(BlockStateProperties.LAYERS);
        }
        if (state.hasProperty(BlockStateProperties.CANDLES)) {
            return state.getValue(BlockStateProperties.CANDLES);
        }
        if (state.hasProperty(BlockStateProperties.PICKLES)) {
            return state.getValue(BlockStateProperties.PICKLES);
        }
        if (state.hasProperty(BlockStateProperties.EGGS)) {
            return state.getValue(BlockStateProperties.EGGS);
        }
        return 1;
    }

    /**
     * Items the build will accept as paying for this state. Grass/dirt/path blocks also
     * take plain dirt, stone takes cobblestone and deepslate takes cobbled deepslate.
     * Everything else needs the exact item.
     */
    public static List<Item> costOptions(BlockState state) {
        Item primary = costItem(state);
        if (primary == null) {
            return List.of();
        }
        // The exact item always comes first, so callers can prefer it over substitutes.
        List<Item> options = new ArrayList<>();
        options.add(primary);
        Block block = state.getBlock();
        if (block == Blocks.GRASS_BLOCK || block == Blocks.DIRT_PATH || block == Blocks.FARMLAND
                || block == Blocks.PODZOL || block == Blocks.MYCELIUM
                || block == Blocks.COARSE_DIRT || block == Blocks.ROOTED_DIRT) {
            options.add(Items.DIRT);
        }
        else if (block == Blocks.STONE) {
            // stone also accepts cobblestone
            options.add(Items.COBBLESTONE);
        }
        else if (block == Blocks.DEEPSLATE) {
            options.add(Items.COBBLED_DEEPSLATE);
        }
        return options;
    }

    /** States skipped when loading: structure markers and liquids. */
    public static boolean ignored(BlockState state) {
        return state.is(Blocks.STRUCTURE_VOID)
                || state.is(Blocks.JIGSAW)
                || state.is(Blocks.STRUCTURE_BLOCK)
                || state.getBlock() instanceof LiquidBlock;
    }

    /**
     * The blueprint rotated to quarter-turns (0..3): positions rotate AND block states
     * rotate, so stairs/doors/logs keep their orientation. y is unchanged.
     */
    public Blueprint rotated(int quarterTurns) {
        // Any integer is folded into 0..3, so -1 becomes 3 and 5 becomes 1. The cast indexes
        // Rotation in its declared order: none, 90 clockwise, 180, then 90 counterclockwise.
        int turns = ((quarterTurns % 4) + 4) % 4;
        if (turns == 0) {
            return this;
        }
        Rotation rot = Rotation.values()[turns];
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rot);

        Map<BlockPos, BlockState> rotated = new LinkedHashMap<>();
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        // pass 1: rotate every position, track the bounds (for normalization)
        List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(blocks.entrySet());
        for (Map.Entry<BlockPos, BlockState> e : entries) {
            BlockPos p = StructureTemplate.calculateRelativePosition(settings, e.getKey());
            minX = Math.min(minX, p.getX());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxZ = Math.max(maxZ, p.getZ());
        }
        // include the rotated footprint corners too, since empty corners hold no blocks
        BlockPos a = StructureTemplate.calculateRelativePosition(settings, new BlockPos(0, 0, 0));
        // Only two opposite corners are used. After a quarter turn they still span the full
        // footprint, so an empty edge row stays part of the size.
        BlockPos b = StructureTemplate.calculateRelativePosition(settings, new BlockPos(sx - 1, 0, sz - 1));
        minX = Math.min(minX, Math.min(a.getX(), b.getX()));
        minZ = Math.min(minZ, Math.min(a.getZ(), b.getZ()));
        maxX = Math.max(maxX, Math.max(a.getX(), b.getX()));
        maxZ = Math.max(maxZ, Math.max(a.getZ(), b.getZ()));

        // pass 2: rotate every state and shift blocks into non-negative x/z
        for (Map.Entry<BlockPos, BlockState> e : entries) {
            BlockPos p = StructureTemplate.calculateRelativePosition(settings, e.getKey());
            // Shifting by the minimum makes every x and z non-negative, so positions again fit
            // inside the new sx and sz.
            rotated.put(new BlockPos(p.getX() - minX, p.getY(), p.getZ() - minZ),
                    e.getValue().rotate(rot));
        }
        // x and z sizes swap on odd turns through the recomputed bounds, while y and floor keep
        // their values.
        return new Blueprint(id, name, maxX - minX + 1, sy, maxZ - minZ + 1,
                floor, author, rotated, external);
    }

    public static Blueprint load(Path file) throws IOException {
        String fileName = file.getFileName().toString();
        // Structurize's format
        if (fileName.endsWith(".blueprint")) {
            return StructurizeReader.read(file,
                    fileName.substring(0, fileName.length() - ".blueprint".length()));
        }
        // structure NBT — id without the extension
        String id = fileName.endsWith(".nbt")
                ? fileName.substring(0, fileName.length() - 4) : fileName;
        // The unlimited accounter puts no size cap on the file being read.
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        // upgrade older structures so block states survive version changes; best-effort
        int fileVersion = root.contains("DataVersion", Tag.TAG_INT)
                ? root.getInt("DataVersion") : 0;
        int currentVersion = SharedConstants.getCurrentVersion().getDataVersion().getVersion();
        // A missing DataVersion reads as 0 and is not upgraded. A version newer than the game is
        // also left as is.
        if (fileVersion > 0 && fileVersion < currentVersion) {
            try {
                root = DataFixTypes.STRUCTURE.updateToCurrentVersion(
                        DataFixers.getDataFixer(), root, fileVersion);
            } catch (RuntimeException ignored) {
                // keep the raw NBT
            }
        }

        ListTag size = root.getList("size", Tag.TAG_INT);
        // Sizes are forced to at least 1, so a missing or zero size list still gives a valid box.
        int sx = Math.max(1, size.getInt(0));
        int sy = Math.max(1, size.getInt(1));
        int sz = Math.max(1, size.getInt(2));

        ListTag paletteTag;
        if (root.contains("palettes", Tag.TAG_LIST)) {
            // multi-variant pack: take variant 0
            paletteTag = root.getList("palettes", Tag.TAG_LIST).getList(0);
        } else {
            paletteTag = root.getList("palette", Tag.TAG_COMPOUND);
        }
        List<BlockState> palette = new ArrayList<>();
        // An unknown block keeps its palette slot as null, so later indices still point at the
        // right states.
        for (int i = 0; i < paletteTag.size(); i++) {
            // a block this world doesn't have becomes a null placeholder so palette indices stay aligned
            palette.add(knownBlock(paletteTag.getCompound(i))
                    ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(),
                            paletteTag.getCompound(i)) : null);
        }

        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ListTag list = root.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag block = list.getCompound(i);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            int index = block.getInt("state");
            // Out-of-range state indices are skipped silently instead of failing the whole load.
            if (index < 0 || index >= palette.size()) continue;
            BlockState state = palette.get(index);
            if (state == null || ignored(state)) continue; // structure markers, liquids, unknown blocks
            blocks.put(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), state);
        }

        // When blocks fall outside the stated size, shift them so their bounding-box min sits
        // at (0,0,0) and shrink the size to that occupied box.
        if (!blocks.isEmpty()) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (BlockPos bp : blocks.keySet()) {
                minX = Math.min(minX, bp.getX()); minY = Math.min(minY, bp.getY());
                minZ = Math.min(minZ, bp.getZ());
                maxX = Math.max(maxX, bp.getX()); maxY = Math.max(maxY, bp.getY());
                maxZ = Math.max(maxZ, bp.getZ());
            }
            // The shift only happens when some block lies outside the declared box. A box whose
            // blocks sit entirely inside it keeps its declared size and any empty margins.
            if (minX < 0 || minY < 0 || minZ < 0
                    || maxX >= sx || maxY >= sy || maxZ >= sz) {
                Map<BlockPos, BlockState> normalized = new LinkedHashMap<>();
                for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
                    normalized.put(e.getKey().offset(-minX, -minY, -minZ), e.getValue());
                }
                blocks = normalized;
                sx = maxX - minX + 1;
                sy = maxY - minY + 1;
                sz = maxZ - minZ + 1;
            }
        }

        int floor = 0;
        if (root.contains("minefortressMetadata", Tag.TAG_COMPOUND)) {
            // floor level from Minefortress metadata, clamped to the blueprint height
            floor = Math.max(0, Math.min(sy - 1,
                    root.getCompound("minefortressMetadata").getInt("floorLevel")));
        }

        UUID author = null;
        String name = pretty(id); // friendly display name; id stays the file base for loading
        if (root.contains("prisato", Tag.TAG_COMPOUND)) {
            CompoundTag own = root.getCompound("prisato");
            floor = own.getInt("floor");
            if (own.hasUUID("author")) author = own.getUUID("author");
            if (own.contains("name")) name = own.getString("name");
        }
        return new Blueprint(id, name, sx, sy, sz, floor, author, blocks);
    }

    public void save(Path file) throws IOException {
        List<BlockState> palette = new ArrayList<>();
        ListTag blockList = new ListTag();
        // The palette is built in first-use order, and indexOf makes this quadratic in the number
        // of distinct states.
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            int index = palette.indexOf(e.getValue());
            if (index < 0) {
                palette.add(e.getValue());
                index = palette.size() - 1;
            }
            CompoundTag block = new CompoundTag();
            ListTag pos = new ListTag();
            pos.add(IntTag.valueOf(e.getKey().getX()));
            pos.add(IntTag.valueOf(e.getKey().getY()));
            pos.add(IntTag.valueOf(e.getKey().getZ()));
            block.put("pos", pos);
            block.putInt("state", index);
            blockList.add(block);
        }

        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) {
            paletteTag.add(NbtUtils.writeBlockState(state));
        }
        ListTag size = new ListTag();
        size.add(IntTag.valueOf(sx));
        size.add(IntTag.valueOf(sy));
        size.add(IntTag.valueOf(sz));

        CompoundTag root = new CompoundTag();
        root.put("size", size);
        root.put("palette", paletteTag);
        root.put("blocks", blockList);
        // An empty entities list is written so the file keeps the vanilla structure shape.
        root.put("entities", new ListTag());
        // record the current data version so loading can upgrade the file later
        root.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        CompoundTag extra = new CompoundTag();
        extra.putInt("floor", floor);
        extra.putString("name", name);
        if (author != null) extra.putUUID("author", author);
        root.put("prisato", extra);

        NbtIo.writeCompressed(root, file);
    }

    /** True if a palette entry names a block this world knows. */
    public static boolean knownBlock(CompoundTag entry) {
        // A missing or malformed name fails to parse and counts as unknown, as does a name not in
        // the block registry.
        ResourceLocation id = ResourceLocation.tryParse(entry.getString("Name"));
        return id != null && BuiltInRegistries.BLOCK.containsKey(id);
    }
}
