// Part of the host stand-in (stubs/): why a mob spawned.
package net.minecraft.world.entity;

public enum MobSpawnType { NATURAL, COMMAND, MOB_SUMMONED, SPAWN_EGG }
