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
                        map.putAll(new JsonObjectReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)).read());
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

    /** Reads a JSON object's string members; members of other kinds are skipped. */
    private static final class JsonObjectReader {
        private final String s;
        private int pos;

        JsonObjectReader(String s) {
            this.s = s;
        }

        Map<String, String> read() {
            Map<String, String> out = new HashMap<>();
            if (s.startsWith("\uFEFF")) pos = 1;
            expect('{');
            skipSpace();
            if (peek() == '}') {
                pos++;
                return out;
            }
            while (true) {
                skipSpace();
                String key = string();
                expect(':');
                skipSpace();
                if (peek() == '"') out.put(key, string());
                else skipValue();
                skipSpace();
                char c = next();
                if (c == '}') return out;
                if (c != ',') throw error("expected , or }");
            }
        }

        private void skipValue() {
            skipSpace();
            char c = peek();
            if (c == '"') {
                string();
            } else if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']';
                pos++;
                skipSpace();
                if (peek() == close) {
                    pos++;
                    return;
                }
                while (true) {
                    if (close == '}') {
                        skipSpace();
                        string();
                        expect(':');
                    }
                    skipValue();
                    skipSpace();
                    char d = next();
                    if (d == close) return;
                    if (d != ',') throw error("expected , or " + close);
                }
            } else {
                int start = pos;
                while (pos < s.length() && "-+.0123456789eEtruefalsn".indexOf(s.charAt(pos)) >= 0) pos++;
                if (pos == start) throw error("unexpected character");
            }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = next();
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw error("short \\u escape");
                        b.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: b.append(e); // \" \\ \/
                }
            }
        }

        private void expect(char c) {
            skipSpace();
            if (next() != c) throw error("expected " + c);
        }

        private char peek() {
            if (pos >= s.length()) throw error("unexpected end");
            return s.charAt(pos);
        }

        private char next() {
            char c = peek();
            pos++;
            return c;
        }

        private void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + pos);
        }
    }
}
