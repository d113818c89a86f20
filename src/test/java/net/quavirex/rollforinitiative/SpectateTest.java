/*
 * Checks spectating with a body left behind. Entering switches the player to spectator mode and
 * places a body where they stand, holding and wearing their items. Leaving by key returns them to
 * the body. It also checks the refusals, the range check run every five ticks, and the ways
 * spectating ends: a dead body, a logout and a server stop. The tests share one host, so they put
 * back the range and head slot they change, and the last restarts the host it stopped.
 */
package net.quavirex.rollforinitiative;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.quavirex.rollforinitiative.client.BodyRenderer;
import net.quavirex.rollforinitiative.client.SpectateClient;

class SpectateTest extends HostTest {

    @BeforeAll
    static void setUp() {
        host.run("/dm claim");
    }

    static GameType mode(ServerPlayer p) {
        return p.gameMode.getGameModeForPlayer();
    }

    @Test
    void spectatingLeavesABodyBehindAndTheKeyBringsThemBack() {
        ServerPlayer dev = host.player();
        host.run("tp 3 0 4");
        host.run("hold rollforinitiative:measuring_tape");
        dev.setItemSlot(EquipmentSlot.HEAD, new ItemStack(RfiItems.DM_WAND.get()));
        assertEquals(List.of("[Dev bar] Spectating: stay within 45 blocks of your body. Toggle again to return."),
                host.run("/initiative spectate"));
        BodyEntity body = SpectateManager.body(dev);
        assertEquals(GameType.SPECTATOR, mode(dev));
        assertEquals(new Vec3(3, 0, 4), body.position());
        assertEquals(dev.getUUID(), body.owner());
        assertTrue(body.getMainHandItem().is(RfiItems.MEASURING_TAPE.get()));
        assertTrue(body.getItemBySlot(EquipmentSlot.HEAD).is(RfiItems.DM_WAND.get()));
        // The client side learns which entity is its own body.
        assertEquals(body.getId(), SpectateClient.myBody().getId());
        assertInstanceOf(BodyRenderer.class, Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(body));

        host.run("tp 10 0 10");
        // The key ends spectating from (10, 0, 10), puts the player back at the body and removes
        // the body.
        host.run("key key.rollforinitiative.spectate");
        assertEquals(GameType.SURVIVAL, mode(dev));
        assertEquals(new Vec3(3, 0, 4), dev.position());
        assertFalse(body.isAlive());
        // Cleared so the wand does not carry into later tests.
        dev.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Test
    void spectatingIsRefusedWhileTurnedOffOrInMidAir() {
        host.run("/dm spectaterange 0");
        assertEquals(List.of("[Dev] Spectating is turned off in this campaign."), host.run("/initiative spectate"));
        host.run("/dm spectaterange 45");
        // Five blocks up counts as mid-air here.
        host.run("tp 0 5 0");
        assertEquals(List.of("[Dev] You can't spectate right now: stand on solid ground first."),
                host.run("/initiative spectate"));
        assertFalse(SpectateManager.isSpectating(host.player()));
        host.run("tp 0 0 0");
    }

    @Test
    void theSpectatorIsKeptWithinRangeEveryFiveTicks() {
        ServerPlayer dev = host.player();
        host.run("tp 0 0 0");
        host.run("/dm spectaterange 10");
        host.run("/initiative spectate");
        host.run("tp 8 0 0");
        host.run("tick 5");
        // 8 blocks is within the range of 10, so the check leaves the player alone.
        assertEquals(8, dev.getX());
        // The warning may come with the tp or with the tick, so both outputs are gathered.
        List<String> told = new ArrayList<>(host.run("tp 30 0 0"));
        told.addAll(host.run("tick 5"));
        assertEquals(List.of("[Dev bar] You can't go more than 10 blocks from your body."), told);
        // Pulled back from x 30 to 9.5, half a block inside the 10-block limit from the body at x
        // 0.
        assertEquals(new Vec3(9.5, 0, 0), dev.position());
        // turning the range off ends spectating
        host.run("/dm spectaterange 0");
        // A range of 0 ends spectating at the next check, back at the body.
        host.run("tick 5");
        assertEquals(GameType.SURVIVAL, mode(dev));
        assertEquals(new Vec3(0, 0, 0), dev.position());
        host.run("/dm spectaterange 45");
    }

    @Test
    void spectatingEndsWhenTheBodyIsGoneOnLogoutAndAtStop() {
        ServerPlayer dev = host.player();
        host.run("tp 2 0 0");
        host.run("/initiative spectate");
        SpectateManager.body(dev).kill();
        host.run("tp 20 0 0");
        // The next check finds the body dead, ends spectating and returns Dev to where it stood,
        // not to x 20.
        host.run("tick 5");
        assertFalse(SpectateManager.isSpectating(dev));
        assertEquals(GameType.SURVIVAL, mode(dev));
        assertEquals(new Vec3(2, 0, 0), dev.position());

        host.run("as Alice");
        ServerPlayer alice = host.player();
        host.run("/initiative spectate");
        BodyEntity body = SpectateManager.body(alice);
        // Logging out ends spectating at once, without waiting for a tick.
        host.server().logout(alice);
        assertFalse(SpectateManager.isSpectating(alice));
        assertFalse(body.isAlive());

        host.run("as Dev");
        host.run("/initiative spectate");
        body = SpectateManager.body(dev);
        // Stopping ends spectating for players still in it.
        host.stop();
        assertEquals(GameType.SURVIVAL, mode(dev));
        assertFalse(body.isAlive());
        // The host is shared by the class, so it is started again and DM re-claimed.
        host = Main.start(line -> { });
        host.run("/dm claim");
    }
}
