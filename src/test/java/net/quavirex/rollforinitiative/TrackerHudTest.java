/*
 * Drives a started client through a fight and checks that the tracker strip on the HUD follows the
 * saved showTracker setting, the initiative key and the client API. A settings file written before
 * the client starts keeps the strip hidden. Pressing the key shows the strip and writes the
 * setting back, and toggleTracker hides it again. Actions sent through the API are checked only
 * after a host.tick.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.Main;
import net.quavirex.rollforinitiative.api.RollForInitiativeClientApi;

/** The tracker strip on the HUD, its key and the client API. */
class TrackerHudTest {
    @TempDir
    static Path gameDir;

    @Test
    void theStripFollowsTheFightAndItsKey() throws Exception {
        // The game folder is pointed at the temp folder before Main.start, so the settings file
        // written below is the one the client reads.
        System.setProperty("gamedir", gameDir.toString());
        Path settings = gameDir.resolve("config/rollforinitiative-client.json");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "{\"showTracker\": false}"); // hidden the last time this client played
        Main host = Main.start(line -> { });
        assertFalse(RollForInitiativeClientApi.inCombat());
        assertEquals("No combat", RollForInitiativeClientApi.summary());
        host.run("/initiative start");
        host.run("/initiative add Orc 40");
        // Combat is running, but the strip stays empty because the saved setting hid it.
        assertEquals(List.of(), host.run("hud"));
        assertFalse(RollForInitiativeClientApi.trackerShown());
        host.run("key key.rollforinitiative.initiative");
        assertEquals(List.of("O", "40", "Orc's turn – round 1"), host.run("hud"));
        assertTrue(Files.readString(settings).contains("\"showTracker\": true"));

        assertFalse(RollForInitiativeClientApi.inFight());
        host.run("/initiative roll 5");
        host.run("/dm claim");
        assertTrue(RollForInitiativeClientApi.inCombat() && RollForInitiativeClientApi.inFight());
        assertTrue(RollForInitiativeClientApi.isDm());
        assertEquals("Dev", RollForInitiativeClientApi.dmName());
        // Dev's rolled initiative is random, so the summary is cut after the Orc's part and the
        // rest is checked only as "Dev" plus a number.
        String dev = RollForInitiativeClientApi.summary().substring("Round 1: > Orc 40, ".length());
        assertTrue(dev.matches("Dev \\d+"), dev);
        RollForInitiativeClientApi.send("next");
        RollForInitiativeClientApi.send("jump"); // not an action: ignored
        // "jump" is ignored, so after the tick only "next" has acted and the turn has moved from
        // the Orc to Dev.
        host.tick();
        assertEquals("Round 1: Orc 40, > " + dev, RollForInitiativeClientApi.summary());
        // The strip starts at whoever is up: Dev (a face, drawn as nothing here), then the Orc's token.
        assertEquals(List.of(dev.substring(4), "O", "40", "Dev's turn – round 1", "in world: Dev (moved 0 ft)"), host.run("hud"));

        RollForInitiativeClientApi.toggleTracker();
        host.tick();
        // Hiding the strip leaves only the in-world line for Dev.
        assertEquals(List.of("in world: Dev (moved 0 ft)"), host.run("hud"));
        assertFalse(RollForInitiativeClientApi.trackerShown());
    }
}
