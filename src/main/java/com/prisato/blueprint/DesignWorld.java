package com.prisato.blueprint;

import com.prisato.Config;
import com.prisato.network.DesignStatePayload;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The creative design world: a flat dimension divided into fixed 32x32 plots, one per player
 * (picked from the player's UUID). Entering stashes the player's inventory, position and game mode
 * in a session tag; leaving optionally captures the plot as a blueprint and restores that state.
 * Each plot is framed with red wool at ground level so editors always know where they are.
 */
@EventBusSubscriber(modid = "prisato")
public final class DesignWorld {

    /**
     * The design dimension. Sessions are considered live only while the player stands in it.
     */
    public static final ResourceKey<Level> DIM =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("prisato", "blueprint"));

    /**
     * Tag name for the session in the player's persistent data. onClone carries it across a
     * respawn.
     */
    private static final String KEY = "prisato_design";

    public static final int AREA = 32;
    /** Plot spacing: 32 for the area plus a 12-block gap against neighbouring edits. */
    private static final int PITCH = AREA + 12;
    /** Where each plot's floor top (y of level 0) is placed. */
    private static final int FLOOR_Y = 16;
    /** Lowest/highest layer capturable (static Y, not relative to the floor). */
    private static final int MIN_Y = 8;
    /**
     * The floor sits at 16, so designs can reach down 8 layers into the ground and up 80 above the
     * floor.
     */
    private static final int MAX_Y = 96;
    /** Block update flags used for every plot edit. */
    private static final int SET = 50;

    private DesignWorld() {}

    /** The plot's grid cell, derived from the player's UUID. */
    private static BlockPos plotStart(UUID id) {
        // floorMod keeps cells non-negative: 0..99,999 on each axis. Two UUIDs can share a cell,
        // and those players then share a plot.
        int gx = (int) Math.floorMod(id.getMostSignificantBits(), 100_000L);
        int gz = (int) Math.floorMod(id.getLeastSignificantBits(), 100_000L);
        // The +6 centres the 32-block plot in its 44-block pitch, leaving 6-block margins. The
        // frame at -1 and +32 stays inside that margin.
        return new BlockPos(gx * PITCH + 6, 0, gz * PITCH + 6);
    }

    /** The untouched flat world: bedrock at 0, dirt below, grass layer at 15, air above. */
    private static BlockState naturalState(int y) {
        if (y == 0) return Blocks.BEDROCK.defaultBlockState();
        if (y < 15) return Blocks.DIRT.defaultBlockState();
        // Layer 15 is grass, which puts the top of the ground at y=16, the same as FLOOR_Y.
        if (y == 15) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    /**
     * Loads all chunks covering a plot and its frame, so the block edits that follow land in
     * loaded chunks.
     */
    private static void loadPlotChunks(ServerLevel level, BlockPos start) {
        // Steps 16 blocks from one block before the plot to one after, so every chunk the frame
        // touches gets loaded. The far-corner call covers a chunk the stride can skip.
        for (int x = start.getX() - 1; x <= start.getX() + AREA; x += 16) {
            for (int z = start.getZ() - 1; z <= start.getZ() + AREA; z += 16) {
                level.getChunkAt(new BlockPos(x, 0, z));
            }
        }
        level.getChunkAt(new BlockPos(start.getX() + AREA, 0, start.getZ() + AREA)); // far corner
    }

    private static void resetPlot(ServerLevel level, BlockPos start) {
        loadPlotChunks(level, start);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = MIN_Y; y <= MAX_Y; y++) {
            BlockState natural = naturalState(y);
            for (int x = 0; x < AREA; x++) {
                for (int z = 0; z < AREA; z++) {
                    p.set(start.getX() + x, y, start.getZ() + z);
                    // Compared by identity, so only blocks that differ are written and an
                    // untouched plot costs few updates.
                    if (level.getBlockState(p) != natural) {
                        level.setBlock(p, natural, SET);
                    }
                }
            }
        }
        // bounding frame at ground level so editors always know where their area ends
        for (int i = -1; i <= AREA; i++) {
            // The frame replaces the grass at y=15 outside the plot. It is redrawn on every reset.
            level.setBlock(new BlockPos(start.getX() + i, 15, start.getZ() - 1), Blocks.RED_WOOL.defaultBlockState(), SET);
            level.setBlock(new BlockPos(start.getX() + i, 15, start.getZ() + AREA), Blocks.RED_WOOL.defaultBlockState(), SET);
            level.setBlock(new BlockPos(start.getX() - 1, 15, start.getZ() + i), Blocks.RED_WOOL.defaultBlockState(), SET);
            level.setBlock(new BlockPos(start.getX() + AREA, 15, start.getZ() + i), Blocks.RED_WOOL.defaultBlockState(), SET);
        }
    }

    /** Re-opens the save menu for a player already in their design world. */
    public static boolean reopenMenu(ServerPlayer player) {
        if (!inSession(player) || !inDesignWorld(player)) return false;
        var session = player.getPersistentData().getCompound(KEY);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.prisato.network.DesignStatePayload(true, session.getString("name")));
        return true;
    }

    public static boolean inSession(ServerPlayer player) {
        return player.getPersistentData().contains(KEY, Tag.TAG_COMPOUND);
    }

    public static boolean inDesignWorld(ServerPlayer player) {
        return player.level().dimension().equals(DIM);
    }

    /**
     * Starts a design session: resets the player's plot, pastes {@code existing} into it when given,
     * stashes the player's inventory, position and game mode, and teleports them there in creative.
     */
    public static void enter(ServerPlayer player, String name, Blueprint existing) {
        MinecraftServer server = player.getServer();
        if (server == null || inSession(player)) return;
        ServerLevel level = server.getLevel(DIM);
        if (level == null) {
            player.displayClientMessage(Component.translatable("message.prisato.no_design_world"), false);
            return;
        }
        BlockPos start = plotStart(player.getUUID());
        resetPlot(level, start);
        if (existing != null) {
            // Centres the pasted blueprint. A blueprint wider than 32 gets offset 0 and is clipped
            // by inPlot.
            int offX = (AREA - existing.sx) / 2;
            int offZ = (AREA - existing.sz) / 2;
            for (var e : existing.blocks.entrySet()) {
                BlockPos rel = e.getKey();
                // Puts the blueprint's floor layer at FLOOR_Y, so its ground and underground parts
                // land at the right depth.
                BlockPos at = new BlockPos(start.getX() + Math.max(0, offX) + rel.getX(),
                        FLOOR_Y - existing.floor + rel.getY(),
                        start.getZ() + Math.max(0, offZ) + rel.getZ());
                // Blocks outside the plot or outside MIN_Y..MAX_Y are dropped and not written.
                if (at.getY() >= MIN_Y && at.getY() <= MAX_Y && inPlot(start, at)) {
                    level.setBlock(at, e.getValue(), SET);
                }
            }
        }
        // The return state is stored before the inventory is cleared. A crash after this point
        // still leaves a session that onLogin can restore.
        CompoundTag session = new CompoundTag();
        session.putString("name", name);
        // An existing blueprint keeps its id, so saving it again overwrites the same file.
        session.putString("id", existing != null ? existing.id : BlueprintLibrary.idFor(name));
        session.putString("dim", player.level().dimension().location().toString());
        session.putDouble("x", player.getX());
        session.putDouble("y", player.getY());
        session.putDouble("z", player.getZ());
        session.putFloat("yaw", player.getYRot());
        session.putFloat("pitch", player.getXRot());
        session.putInt("mode", player.gameMode.getGameModeForPlayer().getId());
        ListTag stash = new ListTag();
        // Copies the inventory into the stash before clearContent wipes it. Reversing the order
        // would lose the items.
        player.getInventory().save(stash);
        session.put("stash", stash);
        player.getPersistentData().put(KEY, session);
        player.getInventory().clearContent(); // the design world is creative-only
        player.setGameMode(GameType.CREATIVE);
        player.teleportTo(level, start.getX() + AREA / 2.0, FLOOR_Y, start.getZ() + AREA / 2.0,
                Set.of(), player.getYRot(), 20.0f);
        PacketDistributor.sendToPlayer(player, new DesignStatePayload(true, name));
        player.displayClientMessage(Component.translatable("message.prisato.design_started", name), false);
    }

    private static boolean inPlot(BlockPos start, BlockPos p) {
        return p.getX() >= start.getX() && p.getX() < start.getX() + AREA
                && p.getZ() >= start.getZ() && p.getZ() < start.getZ() + AREA;
    }

    /** Leaves the design world and restores the return state. When {@code save}, the
     * plot's contents are captured first — and only if that succeeds (returns false otherwise, and
     * the player stays in the session). */
    public static boolean leave(ServerPlayer player, boolean save) {
        if (!inSession(player)) return true;
        CompoundTag session = player.getPersistentData().getCompound(KEY);
        // A save is only tried from inside the design world. Elsewhere the session just ends
        // without capturing anything.
        if (save && inDesignWorld(player)) {
            String name = session.getString("name");
            // The session is kept, so the player can shrink the build or retry.
            if (!saveFromPlot(player, name, session.getString("id"))) return false;
        }
        restore(player, session);
        return true;
    }

    /** Ends the session: gives back the stashed inventory and game mode and returns the player to
     * where they entered (or the overworld when that dimension is gone). */
    private static void restore(ServerPlayer player, CompoundTag session) {
        MinecraftServer server = player.getServer();
        // Removed first, so the session cannot be restored twice.
        player.getPersistentData().remove(KEY);
        // Cleared first so that items made in creative are not mixed into the stash being loaded
        // back.
        player.getInventory().clearContent();
        player.getInventory().load(session.getList("stash", Tag.TAG_COMPOUND));
        player.setGameMode(GameType.byId(session.getInt("mode")));
        ServerLevel target = null;
        if (server != null) {
            ResourceLocation dim = ResourceLocation.tryParse(session.getString("dim"));
            if (dim != null) target = server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
            // Falls back to the overworld when the stored dimension no longer exists or cannot be
            // parsed.
            if (target == null) target = server.overworld();
        }
        if (target != null && player.level() != target) {
            player.teleportTo(target, session.getDouble("x"), session.getDouble("y"),
                    session.getDouble("z"), Set.of(), session.getFloat("yaw"),
                    session.getFloat("pitch"));
        }
        PacketDistributor.sendToPlayer(player, new com.prisato.network.DesignStatePayload(false, ""));
        player.inventoryMenu.broadcastFullState();
    }

    /** Erases the plot's current contents, keeping the session. */
    public static void clearPlot(ServerPlayer player) {
        if (!inSession(player) || !inDesignWorld(player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        resetPlot(level, plotStart(player.getUUID()));
    }

    /** Captures the player's plot (everything that isn't untouched ground) as a blueprint; false when
     * there's nothing to capture, it is too big, or saving fails. */
    private static boolean saveFromPlot(ServerPlayer player, String name, String savedId) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        BlockPos start = plotStart(player.getUUID());
        Map<BlockPos, BlockState> found = new LinkedHashMap<>();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        int limit = Config.MAX_BLUEPRINT_BLOCKS.get();
        // Pass 1: find the footprint of deliberate blocks (anything that isn't the untouched layers).
        int blockMinX = Integer.MAX_VALUE, blockMinY = Integer.MAX_VALUE, blockMinZ = Integer.MAX_VALUE;
        int blockMaxX = Integer.MIN_VALUE, blockMaxY = Integer.MIN_VALUE, blockMaxZ = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int y = MIN_Y; y <= MAX_Y; y++) {
            BlockState natural = naturalState(y);
            for (int x = 0; x < AREA; x++) {
                for (int z = 0; z < AREA; z++) {
                    scan.set(start.getX() + x, y, start.getZ() + z);
                    BlockState s = level.getBlockState(scan);
                    // Counts as "deliberate" anything that is not air, liquid, unchanged ground,
                    // or dirt or grass below the floor. Dirt placed below the floor is never
                    // counted.
                    boolean deliberate = !s.isAir() && !(s.getBlock() instanceof LiquidBlock)
                            && s != natural && !((y < FLOOR_Y && (s.is(Blocks.DIRT) || s.is(Blocks.GRASS_BLOCK))));
                    if (deliberate) {
                        blockMinX = Math.min(blockMinX, x); blockMinY = Math.min(blockMinY, y); blockMinZ = Math.min(blockMinZ, z);
                        blockMaxX = Math.max(blockMaxX, x); blockMaxY = Math.max(blockMaxY, y); blockMaxZ = Math.max(blockMaxZ, z);
                    }
                }
            }
        }
        // The maxima are still at their start values, meaning no deliberate block was found.
        if (blockMaxX < blockMinX) { // nothing deliberate — editing air is not a blueprint
            player.displayClientMessage(Component.translatable("message.prisato.blueprint_empty"), false);
            return false;
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = MIN_Y; y <= MAX_Y; y++) {
            BlockState natural = naturalState(y);
            for (int x = 0; x < AREA; x++) {
                for (int z = 0; z < AREA; z++) {
                    p.set(start.getX() + x, y, start.getZ() + z);
                    BlockState s = level.getBlockState(p);
                    // Liquids are never stored. Water or lava in the plot is how a block gets
                    // erased when placing.
                    if (s.getBlock() instanceof LiquidBlock) continue; // liquid = erase
                    boolean include;
                    if (y >= FLOOR_Y) include = true; // above-ground layers are fully user-owned
                    else {
                        // Below the floor, air counts as a dug-out cavity, but not where air is
                        // the natural block.
                        include = (!s.is(Blocks.DIRT) && !s.is(Blocks.GRASS_BLOCK)) || s.isAir(); // untouched earth is skipped
                        if (s == natural) include = false;
                    }
                    if (include) {
                        // keep interior/margin air between deliberate blocks; only trim the outer void
                        if (s.isAir() && (x < blockMinX || x > blockMaxX || y < blockMinY || y > blockMaxY || z < blockMinZ || z > blockMaxZ)) continue;
                        found.put(new BlockPos(x, y, z), s);
                        minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                        maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
                        // Fails as soon as the count passes the limit, so the capture stops before
                        // scanning the whole plot.
                        if (found.size() > limit) {
                            player.displayClientMessage(Component.translatable("message.prisato.blueprint_too_big", limit), false);
                            return false;
                        }
                    }
                }
            }
        }
        // a plot holding nothing but air is not a blueprint — refuse with feedback
        boolean anyBlock = false;
        for (BlockState s : found.values()) if (!s.isAir()) { anyBlock = true; break; }
        if (!anyBlock) {
            player.displayClientMessage(Component.translatable("message.prisato.blueprint_empty"), false);
            return false;
        }
        Map<BlockPos, BlockState> rel = new LinkedHashMap<>();
        for (var e : found.entrySet()) {
            BlockPos q = e.getKey();
            // Example: a block at plot cell (10,16,10) with minimums (10,14,10) is stored at
            // (0,2,0).
            rel.put(new BlockPos(q.getX() - minX, q.getY() - minY, q.getZ() - minZ), e.getValue());
        }
        // the session's id is reused, so editing an existing blueprint overwrites its file
        String id = (savedId != null && !savedId.isEmpty()) ? savedId : BlueprintLibrary.idFor(name);
        Blueprint bp = new Blueprint(id, name,
                maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1,
                FLOOR_Y - minY, player.getUUID(), rel);
        try {
            BlueprintLibrary.save(bp);
        } catch (IOException e) {
            player.displayClientMessage(Component.translatable("message.prisato.blueprint_save_failed"), false);
            return false;
        }
        player.displayClientMessage(Component.translatable("message.prisato.blueprint_saved", name, bp.blockCount()), false);
        return true;
    }

    /** Safety net on login: a player still in session and still in the design world re-opens the save
     * menu; a session found anywhere else is ended and the stashed state restored. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only runs for players who still have a session after logging in.
        if (!(event.getEntity() instanceof ServerPlayer player) || !inSession(player)) return;
        if (inDesignWorld(player)) {
            var session = player.getPersistentData().getCompound(KEY);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.prisato.network.DesignStatePayload(true, session.getString("name")));
        } else {
            // a session with the player outside the design world is stale — treat it as a cancelled session
            restore(player, player.getPersistentData().getCompound(KEY));
        }
    }

    /** Carry the session data across respawns/dimension changes done by the server. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.contains(KEY, Tag.TAG_COMPOUND)) {
            // Copies the session, so the new player entity does not share the tag with the old
            // one.
            event.getEntity().getPersistentData().put(KEY, old.getCompound(KEY).copy());
        }
    }

    /** A player respawning mid-session ends the session and gets their stashed state back. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A death in the design world ends the session instead of leaving the player in creative.
        if (event.getEntity() instanceof ServerPlayer player && inSession(player)) {
            restore(player, player.getPersistentData().getCompound(KEY));
        }
    }
}
