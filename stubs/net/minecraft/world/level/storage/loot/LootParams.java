// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/** The inputs of one loot roll: the level (its random), the parameters and the luck. */
public class LootParams {
    final ServerLevel level;
    final Map<LootContextParam<?>, Object> params;
    final float luck;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
        this.level = level;
        this.params = params;
        this.luck = luck;
    }

    /** Collects a roll's inputs. */
    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        /** Sets the parameter; a null value leaves it unset. */
        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            if (value == null) params.remove(param); else params.put(param, value);
            return this;
        }

        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        /** The inputs, checked against the set: every parameter it requires must be given. */
        public LootParams create(LootContextParamSet set) {
            // Only missing required parameters fail here; the host also rejects parameters the set
            // does not allow.
            List<LootContextParam<?>> missing = new ArrayList<>();
            for (LootContextParam<?> required : set.getRequired()) {
                if (!params.containsKey(required)) missing.add(required);
            }
            if (!missing.isEmpty()) throw new IllegalArgumentException("Missing required parameters: " + missing);
            return new LootParams(level, Map.copyOf(params), luck);
        }

        /** Host plumbing: the level rolled in. */
        public ServerLevel getLevel() {
            return level;
        }

        /** Host plumbing: the parameter's value, or null when it is not set. */
        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(LootContextParam<T> param) {
            return (T) params.get(param);
        }
    }
}
