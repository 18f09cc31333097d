/*
 * Runs a player's transformation into a large amphibious form, with one Form per player in FORMS.
 * cast opens a 60-unit preparation that hold must keep renewing. tick then calls activate, which
 * charges spirituality, adds armor and swim modifiers, enlarges the hitbox through the size event
 * and backs up flight abilities. While the form is active, tick drains spirituality and sanity,
 * animates swept tentacle strikes, fires the delayed roar and drags a gripped enemy toward where
 * it was seized; constrain clamps that enemy's movement. clear undoes all of it, and sync sends
 * JSON snapshots that clients feed into clientShape.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.LossOfControl;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Forma de monstro abissal do Tirano: armadura, nado, voo curto e tentáculos. */
public final class AbyssalMonster {
    /**
     * These fixed ids let modifier() remove exactly the entries it added, whether the form is
     * switching on or off.
     */
    private static final Identifier ARMOR = Identifier.fromNamespaceAndPath("lotm", "abyssal_hide");
    private static final Identifier SWIM = Identifier.fromNamespaceAndPath("lotm", "abyssal_swim");
    /**
     * Persistent-data key for the flight backup; restoreFlight does nothing unless this key is
     * present.
     */
    private static final String FLIGHT = "lotm_abyssal_flight";

    /**
     * Per-player state shared by the preparation and active phases; activate flips active on this
     * same object instead of making a new one.
     */
    static final class Form {
        /**
         * attack starts at -100, so attack age begins at least 100 and sits outside tick's 0..14
         * sweep window until sweep sets it. gripIntegrity starts at 48 in embrace and is worn down
         * each tick by 0.35 + mass*0.11 + speed*0.9, and in constrain by twice the resisted
         * movement. A resting target with mass 1 loses 0.46 per tick and would last about 104
         * ticks, so grip's 100-unit age limit ends it first. hit holds the targets already struck
         * in the current swing.
         */
        final RevampRuntime.Context context; final long start; long held; long until; long paid; long attack = -100; long attackReady; long roarAt; long roarReady; long gripReady; long gripAt; boolean active; int combo; float yaw; LivingEntity grip; Vec3 gripOrigin; Vec3 gripTip; double gripIntegrity; final Set<UUID> hit = new HashSet<>();
        /**
         * start and held share the capture time, so a new form is neither lapsed nor ready;
         * context is rechecked every tick to drop forms whose captured situation no longer holds.
         */
        Form(ServerPlayer player) { context = RevampRuntime.Context.capture(player); start = held = RevampSupport.now(player); }
    }
    /**
     * Keys are weakly held, so an entry never keeps a player object alive, but its modifiers and
     * flight changes are only undone through clear.
     */
    static final Map<ServerPlayer, Form> FORMS = new WeakHashMap<>();
    /**
     * UUIDs that the local client draws at form size; clientShape refreshes dimensions only when
     * add or remove actually changed the set.
     */
    private static final Set<UUID> CLIENT = new HashSet<>();

    /** Dimensão compartilhada por servidor e cliente para impedir dessincronização. */
    public static EntityDimensions dimensions() { return EntityDimensions.scalable(2.6F, 4.5F).withEyeHeight(3.7F); }
    /** Aplica tamanho replicado à instância do cliente local. */
    public static void clientShape(LivingEntity entity, boolean on) { if (on ? CLIENT.add(entity.getUUID()) : CLIENT.remove(entity.getUUID())) entity.refreshDimensions(); }
    /**
     * Empties the set without calling refreshDimensions, so entities already resized stay that way
     * until their dimensions are next recomputed.
     */
    public static void resetClient() { CLIENT.clear(); }
    /**
     * An entry exists through both phases, so active and preparing are told apart only by the
     * active flag.
     */
    public static boolean active(ServerPlayer player) { Form form = FORMS.get(player); return form != null && form.active; }
    public static boolean preparing(ServerPlayer player) { Form form = FORMS.get(player); return form != null && !form.active; }

    /** Inicia a preparação da forma ou a encerra se já existir. */
    public static void cast(ServerPlayer player) {
        // A second cast toggles the form off from either phase; clear applies the cooldown only
        // when the form was already active.
        if (FORMS.containsKey(player)) { clear(player); return; }
        // Every refusal shows the same "form_space" message. Spirituality is only checked here; it
        // is charged in activate, and the 2.6 by 4.5 box must fit at the current position.
        if (!CataclysmArts.permitted(player, "tyrant_4_abyssal_monster") || PlayerService.channeling(player) || RevampRuntime.busy(player) || PlayerService.state(player).cooldownRemaining("tyrant_4_abyssal_monster", RevampSupport.now(player)) > 0 || PlayerService.state(player).spirituality() < 80 || !player.level().noCollision(player, dimensions().makeBoundingBox(player.position()))) { CataclysmArts.say(player, "form_space"); return; }
        // The 60 passed to CastingFocus matches the 60 units tick waits before activating.
        Form form = new Form(player); FORMS.put(player, form); CastingFocus.begin(player, 60, 0.35); sync(player, form);
    }

    /** Renova a canalização enquanto a forma está em preparação. */
    public static void hold(ServerPlayer player) { Form form = FORMS.get(player); if (form != null && !form.active) form.held = RevampSupport.now(player); }
    /** Soltar durante a preparação a cancela; formas já ativas não mudam. */
    public static void release(ServerPlayer player) { if (preparing(player)) clear(player); }
    /**
     * Same effect as release: only a form still in preparation is cleared.
     */
    public static void cancelPreparation(ServerPlayer player) { if (preparing(player)) clear(player); }
    /** Substitui o modificador transitório; armadura soma valor, os demais multiplicam o total. */
    static void modifier(ServerPlayer player, Holder<Attribute> type, Identifier id, double amount) {
        // Removing first keeps repeated calls from stacking, and a missing attribute is skipped
        // silently.
        AttributeInstance instance = player.getAttribute(type); if (instance == null) return; instance.removeModifier(id);
        // An amount of 0 only removes, which is how clear strips both modifiers. Armor adds a flat
        // 10, while swim 1.8 as ADD_MULTIPLIED_TOTAL multiplies the final swim speed by 2.8.
        if (amount != 0) instance.addTransientModifier(new AttributeModifier(id, amount, type == Attributes.ARMOR ? AttributeModifier.Operation.ADD_VALUE : AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /** Ativa a forma: cobra espiritualidade, aplica armadura e nado e guarda o voo anterior. */
    static void activate(ServerPlayer player, Form form) {
        // Space is checked again because the player may have moved while preparing; a failed check
        // or failed payment ends the form with no cooldown, since it is not yet active.
        if (!player.level().noCollision(player, dimensions().makeBoundingBox(player.position())) || !RevampSupport.spend(player, 80)) { clear(player); return; }
        // The form lasts 800 units. Setting paid to now makes the first upkeep charge fall 20
        // units after activation.
        SeaArts.exitFlight(player, "revamp_tirano_vento"); SeaArts.exitFlight(player, "revamp_tirano_vento"); form.active = true; form.until = RevampSupport.now(player) + 800; form.paid = RevampSupport.now(player); CastingFocus.clear(player); player.refreshDimensions(); modifier(player, Attributes.ARMOR, ARMOR, 10); modifier(player, NeoForgeMod.SWIM_SPEED, SWIM, 1.8);
        // Abilities are backed up before mayfly is forced on so restoreFlight can put them back;
        // flying starts only out of water.
        Abilities abilities = player.getAbilities(); CompoundTag backup = new CompoundTag(); backup.putBoolean("mayfly", abilities.mayfly); backup.putBoolean("flying", abilities.flying); backup.putFloat("speed", abilities.getFlyingSpeed()); player.getPersistentData().put(FLIGHT, backup); abilities.mayfly = true; abilities.flying = !player.isInWater(); abilities.setFlyingSpeed(0.075F); player.onUpdateAbilities(); sync(player, form);
    }

    /** Custo por segundo, limite de movimento, apneia infinita, curvas tentaculares e trava de agarrar. */
    static void tick(ServerPlayer player) {
        // tick is also reached for players who never cast, so a missing form is an ordinary case.
        Form form = FORMS.get(player);
        if (form == null) { return; }
        // Permission and the captured context are rechecked every tick, so losing either ends the
        // form in either phase.
        if (!form.context.valid(player) || !CataclysmArts.permitted(player, "tyrant_4_abyssal_monster")) { clear(player); return; }
        if (!form.active) {
            // hold refreshes held; more than 25 units without a refresh cancels the preparation.
            if (RevampSupport.now(player) - form.held > 25) { clear(player); return; }
            // Activation comes exactly 60 units after cast; until then every tenth unit syncs so
            // clients can draw progress.
            if (RevampSupport.now(player) - form.start >= 60) { activate(player, form); } else if (RevampSupport.now(player) % 10 == 0) { sync(player, form); }
            // Preparation skips all of the active-form upkeep below.
            return;
        }
        // Expiry goes through clear, so the 2400-unit cooldown and the landing protection apply.
        if (RevampSupport.now(player) >= form.until) { clear(player); return; }
        // Every 20 units the form costs 7 spirituality and adds strain of 0.4 + elapsed/1800, with
        // elapsed counted from the start of preparation. At 600 units after cast that is 0.4 +
        // 0.333 = 0.733. clear runs before LossOfControl.begin so the form is gone first, and
        // horror only runs after a paid tick.
        if (RevampSupport.now(player) - form.paid >= 20) { form.paid = RevampSupport.now(player); if (!RevampSupport.spend(player, 7)) { clear(player); return; } OccultState state = OccultService.state(player); state.strain(0.4 + (RevampSupport.now(player) - form.start) / 1800.0, RevampSupport.now(player)); OccultService.save(player, state); if (state.sanity <= 0 || state.uncontrolled()) { clear(player); LossOfControl.begin(player); return; } horror(player); }
        // Flight can be switched off by RevampLaw, but mayfly stays on, so flight remains
        // available once it is no longer blocked.
        if (RevampLaw.flightBlocked(player) && player.getAbilities().flying) { player.getAbilities().flying = false; player.onUpdateAbilities(); }
        // Underwater, air is kept full and flying is forced off so movement uses the swim-speed
        // modifier.
        if (player.isInWater()) { player.setAirSupply(player.getMaxAirSupply()); if (player.getAbilities().flying) { player.getAbilities().flying = false; player.onUpdateAbilities(); } }
        // Resetting fall distance while flying keeps a later landing from counting the flight
        // height.
        if (player.getAbilities().flying) { player.resetFallDistance(); }
        // The check runs from the current position to the one the present velocity would reach; a
        // refused path zeroes the velocity for this tick.
        if (!ArcaneGeometry.allowed(player, player.position(), player.position().add(player.getDeltaMovement()))) player.setDeltaMovement(Vec3.ZERO);
        // swept runs for attack ages 0..14. Each combo step uses 2 tentacles, or 4 when combo is
        // 2, testing 3 segments each against the box between the segment and the previous tick's
        // position. A hit needs line of sight and body contact; it deals 18 on combo 1, otherwise
        // 14, and is capped at 12 targets per swing. roarAt doubles as a pending flag and is
        // zeroed when the roar fires. grip runs every tick and the form syncs every fifth unit.
        long age = RevampSupport.now(player) - form.attack; if (age >= 0 && age <= 14) swept(player, form, (int) age); if (form.roarAt > 0 && RevampSupport.now(player) >= form.roarAt) { form.roarAt = 0; CataclysmArts.create(player, 5, player.getEyePosition(), player.getLookAngle(), 30); player.level().playSound(null, player.blockPosition(), CataclysmSounds.ROAR.get(), SoundSource.PLAYERS, 1.4F, 0.45F); } grip(player, form); if (RevampSupport.now(player) % 5 == 0) sync(player, form);
    }

    /** Golpe de tentáculos em combo de três fases. */
    public static void sweep(ServerPlayer player) { Form form = FORMS.get(player); if (form == null || !form.active || !CataclysmArts.permitted(player, "tyrant_4_abyssal_monster") || PlayerService.channeling(player) || RevampSupport.now(player) < form.attackReady || !RevampSupport.spend(player, 3)) return; form.attack = RevampSupport.now(player); form.attackReady = RevampSupport.now(player) + 18; form.combo = (form.combo + 1) % 3; form.yaw = player.getYRot(); form.hit.clear(); sync(player, form); }

    /** Cada segmento testa o trajeto entre a posição anterior e a atual e exige linha de visão. */
    private static void swept(ServerPlayer player, Form form, int age) { for (int p = 0; p < (form.combo == 2 ? 4 : 2); p++) { Vec3[] now = AbyssalGeometry.tentacle(p, RevampSupport.now(player), age, form.combo, false); Vec3[] previous = AbyssalGeometry.tentacle(p, RevampSupport.now(player) - 1, Math.max(0, age - 1), form.combo, false); for (int n = 1; n < 4; n++) { Vec3 start = AbyssalGeometry.world(now[n - 1], player.position(), form.yaw), end = AbyssalGeometry.world(now[n], player.position(), form.yaw), old = AbyssalGeometry.world(previous[n], player.position(), form.yaw); AABB box = new AABB(start, end).minmax(new AABB(old, end)).inflate(0.4); for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, box, candidate -> CataclysmPhysics.enemy(player, candidate)).stream().limit(CataclysmConfig.entities()).toList()) { if (form.hit.size() >= 12) break; if (!form.hit.contains(target.getUUID()) && ArcaneGeometry.line(player, player.position().add(0, 2.3, 0), target.getBoundingBox().getCenter())) { AABB body = target.getBoundingBox().inflate(0.35); if (body.clip(start, end).isEmpty() && body.clip(old, end).isEmpty()) continue; form.hit.add(target.getUUID()); CataclysmPhysics.hurt(player, target, form.combo == 1 ? 18 : 14, "tyrant_4_abyssal_monster"); Vec3 direction = end.subtract(old).multiply(1, 0, 1).normalize().scale(0.85 / Math.sqrt(CataclysmPhysics.mass(target))).add(0, 0.18 / CataclysmPhysics.mass(target), 0); CataclysmPhysics.impulse(player, target, direction, 1.5); } } } } }

    /** Rugido disparado um segundo após o comando. */
    public static void roar(ServerPlayer player) { Form form = FORMS.get(player); if (form == null || !form.active || RevampSupport.now(player) < form.roarReady || !CataclysmArts.permitted(player, "tyrant_4_abyssal_monster") || !RevampSupport.spend(player, 16)) return; form.roarReady = RevampSupport.now(player) + 160; form.roarAt = RevampSupport.now(player) + 20; sync(player, form); }

    /** Agarra o inimigo mirado a até nove blocos ou solta o alvo atual. */
    public static void embrace(ServerPlayer player) { Form form = FORMS.get(player); if (form == null || !form.active) return; if (form.grip != null) { form.grip = null; sync(player, form); return; } LivingEntity target = RevampSupport.looked(player, 9); if (RevampSupport.now(player) < form.gripReady || target == null || !CataclysmPhysics.enemy(player, target) || CataclysmPhysics.mass(target) > 10 || !CataclysmArts.permitted(player, "tyrant_4_abyssal_monster") || !RevampSupport.spend(player, 12)) return; form.grip = target; form.gripAt = RevampSupport.now(player); form.gripReady = RevampSupport.now(player) + 160; form.gripOrigin = target.position(); form.gripTip = player.position().add(0, 2.3, 0); form.gripIntegrity = 48.0; sync(player, form); }

    /** Estende o tentáculo até o alvo e depois o prende junto à origem, consumindo integridade. */
    private static void grip(ServerPlayer player, Form form) { LivingEntity target = form.grip; if (target == null) return; long age = RevampSupport.now(player) - form.gripAt; if (!target.isAlive() || !CataclysmPhysics.enemy(player, target) || player.distanceToSqr(target) > 100 || age > 100 || !ArcaneGeometry.line(player, player.position().add(0, 2.3, 0), target.getBoundingBox().getCenter())) { form.grip = null; return; } Vec3 extend = target.getBoundingBox().getCenter().subtract(form.gripTip); if (age < 16 && extend.length() > 0.7) { form.gripTip = form.gripTip.add(extend.normalize().scale(Math.min(0.65, extend.length()))); return; } if (age < 16) form.gripAt = RevampSupport.now(player) - 16; if (target.position().distanceToSqr(form.gripOrigin) > 16) { form.grip = null; return; } form.gripIntegrity -= 0.35 + CataclysmPhysics.mass(target) * 0.11 + target.getDeltaMovement().length() * 0.9; if (form.gripIntegrity <= 0) { form.grip = null; return; } Vec3 pull = form.gripOrigin.subtract(target.position()).scale(0.22 / Math.sqrt(CataclysmPhysics.mass(target))); CataclysmPhysics.impulse(player, target, pull, 0.5); if (age % 20 == 0) CataclysmPhysics.hurt(player, target, 3, "tyrant_4_abyssal_monster"); form.gripTip = target.getBoundingBox().getCenter(); }

    /** Limita o movimento da vítima presa a um raio em torno da origem; forçar o limite consome integridade. */
    public static Vec3 constrain(Entity entity, Vec3 movement) { for (Form form : FORMS.values()) { if (form.grip != entity || !form.active || form.gripIntegrity <= 0 || form.gripOrigin == null) continue; long age = entity.level().getServer().overworld().getGameTime() - form.gripAt; if (age < 16 || entity.position().distanceToSqr(form.gripOrigin) > 16) continue; double limit = 0.8 + CataclysmPhysics.mass(entity) * 0.1; Vec3 intended = entity.position().add(movement), offset = intended.subtract(form.gripOrigin); if (offset.length() > limit) { form.gripIntegrity -= movement.length() * 2.0; return form.gripOrigin.add(offset.normalize().scale(limit)).subtract(entity.position()); } } return movement; }

    /** Relâmpago conduzido pelo tentáculo até a vítima presa. */
    public static void conduct(ServerPlayer player, LivingEntity target) { Form form = FORMS.get(player); if (form != null && form.active && form.grip == target && RevampSupport.now(player) - form.gripAt >= 16) { CataclysmPhysics.wet(player, target); CataclysmPhysics.hurt(player, target, 5, "revamp_tirano_relampago"); } }

    /** Criaturas hostis de rank acima de 4 que veem o monstro sofrem loucura. */
    private static void horror(ServerPlayer player) { int seen = 0; for (LivingEntity entity : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(14), candidate -> candidate != player && candidate.hasLineOfSight(player) && !RevampSupport.friendly(player, candidate))) { if (seen++ >= 16) break; int rank = PsychologicalSuggestions.rank(entity); if (rank > 4 && CataclysmPhysics.enemy(player, entity)) OccultService.madness(entity, "tyrant_4_abyssal_monster", Math.min(3.0, (rank - 4) * 0.4)); } }

    /** Envia o estado da forma a jogadores a até 160 blocos. */
    static void sync(ServerPlayer player, Form form) { JsonObject root = new JsonObject(); root.addProperty("form", true); root.addProperty("clock", RevampSupport.now(player)); root.addProperty("entity", player.getId()); root.addProperty("uuid", player.getUUID().toString()); root.addProperty("active", form != null && form.active); root.addProperty("progress", form == null ? 0.0 : form.active ? 1.0 : Math.clamp((RevampSupport.now(player) - form.start) / 60.0, 0.0, 1.0)); root.addProperty("attack", form == null ? -100 : RevampSupport.now(player) - form.attack); root.addProperty("combo", form == null ? 0 : form.combo); root.addProperty("yaw", form == null ? player.getYRot() : form.yaw); root.addProperty("roar", form != null && form.roarAt > 0); root.addProperty("grip", form != null && form.grip != null ? form.grip.getId() : -1); root.addProperty("left", form == null ? 0L : Math.max(0, form.until - RevampSupport.now(player))); for (ServerPlayer other : player.level().players()) if (other == player || other.distanceToSqr(player) < 25600) CataclysmNetwork.send(other, root.toString()); }

    /** Desfaz modificadores e voo; a forma ativa entra em recarga e ganha proteção contra queda. */
    public static void clear(ServerPlayer player) {
        // Removing the entry first makes a repeated clear a no-op. The 40-unit landing stamp is
        // what the damage handler compares for its fall-damage reduction.
        Form form = FORMS.remove(player); if (form == null) return; CastingFocus.clear(player); modifier(player, Attributes.ARMOR, ARMOR, 0); modifier(player, NeoForgeMod.SWIM_SPEED, SWIM, 0); player.refreshDimensions(); restoreFlight(player); if (form.active) { CataclysmArts.cooldown(player, "tyrant_4_abyssal_monster", 2400); player.getPersistentData().putLong("lotm_abyssal_landing", RevampSupport.now(player) + 40); }
        // With a null form, sync sends active false, progress 0, attack -100, grip -1 and left 0.
        // It reaches the player and anyone within 160 blocks, since 25600 is 160 squared, so
        // clients drop the enlarged shape.
        sync(player, null);
    }

    /** Recupera habilidades efetivas exatamente como estavam antes da forma anfíbia. */
    public static void restoreFlight(ServerPlayer player) {
        // Creative and spectator players keep mayfly no matter what the backup holds; flying is
        // restored only if mayfly ends up true, and the default speed is 0.05 when none was saved.
        if (!player.getPersistentData().contains(FLIGHT)) return; CompoundTag backup = player.getPersistentData().getCompoundOrEmpty(FLIGHT); Abilities abilities = player.getAbilities(); abilities.mayfly = player.isCreative() || player.isSpectator() || backup.getBooleanOr("mayfly", false); abilities.flying = abilities.mayfly && backup.getBooleanOr("flying", false); abilities.setFlyingSpeed(backup.getFloatOr("speed", 0.05F)); player.getPersistentData().remove(FLIGHT); player.onUpdateAbilities();
    }
    /**
     * Iterates over a copy because clear removes entries from FORMS.
     */
    static void stop() { for (ServerPlayer player : List.copyOf(FORMS.keySet())) clear(player); }

    /** Aplica as dimensões da forma tanto no cliente quanto no servidor. */
    @SubscribeEvent public static void size(EntityEvent.Size event) { if (event.getEntity().level().isClientSide() ? CLIENT.contains(event.getEntity().getUUID()) : event.getEntity() instanceof ServerPlayer player && active(player)) event.setNewSize(dimensions()); }

    /** A forma ativa não consome ar e o recupera submersa. */
    @SubscribeEvent public static void breathe(LivingBreatheEvent event) { if (event.getEntity() instanceof ServerPlayer player && active(player)) { event.setConsumeAirAmount(0); event.setRefillAirAmount(10); } }

    /** Reduz dano de raio para quem adquiriu as artes, dano comum com a forma ativa e dano de queda logo após a forma. */
    @SubscribeEvent public static void damage(LivingIncomingDamageEvent event) { if (!(event.getEntity() instanceof ServerPlayer player)) return; if (CataclysmArts.acquired(player) && event.getSource().is(DamageTypes.LIGHTNING_BOLT)) event.setAmount(event.getAmount() * 0.75F); if (active(player) && !event.getSource().is(DamageTypeTags.BYPASSES_ARMOR) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) event.setAmount(event.getAmount() * 0.75F); if (event.getSource().is(DamageTypeTags.IS_FALL) && player.getPersistentData().getLongOr("lotm_abyssal_landing", 0L) > RevampSupport.now(player)) event.setAmount(event.getAmount() * 0.2F); }

    /**
     * Only static members, so the class is never instantiated.
     */
    private AbyssalMonster() {}
}
