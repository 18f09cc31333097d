/*
 * Casts one power per pathway or Sequence 4 module through the same bind, cast and hold actions
 * the client sends, in one shared session. start lays a 21 by 21 stone floor one block under the
 * spawn once. ready sets the sequence, puts the player back on the spawn with an empty hand, binds
 * the power and drops the lines shown so far, so a test reads only its own output. All tests share
 * one player and world, so zombies and servants are discarded in finally blocks, and the trail
 * test moves the player back to spawn. Tests then check position, attributes, client data, chat
 * lines or spirituality.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.client.OccultClient;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One cast per pathway (darkness, death, twilight giant, red priest) and one per Sequence 4 module (NightwatcherArts, UndyingArts, IronBloodedKnight). */
class DarknessDeathGiantRedPriestCastTest {
    static StandInLauncher.Session session;
    /**
     * Block the player stands on at start; floors, zombies and aim points are all placed relative
     * to it.
     */
    static BlockPos spawn;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        ServerLevel level = session.server().overworld();
        spawn = session.player().blockPosition();
        // dx and dz run from -10 to 10 at y - 1. Flag 2 sends each change to clients without
        // neighbour updates.
        for (int dx = -10; dx <= 10; dx++) for (int dz = -10; dz <= 10; dz++) level.setBlock(spawn.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 2);
    }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Builds the "[chat] " line a translated message is expected to appear as, for whole-line
     * comparison with what session.run returns.
     */
    private static String chat(String key, Object... args) { return "[chat] " + Component.translatable(key, args).getString(); }

    /**
     * Reads the server-side saved state of the session player, so costs are measured where they
     * are charged.
     */
    private static double spirituality() { return PlayerService.state(session.player()).spirituality(); }

    /** Becomes the sequence (Sequence 4 through the saved state, as the admin command stops at 5) at the spawn, empty-handed, binds the power. */
    private static ServerPlayer ready(String pathway, int sequence, String id) {
        session.run("/lotm admin sequence Dev " + pathway + " " + Math.max(5, sequence));
        ServerPlayer player = session.player();
        if (sequence < 5) PlayerService.save(player, CharacterState.adminSequence(pathway, sequence));
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The bind goes through the network action into slot 0, and a tick follows. Calling
        // shown() then collects and ignores the lines gathered so far.
        LotmNetwork.sendAction("bind", id, 0);
        session.run("tick");
        session.shown();
        return player;
    }

    /**
     * spawn.south(n) is n blocks along +Z. The player's eyes are turned to the zombie's eyes so
     * aimed casts point at it.
     */
    private static Zombie zombie(ServerPlayer player, int south) {
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), spawn.south(south), EntitySpawnReason.NATURAL);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        return zombie;
    }

    @Test
    void darknessNightStepCarriesTheWatcherThreeBlocksForward() {
        ServerPlayer player = ready("darkness", 9, "revamp_escuridao_passo");
        // The host simulates no falling: the player stands on the floor (as the module's own smoke sets it).
        player.setOnGround(true);
        // Aiming at a point 5 blocks along +Z makes the look purely +Z, which is why x must not
        // change below.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, player.getEyePosition().add(0, 0, 5));
        Vec3 from = player.position();
        double sp = spirituality();
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick 12");
        // After 12 ticks z must have grown by exactly 3 (tolerance 1e-6), and x must be unchanged.
        assertEquals(from.z + 3, player.getZ(), 1e-6, "stepped 3 blocks south");
        assertEquals(from.x, player.getX(), 1e-6);
        assertTrue(spirituality() < sp, "the step is paid for");
    }

    @Test
    void deathAutopsyReportsTheWitnessedZombieDeath() {
        ServerPlayer player = ready("death", 9, "revamp_morte_autopsia");
        Zombie zombie = zombie(player, 4);
        ServerLevel level = (ServerLevel) player.level();
        // 1000 damage as a player attack kills the zombie outright. The next assert confirms it is
        // dying before the cast.
        zombie.hurtServer(level, level.damageSources().playerAttack(player), 1000.0F);
        assertTrue(zombie.isDeadOrDying());
        // The aim goes to 0.5 above the dying zombie's feet, not to its eye position.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.position().add(0, 0.5, 0));
        LotmNetwork.sendAction("cast", "", 0);
        // 45 ticks pass. Only the start of the report line is compared, so the rest of the report
        // may hold anything.
        List<String> shown = session.run("tick 45");
        String report = "[chat] " + Component.translatable("lotm.funeral.report").getString();
        assertTrue(shown.stream().anyMatch(line -> line.startsWith(report)), "the autopsy reports the trace: " + shown);
    }

    /** The raised zombie, led into another dimension, is still the raiser's servant there. */
    @Test
    void deathServantRaisedFromAZombieKeepsServingInAnotherDimension() {
        ServerPlayer player = ready("death", 6, "revamp_morte_erguer");
        ServerLevel level = (ServerLevel) player.level();
        Zombie dead = zombie(player, 4);
        // The zombie is killed by the player, and then its body is discarded before the cast. Any
        // servant found below therefore cannot be this zombie.
        dead.hurtServer(level, level.damageSources().playerAttack(player), 1000.0F);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, dead.position().add(0, 0.6, 0));
        dead.discard();
        LotmNetwork.sendAction("cast", "", 0);
        // Five holds, each followed by 10 ticks, give 50 ticks of the key held after the cast.
        for (int i = 0; i < 5; i++) {
            LotmNetwork.sendAction("revamp_hold", "", 0);
            session.run("tick 10");
        }
        // The servant is the first mob within 12 blocks of the player's box whose persistent data
        // holds lotm_corpse_owner. If none is found, the test fails with "no servant raised".
        Mob servant = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(12), m -> m.getPersistentData().contains("lotm_corpse_owner"))
                .stream().findFirst().orElseThrow(() -> new AssertionError("no servant raised"));
        try {
            ServerLevel other = session.server().getLevel(SecretsSorcerer.DIMENSION);
            // Keeps the same coordinates and rotation in the secret-space dimension. assertSame
            // then checks that the target level indexes this very object by its UUID.
            servant.teleportTo(other, servant.getX(), servant.getY(), servant.getZ(), Set.of(), 0.0F, 0.0F, true);
            assertSame(servant, other.getEntity(servant.getUUID()), "the servant went through");
            session.run("tick 10");
            assertTrue(!servant.isRemoved(), "the servant lives on in the other dimension");
        } finally {
            // Discarded in finally, so a failed assert does not leave the servant in the shared
            // world.
            servant.discard();
        }
    }

    @Test
    void twilightGiantCommittedStrikeHurtsTheZombieInReach() {
        ServerPlayer player = ready("twilight_giant", 9, "revamp_gigante_crepusculo_golpe");
        Zombie zombie = zombie(player, 2);
        try {
            // Twenty ticks run before and after the cast. Only a drop below maximum health is
            // asserted, not an amount.
            session.run("tick 20");
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick 20");
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the strike lands: " + zombie.getHealth());
        } finally {
            zombie.discard();
        }
    }

    @Test
    void redPriestTauntTurnsTheZombieOnTheHunter() {
        ServerPlayer player = ready("red_priest", 8, "revamp_sacerdote_vermelho_provocar");
        Zombie zombie = zombie(player, 5);
        try {
            double sp = spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            List<String> shown = session.run("tick 15");
            // Whole-line equality with the taunt message, which takes no arguments. The toString
            // gives all shown lines on failure.
            assertTrue(shown.contains(chat("lotm.hunt.taunt")), shown.toString());
            // assertSame requires the zombie's target to be this exact player object.
            assertSame(player, zombie.getTarget(), "the taunted zombie targets the hunter");
            assertTrue(spirituality() < sp, "the taunt is paid for");
        } finally {
            zombie.discard();
        }
    }

    /**
     * Tracking (Red Priest 9) is a passive, never bound: the step of the zombie walking ahead becomes a track the hunter sees.
     */
    @Test
    void redPriestTracksFillWithTheStepOfTheZombieAhead() {
        // ready is not used here because tracking is passive. Only the sequence is set, and
        // nothing is bound.
        session.run("/lotm admin sequence Dev red_priest 9");
        ServerPlayer player = session.player();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        Zombie zombie = zombie(player, 4);
        try {
            // A velocity of 0.25 along +Z for 5 ticks, then zero, gives the one step the javadoc
            // describes.
            zombie.setDeltaMovement(0.0, 0.0, 0.25);
            session.run("tick 5");
            zombie.setDeltaMovement(Vec3.ZERO);
            // The aim goes to 0.05 above the zombie's feet, at the ground where the track lies.
            player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.position().add(0, 0.05, 0));
            session.run("tick 21");
            // Counts the tracks the client has received in OccultClient.data() under hunt.tracks.
            // Exactly one must have arrived after the 21 ticks.
            assertEquals(1, OccultClient.data().getAsJsonObject("hunt").getAsJsonArray("tracks").size(), "the step is one track");
        } finally {
            zombie.discard();
        }
    }

    /** A zombie that walked twenty blocks away leaves ten steps within the hunter's twelve-block sight: all ten show. */
    @Test
    void redPriestSeesEveryStepOfALongTrailWithinSight() {
        session.run("/lotm admin sequence Dev red_priest 9");
        ServerPlayer player = session.player();
        ServerLevel level = (ServerLevel) player.level();
        // A stone lane thirty blocks east, out of the other tests' sight.
        BlockPos lane = spawn.east(30);
        // Lays 26 stone blocks (dz 0 to 25) along +Z, starting at the lane.
        for (int dz = 0; dz <= 25; dz++) level.setBlock(lane.offset(0, -1, dz), Blocks.STONE.defaultBlockState(), 2);
        player.setPos(lane.getX() + 0.5, lane.getY(), lane.getZ() + 0.5);
        Zombie zombie = EntityTypes.ZOMBIE.spawn(level, lane.south(2), EntitySpawnReason.NATURAL);
        try {
            // 0.5 per tick for 40 ticks is nominally 0.5 × 40 = 20 blocks, the javadoc's
            // twenty-block walk.
            zombie.setDeltaMovement(0.0, 0.0, 0.5);
            session.run("tick 40");
            zombie.setDeltaMovement(Vec3.ZERO);
            // The aim goes to the floor 3 blocks south of the lane start, along the trail.
            player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atBottomCenterOf(lane.south(3)));
            session.run("tick 20");
            // Exactly ten tracks in the client data: the steps within twelve blocks, as the
            // javadoc states.
            assertEquals(10, OccultClient.data().getAsJsonObject("hunt").getAsJsonArray("tracks").size(), "the ten steps within twelve blocks");
        } finally {
            zombie.discard();
            // Returning to spawn keeps later tests, which assume the spawn floor, unaffected by
            // this lane.
            player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        }
    }

    @Test
    void nightwatcherWolfHeldThreeSecondsTransformsTheWatcher() {
        // Sequence 4 is reached through the saved state in ready, since the admin command stops at
        // 5.
        ServerPlayer player = ready("darkness", 4, "darkness_4_incomplete_wolf");
        double armor = player.getAttributeValue(Attributes.ARMOR), sp = spirituality();
        LotmNetwork.sendAction("cast", "", 0);
        // Seven rounds run 70 ticks, past the three seconds (60 ticks) named in the test.
        for (int i = 0; i < 7; i++) {
            // The client re-sends the hold every 10 ticks while the hotbar key is down.
            LotmNetwork.sendAction("revamp_hold", "", 0);
            session.run("tick 10");
        }
        // Armour must rise by exactly 8. The body width must exceed 4.5, and spirituality must
        // drop by more than 40.
        assertEquals(armor + 8, player.getAttributeValue(Attributes.ARMOR), 1e-6, "the wolf form is armored");
        assertTrue(player.getBbWidth() > 4.5, "the wolf body is large: " + player.getBbWidth());
        assertTrue(spirituality() < sp - 40, "the transformation is paid for");
        LotmNetwork.sendAction("cast", "", 0);
    }

    @Test
    void undyingAuthorityOpensAnUnderworldGateOnTheAimedFloor() {
        ServerPlayer player = ready("death", 4, "death_4_underworld_authority");
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick");
        // One tick after the cast, the client's current screen is taken as the power's menu.
        Screen menu = session.client().gui.screen();
        String domain = Component.translatable("lotm.undying.domain").getString();
        // Picks the first button with a non-empty label that is a prefix of the translated domain
        // text, so a shortened label still matches.
        Button button = menu.children().stream().filter(c -> c instanceof Button b && !b.getMessage().getString().isEmpty() && domain.startsWith(b.getMessage().getString()))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("no domain button on " + menu));
        // A left click 1 pixel inside the button's top-left corner.
        menu.mouseClicked(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, MouseButtonInfo.screenButton(InputConstants.MOUSE_BUTTON_LEFT)), false);
        List<String> shown = new ArrayList<>(session.run("tick"));
        // atCenterOf of the block under spawn.south(4), plus 0.499, lands just below that floor
        // block's top face, so the look ray meets the floor there.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(spawn.south(4).below()).add(0, 0.499, 0));
        double sp = spirituality();
        // Right button pressed (action 1). The exact 50 cost is checked after this press and
        // before the release sent with action 0.
        session.client().mouseHandler.onButton(InputConstants.MOUSE_BUTTON_RIGHT, 1, 0);
        shown.addAll(session.run("tick"));
        assertEquals(sp - 50, spirituality(), 1e-6, "the gate is paid for");
        session.client().mouseHandler.onButton(InputConstants.MOUSE_BUTTON_RIGHT, 0, 0);
        shown.addAll(session.run("tick"));
        // The aim and domain-on messages may arrive in any of the three ticks, so all three ticks'
        // lines are gathered in shown.
        assertTrue(shown.contains(chat("lotm.undying.domain_aim")) && shown.contains(chat("lotm.undying.domain_on")), shown.toString());
        assertTrue(UndyingUnderworld.active(player), "the underworld domain stands");
        LotmNetwork.sendAction("cast", "", 0);
    }

    @Test
    void ironBloodedGalvanizationHardensTheKnight() {
        ServerPlayer player = ready("red_priest", 4, "red_priest_4_galvanization");
        // Attack damage and spirituality are read before the cast, for the exact +6 and the cost
        // below.
        double damage = player.getAttributeValue(Attributes.ATTACK_DAMAGE), sp = spirituality();
        LotmNetwork.sendAction("cast", "", 0);
        // The steel-on message must appear within the first tick after the cast.
        assertTrue(session.run("tick").contains(chat("lotm.ironblood.steel_on")));
        assertEquals(damage + 6, player.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        assertTrue(spirituality() < sp, "galvanization is paid for");
    }
}
