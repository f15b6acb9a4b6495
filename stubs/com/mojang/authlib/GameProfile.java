// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/** A player's identity: UUID and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    /**
     * Takes a null id and name together; authlib's constructor throws then.
     */
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + "]";
    }
}
