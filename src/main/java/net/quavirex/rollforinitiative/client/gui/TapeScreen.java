/*
 * Builds a centered palette, 300 pixels wide, for the measurement tape. It has one button per
 * shape in AreaTemplate.SHAPES, a size row, toggles for the origin and for sharing, and clear and
 * done buttons. Every button writes straight to ClientSettings and then calls refresh(). refresh()
 * reads the values back through MeasureClient and relabels the buttons, so the labels always match
 * the stored settings and not a local copy. render() draws the title and captions using the same
 * left/y layout math as init(), so the two must change together.
 */
package net.quavirex.rollforinitiative.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.quavirex.rollforinitiative.client.AreaTemplate;
import net.quavirex.rollforinitiative.client.ClientSettings;
import net.quavirex.rollforinitiative.client.MeasureClient;

/**
 * Palette for the measurement tape: choose the shape, set a fixed size (0 = just
 * the distance you drag), toggle whether the origin follows you, and whether
 * measurements are shown to other players.
 */
public class TapeScreen extends Screen {
    /**
     * Total palette width in pixels; the shape row is split from it and every row is centered by
     * it.
     */
    private static final int W = 300;

    /**
     * Kept in the same order as AreaTemplate.SHAPES, because refresh() pairs button i with shape i
     * by index.
     */
    private final List<Button> shapeButtons = new ArrayList<>();
    private Button sizeButton;
    private Button originButton;
    private Button shareButton;

    public TapeScreen() {
        super(Component.translatable("gui.rollforinitiative.tape.title"));
    }

    @Override
    protected void init() {
        // Centers the palette horizontally, for example a 400-pixel-wide screen gives left = (400
        // - 300) / 2 = 50. The top anchor sits 60 pixels above the middle.
        int left = (this.width - W) / 2;
        int y = this.height / 2 - 60;

        // --- Shape row ---
        shapeButtons.clear();
        // Integer division, so with four shapes each slot is 75 pixels. Each button is drawn 2
        // pixels narrower, leaving a gap between them.
        int shapeWidth = W / AreaTemplate.SHAPES.size();
        for (int i = 0; i < AreaTemplate.SHAPES.size(); i++) {
            String shape = AreaTemplate.SHAPES.get(i);
            // Starts with an empty label; refresh() fills in the real text and the selection
            // marker.
            Button b = Button.builder(Component.empty(), btn -> {
                ClientSettings.set("measureShape", shape);
                refresh();
            }).bounds(left + i * shapeWidth, y + 14, shapeWidth - 2, 20)
                    .tooltip(Tooltip.create(
                            Component.translatable("gui.rollforinitiative.tape.shape." + shape + ".tooltip"))).build();
            shapeButtons.add(addRenderableWidget(b));
        }

        // --- Size row: [-] [size toggle] [+] ---
        y += 50;
        // Steps the fixed size down by 5 feet; size() clamps the result.
        addRenderableWidget(Button.builder(Component.literal("-"), b -> size(-5))
                .bounds(left, y, 20, 20).build());
        // Clicking the middle button resets the fixed size to 0, which means the size follows the
        // dragged distance.
        sizeButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            ClientSettings.set("measureFeet", 0);
            refresh();
        }).bounds(left + 22, y, W - 44, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.rollforinitiative.tape.size.tooltip")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> size(5))
                .bounds(left + W - 20, y, 20, 20).build());

        // --- Origin + share toggles ---
        y += 24;
        originButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            // Flips the current value as read from MeasureClient, not a field cached in this
            // screen.
            ClientSettings.set("measureFromMe", !MeasureClient.fromMe());
            MeasureClient.clear(); // a fresh anchor when switching origin
            refresh();
        }).bounds(left, y, W, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.rollforinitiative.tape.origin.tooltip")))
                .build());

        y += 24;
        shareButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            ClientSettings.set("measureShare", !MeasureClient.sharing());
            refresh();
        }).bounds(left, y, W, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.rollforinitiative.tape.share.tooltip")))
                .build());

        y += 30;
        // Clears any current measurement and then closes the palette.
        addRenderableWidget(Button.builder(Component.translatable("gui.rollforinitiative.tape.clear"), b -> {
            MeasureClient.clear();
            onClose();
        }).bounds(left, y, W / 2 - 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + W / 2 + 2, y, W / 2 - 2, 20).build());

        // Sets every label and the size button's active state before the first frame is drawn.
        refresh();
    }

    private void size(int delta) {
        // Keeps the fixed size within 0 to 500 feet. For example, 10 + 5 gives 15, 498 + 5 gives
        // 500, and 3 - 5 gives 0, which switches back to following the drag.
        int feet = Math.max(0, Math.min(500, MeasureClient.fixedFeet() + delta));
        ClientSettings.set("measureFeet", feet);
        refresh();
    }

    private void refresh() {
        String shape = MeasureClient.shape();
        for (int i = 0; i < shapeButtons.size(); i++) {
            Component label = Component.translatable("gui.rollforinitiative.measure.shape." + AreaTemplate.SHAPES.get(i));
            // The selected shape gets a "▶ " prefix; the others show the plain translated name.
            shapeButtons.get(i).setMessage(AreaTemplate.SHAPES.get(i).equals(shape)
                    ? Component.literal("▶ ").append(label) : label);
        }

        int feet = MeasureClient.fixedFeet();
        boolean distance = shape.equals("distance"); // a free line has no fixed size
        // Shows the follow-drag label when the shape is "distance" or the fixed size is 0;
        // otherwise it shows the number of feet.
        sizeButton.setMessage(distance || feet == 0
                ? Component.translatable("gui.rollforinitiative.tape.size.follow")
                : Component.translatable("gui.rollforinitiative.tape.size.fixed", feet));
        // Only the middle size button is greyed out for "distance"; the - and + buttons stay
        // clickable and still change the stored size.
        sizeButton.active = !distance;

        originButton.setMessage(Component.translatable(MeasureClient.fromMe()
                ? "gui.rollforinitiative.tape.origin.me" : "gui.rollforinitiative.tape.origin.click"));
        shareButton.setMessage(Component.translatable(MeasureClient.sharing()
                ? "gui.rollforinitiative.tape.share.on" : "gui.rollforinitiative.tape.share.off"));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        super.render(g, mouseX, mouseY, partialTicks);
        // Repeats init()'s layout math so the text lines up with the buttons. The size caption at
        // y+40 sits just above the size row at y+50. The hint at y+154 sits below the last row,
        // which spans y+128 to y+148.
        int left = (this.width - W) / 2;
        int y = this.height / 2 - 60;
        g.drawCenteredString(this.font, this.title, this.width / 2, y - 4, 0xFFFFFF);
        g.drawString(this.font, Component.translatable("gui.rollforinitiative.tape.size"), left, y + 40, 0xA0A0A0, false);
        g.drawCenteredString(this.font, Component.translatable("gui.rollforinitiative.tape.hint"),
                this.width / 2, y + 154, 0xA0A0A0);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running, rather than paused, while the palette is open.
        return false;
    }
}
