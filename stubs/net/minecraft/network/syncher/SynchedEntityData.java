// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The synched values of one entity, by slot id. Slot ids are handed out per class: a class's
 * first slot comes right after the last slot of its nearest superclass that has any.
 */
public class SynchedEntityData {
    private static final int MAX_ID = 254;
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();

    private final SyncedDataHolder entity;
    private final Map<Integer, Item<?>> items;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, Item<?>> items) {
        this.entity = entity;
        this.items = items;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        synchronized (LAST_ID_BY_CLASS) {
            int id;
            Integer own = LAST_ID_BY_CLASS.get(clazz);
            if (own != null) {
                id = own + 1;
            } else {
                id = 0;
                for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                    Integer inherited = LAST_ID_BY_CLASS.get(c);
                    if (inherited != null) {
                        id = inherited + 1;
                        break;
                    }
                }
            }
            if (id > MAX_ID) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID + ")");
            LAST_ID_BY_CLASS.put(clazz, id);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    /** @throws IllegalArgumentException when the slot was not defined for this entity */
    public <T> T get(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    /** Stores the value in the slot. */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        Item<T> item = item(accessor);
        // This stub only stores the value. Minecraft's set also flags the slot dirty so it is
        // sent, and calls the holder's onSyncedDataUpdated.
        if (!Objects.equals(item.value, value)) item.value = value;
    }

    @SuppressWarnings("unchecked")
    private <T> Item<T> item(EntityDataAccessor<T> accessor) {
        Item<?> item = items.get(accessor.id());
        if (item == null) {
            throw new IllegalArgumentException("Unknown data accessor " + accessor.id() + " for " + owner());
        }
        if (item.accessor.serializer() != accessor.serializer()) {
            throw new IllegalArgumentException("Data accessor " + accessor.id() + " of " + owner()
                    + " holds " + item.accessor.serializer() + ", not " + accessor.serializer());
        }
        return (Item<T>) item;
    }

    private String owner() {
        return entity == null ? "an entity" : entity.getClass().getName();
    }

    private static final class Item<T> {
        final EntityDataAccessor<T> accessor;
        T value;

        Item(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    /** Collects the entity's slots with their first values (Entity.defineSynchedData). */
    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, Item<?>> items = new LinkedHashMap<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            }
            items.put(accessor.id(), new Item<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(entity, new LinkedHashMap<>(items));
        }
    }
}
