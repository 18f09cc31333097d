/*
 * Runs four whisper abilities per player: reading aimed targets, praying at a potion altar, and
 * sealing the senses. The ability ids come from ids(). Other code drives it through cast(),
 * secondary(), tick() each server tick, and the describe()/snapshot() reports. Each aimed mob,
 * resource node or altar becomes a Source whose SHA-256 fingerprint of visible state lets tick()
 * detect changes and archive clue text through WhisperArchive. A prayer lasts 100 ticks and then
 * either raises a Ward that halves strain near the altar or points to the nearest matching
 * resource anchor. Per-player State sits in weak maps and is dropped whenever its captured context
 * stops being valid.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.GameplayRules;
import br.com.dalnoren.occult.LossOfControl;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.ExplorationJournal;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.ResourceEntity;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.expansion.ExpansionSourceBlock;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;
import br.com.dalnoren.world.expansion.ExpansionState;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Static-only holder: every piece of per-player data lives in STATES and KNOWN, and NeoForge event
 * handlers are registered on the class itself.
 */
public final class WhisperArts {
    /**
     * Persistent-data flag set on every display and interaction entity spawned here, so loaded()
     * can discard them when a saved chunk brings them back.
     */
    private static final String VISUAL = "lotm_whisper_visual";
    /**
     * kind 0 is a resource node, 1 a potion altar, 2 a living entity. entity is set only for kind
     * 2 and block only for kinds 0 and 1. identity stays the same for one target, while
     * fingerprint changes with its observable state. risk is 2 for anomaly sources and corrupted
     * wild beyonders, otherwise 1.
     */
    private record Source(String identity, String fingerprint, UUID entity, BlockPos block, int kind, String material, Catalog.Recipe recipe, double risk) {}
    /**
     * mode 0 asks for a ward and mode 1 for guidance. sample is an ingredient path or "" for any
     * known one. until is the tick the prayer completes. origin is the altar block entity at cast
     * time, compared by identity to notice replacement.
     */
    private record Prayer(BlockPos altar, String book, int mode, String sample, long until, PotionAltarEntity origin) {}
    /**
     * Listening session state. snapshot() reports its remaining time as depth*40 minus elapsed
     * ticks, e.g. depth 2 begun 30 ticks ago leaves 50.
     */
    private static final class Listening {
        final Source source;
        final int depth;
        final long began;
        long paid;
        int stage;
        int beat;
        Display.ItemDisplay seal;
        Listening(ServerPlayer p, Source source, int depth) {
            this.source = source;
            this.depth = depth;
            began = paid = RevampSupport.now(p);
            // visual() may return null. remove() accepts null, so a missing seal is harmless at
            // teardown.
            seal = WhisperArts.visual(p, "ear", WhisperArts.point(p, source), .55F);
        }
    }
    /**
     * Ward lasts 1200 ticks from creation and is anchored to one altar and its block entity
     * instance. handle is the interaction entity that hit() watches for attacks.
     */
    private static final class Ward {
        final BlockPos altar;
        final PotionAltarEntity origin;
        final long until;
        final Interaction handle;
        final Display.ItemDisplay seal;
        Ward(ServerPlayer p, BlockPos altar) {
            this.altar = altar;
            // The cast relies on finishPrayer() having just confirmed that the block entity here
            // is the prayer's PotionAltarEntity.
            origin = (PotionAltarEntity) p.level().getBlockEntity(altar);
            until = RevampSupport.now(p) + 1200L;
            Vec3 at = Vec3.atCenterOf(altar).add(0, .8, 0);
            handle = NightmareVisuals.handle(p, at.add(0, -.2, 0), .5F, .5F);
            if (handle != null) {
                // Replaces the lotm_night_visual key with VISUAL, so reload cleanup of this entity
                // goes through this class's loaded() flag.
                handle.getPersistentData().remove("lotm_night_visual");
                handle.getPersistentData().putBoolean(VISUAL, true);
            }
            seal = WhisperArts.visual(p, "focus", at, .6F);
        }
        void remove() {
            WhisperArts.remove(handle);
            WhisperArts.remove(seal);
        }
    }
    /**
     * Per-player state. depth cycles 1 to 3 and prayerMode toggles 0/1. sealedUntil keeps sense
     * off until that tick, and archiveFailureUntil pauses archive writes after an IO error.
     * context is captured once and checked by state(), tick() and warded().
     */
    private static final class State {
        final RevampRuntime.Context context;
        boolean sense;
        long sensePaid;
        long sealedUntil;
        int depth = 1;
        int prayerMode;
        Listening listening;
        Prayer prayer;
        Ward ward;
        Source observed;
        BlockPos guidance;
        long observedAt;
        long archiveFailureUntil;
        State(ServerPlayer p) {
            context = RevampRuntime.Context.capture(p);
        }
    }
    /**
     * WeakHashMap keyed by the player object, so entries do not pin discarded players. It is
     * unsynchronized, so concurrent access from several threads is not supported.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Cache of ingredient ids proven known per player. It only grows until clear(); negative
     * answers are never cached.
     */
    private static final Map<ServerPlayer, Set<String>> KNOWN = new WeakHashMap<>();
    public static Set<String> ids() {
        return Set.of("revamp_hanged_man_segredo", "revamp_hanged_man_suplica", "revamp_hanged_man_escuta", "revamp_hanged_man_fechar");
    }
    public static void register() {
        NeoForge.EVENT_BUS.register(WhisperArts.class);
    }
    private static net.minecraft.network.chat.Component tr(String key, Object... args) {
        return net.minecraft.network.chat.Component.translatable("lotm.whisper." + key, args);
    }
    private static void say(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(tr(key, args));
    }
    /**
     * Returns the live entry, or creates one. A stale context first runs clear(), which also wipes
     * KNOWN and the archive, before a fresh State is built.
     */
    private static State state(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && !s.context.valid(p)) { clear(p); s = null; }
        if (s == null) { s = new State(p); STATES.put(p, s); }
        return s;
    }
    public static boolean busy(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && (s.listening != null || s.prayer != null);
    }
    /**
     * Also true while a Ward object exists even if warded() currently fails. tick() removes such
     * wards on its next pass.
     */
    public static boolean sustained(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && (busy(p) || s.sense || s.ward != null);
    }
    /**
     * Gate for every effect. A missing silence key reads as 0, which never blocks because 0 is not
     * after the current tick.
     */
    private static boolean permitted(ServerPlayer p, String id) {
        return RevampSupport.usable(p) && RevampModules.acquired(PlayerService.state(p), id) && !RevampTransfers.blocked(p, id)
            && !RevampLaw.blocks(p, id) && !p.isSleeping() && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p);
    }
    /**
     * Hex SHA-256 of the UTF-8 text, always 64 characters, used only for equality checks. Every
     * Java platform must provide SHA-256, so the catch path cannot run in practice.
     */
    private static String digest(String text) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
    /**
     * Unknown catalog ingredients are never known. Otherwise it counts as known if held in either
     * hand, present in the inventory, or recorded in the journal as kind "ingredient" with a bare
     * or "lotm:"-prefixed id. Only positive results are cached.
     */
    private static boolean known(ServerPlayer p, String material) {
        if (Catalog.INSTANCE.ingredient(material) == null) return false;
        Set<String> known = KNOWN.computeIfAbsent(p, __ -> new HashSet<>());
        if (known.contains(material)) return true;
        if (p.getMainHandItem().is(LotmMod.item(material)) || p.getOffhandItem().is(LotmMod.item(material)) || ArcaneGeometry.count(p, LotmMod.item(material)) > 0
            || ExplorationJournal.state(p).entries().stream().anyMatch(n -> n.kind().equals("ingredient") && (n.id().equals(material) || n.id().equals("lotm:" + material)))) {
            known.add(material);
            return true;
        }
        return false;
    }
    /**
     * Returns true when the entity must stay hidden: players, entities not visible within 20
     * blocks, non-spiritual ones, and active anti-divination. Ranked mobs are also hidden when
     * their sequence number is below the player's. A player at 9 cannot read a sequence-7 mob but
     * can read one at 9.
     */
    private static boolean conceal(ServerPlayer p, LivingEntity e) {
        if (e instanceof Player || !RevampSupport.visible(p, e, 20) || !OccultService.spiritual(e)
            || e.getPersistentData().getLongOr("lotm_anti_divination_until", 0L) > RevampSupport.now(p)) return true;
        return e instanceof net.minecraft.world.entity.Mob m && BeyonderActors.ranked(m)
            && BeyonderActors.sequence(m) < PlayerService.state(p).currentSequence().level();
    }
    /**
     * Fails on null, unloaded chunks, denied positions, or distance beyond range (squared
     * comparison). Then it ray-casts from the eyes to the block centre on outline shapes, ignoring
     * fluids. It passes if nothing blocks the ray or the first hit is the block itself.
     */
    private static boolean seenBlock(ServerPlayer p, BlockPos pos, double range) {
        if (pos == null || !p.level().hasChunkAt(pos) || !WorldService.mayUse(p, pos) || p.distanceToSqr(Vec3.atCenterOf(pos)) > range * range) return false;
        Vec3 at = Vec3.atCenterOf(pos);
        var hit = p.level().clip(new ClipContext(p.getEyePosition(), at, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS || hit.getBlockPos().equals(pos);
    }
    /**
     * Builds a Source only for readable block entities. Nodes require mining rights and a known
     * ingredient; altars require the player to know the candidate recipe's book.
     */
    private static Source blockSource(ServerPlayer p, BlockPos pos) {
        if (!seenBlock(p, pos, 20)) return null;
        var blockEntity = p.level().getBlockEntity(pos);
        // Dimension id plus packed position, so the same block keeps its identity across reads.
        String identity = p.level().dimension().identifier() + ":" + pos.asLong();
        if (blockEntity instanceof ExpansionSourceEntity n) {
            if (!n.mayMine(p) || !known(p, n.source().ingredientId())) return null;
            // The fingerprint changes when the node's cycle advances or when it crosses the
            // renewal age, which makes tick() re-announce harvestable readiness.
            return new Source(identity, digest(n.sourceId() + ":" + n.cycle() + ":" + (n.age() >= n.source().renewalTicks())), null, pos.immutable(), 0,
                n.source().ingredientId(), null, n.source().kind().equals("anomaly") ? 2 : 1);
        }
        if (blockEntity instanceof ResourceEntity legacy && p.level().getBlockState(pos).getBlock() instanceof ResourceBlock block) {
            if (!legacy.mayMine(p) || !known(p, block.source.ingredient)) return null;
            return new Source(identity, digest(legacy.sourceId() + ":" + legacy.cycle() + ":" + (legacy.age() >= block.source.renewal)), null, pos.immutable(), 0,
                block.source.ingredient, null, 1);
        }
        if (blockEntity instanceof PotionAltarEntity altar) {
            Catalog.Recipe recipe = altar.candidate();
            if (recipe == null || !PlayerService.state(p).knownBooks().contains(recipe.bookItemId())) return null;
            StringBuilder input = new StringBuilder(recipe.id());
            // Slots 0 to 5 each add item, count and component hash, and the busy flag is appended.
            // Any slot edit or the start of brewing yields a new fingerprint.
            for (int i = 0; i < 6; i++) {
                var stack = altar.getItem(i);
                input.append('|').append(stack.getItem()).append(':').append(stack.getCount()).append(':').append(stack.getComponents().hashCode());
            }
            input.append(':').append(altar.busy());
            return new Source(identity, digest(input.toString()), null, pos.immutable(), 1, "", recipe, 1);
        }
        return null;
    }
    private static Source mobSource(ServerPlayer p, LivingEntity e) {
        if (conceal(p, e)) return null;
        // Health is rounded up, so 19.2 and 19.9 both give 20 and only crossing a whole point
        // changes the digest. Mobs also add their target's UUID and the lotm_wild_power_cast tag.
        String fingerprint = e.getUUID() + ":" + (int) Math.ceil(e.getHealth()) + ":" + e.getArmorValue();
        if (e instanceof net.minecraft.world.entity.Mob m)
            fingerprint += ":" + (m.getTarget() == null ? "" : m.getTarget().getUUID()) + ":" + m.getPersistentData().getStringOr("lotm_wild_power_cast", "");
        return new Source(e.getUUID().toString(), digest(fingerprint), e.getUUID(), null, 2, "", null, e instanceof WildBeyonderEntity b && b.corrupted() ? 2 : 1);
    }
    /**
     * A looked-at living entity wins over a block, and both are searched within 20 blocks.
     */
    private static Source aimed(ServerPlayer p) {
        LivingEntity mob = RevampSupport.looked(p, 20);
        if (mob != null) return mobSource(p, mob);
        var hit = ArcaneGeometry.block(p, p.getLookAngle(), 20);
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK ? blockSource(p, hit.getBlockPos()) : null;
    }
    /**
     * Re-reads a stored Source from the live world. Returns null if the entity is gone, now
     * concealed, or the block is no longer readable.
     */
    private static Source current(ServerPlayer p, Source source) {
        return source.entity != null ? p.level().getEntity(source.entity) instanceof LivingEntity e ? mobSource(p, e) : null : blockSource(p, source.block);
    }
    /**
     * Entities use their bounding-box centre. Blocks use a point 0.6 above the block centre.
     */
    private static Vec3 point(ServerPlayer p, Source source) {
        if (source.entity != null && p.level().getEntity(source.entity) instanceof LivingEntity e) return e.getBoundingBox().getCenter();
        return Vec3.atCenterOf(source.block).add(0, .6, 0);
    }
    private static net.minecraft.network.chat.Component itemName(String id) {
        return new ItemStack(LotmMod.item(id)).getHoverName();
    }
    /**
     * Seconds until renewal, rounded up: renewal 200 and age 181 leave 19 ticks, and (19+19)/20
     * gives 1. It is clamped at 0 once ready, and other block entities return 0.
     */
    private static int remaining(ServerPlayer p, Source src) {
        var blockEntity = p.level().getBlockEntity(src.block);
        if (blockEntity instanceof ExpansionSourceEntity n) return Math.max(0, (n.source().renewalTicks() - n.age() + 19) / 20);
        if (blockEntity instanceof ResourceEntity legacy && p.level().getBlockState(src.block).getBlock() instanceof ResourceBlock block)
            return Math.max(0, (block.source.renewal - legacy.age() + 19) / 20);
        return 0;
    }
    /**
     * Stage 1 identifies the target, stage 2 gives its state, and any other stage gives deeper
     * information. The caller must pass a Source that current() would still accept.
     */
    private static net.minecraft.network.chat.Component clue(ServerPlayer p, Source src, int stage) {
        if (src.kind == 0) {
            Catalog.Ingredient ingredient = Catalog.INSTANCE.ingredient(src.material);
            // Takes the first recipe of sequence level 5 or higher that uses this material. The
            // choice follows the iteration order of recipes().
            Catalog.Recipe use = Catalog.INSTANCE.recipes().stream().filter(r -> Catalog.INSTANCE.sequence(r.sequenceId()).level() >= 5
                && r.inputItemIds().contains(src.material)).findFirst().orElse(null);
            return switch (stage) {
                case 1 -> tr("node.identity", itemName(src.material), tr("kind." + ingredient.kind()));
                case 2 -> remaining(p, src) == 0 ? tr("node.ready", itemName(src.material)) : tr("node.wait", itemName(src.material), remaining(p, src));
                default -> use == null ? tr("node.no_formula") : tr("node.formula", itemName(src.material), net.minecraft.network.chat.Component.translatable(Catalog.INSTANCE
                    .pathway(Catalog.INSTANCE.sequence(use.sequenceId()).pathwayId()).name()), Catalog.INSTANCE.sequence(use.sequenceId()).level());
            };
        }
        if (src.kind == 1) {
            PotionAltarEntity altar = (PotionAltarEntity) p.level().getBlockEntity(src.block);
            Catalog.Sequence seq = Catalog.INSTANCE.sequence(src.recipe.sequenceId());
            if (stage == 1) return tr("altar.recipe", seq.level(), net.minecraft.network.chat.Component.translatable(seq.name()), net.minecraft.network.chat.Component.translatable(Catalog.INSTANCE.pathway(seq.pathwayId()).name()));
            if (stage == 2) return altarInputs(altar, src.recipe);
            // An occupied output slot 5 is reported before brewing, and brewing shows altar data
            // values 0 and 1.
            return !altar.getItem(5).isEmpty() ? tr("altar.output_blocked") : altar.busy() ? tr("altar.brewing", altar.data.get(0), altar.data.get(1)) : tr("altar.idle");
        }
        LivingEntity e = (LivingEntity) p.level().getEntity(src.entity);
        if (stage == 1) return tr("mob.vital", e.getDisplayName(), Math.round(e.getHealth()), Math.round(e.getMaxHealth()));
        if (stage == 2) return tr("mob.defense", e.getDisplayName(), e.getArmorValue(), e.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) == null ? 0 : Math.round(e.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)));
        // Ranked mobs show pathway (or the unknown-origin key), sequence and whether they
        // currently have a target. Other mobs get a generic spiritual description.
        if (e instanceof net.minecraft.world.entity.Mob m && BeyonderActors.ranked(m)) return tr("mob.path", e.getDisplayName(), net.minecraft.network.chat.Component.translatable(Catalog.INSTANCE.pathway(BeyonderActors.pathway(m)) == null
            ? "lotm.whisper.unknown_origin" : Catalog.INSTANCE.pathway(BeyonderActors.pathway(m)).name()), BeyonderActors.sequence(m), tr(m.getTarget() == null ? "mob.calm" : "mob.engaged"));
        return tr("mob.nature", e.getDisplayName(), tr("mob.spiritual"));
    }
    /**
     * Checks slots 1 to 4. Compatible characteristic items are counted. Any other stack must match
     * a recipe input not yet seen, so duplicates or foreign items mark the set bad. One
     * characteristic can cover one missing input: with inputs A, B, C, slots holding A, B and a
     * characteristic leave [C], size 1 <= 1, so the altar is ready.
     */
    private static net.minecraft.network.chat.Component altarInputs(PotionAltarEntity altar, Catalog.Recipe recipe) {
        HashSet<String> present = new HashSet<>();
        int characteristics = 0; boolean bad = false;
        for (int i = 1; i <= 4; i++) {
            ItemStack stack = altar.getItem(i);
            if (stack.isEmpty()) continue;
            if (OccultContent.compatible(stack, recipe.sequenceId())) characteristics++;
            else {
                String found = null;
                for (String id : recipe.inputItemIds()) if (stack.is(LotmMod.item(id))) { found = id; break; }
                if (found == null || !present.add(found)) bad = true;
            }
        }
        if (bad || characteristics > 1) return tr("altar.incompatible");
        List<String> absent = recipe.inputItemIds().stream().filter(id -> !present.contains(id)).toList();
        if (absent.size() <= characteristics) return tr("altar.inputs_ready");
        net.minecraft.network.chat.MutableComponent names = net.minecraft.network.chat.Component.empty();
        // A separator is added only once names already has text, giving "A, B" without a leading
        // comma.
        for (String id : absent) { if (!names.getString().isEmpty()) names.append(", "); names.append(itemName(id)); }
        net.minecraft.network.chat.Component result = tr("altar.missing", names);
        return characteristics == 1 ? result.copy().append(" ").append(tr("altar.characteristic")) : result;
    }
    /**
     * Returns false only for ids not handled here. Every own id returns true whether or not it
     * acted; segredo and escuta return here without touching state.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!ids().contains(id)) return false;
        if (id.equals("revamp_hanged_man_segredo") || id.equals("revamp_hanged_man_escuta")) return true;
        State s = state(p);
        if (id.equals("revamp_hanged_man_fechar")) {
            // fechar checks its own conditions, including cooldown, and then charges its module
            // cost. Failing any of these silently consumes the cast.
            if (!RevampSupport.usable(p) || !RevampModules.acquired(PlayerService.state(p), id) || RevampLaw.blocks(p, id) || RevampTransfers.blocked(p, id) || PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)) > 0L) return true;
            if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true;
            // Listening ends as resolved rather than cancelled. sealedUntil keeps sense off for
            // 200 ticks.
            endListening(p, s, true); endPrayer(p, s); s.sealedUntil = RevampSupport.now(p) + 200L;
            for (Holder<net.minecraft.world.effect.MobEffect> effect : List.of(MobEffects.BLINDNESS, MobEffects.DARKNESS, MobEffects.NAUSEA)) p.removeEffect(effect);
            MentalPowers.soothe(p, PlayerService.state(p).currentSequence().level());
            p.getPersistentData().remove("lotm_spell_silence_until");
            // Extends anti-divination to at least now+200 and keeps any longer existing window.
            p.getPersistentData().putLong("lotm_anti_divination_until", Math.max(p.getPersistentData().getLongOr("lotm_anti_divination_until", 0), RevampSupport.now(p) + 200L));
            SkillFeedback.success(p, id, p.getEyePosition()); say(p, "mental_guard"); OccultService.sync(p, false, "");
            return true;
        }
        // Only suplica reaches here. Recasting during a prayer cancels it instead of starting
        // another.
        if (s.prayer != null) { endPrayer(p, s); return true; }
        if (!ArcaneGeometry.canCast(p, id)) { say(p, "unavailable"); return true; }
        String formula = Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence("hanged_man_9").recipeId()).bookItemId();
        // The target must be a PotionAltarEntity within 6 blocks. The cooldown check comes after
        // this, so the altar message takes precedence.
        var hit = ArcaneGeometry.block(p, p.getLookAngle(), 6);
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK || !(p.level().getBlockEntity(hit.getBlockPos()) instanceof PotionAltarEntity)) { say(p, "altar"); return true; }
        String sample = s.prayerMode == 1 ? sample(p) : "";
        if (PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)) > 0L) { RevampSupport.tell(p, "denied", "COOLDOWN"); return true; }
        s.guidance = null;
        // The prayer completes 100 ticks later. origin stores the altar instance so tick() and
        // finishPrayer() can detect replacement.
        s.prayer = new Prayer(hit.getBlockPos().immutable(), formula, s.prayerMode, sample, RevampSupport.now(p) + 100L,
            (PotionAltarEntity) p.level().getBlockEntity(hit.getBlockPos()));
        // The 1 or 2 shown equals the strain pressure() applies for ward or guidance mode.
        SkillFeedback.begin(p, id, 100); say(p, "praying", tr("prayer.mode." + s.prayerMode), s.prayerMode == 0 ? 1 : 2); OccultService.sync(p, false, "");
        return true;
    }
    /**
     * Only offhand items in the lotm namespace that the player knows count as samples. Anything
     * else gives "", which guidance() treats as any known ingredient.
     */
    private static String sample(ServerPlayer p) {
        ItemStack item = p.getOffhandItem();
        if (item.isEmpty()) return "";
        var key = BuiltInRegistries.ITEM.getKey(item.getItem());
        return key.getNamespace().equals("lotm") && known(p, key.getPath()) ? key.getPath() : "";
    }
    /**
     * Only exits when the matching session is active. close() then seals sense for 60 ticks.
     */
    public static boolean exitSecondary(ServerPlayer p, String id) {
        State s = STATES.get(p); if (s == null) return false;
        if ((id.equals("revamp_hanged_man_escuta") && s.listening != null) || (id.equals("revamp_hanged_man_suplica") && s.prayer != null)) { close(p, s); return true; }
        return false;
    }
    /**
     * segredo replays the archive while sense is off; while sense is on it reads the aimed
     * target's first clue and remembers it. The early returns skip the final sync; only
     * fall-through and the IOException path reach it.
     */
    public static void secondary(ServerPlayer p, String id) {
        if (!ids().contains(id)) return;
        State s = state(p);
        try {
            if (id.equals("revamp_hanged_man_segredo")) {
                if (!s.sense) { WhisperArchive.replay(p); return; }
                Source source = aimed(p);
                if (source == null) { say(p, "unknown"); return; }
                s.observed = source; p.sendSystemMessage(clue(p, source, 1)); SkillFeedback.reading(p, id, "lotm.whisper.signal");
            }
            // s.depth%3+1 cycles 1→2→3→1. The message shows depth*2 and a matching value of 0.5,
            // 1.5 or 3.5.
            if (id.equals("revamp_hanged_man_escuta")) { s.depth = s.depth % 3 + 1; say(p, "depth", s.depth * 2, s.depth == 1 ? 0.5 : s.depth == 2 ? 1.5 : 3.5); }
            if (id.equals("revamp_hanged_man_suplica")) { s.prayerMode = 1 - s.prayerMode; say(p, "prayer_mode", tr("prayer.mode." + s.prayerMode)); }
        } catch (IOException archiveFailure) { RevampSupport.tell(p, "storage"); }
        OccultService.sync(p, false, "");
    }
    /**
     * Strain is halved while warded. Sanity at or below 0 starts loss of control unless the player
     * is creative or gameplay rules are off.
     */
    private static void pressure(ServerPlayer p, double amount) {
        OccultState state = OccultService.state(p); state.strain(amount * (warded(p) ? .5 : 1), RevampSupport.now(p)); OccultService.save(p, state);
        if (state.sanity <= 0.0 && !p.isCreative() && GameplayRules.enabled(p)) LossOfControl.begin(p);
    }
    /**
     * Lets other strain sources apply the same halving a ward gives.
     */
    public static double environmentalStrain(ServerPlayer p, double amount) {
        return warded(p) ? amount * .5 : amount;
    }
    /**
     * Every condition must hold: before until, handle alive, within 4 blocks of the altar (16
     * squared), altar visible within 6, and the same block entity instance.
     */
    private static boolean warded(ServerPlayer p) {
        State s = STATES.get(p);
        if (s == null || s.ward == null || !s.context.valid(p) || !permitted(p, "revamp_hanged_man_suplica")) return false;
        Ward w = s.ward;
        return RevampSupport.now(p) < w.until && w.handle != null && w.handle.isAlive() && p.distanceToSqr(Vec3.atCenterOf(w.altar)) <= 16
            && seenBlock(p, w.altar, 6) && p.level().getBlockEntity(w.altar) == w.origin;
    }
    /**
     * An anchor counts only if its stored packed position and ingredient both match the live
     * block.
     */
    private static boolean validAnchor(ServerPlayer p, String id, BlockPos at, String material) {
        ExpansionState.Anchor a = ExpansionState.get(p.level()).anchors.get(id);
        return a != null && a.position == at.asLong() && a.ingredient.equals(material);
    }
    /**
     * Expansion anchors are keyed by the source id string and legacy ones by "legacy:" plus the
     * id. "" means the block is not a valid, mineable anchor.
     */
    private static String sourceMaterial(ServerPlayer p, BlockPos at) {
        var b = p.level().getBlockEntity(at);
        if (b instanceof ExpansionSourceEntity n && n.mayMine(p) && validAnchor(p, n.sourceId().toString(), at, n.source().ingredientId())) return n.source().ingredientId();
        if (b instanceof ResourceEntity r && p.level().getBlockState(at).getBlock() instanceof ResourceBlock block && r.mayMine(p) && validAnchor(p, "legacy:" + r.sourceId(), at, block.source.ingredient)) return block.source.ingredient;
        return "";
    }
    /**
     * Filters anchors by material (an empty string accepts any), then to loaded, usable ones
     * within 48 blocks. It sorts nearest first and takes at most 128. The first one whose live
     * block confirms the material wins; an empty sample also requires the ingredient to be known.
     * Returns null when none qualify.
     */
    private static BlockPos guidance(ServerPlayer p, String material) {
        return ExpansionState.get(p.level()).anchors.values().stream().filter(a -> material.isEmpty() || a.ingredient.equals(material)).map(a -> BlockPos.of(a.position))
            .filter(at -> p.distanceToSqr(Vec3.atCenterOf(at)) <= 48 * 48 && p.level().hasChunkAt(at) && WorldService.mayUse(p, at)).sorted(Comparator.comparingDouble(at -> p.distanceToSqr(Vec3.atCenterOf(at)))).limit(128)
            .filter(at -> { String actual = sourceMaterial(p, at); return !actual.isEmpty() && (material.isEmpty() ? known(p, actual) : actual.equals(material)); }).findFirst().orElse(null);
    }
    /**
     * The prayer is cleared first, so every early return below leaves no active prayer. The ward
     * is built before charging so failed visuals cost nothing, and a failed charge removes the
     * ward's entities.
     */
    private static void finishPrayer(ServerPlayer p, State s) {
        Prayer a = s.prayer; s.prayer = null; CastingFocus.clear(p);
        if (!permitted(p, "revamp_hanged_man_suplica") || !seenBlock(p, a.altar, 6) || p.level().getBlockEntity(a.altar) != a.origin) { say(p, "interrupted"); return; }
        Ward ward = a.mode == 0 ? new Ward(p, a.altar) : null;
        if (ward != null && (ward.handle == null || ward.seal == null)) { ward.remove(); return; }
        if (!ArcaneGeometry.charge(p, "revamp_hanged_man_suplica", RevampModules.referenceCost(9, a.mode == 0 ? 4.0 : 6.0))) {
            if (ward != null) ward.remove(); return;
        }
        // Strain is applied only after a successful charge: 1 for a ward, 2 for guidance.
        pressure(p, a.mode == 0 ? 1 : 2);
        if (ward != null) { if (s.ward != null) s.ward.remove(); s.ward = ward; say(p, "ward"); }
        else {
            BlockPos source = guidance(p, a.sample);
            if (source == null) say(p, "no_answer");
            else { s.guidance = source; say(p, "guidance", itemName(sourceMaterial(p, source)), source.getX(), source.getY(), source.getZ()); s.observed = blockSource(p, source); }
        }
        SkillFeedback.ritual(p, "revamp_hanged_man_suplica", "lotm.whisper.answered");
        OccultService.sync(p, false, "");
    }
    /**
     * Creates state lazily, only once segredo is acquired. Sense is recomputed every tick from
     * permission and the seal.
     */
    public static void tick(ServerPlayer p) {
        State s = STATES.get(p);
        if (s == null) { if (!RevampModules.acquired(PlayerService.state(p), "revamp_hanged_man_segredo")) return; s = state(p); }
        if (!s.context.valid(p)) { clear(p); return; }
        s.sense = permitted(p, "revamp_hanged_man_segredo") && RevampSupport.now(p) >= s.sealedUntil;
        // Once per 20 ticks, unless the archive is backing off, it reads the aimed target and
        // refreshes s.observed.
        if (RevampSupport.now(p) % 20 == 0 && permitted(p, "revamp_hanged_man_escuta") && RevampSupport.now(p) >= s.archiveFailureUntil) {
            Source src = aimed(p);
            // Losing the target never counts as a change, but observed becomes null, so aiming
            // back at it announces it again.
            boolean changed = src != null && (s.observed == null || !src.identity.equals(s.observed.identity) || !src.fingerprint.equals(s.observed.fingerprint));
            s.observed = src;
            if (changed) p.sendOverlayMessage(clue(p, src, 1).copy().append(" | ").append(clue(p, src, 3)));
            if (src != null) try {
                WhisperArchive.Heard prior = WhisperArchive.heard(p, src.identity);
                // Archives when there is no prior entry or it is at least 100 ticks old, and when
                // the stored depth for this fingerprint is below 3. It writes all three clues at
                // depth 3.
                if ((prior == null || RevampSupport.now(p) - prior.at() >= 100) && WhisperArchive.depth(p, src.identity, src.fingerprint) < 3) {
                    net.minecraft.network.chat.MutableComponent entry = net.minecraft.network.chat.Component.empty();
                    for (int step = 1; step <= 3; step++) { if (step > 1) entry.append(" | "); entry.append(clue(p, src, step)); }
                    WhisperArchive.commit(p, src.identity, src.fingerprint, 3, RevampSupport.now(p), entry); s.observedAt = RevampSupport.now(p);
                }
            } catch (IOException error) { s.archiveFailureUntil = RevampSupport.now(p) + 1200L; RevampSupport.tell(p, "storage"); }
        }
        if (s.prayer != null) {
            // Any failed check cancels the prayer. Otherwise it completes once the until tick is
            // reached.
            if (!permitted(p, "revamp_hanged_man_suplica") || !seenBlock(p, s.prayer.altar, 6) || p.level().getBlockEntity(s.prayer.altar) != s.prayer.origin) endPrayer(p, s);
            else if (RevampSupport.now(p) >= s.prayer.until) finishPrayer(p, s);
        }
        // The ward also lapses when the player steps more than 4 blocks from the altar, since
        // warded() checks distance.
        if (s.ward != null && !warded(p)) { s.ward.remove(); s.ward = null; }
        // Clients are resynced once per second while any of these is active.
        if ((s.sense || s.prayer != null || s.ward != null) && RevampSupport.now(p) % 20 == 0) OccultService.sync(p, false, "");
    }
    private static void endPrayer(ServerPlayer p, State s) { if (s.prayer != null) { s.prayer = null; SkillFeedback.cancel(p, "revamp_hanged_man_suplica", "lotm.whisper.interrupted"); CastingFocus.clear(p); } }
    /**
     * partial=true reports the session as resolved and false as interrupted. Does nothing when no
     * session exists.
     */
    private static void endListening(ServerPlayer p, State s, boolean partial) {
        if (s.listening != null) { remove(s.listening.seal); s.listening = null; CastingFocus.clear(p); if (partial) SkillFeedback.resolved(p, "revamp_hanged_man_escuta"); else SkillFeedback.cancel(p, "revamp_hanged_man_escuta", "lotm.whisper.interrupted"); OccultService.sync(p, false, ""); }
    }
    /**
     * Shuts everything except the ward and seals sense for 60 ticks.
     */
    private static void close(ServerPlayer p, State s) {
        endListening(p, s, true); endPrayer(p, s); s.sense = false; s.sealedUntil = RevampSupport.now(p) + 60L;
        say(p, "closed"); SkillFeedback.effect(p, "revamp_hanged_man_fechar", p.getEyePosition(), "lotm.whisper.closed"); OccultService.sync(p, false, "");
    }
    /**
     * Only real health loss on a server player interrupts listening and prayer; the ward is kept.
     */
    @SubscribeEvent public static void wounded(LivingDamageEvent.Post e) {
        if (e.getHealthDamage() <= 0.0F || !(e.getEntity() instanceof ServerPlayer p)) return;
        State s = STATES.get(p);
        if (s != null) { endListening(p, s, false); endPrayer(p, s); }
    }
    /**
     * An attack within 4 blocks with line of sight on the ward's interaction entity breaks that
     * ward and cancels the attack event. It iterates over a copy of the entries, and stops at the
     * first match.
     */
    @SubscribeEvent public static void hit(AttackEntityEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p.distanceToSqr(e.getTarget()) > 16 || !WorldService.mayUse(p, e.getTarget().blockPosition())
            || !ArcaneGeometry.line(p, p.getEyePosition(), e.getTarget().position().add(0, .25, 0))) return;
        for (var entry : List.copyOf(STATES.entrySet())) {
            State s = entry.getValue();
            if (s.ward != null && s.ward.handle == e.getTarget()) { s.ward.remove(); s.ward = null; e.setCanceled(true); return; }
        }
    }
    /**
     * Creates a "mirror" display, retags it with VISUAL, and shows the item model
     * lotm:whisper_<name> on a stick. Returns null if creation failed.
     */
    private static Display.ItemDisplay visual(ServerPlayer p, String name, Vec3 at, float size) {
        var v = WitchVisuals.create(p, "mirror", at, size, size, size);
        if (v != null) {
            v.getPersistentData().remove("lotm_witch_visual"); v.getPersistentData().putBoolean(VISUAL, true);
            ItemStack item = new ItemStack(Items.STICK); item.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("lotm", "whisper_" + name)); v.getSlot(0).set(item);
        }
        return v;
    }
    private static void remove(Entity e) {
        if (e != null) e.discard();
    }
    /**
     * Only entities loaded from disk carrying VISUAL are refused and discarded. Newly spawned ones
     * are not loadedFromDisk and pass through.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e) {
        if (!e.loadedFromDisk() || !e.getEntity().getPersistentData().getBooleanOr(VISUAL, false)) return;
        e.setCanceled(true);
        e.getEntity().discard();
    }
    /**
     * Stops every activity and removes the ward but keeps the State entry.
     */
    public static void cancel(ServerPlayer p) {
        State s = STATES.get(p); if (s == null) return;
        endListening(p, s, false); endPrayer(p, s); s.sense = false;
        if (s.ward != null) { s.ward.remove(); s.ward = null; }
    }
    /**
     * Full reset: the state, the known-ingredient cache and the player's whisper archive.
     */
    public static void clear(ServerPlayer p) {
        cancel(p); STATES.remove(p); KNOWN.remove(p); WhisperArchive.clear(p);
    }
    /**
     * Folds the seal into the reported cooldown, taking the larger of the two, with a minimum
     * length of 60 ticks; fechar is exempt. It also sets the suplica cost per mode, zero cost
     * while segredo or escuta is active, and a mode label.
     */
    public static void describe(ServerPlayer p, String id, JsonObject row) {
        State s = STATES.get(p); if (!ids().contains(id) || s == null) return;
        if (!id.equals("revamp_hanged_man_fechar") && s.sealedUntil > RevampSupport.now(p)) {
            row.addProperty("cooldownRemainingTicks", Math.max(s.sealedUntil - RevampSupport.now(p), row.has("cooldownRemainingTicks") ? row.get("cooldownRemainingTicks").getAsLong() : 0));
            row.addProperty("cooldownTicks", Math.max(60, row.has("cooldownTicks") ? row.get("cooldownTicks").getAsInt() : 0));
        }
        if (id.equals("revamp_hanged_man_suplica")) row.addProperty("cost", RevampModules.referenceCost(9, s.prayerMode == 0 ? 4.0 : 6.0));
        if ((id.equals("revamp_hanged_man_segredo") && s.sense) || (id.equals("revamp_hanged_man_escuta") && s.listening != null)) row.addProperty("cost", 0);
        row.addProperty("mechanicLabel", id.equals("revamp_hanged_man_escuta") ? "lotm.whisper.depth." + s.depth
            : id.equals("revamp_hanged_man_suplica") ? "lotm.whisper.prayer.mode." + s.prayerMode : "lotm.whisper.consult");
    }
    /**
     * Writes "whispers" whenever state exists. The observation is re-read through current(), so a
     * vanished or hidden target is left out.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        State s = STATES.get(p); if (s == null) return;
        JsonObject o = new JsonObject(); o.addProperty("sense", s.sense); o.addProperty("listening", s.listening != null); o.addProperty("session", s.listening == null ? -1L : s.listening.began);
        o.addProperty("remainingTicks", s.listening == null ? 0L : Math.max(0L, s.listening.depth * 40 - (RevampSupport.now(p) - s.listening.began))); o.addProperty("praying", s.prayer != null); o.addProperty("depth", s.depth);
        // focus is -1 without a ward. With a ward present, handle is non-null because
        // finishPrayer() discards wards lacking one.
        o.addProperty("beat", s.listening == null ? 0 : s.listening.beat); o.addProperty("stage", s.listening == null ? 0 : s.listening.stage); o.addProperty("mode", s.prayerMode); o.addProperty("ward", warded(p)); o.addProperty("focus", s.ward == null ? -1 : s.ward.handle.getId());
        o.addProperty("sealedTicks", Math.max(0L, s.sealedUntil - RevampSupport.now(p)));
        if (s.guidance != null) { JsonObject g = new JsonObject(); g.addProperty("x", s.guidance.getX()); g.addProperty("y", s.guidance.getY()); g.addProperty("z", s.guidance.getZ()); o.add("guidance", g); }
        if (s.observed != null && current(p, s.observed) instanceof Source current) {
            net.minecraft.network.chat.MutableComponent reading = net.minecraft.network.chat.Component.empty();
            for (int step = 1; step <= 3; step++) { if (step > 1) reading.append(" | "); reading.append(clue(p, current, step)); }
            o.add("observation", net.minecraft.network.chat.ComponentSerialization.CODEC.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, reading).getOrThrow());
        }
        out.add("whispers", o);
        // The glow lists are only sent while sense is active.
        if (!s.sense || !s.context.valid(p)) return;
        JsonArray entities = new JsonArray(), blocks = new JsonArray();
        LivingEntity mob = RevampSupport.looked(p, 20);
        if (mob != null && !conceal(p, mob)) { JsonObject r = new JsonObject(); r.addProperty("entity", mob.getId()); r.addProperty("uuid", mob.getUUID().toString()); entities.add(r); }
        var hit = ArcaneGeometry.block(p, p.getLookAngle(), 20);
        // Highlights altars and resource or expansion blocks in sight within 20 blocks, even when
        // blockSource() would refuse to read them.
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK && seenBlock(p, hit.getBlockPos(), 20) && (p.level().getBlockEntity(hit.getBlockPos()) instanceof PotionAltarEntity
            || p.level().getBlockState(hit.getBlockPos()).getBlock() instanceof ResourceBlock
            || p.level().getBlockState(hit.getBlockPos()).getBlock() instanceof ExpansionSourceBlock)) {
            JsonObject r = new JsonObject(); r.addProperty("x", hit.getBlockPos().getX()); r.addProperty("y", hit.getBlockPos().getY()); r.addProperty("z", hit.getBlockPos().getZ()); blocks.add(r);
        }
        out.add("secretGlows", entities); out.add("secretBlocks", blocks);
    }
    /**
     * Not instantiable; all access is static.
     */
    private WhisperArts() {}
}
