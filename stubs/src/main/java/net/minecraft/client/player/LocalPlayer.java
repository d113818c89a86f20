// Part of the host stand-in (stubs/): the client's player, kept in step with the server player it is bound to.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ServerPlayer server;

    public LocalPlayer(ClientLevel level, ServerPlayer server) {
        super(level, server.getGameProfile());
        this.server = server;
        setId(server.getId());
        sync();
    }

    /** Takes the server player's position, look and sneaking. */
    public void sync() {
        moveTo(server.getX(), server.getY(), server.getZ(), server.getYRot(), server.getXRot());
        setShiftKeyDown(server.isShiftKeyDown());
    }

    @Override
    public Inventory getInventory() { return server.getInventory(); }

    @Override
    public boolean isSpectator() { return server.isSpectator(); }

    @Override
    public boolean isCreative() { return server.isCreative(); }

    /** Client-side messages show on the player's screen only. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        server.server.print(getGameProfile().getName(), message.getString(), actionBar);
    }
}
