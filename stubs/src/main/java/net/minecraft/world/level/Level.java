// Part of the host stand-in (stubs/): a flat level: stone below y = 0, air from y = 0 up; entities and their lookups.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("overworld"));
    private final boolean clientSide;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() { return clientSide; }
    public ResourceKey<Level> dimension() { return OVERWORLD; }
    /**
     * An empty registry set here, unlike a real level, which gives the server's registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    @Nullable public abstract MinecraftServer getServer();
    public abstract long getGameTime();

    /** The entities that are in the level and not removed. */
    public abstract Collection<Entity> entities();

    public abstract boolean addFreshEntity(Entity entity);

    public abstract List<? extends Player> players();

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : entities())
            if (e.getId() == id) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities())
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) out.add(type.cast(e));
        return out;
    }

    @Nullable
    public Player getNearestPlayer(Entity from, double range) {
        Player best = null;
        // Spectators count here, whereas the real lookup skips them and treats a negative range as
        // unlimited.
        for (Player p : players()) {
            double d = p.distanceToSqr(from);
            if (d <= range * range && (best == null || d < best.distanceToSqr(from))) best = p;
        }
        return best;
    }

    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() < 0 ? BlockState.STONE : BlockState.AIR;
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    /** The only thing to collide with is the floor. */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        return box.minY > -1.0E-7;
    }

    /**
     * Does nothing here, and neither does playSound below; a real server level sends both to
     * nearby clients.
     */
    public void broadcastDamageEvent(Entity entity, DamageSource source) { }

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { }
}
