// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

/** The data types the fixer knows by name. */
public class References {
    public static final DSL.TypeReference BLOCK_STATE = reference("block_state");

    private References() {
    }

    private static DSL.TypeReference reference(String name) {
        return new DSL.TypeReference() {
            public String typeName() {
                return name;
            }

            @Override
            public String toString() {
                return "@" + name;
            }
        };
    }
}
