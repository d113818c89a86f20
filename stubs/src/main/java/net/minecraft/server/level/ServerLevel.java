// Part of the host stand-in (stubs/): the server's overworld and the entities in it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private long gameTime;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public long getGameTime() { return gameTime; }

    @Override
    public Collection<Entity> entities() {
        return entities.values().stream().filter(Entity::isAlive).toList();
    }

    /** Posts EntityJoinLevelEvent; a cancelled join adds nothing. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        // A second entity with a UUID already present is still added here, while Minecraft refuses
        // it and returns false.
        entities.put(entity.getId(), entity);
        return true;
    }

    @Nullable
    public Entity getEntity(UUID id) {
        for (Entity e : entities())
            if (e.getUUID().equals(id)) return e;
        return null;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities())
            if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // A fixed value here, whatever the position, while Minecraft works it out from the
        // difficulty, the time and the moon phase.
        return new DifficultyInstance(1.5f);
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // Nothing is sent and the result is always 0, while Minecraft returns how many players it
        // sent the particles to.
        return 0;
    }

    /** One tick: every entity ticks, and removed ones leave the level. */
    public void tick() {
        gameTime++;
        for (Entity e : new ArrayList<>(entities.values()))
            if (e.isAlive()) e.tick();
        entities.values().removeIf(Entity::isRemoved);
    }

    /** A player leaving the server leaves the level. */
    public void removePlayer(ServerPlayer player) {
        entities.remove(player.getId());
    }
}
