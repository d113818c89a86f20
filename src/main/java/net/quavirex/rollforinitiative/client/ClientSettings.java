/*
 * Keeps the client's settings in one JSON object, loaded lazily from a config file and rewritten
 * in full after every change. Getters return a fallback when a key is absent.
 */
package net.quavirex.rollforinitiative.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;
import net.quavirex.rollforinitiative.RollForInitiative;

/**
 * The client's own settings, stored in
 * {@code rollforinitiative-client.json} in the config directory.
 */
public final class ClientSettings {

    private static final Path FILE =
            FMLPaths.CONFIGDIR.get().resolve("rollforinitiative-client.json");
    private static JsonObject settings;

    private ClientSettings() {}

    private static JsonObject settings() {
        // Loaded only on first use. A missing file, or a read or parse failure, leaves an empty
        // object, so every getter returns its fallback. The failure is logged, not thrown.
        if (settings == null) {
            settings = new JsonObject();
            try {
                if (Files.exists(FILE)) {
                    settings = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
                }
            } catch (Exception e) {
                RollForInitiative.LOGGER.warn("Couldn't read {}", FILE, e);
            }
        }
        return settings;
    }

    public static boolean bool(String key, boolean fallback) {
        // A present key holding the wrong JSON type makes the getAs call throw instead of
        // returning the fallback.
        return settings().has(key) ? settings().get(key).getAsBoolean() : fallback;
    }

    public static int integer(String key, int fallback) {
        return settings().has(key) ? settings().get(key).getAsInt() : fallback;
    }

    public static String string(String key, String fallback) {
        return settings().has(key) ? settings().get(key).getAsString() : fallback;
    }

    public static void set(String key, String value) {
        settings().addProperty(key, value);
        save();
    }

    public static void set(String key, int value) {
        settings().addProperty(key, value);
        save();
    }

    public static void set(String key, boolean value) {
        settings().addProperty(key, value);
        save();
    }

    /**
     * The whole object is written pretty-printed. A write failure is only logged, and the
     * in-memory value keeps the change.
     */
    private static void save() {
        try {
            Files.writeString(FILE, new GsonBuilder().setPrettyPrinting().create().toJson(settings()));
        } catch (Exception e) {
            RollForInitiative.LOGGER.warn("Couldn't save {}", FILE, e);
        }
    }
}
