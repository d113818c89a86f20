// Part of the host stand-in (stubs/): Minecraft's widget Tooltip, the text shown when hovering a widget.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    /**
     * Drops the message; Minecraft's Tooltip keeps it.
     */
    public static Tooltip create(Component message) {
        return new Tooltip();
    }
}
