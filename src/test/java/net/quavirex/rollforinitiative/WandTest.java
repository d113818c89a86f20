/*
 * Checks the DM wand on the shared host. The tests cover linking, selecting, walking and unlinking
 * a mob through the DM screen, walking the selected or current monster by using the wand on
 * blocks, making a mob type default to a monster, refusing players other than the DM, and the old
 * dndsheets item id still giving the wand. Dev claims DM once for all tests. Before each test the
 * host switches back to Dev, stops sneaking, ends combat, closes any screen and puts the wand in
 * hand.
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

/** The DM wand on mobs and blocks, and its old item id. */
class WandTest extends HostTest {

    @BeforeAll
    static void setUp() {
        host.run("/dm claim");
    }

    @BeforeEach
    void fresh() {
        host.run("as Dev");
        host.run("sneak off");
        host.run("/initiative end");
        host.run("close");
        host.run("hold rollforinitiative:dm_wand");
    }

    static Mob spawn(String type, String at) {
        String line = host.run("spawn " + type + " " + at).get(0);
        // The entity id is the last word of the host's first reply line, looked up in the player's
        // level.
        return (Mob) host.player().level().getEntity(Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1)));
    }

    @Test
    void theWandLinksSelectsWalksAndRemovesAMob() {
        Mob zombie = spawn("minecraft:zombie", "2.5 0 4.5");
        host.run("interact " + zombie.getId());
        // Using the wand on an unlinked zombie opens the Monsters screen with Zombie preselected.
        // Button 8 links it.
        assertTrue(host.run("screen").containsAll(List.of("Monsters", "4.1 \"Zombie\" selected", "8. Button \"Link\" active visible")));
        host.run("click 8");
        assertTrue(zombie.isNoAi());
        assertEquals("Zombie", zombie.getCustomName().getString());
        // Linking takes away the zombie's AI and gives it the monster's name. A second use of the
        // wand on it shows its stats in the action bar and makes it glow as selected.
        assertEquals(List.of("[Dev bar] Zombie  22/22 HP  AC 8  - right-click a block with the wand to move it"),
                host.run("interact " + zombie.getId()));
        assertTrue(zombie.isCurrentlyGlowing());
        host.run("look 2.5 0 0.5");
        // The target is 4 blocks from the zombie's z of 4.5, which is 20 ft, so the zombie walks
        // its full speed and stands at z 0.5 after 30 ticks.
        assertEquals(List.of("[Dev bar] Zombie moves 20 ft. (speed 20 ft.)"), host.run("use"));
        host.run("tick 30");
        assertEquals(0.5, zombie.getZ(), 1e-6);
        host.run("sneak on");
        // Sneaking while using the wand on the zombie unlinks it: its AI and name go back, and it
        // stays alive.
        assertEquals("[Dev] [Initiative] Zombie leaves the fight.", host.run("interact " + zombie.getId()).get(0));
        assertFalse(zombie.isNoAi());
        assertFalse(zombie.hasCustomName());
        assertTrue(zombie.isAlive());
        host.run("use");
        assertEquals("DM Screen", host.run("screen").get(0));
    }

    @Test
    void blocksWalkTheSelectedOrCurrentMonsterAndReportUnreachableTargets() {
        host.run("look 4.5 0 4.5");
        host.run("/dm summon Goblin 2");
        List<InitiativeManager.Entry> order = InitiativeManager.encounter("1").entries;
        // Summoning puts two goblins into campaign 1's order. The second is selected, so it walks
        // instead of the first.
        Mob second = (Mob) host.server().overworld().getEntity(order.get(1).mob);
        host.run("interact " + second.getId());
        host.run("look 2.5 0 0.5");
        assertTrue(host.run("use").get(0).startsWith("[Dev bar] " + order.get(1).name + " moves "));
        host.run("/initiative next");
        host.run("/initiative next"); // round 2: the selection has lapsed, the current monster walks
        host.run("look 0.5 0 2.5");
        assertTrue(host.run("use").get(0).startsWith("[Dev bar] " + order.get(0).name + " moves "));
        host.run("tp 40 0 40");
        host.run("look 60.5 0 60.5");
        // After teleporting far off, the current goblin has no path to the new block, and that is
        // reported in the action bar.
        assertEquals(List.of("[Dev bar] " + order.get(0).name + " can't find a way there."), host.run("use"));
        host.run("look 40 60 41");
        host.run("use");
        assertEquals("DM Screen", host.run("screen").get(0)); // in the air
        // Dev is sent back to the origin so other tests start there.
        host.run("tp 0 0 0");
    }

    @Test
    void makeDefaultLinksAndRemembersTheChoice() {
        Mob spider = spawn("minecraft:spider", "0.5 0 3.5");
        host.run("interact " + spider.getId());
        assertTrue(host.run("screen").contains("4.6 \"Giant Spider\" selected"));
        host.run("click 4.7");
        // Picking row 4.7 (Imp) and then button 7 links the spider as an Imp and saves Imp as the
        // default for minecraft:spider. That is why the spider comes up preselected as Imp after
        // combat ends.
        assertEquals("[Dev] [DM] minecraft:spider now defaults to Imp.", host.run("click 7").get(0));
        assertEquals("Imp", spider.getCustomName().getString());
        host.run("/initiative end");
        host.run("interact " + spider.getId());
        assertTrue(host.run("screen").contains("4.7 \"Imp\" selected"));
    }

    @Test
    void onlyTheDmsWandWorks() {
        Mob wolf = spawn("minecraft:wolf", "1.5 0 1.5");
        host.run("as Alice");
        host.run("hold rollforinitiative:dm_wand");
        // Alice holds the wand but isn't the DM, so she is refused, and no screen is left open on
        // the client.
        assertEquals(List.of("[Alice] [DM] Only the DM of campaign 1 (Dev) can do that."), host.run("interact " + wolf.getId()));
        host.run("as Dev");
        assertEquals(null, Minecraft.getInstance().screen);
    }

    @Test
    void theOldItemIdGivesTheDmWand() {
        // The old id resolves to the same registered wand item.
        host.run("hold dndsheets:dm_wand");
        assertTrue(host.player().getMainHandItem().is(RfiItems.DM_WAND.get()));
        host.run("look 0 60 1");
        host.run("use");
        assertEquals("DM Screen", host.run("screen").get(0));
    }
}
