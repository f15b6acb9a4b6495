// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

/**
 * A capability of blocks: something (T) a block offers for a context (C, e.g. a side). Providers are
 * attached per block entity type through {@link RegisterCapabilitiesEvent}; the item-handler
 * capability also wraps every block entity that is a vanilla {@link Container} (chests, barrels).
 */
public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final boolean wrapsContainers;
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> providers = new HashMap<>();

    BlockCapability(ResourceLocation name, boolean wrapsContainers) {
        this.name = name;
        this.wrapsContainers = wrapsContainers;
    }

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void addProvider(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        // The provider only ever receives block entities of its own type, so widening BE is safe.
        ICapabilityProvider<BlockEntity, C, T> widened = (ICapabilityProvider<BlockEntity, C, T>) provider;
        synchronized (providers) {
            providers.computeIfAbsent(type, t -> new ArrayList<>()).add(widened);
        }
    }

    /**
     * Host plumbing behind Level.getCapability: the first non-null answer of the providers registered for
     * the block entity's type, else (item handlers only) a wrapper over a vanilla container, else null.
     * A null block entity is looked up at the position.
     */
    @SuppressWarnings("unchecked")
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        BlockEntity be = blockEntity;
        if (be == null && level != null && pos != null) {
            be = level.getBlockEntity(pos);
        }
        // A position without a block entity gives null here, unlike NeoForge, whose providers
        // registered for the block itself can answer with no block entity.
        if (be == null || be.isRemoved()) {
            return null;
        }
        List<ICapabilityProvider<BlockEntity, C, T>> forType;
        synchronized (providers) {
            List<ICapabilityProvider<BlockEntity, C, T>> list = providers.get(typeOf(be));
            forType = list == null ? List.of() : new ArrayList<>(list);
        }
        for (ICapabilityProvider<BlockEntity, C, T> provider : forType) {
            T answer = provider.getCapability(be, context);
            if (answer != null) {
                return answer;
            }
        }
        if (wrapsContainers && be instanceof Container container) {
            // Only the item-handler capability sets wrapsContainers, so T is IItemHandler here.
            return (T) new InvWrapper(container);
        }
        return null;
    }

    private static BlockEntityType<?> typeOf(BlockEntity be) {
        return be.getType();
    }

    @Override
    public String toString() {
        return "BlockCapability[" + name + "]";
    }
}
