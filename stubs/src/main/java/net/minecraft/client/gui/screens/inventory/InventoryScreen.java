// Part of the host stand-in (stubs/): Minecraft's InventoryScreen, only its helper that would draw an entity in a box.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public final class InventoryScreen {
    private InventoryScreen() {
    }

    /**
     * Empty body: draws nothing, unlike Minecraft's.
     */
    public static void renderEntityInInventoryFollowsAngle(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2,
                                                           int size, float yOffset, float mouseX, float mouseY,
                                                           LivingEntity entity) {
    }
}
