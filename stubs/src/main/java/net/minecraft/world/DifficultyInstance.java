// Part of the host stand-in (stubs/): the local difficulty handed to finalizeSpawn.
package net.minecraft.world;

public record DifficultyInstance(float effectiveDifficulty) {}
