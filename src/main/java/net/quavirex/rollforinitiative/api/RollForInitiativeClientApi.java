package net.quavirex.rollforinitiative.api;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.quavirex.rollforinitiative.client.InitiativeClient;
import net.quavirex.rollforinitiative.network.InitiativeActionMessage;

/**
 * The client-side integration surface for other mods: read tracker
 * state and send the same actions the tracker's own buttons send.
 */
public final class RollForInitiativeClientApi {

    private RollForInitiativeClientApi() {}

    /** Whether an encounter is running on the server the player is on. */
    public static boolean inCombat() {
        return InitiativeClient.active();
    }

    /** Whether the local player is among the encounter's entries. */
    public static boolean inFight() {
        // Null while not in a world, so the result is false there.
        LocalPlayer me = Minecraft.getInstance().player;
        // Checks active() first, so entries from an ended encounter don't count. Entries without a
        // "player" field are skipped before the UUID strings are compared.
        return me != null && InitiativeClient.active()
                && InitiativeClient.entries().asList().stream().anyMatch(e ->
                        e.getAsJsonObject().has("player")
                                && e.getAsJsonObject().get("player").getAsString()
                                        .equals(me.getStringUUID()));
    }

    /** The tracker's header line. */
    public static String summary() {
        return InitiativeClient.summary();
    }

    /** Whether the local player is the DM of the active encounter. */
    public static boolean isDm() {
        return InitiativeClient.isDm();
    }

    /** The active encounter's DM name. */
    public static String dmName() {
        return InitiativeClient.dmName();
    }

    /** Whether the tracker window is shown. */
    public static boolean trackerShown() {
        return InitiativeClient.shown();
    }

    /** Show or hide the tracker window. */
    public static void toggleTracker() {
        InitiativeClient.toggleShown();
    }

    /** Send a tracker action to the server, which checks it before acting. */
    public static void send(String action) {
        // The action string is sent exactly as given.
        PacketDistributor.sendToServer(new InitiativeActionMessage(action));
    }
}
