/*
 * Checks how monsters summoned into a fight are tied to their mobs. They are held in place without
 * AI. Player hits are rolled through the character provider against armor class and reported to
 * the DM. A death or a split changes the turn order, and the DM wand walks them over ticks. Every
 * test starts from an ended fight, with Dev as DM looking at (4.5, 0, 4.5).
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.quavirex.rollforinitiative.api.CharacterProvider;
import net.quavirex.rollforinitiative.api.RollForInitiativeApi;

/** Linked mobs held still, hit by players, dying, splitting, walking and flying. */
class MobLinkTest extends HostTest {

    @BeforeAll
    static void setUp() {
        // Another mod's character sheet: every hit is a Longsword attack totalling 15.
        RollForInitiativeApi.setCharacterProvider(new CharacterProvider() {
            @Override
            public void rollOnHit(ServerPlayer player, String target, AttackRolled rolled) {
                // Replaces any real attack roll, so every report below reads 15.
                rolled.rolled("Longsword", 15);
            }
        });
    }

    @BeforeEach
    void freshFight() {
        host.run("as Dev");
        host.run("/dm claim");
        host.run("/initiative end");
        host.run("look 4.5 0 4.5");
    }

    static List<Mob> mobs(String name) {
        // Matches by name prefix, so "Ochre Jelly" also finds "Ochre Jelly 2".
        return host.player().serverLevel().entities().stream().filter(e -> e instanceof Mob m
                && m.hasCustomName() && m.getCustomName().getString().startsWith(name)).map(e -> (Mob) e).toList();
    }

    @Test
    void aPlayersHitRollsAgainstTheArmorClassForTheDm() {
        host.run("/dm summon Goblin");
        host.run("/dm summon Zombie");
        Mob goblin = mobs("Goblin").get(0);
        // After 30 ticks the goblin has neither moved nor gained its AI back.
        host.run("tick 30");
        assertTrue(goblin.isNoAi());
        assertEquals(4.5, goblin.getX(), 1e-6);
        host.run("as Alice");
        // The report reaches Dev as DM, not Alice, and the hit leaves the goblin alive.
        assertEquals(List.of("[Dev] [DM] Alice's Longsword: 15 vs AC 15 - HIT"), host.run("hit " + goblin.getId()));
        assertTrue(goblin.isAlive());
        host.run("tick 20");
        assertEquals(List.of("[Dev] [DM] Alice's Longsword: 15 vs AC 8 - HIT"),
                host.run("hit " + mobs("Zombie").get(0).getId()));
        host.run("as Dev");
        host.run("hold rollforinitiative:dm_wand");
        assertEquals(List.of(), host.run("hit " + goblin.getId())); // the wand's hit does nothing
    }

    @Test
    void aDeathLeavesTheFight() {
        host.run("/dm summon Goblin");
        mobs("Goblin").get(0).kill();
        // One tick is enough for the dead goblin to be dropped, leaving an empty round.
        host.tick();
        assertEquals(List.of("[Dev] Campaign 1, round 1:", "[Dev]   (nobody yet - roll initiative)"),
                host.run("/initiative list"));
    }

    @Test
    void slimeSplitsJoinOrAreCancelled() {
        host.run("/dm splits true");
        host.run("/dm summon \"Ochre Jelly\"");
        // With splits on, 45 damage splits the jelly into two entries of 22 HP, each with its own
        // mob held without AI.
        host.run("/dm damage \"Ochre Jelly\" 45");
        List<String> list = host.run("/initiative list");
        // The header plus the two halves.
        assertEquals(3, list.size());
        assertTrue(list.stream().anyMatch(l -> l.endsWith("Ochre Jelly  (22/22 HP, AC 8)")), list.toString());
        assertTrue(list.stream().anyMatch(l -> l.endsWith("Ochre Jelly 2  (22/22 HP, AC 8)")), list.toString());
        assertEquals(2, mobs("Ochre Jelly").size());
        assertTrue(mobs("Ochre Jelly").get(0).isNoAi());

        host.run("/initiative end");
        host.run("/dm splits false");
        host.run("/dm summon \"Ochre Jelly\"");
        // With splits off, the same damage removes the jelly and its mob outright.
        host.run("/dm damage \"Ochre Jelly\" 45");
        assertEquals(List.of("[Dev] Campaign 1, round 1:", "[Dev]   (nobody yet - roll initiative)"),
                host.run("/initiative list"));
        assertEquals(List.of(), mobs("Ochre Jelly"));
    }

    @Test
    void walksAdvanceOnTicks() {
        host.run("/dm summon Imp");
        Mob imp = mobs("Imp").get(0);
        host.run("hold rollforinitiative:dm_wand");
        host.run("look 4.5 0 0.5");
        // (4.5, 0, 4.5) to (4.5, 0, 0.5) is 4 squares, 20 ft, within the Imp's walking speed.
        assertEquals(List.of("[Dev bar] Imp moves 20 ft. (speed 20 ft., fly 40 ft.)"), host.run("use"));
        // 40 ticks are enough for the Imp to reach the target square's center.
        host.run("tick 40");
        assertEquals(4.5, imp.getX(), 1e-6);
        assertEquals(0.5, imp.getZ(), 1e-6);
    }
}
