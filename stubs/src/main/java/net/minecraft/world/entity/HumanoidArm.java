// Part of the host stand-in (stubs/): left or right arm.
package net.minecraft.world.entity;

public enum HumanoidArm { LEFT, RIGHT }
