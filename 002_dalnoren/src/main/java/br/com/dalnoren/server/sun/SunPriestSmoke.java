/*
 * Runs an in-world smoke test of every seventh-sequence Sun power against real server mechanics:
 * it clears a stone-floored air box far from spawn, adds a vulnerable survival fake player and a
 * zombie, then exercises each power in turn. Each section resets the player's character state with
 * acquire, casts through prepare, cost debit and execute, advances the game clock with per-tick
 * power updates, and asserts on inventory, health, effects, entity tags, tool charges or lighting.
 * The static checks counter, the ordered map of replaced blocks and the list of spawned actors are
 * shared across sections so the finally block can undo world changes whichever check fails.
 */
package br.com.dalnoren.server.sun;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** Real-world adapter smoke for every seventh-sequence Sun power. */
public final class SunPriestSmoke {
    /**
     * Fake player with a fresh random UUID on each run, so the cleanup in run can remove exactly
     * its ledger entries by owner; it is made vulnerable and put in survival so damage and mining
     * go through normal player rules.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmSunPriest"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }
    }

    /**
     * Reset to zero at the start of run and returned on success, so the caller learns how many
     * assertions passed.
     */
    private static int checks;
    /**
     * Counts the assertion, then throws with the reason when it is false; there is no soft
     * failure, so the first failed check ends run and goes straight to its finally cleanup.
     */
    private static void check(boolean value, String reason) { checks++;
        if (!value) throw new IllegalStateException("Sun priest smoke: " + reason); }
    /** acquire: configures actual sequence, history, HP, and spirituality; each cast debits its own cost. */
    private static void acquire(ServerPlayer p, String id) {
        // Drops any runtime power state left by the previous section for this UUID before the
        // character is rebuilt.
        SunPowers.clear(p.getUUID());
        // Round-trips a fresh state through JSON so sequence, epoch, spirituality and history can
        // be overwritten as plain properties.
        JsonObject json = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
        json.addProperty("sequenceId", "sun_7");
        json.addProperty("epoch", 3);
        json.addProperty("spirituality", 100);
        JsonArray history = new JsonArray();
        // Adds sun_9, sun_8 and sun_7 in that order, giving the character the full path down to
        // the current sequence.
        for (int i = 9; i >= 7; i--) history.add("sun_" + i);
        json.add("history", history);
        CharacterState state = CharacterState.fromJson(json.toString());
        // The ability must bind before anything is saved; a refused bind fails the run with the
        // ability id.
        check(state.bind(0, 0, id).allowed(), "bind " + id);
        PlayerService.save(p, state);
        // Full health, no absorption, no effects and an empty inventory give every section the
        // same starting condition; the tick counter is also pushed 400 ahead.
        p.setHealth(p.getMaxHealth());
        p.setAbsorptionAmount(0);
        p.removeAllEffects();
        p.getInventory().clearContent();
        p.setInvulnerableTime(0);
        p.damageCooldownTime = 0;
        p.tickCount += 400;
    }

    /**
     * Casting follows the order prepare, then debit, then execute: prepare returns null when it
     * accepts or a refusal text, which is put into the failure reason.
     */
    private static void cast(ServerPlayer p, String id) {
        String refusal = SunPowers.prepare(p, id);
        check(refusal == null, "prepare " + id + " / " + refusal);
        CharacterState state = PlayerService.state(p);
        // The debit uses the overworld game time, which the sections set by hand, so each cast
        // sees the clock that the fixture controls.
        check(state.tryActivate(id, p.level().getServer().overworld().getGameTime(),
                SunPowers.implemented()).allowed(), "cost debit " + id);
        // The debited state is saved before execute runs, so the power works on the state that has
        // already paid its cost.
        PlayerService.save(p, state);
        SunPowers.execute(p, id);
    }
    /**
     * Sets the clock to from+1 through from+count and bumps the player's tick counter before each
     * SunPowers.tick; for example from=t with count=10 ends at t+10, which is why later calls
     * start from t+10.
     */
    private static void ticks(ServerLevelData clock, ServerPlayer p, long from, int count) {
        for (int i = 1; i <= count; i++) { clock.setGameTime(from + i); p.tickCount++; SunPowers.tick(p); }
    }

    /** Builds a native open-column sky prerequisite and waits for Minecraft's own light chunk worker. */
    private static void awaitNativeSky(MinecraftServer server, ServerLevel level, BlockPos base,
            Map<BlockPos, BlockState> restore) {
        // Clear the two columns above the marked blocks up to the build limit so they see the sky.
        for (int x = 0; x <= 1; x++) for (int y = base.getY() + 5; y <= level.getMaxY(); y++) {
            // Both columns are at z+4 and x 0 or 1, from five blocks above base, just over the
            // fixture box, up to the build limit.
            BlockPos pos = new BlockPos(base.getX() + x, y, base.getZ() + 4);
            // Only BlockState is recorded for restoring, so any block entity here would lose its
            // data; the run fails instead.
            if (level.getBlockEntity(pos) != null) throw new IllegalStateException(
                    "Solar sky fixture refuses block entity");
            // putIfAbsent keeps the first recorded original if a position is already in the
            // restore map.
            restore.putIfAbsent(pos, level.getBlockState(pos));
            // Only non-air blocks are replaced, which avoids needless block updates on an already
            // open column.
            if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        ThreadedLevelLightEngine engine = level.getChunkSource().getLightEngine();
        // Block to chunk coordinates use >>4; with base 3008 the columns at x 3008 to 3009 and z
        // 3012 all fall in chunk 188,188, so relighting this one chunk covers them.
        CompletableFuture<ChunkAccess> future = engine.lightChunk(
                level.getChunk(base.getX() >> 4, base.getZ() >> 4), false);
        // Pushes the queued lighting work so the future can complete.
        engine.tryScheduleUpdate();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // managedBlock keeps the server thread running queued tasks while it waits, until the
        // light future finishes or 20 seconds pass.
        server.managedBlock(() -> future.isDone() || System.nanoTime() >= deadline);
        // A timeout fails the run; join then rethrows if the lighting future completed with an
        // error.
        if (!future.isDone()) throw new IllegalStateException("Solar fixture native sky lighting timeout");
        future.join();
        // Checks the air cells at base height directly above the marked row, which is where the
        // column needs sky.
        check(level.canSeeSky(base.offset(1, 0, 4)) && level.canSeeSky(base.offset(0, 0, 4)),
                "native open-sky fixture light confirmed");
    }

    /**
     * Returns the number of passed checks; any failed check throws after the world has been
     * restored.
     */
    public static int run(MinecraftServer server) {
        // Runs only when the JVM system property lotm.smoke is true.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated smoke only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Game time and difficulty are captured first so the finally block can put them back.
        long original = level.getGameTime();
        Difficulty difficulty = level.getDifficulty();
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        Probe p = null;
        SmokeLoadedArea loading = null;
        try {
            // Difficulty is forced to NORMAL for the run and reset to the captured value in
            // finally.
            server.setDifficulty(Difficulty.NORMAL, true);
            BlockPos base = new BlockPos(3008, 280, 3008);
            loading = new SmokeLoadedArea(level, base);
            // Fixture box of 13 by 18 by 6 blocks, 1404 positions: the layer at y-1 becomes stone
            // and the rest air; each original state is stored in insertion order for restoring.
            for (int x = -6; x <= 6; x++) for (int z = -5; z <= 12; z++) for (int y = -1; y <= 4; y++) {
                BlockPos at = base.offset(x, y, z);
                // Loads the chunk before reading or replacing the position.
                level.getChunk(at);
                if (level.getBlockEntity(at) != null) throw new IllegalStateException(
                        "Sun priest fixture refuses existing block entity");
                blocks.put(at, level.getBlockState(at));
                level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_ALL);
            }
            p = new Probe(level);
            p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
            level.addNewPlayer(p);
            // Every section sets the clock explicitly, starting 1000 ticks past the real time and
            // moving forward 500 before each later power.
            long t = original + 1000;
            clock.setGameTime(t);
            // Every ability in the sun_7 catalog entry must have an adapter in completeIds,
            // otherwise the run fails before any casting.
            for (String id : Catalog.INSTANCE.sequence("sun_7").abilityIds()) check(
                    SunPowerDefinitions.completeIds().contains(id), "explicit adapter " + id);

            // Consecrated water: three real water bottles plus a reagent; one dose cleanses one contaminant.
            acquire(p, "sun_7_r2_agua_consagrada");
            // With an empty inventory, preparation must be refused.
            check(SunPowers.prepare(p, "sun_7_r2_agua_consagrada") != null, "water creation cannot invent bottles");
            // Slots 0 to 2 get water bottles and slot 3 the glowstone reagent.
            for (int i = 0; i < 3; i++) p.getInventory().setItem(i,
                    PotionContents.createItemStack(Items.POTION, Potions.WATER));
            p.getInventory().setItem(3, new ItemStack(Items.GLOWSTONE_DUST));
            cast(p, "sun_7_r2_agua_consagrada");
            ticks(clock, p, t, 10);
            check(p.getInventory().countItem(SunContent.WATER.get()) == 3,
                    "three physical consecrated waters produced");
            // The creation also consumed its three real bottles; the later field cleansing proves that
            // a glass bottle may be returned, not that the three-bottle cost was refunded.
            check(p.getInventory().countItem(Items.POTION) == 0
                            && p.getInventory().countItem(Items.GLOWSTONE_DUST) == 0,
                    "actual three bottles and reagent consumed");
            // A sculk vein on the top of the stone floor, one block diagonal from the player, is
            // the contaminant that the dose should clear.
            BlockPos vein = base.offset(1, 0, 1);
            level.setBlock(vein, Blocks.SCULK_VEIN.defaultBlockState()
                    .setValue(BlockStateProperties.DOWN, true), Block.UPDATE_CLIENTS);
            // Slot 0 is the main hand here, so the first consecrated water produced must land
            // there for useOn to take it.
            check(p.getMainHandItem().is(SunContent.WATER.get()), "first output occupies main hand");
            // Simulates using the held item on the top face of the vein block.
            UseOnContext use = new UseOnContext(p, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(vein), Direction.UP, vein, false));
            SunContent.WATER.get().useOn(use);
            // Expected result is 3 waters down to 2, the vein gone, and one glass bottle returned.
            check(level.getBlockState(vein).isAir()
                            && p.getInventory().countItem(SunContent.WATER.get()) == 2
                            && p.getInventory().countItem(Items.GLASS_BOTTLE) == 1,
                    "one actual contaminant cleared by one dose and one returned glass");

            // Group consecration adds four HP of melee damage against undead.
            Zombie enemy = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            check(enemy != null, "hostile exists");
            enemy.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 2.5, 0, 0);
            enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
            enemy.getAttribute(Attributes.ARMOR).setBaseValue(0);
            enemy.setHealth(200);
            enemy.setNoAi(true);
            actors.add(enemy);
            level.addFreshEntity(enemy);
            // Called after the entity is added to the level.
            loading.ensureVisible();
            t += 500;
            clock.setGameTime(t);
            acquire(p, "sun_7_consagracao_de_grupo");
            p.getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
            cast(p, "sun_7_consagracao_de_grupo");
            ticks(clock, p, t, 10);
            float hp = enemy.getHealth();
            // The attack event is posted before the 1-point hit so listeners see the attack; the
            // expected loss is 1 base plus 4 bonus, which is 5.
            NeoForge.EVENT_BUS.post(new AttackEntityEvent(p, enemy));
            enemy.hurtServer(level, level.damageSources().playerAttack(p), 1);
            check(Math.abs(hp - enemy.getHealth() - 5) < .01, "native melee hit receives four HP undead blessing");
            // Clears hurt invulnerability so the second hit is not ignored as a repeated hit.
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            hp = enemy.getHealth();
            NeoForge.EVENT_BUS.post(new AttackEntityEvent(p, enemy));
            enemy.hurtServer(level, level.damageSources().playerAttack(p), 1);
            // A second hit by the same attacker within one second gets no bonus.
            check(Math.abs(hp - enemy.getHealth() - 1) < .01, "blessing has actual one-second per-attacker limit");

            // Purifying Cut deals sixteen HP with one real melee cut.
            t += 500;
            clock.setGameTime(t);
            acquire(p, "sun_7_r2_corte_purificador");
            p.getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
            cast(p, "sun_7_r2_corte_purificador");
            ticks(clock, p, t, 10);
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            hp = enemy.getHealth();
            NeoForge.EVENT_BUS.post(new AttackEntityEvent(p, enemy));
            enemy.hurtServer(level, level.damageSources().playerAttack(p), 1);
            // The same 1-point hit must now remove 16 HP in total.
            check(Math.abs(hp - enemy.getHealth() - 16) < .01, "prepared real cut produces sixteen HP");

            // Blessed tool starts with 32 charges; only a confirmed break debits the shared tool ledger.
            t += 500;
            clock.setGameTime(t);
            acquire(p, "sun_7_r2_forja_de_bencao");
            p.getInventory().setItem(0, new ItemStack(Items.IRON_PICKAXE));
            p.getInventory().setItem(1, new ItemStack(Items.GLOWSTONE_DUST));
            cast(p, "sun_7_r2_forja_de_bencao");
            ticks(clock, p, t, 10);
            // A copy of the held pickaxe is used to read the charge count from the shared tool
            // ledger.
            ItemStack copied = p.getMainHandItem().copy();
            check(SunPriestPowers.toolCharges(p, copied) == 32, "blessed real tool starts at32");
            // With sculk nearby, mining fatigue is denied.
            BlockPos sculk = base.offset(1, 0, 0);
            level.setBlock(sculk, Blocks.SCULK.defaultBlockState(), Block.UPDATE_ALL);
            // The effect is applied while sculk is one block beside the player and must not take
            // hold.
            p.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 100));
            check(!p.hasEffect(MobEffects.MINING_FATIGUE), "actual mining fatigue denied near corruption");
            // A break event without a world change spends no charge.
            BlockPos mine = base.offset(1, -1, 1);
            // The floor stone under the vein position is the block to mine; this first event is
            // posted without removing the block.
            BreakBlockEvent attempt = new BreakBlockEvent(level, mine, level.getBlockState(mine), p);
            NeoForge.EVENT_BUS.post(attempt);
            // One tick at t+11 lets the power compare the event with the world, where the block is
            // still there.
            ticks(clock, p, t + 10, 1);
            check(SunPriestPowers.toolCharges(p, copied) == 32, "attempt without world change consumes no charge");
            attempt = new BreakBlockEvent(level, mine, level.getBlockState(mine), p);
            NeoForge.EVENT_BUS.post(attempt);
            // The real removal happens after the event; the tick at t+12 must then debit exactly
            // one charge, 32 to 31.
            level.removeBlock(mine, false);
            ticks(clock, p, t + 11, 1);
            check(SunPriestPowers.toolCharges(p, copied) == 31, "confirmed world break debits shared tool ledger once");

            // Dawn summon: a weak apparition loses invisibility while the reveal lasts.
            level.setBlock(mine, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(sculk, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            t += 500;
            clock.setGameTime(t);
            acquire(p, "sun_7_r2_convocacao_do_amanhecer");
            loading.ensureVisible();
            // Preconditions for the summon: the zombie counts as hostile, is in line of sight and
            // is found by a 12-block box query.
            check(SunPowers.hostile(p, enemy), "dawn_target_is_hostile");
            check(p.hasLineOfSight(enemy), "dawn_target_has_native_sight");
            check(level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(12))
                    .contains(enemy), "dawn_target_is_spatially_queryable");
            // Lowered to 40 HP and tagged as an apparition so it counts as a weak one; the
            // 300-tick invisibility outlasts the reveal.
            enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40);
            enemy.setHealth(40);
            enemy.entityTags().add("lotm_apparition");
            enemy.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 300));
            cast(p, "sun_7_r2_convocacao_do_amanhecer");
            ticks(clock, p, t, 10);
            check(!enemy.hasEffect(MobEffects.INVISIBILITY)
                        && enemy.hasEffect(MobEffects.GLOWING)
                        && enemy.entityTags().contains("lotm_sun_corporeal"),
                    "actual weak apparition exposed physically");
            // After 100 more ticks (up to t+110) the reveal has ended, while the 300-tick
            // invisibility still has time left and must be back.
            ticks(clock, p, t + 10, 100);
            check(enemy.hasEffect(MobEffects.INVISIBILITY)
                            && !enemy.entityTags().contains("lotm_sun_corporeal"),
                    "finite reveal restores remaining prior invisibility");
            enemy.removeAllEffects();

            // Expedition beacon: one visible focus that halves mental effects and breaks after 30 damage.
            t += 500;
            clock.setGameTime(t);
            acquire(p, "sun_7_r2_farol_de_expedicao");
            // The beacon is placed where the player looks, the floor block two blocks diagonal
            // from the player.
            BlockPos floor = base.offset(2, -1, 2);
            p.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(floor));
            cast(p, "sun_7_r2_farol_de_expedicao");
            ticks(clock, p, t, 10);
            // Finds foci by tag within 8 blocks of the player; exactly one is expected, and it is
            // added to actors for cleanup.
            List<LivingEntity> foci = level.getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(8), living -> living.entityTags().contains("lotm_sun_focus"));
            check(foci.size() == 1, "one real visible focus actor");
            LivingEntity focus = foci.getFirst();
            actors.add(focus);
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100));
            // A 100-tick blindness must arrive as 50 ticks while the focus stands.
            check(p.getEffect(MobEffects.BLINDNESS).getDuration() == 50,
                    "real focus halves actual mental effect duration");
            // Two 15-point mob hits from the zombie: the focus must survive the first and be
            // removed at the 30-point total.
            focus.hurtServer(level, level.damageSources().mobAttack(enemy), 15);
            check(!focus.isRemoved(), "focus survives first15HP");
            focus.hurtServer(level, level.damageSources().mobAttack(enemy), 15);
            check(focus.isRemoved(), "focus destroys at30actual damage with no item death");

            // Protection oath needs an explicit consenting target; none is present.
            t += 500;
            clock.setGameTime(t);
            acquire(p, "sun_7_r2_juramento_de_protecao");
            check(SunPowers.prepare(p, "sun_7_r2_juramento_de_protecao") != null,
                    "no implied consent/party target for oath");

            // Solar column strikes the looked-at block after one second.
            t += 500;
            clock.setGameTime(t);
            acquire(p, "sun_7_coluna_solar");
            // The player returns to the base spot and the zombie stands at z+4.5 in the column
            // beside the marked block at x+1.
            p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
            enemy.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 4.5, 0, 0);
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            BlockPos marked = base.offset(1, -1, 4);
            // The column needs open sky over the marked block.
            awaitNativeSky(server, level, base, blocks);
            // Aim just above the marked block's top face and confirm the ray hits it before casting.
            Vec3 aim = Vec3.atBottomCenterOf(marked.above()).add(0.0, 0.001, 0.0);
            p.lookAt(EntityAnchorArgument.Anchor.EYES, aim);
            BlockPos looked = SunPowers.lookedBlock(p, 16);
            // The failure text carries position, eye, angle, aim, permission and line results to
            // show why the ray missed.
            check(marked.equals(looked), "native column fixture ray reaches marked top; expected="
                            + marked + ",actual=" + looked + ",position=" + p.position()
                            + ",eye=" + p.getEyePosition() + ",angle=" + p.getLookAngle()
                            + ",aim=" + aim + ",permission=" + WorldService.mayUse(p, marked)
                            + ",line=" + SunPowers.lineAllowed(p, p.getEyePosition(), aim));
            cast(p, "sun_7_coluna_solar");
            hp = enemy.getHealth();
            // Twenty ticks make one second: the enemy must be unharmed after 19 ticks and lose at
            // least 23.9 HP on the 20th.
            ticks(clock, p, t, 19);
            check(enemy.getHealth() == hp, "column waits full one second");
            ticks(clock, p, t + 19, 1);
            check(hp - enemy.getHealth() >= 23.9, "actual column damages adjacent native enemy");
            // Fixture casts earn no acting progress.
            check(PlayerService.state(p).actingPercent() == 0,
                    "native power fixtures do not forge acting receipts");
            return checks;
        } finally {
            // On every exit, an allow-all use permission is installed and the probe's runtime
            // state and ledger entries are removed.
            WorldService.setUsePermission((player, pos) -> true);
            if (p != null) {
                SunPowers.clear(p.getUUID());
                SunPowerState ledger = SunPowerState.get(level);
                String owner = p.getUUID().toString();
                // Journals are keyed by the probe's UUID string and tools are filtered by owner;
                // setDirty marks the changed ledger for saving.
                ledger.journals.remove(owner);
                ledger.tools.entrySet().removeIf(entry -> entry.getValue().owner.equals(owner));
                ledger.setDirty();
                level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            }
            // Discards spawned actors that are still present; the focus may already be removed by
            // its damage test.
            for (Entity actor : actors) if (!actor.isRemoved()) actor.discard();
            // Restores every replaced block, fixture and sky columns, from the recorded original
            // states.
            for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet())
                level.setBlock(e.getKey(), e.getValue(), Block.UPDATE_ALL);
            clock.setGameTime(original);
            server.setDifficulty(difficulty, true);
            if (loading != null) loading.close();
        }
    }

    /**
     * Static entry point only; no instances.
     */
    private SunPriestSmoke() {}
}
