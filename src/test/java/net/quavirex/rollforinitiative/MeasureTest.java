/*
 * Drives the measuring tape and the measure keys through the shared host, reading results from the
 * action bar and from the labels the client's font drew in the world. A first use or key press
 * fixes the start, the next fixes the end, and the same while sneaking clears it. The tape's menu
 * sets the shape, a fixed size and measuring from the player. fromAlice hands a measurement to the
 * server's registered handler as if Alice's client had sent it, to check what reaches nearby
 * players.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.quavirex.rollforinitiative.client.gui.TapeScreen;
import net.quavirex.rollforinitiative.network.MeasureMessage;

class MeasureTest extends HostTest {
    static Minecraft mc = Minecraft.getInstance();

    /** Runs the lines; returns what they printed. */
    static List<String> run(String... lines) {
        List<String> printed = new ArrayList<>();
        // Unlike HostTest.as, keeps every line's output, not just the last.
        for (String line : lines) printed.addAll(host.run(line));
        return printed;
    }

    static List<String> labels() {
        return mc.font.drawnInWorld;
    }

    @Test
    void theTapeMeasuresFromTheFirstClickToTheSecondAndSneakingClears() {
        run("tp 0 0 0", "hold rollforinitiative:measuring_tape", "look 2.5 0 0.5", "use");
        // From (2, 0, 0) to (2, 0, 3) is 3 squares, 15 ft; the readout follows the look before the
        // second use.
        assertEquals(List.of("[Dev bar] 15 ft (3 squares)"), run("look 2.5 0 3.5"));
        run("use", "look 0.5 0 1.5");
        assertEquals(List.of("15 ft (3 squares)"), labels());
        assertEquals(List.of("[Dev bar] Measurement cleared"), run("sneak on", "use", "sneak off"));
        assertEquals(List.of(), labels());
    }

    @Test
    void theMenuSetsTheShapeAFixedSizeAndMeasuringFromMe() {
        run("tp 0 0 0", "hold rollforinitiative:measuring_tape", "look 0.5 10 0.5", "use");
        assertInstanceOf(TapeScreen.class, mc.screen);
        // Cube, then + three times: a fixed 15 ft whatever the tape's length
        List<String> screen = run("click 4", "click 8", "click 8", "click 8", "click 9", "screen");
        assertTrue(screen.containsAll(List.of("4. Button \"▶ Cube\" active visible",
                "7. Button \"Size: 15 ft\" active visible", "9. Button \"Origin: me\" active visible")), screen.toString());
        run("click 12");
        assertNull(mc.screen);
        // from me: measured from where the spectator's body stands
        run("/initiative spectate", "tp 4 0 0", "look 4.5 0 1.5", "use");
        // A fixed 15 ft cube covers 3 by 3 squares, 9 in all.
        assertEquals(List.of("Cube 15 ft (9 squares)"), labels());
        // Leaves spectating and reopens the menu by key; button 9 switches the origin back.
        run("/initiative spectate", "key key.rollforinitiative.measure_menu", "click 1", "click 9", "click 12");
        run("tp 4 0 0", "look 4.5 0 1.5", "use", "look 4.5 0 2.5", "use");
        // Back to two uses: (4, 0, 1) to (4, 0, 2) is 1 square.
        assertEquals(List.of("5 ft (1 square)"), labels());
        // Button 11 both closes the menu and clears what is drawn.
        run("key key.rollforinitiative.measure_menu", "click 11");
        assertNull(mc.screen);
        assertEquals(List.of(), labels());
    }

    @Test
    void theMeasureKeyMeasuresWithoutTheTape() {
        host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        run("tp 0 0 0", "look 1.5 0 0.5", "key key.rollforinitiative.measure");
        // (1, 0, 0) to (1, 0, 5) is 5 squares, 25 ft.
        assertEquals(List.of("[Dev bar] 25 ft (5 squares)"), run("look 1.5 0 5.5"));
        run("key key.rollforinitiative.measure", "look 0.5 0 1.5");
        assertEquals(List.of("25 ft (5 squares)"), labels());
        assertEquals(List.of("[Dev bar] Measurement cleared"), run("sneak on", "key key.rollforinitiative.measure", "sneak off"));
        assertEquals(List.of(), labels());
    }

    /** What Alice's client would send: the server stamps it and passes it to the players near her. */
    static void fromAlice(String json) {
        // Alice must already be logged in; the sharing test logs her in before calling this.
        Player alice = host.server().getPlayerList().getPlayerByName("Alice");
        @SuppressWarnings("unchecked")
        var registered = (PayloadRegistrar.Registration<MeasureMessage>) PayloadRegistrar.REGISTERED.get(MeasureMessage.TYPE.id());
        // Calls the server's handler for MeasureMessage directly, with a context naming Alice as
        // sender and the flow as client to server.
        registered.handler().handle(new MeasureMessage(json), new IPayloadContext() {
            public Player player() { return alice; }
            public PacketFlow flow() { return PacketFlow.SERVERBOUND; }
        });
    }

    @Test
    void sharedShapesReachNearbyPlayersButNotTheSender() {
        // Puts Alice at (3, 0, 3); button 10 is flipped here and flipped back at the end of the
        // test.
        run("as Alice", "tp 3 0 3", "as Dev", "tp 0 0 0", "key key.rollforinitiative.measure_menu", "click 10", "click 12");
        run("hold rollforinitiative:measuring_tape", "look 0.5 0 1.5", "use", "look 0.5 0 3.5", "use");
        assertEquals(List.of("10 ft (2 squares)"), labels());

        // A line from (3, 0, 3) to (7, 0, 3) is 4 squares, 20 ft, although feet is sent as 0.
        fromAlice("{\"shape\":\"line\",\"origin\":[3,0,3],\"target\":[7,0,3],\"feet\":0}");
        run("tick 1");
        // A shared shape carries its sender's name and sits beside Dev's own label.
        assertEquals(List.of("10 ft (2 squares)", "Alice: Line 20 ft (4 squares)"), labels());
        fromAlice("{\"clear\":true}");
        run("tick 1");
        assertEquals(List.of("10 ft (2 squares)"), labels());
        // too far from Alice to be sent her shape
        run("tp 200 0 0");
        fromAlice("{\"shape\":\"line\",\"origin\":[3,0,3],\"target\":[7,0,3],\"feet\":0}");
        run("tick 1");
        assertEquals(List.of("10 ft (2 squares)"), labels());
        // Flips button 10 back and clears Dev's measure with button 11.
        run("key key.rollforinitiative.measure_menu", "click 10", "click 11");
    }
}
