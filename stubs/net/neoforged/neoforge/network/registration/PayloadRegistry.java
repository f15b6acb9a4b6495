// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Host plumbing: the registered payloads, per direction, by type id, each with its codec and the
 * receiving side's handler (filled by {@link PayloadRegistrar}, used by PacketDistributor).
 */
public final class PayloadRegistry {
    /** Which way a payload travels. */
    public enum Flow {
        TO_SERVER,
        TO_CLIENT
    }

    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
    }

    private static final Map<Flow, Map<ResourceLocation, Entry<?>>> ENTRIES = new ConcurrentHashMap<>();

    private PayloadRegistry() {
    }

    static <T extends CustomPacketPayload> void register(Flow flow, ResourceLocation id,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        ENTRIES.computeIfAbsent(flow, f -> new ConcurrentHashMap<>()).put(id, new Entry<>(codec, handler));
    }

    /**
     * Sends the payload across: encodes it with its registered codec into a fresh buffer, decodes a new
     * payload from those bytes (all of them must be read), and hands that to the registered handler with
     * the context. A null context means no one is there to receive it: it is encoded and decoded only.
     * Throws IllegalStateException naming the type when it is not registered that way.
     */
    public static void deliver(Flow flow, CustomPacketPayload payload, IPayloadContext context) {
        if (payload == null) {
            throw new IllegalArgumentException("payload is null");
        }
        ResourceLocation id = payload.type().id();
        Map<ResourceLocation, Entry<?>> byId = ENTRIES.get(flow);
        Entry<?> entry = byId == null ? null : byId.get(id);
        if (entry == null) {
            throw new IllegalStateException("payload " + id + " (" + payload.getClass().getName()
                    + ") has no handler registered " + flow);
        }
        deliver(entry, id, payload, context);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Entry<T> entry, ResourceLocation id,
            CustomPacketPayload payload, IPayloadContext context) {
        // A heap buffer: left to the garbage collector, so a decoded payload may keep views of its bytes.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILTIN);
        // This buffer resolves registry entries only through RegistryAccess.BUILTIN. NeoForge's
        // connection buffer carries the world's registries, including data-pack ones.
        entry.codec().encode(buf, (T) payload);
        T received = entry.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("payload " + id + " left " + buf.readableBytes()
                    + " bytes unread after decoding");
        }
        if (context != null) {
            entry.handler().handle(received, context);
        }
    }
}
