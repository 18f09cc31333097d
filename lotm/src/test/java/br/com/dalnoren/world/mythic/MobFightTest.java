package br.com.dalnoren.world.mythic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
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

/** Fights with the player: a zombie the player kills drops its experience. */
class MobFightTest {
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
        zombie.hurtServer(level, level.damageSources().playerAttack(player), 1000.0F);
        int experience = level.getEntitiesOfClass(ExperienceOrb.class, zombie.getBoundingBox().inflate(2), e -> true).stream().mapToInt(ExperienceOrb::getValue).sum();
        assertEquals(5, experience);
    }
}
