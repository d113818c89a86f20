/*
 * Checks client-side area templates by their drawn readout and by the ground cells each covers,
 * all measured from the origin 0,0,0. One block counts as 5 ft, as in "Radius 10 ft" for a tape
 * two blocks long. cells() also checks that every covered cell lies at y 0.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.quavirex.rollforinitiative.client.AreaTemplate;

class AreaTemplateTest extends HostTest {
    /**
     * Both helpers use this client's level, which exists only once the host has loaded a world.
     */
    static final Minecraft mc = Minecraft.getInstance();
    static final BlockPos O = new BlockPos(0, 0, 0);

    /**
     * Draws the template into the lines buffer in white and returns the label that draw produces.
     */
    static String readout(AreaTemplate t) {
        return t.draw(mc.level, new PoseStack(), mc.renderBuffers().bufferSource().getBuffer(RenderType.lines()),
                1, 1, 1, false);
    }

    /** The covered cells as "x,z", checking that each lies on the ground. */
    static Set<String> cells(AreaTemplate t) {
        Set<String> out = new HashSet<>();
        // Each cell must lie at y 0, and is kept as "x,z".
        for (BlockPos c : t.cells(mc.level, false)) {
            assertEquals(0, c.getY());
            out.add(c.getX() + "," + c.getZ());
        }
        return out;
    }

    @Test
    void distanceIsAMeasureWithoutCells() {
        // A distance measure reports no cells, even with a 30 ft size and a tape end three blocks
        // away.
        assertEquals(Set.of(), cells(new AreaTemplate("distance", O, new BlockPos(3, 0, -2), 30)));
    }

    @Test
    void eachAreaCoversItsCells() {
        // a radius follows the tape's length when no size is fixed
        AreaTemplate radius = new AreaTemplate("radius", O, new BlockPos(0, 0, 2), 0);
        // The tape ends 2 blocks out, so 10 ft, covering 13 squares.
        assertEquals("Radius 10 ft (13 squares)", readout(radius));
        assertEquals(13, cells(radius).size());
        // Size 5 ft covers the centre cell and its four neighbours: 5 cells.
        assertEquals(Set.of("0,0", "1,0", "-1,0", "0,1", "0,-1"), cells(new AreaTemplate("radius", O, O, 5)));

        AreaTemplate cone = new AreaTemplate("cone", O, new BlockPos(9, 0, 0), 15);
        // A fixed 15 ft caps the cone at three squares toward the tape end, although the tape runs
        // 9 blocks: 1 cell at x 1 and 3 cells each at x 2 and 3.
        assertEquals("Cone 15 ft (7 squares)", readout(cone));
        assertEquals(Set.of("1,0", "2,-1", "2,0", "2,1", "3,-1", "3,0", "3,1"), cells(cone));

        AreaTemplate cube = new AreaTemplate("cube", O, new BlockPos(0, 0, -1), 15);
        // 15 ft is 3 by 3 squares, starting one step toward the tape end at -z and centred on x 0.
        assertEquals("Cube 15 ft (9 squares)", readout(cube));
        assertEquals(Set.of("-1,-1", "0,-1", "1,-1", "-1,-2", "0,-2", "1,-2", "-1,-3", "0,-3", "1,-3"), cells(cube));

        // an origin in the air still covers the ground below
        AreaTemplate line = new AreaTemplate("line", new BlockPos(0, 3, 0), new BlockPos(0, 3, 4), 0);
        // Four blocks of tape make 20 ft and four cells, from z 1 to 4, dropped to y 0.
        assertEquals("Line 20 ft (4 squares)", readout(line));
        assertEquals(Set.of("0,1", "0,2", "0,3", "0,4"), cells(line));
    }
}
