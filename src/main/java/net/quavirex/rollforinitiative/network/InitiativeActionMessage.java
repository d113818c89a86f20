/*
 * Sends a single short command word from client to server and maps it to an initiative, DM or
 * spectate call. The word is read and written with a 32-character limit. The handler queues work
 * that checks the sender is a ServerPlayer and switches on the word. "next" and "prev" advance the
 * turn by +1 and -1, "roll" calls InitiativeManager.rollInitiative with a null second argument,
 * and unknown words are ignored. Unlike the JSON messages, it carries no parameters beyond the
 * word itself.
 */
package net.quavirex.rollforinitiative.network;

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
import net.quavirex.rollforinitiative.InitiativeManager;
import net.quavirex.rollforinitiative.RollForInitiative;
import net.quavirex.rollforinitiative.SpectateManager;

/**
 * Sent from the client when the local player performs an initiative action
 * (start / end / next / prev / roll), a DM action (claim / release / screen)
 * or toggles spectating.
 */
@EventBusSubscriber(modid = "rollforinitiative", bus = EventBusSubscriber.Bus.MOD)
public class InitiativeActionMessage implements CustomPacketPayload {
    public static final Type<InitiativeActionMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("rollforinitiative", "initiative_action"));
    public static final StreamCodec<FriendlyByteBuf, InitiativeActionMessage> STREAM_CODEC =
            StreamCodec.ofMember(InitiativeActionMessage::write, InitiativeActionMessage::new);

    /**
     * The command word, for example "start", "next" or "dmclaim".
     */
    String action;

    public InitiativeActionMessage(String action) {
        this.action = action;
    }

    public InitiativeActionMessage(FriendlyByteBuf buffer) {
        // Caps the string at 32 characters, matching write(). The longest word the handler accepts
        // is "dmrelease", at 9.
        this.action = buffer.readUtf(32);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeUtf(this.action, 32);
    }

    @Override
    public Type<InitiativeActionMessage> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void registerMessage(RegisterPayloadHandlersEvent event) {
        event.registrar(RollForInitiative.PROTOCOL_VERSION)
                .playToServer(TYPE, STREAM_CODEC, InitiativeActionMessage::handler);
    }

    public static void handler(InitiativeActionMessage message, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                // Matched as an exact, case-sensitive string; anything else falls through to the
                // empty default.
                switch (message.action) {
                    case "start" -> InitiativeManager.start(serverPlayer);
                    case "end" -> InitiativeManager.end(serverPlayer);
                    // "next" and "prev" both go through advance, with a step of +1 or -1.
                    case "next" -> InitiativeManager.advance(serverPlayer, 1);
                    case "prev" -> InitiativeManager.advance(serverPlayer, -1);
                    case "roll" -> InitiativeManager.rollInitiative(serverPlayer, null);
                    case "dmclaim" -> DmManager.claim(serverPlayer);
                    case "dmrelease" -> DmManager.release(serverPlayer);
                    case "dmscreen" -> DmManager.openScreen(serverPlayer);
                    case "spectate" -> SpectateManager.toggle(serverPlayer);
                    default -> { }
                }
            }
        });
    }
}
