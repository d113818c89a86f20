// Part of the host stand-in (stubs/): an entity: id, UUID, position, rotations, box, name and saved data.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean noGravity;
    private boolean glowing;
    private boolean shiftKeyDown;
    private boolean customNameVisible;
    @Nullable private Component customName;
    @Nullable private RemovalReason removed;
    private CompoundTag persistentData = new CompoundTag();
    public float fallDistance;
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    @Nullable public MinecraftServer getServer() { return level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    /**
     * One static set is shared by every entity here, while Minecraft takes the damage sources from
     * the entity's level.
     */
    public DamageSources damageSources() { return DAMAGE_SOURCES; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public String getStringUUID() { return uuid.toString(); }

    // --- position ---

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) { }
    public void setYBodyRot(float rot) { }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        // Unlike Minecraft, setting a position also sets onGround here: it is true only when y is
        // within 1.0E-6 of 0, the stub's floor.
        this.onGround = Math.abs(y) < 1.0E-6;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** Moves by a delta; collision is only with the floor at y = 0. */
    public void move(MoverType type, Vec3 by) {
        double ny = y + by.y;
        boolean landed = ny <= 0 && y >= 0;
        setPos(x + by.x, landed ? 0 : ny, z + by.z);
        if (landed) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    /**
     * Always false in this stub, while Minecraft checks the fluid around the entity.
     */
    public boolean isInWater() { return false; }
    public void resetFallDistance() { fallDistance = 0; }
    public boolean isNoGravity() { return noGravity; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    /**
     * True for every entity here, while Minecraft's base Entity returns false and only some
     * subclasses return true.
     */
    public boolean isPushable() { return true; }
    /**
     * Does nothing here, since this stub keeps no fire state, while Minecraft sets the remaining
     * fire time to zero.
     */
    public void clearFire() { }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85f; }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public double distanceToSqr(Entity e) {
        return position().distanceToSqr(e.position());
    }

    /** The unit vector the entity looks along. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    // --- names and flags ---

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    @Nullable public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(@Nullable Component name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public CompoundTag getPersistentData() { return persistentData; }
    /**
     * Always true here, even for a removed entity, while Minecraft returns false for an entity
     * that was killed or discarded, or that is riding another.
     */
    public boolean shouldBeSaved() { return true; }

    // --- life ---

    public void tick() { }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        removed = reason;
    }

    public boolean isRemoved() { return removed != null; }
    public boolean isAlive() { return removed == null; }

    public enum RemovalReason { KILLED, DISCARDED, CHANGED_DIMENSION }

    // --- saving ---

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Only the keys written below are saved: Motion, FallDistance, Fire, Air and the other
        // keys Minecraft writes are left out, so those values do not survive a save and load.
        ListTag pos = new ListTag();
        pos.add(x);
        pos.add(y);
        pos.add(z);
        tag.put("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(yRot);
        rotation.add(xRot);
        tag.put("Rotation", rotation);
        tag.putBoolean("OnGround", onGround);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", Component.Serializer.toJson(customName, registryAccess()));
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (!persistentData.isEmpty()) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.contains("Pos")) {
            ListTag pos = tag.getList("Pos");
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        if (tag.contains("Rotation")) {
            ListTag rotation = tag.getList("Rotation");
            yRot = rotation.getFloat(0);
            xRot = rotation.getFloat(1);
        }
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName") ? Component.Serializer.fromJson(tag.getString("CustomName"), registryAccess()) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) { }

    protected void readAdditionalSaveData(CompoundTag tag) { }
}
