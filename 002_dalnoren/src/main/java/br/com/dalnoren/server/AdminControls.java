/*
 * Builds the "/lotm admin" command tree and carries out the operator actions it invokes: forcing a
 * pathway sequence, setting acting percent, completing ritual advancements, triggering loss of
 * control and spawning corrupted wild beyonders. Each player-targeting command loops over the
 * selected players, calls one of the static action methods and reports how many players it
 * affected through success. Both sequence and acting persist through
 * PlayerService.administrativeSave, rethrow an IOException unchecked and end with
 * PlayerService.sync.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.CorruptionForm;
import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.LossOfControl;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.progression.ExpansionActingServer;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.server.sun.SunPowers;
import br.com.dalnoren.world.CrimsonMoon;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Explicit operator controls. */
public final class AdminControls {
	/**
	 * The steps after the save run only if it succeeds. Sanity is reset to 100, attributes are
	 * reconciled against the state returned by adminSequence, and health is then filled from
	 * getMaxHealth. Because health is read only after reconcile has run, it uses the max health as
	 * reconcile leaves it. The acquisition listeners and the final sync come last.
	 */
	public static void sequence(ServerPlayer player, String pathway, int sequence) {
		CharacterState old = CharacterState.adminSequence(pathway, sequence);
		// Per-player state held by these classes is cleared by UUID before the save, so it is
		// dropped whether or not the save succeeds. The revamp arts are torn down while the old
		// character still owns them.
		RevampRuntime.clear(player);
		FoolAbilities.clear(player.getUUID());
		ClownAbilities.clear(player.getUUID());
		MagicianAbilities.clear(player.getUUID());
		ExpansionPowers.clear(player.getUUID());
		SunPowers.clear(player.getUUID());
		SpiritSession.exit(player);
		Divination.clear(player);
		try {
			PlayerService.administrativeSave(player, old);
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		}
		// Reached only when the save did not throw, so a failed save leaves sanity and health
		// untouched even though the per-player state above was already cleared.
		OccultState mind = OccultService.state(player);
		mind.sanity = 100.0;
		OccultService.save(player, mind);
		SequenceAttributes.reconcile(player, old);
		player.setHealth(player.getMaxHealth());
		ExpansionActingServer.acquisitionChanged(player);
		FoolMissions.acquisitionChanged(player);
		ClownTrials.acquisitionChanged(player);
		MagicianTrials.acquisitionChanged(player);
		PlayerService.sync(player, "");
	}

	/**
	 * Changes the loaded state in place through adminActing, then saves and syncs it. The command
	 * keeps percent within 0 to 100, but this method does no range check of its own.
	 */
	public static void acting(ServerPlayer player, int percent) {
		CharacterState old = PlayerService.state(player);
		old.adminActing(percent);
		try {
			PlayerService.administrativeSave(player, old);
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		}
		PlayerService.sync(player, "");
	}

	/**
	 * Returns 1 on success or 0 otherwise, so callers can add the results together as a count of
	 * affected players. The index is 1-based: option 2 reads requirements().get(1). An unknown
	 * target, an index outside 1 to 3, or an advancement id the server does not know all return 0
	 * before anything is awarded.
	 */
	public static int ritual(ServerPlayer player, String target, int index) {
		AdvancementRituals.Plan plan = AdvancementRituals.plan(target);
		if (plan == null || index < 1 || index > 3) return 0;
		var choice = plan.requirements().get(index - 1);
		AdvancementHolder advancement = player.level().getServer().getAdvancements()
				.get(Identifier.parse(choice.advancementId()));
		if (advancement == null) return 0;
		// Every criterion of the chosen advancement is awarded, which completes it. After that,
		// reconcile runs and the player is synced.
		for (String criterion : advancement.value().criteria().keySet())
			player.getAdvancements().award(advancement, criterion);
		AdvancementRituals.reconcile(player);
		PlayerService.sync(player, "");
		return 1;
	}

	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		// The gamemaster permission check sits on the "admin" node, so every subcommand attached
		// below it needs that permission.
		var admin = Commands.literal("admin").requires(source ->
				source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
		admin.then(SanityCommands.tree());
		admin.then(CrimsonMoon.commands());
		var sequence = Commands.literal("sequence");
		var rank = Commands.argument("rank", IntegerArgumentType.integer(5, 9)).executes(c -> {
			String path = StringArgumentType.getString(c, "pathway");
			// An unknown pathway returns 0 before any player is changed. Otherwise the command
			// returns the number of players it processed.
			if (Catalog.INSTANCE.pathway(path) == null) return 0;
			int count = 0;
			for (var player : EntityArgument.getPlayers(c, "players")) {
				sequence(player, path, IntegerArgumentType.getInteger(c, "rank"));
				count++;
			}
			return success(c.getSource(), count);
		});
		var pathway = Commands.argument("pathway", StringArgumentType.word()).suggests((c, b) -> {
			Catalog.INSTANCE.pathways().forEach(selected -> b.suggest(selected.id()));
			return b.buildFuture();
		}).then(rank);
		sequence.then(Commands.argument("players", EntityArgument.players()).then(pathway));
		admin.then(sequence);
		// One builder serves both modes, and each lambda captures its own mode. With act_add, a
		// player at 70 who is given 50 ends up at min(100, 120) = 100. Plain act sets the
		// requested value directly. Players with no current sequence are skipped and not counted.
		for (String mode : List.of("act", "act_add")) {
			admin.then(Commands.literal(mode).then(Commands.argument("players", EntityArgument.players())
					.then(Commands.argument("percent", IntegerArgumentType.integer(0, 100)).executes(c -> {
						int count = 0;
						for (var player : EntityArgument.getPlayers(c, "players")) {
							if (PlayerService.state(player).currentSequence() != null) {
								int requested = IntegerArgumentType.getInteger(c, "percent");
								int resulting = mode.equals("act_add")
										? Math.min(100, PlayerService.state(player).actingPercent() + requested)
										: requested;
								acting(player, resulting);
								count++;
							}
						}
						return success(c.getSource(), count);
					}))));
		}
		var target = Commands.argument("target", StringArgumentType.word()).suggests((c, b) -> {
			AdvancementRituals.plans().forEach(plan -> b.suggest(plan.targetSequence()));
			return b.buildFuture();
		}).executes(c -> {
			int count = 0;
			for (var player : EntityArgument.getPlayers(c, "players"))
				count += ritual(player, StringArgumentType.getString(c, "target"), 1);
			return success(c.getSource(), count);
		});
		target.then(Commands.argument("option", IntegerArgumentType.integer(1, 3)).executes(c -> {
			int count = 0;
			for (var player : EntityArgument.getPlayers(c, "players"))
				count += ritual(player, StringArgumentType.getString(c, "target"), IntegerArgumentType.getInteger(c, "option"));
			return success(c.getSource(), count);
		}));
		admin.then(Commands.literal("ritual").then(Commands.argument("players", EntityArgument.players()).then(target)));

		var corruption = Commands.literal("corruption");
		corruption.then(Commands.literal("trigger").then(Commands.argument("players", EntityArgument.players()).executes(c -> {
			int count = 0;
			for (var player : EntityArgument.getPlayers(c, "players")) {
				// Only players who actually lose their sequence are counted.
				if (PlayerService.state(player).currentSequence() == null) continue;
				LossOfControl.begin(player);
				// The sequence is read again after LossOfControl.begin, so a player is counted
				// only if that call actually removed it.
				if (PlayerService.state(player).currentSequence() == null) count++;
			}
			return success(c.getSource(), count);
		})));
		var wildPathway = Commands.argument("pathway", StringArgumentType.word()).suggests((c, b) -> {
			CorruptionForm.PATHWAYS.forEach(b::suggest);
			return b.buildFuture();
		}).then(Commands.argument("rank", IntegerArgumentType.integer(5, 9)).executes(c -> {
			String path = StringArgumentType.getString(c, "pathway");
			// A pathway outside CorruptionForm.PATHWAYS returns 0 before any entity is created.
			if (!CorruptionForm.PATHWAYS.contains(path)) return 0;
			var source = c.getSource();
			var entity = WildBeyonderContent.TYPE.get().create(source.getLevel(), EntitySpawnReason.COMMAND);
			if (entity == null) return 0;
			entity.configure(path, IntegerArgumentType.getInteger(c, "rank"), 0, false);
			var position = source.getPosition();
			entity.snapTo(position.x, position.y, position.z, 0.0F, 0.0F);
			// The entity is positioned and corrupted before it is added to the level. The command
			// reports success only when addFreshEntity accepts it, and returns 0 otherwise.
			entity.becomeCorrupted();
			return source.getLevel().addFreshEntity(entity) ? success(source, 1) : 0;
		}));
		corruption.then(Commands.literal("spawn").then(wildPathway));
		admin.then(corruption);
		event.getDispatcher().register(Commands.literal("lotm").then(admin));
	}

	/**
	 * Sends the translated message with the count even when the count is zero, with ops logging
	 * turned on. It returns the count as the command result.
	 */
	private static int success(CommandSourceStack source, int count) {
		source.sendSuccess(() -> Component.translatable("lotm.ritual.choices.admin", count), true);
		return count;
	}

	private AdminControls() {}
}
