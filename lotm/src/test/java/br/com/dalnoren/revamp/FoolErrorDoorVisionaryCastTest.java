/*
 * Checks one power from each of the fool, error, door and visionary pathways, plus one Sequence 4
 * power for each, by sending the same bind and cast actions the client sends. The whole class
 * shares one server session and one player. Each test first calls arena with its own index to get
 * a fresh floor and an empty inventory, then sets the player's sequence with the admin command or
 * PlayerService.save. It then casts, runs ticks and checks the chat lines shown, the change in
 * spirituality, the inventory, positions, health or attributes. Zombies and bodies are discarded
 * in finally blocks, so a failed assertion does not leave them in later tests' arenas.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One power per pathway (fool, error, door, visionary) and one per Sequence 4 module, bound and cast as the client sends it. */
class FoolErrorDoorVisionaryCastTest {
    /**
     * Every test uses this one session and its one player, and test order is not fixed. Position,
     * inventory and sequence must therefore be reset at the start of each test rather than
     * assumed.
     */
    static StandInLauncher.Session session;
    /**
     * The player's block when the session starts; each arena is placed at an x offset from it.
     */
    static BlockPos spawn;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        spawn = session.player().blockPosition();
    }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Builds a line in the form session.run returns: the "[chat] " prefix followed by the resolved
     * translation. The args fill the key's placeholders; for example, fear_result with 1 is the
     * line for one frightened target.
     */
    private static String chat(String key, Object... args) { return "[chat] " + Component.translatable(key, args).getString(); }

    /**
     * Reads the live value from the player's state on each call, so a test can compare the value
     * saved before a cast with the value after it.
     */
    private static double spirituality() { return PlayerService.state(session.player()).spirituality(); }

    /** Its own stone floor, the player on it facing south with an empty inventory; returns the player's block. */
    private static BlockPos arena(int n) {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        // Arenas are 40 blocks apart on x, and each floor is 17 blocks wide, from dx -8 to 8.
        // Arena 0 reaches x+8 and arena 1 starts at x+32, so no two floors overlap.
        BlockPos home = spawn.offset(n * 40, 0, 0);
        // The floor reaches 12 blocks south but only 8 north, because the targets are placed south
        // of the player. Flag 2 sends the change to clients without triggering neighbour updates.
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 12; dz++) level.setBlock(home.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 2);
        // Puts the player at the block centre with yaw 0, which faces south (+z) in Minecraft,
        // toward where the tests place their targets.
        player.teleportTo(level, home.getX() + .5, home.getY(), home.getZ() + .5, Set.of(), 0F, 0F, false);
        // Inventory counts such as countItem then start from zero, whatever an earlier test left
        // behind.
        player.getInventory().clearContent();
        session.shown();
        return home;
    }

    /**
     * Binds the power and casts it in the same order the client does, then runs one tick and
     * returns only the lines shown during that tick. Callers add their own extra ticks for windups
     * and delayed effects.
     */
    private static List<String> cast(String id) {
        LotmNetwork.sendAction("bind", id, 0);
        LotmNetwork.sendAction("cast", "", 0);
        return session.run("tick");
    }

    private static Zombie zombie(BlockPos at) {
        return EntityTypes.ZOMBIE.spawn(session.player().level(), at, EntitySpawnReason.NATURAL);
    }

    @Test
    void foolSeerDrawsTheRitualWardWithOneWhiteDye() {
        ServerPlayer player = session.player();
        arena(0);
        session.run("/lotm admin sequence Dev fool 9");
        // Two white dyes are given so that exactly one left afterward shows the circle took one.
        // With zero left, the test could not tell one use from two.
        player.getInventory().add(new ItemStack(Items.DYE.white(), 2));
        double before = spirituality();
        List<String> seen = new ArrayList<>(cast("revamp_fool_ritual"));
        assertTrue(spirituality() < before, "the ward is paid when drawn");
        // The cast's own tick plus these 80 ticks give the ward time to finish and announce
        // itself.
        seen.addAll(session.run("tick 80"));
        assertTrue(seen.contains(chat("lotm.liturgy.ward_on")), seen.toString());
        assertEquals(1, player.getInventory().countItem(Items.DYE.white()), "one white dye draws the circle");
    }

    @Test
    void errorMarauderStealsTheSwordFromAZombieLookingAway() {
        ServerPlayer player = session.player();
        BlockPos home = arena(1);
        session.run("/lotm admin sequence Dev error 9");
        Zombie zombie = zombie(home.south(3));
        try {
            // Yaw 0 turns the zombie south, away from the player standing 3 blocks north of it,
            // which is the looking-away case the theft needs.
            zombie.snapTo(zombie.getX(), zombie.getY(), zombie.getZ(), 0F, 0F);
            zombie.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
            cast("revamp_error_furto");
            // With the cast's tick, 10 ticks pass before the hand and inventory are checked.
            session.run("tick 9");
            assertTrue(zombie.getMainHandItem().isEmpty(), "the zombie's hand is empty: " + zombie.getMainHandItem());
            assertEquals(1, player.getInventory().countItem(Items.IRON_SWORD), "the sword is in the thief's inventory");
        } finally {
            zombie.discard();
        }
    }

    @Test
    void doorApprenticeOpensAPassageAndWalksThroughTheWall() {
        ServerPlayer player = session.player();
        BlockPos home = arena(2);
        session.run("/lotm admin sequence Dev door 9");
        BlockPos wall = home.south(2);
        // The wall is two blocks high, so the player cannot just step over it. The aim goes to the
        // upper block.
        player.level().setBlock(wall, Blocks.STONE.defaultBlockState(), 2);
        player.level().setBlock(wall.above(), Blocks.STONE.defaultBlockState(), 2);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(wall.above()));
        double before = spirituality();
        assertTrue(cast("revamp_door_passagem").contains(chat("lotm.interactive.portal.open")));
        // The cost is checked exactly, to within 1e-6: one passage block costs 10.
        assertEquals(before - 10, spirituality(), 1e-6, "a one-block passage costs 10");

        // Places the player 0.42 north of the wall's north face and gives it a southward push of
        // 0.1. The next single tick must carry it through the passage and out past the far face at
        // wall z + 1.
        player.teleportTo(player.level(), wall.getX() + .5, home.getY(), wall.getZ() - .42, Set.of(), 0F, 0F, false);
        player.setDeltaMovement(0, 0, .1);
        List<String> seen = session.run("tick");
        assertTrue(seen.contains(chat("lotm.interactive.portal.crossed")), seen.toString());
        assertTrue(player.getZ() > wall.getZ() + 1, "the player came out beyond the wall: " + player.position());
    }

    @Test
    void visionaryPsychiatristFrightensTheZombieInFront() {
        ServerPlayer player = session.player();
        BlockPos home = arena(3);
        session.run("/lotm admin sequence Dev visionary 7");
        Zombie zombie = zombie(home.south(5));
        try {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
            double before = spirituality();
            List<String> seen = new ArrayList<>(cast("revamp_visionary_temor"));
            assertTrue(spirituality() < before, "fear is paid when cast");
            // With the cast's tick, 40 ticks pass. fear_result with argument 1 means exactly one
            // target, this zombie, was frightened.
            seen.addAll(session.run("tick 39"));
            assertTrue(seen.contains(chat("lotm.mind.fear_result", 1)), seen.toString());
        } finally {
            zombie.discard();
        }
    }

    /** Emotion Reading (Visionary 8) is a passive, never bound: looking at the hurt zombie reads its pain, which Emotional Impulse then turns. */
    @Test
    void visionaryReadsTheLookedAtZombiesPainAndTheImpulseMakesItHesitate() {
        ServerPlayer player = session.player();
        BlockPos home = arena(9);
        session.run("/lotm admin sequence Dev visionary 7");
        Zombie zombie = zombie(home.south(4));
        // With its AI off, the zombie stays where the player is looking and has no reason of its
        // own to change its movement speed.
        zombie.setNoAi(true);
        try {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
            // A 1-point hit from the player gives the zombie pain for the passive reading to pick
            // up during the following 20 ticks.
            zombie.hurtServer(player.level(), player.level().damageSources().playerAttack(player), 1F);
            session.run("tick 20");
            LotmNetwork.sendAction("bind", "revamp_visionary_emocional", 0);
            LotmNetwork.sendAction("magician_aux", "", 0); // the impulse's second mode: hesitation
            List<String> seen = new ArrayList<>(session.run("tick"));
            LotmNetwork.sendAction("cast", "", 0);
            // Runs the power's own windup plus one tick, so the effect has applied before the
            // checks. The windup is read from RevampModules, so a change to it does not break this
            // test.
            seen.addAll(session.run("tick " + (RevampModules.get("revamp_visionary_emocional").windup() + 1)));
            // The read_first line would mean the impulse found no reading; its absence shows the
            // passive read the zombie before the cast.
            assertTrue(!seen.contains(chat("lotm.mind.read_first")), seen.toString());
            // Hesitation shows up as a movement speed below the base value, which means a modifier
            // is in force.
            assertTrue(zombie.getAttributeValue(Attributes.MOVEMENT_SPEED) < zombie.getAttributeBaseValue(Attributes.MOVEMENT_SPEED), "the zombie hesitates: " + seen);
        } finally {
            zombie.discard();
        }
    }

    @Test
    void bizarroSorcererSwapsPlacesWithItsMarionette() {
        ServerPlayer player = session.player();
        BlockPos home = arena(4);
        // Sets the state directly to fool Sequence 4 through PlayerService.save rather than
        // through the admin command.
        PlayerService.save(player, CharacterState.adminSequence("fool", 4));
        WildBeyonderEntity body = WildBeyonderContent.TYPE.get().create(player.level(), EntitySpawnReason.EVENT);
        body.configure("fool", 9, 0, false);
        body.snapTo(Vec3.atBottomCenterOf(home.south(4)));
        player.level().addFreshEntity(body);
        try {
            // The body is left at 40% of its maximum health before the persona power is cast on
            // it.
            body.setHealth(body.getMaxHealth() * .4F);
            player.lookAt(EntityAnchorArgument.Anchor.EYES, body.getEyePosition());
            List<String> seen = new ArrayList<>(cast("revamp_fool_persona"));
            seen.addAll(session.run("tick 60"));
            // Both positions are saved after the persona's 60 ticks, just before the swap, so the
            // swap is compared against where each one actually stood.
            Vec3 mine = player.position(), its = body.position();
            player.lookAt(EntityAnchorArgument.Anchor.EYES, body.getEyePosition());
            double before = spirituality();
            seen.addAll(cast("fool_4_marionette_interchange"));
            assertTrue(seen.contains(chat("lotm.bizarro.swapped")), seen.toString());
            // The tolerance of 1e-6 requires an exact exchange of positions, not merely that both
            // moved closer together.
            assertTrue(player.position().distanceTo(its) < 1e-6 && body.position().distanceTo(mine) < 1e-6,
                    "swapped: player " + player.position() + ", body " + body.position());
            // The interchange alone costs 25; before was read after the persona had already been
            // paid for.
            assertEquals(before - 25, spirituality(), 1e-6);
        } finally {
            body.discard();
        }
    }

    @Test
    void bizarroSorcererInWolfFormBitesForFourOnceASecond() {
        ServerPlayer player = session.player();
        BlockPos home = arena(8);
        PlayerService.save(player, CharacterState.adminSequence("fool", 4));
        player.setOnGround(true);
        LotmNetwork.sendAction("bind", "revamp_fool_ossos", 0);
        // magician_aux before the cast selects the bones power's animal mode, which the animal_on
        // line then confirms as the wolf form.
        LotmNetwork.sendAction("magician_aux", "", 0);
        LotmNetwork.sendAction("cast", "", 0);
        assertTrue(session.run("tick").contains(chat("lotm.bizarro.animal_on")), "the bones power in animal mode takes the wolf form");
        Zombie zombie = zombie(home.south(2));
        try {
            float health = zombie.getHealth();
            player.attack(zombie);
            float bitten = zombie.getHealth();
            // A drop of more than 3 can only come from the bite of 4. A bare fist would take only
            // 1.
            assertTrue(health - bitten > 3, "a bite of 4, not a fist of 1: " + bitten);
            player.attack(zombie);
            // A second attack in the same tick must change nothing: the bite is not ready yet, and
            // the fist does not land either.
            assertEquals(bitten, zombie.getHealth(), 1e-6, "the next bite waits a second, and the fist does nothing");
            // After 20 ticks, one second, the bite is ready again.
            session.run("tick 20");
            player.attack(zombie);
            assertTrue(zombie.getHealth() < bitten, "a second later it bites again");
        } finally {
            zombie.discard();
            // Casts the bones power once more during cleanup, before the next test uses the shared
            // player.
            cast("revamp_fool_ossos");
        }
    }

    @Test
    void parasiteStealsTheDistanceToTheZombie() {
        ServerPlayer player = session.player();
        BlockPos home = arena(5);
        PlayerService.save(player, CharacterState.adminSequence("error", 4));
        Zombie zombie = zombie(home.south(8));
        try {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
            // The cast's tick must not be the once-a-second one on which spirituality regenerates.
            if ((player.tickCount + 1) % 20 == 0) session.run("tick");
            double before = spirituality();
            cast("error_4_conceptual_theft");
            // The zombie stands 8 blocks south, and the caster must land exactly 2.5 blocks short
            // of it, along z only.
            assertEquals(zombie.getZ() - 2.5, player.getZ(), 1e-6, "the caster lands 2.5 short of the zombie: " + player.position());
            assertEquals(before - 25, spirituality(), 1e-6);
        } finally {
            zombie.discard();
        }
    }

    @Test
    void secretsSorcererInfiniteDoorsTakeTheZombiesBlow() {
        ServerPlayer player = session.player();
        BlockPos home = arena(6);
        PlayerService.save(player, CharacterState.adminSequence("door", 4));
        Zombie zombie = zombie(home.south(1));
        try {
            double before = spirituality();
            cast("door_4_infinite_doors");
            assertEquals(before - 25, spirituality(), 1e-6);
            float health = player.getHealth();
            player.hurtServer(player.level(), player.level().damageSources().mobAttack(zombie), 4F);
            // A 4-point mob attack must leave health unchanged, with the whole blow taken by the
            // doors.
            assertEquals(health, player.getHealth(), 1e-6, "the doors absorb the blow");
            // Only requires that fewer than 8 layers remain after the blow.
            assertTrue(InfiniteDoors.layers(player) < 8, "layers were spent: " + InfiniteDoors.layers(player));
        } finally {
            zombie.discard();
            // Casts the doors once more after the zombie is discarded, in cleanup.
            cast("door_4_infinite_doors");
        }
    }

    @Test
    void manipulatorTakesTheMindDragonFormWhileTheKeyIsHeld() {
        ServerPlayer player = session.player();
        arena(7);
        PlayerService.save(player, CharacterState.adminSequence("visionary", 4));
        double armor = player.getAttributeValue(Attributes.ARMOR);
        double before = spirituality();
        cast("visionary_4_mind_dragon");
        // The dragon power costs 80 when cast.
        assertEquals(before - 80, spirituality(), 1e-6);
        List<String> seen = new ArrayList<>();
        // Sends revamp_hold seven times with 10 ticks after each, so the key counts as held for 70
        // ticks in all. The dragon form only comes while the key is held.
        for (int i = 0; i < 7; i++) {
            LotmNetwork.sendAction("revamp_hold", "", 0);
            seen.addAll(session.run("tick 10"));
        }
        try {
            assertTrue(seen.contains(chat("lotm.manipulator.dragon_on")), seen.toString());
            assertTrue(player.getAbilities().mayfly && player.getAbilities().flying, "the dragon flies");
            assertEquals(armor + 12, player.getAttributeValue(Attributes.ARMOR), 1e-6, "dragon scales add 12 armor");
        } finally {
            // Casts again without a new bind, so the power still bound, the mind dragon, receives
            // the action.
            LotmNetwork.sendAction("cast", "", 0);
        }
    }
}
