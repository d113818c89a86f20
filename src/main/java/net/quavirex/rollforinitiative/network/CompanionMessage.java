/*
 * Carries one companion-sheet action from client to server as UTF-8 JSON bytes. On arrival, the
 * registered handler queues work that decodes and parses the JSON. It then passes the resulting
 * object to handle(), which dispatches on its "action" field to CompanionManager. Each action
 * reads its own extra fields, such as "value", "amount", "list" or "index". Any exception from
 * parsing or from a handler is caught and logged with the sender's name, so a malformed action
 * never reaches the network layer.
 */
package net.quavirex.rollforinitiative.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.quavirex.rollforinitiative.CompanionManager;
import net.quavirex.rollforinitiative.RollForInitiative;
import net.quavirex.rollforinitiative.SrdMonsters;

/**
 * A companion-sheet action (summon / dismiss / remove / follow / hp / roll / ...).
 * Each action is self-describing JSON, so the payload is just that JSON wrapped in
 * bytes rather than one fixed struct per action.
 */
@EventBusSubscriber(modid = "rollforinitiative", bus = EventBusSubscriber.Bus.MOD)
public class CompanionMessage implements CustomPacketPayload {
    public static final Type<CompanionMessage> TYPE =
            new Type<>(RollForInitiative.id("companion_action"));
    /**
     * Encodes through write() and decodes through the buffer constructor.
     */
    public static final StreamCodec<FriendlyByteBuf, CompanionMessage> STREAM_CODEC =
            StreamCodec.ofMember(CompanionMessage::write, CompanionMessage::new);

    /**
     * Raw UTF-8 bytes of the action JSON, kept as bytes from construction until the server handler
     * decodes them.
     */
    final byte[] data;

    /** Client -> server: one action as JSON. */
    public CompanionMessage(String json) {
        this.data = json.getBytes(StandardCharsets.UTF_8);
    }

    public CompanionMessage(FriendlyByteBuf buffer) {
        this.data = buffer.readByteArray(65536); // caps an action's JSON at 64 KiB
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeByteArray(data);
    }

    @Override
    public Type<CompanionMessage> type() {
        return TYPE;
    }

    /**
     * Runs on the queued work after parsing. Fields that an action needs but that are missing or
     * of the wrong type throw, and the exception is caught and logged by the handler in
     * registerMessage.
     */
    private static void handle(ServerPlayer player, JsonObject o) {
        // Actions without an "id" get the empty string rather than null.
        String id = o.has("id") ? o.get("id").getAsString() : "";
        // A missing "action" key makes get() return null, which throws here and ends up in the
        // logged catch.
        switch (o.get("action").getAsString()) {
            case "summon" -> CompanionManager.summon(player, id);
            case "dismiss" -> CompanionManager.dismiss(player, id, true);
            case "remove" -> CompanionManager.remove(player, id);
            case "follow" -> CompanionManager.setFollow(player, id, o.get("value").getAsBoolean());
            case "hp" -> CompanionManager.changeHp(player, id, o.get("amount").getAsInt());
            case "select" -> CompanionManager.select(player, id);
            case "turn" -> CompanionManager.setTurn(player, id, o.get("value").getAsString());
            case "attack" -> CompanionManager.setAttack(player, id, o.get("value").getAsString());
            case "roll" -> CompanionManager.roll(player, id, o.get("list").getAsString(),
                    o.get("index").getAsInt(), o.get("part").getAsString(), null, null, null);
            case "check" -> CompanionManager.check(player, id, o.get("kind").getAsString(), o.get("key").getAsString());
            case "describe" -> CompanionManager.describe(player, id, o.get("list").getAsString(), o.get("index").getAsInt());
            case "add" -> {
                var monster = SrdMonsters.find(o.get("monster").getAsString());
                // An unknown monster name, or a player for whom canAdd is false, makes the request
                // do nothing.
                if (monster != null && CompanionManager.canAdd(player)) {
                    // "mob" is optional and is passed as null when absent.
                    CompanionManager.add(player, monster, o.has("mob") ? o.get("mob").getAsString() : null, null);
                }
            }
            case "adopt" -> {
                // Give an existing mob within 12 blocks the SRD stat block.
                var monster = SrdMonsters.find(o.get("monster").getAsString());
                if (monster != null) {
                    // Looks up the entity by network id in the player's own level. An absent id
                    // yields a value that fails the Mob check below.
                    var mob = player.level().getEntity(o.get("entity").getAsInt());
                    // 144.0 is 12 squared, so this is a strict distance under 12 blocks: a mob 10
                    // blocks away (100) qualifies, one exactly 12 blocks away (144) does not.
                    if (mob instanceof Mob m && m.distanceToSqr(player) < 144.0) {
                        CompanionManager.adopt(player, m, monster);
                    }
                }
            }
            // Unrecognised action names are ignored.
            default -> { }
        }
    }

    @SubscribeEvent
    public static void registerMessage(RegisterPayloadHandlersEvent event) {
        event.registrar(RollForInitiative.PROTOCOL_VERSION)
                .playToServer(TYPE, STREAM_CODEC,
                        (message, ctx) -> ctx.enqueueWork(() -> {
                            Player player = ctx.player();
                            // Only acts when the context player is a ServerPlayer; otherwise the
                            // message is dropped.
                            if (player instanceof ServerPlayer sp) {
                                try {
                                    handle(sp, JsonParser.parseString(
                                            new String(message.data, StandardCharsets.UTF_8)).getAsJsonObject());
                                } catch (Exception e) {
                                    RollForInitiative.LOGGER.warn("Bad companion action from {}", sp.getName().getString(), e);
                                }
                            }
                        }));
    }
}
