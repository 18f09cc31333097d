/*
 * Runs a chain of in-world scenarios on one prepared fixture. The scenarios cover walking intent
 * at a wall portal, biological creations fighting, being withdrawn and resummoned and dying, a
 * raised skeleton servant shooting on command, and a frost cast that is observed, studied through
 * interaction menus and replayed from a book. Each scenario calls ready and saves a new admin
 * sequence for the probe before acting. Entities are advanced by calling tick on them by hand
 * between fixture ticks, and results are checked with labelled conditions. Spawned entities are
 * collected in the fixture's actors list so later scenarios can discard every non-player entity
 * before starting.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

final class Interactive3EdgeSmoke {
  static void run(SeaFixture f) throws Exception {
    SeaFixture.Probe p = f.p;
    f.ready(9, "");
    PlayerService.save(p, br.com.dalnoren.domain.CharacterState.adminSequence("door", 9));
    BlockPos wall = f.base.south(3);
    // Places a two-block-high stone column three blocks south of the base, with setBlock flag 2,
    // as the surface for the portal plan.
    for (int y = 0; y < 2; y++) f.l.setBlock(wall.above(y), Blocks.STONE.defaultBlockState(), 2);
    var plan = br.com.dalnoren.revamp.SurfacePortals.plan(p, wall, Direction.NORTH);
    f.ck(plan != null, "second wall placement has safe exit");
    p.snapTo(SurfacePortals.arrival(p, plan.entry()));
    // Zeroing yaw, velocity and client input isolates the first touching check, so only position
    // can count as crossing.
    p.setYRot(0F); p.setDeltaMovement(Vec3.ZERO); p.setLastClientInput(Input.EMPTY);
    f.ck(!SurfacePortals.touching(p, plan.entry()), "standing idle at a vertical aperture does not cross");
    // The first Input component is forward movement, so this sets a walking intent while velocity
    // stays zero and shows touching reads the input rather than motion.
    p.setLastClientInput(new Input(true, false, false, false, false, false, false));
    f.ck(SurfacePortals.touching(p, plan.entry()), "native walking intent survives collision zeroing velocity");
    p.setLastClientInput(Input.EMPTY); f.wall(wall, false);

    f.ready(6, ""); PlayerService.save(p, br.com.dalnoren.domain.CharacterState.adminSequence("mother", 6));
    UUID id = UUID.randomUUID();
    f.ck(br.com.dalnoren.revamp.BiologicalLab.create(p, br.com.dalnoren.revamp.BiologicalLab.RECIPES.getFirst(), 20, id), "new finite biology receipt");
    BioCreature bred = br.com.dalnoren.revamp.BiologicalLab.summon(p, id.toString());
    f.ck(bred != null, "biological body summoned for native combat");
    f.actors.add(bred);
    // The body is placed 1.5 blocks along z and given the zombie as its target; the health
    // captured before the loop is the baseline for the damage check.
    Zombie enemy = f.zombie(0, 3); bred.snapTo(f.at.add(0, 0, 1.5)); bred.setTarget(enemy); float before = enemy.getHealth();
    for (int i = 0; i < 20; i++) { f.ticks(1); bred.tick(); }
    f.ck(enemy.getHealth() < before, "bred guardian preparation resolves real native damage");
    // Health 7 and the current nextPower are recorded before withdrawal so the resummoned body can
    // be compared against them.
    bred.setHealth(7F); long recovery = bred.nextPower(); f.ck(br.com.dalnoren.revamp.BiologicalLab.withdraw(p, id.toString()), "combat creation withdrawn");
    BioCreature returned = br.com.dalnoren.revamp.BiologicalLab.summon(p, id.toString()); f.ck(returned != null, "same creation restored"); f.actors.add(returned);
    f.near(returned.getHealth(), 7, "resummon cannot heal damage"); f.ck(returned.nextPower() == recovery, "resummon cannot reset attack recovery");
    // Resetting invulnerable time keeps the hurt cooldown from absorbing the 1000-point
    // genericKill hit, so the body really dies.
    returned.setInvulnerableTime(0); returned.hurtServer(f.l, f.l.damageSources().genericKill(), 1000F);
    f.ck(br.com.dalnoren.revamp.BiologicalLab.read(p).value().creations.stream().anyMatch(c -> c.id.equals(id.toString()) && c.state.equals("lost")), "native death marks permanent loss");
    f.ck(br.com.dalnoren.revamp.BiologicalLab.summon(p, id.toString()) == null, "dead creation cannot be summoned again");
    // Runs recipe indices 1 and 2 after index 0 above; the labels expect a fireball attack for 1
    // and poisoned melee for 2.
    for (int kind = 1; kind <= 2; kind++) {
      for (Entity actor : List.copyOf(f.actors)) if (!(actor instanceof ServerPlayer)) actor.discard();
      f.ready(6, ""); PlayerService.save(p, br.com.dalnoren.domain.CharacterState.adminSequence("mother", 6));
      UUID creationId = UUID.randomUUID();
      f.ck(br.com.dalnoren.revamp.BiologicalLab.create(p, br.com.dalnoren.revamp.BiologicalLab.RECIPES.get(kind), 40, creationId), "secondary anatomy receipt");
      BioCreature creature = br.com.dalnoren.revamp.BiologicalLab.summon(p, creationId.toString());
      f.ck(creature != null, "secondary anatomy summoned"); f.actors.add(creature); creature.snapTo(f.at.add(0, 0, 1.5));
      // The creeper has no AI and 100 health, so it stays 3.5 blocks away as a fixed target and
      // survives several hits; the check below compares against 100.
      Creeper prey = EntityTypes.CREEPER.create(f.l, EntitySpawnReason.EVENT); prey.setPos(f.at.add(0, 0, 3.5)); prey.setNoAi(true);
      prey.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100); prey.setHealth(100F); f.l.addFreshEntity(prey); f.actors.add(prey); f.area.ensureVisible();
      creature.setTarget(prey);
      for (int tick = 0; tick < 30; tick++) { f.ticks(1); creature.tick();
        // Fireballs owned by the creature within 16 blocks are ticked by hand. The contains check
        // adds each one to actors only once, so later cleanup discards it.
        for (SmallFireball shot : f.l.getEntitiesOfClass(SmallFireball.class, creature.getBoundingBox().inflate(16), fire -> fire.getOwner() == creature)) {
          if (!f.actors.contains(shot)) f.actors.add(shot);
          shot.tick();
        }
      }
      f.ck(prey.getHealth() < 100F, kind == 1 ? "bred fireball actually collides and damages" : "thorn hound deals native melee damage");
      if (kind == 2) f.ck(prey.hasEffect(MobEffects.POISON), "thorn hound applies actual poison");
      f.ck(br.com.dalnoren.revamp.BiologicalLab.withdraw(p, creationId.toString()), "secondary body can be withdrawn");
    }

    f.ready(6, ""); PlayerService.save(p, br.com.dalnoren.domain.CharacterState.adminSequence("death", 6));
    for (Entity e : List.copyOf(f.actors)) if (!(e instanceof ServerPlayer)) e.discard();
    Skeleton skeleton = EntityTypes.SKELETON.create(f.l, EntitySpawnReason.EVENT);
    skeleton.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW)); skeleton.setPos(f.at.add(0, 0, 4)); f.l.addFreshEntity(skeleton); f.actors.add(skeleton);
    // The skeleton is killed with damage attributed to the probe; the funeral records are then
    // searched for a trace whose id starts with its UUID, and orElseThrow aborts the run if none
    // exists.
    skeleton.hurtServer(f.l, f.l.damageSources().playerAttack(p), 1000F);
    br.com.dalnoren.revamp.FuneralRecords.Trace corpse = br.com.dalnoren.revamp.FuneralRecords.get(f.l).all().stream()
      .filter(t -> t.id.startsWith(skeleton.getUUID().toString())).findFirst().orElseThrow();
    // The original skeleton is discarded before the servant is raised from its trace.
    skeleton.discard(); Mob servant = br.com.dalnoren.revamp.CorpseServants.raise(p, corpse);
    f.ck(servant != null, "real skeleton raised for native AI test"); f.actors.add(servant);
    Zombie victim = f.zombie(0, 10); f.ck(br.com.dalnoren.revamp.CorpseServants.order(p, servant.getUUID().toString(), "attack", victim.getUUID()), "native archer attack command");
    // Each of the 180 manual ticks posts EntityTickEvent.Pre on the NeoForge bus before
    // servant.tick(), so bus listeners see every hand-driven tick.
    for (int i = 0; i < 180; i++) { f.ticks(1); NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(servant)); servant.tick(); }
    List<Arrow> fired = f.l.getEntitiesOfClass(Arrow.class, servant.getBoundingBox().inflate(20), a -> a.getOwner() == servant);
    f.ck(!fired.isEmpty(), "retained native skeleton AI actually releases arrows"); f.actors.addAll(fired);
    // Each arrow gets at most 18 ticks and stops as soon as it is no longer alive.
    for (Arrow shot : fired) for (int i = 0; i < 18 && shot.isAlive(); i++) shot.tick();
    f.ck(victim.getHealth() < 100F, "retained native arrows collide and damage the ordered enemy");
    br.com.dalnoren.revamp.CorpseServants.endOwned(p);

    f.ready(6, ""); PlayerService.save(p, br.com.dalnoren.domain.CharacterState.adminSequence("white_tower", 6));
    p.getInventory().setItem(4, new ItemStack(Items.PAPER, 8)); p.getInventory().setItem(5, new ItemStack(Items.BOOK)); p.pvp = true;
    for (Entity e : List.copyOf(f.actors)) if (!(e instanceof ServerPlayer)) e.discard();
    // A second probe, five blocks along z with the demoness sequence at 7, acts as the frost
    // caster whose casts the white_tower probe observes.
    SeaFixture.Probe mage = new SeaFixture.Probe(f.l, "FrostEvidence"); mage.snapTo(f.at.add(0, 0, 5)); mage.pvp = true;
    PlayerService.save(mage, br.com.dalnoren.domain.CharacterState.adminSequence("demoness", 7)); f.l.addNewPlayer(mage); f.actors.add(mage); f.area.ensureVisible();
    String frost = "revamp_demonia_geada"; br.com.dalnoren.domain.CharacterState state = PlayerService.state(mage);
    // Binding happens on the state returned by PlayerService.state, and saving afterwards keeps
    // the bound frost for the casts below.
    f.ck(state.bind(0, 0, frost).allowed(), "original frost bound by its rightful owner"); PlayerService.save(mage, state);
    for (int cast = 0; cast < 3; cast++) {
      // Clearing the probe's effects before each cast means the slowness check proves that this
      // particular cast landed.
      f.fresh(p); p.removeAllEffects(); mage.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, p.getEyePosition());
      PlayerService.action(mage, new LotmNetwork.Action("cast", "", 0));
      // Each cast gets 440 ticks, with runtime ticks for the mage and hand ticks for its snowballs
      // tagged lotm_witch_bolt within 20 blocks.
      for (int i = 0; i < 440; i++) { f.ticks(1); RevampRuntime.tick(mage);
        for (Snowball bolt : f.l.getEntitiesOfClass(Snowball.class, mage.getBoundingBox().inflate(20), b -> b.getOwner() == mage && b.getPersistentData().getBooleanOr("lotm_witch_bolt", false))) bolt.tick();
      }
      f.ck(p.hasEffect(MobEffects.SLOWNESS), "actual frost impact applies its original slowdown");
    }
    br.com.dalnoren.revamp.LearnedImitation.Evidence evidence = br.com.dalnoren.revamp.LearnedImitation.read(p).value().evidence.get(mage.getUUID() + "/" + frost);
    // Evidence is keyed as caster UUID, a slash and the skill id; three casts must yield seen 3
    // and received 3.
    f.ck(evidence != null && evidence.seen == 3 && evidence.received == 3, "original casts and received frost are separate receipts");
    f.aim(mage.getEyePosition()); br.com.dalnoren.revamp.LearnedImitation.cast(p, "revamp_white_tower_analisar");
    // nonce(p) reads the menu just opened by the analysis cast, and the choice id is the same
    // caster/skill evidence key.
    f.ck(br.com.dalnoren.revamp.InteractionMenus.select(p, br.com.dalnoren.revamp.InteractionMenus.nonce(p), mage.getUUID() + "/" + frost), "qualified frost study selected");
    f.ticks(600); br.com.dalnoren.revamp.LearnedImitation.cast(p, "revamp_white_tower_imitar");
    // Calling nonce(p) again right after a successful select only works because the selected
    // action opened a new menu, which then offers the "page" choice.
    f.ck(br.com.dalnoren.revamp.InteractionMenus.select(p, br.com.dalnoren.revamp.InteractionMenus.nonce(p), mage.getUUID() + "/" + frost), "learned frost selected");
    f.ck(br.com.dalnoren.revamp.InteractionMenus.select(p, br.com.dalnoren.revamp.InteractionMenus.nonce(p), "page"), "physical frost page prepared");
    // The caster is moved to (10, 0, 10) so the aim line from the probe points at the new zombie
    // six blocks along z.
    mage.snapTo(f.at.add(10, 0, 10)); Zombie target = f.zombie(0, 6); f.aim(target.getEyePosition());
    f.ck(br.com.dalnoren.revamp.LearnedImitation.execute(p), "book launches learned frost");
    // Only snowballs owned by the probe and tagged lotm_witch_bolt are ticked, across 15 ticks.
    for (int i = 0; i < 15; i++) { f.ticks(1); for (Snowball bolt : f.l.getEntitiesOfClass(Snowball.class, p.getBoundingBox().inflate(20), b -> b.getOwner() == p && b.getPersistentData().getBooleanOr("lotm_witch_bolt", false))) bolt.tick(); }
    f.ck(target.getHealth() < 100F && target.hasEffect(MobEffects.SLOWNESS), "imitation retains actual projectile damage and frost mechanic");
    // After one book launch the pages list must be empty, so the charge prepared from the "page"
    // choice is spent.
    f.ck(br.com.dalnoren.revamp.LearnedImitation.read(p).value().pages.isEmpty(), "frost manifestation consumes its durable physical charge");
  }
  private Interactive3EdgeSmoke() { }
}
