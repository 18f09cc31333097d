/*
 * Runs an isolated in-server smoke test of the Sun path's beginner abilities and returns how many
 * checks passed. It clears a stone-floored box far from spawn and adds a fake-player probe, a
 * passive zombie and a villager. For ranks 9 and 8 it binds each old catalog ability ID to the
 * probe, resolves it to one of four current liturgy modules, then drives cast and tick calls while
 * checking effects, spirituality costs and inventory. The finally block puts back the blocks,
 * entities, game time, difficulty and probe data that the run changed.
 */
package br.com.dalnoren.server.sun;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.revamp.LiturgyPowers;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class SunSmoke {
    /**
     * Counts every check call in the current run. It is reset at the start of run and returned
     * when run finishes, so any failure ends the run with an exception instead of a count.
     */
    private static int checks;

    /**
     * Test player with a fresh random UUID on each run. It is made vulnerable and put in survival
     * so damage, effects and costs apply to it. Its client is marked loaded before it joins the
     * level.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmSunProbe"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }
    }

    private static void check(boolean result, String why) {
        checks++;
        if (!result) throw new IllegalStateException("Sun smoke: " + why);
    }

    /**
     * Tolerance is 0.015: a measured spend of 3.99 against 4.0 passes, and 3.98 fails. The message
     * reports both values.
     */
    private static void near(double a, double b, String why) {
        check(Math.abs(a - b) < .015, why + " actual=" + a + " expected=" + b);
    }

    /**
     * Resets the probe before each ID so that no earlier ability leaves runtime, occult, effect,
     * inventory or persistent-flag state behind. It then moves the probe back to origin and saves
     * a fresh admin Sun sequence at the given rank with the ID bound. Health and invulnerability
     * are reset last so that damage in the next test is not ignored.
     */
    private static void acquire(Probe p, int rank, String id, Vec3 origin) {
        RevampRuntime.clear(p);
        SunPowers.clear(p.getUUID());
        OccultService.save(p, new OccultState());
        p.removeAllEffects();
        p.getInventory().clearContent();
        p.getPersistentData().remove("lotm_liturgy_exertion");
        p.getPersistentData().remove("lotm_hymn_mode");
        p.getPersistentData().remove("lotm_flare_narrow");
        p.setShiftKeyDown(false);
        p.setOnGround(true);
        p.snapTo(origin.x, origin.y, origin.z, 0, 0);
        CharacterState state = CharacterState.adminSequence("sun", rank);
        // Binding must be allowed, or the old ID cannot be tested at all.
        check(state.bind(0, 0, id).allowed(), "old book ID binds " + id);
        PlayerService.save(p, state);
        p.setHealth(p.getMaxHealth());
        p.setInvulnerableTime(0);
        p.damageCooldownTime = 0;
    }

    private static void cast(Probe p) {
        // Sends the same "cast" action that arrives over the network, with an empty string and
        // zero as arguments.
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
    }

    /**
     * Each step advances the overworld clock and the probe's tickCount together before the runtime
     * tick. Timers based on either value therefore move in step; for example, 29 steps plus 1 step
     * makes the hymn's 30.
     */
    private static void ticks(ServerLevelData clock, Probe p, int n) {
        for (int i = 0; i < n; i++) {
            clock.setGameTime(clock.getGameTime() + 1L);
            p.tickCount++;
            RevampRuntime.tick(p);
        }
    }

    private static void aim(Probe p, Entity target) {
        // Turns the probe's eyes toward the target's eyes so that the next cast aims at it.
        p.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
    }

    public static int run(MinecraftServer server) {
        // Refuses to run unless the JVM system property lotm.smoke is true, because the method
        // rewrites blocks and the game clock.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated smoke only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        long original = clock.getGameTime();
        Difficulty difficulty = level.getDifficulty();
        var blocks = new LinkedHashMap<BlockPos, BlockState>();
        var actors = new ArrayList<Entity>();
        BlockPos base = new BlockPos(2816, 280, 2816);
        Vec3 origin = Vec3.atBottomCenterOf(base);
        Probe p = null;
        // The loaded area is closed when the try body ends, before the finally block restores the
        // world.
        try (var area = new SmokeLoadedArea(level, base)) {
            server.setDifficulty(Difficulty.NORMAL, true);
            // Box from x-7..x+7, y-1..y+4, z-6..z+18 around base: 15×6×25 = 2250 cells. The bottom
            // layer becomes stone and the rest becomes air. Each cell's original state is stored
            // under an immutable copy, since betweenClosed reuses one mutable position.
            for (BlockPos cell : BlockPos.betweenClosed(base.offset(-7, -1, -6), base.offset(7, 4, 18))) {
                BlockPos at = cell.immutable();
                level.getChunkAt(at);
                // Only block states are saved, so a cell holding a block entity could not be
                // restored and stops the run.
                if (level.getBlockEntity(at) != null) throw new IllegalStateException("Sun fixture refuses existing block entity");
                blocks.put(at, level.getBlockState(at));
                level.setBlock(at, (at.getY() == base.getY()-1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            p = new Probe(level);
            p.snapTo(origin.x, origin.y, origin.z, 0, 0);
            level.addNewPlayer(p);
            clock.setGameTime(original + 1000L);

            // Zombie with no AI, 200 health and zero armor, placed 5 blocks along +z, the
            // direction the probe faces at yaw 0. Zero armor lets any damage show as lost health.
            Zombie enemy = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            check(enemy != null, "native undead");
            enemy.snapTo(origin.x, origin.y, origin.z + 5.0, 0, 0);
            enemy.setNoAi(true);
            enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
            enemy.getAttribute(Attributes.ARMOR).setBaseValue(0);
            enemy.setHealth(200);
            level.addFreshEntity(enemy);
            actors.add(enemy);
            // Villager 2 blocks along +x, used as the community target for the ballad.
            Villager npc = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            check(npc != null, "native community contact");
            npc.snapTo(origin.x + 2.0, origin.y, origin.z, 0, 0);
            npc.setOnGround(true);
            npc.setNoAi(true);
            level.addFreshEntity(npc);
            actors.add(npc);
            area.ensureVisible();

            var exercised = new HashSet<String>();
            int aliases = 0;
            for (int rank = 9; rank >= 8; rank--) {
                for (String oldId : Catalog.INSTANCE.sequence("sun_" + rank).abilityIds()) {
                    acquire(p, rank, oldId, origin);
                    // Old IDs must map to exactly one of the four current module IDs; anything
                    // else fails here.
                    String id = RevampModules.canonical(PlayerService.state(p), oldId);
                    check(Set.of("revamp_sol_hino", "revamp_sol_balada", "revamp_sol_fulgor", "revamp_sol_consagrar").contains(id),
                            "beginner ID has explicit current liturgy mapping: " + oldId + " -> " + id);
                    aliases++;
                    exercised.add(id);
                    // The zombie is reset for every ID so that each flare check starts from 200
                    // health and no effects.
                    enemy.removeAllEffects();
                    enemy.setHealth(200);
                    enemy.setInvulnerableTime(0);
                    enemy.damageCooldownTime = 0;
                    area.ensureVisible();
                    // Spirituality baseline; each branch measures its cost against this value.
                    double sp = PlayerService.state(p).spirituality();

                    // Hymn: still busy after 29 ticks and done on the 30th, even after a camera
                    // turn. A 100-tick blindness then lasts 75 ticks at rank 9 and 65 at rank 8.
                    // The cast costs 4 SP and adds no absorption.
                    if (id.equals("revamp_sol_hino")) {
                        cast(p);
                        check(LiturgyPowers.busy(p), "migrated hymn begins native preparation " + oldId);
                        ticks(clock, p, 29);
                        check(LiturgyPowers.busy(p), "hymn waits full preparation");
                        p.setYRot(90);
                        ticks(clock, p, 1);
                        check(!LiturgyPowers.busy(p), "camera movement does not cancel hymn");
                        p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100));
                        check(p.getEffect(MobEffects.BLINDNESS).getDuration() == (rank == 9 ? 75 : 65),
                                "current courage shortens actual fear at the acquired rank");
                        near(sp - PlayerService.state(p).spirituality(), 4.0, "hymn spends current four SP");
                        check(p.getAbsorptionAmount() == 0f, "retired absorption shield is not silently re-enabled");
                    } else if (id.equals("revamp_sol_fulgor")) {
                        aim(p, enemy);
                        cast(p);
                        ticks(clock, p, 14);
                        check(enemy.hasEffect(MobEffects.GLOWING) && enemy.hasEffect(MobEffects.WEAKNESS),
                                "migrated flare exposes and weakens actual undead");
                        near(enemy.getHealth(), 200.0, "wide flare has its stated utility effect");
                        ticks(clock, p, 100);
                        PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
                        aim(p, enemy);
                        sp = PlayerService.state(p).spirituality();
                        cast(p);
                        p.setYRot(90);
                        ticks(clock, p, 14);
                        check(enemy.getHealth() < 200.0f, "focused flare captured aim deals actual damage after camera turn");
                        near(sp - PlayerService.state(p).spirituality(), 8.4, "focused flare current cost");
                    } else if (id.equals("revamp_sol_consagrar")) {
                        cast(p);
                        ticks(clock, p, 79);
                        check(p.getInventory().countItem(SunContent.WATER.get()) == 0, "holy water cannot appear early");
                        ticks(clock, p, 1);
                        check(p.getInventory().countItem(SunContent.WATER.get()) == 3
                                        && p.getInventory().countItem(Items.GLOWSTONE_DUST) == 0
                                        && p.getInventory().countItem(Items.POTION) == 0,
                                "empty inventory receives three authenticated waters");
                        // Takes the first water stack and copies it before use. The original must
                        // cure poison; the copy must then fail and leave the poison, and exactly
                        // one glass bottle must come back.
                        ItemStack water = ItemStack.EMPTY;
                        for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++) {
                            if (p.getInventory().getItem(slot).is(SunContent.WATER.get())) {
                                water = p.getInventory().getItem(slot);
                                break;
                            }
                        }
                        ItemStack copy = water.copy();
                        p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
                        check(LiturgyPowers.water(p, water, p) && !p.hasEffect(MobEffects.POISON),
                                "physical holy water cleans actual poison");
                        p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
                        check(!LiturgyPowers.water(p, copy, p) && p.hasEffect(MobEffects.POISON),
                                "copied spent receipt cannot repeat effect");
                        check(p.getInventory().countItem(Items.GLASS_BOTTLE) == 1, "one physical bottle returned once");
                    } else {
                        var journal = SunPowerState.get(level).journal(p.getUUID());
                        journal.observed.clear();
                        journal.reported.clear();
                        journal.communityTrust.clear();
                        ticks(clock, p, 40);
                        check(journal.observed.size() >= 3, "actual biome and two native species provide facts");
                        aim(p, npc);
                        // A sneaking cast at the villager reports three facts and raises summed
                        // trust by exactly 1. A repeat cast adds nothing and spends no
                        // spirituality.
                        p.setShiftKeyDown(true);
                        cast(p);
                        check(journal.reported.size() == 3 && journal.communityTrust.values().stream().mapToInt(Integer::intValue).sum() == 1,
                                "migrated ballad reports three actual facts to native community once");
                        cast(p);
                        check(journal.reported.size() == 3, "same facts cannot duplicate trust");
                        near(PlayerService.state(p).spirituality(), sp, "sharing already observed facts is free");

                        // An upright cast facing yaw 180, away from both mobs, must grant
                        // absorption and speed after 30 ticks and cost 2 SP in total.
                        p.setShiftKeyDown(false);
                        p.setYRot(180);
                        cast(p);
                        ticks(clock, p, 30);
                        check(p.hasEffect(MobEffects.ABSORPTION) && p.hasEffect(MobEffects.SPEED) && p.getAbsorptionAmount() > 0f,
                                "every migrated ballad ID also grants the practical self-first rally without a target");
                        near(sp - PlayerService.state(p).spirituality(), 2.0,
                                "migrated rally commits its two-SP cost once");
                    }
                    // No branch may raise the acting percentage.
                    check(PlayerService.state(p).actingPercent() == 0,
                            "activation does not fabricate acting for " + oldId);
                }
            }
            // Requires at least 16 old IDs across both ranks, and together they must cover all
            // four modules.
            check(aliases >= 16 && exercised.equals(Set.of(
                    "revamp_sol_hino", "revamp_sol_balada", "revamp_sol_fulgor", "revamp_sol_consagrar")),
                    "all sixteen old beginner IDs exercise the four current modules");
            return checks;
        } finally {
            WorldService.setUsePermission((who, pos) -> true);
            // p is still null if setup failed before the probe was created.
            if (p != null) {
                RevampRuntime.clear(p);
                SunPowers.clear(p.getUUID());
                SunPowerState ledger = SunPowerState.get(level);
                // Drops the probe's journal, keyed by its UUID string, and marks the saved data
                // dirty so the removal is persisted.
                ledger.journals.remove(p.getUUID().toString());
                ledger.setDirty();
                level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            }
            for (Entity actor : actors) actor.discard();
            // Writes back every original block state in the order it was captured.
            for (var block : blocks.entrySet()) level.setBlock(block.getKey(), block.getValue(), Block.UPDATE_CLIENTS);
            clock.setGameTime(original);
            server.setDifficulty(difficulty, true);
        }
    }
}
