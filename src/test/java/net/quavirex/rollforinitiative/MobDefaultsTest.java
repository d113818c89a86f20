/*
 * Sets, shows, rejects and clears per-mob default monsters through /dm default, then restarts to
 * check the saved file is read back and that a spawned mob's DM screen starts on its default. It
 * boots its own host rather than the shared one because it stops and restarts it.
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

/** /dm default, kept in <world>/rollforinitiative/mob_defaults.json across a restart. */
class MobDefaultsTest {
    @TempDir
    static Path gameDir;

    @Test
    void defaultsAreSetShownClearedAndReadBack() throws Exception {
        System.setProperty("gamedir", gameDir.toString());
        Main host = Main.start(line -> { });
        host.run("/dm claim");
        // A bare id gets the minecraft namespace.
        assertEquals(List.of("[Dev] [DM] minecraft:zombie has no default (the built-in guess is Zombie)."),
                host.run("/dm default zombie"));
        assertEquals(List.of("[Dev] [DM] minecraft:zombie now defaults to Giant Spider."),
                host.run("/dm default minecraft:zombie \"Giant Spider\""));
        host.run("/dm default minecraft:spider Imp");
        // Unknown monster names and unknown mob ids are each refused with their own message.
        assertEquals(List.of("[Dev] [DM] There's no monster called Orc."), host.run("/dm default minecraft:spider Orc"));
        assertEquals(List.of("[Dev] [DM] There's no mob called minecraft:nothing."), host.run("/dm default minecraft:nothing Imp"));
        assertEquals(List.of("[Dev] [DM] minecraft:spider is back to the built-in guess."),
                host.run("/dm default minecraft:spider clear"));
        assertTrue(Files.readString(gameDir.resolve("world/rollforinitiative/mob_defaults.json")).contains("\"minecraft:zombie\": \"Giant Spider\""));
        host.stop();

        host = Main.start(line -> { });
        // Spider was cleared before the stop, so only zombie comes back.
        assertEquals(List.of("[Dev] [DM] Mob defaults:", "[Dev]   minecraft:zombie -> Giant Spider"), host.run("/dm default"));
        host.run("hold rollforinitiative:dm_wand");
        String spawned = host.run("spawn minecraft:zombie 2 0 2").get(0);
        // The spawned entity's id is the last word of the spawn output.
        host.run("interact " + spawned.substring(spawned.lastIndexOf(' ') + 1));
        assertTrue(host.run("screen").contains("4.6 \"Giant Spider\" selected"));
        host.run("as Alice");
        // The DM claim outlived the restart: Alice is refused and Dev is still named as DM.
        assertEquals(List.of("[Alice] [DM] Only the DM of campaign 1 (Dev) can do that."), host.run("/dm default"));
    }
}
