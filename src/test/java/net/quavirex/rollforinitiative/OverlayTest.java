/*
 * Checks the grid toggle key and the turn-start marker, whose label gives how far the current
 * combatant has moved since the turn began.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class OverlayTest extends HostTest {

    /**
     * Runs one line and returns the world labels the client then drew.
     */
    static List<String> labels(String line) {
        host.run(line);
        return Minecraft.getInstance().font.drawnInWorld;
    }

    @Test
    void theGridKeyTogglesTheGrid() {
        assertEquals(List.of("[Dev bar] Grid shown"), host.run("key key.rollforinitiative.grid"));
        assertEquals(List.of("[Dev bar] Grid hidden"), host.run("key key.rollforinitiative.grid"));
    }

    @Test
    void theTurnStartMarkerTellsHowFarItsCombatantMoved() {
        host.run("/dm claim");
        host.run("/initiative start");
        host.run("/initiative add Goblin 12");
        // The +30 bonus puts Dev's roll of at least 31 ahead of the Goblin's 12, so the marker
        // appears for Dev's turn.
        assertEquals(List.of("Dev (moved 0 ft)"), labels("/initiative roll 30"));
        assertEquals(List.of("Dev (moved 15 ft)"), labels("tp 3 0 2"));
        // 15 and 20 fit a move of 3 squares one way and 2 the other. The flat rule counts 3
        // squares. The alternating rule counts two diagonals as 3 squares, plus one straight step.
        assertEquals(List.of("Dev (moved 20 ft)"), labels("/dm diagonals alternating"));
        // shown on its combatant's turn only, unless set to always or hidden
        assertEquals(List.of(), labels("/initiative next"));
        assertEquals(List.of("Dev (moved 20 ft)"), labels("/dm marker Dev always"));
        assertEquals(List.of(), labels("/dm marker Dev hidden"));
        host.run("/dm marker Dev turn");
        // a new turn starts where they stand; a spectator's body stands in for them
        assertEquals(List.of("Dev (moved 0 ft)"), labels("/initiative next"));
        host.run("/initiative spectate");
        assertEquals(List.of("Dev (moved 0 ft)"), labels("tp 6 0 6"));
    }
}
