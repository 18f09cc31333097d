/*
 * Tracks ability uses ("events") on the server and lets a player holding the autenticar module
 * seal one with an efficacy or duration contract, either on a visible event or on their own next
 * cast. cast opens a menu view that is sent as JSON. action first quotes a row and then confirms
 * it, which starts an 8-tick drawing. tickServer commits that drawing as a waiting Stamp or a seal
 * on the event. Ability code calls preparing, obtain or flying, wraps its work in run so damage
 * and duration can read the scoped event, and reports applied effects through effect and complete.
 * All state lives in static maps keyed by player or event token, and the tick, damage, effect,
 * logout and stopping handlers prune them.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.PowerGrowth;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Authentication events, self contracts and effect continuity. */
public final class NotarialRuntime {
    /**
     * PREPARING moves to FLYING through flying, and complete moves an event to EFFECT. FINISHED is
     * set only by discard, and it makes Event.valid false for any code still holding the event.
     */
    private enum Stage { PREPARING, FLYING, EFFECT, FINISHED }
    /**
     * A snapshot taken when an interaction starts. valid rejects it once the player's state epoch
     * or dimension differs from the snapshot, in addition to the live checks on the player.
     */
    private record Context(long epoch, String dimension) {
        static Context of(ServerPlayer player) {
            return new Context(PlayerService.state(player).epoch(), player.level().dimension().identifier().toString());
        }
        boolean valid(ServerPlayer player) {
            return player.isAlive() && !player.isSpectator() && epoch == PlayerService.state(player).epoch()
                    && dimension.equals(player.level().dimension().identifier().toString())
                    && !OccultService.state(player).uncontrolled() && !SpiritSession.entered(player)
                    && !OccultService.linked(player) && WorldService.mayUse(player, player.blockPosition());
        }
    }
    /**
     * Holds the exact effect instance that was applied. valid compares by identity, so a replaced
     * effect breaks the lease, as does a changed amplifier or a duration longer than original plus
     * its allowed extra.
     */
    private record Lease(LivingEntity target, Holder<MobEffect> type, MobEffectInstance instance,
                         int original, int amplifier) {
        boolean valid() {
            return target.isAlive() && !target.isRemoved() && target.getEffect(type) == instance
                    && instance.getAmplifier() == amplifier && instance.getDuration() > 0
                    && instance.getDuration() <= original + NotarialContracts.extra(original);
        }
    }
    /**
     * One ability use, stored in EVENTS under a random token. effectUntil is began plus 2400, so
     * valid fails 2400 ticks after preparation whatever the stage.
     */
    public static final class Event { final UUID token = UUID.randomUUID(); final ServerPlayer actor;
        final String ability; final Context context; final long began; final List<Lease> effects = new ArrayList<>();
        Stage stage = Stage.PREPARING; Vec3 at; NotarialContracts.Mode mode; ServerPlayer notary; long effectUntil;
        boolean sealed;
        Event(ServerPlayer actor, String ability) { this.actor = actor; this.ability = ability; context = Context.of(actor);
            began = RevampSupport.now(actor); at = actor.getEyePosition(); effectUntil = began + 2400L; }
        boolean valid() { return context.valid(actor) && PlayerService.state(actor).availableAbilityIds().contains(ability)
                && stage != Stage.FINISHED && RevampSupport.now(actor) <= effectUntil; }
    }
    /**
     * A self contract waiting for its owner's next preparation of the ability. commit creates it
     * with caster equal to owner and until set 120 ticks ahead.
     */
    private record Stamp(ServerPlayer owner, Context context, ServerPlayer caster, String ability,
                         NotarialContracts.Mode mode, long until) { }
    /**
     * A selected row and mode. A confirmation must arrive within 120 ticks of the time stored in
     * at.
     */
    private record Quote(String row, NotarialContracts.Mode mode, long at) { }
    /**
     * An open menu. Client actions must echo nonce, and the view expires 600 ticks after at.
     */
    private static final class View { final UUID nonce = UUID.randomUUID(); final Context context; final long at; Quote quote;
        View(ServerPlayer player) { context = Context.of(player); at = RevampSupport.now(player); } }
    /**
     * A confirmed contract being channeled. tickServer commits it once 8 ticks have passed since
     * began.
     */
    private record Drawing(ServerPlayer owner, Context context, Quote quote, long began) { }
    /**
     * Insertion order matters here: trim discards the first entries, which are the oldest.
     */
    private static final Map<UUID, Event> EVENTS = new LinkedHashMap<>();
    /**
     * The actor's event that is still preparing. flying, complete and discard remove the entry, so
     * interrupted and obtain only see events that have not launched.
     */
    private static final java.util.Map<ServerPlayer, Event> CURRENT = new WeakHashMap<>();
    private static final Map<ServerPlayer, Stamp> STAMPS = new WeakHashMap<>();
    private static final Map<ServerPlayer, View> VIEWS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Drawing> DRAWINGS = new WeakHashMap<>();
    /**
     * The event whose ability code is running on this thread. run sets it, and currentEvent and
     * damage read it.
     */
    private static final ThreadLocal<Event> SCOPE = new ThreadLocal<>();
    /**
     * Set while commit re-applies an event's effects, so the replaced handler does not discard
     * that same event.
     */
    private static final ThreadLocal<Event> EXTENDING = new ThreadLocal<>();
    /**
     * A persistent-data key that holds learned ability ids separated by newlines.
     */
    private static final String KNOWLEDGE = "lotm_notary_known_v1";
    public static void register() { NeoForge.EVENT_BUS.register(NotarialRuntime.class); }
    private static void tell(ServerPlayer player, String key, Object... arguments) {
        player.sendSystemMessage(Component.translatable("lotm.notary." + key, arguments));
    }

    public static boolean busy(ServerPlayer player) { return DRAWINGS.containsKey(player); }
    public static boolean sustained(ServerPlayer player) { return busy(player) || STAMPS.containsKey(player); }
    /**
     * Requires the acquired module and a currently valid context.
     */
    private static boolean entitled(ServerPlayer player) {
        return RevampModules.acquired(PlayerService.state(player), "revamp_sol_autenticar") && Context.of(player).valid(player);
    }
    /**
     * Returns null when the ability has no contract, the actor's context is invalid or the ability
     * is unavailable. A valid preparing event for the same ability is reused. Any other preparing
     * event is discarded, so each actor has at most one.
     */
    public static Event preparing(ServerPlayer actor, String ability) {
        if (NotarialContracts.get(ability) == null || !Context.of(actor).valid(actor)
                || !PlayerService.state(actor).availableAbilityIds().contains(ability)) return null;
        Event existing = CURRENT.get(actor);
        if (existing != null && existing.ability.equals(ability) && existing.stage == Stage.PREPARING && existing.valid())
            return existing;
        if (existing != null && existing.stage == Stage.PREPARING) discard(existing);
        Event event = new Event(actor, ability); EVENTS.put(event.token, event); CURRENT.put(actor, event);
        // Caps this server's events at 256 before witnesses and stamps are handled.
        trim(actor.level().getServer());
        // Entitled witnesses who can see the preparation learn the ability.
        for (ServerPlayer viewer : actor.level().getPlayers(viewer -> entitled(viewer) && knownVisible(viewer, event))) learn(viewer, ability);
        // A valid waiting stamp that names this actor and ability is consumed here. It seals the
        // new event with the stamp's mode and owner as notary, then tells that owner.
        Stamp wait = STAMPS.values().stream().filter(stamp -> stamp.caster == actor && stamp.ability.equals(ability) && stampValid(stamp)).findFirst().orElse(null);
        if (wait != null) { STAMPS.remove(wait.owner); event.sealed = true; event.mode = wait.mode; event.notary = wait.owner;
            tell(wait.owner, "attached", name(ability)); }
        return event;
    }

    /**
     * Reuses the current preparing event when it matches and is valid. Otherwise it falls back to
     * preparing, which can return null.
     */
    public static Event obtain(ServerPlayer actor, String ability) {
        Event event = CURRENT.get(actor);
        return event != null && event.ability.equals(ability) && event.stage == Stage.PREPARING && event.valid() ? event : preparing(actor, ability);
    }
    /**
     * Removing the event from CURRENT means a later preparation starts a fresh event, and taking
     * damage no longer discards this one.
     */
    public static Event flying(ServerPlayer actor, String ability, Vec3 at) {
        Event event = obtain(actor, ability); if (event != null) { event.stage = Stage.FLYING; event.at = at; CURRENT.remove(actor, event); }
        return event;
    }
    public static void position(Event event, Vec3 at) { if (event != null) event.at = at; }

    /**
     * Restores the previous scoped event in finally, so nested calls unwind correctly. A null
     * event clears the scope for the duration of the action.
     */
    public static void run(Event event, Runnable action) {
        Event previous = SCOPE.get();
        if (event == null) SCOPE.remove(); else SCOPE.set(event);
        try { action.run(); } finally { if (previous == null) SCOPE.remove(); else SCOPE.set(previous); }
    }

    /**
     * Matches only actor and ability. Unlike damage, it does not check validity or sealing.
     */
    public static Event currentEvent(ServerPlayer actor, String ability) {
        Event event = SCOPE.get();
        return event != null && event.actor == actor && event.ability.equals(ability) ? event : null;
    }

    /**
     * Scales base through magnitude only for a valid, sealed EFFICACY event in scope whose actor
     * and ability match. Any other case returns base unchanged.
     */
    public static double damage(ServerPlayer actor, String ability, double base) {
        Event event = SCOPE.get();
        return event != null && event.actor == actor && event.ability.equals(ability) && event.valid() && event.sealed
                && event.mode == NotarialContracts.Mode.EFFICACY ? NotarialContracts.magnitude(base) : base;
    }

    /**
     * Adds the contract extra for a sealed DURATION event, capped at 3000 ticks. For example, base
     * 2900 with an extra of 200 yields 3000.
     */
    public static int duration(Event event, int base) {
        return event != null && event.valid() && event.sealed && event.mode == NotarialContracts.Mode.DURATION
                ? Math.min(3000, base + NotarialContracts.extra(base)) : base;
    }

    /**
     * Records a lease only for contracts that support duration, only for a fresh effect (previous
     * is null), only for requested values from 1 to 2400, and only up to 8 leases. It stores
     * whatever instance the target holds at call time, and records nothing if the target has none.
     */
    public static void effect(Event event, LivingEntity target, Holder<MobEffect> type,
                              MobEffectInstance previous, int requested) {
        if (event == null || !NotarialContracts.get(event.ability).supports(NotarialContracts.Mode.DURATION)
                || previous != null || event.effects.size() >= 8 || requested < 1 || requested > 2400) return;
        MobEffectInstance current = target.getEffect(type);
        if (current != null) event.effects.add(new Lease(target, type, current, requested, current.getAmplifier()));
    }

    /**
     * Drops broken leases. With none left, the event is discarded. Otherwise the event enters
     * EFFECT and is anchored at the first target's eyes, so witnesses check sight against that
     * target.
     */
    public static void complete(Event event) {
        if (event == null) return; CURRENT.remove(event.actor, event); event.effects.removeIf(lease -> !lease.valid());
        if (event.effects.isEmpty()) { discard(event); return; } event.stage = Stage.EFFECT;
        event.at = event.effects.getFirst().target.getEyePosition();
    }

    public static void discard(Event event) {
        if (event == null) return; event.stage = Stage.FINISHED; CURRENT.remove(event.actor, event); EVENTS.remove(event.token);
    }

    /**
     * Only preparing events are discarded. Flying and effect events continue.
     */
    public static void interrupted(ServerPlayer actor) {
        Event event = CURRENT.get(actor); if (event != null && event.stage == Stage.PREPARING) discard(event);
    }
    /**
     * Checks that the owner is still valid and entitled, that the stamp has not expired, that
     * caster and owner share a level, and that the caster can still use the ability.
     */
    private static boolean stampValid(Stamp stamp) {
        return stamp.context.valid(stamp.owner) && entitled(stamp.owner)
                && stamp.until > RevampSupport.now(stamp.owner) && stamp.caster.level() == stamp.owner.level()
                && Context.of(stamp.caster).valid(stamp.caster)
                && PlayerService.state(stamp.caster).availableAbilityIds().contains(stamp.ability);
    }
    /**
     * Recounts this server's events on every pass and discards the first one in insertion order
     * until at most 256 remain.
     */
    private static void trim(MinecraftServer server) {
        while (EVENTS.values().stream().filter(event -> event.actor.level().getServer() == server).count() > 256L) {
            Event event = EVENTS.values().stream().filter(value -> value.actor.level().getServer() == server).findFirst().orElseThrow();
            discard(event);
        }
    }
    /**
     * Falls back to the raw id when the catalog has no entry for the ability.
     */
    private static net.minecraft.network.chat.Component name(String ability) {
        Catalog.Ability value = Catalog.INSTANCE.ability(ability);
        return L10n.component(value == null ? ability : value.name());
    }

    /**
     * Requires the same level, friendliness, and a distance within 16 blocks (256 squared) of both
     * the actor and the event point. It also requires sight of the actor, permission and a loaded
     * chunk at the point, and a block-collider ray from the viewer's eyes that reaches the point
     * unobstructed (MISS). Fluids are ignored by the ray.
     */
    private static boolean knownVisible(ServerPlayer viewer, Event event) {
        return viewer.level() == event.actor.level() && RevampSupport.friendly(viewer, event.actor)
                && viewer.distanceToSqr(event.actor) <= 16D * 16D && viewer.hasLineOfSight(event.actor)
                && viewer.position().distanceToSqr(event.at) <= 16D * 16D
                && WorldService.mayUse(viewer, BlockPos.containing(event.at))
                && viewer.level().hasChunkAt(BlockPos.containing(event.at))
                && viewer.level().clip(new ClipContext(viewer.getEyePosition(), event.at,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer)).getType() == HitResult.Type.MISS;
    }

    /**
     * Returns an empty set when the stored string exceeds 20000 characters. Ids without a contract
     * are dropped, and the TreeSet removes duplicates and keeps the ids sorted.
     */
    private static java.util.Set<String> known(ServerPlayer player) {
        String stored = player.getPersistentData().getStringOr(KNOWLEDGE, "");
        TreeSet<String> values = new TreeSet<>();
        if (stored.length() > 20_000) return values;
        for (String value : stored.split("\n")) if (NotarialContracts.get(value) != null) values.add(value);
        return values;
    }

    /**
     * Writes only while the set holds at most 160 ids. After that, a new ability is not stored,
     * while re-learning a known one still rewrites the same set.
     */
    private static void learn(ServerPlayer player, String ability) {
        java.util.Set<String> values = known(player); values.add(ability); if (values.size() <= 160) player.getPersistentData()
                .putString(KNOWLEDGE, String.join("\n", values));
    }

    /**
     * Returns false only for other abilities, so the caller can handle them. Every refusal still
     * returns true, because the cast was consumed here. An existing stamp blocks a new one.
     */
    public static boolean cast(ServerPlayer player, String ability) {
        if (!ability.equals("revamp_sol_autenticar")) return false;
        if (STAMPS.containsKey(player)) { tell(player, "pending"); return true; }
        if (!entitled(player) || !RevampSupport.usable(player) || PlayerService.channeling(player)
                || RevampTransfers.blocked(player, ability)) { tell(player, "unavailable"); return true; }
        VIEWS.put(player, new View(player)); send(player); return true;
    }
    /**
     * Accepts only "event:" followed by a UUID. A malformed UUID or a token that is no longer in
     * EVENTS yields null.
     */
    private static Event event(String row) {
        try { return row.startsWith("event:") ? EVENTS.get(UUID.fromString(row.substring(6))) : null; }
        catch (IllegalArgumentException invalid) { return null; }
    }
    /**
     * A self row requires a supporting contract, the ability to be available, and no stamp already
     * owned by or aimed at this player for it.
     */
    private static boolean eligible(ServerPlayer player, String row, NotarialContracts.Mode mode) {
        if (row.startsWith("self:")) {
            String ability = row.substring(5); NotarialContracts.Contract contract = NotarialContracts.get(ability);
            return contract != null && contract.supports(mode)
                    && PlayerService.state(player).availableAbilityIds().contains(ability)
                    && !STAMPS.containsKey(player) && STAMPS.values().stream().noneMatch(stamp ->
                            stamp.caster == player && stamp.ability.equals(ability) && stampValid(stamp));
        }
        // An event row requires a valid, unsealed event that the player can see and whose ability
        // the player has learned, and the player must not hold a stamp.
        Event event = event(row);
        if (event == null || !event.valid() || event.sealed || STAMPS.containsKey(player)
                || !knownVisible(player, event) || !known(player).contains(event.ability)) return false;
        if (!NotarialContracts.get(event.ability).supports(mode)) return false;
        // Once effects are running, only DURATION is allowed. Every lease must be intact, in the
        // player's level, and at a position both the player and the actor may use.
        if (event.stage == Stage.EFFECT) return mode == NotarialContracts.Mode.DURATION && !event.effects.isEmpty()
                && event.effects.stream().allMatch(lease -> lease.valid() && lease.target.level() == player.level()
                && WorldService.mayUse(player, lease.target.blockPosition()) && WorldService.mayUse(event.actor, lease.target.blockPosition()));
        return NotarialContracts.get(event.ability).supports(mode);
    }
    /**
     * The argument is either "close" or "nonce|row|mode". Button 0 stores a quote. Button 1
     * confirms that quote and starts a Drawing, while cost and cooldown are only checked here and
     * the activation at commit decides.
     */
    public static void action(ServerPlayer player, String argument, int button) {
        if (argument.equals("close")) { VIEWS.remove(player); return; }
        View view = VIEWS.get(player);
        if (view == null || !view.context.valid(player) || !entitled(player)
                || RevampSupport.now(player) - view.at > 600L || busy(player)) { tell(player, "expired"); return; }
        // The -1 limit keeps trailing empty fields, so "n|row|" still yields three parts. A wrong
        // nonce is ignored silently, which stops actions from a stale menu.
        String[] parts = argument.split("\\|", -1); if (parts.length != 3 || !parts[0].equals(view.nonce.toString())) return;
        NotarialContracts.Mode mode;
        try { mode = NotarialContracts.Mode.valueOf(parts[2]); } catch (IllegalArgumentException invalid) { return; }
        // Resends the view so the client sees the row list as it now stands.
        String row = parts[1]; if (!eligible(player, row, mode)) { tell(player, "ineligible"); send(player); return; }
        if (button == 0) { view.quote = new Quote(row, mode, RevampSupport.now(player)); send(player); return; }
        // Rejects other buttons, a confirmation whose row or mode differs from the quote, and a
        // quote older than 120 ticks. Each of these clears the quote.
        if (button != 1 || view.quote == null || !view.quote.row.equals(row) || view.quote.mode != mode
                || RevampSupport.now(player) - view.quote.at > 120L || !RevampSupport.usable(player) || PlayerService.channeling(player)) {
            tell(player, "expired"); view.quote = null; send(player); return;
        }
        CharacterState state = PlayerService.state(player);
        if (!OccultService.canPay(player, RevampModules.get("revamp_sol_autenticar").cost())
                || state.cooldownRemaining("revamp_sol_autenticar", RevampSupport.now(player)) > 0L) { tell(player, "resources"); send(player); return; }
        // Snapshots the context now, so a change of epoch or dimension during the 8 ticks cancels
        // the drawing.
        DRAWINGS.put(player, new Drawing(player, Context.of(player), view.quote, RevampSupport.now(player)));
        VIEWS.remove(player); LotmNetwork.sendNotary(player, "{\"close\":true}");
        SkillFeedback.begin(player, "revamp_sol_autenticar", 8); CastingFocus.begin(player, 8, .45);
    }
    /**
     * Re-checks eligibility and entitlement, because the event, the stamps and the player's state
     * can change while the drawing channels.
     */
    private static void commit(Drawing drawing) {
        ServerPlayer player = drawing.owner;
        if (!drawing.context.valid(player) || !entitled(player) || !RevampSupport.usable(player)
                || RevampTransfers.blocked(player, "revamp_sol_autenticar") || !eligible(player, drawing.quote.row, drawing.quote.mode)) {
            tell(player, "ineligible"); return;
        }
        CharacterState state = PlayerService.state(player);
        if (!OccultService.activation(player, state, "revamp_sol_autenticar", -1D).allowed()) { tell(player, "resources"); return; }
        // A self row becomes a stamp lasting 120 ticks, which preparing consumes on the owner's
        // next matching cast.
        if (drawing.quote.row.startsWith("self:")) STAMPS.put(player, new Stamp(player, drawing.context, player,
                drawing.quote.row.substring(5), drawing.quote.mode, RevampSupport.now(player) + 120L));
        else {
            Event event = event(drawing.quote.row); if (event == null) return;
            // An event with running effects is extended immediately. Each lease is re-added at its
            // current duration plus the extra for its original length, capped at 3000, with the
            // same amplifier and flags.
            if (event.stage == Stage.EFFECT) {
                boolean changed = false; EXTENDING.set(event);
                try { for (Lease lease : event.effects) { int before = lease.instance.getDuration();
                        lease.target.addEffect(new MobEffectInstance(lease.type, Math.min(3000, before + NotarialContracts.extra(lease.original)),
                                lease.amplifier, lease.instance.isAmbient(), lease.instance.isVisible(), lease.instance.showIcon()));
                        // Compares against the duration before, because addEffect may leave the
                        // existing effect unchanged. If no lease got longer, the seal fails.
                        changed |= lease.target.getEffect(lease.type) != null && lease.target.getEffect(lease.type).getDuration() > before; }
                } finally { EXTENDING.remove(); }
                if (!changed) { tell(player, "ineligible"); return; }
            }
            // These are the fields that damage and duration read on later calls.
            event.sealed = true; event.mode = drawing.quote.mode; event.notary = player;
        }
        // Feedback appears at the event point, or at the player's eyes when the row is a self
        // stamp.
        PlayerService.save(player, state); SkillFeedback.success(player, "revamp_sol_autenticar", event(drawing.quote.row) == null
                ? player.getEyePosition() : event(drawing.quote.row).at); tell(player, "sealed");
    }
    /**
     * Builds one menu row. The stage is "NEXT" for self rows, efficacy is not offered once effects
     * are running, and damage uses the event actor's growth or the viewer's for self rows.
     */
    private static JsonObject row(ServerPlayer viewer, String key, String ability, Event event) {
        NotarialContracts.Contract contract = NotarialContracts.get(ability);
        Catalog.Ability value = Catalog.INSTANCE.ability(ability); Catalog.Sequence sequence = Catalog.INSTANCE.sequence(value.sequenceId());
        JsonObject object = new JsonObject(); object.addProperty("key", key); object.addProperty("ability", ability);
        object.addProperty("pathway", sequence.pathwayId()); object.addProperty("sequence", sequence.level());
        object.addProperty("stage", event == null ? "NEXT" : event.stage.name());
        object.addProperty("actor", event == null ? viewer.getName().getString() : event.actor.getName().getString());
        object.addProperty("efficacy", contract.damage() > 0D && (event == null || event.stage != Stage.EFFECT));
        object.addProperty("duration", contract.duration() > 0);
        double damage = PowerGrowth.damage(PlayerService.state(event == null ? viewer : event.actor), ability, (float) contract.damage());
        object.addProperty("damage", damage); object.addProperty("boostedDamage", NotarialContracts.magnitude(damage));
        int base = contract.duration(); PowerDefinitions.Definition definition = PowerDefinitions.get(ability);
        // Base is the longest defined effect. Beneficial effects are scaled by the growth
        // multiplier and capped at 2400, while others keep their raw ticks. With no definition,
        // the contract duration is used; a definition with no effects gives 0.
        if (definition != null) base = definition.effects().stream().mapToInt(effect -> {
            int ticks = ExpansionPowers.effect(effect.id()).value().isBeneficial()
                    ? (int) Math.min(2400D, Math.ceil(effect.ticks() * PowerGrowth.multiplier(PlayerService.state(event == null ? viewer : event.actor), ability))) : effect.ticks(); return ticks;
        }).max().orElse(0);
        // For running effects, the largest extra among the leases is used. Otherwise the extra is
        // computed on base clamped to 1 through 2400, so a base of 0 uses extra(1).
        int extra = event != null && event.stage == Stage.EFFECT ? event.effects.stream()
                .mapToInt(lease -> NotarialContracts.extra(lease.original)).max().orElse(0)
                : NotarialContracts.extra(Math.max(1, Math.min(2400, base)));
        object.addProperty("extraTicks", extra); return object;
    }
    /**
     * Lists the player's own contract abilities first, then visible learned events, 96 rows in
     * total at most. Without a view it returns a close message.
     */
    public static String view(ServerPlayer player) {
        View view = VIEWS.get(player); if (view == null) return "{\"close\":true}";
        JsonArray rows = new JsonArray();
        for (String ability : PlayerService.state(player).availableAbilityIds()) if (NotarialContracts.get(ability) != null && rows.size() < 96) rows.add(row(player, "self:" + ability, ability, null));
        for (Event event : EVENTS.values()) if (event.valid() && !event.sealed && knownVisible(player, event)
                && known(player).contains(event.ability) && rows.size() < 96) rows.add(row(player, "event:" + event.token, event.ability, event));
        JsonObject object = new JsonObject(); object.addProperty("nonce", view.nonce.toString());
        object.addProperty("cost", RevampModules.get("revamp_sol_autenticar").cost());
        object.addProperty("cooldown", PlayerService.state(player).cooldownRemaining("revamp_sol_autenticar", RevampSupport.now(player)));
        object.add("rows", rows); object.addProperty("selected", view.quote == null ? "" : view.quote.row);
        object.addProperty("mode", view.quote == null ? "EFFICACY" : view.quote.mode.name()); return object.toString();
    }
    private static void send(ServerPlayer player) { LotmNetwork.sendNotary(player, view(player)); }
    /**
     * A secondary use of the ability withdraws a waiting stamp.
     */
    public static void secondary(ServerPlayer player, String ability) {
        if (ability.equals("revamp_sol_autenticar") && STAMPS.remove(player) != null) tell(player, "cancelled");
    }
    /**
     * Stops focus and feedback only when a drawing actually existed.
     */
    public static void cancelPreparation(ServerPlayer player) {
        if (DRAWINGS.remove(player) != null) { CastingFocus.clear(player); SkillFeedback.cancel(player, "revamp_sol_autenticar", "lotm.notary.cancelled"); }
    }
    /**
     * Removes the player's menu and drawing, any stamp owned by them or aimed at them, and every
     * event they started.
     */
    public static void leave(ServerPlayer player) {
        cancelPreparation(player); VIEWS.remove(player); STAMPS.entrySet().removeIf(entry -> entry.getKey() == player || entry.getValue().caster == player);
        for (Event event : List.copyOf(EVENTS.values())) if (event.actor == player) discard(event);
    }
    /**
     * Runs once per server tick and handles only entries belonging to this server.
     */
    public static void tickServer(MinecraftServer server) {
        for (ServerPlayer player : List.copyOf(DRAWINGS.keySet())) if (player.level().getServer() == server) {
            Drawing drawing = DRAWINGS.get(player);
            // The drawing is removed before commit, so it can commit only once. Losing the context
            // or the entitlement cancels it instead.
            if (drawing.context.valid(player) && entitled(player)) { if (RevampSupport.now(player) - drawing.began >= 8L) { DRAWINGS.remove(player); CastingFocus.clear(player); commit(drawing); } }
            else cancelPreparation(player);
        }
        STAMPS.entrySet().removeIf(entry -> entry.getKey().level().getServer() == server && !stampValid(entry.getValue()));
        VIEWS.entrySet().removeIf(entry -> entry.getKey().level().getServer() == server && (!entry.getValue().context.valid(entry.getKey())
                || RevampSupport.now(entry.getKey()) - entry.getValue().at > 600L));
        for (Event event : List.copyOf(EVENTS.values())) if (event.actor.level().getServer() == server) {
            // An event not yet in effect stage is dropped 200 ticks after preparation.
            if (!event.valid() || (event.stage != Stage.EFFECT && RevampSupport.now(event.actor) - event.began > 200L)) { discard(event); continue; }
            if (event.stage == Stage.EFFECT) {
                // One broken lease ends the whole effect event, then the anchor follows the first
                // target.
                if (event.effects.isEmpty() || event.effects.stream().anyMatch(lease -> !lease.valid())) { discard(event); continue; }
                event.at = event.effects.getFirst().target.getEyePosition();
            }
            // Every 5 ticks a sealed event shows six gold dust particles in two columns of three,
            // offset 0.3 left or right and 0.18 apart vertically. For example, i=4 gives x+0.3 and
            // y+0.18.
            if (event.sealed && RevampSupport.now(event.actor) % 5L == 0L && SkillActions.valid(event.actor, event.at))
                for (int i = 0; i < 6; i++) event.actor.level().sendParticles(new DustParticleOptions(0xf2c86b, .7F),
                        event.at.x + (i < 3 ? -.3 : .3), event.at.y + i % 3 * .18, event.at.z, 1, 0, 0, 0, 0);
        }
    }
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) { tickServer(event.getServer()); }
    /**
     * Any positive damage to a player aborts their drawing and their preparing event.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Post event) {
        if (event.getInflictedDamage() > 0F && event.getEntity() instanceof ServerPlayer player) { cancelPreparation(player); interrupted(player); }
    }
    /**
     * A new effect of a leased type on a leased target ends that effect event, except for the
     * event commit is currently extending.
     */
    @SubscribeEvent public static void replaced(MobEffectEvent.Added event) {
        if (event.getEntity().level().isClientSide() || event.getEffectInstance() == null) return;
        for (Event candidate : List.copyOf(EVENTS.values())) if (candidate != EXTENDING.get() && candidate.stage == Stage.EFFECT
                && candidate.effects.stream().anyMatch(lease -> lease.target == event.getEntity()
                && lease.type.equals(event.getEffectInstance().getEffect()))) discard(candidate);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) leave(player);
    }
    /**
     * Tears down every menu, event, stamp and drawing belonging to the stopping server.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        for (ServerPlayer player : List.copyOf(VIEWS.keySet())) if (player.level().getServer() == event.getServer()) leave(player);
        for (Event value : List.copyOf(EVENTS.values())) if (value.actor.level().getServer() == event.getServer()) discard(value);
        STAMPS.keySet().removeIf(player -> player.level().getServer() == event.getServer());
        DRAWINGS.keySet().removeIf(player -> player.level().getServer() == event.getServer());
    }
    private NotarialRuntime() { }
}
