package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;

/** The /dm commands. */
class DmCommandsTest extends HostTest {

    @BeforeAll
    static void setUp() {
        // Alice logs in once, so she is online to hear what is told to the campaign.
        host.run("as Alice");
        host.run("as Dev");
    }

    @BeforeEach
    void fresh() {
        // Each test starts as Dev, DM of campaign 1 with no fight, aiming at (4.5, 0, 4.5).
        host.run("as Dev");
        host.run("/dm claim");
        host.run("/initiative end");
        host.run("look 4.5 0 4.5");
    }

    static List<Mob> mobs() {
        return host.player().serverLevel().entities().stream().filter(e -> e instanceof Mob).map(e -> (Mob) e).toList();
    }

    @Test
    void claimAndRelease() {
        host.run("/dm release");
        host.run("as Alice");
        assertEquals(List.of("[Dev] [DM] Alice is now the DM of campaign 1.", "[Alice] [DM] Alice is now the DM of campaign 1."),
                host.run("/dm claim"));
        host.run("as Dev");
        assertEquals("[Dev] [DM] Dev is now the DM of campaign 1.", host.run("/dm claim").get(0)); // an op takes over
        // Claiming hands the DM wand to the new DM.
        assertTrue(host.player().getInventory().hasAnyMatching(s -> s.is(RfiItems.DM_WAND.get())));
        host.run("as Alice");
        assertEquals(List.of("[Alice] [DM] Dev is already the DM of campaign 1. They can /dm release, or an op can take over."),
                host.run("/dm claim"));
        assertEquals(List.of("[Alice] [DM] You aren't the DM of campaign 1."), host.run("/dm release"));
        assertEquals(List.of("[Alice] [DM] Only the DM of campaign 1 (Dev) can do that."), host.run("/dm wand"));
    }

    @Test
    void summonSpawnsHeldNamedMobsWhereTheDmAims() {
        host.run("/dm summon Zombie 2");
        List<Mob> zombies = mobs().stream().filter(m -> m instanceof Zombie).toList();
        assertEquals(2, zombies.size());
        // Repeated names are numbered from the second on.
        assertEquals(List.of("Zombie", "Zombie 2"), zombies.stream().map(m -> m.getCustomName().getString()).toList());
        // Summoned mobs have no AI and land within 3 blocks of the aim point.
        assertTrue(zombies.stream().allMatch(m -> m.isNoAi() && m.position().distanceTo(new net.minecraft.world.phys.Vec3(4.5, 0, 4.5)) < 3));
        // The list shows a header plus one row per zombie.
        assertEquals(3, host.run("/initiative list").size());
        assertEquals(List.of("[Dev] [DM] No monster called \"Orc\". Check the spelling or pick one on the DM screen."),
                host.run("/dm summon Orc"));
    }

    @Test
    void addPutsRowsWithoutMobs() {
        // Add makes only initiative rows, with no mobs in the world.
        host.run("/dm add Wolf 2");
        assertEquals(3, host.run("/initiative list").size());
        assertEquals(List.of(), mobs());
    }

    @Test
    void damageAndHealAreClampedAndToldPerShowHp() {
        // With showhp off, damage and healing are told only to the DM, under the [DM] tag.
        host.run("/dm showhp false");
        host.run("/dm summon Goblin");
        Entity goblin = mobs().get(0);
        assertEquals(List.of("[Dev] [DM] Goblin takes 3 damage (7 -> 4 HP)"), host.run("/dm damage Goblin 3"));
        // Healing 9 from 4 stops at the maximum of 7.
        assertEquals(List.of("[Dev] [DM] Goblin heals 9 (4 -> 7 HP)"), host.run("/dm heal Goblin 9"));
        host.run("/dm showhp true");
        // The name matches regardless of case. With showhp on, everyone in the campaign hears it,
        // without the [DM] tag.
        assertEquals(List.of("[Dev] Goblin takes 2 damage (7 -> 5 HP)", "[Alice] Goblin takes 2 damage (7 -> 5 HP)"),
                host.run("/dm damage goblin 2"));
        assertEquals(List.of("[Dev] [DM] Nobody by that name in the fight."), host.run("/dm damage Orc 2"));
        host.run("as Alice");
        assertEquals(List.of("[Alice] [DM] Only the DM of campaign 1 (Dev) can do that."), host.run("/dm damage Goblin 1"));
        host.run("as Dev");
        // Damage past 0 kills the mob and empties its row from the order.
        assertEquals(List.of("[Dev] [Initiative] Goblin falls!", "[Alice] [Initiative] Goblin falls!"),
                host.run("/dm damage Goblin 50"));
        assertFalse(goblin.isAlive());
        assertEquals(List.of("[Dev] Campaign 1, round 1:", "[Dev]   (nobody yet - roll initiative)"), host.run("/initiative list"));
    }

    static void rolls(String command, String... labels) {
        List<String> told = host.run(command).stream().filter(l -> l.startsWith("[Dev]")).toList();
        assertEquals(labels.length, told.size(), told.toString());
        for (String label : labels) // "all" rolls in initiative order, which the dice decide
            assertTrue(told.stream().anyMatch(l -> l.matches("\\[Dev] " + label)), told + " !~ " + label);
    }

    @Test
    void checksAndSavesRollFromTheStatBlock() {
        host.run("/dm add Goblin");
        host.run("/dm add \"Adult Red Dragon\"");
        rolls("/dm check Goblin stealth", "Goblin rolled a .* \\+ 6 \\(Stealth check\\)"); // listed
        // Intimidation is not in the stat block, so it rolls off the Charisma modifier of -1.
        rolls("/dm check Goblin intimidation", "Goblin rolled a .* - 1 \\(Intimidation check\\)"); // off Charisma
        rolls("/dm check Goblin \"Sleight of Hand\"", "Goblin rolled a .* \\+ 2 \\(Sleight of hand check\\)");
        rolls("/dm check goblin dexterity", "Goblin rolled a .* \\+ 2 \\(Dexterity check\\)");
        // "all" rolls once for each monster in the fight.
        rolls("/dm save all con", "Adult Red Dragon rolled a .* \\+ 13 \\(Constitution saving throw\\)",
                "Goblin rolled a .* \\+ 0 \\(Constitution saving throw\\)");
        rolls("/dm save \"Adult Red Dragon\" str", "Adult Red Dragon rolled a .* \\+ 8 \\(Strength saving throw\\)");
        assertEquals(List.of("[Dev] [DM] There's no skill called juggling."), host.run("/dm check Goblin juggling"));
        assertEquals(List.of("[Dev] [DM] Saving throws are str, dex, con, int, wis or cha."), host.run("/dm save Goblin stealth"));
        assertEquals(List.of("[Dev] [DM] No monster called Orc in the fight."), host.run("/dm check Orc str"));
    }

    @Test
    void campaignSettings() {
        host.run("/dm add Goblin");
        assertEquals(List.of("[Dev] [DM] Goblin's turn-start marker: always."), host.run("/dm marker Goblin always"));
        assertEquals(List.of("[Dev] [DM] Nobody by that name in the fight."), host.run("/dm marker Orc hidden"));
        host.run("/dm splits false");
        host.run("/dm diagonals alternating");
        host.run("/dm spectaterange 0");
        host.run("/dm companions players false");
        host.run("/dm showhp true");
        InitiativeManager.Campaign c = InitiativeManager.campaign("1");
        // The order here matches the order of the commands above.
        assertEquals(List.of(false, true, 0, false, true),
                List.of(c.splitsJoin, c.alternatingDiagonals, c.spectateRange, c.playersAddCompanions, c.showMonsterHp));
        assertEquals("always", InitiativeManager.encounter("1").entries.get(0).marker);
        host.run("as Alice");
        assertEquals(List.of("[Alice] [DM] Only the DM of campaign 1 (Dev) can do that."), host.run("/dm splits true"));
        // With showhp on, other players see the monster's HP in the list.
        assertEquals("[Alice] > " + InitiativeManager.encounter("1").entries.get(0).initiative + "  Goblin  (7/7 HP)",
                host.run("/initiative list").get(1));
        host.run("as Dev");
        // The defaults are restored, since the campaign's settings outlive this test.
        host.run("/dm splits true");
        host.run("/dm diagonals 5ft");
        host.run("/dm spectaterange 45");
    }
}
