// Part of the host stand-in (stubs/): the two block states of the flat world, stone and air.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

public record BlockState(String name, boolean solid) {
    public static final BlockState STONE = new BlockState("stone", true);
    public static final BlockState AIR = new BlockState("air", false);

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return solid ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        return solid;
    }

    public boolean isAir() {
        return !solid;
    }
}
