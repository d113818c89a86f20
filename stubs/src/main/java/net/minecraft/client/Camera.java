// Part of the host stand-in (stubs/): the camera, at the local player's eyes.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public record Camera(Vec3 getPosition) {}
