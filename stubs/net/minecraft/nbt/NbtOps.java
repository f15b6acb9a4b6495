// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

/** The NBT flavour of DynamicOps; the data fixer the host uses hands its input back unchanged. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override
    public String toString() {
        return "NBT";
    }
}
