package net.quavirex.rollforinitiative.api;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * Supplies character data. Every method has a "nothing available"
 * default so a partial provider is fine.
 */
public interface CharacterProvider {

    /** The character's name, or null to fall back to the player name. */
    default @Nullable String characterName(ServerPlayer player) {
        // Null makes the caller use the player's own name instead.
        return null;
    }

    /** Campaign tag the character belongs to, or null if none can be read. */
    default @Nullable String campaign(ServerPlayer player) {
        return null;
    }

    /**
     * Set the character's campaign tag. Return false if this provider
     * can't store it.
     */
    default boolean setCampaign(ServerPlayer player, String campaign) {
        // This default stores nothing, so the caller is told the campaign was not saved.
        return false;
    }

    /** The character's DEX score, or null when unknown. */
    default @Nullable Integer dexterity(ServerPlayer player) {
        return null;
    }

    /** The character's live status, or null when unknown. */
    default @Nullable Status status(ServerPlayer player) {
        return null;
    }

    /** The character's current HP, max HP and armor class. */
    record Status(int hp, int maxHp, String armorClass) {}

    /**
     * Roll the character's Initiative right now. onTotal receives the
     * total; return false when this provider can't handle the roll.
     */
    default boolean rollInitiative(ServerPlayer player, IntConsumer onTotal) {
        // This default never calls onTotal; false tells the caller no roll took place.
        return false;
    }

    /** Callback receiving a rolled attack's label and total. */
    @FunctionalInterface
    interface AttackRolled {
        void rolled(String label, int total);
    }

    /** Roll an attack against the named target; does nothing by default. */
    default void rollOnHit(ServerPlayer player, String targetName, AttackRolled attackRolled) {}

    /**
     * Roll dice expressions on the character's sheet for the given
     * roller, each with its matching context. onTotal, when given,
     * receives the total. Return false when this provider can't roll.
     */
    default boolean roll(ServerPlayer player, String who, List<String> expressions,
            List<String> contexts, @Nullable IntConsumer onTotal) {
        // Even when onTotal is given, this default never calls it.
        return false;
    }

    /**
     * The character's companions as a JSON array, or null when this
     * provider can't read companions.
     */
    default @Nullable JsonArray companions(ServerPlayer player) {
        // Null means companions can't be read here, which differs from an empty array.
        return null;
    }

    /**
     * Store a new companion roster on the character. Returns false when
     * this provider can't write companions.
     */
    default boolean setCompanions(ServerPlayer player, JsonArray companions) {
        return false;
    }
}
