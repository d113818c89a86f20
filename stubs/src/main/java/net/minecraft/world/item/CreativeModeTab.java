// Part of the host stand-in (stubs/): a creative inventory tab.
package net.minecraft.world.item;

public class CreativeModeTab {}
