// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.fml;

import java.util.Collections;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/** Host plumbing: the concrete container the loader hands to the mod's constructor. */
public class SimpleModContainer extends ModContainer {
    private final String modId;

    public SimpleModContainer(String modId) {
        if (modId == null || modId.isEmpty()) {
            throw new IllegalArgumentException("mod id is required");
        }
        this.modId = modId;
    }

    /** The id of the mod this container holds. */
    public String getModId() {
        return modId;
    }

    /** The config specs registered so far, by type (read-only view). */
    public Map<ModConfig.Type, IConfigSpec> configs() {
        return Collections.unmodifiableMap(configs);
    }
}
