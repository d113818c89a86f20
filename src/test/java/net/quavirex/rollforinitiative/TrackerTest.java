/*
 * Plays initiative commands as several named players against the shared host and checks the chat
 * each player sees. The tests cover rounds and turns in both directions, rolled initiative with a
 * saved bonus and companions, NPCs joining and leaving, monster stats by viewer, separate
 * campaigns, and the sort of an Encounter. The run helper switches the acting player with an "as"
 * line before each command and returns only the output of the last command. The only helper
 * narrows that output to one player's lines. Each test first joins its own campaign, so combat
 * from one test doesn't show in another.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.quavirex.rollforinitiative.InitiativeManager.Encounter;
import net.quavirex.rollforinitiative.InitiativeManager.Entry;
import net.quavirex.rollforinitiative.client.InitiativeClient;

/** Each test plays at its own table (campaign), so they don't meet. */
class TrackerTest extends HostTest {

    /** Runs the lines, each as the named player ("Dev: /initiative start"); returns what the last printed. */
    static List<String> run(String... lines) {
        // out is replaced on each pass, so output from earlier lines is dropped, and no lines
        // gives the empty list. For "Dev: /initiative start" the speaker is "Dev" (text before the
        // first colon) and the command starts two characters past the colon.
        List<String> out = List.of();
        for (String l : lines) {
            host.run("as " + l.substring(0, l.indexOf(':')));
            out = host.run(l.substring(l.indexOf(':') + 2));
        }
        return out;
    }

    static List<String> only(String who, List<String> lines) {
        // The host prefixes each line with its reader's name in brackets, so "[Ann] " keeps Ann's
        // lines only.
        return lines.stream().filter(l -> l.startsWith("[" + who + "] ")).toList();
    }

    @Test
    void aCombatRunsItsRoundsAndTurnsBothWays() {
        run("Dev: /initiative campaign t1", "Ann: /initiative campaign t1");
        assertEquals(List.of("[Dev] [Initiative] There's no combat with anyone in it. Start combat and roll initiative first."),
                run("Dev: /initiative next"));
        assertEquals(List.of("[Dev] [Initiative] Combat started by Dev! Roll initiative.",
                "[Ann] [Initiative] Combat started by Dev! Roll initiative."), run("Dev: /initiative start"));
        // The order is Orc 60, Dev 30, Goblin 5 with the Orc at the top, and the first next moves
        // the turn to Dev. Dev teleports first so that next records where the turn started.
        run("Dev: /initiative add Orc 60", "Dev: /initiative roll 30", "Dev: /initiative add Goblin 5", "Dev: tp 7 0 3");
        assertEquals(List.of("[Dev] [Initiative] Round 1: Dev's turn.", "[Ann] [Initiative] Round 1: Dev's turn."),
                run("Dev: /initiative next"));
        // Where Dev's turn started goes to the client with the order.
        assertEquals("[7,0,3]", InitiativeClient.entries().get(1).getAsJsonObject().get("start").toString());
        List<String> told = new ArrayList<>();
        // Trace from Dev: next goes to Goblin, then to Orc in round 2. The four prevs go to Goblin
        // back in round 1, then Dev, then Orc, and finally wrap to the Goblin while still in round
        // 1.
        for (String step : List.of("next", "next", "prev", "prev", "prev", "prev"))
            told.addAll(only("Ann", run("Dev: /initiative " + step)));
        assertEquals(List.of("Round 1: Goblin's turn.", "Round 2: Orc's turn.", "Round 1: Goblin's turn.",
                "Round 1: Dev's turn.", "Round 1: Orc's turn.", "Round 1: Goblin's turn."),
                told.stream().map(l -> l.substring("[Ann] [Initiative] ".length())).toList());
        assertEquals(List.of("[Dev] [Initiative] Combat is over.", "[Ann] [Initiative] Combat is over."), run("Dev: /initiative end"));
        assertEquals(List.of("[Ann] No combat in campaign t1."), run("Ann: /initiative list"));
    }

    @Test
    void rolledInitiativeKeepsTheBonusAndBringsCompanions() {
        run("Dev: /initiative campaign t2", "Ann: /initiative campaign t2", "Ann: /companion add Wolf", "Ann: /companion summon Wolf");
        // The bound is checked when the argument is parsed, so 31 is refused even before any
        // combat starts.
        assertTrue(run("Dev: /initiative roll 31").get(0).startsWith("[Dev] Integer must not be more than 30"));
        run("Dev: /initiative start");
        // Group 1 is the total and group 2 the die, which must appear again inside the brackets.
        // The +30 bonus is fixed in the pattern.
        Pattern rolled = Pattern.compile("\\[Dev] Dev rolled a (\\d+) = (\\d+)\\[\\2] \\+ 30 \\(Initiative\\)");
        assertTrue(rolled.matcher(run("Dev: /initiative roll 30").get(0)).matches());
        // A bare roll reuses the saved +30, so the same pattern must match.
        Matcher again = rolled.matcher(only("Dev", run("Dev: /initiative roll")).get(0)); // the saved bonus
        assertTrue(again.matches());
        List<String> list = run("Ann: /initiative roll -20", "Ann: /initiative list");
        // Dev's total from the second roll leads the list. The Wolf, summoned before combat
        // started, is seated next, above Ann with her -20.
        assertEquals(List.of("[Ann] Campaign t2, round 1:", "[Ann] > " + again.group(1) + "  Dev"), list.subList(0, 2));
        assertTrue(list.get(2).endsWith("  Wolf  (11/11 HP)"), list.toString()); // a companion's HP always shows
        // With a -20 bonus Ann's total can be negative, hence the optional minus.
        assertTrue(list.get(3).matches("\\[Ann]   -?\\d+  Ann"), list.toString());
        // Rolling again mid-fight leaves the turn with whoever holds it.
        assertEquals(List.of("[Ann] [Initiative] Round 1: Wolf's turn."), only("Ann", run("Dev: /initiative next")));
        run("Dev: /initiative roll");
        // After Dev rerolls, the turn marker is still on the second row, where the Wolf stood.
        assertTrue(run("Ann: /initiative list").get(2).startsWith("[Ann] > "));
    }

    @Test
    void npcsJoinLeaveAndTheTurnStaysPut() {
        run("Dev: /initiative campaign t3");
        // NPCs can only be added once combat has started.
        assertEquals(List.of("[Dev] Start combat first: /initiative start"), run("Dev: /initiative add Goblin 12"));
        // Abe and Goblin tie on 12 and are ordered by name, giving Orc 15, Abe 12, Goblin 12. The
        // first next reaches Abe and the second reaches Goblin.
        run("Dev: /initiative start", "Dev: /initiative add Goblin 12", "Dev: /initiative add Orc 15",
                "Dev: /initiative add Abe 12", "Dev: /initiative next");
        assertEquals(List.of("[Dev] [Initiative] Round 1: Goblin's turn."), run("Dev: /initiative next"));
        // Names match regardless of case. "orc" removes the Orc, and "goblin 3" resets the
        // existing Goblin to 3 instead of adding a second. The turn follows the Goblin down to the
        // bottom.
        run("Dev: /initiative add Troll 20", "Dev: /initiative remove orc", "Dev: /initiative add goblin 3");
        assertEquals(List.of("[Dev] Nobody by that name in the initiative order."), run("Dev: /initiative remove Bugbear"));
        assertEquals(List.of("[Dev] Campaign t3, round 1:", "[Dev]   20  Troll", "[Dev]   12  Abe", "[Dev] > 3  Goblin"),
                run("Dev: /initiative list"));
    }

    @Test
    void monsterHitPointsShowPerTheCampaignAndArmorClassToTheDm() {
        run("Dev: /initiative campaign t4", "Bea: /initiative campaign t4");
        assertEquals(List.of("[Bea] No combat in campaign t4."), run("Bea: /initiative list"));
        run("Dev: /dm claim", "Dev: /dm add Goblin");
        // A monster the DM adds shows HP and AC to the DM. Bea sees neither until showhp is turned
        // on, and then she sees only HP.
        assertTrue(run("Dev: /initiative list").get(1).endsWith("  Goblin  (7/7 HP, AC 15)"));
        assertTrue(run("Bea: /initiative list").get(1).matches("\\[Bea] > \\d+  Goblin"));
        run("Dev: /dm showhp true");
        assertTrue(run("Bea: /initiative list").get(1).endsWith("  Goblin  (7/7 HP)"));
    }

    @Test
    void eachCampaignHasItsOwnCombatAndDm() {
        run("Dev: /initiative campaign t5", "Dev: /dm claim");
        // Cal has joined no campaign, so he is reported in campaign 1.
        assertEquals(List.of("[Cal] You're in campaign 1."), run("Cal: /initiative campaign"));
        assertEquals(List.of("[Cal] You're now in campaign t5x."), run("Cal: /initiative campaign t5x"));
        assertEquals(List.of("[Cal] [Initiative] Combat started by Cal! Roll initiative."), run("Cal: /initiative start"));
        assertEquals(List.of("[Cal] [DM] Cal is now the DM of campaign t5x."), run("Cal: /dm claim"));
        run("Cal: /initiative add Troll 4");
        // Cal's combat in t5x doesn't reach Dev's campaign t5.
        assertEquals(List.of("[Dev] No combat in campaign t5."), run("Dev: /initiative list"));
        run("Dev: /initiative start", "Dev: /initiative add Elf 9");
        assertEquals(List.of("[Cal] Campaign t5x, round 1:", "[Cal] > 4  Troll"), run("Cal: /initiative list"));
        // Cal's claim in t5x leaves Dev as DM of t5.
        assertEquals("Dev", InitiativeManager.campaign("t5").dmName);
    }

    @Test
    void theSortBreaksTiesSeatsFollowersAndKeepsTheTurn() {
        // Top (18) comes first. Zed, Amy and Bob tie on 10: Zed's higher fourth value (14 over 12)
        // puts him first, and Amy comes before Bob by name. Pet follows "c" (Bob), so it is seated
        // right after Bob despite its 25.
        Encounter e = new Encounter("sort");
        Entry pet = new Entry("d", "Pet", 25, 0, null);
        pet.follows = "c";
        e.entries.addAll(List.of(new Entry("a", "Zed", 10, 14, null), new Entry("b", "Amy", 10, 12, null),
                new Entry("c", "Bob", 10, 12, null), pet, new Entry("e", "Top", 18, 0, null)));
        e.sort();
        assertEquals(List.of("Top", "Zed", "Amy", "Bob", "Pet"), e.entries.stream().map(x -> x.name).toList());
        e.entries.add(new Entry("f", "New", 30, 0, null));
        // New (30) goes to the top. Because the encounter hasn't begun, the turn stays at index 0,
        // which is now New.
        e.sort(); // not begun: the turn stays at the top
        assertEquals("New", e.current().name);
        // Index 3 is Amy in New, Top, Zed, Amy, Bob, Pet. Fast (40) joins above everyone, and the
        // sort moves the turn to index 4 so that Amy keeps it.
        e.begun = true;
        e.turn = 3;
        e.entries.add(new Entry("g", "Fast", 40, 0, null));
        e.sort();
        assertEquals("Amy", e.current().name);
    }
}
