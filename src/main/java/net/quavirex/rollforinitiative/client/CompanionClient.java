/*
 * Holds the latest companion-panel state the server pushed, registers the panel key, and opens the
 * panel either on that key or when the server asks. received() replaces the state wholesale. The
 * getters read it with defaults for absent keys, so before any push the panel sees no companions,
 * no selection, and adding allowed.
 */
package net.quavirex.rollforinitiative.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.quavirex.rollforinitiative.client.gui.CompanionScreen;

/**
 * The client's half of the companion panel: the state pushed by the
 * server, the keybind, and access to that state for the rest of the
 * client.
 */
@EventBusSubscriber(modid = "rollforinitiative", value = Dist.CLIENT)
public final class CompanionClient {

    /**
     * Defaults to J. It only works once ModEvents registers it on the mod bus.
     */
    public static final KeyMapping PANEL_KEY = new KeyMapping(
            "key.rollforinitiative.companions", InputConstants.Type.KEYSYM,
            InputConstants.KEY_J, "key.categories.rollforinitiative");

    /** Latest pushed state: {"companions": [...], "selected": name,
     * "canAdd": bool}. */
    private static JsonObject state = new JsonObject();

    private CompanionClient() {}

    @EventBusSubscriber(modid = "rollforinitiative", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static class ModEvents {

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(PANEL_KEY);
        }
    }

    /** S2C handler: the server pushed fresh state. {"open":...} instead
     * opens the panel. */
    public static void received(JsonObject tag) {
        // An open request is not stored, so the previous state stays in place.
        if (tag.has("open")) {
            Minecraft.getInstance().setScreen(new CompanionScreen());
            return;
        }
        // Replaced, not merged: keys missing from a push fall back to their getter defaults.
        state = tag;
    }

    public static JsonArray companions() {
        return state.has("companions") ? state.getAsJsonArray("companions") : new JsonArray();
    }

    public static String selected() {
        return state.has("selected") ? state.get("selected").getAsString() : "";
    }

    public static boolean canAdd() {
        // An absent canAdd counts as true.
        return !state.has("canAdd") || state.get("canAdd").getAsBoolean();
    }

    public static JsonObject state() {
        // Callers get the stored object itself, so changes they make alter what the getters read.
        return state;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Drains every queued press each tick. The panel opens only with a player in the world and
        // no screen already open, so presses made while a screen is up are dropped.
        while (PANEL_KEY.consumeClick()) {
            if (mc.player != null && mc.screen == null) {
                mc.setScreen(new CompanionScreen());
            }
        }
    }
}
