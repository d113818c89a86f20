/*
 * Spectating is recorded as one compound under a fixed key in the player's persistent data, and
 * that compound's presence is the whole spectate state. start spawns a body at the player's spot,
 * saves the body UUID, dimension, position, rotation and previous game mode in it, then switches
 * the player to spectator. body() turns the saved UUID and dimension back into a live entity, and
 * stop reads the same compound to send the player back, restore the mode and discard the body. A
 * server tick check every fifth tick ends the session or pulls the player back inside range, and
 * login, logout and server stopping all route through stop.
 */
package net.quavirex.rollforinitiative;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Spectate: the player leaves a body behind, wearing their hand and armour
 * items, and becomes a spectator kept within the campaign's spectate range of
 * it. Ends when the body is gone, the range is turned off, the player changes
 * level, logs in or out, or the server stops.
 */
@EventBusSubscriber(modid = "rollforinitiative")
public class SpectateManager {

    /**
     * Key in the player's persistent data; the compound stored under it holds body, dim, x, y, z,
     * yaw, pitch and mode.
     */
    private static final String TAG = "rollforinitiative:spectate";

    public static boolean isSpectating(ServerPlayer player) {
        return player.getPersistentData().contains(TAG);
    }

    /** The body a player left behind, if it is still there. */
    @Nullable
    public static BodyEntity body(ServerPlayer player) {
        if (!isSpectating(player)) {
            return null;
        }
        CompoundTag tag = player.getPersistentData().getCompound(TAG);
        ServerLevel level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(tag.getString("dim"))));
        // Null when the saved dimension isn't loaded or no body UUID was saved; getEntity only
        // searches that one level.
        Entity found = level == null || !tag.hasUUID("body") ? null : level.getEntity(tag.getUUID("body"));
        // A dead body counts as gone, which the tick handler treats as the end of spectating.
        return found instanceof BodyEntity body && body.isAlive() ? body : null;
    }

    public static void toggle(ServerPlayer player) {
        if (isSpectating(player)) {
            stop(player);
        } else {
            start(player);
        }
    }

    public static void start(ServerPlayer player) {
        // A range of zero or less means spectating is switched off for the player's campaign.
        int range = InitiativeManager.campaign(InitiativeManager.campaignOf(player)).spectateRange;
        if (range <= 0) {
            player.sendSystemMessage(Component.translatable("gui.rollforinitiative.spectate.disabled")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Refused while already a spectator, or while airborne unless creative or in water, so the
        // body is left where the player stands.
        if (player.isSpectator() || !(player.onGround() || player.isCreative() || player.isInWater())) {
            player.sendSystemMessage(Component.translatable("gui.rollforinitiative.spectate.not_now")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        ServerLevel level = player.serverLevel();
        BodyEntity body = RollForInitiative.BODY.get().create(level);
        if (body == null) {
            return;
        }
        body.setOwner(player.getUUID());
        // Pitch is set to 0 so the body faces level, while the yaw follows the player.
        body.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
        body.setYHeadRot(player.getYHeadRot());
        body.setYBodyRot(player.yBodyRot);
        body.setCustomName(Component.literal(Rolls.who(player)));
        body.setCustomNameVisible(true);
        // Only hand and humanoid armour slots are mirrored, each as a separate copied stack, so
        // the body shows the gear without sharing the player's item stacks.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.HAND || slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
                body.setItemSlot(slot, player.getItemBySlot(slot).copy());
            }
        }
        level.addFreshEntity(body);
        CompoundTag tag = new CompoundTag();
        tag.putUUID("body", body.getUUID());
        tag.putString("dim", level.dimension().location().toString());
        tag.putDouble("x", player.getX());
        tag.putDouble("y", player.getY());
        tag.putDouble("z", player.getZ());
        tag.putFloat("yaw", player.getYRot());
        tag.putFloat("pitch", player.getXRot());
        // The mode is stored by name so stop can restore it with GameType.byName.
        tag.putString("mode", player.gameMode.getGameModeForPlayer().getName());
        player.getPersistentData().put(TAG, tag);
        player.setGameMode(GameType.SPECTATOR);
        player.displayClientMessage(Component.translatable("gui.rollforinitiative.spectate.started", range), true);
        InitiativeManager.syncFor(player);
    }

    public static void stop(ServerPlayer player) {
        if (!isSpectating(player)) {
            return;
        }
        CompoundTag tag = player.getPersistentData().getCompound(TAG);
        // Looked up before the tag is removed, because body() returns null once isSpectating is
        // false.
        BodyEntity body = body(player);
        ServerLevel level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(tag.getString("dim"))));
        // Falls back to the overworld if the saved dimension cannot be found.
        if (level == null) {
            level = player.server.overworld();
        }
        // The return point is the body's current position if it is still alive, otherwise the
        // position saved at start.
        Vec3 at = body != null ? body.position()
                : new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
        float yaw = body != null ? body.getYRot() : tag.getFloat("yaw");
        // Removing the tag first makes any later stop call return early at the isSpectating check.
        player.getPersistentData().remove(TAG);
        player.teleportTo(level, at.x, at.y, at.z, yaw, tag.getFloat("pitch"));
        GameType mode = GameType.byName(tag.getString("mode"), GameType.SURVIVAL);
        // An unknown mode name falls back to survival, and a saved spectator mode is also turned
        // into survival.
        player.setGameMode(mode == GameType.SPECTATOR ? GameType.SURVIVAL : mode);
        if (body != null) {
            body.discard();
        }
        InitiativeManager.syncFor(player);
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Checks run only every fifth server tick: tick 10 runs, ticks 11 to 14 skip.
        if (server.getTickCount() % 5 != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!isSpectating(player)) {
                continue;
            }
            BodyEntity body = body(player);
            // Covers a killed or removed body as well as a player whose mode was changed by other
            // means.
            if (body == null || !player.isSpectator()) {
                // the body is gone or the player left spectator mode
                stop(player);
                continue;
            }
            int range = InitiativeManager.campaign(InitiativeManager.campaignOf(player)).spectateRange;
            if (range <= 0) {
                stop(player);
                continue;
            }
            // Changing level ends spectating, because the distance check needs both in one level.
            if (player.level() != body.level()) {
                stop(player);
                continue;
            }
            // The player's position, not the eye position, is measured against the body.
            Vec3 eye = player.position();
            Vec3 home = body.position();
            Vec3 d = eye.subtract(home);
            if (d.length() > range) {
                // Pulled back along the same direction to half a block inside the limit: with
                // range 10 and a distance of 20, d is scaled by 9.5 / 20 = 0.475, landing 9.5
                // blocks from the body.
                Vec3 back = home.add(d.scale((range - 0.5) / d.length()));
                // The player's current yaw and pitch are kept, so only the position jumps.
                player.connection.teleport(back.x, back.y, back.z, player.getYRot(), player.getXRot());
                player.displayClientMessage(Component.translatable("gui.rollforinitiative.spectate.too_far", range),
                        true);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // stop returns at once for players who are not spectating.
            stop(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // a spectate state left over from an earlier session is ended
        if (event.getEntity() instanceof ServerPlayer player && isSpectating(player)) {
            stop(player);
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            // Every online player is passed; stop does nothing for those without the tag.
            stop(player);
        }
    }

    /**
     * The entity that should answer for this player: the body if spectating,
     * otherwise themselves.
     */
    public static Entity standIn(ServerPlayer player) {
        // Goes through body(), so a dead or missing body makes the player answer for themselves.
        BodyEntity body = body(player);
        return body != null ? body : player;
    }

    /** The player a body belongs to. */
    static UUID ownerOf(BodyEntity body) {
        return body.owner();
    }
}
