/*
 * Keeps a per-world map from entity type to a chosen monster name and resolves stat blocks through
 * it. onStarted points file at the world's rollforinitiative/mob_defaults.json and loads it. Every
 * set rewrites the whole file. Before the first server start, file is null and save does nothing.
 */
package net.quavirex.rollforinitiative;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * The DM's choice of stat block for each kind of mob, consulted before guessing.
 * Keyed by entity type, saved per world.
 */
@EventBusSubscriber(modid = "rollforinitiative")
public class MobDefaults {

    /**
     * A TreeMap, so all() and the saved JSON list entity types in sorted order. all() returns this
     * live map.
     */
    private static final Map<String, String> DEFAULTS = new TreeMap<>();
    @Nullable
    private static Path file;

    @Nullable
    public static String get(String entityType) {
        return DEFAULTS.get(entityType);
    }

    public static Map<String, String> all() {
        return DEFAULTS;
    }

    /**
     * A null monster deletes the entry. Either way, the full map is saved at once.
     */
    public static void set(String entityType, @Nullable String monster) {
        if (monster == null) DEFAULTS.remove(entityType);
        else DEFAULTS.put(entityType, monster);
        save();
    }

    /** The DM's choice, else SrdMonsters' guess for the mob. */
    @Nullable
    public static JsonObject statBlockFor(String mobName, String entityType) {
        // A chosen name that SrdMonsters can't find falls through to guessFor, the same as having
        // no choice.
        String chosen = get(entityType);
        JsonObject m = chosen == null ? null : SrdMonsters.find(chosen);
        return m != null ? m : SrdMonsters.guessFor(mobName, entityType);
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        file = server.getWorldPath(LevelResource.ROOT).resolve("rollforinitiative").resolve("mob_defaults.json");
        // Clearing first keeps one world's choices out of the next. If parsing fails partway, the
        // entries read before the failure stay and the error is logged.
        DEFAULTS.clear();
        if (Files.exists(file)) {
            try {
                for (Map.Entry<String, JsonElement> e :
                        JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                                .getAsJsonObject().entrySet()) {
                    DEFAULTS.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (Exception ex) {
                RollForInitiative.LOGGER.error("Couldn't read {}", file, ex);
            }
        }
    }

    private static void save() {
        if (file == null) return;
        JsonObject o = new JsonObject();
        DEFAULTS.forEach(o::addProperty);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(o),
                    StandardCharsets.UTF_8);
        } catch (Exception ex) {
            RollForInitiative.LOGGER.error("Couldn't save {}", file, ex);
        }
    }
}
