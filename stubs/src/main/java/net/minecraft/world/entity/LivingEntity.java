// Part of the host stand-in (stubs/): a living entity: health, hurt and death, equipment, swinging.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private float health;
    public float yBodyRot;
    private float yHeadRot;
    public boolean swinging;
    public InteractionHand swingingArm;
    protected boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return new AttributeSupplier.Builder();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public void setHealth(float health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); }
    /**
     * Fixed at 20 here, while the real LivingEntity reads it from the max-health attribute.
     */
    public float getMaxHealth() { return 20; }

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }

    public abstract Iterable<ItemStack> getArmorSlots();
    public abstract ItemStack getItemBySlot(EquipmentSlot slot);
    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);
    public abstract HumanoidArm getMainArm();

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    protected void verifyEquippedItem(ItemStack stack) { }

    protected void onEquipItem(EquipmentSlot slot, ItemStack oldStack, ItemStack newStack) { }

    /**
     * Only sets the two flags here; the real method also starts the swing timer and, on a server,
     * sends the arm animation to watching players.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
    }

    /** Posts LivingIncomingDamageEvent; a cancelled hit does nothing, else health drops and at 0 it dies. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive() || dead) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        // Unlike the real hurt, no armour, invulnerability ticks or knockback apply here: the
        // event's amount comes straight off health.
        setHealth(health - event.getAmount());
        if (health <= 0) die(source);
        return true;
    }

    /** Kill always kills. */
    @Override
    public void kill() {
        if (isAlive() && !dead) {
            health = 0;
            die(damageSources().genericKill());
        }
    }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
        // The entity is removed at once here, where the real one drops its loot and stays for a
        // death animation first.
        remove(RemovalReason.KILLED);
    }

    public boolean isDeadOrDying() { return health <= 0; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
    }
}
