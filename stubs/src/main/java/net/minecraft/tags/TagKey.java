// Part of the host stand-in (stubs/): a named tag of things of one kind.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {}
