/*
 * Keeps each player's roster of companion creatures as JSON records, turns a record into a live
 * tagged mob on demand, and steers that mob while it is outside combat. Every roster read goes
 * through list, which hands back a deep copy, so each change is made on a copy and written back
 * with store, which then pushes the roster to the client through sync. Three static runtime maps
 * are shared by all the methods: OUT links a record id to its live mob's UUID, STAY links it to a
 * stay-put block, and SELECTED links a player to the record id they picked; none of them survive a
 * restart. Server events keep the mobs in order: a per-tick pass steers followers, damage outside
 * a fight is cancelled, stray copies are refused when they join a level, and logout and server
 * stop dismiss the mobs. When the owner is in a fight, a companion is added as a monster entry and
 * its HP is mirrored back onto the record.
 */
package net.quavirex.rollforinitiative;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.quavirex.rollforinitiative.api.RollForInitiativeApi;
import net.quavirex.rollforinitiative.network.CompanionSyncMessage;

/**
 * Player companions: creatures with a stat block that follow their owner, roll for them,
 * and join their fights in initiative.
 *
 * The roster is stored on the character sheet when the provider keeps one, otherwise on the
 * player. Summoned companions are tagged mobs in the world, steered from {@link #onTick}
 * while they are out of a fight.
 */
@EventBusSubscriber(modid = "rollforinitiative")
public class CompanionManager {

    /**
     * Key of the compound written into a companion mob's persistent data, holding the owner UUID
     * and the record id; ownerOf and idOf read it, and a present owner is what marks a mob as a
     * companion for adopt, onDamage and onJoin.
     */
    private static final String TAG = "rollforinitiative:companion";

    /** id -> summoned mob's UUID. Runtime only; companions re-summon by hand. */
    private static final Map<String, UUID> OUT = new HashMap<>();
    /** id -> where this companion was told to stay (absent = follow the owner). Runtime only. */
    private static final Map<String, BlockPos> STAY = new HashMap<>();
    /**
     * Player UUID to the record id they last picked, set by adopt, summon and select and dropped
     * at logout; it can point at a companion that is no longer out, which is why selectedOut falls
     * back to the first one that is.
     */
    private static final Map<UUID, String> SELECTED = new HashMap<>();

    // ------------------------------------------------------------------ roster

    /**
     * The player's companions: the sheet's copy when the provider has one (even an empty
     * one), otherwise the roster kept on the player.
     */
    public static JsonArray list(ServerPlayer player) {
        // A null from the provider means there is no sheet roster; any non-null array wins, so an
        // empty sheet roster hides whatever is kept on the player.
        JsonArray fromSheet = RollForInitiativeApi.provider().companions(player);
        // Both branches deep-copy, so callers may edit the result freely (sync strips mobData from
        // it) and nothing sticks until store is called.
        return fromSheet != null
                ? fromSheet.deepCopy()
                : InitiativeManager.player(player.getUUID()).companions.deepCopy();
    }

    /**
     * Replace the roster and re-sync. It goes to the sheet when the provider takes it,
     * otherwise to the player's own settings.
     */
    private static void store(ServerPlayer player, JsonArray companions) {
        // A false result means the provider did not take the roster, so it goes to the player's
        // settings instead and the settings are flagged as changed.
        if (!RollForInitiativeApi.provider().setCompanions(player, companions)) {
            InitiativeManager.player(player.getUUID()).companions = companions;
            InitiativeManager.settingsChanged();
        }
        // Every store ends in a sync, so the client panel always follows a roster write.
        sync(player);
    }

    /** By id, or — as a convenience for typing — an exact or unique-fragment name match. */
    @Nullable
    public static JsonObject find(JsonArray list, String idOrName) {
        // Three passes in priority order: exact id, then a case-insensitive whole name, then a
        // unique case-insensitive fragment. With "Rex" and "Rexa" on the roster, "rex" hits Rex in
        // the second pass, while "re" matches both in the third and so returns null.
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            // Each record is expected to carry string id and name members; a record without them
            // throws here.
            if (c.get("id").getAsString().equals(idOrName)) return c;
        }
        // The id pass compares the raw input, while the name passes compare the trimmed,
        // lower-cased form.
        String want = idOrName.trim().toLowerCase(Locale.ROOT);
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("name").getAsString().toLowerCase(Locale.ROOT).equals(want)) return c;
        }
        // A fragment shouldn't pick among several names.
        JsonObject only = null;
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            // An empty fragment would be contained in every name, so it is skipped and blank input
            // can only match an empty name in the second pass.
            if (want.isEmpty()) continue;
            if (c.get("name").getAsString().toLowerCase(Locale.ROOT).contains(want)) {
                // A second fragment hit makes the match ambiguous, so null is returned rather than
                // the first hit.
                if (only != null) return null;
                only = c;
            }
        }
        return only;
    }

    /**
     * Appends " 2", " 3" and so on until find no longer matches. Because find also matches unique
     * fragments, base "Wolf" next to "Wolfgang" counts as taken and becomes "Wolf 2"; next to both
     * "Wolfgang" and "Wolfram" the fragment is ambiguous, find returns null, and "Wolf" is kept.
     */
    private static String uniqueName(JsonArray list, String base) {
        String name = base;
        int n = 2;
        while (find(list, name) != null) name = base + " " + (n++);
        return name;
    }

    // ------------------------------------------------------------------ gaining one

    private static JsonObject record(JsonArray list, String name, JsonObject statBlock,
            String mobType, @Nullable String mobData) {
        // Builds a new record but does not add it to the list; the caller adds and stores it. The
        // record gets a random UUID id, a name made unique against the list, a copy of the stat
        // block, the mob type and optional look, equal hp and maxHp, follow on, and its own turn.
        JsonObject c = new JsonObject();
        c.addProperty("id", UUID.randomUUID().toString());
        c.addProperty("name", uniqueName(list, name));
        JsonObject stats = statBlock.deepCopy();
        // Only the stored copy loses its pack member; the caller's block is left as it was because
        // of the deep copy.
        stats.remove("pack");
        c.add("statBlock", stats);
        c.addProperty("mob", mobType);
        if (mobData != null) c.addProperty("mobData", mobData);
        // The block's hp is floored at 1: a missing hp reads as the default 1, a 0 becomes 1, and
        // a 22 stays 22, for both current and max HP.
        int hp = Math.max(1, SrdMonsters.intOf(statBlock, "hp", 1));
        c.addProperty("hp", hp);
        c.addProperty("maxHp", hp);
        c.addProperty("follow", true);
        c.addProperty("turn", "own");
        return c;
    }

    /** @return true if the player may take new companions in this campaign. */
    public static boolean canAdd(ServerPlayer player) {
        // Any one of three grants is enough: the campaign lets players add companions, the player
        // is its DM, or the player has permission level 2 or higher.
        return InitiativeManager.campaign(InitiativeManager.campaignOf(player)).playersAddCompanions
                || InitiativeManager.isDm(player) || player.hasPermissions(2);
    }

    /**
     * Green "[Companion] " prefix followed by the text in white, used for every non-error notice
     * here.
     */
    private static Component msg(String text) {
        return Component.literal("[Companion] ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(text).withStyle(ChatFormatting.WHITE));
    }

    /**
     * Plain red text, used for refusals and lookups that found nothing.
     */
    private static Component error(String text) {
        return Component.literal(text).withStyle(ChatFormatting.RED);
    }

    /** Tame a loose mob as the player's companion. */
    public static void adopt(ServerPlayer player, Mob mob, JsonObject statBlock) {
        // Order matters: permission first, then eligibility of the mob, and only then is the
        // roster written and the mob tamed, so a refused mob leaves no record behind.
        if (!canAdd(player)) {
            player.sendSystemMessage(error("The DM hands out companions in this campaign."));
            return;
        }
        // Refuse bosses, monsters already in a fight and things already following someone.
        if (mob instanceof EnderDragon || mob instanceof WitherBoss
                || InitiativeManager.findMob(mob.getUUID()) != null
                || ownerOf(mob) != null) {
            player.sendSystemMessage(error("That mob can't be your companion."));
            return;
        }
        // The name is the mob's custom name when it has one, otherwise the stat block's name;
        // record then makes it unique on the roster.
        JsonArray list = list(player);
        String name = mob.hasCustomName() ? mob.getCustomName().getString() : statBlock.get("name").getAsString();
        // The registry key and the look snapshot let summon rebuild this same creature later;
        // since mobData is set, summon will load it instead of calling finalizeSpawn.
        JsonObject c = record(list, name, statBlock,
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString(), look(mob));
        list.add(c);
        store(player, list);
        // tame registers this mob already in the world in OUT, so from now on it is the
        // companion's summoned instance and the record counts as out.
        tame(player, mob, c);
        SELECTED.put(player.getUUID(), c.get("id").getAsString());
        player.sendSystemMessage(msg(c.get("name").getAsString() + " is your companion now ("
                + statBlock.get("name").getAsString() + ")."));
        // A second sync is needed because store synced before tame filled OUT and before SELECTED
        // changed, so the client would otherwise not see it as out and selected.
        sync(player);
    }

    /**
     * Add a companion from a stat block, optionally granted by another player. With no
     * mob id, the block's own {@code mob} member is used.
     */
    public static void add(ServerPlayer player, JsonObject statBlock, @Nullable String mobId,
            @Nullable ServerPlayer grantedBy) {
        // An explicit mob id (trimmed) beats the block's own mob member. A bare "wolf" becomes
        // "minecraft:wolf"; an id that already has a namespace is kept as given.
        String id = mobId != null && !mobId.isBlank() ? mobId.trim() : SrdMonsters.strOf(statBlock, "mob");
        // tryParse gives null for a malformed id, and a well-formed id may still be missing from
        // the entity registry; both cases are refused.
        ResourceLocation rl = ResourceLocation.tryParse(id.contains(":") ? id : "minecraft:" + id);
        if (rl == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
            // The granter hears about it when there is one.
            (grantedBy != null ? grantedBy : player).sendSystemMessage(
                    error("Unknown mob \"" + id + "\". Use an id like minecraft:wolf."));
            return;
        }
        // The record gets no mobData, so its first summon runs finalizeSpawn and captures the look
        // then.
        JsonArray list = list(player);
        JsonObject c = record(list, statBlock.get("name").getAsString(), statBlock,
                rl.toString(), null);
        list.add(c);
        // The companion is only added to the roster; nothing is spawned until it is summoned.
        store(player, list);
        player.sendSystemMessage(msg((grantedBy != null ? Rolls.who(grantedBy) + " gave you a companion: " : "New companion: ")
                + c.get("name").getAsString()
                + ". Summon it from the companion panel (sneak + right-click the "
                + "Player Wand) or /companion summon."));
        // The comparison is by identity, so a player granting to themselves receives only the
        // first message.
        if (grantedBy != null && grantedBy != player) {
            grantedBy.sendSystemMessage(msg(Rolls.who(player) + " now has "
                    + c.get("name").getAsString() + "."));
        }
    }

    /** Remove from the roster, dismissing it first if it is out. */
    public static void remove(ServerPlayer player, String idOrName) {
        // Looks up by id or name, dismisses any live mob, then reads the roster again and removes
        // the record found by its id, so the exact record goes even when the input matched a name
        // fragment.
        JsonArray list = list(player);
        JsonObject c = find(list, idOrName);
        if (c == null) {
            player.sendSystemMessage(error("You have no companion called " + idOrName + "."));
            return;
        }
        // Quiet dismiss, so the player gets only the removal notice below.
        dismiss(player, c.get("id").getAsString(), false);
        list = list(player);
        list.remove(find(list, c.get("id").getAsString()));
        store(player, list);
        player.sendSystemMessage(msg(c.get("name").getAsString() + " is no longer your companion."));
    }

    // ------------------------------------------------------------------ the mob looks like what it is

    /** The mob's own look as SNBT, without position, health, name and other per-instance state. */
    private static String look(Mob mob) {
        // Saves the mob's full NBT and strips the per-instance keys listed, so that loading it on
        // summon brings back the creature's appearance and traits but not its old identity, place,
        // health, name, AI switch, brain, tags or attachments. The SNBT string is parsed back with
        // TagParser in summon.
        CompoundTag t = new CompoundTag();
        mob.saveWithoutId(t);
        for (String key : List.of("UUID", "Pos", "Motion", "Rotation", "FallDistance", "Fire",
                "Air", "OnGround", "PortalCooldown", "Passengers", "leash", "Leash", "NoAI",
                "CustomName", "CustomNameVisible", "Health", "AbsorptionAmount", "HurtTime",
                "HurtByTimestamp", "DeathTime", "Brain", "NeoForgeData", "PersistenceRequired",
                "Glowing", "Tags", "neoforge:attachments")) {
            t.remove(key);
        }
        return t.toString();
    }

    /** Mark a mob as a companion of {@code owner}, name it and clear its targeting. */
    private static void tame(ServerPlayer owner, Mob mob, JsonObject c) {
        // This compound is what ownerOf and idOf read, and what onDamage and onJoin use to
        // recognise the mob as a companion.
        CompoundTag tag = new CompoundTag();
        tag.putUUID("owner", owner.getUUID());
        tag.putString("id", c.get("id").getAsString());
        mob.getPersistentData().put(TAG, tag);

        mob.setCustomName(Component.literal(c.get("name").getAsString()));
        mob.setCustomNameVisible(true);
        // Marks the mob persistent so it is not despawned like a wild mob.
        mob.setPersistenceRequired();
        mob.setNoAi(false);
        // Clearing the target and every target goal keeps a hostile mob from picking fights;
        // slimes also lose all their other goals because onTick steers their move control
        // directly.
        mob.setTarget(null);
        mob.targetSelector.removeAllGoals(g -> true);
        if (mob instanceof Slime) mob.goalSelector.removeAllGoals(g -> true);
        // From now on mob(server, id) resolves to this mob, and onJoin lets in only this UUID for
        // the id.
        OUT.put(c.get("id").getAsString(), mob.getUUID());
        // A fresh tame always follows; the record's follow flag is set to match, but it is only
        // kept once the caller stores the roster.
        STAY.remove(c.get("id").getAsString()); // back to following
        c.addProperty("follow", true);
    }

    // ------------------------------------------------------------------ summoning

    public static void summon(ServerPlayer player, String idOrName) {
        // Spawns a rostered companion beside the player, restores or rolls its look, tags it,
        // stores the roster and, if the player is in an encounter, adds it to the fight.
        JsonArray list = list(player);
        JsonObject c = find(list, idOrName);
        if (c == null) {
            player.sendSystemMessage(error("You have no companion called " + idOrName + "."));
            return;
        }
        String id = c.get("id").getAsString();
        // A companion whose live mob can still be found is not spawned twice.
        if (mob(player.server, id) != null) {
            player.sendSystemMessage(msg(c.get("name").getAsString() + " is already here."));
            return;
        }
        var type = BuiltInRegistries.ENTITY_TYPE.getOptional(
                ResourceLocation.tryParse(c.get("mob").getAsString())).orElse(null);
        Entity at = SpectateManager.standIn(player);
        ServerLevel level = (ServerLevel) at.level();
        Entity e = type == null ? null : type.create(level);
        // An entity that is not a Mob cannot be tamed or steered, so it is discarded before ever
        // being added to the level.
        if (!(e instanceof Mob mob)) {
            if (e != null) e.discard();
            player.sendSystemMessage(error(c.get("mob").getAsString() + " can't be summoned as a companion."));
            return;
        }
        // Fresh means no stored look yet: the first summon of a record made by add.
        boolean fresh = !c.has("mobData");
        if (!fresh) {
            try {
                // A tag that fails to parse or load is logged and the mob is summoned with its
                // default look; the position set below overrides whatever the load left.
                mob.load(TagParser.parseTag(c.get("mobData").getAsString()));
            } catch (Exception ex) {
                RollForInitiative.LOGGER.warn("Couldn't restore {}'s look", c.get("name").getAsString(), ex);
            }
        }
        // Beside the player, not inside them: spiral outwards until there is room.
        Vec3 base = at.position();
        for (int k = 0; k < 24; k++) {
            double angle = k * 2.4;
            double r = 1.5 + k * 0.15;
            mob.moveTo(base.x + Math.cos(angle) * r, base.y, base.z + Math.sin(angle) * r,
                    at.getYRot(), 0.0F);
            if (level.noCollision(mob)) break;
        }
        // Only a fresh mob is finalised, so its random spawn traits are rolled once and then kept
        // through the look captured below.
        if (fresh) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                MobSpawnType.MOB_SUMMONED, null);
        // The mob is added to the level before tame writes its tag and OUT entry.
        level.addFreshEntity(mob);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, mob.getX(), mob.getY() + mob.getBbHeight() / 2.0F,
                mob.getZ(), 12, mob.getBbWidth() / 2.0F, mob.getBbHeight() / 3.0F, mob.getBbWidth() / 2.0F, 0.0);
        tame(player, mob, c);
        // The look is captured after finalizeSpawn so later summons rebuild the same creature.
        if (fresh) c.addProperty("mobData", look(mob));
        // This store keeps the new mobData and the follow flag that tame reset to true.
        store(player, list); // and the roster says it follows again
        SELECTED.put(player.getUUID(), id);

        // Summoning mid-fight joins the player's encounter.
        InitiativeManager.Encounter fight = InitiativeManager.encounterFor(player);
        // The companion joins only if the player has an entry of their own in that encounter.
        InitiativeManager.Entry mine = fight == null ? null : fight.byId(player.getStringUUID());
        if (mine != null) joinFight(player, c, mob, fight, mine);
        sync(player);
    }

    /**
     * Sends the live mob away without touching the roster record, so its HP and look are kept for
     * the next summon.
     */
    public static void dismiss(ServerPlayer player, String idOrName, boolean say) {
        JsonArray list = list(player);
        JsonObject c = find(list, idOrName);
        if (c == null) {
            if (say) player.sendSystemMessage(error("You have no companion called " + idOrName + "."));
            return;
        }
        String id = c.get("id").getAsString();
        Mob mob = mob(player.server, id);
        if (mob != null) {
            var fight = InitiativeManager.findMob(mob.getUUID());
            // The combat entry is removed before the mob is discarded, so no encounter keeps an
            // entry for a vanished mob.
            if (fight != null) InitiativeManager.removeEntry(player.server, fight.getKey(), fight.getValue());
            if (mob.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.POOF, mob.getX(), mob.getY() + mob.getBbHeight() / 2.0F,
                        mob.getZ(), 15, mob.getBbWidth() / 2.0F, mob.getBbHeight() / 3.0F, mob.getBbWidth() / 2.0F, 0.02);
            }
            mob.discard();
            if (say) player.sendSystemMessage(msg(c.get("name").getAsString() + " is tucked away."));
        }
        // OUT and STAY are cleared even when no mob was found, so a lost mob stops counting as
        // out.
        OUT.remove(id);
        STAY.remove(id);
        sync(player);
    }

    @Nullable
    public static Mob mob(MinecraftServer server, String id) {
        // Null both when the companion was never summoned in this run and when CombatMobs.find
        // cannot locate the UUID.
        UUID uuid = OUT.get(id);
        return uuid == null ? null : CombatMobs.find(server, uuid);
    }

    /** The owner of a companion mob, or null. */
    @Nullable
    public static UUID ownerOf(Entity entity) {
        // getCompound yields an empty compound when the key is absent, so an untagged entity reads
        // as having no owner; idOf below does the same for the id.
        CompoundTag t = entity.getPersistentData().getCompound(TAG);
        return t.hasUUID("owner") ? t.getUUID("owner") : null;
    }

    @Nullable
    public static String idOf(Entity entity) {
        CompoundTag t = entity.getPersistentData().getCompound(TAG);
        return t.contains("id") ? t.getString("id") : null;
    }

    // ------------------------------------------------------------------ behaviour

    public static void setFollow(ServerPlayer player, String idOrName, boolean follow) {
        // Sets the record's follow flag and pins or clears the stay point for a companion that is
        // out.
        JsonArray list = list(player);
        JsonObject c = find(list, idOrName);
        if (c == null) {
            player.sendSystemMessage(error("You have no companion called " + idOrName + "."));
            return;
        }
        c.addProperty("follow", follow);
        store(player, list);
        Mob mob = mob(player.server, c.get("id").getAsString());
        // Staying pins the mob at the block it stands on now; if the companion is not out, any
        // stay point is cleared even though the record may say follow is off, and the next
        // summon's tame sets follow back on.
        if (!follow && mob != null) STAY.put(c.get("id").getAsString(), mob.blockPosition());
        else STAY.remove(c.get("id").getAsString());
    }

    /**
     * Change a companion's HP (negative damage heals), clamped to 0..maxHp. In a fight the
     * combat entry takes the change instead.
     */
    public static void changeHp(ServerPlayer player, String idOrName, int damage) {
        // Applies damage (negative to heal) either to the combat entry, when the live mob is in a
        // fight, or to the roster record.
        JsonArray list = list(player);
        JsonObject c = find(list, idOrName);
        if (c == null) {
            player.sendSystemMessage(error("You have no companion called " + idOrName + "."));
            return;
        }
        Mob mob = mob(player.server, c.get("id").getAsString());
        var fight = mob == null ? null : InitiativeManager.findMob(mob.getUUID());
        if (fight != null) {
            // In a fight the combat entry holds the HP.
            String text = CombatMobs.changeHp(player.server, fight.getKey(), fight.getValue(), damage);
            // The change text is broadcast only while the entry is still above 0 HP.
            if (fight.getValue().hp() > 0) {
                InitiativeManager.tell(player.server, fight.getKey().campaign, msg(text));
            }
            return;
        }
        int before = c.get("hp").getAsInt();
        // Clamped to 0..maxHp. With maxHp 20 and hp 5, a damage of -30 gives min(20, 35) = 20; a
        // damage of 8 gives max(0, -3) = 0 and the message adds "and drops!".
        int hp = Math.max(0, Math.min(c.get("maxHp").getAsInt(), before - damage));
        c.addProperty("hp", hp);
        store(player, list);
        // Effects are only visual: a hurt flash for damage, hearts for healing, and nothing for a
        // damage of 0, which is still reported as taking 0 damage.
        if (mob != null && damage > 0) {
            mob.level().broadcastDamageEvent(mob, mob.damageSources().generic());
        } else if (mob != null && damage < 0 && mob.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.HEART, mob.getX(), mob.getY() + mob.getBbHeight() + 0.3,
                    mob.getZ(), 5, mob.getBbWidth() / 2.0F, 0.2, mob.getBbWidth() / 2.0F, 0.0);
        }
        String name = c.get("name").getAsString();
        InitiativeManager.tell(player.server, InitiativeManager.campaignOf(player), msg(damage >= 0
                ? name + " takes " + damage + " damage (" + before + " -> " + hp + " HP)" + (hp == 0 ? " and drops!" : "")
                : name + " heals " + (-damage) + " (" + before + " -> " + hp + " HP)"));
    }

    // ------------------------------------------------------------------ selection

    /** The selected companion if it is out, otherwise the first one that is out. */
    @Nullable
    public static String selectedOut(ServerPlayer player) {
        // The selection counts only when its mob is live; otherwise roster order decides which out
        // companion is used.
        String sel = SELECTED.get(player.getUUID());
        if (sel != null && mob(player.server, sel) != null) return sel;
        for (JsonElement e : list(player)) {
            String id = e.getAsJsonObject().get("id").getAsString();
            if (mob(player.server, id) != null) return id;
        }
        return null;
    }

    public static void select(ServerPlayer player, String id) {
        // The id is stored as given, without checking it against the roster; selectedOut checks it
        // when it is used.
        SELECTED.put(player.getUUID(), id);
        sync(player);
    }

    // ------------------------------------------------------------------ movement

    /** Point the selected companion at a spot. In a fight this is its move. */
    public static void sendTo(ServerPlayer player, BlockPos target) {
        // Sends the selected-or-first out companion to a block: in a fight it walks there as its
        // move, out of a fight it is pinned there.
        String id = selectedOut(player);
        Mob mob = id == null ? null : mob(player.server, id);
        if (mob == null) {
            player.displayClientMessage(Component.translatable("gui.rollforinitiative.companion.none_out"), true);
            return;
        }
        var fight = InitiativeManager.findMob(mob.getUUID());
        if (fight != null) {
            // It may move on the companion's own turn or on its owner's turn; a DM may move it at
            // any time.
            InitiativeManager.Entry cur = fight.getKey().current();
            // Either the companion's own turn or its owner's.
            boolean myTurn = cur != null && (cur == fight.getValue() || player.getUUID().equals(cur.player));
            if (!myTurn && !InitiativeManager.isDm(player)) {
                player.displayClientMessage(Component.translatable("gui.rollforinitiative.companion.not_turn"), true);
                return;
            }
            // walkTo returns the distance in feet; a negative result gets no message.
            int feet = CombatMobs.walkTo(mob, fight.getValue(), target);
            if (feet >= 0) player.displayClientMessage(Component.literal(
                    fight.getValue().name + " moves " + feet + " ft."), true);
            return;
        }
        // Out of combat the companion is simply sent there and stays.
        JsonArray list = list(player);
        JsonObject c = find(list, id);
        // Out of combat, sending it somewhere turns following off, and the roster is written only
        // when the flag actually changes.
        if (c != null && c.get("follow").getAsBoolean()) {
            c.addProperty("follow", false);
            store(player, list);
        }
        // The stay point is what onTick steers toward; it lasts until the companion is told to
        // follow, re-tamed on summon, or dismissed.
        STAY.put(id, target);
    }

    // ------------------------------------------------------------------ fights

    /** The owner joined a fight: bring in (or re-seat) every companion that is out. */
    public static void ownerJoined(ServerPlayer owner, InitiativeManager.Encounter e,
            InitiativeManager.Entry ownerEntry) {
        // Every out companion not yet in any fight joins this encounter; one already in a fight
        // that acts on its owner's turn is moved to the owner's new initiative.
        for (JsonElement el : list(owner)) {
            JsonObject c = el.getAsJsonObject();
            Mob mob = mob(owner.server, c.get("id").getAsString());
            if (mob == null) continue;
            var fight = InitiativeManager.findMob(mob.getUUID());
            if (fight == null) joinFight(owner, c, mob, e, ownerEntry);
            else if (fight.getValue().follows != null) {
                // A companion acting on its owner's turn moves with the owner's new initiative.
                fight.getValue().initiative = ownerEntry.initiative;
                fight.getValue().follows = ownerEntry.id;
            }
        }
        // One sort and one change notice once all companions are handled.
        e.sort();
        InitiativeManager.changed(owner.server, e.campaign);
    }

    private static void joinFight(ServerPlayer owner, JsonObject c, Mob mob,
            InitiativeManager.Encounter e, InitiativeManager.Entry ownerEntry) {
        // The entry's stat block keeps the stat block's name as srdName and shows the companion's
        // own name.
        JsonObject stats = c.getAsJsonObject("statBlock").deepCopy();
        stats.addProperty("srdName", stats.get("name").getAsString());
        stats.addProperty("name", c.get("name").getAsString());
        InitiativeManager.Entry x = InitiativeManager.addMonster(owner.server, e, stats,
                c.get("maxHp").getAsInt(), false);
        // The entry's hp is overwritten with the roster hp, so a wounded companion enters the
        // fight wounded rather than at full health.
        x.monster.addProperty("hp", c.get("hp").getAsInt()); // carried-into-fight wounds count
        x.companionOwner = owner.getUUID();
        x.companionId = c.get("id").getAsString();
        // An owner-turn companion copies the owner's initiative and follows the owner's entry;
        // otherwise it keeps the initiative that addMonster gave it.
        if ("owner".equals(turn(c))) {
            // Act right after the owner: same initiative, following the owner's entry.
            x.initiative = ownerEntry.initiative;
            x.follows = ownerEntry.id;
            InitiativeManager.tell(owner.server, e.campaign, InitiativeManager.prefix(
                    x.name + " joins the fight, acting right after " + ownerEntry.name + "."));
        } else {
            InitiativeManager.tell(owner.server, e.campaign, InitiativeManager.prefix(
                    x.name + " joins the fight (initiative " + x.initiative + ")."));
        }
        // Links the live mob to its entry before the encounter is re-sorted and announced.
        CombatMobs.link(mob, x);
        e.sort();
        InitiativeManager.changed(owner.server, e.campaign);
    }

    /**
     * Records without a turn member count as taking their own turn.
     */
    private static String turn(JsonObject c) {
        return c.has("turn") ? c.get("turn").getAsString() : "own";
    }

    /**
     * How a companion takes its turn: "own" or "owner" (see
     * {@link InitiativeManager.Entry#follows}).
     */
    public static void setTurn(ServerPlayer player, String idOrName, String turn) {
        JsonArray list = list(player);
        JsonObject c = find(list, idOrName);
        // An unknown turn value or companion is ignored without a message.
        if (c == null || !List.of("own", "owner").contains(turn)) return;
        c.addProperty("turn", turn);
        store(player, list);
        // Re-seat a creature already in the fight so the change takes hold now.
        Mob mob = mob(player.server, c.get("id").getAsString());
        var fight = mob == null ? null : InitiativeManager.findMob(mob.getUUID());
        if (fight != null) {
            InitiativeManager.Encounter e = fight.getKey();
            InitiativeManager.Entry x = fight.getValue();
            InitiativeManager.Entry owner = e.byId(player.getStringUUID());
            // "owner" only takes hold when the owner has an entry in that encounter; otherwise it
            // falls through to a fresh roll of its own, even when "owner" was asked for.
            if (turn.equals("owner") && owner != null) {
                x.initiative = owner.initiative;
                x.follows = owner.id;
            } else {
                x.follows = null;
                // The new initiative is 1d20 with the dex modifier appended, the modifier coming
                // from the entry's dex (10 when absent), with 10 plus that modifier passed as the
                // second argument to Dice.total.
                int dex = SrdMonsters.modifier(SrdMonsters.intOf(x.monster, "dex", 10));
                x.initiative = Dice.total("1d20" + SrdMonsters.signed(dex), 10 + dex);
                InitiativeManager.tell(player.server, e.campaign, InitiativeManager.prefix(
                        x.name + " takes its own turn (initiative " + x.initiative + ")."));
            }
            e.sort();
            InitiativeManager.changed(player.server, e.campaign);
        }
    }

    /** Mirror an in-fight companion's health onto its roster entry. */
    public static void fightHpChanged(MinecraftServer server, InitiativeManager.Entry x) {
        // With the owner offline nothing is mirrored; the record is found by its id.
        ServerPlayer owner = server.getPlayerList().getPlayer(x.companionOwner);
        if (owner == null) return;
        JsonArray list = list(owner);
        JsonObject c = find(list, x.companionId);
        if (c != null) {
            c.addProperty("hp", x.hp());
            store(owner, list);
        }
    }

    /** A companion reached 0 HP in a fight: it is down, not gone — tucked away at 0 HP. */
    public static void downed(MinecraftServer server, InitiativeManager.Encounter e,
            InitiativeManager.Entry x) {
        // Saves the 0 HP onto the record first, then dismiss removes both the entry and the mob;
        // with the owner offline only the combat entry is removed.
        ServerPlayer owner = server.getPlayerList().getPlayer(x.companionOwner);
        fightHpChanged(server, x);
        InitiativeManager.tell(server, e.campaign, InitiativeManager.prefix(
                x.name + " drops to 0 HP and vanishes."));
        if (owner != null) {
            dismiss(owner, x.companionId, false);
        } else {
            InitiativeManager.removeEntry(server, e, x);
        }
    }

    // ------------------------------------------------------------------ combat conveniences (roll panel)

    @Nullable
    private static JsonObject action(JsonObject c, String list, int index) {
        // Null when the stat block has no such member, when that member is not an array, or when
        // the index is out of range.
        JsonObject stats = c.getAsJsonObject("statBlock");
        if (!stats.has(list) || !stats.get(list).isJsonArray()) return null;
        JsonArray arr = stats.getAsJsonArray(list);
        return index >= 0 && index < arr.size() ? arr.get(index).getAsJsonObject() : null;
    }

    /**
     * Roll one of a companion's actions. {@code part} is "attack", "damage" or "both". With a
     * target AC and {@code fightForVerdict} the attack total is also judged against that AC;
     * the verdict goes to that campaign's DM only.
     */
    public static void roll(ServerPlayer player, String id, String list, int index, String part,
            @Nullable String target, @Nullable Integer targetAc,
            @Nullable InitiativeManager.Encounter fightForVerdict) {
        // Expressions and their context labels are built as parallel lists, one pair per roll.
        JsonObject c = find(list(player), id);
        JsonObject act = c == null ? null : action(c, list, index);
        if (act == null) return;
        String name = c.get("name").getAsString();
        String actName = act.get("name").getAsString();
        String vs = target == null ? "" : " vs " + target;

        List<String> expressions = new ArrayList<>();
        List<String> contexts = new ArrayList<>();
        // "attack" rolls only the attack, "damage" only the damage, and "both" rolls the attack
        // first and then the damage, each only if the action has that member.
        if (!part.equals("damage") && act.has("attack")) {
            expressions.add(act.get("attack").getAsString());
            contexts.add(actName + " attack" + vs);
        }
        if (!part.equals("attack") && act.has("damage")) {
            expressions.add(act.get("damage").getAsString());
            String type = act.has("damageType") ? act.get("damageType").getAsString() : "";
            // The label names the damage type when one is given and adds the save when the action
            // has one, for example "Bite (piercing) vs Zombie, DEX save".
            contexts.add(actName + (type.isEmpty() ? " damage" : " (" + type + ")")
                    + vs + (act.has("save") ? ", " + act.get("save").getAsString() + " save" : ""));
        }
        if (expressions.isEmpty()) {
            player.sendSystemMessage(error(actName + " has nothing to roll."));
            return;
        }

        IntConsumer verdict = null;
        // A verdict is made only with both an AC and an encounter, an action that has an attack,
        // and a roll that includes it.
        if (targetAc != null && fightForVerdict != null && act.has("attack") && !part.equals("damage")) {
            // Unboxed into a local so the lambda captures a plain int.
            int ac = targetAc;
            // A total equal to the AC hits: 15 against AC 15 reports HIT, 14 reports MISS, and the
            // message goes to that campaign's DM only.
            verdict = total -> InitiativeManager.tellDm(player.server, fightForVerdict.campaign,
                    Component.literal("[DM] ").withStyle(ChatFormatting.DARK_PURPLE)
                            .append(Component.literal(name + "'s " + actName + vs + ": "
                                    + total + " vs AC " + ac + " - ").withStyle(ChatFormatting.WHITE))
                            .append(total >= ac
                                    ? Component.literal("HIT").withStyle(
                                            ChatFormatting.GREEN, ChatFormatting.BOLD)
                                    : Component.literal("MISS").withStyle(
                                            ChatFormatting.RED, ChatFormatting.BOLD)));
        }
        // The expression and context pairs go to Rolls.roll along with the verdict callback, or
        // null when there is no verdict.
        Rolls.roll(player, name, expressions, contexts, verdict);
        // The companion swings as the roll is made.
        Mob mob = mob(player.server, c.get("id").getAsString());
        // The swing is cosmetic and happens only if the companion is out.
        if (mob != null) mob.swing(InteractionHand.MAIN_HAND, true);
    }

    /** A save, a check, or a skill — stat-block proficiency included. */
    public static void check(ServerPlayer player, String id, String kind, String key) {
        JsonObject c = find(list(player), id);
        // MonsterChecks.roll gives the expression and its label as a two-element array, or null
        // when nothing matches, in which case nothing is rolled.
        String[] roll = c == null ? null : MonsterChecks.roll(c.getAsJsonObject("statBlock"), kind, key);
        if (roll != null) Rolls.roll(player, c.get("name").getAsString(), List.of(roll[0]), List.of(roll[1]), null);
    }

    public static void describe(ServerPlayer player, String id, String list, int index) {
        // Broadcasts the action's desc text to the player's campaign, styled with the companion's
        // name.
        JsonObject c = find(list(player), id);
        JsonObject act = c == null ? null : action(c, list, index);
        if (act != null) {
            InitiativeManager.tell(player.server, InitiativeManager.campaignOf(player), Component
                    .literal(c.get("name").getAsString() + " - ").withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(Component.literal(act.get("name").getAsString())
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                    .append(Component.literal(": " + SrdMonsters.strOf(act, "desc"))
                            .withStyle(ChatFormatting.WHITE)));
        }
    }

    /** Pick which attack this companion uses in a fight (matches the action's name). */
    public static void setAttack(ServerPlayer player, String id, String attack) {
        JsonArray list = list(player);
        // The name is stored without checking it against the actions; attack falls back to the
        // first action with an attack if nothing matches.
        JsonObject c = find(list, id);
        if (c == null) return;
        c.addProperty("attack", attack);
        store(player, list);
    }

    /** The selected companion attacks a mob in a fight with its chosen (or first) attack. */
    public static void attack(ServerPlayer player, Mob targetMob) {
        // The target mob has to be in a fight and a companion has to be out; either failing gives
        // the same "none out" notice.
        var fight = InitiativeManager.findMob(targetMob.getUUID());
        String id = selectedOut(player);
        JsonObject c = id == null ? null : find(list(player), id);
        if (fight == null || c == null) {
            player.displayClientMessage(Component.translatable("gui.rollforinitiative.companion.none_out"), true);
            return;
        }
        JsonObject stats = c.getAsJsonObject("statBlock");
        JsonArray actions = stats.has("actions") ? stats.getAsJsonArray("actions") : new JsonArray();
        int index = -1;
        // A name match with the chosen attack wins and ends the loop; until then the first action
        // with an attack member is kept. With actions Bite and Claw and a chosen "Claw", index is
        // 0 after Bite and 1 after Claw; with nothing chosen it stays 0.
        for (int i = 0; i < actions.size(); i++) {
            JsonObject a = actions.get(i).getAsJsonObject();
            boolean chosen = c.has("attack") && a.get("name").getAsString().equals(c.get("attack").getAsString());
            if (chosen || (index < 0 && a.has("attack"))) {
                index = i;
                if (chosen) break;
            }
        }
        if (index < 0) {
            player.displayClientMessage(Component.literal(
                    c.get("name").getAsString() + " has no attack to make."), true);
            return;
        }
        InitiativeManager.Entry target = fight.getValue();
        Mob mob = mob(player.server, id);
        if (mob != null) {
            // Face the target before swinging.
            double dx = targetMob.getX() - mob.getX();
            double dz = targetMob.getZ() - mob.getZ();
            float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
            mob.setYRot(yaw);
            mob.setYHeadRot(yaw);
            mob.setYBodyRot(yaw);
        }
        // The target's AC comes from its monster block (10 when absent); entries with no monster
        // block pass null, so no verdict is made.
        roll(player, id, "actions", index, "both", target.name,
                target.monster == null ? null : SrdMonsters.intOf(target.monster, "ac", 10),
                fight.getKey());
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        for (ServerPlayer owner : server.getPlayerList().getPlayers()) {
            for (JsonElement e : list(owner)) {
                JsonObject c = e.getAsJsonObject();
                String id = c.get("id").getAsString();
                Mob mob = mob(server, id);
                if (mob == null) continue;
                if (InitiativeManager.findMob(mob.getUUID()) != null) continue; // the fight moves those

                // The target is cleared every tick so nothing the mob picked up since tame sticks.
                mob.setTarget(null);
                // Follow the owner's stand-in, on the same level only.
                Entity lead = SpectateManager.standIn(owner);
                if (lead.level() != mob.level()) continue;
                BlockPos stay = STAY.get(id);
                Vec3 goal = stay != null ? Vec3.atBottomCenterOf(stay) : lead.position();
                double dist = mob.position().distanceTo(goal);
                // A pinned companion stops within 1 block of its spot; a follower stops within 3
                // blocks of its owner.
                double near = stay != null ? 1.0 : 3.0;

                // Only followers are teleported when more than 24 blocks away; a pinned companion
                // always walks to its spot.
                if (stay == null && dist > 24.0) {
                    // Owner got far away: catch up at once.
                    mob.moveTo(lead.getX(), lead.getY(), lead.getZ(), mob.getYRot(), mob.getXRot());
                    mob.getNavigation().stop();
                    continue;
                }
                if (mob instanceof Slime slime) {
                    steerSlime(slime, goal, dist > near);
                    continue;
                }
                // Within range the path is stopped so the mob does not crowd the goal.
                if (dist <= near) {
                    mob.getNavigation().stop();
                    continue;
                }
                // Re-issue pathing periodically; when no path is found from far away, jump ahead.
                if (server.getTickCount() % 10 == 0
                        && !mob.getNavigation().moveTo(goal.x, goal.y, goal.z, 1.1) && dist > 8.0) {
                    // Pathing is re-issued every 10 ticks; when no path is found and the goal is
                    // over 8 blocks away, the mob is placed one block above the goal.
                    mob.moveTo(goal.x, goal.y + 1.0, goal.z, mob.getYRot(), mob.getXRot());
                }
            }
        }
    }

    /** A slime cannot walk; it hops, so its move control is steered directly. */
    private static void steerSlime(Slime slime, Vec3 goal, boolean go) {
        // The methods are looked up by reflection on the move control's own runtime class, because
        // getDeclaredMethod sees only methods declared on that exact class; when they are not
        // found, the exception is swallowed and nothing is steered.
        try {
            Object control = slime.getMoveControl();
            // Same yaw conversion as in attack; with go false the slime gets zero wanted movement
            // and stops hopping.
            float yaw = (float) (Math.atan2(goal.z - slime.getZ(), goal.x - slime.getX()) * 180.0 / Math.PI) - 90.0F;
            var setDirection = control.getClass().getDeclaredMethod("setDirection", float.class, boolean.class);
            var setWantedMovement = control.getClass().getDeclaredMethod("setWantedMovement", double.class);
            setDirection.setAccessible(true);
            setWantedMovement.setAccessible(true);
            setDirection.invoke(control, yaw, go);
            setWantedMovement.invoke(control, go ? 1.0 : 0.0);
        } catch (ReflectiveOperationException ignored) {
            // No slime move control to steer; leave the slime as it is.
        }
    }

    /**
     * Out of a fight, companions take no damage (except from sources that bypass
     * invulnerability), and their fire is put out.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingIncomingDamageEvent event) {
        // Only server-side mobs carrying a companion owner are affected.
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) return;
        if (ownerOf(mob) == null) return;
        // Sources that bypass invulnerability always go through.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // Companions in a fight take their hits normally.
        if (InitiativeManager.findMob(mob.getUUID()) != null) return;
        // Cancelled damage means nothing reaches the mob's vanilla health out of combat.
        event.setCanceled(true);
        // Still show the hit when a player lands one.
        if (event.getSource().getEntity() instanceof ServerPlayer) {
            mob.level().broadcastDamageEvent(mob, event.getSource());
        }
        // Fire is put out so a burning companion is not left burning after the hit is cancelled.
        mob.clearFire();
    }

    /** Keeps any other copy of a companion mob from joining a level. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Keeps out any tagged companion mob whose UUID is not the one OUT has for its id, such as
        // a companion saved with a chunk and loaded after a restart, when OUT is empty.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) return;
        if (ownerOf(mob) == null) return;
        String id = idOf(mob);
        // Only the summoned instance is allowed in the world.
        if (id == null || !mob.getUUID().equals(OUT.get(id))) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Each companion of the leaving player is dismissed quietly; dismiss only reads the
        // roster, so iterating this copy is unaffected.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        for (JsonElement e : list(p)) {
            dismiss(p, e.getAsJsonObject().get("id").getAsString(), false);
        }
        SELECTED.remove(p.getUUID());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Queued on the server thread so the sync is sent after the login handling finishes
            // rather than in the middle of it.
            p.server.execute(() -> sync(p));
        }
    }

    /** Rosters are kept; summoned mobs are not. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Dismisses out companions of online players; clearing the maps afterwards also forgets
        // companions whose owners already left.
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            for (JsonElement e : list(p)) dismiss(p, e.getAsJsonObject().get("id").getAsString(), false);
        }
        OUT.clear();
        STAY.clear();
    }

    // ------------------------------------------------------------------ client sync

    public static void sync(ServerPlayer player) {
        // Sends a JSON payload holding the roster, the selected id (empty when none) and whether
        // the player may add companions.
        JsonObject o = new JsonObject();
        JsonArray list = list(player);
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            // The stored look stays on the server, and since list returns a copy, stripping it
            // here leaves the stored record untouched.
            c.remove("mobData"); // the stored look stays on the server
            Mob mob = mob(player.server, c.get("id").getAsString());
            // out, and for live mobs their entity id and whether they are in a fight, are added
            // only to this client copy.
            c.addProperty("out", mob != null);
            if (mob != null) {
                c.addProperty("entity", mob.getId());
                c.addProperty("inFight", InitiativeManager.findMob(mob.getUUID()) != null);
            }
        }
        o.add("companions", list);
        o.addProperty("selected", SELECTED.getOrDefault(player.getUUID(), ""));
        o.addProperty("canAdd", canAdd(player));
        PacketDistributor.sendToPlayer(player, new CompanionSyncMessage(o.toString()));
    }

    /** Sync, then tell that player's client to open the companion panel. */
    public static void openPanel(ServerPlayer player) {
        // The roster sync is sent first so the panel has data when the open message arrives.
        sync(player);
        PacketDistributor.sendToPlayer(player, new CompanionSyncMessage("{\"open\":true}"));
    }

    /**
     * Lower-cases with the root locale, as the name matching in find does.
     */
    static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}
