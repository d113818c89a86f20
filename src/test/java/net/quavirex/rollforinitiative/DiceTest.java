/*
 * Checks Dice: normalizing notation or refusing it with null, the terms and totals of a roll, the
 * pretty readout, the cap on the number of dice, and the fallback of total. Dice with one side
 * make every total predictable.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DiceTest {
    @Test
    void notationIsNormalizedOrRefused() {
        // Spaces are dropped and D becomes d; the order of the terms is kept.
        assertEquals("1d20+5", Dice.normalize(" 1D20 + 5 "));
        assertEquals("d20", Dice.normalize("d20"));
        assertEquals("-2+1d4", Dice.normalize("-2 + 1d4"));
        // Each bad form yields null; the string itself is the failure message.
        for (String bad : List.of("", "abc", "1d20+", "1d", "d", "1d20++2", "2d6x", "1d20 5d"))
            assertNull(Dice.normalize(bad), bad);
        // Zero sides and words are refused at roll time as well.
        assertNull(Dice.roll("1d0"));
        assertNull(Dice.roll("fireball"));
    }

    @Test
    void termsAndTotals() {
        // Terms stay in written order; a subtracted die keeps its rolls positive and its value
        // negative.
        Dice.Result r = Dice.roll("2d6 + 3 - 1d4");
        assertEquals(3, r.terms().size());
        Dice.Term dice = r.terms().get(0), bonus = r.terms().get(1), minus = r.terms().get(2);
        assertEquals(List.of(2, 6), List.of(dice.count(), dice.sides()));
        assertTrue(dice.rolls().stream().allMatch(f -> f >= 1 && f <= 6));
        assertEquals(dice.rolls().get(0) + dice.rolls().get(1), dice.value());
        assertEquals(3, bonus.value());
        assertEquals(-minus.rolls().get(0), minus.value());
        assertEquals(dice.value() + 3 + minus.value(), r.total());
        assertEquals(3, r.rolls().size());

        // 1 + (1 + 1) - 3 = 0. pretty bolds the total with section-sign codes, then lists each
        // dice term with its rolls in brackets.
        Dice.Result fixed = Dice.roll("1d1+2d1-3");
        assertEquals(0, fixed.total());
        assertEquals("§l0§r = 1[1] + 2[1, 1] - 3", fixed.pretty());
        assertEquals("§l-2§r = -2", Dice.roll("-2").pretty());
        assertEquals(100, Dice.roll("500d1").total()); // a hundred dice at most
        // A string that will not parse gives the fallback, 7; a valid one gives its roll.
        assertEquals(7, Dice.total("nope", 7));
        assertEquals(3, Dice.total("3d1", 0));
    }
}
