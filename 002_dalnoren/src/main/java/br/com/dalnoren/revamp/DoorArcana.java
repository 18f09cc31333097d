/*
 * Runs four door-path abilities on the server: navigation marks, minor tricks, illusions and
 * astrology. cast checks the request, charges the cost and either acts at once or stores a Prep
 * with a windup deadline. tick, run for one player, completes that Prep when the deadline passes,
 * keeps any illusion and its lured mobs going, and every 20 ticks records the trail and rechecks
 * remembered doors. Per-player State sits in a weak map and is rebuilt whenever its captured
 * context stops being valid. Frost roots sit in a second map keyed by the rooted entity; event
 * handlers and tick release them.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public final class DoorArcana {
    /**
     * Id of the movement-speed modifier that frost adds, so endFrost can remove exactly that
     * modifier by id.
     */
    private static final Identifier FROST = Identifier.fromNamespaceAndPath("lotm", "minor_frost");
    /**
     * A cast waiting out its windup. until is the absolute tick when it resolves. aim is the look
     * vector at cast time, at is the illusion floor, target is the frost victim, and map is set
     * only for astrology.
     */
    private record Prep(String id, int mode, long until, Vec3 aim, BlockPos at, UUID target, boolean map) {
    }

    /**
     * A mob pulled toward an illusion. complete only lures mobs with no target, so prior starts
     * null, and later getTarget() == prior checks mean the mob still has not picked a target.
     */
    private record Lure(Mob mob, LivingEntity prior) {
    }

    /**
     * Per-player runtime data. Only trick and illusionMode are also written to persistent data;
     * the rest is lost when the State is rebuilt.
     */
    private static final class State {
        final RevampRuntime.Context context;
        Prep prep;
        int trick;
        int illusionMode;
        /**
         * Mode of the illusion now running. It is kept apart from illusionMode so that toggling
         * the mode mid-illusion does not change how the current one behaves.
         */
        int activeIllusionMode;
        /**
         * Astrology quick mode. It is kept only in memory, so a rebuilt State starts in route
         * mode.
         */
        boolean quick;
        Display.BlockDisplay illusion;
        Vec3 illusionAt;
        long illusionUntil;
        long guideUntil;
        ArcaneFieldNotes.Place guide;
        final List<Lure> lures = new ArrayList<>();

        State(ServerPlayer p) {
            this.context = RevampRuntime.Context.capture(p);
            // Clamped to 0..3 so a bad stored value can never reach the throwing default branch in
            // complete.
            this.trick = Math.clamp(p.getPersistentData().getIntOr("lotm_minor_trick", 0), 0, 3);
            // 0 is object mode and 1 is sound mode.
            this.illusionMode = p.getPersistentData().getBooleanOr("lotm_illusion_sound", false) ? 1 : 0;
        }
    }

    private record Frost(ServerPlayer owner, RevampRuntime.Context context, LivingEntity target, Vec3 origin,
                         long until, Display.BlockDisplay model) {
    }

    /**
     * Weak keys, so these maps do not keep a removed player or entity reachable through their
     * keys.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    private static final Map<LivingEntity, Frost> ROOTS = new WeakHashMap<>();

    /**
     * The only ids this class handles; cast returns false for any other id.
     */
    public static Set<String> ids() {
        return Set.of("revamp_door_navegacao", "revamp_door_truques", "revamp_door_ilusao",
                "revamp_door_astrologia");
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(DoorArcana.class);
    }

    /**
     * Returns the player's State, creating it if needed. If the stored State's context is no
     * longer valid, clear tears down its prep, illusion and roots before a fresh State replaces
     * it.
     */
    private static State state(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && !s.context.valid(p)) {
            clear(p);
            s = null;
        }
        if (s == null) {
            s = new State(p);
            STATES.put(p, s);
        }
        return s;
    }

    /**
     * True only while a windup is pending.
     */
    public static boolean busy(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && s.prep != null;
    }

    /**
     * True while a windup, an illusion or a guide timer is still running.
     */
    public static boolean sustained(ServerPlayer p) {
        State s = STATES.get(p);
        return busy(p) || s != null && (s.illusionUntil > RevampSupport.now(p)
                || s.guideUntil > RevampSupport.now(p));
    }

    /**
     * Returns true for every handled id, even when the cast fails after showing a message. The
     * caller only gets false for ids outside ids().
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!ids().contains(id)) {
            return false;
        }
        State s = state(p);
        // Recasting during an active illusion dismisses it. This check runs before canCast and
        // before any charge, so an illusion can be cancelled for free.
        if (id.equals("revamp_door_ilusao") && s.illusionUntil > RevampSupport.now(p)) {
            dropIllusion(s);
            ArcaneGeometry.say(p, "illusion_off");
            return true;
        }
        if (!ArcaneGeometry.canCast(p, id)) {
            RevampSupport.tell(p, "unavailable");
            return true;
        }
        if (!ArcaneFieldNotes.load(p).valid) {
            ArcaneGeometry.say(p, "notes_invalid");
            return true;
        }
        // Navigation acts at once with no windup; sneaking makes a mystical mark.
        if (id.equals("revamp_door_navegacao")) {
            mark(p, p.isShiftKeyDown());
            return true;
        }
        // Astrology: sneaking opens the divination screen, and otherwise a map must be equipped
        // and at least one mark must exist in this dimension.
        if (id.equals("revamp_door_astrologia")) {
            if (p.isShiftKeyDown()) {
                Divination.open(p, id);
                return true;
            }
            if (!Divination.equipped(p, "minecraft:map")) {
                ArcaneGeometry.say(p, "map_required");
                return true;
            }
            ArcaneFieldNotes book = ArcaneFieldNotes.load(p);
            if (book.marks.stream().noneMatch(m -> m.dimension().equals(ArcaneFieldNotes.dimension(p)))) {
                ArcaneGeometry.say(p, "no_mark");
                return true;
            }
            // Quick mode charges a smaller cost and guides to the selected mark at once, skipping
            // the windup. Route mode falls through to the generic prep below.
            if (s.quick) {
                ArcaneFieldNotes.Place mark = book.selected();
                if (mark == null || !mark.dimension().equals(ArcaneFieldNotes.dimension(p))) {
                    ArcaneGeometry.say(p, "no_mark");
                    return true;
                }
                if (ArcaneGeometry.charge(p, id, RevampModules.referenceCost(7, 0.5))) {
                    guide(p, s, mark);
                    SkillFeedback.resolved(p, id);
                }
                return true;
            }
        }
        BlockPos at = null;
        UUID target = null;
        // Tricks use the stored trick, and everything else records illusionMode. complete does not
        // read mode for astrology.
        int mode = id.equals("revamp_door_truques") ? s.trick : s.illusionMode;
        // Frost needs a looked-at enemy within 6 blocks that is ordinary, on the ground and past
        // its immunity time. complete checks all of this again because the target may change
        // during the windup.
        if (id.equals("revamp_door_truques") && mode == 2) {
            LivingEntity e = RevampSupport.looked(p, 6.0);
            if (e == null || !ArcaneGeometry.enemy(p, e, 6.0)
                    || !ArcaneGeometry.ordinaryTarget(p, e)
                    || e.getPersistentData().getLongOr("lotm_frost_immunity", 0L) > RevampSupport.now(p)
                    || !e.onGround()) {
                ArcaneGeometry.say(p, "frost_target");
                return true;
            }
            target = e.getUUID();
        }
        if (id.equals("revamp_door_ilusao")) {
            // Picks a floor block within 10 blocks; complete later checks it again at a limit of
            // 11 blocks.
            at = ArcaneGeometry.floor(p, 10);
            if (at == null) {
                ArcaneGeometry.say(p, "safe_floor");
                return true;
            }
        }
        // The cost is charged before the Prep exists, so a failed charge leaves no pending cast.
        if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) {
            return true;
        }
        // The aim is captured now, so flash, wind and spark fire in the direction faced at cast
        // time, not at completion.
        s.prep = new Prep(id, mode, RevampSupport.now(p) + RevampModules.get(id).windup(), p.getLookAngle(), at,
                target, id.equals("revamp_door_astrologia"));
        CastingFocus.begin(p, RevampModules.get(id).windup(), 0.45);
        SkillFeedback.begin(p, id, RevampModules.get(id).windup());
        return true;
    }

    /**
     * Cycles each ability's mode. Tricks go 0→1→2→3→0 and are saved. Illusion flips between 0 and
     * 1 and is saved as a boolean. Astrology quick mode flips in memory only. Navigation moves the
     * selected mark forward with wraparound (3 marks, selected 2 → 0) and guides to it. Both sync
     * calls run even when nothing changed.
     */
    public static void secondary(ServerPlayer p, String id) {
        State s = state(p);
        if (id.equals("revamp_door_truques")) {
            s.trick = (s.trick + 1) % 4;
            p.getPersistentData().putInt("lotm_minor_trick", s.trick);
            ArcaneGeometry.say(p, "trick", Component.translatable("lotm.arcane.trick." + s.trick));
        } else if (id.equals("revamp_door_ilusao")) {
            s.illusionMode = 1 - s.illusionMode;
            p.getPersistentData().putBoolean("lotm_illusion_sound", s.illusionMode == 1);
            ArcaneGeometry.say(p, s.illusionMode == 1 ? "sound_mode" : "object_mode");
        } else if (id.equals("revamp_door_astrologia")) {
            s.quick = !s.quick;
            ArcaneGeometry.say(p, s.quick ? "quick_mode" : "route_mode");
        } else if (id.equals("revamp_door_navegacao")) {
            ArcaneFieldNotes book = ArcaneFieldNotes.load(p);
            if (!book.marks.isEmpty()) {
                book.selected = (book.selected + 1) % book.marks.size();
                book.save(p);
                guide(p, s, book.selected());
            }
        }
        OccultService.sync(p, false, "");
        PlayerService.sync(p, "");
    }

    /**
     * A mystical mark is charged first; if the charge fails nothing is recorded. A door within 6
     * blocks is remembered along with its open state and block id. The player's position is marked
     * and added to the trail whether or not a door was hit.
     */
    private static void mark(ServerPlayer p, boolean mystical) {
        ArcaneFieldNotes book = ArcaneFieldNotes.load(p);
        if (mystical && !ArcaneGeometry.charge(p, "revamp_door_navegacao", RevampModules.referenceCost(9, 1.0))) {
            return;
        }
        BlockHitResult hit = ArcaneGeometry.block(p, p.getLookAngle(), 6.0);
        if (hit.getType() == HitResult.Type.BLOCK
                && p.level().getBlockState(hit.getBlockPos()).getBlock() instanceof DoorBlock) {
            BlockPos at = hit.getBlockPos();
            BlockState b = p.level().getBlockState(at);
            // Moves an upper-half hit to the lower half, so both halves of one door map to the
            // same entry.
            if (b.hasProperty(DoorBlock.HALF) && b.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
                at = at.below();
            }
            if (WorldService.mayUse(p, at)) {
                BlockPos finalAt = at;
                // Removes any existing entry for this door before adding it again, so one door
                // never appears twice.
                book.doors.removeIf(d -> d.dimension().equals(ArcaneFieldNotes.dimension(p))
                        && d.pos().equals(finalAt));
                // Keeps at most 8 doors by dropping the oldest entry; new entries are always
                // appended at the end.
                if (book.doors.size() == 8) {
                    book.doors.removeFirst();
                }
                book.doors.add(new ArcaneFieldNotes.Door(ArcaneFieldNotes.dimension(p), at.getX(), at.getY(), at.getZ(),
                        RevampSupport.now(p), b.getValue(DoorBlock.OPEN),
                        BuiltInRegistries.BLOCK.getKey(b.getBlock()).toString()));
                ArcaneGeometry.say(p, b.getValue(DoorBlock.OPEN) ? "door_open" : "door_closed");
            }
        }
        ArcaneFieldNotes.Place point = ArcaneFieldNotes.here(p, mystical);
        book.mark(point);
        book.trail(point);
        book.save(p);
        guide(p, state(p), point);
        ArcaneGeometry.say(p, "marked", point.x(), point.y(), point.z(), mystical ? 1 : 0);
        OccultService.sync(p, false, "");
    }

    /**
     * Shows the mark for 200 ticks. The age in the message is in seconds: a mark made 1000 ticks
     * ago shows 50, and a mark with a future timestamp is clamped to 0.
     */
    private static void guide(ServerPlayer p, State s, ArcaneFieldNotes.Place mark) {
        s.guide = mark;
        s.guideUntil = RevampSupport.now(p) + 200L;
        ArcaneGeometry.say(p, "guide", Divination.direction(p.blockPosition(), mark.pos()), mark.x(), mark.y(),
                mark.z(), Math.max(0L, RevampSupport.now(p) - mark.at()) / 20L);
    }

    /**
     * Frost roots owned by this player are checked first. The entry set is copied because endFrost
     * removes entries while the loop runs.
     */
    public static void tick(ServerPlayer p) {
        for (Map.Entry<LivingEntity, Frost> entry : List.copyOf(ROOTS.entrySet())) {
            Frost r = entry.getValue();
            if (r.owner != p) {
                continue;
            }
            // A root ends if the context is invalid, the target dies or changes level, time runs
            // out, the target drifts more than 0.6 blocks from origin (0.36 is 0.6 squared), it
            // moves upward faster than 0.2, or its block may no longer be used.
            if (!r.context.valid(p) || !r.target.isAlive() || r.target.level() != p.level()
                    || RevampSupport.now(p) >= r.until
                    || r.target.position().distanceToSqr(r.origin) > 0.36
                    || r.target.getDeltaMovement().y > 0.2
                    || !WorldService.mayUse(p, r.target.blockPosition())) {
                endFrost(r.target);
            } else if (r.target instanceof Mob m) {
                // Mobs also get their pathing stopped every tick. Other entities are held only by
                // the speed modifier.
                m.getNavigation().stop();
            }
        }
        // Owning navigation gates all per-player processing here. Without it, any State is cleared
        // and no prep, illusion or door scan runs.
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_door_navegacao")) {
            if (STATES.containsKey(p)) {
                clear(p);
            }
            return;
        }
        State s = state(p);
        if (!s.context.valid(p)) {
            clear(p);
            return;
        }
        // Every 20 player ticks the current position goes onto the trail. A change is detected by
        // a new size or by a different last element, compared by reference.
        if (p.tickCount % 20 == 0) {
            ArcaneFieldNotes book = ArcaneFieldNotes.load(p);
            int old = book.trail.size();
            ArcaneFieldNotes.Place last = book.trail.isEmpty() ? null : book.trail.getLast();
            book.trail(ArcaneFieldNotes.here(p, false));
            boolean changed = book.trail.size() != old || last != null && last != book.trail.getLast();
            for (int i = 0; i < book.doors.size(); i++) {
                ArcaneFieldNotes.Door d = book.doors.get(i);
                // Only doors in this dimension, within 24 blocks (576 is 24 squared), in loaded
                // chunks and usable by the player are rechecked.
                if (!d.dimension().equals(ArcaneFieldNotes.dimension(p))
                        || p.distanceToSqr(Vec3.atCenterOf(d.pos())) > 576
                        || !p.level().hasChunkAt(d.pos()) || !WorldService.mayUse(p, d.pos())) {
                    continue;
                }
                // Casts a ray from the eyes to the door centre, 0.2 blocks past its distance. The
                // door counts as seen when the ray misses or hits the door block itself.
                BlockHitResult hit = ArcaneGeometry.block(p, Vec3.atCenterOf(d.pos()).subtract(p.getEyePosition())
                        .normalize(), p.getEyePosition().distanceTo(Vec3.atCenterOf(d.pos())) + 0.2);
                if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(d.pos())) {
                    BlockState b = p.level().getBlockState(d.pos());
                    // Skips doors whose block was replaced by a different type, so reading OPEN
                    // below stays valid.
                    if (b.getBlock().equals(BuiltInRegistries.BLOCK.getValue(
                            Identifier.parse(d.type())))) {
                        boolean open = b.getValue(DoorBlock.OPEN);
                        if (d.open() && !open) {
                            ArcaneGeometry.say(p, "passage_closed", d.x(), d.y(), d.z());
                        }
                        // Each change of the open flag rewrites the entry with a new timestamp.
                        // The book is saved only when the trail or a door changed.
                        if (d.open() != open) {
                            book.doors.set(i, new ArcaneFieldNotes.Door(d.dimension(), d.x(), d.y(), d.z(),
                                    RevampSupport.now(p), open, d.type()));
                            changed = true;
                        }
                    }
                }
            }
            if (changed) {
                book.save(p);
            }
        }
        if (s.prep != null) {
            Prep plan = s.prep;
            // Losing the ability, a law or transfer block, or an active silence cancels the
            // windup. The return also skips illusion upkeep for this tick.
            if (!RevampModules.acquired(PlayerService.state(p), plan.id) || RevampLaw.blocks(p, plan.id)
                    || RevampTransfers.blocked(p, plan.id)
                    || p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > RevampSupport.now(p)) {
                cancel(p);
                return;
            }
            if (RevampSupport.now(p) >= plan.until) {
                // The Prep is cleared before complete runs, so busy() is already false during
                // completion.
                s.prep = null;
                CastingFocus.clear(p);
                complete(p, s, plan);
                SkillFeedback.resolved(p, plan.id);
                OccultService.sync(p, false, "");
            }
        }
        // dropIllusion resets illusionUntil to 0, so a value above 0 means an illusion is active.
        if (s.illusionUntil > 0L) {
            // Only object illusions break on contact. Any living entity, the caster included,
            // inside the block space at illusionAt (widened by 0.05 on each side) ends it.
            boolean contact = s.activeIllusionMode == 0 && !p.level().getEntities((Entity) null,
                    new AABB(s.illusionAt.x - 0.05, s.illusionAt.y, s.illusionAt.z - 0.05,
                            s.illusionAt.x + 1.05, s.illusionAt.y + 1, s.illusionAt.z + 1.05),
                    e -> e instanceof LivingEntity living && living.isAlive()).isEmpty();
            if (RevampSupport.now(p) >= s.illusionUntil || contact
                    || !WorldService.mayUse(p, BlockPos.containing(s.illusionAt))) {
                dropIllusion(s);
                return;
            }
            // This uses game time, not the player's tickCount, so it fires once every 20 game
            // ticks.
            if (s.activeIllusionMode == 1 && RevampSupport.now(p) % 20L == 0) {
                p.level().playSound(null, BlockPos.containing(s.illusionAt), SoundEvents.STONE_STEP,
                        SoundSource.PLAYERS, 0.5F, 0.8F);
            }
            if (RevampSupport.now(p) % 20L == 0) {
                // Re-paths each lured mob that still has no target and is visible within 16
                // blocks, and only along paths the caster is allowed to use.
                for (Lure lure : s.lures) {
                    if (lure.mob.isAlive() && lure.mob.getTarget() == lure.prior
                            && RevampSupport.visible(p, lure.mob, 16)) {
                        Path path = lure.mob.getNavigation().createPath(BlockPos.containing(s.illusionAt), 1);
                        if (ArcaneGeometry.pathAllowed(p, path)) {
                            lure.mob.getNavigation().moveTo(path, 0.65);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a finished windup. Astrology and illusion check their conditions again because the
     * world may have changed during the windup, and they report "changed" if so.
     */
    private static void complete(ServerPlayer p, State s, Prep plan) {
        if (plan.id.equals("revamp_door_astrologia")) {
            if (!Divination.equipped(p, "minecraft:map")) {
                ArcaneGeometry.say(p, "changed");
                return;
            }
            ArcaneFieldNotes book = ArcaneFieldNotes.load(p);
            // Takes up to three marks in this dimension, nearest first by squared block distance.
            List<ArcaneFieldNotes.Place> marks = book.marks.stream()
                    .filter(m -> m.dimension().equals(ArcaneFieldNotes.dimension(p)))
                    .sorted(Comparator.comparingDouble(m -> m.pos().distSqr(p.blockPosition()))).limit(3)
                    .toList();
            if (marks.isEmpty()) {
                ArcaneGeometry.say(p, "no_mark");
                return;
            }
            // Rain is checked first, so rain gives 55 even under open sky; otherwise 85 with sky
            // access and 65 without.
            int confidence = p.level().isRaining() ? 55 : p.level().canSeeSky(p.blockPosition()) ? 85 : 65;
            ArcaneGeometry.say(p, "astral", confidence, marks.size());
            for (ArcaneFieldNotes.Place mark : marks) {
                ArcaneGeometry.say(p, "guide", Divination.direction(p.blockPosition(), mark.pos()),
                        mark.x(), mark.y(), mark.z(),
                        Math.max(0L, RevampSupport.now(p) - mark.at()) / 20L);
            }
            guide(p, s, marks.getFirst());
            return;
        }
        if (plan.id.equals("revamp_door_ilusao")) {
            // The floor must still qualify and lie within 11 blocks (121 is 11 squared) of the
            // player.
            if (!ArcaneGeometry.floor(p, plan.at)
                    || p.distanceToSqr(Vec3.atCenterOf(plan.at)) > 121) {
                ArcaneGeometry.say(p, "changed");
                return;
            }
            // The illusion takes the block space just above the floor and lasts 120 ticks.
            s.illusionAt = Vec3.atLowerCornerOf(plan.at.above());
            s.illusionUntil = RevampSupport.now(p) + 120L;
            s.activeIllusionMode = plan.mode;
            if (plan.mode == 0) {
                s.illusion = ArcaneGeometry.display(p, Blocks.STONE.defaultBlockState(), s.illusionAt);
            } else {
                p.level().playSound(null, plan.at, SoundEvents.STONE_STEP, SoundSource.PLAYERS, 0.7F, 0.8F);
            }
            // Lures enemy mobs within 10 blocks that are ordinary, have AI, are visible, have no
            // target and have a clear line to the illusion's centre.
            for (Mob mob : p.level().getEntitiesOfClass(Mob.class, new AABB(s.illusionAt, s.illusionAt).inflate(10),
                    m -> m instanceof Enemy && ArcaneGeometry.ordinaryTarget(p, m) && !m.isNoAi()
                            && RevampSupport.visible(p, m, 16) && m.getTarget() == null
                            && ArcaneGeometry.line(p, m.getEyePosition(), s.illusionAt.add(0.5, 0.5, 0.5)))) {
                // Checked before adding, so at most 4 mobs are lured. Mobs without an allowed path
                // are skipped and do not count.
                if (s.lures.size() == 4) {
                    break;
                }
                Path path = mob.getNavigation().createPath(plan.at.above(), 1);
                if (ArcaneGeometry.pathAllowed(p, path)) {
                    s.lures.add(new Lure(mob, mob.getTarget()));
                    mob.getNavigation().moveTo(path, 0.65);
                }
            }
            ArcaneGeometry.particles(p, p.getEyePosition(), s.illusionAt.add(0.5, 0.5, 0.5), 0x9BC8EA);
            return;
        }
        if (plan.id.equals("revamp_door_truques")) {
            switch (plan.mode) {
                case 0 -> flash(p, plan.aim);
                case 1 -> wind(p, plan.aim);
                case 2 -> {
                    Entity target = p.level().getEntity(plan.target);
                    // The target is resolved by UUID again and checked again, since it may have
                    // left, died or jumped during the windup.
                    if (target instanceof LivingEntity e && ArcaneGeometry.enemy(p, e, 6.0)
                            && e.onGround() && ArcaneGeometry.ordinaryTarget(p, e)
                            && e.getPersistentData().getLongOr("lotm_frost_immunity", 0L) <= RevampSupport.now(p)) {
                        // Grants 200 ticks of immunity so the same entity cannot be rooted again
                        // right away.
                        e.getPersistentData().putLong("lotm_frost_immunity", RevampSupport.now(p) + 200L);
                        // Ends any root already on e first, so the FROST modifier is never added
                        // twice under the same id.
                        endFrost(e);
                        AttributeInstance attr = e.getAttribute(Attributes.MOVEMENT_SPEED);
                        if (attr != null) {
                            // -0.9 with ADD_MULTIPLIED_TOTAL multiplies final speed by 0.1; for
                            // example, 0.25 becomes 0.025.
                            attr.addTransientModifier(new AttributeModifier(FROST, -0.9,
                                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                        }
                        Display.BlockDisplay model = ArcaneGeometry.display(p, Blocks.ICE.defaultBlockState(),
                                new Vec3(e.getX() - 0.5, e.getY(), e.getZ() - 0.5));
                        // The root lasts 30 ticks. origin is where tick measures drift from.
                        ROOTS.put(e, new Frost(p, RevampRuntime.Context.capture(p), e, e.position(),
                                RevampSupport.now(p) + 30L, model));
                    }
                }
                case 3 -> spark(p, plan.aim);
                default -> throw new IllegalStateException("trick_mode");
            }
        }
    }

    /**
     * Hits enemies within 6 blocks inside the aim cone (dot above 0.65). Each gets 20 ticks of
     * glowing, plus blindness when it faces the caster (dot above 0.2). Channeling players are
     * reported to the caster.
     */
    private static void flash(ServerPlayer p, Vec3 aim) {
        int n = 0;
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(6),
                e -> ArcaneGeometry.enemy(p, e, 6)
                        && aim.dot(e.getEyePosition().subtract(p.getEyePosition()).normalize()) > 0.65)) {
            // The counter goes up before the ordinary-target check, so skipped entities still
            // count toward the 8-entity cap.
            if (++n > 8) {
                break;
            }
            if (!ArcaneGeometry.ordinaryTarget(p, e)) {
                continue;
            }
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 20, 0));
            if (e.getLookAngle().dot(p.getEyePosition().subtract(e.getEyePosition()).normalize()) > 0.2) {
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 20, 0));
            }
            if (e instanceof ServerPlayer q && PlayerService.channeling(q)) {
                ArcaneGeometry.say(p, "visible_cast", q.getDisplayName());
            }
        }
        // Draws five particle rays 5 blocks long, at yaw offsets from -0.56 to 0.56 radians in
        // steps of 0.28.
        for (int i = -2; i <= 2; i++) {
            ArcaneGeometry.particles(p, p.getEyePosition(),
                    p.getEyePosition().add(aim.yRot(i * 0.28F).scale(5)), 0xF3E9C3);
        }
    }

    /**
     * Pushes up to 3 items or arrows in front of the caster. The push is 0.55 horizontally plus
     * 0.12 up, and each needs a clear line and an allowed move.
     */
    private static void wind(ServerPlayer p, Vec3 aim) {
        Vec3 push = new Vec3(aim.x, 0, aim.z).normalize().scale(0.55);
        int moved = 0;
        for (Entity e : p.level().getEntities(p, p.getBoundingBox().inflate(6),
                e -> e instanceof ItemEntity || e instanceof AbstractArrow)) {
            if (moved < 3
                    && ArcaneGeometry.line(p, p.getEyePosition(), e.position().add(0, 0.1, 0))
                    && ArcaneGeometry.allowed(p, e.position(), e.position().add(push))
                    && aim.dot(e.position().subtract(p.getEyePosition()).normalize()) >= 0.55
                    && (!(e instanceof ItemEntity item) || (item.getOwner() == null
                            || item.getOwner() == p) && (item.getTarget() == null
                            || item.getTarget().equals(p.getUUID())) && item.getItem().getCount() <= 16)) {
                e.setDeltaMovement(e.getDeltaMovement().add(push).add(0, 0.12, 0));
                // Sends the new velocity to clients.
                e.syncVelocity = true;
                moved++;
                ArcaneGeometry.particles(p, p.getEyePosition(), e.position(), 0xA5D8DD);
            }
        }
        // If nothing moved and the caster is airborne with at most 3 blocks fallen, downward speed
        // is capped at -0.08 and a fall cushion is applied.
        if (moved == 0 && !p.onGround() && p.fallDistance <= 3) {
            p.setDeltaMovement(p.getDeltaMovement().x, Math.max(p.getDeltaMovement().y, -0.08),
                    p.getDeltaMovement().z);
            p.syncVelocity = true;
            HermitArts.cushion(p, 30, 3);
        }
        ArcaneGeometry.say(p, "wind_moved", moved);
    }

    /**
     * A living target within 3 blocks along the aim takes 2 damage. Otherwise an unlit,
     * non-waterlogged campfire, candle or candle cake within 6 blocks is lit.
     */
    private static void spark(ServerPlayer p, Vec3 aim) {
        LivingEntity target = ArcaneGeometry.target(p, aim, 3);
        if (target != null) {
            PowerDamage.hurt(p, "revamp_door_truques", target, 2);
            ArcaneGeometry.particles(p, p.getEyePosition(), target.getEyePosition(), 0xECBC68);
            return;
        }
        BlockHitResult hit = ArcaneGeometry.block(p, aim, 6);
        if (hit.getType() == HitResult.Type.BLOCK
                && ArcaneGeometry.allowed(p, p.getEyePosition(), hit.getLocation())) {
            BlockState b = p.level().getBlockState(hit.getBlockPos());
            if ((b.getBlock() instanceof CampfireBlock || b.getBlock() instanceof CandleBlock
                    || b.getBlock() instanceof CandleCakeBlock) && b.hasProperty(BlockStateProperties.LIT)
                    && !b.getValue(BlockStateProperties.LIT) && b.getFluidState().isEmpty()) {
                // Flag 3 updates neighbours and sends the change to clients.
                p.level().setBlock(hit.getBlockPos(), b.setValue(BlockStateProperties.LIT, true), 3);
                ArcaneGeometry.particles(p, p.getEyePosition(), hit.getLocation(), 0xECBC68);
                return;
            }
        }
        ArcaneGeometry.say(p, "spark_empty");
    }

    /**
     * Removes the root, its speed modifier and its ice display. Calling it for an entity that is
     * not rooted does nothing.
     */
    private static void endFrost(LivingEntity e) {
        Frost r = ROOTS.remove(e);
        if (r == null) {
            return;
        }
        AttributeInstance a = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a != null) {
            a.removeModifier(FROST);
        }
        if (r.model != null) {
            r.model.discard();
        }
    }

    /**
     * Only damage that actually lowers health releases a root or interrupts a player's windup.
     */
    @SubscribeEvent
    public static void hurt(LivingDamageEvent.Post e) {
        if (e.getHealthDamage() > 0) {
            endFrost(e.getEntity());
            if (e.getEntity() instanceof ServerPlayer p) {
                cancel(p);
            }
        }
    }

    /**
     * Jumping breaks a root at once; tick also catches upward motion above 0.2.
     */
    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent e) {
        endFrost(e.getEntity());
    }

    /**
     * Entities carrying the arcane-visual flag are discarded when loaded from disk, so displays
     * left in a saved chunk do not come back without an owner.
     */
    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent e) {
        if (e.loadedFromDisk() && e.getEntity().getPersistentData().getBooleanOr("lotm_arcane_visual", false)) {
            e.setCanceled(true);
            e.getEntity().discard();
        }
    }

    public record VisualView(String signature, BlockPos floor) {
    }

    /**
     * Finds the live illusion whose display is e, in the same level as p. The signature combines
     * the display's UUID and its expiry tick, and the floor is the block below the illusion.
     * Returns null when e is not an active illusion.
     */
    public static VisualView inspectVisual(ServerPlayer p, Entity e) {
        for (Map.Entry<ServerPlayer, State> entry : STATES.entrySet()) {
            State s = entry.getValue();
            if (entry.getKey().level() == p.level() && s.context.valid(entry.getKey())
                    && s.illusion == e && s.illusionUntil > RevampSupport.now(p)) {
                return new VisualView("illusion:" + e.getUUID() + ":" + s.illusionUntil,
                        BlockPos.containing(s.illusionAt).below());
            }
        }
        return null;
    }

    public static boolean rooted(LivingEntity e) {
        return ROOTS.containsKey(e);
    }

    /**
     * Stops only lured mobs that still have no target; mobs that have picked a target keep their
     * navigation.
     */
    private static void dropIllusion(State s) {
        if (s.illusion != null) {
            s.illusion.discard();
        }
        s.illusion = null;
        s.illusionUntil = 0;
        for (Lure l : s.lures) {
            if (l.mob.isAlive() && l.mob.getTarget() == l.prior) {
                l.mob.getNavigation().stop();
            }
        }
        s.lures.clear();
    }

    /**
     * Reports an interruption only when a prep was pending, but clears the casting focus in every
     * case.
     */
    public static void cancel(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && s.prep != null) {
            SkillFeedback.cancel(p, s.prep.id, "lotm.arcane.interrupted");
            s.prep = null;
        }
        CastingFocus.clear(p);
    }

    /**
     * Full teardown: cancels the windup, removes the State, drops the illusion, and ends every
     * root the player owns or is under.
     */
    public static void clear(ServerPlayer p) {
        cancel(p);
        State s = STATES.remove(p);
        if (s != null) {
            dropIllusion(s);
        }
        for (Map.Entry<LivingEntity, Frost> e : List.copyOf(ROOTS.entrySet())) {
            if (e.getValue().owner == p || e.getKey() == p) {
                endFrost(e.getKey());
            }
        }
    }

    /**
     * Overrides the shown cost: the quick-mode astrology cost, and 1 or 0 for navigation depending
     * on whether the player is sneaking.
     */
    public static void describe(ServerPlayer p, String id, JsonObject row) {
        State s = STATES.get(p);
        if (id.equals("revamp_door_astrologia") && s != null && s.quick) {
            row.addProperty("cost", RevampModules.referenceCost(7, 0.5));
        }
        if (id.equals("revamp_door_navegacao")) {
            row.addProperty("cost", p.isShiftKeyDown() ? 1 : 0);
        }
    }

    /**
     * Exports the waybook only to navigation owners. The trick mode and guide appear only when a
     * State exists, and the guide only while active and in the current dimension.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_door_navegacao")) {
            return;
        }
        ArcaneFieldNotes b = ArcaneFieldNotes.load(p);
        JsonObject data = new JsonObject();
        data.add("marks", new Gson().toJsonTree(b.marks));
        data.add("trail", new Gson().toJsonTree(b.trail));
        data.add("doors", new Gson().toJsonTree(b.doors));
        data.addProperty("selected", b.selected);
        data.addProperty("valid", b.valid);
        out.add("waybook", data);
        State s = STATES.get(p);
        if (s != null) {
            out.addProperty("trickMode", s.trick);
            if (s.guide != null && s.guideUntil > RevampSupport.now(p)
                    && s.guide.dimension().equals(ArcaneFieldNotes.dimension(p))) {
                JsonObject g = new JsonObject();
                g.addProperty("x", s.guide.x());
                g.addProperty("y", s.guide.y());
                g.addProperty("z", s.guide.z());
                // Both values are in ticks here, unlike the seconds shown in the guide message.
                g.addProperty("ticks", s.guideUntil - RevampSupport.now(p));
                g.addProperty("age", Math.max(0L, RevampSupport.now(p) - s.guide.at()));
                out.add("arcaneGuide", g);
            }
        }
    }

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private DoorArcana() {
    }
}
