/*
 * Renders the client-side world overlay: a ground grid, initiative markers and floating labels.
 * Each client tick drains presses of the grid key to toggle the grid and ages the cached ground
 * heights. Each frame, after translucent blocks, the camera offset is applied and the grid (when
 * visible), the markers and the measurements all write into one lines buffer, which is flushed
 * before labels are drawn. The ground heights are kept in surface, surfaceCenter and surfaceAge,
 * which the tick handler and drawGrid share. Labels queued through label() wait in LABELS until
 * the same frame's render draws and clears them.
 */
package net.quavirex.rollforinitiative.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.quavirex.rollforinitiative.GridMath;
import net.quavirex.rollforinitiative.RfiItems;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Draws everything the player sees out in the world: the optional floor grid, initiative
 * markers, measurements, and floating labels above them. Lines and labels are batched once
 * per frame.
 */
@EventBusSubscriber(modid = "rollforinitiative", value = Dist.CLIENT)
public class WorldOverlay {

    /**
     * Defaults to G; ModEvents registers it, and onTick reads its presses.
     */
    public static final KeyMapping GRID_KEY =
            new KeyMapping("key.rollforinitiative.grid", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.rollforinitiative");

    private static boolean gridOn = false;
    /**
     * Ground heights per tile, indexed [dx + r][dz + r] around surfaceCenter; an entry of
     * Integer.MIN_VALUE marks a column with no standing surface.
     */
    private static int[][] surface;
    private static BlockPos surfaceCenter;
    /**
     * Counts client ticks since the last rebuild; drawGrid resets it to zero.
     */
    private static int surfaceAge;

    /**
     * Key mappings are registered on the mod bus, while the tick and render handlers of the outer
     * class use the game bus.
     */
    @EventBusSubscriber(modid = "rollforinitiative", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static class ModEvents {
        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(GRID_KEY);
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The loop drains every press queued since the last tick, so two quick presses toggle
        // twice and leave the grid as it was.
        while (GRID_KEY.consumeClick()) {
            gridOn = !gridOn;
            if (mc.player != null) {
                // Passing true shows the message on the action bar instead of in chat.
                mc.player.displayClientMessage(
                        Component.translatable(gridOn ? "gui.rollforinitiative.grid.on" : "gui.rollforinitiative.grid.off"), true);
            }
        }
        // drawGrid rebuilds once this passes 10, so heights are refreshed roughly every 11 ticks
        // even while standing still.
        surfaceAge++;
    }

    /** The grid shows on the key, while measuring, or while holding the tape. */
    private static boolean gridVisible(Minecraft mc) {
        return gridOn
                || MeasureClient.measuringByKey()
                || (mc.player != null && (mc.player.getMainHandItem().is(RfiItems.MEASURING_TAPE.get())
                || mc.player.getOffhandItem().is(RfiItems.MEASURING_TAPE.get())));
    }

    /** Whether diagonals alternate in cost, as given by the synced initiative state. */
    static boolean alternatingDiagonals() {
        JsonObject s = InitiativeClient.state();
        // A missing key counts as false.
        return s.has("alternatingDiagonals") && s.get("alternatingDiagonals").getAsBoolean();
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The event fires once per stage, so this filter keeps the drawing to a single pass per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.options.hideGui) return;

        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Shifting by the camera lets every helper pass absolute world coordinates.
        pose.translate(-cam.x, -cam.y, -cam.z);

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());

        if (gridVisible(mc)) drawGrid(mc, pose, lines);
        drawMarkers(mc, pose, lines);
        MeasureClient.draw(mc, pose, lines);

        // The lines must be flushed here, before the labels are drawn into the same buffer source.
        buffers.endBatch(RenderType.lines());

        // Labels are drawn after the lines have been flushed.
        for (Label l : LABELS) drawLabel(mc, pose, buffers, l);
        // Clearing the queue stops labels from piling up across frames.
        LABELS.clear();
        buffers.endBatch();
        pose.popPose();
    }

    /** A grid of tiles hugging the ground within the configured radius. */
    private static void drawGrid(Minecraft mc, PoseStack pose, VertexConsumer lines) {
        // The radius is clamped to 4..32; for example, a setting of 50 becomes 32, and the default
        // of 12 gives a 25 by 25 array.
        int r = Math.max(4, Math.min(32, ClientSettings.integer("gridRadius", 12)));
        BlockPos center = mc.player.blockPosition();

        // Finding the ground costs a column scan per tile, so it is cached and only redone
        // when the player steps to a new tile, the radius changes, or every so often.
        if (surface == null || surface.length != 2 * r + 1 || !center.equals(surfaceCenter) || surfaceAge > 10) {
            surface = new int[2 * r + 1][2 * r + 1];
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    surface[dx + r][dz + r] = surfaceY(mc.level, center.getX() + dx, center.getZ() + dz, center.getY());
                }
            }
            surfaceCenter = center;
            surfaceAge = 0;
        }

        float inset = 0.04F; // leave a gap so adjacent tiles keep their own outline
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int y = surface[dx + r][dz + r];
                // Columns with no surface in the scan window get no tile.
                if (y == Integer.MIN_VALUE) continue;
                double dist = Math.sqrt(dx * dx + dz * dz);
                // The square is trimmed to a disc; with r = 12 the tile at dx = dz = 9 has a
                // distance near 12.73 and is skipped.
                if (dist > r) continue;
                // Opacity fades outward without reaching zero; with r = 12, a distance of 6 gives
                // 0.55 * (1 - 6/13), about 0.30, and the edge gives about 0.04.
                float alpha = (float) (0.55 * (1.0 - dist / (r + 1)));
                float x0 = center.getX() + dx + inset, z0 = center.getZ() + dz + inset;
                float x1 = center.getX() + dx + 1 - inset, z1 = center.getZ() + dz + 1 - inset;
                // The outline is lifted slightly above the block top so it does not z-fight with
                // the face.
                float yy = y + 0.02F;
                square(pose, lines, x0, yy, z0, x1, z1, 1F, 1F, 1F, alpha);
            }
        }
    }

    /** Finds the standing surface in a column, or {@code MIN_VALUE} where there is none. */
    static int surfaceY(Level level, int x, int z, int around) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The scan runs top-down from 3 above to 8 below the player's block Y, so the first match
        // is the highest standing spot in that window.
        for (int y = around + 3; y >= around - 8; y--) {
            p.set(x, y, z);
            if (level.getBlockState(p).isFaceSturdy(level, p, Direction.UP)
                    && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()) {
                // Returns the Y just above the sturdy block, where feet rest, because the space
                // above it has no collision.
                return y + 1;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static void drawMarkers(Minecraft mc, PoseStack pose, VertexConsumer lines) {
        if (!InitiativeClient.active()) return;
        JsonObject state = InitiativeClient.state();
        // A turn of -1 means no entry is current.
        int turn = state.has("turn") ? state.get("turn").getAsInt() : -1;
        JsonArray entries = InitiativeClient.entries();
        for (int i = 0; i < entries.size(); i++) {
            JsonObject e = entries.get(i).getAsJsonObject();
            // The default "turn" mode shows a marker only on that entry's turn, "hidden" never
            // shows it, and any other value always shows it.
            String mode = e.has("marker") ? e.get("marker").getAsString() : "turn";
            boolean current = i == turn;
            if (!e.has("start") || mode.equals("hidden") || (mode.equals("turn") && !current)) continue;

            JsonArray s = e.getAsJsonArray("start");
            BlockPos start = new BlockPos(s.get(0).getAsInt(), s.get(1).getAsInt(), s.get(2).getAsInt());
            Entity body = body(mc, e);

            // Gold marks the current entry, and pale blue-grey marks the others.
            float[] c = current ? new float[]{1f, 0.8f, 0.25f} : new float[]{0.75f, 0.75f, 0.85f};
            float y = start.getY() + 0.03F;
            // Two nested outlines, inset 0.05 and 0.15 from the tile edges, with the inner one
            // fainter.
            square(pose, lines, start.getX() + 0.05F, y, start.getZ() + 0.05F,
                    start.getX() + 0.95F, start.getZ() + 0.95F, c[0], c[1], c[2], 0.9F);
            square(pose, lines, start.getX() + 0.15F, y, start.getZ() + 0.15F,
                    start.getX() + 0.85F, start.getZ() + 0.85F, c[0], c[1], c[2], 0.6F);

            // The name is read without a presence check, so each shown entry must carry it.
            String label = e.get("name").getAsString();
            if (body != null) {
                BlockPos now = body.blockPosition();
                // Distance from the start tile, measured by the chosen diagonal rule.
                int feet = GridMath.feet(start, now, alternatingDiagonals());
                // The trail runs from the centre of the start tile to the body's exact position,
                // and only once the body has left that tile.
                if (!now.equals(start)) {
                    line(pose, lines, start.getX() + 0.5F, y, start.getZ() + 0.5F,
                            (float) body.getX(), (float) body.getY() + 0.03F, (float) body.getZ(), c[0], c[1], c[2], 0.8F);
                }
                // The plain name is replaced by a translated string that holds both the name and
                // the distance in feet.
                label = Component.translatable("gui.rollforinitiative.marker.moved", label, feet).getString();
            }
            // Queued; drawn once the lines have been flushed.
            label(new Vec3(start.getX() + 0.5, start.getY() + 0.35, start.getZ() + 0.5), label, current ? 0xFFFFD060 : 0xFFDDDDEE);
        }
    }

    @Nullable
    private static Entity body(Minecraft mc, JsonObject e) {
        // An "entity" id takes precedence over "playerEntity"; the result is null when neither key
        // is present.
        if (e.has("entity")) return mc.level.getEntity(e.get("entity").getAsInt());
        if (e.has("playerEntity")) return mc.level.getEntity(e.get("playerEntity").getAsInt());
        return null;
    }

    /**
     * Outlines the horizontal rectangle from (x0, z0) to (x1, z1) at height y as four edges.
     */
    static void square(PoseStack pose, VertexConsumer lines, float x0, float y, float z0, float x1, float z1,
            float r, float g, float b, float a) {
        line(pose, lines, x0, y, z0, x1, y, z0, r, g, b, a);
        line(pose, lines, x1, y, z0, x1, y, z1, r, g, b, a);
        line(pose, lines, x1, y, z1, x0, y, z1, r, g, b, a);
        line(pose, lines, x0, y, z1, x0, y, z0, r, g, b, a);
    }

    static void line(PoseStack pose, VertexConsumer lines, float x0, float y0, float z0, float x1, float y1, float z1,
            float r, float g, float b, float a) {
        // The segment direction, once normalised, is the per-vertex normal that the lines render
        // type expects.
        float nx = x1 - x0, ny = y1 - y0, nz = z1 - z0;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Segments that are too short are dropped, which keeps the normalisation below from
        // dividing by a near-zero length.
        if (len < 1.0E-4F) return;
        PoseStack.Pose last = pose.last();
        lines.addVertex(last, x0, y0, z0).setColor(r, g, b, a).setNormal(last, nx / len, ny / len, nz / len);
        lines.addVertex(last, x1, y1, z1).setColor(r, g, b, a).setNormal(last, nx / len, ny / len, nz / len);
    }

    /** A floating label queued while the markers are built, drawn once the lines are flushed. */
    private record Label(Vec3 at, String text, int color) {}

    /**
     * Filled by label() while lines are built and drained by onRender in the same frame.
     */
    private static final List<Label> LABELS = new ArrayList<>();

    /**
     * The position is in world coordinates, since onRender's pose already holds the camera offset.
     */
    static void label(Vec3 at, String text, int color) {
        LABELS.add(new Label(at, text, color));
    }

    private static void drawLabel(Minecraft mc, PoseStack pose, MultiBufferSource buffers, Label l) {
        String text = l.text();
        int color = l.color();
        pose.pushPose();
        pose.translate(l.at().x, l.at().y, l.at().z);
        // Rotating by the camera orientation makes the text face the viewer.
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative Y scale flips the text upright, because font coordinates grow downward.
        pose.scale(0.025F, -0.025F, 0.025F);
        Matrix4f matrix = pose.last().pose();
        Font font = mc.font;
        // A negative half-width centres the text on the anchor point.
        float x = -font.width(text) / 2f;
        // The user's background opacity goes into the alpha byte; with the 0.35 default, 0.35 *
        // 255 truncates to 89, giving 0x59000000.
        int background = (int) (mc.options.getBackgroundOpacity(0.35F) * 255) << 24;
        // SEE_THROUGH keeps labels visible behind blocks, and 0xF000F0 is full packed light, so
        // the text is never darkened.
        font.drawInBatch(text, x, 0, color, false, matrix, buffers, Font.DisplayMode.SEE_THROUGH, background, 0xF000F0);
        pose.popPose();
    }
}
