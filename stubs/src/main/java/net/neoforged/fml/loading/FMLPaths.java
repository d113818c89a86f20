// Part of the host stand-in (stubs/): the game and config folders, from -Dgamedir (default "run").
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String sub;

    FMLPaths(String sub) {
        this.sub = sub;
    }

    public Path get() {
        // Creates the folder; NeoForge's get only resolves it.
        Path path = Path.of(System.getProperty("gamedir", "run")).toAbsolutePath().resolve(sub).normalize();
        try {
            return Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
