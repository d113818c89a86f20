// Part of the host stand-in (stubs/): Minecraft's FormattedCharSequence, one line of text ready to draw.
package net.minecraft.util;

public final class FormattedCharSequence {
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence("");

    private final String plainText;

    private FormattedCharSequence(String plainText) {
        this.plainText = plainText;
    }

    public static FormattedCharSequence of(String plainText) {
        return plainText.isEmpty() ? EMPTY : new FormattedCharSequence(plainText);
    }

    /** The characters of the line, without their styles. */
    public String plainText() {
        return plainText;
    }

    @Override
    public String toString() {
        return plainText;
    }
}
