// Part of the host stand-in (stubs/): Minecraft's Screen, plus what the console host needs to show, click and type into it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private List<String> lastFrame = List.of();

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by Minecraft.setScreen: sizes the screen and builds its widgets anew. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        // Widgets are cleared and init() runs on every call; the real screen builds them once and
        // only repositions them afterwards.
        widgets.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : widgets) {
            if (widget.visible) widget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws nothing here, where the real screen draws a background.
     */
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    public void tick() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    /**
     * Only Escape is handled and it always closes; the real screen checks shouldCloseOnEsc and
     * moves focus with Tab and the arrow keys.
     */
    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : new ArrayList<>(widgets)) {
            if (widget.visible && widget.active && widget.isMouseOver(mouseX, mouseY)
                    && widget.mouseClicked(mouseX, mouseY, button)) {
                setFocused(widget);
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolling reaches no widget here; the real screen passes it to the child under the mouse.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public void setFocused(@Nullable AbstractWidget focused) {
        for (AbstractWidget widget : widgets) {
            widget.setFocused(widget == focused);
        }
        if (focused != null) focused.setFocused(true);
    }

    /** Draws a frame with the mouse nowhere and keeps the text it drew for describe(). */
    public void renderFrame() {
        GuiGraphics guiGraphics = new GuiGraphics(width);
        render(guiGraphics, -1, -1, 0.0F);
        lastFrame = List.copyOf(guiGraphics.text());
    }

    /** The title, the widgets numbered from 1, then the text of the last frame drawn. */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        out.add(title.getString());
        for (int n = 1; n <= widgets.size(); n++) {
            AbstractWidget widget = widgets.get(n - 1);
            String shown = widget.visible ? " visible" : " hidden";
            if (widget instanceof Button) {
                out.add(n + ". Button \"" + widget.getMessage().getString() + "\""
                        + (widget.active ? " active" : " inactive") + shown);
            } else if (widget instanceof EditBox box) {
                String hint = box.getValue().isEmpty() && box.getHint() != null
                        ? " hint \"" + box.getHint().getString() + "\"" : "";
                out.add(n + ". EditBox \"" + box.getValue() + "\"" + hint + shown + (box.isFocused() ? " focused" : ""));
            } else if (widget instanceof ObjectSelectionList<?> list) {
                out.add(n + ". List" + (widget.visible ? "" : " hidden"));
                List<? extends ObjectSelectionList.Entry<?>> entries = list.children();
                for (int i = 1; i <= entries.size(); i++) {
                    ObjectSelectionList.Entry<?> entry = entries.get(i - 1);
                    out.add(n + "." + i + " \"" + entry.getNarration().getString() + "\""
                            + (entry == list.getSelected() ? " selected" : ""));
                }
            } else {
                out.add(n + ". " + widget.getClass().getSimpleName() + " \"" + widget.getMessage().getString() + "\"" + shown);
            }
        }
        out.add("drew:");
        for (String s : lastFrame) {
            out.add("  " + s);
        }
        return out;
    }

    /** "N" presses widget N (an edit box or list gets the focus), "N.i" clicks row i of list N. */
    public boolean click(String which) {
        // Not in the real Screen: a button is pressed through onPress rather than mouseClicked,
        // and a list row gets a left click at its centre.
        String[] parts = which.trim().split("\\.", -1);
        if (parts.length > 2) return false;
        AbstractWidget widget;
        int row;
        try {
            widget = widget(Integer.parseInt(parts[0]));
            row = parts.length == 2 ? Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException e) {
            return false;
        }
        if (widget == null || !widget.visible) return false;
        if (parts.length == 2) {
            if (!(widget instanceof ObjectSelectionList<?> list) || row < 1 || row > list.children().size()) return false;
            double middle = (list.getRowTop(row - 1) + list.getRowTop(row)) / 2.0;
            list.children().get(row - 1).mouseClicked(list.getRowLeft() + list.getRowWidth() / 2.0, middle, 0);
            setFocused(widget);
            return true;
        }
        if (widget instanceof Button button) {
            if (!button.active) return false;
            button.onPress();
        }
        setFocused(widget);
        return true;
    }

    /** Focuses edit box N, empties it and types the text into it one character at a time. */
    public boolean type(int n, String text) {
        if (!(widget(n) instanceof EditBox box) || !box.visible) return false;
        setFocused(box);
        box.setValue("");
        text.codePoints().forEach(c -> box.setValue(box.getValue() + Character.toString(c)));
        return true;
    }

    @Nullable
    private AbstractWidget widget(int n) {
        return n >= 1 && n <= widgets.size() ? widgets.get(n - 1) : null;
    }
}
