/*
 * Works out and draws the footprint of a grid measurement between two block positions, with a text
 * readout and a JSON round trip. Every size comes from feet(), which cells(), draw() and labelAt()
 * all use, so a positive fixedFeet overrides the measured distance for every shape except
 * distance. cells() scans a square of offsets around the origin, keeps those inside the shape and
 * drops each onto the terrain. draw() outlines the shape, marks those same cells and builds a
 * translated readout.
 */
package net.quavirex.rollforinitiative.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.quavirex.rollforinitiative.GridMath;

/**
 * A measuring template's geometry.
 *
 * <p>Everything is anchored by two corners: the ORIGIN and the far
 * TARGET. Shapes:
 * <ul>
 *   <li>distance — a pure measurement, no shape;</li>
 *   <li>radius — a circle centred on the origin;</li>
 *   <li>cone / cube / line — pinned from the origin toward the target.</li>
 * </ul>
 * The drawn footprint follows the terrain
 * ({@link WorldOverlay#surfaceY}).
 */
public record AreaTemplate(String shape, BlockPos origin, BlockPos target, int fixedFeet) {

    /**
     * fromJson turns any other shape name into "distance".
     */
    public static final List<String> SHAPES = List.of("distance", "radius", "cone", "cube", "line");

    /** The size in feet: the fixed feet for areas, the measured
     * distance for the plain distance template. */
    public int feet(boolean diagonals) {
        // A fixedFeet of zero or below falls back to the measured grid distance, and "distance"
        // always measures. Example: a cone with fixedFeet 15 reports 15 wherever the target sits.
        return fixedFeet > 0 && !shape.equals("distance") ? fixedFeet
                : GridMath.feet(origin, target, diagonals);
    }

    /** The pointing direction in horizontal cells (0,1 while the
     * target sits on the origin). */
    private double[] direction() {
        // Only X and Z count, so a height difference never tilts the shape. Example: a target 3
        // east and 4 south gives (0.6, 0.8).
        double dx = target.getX() - origin.getX();
        double dz = target.getZ() - origin.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // With both offsets zero, dividing would give NaN, so a fixed direction toward positive Z
        // is used instead.
        return len < 1.0e-6 ? new double[]{0, 1} : new double[]{dx / len, dz / len};
    }

    /** The ground cells covered by the shape. */
    public List<BlockPos> cells(Level level, boolean diagonals) {
        List<BlockPos> out = new ArrayList<>();
        if (shape.equals("distance")) {
            return out;
        }
        // Five feet per cell, so 15 feet gives a size of 3.0 cells.
        double size = feet(diagonals) / 5.0;
        double[] d = direction();
        // The scan goes one cell past the rounded-up size so no edge cell is missed. A size of 3
        // scans offsets -4..4 on each axis, 81 candidates.
        int reach = (int) Math.ceil(size) + 1;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // along is the offset's projection on the direction, and across is its distance
                // from the centre line (a 2D cross product).
                double along = dx * d[0] + dz * d[1];
                double across = Math.abs(dx * d[1] - dz * d[0]);
                // The 0.01 slack keeps cells lying exactly on a boundary despite float error.
                // Example for a cone pointing +Z with size 3: offset (1,2) has along 2 and across
                // 1 ≤ 1.01, so it is in, while (2,2) has across 2 and is out.
                boolean in = switch (shape) {
                    case "radius" -> Math.sqrt(dx * dx + dz * dz) <= size + 0.01;
                    // along > 0.01 leaves out the origin cell and everything behind it. The cone's
                    // half-width grows as half the distance travelled.
                    case "cone" -> along > 0.01 && along <= size + 0.01
                            && across <= along / 2.0 + 0.01;
                    case "cube" -> along > 0.01 && along <= size + 0.01
                            && across <= size / 2.0 + 0.01;
                    // The line test keeps only cells within half a cell of the centre line, so the
                    // line is one cell wide.
                    case "line" -> along > 0.01 && along <= size + 0.01
                            && across <= 0.5;
                    default -> false;
                };
                if (in) {
                    int x = origin.getX() + dx;
                    int z = origin.getZ() + dz;
                    int y = WorldOverlay.surfaceY(level, x, z, origin.getY());
                    // If surfaceY reports Integer.MIN_VALUE, the origin's Y is kept for that cell.
                    out.add(new BlockPos(x, y == Integer.MIN_VALUE ? origin.getY() : y, z));
                }
            }
        }
        return out;
    }

    /** Draw the template and return the readout (feet and
     * squares — covered cells for areas, squares crossed for distance). */
    public String draw(Level level, PoseStack pose, VertexConsumer lines,
            float r, float g, float b, boolean diagonals) {
        // Outlines start from the origin block's centre (ox, oz), drawn just above its floor.
        float y = origin.getY() + 0.05f;
        float ox = origin.getX() + 0.5f;
        float oz = origin.getZ() + 0.5f;
        WorldOverlay.square(pose, lines, origin.getX() + 0.1f, y,
                origin.getZ() + 0.1f, origin.getX() + 0.9f, origin.getZ() + 0.9f,
                r, g, b, 1f);
        int feet = feet(diagonals);
        float size = feet / 5f;
        double[] d = direction();
        float dx = (float) d[0];
        float dz = (float) d[1];
        switch (shape) {
            case "radius" -> {
                // The circle is drawn as 48 straight segments of radius size, in cells, around the
                // origin's centre.
                int n = 48;
                for (int i = 0; i < n; i++) {
                    double a0 = 2 * Math.PI * i / n;
                    double a1 = 2 * Math.PI * (i + 1) / n;
                    WorldOverlay.line(pose, lines, ox + size * (float) Math.cos(a0), y,
                            oz + size * (float) Math.sin(a0), ox + size * (float) Math.cos(a1), y,
                            oz + size * (float) Math.sin(a1), r, g, b, 1f);
                }
            }
            case "cone" -> {
                float ex = ox + dx * size;
                float ez = oz + dz * size;
                // (hx, hz) is the direction turned 90 degrees and scaled to half the far edge. The
                // drawn triangle's far edge is therefore as wide as the cone is long, matching the
                // test in cells().
                float hx = -dz * size / 2f;
                float hz = dx * size / 2f;
                WorldOverlay.line(pose, lines, ox, y, oz, ex + hx, y, ez + hz, r, g, b, 1f);
                WorldOverlay.line(pose, lines, ox, y, oz, ex - hx, y, ez - hz, r, g, b, 1f);
                WorldOverlay.line(pose, lines, ex + hx, y, ez + hz, ex - hx, y, ez - hz, r, g, b, 1f);
            }
            case "cube", "line" -> {
                // The cube is as wide as it is long, and the line is one cell wide. The four lines
                // close the rectangle from the origin's centre to its far end.
                float half = shape.equals("cube") ? size / 2f : 0.5f;
                float hx = -dz * half;
                float hz = dx * half;
                float ex = ox + dx * size;
                float ez = oz + dz * size;
                WorldOverlay.line(pose, lines, ox + hx, y, oz + hz, ex + hx, y, ez + hz, r, g, b, 1f);
                WorldOverlay.line(pose, lines, ox - hx, y, oz - hz, ex - hx, y, ez - hz, r, g, b, 1f);
                WorldOverlay.line(pose, lines, ox + hx, y, oz + hz, ox - hx, y, oz - hz, r, g, b, 1f);
                WorldOverlay.line(pose, lines, ex + hx, y, ez + hz, ex - hx, y, ez - hz, r, g, b, 1f);
            }
            // Distance and any unknown shape land here.
            default -> {
                // distance: the measuring line plus the far square
                WorldOverlay.square(pose, lines, target.getX() + 0.1f,
                        target.getY() + 0.04f, target.getZ() + 0.1f,
                        target.getX() + 0.9f, target.getZ() + 0.9f, r, g, b, 1f);
                WorldOverlay.line(pose, lines, ox, y, oz, target.getX() + 0.5f,
                        target.getY() + 0.05f, target.getZ() + 0.5f, r, g, b, 1f);
            }
        }
        // For distance this list is empty, so no cells are marked.
        List<BlockPos> cells = cells(level, diagonals);
        for (BlockPos c : cells) {
            float cy = c.getY() + 0.03f;
            // outer square plus an inner mark for each covered cell
            WorldOverlay.square(pose, lines, c.getX() + 0.15f, cy, c.getZ() + 0.15f,
                    c.getX() + 0.85f, c.getZ() + 0.85f, r, g, b, 0.7f);
            WorldOverlay.square(pose, lines, c.getX() + 0.3f, cy, c.getZ() + 0.3f,
                    c.getX() + 0.7f, c.getZ() + 0.7f, r, g, b, 0.45f);
        }
        if (shape.equals("distance")) {
            // A count of exactly 1 picks the singular key. Both keys receive feet and squares.
            int squares = GridMath.squares(origin, target, diagonals);
            return Component.translatable(squares == 1
                    ? "gui.rollforinitiative.measure.distance_one"
                    : "gui.rollforinitiative.measure.distance", feet, squares).getString();
        }
        // The area readout passes the translated shape name, the feet and the number of covered
        // cells.
        return Component.translatable("gui.rollforinitiative.measure.area",
                Component.translatable("gui.rollforinitiative.measure.shape." + shape),
                feet, cells.size()).getString();
    }

    /** Where to put the readout. */
    public Vec3 labelAt(boolean diagonals) {
        // Radius labels float 0.8 above the origin, and distance labels float 0.8 above the
        // target.
        if (shape.equals("radius") || shape.equals("distance")) {
            return Vec3.atBottomCenterOf(shape.equals("radius") ? origin : target)
                    .add(0, 0.8, 0);
        }
        // Other shapes put the label at their far end, size cells from the origin's centre along
        // the direction.
        double size = feet(diagonals) / 5.0;
        double[] d = direction();
        return new Vec3(origin.getX() + 0.5 + d[0] * size, origin.getY() + 0.8,
                origin.getZ() + 0.5 + d[1] * size);
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("shape", shape);
        o.add("origin", pos(origin));
        o.add("target", pos(target));
        // Stores fixedFeet rather than the measured feet, so a loaded distance template measures
        // again.
        o.addProperty("feet", fixedFeet);
        return o;
    }

    public static AreaTemplate fromJson(JsonObject o) {
        // The shape, origin, target and feet keys must all be present.
        String shape = o.get("shape").getAsString();
        return new AreaTemplate(SHAPES.contains(shape) ? shape : "distance",
                pos(o.getAsJsonArray("origin")), pos(o.getAsJsonArray("target")),
                o.get("feet").getAsInt());
    }

    /**
     * Stored as [x, y, z], the order pos(JsonArray) reads back.
     */
    private static JsonArray pos(BlockPos p) {
        JsonArray a = new JsonArray();
        a.add(p.getX());
        a.add(p.getY());
        a.add(p.getZ());
        return a;
    }

    private static BlockPos pos(JsonArray a) {
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    public boolean same(AreaTemplate other) {
        // Record equality compares shape, both corners and fixedFeet. A null argument gives false.
        return other != null && Objects.equals(this, other);
    }
}
