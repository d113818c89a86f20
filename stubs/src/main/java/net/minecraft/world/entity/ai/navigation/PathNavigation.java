// Part of the host stand-in (stubs/): straight-line paths, walked a fixed step a tick by a mob with AI.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    /** How far moveTo looks for a path, in blocks. */
    public static final int FOLLOW_RANGE = 16;
    private static final double STEP = 0.25;
    protected final Mob mob;
    protected final Level level;
    @Nullable private Path path;
    private double speed;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** Nodes along the straight line to the target; null past the range or into the floor. */
    @Nullable
    public Path createPath(BlockPos target, int accuracy, int range) {
        BlockPos from = mob.blockPosition();
        int dx = target.getX() - from.getX(), dy = target.getY() - from.getY(), dz = target.getZ() - from.getZ();
        // Blocks and the accuracy argument are ignored, unlike real pathfinding; a target 3 blocks
        // away gives 3 nodes.
        if (target.getY() < 0 || Math.sqrt(dx * dx + dy * dy + dz * dz) > range) return null;
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        List<Node> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            nodes.add(new Node(from.getX() + Math.round((float) dx * i / steps),
                    from.getY() + Math.round((float) dy * i / steps), from.getZ() + Math.round((float) dz * i / steps)));
        }
        return new Path(nodes);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        path = createPath(BlockPos.containing(x, y, z), 0, FOLLOW_RANGE);
        this.speed = speed;
        return path != null;
    }

    public void stop() {
        path = null;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    /** One tick along the path. */
    public void tick() {
        if (isDone()) return;
        Node n = path.getNode(path.getNextNodeIndex());
        Vec3 goal = new Vec3(n.x + 0.5, n.y, n.z + 0.5);
        Vec3 d = goal.subtract(mob.position());
        double step = STEP * speed;
        if (d.length() <= step) {
            mob.setPos(goal.x, goal.y, goal.z);
            path.advance();
        } else {
            Vec3 to = mob.position().add(d.scale(step / d.length()));
            mob.setPos(to.x, to.y, to.z);
        }
    }
}
