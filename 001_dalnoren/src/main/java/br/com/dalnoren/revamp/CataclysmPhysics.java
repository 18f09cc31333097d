/*
 * Runs the per-tick behaviour of summoned phenomena owned by a server player, along with entity
 * filters, fog-based loss of mob targets, and fissure collision boxes. tick dispatches on a
 * phenomenon's kind to a tornado, wave, quake, rain, rock or roar method. Each of these moves the
 * phenomenon, collects eligible entities nearest-first through entities, pushes them through
 * impulse and damages them through hurt. They share mutable fields on CataclysmArts.Phenomenon: at
 * and velocity for motion, hit for once-only hits, contact for per-entity cooldown ticks, and
 * operations as a running counter for terrain breaking and fire scanning. obscured, the target
 * event handler and faults read every entry in CataclysmArts.STATES.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public final class CataclysmPhysics {
    /**
     * Builds a pseudo mass from bounding-box volume (floored at 0.2) under a square root,
     * multiplies it by 1 + 3 × knockback resistance, doubles it for bosses and clamps it to
     * 0.3–12. Example: width 0.6 and height 1.8 give 0.648, sqrt ≈ 0.805, so a non-boss with no
     * resistance has mass ≈ 0.805. Non-living entities count their resistance as 0.
     */
    public static double mass(Entity entity) {
        double size = Math.max(0.2D, entity.getBbWidth() * entity.getBbWidth() * entity.getBbHeight());
        double resist = entity instanceof LivingEntity living ? living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) : 0.0D;
        double value = Math.sqrt(size) * (1.0D + resist * 3.0D)
                * (entity instanceof LivingEntity living && SkillTargets.boss(living) ? 2.0D : 1.0D);
        return Math.clamp(value, 0.3D, 12.0D);
    }

    /**
     * Rejects the owner, dead, spectating or invulnerable entities, anything in another level,
     * positions where WorldService.mayUse refuses the owner, friendly entities and entities tagged
     * as service NPCs. A remaining non-player is an enemy. A player is an enemy only when not in
     * creative, canHarmPlayer allows it and the PVP game rule is on.
     */
    static boolean enemy(ServerPlayer owner, LivingEntity entity) {
        if (entity == owner || !entity.isAlive() || entity.isSpectator() || entity.isInvulnerable()
                || entity.level() != owner.level() || !WorldService.mayUse(owner, entity.blockPosition())
                || RevampSupport.friendly(owner, entity) || entity.entityTags().contains("lotm_service_npc")) {
            return false;
        }
        return !(entity instanceof ServerPlayer player) || (!player.isCreative() && owner.canHarmPlayer(player)
                && owner.level().getGameRules().get(GameRules.PVP));
    }

    /**
     * Lists the projectile types that phenomena are allowed to push: arrows, snowballs, eggs and
     * tridents. Other projectiles are ignored by eligible.
     */
    static boolean physical(Entity entity) {
        return entity instanceof AbstractArrow || entity instanceof Snowball || entity instanceof ThrownEgg
                || entity instanceof ThrownTrident;
    }

    /**
     * Serves as the filter for every phenomenon's entity scan. Living entities must pass enemy.
     * Projectiles must be physical and be ownerless, owned by the caster, owned by a non-living
     * entity, or owned by an enemy. Dropped items always qualify once loaded. Anything else is
     * skipped.
     */
    static boolean eligible(ServerPlayer owner, Entity entity) {
        if (entity == owner || !entity.isAlive() || entity.isSpectator()
                || !CataclysmArts.loaded(owner, entity.position())) {
            return false;
        }
        if (entity instanceof LivingEntity living) {
            return enemy(owner, living);
        }
        if (entity instanceof Projectile projectile) {
            return physical(projectile) && (projectile.getOwner() == null || projectile.getOwner() == owner
                    || !(projectile.getOwner() instanceof LivingEntity living2) || enemy(owner, living2));
        }
        return entity instanceof ItemEntity;
    }

    /**
     * Excludes the phenomenon's own body entity and sorts the rest by squared distance to the
     * current position before truncating to CataclysmConfig.entities(). In a crowd, only the
     * nearest entities are affected on a given tick.
     */
    static List<Entity> entities(CataclysmArts.Phenomenon phenomenon, AABB box) {
        return phenomenon.owner.level().getEntities(phenomenon.body, box, entity -> eligible(phenomenon.owner, entity))
                .stream().sorted(Comparator.comparingDouble(entity -> entity.distanceToSqr(phenomenon.at)))
                .limit(CataclysmConfig.entities()).toList();
    }

    /**
     * Keeps the direction and shortens the vector only when it is longer than max, comparing
     * squared lengths. Example: (3, 4, 0) with max 2 has length 5, so it becomes (1.2, 1.6, 0).
     */
    static Vec3 cap(Vec3 delta, double max) {
        return delta.lengthSqr() > max * max ? delta.normalize().scale(max) : delta;
    }

    /**
     * Adds the push to the entity's existing motion instead of replacing it, then caps the total
     * speed at max. Players with an active DistortionBarrier receive 35% of the push. If
     * ArcaneGeometry.allowed rejects the segment from the entity's position to position plus new
     * motion, the motion is left untouched and false is returned.
     */
    static boolean impulse(ServerPlayer owner, Entity entity, Vec3 delta, double max) {
        Vec3 next = delta;
        if (entity instanceof ServerPlayer player && DistortionBarrier.active(player)) next = next.scale(0.35D);
        Vec3 target = cap(entity.getDeltaMovement().add(next), max);
        if (!ArcaneGeometry.allowed(owner, entity.position(), entity.position().add(target))) return false;
        entity.setDeltaMovement(target);
        entity.syncVelocity = true;
        return true;
    }

    /**
     * Every line-of-sight test in these phenomena goes through here, so a change to
     * ArcaneGeometry.line affects all of them.
     */
    static boolean line(ServerPlayer owner, Vec3 from, Vec3 to) {
        return ArcaneGeometry.line(owner, from, to);
    }

    /**
     * Re-checks enemy so callers can pass any living entity. Damage is a player attack from the
     * owner, tagged with the source label, and players take 55% of it (9 becomes 4.95). Feedback
     * is sent only if health actually dropped, and it reports the health lost rather than the
     * requested amount.
     */
    static void hurt(ServerPlayer owner, LivingEntity target, float amount, String source) {
        if (!enemy(owner, target)) return;
        float before = target.getHealth();
        PowerDamage.tagged(source, () -> target.hurtServer(owner.level(), owner.damageSources().playerAttack(owner),
                target instanceof ServerPlayer ? amount * 0.55F : amount));
        if (target.getHealth() < before) SkillFeedback.impact(owner, source, target, before - target.getHealth());
    }

    /**
     * Stores an expiry tick 140 ticks from now under the wet key and puts out the target's fire.
     * Each new call pushes the expiry later. Nothing happens where the owner may not use the
     * target's block.
     */
    static void wet(ServerPlayer owner, LivingEntity target) {
        if (!WorldService.mayUse(owner, target.blockPosition())) return;
        target.getPersistentData().putLong("lotm_sea_wet_until", RevampSupport.now(owner) + 140L);
        target.clearFire();
    }


    /**
     * Kinds outside 0–5 do nothing here.
     */
    static void tick(CataclysmArts.Phenomenon phenomenon) {
        switch (phenomenon.kind) {
            case 0 -> tornado(phenomenon);
            case 1 -> wave(phenomenon);
            case 2 -> quake(phenomenon);
            case 3 -> rain(phenomenon);
            case 4 -> rock(phenomenon);
            case 5 -> roar(phenomenon);
            default -> {}
        }
    }

    /**
     * Removes the phenomenon from its owner's state when one exists. Callers return right after,
     * so no further work runs on that tick.
     */
    static void end(CataclysmArts.Phenomenon phenomenon) {
        CataclysmArts.State state = CataclysmArts.STATES.get(phenomenon.owner);
        if (state != null) CataclysmArts.remove(state, phenomenon);
    }

    static void tornado(CataclysmArts.Phenomenon phenomenon) {
        ServerPlayer owner = phenomenon.owner;
        int age = (int) (RevampSupport.now(owner) - phenomenon.start);
        double scale = phenomenon.wild ? 1.25D : 1.0D;
        // A wild tornado wanders along a sine/cosine direction driven by age and offset by the
        // owner id. A tamed one heads horizontally toward its destination.
        Vec3 direction = phenomenon.wild
                ? new Vec3(Math.sin(age * 0.047D + owner.getId()), 0.0D, Math.cos(age * 0.061D)).scale(0.29D)
                : phenomenon.destination.subtract(phenomenon.at).multiply(1.0D, 0.0D, 1.0D);
        if (!phenomenon.wild) {
            // Within 1 block of the destination the target velocity drops to zero so the tornado
            // settles; otherwise its speed is 0.23.
            direction = direction.length() < 1.0D ? Vec3.ZERO : direction.normalize().scale(0.23D);
        }
        // Moves velocity 6.5% of the way toward the target each tick, which gives the tornado
        // inertia instead of instant turns.
        phenomenon.velocity = phenomenon.velocity.lerp(direction, 0.065D);
        Vec3 next = phenomenon.at.add(phenomenon.velocity);
        // If the next spot is unloaded or the path 0.6 above ground is blocked, the tornado stays
        // put and its velocity reverses at a quarter of its size, bouncing it off the obstacle.
        if (!CataclysmArts.loaded(owner, next) || !line(owner, phenomenon.at.add(0.0D, 0.6D, 0.0D),
                next.add(0.0D, 0.6D, 0.0D))) {
            phenomenon.velocity = phenomenon.velocity.scale(-0.25D);
        } else {
            // Casts a ray from 2 above to 3 below the next spot, counting fluids as ground, and
            // eases the height 15% toward 0.04 above the hit each tick so the tornado follows
            // terrain smoothly. A miss keeps the current height.
            HitResult hit = owner.level().clip(new ClipContext(next.add(0.0D, 2.0D, 0.0D),
                    next.add(0.0D, -3.0D, 0.0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, owner));
            if (hit.getType() == HitResult.Type.BLOCK) {
                next = new Vec3(next.x, phenomenon.at.y
                        + (hit.getLocation().y + 0.04D - phenomenon.at.y) * 0.15D, next.z);
            }
            phenomenon.at = next;
        }
        for (Entity entity : entities(phenomenon, new AABB(phenomenon.at.add(-10.0D, -1.0D, -10.0D),
                phenomenon.at.add(10.0D, 26.0D, 10.0D)))) {
            Vec3 toward = phenomenon.at.subtract(entity.position()).multiply(1.0D, 0.0D, 1.0D);
            double distance = toward.length();
            // The query box is square, so the 10-block horizontal circle is enforced here.
            if (distance > 10.0D) continue;
            // Prevents a division by zero when an entity sits exactly on the axis by giving it an
            // arbitrary +X direction.
            if (distance < 0.05D) {
                toward = new Vec3(0.1D, 0.0D, 0.0D);
                distance = 0.1D;
            }
            // Tests sight from a point on the funnel at the entity's height (0.5–24 above the
            // base), so entities high in the column are not hidden by ground near the base.
            Vec3 visibility = phenomenon.at.add(0.0D, Math.clamp(entity.getY() - phenomenon.at.y + 0.5D, 0.5D, 24.0D), 0.0D);
            if (!line(owner, visibility, entity.getBoundingBox().getCenter())) continue;
            double mass = mass(entity);
            // Falls linearly from 1 at the axis to about 0.09 at the 10-block edge.
            double inner = 1.0D - distance / 11.0D;
            Vec3 inward = toward.scale(1.0D / distance);
            // Rotates inward 90° in the horizontal plane, which gives the tangential spin.
            Vec3 side = new Vec3(-inward.z, 0.0D, inward.x);
            // Inside 5 blocks, lift is (0.19 − 0.027 × mass) × inner × scale, which is zero for
            // mass ≥ about 7.04. Outside 5 blocks it is a faint 0.018 / mass. Example: a tamed
            // tornado, mass 0.8 at distance 2, gives inner ≈ 0.818 and lift ≈ 0.138. Lift is
            // computed before the player reduction below, so that reduction does not touch it.
            double lift = distance < 5.0D ? Math.max(0.0D, 0.19D - 0.027D * mass) * inner * scale : 0.018D / mass;
            inner *= scale;
            if (entity instanceof ServerPlayer player && CataclysmArts.acquired(player)) inner *= 0.55D;
            Vec3 impulse = inward.scale(0.105D * inner / mass).add(side.scale(0.19D * inner / mass))
                    .add(0.0D, lift, 0.0D);
            // Above 14 blocks over the base, or after 370 ticks of age, entities are flung outward
            // along the spin with a little lift instead of being pulled in.
            if (entity.getY() - phenomenon.at.y > 14.0D || age > 370) {
                impulse = side.scale(0.28D * scale / mass).add(inward.scale(-0.2D / mass)).add(0.0D, 0.035D, 0.0D);
            }
            // Projectiles may reach speed 3, and everything else 1.55.
            impulse(owner, entity, impulse, entity instanceof Projectile ? 3.0D : 1.55D);
        }
        // Once every 20 ticks, plays the wind sound and scans for fire within 10 blocks.
        if (age % 20 == 0) {
            owner.level().playSound(null, BlockPos.containing(phenomenon.at), CataclysmSounds.WIND.get(),
                    SoundSource.WEATHER, 1.4F, 0.55F);
            extinguish(phenomenon, 10, false);
        }
    }

    static void wave(CataclysmArts.Phenomenon phenomenon) {
        ServerPlayer owner = phenomenon.owner;
        // Advances 0.62 along aim each tick. The wave ends once it has travelled 45 blocks or
        // reaches an unloaded spot.
        Vec3 step = phenomenon.aim.scale(0.62D);
        Vec3 next = phenomenon.at.add(step);
        if (!CataclysmArts.loaded(owner, next) || phenomenon.distance >= 45.0D) {
            end(phenomenon);
            return;
        }
        Vec3 side = new Vec3(phenomenon.aim.z, 0.0D, -phenomenon.aim.x);
        boolean blocked = true;
        // Tests seven lanes 3 blocks apart, from −9 to +9 across the front and 4 blocks up. The
        // wave continues while any one lane is clear and ends only when all are blocked.
        for (int offset = -9; offset <= 9; offset += 3) {
            if (line(owner, phenomenon.at.add(side.scale(offset)).add(0.0D, 4.0D, 0.0D),
                    next.add(side.scale(offset)).add(0.0D, 4.0D, 0.0D))) {
                blocked = false;
                break;
            }
        }
        if (blocked) {
            end(phenomenon);
            return;
        }
        // Plays the surge sound only on the tick when age is exactly 1.
        if (RevampSupport.now(owner) - phenomenon.start == 1L) {
            owner.level().playSound(null, BlockPos.containing(phenomenon.at), CataclysmSounds.SURGE.get(),
                    SoundSource.WEATHER, 1.3F, 1.0F);
        }
        // Keeps the old front so the query box and sight lines cover the whole stretch swept this
        // tick.
        Vec3 oldAt = phenomenon.at;
        phenomenon.at = next;
        phenomenon.distance += step.length();
        for (Entity entity : entities(phenomenon, new AABB(oldAt.add(-12.0D, -1.0D, -12.0D), next.add(12.0D, 10.0D, 12.0D)))) {
            Vec3 relative = entity.getBoundingBox().getCenter().subtract(phenomenon.at);
            double lateral = relative.dot(side);
            double forward = relative.dot(phenomenon.aim);
            // Keeps entities in a slab up to 10 to either side, within 2.2 ahead or behind the new
            // front, and from 0.5 below to 10 above it.
            if (Math.abs(lateral) > 10.0D || Math.abs(forward) > 2.2D || relative.y < -0.5D || relative.y > 10.0D) continue;
            Vec3 visibility = phenomenon.at.add(side.scale(lateral)).add(0.0D, Math.clamp(relative.y, 0.3D, 9.0D), 0.0D);
            // Checks sight from the old front at the entity's own lateral offset and clamped
            // height.
            if (!line(owner, oldAt.add(side.scale(lateral)).add(0.0D, Math.clamp(relative.y, 0.3D, 9.0D), 0.0D),
                    entity.getBoundingBox().getCenter())) continue;
            double mass = mass(entity);
            // Aquatic mobs are pushed at 45% strength.
            double drag = entity instanceof LivingEntity living && living.typeHolder().is(EntityTypeTags.AQUATIC) ? 0.45D : 1.0D;
            // The forward push scales with 1/√mass and the lift with 1/mass. Example: mass 0.8
            // gives forward ≈ 0.447 and lift ≈ 0.163.
            Vec3 force = phenomenon.aim.scale(0.4D * drag / Math.sqrt(mass)).add(0.0D, 0.13D / mass, 0.0D);
            impulse(owner, entity, force, 1.35D);
            if (entity instanceof LivingEntity living) {
                wet(owner, living);
                // The 9 damage lands only when hit.add reports the UUID as new, so each entity
                // takes it once per wave.
                if (phenomenon.hit.add(entity.getUUID())) {
                    hurt(owner, living, 9.0F, "tyrant_4_cataclysm_command");
                }
                // Every 5 ticks, a non-aquatic entity 1–8 blocks above the front loses 2 air,
                // never dropping below 0.
                if (relative.y > 1.0D && relative.y < 8.0D && !living.typeHolder().is(EntityTypeTags.AQUATIC)
                        && RevampSupport.now(owner) % 5L == 0L) {
                    living.setAirSupply(Math.max(0, living.getAirSupply() - 2));
                }
                Vec3 velocity = entity.getDeltaMovement();
                // Treats the entity as slammed when its post-push motion would collide with
                // something, and deals 5 damage. contact then blocks another slam for 20 ticks.
                // The default of 0 lets the first contact always count.
                if (!owner.level().noCollision(entity, entity.getBoundingBox().move(velocity))
                        && phenomenon.contact.getOrDefault(entity.getUUID(), 0L) < RevampSupport.now(owner)) {
                    hurt(owner, living, 5.0F, "tyrant_4_cataclysm_command");
                    phenomenon.contact.put(entity.getUUID(), RevampSupport.now(owner) + 20L);
                }
            }
        }
        if (RevampSupport.now(owner) % 5L == 0L) extinguish(phenomenon, 10, false);
    }

    /**
     * Maps a 0–25 coordinate along the fault to a world point. The origin is the midpoint, so 12.5
     * returns the origin plus the wobble. The sideways wobble is 0.65 × sin(0.8 × distance).
     * Example: distance 0 gives origin − 12.5 × aim with no offset.
     */
    public static Vec3 fissure(Vec3 origin, Vec3 aim, double distance) {
        Vec3 side = new Vec3(aim.z, 0.0D, -aim.x);
        return origin.add(aim.scale(distance - 12.5D)).add(side.scale(Math.sin(distance * 0.8D) * 0.65D));
    }

    static void quake(CataclysmArts.Phenomenon phenomenon) {
        ServerPlayer owner = phenomenon.owner;
        int age = (int) (RevampSupport.now(owner) - phenomenon.start);
        // The fault grows 0.65 per tick outward from the centre and reaches its full 25 blocks at
        // about age 39, inside the 40-tick opening.
        double length = Math.min(25.0D, age * 0.65D);
        Vec3 fault = fissure(phenomenon.at, phenomenon.aim, length);
        // During the opening, living entities on the ground within 2 blocks of the base height are
        // affected if they stand within 1.5 blocks (2.25 squared) of an already opened part of the
        // fissure.
        if (age < 40) {
            for (Entity entity : entities(phenomenon, new AABB(phenomenon.at, phenomenon.at).inflate(26.0D))) {
                if (!(entity instanceof LivingEntity living) || !entity.onGround()
                        || Math.abs(entity.getY() - phenomenon.at.y) > 2.0D) continue;
                Vec3 delta = entity.position().subtract(phenomenon.at);
                // Converts the projection onto aim into the 0–25 fissure coordinate, with the
                // origin at 12.5.
                double along = delta.dot(phenomenon.aim) + 12.5D;
                // hit.add is tested last, so a UUID is recorded only when every other check
                // passes. An entity that is not yet reachable can still be hit later.
                if (along < 0.0D || along > 25.0D || Math.abs(along - 12.5D) > length / 2.0D
                        || entity.position().distanceToSqr(fissure(phenomenon.at, phenomenon.aim, along)) > 2.25D
                        || !line(owner, phenomenon.at.add(0.0D, 1.0D, 0.0D), entity.getBoundingBox().getCenter())
                        || !phenomenon.hit.add(entity.getUUID())) continue;
                double mass = mass(entity);
                // Pushes along aim rotated 90° horizontally with an upward component of 0.65,
                // scaled by 0.5/mass and capped at 0.8.
                impulse(owner, entity, new Vec3(-phenomenon.aim.z, 0.65D, phenomenon.aim.x).scale(0.5D / mass), 0.8D);
                hurt(owner, living, 6.0F, "tyrant_4_cataclysm_command");
            }
        }
        // At ages 1, 17, 33 and so on, tries to spawn a rock while children stay below
        // CataclysmConfig.rocks(). Attempts are limited to twice that count, so rocks that fail to
        // spawn do not retry forever.
        if (age % 16 == 1 && phenomenon.children.size() < CataclysmConfig.rocks()
                && phenomenon.rockAttempts < CataclysmConfig.rocks() * 2) {
            int index = phenomenon.rockAttempts++;
            // Attempts alternate outward from the centre in steps of s = 25/(rocks + 1): index 0
            // gives 0, then +s, −s, +2s, −2s and so on. Example with 4 rocks: s = 5, so the
            // distances are 12.5, 17.5, 7.5, 22.5 and 2.5.
            double offset = index == 0 ? 0.0D
                    : (index % 2 == 0 ? -1 : 1) * Math.ceil(index / 2.0D) * 25.0D / (CataclysmConfig.rocks() + 1);
            double distance = Math.clamp(12.5D + offset, 0.0D, 25.0D);
            Vec3 position = fissure(phenomenon.at, phenomenon.aim, distance).add(0.0D, 0.5D, 0.0D);
            if (CataclysmArts.loaded(owner, position)) {
                // create may return null, and then nothing is recorded for this attempt.
                CataclysmArts.Phenomenon rock = CataclysmArts.create(owner, 4, position, phenomenon.aim, 90);
                if (rock != null) {
                    // Launches the rock upward at 0.53–0.77 with a small horizontal drift that
                    // depends on its distance, so rocks along the fault scatter differently.
                    rock.velocity = new Vec3(Math.sin(distance) * 0.13D, 0.65D + Math.cos(distance) * 0.12D,
                            Math.cos(distance) * 0.13D);
                    phenomenon.children.add(rock);
                }
            }
        }
        // After age 45, every 10 ticks, hits grounded living entities within 0.9 of the base
        // height and about 1.1 blocks (1.2 squared) of the fault for 4 damage, with a 30-tick
        // per-entity cooldown held in contact.
        if (age > 45 && age % 10 == 0) {
            for (Entity entity : entities(phenomenon, new AABB(phenomenon.at, phenomenon.at).inflate(14.0D))) {
                if (entity instanceof LivingEntity living && entity.onGround()
                        && Math.abs(entity.getY() - phenomenon.at.y) <= 0.9D) {
                    double along = entity.position().subtract(phenomenon.at).dot(phenomenon.aim) + 12.5D;
                    if (along < 0.0D || along > 25.0D
                            || entity.position().distanceToSqr(fissure(phenomenon.at, phenomenon.aim, along)) > 1.2D
                            || phenomenon.contact.getOrDefault(entity.getUUID(), 0L) > RevampSupport.now(owner)) continue;
                    phenomenon.contact.put(entity.getUUID(), RevampSupport.now(owner) + 30L);
                    hurt(owner, living, 4.0F, "tyrant_4_cataclysm_command");
                }
            }
        }
        // Breaks terrain only when the config allows it and only during the 40-tick opening.
        if (CataclysmConfig.terrain() && age < 40) {
            breakGround(phenomenon, fault);
        }
        if (age % 30 == 0) {
            owner.level().playSound(null, BlockPos.containing(fault), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.BLOCKS, 0.4F, 0.45F);
        }
    }

    /**
     * Removes at most one block per call, directly under the current fault point, without drops.
     * operations caps the total at 25. Blocks with a block entity are skipped, as are blocks
     * outside stone, dirt, sand and gravel and unbreakable ones with negative destroy speed.
     * Because the point moves at most 0.65 per tick, the same block is often targeted again, and
     * once it is air it no longer matches.
     */
    static void breakGround(CataclysmArts.Phenomenon phenomenon, Vec3 fault) {
        ServerPlayer owner = phenomenon.owner;
        BlockPos pos = BlockPos.containing(fault).below();
        if (phenomenon.operations >= 25 || !CataclysmArts.loaded(owner, Vec3.atCenterOf(pos))
                || owner.level().getBlockEntity(pos) != null) return;
        BlockState state = owner.level().getBlockState(pos);
        if (!(state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.DIRT) || state.is(Blocks.SAND)
                || state.is(Blocks.GRAVEL)) || state.getDestroySpeed(owner.level(), pos) < 0.0F) return;
        if (ArcaneGeometry.mayRemove(owner, pos)) {
            owner.level().destroyBlock(pos, false, owner);
            phenomenon.operations++;
        }
    }

    static void rock(CataclysmArts.Phenomenon phenomenon) {
        ServerPlayer owner = phenomenon.owner;
        Vec3 next = phenomenon.at.add(phenomenon.velocity);
        if (!CataclysmArts.loaded(owner, next)) {
            end(phenomenon);
            return;
        }
        // Clips the move against block colliders without fluids. end becomes the contact point on
        // a wall, or the full next position otherwise.
        HitResult wall = owner.level().clip(new ClipContext(phenomenon.at, next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        Vec3 end = wall.getType() == HitResult.Type.MISS ? next : wall.getLocation();
        for (Entity entity : entities(phenomenon, new AABB(phenomenon.at, end).inflate(0.7D))) {
            if (!(entity instanceof LivingEntity living)) continue;
            // Entities arrive sorted by distance from the rock's start, so the nearest one whose
            // box, inflated by 0.6, crosses the segment takes the hit. It takes 10 damage, is
            // pushed by half the rock's velocity over its mass, and the rock ends. Entities
            // already hit are passed over.
            if (entity.getBoundingBox().inflate(0.6D).clip(phenomenon.at, end).isPresent()
                    && phenomenon.hit.add(entity.getUUID())) {
                hurt(owner, living, 10.0F, "tyrant_4_cataclysm_command");
                impulse(owner, entity, phenomenon.velocity.scale(0.5D / mass(entity)), 1.0D);
                end(phenomenon);
                return;
            }
        }
        phenomenon.at = end;
        // Applies gravity of 0.045 per tick after the move.
        phenomenon.velocity = phenomenon.velocity.add(0.0D, -0.045D, 0.0D);
        // A rock that struck a wall is moved to the contact point and then removed.
        if (wall.getType() != HitResult.Type.MISS) end(phenomenon);
    }

    /**
     * True when the position is loaded and no motion-blocking block lies at or above it in that
     * column, meaning it is under open sky.
     */
    static boolean exposed(ServerPlayer owner, Vec3 position) {
        BlockPos pos = BlockPos.containing(position);
        return CataclysmArts.loaded(owner, position)
                && owner.level().getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    static void rain(CataclysmArts.Phenomenon phenomenon) {
        ServerPlayer owner = phenomenon.owner;
        // Acts only on every fifth tick.
        if (RevampSupport.now(owner) % 5L != 0L) return;
        for (Entity entity : entities(phenomenon, new AABB(phenomenon.at.add(-30.0D, -8.0D, -30.0D),
                phenomenon.at.add(30.0D, 30.0D, 30.0D)))) {
            // The query box is square, so the 30-block horizontal circle (900 squared) and the
            // open-sky check at the body centre are applied here.
            if (entity.position().multiply(1.0D, 0.0D, 1.0D)
                    .distanceToSqr(phenomenon.at.multiply(1.0D, 0.0D, 1.0D)) > 900.0D
                    || !exposed(owner, entity.getBoundingBox().getCenter())) continue;
            if (entity instanceof LivingEntity living) {
                wet(owner, living);
                // Mobs more than 10 blocks from their target lose it, except wardens.
                if (living instanceof Mob mob && mob.getTarget() != null && mob.distanceToSqr(mob.getTarget()) > 100.0D
                        && mob.getType() != EntityTypes.WARDEN) mob.setTarget(null);
            }
        }
        // Puts out fires within 30 blocks, but only those under open sky.
        extinguish(phenomenon, 30, true);
        if (RevampSupport.now(owner) % 60L == 0L) {
            owner.level().playSound(null, BlockPos.containing(phenomenon.at), SoundEvents.WEATHER_RAIN,
                    SoundSource.WEATHER, 1.5F, 0.7F);
        }
    }

    /**
     * Scans CataclysmConfig.blocks() columns per call. operations supplies the next index, so
     * successive calls continue the pattern. Columns follow a sunflower spiral: each index turns
     * about 137.5° (2.39996 rad), and the radius fraction √((index % 89)/89) cycles 89 points
     * evenly over the disc area. Example: index 0 is the centre, and index 1 sits at about 0.106 ×
     * radius. Each column checks from 2 below to 3 above.
     */
    static void extinguish(CataclysmArts.Phenomenon phenomenon, int radius, boolean outdoorsOnly) {
        ServerPlayer owner = phenomenon.owner;
        for (int i = 0; i < CataclysmConfig.blocks(); i++) {
            int index = phenomenon.operations++;
            double angle = index * 2.39996D;
            double distance = radius * Math.sqrt((index % 89) / 89.0D);
            BlockPos center = BlockPos.containing(phenomenon.at.add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance));
            for (int y = -2; y <= 3; y++) {
                BlockPos pos = center.above(y);
                // Removes a block only if it is loaded, permitted for the owner, open to the sky
                // when outdoorsOnly is set, actually fire, and allowed by
                // ArcaneGeometry.mayRemove.
                if (!owner.level().hasChunkAt(pos) || !WorldService.mayUse(owner, pos)
                        || outdoorsOnly && !exposed(owner, Vec3.atCenterOf(pos))
                        || !owner.level().getBlockState(pos).is(Blocks.FIRE)
                        || !ArcaneGeometry.mayRemove(owner, pos)) continue;
                owner.level().removeBlock(pos, false);
            }
        }
    }

    static void roar(CataclysmArts.Phenomenon phenomenon) {
        ServerPlayer owner = phenomenon.owner;
        int age = (int) (RevampSupport.now(owner) - phenomenon.start);
        // The front expands 0.9 per tick. At age 25 the radius reaches 22.5 and the roar ends.
        double radius = age * 0.9D;
        if (radius > 22.0D) {
            end(phenomenon);
            return;
        }
        Vec3 front = phenomenon.origin.add(phenomenon.aim.scale(radius));
        // Moving at to the front makes entities sort by distance from the front rather than from
        // the origin.
        phenomenon.at = front;
        for (Entity entity : entities(phenomenon, new AABB(phenomenon.origin, front).inflate(radius * 0.48D + 1.0D))) {
            Vec3 relative = entity.getBoundingBox().getCenter().subtract(phenomenon.origin);
            double along = relative.dot(phenomenon.aim);
            // Hits only entities in a shell from 1.5 behind to 1.2 ahead of the front, within 23
            // blocks (529 squared), inside a cone where the cosine to aim is at least 0.86 (about
            // 31°), visible from the origin, and not hit before by this roar.
            if (along < radius - 1.5D || along > radius + 1.2D || relative.lengthSqr() > 529.0D
                    || phenomenon.aim.dot(relative.normalize()) < 0.86D
                    || !line(owner, phenomenon.origin, entity.getBoundingBox().getCenter())
                    || !phenomenon.hit.add(entity.getUUID())) continue;
            // The forward push is 1.5/√mass and the lift 0.25/mass, with speed capped at 2. Items
            // and projectiles receive only this push.
            impulse(owner, entity, phenomenon.aim.scale(1.5D / Math.sqrt(mass(entity)))
                    .add(0.0D, 0.25D / mass(entity), 0.0D), 2.0D);
            // Players take 16 damage, which becomes 8.8 after the player reduction in hurt, and
            // their SeaArts and SeaTempest preparations are interrupted. Other living entities
            // take 16, and mobs also stop navigating.
            if (entity instanceof ServerPlayer player) {
                hurt(owner, player, 16.0F, "tyrant_4_abyssal_monster");
                SeaArts.interruptPreparation(player);
                SeaTempest.interruptPreparation(player);
            } else if (entity instanceof LivingEntity living) {
                hurt(owner, living, 16.0F, "tyrant_4_abyssal_monster");
                if (living instanceof Mob mob) mob.getNavigation().stop();
            }
        }
    }

    /**
     * Returns false for null arguments, different levels, or pairs closer than 10 blocks. Only
     * rain (kind 3, reaching 30 horizontally) and tornado (kind 0, reaching 7) phenomena count,
     * each from 2 below to 26 above. A pair is obscured when either eye is inside the box or the
     * line between the eyes crosses it. For rain, at least one eye must also be under open sky.
     */
    public static boolean obscured(LivingEntity observer, LivingEntity candidate) {
        if (observer == null || candidate == null || observer.level() != candidate.level()
                || observer.distanceToSqr(candidate) < 100.0D) return false;
        for (CataclysmArts.State state : CataclysmArts.STATES.values()) {
            for (CataclysmArts.Phenomenon phenomenon : state.phenomena) {
                if (phenomenon.owner.level() != observer.level()
                        || phenomenon.kind != 3 && phenomenon.kind != 0) continue;
                double reach = phenomenon.kind == 3 ? 30.0D : 7.0D;
                AABB fog = new AABB(phenomenon.at.add(-reach, -2.0D, -reach),
                        phenomenon.at.add(reach, 26.0D, reach));
                if ((fog.contains(observer.getEyePosition()) || fog.contains(candidate.getEyePosition())
                        || fog.clip(observer.getEyePosition(), candidate.getEyePosition()).isPresent())
                        && (phenomenon.kind != 3 || exposed(phenomenon.owner, observer.getEyePosition())
                        || exposed(phenomenon.owner, candidate.getEyePosition()))) return true;
            }
        }
        return false;
    }

    /**
     * Cancels a mob's new target when fog obscures it. Wardens are exempt, and non-mob entities
     * are left alone.
     */
    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Mob mob && event.getNewAboutToBeSetTarget() != null
                && obscured(mob, event.getNewAboutToBeSetTarget()) && mob.getType() != EntityTypes.WARDEN) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * Collects fissure boxes that intersect area. On the client, it finds manifestations of kind 2
     * within 32 blocks of the viewer and rebuilds their aim from yaw and their length from age. On
     * the server, it walks quake phenomena in the viewer's level within 32 blocks (1024 squared)
     * where the owner may use the viewer's position, and keeps boxes with loaded centres. Both
     * sides use the same 0.65 per tick growth capped at 25 as quake.
     */
    public static List<AABB> faults(Entity viewer, AABB area) {
        ArrayList<AABB> out = new ArrayList<>();
        if (viewer.level().isClientSide()) {
            for (CataclysmEntity manifestation : viewer.level().getEntitiesOfClass(CataclysmEntity.class,
                    viewer.getBoundingBox().inflate(32.0D), candidate -> candidate.kind() == 2)) {
                // Rotates +Z by the negated yaw in radians to recover the horizontal aim.
                Vec3 aim = new Vec3(0.0D, 0.0D, 1.0D).yRot((float) -Math.toRadians(manifestation.getYRot()));
                faultBoxes(out, area, manifestation.position(), aim, Math.min(25.0D, manifestation.age() * 0.65D));
            }
            return out;
        }
        for (CataclysmArts.State state : CataclysmArts.STATES.values()) {
            for (CataclysmArts.Phenomenon phenomenon : state.phenomena) {
                if (phenomenon.kind != 2 || phenomenon.owner.level() != viewer.level()
                        || phenomenon.at.distanceToSqr(viewer.position()) > 1024.0D
                        || !WorldService.mayUse(phenomenon.owner, viewer.blockPosition())) continue;
                ArrayList<AABB> candidates = new ArrayList<>();
                faultBoxes(candidates, area, phenomenon.at, phenomenon.aim,
                        Math.min(25.0D, (RevampSupport.now(phenomenon.owner) - phenomenon.start) * 0.65D));
                for (AABB candidate : candidates) {
                    if (CataclysmArts.loaded(phenomenon.owner, candidate.getCenter())) out.add(candidate);
                }
            }
        }
        return out;
    }

    /**
     * Samples whole fissure coordinates 0–24 and skips parts not yet opened. Each box is 1.3 wide
     * and runs from 0.05 below to 0.75 above the point. Example: length 5 keeps i = 10 through 15.
     */
    private static void faultBoxes(List<AABB> output, AABB area, Vec3 origin, Vec3 aim, double length) {
        for (int i = 0; i < 25; i++) {
            if (Math.abs(i - 12.5D) > length / 2.0D) continue;
            Vec3 point = fissure(origin, aim, i);
            AABB box = new AABB(point.add(-0.65D, -0.05D, -0.65D), point.add(0.65D, 0.75D, 0.65D));
            if (box.intersects(area)) output.add(box);
        }
    }

    private CataclysmPhysics() {}
}
