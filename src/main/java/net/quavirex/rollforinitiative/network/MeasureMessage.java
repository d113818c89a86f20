/*
 * Relays a measurement, carried as a JSON object string, from one player to the other players
 * nearby. A client sends the payload to the server, which parses it, stamps the sender's UUID and
 * display name into it, and forwards a new payload to every other player in the sender's level
 * within 96 blocks. Receiving clients parse the forwarded JSON and hand it to
 * MeasureClient.shared. One bidirectional registration serves both legs, and the handler picks the
 * leg from the packet flow.
 */
package net.quavirex.rollforinitiative.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.quavirex.rollforinitiative.RollForInitiative;
import net.quavirex.rollforinitiative.Rolls;
import net.quavirex.rollforinitiative.client.MeasureClient;

@EventBusSubscriber(modid = "rollforinitiative", bus = EventBusSubscriber.Bus.MOD)
public class MeasureMessage implements CustomPacketPayload {

    public static final Type<MeasureMessage> TYPE = new Type<>(RollForInitiative.id("measure"));

    public static final StreamCodec<FriendlyByteBuf, MeasureMessage> STREAM_CODEC = StreamCodec.ofMember(
            MeasureMessage::write, MeasureMessage::new);

    /**
     * Relay radius in blocks. It is compared as a square (96 * 96 = 9216) against squared
     * distance, so no square root is taken.
     */
    private static final double RANGE = 96.0;

    final String json;

    public MeasureMessage(String json) {
        this.json = json;
    }

    public MeasureMessage(FriendlyByteBuf b) {
        // Decoding and encoding both cap the string at 4096 characters, so longer JSON cannot be
        // sent in either direction.
        json = b.readUtf(4096);
    }

    public void write(FriendlyByteBuf b) {
        b.writeUtf(json, 4096);
    }

    @Override
    public Type<MeasureMessage> type() {
        return TYPE;
    }

    private static void toServer(MeasureMessage m, IPayloadContext c) {
        c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer sender) {
                JsonObject o;
                try {
                    // Input that is not valid JSON, or whose root is not an object, is dropped
                    // here and nothing is relayed.
                    o = JsonParser.parseString(m.json).getAsJsonObject();
                } catch (Exception x) {
                    return;
                }
                // stamp the sender so receivers know whose measurement it is
                o.addProperty("owner", sender.getStringUUID());
                o.addProperty("ownerName", Rolls.who(sender));
                MeasureMessage out = new MeasureMessage(o.toString());
                // Only players in the sender's own level are checked, and the sender is skipped so
                // it does not receive its own measurement back.
                for (ServerPlayer p : sender.serverLevel().players())
                    if (p != sender && p.distanceToSqr(sender) < RANGE * RANGE)
                        PacketDistributor.sendToPlayer(p, out);
            }
        });
    }

    private static void toClient(MeasureMessage m, IPayloadContext c) {
        // The parsing and the hand-off are queued with enqueueWork, so they run on the main
        // thread, as on the server leg.
        c.enqueueWork(() -> MeasureClient.shared(JsonParser.parseString(m.json).getAsJsonObject()));
    }

    @SubscribeEvent
    public static void registerMessage(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(RollForInitiative.PROTOCOL_VERSION);
        registrar.playBidirectional(TYPE, STREAM_CODEC,
                (message, c) -> {
                    if (c.flow().isServerbound()) toServer(message, c);
                    else toClient(message, c);
                });
    }
}
