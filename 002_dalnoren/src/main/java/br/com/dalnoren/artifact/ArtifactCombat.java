/*
 * Runs artifact skills on the server. use checks that the player can act, looks up the artifact's
 * spell and validates it through prepare, then charges spirituality and strain, records cooldowns
 * and applies the spell's form-specific effect through execute. Shot spells and traps outlive the
 * use call in two weak per-player maps. tick moves bolts forward each tick, arms and fires traps,
 * and resyncs held artifacts every 20 ticks. hit is the shared damage path for direct, cone,
 * burst, bolt and trap forms, and logout drops a player's pending bolts and trap.
 */
package br.com.dalnoren.artifact;

import br.com.dalnoren.L10n;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.revamp.RevampLaw;
import br.com.dalnoren.revamp.RevampSupport;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ArtifactCombat {
    /**
     * What prepare hands to execute: target is the player for self spells and may be null for
     * SHOT, CONE or TRAP; destination is set only for DASH and TRAP; repair is only set for REPAIR
     * and is otherwise EMPTY; positive is only set for STEAL.
     */
    private record Plan(LivingEntity target, Vec3 destination, ItemStack repair, MobEffectInstance positive) {}

    /**
     * A projectile in flight. Only at and distance change, as tick advances it; the constructor
     * starts the travel visual and keeps its id so tick can update and end it.
     */
    private static final class Bolt {
        final WildBeyonderSpellbook.Spell spell; final String dimension; final Vec3 direction; final long visual;
        Vec3 at; double distance;
        Bolt(ServerPlayer p, WildBeyonderSpellbook.Spell spell) {
            this.spell = spell; dimension = p.level().dimension().identifier().toString();
            at = p.getEyePosition(); direction = p.getLookAngle().normalize();
            visual = SkillActions.start(p, spell.id(), ActionVisual.Profile.PROJECTILE, "travel", at, at.add(direction), 6);
        }
    }
    /**
     * arms and ends are absolute times on the OccultService.now clock; dimension is kept as a
     * string so tick can drop the trap after a dimension change.
     */
    private record Trap(WildBeyonderSpellbook.Spell spell, Vec3 at, long arms, long ends, String dimension) {}
    /**
     * Weak keys release entries once a player object is no longer referenced, and logout also
     * removes them. prepare caps each player at four bolts and one trap.
     */
    private static final Map<ServerPlayer, List<Bolt>> BOLTS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Trap> TRAPS = new WeakHashMap<>();

    /**
     * Shared gate for use and for keeping a trap alive: the player must be alive, not a spectator,
     * have no container open besides their own inventory, not be channeling, uncontrolled, linked
     * or in a spirit session, and be allowed to act where they stand.
     */
    public static boolean usable(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && p.containerMenu == p.inventoryMenu
            && !PlayerService.channeling(p) && !OccultService.state(p).uncontrolled()
            && !OccultService.linked(p) && !br.com.dalnoren.occult.SpiritSession.entered(p)
            && WorldService.mayUse(p, p.blockPosition());
    }
    private static boolean enemy(ServerPlayer p, LivingEntity target) {
        return target != null && SkillTargets.enemy(p, target) && WorldService.mayUse(p, target.blockPosition());
    }
    /**
     * Compares squared distances, so range 18 means distanceToSqr of at most 324.
     */
    private static boolean visible(ServerPlayer p, LivingEntity e, double range) {
        return e != null && e.isAlive() && !e.isRemoved() && e.level() == p.level()
            && p.distanceToSqr(e) <= range * range && p.hasLineOfSight(e)
            && WorldService.mayUse(p, e.blockPosition());
    }

    /**
     * Returns null whenever the spell cannot take effect now, so use can report not_ready before
     * anything is charged. The look range is clamped to 3..18; for example range 30 searches 18
     * blocks and range 1 searches 3.
     */
    private static Plan prepare(ServerPlayer p, WildBeyonderSpellbook.Spell s) {
        LivingEntity target = s.self() ? p : RevampSupport.looked(p, Math.max(3, Math.min(18, s.range())));
        Vec3 destination = null;
        ItemStack repair = ItemStack.EMPTY;
        MobEffectInstance positive = null;
        // Forms other than self, SHOT, CONE and TRAP need an enemy under the crosshair; those
        // three find their targets later.
        if (!s.self() && s.form() != WildBeyonderSpellbook.Form.SHOT
            && s.form() != WildBeyonderSpellbook.Form.CONE
            && s.form() != WildBeyonderSpellbook.Form.TRAP && !enemy(p, target)) return null;
        // Falls back to the player when nothing is targeted, so conditions that read the target
        // never receive null.
        if (!condition(p, target == null ? p : target, s)) return null;
        switch (s.form()) {
            case HEAL -> { if (p.getHealth() >= p.getMaxHealth()) return null; }
            // Refuses when every active effect is beneficial.
            case CLEANSE -> { if (p.getActiveEffects().stream().noneMatch(e -> !e.getEffect().value().isBeneficial())) return null; }
            case REPAIR -> {
                // Picks the first damaged stack in slot order.
                for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++) {
                    if (p.getInventory().getItem(slot).isDamaged()) { repair = p.getInventory().getItem(slot); break; }
                }
                if (repair.isEmpty()) return null;
            }
            case STEAL -> { positive = target.getActiveEffects().stream()
                .filter(e -> e.getEffect().value().isBeneficial()).findFirst().orElse(null);
                if (positive == null) return null; }
            case DASH -> {
                // Horizontal look direction scaled to 1..4 blocks. Looking nearly straight up or
                // down normalizes to a zero vector, and the length check below rejects it.
                Vec3 step = p.getLookAngle().multiply(1, 0, 1).normalize()
                    .scale(Math.min(4, Math.max(1, s.range())));
                if (step.lengthSqr() < .5) return null;
                destination = p.position().add(step);
                // Samples the path in eight equal fractions; a 4-block dash checks every 0.5
                // blocks. Each sample must be permitted, loaded and inside the border, and must
                // leave the shifted player box free of collisions.
                for (int i = 1; i <= 8; i++) {
                    Vec3 next = p.position().add(step.scale(i / 8.0));
                    if (!WorldService.mayUse(p, BlockPos.containing(next))
                        || !p.level().hasChunkAt(BlockPos.containing(next))
                        || !p.level().getWorldBorder().isWithinBounds(BlockPos.containing(next))
                        || !p.level().noCollision(p, p.getBoundingBox().move(next.subtract(p.position())))) return null;
                }
                // Teleport law is checked at both the start and the end of the dash.
                if (RevampLaw.teleportBlocked(p, p.position())
                    || RevampLaw.teleportBlocked(p, destination)) return null;
            }
            case TRAP -> {
                // Only one pending trap per player.
                if (TRAPS.containsKey(p)) return null;
                // Casts an 8-block ray from the eyes that ignores fluids; it must land on a block
                // the player may use.
                var hit = p.level().clip(new net.minecraft.world.level.ClipContext(p.getEyePosition(),
                    p.getEyePosition().add(p.getLookAngle().scale(8)),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, p));
                if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK
                    || !WorldService.mayUse(p, hit.getBlockPos())) return null;
                // Raised by 0.08 so the trap sits just above the surface.
                destination = hit.getLocation().add(0, .08, 0);
            }
            case CONE -> { if (cone(p, s).isEmpty()) return null; }
            // STRIKE needs the target within 3 blocks, since 9 is the squared distance.
            case STRIKE -> { if (p.distanceToSqr(target) > 9) return null; }
            // At most four bolts in flight per player.
            case SHOT -> { if (BOLTS.getOrDefault(p, List.of()).size() >= 4 || RevampLaw.blocks(p, s.id())) return null; }
            default -> {
            }
        }
        return new Plan(target, destination, repair, positive);
    }
    /**
     * The order matters. The global lockout, prepare and the per-artifact authority cooldown are
     * all checked before anything is spent. An IOException from ArtifactAuthority reports invalid
     * and returns false.
     */
    public static boolean use(ServerPlayer p, ItemStack stack, ArtifactData identity) {
        if (!usable(p)) return false;
        WildBeyonderSpellbook.Spell s = ArtifactSkills.get(identity.skill());
        if (s == null) return false;
        long now = OccultService.now(p);
        OccultState occult = OccultService.state(p);
        // artifactUntil is a per-player lockout over all artifacts, separate from the per-artifact
        // cooldown kept by ArtifactAuthority.
        if (now < occult.artifactUntil) { tell(p, "cooldown"); return false; }
        Plan plan = prepare(p, s);
        if (plan == null) { tell(p, "not_ready"); return false; }
        try {
            if (ArtifactAuthority.remaining(p.level(), identity, now) > 0) {
                tell(p, "cooldown"); return false;
            }
            var character = PlayerService.state(p);
            // The payment is capped at current spirituality. Strain is a base of 2 plus the
            // overdraw cost computed from the full cost and the current spirituality.
            double paid = Math.min(character.spirituality(), s.cost());
            double strain = 2 + br.com.dalnoren.occult.OccultState.overdrawCost(s.cost(), character.spirituality());
            // Returns without a message when sanity is exhausted.
            if (occult.sanity <= 0) return false;
            // Spirituality is only spent when the character has a sequence; otherwise the cast
            // costs strain alone.
            if (character.currentSequence() != null && !character.spendSpirituality(paid).allowed()) return false;
            // The per-artifact cooldown is never shorter than 200 ticks.
            ArtifactAuthority.use(p.level(), identity, now, Math.max(200, s.cooldown()));
            if (character.currentSequence() != null) PlayerService.save(p, character);
            // The strain actually applied drives the overdraw feedback, while the chat message
            // shows the requested strain.
            double actual = occult.strain(strain, now);
            occult.artifactUntil = now + 200;
            OccultService.save(p, occult);
            OccultService.overdrawFeedback(p, actual);
            // The item cooldown matches the 200-tick artifactUntil lockout.
            p.getCooldowns().addCooldown(stack, 200);
            execute(p, s, plan);
            // Resyncs after the use is recorded, so the stack's charge view reflects the new
            // cooldown.
            refresh(p, stack);
            tell(p, "used", L10n.component(s.name()), String.format(Locale.ROOT, "%.1f", strain));
            return true;
        } catch (java.io.IOException error) {
            tell(p, "invalid");
            return false;
        }
    }

    /**
     * SHOT and BURST return early and skip the trailing feedback. BURST sends its own, and a
     * bolt's visuals come from Bolt and tick.
     */
    private static void execute(ServerPlayer p, WildBeyonderSpellbook.Spell s, Plan plan) {
        switch (s.form()) {
            case SHOT -> {
                BOLTS.computeIfAbsent(p, k -> new ArrayList<>()).add(new Bolt(p, s));
                return;
            }
            case HEAL -> {
                // Heals 2 to 8 health whatever the spell's heal value.
                p.heal((float) Math.max(2, Math.min(8, s.heal())));
                SkillActions.start(p, s.id(), ActionVisual.Profile.HEAL,
                    "impact", p.getEyePosition(), p.getEyePosition(), 8);
            }
            // Iterates over a copy so effects can be removed during the loop.
            case CLEANSE -> new ArrayList<>(p.getActiveEffects()).forEach(e -> {
                if (!e.getEffect().value().isBeneficial()) p.removeEffect(e.getEffect());
            });
            // Restores 24 durability, floored at zero damage.
            case REPAIR -> plan.repair.setDamageValue(Math.max(0, plan.repair.getDamageValue() - 24));
            case STEAL -> {
                plan.target.removeEffect(plan.positive.getEffect());
                // The stolen effect is capped at 100 ticks and amplifier 1.
                p.addEffect(new MobEffectInstance(plan.positive.getEffect(),
                    Math.min(100, plan.positive.getDuration()), Math.min(1, plan.positive.getAmplifier())));
            }
            case DASH -> br.com.dalnoren.powers.PowerMovement.move(p, plan.destination);
            case TRAP -> {
                long now = OccultService.now(p);
                // Arms 20 ticks after placement and expires 160 ticks after.
                TRAPS.put(p, new Trap(s, plan.destination, now + 20, now + 160,
                    p.level().dimension().identifier().toString()));
            }
            case CONE -> cone(p, s).forEach(target -> hit(p, s, target));
            case GUARD -> p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, Math.clamp(s.duration(), 40, 160), 0));
            case STANCE -> p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100, 0));
            case BUFF -> {
                if (s.effects().isEmpty()) p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 0));
                else effects(p, s, true);
            }
            case MARK -> plan.target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 160, 0));
            case CONTROL -> {
                plan.target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                OccultService.madness(plan.target, s.id(), 8);
            }
            case BURST -> {
                // The radius is capped at 3. The box query is followed by an exact distance check,
                // and the count test admits counts 0 to 5, so at most six targets are hit.
                int count = 0;
                for (LivingEntity target : p.level().getEntitiesOfClass(LivingEntity.class,
                    plan.target.getBoundingBox().inflate(Math.min(3, s.radius())),
                    e -> enemy(p, e) && visible(p, e, 18) && e.distanceToSqr(plan.target) <= Math.pow(Math.min(3, s.radius()), 2))) {
                    if (count++ >= 6) break;
                    hit(p, s, target);
                }
                SkillFeedback.effect(p, s.id(), plan.target == null ? p.getEyePosition() : plan.target.getEyePosition(), "lotm.artifact.effect");
                return;
            }
            // Every other form falls through to a single hit on the looked-at target.
            default -> hit(p, s, plan.target);
        }
        SkillFeedback.effect(p, s.id(), plan.target == null ? p.getEyePosition() : plan.target.getEyePosition(), "lotm.artifact.effect");
    }
    /**
     * Range is clamped to 3..6. A dot product of at least 0.65 between the look vector and the
     * direction to each eye keeps targets inside a forward cone, and only the four nearest are
     * kept.
     */
    private static List<LivingEntity> cone(ServerPlayer p, WildBeyonderSpellbook.Spell s) {
        double range = Math.min(6, Math.max(3, s.range()));
        return p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(range),
                e -> enemy(p, e) && visible(p, e, range)
                    && p.getLookAngle().dot(e.getEyePosition().subtract(p.getEyePosition()).normalize()) >= .65)
            .stream().sorted(java.util.Comparator.comparingDouble(p::distanceToSqr)).limit(4).toList();
    }
    /**
     * Effect ids are resolved in the default namespace, and unknown ids are skipped. Durations are
     * clamped to 20..160 ticks on self and 20..100 on others, and amplifiers are capped at 1.
     */
    private static void effects(LivingEntity e, WildBeyonderSpellbook.Spell s, boolean self) {
        for (var effect : s.effects()) BuiltInRegistries.MOB_EFFECT
            .get(net.minecraft.resources.Identifier.withDefaultNamespace(effect.id())).ifPresent(holder -> e.addEffect(new MobEffectInstance(holder,
            Math.clamp(effect.ticks(), 20, self ? 160 : 100), Math.min(1, effect.amplifier()))));
    }
    /**
     * Rechecks enemy status because bolts and traps call this ticks after the cast. Damage input
     * is capped at 10. DRAIN heals half of the damage dealt, up to 4; for example 6 damage heals 3
     * and 10 damage heals 4.
     */
    private static void hit(ServerPlayer p, WildBeyonderSpellbook.Spell s, LivingEntity target) {
        if (!enemy(p, target)) return;
        float actual = s.damage() > 0 ? PowerDamage.artifact(p, s.id(), target, (float) Math.min(10, s.damage())) : 0;
        if (actual > 0 && s.form() == WildBeyonderSpellbook.Form.DRAIN) p.heal(Math.min(4, actual / 2));
        effects(target, s, false);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer p) tick(p);
    }
    public static void tick(ServerPlayer p) {
        // Every 20 ticks both hands are resynced with ArtifactAuthority.
        if (p.tickCount % 20 == 0) { refresh(p, p.getMainHandItem()); refresh(p, p.getOffhandItem()); }
        List<Bolt> shots = BOLTS.get(p);
        if (shots != null) {
            Iterator<Bolt> iterator = shots.iterator();
            while (iterator.hasNext()) {
                Bolt b = iterator.next();
                // Bolts are dropped if the owner is dead or removed, or is now in another
                // dimension.
                if (!p.isAlive() || p.isRemoved() || !b.dimension.equals(p.level().dimension().identifier().toString())) {
                    SkillActions.end(p, b.visual); iterator.remove(); continue;
                }
                // Each tick a bolt advances up to 1.5 blocks but never past its range, which is
                // capped at 18; with range 18 and 17 travelled, the step is 1.
                double step = Math.min(1.5, Math.min(18, b.spell.range()) - b.distance);
                Vec3 end = b.at.add(b.direction.scale(step));
                boolean allowed = true;
                // Samples every 0.25 blocks and clamps the last sample to the step. Any unloaded,
                // out-of-border or forbidden position ends the bolt.
                for (double at = .25; at <= step + .25; at += .25) {
                    BlockPos pos = BlockPos.containing(b.at.add(b.direction.scale(Math.min(at, step))));
                    if (!p.level().hasChunkAt(pos) || !p.level().getWorldBorder().isWithinBounds(pos)
                        || !WorldService.mayUse(p, pos)) {
                        allowed = false; break;
                    }
                }
                if (!allowed) { SkillActions.end(p, b.visual); iterator.remove(); continue; }
                var wall = p.level().clip(new net.minecraft.world.level.ClipContext(b.at, end,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, p));
                // Shortens the segment to the wall hit so bodies behind the wall are not struck.
                if (wall.getType() != net.minecraft.world.phys.HitResult.Type.MISS) end = wall.getLocation();
                final Vec3 finish = end;
                // Collects bodies whose slightly inflated box crosses the segment, excluding the
                // owner. They are sorted by where the segment enters each box, so the first entry
                // is the nearest.
                List<LivingEntity> bodies = p.level().getEntitiesOfClass(LivingEntity.class, new net.minecraft.world.phys.AABB(b.at, end).inflate(.25),
                    e -> e != p && e.isAlive() && !e.isSpectator() && e.getBoundingBox().inflate(.1).clip(b.at, finish).isPresent());
                bodies.sort(java.util.Comparator.comparingDouble(e -> e.getBoundingBox().inflate(.1)
                    .clip(b.at, finish).orElse(finish).distanceToSqr(b.at)));
                SkillActions.update(p, b.visual, "travel", b.at, end, 6);
                // On a clear path the bolt moves on and expires once it reaches its range.
                if (bodies.isEmpty() && wall.getType() == net.minecraft.world.phys.HitResult.Type.MISS) {
                    b.at = end;
                    b.distance += step;
                    if (b.distance >= Math.min(18, b.spell.range())) { SkillActions.end(p, b.visual); iterator.remove(); }
                    continue;
                }
                // Only the nearest body is hit; a wall hit without a body simply ends the bolt.
                if (!bodies.isEmpty()) hit(p, b.spell, bodies.getFirst());
                SkillActions.end(p, b.visual); iterator.remove();
            }
            // Drops the empty list so the map holds only players with bolts in flight.
            if (shots.isEmpty()) BOLTS.remove(p);
        }
        Trap trap = TRAPS.get(p);
        if (trap == null) return;
        long now = OccultService.now(p);
        // The trap is discarded if the owner can no longer act, has changed dimension, the trap
        // has expired, or its spot is no longer permitted.
        if (!usable(p) || !trap.dimension.equals(p.level().dimension().identifier().toString()) || now >= trap.ends
            || !WorldService.mayUse(p, BlockPos.containing(trap.at))) { TRAPS.remove(p); return; }
        // The ward visual is restarted every 10 ticks while the trap is alive.
        if (now % 10 == 0) SkillActions.start(p, trap.spell.id(), ActionVisual.Profile.WARD,
            "ward", trap.at, trap.at, 12);
        if (now < trap.arms) return;
        // The first enemy within the radius, capped at 3, that has an unblocked line from the trap
        // to its eyes triggers the trap. Only that target is hit and slowed, and the trap is
        // consumed.
        for (LivingEntity target : p.level().getEntitiesOfClass(LivingEntity.class,
            new net.minecraft.world.phys.AABB(trap.at, trap.at).inflate(Math.min(3, trap.spell.radius())),
            e -> enemy(p, e) && p.level().clip(new net.minecraft.world.level.ClipContext(trap.at, e.getEyePosition(),
            net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE, p)).getType() == net.minecraft.world.phys.HitResult.Type.MISS)) {
            hit(p, trap.spell, target);
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
            TRAPS.remove(p); return;
        }
    }
    /**
     * Conditions with unlisted names pass. Night means clock time 13000 to 22999 within each
     * 24000-tick day. The shadow check uses the player's position, and the light check uses the
     * target's.
     */
    private static boolean condition(ServerPlayer p, LivingEntity target, WildBeyonderSpellbook.Spell s) {
        return switch (s.condition()) {
            case "night" -> Math.floorMod(p.level().getOverworldClockTime(), 24000) >= 13000
                && Math.floorMod(p.level().getOverworldClockTime(), 24000) < 23000;
            case "shadow" -> p.level().getMaxLocalRawBrightness(p.blockPosition()) < 8;
            case "open_sky" -> p.level().canSeeSky(target.blockPosition().above());
            case "wet_primary" -> target.isInWaterOrRain();
            case "undead_only" -> target.typeHolder().is(net.minecraft.tags.EntityTypeTags.UNDEAD);
            case "weakened" -> target.hasEffect(MobEffects.WEAKNESS);
            case "wounded" -> target.getHealth() < target.getMaxHealth();
            case "grounded" -> target.onGround();
            case "break_in_light" -> p.level().getMaxLocalRawBrightness(target.blockPosition()) < 12;
            // A timestamp of 0 counts as never hurt; otherwise 200 ticks must have passed since
            // the last mob hit.
            case "out_of_combat" -> p.getLastHurtByMobTimestamp() == 0
                || p.tickCount - p.getLastHurtByMobTimestamp() >= 200;
            default -> true;
        };
    }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) { BOLTS.remove(p); TRAPS.remove(p); }
    }
    /**
     * Stacks without artifact data are ignored. If the authority cannot be reached, the cached
     * charge view tag is removed so no stale charge is displayed.
     */
    private static void refresh(ServerPlayer p, ItemStack stack) {
        ArtifactData identity = ArtifactData.read(stack);
        if (identity == null) return;
        try {
            ArtifactAuthority.sync(p.level(), stack, identity, OccultService.now(p));
        } catch (java.io.IOException unavailable) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.remove("lotm_artifact_charge_view"));
        }
    }
    /**
     * Every key is prefixed with lotm.artifact.
     */
    public static void tell(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.artifact." + key, args));
    }
    private ArtifactCombat() {}
}
