/*
 * Exercises the Wheel-of-Fortune insight modules on a live server fixture and returns the
 * fixture's `checks` count. `run` first confirms that every `FortuneInsight` id is registered and
 * unlocks only on its own pathway. It then walks through each module in a fixed order against one
 * `SeaFixture`, using real casts, hits, ticks and block changes. `ready` resets the player before
 * each section, but the shared zombie `enemy` and the occult state carry over between sections, so
 * reordering sections changes what they see. `disaster` runs the same omen-and-impact scenario
 * once per disaster module and restores the blocks it edits in its `finally` block.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.OccultPolicy;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Smoke checks for the Wheel-of-Fortune insight modules: passive danger reading, step, parry,
 * divination, opportunity, storm, reserve, calculation and the physical disasters.
 */
public final class FortuneInsightSmoke {
    /**
     * Private constructor: the class only offers static entry points.
     */
    private FortuneInsightSmoke() {
    }

    /**
     * Puts the player at the given Wheel rank and clears five fortune/fate persistent keys, so
     * charges, credits, survived sources and fate timers from an earlier section cannot leak into
     * the next one. A bindable `id` is then bound; an unbindable one is asserted to be refused by
     * the hotbar, which is how automatic passives are expected to behave.
     */
    private static void ready(SeaFixture f, int sequence, String id) {
        f.ready(sequence, "");
        PlayerService.save(f.p, CharacterState.adminSequence("wheel_of_fortune", sequence));
        f.p.getPersistentData().remove("lotm_fortune");
        f.p.getPersistentData().remove("lotm_fortune_credit_after");
        f.p.getPersistentData().remove("lotm_fortune_survived_sources");
        f.p.getPersistentData().remove("lotm_fate_read_after");
        f.p.getPersistentData().remove("lotm_fate_warning_after");
        if (PowerDefinitions.bindable(id)) {
            f.bind(id);
        } else {
            f.ck(!PlayerService.state(f.p).bind(0, 0, id).allowed(),
                    "automatic fate passive cannot bind " + id);
        }
    }

    /**
     * Spawns an arrow owned by `owner` at `at`, moving 0.8 blocks per tick toward negative z.
     * Placed six blocks ahead of the player's eyes, it reaches them in about eight ticks. The
     * arrow is added to `f.actors` like the other spawned entities.
     */
    private static Arrow shot(SeaFixture f, LivingEntity owner, Vec3 at) {
        Arrow arrow = new Arrow(f.l, owner, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
        arrow.setPos(at);
        arrow.setDeltaMovement(0, 0, -0.8);
        f.l.addFreshEntity(arrow);
        f.actors.add(arrow);
        f.area.ensureVisible();
        return arrow;
    }

    /**
     * Runs one disaster module end to end: payment and cooldown, the 30-tick omen delay, a
     * randomly selected anvil, the owner tag, no item drop, capped damage, and no second charge.
     * The module's own sequence becomes the rank passed to `ready`.
     */
    private static void disaster(SeaFixture f, String id) throws Exception {
        int rank = RevampModules.get(id).sequence();
        ready(f, rank, id);
        var p = f.p;
        Zombie victim = f.zombie(0, 6);
        BlockPos point = victim.blockPosition();
        // Three positions are prepared around the victim: stone seven blocks above it, stone two
        // blocks east of it, and air two blocks below it.
        BlockPos roof = point.above(7);
        BlockPos blockedSpawn = point.east(2);
        BlockPos under = point.below(2);
        Map<BlockPos, BlockState> local = new LinkedHashMap<>();
        for (BlockPos at : List.of(roof, blockedSpawn, under)) {
            // Only block states are restored afterwards, so a position holding a block entity
            // would lose its contents; the check refuses that case.
            f.ck(f.l.getBlockEntity(at) == null,
                    "fortune fixture preserves preexisting containers");
            local.put(at, f.l.getBlockState(at));
            // `putIfAbsent` leaves any earlier value in the fixture's own saved map in place;
            // `local` is what the `finally` block uses to restore.
            f.saved.putIfAbsent(at, f.l.getBlockState(at));
        }
        try {
            // Flag 2 sends the change to clients without neighbour updates, so the air pocket and
            // stone stay exactly as placed.
            f.l.setBlock(roof, Blocks.STONE.defaultBlockState(), 2);
            f.l.setBlock(blockedSpawn, Blocks.STONE.defaultBlockState(), 2);
            f.l.setBlock(under, Blocks.AIR.defaultBlockState(), 2);
            f.area.ensureVisible();
            f.ck(f.l.getBlockState(roof).is(Blocks.STONE)
                            && f.l.getBlockState(blockedSpawn).isSolidRender()
                            && f.l.getBlockState(under).isAir(),
                    "physical roof, blocked creeper spawn and unsupported fault foundation installed");
            f.aim(victim.getEyePosition());
            double before = f.sp();
            float hp = victim.getHealth();
            f.cast();
            f.near(f.sp(), before - RevampModules.get(id).cost(),
                    "actual hotbar pays exactly once for " + id);
            // Read immediately after the cast, the remaining cooldown must equal the full declared
            // value.
            f.ck(PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p))
                            == RevampModules.get(id).cooldown(),
                    "actual disaster starts declared recovery " + id);
            // The second cast happens while the first is pending and must not change the debited
            // amount.
            f.cast();
            f.near(f.sp(), before - RevampModules.get(id).cost(),
                    "duplicate disaster cannot charge twice " + id);
            // Advancing 29 ticks stops one tick short of the 30-tick omen; nothing may spawn yet
            // and the victim keeps its health.
            f.ticks(29);
            f.ck(disasterBodies(f).isEmpty(),
                    "thirty tick omen cannot manifest early " + id);
            f.near(victim.getHealth(), hp,
                    "warning causes no speculative damage " + id);
            // Find a seed for which both the 1-in-2 and the 1-in-3 rolls come up zero.
            long seed = 0;
            // Searches seeds 0 to 9999 for the first one where a freshly seeded generator returns
            // 0 from both `nextInt(2)` and `nextInt(3)`. Reseeding just before the omen tick makes
            // either roll the module might make come out as zero, which the following check
            // expects to mean the anvil.
            for (; seed < 10_000; seed++) {
                p.getRandom().setSeed(seed);
                boolean two = p.getRandom().nextInt(2) == 0;
                p.getRandom().setSeed(seed);
                boolean three = p.getRandom().nextInt(3) == 0;
                if (two && three) {
                    break;
                }
            }
            f.ck(seed < 10_000, "native random selector seed found");
            p.getRandom().setSeed(seed);
            f.ticks(1);
            var bodies = disasterBodies(f);
            f.ck(bodies.size() == 1 && bodies.getFirst() instanceof FallingBlockEntity,
                    "actual omen randomly selects the eligible anvil " + id);
            FallingBlockEntity falling = (FallingBlockEntity) bodies.getFirst();
            f.actors.add(falling);
            f.area.ensureVisible();
            f.ck(falling.getBlockState().is(Blocks.ANVIL),
                    "native selected block identity " + id);
            // The empty-string default can never equal a UUID string, so a missing tag fails the
            // check.
            f.ck(falling.getPersistentData().getStringOr("lotm_disaster_owner", "")
                            .equals(p.getUUID().toString()),
                    "actual manifestation retains caster custody " + id);
            var nativeSave = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, p.registryAccess());
            // Serializes the falling block through vanilla saving. The defaults for `DropItem`
            // (true) and `CancelDrop` (false) are the failing values, so absent keys are not
            // accepted as "no drop".
            falling.saveWithoutId(nativeSave);
            f.ck(!nativeSave.buildResult().getBooleanOr("DropItem", true)
                            && nativeSave.buildResult().getBooleanOr("CancelDrop", false),
                    "randomly selected disaster cannot mint items " + id);
            f.near(victim.getHealth(), hp,
                    "spawn itself does not fabricate impact " + id);
            // Ticks the falling block directly and then the world, for at most 60 rounds, stopping
            // as soon as it dies on impact.
            for (int i = 0; i < 60 && falling.isAlive(); i++) {
                falling.tick();
                f.ticks(1);
            }
            f.ck(victim.getHealth() < hp,
                    "native falling collision damages actual hostile " + id);
            // Allows at most 10 health of damage, plus 0.01 to absorb float rounding.
            f.ck(hp - victim.getHealth() <= 10.01,
                    "physical disaster honors finite damage cap " + id);
            f.ck(!falling.isAlive() && f.l.getBlockState(point).isAir(),
                    "impact leaves neither permanent anvil nor living duplicate " + id);
            f.ck(f.l.getEntitiesOfClass(ItemEntity.class,
                            new AABB(point).inflate(3)).stream()
                            .noneMatch(e -> e.getItem().is(Items.ANVIL)),
                    "impact cannot drop a reusable anvil " + id);
            f.near(f.sp(), before - RevampModules.get(id).cost(),
                    "resolution and native impact never debit a second time " + id);
            victim.discard();
        } finally {
            // Runs even when a check throws, so the roof, spawn blocker and air pocket never
            // remain in the world; `FortuneActs.clear` then drops any pending acts for the player.
            for (var entry : local.entrySet()) {
                f.l.setBlock(entry.getKey(), entry.getValue(), 2);
            }
            FortuneActs.clear(p);
        }
    }

    /**
     * Collects living entities within 20 blocks of the player's box whose `lotm_disaster_owner`
     * tag holds the player's UUID. This is how the omen's spawned body is found regardless of its
     * type.
     */
    private static List<Entity> disasterBodies(SeaFixture f) {
        return f.l.getEntities((Entity) null,
                f.p.getBoundingBox().inflate(20), e -> e.isAlive()
                        && e.getPersistentData().getStringOr(
                                "lotm_disaster_owner", "").equals(f.p.getUUID().toString()));
    }

    public static int run(MinecraftServer server) throws Exception {
        // The fixture is closed by try-with-resources when `run` returns or throws.
        try (SeaFixture f = new SeaFixture(server, 23168)) {
            var p = f.p;
            // Each module must belong to `wheel_of_fortune`, be acquired at its own sequence, and
            // not be acquired at fool sequence 5.
            for (String id : FortuneInsight.ids()) {
                var d = RevampModules.get(id);
                f.ck(d != null && d.design().pathway().equals("wheel_of_fortune"),
                        "registered owned module " + id);
                f.ck(RevampModules.acquired(CharacterState.adminSequence("wheel_of_fortune", d.sequence()), id),
                        "rank unlock " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("fool", 5), id),
                        "no cross-path unlock " + id);
            }

            // The quiet senses are passive danger responses, not reading acts: they cost nothing,
            // reduce an actual physical hit, and cannot open a preparation.
            ready(f, 9, "revamp_wheel_leitura");
            double before = f.sp();
            Zombie firstAttacker = f.zombie(0, 3);
            f.fresh(p);
            float firstHp = p.getHealth();
            p.hurtServer(f.l, f.l.damageSources().mobAttack(firstAttacker), 10);
            // A 10-point mob hit must remove exactly 8 health, which is a 20 percent reduction.
            // Because `sp()` is unchanged, the passive costs nothing.
            f.near(firstHp - p.getHealth(), 8.0, "passive danger reading mitigates first actual physical hit by twenty percent");
            f.near(f.sp(), before, "passive mitigation is free");
            f.ck(!FortuneInsight.busy(p), "passive never opens a preparation");
            f.fresh(p);
            firstHp = p.getHealth();
            // The same hit repeated straight away lands in full (10) because the passive is still
            // on its ten-second cooldown.
            p.hurtServer(f.l, f.l.damageSources().mobAttack(firstAttacker), 10);
            f.near(firstHp - p.getHealth(), 10.0, "passive protection respects ten-second cooldown");
            firstAttacker.discard();

            // Physical step; a wall blocks it and the blocked step is free.
            ready(f, 8, "revamp_wheel_resposta");
            // Yaw 0 and pitch 0 face positive z, so a successful step moves the player's z three
            // blocks past `f.at.z`.
            p.setYRot(0);
            p.setXRot(0);
            before = f.sp();
            f.cast();
            f.near(p.getZ(), f.at.z + 3.0, "physical three-block step");
            f.near(f.sp(), before - 4.2, "step costs origin rank units");
            ready(f, 8, "revamp_wheel_resposta");
            // The wall goes one block south, directly in the step's path; the player must stay put
            // and pay nothing.
            f.wall(f.base.south(1), true);
            before = f.sp();
            f.cast();
            f.near(p.getZ(), f.at.z, "wall prevents movement");
            f.near(f.sp(), before, "blocked step free");
            f.wall(f.base.south(1), false);

            // Parry: shifting with a weapon opens one frontal parry that is consumed once.
            ready(f, 8, "revamp_wheel_resposta");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            Zombie enemy = f.zombie(0, 3);
            f.aim(enemy.getEyePosition());
            // Shifting while holding a sword and aiming at the zombie opens the parry.
            f.shift();
            f.fresh(p);
            float hp = p.getHealth();
            p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 10);
            // The expected 2.8 from a 10-point hit matches the 20 percent first-hit cut composed
            // with a parry that leaves 35 percent: 10 × 0.8 × 0.35 = 2.8.
            f.near(hp - p.getHealth(), 2.8, "frontal parry and innate first-hit protection compose on actual melee");
            f.fresh(p);
            hp = p.getHealth();
            p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 10);
            // This zombie is reused as the storm target, the arrow owner and the divination
            // subject in later sections.
            f.near(hp - p.getHealth(), 10.0, "parry consumed once");

            // Response divination acts as real anti-divination concealment for twenty seconds.
            ready(f, 8, "revamp_wheel_divinacao");
            before = f.sp();
            f.shift();
            f.near(f.sp(), before - 5.6,
                    "empty inventory conjures divination instrument and pays veil once");
            // 400 ticks equals twenty seconds at 20 ticks per second, counted from the current
            // time.
            f.ck(p.getPersistentData().getLongOr("lotm_anti_divination_until", 0L)
                            == RevampSupport.now(p) + 400L,
                    "twenty-second actual anti-divination state");
            f.ck(OccultPolicy.DIVINATION.contains("revamp_wheel_divinacao")
                            && Divination.instrument("revamp_wheel_divinacao").equals("minecraft:clock"),
                    "native category menu and correct instrument integrated");

            // Seizing an opening consumes one actual opportunity, not elapsed time or a claim.
            ready(f, 7, "revamp_wheel_aproveitar");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            before = f.sp();
            f.cast();
            // With no opening recorded, the cast must leave `sp()` unchanged; `coincidence` then
            // supplies exactly one opening.
            f.near(f.sp(), before, "no fabricated opportunity");
            FortuneInsight.coincidence(p);
            f.cast();
            f.near(f.sp(), before - 3.8, "one accepted opening pays");
            // The third cast finds the opening already used and must not charge again.
            f.cast();
            f.near(f.sp(), before - 3.8, "cannot consume same opportunity twice");

            // Offensive storm has real damage, real disorientation, and respects physical occlusion.
            ready(f, 6, "revamp_wheel_tempestade");
            // The enemy stands four blocks ahead; 16 ticks are allowed for damage and slowness to
            // apply.
            enemy.snapTo(f.at.add(0, 0, 4));
            f.fresh(enemy);
            f.aim(enemy.getEyePosition());
            hp = enemy.getHealth();
            f.cast();
            f.ticks(16);
            f.ck(enemy.getHealth() < hp, "storm causes real damage");
            f.ck(enemy.hasEffect(MobEffects.SLOWNESS), "storm short disorientation");
            ready(f, 6, "revamp_wheel_tempestade");
            enemy.snapTo(f.at.add(0, 0, 4));
            f.fresh(enemy);
            // A wall two blocks south sits between the player and the enemy four blocks away, so
            // the storm must leave the enemy's health unchanged.
            f.wall(f.base.south(2), true);
            f.aim(enemy.getEyePosition());
            hp = enemy.getHealth();
            f.cast();
            f.ticks(16);
            f.near(enemy.getHealth(), hp, "wall blocks storm");
            f.wall(f.base.south(2), false);

            // Reserve: only actual hostile threats that are evaded store a charge, the same source
            // cannot be farmed, and toggling off is free.
            ready(f, 5, "revamp_wheel_reserva");
            // The enemy is moved eight blocks off and acts only as the hostile owner of the test
            // arrows.
            enemy.snapTo(f.at.add(0, 0, 8));
            f.cast();
            f.ck(FortuneInsight.contained(p), "containment enabled");
            before = f.sp();
            Arrow incoming = shot(f, enemy, p.getEyePosition().add(0, 0, 6));
            f.ck(FortuneInsight.threatening(p, incoming), "committed incoming trajectory detected");
            f.ticks(5);
            // The automatic warning is not bindable and charges nothing.
            f.ck(!PlayerService.state(p).bind(0, 0, "revamp_wheel_alerta").allowed(),
                    "warning has no hotbar tax");
            f.ck(p.hasEffect(MobEffects.SPEED), "committed projectile grants real three-second escape speed");
            f.near(f.sp(), before, "warning shares actual threat evidence automatically without fee");
            // Moving three blocks east takes the player off the arrow's line; 45 ticks let the
            // evasion resolve into one stored charge.
            p.snapTo(f.at.add(3, 0, 0));
            f.ticks(45);
            f.ck(p.getPersistentData().getIntOr("lotm_fortune", 0) == 1,
                    "real evasion stores one charge");
            // After 610 ticks a second arrow from the same zombie is dodged the same way; the
            // count must stay at 1.
            f.ticks(610);
            incoming.discard();
            p.snapTo(f.at);
            shot(f, enemy, p.getEyePosition().add(0, 0, 6));
            f.ticks(5);
            p.snapTo(f.at.add(3, 0, 0));
            f.ticks(45);
            f.ck(p.getPersistentData().getIntOr("lotm_fortune", 0) == 1,
                    "same hostile source cannot farm reserve");
            // An arrow the player owns must not count as a threat.
            Arrow own = shot(f, p, p.getEyePosition().add(0, 0, 6));
            f.ck(!FortuneInsight.threatening(p, own), "own arrow not evidence");
            before = f.sp();
            f.bind("revamp_wheel_reserva");
            // Casting the reserve again switches containment off; it must cost nothing and keep
            // the stored charge.
            f.cast();
            f.ck(!FortuneInsight.contained(p), "toggle off");
            f.near(f.sp(), before, "toggle off free");
            f.ck(p.getPersistentData().getIntOr("lotm_fortune", 0) == 1,
                    "earned charge survives containment cleanup");

            // Statistical reading respects protected space.
            ready(f, 9, "revamp_wheel_leitura");
            // Denies every use permission during the reading and restores allow-all afterwards, so
            // later sections are not blocked.
            WorldService.setUsePermission((who, pos) -> false);
            before = f.sp();
            f.cast();
            f.ticks(50);
            f.near(f.sp(), before, "protected area never pays");
            WorldService.setUsePermission((who, pos) -> true);

            // Calculation on a drawn bow narrows arrow spread without changing speed.
            ready(f, 8, "revamp_wheel_calculo");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
            p.startUsingItem(InteractionHand.MAIN_HAND);
            // Lowers the private `useItemRemaining` by 20 through reflection, so the bow counts as
            // drawn for 20 ticks without waiting for them.
            Field remaining = LivingEntity.class.getDeclaredField("useItemRemaining");
            remaining.setAccessible(true);
            remaining.setInt(p, p.getUseItemRemainingTicks()
                    - 20);
            f.ticks(5);
            // The launch vector has a small sideways x component and a length of 3.0. Calculation
            // must shrink the x component while keeping the length at 3.0.
            Vec3 trajectory = new Vec3(0.06, 0, 1).normalize().scale(3.0);
            Arrow aimed = new Arrow(f.l, p, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
            aimed.setPos(p.getEyePosition());
            aimed.setDeltaMovement(trajectory);
            f.l.addFreshEntity(aimed);
            f.actors.add(aimed);
            f.ck(Math.abs(aimed.getDeltaMovement().x) < Math.abs(trajectory.x),
                    "preview reduces native arrow launch spread");
            f.near(aimed.getDeltaMovement().length(), 3.0, "preview preserves actual arrow speed");
            f.ck(p.getUseItem().is(Items.BOW), "native bow preview does not consume weapon");
            p.stopUsingItem();

            // New Wheel identity validates the existing category reading rather than a private oracle path.
            ready(f, 8, "revamp_wheel_divinacao");
            enemy.snapTo(f.at.add(0, 0, 5));
            OccultState occult = OccultService.state(p);
            // Only the zombie is added to the known mobs, so selecting the warden is refused
            // without charge.
            occult.mobs.add("minecraft:zombie");
            OccultService.save(p, occult);
            Divination.open(p, "revamp_wheel_divinacao");
            before = f.sp();
            Divination.select(p, "mob|minecraft:warden");
            f.near(f.sp(), before, "unknown divination target not billed");
            Divination.select(p, "mob|minecraft:zombie");
            f.ck(Divination.busy(p), "new Wheel module starts real existing category reading");
            f.near(f.sp(), before - 5.6, "full reading charges declared cost");
            // Calls `Divination.tick` by hand each tick for 65 ticks; the reading must finish and
            // record a zombie result within that time.
            for (int i = 0; i < 65; i++) {
                f.ticks(1);
                Divination.tick(p);
            }
            f.ck(!Divination.busy(p), "Wheel reading resolves in finite time");
            f.ck(OccultService.state(p).readings.stream()
                            .anyMatch(r -> r.target().equals("minecraft:zombie")),
                    "Wheel reading records real result receipt");
            before = f.sp();
            // Selecting the zombie again straight away hits the shared reading cooldown and must
            // not charge.
            Divination.select(p, "mob|minecraft:zombie");
            f.near(f.sp(), before, "shared reading cooldown cannot be bypassed");

            // Two-part disaster system: bounded randomness and physical custody/impact.
            disaster(f, "revamp_wheel_calamidade");
            disaster(f, "revamp_wheel_infortunio");
            f.report("fortune-insight", 11);
            return f.checks;
        }
    }
}
