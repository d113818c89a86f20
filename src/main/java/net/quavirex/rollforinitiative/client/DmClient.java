/*
 * Opens the DM-side screens the server requests and keeps the last 30 chat messages the client
 * received. open() picks a screen from the request's "mode". onChat() records messages at lowest
 * priority, after other handlers have had the chance to cancel them. recentChat() hands out a
 * snapshot of the buffer.
 */
package net.quavirex.rollforinitiative.client;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.quavirex.rollforinitiative.client.gui.DmScreen;
import net.quavirex.rollforinitiative.client.gui.MonsterBrowserScreen;

@EventBusSubscriber(modid = "rollforinitiative", value = Dist.CLIENT)
public class DmClient {

    /** How many recent chat messages are kept. */
    private static final int KEEP = 30;
    /**
     * Oldest message at the head and newest at the tail, trimmed to KEEP after each addition.
     */
    private static final Deque<Component> RECENT = new ArrayDeque<>();

    /** Open whatever screen the server asked for. */
    public static void open(JsonObject request) {
        Minecraft mc = Minecraft.getInstance();

        // An unknown mode opens nothing. The link and companion modes need entity, mobName and
        // guess; only mobType is optional and defaults to an empty string.
        switch (request.get("mode").getAsString()) {
            case "screen" -> mc.setScreen(new DmScreen());

            case "link" -> {
                // a mob: browse for the monster to link it to
                mc.setScreen(new MonsterBrowserScreen(null,
                        request.get("entity").getAsInt(),
                        request.get("mobName").getAsString(),
                        request.get("guess").getAsString(),
                        request.has("mobType") ? request.get("mobType").getAsString() : ""));
            }

            case "companion" -> mc.setScreen(MonsterBrowserScreen.forCompanion(
                    null,
                    request.get("entity").getAsInt(),
                    request.get("mobName").getAsString(),
                    request.get("guess").getAsString()));
        }
    }

    /** Recent chat, oldest first. */
    public static List<Component> recentChat() {
        // A copy, so callers can neither change the buffer nor see later messages through it.
        return new ArrayList<>(RECENT);
    }

    /** Remember recent chat messages. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChat(ClientChatReceivedEvent event) {
        // skip cancelled messages, overlay messages and blank ones
        if (event.isCanceled()
                || (event instanceof ClientChatReceivedEvent.System system && system.isOverlay())
                || event.getMessage().getString().isBlank()) {
            return;
        }
        RECENT.addLast(event.getMessage());
        // Trims from the oldest end. With KEEP at 30, the 31st message pushes out the first.
        while (RECENT.size() > KEEP) {
            RECENT.removeFirst();
        }
    }
}
