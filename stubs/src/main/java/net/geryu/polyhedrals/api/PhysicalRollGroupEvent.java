// Part of the Polyhedrals API replacement (stubs/): a thrown group of dice has landed.
package net.geryu.polyhedrals.api;

import java.util.List;
import java.util.UUID;

import net.neoforged.bus.api.Event;

public class PhysicalRollGroupEvent extends Event {
    private final UUID groupId;
    private final Result result;

    public PhysicalRollGroupEvent(UUID groupId, Result result) {
        this.groupId = groupId;
        this.result = result;
    }

    public UUID getGroupId() {
        return groupId;
    }

    public Result getResult() {
        return result;
    }

    /** The faces that came up, in throw order, and the total with the constants added. */
    public record Result(List<Integer> rolls, int total) {}
}
