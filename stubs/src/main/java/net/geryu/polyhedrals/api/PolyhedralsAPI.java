// Part of the Polyhedrals API replacement (stubs/): throws dice that land 20 ticks later, rolled at random.
package net.geryu.polyhedrals.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PolyhedralsAPI {
    private static final Pattern TERM = Pattern.compile("([+-]?)(\\d*)d(\\d+)|([+-]?)(\\d+)");
    private static final Random RANDOM = new Random();
    private static final List<Thrown> IN_FLIGHT = new ArrayList<>();
    private static boolean ticking;

    private PolyhedralsAPI() {}

    public static RollBuilder newRoll(String expression) {
        return new RollBuilder(expression);
    }

    private record Thrown(UUID group, String expression, int[] ticksLeft) {}

    public static final class RollBuilder {
        private final String expression;

        RollBuilder(String expression) {
            this.expression = expression.replace(" ", "").toLowerCase();
        }

        public RollBuilder underhand(ServerPlayer player, InteractionHand hand) {
            return this;
        }

        public RollBuilder broadcast(BroadcastMode mode) {
            return this;
        }

        /** Throws the dice; they land in 20 ticks. */
        public UUID spawn() {
            if (!ticking) {
                NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> tick());
                ticking = true;
            }
            UUID group = UUID.randomUUID();
            IN_FLIGHT.add(new Thrown(group, expression, new int[]{20}));
            return group;
        }
    }

    private static void tick() {
        List<Thrown> landed = new ArrayList<>();
        for (Iterator<Thrown> it = IN_FLIGHT.iterator(); it.hasNext(); ) {
            Thrown t = it.next();
            if (--t.ticksLeft()[0] <= 0) {
                it.remove();
                landed.add(t);
            }
        }
        for (Thrown t : landed) {
            List<Integer> faces = new ArrayList<>();
            int total = 0;
            Matcher m = TERM.matcher(t.expression());
            while (m.find()) {
                if (m.group(3) != null) {
                    int sign = "-".equals(m.group(1)) ? -1 : 1;
                    int count = m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2));
                    for (int i = 0; i < count; i++) {
                        int face = 1 + RANDOM.nextInt(Integer.parseInt(m.group(3)));
                        faces.add(face);
                        total += sign * face;
                    }
                } else {
                    total += ("-".equals(m.group(4)) ? -1 : 1) * Integer.parseInt(m.group(5));
                }
            }
            NeoForge.EVENT_BUS.post(new PhysicalRollGroupEvent(t.group(), new PhysicalRollGroupEvent.Result(faces, total)));
        }
    }
}
