// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.network;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends payloads between the client and the server of this one process. Each payload goes through its
 * registered codec (see {@link PayloadRegistry#deliver}) and reaches the other side's handler at once.
 * There is one client: the local player's. A payload for another server player (or a fake player) has
 * no client to reach; it is still encoded and decoded, then dropped.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** Client to server: handled with the local player's server player as the sender. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = localServerPlayer();
        send(PayloadRegistry.Flow.TO_SERVER, sender, payload, payloads);
    }

    /** Server to the player's client: handled with the local player, when it is that player's client. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player == null) {
            throw new IllegalArgumentException("no player to send to");
        }
        Player local = Minecraft.getInstance().player;
        boolean reachesClient = local != null && local.getUUID().equals(player.getUUID());
        send(PayloadRegistry.Flow.TO_CLIENT, reachesClient ? local : null, payload, payloads);
    }

    private static void send(PayloadRegistry.Flow flow, Player receiverSidePlayer, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        // The payload is handled before this returns, on the sending thread. NeoForge sends it
        // over the connection and the receiving side handles it later.
        IPayloadContext context = receiverSidePlayer == null ? null : new Context(receiverSidePlayer);
        PayloadRegistry.deliver(flow, payload, context);
        if (payloads != null) {
            for (CustomPacketPayload more : payloads) {
                PayloadRegistry.deliver(flow, more, context);
            }
        }
    }

    private static ServerPlayer localServerPlayer() {
        Player local = Minecraft.getInstance().player;
        if (local == null) {
            throw new IllegalStateException("no local player to send from");
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            throw new IllegalStateException("no server is running");
        }
        UUID id = local.getUUID();
        ServerPlayer sender = server.getPlayerList().getPlayer(id);
        if (sender == null) {
            throw new IllegalStateException("the local player " + id + " is not on the server");
        }
        return sender;
    }

    /** The receiving side's view of a delivery. */
    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
