/*
 * Runs a moon-themed apothecary skill set on the server. Casting the pharmacy skill starts a
 * 60-tick preparation that tick() later completes into medicine items. Doses either start a
 * scheduled healing course, remove weak poison, or throw an irritant projectile. Passive skills
 * run from tick(): they record a diagnosis of a nearby entity as JSON in persistent data and show
 * herb particles, and an event handler shortens weak poison. Per-player state, healing courses and
 * thrown shots live in static maps that tick(), the damage handler, clear() and the logout handler
 * keep in step.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public final class ApothecaryArts {
    /**
     * Persistent-data key holding the JSON row written by observe(); secondary(), snapshot() and
     * the clone handler all refuse or skip values longer than 8192 characters.
     */
    private static final String RECORD = "lotm_apothecary_record_v1";
    /**
     * Game time before which no dose may be given; doseCooldown() sets it 160 ticks ahead and the
     * clone handler carries it to the respawned player.
     */
    private static final String DOSE_UNTIL = "lotm_apothecary_dose_until";
    /**
     * Marks flask displays and thrown irritant snowballs so loaded() discards them if they are
     * ever read back from disk.
     */
    private static final String VISUAL = "lotm_apothecary_visual";

    /**
     * A pending preparation: until is the finishing game time, hp is the health at cast, and
     * formula and quantity are captured so the output matches what was selected when casting
     * began.
     */
    private record Prep(String id, long until, float hp, UUID subject, BlockPos station, BlockState material, Vec3 workPoint, int formula, int quantity) {}
    /**
     * A healing course: next is the game time of the next heal and left is how many heals remain;
     * level is compared by identity to end the course if either side changes dimension.
     */
    private record Course(ServerPlayer source, LivingEntity subject, Object level, long next, int left) {}
    private record Shot(ServerPlayer owner, Snowball body, Vec3 origin, long until) {}
    /**
     * Per-player selection and preparation; context is captured once and checked by state() and
     * tick() to drop stale state.
     */
    private static final class State {
        final RevampRuntime.Context context; Prep prep; int formula; int quantity = 1; Display.ItemDisplay flask;
        State(ServerPlayer p) { context = RevampRuntime.Context.capture(p); }
    }
    /**
     * Weak keys let a removed player object be collected, but logout still calls clear() so
     * courses and shots owned by that player go too.
     */
    private static final Map<ServerPlayer,State> STATES = new WeakHashMap<>();
    private static final Map<LivingEntity,Course> COURSES = new WeakHashMap<>();
    /**
     * Keyed by projectile UUID so impact() can find the shot from the event entity; entries leave
     * only through impact(), tick() expiry or clear().
     */
    private static final Map<UUID,Shot> SHOTS = new HashMap<>();
    /**
     * Set only while effect() re-adds a shortened poison, so the nested Applicable event for that
     * effect passes through untouched.
     */
    private static boolean shortening;

    public static Set<String> ids() { return Set.of("revamp_moon_diagnostico","revamp_moon_farmacia","revamp_moon_herbalismo"); }
    public static void register() { NeoForge.EVENT_BUS.register(ApothecaryArts.class); }

    /**
     * Lazily creates the state; when the captured context no longer matches, clear() also drops
     * the player's courses and shots before a fresh State is made.
     */
    private static State state(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && !s.context.valid(p)) { clear(p); s = null; }
        if (s == null) { s = new State(p); STATES.put(p, s); }
        return s;
    }

    static void say(ServerPlayer p, String k, Object... args) { p.sendSystemMessage(Component.translatable("lotm.apothecary." + k, args)); }
    /**
     * Every gate must pass, including a spell-silence timestamp that must not lie in the future.
     */
    private static boolean permitted(ServerPlayer p, String id) {
        return RevampSupport.usable(p) && RevampModules.acquired(PlayerService.state(p), id) && !BodyRefuge.closed(p) && !p.isSleeping()
            && !RevampLaw.blocks(p, id) && !RevampTransfers.blocked(p, id)
            && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p);
    }
    /**
     * Since && binds tighter than ||, each instanceof pattern only guards its own branch: self, an
     * owned tamed animal, a bonded entity, or an allied or consenting player.
     */
    public static boolean medicalAlly(ServerPlayer p, LivingEntity e) {
        return e == p || e instanceof TamableAnimal a && a.isOwnedBy(p) || MoonBond.owned(p, e) || e instanceof ServerPlayer q && (p.isAlliedTo(q) || MentalPowers.consent(p, q));
    }
    private static LivingEntity subject(ServerPlayer p, UUID id) {
        return id == null ? p : p.level().getEntity(id) instanceof LivingEntity e ? e : null;
    }
    /**
     * The caster always counts as reachable; anyone else must be visible within 4 blocks and be a
     * medical ally.
     */
    private static boolean reachable(ServerPlayer p, LivingEntity e) {
        return e == p || RevampSupport.visible(p, e, 4.0) && medicalAlly(p, e);
    }
    /**
     * With the laboratory module, diagnosis also reaches enemies within 4 blocks.
     */
    private static boolean diagnosticReach(ServerPlayer p, LivingEntity e) {
        return reachable(p, e) || (RevampModules.acquired(PlayerService.state(p), "revamp_moon_laboratorio")
            && ArcaneGeometry.enemy(p, e, 4.0));
    }

    public static boolean busy(ServerPlayer p) { State s = STATES.get(p); return s != null && s.prep != null; }
    /**
     * True while a preparation, a healing course or a thrown shot still belongs to this player.
     */
    public static boolean sustained(ServerPlayer p) {
        return busy(p) || COURSES.values().stream().anyMatch(c -> c.source == p)
            || SHOTS.values().stream().anyMatch(s -> s.owner == p);
    }
    /**
     * Formulas are 0, 1 and 2; any other index throws, as does medicine().
     */
    public static List<Item> inputs(int formula) {
        return switch (formula) {
            case 0 -> List.of(Items.GLASS_BOTTLE, Items.HONEYCOMB, Items.POPPY, Items.KELP);
            case 1 -> List.of(Items.GLASS_BOTTLE, Items.DANDELION, Items.SUGAR, Items.CHARCOAL);
            case 2 -> List.of(Items.GLASS_BOTTLE, Items.SPIDER_EYE, Items.RED_MUSHROOM);
            default -> throw new IllegalArgumentException("medicine_formula");
        };
    }
    public static Item medicine(int formula) {
        return switch (formula) {
            case 0 -> LotmMod.POULTICE.get(); case 1 -> LotmMod.COMMON_ANTIDOTE.get(); case 2 -> LotmMod.IRRITANT.get();
            default -> throw new IllegalArgumentException("medicine_formula");
        };
    }
    /**
     * Requires a quantity of 1 or 2 and at least that many of every listed input; for formula 2
     * and quantity 2 that means two each of bottle, spider eye and red mushroom.
     */
    private static boolean inputs(ServerPlayer p, int f, int n) {
        return n >= 1 && n <= 2 && inputs(f).stream().allMatch(i -> ArcaneGeometry.count(p, i) >= n);
    }
    /**
     * Scans slots 0 to 35 and accepts the first empty slot or a matching stack with space for n; a
     * 63-item stack with max 64 fails for n = 2 because 65 > 64.
     */
    private static boolean room(ServerPlayer p, int f, int n) {
        ItemStack stack = new ItemStack(medicine(f));
        for (int i = 0; i < 36; i++) { ItemStack at = p.getInventory().getItem(i);
            if (at.isEmpty() || ItemStack.isSameItemSameComponents(at, stack) && at.getCount() + n <= at.getMaxStackSize()) return true;
        }
        return false;
    }
    private static boolean station(BlockState b) { return b.is(Blocks.CRAFTING_TABLE) || b.getBlock() instanceof AbstractCauldronBlock; }
    private static void recipe(ServerPlayer p, int f, int quantity) {
        say(p, "spiritual_recipe", quantity, new ItemStack(medicine(f)).getHoverName());
    }

    /**
     * Returns true whenever the id is one of the three skills, even when nothing happens, so
     * callers treat it as handled; the diagnosis and herbalism skills act only through tick().
     * Only the pharmacy skill gets past the first line, so its preparation ends 60 ticks after the
     * cast, matching the feedback duration.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!ids().contains(id)) return false; if (id.equals("revamp_moon_herbalismo") || id.equals("revamp_moon_diagnostico")) return true;
        if (!permitted(p, id) || PlayerService.channeling(p)) { RevampSupport.tell(p, "unavailable"); return true; }
        State s = state(p);
        if (id.equals("revamp_moon_farmacia") && p.isShiftKeyDown()) { recipe(p, s.formula, s.quantity); return true; }
        if (PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)) > 0L) { RevampSupport.tell(p, "denied", "COOLDOWN"); return true; }
        if (!room(p, s.formula, s.quantity)) { say(p, "inventory_full"); return true; }
        s.prep = new Prep(id, RevampSupport.now(p)+60L, p.getHealth(), null, null, null, null, s.formula, s.quantity);
        s.flask = visual(p, "apothecary_flask", p.position().add(0,1.1,0));
        SkillFeedback.begin(p, id, s.prep.id.equals("revamp_moon_farmacia") ? 60 : 20); return true;
    }

    /**
     * Does nothing during a preparation, so the formula and quantity cannot change while one is
     * pending.
     */
    public static void secondary(ServerPlayer p, String id) {
        if (busy(p) || !permitted(p, id)) return;
        if (id.equals("revamp_moon_diagnostico")) {
            String raw = p.getPersistentData().getStringOr(RECORD, "");
            // The age shown is (now - at) / 20 seconds, clamped at zero: at = 1000 and now = 1300
            // gives 15. Bad JSON or missing fields throw a RuntimeException, which is swallowed.
            try { if (raw.isEmpty() || raw.length() > 8192) return;
                JsonObject r = JsonParser.parseString(raw).getAsJsonObject();
                say(p, "last_diagnosis", r.get("name").getAsString(), r.get("health").getAsFloat(), r.get("maxHealth").getAsFloat(), Math.max(0L, RevampSupport.now(p)-r.get("at").getAsLong())/20L);
            } catch (RuntimeException ignored) {} return;
        } if (!id.equals("revamp_moon_farmacia")) return;
        State s = state(p);
        // Sneaking toggles quantity between 1 and 2; otherwise the formula cycles 0, 1, 2, 0, and
        // either way the new selection is echoed.
        if (p.isShiftKeyDown()) s.quantity = s.quantity == 1 ? 2 : 1;
        else s.formula = (s.formula + 1) % 3; recipe(p, s.formula, s.quantity);
    }

    /**
     * A comma is only added once the text has siblings, so the first effect has none; levels are
     * shown one-based, so amplifier 0 prints as 1.
     */
    private static Component conditions(List<MobEffectInstance> effects) {
        MutableComponent text = Component.empty();
        for (MobEffectInstance effect : effects) {
            if (!text.getSiblings().isEmpty()) text.append(Component.literal(", "));
            text.append(Component.translatable(effect.getEffect().value().getDescriptionId()))
                .append(Component.literal(" " + (effect.getAmplifier()+1)));
        }
        return text;
    }
    /**
     * Keeps at most eight harmful effects and truncates the name to 96 characters, then overwrites
     * the single stored record.
     */
    private static void observe(ServerPlayer p, LivingEntity e) {
        List<MobEffectInstance> effects = e.getActiveEffects().stream().filter(f -> !f.getEffect().value().isBeneficial()).limit(8).toList();
        var row = new com.google.gson.JsonObject(); String name = e.getDisplayName().getString(); row.addProperty("name", name.substring(0, Math.min(96, name.length())));
        row.addProperty("health", e.getHealth()); row.addProperty("maxHealth", e.getMaxHealth()); row.addProperty("at", RevampSupport.now(p));
        row.addProperty("dimension", p.level().dimension().identifier().toString()); row.addProperty("poison", e.hasEffect(MobEffects.POISON));
        row.addProperty("uuid", e.getUUID().toString()); row.addProperty("epoch", PlayerService.state(p).epoch());
        row.addProperty("fire", e.isOnFire()); row.addProperty("undead", e.typeHolder().is(net.minecraft.tags.EntityTypeTags.UNDEAD));
        row.add("effects", new com.google.gson.Gson().toJsonTree(effects.stream().map(f -> BuiltInRegistries.MOB_EFFECT.getKey(f.getEffect().value()).toString()).toList()));
        p.getPersistentData().putString(RECORD, row.toString());
    }

    /**
     * Prep and flask are cleared before any check, so every early return leaves the player idle.
     * Permission, health and space are checked again, and cost is charged last so a refusal spends
     * nothing.
     */
    private static void finish(ServerPlayer p, State s) {
        Prep a = s.prep; s.prep = null; CastingFocus.clear(p); WitchVisuals.remove(s.flask); s.flask = null;
        if (!permitted(p, a.id) || p.getHealth() < a.hp) return;
        if (!room(p, a.formula, a.quantity)) { say(p, "inventory_full"); return; }
        if (!ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost())) return;
        ItemStack out = new ItemStack(medicine(a.formula), a.quantity);
        // If add() cannot place the stack, it is dropped at the player instead of being lost.
        if (!p.getInventory().add(out)) p.drop(out, false, net.minecraft.util.Prediction.SERVER_ONLY);
        p.containerMenu.broadcastChanges();
        say(p, "prepared", a.quantity, new ItemStack(medicine(a.formula)).getHoverName());
        SkillFeedback.success(p, a.id, p.position()); OccultService.sync(p, false, "");
    }

    /**
     * After the shared checks, formula 2 is always allowed. Formula 0 needs missing health and no
     * running course. Formula 1 only treats level-one poison, amplifier 0.
     */
    public static boolean canDose(ServerPlayer p, int f, LivingEntity target) {
        if (!RevampSupport.usable(p) || p.getPersistentData().getLongOr(DOSE_UNTIL, 0L) > RevampSupport.now(p)
            || !reachable(p, target) || !target.isAlive()) return false;
        return f == 2 || (f == 0 && target.getHealth() < target.getMaxHealth() && !COURSES.containsKey(target))
            || (f == 1 && target.getEffect(MobEffects.POISON) != null && target.getEffect(MobEffects.POISON).getAmplifier() == 0);
    }
    /**
     * One 160-tick cooldown covers all three medicines, both as a timestamp and as item cooldowns.
     */
    private static void doseCooldown(ServerPlayer p) {
        p.getPersistentData().putLong(DOSE_UNTIL, RevampSupport.now(p) + 160);
        for (int i = 0; i < 3; i++) p.getCooldowns().addCooldown(new ItemStack(medicine(i)), 160);
    }
    /**
     * Formula 2 is refused here because it is thrown instead. Formula 0 heals 1 health at now+40,
     * +80 and +120 through tick().
     */
    public static boolean applyDose(ServerPlayer p, int f, LivingEntity target) {
        if (f == 2 || !canDose(p, f, target)) return false; doseCooldown(p);
        if (f == 0) COURSES.put(target, new Course(p, target, p.level(), RevampSupport.now(p)+40, 3));
        else target.removeEffect(MobEffects.POISON);
        say(p, "administered", target.getDisplayName(), new ItemStack(medicine(f)).getHoverName());
        return true;
    }
    /**
     * Passing the player as target makes reachable() true, so only usability, the dose cooldown
     * and formula 2 matter. Cooldown and consumption happen only after the snowball spawns.
     */
    public static void throwDose(ServerPlayer p, ItemStack stack) {
        if (!canDose(p, 2, p) || !(stack.getItem() instanceof ApothecaryMedicine item) || item.formula != 2) return;
        Snowball b = EntityTypes.SNOWBALL.create(p.level(), net.minecraft.world.entity.EntitySpawnReason.EVENT); if (b == null) return;
        b.setOwner(p); b.setPos(p.getEyePosition().add(p.getLookAngle().scale(0.3))); b.setItem(stack.copyWithCount(1));
        b.setDeltaMovement(p.getLookAngle().scale(1.0)); b.getPersistentData().putBoolean(VISUAL, true);
        if (!p.level().addFreshEntity(b)) return; doseCooldown(p); ApothecaryMedicine.consume(stack, p, false);
        SHOTS.put(b.getUUID(), new Shot(p, b, p.getEyePosition(), RevampSupport.now(p)+40));
    }
    @SubscribeEvent public static void impact(ProjectileImpactEvent event) {
        // Removing the shot first means each projectile resolves once; the vanilla impact is
        // cancelled and the snowball discarded.
        Shot shot = SHOTS.remove(event.getEntity().getUUID()); if (shot == null) return; event.setCanceled(true); shot.body.discard();
        // 256 is the squared range, so hits more than 16 blocks from the throw point, or after the
        // 40-tick window, do nothing.
        Vec3 at = event.getRayTraceResult().getLocation(); if (!shot.owner.isAlive() || shot.owner.level() != shot.body.level() || RevampSupport.now(shot.owner) > shot.until || at.distanceToSqr(shot.origin) > 256 || !ArcaneGeometry.allowed(shot.owner, shot.origin, at)) return;
        if (event.getRayTraceResult() instanceof EntityHitResult h && h.getEntity() instanceof LivingEntity e && e.isAlive() && e.level() == shot.owner.level() && !e.isInvulnerable() && WorldService.mayUse(shot.owner, e.blockPosition()) && MartialPowers.enemy(shot.owner, e) && ArcaneGeometry.ordinaryTarget(shot.owner, e)) {
            // A valid enemy hit gets 60 ticks of weakness and 20 of blindness, credited to the
            // thrower.
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0), shot.owner); e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 20, 0), shot.owner); SkillActions.start(shot.owner, "revamp_moon_farmacia", ActionVisual.Profile.IMPACT, "impact", at, at, 10);
        }
    }

    public static void tick(ServerPlayer p) {
        State s = STATES.get(p);
        // Losing the diagnosis module drops the whole state, cancelling any preparation.
        if (s != null) { if (!s.context.valid(p) || !RevampModules.acquired(PlayerService.state(p), "revamp_moon_diagnostico")) { clear(p); s = null; }
            else if (s.prep != null) { if (!permitted(p, s.prep.id) || p.getHealth() < s.prep.hp) cancel(p);
                else if (RevampSupport.now(p) >= s.prep.until) finish(p, s);
                else if (s.flask != null) { s.flask.setPos(p.position().add(0, 1.1, 0)); s.flask.setYRot(RevampSupport.now(p)*4); } }
        }
        // Iterates a copy because the loop removes and replaces entries. The course ends if the
        // subject dies or changes level, the source dies or leaves, or the area or alliance is
        // lost.
        for (Course c : List.copyOf(COURSES.values())) if (c.source == p) { if (!c.subject.isAlive() || c.subject.isRemoved() || c.subject.level() != c.level
            || p.level() != c.level || !p.isAlive() || !WorldService.mayUse(p, c.subject.blockPosition()) || !medicalAlly(p, c.subject)) COURSES.remove(c.subject);
            else if (RevampSupport.now(p) >= c.next) { float before = c.subject.getHealth(); c.subject.heal(1); SkillFeedback.healing(p, "revamp_moon_farmacia", c.subject, c.subject.getHealth()-before);
                // The course is replaced with next moved 40 ticks later and one fewer heal; left
                // == 1 removes it after the last heal.
                if (c.left == 1) COURSES.remove(c.subject); else COURSES.put(c.subject, new Course(p, c.subject, c.level, c.next+40, c.left-1)); } }
        // Shots owned by this player are discarded once the owner dies, the body leaves or changes
        // level, 40 ticks pass, or it travels beyond 16 blocks.
        for (Shot shot : List.copyOf(SHOTS.values())) if (shot.owner == p && (!p.isAlive() || shot.body.isRemoved() || shot.body.level() != p.level()
            || RevampSupport.now(p) >= shot.until || shot.body.position().distanceToSqr(shot.origin) > 256)) { SHOTS.remove(shot.body.getUUID()); shot.body.discard(); }
        // Once per second the looked-at entity within 4 blocks is diagnosed if reachable;
        // otherwise the player diagnoses themselves.
        if (RevampSupport.now(p) % 20 == 0 && permitted(p, "revamp_moon_diagnostico")) { LivingEntity e = RevampSupport.looked(p, 4); if (e == null || !diagnosticReach(p, e) || !e.isAlive()) e = p; observe(p, e); }
        // Every 40 ticks, herbalists see particles on a recognized plant.
        if (RevampModules.acquired(PlayerService.state(p), "revamp_moon_herbalismo") && RevampSupport.usable(p) && RevampSupport.now(p) % 40 == 0) recognize(p);
    }

    /**
     * Returns an ingredient id only for a plant source the player has logged as an ingredient. The
     * journal id may be bare or carry the "lotm:" prefix. Otherwise it returns an empty string.
     */
    static String knownHerb(ServerPlayer p) {
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_moon_herbalismo")) return "";
        BlockHitResult hit = ArcaneGeometry.block(p, p.getLookAngle(), 8);
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK || !WorldService.mayUse(p, hit.getBlockPos())) return "";
        BlockState b = p.level().getBlockState(hit.getBlockPos());
        String ingredient = b.getBlock() instanceof ExpansionSourceBlock source && source.source.kind().equals("plant") ? source.source.ingredientId()
            : b.getBlock() instanceof ResourceBlock resource && resource.source.plant ? resource.source.ingredient : "";
        if (ingredient.isEmpty()) return "";
        if (ExplorationJournal.state(p).entries().stream().noneMatch(n -> n.kind().equals("ingredient")
            && (n.id().equals(ingredient) || n.id().equals("lotm:" + ingredient)))) return "";
        return ingredient;
    }
    /**
     * Repeats the same 8-block ray as knownHerb(); the three dust particles are sent only to this
     * player, 0.2 above the block centre.
     */
    private static void recognize(ServerPlayer p) {
        if (knownHerb(p).isEmpty()) return; BlockHitResult hit = ArcaneGeometry.block(p, p.getLookAngle(), 8);
        Vec3 at = Vec3.atCenterOf(hit.getBlockPos()).add(0, 0.20, 0);
        p.level().sendParticles(p, new DustParticleOptions(0xB4D68A, 0.55F), false, false, at.x, at.y, at.z, 3, 0.15, 0.10, 0.15, 0);
    }
    // Weak poison is re-applied with a shorter duration; the flag keeps the re-applied effect from being intercepted again.
    @SubscribeEvent public static void effect(MobEffectEvent.Applicable e) {
        // Only the herbalism module's owner is affected, and only for amplifier-0 poison of finite
        // duration up to 1200 ticks.
        if (shortening || !(e.getEntity() instanceof ServerPlayer p) || !RevampModules.acquired(PlayerService.state(p), "revamp_moon_herbalismo")) return;
        MobEffectInstance f = e.getEffectInstance();
        if (!f.is(MobEffects.POISON) || f.getAmplifier() != 0 || f.isInfiniteDuration() || f.getDuration() > 1200) return;
        e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY); shortening = true;
        // Duration becomes floor(duration × 0.85), at least 1: 600 ticks becomes 510, and 1 tick
        // stays 1.
        try { p.addEffect(new MobEffectInstance(f.getEffect(), Math.max(1, (int) Math.floor(f.getDuration()*0.85D)), 0, f.isAmbient(), f.isVisible(), f.showIcon())); } finally { shortening = false; }
    }
    @SubscribeEvent public static void damaged(LivingDamageEvent.Post e) {
        // Any real health loss ends a healing course on the hurt entity and, for a player, cancels
        // their preparation.
        if (e.getHealthDamage() <= 0) return; COURSES.remove(e.getEntity()); if (e.getEntity() instanceof ServerPlayer p) cancel(p);
    }

    /**
     * The witch-visual tag is swapped for VISUAL so this class's loaded() handler owns cleanup.
     * The item model is replaced by the named one.
     */
    public static Display.ItemDisplay visual(ServerPlayer p, String name, Vec3 at) {
        Display.ItemDisplay d = WitchVisuals.create(p, "mirror", at, 0.6f, 0.6f, 0.6f);
        if (d != null) { d.getPersistentData().remove("lotm_witch_visual"); d.getPersistentData().putBoolean(VISUAL, true);
            ItemStack item = new ItemStack(Items.STICK); item.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("lotm", name)); d.getSlot(0).set(item);
        } return d;
    }
    /**
     * A no-op without a pending preparation; otherwise it clears focus and flask and reports the
     * interruption.
     */
    public static void cancel(ServerPlayer p) {
        State s = STATES.get(p); if (s == null || s.prep == null) return; String id = s.prep.id; s.prep = null; CastingFocus.clear(p);
        WitchVisuals.remove(s.flask); s.flask = null; SkillFeedback.cancel(p, id, "lotm.apothecary.interrupted");
    }
    /**
     * Also removes courses and shots this player started, discarding the projectiles.
     */
    public static void clear(ServerPlayer p) {
        cancel(p); STATES.remove(p); COURSES.entrySet().removeIf(e -> e.getValue().source == p);
        for (Shot s : List.copyOf(SHOTS.values())) if (s.owner == p) { s.body.discard(); SHOTS.remove(s.body.getUUID()); }
    }
    @SubscribeEvent public static void logout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    /**
     * Copies the record and dose cooldown so respawning neither loses the diagnosis nor resets the
     * cooldown.
     */
    @SubscribeEvent public static void cloned(net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone e) {
        CompoundTag old = e.getOriginal().getPersistentData(), next = e.getEntity().getPersistentData();
        String record = old.getStringOr(RECORD, ""); if (record.length() <= 8192) next.putString(RECORD, record);
        next.putLong(DOSE_UNTIL, old.getLongOr(DOSE_UNTIL, 0L));
    }
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e) {
        // Flagged flasks and snowballs are only meant to exist during play, so copies loaded from
        // disk are cancelled and discarded.
        if (e.loadedFromDisk() && e.getEntity().getPersistentData().getBooleanOr(VISUAL, false)) { e.setCanceled(true); e.getEntity().discard(); }
    }
    /**
     * Adds the parsed record for diagnosis holders; an oversized or malformed record is silently
     * omitted.
     */
    public static void snapshot(ServerPlayer p, com.google.gson.JsonObject out) {
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_moon_diagnostico")) return;
        String raw = p.getPersistentData().getStringOr(RECORD, ""); if (raw.length() > 8192) return;
        try { if (!raw.isEmpty()) out.add("medicalRecord", JsonParser.parseString(raw)); } catch (RuntimeException ignored) {}
    }

    private ApothecaryArts() {}
}
