// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/** The server a client runs in its own process for its single-player world. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer() {
        super();
    }
}
