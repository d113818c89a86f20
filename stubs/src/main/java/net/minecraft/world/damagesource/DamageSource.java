// Part of the host stand-in (stubs/): one instance of damage, with who caused it.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    @Nullable private final Entity entity;

    public DamageSource(DamageType type, @Nullable Entity entity) {
        this.type = type;
        this.entity = entity;
    }

    public boolean is(TagKey<DamageType> tag) {
        return type.tags().contains(tag);
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }
}
