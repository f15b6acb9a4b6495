/*
 * Handles the payloads the server sends to the client. Each handler hands its work to
 * ctx.enqueueWork, which runs it later on the client's main thread, where screens and client state
 * are handled. Most handlers pass the payload on to RtsClient, BlueprintClient or ColonyScreen's
 * static faction state. Two handlers open a screen directly.
 */
package com.prisato.client;

import com.prisato.network.BlueprintDetailPayload;
import com.prisato.network.BlueprintListPayload;
import com.prisato.network.BlueprintViewPayload;
import com.prisato.network.ColonySyncPayload;
import com.prisato.network.DesignStatePayload;
import com.prisato.network.FactionInfoPayload;
import com.prisato.network.FormationsPayload;
import com.prisato.network.MaterialsPayload;
import com.prisato.network.MobStancesPayload;
import com.prisato.network.OpenManualPayload;
import com.prisato.network.RtsEndedPayload;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client-side payload handlers. */
public class ClientPayloadHandler {

    public static void onEnded(RtsEndedPayload p, IPayloadContext ctx) {
        // The payload's contents are not read; only its arrival matters.
        ctx.enqueueWork(RtsClient::onServerEnded);
    }

    public static void onFactionInfo(FactionInfoPayload p, IPayloadContext ctx) {
        // ColonyScreen keeps this state in static fields, so it stays there after the screen
        // closes and is used the next time the screen opens. ColonyScreen rebuilds its widgets
        // only if it is the current screen.
        ctx.enqueueWork(() -> ColonyScreen.setFaction(
                p.faction(), p.members(), p.myRank(), p.invites(), p.pending()));
    }

    public static void onOpenManual(OpenManualPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // The manual opens only when a player exists and no other screen is showing, so it
            // never replaces a screen the player is using.
            if (mc.player != null && mc.screen == null) {
                mc.setScreen(new ManualScreen());
            }
        });
    }
    public static void onMobStances(MobStancesPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> RtsClient.onMobStances(p));
    }

    public static void onFormations(FormationsPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> RtsClient.onFormations(p));
    }

    public static void onSync(ColonySyncPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> RtsClient.onSync(p));
    }

    public static void onMaterials(MaterialsPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> RtsClient.onMaterials(p));
    }


    public static void onBlueprintList(BlueprintListPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> BlueprintClient.onList(p));
    }

    public static void onBlueprintView(BlueprintViewPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The ghost preview gets the first chance at the view; otherwise it
            // opens over the blueprint list, if that is the current screen.
            if (GhostClient.accept(p)) return;
            var mc = net.minecraft.client.Minecraft.getInstance();
            // If the ghost preview turns the view down and the blueprint list is not showing, the
            // payload is dropped. The list screen is passed in as the view's parent.
            if (mc.screen instanceof BlueprintsScreen parent) {
                mc.setScreen(new BlueprintViewScreen(p, parent));
            }
        });
    }

    public static void onBlueprintDetail(BlueprintDetailPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> BlueprintClient.onDetail(p));
    }

    public static void onDesignState(DesignStatePayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> BlueprintClient.onDesignState(p));
    }
}
