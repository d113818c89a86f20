/*
 * Drives the companion panel and the monster browser on the client, and adopting loose mobs with
 * the player wand. The helpers read the open screen's widget dump: widgets() keeps the title and
 * the numbered widget lines, and the click helpers pick a widget by number or by a row's quoted
 * text. clickAt clicks raw coordinates for the row icons, then ticks and copies what was told. The
 * wand is held for every test, and Dev's roster carries over between tests.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Slime;
import net.neoforged.neoforge.network.PacketDistributor;
import net.quavirex.rollforinitiative.network.CompanionMessage;

/** The companion panel and adopting a loose mob with the player wand; the look kept; refusals. */
class CompanionPanelTest extends HostTest {

    @BeforeAll
    static void setUp() {
        // Every test uses the wand in hand.
        host.run("hold rollforinitiative:player_wand");
    }

    /** The widget lines of the open screen (its title first), without the text it drew. */
    static List<String> widgets() {
        // The dump lists the title and widgets, then "drew:" followed by the drawn text; only the
        // part before that marker is kept.
        List<String> lines = host.run("screen");
        return lines.subList(0, lines.indexOf("drew:"));
    }

    /** Clicks the open screen at x, y (as a row icon is clicked), then one tick; returns what was told. */
    static List<String> clickAt(int x, int y) {
        // Clears told so that only this click's lines are returned; the copy stays the same when
        // told is cleared later.
        told.clear();
        Minecraft.getInstance().screen.mouseClicked(x, y, 0);
        host.tick();
        return new ArrayList<>(told);
    }

    /** Clicks the open screen's list row showing that name. */
    static void clickRow(String name) {
        // The first token of the matching line is the widget number, such as "4.8", which click
        // takes.
        host.run("click " + widgets().stream().filter(l -> l.contains(" \"" + name + "\"")).findFirst().orElseThrow().split(" ")[0]);
    }

    /** The line of widget N. */
    static String widget(int n) {
        // Matches "N. " at the start so that, say, 1 does not match 11.
        return widgets().stream().filter(l -> l.startsWith(n + ". ")).findFirst().orElseThrow();
    }

    static int spawn(String type) {
        // The spawn line ends with the new entity's id.
        String[] w = host.run("spawn " + type + " 3 0 3").get(0).split(" ");
        return Integer.parseInt(w[w.length - 1]);
    }

    static Mob mob(String name) {
        // Needs the name on the roster; null while that companion is not out.
        return CompanionManager.mob(host.server(), CompanionManager.find(CompanionManager.list(host.player()), name).get("id").getAsString());
    }

    @Test
    void thePanelRunsACompanion() {
        host.run("/companion add Wolf");
        // The keybinding opens the panel without the wand.
        host.run("key key.rollforinitiative.companions");
        clickRow("Wolf");
        host.run("click 3"); // Summon
        host.run("click 4"); // Following -> Staying
        // Types 5 into edit box 6 as the amount for Damage and Heal: 11 - 5 = 6, then 6 + 2 = 8.
        host.run("type 6 5");
        assertEquals(List.of("[Dev] [Companion] Wolf takes 5 damage (11 -> 6 HP)"), host.run("click 7"));
        host.run("type 6 2");
        assertEquals(List.of("[Dev] [Companion] Wolf heals 2 (6 -> 8 HP)"), host.run("click 8"));
        host.run("click 10"); // Turn: its own -> after yours
        assertTrue(widgets().stream().anyMatch(l -> l.endsWith(" \"Wolf\" selected")));
        // Compared from "Add Companion" on, since the widgets before it are left out of the check.
        assertEquals(List.of("2. Button \"Add Companion\" active visible",
                "3. Button \"Dismiss\" active visible", "4. Button \"Staying\" active visible", "5. Button \"Remove\" active visible",
                "6. EditBox \"\" visible", "7. Button \"Damage\" active visible", "8. Button \"Heal\" active visible",
                "9. Button \"Stat Block\" active visible", "10. Button \"Turn: after yours\" active visible",
                "11. Button \"Attack: Bite\" active visible", "12. Button \"Done\" active visible"), widgets().subList(widgets().indexOf("2. Button \"Add Companion\" active visible"), widgets().size()));
        // The panel's changes show in the command roster: 8 HP, summoned and staying.
        assertTrue(host.run("/companion list").contains("[Dev] Wolf (Wolf)  8/11 HP, out, staying"));
        host.run("click 5"); // Remove asks first
        assertEquals(List.of("Remove Wolf?", "1. Button \"Yes\" active visible", "2. Button \"No\" active visible"), widgets());
        // Yes removes the companion and returns to the Companions panel.
        assertEquals(List.of("[Dev] [Companion] Wolf is no longer your companion."), host.run("click 1"));
        assertEquals("Companions", widgets().get(0));
        host.run("close");
        host.run("look 0 100 0");
        // Using the wand at the sky opens the panel.
        host.run("use"); // the wand in the air
        assertEquals("Companions", widgets().get(0));
        host.run("close");
        host.run("look 2 0 0");
        host.run("sneak on");
        // Sneaking opens the panel even though a block is within reach.
        host.run("use"); // the wand sneaking, though a block is in reach
        assertEquals("Companions", widgets().get(0));
        host.run("sneak off");
        host.run("close");
    }

    @Test
    void rowIconsRollChecksAndDescribeAndTheAttackChoiceCycles() {
        host.run("/companion add Skeleton");
        host.run("/companion");
        clickRow("Skeleton");
        // Rows: Shortsword at y 137 (icons at x 351, 369, 387), Shortbow at 159, the "Checks & Saves" title, Strength at 193.
        assertTrue(clickAt(352, 167).get(0).matches("\\[Dev] Skeleton rolled a \\d+ = .* \\(Shortbow attack\\)"), told::toString);
        assertTrue(clickAt(370, 145).get(0).matches("\\[Dev] Skeleton rolled a \\d+ = .* \\(Shortsword \\(piercing\\)\\)"), told::toString);
        assertTrue(clickAt(388, 145).get(0).startsWith("[Dev] Skeleton - Shortsword: Melee Weapon Attack"), told::toString);
        assertTrue(clickAt(370, 202).get(0).matches("\\[Dev] Skeleton rolled a \\d+ = .* \\(Strength check\\)"), told::toString);
        assertTrue(clickAt(388, 202).get(0).matches("\\[Dev] Skeleton rolled a \\d+ = .* \\(Strength saving throw\\)"), told::toString);
        // A left click on widget 11 moves the attack choice on to Shortbow.
        host.run("click 11");
        assertEquals("11. Button \"Attack: Shortbow\" active visible", widget(11));
        Minecraft.getInstance().screen.mouseClicked(350, 118, 1); // a right-click goes back
        host.tick();
        assertEquals("11. Button \"Attack: Shortsword\" active visible", widget(11));
        host.run("click 2"); // Add Companion opens the browser
        // Picking Bat in the browser, then widget 7, adds it to the roster.
        clickRow("Bat");
        assertEquals(List.of("[Dev] [Companion] New companion: Bat. Summon it from the companion panel (sneak + right-click the Player Wand) or /companion summon."),
                host.run("click 7"));
        host.run("close");
    }

    @Test
    void theWandAdoptsALooseMobAndItsLookIsKept() {
        // A size-4 slime is spawned to check that its size is stored with the companion.
        int slime = spawn("minecraft:slime");
        ((Slime) host.player().level().getEntity(slime)).setSize(4, true);
        host.run("interact " + slime);
        // The browser opens preselecting the matching monster; the filter keeps the title, the
        // selected row and the Link button.
        assertEquals(List.of("Monsters", "4.8 \"Ochre Jelly\" selected", "6. Button \"Link\" active visible"),
                widgets().stream().filter(l -> !l.contains(".") || l.contains("selected") || l.startsWith("6.")).toList());
        assertEquals(List.of("[Dev] [Companion] Ochre Jelly is your companion now (Ochre Jelly)."), host.run("click 6"));
        host.run("/companion dismiss Ochre Jelly");
        host.run("/companion summon Ochre Jelly");
        // Dismissing and summoning again brings it back at the stored size, 4.
        assertEquals(4, ((Slime) mob("Ochre Jelly")).getSize(), "the stored look");
    }

    @Test
    void bossesFightersAndOwnedMobsAreNotAdopted() {
        // Each boss is refused even with a monster row picked.
        for (String boss : List.of("minecraft:ender_dragon", "minecraft:wither")) {
            host.run("interact " + spawn(boss));
            clickRow("Wolf");
            assertEquals(List.of("[Dev] That mob can't be your companion."), host.run("click 6"), boss);
        }
        host.run("/dm claim");
        host.run("/initiative start");
        host.run("look -3 0 -3");
        host.run("/dm summon Zombie");
        var fight = InitiativeManager.encounterFor(host.player());
        Mob zombie = CombatMobs.find(host.server(), fight.byName("Zombie").mob);
        told.clear();
        // Sends the adopt request straight to the server, as the panel would, to check that the
        // server refuses a fight's own monster.
        PacketDistributor.sendToServer(new CompanionMessage("{\"action\":\"adopt\",\"monster\":\"Zombie\",\"entity\":" + zombie.getId() + "}"));
        host.tick();
        assertEquals(List.of("[Dev] That mob can't be your companion."), told);
        host.run("as Alice");
        host.run("/companion add Wolf");
        host.run("/companion summon Wolf");
        Mob wolf = mob("Wolf");
        host.run("as Dev");
        // The wand refuses another player's companion, and so does the server when asked directly.
        assertEquals(List.of("[Dev bar] That companion belongs to someone else."), host.run("interact " + wolf.getId()));
        told.clear();
        PacketDistributor.sendToServer(new CompanionMessage("{\"action\":\"adopt\",\"monster\":\"Wolf\",\"entity\":" + wolf.getId() + "}"));
        host.tick();
        assertEquals(List.of("[Dev] That mob can't be your companion."), told);
    }
}
