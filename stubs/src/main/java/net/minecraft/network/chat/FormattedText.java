// Part of the host stand-in (stubs/): Minecraft's FormattedText, text that can be read as a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    /**
     * Only this method. Minecraft's FormattedText also has visit methods.
     */
    String getString();
}
