// Part of the host stand-in (stubs/): Minecraft's PlayerFaceRenderer, which would draw a player's head from their skin.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    /**
     * Draws nothing; Minecraft draws the head.
     */
    public static void draw(GuiGraphics guiGraphics, PlayerSkin skin, int x, int y, int size) {
    }
}
