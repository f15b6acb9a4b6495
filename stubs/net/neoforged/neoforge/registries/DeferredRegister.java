// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

/**
 * Entries of one registry that a mod declares up front and that are created, in declaration order,
 * when the mod bus it is attached to posts the {@link RegisterEvent} of that registry. Each is then
 * registered into the matching BuiltInRegistries registry under namespace:name and its holder bound.
 * The registries live as long as the process, so an entry is created once: attaching the register to
 * the bus of a later load of the mod finds its entries already registered and leaves them be.
 */
public class DeferredRegister<T> {
    private record Entry<R, I extends R>(DeferredHolder<R, I> holder, Supplier<? extends I> supplier) {
        void create(Registry<R> registry) {
            if (holder.isBound()) {
                return;
            }
            I value = supplier.get();
            if (value == null) {
                throw new IllegalStateException("the supplier of " + holder.getId() + " returned null");
            }
            BuiltInRegistries.registerEntry(registry, holder.getId(), value);
            holder.bind(value);
        }
    }

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T, ?>> entries = new ArrayList<>();
    private final Set<String> names = new HashSet<>();
    private final Set<IEventBus> buses = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean filled;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        if (registryKey == null || namespace == null || namespace.isEmpty()) {
            throw new IllegalArgumentException("a deferred register needs a registry key and a namespace");
        }
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public static Blocks createBlocks(String modid) {
        return new Blocks(modid);
    }

    public static Items createItems(String modid) {
        return new Items(modid);
    }

    /** Declares an entry namespace:name, made by the supplier when the registry is filled. */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> sup) {
        return add(name, sup, new DeferredHolder<T, I>(registryKey, id(name)));
    }

    /** Attaches the register to a mod bus: its RegisterEvent for this registry creates the entries. */
    public void register(IEventBus bus) {
        if (bus == null) {
            throw new IllegalArgumentException("bus is null");
        }
        synchronized (this) {
            // Only the same bus twice is refused here. NeoForge refuses a second attach to any
            // bus.
            if (!buses.add(bus)) {
                throw new IllegalStateException("deferred register " + registryKey.location() + " (" + namespace
                        + ") is already attached to this bus");
            }
        }
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    synchronized <I extends T, H extends DeferredHolder<T, I>> H add(String name, Supplier<? extends I> sup, H holder) {
        if (sup == null) {
            throw new IllegalArgumentException("no supplier for " + name);
        }
        if (filled) {
            throw new IllegalStateException("cannot declare " + name + ": registry " + registryKey.location()
                    + " is already filled");
        }
        if (!names.add(name)) {
            throw new IllegalArgumentException("duplicate registration " + namespace + ":" + name);
        }
        entries.add(new Entry<T, I>(holder, sup));
        return holder;
    }

    final ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath(namespace, name);
    }

    private void onRegister(RegisterEvent event) {
        if (!event.getRegistryKey().location().equals(registryKey.location())) {
            return;
        }
        List<Entry<T, ?>> toCreate;
        synchronized (this) {
            filled = true;
            toCreate = new ArrayList<>(entries);
        }
        Registry<T> registry = registryFor(registryKey);
        for (Entry<T, ?> entry : toCreate) {
            entry.create(registry);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Registry<T> registryFor(ResourceKey<? extends Registry<T>> key) {
        ResourceLocation location = key.location();
        Registry<?> registry;
        if (location.equals(Registries.BLOCK.location())) {
            registry = BuiltInRegistries.BLOCK;
        } else if (location.equals(Registries.ITEM.location())) {
            registry = BuiltInRegistries.ITEM;
        } else if (location.equals(Registries.ENTITY_TYPE.location())) {
            registry = BuiltInRegistries.ENTITY_TYPE;
        } else if (location.equals(Registries.BLOCK_ENTITY_TYPE.location())) {
            registry = BuiltInRegistries.BLOCK_ENTITY_TYPE;
        } else if (location.equals(Registries.MENU.location())) {
            registry = BuiltInRegistries.MENU;
        } else {
            throw new IllegalStateException("no registry " + location + " to register into");
        }
        return (Registry<T>) registry;
    }

    /** A deferred register of blocks, made from their properties. */
    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        public <B extends Block> DeferredBlock<B> registerBlock(String name,
                Function<BlockBehaviour.Properties, ? extends B> func, BlockBehaviour.Properties props) {
            if (func == null || props == null) {
                throw new IllegalArgumentException("block " + name + " needs a factory and properties");
            }
            Supplier<B> sup = () -> func.apply(props);
            return this.<B, DeferredBlock<B>>add(name, sup, new DeferredBlock<B>(id(name)));
        }
    }

    /** A deferred register of items. */
    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        /** The plain item of a block, with default item properties. */
        public DeferredItem<BlockItem> registerSimpleBlockItem(String name, Supplier<? extends Block> block) {
            if (block == null) {
                throw new IllegalArgumentException("block item " + name + " needs its block");
            }
            Supplier<BlockItem> sup = () -> new BlockItem(block.get(), new Item.Properties());
            return this.<BlockItem, DeferredItem<BlockItem>>add(name, sup, new DeferredItem<BlockItem>(id(name)));
        }
    }
}
