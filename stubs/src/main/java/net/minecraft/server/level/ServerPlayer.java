// Part of the host stand-in (stubs/): a player on the server: chat, permissions, game mode, teleports.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    @Override
    public boolean isSpectator() { return gameMode.mode == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode.mode == GameType.CREATIVE; }

    public boolean setGameMode(GameType mode) {
        if (gameMode.mode == mode) return false;
        gameMode.mode = mode;
        return true;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // The level argument is ignored, so the player stays in its current level, while Minecraft
        // moves the player to the given level when it differs.
        moveTo(x, y, z, yRot, xRot);
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean actionBar) {
        server.deliver(this, message, actionBar);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /** A player's swing: the target is hurt by this player for one point. */
    public void attack(Entity target) {
        target.hurt(damageSources().playerAttack(this), 1);
    }
}
