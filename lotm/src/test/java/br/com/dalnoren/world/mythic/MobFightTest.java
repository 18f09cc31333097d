/*
 * Runs two fights in one shared session. A zombie spawned three blocks from the player and given a
 * 1000-point player attack must leave experience orbs worth 5 in total near its body. Then each of
 * two mythic kinds is spawned 20 blocks off in X and 7 in Z, about √449 ≈ 21.2 blocks away. The
 * player's chat and action-bar output is watched for the kind's warning, and after the kind's
 * warning ticks the player's health must have dropped.
 */
package br.com.dalnoren.world.mythic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fights with the player: a zombie the player kills drops its experience, and the wide mythic creatures walk up to the player and strike. */
class MobFightTest {
    /**
     * Opened in start and closed in stop; both tests use the same player.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void aZombieKilledByThePlayerDropsFiveExperience() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        Zombie zombie = EntityTypes.ZOMBIE.spawn(level, player.blockPosition().offset(3, 0, 0), EntitySpawnReason.NATURAL);
        // 1000 damage is far more than a zombie's health, and the player-attack source is what
        // makes the kill count as the player's, which vanilla needs before it drops experience.
        zombie.hurtServer(level, level.damageSources().playerAttack(player), 1000.0F);
        // Sums every orb in the zombie's box grown by 2, since the drop can be split over several
        // orbs.
        int experience = level.getEntitiesOfClass(ExperienceOrb.class, zombie.getBoundingBox().inflate(2), e -> true).stream().mapToInt(ExperienceOrb::getValue).sum();
        assertEquals(5, experience);
    }

    /** The abyss demon (1.3 wide) and the twilight giant (2 wide), some 21 blocks off, reach the player and land their telegraphed blow. */
    @Test
    void wideMythicCreaturesWalkUpAndStrike() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        // The player is shared, so health is restored at the start of each pass and the mob is
        // discarded at the end, keeping the first kind out of the second fight.
        for (MythicKind kind : List.of(MythicKind.ABYSS_DEMON, MythicKind.TWILIGHT_GIANT)) {
            player.setHealth(player.getMaxHealth());
            MythicEntity mob = MythicContent.ENEMIES.get(kind.id).get().spawn(level, player.blockPosition().offset(20, 0, 7), EntitySpawnReason.NATURAL);
            // Built from the kind's own attack through MythicTactics, so the expected action-bar
            // line follows whichever attack the kind is given.
            String warning = "[action bar] " + MythicTactics.warningKey(MythicTactics.attackFor(kind));
            List<String> shown = List.of();
            // Ticks one at a time, at most 300 times, stopping at the first tick whose output
            // holds the warning; shown keeps only the last tick's lines.
            for (int i = 0; i < 300 && !shown.contains(warning); i++) shown = session.run("tick");
            assertTrue(shown.contains(warning), kind + " telegraphs its blow, at " + mob.distanceTo(player));
            assertTrue(mob.distanceTo(player) <= kind.reach, kind + " walked up: " + mob.distanceTo(player));
            float health = player.getHealth();
            // Runs exactly the kind's warning delay after the telegraph, so the blow must land
            // within that window.
            session.run("tick " + kind.warning);
            assertTrue(player.getHealth() < health, kind + " strikes");
            mob.discard();
        }
    }
}
