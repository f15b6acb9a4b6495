// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.util.Json;

/**
 * A named set of registry entries. Members come from code ({@link #add}) and from every classpath
 * resource data/&lt;ns&gt;/tags/&lt;registry&gt;/&lt;path&gt;.json ({"values": ["ns:id", "#ns:tag", ...]}),
 * read the first time the tag is asked about.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /**
     * Minecraft's TagKey holds no members; entries are bound to tags when data packs load.
     */
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();
    private static final Map<TagKey<?>, FileEntries> FILES = new ConcurrentHashMap<>();
    /** Answers already worked out, per tag; an add() forgets them all. */
    private static final Map<TagKey<?>, Map<Object, Boolean>> ANSWERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Adds members in code (vanilla tags are filled this way by the classes that define the members). */
    @SafeVarargs
    public static <T> void add(TagKey<T> key, T... members) {
        Set<Object> set = MEMBERS.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
        for (T member : members) {
            if (member != null) set.add(member);
        }
        ANSWERS.clear();
    }

    /** Whether the value is a member, directly or through a nested "#tag" of the tag files. */
    public boolean contains(Object value) {
        if (value == null) return false;
        Bootstrap.bootStrap();
        Map<Object, Boolean> known = ANSWERS.computeIfAbsent(this, k -> new ConcurrentHashMap<>());
        Boolean answer = known.get(value);
        if (answer == null) {
            answer = contains(value, new HashSet<>());
            known.put(value, answer);
        }
        return answer;
    }

    private boolean contains(Object value, Set<TagKey<?>> visited) {
        if (!visited.add(this)) return false;
        Set<Object> code = MEMBERS.get(this);
        if (code != null && code.contains(value)) return true;
        FileEntries files = FILES.computeIfAbsent(this, k -> k.readFiles());
        if (!files.ids().isEmpty()) {
            ResourceLocation id = idOf(value);
            if (id != null && files.ids().contains(id)) return true;
        }
        for (ResourceLocation nested : files.tags()) {
            if (new TagKey<T>(registry, nested).contains(value, visited)) return true;
        }
        return false;
    }

    /** The value's id in this tag's registry, or null when the value is not registered there. */
    @SuppressWarnings("unchecked")
    private ResourceLocation idOf(Object value) {
        Optional<? extends Registry<T>> found = RegistryAccess.BUILTIN.<T>registry(registry);
        if (found.isEmpty()) return null;
        Registry<T> reg = found.get();
        ResourceLocation id = reg.getKey((T) value);
        if (id == null) return null;
        // A defaulted registry answers its default id for unknown values: only a real entry counts.
        return reg.getOptional(id).orElse(null) == value ? id : null;
    }

    private FileEntries readFiles() {
        String name = "data/" + location.getNamespace() + "/tags/" + registry.location().getPath() + "/"
                + location.getPath() + ".json";
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        Set<ResourceLocation> tags = new LinkedHashSet<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = TagKey.class.getClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources(name);
            // The same file can be reached twice through overlapping class path entries.
            Set<String> seen = new HashSet<>();
            // Every copy is merged and "replace" is ignored, whereas in Minecraft replace: true
            // drops entries from earlier packs.
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (!seen.add(url.toString())) continue;
                String text;
                try (InputStream in = url.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Object root = Json.parse(text);
                if (!(root instanceof Map<?, ?> map) || !(map.get("values") instanceof List<?> values)) {
                    throw new IllegalStateException("Tag file without a values array: " + url);
                }
                for (Object entry : values) {
                    // The "required" flag is ignored, so an id naming nothing never matches;
                    // Minecraft refuses to load a tag that lacks a required entry.
                    String ref = entry instanceof Map<?, ?> m ? (String) m.get("id") : (String) entry;
                    if (ref == null) continue;
                    if (ref.startsWith("#")) {
                        tags.add(ResourceLocation.parse(ref.substring(1)));
                    } else {
                        ids.add(ResourceLocation.parse(ref));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read tag " + name, e);
        }
        return new FileEntries(Collections.unmodifiableSet(ids), Collections.unmodifiableSet(tags));
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.location() + " / " + location + "]";
    }

    private record FileEntries(Set<ResourceLocation> ids, Set<ResourceLocation> tags) {
    }
}
