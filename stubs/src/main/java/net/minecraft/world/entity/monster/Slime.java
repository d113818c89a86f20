// Part of the host stand-in (stubs/): a slime; one larger than size 1 splits when it dies.
package net.minecraft.world.entity.monster;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSplitEvent;

public class Slime extends Mob {
    private int size;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
        setSize(2, true);
    }

    public int getSize() { return size; }

    public void setSize(int size, boolean resetHealth) {
        this.size = size;
        if (resetHealth) setHealth(getMaxHealth());
    }

    @Override
    public float getMaxHealth() { return size * size; }
    @Override
    public float getBbWidth() { return super.getBbWidth() * size; }
    @Override
    public float getBbHeight() { return super.getBbHeight() * size; }

    @Override
    @SuppressWarnings("unchecked")
    public void remove(RemovalReason reason) {
        if (reason == RemovalReason.KILLED && size > 1 && isDeadOrDying() && !level().isClientSide()) {
            List<Mob> children = new ArrayList<>();
            // Always two children here; the real Slime spawns two to four when it splits.
            for (int i = 0; i < 2; i++) {
                Slime child = ((EntityType<Slime>) getType()).create(level());
                child.setSize(size / 2, true);
                child.moveTo(getX() + (i - 0.5) * size / 2.0, getY(), getZ(), getYRot(), 0);
                children.add(child);
            }
            if (!NeoForge.EVENT_BUS.post(new MobSplitEvent(this, children)).isCanceled())
                children.forEach(level()::addFreshEntity);
        }
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Size", size - 1);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Size")) size = tag.getInt("Size") + 1;
    }
}
