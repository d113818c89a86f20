/*
 * Runs companions through a fight that Dev, as DM, starts once with a Zombie summoned. The helpers
 * read the live encounter: order() lists "initiative name" lines, and turnOf advances turns as
 * Dev. The tests check how companions join on a roll, how they attack with the wand, how HP is
 * clamped, carried into the fight and downs them at 0, and how a companion set to the owner's turn
 * follows the owner's entry. The fight and the Zombie are shared by every test, so each uses its
 * own player and companion names.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.Mob;

/** Hit points clamped, carried into a fight and downed at 0; turns of their own or their owner's. */
class CompanionFightTest extends HostTest {

    /**
     * One fight and one Zombie for the whole class; Dev looks at 0,0,6 so the Zombie is placed
     * there.
     */
    @BeforeAll
    static void setUp() {
        host.run("/dm claim");
        host.run("/initiative start");
        host.run("look 0 0 6");
        host.run("/dm summon Zombie");
    }

    static InitiativeManager.Encounter fight() {
        // The encounter of whichever player is current.
        return InitiativeManager.encounterFor(host.player());
    }

    /** The order as "initiative name" lines. */
    static List<String> order() {
        return fight().entries.stream().map(x -> x.initiative + " " + x.name).toList();
    }

    /** The DM advances the turns until it is that combatant's. */
    static void turnOf(String name) {
        // The player is switched back afterwards, so the caller keeps its place.
        String current = host.player().getGameProfile().getName();
        host.run("as Dev");
        // Stops after 10 turns even if the name never comes up, so a missing combatant cannot loop
        // forever.
        for (int i = 0; i < 10 && !fight().current().name.equals(name); i++) host.run("/initiative next");
        host.run("as " + current);
    }

    @Test
    void companionsJoinOnTheRollAndAttackWithTheWand() {
        as("Alice", "/companion add Wolf", "/companion summon Wolf");
        // A companion that is out rolls its own initiative when its owner rolls.
        assertTrue(host.run("/initiative roll 5").stream().anyMatch(l -> l.matches("\\[Alice] \\[Initiative] Wolf joins the fight \\(initiative \\d+\\)\\.")));
        // The Zombie's entity id, looked up from its fight entry, for the interact command.
        int zombie = CombatMobs.find(host.server(), fight().byName("Zombie").mob).getId();
        List<String> told = as("Alice", "hold rollforinitiative:player_wand", "interact " + zombie);
        assertTrue(told.stream().anyMatch(l -> l.startsWith("[Alice] Wolf rolled a ") && l.contains("(Bite attack vs Zombie)")), told::toString);
        // The DM alone sees the hit or miss against the Zombie's AC 8.
        assertTrue(told.stream().anyMatch(l -> l.matches("\\[Dev] \\[DM] Wolf's Bite vs Zombie: \\d+ vs AC 8 - (HIT|MISS)")), told::toString);
        assertFalse(told.stream().anyMatch(l -> l.startsWith("[Alice] [DM]")), "the verdict is for the DM");
    }

    @Test
    void hpIsClampedOutOfAFightCarriedIntoOneAndDownsAtZero() {
        // Damage of 50 on a 13 HP skeleton stops at 0.
        as("Bob", "/companion add Skeleton", "/companion damage Skeleton 50");
        assertEquals(List.of("[Bob] Skeleton (Skeleton)  0/13 HP"), host.run("/companion list"));
        // Heal 100 caps at 13, and damage 4 leaves 9, which the fight entry takes over on joining.
        as("Bob", "/companion heal Skeleton 100", "/companion damage Skeleton 4", "/companion summon Skeleton", "/initiative roll 1");
        assertEquals(9, fight().byName("Skeleton").hp(), "carried into the fight");
        // Once in the fight, companion damage changes the fight entry: 9 - 3 = 6, and the roster
        // shows the same.
        host.run("/companion damage Skeleton 3");
        assertEquals(6, fight().byName("Skeleton").hp());
        assertEquals(List.of("[Bob] Skeleton (Skeleton)  6/13 HP, out"), host.run("/companion list"));
        Mob skeleton = CombatMobs.find(host.server(), fight().byName("Skeleton").mob);
        // Another 10 takes it from 6 to 0: the mob is removed, the entry leaves the fight, and the
        // roster keeps 0/13.
        assertTrue(host.run("/companion damage Skeleton 10").contains("[Bob] [Initiative] Skeleton drops to 0 HP and vanishes."));
        assertTrue(skeleton.isRemoved());
        assertEquals(null, fight().byName("Skeleton"));
        assertEquals(List.of("[Bob] Skeleton (Skeleton)  0/13 HP"), host.run("/companion list"));
    }

    /** The lines right after the owner's in the order are the followers', at the owner's initiative. */
    static void assertFollows(String owner, String... followers) {
        // Finds the owner's line and takes the next followers.length lines. Both sides are sorted,
        // so the followers' order among themselves is not checked, but each must sit at the
        // owner's initiative.
        int initiative = fight().byName(owner).initiative;
        List<String> order = order();
        int at = order.indexOf(initiative + " " + owner) + 1;
        assertEquals(Stream.of(followers).map(f -> initiative + " " + f).sorted().toList(),
                order.subList(at, at + followers.length).stream().sorted().toList(), order::toString);
    }

    @Test
    void aCompanionActsOnItsOwnTurnOrFollowsItsOwnersEntry() {
        as("Cara", "/companion add Bat", "/companion add \"Giant Spider\"");
        // Set before summoning, so the Bat joins directly after Cara instead of rolling.
        CompanionManager.setTurn(host.player(), "Bat", "owner");
        as("Cara", "/companion summon Bat", "/companion summon Giant Spider");
        assertTrue(host.run("/initiative roll 2").contains("[Cara] [Initiative] Bat joins the fight, acting right after Cara."));
        assertFollows("Cara", "Bat");
        // Rerolling Cara to 30 moves the Bat with her.
        host.run("/initiative roll 30");
        assertFollows("Cara", "Bat");
        // The wand moves the selected Giant Spider on its own turn only, then on Cara's once it follows her.
        as("Cara", "hold rollforinitiative:player_wand", "look 3 0 3");
        // On the Zombie's turn neither Cara nor her companions may move.
        turnOf("Zombie");
        assertEquals(List.of("[Cara bar] It isn't your turn or your companion's."), host.run("use"));
        turnOf("Giant Spider");
        assertTrue(host.run("use").get(0).matches("\\[Cara bar] Giant Spider moves \\d+ ft\\."));
        // Switching the spider to the owner's turn moves its entry to follow Cara, and from then
        // on it moves on Cara's turn.
        CompanionManager.setTurn(host.player(), "Giant Spider", "owner");
        assertFollows("Cara", "Bat", "Giant Spider");
        host.run("look 5 0 5");
        turnOf("Cara");
        assertTrue(host.run("use").get(0).matches("\\[Cara bar] Giant Spider moves \\d+ ft\\."));
    }
}
