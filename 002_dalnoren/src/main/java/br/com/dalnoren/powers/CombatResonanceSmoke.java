/*
 * Runs a fixed series of combat-power checks against a real server level and returns how many
 * checks passed. It clears a temporary arena in the overworld, places a fake player and no-AI mobs
 * in it, sets the player's character state through PlayerService, and then calls PowerDamage.hurt
 * with specific power ids. Each expectation goes through check, which counts it and throws on the
 * first failure. It saves every block it overwrites and, in the finally block, puts back the
 * blocks, entities, permission hook and game time. A JSON report is written only after every check
 * has passed.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.enemy.EnemyContent;
import br.com.dalnoren.world.enemy.EnemyEncounters;
import br.com.dalnoren.world.enemy.VeilEnemy;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class CombatResonanceSmoke {
    /**
     * Reset to zero at the start of each run and written into the report, so it counts only the
     * latest run.
     */
    private static int checks;
    private static void check(boolean ok, String msg) {
        checks++; if (!ok) throw new IllegalStateException("Combat resonance: " + msg);
    }
    /**
     * Round-trips a fresh state through JSON to override only these fields. For path "tyrant" and
     * rank 5 this gives sequenceId "tyrant_5", epoch 5, and a history running from tyrant_9 down
     * to tyrant_5 (five entries).
     */
    private static CharacterState state(String path, int rank) {
        JsonObject j = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
        j.addProperty("sequenceId", path + "_" + rank);
        j.addProperty("epoch", 10 - rank);
        j.addProperty("spirituality", 100);
        JsonArray h = new JsonArray();
        for (int n = 9; n >= rank; n--) h.add(path + "_" + n);
        j.add("history", h);
        return CharacterState.fromJson(j.toString());
    }
    /**
     * Restores full health and clears invulnerability and damage cooldown, so the next hit lands
     * and the comparisons with 100 start from a known baseline.
     */
    private static void reset(LivingEntity e) {
        e.setHealth(e.getMaxHealth());
        e.setInvulnerableTime(0);
        e.damageCooldownTime = 0;
    }

    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean is true only when the JVM system property is set to "true", so any
        // other launch refuses to touch the world.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated fixture only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // The original time is restored in finally, and now starts 100 ticks later and is advanced
        // one tick before each encounter tick.
        long original = level.getGameTime();
        long now = original + 100;
        BlockPos at = new BlockPos(5904, 280, 5904);
        // Insertion order is kept, and the finally block writes the recorded states back in that
        // order.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ArrayList<Mob> actors = new ArrayList<>();
        FakePlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmResonance"));
        p.setGameMode(GameType.SURVIVAL);
        p.setPermanentlyInvulnerable(false);
        p.connection.markClientLoaded();
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, at)) {
            // This box is 15 by 17 by 6 blocks, which is 1530 positions, with a stone floor at y
            // -1 and air above it. Only block states are recorded, so the check refuses positions
            // with block entities, whose data could not be put back.
            for (int x = -7; x <= 7; x++) for (int z = -3; z <= 13; z++) for (int y = -1; y <= 4; y++) {
                BlockPos pos = at.offset(x, y, z); level.getChunk(pos);
                check(level.getBlockEntity(pos) == null, "fixture avoids containers");
                blocks.put(pos, level.getBlockState(pos));
                level.setBlock(pos, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            p.snapTo(at.getX() + .5, at.getY(), at.getZ() + .5, 0, 0);
            level.addNewPlayer(p);
            area.ensureVisible();
            // The first power below needs this tyrant rank 5 state, which must be saved before the
            // call.
            PlayerService.save(p, state("tyrant", 5));
            // Every actor except the one at z=8 is submerged in water.
            for (int[] pos : new int[][]{{0,5},{2,5},{-2,5},{4,5},{0,8},{0,9}}) {
                Zombie e = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
                e.setNoAi(true); e.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100); e.setHealth(100);
                e.snapTo(at.getX() + pos[0] + .5, at.getY(), at.getZ() + pos[1] + .5, 0, 0);
                level.addFreshEntity(e); actors.add(e);
                if (pos[1] != 8) {
                    level.setBlock(e.blockPosition(), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                    level.setBlock(e.blockPosition().above(), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                    // Three ticks let the zombie update its own fluid state, so the check sees the
                    // game's real wet flag rather than an assumed one.
                    for (int n = 0; n < 3; n++) e.tick();
                    check(e.isInWaterOrRain(), "native wet state");
                }
            }
            Mob primary = actors.get(0);
            // This 3-wide, 4-high stone wall at z 7 stands between the primary at z 5 and actor 5
            // at z 9.
            for (int y = 0; y < 4; y++) for (int x = -1; x <= 1; x++)
                level.setBlock(at.offset(x, y, 7), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            check(PowerDamage.hurt(p, "tyrant_5_r2_raio_dirigido", primary, 12), "confirmed primary damage");
            check(actors.get(1).getHealth() < 100 && actors.get(2).getHealth() < 100, "two actual wet branches");
            // Actor 3 is as far from branch 1 as branch 1 is from the primary, yet it must stay
            // untouched.
            check(actors.get(3).getHealth() == 100, "secondary cap prevents recursion");
            check(actors.get(4).getHealth() == 100, "dry target excluded");
            check(actors.get(5).getHealth() == 100, "opaque cover excluded");
            // Server-side world protection is an additional deny, not an additional eligibility path.
            for (Mob e : actors) reset(e);
            // Only x below at.x + 1 is allowed. The primary (offset 0) and actor 2 (offset -2)
            // pass, while actor 1 at offset +2 is denied.
            WorldService.setUsePermission((who, pos) -> pos.getX() < at.getX() + 1);
            check(PowerDamage.hurt(p, "tyrant_5_r2_raio_dirigido", primary, 12), "primary in permitted space");
            check(actors.get(1).getHealth() == 100, "protected branch excluded");
            WorldService.setUsePermission((who, pos) -> true);
            // Drain the primary's water so it dries natively.
            for (int y = 0; y < 2; y++) level.setBlock(primary.blockPosition().above(y), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int n = 0; n < 3; n++) primary.tick();
            check(!primary.isInWaterOrRain(), "native dry primary");
            for (Mob e : actors) reset(e);
            // The result is ignored because only the branch health matters here.
            PowerDamage.hurt(p, "tyrant_5_r2_raio_dirigido", primary, 12);
            check(actors.get(1).getHealth() == 100 && actors.get(2).getHealth() == 100, "dry primary cannot conduct");

            // Apparition warns before its spell, and soul damage interrupts the cast.
            for (Mob e : actors) e.discard(); actors.clear();
            VeilEnemy wraith = EnemyContent.ENEMIES.get("mirror_wraith").get().create(level, EntitySpawnReason.EVENT);
            actors.add(wraith);
            wraith.snapTo(at.getX() + .5, at.getY(), at.getZ() + 4.5, 0, 0);
            level.addFreshEntity(wraith);
            check(wraith.entityTags().contains("lotm_apparition") && wraith.entityTags().contains("lotm_spirit"), "new apparition participates in solar/spirit systems");
            // Scheduling the next action at now and then advancing the clock by one tick makes the
            // action due on the first encounter tick.
            wraith.getPersistentData().putLong("lotm_enemy_next", now);
            clock.setGameTime(++now); EnemyEncounters.tick(level, wraith);
            check(wraith.phase() == 1, "actual spell warning before soul hit");
            PlayerService.save(p, state("chained", 5));
            // The soul power needs the chained rank 5 state saved just before it.
            PowerDamage.hurt(p, "chained_5_ferir_a_alma", wraith, 1);
            clock.setGameTime(++now); EnemyEncounters.tick(level, wraith);
            // Phase 3 plus a silence deadline later than now shows the cast was cut off.
            check(wraith.phase() == 3 && wraith.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > now, "soul damage interrupts live hostile cast");

            // Frost is an attribute consequence, while the existing freeze cue remains intact.
            VeilEnemy hound = EnemyContent.ENEMIES.get("veil_hound").get().create(level, EntitySpawnReason.EVENT);
            actors.add(hound); hound.snapTo(at.getX() + 3.5, at.getY(), at.getZ() + 2.5, 0, 0); level.addFreshEntity(hound);
            PlayerService.save(p, state("death", 7));
            // Read before the hit, so the comparison shows the attribute change caused by
            // slowness.
            double speed = hound.getAttributeValue(Attributes.MOVEMENT_SPEED);
            PowerDamage.hurt(p, "death_7_foice_de_geada", hound, 1);
            check(hound.hasEffect(MobEffects.SLOWNESS) && hound.getEffect(MobEffects.SLOWNESS).getDuration() == 40
                    && hound.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed, "frost changes actual charge speed attribute");
            check(hound.getTicksFrozen() >= 80, "existing freeze cue retained");
            for (String id : List.of("tyrant_5_r2_raio_dirigido", "death_7_foice_de_geada",
                    "door_7_r2_geada_do_astrologo", "chained_5_ferir_a_alma")) {
                // The expected text is the signature key when a signature exists, and otherwise
                // the CombatResonance help text.
                String expected = SignatureDefinitions.get(id) == null
                        ? CombatResonance.help(id) : SignatureDefinitions.get(id).key();
                check(PowerDefinitions.describe(id).contains(expected), "description includes real counter " + id);
                check(PowerDefinitions.detailLines(id).contains(expected), "detail list includes real counter " + id);
            }
            // This relative path resolves against the working directory, and its parent folders
            // are created first.
            Path report = Path.of("../../build-reports/0140/combat-resonance-server.json");
            Files.createDirectories(report.getParent());
            // Apart from checks, every value is a literal, and it is true only because any failed
            // check has already thrown.
            Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                    "passed", true, "checks", checks, "wetBranches", 2, "coverAndProtection", true,
                    "soulInterrupt", true, "frostAttribute", true, "descriptionCoverage", true,
                    "connectedClient", false)));
            return checks;
        } finally {
            // This also runs after a failed check. It restores allow-all permission, discards
            // whatever actors remain, removes the fake player, and writes back every recorded
            // block.
            WorldService.setUsePermission((who, pos) -> true);
            for (Mob e : actors) e.discard();
            level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet())
                level.setBlock(e.getKey(), e.getValue(), Block.UPDATE_CLIENTS);
            clock.setGameTime(original);
        }
    }
    private CombatResonanceSmoke() {}
}
