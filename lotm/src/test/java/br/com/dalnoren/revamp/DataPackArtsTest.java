/*
 * Runs arts whose content comes from data packs, in one session: the wound debt damage type, the
 * dream realm dimension and the secret-space dimension. Each test calls arena with its own n,
 * which builds a 17 by 21 stone floor 40·n blocks east of spawn and teleports the player onto it.
 * The floors and mobs of different tests therefore stay apart, though the player and its saved
 * state are shared. cast binds a power to slot 0 and casts it in the same tick. Sequences are set
 * either by the admin command or by saving CharacterState.adminSequence directly.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Arts that run through the data packs' content: the wound debt's damage type, the dream realm and the secret spaces. */
class DataPackArtsTest {
    static StandInLauncher.Session session;
    static BlockPos spawn;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        spawn = session.player().blockPosition();
    }

    @AfterAll
    static void stop() { session.close(); }

    private static String chat(String key, Object... args) { return "[chat] " + Component.translatable(key, args).getString(); }

    /** Its own stone floor in the overworld, the player on it facing south; returns the player's block. */
    private static BlockPos arena(int n) {
        ServerPlayer player = session.player();
        ServerLevel level = session.server().overworld();
        // Floors span x from -8 to 8 around home, so with 40-block steps neighbouring arenas leave
        // a 23-block gap.
        BlockPos home = spawn.offset(n * 40, 0, 0);
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 12; dz++) level.setBlock(home.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 2);
        // Yaw 0 faces south (+Z), which is why walls and zombies are placed with south().
        player.teleportTo(level, home.getX() + .5, home.getY(), home.getZ() + .5, Set.of(), 0F, 0F, false);
        // Drops the lines shown so far, so each test sees only its own output.
        session.shown();
        return home;
    }

    private static void cast(String id) {
        LotmNetwork.sendAction("bind", id, 0);
        LotmNetwork.sendAction("cast", "", 0);
    }

    @Test
    void foolStageShiftsAWoundAndItsDebtIsPaidAsWoundDebtDamage() {
        ServerPlayer player = session.player();
        BlockPos home = arena(0);
        session.run("/lotm admin sequence Dev fool 7");
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), home.south(2), EntitySpawnReason.NATURAL);
        List<DamageSource> taken = new ArrayList<>();
        // An anonymous listener on the NeoForge event bus records the source of each damage event
        // applied to this player. It is unregistered in finally so it does not outlive the test.
        Object listener = new Object() {
            @SubscribeEvent public void taken(LivingDamageEvent.Post e) { if (e.getEntity() == player) taken.add(e.getSource()); }
        };
        NeoForge.EVENT_BUS.register(listener);
        try {
            LotmNetwork.sendAction("bind", "revamp_fool_ferida", 0);
            session.run("tick");
            // 4 damage from the zombie gives the wound a cast can shift.
            player.hurtServer(player.level(), player.damageSources().mobAttack(zombie), 4F);
            LotmNetwork.sendAction("cast", "", 0);
            List<String> seen = new ArrayList<>(session.run("tick"));
            // The shift message carries "2.0" as the amount and limb.0 as the limb.
            assertTrue(seen.contains(chat("lotm.foolstage.wound_shift", "2.0", Component.translatable("lotm.foolstage.limb.0"))), seen.toString());
            float healed = player.getHealth();
            // Armour 20 and Resistance with amplifier 4 (level V) are set only after the shift.
            // Resistance V would cancel ordinary damage entirely, so a full loss of 2 shows the
            // debt bypasses both.
            player.getAttribute(Attributes.ARMOR).setBaseValue(20);
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 400, 4));
            taken.clear();
            session.run("tick 200");
            // Over 200 ticks health must fall by exactly 2 (within 1e-4), in exactly six events,
            // all of FoolStage.DEBT_TYPE.
            assertEquals(healed - 2, player.getHealth(), 1e-4, "the 2.0 shifted come back in full as debt, through armour 20 and Resistance V");
            assertEquals(6, taken.size(), "in six pulses");
            assertTrue(taken.stream().allMatch(source -> source.is(FoolStage.DEBT_TYPE)), "paid as lotm:wound_debt");
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
            zombie.discard();
            // Restores the base armour, effects and health that the shared player carries into
            // later tests.
            player.getAttribute(Attributes.ARMOR).setBaseValue(0);
            player.removeEffect(MobEffects.RESISTANCE);
            player.setHealth(player.getMaxHealth());
        }
    }

    @Test
    void nightmareTakesThePlayerIntoTheDreamRealmAndRecastingWakesThem() {
        ServerPlayer player = session.player();
        BlockPos home = arena(1);
        // The state is saved directly instead of through the admin command.
        PlayerService.save(player, CharacterState.adminSequence("darkness", 7));
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), home.south(5), EntitySpawnReason.NATURAL);
        try {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
            cast("revamp_escuridao_pesadelo");
            List<String> seen = new ArrayList<>(session.shown());
            // Waits the module's own windup() plus one tick, so the test follows any change to the
            // wind-up.
            seen.addAll(session.run("tick " + (RevampModules.get("revamp_escuridao_pesadelo").windup() + 1)));
            assertSame(session.server().getLevel(DreamRealm.DIMENSION), player.level(), "in the dream: " + seen);
            // The entered message carries 30 as its argument.
            assertTrue(seen.contains(chat("lotm.dream.entered", 30)), seen.toString());

            // Casting the same power while in the dream must return the player, within one tick,
            // to within 1 block of home's bottom centre.
            cast("revamp_escuridao_pesadelo");
            session.run("tick");
            assertSame(session.server().overworld(), player.level(), "awake again");
            assertTrue(player.position().distanceTo(Vec3.atBottomCenterOf(home)) < 1, "back where the dream began: " + player.position());
        } finally {
            zombie.discard();
        }
    }

    @Test
    void secretRoomOpensInAWallTakesThePlayerInAndSecretExitBringsThemBack() {
        ServerPlayer player = session.player();
        BlockPos home = arena(2);
        PlayerService.save(player, CharacterState.adminSequence("door", 4));
        BlockPos wall = home.south(2);
        // A 3-block-high stone wall two blocks south of the player. The aim goes at the centre of
        // its middle block.
        for (int y = 0; y <= 2; y++) player.level().setBlock(wall.above(y), Blocks.STONE.defaultBlockState(), 2);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(wall.above()));
        cast("door_4_space_concealment");
        assertTrue(session.run("tick").contains(chat("lotm.secrets.room_open")));

        // wall.getZ() - 0.5 puts the player half a block north of the wall's face, in front of the
        // entrance. 21 ticks then pass there.
        player.teleportTo(wall.getX() + .5, home.getY(), wall.getZ() - .5);
        session.run("tick 21");
        assertEquals(SecretsSorcerer.DIMENSION, player.level().dimension(), "walked through the entrance into the room");
        // The exit command must bring the player back to the overworld, within 1 block of that
        // entrance point.
        session.run("/lotm_secret_exit");
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertTrue(player.position().distanceTo(new Vec3(wall.getX() + .5, home.getY(), wall.getZ() - .5)) < 1, "back at the entrance: " + player.position());
    }

    @Test
    void walkingIntoTheSecretRoomsExitGateBringsThePlayerBackToTheEntrance() {
        ServerPlayer player = session.player();
        BlockPos home = arena(3);
        PlayerService.save(player, CharacterState.adminSequence("door", 4));
        SecretsSorcerer.closeRoom(player); // a room another case left open would open its menu instead
        BlockPos wall = home.south(2);
        for (int y = 0; y <= 2; y++) player.level().setBlock(wall.above(y), Blocks.STONE.defaultBlockState(), 2);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(wall.above()));
        cast("door_4_space_concealment");
        assertTrue(session.run("tick").contains(chat("lotm.secrets.room_open")));
        // Kept as a Vec3 so the same point serves for the walk in and the final distance check.
        Vec3 entrance = new Vec3(wall.getX() + .5, home.getY(), wall.getZ() - .5);
        player.teleportTo(entrance.x, entrance.y, entrance.z);
        session.run("tick 21");
        assertEquals(SecretsSorcerer.DIMENSION, player.level().dimension(), "walked through the entrance into the room");

        // The room is looked up in SecretSpacesData by the player's UUID string. The gate is taken
        // as 5.8 blocks toward -Z from the room's centre.
        Vec3 gate = SecretSpacesData.get(session.server()).rooms.get(player.getUUID().toString()).center().add(0, 0, -5.8);
        player.teleportTo(gate.x, gate.y, gate.z);
        session.run("tick");
        assertEquals(Level.OVERWORLD, player.level().dimension(), "the exit gate lets the player out");
        assertTrue(player.position().distanceTo(entrance) < 1, "back at the entrance: " + player.position());
    }
}
