/*
 * Casts powers of several pathways through the same actions the client sends. Each test first
 * calls ready, which sets the pathway and sequence, puts the player back on the stone floor at
 * home, empties the hand and binds one power. The test then casts with an empty id, advances ticks
 * and checks the world. All tests share one session and its player. Each test therefore undoes
 * what it leaves behind: it casts again, ends the domain, clears a slot or discards what it
 * spawned, usually in a finally block so this also happens when an assertion fails.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The casts that run through the mod's mixins (the display accessor and the injections), bound and cast as the client sends them. */
class MixinCastTest {
    static StandInLauncher.Session session;
    /**
     * The player's block when the session starts; the floor is laid just below it, and ready snaps
     * the player back onto it.
     */
    static BlockPos home;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        home = session.player().blockPosition();
        ServerLevel level = session.server().overworld();
        // Offsets -8 to 8 on x and z, one block down, give a 17 by 17 stone floor; flag 2 sends
        // the change to clients.
        for (BlockPos b : BlockPos.betweenClosed(home.offset(-8, -1, -8), home.offset(8, -1, 8))) level.setBlock(b, Blocks.STONE.defaultBlockState(), 2);
    }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Reads the saved character state on each call, so a value taken before a cast can be compared
     * with one taken after.
     */
    private static double spirituality() { return PlayerService.state(session.player()).spirituality(); }

    /** Becomes the sequence (Sequence 4 through the saved state, as the admin command stops at 5), back home on the floor, empty-handed, the power bound. */
    private static ServerPlayer ready(String pathway, int sequence, String id) {
        // The command is never given a value below 5: for sequence 4 it sets 5, and the next line
        // then saves Sequence 4 over it; 5 and 6 are set by the command alone.
        session.run("/lotm admin sequence Dev " + pathway + " " + Math.max(5, sequence));
        ServerPlayer player = session.player();
        if (sequence < 5) PlayerService.save(player, CharacterState.adminSequence(pathway, sequence));
        // Yaw and pitch 0 at home, so every test aims from the same place whatever the last test
        // moved or turned.
        player.snapTo(home, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Binds with 0, the same number every later cast sends, so the cast with an empty id uses
        // this power.
        LotmNetwork.sendAction("bind", id, 0);
        session.run("tick");
        session.shown();
        return player;
    }

    @Test
    void shepherdCapturesTheEchoOfAKilledBeyonder() throws Exception {
        ServerPlayer player = ready("hanged_man", 5, "revamp_hanged_man_pastoreio");
        ServerLevel level = (ServerLevel) player.level();
        WildBeyonderEntity source = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
        source.configure("fool", 8, 0, false);
        source.setNoAi(true);
        // AI off and placed on the ground three blocks south, so the body stays where the player
        // will look.
        source.snapTo(Vec3.atBottomCenterOf(home.south(3)));
        source.setOnGround(true);
        level.addFreshEntity(source);
        // The player faces the body before it dies; the cast later in the test goes out from this
        // look.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, source.getEyePosition());
        // 10,000 damage from a player attack kills it at once and credits the player.
        source.hurtServer(level, level.damageSources().playerAttack(player), 10_000);
        // The echo rises a tick after the death and its mask turns every tick.
        session.run("tick 5");
        // The archive is keyed by the dead entity's UUID; the record must read ECHO before the
        // cast and SOUL after it.
        assertEquals(ShepherdArchive.Status.ECHO, ShepherdArchive.get(session.server()).find(source.getUUID()).status());
        double before = spirituality();
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick 60");
        assertEquals(ShepherdArchive.Status.SOUL, ShepherdArchive.get(session.server()).find(source.getUUID()).status(), "the echo joins the flock");
        assertTrue(spirituality() < before, "the capture is paid for");
    }

    @Test
    void bodyRefugeHidesTheHangedManInsideTheCow() {
        ServerPlayer player = ready("hanged_man", 6, "revamp_hanged_man_refugio");
        // Spawned three blocks south on the stone floor, in front of the player.
        Cow cow = EntityTypes.COW.spawn(player.level(), home.south(3), EntitySpawnReason.NATURAL);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, cow.getEyePosition());
        try {
            session.run("tick"); // the cow stands a tick on the stone
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick 25");
            assertSame(cow, player.getVehicle(), "the player entered the cow");
            assertTrue(player.isInvisible(), "and is hidden");
            // The player's height is checked against the cow's top (its y plus its bounding
            // height), so sitting on the cow's back fails this check.
            assertTrue(player.getY() < cow.getY() + cow.getBbHeight(), "inside it, not on its back: " + player.getY());
        } finally {
            // Casting again in the finally block leaves the refuge even when an assertion failed;
            // the cow is then removed so the player is out of any vehicle for the next test.
            LotmNetwork.sendAction("cast", "", 0);
            cow.discard();
        }
    }

    @Test
    void fleshArmLengthensTheHangedMansReach() {
        ServerPlayer player = ready("hanged_man", 6, "revamp_hanged_man_carne");
        // Both values are read before the cast so the checks are relative: a reach of 3 must read
        // 5 afterwards.
        double reach = player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), before = spirituality();
        LotmNetwork.sendAction("cast", "", 0);
        // The arm is posed every tick while the form lasts.
        session.run("tick 20");
        assertEquals(reach + 2, player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 1e-6, "the flesh arm reaches 2 further");
        // After 20 ticks of the form the total drop is exactly 10.
        assertEquals(before - 10, spirituality(), 1e-6, "the form costs 10");
        LotmNetwork.sendAction("cast", "", 0);
    }

    @Test
    void blackKnightArmorGrowsTheKnightAndTakesTheBlows() {
        // Sequence 4 goes through the saved state, because the admin command stops at 5.
        ServerPlayer player = ready("hanged_man", 4, "hanged_man_4_black_knight");
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), home.south(3), EntitySpawnReason.NATURAL);
        try {
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick 31");
            // Above 2.4 rather than equal to 2.5, which leaves room for float error in the height.
            assertTrue(player.getBbHeight() > 2.4, "the armored body stands 2.5 m: " + player.getBbHeight());
            float health = player.getHealth();
            player.hurtServer((ServerLevel) player.level(), player.damageSources().mobAttack(zombie), 10);
            // A 10-point blow that takes at most 3.2 health means the armor absorbed at least 6.8
            // of it.
            assertTrue(health - player.getHealth() <= 3.2F, "the armor takes most of a 10 blow: " + (health - player.getHealth()));
        } finally {
            LotmNetwork.sendAction("cast", "", 0);
            zombie.discard();
            // Out of combat again, so the next test may bind.
            session.run("tick 201");
        }
    }

    @Test
    void nightDomainHidesTheWatcherFromADistantZombie() {
        ServerPlayer player = ready("darkness", 4, "darkness_4_night_domain");
        // Ten blocks south, far enough that the player counts as a distant watcher.
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), home.south(10), EntitySpawnReason.NATURAL);
        // The player looks straight up, away from the zombie.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, player.position().add(0, 30, 0));
        try {
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick 31");
            assertTrue(NightwatcherArts.DOMAINS.containsKey(player), "the night domain stands");
            // The target is forced only after the domain stands, so a null target afterwards shows
            // the domain clearing it, not the zombie failing to notice the player.
            zombie.setTarget(player);
            session.run("tick 25");
            assertEquals(null, zombie.getTarget(), "the zombie loses the watcher in the night");
        } finally {
            // The domain is ended directly rather than by a second cast, so it is torn down even
            // if the cast path failed.
            NightwatcherArts.endDomain(player);
            zombie.discard();
        }
    }

    @Test
    void holyArmorCannotBeTakenOutThroughTheInventory() {
        ServerPlayer player = ready("sun", 4, "sun_4_holy_armor");
        // The original helmet is kept apart; the worn copy is compared against it after the click.
        ItemStack helmet = new ItemStack(Items.DIAMOND_HELMET);
        player.setItemSlot(EquipmentSlot.HEAD, helmet.copy());
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick");
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(Items.GOLDEN_HELMET), "the holy helm is worn: " + player.getItemBySlot(EquipmentSlot.HEAD));
        // The click on the helmet slot (5) of the inventory screen, as the game's packet handler passes it to the menu.
        player.inventoryMenu.clicked(5, 0, ContainerInput.PICKUP, player);
        // Empty carried means the click lifted nothing onto the cursor.
        assertTrue(player.inventoryMenu.getCarried().isEmpty(), "nothing was picked up: " + player.inventoryMenu.getCarried());
        // ItemStack.matches compares item, count and components, so the head slot must again hold
        // exactly the diamond helmet put on before the cast.
        assertTrue(ItemStack.matches(helmet, player.getItemBySlot(EquipmentSlot.HEAD)), "the own helmet is back: " + player.getItemBySlot(EquipmentSlot.HEAD));
        // Clears the head slot so the next test starts bare-headed.
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Test
    void paragonTurretStandDropsNothingWhenBroken() {
        ServerPlayer player = ready("paragon", 6, "revamp_paragon_dispositivos");
        // The centre of the floor block two south plus 0.499 is just under its top surface, so the
        // look lands on that block's top face.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(home.south(2).below()).add(0, 0.499, 0));
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick");
        List<ArmorStand> stands = player.level().getEntitiesOfClass(ArmorStand.class, player.getBoundingBox().inflate(6),
                stand -> stand.getPersistentData().getBooleanOr("lotm_field_no_loot", false));
        assertEquals(1, stands.size(), "the turret stands");
        ArmorStand stand = stands.getFirst();
        assertTrue(stand.getMainHandItem().is(Items.CROSSBOW), "holding the crossbow");
        player.attack(stand);
        assertTrue(stand.isRemoved(), "the hit breaks the stand");
        // Items are searched within 2 blocks of the broken stand; an empty list means neither its
        // own item nor the crossbow was dropped.
        assertEquals(List.of(), player.level().getEntitiesOfClass(ItemEntity.class, stand.getBoundingBox().inflate(2),
                item -> item.getItem().is(Items.ARMOR_STAND) || item.getItem().is(Items.CROSSBOW)), "neither the stand nor its crossbow drops");
    }
}
