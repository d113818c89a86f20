// Part of the host stand-in (stubs/): sends payloads, encoded and decoded through their codecs; only the local player has a client.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class PacketDistributor {
    /**
     * Handlers run inside this call, before it returns, unlike NeoForge, which sends the payload
     * over the connection.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        deliver(payload, PacketFlow.CLIENTBOUND, player);
        for (CustomPacketPayload p : more) deliver(p, PacketFlow.CLIENTBOUND, player);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        deliver(payload, PacketFlow.SERVERBOUND, null);
        for (CustomPacketPayload p : more) deliver(p, PacketFlow.SERVERBOUND, null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, PacketFlow flow, ServerPlayer to) {
        PayloadRegistrar.Registration<T> reg = (PayloadRegistrar.Registration<T>) PayloadRegistrar.REGISTERED.get(payload.type().id());
        if (reg == null || !(flow.isServerbound() ? reg.toServer() : reg.toClient()))
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " can't be sent " + flow);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        reg.codec().encode(buf, (T) payload);
        Minecraft mc = Minecraft.getInstance();
        // The one client: the server sees it as its local player, the client as its LocalPlayer.
        Player receiver = flow.isServerbound() ? mc.serverPlayer() : mc.player;
        // Any other player gets nothing, where NeoForge would send to that player's connection.
        if (receiver == null || (to != null && to != mc.serverPlayer())) return; // no client there: dropped
        T decoded = reg.codec().decode(buf);
        reg.handler().handle(decoded, new IPayloadContext() {
            @Override
            public Player player() { return receiver; }

            @Override
            public PacketFlow flow() { return flow; }
        });
    }
}
