/*
 * Turns a notary's skill cast into a chain of menus (first party, second party, clause, deadline,
 * penalty) that writes a contract as a JSON file named by a random UUID and hands back a paper
 * item stamped with that UUID. Right-clicking the stamped paper reads the file again, restamps the
 * item from it, and offers actions that depend on status: parties sign a DRAFT, the notary makes
 * it ACTIVE once both have signed, then marks it COMPLETED or BROKEN. Every action re-reads the
 * file, edits a copy and stores it with a raised revision, so the file rather than the item holds
 * the state.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.FinitePowerArchive;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Notarised paper contracts and PvP-only break-of-contract punishment. */
public final class SolarDocuments {
	/**
	 * Clause and Penalty names are stored in the file as text and checked with valueOf on every
	 * load, so renaming a constant makes existing contracts fail to load.
	 */
	public enum Clause {PEACE, DELIVERY, PROTECTION, NO_PROJECTILES} public enum Penalty {REBUKE, EXPOSURE, WEAKNESS}
	/**
	 * One loaded contract: the archive to write through, the exact text that was read (handed back
	 * on commit), and the parsed object, which is null when nothing has been stored yet.
	 */
	private record File(FinitePowerArchive archive, String raw, JsonObject data) {}
	private static final String TOKEN = "lotm_solar_document";
	/**
	 * text resolves a translation to a plain string on the server so it can be joined into one
	 * line; say sends the component itself for the client to render.
	 */
	private static String text(String key, Object... args) {return Component.translatable("lotm.document." + key, args).getString();}
	private static void say(ServerPlayer p, String key, Object... args) {p.sendSystemMessage(Component.translatable("lotm.document." + key, args));}
	public static void register() {NeoForge.EVENT_BUS.register(SolarDocuments.class);}
	/**
	 * Rechecked in the party menu callback, in create and before every notary action in act, since
	 * the ability can be lost while a menu is open.
	 */
	private static boolean notary(ServerPlayer p) {return RevampSupport.usable(p) && RevampModules.acquired(PlayerService.state(p), "revamp_sol_pacto") && !RevampTransfers.blocked(p, "revamp_sol_pacto");}

	/**
	 * Only a single sheet of paper counts as a contract; a missing or malformed token fails to
	 * parse and is caught, so callers get null rather than an exception.
	 */
	public static UUID token(ItemStack item) {
		if (!item.is(Items.PAPER) || item.getCount() != 1) return null;
		try {
			return UUID.fromString(item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr(TOKEN, ""));
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * An empty archive means no contract and gives null data. Otherwise the stored id must match
	 * the requested one, there may be at most two signatures, the three player ids must parse and
	 * both enum names must exist. Any failure, including a missing key, becomes an IOException, so
	 * callers report a storage problem.
	 */
	private static File file(ServerPlayer p, UUID id) throws IOException {
		FinitePowerArchive archive = new FinitePowerArchive(RevampStorage.root(p).resolve("solar-documents/" + id + ".json"));
		String raw = archive.read();
		if (raw.isEmpty()) return new File(archive, raw, null);
		try {
			JsonObject data = JsonParser.parseString(raw).getAsJsonObject();
			if (!id.toString().equals(data.get("id").getAsString()) || data.getAsJsonObject("signatures").size() > 2) throw new IllegalArgumentException();
			UUID.fromString(data.get("notary").getAsString()); UUID.fromString(data.get("first").getAsString()); UUID.fromString(data.get("second").getAsString());
			Clause.valueOf(data.get("clause").getAsString()); Penalty.valueOf(data.get("penalty").getAsString());
			return new File(archive, raw, data);
		} catch (RuntimeException bad) {
			throw new IOException("invalid_solar_contract", bad);
		}
	}

	/**
	 * Sets revision to 1 for a first write or to one more than the loaded revision, and commits
	 * with the text read earlier alongside the new text.
	 */
	private static void store(File file, JsonObject data) throws IOException {
		data.addProperty("revision", file.data == null ? 1L : file.data.get("revision").getAsLong() + 1L);
		file.archive().commit(file.raw(), data.toString());
	}
	/**
	 * Used at the start of act so a delayed menu callback only works while the same contract is
	 * still in the main hand.
	 */
	private static boolean held(ServerPlayer p, UUID id) {return id.equals(token(p.getMainHandItem()));}
	private static boolean owns(ServerPlayer p, JsonObject data) {return p.getUUID().toString().equals(data.get("notary").getAsString());}
	private static boolean party(ServerPlayer p, JsonObject data) {String id = p.getUUID().toString(); return id.equals(data.get("first").getAsString()) || id.equals(data.get("second").getAsString());}
	/** Persisted parties are authenticated by stable UUID while loaded, never by renameable names. */
	private static ServerPlayer player(ServerPlayer notary, String id) {
		// Tries the server player list first, then scans each level's entities for a player with
		// that UUID; null means the party was not found, which makes create and breaking fail.
		MinecraftServer server = notary.level().getServer(); UUID uuid = UUID.fromString(id);
		ServerPlayer found = server.getPlayerList().getPlayer(uuid);
		if (found != null) return found;
		for (ServerLevel level : server.getAllLevels()) if (level.getEntity(uuid) instanceof ServerPlayer player) return player;
		return null;
	}
	/**
	 * Other living, non-spectator players in the same level within 32 blocks, since the squared
	 * limit 1024 is 32 times 32.
	 */
	private static List<ServerPlayer> nearby(ServerPlayer p) {return p.level().players().stream().filter(other -> other != p && other.isAlive() && !other.isSpectator() && other.distanceToSqr(p) <= 1024).map(other -> other).toList();}

	/**
	 * Returns true for any cast of this skill id, even when it only prints a message; two other
	 * nearby players are needed because the notary cannot be a party.
	 */
	public static boolean cast(ServerPlayer p, String id) {
		if (!id.equals("revamp_sol_pacto")) return false;
		if (!notary(p)) say(p, "unavailable");
		else if (nearby(p).size() < 2) say(p, "two_parties");
		else chooseParty(p, null);
		return true;
	}

	/**
	 * Called with null to pick the first party, then with that party's UUID to pick the second,
	 * which leaves the first out of the list.
	 */
	private static void chooseParty(ServerPlayer p, UUID first) {
		ArrayList<InteractionMenus.Choice> choices = new ArrayList<>();
		for (ServerPlayer other : nearby(p)) if (!other.getUUID().equals(first)) choices.add(new InteractionMenus.Choice(other.getUUID().toString(), other.getScoreboardName(), "lotm.document.party_hint", true));
		InteractionMenus.open(p, first == null ? "lotm.document.first" : "lotm.document.second", "lotm.document.party_hint", choices, selected -> {
			// The callback runs later, so the notary check is repeated before moving on.
			if (!notary(p)) return;
			UUID chosen = UUID.fromString(selected);
			if (first == null) chooseParty(p, chosen); else chooseClause(p, first, chosen);
		});
	}

	private static void chooseClause(ServerPlayer p, UUID first, UUID second) {
		ArrayList<InteractionMenus.Choice> choices = new ArrayList<>();
		for (Clause clause : Clause.values()) choices.add(new InteractionMenus.Choice(clause.name(), "lotm.document.clause." + clause.name().toLowerCase(java.util.Locale.ROOT), "lotm.document.manual", true));
		// The remaining steps carry the choices forward through lambdas and check nothing
		// themselves; create validates everything at the end.
		InteractionMenus.open(p, "lotm.document.conditions", "lotm.document.manual", choices, selected -> chooseDeadline(p, first, second, Clause.valueOf(selected)));
	}

	private static void chooseDeadline(ServerPlayer p, UUID first, UUID second, Clause clause) {
		ArrayList<InteractionMenus.Choice> choices = new ArrayList<>();
		// The choice key is the minute count as text, parsed back in the callback; create accepts
		// only these same four values.
		for (int minutes : new int[]{5, 15, 30, 60}) choices.add(new InteractionMenus.Choice("" + minutes, minutes + " min", "lotm.document.deadline_hint", true));
		InteractionMenus.open(p, "lotm.document.deadline", "lotm.document.deadline_hint", choices, selected -> choosePenalty(p, first, second, clause, Integer.parseInt(selected)));
	}

	private static void choosePenalty(ServerPlayer p, UUID first, UUID second, Clause clause, int minutes) {
		ArrayList<InteractionMenus.Choice> choices = new ArrayList<>();
		for (Penalty penalty : Penalty.values()) choices.add(new InteractionMenus.Choice(penalty.name(), "lotm.document.penalty." + penalty.name().toLowerCase(java.util.Locale.ROOT), "lotm.document.manual", true));
		InteractionMenus.open(p, "lotm.document.consequence", "lotm.document.manual", choices, selected -> {
			try {
				// A null id means a check in create failed; some of those checks send their own
				// message first.
				if (create(p, first, second, clause, minutes, Penalty.valueOf(selected)) == null) say(p, "unavailable"); else say(p, "created");
			} catch (IOException persistenceFailure) {
				say(p, "storage");
			}
		});
	}

	/**
	 * Every menu choice is rechecked: both parties must be found, distinct, not the notary and
	 * still within 32 blocks, the deadline must be one of the four offered values, and a free slot
	 * must exist for the new sheet. Cooldown and cost are checked before the DRAFT file is
	 * written, and the cost is charged after it.
	 */
	static UUID create(ServerPlayer p, UUID firstId, UUID secondId, Clause clause, int minutes, Penalty penalty) throws IOException {
		ServerPlayer first = player(p, firstId.toString()), second = player(p, secondId.toString());
		if (!notary(p) || first == null || second == null || first == second || first == p || second == p || !nearby(p).contains(first) || !nearby(p).contains(second) || !Set.of(5, 15, 30, 60).contains(minutes) || p.getInventory().getFreeSlot() < 0) return null;
		// Comparing with a fresh paper skips contracts and any paper with extra components, so
		// only unmarked sheets are consumed.
		int paper = -1; for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (ItemStack.isSameItemSameComponents(p.getInventory().getItem(i), new ItemStack(Items.PAPER))) {paper = i; break;}
		if (paper < 0) {say(p, "paper"); return null;}
		if (clause == Clause.DELIVERY && p.getOffhandItem().isEmpty()) {say(p, "sample"); return null;}
		if (PlayerService.state(p).cooldownRemaining("revamp_sol_pacto", RevampSupport.now(p)) > 0 || !OccultService.canPay(p, RevampModules.get("revamp_sol_pacto").cost())) return null;
		// Party names are copied for display only; party and owns compare UUIDs. rank keeps the
		// notary's rank at issue for the break check, and DELIVERY records the off-hand item id
		// and count as its sample.
		JsonObject data = new JsonObject(); UUID id = UUID.randomUUID(); data.addProperty("id", id.toString()); data.addProperty("notary", p.getUUID().toString()); data.addProperty("notaryName", p.getScoreboardName()); data.addProperty("first", firstId.toString()); data.addProperty("second", secondId.toString()); data.addProperty("firstName", first.getScoreboardName()); data.addProperty("secondName", second.getScoreboardName()); data.addProperty("clause", clause.name()); data.addProperty("penalty", penalty.name()); data.addProperty("minutes", minutes); data.addProperty("status", "DRAFT"); data.addProperty("issued", RevampSupport.now(p)); data.addProperty("rank", RevampLaw.rank(p)); data.add("signatures", new JsonObject()); if (clause == Clause.DELIVERY) {data.addProperty("item", BuiltInRegistries.ITEM.getKey(p.getOffhandItem().getItem()).toString()); data.addProperty("quantity", p.getOffhandItem().getCount());} store(file(p, id), data);
		if (!ArcaneGeometry.charge(p, "revamp_sol_pacto", RevampModules.get("revamp_sol_pacto").cost())) return null;
		// The free slot required above is what lets the stamped sheet be added.
		p.getInventory().getItem(paper).shrink(1); ItemStack item = new ItemStack(Items.PAPER); stamp(item, data); p.getInventory().add(item); p.containerMenu.broadcastChanges(); return id;
	}

	/**
	 * Copies id, notary and signatures into custom data and sets name, model, glint and lore, with
	 * the sealed model and glint only while ACTIVE; called after every change so the item follows
	 * the file.
	 */
	private static void stamp(ItemStack item, JsonObject data) {
		CompoundTag tag = new CompoundTag(); tag.putString(TOKEN, data.get("id").getAsString()); tag.putString("notary", data.get("notary").getAsString()); tag.putString("signatures", data.getAsJsonObject("signatures").toString()); item.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		item.set(DataComponents.CUSTOM_NAME, Component.translatable("lotm.document.title")); item.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("lotm", "interactive3/solar_contract" + (data.get("status").getAsString().equals("ACTIVE") ? "_sealed" : ""))); item.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, data.get("status").getAsString().equals("ACTIVE")); item.set(DataComponents.LORE, new ItemLore(java.util.List.of(Component.literal(data.get("firstName").getAsString() + " / " + data.get("secondName").getAsString()), Component.translatable("lotm.document.read"))));
	}

	public static void open(ServerPlayer p) {
		// Anything but a contract in the main hand is ignored. The item is restamped from the file
		// before the menu is built, so an outdated sheet shows the current state.
		UUID id = token(p.getMainHandItem()); if (id == null) return;
		try {
			File file = file(p, id); JsonObject data = file.data(); if (data == null) {say(p, "invalid"); return;} stamp(p.getMainHandItem(), data); String status = data.get("status").getAsString();
			// terms is reassigned when a DELIVERY item exists, so the lambda below must capture
			// the final copy confirmedTerms.
			ArrayList<InteractionMenus.Choice> choices = new ArrayList<>(); String terms = data.get("notaryName").getAsString() + " | " + data.get("firstName").getAsString() + " + " + data.get("secondName").getAsString() + " | " + text("clause." + data.get("clause").getAsString().toLowerCase(java.util.Locale.ROOT)) + " | " + data.get("minutes").getAsInt() + " min | " + text("penalty." + data.get("penalty").getAsString().toLowerCase(java.util.Locale.ROOT)) + " | " + text("status." + status.toLowerCase(java.util.Locale.ROOT)); if (data.has("item")) terms += " | " + data.get("quantity").getAsInt() + " x " + data.get("item").getAsString(); String confirmedTerms = terms;
			choices.add(new InteractionMenus.Choice("read", "lotm.document.conditions", terms, false)); for (String side : java.util.List.of("first", "second")) choices.add(new InteractionMenus.Choice(side, data.get(side + "Name").getAsString(), text(data.getAsJsonObject("signatures").has(data.get(side).getAsString()) ? "signed" : "unsigned"), false));
			// Sign appears only for a party without a signature on a DRAFT; authenticate is shown
			// to the notary but enabled only at exactly two signatures.
			if (status.equals("DRAFT")) { if (party(p, data) && !data.getAsJsonObject("signatures").has(p.getUUID().toString())) choices.add(new InteractionMenus.Choice("sign", "lotm.document.sign", "lotm.document.manual", true)); if (owns(p, data)) choices.add(new InteractionMenus.Choice("authenticate", "lotm.document.authenticate", "lotm.document.two_signatures", data.getAsJsonObject("signatures").size() == 2)); }
			// Closing actions on an ACTIVE contract are offered only to its notary while sneaking.
			if (status.equals("ACTIVE") && owns(p, data) && p.isShiftKeyDown()) {choices.add(new InteractionMenus.Choice("complete", "lotm.document.complete", "lotm.document.manual", true)); choices.add(new InteractionMenus.Choice("break_first", text("break", data.get("firstName").getAsString()), "lotm.document.manual", true)); choices.add(new InteractionMenus.Choice("break_second", text("break", data.get("secondName").getAsString()), "lotm.document.manual", true));}
			InteractionMenus.open(p, "lotm.document.title", "lotm.document.read", choices, selected -> {
				// Complete and break pass through a second menu repeating the terms before
				// anything runs; other choices act at once.
				if (selected.startsWith("break_") || selected.equals("complete")) InteractionMenus.open(p, "lotm.document.confirm", confirmedTerms, java.util.List.of(new InteractionMenus.Choice(selected, "lotm.document.confirm", confirmedTerms, true)), confirmed -> execute(p, id, confirmed));
				else execute(p, id, selected);
			});
		} catch (IOException persistenceFailure) {
			say(p, "storage");
		}
	}

	private static void execute(ServerPlayer p, UUID id, String action) {
		try {
			// On success the menu is reopened so it shows the new state.
			if (!act(p, id, action)) say(p, "unavailable"); else {say(p, "updated"); open(p);}
		} catch (IOException persistenceFailure) {
			say(p, "storage");
		}
	}

	/**
	 * Works on a deep copy of the loaded object and stores it only when the action is accepted,
	 * returning false for a wrong status, role or action name. Signing needs only a party; every
	 * other action needs the owning notary who still has the ability.
	 */
	static boolean act(ServerPlayer p, UUID id, String action) throws IOException {
		if (!held(p, id) || !RevampSupport.usable(p)) return false; File file = file(p, id); if (file.data() == null) return false; JsonObject data = file.data().deepCopy(); String status = data.get("status").getAsString(); if (action.equals("sign")) {if (!status.equals("DRAFT") || !party(p, data) || data.getAsJsonObject("signatures").has(p.getUUID().toString())) return false; data.getAsJsonObject("signatures").addProperty(p.getUUID().toString(), p.getScoreboardName()); store(file, data); stamp(p.getMainHandItem(), data); return true;}
		if (!owns(p, data) || !notary(p)) return false;
		// The deadline is the current time plus minutes times 1200, so 15 minutes adds 18000.
		if (action.equals("authenticate")) {if (!status.equals("DRAFT") || data.getAsJsonObject("signatures").size() != 2) return false; data.addProperty("status", "ACTIVE"); data.addProperty("deadline", RevampSupport.now(p) + data.get("minutes").getAsLong() * 1200L); store(file, data); stamp(p.getMainHandItem(), data); return true;}
		if (!status.equals("ACTIVE")) return false; if (action.equals("complete")) {data.addProperty("status", "COMPLETED"); store(file, data); stamp(p.getMainHandItem(), data); return true;} if (!Set.of("break_first", "break_second").contains(action)) return false;
		// substring(6) strips the break_ prefix, so break_first reads the first party's UUID and
		// break_second the second's.
		ServerPlayer breaker = player(p, data.get(action.substring(6)).getAsString());
		// The breaker must be in the same level within 64 blocks (4096 is 64 squared), not
		// creative or spectating, and PvP, the harm check and the notary's use of the breaker's
		// position must all allow it, or nothing is stored.
		if (breaker == null || !breaker.isAlive() || breaker.isSpectator() || breaker.isCreative() || breaker.level() != p.level() || p.distanceToSqr(breaker) > 4096 || !p.level().getGameRules().get(GameRules.PVP) || !p.canHarmPlayer(breaker) || !WorldService.mayUse(p, breaker.blockPosition())) return false;
		// BROKEN is stored before the rank test, so a resisted break still ends the contract. The
		// penalty lands only when the breaker's rank is at least the larger of the rank at issue
		// and the notary's current rank.
		data.addProperty("status", "BROKEN"); data.addProperty("responsible", breaker.getUUID().toString()); store(file, data); stamp(p.getMainHandItem(), data); if (RevampLaw.rank(breaker) < Math.max(data.get("rank").getAsInt(), RevampLaw.rank(p))) {say(p, "resisted"); return true;}
		// REBUKE deals at most 6 and at most health minus one: at 4 health it deals 3, at 1 health
		// nothing. EXPOSURE gives glowing for 600 ticks (30 seconds), WEAKNESS gives weakness for
		// 200 ticks (10 seconds).
		switch (Penalty.valueOf(data.get("penalty").getAsString())) {case REBUKE -> {float damage = Math.min(6f, Math.max(0, breaker.getHealth() - 1)); if (damage > 0) breaker.hurtServer(p.level(), p.level().damageSources().indirectMagic(p, p), damage);} case EXPOSURE -> breaker.addEffect(new MobEffectInstance(MobEffects.GLOWING, 600)); case WEAKNESS -> breaker.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200));}
		ArcaneGeometry.particles(p, p.getEyePosition(), breaker.getEyePosition(), 0xffd26a); SkillFeedback.success(p, "revamp_sol_pacto", breaker.getEyePosition()); say(breaker, "judged", p.getDisplayName()); return true;
	}

	/**
	 * Main-hand right-clicks with a contract, in the air or on a block, are cancelled and reported
	 * as success so the paper's normal use does not run, then the contract menu opens.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH) public static void use(PlayerInteractEvent.RightClickItem event) {if (event.getEntity() instanceof ServerPlayer p && event.getHand() == InteractionHand.MAIN_HAND && token(event.getItemStack()) != null) {event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); open(p);}}
	@SubscribeEvent(priority = EventPriority.HIGH) public static void block(PlayerInteractEvent.RightClickBlock event) {if (event.getEntity() instanceof ServerPlayer p && event.getHand() == InteractionHand.MAIN_HAND && token(event.getItemStack()) != null) {event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); open(p);}}
	private SolarDocuments() {}
}
