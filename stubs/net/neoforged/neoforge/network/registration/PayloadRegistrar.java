// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.network.registration;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registers payload types with their codec and the handler on the receiving side, into
 * {@link PayloadRegistry}. The version is kept but not checked (there is only one side of each here).
 * One registrar refuses the same type twice in one direction; a later registrar (a new load of the mod)
 * replaces the earlier registration.
 */
public class PayloadRegistrar {
    private final String version;
    private final Set<String> registered = new HashSet<>();

    public PayloadRegistrar(String version) {
        this.version = Objects.requireNonNull(version, "version");
    }

    /** A payload the server sends and the client handles. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(PayloadRegistry.Flow.TO_CLIENT, type, codec, handler);
        return this;
    }

    /** A payload the client sends and the server handles. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(PayloadRegistry.Flow.TO_SERVER, type, codec, handler);
        return this;
    }

    private <T extends CustomPacketPayload> void add(PayloadRegistry.Flow flow, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (type == null || codec == null || handler == null) {
            throw new IllegalArgumentException("payload type, codec and handler are required");
        }
        ResourceLocation id = type.id();
        if (!registered.add(flow + " " + id)) {
            throw new IllegalStateException("payload " + id + " is registered twice " + flow + " (version " + version + ")");
        }
        PayloadRegistry.register(flow, id, codec, handler);
    }
}
