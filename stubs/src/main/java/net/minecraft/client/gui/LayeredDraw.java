// Part of the host stand-in (stubs/): a HUD layer.
package net.minecraft.client.gui;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, float partialTick);
    }
}
