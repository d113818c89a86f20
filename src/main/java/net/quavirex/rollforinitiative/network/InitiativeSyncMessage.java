/*
 * Sends the client its copy of the initiative state from the server as JSON bytes. Unlike the
 * other senders, the caller passes bytes that are already encoded, and they go out unchanged. On
 * arrival, the queued work decodes them, parses a JSON object and passes it to
 * InitiativeClient.update.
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
import net.quavirex.rollforinitiative.client.InitiativeClient;

/**
 * Server -> client: sends the client its own copy of the initiative state
 * as JSON bytes.
 */
@EventBusSubscriber(modid = "rollforinitiative", bus = EventBusSubscriber.Bus.MOD)
public class InitiativeSyncMessage implements CustomPacketPayload {
    public static final Type<InitiativeSyncMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("rollforinitiative", "initiative_sync"));
    public static final StreamCodec<FriendlyByteBuf, InitiativeSyncMessage> STREAM_CODEC =
            StreamCodec.ofMember(InitiativeSyncMessage::write, InitiativeSyncMessage::new);

    /**
     * JSON bytes exactly as the caller supplied them; the class does no encoding of its own.
     */
    byte[] data;

    public InitiativeSyncMessage(byte[] data) {
        // Stores the caller's array as given.
        this.data = data;
    }

    public InitiativeSyncMessage(FriendlyByteBuf buffer) {
        this.data = buffer.readByteArray();
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeByteArray(data);
    }

    @Override
    public Type<InitiativeSyncMessage> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void registerMessage(RegisterPayloadHandlersEvent event) {
        event.registrar(RollForInitiative.PROTOCOL_VERSION)
                .playToClient(TYPE, STREAM_CODEC, InitiativeSyncMessage::handler);
    }

    public static void handler(InitiativeSyncMessage message, IPayloadContext context) {
        // The bytes are turned into text with the JVM default charset, because no charset argument
        // is passed, and the JSON must have an object at its root.
        context.enqueueWork(() ->
                InitiativeClient.update(JsonParser.parseString(new String(message.data)).getAsJsonObject()));
    }
}
