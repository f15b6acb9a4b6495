// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the delivery: the player concerned, and the game thread. */
public interface IPayloadContext {
    /** Runs the work on the game thread; here the handler already runs there, so at once. */
    CompletableFuture<Void> enqueueWork(Runnable work);

    /** On the server the player who sent the payload; on the client the local player. */
    Player player();
}
