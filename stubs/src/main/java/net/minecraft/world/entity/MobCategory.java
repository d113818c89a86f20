// Part of the host stand-in (stubs/): entity categories.
package net.minecraft.world.entity;

/**
 * Fewer values than the real enum, which has water and underground kinds too.
 */
public enum MobCategory { MONSTER, CREATURE, AMBIENT, MISC }
