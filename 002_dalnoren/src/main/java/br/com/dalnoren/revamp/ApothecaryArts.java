/*
 * Runs three apothecary skills: a timed diagnosis of a nearby creature, a timed brewing of
 * medicine at a crafting table or cauldron, and a passive herb sense that marks known plants and
 * shortens weak poison. Casting stores a Prep in the player's State, and tick either finishes it
 * once its time is reached or cancels it when the player loses permission or health. Doses start
 * healing Courses, and thrown irritant becomes a tracked Shot; tick advances and expires both.
 * Damage, logout and context changes tear this state down, and tagged visuals reloaded from disk
 * are discarded because the maps are not saved.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.ExplorationJournal;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.ExpansionSourceBlock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ApothecaryArts {
    /**
     * Persistent-data key for the last diagnosis, kept as a JSON string; readers ignore it when it
     * is longer than 8192 characters.
     */
    private static final String RECORD = "lotm_apothecary_record_v1";
    /**
     * Persistent-data key holding the time until which no new dose may be given; doseCooldown sets
     * it and the clone handler copies it to the new player.
     */
    private static final String DOSE_UNTIL = "lotm_apothecary_dose_until";
    /**
     * Boolean tag put on flask displays and thrown irritant so the join handler discards them when
     * they are reloaded from disk.
     */
    private static final String VISUAL = "lotm_apothecary_visual";
    /**
     * One timed preparation: hp is the caster's health at start, and any drop below it cancels the
     * work. subject is set only for diagnosis; station, material, workPoint, formula and quantity
     * are set only for brewing.
     */
    private record Prep(String id, long until, float hp, UUID subject, BlockPos station, BlockState material, Vec3 workPoint, int formula, int quantity) {}
    /**
     * A heal-over-time course: next is when the next heal is due, and left counts the heals still
     * to come.
     */
    private record Course(ServerPlayer source, LivingEntity subject, Level level, long next, int left) {}
    /**
     * A thrown irritant that stays valid until the time in until and within 16 blocks of origin.
     */
    private record Shot(ServerPlayer owner, Snowball body, Vec3 origin, long until) {}
    /**
     * Per-player settings and work. formula cycles 0..2, quantity toggles between 1 and 2, and
     * context is captured when the State is created so a later invalid context forces a rebuild.
     */
    private static final class State { final RevampRuntime.Context context; Prep prep; int formula; int quantity = 1; Display.ItemDisplay flask; State(ServerPlayer p) { context = RevampRuntime.Context.capture(p); } }
    /**
     * Weak keys let an entry vanish once its player or entity is garbage-collected; clear and tick
     * also remove entries explicitly.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    private static final Map<LivingEntity, Course> COURSES = new WeakHashMap<>();
    /**
     * Keyed by projectile UUID, so impact can look up a shot from the event entity; entries are
     * removed on impact, expiry and clear.
     */
    private static final Map<UUID, Shot> SHOTS = new HashMap<>();
    // Guards against re-entering the effect handler while re-applying the shortened poison
    private static boolean shortening;

    public static Set<String> ids() { return Set.of("revamp_moon_diagnostico", "revamp_moon_farmacia", "revamp_moon_herbalismo"); }
    public static void register() { NeoForge.EVENT_BUS.register(ApothecaryArts.class); }
    /**
     * A stale State, whose captured context no longer matches the player, is first cleared
     * together with the player's courses and shots, then replaced with a fresh one.
     */
    private static State state(ServerPlayer p) { State s = STATES.get(p); if (s != null && !s.context.valid(p)) { clear(p); s = null; } if (s == null) { s = new State(p); STATES.put(p, s); } return s; }
    static void say(ServerPlayer p, String k, Object... args) { p.sendSystemMessage(Component.translatable("lotm.apothecary." + k, args)); }
    /**
     * Every gate must hold, including no active spell silence; finish and tick call this again, so
     * losing any one mid-preparation cancels the work.
     */
    private static boolean permitted(ServerPlayer p, String id) { return RevampSupport.usable(p) && RevampModules.acquired(PlayerService.state(p), id) && !BodyRefuge.closed(p) && !p.isSleeping() && !RevampLaw.blocks(p, id) && !RevampTransfers.blocked(p, id) && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p); }
    /**
     * A medical ally is the player, an owned tamed animal, a MoonBond creature, or another player
     * who is allied or has given mental-power consent.
     */
    public static boolean medicalAlly(ServerPlayer p, LivingEntity e) { return e == p || (e instanceof TamableAnimal a && a.isOwnedBy(p)) || MoonBond.owned(p, e) || (e instanceof ServerPlayer q && (p.isAlliedTo(q) || MentalPowers.consent(p, q))); }
    private static LivingEntity subject(ServerPlayer p, UUID id) { if (id == null) return p; return p.level().getEntity(id) instanceof LivingEntity e ? e : null; }
    private static boolean reachable(ServerPlayer p, LivingEntity e) { return e == p || (RevampSupport.visible(p, e, 4.0D) && medicalAlly(p, e)); }
    /**
     * With the laboratory module, diagnosis also reaches enemies within 4 blocks; otherwise only
     * reachable allies qualify.
     */
    private static boolean diagnosticReach(ServerPlayer p, LivingEntity e) { return reachable(p, e) || RevampModules.acquired(PlayerService.state(p), "revamp_moon_laboratorio") && ArcaneGeometry.enemy(p, e, 4.0D); }
    public static boolean busy(ServerPlayer p) { State s = STATES.get(p); return s != null && s.prep != null; }
    /**
     * The player counts as sustaining a skill while a preparation runs or while any course or shot
     * they own is still tracked.
     */
    public static boolean sustained(ServerPlayer p) { return busy(p) || COURSES.values().stream().anyMatch(c -> c.source == p) || SHOTS.values().stream().anyMatch(s -> s.owner == p); }
    public static List<Item> inputs(int formula) { return switch (formula) { case 0 -> List.of(Items.GLASS_BOTTLE, Items.HONEYCOMB, Items.POPPY, Items.KELP); case 1 -> List.of(Items.GLASS_BOTTLE, Items.DANDELION, Items.SUGAR, Items.CHARCOAL); case 2 -> List.of(Items.GLASS_BOTTLE, Items.SPIDER_EYE, Items.RED_MUSHROOM); default -> throw new IllegalArgumentException("medicine_formula"); }; }
    public static Item medicine(int formula) { return switch (formula) { case 0 -> LotmMod.POULTICE.get(); case 1 -> LotmMod.COMMON_ANTIDOTE.get(); case 2 -> LotmMod.IRRITANT.get(); default -> throw new IllegalArgumentException("medicine_formula"); }; }
    /**
     * Quantity must be 1 or 2, and every ingredient of the formula must be held at least that many
     * times.
     */
    private static boolean inputs(ServerPlayer p, int f, int n) { return n >= 1 && n <= 2 && inputs(f).stream().allMatch(i -> ArcaneGeometry.count(p, i) >= n); }
    /**
     * Only the 36 main inventory slots are scanned; one slot must be empty or hold the same
     * medicine with space for all n. For example, a stack of 63 with a maximum of 64 passes for
     * n=1 and fails for n=2.
     */
    private static boolean room(ServerPlayer p, int f, int n) { ItemStack stack = new ItemStack(medicine(f)); for (int i = 0; i < 36; i++) { ItemStack at = p.getInventory().getItem(i); if (at.isEmpty() || ItemStack.isSameItemSameComponents(at, stack) && at.getCount() + n <= at.getMaxStackSize()) return true; } return false; }
    private static boolean station(BlockState b) { return b.is(Blocks.CRAFTING_TABLE) || b.getBlock() instanceof AbstractCauldronBlock; }
    /**
     * Each ingredient is shown as [have/need] with have capped at need. Holding 5 honeycomb for
     * quantity 2 shows "[2/2]".
     */
    private static void recipe(ServerPlayer p, int f, int quantity) { MutableComponent list = Component.empty(); for (Item item : inputs(f)) { if (!list.getSiblings().isEmpty()) list.append(Component.literal(" + ")); list.append(Component.literal("[" + Math.min(quantity, ArcaneGeometry.count(p, item)) + "/" + quantity + "] ")).append(new ItemStack(item).getHoverName()); } say(p, "recipe", new ItemStack(medicine(f)).getHoverName(), quantity, list); }

    public static boolean cast(ServerPlayer p, String id) {
        if (!ids().contains(id)) return false;
        // The herb skill is passive, so casting it is accepted and does nothing.
        if (id.equals("revamp_moon_herbalismo")) return true;
        if (!permitted(p, id) || PlayerService.channeling(p)) { RevampSupport.tell(p, "unavailable"); return true; }
        State s = state(p);
        // Sneaking with the pharmacy skill only shows the selected recipe; it is checked before
        // the cooldown, so it works while cooling down.
        if (id.equals("revamp_moon_farmacia") && p.isShiftKeyDown()) { recipe(p, s.formula, s.quantity); return true; }
        if (PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)) > 0L) { RevampSupport.tell(p, "denied", "COOLDOWN"); return true; }
        if (id.equals("revamp_moon_diagnostico")) {
            // Sneaking diagnoses the player, and a missed look within 4 blocks also falls back to
            // the player.
            LivingEntity e = p.isShiftKeyDown() ? p : RevampSupport.looked(p, 4.0D);
            if (e == null) e = p;
            if (!diagnosticReach(p, e) || !e.isAlive()) { say(p, "ally"); return true; }
            // Diagnosis takes 20 ticks. The caster's health is snapshotted so that being hurt
            // while working aborts it.
            s.prep = new Prep(id, RevampSupport.now(p) + 20L, p.getHealth(), e.getUUID(), null, null, null, 0, 0);
        } else {
            BlockHitResult hit = ArcaneGeometry.block(p, p.getLookAngle(), 4.0D);
            // The looked-at block within 4 blocks must be a crafting table or any cauldron the
            // player may use.
            if (hit.getType() != HitResult.Type.BLOCK || !station(p.level().getBlockState(hit.getBlockPos())) || !WorldService.mayUse(p, hit.getBlockPos())) { say(p, "station"); return true; }
            recipe(p, s.formula, s.quantity);
            // The recipe is printed before this check, so a missing ingredient is shown to the
            // player before the refusal.
            if (!inputs(p, s.formula, s.quantity) || !room(p, s.formula, s.quantity)) { say(p, "supplies"); return true; }
            // Brewing takes 60 ticks. The block state is saved so finish can detect a changed
            // station, and the work point is pulled 0.01 back along the hit face normal, just
            // inside the block, for the later line-of-sight test.
            s.prep = new Prep(id, RevampSupport.now(p) + 60L, p.getHealth(), null, hit.getBlockPos().immutable(), p.level().getBlockState(hit.getBlockPos()), hit.getLocation().subtract(hit.getDirection().getUnitVec3().scale(0.01D)), s.formula, s.quantity);
            // The flask model floats 0.65 above the station centre and is spun by tick while the
            // work runs.
            s.flask = visual(p, "apothecary_flask", Vec3.atCenterOf(hit.getBlockPos()).add(0,0.65,0));
        }
        SkillFeedback.begin(p, id, s.prep.id.equals("revamp_moon_farmacia") ? 60 : 20);
        return true;
    }
    /**
     * Diagnosis replays the stored record, showing its age in seconds as (now - at) / 20 and never
     * less than zero; a missing or malformed record prints nothing. Pharmacy cycles the formula
     * 0→1→2→0, or with sneak toggles the quantity between 1 and 2, then shows the recipe.
     */
    public static void secondary(ServerPlayer p, String id) { if (busy(p) || !permitted(p, id)) return; if (id.equals("revamp_moon_diagnostico")) { String raw = p.getPersistentData().getStringOr(RECORD, ""); try { if (raw.isEmpty() || raw.length() > 8192) return; JsonObject r = JsonParser.parseString(raw).getAsJsonObject(); say(p, "last_diagnosis", r.get("name").getAsString(), r.get("health").getAsFloat(), r.get("maxHealth").getAsFloat(), Math.max(0L, RevampSupport.now(p) - r.get("at").getAsLong()) / 20L); } catch (RuntimeException ignored) {} return; } if (!id.equals("revamp_moon_farmacia")) return; State s = state(p); if (p.isShiftKeyDown()) s.quantity = s.quantity == 1 ? 2 : 1; else s.formula = (s.formula + 1) % 3; recipe(p, s.formula, s.quantity); }
    private static Component conditions(List<MobEffectInstance> effects) { MutableComponent text = Component.empty(); for (MobEffectInstance effect : effects) { if (!text.getSiblings().isEmpty()) text.append(Component.literal(", ")); text.append(Component.translatable(effect.getEffect().value().getDescriptionId())).append(Component.literal(" " + (effect.getAmplifier() + 1))); } return text; }
    private static void finish(ServerPlayer p, State s) {
        Prep prep = s.prep; s.prep = null; CastingFocus.clear(p); WitchVisuals.remove(s.flask); s.flask = null;
        // The prep is cleared and its visual removed before these checks, so a failed finish
        // leaves nothing running and needs no cancel.
        if (!permitted(p, prep.id) || p.getHealth() < prep.hp) return;
        if (prep.id.equals("revamp_moon_diagnostico")) {
            LivingEntity e = subject(p, prep.subject); if (e == null || !diagnosticReach(p, e) || !e.isAlive() || !ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) return;
            // Only harmful effects are reported, at most 8 of them.
            List<MobEffectInstance> effects = e.getActiveEffects().stream().filter(f -> !f.getEffect().value().isBeneficial()).limit(8).toList();
            // The display name is cut to 96 characters, and the record stores health, poison, fire
            // and undead flags, the effect registry ids and the player's epoch, and overwrites the
            // previous record.
            JsonObject row = new JsonObject(); row.addProperty("name", e.getDisplayName().getString().substring(0, Math.min(96, e.getDisplayName().getString().length()))); row.addProperty("health", e.getHealth()); row.addProperty("maxHealth", e.getMaxHealth()); row.addProperty("at", RevampSupport.now(p)); row.addProperty("dimension", p.level().dimension().identifier().toString()); row.addProperty("poison", e.hasEffect(MobEffects.POISON)); row.addProperty("uuid", e.getUUID().toString()); row.addProperty("epoch", PlayerService.state(p).epoch()); row.addProperty("fire", e.isOnFire()); row.addProperty("undead", e.typeHolder().is(EntityTypeTags.UNDEAD)); row.add("effects", new Gson().toJsonTree(effects.stream().map(f -> BuiltInRegistries.MOB_EFFECT.getKey(f.getEffect().value()).toString()).toList())); p.getPersistentData().putString(RECORD, row.toString());
            // Suggests the poultice recipe when the subject is hurt and the antidote recipe when
            // it is poisoned; both can appear.
            say(p, "diagnosis", e.getDisplayName(), e.getHealth(), e.getMaxHealth(), effects.isEmpty() ? Component.translatable("lotm.apothecary.no_condition") : conditions(effects)); if (e.getHealth() < e.getMaxHealth()) recipe(p, 0, 1); if (e.hasEffect(MobEffects.POISON)) recipe(p, 1, 1);
        } else {
            // The player must still be within 5 blocks (squared 25) of the station centre, the
            // station's chunk loaded, its block state unchanged, and the ingredients and free room
            // still present.
            if (p.distanceToSqr(Vec3.atCenterOf(prep.station)) > 25.0D || !p.level().hasChunkAt(prep.station) || !p.level().getBlockState(prep.station).equals(prep.material) || !WorldService.mayUse(p, prep.station) || !inputs(p, prep.formula, prep.quantity) || !room(p, prep.formula, prep.quantity)) { say(p, "changed"); return; }
            // A ray from the eyes to the saved work point must either reach nothing or stop on the
            // station itself; any other block between them blocks the finish.
            BlockHitResult hit = p.level().clip(new ClipContext(p.getEyePosition(), prep.workPoint, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p)); if (hit.getType() != HitResult.Type.MISS && !hit.getBlockPos().equals(prep.station)) { say(p, "changed"); return; }
            // The skill cost is charged before the ingredients are taken. Medicine that does not
            // fit in the inventory is dropped at the player.
            if (!ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) return; for (Item item : inputs(prep.formula)) ArcaneGeometry.take(p, item, prep.quantity); ItemStack out = new ItemStack(medicine(prep.formula), prep.quantity); if (!p.getInventory().add(out)) p.drop(out, false, Prediction.SERVER_ONLY);
            say(p, "prepared", prep.quantity, new ItemStack(medicine(prep.formula)).getHoverName());
        }
        SkillFeedback.success(p, prep.id, p.position()); OccultService.sync(p, false, "");
    }

    /**
     * A dose needs the shared dose cooldown to have expired and a reachable living target.
     * Irritant (2) needs nothing more; poultice (0) needs an injured target not already on a
     * course; antidote (1) needs poison at amplifier 0.
     */
    public static boolean canDose(ServerPlayer p, int f, LivingEntity target) { return RevampSupport.usable(p) && p.getPersistentData().getLongOr(DOSE_UNTIL, 0L) <= RevampSupport.now(p) && reachable(p, target) && target.isAlive() && (f == 2 || f == 0 && target.getHealth() < target.getMaxHealth() && !COURSES.containsKey(target) || f == 1 && target.getEffect(MobEffects.POISON) != null && target.getEffect(MobEffects.POISON).getAmplifier() == 0); }
    /**
     * Sets a 160-tick dose lock and puts all three medicines on a 160-tick item cooldown, so any
     * dose blocks every other.
     */
    private static void doseCooldown(ServerPlayer p) { p.getPersistentData().putLong(DOSE_UNTIL, RevampSupport.now(p) + 160L); for (int i = 0; i < 3; i++) p.getCooldowns().addCooldown(new ItemStack(medicine(i)), 160); }
    /**
     * Irritant is refused here because it is only thrown. A poultice starts 3 heals, the first 40
     * ticks from now; an antidote removes poison at once.
     */
    public static boolean applyDose(ServerPlayer p, int f, LivingEntity target) { if (f == 2 || !canDose(p, f, target)) return false; doseCooldown(p); if (f == 0) COURSES.put(target, new Course(p, target, p.level(), RevampSupport.now(p) + 40L, 3)); else target.removeEffect(MobEffects.POISON); say(p, "administered", target.getDisplayName(), new ItemStack(medicine(f)).getHoverName()); return true; }
    /**
     * canDose is checked with the player as target, so only the cooldown and liveness gates
     * matter. The cooldown starts and one item is consumed only after the snowball has spawned;
     * the shot expires 40 ticks later.
     */
    public static void throwDose(ServerPlayer p, ItemStack stack) { if (!canDose(p, 2, p) || !(stack.getItem() instanceof ApothecaryMedicine item) || item.formula != 2) return; Snowball b = EntityTypes.SNOWBALL.create(p.level(), EntitySpawnReason.EVENT); if (b == null) return; b.setOwner(p); b.setPos(p.getEyePosition().add(p.getLookAngle().scale(0.3D))); b.setItem(stack.copyWithCount(1)); b.setDeltaMovement(p.getLookAngle().scale(1.0D)); b.getPersistentData().putBoolean(VISUAL, true); if (!p.level().addFreshEntity(b)) return; doseCooldown(p); ApothecaryMedicine.consume(stack, p, false); SHOTS.put(b.getUUID(), new Shot(p, b, p.getEyePosition(), RevampSupport.now(p) + 40L)); }
    /**
     * Any impact of a tracked shot is cancelled and the body discarded, even when no effect
     * follows. Effects land only on a living enemy that is hit while the owner is alive, the shot
     * is within 16 blocks of its origin (squared 256) and not expired: 60 ticks of weakness and 20
     * of blindness.
     */
    @SubscribeEvent public static void impact(ProjectileImpactEvent event) { Shot shot = SHOTS.remove(event.getEntity().getUUID()); if (shot == null) return; event.setCanceled(true); shot.body.discard(); Vec3 at = event.getRayTraceResult().getLocation(); if (!shot.owner.isAlive() || shot.owner.level() != shot.body.level() || RevampSupport.now(shot.owner) > shot.until || at.distanceToSqr(shot.origin) > 256.0D || !ArcaneGeometry.allowed(shot.owner, shot.origin, at)) return; if (!(event.getRayTraceResult() instanceof EntityHitResult h) || !(h.getEntity() instanceof LivingEntity e) || !e.isAlive() || e.level() != shot.owner.level() || e.isInvulnerable() || !WorldService.mayUse(shot.owner, e.blockPosition()) || !MartialPowers.enemy(shot.owner, e) || !ArcaneGeometry.ordinaryTarget(shot.owner, e)) return; e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0), shot.owner); e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 20, 0), shot.owner); SkillActions.start(shot.owner, "revamp_moon_farmacia", ActionVisual.Profile.IMPACT, "impact", at, at, 10); }

    public static void tick(ServerPlayer p) {
        State s = STATES.get(p);
        // Losing the diagnosis module clears all apothecary state; otherwise a running prep is
        // cancelled when a gate fails or health drops, finished when due, and else has its flask
        // turned 4 degrees per tick.
        if (s != null) { if (!s.context.valid(p) || !RevampModules.acquired(PlayerService.state(p), "revamp_moon_diagnostico")) { clear(p); s = null; } else if (s.prep != null) { if (!permitted(p, s.prep.id) || p.getHealth() < s.prep.hp) cancel(p); else if (RevampSupport.now(p) >= s.prep.until) finish(p, s); else if (s.flask != null) s.flask.setYRot(RevampSupport.now(p) * 4L); } }
        // A copy of the values is iterated because entries are removed or replaced during the
        // loop. Each due course heals 1 and reschedules 40 ticks later with one fewer heal left;
        // when left is 1 that heal is the last and the course is removed.
        for (Course c : List.copyOf(COURSES.values())) { if (c.source != p) continue; if (!c.subject.isAlive() || c.subject.isRemoved() || c.subject.level() != c.level || p.level() != c.level || !p.isAlive() || !WorldService.mayUse(p, c.subject.blockPosition()) || !medicalAlly(p, c.subject)) { COURSES.remove(c.subject); continue; } if (RevampSupport.now(p) < c.next) continue; float before = c.subject.getHealth(); c.subject.heal(1F); SkillFeedback.healing(p, "revamp_moon_farmacia", c.subject, c.subject.getHealth() - before); if (c.left == 1) COURSES.remove(c.subject); else COURSES.put(c.subject, new Course(p, c.subject, c.level, c.next + 40L, c.left - 1)); }
        // Shots left in flight are discarded when the owner dies or changes level, or the shot
        // passes its deadline or the 16-block range.
        for (Shot shot : List.copyOf(SHOTS.values())) if (shot.owner == p && (!p.isAlive() || shot.body.isRemoved() || shot.body.level() != p.level() || RevampSupport.now(p) >= shot.until || shot.body.position().distanceToSqr(shot.origin) > 256.0D)) { SHOTS.remove(shot.body.getUUID()); shot.body.discard(); }
        // Herb recognition runs only on ticks where now is a multiple of 40.
        if (RevampModules.acquired(PlayerService.state(p), "revamp_moon_herbalismo") && RevampSupport.usable(p) && RevampSupport.now(p) % 40L == 0L) recognize(p);
    }
    static String knownHerb(ServerPlayer p) {
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_moon_herbalismo")) return "";
        BlockHitResult hit = ArcaneGeometry.block(p, p.getLookAngle(), 8.0D); if (hit.getType() != HitResult.Type.BLOCK || !WorldService.mayUse(p, hit.getBlockPos())) return "";
        BlockState b = p.level().getBlockState(hit.getBlockPos());
        // The ingredient comes from an expansion source of kind "plant" or a resource block
        // flagged as a plant; any other block yields an empty string.
        String ingredient = b.getBlock() instanceof ExpansionSourceBlock source && source.source.kind().equals("plant") ? source.source.ingredientId() : b.getBlock() instanceof ResourceBlock resource && resource.source.plant ? resource.source.ingredient : "";
        if (ingredient.isEmpty()) return "";
        // The herb counts as known only if the exploration journal has an ingredient entry with
        // the same id, with or without the "lotm:" prefix.
        return ExplorationJournal.state(p).entries().stream().noneMatch(n -> n.kind().equals("ingredient") && (n.id().equals(ingredient) || n.id().equals("lotm:"+ingredient))) ? "" : ingredient;
    }
    /**
     * Casts the same 8-block ray as knownHerb and sends the dust particles only to this player.
     */
    private static void recognize(ServerPlayer p) { if (knownHerb(p).isEmpty()) return; BlockHitResult hit = ArcaneGeometry.block(p, p.getLookAngle(), 8.0D); Vec3 at = Vec3.atCenterOf(hit.getBlockPos()).add(0,0.2,0); p.level().sendParticles(p, new DustParticleOptions(0xB4D68A, 0.55F), false, false, at.x,at.y,at.z,3,0.15,0.1,0.15,0.0); }
    /**
     * For players with the herb module, amplifier-0 poison lasting 1200 ticks or less is rejected
     * and re-applied at 85% of its duration, at least 1: 100 ticks becomes 85 and 1200 becomes
     * 1020.
     */
    @SubscribeEvent public static void effect(MobEffectEvent.Applicable e) { if (!shortening && e.getEntity() instanceof ServerPlayer p && RevampModules.acquired(PlayerService.state(p), "revamp_moon_herbalismo")) { MobEffectInstance f = e.getEffectInstance(); if (f.is(MobEffects.POISON) && f.getAmplifier() == 0 && !f.isInfiniteDuration() && f.getDuration() <= 1200) { e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY); shortening = true; try { p.addEffect(new MobEffectInstance(f.getEffect(), Math.max(1, (int)Math.floor(f.getDuration() * 0.85D)), 0, f.isAmbient(), f.isVisible(), f.showIcon())); } finally { shortening = false; } } } }
    /**
     * Any real health damage ends a heal course on that entity and interrupts a damaged player's
     * preparation; zero-damage hits change nothing.
     */
    @SubscribeEvent public static void damaged(LivingDamageEvent.Post e) { if (e.getHealthDamage() <= 0.0F) return; COURSES.remove(e.getEntity()); if (e.getEntity() instanceof ServerPlayer p) cancel(p); }
    /**
     * Builds a small display from a witch visual, swaps the witch tag for the apothecary tag so
     * the join handler removes it after a reload, and shows a stick rendered with the lotm model
     * of the given name.
     */
    public static Display.ItemDisplay visual(ServerPlayer p, String name, Vec3 at) { Display.ItemDisplay d = WitchVisuals.create(p, "mirror", at, 0.6F, 0.6F, 0.6F); if (d != null) { d.getPersistentData().remove("lotm_witch_visual"); d.getPersistentData().putBoolean(VISUAL, true); ItemStack item = new ItemStack(Items.STICK); item.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("lotm", name)); d.getSlot(0).set(item); } return d; }
    /**
     * Unlike finish, cancellation reports an interruption through SkillFeedback.
     */
    public static void cancel(ServerPlayer p) { State s = STATES.get(p); if (s != null && s.prep != null) { String id = s.prep.id; s.prep = null; CastingFocus.clear(p); WitchVisuals.remove(s.flask); s.flask = null; SkillFeedback.cancel(p, id, "lotm.apothecary.interrupted"); } }
    /**
     * Discards every shot and course the player owns in addition to the prep and State, leaving
     * nothing for the player in any map.
     */
    public static void clear(ServerPlayer p) { cancel(p); STATES.remove(p); COURSES.entrySet().removeIf(e -> e.getValue().source == p); for (Shot s : List.copyOf(SHOTS.values())) if (s.owner == p) { s.body.discard(); SHOTS.remove(s.body.getUUID()); } }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    /**
     * On respawn or clone, the diagnosis record (if 8192 characters or fewer) and the dose lock
     * move to the new player entity, so death does not reset the dose cooldown.
     */
    @SubscribeEvent public static void cloned(PlayerEvent.Clone e) { CompoundTag old = e.getOriginal().getPersistentData(); CompoundTag next = e.getEntity().getPersistentData(); String record = old.getStringOr(RECORD, ""); if (record.length() <= 8192) next.putString(RECORD, record); next.putLong(DOSE_UNTIL, old.getLongOr(DOSE_UNTIL, 0L)); }
    /**
     * Tagged flasks and irritant projectiles have no map entry after a reload, so they are
     * discarded instead of joining the level.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e) { if (e.loadedFromDisk() && e.getEntity().getPersistentData().getBooleanOr(VISUAL, false)) { e.setCanceled(true); e.getEntity().discard(); } }
    /**
     * Exposes the stored record as "medicalRecord" only for players with the diagnosis module; an
     * oversized or unparsable record is left out.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) { if (!RevampModules.acquired(PlayerService.state(p), "revamp_moon_diagnostico")) return; String raw = p.getPersistentData().getStringOr(RECORD, ""); if (raw.length() > 8192) return; try { if (!raw.isEmpty()) out.add("medicalRecord", JsonParser.parseString(raw)); } catch (RuntimeException ignored) {} }
    private ApothecaryArts() {}
}
