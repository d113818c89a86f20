package net.quavirex.rollforinitiative;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.quavirex.rollforinitiative.api.CharacterProvider;
import net.quavirex.rollforinitiative.api.RollForInitiativeApi;
import net.quavirex.rollforinitiative.network.InitiativeSyncMessage;

/**
 * Everything the mod knows about the D&amp;D games on this server: who's in
 * each campaign's combat, whose turn it is, and who's in charge. Only people
 * in the same campaign see or touch each other's combats.
 */
@EventBusSubscriber(modid = "rollforinitiative")
public class InitiativeManager {

	/**
	 * Pretty printing applies to the save file only. Client sync uses JsonObject.toString.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** One line in the order: a player or a monster. */
	public static class Entry {
		public String id;
		public String name;
		public int initiative;
		int tiebreak; // breaks ties in order
		@Nullable public UUID player;
		/** For monsters: a live SRD stat block carrying its current hp. */
		@Nullable public JsonObject monster;
		/** For monsters standing in the world: the entity behind them. */
		@Nullable public UUID mob;
		/** Whether the mob had no AI of its own before combat took it over. */
		boolean mobHadNoAi;
		/** Whether this mob was summoned for the fight. */
		boolean summoned;
		/** The mob's own CustomName from before we renamed it, so we can put it back. */
		@Nullable String mobOldName;
		/** Where their last turn started, kept so you can walk them back. */
		@Nullable public net.minecraft.core.BlockPos turnStart;
		/** What the marker at this combatant's feet shows. */
		public String marker = "turn";
		/** For companions: the player who owns them. */
		@Nullable public UUID companionOwner;
		@Nullable public String companionId;
		/** Who this combatant follows, by id: they are sorted right after them in the order. */
		@Nullable public String follows;

		Entry(String id, String name, int initiative, int tiebreak, @Nullable UUID player) {
			this.id = id;
			this.name = name;
			this.initiative = initiative;
			this.tiebreak = tiebreak;
			this.player = player;
		}

		public boolean isMonster() {
			// Anything without a player counts, including typed NPCs and companions.
			return player == null;
		}

		public int hp() {
			// 0 for entries without a stat block, such as typed NPCs.
			return monster == null ? 0 : SrdMonsters.intOf(monster, "hp", 0);
		}

		public int maxHp() {
			// Falls back to current hp when the block has no maxHp.
			return monster == null ? 0 : SrdMonsters.intOf(monster, "maxHp", hp());
		}
	}

	/** One fight between some people. */
	public static class Encounter {
		public final String campaign;
		public int round = 1;
		public int turn = 0;
		boolean begun = false; // the turn stays at the top until the first advance
		/**
		 * Feeds the "npc:" and "mon:" ids. It is saved with the encounter, so ids aren't reused
		 * after a restart.
		 */
		int nextId = 1;
		/** Whose turn we last recorded a start position for. */
		@Nullable String lastTurnId;
		public final List<Entry> entries = new ArrayList<>();

		Encounter(String campaign) {
			this.campaign = campaign;
		}

		@Nullable
		public Entry current() {
			// Clamped so a turn index past the end still yields the last entry.
			return entries.isEmpty() ? null : entries.get(Math.min(turn, entries.size() - 1));
		}

		@Nullable
		public Entry byId(String id) {
			for (Entry e : entries)
				if (e.id.equals(id))
					return e;
			return null;
		}

		// Highest initiative first; ties broken by tiebreak, then name.
		void sort() {
			Entry cur = current();
			entries.sort(Comparator.comparingInt((Entry e) -> -e.initiative)
					.thenComparingInt(e -> -e.tiebreak)
					.thenComparing(e -> e.name));
			// Followers go right after whoever they follow.
			for (Entry f : new ArrayList<>(entries)) {
				Entry lead = (f.follows == null ? null : byId(f.follows));
				if (lead != null && lead != f) {
					entries.remove(f);
					// The index is taken after the removal, so it points just past the leader in
					// the shortened list.
					entries.add(entries.indexOf(lead) + 1, f);
				}
			}
			// The current combatant was captured before sorting and is found again by identity, so
			// the turn stays with them wherever they land. Until the first advance the turn is
			// pinned to the top, so whoever now sorts highest goes first.
			turn = (cur != null && begun) ? Math.max(0, entries.indexOf(cur)) : 0;
		}

		/** "Goblin" becomes "Goblin 2" when there are two of them in the fight. */
		public String uniqueName(String base) {
			String name = base;
			int n = 2;
			// Matching is case-insensitive through byName, so "goblin" also blocks "Goblin". The
			// first duplicate gets 2, the next 3, and so on.
			while (byName(name) != null)
				name = base + " " + n++;
			return name;
		}

		@Nullable
		public Entry byName(String name) {
			for (Entry e : entries)
				if (e.name.equalsIgnoreCase(name))
					return e;
			return null;
		}
	}

	/** Settings that belong to a game, shared by whoever's in it. */
	public static class Campaign {
		@Nullable public UUID dm;
		public String dmName = "";
		public boolean showMonsterHp = false;
		public boolean splitsJoin = true;
		public boolean alternatingDiagonals = false;
		public int spectateRange = 45;
		public boolean playersAddCompanions = true;
	}

	/** Things that belong to a person, not to any particular campaign. */
	public static class PlayerSettings {
		public String campaign = "1";
		public int initiativeBonus = 0;
		public boolean physicalDice = true;
		public JsonArray companions = new JsonArray();
	}

	private static final Map<String, Encounter> ENCOUNTERS = new HashMap<>();
	private static final Map<String, Campaign> CAMPAIGNS = new HashMap<>();
	private static final Map<UUID, PlayerSettings> PLAYERS = new HashMap<>();
	@Nullable private static MinecraftServer server;
	private static boolean dirty = false;

	// --- Settings ------------------------------------------------------------

	public static PlayerSettings player(UUID id) {
		// Looking a player up creates their settings, so everyone queried gets a line in the save
		// file.
		return PLAYERS.computeIfAbsent(id, k -> new PlayerSettings());
	}

	/**
	 * The campaign from the character provider if it names one, otherwise the
	 * player's own setting; "1" when neither does.
	 */
	public static String campaignOf(ServerPlayer player) {
		String c = RollForInitiativeApi.provider().campaign(player);
		if (c == null || c.isBlank())
			c = player(player.getUUID()).campaign;
		// The result is trimmed, and a blank answer falls back to "1", the same as PlayerSettings'
		// default.
		return (c != null && !c.isBlank()) ? c.trim() : "1";
	}

	public static void setCampaign(ServerPlayer player, String campaign) {
		// Read before the change, because afterwards members() no longer includes this player, and
		// the old table is synced without them.
		String old = campaignOf(player);
		// The provider gets the first say; our own setting is the fallback.
		if (!RollForInitiativeApi.provider().setCampaign(player, campaign)) {
			player(player.getUUID()).campaign = campaign;
			dirty = true;
		}
		if (server != null)
			sync(player.server, old); // the table you left goes on without you
		syncFor(player); // and our own screen opens on the new one
	}

	public static Campaign campaign(String id) {
		// Also creates on read: an unknown campaign id gets default settings.
		return CAMPAIGNS.computeIfAbsent(id, k -> new Campaign());
	}

	public static boolean isDm(ServerPlayer player) {
		// With no DM set, dm is null and this is false.
		return player.getUUID().equals(campaign(campaignOf(player)).dm);
	}

	// --- Encounters ----------------------------------------------------------

	@Nullable
	public static Encounter encounterFor(ServerPlayer player) {
		return ENCOUNTERS.get(campaignOf(player));
	}

	@Nullable
	public static Encounter encounter(String campaign) {
		return ENCOUNTERS.get(campaign);
	}

	public static Iterable<Encounter> encounters() {
		return ENCOUNTERS.values();
	}

	// --- Messaging -----------------------------------------------------------

	/** The online members of a campaign. */
	static List<ServerPlayer> members(MinecraftServer server, String campaign) {
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer p : server.getPlayerList().getPlayers())
			if (campaignOf(p).equals(campaign))
				out.add(p);
		return out;
	}

	public static void tell(MinecraftServer server, String campaign, Component message) {
		members(server, campaign).forEach(p -> p.sendSystemMessage(message));
	}

	public static void tellDm(MinecraftServer server, String campaign, Component message) {
		UUID dm = campaign(campaign).dm;
		// An offline or unset DM gets nothing.
		ServerPlayer p = dm == null ? null : server.getPlayerList().getPlayer(dm);
		if (p != null)
			p.sendSystemMessage(message);
	}

	static Component prefix(String text) {
		return Component.literal("[Initiative] ").withStyle(ChatFormatting.GOLD)
				.append(Component.literal(text).withStyle(ChatFormatting.WHITE));
	}

	// --- Combatants: the humans ----------------------------------------------

	/** The body on the field for a combatant - their stand-in, or their own mob. */
	@Nullable
	public static net.minecraft.world.entity.Entity body(MinecraftServer server, Entry x) {
		if (x.player != null) {
			ServerPlayer p = server.getPlayerList().getPlayer(x.player);
			// Null when the player is offline.
			return p == null ? null : SpectateManager.standIn(p);
		}
		return x.mob == null ? null : CombatMobs.find(server, x.mob);
	}

	/** The combatant whose body this is, and the fight it's in. */
	@Nullable
	public static Map.Entry<Encounter, Entry> findMob(UUID mob) {
		// Searches every fight and returns the first entry holding this mob.
		for (Encounter e : ENCOUNTERS.values())
			for (Entry x : e.entries)
				if (mob.equals(x.mob))
					return Map.entry(e, x);
		return null;
	}

	// --- Turns ---------------------------------------------------------------

	public static void start(ServerPlayer player) {
		String campaign = campaignOf(player);
		Encounter old = ENCOUNTERS.get(campaign);
		if (old != null) {
			// Restarting keeps the monsters but drops the players, who must roll again. Clearing
			// begun keeps the turn at the top until the first advance.
			old.entries.removeIf(x -> !x.isMonster()); // keep the monsters
			old.round = 1;
			old.turn = 0;
			old.begun = false;
		} else {
			ENCOUNTERS.put(campaign, new Encounter(campaign));
		}
		tell(player.server, campaign, prefix("Combat started by " + Rolls.who(player) + "! Roll initiative."));
		changed(player.server, campaign);
	}

	public static Encounter ensure(ServerPlayer player) {
		Encounter e = encounterFor(player);
		if (e == null) {
			start(player);
			// start always leaves an encounter in place for this campaign.
			e = encounterFor(player);
		}
		return e;
	}

	public static void end(ServerPlayer player) {
		String campaign = campaignOf(player);
		// Removed before release and messaging. changed still runs when there was no fight, so
		// clients are told combat is inactive.
		Encounter e = ENCOUNTERS.remove(campaign);
		if (e != null) {
			// Everyone left belongs to themselves.
			e.entries.forEach(x -> CombatMobs.release(player.server, x));
			tell(player.server, campaign, prefix("Combat is over."));
		}
		changed(player.server, campaign);
	}

	public static void advance(ServerPlayer player, int step) {
		Encounter e = encounterFor(player);
		if (e == null || e.entries.isEmpty()) {
			player.sendSystemMessage(prefix("There's no combat with anyone in it. Start combat and roll initiative first."));
			return;
		}
		e.begun = true;
		e.turn += step;
		// Wraps both ways. Past the end starts a new round at the top, and before the start goes
		// to the last entry of the previous round, never below round 1. With four entries, turn 3
		// plus 1 gives turn 0 of the next round. Each call wraps at most once.
		if (e.turn >= e.entries.size()) {
			e.turn = 0;
			e.round++;
		} else if (e.turn < 0) {
			e.turn = e.entries.size() - 1;
			e.round = Math.max(1, e.round - 1);
		}
		// Entries aren't empty here, so this is not null.
		Entry cur = e.current();
		tell(player.server, e.campaign, prefix("Round " + e.round + ": " + cur.name + "'s turn."));
		changed(player.server, e.campaign);
	}

	// --- Initiative ----------------------------------------------------------

	/**
	 * Without a typed bonus the character provider may do the roll; otherwise
	 * this rolls 1d20 plus the saved initiative bonus.
	 */
	public static void rollInitiative(ServerPlayer player, @Nullable Integer bonus) {
		// The provider returns true when it takes over the roll and will call initiativeRolled
		// itself. A typed bonus always skips the provider.
		if (bonus == null && RollForInitiativeApi.provider().rollInitiative(player, iv -> initiativeRolled(player, iv))) {
			return;
		}
		// A typed bonus becomes the saved initiative bonus.
		PlayerSettings settings = player(player.getUUID());
		if (bonus != null) {
			settings.initiativeBonus = bonus;
			dirty = true;
		}
		int b = settings.initiativeBonus;
		// With a bonus of 0 the expression is plain 1d20.
		Rolls.roll(player, List.of("1d20" + (b == 0 ? "" : SrdMonsters.signed(b))), List.of("Initiative"),
				total -> initiativeRolled(player, total));
	}

	/** Add or replace a player's entry from a finished roll. */
	public static void initiativeRolled(ServerPlayer player, int total) {
		Encounter e = encounterFor(player);
		if (e == null)
			return;
		Integer dex = RollForInitiativeApi.provider().dexterity(player);
		// Without a reported dexterity, a score is estimated from the bonus: a +3 bonus gives 16.
		// Monsters break ties on their raw dexterity score, so both sit on the same scale. Typed
		// NPCs use 0 and lose ties.
		int tiebreak = dex != null ? dex : 10 + 2 * player(player.getUUID()).initiativeBonus;
		// The id is the player's UUID, so a re-roll replaces their line instead of adding a
		// second.
		String id = player.getStringUUID();
		Entry old = e.byId(id);
		Entry mine = new Entry(id, Rolls.who(player), total, tiebreak, player.getUUID());
		// In the old entry's place, so sort still finds whose turn it is.
		if (old != null) e.entries.set(e.entries.indexOf(old), mine);
		else e.entries.add(mine);
		e.sort();
		// Companions join along with their owner.
		CompanionManager.ownerJoined(player, e, mine);
		changed(player.server, e.campaign);
	}

	/** Add a monster-ish NPC with a typed-in initiative (GM), or update one by name. */
	public static boolean addNpc(ServerPlayer player, String name, int initiative) {
		Encounter e = encounterFor(player);
		if (e == null)
			return false;
		Entry existing = e.byName(name);
		// Matched case-insensitively. An existing combatant only has its initiative changed.
		if (existing != null) {
			existing.initiative = initiative;
		} else {
			e.entries.add(new Entry("npc:" + (e.nextId++), name, initiative, 0, null));
		}
		e.sort();
		tell(player.server, e.campaign, prefix(name + " joins the fight (initiative " + initiative + ")."));
		changed(player.server, e.campaign);
		return true;
	}

	/**
	 * Add a monster with a fresh rolled initiative (GM), optionally rolling its
	 * hit points from its hit dice.
	 */
	public static Entry addMonster(ServerPlayer gm, JsonObject statBlock, boolean rollHp) {
		// Starts from the stat block's hp, or 1 if it has none. A rolled value is floored at 1.
		// Hit dice that don't parse keep the stat block's hp.
		int hp = SrdMonsters.intOf(statBlock, "hp", 1);
		if (rollHp && statBlock.has("hitDice")) {
			Dice.Result rolled = Dice.roll(statBlock.get("hitDice").getAsString());
			if (rolled != null)
				hp = Math.max(1, rolled.total());
		}
		return addMonster(gm.server, ensure(gm), statBlock, hp);
	}

	/** Adds the monster and announces it to the campaign. */
	public static Entry addMonster(MinecraftServer server, Encounter e, JsonObject statBlock, int hp) {
		return addMonster(server, e, statBlock, hp, true);
	}

	public static Entry addMonster(MinecraftServer server, Encounter e, JsonObject statBlock, int hp, boolean announce) {
		// A private copy, so each goblin fights only for itself.
		JsonObject monster = statBlock.deepCopy();
		monster.addProperty("hp", hp);
		monster.addProperty("maxHp", hp);
		// Remember the SRD's name for it separately from what the table calls it ("Goblin 3").
		if (!monster.has("srdName"))
			monster.addProperty("srdName", statBlock.get("name").getAsString());
		int dexMod = SrdMonsters.modifier(SrdMonsters.intOf(statBlock, "dex", 10));
		int init = Dice.total("1d20" + SrdMonsters.signed(dexMod), 10 + dexMod);

		Entry entry = new Entry("mon:" + (e.nextId++), e.uniqueName(statBlock.get("name").getAsString()), init,
				SrdMonsters.intOf(statBlock, "dex", 10), null);
		entry.monster = monster;
		e.entries.add(entry);
		e.sort();
		if (announce)
			tell(server, e.campaign, prefix(entry.name + " joins the fight (initiative " + init + ")."));
		changed(server, e.campaign);
		return entry;
	}

	/** Remove a combatant by name (GM). Adjusts the active turn if needed. */
	public static boolean remove(ServerPlayer player, String name) {
		Encounter e = encounterFor(player);
		Entry x = e == null ? null : e.byName(name);
		if (x == null)
			return false;
		removeEntry(player.server, e, x);
		return true;
	}

	/** Take a combatant out of the order, and off the field. */
	public static void removeEntry(MinecraftServer server, Encounter e, Entry x) {
		// Captured before removal so the turn can follow the same combatant afterwards.
		Entry cur = e.current();
		CombatMobs.release(server, x);
		e.entries.remove(x);
		// If the removed combatant held the turn, the index stays put and passes to whoever slid
		// into that slot, clamped to the new end. With three entries and turn 2 removed, the turn
		// becomes 1.
		e.turn = (cur != null && e.entries.contains(cur)) ? e.entries.indexOf(cur) : Math.min(e.turn, Math.max(0, e.entries.size() - 1));
		changed(server, e.campaign);
	}

	/** The order as chat lines, with monster hit points shown per campaign settings. */
	public static List<String> describe(ServerPlayer player) {
		List<String> lines = new ArrayList<>();
		Encounter e = encounterFor(player);
		if (e == null) {
			lines.add("No combat in campaign " + campaignOf(player) + ".");
			return lines;
		}
		boolean dm = isDm(player);
		boolean showHp = dm || campaign(e.campaign).showMonsterHp;
		lines.add("Campaign " + e.campaign + ", round " + e.round + ":");
		for (int i = 0; i < e.entries.size(); i++) {
			Entry x = e.entries.get(i);
			// Companions always show their hit points; armor class is for the DM only.
			String hp = "";
			if (x.monster != null && (showHp || x.companionOwner != null)) {
				hp = "  (" + x.hp() + "/" + x.maxHp() + " HP";
				if (dm)
					hp += ", AC " + SrdMonsters.intOf(x.monster, "ac", 10);
				hp += ")";
			}
			// Before the first advance the turn is 0, so the top line is marked.
			lines.add((i == e.turn ? "> " : "  ") + x.initiative + "  " + x.name + hp);
		}
		if (e.entries.isEmpty())
			lines.add("  (nobody yet - roll initiative)");
		return lines;
	}

	// --- Sync to clients ------------------------------------------------------

	private static JsonObject state(MinecraftServer server, String campaign, @Nullable ServerPlayer viewer) {
		// Built per viewer, since the DM sees stat blocks, armor class and mob details that others
		// don't.
		JsonObject o = new JsonObject();
		Encounter e = ENCOUNTERS.get(campaign);
		Campaign c = campaign(campaign);
		boolean dm = viewer != null && viewer.getUUID().equals(c.dm);
		o.addProperty("campaign", campaign);
		o.addProperty("active", e != null);
		o.addProperty("isDm", dm);
		o.addProperty("dmName", c.dm == null ? "" : c.dmName);
		o.addProperty("showMonsterHp", c.showMonsterHp);
		o.addProperty("splitsJoin", c.splitsJoin);
		o.addProperty("alternatingDiagonals", c.alternatingDiagonals);
		o.addProperty("spectateRange", c.spectateRange);
		// Present only when the viewer has a body on the field.
		if (viewer != null && SpectateManager.body(viewer) != null)
			o.addProperty("myBody", SpectateManager.body(viewer).getId());
		// Without a fight only campaign settings go out, so round, turn and entries are absent.
		if (e == null)
			return o;
		o.addProperty("round", e.round);
		o.addProperty("turn", e.turn);
		JsonArray list = new JsonArray();
		for (Entry x : e.entries) {
			JsonObject j = new JsonObject();
			j.addProperty("id", x.id);
			j.addProperty("name", x.name);
			j.addProperty("init", x.initiative);
			j.addProperty("marker", x.marker);
			// Where their last turn started.
			if (x.turnStart != null) {
				JsonArray start = new JsonArray();
				start.add(x.turnStart.getX());
				start.add(x.turnStart.getY());
				start.add(x.turnStart.getZ());
				j.add("start", start);
			}
			if (x.player != null) {
				j.addProperty("player", x.player.toString());
				ServerPlayer p = server.getPlayerList().getPlayer(x.player);
				// Their stand-in's entity id, so clients can find it in the level.
				if (p != null)
					j.addProperty("playerEntity", SpectateManager.standIn(p).getId());
				// Their live health, for characters that report it. Armor class stays the DM's.
				CharacterProvider.Status status = p == null ? null : RollForInitiativeApi.provider().status(p);
				if (status != null) {
					j.addProperty("hp", status.hp());
					j.addProperty("maxHp", status.maxHp());
					if (dm)
						j.addProperty("ac", status.armorClass());
				}
			} else {
				j.addProperty("monster", true);
				if (x.companionOwner != null) {
					j.addProperty("companion", true);
					j.addProperty("owner", x.companionOwner.toString());
				}
				// Hit points for the DM, for everyone when the campaign shows them, and always for companions.
				if (x.monster != null && (dm || c.showMonsterHp || x.companionOwner != null)) {
					j.addProperty("hp", x.hp());
					j.addProperty("maxHp", x.maxHp());
				}
				if (dm && x.monster != null)
					j.add("stats", x.monster);
			}
			// Their model, if it's out in the world.
			Mob mob = x.mob == null ? null : CombatMobs.find(server, x.mob);
			if (mob != null) {
				j.addProperty("entity", mob.getId());
				if (dm) {
					j.addProperty("flyer", CombatMobs.isFlyer(mob, x));
					j.addProperty("mobType", BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString());
				}
			}
			list.add(j);
		}
		o.add("entries", list);
		return o;
	}

	/**
	 * State travels as the JSON text in UTF-8 bytes.
	 */
	private static void send(MinecraftServer server, String campaign, ServerPlayer p) {
		PacketDistributor.sendToPlayer(p,
				new InitiativeSyncMessage(state(server, campaign, p).toString().getBytes(StandardCharsets.UTF_8)));
	}

	/** Push fresh state to everyone in the campaign. */
	public static void sync(MinecraftServer server, String campaign) {
		for (ServerPlayer p : members(server, campaign))
			send(server, campaign, p);
	}

	/** Push current state to one player, and to their whole campaign if they're in its combat. */
	public static void syncFor(ServerPlayer player) {
		send(player.server, campaignOf(player), player);
		Encounter e = encounterFor(player);
		if (e != null && e.entries.stream().anyMatch(x -> player.getUUID().equals(x.player)))
			sync(player.server, e.campaign);
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Run later on the server thread, once the login has finished.
			player.server.execute(() -> syncFor(player));
		}
	}

	// --- Persistence ----------------------------------------------------------

	private static Path file(MinecraftServer server) {
		return server.getWorldPath(LevelResource.ROOT)
				.resolve("rollforinitiative").resolve("campaigns.json");
	}

	// Campaigns saved by D&D Sheets, read when there's no file of our own yet.
	private static Path legacyFile(MinecraftServer server) {
		return server.getWorldPath(LevelResource.ROOT).resolve("dndsheets").resolve("campaigns.json");
	}

	@SubscribeEvent
	public static void onStarted(ServerStartedEvent event) {
		server = event.getServer();
		// These maps are static and outlive a single server, so a second world opened in the same
		// game would otherwise inherit the first world's state.
		ENCOUNTERS.clear();
		CAMPAIGNS.clear();
		PLAYERS.clear();
		Path path = file(server);
		// The legacy file is read only when there is no file of our own. The next save writes to
		// our own path.
		if (!Files.exists(path)) {
			path = legacyFile(server);
			if (!Files.exists(path))
				return;
			RollForInitiative.LOGGER.info("Reading campaigns saved by D&D Sheets from {}", path);
		}
		try {
			JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
			// "campaigns" and "encounters" must be present, because a missing one throws and is
			// logged below. "players" is optional.
			for (Map.Entry<String, JsonElement> c : root.getAsJsonObject("campaigns").entrySet()) {
				JsonObject j = c.getValue().getAsJsonObject();
				Campaign campaign = campaign(c.getKey());
				campaign.dm = j.has("dm") ? UUID.fromString(j.get("dm").getAsString()) : null;
				campaign.dmName = j.has("dmName") ? j.get("dmName").getAsString() : "";
				campaign.showMonsterHp = j.has("showMonsterHp") && j.get("showMonsterHp").getAsBoolean();
				campaign.splitsJoin = !j.has("splitsJoin") || j.get("splitsJoin").getAsBoolean();
				campaign.alternatingDiagonals = j.has("alternatingDiagonals") && j.get("alternatingDiagonals").getAsBoolean();
				campaign.spectateRange = j.has("spectateRange") ? j.get("spectateRange").getAsInt() : 45;
				campaign.playersAddCompanions = !j.has("playersAddCompanions") || j.get("playersAddCompanions").getAsBoolean();
			}
			for (Map.Entry<String, JsonElement> c : root.getAsJsonObject("encounters").entrySet()) {
				JsonObject j = c.getValue().getAsJsonObject();
				Encounter e = new Encounter(c.getKey());
				e.round = j.get("round").getAsInt();
				e.turn = j.get("turn").getAsInt();
				e.begun = j.get("begun").getAsBoolean();
				e.nextId = j.get("nextId").getAsInt();
				for (JsonElement el : j.getAsJsonArray("entries")) {
					JsonObject x = el.getAsJsonObject();
					Entry entry = new Entry(
							x.get("id").getAsString(),
							x.get("name").getAsString(),
							x.get("init").getAsInt(),
							x.get("tiebreak").getAsInt(),
							x.has("player") ? UUID.fromString(x.get("player").getAsString()) : null);
					entry.monster = x.has("monster") ? x.getAsJsonObject("monster") : null;
					entry.mob = x.has("mob") ? UUID.fromString(x.get("mob").getAsString()) : null;
					entry.mobHadNoAi = x.has("mobHadNoAi") && x.get("mobHadNoAi").getAsBoolean();
					entry.mobOldName = x.has("mobOldName") ? x.get("mobOldName").getAsString() : null;
					entry.summoned = x.has("summoned") && x.get("summoned").getAsBoolean();
					entry.marker = x.has("marker") ? x.get("marker").getAsString() : "turn";
					entry.companionOwner = x.has("companionOwner") ? UUID.fromString(x.get("companionOwner").getAsString()) : null;
					entry.companionId = x.has("companionId") ? x.get("companionId").getAsString() : null;
					entry.follows = x.has("follows") ? x.get("follows").getAsString() : null;
					if (x.has("turnStart")) {
						JsonArray t = x.getAsJsonArray("turnStart");
						entry.turnStart = new net.minecraft.core.BlockPos(t.get(0).getAsInt(), t.get(1).getAsInt(), t.get(2).getAsInt());
					}
					e.entries.add(entry);
				}
				ENCOUNTERS.put(e.campaign, e);
			}
			if (root.has("players")) {
				for (Map.Entry<String, JsonElement> pl : root.getAsJsonObject("players").entrySet()) {
					JsonObject j = pl.getValue().getAsJsonObject();
					PlayerSettings player = player(UUID.fromString(pl.getKey()));
					player.campaign = j.has("campaign") ? j.get("campaign").getAsString() : "1";
					player.initiativeBonus = j.has("initiativeBonus") ? j.get("initiativeBonus").getAsInt() : 0;
					player.physicalDice = !j.has("physicalDice") || j.get("physicalDice").getAsBoolean();
					player.companions = j.has("companions") ? j.getAsJsonArray("companions") : new JsonArray();
				}
			}
		} catch (Exception ex) {
			// Whatever was read before the failure stays loaded.
			RollForInitiative.LOGGER.error("Couldn't read {}", path, ex);
		}
	}

	private static void save() {
		// Nothing is saved before a server has started or after it has stopped.
		if (server == null)
			return;
		JsonObject root = new JsonObject();
		JsonObject campaigns = new JsonObject();
		CAMPAIGNS.forEach((id, c) -> {
			JsonObject j = new JsonObject();
			// dmName is written only alongside a DM. Loading reads its absence as "".
			if (c.dm != null) {
				j.addProperty("dm", c.dm.toString());
				j.addProperty("dmName", c.dmName);
			}
			j.addProperty("showMonsterHp", c.showMonsterHp);
			j.addProperty("splitsJoin", c.splitsJoin);
			j.addProperty("alternatingDiagonals", c.alternatingDiagonals);
			j.addProperty("spectateRange", c.spectateRange);
			j.addProperty("playersAddCompanions", c.playersAddCompanions);
			campaigns.add(id, j);
		});
		JsonObject encounters = new JsonObject();
		ENCOUNTERS.forEach((id, e) -> {
			JsonObject j = new JsonObject();
			j.addProperty("round", e.round);
			j.addProperty("turn", e.turn);
			j.addProperty("begun", e.begun);
			j.addProperty("nextId", e.nextId);
			JsonArray list = new JsonArray();
			for (Entry x : e.entries) {
				JsonObject o = new JsonObject();
				o.addProperty("id", x.id);
				o.addProperty("name", x.name);
				o.addProperty("init", x.initiative);
				o.addProperty("tiebreak", x.tiebreak);
				o.addProperty("marker", x.marker);
				if (x.companionOwner != null) {
					o.addProperty("companionOwner", x.companionOwner.toString());
					o.addProperty("companionId", x.companionId);
				}
				if (x.follows != null)
					o.addProperty("follows", x.follows);
				if (x.turnStart != null) {
					JsonArray t = new JsonArray();
					t.add(x.turnStart.getX());
					t.add(x.turnStart.getY());
					t.add(x.turnStart.getZ());
					o.add("turnStart", t);
				}
				if (x.player != null)
					o.addProperty("player", x.player.toString());
				if (x.monster != null)
					o.add("monster", x.monster);
				if (x.mob != null) {
					o.addProperty("mob", x.mob.toString());
					o.addProperty("mobHadNoAi", x.mobHadNoAi);
					o.addProperty("summoned", x.summoned);
					if (x.mobOldName != null)
						o.addProperty("mobOldName", x.mobOldName);
				}
				list.add(o);
			}
			j.add("entries", list);
			encounters.add(id, j);
		});
		JsonObject players = new JsonObject();
		PLAYERS.forEach((id, p) -> {
			JsonObject j = new JsonObject();
			j.addProperty("campaign", p.campaign);
			j.addProperty("initiativeBonus", p.initiativeBonus);
			j.addProperty("physicalDice", p.physicalDice);
			j.add("companions", p.companions);
			players.add(id.toString(), j);
		});
		root.add("campaigns", campaigns);
		root.add("encounters", encounters);
		root.add("players", players);
		Path path = file(server);
		try {
			Files.createDirectories(path.getParent());
			Files.writeString(path, GSON.toJson(root), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			RollForInitiative.LOGGER.error("Couldn't save {}", path, ex);
		}
	}

	/** Mark combat state changed; actual disk write happens at the end of the tick. */
	public static void changed(MinecraftServer server, String campaign) {
		dirty = true;
		// When a new combatant's turn comes up, remember where their body stands.
		Encounter e = ENCOUNTERS.get(campaign);
		Entry cur = e == null ? null : e.current();
		// Only a change of combatant records a new start, so re-syncs during the same turn keep
		// the original spot for walking back. lastTurnId isn't saved, so the first change after a
		// restart records the current combatant's position afresh.
		if (cur != null && !cur.id.equals(e.lastTurnId)) {
			e.lastTurnId = cur.id;
			Entity body = body(server, cur);
			// With no body on the field the start is cleared rather than left from an earlier
			// turn.
			cur.turnStart = body == null ? null : body.blockPosition();
		}
		sync(server, campaign);
	}

	/** Mark settings changed so they get saved at the end of the tick. */
	public static void settingsChanged() {
		dirty = true;
	}

	@SubscribeEvent
	public static void onTick(ServerTickEvent.Post event) {
		if (dirty) {
			// Cleared before saving, so any number of changes in a tick cost one write.
			dirty = false;
			save();
		}
	}

	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent event) {
		save();
		// After this, save() does nothing and setCampaign skips syncing the old table.
		server = null;
	}
}
