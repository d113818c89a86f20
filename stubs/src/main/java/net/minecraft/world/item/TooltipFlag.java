// Part of the host stand-in (stubs/): whether tooltips show advanced details.
package net.minecraft.world.item;

public enum TooltipFlag { NORMAL, ADVANCED }
