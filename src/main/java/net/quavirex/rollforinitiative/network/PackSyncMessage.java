/*
 * Carries the server's custom monster definitions to a client as a GZIP-compressed byte array, and
 * is registered for the server-to-client direction only. Decoding keeps the bytes as they are.
 * Decompression and JSON parsing happen later inside the handler, on the main thread. Only the
 * "monsters" array of the decoded root object is read, and its elements are passed on as a list.
 */
package net.quavirex.rollforinitiative.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.quavirex.rollforinitiative.RollForInitiative;
import net.quavirex.rollforinitiative.SrdMonsters;

/** Servidor -> cliente: envia las monster packs custom como JSON comprimido (GZIP);
 *  el cliente lo carga en {@link SrdMonsters#setCustom}. */
@EventBusSubscriber(modid = "rollforinitiative", bus = EventBusSubscriber.Bus.MOD)
public class PackSyncMessage implements CustomPacketPayload {

    public static final Type<PackSyncMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("rollforinitiative", "packs"));

    public static final StreamCodec<FriendlyByteBuf, PackSyncMessage> STREAM_CODEC =
            StreamCodec.ofMember(PackSyncMessage::write, PackSyncMessage::new);

    /**
     * Holds GZIP-compressed UTF-8 JSON whose root object may hold a "monsters" array.
     */
    byte[] data;

    public PackSyncMessage(byte[] data) {
        this.data = data;
    }

    public PackSyncMessage(FriendlyByteBuf b) {
        // Reads the bytes back using the length prefix written by writeByteArray. The bytes are
        // not decompressed here.
        this.data = b.readByteArray(Integer.MAX_VALUE);
    }

    public void write(FriendlyByteBuf b) {
        b.writeByteArray(data);
    }

    @Override
    public Type<PackSyncMessage> type() {
        return TYPE;
    }

    /**
     * Collects the array under key as JSON objects. A missing key gives an empty list rather than
     * an error, so a root without "monsters" still reaches setCustom, with an empty list.
     */
    private static List<JsonObject> list(JsonObject root, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (root.has(key))
            for (var e : root.getAsJsonArray(key))
                out.add(e.getAsJsonObject());
        return out;
    }

    public static void handler(PackSyncMessage message, IPayloadContext context) {
        context.enqueueWork(() -> {
            JsonObject root;
            // The try-with-resources block closes the GZIP stream. A corrupt or non-GZIP payload
            // raises IOException, which is logged, and setCustom is then not called.
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(message.data))) {
                root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                RollForInitiative.LOGGER.error("Couldn't read the server's monster packs", e);
                return;
            }
            // Any other keys of the root object are ignored.
            SrdMonsters.setCustom(list(root, "monsters"));
        });
    }

    @SubscribeEvent
    public static void registerMessage(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(RollForInitiative.PROTOCOL_VERSION);
        registrar.playToClient(TYPE, STREAM_CODEC, (message, context) -> handler(message, context));
    }
}
