// Part of the host stand-in (stubs/): the particle types the mod sends (particles do nothing here).
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final ParticleOptions POOF = new ParticleOptions("poof");
    public static final ParticleOptions HEART = new ParticleOptions("heart");
    public static final ParticleOptions HAPPY_VILLAGER = new ParticleOptions("happy_villager");
}
