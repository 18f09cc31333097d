/*
 * Runs a two-step area ability and keeps it alive afterwards. prepare opens a 200-tick aim window
 * tied to the current body. confirm then casts a 20-block ray to a floor, checks cooldown and
 * cost, builds a threshold gate and stores a Domain for the player. While that Domain exists, tick
 * re-validates it, charges upkeep, pulls and weakens nearby enemies and steers up to three hosted
 * spirits at the target chosen by mark. end removes the gate, dismisses the spirits and starts the
 * cooldown; AIMS and DOMAINS are weak-keyed by player and shared by all these methods.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class UndyingUnderworld {
    /**
     * Ties a pending confirmation to the body's UUID and an expiry time, so confirm rejects it
     * after a body swap or once 200 ticks have passed.
     */
    private record Aim(UUID body, long until) {}
    private static final Map<ServerPlayer,Aim> AIMS = new WeakHashMap<>();
    /**
     * Live state for one open domain. epoch snapshots the character epoch so tick can detect a
     * changed character, until is 600 ticks after opening, and upkeep is the next time the 4-point
     * charge is due, first 20 ticks after opening.
     */
    private static final class Domain {
        final LivingEntity body;
        final long epoch, until;
        final Gatekeepers.Threshold gate;
        /**
         * Insertion order follows summon order, and the current size offsets each new spawn 0.7
         * blocks along x.
         */
        final Map<String,FuneralArts.Hosted> spirits = new LinkedHashMap<>();
        LivingEntity target;
        long upkeep;
        Domain(LivingEntity body, Gatekeepers.Threshold gate) {
            this.body = body;
            epoch = UndyingArts.character(body).epoch();
            this.gate = gate;
            until = UndyingArts.now(body) + 600L;
            upkeep = UndyingArts.now(body) + 20L;
        }
    }
    private static final Map<ServerPlayer,Domain> DOMAINS = new WeakHashMap<>();
    private UndyingUnderworld() {}

    public static boolean active(ServerPlayer player) {
        return DOMAINS.containsKey(player);
    }

    /**
     * Does nothing without permission or while a domain is already open; otherwise it records the
     * aim and tells the client to enter domain aiming.
     */
    static void prepare(ServerPlayer player) {
        LivingEntity actor = UndyingArts.actor(player);
        if (!UndyingArts.permitted(player, actor, "death_4_underworld_authority") || active(player)) return;
        AIMS.put(player, new Aim(actor.getUUID(), UndyingArts.now(actor)+200L));
        JsonObject json = new JsonObject(); json.addProperty("aim","domain");
        UndyingNetwork.send(player, json.toString());
        UndyingArts.say(player,"domain_aim");
    }

    static void confirm(ServerPlayer player) {
        // The aim is removed before any check, so every failed confirm needs a new prepare.
        Aim aim = AIMS.remove(player); LivingEntity actor = UndyingArts.actor(player);
        if (aim == null || !aim.body.equals(actor.getUUID()) || aim.until < UndyingArts.now(actor)
                || !UndyingArts.permitted(player, actor, "death_4_underworld_authority")) return;
        Vec3 from = actor.getEyePosition();
        // Only the top face of a block counts, so hitting a wall, a ceiling or nothing reports
        // "floor".
        BlockHitResult hit = actor.level().clip(new ClipContext(from, from.add(actor.getLookAngle().scale(20)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) { UndyingArts.say(player,"floor"); return; }
        Vec3 at = Vec3.atBottomCenterOf(hit.getBlockPos().above());
        if (!UndyingArts.safe(player, actor, (ServerLevel)actor.level(), at) || !ArcaneGeometry.line(player, from, at.add(0,.15,0))) { UndyingArts.say(player,"floor"); return; }
        // Cooldown and the 50-point minimum are checked before the gate is built, so a caster who
        // is not ready creates nothing.
        if (UndyingArts.remaining(actor,"death_4_underworld_authority") > 0L || UndyingArts.sp(actor) < 50) { UndyingArts.say(player,"not_ready"); return; }
        // Horizontal unit vector from the gate toward the caster. When the caster stands straight
        // above the point, this is near zero and +Z is used instead.
        Vec3 face = actor.position().subtract(at).multiply(1,0,1).normalize();
        if (face.lengthSqr() < .1D) face = new Vec3(0,0,1);
        Gatekeepers.Threshold gate = Gatekeepers.createThreshold(player, at, face, 4, 5);
        if (gate == null) { UndyingArts.say(player,"floor"); return; }
        // If payment fails, the threshold just created is removed so no gate is left without a
        // domain.
        if (!UndyingArts.pay(player, actor, "death_4_underworld_authority", 50, 1200)) { Gatekeepers.removeThreshold(gate); return; }
        DOMAINS.put(player, new Domain(actor, gate)); status(player,true); UndyingCycle.visual(actor,true); UndyingArts.say(player,"domain_on");
    }

    /**
     * Sets the spirits' priority target: an enemy the body is looking at within 24 blocks that is
     * also within 18 blocks (324 = 18²) of the gate.
     */
    static void mark(ServerPlayer player) {
        Domain domain = DOMAINS.get(player); if (domain == null) return;
        LivingEntity looked = UndyingArts.looked(player, domain.body, 24);
        if (UndyingArts.enemy(player,domain.body,looked,24) && looked.distanceToSqr(domain.gate.at()) <= 324) {
            domain.target = looked; UndyingArts.say(player,"priority", looked.getDisplayName());
        }
    }

    static void manifest(ServerPlayer player, String id) {
        // Requires access level 3, fewer than three spirits, an id not already hosted, permission
        // and at least 20 points. It then searches every server level for a trace with this id
        // that is owned by the body's UUID and in phase "bound".
        Domain domain = DOMAINS.get(player); if (domain == null || !UndyingArts.state(domain.body).access(3) || domain.spirits.size() >= 3 || domain.spirits.containsKey(id)
                || !UndyingArts.permitted(player, domain.body, "death_4_underworld_authority") || UndyingArts.sp(domain.body) < 20) return;
        FuneralRecords.Trace trace = null;
        for (ServerLevel level : player.level().getServer().getAllLevels()) { FuneralRecords.Trace found = FuneralRecords.get(level).find(id); if (found != null && domain.body.getUUID().toString().equals(found.owner) && found.phase.equals("bound")) { trace = found; break; } }
        if (trace == null) return;
        FuneralArts.Hosted host = FuneralArts.hostOwned(player, domain.body, trace, domain.gate.at().add(domain.gate.face().scale(2)).add(domain.spirits.size()*.7,0,0));
        if (host == null) return;
        // Payment comes after hosting, so a failed spend dismisses the spirit that was just
        // hosted.
        if (!UndyingArts.spend(domain.body, 20)) { FuneralArts.dismissEvidence(player,id); return; }
        domain.spirits.put(id, host);
    }

    static void tick(ServerPlayer player) {
        Domain domain = DOMAINS.get(player); if (domain == null) return; LivingEntity actor = domain.body;
        // The domain ends on a body swap, an epoch change, lost permission, 600-tick expiry, a
        // dead or removed gate focus, the caster being more than 40 blocks (1600 = 40²) from the
        // gate, or the gate position no longer being usable by the player.
        if (actor != UndyingArts.actor(player) || UndyingArts.character(actor).epoch() != domain.epoch
                || !UndyingArts.permitted(player, actor, "death_4_underworld_authority") || UndyingArts.now(actor) >= domain.until
                || !domain.gate.focus().isAlive() || domain.gate.focus().isRemoved() || actor.distanceToSqr(domain.gate.at()) > 1600
                || !WorldService.mayUse(player, BlockPos.containing(domain.gate.at()))) { end(player); return; }
        // Upkeep is 4 points every 20 ticks; if the spend fails, the domain ends.
        if (UndyingArts.now(actor) >= domain.upkeep) { domain.upkeep = UndyingArts.now(actor)+20; if (!UndyingArts.spend(actor,4)) { end(player); return; } }
        Gatekeepers.animateThreshold(domain.gate);
        if (UndyingArts.now(actor) % 80L == 0L) UndyingPresentation.cue(actor, UndyingPresentation.MURMUR.get());
        if (UndyingArts.now(actor) % 4L == 0L) {
            int count = 0;
            // The 36×16×36 box only narrows the search; the filter then keeps enemies within an
            // 18-block radius of the gate.
            for (LivingEntity entity : actor.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(domain.gate.at(), domain.gate.at()).inflate(18,8,18),
                    candidate -> UndyingArts.enemy(player, actor, candidate, 48) && candidate.distanceToSqr(domain.gate.at()) <= 324)) {
                // At most 32 entities are handled per 4-tick scan.
                if (count++ >= 32) break;
                // Caster's rank weight against the entity's; bosses resist heavily
                int margin = (10-SpiritSession.rank(actor))*16 - (10-SpiritSession.rank(entity))*14
                        - (SkillTargets.boss(entity)? 100 : 0);
                // Example: caster rank 5 and entity rank 7 give 5*16 - 3*14 = 80 - 42 = 38. If the
                // entity is a boss, this drops to -62, which is below both the pull and the
                // weakness thresholds.
                Vec3 v = domain.gate.at().subtract(entity.position()).multiply(1,0,1);
                // An entity is pulled only if it is more than about 1.41 blocks away horizontally,
                // its margin is above -20, and it has a line of sight to one block above the gate.
                if (v.lengthSqr() > 2D && margin > -20 && ArcaneGeometry.line(player, entity.getEyePosition(), domain.gate.at().add(0,1,0))) {
                    // Players get a smaller pull than other entities. The pull is added to
                    // velocity only when the next position is usable and the moved bounding box
                    // collides with nothing.
                    Vec3 pull = v.normalize().scale(entity instanceof ServerPlayer ? .055D : .095D);
                    Vec3 next = entity.position().add(pull);
                    if (WorldService.mayUse(player, BlockPos.containing(next)) && entity.level().noCollision(entity, entity.getBoundingBox().move(pull))) {
                        entity.setDeltaMovement(entity.getDeltaMovement().add(pull)); entity.syncVelocity = true;
                    }
                }
                // Once a second, the threshold is a per-entity value from 0 to 49 that rises by
                // one each second. With a margin of 38, weakness therefore lands on exactly 38 of
                // every 50 consecutive seconds.
                if (UndyingArts.now(actor) % 20 == 0 && margin > Math.floorMod(entity.getUUID().hashCode()+(int)(UndyingArts.now(actor)/20L),50)) {
                    entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 35,0,false,true,true), actor);
                    // Sets a whispers expiry 30 ticks ahead and, for players only, a spell silence
                    // 5 ticks ahead, both in persistent data.
                    entity.getPersistentData().putLong("lotm_undying_whispers", UndyingArts.now(actor)+30L);
                    if (entity instanceof ServerPlayer slowed) slowed.getPersistentData().putLong("lotm_spell_silence_until", UndyingArts.now(actor)+5);
                }
            }
        }
        // Iterates over a copy because spirits that are dead, removed or more than 20 blocks (400)
        // from the gate are dismissed and removed inside the loop.
        for (Map.Entry<String,FuneralArts.Hosted> entry : List.copyOf(domain.spirits.entrySet())) {
            FuneralArts.Hosted host = entry.getValue(); Mob mob = host.body();
            if (!mob.isAlive() || mob.isRemoved() || mob.distanceToSqr(domain.gate.at()) > 400) { FuneralArts.dismissEvidence(player, entry.getKey()); domain.spirits.remove(entry.getKey()); continue; }
            mob.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,25,0,false,false,true));
            LivingEntity target = domain.target;
            // Spirits step 0.18 blocks horizontally toward a valid target while more than 2 blocks
            // away, if they have a line of sight and the move is collision-free. Within 3 blocks
            // (9 = 3²) they deal 4 indirect magic damage every 30 ticks, tagged with the ability
            // id.
            if (target != null && UndyingArts.enemy(player, actor, target, 40) && target.distanceToSqr(domain.gate.at()) <= 324) {
                Vec3 delta = target.position().subtract(mob.position()).multiply(1,0,1).normalize().scale(.18D);
                if (mob.distanceToSqr(target) > 4 && ArcaneGeometry.line(player, mob.getEyePosition(), target.getEyePosition()) && mob.level().noCollision(mob, mob.getBoundingBox().move(delta))) mob.move(MoverType.SELF, delta);
                if (mob.distanceToSqr(target) < 9 && UndyingArts.now(actor) % 30 == 0)
                    PowerDamage.tagged("death_4_underworld_authority", () -> target.hurtServer(player.level(), mob.damageSources().indirectMagic(mob, actor), 4));
            }
        }
        if (UndyingArts.now(actor) % 10 == 0) {
            for (int i=0;i<20;i++) {
                // Twenty soul particles are spaced π/10 (18°) apart on the 18-block rim, each only
                // in loaded chunks and at positions the player may use.
                double angle = i*Math.PI/10D; Vec3 at=domain.gate.at().add(Math.cos(angle)*18,.2,Math.sin(angle)*18);
                if (player.level().hasChunkAt(BlockPos.containing(at)) && WorldService.mayUse(player, BlockPos.containing(at))) player.level().sendParticles(ParticleTypes.SOUL,at.x,at.y,at.z,1,.1,.1,.1,.01);
            }
        }
    }

    static void cancelPreparation(ServerPlayer player) { AIMS.remove(player); }
    private static void status(ServerPlayer player, boolean active) { JsonObject json=new JsonObject(); json.addProperty("domainStatus",true); json.addProperty("domain",active); UndyingNetwork.send(player,json.toString()); }
    /**
     * Returns before the cooldown when no domain is open, so repeated calls add nothing; a pending
     * aim is cleared either way.
     */
    static void end(ServerPlayer player) {
        AIMS.remove(player); Domain domain = DOMAINS.remove(player); if (domain == null) return; status(player,false);
        Gatekeepers.removeThreshold(domain.gate);
        for (String id : domain.spirits.keySet()) FuneralArts.dismissEvidence(player, id);
        UndyingArts.cooldown(domain.body,"death_4_underworld_authority",1200);
    }
}
