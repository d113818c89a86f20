/*
 * Turns on the Polyhedrals integration through the mods property. Virtual dice report at once,
 * while physical dice report nothing when thrown, land twenty ticks later, and only then update
 * the turn order. It also checks that an action's attack and damage rolls land in order, and that
 * a roll group from an unknown thrower is ignored.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.geryu.polyhedrals.api.PhysicalRollGroupEvent;
import net.minecraft.client.main.Main;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.quavirex.rollforinitiative.network.DmActionMessage;

/** With the Polyhedrals replacement on: physical dice land 20 ticks after the throw. */
class PolyhedralsTest {
    @TempDir
    static Path gameDir;

    @Test
    void physicalThrowsAreToldWhenTheyLandAndFeedTheOrder() {
        System.setProperty("gamedir", gameDir.toString());
        System.setProperty("mods", "polyhedrals");
        Main host = Main.start(line -> { });
        host.run("/initiative start");
        host.run("/initiative add Orc 20");
        assertEquals(List.of("[Dev] Your rolls are virtual now."), host.run("/initiative dice virtual"));
        // Virtual rolls print straight away: the total, then the die and the -20 bonus.
        assertTrue(host.run("/initiative roll -20").get(0).matches("\\[Dev] Dev rolled a -?\\d+ = \\d+\\[\\d+] - 20 \\(Initiative\\)"));
        List<String> before = host.run("/initiative list");
        assertEquals(3, before.size());

        assertEquals(List.of("[Dev] Your rolls throw physical dice now."), host.run("/initiative dice physical"));
        assertEquals(List.of(), host.run("/initiative roll 30"));
        host.run("tick 18");
        List<String> landing = host.run("/initiative list"); // 19 ticks on, then the 20th lands them
        // The list printed on landing still shows the old order; the landing message follows it.
        assertEquals(before, landing.subList(0, 3));
        Matcher m = Pattern.compile("\\[Dev] Dev rolled (\\d+) \\(1d20\\+30: \\[(\\d+)]\\) - Initiative( Critical!| Critical fail!)?")
                .matcher(landing.get(3));
        assertTrue(m.matches(), landing.get(3));
        // The total is the die face plus the 30 bonus.
        assertEquals(Integer.parseInt(m.group(2)) + 30, Integer.parseInt(m.group(1)));
        // At 31 or more, Dev now leads the Orc's 20.
        assertEquals(List.of("[Dev] Campaign 1, round 1:", "[Dev] > " + m.group(1) + "  Dev", "[Dev]   20  Orc"),
                host.run("/initiative list"));

        // An attack and its damage are told in the order they were asked for.
        host.run("/dm claim");
        host.run("/dm add Goblin");
        // The Goblin's encounter id addresses the DM roll action; index 0 picks its Scimitar.
        String goblin = InitiativeManager.encounter("1").byName("Goblin").id;
        PacketDistributor.sendToServer(new DmActionMessage("{\"action\":\"roll\",\"id\":\"" + goblin + "\",\"index\":0}"));
        // Someone else's dice are none of ours.
        NeoForge.EVENT_BUS.post(new PhysicalRollGroupEvent(UUID.randomUUID(), new PhysicalRollGroupEvent.Result(List.of(20), 20)));
        host.run("tick 19");
        // Both rolls land on the twentieth tick after the request.
        List<String> told = host.run("tick 1");
        assertEquals(2, told.size(), told.toString());
        assertTrue(told.get(0).matches("\\[Dev] Goblin rolled \\d+ \\(1d20\\+4: \\[\\d+]\\) - Scimitar attack.*"), told.toString());
        assertTrue(told.get(1).matches("\\[Dev] Goblin rolled \\d+ \\(1d6\\+2: \\[\\d+]\\) - Scimitar \\(slashing\\)"), told.toString());
    }
}
