/*
 * Turns /companion chat input into CompanionManager calls for the player who ran it. Every branch
 * goes through run, which resolves the sender to a player before the action executes, so only
 * player sources can use these commands. Name arguments are completed from the sender's own
 * companions (MINE) and monster arguments from the SRD list (MONSTERS). The bare command opens the
 * panel, while list and add do their own checks and send their own messages here.
 */
package net.quavirex.rollforinitiative;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The /companion panel plus the handful of subcommands that fit a command line. */
@EventBusSubscriber(modid = "rollforinitiative")
public class CompanionCommands {

    /**
     * Damage and heal share changeHp: heal passes the negated amount, so "heal Bob 5" becomes
     * changeHp(p, "Bob", -5), and both amounts must be zero or more. add takes the monster as a
     * plain or quoted string, then an optional mob that takes the rest of the line; when the mob
     * is left out, add receives null.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("companion")
                .executes(c -> run(c, CompanionManager::openPanel))
                .then(Commands.literal("list").executes(c -> run(c, CompanionCommands::list)))
                .then(Commands.literal("add")
                        .then(Commands.argument("monster", StringArgumentType.string()).suggests(MONSTERS)
                                .executes(c -> add(c, null))
                                .then(Commands.argument("mob", StringArgumentType.greedyString())
                                        .executes(c -> add(c, StringArgumentType.getString(c, "mob"))))))
                .then(named("summon", (p, n) -> CompanionManager.summon(p, n)))
                .then(named("dismiss", (p, n) -> CompanionManager.dismiss(p, n, true)))
                .then(named("remove", CompanionManager::remove))
                .then(named("follow", (p, n) -> CompanionManager.setFollow(p, n, true)))
                .then(named("stay", (p, n) -> CompanionManager.setFollow(p, n, false)))
                .then(Commands.literal("damage")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MINE)
                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                        .executes(c -> run(c, p -> CompanionManager.changeHp(p, StringArgumentType.getString(c, "name"),
                                                IntegerArgumentType.getInteger(c, "amount")))))))
                .then(Commands.literal("heal")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MINE)
                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                        .executes(c -> run(c, p -> CompanionManager.changeHp(p, StringArgumentType.getString(c, "name"),
                                                -IntegerArgumentType.getInteger(c, "amount"))))))));
    }

    /**
     * Suggests the sender's companion names, escaped and quoted where needed so a name with spaces
     * stays one token. A source with no player, such as the console, gets no suggestions.
     */
    static final SuggestionProvider<CommandSourceStack> MINE = (c, b) -> {
        ServerPlayer p = c.getSource().getPlayer();
        return p == null ? b.buildFuture() : SharedSuggestionProvider.suggest(CompanionManager.list(p).asList().stream()
                .map(e -> StringArgumentType.escapeIfRequired(e.getAsJsonObject().get("name").getAsString())), b);
    };

    /**
     * Suggests every SrdMonsters entry by name, escaped the same way so a multi-word monster fits
     * the single string argument of add.
     */
    static final SuggestionProvider<CommandSourceStack> MONSTERS = (c, b) -> SharedSuggestionProvider.suggest(
            SrdMonsters.all().stream().map(m -> StringArgumentType.escapeIfRequired(m.get("name").getAsString())), b);

    /**
     * Builds "<literal> <name>", where name takes the rest of the line. Greedy text keeps quote
     * marks, so a suggestion inserted as "Old Bob" would arrive still quoted; every double quote
     * is stripped before the name reaches the action.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> named(String literal, Named action) {
        return Commands.literal(literal).then(Commands.argument("name", StringArgumentType.greedyString()).suggests(MINE)
                .executes(c -> run(c, p -> action.run(p, StringArgumentType.getString(c, "name").replace("\"", "")))));
    }

    /**
     * The monster lookup comes before the permission check, so an unknown name is reported even to
     * players who couldn't add. Only when both pass does CompanionManager.add get the stat block,
     * the optional mob text and null as its last argument.
     */
    private static int add(CommandContext<CommandSourceStack> c, String mob) throws CommandSyntaxException {
        return run(c, p -> {
            JsonObject m = SrdMonsters.find(StringArgumentType.getString(c, "monster"));
            if (m == null) {
                p.sendSystemMessage(Component.literal("There's no monster called " + StringArgumentType.getString(c, "monster") + ".").withStyle(ChatFormatting.RED));
            } else if (!CompanionManager.canAdd(p)) {
                p.sendSystemMessage(Component.translatable("gui.rollforinitiative.companion.dm_only").withStyle(ChatFormatting.RED));
            } else {
                CompanionManager.add(p, m, mob, null);
            }
        });
    }

    /**
     * Prints one line per companion, e.g. "Bob (Wolf)  7/11 HP, out, staying". ", out" appears
     * when CompanionManager.mob finds an entity for the companion's id, and ", staying" when
     * follow is false. An empty list gets a hint line instead.
     */
    private static void list(ServerPlayer p) {
        JsonArray all = CompanionManager.list(p);
        if (all.isEmpty()) {
            p.sendSystemMessage(Component.literal("No companions yet. Right-click a mob with the Player Wand, or /companion add <monster>.").withStyle(ChatFormatting.YELLOW));
        }
        for (JsonElement e : all) {
            JsonObject c = e.getAsJsonObject();
            boolean out = CompanionManager.mob(p.server, c.get("id").getAsString()) != null;
            p.sendSystemMessage(Component.literal(c.get("name").getAsString() + " (" + c.getAsJsonObject("statBlock").get("name").getAsString() + ")  "
                    + c.get("hp").getAsInt() + "/" + c.get("maxHp").getAsInt() + " HP"
                    + (out ? ", out" : "") + (c.get("follow").getAsBoolean() ? "" : ", staying")));
        }
    }

    /**
     * Resolves the sender as a player, throwing a command syntax error for any other source, then
     * reports one success to Brigadier.
     */
    private static int run(CommandContext<CommandSourceStack> c, PlayerAction action) throws CommandSyntaxException {
        action.run(c.getSource().getPlayerOrException());
        return 1;
    }

    private interface PlayerAction { void run(ServerPlayer p) throws CommandSyntaxException; }
    private interface Named { void run(ServerPlayer p, String name); }
}
