package net.quavirex.rollforinitiative;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSplitEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.quavirex.rollforinitiative.api.RollForInitiativeApi;

/**
 * Live, linked mobs for an active encounter: held still, walked on their turn, and kept in step
 * with their initiative entries (hits, deaths, splits). The entry is the source of truth; the
 * entity is its body for the fight's duration.
 */
@EventBusSubscriber(modid = "rollforinitiative")
public class CombatMobs {

	/**
	 * One pending walk per mob UUID; a new order replaces the old one.
	 */
	private static final Map<UUID, Walk> WALKS = new HashMap<>();
	/**
	 * Player UUID to the game time of that player's last default attack roll.
	 */
	private static final Map<UUID, Long> ATTACK_COOLDOWN = new HashMap<>();
	/** mob uuid -> the stat block that just died, pending a MobSplitEvent for the same mob */
	private static final Map<UUID, Fallen> FALLEN = new HashMap<>();
	/**
	 * at is the server tick count when the death was recorded.
	 */
	private record Fallen(String campaign, JsonObject monster, boolean summoned, long at) { }

	/** MobControl's controlled mobs (mod absent or hook failed -> null, skipped). */
	private static java.util.Map<java.util.UUID, Integer> mobControlled = null;
	/**
	 * The lookup runs once; a failed hook is not retried while the server runs.
	 */
	private static boolean mobControlChecked = false;

	private static class Walk {
		final List<Vec3> points = new ArrayList<>();
		/**
		 * Index 0 is the start position, so a walk begins by heading toward point 1.
		 */
		int next = 0;     // next waypoint to head toward
		int ticks = 0;
		double speed;
		Vec3 cursor;      // position along the path, advanced independently of the mob
		double travelled = 0; // horizontal blocks only — drives the hop cycle
		boolean hops;
		boolean flies;
	}

	/**
	 * Whether a mob flies: a flying entity type or a mob without gravity, or else a monster block
	 * whose speed mentions flying.
	 */
	public static boolean isFlyer(Mob mob, @Nullable InitiativeManager.Entry entry) {
		// A speed such as "30 ft., fly 60 ft." makes the mob a flyer even if its entity type is
		// not.
		return mob instanceof FlyingAnimal || mob instanceof FlyingMob || mob instanceof net.minecraft.world.entity.ambient.Bat
				|| mob instanceof net.minecraft.world.entity.monster.Blaze || mob instanceof net.minecraft.world.entity.monster.Vex
				|| mob instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon
				|| mob instanceof net.minecraft.world.entity.boss.wither.WitherBoss
				|| mob.isNoGravity()
				|| (entry != null && entry.monster != null
					&& SrdMonsters.strOf(entry.monster, "speed").toLowerCase(Locale.ROOT).contains("fly"));
	}

	/** Bouncy movers get the hop; everything else walks. */
	private static boolean isHopper(Mob mob) {
		return mob instanceof net.minecraft.world.entity.monster.Slime || mob instanceof net.minecraft.world.entity.animal.Rabbit;
	}

	/** Blocks of open air below the mob, up to 64. */
	private static int altitude(Mob mob) {
		BlockPos pos = mob.blockPosition();
		int h = 0;
		while (h < 64 && mob.level().getBlockState(pos.below(h + 1)).getCollisionShape(mob.level(), pos.below(h + 1)).isEmpty()) h++;
		return h;
	}

	/** Finds a mob by UUID in any loaded level. */
	@Nullable
	public static Mob find(MinecraftServer server, UUID id) {
		for (ServerLevel level : server.getAllLevels()) {
			// Returns the first match; a mob in an unloaded chunk is not found.
			if (level.getEntity(id) instanceof Mob mob) return mob;
		}
		return null;
	}

	/** Is a player controlling this mob right now (MobControl installed)? */
	@SuppressWarnings("unchecked")
	public static boolean possessed(Mob mob) {
		if (!mobControlChecked) {
			mobControlChecked = true;
			if (ModList.get().isLoaded("mobcontrol")) {
				try {
					mobControlled = (java.util.Map<java.util.UUID, Integer>) Class.forName("eclipse.MobControl")
							.getField("controlledMobs").get(null);
				} catch (Throwable e) { } // hook unavailable: possession is ignored
			}
		}
		// Compares network entity ids, not UUIDs, by scanning every value.
		return mobControlled != null && mobControlled.containsValue(mob.getId());
	}

	/** Ties a mob to an entry: remembers its AI and name, shows the entry's name, and holds it. */
	public static void link(Mob mob, InitiativeManager.Entry entry) {
		entry.mob = mob.getUUID();
		// Captured before hold() turns AI off, so release restores the mob's own setting.
		entry.mobHadNoAi = mob.isNoAi();
		// Stored as JSON so release can rebuild the exact component; null means no custom name.
		entry.mobOldName = mob.hasCustomName() ? Component.Serializer.toJson(mob.getCustomName(), mob.registryAccess()) : null;
		mob.setCustomName(Component.literal(entry.name));
		mob.setCustomNameVisible(true);
		mob.setPersistenceRequired(); // no despawning mid-encounter
		hold(mob);
	}

	/** Keeps a linked mob still: AI off, no target, navigation stopped. */
	private static void hold(Mob mob) {
		if (!mob.isNoAi()) mob.setNoAi(true);
		mob.setTarget(null);
		mob.getNavigation().stop();
	}

	/** A conjured creature: linked like any other, and vanishes when released. */
	public static void linkSummoned(Mob mob, InitiativeManager.Entry entry) {
		link(mob, entry);
		entry.summoned = true;
	}

	/** Unlinks a mob: conjured beasts poof away, real monsters get their AI and name back. */
	public static void release(MinecraftServer server, InitiativeManager.Entry entry) {
		if (entry.mob == null) return;
		WALKS.remove(entry.mob);
		Mob mob = find(server, entry.mob);
		if (mob != null && mob.isAlive() && entry.summoned) {
			if (mob.level() instanceof ServerLevel level) {
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF, mob.getX(),
						mob.getY() + mob.getBbHeight() / 2, mob.getZ(), 20,
						mob.getBbWidth() / 2, mob.getBbHeight() / 3, mob.getBbWidth() / 2, 0.02);
			}
			mob.discard();
		} else if (mob != null && mob.isAlive()) {
			mob.setNoAi(entry.mobHadNoAi);
			mob.setCustomName(entry.mobOldName == null ? null : Component.Serializer.fromJson(entry.mobOldName, mob.registryAccess()));
			// Always hidden on release, whatever the visibility was before linking.
			mob.setCustomNameVisible(false);
			mob.setGlowingTag(false);
		}
		// The entry is unlinked even when the mob is no longer found.
		entry.mob = null;
	}

	/**
	 * Move a linked mob to a targeted block: ground mobs follow the vanilla path; flyers follow a
	 * flying path at their current height above the ground. Returns the distance in feet (5 per
	 * block), or -1 for an unreachable ground target.
	 */
	public static int walkTo(Mob mob, InitiativeManager.Entry entry, BlockPos target) {
		boolean flies = isFlyer(mob, entry);
		Walk w = new Walk();
		w.points.add(mob.position());
		if (flies) {
			// fly above the target at the mob's current altitude
			BlockPos goal = target.above(altitude(mob));
			net.minecraft.world.level.pathfinder.Path fpath = new net.minecraft.world.entity.ai.navigation.FlyingPathNavigation(mob, mob.level()).createPath(goal, 0, 64);
			if (fpath != null && fpath.getNodeCount() > 0) {
				for (int i = 0; i < fpath.getNodeCount(); i++) {
					net.minecraft.world.level.pathfinder.Node n = fpath.getNode(i);
					w.points.add(new Vec3(n.x + 0.5, n.y, n.z + 0.5));
				}
			} else {
				// A straight line with no collision check along the way.
				w.points.add(Vec3.atBottomCenterOf(goal)); // no path found: just go there
			}
		} else {
			net.minecraft.world.level.pathfinder.Path path = mob.getNavigation().createPath(target, 0, 64);
			// No walk is stored, so any earlier walk keeps running.
			if (path == null || path.getNodeCount() == 0) return -1;
			for (int i = 0; i < path.getNodeCount(); i++) {
				net.minecraft.world.level.pathfinder.Node n = path.getNode(i);
				w.points.add(new Vec3(n.x + 0.5, n.y, n.z + 0.5));
			}
		}
		w.flies = flies;
		w.hops = !flies && isHopper(mob);
		double blocks = 0;
		// This includes the leg from the mob's position to the first path node.
		for (int i = 1; i < w.points.size(); i++) {
			blocks += w.points.get(i).distanceTo(w.points.get(i - 1));
		}
		// This is 4.4 blocks a second. With the 600-tick cap in onTick, a walk covers at most 132
		// blocks.
		w.speed = 0.22; // fixed speed, blocks per tick
		WALKS.put(mob.getUUID(), w);
		// For example, 6.3 blocks is 31.5 feet, which rounds to 32.
		return (int) Math.round(blocks * 5);
	}

	/**
	 * Climb or descend a linked flyer by some blocks (negative = descend): a straight vertical
	 * move from the end of its current walk. Ground-bound mobs (see isFlyer) can't do this, and a
	 * blocked move fails — both return false.
	 */
	public static boolean changeAltitude(Mob mob, InitiativeManager.Entry entry, int blocks) {
		if (!isFlyer(mob, entry)) return false;
		Walk current = WALKS.get(mob.getUUID());
		// Starts from the end of a pending walk, so a climb is chained after the move already
		// ordered.
		Vec3 from = current != null && !current.points.isEmpty() ? current.points.get(current.points.size() - 1) : mob.position();
		Vec3 to = from.add(0, blocks, 0);
		if (blocks < 0) {
			// a dive stops at the last empty block — ground halts the dive, it isn't an error
			BlockPos below = BlockPos.containing(from);
			int clear = 0;
			while (clear < 64 && mob.level().getBlockState(below.below(clear + 1)).getCollisionShape(mob.level(), below.below(clear + 1)).isEmpty()) clear++;
			// For example, a 10-block dive with 4 clear blocks below descends only 4. A mob
			// already on the ground moves 0 and returns false.
			to = from.add(0, -Math.min(-blocks, clear), 0);
		}
		// Only the box at the final position is tested for collision.
		if (to.equals(from) || !mob.level().noCollision(mob, mob.getBoundingBox().move(to.subtract(mob.position())))) return false;
		Walk w = new Walk();
		w.points.add(mob.position());
		// The pending walk's middle waypoints are dropped, so the mob heads straight to the walk's
		// end and then moves vertically.
		if (current != null && !from.equals(mob.position())) w.points.add(from);
		w.points.add(to);
		w.flies = true;
		w.speed = 0.22;
		WALKS.put(mob.getUUID(), w);
		return true;
	}

	/** Applies damage (negative heals) to a monster entry, clamped to 0..max HP; at 0 it is slain. */
	public static String changeHp(MinecraftServer server, InitiativeManager.Encounter e, InitiativeManager.Entry x, int damage) {
		int before = x.hp();
		// For example, 7 of 10 HP with damage -5 heals to 10, and damage 12 lowers it to 0.
		int hp = Math.max(0, Math.min(x.maxHp(), before - damage));
		x.monster.addProperty("hp", hp);
		Mob mob = x.mob == null ? null : find(server, x.mob);
		if (mob != null && damage > 0) {
			mob.level().broadcastDamageEvent(mob, mob.damageSources().generic());
		} else if (mob != null && damage < 0 && mob.level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.HEART, mob.getX(), mob.getY() + mob.getBbHeight() + 0.3, mob.getZ(), 5,
					mob.getBbWidth() / 2, 0.2, mob.getBbWidth() / 2, 0.0);
		}
		String text = damage >= 0 ? x.name + " takes " + damage + " damage (" + before + " -> " + hp + " HP)"
				: x.name + " heals " + -damage + " (" + before + " -> " + hp + " HP)";
		// Runs before slay, so the companion also sees the drop to 0.
		if (x.companionOwner != null) CompanionManager.fightHpChanged(server, x);
		if (hp == 0) {
			slay(server, e, x);
			// At 0 HP the detailed text is replaced by this message, and changed() is not called
			// here.
			return x.name + " takes " + damage + " damage and falls!";
		}
		InitiativeManager.changed(server, e.campaign);
		return text;
	}

	/** Removes an entry from the fight: companions go down, monsters leave the encounter and their mob dies. */
	public static void slay(MinecraftServer server, InitiativeManager.Encounter e, InitiativeManager.Entry x) {
		if (x.companionOwner != null) {
			CompanionManager.downed(server, e, x);
			return;
		}
		Mob mob = x.mob == null ? null : find(server, x.mob);
		UUID id = x.mob;
		x.mob = null;
		// Recorded before kill(), so a split caused by this death can find the stat block.
		if (id != null) fallen(server, e.campaign, x, id);
		InitiativeManager.removeEntry(server, e, x);
		if (mob != null && id != null) {
			WALKS.remove(id);
			mob.setNoAi(false);
			mob.kill();
		}
	}

	/** Turns the linked mob toward the nearest player (within 16 blocks) and swings its main hand. */
	public static void animateAttack(MinecraftServer server, InitiativeManager.Entry x) {
		Mob mob = x.mob == null ? null : find(server, x.mob);
		if (mob == null) return;
		Player target = mob.level().getNearestPlayer(mob, 16.0);
		if (target != null) {
			double dx = target.getX() - mob.getX();
			double dz = target.getZ() - mob.getZ();
			// atan2 measures from +X while yaw 0 faces +Z, hence the -90. For example, a target
			// straight along +Z gives 90 - 90 = 0.
			float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
			mob.setYRot(yaw); mob.setYHeadRot(yaw); mob.setYBodyRot(yaw);
		}
		mob.swing(InteractionHand.MAIN_HAND, true);
	}

	/** Move one leg a tick's worth toward its current point. */
	private static void step(Mob mob, Walk w) {
		// The cursor starts at the mob's live position, not at points[0].
		if (w.next == 0) { w.next = 1; w.cursor = mob.position(); }
		if (w.next >= w.points.size()) return;
		Vec3 pos = w.cursor, target = w.points.get(w.next);
		Vec3 d = target.subtract(pos);
		double dist = d.length();
		Vec3 next;
		// Snaps to the waypoint without carrying the leftover distance, so even a very short leg
		// costs a whole tick.
		if (dist <= w.speed) {
			next = target;
			w.next++;
		} else {
			next = pos.add(d.scale(w.speed / dist));
		}
		// Skips turning on near-vertical moves, where the heading would be meaningless.
		if (d.horizontalDistanceSqr() > 1.0E-4) {
			float yaw = (float) (Math.atan2(d.z, d.x) * 180.0 / Math.PI) - 90.0F;
			mob.setYRot(yaw); mob.setYHeadRot(yaw); mob.setYBodyRot(yaw);
		}
		w.travelled += next.subtract(pos).horizontalDistance();
		w.cursor = next;
		double sink = 0;
		if (w.hops && w.next < w.points.size()) {
			// one hop per 1.5 blocks travelled, up to 0.8 blocks high
			double phase = (w.travelled % 1.5) / 1.5;
			sink = Math.sin(Math.PI * phase) * 0.8;
		}
		mob.setPos(next.x, next.y + sink, next.z);
		// Grounded only for walkers at the bottom of a hop; flyers never are.
		mob.setOnGround(!w.flies && sink < 0.05);
		// Moving by setPos would otherwise build up fall distance and cause fall damage later.
		mob.resetFallDistance();
	}

	/**
	 * Linked mobs ignore ordinary damage. A player's hit without the DM wand rolls an attack
	 * against the monster's AC instead, and the verdict goes to the DM.
	 */
	@SubscribeEvent
	public static void onDamage(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) return;
		var found = InitiativeManager.findMob(mob.getUUID());
		// Mobs that aren't linked take damage as usual.
		if (found == null || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return; // void and /kill still work
		event.setCanceled(true);

		// Cancelled before this check, so non-player damage is blocked too.
		if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return; // the void, drowning, a falling anvil: no

		// A hit with the DM wand does nothing; with anything else, a roll decides whether the blow landed.
		if (player.getMainHandItem().is(RfiItems.DM_WAND.get())) return;
		mob.level().broadcastDamageEvent(mob, event.getSource()); // the hit shows either way — a miss is only in the dice
		rollDefaultAttack(player, found.getKey(), found.getValue());
	}

	// At most one roll per player every 20 ticks.
	private static void rollDefaultAttack(ServerPlayer player, InitiativeManager.Encounter e, InitiativeManager.Entry x) {
		long now = player.level().getGameTime();
		Long last = ATTACK_COOLDOWN.get(player.getUUID());
		// 20 ticks is one second at the normal tick rate. The cooldown is per player, across all
		// mobs.
		if (last != null && now - last < 20) return;
		ATTACK_COOLDOWN.put(player.getUUID(), now);
		// -1 means no stat block or no AC. The dice still roll, but the DM gets no verdict.
		int ac = x.monster == null ? -1 : SrdMonsters.intOf(x.monster, "ac", -1);
		String who = Rolls.who(player);
		// The attack hits if the total meets or beats AC.
		RollForInitiativeApi.provider().rollOnHit(player, x.name, (name, total) -> {
			if (ac >= 0) {
				InitiativeManager.tellDm(player.getServer(), e.campaign, Component.literal("[DM] ").withStyle(ChatFormatting.DARK_PURPLE)
						.append(Component.literal(who + "'s " + name + ": " + total + " vs AC " + ac + " - ").withStyle(ChatFormatting.WHITE))
						.append(total >= ac ? Component.literal("HIT").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD) : Component.literal("MISS").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
			}
		});
	}

	/** Every tick: keep linked mobs held, advance their walks, and let grounded walkers fall. */
	@SubscribeEvent
	public static void onTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		for (InitiativeManager.Encounter e : InitiativeManager.encounters()) {
			for (InitiativeManager.Entry x : e.entries) {
				if (x.mob == null) continue;
				Mob mob = find(server, x.mob);
				if (mob == null || !mob.isAlive()) continue;
				// Runs every tick, so AI switched back on by anything else is switched off again.
				hold(mob);
				if (possessed(mob)) {
					WALKS.remove(x.mob); // a player at the wheel overrides any walk order
					continue;
				}
				Walk walk = WALKS.get(x.mob);
				if (walk != null) {
					step(mob, walk);
					// A walk is dropped once finished, or after 600 ticks (30 seconds) even if
					// unfinished.
					if (walk.next >= walk.points.size() || ++walk.ticks > 600) WALKS.remove(x.mob);
				} else if (!mob.onGround() && !mob.isInWater() && !isFlyer(mob, x)) {
					// gravity by hand for a mob without AI
					Vec3 v = mob.getDeltaMovement();
					// Starting from rest the first fall is 0.0784 blocks a tick; the speed never
					// exceeds 1.47.
					mob.setDeltaMovement(0, Math.max(-1.5, v.y - 0.08) * 0.98, 0);
					mob.move(net.minecraft.world.entity.MoverType.SELF, mob.getDeltaMovement());
					mob.resetFallDistance();
				} else if (mob.getDeltaMovement().lengthSqr() > 0) {
					// Clears leftover motion so a held mob doesn't drift.
					mob.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
				}
			}
		}
	}

	/** A linked mob that dies leaves the encounter. */
	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) return;
		var found = InitiativeManager.findMob(mob.getUUID());
		if (found == null) return;
		InitiativeManager.Entry x = found.getValue();
		fallen(mob.getServer(), found.getKey().campaign, x, x.mob);
		x.mob = null; // unlinked before the entry is removed
		InitiativeManager.tell(mob.getServer(), found.getKey().campaign, InitiativeManager.prefix(x.name + " is gone.").copy().withStyle(ChatFormatting.WHITE));
		InitiativeManager.removeEntry(mob.getServer(), found.getKey(), x);
	}

	/** Remembers a dead mob's stat block for a short while, in case it splits. */
	private static void fallen(MinecraftServer server, String campaign, InitiativeManager.Entry x, UUID mob) {
		long now = server.getTickCount();
		// Old records are pruned only when another death is recorded. 200 ticks is 10 seconds.
		FALLEN.values().removeIf(f -> now - f.at() > 200); // forget entries older than 200 ticks
		// Without a stat block nothing is recorded, and onSplit leaves that mob's split alone.
		if (x.monster != null) FALLEN.put(mob, new Fallen(campaign, x.monster, x.summoned, now));
	}

	/**
	 * A fallen linked mob splitting: in a live encounter whose campaign lets splits join, the
	 * children become encounter members; otherwise the split is cancelled.
	 */
	@SubscribeEvent
	public static void onSplit(MobSplitEvent event) {
		Mob parent = event.getParent();
		// Removed so each death drives at most one split.
		Fallen f = FALLEN.remove(parent.getUUID());
		MinecraftServer server = parent.getServer();
		InitiativeManager.Encounter e = f == null ? null : InitiativeManager.encounter(f.campaign());
		// Splits of mobs with no record are left untouched.
		if (f == null || server == null) return;
		if (e == null || !InitiativeManager.campaign(f.campaign()).splitsJoin) {
			event.setCanceled(true); // no live fight, or splits don't join: no children
			return;
		}
		// children use the SRD name and half the parent's max HP
		JsonObject stats = f.monster().deepCopy();
		if (stats.has("srdName")) stats.addProperty("name", stats.get("srdName").getAsString());
		// For example, maxHp 22 gives 11 and maxHp 1 gives 1. A missing maxHp counts as 2, giving
		// 1.
		int childHp = Math.max(1, SrdMonsters.intOf(f.monster(), "maxHp", 2) / 2);
		for (Mob child : event.getChildren()) {
			InitiativeManager.Entry entry = InitiativeManager.addMonster(server, e, stats, childHp);
			link(child, entry);
			// These overrides replace what link() captured, so on release the children get AI and
			// no name.
			entry.mobHadNoAi = false;
			entry.mobOldName = null; // no custom name to restore on release
			entry.summoned = f.summoned(); // children of a conjured beast vanish too
		}
		InitiativeManager.changed(server, e.campaign);
	}

}
