// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.fml;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/** The loader's handle on one loaded mod; here it only records the config specs the mod registers. */
public abstract class ModContainer {
    final Map<ModConfig.Type, IConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);

    protected ModContainer() {
    }

    /** Registers the mod's config spec of the given type; one spec per type. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        if (type == null || spec == null) {
            throw new IllegalArgumentException("config type and spec are required");
        }
        if (configs.containsKey(type)) {
            throw new IllegalStateException("a " + type + " config is already registered");
        }
        configs.put(type, spec);
    }
}
