/*
 * Registers a fake character sheet with RollForInitiativeApi, then drives the tracker through
 * console commands to check that the sheet's campaign, name, initiative, status, checks and
 * companions reach the tracker and the client's entries. The static fields are the sheet's
 * storage: Sheets reads and writes them, and the tests change them directly. Sheets answers only
 * for the player named Dev and returns null or false for everyone else, so Bob and Cal are handled
 * by the tracker itself. Both tests share this static state and the one-time setup, so they rely
 * on what the other leaves behind.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.quavirex.rollforinitiative.api.CharacterProvider;
import net.quavirex.rollforinitiative.api.RollForInitiativeApi;
import net.quavirex.rollforinitiative.client.InitiativeClient;

/** Another mod's character sheets behind the tracker. */
class ApiTest extends HostTest {
    /**
     * Campaigns keyed by the player's name text; only setCampaign for Dev ever writes here.
     */
    static final Map<String, String> sheetCampaigns = new HashMap<>();
    /**
     * One line per roll() request, as "who expressions contexts", for example "Goblin [1d20+2]
     * [Dexterity check]".
     */
    static final List<String> sheetRolls = new ArrayList<>();
    /**
     * Replaced wholesale by setCompanions, so a test reads back exactly the array the tracker last
     * handed over.
     */
    static JsonArray sheetCompanions = new JsonArray();
    /**
     * Status reads hp on every call, so lowering it changes what the tracker sees next time it
     * asks; reloads counts calls of the reload listener.
     */
    static int hp = 12, reloads;

    /** Dev plays Aria from a character sheet; other players have none. */
    static class Sheets implements CharacterProvider {
        /**
         * An exact match on the displayed name: "Dev" is Aria and any other name has no sheet.
         */
        static boolean aria(ServerPlayer p) { return p.getName().getString().equals("Dev"); }
        @Override public String characterName(ServerPlayer p) { return aria(p) ? "Aria" : null; }
        @Override public String campaign(ServerPlayer p) { return sheetCampaigns.get(p.getName().getString()); }
        /**
         * Stores the campaign only for Dev and returns whether it did, so other players get false.
         */
        @Override public boolean setCampaign(ServerPlayer p, String c) {
            if (aria(p)) sheetCampaigns.put("Dev", c);
            return aria(p);
        }
        @Override public Integer dexterity(ServerPlayer p) { return aria(p) ? 18 : null; }
        @Override public Status status(ServerPlayer p) { return aria(p) ? new Status(hp, 12, "16") : null; }
        /**
         * Calls onTotal with 17 before returning, so the total reaches the tracker during the call
         * itself.
         */
        @Override public boolean rollInitiative(ServerPlayer p, IntConsumer onTotal) {
            if (aria(p)) onTotal.accept(17);
            return aria(p);
        }
        /**
         * Accepts every request from every player and records it, but never calls onTotal, so no
         * total comes back for these rolls.
         */
        @Override public boolean roll(ServerPlayer p, String who, List<String> expressions, List<String> contexts, IntConsumer onTotal) {
            sheetRolls.add(who + " " + expressions + " " + contexts);
            return true;
        }
        @Override public JsonArray companions(ServerPlayer p) { return aria(p) ? sheetCompanions : null; }
        @Override public boolean setCompanions(ServerPlayer p, JsonArray c) {
            if (aria(p)) sheetCompanions = c;
            return aria(p);
        }
    }

    /**
     * Runs once for the class: the provider and the listener stay registered for both tests.
     */
    @BeforeAll
    static void setUp() {
        RollForInitiativeApi.setCharacterProvider(new Sheets());
        RollForInitiativeApi.addReloadListener(() -> reloads++);
    }

    /**
     * Reads entry i of the client's entry array, which only shows what the server last sent.
     */
    static JsonObject clientEntry(int i) {
        return InitiativeClient.entries().get(i).getAsJsonObject();
    }

    @Test
    void theSheetNamesSeatsAndRollsTheCharacter() {
        ServerPlayer dev = host.player();
        // Dev's campaign is stored on the sheet, and campaignOf reports that same value.
        assertEquals(List.of("[Dev] You're now in campaign Sword."), host.run("/initiative campaign Sword"));
        assertEquals("Sword", sheetCampaigns.get("Dev"));
        assertEquals("Sword", RollForInitiativeApi.campaignOf(dev));
        RollForInitiativeApi.initiativeRolled(dev, 12); // no combat yet: nothing to join
        assertFalse(RollForInitiativeApi.isInFight(dev));
        assertEquals(List.of("[Dev] [Initiative] Combat started by Aria! Roll initiative."), host.run("/initiative start"));
        // The Orc is added at 17 to match the sheet's fixed roll of 17 and force a tie.
        host.run("/initiative add Orc 17");
        host.run("/initiative roll");
        assertTrue(RollForInitiativeApi.isInFight(dev));
        // The sheet's 17 ties with the Orc; the sheet's dexterity wins it.
        assertEquals(List.of("[Dev] Campaign Sword, round 1:", "[Dev] > 17  Aria", "[Dev]   17  Orc"), host.run("/initiative list"));
        // HP comes from the sheet's status, 12 at first.
        assertEquals(12, clientEntry(0).get("hp").getAsInt());
        assertFalse(clientEntry(0).has("ac")); // armor class is the DM's
        // The change reaches the client only after characterChanged and one tick; without the tick
        // the entry would still read 12.
        hp = 5;
        RollForInitiativeApi.characterChanged(dev);
        host.tick();
        assertEquals(5, clientEntry(0).get("hp").getAsInt());

        // Bob has no sheet, so initiativeRolled seats him under his own name at 30, ahead of
        // Aria's 17.
        host.run("as Bob");
        host.run("/initiative campaign Sword");
        RollForInitiativeApi.initiativeRolled(host.player(), 30);
        assertTrue(RollForInitiativeApi.isInFight(host.player()));
        assertEquals("[Bob] > 30  Bob", host.run("/initiative list").get(1));
        host.run("as Dev");
    }

    @Test
    void theSheetRollsChecksAndKeepsCompanions() {
        host.run("/initiative campaign Shield");
        host.run("/dm claim");
        host.run("/dm add Goblin");
        // The check prints nothing itself; the sheet gets the request, with the monster's name and
        // the expression 1d20+2.
        assertEquals(List.of(), host.run("/dm check Goblin dex"));
        assertEquals(List.of("Goblin [1d20+2] [Dexterity check]"), sheetRolls);

        // Adding a companion writes the roster to the sheet through setCompanions, so the name is
        // read back from sheetCompanions.
        host.run("/companion add Wolf");
        assertEquals("Wolf", sheetCompanions.get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(host.run("/companion list").get(0).startsWith("[Dev] Wolf (Wolf)"));

        host.run("as Bob");
        host.run("/initiative campaign Shield");
        host.run("as Cal"); // in campaign 1, so not told
        // Cleared so that only the tellCampaign lines are compared.
        told.clear();
        RollForInitiativeApi.tellCampaign(host.server(), "Shield", Component.literal("The bridge collapses!"));
        assertEquals(List.of("[Dev] The bridge collapses!", "[Bob] The bridge collapses!"), told);
        host.run("as Dev");
        // The count is 1 only if nothing else in this class triggered a reload.
        host.run("/dm reload");
        assertEquals(1, reloads);
    }
}
