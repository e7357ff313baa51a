// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.neoforgespi.language.IModFileInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<IModFileInfo> files = new CopyOnWriteArrayList<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    /** The live list: the host adds the mod files it loaded. */
    public List<IModFileInfo> getModFiles() { return files; }
}
