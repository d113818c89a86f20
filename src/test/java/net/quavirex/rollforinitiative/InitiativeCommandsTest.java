package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.Main;

class InitiativeCommandsTest {
    @TempDir
    static Path gameDir;
    static Main host;

    @BeforeAll
    static void boot() {
        System.setProperty("gamedir", gameDir.toString());
        host = Main.start(line -> { });
    }

    @Test
    void theOrderIsToldHighestFirst() {
        host.run("/initiative start");
        host.run("/initiative add Goblin 12");
        host.run("/initiative add Orc 15");
        assertEquals(List.of("[Dev] Campaign 1, round 1:", "[Dev] > 15  Orc", "[Dev]   12  Goblin"),
                host.run("/initiative list"));
    }
}
