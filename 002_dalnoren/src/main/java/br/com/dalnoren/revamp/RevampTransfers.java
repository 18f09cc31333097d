/*
 * Turns powers that players see other entities use into casts they can replay or borrow. A fixed
 * table of manifests gives rank, cost, cooldown and projectile numbers for the few powers this
 * covers. A cast moves in phases: prepare checks aim and book state and stores a Plan in PREPARED,
 * execute moves it to ACTIVE (the rescue instead sends a clickable invitation), and tick resolves
 * it after its windup. The began and completed hooks, called by casting holders and by blaze
 * fireballs, pair recording plans with what they watch and let watchers note sightings. A loan is
 * mirrored as a lease tag on the lender, which blocks that power until it expires or is released.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.ScribeNotebook;
import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.PowerMovement;
import br.com.dalnoren.powers.ScribePowers;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class RevampTransfers {
    /**
     * Fixed numbers for one recordable power: rank is a sequence level, burn is seconds of fire on
     * a hit, and cap limits how many entities one impact strikes, counting the direct hit.
     */
    public record Manifest(String id, int rank, double cost, int cooldown, double range, double speed, float damage,
                            int burn, List<PowerDefinitions.Effect> effects, double radius, int cap) {}
    /**
     * Built once at class load, so a missing definition or catalog entry fails class
     * initialisation with the offending id as the message.
     */
    private static final Map<String, Manifest> MANIFESTS = manifests();
    private static Map<String, Manifest> manifests() { LinkedHashMap<String, Manifest> out = new LinkedHashMap<>();
        for (String id : List.of("door_8_r2_fagulha_precisa", "abyss_8_centelha_profana",
                "death_7_foice_de_geada", "red_priest_7_bola_de_fogo_comprimida")) {
            PowerDefinitions.Definition d = PowerDefinitions.get(id); Catalog.Ability a = Catalog.INSTANCE.ability(id);
            if (d == null || a == null) throw new IllegalStateException(id);
            // Rank comes from the ability's sequence level, and cost and cooldown use the
            // effective values. Burn stays 0 for these, so only the definition's effect list adds
            // status on a hit.
            out.put(id, new Manifest(id, Catalog.INSTANCE.sequence(a.sequenceId()).level(), PowerDefinitions.effectiveCost(id),
                    (int) PowerDefinitions.effectiveCooldown(id), d.range(), d.speed(), (float) d.damage(), 0,
                    d.effects(), d.radius(), d.targetCap()));
        }
        // The blaze fireball has no definition, so its numbers are written out: rank 7, cost 10,
        // cooldown 120, range 24, speed 1.2, damage 5, three seconds of burn, one target.
        out.put("vanilla_blaze_fireball", new Manifest("vanilla_blaze_fireball", 7, 10.0D, 120, 24.0D, 1.2D, 5.0F, 3,
                List.of(), 0.0D, 1));
        // Map.copyOf gives an unmodifiable map, so manifestsView hands out the table without
        // letting callers alter it; its iteration order is unspecified.
        return Map.copyOf(out); }
    public static Map<String, Manifest> manifestsView() { return MANIFESTS; }
    public record CounterSource(UUID id, ScribeNotebook.Pattern pattern) {}
    /**
     * Gives a result only when the selected page maps to fire, frost or shock. The blaze fireball
     * counts as fire and other sources go through ScribePowers.SOURCES; an empty book, an unmapped
     * source or a storage error all give null.
     */
    public static CounterSource counterSource(ServerPlayer p) { try {
        RevampBook.Page page = RevampStorage.book(p).page();
        if (page == null) return null; ScribeNotebook.Pattern pattern = page.source().equals("vanilla_blaze_fireball") ? ScribeNotebook.Pattern.FIRE :
                ScribePowers.SOURCES.get(page.source());
        return pattern == null || !Set.of(ScribeNotebook.Pattern.FIRE, ScribeNotebook.Pattern.FROST,
                ScribeNotebook.Pattern.SHOCK).contains(pattern) ? null : new CounterSource(page.token(), pattern);
    } catch (IOException exception) { return null; } }
    /**
     * The expected token is checked against the stored page and again against the copy that is
     * written back, so a page swapped in between is not removed. floorMod keeps a stale selection
     * inside the list, then the selection is clamped: with three pages and page 2 selected,
     * removal leaves two pages and selection 1.
     */
    public static ScribeNotebook.Pattern consumeCounterSource(ServerPlayer p, UUID expected) throws IOException {
        CounterSource selected = counterSource(p); if (selected == null || !selected.id().equals(expected)) return null;
        RevampBook book = RevampStorage.book(p).copy(); if (book.page() == null || !book.page().token().equals(expected)) return null;
        book.pages.remove(Math.floorMod(book.selectedPage, book.pages.size())); book.selectedPage = book.pages.isEmpty() ? 0 :
                Math.min(book.selectedPage, book.pages.size() - 1); RevampStorage.store(p, book); return selected.pattern();
    }
    /**
     * Throws unless the lotm.smoke system property is true; otherwise returns the token of the
     * first invitation this caster sent, matched by identity, or null.
     */
    static UUID invitationForSmoke(ServerPlayer p) { if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        return INVITES.values().stream().filter(invite -> invite.caster == p).map(Invite::token).findFirst().orElse(null); }
    /**
     * Snapshot of a prepared cast, with context, aim and start time taken when prepare succeeds.
     * source, began and paired change later because a recording plan learns which power it saw
     * only when the target starts casting.
     */
    private static final class Plan { final RevampRuntime.Context context; final String id; final UUID target; final UUID token;
        final long at; final CastAim aim; String source; long began = -1L; boolean paired; final boolean replay; final Vec3 destination; final int windup;
        Plan(ServerPlayer p, String id, LivingEntity target, UUID token, String source, boolean replay, Vec3 destination) {
            this.context = RevampRuntime.Context.capture(p); this.id = id; this.target = target == null ? null : target.getUUID();
            // The aim is captured here with reach 24 and reused when a replayed bolt launches
            // after the windup, so turning during the windup does not move the shot.
            this.token = token; this.source = source; this.at = RevampSupport.now(p); this.aim = CastAim.capture(p, 24.0D);
            this.replay = replay; this.destination = destination;
            // A steal against a target whose technique the caster already knows winds up in 12
            // instead of the module's windup; replays and plans without a target use the module
            // value.
            this.windup = id.equals("revamp_error_poder") && !replay && target != null && BehaviorPowers.knownTechnique(p, target, source)
                    ? 12 : RevampModules.get(id).windup(); } }
    /**
     * Rescue destination kept with the context it was set in, so prepare ignores it once that
     * context is no longer valid.
     */
    private record Anchor(RevampRuntime.Context context, Vec3 at) {}
    private record Invite(UUID token, ServerPlayer caster, ServerPlayer ally, RevampRuntime.Context context, Vec3 destination, long until) {}
    /**
     * PREPARED holds the result of prepare until execute reads it, and ACTIVE holds casts that
     * tick advances. Weak keys let an entry go once the player object is otherwise unreachable.
     */
    private static final Map<ServerPlayer, Plan> PREPARED = new WeakHashMap<>();
    private static final Map<ServerPlayer, Plan> ACTIVE = new WeakHashMap<>();
    private static final Map<ServerPlayer, Anchor> ANCHORS = new WeakHashMap<>();
    /**
     * Keyed by token rather than by player. Entries leave through expiry in tick, replacement in
     * execute, accept and clear.
     */
    private static final Map<UUID, Invite> INVITES = new HashMap<>();
    // Persistent-data key marking a power currently lent away by its owner.
    private static final String LEASE = "lotm_revamp_borrow";
    public static boolean busy(ServerPlayer p) { return ACTIVE.containsKey(p); }
    /**
     * Looks only in the player's current level; a null id, an absent entity or a non-living entity
     * all give null.
     */
    private static LivingEntity entity(ServerPlayer p, UUID id) { return id != null
            && p.level().getEntity(id) instanceof LivingEntity entity ? entity : null; }
    /**
     * Rank of a power for its holder, with 10 meaning not held. Players use the ability's catalog
     * sequence level, wild beyonders the sequence of the matching spell, and a blaze ranks 7 only
     * for its own fireball.
     */
    public static int rank(LivingEntity source, String id) { if (source instanceof ServerPlayer p) { Catalog.Ability a =
            Catalog.INSTANCE.ability(id); return a == null ? 10 : Catalog.INSTANCE.sequence(a.sequenceId()).level(); }
        if (source instanceof WildBeyonderEntity n) return WildBeyonderPowers.spells(n.pathway(), n.sequence()).stream()
                .filter(spell -> spell.id().equals(id)).mapToInt(WildBeyonderSpellbook.Spell::sequence).findFirst().orElse(10);
        return source instanceof Blaze && id.equals("vanilla_blaze_fireball") ? 7 : 10; }
    /**
     * Players own a power listed in their available ability ids; other entities own it when rank
     * gives less than 10.
     */
    private static boolean sourceOwns(LivingEntity e, String id) { return e instanceof ServerPlayer p
            ? PlayerService.state(p).availableAbilityIds().contains(id) : rank(e, id) < 10; }
    /**
     * Blocks only the one power named in the lease tag, and only while its stored until is later
     * than the overworld game time.
     */
    public static boolean blocked(LivingEntity source, String id) { CompoundTag t
            = source.getPersistentData().getCompoundOrEmpty(LEASE); return t.getStringOr("source", "").equals(id)
            && t.getLongOr("until", 0L) > source.level().getServer().overworld().getGameTime(); }
    /**
     * A lease belongs to a borrow only if the tag carries that borrow's token and is still live
     * for its source, so an older loan never clears a newer lease.
     */
    private static boolean ownedLease(LivingEntity source, RevampBook.Borrow b) {
        CompoundTag t = source.getPersistentData().getCompoundOrEmpty(LEASE);
        return t.getStringOr("token", "").equals(b.token().toString()) && blocked(source, b.source()); }
    /**
     * Looks only in the player's current level, unlike releaseAnywhere.
     */
    private static void release(ServerPlayer p, RevampBook.Borrow b) { LivingEntity e = entity(p, b.actor());
        if (e != null && ownedLease(e, b)) e.getPersistentData().remove(LEASE); }
    /**
     * Searches every level because the lender may have changed dimension.
     */
    private static void releaseAnywhere(ServerPlayer p, RevampBook.Borrow b) { for (var level : p.level().getServer().getAllLevels())
        if (level.getEntity(b.actor()) instanceof LivingEntity e && ownedLease(e, b)) e.getPersistentData().remove(LEASE); }
    /**
     * The loan is dropped even when the lender is not found.
     */
    public static void returnLoan(ServerPlayer p) { try { RevampBook b = RevampStorage.book(p).copy();
        if (b.borrow == null) return; releaseAnywhere(p, b.borrow); b.borrow = null; RevampStorage.store(p, b);
    } catch (IOException error) { RevampSupport.tell(p, "storage"); } }
    /**
     * Sneaking while using the steal power with a loan held returns the loan instead of casting;
     * true means the use was spent on the return.
     */
    public static boolean returnIfActive(ServerPlayer p, String id) throws IOException {
        if (!id.equals("revamp_error_poder") || !p.isShiftKeyDown()) return false; RevampBook b = RevampStorage.book(p).copy();
        if (b.borrow == null) return false; releaseAnywhere(p, b.borrow); b.borrow = null; RevampStorage.store(p, b);
        RevampSupport.tell(p, "returned"); return true; }
    /**
     * Powers this target can be robbed of: seen recently per book.known, covered by a manifest,
     * still owned, not lent out, and with a rank number at least the player's own level. For a
     * player at level 7, sources of rank 7 or 8 qualify and rank 6 does not.
     */
    private static List<RevampBook.Seen> candidates(ServerPlayer p, LivingEntity target, RevampBook book) {
        return book.known(target.getUUID(), RevampSupport.now(p)).stream().filter(s -> MANIFESTS.containsKey(s.source())
                && sourceOwns(target, s.source()) && !blocked(target, s.source())
                && rank(target, s.source()) >= PlayerService.state(p).currentSequence().level()).toList(); }
    /**
     * null means either the plan was stored or id is not one of these four; any other result is a
     * refusal message key. PREPARED is cleared first, so a refusal leaves no stale plan.
     */
    public static String prepare(ServerPlayer p, String id) throws IOException {
        if (!Set.of("revamp_error_poder", "revamp_door_registrar", "revamp_door_reproduzir",
                "revamp_door_resgate").contains(id)) return null; PREPARED.remove(p);
        RevampBook book = RevampStorage.book(p); LivingEntity target = null; UUID token = null; String source = "";
        boolean replay = false; Vec3 destination = null;
        // The rescue needs another looked-at player, allied if the caster is on a team. The
        // destination is the anchor while its context is valid, else the caster's position, and
        // both players must fit there and be free to teleport.
        if (id.equals("revamp_door_resgate")) { target = RevampSupport.looked(p, 24.0D);
            if (!(target instanceof ServerPlayer ally) || p == ally || (p.getTeam() != null && !p.isAlliedTo(ally))) return "aim_ally";
            Anchor anchor = ANCHORS.get(p); destination = anchor != null && anchor.context.valid(p) ? anchor.at : p.position();
            if (!RevampSupport.safe(p, destination) || !RevampSupport.safe(ally, destination)
                    || RevampLaw.teleportBlocked(p, p.position()) || RevampLaw.teleportBlocked(ally, destination)) return "blocked_space";
        } else if (id.equals("revamp_door_reproduzir") || (id.equals("revamp_error_poder") && book.borrow != null
                && !book.borrow.used() && book.borrow.until() > RevampSupport.now(p))) { replay = true;
            // This branch marks a replay: the reproduce power, or the steal power while an unused,
            // unexpired loan is held, in which case the loan is fired instead of stealing again.
            if (id.equals("revamp_door_reproduzir")) { RevampBook.Page page = book.page(); if (page == null) return "pages_empty";
                token = page.token(); source = page.source(); }
            else { RevampBook.Borrow b = book.borrow; target = entity(p, b.actor());
                // A loan fires only while its lender is visible within 32, still carries this
                // loan's lease, and the inherited readyAt has passed.
                if (!RevampSupport.visible(p, target, 32.0D) || !ownedLease(target, b) || b.readyAt()
                        > RevampSupport.now(p)) return "loan_unavailable"; token = b.token(); source = b.source(); }
            // Both replay kinds need a manifest for the source, room in SpellBolts, and no running
            // manifest cooldown for that source.
            if (!MANIFESTS.containsKey(source) || !SpellBolts.room(p)) return "incompatible";
            if (book.manifestCooldowns.getOrDefault(source, 0L) > RevampSupport.now(p)) return "source_cooldown";
        } else { target = RevampSupport.looked(p, id.equals("revamp_error_poder") ? 16.0D : 24.0D);
            // Recording and stealing accept a player, wild beyonder or blaze, with reach 16 for
            // stealing and 24 for recording.
            if (target == null || !(target instanceof ServerPlayer || target instanceof WildBeyonderEntity
                    || target instanceof Blaze)) return "aim_source";
            if (id.equals("revamp_door_registrar") && book.pages.size() >= 8) return "pages_full";
            if (id.equals("revamp_error_poder")) { if (!SkillTargets.enemy(p, target)) return "thread_target";
                List<RevampBook.Seen> choices = candidates(p, target, book); if (choices.isEmpty()) return "need_manifestation";
                // secondary cycles selectedSource without knowing the candidate count, so floorMod
                // maps it onto the current list: selection 5 with two candidates picks index 1.
                source = choices.get(Math.floorMod(book.selectedSource, choices.size())).source(); } }
        PREPARED.put(p, new Plan(p, id, target, token, source, replay, destination)); return null; }
    /**
     * A matching prepared replay costs the larger of a fixed reference cost and 120% of the
     * manifest cost, so the blaze fireball's 10 becomes 12 unless the reference is higher.
     */
    public static double cost(ServerPlayer p, String id) { Plan plan = PREPARED.get(p);
        return plan != null && plan.id.equals(id) && plan.replay ? Math.max(RevampModules.referenceCost(6, 2.0D),
                MANIFESTS.get(plan.source).cost() * 1.20D) : RevampModules.get(id).cost(); }
    public static boolean borrowUse(ServerPlayer p, String id) { Plan plan = PREPARED.get(p); return plan != null
            && plan.id.equals("revamp_error_poder") && id.equals("revamp_error_poder") && plan.replay; }
    /**
     * Mirrors cost without a prepared plan: the selected page for reproduce, or a live loan for
     * the steal power, picks the source; no manifest or a storage error falls back to the module
     * cost.
     */
    public static double displayCost(ServerPlayer p, String id) { try { RevampBook b = RevampStorage.book(p);
        String source = id.equals("revamp_door_reproduzir") && b.page() != null ? b.page().source()
                : id.equals("revamp_error_poder") && b.borrow != null && !b.borrow.used() && b.borrow.until()
                > RevampSupport.now(p) ? b.borrow.source() : ""; return MANIFESTS.containsKey(source)
                ? Math.max(RevampModules.referenceCost(6, 2.0D), MANIFESTS.get(source).cost() * 1.20D)
                : RevampModules.get(id).cost(); } catch (IOException e) { return RevampModules.get(id).cost(); } }
    /**
     * For a live loan the wait is the later of readyAt and the source's manifest cooldown, minus
     * now and floored at 0: readyAt 150, cooldown ending 200, now 120 gives 80. Reproduce shows
     * the larger of ordinary and its page source's cooldown.
     */
    public static long displayCooldown(ServerPlayer p, String id, long ordinary) {
        try { RevampBook b = RevampStorage.book(p); if (id.equals("revamp_error_poder") && b.borrow != null
                && !b.borrow.used() && b.borrow.until() > RevampSupport.now(p)) return Math.max(0L, Math.max(
                        b.borrow.readyAt(), b.manifestCooldowns.getOrDefault(b.borrow.source(), 0L)) - RevampSupport.now(p));
        if (!id.equals("revamp_door_reproduzir") || b.page() == null) return ordinary;
        return Math.max(ordinary, Math.max(0L, b.manifestCooldowns.getOrDefault(b.page().source(), 0L) - RevampSupport.now(p)));
        } catch (IOException e) { return ordinary; } }
    /**
     * Acts only on a plan prepared for this id. The rescue finishes here by sending an invitation;
     * every other power enters ACTIVE for tick to drive.
     */
    public static void execute(ServerPlayer p, String id) throws IOException { Plan plan = PREPARED.get(p);
        if (plan == null || !plan.id.equals(id)) return; if (id.equals("revamp_door_resgate")) {
            ServerPlayer ally = (ServerPlayer) entity(p, plan.target);
            Invite invitation = new Invite(UUID.randomUUID(), p, ally, plan.context, plan.destination,
                    RevampSupport.now(p) + 40);
            // A caster keeps one open invitation at most, so a new rescue replaces the earlier
            // one.
            INVITES.values().removeIf(value -> value.caster == p); INVITES.put(invitation.token, invitation);
            ally.sendSystemMessage(Component.translatable("lotm.revamp.rescue_invite", p.getName()).withStyle(style ->
                    style.withColor(0xC8A657).withClickEvent(new ClickEvent.RunCommand("/lotm_rescue "
                            + invitation.token)))); RevampSupport.tell(p, "rescue_sent");
            SkillFeedback.success(p, id, p.getEyePosition()); return; }
        // Recording shows a 120 progress bar, the same window tick allows for a manifestation.
        ACTIVE.put(p, plan); SkillFeedback.begin(p, id, id.equals("revamp_door_registrar") ? 120 : plan.windup);
        if (id.equals("revamp_door_registrar")) RevampSupport.tell(p, "watch_manifestation"); }
    /**
     * Everything is rechecked at acceptance: the token must name this ally and be unexpired, the
     * caster's context must hold, the ally must be in the caster's level and visible within 24,
     * and both positions must allow the teleport. A failure leaves the invitation for tick or
     * clear to drop.
     */
    public static void accept(ServerPlayer ally, UUID token) { Invite i = INVITES.get(token);
        if (i == null || i.ally != ally || RevampSupport.now(ally) >= i.until || !i.context.valid(i.caster)
                || !RevampSupport.usable(ally) || i.caster.level() != ally.level() || !RevampSupport.visible(i.caster, ally, 24.0D)
                || !RevampSupport.safe(ally, i.destination) || RevampLaw.teleportBlocked(ally, ally.position())
                || RevampLaw.teleportBlocked(ally, i.destination)) { RevampSupport.tell(ally, "invitation_expired"); return; }
        // The invitation is removed before the move, so a token works once even if the move fails;
        // the visual and message follow only a successful move.
        INVITES.remove(token); if (PowerMovement.move(ally, i.destination)) {
            SkillActions.start(i.caster, "revamp_door_resgate", ActionVisual.Profile.WARD, "ward",
                    i.caster.getEyePosition(), ally.getEyePosition(), 20); RevampSupport.tell(ally, "rescued"); } }
    public static void secondary(ServerPlayer p, String id) throws IOException { RevampBook book = RevampStorage.book(p).copy();
        if (id.equals("revamp_door_reproduzir")) { if (book.pages.isEmpty()) { RevampSupport.tell(p, "pages_empty"); return; }
            if (p.isShiftKeyDown()) book.pages.remove(Math.floorMod(book.selectedPage, book.pages.size()));
            else book.selectedPage = (book.selectedPage + 1) % book.pages.size();
            // Normalises the selection after either change: with three pages and selection 2, a
            // delete leaves two pages and wraps the selection to 0.
            book.selectedPage = book.pages.isEmpty() ? 0 : book.selectedPage % book.pages.size(); RevampStorage.store(p, book);
            // A page source without a catalog ability, such as the blaze fireball, is labelled as
            // the blaze.
            RevampSupport.tell(p, "page_selected", book.page() == null ? "—" : Component.translatable(
                    Catalog.INSTANCE.ability(book.page().source()) == null ? "lotm.revamp.blaze"
                            : Catalog.INSTANCE.ability(book.page().source()).name())); }
        // The index wraps at 64 and is reduced by the candidate count here and in prepare, so the
        // shown choice only previews the entity currently looked at.
        if (id.equals("revamp_error_poder")) { book.selectedSource = (book.selectedSource + 1) % 64; RevampStorage.store(p, book);
            LivingEntity e = RevampSupport.looked(p, 16.0D); List<RevampBook.Seen> choices = e == null ? List.of() : candidates(p, e, book);
            RevampSupport.tell(p, "source_selected", choices.isEmpty() ? "—" : choices.get(book.selectedSource % choices.size()).source()); }
        // Sneaking clears the anchor; otherwise the current position becomes the anchor only if it
        // is safe, with a context that prepare checks later.
        if (id.equals("revamp_door_resgate")) { if (p.isShiftKeyDown()) { ANCHORS.remove(p); RevampSupport.tell(p, "anchor_clear"); }
            else if (RevampSupport.safe(p, p.position())) { ANCHORS.put(p, new Anchor(RevampRuntime.Context.capture(p), p.position()));
                RevampSupport.tell(p, "anchor_set", p.getBlockX(), p.getBlockY(), p.getBlockZ()); }
            else RevampSupport.tell(p, "blocked_space"); } }
    /**
     * After forwarding to LearnedImitation, pairs each active recording aimed at this source that
     * is still in sight and inside its 120 window, remembering the power and start time. Only
     * manifest powers in a server level count.
     */
    public static void began(LivingEntity source, String id) { LearnedImitation.began(source, id);
        if (!MANIFESTS.containsKey(id) || !(source.level() instanceof ServerLevel)) return; for (var e : List.copyOf(ACTIVE.entrySet())) { ServerPlayer p = e.getKey(); Plan plan = e.getValue();
            if (plan.id.equals("revamp_door_registrar") && plan.context.valid(p) && source.getUUID().equals(plan.target)
                    && RevampSupport.visible(p, source, 24.0D) && RevampSupport.now(p) < plan.at + 120) { plan.source = id;
                plan.began = RevampSupport.now(p); plan.paired = true; } } }
    /**
     * First every player in the level who has the steal power and sees the source within 24 notes
     * the use in their book, which later feeds candidates; then paired recordings for this power
     * resolve.
     */
    public static void completed(LivingEntity source, String id) { LearnedImitation.completed(source, id);
        if (!MANIFESTS.containsKey(id) || !(source.level() instanceof ServerLevel level) || !sourceOwns(source, id)) return;
        for (ServerPlayer p : level.players()) if (RevampModules.acquired(PlayerService.state(p), "revamp_error_poder")
                && RevampSupport.visible(p, source, 24.0D)) try { RevampBook book = RevampStorage.book(p).copy();
                    book.observe(source.getUUID(), id, RevampSupport.now(p)); RevampStorage.store(p, book);
                } catch (IOException error) { RevampSupport.tell(p, "storage"); }
        // Entries are copied because matches are removed from ACTIVE inside the loop. A recording
        // matches only if began paired it with this same power and target and it is still valid,
        // in sight and in its window.
        for (var e : List.copyOf(ACTIVE.entrySet())) { ServerPlayer p = e.getKey(); Plan plan = e.getValue(); if (!plan.id.equals("revamp_door_registrar")
                || !plan.paired || !plan.source.equals(id) || !source.getUUID().equals(plan.target) || !plan.context.valid(p)
                || !RevampSupport.visible(p, source, 24.0D) || RevampSupport.now(p) >= plan.at + 120) continue; ACTIVE.remove(p);
            // chance is a percentage; nextInt(100) below it succeeds, so chance 35 succeeds on
            // rolls 0 to 34.
            int chance = ScribeNotebook.chance(PlayerService.state(p).currentSequence().level(), rank(source, id),
                    PlayerService.state(p).actingPercent()); if (p.getRandom().nextInt(100) >= chance) {
                RevampSupport.tell(p, "record_failed", chance); SkillFeedback.cancel(p, "revamp_door_registrar",
                        "lotm.revamp.record_failed_short"); continue; }
            // The eight-page limit is checked again because pages may have been added since
            // prepare.
            try { RevampBook book = RevampStorage.book(p).copy(); if (book.pages.size() >= 8) { RevampSupport.tell(p, "pages_full"); continue; }
                book.pages.add(new RevampBook.Page(UUID.randomUUID(), id, source.getUUID(), rank(source, id), RevampSupport.now(p)));
                book.selectedPage = book.pages.size() - 1; RevampStorage.store(p, book);
                SkillFeedback.success(p, "revamp_door_registrar", p.getEyePosition());
                RevampSupport.tell(p, "recorded", book.pages.size(), 8); } catch (IOException error) { RevampSupport.tell(p, "storage"); } } }
    /**
     * Advances the player's bolts and drops their expired invitations before driving any active
     * plan.
     */
    public static void tick(ServerPlayer p) throws IOException { SpellBolts.tick(p); INVITES.values().removeIf(i -> i.caster == p
            && RevampSupport.now(p) >= i.until); Plan plan = ACTIVE.get(p); if (plan == null) return;
        // A plan ends through clear when its context fails, the last-hurt-by-mob timestamp differs
        // from the captured one, or the power is no longer acquired; clear also drops the anchor
        // and invitations.
        if (!plan.context.valid(p) || p.getLastHurtByMobTimestamp() != plan.context.hurt()
                || !RevampModules.acquired(PlayerService.state(p), plan.id)) { clear(p); return; }
        long age = RevampSupport.now(p) - plan.at;
        // A recording needs its target in sight within 24 each tick, times out at 120 without a
        // pairing, and refreshes its visual every 10.
        if (plan.id.equals("revamp_door_registrar")) { LivingEntity target = entity(p, plan.target);
            if (!RevampSupport.visible(p, target, 24.0D)) { clear(p); return; }
            if (age >= 120) { ACTIVE.remove(p); SkillFeedback.cancel(p, "revamp_door_registrar", "lotm.revamp.no_manifestation");
                RevampSupport.tell(p, "no_manifestation"); } else if (age % 10 == 0) SkillActions.start(p, "revamp_door_registrar",
                    ActionVisual.Profile.READING, "divination", p.getEyePosition(),
                    target.getEyePosition(), 12); return; }
        // Other plans resolve once the windup has passed and leave ACTIVE before any check, so a
        // refused resolution is not retried.
        if (age < plan.windup) return; ACTIVE.remove(p);
        // At release the law, bolt room and manifest cooldown are rechecked; then the page is
        // consumed or the loan marked used, and a token mismatch, expired loan or lost lease ends
        // the cast without firing.
        if (plan.replay) { if (!SpellBolts.room(p) || RevampLaw.blocks(p, plan.source)) { RevampSupport.tell(p, "law_blocked"); return; }
            RevampBook book = RevampStorage.book(p).copy(); if (book.manifestCooldowns.getOrDefault(plan.source, 0L) > RevampSupport.now(p)) return;
            if (plan.id.equals("revamp_door_reproduzir")) { RevampBook.Page page = book.page(); if (page == null || !page.token().equals(plan.token)) return;
                book.pages.remove(page); book.selectedPage = book.pages.isEmpty() ? 0 : Math.min(book.selectedPage, book.pages.size() - 1); }
            else { RevampBook.Borrow b = book.borrow; LivingEntity original = entity(p, plan.target);
                if (b == null || !b.token().equals(plan.token) || b.used() || b.until() <= RevampSupport.now(p)
                        || original == null || !ownedLease(original, b)) return;
                book.borrow = new RevampBook.Borrow(b.token(), b.source(), b.actor(), b.until(), b.readyAt(), true); }
            // Expired cooldown entries are pruned before the source is locked for its manifest
            // cooldown, 120 for the blaze fireball.
            Manifest manifest = MANIFESTS.get(plan.source); book.manifestCooldowns.entrySet().removeIf(entry
                    -> entry.getValue() <= RevampSupport.now(p)); book.manifestCooldowns.put(plan.source, RevampSupport.now(p) + manifest.cooldown());
            RevampStorage.store(p, book); if (plan.id.equals("revamp_error_poder")) release(p, book.borrow);
            launch(p, plan.id, manifest, plan.aim); SkillFeedback.resolved(p, plan.id); return; }
        // A steal needs the source still in sight within 16, still owning the power, not already
        // lending it, and still an enemy.
        LivingEntity source = entity(p, plan.target); if (!RevampSupport.visible(p, source, 16.0D) || !sourceOwns(source, plan.source)
                || blocked(source, plan.source) || !SkillTargets.enemy(p, source)) { RevampSupport.tell(p, "source_gone"); return; }
        int chance = ScribeNotebook.chance(PlayerService.state(p).currentSequence().level(), rank(source, plan.source),
                PlayerService.state(p).actingPercent()); if (p.getRandom().nextInt(100) >= chance) {
            RevampSupport.tell(p, "steal_failed", chance); return; }
        // The loan inherits whatever cooldown the source still has on the power.
        RevampBook book = RevampStorage.book(p).copy(); long cd = source instanceof ServerPlayer caster
                ? PlayerService.state(caster).cooldownRemaining(plan.source, RevampSupport.now(p))
                : Math.max(0L, source.getPersistentData().getLongOr("lotm_wild_power_cd_" + plan.source, 0L)
                - RevampSupport.now(p));
        // The loan lasts 600 from now and first fires at now plus the inherited cooldown; with 100
        // left on the source, readyAt is now + 100.
        RevampBook.Borrow loan = new RevampBook.Borrow(UUID.randomUUID(), plan.source, source.getUUID(),
                RevampSupport.now(p) + 600, RevampSupport.now(p) + cd, false); book.borrow = loan; RevampStorage.store(p, book);
        // The lease tag carries the loan's token and expiry, which ownedLease and blocked compare
        // against.
        CompoundTag tag = new CompoundTag(); tag.putString("token", loan.token().toString()); tag.putString("source", loan.source());
        tag.putLong("until", loan.until()); source.getPersistentData().put(LEASE, tag); SkillFeedback.success(p,
                "revamp_error_poder", source.getEyePosition());
        RevampSupport.tell(p, "stolen", plan.source, 30); if (source instanceof ServerPlayer victim)
            RevampSupport.tell(victim, "power_stolen", plan.source, 30); }
    public static boolean reproduce(ServerPlayer p, String id, Manifest m, CastAim aim) { return launch(p, id, m, aim); }
    private static boolean launch(ServerPlayer p, String id, Manifest m, CastAim aim) {
        // The direct target takes full damage; with a radius, other enemies in line of sight
        // within it take at most 8 each. count starts at 1 for the direct hit, so cap 3 allows two
        // extra targets.
        return SpellBolts.launch(p, id, aim, m.range(), m.speed(), hit -> { strike(p, id, m, hit, m.damage());
            if (m.radius() > 0) { int count = 1; for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                    hit.getBoundingBox().inflate(m.radius()), e -> e != hit && SkillTargets.enemy(p, e) && p.hasLineOfSight(e)
                    && e.distanceToSqr(hit) <= m.radius() * m.radius())) { if (count++ >= m.cap()) return;
                    strike(p, id, m, e, Math.min(8.0F, m.damage())); } } }); }
    private static void strike(ServerPlayer p, String id, Manifest m, LivingEntity hit, float damage) {
        // Skips targets where the caster may not use powers. Burn and effects apply only if the
        // hurt call lowered health, and any effect id other than poison is applied as slowness.
        if (!WorldService.mayUse(p, hit.blockPosition())) return; float before = hit.getHealth();
        PowerDamage.hurt(p, id, hit, damage); if (before <= hit.getHealth()) return;
        if (m.burn() > 0) hit.igniteForSeconds(m.burn()); for (PowerDefinitions.Effect effect : m.effects()) hit.addEffect(new MobEffectInstance(
                effect.id().equals("poison") ? MobEffects.POISON : MobEffects.SLOWNESS,
                effect.ticks(), effect.amplifier())); }
    /**
     * Treats a blaze's small fireball joining a server level as the blaze casting. A lent-out or
     * law-blocked fireball is cancelled; otherwise began and completed run back to back, so
     * recorders pair and finish at once.
     */
    @SubscribeEvent public static void projectile(EntityJoinLevelEvent event) { if (!event.getLevel().isClientSide()
            && event.getEntity() instanceof SmallFireball fireball
            && fireball.getOwner() instanceof Blaze blaze) {
        if (blocked(blaze, "vanilla_blaze_fireball") || RevampLaw.blocks(blaze, "vanilla_blaze_fireball")) { event.setCanceled(true); return; }
        began(blaze, "vanilla_blaze_fireball"); completed(blaze, "vanilla_blaze_fireball"); } }
    /**
     * Drops in-memory state tied to the player, including invitations where they are the ally;
     * stored books and leases are not touched.
     */
    public static void clear(ServerPlayer p) { PREPARED.remove(p); ACTIVE.remove(p); ANCHORS.remove(p);
        INVITES.values().removeIf(i -> i.caster == p || i.ally == p); CastingFocus.clear(p); }
    private RevampTransfers() {}
}
