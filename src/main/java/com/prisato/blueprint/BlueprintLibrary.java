package com.prisato.blueprint;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Loads and caches blueprints from two places:
 * <ul>
 *   <li><b>The RTS folder</b> – {@code <game folder>/prisato/blueprints/} (created on demand, with a
 *       README). Files you design in the flat world are saved here too.</li>
 *   <li><b>The shared folder</b> – {@code <game folder>/blueprints/}, recursively – the same folder
 *       Structurize (MineColonies) reads. <i>Nothing gets copied there</i>; the screen just lists
 *       those files under an {@link Blueprint#external external} id.</li>
 * </ul>
 * Files are parsed once per change (cached on mtime).
 */
public final class BlueprintLibrary {

    /** Safety cap so a pile of section files in the shared folder can't stall the screen. */
    private static final int MAX_FILES = 500;
    /** How deep the shared-folder scan goes into sub-folders. */
    private static final int MAX_DEPTH = 6;
    /** Id prefix for blueprints living in the shared folder (external, read-only-ish). */
    private static final String EXTERNAL_PREFIX = "x~";

    /**
     * Remembers the file's modification time next to its parse, so read() re-parses only after the
     * file changes on disk.
     */
    private record Cached(long modified, Blueprint blueprint) {}

    /**
     * Keyed by absolute path string. Nothing ever evicts an entry except save() and delete(), so
     * one entry is kept per file ever read.
     */
    private static final Map<String, Cached> CACHE = new HashMap<>();
    /** Id ‚Üí path for the external blueprints found by the last {@link #list()}. */
    private static final Map<String, Path> EXTERNAL = new HashMap<>();
    /**
     * Set before the install runs and cleared again on failure, so a pack that fails to install is
     * tried again by the next folder() call.
     */
    private static boolean defaultsChecked;

    private BlueprintLibrary() {}

    /** Copies the bundled starter blueprints into the prisato folder once ever (skipped per pack once its marker exists). */
    private static synchronized void installDefaultsOnce(Path dir) {
        // Being synchronized, only one thread at a time gets past this check.
        if (defaultsChecked) return;
        defaultsChecked = true;
        // A failed install (unreadable jar, read-only disk) leaves this false so it reruns next time.
        boolean ok = installPack(dir, "index.txt", ".minefortress_blueprints_installed",
                "The MineFortress blueprints (c) Dana Reyes, MIT licence, were copied here once.\n");
        // Uses a non-short-circuit AND, so the city pack is still tried even when the first pack
        // failed.
        ok &= installPack(dir, "citypack.txt", ".citypack_blueprints_installed",
                "The city pack blueprints were copied here once.\n");
        // The whole check reruns if either pack failed. A pack whose marker already exists returns
        // at once, so it is not copied twice.
        if (!ok) defaultsChecked = false;
    }

    /** Installs one bundled pack from {@code /data/prisato/default_blueprints/}; existing files always win. */
    private static boolean installPack(Path dir, String indexName, String markerName, String markerText) {
        Path marker = dir.resolve(markerName);
        // The marker records that this pack was installed. Starter files the player deleted
        // afterwards are therefore not brought back.
        if (Files.exists(marker)) return true;
        String base = "/data/prisato/default_blueprints/";
        try (InputStream index = BlueprintLibrary.class.getResourceAsStream(base + indexName)) {
            // A pack with no index in the jar counts as installed, so no retry is scheduled for
            // it.
            if (index == null) return true;
            for (String stem : new String(index.readAllBytes(),
                    StandardCharsets.UTF_8).split("\\R")) {
                stem = stem.trim();
                // Allows only lowercase stems of letters, digits and underscores, so an index line
                // cannot reach outside the folder.
                if (stem.isEmpty() || !stem.matches("[a-z0-9_]+")) continue;
                Path target = dir.resolve(stem + ".nbt");
                // Never overwrites a file already in the folder, even one with the same name as a
                // starter blueprint.
                if (Files.exists(target)) continue;
                try (InputStream in = BlueprintLibrary.class.getResourceAsStream(base + stem + ".nbt")) {
                    if (in != null) Files.copy(in, target);
                }
            }
            try (InputStream in = BlueprintLibrary.class.getResourceAsStream(base + "MINEFORTRESS-LICENSE.txt")) {
                // The licence text, unlike the blueprints, is always replaced with the bundled
                // copy.
                if (in != null) Files.copy(in, dir.resolve("MINEFORTRESS-LICENSE.txt"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // Written last, so a failed copy leaves no marker and the pack is retried.
            Files.writeString(marker, markerText);
            return true;
        } catch (IOException ignored) {
            return false; // retry on the next call
        }
    }

    /**
     * The blueprints folder, created (with a README) if missing. Also makes sure the starter
     * blueprints are installed.
     */
    public static Path folder() {
        // The folder is resolved anew on every call. Each call also runs the install check.
        Path dir = FMLPaths.GAMEDIR.get().resolve("prisato").resolve("blueprints");
        try {
            // The README is written only when the folder itself is created. A README the player
            // deleted is not restored.
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(dir);
                Files.writeString(dir.resolve("README.txt"),
                        "Put structure .nbt files (Structure Blocks, other tools) or MineColonies "
                        + ".blueprint files in this\nfolder and they appear in the Blueprints screen of "
                        + "RTS mode.\nBlueprints you design in the flat creative world are saved here too.\n"
                        + "Files in <game folder>/blueprints (Structurize / MineColonies) are found "
                        + "automatically.\n");
            }
        } catch (IOException ignored) {}
        installDefaultsOnce(dir);
        return dir;
    }

    /** The shared Structurize folder (same one MineColonies reads). */
    private static Path sharedFolder() {
        return FMLPaths.GAMEDIR.get().resolve("blueprints");
    }

    /** A safe file-name id derived from a display name. */
    public static String idFor(String name) {
        // Example: " My House! " becomes "my_house_". Runs of any other characters collapse into a
        // single underscore.
        String id = name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]+", "_");
        // Trims underscores from both ends, so "my_house_" becomes "my_house".
        id = id.replaceAll("^_+|_+$", "");
        // An empty or all-symbol name falls back to "blueprint". Ids are cut to 48 characters, so
        // two long names can end up with the same id.
        return id.isEmpty() ? "blueprint" : (id.length() > 48 ? id.substring(0, 48) : id);
    }

    private static boolean isBlueprintFile(Path p) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        return n.endsWith(".nbt") || n.endsWith(".blueprint");
    }

    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // "dot > 0" keeps a leading dot, so ".nbt" stays ".nbt" and is not turned into an empty
        // name.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** All parseable blueprints — the prisato folder plus the shared Structurize folder — sorted by name. */
    public static List<Blueprint> list() {
        Map<String, Blueprint> byId = new LinkedHashMap<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder())) {
            List<Path> files = new ArrayList<>();
            for (Path p : stream) {
                if (Files.isRegularFile(p) && isBlueprintFile(p)) files.add(p);
            }
            // This is a stable sort that moves .nbt files ahead of the rest. Combined with
            // putIfAbsent, the .nbt parse wins when both files have the same id.
            files.sort((a, b) -> Boolean.compare(!a.getFileName().toString().endsWith(".nbt"),
                    !b.getFileName().toString().endsWith(".nbt"))); // prefer .nbt on id clash
            for (Path p : files) {
                // MAX_FILES caps the combined count of both folders. When the own folder is full,
                // the shared scan adds nothing.
                if (byId.size() >= MAX_FILES) break;
                Blueprint bp = read(p);
                if (bp != null) byId.putIfAbsent(bp.id, bp);
            }
        } catch (IOException ignored) {}
        // The shared Structurize folder: scanned in place, nothing copied.
        Path shared = sharedFolder();
        // Cleared only when list() runs, so get() can resolve an external id only after a scan.
        EXTERNAL.clear();
        if (Files.isDirectory(shared)) {
            try (Stream<Path> walk = Files.walk(shared, MAX_DEPTH)) {
                for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)
                        .filter(BlueprintLibrary::isBlueprintFile)::iterator) {
                    // The check uses byId.size(), so ids dropped as duplicates by putIfAbsent do
                    // not count toward the cap.
                    if (byId.size() >= MAX_FILES) break;
                    Blueprint bp = read(p);
                    if (bp == null) continue;
                    String relative = shared.relativize(p).toString().replace('\\', '/');
                    // The "x~" prefix and the character set used here cannot collide with the own
                    // folder's ids. Example: "houses/My House(2).blueprint" gives "x~houses/My
                    // House~2~", with "/" replaced as well.
                    String id = EXTERNAL_PREFIX + stripExtension(relative).replaceAll("[^A-Za-z0-9_\\-. ]+", "~");
                    // A blueprint whose name is just its file stem is shown under its relative
                    // path instead, so same-named files in different sub-folders can be told
                    // apart.
                    String display = bp.name.equals(stripExtension(p.getFileName().toString()))
                            ? stripExtension(relative) : bp.name;
                    EXTERNAL.put(id, p);
                    byId.putIfAbsent(id, bp.asExternal(id, display));
                }
            } catch (IOException | RuntimeException ignored) {
                // Unreadable folder or a bad path: the library still shows the prisato folder's blueprints.
            }
        }
        List<Blueprint> out = new ArrayList<>(byId.values());
        // Case-insensitive by display name. Two blueprints with the same name keep the order they
        // were found in, because the sort is stable.
        out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    /**
     * The loaded blueprint for an id, or null. Ids are the file stem, except blueprints from the
     * shared Structurize folder, whose ids carry {@value #EXTERNAL_PREFIX} plus the relative path.
     */
    public static Blueprint get(String id) {
        if (id == null) return null;
        if (id.startsWith(EXTERNAL_PREFIX)) {
            Path file = EXTERNAL.get(id);
            if (file == null) {
                // A cold start or stale map triggers a full rescan of both folders before giving
                // up on the id.
                list(); // the external map is filled by a scan — find this one
                file = EXTERNAL.get(id);
            }
            Blueprint bp = file == null ? null : read(file);
            // The display name passed here is the parsed name, not the relative path that list()
            // shows.
            return bp == null ? null : bp.asExternal(id, bp.name);
        }
        // Rejects path separators and "..", so a plain id always resolves inside the folder.
        if (!id.matches("[A-Za-z0-9_\\-. ]+") || id.contains("..")) return null;
        Blueprint bp = read(folder().resolve(id + ".nbt"));
        return bp != null ? bp : read(folder().resolve(id + ".blueprint"));
    }

    /** Parses (or re-uses a cached parse of) the file at this path; null when broken/missing. */
    private static Blueprint read(Path file) {
        try {
            if (!Files.isRegularFile(file)) return null;
            // The path string is the cache key. Reaching one file through two different paths
            // therefore creates two entries.
            String key = file.toAbsolutePath().toString();
            long modified = Files.getLastModifiedTime(file).toMillis();
            Cached cached = CACHE.get(key);
            // Matches only on equal mtime, so any change, even an older timestamp, forces a
            // re-parse.
            if (cached != null && cached.modified == modified) return cached.blueprint;
            Blueprint bp = Blueprint.load(file);
            CACHE.put(key, new Cached(modified, bp));
            return bp;
        } catch (Exception e) {
            return null; // shared-folder files are someone else's business — never crash on them
        }
    }

    /** Writes a blueprint into the library (overwrites by id) and drops it from the cache. */
    public static void save(Blueprint bp) throws IOException {
        Path file = folder().resolve(bp.id + ".nbt");
        bp.save(file);
        // Dropped after writing, because a file saved twice within the clock resolution can keep
        // the same mtime.
        CACHE.remove(file.toAbsolutePath().toString());
    }

    /** Deletes a library file by id; true if something was removed. */
    public static boolean delete(String id) {
        // Shared-folder ids are refused. Plain ids are checked the same way as in get(), so
        // deletion cannot leave the folder.
        if (id == null || id.startsWith(EXTERNAL_PREFIX) || !id.matches("[A-Za-z0-9_\\-. ]+") || id.contains("..")) return false; // shared-folder files are MineColonies' business
        try {
            boolean any = false;
            // Both extensions are removed, because list() can show either file under one id.
            for (String ext : new String[]{".nbt", ".blueprint"}) {
                Path file = folder().resolve(id + ext);
                CACHE.remove(file.toAbsolutePath().toString());
                any |= Files.deleteIfExists(file);
            }
            return any;
        } catch (IOException e) {
            return false;
        }
    }
}
