// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus so mods attach capability providers to their block entity types. */
public class RegisterCapabilitiesEvent extends Event {
    public RegisterCapabilitiesEvent() {
    }

    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BE, C, T> provider) {
        if (capability == null || blockEntityType == null || provider == null) {
            throw new IllegalArgumentException("capability, block entity type and provider are required");
        }
        capability.addProvider(blockEntityType, provider);
    }
}
