// Part of the host stand-in (stubs/): sound categories.
package net.minecraft.sounds;

public enum SoundSource { MASTER, NEUTRAL, PLAYERS }
