// Part of the host stand-in (stubs/): a mob's goals (the stand-in's mobs have none beyond walking a path).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<Object> goals = new ArrayList<>();

    public void removeAllGoals(Predicate<Object> filter) {
        goals.removeIf(filter);
    }
}
