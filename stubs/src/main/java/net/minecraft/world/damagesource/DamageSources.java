// Part of the host stand-in (stubs/): the damage sources entities are hurt by.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final DamageType GENERIC = new DamageType("generic", Set.of());
    /**
     * Carries only this one tag, while the vanilla genericKill type also sits in other bypass
     * tags, such as bypasses_armor.
     */
    private static final DamageType GENERIC_KILL = new DamageType("genericKill", Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY));
    private static final DamageType PLAYER = new DamageType("player", Set.of());

    public DamageSource generic() {
        return new DamageSource(GENERIC, null);
    }

    public DamageSource genericKill() {
        return new DamageSource(GENERIC_KILL, null);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(PLAYER, player);
    }
}
