/*
 * Carries a DM-tool action from client to server as UTF-8 JSON bytes, with the payload capped at
 * 64 KiB on decode. The handler queues work that checks the sender is a ServerPlayer, parses the
 * bytes into a JSON object and passes it whole to DmManager.handle. The meaning of the JSON's
 * fields is left entirely to DmManager.handle. Any exception from parsing or handling is caught
 * and logged with the sender's name.
 */
package net.quavirex.rollforinitiative.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.quavirex.rollforinitiative.DmManager;
import net.quavirex.rollforinitiative.RollForInitiative;

/**
 * A DM-tool action, client -> server, as JSON; {@link DmManager} handles it.
 */
@EventBusSubscriber(modid = "rollforinitiative", bus = EventBusSubscriber.Bus.MOD)
public class DmActionMessage implements CustomPacketPayload {
    public static final Type<DmActionMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("rollforinitiative", "dm_action"));
    public static final StreamCodec<FriendlyByteBuf, DmActionMessage> STREAM_CODEC =
            StreamCodec.ofMember(DmActionMessage::write, DmActionMessage::new);

    /**
     * UTF-8 encoded JSON of one DM action.
     */
    byte[] data;

    /** Client -> server. */
    public DmActionMessage(String json) {
        this.data = json.getBytes(StandardCharsets.UTF_8);
    }

    public DmActionMessage(FriendlyByteBuf buffer) {
        // Same 64 KiB ceiling on the byte array as companion actions.
        this.data = buffer.readByteArray(65536);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeByteArray(data);
    }

    @Override
    public Type<DmActionMessage> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void registerMessage(RegisterPayloadHandlersEvent event) {
        event.registrar(RollForInitiative.PROTOCOL_VERSION)
                .playToServer(TYPE, STREAM_CODEC, DmActionMessage::handler);
    }

    /**
     * Queues the work through the payload context rather than running it directly in the network
     * callback.
     */
    public static void handler(DmActionMessage message, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                // Malformed JSON, a non-object root, or a failure inside DmManager.handle is
                // logged here instead of propagating.
                try {
                    JsonObject o = JsonParser.parseString(
                            new String(message.data, StandardCharsets.UTF_8)).getAsJsonObject();
                    DmManager.handle(serverPlayer, o);
                } catch (Exception e) {
                    RollForInitiative.LOGGER.warn("Bad DM action from {}",
                            serverPlayer.getName().getString(), e);
                }
            }
        });
    }
}
