package net.quavirex.rollforinitiative;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/** Ability checks, saves and skills for a statted monster, straight from its block. Skill modifiers are
 *  the block's own numbers (already right for that monster); only saves fall back to the plain ability
 *  mod when the block doesn't list one. */
public final class MonsterChecks {
    /**
     * Parallel to ABILITY_NAMES: index i in one names the same ability in the other, and roll()
     * relies on that. saveBonus matches these three-letter keys as prefixes.
     */
    public static final String[] ABILITIES = {"str", "dex", "con", "int", "wis", "cha"};
    public static final String[] ABILITY_NAMES = {"Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma"};

    private MonsterChecks() {}

    public static int abilityMod(JsonObject s, String ability) {
        return SrdMonsters.modifier(SrdMonsters.intOf(s, ability, 10));
    }

    /** A listed saving throw ("str +3") or skill ("perception +5"): name and signed modifier. */
    private static final Pattern ENTRY =
            Pattern.compile("([A-Za-z][A-Za-z ]*?)\\s*([+-]\\s*\\d+)");

    /**
     * Returns {name, signed modifier} pairs in the order they appear, with spaces removed from the
     * number: "perception + 5" gives {"perception", "+5"}. A field with no such pairs gives an
     * empty list.
     */
    private static List<String[]> listed(JsonObject s, String field) {
        List<String[]> out = new ArrayList<>();
        Matcher m = ENTRY.matcher(SrdMonsters.strOf(s, field));
        while (m.find()) out.add(new String[]{m.group(1).trim(), m.group(2).replace(" ", "")});
        return out;
    }

    /** The block's listed modifier for a saving throw, or the plain ability mod. */
    public static int saveBonus(JsonObject s, String ability) {
        // Prefix match, so both "str +3" and "strength +3" count for "str". The first matching
        // entry wins.
        for (String[] e : listed(s, "saves"))
            if (e[0].toLowerCase(Locale.ROOT).startsWith(ability)) return Integer.parseInt(e[1].replace("+", ""));
        return abilityMod(s, ability);
    }

    /** Every skill the block lists, and its modifier. */
    public static List<String[]> skills(JsonObject s) {
        List<String[]> out = new ArrayList<>();
        for (String[] e : listed(s, "skills"))
            out.add(new String[]{Character.toUpperCase(e[0].charAt(0)) + e[0].substring(1), e[1].replace("+", "")});
        return out;
    }

    /** Ability checks use the plain ability mod, saves the listed bonus, and skills their listed
     *  number. Returns {dice, label}, or null if unknown. */
    @Nullable
    public static String[] roll(JsonObject s, String kind, String key) {
        // Ability keys only serve checks and saves. Any other kind with such a key falls through
        // to the skill lookup or null.
        for (int i = 0; i < ABILITIES.length; i++)
            if (ABILITIES[i].equals(key) && (kind.equals("check") || kind.equals("save"))) {
                int m = kind.equals("save") ? saveBonus(s, key) : abilityMod(s, key);
                return new String[]{"1d20" + SrdMonsters.signed(m), ABILITY_NAMES[i] + (kind.equals("save") ? " saving throw" : " check")};
            }
        if (kind.equals("skill"))
            for (String[] e : skills(s))
                if (e[0].equalsIgnoreCase(key))
                    return new String[]{"1d20" + SrdMonsters.signed(Integer.parseInt(e[1])), e[0] + " check"};
        return null;
    }
}
