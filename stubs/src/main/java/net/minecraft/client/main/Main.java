// Part of the host stand-in (stubs/): the console host. It does what Minecraft and NeoForge do for the mod,
// then reads console lines (see README.md) until "quit" or the end of input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public class Main {
    private static final double REACH = 5.0;
    private static boolean modLoaded;
    /** What the mods put in the creative tools tab. */
    public static final List<ItemStack> TOOLS_TAB = new ArrayList<>();

    private final MinecraftServer server;
    private final Minecraft mc = Minecraft.getInstance();
    private final List<String> printed = new ArrayList<>();
    private ServerPlayer player;

    private Main(Consumer<String> output) {
        server = new MinecraftServer(FMLPaths.GAMEDIR.get(), line -> {
            printed.add(line);
            output.accept(line);
        });
    }

    /**
     * The game's own Main parses launch options and opens the game; this one ignores its arguments
     * and runs console lines from standard input.
     */
    public static void main(String[] args) throws IOException {
        Main host = start(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            if (!line.isBlank()) host.run(line.trim());
        }
        host.stop();
    }

    /** Loads the mod (once per process), starts the server and logs in the local player, Dev. */
    public static Main start(Consumer<String> output) {
        if (!modLoaded) {
            loadMod();
            modLoaded = true;
        }
        Main host = new Main(output);
        host.server.start();
        host.player = host.login("Dev", 4, true);
        host.server.tickServer();
        return host;
    }

    public MinecraftServer server() { return server; }
    public ServerPlayer player() { return player; }

    public void stop() {
        server.stop();
    }

    private ServerPlayer login(String name, int permission, boolean local) {
        return server.login(name, permission, p -> {
            if (local) mc.bind(p);
        });
    }

    // --- the mod loader's part ---

    private static void loadMod() {
        EntityType.PLAYER.getClass(); // the vanilla entity types register themselves
        try {
            IEventBus modBus = BusBuilder.builder().build();
            List<Class<?>> mods = new ArrayList<>();
            for (URL toml : Collections.list(Main.class.getClassLoader().getResources("META-INF/neoforge.mods.toml")))
                scanMod(toml, modBus, mods);
            if (mods.isEmpty()) throw new IllegalStateException("No @Mod found by META-INF/neoforge.mods.toml on the class path");
            // Only a constructor taking just an IEventBus is used; NeoForge also accepts mod
            // constructors that take the ModContainer or Dist.
            for (Class<?> c : mods) c.getConstructor(IEventBus.class).newInstance(modBus);
            // A single RegisterEvent is posted for all registries, where NeoForge posts one per
            // registry.
            modBus.post(new RegisterEvent());
            modBus.post(new EntityAttributeCreationEvent(new HashMap<>()));
            modBus.post(new RegisterPayloadHandlersEvent());
            Minecraft mc = Minecraft.getInstance();
            modBus.post(new RegisterKeyMappingsEvent(mc.keyMappings));
            modBus.post(new RegisterGuiLayersEvent(mc.guiLayers));
            modBus.post(new EntityRenderersEvent.RegisterRenderers(mc.getEntityRenderDispatcher()));
            modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.TOOLS_AND_UTILITIES, TOOLS_TAB));
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't load the mod", e);
        }
    }

    /** Registers the subscribers of the mod that this mods.toml describes and collects its @Mod classes. */
    private static void scanMod(URL toml, IEventBus modBus, List<Class<?>> mods) throws Exception {
        // Only the first modId in the file is read; FML parses the whole TOML, which may declare
        // several mods.
        Matcher modIdMatcher = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8));
        if (!modIdMatcher.find()) throw new IllegalStateException("No modId in " + toml);
        String modId = modIdMatcher.group(1);
        ModList.get().add(modId);
        Path root = toml.getProtocol().equals("jar")
                ? FileSystems.newFileSystem(Path.of(toml.getPath().substring(5, toml.getPath().indexOf('!')))).getPath("/")
                : Path.of(toml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> c = Class.forName(name, false, Main.class.getClassLoader());
                EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                // The annotation's Dist filter is not checked, so subscribers for either side are
                // registered; NeoForge skips those not meant for the running side.
                if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId)))
                    (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) mods.add(c);
            }
        }
    }

    // --- the console ---

    /** Runs one console line, then one tick; returns what it printed. */
    public List<String> run(String line) {
        printed.clear();
        mc.player.sync();
        String[] w = line.split(" ");
        try {
            switch (w[0]) {
                case "as" -> {
                    ServerPlayer p = server.getPlayerList().getPlayerByName(w[1]);
                    player = p != null ? p : login(w[1], 0, false);
                }
                case "tick" -> {
                    for (int i = 1; i < Integer.parseInt(w[1]); i++) tick();
                }
                case "spawn" -> spawn(w);
                case "hold" -> hold(w[1]);
                case "look" -> look(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                case "tp" -> player.teleportTo(player.serverLevel(), Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                        Double.parseDouble(w[3]), player.getYRot(), player.getXRot());
                case "sneak" -> player.setShiftKeyDown(w[1].equals("on"));
                case "use" -> use();
                case "interact" -> interact(entity(w[1]));
                case "hit" -> player.attack(entity(w[1]));
                case "key" -> key(w[1]);
                case "screen" -> {
                    if (mc.screen == null) server.print("No screen is open.");
                    else mc.screen.describe().forEach(server::print);
                }
                case "click" -> {
                    if (w.length > 2 ? screen().mouseClicked(Double.parseDouble(w[1]), Double.parseDouble(w[2]), 0) : screen().click(w[1])) break;
                    server.print(w.length > 2 ? "Nothing to click at " + w[1] + " " + w[2] + "." : "No widget " + w[1] + " to click.");
                }
                case "type" -> {
                    if (screen().type(Integer.parseInt(w[1]), line.split(" ", 3).length > 2 ? line.split(" ", 3)[2] : "")) break;
                    server.print("Widget " + w[1] + " is not a text box.");
                }
                case "close" -> screen().onClose();
                case "hud" -> {
                    mc.hudText().forEach(server::print);
                    mc.font.drawnInWorld.forEach(s -> server.print("in world: " + s));
                }
                case "complete" -> complete(line.substring(line.indexOf(' ') + 1));
                default -> {
                    if (line.startsWith("/")) server.getCommands().performPrefixedCommand(CommandSourceStack.of(player), line);
                    else server.print("Unknown console line: " + line);
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException | IllegalStateException e) {
            server.print("Bad console line: " + line + " (" + e.getMessage() + ")");
        }
        tick();
        return new ArrayList<>(printed);
    }

    /** One tick: the server's, the client's, then a frame. */
    public void tick() {
        // One frame follows each tick here; the real client renders frames at its own rate between
        // ticks.
        server.tickServer();
        mc.tick();
        mc.renderFrame();
    }

    private Screen screen() {
        if (mc.screen == null) throw new IllegalStateException("no screen is open");
        return mc.screen;
    }

    private Entity entity(String id) {
        Entity e = player.level().getEntity(Integer.parseInt(id));
        if (e == null) throw new IllegalArgumentException("no entity " + id);
        return e;
    }

    private void spawn(String[] w) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(w[1]));
        Entity e = type == null ? null : type.create(player.serverLevel());
        if (e == null) throw new IllegalArgumentException("unknown entity type " + w[1]);
        Vec3 at = w.length >= 5 ? new Vec3(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])) : player.position();
        e.moveTo(at.x, at.y, at.z, 0, 0);
        ServerLevel level = player.serverLevel();
        if (e instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(e.blockPosition()), MobSpawnType.COMMAND, null);
        if (level.addFreshEntity(e)) server.print("Spawned " + w[1] + " as entity " + e.getId());
        else server.print("Couldn't spawn " + w[1]);
    }

    private void hold(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(id));
        for (ResourceLocation key : BuiltInRegistries.ITEM.keySet())
            if (item == null && key.getPath().equals(id)) item = BuiltInRegistries.ITEM.get(key);
        if (item == null) throw new IllegalArgumentException("unknown item " + id);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
    }

    private void look(double x, double y, double z) {
        Vec3 d = new Vec3(x, y, z).subtract(player.position().add(0, player.getEyeHeight(), 0));
        player.setYRot((float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90);
        player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
    }

    /** A right-click with the held item: on the block in reach, else in the air; client side, then server side. */
    private void use() {
        // Unlike the game, no RightClickBlock or RightClickItem event is posted and the block's
        // own use is not tried before the item's useOn.
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) return;
        Item item = stack.getItem();
        boolean local = player == mc.serverPlayer();
        HitResult hit = player.pick(REACH, 0, false);
        if (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK) {
            InteractionResult r = local ? item.useOn(new UseOnContext(mc.level, mc.player, InteractionHand.MAIN_HAND, b)) : InteractionResult.PASS;
            InteractionResult s = item.useOn(new UseOnContext(player.level(), player, InteractionHand.MAIN_HAND, b));
            if (r != InteractionResult.PASS || s != InteractionResult.PASS) return;
        }
        if (local) item.use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        item.use(player.level(), player, InteractionHand.MAIN_HAND);
    }

    /** The EntityInteract event first; uncancelled, the item is used on the entity. */
    private void interact(Entity target) {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
        if (event.isCanceled()) return;
        // Unlike the game, the target's own interact is not tried before the item's
        // interactLivingEntity.
        ItemStack stack = player.getMainHandItem();
        if (!stack.isEmpty() && target instanceof LivingEntity living)
            stack.getItem().interactLivingEntity(stack, player, living, InteractionHand.MAIN_HAND);
    }

    private void key(String name) {
        for (KeyMapping k : mc.keyMappings)
            if (k.getName().equals(name)) {
                k.press();
                return;
            }
        throw new IllegalArgumentException("no key mapping " + name);
    }

    private void complete(String text) {
        CommandDispatcher<CommandSourceStack> d = server.getCommands().getDispatcher();
        String input = text.startsWith("/") ? text.substring(1) : text;
        for (Suggestion s : d.getCompletionSuggestions(d.parse(input, CommandSourceStack.of(player))).join().getList())
            server.print(s.getText());
    }
}
