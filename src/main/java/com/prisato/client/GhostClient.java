package com.prisato.client;

import com.prisato.network.BlueprintEntry;
import com.prisato.network.BlueprintViewPayload;
import com.prisato.network.BlueprintViewRequestPayload;

import net.neoforged.neoforge.network.PacketDistributor;

/** The blocks of the blueprint being placed, for the "Preview: Blocks" ghost. The view payload
 *  that answers its own request is kept here instead of opening the viewer. */
public final class GhostClient {
    private GhostClient() {}

    /** The id asked for and not yet answered, or null. */
    private static String pending;
    /** The blocks of the blueprint being placed, for the in-world preview. */
    private static BlueprintViewPayload ghost;

    /** Asks the server for the blocks of the blueprint about to be placed. */
    public static void request(BlueprintEntry entry) {
        // An answer for the ghost already held is not asked again.
        if (ghost != null && ghost.id().equals(entry.id())) return;
        // The old ghost is dropped at once, so no preview of another blueprint shows while
        // waiting.
        ghost = null;
        // Only the latest id is pending. A later answer to an earlier request then falls through
        // to the viewer.
        pending = entry.id();
        PacketDistributor.sendToServer(new BlueprintViewRequestPayload(entry.id()));
    }

    /** Takes the view that answers the pending request; false leaves it for the viewer. */
    public static boolean accept(BlueprintViewPayload p) {
        // A view that answers no request of ours, or an older one, is left for the viewer.
        if (pending == null || !pending.equals(p.id())) return false;
        pending = null;
        ghost = p;
        return true;
    }

    /** Placing ended: forget the ghost and any request in flight. */
    public static void clear() {
        pending = null;
        ghost = null;
    }
}
