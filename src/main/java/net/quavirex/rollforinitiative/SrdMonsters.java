/*
 * Monster stat blocks come from a bundled JSON list, loaded once on first use and cached, and a
 * custom list that setCustom replaces as a whole, usually with the result of loadPacks. all()
 * merges the two with custom entries first and drops bundled entries whose name a custom entry
 * already uses. find and guessFor search that merged list. The remaining helpers turn a monster or
 * action object into stat-block text.
 */
package net.quavirex.rollforinitiative;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * The SRD monster list, read from the bundled srd/monsters.json, with full
 * stat blocks. Custom monsters loaded from pack files are put on top of it
 * and win over bundled entries of the same name.
 */
public class SrdMonsters {

    /**
     * Null until the first srd() call; afterwards an unmodifiable list, left empty if loading
     * failed, so a failed load is not retried.
     */
    private static List<JsonObject> monsters = null;
    /**
     * Starts empty, so all() returns the bundled list alone until setCustom is called.
     */
    private static List<JsonObject> custom = List.of();

    /** The custom pack first, then the bundled SRD. */
    public static List<JsonObject> all() {
        if (custom.isEmpty()) {
            return srd();
        }
        List<JsonObject> out = new ArrayList<>(custom);
        for (JsonObject m : srd()) {
            // Names match without regard to case, so a custom "GOBLIN" hides a bundled "Goblin".
            if (find(custom, m.get("name").getAsString()) == null) {
                out.add(m);
            }
        }
        return out;
    }

    public static List<JsonObject> custom() {
        return custom;
    }

    public static void setCustom(List<JsonObject> packMonsters) {
        // Stored as an immutable copy, so later changes to the caller's list have no effect here.
        custom = List.copyOf(packMonsters);
    }

    /**
     * Read every .json file in a folder as monsters. Each entry needs a name
     * and hp at least; everything else is optional.
     */
    public static List<JsonObject> loadPacks(Path folder) {
        return loadPacks(folder, "hp");
    }

    /** @param requiredKey the key every entry must carry, besides its name. */
    public static List<JsonObject> loadPacks(Path folder, String requiredKey) {
        List<JsonObject> out = new ArrayList<>();
        try {
            // The folder is created if missing, so a fresh setup yields an empty list rather than
            // an error.
            Files.createDirectories(folder);
            try (Stream<Path> files = Files.list(folder)) {
                // Files ending in .json in any case are read in sorted path order, so when names
                // repeat, entries from earlier files come first and win in find.
                for (Path file : files.filter(f -> f.toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted().toList()) {
                    try {
                        JsonElement root = JsonParser
                                .parseString(Files.readString(file, StandardCharsets.UTF_8));
                        // A file may hold a single monster object or an array of them.
                        for (JsonElement e : root.isJsonArray() ? root.getAsJsonArray() : List.of(root)) {
                            JsonObject m = e.getAsJsonObject();
                            if (m.has("name") && m.has(requiredKey)) {
                                // The source file name is written into the monster object itself.
                                m.addProperty("pack", file.getFileName().toString());
                                out.add(m);
                            }
                        }
                    } catch (Exception ex) {
                        // A file that fails to parse is logged and skipped; entries it added
                        // before failing stay in the list, and later files are still read.
                        RollForInitiative.LOGGER.error("Couldn't read monster pack {}", file, ex);
                    }
                }
            }
        } catch (Exception ex) {
            RollForInitiative.LOGGER.error("Couldn't read the monster pack folder {}", folder, ex);
        }
        return out;
    }

    /**
     * Synchronized so concurrent first calls load the resource only once.
     */
    public static synchronized List<JsonObject> srd() {
        if (monsters == null) {
            List<JsonObject> loaded = new ArrayList<>();
            try (InputStream in = SrdMonsters.class
                    .getResourceAsStream("/assets/rollforinitiative/srd/monsters.json")) {
                // A missing resource leaves the list empty instead of failing.
                if (in != null) {
                    for (JsonElement e : JsonParser.parseReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                        loaded.add(e.getAsJsonObject());
                    }
                }
            } catch (Exception e) {
                RollForInitiative.LOGGER.error("Couldn't load the SRD monster list", e);
            }
            monsters = Collections.unmodifiableList(loaded);
        }
        return monsters;
    }

    @Nullable
    public static JsonObject find(String name) {
        return find(all(), name);
    }

    @Nullable
    private static JsonObject find(List<JsonObject> list, String name) {
        // The query is trimmed and lowercased; entry names are only lowercased.
        String n = name.trim().toLowerCase(Locale.ROOT);
        for (JsonObject m : list) {
            if (m.get("name").getAsString().toLowerCase(Locale.ROOT).equals(n)) {
                return m;
            }
        }
        return null;
    }

    /** A stat block for a mob: by name first, then by its entity id. */
    @Nullable
    public static JsonObject guessFor(String mobName, String entityId) {
        JsonObject exact = find(mobName);
        if (exact != null) {
            return exact;
        }
        for (JsonObject m : all()) { // pack entries take priority over the bundle
            // The mob id is compared exactly and with case, unlike the name lookup.
            if (m.has("mob") && m.get("mob").getAsString().equals(entityId)) {
                return m;
            }
        }
        return null;
    }

    public static int modifier(int score) {
        // floorDiv rounds toward minus infinity, so score 9 gives -1 rather than 0, and score 30
        // gives +10.
        return Math.floorDiv(score - 10, 2);
    }

    public static String signed(int value) {
        // Zero is shown as "+0".
        return value >= 0 ? "+" + value : String.valueOf(value);
    }

    public static int intOf(JsonObject monster, String key, int fallback) {
        return monster.has(key) ? monster.get(key).getAsInt() : fallback;
    }

    public static String strOf(JsonObject monster, String key) {
        return monster.has(key) ? monster.get(key).getAsString() : "";
    }

    /** "Large Celestial, neutral evil" */
    public static String typeLine(JsonObject monster) {
        return strOf(monster, "size") + " " + strOf(monster, "type") + ", " + strOf(monster, "alignment");
    }

    /** "STR 30 (+10)  DEX 10 (+0)  ..." */
    public static String abilityLine(JsonObject monster) {
        return abilityLine(monster, new String[]{"str", "dex", "con", "int", "wis", "cha"});
    }

    /** The same line, but only for the given abilities. */
    public static String abilityLine(JsonObject monster, String[] keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // A missing ability counts as 10, giving a modifier of +0.
            int score = intOf(monster, key, 10);
            sb.append(sb.length() > 0 ? "  " : "").append(key.toUpperCase(Locale.ROOT))
                    .append(" ").append(score).append(" (").append(signed(modifier(score))).append(")");
        }
        return sb.toString();
    }

    /** "+11 to hit, DC 21 Dex save, 22 fire", or "" if it rolls nothing. */
    public static String rollSummary(JsonObject action) {
        List<String> parts = new ArrayList<>();
        if (action.has("attack")) {
            // Removing "1d20" turns "1d20+11" into "+11 to hit".
            parts.add(action.get("attack").getAsString().replace("1d20", "") + " to hit");
        }
        if (action.has("save")) {
            parts.add(action.get("save").getAsString());
        }
        if (action.has("damage")) {
            // The damage type is appended only when present and not empty.
            parts.add(action.get("damage").getAsString()
                    + (action.has("damageType") && !action.get("damageType").getAsString().isEmpty()
                    ? " " + action.get("damageType").getAsString() : ""));
        }
        return String.join(", ", parts);
    }
}
