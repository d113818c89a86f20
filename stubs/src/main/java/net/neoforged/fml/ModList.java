// Part of the host stand-in (stubs/): which mods are loaded: the mod itself and those named in -Dmods=.
package net.neoforged.fml;

import java.util.HashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new HashSet<>();

    private ModList() {
        for (String id : System.getProperty("mods", "").split(","))
            if (!id.isBlank()) loaded.add(id.trim());
    }

    public static ModList get() {
        return INSTANCE;
    }

    public void add(String modId) {
        loaded.add(modId);
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
