// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

/** The vanilla fluids, registered in BuiltInRegistries.FLUID, with their fluid tags. */
public class Fluids {
    public static final Fluid EMPTY = register("empty", new Plain(true));
    public static final Fluid WATER = register("water", new Plain(false));
    public static final Fluid LAVA = register("lava", new Plain(false));

    static {
        // Tags are set here in code; Minecraft loads fluid tags from data.
        TagKey.add(FluidTags.WATER, WATER);
        TagKey.add(FluidTags.LAVA, LAVA);
    }

    private Fluids() {
    }

    private static Fluid register(String path, Fluid fluid) {
        return BuiltInRegistries.registerEntry(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(path), fluid);
    }

    private static final class Plain extends Fluid {
        Plain(boolean empty) {
            super(empty);
        }
    }
}
