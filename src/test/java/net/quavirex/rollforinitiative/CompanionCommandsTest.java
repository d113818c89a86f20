/*
 * Runs companion commands as different players through the console host and checks the chat lines
 * each returns. as(name, commands...) switches to that player and runs the commands in order.
 * Between them the tests cover the roster, summoning, dismissing and removing, following and
 * staying, name lookup, refusals, and dismissal on logout and server stop. Each test uses a fresh
 * player name, so one test's rosters do not leak into another.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Through the console host: the roster, summoning and following; names, mistakes, logout and stop. */
class CompanionCommandsTest extends HostTest {

    /**
     * Dev is DM for the whole class, which /dm companion give needs.
     */
    @BeforeAll
    static void setUp() {
        host.run("/dm claim");
    }

    /** The summoned mob of the player's companion with that name, or null. */
    static Mob mob(String name) {
        // Looks up the current player's roster entry by name, then its summoned mob by id; returns
        // null when the companion is not out. The name must be on the roster.
        return CompanionManager.mob(host.server(), CompanionManager.find(CompanionManager.list(host.player()), name).get("id").getAsString());
    }

    @Test
    void rosterTakesAddedAndGivenCompanions() {
        // A new companion is named after its monster and starts at full HP (Wolf 11, Zombie 22).
        assertEquals(List.of("[Alice] [Companion] New companion: Wolf. Summon it from the companion panel (sneak + right-click the Player Wand) or /companion summon."),
                as("Alice", "/companion add Wolf"));
        // A gift tells both the receiver and the DM.
        assertEquals(List.of("[Alice] [Companion] Dev gave you a companion: Zombie. Summon it from the companion panel (sneak + right-click the Player Wand) or /companion summon.",
                "[Dev] [Companion] Alice now has Zombie."), as("Dev", "/dm companion give Alice Zombie"));
        assertEquals(List.of("[Alice] Wolf (Wolf)  11/11 HP", "[Alice] Zombie (Zombie)  22/22 HP"), as("Alice", "/companion list"));
    }

    @Test
    void summonDismissRemove() {
        as("Bob", "/companion add Wolf", "/companion summon Wolf");
        Mob wolf = mob("Wolf");
        // It spawns within 3 blocks of its owner.
        assertTrue(wolf.position().distanceTo(host.player().position()) < 3, "summoned beside Bob");
        assertEquals(List.of("[Bob] Wolf (Wolf)  11/11 HP, out"), host.run("/companion list"));
        // Dismissing removes the mob from the world but keeps the roster entry; remove then
        // deletes the entry itself.
        assertEquals(List.of("[Bob] [Companion] Wolf is tucked away."), host.run("/companion dismiss Wolf"));
        assertTrue(wolf.isRemoved());
        assertEquals(List.of("[Bob] [Companion] Wolf is no longer your companion."), host.run("/companion remove Wolf"));
        assertEquals(0, CompanionManager.list(host.player()).size());
    }

    @Test
    void followStayAndTheWandOnABlock() {
        // After Dana moves 10 blocks and 40 ticks pass, a following wolf is back within 3 blocks.
        as("Dana", "/companion add Wolf", "/companion summon Wolf", "tp 10 0 0", "tick 40");
        Mob wolf = mob("Wolf");
        assertTrue(wolf.position().distanceTo(host.player().position()) <= 3, "follows Dana");
        as("Dana", "/companion stay Wolf", "tp 0 0 0", "tick 40");
        // A staying wolf keeps its place near x 10 after Dana returns to 0.
        assertTrue(wolf.getX() > 6, "stays");
        // Using the wand on the block at 4,0,-3 sends the wolf to that block's centre, 4.5,-2.5.
        as("Dana", "/companion follow Wolf", "hold rollforinitiative:player_wand", "look 4 0 -3", "use", "tick 60");
        assertTrue(wolf.position().distanceTo(new Vec3(4.5, 0, -2.5)) <= 1, "sent to the block: " + wolf.position());
        // After being sent to a block the wolf is listed as staying, although follow was set just
        // before.
        assertEquals(List.of("[Dana] Wolf (Wolf)  11/11 HP, out, staying"), host.run("/companion list"));
    }

    @Test
    void namesAreUniqueAndLookedUpByIdNameOrUniqueFragment() {
        // A repeated name gets " 2"; a quoted argument keeps its space.
        as("Gus", "/companion add Wolf", "/companion add Wolf", "/companion add \"Giant Spider\"");
        assertEquals(List.of("[Gus] Wolf (Wolf)  11/11 HP", "[Gus] Wolf 2 (Wolf)  11/11 HP", "[Gus] Giant Spider (Giant Spider)  26/26 HP"),
                host.run("/companion list"));
        host.run("/companion summon wolf"); // the exact name, not "Wolf 2" that contains it
        assertNotNull(mob("Wolf"));
        assertNull(mob("Wolf 2"));
        host.run("/companion summon spid"); // a fragment only one name has
        assertNotNull(mob("Giant Spider"));
        assertEquals(List.of("[Gus] You have no companion called olf."), host.run("/companion summon olf")); // two names have it
        // A companion can also be found by its stored id.
        String id = CompanionManager.find(CompanionManager.list(host.player()), "Wolf 2").get("id").getAsString();
        host.run("/companion summon " + id);
        assertNotNull(mob("Wolf 2"));
    }

    @Test
    void harmlessMistakesAreRefused() {
        assertEquals(List.of("[Hal] You have no companion called Rex."), as("Hal", "/companion summon Rex"));
        // An unknown mob id is refused before anything is added.
        assertEquals(List.of("[Hal] Unknown mob \"minecraft:nothing\". Use an id like minecraft:wolf."), host.run("/companion add Wolf minecraft:nothing"));
        assertEquals(List.of("[Dev] Unknown mob \"bogus\". Use an id like minecraft:wolf."), as("Dev", "/dm companion give Hal Wolf bogus"));
        // Turns off players adding their own companions; both the command and adopting with the
        // wand are then refused.
        as("Dev", "/dm companions players false");
        assertEquals(List.of("[Hal] The DM hands out companions in this campaign."), as("Hal", "/companion add Wolf"));
        // The spawn line ends with the new entity's id.
        String[] spawned = as("Hal", "spawn minecraft:wolf 2 0 2").get(0).split(" ");
        as("Hal", "hold rollforinitiative:player_wand");
        assertEquals(List.of("[Hal] The DM hands out companions in this campaign."), host.run("interact " + spawned[spawned.length - 1]));
        // Turns the setting back on so that later tests can add companions.
        as("Dev", "/dm companions players true");
        // Hal has nothing on the roster, because every attempt was refused.
        assertEquals(List.of("[Hal] No companions yet. Right-click a mob with the Player Wand, or /companion add <monster>."),
                as("Hal", "/companion list"));
    }

    @Test
    void companionsAreDismissedOnLogoutAndStop() {
        as("Ida", "/companion add Wolf", "/companion summon Wolf");
        Mob wolf = mob("Wolf");
        // Logging out dismisses the summoned mob within one tick.
        host.server().logout(host.player());
        host.tick();
        assertTrue(wolf.isRemoved());
        as("Jo", "/companion add Zombie", "/companion summon Zombie");
        Mob zombie = mob("Zombie");
        // Stopping the server removes summoned mobs too.
        host.stop();
        assertTrue(zombie.isRemoved());
        // A new host replaces the stopped one, with a line handler that ignores output; Jo's
        // roster has survived the restart.
        host = Main.start(line -> { });
        assertEquals(List.of("[Jo] Zombie (Zombie)  22/22 HP"), as("Jo", "/companion list"), "the roster is kept");
    }
}
