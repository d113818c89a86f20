/*
 * Keeps the last initiative state received as a JSON object and turns it into a top-center strip
 * of combatant cards, plus a one-line text summary. Callers replace the state with update, and
 * every accessor reads optional keys with a fallback. The tracker is drawn as a GUI layer through
 * render, which returns early unless combat is active, the strip is enabled and the game GUI is
 * visible. A per-tick handler drains presses of the toggle key and flips a saved client setting
 * that render checks on the next frame.
 */
package net.quavirex.rollforinitiative.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The initiative tracker view. Holds the last state received and draws it as a top-center
 * strip: one card per combatant (player head, live mob model, or a lettered token), the
 * initiative number under each, a health bar where health is known, and a turn/round line
 * for whoever is up.
 */
public class InitiativeClient {
    /** Toggle the strip; unbound by default. */
    public static final KeyMapping TOGGLE_KEY = new KeyMapping(
            "key.rollforinitiative.initiative", InputConstants.UNKNOWN.getValue(),
            "key.categories.rollforinitiative");

    /**
     * Starts as an empty object, so every accessor returns its fallback (inactive, not the DM, no
     * entries) until the first update arrives.
     */
    private static JsonObject state = new JsonObject();

    /**
     * Card width, card height and the spacing between cards, in GUI pixels; the centering and wrap
     * arithmetic in render is built on these.
     */
    private static final int CARD_W = 30, CARD_H = 40, GAP = 4;

    public static void update(JsonObject newState) {
        // Replaces the whole object rather than merging it, so any key missing from the new state
        // falls back to its default on the next read.
        state = newState;
    }

    public static boolean active() {
        // A missing "active" key counts as no combat.
        return state.has("active") && state.get("active").getAsBoolean();
    }

    /** The raw state as last received. */
    public static JsonObject state() {
        return state;
    }

    public static boolean isDm() {
        return state.has("isDm") && state.get("isDm").getAsBoolean();
    }

    public static String dmName() {
        return state.has("dmName") ? state.get("dmName").getAsString() : "";
    }

    /** The turn order, or an empty array when none was sent. */
    public static JsonArray entries() {
        return state.has("entries") ? state.getAsJsonArray("entries") : new JsonArray();
    }

    /** This entity's entry in the turn order, or null if it has none. */
    public static JsonObject entryForEntity(int entityId) {
        // Scans in turn order and returns the first entry whose "entity" id matches; entries
        // without an "entity" key are skipped.
        for (JsonElement e : entries()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("entity") && o.get("entity").getAsInt() == entityId) return o;
        }
        return null;
    }

    // ---------------------------------------------------- the toggle

    public static boolean shown() {
        // The strip is shown when the setting has never been saved.
        return ClientSettings.bool("showTracker", true);
    }

    public static void toggleShown() {
        ClientSettings.set("showTracker", !shown());
    }

    /** Registration events arrive on the mod bus. */
    @EventBusSubscriber(modid = "rollforinitiative", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static class ModEvents {
        @SubscribeEvent
        public static void registerLayers(RegisterGuiLayersEvent event) {
            // Registered above the boss overlay so it draws after the boss bars; the frame delta
            // is not used.
            event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY,
                    ResourceLocation.fromNamespaceAndPath("rollforinitiative", "initiative"),
                    (g, delta) -> InitiativeClient.render(g));
        }

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(TOGGLE_KEY);
        }
    }

    @EventBusSubscriber(modid = "rollforinitiative", value = Dist.CLIENT)
    public static class GameEvents {
        @SubscribeEvent
        public static void onTick(ClientTickEvent.Post event) {
            // Every press queued since the last tick is consumed, and each one flips the setting,
            // so two presses within one tick leave it unchanged.
            while (TOGGLE_KEY.consumeClick()) {
                toggleShown();
            }
        }
    }

    static void render(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        if (!active() || !shown() || mc.options.hideGui || mc.player == null) return;
        JsonArray entries = state.has("entries") ? state.getAsJsonArray("entries") : new JsonArray();
        // Turn defaults to 0 and round to 1 when the keys are absent.
        int turn = state.has("turn") ? state.get("turn").getAsInt() : 0;
        int round = state.has("round") ? state.get("round").getAsInt() : 1;
        Font font = mc.font;
        int screenW = g.guiWidth();
        // The strip shows the upcoming combatants starting from the current one, wrapping
        // around the end of the order, limited to what fits on screen.
        int shownCount = Math.min(entries.size(), Math.max(1, (screenW - 40) / (CARD_W + GAP)));
        // On a screen 320 wide: (320 - 40) / 34 = 8 cards, totalW = 8 * 34 - 4 = 268, and x0 =
        // (320 - 268) / 2 = 26. The max(1, ...) keeps at least one card on very narrow screens.
        int totalW = shownCount * (CARD_W + GAP) - GAP;
        int x0 = (screenW - totalW) / 2;
        int y0 = 6;
        // With no entries shownCount is 0, and only the waiting message is drawn.
        if (entries.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("gui.rollforinitiative.initiative.waiting"),
                    screenW / 2, y0 + 4, 0xFFE7A6FF);
            return;
        }

        for (int i = 0; i < shownCount; i++) {
            // Wraps with modulo; with 5 entries and turn 3 the cards show indices 3, 4, 0, 1, 2.
            int index = (turn + i) % entries.size();
            JsonObject e = entries.get(index).getAsJsonObject();
            boolean current = i == 0;
            int x = x0 + i * (CARD_W + GAP);
            // The current card sits 3 pixels higher and is 4 pixels taller, so it also reaches 1
            // pixel lower than the others.
            int y = current ? y0 : y0 + 3;
            int h = current ? CARD_H + 4 : CARD_H;
            boolean isPlayer = e.has("player");
            // Border color: gold for the current turn, otherwise player vs non-player.
            int border = current ? 0xFFFFC94A
                    : isPlayer ? 0xFF5B8BD6 : 0xFFB04848;
            g.fill(x - 1, y - 1, x + CARD_W + 1, y + h + 1, border);
            g.fill(x, y, x + CARD_W, y + h, current ? 0xE0241C10 : 0xD0101020);

            // Portrait: head for a known player (plain square otherwise), live model for a
            // loaded mob, lettered token for anything else.
            int faceX = x + (CARD_W - 16) / 2;
            int faceY = y + 4;
            if (isPlayer) {
                // The player's skin comes from the connection's tab-list info; without a
                // connection or an info record a plain square is drawn instead.
                UUID id = UUID.fromString(e.get("player").getAsString());
                PlayerInfo info = mc.getConnection() != null ? mc.getConnection().getPlayerInfo(id) : null;
                if (info != null) {
                    PlayerFaceRenderer.draw(g, info.getSkin(), faceX, faceY, 16);
                } else {
                    g.fill(faceX, faceY, faceX + 16, faceY + 16, 0xFF3A4A70);
                }
            } else if (e.has("entity") && mc.level.getEntity(e.get("entity").getAsInt()) instanceof LivingEntity mob) {
                g.fill(faceX - 2, faceY - 2, faceX + 18, faceY + 18, 0xFF2A1416);
                // Scales the model so its larger bounding-box side spans about 17 pixels. A height
                // of 1.8 gives 9.44, cast to 9; a height of 0.3 gives 56.7, clamped to 30.
                int size = (int) Mth.clamp(17.0F / Math.max(mob.getBbHeight(), mob.getBbWidth()), 2.0F, 30.0F);
                InventoryScreen.renderEntityInInventoryFollowsAngle(g, faceX - 2, faceY - 2, faceX + 18, faceY + 18,
                        size, 0.0625F, 0.45F, 0.0F, mob);
            } else {
                g.fill(faceX, faceY, faceX + 16, faceY + 16, 0xFF5A1E22);
                // Uses the first character of the name, uppercased, or "?" when the name is empty.
                String initial = e.get("name").getAsString().isEmpty() ? "?"
                        : e.get("name").getAsString().substring(0, 1).toUpperCase();
                g.drawCenteredString(font, initial, faceX + 8, faceY + 4, 0xFFFFD0D0);
            }

            // The initiative number.
            g.drawCenteredString(font, String.valueOf(e.get("init").getAsInt()), x + CARD_W / 2, y + 23,
                    current ? 0xFFFFE08A : 0xFFDDDDDD);

            // Health, where known.
            if (e.has("maxHp") && e.get("maxHp").getAsInt() > 0) {
                // Clamped so overhealing or negative hp stays inside the bar. With hp 7 and maxHp
                // 20, frac is 0.35 and the filled width is (int) (24 * 0.35) = 8 pixels.
                float frac = Mth.clamp(e.get("hp").getAsFloat() / e.get("maxHp").getAsFloat(), 0.0F, 1.0F);
                // The bar is 3 pixels tall and sits 6 pixels above the card's bottom edge.
                int barY = y + h - 6;
                g.fill(x + 3, barY, x + CARD_W - 3, barY + 3, 0xFF300000);
                // Above half health is green, above a quarter is amber, and anything lower is red.
                int color = frac > 0.5F ? 0xFF4CC24C : frac > 0.25F ? 0xFFE0B030 : 0xFFE04040;
                g.fill(x + 3, barY, x + 3 + (int) ((CARD_W - 6) * frac), barY + 3, color);
            }
        }

        // Whose turn it is, and in which round.
        JsonObject cur = entries.get(Math.min(turn, entries.size() - 1)).getAsJsonObject();
        // Placed 9 pixels below the normal card height, which clears the taller current card and
        // its border.
        int textY = y0 + CARD_H + 9;
        // The name comes from the entry at turn, clamped to the last index. An out-of-range turn
        // therefore names the last combatant here, while the strip above wraps with modulo.
        Component line = Component.translatable("gui.rollforinitiative.initiative.turn",
                cur.get("name").getAsString(), round);
        int w = font.width(line);
        // A translucent black backdrop with 4 pixels of padding on each side and a 12-pixel height
        // behind the text.
        g.fill(screenW / 2 - w / 2 - 4, textY - 2, screenW / 2 + w / 2 + 4, textY + 10, 0xA0000000);
        g.drawCenteredString(font, line, screenW / 2, textY, 0xFFFFE08A);
    }

    /** One-line text form of the state. */
    public static String summary() {
        // Uses the same translated messages as the strip for no combat and for an empty order.
        if (!active()) return Component.translatable("gui.rollforinitiative.no_combat").getString();
        JsonArray entries = state.has("entries") ? state.getAsJsonArray("entries") : new JsonArray();
        if (entries.isEmpty()) return Component.translatable("gui.rollforinitiative.initiative.waiting").getString();
        // Unlike render, turn and round are read here without fallbacks.
        int turn = state.get("turn").getAsInt();
        StringBuilder sb = new StringBuilder("Round " + state.get("round").getAsInt() + ": ");
        for (int i = 0; i < entries.size(); i++) {
            JsonElement e = entries.get(i);
            // Lists every entry, not just the ones that fit on screen, and marks the one at turn
            // with "> ", e.g. "Round 2: Ayla 18, > Grub 12".
            sb.append(i > 0 ? ", " : "").append(i == turn ? "> " : "")
                    .append(e.getAsJsonObject().get("name").getAsString()).append(" ")
                    .append(e.getAsJsonObject().get("init").getAsInt());
        }
        return sb.toString();
    }
}
