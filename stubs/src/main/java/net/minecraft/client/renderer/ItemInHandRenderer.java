// Part of the host stand-in (stubs/): Minecraft's ItemInHandRenderer, which would draw held items; ItemInHandLayer takes one.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
