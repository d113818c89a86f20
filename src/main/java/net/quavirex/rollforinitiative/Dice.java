package net.quavirex.rollforinitiative;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Parses and rolls dice expressions such as "2d8+3" or "1d6 + 1d4 - 2" —
 * common terms, no parentheses. Rolls stay visible so a chat line can show them.
 */
public final class Dice {
    private Dice() {}

    /**
     * An optional sign, then a die group (count of up to 9 digits, possibly empty, then "d" and
     * 1–9 digits of sides) or a 1–9 digit constant. Nine digits keeps parseInt within int range.
     */
    private static final Pattern TERM = Pattern.compile("([+-]?)(?:(\\d{0,9})d(\\d{1,9})|(\\d{1,9}))");

    /** One term of a roll: a die group or a constant. */
    public record Term(int sign, int count, int sides, List<Integer> rolls, int value) {
        /**
         * Constants are stored with 0 sides and no rolls.
         */
        boolean isDice() { return sides > 0; }
    }

    /** An executed roll. */
    public record Result(String expression, List<Term> terms, int total) {
        /** Every individual die result, in order. */
        public List<Integer> rolls() {
            List<Integer> out = new ArrayList<>();
            terms.forEach(t -> out.addAll(t.rolls()));
            return out;
        }

        /** "§l21§r = 20[§a20§r] + 3[3] - 2" — natural 20s and 1s on a d20 are colored. */
        public String pretty() {
            StringBuilder sb = new StringBuilder("§l" + total + "§r = ");
            for (int i = 0; i < terms.size(); i++) {
                Term t = terms.get(i);
                // The first term shows only a bare "-" when negative. Later terms show " + " or "
                // - " before the magnitude, because value already carries the sign.
                if (i > 0 || t.sign() < 0) sb.append(i > 0 ? (t.sign() < 0 ? " - " : " + ") : "-");
                if (!t.isDice()) {
                    sb.append(Math.abs(t.value()));
                } else {
                    sb.append(Math.abs(t.value())).append("[");
                    for (int k = 0; k < t.rolls().size(); k++) {
                        int r = t.rolls().get(k);
                        sb.append(k > 0 ? ", " : "");
                        // Only d20 groups are colored: §a for a 20, §c for a 1.
                        sb.append(t.sides() == 20 && r == 20 ? "§a" + r + "§r"
                                : t.sides() == 20 && r == 1 ? "§c" + r + "§r"
                                : r);
                    }
                    sb.append("]");
                }
            }
            return sb.toString();
        }
    }

    /** The canonical expression, or null when the text isn't dice notation. */
    @Nullable
    public static String normalize(String expression) {
        // Spaces are removed and case is folded, so "2D8 + 3" becomes "2d8+3". Other whitespace
        // stays and fails the match.
        String e = expression.replace(" ", "").toLowerCase();
        if (e.isEmpty()) return null;
        Matcher m = TERM.matcher(e);
        int pos = 0;
        while (m.find()) {
            // Each term must start exactly where the last one ended, so any junk in between
            // rejects the input. Every term after the first needs its own sign, so "d6d6" is
            // rejected.
            if (m.start() != pos || (pos > 0 && m.group(1).isEmpty())) return null;
            pos = m.end();
        }
        // Rejects text left over after the last term.
        return pos == e.length() ? e : null;
    }

    /** Rolls the expression, or null when it isn't valid dice notation. */
    @Nullable
    public static Result roll(String expression) {
        String e = normalize(expression);
        // normalize accepts "1d0", but that is still rejected below, so a non-null normalize does
        // not promise a roll.
        if (e == null) return null;
        List<Term> terms = new ArrayList<>();
        int total = 0;

        Matcher m = TERM.matcher(e);
        while (m.find()) {
            int sign = m.group(1).equals("-") ? -1 : 1;
            if (m.group(3) != null) {
                // An empty count means one die, as in "d20". Counts above 100 are capped, so
                // "500d6" rolls 100 dice.
                int count = m.group(2).isEmpty() ? 1 : Math.min(100, Integer.parseInt(m.group(2)));
                int sides = Integer.parseInt(m.group(3));
                if (sides < 1) return null;
                List<Integer> rolls = new ArrayList<>();
                int sum = 0;
                for (int i = 0; i < count; i++) {
                    // nextInt(sides) gives 0..sides-1, so each die is 1..sides.
                    int r = ThreadLocalRandom.current().nextInt(sides) + 1;
                    rolls.add(r);
                    sum += r;
                }
                terms.add(new Term(sign, count, sides, rolls, sign * sum));
                total += sign * sum;
            } else {
                int n = Integer.parseInt(m.group(4));
                terms.add(new Term(sign, 0, 0, List.of(), sign * n));
                total += sign * n;
            }
        }
        // The expression stored is the normalized form, not the input.
        return new Result(e, terms, total);
    }

    /** The rolled total, or the fallback when the expression isn't valid. */
    public static int total(String expression, int fallback) {
        Result r = roll(expression);
        return r == null ? fallback : r.total();
    }
}
