// Part of the host stand-in (stubs/): Minecraft's Font, a fixed 6 px per character font that measures and wraps text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;
    /** The text drawn in the world (drawInBatch) during the last frame. */
    public final List<String> drawnInWorld = new ArrayList<>();

    public Font() {
    }

    public int width(String text) {
        // Counts 6 px per code point, "§" codes included; Minecraft measures each glyph.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.plainText());
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return head(text, Math.max(0, maxWidth / CHAR_WIDTH));
    }

    /** Word-wraps the text: breaks at spaces and at "\n", and cuts words wider than a line. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = null;
            for (String word : paragraph.split(" ", -1)) {
                String joined = line == null ? word : line + " " + word;
                if (length(joined) <= maxChars) {
                    line = joined;
                    continue;
                }
                if (line != null) lines.add(FormattedCharSequence.of(line));
                while (length(word) > maxChars) {
                    String head = head(word, maxChars);
                    lines.add(FormattedCharSequence.of(head));
                    word = word.substring(head.length());
                }
                line = word;
            }
            lines.add(FormattedCharSequence.of(line));
        }
        return lines;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        // Only records the text; Minecraft renders it.
        drawnInWorld.add(text);
        return (int) x + width(text);
    }

    private static int length(String text) {
        return text.codePointCount(0, text.length());
    }

    private static String head(String text, int chars) {
        return chars >= length(text) ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
