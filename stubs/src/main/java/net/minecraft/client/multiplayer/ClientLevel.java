// Part of the host stand-in (stubs/): the client's view of the server's level.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Reads time, entities and players straight from the server level, whereas Minecraft's keeps its
 * own synced copies.
 */
public class ClientLevel extends Level {
    private final ServerLevel serverLevel;

    public ClientLevel(ServerLevel serverLevel) {
        super(true);
        this.serverLevel = serverLevel;
    }

    @Override
    public MinecraftServer getServer() { return null; }

    @Override
    public long getGameTime() { return serverLevel.getGameTime(); }

    @Override
    public Collection<Entity> entities() { return serverLevel.entities(); }

    @Override
    public boolean addFreshEntity(Entity entity) { return false; }

    @Override
    public List<? extends Player> players() { return serverLevel.players(); }
}
