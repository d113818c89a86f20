/*
 * Carries a player's companion data from server to client as UTF-8 JSON bytes. On arrival, it
 * parses the bytes on the queued client work and hands the resulting object to
 * CompanionClient.received. Unlike the client-to-server messages, it wraps nothing in a try block.
 */
package net.quavirex.rollforinitiative.network;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.quavirex.rollforinitiative.RollForInitiative;
import net.quavirex.rollforinitiative.client.CompanionClient;

/**
 * Server -> client: the player's companions as JSON, handed to
 * {@link CompanionClient}.
 */
@EventBusSubscriber(modid = "rollforinitiative", bus = EventBusSubscriber.Bus.MOD)
public class CompanionSyncMessage implements CustomPacketPayload {
    public static final Type<CompanionSyncMessage> TYPE =
            new Type<>(RollForInitiative.id("companions"));
    public static final StreamCodec<FriendlyByteBuf, CompanionSyncMessage> STREAM_CODEC =
            StreamCodec.ofMember(CompanionSyncMessage::write, CompanionSyncMessage::new);

    /**
     * UTF-8 encoded JSON of the companion data.
     */
    final byte[] data;

    public CompanionSyncMessage(String json) {
        this.data = json.getBytes(StandardCharsets.UTF_8);
    }

    public CompanionSyncMessage(FriendlyByteBuf buffer) {
        // Read without the explicit length argument that the client-to-server actions pass.
        this.data = buffer.readByteArray();
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeByteArray(data);
    }

    @Override
    public Type<CompanionSyncMessage> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void registerMessage(RegisterPayloadHandlersEvent event) {
        // Registered as client-bound, so the queued work parses and delivers the JSON on the
        // client side.
        event.registrar(RollForInitiative.PROTOCOL_VERSION)
                .playToClient(TYPE, STREAM_CODEC,
                        (message, ctx) -> ctx.enqueueWork(() ->
                                CompanionClient.received(JsonParser.parseString(
                                        new String(message.data, StandardCharsets.UTF_8)).getAsJsonObject())));
    }
}
