/*
 * Gives players with behaviour-reading modules a set of server-side abilities: timed observation
 * of a creature, recording who a mob is attacking or who trades with a villager, a guard that
 * answers a studied physical blow, and quiet movement that hostile mobs ignore. Per-player
 * transient state lives in a weak map and is created lazily by the private state lookup. Event
 * handlers for damage, projectile spawns, trades, target changes and incoming damage write into
 * each observer's BehaviorNotes, save them and call OccultService.sync. tick resolves pending
 * observations and replies, and snapshot exports notes and state as JSON. register must be called
 * once, or none of the event handlers run.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;

public final class BehaviorPowers {
    /**
     * Transient per-player state that is never saved; entries go away through clear or when the
     * player object is no longer referenced, because the keys are weak.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    private BehaviorPowers() {
    }

    /**
     * The module ids handled here; cast returns false for any other id, so callers can offer the
     * id to another handler. A new immutable set is built on each call.
     */
    public static Set<String> ids() {
        return Set.of("revamp_visionary_observar", "revamp_visionary_antecipar",
                "revamp_visionary_dossie", "revamp_visionary_presenca",
                "revamp_hermit_marcial", "revamp_hermit_resposta");
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(BehaviorPowers.class);
    }

    /**
     * Returns existing state only while its captured context is still valid for the player;
     * otherwise clear cancels any running observation and a fresh State captures the current
     * context.
     */
    private static State state(ServerPlayer player) {
        State state = STATES.get(player);
        if (state != null && !state.context.valid(player)) {
            clear(player);
            state = null;
        }
        if (state == null) {
            state = new State(player);
            STATES.put(player, state);
        }
        return state;
    }

    /**
     * Operator precedence makes this busy(player) OR (state exists AND (guard window still open OR
     * a reply is pending)); it never creates state.
     */
    public static boolean sustained(ServerPlayer player) {
        State state = STATES.get(player);
        return busy(player) || state != null && (state.guardUntil > RevampSupport.now(player) || state.response != null);
    }

    /**
     * The check order matters: the toggles that end a running observation or drop an open guard
     * come before canCast and the notes check, so a player can always switch them off. Every
     * handled id returns true, even on failure, which tells the caller the id was consumed.
     */
    public static boolean cast(ServerPlayer player, String id) {
        if (!ids().contains(id)) return false;
        // Passive modules have nothing to cast.
        if (id.equals("revamp_visionary_antecipar") || id.equals("revamp_visionary_presenca")
                || id.equals("revamp_hermit_marcial")) return true;
        State state = state(player);
        if (id.equals("revamp_visionary_observar") && state.examine != null) {
            cancel(player);
            return true;
        }
        if (id.equals("revamp_hermit_resposta") && state.guardUntil > RevampSupport.now(player)) {
            state.guardUntil = 0L;
            say(player, "guard_off");
            return true;
        }
        if (!ArcaneGeometry.canCast(player, id)) {
            RevampSupport.tell(player, "unavailable");
            return true;
        }
        if (!BehaviorNotes.load(player).valid) {
            say(player, "notes_invalid");
            return true;
        }
        // The reply cast opens a 10-tick guard and charges nothing; the cost is charged in defend,
        // and only when a studied blow actually arrives during the window.
        if (id.equals("revamp_hermit_resposta")) {
            if (PlayerService.state(player).cooldownRemaining(id, RevampSupport.now(player)) > 0L) {
                say(player, "cooldown");
                return true;
            }
            state.guardUntil = RevampSupport.now(player) + 10L;
            say(player, "guard_on", Component.translatable("lotm.behavior.reply." + state.mode));
            SkillFeedback.begin(player, id, 10);
            return true;
        }
        // Observation reaches 16 blocks and the dossier 12.
        LivingEntity actor = RevampSupport.looked(player, id.equals("revamp_visionary_observar") ? 16.0 : 12.0);
        if (actor == null) {
            say(player, "look_actor");
            return true;
        }
        // The dossier acts at once, without a charge: it succeeds only if recordAttention stores a
        // new relation.
        if (id.equals("revamp_visionary_dossie")) {
            if (!recordAttention(player, actor)) {
                say(player, "no_relation");
                return true;
            }
            OccultService.sync(player, false, "");
            SkillFeedback.success(player, id, actor.getEyePosition());
            return true;
        }
        // Observation is charged with a cost of 0.0 and becomes a 30-tick examine that tick
        // finishes. If the charge fails, nothing happens, yet the call still reports that it
        // handled the id.
        if (ArcaneGeometry.charge(player, id, 0.0D)) {
            state.examine = new Examine(RevampRuntime.Context.capture(player), actor.getUUID(), RevampSupport.now(player) + 30L);
            CastingFocus.begin(player, 30, 0.2D);
            SkillFeedback.begin(player, id, 30);
        }
        return true;
    }

    public static void secondary(ServerPlayer player, String id) {
        if (!id.equals("revamp_hermit_resposta")) return;
        State state = state(player);
        // Cycles the reply mode 0 → 1 → 2 → 0, which tick reads as push, counter-attack and
        // sidestep.
        state.mode = (state.mode + 1) % 3;
        say(player, "reply_selected", Component.translatable("lotm.behavior.reply." + state.mode));
    }

    public static boolean busy(ServerPlayer player) {
        State state = STATES.get(player);
        return state != null && state.examine != null;
    }

    /**
     * A player counts here if they have any of the six ids or either of the two error modules.
     * This gates tick, the damage-event observers and snapshot.
     */
    private static boolean relevant(ServerPlayer player) {
        CharacterState state = PlayerService.state(player);
        return ids().stream().anyMatch(id -> RevampModules.acquired(state, id))
                || RevampModules.acquired(state, "revamp_error_padrao")
                || RevampModules.acquired(state, "revamp_error_destreza");
    }

    /**
     * A dot product above 0.55 between the look vector and the unit vector to the actor's eyes
     * means the actor lies within about 56.6 degrees (acos 0.55) of where the player is looking.
     * The target also has to be visible within range.
     */
    public static boolean watching(ServerPlayer player, LivingEntity actor, double range) {
        return RevampSupport.usable(player) && RevampSupport.visible(player, actor, range)
                && player.getLookAngle().dot(actor.getEyePosition().subtract(player.getEyePosition()).normalize()) > 0.55D;
    }

    /** Only plain player and mob attacks count as physical. */
    private static boolean physical(DamageSource source) {
        return source.is(DamageTypes.PLAYER_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
    }

    /**
     * Builds the key under which techniques are stored. A blaze's small fireball is a fixed skill.
     * Otherwise, damage dealt while a power is resolving becomes "skill:<ability>", a physical hit
     * becomes "melee:" plus the attacker's main-hand item id, and anything else becomes
     * "projectile:" plus the direct entity's type id, or the damage type's msgId when there is no
     * direct entity. An arrow, for example, gives "projectile:minecraft:arrow", the same key
     * projectile builds when it spawns.
     */
    private static String technique(LivingEntity actor, DamageSource damage) {
        if (damage.getDirectEntity() instanceof SmallFireball && actor instanceof Blaze) {
            return "skill:vanilla_blaze_fireball";
        }
        String power = PowerDamage.ability();
        return !power.isEmpty() ? "skill:" + power
                : physical(damage) ? "melee:" + BuiltInRegistries.ITEM.getKey(actor.getMainHandItem().getItem())
                : "projectile:" + (damage.getDirectEntity() == null
                ? damage.type().msgId()
                : BuiltInRegistries.ENTITY_TYPE.getKey(damage.getDirectEntity().getType()));
    }

    public static void threatened(ServerPlayer player) {
        // Opens or extends an 80-tick threat window, which keeps quiet false; state is created
        // only for relevant players.
        if (relevant(player)) state(player).threatUntil = RevampSupport.now(player) + 80L;
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        // Damage fully absorbed or reduced to zero does not count as a hit.
        if (event.getHealthDamage() <= 0.0f) return;
        LivingEntity victim = event.getEntity();
        // A hurt player loses any running observation. The threat window is extended only if state
        // already exists, so the victim gets no new state here.
        if (victim instanceof ServerPlayer player) {
            cancel(player);
            State state = STATES.get(player);
            if (state != null) state.threatUntil = RevampSupport.now(player) + 80L;
        }
        // Needs a living attacker in a server level and skips self-inflicted damage.
        if (!(event.getSource().getEntity() instanceof LivingEntity actor)
                || !(actor.level() instanceof ServerLevel level) || actor == victim) return;
        if (actor instanceof ServerPlayer owner) threatened(owner);
        // Overworld game time, clamped to zero or more, is passed to record as its serial value;
        // projectile passes the observer's own time here instead.
        long serial = Math.max(0L, level.getServer().overworld().getGameTime());
        String technique = technique(actor, event.getSource());
        // An observer must be relevant, be watching the attacker within 16 blocks, and see the
        // victim within 20 blocks, unless the observer is the victim.
        for (ServerPlayer observer : level.players()) {
            if (!relevant(observer) || !watching(observer, actor, 16.0D)
                    || (!RevampSupport.visible(observer, victim, 20.0D) && observer != victim)) continue;
            CharacterState profile = PlayerService.state(observer);
            // Any of three modules lets the observer learn. Martial study applies only to physical
            // hits, while error_padrao and antecipar cover every technique.
            if (!RevampModules.acquired(profile, "revamp_error_padrao")
                    && !(RevampModules.acquired(profile, "revamp_hermit_marcial") && physical(event.getSource()))
                    && !RevampModules.acquired(profile, "revamp_visionary_antecipar")) continue;
            BehaviorNotes notes = BehaviorNotes.load(observer);
            // Checked before recording, so the "pattern_known" message fires only on the hit that
            // turns the technique from unknown to known.
            boolean existing = notes.known(actor, technique) != null;
            // When record reports no change, the save and sync are skipped.
            if (!notes.record(actor, technique, RevampSupport.now(observer), serial, actor.distanceTo(victim))) continue;
            notes.save(observer);
            if (!existing && notes.known(actor, technique) != null) say(observer, "pattern_known", actor.getDisplayName());
            OccultService.sync(observer, false, "");
        }
    }

    /**
     * Warns antecipar observers who watch the actor and already know the technique. The 40-tick
     * nextHint cooldown limits a warning to one every two seconds, and the warning lasts min(40,
     * ticks), so a 30-tick windup shows for 30 ticks and a 100-tick windup for only 40.
     */
    private static void hint(LivingEntity actor, String technique, int ticks) {
        if (!(actor.level() instanceof ServerLevel level)) return;
        for (ServerPlayer observer : level.players()) {
            if (!RevampModules.acquired(PlayerService.state(observer), "revamp_visionary_antecipar")
                    || !watching(observer, actor, 16.0D)
                    || BehaviorNotes.load(observer).known(actor, technique) == null) continue;
            State state = state(observer);
            if (RevampSupport.now(observer) < state.nextHint) continue;
            state.nextHint = RevampSupport.now(observer) + 40L;
            state.hintUntil = RevampSupport.now(observer) + Math.min(40, ticks);
            state.hint = new JsonObject();
            state.hint.addProperty("label", actor.getDisplayName().getString());
            state.hint.addProperty("bearing", bearing(observer, actor.position()));
            state.hint.addProperty("technique", technique);
            OccultService.sync(observer, false, "");
        }
    }

    @SubscribeEvent
    public static void projectile(EntityJoinLevelEvent event) {
        // Entities reloaded from disk are not new shots, so they are skipped. The shooter must be
        // a living owner in a server level.
        if (event.loadedFromDisk() || !(event.getEntity() instanceof Projectile shot)
                || !(shot.getOwner() instanceof LivingEntity actor) || !(actor.level() instanceof ServerLevel level)) return;
        String technique = shot instanceof SmallFireball && actor instanceof Blaze
                ? "skill:vanilla_blaze_fireball"
                : "projectile:" + BuiltInRegistries.ENTITY_TYPE.getKey(shot.getType());
        // The hint runs before this shot is recorded, so only techniques learned earlier can
        // trigger a warning.
        hint(actor, technique, 30);
        for (ServerPlayer observer : level.players()) {
            // Reads as (neither error_padrao nor antecipar) OR not watching the shooter: either
            // module is enough, but the observer must be watching.
            if (!RevampModules.acquired(PlayerService.state(observer), "revamp_error_padrao")
                    && !RevampModules.acquired(PlayerService.state(observer), "revamp_visionary_antecipar")
                    || !watching(observer, actor, 16.0D)) continue;
            BehaviorNotes notes = BehaviorNotes.load(observer);
            // Uses the observer's current time as both the time and the serial value, and the
            // observer-to-shooter distance rather than the attacker-to-victim distance.
            if (!notes.record(actor, technique, RevampSupport.now(observer), RevampSupport.now(observer), observer.distanceTo(actor))) continue;
            notes.save(observer);
            OccultService.sync(observer, false, "");
        }
    }

    public static void announced(ServerPlayer actor, String id, int ticks) {
        // Observation and dossier casts give no warning, and a windup below one tick is ignored.
        // Any other announced cast marks the caster as threatening and may warn observers.
        if (Set.of("revamp_visionary_observar", "revamp_visionary_dossie").contains(id) || ticks < 1) return;
        threatened(actor);
        hint(actor, "skill:" + id, ticks);
    }

    // ---- Observation and dossier ----------------------------------------------------------

    private static double bearing(ServerPlayer player, Vec3 position) {
        // atan2(-dx, dz) in degrees follows Minecraft's yaw convention, and subtracting the
        // player's yaw gives a relative bearing wrapped to [-180, 180). For example, a target 1
        // block toward -x, seen by a player at yaw 0, gives atan2(1, 0) = 90 degrees; at yaw 90
        // the same target gives 0, straight ahead.
        Vec3 delta = position.subtract(player.position());
        return Mth.wrapDegrees(Math.toDegrees(Math.atan2(-delta.x, delta.z)) - player.getYRot());
    }

    private static JsonObject read(ServerPlayer player, LivingEntity actor) {
        JsonObject read = new JsonObject();
        read.addProperty("label", actor.getDisplayName().getString());
        read.addProperty("at", RevampSupport.now(player));
        read.addProperty("actor", actor.getUUID().toString());
        // Posture takes the first match in this order: using an item, sprinting, crouching,
        // otherwise steady.
        String posture = actor.isUsingItem() ? "using" : actor.isSprinting() ? "sprinting" : actor.isCrouching() ? "crouching" : "steady";
        read.addProperty("posture", posture);
        // Attention is "towards" when the actor faces the player within the same 0.55 cone that
        // watching uses.
        boolean towards = actor.getLookAngle().dot(player.getEyePosition().subtract(actor.getEyePosition()).normalize()) > 0.55D;
        read.addProperty("attention", towards ? "towards" : "away");
        String inference = towards ? "alert" : "distracted";
        // "committed" replaces alert or distracted only when a mob's target is the player, or a
        // creature the player can see within 16 blocks, and only then is the target's name added.
        if (actor instanceof Mob mob && mob.getTarget() != null) {
            LivingEntity target = mob.getTarget();
            if (target == player || RevampSupport.visible(player, target, 16.0D)) {
                inference = "committed";
                read.addProperty("target", target.getDisplayName().getString());
            }
        }
        read.addProperty("inference", inference);
        read.addProperty("known", BehaviorNotes.load(player).known(actor, "") != null);
        read.addProperty("bearing", bearing(player, actor.position()));
        return read;
    }

    private static boolean recordAttention(ServerPlayer player, LivingEntity actor) {
        // Only a Mob with a current target has a relation to record. The player must be that
        // target or see it within 16 blocks, and the mob must have line of sight to it.
        if (!(actor instanceof Mob mob) || mob.getTarget() == null) return false;
        LivingEntity target = mob.getTarget();
        if ((target != player && !RevampSupport.visible(player, target, 16.0D)) || !mob.hasLineOfSight(target)) return false;
        BehaviorNotes notes = BehaviorNotes.load(player);
        // The notes are saved even when relation adds nothing; the message is sent and true
        // returned only for a new relation, and false makes the dossier cast report "no_relation".
        boolean added = notes.relation(actor, target, "attention", RevampSupport.now(player));
        notes.save(player);
        if (added) say(player, "relation", actor.getDisplayName(), target.getDisplayName());
        return added;
    }

    @SubscribeEvent
    public static void trade(TradeWithVillagerEvent event) {
        // Ignores events without a trading player or with an offer that has not been used at least
        // once.
        if (event.getEntity() == null || !(event.getEntity().level() instanceof ServerLevel level)
                || event.getMerchantOffer().getUses() < 1) return;
        AbstractVillager villager = event.getAbstractVillager();
        Player other = event.getEntity();
        // An observer needs the dossier module and must be watching the villager within 16 blocks,
        // and must see the trader unless the observer is the trader.
        for (ServerPlayer observer : level.players()) {
            if (!RevampModules.acquired(PlayerService.state(observer), "revamp_visionary_dossie")
                    || !watching(observer, villager, 16.0D)
                    || (other != observer && !RevampSupport.visible(observer, other, 16.0D))) continue;
            BehaviorNotes notes = BehaviorNotes.load(observer);
            if (!notes.relation(villager, other, "trade", RevampSupport.now(observer))) continue;
            notes.save(observer);
            say(observer, "public_trade", villager.getDisplayName(), other.getDisplayName());
            OccultService.sync(observer, false, "");
        }
    }

    // ---- Presence and hostile sensing -----------------------------------------------------

    public static boolean quiet(ServerPlayer player) {
        // Quiet requires the presence module, a usable player, sneaking without sprinting, using
        // an item or channeling, and an expired threat window; a player with no state yet counts
        // as unthreatened.
        State state = STATES.get(player);
        return RevampModules.acquired(PlayerService.state(player), "revamp_visionary_presenca")
                && RevampSupport.usable(player) && player.isShiftKeyDown() && !player.isSprinting()
                && !player.isUsingItem() && !PlayerService.channeling(player)
                && (state == null || RevampSupport.now(player) >= state.threatUntil);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void target(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)
                || !quiet(player) || mob.getTarget() == player || mob.getLastHurtByMob() == player
                || !(mob instanceof Enemy) || !ArcaneGeometry.ordinaryTarget(player, mob)
                || player.distanceToSqr(mob) > 144.0D || !WorldService.mayUse(player, mob.blockPosition())) return;
        // Even a quiet player is noticed if the mob has line of sight and faces them within the
        // 0.55 cone; only an unalerted mob has its targeting cancelled.
        boolean alerted = mob.hasLineOfSight(player) && mob.getLookAngle()
                .dot(player.getEyePosition().subtract(mob.getEyePosition()).normalize()) > 0.55D;
        if (!alerted) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void defend(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0f
                || !physical(event.getSource())
                || !PowerDamage.ability().isEmpty()
                || !(event.getSource().getEntity() instanceof LivingEntity actor)) return;
        State state = STATES.get(player);
        if (state == null || state.guardUntil <= RevampSupport.now(player) || !state.context.valid(player)
                || !RevampModules.acquired(PlayerService.state(player), "revamp_hermit_resposta")
                || !ArcaneGeometry.enemy(player, actor, 3.0D) || !ArcaneGeometry.ordinaryTarget(player, actor)
                || player.getLookAngle().dot(actor.position().subtract(player.position()).normalize()) < 0.4D) return;
        String technique = technique(actor, event.getSource());
        // A blow whose technique the player has not studied closes the guard without a reply, so
        // one guard never lasts past its first qualifying blow.
        if (BehaviorNotes.load(player).known(actor, technique) == null) {
            say(player, "unstudied");
            state.guardUntil = 0L;
            return;
        }
        // The module cost is charged only now; if casting is not possible or the charge fails, the
        // guard closes as well.
        if (!ArcaneGeometry.canCast(player, "revamp_hermit_resposta")
                || !ArcaneGeometry.charge(player, "revamp_hermit_resposta",
                RevampModules.get("revamp_hermit_resposta").cost())) {
            state.guardUntil = 0L;
            return;
        }
        // The incoming damage is left unchanged. The reply is scheduled 2 ticks later, with a copy
        // of the main-hand item so tick can check the weapon was not swapped.
        state.guardUntil = 0L;
        state.response = new Response(actor.getUUID(), state.mode,
                RevampSupport.now(player) + 2L, player.getMainHandItem().copy());
        say(player, "reply_ready");
        SkillFeedback.resolved(player, "revamp_hermit_resposta");
    }

    // ---- Runtime ---------------------------------------------------------------------------

    public static void tick(ServerPlayer player) {
        // Players without any of these modules lose their state each tick, and so do players whose
        // captured context has become invalid.
        if (!relevant(player)) {
            clear(player);
            return;
        }
        State state = state(player);
        if (!state.context.valid(player)) {
            clear(player);
            return;
        }
        // Sprinting or using an item counts as a threat for 80 ticks and breaks quiet.
        if (player.isSprinting() || player.isUsingItem()) state.threatUntil = RevampSupport.now(player) + 80L;
        if (state.examine != null) {
            Examine examine = state.examine;
            Entity entity = player.level().getEntity(examine.actor);
            // Observation is interrupted if the actor is gone, the examine's own context becomes
            // invalid, the actor leaves view within 16 blocks, or either block check refuses the
            // power.
            if (!(entity instanceof LivingEntity actor) || !examine.context.valid(player)
                    || !RevampSupport.visible(player, actor, 16.0D)
                    || RevampLaw.blocks(player, "revamp_visionary_observar")
                    || RevampTransfers.blocked(player, "revamp_visionary_observar")) {
                cancel(player);
                return;
            }
            // When the 30 ticks run out, the examine is cleared before reading, so it resolves
            // only once; dossier holders also get an attention relation from the same observation.
            if (RevampSupport.now(player) >= examine.until) {
                state.examine = null;
                CastingFocus.clear(player);
                state.reading = read(player, actor);
                if (RevampModules.acquired(PlayerService.state(player), "revamp_visionary_dossie")) {
                    recordAttention(player, actor);
                }
                say(player, "observed", actor.getDisplayName(),
                        Component.translatable("lotm.behavior.posture." + state.reading.get("posture").getAsString()),
                        Component.translatable("lotm.behavior.attention." + state.reading.get("attention").getAsString()));
                SkillFeedback.success(player, "revamp_visionary_observar", actor.getEyePosition());
                OccultService.sync(player, false, "");
            }
        }

        // The response is cleared before any check, so a reply fires at most once. It silently
        // does nothing if the attacker left the 3-block range, the weapon's item or components
        // changed, or the power is blocked.
        if (state.response != null && RevampSupport.now(player) >= state.response.until) {
            Response response = state.response;
            state.response = null;
            Entity entity = player.level().getEntity(response.actor);
            if (!(entity instanceof LivingEntity actor) || !ArcaneGeometry.enemy(player, actor, 3.0D)
                    || !ItemStack.isSameItemSameComponents(response.weapon, player.getMainHandItem())
                    || RevampLaw.blocks(player, "revamp_hermit_resposta")
                    || RevampTransfers.blocked(player, "revamp_hermit_resposta")) return;
            if (response.mode == 0) {
                // Mode 0 pushes the attacker 0.45 horizontally away from the player plus 0.12
                // upward, and only if the geometry allows movement to the pushed spot;
                // syncVelocity marks the new motion to be sent out.
                Vec3 away = actor.position().subtract(player.position()).multiply(1.0D, 0.0D, 1.0D).normalize().scale(0.45D);
                if (ArcaneGeometry.allowed(player, actor.position(), actor.position().add(away))) {
                    actor.setDeltaMovement(actor.getDeltaMovement().add(away.x, 0.12D, away.z));
                    actor.syncVelocity = true;
                    ArcaneGeometry.particles(player, player.getEyePosition(), actor.getEyePosition(), 0xBFA7D0);
                }
            } else if (response.mode == 1) {
                // Mode 1 swings and attacks only when the attack cooldown is at least 90 percent
                // recharged; otherwise nothing happens.
                if (player.getAttackStrengthScale(0.0f) >= 0.9D) {
                    player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
                    player.attack(actor);
                }
            } else {
                // (look.z, 0, -look.x) is horizontal and perpendicular to the look direction; a
                // player looking along +z gets side (1, 0, 0), and sneaking flips it to (-1, 0,
                // 0). The player is moved only if a 2-block sweep in that direction is clear.
                Vec3 side = new Vec3(player.getLookAngle().z, 0.0D, -player.getLookAngle().x).normalize()
                        .scale(player.isShiftKeyDown() ? -1.0D : 1.0D);
                if (sweep(player, side, 2.0D)) {
                    player.setDeltaMovement(player.getDeltaMovement().add(side.scale(0.48D)));
                    player.syncVelocity = true;
                }
            }
        }

        // Every 20 ticks, error_destreza refreshes the reading from whatever living creature the
        // player looks at within 10 blocks, with no cast and no charge.
        if (player.tickCount % 20 == 0 && RevampModules.acquired(PlayerService.state(player), "revamp_error_destreza")) {
            LivingEntity actor = RevampSupport.looked(player, 10.0D);
            if (actor != null) {
                state.reading = read(player, actor);
                OccultService.sync(player, false, "");
            }
        }
    }

    /**
     * Samples 8 evenly spaced points along the path, 0.25 blocks apart for distance 2.0. It fails
     * at the first point whose path is not allowed or where the moved bounding box would collide.
     */
    public static boolean sweep(ServerPlayer player, Vec3 direction, double distance) {
        for (int i = 1; i <= 8; i++) {
            Vec3 end = player.position().add(direction.scale(distance * i / 8.0D));
            if (!ArcaneGeometry.allowed(player, player.position(), end)
                    || !player.level().noCollision(player, player.getBoundingBox().move(end.subtract(player.position()))))
                return false;
        }
        return true;
    }

    /**
     * Requires error_padrao and a known pattern under "skill:" plus the id, the same key technique
     * builds for damage dealt while a power resolves.
     */
    public static boolean knownTechnique(ServerPlayer player, LivingEntity actor, String id) {
        return RevampModules.acquired(PlayerService.state(player), "revamp_error_padrao")
                && BehaviorNotes.load(player).known(actor, "skill:" + id) != null;
    }

    /**
     * Writes the notes and live state under "behavior". Readings and hints are deep-copied so the
     * exported JSON cannot change the stored objects. A hint is exported only while active, with
     * its remaining ticks, and the guard ticks are clamped at zero. State is read but never
     * created here.
     */
    public static void snapshot(ServerPlayer player, JsonObject snapshot) {
        if (!relevant(player)) return;
        BehaviorNotes notes = BehaviorNotes.load(player);
        JsonObject root = new JsonObject();
        root.add("patterns", new Gson().toJsonTree(notes.patterns));
        root.add("relations", new Gson().toJsonTree(notes.relations));
        root.add("clues", new Gson().toJsonTree(notes.clues));
        root.addProperty("valid", notes.valid);
        root.addProperty("quiet", quiet(player));
        State state = STATES.get(player);
        if (state != null) {
            if (state.reading != null) root.add("reading", state.reading.deepCopy());
            if (state.hint != null && state.hintUntil > RevampSupport.now(player)) {
                JsonObject hint = state.hint.deepCopy();
                hint.addProperty("ticks", state.hintUntil - RevampSupport.now(player));
                root.add("hint", hint);
            }
            root.addProperty("guardTicks", Math.max(0L, state.guardUntil - RevampSupport.now(player)));
            root.addProperty("replyMode", state.mode);
        }
        snapshot.add("behavior", root);
    }

    public static void say(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(Component.translatable("lotm.behavior." + key, args));
    }

    /**
     * Ends only a running observation; an open guard or a pending reply is left untouched.
     */
    public static void cancel(ServerPlayer player) {
        State state = STATES.get(player);
        if (state == null || state.examine == null) return;
        state.examine = null;
        CastingFocus.clear(player);
        SkillFeedback.cancel(player, "revamp_visionary_observar", "lotm.behavior.interrupted");
    }

    /**
     * Cancels first so the casting focus and skill feedback are cleared while the state still
     * shows an active examine.
     */
    public static void clear(ServerPlayer player) {
        cancel(player);
        STATES.remove(player);
    }

    /**
     * The examine keeps its own context, captured at cast time and checked each tick, and an
     * absolute end time on the RevampSupport.now clock.
     */
    private record Examine(RevampRuntime.Context context, UUID actor, long until) {
    }

    /**
     * weapon is a copy taken when the guard triggered, compared with the main-hand item when the
     * reply fires.
     */
    private record Response(UUID actor, int mode, long until, ItemStack weapon) {
    }

    /**
     * Every *Until and nextHint field is an absolute time on the RevampSupport.now clock. mode
     * stays in 0..2, reading holds the latest observation, and hint holds the current warning
     * until hintUntil.
     */
    private static final class State {
        final RevampRuntime.Context context;
        Examine examine;
        Response response;
        long guardUntil;
        long threatUntil;
        long hintUntil;
        long nextHint;
        int mode;
        JsonObject reading;
        JsonObject hint;

        State(ServerPlayer player) {
            this.context = RevampRuntime.Context.capture(player);
        }
    }
}
