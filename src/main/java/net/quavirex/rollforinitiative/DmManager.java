/*
 * Gives one player per campaign the DM role and turns that player's wand clicks, DM-screen
 * requests and /dm commands into changes to the campaign's fight. Rows, encounters and campaign
 * settings are read and changed through InitiativeManager. Most changes end with
 * InitiativeManager.changed for the campaign so the new state goes out. Mob spawning, linking, HP,
 * movement and attack effects go through CombatMobs. The only state kept here is each DM's current
 * wand pick, which lasts for one round and turn. Custom monster packs are read from disk at server
 * start and on reload, then sent to players as gzipped JSON.
 */
package net.quavirex.rollforinitiative;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.quavirex.rollforinitiative.InitiativeManager.Entry;
import net.quavirex.rollforinitiative.api.RollForInitiativeApi;
import net.quavirex.rollforinitiative.network.DmOpenMessage;
import net.quavirex.rollforinitiative.network.PackSyncMessage;

/** Everything the DM's wand, screen and commands can do in combat. */
@EventBusSubscriber(modid = "rollforinitiative")
public class DmManager {
    /**
     * The folder read first by loadPacks. It is worked out from the game directory when the class
     * loads.
     */
    public static final Path PACK_DIR = FMLPaths.GAMEDIR.get()
            .resolve("rollforinitiative").resolve("monsters");
    /** The old pack folder; still loaded when it exists. */
    public static final Path LEGACY_PACK_DIR = FMLPaths.GAMEDIR.get()
            .resolve("dndsheets").resolve("monsters");

    /**
     * Upper bound on creatures per summon or add. The methods clamp count to 1..MAX_SUMMON, and
     * the command arguments use the same range.
     */
    private static final int MAX_SUMMON = 20;

    /** The creature a DM last selected with the wand and the round/turn it was
     *  picked on; the selection only counts during that turn. Kept per DM. */
    private record Selection(String entryId, int round, int turn) {}
    /**
     * Holds at most one Selection per DM UUID. Each new pick replaces the old one. Entries are not
     * removed when a turn passes; moving ignores an entry whose round or turn no longer matches.
     */
    private static final java.util.Map<java.util.UUID, Selection> SELECTED =
            new java.util.HashMap<>();

    // ---- feedback ------------------------------------------------------------

    private static Component msg(String text) {
        // A purple "[DM] " tag followed by the text in white, for normal feedback.
        return Component.literal("[DM] ").withStyle(ChatFormatting.DARK_PURPLE)
                .append(Component.literal(text).withStyle(ChatFormatting.WHITE));
    }

    private static Component error(String text) {
        // The same purple tag as msg, but the text is red, for refusals and failures.
        return Component.literal("[DM] ").withStyle(ChatFormatting.DARK_PURPLE)
                .append(Component.literal(text).withStyle(ChatFormatting.RED));
    }

    /**
     * Every DM-only entry point calls this first and stops when it returns false. The refusal
     * message is sent here, so callers just return.
     */
    private static boolean requireDm(ServerPlayer player) {
        if (InitiativeManager.isDm(player)) return true;
        // The campaign is looked up only to choose the message: one invites a claim when the
        // campaign has no DM, the other names the current DM.
        InitiativeManager.Campaign c = InitiativeManager.campaign(InitiativeManager.campaignOf(player));
        player.sendSystemMessage(error(c.dm == null
                ? "Campaign " + InitiativeManager.campaignOf(player)
                        + " has no DM. Claim it with /dm claim (or on the Session tab)."
                : "Only the DM of campaign " + InitiativeManager.campaignOf(player)
                        + " (" + c.dmName + ") can do that."));
        return false;
    }

    // ---- claim & screen -------------------------------------------------------

    public static void claim(ServerPlayer player) {
        // The campaign is the player's own, so a player can only claim the DM role of the campaign
        // they are in.
        String id = InitiativeManager.campaignOf(player);
        InitiativeManager.Campaign c = InitiativeManager.campaign(id);
        // Claiming is refused only when someone else holds the role and the player lacks
        // permission level 2. So the current DM can claim again, and an op can take over from
        // another DM.
        if (c.dm != null && !c.dm.equals(player.getUUID()) && !player.hasPermissions(2)) {
            player.sendSystemMessage(error(c.dmName + " is already the DM of campaign " + id
                    + ". They can /dm release, or an op can take over."));
            return;
        }
        // Both the UUID and the display name are stored. Messages such as requireDm's refusal
        // print dmName.
        c.dm = player.getUUID();
        c.dmName = player.getName().getString();
        // The new DM is announced to the campaign first. Then changed sends the updated campaign
        // state.
        InitiativeManager.tell(player.server, id, msg(c.dmName + " is now the DM of campaign " + id + "."));
        InitiativeManager.changed(player.server, id);
        // A wand is only handed out when the inventory holds none, so claiming again does not pile
        // up wands. If the inventory is full, add does not place the stack.
        if (!player.getInventory().hasAnyMatching(s -> s.is(RfiItems.DM_WAND.get())))
            player.getInventory().add(new ItemStack(RfiItems.DM_WAND.get()));
    }

    /**
     * Allowed for the current DM or an op. While c.dm is null, equals returns false, so only an op
     * can release a campaign that has no DM.
     */
    public static void release(ServerPlayer player) {
        String id = InitiativeManager.campaignOf(player);
        InitiativeManager.Campaign c = InitiativeManager.campaign(id);
        if (!player.getUUID().equals(c.dm) && !player.hasPermissions(2)) {
            player.sendSystemMessage(error("You aren't the DM of campaign " + id + "."));
            return;
        }
        // dmName goes back to an empty string rather than null, because it is joined into message
        // text.
        c.dm = null;
        c.dmName = "";
        InitiativeManager.tell(player.server, id, msg("Campaign " + id + " has no DM now."));
        InitiativeManager.changed(player.server, id);
    }

    /** Syncs the fight state to the DM and opens the DM screen. */
    public static void openScreen(ServerPlayer player) {
        // Sync happens before the open packet, so the screen opens on the current fight state. The
        // "mode" field tells the client which screen to show: "screen" here, "link" in
        // onEntityInteract.
        if (!requireDm(player)) return;
        InitiativeManager.syncFor(player);
        JsonObject o = new JsonObject();
        o.addProperty("mode", "screen");
        PacketDistributor.sendToPlayer(player, new DmOpenMessage(o.toString()));
    }

    // ---- summoning ------------------------------------------------------------

    private static JsonObject statBlock(ServerPlayer dm, String name) {
        // Returns null when no monster matches the name and tells the DM why. Every caller returns
        // at once on null.
        JsonObject m = SrdMonsters.find(name);
        if (m == null) dm.sendSystemMessage(error(
                "No monster called \"" + name + "\". Check the spelling or pick one on the DM screen."));
        return m;
    }

    /** The block face the DM is looking at within 48 blocks, or 4 blocks ahead. */
    private static Vec3 aimPoint(ServerPlayer dm) {
        // Ray-casts up to 48 blocks along the DM's view, with fluids not counted as hits.
        HitResult hit = dm.pick(48, 0, false);
        // The type check is needed because a ray that hits nothing still returns a BlockHitResult,
        // with type MISS.
        if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
            // Moves one block out through the face that was hit, then takes the centre of that
            // block in x and z at its floor. For example, hitting the top face of a block at y 64
            // gives a spawn point at y 65.
            BlockPos pos = bhr.getBlockPos().relative(bhr.getDirection());
            return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        }
        // With no block in range, the look direction is flattened to the horizontal, set to length
        // 1 and scaled to 4. The point is 4 blocks ahead of the DM at the DM's own height.
        Vec3 look = dm.getLookAngle().multiply(1, 0, 1).normalize().scale(4);
        return dm.position().add(look);
    }

    /** Spawns {@code count} mobs (1 to 20) where the DM is aiming and adds each
     *  to the fight with the named stat block; {@code mobId} overrides the mob
     *  the stat block names. */
    public static void summon(ServerPlayer dm, String monsterName, @Nullable String mobId, int count, boolean rollHp) {
        // The stat block is looked up first, so a misspelt monster stops before any mob type is
        // checked.
        JsonObject m = statBlock(dm, monsterName);
        if (m == null) return;
        // A blank mobId counts as none, and the stat block's "mob" field is used instead. A given
        // id is trimmed.
        String id = mobId == null || mobId.isBlank() ? SrdMonsters.strOf(m, "mob") : mobId.trim();
        // An id with no namespace gets "minecraft:" in front, so "zombie" and "minecraft:zombie"
        // find the same type.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                .getOptional(ResourceLocation.tryParse(id.contains(":") ? id : "minecraft:" + id))
                .orElse(null);
        if (type == null) {
            dm.sendSystemMessage(error("Unknown mob \"" + id + "\". Use an id like minecraft:zombie."));
            return;
        }
        ServerLevel level = dm.serverLevel();
        Vec3 at = aimPoint(dm);
        // The requested count is clamped into range. For example, 0 becomes 1 and 50 becomes 20.
        int n = Math.max(1, Math.min(MAX_SUMMON, count));
        for (int i = 0; i < n; i++) {
            // Each pass creates a new entity of the same type, so every creature in the group has
            // its own mob.
            Entity entity = type.create(level);
            // The type must make a Mob. Anything else is discarded before it is ever added, and
            // the whole summon stops with an error.
            if (!(entity instanceof Mob mob)) {
                if (entity != null) entity.discard();
                dm.sendSystemMessage(error(id + " isn't a mob that can join a fight."));
                return;
            }
            // fan a group out so they don't stack inside each other
            for (int k = 0; k < 40; k++) {
                // Tries up to 40 spots on a spiral around the aim point. Try 0 is the point
                // itself. Try k sits k times 2.4 radians round at radius 1.1 + 0.22k, so try 1 is
                // 1.32 blocks out and try 10 is 3.3 blocks out.
                double angle = k * 2.4;
                double r = k == 0 ? 0 : 1.1 + k * 0.22;
                // The yaw is the DM's yaw plus 180 degrees, which turns each mob to face the DM.
                mob.moveTo(at.x + Math.cos(angle) * r, at.y, at.z + Math.sin(angle) * r,
                        dm.getYRot() + 180, 0);
                // A spot is taken when the bounding box, widened by 0.15, overlaps no living
                // entity and no blocks. Mobs placed earlier in this group are already in the
                // level, so later ones avoid them. If all 40 tries fail, the mob stays at the last
                // spot tried.
                if (level.getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(0.15)).isEmpty()
                        && level.noCollision(mob)) break;
            }
            // finalizeSpawn runs before addFreshEntity, with COMMAND as the spawn reason and no
            // group data.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                    MobSpawnType.COMMAND, null);
            level.addFreshEntity(mob);
            // Give each one an initiative row and tie the mob to it.
            Entry e = InitiativeManager.addMonster(dm, m, rollHp);
            CombatMobs.linkSummoned(mob, e);
        }
        // The campaign is marked changed once, after the whole group is in place, rather than once
        // per mob.
        InitiativeManager.changed(dm.server, InitiativeManager.campaignOf(dm));
    }

    /** The abstract route: an initiative row with no mob on the board. */
    public static void addWithoutMob(ServerPlayer dm, String monsterName, int count, boolean rollHp) {
        // Builds rows from the stat block with no mob linked, using the same 1..MAX_SUMMON clamp
        // as summon.
        JsonObject m = statBlock(dm, monsterName);
        if (m == null) return;
        for (int i = 0, n = Math.max(1, Math.min(MAX_SUMMON, count)); i < n; i++)
            InitiativeManager.addMonster(dm, m, rollHp);
    }

    /** Adds a mob that's already in the world to the fight with the named stat block. */
    public static void link(ServerPlayer dm, int entityId, String monsterName, boolean rollHp) {
        // The entity is found by its numeric in-level id, which the link screen sends back after
        // onEntityInteract puts it in the open message. The mob must still exist in the DM's level
        // and be alive.
        if (!(dm.serverLevel().getEntity(entityId) instanceof Mob mob) || !mob.isAlive()) {
            dm.sendSystemMessage(error("That mob isn't there any more.")); return;
        }
        // A mob can back only one row. If any encounter already has this mob's UUID, nothing is
        // added.
        if (InitiativeManager.findMob(mob.getUUID()) != null) {
            dm.sendSystemMessage(error("That mob is already in the fight.")); return;
        }
        // The stat block is looked up only after both mob checks pass, so a bad mob gives its own
        // error first.
        JsonObject m = statBlock(dm, monsterName);
        if (m == null) return;
        Entry e = InitiativeManager.addMonster(dm, m, rollHp);
        // link is used here, while summon uses linkSummoned, because this mob existed before the
        // fight.
        CombatMobs.link(mob, e);
        InitiativeManager.changed(dm.server, InitiativeManager.campaignOf(dm));
    }

    // ---- turning HP into something you can see --------------------------------

    @Nullable
    private static Entry entry(ServerPlayer dm, JsonObject args) {
        // Finds the row named by args "id" in the DM's encounter. It returns null, and tells the
        // DM, when there is no encounter, no id, or no row with that id.
        InitiativeManager.Encounter e = InitiativeManager.encounterFor(dm);
        Entry x = e == null || !args.has("id") ? null : e.byId(args.get("id").getAsString());
        if (x == null) dm.sendSystemMessage(error("That creature isn't in the fight any more."));
        return x;
    }

    /** Changes HP by {@code damage} (negative to heal) and reports it to the
     *  table, or only to the DM while monster HP is hidden. */
    private static void changeHp(ServerPlayer dm, InitiativeManager.Encounter e, Entry x, int damage) {
        // HP is tracked on the stat block, so rows without one, such as players, are refused.
        if (x.monster == null) {
            dm.sendSystemMessage(error(x.name + " has no stat block to track HP on."));
            return;
        }
        // CombatMobs applies the change and returns the text to show. Positive damage hurts and
        // negative damage heals.
        String text = CombatMobs.changeHp(dm.server, e, x, damage);
        // Players only see the HP text when the campaign shows monster HP.
        boolean show = InitiativeManager.campaign(e.campaign).showMonsterHp;
        // A fall is told to the whole campaign whether or not HP is shown. It counts as a fall
        // when HP reaches 0 or the row is gone from the encounter after the change.
        if (x.hp() == 0 || e.byId(x.id) == null) {
            InitiativeManager.tell(dm.server, e.campaign,
                    InitiativeManager.prefix(x.name + " falls!"));
        } else if (show) {
            // With HP shown, the change text goes to everyone in yellow. With it hidden, only the
            // DM sees it. For example, 7 damage leaving 3 HP while HP is hidden gives a message
            // only the DM can read.
            InitiativeManager.tell(dm.server, e.campaign,
                    Component.literal(text).withStyle(ChatFormatting.YELLOW));
        } else {
            dm.sendSystemMessage(msg(text));
        }
    }

    // ---- attacks & abilities --------------------------------------------------

    private static JsonObject action(Entry x, JsonObject args) {
        // The array to read is chosen by args "list" and defaults to "actions". A missing stat
        // block or a missing list gives an empty array.
        String list = args.has("list") ? args.get("list").getAsString() : "actions";
        JsonArray arr = x.monster == null || !x.monster.has(list)
                ? new JsonArray() : x.monster.getAsJsonArray(list);
        // The index defaults to -1, so a request without one returns null. Any index outside the
        // array also returns null. For example, index 3 of a 3-item list gives null.
        int i = args.has("index") ? args.get("index").getAsInt() : -1;
        return i < 0 || i >= arr.size() ? null : arr.get(i).getAsJsonObject();
    }

    /** Rolls a check, save or skill from the creature's stat block.
     *  {@code false} if the stat block gives nothing to roll. */
    static boolean rollCheck(ServerPlayer dm, Entry x, String kind, String key) {
        // MonsterChecks.roll gives a pair: the expression first, then its label. The pair is
        // passed on as one-item lists.
        String[] roll = x.monster == null ? null : MonsterChecks.roll(x.monster, kind, key);
        // A false result lets checkCommand fall back to the plain ability modifier for a skill.
        if (roll == null) return false;
        Rolls.roll(dm, x.name, List.of(roll[0]), List.of(roll[1]), null);
        return true;
    }

    /**
     * Suggests the ability names and then the 18 skill names. Multi-word skills such as "Sleight
     * of Hand" are quoted so they read as one argument.
     */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<net.minecraft.commands.CommandSourceStack>
            CHECKS = (c, b) -> {
        java.util.List<String> out = new java.util.ArrayList<>(java.util.List.of(MonsterChecks.ABILITIES));
        for (String skill : java.util.List.of("Acrobatics", "Animal Handling", "Arcana", "Athletics",
                "Deception", "History", "Insight", "Intimidation", "Investigation", "Medicine", "Nature",
                "Perception", "Performance", "Persuasion", "Religion", "Sleight of Hand", "Stealth", "Survival"))
            out.add(com.mojang.brigadier.arguments.StringArgumentType.escapeIfRequired(skill));
        return net.minecraft.commands.SharedSuggestionProvider.suggest(out, b);
    };

    /** {@code /dm check <monster|all> <what>} and its save twin - anything
     *  starting with an ability name is a check, anything else a skill, rolled
     *  off the matching ability modifier when the block doesn't list it. A
     *  skill's own name counts as the skill, even intimidation (which starts with int). */
    private static int checkCommand(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> c,
            boolean save) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // asDm has already checked the DM role before this body runs.
        return asDm(c, dm -> {
            InitiativeManager.Encounter e = InitiativeManager.encounterFor(dm);
            if (e == null) { dm.sendSystemMessage(error("There's no fight going on.")); return; }
            String who = com.mojang.brigadier.arguments.StringArgumentType.getString(c, "name");
            // Quotes are removed because the greedy "what" argument keeps the quotes that
            // suggestions add. The text is also lowercased for matching.
            String what = com.mojang.brigadier.arguments.StringArgumentType.getString(c, "what")
                    .replace("\"", "").toLowerCase(java.util.Locale.ROOT);
            String ability = null;
            // An ability is chosen only when the text starts with an ability name and is not a
            // skill name. So "dexterity" becomes a "dex" check, while "intimidation" stays a skill
            // even though it starts with "int".
            for (String a : MonsterChecks.ABILITIES) if (what.startsWith(a) && skillAbility(what) == null) ability = a;
            // The kind is "save" for /dm save, "check" when an ability was found, and otherwise
            // "skill". For a check or save, the key is the ability name; for a skill, it is the
            // full lowercased text.
            String kind = save ? "save" : ability != null ? "check" : "skill";
            String key = ability != null ? ability : what;
            // A save must name an ability. For example, "/dm save goblin stealth" stops here
            // before anything is rolled.
            if (save && ability == null) {
                dm.sendSystemMessage(error("Saving throws are str, dex, con, int, wis or cha."));
                return;
            }
            int rolled = 0;
            // Loops over a copy of the rows, so changes to e.entries during the loop don't change
            // which rows are visited. Rows without a stat block are skipped.
            for (Entry x : new java.util.ArrayList<>(e.entries)) {
                if (x.monster == null) continue;
                // Names match without regard to case, and "all" matches every monster row. Several
                // rows with the same name all roll.
                if (!who.equalsIgnoreCase("all") && !x.name.equalsIgnoreCase(who)) continue;
                // Only skills fall back when the stat block gives nothing. A check or save that
                // gives nothing still counts toward rolled.
                if (!rollCheck(dm, x, kind, key) && kind.equals("skill")) {
                    // The stat block doesn't list the skill: roll off its ability.
                    String fallback = skillAbility(key);
                    if (fallback != null) {
                        // Only the first letter is capitalised for the label. "sleight of hand"
                        // becomes "Sleight of hand check".
                        String skill = key.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + key.substring(1);
                        int mod = MonsterChecks.abilityMod(x.monster, fallback);
                        // Rolls 1d20 plus the ability modifier, written with its sign by
                        // SrdMonsters.signed.
                        Rolls.roll(dm, x.name, List.of("1d20" + SrdMonsters.signed(mod)),
                                List.of(skill + " check"), null);
                    } else {
                        // An unknown skill ends the whole command at the first monster reached,
                        // and the "no monster" message is skipped.
                        dm.sendSystemMessage(error("There's no skill called " + what + "."));
                        return;
                    }
                }
                rolled++;
            }
            // A count of zero means no monster row matched the name.
            if (rolled == 0) dm.sendSystemMessage(error("No monster called " + who + " in the fight."));
        });
    }

    /** The ability a skill rolls by, when nothing better is written down. */
    @Nullable
    private static String skillAbility(String skill) {
        // Lowercases its own input, so callers can pass any case. It returns null for anything
        // that is not one of the 18 skills. checkCommand uses that null both to allow a match on
        // an ability prefix and to find the fallback ability.
        return switch (skill.toLowerCase(java.util.Locale.ROOT)) {
            case "athletics" -> "str";
            case "acrobatics", "sleight of hand", "stealth" -> "dex";
            case "arcana", "history", "investigation", "nature", "religion" -> "int";
            case "animal handling", "insight", "medicine", "perception", "survival" -> "wis";
            case "deception", "intimidation", "performance", "persuasion" -> "cha";
            default -> null;
        };
    }

    /** Rolls an action's attack, its damage, or both, then plays the attack on
     *  the creature's mob. */
    private static void rollAction(ServerPlayer dm, Entry x, JsonObject act, String part) {
        // The attack is rolled unless part is "damage", and the damage is rolled unless part is
        // "attack". Any other value, such as "both", rolls whatever the action has.
        java.util.List<String> expressions = new java.util.ArrayList<>();
        java.util.List<String> contexts = new java.util.ArrayList<>();
        String name = act.get("name").getAsString();
        if (!part.equals("damage") && act.has("attack")) {
            expressions.add(act.get("attack").getAsString());
            contexts.add(name + " attack");
        }
        if (!part.equals("attack") && act.has("damage")) {
            expressions.add(act.get("damage").getAsString());
            String type = act.has("damageType") ? act.get("damageType").getAsString() : "";
            // A damage label is "Bite (piercing)" with a damage type and "Bite damage" without
            // one. When the action has a save, ", <save> save" is added to the end.
            contexts.add(name + (type.isEmpty() ? " damage" : " (" + type + ")")
                    + (act.has("save") ? ", " + act.get("save").getAsString() + " save" : ""));
        }
        // With neither an attack nor damage there is nothing to roll, so no roll is made and
        // nothing is animated.
        if (expressions.isEmpty()) { dm.sendSystemMessage(error(name + " has nothing to roll.")); return; }
        Rolls.roll(dm, x.name, expressions, contexts, null);
        // The mob only plays the attack after the roll has been made.
        CombatMobs.animateAttack(dm.server, x);
    }

    /**
     * Runs the JSON requests from the DM screen. "rollHp" defaults to false and "count" to 1 when
     * they are missing.
     */
    public static void handle(ServerPlayer dm, JsonObject args) {
        if (!requireDm(dm)) return;
        String action = args.get("action").getAsString();
        boolean rollHp = args.has("rollHp") && args.get("rollHp").getAsBoolean();
        int count = args.has("count") ? args.get("count").getAsInt() : 1;

        // Spawning, linking and campaign settings need no combatant.
        switch (action) {
            // Each case in this first switch returns. Any other action falls through its empty
            // default to the second switch, which needs a row.
            case "summon" -> { summon(dm, args.get("monster").getAsString(),
                    args.has("mob") ? args.get("mob").getAsString() : null, count, rollHp); return; }
            case "add" -> { addWithoutMob(dm, args.get("monster").getAsString(), count, rollHp); return; }
            case "link" -> { link(dm, args.get("entity").getAsInt(), args.get("monster").getAsString(), rollHp); return; }
            // Remembers which stat block a mob type starts with.
            case "setDefault" -> {
                String type = args.get("mobType").getAsString();
                JsonObject m = SrdMonsters.find(args.get("monster").getAsString());
                // Nothing happens, and nothing is said, unless both the monster and the mob type
                // exist.
                if (m != null && BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.parse(type))) {
                    // The stat block's own name is stored rather than the text that was sent, so
                    // later lookups use the name as written there.
                    MobDefaults.set(type, m.get("name").getAsString());
                    dm.sendSystemMessage(msg(type + " now defaults to "
                            + m.get("name").getAsString() + "."));
                }
                return;
            }
            case "showHp" -> {
                String id = InitiativeManager.campaignOf(dm);
                // The change to showMonsterHp is seen by changeHp's next call. changed sends the
                // new setting.
                InitiativeManager.campaign(id).showMonsterHp = args.get("value").getAsBoolean();
                InitiativeManager.changed(dm.server, id); return; }
            case "splits" -> {
                String id = InitiativeManager.campaignOf(dm);
                InitiativeManager.campaign(id).splitsJoin = args.get("value").getAsBoolean();
                InitiativeManager.changed(dm.server, id); return; }
            default -> {}
        }

        // If there is no encounter, entry returns null and the method stops, so e is non-null from
        // here on.
        InitiativeManager.Encounter e = InitiativeManager.encounterFor(dm);
        Entry x = entry(dm, args);
        if (x == null) return;
        switch (action) {
            case "hp" -> changeHp(dm, e, x, args.get("amount").getAsInt());
            case "setHp" -> {
                if (x.monster != null) {
                    // The new maximum is written into the row's own stat block. It is never below
                    // 1, and the current maximum is kept when "max" is missing.
                    x.monster.addProperty("maxHp", Math.max(1,
                            args.has("max") ? args.get("max").getAsInt() : x.maxHp()));
                    // HP is set by dealing the difference. For example, 20 HP with value 12 deals
                    // 8 damage. A negative value counts as 0, so 20 HP with value -5 deals 20.
                    // Rows without a stat block are ignored here without a message.
                    changeHp(dm, e, x, x.hp() - Math.max(0, args.get("value").getAsInt()));
                }
            }
            case "marker" -> {
                String mode = args.get("value").getAsString();
                // Only the three known marker modes are stored. Anything else is ignored.
                if (List.of("turn", "always", "hidden").contains(mode)) {
                    x.marker = mode;
                    InitiativeManager.changed(dm.server, e.campaign);
                }
            }
            case "remove" -> {
                // The row is removed first. The announcement afterwards uses the name saved on the
                // row object.
                InitiativeManager.removeEntry(dm.server, e, x);
                InitiativeManager.tell(dm.server, e.campaign,
                        InitiativeManager.prefix(x.name + " leaves the fight."));
            }
            case "slay" -> {
                // CombatMobs handles the kill, and the same "falls!" line as a 0-HP change goes to
                // the campaign.
                CombatMobs.slay(dm.server, e, x);
                InitiativeManager.tell(dm.server, e.campaign,
                        InitiativeManager.prefix(x.name + " falls!"));
            }
            case "rename" -> {
                String name = args.get("name").getAsString().trim();
                // The new name must not be blank, and no other row may already use it. Keeping the
                // row's own name passes. A linked mob gets the new name as its custom name too.
                if (!name.isEmpty() && (e.byName(name) == null || e.byName(name) == x)) {
                    x.name = name;
                    Mob mob = x.mob == null ? null : CombatMobs.find(dm.server, x.mob);
                    if (mob != null) mob.setCustomName(Component.literal(name));
                    InitiativeManager.changed(dm.server, e.campaign);
                }
            }
            case "init" -> {
                x.initiative = args.get("value").getAsInt();
                // After a new initiative is set, the encounter is sorted again so turn order stays
                // right.
                e.sort();
                InitiativeManager.changed(dm.server, e.campaign);
            }
            case "roll" -> {
                JsonObject act = action(x, args);
                // The action comes from "list" and "index" as action reads them. A missing or
                // out-of-range action does nothing.
                if (act != null) rollAction(dm, x, act,
                        args.has("part") ? args.get("part").getAsString() : "both");
            }
            // The true or false result is not used here. If the stat block gives nothing, nothing
            // is rolled.
            case "check" -> rollCheck(dm, x, args.get("kind").getAsString(), args.get("key").getAsString());
            case "describe" -> {
                JsonObject act = action(x, args);
                // The action text goes to the whole campaign. The row name is in light purple, the
                // action name in bold and the description in white.
                if (act != null) InitiativeManager.tell(dm.server, e.campaign,
                        Component.literal(x.name + " - ").withStyle(ChatFormatting.LIGHT_PURPLE)
                                .append(Component.literal(act.get("name").getAsString())
                                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                                .append(Component.literal(": " + SrdMonsters.strOf(act, "desc"))
                                        .withStyle(ChatFormatting.WHITE)));
            }
            case "select" -> select(dm, e, x);
            // Blocks up when "blocks" is positive and down when negative. The message gives 5 ft
            // per block, so -3 reads "flies down 15 ft". Both messages go to the action bar.
            case "fly" -> {
                Mob mob = x.mob == null ? null : CombatMobs.find(dm.server, x.mob);
                int blocks = args.get("blocks").getAsInt();
                if (mob != null && CombatMobs.changeAltitude(mob, x, blocks))
                    dm.displayClientMessage(Component.literal(x.name + (blocks > 0 ? " flies up " : " flies down ")
                            + Math.abs(blocks) * 5 + " ft.").withStyle(ChatFormatting.LIGHT_PURPLE), true);
                else dm.displayClientMessage(Component.literal(mob == null
                        ? x.name + " has no mob to move."
                        : x.name + " can't fly " + (blocks > 0 ? "up" : "down") + " there.")
                        .withStyle(ChatFormatting.RED), true);
            }
            // Only actions that neither switch knows reach this.
            default -> dm.sendSystemMessage(error("Unknown DM action " + action));
        }
    }

    /** Picks the creature the wand's next block click moves and makes its mob glow. */
    private static void select(ServerPlayer dm, InitiativeManager.Encounter e, Entry x) {
        // put returns the earlier pick, if any. The earlier mob's glow is turned off before the
        // new one is turned on, so picking the same creature again leaves it glowing.
        Selection old = SELECTED.put(dm.getUUID(), new Selection(x.id, e.round, e.turn));
        if (old != null && e.byId(old.entryId) != null && e.byId(old.entryId).mob != null) {
            Mob prev = CombatMobs.find(dm.server, e.byId(old.entryId).mob);
            if (prev != null) prev.setGlowingTag(false);
        }
        Mob mob = x.mob == null ? null : CombatMobs.find(dm.server, x.mob);
        if (mob != null) mob.setGlowingTag(true);
        // An action-bar summary. Rows with a stat block show HP and AC, and AC is 10 when the
        // block has none.
        dm.displayClientMessage(Component.literal(x.name + (x.monster != null
                ? "  " + x.hp() + "/" + x.maxHp() + " HP  AC " + SrdMonsters.intOf(x.monster, "ac", 10) : "")
                + "  - right-click a block with the wand to move it")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /** The creature picked with the wand this turn, else the current combatant
     *  if it has a mob. */
    @Nullable
    private static Entry moving(ServerPlayer dm, InitiativeManager.Encounter e) {
        // A wand pick is used only on the same round and turn it was made, and only while its row
        // still has a mob. Otherwise the current combatant is moved, but only if it has a mob. For
        // example, a pick made in round 2, turn 3 no longer counts once turn 4 starts.
        Selection s = SELECTED.get(dm.getUUID());
        if (s != null && s.round == e.round && s.turn == e.turn
                && e.byId(s.entryId) != null && e.byId(s.entryId).mob != null)
            return e.byId(s.entryId);
        Entry cur = e.current();
        return cur != null && cur.mob != null ? cur : null;
    }

    /** Right-clicking a block with the wand walks the selected mob there and
     *  reports how far it went. */
    public static void wandBlock(ServerPlayer dm, BlockPos target) {
        if (!requireDm(dm)) return;
        InitiativeManager.Encounter e = InitiativeManager.encounterFor(dm);
        Entry x = e == null ? null : moving(dm, e);
        // moving only returns rows that have a mob, so x.mob is set whenever x is non-null. A null
        // mob here means there is no row to move or its mob can't be found.
        Mob mob = x == null ? null : CombatMobs.find(dm.server, x.mob);
        if (mob == null) {
            dm.displayClientMessage(Component.literal("It isn't a monster's turn. Right-click a monster"
                    + " with the wand to pick one to move.").withStyle(ChatFormatting.RED), true);
            return;
        }
        // walkTo gives the distance in feet, or a negative number when no path reaches the target.
        int feet = CombatMobs.walkTo(mob, x, target);
        if (feet < 0) {
            dm.displayClientMessage(Component.literal(x.name + " can't find a way there.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The stat block's speed is shown only as a guide. Nothing here stops a move longer than
        // that speed.
        String speed = x.monster == null ? "" : SrdMonsters.strOf(x.monster, "speed");
        dm.displayClientMessage(Component.literal(x.name + " moves " + feet + " ft."
                + (speed.isEmpty() ? "" : " (speed " + speed + ")"))
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    // ---- right-clicking mobs with the wand -------------------------------------

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Any wand click on an entity is cancelled and reported as a success, on either side, even
        // for a player who isn't the DM. This keeps the target from reacting. The rest runs only
        // on the server, for a Mob target and a DM player.
        Player player = event.getEntity();
        if (!player.getItemInHand(event.getHand()).is(RfiItems.DM_WAND.get())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(player instanceof ServerPlayer dm)
                || !(event.getTarget() instanceof Mob mob) || !requireDm(dm)) return;

        // findMob gives the encounter as the key and the row as the value, so the mob's own
        // encounter is used even if it is not the DM's.
        var found = InitiativeManager.findMob(mob.getUUID());
        if (found != null) {
            // Sneak-click takes the mob's row out of the fight. A plain click picks it for moving.
            if (dm.isShiftKeyDown()) {
                Entry x = found.getValue();
                InitiativeManager.removeEntry(dm.server, found.getKey(), x);
                InitiativeManager.tell(dm.server, found.getKey().campaign,
                        InitiativeManager.prefix(x.name + " leaves the fight."));
            } else {
                select(dm, found.getKey(), found.getValue());
            }
            return;
        }

        // Not in the fight yet: open the link screen so the DM can pick its
        // stat block, starting from the mob type's default or guess.
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        // The stored default or built-in guess is looked up from the mob type's display name and
        // registry id. It fills the picker's starting choice, or is left empty when there is none.
        com.google.gson.JsonObject guess = MobDefaults.statBlockFor(
                mob.getType().getDescription().getString(), type);
        JsonObject o = new JsonObject();
        o.addProperty("mode", "link");
        // The numeric entity id that comes back in the "link" action's "entity" field.
        o.addProperty("entity", mob.getId());
        o.addProperty("mobName", mob.getName().getString());
        o.addProperty("mobType", type);
        o.addProperty("guess", guess == null ? "" : guess.get("name").getAsString());
        PacketDistributor.sendToPlayer(dm, new DmOpenMessage(o.toString()));
    }

    // ---- server packs -----------------------------------------------------------

    private static byte[] packData() {
        // Only the custom pack monsters are sent, as one JSON object {"monsters": [...]} encoded
        // in UTF-8 and gzipped.
        JsonObject root = new JsonObject();
        JsonArray monsters = new JsonArray();
        SrdMonsters.custom().forEach(monsters::add);
        root.add("monsters", monsters);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream, which writes the gzip trailer before
        // toByteArray reads the bytes. Reading earlier would give incomplete data.
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A write error becomes an unchecked exception, so callers don't have to handle
            // IOException.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void loadPacks() {
        // Monsters from the main folder come first, then monsters from the old folder if it
        // exists. setCustom replaces the whole custom list each time.
        List<JsonObject> monsters = new ArrayList<>(SrdMonsters.loadPacks(PACK_DIR, "hp"));
        if (Files.isDirectory(LEGACY_PACK_DIR))
            monsters.addAll(SrdMonsters.loadPacks(LEGACY_PACK_DIR, "hp"));
        SrdMonsters.setCustom(monsters);
        // Nothing is logged when both folders give no monsters.
        if (!monsters.isEmpty())
            RollForInitiative.LOGGER.info("Loaded {} pack monsters", monsters.size());
    }

    public static void reloadPacks(MinecraftServer server) {
        // Packs are loaded from disk before the bytes are built, so players get the new list.
        loadPacks();
        // The gzipped data is built once and the same array goes to every online player. An empty
        // pack list is still sent here.
        byte[] data = packData();
        server.getPlayerList().getPlayers()
                .forEach(p -> PacketDistributor.sendToPlayer(p, new PackSyncMessage(data)));
        // API listeners are told only after every player has been sent the new data.
        RollForInitiativeApi.fireReload();
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // At start, packs are only loaded. No one is online yet, and onLogin sends the data when
        // each player joins.
        loadPacks();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Players get the pack data when they log in, but only when there is at least one custom
        // monster.
        if (event.getEntity() instanceof ServerPlayer player && !SrdMonsters.custom().isEmpty())
            PacketDistributor.sendToPlayer(player, new PackSyncMessage(packData()));
    }

    // ---- /dm commands -------------------------------------------------------------

    private static final com.mojang.brigadier.suggestion.SuggestionProvider<net.minecraft.commands.CommandSourceStack>
            MOB_TYPES = (c, b) -> net.minecraft.commands.SharedSuggestionProvider
                    .suggestResource(BuiltInRegistries.ENTITY_TYPE.keySet(), b);

    private static void listDefaults(ServerPlayer dm) {
        // When no defaults are stored, it points the DM to the two ways of setting one. Otherwise
        // it prints each mob type with its monster, one per line.
        if (MobDefaults.all().isEmpty()) {
            dm.sendSystemMessage(msg("No mob defaults yet. Set one with /dm default <mob> <monster>,"
                    + " or with Make default in the wand's monster picker."));
            return;
        }
        dm.sendSystemMessage(msg("Mob defaults:"));
        MobDefaults.all().forEach((type, monster) ->
                dm.sendSystemMessage(Component.literal("  " + type + " -> " + monster)));
    }

    /** Every known monster name, quoted where needed. */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<net.minecraft.commands.CommandSourceStack>
            MONSTERS = (c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                    SrdMonsters.all().stream()
                            .map(m -> com.mojang.brigadier.arguments.StringArgumentType
                                    .escapeIfRequired(m.get("name").getAsString())), b);

    /**
     * Suggests the names of stat-block rows in the sender's encounter, quoted where needed. It
     * suggests nothing when the sender is not a player or has no fight.
     */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<net.minecraft.commands.CommandSourceStack>
            COMBATANTS = (c, b) -> {
        ServerPlayer p = c.getSource().getPlayer();
        InitiativeManager.Encounter e = p == null ? null : InitiativeManager.encounterFor(p);
        return net.minecraft.commands.SharedSuggestionProvider.suggest(e == null ? List.of()
                        : e.entries.stream().filter(x -> x.monster != null)
                                .map(x -> com.mojang.brigadier.arguments.StringArgumentType.escapeIfRequired(x.name))
                                .toList(), b);
    };

    /**
     * The same as COMBATANTS, but with "all" always first, for the check and save commands.
     */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<net.minecraft.commands.CommandSourceStack>
            COMBATANTS_OR_ALL = (c, b) -> {
        ServerPlayer p = c.getSource().getPlayer();
        InitiativeManager.Encounter e = p == null ? null : InitiativeManager.encounterFor(p);
        java.util.List<String> names = new java.util.ArrayList<>(java.util.List.of("all"));
        if (e != null) e.entries.stream().filter(x -> x.monster != null)
                .map(x -> com.mojang.brigadier.arguments.StringArgumentType.escapeIfRequired(x.name))
                .forEach(names::add);
        return net.minecraft.commands.SharedSuggestionProvider.suggest(names, b);
    };

    /**
     * Lets command bodies throw CommandSyntaxException, such as from EntityArgument.getPlayer,
     * through asDm to Brigadier.
     */
    @FunctionalInterface
    private interface DmAction { void run(ServerPlayer dm) throws com.mojang.brigadier.exceptions.CommandSyntaxException; }

    private static int asDm(
            com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> c,
            DmAction action) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Only a player can run this. getPlayerOrException throws for the console or a command
        // block.
        ServerPlayer p = c.getSource().getPlayerOrException();
        if (requireDm(p)) action.run(p);
        // Returns 1 even when the DM check failed, because requireDm has already sent the refusal.
        return 1;
    }

    /** The /dm commands. */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The command tree is built in one register call. claim, release and reload do not go
        // through asDm: claim and release make their own checks, and reload only needs permission
        // level 2.
        var d = event.getDispatcher();
        // /dm with no arguments opens the DM screen. The wand subcommand gives a wand without
        // claim's check for one already held. Summon and add from commands never set a mob id or
        // roll HP.
        d.register(net.minecraft.commands.Commands.literal("dm")
                .executes(c -> { openScreen(c.getSource().getPlayerOrException()); return 1; })
                .then(net.minecraft.commands.Commands.literal("claim")
                        .executes(c -> { claim(c.getSource().getPlayerOrException()); return 1; }))
                .then(net.minecraft.commands.Commands.literal("release")
                        .executes(c -> { release(c.getSource().getPlayerOrException()); return 1; }))
                .then(net.minecraft.commands.Commands.literal("wand")
                        .executes(c -> asDm(c, dm -> dm.getInventory()
                                .add(new ItemStack(RfiItems.DM_WAND.get())))))
                .then(net.minecraft.commands.Commands.literal("summon")
                        .then(net.minecraft.commands.Commands.argument("monster",
                                        com.mojang.brigadier.arguments.StringArgumentType.string())
                                .suggests(MONSTERS)
                                .executes(c -> asDm(c, dm -> summon(dm, com.mojang.brigadier.arguments
                                        .StringArgumentType.getString(c, "monster"), null, 1, false)))
                                .then(net.minecraft.commands.Commands.argument("count",
                                                com.mojang.brigadier.arguments.IntegerArgumentType
                                                        .integer(1, MAX_SUMMON))
                                        .executes(c -> asDm(c, dm -> summon(dm,
                                                com.mojang.brigadier.arguments.StringArgumentType.getString(c, "monster"),
                                                null, com.mojang.brigadier.arguments.IntegerArgumentType
                                                        .getInteger(c, "count"), false))))))
                .then(net.minecraft.commands.Commands.literal("add")
                        .then(net.minecraft.commands.Commands.argument("monster",
                                        com.mojang.brigadier.arguments.StringArgumentType.string())
                                .suggests(MONSTERS)
                                .executes(c -> asDm(c, dm -> addWithoutMob(dm,
                                        com.mojang.brigadier.arguments.StringArgumentType.getString(c, "monster"), 1, false)))
                                .then(net.minecraft.commands.Commands.argument("count",
                                                com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, MAX_SUMMON))
                                        .executes(c -> asDm(c, dm -> addWithoutMob(dm,
                                                com.mojang.brigadier.arguments.StringArgumentType.getString(c, "monster"),
                                                com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "count"), false))))))
                .then(net.minecraft.commands.Commands.literal("damage")
                        .then(net.minecraft.commands.Commands.argument("name",
                                        com.mojang.brigadier.arguments.StringArgumentType.string())
                                .suggests(COMBATANTS)
                                .then(net.minecraft.commands.Commands.argument("amount",
                                                com.mojang.brigadier.arguments.IntegerArgumentType.integer(0))
                                        .executes(c -> hpCommand(c, 1)))))
                .then(net.minecraft.commands.Commands.literal("heal")
                        .then(net.minecraft.commands.Commands.argument("name",
                                        com.mojang.brigadier.arguments.StringArgumentType.string())
                                .suggests(COMBATANTS)
                                .then(net.minecraft.commands.Commands.argument("amount",
                                                com.mojang.brigadier.arguments.IntegerArgumentType.integer(0))
                                        .executes(c -> hpCommand(c, -1)))))
                .then(net.minecraft.commands.Commands.literal("default")
                        // /dm default lists them, /dm default <mob> shows one,
                        // /dm default <mob> <monster> sets one (greedy, so
                        // monster names can have spaces), /dm default <mob>
                        // clear forgets it.
                        .executes(c -> asDm(c, DmManager::listDefaults))
                        .then(net.minecraft.commands.Commands.argument("mob",
                                        net.minecraft.commands.arguments.ResourceLocationArgument.id())
                                .suggests(MOB_TYPES)
                                .executes(c -> asDm(c, dm -> {
                                    // Shows one mob type's stored default. If there is none, it
                                    // also names the built-in guess, found from the type id with
                                    // an empty display name.
                                    String type = net.minecraft.commands.arguments.ResourceLocationArgument
                                            .getId(c, "mob").toString();
                                    String m = MobDefaults.get(type);
                                    com.google.gson.JsonObject guess = SrdMonsters.guessFor("", type);
                                    dm.sendSystemMessage(msg(m == null
                                            ? type + " has no default"
                                                    + (guess == null ? "."
                                                            : " (the built-in guess is "
                                                                    + guess.get("name").getAsString() + ").")
                                            : type + " defaults to " + m + "."));
                                }))
                                .then(net.minecraft.commands.Commands.argument("monster",
                                                com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                        .suggests(MONSTERS)
                                        .executes(c -> asDm(c, dm -> {
                                            // The mob type is checked before the monster, so a bad
                                            // type gets its own error even when the monster name
                                            // is also wrong.
                                            String type = net.minecraft.commands.arguments.ResourceLocationArgument
                                                    .getId(c, "mob").toString();
                                            // Suggested names can come quoted; a greedy string keeps the quotes.
                                            String name = com.mojang.brigadier.arguments.StringArgumentType
                                                    .getString(c, "monster").replace("\"", "");
                                            com.google.gson.JsonObject m = SrdMonsters.find(name);
                                            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.parse(type)))
                                                dm.sendSystemMessage(error("There's no mob called " + type + "."));
                                            else if (m == null)
                                                dm.sendSystemMessage(error("There's no monster called "
                                                        + com.mojang.brigadier.arguments.StringArgumentType
                                                                .getString(c, "monster") + "."));
                                            else {
                                                // Saves the stat block's own name, as handle's
                                                // "setDefault" case does.
                                                MobDefaults.set(type, m.get("name").getAsString());
                                                dm.sendSystemMessage(msg(type + " now defaults to "
                                                        + m.get("name").getAsString() + "."));
                                            }
                                        })))
                                .then(net.minecraft.commands.Commands.literal("clear")
                                        .executes(c -> asDm(c, dm -> {
                                            String type = net.minecraft.commands.arguments.ResourceLocationArgument
                                                    .getId(c, "mob").toString();
                                            // Storing null clears the default, so the mob type
                                            // goes back to the built-in guess.
                                            MobDefaults.set(type, null);
                                            dm.sendSystemMessage(msg(type + " is back to the built-in guess."));
                                        })))))
                // Ability checks, saves and skills for one monster in the fight
                // or 'all' of them; skills the stat block doesn't list roll d20
                // plus the ability modifier.
                .then(net.minecraft.commands.Commands.literal("check")
                        .then(net.minecraft.commands.Commands.argument("name",
                                        com.mojang.brigadier.arguments.StringArgumentType.string())
                                .suggests(COMBATANTS_OR_ALL)
                                .then(net.minecraft.commands.Commands.argument("what",
                                                com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                        .suggests(CHECKS)
                                        .executes(c -> checkCommand(c, false)))))
                .then(net.minecraft.commands.Commands.literal("save")
                        .then(net.minecraft.commands.Commands.argument("name",
                                        com.mojang.brigadier.arguments.StringArgumentType.string())
                                .suggests(COMBATANTS_OR_ALL)
                                .then(net.minecraft.commands.Commands.argument("what",
                                                com.mojang.brigadier.arguments.StringArgumentType.word())
                                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider
                                                .suggest(MonsterChecks.ABILITIES, b))
                                        .executes(c -> checkCommand(c, true)))))
                // Give a player a companion with a monster's stat block,
                // optionally naming the mob it should be.
                .then(net.minecraft.commands.Commands.literal("companion")
                        .then(net.minecraft.commands.Commands.literal("give")
                                .then(net.minecraft.commands.Commands.argument("player",
                                                net.minecraft.commands.arguments.EntityArgument.player())
                                        .then(net.minecraft.commands.Commands.argument("monster",
                                                        com.mojang.brigadier.arguments.StringArgumentType.string())
                                                .suggests(MONSTERS)
                                                .executes(c -> giveCompanion(c, null))
                                                .then(net.minecraft.commands.Commands.argument("mob",
                                                                com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                                        .executes(c -> giveCompanion(c,
                                                                com.mojang.brigadier.arguments.StringArgumentType.getString(c, "mob"))))))))
                // Whether players may add companions of their own - off means
                // only the DM hands them out.
                .then(net.minecraft.commands.Commands.literal("companions")
                        .then(net.minecraft.commands.Commands.literal("players")
                                .then(net.minecraft.commands.Commands.argument("allowed",
                                                com.mojang.brigadier.arguments.BoolArgumentType.bool())
                                        .executes(c -> asDm(c, dm -> {
                                            // Sets the campaign's playersAddCompanions flag, sends
                                            // the change, and tells the DM the new rule.
                                            String id = InitiativeManager.campaignOf(dm);
                                            boolean allowed = com.mojang.brigadier.arguments.BoolArgumentType
                                                    .getBool(c, "allowed");
                                            InitiativeManager.campaign(id).playersAddCompanions = allowed;
                                            InitiativeManager.changed(dm.server, id);
                                            dm.sendSystemMessage(msg(allowed
                                                    ? "Players can add their own companions."
                                                    : "Only you can give players companions now (/dm companion give)."));
                                        })))))
                // How far a spectating player can float from their body;
                // 0 turns spectating off.
                .then(net.minecraft.commands.Commands.literal("spectaterange")
                        .then(net.minecraft.commands.Commands.argument("blocks",
                                        com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 256))
                                .executes(c -> asDm(c, dm -> {
                                    // The argument only accepts 0 to 256 blocks, and 0 turns
                                    // spectating off.
                                    String id = InitiativeManager.campaignOf(dm);
                                    int range = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "blocks");
                                    InitiativeManager.campaign(id).spectateRange = range;
                                    InitiativeManager.changed(dm.server, id);
                                    dm.sendSystemMessage(msg(range == 0
                                            ? "Spectating is off for this campaign."
                                            : "Spectators can float up to " + range + " blocks from their body."));
                                }))))
                // How diagonal movement is counted: every diagonal 5 ft, or
                // alternating 5 ft and 10 ft.
                .then(net.minecraft.commands.Commands.literal("diagonals")
                        .then(net.minecraft.commands.Commands.literal("5ft")
                                .executes(c -> asDm(c, dm -> diagonals(dm, false))))
                        .then(net.minecraft.commands.Commands.literal("alternating")
                                .executes(c -> asDm(c, dm -> diagonals(dm, true)))))
                // When a combatant's turn-start marker shows: on its turn,
                // always, or never.
                .then(net.minecraft.commands.Commands.literal("marker")
                        .then(net.minecraft.commands.Commands.argument("name",
                                        com.mojang.brigadier.arguments.StringArgumentType.string())
                                .suggests(COMBATANTS)
                                .then(net.minecraft.commands.Commands.literal("turn")
                                        .executes(c -> marker(c, "turn")))
                                .then(net.minecraft.commands.Commands.literal("always")
                                        .executes(c -> marker(c, "always")))
                                .then(net.minecraft.commands.Commands.literal("hidden")
                                        .executes(c -> marker(c, "hidden")))))
                // Whether players see monster HP.
                .then(net.minecraft.commands.Commands.literal("showhp")
                        .then(net.minecraft.commands.Commands.argument("visible",
                                        com.mojang.brigadier.arguments.BoolArgumentType.bool())
                                .executes(c -> asDm(c, dm -> {
                                    // The same setting as handle's "showHp" case, but here the DM
                                    // gets a confirmation message.
                                    String id = InitiativeManager.campaignOf(dm);
                                    InitiativeManager.campaign(id).showMonsterHp =
                                            com.mojang.brigadier.arguments.BoolArgumentType.getBool(c, "visible");
                                    InitiativeManager.changed(dm.server, id);
                                    dm.sendSystemMessage(msg("Players "
                                            + (com.mojang.brigadier.arguments.BoolArgumentType.getBool(c, "visible")
                                                    ? "can" : "can't") + " see monster HP now."));
                                }))))
                // Whether monsters that split (slimes) put their pieces into the fight.
                .then(net.minecraft.commands.Commands.literal("splits")
                        .then(net.minecraft.commands.Commands.argument("join",
                                        com.mojang.brigadier.arguments.BoolArgumentType.bool())
                                .executes(c -> asDm(c, dm -> {
                                    // The same setting as handle's "splits" case, with a message
                                    // describing the new behaviour.
                                    String id = InitiativeManager.campaignOf(dm);
                                    InitiativeManager.campaign(id).splitsJoin =
                                            com.mojang.brigadier.arguments.BoolArgumentType.getBool(c, "join");
                                    InitiativeManager.changed(dm.server, id);
                                    dm.sendSystemMessage(msg(com.mojang.brigadier.arguments
                                            .BoolArgumentType.getBool(c, "join")
                                            ? "Monsters that split (slimes) now add their pieces to the fight."
                                            : "Monsters that split (slimes) won't split in combat now."));
                                }))))
                .then(net.minecraft.commands.Commands.literal("reload")
                        .requires(s -> s.hasPermission(2))
                        .executes(c -> {
                            // The count is read after reloadPacks, so it shows the freshly loaded
                            // list.
                            reloadPacks(c.getSource().getServer());
                            c.getSource().sendSuccess(() -> msg("Loaded " + SrdMonsters.custom().size() + " pack monsters"), false);
                            return 1;
                        })));
    }

    /**
     * The DM gives another player a companion built from a named stat block. When mob is not null,
     * it is the greedy "mob" text naming the creature to use.
     */
    private static int giveCompanion(
            com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> c,
            @Nullable String mob) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return asDm(c, dm -> {
            ServerPlayer target = net.minecraft.commands.arguments
                    .EntityArgument.getPlayer(c, "player");
            JsonObject m = SrdMonsters.find(com.mojang.brigadier.arguments
                    .StringArgumentType.getString(c, "monster"));
            if (m == null) {
                dm.sendSystemMessage(error("There's no monster called "
                        + com.mojang.brigadier.arguments.StringArgumentType.getString(c, "monster") + "."));
                return;
            }
            // The DM is passed along with the target and stat block. Nothing is sent here if
            // CompanionManager refuses.
            CompanionManager.add(target, m, mob, dm);
        });
    }

    /** Sets how the campaign counts diagonal moves. */
    private static void diagonals(ServerPlayer dm, boolean alternating) {
        // A campaign-wide flag. true alternates 5 ft and 10 ft on diagonals, and false counts
        // every diagonal as 5 ft.
        String id = InitiativeManager.campaignOf(dm);
        InitiativeManager.campaign(id).alternatingDiagonals = alternating;
        InitiativeManager.changed(dm.server, id);
        dm.sendSystemMessage(msg(alternating
                ? "Diagonals now alternate 5 ft and 10 ft."
                : "Every diagonal square is 5 ft now."));
    }

    /**
     * The mode comes from the literal the DM typed, so it is always "turn", "always" or "hidden",
     * and is stored without further checking.
     */
    private static int marker(
            com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> c,
            String mode) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return asDm(c, dm -> {
            InitiativeManager.Encounter e = InitiativeManager.encounterFor(dm);
            // The row is found by name with byName, whereas the DM screen finds it by id.
            Entry x = e == null ? null
                    : e.byName(com.mojang.brigadier.arguments.StringArgumentType.getString(c, "name"));
            if (x == null) { dm.sendSystemMessage(error("Nobody by that name in the fight.")); return; }
            x.marker = mode;
            InitiativeManager.changed(dm.server, e.campaign);
            dm.sendSystemMessage(msg(x.name + "'s turn-start marker: " + mode + "."));
        });
    }

    /**
     * sign is 1 for /dm damage and -1 for /dm heal. The amount argument is never negative, so
     * "heal goblin 5" reaches changeHp as -5.
     */
    private static int hpCommand(
            com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> c,
            int sign) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return asDm(c, dm -> {
            InitiativeManager.Encounter e = InitiativeManager.encounterFor(dm);
            Entry x = e == null ? null
                    : e.byName(com.mojang.brigadier.arguments.StringArgumentType.getString(c, "name"));
            if (x == null) dm.sendSystemMessage(error("Nobody by that name in the fight."));
            else changeHp(dm, e, x, sign * com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "amount"));
        });
    }

}
