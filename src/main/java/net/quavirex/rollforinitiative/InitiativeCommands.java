/*
 * Maps each /initiative subcommand onto InitiativeManager, SpectateManager or the player's dice
 * setting. Every action goes through run, so only player sources can use these commands. When a
 * manager call returns false, the failure is turned into a red chat message here rather than an
 * exception.
 */
package net.quavirex.rollforinitiative;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The /initiative commands. */
@EventBusSubscriber(modid = "rollforinitiative")
public class InitiativeCommands {

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // next and prev step the order by +1 and -1. roll passes null when no bonus is typed, and
        // a typed bonus must lie between -20 and 30. campaign with no argument only reports the
        // current campaign, while a single-word argument sets it.
        d.register(Commands.literal("initiative")
                .then(Commands.literal("start").executes(c -> run(c, InitiativeManager::start)))
                .then(Commands.literal("end").executes(c -> run(c, InitiativeManager::end)))
                .then(Commands.literal("next").executes(c -> run(c, p -> InitiativeManager.advance(p, 1))))
                .then(Commands.literal("prev").executes(c -> run(c, p -> InitiativeManager.advance(p, -1))))
                .then(Commands.literal("roll")
                        .executes(c -> run(c, p -> InitiativeManager.rollInitiative(p, null)))
                        .then(Commands.argument("bonus", IntegerArgumentType.integer(-20, 30))
                                .executes(c -> run(c, p -> InitiativeManager.rollInitiative(p, IntegerArgumentType.getInteger(c, "bonus"))))))
                .then(Commands.literal("list").executes(c -> run(c, p -> InitiativeManager.describe(p)
                        .forEach(line -> p.sendSystemMessage(Component.literal(line))))))
                .then(Commands.literal("add")
                        .then(Commands.argument("name", StringArgumentType.string())
                                .then(Commands.argument("initiative", IntegerArgumentType.integer())
                                        .executes(c -> run(c, p -> {
                                            // The name is a single string argument, so names with
                                            // spaces must be quoted. A false result from addNpc is
                                            // answered with a hint to start combat first.
                                            if (!InitiativeManager.addNpc(p, StringArgumentType.getString(c, "name"),
                                                    IntegerArgumentType.getInteger(c, "initiative"))) {
                                                p.sendSystemMessage(Component.literal("Start combat first: /initiative start").withStyle(ChatFormatting.RED));
                                            }
                                        })))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(c -> run(c, p -> {
                                    // Here the name takes the rest of the line, so unquoted names
                                    // with spaces work. A false result is reported as nobody by
                                    // that name.
                                    if (!InitiativeManager.remove(p, StringArgumentType.getString(c, "name")))
                                        p.sendSystemMessage(Component.literal("Nobody by that name in the initiative order.").withStyle(ChatFormatting.RED));
                                }))))
                .then(Commands.literal("campaign")
                        .executes(c -> run(c, p -> p.sendSystemMessage(Component.literal("You're in campaign "
                                + InitiativeManager.campaignOf(p) + ".").withStyle(ChatFormatting.YELLOW))))
                        .then(Commands.argument("campaign", StringArgumentType.word())
                                .executes(c -> run(c, p -> {
                                    // The confirmation reads the campaign back through campaignOf
                                    // instead of echoing the argument, so it shows what campaignOf
                                    // returns after the change.
                                    InitiativeManager.setCampaign(p, StringArgumentType.getString(c, "campaign"));
                                    p.sendSystemMessage(Component.literal("You're now in campaign " + InitiativeManager.campaignOf(p) + ".").withStyle(ChatFormatting.YELLOW));
                                }))))
                .then(Commands.literal("spectate").executes(c -> run(c, SpectateManager::toggle)))
                .then(Commands.literal("dice")
                        .then(Commands.literal("physical").executes(c -> run(c, p -> dice(p, true))))
                        .then(Commands.literal("virtual").executes(c -> run(c, p -> dice(p, false))))));
    }

    /**
     * Stores the choice on the player's InitiativeManager record, then calls settingsChanged.
     * Choosing physical is stored even when Rolls.physicalDiceAvailable() is false; the message
     * then says it takes effect once Polyhedrals is installed.
     */
    private static void dice(ServerPlayer player, boolean physical) {
        InitiativeManager.player(player.getUUID()).physicalDice = physical;
        InitiativeManager.settingsChanged();
        player.sendSystemMessage(Component.literal(!physical ? "Your rolls are virtual now."
                : Rolls.physicalDiceAvailable() ? "Your rolls throw physical dice now."
                : "Your rolls will throw physical dice when Polyhedrals is installed.").withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Resolves the sender as a player, throwing a command syntax error for any other source, and
     * counts the command as one success.
     */
    private static int run(CommandContext<CommandSourceStack> c, PlayerAction action) throws CommandSyntaxException {
        action.run(c.getSource().getPlayerOrException());
        return 1;
    }

    private interface PlayerAction { void run(ServerPlayer p) throws CommandSyntaxException; }
}
