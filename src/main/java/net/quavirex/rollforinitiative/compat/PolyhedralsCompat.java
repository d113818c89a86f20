package net.quavirex.rollforinitiative.compat;

import java.util.UUID;

import javax.annotation.Nullable;

import net.geryu.polyhedrals.api.BroadcastMode;
import net.geryu.polyhedrals.api.PhysicalRollGroupEvent;
import net.geryu.polyhedrals.api.PolyhedralsAPI;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.common.NeoForge;
import net.quavirex.rollforinitiative.Rolls;

/**
 * 3D physical dice through Polyhedrals: throws the dice from the player's hand and
 * reads the landed values back into {@link Rolls}.
 *
 * Everything Polyhedrals lives in this one class.
 */
public final class PolyhedralsCompat {
    /**
     * Set after the first registration, so later throws do not add the listener again.
     */
    private static boolean listening = false;

    private PolyhedralsCompat() {}

    /**
     * Throw {@code expression} (e.g. "d20","2d6") as an underhand roll from the main hand.
     * The values return via {@link #onLanded}; returns the Polyhedrals group id so
     * we can match it.
     *
     * @return the Polyhedrals roll-group id, or null
     */
    @Nullable
    public static UUID throwDice(ServerPlayer player, String expression) {
        // The listener is added only when a throw happens, so the event bus never hears from this
        // class unless dice are used.
        if (!listening) {
            // Registered lazily, on the first throw.
            NeoForge.EVENT_BUS.addListener(PolyhedralsCompat::onLanded);
            listening = true;
        }
        // NONE: Polyhedrals broadcasts nothing itself; the result comes back to us.
        return PolyhedralsAPI.newRoll(expression)
                .underhand(player, InteractionHand.MAIN_HAND)
                .broadcast(BroadcastMode.NONE)
                .spawn();
    }

    /**
     * Runs for every roll group that lands, not only groups thrown here. The group id is passed on
     * so the receiver can match it to the id throwDice returned.
     */
    private static void onLanded(PhysicalRollGroupEvent event) {
        Rolls.physicalResult(event.getGroupId(), event.getResult().rolls(), event.getResult().total());
    }
}
