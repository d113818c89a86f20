/*
 * Sends the data for the DM screen from server to client as a single JSON string. Encoding writes
 * the string with writeUtf, and decoding reads it back with readUtf. On the client, the queued
 * work parses the string and calls DmClient.open with the resulting object.
 */
package net.quavirex.rollforinitiative.network;

import com.google.gson.JsonParser;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.quavirex.rollforinitiative.RollForInitiative;
import net.quavirex.rollforinitiative.client.DmClient;

/**
 * Server -> client: opens the DM screen via {@link DmClient} with the JSON
 * carried in a single String field.
 */
@EventBusSubscriber(modid = "rollforinitiative", bus = EventBusSubscriber.Bus.MOD)
public class DmOpenMessage implements CustomPacketPayload {
    public static final Type<DmOpenMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("rollforinitiative", "dm_open"));
    public static final StreamCodec<FriendlyByteBuf, DmOpenMessage> STREAM_CODEC =
            StreamCodec.ofMember(DmOpenMessage::write, DmOpenMessage::new);

    /**
     * The JSON text itself, written as a length-prefixed UTF-8 string rather than as a raw byte
     * array.
     */
    String json;

    public DmOpenMessage(String json) {
        this.json = json;
    }

    public DmOpenMessage(FriendlyByteBuf buffer) {
        // readUtf with no argument applies FriendlyByteBuf's default maximum string length.
        this.json = buffer.readUtf();
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeUtf(this.json);
    }

    @Override
    public Type<DmOpenMessage> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void registerMessage(RegisterPayloadHandlersEvent event) {
        event.registrar(RollForInitiative.PROTOCOL_VERSION)
                .playToClient(TYPE, STREAM_CODEC, DmOpenMessage::handler);
    }

    /**
     * Parses on the queued work, so a string whose root is not a JSON object throws there.
     */
    public static void handler(DmOpenMessage message, IPayloadContext context) {
        context.enqueueWork(() ->
                DmClient.open(JsonParser.parseString(message.json).getAsJsonObject()));
    }
}
