// Part of the host stand-in (stubs/): the damage-type tags the mod checks.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = new TagKey<>(ResourceLocation.parse("bypasses_invulnerability"));
}
