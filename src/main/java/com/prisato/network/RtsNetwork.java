/*
 * Declares every client-server message of the mod and binds each one to its handler when NeoForge
 * fires the payload registration event. The 29 serverbound payloads go to static handlers on
 * RtsServer, except four blueprint design and lookup requests that go to BlueprintServer. The 11
 * clientbound payloads are forwarded to ClientPayloadHandler. Each payload class supplies its own
 * TYPE identifier and STREAM_CODEC, so the wire format lives in those classes, and this class only
 * pairs each one with a direction and a receiver.
 */
package com.prisato.network;

import com.prisato.client.ClientPayloadHandler;
import com.prisato.server.BlueprintServer;
import com.prisato.server.RtsServer;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "prisato")
public class RtsNetwork {

    /**
     * Every payload is registered through one registrar created with version string "19". NeoForge
     * compares this string between the connecting sides, so a change to any codec or to the set of
     * payloads registered here should come with a new string; otherwise builds with incompatible
     * formats still pass negotiation.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version.
        PayloadRegistrar r = event.registrar("19");

        // A playToServer registration accepts the payload only when a client sends it to the
        // server during the play phase. Sending the same payload the other way would need a
        // separate playToClient registration.
        r.playToServer(FactionRequestPayload.TYPE, FactionRequestPayload.STREAM_CODEC, RtsServer::onFactionRequest);
        r.playToServer(EnterRtsPayload.TYPE, EnterRtsPayload.STREAM_CODEC, RtsServer::onEnter);
        r.playToServer(ExitRtsPayload.TYPE, ExitRtsPayload.STREAM_CODEC, RtsServer::onExit);
        r.playToServer(MoveOrderPayload.TYPE, MoveOrderPayload.STREAM_CODEC, RtsServer::onMove);
        r.playToServer(StopOrderPayload.TYPE, StopOrderPayload.STREAM_CODEC, RtsServer::onStop);
        r.playToServer(AreaTaskPayload.TYPE, AreaTaskPayload.STREAM_CODEC, RtsServer::onAreaTask);
        r.playToServer(CancelTaskPayload.TYPE, CancelTaskPayload.STREAM_CODEC, RtsServer::onCancelTask);
        r.playToServer(AttackOrderPayload.TYPE, AttackOrderPayload.STREAM_CODEC, RtsServer::onAttack);
        r.playToServer(TableButtonPayload.TYPE, TableButtonPayload.STREAM_CODEC, RtsServer::onTableButton);
        r.playToServer(OpenInventoryPayload.TYPE, OpenInventoryPayload.STREAM_CODEC, RtsServer::onOpenInventory);
        r.playToServer(AutoZonePayload.TYPE, AutoZonePayload.STREAM_CODEC, RtsServer::onAutoZone);
        r.playToServer(TreeCutPayload.TYPE, TreeCutPayload.STREAM_CODEC, RtsServer::onTreeCut);
        r.playToServer(MountOrderPayload.TYPE, MountOrderPayload.STREAM_CODEC, RtsServer::onMount);
        r.playToServer(DismountPayload.TYPE, DismountPayload.STREAM_CODEC, RtsServer::onDismount);
        r.playToServer(AttackGroundPayload.TYPE, AttackGroundPayload.STREAM_CODEC, RtsServer::onAttackGround);
        r.playToServer(AttackMovePayload.TYPE, AttackMovePayload.STREAM_CODEC, RtsServer::onAttackMove);
        r.playToServer(CraftPayload.TYPE, CraftPayload.STREAM_CODEC, RtsServer::onCraft);
        // Design actions are handled by BlueprintServer rather than RtsServer, as are the three
        // blueprint lookup requests below, while BlueprintPlacePayload still goes to RtsServer.
        r.playToServer(DesignActionPayload.TYPE, DesignActionPayload.STREAM_CODEC, BlueprintServer::onDesignAction);
        r.playToServer(MaterialsRequestPayload.TYPE, MaterialsRequestPayload.STREAM_CODEC, RtsServer::onMaterialsRequest);
        r.playToServer(DismissWorkersPayload.TYPE, DismissWorkersPayload.STREAM_CODEC, RtsServer::onDismissWorkers);
        r.playToServer(BlueprintListRequestPayload.TYPE, BlueprintListRequestPayload.STREAM_CODEC, BlueprintServer::onListRequest);
        r.playToServer(BlueprintViewRequestPayload.TYPE, BlueprintViewRequestPayload.STREAM_CODEC, BlueprintServer::onViewRequest);
        r.playToServer(BlueprintDetailRequestPayload.TYPE, BlueprintDetailRequestPayload.STREAM_CODEC, BlueprintServer::onDetailRequest);
        r.playToServer(BlueprintPlacePayload.TYPE, BlueprintPlacePayload.STREAM_CODEC, RtsServer::onBlueprintPlace);
        r.playToServer(SafeZonePayload.TYPE, SafeZonePayload.STREAM_CODEC, RtsServer::onSafeZone);
        r.playToServer(RallyPayload.TYPE, RallyPayload.STREAM_CODEC, RtsServer::onRally);
        r.playToServer(FormationOrderPayload.TYPE, FormationOrderPayload.STREAM_CODEC, RtsServer::onFormationOrder);
        r.playToServer(MarkMobsPayload.TYPE, MarkMobsPayload.STREAM_CODEC, RtsServer::onMarkMobs);
        r.playToServer(LinkStoragePayload.TYPE, LinkStoragePayload.STREAM_CODEC, RtsServer::onLinkStorage);

        // The clientbound registrations wrap ClientPayloadHandler calls in lambdas that pass the
        // payload and context through unchanged. These payloads may only travel from server to
        // client.
        r.playToClient(BlueprintListPayload.TYPE, BlueprintListPayload.STREAM_CODEC,
                (p, ctx) -> ClientPayloadHandler.onBlueprintList(p, ctx));
        r.playToClient(BlueprintViewPayload.TYPE, BlueprintViewPayload.STREAM_CODEC,
                (p, ctx) -> ClientPayloadHandler.onBlueprintView(p, ctx));
        r.playToClient(BlueprintDetailPayload.TYPE, BlueprintDetailPayload.STREAM_CODEC,
                (p, ctx) -> ClientPayloadHandler.onBlueprintDetail(p, ctx));
        r.playToClient(DesignStatePayload.TYPE, DesignStatePayload.STREAM_CODEC,
                (p, ctx) -> ClientPayloadHandler.onDesignState(p, ctx));
        r.playToClient(ColonySyncPayload.TYPE, ColonySyncPayload.STREAM_CODEC,
                (p, ctx) -> ClientPayloadHandler.onSync(p, ctx));
        r.playToClient(MaterialsPayload.TYPE, MaterialsPayload.STREAM_CODEC,
                (p, ctx) -> ClientPayloadHandler.onMaterials(p, ctx));
        r.playToClient(OpenManualPayload.TYPE, OpenManualPayload.STREAM_CODEC,
                (p, ctx) -> ClientPayloadHandler.onOpenManual(p, ctx));
        r.playToClient(FactionInfoPayload.TYPE, FactionInfoPayload.STREAM_CODEC,
                (p, ctx) -> ClientPayloadHandler.onFactionInfo(p, ctx));
        r.playToClient(FormationsPayload.TYPE, FormationsPayload.STREAM_CODEC,
                (p, ctx) -> ClientPayloadHandler.onFormations(p, ctx));
        r.playToClient(MobStancesPayload.TYPE, MobStancesPayload.STREAM_CODEC,
                (p, ctx) -> ClientPayloadHandler.onMobStances(p, ctx));
        r.playToClient(RtsEndedPayload.TYPE, RtsEndedPayload.STREAM_CODEC,
                (p, ctx) -> ClientPayloadHandler.onEnded(p, ctx));
    }
}
