// Part of the host stand-in (stubs/): the hands.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
