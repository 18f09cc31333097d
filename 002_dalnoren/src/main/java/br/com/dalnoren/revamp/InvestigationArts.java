/*
 * Keeps a per-player investigation notebook of observed steps, strikes, impacts, block breaks and
 * mechanism uses, and runs four skills on it: pairwise deduction, showing evidence to a merchant,
 * a channelled forensic reveal, and a melee guard that disarms or exposes a mob. The NeoForge
 * events and the per-player tick record facts into FieldEvidence. Block changes wait in a shared
 * queue until a later tick confirms them. cast and secondary read the recorded facts and change a
 * transient State per player. The damage hooks apply the guard and the exposure bonus. All of this
 * depends on tick() being called for each player, because it processes queued changes, samples
 * movement and finishes the forensic channel.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * All members are static. Per-player state lives in STATES, and the same player's notebook is
 * reloaded from FieldEvidence on each use instead of being cached here.
 */
public final class InvestigationArts {
    /**
     * These are the only skill ids cast and secondary accept; cast returns false for any other id
     * so another handler can take it.
     */
    private static final Set<String> IDS = Set.of("revamp_white_tower_deducao", "revamp_white_tower_debate", "revamp_white_tower_forense", "revamp_white_tower_tecnica");
    /**
     * Holds a forensic channel in progress: the floor block chosen at cast time and the tick at
     * which the reveal fires.
     */
    private record Prep(BlockPos floor, long until) {}
    /**
     * Holds a queued block interaction. before is the block state taken when the event fired, and
     * tick and level let tick() check, a tick later, whether the same block in the same level
     * actually changed.
     */
    private record Change(ServerPlayer player, BlockPos pos, BlockState before, String kind, long tick, Object level) {}
    /**
     * Holds transient skill state that is never persisted. first and second are the fact ids
     * picked for deduction, hypothesis cycles 0 to 2, mode 0 disarms and mode 1 exposes, and last
     * and observed track sampled entity positions and when each was last seen.
     */
    private static final class State {
        final RevampRuntime.Context context; final Object world; UUID first; UUID second; UUID guardActor; UUID exposed; int hypothesis; int selection; int mode; long guardUntil; long rearm; long exposedUntil; String weapon = ""; Prep prep; boolean warned; final Map<UUID, Vec3> last = new LinkedHashMap<>(); final Map<UUID, Long> observed = new LinkedHashMap<>();
        /**
         * The context and level are captured here so state() can discard the whole object once the
         * player's context is no longer valid or the player is in another level.
         */
        State(ServerPlayer player) { context = RevampRuntime.Context.capture(player); world = player.level(); }
    }
    /**
     * STATES is keyed weakly by player object, while CHANGES is one list shared by all players and
     * capped at 128 entries by the event handlers.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>(); private static final List<Change> CHANGES = new ArrayList<>();
    public static Set<String> ids() { return IDS; } public static void register() { NeoForge.EVENT_BUS.register(InvestigationArts.class); }
    /**
     * The deduction module is treated as the gate for the whole feature set: without it nothing is
     * recorded, and tick() clears the player's state.
     */
    private static boolean available(ServerPlayer player) { return RevampModules.acquired(PlayerService.state(player), "revamp_white_tower_deducao"); }
    /**
     * When the cached state is stale, it is cleared together with the player's pending changes and
     * casting focus before a fresh State replaces it, so no selection, guard or channel survives a
     * context or level change.
     */
    private static State state(ServerPlayer player) { State value = STATES.get(player); if (value != null && (!value.context.valid(player) || value.world != player.level())) { clear(player); value = null; } if (value == null) { value = new State(player); STATES.put(player, value); } return value; }
    private static void say(ServerPlayer player, String key, Object... arguments) { player.sendSystemMessage(Component.translatable("lotm.investigate." + key, arguments)); }
    /**
     * busy is true only during a forensic channel; secondary ignores input while it lasts.
     */
    public static boolean busy(ServerPlayer player) { State state = STATES.get(player); return state != null && state.prep != null; }
    /**
     * Also reports true while a guard or an exposure window is still running, even if no channel
     * is active.
     */
    public static boolean sustained(ServerPlayer player) { State state = STATES.get(player); return busy(player) || (state != null && (state.guardUntil > RevampSupport.now(player) || state.exposedUntil > RevampSupport.now(player))); }
    private static String dim(ServerPlayer player) { return player.level().dimension().identifier().toString(); }
    /**
     * Cuts entity display names to 100 characters before they are stored as fact labels.
     */
    private static String clipped(String value) { return value.length() > 100 ? value.substring(0, 100) : value; }
    private static String hand(LivingEntity entity) { return BuiltInRegistries.ITEM.getKey(entity.getMainHandItem().getItem()).toString(); }
    /**
     * Each call loads the notebook, appends one fact with a random id, stamps it with the current
     * dimension and tick, and saves it again; the caller supplies the position, so a strike is
     * placed at the victim's block, not at the attacker's.
     */
    private static void record(ServerPlayer player, String kind, LivingEntity actor, String material, BlockPos pos, float amount) {
        FieldEvidence evidence = FieldEvidence.load(player);
        evidence.add(new FieldEvidence.Fact(UUID.randomUUID(), kind, actor.getUUID(), clipped(actor.getDisplayName().getString()), material, dim(player), pos.getX(), pos.getY(), pos.getZ(), RevampSupport.now(player), amount), RevampSupport.now(player));
        evidence.save(player);
    }
    /**
     * Prunes against the current tick before the facts are returned, so indexes and counts always
     * refer to the pruned list.
     */
    private static FieldEvidence book(ServerPlayer player) { FieldEvidence evidence = FieldEvidence.load(player); evidence.prune(RevampSupport.now(player)); return evidence; }
    /**
     * A null id matches nothing, because UUID.equals(null) is false, so an unset selection yields
     * null.
     */
    private static FieldEvidence.Fact find(FieldEvidence evidence, UUID id) { return evidence.facts.stream().filter(fact -> fact.id().equals(id)).findFirst().orElse(null); }
    public static boolean cast(ServerPlayer player, String id) {
        // Every known id returns true, even when it is refused. A notebook that fails to load is
        // reported as damaged instead of letting the exception escape.
        if (!IDS.contains(id)) return false; if (!ArcaneGeometry.canCast(player, id)) { RevampSupport.tell(player, "unavailable"); return true; } State state = state(player); FieldEvidence evidence; try { evidence = book(player); } catch (RuntimeException bad) { say(player, "damaged"); return true; }
        if (id.equals("revamp_white_tower_deducao")) {
            // Picks the fact at the browse index, using floorMod because pruning may have
            // shortened the list since the index was set. Selection fills a pair: with first=A and
            // second empty, picking B sets second=B; picking A again changes nothing; the next
            // pick C starts over with first=C and second cleared.
            if (player.isShiftKeyDown()) { if (evidence.facts.isEmpty()) { say(player, "empty"); return true; } FieldEvidence.Fact selected = evidence.facts.get(Math.floorMod(state.selection, evidence.facts.size())); if (state.first != null && state.second == null) { if (!state.first.equals(selected.id())) state.second = selected.id(); } else { state.first = selected.id(); state.second = null; } say(player, "selected", Component.translatable("lotm.investigate.kind." + selected.kind()), selected.label(), selected.x(), selected.y(), selected.z()); OccultService.sync(player, false, ""); return true; }
            // Testing needs two distinct facts that still exist after pruning and lie in the
            // player's current dimension.
            FieldEvidence.Fact first = find(evidence, state.first); FieldEvidence.Fact second = find(evidence, state.second); if (first == null || second == null || first.id().equals(second.id()) || !first.dimension().equals(dim(player)) || !second.dimension().equals(dim(player))) { say(player, "two"); return true; }
            // A pair counts as tested for a hypothesis in either order.
            String key = state.hypothesis + ":" + first.id() + ":" + second.id(); String original = state.hypothesis + ":" + second.id() + ":" + first.id(); if (evidence.tested.contains(key) || evidence.tested.contains(original)) { say(player, "new_evidence"); return true; }
            // distance is a squared block distance, so 64 means 8 blocks. For example, (0,64,0) to
            // (8,64,0) gives 64 and passes, but (9,64,0) gives 81 and fails. Hypothesis 0 needs
            // two steps by one actor at different ticks and positions. Hypothesis 1 needs the same
            // non-air material. Hypothesis 2 needs one actor, at least one mechanism, and the two
            // facts within 200 ticks and 8 blocks of each other.
            boolean sameActor = first.actor().equals(second.actor()); double distance = new BlockPos(first.x(), first.y(), first.z()).distSqr(new BlockPos(second.x(), second.y(), second.z())); boolean result = state.hypothesis == 0 ? (first.kind().equals("step") && second.kind().equals("step") && sameActor && first.at() != second.at() && distance > 0 && distance <= 64) : state.hypothesis == 1 ? (!first.material().equals("minecraft:air") && first.material().equals(second.material())) : (sameActor && (first.kind().equals("mechanism") || second.kind().equals("mechanism")) && Math.abs(first.at() - second.at()) <= 200 && distance <= 64);
            // The pair is marked tested whether or not it is supported, so a contradiction cannot
            // be retried under the same hypothesis. result records the outcome and both ids for
            // snapshot.
            evidence.tested.add(key); evidence.result = (result ? "supported" : "contradiction") + ":" + state.hypothesis + ":" + first.id() + ":" + second.id(); evidence.resultAt = RevampSupport.now(player); evidence.save(player); say(player, result ? "supported" : "contradiction", Component.translatable("lotm.investigate.hypothesis." + state.hypothesis)); if (result) ArcaneGeometry.particles(player, new Vec3(first.x() + .5, first.y() + .1, first.z() + .5), new Vec3(second.x() + .5, second.y() + .1, second.z() + .5), 0xB8C5D8); OccultService.sync(player, false, ""); return true;
        }
        if (id.equals("revamp_white_tower_debate")) { present(player, state, evidence); return true; }
        // The channel starts only if some fact in this dimension lies within 8 blocks of the
        // chosen floor and the cooldown is clear. It lasts 60 ticks, and tick() finishes or
        // cancels it. The cooldown is not set here but after a successful reveal.
        if (id.equals("revamp_white_tower_forense")) { BlockPos floor = ArcaneGeometry.floor(player, 8); if (floor == null) { say(player, "scene_floor"); return true; } if (evidence.facts.stream().noneMatch(fact -> fact.dimension().equals(dim(player)) && new BlockPos(fact.x(), fact.y(), fact.z()).distSqr(floor) <= 64)) { say(player, "empty"); return true; } if (PlayerService.state(player).cooldownRemaining(id, RevampSupport.now(player)) > 0) { RevampSupport.tell(player, "denied", "COOLDOWN"); return true; } state.prep = new Prep(floor, RevampSupport.now(player) + 60); CastingFocus.begin(player, 60, 0.35); SkillFeedback.begin(player, id, 60); OccultService.sync(player, false, ""); return true; }
        if (id.equals("revamp_white_tower_tecnica")) {
            // Every precondition failure gives the same guard_need message. The target's rank must
            // be at least the player's current sequence level, and a running guard or the 20-tick
            // rearm blocks a new one. The strike check that follows compares against the item the
            // target holds now, so a mob that has switched weapons since its recorded strike does
            // not qualify.
            LivingEntity target = RevampSupport.looked(player, 4.0); if (!(target instanceof Mob) || !ArcaneGeometry.enemy(player, target, 4.0) || !ArcaneGeometry.ordinaryTarget(player, target) || SpiritSession.rank(target) < PlayerService.state(player).currentSequence().level() || !weapon(player.getMainHandItem()) || state.guardUntil > RevampSupport.now(player) || state.rearm > RevampSupport.now(player)) { say(player, "guard_need"); return true; }
            // The guard needs a recent recorded strike by this target with the weapon it holds now.
            if (evidence.facts.stream().noneMatch(fact -> fact.kind().equals("strike") && fact.actor().equals(target.getUUID()) && fact.material().equals(hand(target)) && RevampSupport.now(player) - fact.at() <= 200) || targetRecovery(player, target) > RevampSupport.now(player)) { say(player, "pattern"); return true; }
            // The guard lasts 10 ticks and only applies to this target while it holds this weapon;
            // incoming() checks both. rearm keeps another guard from starting for 20 ticks.
            state.guardActor = target.getUUID(); state.weapon = hand(target); state.guardUntil = RevampSupport.now(player) + 10; state.rearm = RevampSupport.now(player) + 20; say(player, "guard"); SkillActions.start(player, id, ActionVisual.Profile.WARD, "ward", player.getEyePosition(), target.getEyePosition(), 10); return true;
        }
        return true;
    }
    /**
     * Only swords and axes, by item tag, count as weapons, both for the player and for the
     * attacker being disarmed.
     */
    private static boolean weapon(ItemStack item) { return item.is(ItemTags.SWORDS) || item.is(ItemTags.AXES); }
    /**
     * Recovery deadlines are kept in the player's persistent data, keyed by target UUID string; 0
     * when absent means no recovery.
     */
    private static long targetRecovery(ServerPlayer player, LivingEntity target) { return player.getPersistentData().getCompoundOrEmpty("lotm_detective_recovery").getLongOr(target.getUUID().toString(), 0L); }
    /**
     * Works on a copy of the tag. It drops entries whose deadline has passed, and if 24 or more
     * remain, removes the first key the key set yields. It then gives the target a deadline 160
     * ticks ahead and writes the tag back, so the stored map stays bounded.
     */
    private static void recover(ServerPlayer player, LivingEntity target) { CompoundTag all = player.getPersistentData().getCompoundOrEmpty("lotm_detective_recovery").copy(); for (String key : List.copyOf(all.keySet())) if (all.getLongOr(key, 0L) <= RevampSupport.now(player)) all.remove(key); if (all.keySet().size() >= 24) all.remove(all.keySet().iterator().next()); all.putLong(target.getUUID().toString(), RevampSupport.now(player) + 160); player.getPersistentData().put("lotm_detective_recovery", all); }
    private static void present(ServerPlayer player, State state, FieldEvidence evidence) {
        // The looked-at entity must implement Merchant and stand where WorldService allows the
        // player to act.
        if (player.getMainHandItem().isEmpty()) { say(player, "sample"); return; } LivingEntity merchant = RevampSupport.looked(player, 6.0); if (!(merchant instanceof Merchant trader) || !WorldService.mayUse(player, merchant.blockPosition())) { say(player, "merchant"); return; }
        // The reduce keeps the last matching fact in list order, so the newest sample of that
        // material in this dimension is used. Each merchant and fact pair can be presented only
        // once.
        String material = hand(player); FieldEvidence.Fact fact = evidence.facts.stream().filter(value -> value.material().equals(material) && value.dimension().equals(dim(player))).reduce((first, second) -> second).orElse(null); if (fact == null) { say(player, "sample_evidence"); return; } String key = merchant.getUUID() + ":" + fact.id(); if (evidence.presented.contains(key)) { say(player, "new_evidence"); return; }
        // Offers that are out of stock are skipped. buys counts offers whose first or optional
        // second cost accepts the held stack; sells counts offers whose result is the same item
        // with the same components. A single offer can add to both counts.
        int buys = 0; int sells = 0; for (MerchantOffer offer : trader.getOffers()) { if (offer.isOutOfStock()) continue; if (offer.getItemCostA().test(player.getMainHandItem()) || offer.getItemCostB().map(cost -> cost.test(player.getMainHandItem())).orElse(false)) buys++; if (ItemStack.isSameItemSameComponents(offer.getResult(), player.getMainHandItem())) sells++; }
        // The counts are stored in result as merchant:uuid:material:buys:sells, and the pair is
        // marked presented before the reply is sent.
        evidence.presented.add(key); evidence.result = "merchant:" + merchant.getUUID() + ":" + material + ":" + buys + ":" + sells; evidence.resultAt = RevampSupport.now(player); evidence.save(player); say(player, "response", merchant.getDisplayName(), player.getMainHandItem().getHoverName(), buys, sells); ArcaneGeometry.particles(player, player.getEyePosition(), merchant.getEyePosition(), 0xB8C5D8); OccultService.sync(player, false, "");
    }
    /**
     * Shift with deduction steps the browse index and wraps it, showing a 1-based position; an
     * empty notebook leaves the index unchanged. Without shift, the hypothesis cycles 0, 1, 2, 0.
     * The technique toggles mode between 0 and 1. Sync runs for every accepted id, even when
     * nothing changed.
     */
    public static void secondary(ServerPlayer player, String id) { if (!IDS.contains(id) || busy(player)) return; State state = state(player); if (id.equals("revamp_white_tower_deducao")) { if (player.isShiftKeyDown()) { FieldEvidence evidence = book(player); if (!evidence.facts.isEmpty()) { state.selection = (state.selection + 1) % evidence.facts.size(); FieldEvidence.Fact fact = evidence.facts.get(state.selection); say(player, "browse", state.selection + 1, evidence.facts.size(), Component.translatable("lotm.investigate.kind." + fact.kind()), fact.label()); } } else { state.hypothesis = (state.hypothesis + 1) % 3; say(player, "hypothesis", Component.translatable("lotm.investigate.hypothesis." + state.hypothesis)); } } if (id.equals("revamp_white_tower_tecnica")) { state.mode = 1 - state.mode; say(player, state.mode == 0 ? "disarm" : "expose"); } OccultService.sync(player, false, ""); }
    public static void tick(ServerPlayer player) {
        // Losing the deduction module drops the player's state and pending changes on the next
        // tick.
        if (!available(player)) { if (STATES.containsKey(player)) clear(player); return; } State state = state(player);
        // Each queued change is taken off the queue on the first tick after its own. It is
        // recorded only if the player is in the same level, no more than 4 ticks have passed, the
        // chunk is loaded and use is permitted. The actor is the player, and the material is the
        // block that was there before.
        try {
            // Block interactions are recorded only once a later tick shows the block actually changed.
            Iterator<Change> changes = CHANGES.iterator(); while (changes.hasNext()) { Change change = changes.next(); if (change.player != player || RevampSupport.now(player) <= change.tick) continue; changes.remove(); if (change.level != player.level() || RevampSupport.now(player) - change.tick > 4 || !player.level().hasChunkAt(change.pos) || player.level().getBlockState(change.pos).equals(change.before) || !WorldService.mayUse(player, change.pos)) continue; record(player, change.kind, player, BuiltInRegistries.BLOCK.getKey(change.before.getBlock()).toString(), change.pos, 0f); }
            // Sampling runs every 10 ticks on at most 8 visible non-player entities within 12
            // blocks. A step is recorded for a newly seen entity or one that moved at least one
            // block, by squared distance of 1 or more. The notebook is then pruned and saved.
            // Entities unseen for over 200 ticks are forgotten from both maps.
            if (RevampSupport.now(player) % 10 == 0) { int seen = 0; for (LivingEntity entity : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(12), value -> !(value instanceof ServerPlayer) && RevampSupport.visible(player, value, 12))) { if (++seen > 8) break; Vec3 previous = state.last.put(entity.getUUID(), entity.position()); state.observed.put(entity.getUUID(), RevampSupport.now(player)); if (previous == null || previous.distanceToSqr(entity.position()) >= 1) record(player, "step", entity, hand(entity), entity.blockPosition(), 0f); } FieldEvidence evidence = book(player); evidence.save(player); state.observed.entrySet().removeIf(entry -> RevampSupport.now(player) - entry.getValue() > 200); state.last.keySet().retainAll(state.observed.keySet()); }
            // The channel is cancelled if the forensic module is lost, the floor check fails,
            // sight of the floor is lost, or the player moves beyond 10 blocks, by squared
            // distance over 100. On completion it lists each fact within 8 blocks of the floor
            // with its age in seconds, but draws particles only for facts in line of sight. The
            // 200-tick cooldown is applied only when at least one fact was shown.
            if (state.prep == null) return; Prep prep = state.prep; if (!RevampModules.acquired(PlayerService.state(player), "revamp_white_tower_forense") || !ArcaneGeometry.floor(player, prep.floor) || !ArcaneGeometry.line(player, player.getEyePosition(), Vec3.atBottomCenterOf(prep.floor.above()).add(0, .05, 0)) || player.distanceToSqr(Vec3.atCenterOf(prep.floor)) > 100) { cancel(player); return; } if (RevampSupport.now(player) < prep.until) return; state.prep = null; CastingFocus.clear(player); FieldEvidence evidence = book(player); int shown = 0; for (FieldEvidence.Fact fact : evidence.facts) { BlockPos pos = new BlockPos(fact.x(), fact.y(), fact.z()); if (!fact.dimension().equals(dim(player)) || pos.distSqr(prep.floor) > 64 || !player.level().hasChunkAt(pos) || !WorldService.mayUse(player, pos)) continue; shown++; if (ArcaneGeometry.line(player, player.getEyePosition(), Vec3.atCenterOf(pos))) player.level().sendParticles(new DustParticleOptions(fact.kind().equals("strike") ? 0xB56D60 : 0xA2B9D5, .6f), fact.x() + .5, fact.y() + .1, fact.z() + .5, 3, .15, .03, .15, 0); say(player, "timeline", Math.max(0, RevampSupport.now(player) - fact.at()) / 20, Component.translatable("lotm.investigate.kind." + fact.kind()), fact.label(), fact.x(), fact.y(), fact.z()); } if (shown > 0) { CharacterState state2 = PlayerService.state(player); state2.extendCooldown("revamp_white_tower_forense", RevampSupport.now(player) + 200); PlayerService.save(player, state2); say(player, "forensic", shown); SkillFeedback.resolved(player, "revamp_white_tower_forense"); } else say(player, "empty"); OccultService.sync(player, false, "");
        } catch (RuntimeException bad) { cancel(player); if (!state.warned) { state.warned = true; say(player, "damaged"); } }
    }
    /**
     * Only damage that actually removed health and came from a living entity in a server level is
     * recorded.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0 || !(event.getSource().getEntity() instanceof LivingEntity actor) || !(actor.level() instanceof ServerLevel)) return; LivingEntity target = event.getEntity();
        // Every nearby player with the deduction module acts as a witness, and each gets its own
        // copy of the fact.
        for (ServerPlayer watcher : actor.level().getEntitiesOfClass(ServerPlayer.class, actor.getBoundingBox().inflate(12), InvestigationArts::available)) {
            // Another player's actions are never recorded, but a watcher's own hits are. Both
            // actor and target must be visible unless the watcher is one of them. The hit is a
            // strike only when the actor dealt it directly as a mob or player melee attack;
            // otherwise it is an impact.
            if ((actor instanceof ServerPlayer && actor != watcher) || (actor != watcher && !RevampSupport.visible(watcher, actor, 12)) || (target != watcher && !RevampSupport.visible(watcher, target, 12))) continue; try { record(watcher, event.getSource().getDirectEntity() == actor && (event.getSource().is(DamageTypes.MOB_ATTACK) || event.getSource().is(DamageTypes.PLAYER_ATTACK)) ? "strike" : "impact", actor, hand(actor), target.blockPosition(), event.getHealthDamage()); } catch (RuntimeException bad) { say(watcher, "damaged"); }
        } if (target instanceof ServerPlayer hit) cancel(hit);
    }
    /**
     * Only blocks that have an OPEN or POWERED property are queued, and the state is captured
     * before the interaction takes effect.
     */
    @SubscribeEvent public static void mechanism(PlayerInteractEvent.RightClickBlock event) { if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) || !available(player) || CHANGES.size() >= 128) return; BlockState state = player.level().getBlockState(event.getPos()); if (state.hasProperty(BlockStateProperties.OPEN) || state.hasProperty(BlockStateProperties.POWERED)) CHANGES.add(new Change(player, event.getPos().immutable(), state, "mechanism", RevampSupport.now(player), player.level())); }
    /**
     * Breaks are queued the same way and confirmed by tick() once the block is gone.
     */
    @SubscribeEvent public static void broken(BreakBlockEvent event) { if (!event.isCanceled() && event.getPlayer() instanceof ServerPlayer player && available(player) && CHANGES.size() < 128) CHANGES.add(new Change(player, event.getPos().immutable(), event.getState(), "break", RevampSupport.now(player), player.level())); }
    @SubscribeEvent public static void incoming(LivingIncomingDamageEvent event) {
        // Nothing is adjusted while PowerDamage.ability() is non-empty.
        if (!(event.getEntity().level() instanceof ServerLevel level) || !PowerDamage.ability().isEmpty() || event.getAmount() <= 0) return; DamageSource source = event.getSource();
        // The exposure bonus needs a direct melee hit by the player with a sword or axe on the
        // exposed entity before exposedUntil. It adds 2 damage once and then consumes the
        // exposure.
        if (source.getEntity() instanceof ServerPlayer player && source.is(DamageTypes.PLAYER_ATTACK) && source.getDirectEntity() == player) { State state = STATES.get(player); if (state != null && state.context.valid(player) && state.exposedUntil > RevampSupport.now(player) && event.getEntity().getUUID().equals(state.exposed) && weapon(player.getMainHandItem()) && ArcaneGeometry.enemy(player, event.getEntity(), 4)) { state.exposedUntil = 0; state.exposed = null; event.setAmount(event.getAmount() + 2); } }
        // The guard rechecks the cast conditions when the blow lands and requires the player to
        // face the attacker: a look dot product of at least 0.35 against the direction to it. The
        // cost is spent before the 4-point reduction; for example, 7 damage becomes 3 and 3
        // becomes 0. Disarming puts the weapon back if the dropped item cannot spawn. Without a
        // disarm, in mode 1 or when the attacker holds no sword or axe, the attacker stays exposed
        // for 40 ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(source.getEntity() instanceof Mob attacker) || source.getDirectEntity() != attacker || !source.is(DamageTypes.MOB_ATTACK)) return; State state = STATES.get(player); if (state == null || !state.context.valid(player) || !RevampModules.acquired(PlayerService.state(player), "revamp_white_tower_tecnica") || state.guardUntil <= RevampSupport.now(player) || !attacker.getUUID().equals(state.guardActor) || !hand(attacker).equals(state.weapon) || !weapon(player.getMainHandItem()) || !ArcaneGeometry.enemy(player, attacker, 4) || !ArcaneGeometry.ordinaryTarget(player, attacker) || SpiritSession.rank(attacker) < PlayerService.state(player).currentSequence().level() || targetRecovery(player, attacker) > RevampSupport.now(player)) return; Vec3 expected = attacker.position().subtract(player.position()).normalize(); if (player.getLookAngle().dot(expected) < 0.35 || !RevampSupport.spend(player, RevampModules.get("revamp_white_tower_tecnica").cost())) return; state.guardUntil = 0; recover(player, attacker); event.setAmount(Math.max(0, event.getAmount() - 4)); boolean disarmed = false; if (state.mode == 0 && weapon(attacker.getMainHandItem())) { ItemStack held = attacker.getMainHandItem(); attacker.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY); ItemEntity item = new ItemEntity(level, attacker.getX(), attacker.getY() + 1, attacker.getZ(), held); item.setDefaultPickUpDelay(); if (level.addFreshEntity(item)) disarmed = true; else attacker.setItemSlot(EquipmentSlot.MAINHAND, held); } if (!disarmed) { state.exposed = attacker.getUUID(); state.exposedUntil = RevampSupport.now(player) + 40; } ArcaneGeometry.particles(player, player.getEyePosition(), attacker.getEyePosition(), 0xC6D2E1); say(player, disarmed ? "disarmed" : "opening", attacker.getDisplayName());
    }
    /**
     * Ends only a forensic channel; a guard or exposure already running is left as it is.
     */
    public static void cancel(ServerPlayer player) { State state = STATES.get(player); if (state != null && state.prep != null) { state.prep = null; CastingFocus.clear(player); } }
    /**
     * Removes everything held for the player, including queued block changes that would otherwise
     * be recorded later.
     */
    public static void clear(ServerPlayer player) { STATES.remove(player); CHANGES.removeIf(change -> change.player == player); CastingFocus.clear(player); }
    /**
     * Exports the pruned notebook with ages in seconds; selection fields are added only if the
     * player has a live State. Any failure replaces the whole section with an investigationDamaged
     * flag.
     */
    public static void snapshot(ServerPlayer player, JsonObject out) { if (!available(player)) return; try { FieldEvidence evidence = book(player); JsonObject object = new JsonObject(); JsonArray facts = new JsonArray(); for (FieldEvidence.Fact fact : evidence.facts) { JsonObject row = new JsonObject(); row.addProperty("id", fact.id().toString()); row.addProperty("kind", fact.kind()); row.addProperty("actor", fact.label()); row.addProperty("material", fact.material()); row.addProperty("x", fact.x()); row.addProperty("y", fact.y()); row.addProperty("z", fact.z()); row.addProperty("age", Math.max(0, RevampSupport.now(player) - fact.at()) / 20); row.addProperty("damage", fact.amount()); facts.add(row); } object.add("facts", facts); object.addProperty("result", evidence.result); State state = STATES.get(player); if (state != null) { object.addProperty("hypothesis", state.hypothesis); object.addProperty("first", state.first == null ? "" : state.first.toString()); object.addProperty("second", state.second == null ? "" : state.second.toString()); object.addProperty("selection", state.selection); object.addProperty("guard", state.guardUntil > RevampSupport.now(player)); } out.add("investigation", object); } catch (RuntimeException bad) { out.addProperty("investigationDamaged", true); } }
    private InvestigationArts() {}
}
