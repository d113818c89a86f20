/*
 * Lets the player filter the monster catalogue held by SrdMonsters, read a chosen entry's stat
 * block and send that choice to the server as a JSON payload. init builds the widgets and then
 * calls refresh, which rebuilds the list from the static filter state. Clicking a row calls
 * select, which fills the detail pane and enables the action buttons. send then packs the
 * selection into a DmActionMessage or a CompanionMessage. Three modes share one layout: plain
 * browsing (add or summon), linking an existing entity (linkEntity >= 0), and companion mode,
 * which sends companion add or adopt instead of DM actions.
 */
package net.quavirex.rollforinitiative.client.gui;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import net.quavirex.rollforinitiative.SrdMonsters;
import net.quavirex.rollforinitiative.network.CompanionMessage;
import net.quavirex.rollforinitiative.network.DmActionMessage;

/** Browse the SRD monster catalogue to summon, add or link a mob. */
public class MonsterBrowserScreen extends Screen {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.parse("rollforinitiative:textures/screens/browser.png");
    /**
     * The array index is the value of crFilter: index 0 ("All") skips the CR test, and crMatches
     * maps indexes 1 to 4 to numeric ranges.
     */
    private static final String[] CR_FILTERS = {"All", "0-1", "2-4", "5-10", "11+"};
    /**
     * Panel size in pixels, also passed to blit as the texture size; every widget position is an
     * offset from left and top.
     */
    private static final int W = 350;
    private static final int H = 224;

    /** Filter state kept across openings for the session. */
    private static String search = "";
    /**
     * Cycled 0, 1, 2, 3, 4, 0 by crButton.
     */
    private static int crFilter = 0;
    /**
     * Only takes effect while SrdMonsters.custom() is non-empty; otherwise refresh ignores it and
     * the button reads "all".
     */
    private static boolean packsOnly = false;
    private static boolean rollHp = false;

    private final @Nullable Screen parent;
    /** Entity id of an existing mob to link, or -1 when not linking. */
    private final int linkEntity;
    private final String linkMobName;
    private final String linkMobType;
    /**
     * Monster name looked up after init to preselect a row when linking; empty means no
     * preselection.
     */
    private final String guess;
    /** Companion mode: adds or adopts a companion instead of sending a DM action. */
    private boolean companion = false;

    /**
     * Recomputed on each init and reused by render and mouseScrolled for placement and hit tests.
     */
    private int left, top;
    private EditBox searchBox, mobBox, countBox;
    private Button crButton, sourceButton, hpButton, addButton, summonButton;
    private MonsterList list;
    /**
     * Null until a row is picked; refresh resets it when the filters hide it, and send does
     * nothing while it is null.
     */
    private JsonObject selected;
    /**
     * Already wrapped at 158 px, the same width render uses for the guide text.
     */
    private List<FormattedCharSequence> detailLines = new ArrayList<>();
    /**
     * Pixel offset into detailLines, reset by select and clamped by mouseScrolled.
     */
    private double detailScroll = 0;

    public MonsterBrowserScreen(@Nullable Screen parent) {
        // An entity id of -1 makes linking() false, so the screen offers add and summon.
        this(parent, -1, "", "", "");
    }

    public MonsterBrowserScreen(@Nullable Screen parent, int linkEntity, String linkMobName,
                                String guess, String linkMobType) {
        super(Component.translatable("gui.rollforinitiative.monster_browser.title"));
        this.parent = parent;
        this.linkEntity = linkEntity;
        this.linkMobName = linkMobName;
        this.guess = guess;
        this.linkMobType = linkMobType;
    }

    /**
     * Companion mode is set after construction, before the screen is shown and init runs. With
     * entity -1 it adds a new companion; with an entity id it adopts that mob. linkMobType stays
     * empty, so no make-default button appears.
     */
    public static MonsterBrowserScreen forCompanion(@Nullable Screen parent, int entity, String mobName, String guess) {
        MonsterBrowserScreen screen = new MonsterBrowserScreen(parent, entity, mobName, guess, "");
        screen.companion = true;
        return screen;
    }

    private boolean linking() {
        return linkEntity >= 0;
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        // Centred in the window; top is clamped at zero so the header stays on screen in short
        // windows.
        top = Math.max(0, (height - H) / 2);

        searchBox = new EditBox(font, left + 20, top + 20, 140, 16,
                Component.translatable("gui.rollforinitiative.monster_browser.search"));
        searchBox.setHint(Component.translatable("gui.rollforinitiative.monster_browser.search"));
        // Linking starts from an empty search and leaves the saved one untouched
        searchBox.setValue(linking() ? "" : search);
        // The responder is attached after setValue, so the initial value does not trigger refresh
        // before the buttons it updates exist.
        searchBox.setResponder(v -> {
            if (!linking()) search = v;
            refresh();
        });
        addRenderableWidget(searchBox);

        crButton = Button.builder(Component.empty(), b -> { crFilter = (crFilter + 1) % CR_FILTERS.length; refresh(); })
                .bounds(left + 20, top + 40, 68, 16).build();
        addRenderableWidget(crButton);

        sourceButton = Button.builder(Component.empty(), b -> { packsOnly = !packsOnly; refresh(); })
                .bounds(left + 92, top + 40, 68, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.rollforinitiative.monster_browser.packs.tooltip")))
                .build();
        // Pack filtering has no meaning without custom entries, so the toggle is disabled then.
        sourceButton.active = !SrdMonsters.custom().isEmpty();
        addRenderableWidget(sourceButton);

        // List is 140 by 126 px starting at top + 60, with 12 px rows.
        list = new MonsterList(minecraft, 140, 126, top + 60, 12);
        list.setX(left + 20);
        addRenderableWidget(list);

        mobBox = new EditBox(font, left + 196, top + 152, 134, 14,
                Component.translatable("gui.rollforinitiative.monster_browser.mob"));
        mobBox.setMaxLength(64);
        mobBox.setTooltip(Tooltip.create(Component.translatable("gui.rollforinitiative.monster_browser.mob.tooltip")));
        countBox = new EditBox(font, left + 196, top + 170, 24, 14,
                Component.translatable("gui.rollforinitiative.monster_browser.count"));
        // At most two digits and digits only, so the count sent is 0 to 99, with an empty box read
        // as 1 by send.
        countBox.setMaxLength(2);
        countBox.setValue("1");
        countBox.setFilter(t -> t.isEmpty() || t.chars().allMatch(Character::isDigit));
        // Linking reuses an existing mob, so no name or count is asked
        if (!linking()) {
            addRenderableWidget(mobBox);
            if (!companion) addRenderableWidget(countBox);
        }

        // hpButton, countBox and addButton are built in every mode because refresh, select and
        // send touch them without null checks, even when they are not added to the screen.
        hpButton = Button.builder(Component.empty(), b -> { rollHp = !rollHp; refresh(); })
                .bounds(left + 236, top + 170, 94, 14)
                .tooltip(Tooltip.create(Component.translatable("gui.rollforinitiative.monster_browser.hp.tooltip")))
                .build();
        if (!companion) addRenderableWidget(hpButton);

        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(left + 20, top + 189, 60, 16).build());
        addButton = Button.builder(Component.translatable("gui.rollforinitiative.monster_browser.add"),
                        b -> send("add"))
                .bounds(left + 170, top + 189, 76, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.rollforinitiative.monster_browser.add.tooltip")))
                .build();
        // Label: "add companion" for companion mode without a link, "link" whenever linking,
        // otherwise "summon". The click always passes "link" or "summon", but send ignores that
        // action in companion mode.
        summonButton = Button.builder(Component.translatable(companion && !linking() ? "gui.rollforinitiative.monster_browser.add_companion"
                        : linking() ? "gui.rollforinitiative.monster_browser.link" : "gui.rollforinitiative.monster_browser.summon"),
                b -> send(linking() ? "link" : "summon"))
                .bounds(left + 250, top + 189, 80, 16)
                .tooltip(Tooltip.create(companion ? Component.translatable(
                        linking() ? "gui.rollforinitiative.monster_browser.adopt.tooltip"
                                : "gui.rollforinitiative.monster_browser.add_companion.tooltip", linkMobName)
                        : linking()
                        ? Component.translatable("gui.rollforinitiative.monster_browser.link.tooltip", linkMobName)
                        : Component.translatable("gui.rollforinitiative.monster_browser.summon.tooltip")))
                .build();
        // When linking a known mob type, also offer to make the selection its default
        if (!companion) {
            if (!linking()) {
                addRenderableWidget(addButton);
            } else if (!linkMobType.isEmpty()) {
                // Sends a setDefault action for linkMobType first, then send("link"), so the
                // server gets two messages in that order. With nothing selected the click does
                // nothing.
                addRenderableWidget(Button.builder(Component.translatable("gui.rollforinitiative.monster_browser.make_default"), b -> {
                    if (selected != null) {
                        JsonObject json = new JsonObject();
                        json.addProperty("action", "setDefault");
                        json.addProperty("mobType", linkMobType);
                        json.addProperty("monster", selected.get("name").getAsString());
                        PacketDistributor.sendToServer(new DmActionMessage(json.toString()));
                        send("link");
                    }
                }).bounds(left + 170, top + 189, 76, 16)
                        .tooltip(Tooltip.create(Component.translatable(
                                "gui.rollforinitiative.monster_browser.make_default.tooltip", linkMobName))).build());
            }
        }
        addRenderableWidget(summonButton);

        // Must run after every widget above exists, since it sets the labels and active flags of
        // the buttons.
        refresh();
        if (linking() && !guess.isEmpty()) {
            // selectMonster compares by reference, so preselection works only when find returns
            // the same object that refresh put into the list.
            JsonObject guessed = SrdMonsters.find(guess);
            // Only a guess the filters show, as refresh drops a hidden one
            if (guessed != null && list.selectMonster(guessed)) select(guessed);
        }
    }

    /**
     * Any CR containing "/" counts as 0.5 and an empty CR counts as 0, so both fall into "0-1".
     * For example, "1/4" gives 0.5 and passes filter 1, and "4" passes filter 2.
     */
    private static boolean crMatches(JsonObject m) {
        if (crFilter == 0) return true;
        String cr = SrdMonsters.strOf(m, "cr");
        double v = cr.contains("/") ? 0.5 : cr.isEmpty() ? 0 : Double.parseDouble(cr);
        return switch (crFilter) {
            case 1 -> v <= 1;
            case 2 -> v >= 2 && v <= 4;
            case 3 -> v >= 5 && v <= 10;
            // Reached only for crFilter 4, the "11+" entry.
            default -> v >= 11;
        };
    }

    /**
     * Runs on every search keystroke and toggle. Because setMonsters resets the list scroll, each
     * change returns the list to the top.
     */
    private void refresh() {
        crButton.setMessage(Component.translatable("gui.rollforinitiative.monster_browser.cr", CR_FILTERS[crFilter]));
        sourceButton.setMessage(Component.translatable(packsOnly && !SrdMonsters.custom().isEmpty()
                ? "gui.rollforinitiative.monster_browser.packs" : "gui.rollforinitiative.monster_browser.all"));
        hpButton.setMessage(Component.translatable(rollHp
                ? "gui.rollforinitiative.monster_browser.hp_rolled" : "gui.rollforinitiative.monster_browser.hp_average"));

        // Case-insensitive substring match on the trimmed query; for example, "  DRAG" matches
        // "Red Dragon".
        String q = searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject m : SrdMonsters.all()) {
            if (packsOnly && !SrdMonsters.custom().isEmpty() && !m.has("pack")) continue;
            if (!crMatches(m)) continue;
            if (!q.isEmpty() && !m.get("name").getAsString().toLowerCase(Locale.ROOT).contains(q)) continue;
            matches.add(m);
        }
        list.setMonsters(matches);
        // The filter can remove whatever is selected; drop it so a hidden monster isn't sent
        if (selected != null && !matches.contains(selected)) select(null);
        // Also covers the case where the selection survives the filter.
        addButton.active = selected != null;
        summonButton.active = selected != null;
    }

    /**
     * Package-private so MonsterList.Entry can call it on click.
     */
    void select(@Nullable JsonObject monster) {
        selected = monster;
        detailScroll = 0;
        detailLines = monster == null ? new ArrayList<>() : StatBlockText.lines(font, monster, 158, true);
        addButton.active = monster != null;
        summonButton.active = monster != null;
        // Prefill the mob name from the monster entry
        if (monster != null) {
            // Overwrites anything typed in the mob box each time a row is chosen; the cursor moves
            // to the start so long names show their beginning.
            mobBox.setValue(SrdMonsters.strOf(monster, "mob"));
            mobBox.moveCursorToStart(false);
        }
    }

    /**
     * Sends the selected monster to the server: a companion "add" or "adopt" in companion mode,
     * otherwise a DM action ("add", "summon" or "link").
     */
    private void send(String action) {
        if (selected == null) return;
        if (companion) {
            // The companion payload carries only the monster name plus either the entity (adopt)
            // or the typed mob name (add); count and rollHp are not sent.
            JsonObject cjson = new JsonObject();
            cjson.addProperty("action", linking() ? "adopt" : "add");
            cjson.addProperty("monster", selected.get("name").getAsString());
            if (linking()) cjson.addProperty("entity", linkEntity); else cjson.addProperty("mob", mobBox.getValue());
            PacketDistributor.sendToServer(new CompanionMessage(cjson.toString()));
            onClose();
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("action", action);
        json.addProperty("monster", selected.get("name").getAsString());
        json.addProperty("rollHp", rollHp);
        // The digit filter and two-character limit mean parseInt here always gets one or two
        // digits.
        json.addProperty("count", countBox.getValue().isEmpty() ? 1 : Integer.parseInt(countBox.getValue()));
        json.addProperty("mob", mobBox.getValue());
        if (linking()) json.addProperty("entity", linkEntity);
        PacketDistributor.sendToServer(new DmActionMessage(json.toString()));
        // Adding returns to the parent screen; summoning and linking close the GUI entirely
        if (action.equals("add")) onClose(); else minecraft.setScreen(null);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling over the detail pane scrolls the stat block
        if (mouseX >= left + 168 && mouseX < left + W - 18 && mouseY >= top + 20 && mouseY < top + 20 + 128) {
            // Each line is 10 px and about 124 px are visible; for example, 20 lines give a
            // maximum of 200 - 124 = 76. One wheel notch moves 20 px, and scrolling up (positive
            // scrollY) lowers the offset.
            int maxScroll = Math.max(0, detailLines.size() * 10 - 124);
            detailScroll = Mth.clamp(detailScroll - scrollY * 20, 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // parent may be null, in which case this closes the GUI entirely.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Dims the world with translucent black, then draws the panel texture with blending on so
        // its alpha shows.
        guiGraphics.fill(0, 0, width, height, 0x40000000);
        RenderSystem.enableBlend();
        guiGraphics.blit(TEXTURE, left, top, 0, 0, W, H, W, H);
        RenderSystem.disableBlend();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int x = left + 170, y0 = top + 22;
        // Clip box matches the mouseScrolled hit area, so scrolled lines outside the pane are
        // hidden.
        guiGraphics.enableScissor(x - 2, top + 20, left + W - 18, top + 20 + 128);
        if (selected == null) {
            Component guide = companion ? Component.translatable(linking()
                    ? "gui.rollforinitiative.monster_browser.adopt_guide" : "gui.rollforinitiative.monster_browser.companion_guide", linkMobName)
                    : linking()
                    ? Component.translatable("gui.rollforinitiative.monster_browser.link_guide", linkMobName)
                    : Component.translatable("gui.rollforinitiative.monster_browser.guide");
            for (FormattedCharSequence line : font.split(guide, 158)) {
                guiGraphics.drawString(font, line, x, y0, 0xAABBDD, false);
                y0 += 10;
            }
        } else {
            int y = y0 - (int) detailScroll;
            for (FormattedCharSequence line : detailLines) {
                guiGraphics.drawString(font, line, x, y, 0xFFFFFF, false);
                y += 10;
            }
        }
        guiGraphics.disableScissor();
        // Labels for the mob name and count boxes
        if (!linking()) {
            guiGraphics.drawString(font, Component.translatable("gui.rollforinitiative.monster_browser.mob_label"),
                    left + 170, top + 155, 0xAABBDD, false);
            // Multiplication sign drawn just right of the count box, which is only present outside
            // companion mode.
            if (!companion) guiGraphics.drawString(font, "\u00D7", left + 224, top + 173, 0xAABBDD, false);
        }
        // Source attribution below the panel
        guiGraphics.drawString(font, Component.translatable("gui.rollforinitiative.monster_browser.attribution"),
                left + 4, top + H + 2, 0x777777, false);
    }

    /**
     * Non-static inner class, so its entries can use the screen's font and call select.
     */
    class MonsterList extends ObjectSelectionList<MonsterList.Entry> {
        MonsterList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
            super(minecraft, width, height, y, itemHeight);
        }

        void setMonsters(List<JsonObject> monsters) {
            clearEntries();
            monsters.forEach(m -> addEntry(new Entry(m)));
            setScrollAmount(0);
        }

        /** Selects the monster's row; false when the filters hide it. */
        boolean selectMonster(JsonObject monster) {
            for (Entry e : children()) {
                // Reference equality, not JSON content equality.
                if (e.monster == monster) {
                    setSelected(e);
                    centerScrollOn(e);
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getRowWidth() {
            // Leaves room for the scrollbar placed 6 px from the right edge.
            return width - 8;
        }

        @Override
        protected int getScrollbarPosition() {
            return getX() + width - 6;
        }

        @Override
        protected void renderListBackground(GuiGraphics guiGraphics) {
            guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, 0x66000000);
        }

        /**
         * Empty on purpose, so no separator lines are drawn.
         */
        @Override
        protected void renderListSeparators(GuiGraphics guiGraphics) {
        }

        class Entry extends ObjectSelectionList.Entry<Entry> {
            final JsonObject monster;

            Entry(JsonObject monster) {
                this.monster = monster;
            }

            @Override
            public Component getNarration() {
                return Component.literal(monster.get("name").getAsString());
            }

            @Override
            public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovering, float partialTick) {
                String cr = SrdMonsters.strOf(monster, "cr");
                int crWidth = font.width(cr);
                // Name is cut to fit beside the right-aligned CR with an 8 px gap; pack entries
                // are drawn green.
                String name = font.plainSubstrByWidth(monster.get("name").getAsString(), width - crWidth - 8);
                guiGraphics.drawString(font, name, left + 2, top + 1,
                        monster.has("pack") ? 0x9FE8A0 : 0xFFFFFF, false);
                guiGraphics.drawString(font, cr, left + width - crWidth - 2, top + 1, 0xE7A6FF, false);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Highlights the row in the list and updates the screen's selection and detail
                // pane together.
                MonsterList.this.setSelected(this);
                select(monster);
                return true;
            }
        }
    }
}
