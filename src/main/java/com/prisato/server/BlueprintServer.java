package com.prisato.server;

import com.prisato.Config;
import com.prisato.blueprint.Blueprint;
import com.prisato.blueprint.BlueprintLibrary;
import com.prisato.blueprint.DesignWorld;
import com.prisato.network.BlueprintDetailPayload;
import com.prisato.network.BlueprintDetailRequestPayload;
import com.prisato.network.BlueprintEntry;
import com.prisato.network.BlueprintListPayload;
import com.prisato.network.BlueprintListRequestPayload;
import com.prisato.network.BlueprintViewPayload;
import com.prisato.network.BlueprintViewRequestPayload;
import com.prisato.network.DesignActionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server side of the blueprint library and the design world: lists, details and views of
 *  blueprints, and the design actions (create, edit, save, leave, clear, delete). */
public final class BlueprintServer {
    private BlueprintServer() {}

    /** Whether this player may edit or delete the blueprint: never a shared-folder file; its
     *  author, an op, or anyone when it has no author. */
    private static boolean canEdit(ServerPlayer player, Blueprint bp) {
        // A shared-folder file is never editable, even by an op. Otherwise no author, being the
        // author, or permission level 2 allows it.
        return !bp.external && (bp.author == null || bp.author.equals(player.getUUID()) || player.hasPermissions(2));
    }

    public static void onListRequest(BlueprintListRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        sendList(player);
    }

    private static void sendList(ServerPlayer player) {
        List<BlueprintEntry> entries = new ArrayList<>();
        for (Blueprint bp : BlueprintLibrary.list()) {
            entries.add(new BlueprintEntry(bp.id, bp.name, bp.sx, bp.sy, bp.sz, bp.floor, bp.blockCount(),
                    canEdit(player, bp)));
        }
        PacketDistributor.sendToPlayer(player, new BlueprintListPayload(entries, BlueprintLibrary.folder().toString()));
    }

    /** The detail pane: a top-down colour map (the top block of each column), the blocks a
     *  placement digs out below the floor layer when carving is on, and the materials. */
    public static void onDetailRequest(BlueprintDetailRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        Blueprint bp = BlueprintLibrary.get(payload.id());
        if (bp == null) {
            return;
        }
        int[] colors = new int[bp.sx * bp.sz];
        int[] topY = new int[bp.sx * bp.sz];
        // Start below any real y so the first coloured block in a column always wins.
        java.util.Arrays.fill(topY, Integer.MIN_VALUE);
        int filledBelowFloor = 0;
        for (Map.Entry<BlockPos, BlockState> e : bp.blocks.entrySet()) {
            BlockPos r = e.getKey();
            // Counted before the bounds check, so blocks below the floor but outside the x/z
            // footprint still reduce the carve count.
            if (r.getY() < bp.floor) filledBelowFloor++;
            int i = r.getZ() * bp.sx + r.getX();
            // Skip blocks outside the footprint and those below the column's current top.
            if (r.getX() < 0 || r.getX() >= bp.sx || r.getZ() < 0 || r.getZ() >= bp.sz || r.getY() < topY[i]) continue;
            int color = e.getValue().getMapColor(player.level(), r).col;
            // A block with no map colour leaves the column to the next coloured block, or to 0
            // (empty) if there is none.
            if (color == 0) continue;
            topY[i] = r.getY();
            // Full alpha sets a drawn column apart from an empty 0.
            colors[i] = 0xFF000000 | color;
        }
        // The cells below the floor (floor clamped to 0..sy) minus those already filled. A 5 by 5
        // blueprint with floor 2 and 30 blocks below it digs 25 * 2 - 30 = 20.
        int carve = Config.BLUEPRINT_CARVE.get()
                ? Math.max(0, bp.sx * bp.sz * Math.max(0, Math.min(bp.floor, bp.sy)) - filledBelowFloor) : 0;
        // The preview width and height are the blueprint's sx and sz.
        PacketDistributor.sendToPlayer(player,
                new BlueprintDetailPayload(bp.id, bp.sx, bp.sz, colors, carve, bp.cost()));
    }

    public static void onViewRequest(BlueprintViewRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        Blueprint bp = BlueprintLibrary.get(payload.id());
        if (bp == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player,
                new BlueprintViewPayload(bp.id, bp.sx, bp.sy, bp.sz, bp.floor, bp.blocks));
    }

    /** 0 create (name), 1 edit (id), 2 save and leave, 3 leave without saving, 4 clear the plot,
     *  5 delete (id). Entering the design world needs the server to allow design. */
    public static void onDesignAction(DesignActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        int action = payload.action();
        // Only entering is gated, so save, leave, clear and delete still work with design turned
        // off.
        if ((action == 0 || action == 1) && !Config.ALLOW_BLUEPRINT_DESIGN.get()) {
            player.displayClientMessage(Component.translatable("message.prisato.design_off"), true);
            return;
        }
        switch (action) {
            case 0 -> {
                String name = payload.name().trim();
                // A name outside 1 to 32 characters after trimming is dropped without a message.
                if (!name.isEmpty() && name.length() <= 32) DesignWorld.enter(player, name, null);
            }
            case 1 -> {
                Blueprint bp = BlueprintLibrary.get(payload.id());
                if (bp != null && canEdit(player, bp)) DesignWorld.enter(player, bp.name, bp);
            }
            case 2 -> DesignWorld.leave(player, true);
            case 3 -> DesignWorld.leave(player, false);
            case 4 -> DesignWorld.clearPlot(player);
            case 5 -> {
                Blueprint bp = BlueprintLibrary.get(payload.id());
                // The list is resent only when the delete succeeded.
                if (bp != null && canEdit(player, bp) && BlueprintLibrary.delete(bp.id)) sendList(player);
            }
            // Unknown action codes are ignored.
            default -> { }
        }
    }

    /** Called on logout; every request is answered on its own, so no per-player state is kept. */
    public static void forget(UUID player) {
    }
}
