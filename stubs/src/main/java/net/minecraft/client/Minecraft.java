// Part of the host stand-in (stubs/): the one client: its player, level view, screen, HUD layers, keys and frames.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /**
     * The GUI is a fixed 480 by 270 here; the real client takes its GUI size from the scaled
     * window.
     */
    public static final int WIDTH = 480, HEIGHT = 270;
    private static final Minecraft INSTANCE = new Minecraft();

    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    /** Key mappings and HUD layers, as registered by mods. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final Map<ResourceLocation, LayeredDraw.Layer> guiLayers = new LinkedHashMap<>();
    @Nullable private ClientPacketListener connection;
    @Nullable private ServerPlayer serverPlayer;
    private List<String> hudText = List.of();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Binds the client to a player of the integrated server. */
    public void bind(ServerPlayer player) {
        serverPlayer = player;
        level = new ClientLevel(player.serverLevel());
        this.player = new LocalPlayer(level, player);
        connection = new ClientPacketListener(player.server);
        player.server.setLocalPlayer(player);
    }

    /** The server side of the bound player. */
    @Nullable
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /**
     * A null screen simply closes here, where the real client opens the title screen instead while
     * no level is loaded.
     */
    public void setScreen(@Nullable Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, WIDTH, HEIGHT);
    }

    public SoundManager getSoundManager() { return soundManager; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    @Nullable public ClientPacketListener getConnection() { return connection; }

    /** ClientTickEvent.Post, and the open screen's tick. */
    public void tick() {
        if (player != null) player.sync();
        // Only ClientTickEvent.Post is posted; the real client also posts ClientTickEvent.Pre
        // before its tick work.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (screen != null) screen.tick();
    }

    /** One frame: the HUD layers, the level's overlay stage, then the open screen. */
    public void renderFrame() {
        if (player == null) return;
        player.sync();
        GuiGraphics hud = new GuiGraphics(WIDTH);
        if (!options.hideGui) guiLayers.values().forEach(layer -> layer.render(hud, 1.0f));
        hudText = hud.text();
        font.drawnInWorld.clear();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                new PoseStack(), new Camera(player.position().add(0, player.getEyeHeight(), 0))));
        if (screen != null) screen.renderFrame();
    }

    /** The text the last frame's HUD layers drew. */
    public List<String> hudText() {
        return hudText;
    }
}
