// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity;

import java.util.UUID;

/** An entity that can belong to someone. */
public interface OwnableEntity {
    UUID getOwnerUUID();
}
