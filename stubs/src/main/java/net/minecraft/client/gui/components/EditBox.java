// Part of the host stand-in (stubs/): Minecraft's EditBox, a one-line text field with a filter, a max length and a responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = Objects::nonNull;
    @Nullable
    private Consumer<String> responder;
    @Nullable
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component narration) {
        super(x, y, width, height, narration);
        this.font = font;
    }

    /** Takes the text, cut to the max length, if the filter accepts it. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        String old = value;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (!value.equals(old) && responder != null) responder.accept(value);
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            if (responder != null) responder.accept(value);
        }
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    @Nullable
    public Component getHint() {
        return hint;
    }

    /**
     * No cursor is kept, so cursor moves do nothing.
     */
    public void moveCursorToStart(boolean select) {
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Only the value, or the hint when empty, is recorded; no box, border or cursor is drawn
        // as in the real field.
        if (!value.isEmpty()) {
            guiGraphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xE0E0E0);
        } else if (hint != null) {
            guiGraphics.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0x707070);
        }
    }
}
