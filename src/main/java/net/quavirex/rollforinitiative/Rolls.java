package net.quavirex.rollforinitiative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.quavirex.rollforinitiative.api.RollForInitiativeApi;
import net.quavirex.rollforinitiative.compat.PolyhedralsCompat;

/**
 * Dice rolls announced in chat.
 * <p>
 * When Polyhedrals is installed, players with physical-dice mode on throw real dice and the result
 * is announced when it comes back. Everyone else gets virtual dice, announced right away.
 */
@EventBusSubscriber(modid = RollForInitiative.MODID)
public class Rolls {

    /**
     * Read once when the class loads. A mod list change needs a restart.
     */
    private static final boolean POLYHEDRALS = ModList.get().isLoaded("polyhedrals");

    /** Throws whose real result has not arrived yet, by dice group id. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * startedAt is wall-clock milliseconds, used only for the one-minute drop.
     */
    private record Pending(Batch batch, int slot, String context, String expression, long startedAt) {}

    /** One roll request: its messages go out in order so two rolls never shuffle, and the total of
     *  its first throw goes back to whoever opened it. */
    private static class Batch {
        final MinecraftServer server;
        final Component who;
        final Component[] messages;
        final boolean[] done;
        final int[] totals;
        @Nullable
        final IntConsumer onTotal;
        /**
         * The first slot not yet broadcast. Slots after it wait even if they are done.
         */
        int next = 0;

        Batch(MinecraftServer server, Component who, int size, @Nullable IntConsumer onTotal) {
            this.server = server;
            this.who = who;
            this.messages = new Component[size];
            this.done = new boolean[size];
            this.totals = new int[size];
            this.onTotal = onTotal;
        }

        void finish(int slot, @Nullable Component message, int total) {
            messages[slot] = message;
            totals[slot] = total;
            done[slot] = true;
            // Example with three slots: slot 2 finishes first and nothing is sent. Slot 0 then
            // sends only slot 0. Slot 1 then sends both 1 and 2.
            while (next < done.length && done[next]) {
                // A null message comes from a failed or dropped throw and is skipped silently. If
                // slot 0 is null, onTotal never fires.
                if (messages[next] != null) {
                    server.getPlayerList().broadcastSystemMessage(messages[next], false);
                    // The first throw's total goes back to the caller.
                    if (next == 0 && onTotal != null) onTotal.accept(totals[0]);
                }
                next++;
            }
        }
    }

    /** True when physical-dice throws can happen on this server. */
    public static boolean physicalDiceAvailable() {
        return POLYHEDRALS;
    }

    /** The name a roll goes out under: the character's name if the api provider knows one, the real
     *  in-game name otherwise. */
    public static String who(ServerPlayer player) {
        String name = RollForInitiativeApi.provider().characterName(player);
        // A null or blank character name falls back to the in-game name.
        return name == null || name.isBlank() ? player.getName().getString() : name;
    }

    /**
     * The roll's name for chat. A player's is clickable - click it to start a /tell to them - and
     * carries the player in hover, so you can tell two same-named characters apart.
     */
    public static MutableComponent whoComponent(ServerPlayer player) {
        MutableComponent name = Component.literal(who(player));
        // Fake players get no click or hover, since neither /tell nor the entity tooltip has a
        // real player behind it.
        if (!(player instanceof FakePlayer)) {
            // Uses the login name, not the character name shown, because /tell needs the login
            // name.
            String profile = player.getGameProfile().getName();
            name.withStyle(s -> s
                    .withClickEvent(new ClickEvent(
                            ClickEvent.Action.SUGGEST_COMMAND, "/tell " + profile + " "))
                    .withHoverEvent(new HoverEvent(
                            HoverEvent.Action.SHOW_ENTITY,
                            new HoverEvent.EntityTooltipInfo(
                                    EntityType.PLAYER, player.getUUID(),
                                    player.getName())))
                            .withInsertion(profile));
        }
        return name;
    }

    /**
     * Rolls one or more expressions for a player and announces them in chat.
     * With Polyhedrals installed and the player's physical-dice mode on, real dice are thrown;
     * otherwise the dice are virtual.
     * {@code onTotal} is fed the total of the first expression either way.
     */
    public static void roll(ServerPlayer player, List<String> expressions, List<String> labels, @Nullable IntConsumer onTotal) {
        roll(player, null, expressions, labels, onTotal);
    }

    /** Rolls as a given name, for sheets that aren't any one player's. With a name given, the api
     *  provider may take the roll over; everything else rolls here. */
    public static void roll(ServerPlayer player, @Nullable String whoOverride,
                            List<String> expressions, List<String> labels, @Nullable IntConsumer onTotal) {
        // A provider that returns true has handled the roll entirely, and nothing more happens
        // here.
        if (whoOverride != null
                && RollForInitiativeApi.provider().roll(player, whoOverride, expressions, labels, onTotal)) return;
        Component who = whoOverride != null
                ? Component.literal(whoOverride) : whoComponent(player);
        if (POLYHEDRALS && !(player instanceof FakePlayer)
                && InitiativeManager.player(player.getUUID()).physicalDice) {
            // With no expressions the batch has no slots. Nothing is sent and onTotal is never
            // called.
            Batch batch = new Batch(player.server, who, expressions.size(), onTotal);
            List<Integer> virtualSlots = new ArrayList<>();
            for (int i = 0; i < expressions.size(); i++) {
                String context = i < labels.size() ? labels.get(i) : "";
                String expr = Dice.normalize(expressions.get(i));
                UUID group = null;
                if (expr != null) {
                    // Any failure from Polyhedrals, or a null from normalize, sends that slot to
                    // virtual dice instead of losing it.
                    try { group = PolyhedralsCompat.throwDice(player, expr); }
                    catch (Throwable t) { RollForInitiative.LOGGER.warn("Polyhedrals couldn't throw {}", expr, t); }
                }
                if (group != null) {
                    PENDING.put(group, new Pending(batch, i, context, expr, System.currentTimeMillis()));
                } else {
                    virtualSlots.add(i);
                }
            }
            // Virtual slots finish only after every physical throw is registered.
            for (int i : virtualSlots) {
                // Rolls the raw expression, not the normalized one.
                Dice.Result r = Dice.roll(expressions.get(i));
                String context = i < labels.size() ? labels.get(i) : "";
                Component message = r == null ? null
                        : who.copy().append(" rolled a " + r.pretty() + (context.isEmpty() ? "" : " (" + context + ")"));
                // A failed virtual roll still finishes its slot, with no message and total 0, so
                // later slots are not held back.
                batch.finish(i, message, r == null ? 0 : r.total());
            }
            // Only the virtual rolls play the dice sound here.
            if (!virtualSlots.isEmpty()) playDiceSound(player);
            return;
        }
        rollVirtual(player, who, expressions, labels, onTotal);
    }

    private static void playDiceSound(ServerPlayer player) {
        player.level().playSound(null, player.blockPosition(),
                RollForInitiative.DICE_SOUND.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
    }

    /** Rolls everything at once and says so right away. */
    private static void rollVirtual(ServerPlayer player, Component who, List<String> expressions, List<String> labels, @Nullable IntConsumer onTotal) {
        List<String> printed = new ArrayList<>();
        // Here onTotal gets the first roll that worked, not necessarily expression 0. The physical
        // path only reports slot 0.
        Integer firstTotal = null;
        for (int i = 0; i < expressions.size(); i++) {
            Dice.Result r = Dice.roll(expressions.get(i));
            if (r == null) continue;
            if (firstTotal == null) firstTotal = r.total();
            String context = i < labels.size() ? labels.get(i) : "";
            printed.add(r.pretty() + (context.isEmpty() ? "" : " (" + context + ")"));
        }
        // If every expression fails, one error line goes to all players.
        Component message = printed.isEmpty()
                ? Component.literal("A roll didn't work: check the expression (like 1d20+5 or 2d6+3).")
                : who.copy().append(" rolled a " + String.join(" and ", printed));
        player.server.getPlayerList().broadcastSystemMessage(message, false);
        playDiceSound(player);
        if (onTotal != null && firstTotal != null) onTotal.accept(firstTotal);
    }

    /** Every physical throw ends here, from Polyhedrals' callback. Anything we don't recognize
     *  belongs to something else and is not ours to touch. */
    public static void physicalResult(UUID group, List<Integer> rolls, int total) {
        // The entry is removed first, so a repeated or late result for the same group, including
        // one after the timeout, is ignored.
        Pending p = PENDING.remove(group);
        if (p == null) return;

        // Total in bold, then the expression and the faces rolled.
        MutableComponent msg = p.batch.who.copy().append(" rolled ")
                .append(Component.literal(String.valueOf(total)).withStyle(ChatFormatting.BOLD));
        msg.append(Component.literal(" (" + p.expression + ": " + rolls + ")")
                .withStyle(ChatFormatting.GRAY));
        if (!p.context.isEmpty()) msg.append(Component.literal(" - " + p.context));
        // A lone d20 with only flat modifiers can crit or fumble.
        if (rolls.size() == 1 && p.expression.matches("1?d20([+-].*)?")
                && !p.expression.substring(p.expression.indexOf("d20") + 3).contains("d")) {
            if (rolls.get(0) == 20) msg.append(Component.literal(" Critical!")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            else if (rolls.get(0) == 1) msg.append(Component.literal(" Critical fail!")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        }
        p.batch.finish(p.slot, msg, total);
    }

    /** Throws with no result after a minute are dropped, and their slot finishes without a message. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        long now = System.currentTimeMillis();
        // finish never touches PENDING, so removing through the values view while finishing is
        // safe from concurrent modification. A dropped slot releases the slots behind it.
        PENDING.values().removeIf(p -> {
            if (now - p.startedAt > 60_000L) {
                p.batch.finish(p.slot, null, 0);
                return true;
            }
            return false;
        });
    }
}
