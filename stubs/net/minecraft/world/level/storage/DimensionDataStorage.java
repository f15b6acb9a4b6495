// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's saved data, kept in memory by name. When {@link #dataDir} is set, data missing from
 * memory is first read from "&lt;name&gt;.dat" there (gzip NBT, its "data" compound), and
 * {@link #save()} writes the dirty data back.
 */
public class DimensionDataStorage {
    /** Host plumbing: the folder of the .dat files; null keeps all data in memory only. */
    public static Path dataDir;

    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage() {
    }

    /** The data of that name: from memory, else from its file, else new. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData known = cache.get(name);
        if (known != null) return (T) known;
        T data = read(factory, name);
        if (data == null) data = factory.constructor().get();
        cache.put(name, data);
        return data;
    }

    private static <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path dir = dataDir;
        if (dir == null) return null;
        Path file = dir.resolve(name + ".dat");
        if (!Files.isRegularFile(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // Unlike the host, the factory's DataFixTypes is ignored here, so older data is not
            // upgraded when read.
            return factory.deserializer().apply(root.getCompound("data"), RegistryAccess.BUILTIN);
        } catch (IOException e) {
            // The host logs a failed read and makes the data new instead of throwing.
            throw new UncheckedIOException("Could not read saved data " + file, e);
        }
    }

    /** Host plumbing: writes every dirty data to its file (when dataDir is set) and marks it clean. */
    public void save() {
        Path dir = dataDir;
        if (dir == null) return;
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), RegistryAccess.BUILTIN));
            try {
                Files.createDirectories(dir);
                NbtIo.writeCompressed(root, dir.resolve(entry.getKey() + ".dat"));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save data " + entry.getKey(), e);
            }
            data.setDirty(false);
        }
    }
}
