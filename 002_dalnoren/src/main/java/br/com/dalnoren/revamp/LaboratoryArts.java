/*
 * Runs three skills on the server. The laboratory skill is a timed preparation at a crafting table
 * or cauldron that turns reagents into dose or perfume items. The dose skill applies one of three
 * doses to yourself or a nearby target, or fires it as a dart. The perfume skill applies a scent
 * mask or a mental ward, or throws a sedative cloud. Per-player selections and preparations live
 * in STATES, darts in flight live in SHOTS keyed by projectile UUID, and speed modifiers are
 * tracked through MEDICATED and SEDATED. cast and secondary are the entry points, tick must run
 * for each player every tick, and the event handlers resolve impacts, block targeting and poison,
 * and clean up on leave, logout and server stop.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class LaboratoryArts {
   /**
    * Persistent-data keys. Each *_until entry holds a game-time deadline after which that effect
    * is over, and CHARGES holds the number of mental-ward uses left.
    */
   private static final String DOSE = "lotm_lab_dose_until";
   private static final String VISUAL = "lotm_laboratory_visual";
   private static final String VIGOR = "lotm_lab_vigor_until";
   private static final String FATIGUE = "lotm_lab_fatigue_until";
   private static final String MASK = "lotm_lab_mask_until";
   private static final String WARD = "lotm_lab_ward_until";
   private static final String CHARGES = "lotm_lab_ward_charges";
   private static final String IMMUNE = "lotm_lab_poison_until";
   /**
    * Fixed modifier ids let modifier() find and replace one modifier per attribute instead of
    * stacking a new one on each call.
    */
   private static final Identifier VIGOR_SPEED = key("lab_vigor_speed");
   private static final Identifier VIGOR_ATTACK = key("lab_vigor_attack");
   private static final Identifier SEDATIVE_SPEED = key("lab_sedative_speed");
   /**
    * Weak keys keep this map from holding a player object alive. clear() still removes the entry
    * explicitly on logout and server stop.
    */
   private static final Map<ServerPlayer, LaboratoryArts.State> STATES = new WeakHashMap<>();
   /**
    * Keyed by the snowball's UUID so the impact event can find the shot from the projectile alone.
    */
   private static final Map<UUID, LaboratoryArts.Shot> SHOTS = new HashMap<>();
   /**
    * Entities whose vigor or fatigue modifiers must be re-evaluated every tick, until medicineTick
    * finds both deadlines over.
    */
   private static final Set<LivingEntity> MEDICATED = Collections.newSetFromMap(new WeakHashMap<>());
   /**
    * Maps each slowed entity to every cloud holding it. The sedative slow is removed only when the
    * last cloud lets go, so overlapping clouds don't cancel each other.
    */
   private static final Map<LivingEntity, Set<LaboratoryArts.Cloud>> SEDATED = new WeakHashMap<>();

   private static Identifier key(String path) {
      return Identifier.fromNamespaceAndPath("lotm", path);
   }

   public static Set<String> ids() {
      return Set.of(
         "revamp_moon_laboratorio", "revamp_moon_perfumes", "revamp_moon_dose"
      );
   }

   public static void register() {
      NeoForge.EVENT_BUS.register(LaboratoryArts.class);
   }

   /**
    * Creates the state lazily. If the stored state's captured context is no longer valid, clear()
    * cancels its preparation, cloud and shots first. The fresh state then starts again at formula
    * 0 and amount 1.
    */
   private static LaboratoryArts.State state(ServerPlayer player) {
      LaboratoryArts.State state = STATES.get(player);
      if (state != null && !state.context.valid(player)) {
         clear(player);
         state = null;
      }

      if (state == null) {
         state = new LaboratoryArts.State(player);
         STATES.put(player, state);
      }

      return state;
   }

   private static void say(ServerPlayer player, String key, Object... args) {
      player.sendSystemMessage(Component.translatable("lotm.laboratory." + key, args));
   }

   /**
    * True only while a timed preparation is pending. Clouds and darts are counted separately by
    * sustained.
    */
   public static boolean busy(ServerPlayer player) {
      LaboratoryArts.State state = STATES.get(player);
      return state != null && state.prep != null;
   }

   /**
    * Also counts any dart of this player still in SHOTS. This scans every tracked shot on each
    * call.
    */
   public static boolean sustained(ServerPlayer player) {
      LaboratoryArts.State state = STATES.get(player);
      return busy(player) || state != null && state.cloud != null || SHOTS.values().stream().anyMatch(shot -> shot.owner == player);
   }

   /**
    * All three doses share one deadline, which doseCooldown sets 200 ticks ahead.
    */
   public static boolean doseReady(ServerPlayer player) {
      return RevampSupport.usable(player)
         && player.getPersistentData().getLongOr("lotm_lab_dose_until", 0L) <= RevampSupport.now(player);
   }

   /**
    * Any block whose block class extends AbstractCauldronBlock counts, so both empty and filled
    * cauldrons qualify.
    */
   private static boolean station(BlockState blockState) {
      return blockState.is(Blocks.CRAFTING_TABLE) || blockState.getBlock() instanceof AbstractCauldronBlock;
   }

   /**
    * Lists the water count, then each reagent with how many the player holds against how many are
    * needed, as in "[2/3]" when two are held and the batch size is three.
    */
   private static void recipe(ServerPlayer player, LaboratoryArts.State state) {
      MutableComponent text = Component.translatable(
         "lotm.laboratory.water", LaboratoryRecipe.waters(player), state.amount
      );

      for (Item reagent : LaboratoryRecipe.reagents(state.formula)) {
         text.append(Component.literal(" + [" + ArcaneGeometry.count(player, reagent) + "/" + state.amount + "] "))
            .append(new ItemStack(reagent).getHoverName());
      }

      say(player, "recipe", state.amount, new ItemStack(LaboratoryRecipe.item(state.formula)).getHoverName(), text);
      say(player, "dose." + state.formula);
   }

   /**
    * Prints which item the perfume or dose skill would use next, with its description.
    */
   private static void selected(ServerPlayer player, LaboratoryArts.State state, String id) {
      // perfumes occupy formulas 3..5, doses 0..2
      int formula = id.equals("revamp_moon_perfumes") ? state.perfume + 3 : state.dose;
      say(player, "selected", new ItemStack(LaboratoryRecipe.item(formula)).getHoverName());
      say(player, "dose." + formula);
   }

   /**
    * Returns false only for ids this class doesn't own. Every refusal still returns true, so the
    * caller treats the cast as handled.
    */
   public static boolean cast(ServerPlayer player, String id) {
      if (!ids().contains(id)) {
         return false;
      } else if (!ArcaneGeometry.canCast(player, id)) {
         RevampSupport.tell(player, "unavailable");
         return true;
      } else {
         LaboratoryArts.State state = state(player);
         // Sneaking with the laboratory skill only shows the recipe. Because this check comes
         // before the cooldown check, the recipe can be read while the skill is cooling down.
         if (id.equals("revamp_moon_laboratorio") && player.isShiftKeyDown()) {
            recipe(player, state);
            return true;
         } else if (PlayerService.state(player).cooldownRemaining(id, RevampSupport.now(player)) > 0L) {
            RevampSupport.tell(player, "denied", "COOLDOWN");
            return true;
         } else {
            if (id.equals("revamp_moon_laboratorio")) {
               // The station must be within 4 blocks along the look direction and be a block the
               // player may use.
               BlockHitResult hit = ArcaneGeometry.block(player, player.getLookAngle(), 4.0);
               if (hit.getType() == HitResult.Type.BLOCK
                  && station(player.level().getBlockState(hit.getBlockPos()))
                  && WorldService.mayUse(player, hit.getBlockPos())) {
                  // The recipe is printed before the supply check so a player who lacks reagents
                  // sees which ones are missing.
                  recipe(player, state);
                  if (LaboratoryRecipe.has(player, state.formula, state.amount)
                     && LaboratoryRecipe.room(player, state.formula, state.amount)) {
                     // Snapshots starting health, block state and a point nudged 0.01 back off the
                     // hit face; finish() re-checks all of them. No charge is taken here; it is
                     // taken only when the 100-tick timer completes.
                     state.prep = new LaboratoryArts.Prep(
                        RevampSupport.now(player) + 100L,
                        player.getHealth(),
                        hit.getBlockPos().immutable(),
                        player.level().getBlockState(hit.getBlockPos()),
                        hit.getLocation().subtract(hit.getDirection().getUnitVec3().scale(0.01)),
                        state.formula,
                        state.amount
                     );
                     // The floating flask sits 0.65 above the station's centre and is spun in
                     // tick() while the preparation runs.
                     state.flask = visual(
                        player, "laboratory_stand", Vec3.atCenterOf(hit.getBlockPos()).add(0.0, 0.65, 0.0)
                     );
                     SkillFeedback.begin(player, id, 100);
                     return true;
                  } else {
                     say(player, "supplies");
                     return true;
                  }
               } else {
                  say(player, "station");
                  return true;
               }
            } else {
               int formula = id.equals("revamp_moon_perfumes") ? state.perfume + 3 : state.dose;
               // The selected item must be in the inventory before anything is charged.
               if (ArcaneGeometry.count(player, LaboratoryRecipe.item(formula)) < 1) {
                  selected(player, state, id);
                  say(player, "no_dose");
                  return true;
               } else if (id.equals("revamp_moon_perfumes")) {
                  // Formula 4 is the sedative cloud. It is thrown, and launch() does the charging
                  // and item removal. Other perfumes skip the dose cooldown entirely.
                  if (formula == 4) {
                     launch(player, formula, true, null, false, id);
                     return true;
                  } else if (!ArcaneGeometry.charge(player, id, RevampModules.get(id).cost())) {
                     return true;
                  } else {
                     ArcaneGeometry.take(player, LaboratoryRecipe.item(formula), 1);
                     ApothecaryMedicine.bottle(player);
                     // Formula 3 masks scent for 240 ticks and at once drops the aggro of mobs
                     // within 24 blocks that masked() accepts. The only other perfume reaching the
                     // else is formula 5, which sets a 240-tick ward with 2 charges that
                     // mentalShock spends.
                     if (formula == 3) {
                        player.getPersistentData().putLong("lotm_lab_mask_until", RevampSupport.now(player) + 240L);

                        for (Mob mob : player.level()
                           .getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(24.0), m -> m.getTarget() == player && masked(player, m))) {
                           mob.setTarget(null);
                        }
                     } else {
                        player.getPersistentData().putLong("lotm_lab_ward_until", RevampSupport.now(player) + 240L);
                        player.getPersistentData().putInt("lotm_lab_ward_charges", 2);
                     }

                     SkillFeedback.success(player, id, player.position());
                     say(player, "applied", new ItemStack(LaboratoryRecipe.item(formula)).getHoverName());
                     return true;
                  }
               } else if (!doseReady(player)) {
                  say(player, "dose_wait");
                  return true;
               } else if (player.isShiftKeyDown()) {
                  LivingEntity target = RevampSupport.looked(player, 3.0);
                  if (target == null) {
                     target = player;
                  }

                  // Anyone other than the caster also needs a clear line from eye to eye.
                  if (!canTreat(player, formula, target, true)
                     || target != player && !ArcaneGeometry.line(player, player.getEyePosition(), target.getEyePosition())) {
                     say(player, "incompatible");
                     return true;
                  } else {
                     // The diagnosis bonus is read before charging, and the item is taken only
                     // after the charge succeeds.
                     boolean bonus = diagnosed(player, target, formula);
                     if (!ArcaneGeometry.charge(player, id, RevampModules.get(id).cost())) {
                        return true;
                     } else {
                        ArcaneGeometry.take(player, LaboratoryRecipe.item(formula), 1);
                        doseCooldown(player);
                        treat(player, formula, target, bonus);
                        ApothecaryMedicine.bottle(player);
                        return true;
                     }
                  }
               } else {
                  // Without sneaking the dose is fired as a dart. Formula 0 may be fired at
                  // nothing, and on impact it can still hit an undead it reaches. Formulas 1 and 2
                  // need a treatable patient within 12 blocks first.
                  LivingEntity target = RevampSupport.looked(player, 12.0);
                  if (formula != 0 && (target == null || !canTreat(player, formula, target, false))) {
                     say(player, "patient");
                     return true;
                  } else {
                     // The bonus is only possible when a target was found and a matching diagnosis
                     // exists.
                     launch(player, formula, true, target, target != null && diagnosed(player, target, formula), id);
                     return true;
                  }
               }
            }
         }
      }
   }

   /**
    * Cycles a selection without casting. Amount goes 1→2→3→1 (3 % 3 + 1 = 1). The laboratory
    * formula goes 0..5, and the perfume and dose indexes each go 0..2.
    */
   public static void secondary(ServerPlayer player, String id) {
      if (ids().contains(id) && ArcaneGeometry.canCast(player, id)) {
         LaboratoryArts.State state = state(player);
         if (id.equals("revamp_moon_laboratorio")) {
            if (player.isShiftKeyDown()) {
               state.amount = state.amount % 3 + 1;
            } else {
               state.formula = (state.formula + 1) % 6;
            }

            recipe(player, state);
         } else {
            if (id.equals("revamp_moon_perfumes")) {
               state.perfume = (state.perfume + 1) % 3;
            } else {
               state.dose = (state.dose + 1) % 3;
            }

            selected(player, state, id);
         }
      }
   }

   /**
    * Clears the pending preparation and its flask before any check, so every outcome below leaves
    * no preparation behind.
    */
   private static void finish(ServerPlayer player, LaboratoryArts.State state) {
      LaboratoryArts.Prep prep = state.prep;
      state.prep = null;
      CastingFocus.clear(player);
      WitchVisuals.remove(state.flask);
      state.flask = null;
      // Any change since the start refuses the batch without consuming anything. This includes
      // health dropping below its starting value, moving more than 5 blocks away (25 squared), or
      // the station block changing.
      if (!RevampSupport.usable(player)
         || BodyRefuge.closed(player)
         || player.isSleeping()
         || !RevampModules.acquired(PlayerService.state(player), "revamp_moon_laboratorio")
         || RevampLaw.blocks(player, "revamp_moon_laboratorio")
         ||  RevampTransfers.blocked(player, "revamp_moon_laboratorio")
         || player.getHealth() < prep.hp
         || player.distanceToSqr(Vec3.atCenterOf(prep.station)) > 25.0
         || !player.level().hasChunkAt(prep.station)
         || !player.level().getBlockState(prep.station).equals(prep.material)
         || !WorldService.mayUse(player, prep.station)
         || !LaboratoryRecipe.has(player, prep.formula, prep.amount)
         || !LaboratoryRecipe.room(player, prep.formula, prep.amount)) {
         say(player, "changed");
      } else {
         // Traces from the eyes to the recorded point. The brew succeeds only if the trace misses
         // or the first block hit is the station itself.
         BlockHitResult hit = player.level()
            .clip(new ClipContext(player.getEyePosition(), prep.point, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
         if (hit.getType() != HitResult.Type.MISS && !hit.getBlockPos().equals(prep.station)) {
            say(player, "changed");
         } else if (ArcaneGeometry.charge(player, "revamp_moon_laboratorio", RevampModules.get("revamp_moon_laboratorio").cost())) {
            LaboratoryRecipe.take(player, prep.formula, prep.amount);
            ItemStack result = new ItemStack(LaboratoryRecipe.item(prep.formula), prep.amount);
            // Whatever the inventory can't hold is dropped at the player.
            if (!player.getInventory().add(result)) {
               player.drop(result, false, Prediction.SERVER_ONLY);
            }

            say(player, "prepared", prep.amount, new ItemStack(LaboratoryRecipe.item(prep.formula)).getHoverName());
            SkillFeedback.success(player, "revamp_moon_laboratorio", player.position());
         }
      }
   }

   /**
    * Formula 0 is valid on an ally who is burning, or on a hostile undead (checked by enemy with
    * 16.0). Formula 1 needs an ally with poison amplifier 0 or 1. Formula 2 needs an ally not in
    * fatigue who is hurt, unless the target is the caster or confirm is set.
    */
   public static boolean canTreat(ServerPlayer player, int formula, LivingEntity target, boolean confirm) {
      if (formula >= 0 && formula <= 2 && target != null && RevampSupport.usable(player) && target.isAlive() && !target.isRemoved() && target.level() == player.level() && WorldService.mayUse(player, target.blockPosition())) {
         boolean ally = ApothecaryArts.medicalAlly(player, target);
         if (formula == 0) {
            return ally && target.isOnFire() || ArcaneGeometry.enemy(player, target, 16.0) && target.typeHolder().is(EntityTypeTags.UNDEAD);
         } else if (!ally) {
            return false;
         } else if (formula == 1) {
            MobEffectInstance poison = target.getEffect(MobEffects.POISON);
            return poison != null && poison.getAmplifier() <= 1;
         } else {
            CompoundTag tag = target.getPersistentData();
            return (target == player || confirm || target.getHealth() < target.getMaxHealth())
               && tag.getLongOr("lotm_lab_fatigue_until", 0L) <= RevampSupport.now(player);
         }
      } else {
         return false;
      }
   }

   /**
    * Lets the dose items be used outside the skill: a 3-block reach, the shared dose cooldown, and
    * never the diagnosis bonus.
    */
   public static boolean applyPhysical(ServerPlayer player, int formula, LivingEntity target, boolean confirm) {
      if (doseReady(player) && (target == player || RevampSupport.visible(player, target, 3.0)) && canTreat(player, formula, target, confirm)) {
         doseCooldown(player);
         treat(player, formula, target, false);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Besides the shared deadline, puts a 200-tick item cooldown on all three dose items, so none
    * of them can be used early.
    */
   private static void doseCooldown(ServerPlayer player) {
      player.getPersistentData().putLong("lotm_lab_dose_until", RevampSupport.now(player) + 200L);
      for (int formula = 0; formula < 3; formula++) {
         player.getCooldowns().addCooldown(new ItemStack(LaboratoryRecipe.item(formula)), 200);
      }
   }

   /**
    * Reads a JSON record stored under the apothecary key. It counts only if it is 0–600 ticks old,
    * has the same epoch, target UUID and dimension, and shows the finding this formula treats. Any
    * missing field or wrong type throws, and that is reported as false.
    */
   static boolean diagnosed(ServerPlayer player, LivingEntity target, int formula) {
      try {
         String raw = player.getPersistentData().getStringOr("lotm_apothecary_record_v1", "");
         if (raw.isEmpty() || raw.length() > 8192) {
            return false;
         } else {
            JsonObject record = JsonParser.parseString(raw).getAsJsonObject();
            long age = RevampSupport.now(player) - record.get("at").getAsLong();
            return age >= 0L && age <= 600L
               && record.get("epoch").getAsLong() == PlayerService.state(player).epoch()
               && record.get("uuid").getAsString().equals(target.getUUID().toString())
               && record.get("dimension").getAsString().equals(player.level().dimension().identifier().toString())
               && (
                  formula == 0 && (record.get("fire").getAsBoolean() || record.get("undead").getAsBoolean())
                     || formula == 1 && record.get("poison").getAsBoolean()
                     || formula == 2 && record.get("health").getAsFloat() < record.get("maxHealth").getAsFloat()
               );
         }
      } catch (RuntimeException invalid) {
         return false;
      }
   }

   /**
    * Formula 0 extinguishes an ally and grants fire resistance, or deals 6 damage to an enemy, 7.5
    * with the bonus. Feedback reports the health actually lost, which may be less than the damage
    * dealt.
    */
   private static void treat(ServerPlayer player, int formula, LivingEntity target, boolean bonus) {
      if (formula == 0) {
         if (ApothecaryArts.medicalAlly(player, target)) {
            target.clearFire();
            target.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, LaboratoryRecipe.protection(bonus), 0), player);
         } else {
            float health = target.getHealth();
            target.hurtServer(
               player.level(),
               player.level().damageSources().indirectMagic(player, player),
               bonus ? 7.5F : 6.0F
            );
            SkillFeedback.impact(player, "revamp_moon_dose", target, health - target.getHealth());
         }
      }

      if (formula == 1) {
         target.removeEffect(MobEffects.POISON);
         // Poison is removed, and poison() then refuses weak poison until this deadline.
         target.getPersistentData().putLong("lotm_lab_poison_until", RevampSupport.now(player) + LaboratoryRecipe.protection(bonus));
      }

      if (formula == 2) {
         // Example: with a duration D and fatigue F, vigor runs from now to now+D and fatigue to
         // now+D+F. medicineTick applies the boost at once instead of waiting a tick.
         target.getPersistentData().putLong("lotm_lab_vigor_until", RevampSupport.now(player) + LaboratoryRecipe.duration(bonus));
         target.getPersistentData()
            .putLong("lotm_lab_fatigue_until", RevampSupport.now(player) + LaboratoryRecipe.duration(bonus) + LaboratoryRecipe.fatigue(bonus));
         MEDICATED.add(target);
         medicineTick(target);
      }

      SkillFeedback.success(player, "revamp_moon_dose", target.position());
      say(player, bonus ? "precise" : "treated", new ItemStack(LaboratoryRecipe.item(formula)).getHoverName(), target.getDisplayName());
   }

   private static boolean launch(ServerPlayer player, int formula, boolean skill, LivingEntity patient, boolean bonus, String id) {
      return launch(player, formula, skill, patient, bonus, id, null);
   }

   /**
    * Spawns a gravity-free snowball moving 0.9 blocks per tick along the look direction. It is
    * spawned before charging and discarded again if the charge fails.
    */
   private static boolean launch(
      ServerPlayer player, int formula, boolean skill, LivingEntity patient, boolean bonus, String id, ItemStack supplied
   ) {
      Snowball body = EntityTypes.SNOWBALL.create(player.level(), EntitySpawnReason.EVENT);
      if (body == null) {
         return false;
      } else {
         body.setOwner(player);
         body.setPos(player.getEyePosition().add(player.getLookAngle().scale(0.25)));
         body.setNoGravity(true);
         body.setDeltaMovement(player.getLookAngle().scale(0.9));
         // Skill-fired doses show a dart model. Physical throws and perfumes show the actual item.
         body.setItem(
            skill && formula < 3
               ? model("laboratory_dart_" + LaboratoryRecipe.NAMES.get(formula))
               : new ItemStack(LaboratoryRecipe.item(formula))
         );
         // Marked so that joined() discards it if it is ever saved and loaded back from disk.
         body.getPersistentData().putBoolean("lotm_laboratory_visual", true);
         if (!player.level().addFreshEntity(body)) {
            return false;
         } else if (skill && !ArcaneGeometry.charge(player, id, RevampModules.get(id).cost())) {
            body.discard();
            return false;
         } else {
            // A physical throw shrinks the exact stack it came from and syncs the open menu. A
            // skill cast takes one item from the inventory.
            if (supplied == null) {
               ArcaneGeometry.take(player, LaboratoryRecipe.item(formula), 1);
            } else {
               supplied.shrink(1);
               player.containerMenu.broadcastChanges();
            }

            if (formula < 3) {
               doseCooldown(player);
            }

            // The skill flag is stored as the shot's precise field and the bonus as its diagnosed
            // field. impact() needs both, plus a matching patient UUID. The shot expires after 40
            // ticks.
            SHOTS.put(
               body.getUUID(),
               new LaboratoryArts.Shot(
                  player,
                  RevampRuntime.Context.capture(player),
                  body,
                  player.getEyePosition(),
                  RevampSupport.now(player) + 40L,
                  formula,
                  skill,
                  patient == null ? null : patient.getUUID(),
                  bonus
               )
            );
            if (skill) {
               SkillFeedback.resolved(player, id);
            }

            return true;
         }
      }
   }

   /**
    * Only the formula 0 item can be thrown by hand. No skill cost is charged, but the dose
    * cooldown still applies.
    */
   public static boolean throwPhysical(ServerPlayer player, ItemStack stack) {
      return doseReady(player)
         && stack.is(LaboratoryRecipe.item(0))
         && launch(player, 0, false, null, false, "revamp_moon_dose", stack);
   }

   @SubscribeEvent
   public static void impact(ProjectileImpactEvent event) {
      // Removing the entry first means each shot resolves once. Vanilla impact handling is
      // cancelled, and the snowball is discarded.
      LaboratoryArts.Shot shot = SHOTS.remove(event.getEntity().getUUID());
      if (shot != null) {
         event.setCanceled(true);
         shot.body.discard();
         ServerPlayer player = shot.owner;
         Vec3 at = event.getRayTraceResult().getLocation();
         // The impact counts only within the shot's lifetime and only if the total path, including
         // this last stretch, is within 12 blocks. A dose that hits a block does nothing, and the
         // item is already spent.
         if (shot.context.valid(player)
            && !(RevampSupport.now(player) > shot.until)
            && shot.body.level() == player.level()
            && !(shot.travelled + shot.last.distanceTo(at) > 12.0)
            && ArcaneGeometry.allowed(player, shot.last, at)) {
            if (shot.formula == 4) {
               // nudge the cloud off the block face it landed on
               if (event.getRayTraceResult() instanceof BlockHitResult blockHit) {
                  at = at.add(blockHit.getDirection().getUnitVec3().scale(0.06));
               }

               LaboratoryArts.State state = state(player);
               endCloud(state);
               state.cloud = new LaboratoryArts.Cloud(player, at);
               SkillFeedback.success(player, "revamp_moon_perfumes", at);
            } else if (event.getRayTraceResult() instanceof EntityHitResult entityHit
               && entityHit.getEntity() instanceof LivingEntity target
               && canTreat(player, shot.formula, target, false)
               && ArcaneGeometry.line(player, shot.origin, target.getEyePosition())) {
               treat(player, shot.formula, target, shot.precise && shot.diagnosed && target.getUUID().equals(shot.patient));
            }
         }
      }
   }

   /**
    * Matches registry paths such as "wolf" or "cave_spider" by substring, and "hoglin" exactly.
    * Bosses are always excluded.
    */
   private static boolean scentDriven(Mob mob) {
      String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
      return !SkillTargets.boss(mob)
         && (id.contains("wolf") || id.contains("spider") || id.equals("hoglin"));
   }

   /**
    * A masked player is ignored only by scent-driven mobs farther than 6 blocks (36 squared). A
    * mob the player hurt within the last 240 ticks still tracks them.
    */
   private static boolean masked(ServerPlayer player, Mob mob) {
      return player.getPersistentData().getLongOr("lotm_lab_mask_until", 0L) > RevampSupport.now(player)
         && scentDriven(mob)
         && player.distanceToSqr(mob) > 36.0
         && (mob.getLastHurtByMob() != player || mob.tickCount - mob.getLastHurtByMobTimestamp() >= 240);
   }

   /**
    * Vetoes new targeting of a masked player. cast() clears targets the mobs already held.
    */
   @SubscribeEvent
   public static void targeting(LivingChangeTargetEvent event) {
      if (event.getEntity() instanceof Mob mob
         && event.getNewAboutToBeSetTarget() instanceof ServerPlayer player
         && masked(player, mob)) {
         event.setNewAboutToBeSetTarget(null);
      }
   }

   /**
    * While the ward is active and holds 1 or 2 charges, halves the incoming amount and spends a
    * charge: 10 becomes 5 and charges go 2→1. Non-finite or non-positive amounts pass through
    * unchanged.
    */
   public static double mentalShock(LivingEntity entity, double amount) {
      if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive() || !Double.isFinite(amount) || amount <= 0.0) {
         return amount;
      } else {
         long now = level.getServer().overworld().getGameTime();
         CompoundTag tag = entity.getPersistentData();
         int charges = tag.getIntOr("lotm_lab_ward_charges", 0);
         if (tag.getLongOr("lotm_lab_ward_until", 0L) > now && charges >= 1 && charges <= 2) {
            tag.putInt("lotm_lab_ward_charges", charges - 1);
            return amount * 0.5;
         } else {
            return amount;
         }
      }
   }

   /**
    * Blocks only poison of amplifier 0 or 1 while the immunity deadline is ahead of overworld game
    * time. Stronger poison still applies.
    */
   @SubscribeEvent
   public static void poison(MobEffectEvent.Applicable event) {
      if (event.getEntity().level() instanceof ServerLevel level
         && event.getEffectInstance().is(MobEffects.POISON)
         && event.getEffectInstance().getAmplifier() <= 1
         && event.getEntity().getPersistentData().getLongOr("lotm_lab_poison_until", 0L) > level.getServer().overworld().getGameTime()) {
         event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
      }
   }

   /**
    * Does nothing if the value is unchanged, or if it is zero and no modifier exists. Otherwise it
    * replaces the modifier, or only removes it when the value is zero. ADD_MULTIPLIED_TOTAL with
    * -0.35 scales the final speed by 0.65. Transient modifiers are not saved, so joined() and
    * clone() rebuild them.
    */
   private static void modifier(LivingEntity entity, Holder<Attribute> attribute, Identifier id, double value) {
      AttributeInstance instance = entity.getAttribute(attribute);
      if (instance != null) {
         AttributeModifier old = instance.getModifier(id);
         if (!(old == null && value == 0.0) && (old == null || old.amount() != value)) {
            instance.removeModifier(id);
            if (value != 0.0) {
               instance.addTransientModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
         }
      }
   }

   /**
    * Recomputed from the stored deadlines, so repeated calls in one tick change nothing. Once the
    * amount reaches zero, both keys are deleted and the entity leaves MEDICATED.
    */
   public static void medicineTick(LivingEntity entity) {
      if (entity.level() instanceof ServerLevel level) {
         long now = level.getServer().overworld().getGameTime();
         CompoundTag tag = entity.getPersistentData();
         long fatigue = tag.getLongOr("lotm_lab_fatigue_until", 0L);
         long vigor = tag.getLongOr("lotm_lab_vigor_until", 0L);
         // boosted while vigor lasts, then slowed until fatigue wears off
         double amount = entity.isAlive()
               && now < fatigue
               && fatigue - now <= 400L
               && vigor <= fatigue ? (now < vigor ? 0.2 : -0.15) : 0.0;
         modifier(entity, Attributes.MOVEMENT_SPEED, VIGOR_SPEED, amount);
         modifier(entity, Attributes.ATTACK_SPEED, VIGOR_ATTACK, amount);
         if (amount == 0.0) {
            tag.remove("lotm_lab_vigor_until");
            tag.remove("lotm_lab_fatigue_until");
            MEDICATED.remove(entity);
         } else {
            MEDICATED.add(entity);
         }
      }
   }

   /**
    * Covers non-player entities. Players are also refreshed in tick(), which is harmless because
    * the update is idempotent.
    */
   @SubscribeEvent
   public static void entityTick(EntityTickEvent.Post event) {
      if (event.getEntity() instanceof LivingEntity body && MEDICATED.contains(body)) {
         medicineTick(body);
      }
   }

   /**
    * The entity must be hostile by type, a player the owner may harm, or a mob targeting the
    * owner. Friendly entities and positions the owner may not use are excluded.
    */
   private static boolean cloudEnemy(ServerPlayer player, LivingEntity entity) {
      return entity != player
         && entity.isAlive()
         && !entity.isRemoved()
         && !entity.isSpectator()
         && entity.level() == player.level()
         && !RevampSupport.friendly(player, entity)
         && WorldService.mayUse(player, entity.blockPosition())
         && (
            entity instanceof Enemy
               || entity instanceof ServerPlayer other && player.canHarmPlayer(other)
               || entity instanceof Mob mob && mob.getTarget() == player
         );
   }

   /**
    * The sedative slow is cleared only when no other cloud still holds the body.
    */
   private static void release(LaboratoryArts.Cloud cloud, LivingEntity body) {
      cloud.bodies.remove(body);
      Set<LaboratoryArts.Cloud> owners = SEDATED.get(body);
      if (owners != null) {
         owners.remove(cloud);
         if (owners.isEmpty()) {
            SEDATED.remove(body);
            modifier(body, Attributes.MOVEMENT_SPEED, SEDATIVE_SPEED, 0.0);
         }
      }
   }

   /**
    * Nulls the field before releasing bodies. It iterates a copy because release() removes from
    * the set being walked.
    */
   private static void endCloud(LaboratoryArts.State state) {
      if (state.cloud != null) {
         LaboratoryArts.Cloud cloud = state.cloud;
         state.cloud = null;

         for (LivingEntity body : List.copyOf(cloud.bodies)) {
            release(cloud, body);
         }

         WitchVisuals.remove(cloud.seal);
      }
   }

   /**
    * Ends any cloud, whichever player owns it, whose box contains the segment start or is crossed
    * by the segment. The box spans ±3 blocks on x and z and -1 to +2 on y, and the start must see
    * the cloud's centre.
    */
   public static void disperse(ServerPlayer player, Vec3 from, Vec3 to) {
      for (LaboratoryArts.State state : List.copyOf(STATES.values())) {
         LaboratoryArts.Cloud cloud = state.cloud;
         if (cloud != null
            && cloud.owner.level() == player.level()
            && player.level().getWorldBorder().isWithinBounds(BlockPos.containing(cloud.at))
            && (
               new AABB(cloud.at.add(-3.0, -1.0, -3.0), cloud.at.add(3.0, 2.0, 3.0)).contains(from)
                  || new AABB(cloud.at.add(-3.0, -1.0, -3.0), cloud.at.add(3.0, 2.0, 3.0)).clip(from, to).isPresent()
            )
            && ArcaneGeometry.line(player, from, cloud.at)) {
            endCloud(state);
         }
      }
   }

   /**
    * Steps run in order: medicine, state validation, preparation, cloud, then dart tracking.
    * Clearing an invalid state first keeps the later steps from touching stale objects.
    */
   public static void tick(ServerPlayer player) {
      if (MEDICATED.contains(player)) {
         medicineTick(player);
      }

      LaboratoryArts.State state = STATES.get(player);
      if (state != null
         && (!state.context.valid(player) || !RevampModules.acquired(PlayerService.state(player), "revamp_moon_laboratorio"))) {
         clear(player);
         state = null;
      }

      if (state != null && state.prep != null) {
         // Being unusable, losing health or being silenced aborts the preparation with an
         // interruption message. Finishing happens only once the deadline is reached.
         if (!RevampSupport.usable(player)
            || player.getHealth() < state.prep.hp
            || player.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > RevampSupport.now(player)) {
            cancel(player);
         } else if (RevampSupport.now(player) >= state.prep.until) {
            finish(player, state);
         } else if (state.flask != null) {
            // Spins the flask 3 degrees per tick of game time.
            state.flask.setYRot(RevampSupport.now(player) * 3L);
         }
      }

      if (state != null && state.cloud != null) {
         LaboratoryArts.Cloud cloud = state.cloud;
         // Clouds last 100 ticks from creation, or end early once the owner's context is no longer
         // valid.
         if (!cloud.context.valid(player) || RevampSupport.now(player) >= cloud.until) {
            endCloud(state);
         } else {
            // Bodies that die, change level, drift beyond 3 blocks (9 squared), stop counting as
            // enemies, or lose sight of the cloud are let go every tick.
            for (LivingEntity body : List.copyOf(cloud.bodies)) {
               if (!body.isAlive()
                  || body.level() != player.level()
                  || body.position().distanceToSqr(cloud.at) > 9.0
                  || !cloudEnemy(player, body)
                  || !ArcaneGeometry.line(player, cloud.at.add(0.0, 0.1, 0.0), body.getEyePosition())) {
                  release(cloud, body);
               }
            }

            // Every 5 ticks the bodies are re-gathered. The box is wider than the 3-block sphere,
            // so distance is checked again.
            if (RevampSupport.now(player) % 5L == 0L) {
               List<LivingEntity> bodies = player.level()
                  .getEntitiesOfClass(
                     LivingEntity.class,
                     new AABB(cloud.at.add(-3.0, -1.0, -3.0), cloud.at.add(3.0, 2.0, 3.0)),
                     e -> cloudEnemy(player, e)
                        && ArcaneGeometry.ordinaryTarget(player, e)
                        && e.position().distanceToSqr(cloud.at) <= 9.0
                        && ArcaneGeometry.line(player, cloud.at.add(0.0, 0.1, 0.0), e.getEyePosition())
                  );
               bodies.sort(Comparator.comparingDouble(e -> e.distanceToSqr(cloud.at)));

               // only the six nearest are sedated
               List<LivingEntity> nearest = bodies.stream().limit(6L).toList();
               // Bodies that fall out of the six nearest lose this cloud's hold even if still
               // inside it.
               for (LivingEntity body : List.copyOf(cloud.bodies)) {
                  if (!nearest.contains(body)) {
                     release(cloud, body);
                  }
               }

               for (LivingEntity body : nearest) {
                  cloud.bodies.add(body);
                  SEDATED.computeIfAbsent(body, k -> new HashSet<>()).add(cloud);
                  modifier(body, Attributes.MOVEMENT_SPEED, SEDATIVE_SPEED, -0.35);
               }

               // Marks the edge with 16 particles spaced π/8 (22.5°) apart on a ring of radius 3.
               for (int i = 0; i < 16; i++) {
                  double angle = i * Math.PI / 8.0;
                  Vec3 at = cloud.at.add(Math.cos(angle) * 3.0, 0.1, Math.sin(angle) * 3.0);
                  player.level()
                     .sendParticles(new DustParticleOptions(11704525, 0.6F), at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
               }
            }
         }
      }

      // Adds each tick's movement to the shot's path. The 12-block and lifetime limits match those
      // in impact(), so a shot is dropped whichever path hits the limit first.
      for (LaboratoryArts.Shot shot : List.copyOf(SHOTS.values())) {
         if (shot.owner == player) {
            Vec3 at = shot.body.position();
            double distance = shot.last.distanceTo(at);
            if (!shot.context.valid(player)
               || shot.body.isRemoved()
               || shot.body.level() != player.level()
               || RevampSupport.now(player) >= shot.until
               || shot.travelled + distance > 12.0
               || !ArcaneGeometry.allowed(player, shot.last, at)) {
               shot.body.discard();
               SHOTS.remove(shot.body.getUUID());
            } else {
               shot.travelled += distance;
               shot.last = at;
            }
         }
      }
   }

   /**
    * A stick that shows the lotm model named here through the item-model component.
    */
   private static ItemStack model(String name) {
      ItemStack item = new ItemStack(Items.STICK);
      item.set(DataComponents.ITEM_MODEL, key(name));
      return item;
   }

   /**
    * Reuses a witch display but swaps its marker key for this class's key, so joined() discards it
    * on reload. Returns null when no display was created.
    */
   private static Display.ItemDisplay visual(ServerPlayer player, String name, Vec3 at) {
      Display.ItemDisplay display = WitchVisuals.create(player, "mirror", at, 0.7F, 0.7F, 0.7F);
      if (display != null) {
         display.getPersistentData().remove("lotm_witch_visual");
         display.getPersistentData().putBoolean("lotm_laboratory_visual", true);
         display.getSlot(0).set(model(name));
      }

      return display;
   }

   /**
    * Unlike finish(), tells the player the preparation was interrupted. Nothing was charged or
    * consumed, since both happen only at the end.
    */
   private static void cancelPreparation(ServerPlayer player) {
      LaboratoryArts.State state = STATES.get(player);
      if (state != null && state.prep != null) {
         state.prep = null;
         CastingFocus.clear(player);
         WitchVisuals.remove(state.flask);
         state.flask = null;
         SkillFeedback.cancel(player, "revamp_moon_laboratorio", "lotm.laboratory.interrupted");
      }
   }

   /**
    * Stops every sustained effect of the player: the preparation, the cloud and all darts.
    */
   public static void cancel(ServerPlayer player) {
      cancelPreparation(player);
      LaboratoryArts.State state = STATES.get(player);
      if (state != null) {
         endCloud(state);
      }

      for (LaboratoryArts.Shot shot : List.copyOf(SHOTS.values())) {
         if (shot.owner == player) {
            shot.body.discard();
            SHOTS.remove(shot.body.getUUID());
         }
      }
   }

   /**
    * Also forgets the selections, so the next state() call starts from defaults.
    */
   public static void clear(ServerPlayer player) {
      cancel(player);
      STATES.remove(player);
   }

   /**
    * Ignores hits that dealt no health damage. A hurt player's preparation is interrupted, and a
    * player who deals damage loses the scent mask.
    */
   @SubscribeEvent
   public static void damaged(LivingDamageEvent.Post event) {
      if (!(event.getHealthDamage() <= 0.0F)) {
         if (event.getEntity() instanceof ServerPlayer player && busy(player)) {
            cancelPreparation(player);
         }

         if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
            attacker.getPersistentData().remove("lotm_lab_mask_until");
         }
      }
   }

   @SubscribeEvent
   public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         clear(player);
      }
   }

   /**
    * Laboratory visuals saved to disk are cancelled and discarded instead of loaded. Entities
    * carrying a fatigue deadline get their transient modifiers rebuilt.
    */
   @SubscribeEvent
   public static void joined(EntityJoinLevelEvent event) {
      if (event.loadedFromDisk() && event.getEntity().getPersistentData().getBooleanOr("lotm_laboratory_visual", false)) {
         event.setCanceled(true);
         event.getEntity().discard();
      } else {
         if (event.getEntity() instanceof LivingEntity body) {
            CompoundTag tag = body.getPersistentData();
            if (tag.getLongOr("lotm_lab_fatigue_until", 0L) > 0L) {
               medicineTick(body);
            }
         }
      }
   }

   /**
    * Removes this class's modifiers and every sedation hold, so nothing lingers on an entity that
    * changes level or unloads.
    */
   @SubscribeEvent
   public static void left(EntityLeaveLevelEvent event) {
      if (event.getEntity() instanceof LivingEntity body) {
         MEDICATED.remove(body);
         modifier(body, Attributes.MOVEMENT_SPEED, VIGOR_SPEED, 0.0);
         modifier(body, Attributes.ATTACK_SPEED, VIGOR_ATTACK, 0.0);

         for (LaboratoryArts.Cloud cloud : List.copyOf(SEDATED.getOrDefault(body, Set.of()))) {
            release(cloud, body);
         }
      }
   }

   /**
    * Copies every deadline and the ward charge count to the new player entity, then rebuilds its
    * modifiers from them.
    */
   @SubscribeEvent
   public static void clone(PlayerEvent.Clone event) {
      for (String key : List.of(
         "lotm_lab_dose_until",
         "lotm_lab_vigor_until",
         "lotm_lab_fatigue_until",
         "lotm_lab_mask_until",
         "lotm_lab_ward_until",
         "lotm_lab_poison_until"
      )) {
         event.getEntity().getPersistentData().putLong(key, event.getOriginal().getPersistentData().getLongOr(key, 0L));
      }

      event.getEntity().getPersistentData().putInt("lotm_lab_ward_charges", event.getOriginal().getPersistentData().getIntOr("lotm_lab_ward_charges", 0));
      medicineTick(event.getEntity());
   }

   /**
    * Clears only players and medicated entities that belong to the stopping server.
    */
   @SubscribeEvent
   public static void stopped(ServerStoppedEvent event) {
      for (ServerPlayer player : List.copyOf(STATES.keySet())) {
         if (player.level().getServer() == event.getServer()) {
            clear(player);
         }
      }

      MEDICATED.removeIf(entity -> entity.level().getServer() == event.getServer());
   }

   /**
    * Skips players who neither know the laboratory nor have fatigue pending. Otherwise calls
    * state(), which may create a fresh state. Times are given in seconds (ticks / 20) and ward
    * charges are clamped to 0–2.
    */
   public static void snapshot(ServerPlayer player, JsonObject out) {
      boolean learned = RevampModules.acquired(PlayerService.state(player), "revamp_moon_laboratorio");
      if (!learned && player.getPersistentData().getLongOr("lotm_lab_fatigue_until", 0L) <= RevampSupport.now(player)) {
         return;
      }

      LaboratoryArts.State state = state(player);
      JsonObject row = new JsonObject();
      row.addProperty("formula", state.formula);
      row.addProperty("amount", state.amount);
      row.addProperty("perfume", state.perfume);
      row.addProperty("dose", state.dose);
      row.addProperty(
         "wardCharges",
         player.getPersistentData().getLongOr("lotm_lab_ward_until", 0L) > RevampSupport.now(player)
            ? Math.clamp(player.getPersistentData().getIntOr("lotm_lab_ward_charges", 0), 0, 2)
            : 0
      );
      row.addProperty(
         "scentSeconds",
         Math.max(0L, player.getPersistentData().getLongOr("lotm_lab_mask_until", 0L) - RevampSupport.now(player)) / 20L
      );
      row.addProperty("vigorSeconds", Math.max(0L, player.getPersistentData().getLongOr("lotm_lab_vigor_until", 0L) - RevampSupport.now(player)) / 20L);
      // Fatigue is reported as zero while vigor still runs, matching the boost-then-slow order in
      // medicineTick.
      row.addProperty("fatigueSeconds", player.getPersistentData().getLongOr("lotm_lab_vigor_until", 0L) > RevampSupport.now(player)
            ? 0L
            : Math.max(0L, player.getPersistentData().getLongOr("lotm_lab_fatigue_until", 0L) - RevampSupport.now(player)) / 20L);
      row.addProperty("cloudTicks", state.cloud == null ? 0L : Math.max(0L, state.cloud.until - RevampSupport.now(player)));
      if (state.cloud != null) {
         row.addProperty("cloudPosition", state.cloud.at.toString());
         row.addProperty("cloudBodies", state.cloud.bodies.size());
      }

      out.add("laboratory", row);
   }

   /**
    * A sedative cloud lasts 100 ticks at its landing point and carries its own display and
    * captured owner context.
    */
   private static final class Cloud {
      final ServerPlayer owner;
      final RevampRuntime.Context context;
      final Vec3 at;
      final long until;
      /**
       * The bodies this cloud currently slows, capped at six by tick().
       */
      final Set<LivingEntity> bodies = new HashSet<>();
      final Display.ItemDisplay seal;

      Cloud(ServerPlayer player, Vec3 at) {
         this.owner = player;
         this.context = RevampRuntime.Context.capture(player);
         this.at = at;
         this.until = RevampSupport.now(player) + 100L;
         this.seal = LaboratoryArts.visual(player, "laboratory_vapour", at);
      }
   }

   /**
    * An immutable snapshot taken at the start of a preparation, compared again in finish().
    */
   private static final class Prep {
      final long until;
      final float hp;
      final BlockPos station;
      final BlockState material;
      final Vec3 point;
      final int formula;
      final int amount;

      Prep(long until, float hp, BlockPos station, BlockState material, Vec3 point, int formula, int amount) {
         this.until = until;
         this.hp = hp;
         this.station = station;
         this.material = material;
         this.point = point;
         this.formula = formula;
         this.amount = amount;
      }
   }

   /**
    * last and travelled are the only mutable fields; tick() advances them to measure the dart's
    * path.
    */
   private static final class Shot {
      final ServerPlayer owner;
      final RevampRuntime.Context context;
      final Snowball body;
      final Vec3 origin;
      final long until;
      final int formula;
      final boolean precise;
      final UUID patient;
      final boolean diagnosed;
      Vec3 last;
      double travelled;

      Shot(
         ServerPlayer owner,
         RevampRuntime.Context context,
         Snowball body,
         Vec3 origin,
         long until,
         int formula,
         boolean precise,
         UUID patient,
         boolean diagnosed
      ) {
         this.owner = owner;
         this.context = context;
         this.body = body;
         this.origin = origin;
         this.last = origin;
         this.until = until;
         this.formula = formula;
         this.precise = precise;
         this.patient = patient;
         this.diagnosed = diagnosed;
      }
   }

   /**
    * Index selections and the live preparation, flask and cloud for one player. The context is
    * captured once, and state() throws the state away when it stops being valid.
    */
   private static final class State {
      final RevampRuntime.Context context;
      LaboratoryArts.Prep prep;
      int formula;
      int amount = 1;
      int perfume;
      int dose;
      Display.ItemDisplay flask;
      LaboratoryArts.Cloud cloud;

      State(ServerPlayer player) {
         this.context = RevampRuntime.Context.capture(player);
      }
   }

   private LaboratoryArts() {
   }
}
