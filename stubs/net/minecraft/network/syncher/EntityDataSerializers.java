// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.syncher;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/** The kinds of synched data values the mod uses. */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = kind("int");
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = kind("optional_block_pos");

    private EntityDataSerializers() {}

    private static <T> EntityDataSerializer<T> kind(String name) {
        // Only a name here; Minecraft's serializers also carry the stream codec that writes the
        // slot's value.
        return new EntityDataSerializer<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
