// Part of the host stand-in (stubs/): a particle type.
package net.minecraft.core.particles;

public record ParticleOptions(String name) {}
