// Part of the host stand-in (stubs/): what moves an entity.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER }
