// Part of the host stand-in (stubs/): data shared by a spawned group.
package net.minecraft.world.entity;

public interface SpawnGroupData {}
