// Part of the host stand-in (stubs/): the client's player, kept in step with the server player it is bound to.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
        setId(serverPlayer.getId());
        sync();
    }

    /** Takes the server player's position, look and sneaking. */
    public void sync() {
        moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        setShiftKeyDown(serverPlayer.isShiftKeyDown());
    }

    /**
     * Shares the server player's inventory rather than a client copy.
     */
    @Override
    public Inventory getInventory() { return serverPlayer.getInventory(); }

    @Override
    public boolean isSpectator() { return serverPlayer.isSpectator(); }

    @Override
    public boolean isCreative() { return serverPlayer.isCreative(); }

    /** Client-side messages show on the player's screen only. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        serverPlayer.server.print(getGameProfile().getName(), message.getString(), actionBar);
    }
}
