/*
 * Writes monster packs into both the current and the older folder before booting. It then checks
 * that they load at start, override built-in monsters, skip entries without hit points, and load
 * again on /dm reload, which also fires registered reload listeners. Alice's reload is refused and
 * fires no listener.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.Main;
import net.quavirex.rollforinitiative.api.RollForInitiativeApi;

/** Monster packs from <gamedir>/rollforinitiative/monsters and the old dndsheets/monsters. */
class PackTest {
    @TempDir
    static Path gameDir;
    static Main host;
    /**
     * Added after boot, so it counts only reloads made by the tests.
     */
    static final AtomicInteger reloads = new AtomicInteger();

    @BeforeAll
    static void boot() throws Exception {
        Files.createDirectories(gameDir.resolve("rollforinitiative/monsters"));
        Files.createDirectories(gameDir.resolve("dndsheets/monsters"));
        Files.writeString(gameDir.resolve("rollforinitiative/monsters/a.json"), "[{\"name\":\"Goblin\",\"hp\":30,\"ac\":11,"
                + "\"cr\":\"3\"},{\"name\":\"Orc\",\"hp\":15,\"ac\":13},{\"name\":\"Hollow\",\"ac\":3}]");
        // A single object, not an array, is also read as one monster.
        Files.writeString(gameDir.resolve("dndsheets/monsters/old.json"), "{\"name\":\"Kobold\",\"hp\":5,\"ac\":12}");
        System.setProperty("gamedir", gameDir.toString());
        host = Main.start(line -> { });
        RollForInitiativeApi.addReloadListener(reloads::incrementAndGet);
        host.run("/dm claim");
    }

    @Test
    void packsLoadAtStartAndOnReload() throws Exception {
        host.run("/dm add Goblin"); // the pack's Goblin wins over the SRD's
        host.run("/dm add Kobold"); // from the old folder
        List<String> list = host.run("/initiative list");
        assertTrue(list.stream().anyMatch(l -> l.endsWith("Goblin  (30/30 HP, AC 11)")), list.toString());
        assertTrue(list.stream().anyMatch(l -> l.endsWith("Kobold  (5/5 HP, AC 12)")), list.toString());
        // Without hit points an entry isn't loaded.
        assertEquals(List.of("[Dev] [DM] No monster called \"Hollow\". Check the spelling or pick one on the DM screen."),
                host.run("/dm add Hollow"));
        Files.writeString(gameDir.resolve("rollforinitiative/monsters/b.json"), "{\"name\":\"Owlbear\",\"hp\":59,\"ac\":13}");
        // Goblin, Orc, Kobold and Owlbear make 4; Hollow still has no hit points.
        assertEquals(List.of("[Dev] [DM] Loaded 4 pack monsters"), host.run("/dm reload"));
        assertEquals(1, reloads.get());
        host.run("/dm");
        // Button 3 switches the list to pack monsters only; it is clicked again below to switch
        // back.
        host.run("click 1");
        host.run("click 3");
        List<String> screen = host.run("screen");
        assertTrue(screen.containsAll(List.of("3. Button \"Packs only\" active visible", "4.3 \"Owlbear\"", "4.4 \"Kobold\"")), screen.toString());
        // Four entries, 4.1 to 4.4, sit between the list and the edit box, so their indices differ
        // by 5.
        assertTrue(screen.indexOf("5. EditBox \"\" visible") - screen.indexOf("4. List") == 5);
        host.run("click 3");
        host.run("close");
        host.run("as Alice");
        // The reload subcommand fails to parse for a non-DM, and the counter stays at 1.
        assertTrue(host.run("/dm reload").get(0).startsWith("[Alice] Incorrect argument"));
        assertEquals(1, reloads.get());
        host.run("as Dev");
    }
}
