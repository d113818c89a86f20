// Part of the host stand-in (stubs/): a mob's move control.
package net.minecraft.world.entity.ai.control;

public class MoveControl {}
