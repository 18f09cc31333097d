/*
 * Tracks skill visual cues for each casting player and decides which other players receive them.
 * `start` and `emit` build an `ActionVisual` and hand it to `publish`. `publish` records it in the
 * caster's history and sends it to the caster. It then sends a redacted copy to each player that
 * passes `allowed` and both rate budgets. A persistent cue with a positive duration stays in
 * `ACTIVE` until `tick` expires or invalidates it, or `end` is called. Every fifth game tick,
 * `tick` sends the cue to players who have just come into view and sends "hide" to those who lost
 * sight of it. All state lives in static `WeakHashMap`s keyed by player, and ids come from one
 * static counter.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.SkillPalette;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultPolicy;
import br.com.dalnoren.powers.DoorPowers;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.ScribePowers;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.revamp.BehaviorPowers;
import br.com.dalnoren.revamp.CovertArts;
import br.com.dalnoren.revamp.DawnArts;
import br.com.dalnoren.revamp.DawnGuardian;
import br.com.dalnoren.revamp.ErrorSeizure;
import br.com.dalnoren.revamp.FleshArts;
import br.com.dalnoren.revamp.FoolStage;
import br.com.dalnoren.revamp.FuneralArts;
import br.com.dalnoren.revamp.HuntNocturne;
import br.com.dalnoren.revamp.InscribedArts;
import br.com.dalnoren.revamp.InvestigationArts;
import br.com.dalnoren.revamp.MagicianArts;
import br.com.dalnoren.revamp.MartialPowers;
import br.com.dalnoren.revamp.MentalPowers;
import br.com.dalnoren.revamp.PaperCraft;
import br.com.dalnoren.revamp.Pyromancy;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.ScholarResearch;
import br.com.dalnoren.revamp.SeaArts;
import br.com.dalnoren.revamp.SeaTempest;
import br.com.dalnoren.revamp.ShadowArts;
import br.com.dalnoren.revamp.ShepherdArts;
import br.com.dalnoren.revamp.SilkenArts;
import br.com.dalnoren.revamp.SolarArts;
import br.com.dalnoren.revamp.StellarArts;
import br.com.dalnoren.revamp.WarpathTactics;
import br.com.dalnoren.revamp.WhisperArts;
import br.com.dalnoren.revamp.WitchArts;
import br.com.dalnoren.world.WorldService;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SkillActions {

    /**
     * Visual ids are shared across all casters and start at 1, so a return of 0 from `start` can
     * only mean the request was rejected.
     */
    private static long nextId = 1L;
    /**
     * Per caster, maps visual id to its live entry in insertion order; `publish` keeps at most 16
     * and ends the oldest first.
     */
    private static final Map<ServerPlayer, LinkedHashMap<Long, Entry>> ACTIVE = new WeakHashMap<>();
    /**
     * Per caster, holds the last cue sent for up to 64 visual ids, ended ones included, so `emit`
     * can continue an id after its active entry is gone.
     */
    private static final Map<ServerPlayer, LinkedHashMap<Long, LotmNetwork.SkillCue>> HISTORY = new WeakHashMap<>();
    /**
     * Caster-side budget used by `reserve`: 24 publishes or late deliveries per five-tick bucket.
     */
    private static final Map<ServerPlayer, Rate> RATES = new WeakHashMap<>();
    /**
     * Recipient-side budget used by `recipientBudget`: 96 received cues per five-tick bucket.
     */
    private static final Map<ServerPlayer, Rate> DELIVERIES = new WeakHashMap<>();
    private static BiConsumer<ServerPlayer, LotmNetwork.SkillCue> smokeProbe;

    /**
     * Every outgoing cue passes through here, so a registered probe sees each packet right after
     * the network send.
     */
    private static void send(ServerPlayer player, LotmNetwork.SkillCue cue) {
        LotmNetwork.sendEffect(player, cue);
        if (smokeProbe != null) smokeProbe.accept(player, cue);
    }

    /** Test-only capture after every delivery; production packet flow remains untouched. */
    public static void probeForSmoke(BiConsumer<ServerPlayer, LotmNetwork.SkillCue> probe) {
        // `Boolean.getBoolean` is true only when the system property is set to "true", so outside
        // that run the probe can never be installed.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        smokeProbe = probe;
    }

    /** Event counter for a five-tick bucket. */
    private static final class Rate {
        /**
         * Holds the bucket index (game time divided by 5), not a raw tick; `Long.MIN_VALUE` never
         * equals a real bucket, so the first check always resets the count.
         */
        long tick = Long.MIN_VALUE;
        int events;
    }

    /**
     * A live cue plus the UUIDs of non-caster players who were sent it, so later "hide" or "end"
     * packets reach exactly those players.
     */
    private static final class Entry {
        LotmNetwork.SkillCue cue;
        long expires;
        final Set<UUID> observers = new HashSet<>();
        Entry(LotmNetwork.SkillCue cue) {
            this.cue = cue;
            // Cast cues get 5 extra ticks, and duration is at least 1: sample 100, duration 20,
            // phase "cast" gives 125; duration 0 with another phase gives 101.
            expires = cue.visual().sampleTick() + Math.max(1, cue.durationTicks()) + (cue.phase().equals("cast") ? 5 : 0);
        }
    }
    private SkillActions() {}

    /**
     * Clamping to zero keeps bucket indices and expiry arithmetic non-negative.
     */
    public static long now(ServerPlayer player) { return Math.max(0L, player.level().getGameTime()); }

    /**
     * Checks run in order and the first match wins, so an id that belongs to several modules takes
     * the profile of the earliest check. Ids no module claims fall back to the mechanic from
     * `PowerDefinitions`, and unknown ids yield QUIET.
     */
    public static ActionVisual.Profile profile(String ability) {
        if (ShepherdArts.ids().contains(ability)) return ability.equals("revamp_hanged_man_pastoreio") ? ActionVisual.Profile.RITUAL : ActionVisual.Profile.IMPACT;
        if (WhisperArts.ids().contains(ability)) return ability.equals("revamp_hanged_man_suplica") ? ActionVisual.Profile.RITUAL : ActionVisual.Profile.READING;
        if (ability.equals("revamp_hanged_man_refugio")) return ActionVisual.Profile.THREAD;
        if (FleshArts.ids().contains(ability)) return ability.equals("revamp_hanged_man_massa") ? ActionVisual.Profile.PROJECTILE : ability.equals("revamp_hanged_man_reserva") ? ActionVisual.Profile.HEAL : ActionVisual.Profile.THREAD;
        if (ShadowArts.ids().contains(ability)) return ability.equals("revamp_hanged_man_lamina") ? ActionVisual.Profile.IMPACT : ActionVisual.Profile.THREAD;
        if (ErrorSeizure.ids().contains(ability)) return ActionVisual.Profile.THREAD;
        // After the named modules, any id known to `RevampModules` ends in the switch, whose
        // default is RITUAL. An id that is a catalog sequence also returns RITUAL before the
        // divination sets are consulted.
        if (FuneralArts.ids().contains(ability)) return ActionVisual.Profile.RITUAL; if (WitchArts.ids().contains(ability)) return ability.equals("revamp_demonia_chama") || ability.equals("revamp_demonia_geada") ? ActionVisual.Profile.PROJECTILE : ActionVisual.Profile.WARD; if (SilkenArts.ids().contains(ability)) return ActionVisual.Profile.IMPACT; if (CovertArts.ids().contains(ability)) return ActionVisual.Profile.IMPACT; if (ability.equals("revamp_tirano_conves")) return ActionVisual.Profile.PROJECTILE; if (SeaArts.ids().contains(ability)) return ability.equals("revamp_tirano_lamina") || ability.equals("revamp_tirano_agua") ? ActionVisual.Profile.PROJECTILE : ActionVisual.Profile.WARD; if (SeaTempest.ids().contains(ability)) return ActionVisual.Profile.IMPACT; if (DawnArts.ids().contains(ability)) return ActionVisual.Profile.IMPACT; if (DawnGuardian.ids().contains(ability)) return ability.equals("revamp_gigante_crepusculo_furacao") ? ActionVisual.Profile.IMPACT : ActionVisual.Profile.WARD; if (Pyromancy.ids().contains(ability)) return ActionVisual.Profile.PROJECTILE; if (WarpathTactics.ids().contains(ability)) return ability.equals("revamp_sacerdote_vermelho_fraqueza") ? ActionVisual.Profile.READING : ActionVisual.Profile.WARD; if (SolarArts.ids().contains(ability)) return Set.of("revamp_sol_julgamento","revamp_sol_santidade").contains(ability) ? ActionVisual.Profile.IMPACT : ActionVisual.Profile.WARD; if (InvestigationArts.ids().contains(ability)) return ActionVisual.Profile.READING; if (PaperCraft.ids().contains(ability)) return ability.equals("revamp_fool_papel") ? ActionVisual.Profile.PROJECTILE : ActionVisual.Profile.WARD; if (FoolStage.ids().contains(ability)) return ActionVisual.Profile.WARD; if (ScholarResearch.ids().contains(ability) || ability.equals("revamp_door_repertorio")) return ActionVisual.Profile.READING; if (StellarArts.ids().contains(ability)) return ability.equals("revamp_hermit_olho") ? ActionVisual.Profile.READING : ActionVisual.Profile.WARD; if (MagicianArts.ids().contains(ability)) return ability.equals("revamp_fool_ar") ? ActionVisual.Profile.PROJECTILE : ability.equals("revamp_fool_chamas") ? ActionVisual.Profile.IMPACT : ActionVisual.Profile.WARD; if (MentalPowers.ids().contains(ability)) return ability.equals("revamp_visionary_acalmar") ? ActionVisual.Profile.HEAL : ability.equals("revamp_visionary_escamas") ? ActionVisual.Profile.WARD : ActionVisual.Profile.READING; if (InscribedArts.ids().contains(ability)) return ActionVisual.Profile.RITUAL; if (MartialPowers.ids().contains(ability)) return Set.of("revamp_gigante_crepusculo_guarda","revamp_tirano_quebramar").contains(ability) ? ActionVisual.Profile.WARD : ActionVisual.Profile.IMPACT; if (RevampModules.get(ability) != null) return switch (ability) { case "revamp_door_astrologia", "revamp_door_navegacao", "revamp_hermit_catalogo", "revamp_hermit_visao", "revamp_visionary_observar", "revamp_error_decifrar", "revamp_visionary_dossie" -> ActionVisual.Profile.READING; case "revamp_door_truques", "revamp_hermit_feiticos", "revamp_error_finta", "revamp_error_ferramentas" -> ActionVisual.Profile.IMPACT; case "revamp_door_registrar", "revamp_fool_persona" -> ActionVisual.Profile.READING; case "revamp_error_poder", "revamp_door_reproduzir" -> ActionVisual.Profile.PROJECTILE; case "revamp_error_furto", "revamp_fool_fios" -> ActionVisual.Profile.THREAD; case "revamp_hermit_protecao", "revamp_hermit_resposta", "revamp_door_resgate", "revamp_justiciar_proibicao" -> ActionVisual.Profile.WARD; default -> ActionVisual.Profile.RITUAL; }; if (ScribePowers.handles(ability) && !"door_6_reproduzir_registro".equals(ability)) return ActionVisual.Profile.READING; if (DoorPowers.handles(ability)) return ability.equals("door_7_r2_orbita_protetora")||ability.equals("door_6_r2_caderno_de_contramedidas") ? ActionVisual.Profile.WARD : ActionVisual.Profile.READING; if (Catalog.INSTANCE.sequence(ability) != null) return ActionVisual.Profile.RITUAL; if (OccultPolicy.DIVINATION.contains(ability)||Set.of("fool_9_visao_espiritual","fool_9_adivinhacao_ritual","fool_9_adivinhacao_onirica","fool_9_intuicao_espiritual","fool_9_r2_pendulo_de_prospeccao","fool_9_r2_interrogatorio_de_vestigio","fool_9_r2_conferencia_de_pressagios").contains(ability)) return ActionVisual.Profile.READING; if ("fool_9_r2_selo_contra_assombracao".equals(ability)) return ActionVisual.Profile.WARD;
        var definition = PowerDefinitions.get(ability);
        if (definition == null) return ActionVisual.Profile.QUIET;
        // Mechanics not listed here, and a `MOB_COMMAND` whose operation is not "convert", produce
        // QUIET.
        return switch (definition.mechanic()) {
            case PROJECTILE, EXPLOSIVE_PROJECTILE -> ActionVisual.Profile.PROJECTILE;
            case CONTROL, AREA_CONTROL -> ActionVisual.Profile.THREAD;
            case MOB_COMMAND -> definition.operation().equals("convert") ? ActionVisual.Profile.THREAD : ActionVisual.Profile.QUIET;
            case GUARD, REPEL_SHOTS -> ActionVisual.Profile.WARD;
            case OBSERVE, OBSERVE_OR_BLOCK, BLOCK_SCAN, ITEM_SCAN, DIAGNOSE, SUPPORT_SCAN, SURVEY -> ActionVisual.Profile.READING;
            case GROUP_HEAL, HEAL_OVER_TIME, TREAT -> ActionVisual.Profile.HEAL;
            default -> ActionVisual.Profile.QUIET;
        };
    }

    /** Latest unexpired "cast" preparation as abilityId:visualId, or empty when there is none. */
    public static String preparing(ServerPlayer player) {
        // Walks entries in insertion order and overwrites `latest` on each match, so the last
        // inserted live cast wins.
        var active = ACTIVE.get(player); if (active == null) return "";
        // Expiry is compared against overworld game time here, not the caster's own level time.
        long tick = player.level().getServer().overworld().getGameTime(); String latest = "";
        for (var entry : active.values())
            if (entry.cue.phase().equals("cast") && tick < entry.expires)
                latest = entry.cue.abilityId() + ":" + entry.cue.visual().id();
        return latest;
    }

    /**
     * Resolves the ability's sequence through the catalog, or treats the id itself as a sequence
     * id. It then falls back to the player's current sequence and finally to the "fool" pathway
     * colour.
     */
    private static int color(ServerPlayer player, String ability) {
        var data = Catalog.INSTANCE.ability(ability);
        var sequence = Catalog.INSTANCE.sequence(data == null ? ability : data.sequenceId());
        if (sequence == null) sequence = PlayerService.state(player).currentSequence();
        return SkillPalette.color(sequence == null ? "fool" : sequence.pathwayId());
    }

    private static ActionVisual.Point point(Vec3 value) { return new ActionVisual.Point(value.x, value.y, value.z); }

    private static Vec3 vec(ActionVisual.Point value) { return new Vec3(value.x(), value.y(), value.z()); }

    /**
     * Requires finite coordinates, |y| at most 4096, and a point within 128 blocks of the caster
     * (128² = 16384). The chunk must be loaded and `WorldService.mayUse` must allow that block.
     */
    public static boolean valid(ServerPlayer caster, Vec3 position) {
        return position != null && Double.isFinite(position.x) && Double.isFinite(position.y)
                && Double.isFinite(position.z) && Math.abs(position.y) <= 4096
                && caster.position().distanceToSqr(position) <= 16384.0
                && caster.level().hasChunkAt(BlockPos.containing(position))
                && WorldService.mayUse(caster, BlockPos.containing(position));
    }

    /**
     * Returns the new visual id, or 0 when the caster is dead or spectating, or either point is
     * invalid.
     */
    public static long start(ServerPlayer caster, String ability, ActionVisual.Profile profile,
                             String phase, Vec3 from, Vec3 to, int durationTicks) {
        // The two endpoints themselves must also lie within 128 blocks of each other.
        if (!caster.isAlive() || caster.isSpectator() || !valid(caster, from) || !valid(caster, to)
                || from.distanceToSqr(to) > 16384.0) return 0;
        // A cast announces itself to the threat, hunt and behaviour hooks before any visual is
        // built; the two listed ids skip only the threat call.
        if (phase.equals("cast")) { if (!Set.of("revamp_visionary_emocao", "revamp_visionary_aviso").contains(ability)) MentalPowers.threat(caster);
                HuntNocturne.announced(caster, ability, durationTicks);
                BehaviorPowers.announced(caster, ability, durationTicks); }
        long sample = now(caster);
        // A fresh visual starts at revision 0 with start and sample tick equal.
        var visual = new ActionVisual(nextId++, 0, caster.getUUID(), caster.level().dimension().identifier().toString(),
                profile, sample, sample, point(from), point(to), color(caster, ability));
        // Duration is clamped to 0..1200 ticks and text is empty. The caster's copy carries `true`
        // in the last flag, while copies to others are built with `false`.
        publish(caster, new LotmNetwork.SkillCue(ability, phase, "", Math.clamp(durationTicks, 0, 1200), visual, true));
        return visual.id();
    }

    /**
     * Revises the visual behind `handle` when one exists for the same ability and dimension,
     * otherwise allocates a new id. Returns null only for a dead or spectating caster.
     */
    public static LotmNetwork.SkillCue emit(ServerPlayer caster, long handle, String ability, String phase, String text,
                                            int durationTicks, ActionVisual.Profile profile, Vec3 from, Vec3 to) {
        var entries = ACTIVE.computeIfAbsent(caster, ignored -> new LinkedHashMap<>());
        var entry = entries.get(handle);
        if (!caster.isAlive() || caster.isSpectator()) return null;
        // Invalid positions do not reject the cue; it is sent as QUIET at the origin instead.
        if (!valid(caster, from) || !valid(caster, to) || from.distanceToSqr(to) > 16384.0) {
            profile = ActionVisual.Profile.QUIET; from = to = Vec3.ZERO; }
        long sample = now(caster);
        // With no active entry, the handle is looked up in history, so a cue can continue an id
        // that has already ended or expired.
        var previous = entry == null ? HISTORY.getOrDefault(caster, new LinkedHashMap<>()).get(handle) : entry.cue;
        ActionVisual old = previous != null && previous.abilityId().equals(ability)
                && previous.visual().dimension().equals(caster.level().dimension().identifier().toString())
                ? previous.visual() : null;
        // Continuing keeps the id and start tick and bumps the revision: old id 7, revision 2
        // becomes id 7, revision 3.
        var visual = new ActionVisual(old == null ? nextId++ : old.id(), old == null ? 0 : old.revision() + 1,
                caster.getUUID(), caster.level().dimension().identifier().toString(), profile,
                old == null ? sample : old.startedTick(), sample, point(from), point(to), color(caster, ability));
        var cue = new LotmNetwork.SkillCue(ability, phase, text, Math.clamp(durationTicks, 0, 1200), visual, true);
        publish(caster, cue); return cue;
    }

    /**
     * Does nothing for an unknown handle. It keeps the original profile and ability and ends the
     * cue instead of updating when the caster changed dimension or a point became invalid.
     */
    public static void update(ServerPlayer caster, long handle, String phase, Vec3 from, Vec3 to, int durationTicks) {
        var entry = ACTIVE.getOrDefault(caster, new LinkedHashMap<>()).get(handle); if (entry == null) return;
        if (entry.cue.visual().dimension().equals(caster.level().dimension().identifier().toString())
                && valid(caster, from) && valid(caster, to))
            emit(caster, handle, entry.cue.abilityId(), phase, "", durationTicks, entry.cue.visual().profile(), from, to);
        else end(caster, handle);
    }

    /**
     * Removes the entry and issues one more revision with phase "end". The sample tick is never
     * earlier than the previous one. The cue goes to the caster and to every online player
     * recorded as an observer.
     */
    public static void end(ServerPlayer caster, long handle) {
        var active = ACTIVE.get(caster); var entry = active == null ? null : active.remove(handle); if (entry == null) return;
        var previous = entry.cue.visual();
        var visual = new ActionVisual(previous.id(), previous.revision()+1, previous.caster(), previous.dimension(), previous.profile(),
                previous.startedTick(), Math.max(now(caster), previous.sampleTick()), previous.from(), previous.to(), previous.rgb());
        // Storing the end cue in history lets a later `emit` on this handle continue the same id.
        remember(caster, new LotmNetwork.SkillCue(entry.cue.abilityId(), "end", "", 0, visual, true));
        send(caster, new LotmNetwork.SkillCue(entry.cue.abilityId(), "end", "", 0, visual, true));
        for (var viewer : observers(caster)) if (entry.observers.contains(viewer.getUUID()))
            send(viewer, new LotmNetwork.SkillCue(entry.cue.abilityId(), "end", "", 0, visual, false));
    }

    /**
     * Order matters: history first, then the caster, then the others.
     */
    private static void publish(ServerPlayer caster, LotmNetwork.SkillCue cue) {
        remember(caster, cue);
        send(caster, cue);
        var entries = ACTIVE.computeIfAbsent(caster, ignored -> new LinkedHashMap<>());
        // Observers of the same id carry over, so a revised cue still ends or hides for players
        // who saw an earlier revision.
        var previous = entries.get(cue.visual().id()); var entry = new Entry(cue);
        if (previous != null) entry.observers.addAll(previous.observers);
        // One caster budget unit covers a whole broadcast. If it is exhausted, no other player
        // receives this cue.
        boolean delivered = reserve(caster);
        if (delivered) for (ServerPlayer player : caster.level().players()) {
            if (player != caster && allowed(caster, player, cue) && recipientBudget(player)) { send(player, redact(cue)); entry.observers.add(player.getUUID()); } }
        if (ActionVisual.persistent(cue.phase()) && cue.durationTicks() > 0) {
            // Re-putting an existing id keeps its original position, so a long-lived,
            // often-revised cue still counts as old when the cap of 16 evicts.
            entries.put(cue.visual().id(), entry);
            while (entries.size() > 16) end(caster, entries.keySet().iterator().next());
        } else {
            // A transient cue retires the id. Former observers who cannot see the new cue, or who
            // are not sent it, get "hide" instead.
            entries.remove(cue.visual().id());
            // When the broadcast was skipped for budget reasons, every former observer is sent
            // "hide".
            if (previous != null) endObservers(caster, previous, cue, delivered);
        }
    }

    /**
     * Caps history at 64 ids by dropping the earliest inserted; updating an existing id does not
     * move it.
     */
    private static void remember(ServerPlayer caster, LotmNetwork.SkillCue cue) { var history=HISTORY.computeIfAbsent(caster, ignored->new LinkedHashMap<>()); history.put(cue.visual().id(), cue); while(history.size()>64) history.remove(history.keySet().iterator().next()); }

    private static void endObservers(ServerPlayer caster, Entry entry, LotmNetwork.SkillCue next, boolean delivered) {
        // The hide carries the previous visual, so clients match it to what they were shown.
        for (ServerPlayer player : observers(caster)) if (entry.observers.contains(player.getUUID()) && (!delivered || !allowed(caster, player, next)))
            send(player, new LotmNetwork.SkillCue(entry.cue.abilityId(), "hide", "", 0, entry.cue.visual(), false));
    }

    /**
     * Union of all server players and the caster's level, in server-list order first, without
     * duplicates.
     */
    private static Set<ServerPlayer> observers(ServerPlayer caster) { LinkedHashSet<ServerPlayer> players = new LinkedHashSet<>(caster.level().getServer().getPlayerList().getPlayers()); players.addAll(caster.level().players()); return players; }

    private static boolean recipientBudget(ServerPlayer recipient) {
        var status = DELIVERIES.computeIfAbsent(recipient, ignored -> new Rate());
        // Buckets are five ticks wide: ticks 100 to 104 share bucket 20, and tick 105 starts
        // bucket 21 with the count reset.
        long bucket = (now(recipient) / 5L);
        if (bucket != status.tick) { status.tick = bucket; status.events = 0; }
        // The counter grows even when over budget; only the first 96 checks in a bucket succeed.
        return status.events++ < 96;
    }

    private static boolean reserve(ServerPlayer caster) {
        var status = RATES.computeIfAbsent(caster, ignored -> new Rate());
        long bucket = (now(caster) / 5L);
        if (bucket != status.tick) { status.tick = bucket; status.events = 0; }
        // Same bucket scheme as `recipientBudget`, with 24 per caster.
        return status.events++ < 24;
    }

    public static LotmNetwork.SkillCue redact(LotmNetwork.SkillCue cue) {
        // Copies for other players drop the text and set the final flag to false; the visual is
        // reused unchanged.
        return new LotmNetwork.SkillCue(cue.abilityId(), cue.phase(), "", cue.durationTicks(), cue.visual(), false);
    }

    /**
     * The caster always sees its own cues. Another player must share the level and dimension, be
     * alive and not spectating, and not have the caster invisible to them. They must also be
     * within 48 blocks (48² = 2304), have line of sight to the caster, and be able to observe both
     * endpoints.
     */
    public static boolean allowed(ServerPlayer caster, ServerPlayer player, LotmNetwork.SkillCue cue) {
        if (player == caster) return true; var visual = cue.visual();
        return !visual.privateOnly() && player.level() == caster.level()
                && visual.dimension().equals(player.level().dimension().identifier().toString()) && player.isAlive()
                && !player.isSpectator() && !caster.isInvisibleTo(player)
                && player.distanceToSqr(caster) <= 2304.0
                && player.hasLineOfSight(caster) && observable(player, vec(visual.from())) && observable(player, vec(visual.to()));
    }

    private static boolean observable(ServerPlayer player, Vec3 position) {
        // An endpoint counts only within 64 blocks of the viewer, in a loaded chunk, at a block
        // `WorldService` lets that viewer use.
        if (player.position().distanceToSqr(position) > 64 * 64
                || !player.level().hasChunkAt(BlockPos.containing(position))
                || !WorldService.mayUse(player, BlockPos.containing(position))) return false;
        // The ray from the viewer's eyes uses block colliders and ignores fluids; any block hit
        // before the point hides it.
        return player.level().clip(new ClipContext(player.getEyePosition(), position,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    /**
     * Expiry and validity are checked every tick, while visibility refresh runs only on ticks
     * divisible by 5.
     */
    public static void tick(ServerPlayer caster) {
        var active = ACTIVE.get(caster); if (active == null || active.isEmpty()) return; long sample=now(caster);
        // Iterates a copy because `end` removes entries from `active` during the loop.
        for(long handle : List.copyOf(active.keySet())){ var entry=active.get(handle); if(entry==null) continue;
            if(!caster.isAlive()||caster.isSpectator()||entry.expires<=sample||!entry.cue.visual().dimension().equals(caster.level().dimension().identifier().toString())||!valid(caster,vec(entry.cue.visual().from()))||!valid(caster,vec(entry.cue.visual().to()))){end(caster,handle);continue;}
            if (sample % 5 != 0) continue;
            // A newly visible player is sent the cue only if both budgets allow; otherwise it is
            // retried at the next refresh. A player who lost visibility and was recorded as an
            // observer is removed and sent "hide".
            for(ServerPlayer player: observers(caster)){ if(player==caster) continue; boolean visible=allowed(caster,player,entry.cue); if(visible&&!entry.observers.contains(player.getUUID())&&reserve(caster)&&recipientBudget(player)){send(player,redact(entry.cue));entry.observers.add(player.getUUID());}else if(!visible&&entry.observers.remove(player.getUUID()))send(player,new LotmNetwork.SkillCue(entry.cue.abilityId(),"hide","",0,entry.cue.visual(),false)); }
        }
    }

    public static void clear(ServerPlayer caster) {
        // Ends every live cue so observers get "end", then drops all four kinds of per-caster
        // state.
        var active=ACTIVE.get(caster); if(active!=null) for(long handle: List.copyOf(active.keySet())) end(caster,handle); ACTIVE.remove(caster); HISTORY.remove(caster); RATES.remove(caster); DELIVERIES.remove(caster);
    }

    public static void clear(UUID caster) {
        // Matches every player object with this UUID, not just the first. Only active cues are
        // ended and removed, while history and budgets are kept.
        for(ServerPlayer player: List.copyOf(ACTIVE.keySet())) if(player.getUUID().equals(caster)){ var active=ACTIVE.get(player); if(active!=null) for(long handle:List.copyOf(active.keySet())) end(player,handle); ACTIVE.remove(player); }
    }

    /**
     * Stops at the first player object with a matching UUID.
     */
    public static void end(UUID caster,long handle) { for(ServerPlayer player:List.copyOf(ACTIVE.keySet())) if(player.getUUID().equals(caster)){end(player,handle);return;} }

    /**
     * Only callable when the "lotm.smoke" property is true; reports how many live cues the player
     * has.
     */
    public static int activeForSmoke(ServerPlayer player) { if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only"); return ACTIVE.getOrDefault(player, new LinkedHashMap<>()).size(); }

    /**
     * Same guard as above; returns the live cue for the handle, or null when it is not active.
     */
    public static LotmNetwork.SkillCue cueForSmoke(ServerPlayer caster, long handle) { if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only"); var entry=ACTIVE.getOrDefault(caster,new LinkedHashMap<>()).get(handle); return entry==null?null:entry.cue; }
}
