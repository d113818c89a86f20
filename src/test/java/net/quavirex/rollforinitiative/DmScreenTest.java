/*
 * Drives the DM screen and the monster browser through their widgets as Dev, the DM. Each test
 * first ends any fight and looks at 4.5,0,4.5. The helpers find a mob by its custom name and click
 * raw screen coordinates for the row icons. The tests cover damaging, healing, renaming and
 * reordering a monster, its attack and check icons, the screen toggles, flying monsters, and the
 * browser's filters, summons and entries with no mob.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;

/** The DM screen and the monster browser, driven through their widgets. */
class DmScreenTest extends HostTest {

    @BeforeAll
    static void setUp() {
        // Dev stays DM for every test.
        host.run("/dm claim");
    }

    @BeforeEach
    void freshFight() {
        // Each test starts without a fight, and with Dev looking at the same block centre.
        host.run("/initiative end");
        host.run("look 4.5 0 4.5");
    }

    static Mob mob(String name) {
        // The first Mob in the player's level whose custom name matches exactly, or null.
        return host.player().serverLevel().entities().stream().filter(e -> e instanceof Mob m && m.hasCustomName()
                && m.getCustomName().getString().equals(name)).map(e -> (Mob) e).findFirst().orElse(null);
    }

    /** Clicks a row icon of the DM screen (the screen is 480 by 270, so the panel's corner is 65, 16). */
    static List<String> clickAt(double x, double y) {
        // Returns told itself, not a copy, and does not tick.
        told.clear();
        Minecraft.getInstance().screen.mouseClicked(x, y, 0);
        return told;
    }

    @Test
    void theDmRunsAMonsterFromTheScreen() {
        host.run("/dm summon Goblin");
        host.run("/dm");
        // 5.1 is the first row of list widget 5, the monster just summoned.
        host.run("click 5.1");
        host.run("type 12 3");
        // Box 12 holds the amount: the goblin goes 7 -> 4, then heals to 5.
        assertEquals(List.of("[Dev] [DM] Goblin takes 3 damage (7 -> 4 HP)"), host.run("click 14"));
        host.run("type 12 1");
        assertEquals(List.of("[Dev] [DM] Goblin heals 1 (4 -> 5 HP)"), host.run("click 15"));
        // Boxes 10 and 11 set the name and initiative, and widget 13 applies both.
        host.run("type 10 Gob");
        host.run("type 11 25");
        host.run("click 13");
        assertTrue(host.run("screen").contains("5.1 \"Gob\" selected"));
        // Read from the fight of campaign "1" directly.
        assertEquals(25, InitiativeManager.encounter("1").entries.get(0).initiative);
        Mob gob = mob("Gob");
        // Scimitar is the first action row: attack, damage and describe icons at x 349, 367 and 385.
        assertTrue(clickAt(355, 105).get(0).matches("\\[Dev] Gob rolled a \\d+ = \\d+\\[\\d+] \\+ 4 \\(Scimitar attack\\)"));
        assertTrue(clickAt(372, 105).get(0).matches(".* \\+ 2 \\(Scimitar \\(slashing\\)\\)"));
        assertTrue(clickAt(390, 105).get(0).startsWith("[Dev] Gob - Scimitar: Melee Weapon Attack: +4 to hit"));
        // The recent chat shown on the screen picks up the damage line only after a tick.
        host.tick();
        assertTrue(host.run("screen").stream().anyMatch(l -> l.endsWith(" slashing damage.")), "recent chat");
        // Widget 19 makes the mob glow and widget 21 kills it.
        host.run("click 19");
        assertTrue(gob.isCurrentlyGlowing());
        assertEquals(List.of("[Dev] [Initiative] Gob falls!"), host.run("click 21"));
        assertFalse(gob.isAlive());
    }

    @Test
    void checksSavesAndTogglesOnTheScreen() {
        host.run("/dm add Zombie");
        host.run("/dm");
        host.run("click 5.1");
        // Scroll the rows 80 px: Wisdom's check and save icons sit at x 367 and 385, y 141.
        Minecraft.getInstance().screen.mouseScrolled(300, 150, 0, -5);
        assertTrue(clickAt(370, 150).get(0).matches(".* - 2 \\(Wisdom check\\)"));
        assertTrue(clickAt(390, 150).get(0).matches(".* \\+ 0 \\(Wisdom saving throw\\)"));
        // Clicks each of the three toggles once; the dump then shows their new states.
        host.run("click 2");
        host.run("click 3");
        host.run("click 4");
        List<String> screen = host.run("screen");
        assertTrue(screen.containsAll(List.of("2. Button \"Monster HP: shown\" active visible",
                "3. Button \"Splits join: off\" active visible", "4. Button \"Marker: always\" active visible")));
        // Widget 18 switches to the stat block, showing AC 8; the button then reads "Actions".
        host.run("click 18");
        assertTrue(host.run("screen").containsAll(List.of("18. Button \"Actions\" active visible", "  Armor Class 8")));
        // Toggles 2 and 3 are clicked a second time.
        host.run("click 2");
        host.run("click 3");
        // Widget 20 returns to the list, and widget 7 ends the combat.
        host.run("click 20");
        assertTrue(host.run("screen").contains("5. List"));
        assertEquals(List.of("[Dev] [Initiative] Combat is over."), host.run("click 7"));
    }

    @Test
    void flyersClimbAndDive() {
        host.run("/dm summon Imp");
        host.run("/dm");
        host.run("click 5.1");
        // One climb of 5 ft lifts the Imp one block, to y 1.0, after 10 ticks.
        assertEquals(List.of("[Dev bar] Imp flies up 5 ft."), host.run("click 16"));
        host.run("tick 10");
        assertEquals(1.0, mob("Imp").getY(), 1e-6);
        assertEquals(List.of("[Dev bar] Imp flies down 5 ft."), host.run("click 17"));
        host.run("tick 10");
        assertEquals(0.0, mob("Imp").getY(), 1e-6);
        // At ground level it cannot dive further.
        assertEquals(List.of("[Dev bar] Imp can't fly down there."), host.run("click 17"));
    }

    @Test
    void theBrowserFiltersAndSummons() {
        host.run("/dm");
        host.run("click 1");
        // Filters names by "l"; two clicks on widget 2 set the CR filter to 2-4.
        host.run("type 1 l");
        host.run("click 2");
        host.run("click 2");
        List<String> screen = host.run("screen");
        assertTrue(screen.containsAll(List.of("2. Button \"CR: 2-4\" active visible", "4.1 \"Ochre Jelly\"",
                "10. Button \"Summon\" inactive visible")), screen.toString()); // nothing picked yet
        assertFalse(screen.contains("4.2 \"Goblin\""));
        // Three more clicks move the CR filter on again before the name filter "gob".
        host.run("click 2");
        host.run("click 2");
        host.run("click 2");
        host.run("type 1 gob");
        host.run("click 4.1");
        screen = host.run("screen");
        // Picking the Goblin fills box 5 with its default mob id and shows its stats.
        assertTrue(screen.containsAll(List.of("5. EditBox \"minecraft:zombie\" visible", "  Armor Class 15 (leather")));
        // The mob id and the count, 12, are changed before summoning.
        host.run("type 5 minecraft:skeleton");
        host.run("type 6 12");
        host.run("click 7");
        host.run("click 10");
        // Summon closes the screen.
        assertEquals(null, Minecraft.getInstance().screen);
        List<InitiativeManager.Entry> entries = InitiativeManager.encounter("1").entries;
        assertEquals(12, entries.size());
        // Each entry's entity is a Skeleton, as set in box 5.
        assertTrue(entries.stream().allMatch(x -> host.server().overworld().getEntity(x.mob) instanceof Skeleton));
        assertTrue(entries.stream().anyMatch(x -> x.hp() != 7)); // 2d6 each, rolled: all twelve at 7 is 1 in 2e9
        host.run("/dm");
        host.run("click 1");
        // Widget 9 adds the picked monster without spawning a mob, then returns to the DM screen.
        host.run("click 7");
        host.run("click 4.1");
        host.run("click 9");
        assertEquals("DM Screen", host.run("screen").get(0));
        // The list read earlier now holds 13, so encounter() hands back the live list, not a
        // snapshot.
        assertEquals(13, entries.size());
        // The added entry is numbered after the twelve and has no mob.
        assertEquals(null, entries.stream().filter(x -> x.name.equals("Goblin 13")).findFirst().get().mob);
    }
}
