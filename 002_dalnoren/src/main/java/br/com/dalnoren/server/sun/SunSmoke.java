/*
 * Runs an in-server smoke test of the sun powers against the live overworld. It carves a
 * stone-floored air box, adds a vulnerable fake survival player, and drives each power through the
 * prepare, debit, execute and per-tick path. Each scenario then checks observed health,
 * absorption, effects, attributes, items or event outcomes. run is the only entry point: acquire
 * resets the player and grants one ability before each scenario, cast activates it, and ticks
 * advances the world clock and the power tick one step at a time. The static check counter is
 * reset by run and returned once every check has passed. A finally block restores the recorded
 * blocks, game time, difficulty, permission hook and this probe's saved power state.
 */
package br.com.dalnoren.server.sun;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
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

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public final class SunSmoke {
    /**
     * Number of check calls in the current run; run zeroes it first and returns it at the end.
     */
    private static int checks;

    /**
     * Fake player made damageable and put in survival, so hurt, absorption, effects and inventory
     * behave as for an ordinary player; the random UUID keys its saved state and ledger entries,
     * which run removes afterwards.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmSunProbe"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }
    }

    /**
     * The counter rises before the test, so a failing call is counted too; the exception aborts
     * run and hands control to its finally block.
     */
    private static void check(boolean result, String why) {
        checks++;
        if (!result) throw new IllegalStateException("Sun smoke: " + why);
    }

    /**
     * Gives the probe exactly one ability: it drops any live power state and builds a character
     * from a fresh state's JSON with the ability's sequence, an epoch of 10 minus the sequence
     * level, and spirituality 100. It then binds the ability, saves the character, and resets
     * health, cooldowns, food, effects and inventory so no earlier scenario leaks in.
     */
    private static void acquire(ServerPlayer p, String id) {
        SunPowers.clear(p.getUUID());
        Catalog.Ability ability = Catalog.INSTANCE.ability(id);
        Catalog.Sequence seq = Catalog.INSTANCE.sequence(ability.sequenceId());
        JsonObject json = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
        json.addProperty("sequenceId", seq.id());
        json.addProperty("epoch", 10 - seq.level());
        json.addProperty("spirituality", 100);
        JsonArray history = new JsonArray();
        // Lists every sun sequence from 9 down to the target; for a level-8 ability this gives
        // sun_9 and sun_8, with epoch 2.
        for (int i = 9; i >= seq.level(); i--) history.add("sun_" + i);
        json.add("history", history);
        CharacterState state = CharacterState.fromJson(json.toString());
        // Binding must be accepted, or the scenario would test an unbound ability.
        check(state.bind(0, 0, id).allowed(), "fixture bind " + id);
        PlayerService.save(p, state);
        p.setHealth(p.getMaxHealth());
        p.setAbsorptionAmount(0.0F);
        // Clearing invulnerability and damage cooldown lets the next hurt call land at once.
        p.setInvulnerableTime(0);
        p.damageCooldownTime = 0;
        p.tickCount += 400;
        p.getFoodData().setFoodLevel(20);
        p.removeAllEffects();
        // An empty inventory is what makes the reagent-free refusal in the cleaning scenario
        // meaningful.
        p.getInventory().clearContent();
    }

    /**
     * Mirrors a real activation: prepare returns null or a refusal text, tryActivate debits the
     * cost at the overworld game time, and the debited state is saved before execute applies the
     * power.
     */
    private static void cast(ServerPlayer p, String id) {
        String refusal = SunPowers.prepare(p, id);
        check(refusal == null, "prepare " + id + " / " + refusal);
        CharacterState state = PlayerService.state(p);
        check(state.tryActivate(id, p.level().getServer().overworld().getGameTime(), SunPowers.implemented()).allowed(), "cost debit " + id);
        PlayerService.save(p, state);
        SunPowers.execute(p, id);
    }

    /**
     * Sets the game time to from+1 through from+ticks, one SunPowers.tick per step; callers chain
     * calls, so ticks(t, 59) then ticks(t+59, 1) cover t+1 to t+60 without a gap.
     */
    private static void ticks(ServerLevelData clock, ServerPlayer p, long from, int ticks) {
        for (int i = 1; i <= ticks; i++) {
            clock.setGameTime(from + i);
            p.tickCount++;
            SunPowers.tick(p);
        }
    }

    /**
     * Powers that pick their target from the look direction depend on this turn of the eyes.
     */
    private static void aim(ServerPlayer p, Vec3 point) {
        p.lookAt(EntityAnchorArgument.Anchor.EYES, point);
    }

    /**
     * Builds a zombie that is never added to the world and wraps it in a spawn event with the
     * given reason; the caller posts it and reads isSpawnCancelled.
     */
    private static FinalizeSpawnEvent spawnProbe(ServerLevel level, BlockPos base, EntitySpawnReason reason) {
        Zombie mob = EntityTypes.ZOMBIE.create(level, reason);
        check(mob != null, "fresh native spawn probe " + reason);
        mob.snapTo(base.getX() + 3.5D, base.getY(), base.getZ() + 3.5D, 0.0F, 0.0F);
        return new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(), level.getCurrentDifficultyAt(mob.blockPosition()), reason, null, null);
    }

    public static int run(MinecraftServer server) {
        // Boolean.getBoolean reads the JVM system property, so the test only runs when lotm.smoke
        // is set to true.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated smoke only");
        checks = 0;
        ServerLevel level = server.overworld();
        // The cast gives write access to game time, which every scenario steps by hand.
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        long original = level.getGameTime();
        Difficulty priorDifficulty = level.getDifficulty();
        // Records each cell's prior state in insertion order; the finally block replays it in that
        // order.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ArrayList<Entity> entities = new ArrayList<>();
        Probe p = null;
        try {
            // A fixed difficulty keeps the difficulty instance carried by the spawn events the
            // same from run to run.
            server.setDifficulty(Difficulty.NORMAL, true);
            BlockPos base = new BlockPos(2816, 280, 2816);
            // Covers 15 by 25 by 6 cells, 2250 in all: stone at y-1 as the floor, air above it.
            for (int x = -7; x <= 7; x++) for (int z = -6;z <= 18; z++) for (int y = -1; y <= 4; y++) {
                BlockPos at = base.offset(x, y, z);
                // Loads the chunk before the cell is read or overwritten.
                level.getChunk(at);
                // Only block states are recorded, so a block entity could not be restored; the
                // throw still reaches finally, which restores the cells recorded so far.
                if (level.getBlockEntity(at) != null) throw new IllegalStateException("Sun fixture refuses existing block entity");
                blocks.put(at, level.getBlockState(at));
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
            }
            p = new Probe(level);
            p.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
            level.addNewPlayer(p);
            // Scenarios start 1000 ticks past the saved time and move t on between sections, so
            // each one begins after the last one's ticks.
            long t = original + 1000L;
            clock.setGameTime(t);

            // Every authored activation carries an explicit adapter.
            check(SunPowers.implemented().size() >= 16, "sixteen beginner adapters explicitly declared");
            // Every ability of sun_9 and sun_8 must have a complete adapter, not only the
            // implemented set counted above.
            for (int seq = 9; seq >= 8; seq--) for (String id : Catalog.INSTANCE.sequence("sun_" + seq).abilityIds())
                check(SunPowerDefinitions.completeIds().contains(id), "whole sequence has adapter " + id);
            // Nothing is bound yet, so prepare must give a refusal.
            check(SunPowers.prepare(p, "sun_9_hino_de_coragem") != null, "unacquired power rejected");

            // Seq9 chorus: no early shield; protection begins only after three seconds.
            acquire(p, "sun_9_hino_de_coragem");
            // At 20 ticks per second, three seconds is 60 ticks: t+1 to t+59 must give no
            // absorption, and tick t+60 must give 4.
            cast(p, "sun_9_hino_de_coragem");
            ticks(clock, p, t, 59);
            check(p.getAbsorptionAmount() == 0.0F, "song has no early shield");
            ticks(clock, p, t + 59L, 1);
            check(Math.abs(p.getAbsorptionAmount() - 4.0F) < 0.01, "three-second song creates four actual absorption HP");
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100));
            // A 100-tick blindness must land as 80, 20 percent shorter.
            check(p.hasEffect(MobEffects.BLINDNESS) && p.getEffect(MobEffects.BLINDNESS).getDuration() == 80, "fear adaptation shortens actual blindness twenty percent");
            SunPowers.clear(p.getUUID());
            check(p.getAbsorptionAmount() == 0.0F, "cleanup removes only owned absorption");

            // The enemy has 200 health, no armour and no AI, so the damage in later sections reads
            // directly as health lost; it stays in place for the rest of the run.
            Zombie enemy = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            check(enemy != null, "hostile created");
            enemy.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 3.5D, 0.0F, 0.0F);
            enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
            enemy.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
            enemy.setHealth(200.0F);
            enemy.setNoAi(true);
            entities.add(enemy);
            check(level.addFreshEntity(enemy), "actual hostile loaded");
            t += 500L;
            clock.setGameTime(t);

            // Actual mob damage interrupts the chorus without a shield.
            acquire(p, "sun_9_hino_de_coragem");
            cast(p, "sun_9_hino_de_coragem");
            ticks(clock, p, t, 20);
            // Hit at tick 20 of the 60-tick channel; after 50 more ticks, past the 60 mark, there
            // must be no shield and no channel.
            p.hurtServer(level, level.damageSources().mobAttack(enemy), 1.0F);
            ticks(clock, p, t + 20L, 50);
            check(p.getAbsorptionAmount() == 0.0F && !SunPowers.isChanneling(p.getUUID()), "actual damage interrupts chorus without shield");
            t += 500L;
            clock.setGameTime(t);

            // Concrete block target: fifteen percent mining speed, lost when the aim leaves the block.
            acquire(p, "sun_9_r2_cadencia_de_trabalho");
            // The same cell is reused as the torch focus later, so it is reset to air afterwards.
            BlockPos work = base.offset(2, 0, 2);
            level.setBlock(work, Blocks.STONE.defaultBlockState(), 3);
            aim(p, Vec3.atCenterOf(work));
            // The baseline is read before the cast; with a baseline of 1.0 the check expects 1.15.
            double mining = p.getAttributeValue(Attributes.BLOCK_BREAK_SPEED);
            cast(p, "sun_9_r2_cadencia_de_trabalho");
            ticks(clock, p, t, 11);
            check(Math.abs(p.getAttributeValue(Attributes.BLOCK_BREAK_SPEED) - mining * 1.15D) < 0.0001D, "actual mining modifier fifteen percent");
            // Aiming straight up leaves the block, and one tick later the modifier must be gone.
            aim(p, p.getEyePosition().add(0.0D, 10.0D, 0.0D));
            ticks(clock, p, t + 11L, 1);
            check(Math.abs(p.getAttributeValue(Attributes.BLOCK_BREAK_SPEED) - mining) < 0.0001D, "wrong selected block loses modifier");
            level.setBlock(work, Blocks.AIR.defaultBlockState(), 3);
            t += 500L;
            clock.setGameTime(t);

            // Vigil lowers an existing slowness by one level.
            acquire(p, "sun_9_r2_verso_de_vigilia");
            // Amplifier 1 is Slowness II; after the vigil it must be 0.
            p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 400, 1));
            cast(p, "sun_9_r2_verso_de_vigilia");
            ticks(clock, p, t, 10);
            check(p.getEffect(MobEffects.SLOWNESS).getAmplifier() == 0, "vigil reduces exactly one existing fatigue level");
            t += 500L;
            clock.setGameTime(t);

            // After the cast, three 1-damage hits land at t+20, t+40 and t+60, and the fourth at
            // t+80 must cost 7, the base 1 plus 6.
            acquire(p, "sun_9_r2_ritmo_de_combate");
            cast(p, "sun_9_r2_ritmo_de_combate");
            ticks(clock, p, t, 10);
            for (int i = 0; i < 3; i++) {
                clock.setGameTime(t + 20L + i * 20);
                // The level is not ticking the enemy, so its invulnerability never counts down by
                // itself; it is reset before each hit.
                enemy.setInvulnerableTime(0);
                enemy.damageCooldownTime = 0;
                // The attack event is posted before the hurt, the order a real player attack
                // follows, so the power can count the hit.
                NeoForge.EVENT_BUS.post(new AttackEntityEvent(p, enemy));
                enemy.hurtServer(level, level.damageSources().playerAttack(p), 1.0F);
            }
            clock.setGameTime(t + 80L);
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            float before = enemy.getHealth();
            NeoForge.EVENT_BUS.post(new AttackEntityEvent(p, enemy));
            enemy.hurtServer(level, level.damageSources().playerAttack(p), 1.0F);
            check(Math.abs((before - enemy.getHealth()) - 7.0F) < 0.01, "three real timed hits strengthen fourth by six HP");
            t += 500L;
            clock.setGameTime(t);

            acquire(p, "sun_9_r2_cancao_de_repouso");
            // Starting at 8 health, ticks 1 to 159 must not heal, and tick 160, eight seconds in,
            // must bring health to exactly 14.
            p.setHealth(8.0F);
            cast(p, "sun_9_r2_cancao_de_repouso");
            ticks(clock, p, t, 159);
            check(p.getHealth() == 8.0F, "rest cannot heal before full eight seconds");
            ticks(clock, p, t + 159L, 1);
            check(p.getHealth() == 14.0F, "rest heals bounded six actual HP");
            t += 500L;
            clock.setGameTime(t);

            // Anticipatory defense consumes one actual reduction and one fear separately.
            acquire(p, "sun_9_r2_refrao_de_resistencia");
            // The enemy targets the probe through the cast and is cleared afterwards.
            enemy.setTarget(p);
            cast(p, "sun_9_r2_refrao_de_resistencia");
            // The first knockback of strength 1.0 must come out as 0.6, and a second must stay at
            // 1.0.
            LivingKnockBackEvent knock = new LivingKnockBackEvent(p, 1.0F, 1.0D, 0.0D);
            NeoForge.EVENT_BUS.post(knock);
            check(Math.abs(knock.getStrength() - 0.6D) < 0.001D, "reaction reduces one actual knockback forty percent");
            knock = new LivingKnockBackEvent(p, 1.0F, 1.0D, 0.0D);
            NeoForge.EVENT_BUS.post(knock);
            check(knock.getStrength() == 1.0F, "knockback protection spent once");
            // The first nausea is refused and the second is applied, so the fear charge is used up
            // by one effect.
            p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100));
            check(!p.hasEffect(MobEffects.NAUSEA), "one mental effect denied in reaction window");
            p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100));
            check(p.hasEffect(MobEffects.NAUSEA), "reaction fear charge spent once");
            enemy.setTarget(null);
            t += 500L;
            clock.setGameTime(t);

            // Seq8 directed purification deals exactly twelve damage to native undead.
            acquire(p, "sun_8_purificacao_solar");
            aim(p, enemy.getEyePosition());
            cast(p, "sun_8_purificacao_solar");
            before = enemy.getHealth();
            // Cooldowns are reset so the purification's hit is not absorbed by invulnerability.
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            ticks(clock, p, t, 10);
            check(Math.abs((before - enemy.getHealth()) - 12.0F) < 0.01, "solar purification damages native undead twelve HP");
            t += 500L;
            clock.setGameTime(t);

            // Permission must approve every intermediate cell before any debit; walls block targeting.
            acquire(p, "sun_8_purificacao_solar");
            aim(p, enemy.getEyePosition());
            // Denies only cells at z equal to base+2, which lie between the probe at z+0.5 and the
            // enemy at z+3.5, so prepare must refuse and cast is never reached.
            WorldService.setUsePermission((player, pos) -> pos.getZ() != base.getZ() + 2);
            check(SunPowers.prepare(p, "sun_8_purificacao_solar") != null, "protected intermediate cell rejects before debit");
            // Allowing all cells again leaves the wall as the only possible reason for the next
            // refusal.
            WorldService.setUsePermission((player, pos) -> true);
            // A three-high stone column at z+2 blocks the line to the enemy, and it is removed
            // straight after.
            for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, 2), Blocks.STONE.defaultBlockState(), 3);
            check(SunPowers.prepare(p, "sun_8_purificacao_solar") != null, "wall blocks target selection");
            for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, 2), Blocks.AIR.defaultBlockState(), 3);
            t += 500L;
            clock.setGameTime(t);

            // Clear flame cleanses poison only on contact and briefly prevents reapplication.
            acquire(p, "sun_8_r2_chama_clara");
            aim(p, enemy.getEyePosition());
            // Poison must survive the first 10 ticks, be gone by t+14, resist reapplication at
            // once, and take again after 60 more ticks at t+74.
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 100));
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            cast(p, "sun_8_r2_chama_clara");
            ticks(clock, p, t, 10);
            check(p.hasEffect(MobEffects.POISON), "flame_does_not_cleanse_before_contact");
            ticks(clock, p, t + 10L, 4);
            check(!p.hasEffect(MobEffects.POISON), "successful clear flame removes existing poison");
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 100));
            check(!p.hasEffect(MobEffects.POISON), "clear flame prevents reapplication within three seconds");
            ticks(clock, p, t + 14L, 60);
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 100));
            check(p.hasEffect(MobEffects.POISON), "poison protection actually expires");
            t += 500L;
            clock.setGameTime(t);

            acquire(p, "sun_8_r2_resistir_ao_horror");
            cast(p, "sun_8_r2_resistir_ao_horror");
            ticks(clock, p, t, 10);
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100));
            // A 100-tick blindness must land as 40, 60 percent shorter.
            check(p.getEffect(MobEffects.BLINDNESS).getDuration() == 40, "horror reduces actual blindness sixty percent");
            t += 500L;
            clock.setGameTime(t);

            // Cleaning touch needs an actual honey bottle and returns the empty bottle.
            acquire(p, "sun_8_r2_toque_de_limpeza");
            // The inventory is still empty from acquire, so prepare must refuse for lack of honey.
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 100));
            check(SunPowers.prepare(p, "sun_8_r2_toque_de_limpeza") != null, "cleaning without reagent refused");
            p.getInventory().setItem(0, new ItemStack(Items.HONEY_BOTTLE));
            // Aiming straight up puts no entity in the look line.
            aim(p, p.getEyePosition().add(0.0D, 10.0D, 0.0D));
            cast(p, "sun_8_r2_toque_de_limpeza");
            // The swap happens during cast itself, before any tick: no honey and exactly one glass
            // bottle.
            check(p.getInventory().countItem(Items.HONEY_BOTTLE) == 0 && p.getInventory().countItem(Items.GLASS_BOTTLE) == 1,
                    "actual honey consumed and container returned once");
            ticks(clock, p, t, 60);
            check(!p.hasEffect(MobEffects.POISON), "clean touch removes actual poison after channel");
            t += 500L;
            clock.setGameTime(t);

            // Physical consecrated lantern consumes an actual reagent and durable state follows its copied stack.
            acquire(p, "sun_8_r2_lamparina_consagrada");
            // Slot 0 is what the check reads as the main hand, and slot 1 holds the glowstone
            // reagent.
            p.getInventory().setItem(0, new ItemStack(Items.LANTERN));
            p.getInventory().setItem(1, new ItemStack(Items.GLOWSTONE_DUST));
            cast(p, "sun_8_r2_lamparina_consagrada");
            ticks(clock, p, t, 10);
            check(SunPowers.charges(p, p.getMainHandItem()) == 3 && p.getInventory().countItem(Items.GLOWSTONE_DUST) == 0,
                    "physical lantern has three paid charges");
            // The copy is taken before the second cast; reading 2 charges through the copy shows
            // the spend made with the original is visible through it.
            ItemStack copy = p.getMainHandItem().copy();
            t += 300L;
            clock.setGameTime(t);
            cast(p, "sun_8_r2_lamparina_consagrada");
            ticks(clock, p, t, 10);
            check(enemy.hasEffect(MobEffects.GLOWING) && SunPowers.charges(p, copy) == 2,
                    "real reveal and copied lantern share durable two-charge balance");
            t += 500L;
            clock.setGameTime(t);

            // Real consecration focus: a placed torch gates only natural spawns.
            acquire(p, "sun_8_ritual_de_luz");
            // A placed torch serves as the focus; after 100 ticks, natural spawns must be
            // cancelled and spawner spawns left alone.
            BlockPos torch = base.offset(2, 0, 2);
            level.setBlock(torch, Blocks.TORCH.defaultBlockState(), 3);
            aim(p, Vec3.atCenterOf(torch));
            cast(p, "sun_8_ritual_de_luz");
            ticks(clock, p, t, 100);
            FinalizeSpawnEvent natural = spawnProbe(level, base, EntitySpawnReason.NATURAL);
            NeoForge.EVENT_BUS.post(natural);
            check(natural.isSpawnCancelled(), "consecrated real focus blocks new natural weak undead");
            FinalizeSpawnEvent spawner = spawnProbe(level, base, EntitySpawnReason.SPAWNER);
            NeoForge.EVENT_BUS.post(spawner);
            check(!spawner.isSpawnCancelled(), "spawner spawn unaffected");
            // Breaking the torch must end the effect at once, with no further ticks.
            level.setBlock(torch, Blocks.AIR.defaultBlockState(), 3);
            natural = spawnProbe(level, base, EntitySpawnReason.NATURAL);
            NeoForge.EVENT_BUS.post(natural);
            check(!natural.isSpawnCancelled(), "broken focus releases natural spawning");
            t += 500L;
            clock.setGameTime(t);

            // Social memory grants only real distinct observations, never unobserved report data.
            acquire(p, "sun_9_r2_memoria_em_balada");
            // Clearing both sets means only observations made during this scenario count.
            SunPowerState ledger = SunPowerState.get(level);
            SunPowerState.Journal journal = ledger.journal(p.getUUID());
            journal.observed.clear();
            journal.reported.clear();
            ticks(clock, p, t, 40);
            check(!journal.observed.isEmpty(), "actual biome and native species observations recorded");
            // Names the probe never observed must be refused, giving false and no trust.
            check(!ledger.report(p.getUUID(), "fixture", List.of("forged1", "forged2", "forged3")), "unobserved report cannot create trust");
            // The villager is placed near the probe, and after 40 more ticks exactly three
            // distinct observations must be pending.
            Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            check(villager != null, "community fixture exists");
            villager.snapTo(base.getX() + 3.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
            entities.add(villager);
            level.addFreshEntity(villager);
            ticks(clock, p, t + 40L, 40);
            check(ledger.pending(p.getUUID()).size() == 3, "three distinct actual observations available");
            t += 100L;
            clock.setGameTime(t);
            // Reporting the three facts must mark all three as reported and add exactly one trust
            // point across communities.
            cast(p, "sun_9_r2_memoria_em_balada");
            ticks(clock, p, t, 10);
            check(journal.reported.size() == 3 && journal.communityTrust.values().stream().mapToInt(Integer::intValue).sum() == 1,
                    "three actual facts create one community trust receipt");
            // The same observations cannot be reported again, so prepare must refuse.
            check(SunPowers.prepare(p, "sun_9_r2_memoria_em_balada") != null, "repeating observations cannot repeat reward");
            check(PlayerService.state(p).actingPercent() == 0, "activation never fabricates acting objective completion");
            return checks;
        } finally {
            // Runs whether run returns or throws, and reopens permissions even if a failure left
            // the restrictive hook in place.
            WorldService.setUsePermission((player, pos) -> true);
            if (p != null) {
                SunPowers.clear(p.getUUID());
                SunPowerState ledger = SunPowerState.get(level);
                // Journals are keyed by the UUID string and lanterns by owner, so only this
                // probe's entries go; setDirty makes the removal saved.
                ledger.journals.remove(p.getUUID().toString());
                String owner = p.getUUID().toString();
                ledger.lanterns.entrySet().removeIf(e -> e.getValue().owner.equals(owner));
                ledger.setDirty();
                level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            }
            // Entities already removed are skipped.
            for (Entity entity : entities) if (!entity.isRemoved()) entity.discard();
            // Restores every recorded cell, including the work, torch and wall cells changed
            // during the run.
            for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 3);
            clock.setGameTime(original);
            server.setDifficulty(priorDifficulty, true);
        }
    }

}
