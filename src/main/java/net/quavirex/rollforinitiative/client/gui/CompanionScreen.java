/*
 * Manages the player's companions as JSON objects read from CompanionClient. Each button press or
 * icon click becomes a JSON request carrying an action name and the companion id, sent to the
 * server as a CompanionMessage. Only the selected id is stored, and the companion object is looked
 * up again on every use, so replaced data never leaves a stale reference. tick rebuilds the list,
 * stat text and clickable rows whenever CompanionClient.state() returns a different object. render
 * and mouseClicked walk the same actionRows with the same heights and icon positions, so their
 * layouts must change together.
 */
package net.quavirex.rollforinitiative.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import net.quavirex.rollforinitiative.SrdMonsters;
import net.quavirex.rollforinitiative.client.CompanionClient;
import net.quavirex.rollforinitiative.network.CompanionMessage;

/** Controls for the player's own companions: a list with the selected one's details, plus
 *  summon / dismiss, follow toggle, damage / heal, turn and attack choice, and remove. Edits are
 *  sent to the server; everything refreshes when the CompanionClient state changes. */
public class CompanionScreen extends Screen {

    /**
     * Panel size in pixels; every widget and drawing position is an offset from left/top, which
     * init computes to centre the panel.
     */
    private static final int W = 330, H = 224;
    /**
     * Offset of the scrollable detail area, which ends at top + H - 28, so its visible height is
     * 224 - 28 - 112 = 84 pixels.
     */
    private static final int CONTENT_TOP = 112;
    /**
     * Indexed by icon column in action rows (0 attack, 1 damage, 2 describe); each texture is
     * 16x32 with the normal look at v 0 and the hovered look at v 16.
     */
    private static final ResourceLocation[] ICONS = {
            ResourceLocation.parse("rollforinitiative:textures/screens/atlas/imagebutton_d20_attack.png"),
            ResourceLocation.parse("rollforinitiative:textures/screens/atlas/imagebutton_d20_damage.png"),
            ResourceLocation.parse("rollforinitiative:textures/screens/atlas/imagebutton_describe.png") };
    /**
     * Badge for the ability-check column (index 0) of a check row.
     */
    private static final ResourceLocation ICON_CHECK = ResourceLocation.parse(
            "rollforinitiative:textures/screens/atlas/imagebutton_d20.png");
    /**
     * Badge for the saving-throw column (index 1) of a check row that defines "save".
     */
    private static final ResourceLocation ICON_SAVE = ResourceLocation.parse(
            "rollforinitiative:textures/screens/atlas/imagebutton_d20_save.png");
    private int left, top;
    private CompanionList list;
    private EditBox amountBox;
    private Button summonButton, followButton, turnButton, attackButton, viewButton;
    /**
     * Switches the detail area between wrapped stat-block text and clickable rows; toggling also
     * resets scroll.
     */
    private boolean showStats = false;
    /**
     * Each entry is {list name String, index Integer, row JsonObject}; title rows use "title" and
     * -1, and mouseClicked casts row[0] and row[1] back to these types.
     */
    private final List<Object[]> actionRows = new ArrayList<>();
    /**
     * Shown or hidden together in tick depending on whether a companion is selected; cleared in
     * init because init rebuilds every widget.
     */
    private final List<Button> detailButtons = new ArrayList<>();
    /**
     * Starts from CompanionClient.selected(); selected() resolves it against the current companion
     * array each time.
     */
    private String selectedId;
    /**
     * Last state object tick processed, compared by reference; init sets it to null so the next
     * tick rebuilds for any non-null state.
     */
    private JsonObject seen;
    /**
     * One entry per wrapped line, drawn 10 pixels apart.
     */
    private List<FormattedCharSequence> statLines = new ArrayList<>();
    /**
     * Pixels the detail area is scrolled down; clamped in mouseScrolled and reset when the
     * selection or view changes.
     */
    private double scroll = 0;

    public CompanionScreen() {
        super(Component.translatable("gui.rollforinitiative.companion.title"));
        this.selectedId = CompanionClient.selected();
    }

    @Override
    protected void init() {
        // Centres the panel, e.g. a 430-wide window gives left = (430 - 330) / 2 = 50.
        left = (width - W) / 2; top = (height - H) / 2;
        detailButtons.clear();
        // The companion list is 110 wide and H - 46 = 178 tall, starts 18 below the panel top and
        // uses 22-pixel rows.
        list = new CompanionList(minecraft, 110, H - 46, top + 18, 22);
        list.setX(left);
        addRenderableWidget(list);
        // Opens the monster browser in companion mode with this screen as the parent, passing -1
        // and two empty strings.
        Button add = addRenderableWidget(Button.builder(Component.translatable("gui.rollforinitiative.companion.add"),
                b -> minecraft.setScreen(MonsterBrowserScreen.forCompanion(this, -1, "", "")))
                .bounds(left, top + H - 24, 110, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.rollforinitiative.companion.add.tooltip"))).build());
        // Read once per init, so the add button reflects CompanionClient.canAdd() as of the last
        // init.
        add.active = CompanionClient.canAdd();

        // Detail column starts 8 pixels right of the 110-wide list.
        int x = left + 118;
        // One button both summons and dismisses, choosing by the companion's "out" flag; tick sets
        // its label.
        summonButton = detail(Button.builder(Component.empty(), b -> {
            JsonObject c = selected();
            if (c != null) send(c.get("out").getAsBoolean() ? "dismiss" : "summon", c, null);
        }).bounds(x, top + 46, 68, 18).build());
        // Sends the opposite of the current "follow" flag as "value".
        followButton = detail(Button.builder(Component.empty(), b -> {
            JsonObject c = selected();
            if (c != null) {
                JsonObject a = new JsonObject();
                a.addProperty("value", !c.get("follow").getAsBoolean());
                send("follow", c, a);
            }
        }).bounds(x + 70, top + 46, 68, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.rollforinitiative.companion.follow.tooltip"))).build());
        // Removal goes through a confirm dialog whose callback returns to this screen whether or
        // not it was confirmed; setScreen runs init again, which resets seen and rebuilds the
        // widgets.
        detail(Button.builder(Component.translatable("gui.rollforinitiative.companion.remove"), b -> {
            JsonObject c = selected();
            // c is captured at click time, so the dialog acts on the companion selected when
            // Remove was pressed.
            if (c != null) minecraft.setScreen(new ConfirmScreen(yes -> {
                if (yes) send("remove", c, null);
                minecraft.setScreen(this);
            }, Component.translatable("gui.rollforinitiative.companion.remove_title", c.get("name").getAsString()),
                    Component.translatable("gui.rollforinitiative.companion.remove_text")));
        }).bounds(x + 140, top + 46, 72, 18).build());
        // The filter rejects everything but digits, minus sign included, and the 4-character limit
        // caps input at 9999, which keeps hp's parseInt within int range.
        amountBox = new EditBox(font, x, top + 68, 30, 16, Component.translatable("gui.rollforinitiative.dm.amount"));
        amountBox.setMaxLength(4);
        amountBox.setFilter(t -> t.chars().allMatch(Character::isDigit));
        addRenderableWidget(amountBox);
        // Damage sends a positive amount and heal a negative one, through the multiplier passed to
        // hp.
        detail(Button.builder(Component.translatable("gui.rollforinitiative.dm.damage"), b -> hp(1))
                .bounds(x + 34, top + 68, 56, 16).build());
        detail(Button.builder(Component.translatable("gui.rollforinitiative.dm.heal"), b -> hp(-1))
                .bounds(x + 92, top + 68, 56, 16).build());
        // The label names the view a click switches to: "actions" while stats are shown,
        // "stat_block" otherwise.
        viewButton = detail(Button.builder(Component.empty(), b -> {
            showStats = !showStats;
            scroll = 0;
        }).bounds(x + 150, top + 68, 62, 16).build());
        // Any turn value other than "owner", including a missing one, counts as "own", so a click
        // moves it to "owner"; from "owner" it moves to "own".
        turnButton = detail(Button.builder(Component.empty(), b -> {
            JsonObject c = selected();
            if (c != null) {
                JsonObject a = new JsonObject();
                a.addProperty("value", "owner".equals(turn(c)) ? "own" : "owner");
                send("turn", c, a);
            }
        }).bounds(x, top + 88, 104, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.rollforinitiative.companion.turn.tooltip"))).build());
        // Left click cycles forward; mouseClicked handles a right click on this button by cycling
        // backward.
        attackButton = detail(Button.builder(Component.empty(), b -> cycleAttack(1))
                .bounds(x + 106, top + 88, 106, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.rollforinitiative.companion.attack.tooltip"))).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + W - 60, top + H - 24, 60, 20).build());
        seen = null;
    }

    /**
     * Missing "turn" reads as "own".
     */
    private static String turn(JsonObject c) { return c.has("turn") ? c.get("turn").getAsString() : "own"; }

    /**
     * Collects names of entries in statBlock "actions" that have an "attack" key, in array order;
     * the bonus, reaction and legendary lists are not searched, and "statBlock" must be present.
     */
    private static List<String> attacks(JsonObject c) {
        List<String> out = new ArrayList<>();
        JsonObject s = c.getAsJsonObject("statBlock");
        if (s.has("actions")) for (var e : s.getAsJsonArray("actions"))
            if (e.getAsJsonObject().has("attack")) out.add(e.getAsJsonObject().get("name").getAsString());
        return out;
    }

    /** The action the attack button uses: the stored pick if still valid, else the first attack. */
    private static String chosenAttack(JsonObject c) {
        List<String> attacks = attacks(c);
        // Missing stored pick reads as "", and any pick not in the list falls back to the first
        // attack.
        String cur = c.has("attack") ? c.get("attack").getAsString() : "";
        return attacks.contains(cur) ? cur : (attacks.isEmpty() ? "" : attacks.get(0));
    }

    /**
     * dir is 1 or -1 and floorMod wraps around, e.g. 3 attacks at index 0 with dir -1 gives
     * floorMod(-1, 3) = 2, the last one.
     */
    private void cycleAttack(int dir) {
        JsonObject c = selected();
        List<String> attacks = c == null ? List.of() : attacks(c);
        // With no selection or no attack actions there is nothing to pick, so no request is sent.
        if (attacks.isEmpty()) return;
        int i = Math.floorMod(attacks.indexOf(chosenAttack(c)) + dir, attacks.size());
        JsonObject a = new JsonObject();
        a.addProperty("value", attacks.get(i));
        send("attack", c, a);
    }

    /** Clickable rows as {list, index, entry} triples: actions, then ability checks and skills under title rows. */
    private void loadRows(@Nullable JsonObject c) {
        actionRows.clear();
        if (c == null) return;
        JsonObject s = c.getAsJsonObject("statBlock");
        // The four lists are scanned in this fixed order, skipping any missing or non-array one;
        // each index counts within its own list, which is how a roll request names the action.
        for (String list : new String[]{"actions", "bonus", "reactions", "legendary"})
            if (s.has(list) && s.get(list).isJsonArray())
                for (int i = 0; i < s.getAsJsonArray(list).size(); i++)
                    actionRows.add(new Object[]{list, i, s.getAsJsonArray(list).get(i).getAsJsonObject()});
        // The checks title is always added, whereas the skills title appears only when skill rows
        // exist.
        title("gui.rollforinitiative.dm.checks");
        List<JsonObject> checks = StatBlockText.checkRows(s, false);
        for (int i = 0; i < checks.size(); i++) actionRows.add(new Object[]{"checks", i, checks.get(i)});
        List<JsonObject> skills = StatBlockText.checkRows(s, true);
        if (!skills.isEmpty()) {
            title("gui.rollforinitiative.dm.skills");
            for (int i = 0; i < skills.size(); i++) actionRows.add(new Object[]{"skills", i, skills.get(i)});
        }
    }

    /**
     * Stores the translated text once; title rows have index -1 and are skipped by click handling.
     */
    private void title(String key) {
        JsonObject row = new JsonObject();
        row.addProperty("title", Component.translatable(key).getString());
        actionRows.add(new Object[]{"title", -1, row});
    }

    /**
     * Must match the 12- and 22-pixel steps in render and mouseClicked, or the scroll limit will
     * not fit the drawn rows.
     */
    private static int rowHeight(Object[] row) { return ((JsonObject) row[2]).has("title") ? 12 : 22; }

    /**
     * Registers the widget and records it so tick can hide it along with the other detail
     * controls.
     */
    private Button detail(Button b) { detailButtons.add(b); return addRenderableWidget(b); }

    /**
     * extra is modified in place: "action" and "id" are added to it, so every request carries both
     * before being serialised to a string.
     */
    private void send(String type, JsonObject c, @Nullable JsonObject extra) {
        JsonObject a = extra != null ? extra : new JsonObject();
        a.addProperty("action", type);
        a.addProperty("id", c.get("id").getAsString());
        PacketDistributor.sendToServer(new CompanionMessage(a.toString()));
    }

    /**
     * With "12" entered, heal (mul -1) sends amount -12; an empty box sends nothing, and the box
     * is cleared after sending.
     */
    private void hp(int mul) {
        JsonObject c = selected();
        if (c == null || amountBox.getValue().isEmpty()) return;
        JsonObject a = new JsonObject();
        a.addProperty("amount", mul * Integer.parseInt(amountBox.getValue()));
        send("hp", c, a);
        amountBox.setValue("");
    }

    /**
     * Linear search by id; returns null when no companion matches, such as after the selected one
     * is removed.
     */
    private @Nullable JsonObject selected() {
        for (JsonElement e : CompanionClient.companions())
            if (e.getAsJsonObject().get("id").getAsString().equals(selectedId)) return e.getAsJsonObject();
        return null;
    }

    /**
     * Called from a list row click: resets scroll, rewraps the stat block at 206 pixels, rebuilds
     * rows and tells the server with a "select" request.
     */
    void select(JsonObject c) {
        selectedId = c.get("id").getAsString();
        scroll = 0;
        statLines = StatBlockText.lines(font, c.getAsJsonObject("statBlock"), 206, true);
        loadRows(c);
        send("select", c, null);
    }

    @Override
    public void tick() {
        // Reference comparison: rebuilding happens only when CompanionClient hands back a
        // different object.
        JsonObject state = CompanionClient.state();
        if (state != seen) {
            seen = state;
            JsonObject c = selected();
            // When the stored id no longer matches and companions exist, the first one is selected
            // locally without sending a "select" request.
            if (c == null && !CompanionClient.companions().isEmpty()) {
                c = CompanionClient.companions().get(0).getAsJsonObject();
                selectedId = c.get("id").getAsString();
            }
            // Runs after selectedId is settled so the refreshed list highlights the right row.
            list.refresh();
            statLines = c == null ? new ArrayList<>()
                    : StatBlockText.lines(font, c.getAsJsonObject("statBlock"), 206, true);
            loadRows(c);
        }
        // Visibility and labels are recomputed on every tick, not only when the state changes.
        JsonObject c = selected();
        detailButtons.forEach(b -> b.visible = c != null);
        amountBox.visible = c != null;
        if (c != null) {
            summonButton.setMessage(Component.translatable(c.get("out").getAsBoolean()
                    ? "gui.rollforinitiative.companion.dismiss" : "gui.rollforinitiative.companion.summon"));
            followButton.setMessage(Component.translatable(c.get("follow").getAsBoolean()
                    ? "gui.rollforinitiative.companion.following" : "gui.rollforinitiative.companion.staying"));
            turnButton.setMessage(Component.translatable("owner".equals(turn(c))
                    ? "gui.rollforinitiative.companion.turn.owner" : "gui.rollforinitiative.companion.turn.own"));
            String attack = chosenAttack(c);
            attackButton.setMessage(attack.isEmpty()
                    ? Component.translatable("gui.rollforinitiative.companion.attack.none")
                    : Component.translatable("gui.rollforinitiative.companion.attack.value", attack));
            // Disabled when no action has an "attack" key, matching cycleAttack, which does
            // nothing in that case.
            attackButton.active = !attack.isEmpty();
            viewButton.setMessage(Component.translatable(showStats
                    ? "gui.rollforinitiative.dm.actions" : "gui.rollforinitiative.dm.stat_block"));
        }
    }

    /** x positions of a check row's icon badges: ability check, plus saving throw when defined. */
    private int[] checkIcons(JsonObject a) {
        // Badges sit at the right edge 18 pixels apart; with no save, the check badge takes the
        // rightmost slot.
        return a.has("save") ? new int[]{left + W - 36, left + W - 18} : new int[]{left + W - 18};
    }

    /**
     * Column 0 needs "attack", column 1 needs "damage", and column 2 (describe) is always shown,
     * since i != 1 is true for i = 2.
     */
    private static boolean hasIcon(JsonObject a, int i) {
        return i == 0 ? a.has("attack") : i != 1 || a.has("damage");
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        JsonObject c = selected();
        // A right click on the attack button steps back through the attacks instead of reaching
        // the widgets.
        if (button == 1 && c != null && attackButton.isMouseOver(mouseX, mouseY)) {
            cycleAttack(-1);
            return true;
        }
        // Only the rows view is clickable, and only inside the vertical bounds of the clipped
        // area, so rows scrolled out of sight cannot be hit.
        if (c != null && !showStats && mouseY >= top + CONTENT_TOP && mouseY < top + H - 28) {
            // Starts at the same y as render, so hit boxes line up with the drawn icons.
            int y = top + CONTENT_TOP + 2 - (int) scroll;
            for (Object[] row : actionRows) {
                JsonObject a = (JsonObject) row[2];
                if (a.has("title")) { y += 12; continue; }
                if (a.has("kind")) {
                    int[] cx = checkIcons(a);
                    for (int i = 0; i < cx.length; i++)
                        if (mouseX >= cx[i] && mouseX < cx[i] + 16 && mouseY >= y + 3 && mouseY < y + 19) {
                            JsonObject req = new JsonObject();
                            // Skill rows send "skill" whichever badge is hit; other check rows
                            // send "check" for badge 0 and "save" for badge 1.
                            req.addProperty("kind", a.get("kind").getAsString().equals("skill") ? "skill" : i == 0 ? "check" : "save");
                            req.addProperty("key", a.get("key").getAsString());
                            send("check", c, req);
                            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                                    SoundEvents.UI_BUTTON_CLICK, 1.0F));
                            return true;
                        }
                    y += 22;
                    continue;
                }
                // Three icon columns at left + W - 54, -36 and -18, the same positions render
                // draws.
                for (int i = 0; i < 3; i++) {
                    int ix = left + W - 54 + i * 18;
                    if (hasIcon(a, i) && mouseX >= ix && mouseX < ix + 16 && mouseY >= y + 3 && mouseY < y + 19) {
                        JsonObject req = new JsonObject();
                        req.addProperty("list", (String) row[0]);
                        req.addProperty("index", (Integer) row[1]);
                        // Attack and damage rolls name the part; a describe request (i = 2)
                        // carries only list and index.
                        if (i < 2)
                            req.addProperty("part", i == 0 ? "attack" : "damage");
                        send(i < 2 ? "roll" : "describe", c, req);
                        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                        return true;
                    }
                }
                y += 22;
            }
        }
        // Clicks not used above fall through to the widgets, including the companion list.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls only when the pointer is right of the list and below the content top.
        if (mouseX >= left + 118 && mouseY >= top + CONTENT_TOP) {
            // Content height is 10 pixels per stat line, or 12 per title and 22 per other row,
            // e.g. 5 actions, 2 titles and 6 checks give 110 + 24 + 132 = 266, so the scroll limit
            // is 266 - 84 = 182.
            int content = showStats ? statLines.size() * 10
                    : actionRows.stream().mapToInt(CompanionScreen::rowHeight).sum();
            // Wheel-up (positive scrollY) lowers scroll, at 20 pixels per notch.
            scroll = Mth.clamp(scroll - scrollY * 20, 0, Math.max(0, content - (H - 28 - CONTENT_TOP)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first so the text below lands on top of them.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, left, top + 4, 0xFFFFFF, false);
        int x = left + 118;
        JsonObject c = selected();
        if (c == null) {
            int y = top + 20;
            // With no companion, a wrapped hint replaces the whole detail area.
            for (FormattedCharSequence line : font.split(Component.translatable("gui.rollforinitiative.companion.empty"), 210)) {
                g.drawString(font, line, x, y, 0xAABBDD, false);
                y += 10;
            }
            return;
        }
        JsonObject s = c.getAsJsonObject("statBlock");
        g.drawString(font, c.get("name").getAsString(), x, top + 18, 0xFFE7A6FF, false);
        // max is at least 1 so the colour thresholds below work even with zero max HP.
        int hp = c.get("hp").getAsInt(), max = Math.max(1, c.get("maxHp").getAsInt());
        // Above half is green, above a quarter is yellow, otherwise red, e.g. max 40: hp 21 green,
        // hp 11 to 20 yellow, hp 10 red.
        int color = hp * 2 > max ? 0x6EE06E : hp * 4 > max ? 0xF0C040 : 0xFF6060;
        // Passes 10 as the AC fallback; the line is cut to 150 pixels so it stops before the HP
        // text at x + 158.
        String line = SrdMonsters.strOf(s, "name") + "   AC " + SrdMonsters.intOf(s, "ac", 10);
        g.drawString(font, font.plainSubstrByWidth(line, 150), x, top + 30, 0xAABBDD, false);
        g.drawString(font, "❤ " + hp + " / " + max, x + 158, top + 30, color, false);

        // Clips drawing to the detail area so scrolled rows do not spill over the header or the
        // bottom buttons.
        g.enableScissor(x, top + CONTENT_TOP, left + W, top + H - 28);
        int y = top + CONTENT_TOP + 2 - (int) scroll;
        Component tip = null;
        if (showStats) {
            for (FormattedCharSequence l : statLines) { g.drawString(font, l, x, y, 0xFFFFFF, false); y += 10; }
        } else {
            for (Object[] row : actionRows) {
                JsonObject a = (JsonObject) row[2];
                if (a.has("title")) {
                    g.drawString(font, a.get("title").getAsString(), x, y + 2, 0xE7A6FF, false);
                    y += 12;
                    continue;
                }
                // Hovering also requires the pointer inside the clipped band, so rows scrolled out
                // of view do not highlight.
                boolean hovered = mouseY >= y && mouseY < y + 22 && mouseY >= top + CONTENT_TOP
                        && mouseY < top + H - 28 && mouseX >= x;
                if (hovered) g.fill(x - 2, y, left + W, y + 22, 0x30FFFFFF);
                if (a.has("kind")) {
                    g.drawString(font, a.get("name").getAsString(), x, y + 2, 0xFFFFFF, false);
                    g.drawString(font, Component.translatable(a.has("save")
                                    ? "gui.rollforinitiative.dm.check_save_summary"
                                    : "gui.rollforinitiative.dm.check_summary",
                            a.get("check").getAsString(), a.has("save") ? a.get("save").getAsString() : ""),
                            x, y + 12, 0xFFD37A, false);
                    int[] cx = checkIcons(a);
                    for (int i = 0; i < cx.length; i++) {
                        boolean over = hovered && mouseX >= cx[i] && mouseX < cx[i] + 16
                                && mouseY >= y + 3 && mouseY < y + 19;
                        // Hovering picks the lower half of the texture (v 16).
                        g.blit(i == 0 ? ICON_CHECK : ICON_SAVE, cx[i], y + 3, 0.0F, over ? 16.0F : 0.0F, 16, 16, 16, 32);
                        if (over) tip = Component.translatable(i == 0
                                ? "gui.rollforinitiative.dm.roll_check" : "gui.rollforinitiative.dm.roll_save",
                                a.get("name").getAsString().replaceAll(" \\d+$", ""),
                                "1d20" + (i == 0 ? a.get("check").getAsString() : a.get("save").getAsString()));
                    }
                    y += 22;
                    continue;
                }
                g.drawString(font, font.plainSubstrByWidth(a.get("name").getAsString(), 150), x, y + 2, 0xFFFFFF, false);
                // When there is no roll summary, the description is shown instead, in grey.
                String summary = SrdMonsters.rollSummary(a);
                g.drawString(font, font.plainSubstrByWidth(summary.isEmpty() ? SrdMonsters.strOf(a, "desc") : summary, 150),
                        x, y + 12, summary.isEmpty() ? 0x999999 : 0xFFD37A, false);
                for (int i = 0; i < 3; i++) {
                    if (!hasIcon(a, i)) continue;
                    int ix = left + W - 54 + i * 18;
                    boolean over = hovered && mouseX >= ix && mouseX < ix + 16 && mouseY >= y + 3 && mouseY < y + 19;
                    g.blit(ICONS[i], ix, y + 3, 0.0F, over ? 16.0F : 0.0F, 16, 16, 16, 32);
                    if (over) tip = Component.translatable(i == 0 ? "gui.rollforinitiative.companion.roll_attack"
                            : i == 1 ? "gui.rollforinitiative.companion.roll_damage"
                            : "gui.rollforinitiative.dm.describe", a.get("name").getAsString());
                }
                // The description tooltip appears only left of the icon area, so an icon tooltip
                // set above takes priority.
                if (hovered && tip == null && mouseX < left + W - 56)
                    tip = Component.literal(SrdMonsters.strOf(a, "desc"));
                y += 22;
            }
            if (actionRows.isEmpty())
                g.drawString(font, Component.translatable("gui.rollforinitiative.companion.no_actions"),
                        x, y, 0xAABBDD, false);
        }
        // Clipping is turned off before the tooltip so it can extend past the detail area.
        g.disableScissor();
        if (tip != null) g.renderTooltip(font, font.split(tip, 220), mouseX, mouseY);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Inner class so rows can read the screen's selectedId and font and call select.
     */
    class CompanionList extends ObjectSelectionList<CompanionList.Row> {
        CompanionList(Minecraft mc, int width, int height, int top, int itemHeight) {
            super(mc, width, height, top, itemHeight);
        }

        /**
         * Rebuilds rows from the current companions and highlights the one with the stored id;
         * highlighting here does not call select, so no request is sent.
         */
        void refresh() {
            clearEntries();
            for (JsonElement e : CompanionClient.companions()) {
                Row r = new Row(e.getAsJsonObject());
                addEntry(r);
                if (r.c.get("id").getAsString().equals(CompanionScreen.this.selectedId)) super.setSelected(r);
            }
        }

        @Override
        public int getRowWidth() { return width - 10; }

        class Row extends ObjectSelectionList.Entry<Row> {
            final JsonObject c;
            Row(JsonObject c) { this.c = c; }

            @Override
            public void render(GuiGraphics g, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovering, float partialTick) {
                // The name is white (-1) while the companion is out and grey otherwise; being out
                // also adds a dot after the HP.
                boolean out = c.get("out").getAsBoolean();
                g.drawString(CompanionScreen.this.font,
                        CompanionScreen.this.font.plainSubstrByWidth(c.get("name").getAsString(), width - 6),
                        left + 3, top + 2, out ? -1 : 0xFFAAAAAA, false);
                String sub = "❤ " + c.get("hp").getAsInt() + "/" + c.get("maxHp").getAsInt()
                        + (out ? "  ●" : "");
                g.drawString(CompanionScreen.this.font, sub, left + 3, top + 11, 0xFF9AA6C8, false);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Highlights this row and selects its companion on the screen, which sends the
                // "select" request.
                CompanionList.this.setSelected(this);
                CompanionScreen.this.select(c);
                return true;
            }

            @Override
            public Component getNarration() {
                // Narration reads out the companion's name.
                return Component.literal(c.get("name").getAsString());
            }
        }
    }
}
