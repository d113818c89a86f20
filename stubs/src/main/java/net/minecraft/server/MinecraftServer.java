// Part of the host stand-in (stubs/): the integrated server: one flat overworld, players, commands, ticks and the output of what players are told.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    public static final Logger LOGGER = LogManager.getLogger(MinecraftServer.class);
    private final Path gameDir;
    private final Consumer<String> output;
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Map<UUID, String> lastBar = new HashMap<>();
    @Nullable private ServerPlayer localPlayer;
    private int tickCount;

    public MinecraftServer(Path gameDir, Consumer<String> output) {
        this.gameDir = gameDir;
        this.output = output;
    }

    /** Registers the commands and says the server has started. */
    public void start() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
    }

    public Path getWorldPath(LevelResource resource) {
        return gameDir.resolve("world").resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public ServerLevel overworld() { return overworld; }
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public int getTickCount() { return tickCount; }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        // Only the overworld exists, so any other dimension key gives null.
        return key.equals(Level.OVERWORLD) ? overworld : null;
    }

    /** Queues a task for the end of the tick. */
    public void execute(Runnable task) {
        // Always queued here, while Minecraft runs the task at once when called on the server
        // thread.
        tasks.add(task);
    }

    /** Logs a player in at 0 0 0 with the given permission level; {@code connect} runs before PlayerLoggedInEvent. */
    public ServerPlayer login(String name, int permission, Consumer<ServerPlayer> connect) {
        ServerPlayer player = new ServerPlayer(this, overworld,
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
        player.setPermissionLevel(permission);
        player.moveTo(0, 0, 0, 0, 0);
        playerList.getPlayers().add(player);
        overworld.addFreshEntity(player);
        connect.accept(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void logout(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.getPlayers().remove(player);
        overworld.removePlayer(player);
    }

    /** The player the one client is bound to. */
    public void setLocalPlayer(@Nullable ServerPlayer player) { localPlayer = player; }

    /** Entities tick, ServerTickEvent.Post, then the queued tasks. */
    public void tickServer() {
        // No ServerTickEvent.Pre is posted, unlike NeoForge, which posts it before the levels
        // tick.
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        for (int n = tasks.size(); n > 0 && !tasks.isEmpty(); n--)
            tasks.poll().run();
        tickCount++;
    }

    /** A message reaches a player: printed, and for the local player handed to the client as well. */
    public void deliver(ServerPlayer player, Component message, boolean actionBar) {
        print(player.getGameProfile().getName(), message.getString(), actionBar);
        if (player == localPlayer)
            NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(message, actionBar));
    }

    /** "[NAME] text", or "[NAME bar] text" for an action-bar line that differs from the last one. */
    public void print(String name, String text, boolean actionBar) {
        String plain = text.replaceAll("\u00a7.", "");
        if (actionBar) {
            UUID key = UUID.nameUUIDFromBytes(name.getBytes());
            if (plain.equals(lastBar.put(key, plain))) return;
        }
        output.accept("[" + name + (actionBar ? " bar] " : "] ") + plain);
    }

    public void print(String line) {
        output.accept(line);
    }
}
