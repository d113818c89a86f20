package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.Main;

class MonsterDataTest {
    @TempDir
    static Path gameDir;
    static Main host;

    @BeforeAll
    static void boot() {
        System.setProperty("gamedir", gameDir.toString());
        host = Main.start(line -> { });
        host.run("/dm claim");
    }

    @Test
    void addedMonsterCarriesItsHitPointsAndArmorClass() {
        host.run("/dm add \"Giant Spider\"");
        assertTrue(host.run("/initiative list").get(1).endsWith("Giant Spider  (26/26 HP, AC 14)"));
    }

    @Test
    void theBrowserListsTheDataInEnglish() {
        host.run("/dm");
        host.run("click 1");
        List<String> screen = host.run("screen");
        assertEquals("Monsters", screen.get(0));
        assertTrue(screen.contains("4.10 \"Adult Red Dragon\""));
        assertTrue(screen.contains("10. Button \"Summon\" inactive visible"));
    }
}
