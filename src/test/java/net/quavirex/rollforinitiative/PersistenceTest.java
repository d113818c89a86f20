/*
 * Builds two campaigns, then stops and restarts the host to check that the encounter, its HP,
 * whose turn it is and the saved initiative bonus all come back. It then checks that a file in the
 * legacy folder is read and rewritten to the current one, and that an unreadable file leaves no
 * combat instead of failing the start.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.Main;

/** Campaigns, encounters and player settings outlive the server. */
class PersistenceTest {
    @TempDir
    static Path gameDir;

    @Test
    void campaignsAreSavedAndReadBackFromEitherFile() throws Exception {
        System.setProperty("gamedir", gameDir.toString());
        Main host = Main.start(line -> { });
        // Orc's -30 places it below everyone, so two next commands move the turn to it.
        for (String line : List.of("/dm claim", "/dm showhp true", "/initiative start", "/initiative roll 7",
                "/dm add Goblin", "/dm damage Goblin 2", "/initiative add Orc -30", "/initiative next", "/initiative next",
                "as Ann", "/initiative campaign B", "/initiative start", "/initiative add Troll 4", "as Dev"))
            host.run(line);
        List<String> table = host.run("/initiative list");
        // showhp makes the list show HP; 2 damage leaves the Goblin at 5 of 7.
        assertTrue(table.contains("[Dev] > -30  Orc") && table.stream().anyMatch(l -> l.endsWith("Goblin  (5/7 HP, AC 15)")),
                table.toString());

        host.stop();
        host = Main.start(line -> { });
        Path saved = gameDir.resolve("world/rollforinitiative/campaigns.json");
        assertTrue(Files.exists(saved));
        assertEquals(table, host.run("/initiative list"));
        // Rolling with no bonus given reuses the 7 saved earlier.
        assertTrue(host.run("/initiative roll").get(0).contains(" + 7 (Initiative)")); // the saved bonus
        host.run("as Ann");
        assertEquals(List.of("[Ann] Campaign B, round 1:", "[Ann] > 4  Troll"), host.run("/initiative list"));
        host.run("as Dev");
        // Re-read because the new roll changed Dev's entry.
        table = host.run("/initiative list");

        // A world from D&D Sheets keeps its file elsewhere.
        host.stop();
        Path legacy = gameDir.resolve("world/dndsheets/campaigns.json");
        Files.createDirectories(legacy.getParent());
        Files.move(saved, legacy);
        host = Main.start(line -> { });
        assertEquals(table, host.run("/initiative list"));
        host.run("/initiative end");
        // Ending the combat writes the file back to the current folder.
        assertTrue(Files.exists(saved));

        // A spoiled file is passed over.
        host.stop();
        Files.writeString(saved, "{\"campaigns\": [");
        host = Main.start(line -> { });
        assertEquals(List.of("[Dev] No combat in campaign 1."), host.run("/initiative list"));
    }
}
