package net.quavirex.rollforinitiative.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.quavirex.rollforinitiative.RollForInitiative;
import net.quavirex.rollforinitiative.network.InitiativeActionMessage;
import org.lwjgl.glfw.GLFW;

/**
 * Spectate mode, client side: the key asks the server to toggle it, {@link BodyRenderer}
 * registers here, and the accessors tell which entity stands in for the player —
 * {@linkplain #myBody the body entity} if one is known, or {@linkplain #standIn} the player
 * otherwise.
 */
@EventBusSubscriber(modid = "rollforinitiative", value = Dist.CLIENT)
public final class SpectateClient {
    /**
     * Bound to B by default.
     */
    public static final KeyMapping SPECTATE_KEY = new KeyMapping(
            "key.rollforinitiative.spectate", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B, "key.categories.rollforinitiative");

    private SpectateClient() {}

    @EventBusSubscriber(modid = "rollforinitiative", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static class ModEvents {
        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(SPECTATE_KEY);
        }

        @SubscribeEvent
        public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // The spectate body entity gets its renderer here, on the mod bus.
            event.registerEntityRenderer(RollForInitiative.BODY.get(), BodyRenderer::new);
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // Each press sends one toggle request to the server. Presses made outside a world are
        // drained and dropped.
        while (SPECTATE_KEY.consumeClick()) {
            if (Minecraft.getInstance().player != null) {
                PacketDistributor.sendToServer(new InitiativeActionMessage("spectate"));
            }
        }
    }

    /** My spectate body entity, in-world, if spawned and loaded. */
    @Nullable
    public static Entity myBody() {
        Minecraft mc = Minecraft.getInstance();
        JsonObject state = InitiativeClient.state();
        // The body id comes from the "myBody" key of the initiative state. This is null with no
        // level, no id, or when that entity is not loaded on this client.
        return mc.level != null && state.has("myBody")
                ? mc.level.getEntity(state.get("myBody").getAsInt()) : null;
    }

    /** The spectate body if there is one, otherwise the player. */
    public static Entity standIn() {
        Entity body = myBody();
        // Falls back to the player, which can itself be null outside a world.
        return body != null ? body : Minecraft.getInstance().player;
    }
}
