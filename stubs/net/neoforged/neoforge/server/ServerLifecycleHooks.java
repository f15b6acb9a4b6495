// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

/** Gives the running server to code that has no level at hand. */
public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null when none is running. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host plumbing: the host sets the server when it starts and null when it stops. */
    public static void setCurrentServer(MinecraftServer server) {
        // NeoForge itself sets this only from its server lifecycle handlers.
        currentServer = server;
    }
}
