package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class InitiativeCommandsTest extends HostTest {

    @Test
    void theOrderIsToldHighestFirst() {
        host.run("/initiative start");
        host.run("/initiative add Goblin 12");
        host.run("/initiative add Orc 15");
        assertEquals(List.of("[Dev] Campaign 1, round 1:", "[Dev] > 15  Orc", "[Dev]   12  Goblin"),
                host.run("/initiative list"));
    }
}
