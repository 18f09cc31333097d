/*
 * Runs three player skills on the server, each named in ids(): a contortion that forces a swimming
 * pose to squeeze through low gaps (or, with BizarroAbilities acquired, a timed wolf form), an
 * illusion that spawns StageImage actors replaying a recorded take or veils a dropped item the
 * player owns, and a wound shift that heals part of a recent physical hit and repays it later as
 * damage. Live per-player state sits in the weak maps STATES and WOUNDS, while the repayment
 * record sits in the player's persistent data under DEBT. cast and secondary are the input entry
 * points, and tick advances timers, recording, scene playback and debt. The event handlers record
 * wounds and end scenes when an image is hit or used, and clear tears all of it down.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class FoolStage {
    /**
     * One sampled pose of a recording: the offset from where the recording started (replayed as an
     * offset from the stage anchor), look angles and the crouch flag.
     */
    public record Frame(double x, double y, double z, float yaw, float pitch, boolean crouch) {
        Vec3 relative() { return new Vec3(x, y, z); }
    }

    /**
     * The last qualifying physical hit. The epoch and level are kept so that a hit taken under a
     * different PlayerService epoch or in another level cannot be shifted.
     */
    private record Wound(float damage, long at, long epoch, Object level) {}

    /**
     * A recording in progress: tick appends frames as offsets from start, and the elapsed time is
     * measured from at.
     */
    private static final class Recording {
        final Vec3 start;
        final long at;
        final List<Frame> frames = new ArrayList<>();

        Recording(ServerPlayer p) {
            start = p.position();
            at = RevampSupport.now(p);
        }
    }

    /**
     * A live illusion, in one of two shapes: actor playback, where images and frames are filled
     * and object is null, or an object veil, where object names the ItemEntity and frames is
     * empty. lures maps each mob pulled toward an image to the target it had before, so endScene
     * only stops mobs that have not picked a new target.
     */
    private static final class Scene {
        final Vec3 anchor;
        final long until;
        final int duration;
        final List<StageImage> images = new ArrayList<>();
        final List<Frame> frames;
        final UUID object;
        final Set<UUID> tested = new HashSet<>();
        final Map<Mob, LivingEntity> lures = new WeakHashMap<>();

        Scene(ServerPlayer p, Vec3 at, List<Frame> frames, UUID object) {
            anchor = at;
            // The duration doubles from 160 to 320 with BizarroAbilities. until is absolute, and
            // scene() recovers the elapsed time as duration minus (until minus now).
            duration = BizarroAbilities.acquired(PlayerService.state(p)) ? 320 : 160;
            until = RevampSupport.now(p) + duration;
            // Copied so that a later change to the take cannot alter playback that is already
            // running.
            this.frames = List.copyOf(frames);
            this.object = object;
        }
    }

    /**
     * Mutable per-player skill state, created lazily by state(). tick, and most readers, use
     * STATES.get so they never create one.
     */
    private static final class State {
        final RevampRuntime.Context context;
        /**
         * The time at which the bone pose expires, reset to 0 whenever the pose ends.
         */
        long boneUntil;
        /**
         * The last position where a standing 0.6 by 1.8 box fitted. When leaving the small pose or
         * the wolf form, the player is teleported here if they are wedged.
         */
        Vec3 lastHumanSafe;
        /**
         * True only while this class owns the forced SWIMMING pose. tick drops ownership without
         * touching the pose if something else replaced it.
         */
        boolean ownsPose;
        /**
         * animalMode is a toggle that makes the next cast of the bones skill become the wolf form,
         * while animal is true only while that form is running.
         */
        boolean animalMode;
        boolean animal;
        long animalUntil;
        long animalAttack;
        /**
         * 0 spawns one actor, 1 spawns 2 or 4 actors, and 2 veils an owned item. secondary cycles
         * through these values.
         */
        int sceneMode;
        /**
         * 0 puts the debt penalty on attack speed and 1 puts it on movement speed.
         */
        int limb;
        /**
         * The marked floor block. Actors stand on the block above it.
         */
        BlockPos stage;
        Recording recording;
        /**
         * The last finished recording. When it is empty, a cast plays a single still frame using
         * the player's current look.
         */
        List<Frame> take = List.of();
        Scene scene;

        State(ServerPlayer p) {
            context = RevampRuntime.Context.capture(p);
            lastHumanSafe = p.position();
        }
    }

    /**
     * Weak keys let the entry of a discarded player object be collected without an explicit clear.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    private static final Map<ServerPlayer, Wound> WOUNDS = new WeakHashMap<>();
    /**
     * The persistent-data compound that holds remaining, pulses, next and limb for the wound debt.
     */
    private static final String DEBT = "lotm_stage_wound_debt";
    /**
     * One fixed modifier id, so limb() can remove the penalty from either attribute without
     * knowing which one received it.
     */
    private static final Identifier LIMB = Identifier.fromNamespaceAndPath("lotm", "transferred_limb");
    public static final ResourceKey<DamageType> DEBT_TYPE = ResourceKey.create(Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("lotm", "wound_debt"));

    public static Set<String> ids() { return Set.of("revamp_fool_ossos", "revamp_fool_ilusao", "revamp_fool_ferida"); }
    public static void register() { NeoForge.EVENT_BUS.register(FoolStage.class); }
    private static State state(ServerPlayer p) { return STATES.computeIfAbsent(p, State::new); }
    private static void say(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.foolstage." + key, args));
    }
    public static boolean busy(ServerPlayer p) { return false; }
    /**
     * True while any of the four effects runs: the bone timer, the wolf form, a scene or a
     * recording.
     */
    public static boolean sustained(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && (s.boneUntil > RevampSupport.now(p) || s.animal || s.scene != null || s.recording != null);
    }

    /**
     * Requires a loaded chunk, permission to use the block, a position inside the world border,
     * and no collision for a 0.6-wide box that is 0.6 tall when small and 1.8 tall when standing.
     */
    private static boolean fits(ServerPlayer p, Vec3 at, boolean small) {
        return p.level().hasChunkAt(BlockPos.containing(at)) && WorldService.mayUse(p, BlockPos.containing(at))
                && p.level().getWorldBorder().isWithinBounds(BlockPos.containing(at))
                && p.level().noCollision(p, EntityDimensions.scalable(0.6F,
                        small ? 0.6F : 1.8F).makeBoundingBox(at));
    }

    /**
     * Probes 0.8 blocks ahead along the horizontal look direction for a low gap: a small box must
     * fit there but a standing box must not, the block must hold no fluid, and the block below
     * must have a sturdy top face.
     */
    private static boolean gap(ServerPlayer p) {
        Vec3 v = p.getLookAngle().multiply(1, 0, 1).normalize();
        // When the player looks straight up or down, the flattened vector is near zero and
        // normalizes to zero, so this rejects the probe rather than testing the player's own spot.
        if (v.lengthSqr() < 0.5) return false;
        Vec3 to = p.position().add(v.scale(0.8));
        return ArcaneGeometry.allowed(p, p.position(), to)
                && fits(p, to, true) && !fits(p, to, false)
                && p.level().getFluidState(BlockPos.containing(to)).isEmpty() && p.level().getBlockState(BlockPos.containing(to).below())
                        .isFaceSturdy(p.level(), BlockPos.containing(to).below(), Direction.UP);
    }

    /**
     * Returns false only for an id this class does not own. Every handled case returns true, with
     * any failure reported through say. Recasting a skill that is already active ends it before
     * the availability checks, so switching off works even when casting is blocked.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!ids().contains(id)) return false;
        State s = state(p);
        if (id.equals("revamp_fool_ossos") && s.animal) { endAnimal(p, s); return true; }
        if (id.equals("revamp_fool_ossos") && s.ownsPose) { endBones(p, s); return true; }
        if (id.equals("revamp_fool_ilusao") && s.scene != null) { endScene(s); say(p, "scene_off"); return true; }
        if (!ArcaneGeometry.canCast(p, id) || !s.context.valid(p)) { say(p, "unavailable"); return true; }

        if (id.equals("revamp_fool_ossos")) {
            // The wolf form needs both the toggle and acquisition. If acquisition is lost, the
            // cast falls through to the bone pose.
            if (s.animalMode && BizarroAbilities.acquired(PlayerService.state(p))) {
                beginAnimal(p, s);
                return true;
            }
            // The bone pose needs sneaking, a free body that is not riding, sleeping, swimming,
            // already held in a forced pose or tagged as grappled, and a low gap straight ahead.
            if (!p.isShiftKeyDown() || p.isPassenger() || p.isSleeping() || p.isInWater()
                    || p.getForcedPose() != null || p.entityTags().contains("lotm_strong_grapple")
                    || !gap(p)) { say(p, "gap"); return true; }
            // The charge comes after every check, so a rejected cast costs nothing.
            if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true;
            s.lastHumanSafe = p.position();
            s.boneUntil = RevampSupport.now(p) + 120;
            s.ownsPose = true;
            // The forced pose keeps the player swimming-sized, and setPose plus refreshDimensions
            // shrink the hitbox right away instead of on a later update.
            p.setForcedPose(Pose.SWIMMING);
            p.setPose(Pose.SWIMMING);
            p.refreshDimensions();
            say(p, "bones_on");
            SkillFeedback.success(p, id, p.getEyePosition());
            return true;
        }

        if (id.equals("revamp_fool_ferida")) {
            Wound w = WOUNDS.get(p);
            // The shift is refused unless the wound is at most 30 old, comes from the same epoch
            // and level, no debt is outstanding, and no paper recovery timer is running.
            if (w == null || RevampSupport.now(p) - w.at > 30 || w.epoch != PlayerService.state(p).epoch()
                    || w.level != p.level() || debt(p) > 0
                    || p.getPersistentData().getLongOr("lotm_paper_recovery", 0L) > RevampSupport.now(p)) {
                say(p, "wound");
                return true;
            }
            // The heal is half the hit, capped by missing health and by 6. For example, a 10
            // damage hit with 8 missing health gives min(6, min(5, 8)) = 5, while a 20 damage hit
            // with 3 missing health gives 3.
            float refund = Math.min(6, Math.min(w.damage * 0.5F, p.getMaxHealth() - p.getHealth()));
            // At full health, or near it, there is nothing to shift, so no charge is taken.
            if (refund < 0.1) {
                say(p, "wound");
                return true;
            }
            if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true;
            // The wound is removed before the debt is written, so the same hit cannot be shifted
            // twice.
            WOUNDS.remove(p);
            // The healed amount becomes debt, repaid in 6 pulses with the first one 20 after now.
            // The chosen limb is stored so tickDebt keeps the same penalty; secondary refuses to
            // change the limb while debt remains.
            CompoundTag d = new CompoundTag();
            d.putDouble("remaining", refund);
            d.putInt("pulses", 6);
            d.putLong("next", RevampSupport.now(p) + 20);
            d.putInt("limb", s.limb);
            p.getPersistentData().put(DEBT, d);
            p.setHealth(Math.min(p.getMaxHealth(), p.getHealth() + refund));
            limb(p, s.limb, true);
            say(p, "wound_shift", String.format(Locale.ROOT, "%.1f", refund),
                    Component.translatable("lotm.foolstage.limb." + s.limb));
            SkillFeedback.success(p, id, p.getEyePosition());
            return true;
        }

        // A sneaking cast of the illusion only marks the stage floor, with no charge. Casting with
        // Bizarro acquired doubles the search range to 24.
        if (p.isShiftKeyDown()) {
            BlockPos floor = ArcaneGeometry.floor(p, BizarroAbilities.acquired(PlayerService.state(p)) ? 24 : 12);
            if (floor == null) {
                say(p, "stage_floor");
                return true;
            }
            s.stage = floor;
            say(p, "stage_mark", floor.getX(), floor.getY() + 1, floor.getZ());
            return true;
        }
        // A scene cannot start while a take is still being recorded.
        if (s.recording != null) { say(p, "recording"); return true; }
        if (s.sceneMode == 2) {
            ItemEntity object = ownedLooked(p);
            if (object == null) { say(p, "own_object"); return true; }
            if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true;
            // A veil is anchored at the item's current position, and scene() ends it if the item
            // drifts more than 0.5 from there.
            s.scene = new Scene(p, object.position(), List.of(), object.getUUID());
            say(p, "veil_on");
            SkillFeedback.success(p, id, object.position());
            return true;
        }
        // The marked floor must still be valid and within 25 blocks (625 squared) with Bizarro, or
        // 13 blocks (169 squared) without, of the player.
        if (s.stage == null || !ArcaneGeometry.floor(p, s.stage)
                || p.distanceToSqr(Vec3.atCenterOf(s.stage)) > (BizarroAbilities.acquired(
                        PlayerService.state(p)) ? 625 : 169)) { say(p, "stage_floor"); return true; }
        List<Frame> frames = s.take.isEmpty()
                ? List.of(new Frame(0, 0, 0, p.getYRot(), p.getXRot(), p.isShiftKeyDown())) : s.take;
        Vec3 at = Vec3.atBottomCenterOf(s.stage.above());
        // Actors are laid out 1.2 apart along x, so with 4 actors the offsets are 0, 1.2, 2.4 and
        // 3.6.
        int count = s.sceneMode == 1 ? (BizarroAbilities.acquired(PlayerService.state(p)) ? 4 : 2) : 1;
        // Every frame is checked at every actor offset before anything spawns, so a take that
        // would walk into a wall or out of sight is refused up front rather than ending mid-scene.
        for (Frame frame : frames) for (int i = 0; i < count; i++) {
            Vec3 place = at.add(frame.relative()).add(i * 1.2, 0, 0);
            if (!fits(p, place, false) || !ArcaneGeometry.line(p, at.add(0, 1, 0),
                    place.add(0, 1, 0))) { say(p, "stage_blocked"); return true; }
        }
        // -1 and false are used when no persona is active, or when the stored book has no persona.
        int skin = -1;
        boolean slim = false;
        try {
            RevampBook.Persona persona = RevampStorage.book(p).persona();
            if (persona != null && RevampBodies.personaActive(p)) {
                skin = persona.skin();
                slim = persona.slim();
            }
        } catch (IOException bad) {
            say(p, "storage");
            return true;
        }

        Scene scene = new Scene(p, at, frames, null);
        // If any actor fails to be created or added, the actors already placed are discarded, so
        // no partial scene stays in the world.
        for (int i = 0; i < count; i++) {
            StageImage actor = StageImage.TYPE.get().create(p.level(), EntitySpawnReason.EVENT);
            if (actor == null) {
                scene.images.forEach(Entity::discard);
                return true;
            }
            actor.appearance(p.getUUID(), skin, slim);
            Frame start = frames.getFirst();
            actor.snapTo(at.x + i * 1.2 + start.x, at.y + start.y, at.z + start.z, start.yaw, start.pitch);
            if (!p.level().addFreshEntity(actor)) {
                actor.discard();
                scene.images.forEach(Entity::discard);
                return true;
            }
            scene.images.add(actor);
        }
        // The charge is taken after spawning, so the actors are discarded again when the charge
        // fails.
        if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) {
            scene.images.forEach(Entity::discard);
            return true;
        }
        s.scene = scene;
        say(p, "scene_on");
        SkillFeedback.success(p, id, at);
        return true;
    }

    /**
     * Returns the nearest owned dropped stack of at most 16 items, with no pickup target or a
     * pickup target of p, whose slightly inflated box is crossed by the 8-block look ray and which
     * is in line of sight. The starting dist of 64 is 8 squared, so any hit along the ray
     * qualifies.
     */
    private static ItemEntity ownedLooked(ServerPlayer p) {
        Vec3 from = p.getEyePosition();
        Vec3 to = from.add(p.getLookAngle().scale(8));
        ItemEntity best = null;
        double dist = 64;
        for (ItemEntity item : p.level().getEntitiesOfClass(ItemEntity.class, new AABB(from, to).inflate(0.4),
                e -> e.isAlive() && e.getItem().getCount() <= 16 && e.getOwner() == p
                        && (e.getTarget() == null || e.getTarget().equals(p.getUUID()))))
        {
            Optional<Vec3> cross = item.getBoundingBox().inflate(0.15).clip(from, to);
            if (cross.isPresent() && from.distanceToSqr(cross.get()) < dist
                    && ArcaneGeometry.line(p, from, item.position().add(0, 0.1, 0))) {
                best = item;
                dist = from.distanceToSqr(cross.get());
            }
        }
        return best;
    }

    /**
     * The secondary action: it picks the debt limb for the wound skill, records or cycles modes
     * for the illusion, and toggles the wolf mode for the bones skill.
     */
    public static void secondary(ServerPlayer p, String id) {
        if (!ids().contains(id)) return;
        State s = state(p);
        if (id.equals("revamp_fool_ferida")) {
            if (debt(p) > 0) say(p, "debt_active");
            else {
                // Flips between 0 and 1.
                s.limb = 1 - s.limb;
                say(p, "limb_selected", Component.translatable("lotm.foolstage.limb." + s.limb));
            }
        } else if (id.equals("revamp_fool_ilusao")) {
            // Sneaking starts a fresh recording. It ends any scene and clears the old take, so a
            // cast made during or after the recording cannot replay stale frames.
            if (p.isShiftKeyDown()) {
                endScene(s);
                s.recording = new Recording(p);
                s.take = List.of();
                say(p, "recording");
            } else if (s.recording != null) {
                s.recording = null;
                say(p, "record_cancel");
            } else {
                endScene(s);
                // Cycles 0, 1, 2, 0. The running scene is ended first, so a scene never continues
                // under a mode it was not built for.
                s.sceneMode = (s.sceneMode + 1) % 3;
                say(p, "mode", Component.translatable("lotm.foolstage.scene." + s.sceneMode));
            }
        } else if (id.equals("revamp_fool_ossos")) {
            // Both active forms are ended before the toggle, so switching modes never leaves one
            // of them running.
            if (s.animal) endAnimal(p, s);
            if (s.ownsPose) endBones(p, s);
            if (BizarroAbilities.acquired(PlayerService.state(p))) {
                s.animalMode = !s.animalMode;
                p.sendSystemMessage(Component.translatable("lotm.bizarro.animal_mode",
                        Component.translatable(s.animalMode ? "entity.minecraft.wolf" : "lotm.bizarro.human")));
            }
        }
    }

    /**
     * tickDebt runs before the state lookup because the debt lives in persistent data and must
     * keep paying out even when the player has no State.
     */
    public static void tick(ServerPlayer p) {
        tickDebt(p);
        State s = STATES.get(p);
        if (s == null) return;
        // When the captured context stops matching, or the bones skill is no longer acquired,
        // every effect is torn down through clear.
        if (!s.context.valid(p) || !RevampModules.acquired(PlayerService.state(p), "revamp_fool_ossos")) {
            clear(p);
            return;
        }
        if (s.animal) {
            if (!BizarroAbilities.acquired(PlayerService.state(p)) || RevampSupport.now(p) >= s.animalUntil
                    || p.isPassenger() || p.isSleeping() || RevampLaw.blocks(p, "revamp_fool_ossos")
                    || RevampTransfers.blocked(p, "revamp_fool_ossos")) endAnimal(p, s);
            else {
                if (fits(p, p.position(), false)) s.lastHumanSafe = p.position();
                // Every 20 ticks the form costs 1, and failing to pay ends it. Otherwise the form
                // lease is pushed 40 ahead, so it lapses by itself if ticks stop.
                if (p.tickCount % 20 == 0 && !RevampSupport.spend(p, 1)) endAnimal(p, s);
                else PowerForms.set(p, "nature_wolf", RevampSupport.now(p) + 40);
            }
        }
        if (s.ownsPose) {
            // Something else changed the forced pose, so ownership is dropped without touching the
            // pose.
            if (p.getForcedPose() != Pose.SWIMMING) {
                s.ownsPose = false;
                s.boneUntil = 0;
            } else if (RevampSupport.now(p) >= s.boneUntil || p.isPassenger() || p.isInWater()) endBones(p, s);
            else if (fits(p, p.position(), false)) s.lastHumanSafe = p.position();
        }
        if (s.recording != null) {
            Recording r = s.recording;
            // The recording is cancelled if the player moves more than 6 blocks (36 squared) from
            // the start, mounts something, or is blocked by RevampLaw.
            if (p.position().distanceToSqr(r.start) > 36 || p.isPassenger()
                    || RevampLaw.blocks(p, "revamp_fool_ilusao")) {
                s.recording = null;
                say(p, "record_cancel");
            } else if ((RevampSupport.now(p) - r.at) % 3 == 0 && r.frames.size() < 20) {
                Vec3 v = p.position().subtract(r.start);
                r.frames.add(new Frame(v.x, v.y, v.z, p.getYRot(), p.getXRot(), p.isShiftKeyDown()));
            }
            // At 60 elapsed the take is frozen. Samples at 0, 3 … 57 give at most 20 frames, which
            // matches the cap.
            if (s.recording != null && RevampSupport.now(p) - r.at >= 60) {
                s.take = List.copyOf(r.frames);
                s.recording = null;
                say(p, "recorded", s.take.size());
            }
        }
        if (s.scene != null) scene(p, s);
    }

    private static void scene(ServerPlayer p, State s) {
        Scene scene = s.scene;
        // The scene ends on timeout, when the player is more than 32 blocks (1024 squared) from
        // the anchor, or when RevampLaw or RevampTransfers blocks the skill.
        if (RevampSupport.now(p) >= scene.until || p.distanceToSqr(scene.anchor) > 1024
                || RevampLaw.blocks(p, "revamp_fool_ilusao")
                || RevampTransfers.blocked(p, "revamp_fool_ilusao")) {
            endScene(s);
            return;
        }
        if (scene.object != null) {
            Entity e = p.level().getEntity(scene.object);
            // The veil breaks if the item is gone or changes owner, moves more than 0.5 from the
            // anchor, stands on a block the player may not use, or has any living entity other
            // than p within 0.5.
            if (!(e instanceof ItemEntity item) || item.getOwner() != p
                    || item.position().distanceToSqr(scene.anchor) > 0.25
                    || !WorldService.mayUse(p, item.blockPosition())
                    || !p.level().getEntitiesOfClass(LivingEntity.class, item.getBoundingBox().inflate(0.5),
                            a -> a != p && a.isAlive()).isEmpty()) {
                endScene(s);
                return;
            }
        } else {
            // One recorded frame every 3 ticks, interpolated in between.
            double phase = (scene.duration - (scene.until - RevampSupport.now(p))) / 3.0;
            // The frame index wraps, so the take loops. For example, a phase of 7.33 blends frame
            // 7 toward frame 8 with an alpha of 0.33, and the last frame blends toward frame 0.
            int frame = (int) phase % scene.frames.size();
            float alpha = (float) (phase - Math.floor(phase));
            Frame f = scene.frames.get(frame);
            Frame next = scene.frames.get((frame + 1) % scene.frames.size());
            for (int i = 0; i < scene.images.size(); i++) {
                StageImage image = scene.images.get(i);
                Vec3 at = scene.anchor.add(f.relative().lerp(next.relative(), alpha))
                        .add(i * 1.2, 0, 0);
                // The scene ends as soon as an image is dead, has been attacked, or its next spot
                // is blocked, out of sight of its current spot, or not usable by the player.
                if (!image.isAlive() || image.getLastAttacker() != null || !fits(p, at, false)
                        || !ArcaneGeometry.line(p, image.position().add(0, 0.8, 0), at.add(0, 0.8, 0))
                        || !WorldService.mayUse(p, BlockPos.containing(at)))
                { endScene(s); return; }
                Vec3 old = image.position();
                image.setPos(at);
                image.setYRot(Mth.rotLerp(alpha, f.yaw, next.yaw));
                image.setXRot(Mth.lerp(alpha, f.pitch, next.pitch));
                // The walk amount scales with the distance moved this step and saturates at 1 once
                // the step reaches 0.25.
                image.pose(f.crouch, (float) Math.min(1, old.distanceTo(at) * 4));
                // Any living entity other than the owner touching an image reveals the scene.
                if (!p.level().getEntitiesOfClass(LivingEntity.class, image.getBoundingBox().inflate(0.2),
                        a -> a != p && a.isAlive()).isEmpty()) { endScene(s); return; }
                // A projectile ends the scene only if its next movement segment crosses the
                // image's box.
                for (Projectile projectile : p.level().getEntitiesOfClass(Projectile.class,
                        image.getBoundingBox().inflate(3), Entity::isAlive))
                {
                    if (image.getBoundingBox().clip(projectile.position(),
                            projectile.position().add(projectile.getDeltaMovement())).isPresent())
                    { endScene(s); return; }
                }
                // Every 20 ticks the image plays a footstep and lures up to 6 enemy mobs within 10
                // that are idle or already targeting p. The count rises before the sight check, so
                // mobs without line of sight still use up slots.
                if (p.tickCount % 20 == 0) {
                    p.level().playSound(null, image.blockPosition(), SoundEvents.STONE_STEP, SoundSource.PLAYERS,
                            0.45f, 1f);
                    int n = 0;
                    for (Mob mob : p.level().getEntitiesOfClass(Mob.class, image.getBoundingBox().inflate(10),
                            m -> !m.isNoAi() && SkillTargets.enemy(p, m)
                                    && (m.getTarget() == null || m.getTarget() == p))) {
                        if (++n > 6) break;
                        if (!ArcaneGeometry.line(p, mob.getEyePosition(), image.position().add(0, 1, 0))) continue;
                        Path path = mob.getNavigation().createPath(image.blockPosition(), 1);
                        if (ArcaneGeometry.pathAllowed(p, path)) {
                            // putIfAbsent keeps the first recorded target, so later lures cannot
                            // overwrite the original one.
                            scene.lures.putIfAbsent(mob, mob.getTarget());
                            mob.getNavigation().moveTo(path, 0.8);
                        }
                    }
                }
            }
        }
        // Every 5 ticks, any other player with perception or mystery active who is within 16
        // blocks and looking within about 16 degrees of the anchor (dot product 0.96), with clear
        // line of sight, reveals and ends the scene.
        if (p.tickCount % 5 == 0) for (ServerPlayer observer : p.level().players()) {
            if (observer == p || (!PerceptionPowers.active(observer) && !HermitArts.mysteryActive(observer))
                    || observer.distanceToSqr(scene.anchor) > 256
                    || observer.getLookAngle().dot(scene.anchor.add(0, 0.7, 0)
                            .subtract(observer.getEyePosition()).normalize()) < 0.96
                    || !ArcaneGeometry.line(observer, observer.getEyePosition(), scene.anchor.add(0, 0.7, 0)))
                continue;
            say(observer, "scene_revealed");
            endScene(s);
            return;
        }
    }

    /**
     * Discards the images and stops each lured mob that is alive and whose target is still null or
     * unchanged. Mobs that have chosen a new target are left alone.
     */
    private static void endScene(State s) {
        if (s.scene == null) return;
        for (StageImage e : s.scene.images) e.discard();
        for (Mob mob : s.scene.lures.keySet()) if (mob.isAlive()
                && (mob.getTarget() == null || mob.getTarget() == s.scene.lures.get(mob))) mob.getNavigation().stop();
        s.scene = null;
    }

    public static boolean animal(ServerPlayer p) { State s = STATES.get(p); return s != null && s.animal; }
    /**
     * The wolf form needs the player to be on the ground, free, not held in a forced pose, and to
     * have room for the wolf's box. Its cost is a fixed 18, which describe also reports.
     */
    private static void beginAnimal(ServerPlayer p, State s) {
        if (!p.onGround() || p.isPassenger() || p.isSleeping() || p.isInWater()
                || p.getForcedPose() != null || !p.level().noCollision(p,
                        RevampBodies.dimensions("nature_wolf").makeBoundingBox(p.position()))) {
            say(p, "gap");
            return;
        }
        if (!ArcaneGeometry.charge(p, "revamp_fool_ossos", 18)) return;
        s.lastHumanSafe = p.position();
        s.animal = true;
        // The form lasts 600, and tick also ends it early on any blocking condition.
        s.animalUntil = RevampSupport.now(p) + 600;
        RevampBodies.bizarroShape(p, true);
        PowerForms.set(p, "nature_wolf", RevampSupport.now(p) + 40);
        PowerForms.refresh(p.level());
        p.sendSystemMessage(Component.translatable("lotm.bizarro.animal_on"));
    }

    /**
     * Teleports back to lastHumanSafe only when the player is alive, in the captured dimension,
     * wedged where a standing box no longer fits, and that spot both fits and passes the safety
     * and permission checks. Otherwise the player is restored in place.
     */
    private static void endAnimal(ServerPlayer p, State s) {
        if (!s.animal) return;
        if (p.isAlive() && s.context.dimension().equals(p.level().dimension().identifier().toString())
                && !fits(p, p.position(), false) && fits(p, s.lastHumanSafe, false)
                && RevampSupport.safe(p, s.lastHumanSafe)
                && WorldService.mayUse(p, BlockPos.containing(s.lastHumanSafe)))
            p.teleportTo(p.level(), s.lastHumanSafe.x, s.lastHumanSafe.y, s.lastHumanSafe.z, Set.of(),
                    p.getYRot(), p.getXRot(), false);
        s.animal = false;
        s.animalUntil = 0;
        RevampBodies.bizarroShape(p, false);
        PowerForms.clear(p.getUUID(), "nature_wolf");
        PowerForms.refresh(p.level());
    }

    /**
     * While in wolf form every normal attack is cancelled and replaced by a bite. The bite deals 4
     * through PowerDamage to an enemy within 2.8, at most once per 20.
     */
    public static void animalAttack(ServerPlayer p, AttackEntityEvent event) {
        State s = STATES.get(p);
        if (s == null || !s.animal) return;
        event.setCanceled(true);
        if (RevampSupport.now(p) < s.animalAttack) return;
        if (event.getTarget() instanceof LivingEntity target && ArcaneGeometry.enemy(p, target, 2.8)) {
            s.animalAttack = RevampSupport.now(p) + 20;
            PowerDamage.hurt(p, "revamp_fool_ossos", target, 4);
        }
    }

    /**
     * If the dimension, epoch or acquisition no longer matches, the pose is dropped without any
     * teleport, because lastHumanSafe may belong to another world.
     */
    private static void endBones(ServerPlayer p, State s) {
        if (!s.ownsPose) return;
        if (!s.context.dimension().equals(p.level().dimension().identifier().toString())
                || s.context.epoch() != PlayerService.state(p).epoch()
                || !RevampModules.acquired(PlayerService.state(p), "revamp_fool_ossos")) {
            if (p.getForcedPose() == Pose.SWIMMING) p.setForcedPose(null);
            s.ownsPose = false;
            s.boneUntil = 0;
            p.refreshDimensions();
            return;
        }
        // A player wedged in a low space is teleported to lastHumanSafe. If that spot is unusable,
        // the pose is released where the player stands.
        if (p.isAlive() && !fits(p, p.position(), false)) {
            if (!fits(p, s.lastHumanSafe, false) || !RevampSupport.safe(p, s.lastHumanSafe)) {
                p.setForcedPose(null);
                s.ownsPose = false;
                s.boneUntil = 0;
                p.refreshDimensions();
                say(p, "bones_off");
                return;
            }
            p.teleportTo(p.level(), s.lastHumanSafe.x, s.lastHumanSafe.y, s.lastHumanSafe.z, Set.of(),
                    p.getYRot(), p.getXRot(), false);
        }
        if (p.getForcedPose() == Pose.SWIMMING) {
            p.setForcedPose(null);
            // The player returns to crouching or standing to match the sneak key, so the pose does
            // not flash to standing while sneaking.
            p.setPose(p.isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING);
        }
        s.ownsPose = false;
        s.boneUntil = 0;
        p.refreshDimensions();
        say(p, "bones_off");
    }

    /**
     * Reads the remaining debt, clamped to 0 through 6 to match the refund cap. It is 0 when there
     * is no record.
     */
    public static double debt(ServerPlayer p) {
        return Math.clamp(p.getPersistentData().getCompoundOrEmpty(DEBT).getDoubleOr("remaining", 0), 0, 6);
    }
    /**
     * Removes the LIMB modifier from both attributes first, then, if on is set, adds -35% of the
     * total to attack speed for 0 or movement speed for 1. For example, a movement speed of 0.1
     * becomes 0.065.
     */
    private static void limb(ServerPlayer p, int which, boolean on) {
        AttributeInstance speed = p.getAttribute(which == 0 ? Attributes.ATTACK_SPEED : Attributes.MOVEMENT_SPEED);
        for (Holder<Attribute> key : List.of(Attributes.ATTACK_SPEED, Attributes.MOVEMENT_SPEED)) {
            AttributeInstance a = p.getAttribute(key);
            if (a != null) a.removeModifier(LIMB);
        }
        if (on && speed != null) speed.addTransientModifier(new AttributeModifier(LIMB, -0.35,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
    // Pays the remaining debt back as damage, split evenly over the pulses left.
    private static void tickDebt(ServerPlayer p) {
        // With no debt the modifier is removed on every tick, which also clears a penalty left
        // behind by clear.
        double left = debt(p);
        if (left <= 0) { limb(p, 0, false); return; }
        // Death cancels the debt, and it is not repaid.
        if (!p.isAlive()) { p.getPersistentData().remove(DEBT); limb(p, 0, false); return; }
        CompoundTag d = p.getPersistentData().getCompoundOrEmpty(DEBT);
        // Clamping keeps the divisor at least 1, even when the record is damaged.
        int pulses = Math.clamp(d.getIntOr("pulses", 1), 1, 6);
        int which = Math.clamp(d.getIntOr("limb", 0), 0, 1);
        limb(p, which, true);
        // When next is missing it defaults to now, so payment happens at once.
        if (RevampSupport.now(p) < d.getLongOr("next", RevampSupport.now(p))) return;
        // Payments are equal: 5 debt over 6 pulses pays 0.833, leaving 4.167 over 5 pulses, which
        // pays 0.833 again.
        double amount = left / pulses;
        d.putDouble("remaining", Math.max(0, left - amount));
        d.putInt("pulses", pulses - 1);
        d.putLong("next", RevampSupport.now(p) + 20);
        // The last pulse deletes the record and the penalty.
        if (pulses <= 1) { p.getPersistentData().remove(DEBT); limb(p, which, false); }
        else p.getPersistentData().put(DEBT, d);
        DamageSource source = new DamageSource(p.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DEBT_TYPE));
        // The damage uses the registered DEBT_TYPE, and getOrThrow throws if that type is missing
        // from the registry.
        p.hurtServer(p.level(), source, (float) amount);
    }
    /**
     * Runs last, so it sees the final health damage. It remembers physical hits not dealt by a
     * boss as the shiftable wound, and any hit cancels a recording in progress.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getHealthDamage() <= 0
                || !PaperCraft.physical(e.getSource())) return;
        if ((e.getSource().getEntity() instanceof LivingEntity l)
                && SkillTargets.boss(l)) return;
        WOUNDS.put(p, new Wound(e.getHealthDamage(), RevampSupport.now(p),
                PlayerService.state(p).epoch(), p.level()));
        State s = STATES.get(p);
        if (s != null && s.recording != null) {
            s.recording = null;
            say(p, "record_cancel");
        }
    }

    /**
     * Hitting any player's stage image from within 4 blocks (16 squared), on a block the attacker
     * may use, reveals and ends that scene and cancels the hit. Otherwise the attack goes to the
     * wolf bite handler.
     */
    @SubscribeEvent
    public static void hit(AttackEntityEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        for (Map.Entry<ServerPlayer, State> entry : List.copyOf(STATES.entrySet())) {
            if (entry.getValue().scene == null || !entry.getValue().scene.images.contains(e.getTarget())
                    || p.distanceToSqr(e.getTarget()) > 16
                    || !WorldService.mayUse(p, e.getTarget().blockPosition())) continue;
            endScene(entry.getValue());
            e.setCanceled(true);
            say(p, "scene_revealed");
            return;
        }
        animalAttack(p, e);
    }

    /**
     * Interacting with an image under the same distance and permission rules ends its scene.
     */
    @SubscribeEvent
    public static void use(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        for (State s : STATES.values()) if (s.scene != null && s.scene.images.contains(e.getTarget())
                && p.distanceToSqr(e.getTarget()) <= 16
                && WorldService.mayUse(p, e.getTarget().blockPosition())) {
            endScene(s);
            e.setCanceled(true);
            return;
        }
    }

    /**
     * Images loaded back from disk are refused, because no Scene owns them after a reload.
     */
    @SubscribeEvent
    public static void load(EntityJoinLevelEvent e) {
        if (e.loadedFromDisk() && e.getEntity() instanceof StageImage) e.setCanceled(true);
    }
    public static void cancel(ServerPlayer p) { State s = STATES.get(p); if (s != null) s.recording = null; }
    /**
     * The State is removed before the effects end, so the tick guards find no stale entry. The
     * limb penalty is kept while debt remains, because tickDebt still owns it.
     */
    public static void clear(ServerPlayer p) {
        State s = STATES.remove(p);
        if (s != null) {
            endScene(s);
            endBones(p, s);
            endAnimal(p, s);
        }
        WOUNDS.remove(p);
        if (debt(p) <= 0) limb(p, 0, false);
    }

    /**
     * Writes this player's skill state as JSON under foolStage. veils lists up to 32 unexpired
     * object veils of other players in the same level whose item is within 32 blocks.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        JsonObject d = new JsonObject();
        State s = STATES.get(p);
        d.addProperty("debt", debt(p));
        d.addProperty("limb", p.getPersistentData().getCompoundOrEmpty(DEBT).getIntOr("limb", 0));
        d.addProperty("bones", s != null && s.ownsPose);
        d.addProperty("animal", s != null && s.animal);
        d.addProperty("animalMode", s != null && s.animalMode);
        d.addProperty("animalTicks", s != null && s.animal
                ? Math.max(0L, s.animalUntil - RevampSupport.now(p)) : 0L);
        d.addProperty("recording", s != null && s.recording != null);
        d.addProperty("frames", s == null ? 0 : s.take.size());
        d.addProperty("scene", s != null && s.scene != null);
        d.addProperty("mode", s == null ? 0 : s.sceneMode);
        JsonArray veils = new JsonArray();
        for (Map.Entry<ServerPlayer, State> entry : STATES.entrySet()) {
            ServerPlayer owner = entry.getKey();
            Scene sc = entry.getValue().scene;
            if (owner == p || sc == null || sc.object == null || owner.level() != p.level()
                    || RevampSupport.now(p) >= sc.until) continue;
            Entity item = p.level().getEntity(sc.object);
            if (item == null || p.distanceToSqr(item) > 1024) continue;
            JsonObject row = new JsonObject();
            row.addProperty("entity", item.getId());
            row.addProperty("uuid", item.getUUID().toString());
            veils.add(row);
            if (veils.size() >= 32) break;
        }
        d.add("veils", veils);
        out.add("foolStage", d);
    }
    /**
     * Returns a copy, so callers cannot change the scene's list.
     */
    public static List<StageImage> images(ServerPlayer p) {
        State s = STATES.get(p); return s == null || s.scene == null ? List.of() : List.copyOf(s.scene.images);
    }

    /**
     * Adds Bizarro help keys only when BizarroAbilities is acquired. It reports the fixed wolf
     * cost of 18 while animal mode is selected.
     */
    public static void describe(ServerPlayer p, String id, JsonObject row) {
        if (!BizarroAbilities.acquired(PlayerService.state(p))) return;
        if (id.equals("revamp_fool_ossos")) {
            row.addProperty("description", "lotm.bizarro.contortion_help");
            State s = STATES.get(p);
            if (s != null && s.animalMode) row.addProperty("cost", 18);
        } else if (id.equals("revamp_fool_ilusao")) {
            row.addProperty("description", "lotm.bizarro.scene_help");
        }
    }

    private FoolStage() {}
}
