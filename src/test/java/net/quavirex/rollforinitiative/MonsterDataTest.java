package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MonsterDataTest extends HostTest {

    @BeforeAll
    static void setUp() {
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
