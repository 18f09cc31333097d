/*
 * Runs the server side of six ritual-style abilities listed in IDS. cast checks availability,
 * charges the cost and stores a pending Prep. tick finishes that Prep once its windup has passed,
 * and complete then hands it to song, gather, flare, ward creation or lamp/water creation. Runtime
 * state sits in weak maps keyed by entity (STATES, SONGS, GLOWS, MELEE); a State is rebuilt
 * whenever its Context goes stale. The event handlers read the same maps to scale incoming damage,
 * shorten effects and knockback, and break wards. Light blocks and token receipts are recorded in
 * the level's LiturgyLedger, and expireShared removes lights and glows once they expire.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.server.sun.SunContent;
import br.com.dalnoren.server.sun.SunPowerState;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class LiturgyPowers {
    /**
     * Id of the attribute modifier that the marching song adds; addOrUpdateTransientModifier
     * replaces rather than stacks under this id, and removeSong deletes it by the same id.
     */
    public static final Identifier MARCH = Identifier.fromNamespaceAndPath("lotm", "liturgy_march");
    /**
     * Key in an item's custom data that holds a receipt UUID as a string; token() parses it back,
     * and the ledger checks that UUID when a charge is spent.
     */
    private static final String TOKEN = "lotm_liturgy_receipt";
    /**
     * Persistent flag set on every FocusActor; loaded() removes any entity that carries it but is
     * not a live FocusActor instance, so a flagged stand read back from the world is not left
     * behind.
     */
    private static final String FOCUS = "lotm_liturgy_focus";
    /**
     * Persistent key for exertion; tick writes it every tick and clear writes it on teardown, so a
     * rebuilt State starts from the last value.
     */
    private static final String EXERTION = "lotm_liturgy_exertion";
    private static final Set<String> IDS = Set.of("revamp_fool_ritual", "revamp_sol_constituicao", "revamp_sol_hino", "revamp_sol_balada", "revamp_sol_fulgor", "revamp_sol_consagrar");
    /**
     * Captures the character epoch and the level object when a State or Song is created. valid
     * fails once the epoch changes, the player moves to another level, or RevampSupport.usable
     * turns false; state() then discards the whole State.
     */
    private record Context(long epoch, Object level) { static Context of(ServerPlayer p) { return new Context(PlayerService.state(p).epoch(), p.level()); } boolean valid(ServerPlayer p) { return epoch == PlayerService.state(p).epoch() && level == p.level() && RevampSupport.usable(p); } }
    /**
     * A cast waiting for its windup. mode is the hymn phrase (0-3), 1 for a narrow flare, or 0 for
     * lamp and 1 for water when consecrating. aim and floor are captured at cast time, and hand is
     * a copy used to detect a swapped item.
     */
    private record Prep(String id, int mode, long until, Vec3 aim, BlockPos floor, ItemStack hand) {}
    /**
     * Eight ring cells together with the block states captured when the ward was made; any later
     * difference in these states breaks the ward.
     */
    private record Ward(BlockPos floor, Map<BlockPos, BlockState> segments, long until) {}
    /**
     * Holds the exact effect instance this class added, so expiry removes glowing only when that
     * same instance is still present.
     */
    private record Glow(MobEffectInstance effect, long until) {}
    private record Gather(Villager npc, Vec3 at, long until) {}
    /**
     * hymnMode, narrow and exertion are reloaded from persistent data and clamped (0-3, flag,
     * 0-100), so they survive the State being rebuilt.
     */
    private static final class State { final Context context; Prep prep; Ward ward; FocusActor focus; long focusUntil; long lastCombat; long refrainReady; final List<Gather> gathering = new ArrayList<>(); int hymnMode; boolean narrow; double exertion; State(ServerPlayer p) { context = Context.of(p); hymnMode = Math.clamp(p.getPersistentData().getIntOr("lotm_hymn_mode", 0), 0, 3); narrow = p.getPersistentData().getBooleanOr("lotm_flare_narrow", false); exertion = Math.clamp(p.getPersistentData().getDoubleOr("lotm_liturgy_exertion", 0D), 0D, 100D); } }
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Keyed by listener, not by singer: each player carries at most one song, and the singer's own
     * entry is the one whose owner is that player.
     */
    private static final Map<ServerPlayer, Song> SONGS = new WeakHashMap<>();
    private static final Map<LivingEntity, Glow> GLOWS = new WeakHashMap<>();
    private record Contact(UUID target, long at) {}
    /**
     * Last melee attack per player. contact() consumes it to match a hit to the same tick and
     * target.
     */
    private static final Map<ServerPlayer, Contact> MELEE = new WeakHashMap<>();
    /**
     * Re-entrancy guard so the shortened effect that effect() re-adds is not intercepted again.
     */
    private static boolean replacing;
    private LiturgyPowers() {}
    public static void register() { NeoForge.EVENT_BUS.register(LiturgyPowers.class); }

    /**
     * Uses STATES.get instead of state(), so querying never creates a State. Returns null unless
     * the context is valid and the focus is alive and not yet expired.
     */
    public static Entity focus(ServerPlayer p) { State s = STATES.get(p); return s != null && s.context.valid(p) && s.focus != null && s.focus.isAlive() && s.focusUntil > RevampSupport.now(p) ? s.focus : null; }
    public static Set<String> ids() { return IDS; }
    /**
     * Gets or creates a State. A stale one is torn down through clear, which also stops its focus,
     * gathering and songs, before a fresh one is built.
     */
    private static State state(ServerPlayer p) { State s = STATES.get(p); if (s != null && !s.context.valid(p)) { clear(p); s = null; } if (s == null) { s = new State(p); STATES.put(p, s); } return s; }
    public static boolean busy(ServerPlayer p) { State s = STATES.get(p); return s != null && s.prep != null; }
    /**
     * Also true while the player only listens to someone else's song, or while a focus reference
     * is still held.
     */
    public static boolean sustained(ServerPlayer p) { State s = STATES.get(p); return busy(p) || SONGS.containsKey(p) || s != null && (s.ward != null || s.focus != null); }
    private static void say(ServerPlayer p, String key, Object... args) { p.sendSystemMessage(Component.translatable("lotm.liturgy." + key, args)); }
    /**
     * Saves the character state and records the acceptance only when OccultService allows the
     * activation; a denial is reported with the result code.
     */
    private static boolean charge(ServerPlayer p, String id, double cost) {
        CharacterState c = PlayerService.state(p);
        var r = OccultService.activation(p, c, id, cost);
        if (!r.allowed()) { RevampSupport.tell(p, "denied", r.code()); return false; }
        PlayerService.save(p, c); SkillFeedback.trackAccepted(p, id); return true;
    }

    /**
     * Returns false only for ids outside IDS. Toggling off an active ward or dismissing the focus
     * (while sneaking) comes before the availability checks, so those still work when the player
     * is silenced or channeling. A recast of the hymn by its singer becomes a refrain, and a
     * recast of consecration with a live focus becomes a pulse; neither starts a new Prep. Every
     * other path ends by charging the cost and storing the Prep.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!IDS.contains(id)) return false;
        // The constitution ability is passive: it is accepted, but nothing happens here.
        if (id.equals("revamp_sol_constituicao")) return true;
        State s = state(p);
        if (id.equals("revamp_fool_ritual") && s.ward != null) { s.ward = null; say(p, "ward_off"); return true; }
        if (id.equals("revamp_sol_consagrar") && s.focus != null && p.isShiftKeyDown()) { unlight(p, s.focus.blockPosition()); s.focus.discard(); s.focus = null; say(p, "ward_off"); return true; }
        if (!RevampSupport.usable(p) || !RevampModules.acquired(PlayerService.state(p), id) || PlayerService.channeling(p) || RevampTransfers.blocked(p, id) || p.isSleeping() || p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > RevampSupport.now(p)) { RevampSupport.tell(p, "unavailable"); return true; }
        // The singer is also a listener of their own song, so owner == p means this player is
        // singing.
        if (id.equals("revamp_sol_hino") && SONGS.get(p) != null && SONGS.get(p).owner == p) { refrain(p, s); return true; }
        if (id.equals("revamp_sol_consagrar") && s.focus != null && s.focus.isAlive()) { pulse(p, s); return true; }
        // With hymns adding 18 each from 0: 18, 36, 54, 72, then 90. The fifth cast is still
        // allowed at 72, and the sixth is refused.
        if (s.exertion >= 80D) { say(p, "breath_short"); return true; }
        BlockPos floor = null;
        // The hymn uses the stored phrase, and the flare uses 1 when narrow; consecration
        // overrides this below.
        int mode = id.equals("revamp_sol_hino") ? s.hymnMode : id.equals("revamp_sol_fulgor") && s.narrow ? 1 : 0;
        // Needs the book tied to the fool_9 sequence recipe, at least one white dye, and a safe
        // ring of eight cells around the block under the player. The dye is only counted here; it
        // is taken at completion.
        if (id.equals("revamp_fool_ritual")) { String formula = Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence("fool_9").recipeId()).bookItemId(); if (!PlayerService.state(p).knownBooks().contains(formula) || count(p, Items.DYE.white()) < 1) { say(p, "ward_recipe"); return true; } floor = p.blockPosition().below(); if (segments(p, floor) == null) { say(p, "ward_floor"); return true; } }
        // Looking at a villager within 6 blocks files a report instead of casting. Otherwise a dry
        // run of gather must find at least one villager that can reach the target floor.
        if (id.equals("revamp_sol_balada")) { LivingEntity seen = RevampSupport.looked(p, 6D); if (seen instanceof Villager npc) { report(p, npc); return true; } floor = floor(p, 12); if (floor == null || gather(p, floor, false) == 0) { say(p, "gather_empty"); return true; } }
        // A single lantern in the main hand selects lamp mode 0, which needs a floor within 6
        // blocks and fewer than 32 lights. Anything else selects water mode 1, which needs a water
        // bottle. complete rechecks the receipt total against 50000 using the real count.
        if (id.equals("revamp_sol_consagrar")) { if (LiturgyLedger.get(p.level()).receipts.size() > 49996 || count(p, Items.GLOWSTONE_DUST) < 1) { say(p, "reagents"); return true; } if (p.getMainHandItem().is(Items.LANTERN) && p.getMainHandItem().getCount() == 1) { floor = floor(p, 6); if (floor == null || LiturgyLedger.get(p.level()).lights.size() >= 32) { say(p, "gather_empty"); return true; } mode = 0; } else { mode = 1; if (waterCount(p) < 1) { say(p, "reagents"); return true; } } }
        // A narrow flare adds a reference cost on top of the module's base cost; displayCost shows
        // the same sum.
        double cost = RevampModules.get(id).cost() + (id.equals("revamp_sol_fulgor") && mode == 1 ? RevampModules.referenceCost(8, 2D) : 0D);
        if (!charge(p, id, cost)) return true;
        // The main-hand copy lets complete reject a cast whose held item or count changed during
        // the windup.
        s.prep = new Prep(id, mode, RevampSupport.now(p) + RevampModules.get(id).windup(), p.getLookAngle(), floor, p.getMainHandItem().copy());
        // Exertion gain: 18 for the hymn and 6 for every other cast, capped at 100.
        if (id.equals("revamp_sol_hino")) s.exertion = Math.min(100D, s.exertion + 18D); else s.exertion = Math.min(100D, s.exertion + 6D);
        CastingFocus.begin(p, RevampModules.get(id).windup(), 0.45D); SkillFeedback.begin(p, id, RevampModules.get(id).windup()); OccultService.sync(p, false, ""); return true;
    }

    /**
     * The hymn phrase cycles 0→1→2→3→0 and the flare toggles between fan and narrow. Both are
     * persisted, so State rebuilds keep them.
     */
    public static void secondary(ServerPlayer p, String id) {
        State s = state(p);
        if (id.equals("revamp_sol_hino")) { s.hymnMode = (s.hymnMode + 1) % 4; p.getPersistentData().putInt("lotm_hymn_mode", s.hymnMode); say(p, "phrase", Component.translatable("lotm.liturgy.phrase." + s.hymnMode)); }
        if (id.equals("revamp_sol_fulgor")) { s.narrow = !s.narrow; p.getPersistentData().putBoolean("lotm_flare_narrow", s.narrow); say(p, s.narrow ? "narrow" : "fan"); }
        OccultService.sync(p, false, ""); PlayerService.sync(p, "");
    }

    /**
     * expireShared runs before the acquisition check, so songs, glows and lights owned or seen by
     * this player still expire after the abilities are lost.
     */
    public static void tick(ServerPlayer p) {
        expireShared(p);
        CharacterState c = PlayerService.state(p);
        if (!RevampModules.acquired(c, "revamp_sol_constituicao") && !RevampModules.acquired(c, "revamp_fool_ritual")) { if (STATES.containsKey(p)) clear(p); return; }
        State s = state(p);
        if (!s.context.valid(p)) { clear(p); return; }
        // Recovery starts 100 ticks after the last combat. At 0.055 per tick, 80 exertion clears
        // in about 1455 ticks; at 0.05 it takes 1600.
        if (RevampSupport.now(p) - s.lastCombat > 100L) s.exertion = Math.max(0D, s.exertion - (RevampModules.acquired(c, "revamp_sol_constituicao") ? 0.055D : 0.05D));
        p.getPersistentData().putDouble(EXERTION, s.exertion);
        // Observation is sampled every 40 game ticks, not every tick.
        if (RevampModules.acquired(c, "revamp_sol_balada") && RevampSupport.now(p) % 40L == 0L) observe(p);
        // Losing the ability or being silenced aborts the windup. On completion prep is cleared
        // before complete runs, so busy() is already false during the effect.
        if (s.prep != null) { Prep prep = s.prep; if (!RevampModules.acquired(c, prep.id) || p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > RevampSupport.now(p)) { cancel(p); return; } if (RevampSupport.now(p) >= prep.until) { s.prep = null; CastingFocus.clear(p); complete(p, s, prep); SkillFeedback.resolved(p, prep.id); OccultService.sync(p, false, ""); } }
        // The ward breaks on expiry, beyond 32 blocks (1024 squared), when a cell is unloaded or
        // changed, or when permission for a cell is lost. Otherwise a ring is drawn every 6 ticks.
        if (s.ward != null) { Ward w = s.ward; if (RevampSupport.now(p) >= w.until || p.position().distanceToSqr(Vec3.atCenterOf(w.floor)) > 1024D || w.segments.entrySet().stream().anyMatch(e -> !p.level().hasChunkAt(e.getKey()) || !p.level().getBlockState(e.getKey()).equals(e.getValue()) || !WorldService.mayUse(p, e.getKey()))) { s.ward = null; say(p, "ward_broken"); } else if (RevampSupport.now(p) % 6L == 0L) ring(p, Vec3.atBottomCenterOf(w.floor.above()), 3D, 0xB7C6E4); }
        // The focus is removed, and its light cleared, on death, expiry, distance past 32 blocks
        // or lost permission.
        if (s.focus != null) { if (!s.focus.isAlive() || s.focusUntil <= RevampSupport.now(p) || p.distanceToSqr(s.focus) > 1024D || !WorldService.mayUse(p, s.focus.blockPosition())) { unlight(p, s.focus.blockPosition()); s.focus.discard(); s.focus = null; } else if (RevampSupport.now(p) % 10L == 0L) ring(p, s.focus.position(), 3D, 0xEAD184); }
        Iterator<Gather> it = s.gathering.iterator();
        // A villager drops out on expiry, death, level change, gaining a target, or lost
        // permission at its spot or the goal. Every 20 ticks a fresh path is built and checked
        // with allowedPath before moving at speed 0.7.
        while (it.hasNext()) { Gather g = it.next(); if (g.until <= RevampSupport.now(p) || !g.npc.isAlive() || g.npc.level() != p.level() || g.npc.getTarget() != null || !WorldService.mayUse(p, g.npc.blockPosition()) || !WorldService.mayUse(p, BlockPos.containing(g.at))) { g.npc.getNavigation().stop(); it.remove(); continue; } if (RevampSupport.now(p) % 20L == 0L) { var path = g.npc.getNavigation().createPath(BlockPos.containing(g.at), 1); if (path == null || !path.canReach() || !allowedPath(p, path)) { g.npc.getNavigation().stop(); it.remove(); continue; } g.npc.getNavigation().moveTo(path, 0.7D); } }
    }

    private static void complete(ServerPlayer p, State s, Prep prep) {
        if (prep.id.equals("revamp_sol_hino")) { song(p, prep.mode); return; }
        if (prep.id.equals("revamp_sol_balada")) { gather(p, prep.floor, true); return; }
        // The flare runs inside a NotarialRuntime event, and complete is called in finally, so the
        // event is closed even if flare throws.
        if (prep.id.equals("revamp_sol_fulgor")) { var event = NotarialRuntime.obtain(p, "revamp_sol_fulgor"); try { NotarialRuntime.run(event, () -> flare(p, prep.aim, prep.mode == 1)); } finally { NotarialRuntime.complete(event); } return; }
        // Cells and dye are checked again because the world may have changed during the windup.
        // The dye is taken only on success, and the ward lasts 600 ticks.
        if (prep.id.equals("revamp_fool_ritual")) { Map<BlockPos, BlockState> cells = segments(p, prep.floor); if (cells == null || count(p, Items.DYE.white()) < 1) { say(p, "changed"); return; } consume(p, Items.DYE.white(), 1); s.ward = new Ward(prep.floor, cells, RevampSupport.now(p) + 600L); say(p, "ward_on"); return; }
        // Checks again that glowstone is present and that the held item and count match the
        // snapshot. Lamp mode makes a 3-charge "lamp" receipt, spawns the focus and undoes the
        // receipt if the spawn fails. It then takes one dust, stamps the token on the lantern, and
        // lights the cell above the floor for 1200 ticks. Water mode turns up to 3 bottles into
        // tokened waters with 1-charge receipts for a single dust.
        if (prep.id.equals("revamp_sol_consagrar")) { if (count(p, Items.GLOWSTONE_DUST) < 1 || !ItemStack.isSameItemSameComponents(prep.hand, p.getMainHandItem()) || p.getMainHandItem().getCount() != prep.hand.getCount()) { say(p, "changed"); return; } LiturgyLedger ledger = LiturgyLedger.get(p.level()); if (ledger.receipts.size() + (prep.mode == 0 ? 1 : Math.min(3, waterCount(p))) > 50000 || prep.mode == 0 && ledger.lights.size() >= 32) { say(p, "changed"); return; } if (prep.mode == 0) { if (!safeFloor(p, prep.floor) || s.focus != null) { say(p, "changed"); return; } UUID token = ledger.create(p.getUUID(), "lamp", 3); s.focus = new FocusActor(p, token); s.focus.snapTo(Vec3.atBottomCenterOf(prep.floor.above())); if (!p.level().addFreshEntity(s.focus)) { ledger.receipts.remove(token); ledger.setDirty(); s.focus = null; return; } consume(p, Items.GLOWSTONE_DUST, 1); CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, p.getMainHandItem(), tag -> tag.putString(TOKEN, token.toString())); s.focusUntil = RevampSupport.now(p) + 1_200L; light(p, prep.floor.above(), s.focusUntil); say(p, "focus_on"); } else { int n = Math.min(3, waterCount(p)); if (n < 1) { say(p, "changed"); return; } consume(p, Items.GLOWSTONE_DUST, 1); for (int i = 0; i < n; i++) { takeWater(p); ItemStack item = new ItemStack(SunContent.WATER.get()); UUID token = ledger.create(p.getUUID(), "water", 1); CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, item, tag -> tag.putString(TOKEN, token.toString())); give(p, item); } say(p, "water", n); } }
    }

    /**
     * Listeners are the singer plus visible, friendly players within 10 blocks, capped at 6 in
     * total when the singer's sequence level is 7 or lower, otherwise 4. A listener already under
     * someone else's valid song is skipped. Phrase 2 adds 10% move and block-break speed. Phrase 3
     * takes 25 exertion off listeners who are out of combat. The reported count excludes skipped
     * listeners.
     */
    private static void song(ServerPlayer p, int mode) { List<ServerPlayer> listeners = new ArrayList<>(); listeners.add(p); int limit = PlayerService.state(p).currentSequence().level() <= 7 ? 6 : 4; for (ServerPlayer q : p.level().getEntitiesOfClass(ServerPlayer.class, p.getBoundingBox().inflate(10D), candidate -> candidate != p && RevampSupport.visible(p, candidate, 10D) && RevampSupport.friendly(p, candidate))) if (listeners.size() < limit) listeners.add(q); int count = 0; for (ServerPlayer q : listeners) { Song old = SONGS.get(q); if (old != null && old.owner != p && valid(old)) continue; removeSong(q); Song song = new Song(p, q, mode); SONGS.put(q, song); if (mode == 2) { modifier(q, Attributes.MOVEMENT_SPEED, 0.10D); modifier(q, Attributes.BLOCK_BREAK_SPEED, 0.10D); } if (mode == 3) { State other = STATES.get(q); if (other != null && RevampSupport.now(q) - other.lastCombat > 100L) { other.exertion = Math.max(0D, other.exertion - 25D); q.getPersistentData().putDouble(EXERTION, other.exertion); } } count++; p.level().sendParticles(ParticleTypes.NOTE, q.getX(), q.getEyeY() + 0.25D, q.getZ(), 3, 0.25D, 0.1D, 0.25D, 0D); } say(p, "song", Component.translatable("lotm.liturgy.phrase." + mode), count); }
    /**
     * A song lasts 200 ticks, and the refrain shield (mode 4) lasts 20. strike lets the phrase-1
     * melee bonus fire only once per song.
     */
    private static final class Song { final ServerPlayer owner, target; final Context context; final int mode; final long until; boolean strike = true, refrain; Song(ServerPlayer p, ServerPlayer target, int mode) { owner = p; this.target = target; context = Context.of(p); this.mode = mode; until = RevampSupport.now(p) + (mode == 4 ? 20L : 200L); } }
    /**
     * Ends the song when the singer loses the hymn, leaves 10 blocks (100 squared), loses line of
     * sight, or loses permission at the listener's block.
     */
    private static boolean valid(Song s) { return s.context.valid(s.owner) && RevampModules.acquired(PlayerService.state(s.owner), "revamp_sol_hino") && s.target.isAlive() && !s.target.isSpectator() && s.target.level() == s.owner.level() && s.until > RevampSupport.now(s.owner) && RevampSupport.friendly(s.owner, s.target) && s.owner.distanceToSqr(s.target) <= 100D && s.owner.hasLineOfSight(s.target) && WorldService.mayUse(s.owner, s.target.blockPosition()); }
    /**
     * ADD_MULTIPLIED_TOTAL with 0.10 multiplies the final attribute value by 1.10.
     */
    private static void modifier(ServerPlayer p, net.minecraft.core.Holder<Attribute> attribute, double amount) { AttributeInstance instance = p.getAttribute(attribute); if (instance != null) instance.addOrUpdateTransientModifier(new AttributeModifier(MARCH, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); }
    /**
     * Removes both modifiers whatever the phrase was, so swapping songs never leaves a speed bonus
     * behind.
     */
    private static void removeSong(ServerPlayer p) { SONGS.remove(p); for (net.minecraft.core.Holder<Attribute> attr : List.of(Attributes.MOVEMENT_SPEED, Attributes.BLOCK_BREAK_SPEED)) { AttributeInstance instance = p.getAttribute(attr); if (instance != null) instance.removeModifier(MARCH); } }

    /**
     * Needs the singer's own valid song not yet refrained, an aggressive visible mob within 10
     * blocks targeting the singer, and no cooldown; it then spends spirituality and starts a
     * 240-tick cooldown. Every song this player owns becomes a 20-tick shield, which damage()
     * consumes for a 40% cut.
     */
    private static void refrain(ServerPlayer p, State s) { Song song = SONGS.get(p); boolean threat = !p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(10D), m -> RevampSupport.visible(p, m, 10D) && m.getTarget() == p && m.isAggressive()).isEmpty(); if (song == null || !valid(song) || song.refrain || !threat || s.refrainReady > RevampSupport.now(p)) { say(p, "refrain_no"); return; } if (!RevampSupport.spend(p, RevampModules.referenceCost(9, 2D))) { RevampSupport.tell(p, "denied", "NO_SPIRITUALITY"); return; } s.refrainReady = RevampSupport.now(p) + 240L; for (Map.Entry<ServerPlayer, Song> entry : List.copyOf(SONGS.entrySet())) if (entry.getValue().owner == p) { ServerPlayer q = entry.getKey(); removeSong(q); Song shield = new Song(p, q, 4); shield.refrain = true; SONGS.put(q, shield); } say(p, "refrain"); }
    /**
     * Only songs owned by this player are checked. Glows are pruned only for entities in this
     * player's level, and a glow's effect is removed only if it is still the instance glow()
     * added. A light is removed only when it is in this dimension, past its time and in a loaded
     * chunk, and only a block that is still LIGHT is set back to air.
     */
    private static void expireShared(ServerPlayer p) { for (Map.Entry<ServerPlayer, Song> entry : List.copyOf(SONGS.entrySet())) { Song s = entry.getValue(); if (s.owner == p && !valid(s)) removeSong(entry.getKey()); } Iterator<Map.Entry<LivingEntity, Glow>> it = GLOWS.entrySet().iterator(); while (it.hasNext()) { var entry = it.next(); LivingEntity e = entry.getKey(); if (e.level() != p.level()) continue; Glow g = entry.getValue(); if (!e.isAlive() || RevampSupport.now(p) >= g.until) { if (e.getEffect(MobEffects.GLOWING) == g.effect) e.removeEffect(MobEffects.GLOWING); it.remove(); } } LiturgyLedger ledger = LiturgyLedger.get(p.level()); Iterator<LiturgyLedger.Light> lightIt = ledger.lights.iterator(); while (lightIt.hasNext()) { LiturgyLedger.Light l = lightIt.next(); BlockPos at = new BlockPos(l.x(), l.y(), l.z()); if (!l.dimension().equals(p.level().dimension().identifier().toString()) || l.until() > RevampSupport.now(p) || !p.level().hasChunkAt(at)) continue; if (p.level().getBlockState(at).is(Blocks.LIGHT)) p.level().setBlock(at, Blocks.AIR.defaultBlockState(), 2); lightIt.remove(); ledger.setDirty(); } }

    /**
     * Needs visibility within 20 blocks and no friendliness. A monster, a player this player may
     * harm, or a mob targeting this player counts as hostile.
     */
    private static boolean hostile(ServerPlayer p, LivingEntity e) { return !RevampSupport.friendly(p, e) && RevampSupport.visible(p, e, 20D) && (e instanceof Enemy || e instanceof ServerPlayer q && p.canHarmPlayer(q) || e instanceof Mob m && m.getTarget() == p); }
    private static boolean apparition(LivingEntity e) { return e.entityTags().contains("lotm_apparition") || e.entityTags().contains("lotm_spirit") || e.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD); }
    /**
     * A wild beyonder can be revealed only if its sequence is at least the caster's level. Caster
     * level 7: a beyonder at 6 is refused and one at 8 is allowed. Players without a sequence, and
     * all other entities, are allowed.
     */
    private static boolean revealAllowed(ServerPlayer p, LivingEntity e) { return e instanceof WildBeyonderEntity w ? w.sequence() >= PlayerService.state(p).currentSequence().level() : !(e instanceof ServerPlayer q) || PlayerService.state(q).currentSequence() == null || PlayerService.state(q).currentSequence().level() >= PlayerService.state(p).currentSequence().level(); }
    /**
     * Does nothing if glowing is already present, so another source's glow is never overwritten.
     * The stored instance is read back after adding it, and externalGlow fires during addEffect,
     * before put, so this entry survives.
     */
    private static void glow(ServerPlayer p, LivingEntity e) { if (!revealAllowed(p, e) || e.getEffect(MobEffects.GLOWING) != null) return; e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0, false, false, true)); GLOWS.put(e, new Glow(e.getEffect(MobEffects.GLOWING), RevampSupport.now(p) + 80L)); }
    /**
     * Falls back to the full-length point when the ray hits no block collider.
     */
    private static Vec3 endpoint(ServerPlayer p, Vec3 aim, double distance) { Vec3 from = p.getEyePosition(), to = from.add(aim.scale(distance)); BlockHitResult hit = p.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation(); }
    private static void flare(ServerPlayer p, Vec3 aim, boolean narrow) {
        // best starts at the squared distance to the wall point, so in narrow mode only targets in
        // front of a block hit can win.
        Vec3 from = p.getEyePosition(); Vec3 end = endpoint(p, aim, narrow ? 16D : 8D); LivingEntity target = null; double best = from.distanceToSqr(end);
        if (!narrow) {
            // The fan reaches 8 blocks (64 squared) within a cone where the dot product is at
            // least 0.72, about 44° off the aim, and stops after 16 hostiles. Only apparitions get
            // glow, and weakness only where reveal is allowed; the fan deals no damage.
            int count = 0; for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(8D), entity -> hostile(p, entity) && p.distanceToSqr(entity) <= 64D && aim.dot(entity.getEyePosition().subtract(from).normalize()) >= 0.72D)) { if (++count > 16) break; if (apparition(e)) { glow(p, e); if (revealAllowed(p, e)) e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0)); } }
            // Seven visual rays at yaw offsets of -3 to 3 times 0.255 rad, about ±44°, matching
            // the cone.
            for (int i = -3; i <= 3; i++) line(p, from, endpoint(p, aim.yRot(i * 0.255F), 8D), 0xEBD18A);
        } else {
            // Narrow mode reaches 16 blocks and keeps the hostile whose slightly enlarged box the
            // segment meets nearest to the eye.
            for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(from, end).inflate(0.5D), entity -> hostile(p, entity))) { var hit = e.getBoundingBox().inflate(0.15D).clip(from, end); if (hit.isPresent() && hit.get().distanceToSqr(from) < best) { target = e; best = hit.get().distanceToSqr(from); } }
            // Apparitions take 9 damage and others 6; the beam is then drawn to the target's eyes.
            if (target != null) { end = target.getEyePosition(); PowerDamage.hurt(p, "revamp_sol_fulgor", target, apparition(target) ? 9F : 6F); glow(p, target); } line(p, from, end, 0xFFF0B8);
        }
        // Without a target, the ray is pushed 0.1 past the end so it registers the block hit. A
        // light block is placed in the air cell on the hit face for 100 ticks, within the 32-light
        // cap and with permission.
        if (target == null) { BlockHitResult hit = p.level().clip(new ClipContext(from, end.add(aim.scale(0.1D)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); if (hit.getType() == HitResult.Type.BLOCK) { BlockPos at = hit.getBlockPos().relative(hit.getDirection()); if (p.level().hasChunkAt(at) && p.level().getBlockState(at).isAir() && WorldService.mayUse(p, at) && LiturgyLedger.get(p.level()).lights.size() < 32) { p.level().getBlockState(at); p.level().setBlock(at, Blocks.LIGHT.defaultBlockState(), 2); LiturgyLedger.get(p.level()).lights.add(new LiturgyLedger.Light(p.level().dimension().identifier().toString(), at.getX(), at.getY(), at.getZ(), RevampSupport.now(p) + 100L)); LiturgyLedger.get(p.level()).setDirty(); } } }
        SkillActions.start(p, "revamp_sol_fulgor", ActionVisual.Profile.IMPACT, "impact", from, end, 14);
    }

    /**
     * The block is cleared only if a matching ledger entry was removed, and only while it is still
     * a LIGHT block in a loaded chunk.
     */
    private static void unlight(ServerPlayer p, BlockPos at) { LiturgyLedger ledger = LiturgyLedger.get(p.level()); if (ledger.lights.removeIf(l -> l.dimension().equals(p.level().dimension().identifier().toString()) && l.x() == at.getX() && l.y() == at.getY() && l.z() == at.getZ())) { if (p.level().hasChunkAt(at) && p.level().getBlockState(at).is(Blocks.LIGHT)) p.level().setBlock(at, Blocks.AIR.defaultBlockState(), 2); ledger.setDirty(); } }
    /**
     * Skips silently if the cap of 32 is reached, the cell is not air, or permission is missing;
     * the focus itself still exists in that case.
     */
    private static void light(ServerPlayer p, BlockPos at, long until) { LiturgyLedger ledger = LiturgyLedger.get(p.level()); if (ledger.lights.size() >= 32 || !p.level().getBlockState(at).isAir() || !WorldService.mayUse(p, at)) return; p.level().setBlock(at, Blocks.LIGHT.defaultBlockState(), 2); ledger.lights.add(new LiturgyLedger.Light(p.level().dimension().identifier().toString(), at.getX(), at.getY(), at.getZ(), until)); ledger.setDirty(); }
    /**
     * The held lantern must carry the focus's own token, and the player must be within 10 blocks.
     * The ledger spends one "lamp" charge, then up to 16 visible apparitions within 8 blocks of
     * the focus, and in its line of sight, are made to glow. The message shows the charges left.
     */
    private static void pulse(ServerPlayer p, State s) { UUID token = token(p.getMainHandItem()); if (token == null || !token.equals(s.focus.token) || !p.getMainHandItem().is(Items.LANTERN) || p.distanceToSqr(s.focus) > 100D) { say(p, "hold_focus"); return; } if (!LiturgyLedger.get(p.level()).use(token, p.getUUID(), "lamp")) { say(p, "empty_focus"); return; } int count = 0; for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, s.focus.getBoundingBox().inflate(8D), entity -> RevampSupport.visible(p, entity, 16D) && apparition(entity) && s.focus.hasLineOfSight(entity))) { if (++count > 16) break; glow(p, e); } ring(p, s.focus.position(), 8D, 0xFFF0B8); say(p, "pulse", LiturgyLedger.get(p.level()).receipts.get(token).charges()); }
    public static boolean authenticWater(ItemStack stack) { return token(stack) != null; }
    /**
     * Targets other than the user must be visible within 4 blocks. An ally with poison or nausea
     * is cleansed, and a hostile apparition is weakened; anything else returns false before any
     * charge is spent.
     */
    public static boolean water(ServerPlayer p, ItemStack stack, LivingEntity target) {
        if (!stack.is(SunContent.WATER.get()) || target == null || target.level() != p.level() || target != p && !RevampSupport.visible(p, target, 4D) || !WorldService.mayUse(p, target.blockPosition()) || !RevampSupport.usable(p)) return false;
        boolean ally = RevampSupport.friendly(p, target); boolean clean = ally && (target.hasEffect(MobEffects.POISON) || target.hasEffect(MobEffects.NAUSEA));
        if (!clean && !(hostile(p, target) && apparition(target))) return false;
        // The ledger charge is spent before any effect, so a "water" receipt that is already used
        // or missing stops here.
        if (!LiturgyLedger.get(p.level()).use(token(stack), p.getUUID(), "water")) { say(p, "spent_water"); return false; }
        // Poison is removed first; nausea is removed only when there is no poison, so one use
        // clears one effect. Weakness on an apparition lasts 1200 ticks.
        if (clean) { if (target.hasEffect(MobEffects.POISON)) target.removeEffect(MobEffects.POISON); else target.removeEffect(MobEffects.NAUSEA); } else target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1_200));
        stack.shrink(1); give(p, new ItemStack(Items.GLASS_BOTTLE)); return true;
    }
    /**
     * A missing key gives an empty string, and UUID.fromString then throws, so both missing and
     * malformed tokens return null.
     */
    public static UUID token(ItemStack stack) { CustomData data = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA); if (data == null) return null; try { return UUID.fromString(data.copyTag().getStringOr(TOKEN, "")); } catch (IllegalArgumentException ignored) { return null; } }
    private static int count(ServerPlayer p, Item item) { int n = 0; for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount(); return n; }
    /**
     * Takes from slots in index order until n is used up; callers count first, so n is never more
     * than is held.
     */
    private static void consume(ServerPlayer p, Item item, int n) { for (int i = 0; i < p.getInventory().getContainerSize() && n > 0; i++) { ItemStack s = p.getInventory().getItem(i); if (s.is(item)) { int take = Math.min(n, s.getCount()); s.shrink(take); n -= take; } } p.containerMenu.broadcastChanges(); }
    private static boolean bottle(ItemStack s) { var contents = s.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS); return s.is(Items.POTION) && contents != null && contents.is(Potions.WATER); }
    /**
     * Counts slots holding a water potion, not items.
     */
    private static int waterCount(ServerPlayer p) { int n = 0; for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (bottle(p.getInventory().getItem(i))) n++; return n; }
    private static void takeWater(ServerPlayer p) { for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (bottle(p.getInventory().getItem(i))) { p.getInventory().getItem(i).shrink(1); return; } }
    /**
     * Items that do not fit are dropped at the player.
     */
    private static void give(ServerPlayer p, ItemStack stack) { if (!p.getInventory().add(stack)) p.spawnAtLocation(p.level(), stack); p.containerMenu.broadcastChanges(); }

    /**
     * Only a top-face hit on a safe floor within range counts; immutable() keeps the position from
     * changing later.
     */
    private static BlockPos floor(ServerPlayer p, int range) { Vec3 from = p.getEyePosition(); BlockHitResult hit = p.level().clip(new ClipContext(from, from.add(p.getLookAngle().scale(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); return hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP && safeFloor(p, hit.getBlockPos()) ? hit.getBlockPos().immutable() : null; }
    /**
     * Requires a loaded chunk, a sturdy top face, permission for the floor and the cell above, and
     * two air blocks above.
     */
    private static boolean safeFloor(ServerPlayer p, BlockPos at) { return at != null && p.level().hasChunkAt(at) && p.level().getBlockState(at).isFaceSturdy(p.level(), at, Direction.UP) && WorldService.mayUse(p, at) && WorldService.mayUse(p, at.above()) && p.level().getBlockState(at.above()).isAir() && p.level().getBlockState(at.above(2)).isAir(); }
    /**
     * Eight cells about 3 blocks around the centre, for example (3,0) and (2,2). A single unsafe
     * cell returns null for the whole ring, and LinkedHashMap keeps the offset order.
     */
    private static Map<BlockPos, BlockState> segments(ServerPlayer p, BlockPos floor) { LinkedHashMap<BlockPos, BlockState> result = new LinkedHashMap<>(); for (int[] offset : new int[][] {{3,0},{2,2},{0,3},{-2,2},{-3,0},{-2,-2},{0,-3},{2,-2}}) { BlockPos at = floor.offset(offset[0], 0, offset[1]); if (!safeFloor(p, at)) return null; result.put(at, p.level().getBlockState(at)); } return result; }
    /**
     * Refuses paths over 128 nodes and any node that is unloaded, not permitted, or in fluid.
     */
    private static boolean allowedPath(ServerPlayer p, net.minecraft.world.level.pathfinder.Path path) { if (path.getNodeCount() > 128) return false; for (int i = 0; i < path.getNodeCount(); i++) { BlockPos at = path.getNode(i).asBlockPos(); if (!p.level().hasChunkAt(at) || !WorldService.mayUse(p, at) || !p.level().getFluidState(at).isEmpty()) return false; } return true; }
    /**
     * With run false this only counts, up to 4, for the cast check. With run true it also starts
     * villagers moving and tracks each for 200 ticks. Adults with no target, not trading,
     * untagged, visible and able to reach the spot qualify.
     */
    private static int gather(ServerPlayer p, BlockPos floor, boolean run) { if (!safeFloor(p, floor)) return 0; Vec3 at = Vec3.atBottomCenterOf(floor.above()); int n = 0; for (Villager npc : p.level().getEntitiesOfClass(Villager.class, new AABB(at, at).inflate(12D), e -> e.isAlive() && !e.isBaby() && !e.isTrading() && e.getTarget() == null && !e.entityTags().contains("lotm_service_npc") && !e.entityTags().contains("lotm_owned") && WorldService.mayUse(p, e.blockPosition()) && p.hasLineOfSight(e))) { var path = npc.getNavigation().createPath(BlockPos.containing(at), 1); if (path == null || !path.canReach() || !allowedPath(p, path)) continue; if (run) { npc.getNavigation().moveTo(path, 0.7D); state(p).gathering.add(new Gather(npc, at, RevampSupport.now(p) + 200L)); } if (++n >= 4) break; } return n; }
    /**
     * Records the biome and up to 16 mob types seen within 12 blocks, skipping summoned and
     * training mobs.
     */
    private static void observe(ServerPlayer p) { SunPowerState ledger = SunPowerState.get(p.level()); p.level().getBiome(p.blockPosition()).unwrapKey().ifPresent(key -> ledger.observe(p.getUUID(), "bioma:" + key.identifier())); int n = 0; for (Mob e : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(12D), entity -> RevampSupport.visible(p, entity, 12D) && !entity.entityTags().contains("lotm_summoned") && !entity.entityTags().contains("lotm_training"))) { ledger.observe(p.getUUID(), "espÃ©cie:" + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())); if (++n == 16) break; } }
    /**
     * A community is keyed by dimension plus 64-block columns (>> 6): x 130 gives 2 and x -1 gives
     * -1. If the report is refused, only the pending count is shown. Otherwise trust picks a
     * sun-pathway clue by floorMod(trust - 1, size), so trust 1 gives the first source.
     */
    private static void report(ServerPlayer p, Villager npc) { SunPowerState ledger = SunPowerState.get(p.level()); String community = p.level().dimension().identifier() + ":" + (npc.blockPosition().getX() >> 6) + ":" + (npc.blockPosition().getZ() >> 6); List<String> facts = ledger.pending(p.getUUID()); if (!ledger.report(p.getUUID(), community, facts)) { say(p, "facts", facts.size()); return; } say(p, "trust", ledger.trust(p.getUUID(), community)); List<ExpansionWorldCatalog.Source> sources = ExpansionWorldCatalog.INSTANCE.sources().stream().filter(x -> x.pathwayId().equals("sun")).toList(); if (!sources.isEmpty()) { var source = sources.get(Math.floorMod(ledger.trust(p.getUUID(), community) - 1, sources.size())); say(p, "clue", Component.translatable(LotmMod.item(source.ingredientId()).getDescriptionId()), String.join(", ", source.biomes())); } }

    /**
     * Three points per block, at most 32 steps: 8 blocks gives 24 steps and 25 points. Math.max(1,
     * …) avoids dividing by zero for a zero-length line.
     */
    private static void line(ServerPlayer p, Vec3 from, Vec3 to, int color) { double d = from.distanceTo(to); for (int i = 0; i <= Math.min(32, (int) (d * 3D)); i++) { Vec3 at = from.lerp(to, i / (double) Math.max(1, Math.min(32, (int) (d * 3D)))); if (WorldService.mayUse(p, BlockPos.containing(at))) p.level().sendParticles(new DustParticleOptions(color, 0.65F), at.x, at.y, at.z, 1, 0D, 0D, 0D, 0D); } }
    /**
     * 24 points spaced 15° apart, lifted 0.07 above the base, each drawn only in a loaded,
     * permitted cell.
     */
    private static void ring(ServerPlayer p, Vec3 at, double radius, int color) { for (int i = 0; i < 24; i++) { double angle = i * Math.PI / 12D; Vec3 pos = at.add(Math.cos(angle) * radius, 0.07D, Math.sin(angle) * radius); if (p.level().hasChunkAt(BlockPos.containing(pos)) && WorldService.mayUse(p, BlockPos.containing(pos))) p.level().sendParticles(new DustParticleOptions(color, 0.6F), pos.x, pos.y, pos.z, 1, 0D, 0D, 0D, 0D); } }

    /**
     * Only attacks not already cancelled are recorded, so contact() can match them in damage().
     */
    @SubscribeEvent public static void attack(AttackEntityEvent e) { if (e.getEntity() instanceof ServerPlayer p && e.getTarget() instanceof LivingEntity l && !e.isCanceled()) MELEE.put(p, new Contact(l.getUUID(), RevampSupport.now(p))); }
    /**
     * The record is removed on every check, so one attack can only boost one hit, and only in the
     * same tick against the same target.
     */
    private static boolean contact(ServerPlayer p, LivingEntity target) { Contact c = MELEE.remove(p); return c != null && c.at == RevampSupport.now(p) && c.target.equals(target.getUUID()); }
    @SubscribeEvent public static void damage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
        if (e.getEntity().level().isClientSide() || e.getAmount() <= 0F) return;
        // Phrase 1 raises the listener's first direct physical melee hit by 15%, then clears
        // strike for the rest of that song.
        if (e.getSource().getEntity() instanceof ServerPlayer p && e.getSource().getDirectEntity() == p && MartialPowers.physical(e.getSource()) && contact(p, e.getEntity())) { Song song = SONGS.get(p); if (song != null && valid(song) && song.mode == 1 && song.strike) { song.strike = false; e.setAmount(e.getAmount() * 1.15F); } }
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        State s = STATES.get(p); if (s != null) s.lastCombat = RevampSupport.now(p);
        // The refrain shield cuts one hit by 40% and is then removed.
        Song song = SONGS.get(p); if (song != null && valid(song) && song.refrain) { removeSong(p); e.setAmount(e.getAmount() * 0.6F); }
        // Counts as spiritual when the damage type is magic, the ability in progress is the flare,
        // or the ability's condition is mental, spiritual or undead.
        boolean spiritual = e.getSource().is(DamageTypes.MAGIC) || e.getSource().is(DamageTypes.INDIRECT_MAGIC) || PowerDamage.ability().equals("revamp_sol_fulgor") || !PowerDamage.ability().isEmpty() && PowerDefinitions.get(PowerDamage.ability()) != null && Set.of("mental", "spiritual", "undead").contains(PowerDefinitions.get(PowerDamage.ability()).condition());
        if (!spiritual) return;
        // Scans every owner. The first ward or focus that applies reduces the damage, and break
        // stops further stacking.
        for (var entry : List.copyOf(STATES.entrySet())) {
            ServerPlayer owner = entry.getKey(); State state = entry.getValue();
            // A wild beyonder attacker whose sequence is below the owner's level bypasses that
            // owner's protections.
            if (!state.context.valid(owner) || owner.level() != p.level() || !RevampSupport.friendly(owner, p) || e.getSource().getEntity() instanceof WildBeyonderEntity w && PlayerService.state(owner).currentSequence() != null && w.sequence() < PlayerService.state(owner).currentSequence().level()) continue;
            // Protects friendly players within 3 blocks of the ward centre from attackers further
            // than 3 blocks away, and only while every cell still matches. It subtracts 6 (10
            // becomes 4, 5 becomes 0) and is then spent.
            if (state.ward != null && state.ward.segments.entrySet().stream().allMatch(cell -> owner.level().hasChunkAt(cell.getKey()) && owner.level().getBlockState(cell.getKey()).equals(cell.getValue()) && WorldService.mayUse(owner, cell.getKey())) && RevampSupport.now(owner) < state.ward.until && p.position().distanceToSqr(Vec3.atCenterOf(state.ward.floor)) <= 9D && e.getSource().getEntity() != null && e.getSource().getEntity().position().distanceToSqr(Vec3.atCenterOf(state.ward.floor)) > 9D) { e.setAmount(Math.max(0F, e.getAmount() - 6F)); ring(owner, Vec3.atBottomCenterOf(state.ward.floor.above()), 3D, 0xEEE6C5); state.ward = null; say(owner, "ward_spent"); break; }
            // A living focus cuts apparition damage by 20% for players within 3 blocks that it can
            // see.
            if (state.focus != null && state.focus.isAlive() && p.distanceToSqr(state.focus) <= 9D && state.focus.hasLineOfSight(p) && e.getSource().getEntity() instanceof LivingEntity l && apparition(l)) { e.setAmount(e.getAmount() * 0.8F); break; }
        }
    }
    /**
     * Any health loss marks combat, which pauses exertion recovery; a single loss of 4 or more
     * also cancels a windup.
     */
    @SubscribeEvent public static void hurt(LivingDamageEvent.Post e) { if (e.getHealthDamage() > 0F && e.getEntity() instanceof ServerPlayer p) { State s = STATES.get(p); if (s != null) { s.lastCombat = RevampSupport.now(p); if (e.getHealthDamage() >= 4F) cancel(p); } } }
    /**
     * Any new glowing effect ends tracking, so expiry never strips glowing that another source has
     * reapplied.
     */
    @SubscribeEvent public static void externalGlow(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Added e) { if (e.getEffectInstance().is(MobEffects.GLOWING)) GLOWS.remove(e.getEntity()); }
    /**
     * Nausea, blindness and darkness with a finite duration are shortened by 10% with
     * constitution. A phrase-0 song raises this to 35% when the singer's level is 8 or lower,
     * otherwise 25%. The original is blocked and a shortened copy is added (200 ticks at 35% gives
     * 130, minimum 1), guarded by replacing.
     */
    @SubscribeEvent public static void effect(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable e) { if (replacing || !(e.getEntity() instanceof ServerPlayer p) || !RevampSupport.usable(p)) return; MobEffectInstance effect = e.getEffectInstance(); if (effect.isInfiniteDuration() || !(effect.is(MobEffects.NAUSEA) || effect.is(MobEffects.BLINDNESS) || effect.is(MobEffects.DARKNESS))) return; double fraction = RevampModules.acquired(PlayerService.state(p), "revamp_sol_constituicao") ? 0.10D : 0D; Song song = SONGS.get(p); if (song != null && valid(song) && song.mode == 0) fraction = Math.max(fraction, PlayerService.state(song.owner).currentSequence().level() <= 8 ? 0.35D : 0.25D); if (fraction == 0D) return; e.setResult(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DO_NOT_APPLY); replacing = true; try { p.addEffect(new MobEffectInstance(effect.getEffect(), Math.max(1, (int) (effect.getDuration() * (1D - fraction))), effect.getAmplifier(), effect.isAmbient(), effect.isVisible(), effect.showIcon())); } finally { replacing = false; } }
    /**
     * Constitution lowers knockback strength by 10%.
     */
    @SubscribeEvent public static void knock(net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent e) { if (e.getEntity() instanceof ServerPlayer p && RevampSupport.usable(p) && RevampModules.acquired(PlayerService.state(p), "revamp_sol_constituicao")) e.setStrength(e.getStrength() * 0.9F); }

    /**
     * Any sneaking right-click on a ward cell by a player with permission there breaks that ward,
     * even someone else's.
     */
    @SubscribeEvent public static void erased(PlayerInteractEvent.RightClickBlock e) { if (!(e.getEntity() instanceof ServerPlayer p) || !p.isShiftKeyDown()) return; for (var entry : List.copyOf(STATES.entrySet())) { State s = entry.getValue(); if (entry.getKey().level() == p.level() && s.ward != null && s.ward.segments.containsKey(e.getPos()) && WorldService.mayUse(p, e.getPos())) { s.ward = null; say(entry.getKey(), "ward_broken"); } } }

    /**
     * Invisible, weightless armor stand wearing the focus item; capacity is the damage it can take
     * before breaking.
     */
    private static final class FocusActor extends ArmorStand {
        final ServerPlayer owner; final UUID token; float capacity = 8F;
        FocusActor(ServerPlayer p, UUID token) { super(p.level(), 0D, 0D, 0D); owner = p; this.token = token; setInvisible(true); setNoGravity(true); getPersistentData().putBoolean(FOCUS, true); setItemSlot(EquipmentSlot.HEAD, new ItemStack(SunContent.FOCUS.get())); setCustomName(Component.translatable("lotm.liturgy.focus_name")); setCustomNameVisible(true); }
        /**
         * Never passes to the armor stand's own damage handling, so hits only drain capacity. Hits
         * are ignored without permission for the owner or for an attacking player. At 0 or below
         * it clears its light and removes itself, and tick then drops the dead reference.
         */
        @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { if (!Float.isFinite(amount) || amount <= 0F || !WorldService.mayUse(owner, blockPosition())) return false; Entity attacker = source.getEntity(); if (attacker instanceof ServerPlayer q && !WorldService.mayUse(q, blockPosition())) return false; capacity -= amount; if (capacity <= 0F) { unlight(owner, blockPosition()); discard(); } return true; }
        /**
         * Returns success without doing anything, so the armor stand's equipment handling is not
         * reached.
         */
        public InteractionResult interact(Player p, InteractionHand hand, Vec3 hit) { return InteractionResult.SUCCESS; }
    }
    @SubscribeEvent public static void loaded(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) { if (e.getEntity().getPersistentData().getBooleanOr(FOCUS, false) && !(e.getEntity() instanceof FocusActor)) { e.setCanceled(true); e.getEntity().discard(); } }
    @SubscribeEvent public static void focusUse(PlayerInteractEvent.EntityInteract e) { if (e.getTarget().getPersistentData().getBooleanOr(FOCUS, false)) { e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS); } }
    /**
     * Right-clicking tokened water in the air uses it on oneself; the event is cancelled whether
     * or not the use succeeded.
     */
    @SubscribeEvent public static void itemUse(PlayerInteractEvent.RightClickItem e) { if (!(e.getEntity() instanceof ServerPlayer p)) return; ItemStack stack = p.getItemInHand(e.getHand()); if (stack.is(SunContent.WATER.get()) && authenticWater(stack)) { water(p, stack, p); e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS); } }
    /**
     * Unlike self-use, the entity interaction is cancelled only when the water was actually used.
     */
    @SubscribeEvent public static void waterUse(PlayerInteractEvent.EntityInteract e) { if (e.getEntity() instanceof ServerPlayer p && e.getTarget() instanceof LivingEntity target) { ItemStack stack = p.getItemInHand(e.getHand()); if (stack.is(SunContent.WATER.get()) && authenticWater(stack) && water(p, stack, target)) { e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS); } } }

    /**
     * Safe to call without a State; the casting focus is always cleared.
     */
    public static void cancel(ServerPlayer p) { State s = STATES.get(p); if (s != null && s.prep != null) { SkillFeedback.cancel(p, s.prep.id, "lotm.liturgy.interrupted"); s.prep = null; } CastingFocus.clear(p); }
    /**
     * Saves exertion first, then clears the focus and its light, stops gathering villagers,
     * removes every song this player sings or hears, and forgets the melee record.
     */
    public static void clear(ServerPlayer p) { cancel(p); State s = STATES.remove(p); if (s != null) { p.getPersistentData().putDouble(EXERTION, s.exertion); if (s.focus != null) { unlight(p, s.focus.blockPosition()); s.focus.discard(); } for (Gather g : s.gathering) if (g.npc.isAlive()) g.npc.getNavigation().stop(); } for (var entry : List.copyOf(SONGS.entrySet())) if (entry.getValue().owner == p || entry.getKey() == p) removeSong(entry.getKey()); MELEE.remove(p); }
    /**
     * Mirrors cast's pricing: narrow flare adds the extra cost, a pulse with a live focus costs
     * nothing, and a refrain costs the refrain price; other ids fall back.
     */
    public static double displayCost(ServerPlayer p, String id, double fallback) { State s = STATES.get(p); if (id.equals("revamp_sol_fulgor")) return RevampModules.get("revamp_sol_fulgor").cost() + (s != null && s.narrow ? RevampModules.referenceCost(8, 2D) : 0D); if (id.equals("revamp_sol_consagrar") && s != null && s.focus != null && s.focus.isAlive()) return 0D; if (id.equals("revamp_sol_hino") && SONGS.containsKey(p) && SONGS.get(p).owner == p) return RevampModules.referenceCost(9, 2D); return fallback; }
    /**
     * Breath is reported as 100 minus exertion. Up to 64 ballad notes are listed, each marked as
     * reported or not.
     */
    public static void snapshot(ServerPlayer p, com.google.gson.JsonObject out) { State s = STATES.get(p); if (s != null) { var row = new com.google.gson.JsonObject(); row.addProperty("phrase", s.hymnMode); row.addProperty("narrow", s.narrow); row.addProperty("breath", 100D - s.exertion); row.addProperty("ward", s.ward != null); row.addProperty("focus", s.focus != null && s.focus.isAlive()); out.add("liturgy", row); } if (RevampModules.acquired(PlayerService.state(p), "revamp_sol_balada")) { SunPowerState.Journal journal = SunPowerState.get(p.level()).journal(p.getUUID()); var notes = new com.google.gson.JsonArray(); for (String fact : journal.observed) { if (notes.size() >= 64) break; var row = new com.google.gson.JsonObject(); row.addProperty("fact", fact); row.addProperty("reported", journal.reported.contains(fact)); notes.add(row); } out.add("balladNotes", notes); } }
}
