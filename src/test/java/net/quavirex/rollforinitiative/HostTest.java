package net.quavirex.rollforinitiative;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.Main;

/** Boots the console host once per test class, in a game folder of its own; {@link #told} gathers what it prints. */
abstract class HostTest {
    /**
     * Static, so every test in a class shares one folder and one running host.
     */
    @TempDir
    static Path gameDir;
    static Main host;
    static final List<String> told = new ArrayList<>();

    @BeforeAll
    static void boot() {
        // Must be set before start so the host writes its world into this folder.
        System.setProperty("gamedir", gameDir.toString());
        host = Main.start(told::add);
    }

    /** Runs lines as NAME (logging them in first) and returns what the last one printed. */
    static List<String> as(String name, String... lines) {
        host.run("as " + name);
        List<String> out = List.of();
        // Earlier lines' output is dropped; with no lines the result is empty.
        for (String line : lines) out = host.run(line);
        return out;
    }
}
