// Part of the host stand-in (stubs/): marks animals that fly.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {}
