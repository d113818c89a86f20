package net.quavirex.rollforinitiative;

import java.util.Arrays;

import net.minecraft.core.BlockPos;

/** Distance on the 5-ft. grid. */
public final class GridMath {
    private GridMath() {}

    /** Squares between two positions: each diagonal counts as one, or with alternating, every second diagonal counts as two. */
    public static int squares(BlockPos a, BlockPos b, boolean alternating) {
        // Height counts like the other axes, and the shortest axis is ignored.
        int[] d = {Math.abs(a.getX() - b.getX()), Math.abs(a.getY() - b.getY()), Math.abs(a.getZ() - b.getZ())};
        Arrays.sort(d);
        int longest = d[2], diagonal = d[1];
        // For example, dx 4 and dz 3 give 4 squares (20 ft.), or 4 + 3/2 = 5 squares (25 ft.) with
        // alternating.
        return alternating ? longest + diagonal / 2 : longest;
    }

    /** Distance in feet, five per square. */
    public static int feet(BlockPos a, BlockPos b, boolean alternating) {
        return 5 * squares(a, b, alternating);
    }
}
