/*
 * Runs several powers through server-side scenarios on a SeaFixture probe player. Each section
 * calls f.ready and saves an admin sequence of one pathway before acting. It covers portal
 * crossing on held input, and bred creatures keeping their damage and recovery and dying for good.
 * It also covers ranged and melee creatures against a creeper, a raised skeleton firing arrows on
 * command, and a frost bolt learned from another player and reproduced from a book. Entities are
 * ticked by hand in loops, and spawned entities go into f.actors so later sections can discard
 * every non-player one first.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

final class Interactive3EdgeSmoke {
    /**
     * Exceptions propagate to the caller, including the orElseThrow in the corpse section when no
     * funeral trace matches.
     */
    static void run(SeaFixture f) throws Exception {
        SeaFixture.Probe p = f.p;

        f.ready(9, "");
        PlayerService.save(p, CharacterState.adminSequence("door", 9));
        BlockPos wall = f.base.south(3);
        // Two stacked stone blocks three south of the base make the wall that SurfacePortals plans
        // against with Direction.NORTH.
        for (int y = 0; y < 2; y++) f.l.setBlock(wall.above(y), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        SurfacePortals.Plan plan = SurfacePortals.plan(p, wall, Direction.NORTH);
        f.ck(plan != null, "second wall placement has safe exit");
        // Places the player at the entry's arrival point with yaw 0, no motion and no input, so
        // only the client input changes between the next two checks.
        p.snapTo(SurfacePortals.arrival(p, plan.entry()));
        p.setYRot(0F);
        p.setDeltaMovement(Vec3.ZERO);
        p.setLastClientInput(Input.EMPTY);
        f.ck(!SurfacePortals.touching(p, plan.entry()), "standing idle at a vertical aperture does not cross");
        // The first flag of Input is forward. Velocity is still zero here, so the check depends on
        // the held input rather than on movement.
        p.setLastClientInput(new Input(true, false, false, false, false, false, false));
        f.ck(SurfacePortals.touching(p, plan.entry()),
                "native walking intent survives collision zeroing velocity");
        p.setLastClientInput(Input.EMPTY);
        f.wall(wall, false);

        f.ready(6, "");
        PlayerService.save(p, CharacterState.adminSequence("mother", 6));
        MotherUsabilitySmoke.earn(f, 2);
        UUID id = UUID.randomUUID();
        // Uses the first recipe, 20, and a fresh UUID; the same id string is then used to summon,
        // withdraw and read back the creation.
        f.ck(BiologicalLab.create(p, BiologicalLab.RECIPES.getFirst(), 20, id), "new finite biology receipt");
        BioCreature bred = BiologicalLab.summon(p, id.toString());
        f.ck(bred != null, "biological body summoned for native combat");
        f.actors.add(bred);
        Zombie enemy = f.zombie(0, 3);
        bred.snapTo(f.at.add(0, 0, 1.5));
        bred.setTarget(enemy);
        float before = enemy.getHealth();
        // Each round ticks the fixture once and calls the creature's own tick, which gives its AI
        // 20 updates against the zombie.
        for (int i = 0; i < 20; i++) {
            f.ticks(1);
            bred.tick();
        }
        f.ck(enemy.getHealth() < before, "bred guardian preparation resolves real native damage");

        // Health is set to 7 and the next power time is recorded before withdrawing, so the
        // resummon checks can compare exact values.
        bred.setHealth(7F);
        long recovery = bred.nextPower();
        f.ck(BiologicalLab.withdraw(p, id.toString()), "combat creation withdrawn");
        BioCreature returned = BiologicalLab.summon(p, id.toString());
        f.ck(returned != null, "same creation restored");
        f.actors.add(returned);
        f.near(returned.getHealth(), 7, "resummon cannot heal damage");
        f.ck(returned.nextPower() == recovery, "resummon cannot reset attack recovery");
        // Clearing invulnerability time stops the freshly summoned body's damage cooldown from
        // ignoring the 1000-point generic kill.
        returned.setInvulnerableTime(0);
        returned.hurtServer(f.l, f.l.damageSources().genericKill(), 1000F);
        // The loss is read from the stored record by id string and the state "lost"; after that,
        // summon must return null.
        f.ck(BiologicalLab.read(p).value().creations.stream()
                        .anyMatch(c -> c.id.equals(id.toString()) && c.state.equals("lost")),
                "native death marks permanent loss");
        f.ck(BiologicalLab.summon(p, id.toString()) == null, "dead creation cannot be summoned again");

        // kind 1 and kind 2 pick the second and third recipes. Non-player actors from earlier are
        // discarded first, so only the new creature and its prey remain.
        for (int kind = 1; kind <= 2; kind++) {
            for (Entity actor : List.copyOf(f.actors)) if (!(actor instanceof ServerPlayer)) actor.discard();
            f.ready(6, "");
            PlayerService.save(p, CharacterState.adminSequence("mother", 6));
            MotherUsabilitySmoke.earn(f, 2);
            UUID creationId = UUID.randomUUID();
            f.ck(BiologicalLab.create(p, BiologicalLab.RECIPES.get(kind), 40, creationId), "secondary anatomy receipt");
            BioCreature creature = BiologicalLab.summon(p, creationId.toString());
            f.ck(creature != null, "secondary anatomy summoned");
            f.actors.add(creature);
            creature.snapTo(f.at.add(0, 0, 1.5));
            // A creeper with AI off and 100 health waits two blocks past the creature, so any
            // health it loses comes from the creature's attacks.
            Creeper prey = EntityTypes.CREEPER.create(f.l, EntitySpawnReason.EVENT);
            prey.setPos(f.at.add(0, 0, 3.5));
            prey.setNoAi(true);
            prey.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
            prey.setHealth(100F);
            f.l.addFreshEntity(prey);
            f.actors.add(prey);
            f.area.ensureVisible();
            creature.setTarget(prey);
            for (int tick = 0; tick < 30; tick++) {
                f.ticks(1);
                creature.tick();
                // Fireballs owned by the creature within 16 blocks are added to f.actors once and
                // ticked directly each round.
                for (SmallFireball shot : f.l.getEntitiesOfClass(
                        SmallFireball.class,
                        creature.getBoundingBox().inflate(16),
                        fire -> fire.getOwner() == creature)) {
                    if (!f.actors.contains(shot)) f.actors.add(shot);
                    shot.tick();
                }
            }
            // Kind 1 expects fireball damage; kind 2 expects melee damage and, below, poison.
            f.ck(prey.getHealth() < 100F,
                    kind == 1 ? "bred fireball actually collides and damages" : "thorn hound deals native melee damage");
            if (kind == 2)
                f.ck(prey.hasEffect(MobEffects.POISON), "thorn hound applies actual poison");
            f.ck(BiologicalLab.withdraw(p, creationId.toString()), "secondary body can be withdrawn");
        }

        f.ready(6, "");
        PlayerService.save(p, CharacterState.adminSequence("death", 6));
        for (Entity e : List.copyOf(f.actors)) if (!(e instanceof ServerPlayer)) e.discard();
        // Lays a 29 by 29 stone floor one block below the base, covering -14 to 14 inclusive on
        // both horizontal axes.
        for (BlockPos floor : BlockPos.betweenClosed(
                f.base.offset(-14, -1, -14),
                f.base.offset(14, -1, 14))) f.l.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        Skeleton skeleton = EntityTypes.SKELETON.create(f.l, EntitySpawnReason.EVENT);
        skeleton.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        skeleton.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        skeleton.setPos(f.at.add(0, 0, 4));
        f.l.addFreshEntity(skeleton);
        f.actors.add(skeleton);
        // The bow- and helmet-equipped skeleton is killed by a player attack from the probe, and
        // its funeral trace is then looked up by an id starting with its UUID.
        skeleton.hurtServer(f.l, f.l.damageSources().playerAttack(p), 1000F);
        FuneralRecords.Trace corpse = FuneralRecords.get(f.l).all().stream()
                .filter(t -> t.id.startsWith(skeleton.getUUID().toString()))
                .findFirst()
                .orElseThrow();
        // The original body is discarded, so any arrows found later can only come from the raised
        // servant.
        skeleton.discard();
        Mob servant = CorpseServants.raise(p, corpse);
        f.ck(servant != null, "real skeleton raised for native AI test");
        f.actors.add(servant);
        f.ck(servant.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET),
                "raised skeleton retains native sun-protective equipment");
        Zombie victim = f.zombie(0, 10);
        f.ck(CorpseServants.order(p, servant.getUUID().toString(), "attack", victim.getUUID()), "native archer attack command");
        // Each of 180 rounds posts an EntityTickEvent.Pre for the servant before its own tick, so
        // handlers of that event run alongside its AI.
        for (int i = 0; i < 180; i++) {
            f.ticks(1);
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(servant));
            servant.tick();
        }
        // Collects arrows owned by the servant within 20 blocks. The failure message records
        // liveness, health, target, held item, AI flag and position.
        List<Arrow> fired = f.l.getEntitiesOfClass(
                Arrow.class,
                servant.getBoundingBox().inflate(20),
                a -> a.getOwner() == servant);
        f.ck(!fired.isEmpty(),
                "retained native skeleton AI actually releases arrows alive=" + servant.isAlive()
                        + " health=" + servant.getHealth() + " target=" + servant.getTarget()
                        + " hand=" + servant.getMainHandItem() + " noAi=" + servant.isNoAi()
                        + " pos=" + servant.position());
        f.actors.addAll(fired);
        // Each arrow is ticked at most 18 times and stops as soon as it is no longer alive.
        for (Arrow shot : fired) for (int i = 0; i < 18 && shot.isAlive(); i++) shot.tick();
        f.ck(victim.getHealth() < 100F, "retained native arrows collide and damage the ordered enemy");
        CorpseServants.endOwned(p);

        f.ready(6, "");
        PlayerService.save(p, CharacterState.adminSequence("white_tower", 6));
        p.getInventory().setItem(4, new ItemStack(Items.PAPER, 8));
        p.getInventory().setItem(5, new ItemStack(Items.BOOK));
        p.pvp = true;
        for (Entity e : List.copyOf(f.actors)) if (!(e instanceof ServerPlayer)) e.discard();
        // A second probe player at demoness sequence 7, with pvp on, casts the original frost at
        // the first probe.
        SeaFixture.Probe mage = new SeaFixture.Probe(f.l, "FrostEvidence");
        mage.snapTo(f.at.add(0, 0, 5));
        mage.pvp = true;
        PlayerService.save(mage, CharacterState.adminSequence("demoness", 7));
        f.l.addNewPlayer(mage);
        f.actors.add(mage);
        f.area.ensureVisible();
        String frost = "revamp_demonia_geada";
        CharacterState state = PlayerService.state(mage);
        // Binds the frost to slot 0, 0 and saves the state, so the cast action below uses it.
        f.ck(state.bind(0, 0, frost).allowed(), "original frost bound by its rightful owner");
        PlayerService.save(mage, state);
        // Three casts follow. Before each one the probe is refreshed and loses all effects, so
        // each slowness check reflects only the latest bolt. The 440 rounds tick the mage's
        // runtime and its snowballs flagged lotm_witch_bolt.
        for (int cast = 0; cast < 3; cast++) {
            f.fresh(p);
            p.removeAllEffects();
            mage.lookAt(EntityAnchorArgument.Anchor.EYES, p.getEyePosition());
            PlayerService.action(mage, new LotmNetwork.Action("cast", "", 0));
            for (int i = 0; i < 440; i++) {
                f.ticks(1);
                RevampRuntime.tick(mage);
                for (Snowball bolt : f.l.getEntitiesOfClass(
                        Snowball.class,
                        mage.getBoundingBox().inflate(20),
                        b -> b.getOwner() == mage
                                && b.getPersistentData().getBooleanOr("lotm_witch_bolt", false))) bolt.tick();
            }
            f.ck(p.hasEffect(MobEffects.SLOWNESS), "actual frost impact applies its original slowdown");
        }
        // Evidence is keyed by the caster's UUID and the ability id joined with a slash, and must
        // show 3 casts seen and 3 received.
        LearnedImitation.Evidence evidence = LearnedImitation.read(p).value().evidence
                .get(mage.getUUID() + "/" + frost);
        f.ck(evidence != null && evidence.seen == 3 && evidence.received == 3,
                "original casts and received frost are separate receipts");
        // Study and then imitation: each cast is answered through InteractionMenus.select with the
        // current nonce and the same key, and 600 fixture ticks pass between them.
        f.aim(mage.getEyePosition());
        LearnedImitation.cast(p, "revamp_white_tower_analisar");
        f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), mage.getUUID() + "/" + frost),
                "qualified frost study selected");
        f.ticks(600);
        LearnedImitation.cast(p, "revamp_white_tower_imitar");
        f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), mage.getUUID() + "/" + frost),
                "learned frost selected");
        f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), "page"), "physical frost page prepared");
        // The mage is moved away before the probe aims at the new zombie, leaving the zombie as
        // the bolt's target.
        mage.snapTo(f.at.add(10, 0, 10));
        Zombie target = f.zombie(0, 6);
        f.aim(target.getEyePosition());
        f.ck(LearnedImitation.execute(p), "book launches learned frost");
        // Gives the probe's own flagged snowballs 15 rounds to reach the zombie.
        for (int i = 0; i < 15; i++) {
            f.ticks(1);
            for (Snowball bolt : f.l.getEntitiesOfClass(
                    Snowball.class,
                    p.getBoundingBox().inflate(20),
                    b -> b.getOwner() == p && b.getPersistentData().getBooleanOr("lotm_witch_bolt", false))) bolt.tick();
        }
        f.ck(target.getHealth() < 100F && target.hasEffect(MobEffects.SLOWNESS),
                "imitation retains actual projectile damage and frost mechanic");
        // Firing from the book must leave the stored page list empty.
        f.ck(LearnedImitation.read(p).value().pages.isEmpty(), "frost manifestation consumes its durable physical charge");
    }

    private Interactive3EdgeSmoke() {}
}
