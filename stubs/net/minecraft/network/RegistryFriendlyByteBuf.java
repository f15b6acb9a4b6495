// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.RegistryAccess;

/** A FriendlyByteBuf that also carries the registries of the side that reads or writes it. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Unlike the host class, no registryAccess() getter exposes this.
     */
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }
}
