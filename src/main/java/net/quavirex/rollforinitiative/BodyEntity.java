/*
 * A living entity that stands in for its owner's body: it keeps the owner's UUID in synced entity
 * data and stores two hand stacks and four armor stacks in fixed lists that the equipment getters
 * and setters index by slot. It ignores ordinary damage, can't be pushed and is never saved. Slot
 * types other than hand and humanoid armor read as empty and ignore writes.
 */
package net.quavirex.rollforinitiative;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An owned, invulnerable body with its own hand and armor slots, so whatever it holds or wears
 * is shown on it.
 */
public class BodyEntity extends LivingEntity {

    /**
     * Synced to clients; an empty Optional means no owner, which owner() reports as null.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(BodyEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * Indexed by EquipmentSlot.getIndex(): hands 0 is main hand and 1 is off hand; armor runs 0
     * feet to 3 head.
     */
    private final NonNullList<ItemStack> hands = NonNullList.withSize(2, ItemStack.EMPTY);
    private final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);

    public BodyEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The default must be registered here, or later get and set calls on OWNER fail.
        builder.define(OWNER, Optional.empty());
    }

    /** The player this body belongs to. */
    @Nullable
    public UUID owner() {
        return this.entityData.get(OWNER).orElse(null);
    }

    public void setOwner(UUID owner) {
        // Optional.of throws on a null owner, so callers must pass a real UUID.
        this.entityData.set(OWNER, Optional.of(owner));
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return this.armor;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> this.hands.get(slot.getIndex());
            case HUMANOID_ARMOR -> this.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        this.verifyEquippedItem(stack);
        switch (slot.getType()) {
            // NonNullList.set returns the displaced stack, which onEquipItem gets as the old item
            // beside the new one.
            case HAND -> this.onEquipItem(slot, this.hands.set(slot.getIndex(), stack), stack);
            case HUMANOID_ARMOR -> this.onEquipItem(slot, this.armor.set(slot.getIndex(), stack), stack);
            default -> { }
        }
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    // Invulnerable to everything except damage that bypasses invulnerability.
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The && short-circuits, so super.hurt only runs for damage that bypasses invulnerability;
        // everything else returns false as a miss.
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && super.hurt(source, amount);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never saved with the world: the body is gone after a restart.
        return false;
    }
}
