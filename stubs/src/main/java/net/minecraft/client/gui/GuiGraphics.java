// Part of the host stand-in (stubs/): Minecraft's GuiGraphics, which draws no pixels but keeps every string and image drawn on it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final int guiWidth;
    private final List<String> text = new ArrayList<>();

    public GuiGraphics(int guiWidth) {
        this.guiWidth = guiWidth;
    }

    public int guiWidth() {
        return guiWidth;
    }

    /** Every string drawn so far, and a line for each image, in order. */
    public List<String> text() {
        return text;
    }

    /**
     * Fill and the scissor calls do nothing here, where the real class draws a rectangle and clips
     * drawing.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        text.add("[image " + texture + " at " + x + "," + y + " size " + width + "x" + height + "]");
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    /**
     * Returns nothing and only records the string; the real method draws it and returns the x
     * where it ends.
     */
    public void drawString(Font font, String s, int x, int y, int color, boolean shadow) {
        text.add(s);
    }

    public void drawString(Font font, Component s, int x, int y, int color, boolean shadow) {
        text.add(s.getString());
    }

    public void drawString(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) {
        text.add(s.plainText());
    }

    public void drawString(Font font, String s, int x, int y, int color) {
        drawString(font, s, x, y, color, true);
    }

    public void drawString(Font font, Component s, int x, int y, int color) {
        drawString(font, s, x, y, color, true);
    }

    public void drawString(Font font, FormattedCharSequence s, int x, int y, int color) {
        drawString(font, s, x, y, color, true);
    }

    public void drawCenteredString(Font font, String s, int x, int y, int color) {
        drawString(font, s, x - font.width(s) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component s, int x, int y, int color) {
        drawString(font, s, x - font.width(s) / 2, y, color);
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence line : lines) {
            drawString(font, line, x + 12, y - 12, 0xFFFFFF);
        }
    }
}
