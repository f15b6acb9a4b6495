// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Json;
import net.neoforged.fml.ModLoader;

/**
 * The English translations: every classpath resource assets/<namespace>/lang/en_us.json (a flat
 * JSON object of key to text), read once on first use, over the few vanilla keys the mod shows.
 * A key with no translation stands for itself.
 */
public class Language {
    private static final String LANG_FILE = "/lang/en_us.json";
    /** Vanilla keys the mod shows, for when the game's own language file is not on the classpath. */
    private static final Map<String, String> VANILLA = Map.of("gui.done", "Done");

    private static Language instance;

    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = translations;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    public String getOrDefault(String key) {
        String text = translations.get(key);
        if (text != null) return text;
        // The stand-in ships no vanilla language file: a vanilla block, item or entity is named
        // after its id, "block.minecraft.oak_planks" giving "Oak Planks".
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?:block|item|entity)\\.minecraft\\.([a-z0-9_]+)").matcher(key);
        if (!m.matches()) return key;
        StringBuilder name = new StringBuilder();
        for (String word : m.group(1).split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    // ---- loading ----

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>(VANILLA);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Language.class.getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>();
        for (String name : ModLoader.listResources("assets")) {
            if (name.endsWith(LANG_FILE)) {
                String namespace = name.substring("assets/".length(), name.length() - LANG_FILE.length());
                if (!namespace.isEmpty() && namespace.indexOf('/') < 0) namespaces.add(namespace);
            }
        }
        for (String namespace : namespaces) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + LANG_FILE);
                while (files.hasMoreElements()) {
                    URLConnection connection = files.nextElement().openConnection();
                    connection.setUseCaches(false);
                    try (InputStream in = connection.getInputStream()) {
                        map.putAll(strings(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    } catch (RuntimeException e) {
                        System.err.println("[Language] skipping malformed " + namespace + LANG_FILE + ": " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                System.err.println("[Language] cannot read " + namespace + LANG_FILE + ": " + e.getMessage());
            }
        }
        return map;
    }

    /** A JSON object's string members (after a byte order mark, if any); members of other kinds are skipped. */
    private static Map<String, String> strings(String text) {
        Object root = Json.parse(text.startsWith("\uFEFF") ? text.substring(1) : text);
        if (!(root instanceof Map<?, ?> members)) throw new IllegalArgumentException("expected {");
        Map<String, String> out = new HashMap<>();
        members.forEach((key, value) -> {
            // Members that are not strings are skipped here, unlike the game's loader, which fails
            // on them. The loader also rewrites %d and %f specifiers to %s, which this stub does
            // not.
            if (value instanceof String string) out.put((String) key, string);
        });
        return out;
    }
}
