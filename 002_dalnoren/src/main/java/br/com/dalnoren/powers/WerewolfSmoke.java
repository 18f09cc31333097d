/*
 * Runs one in-world acceptance pass for the chained_7 powers and fails fast on the first broken
 * expectation. It blanks a box of blocks around a fixed far position and puts a fake-player probe
 * inside. It then resets the probe's character state before each scenario and casts abilities
 * through the same prepare, debit and execute path as real play. Time is advanced by writing the
 * world game time and then calling the expansion tick by hand. Everything it changes (blocks,
 * clock, difficulty, probe, spawned entities, the loaded area) is recorded first and put back in
 * the finally block, even when a check throws.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Single-run native acceptance for physical forms without entity stacking. */
public final class WerewolfSmoke {
    /**
     * Fake player made vulnerable and set to survival, with its connection marked client-loaded,
     * so damage and movement work on it as on a live player.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmWerewolf"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            this.connection.markClientLoaded();
        }

        /**
         * After a successful teleport, snapTo also writes the position directly, so later position
         * checks such as the leap distance read the target coordinates at once.
         */
        @Override
        public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative,
                float yaw, float pitch, boolean camera) {
            boolean ok = super.teleportTo(level, x, y, z, relative, yaw, pitch, camera);
            if (ok) {
                this.snapTo(x, y, z, yaw, pitch);
            }
            return ok;
        }
    }

    /**
     * Count of checks evaluated in the current run. It is reset at the start of run and returned
     * on success.
     */
    private static int checks;

    /**
     * The counter is bumped before the test, but a failing check throws, so run only ever returns
     * a count of passed checks.
     */
    private static void check(boolean value, String why) {
        checks++;
        if (!value) {
            throw new IllegalStateException("Werewolf smoke: " + why);
        }
    }

    /**
     * Builds a real state by ingesting chained_9, which must be allowed. It then rewrites the JSON
     * to sequence chained_7 with epoch 3, spirituality 100 and a 9-8-7 history, and saves it.
     * Lunatic pressure, health, ground contact and hotbar slot 0 are reset so each scenario starts
     * from the same baseline.
     */
    private static void acquire(ServerPlayer p) {
        ExpansionPowers.clear(p.getUUID());
        CharacterState state = CharacterState.newState();
        check(state.ingest("chained_9", true).allowed(), "actual initial acquisition fixture");
        var json = JsonParser.parseString(state.toJson()).getAsJsonObject();
        json.addProperty("sequenceId", "chained_7");
        json.addProperty("epoch", 3);
        json.addProperty("spirituality", 100);
        var history = new JsonArray();
        for (String id : List.of("chained_9", "chained_8", "chained_7")) {
            history.add(id);
        }
        json.add("history", history);
        PlayerService.save(p, CharacterState.fromJson(json.toString()));
        p.getPersistentData().putInt("lotm_lunatic_pressure", 0);
        p.setHealth(p.getMaxHealth());
        p.setOnGround(true);
        p.getInventory().setItem(0, ItemStack.EMPTY);
    }

    /**
     * Mirrors a real cast in three ordered steps. prepare returns null or a refusal reason,
     * tryActivate debits using the overworld game time, and the debited state is saved before
     * execute so the power sees the post-debit state.
     */
    private static void cast(ServerPlayer p, String id) {
        String reason = ExpansionPowers.prepare(p, id);
        check(reason == null, "prepare " + id + ": " + reason);
        CharacterState state = PlayerService.state(p);
        check(state.tryActivate(id, p.level().getServer().overworld().getGameTime(), ExpansionPowers.implemented())
                .allowed(), "actual debit " + id);
        PlayerService.save(p, state);
        ExpansionPowers.execute(p, id);
    }

    /**
     * The clock is set before ticking so the powers read the advanced game time.
     */
    private static void tick(ServerPlayer p, ServerLevelData clock, long tick) {
        clock.setGameTime(tick);
        ExpansionPowers.tick(p);
    }

    /**
     * Clearing both the invulnerability window and the damage cooldown lets hits one tick apart
     * all land. hurtServer returning false would mean the hit was swallowed.
     */
    private static void hit(ServerPlayer p, Mob target, float damage) {
        target.setInvulnerableTime(0);
        target.damageCooldownTime = 0;
        check(target.hurtServer(p.level(), p.level().damageSources().playerAttack(p), damage),
                "real native melee contact");
    }

    public static int run(MinecraftServer server) {
        // Boolean.getBoolean reads the JVM system property, so the run is refused unless the
        // server was started with lotm.smoke=true.
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("isolated smoke only");
        }
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // The original game time and difficulty are captured here so the finally block can restore
        // them.
        long original = level.getGameTime();
        Difficulty difficulty = level.getDifficulty();
        // Holds the original block state of each touched position, in insertion order, so
        // restoration replays them in capture order.
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        List<Entity> entities = new ArrayList<>();
        Probe p = null;
        SmokeLoadedArea loading = null;
        try {
            server.setDifficulty(Difficulty.NORMAL, true);
            BlockPos base = new BlockPos(1600, 280, 1600);
            // Keeps the test area loaded until the finally block closes it.
            loading = new SmokeLoadedArea(level, base);
            // Clears a box of 11 by 18 by 7 blocks with a stone floor at y-1. The z range reaches
            // +12 so the eight-block leap and its landing stay inside the cleared, restorable
            // area.
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 12; z++) {
                    for (int y = -1; y <= 5; y++) {
                        BlockPos at = base.offset(x, y, z);
                        level.getChunk(at);
                        // Only block states are saved, so a block entity here could not be
                        // restored and the run aborts instead.
                        if (level.getBlockEntity(at) != null) {
                            throw new IllegalStateException("refuses preexisting block entity");
                        }
                        blocks.put(at, level.getBlockState(at));
                        // Flag 3 sends a block update and notifies clients.
                        level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
                    }
                }
            }
            p = new Probe(level);
            p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0f, 0f);
            level.addNewPlayer(p);
            // Rounds the clock down to a multiple of 40 and moves it 400 ticks past that. For
            // example, 1234 gives (30 + 10) * 40 = 1600.
            long t = ((original / 40L) + 10L) * 40L;
            clock.setGameTime(t);
            acquire(p);
            // Every ability of chained_7 must have a complete power definition before any cast is
            // attempted.
            check(Catalog.INSTANCE.sequence("chained_7").abilityIds().stream()
                    .allMatch(PowerDefinitions.completeIds()::contains), "six explicit complete Werewolf adapters");
            // Base speed is taken before the form so the 1.2 multiplier and the later restoration
            // can be compared against it.
            double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
            cast(p, "chained_7_forma_lupina");
            tick(p, clock, t + 14L);
            // Fourteen ticks after the cast, the form must be active with 400 ticks (20 seconds)
            // of presentation left.
            check(WerewolfPowers.form(p) && PowerForms.remaining(p.getUUID()) == 20L * 20, "real finite transformation plus synchronized presentation state");
            check(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed * 1.2) < 0.001, "body modifies actual speed");
            double before = PlayerService.state(p).spirituality();
            // Between tick 14 and tick 34 (20 ticks, one second), spirituality must fall by
            // exactly 2% of the maximum.
            tick(p, clock, t + 34L);
            check(Math.abs(PlayerService.state(p).spirituality() - before + PlayerService.state(p).maxSpirituality() * 0.02) < 0.001, "form consumes two percent actual maximum spirituality each second");
            check(MadmanPowers.pressure(p) > 0, "lunar form creates persistent pressure");
            // The seal tag is present for one tick only, then removed, so the check shows the form
            // ended because of the seal rather than expiring.
            p.addTag("lotm_sealed");
            tick(p, clock, t + 35L);
            check(!WerewolfPowers.form(p) && PowerForms.remaining(p.getUUID()) == 0L, "public seal ends form and presentation");
            p.removeTag("lotm_sealed");
            check(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed) < 0.001, "form cleanup restores only owned modifier");

            // Each scenario starts 1000 ticks later with a freshly acquired state.
            t += 1000L;
            clock.setGameTime(t);
            acquire(p);
            // A no-AI witch with 8 health placed two blocks ahead. It is added to entities so the
            // finally block discards it if a check fails.
            Witch enemy = EntityTypes.WITCH.create(level, EntitySpawnReason.COMMAND);
            check(enemy != null, "native eligible auxiliary exists");
            enemy.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 2.5, 0f, 0f);
            enemy.setNoAi(true);
            enemy.setHealth(8f);
            entities.add(enemy);
            check(level.addFreshEntity(enemy), "eligible fixture inserted");
            check(level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(8.0)).contains(enemy),
                    "eligible fixture spatially queryable");
            cast(p, "chained_7_garras_e_dentes_venenosos");
            tick(p, clock, t + 14L);
            // The scripted hit at tick 14 is followed by a real hit at tick 15 that must not
            // poison. This shows scripted damage does not count as the first claw and only two
            // real hits trigger poison.
            PowerDamage.hurt(p, enemy, 1f);
            tick(p, clock, t + 15L);
            hit(p, enemy, 1f);
            check(!enemy.hasEffect(MobEffects.POISON), "scripted damage cannot fabricate a second claw receipt");
            tick(p, clock, t + 16L);
            hit(p, enemy, 1f);
            check(enemy.hasEffect(MobEffects.POISON), "second distinct actual claw applies native poison");
            // The UUID and health are captured so subordination can be shown to keep the same
            // entity rather than replacing it.
            UUID originalId = enemy.getUUID();
            float originalHealth = enemy.getHealth();
            cast(p, "chained_7_subordinacao_por_veneno");
            tick(p, clock, t + 32L);
            check(originalId.equals(WerewolfPowers.auxiliary(p)) && enemy.getHealth() == originalHealth,
                    "subordination preserves exact original UUID and health");
            // The subordinated witch keeps NoAI and carries 200 ticks (10 seconds) of
            // presentation.
            check(enemy.isNoAi() && PowerForms.remaining(originalId) == 10L * 20, "bounded auxiliary uses own movement and lupine presentation");
            check(!enemy.hasEffect(MobEffects.POISON), "accepted domination consumes venom without killing target");
            // The witch was NoAI before subordination, so after clearing it must still be NoAI,
            // untagged and with no remaining presentation.
            ExpansionPowers.clear(p.getUUID());
            check(WerewolfPowers.auxiliary(p) == null
                    && !enemy.entityTags().contains("lotm_werewolf_auxiliary")
                    && PowerForms.remaining(originalId) == 0L
                    && enemy.isNoAi(),
                    "cleanup restores original NoAI and identity without a duplicate entity");

            t += 1000L;
            clock.setGameTime(t);
            acquire(p);
            // The witch is still present and wounded from the claw hits, so the scent has one real
            // sample to find.
            cast(p, "chained_7_faro_sanguineo");
            tick(p, clock, t + 16L);
            check(WerewolfPowers.scentSamples(p) == 1, "scent starts from one real observed wounded entity");
            enemy.heal(1f);
            tick(p, clock, t + 17L);
            check(WerewolfPowers.scentSamples(p) > 0, "healing_does_not_erase_a_real_scent_sample");
            WerewolfPowers.clear(p.getUUID());
            check(WerewolfPowers.scentSamples(p) == 0, "explicit_cleanup_expires_scent");
            // The witch stays in entities, and the finally loop skips it because it is already
            // removed.
            enemy.discard();

            t += 1000L;
            clock.setGameTime(t);
            acquire(p);
            // Removes one floor block under the leap path, four blocks ahead; the landing at z+8.5
            // is still on stone.
            level.setBlock(base.offset(0, -1, 4), Blocks.AIR.defaultBlockState(), 3);
            // Fall distance is preset to 5 so the check after landing can show the leap neither
            // resets nor adds to it.
            p.fallDistance = 5;
            cast(p, "chained_7_salto_feral");
            // After 24 ticks the probe must be more than 1.9 blocks up. By tick 34 it must sit at
            // base z + 8.5 within 0.01.
            for (int i = 1; i <= 24; i++) tick(p, clock, t + i);
            check(p.getY() > base.getY() + 1.9, "eight-block leap reaches two-block physical arc");
            for (int i = 25; i <= 34; i++) tick(p, clock, t + i);
            check(Math.abs(p.getZ() - (base.getZ() + 8.5)) < 0.01 && p.fallDistance == 5,
                    "leap lands eight blocks away and preserves accumulated fall distance");
            ExpansionPowers.clear(p.getUUID());
            check(PowerForms.remaining(p.getUUID()) == 0L, "logout-style cleanup cannot retain public form");
            return checks;
        } finally {
            // Resets WorldService's use-permission check to one that accepts every player and
            // position.
            WorldService.setUsePermission((player, pos) -> true);
            if (p != null) {
                // Powers are cleared before the probe is removed so no per-player power state
                // outlives it.
                ExpansionPowers.clear(p.getUUID());
                level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            }
            for (Entity entity : entities) {
                if (!entity.isRemoved()) entity.discard();
            }
            // Original blocks are written back before the clock and difficulty, and the loaded
            // area is closed last.
            for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
                level.setBlock(entry.getKey(), entry.getValue(), 3);
            }
            clock.setGameTime(original);
            server.setDifficulty(difficulty, true);
            if (loading != null) loading.close();
        }
    }
}
