// Part of the host stand-in (stubs/): Minecraft's ObjectSelectionList, a scrolling list of rows with one selected.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    @Nullable
    private E selected;
    private double scrollAmount;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.itemHeight = itemHeight;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + (width - getRowWidth()) / 2;
    }

    public int getRowTop(int index) {
        return getY() + 4 - (int) scrollAmount + index * itemHeight;
    }

    protected int getScrollbarPosition() {
        return getX() + width - 6;
    }

    /**
     * Background and separators draw nothing here.
     */
    protected void renderListBackground(GuiGraphics guiGraphics) {
    }

    protected void renderListSeparators(GuiGraphics guiGraphics) {
    }

    protected void clearEntries() {
        entries.clear();
        selected = null;
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public List<E> children() {
        return entries;
    }

    public void setSelected(@Nullable E entry) {
        selected = entry;
    }

    @Nullable
    public E getSelected() {
        return selected;
    }

    protected void centerScrollOn(E entry) {
        setScrollAmount(entries.indexOf(entry) * itemHeight + itemHeight / 2.0 - (height - 4) / 2.0);
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double scroll) {
        scrollAmount = Math.max(0, Math.min(scroll, Math.max(0, entries.size() * itemHeight + 4 - height)));
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderListBackground(guiGraphics);
        // No scrollbar or selection outline is drawn here, unlike the real list.
        guiGraphics.enableScissor(getX(), getY(), getX() + width, getY() + height);
        E hovered = getEntryAtPosition(mouseX, mouseY);
        for (int i = 0; i < entries.size(); i++) {
            int top = getRowTop(i);
            if (top + itemHeight > getY() && top < getY() + height) {
                E entry = entries.get(i);
                entry.render(guiGraphics, i, top, getRowLeft(), getRowWidth(), itemHeight,
                        mouseX, mouseY, entry == hovered, partialTick);
            }
        }
        guiGraphics.disableScissor();
        renderListSeparators(guiGraphics);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks go only to the row under the mouse; scrollbar dragging and focusing the clicked
        // row, which the real list does, are left out.
        E entry = getEntryAtPosition(mouseX, mouseY);
        return entry != null && entry.mouseClicked(mouseX, mouseY, button);
    }

    @Nullable
    private E getEntryAtPosition(double mouseX, double mouseY) {
        if (!visible || mouseX < getRowLeft() || mouseX >= getRowLeft() + getRowWidth()
                || mouseY < getY() || mouseY >= getY() + height) return null;
        int offset = (int) Math.floor(mouseY - getY() - 4 + scrollAmount);
        int index = offset / itemHeight;
        return offset >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    public abstract static class Entry<E extends Entry<E>> {
        public abstract void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);

        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            return false;
        }

        public abstract Component getNarration();
    }
}
