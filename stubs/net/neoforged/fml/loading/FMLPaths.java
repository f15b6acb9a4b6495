// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Well-known directories of the running game. */
public enum FMLPaths {
    /** The game directory: the system property prisato.gamedir, else "run", made absolute. */
    GAMEDIR;

    public Path get() {
        return Paths.get(System.getProperty("prisato.gamedir", "run")).toAbsolutePath().normalize();
    }
}
