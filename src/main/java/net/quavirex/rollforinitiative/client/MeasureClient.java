package net.quavirex.rollforinitiative.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.quavirex.rollforinitiative.RfiItems;
import org.lwjgl.glfw.GLFW;

/**
 * The measuring tape. Click once to set the origin, click again to pin the target (shift-click
 * clears). The shape picked in the menu — distance by default — is drawn between the two
 * points, and the reading is shown as a label. The measure key starts the same kind of
 * measurement without holding the tape.
 *
 * Client-side options (all saved):
 *  - from me: measurements start at the player's stand-in;
 *  - measure feet: a template of fixed size instead of one traced between the points;
 *  - share: the current shape is sent to the server, and shapes shared by others are drawn
 *    here, labeled with their owner's name.
 */
@EventBusSubscriber(modid = "rollforinitiative", value = Dist.CLIENT)
public final class MeasureClient {
    public static final KeyMapping MEASURE_KEY = new KeyMapping(
            "key.rollforinitiative.measure", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_M, "key.categories.rollforinitiative");

    /** Opens the whole measure menu — shape, fixed feet, from-me, share. */
    public static final KeyMapping MENU_KEY = new KeyMapping(
            "key.rollforinitiative.measure_menu", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N, "key.categories.rollforinitiative");

    /** Registration events arrive on the mod bus. */
    @EventBusSubscriber(modid = "rollforinitiative", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static class ModEvents {
        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(MEASURE_KEY);
            event.register(MENU_KEY);
        }
    }

    // ---------------------------------------------------------------- settings

    /** The shape to trace between the points. */
    public static String shape() {
        String s = net.quavirex.rollforinitiative.client.ClientSettings.string("measureShape", "distance");
        // A saved shape name that AreaTemplate does not know falls back to distance.
        return AreaTemplate.SHAPES.contains(s) ? s : "distance";
    }

    /** Fixed template size in feet; 0 = trace between the points. */
    public static int fixedFeet() {
        // A negative saved size reads as 0, which means traced mode.
        return Math.max(0, net.quavirex.rollforinitiative.client.ClientSettings.integer("measureFeet", 0));
    }

    /** Measure from the player's stand-in instead of a clicked origin. */
    public static boolean fromMe() {
        return net.quavirex.rollforinitiative.client.ClientSettings.bool("measureFromMe", false);
    }

    /** Broadcast your shape to the server. */
    public static boolean sharing() {
        return net.quavirex.rollforinitiative.client.ClientSettings.bool("measureShare", false);
    }

    private MeasureClient() {}

    private static boolean holdingTape(Minecraft mc) {
        // The tape counts in either hand.
        return mc.player.getMainHandItem().is(RfiItems.MEASURING_TAPE.get())
                || mc.player.getOffhandItem().is(RfiItems.MEASURING_TAPE.get());
    }

    /** The block space in front of the block face the player is looking at within 64 blocks,
     *  or null on a miss. */
    @Nullable
    static BlockPos target(Minecraft mc) {
        // Reach is 64 blocks. Passing false leaves fluids out of the pick, so the ray goes through
        // water to the block behind it.
        HitResult hit = mc.player.pick(64.0, 0.0F, false);
        if (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK) {
            // The result is the space next to the face that was hit, so a click on a floor marks
            // the block above it.
            return b.getDirection() == Direction.UP
                    ? b.getBlockPos().above()
                    : b.getBlockPos().relative(b.getDirection());
        }
        return null;
    }

    // ---------------------------------------------------------------- local shape

    @Nullable private static BlockPos origin;
    @Nullable private static BlockPos pinned;
    /** Whether the current measurement was started with the key. */
    private static boolean byKey = false;

    /** What we last announced to the server, and the debounce clocks. */
    @Nullable private static AreaTemplate lastSent;
    /**
     * Ticks left before a changed shape may be sent again.
     */
    private static int sendCooldown = 0;
    /**
     * Ticks since the last send, used to refresh a shape that is still drawn.
     */
    private static int keepAlive = 0;

    /** Right-click with the tape. */
    public static void tapeUsed(boolean sneaking) {
        Minecraft mc = Minecraft.getInstance();
        // Right-clicking at no block opens the menu.
        if (!sneaking && target(mc) == null) {
            mc.setScreen(new net.quavirex.rollforinitiative.client.gui.TapeScreen());
            return;
        }
        click(sneaking);
    }

    public static void click(boolean sneaking) {
        Minecraft mc = Minecraft.getInstance();
        if (sneaking) {
            clear();
            mc.player.displayClientMessage(Component.translatable("gui.rollforinitiative.measure.cleared"), true);
            return;
        }
        BlockPos t = target(mc);
        // A miss leaves the current measurement as it was.
        if (t == null) return;
        if (pinned != null) {
            // A click after a finished measurement starts a fresh one.
            origin = null;
            pinned = null;
        }
        // In from-me mode every click measures from the player's own spot to the target.
        // Otherwise clicks set the two ends.
        if (fromMe()) {
            origin = SpectateClient.standIn().blockPosition();
            pinned = t;
        } else if (origin == null) {
            origin = t;
        } else {
            pinned = t;
        }
    }

    /** Whether the current measurement was started with the key. */
    public static boolean measuringByKey() {
        return byKey;
    }

    public static void clear() {
        origin = null;
        pinned = null;
        // Also ends key mode, so nothing stays drawn unless the tape is held.
        byKey = false;
    }

    // ---------------------------------------------------------------- this frame's shape

    /** Everything to draw this frame. Null when nothing should be drawn. */
    @Nullable
    private static AreaTemplate current(Minecraft mc) {
        if (mc.player == null) return null;
        // A pinned measurement stays drawn after the tape is put away; an unpinned one needs the
        // key or the tape.
        boolean showing = byKey || holdingTape(mc);
        if (!showing && pinned == null) return null;

        BlockPos from = origin;
        BlockPos to = pinned;
        if (to == null) {
            // Nothing pinned yet: trace live to the block under the crosshair.
            if (!showing) return null;
            // The live end is null when the crosshair is at no block within range, and then
            // nothing is drawn.
            to = target(mc);
            if (from == null && fromMe()) from = SpectateClient.standIn().blockPosition();
        }
        if (from == null || to == null) return null;
        return new AreaTemplate(shape(), from, to, fixedFeet());
    }

    // ---------------------------------------------------------------- frame work

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            // Leaving the world drops everyone's shared shapes.
            SHARED.clear();
            return;
        }
        while (MEASURE_KEY.consumeClick()) {
            // A plain press starts key mode before clicking; a shift press clears, which also ends
            // key mode.
            byKey = !mc.player.isShiftKeyDown();
            click(mc.player.isShiftKeyDown());
        }
        while (MENU_KEY.consumeClick()) {
            // The menu only opens when no other screen is up.
            if (mc.screen == null) mc.setScreen(new net.quavirex.rollforinitiative.client.gui.TapeScreen());
        }

        // Share the current shape while one is being shown or pinned.
        AreaTemplate now = sharing() && (byKey || holdingTape(mc) || pinned != null) ? current(mc) : null;
        if (sendCooldown > 0) sendCooldown--;
        keepAlive++;
        // Send on change (at most every 5 ticks); re-send a drawn shape every 40 ticks so it
        // doesn't expire for others. An object with "clear" set removes the shared shape.
        boolean changed = now == null ? lastSent != null : !now.same(lastSent);
        // A change waits out the 5-tick cooldown. A shape that is still drawn is resent every 40
        // ticks, about 2 seconds at 20 ticks per second, well inside the 5000 ms expiry other
        // clients apply. A clear is sent once, on change, and not repeated.
        if ((changed && sendCooldown == 0) || (now != null && keepAlive >= 40)) {
            JsonObject o = now == null ? new JsonObject() : now.toJson();
            if (now == null) o.addProperty("clear", true);
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new net.quavirex.rollforinitiative.network.MeasureMessage(o.toString()));
            // Updated only when something is sent, so a change held back by the cooldown is tried
            // again on a later tick.
            lastSent = now;
            sendCooldown = 5;
            keepAlive = 0;
        }

        // Shared shapes expire if their owner stops refreshing them.
        long t = System.currentTimeMillis();
        // Expiry uses wall-clock time from when each packet arrived, not game ticks.
        SHARED.values().removeIf(s -> s.until < t);
    }

    // ---------------------------------------------------------------- sharing

    private record Shared(AreaTemplate template, String name, long until) {}

    /** Everyone else's shapes, keyed by owner so each refreshes its own. */
    private static final Map<String, Shared> SHARED = new HashMap<>();

    /** A packet arrived: one participant's latest shape (or their clear). */
    public static void shared(JsonObject o) {
        // Shapes are keyed by owner, so each owner has at most one and a newer packet replaces the
        // older.
        String owner = o.get("owner").getAsString();
        if (o.has("clear")) {
            SHARED.remove(owner);
            return;
        }
        // Each packet pushes expiry to 5 seconds after arrival.
        SHARED.put(owner, new Shared(AreaTemplate.fromJson(o), o.get("ownerName").getAsString(),
                System.currentTimeMillis() + 5000));
    }

    /** Draws our shape (with its distance readout) and everyone's shared shapes. */
    static void draw(Minecraft mc, PoseStack pose, VertexConsumer lines) {
        // Our own shape is drawn in cyan; shared shapes use amber.
        boolean alt = WorldOverlay.alternatingDiagonals();
        AreaTemplate mine = current(mc);
        if (mine != null) {
            String label = mine.draw(mc.level, pose, lines, 0.35F, 0.85F, 1.0F, alt);
            WorldOverlay.label(mine.labelAt(alt), label, 0xFF7FE0FF);
            // The live reading also goes to the action bar until the far end is pinned.
            if (pinned == null) mc.player.displayClientMessage(Component.literal(label), true);
        }
        // Shared shapes in amber, labeled with their owner's name.
        for (Shared s : SHARED.values()) {
            String label = s.template.draw(mc.level, pose, lines, 1.0F, 0.6F, 0.25F, alt);
            WorldOverlay.label(s.template.labelAt(alt), s.name + ": " + label, 0xFFFFB060);
        }
    }
}
