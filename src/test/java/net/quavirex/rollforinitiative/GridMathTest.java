/*
 * Checks grid distances between block positions. With the flat rule, a move costs its largest axis
 * difference in squares. With the alternating rule, every second diagonal costs two squares.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;

class GridMathTest {
    static final BlockPos O = new BlockPos(0, 0, 0);

    @Test
    void everyDiagonalCountsFiveFeet() {
        assertEquals(15, GridMath.feet(O, new BlockPos(-3, 0, -3), false));
        // The differences are 2, 4 and 3. The vertical 4 is largest, so 4 squares give 20 ft.
        assertEquals(20, GridMath.feet(new BlockPos(1, 2, 3), new BlockPos(-1, 6, 0), false));
        assertEquals(0, GridMath.feet(O, O, false));
    }

    @Test
    void withAlternatingEverySecondDiagonalCountsTen() {
        assertEquals(5, GridMath.feet(O, new BlockPos(1, 0, 1), true));
        assertEquals(15, GridMath.feet(O, new BlockPos(2, 0, -2), true));
        assertEquals(20, GridMath.feet(O, new BlockPos(3, 0, 3), true));
        // Two diagonals (5 + 10) and two straight steps (10) make 25.
        assertEquals(25, GridMath.feet(O, new BlockPos(4, 0, 2), true));
        assertEquals(4, GridMath.squares(O, new BlockPos(-2, 0, 3), true));
    }
}
