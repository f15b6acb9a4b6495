// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** The sounds a block makes. */
public class SoundType {
    public static final SoundType STONE = new SoundType(named("block.stone.break"), named("block.stone.place"));
    public static final SoundType WOOD = new SoundType(SoundEvents.WOOD_BREAK, SoundEvents.WOOD_PLACE);
    public static final SoundType GRASS = new SoundType(named("block.grass.break"), named("block.grass.place"));
    public static final SoundType GRAVEL = new SoundType(named("block.gravel.break"), named("block.gravel.place"));
    public static final SoundType SAND = new SoundType(named("block.sand.break"), named("block.sand.place"));
    public static final SoundType GLASS = new SoundType(named("block.glass.break"), named("block.glass.place"));
    public static final SoundType WOOL = new SoundType(named("block.wool.break"), named("block.wool.place"));

    /**
     * Only the break and place sounds are kept; vanilla SoundType also holds volume, pitch and
     * step, hit and fall sounds.
     */
    private final SoundEvent breakSound;
    private final SoundEvent placeSound;

    private SoundType(SoundEvent breakSound, SoundEvent placeSound) {
        this.breakSound = breakSound;
        this.placeSound = placeSound;
    }

    private static SoundEvent named(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    @Override
    public String toString() {
        return "SoundType{break=" + breakSound + ", place=" + placeSound + "}";
    }
}
