/*
 * Client-side screen where the DM views the shared initiative state, picks a combatant and sends
 * edits, HP changes, rolls and turn commands to the server. Each tick, refresh() reads
 * InitiativeClient.state(), rebuilds the combatant list only when that state object has been
 * replaced, and sets which widgets are visible. Buttons and clicks build small JSON actions that
 * carry the selected id and go out as DmActionMessage, or as InitiativeActionMessage for turn
 * commands. The shown code never edits the state itself; results appear when new state arrives.
 * mouseClicked repeats render()'s row layout, so row heights and icon positions must change in
 * both places together.
 */
package net.quavirex.rollforinitiative.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import net.quavirex.rollforinitiative.SrdMonsters;
import net.quavirex.rollforinitiative.client.DmClient;
import net.quavirex.rollforinitiative.client.InitiativeClient;
import net.quavirex.rollforinitiative.network.DmActionMessage;
import net.quavirex.rollforinitiative.network.InitiativeActionMessage;
import org.lwjgl.glfw.GLFW;

public class DmScreen extends Screen {
    /**
     * The panel texture is drawn 24 px past the panel on every side, so its size is W + 48 by H +
     * 48.
     */
    private static final ResourceLocation BG = ResourceLocation.parse("rollforinitiative:textures/screens/dm_screen.png");
    private static final ResourceLocation ICON_ATTACK = ResourceLocation.parse("rollforinitiative:textures/screens/atlas/imagebutton_d20_attack.png");
    private static final ResourceLocation ICON_DAMAGE = ResourceLocation.parse("rollforinitiative:textures/screens/atlas/imagebutton_d20_damage.png");
    private static final ResourceLocation ICON_CHECK = ResourceLocation.parse("rollforinitiative:textures/screens/atlas/imagebutton_d20.png");
    private static final ResourceLocation ICON_SAVE = ResourceLocation.parse("rollforinitiative:textures/screens/atlas/imagebutton_d20_save.png");
    private static final ResourceLocation ICON_DESCRIBE = ResourceLocation.parse("rollforinitiative:textures/screens/atlas/imagebutton_describe.png");
    private static final int W = 350;
    private static final int H = 200;
    /**
     * Vertical band, relative to top, where action rows or the stat block scroll. It is 96 px tall
     * and is shared by the scissor, the scroll clamp and the click hit tests.
     */
    private static final int ACTIONS_TOP = 80;
    private static final int ACTIONS_BOTTOM = 176;
    /** The currently selected combatant, kept across screen reopens. */
    private static String selectedId = null;

    private int left;
    private int top;
    /**
     * Compared by reference in refresh(), so any replaced state object triggers a rebuild even if
     * its contents are equal; null forces one.
     */
    private JsonObject seenState;

    private CombatantList list;
    private Button startButton, endButton, prevButton, nextButton;
    private Button showHpButton, splitsButton, markerButton;
    private EditBox nameBox, initBox, amountBox;
    /**
     * Widgets shown only while the selected entry has a stat block.
     */
    private final List<AbstractWidget> monsterWidgets = new ArrayList<>();
    /**
     * The two fly buttons, shown only when the selected entry with stats is flagged as a flyer.
     */
    private final List<AbstractWidget> flyWidgets = new ArrayList<>();
    private Button statBlockButton;
    private boolean showStatBlock = false;
    /** Display rows rebuilt only when the selection changes. */
    private List<Row> rows = new ArrayList<>();
    /**
     * Stat block text wrapped to 196 px, drawn instead of the rows while showStatBlock is set.
     */
    private List<FormattedCharSequence> statLines = new ArrayList<>();
    /**
     * Pixel offset into the actions band, clamped in mouseScrolled and reset to 0 on a new
     * selection or view toggle.
     */
    private double scroll = 0;

    /** A section title or a single action, trait or check row. */
    private record Row(@Nullable String title, @Nullable JsonObject action, String list, int index) {}

    public DmScreen() {
        super(Component.translatable("gui.rollforinitiative.dm.title"));
    }

    @Override
    protected void init() {
        // Centres the panel; subtracting 64 leaves extra room below it for the recent chat strip.
        // For example, height 400 gives top = (400 - 200 - 64) / 2 = 68, and top never goes below
        // 16.
        left = (this.width - W) / 2;
        top = Math.max(16, (this.height - H - 64) / 2);
        // init() runs again when the window is resized, so the tracking lists are cleared to avoid
        // holding widgets from the previous layout.
        monsterWidgets.clear();

        addRenderableWidget(Button.builder(Component.translatable("gui.rollforinitiative.dm.add_monster"),
                b -> this.minecraft.setScreen(new MonsterBrowserScreen(this)))
                .bounds(left + 10, top - 15, 90, 14).build());
        // Sends the opposite of the value the server last reported; the label only changes once
        // refresh() sees the new state.
        showHpButton = Button.builder(Component.empty(), b -> {
            JsonObject action = new JsonObject();
            action.addProperty("action", "showHp");
            action.addProperty("value", !showMonsterHp());
            PacketDistributor.sendToServer(new DmActionMessage(action.toString()));
        }).bounds(left + 104, top - 15, 130, 14)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                        Component.translatable("gui.rollforinitiative.dm.show_hp.tooltip"))).build();
        addRenderableWidget(showHpButton);
        splitsButton = Button.builder(Component.empty(), b -> {
            JsonObject action = new JsonObject();
            action.addProperty("action", "splits");
            action.addProperty("value", !splitsJoin());
            PacketDistributor.sendToServer(new DmActionMessage(action.toString()));
        }).bounds(left + 238, top - 15, 102, 14)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                        Component.translatable("gui.rollforinitiative.dm.splits.tooltip"))).build();
        addRenderableWidget(splitsButton);
        // Cycles the marker mode turn → always → hidden → turn, treating a missing "marker" as
        // "turn".
        markerButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            JsonObject sel = selected();
            if (sel != null) {
                String mode = sel.has("marker") ? sel.get("marker").getAsString() : "turn";
                JsonObject action = new JsonObject();
                action.addProperty("action", "marker");
                action.addProperty("id", sel.get("id").getAsString());
                action.addProperty("value", mode.equals("turn") ? "always" : mode.equals("always") ? "hidden" : "turn");
                PacketDistributor.sendToServer(new DmActionMessage(action.toString()));
            }
        }).bounds(left + 252, top + 4, 82, 12)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                        Component.translatable("gui.rollforinitiative.dm.marker.tooltip"))).build());

        // Combatant list and combat controls
        list = new CombatantList(minecraft, 110, 132, top + 22, 13);
        // The list is built 110 px wide, 132 tall, at top + 22 with 13 px rows.
        list.setX(left + 13);
        addRenderableWidget(list);
        // Turn controls send plain command strings as InitiativeActionMessage, unlike the JSON DM
        // actions.
        startButton = small("start", 13, 158, b -> PacketDistributor.sendToServer(new InitiativeActionMessage("start")));
        endButton = small("end", 69, 158, b -> PacketDistributor.sendToServer(new InitiativeActionMessage("end")));
        prevButton = small("prev", 13, 175, b -> PacketDistributor.sendToServer(new InitiativeActionMessage("prev")));
        nextButton = small("next", 69, 175, b -> PacketDistributor.sendToServer(new InitiativeActionMessage("next")));

        // Detail edit boxes and HP adjustment
        nameBox = new EditBox(font, left + 136, top + 18, 104, 14, Component.translatable("gui.rollforinitiative.dm.name"));
        nameBox.setMaxLength(40);
        initBox = new EditBox(font, left + 266, top + 18, 24, 14, Component.translatable("gui.rollforinitiative.dm.init"));
        initBox.setMaxLength(3);
        // Accepts an optional leading minus and digits, including an empty box or a lone "-", so
        // partial input can be typed; with a max length of 3 the range is -99 to 999.
        initBox.setFilter(text -> text.matches("-?\\d*"));
        amountBox = new EditBox(font, left + 204, top + 48, 28, 14, Component.translatable("gui.rollforinitiative.dm.amount"));
        amountBox.setMaxLength(4);
        // Digits only, with no sign; hp() supplies the sign from the button pressed.
        amountBox.setFilter(text -> text.chars().allMatch(Character::isDigit));
        amountBox.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                Component.translatable("gui.rollforinitiative.dm.amount.tooltip")));
        monster(nameBox);
        monster(initBox);
        monster(amountBox);

        monster(Button.builder(Component.translatable("gui.rollforinitiative.dm.apply"), b -> applyEdits())
                .bounds(left + 294, top + 18, 40, 14).build());
        // Damage passes +1 and Heal -1 as the sign in hp().
        monster(Button.builder(Component.translatable("gui.rollforinitiative.dm.damage"), b -> hp(1))
                .bounds(left + 236, top + 48, 48, 14).build());
        monster(Button.builder(Component.translatable("gui.rollforinitiative.dm.heal"), b -> hp(-1))
                .bounds(left + 286, top + 48, 48, 14).build());

        // Fly up/down buttons, shown only for flying creatures
        flyWidgets.clear();
        // dir is 1 for the up button at x + 298 and -1 for the down button at x + 318; each lambda
        // captures its own dir and sends it as "blocks".
        for (int dir : new int[]{1, -1}) {
            Button fly = Button.builder(Component.literal(dir > 0 ? "▲" : "▼"), b -> {
                JsonObject action = action("fly");
                action.addProperty("blocks", dir);
                send(action);
            }).bounds(left + (dir > 0 ? 298 : 318), top + 64, 16, 13)
                    .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable(
                            dir > 0 ? "gui.rollforinitiative.dm.fly_up" : "gui.rollforinitiative.dm.fly_down"))).build();
            addRenderableWidget(fly);
            flyWidgets.add(fly);
        }

        // Resets scroll because the stat block and the rows have different content heights.
        statBlockButton = Button.builder(Component.translatable("gui.rollforinitiative.dm.stat_block"), b -> {
            showStatBlock = !showStatBlock;
            scroll = 0;
        }).bounds(left + 136, top + 180, 62, 14).build();
        monster(statBlockButton);
        monster(Button.builder(Component.translatable("gui.rollforinitiative.dm.select"), b -> act("select"))
                .bounds(left + 200, top + 180, 44, 14)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                        Component.translatable("gui.rollforinitiative.dm.select.tooltip"))).build());
        monster(Button.builder(Component.translatable("gui.rollforinitiative.dm.remove"), b -> act("remove"))
                .bounds(left + 246, top + 180, 44, 14)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                        Component.translatable("gui.rollforinitiative.dm.remove.tooltip"))).build());
        monster(Button.builder(Component.translatable("gui.rollforinitiative.dm.slay"), b -> act("slay"))
                .bounds(left + 292, top + 180, 42, 14)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                        Component.translatable("gui.rollforinitiative.dm.slay.tooltip"))).build());

        // Clearing seenState makes the first refresh() rebuild the list and selection even if the
        // state has not changed since the screen was last open.
        seenState = null;
        refresh();
    }

    /**
     * Adds a 54×14 turn-control button placed relative to the panel origin.
     */
    private Button small(String key, int x, int y, Button.OnPress pressed) {
        return addRenderableWidget(Button.builder(Component.translatable("gui.rollforinitiative.dm." + key), pressed)
                .bounds(left + x, top + y, 54, 14).build());
    }

    /**
     * Registers the widget and tracks it so refresh() can hide it for entries without stats.
     */
    private void monster(AbstractWidget widget) {
        addRenderableWidget(widget);
        monsterWidgets.add(widget);
    }

    /**
     * A missing "splitsJoin" counts as true, while a missing "showMonsterHp" below counts as
     * false.
     */
    private static boolean splitsJoin() {
        JsonObject state = InitiativeClient.state();
        return !state.has("splitsJoin") || state.get("splitsJoin").getAsBoolean();
    }

    private static boolean showMonsterHp() {
        JsonObject state = InitiativeClient.state();
        return state.has("showMonsterHp") && state.get("showMonsterHp").getAsBoolean();
    }

    /**
     * Linear scan of the current entries by id; returns null when nothing is selected or the id is
     * absent from them.
     */
    @Nullable
    private JsonObject selected() {
        if (selectedId == null) return null;
        for (JsonElement element : InitiativeClient.entries()) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("id").getAsString().equals(selectedId)) return entry;
        }
        return null;
    }

    @Nullable
    private static JsonObject stats(@Nullable JsonObject entry) {
        return entry != null && entry.has("stats") ? entry.getAsJsonObject("stats") : null;
    }

    /** Keeps the view in sync with shared client state. */
    private void refresh() {
        JsonObject state = InitiativeClient.state();
        boolean selectionChanged = false;
        // Reference check, cheap enough to run every tick. A missing "turn" passes -1, so no row
        // is highlighted.
        if (state != seenState) {
            seenState = state;
            list.setEntries(InitiativeClient.entries(),
                    state.has("turn") ? state.get("turn").getAsInt() : -1);
            selectionChanged = true;
        }

        // The start button is not disabled here; only end, prev and next depend on combat being
        // active.
        boolean active = InitiativeClient.active();
        endButton.active = active;
        prevButton.active = active;
        nextButton.active = active;
        showHpButton.setMessage(Component.translatable(
                showMonsterHp() ? "gui.rollforinitiative.dm.show_hp.on" : "gui.rollforinitiative.dm.show_hp.off"));
        splitsButton.setMessage(Component.translatable(
                splitsJoin() ? "gui.rollforinitiative.dm.splits.on" : "gui.rollforinitiative.dm.splits.off"));

        JsonObject sel = selected();
        JsonObject stats = stats(sel);
        monsterWidgets.forEach(w -> w.visible = stats != null);
        // stats is non-null only when sel is, so sel is never null by the time has() is called.
        boolean flyer = stats != null && sel.has("flyer") && sel.get("flyer").getAsBoolean();
        flyWidgets.forEach(w -> w.visible = flyer);
        markerButton.visible = sel != null;
        if (sel != null) {
            markerButton.setMessage(Component.translatable("gui.rollforinitiative.dm.marker."
                    + (sel.has("marker") ? sel.get("marker").getAsString() : "turn")));
        }
        // Reloads with force false, so a box the DM is typing in keeps its text when new state
        // arrives.
        if (selectionChanged) loadSelection(sel, false);
    }

    /** Rebuilds the edit boxes and display rows for the selected entry. */
    private void loadSelection(@Nullable JsonObject sel, boolean force) {
        JsonObject stats = stats(sel);
        if (stats == null) {
            rows = new ArrayList<>();
            statLines = new ArrayList<>();
            return;
        }
        // A focused box is overwritten only when forced, which select() does on an explicit pick.
        if (force || !nameBox.isFocused()) {
            nameBox.setValue(sel.get("name").getAsString());
            nameBox.moveCursorToStart(false);
        }
        if (force || !initBox.isFocused()) {
            initBox.setValue(String.valueOf(sel.get("init").getAsInt()));
        }
        List<Row> rows = new ArrayList<>();
        // Each pair is the JSON key and heading; "actions" has no heading. The row order is
        // actions, bonus, legendary, reactions, then the checks and skills headings and rows, then
        // traits.
        String[][] sections = {{"actions", null}, {"bonus", "Bonus Actions"},
                {"legendary", "Legendary Actions"}, {"reactions", "Reactions"}, {"traits", "Traits"}};
        for (String[] section : sections) {
            // The checks and skills rows are added before the skip below, so they appear even when
            // the stat block has no traits.
            if (section[0].equals("traits")) {
                // Checks and skills come right before the traits section.
                rows.add(new Row(Component.translatable("gui.rollforinitiative.dm.checks").getString(), null, "checks", -1));
                List<JsonObject> checks = StatBlockText.checkRows(stats, false);
                for (int i = 0; i < checks.size(); i++) rows.add(new Row(null, checks.get(i), "checks", i));
                List<JsonObject> skills = StatBlockText.checkRows(stats, true);
                if (!skills.isEmpty()) {
                    rows.add(new Row(Component.translatable("gui.rollforinitiative.dm.skills").getString(), null, "skills", -1));
                    for (int i = 0; i < skills.size(); i++) rows.add(new Row(null, skills.get(i), "skills", i));
                }
            }
            // Missing or empty sections get no heading and no rows.
            if (!stats.has(section[0]) || stats.getAsJsonArray(section[0]).isEmpty()) continue;
            if (section[1] != null) rows.add(new Row(section[1], null, section[0], -1));
            JsonArray arr = stats.getAsJsonArray(section[0]);
            for (int i = 0; i < arr.size(); i++) rows.add(new Row(null, arr.get(i).getAsJsonObject(), section[0], i));
        }
        this.rows = rows;
        // The 196 px wrap width matches the detail column, which runs from left + 136.
        statLines = StatBlockText.lines(font, stats, 196, false);
    }

    /**
     * Called when a list entry is clicked; it forces a reload and updates visibility at once
     * instead of waiting for the next tick.
     */
    void select(JsonObject entry) {
        selectedId = entry.get("id").getAsString();
        scroll = 0;
        showStatBlock = false;
        loadSelection(entry, true);
        refreshVisibility();
    }

    /** Updates monster widget visibility immediately after a selection change. */
    private void refreshVisibility() {
        JsonObject sel = selected();
        JsonObject stats = stats(sel);
        monsterWidgets.forEach(w -> w.visible = stats != null);
        boolean flyer = stats != null && sel.has("flyer") && sel.get("flyer").getAsBoolean();
        flyWidgets.forEach(w -> w.visible = flyer);
    }

    private void send(JsonObject action) {
        PacketDistributor.sendToServer(new DmActionMessage(action.toString()));
    }

    /**
     * Every DM action carries the current selectedId as "id".
     */
    private JsonObject action(String name) {
        JsonObject action = new JsonObject();
        action.addProperty("action", name);
        action.addProperty("id", selectedId);
        return action;
    }

    private void act(String name) {
        if (selectedId != null) send(action(name));
    }

    /**
     * For example, "7" with Damage sends amount 7 and with Heal sends -7. The box is cleared after
     * sending; an empty box sends nothing, and its four digits cannot overflow an int.
     */
    private void hp(int sign) {
        if (selectedId == null || amountBox.getValue().isEmpty()) return;
        JsonObject action = action("hp");
        action.addProperty("amount", sign * Integer.parseInt(amountBox.getValue()));
        send(action);
        amountBox.setValue("");
    }

    /**
     * Sends only the fields that differ from the entry. A blank name is ignored, and a lone "-"
     * fails the init regex. Dropping focus lets the next state update refill both boxes from the
     * server values.
     */
    private void applyEdits() {
        JsonObject sel = selected();
        if (sel == null) return;
        if (!nameBox.getValue().isBlank() && !nameBox.getValue().equals(sel.get("name").getAsString())) {
            JsonObject action = action("rename");
            action.addProperty("name", nameBox.getValue().trim());
            send(action);
        }
        if (initBox.getValue().matches("-?\\d+") && Integer.parseInt(initBox.getValue()) != sel.get("init").getAsInt()) {
            JsonObject action = action("init");
            action.addProperty("value", Integer.parseInt(initBox.getValue()));
            send(action);
        }
        setFocused(null);
    }

    /** Sends a roll or describe request for an action, trait or check row. */
    private void rowAction(Row row, String what, String part) {
        JsonObject action = action(what);
        action.addProperty("list", row.list);
        action.addProperty("index", row.index);
        action.addProperty("part", part);
        send(action);
    }

    @Override
    public void tick() {
        super.tick();
        refresh();
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        // Enter in the name or init box applies edits, and Enter in the amount box counts as
        // Damage rather than Heal.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
                && (nameBox.isFocused() || initBox.isFocused())) {
            applyEdits();
            return true;
        }
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && amountBox.isFocused()) {
            hp(1);
            return true;
        }
        return super.keyPressed(key, scancode, modifiers);
    }

    /** Total pixel height of the action rows, titles included. */
    private int rowsHeight() {
        int h = 0;
        for (Row r : rows) h += r.title != null ? 12 : 22;
        return h;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolls only while over the actions band. Each notch moves 16 px, clamped to content
        // height minus 96; for example, 10 action rows make 220 px, so the maximum scroll is 124.
        if (mouseX >= left + 134 && mouseX < left + 338 && mouseY >= top + ACTIONS_TOP && mouseY < top + ACTIONS_BOTTOM) {
            int content = showStatBlock ? statLines.size() * 10 : rowsHeight();
            scroll = Mth.clamp(scroll - deltaY * 16, 0, Math.max(0, content - (ACTIONS_BOTTOM - ACTIONS_TOP)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Row clicks apply only in the rows view for an entry with stats, and only inside the
        // band, so rows scrolled out of view cannot be hit.
        if (!showStatBlock && stats(selected()) != null
                && mouseY >= top + ACTIONS_TOP && mouseY < top + ACTIONS_BOTTOM) {
            // Walks the rows with the same heights and icon positions as render().
            int y = top + ACTIONS_TOP - (int) scroll;
            for (Row row : rows) {
                int h = row.title != null ? 12 : 22;
                // Rows with "kind" come from StatBlockText.checkRows, meaning checks or skills;
                // the other rows are actions and traits.
                if (row.action != null && row.action.has("kind") && mouseY >= y && mouseY < y + h) {
                    JsonObject a = row.action;
                    // With a save the check icon sits at 302 and the save icon at 320; without
                    // one, the single icon at 320 is index 0 and counts as a check. A skill row
                    // always sends "skill".
                    int[] cx = a.has("save") ? new int[]{left + 302, left + 320} : new int[]{left + 320};
                    for (int i = 0; i < cx.length; i++) {
                        // The icon hit box is 16×16, starting 3 px below the row top, matching the
                        // blit in render().
                        if (mouseX >= cx[i] && mouseX < cx[i] + 16 && mouseY >= y + 3 && mouseY < y + 19) {
                            JsonObject act = action("check");
                            act.addProperty("kind", a.get("kind").getAsString().equals("skill") ? "skill"
                                    : i == 0 ? "check" : "save");
                            act.addProperty("key", a.get("key").getAsString());
                            send(act);
                            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                            return true;
                        }
                    }
                } else if (row.action != null && mouseY >= y && mouseY < y + h) {
                    // Icons at 284, 302 and 320 are attack, damage and describe; the first two
                    // exist only if the action has that key.
                    int[] xs = {left + 284, left + 302, left + 320};
                    String[] what = {"attack", "damage", "describe"};
                    for (int i = 0; i < 3; i++) {
                        if (hasIcon(row.action, i) && mouseX >= xs[i] && mouseX < xs[i] + 16 && mouseY >= y + 3 && mouseY < y + 19) {
                            if (i == 2) rowAction(row, "describe", ""); else rowAction(row, "roll", what[i]);
                            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                            return true;
                        }
                    }
                }
                y += h;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Icon 2 (describe) and any other index always count as present.
     */
    private boolean hasIcon(JsonObject action, int icon) {
        return switch (icon) {
            case 0 -> action.has("attack");
            case 1 -> action.has("damage");
            default -> true;
        };
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        RenderSystem.enableBlend();
        // The whole texture is drawn once at its own size, so no tiling occurs.
        g.blit(BG, left - 24, top - 24, 0.0F, 0.0F, W + 48, H + 48, W + 48, H + 48);
        RenderSystem.disableBlend();
    }

    /** Draws the most recent chat lines below the panel. */
    private void renderRecentChat(GuiGraphics g) {
        // Fits as many 10 px lines as the space below the panel allows, clamped to between 2 and
        // 6.
        int lines = Math.max(2, Math.min(6, (this.height - (top + H + 26) - 2) / 10));
        // On short windows the strip moves up over the panel. For example, height 260 gives top
        // 16, room for only 1 line, so lines becomes 2 and y0 = min(242, 260 - 22) = 238.
        int y0 = Math.min(top + H + 26, this.height - lines * 10 - 2);
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component message : DmClient.recentChat()) wrapped.addAll(font.split(message, W - 8));
        // Keeps only the last lines wrapped rows, so the newest messages win.
        List<FormattedCharSequence> shown = wrapped.subList(Math.max(0, wrapped.size() - lines), wrapped.size());
        g.fill(left - 4, y0 - 12, left + W + 4, y0 + lines * 10 + 2, 0xB0101020);
        g.drawString(font, Component.translatable("gui.rollforinitiative.dm.recent"), left, y0 - 10, 0xAABBDD, false);
        // Bottom-aligns the text; showing 2 lines in a 6-line strip starts at y0 + 40.
        int y = y0 + (lines - shown.size()) * 10;
        for (FormattedCharSequence line : shown) {
            g.drawString(font, line, left, y, 0xFFFFFF, false);
            y += 10;
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The background and widgets draw first, so the text drawn below sits on top of them.
        super.render(g, mouseX, mouseY, partialTick);
        renderRecentChat(g);
        JsonObject state = InitiativeClient.state();
        String header = InitiativeClient.active() && state.has("round")
                ? Component.translatable("gui.rollforinitiative.dm.round", state.get("round").getAsInt()).getString()
                : Component.translatable("gui.rollforinitiative.dm.no_combat").getString();
        g.drawString(font, header, left + 14, top + 8, 0xFFFFFF, false);
        if (InitiativeClient.entries().isEmpty()) {
            int y = top + 26;
            for (FormattedCharSequence line : font.split(Component.translatable("gui.rollforinitiative.dm.empty"), 104)) {
                g.drawString(font, line, left + 16, y, 0xAABBDD, false);
                y += 10;
            }
        }

        JsonObject sel = selected();
        JsonObject stats = stats(sel);
        int x = left + 136;
        // With nothing selected, only the pick prompt and guide are drawn and the method returns
        // early.
        if (sel == null) {
            g.drawString(font, Component.translatable("gui.rollforinitiative.dm.pick"), x, top + 8, 0xFFFFFF, false);
            int y = top + 22;
            for (FormattedCharSequence line : font.split(Component.translatable("gui.rollforinitiative.dm.guide"), 196)) {
                g.drawString(font, line, x, y, 0xAABBDD, false);
                y += 10;
            }
            return;
        }

        g.drawString(font, font.plainSubstrByWidth(sel.get("name").getAsString(), 78), x, top + 8, 0xFFFFFF, false);
        // Entries without a stat block show no rows, so the method returns before the scissor
        // section.
        if (stats == null) {
            // Entries without a stat block show only HP, AC, initiative and a note.
            int y = top + 24;
            if (sel.has("hp")) {
                g.drawString(font, "HP " + sel.get("hp").getAsInt() + " / " + sel.get("maxHp").getAsInt(), x, y, 0xFFFFFF, false);
                y += 12;
            }
            if (sel.has("ac") && !sel.get("ac").getAsString().isBlank()) {
                g.drawString(font, "AC " + sel.get("ac").getAsString(), x, y, 0xFFFFFF, false);
                y += 12;
            }
            g.drawString(font, "Initiative " + sel.get("init").getAsInt(), x, y, 0xFFFFFF, false);
            y += 16;
            for (FormattedCharSequence line : font.split(Component.translatable(
                    sel.has("player") ? "gui.rollforinitiative.dm.player_note" : "gui.rollforinitiative.dm.npc_note"), 196)) {
                g.drawString(font, line, x, y, 0xAABBDD, false);
                y += 10;
            }
            return;
        }

        g.drawString(font, Component.translatable("gui.rollforinitiative.dm.init"), left + 244, top + 21, 0xAABBDD, false);
        // Prefers the "acText" string and falls back to the numeric "ac", which defaults to 10.
        String ac = SrdMonsters.strOf(stats, "acText").isEmpty() ? SrdMonsters.intOf(stats, "ac", 10) + "" : SrdMonsters.strOf(stats, "acText");
        g.drawString(font, font.plainSubstrByWidth("AC " + ac, 198), x, top + 37, 0xFFFFFF, false);
        int hp = sel.has("hp") ? sel.get("hp").getAsInt() : 0;
        // max is at least 1. The colour is green above half, yellow above a quarter and red
        // otherwise; with max 40, hp 21 is green, 11 to 20 yellow and 10 red.
        int max = Math.max(1, sel.has("maxHp") ? sel.get("maxHp").getAsInt() : 1);
        int color = hp * 2 > max ? 0x6EE06E : hp * 4 > max ? 0xF0C040 : 0xFF6060;
        g.drawString(font, Component.literal("❤ ").append(Component.literal(hp + " / " + max)), x, top + 51, color, false);
        // The line is truncated shorter for flyers so it stays clear of the fly buttons at x +
        // 298.
        g.drawString(font, font.plainSubstrByWidth("Speed " + SrdMonsters.strOf(stats, "speed") + "   CR " + SrdMonsters.strOf(stats, "cr"),
                sel.has("flyer") && sel.get("flyer").getAsBoolean() ? 158 : 198), x, top + 67, 0xAABBDD, false);

        statBlockButton.setMessage(Component.translatable(
                showStatBlock ? "gui.rollforinitiative.dm.actions" : "gui.rollforinitiative.dm.stat_block"));

        // Clips drawing to the band; rows start scroll pixels above its top.
        g.enableScissor(left + 134, top + ACTIONS_TOP, left + 338, top + ACTIONS_BOTTOM);
        int y = top + ACTIONS_TOP - (int) scroll;
        if (showStatBlock) {
            for (FormattedCharSequence line : statLines) {
                g.drawString(font, line, x, y, 0xFFFFFF, false);
                y += 10;
            }
            g.disableScissor();
            return;
        }

        Component tip = null;
        for (Row row : rows) {
            if (row.title != null) { // section title
                g.drawString(font, row.title, x, y + 2, 0xE7A6FF, false);
                y += 12;
                continue;
            }
            JsonObject a = row.action;
            // Also requires the mouse inside the band, so rows clipped out of view do not
            // highlight or show tips.
            boolean hovered = mouseY >= y && mouseY < y + 22 && mouseY >= top + ACTIONS_TOP && mouseY < top + ACTIONS_BOTTOM;
            if (hovered) g.fill(x - 2, y, left + 338, y + 22, 0x30FFFFFF);
            if (a.has("kind")) {
                g.drawString(font, a.get("name").getAsString(), x, y + 2, 0xFFFFFF, false);
                String summary = Component.translatable(a.has("save")
                        ? "gui.rollforinitiative.dm.check_save_summary"
                        : "gui.rollforinitiative.dm.check_summary",
                        a.get("check").getAsString(),
                        a.has("save") ? a.get("save").getAsString() : "").getString();
                g.drawString(font, summary, x, y + 12, 0xFFD37A, false);
                // Strips a trailing space and number from the name for the tooltip, so "Dex 3"
                // becomes "Dex".
                String label = a.get("name").getAsString().replaceAll(" \\d+$", "");
                int[] cx = a.has("save") ? new int[]{left + 302, left + 320} : new int[]{left + 320};
                for (int i = 0; i < cx.length; i++) {
                    boolean over = hovered && mouseX >= cx[i] && mouseX < cx[i] + 16 && mouseY >= y + 3 && mouseY < y + 19;
                    // Icon textures are 16×32, with the normal face on top and the hover face at v
                    // = 16.
                    g.blit(i == 0 ? ICON_CHECK : ICON_SAVE, cx[i], y + 3, 0.0F, over ? 16.0F : 0.0F, 16, 16, 16, 32);
                    if (over) tip = Component.translatable(i == 0 ? "gui.rollforinitiative.dm.roll_check" : "gui.rollforinitiative.dm.roll_save",
                            label, "1d20" + (i == 0 ? a.get("check").getAsString() : a.get("save").getAsString()));
                }
                y += 22;
                continue;
            }
            g.drawString(font, font.plainSubstrByWidth(a.get("name").getAsString(), 144), x, y + 2, 0xFFFFFF, false);
            String summary = SrdMonsters.rollSummary(a);
            g.drawString(font, font.plainSubstrByWidth(summary.isEmpty() ? SrdMonsters.strOf(a, "desc") : summary, 144),
                    x, y + 12, summary.isEmpty() ? 0x999999 : 0xFFD37A, false);
            ResourceLocation[] icons = {ICON_ATTACK, ICON_DAMAGE, ICON_DESCRIBE};
            String damage = SrdMonsters.strOf(a, "damage") + (SrdMonsters.strOf(a, "damageType").isEmpty() ? "" : " " + SrdMonsters.strOf(a, "damageType"));
            Component[] tips = {Component.translatable("gui.rollforinitiative.dm.roll_attack", SrdMonsters.strOf(a, "attack"), a.get("name").getAsString()),
                    Component.translatable("gui.rollforinitiative.dm.roll_damage", damage, a.get("name").getAsString()),
                    Component.translatable("gui.rollforinitiative.dm.describe", a.get("name").getAsString())};
            int[] xs = {left + 284, left + 302, left + 320};
            for (int i = 0; i < 3; i++) {
                if (!hasIcon(a, i)) continue;
                boolean over = hovered && mouseX >= xs[i] && mouseX < xs[i] + 16 && mouseY >= y + 3 && mouseY < y + 19;
                g.blit(icons[i], xs[i], y + 3, 0.0F, over ? 16.0F : 0.0F, 16, 16, 16, 32);
                if (over) tip = tips[i];
            }
            // The text area ends at 282, before the first icon at 284, so the description tip
            // never overlaps an icon tip.
            if (hovered && mouseX < left + 282) tip = Component.literal(SrdMonsters.strOf(a, "desc"));
            y += 22;
        }
        g.disableScissor();
        // Drawn after the scissor is disabled so the tooltip is not clipped to the band.
        if (tip != null) g.renderTooltip(font, font.split(tip, 220), mouseX, mouseY);
    }

    /** Initiative order list with the current turn highlighted. */
    class CombatantList extends ObjectSelectionList<CombatantList.Entry> {
        /**
         * Position in the entries array whose row is highlighted, or -1 for none.
         */
        private int turn = -1;

        CombatantList(net.minecraft.client.Minecraft minecraft, int width, int height, int y, int itemHeight) {
            super(minecraft, width, height, y, itemHeight);
        }

        /**
         * Keeps the scroll position and reselects by id, so a state update neither jumps the list
         * nor loses the highlight.
         */
        void setEntries(JsonArray entries, int turn) {
            double keep = getScrollAmount();
            this.turn = turn;
            clearEntries();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = new Entry(entries.get(i).getAsJsonObject(), i);
                addEntry(e);
                if (e.data.get("id").getAsString().equals(selectedId)) setSelected(e);
            }
            setScrollAmount(keep);
        }

        @Override
        public int getRowWidth() {
            // Rows are 8 px narrower than the list, leaving room for the scrollbar placed 6 px
            // from the right edge.
            return this.width - 8;
        }

        @Override
        protected int getScrollbarPosition() {
            return this.getX() + this.width - 6;
        }

        @Override
        protected void renderListBackground(GuiGraphics guiGraphics) {
            guiGraphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, 0x44000000);
        }

        /**
         * Left empty so no separator lines are drawn.
         */
        @Override
        protected void renderListSeparators(GuiGraphics guiGraphics) {
        }

        class Entry extends ObjectSelectionList.Entry<Entry> {
            final JsonObject data;
            final int index;

            Entry(JsonObject data, int index) {
                this.data = data;
                this.index = index;
            }

            @Override
            public Component getNarration() {
                return Component.literal(data.get("name").getAsString());
            }

            @Override
            public void render(GuiGraphics g, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovering, float partialTick) {
                // Matches by position in the entries array, not by id.
                boolean current = this.index == CombatantList.this.turn;
                if (current) g.fill(left - 1, top - 1, left + width, top + height - 1, 0x55FFC94A);
                Font font = DmScreen.this.font;
                g.drawString(font, String.valueOf(data.get("init").getAsInt()), left + 1, top + 1, 0xFFE08A, false);
                // Entries without "hp" get an empty string and zero width, so the name can use
                // that space instead.
                String hp = data.has("hp") ? data.get("hp").getAsInt() + "/" + data.get("maxHp").getAsInt() : "";
                int hpWidth = font.width(hp);
                // The name starts 16 px in, after the initiative column, and stops short of the HP
                // text.
                String name = font.plainSubstrByWidth(data.get("name").getAsString(), width - 20 - hpWidth);
                g.drawString(font, name, left + 16, top + 1,
                        data.has("player") ? 0x9FC3FF : 0xFF9F9F, false);
                g.drawString(font, hp, left + width - hpWidth - 1, top + 1, 0xCCCCCC, false);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Marks the row in the list and tells the screen, which forces a reload of the
                // edit boxes and rows.
                CombatantList.this.setSelected(this);
                DmScreen.this.select(data);
                return true;
            }
        }
    }
}
