// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR(Path.of("config"));

    private volatile Path path;

    FMLPaths(Path path) { this.path = path; }

    public Path get() { return path; }

    /** Host: point this folder somewhere else (before the classes that read it load). */
    public void set(Path path) { this.path = path; }
}
