// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Something that happened in the world that listeners within the radius may hear. */
public record GameEvent(int notificationRadius) {
    public static final Holder.Reference<GameEvent> BLOCK_CLOSE = register("block_close");
    public static final Holder.Reference<GameEvent> BLOCK_OPEN = register("block_open");

    private static Holder.Reference<GameEvent> register(String path) {
        return new Holder.Reference<>(ResourceKey.create(Registries.GAME_EVENT, ResourceLocation.withDefaultNamespace(path)),
                new GameEvent(16));
    }
}
