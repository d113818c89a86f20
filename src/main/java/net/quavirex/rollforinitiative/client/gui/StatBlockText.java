/*
 * Turns one monster JSON entry into wrapped FormattedCharSequence lines for a scrolling pane, and
 * builds ability or skill rows as JSON objects. lines emits, in order: the header, the core
 * fields, three ability pairs, the optional fields, challenge, and then the sections. Every piece
 * passes through add, which wraps at the given pixel width, so one logical line can become several
 * output lines. checkRows gets its numbers from MonsterChecks and formats them with
 * SrdMonsters.signed.
 */
package net.quavirex.rollforinitiative.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.quavirex.rollforinitiative.MonsterChecks;
import net.quavirex.rollforinitiative.SrdMonsters;

/**
 * Renders a mob catalogue entry as 5e-style stat-block lines, wrapped to a given pixel width.
 */
public final class StatBlockText {
    /**
     * Colours shared with other classes in this package.
     */
    static final int LABEL = 0xAABBDD;
    static final int TITLE = 0xE7A6FF;
    static final int ROLL = 0xFFD37A;

    private StatBlockText() {
    }

    /**
     * @param withActions include the action sections; false shows traits only
     */
    public static List<FormattedCharSequence> lines(Font font, JsonObject m, int width, boolean withActions) {
        List<FormattedCharSequence> out = new ArrayList<>();
        add(out, font, Component.literal(m.get("name").getAsString()).withStyle(s -> s.withBold(true).withColor(TITLE)), width);
        add(out, font, Component.literal(SrdMonsters.typeLine(m)).withStyle(s -> s.withItalic(true).withColor(LABEL)), width);
        if (m.has("source")) {
            add(out, font, Component.literal(m.get("source").getAsString()).withStyle(s -> s.withItalic(true).withColor(0x8899AA)), width);
        }
        // Prefers the free-text acText and falls back to the numeric ac, which defaults to 10.
        field(out, font, "Armor Class", SrdMonsters.strOf(m, "acText").isEmpty()
                ? String.valueOf(SrdMonsters.intOf(m, "ac", 10)) : SrdMonsters.strOf(m, "acText"), width);
        // For example, hp 7 with hitDice "2d6" gives "Hit Points 7 (2d6)"; a missing hp shows 1.
        field(out, font, "Hit Points", SrdMonsters.intOf(m, "hp", 1) + " (" + SrdMonsters.strOf(m, "hitDice") + ")", width);
        field(out, font, "Speed", SrdMonsters.strOf(m, "speed"), width);

        // Three rows of two abilities each, formatted by SrdMonsters.abilityLine.
        for (String[] pair : new String[][]{{"str", "dex"}, {"con", "int"}, {"wis", "cha"}}) {
            add(out, font, Component.literal(SrdMonsters.abilityLine(m, pair)).withStyle(s -> s.withColor(0xFFFFFF)), width);
        }

        String[][] fields = {
                {"Saving Throws", "saves"}, {"Skills", "skills"}, {"Vulnerabilities", "vulnerable"},
                {"Resistances", "resist"}, {"Immunities", "immune"}, {"Condition Immunities", "conditionImmune"},
                {"Senses", "senses"}, {"Languages", "languages"}};
        for (String[] f : fields) {
            // Missing or blank optional fields are skipped entirely, with no empty label.
            if (m.has(f[1]) && !m.get(f[1]).getAsString().isBlank()) {
                field(out, font, f[0], m.get(f[1]).getAsString(), width);
            }
        }
        // XP defaults to 0 when absent.
        field(out, font, "Challenge", SrdMonsters.strOf(m, "cr") + " (" + SrdMonsters.intOf(m, "xp", 0) + " XP)", width);

        // Traits are always shown and have no heading; the four action sections appear only when
        // withActions is true.
        section(out, font, m, "traits", null, width);
        if (withActions) {
            section(out, font, m, "actions", "Actions", width);
            section(out, font, m, "bonus", "Bonus Actions", width);
            section(out, font, m, "legendary", "Legendary Actions", width);
            section(out, font, m, "reactions", "Reactions", width);
        }
        return out;
    }

    private static void section(List<FormattedCharSequence> out, Font font, JsonObject m, String key,
                                String title, int width) {
        // An absent or empty array adds nothing, not even the blank spacer line.
        if (!m.has(key)) return;
        JsonArray arr = m.getAsJsonArray(key);
        if (arr.isEmpty()) return;
        out.add(FormattedCharSequence.EMPTY);
        if (title != null) {
            add(out, font, Component.literal(title).withStyle(s -> s.withBold(true).withColor(TITLE)), width);
        }
        for (JsonElement e : arr) {
            JsonObject item = e.getAsJsonObject();
            // Appended parts inherit this bold-italic style, which is why the roll summary and
            // description explicitly turn bold and italic off.
            MutableComponent line = Component.literal(item.get("name").getAsString() + ". ")
                    .withStyle(s -> s.withBold(true).withItalic(true).withColor(0xFFFFFF));
            // Roll summary in brackets before the description
            String rolls = SrdMonsters.rollSummary(item);
            if (!rolls.isEmpty()) {
                line.append(Component.literal("[" + rolls + "] ")
                        .withStyle(s -> s.withBold(false).withItalic(false).withColor(ROLL)));
            }
            // The first paragraph joins the name line; the rest get lines of their own
            String[] paragraphs = SrdMonsters.strOf(item, "desc").split("\n");
            line.append(Component.literal(paragraphs[0]).withStyle(s -> s.withBold(false).withItalic(false).withColor(0xDDDDDD)));
            add(out, font, line, width);
            for (int i = 1; i < paragraphs.length; i++) {
                // These are separate components, not children of the name line, so there is no
                // inherited bold to cancel.
                add(out, font, Component.literal(paragraphs[i]).withStyle(s -> s.withColor(0xDDDDDD)), width);
            }
        }
    }

    private static void field(List<FormattedCharSequence> out, Font font, String label, String value, int width) {
        add(out, font, Component.literal(label + " ").withStyle(s -> s.withColor(LABEL))
                .append(Component.literal(value).withStyle(s -> s.withColor(0xFFFFFF))), width);
    }

    private static void add(List<FormattedCharSequence> out, Font font, FormattedText text, int width) {
        out.addAll(font.split(text, width));
    }

    /**
     * Ability rows (with check and save bonuses) or skill rows (with a check bonus), as JSON objects.
     */
    public static List<JsonObject> checkRows(JsonObject stats, boolean skills) {
        // One row per entry of MonsterChecks.ABILITIES, paired by index with ABILITY_NAMES. The
        // name is the ability name plus its score (default 10), and check and save are signed
        // strings.
        List<JsonObject> out = new ArrayList<>();
        if (!skills) {
            for (int i = 0; i < MonsterChecks.ABILITIES.length; i++) {
                String key = MonsterChecks.ABILITIES[i];
                JsonObject r = new JsonObject();
                r.addProperty("name", MonsterChecks.ABILITY_NAMES[i] + " " + SrdMonsters.intOf(stats, key, 10));
                r.addProperty("kind", "ability");
                r.addProperty("key", key);
                r.addProperty("check", SrdMonsters.signed(MonsterChecks.abilityMod(stats, key)));
                r.addProperty("save", SrdMonsters.signed(MonsterChecks.saveBonus(stats, key)));
                out.add(r);
            }
        } else {
            // Each skill is a name and bonus pair; the name doubles as the key, and skill rows
            // carry no save.
            for (String[] skill : MonsterChecks.skills(stats)) {
                JsonObject r = new JsonObject();
                r.addProperty("name", skill[0]);
                r.addProperty("kind", "skill");
                r.addProperty("key", skill[0]);
                r.addProperty("check", SrdMonsters.signed(Integer.parseInt(skill[1])));
                out.add(r);
            }
        }
        return out;
    }
}
