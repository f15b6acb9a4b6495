// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.gametest.framework;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Runs the @GameTest methods of one holder class: each on its own copy of its structure
 * template, placed side by side 64 blocks apart in open air at y 100, away from the generated
 * ground, ticking until its success condition holds or its time runs out. A ticket keeps each
 * test's box entity-ticking while it runs.
 */
public final class GameTestRunner {
    private static final int SPACING = 64;
    private static final TicketType<ChunkPos> TEST_AREA =
            TicketType.create("gametest", Comparator.comparingLong(ChunkPos::toLong));

    private GameTestRunner() {
    }

    /** One line per test, "name: passed" or "name: failed (why)", in method-name order. */
    public static List<String> runAll(ServerLevel level, Class<?> holder) {
        List<Method> tests = new ArrayList<>();
        for (Method m : holder.getDeclaredMethods()) {
            if (m.isAnnotationPresent(GameTest.class)) tests.add(m);
        }
        tests.sort(Comparator.comparing(Method::getName));
        List<String> report = new ArrayList<>();
        int slot = 0;
        // Tests run one at a time, each driving the whole server's tick. The game's runner instead
        // places a batch and runs its tests side by side.
        for (Method method : tests) {
            BlockPos origin = new BlockPos(128 + slot++ * SPACING, 100, 128);
            String result;
            try {
                result = run(level, holder, method, origin);
            } catch (Throwable t) {
                Throwable cause = t instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : t;
                result = "failed (" + cause + ")";
            }
            report.add(method.getName() + ": " + result);
        }
        return report;
    }

    private static String run(ServerLevel level, Class<?> holder, Method method, BlockPos origin) throws Exception {
        GameTest test = method.getAnnotation(GameTest.class);
        String path = "data/" + namespace(holder, test) + "/structure/" + templateName(holder, method, test) + ".nbt";
        int[] size = place(level, path, origin);
        if (size == null) return "failed (no template " + path + ")";

        // The test's box and 16 blocks round it are kept entity-ticking wherever the players are, as
        // long as the test runs (a ticket's entities tick two chunks short of its distance).
        ChunkPos centre = new ChunkPos(origin.offset(size[0] / 2, 0, size[2] / 2));
        int reach = Math.max(size[0], size[2]) / 32 + 3;
        level.getChunkSource().addRegionTicket(TEST_AREA, centre, reach, centre);
        GameTestHelper helper = new GameTestHelper(level, origin);
        method.setAccessible(true);
        Object target = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            var ctor = holder.getDeclaredConstructor();
            ctor.setAccessible(true);
            target = ctor.newInstance();
        }
        try {
            for (long t = 0; t < test.setupTicks(); t++) tick(level);
            method.invoke(target, helper);
            for (int t = 0; t < test.timeoutTicks(); t++) {
                tick(level);
                if (helper.tickAndCheck()) return "passed";
            }
            String why = helper.lastFailure();
            return "failed (" + (why == null ? "timed out after " + test.timeoutTicks() + " ticks" : why) + ")";
        } finally {
            clearEntities(level, origin, size);
            level.getChunkSource().removeRegionTicket(TEST_AREA, centre, reach, centre);
        }
    }

    /** The server's tick when there is a server (so server tick events run too), else the level's. */
    private static void tick(ServerLevel level) {
        MinecraftServer server = level.getServer();
        if (server != null) server.tickServer();
        else level.tick(() -> true);
    }

    private static String namespace(Class<?> holder, GameTest test) {
        if (!test.templateNamespace().isEmpty()) return test.templateNamespace();
        GameTestHolder h = holder.getAnnotation(GameTestHolder.class);
        return h != null && !h.value().isEmpty() ? h.value() : "minecraft";
    }

    /**
     * The template as given, or prefixed "<holder class lowercased>." unless
     * @PrefixGameTestTemplate(false) is on the method or, failing that, on the class.
     */
    private static String templateName(Class<?> holder, Method method, GameTest test) {
        String name = test.template().isEmpty() ? method.getName().toLowerCase(Locale.ROOT) : test.template();
        PrefixGameTestTemplate prefix = method.getAnnotation(PrefixGameTestTemplate.class);
        if (prefix == null) prefix = holder.getAnnotation(PrefixGameTestTemplate.class);
        if (prefix != null && !prefix.value()) return name;
        return holder.getSimpleName().toLowerCase(Locale.ROOT) + "." + name;
    }

    /**
     * Reads the structure file {size:[x,y,z], palette:[state...], blocks:[{pos:[x,y,z], state:n}]},
     * clears its box to air and sets its blocks. Null when the file is not on the classpath.
     */
    private static int[] place(ServerLevel level, String path, BlockPos origin) throws IOException {
        CompoundTag root;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = GameTestRunner.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) return null;
            root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        }
        ListTag sizeTag = root.getList("size", Tag.TAG_INT);
        int[] size = {sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2)};

        // Only the single "palette" list is read. A template that stores several under "palettes"
        // places just its cleared box here.
        ListTag paletteTag = root.getList("palette", Tag.TAG_COMPOUND);
        BlockState[] palette = new BlockState[paletteTag.size()];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i));
        }

        BlockState air = Blocks.AIR.defaultBlockState();
        for (int x = 0; x < size[0]; x++)
            for (int y = 0; y < size[1]; y++)
                for (int z = 0; z < size[2]; z++)
                    level.setBlock(origin.offset(x, y, z), air, 3);

        // Only block states are placed. The game's template placement also restores each block's
        // "nbt" block-entity data and the "entities" list, which this stub ignores.
        ListTag blocks = root.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            int state = block.getInt("state");
            if (state < 0 || state >= palette.length) continue;
            level.setBlock(origin.offset(pos.getInt(0), pos.getInt(1), pos.getInt(2)), palette[state], 3);
        }
        return size;
    }

    /** Removes what the test left standing in and above its structure (players stay). */
    private static void clearEntities(ServerLevel level, BlockPos origin, int[] size) {
        List<Entity> gone = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Player) continue;
            double x = e.getX() - origin.getX();
            double z = e.getZ() - origin.getZ();
            if (x >= -8 && x < size[0] + 8 && z >= -8 && z < size[2] + 8) gone.add(e);
        }
        for (Entity e : gone) e.discard();
    }
}
