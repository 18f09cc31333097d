/*
 * Exercises every revamp skill module through scripted scenarios on a live MinecraftServer and
 * returns the number of checks made. run first gathers the seventy module ids from five families.
 * For each id it checks the declared cost, the own-rank unlock, rejection on a foreign pathway,
 * and that a use refused by the world permission spends nothing. It then walks module by module:
 * ready resets the probe player, blocks and mobs are arranged, the skill is cast through the
 * fixture, and concrete world effects are asserted. dreamTraversalProof and learnedCounterProof
 * each run on their own SeaFixture, and their counts, plus two other suites, are added to the
 * total.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public final class FinalSkillsSmoke {
  /**
   * Power id that the hanged_man NPC must be casting, read from its "lotm_wild_power_cast" tag.
   * Also the id carried by the learned evidence, the shared countermeasure and the tagged damage
   * in learnedCounterProof.
   */
  private static final String COUNTER_SOURCE = "hanged_man_9_r2_agulha_espiritual";

  private FinalSkillsSmoke() {
  }

  /**
   * Resets the probe for one module: the fixture is readied at the module's sequence, pending
   * spell bolts are cleared and any spirit session is left. The player tick counter and the world
   * clock both jump 1000 ticks, so timestamps left by the previous section fall well behind. An
   * admin character on the module's pathway and sequence is saved, and food is set to 20. The
   * module is bound only when it is neither a practical passive nor of kind "passiva", so passive
   * modules are checked without any cast.
   */
  private static void ready(SeaFixture f, String id) {
    RevampModules.Definition d = RevampModules.get(id);
    f.ready(d.sequence(), "");
    SpellBolts.clear(f.p.getUUID());
    SpiritSession.exit(f.p);
    f.p.tickCount += 1000;
    f.clock.setGameTime(f.clock.getGameTime() + 1000L);
    CharacterState state = CharacterState.adminSequence(d.design().pathway(), d.sequence());
    PlayerService.save(f.p, state);
    f.p.getFoodData().setFoodLevel(20);
    if (!PracticalPassives.contains(id) && !d.design().kind().equals("passiva")) {
      f.bind(id);
    }
  }

  private static void select(SeaFixture f, String mode) {
    // The nonce is fetched fresh from InteractionMenus for each call and passed straight back, so
    // every selection answers the menu opened by the latest cast.
    f.ck(InteractionMenus.select(f.p, InteractionMenus.nonce(f.p), mode), "one-use menu selection " + mode);
  }

  /**
   * Unlike f.ticks(n), advances SpellBolts for the player after every world tick. Sections that
   * wait for projectiles use this helper so bolts actually travel and hit.
   */
  private static void ticks(SeaFixture f, int n) {
    for (int i = 0; i < n; i++) {
      f.ticks(1);
      SpellBolts.tick(f.p);
    }
  }

  /**
   * Replaces whatever is in the main hand, so a later hand call (as in the repair swap) discards
   * the stack the cast saw.
   */
  private static void hand(SeaFixture f, Item item, int count) {
    f.p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, count));
  }

  private static void give(SeaFixture f, Item item, int count) {
    f.p.getInventory().add(new ItemStack(item, count));
  }

  /**
   * All sections share one fixture, one probe player p and, from the bark section on, one zombie
   * named enemy. Later sections reposition the zombie with snapTo instead of spawning new mobs, so
   * each section must undo blocks it placed, or later ground and aim targets change.
   */
  public static int run(MinecraftServer server) throws Exception {
    try (SeaFixture f = new SeaFixture(server, 26080)) {
      SeaFixture.Probe p = f.p;
      LinkedHashSet<String> all = new LinkedHashSet<>();
      // The ids are merged into a LinkedHashSet, so a duplicate between families shrinks the set.
      // The size check of 70 therefore also fails on overlap, and iteration keeps family order.
      for (Set<String> family : List.of(MotherArts.ids(), ParagonArts.ids(), AbyssArts.ids(),
          ChainedArts.ids(), FinalLoreArts.ids())) {
        all.addAll(family);
      }
      f.ck(all.size() == 70, "seventy unique modules");
      for (String id : all) {
        RevampModules.Definition d = RevampModules.get(id);
        f.ck(d != null && Double.isFinite(d.cost()) && d.cost() >= 0, "finite declared cost " + id);
        f.ck(RevampModules.acquired(CharacterState.adminSequence(d.design().pathway(), d.sequence()), id),
            "own-rank unlock " + id);
        // The foreign pathway is "sun" for fool modules and "fool" for all others, so it always
        // differs from the module's own pathway; sequence 5 is used regardless of the module's
        // rank.
        f.ck(!RevampModules.acquired(CharacterState.adminSequence(
            d.design().pathway().equals("fool") ? "sun" : "fool", 5), id), "foreign path rejected " + id);
        ready(f, id);
        double before = f.sp();
        // With every use refused, the cast plus 120 bolt-aware ticks must leave spirit unchanged
        // and no preparation pending. Permission is restored before the busy check so that later
        // iterations and sections run with permission granted.
        WorldService.setUsePermission((who, at) -> false);
        FieldArts.cast(p, id);
        ticks(f, 120);
        f.near(f.sp(), before, "protected use free " + id);
        WorldService.setUsePermission((who, at) -> true);
        f.ck(!FieldArts.busy(p), "protected use no stranded preparation " + id);
      }
      ready(f, "revamp_mother_cultivo");
      BlockPos crop = f.base.south(3).below();
      // betweenClosed from crop to crop.east().south() spans a 2x2 patch; each cell becomes
      // farmland with air above so a crop can be placed.
      for (BlockPos b : BlockPos.betweenClosed(crop, crop.east().south())) {
        f.l.setBlock(b, Blocks.FARMLAND.defaultBlockState(), 3);
        f.l.setBlock(b.above(), Blocks.AIR.defaultBlockState(), 3);
      }
      f.ground(crop);
      f.cast();
      f.ck(f.l.getBlockState(crop.above()).is(Blocks.WHEAT), "cultivation plants actual crop");
      f.ck(ArcaneGeometry.count(p, Items.WHEAT_SEEDS) == 0, "cultivation supplies its own seeds");
      ready(f, "revamp_mother_catalise");
      f.aim(Vec3.atCenterOf(crop.above()));
      f.shift();
      // The crop planted just above starts at age 0, so an age of exactly 2 means catalysis
      // advanced two stages in one use.
      f.ck(((CropBlock) Blocks.WHEAT).getAge(f.l.getBlockState(crop.above())) == 2,
          "catalysis advances two real growth stages");
      f.ck(ArcaneGeometry.count(p, Items.BONE_MEAL) == 0, "growth needs no fertilizer input");
      // The patch is turned back to stone with air above, because later sections ground-target
      // nearby cells and must not find farmland or wheat.
      for (BlockPos b : BlockPos.betweenClosed(crop, crop.east().south())) {
        f.l.setBlock(b, Blocks.STONE.defaultBlockState(), 3);
        f.l.setBlock(b.above(), Blocks.AIR.defaultBlockState(), 3);
      }

      ready(f, "revamp_mother_tratamento");
      // The player is left 10 HP short and ticked once before rebinding, so the suture has room
      // for its 5 HP and the diagnosis discount is measured from a settled spirit value.
      p.setHealth(p.getMaxHealth() - 10);
      ticks(f, 20);
      f.bind("revamp_mother_tratamento");
      double before = f.sp();
      float hp = p.getHealth();
      f.cast();
      select(f, "suture");
      // A small self-move before waiting shows that the suture keeps healing while the player
      // moves; 40 ticks must yield exactly +5 HP.
      p.move(MoverType.SELF, new Vec3(0.1, 0, 0));
      ticks(f, 40);
      f.near(p.getHealth(), hp + 5.0F, "suture heals actual HP while moving");
      // Expected spirit is before minus 0.85 of the declared cost; a cost of 20, for example,
      // would leave before − 17.
      f.near(f.sp(), before - RevampModules.get("revamp_mother_tratamento").cost() * 0.85, "diagnosis discount once");
      f.ck(ArcaneGeometry.count(p, Items.STRING) == 0, "suture works without physical string");
      ready(f, "revamp_mother_tratamento");
      p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
      f.cast();
      select(f, "antidote");
      ticks(f, 40);
      f.ck(!p.hasEffect(MobEffects.POISON) && ArcaneGeometry.count(p, Items.GLASS_BOTTLE) == 0,
          "antidote cures without creating bottles");
      ready(f, "revamp_mother_socorro");
      p.setHealth(p.getMaxHealth() - 5.0F);
      p.igniteForSeconds(5);
      f.cast();
      f.ck(!p.isOnFire(), "first aid extinguishes");
      ready(f, "revamp_mother_adaptacao");
      f.cast();
      select(f, "gills");
      f.ck(p.hasEffect(MobEffects.WATER_BREATHING), "adaptation applies actual breathing");
      // The adaptation is ticked 401 times; by then the water-breathing window must have ended and
      // left hunger behind.
      ticks(f, 401);
      f.ck(p.hasEffect(MobEffects.HUNGER), "metabolic consequence on expiry");
      ready(f, "revamp_mother_carvalho");
      f.cast();
      select(f, "bark");
      Zombie enemy = f.zombie(0, 3);
      f.fresh(p);
      hp = p.getHealth();
      // An 8-point mob hit against a 6-HP bark shield should cost 2 HP. The second identical hit
      // below must cost the full 8, proving the shield is spent once.
      p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 8);
      f.near(hp - p.getHealth(), 2.0, "bark consumes finite six-HP shield");
      f.fresh(p);
      hp = p.getHealth();
      p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 8);
      f.near(hp - p.getHealth(), 8.0, "bark cannot absorb twice");
      ready(f, "revamp_mother_habitat");
      enemy.snapTo(f.at.add(0, 0, 4));
      f.fresh(enemy);
      // The ground target sits four blocks south, under the zombie moved to z + 4, so the habitat
      // field covers it for the 181 ticks that follow.
      f.ground(f.base.south(4).below());
      hp = enemy.getHealth();
      f.cast();
      ticks(f, 181);
      f.ck(enemy.getHealth() < hp, "habitat deals actual timed damage");
      ready(f, "revamp_mother_terra");
      f.cast();
      ticks(f, 12);
      // The passage must end ten blocks south of the starting point after 12 ticks.
      f.near(p.getZ(), f.at.z + 10, "earth passage reaches validated destination");
      ready(f, "revamp_mother_terra");
      // Bedrock is placed in the soil five blocks along the route, so the second burrow must leave
      // the player at f.at.z and refund nothing spent. Stone is put back afterwards for later
      // sections.
      f.l.setBlock(f.base.south(5).below(), Blocks.BEDROCK.defaultBlockState(), 3);
      before = f.sp();
      f.cast();
      ticks(f, 20);
      f.near(p.getZ(), f.at.z, "bedrock breaks soil route");
      f.near(f.sp(), before, "blocked burrow free");
      f.l.setBlock(f.base.south(5).below(), Blocks.STONE.defaultBlockState(), 3);

      ready(f, "revamp_paragon_oficio");
      hand(f, Items.IRON_SWORD, 1);
      p.getMainHandItem().setDamageValue(100);
      f.cast();
      ticks(f, 60);
      // Expected damage is 100 minus ceil(20% of max durability), floored at 0. For the iron
      // sword's 250 durability that is 100 − 50 = 50, with no iron ingot consumed.
      f.ck(p.getMainHandItem().getDamageValue() == Math.max(0,
          100 - (int) Math.ceil(p.getMainHandItem().getMaxDamage() * 0.20))
          && ArcaneGeometry.count(p, Items.IRON_INGOT) == 0,
          "repair restores exactly twenty percent without reagent");
      ready(f, "revamp_paragon_oficio");
      hand(f, Items.IRON_SWORD, 1);
      p.getMainHandItem().setDamageValue(100);
      give(f, Items.IRON_INGOT, 1);
      before = f.sp();
      f.cast();
      // The held item is swapped for a diamond sword after the cast but before the 60-tick wait.
      // The repair must then find its input changed, charge no spirit and leave the given ingot
      // untouched.
      hand(f, Items.DIAMOND_SWORD, 1);
      ticks(f, 60);
      f.near(f.sp(), before, "swapped repair input free");
      f.ck(ArcaneGeometry.count(p, Items.IRON_INGOT) == 1, "swap preserves reagent");
      ready(f, "revamp_paragon_circuitos");
      hand(f, Items.IRON_SWORD, 1);
      f.cast();
      select(f, "filter_circuit");
      ticks(f, 60);
      p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
      ticks(f, 20);
      f.ck(!p.hasEffect(MobEffects.POISON), "circuit filters poison");
      // Charges are read from the held item's custom data, defaulting to 0 when absent, so a
      // missing tag fails the check. After one filtered poison, 2 must remain.
      f.ck(p.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
          .getIntOr("lotm_circuit_charges", 0) == 2, "circuit uses one charge");
      ready(f, "revamp_paragon_intervencao");
      BlockPos lever = f.base.south(3);
      // A powered lever three blocks south is the target; the shifted use must unpower it within
      // 14 ticks.
      f.l.setBlock(lever, Blocks.LEVER.defaultBlockState().setValue(BlockStateProperties.POWERED, true), 3);
      f.aim(Vec3.atCenterOf(lever));
      f.shift();
      ticks(f, 14);
      f.ck(!f.l.getBlockState(lever).getValue(BlockStateProperties.POWERED), "actual lever disabled");
      f.l.setBlock(lever, Blocks.AIR.defaultBlockState(), 3);

      ready(f, "revamp_paragon_estrelas");
      enemy.snapTo(f.at.add(0, 0, 6));
      f.fresh(enemy);
      hp = enemy.getHealth();
      f.aim(enemy.getEyePosition());
      f.cast();
      ticks(f, 45);
      f.ck(enemy.getHealth() < hp && enemy.hasEffect(MobEffects.WEAKNESS),
          "stellar projectile hits with weakness");
      ready(f, "revamp_paragon_estrelas");
      enemy.snapTo(f.at.add(0, 0, 6));
      f.fresh(enemy);
      // A wall three blocks south stands between the player and the zombie at z + 6, so the second
      // bolt must not change the zombie's health. The wall is removed right after.
      f.wall(f.base.south(3), true);
      hp = enemy.getHealth();
      f.aim(enemy.getEyePosition());
      f.cast();
      ticks(f, 45);
      f.near(enemy.getHealth(), hp, "wall intercepts stellar bolt");
      f.wall(f.base.south(3), false);
      ready(f, "revamp_paragon_gravidade");
      f.cast();
      ticks(f, 16);
      f.ck(p.hasEffect(MobEffects.SLOW_FALLING), "self gravity slow fall");

      ready(f, "revamp_abyss_atributos");
      // Exactly two traits must be reported, and a second call must return an equal list.
      f.ck(AbyssArts.traits(p.getUUID()).size() == 2, "exactly two stable lineage modes");
      List<String> one = AbyssArts.traits(p.getUUID());
      f.ck(one.equals(AbyssArts.traits(p.getUUID())), "lineage stable across calls");
      ready(f, "revamp_abyss_infiltracao");
      f.cast();
      f.near(p.getZ(), f.at.z + 3, "infiltration physical movement");
      ready(f, "revamp_abyss_linguagem");
      enemy.snapTo(f.at.add(0, 0, 6));
      f.fresh(enemy);
      f.aim(enemy.getEyePosition());
      f.cast();
      select(f, "slow_word");
      // The player turns to yaw 90 after the word is selected, so the slowness must come from the
      // target captured at cast time rather than from the current gaze.
      p.setYRot(90);
      ticks(f, 16);
      f.ck(enemy.hasEffect(MobEffects.SLOWNESS), "captured word target survives looking away");
      ready(f, "revamp_abyss_repertorio");
      hand(f, Items.IRON_SWORD, 1);
      f.shift();
      enemy.snapTo(f.at.add(0, 0, 2));
      f.fresh(p);
      hp = p.getHealth();
      p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 10);
      // A 10-point hit with the parry ready must cost 6 HP, so the parry removes 4. The skill must
      // then no longer be active, so only one hit is parried.
      f.near(hp - p.getHealth(), 6.0, "one physical parry");
      f.ck(!FieldArts.active(p, "revamp_abyss_repertorio"), "parry consumed");
      ready(f, "revamp_abyss_forma");
      f.cast();
      ticks(f, 20);
      f.ck(FieldArts.active(p, "revamp_abyss_forma"), "devil form activated");
      before = f.sp();
      f.cast();
      // Casting an active form again must switch it off even under cooldown, and spirit must stay
      // at the value read just before.
      f.ck(!FieldArts.active(p, "revamp_abyss_forma"), "toggle off despite cooldown");
      f.near(f.sp(), before, "toggle off free");

      ready(f, "revamp_chained_frenesi");
      double speed = p.getAttributeValue(Attributes.ATTACK_SPEED);
      f.cast();
      f.ck(p.getAttributeValue(Attributes.ATTACK_SPEED) > speed, "frenzy modifies native attack speed");
      f.cast();
      // The attack speed after the second cast must equal the reading taken before the first, not
      // merely fall back below the boosted value.
      f.near(p.getAttributeValue(Attributes.ATTACK_SPEED), speed, "toggle restores exact attack speed");
      ready(f, "revamp_chained_temperanca");
      // Pressure set to 8 must read 4 after temperance and 40 ticks. RevampRuntime.cancel must
      // then leave it at 4.
      ChainedArts.pressure(p, 8);
      f.cast();
      ticks(f, 40);
      f.ck(ChainedArts.pressure(p) == 4, "temperance reduces pressure");
      RevampRuntime.cancel(p);
      f.ck(ChainedArts.pressure(p) == 4, "cancel cannot erase transformation pressure");
      ready(f, "revamp_chained_lupina");
      f.cast();
      ticks(f, 20);
      f.ck(PowerForms.remaining(p.getUUID()) > 0, "native werewolf visual lease");
      f.cast();
      f.ck(PowerForms.remaining(p.getUUID()) == 0, "wolf visual cleaned on exit");
      ready(f, "revamp_chained_servos");
      enemy.snapTo(f.at.add(0, 0, 4));
      enemy.setTarget(p);
      f.aim(enemy.getEyePosition());
      f.cast();
      ticks(f, 20);
      f.ck(enemy.getTarget() != p, "servant stops attacking owner");
      // After 421 more ticks the controlled zombie must still be alive, so the control lapses
      // without consuming the body.
      ticks(f, 421);
      f.ck(enemy.isAlive(), "temporary control preserves original body");

      ready(f, "revamp_chained_espectral");
      // A thin wall just one block south sits in the path; after 12 ticks the player must be past
      // z + 1.
      f.wall(f.base.south(1), true);
      f.cast();
      ticks(f, 12);
      f.ck(p.getZ() > f.at.z + 1, "spectral passage crosses actual thin wall");
      f.wall(f.base.south(1), false);
      ready(f, "revamp_chained_lamento");
      enemy.snapTo(f.at.add(0, 0, 3));
      f.fresh(enemy);
      hp = enemy.getHealth();
      f.aim(enemy.getEyePosition());
      f.cast();
      ticks(f, 12);
      f.ck(enemy.getHealth() < hp, "spectral touch deals damage");

      ready(f, "revamp_door_carga");
      BlockPos barrelPos = f.base.south(3);
      f.l.setBlock(barrelPos, Blocks.BARREL.defaultBlockState(), 3);
      BarrelBlockEntity barrel = (BarrelBlockEntity) f.l.getBlockEntity(barrelPos);
      // The barrel is tagged with the player's UUID as cargo owner and holds 17 diamonds in slot
      // 0. The shulker box is looked up by registry id and held in hand as the packaging target.
      barrel.getPersistentData().putString("lotm_cargo_owner", p.getUUID().toString());
      barrel.setItem(0, new ItemStack(Items.DIAMOND, 17));
      hand(f, BuiltInRegistries.ITEM.getValue(Identifier.parse("minecraft:blue_shulker_box")), 1);
      f.aim(Vec3.atCenterOf(barrelPos));
      f.shift();
      ticks(f, 20);
      f.ck(barrel.getItem(0).isEmpty(), "cargo removed from origin once");
      f.ck(p.getMainHandItem().get(DataComponents.CONTAINER) != null, "cargo packaged in actual shulker");
      f.l.setBlock(barrelPos, Blocks.AIR.defaultBlockState(), 3);

      ready(f, "revamp_white_tower_rituais");
      f.ground(f.base.south(2).below());
      f.cast();
      select(f, "fire_ward");
      ticks(f, 100);
      f.ck(p.hasEffect(MobEffects.FIRE_RESISTANCE), "fire ward protects in-world player");
      f.ck(ArcaneGeometry.count(p, Items.BLAZE_POWDER) == 0, "ward supplies its catalyst with an empty inventory");
      // clear, unlike the earlier cancel, must release every sustained field and preparation.
      RevampRuntime.clear(p);
      f.ck(!FieldArts.sustained(p), "full cleanup releases all fields and preparations");

      ready(f, "revamp_mother_vigor");
      // Crouching with an empty hand, a 10-point mob hit must cost 8 HP.
      p.setShiftKeyDown(true);
      enemy.snapTo(f.at.add(0, 0, 2));
      f.fresh(p);
      hp = p.getHealth();
      p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 10);
      f.near(hp - p.getHealth(), 8.0, "empty-handed crouching guard mitigates native attack");
      f.ck(p.getMainHandItem().isEmpty(), "guard needs no tool");
      ready(f, "revamp_mother_clima");
      before = f.sp();
      // With 100 frozen ticks set, 40 ticks later frost must have dropped. No preparation may be
      // pending and no spirit spent, showing the passive acts unprompted.
      p.setTicksFrozen(100);
      ticks(f, 40);
      f.ck(p.getTicksFrozen() < 100 && !FieldArts.busy(p), "weather awareness passively resists freezing");
      f.near(f.sp(), before, "weather awareness is free");
      ready(f, "revamp_mother_jardim");
      enemy.snapTo(f.at.add(0, 0, 4));
      f.fresh(enemy);
      hp = enemy.getHealth();
      f.ground(f.base.south(3).below());
      f.cast();
      ticks(f, 121);
      f.ck(enemy.getHealth() < hp && ArcaneGeometry.count(p, Items.SWEET_BERRIES) == 0,
          "garden grows a damaging field without physical seeds");
      ready(f, "revamp_mother_estudo");
      // One unit is earned through MotherUsabilitySmoke before adaptation is bound. The next
      // adaptation cast must then cost 0.75 of its declared cost.
      MotherUsabilitySmoke.earn(f, 1);
      f.bind("revamp_mother_adaptacao");
      before = f.sp();
      f.cast();
      select(f, "filter");
      f.near(f.sp(), before - RevampModules.get("revamp_mother_adaptacao").cost()
          * 0.75, "study grants one adaptation discount");
      p.addEffect(new MobEffectInstance(MobEffects.POISON, 100));
      ticks(f, 20);
      f.ck(!p.hasEffect(MobEffects.POISON), "studied adaptation filters real poison");
      ready(f, "revamp_mother_carvalho");
      f.cast();
      select(f, "guardian");
      // Golems are counted within 8 blocks and only when tagged lotm_field_temporary, so unrelated
      // golems do not count.
      List<IronGolem> guards = f.l.getEntitiesOfClass(IronGolem.class,
          p.getBoundingBox().inflate(8), e -> e.getPersistentData().getBooleanOr("lotm_field_temporary", false));
      f.ck(guards.size() == 1, "one physical guardian");
      RevampRuntime.clear(p);
      f.ck(guards.getFirst().isRemoved(), "guardian is discarded on cancellation");

      ready(f, "revamp_paragon_arqueologia");
      BlockPos ruin = f.base.south(3).below();
      f.ground(ruin);
      ticks(f, 20);
      // Standing over the ruin for 20 ticks must store that block's packed position in
      // lotm_paragon_return; 0 means nothing was recorded.
      f.ck(p.getPersistentData().getLongOr("lotm_paragon_return", 0L) == ruin.asLong(),
          "archaeology records actual observed block");
      ready(f, "revamp_paragon_avaliacao");
      hand(f, Items.IRON_SWORD, 1);
      ticks(f, 20);
      // For the held, evaluated sword a base strain of 2.0 must come back as 1.5.
      f.near(ParagonArts.strain(p, p.getMainHandItem(), 2.0), 1.5, "evaluated item has reduced handling strain");
      ready(f, "revamp_paragon_expedicao");
      f.ground(f.base.south(2).below());
      f.cast();
      ticks(f, 40);
      f.fresh(p);
      hp = p.getHealth();
      p.hurtServer(f.l, f.l.damageSources().fall(), 10);
      // A 10-point fall must cost 2 HP, the rope taking 8.
      f.near(hp - p.getHealth(), 2.0, "rope absorbs eight actual fall HP once");
      ready(f, "revamp_paragon_instrumento");
      hand(f, Items.IRON_SWORD, 1);
      f.cast();
      enemy.snapTo(f.at.add(0, 0, 2));
      f.fresh(enemy);
      hp = enemy.getHealth();
      enemy.hurtServer(f.l, f.l.damageSources().playerAttack(p), 4);
      // A 4-point player attack must take 8 HP from the zombie, the calibration adding 4. The
      // charge must then be inactive.
      f.near(hp - enemy.getHealth(), 8.0, "calibration adds four physical HP");
      f.ck(!FieldArts.active(p, "revamp_paragon_instrumento"), "precision charge consumed once");
      ready(f, "revamp_paragon_isolamento");
      f.ground(f.base.south(2).below());
      f.cast();
      ticks(f, 80);
      f.fresh(p);
      hp = p.getHealth();
      // Scripted damage of 5 tagged as revamp_paragon_estrelas, dealt by the player to itself,
      // must leave health unchanged inside the ward.
      PowerDamage.hurt(p, "revamp_paragon_estrelas", p, 5);
      f.near(p.getHealth(), hp, "isolation blocks bounded scripted damage inside ward");
      ready(f, "revamp_paragon_dispositivos");
      f.ground(f.base.south(2).below());
      f.cast();
      // The turret must be active while the inventory stays empty, so its crossbow and ammunition
      // do not land in the player's inventory.
      f.ck(FieldArts.active(p, "revamp_paragon_dispositivos") && p.getInventory().isEmpty(),
          "turret supplies ephemeral crossbow and ammunition");
      before = f.sp();
      f.cast();
      f.ck(!FieldArts.active(p, "revamp_paragon_dispositivos"), "turret dismissible during cooldown");
      f.near(f.sp(), before, "dismissal free");
      ready(f, "revamp_paragon_astronomia");
      before = f.sp();
      // A stone block three above base acts as the roof; UPDATE_CLIENTS places it without
      // neighbour updates.
      f.l.setBlock(f.base.above(3), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
      ticks(f, 40);
      f.ck(p.getPersistentData().getLongOr("lotm_anti_divination_until", 0L) > f.l.getGameTime(),
          "passive astronomy conceals under an opaque roof");
      f.near(f.sp(), before, "passive astronomy is free");
      // Saving a sun sequence 9 state removes the astronomy pathway; within 41 ticks the
      // concealment deadline must no longer lie ahead of game time.
      PlayerService.save(p, CharacterState.adminSequence("sun", 9));
      ticks(f, 41);
      f.ck(p.getPersistentData().getLongOr("lotm_anti_divination_until", 0L) <= f.l.getGameTime(),
          "changed pathway expires passive lease without leaks");
      f.l.setBlock(f.base.above(3), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

      ready(f, "revamp_chained_cadaver");
      f.cast();
      enemy.snapTo(f.at.add(0, 0, 2));
      f.fresh(p);
      hp = p.getHealth();
      p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 10);
      f.near(hp - p.getHealth(), 5.5, "corpse reduces physical damage");
      ready(f, "revamp_chained_regeneracao");
      p.setHealth(p.getMaxHealth() - 6.0F);
      hp = p.getHealth();
      ticks(f, 20);
      f.near(p.getHealth(), hp + 4.0F, "regeneration restores real HP while fed and out of combat");
      ready(f, "revamp_chained_ancora");
      ChainedArts.pressure(p, 8);
      f.ground(f.base.south(2).below());
      f.cast();
      ticks(f, 120);
      f.ck(ChainedArts.pressure(p) < 8, "anchor reduces pressure through nearby rest");
      f.ck(ArcaneGeometry.count(p, Items.AMETHYST_SHARD) == 0, "anchor focus requires no inventory catalyst");
      ready(f, "revamp_chained_geada");
      enemy.snapTo(f.at.add(0, 0, 6));
      // The zombie burns for 10 seconds before the frost cast, so the check can see the projectile
      // put the fire out as well as slow it.
      enemy.igniteForSeconds(10);
      f.fresh(enemy);
      hp = enemy.getHealth();
      f.aim(enemy.getEyePosition());
      f.cast();
      ticks(f, 40);
      f.ck(enemy.getHealth() < hp && !enemy.isOnFire() && enemy.hasEffect(MobEffects.SLOWNESS),
          "frost projectile hits extinguishes and slows");

      ready(f, "revamp_white_tower_preparo");
      // Here, unlike the fire ward above, one blaze powder is supplied. After 100 ticks the
      // diagram must still be active alongside fire resistance.
      give(f, Items.BLAZE_POWDER, 1);
      f.ground(f.base.south(2).below());
      f.cast();
      ticks(f, 100);
      f.ck(p.hasEffect(MobEffects.FIRE_RESISTANCE)
          && FieldArts.active(p, "revamp_white_tower_preparo"), "prepared diagram persists as protective focus");
      ready(f, "revamp_white_tower_sintese");
      enemy.snapTo(f.at.add(0, 0, 6));
      f.fresh(enemy);
      hp = enemy.getHealth();
      f.aim(enemy.getEyePosition());
      f.cast();
      select(f, "heat_line");
      ticks(f, 45);
      f.ck(enemy.getHealth() < hp && enemy.isOnFire(), "synthesized heat bolt really ignites target");

      ready(f, "revamp_visionary_sonho");
      enemy.snapTo(f.at.add(0, 0, 4));
      f.fresh(enemy);
      f.aim(enemy.getEyePosition());
      f.cast();
      ticks(f, 20);
      // After sonho the player must own a dream and stand in a level other than the fixture's.
      f.ck(DreamRealm.owned(p) && p.level() != f.l, "Visionary enters actual private dream dimension");
      LivingEntity avatar = DreamRealm.target(p);
      // The dream level around the avatar is kept loaded and visible for this block only;
      // alteration and waking are cast before it closes.
      try (SmokeLoadedArea loaded = new SmokeLoadedArea(p.level(), avatar.blockPosition())) {
        loaded.ensureVisible();
        f.bind("revamp_visionary_alterar");
        f.aim(avatar.getEyePosition());
        float dreamHp = avatar.getHealth();
        f.cast();
        ticks(f, 20);
        f.ck(avatar.getHealth() < dreamHp, "alteration changes actual dream body health");
        f.bind("revamp_visionary_despertar");
        before = f.sp();
        f.cast();
        f.ck(p.level() == f.l && !DreamRealm.owned(p), "waking returns original bodies");
        f.near(f.sp(), before, "owner waking costs nothing");
        // After waking, the real zombie must keep the damage dealt to its dream body and have a
        // recorded scene.
        f.ck(enemy.getHealth() < enemy.getMaxHealth() && !DreamRealm.scene(enemy).isEmpty(),
            "dream damage settled and real scene recorded");
      }
      ready(f, "revamp_error_sonho");
      enemy.snapTo(f.at.add(0, 0, 4));
      // Bed head at four blocks south and foot at five are set with flag 2. The zombie then sleeps
      // at the head.
      f.l.setBlock(f.base.south(4), Blocks.BED.red().defaultBlockState()
          .setValue(BedBlock.PART, BedPart.HEAD), 2);
      f.l.setBlock(f.base.south(5), Blocks.BED.red().defaultBlockState(), 2);
      f.ck(enemy.startSleeping(f.base.south(4)), "native bed permits sleep");
      f.aim(enemy.getEyePosition());
      f.ck(enemy.isSleeping() && !DreamRealm.scene(enemy).isEmpty(), "theft source is asleep with real scene");
      // The sleeper must be what a 12-block look ray from the player selects, since the theft is
      // aimed by gaze.
      f.ck(RevampSupport.looked(p, 12) == enemy, "sleeping source selected by ray");
      f.cast();
      f.ck(FieldArts.busy(p), "dream theft prepares from eligible sleeper");
      ticks(f, 20);
      f.ck(DreamRealm.scene(enemy).isEmpty(), "theft hides actual recorded scene temporarily");
      enemy.stopSleeping();
      f.l.setBlock(f.base.south(4), Blocks.AIR.defaultBlockState(), 2);
      f.l.setBlock(f.base.south(5), Blocks.AIR.defaultBlockState(), 2);

      ready(f, "revamp_fool_marionete");
      WildBeyonderEntity host = WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
      // A sun sequence 9 wild Beyonder at half health is registered with the fixture's actors. It
      // stays in the world and is reused at the end as an ordinary attack target.
      host.configure("sun", 9, 0, false);
      host.snapTo(f.at.add(0, 0, 4));
      host.setHealth(host.getMaxHealth() * 0.5F);
      f.l.addFreshEntity(host);
      f.actors.add(host);
      f.area.ensureVisible();
      f.aim(host.getEyePosition());
      f.cast();
      ticks(f, 60);
      f.ck(InfectedArchive.get(server).find(host.getUUID()) != null, "marionette module persists claim on original Beyonder");
      ready(f, "revamp_error_conhecimento");
      WildBeyonderEntity wild = WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
      wild.configure("red_priest", 7, 0, false);
      wild.snapTo(f.at.add(0, 0, 4));
      f.l.addFreshEntity(wild);
      f.actors.add(wild);
      f.area.ensureVisible();
      BeyonderActors.provoke(wild, p);
      // Up to 80 steps advance only the clock by one tick and run WildBeyonderPowers.tick
      // directly, stopping once the NPC records a cast id in lotm_wild_power_cast.
      for (int i = 0; i < 80 && wild.getPersistentData().getStringOr("lotm_wild_power_cast", "").isEmpty(); i++) {
        f.clock.setGameTime(f.clock.getGameTime() + 1L);
        WildBeyonderPowers.tick(wild);
      }
      String stolen = wild.getPersistentData().getStringOr("lotm_wild_power_cast", "");
      f.ck(!stolen.isEmpty(), "NPC begins real native technique");
      f.aim(wild.getEyePosition());
      f.cast();
      ticks(f, 10);
      f.ck(wild.getPersistentData().getStringOr("lotm_wild_power_cast", "").isEmpty()
          && FieldArts.active(p, "revamp_error_conhecimento"), "knowledge interrupts real NPC cast and retains countermeasure");
      f.fresh(p);
      hp = p.getHealth();
      // The hit is wrapped in PowerDamage.tagged with the stolen power id, so it counts as that
      // technique. 10 points must arrive as 8, after which the countermeasure must be gone.
      PowerDamage.tagged(stolen, () -> p.hurtServer(f.l, f.l.damageSources().mobAttack(wild), 10));
      f.near(hp - p.getHealth(), 8.0, "stolen knowledge weakens matching real hit");
      f.ck(!FieldArts.active(p, "revamp_error_conhecimento"), "stolen countermeasure consumed once");
      ready(f, "revamp_abyss_padrao");
      enemy.snapTo(f.at.add(0, 0, 3));
      f.aim(enemy.getEyePosition());
      f.cast();
      f.ck(FieldArts.active(p, "revamp_abyss_padrao"), "pattern targets directly without waiting for attacks");
      f.fresh(enemy);
      hp = enemy.getHealth();
      enemy.hurtServer(f.l, f.l.damageSources().playerAttack(p), 4);
      // With the pattern active, a 4-point player attack must remove 6 HP from the zombie.
      f.near(hp - enemy.getHealth(), 6.0, "pattern intercept adds actual finite physical damage");
      ready(f, "revamp_abyss_emocao");
      enemy.snapTo(f.at.add(0, 0, 3));
      f.aim(enemy.getEyePosition());
      f.cast();
      // emocao is cast first, then semente bound and cast. A 1-point mob hit on the player
      // followed by two ticks must burst 7 HP on the zombie.
      f.bind("revamp_abyss_semente");
      f.cast();
      f.fresh(enemy);
      hp = enemy.getHealth();
      f.fresh(p);
      p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 1.0F);
      ticks(f, 2);
      f.near(hp - enemy.getHealth(), 7.0, "direct seed bursts exactly once on first subsequent attack");
      ready(f, "revamp_abyss_ritual");
      enemy.snapTo(f.at.add(0, 0, 3));
      f.fresh(p);
      // The zombie hits the player first, so it is the recent attacker the passive pursuit must
      // highlight within 20 ticks, with spirit unchanged.
      p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 1.0F);
      before = f.sp();
      ticks(f, 20);
      f.ck(enemy.hasEffect(MobEffects.GLOWING)
          && ArcaneGeometry.count(p, Items.BONE) == 0, "passive pursuit highlights real recent attacker without catalyst");
      f.near(f.sp(), before, "passive pursuit is free");
      ready(f, "revamp_abyss_forma");
      f.cast();
      f.fresh(p);
      // A 2-point hit during preparation must leave it pending; 20 ticks later the form must be
      // active.
      p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 2.0F);
      f.ck(FieldArts.busy(p), "cold composure keeps preparation through one minor hit");
      ticks(f, 20);
      f.ck(FieldArts.active(p, "revamp_abyss_forma"), "composed preparation completes");
      ready(f, "revamp_abyss_chama");
      enemy.snapTo(f.at.add(0, 0, 6));
      f.fresh(enemy);
      hp = enemy.getHealth();
      f.aim(enemy.getEyePosition());
      f.cast();
      ticks(f, 45);
      f.ck(enemy.getHealth() < hp, "sulfur projectile has actual impact");
      ready(f, "revamp_chained_ferramentas");
      // The zombie stands 2.5 blocks south; a smaller z after the cast shows it was pulled toward
      // the player.
      enemy.snapTo(f.at.add(0, 0, 2.5));
      f.aim(enemy.getEyePosition());
      double z = enemy.getZ();
      f.cast();
      f.ck(enemy.getZ() < z && ArcaneGeometry.count(p, Items.STRING) == 0,
          "conjured lasso physically pulls enemy without string");
      ready(f, "revamp_chained_possessao");
      enemy.snapTo(f.at.add(0, 0, 4));
      f.aim(enemy.getEyePosition());
      f.cast();
      f.ck(SpiritSession.entered(p), "possession uses real spiritual session");
      SpiritSession.exit(p);
      f.ck(!SpiritSession.entered(p), "possession exits cleanly");
      ready(f, "revamp_chained_reflexos");
      // Glass blocks four south and four east serve as the paired mirrors. The first is marked
      // with a shifted use, the second targeted by the cast, and both are cleared afterwards.
      BlockPos mirror1 = f.base.south(4);
      BlockPos mirror2 = f.base.east(4);
      f.l.setBlock(mirror1, Blocks.GLASS.defaultBlockState(), 3);
      f.l.setBlock(mirror2, Blocks.GLASS.defaultBlockState(), 3);
      f.aim(Vec3.atCenterOf(mirror1));
      f.shift();
      f.aim(Vec3.atCenterOf(mirror2));
      f.cast();
      ticks(f, 12);
      f.ck(p.position().distanceToSqr(f.at) > 1.0, "paired physical mirrors move player to safe exit");
      f.l.setBlock(mirror1, Blocks.AIR.defaultBlockState(), 3);
      f.l.setBlock(mirror2, Blocks.AIR.defaultBlockState(), 3);
      // A creeper without AI and with base max health raised to 100 is used as the target, since
      // zombies are undead and unaffected by poison.
      Creeper living = EntityTypes.CREEPER.create(f.l, EntitySpawnReason.EVENT);
      living.setNoAi(true);
      living.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
      f.l.addFreshEntity(living);
      f.actors.add(living);
      f.area.ensureVisible();
      ready(f, "revamp_mother_toxina");
      living.snapTo(f.at.add(0, 0, 6));
      f.fresh(living);
      f.aim(living.getEyePosition());
      f.cast();
      ticks(f, 40);
      f.ck(living.hasEffect(MobEffects.POISON)
          && ArcaneGeometry.count(p, Items.SPIDER_EYE) == 0,
          "toxin projectile poisons susceptible target without a reagent");
      ready(f, "revamp_chained_veneno");
      living.removeAllEffects();
      living.snapTo(f.at.add(0, 0, 2));
      f.fresh(living);
      // The wolf form is entered through lupina and held 20 ticks before veneno is bound and cast.
      // Two 1-point player attacks must then poison the creeper.
      f.bind("revamp_chained_lupina");
      f.cast();
      ticks(f, 20);
      f.bind("revamp_chained_veneno");
      f.cast();
      for (int i = 0; i < 2; i++) {
        f.fresh(living);
        living.hurtServer(f.l, f.l.damageSources().playerAttack(p), 1.0F);
      }
      f.ck(living.hasEffect(MobEffects.POISON), "lineage venom activates on real wolf contacts");
      // Runtime is cleared and the player saved as a new character. A 4-point attack on the host
      // must still lower its health, so plain hits pass without skill handling.
      RevampRuntime.clear(p);
      PlayerService.save(p, CharacterState.newState());
      host.snapTo(f.at.add(0, 0, 2));
      f.fresh(host);
      hp = host.getHealth();
      host.hurtServer(f.l, f.l.damageSources().playerAttack(p), 4);
      f.ck(host.getHealth() < hp, "non-Beyonder ordinary attack does not enter unavailable skill handlers");
      // Only non-passive modules are checked. Binding is done on page 2, slot 8, and index 26
      // equals 2 × 9 + 8, so a JSON round trip must keep the id at that flat slot.
      for (String id : all) {
        RevampModules.Definition d = RevampModules.get(id);
        if (d.design().kind().equals("passiva")) {
          continue;
        }
        CharacterState c = CharacterState.adminSequence(d.design().pathway(), d.sequence());
        f.ck(c.bind(2, 8, id).allowed(), "third-page binding " + id);
        f.ck(CharacterState.fromJson(c.toJson()).bindings().get(26).equals(id),
            "save/reload binding " + id);
      }
      // The sub-proof counts are added to this fixture's count before reporting, so the value run
      // returns covers them all.
      f.checks += dreamTraversalProof(server);
      f.checks += learnedCounterProof(server);
      f.checks += AbyssBloodlineSmoke.run(server);
      f.checks += SupportUsabilitySmoke.run(server);
      f.report("final-skills", 70);
      return f.checks;
    }
  }

  /**
   * Checks traversal twice. Outside a dream, a plain cast must cost exactly the declared price and
   * move the player more than four blocks south. Inside a dream started on one zombie, it must
   * locate a second, sleeping zombie eight blocks east and end the dream. The player must arrive
   * one block east of the sleeper, and both zombies plus the sleep state must remain.
   */
  private static int dreamTraversalProof(MinecraftServer server) throws Exception {
    try (SeaFixture f = new SeaFixture(server, 29280)) {
      ready(f, "revamp_visionary_travessia");
      double before = f.sp();
      f.cast();
      f.near(f.sp(), before - RevampModules.get("revamp_visionary_travessia").cost(),
          "waking traversal pays its real displacement cost");
      f.ck(f.p.getZ() > f.at.z + 4, "waking traversal has actual movement");

      ready(f, "revamp_visionary_travessia");
      Zombie enemy = f.zombie(0, 4);
      Zombie sleeper = f.zombie(8, 4);
      BlockPos head = f.base.east(8).south(4);
      BlockPos foot = head.south();
      f.l.setBlock(head, Blocks.BED.red().defaultBlockState()
          .setValue(BedBlock.PART, BedPart.HEAD), 2);
      f.l.setBlock(foot, Blocks.BED.red().defaultBlockState(), 2);
      f.ck(sleeper.startSleeping(head), "third native mob sleeps in an actual bed");
      // The destination is fixed before the dream begins, one block east of the sleeper, so the
      // arrival check compares against the real-world spot.
      Vec3 destination = sleeper.position().add(1, 0, 0);
      UUID sleeperId = sleeper.getUUID();
      f.ticks(11);

      f.bind("revamp_visionary_sonho");
      f.aim(enemy.getEyePosition());
      f.cast();
      ticks(f, 20);
      f.ck(DreamRealm.owned(f.p) && f.p.level() != f.l, "traversal starts in an actual private dream");
      LivingEntity avatar = DreamRealm.target(f.p);
      try (SmokeLoadedArea loaded = new SmokeLoadedArea(f.p.level(), avatar.blockPosition())) {
        loaded.ensureVisible();
        f.ck(DreamRealm.nearbySleeper(f.p) == sleeper,
            "traversal discovers the third sleeper in the source dimension");
        f.bind("revamp_visionary_travessia");
        before = f.sp();
        f.cast();
        f.ck(f.p.level() == f.l && !DreamRealm.owned(f.p),
            "traversal closes dream and restores source dimension");
        // The distance must be zero, so the player lands exactly on the computed spot.
        f.near(f.p.position().distanceTo(destination), 0.0,
            "traversal arrives beside the actual sleeper");
        f.near(f.sp(), before - RevampModules.get("revamp_visionary_travessia").cost(),
            "traversal charges its declared cost once");
        f.ck(sleeper.isSleeping() && sleeper.getUUID().equals(sleeperId) && enemy.isAlive(),
            "traversal preserves both original mobs and the sleeper");
        // The avatar must be removed and the first zombie no longer in any dream.
        f.ck(avatar.isRemoved() && !DreamRealm.active(enemy),
            "traversal releases temporary avatar and participant ownership");
      }
      sleeper.stopSleeping();
      f.l.setBlock(head, Blocks.AIR.defaultBlockState(), 2);
      f.l.setBlock(foot, Blocks.AIR.defaultBlockState(), 2);
      return f.checks;
    }
  }

  /**
   * Snaps the NPC back to four blocks south every step, so moves it makes do not carry it out of
   * range. The world is then ticked once and its powers once.
   */
  private static void npcTick(SeaFixture f, WildBeyonderEntity source) {
    source.snapTo(f.at.add(0, 0, 4));
    f.ticks(1);
    WildBeyonderPowers.tick(source);
  }

  /**
   * Sets the player as target, provokes the NPC, then steps it up to 600 times until the cast it
   * records equals COUNTER_SOURCE. The check after the loop fails if that never happens.
   */
  private static void awaitCounterSource(SeaFixture f, WildBeyonderEntity source) {
    source.setTarget(f.p);
    BeyonderActors.provoke(source, f.p);
    for (int i = 0; i < 600 && !source.getPersistentData().getStringOr("lotm_wild_power_cast", "")
        .equals(COUNTER_SOURCE); i++) {
      npcTick(f, source);
    }
    f.ck(source.getPersistentData().getStringOr("lotm_wild_power_cast", "")
            .equals(COUNTER_SOURCE),
        "native NPC begins the actually learnable source spell");
  }

  /**
   * Lets the already started cast run for up to 80 steps, stopping on the first health loss. The
   * returned value is the HP lost to that one hit.
   */
  private static float finishCounterSource(SeaFixture f, WildBeyonderEntity source) {
    f.fresh(f.p);
    float before = f.p.getHealth();
    for (int i = 0; i < 80 && f.p.getHealth() == before; i++) {
      npcTick(f, source);
    }
    f.ck(f.p.getHealth() < before, "native NPC projectile inflicts actual health damage");
    return before - f.p.getHealth();
  }

  /**
   * Runs one chain of checks on shared state, in order. An unlearned lesson gives the general "*"
   * countermeasure, and an unlearned counter interrupts the NPC. An uncountered cast yields the
   * baseline damage and evidence, and study then confirms the spell. The lesson, shared with an
   * ally, must reduce matching hits once each. Finally a studied counter must interrupt without a
   * late hit or a second debit.
   */
  private static int learnedCounterProof(MinecraftServer server) throws Exception {
    try (SeaFixture f = new SeaFixture(server, 29344)) {
      ready(f, "revamp_white_tower_contrafeitico");
      f.bind("revamp_white_tower_ensinar");
      double before = f.sp();
      f.cast();
      f.near(f.sp(), before - RevampModules.get("revamp_white_tower_ensinar").cost(),
          "general lesson works without learned evidence");
      f.ck(f.p.getPersistentData().getStringOr("lotm_shared_countermeasure", "")
              .equals("*"),
          "unlearned lesson is a general countermeasure");
      // The general lesson is removed by hand so it cannot affect the damage measured later.
      f.p.getPersistentData().remove("lotm_shared_countermeasure");
      f.ticks(11);
      WildBeyonderEntity source = WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
      f.ck(source != null, "native counter source created");
      source.configure("hanged_man", 9, 0, false);
      source.snapTo(f.at.add(0, 0, 4));
      f.l.addFreshEntity(source);
      f.actors.add(source);
      f.area.ensureVisible();
      f.bind("revamp_white_tower_contrafeitico");
      awaitCounterSource(f, source);
      f.aim(source.getEyePosition());
      before = f.sp();
      f.cast();
      f.near(f.sp(), before - RevampModules.get("revamp_white_tower_contrafeitico").cost(),
          "counter works against unstudied spell");
      f.ck(source.getPersistentData().getStringOr("lotm_wild_power_cast", "").isEmpty(),
          "unlearned counter interrupts real cast");
      // Waiting the counter's cooldown plus 100 ticks lets the next cycle start clear of recovery.
      f.ticks(RevampModules.get("revamp_white_tower_contrafeitico").cooldown() + 100);

      awaitCounterSource(f, source);
      float ordinaryDamage = finishCounterSource(f, source);
      // Evidence is keyed as the NPC's UUID, a slash, then the power id.
      String evidenceKey = source.getUUID() + "/" + COUNTER_SOURCE;
      LearnedImitation.Evidence evidence = LearnedImitation.read(f.p).value().evidence.get(evidenceKey);
      // A watched and received cast must count at least once in seen and received while studied
      // stays 0.
      f.ck(evidence != null && evidence.seen >= 1 && evidence.received >= 1
              && evidence.studied == 0,
          "native manifestation and damage produce separate genuine evidence receipts");
      f.ticks(11);
      f.bind("revamp_white_tower_analisar");
      f.aim(source.getEyePosition());
      f.cast();
      // The menu option chosen is the evidence key itself; 100 bolt-aware ticks must finish the
      // study.
      select(f, evidenceKey);
      ticks(f, 100);
      f.ck(LearnedImitation.confirmed(f.p).contains(COUNTER_SOURCE),
          "actual study completes through the player menu and runtime ticks");
      // After clear, the read must still show studied at 100, so the finished study is kept in
      // stored data.
      LearnedImitation.clear(f.p);
      f.ck(LearnedImitation.read(f.p).value().evidence.get(evidenceKey).studied == 100,
          "completed lesson survives archive reload without transient study state");

      // A second probe player two blocks east with a new character and zero armour makes the
      // ally's damage checks exact.
      SeaFixture.Probe ally = new SeaFixture.Probe(f.l, "LessonAlly");
      ally.snapTo(f.at.add(2, 0, 0));
      f.l.addNewPlayer(ally);
      f.actors.add(ally);
      PlayerService.save(ally, CharacterState.newState());
      ally.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
      f.fresh(ally);
      f.area.ensureVisible();
      f.ck(FieldArts.ally(f.p, ally), "nearby consenting player is eligible for field lesson");
      f.bind("revamp_white_tower_ensinar");
      before = f.sp();
      f.cast();
      f.near(f.sp(), before - RevampModules.get("revamp_white_tower_ensinar").cost(),
          "lesson spends declared cost through hotbar");
      f.ck(COUNTER_SOURCE.equals(
              ally.getPersistentData().getStringOr("lotm_shared_countermeasure", "")),
          "lesson is shared with the actual nearby ally");
      // The lease must end exactly 400 ticks, twenty seconds, after the cast.
      f.ck(ally.getPersistentData().getLongOr("lotm_shared_countermeasure_until", 0L)
              == f.l.getGameTime() + 400L,
          "lesson has a bounded twenty-second lease");
      awaitCounterSource(f, source);
      float mitigated = finishCounterSource(f, source);
      // Expected damage is ordinaryDamage × 0.80 × 0.70 = 0.56 × ordinaryDamage; a 5.0 baseline
      // would give 2.8.
      f.near(mitigated, ordinaryDamage * 0.80 * 0.70,
          "learned lesson and innate Reader adaptation compose as twenty and thirty percent reductions");
      f.ck(f.p.getPersistentData().getStringOr("lotm_shared_countermeasure", "").isEmpty(),
          "owner lesson is consumed by its first matching actual hit");
      float allyBefore = ally.getHealth();
      PowerDamage.tagged(COUNTER_SOURCE,
          () -> ally.hurtServer(f.l, f.l.damageSources().mobAttack(source), 4.0F));
      // A 4-point hit tagged with COUNTER_SOURCE must cost the ally 3.2, 80% of 4. The identical
      // second hit below must cost the full 4.0.
      f.near(allyBefore - ally.getHealth(), 3.2,
          "shared ally lesson reduces matching native damage event");
      f.fresh(ally);
      allyBefore = ally.getHealth();
      PowerDamage.tagged(COUNTER_SOURCE,
          () -> ally.hurtServer(f.l, f.l.damageSources().mobAttack(source), 4.0F));
      f.near(allyBefore - ally.getHealth(), 4.0,
          "consumed ally lesson cannot reduce a second hit");

      f.bind("revamp_white_tower_contrafeitico");
      awaitCounterSource(f, source);
      f.fresh(f.p);
      f.aim(source.getEyePosition());
      before = f.sp();
      f.cast();
      f.near(f.sp(), before - RevampModules.get("revamp_white_tower_contrafeitico").cost(),
          "studied counter spends declared cost once");
      f.ck(source.getPersistentData().getStringOr("lotm_wild_power_cast", "").isEmpty(),
          "studied counter interrupts the NPC production cast");
      // The NPC's next-power time must be at least 40 ticks ahead after the interruption.
      f.ck(source.getPersistentData().getLongOr("lotm_wild_power_next", 0L)
          >= f.l.getGameTime() + 40L, "counter leaves the ordinary bounded interruption recovery");
      float hp = f.p.getHealth();
      // Fifteen NPC steps follow, during which health and spirit must stay put and the confirmed
      // spell must remain.
      for (int i = 0; i < 15; i++) {
        npcTick(f, source);
      }
      f.near(f.p.getHealth(), hp, "interrupted projectile never resolves a late hit");
      f.near(f.sp(), before - RevampModules.get("revamp_white_tower_contrafeitico").cost(),
          "counter has no repeated debit during recovery");
      f.ck(LearnedImitation.confirmed(f.p).contains(COUNTER_SOURCE),
          "counter does not consume durable learned knowledge");
      return f.checks;
    }
  }
}
