// Part of the host stand-in (stubs/): Minecraft's PlayerSkin, the texture a player is drawn with.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {
}
