/*
 * Implements the Command Table block, whose per-position state lives in a CommandTableBlockEntity
 * that is ticked only on the server. The TableRegistry's owner record is kept in step with the
 * world. setPlacedBy adds an entry, onRemove removes it, and tableProblem drops stale entries
 * before deciding whether a placement is allowed. Players the entity says may not configure a
 * table can be kept from breaking it or opening it, depending on the Config flags. Breaking a
 * table releases its workers, optionally packs its stock into storage, and drops the rest.
 */
package com.prisato.block;

import com.mojang.serialization.MapCodec;
import com.prisato.Config;
import com.prisato.ModRegistry;
import com.prisato.TableRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class CommandTableBlock extends BaseEntityBlock {
    /**
     * simpleCodec builds the codec from block properties alone, through the single-argument
     * constructor.
     */
    public static final MapCodec<CommandTableBlock> CODEC = simpleCodec(CommandTableBlock::new);

    public CommandTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CommandTableBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // With no ticker on the client, serverTick only ever runs with a server-side level.
        if (level.isClientSide) {
            return null;
        }
        // createTickerHelper yields the ticker only when the requested type is COMMAND_TABLE_BE
        // and returns null for any other type.
        return createTickerHelper(type, ModRegistry.COMMAND_TABLE_BE.get(),
                (lvl, pos, st, be) -> CommandTableBlockEntity.serverTick(lvl, pos, st, be));
    }

    /** Limit how many Command Tables a player may own at once. Returning null cancels
     *  the placement. Ops (permission >= 2) bypass the limit. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Player player = ctx.getPlayer();
        int limit = Config.MAX_TABLES_PER_PLAYER.get();
        // A limit of zero or below turns the cap off, and a null player, such as a dispenser
        // placing the block, also skips the check.
        if (ctx.getLevel() instanceof ServerLevel server && player != null && limit > 0
                && !player.hasPermissions(2)) {
            String problem = tableProblem(server, player, limit);
            if (problem != null) {
                player.displayClientMessage(Component.literal(problem), true);
                // The refusal message goes to the action bar because the second argument is true.
                return null;
            }
        }
        return super.getStateForPlacement(ctx);
    }

    /** Null if a new Command Table may be placed, or a message describing the limit. */
    private static String tableProblem(ServerLevel level, Player player, int limit) {
        TableRegistry registry = TableRegistry.get(level.getServer());
        // Reconcile the registry with the live world: a recorded table whose dimension is
        // gone, or whose loaded chunk no longer holds a Command Table, is forgotten.
        TableRegistry.Spot recorded = registry.of(player.getUUID());
        if (recorded != null) {
            BlockPos p = recorded.blockPos();
            ServerLevel recordedLevel = null;
            // The recorded dimension string is compared against every loaded level, with no early
            // exit, so the last match is the one kept.
            for (ServerLevel candidate : level.getServer().getAllLevels()) {
                if (candidate.dimension().location().toString().equals(recorded.dimension())) {
                    recordedLevel = candidate;
                }
            }
            // A record whose chunk is not loaded cannot be checked, so it is kept rather than
            // forgotten.
            if (recordedLevel == null
                    || (recordedLevel.hasChunkAt(p)
                            && !(recordedLevel.getBlockEntity(p) instanceof CommandTableBlockEntity))) {
                registry.forget(player.getUUID());
                recorded = null;
            }
        }
        // The limit is enforced against the count from tablesOf. With limit 1, a count of 0 and a
        // still-remembered spot in an unloaded chunk, placement is refused with that spot's
        // coordinates. With limit 3 and 3 tables, the plural message is returned.
        if (CommandTableBlockEntity.tablesOf(player.getUUID()).size() < limit) {
            // With a single-table limit, prefer a message naming the remembered spot.
            if (recorded != null && limit == 1) {
                BlockPos at = recorded.blockPos();
                return "You already have a Command Table (at " + at.getX() + " " + at.getY() + " " + at.getZ()
                        + "). Break it first to move it.";
            }
            return null;
        }
        // This branch is reached when the owner already has at least limit tables.
        return limit == 1
                ? "You already have a Command Table. Break it first to move it."
                : "You already have " + limit + " Command Tables. Break one first.";
    }

    /** Protected tables cannot be broken by players who may not configure them. */
    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // A progress of zero means the mining never advances, however long the player digs.
        if (Config.PROTECT_TABLES.get()
                && level.getBlockEntity(pos) instanceof CommandTableBlockEntity table
                && !table.canConfigure(player)) {
            return 0.0F; // effectively unbreakable for this player
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The ServerLevel cast below depends on isClientSide being false here.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof CommandTableBlockEntity table) {
            table.setOwner(player.getUUID());
            // The dimension is stored in the same location-string form that tableProblem compares
            // against.
            TableRegistry.get(((ServerLevel) level).getServer())
                    .add(player.getUUID(), level.dimension().location().toString(), pos);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            // The client reports SUCCESS without doing anything, and the real handling happens on
            // the server call.
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof CommandTableBlockEntity table) {
            // Table inventory lock: players who may not configure the table cannot open it.
            if (Config.LOCK_TABLE_INVENTORY.get() && !table.canConfigure(sp)) {
                sp.displayClientMessage(
                        Component.translatable("message.prisato.table_locked"), true);
                return InteractionResult.CONSUME;
            }
            // The table position is written into the open-menu buffer so the client-side menu can
            // find the table.
            sp.openMenu(table, buf -> buf.writeBlockPos(pos));
        }
        // CONSUME is also returned when the player is not a ServerPlayer or the block entity is
        // missing.
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Changes of state within the same block are skipped, so cleanup runs only when the table
        // is really replaced or removed.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof CommandTableBlockEntity table) {
            // Forget this table so a new one can be placed.
            if (table.getOwner() != null && level instanceof ServerLevel serverLevel) {
                TableRegistry.get(serverLevel.getServer())
                        .remove(table.getOwner(), level.dimension().location().toString(), pos);
            }
            // Free any workers held at the table; their armour goes back into it before it empties.
            if (level instanceof ServerLevel serverLevel) {
                table.discardWorkers(serverLevel);
            }
            // Optionally fold held stock into storage before dropping the rest.
            if (level instanceof ServerLevel serverLevel && Config.PACK_TABLE_ON_BREAK.get()) {
                // The count is read before packing so the message can report both numbers. For
                // example, 40 held and 30 packed reports 30 packed and 10 left.
                int before = table.itemsHeld();
                int packed = table.emptyIntoStorage();
                if (packed > 0 && table.getOwner() != null && serverLevel.getServer() != null) {
                    // Only an online owner gets the message, and nothing is queued for an owner
                    // who is offline.
                    ServerPlayer owner = serverLevel.getServer().getPlayerList().getPlayer(table.getOwner());
                    if (owner != null) {
                        owner.displayClientMessage(
                                Component.translatable("message.prisato.table_broken_packed", packed, before - packed), false);
                    }
                }
            }
            // This runs whether or not packing happened, so anything left in the table is dropped
            // at its position.
            table.dropContents(level, pos);
        }
        // super is called after the cleanup because the base removal can clear the block entity
        // that the steps above read.
        super.onRemove(state, level, pos, newState, moved);
    }
}
