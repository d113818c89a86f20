// Part of the host stand-in (stubs/): a server-side level handed to finalizeSpawn.
package net.minecraft.world.level;

public interface ServerLevelAccessor {}
