// Part of the host stand-in (stubs/): Minecraft's registry lookup, here only a type.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
