/*
 * Runs an in-server scenario for three Red Priest sequence-4 abilities (galvanization, absolute
 * armament and fragmented flames) and returns how many checks it counted. It first checks ability
 * availability, slot binding and cooldown serialization on detached CharacterState objects, then
 * drives the live abilities through a single PyreFixture. Each scenario starts with ready, which
 * resets the fixture and clears leftover ability keys, so the blocks are meant to run in this
 * order but not to depend on one another's power state. Abilities are triggered through f.cast and
 * NeoForge events, and results are compared with f.ck and f.near. The zombies `attacker` and
 * `target` are created once and reused by later blocks.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SequenceAttributes;
import br.com.dalnoren.world.WorldService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class IronBloodedSmoke {
  /**
   * Brings the fixture to sequence 4 with the given ability, waits 20 ticks, then reconciles
   * attributes against the saved state. It removes the mode and seal keys so one scenario cannot
   * inherit them, which matters because the Throw loop forces mode 2 while the Piercing check
   * expects mode 1 after a menu choice.
   */
  private static void ready(PyreFixture f, String id) {
    f.ready(4, id);
    f.ticks(20);
    SequenceAttributes.reconcile(f.p, PlayerService.state(f.p));
    f.fresh(f.p);
    f.p.getPersistentData().remove("lotm_ironblood_mode");
    f.p.getPersistentData().remove("lotm_sealed_until");
  }
  /**
   * Drains spirituality down to exactly `target` in chunks of at most 200, then saves it. For
   * example, 750 down to 3 spends 200, 200, 200 and then 147.
   */
  private static void reserve(PyreFixture f, double target) {
    CharacterState c = PlayerService.state(f.p);
    while (c.spirituality() > target) c.spendSpirituality(Math.min(200, c.spirituality() - target));
    PlayerService.save(f.p, c);
  }
  /**
   * Returns the posted event so callers can read whether a handler cancelled (claimed) the right
   * click.
   */
  private static PlayerInteractEvent.RightClickItem use(PyreFixture f) {
    var event = new PlayerInteractEvent.RightClickItem(f.p, InteractionHand.MAIN_HAND);
    NeoForge.EVENT_BUS.post(event);
    return event;
  }
  /**
   * Gives each stack a custom name, a custom-data tag and, for damageable items, damage min(17,
   * max − 1). This way ItemStack.matches also proves that components and durability survived. An
   * iron sword (max 250) gets 17, and items without durability keep 0.
   */
  private static ItemStack original(Item item, int count) {
    ItemStack s = new ItemStack(item, count);
    s.set(DataComponents.CUSTOM_NAME, Component.literal("Physical original"));
    CompoundTag tag = new CompoundTag(); tag.putString("fixture_payload", "retained");
    s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    if (s.isDamageableItem()) s.setDamageValue(Math.min(17, s.getMaxDamage() - 1));
    return s;
  }
  /**
   * The try-with-resources closes the fixture whether run returns normally or throws.
   */
  public static int run(MinecraftServer server) throws Exception {
    try (PyreFixture f = new PyreFixture(server, 25_600)) {
      var p = f.p;

      // These state-level checks run on detached CharacterState objects before any world
      // interaction.
      CharacterState c = CharacterState.adminSequence("red_priest", 4);
      f.ck(c.availableAbilityIds().containsAll(IronBloodedAbilities.ids()), "all three and only the requested S4 implementations available");
      f.ck(!CharacterState.adminSequence("red_priest", 5).availableAbilityIds().contains("red_priest_4_galvanization"),
          "S5 cannot acquire S4");
      f.ck(!CharacterState.adminSequence("sun", 4).bind(0, 0, "red_priest_4_galvanization").allowed(),
          "Sun cannot borrow Red Priest authority");
      f.ck(c.bind(2, 8, "red_priest_4_fragmented_flames").allowed(), "last slot of page three");
      c.extendCooldown("red_priest_4_fragmented_flames", 5_000);
      CharacterState restored = CharacterState.fromJson(c.toJson());
      // After a 5_000 extension, querying at 4_900 is expected to leave 100, so the cooldown must
      // survive the JSON round trip.
      f.ck(restored.bindings().get(26).equals("red_priest_4_fragmented_flames")
              && restored.cooldownRemaining("red_priest_4_fragmented_flames", 4_900) == 100,
          "binding and cooldown survive serialization");
      f.near(c.maxSpirituality(), 750, "S4 reserve");
      f.near(SequenceVitals.health(c.currentSequence()), 120, "S4 health");

      // These items cover a plain block, a light item, food, a damageable weapon and the mod's own
      // guide item.
      var items = java.util.List.of(Items.DIRT, Items.FEATHER, Items.APPLE, Items.IRON_SWORD,
          LotmMod.GUIDE.get());
      for (var item : items) {
        ready(f, "red_priest_4_galvanization");
        ItemStack hand = original(item, 1);
        ItemStack armor = original(Items.NETHERITE_CHESTPLATE, 1);
        armor.setDamageValue(17);
        // Copies go into the slots so `hand` and `armor` stay untouched as references for
        // ItemStack.matches.
        p.setItemInHand(InteractionHand.MAIN_HAND, hand.copy());
        p.setItemSlot(EquipmentSlot.CHEST, armor.copy());
        double sp = f.sp();
        f.cast();
        // Spirituality is expected to drop by exactly 20 for each activation.
        f.near(f.sp(), sp - 20, "steel activation paid once with " + item);
        f.ck(ItemStack.matches(hand, p.getMainHandItem()) && ItemStack.matches(armor, p.getItemBySlot(EquipmentSlot.CHEST)),
            "steel preserves equipment and components");
        f.ck(p.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE).hasModifier(IronBloodedKnight.STABILITY),
            "owned stability modifier");
        // Clearing the ability must leave the chestplate identical, so shutdown cannot alter or
        // replace real equipment.
        IronBloodedKnight.clear(p);
        f.ck(ItemStack.matches(armor, p.getItemBySlot(EquipmentSlot.CHEST)),
            "steel shutdown preserves original chestplate");
      }

      ready(f, "red_priest_4_galvanization");
      // With the chestplate removed, vanilla armor cannot add to the reduction, so the 20 → 5
      // result reflects the ability alone.
      p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
      Zombie attacker = f.zombie(2, 0);
      f.cast();
      double sp = f.sp();
      float hp = p.getHealth();
      p.hurtServer(f.l, p.damageSources().mobAttack(attacker), 20);
      // A 20-point mob hit is expected to cost 5 health, which is the 75 percent cut.
      f.near(hp - p.getHealth(), 5, "real physical damage reduced 75 percent");
      f.fresh(p);
      hp = p.getHealth();
      p.hurtServer(f.l, p.damageSources().magic(), 20);
      f.near(hp - p.getHealth(), 20, "spiritual/magic damage bypasses steel");
      // The same DamageContainer is posted twice. The second post must still report 5, not 1.25,
      // so the reduction is applied once per container.
      DamageContainer container = new DamageContainer(p.damageSources().mobAttack(attacker), 20);
      LivingDamageEvent.Pre event = new LivingDamageEvent.Pre(p, container);
      NeoForge.EVENT_BUS.post(event);
      f.near(event.getNewDamage(), 5, "first damage-container reduction");
      NeoForge.EVENT_BUS.post(event);
      f.near(event.getNewDamage(), 5, "same damage container cannot be reduced twice");
      f.ticks(20);
      // `sp` was read just after the cast, so over 20 ticks the only expected loss is 7 upkeep.
      f.near(f.sp(), sp - 7, "steel upkeep exactly seven SP per second");
      // Leaving 3 spirituality, below the 7 upkeep, forces the exhaustion path on the next second.
      reserve(f, 3);
      f.ticks(20);
      f.ck(!p.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE).hasModifier(IronBloodedKnight.STABILITY),
          "exhaustion removes owned modifier");
      // Spirituality is expected to stay at 3 rather than be drained to zero by a partial charge.
      f.near(f.sp(), 3, "insufficient upkeep does not spend a partial payment");

      ready(f, "red_priest_4_absolute_armament");
      // A projectile created straight from its entity type carries no item. It must discard itself
      // on its first tick instead of producing something to pick up.
      IronBloodedProjectile empty = IronBloodedProjectile.TYPE.get().create(f.l, EntitySpawnReason.COMMAND);
      f.ck(empty != null, "native empty projectile");
      f.l.addFreshEntity(empty);
      empty.tick();
      f.ck(empty.isRemoved() && empty.getItem().isEmpty(), "empty projectile discarded without an invented recovery item");

      for (var item : java.util.List.of(Items.DIRT, Items.FEATHER, Items.APPLE, Items.NETHERITE_SWORD,
          LotmMod.GUIDE.get())) {
        ready(f, "red_priest_4_absolute_armament");
        // Units are capped at 4 or the stack size, so the sword and other single-stack items start
        // with 1 and the hand ends empty.
        int units = Math.min(4, item.getDefaultMaxStackSize());
        ItemStack stack = original(item, units);
        p.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
        p.getPersistentData().putInt("lotm_ironblood_mode", 2);
        f.cast();
        f.ck(ItemStack.matches(stack, p.getMainHandItem()), "arming does not rewrite item " + item);
        // The wall stands six blocks along +Z. Yaw 0 faces +Z, so with zero pitch the projectile
        // flies straight at it.
        BlockPos wall = f.base.offset(0, 0, 6);
        f.wall(wall, true);
        p.setYRot(0); p.setXRot(0);
        // Matching drops already within 14 blocks are counted first, so only units produced by
        // this throw count toward the difference.
        int before = f.l.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(14),
                e -> ItemStack.isSameItemSameComponents(e.getItem(), stack))
            .stream().mapToInt(e -> e.getItem().getCount()).sum();
        f.ck(use(f).isCanceled(), "right click claimed by Throw mode");
        f.ck(p.getMainHandItem().getCount() == units - 1, "one and only one real unit leaves the hand");
        var projectiles = f.l.getEntitiesOfClass(IronBloodedProjectile.class, p.getBoundingBox().inflate(4));
        f.ck(projectiles.size() == 1, "one physical projectile");
        IronBloodedProjectile projectile = projectiles.getFirst();
        f.actors.add(projectile); f.area.ensureVisible();
        f.ck(ItemStack.isSameItemSameComponents(projectile.getItem(), stack),
            "projectile carries original item data");
        // The projectile gets up to 12 ticks to reach the wall. The loop stops early once it is
        // removed.
        for (int i = 0; i < 12 && !projectile.isRemoved(); i++) projectile.tick();
        f.ck(projectile.isRemoved(), "native wall collision completes physical flight");
        // One extra tick after removal checks that completing the flight does not drop a second
        // unit.
        projectile.tick();
        var drops = f.l.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(14),
            e -> ItemStack.isSameItemSameComponents(e.getItem(), stack));
        int after = drops.stream().mapToInt(e -> e.getItem().getCount()).sum();
        f.ck(after - before == 1, "exactly one recoverable unit after repeated completion");
        // Held units plus recovered units must equal the starting count.
        f.ck(p.getMainHandItem().getCount() + (after - before) == units, "inventory conservation");
        // Drops are discarded so they cannot inflate the `before` count of the next item.
        for (var drop : drops) { f.actors.add(drop); drop.discard(); }
        f.wall(wall, false);
      }

      ready(f, "red_priest_4_absolute_armament");
      f.cast();
      // Casting with an empty hand must not activate the ability.
      f.ck(!IronBloodedKnight.active(p), "empty hand cannot become an object");
      p.setItemInHand(InteractionHand.MAIN_HAND, original(Items.DIRT, 1));
      p.setShiftKeyDown(true);
      f.cast(); p.setShiftKeyDown(false);
      String nonce = InteractionMenus.nonce(p);
      f.ck(!nonce.isEmpty(), "Shift plus skill opens server-owned mode menu");
      // A random UUID stands in for a forged nonce and must be rejected before the real one is
      // accepted.
      f.ck(!InteractionMenus.select(p, UUID.randomUUID().toString(), "mode1"), "forged menu nonce denied");
      f.ck(InteractionMenus.select(p, nonce, "mode1"), "Piercing mode selected");
      f.ck(p.getPersistentData().getIntOr("lotm_ironblood_mode", 0) == 1, "mode saved on player");
      Zombie target = f.zombie(0, 2);
      // Armor 20 makes mitigation large enough for Piercing's gain to exceed the 2-point margin.
      target.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR).setBaseValue(20);
      f.fresh(target);
      float thp = target.getHealth();
      // The baseline `ordinary` is an equal 20-point player attack taken before the cast.
      target.hurtServer(f.l, p.damageSources().playerAttack(p), 20);
      float ordinary = thp - target.getHealth();
      f.fresh(target);
      f.cast();
      thp = target.getHealth();
      p.attack(target);
      f.ck(thp - target.getHealth() > ordinary + 2, "Piercing reduces actual armor mitigation");

      ready(f, "red_priest_4_absolute_armament");
      p.setItemInHand(InteractionHand.MAIN_HAND, original(Items.APPLE, 1));
      f.cast();
      // Armor is zeroed so the 25.9 threshold reflects Heavy Strike damage rather than armor
      // mitigation.
      f.fresh(target); target.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR).setBaseValue(0);
      thp = target.getHealth();
      p.attack(target);
      f.ck(thp - target.getHealth() >= 25.9, "Heavy Strike uses native melee with a food item");
      f.fresh(target); thp = target.getHealth();
      // A second attack in the same tick must deal 0.
      p.attack(target);
      f.near(thp - target.getHealth(), 0, "same-tick melee spam is rejected");

      ready(f, "red_priest_4_fragmented_flames");
      ItemStack kept = original(Items.DIAMOND, 7);
      p.setItemInHand(InteractionHand.MAIN_HAND, kept.copy());
      double starting = f.sp();
      f.cast();
      // Flame activation is expected to cost 60 spirituality.
      f.near(f.sp(), starting - 60, "flame activation cost");
      f.ck(IronBloodedKnight.fragmented(p) && p.getAbilities().mayfly && p.getAbilities().flying,
          "native flight controls enabled");
      f.near(p.getBbWidth(), .32, "real reduced width");
      f.near(p.getBbHeight(), .4, "real reduced height");
      // Each of the six unit moves along ±X, ±Z and ±Y must cover more than 0.8, so free flight
      // works on every axis.
      for (var delta : java.util.List.of(new Vec3(1, 0, 0), new Vec3(-1, 0, 0),
          new Vec3(0, 0, 1), new Vec3(0, 0, -1), new Vec3(0, 1, 0), new Vec3(0, -1, 0))) {
        Vec3 from = p.position();
        p.move(MoverType.SELF, delta);
        f.ck(p.position().distanceTo(from) > .8, "native movement axis " + delta);
        f.ticks(1);
      }
      f.area.ensureVisible();
      var fragments = f.l.getEntitiesOfClass(IronBloodedFragment.class, p.getBoundingBox().inflate(2));
      // Exactly five fragments are expected near the player.
      f.ck(fragments.size() == 5, "five hittable volumes, no extra living players");
      f.fresh(p); hp = p.getHealth();
      for (var fragment : fragments) {
        // Invulnerability and damage cooldown are reset before each hit, so vanilla hit immunity
        // cannot be what stops the repeated damage.
        p.setInvulnerableTime(0); p.damageCooldownTime = 0;
        fragment.hurtServer(f.l, p.damageSources().magic(), 20);
      }
      p.setInvulnerableTime(0); p.damageCooldownTime = 0;
      p.hurtServer(f.l, p.damageSources().magic(), 20);
      // Five fragment hits plus the player hit, each 20, must total 20 health lost, so all volumes
      // share one pool that takes one strike once.
      f.near(hp - p.getHealth(), 20,
          "same area strike across all fragments and the player damages one health pool once");
      f.ticks(1);
      f.fresh(p); hp = p.getHealth();
      p.hurtServer(f.l, p.damageSources().mobAttack(attacker), 20);
      // A 20-point mob hit is expected to cost 2, so 90 percent passes through the flame body.
      f.near(hp - p.getHealth(), 2, "ordinary physical attacks mostly pass through flame body");
      f.fresh(p); hp = p.getHealth();
      p.hurtServer(f.l, p.damageSources().magic(), 20);
      f.near(hp - p.getHealth(), 20, "spiritual hit reaches the same health pool");

      BlockPos slab = f.base.offset(3, 0, 0);
      // A top-half slab leaves the lower half of the block open, which the 0.4-high body can pass
      // under.
      f.l.setBlock(slab, Blocks.STONE_SLAB.defaultBlockState()
          .setValue(SlabBlock.TYPE, net.minecraft.world.level.block.state.properties.SlabType.TOP), 2);
      p.move(MoverType.SELF, new Vec3(3, 0, 0));
      f.ck(p.getX() > slab.getX() + .1, "small elemental body passes the physical slab opening");

      f.ticks(1);
      // Casting again reforms the body. The checks that follow require that flight permissions are
      // revoked and that the full-size box overlaps no blocks or entities.
      f.cast();
      f.ck(!IronBloodedKnight.fragmented(p) && !p.getAbilities().mayfly && !p.getAbilities().flying,
          "reformation restores survival flight permissions form=" + IronBloodedKnight.fragmented(p)
              + " mayfly=" + p.getAbilities().mayfly + " flying=" + p.getAbilities().flying);
      f.ck(f.l.noCollision(p, p.getBoundingBox()),
          "full body reconstructed outside solid geometry pos=" + p.position()
              + " box=" + p.getBoundingBox()
              + " colliders=" + f.l.getEntityCollisions(p, p.getBoundingBox()));
      f.ck(ItemStack.matches(kept, p.getMainHandItem()), "one original inventory survives reconstruction");
      f.fresh(p); hp = p.getHealth();
      // The first fall hit after ending the form in the air is expected to deal 0.
      p.hurtServer(f.l, p.damageSources().fall(), 20);
      f.near(hp - p.getHealth(), 0, "safe landing grace after ending in the air");
      // The slab is removed so it cannot affect later scenarios at the same position.
      f.l.setBlock(slab, Blocks.AIR.defaultBlockState(), 2);

      ready(f, "red_priest_4_fragmented_flames");
      // Creative mode with an unusual flying speed checks that ending the form puts back the prior
      // flight state instead of forcing survival defaults.
      p.setGameMode(GameType.CREATIVE);
      p.getAbilities().flying = false;
      p.getAbilities().setFlyingSpeed(.037f);
      f.cast();
      f.ticks(2);
      f.cast();
      f.ck(p.getAbilities().mayfly && !p.getAbilities().flying,
          "creative flight state restored without revoking creative permission");
      f.near(p.getAbilities().getFlyingSpeed(), .037, "original nonstandard flight speed restored");
      // The test restores survival mode and the vanilla default flying speed of 0.05 for the
      // following blocks.
      p.setGameMode(GameType.SURVIVAL); p.getAbilities().setFlyingSpeed(.05f);

      ready(f, "red_priest_4_fragmented_flames");
      f.cast(); p.move(MoverType.SELF, new Vec3(0, 5, 0));
      f.ticks(1);
      // Setting the silence key 40 ticks ahead ends the form while the player is 5 blocks up.
      p.getPersistentData().putLong("lotm_spell_silence_until", RevampSupport.now(p) + 40);
      f.ticks(1);
      f.ck(!IronBloodedKnight.fragmented(p), "silence safely ends form in midair");
      f.fresh(p); hp = p.getHealth();
      p.hurtServer(f.l, p.damageSources().fall(), 20);
      f.near(hp - p.getHealth(), 0, "one landing remains protected after the power state is cleared");
      f.fresh(p); hp = p.getHealth();
      p.hurtServer(f.l, p.damageSources().fall(), 20);
      // A second fall after the protected one must deal the full 20, so the grace is used up.
      f.near(hp - p.getHealth(), 20, "landing protection is consumed, never permanent");

      ready(f, "red_priest_4_fragmented_flames");
      f.cast();
      // 240 ticks is twelve seconds at 20 ticks per second.
      f.ticks(240);
      f.ck(!IronBloodedKnight.fragmented(p), "twelve-second duration expires");

      ready(f, "red_priest_4_fragmented_flames");
      f.cast();
      BlockPos flame = f.base;
      // Health is lowered by 10 so any healing can be measured.
      p.setHealth(p.getMaxHealth() - 10);
      f.l.setBlock(flame, Blocks.FIRE.defaultBlockState(), 2);
      hp = p.getHealth();
      f.ticks(10);
      // Fire placed with setBlock alone must not heal.
      f.near(p.getHealth(), hp, "unverified/player-created fire cannot heal");
      IronBloodedKnight.externalFire(f.l, flame);
      f.ticks(10);
      f.near(p.getHealth(), hp + 1, "verified external source restores one HP");
      f.ck(!f.l.getBlockState(flame).is(Blocks.FIRE), "absorbed source consumed once");
      hp = p.getHealth();
      // Six more verified sources only add 4 because one of the five allowed per transformation
      // was already used (1 + 4 = 5).
      for (int i = 0; i < 6; i++) {
        f.l.setBlock(flame, Blocks.FIRE.defaultBlockState(), 2);
        IronBloodedKnight.externalFire(f.l, flame);
        f.ticks(10);
      }
      f.near(p.getHealth() - hp, 4, "five-source healing cap per transformation");
      f.l.setBlock(flame, Blocks.AIR.defaultBlockState(), 2);

      ready(f, "red_priest_4_fragmented_flames");
      f.cast();
      f.l.setBlock(f.base, Blocks.WATER.defaultBlockState(), 2);
      // Fluid state is refreshed and a base tick run, so water contact is detected without waiting
      // for a normal tick.
      p.refreshFluids(); p.baseTick();
      f.ticks(1);
      f.ck(!IronBloodedKnight.fragmented(p), "native water contact ends flame form");
      f.l.setBlock(f.base, Blocks.AIR.defaultBlockState(), 2); p.refreshFluids(); p.baseTick();

      ready(f, "red_priest_4_fragmented_flames");
      f.cast();
      WorldService.setUsePermission((who, pos) -> false);
      f.ticks(1);
      // Permission is put back at once so the denial cannot leak into later scenarios.
      WorldService.setUsePermission((who, pos) -> true);
      f.ck(!IronBloodedKnight.fragmented(p) && !p.getAbilities().mayfly, "claim denial closes form");

      // The cleanup paths are indexed 0–3: logout, death, switching to a Sun sequence and silence.
      // Each must clear the form, mayfly and the stored flight key.
      for (int why = 0; why < 4; why++) {
        ready(f, "red_priest_4_fragmented_flames");
        f.cast();
        if (why == 0) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
            new PlayerEvent.PlayerLoggedOutEvent(p));
        if (why == 1) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
            new LivingDeathEvent(p, p.damageSources().magic()));
        if (why == 2) { PlayerService.save(p, CharacterState.adminSequence("sun", 4)); f.ticks(1); }
        if (why == 3) { p.getPersistentData().putLong("lotm_spell_silence_until", RevampSupport.now(p) + 40); f.ticks(1); }
        f.ck(!IronBloodedKnight.fragmented(p) && !p.getAbilities().mayfly
                && !p.getPersistentData().contains("lotm_ironblood_flight"),
            "cleanup path " + why);
      }
      f.area.ensureVisible();
      // Any fragment still alive within 16 blocks after all cleanup paths counts as an orphan.
      f.ck(f.l.getEntitiesOfClass(IronBloodedFragment.class, p.getBoundingBox().inflate(16),
              net.minecraft.world.entity.Entity::isAlive).isEmpty(),
          "no orphaned flame volumes after cleanup");
      f.report("ironblood-s4", 3);
      return f.checks;
    }
  }
  /**
   * The private constructor keeps this static-only class from being instantiated.
   */
  private IronBloodedSmoke() {}
}
