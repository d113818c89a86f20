// Part of the host stand-in (stubs/): a player: profile, inventory, hands and armour, game mode, look ray.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile getGameProfile() { return profile; }
    public Inventory getInventory() { return inventory; }

    @Override
    public Component getName() { return Component.literal(profile.getName()); }

    @Override
    public float getEyeHeight() { return 1.62f; }

    public abstract boolean isSpectator();
    public abstract boolean isCreative();

    /**
     * Does nothing in this stub; a real server player sends the message to its client.
     */
    public void displayClientMessage(Component message, boolean actionBar) { }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return getInventory().armor; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getInventory().getSelected();
            case OFFHAND -> getInventory().offhand.get(0);
            default -> getInventory().armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> getInventory().items.set(getInventory().selected, stack);
            case OFFHAND -> getInventory().offhand.set(0, stack);
            default -> getInventory().armor.set(slot.getIndex(), stack);
        }
    }

    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    /** Traces the look ray to the floor's top face (y = 0), or misses. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = position().add(0, getEyeHeight(), 0);
        Vec3 look = getLookAngle();
        Vec3 end = eye.add(look.scale(distance));
        if (eye.y >= 0 && look.y < 0) {
            double t = -eye.y / look.y;
            if (t <= distance) {
                Vec3 at = eye.add(look.scale(t));
                return new BlockHitResult(at, Direction.UP, BlockPos.containing(at.x, -1, at.z), false);
            }
        }
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
    }
}
