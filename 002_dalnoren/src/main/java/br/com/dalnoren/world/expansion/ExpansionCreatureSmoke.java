/*
 * Runs an in-server smoke test over every expansion creature species. It clears a temporary
 * stone-and-air arena high above the overworld, adds two fake survival players, spawns real
 * entities, and drives ExpansionCreatures.configure, tick and contain while the game clock is
 * advanced by hand. Each assertion goes through require, which counts it in the static checks
 * counter and throws on the first failure. For each species it checks registry and asset identity,
 * three attack windows leading to containment, a 60-tick extraction, save and reload, and death,
 * then runs separate fixtures for ray cover, the aquatic shore stop, the flight arc and custody
 * expiry. Every replaced block state, spawned mob, both players and the game time are put back in
 * a finally block.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.world.SpecimenCustody;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.WorldState;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class ExpansionCreatureSmoke {
    /**
     * Counts every require call, including the one that fails. It is reset at the start of run,
     * and because a failed check throws, the value run returns is the number of checks that
     * passed.
     */
    private static int checks;

    /**
     * The counter goes up before the test, so a failing check is still counted. The message is
     * prefixed so a failure names this suite.
     */
    private static void require(boolean ok, String message) {
        checks++;
        if (!ok) throw new IllegalStateException("Expansion creatures: " + message);
    }

    /**
     * Adds up the stack sizes in every inventory slot holding the item registered under id, so
     * split stacks count together. For example, stacks of 3 and 1 give 4. The per-species
     * before/after comparisons depend on this total.
     */
    private static int count(FakePlayer player, String id) {
        int result = 0;
        Item item = LotmMod.item(id);
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item)) result += player.getInventory().getItem(i).getCount();
        }
        return result;
    }

    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean is true only when the JVM system property lotm.smoke is set to
        // "true". Without it the run refuses to start, because it rewrites overworld blocks and
        // the world clock.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke required");
        checks = 0;
        ServerLevel level = server.overworld();
        // The clock is driven directly through the level data so every tick call below sees an
        // exact, chosen game time.
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        long originalTime = level.getGameTime();
        // Every fixture is built relative to this fixed position.
        BlockPos origin = new BlockPos(3008, 285, 3008);
        // Holds the first state seen at each position the run overwrites, and only that first
        // state, because later captures check containsKey. Insertion order is kept, so the finally
        // block replays the states in the order they were captured.
        Map<BlockPos, BlockState> restore = new LinkedHashMap<>();
        List<Mob> actors = new ArrayList<>();
        // The first fake player is the reservation owner throughout. The second is a bystander
        // used to prove that a non-owner cannot advance containment or the silk-thread puzzle.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmMoonSources"));
        FakePlayer other = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmSourceOther"));
        // Both probes are put in survival mode and made vulnerable, so the later health and poison
        // checks observe real damage.
        for (FakePlayer probe : List.of(player, other)) {
            probe.setGameMode(GameType.SURVIVAL);
            probe.setPermanentlyInvulnerable(false);
            probe.connection.markClientLoaded();
        }
        try {
            // Clears an 81 by 13 box with a stone floor at y-1 and air from y0 to y3, which is
            // 5265 positions. getChunk loads each chunk before it is read. Any block entity aborts
            // the run, because restoring only the BlockState would lose that block entity's data.
            for (int x = -40; x <= 40; x++) for (int z = -6; z <= 6; z++) for (int y = -1; y <= 3; y++) {
                BlockPos pos = origin.offset(x, y, z);
                level.getChunk(pos);
                if (level.getBlockEntity(pos) != null) throw new IllegalStateException("Fixture avoids existing block entities");
                restore.put(pos, level.getBlockState(pos));
                level.setBlock(pos, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            // The players start 6 and 7 blocks east of origin. The per-species loop moves them
            // again on every tick.
            player.snapTo(origin.getX() + 6, origin.getY(), origin.getZ(), 0, 0);
            other.snapTo(origin.getX() + 7, origin.getY(), origin.getZ(), 0, 0);
            level.addNewPlayer(player);
            level.addNewPlayer(other);
            // Extraction needs a tool in hand. Later the hand is emptied to prove that losing the
            // tool cancels extraction.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));
            other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));

            // The registry must hold exactly 72 species entries.
            require(ExpansionCreatureContent.SPECIES.size() == 72, "72 registered identities; this alone does not certify art or encounters");
            for (ExpansionCreatureCatalog.Species s : ExpansionCreatureCatalog.INSTANCE.species()) {
                EntityType<? extends Mob> type = (EntityType<? extends Mob>) ExpansionCreatureContent.SPECIES.get(s.id()).get();
                // Each entity type's registry key must be the lotm namespace plus the catalog id,
                // and its default loot table must be empty, so drops can only come from the
                // custody path tested below.
                require(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString().equals("lotm:" + s.id()), "explicit registry identity: " + s.id());
                require(type.getDefaultLootTable().isEmpty(), "no inherited vanilla drops: " + s.id());
                // Reach must lie in (0, 16] blocks and attack duration in [8, 80] ticks. The later
                // distance clamp and travel check rely on these bounds.
                require(s.combatReach() > 0.0 && s.combatReach() <= 16.0 && s.attackTicks() >= 8 && s.attackTicks() <= 80, "bounded advertised attack geometry: " + s.id());
                // The kill chance for one organ must be 0.85 at Looting 0, 0.90 at Looting 1, and
                // exactly 1.0 at Looting 3 and above. The first two are compared with a 1e-9
                // tolerance because they are floating-point results.
                require(Math.abs(s.killChance(0) - 0.85) < 0.000000001 && Math.abs(s.killChance(1) - 0.90) < 0.000000001
                        && s.killChance(3) == 1.0 && s.killChance(99) == 1.0, "one-organ kill chance clamps Looting: " + s.id());
                require(s.combatSummary().contains(s.runtimeMechanic()) && !s.acquisitionSummary().isBlank(), "field guide derives from actual behavior and custody rules: " + s.id());
                boolean art = ExpansionAssets.creature(s.id()) && s.outputs().stream().allMatch(outputId -> ExpansionAssets.png("item/" + outputId));
                require(art && ExpansionCreatures.ready(s.id()), "every species has its own ready skin and ingredient art: " + s.id());
                for (String output : s.outputs()) require(ExpansionWorld.sourceReady(output) == art, "each organ requires its real species and own assets");
            }

            // now begins 100 ticks after the saved time and only moves forward for the rest of the
            // run. Each species continues from the time the previous one left off.
            long now = originalTime + 100L;
            for (String id : ExpansionCreatureCatalog.INSTANCE.species().stream().map(ExpansionCreatureCatalog.Species::id).toList()) {
                // Clearing the inventory and re-equipping shears each time gives every species the
                // same starting state for the count comparisons.
                player.getInventory().clearContent();
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));
                ExpansionCreatureCatalog.Species s = ExpansionCreatureCatalog.INSTANCE.species(id);
                require(ExpansionCreatures.ready(id), "delivered creature has own skin, every output and adapter: " + id);
                player.setHealth(player.getMaxHealth());
                // The species must be active at the first tick of its first advertised activity
                // range.
                require(s.active(s.activity().getFirst().getFirst()), "schedule includes the actual first advertised tick: " + id);
                // Only the rooster is also checked to be inactive at tick 12000.
                if (id.equals("aurora_rooster")) require(!s.active(12_000L), "aurora rooster excludes midday and ordinary night");
                EntityType<? extends Mob> type = (EntityType<? extends Mob>) ExpansionCreatureContent.SPECIES.get(id).get();
                Mob actor = type.create(level, EntitySpawnReason.EVENT);
                require(actor != null, "real specimen factory: " + id);
                actors.add(actor);
                // Rebuilds an 11 by 11 by 10 cube around origin: all water for aquatic species,
                // otherwise stone below origin and air above. Positions outside the first box,
                // from y-5 to y-2, are captured before they are changed, so they are restored too.
                for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) for (int y = -5; y <= 4; y++) {
                    BlockPos pos = origin.offset(x, y, z);
                    level.getChunk(pos);
                    if (!restore.containsKey(pos)) {
                        if (level.getBlockEntity(pos) != null) throw new IllegalStateException("Water fixture avoids block entities");
                        restore.put(pos, level.getBlockState(pos));
                    }
                    level.setBlock(pos, (s.water() ? Blocks.WATER : (y < 0 ? Blocks.STONE : Blocks.AIR)).defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                // Each species starts from the current now before it is configured and spawned.
                clock.setGameTime(now);
                actor.snapTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, 0, 0);
                ExpansionCreatures.configure(actor, level, origin, player.getUUID(), s.outputs().getFirst());
                require(level.addFreshEntity(actor), "specimen enters real entity lifecycle: " + id);
                // visualPhase is what is sent to clients. This test expects 0 for idle, 1 during
                // telegraph, 3 for recovery and 4 once contained.
                ExpansionCreatureContent.SpecimenActor visual = (ExpansionCreatureContent.SpecimenActor) actor;
                require(visual.visualPhase() == 0, "new tracker receives idle phase: " + id);
                require(actor.getMaxHealth() == s.health() && actor.getHealth() == s.health(), "per-species health registered: " + id);
                if (s.water()) {
                    require(actor.typeHolder().is(EntityTypeTags.AQUATIC), "royal jellyfish classified aquatic");
                    require(actor.typeHolder().is(EntityTypeTags.CAN_BREATHE_UNDER_WATER), "royal jellyfish breathes underwater");
                } else if (s.flying()) require(actor.typeHolder().is(EntityTypeTags.FALL_DAMAGE_IMMUNE), "flight fall immunity: " + id);
                CompoundTag tag = actor.getPersistentData();
                // This key is looked up with WorldService.claimOwner. It must stay null until an
                // extraction completes, and then it must name the owner.
                String receipt = "expansion-specimen:" + actor.getUUID();
                String item = tag.getStringOr("lotm_selected_output", "");
                require(item.equals(s.outputs().getFirst()), "reservation preserves requested ingredient: " + id);
                int before = count(player, item);
                // A 5-point fire hit must leave the magma titan's health unchanged.
                if (id.equals("magma_titan")) {
                    float health = actor.getHealth();
                    actor.hurtServer(level, level.damageSources().inFire(), 5.0F);
                    require(actor.getHealth() == health, "magma titan survives actual fire damage");
                    require(s.dimension().equals("minecraft:the_nether"), "magma titan retains Nether identity");
                }

                boolean stingTested = false;
                // Each of the three windows must show a TELEGRAPH phase and then a RECOVERY phase
                // tagged with that window number, within 400 ticks. Otherwise the require after
                // the inner loop fails.
                for (int window = 1; window <= 3; window++) {
                    boolean recovered = false;
                    boolean announced = false;
                    for (int budget = 400; budget-- > 0;) {
                        // Clamps reach minus 1 into [2, 6]. For example, a reach of 4.5 gives 3.5,
                        // a reach of 16 gives 6, and a reach of 1.5 gives 2. Odd windows place the
                        // owner east of the actor and even windows place it west.
                        double distance = Math.min(6.0, Math.max(2.0, s.combatReach() - 1.0));
                        player.snapTo(actor.getX() + (window % 2 == 1 ? distance : -distance), actor.getY(), actor.getZ(), 0, 0);
                        // The bystander is parked 8 east and 3 south of the actor, away from the
                        // owner's spot.
                        other.snapTo(actor.getX() + 8.0D, actor.getY(), actor.getZ() + 3.0D, 0, 0);
                        // The clock advances by one tick before each manual tick, so deadlines
                        // stored as game times are reached in order.
                        clock.setGameTime(now += 1L);
                        ExpansionCreatures.tick(level, actor);
                        if (tag.getLongOr("lotm_window", 0L) == window && tag.getStringOr("lotm_phase", "").equals("TELEGRAPH")) {
                            announced = true;
                            // The telegraph deadline must not already be past. The client-visible
                            // start time must equal the low 24 bits of the stored phase start,
                            // since the mask keeps only those bits.
                            require(tag.getLongOr("lotm_until", 0L) >= now, "telegraph cannot finish before its deadline");
                            require(visual.visualPhase() == 1 && visual.visualPhaseStarted()
                                    == (int) (tag.getLongOr("lotm_phase_started", -1L) & 0xFF_FF_FFL), "actual warning synchronized to clients: " + id);
                        }
                        // Runs once, on the demoness's first ATTACK phase. It resets the player's
                        // hurt invulnerability, damage cooldown, absorption, effects and the
                        // ecology control tag, and moves tickCount forward 400. It then places the
                        // player 1 block away, so the next tick's sting is not blocked by
                        // recent-hit state. The diagnostic message records the hit flag, distance,
                        // phase, health, line of sight and difficulty.
                        if (id.equals("fauna_demoness_9") && !stingTested
                                && tag.getStringOr("lotm_phase", "").equals("ATTACK")) {
                            player.setInvulnerableTime(0);
                            player.damageCooldownTime = 0;
                            player.tickCount += 400;
                            player.setAbsorptionAmount(0.0F);
                            player.removeAllEffects();
                            player.getPersistentData().remove("lotm_ecology_control_until");
                            player.snapTo(actor.getX() + 1.0D, actor.getY(), actor.getZ(), 0, 0);
                            float beforeSting = player.getHealth();
                            clock.setGameTime(now += 1L);
                            ExpansionCreatures.tick(level, actor);
                            require(player.hasEffect(MobEffects.POISON), "real venomous sting applies a bounded poison effect; hit="
                                    + tag.getBooleanOr("lotm_hit", false) + ",distance=" + player.distanceTo(actor)
                                    + ",phase=" + tag.getStringOr("lotm_phase", "")
                                    + ",health=" + beforeSting + "->" + player.getHealth()
                                    + ",sight=" + player.hasLineOfSight(actor)
                                    + ",difficulty=" + level.getDifficulty());
                            // 60 ticks is three seconds at 20 ticks per second. The effect is
                            // removed straight away so it cannot affect later health checks.
                            require(player.getEffect(MobEffects.POISON).getDuration() == 60, "venom lasts three seconds");
                            player.removeEffect(MobEffects.POISON);
                            stingTested = true;
                        }
                        if (id.equals("spectral_silk_spider") && tag.getStringOr("lotm_phase", "").equals("TELEGRAPH")) {
                            // (-dz, dx) turns the attack direction 90 degrees. For example, dx=1,
                            // dz=0 gives (0, 1), so the flank spots are 2 blocks to the +z and -z
                            // sides. The mask checks show that the first flank sets value 2,
                            // repeating that flank or using the bystander changes nothing, and the
                            // owner on the opposite flank makes it 3.
                            double sx = -tag.getDoubleOr("lotm_dz", 0.0D), sz = tag.getDoubleOr("lotm_dx", 0.0D);
                            player.snapTo(actor.getX() + sx * 2.0D, actor.getY(), actor.getZ() + sz * 2.0D, 0, 0);
                            ExpansionCreatures.contain(player, actor);
                            require(tag.getIntOr("lotm_silk_cut_mask", 0) == 2, "first spatial flank cuts only its own thread");
                            ExpansionCreatures.contain(player, actor);
                            require(tag.getIntOr("lotm_silk_cut_mask", 0) == 2, "same flank cannot count as both threads");
                            other.snapTo(actor.getX() - sx * 2.0D, actor.getY(), actor.getZ() - sz * 2.0D, 0, 0);
                            ExpansionCreatures.contain(other, actor);
                            require(tag.getIntOr("lotm_silk_cut_mask", 0) == 2, "second player cannot steal the thread puzzle");
                            player.snapTo(actor.getX() - sx * 2.0D, actor.getY(), actor.getZ() - sz * 2.0D, 0, 0);
                            ExpansionCreatures.contain(player, actor);
                            require(tag.getIntOr("lotm_silk_cut_mask", 0) == 3, "opposite physical flank cuts the other thread");
                            // Cutting both threads must raise the containment steps to the current
                            // window. On the third window this ends the window here rather than
                            // waiting for RECOVERY.
                            require(tag.getIntOr("lotm_contain_steps", 0) == window, "two thread cuts advance one distinct containment");
                            if (window == 3) { recovered = true; break; }
                        }
                        // Reaching RECOVERY for the current window ends the inner loop early.
                        if (tag.getLongOr("lotm_window", 0L) == window && tag.getStringOr("lotm_phase", "").equals("RECOVERY")) {
                            recovered = true;
                            break;
                        }
                    }
                    require(announced && recovered, "actual advertised attack/landing reaches a distinct recovery: " + id + " #" + window);
                    // Recovery shows pose 3 unless this window completed containment, which shows
                    // pose 4.
                    require(visual.visualPhase() == (tag.getBooleanOr("lotm_contained", false) ? 4 : 3),
                            "physical recovery or final containment synchronizes visible pose: " + id);
                    // The distance travelled in the rush may exceed reach only by a 0.001
                    // floating-point tolerance.
                    require(tag.getDoubleOr("lotm_travelled", 0.0D) <= s.combatReach() + 0.001D,
                            "rush cannot travel beyond the marked line: " + id);
                    if (id.equals("magma_titan")) require(actor.getAttributeValue(Attributes.ARMOR) == 0.0D,
                                    "titan exposes its physical armor during cooldown");
                    // An attack cycle must not create a receipt.
                    require(WorldService.claimOwner(level, receipt) == null, "attack cycle cannot itself grant material");
                    // A bystander contain call 2 blocks away must change nothing. The expected
                    // step count is window for the spider, which already advanced through its
                    // threads, and window minus 1 for every other species.
                    other.snapTo(actor.getX() + 2.0D, actor.getY(), actor.getZ(), 0, 0);
                    ExpansionCreatures.contain(other, actor);
                    require(tag.getIntOr("lotm_contain_steps", 0) == (id.equals("spectral_silk_spider") ? window : window - 1),
                            "other player cannot steal contract containment");
                    player.snapTo(actor.getX() + 2.0D, actor.getY(), actor.getZ(), 0, 0);
                    // The owner's call advances one step per window, and a second call in the same
                    // window is ignored.
                    ExpansionCreatures.contain(player, actor);
                    require(tag.getIntOr("lotm_contain_steps", 0) == window, "one containment per distinct physical recovery");
                    ExpansionCreatures.contain(player, actor);
                    require(tag.getIntOr("lotm_contain_steps", 0) == window, "same window cannot count twice");
                    // containment must not complete before the third window.
                    if (window < 3) require(!tag.getBooleanOr("lotm_contained", false), "three windows required");
                }
                require(tag.getBooleanOr("lotm_contained", false) && WorldService.claimOwner(level, receipt) == null,
                        "nonlethal containment alone yields no ingredient");
                // Empties the hand and ticks once. The extraction marker must be gone while
                // containment itself stays, which the later extraction relies on.
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                clock.setGameTime(now += 1L);
                ExpansionCreatures.tick(level, actor);
                require(!tag.contains("lotm_extract_player"), "tool loss cancels extraction without losing containment");
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));
                // Re-equipping shears and calling contain restarts extraction at the current time.
                // After 59 more ticks there must be no receipt, and on the 60th tick the receipt
                // and exactly one item appear.
                ExpansionCreatures.contain(player, actor);
                for (int i = 1; i <= 59; i++) {
                    clock.setGameTime(now += 1L);
                    ExpansionCreatures.tick(level, actor);
                }
                require(WorldService.claimOwner(level, receipt) == null, "59 ticks cannot finish a three-second extraction");
                clock.setGameTime(now += 1L);
                ExpansionCreatures.tick(level, actor);
                require(player.getUUID().equals(WorldService.claimOwner(level, receipt)), "durable owner-bound specimen receipt");
                require(count(player, item) == before + 1, "exactly one physical ingredient reaches player inventory");
                require(tag.getBooleanOr("lotm_spent", false), "spent state follows successful receipt");
                // A repeated contain call followed by an 80-tick jump must not add a second item
                // once the specimen is spent.
                ExpansionCreatures.contain(player, actor);
                clock.setGameTime(now += 80L);
                ExpansionCreatures.tick(level, actor);
                require(count(player, item) == before + 1, "repeated interaction cannot duplicate ingredient");

                // Serializes the whole entity with registry context. The discarding reporter
                // ignores problems, so success is judged only by save's return value and by the
                // checks on the reloaded copy.
                TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
                require(actor.save(saved), "full specimen serialization succeeds");
                ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult());
                // EntityType.by reads the type id from the saved data, so this also proves the
                // custom type resolves back from storage.
                Mob loaded = ((EntityType<? extends Mob>) EntityType.by(input).orElseThrow()).create(level, EntitySpawnReason.EVENT);
                require(loaded != null, "saved custom type resolves");
                loaded.load(input);
                // The reloaded copy is tracked so the finally block discards it.
                actors.add(loaded);
                require(loaded.getClass() == actor.getClass() && loaded.getUUID().equals(actor.getUUID())
                        && loaded.getPersistentData().getBooleanOr("lotm_spent", false),
                        "entity reload preserves class, UUID and spent receipt state");
                require(loaded.getPersistentData().getStringOr("lotm_expedition_owner", "").equals(player.getUUID().toString())
                        && loaded.getPersistentData().getStringOr("lotm_selected_output", "").equals(item),
                        "reservation owner and selected organ persist");
                // A 500-point player attack must not pay out again after extraction.
                actor.hurtServer(level, level.damageSources().playerAttack(player), 500.0F);
                require(count(player, item) == before + 1, "death after extraction cannot grant a second ingredient");
                actor.discard();
                loaded.discard();

                // The rooster has a second output. A second rooster reserved for outputs[1], when
                // killed by the owner, must grant that liquid once under its own receipt key.
                if (id.equals("aurora_rooster")) {
                    Mob second = type.create(level, EntitySpawnReason.EVENT);
                    require(second != null, "second rooster for distinct liquid organ");
                    actors.add(second);
                    second.snapTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, 0, 0);
                    String liquid = s.outputs().get(1);
                    int liquidBefore = count(player, liquid);
                    ExpansionCreatures.configure(second, level, origin, player.getUUID(), liquid);
                    require(level.addFreshEntity(second), "second rooster joins physically");
                    second.hurtServer(level, level.damageSources().playerAttack(player), 500.0F);
                    require(count(player, liquid) == liquidBefore + 1, "reserved second rooster grants its selected liquid, not crest");
                    require(player.getUUID().equals(WorldService.claimOwner(level, "expansion-specimen:" + second.getUUID())),
                            "second organ has its own specimen receipt");
                    second.discard();

                    // A wild rooster with no reservation owner is forced into contained state
                    // under the owner. A plain contain call plus a 20-tick jump starts extraction
                    // of the first output.
                    Mob wild = type.create(level, EntitySpawnReason.EVENT);
                    require(wild != null, "wild multi-output fixture exists");
                    actors.add(wild);
                    wild.snapTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, 0, 0);
                    ExpansionCreatures.configure(wild, level, origin, null, s.outputs().getFirst());
                    require(level.addFreshEntity(wild), "wild multi-output specimen enters entity lifecycle");
                    CompoundTag wildTag = wild.getPersistentData();
                    wildTag.putBoolean("lotm_contained", true);
                    wildTag.putString("lotm_contain_owner", player.getUUID().toString());
                    player.snapTo(wild.getX() + 2.0D, wild.getY(), wild.getZ(), 0, 0);
                    player.setShiftKeyDown(false);
                    ExpansionCreatures.contain(player, wild);
                    clock.setGameTime(now += 20L);
                    ExpansionCreatures.tick(level, wild);
                    require(wildTag.contains("lotm_extract_player"), "wild extraction begins using the selected organ");
                    // A sneaking contain call must switch the selection to the liquid and drop the
                    // pending extraction. After an 80-tick jump, the old deadline must not grant
                    // anything.
                    player.setShiftKeyDown(true);
                    ExpansionCreatures.contain(player, wild);
                    player.setShiftKeyDown(false);
                    require(wildTag.getStringOr("lotm_selected_output", "").equals(liquid)
                            && !wildTag.contains("lotm_extract_player"),
                            "switching organ cancels old extraction while preserving containment");
                    String wildReceipt = "expansion-specimen:" + wild.getUUID();
                    clock.setGameTime(now += 80L);
                    ExpansionCreatures.tick(level, wild);
                    require(WorldService.claimOwner(level, wildReceipt) == null,
                            "old extraction deadline cannot grant the newly selected organ");
                    liquidBefore = count(player, liquid);
                    // The new selection needs its own full run: nothing after 59 ticks, and one
                    // liquid plus a receipt on the 60th.
                    ExpansionCreatures.contain(player, wild);
                    for (int tick = 0; tick < 59; tick++) {
                        clock.setGameTime(now += 1L);
                        ExpansionCreatures.tick(level, wild);
                    }
                    require(WorldService.claimOwner(level, wildReceipt) == null,
                            "newly selected organ still requires the full 60 ticks");
                    clock.setGameTime(now += 1L);
                    ExpansionCreatures.tick(level, wild);
                    require(count(player, liquid) == liquidBefore + 1 && player.getUUID().equals(WorldService.claimOwner(level, wildReceipt)),
                            "new choice arrives once only after its own complete extraction");
                    wild.discard();
                }
            }

            // Resets a strip from x-5 to x20 with a stone floor and air above for the geometry
            // fixtures. It lies inside the first captured box, so the finally block still restores
            // it.
            for (int x = -5; x <= 20; x++) for (int z = -5; z <= 5; z++) for (int y = 0; y <= 3; y++)
                level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int x = -5; x <= 20; x++) for (int z = -5; z <= 5; z++)
                level.setBlock(origin.offset(x, -1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            // This construct is configured with an empty output. The owner stands 3 blocks east
            // and the bystander 20 blocks east.
            Mob ray = ((EntityType<? extends Mob>) ExpansionCreatureContent.SPECIES.get("fauna_justiciar_5").get()).create(level, EntitySpawnReason.EVENT);
            require(ray != null, "geometry fixture creates actual construct");
            actors.add(ray);
            ray.snapTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, 0, 0);
            clock.setGameTime(now);
            ExpansionCreatures.configure(ray, level, origin, player.getUUID(), "");
            require(level.addFreshEntity(ray), "construct geometry actor joins");
            player.snapTo(ray.getX() + 3.0D, ray.getY(), ray.getZ(), 0, 0);
            other.snapTo(ray.getX() + 20.0D, ray.getY(), ray.getZ(), 0, 0);
            player.setHealth(player.getMaxHealth());
            // A 3 by 4 stone wall one block east, between construct and player, must block any
            // window after a 100-tick jump. Removing it must produce TELEGRAPH on the next tick.
            for (int z = -1; z <= 1; z++) for (int y = 0; y <= 3; y++) level.setBlock(origin.offset(1, y, z),
                    Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            clock.setGameTime(now += 100L);
            ExpansionCreatures.tick(level, ray);
            require(ray.getPersistentData().getLongOr("lotm_window", 0L) == 0L, "solid cover prevents target acquisition and warning through walls");
            for (int z = -1; z <= 1; z++) for (int y = 0; y <= 3; y++) level.setBlock(origin.offset(1, y, z),
                    Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            clock.setGameTime(now += 1L);
            ExpansionCreatures.tick(level, ray);
            require(ray.getPersistentData().getStringOr("lotm_phase", "").equals("TELEGRAPH"),
                    "visible target begins a real discharge warning");
            float beforeRay = player.getHealth();
            // Stepping 2 blocks sideways and letting 36 ticks pass must leave health unchanged.
            player.snapTo(ray.getX() + 3.0D, ray.getY(), ray.getZ() + 2.0D, 0, 0);
            clock.setGameTime(now += 36L);
            ExpansionCreatures.tick(level, ray);
            require(player.getHealth() == beforeRay, "one lateral step leaves the marked ray without damage");
            // Forces a telegraph along +x that expires on the next tick and puts the player back
            // on that line. Damage cooldowns are cleared so the following tick must lower health.
            CompoundTag rt = ray.getPersistentData();
            rt.putString("lotm_phase", "TELEGRAPH");
            rt.putLong("lotm_until", now + 1L);
            rt.putDouble("lotm_dx", 1.0D);
            rt.putDouble("lotm_dz", 0.0D);
            player.snapTo(ray.getX() + 3.0D, ray.getY(), ray.getZ(), 0, 0);
            player.setInvulnerableTime(0);
            player.damageCooldownTime = 0;
            player.tickCount += 400;
            clock.setGameTime(now += 1L);
            ExpansionCreatures.tick(level, ray);
            require(player.getHealth() < beforeRay, "standing inside the same marked ray causes actual server damage");
            ray.discard();

            // A single water block at origin holds the fish near its east edge, at x+0.9. A forced
            // ATTACK along +x, with a spawn time 100 ticks in the past, must leave x unchanged and
            // switch to RECOVERY after one tick.
            Mob fish = ((EntityType<? extends Mob>) ExpansionCreatureContent.SPECIES.get("abyss_demonic_fish").get()).create(level, EntitySpawnReason.EVENT);
            require(fish != null, "aquatic boundary fixture factory");
            actors.add(fish);
            level.setBlock(origin, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            fish.snapTo(origin.getX() + 0.9D, origin.getY(), origin.getZ() + 0.5D, 0, 0);
            clock.setGameTime(now);
            ExpansionCreatures.configure(fish, level, origin, player.getUUID(), "");
            require(level.addFreshEntity(fish), "fish joins one-cell water edge fixture");
            CompoundTag ft = fish.getPersistentData();
            ft.putLong("lotm_spawn", now - 100L);
            ft.putString("lotm_phase", "ATTACK");
            ft.putLong("lotm_until", now + 50L);
            ft.putDouble("lotm_dx", 1.0D);
            ft.putDouble("lotm_dz", 0.0D);
            ft.putLong("lotm_attack_start", now);
            player.snapTo(fish.getX() + 3.0D, fish.getY(), fish.getZ(), 0, 0);
            double fishX = fish.getX();
            clock.setGameTime(now += 1L);
            ExpansionCreatures.tick(level, fish);
            require(fish.getX() == fishX && ft.getStringOr("lotm_phase", "").equals("RECOVERY"),
                    "aquatic rush stops at dry shore and opens collection recovery");
            fish.discard();
            level.setBlock(origin, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

            // A forced ATTACK along +x, lasting the bird's attackTicks, starts from the bird's
            // current height while the player stays 6 blocks ahead.
            Mob bird = ((EntityType<? extends Mob>) ExpansionCreatureContent.SPECIES.get("flint_bird").get()).create(level, EntitySpawnReason.EVENT);
            require(bird != null, "flight fixture factory");
            actors.add(bird);
            bird.snapTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, 0, 0);
            clock.setGameTime(now);
            ExpansionCreatures.configure(bird, level, origin, player.getUUID(), "");
            require(level.addFreshEntity(bird), "flight fixture joins");
            ExpansionCreatureCatalog.Species bs = ExpansionCreatures.species(bird);
            CompoundTag bt = bird.getPersistentData();
            bt.putLong("lotm_spawn", now - 100L);
            bt.putString("lotm_phase", "ATTACK");
            bt.putLong("lotm_until", now + bs.attackTicks());
            bt.putDouble("lotm_dx", 1.0D);
            bt.putDouble("lotm_dz", 0.0D);
            bt.putDouble("lotm_attack_y", bird.getY());
            bt.putLong("lotm_attack_start", now);
            double birdY = bird.getY();
            double maximumY = birdY;
            // The packed chunk key is added to the world state's touched chunks to reproduce a
            // block edit in this chunk. The finally block removes it only if this run added it.
            long editedChunk = ChunkPos.containing(origin).pack();
            Set<Long> touched = WorldState.get(level).touchedChunks;
            boolean alreadyEdited = touched.contains(editedChunk);
            try {
                touched.add(editedChunk);
                // Runs 8 ticks past the attack length so the landing finishes. The bird must end
                // beyond x+1.5, peak between 0.2 and 0.651 above its start, and return within 0.01
                // of that start.
                for (int step = 0; step < bs.attackTicks() + 8; step++) {
                    player.snapTo(bird.getX() + 6.0D, bird.getY(), bird.getZ(), 0, 0);
                    clock.setGameTime(now += 1L);
                    ExpansionCreatures.tick(level, bird);
                    maximumY = Math.max(maximumY, bird.getY());
                }
                require(bird.getX() > origin.getX() + 1.5D,
                        "placing a block in the chunk must not freeze already living fauna");
                require(maximumY > birdY + 0.2D && maximumY <= birdY + 0.651D,
                        "swoop has a bounded visible vertical arc: start=" + birdY + ", peak=" + maximumY
                        + ", end=" + bird.position() + ", phase=" + bt.getStringOr("lotm_phase", "")
                        + ", distance=" + bt.getDoubleOr("lotm_travelled", 0.0D)
                        + ", range=" + bs.combatReach() + ", ticks=" + bs.attackTicks());
                require(Math.abs(bird.getY() - birdY) < 0.01D, "complete swoop and landing restore original altitude");
            } finally {
                if (!alreadyEdited) touched.remove(editedChunk);
                bird.discard();
            }

            // A custody fixture for a wild specimen with a random absent owner. With the last
            // sighting 2399 ticks ago it must stay held, and one tick later, at 2400 ticks,
            // release must clear owner, contained flag and steps.
            Mob wild = ((EntityType<? extends Mob>) ExpansionCreatureContent.SPECIES.get("farsman_rabbit").get()).create(level, EntitySpawnReason.EVENT);
            require(wild != null, "custody fixture factory");
            actors.add(wild);
            wild.snapTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, 0, 0);
            clock.setGameTime(now);
            ExpansionCreatures.configure(wild, level, origin, null, "");
            require(level.addFreshEntity(wild), "wild custody fixture joins");
            CompoundTag wt = wild.getPersistentData();
            wt.putString("lotm_contain_owner", UUID.randomUUID().toString());
            wt.putLong("lotm_contain_seen", now - 2_399L);
            wt.putBoolean("lotm_contained", true);
            wt.putInt("lotm_contain_steps", 3);
            require(!SpecimenCustody.releaseAbandoned(level, wild, now), "owner absence cannot expire wild custody before two minutes");
            require(SpecimenCustody.releaseAbandoned(level, wild, now + 1L)
                    && !wt.contains("lotm_contain_owner") && !wt.getBooleanOr("lotm_contained", false)
                    && wt.getIntOr("lotm_contain_steps", -1) == 0,
                    "abandoned wild containment releases only after its full deadline");
            // With a drop contract set, the same absence, now 2401 ticks, must not release the
            // specimen.
            wt.putString("lotm_contain_owner", UUID.randomUUID().toString());
            wt.putLong("lotm_contain_seen", now - 2_400L);
            wt.putBoolean("lotm_drop_contract", true);
            require(!SpecimenCustody.releaseAbandoned(level, wild, now + 1L), "reserved expeditions retain their exclusive owner while absent");
            wild.discard();
            // The left operand is evaluated first, so checks is read before the habitat suite
            // runs. That suite still runs inside this try, so cleanup waits until it finishes.
            return checks + ExpansionHabitatSmoke.run(server);
        } finally {
            // Discards every tracked mob, including ones already discarded, and removes both fake
            // players. It then restores each captured block state in capture order and resets the
            // clock, whether the run passed or threw.
            for (Mob actor : actors) actor.discard();
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            level.removePlayerImmediately(other, Entity.RemovalReason.DISCARDED);
            for (Map.Entry<BlockPos, BlockState> entry : restore.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_CLIENTS);
            clock.setGameTime(originalTime);
        }
    }

    /**
     * Only static members are used, so construction is blocked.
     */
    private ExpansionCreatureSmoke() {
    }
}
