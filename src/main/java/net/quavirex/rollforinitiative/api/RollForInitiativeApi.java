package net.quavirex.rollforinitiative.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.quavirex.rollforinitiative.InitiativeManager;

/**
 * The integration surface for other mods. Register a
 * {@link CharacterProvider} to supply character data, fire
 * {@link #characterChanged} when that data changes, and register
 * {@link #addReloadListener reload listeners} to run on reloads.
 */
public final class RollForInitiativeApi {

    /**
     * An empty provider, so every call gets the "nothing available" defaults until a real provider
     * is set.
     */
    private static CharacterProvider provider = new CharacterProvider() {};
    /**
     * Listeners are kept for good and run in the order they were added.
     */
    private static final List<Runnable> RELOAD_LISTENERS = new ArrayList<>();

    private RollForInitiativeApi() {}

    /** Register a character provider, replacing the current one. */
    public static void setCharacterProvider(CharacterProvider characterProvider) {
        // Only one provider is active: a later call replaces the earlier one rather than adding to
        // it.
        provider = characterProvider;
    }

    /** The active provider. */
    public static CharacterProvider provider() {
        return provider;
    }

    /** Tell the mod a player's character data changed so it resyncs. */
    public static void characterChanged(ServerPlayer player) {
        InitiativeManager.syncFor(player);
    }

    /** Feed a player's initiative roll back into the tracker. */
    public static void initiativeRolled(ServerPlayer player, int total) {
        InitiativeManager.initiativeRolled(player, total);
    }

    /** Whether a player is among the entries of their encounter. */
    public static boolean isInFight(ServerPlayer player) {
        InitiativeManager.Encounter e = InitiativeManager.encounterFor(player);
        // With no encounter the player is not in a fight. Entries without a player UUID never
        // match.
        return e != null && e.entries.stream()
                .anyMatch(x -> player.getUUID().equals(x.player));
    }

    /** The campaign a player's character is in. */
    public static String campaignOf(ServerPlayer player) {
        return InitiativeManager.campaignOf(player);
    }

    /** Send a message to the online players of a campaign. */
    public static void tellCampaign(MinecraftServer server,
            String campaign, Component message) {
        InitiativeManager.tell(server, campaign, message);
    }

    /** Run a callback whenever {@link #fireReload} is called. */
    public static void addReloadListener(Runnable listener) {
        RELOAD_LISTENERS.add(listener);
    }

    /** Internal: called from the mod's reload pipeline. */
    public static void fireReload() {
        // If one listener throws, the ones after it don't run.
        RELOAD_LISTENERS.forEach(Runnable::run);
    }
}
