/*
 * Runs real-time combat for spellcasting NPCs, keeping all state in each entity's persistent NBT.
 * Once per game tick, tick regenerates spirituality and stops early for babies, control, or
 * trading. It then advances any pending shot or trap, sends strays home, and picks or keeps a
 * target. Next it either continues a channel or dash, starts a spell from the spellbook, or melees
 * and pursues. A cast runs begin, then channel on each tick, then resolve, and cancel can end it
 * at any point; SHOT and TRAP results live on through tickShot and tickTrap, and hit and control
 * apply damage and effects. An NPC under an infected controller runs through controlledCast and
 * controlledTick instead.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.SkillPalette;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.ExpandedMechanics;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.ScribePowers;
import br.com.dalnoren.powers.SignaturePowers;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.revamp.PerceptionPowers;
import br.com.dalnoren.revamp.RevampBodies;
import br.com.dalnoren.revamp.RevampLaw;
import br.com.dalnoren.revamp.RevampTransfers;
import br.com.dalnoren.revamp.SoulHosting;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.SettlementLife;
import br.com.dalnoren.world.npc.HumanNpcPresentation;
import br.com.dalnoren.world.structures.BeyonderVillageLife;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Interactive realtime channels executed by trusted server-side NPC AI. */
public final class WildBeyonderPowers {
    /**
     * Prefix for every persistent-data key this class reads or writes; positions saved by remember
     * become three keys with "_x", "_y" and "_z" suffixes.
     */
    private static final String P = "lotm_wild_power_";
    /**
     * Effect ids a BUFF spell may put on its caster; resolve skips any other id in a BUFF spell's
     * effect list, even ones the effect() mapping knows.
     */
    private static final Set<String> BENEFICIAL = Set.of("speed", "strength", "resistance", "regeneration", "absorption", "haste", "invisibility", "fire_resistance");

    private WildBeyonderPowers() {}

    /**
     * The same ordered list serves autonomous selection and controlledCast's id lookup, so its
     * order sets the round-robin order used by tick.
     */
    public static List<WildBeyonderSpellbook.Spell> spells(String pathway, int sequence) {
        return WildBeyonderSpellbook.spells(pathway, sequence);
    }

    /**
     * A fresh NPC with no stored value starts at its maximum. NaN or infinite values read as 0,
     * and the clamp trims values above a lower maximum, e.g. max 100 with 130 stored returns 100.
     */
    public static double spirituality(Mob npc) {
        double max = WildBeyonderSpellbook.maxSpirituality(BeyonderActors.sequence(npc));
        double raw = npc.getPersistentData().getDoubleOr(P + "sp", max);
        return Double.isFinite(raw) ? Math.clamp(raw, 0.0, max) : 0.0;
    }

    /**
     * True when any control source applies. Timed keys count only while their stored tick is still
     * ahead of the level's game time, the restore-AI key counts by mere presence, and owner or
     * controller strings count only when non-empty or non-blank.
     */
    public static boolean controlled(Mob npc) {
        CompoundTag data = npc.getPersistentData();
        long gameTime = npc.level().getGameTime();
        return SignaturePowers.suppressesMobCombat(npc) || RevampBodies.controls(npc) || ExpansionPowers.controls(npc)
                || !data.getStringOr("lotm_soul_owner", "").isEmpty()
                || !data.getStringOr("lotm_infected_controller", "").isEmpty()
                || data.getBooleanOr("lotm_skill_controlled", false)
                || data.contains("lotm_clown_restore_ai")
                || data.getLongOr("lotm_control_until", 0L) > gameTime
                || data.getLongOr("lotm_controlled_until", 0L) > gameTime
                || !data.getStringOr("lotm_controlled_by", "").isBlank();
    }

    /**
     * Clears channel, shot, trap and dash state, and removes last_tick so the next tick call is
     * not skipped; home, cooldowns, cursor, next and spirituality are kept.
     */
    public static void resetTransient(Mob npc) {
        CompoundTag data = npc.getPersistentData();
        for (String key : List.of("cast", "cast_target", "shot", "shot_target", "trap", "trap_target", "dash", "dash_until", "last_tick")) data.remove(P + key);
        BeyonderActors.visual(npc, "", 0);
        npc.setTarget(null);
        npc.getNavigation().stop();
    }

    public static void tick(Mob npc) {
        // Runs only on the server and only for living NPCs.
        if (!(npc.level() instanceof ServerLevel level) || !npc.isAlive()) return;
        // Babies drop their target and skip everything else, including spirituality regeneration.
        if (npc instanceof AgeableMob child && child.isBaby()) { npc.setTarget(null); return; }
        CompoundTag data = npc.getPersistentData();
        long now = level.getGameTime();
        // A second call within the same game tick returns here, so regeneration, movement and
        // casting happen at most once per tick.
        if (data.getLongOr(P + "last_tick", Long.MIN_VALUE) == now) return;
        data.putLong(P + "last_tick", now);
        // Regenerates 0.08 spirituality per tick up to the sequence maximum, e.g. 1.6 over 20
        // ticks.
        data.putDouble(P + "sp", Math.min(WildBeyonderSpellbook.maxSpirituality(BeyonderActors.sequence(npc)), spirituality(npc) + 0.08));
        // Home is fixed at the block position from the first tick and is never moved afterwards by
        // this class.
        if (!data.contains(P + "home")) data.putLong(P + "home", npc.blockPosition().asLong());
        if (InfectedControl.controller(npc) != null) return; // remote controller owns targeting and casting
        // Controlled NPCs drop any channel; navigation is stopped unless ExpandedMechanics still
        // drives it. Returning here also freezes pending shots and traps.
        if (controlled(npc)) { cancel(npc, now); if (!ExpandedMechanics.navigates(npc)) npc.getNavigation().stop(); return; }
        if (BeyonderActors.trading(npc)) { cancel(npc, now); npc.setTarget(null); npc.getNavigation().stop(); return; }
        // Pending shots and traps advance before the leash and target logic, so they keep
        // resolving while the NPC retreats.
        tickShot(level, npc, now);
        tickTrap(level, npc, now);

        // Non-corrupted beyonders return home when they stray too far or, in city encounters, when badly hurt.
        Vec3 home = Vec3.atBottomCenterOf(BlockPos.of(data.getLongOr(P + "home", npc.blockPosition().asLong())));
        // Leash of 48 blocks (compared squared) for non-corrupted NPCs; corrupted ones never get
        // pulled home by this check.
        if (!BeyonderActors.corrupted(npc) && npc.position().distanceToSqr(home) > 48.0 * 48.0) { cancel(npc, now); npc.setTarget(null); walk(npc, home, 0.13, now); return; }
        // City-encounter NPCs retreat once below a quarter of max health, e.g. under 10 of 40,
        // walking faster than the leash return.
        if (!data.getStringOr("lotm_city_encounter", "").isEmpty() && !BeyonderActors.corrupted(npc) && npc.getHealth() < npc.getMaxHealth() * 0.25)
        { cancel(npc, now); npc.setTarget(null); walk(npc, home, 0.17, now); return; }

        // An existing target is kept up to 28 blocks, but a new one is only picked up within 20
        // below; the gap keeps targets from flickering at the edge.
        LivingEntity target = npc.getTarget() != null && eligible(npc, npc.getTarget(), 28) ? npc.getTarget() : null;
        // Scans only every 10 ticks: living entities in the box inflated by 20, nearest first, at
        // most 64, and takes the first that is eligible and in line of sight.
        if (target == null && now % 10 == 0) for (LivingEntity p : level.getEntitiesOfClass(LivingEntity.class, npc.getBoundingBox().inflate(20), e -> e != npc && e.isAlive()).stream().sorted(Comparator.comparingDouble(npc::distanceToSqr)).limit(64).toList())
            if (eligible(npc, p, 20) && npc.hasLineOfSight(p)) { target = p; break; }
        // With no target, the idle routine is chosen in this order: village resident, settlement
        // resident, then wandering; ContactNpc instances get no idle movement here.
        if (target == null) {
            cancel(npc, now);
            npc.setTarget(null);
            if (npc instanceof WildBeyonderEntity wild && BeyonderActors.villageResident(wild)) BeyonderVillageLife.routine(wild);
            else if (npc instanceof WildBeyonderEntity wild && data.contains("lotm_resident")) SettlementLife.routine(wild);
            else if (!(npc instanceof ExpansionOrganizations.ContactNpc)) wander(npc, home, now);
            return;
        }
        npc.setTarget(target);
        // On a target switch the seen time restarts and the pursuit point jumps to the new target,
        // so the 200-tick memory below counts from this moment.
        if (!data.getStringOr(P + "tracking", "").equals(target.getUUID().toString())) {
            data.putString(P + "tracking", target.getUUID().toString());
            data.putLong(P + "seen", now);
            remember(npc, "pursuit", target.position());
        }
        // Non-corrupted, non-guard NPCs with sanity under 20 flee home but keep the target set, so
        // movementAllowed still checks against that target.
        if (!BeyonderActors.corrupted(npc) && !BeyonderActors.dungeonGuard(npc) && BeyonderActors.sanity(npc) < 20.0) {
            cancel(npc, now); walk(npc, home, 0.17, now); return;
        }
        boolean visible = npc.hasLineOfSight(target);
        // While the target is visible its position refreshes the pursuit point; after 200 ticks
        // unseen the NPC gives up and drops it.
        if (visible) { data.putLong(P + "seen", now); remember(npc, "pursuit", target.position()); }
        else if (now - data.getLongOr(P + "seen", now) > 200) { cancel(npc, now); npc.setTarget(null); return; }
        // A hidden target is chased to its last remembered position rather than its live one.
        Vec3 pursuit = visible ? target.position() : point(npc, "pursuit");
        face(npc, pursuit);
        // Silence breaks a channel in progress, and cancel then adds its 40-tick pause.
        if (data.getLongOr("lotm_spell_silence_until", 0) > now) cancel(npc, now);
        // A channel in progress takes up the whole tick: no melee, pursuit or new cast.
        if (data.contains(P + "cast")) { channel(level, npc, target, now); return; }
        // During a dash, the NPC heads for the point that resolve stored for DASH at 0.45 blocks
        // per tick until dash_until.
        if (data.getLongOr(P + "dash_until", 0) > now) {
            Vec3 motion = point(npc, "dash");
            walk(npc, motion, 0.45, now);
            particles(level, npc, npc.position().add(0, 0.3, 0), 2);
            return;
        }
        // A new spell needs the post-cast pause over, no silence, and line of sight.
        if (now >= data.getLongOr(P + "next", 0) && data.getLongOr("lotm_spell_silence_until", 0) <= now && npc.hasLineOfSight(target)) {
            List<WildBeyonderSpellbook.Spell> spells = spells(BeyonderActors.pathway(npc), BeyonderActors.sequence(npc));
            // Round-robin search: each spell is tried once, starting at the cursor and wrapping
            // with floorMod, e.g. 4 spells and cursor 3 try indices 3, 0, 1, 2.
            int cursor = data.getIntOr(P + "cursor", 0);
            for (int i = 0; i < spells.size(); i++) {
                int index = Math.floorMod(cursor + i, spells.size());
                WildBeyonderSpellbook.Spell spell = spells.get(index);
                // Corrupted NPCs ignore the 15% spirituality floor and the sanity gate. Others
                // need at least 15% of max and either guard status or sanity of 20 or more. Every
                // NPC still needs the spell unblocked, off cooldown, affordable and judged useful.
                if ((BeyonderActors.corrupted(npc) || !(spirituality(npc) < WildBeyonderSpellbook.maxSpirituality(BeyonderActors.sequence(npc)) * 0.15)
                        && (BeyonderActors.dungeonGuard(npc) || !(BeyonderActors.sanity(npc) < 20.0)))
                        && !RevampTransfers.blocked(npc, spell.id()) && !RevampLaw.blocks(npc, spell.id())
                        && now >= data.getLongOr(P + "cd_" + spell.id(), 0L)
                        && !(spirituality(npc) < spell.cost())
                        && useful(npc, target, spell, now)) {
                    // The cursor is stored past the chosen index so the next search starts with
                    // the following spell; values past the end wrap on the next read.
                    data.putInt(P + "cursor", index + 1);
                    begin(npc, target, spell, now);
                    return;
                }
            }
        }
        double distanceSq = npc.distanceToSqr(target);
        // Melee needs range within 2.5 blocks (6.25 squared), line of sight, and both the melee
        // cooldown and the post-cast pause over. A WildBeyonderEntity whose own corrupted() is
        // true never melees.
        if (!(npc instanceof WildBeyonderEntity wild && wild.corrupted()) && (distanceSq <= 6.25 && npc.hasLineOfSight(target) && now >= data.getLongOr(P + "melee", 0) && now >= data.getLongOr(P + "next", 0))) {
            // Base damage grows 0.65 per sequence step below 9: sequence 9 gives 2.0 and sequence
            // 5 gives 4.6. Corrupted then ×1.6, strength +1.5, weakness ×0.6, in that order,
            // capped at 10. Example: 4.6×1.6 = 7.36, plus 1.5 gives 8.86.
            double damage = 2.0 + (9 - BeyonderActors.sequence(npc)) * 0.65;
            if (BeyonderActors.corrupted(npc)) damage *= 1.6;
            if (npc.hasEffect(MobEffects.STRENGTH)) damage += 1.5;
            if (npc.hasEffect(MobEffects.WEAKNESS)) damage *= 0.6;
            // An active stance adds its stored bonus to this one swing and is then consumed,
            // whether or not the hit lands.
            if (data.getLongOr(P + "stance_until", 0) > now) {
                damage += data.getDoubleOr(P + "stance_damage", 0.0);
                data.remove(P + "stance_until");
            }
            npc.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT);
            // The swing always plays, but damage needs the target eligible within 3 blocks and
            // every block along the eye-to-eye line allowed.
            if (eligible(npc, target, 3.0) && lineAllowed(npc, target, npc.getEyePosition(), target.getEyePosition()))
                target.hurtServer(level, level.damageSources().mobAttack(npc), (float) Math.min(10.0, damage));
            // The cooldown is set even for a miss: 40 ticks, or 32 with haste.
            data.putLong(P + "melee", now + (npc.hasEffect(MobEffects.HASTE) ? 32 : 40));
        } else if (distanceSq > 5.5) walk(npc, pursuit, npc.hasEffect(MobEffects.SPEED) ? 0.17 : 0.125, now);
        else npc.getNavigation().stop();
    }

    /**
     * Under an infected controller, the NPC itself (for self spells) or any target the controller
     * may attack qualifies; otherwise BeyonderActors.hostile decides. Invisible targets only count
     * if glowing or within 2 blocks.
     */
    private static boolean eligible(Mob npc, LivingEntity target, double range) {
        ServerPlayer controller = InfectedControl.controller(npc);
        return target != null && !SoulHosting.obscures(npc, target)
                && (controller != null ? (target == npc || InfectedControl.mayAttack(controller, npc, target)) : BeyonderActors.hostile(npc, target))
                && npc.distanceToSqr(target) <= range * range && (!target.isInvisible() || target.hasEffect(MobEffects.GLOWING) || npc.distanceToSqr(target) <= 4.0);
    }

    /**
     * Starts a cast for an infected controller. The spell must be in the NPC's current list, and
     * self spells target the NPC. It applies the cooldown, cost, silence, block, range, sight and
     * condition checks, but skips the 15% floor, the sanity gate and useful. Range is at least 1
     * block, so zero-range spells still pass. Returns whether a channel began.
     */
    public static boolean controlledCast(Mob npc, ServerPlayer controller, String spellId, LivingEntity requestedTarget) {
        if (InfectedControl.controller(npc) != controller || !(npc.level() instanceof ServerLevel level) || !npc.isAlive()) return false;
        WildBeyonderSpellbook.Spell spell = spells(BeyonderActors.pathway(npc), BeyonderActors.sequence(npc)).stream().filter(candidate -> candidate.id().equals(spellId)).findFirst().orElse(null);
        if (spell == null) return false;
        long now = level.getGameTime();
        CompoundTag data = npc.getPersistentData();
        LivingEntity target = spell.self() ? npc : requestedTarget;
        if (target == null || data.contains(P + "cast") || now < data.getLongOr(P + "next", 0)
                || now < data.getLongOr(P + "cd_" + spellId, 0)
                || spirituality(npc) < spell.cost() || data.getLongOr("lotm_spell_silence_until", 0) > now
                || RevampTransfers.blocked(npc, spellId)
                || RevampLaw.blocks(npc, spellId)
                || !eligible(npc, target, Math.max(1.0, spell.range())) || !npc.hasLineOfSight(target) || !condition(npc, target, spell)) return false;
        begin(npc, target, spell, now);
        return true;
    }

    /**
     * Drives a remotely controlled NPC once per tick. It uses its own remote_tick guard apart from
     * last_tick, advances shots and traps, and continues any channel against the stored target,
     * cancelling if that entity is gone.
     */
    public static void controlledTick(Mob npc, ServerPlayer controller) {
        if (InfectedControl.controller(npc) != controller || !(npc.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        CompoundTag data = npc.getPersistentData();
        if (data.getLongOr(P + "remote_tick", Long.MIN_VALUE) == now) return;
        data.putLong(P + "remote_tick", now);
        tickShot(level, npc, now);
        tickTrap(level, npc, now);
        if (data.contains(P + "cast")) {
            LivingEntity target = player(level, data.getStringOr(P + "cast_target", ""));
            if (target == null) cancel(npc, now);
            else channel(level, npc, target, now);
        }
    }

    /**
     * Judges whether casting now is worth it. Non-self spells must reach the target, the spell
     * condition must hold, then a check per form applies. Forms without a case (SHOT, BEAM, CONE,
     * BURST, DRAIN) always count as useful.
     */
    private static boolean useful(Mob npc, LivingEntity target, WildBeyonderSpellbook.Spell spell, long now) {
        if (!spell.self() && npc.distanceToSqr(target) > spell.range() * spell.range()) return false;
        if (!condition(npc, target, spell)) return false;
        return switch (spell.form()) {
            case HEAL -> npc.getHealth() < npc.getMaxHealth() * 0.75;
            case CLEANSE -> npc.hasEffect(MobEffects.POISON) || npc.hasEffect(MobEffects.WEAKNESS) || npc.hasEffect(MobEffects.SLOWNESS) || npc.hasEffect(MobEffects.BLINDNESS);
            case GUARD -> !npc.hasEffect(MobEffects.RESISTANCE);
            // && binds tighter than ||, so this is (some effect missing and no regeneration
            // listed) or (regeneration listed, health under 75%, and no regeneration active). A
            // speed-plus-regeneration buff at full health is therefore never useful.
            case BUFF -> spell.effects().stream().anyMatch(effect -> !npc.hasEffect(effect(effect.id())))
                    && spell.effects().stream().noneMatch(effect -> effect.id().equals("regeneration"))
                    || spell.effects().stream().anyMatch(effect -> effect.id().equals("regeneration"))
                    && npc.getHealth() < npc.getMaxHealth() * 0.75 && !npc.hasEffect(MobEffects.REGENERATION);
            // Dashes only to break contact inside 4 blocks or to close a gap beyond 9 blocks.
            case DASH -> npc.distanceToSqr(target) < 16.0 || npc.distanceToSqr(target) > 81.0;
            case STANCE -> npc.getPersistentData().getLongOr(P + "stance_until", 0) <= now;
            // Only within 3.2 blocks (10.24 squared), which resolve checks again when the spell
            // lands.
            case STRIKE -> npc.distanceToSqr(target) <= 10.24;
            case CONTROL -> target.getPersistentData().getLongOr(P + "control_immunity", 0) <= now;
            case TRAP -> !npc.getPersistentData().contains(P + "trap");
            case STEAL -> stealable(target) != null;
            case REPAIR -> damagedEquipment(npc);
            case MARK -> !target.hasEffect(MobEffects.GLOWING);
            default -> true;
        };
    }

    /**
     * Each named condition tests world state; unknown or empty condition strings pass. Night means
     * overworld clock mod 24000 in [13000, 23000), e.g. 37000 maps to 13000 and passes.
     */
    private static boolean condition(Mob npc, LivingEntity target, WildBeyonderSpellbook.Spell spell) {
        if (spell.condition().equals("night") && (Math.floorMod(npc.level().getOverworldClockTime(), 24000) < 13000 || Math.floorMod(npc.level().getOverworldClockTime(), 24000) >= 23000)) return false;
        if (spell.condition().equals("shadow") && npc.level().getMaxLocalRawBrightness(npc.blockPosition()) >= 8) return false;
        if (spell.condition().equals("open_sky") && !npc.level().canSeeSky(target.blockPosition().above())) return false;
        if (spell.condition().equals("wet_primary") && !target.isInWaterOrRain()) return false;
        if (spell.condition().equals("undead_only") && !target.typeHolder().is(EntityTypeTags.UNDEAD)) return false;
        if (spell.condition().equals("weakened") && !target.hasEffect(MobEffects.WEAKNESS)) return false;
        if (spell.condition().equals("wounded") && target.getHealth() >= target.getMaxHealth()) return false;
        if (spell.condition().equals("grounded") && !target.onGround()) return false;
        if (spell.condition().equals("break_in_light") && npc.level().getMaxLocalRawBrightness(target.blockPosition()) >= 12) return false;
        // out_of_combat needs 200 ticks since a mob last hurt the NPC.
        if (spell.condition().equals("out_of_combat") && npc.tickCount - npc.getLastHurtByMobTimestamp() < 200) return false;
        // This one spell id refuses targets in water or rain, whatever its condition string says.
        return !spell.id().equals("abyss_8_centelha_profana") || !target.isInWaterOrRain();
    }

    /**
     * Spends the cost and sets the cooldown at once, so a channel cancelled later keeps both. It
     * snapshots the last-hurt timestamp and health plus absorption, which channel compares on each
     * tick to detect interruption.
     */
    static void begin(Mob npc, LivingEntity target, WildBeyonderSpellbook.Spell spell, long now) {
        if (target instanceof ServerPlayer player) PerceptionPowers.threat(npc, player, spell.windup());
        ScribePowers.manifestationBegan(npc, spell.id());
        CompoundTag data = npc.getPersistentData();
        data.putString(P + "cast", spell.id());
        data.putString(P + "cast_target", target.getUUID().toString());
        data.putLong(P + "until", now + spell.windup());
        data.putInt(P + "hurt", npc.getLastHurtByMobTimestamp());
        data.putDouble(P + "cast_hp", npc.getHealth() + npc.getAbsorptionAmount());
        // The aim point is fixed here at 55% of the target's height, and resolve tests against
        // this snapshot, so a target that moves during the windup can step out of aimed forms.
        remember(npc, "aim", target.position().add(0, target.getBbHeight() * 0.55, 0));
        remember(npc, "cast_from", npc.position());
        data.putDouble(P + "sp", Math.max(0.0, spirituality(npc) - spell.cost()));
        data.putLong(P + "cd_" + spell.id(), now + spell.cooldown());
        npc.getNavigation().stop();
        npc.setDeltaMovement(Vec3.ZERO);
        BeyonderActors.visual(npc, spell.id(), spell.windup());
        HumanNpcPresentation.begin(npc, 3, spell.windup(), visualStyle(spell));
        // Only player targets receive the overlay naming the spell and its cue.
        if (target instanceof ServerPlayer player) player.sendOverlayMessage(L10n.component(spell.name() + " · " + spell.cue()));
        if (npc.level() instanceof ServerLevel level) level.playSound(null, npc.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 0.7f, 0.65f);
    }

    /**
     * Cancels when the spell id is unknown, the target changed, drops out of eligibility at 28
     * blocks or leaves sight, a mob has hurt the NPC since begin, or health plus absorption fell
     * more than 0.01 below the snapshot. Healing during the windup does not cancel.
     */
    private static void channel(ServerLevel level, Mob npc, LivingEntity target, long now) {
        CompoundTag data = npc.getPersistentData();
        WildBeyonderSpellbook.Spell spell = WildBeyonderSpellbook.get(data.getStringOr(P + "cast", ""));
        if (spell == null || !target.getUUID().toString().equals(data.getStringOr(P + "cast_target", "")) || !eligible(npc, target, 28) || !npc.hasLineOfSight(target)
                || npc.getLastHurtByMobTimestamp() != data.getIntOr(P + "hurt", -1)
                || npc.getHealth() + npc.getAbsorptionAmount() < data.getDoubleOr(P + "cast_hp", 0.0) - 0.01) { cancel(npc, now); return; }
        long left = data.getLongOr(P + "until", 0) - now;
        BeyonderActors.visual(npc, spell.id(), (int) Math.max(0, left));
        // During the windup the NPC telegraphs every 5 ticks and creeps toward targets farther
        // than 6 blocks at 0.035 per tick.
        if (left > 0) {
            if (now % 5 == 0) telegraph(level, npc, spell);
            if (npc.distanceToSqr(target) > 36) walk(npc, target.position(), 0.035, now);
            return;
        }
        // The cast is cleared before resolve, and the pause after a finished cast is 24 ticks,
        // shorter than the 40 a cancel sets.
        data.remove(P + "cast");
        BeyonderActors.visual(npc, "", 0);
        data.putLong(P + "next", now + 24);
        // Resolve bumps the resolved counter only on completion, so comparing it with this
        // snapshot shows whether the follow-up presentation should play.
        long before = data.getLongOr(P + "resolved", 0L);
        resolve(level, npc, target, spell, point(npc, "aim"), now);
        if (data.getLongOr(P + "resolved", 0L) > before)
            HumanNpcPresentation.begin(npc, 4, 6, visualStyle(spell));
    }

    /**
     * Groups forms into four presentation style codes passed to HumanNpcPresentation.begin:
     * support forms, close-range forms, aimed forms, and the rest.
     */
    private static int visualStyle(WildBeyonderSpellbook.Spell spell) {
        return switch (spell.form()) {
            case HEAL, CLEANSE, GUARD, BUFF, REPAIR -> 1;
            case DASH, STANCE, STRIKE -> 2;
            case MARK, SHOT, BEAM, CONE -> 0;
            default -> 3;
        };
    }

    /** Cancels any channel in progress. */
    public static void interrupted(Mob npc) {
        // Takes the current time from the server's overworld, so cancel's 40-tick pause is counted
        // from that clock.
        cancel(npc, npc.level().getServer().overworld().getGameTime());
    }

    /**
     * Does nothing when no channel is active, so callers can use it every tick. It refunds neither
     * cost nor cooldown and leaves shots, traps and dashes running.
     */
    private static void cancel(Mob npc, long now) {
        CompoundTag data = npc.getPersistentData();
        if (!data.contains(P + "cast")) return;
        data.remove(P + "cast");
        // A 40-tick pause before the next spell or melee, since both check next.
        data.putLong(P + "next", now + 40);
        BeyonderActors.visual(npc, "", 0);
    }

    /**
     * Applies a finished cast at the aim point fixed by begin, after checking eligibility,
     * condition and block permissions again. An early return skips the completion bookkeeping at
     * the end, which is what channel's counter test detects.
     */
    private static void resolve(ServerLevel level, Mob npc, LivingEntity target, WildBeyonderSpellbook.Spell spell, Vec3 fixedAim, long now) {
        if (!eligible(npc, target, 28) || !condition(npc, target, spell)) return;
        if (!lineAllowed(npc, target, npc.getEyePosition(), target.getEyePosition())) return;
        CompoundTag data = npc.getPersistentData();
        npc.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT);
        switch (spell.form()) {
            // Heals at most 6 regardless of the spell's own heal value.
            case HEAL -> { npc.heal((float) Math.min(6.0, spell.heal())); level.sendParticles(ParticleTypes.HEART, npc.getX(), npc.getY() + 1.6, npc.getZ(), 3, 0.2, 0.2, 0.2, 0); }
            case CLEANSE -> { for (Holder<MobEffect> effect : List.of(MobEffects.POISON, MobEffects.WEAKNESS, MobEffects.SLOWNESS, MobEffects.BLINDNESS)) npc.removeEffect(effect); }
            case GUARD -> { npc.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, Math.min(120, spell.duration()), 0)); particles(level, npc, npc.getEyePosition(), 7); }
            case BUFF -> { for (PowerDefinitions.Effect effect : spell.effects()) if (BENEFICIAL.contains(effect.id())) npc.addEffect(new MobEffectInstance(effect(effect.id()), effect.ticks(), effect.amplifier())); particles(level, npc, npc.getEyePosition(), 7); }
            case DASH -> {
                // Horizontal unit direction toward the target. Inside 4 blocks it is turned 90
                // degrees into a sidestep, e.g. (1,0,0) becomes (0,0,1). The dash point lies 4
                // blocks along it, walked for 10 ticks.
                Vec3 direction = target.position().subtract(npc.position()).multiply(1, 0, 1).normalize();
                if (npc.distanceToSqr(target) < 16) direction = new Vec3(-direction.z, 0, direction.x);
                remember(npc, "dash", npc.position().add(direction.scale(4.0)));
                data.putLong(P + "dash_until", now + 10);
            }
            // Stores a melee bonus of at most 4 that the next melee within 120 ticks consumes.
            case STANCE -> { data.putDouble(P + "stance_damage", Math.min(4.0, spell.damage())); data.putLong(P + "stance_until", now + 120); particles(level, npc, npc.getEyePosition(), 5); }
            case STRIKE -> {
                // Lands only if the target is still within 3.2 blocks and its feet are within 2
                // blocks of the feet-level aim point.
                if (npc.distanceToSqr(target) <= 10.24
                        && target.position().distanceToSqr(fixedAim.subtract(0, target.getBbHeight() * 0.55, 0)) <= 4.0) hit(level, npc, target, spell, now);
            }
            case CONTROL -> {
                // Lands only if the target's eyes are still within 2 blocks of the aim point.
                if (target.getEyePosition().distanceToSqr(fixedAim) <= 4.0) control(npc, target, spell, now);
            }
            // Places a single trap at feet level under the aim point. It arms after 20 ticks and
            // expires after 120, and tickTrap handles it from there.
            case TRAP -> { data.putString(P + "trap", spell.id()); data.putString(P + "trap_target", target.getUUID().toString()); remember(npc, "trap_at", fixedAim.add(0, -target.getBbHeight() * 0.55, 0)); data.putLong(P + "trap_until", now + 120); data.putLong(P + "trap_arm", now + 20); }
            case STEAL -> {
                MobEffectInstance effect = stealable(target);
                if (effect != null && target.getEyePosition().distanceToSqr(fixedAim) <= 4.0) {
                    // Moves one effect from the target to the caster at amplifier 0 for at most 80
                    // ticks.
                    target.removeEffect(effect.getEffect()); npc.addEffect(new MobEffectInstance(effect.getEffect(), Math.min(80, effect.getDuration()), 0)); particles(level, npc, target.getEyePosition(), 6);
                }
            }
            // Repairs 24 durability on the first damaged slot only, then returns early after
            // writing the completion bookkeeping itself, so the shared tail below does not count
            // it twice.
            case REPAIR -> { for (EquipmentSlot slot : EquipmentSlot.values()) { ItemStack item = npc.getItemBySlot(slot); if (item.isDamaged()) { item.setDamageValue(Math.max(0, item.getDamageValue() - 24)); ScribePowers.manifestationCompleted(npc, spell.id()); data.putLong(P + "resolved", data.getLongOr(P + "resolved", 0L) + 1L); data.putString(P + "last_spell", spell.id()); return; } } }
            case MARK -> { if (target.getEyePosition().distanceToSqr(fixedAim) <= 4.0) target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0)); }
            // Starts a projectile at the caster's eyes with a unit direction toward the aim point
            // and the spell range as remaining distance; tickShot moves it on later ticks.
            case SHOT -> { data.putString(P + "shot", spell.id()); data.putString(P + "shot_target", target.getUUID().toString()); remember(npc, "shot_at", npc.getEyePosition()); remember(npc, "shot_dir", fixedAim.subtract(npc.getEyePosition()).normalize()); data.putDouble(P + "shot_left", spell.range()); }
            // The hit test runs along the full spell range toward the aim point against the target
            // box inflated by 0.2, while the drawn beam stops at the aim point.
            case BEAM -> { Vec3 from = npc.getEyePosition(); Vec3 end = from.add(fixedAim.subtract(from).normalize().scale(spell.range())); if (target.getBoundingBox().inflate(0.2).clip(from, end).isPresent()) hit(level, npc, target, spell, now); beam(level, npc, from, fixedAim); }
            // Hits targets within range whose direction is within about 44 degrees of the aim line
            // (cosine of at least 0.72).
            case CONE -> { Vec3 forward = fixedAim.subtract(npc.getEyePosition()).normalize(); Vec3 to = target.getEyePosition().subtract(npc.getEyePosition()); if (to.lengthSqr() <= spell.range() * spell.range() && forward.dot(to.normalize()) >= 0.72) hit(level, npc, target, spell, now); }
            // The ring is drawn 0.7 below the aim point, about the target's feet, while the hit
            // test uses its eyes.
            case BURST -> { if (target.getEyePosition().distanceToSqr(fixedAim) <= spell.radius() * spell.radius() && (!spell.condition().equals("open_sky") || level.canSeeSky(target.blockPosition().above()))) hit(level, npc, target, spell, now); ring(level, npc, fixedAim.add(0, -0.7, 0), spell.radius()); }
            case DRAIN -> {
                float before = target.getHealth();
                // Heals half the health the target lost, at most 3, e.g. 20 down to 14 heals 3.
                if (target.getEyePosition().distanceToSqr(fixedAim) <= 4.0) { hit(level, npc, target, spell, now); npc.heal((float) Math.min(3.0, Math.max(0, before - target.getHealth()) * 0.5)); }
            }
        }
        // Completion bookkeeping: the resolved counter feeds channel's presentation check, and
        // last_spell records the id.
        ScribePowers.manifestationCompleted(npc, spell.id());
        data.putLong(P + "resolved", data.getLongOr(P + "resolved", 0L) + 1L);
        data.putString(P + "last_spell", spell.id());
    }

    /**
     * Advances a pending projectile up to 0.7 blocks per tick. It stops at the first block, then
     * takes the nearest living entity whose box (inflated 0.12) the segment crosses. A range of 10
     * needs about 15 ticks (10 / 0.7 = 14.3).
     */
    private static void tickShot(ServerLevel level, Mob npc, long now) {
        CompoundTag data = npc.getPersistentData();
        WildBeyonderSpellbook.Spell spell = WildBeyonderSpellbook.get(data.getStringOr(P + "shot", ""));
        if (spell == null) return;
        LivingEntity target = player(level, data.getStringOr(P + "shot_target", ""));
        // The shot is dropped once its target is gone or ineligible beyond 32 blocks.
        if (target == null || !eligible(npc, target, 32)) { data.remove(P + "shot"); return; }
        Vec3 from = point(npc, "shot_at");
        Vec3 to = from.add(point(npc, "shot_dir").scale(Math.min(0.7, data.getDoubleOr(P + "shot_left", 0))));
        if (!lineAllowed(npc, target, from, to)) { data.remove(P + "shot"); return; }
        BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
        if (block.getType() == HitResult.Type.BLOCK) to = block.getLocation();
        LivingEntity hit = null;
        // Starts at the full segment length so that only entities no farther than the block stop
        // can be picked.
        double closest = from.distanceToSqr(to);
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(0.35), entity -> entity != npc && entity.isAlive())) {
            Optional<Vec3> intersection = candidate.getBoundingBox().inflate(0.12).clip(from, to);
            if (intersection.isPresent() && from.distanceToSqr(intersection.get()) <= closest) { hit = candidate; closest = from.distanceToSqr(intersection.get()); }
        }
        particles(level, npc, to, 3);
        // With nothing struck, the origin moves to the segment end and the distance flown is
        // subtracted; under 0.01 left, the shot disappears.
        if (hit == null && block.getType() != HitResult.Type.BLOCK) {
            remember(npc, "shot_at", to);
            double left = data.getDoubleOr(P + "shot_left", 0.0) - from.distanceTo(to);
            data.putDouble(P + "shot_left", left);
            if (left < 0.01) data.remove(P + "shot");
            return;
        }
        // Any other entity in the way absorbs the shot without damage, and the shot ends either
        // way.
        if (hit == target) hit(level, npc, target, spell, now);
        data.remove(P + "shot");
    }

    /**
     * Fires a single-use trap once armed, when the target's feet are within the radius, the line
     * from the trap to its eyes is allowed, and the NPC sees it. It is removed on expiry or when
     * the target is lost or ineligible at 28 blocks.
     */
    private static void tickTrap(ServerLevel level, Mob npc, long now) {
        CompoundTag data = npc.getPersistentData();
        WildBeyonderSpellbook.Spell spell = WildBeyonderSpellbook.get(data.getStringOr(P + "trap", ""));
        if (spell == null) return;
        LivingEntity target = player(level, data.getStringOr(P + "trap_target", ""));
        Vec3 at = point(npc, "trap_at");
        if (now >= data.getLongOr(P + "trap_until", 0) || target == null || !eligible(npc, target, 28)) { data.remove(P + "trap"); return; }
        // Outlines the trap every 10 ticks just above the ground.
        if (now % 10 == 0) ring(level, npc, at.add(0, 0.15, 0), spell.radius());
        if (now >= data.getLongOr(P + "trap_arm", 0) && target.position().distanceToSqr(at) <= spell.radius() * spell.radius()
                && lineAllowed(npc, target, at.add(0, 0.3, 0), target.getEyePosition()) && npc.hasLineOfSight(target)) {
            hit(level, npc, target, spell, now);
            data.remove(P + "trap");
        }
    }

    /**
     * Range allows 2 blocks past the spell range, and at least 4. Condition, line of sight and
     * block permissions are checked again at impact.
     */
    private static void hit(ServerLevel level, Mob npc, LivingEntity target, WildBeyonderSpellbook.Spell spell, long now) {
        if (!eligible(npc, target, Math.max(4.0, spell.range() + 2.0)) || !condition(npc, target, spell) || !npc.hasLineOfSight(target)) return;
        if (!lineAllowed(npc, target, npc.getEyePosition(), target.getEyePosition())) return;
        // Spells with no damage count as landed without hurting; otherwise damage is capped at 9,
        // or ×1.35 capped at 13 when corrupted, e.g. 10 corrupted gives 13.5 and then 13.
        boolean damaged = spell.damage() <= 0 || PowerDamage.tagged(spell.id(), () -> target.hurtServer(level, level.damageSources().mobAttack(npc),
                (float) Math.min(BeyonderActors.corrupted(npc) ? 13.0 : 9.0, spell.damage() * (BeyonderActors.corrupted(npc) ? 1.35 : 1.0))));
        // When the hurt call reports false, no madness or effects are applied.
        if (!damaged) return;
        OccultService.madness(target, spell.id(), 8);
        // Only these harmful ids apply, always at amplifier 0, blindness for at most 20 ticks and
        // the others for at most 60. Weakness, slowness and blindness are skipped while the target
        // has control immunity.
        for (PowerDefinitions.Effect effect : spell.effects()) if (Set.of("weakness", "slowness", "poison", "blindness", "glowing", "wither").contains(effect.id())
                && (!Set.of("weakness", "slowness", "blindness").contains(effect.id()) || target.getPersistentData().getLongOr(P + "control_immunity", 0L) <= now))
            target.addEffect(new MobEffectInstance(effect(effect.id()), Math.min(effect.id().equals("blindness") ? 20 : 60, effect.ticks()), 0));
        // Any spell that lists a control effect renews the 160-tick immunity on landing, even when
        // immunity made it skip those effects.
        if (spell.effects().stream().anyMatch(effect -> Set.of("weakness", "slowness", "blindness").contains(effect.id())))
            target.getPersistentData().putLong(P + "control_immunity", now + 160L);
        particles(level, npc, target.getEyePosition(), 8);
    }

    private static void control(Mob npc, LivingEntity target, WildBeyonderSpellbook.Spell spell, long now) {
        if (!eligible(npc, target, spell.range()) || !npc.hasLineOfSight(target)) return;
        if (target.getPersistentData().getLongOr(P + "control_immunity", 0L) > now) return;
        if (spell.damage() > 0) target.hurtServer((ServerLevel) npc.level(), npc.level().damageSources().mobAttack(npc), (float) Math.min(7, spell.damage()));
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
        target.getPersistentData().putLong(P + "control_immunity", now + 160L);
        OccultService.madness(target, spell.id(), 10);
        particles((ServerLevel) npc.level(), npc, target.getEyePosition(), 8);
    }

    /**
     * Shows windup particles every 5 ticks while channelling: rings around the NPC for short-range
     * forms, a line toward the aim point for aimed forms, and a ring at feet level under the aim
     * point for area forms.
     */
    private static void telegraph(ServerLevel level, Mob npc, WildBeyonderSpellbook.Spell spell) {
        Vec3 aim = point(npc, "aim");
        particles(level, npc, npc.getEyePosition(), 2);
        switch (spell.form()) {
            case STRIKE, CONE -> ring(level, npc, npc.position().add(0, 0.1, 0), Math.min(3.0, spell.range()));
            case CONTROL, STEAL, MARK, SHOT, BEAM, DRAIN -> beam(level, npc, npc.getEyePosition(), aim);
            case TRAP, BURST -> ring(level, npc, aim.add(0, -0.7, 0), spell.radius());
            default -> ring(level, npc, npc.position().add(0, 0.1, 0), 0.7);
        }
    }

    /**
     * One particle per block along the line, capped at 20 blocks.
     */
    private static void beam(ServerLevel level, Mob npc, Vec3 from, Vec3 to) {
        double length = Math.min(20, from.distanceTo(to));
        Vec3 direction = to.subtract(from).normalize();
        for (double cursor = 0; cursor <= length; cursor += 1.0) particles(level, npc, from.add(direction.scale(cursor)), 1);
    }

    /**
     * Sixteen points spaced 22.5 degrees apart on a horizontal circle.
     */
    private static void ring(ServerLevel level, Mob npc, Vec3 center, double radius) {
        for (int i = 0; i < 16; i++) { double angle = i * Math.PI / 8.0; particles(level, npc, center.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius), 1); }
    }

    private static void particles(ServerLevel level, Mob npc, Vec3 point, int count) {
        // Dust colour comes from the NPC's pathway palette.
        level.sendParticles(new DustParticleOptions(SkillPalette.color(BeyonderActors.pathway(npc)), 0.85f), point.x, point.y, point.z, count, 0.04, 0.04, 0.04, 0);
    }

    /**
     * Samples ceil(length)+1 points about a block apart, and each must be a loaded chunk the NPC
     * may affect; lines over 40 blocks fail outright. Length 3.5 samples fractions 0, 0.29, 0.57,
     * 0.86 and 1.0.
     */
    private static boolean lineAllowed(Mob npc, LivingEntity target, Vec3 from, Vec3 to) {
        double length = from.distanceTo(to);
        if (length > 40) return false;
        for (int i = 0; i <= Math.ceil(length); i++) {
            BlockPos pos = BlockPos.containing(from.lerp(to, length < 0.01 ? 0.0 : Math.min(1.0, i / length)));
            if (!npc.level().hasChunkAt(pos) || !BeyonderActors.mayAffect(npc, target, pos)) return false;
        }
        return true;
    }

    private static void face(Mob npc, Vec3 point) {
        Vec3 delta = point.subtract(npc.position());
        // Converts to yaw where 0 faces +z, e.g. delta (0,0,1) gives atan2 90 minus 90, which is
        // 0.
        float yaw = (float) Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0f;
        npc.setYRot(yaw); npc.setYHeadRot(yaw); npc.yBodyRot = yaw;
    }

    /** Walks the NPC toward a destination at patrol pace, using the same movement as live ticks. */
    public static void patrol(Mob npc, Vec3 target) { walk(npc, target, 0.075, npc.level().getGameTime()); }

    /**
     * Walks an NPC that a player commands (marionettes, the Black Knight's flock) toward a goal with
     * the same direct movement as live ticks, so it moves even with its AI off. The controller must
     * share its level and be allowed to use the goal.
     */
    public static void controlledNavigate(Mob npc, ServerPlayer controller, Vec3 goal, double speed) {
        // Refuses dead NPCs, a controller in another level, and goals the controller may not use.
        if (!npc.isAlive() || npc.level() != controller.level() || !WorldService.mayUse(controller, BlockPos.containing(goal))) return;
        walk(npc, goal, speed, npc.level().getGameTime());
    }

    /**
     * Moves the NPC directly rather than through its AI. It takes the next path node or the raw
     * target and steps at most speed horizontally, halved by slowness. It climbs one block onto a
     * real block with headroom and drops one block only when heading downward onto a floor two
     * below. Otherwise it stops at ledges, fluids, unloaded chunks, the world border and blocks
     * that movementAllowed refuses.
     */
    private static void walk(Mob npc, Vec3 target, double speed, long now) {
        if (!(npc.level() instanceof ServerLevel level)) return;
        // Sets the ground flag whenever a block lies within 0.05 below, because movement here
        // bypasses normal physics.
        if (!level.noCollision(npc, npc.getBoundingBox().move(0, -0.05, 0))) npc.setOnGround(true);
        // The path is refreshed every 10 ticks or once finished, and only its nodes are used below
        // to choose the step.
        if (now % 10 == 0 || npc.getNavigation().isDone()) npc.getNavigation().moveTo(target.x, target.y, target.z, 1.0);
        Vec3 step = target;
        Path path = npc.getNavigation().getPath();
        if (path != null && !path.isDone()) {
            step = path.getNextEntityPos(npc);
            // A node within 0.1 block counts as reached, so the path advances to the next one.
            if (npc.position().distanceToSqr(step) < 0.01) {
                path.advance();
                if (!path.isDone()) step = path.getNextEntityPos(npc);
            }
        }
        Vec3 raw = step.subtract(npc.position());
        // Within 0.1 block horizontally the NPC neither turns nor moves.
        if (raw.horizontalDistanceSqr() < 0.01) return;
        face(npc, step);
        if (npc.hasEffect(MobEffects.SLOWNESS)) speed *= 0.5;
        // Never overshoots, e.g. speed 0.125 with only 0.05 left moves 0.05.
        Vec3 move = raw.multiply(1, 0, 1).normalize().scale(Math.min(speed, raw.horizontalDistance()));
        BlockPos landing = BlockPos.containing(npc.position().add(move));
        if (!level.hasChunkAt(landing) || !level.getWorldBorder().isWithinBounds(landing) || !level.getFluidState(landing).isEmpty()) return;
        if (!movementAllowed(npc, landing)) return;
        AABB box = npc.getBoundingBox().move(move);
        if (!level.noCollision(npc, box)) {
            Vec3 up = move.add(0, 1, 0);
            // A step up needs clear space one block higher and a landing block that itself has
            // collision.
            if (!level.noCollision(npc, npc.getBoundingBox().move(up)) || level.getBlockState(landing).getCollisionShape(level, landing).isEmpty()) return;
            move = up;
            landing = landing.above();
        }
        if (!movementAllowed(npc, landing) || !movementAllowed(npc, landing.above())) return;
        // Without a floor under the landing, the NPC only descends when its step lies more than
        // 0.25 below its feet, the drop is clear, and there is solid ground two blocks down.
        if (level.getBlockState(landing.below()).getCollisionShape(level, landing.below()).isEmpty()) {
            if (step.y >= npc.getY() - 0.25 || !movementAllowed(npc, landing.below())
                    || !level.noCollision(npc, npc.getBoundingBox().move(move.add(0, -1, 0)))
                    || level.getBlockState(landing.below(2)).getCollisionShape(level, landing.below(2)).isEmpty()) return;
            move = move.add(0, -1, 0);
        }
        npc.move(MoverType.SELF, move);
        // Zeroes velocity so no leftover motion adds to the manual step.
        npc.setDeltaMovement(Vec3.ZERO);
        if (!level.noCollision(npc, npc.getBoundingBox().move(0, -0.05, 0))) npc.setOnGround(true);
    }

    /** With a target, movement is limited to blocks the NPC may affect; otherwise to blocks the world may generate. */
    private static boolean movementAllowed(Mob npc, BlockPos position) {
        return npc.getTarget() != null ? BeyonderActors.mayAffect(npc, npc.getTarget(), position)
                : WorldService.mayGenerate((ServerLevel) npc.level(), position);
    }

    /**
     * Moves only during the first 25 ticks of each 120-tick period. The heading mixes the UUID low
     * bits with 7919 per period, masked to 16 bits, onto [0, 2π), e.g. 16384 maps to π/2, toward
     * +z. Beyond 10 blocks from home it heads home instead.
     */
    private static void wander(Mob npc, Vec3 home, long now) {
        if (now % 120 >= 25) return;
        double angle = (npc.getUUID().getLeastSignificantBits() + (now / 120L) * 7919L & 0xffffL) * Math.PI / 32768.0;
        // The goal is re-aimed 3 blocks ahead of the current position on each tick, so at 0.065
        // per tick one burst covers about 1.6 blocks.
        Vec3 target = npc.position().distanceToSqr(home) > 100 ? home : npc.position().add(Math.cos(angle) * 3, 0, Math.sin(angle) * 3);
        walk(npc, target, 0.065, now);
    }

    /**
     * Stores a position as three doubles under the prefixed name, read back by point.
     */
    private static void remember(Mob npc, String name, Vec3 point) {
        CompoundTag data = npc.getPersistentData();
        data.putDouble(P + name + "_x", point.x);
        data.putDouble(P + name + "_y", point.y);
        data.putDouble(P + name + "_z", point.z);
    }

    /**
     * Each missing axis falls back to the NPC's current coordinate, so an unset point equals the
     * NPC's position.
     */
    private static Vec3 point(Mob npc, String name) {
        CompoundTag data = npc.getPersistentData();
        return new Vec3(data.getDoubleOr(P + name + "_x", npc.getX()), data.getDoubleOr(P + name + "_y", npc.getY()),
                data.getDoubleOr(P + name + "_z", npc.getZ()));
    }

    private static LivingEntity player(ServerLevel level, String id) {
        // Resolves any living entity in this level by UUID; a malformed id string, including an
        // empty one, yields null.
        try { var entity = level.getEntity(UUID.fromString(id)); return entity instanceof LivingEntity player ? player : null; }
        catch (IllegalArgumentException invalid) { return null; }
    }

    /**
     * True when any equipment slot holds a damaged item.
     */
    private static boolean damagedEquipment(Mob npc) {
        for (EquipmentSlot slot : EquipmentSlot.values()) if (npc.getItemBySlot(slot).isDamaged()) return true;
        return false;
    }

    /**
     * Returns the first beneficial effect at amplifier 0 with 1 to 1200 ticks left, in the order
     * getActiveEffects gives them, or null.
     */
    private static MobEffectInstance stealable(LivingEntity player) {
        for (MobEffectInstance effect : player.getActiveEffects()) if (effect.getEffect().value().isBeneficial() && effect.getDuration() > 0
                && effect.getDuration() <= 1200 && effect.getAmplifier() == 0) return effect;
        return null;
    }

    /**
     * Maps spell effect ids to registry holders. Any other id throws IllegalArgumentException from
     * whichever of useful, resolve or hit asked for it.
     */
    private static Holder<MobEffect> effect(String id) {
        return switch (id) {
            case "speed" -> MobEffects.SPEED;
            case "strength" -> MobEffects.STRENGTH;
            case "resistance" -> MobEffects.RESISTANCE;
            case "regeneration" -> MobEffects.REGENERATION;
            case "absorption" -> MobEffects.ABSORPTION;
            case "haste" -> MobEffects.HASTE;
            case "invisibility" -> MobEffects.INVISIBILITY;
            case "slowness" -> MobEffects.SLOWNESS;
            case "weakness" -> MobEffects.WEAKNESS;
            case "poison" -> MobEffects.POISON;
            case "blindness" -> MobEffects.BLINDNESS;
            case "wither" -> MobEffects.WITHER;
            case "glowing" -> MobEffects.GLOWING;
            case "fire_resistance" -> MobEffects.FIRE_RESISTANCE;
            case "water_breathing" -> MobEffects.WATER_BREATHING;
            case "dolphins_grace" -> MobEffects.DOLPHINS_GRACE;
            case "jump_boost" -> MobEffects.JUMP_BOOST;
            case "slow_falling" -> MobEffects.SLOW_FALLING;
            case "night_vision" -> MobEffects.NIGHT_VISION;
            case "levitation" -> MobEffects.LEVITATION;
            case "nausea" -> MobEffects.NAUSEA;
            case "mining_fatigue" -> MobEffects.MINING_FATIGUE;
            case "hunger" -> MobEffects.HUNGER;
            case "luck" -> MobEffects.LUCK;
            default -> throw new IllegalArgumentException("Unknown NPC effect " + id);
        };
    }
}
