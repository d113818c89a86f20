// Part of the host stand-in (stubs/): Minecraft's chat colours and formats.
package net.minecraft;

import java.util.Locale;
import javax.annotation.Nullable;

/**
 * Unlike Minecraft, these constants carry no formatting code character, so toString gives the
 * constant's name rather than the section-sign code.
 */
public enum ChatFormatting {
    BLACK(0x000000),
    DARK_BLUE(0x0000AA),
    DARK_GREEN(0x00AA00),
    DARK_AQUA(0x00AAAA),
    DARK_RED(0xAA0000),
    DARK_PURPLE(0xAA00AA),
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    DARK_GRAY(0x555555),
    BLUE(0x5555FF),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    LIGHT_PURPLE(0xFF55FF),
    YELLOW(0xFFFF55),
    WHITE(0xFFFFFF),
    OBFUSCATED(true),
    BOLD(true),
    STRIKETHROUGH(true),
    UNDERLINE(true),
    ITALIC(true),
    RESET(false);

    @Nullable
    private final Integer color;
    private final boolean format;

    ChatFormatting(int color) {
        this.color = color;
        this.format = false;
    }

    ChatFormatting(boolean format) {
        this.color = null;
        this.format = format;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean isColor() {
        return color != null;
    }

    public boolean isFormat() {
        return format;
    }

    @Nullable
    public Integer getColor() {
        return color;
    }

    @Nullable
    public static ChatFormatting getByName(@Nullable String name) {
        if (name == null) {
            return null;
        }
        for (ChatFormatting f : values()) {
            if (f.getName().equals(name.toLowerCase(Locale.ROOT))) {
                return f;
            }
        }
        return null;
    }
}
