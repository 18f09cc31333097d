/*
 * Binds Moon and Mother powers and casts them as the client sends them, after setting the pathway
 * and sequence with the admin command. Each test then checks spirituality against the cost in
 * RevampModules and the effect in the world. Some casts open a screen. press and the oak test find
 * a widget by its label and click it through the client's mouse handler: a move just inside the
 * widget, then a press and a release. All tests share one session and player, so each test
 * discards what it spawned, and the form test casts again to leave the form.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.wolf.Wolf;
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

/** Moon and Mother powers bound and cast from the hotbar as the client sends it: a low-sequence power of each, then a second module of each, and a mode picked on the oak's menu. */
class MoonMotherCastTest {
    /**
     * Opened once before all tests and closed after them; the player, level and client carry over
     * from test to test.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Reads the saved state on each call, so the values read before and after a cast can be
     * subtracted.
     */
    private static double spirituality() { return PlayerService.state(session.player()).spirituality(); }

    /** Clicks the open screen's button with this label, then a tick. */
    private static void press(String label) {
        // Only widgets are searched, and a label matches by its ending, so extra text before the
        // label still matches; with no match the test fails and names the label.
        AbstractWidget button = session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().endsWith(label)).findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        MouseHandler mouse = session.client().mouseHandler;
        // Two pixels inside the widget's top-left corner, so the click lands on the widget.
        mouse.onMove(button.getX() + 2, button.getY() + 2);
        // Action 1 is a press and 0 a release; the pair makes one full left click.
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
        // One tick after the click lets its effect be handled before the caller checks anything.
        session.run("tick");
    }

    @Test
    void beastTamerFeedsALookedAtWolfAndBindsItAfterThreeSeconds() {
        session.run("/lotm admin sequence Dev moon 8");
        ServerPlayer player = session.player();
        Wolf wolf = EntityTypes.WOLF.spawn(player.level(), player.blockPosition().north(3), EntitySpawnReason.NATURAL);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, wolf.getEyePosition());
        // Two beef in hand, so a count of 1 afterwards shows exactly one was fed to the wolf.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BEEF, 2));
        try {
            LotmNetwork.sendAction("bind", "revamp_moon_fera", 0);
            double before = spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            // 61 ticks is just past three seconds at 20 ticks a second, so the bind has had time
            // to land.
            List<String> shown = session.run("tick 61");
            // Compared with the translated bound message naming this wolf, so a message about
            // another creature does not pass.
            assertTrue(shown.contains("[chat] " + Component.translatable("lotm.beast.bound", wolf.getDisplayName()).getString()), "the wolf is bound: " + shown);
            assertTrue(wolf.isTame() && wolf.isOwnedBy(player), "the wolf is tamed to the player");
            assertEquals(1, player.getMainHandItem().getCount(), "one beef is eaten");
            assertEquals(before - RevampModules.get("revamp_moon_fera").cost(), spirituality(), 1e-6);
        } finally {
            wolf.discard();
        }
    }

    @Test
    void cultivationTillsTheLookedAtDirtAndSowsWheat() {
        session.run("/lotm admin sequence Dev mother 9");
        ServerPlayer player = session.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The patch covers the soil block and the blocks one east and one south of it, a 2 by 2
        // square in the floor three blocks south of the player.
        BlockPos soil = player.blockPosition().south(3).below();
        // Flag 3 updates neighbours and sends the change to clients.
        for (BlockPos b : BlockPos.betweenClosed(soil, soil.east().south())) player.level().setBlock(b, Blocks.DIRT.defaultBlockState(), 3);
        // The centre plus 0.5 is the patch's top surface, the face a tiller looks at.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(soil).add(0, 0.5, 0));
        LotmNetwork.sendAction("bind", "revamp_mother_cultivo", 0);
        double before = spirituality();
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick");
        assertEquals(before - RevampModules.get("revamp_mother_cultivo").cost(), spirituality(), 1e-6);
        for (BlockPos b : BlockPos.betweenClosed(soil, soil.east().south())) {
            assertTrue(player.level().getBlockState(b).is(Blocks.FARMLAND), "tilled: " + b);
            assertTrue(player.level().getBlockState(b.above()).is(Blocks.WHEAT), "sown: " + b.above());
        }
    }

    @Test
    void moonClawsLungeAndRakeTheZombieAheadForSix() {
        session.run("/lotm admin sequence Dev moon 7");
        ServerPlayer player = session.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), player.blockPosition().south(2), EntitySpawnReason.NATURAL);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        try {
            LotmNetwork.sendAction("bind", "revamp_moon_garras", 0);
            double before = spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            // Six ticks give the lunge time to reach the zombie two blocks away.
            session.run("tick 6");
            assertEquals(before - RevampModules.get("revamp_moon_garras").cost(), spirituality(), 1e-6, "paid as the lunge starts");
            // The zombie's health must be 6 below its maximum, within 0.1.
            assertEquals(zombie.getMaxHealth() - 6, zombie.getHealth(), 0.1, "the claws deal 6, less the zombie's armor");
        } finally {
            zombie.discard();
        }
    }

    @Test
    void theOakModeChosenTicksAfterItsMenuOpenedGivesTheBarkReserve() {
        session.run("/lotm admin sequence Dev mother 5");
        ServerPlayer player = session.player();
        LotmNetwork.sendAction("bind", "revamp_mother_carvalho", 0);
        LotmNetwork.sendAction("cast", "", 0);
        // Five ticks let the cast open the oak's mode menu on the client.
        session.run("tick 5");
        String bark = Component.translatable("lotm.field.mode.bark").getString();
        AbstractWidget row = session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(bark)).findFirst().orElseThrow(() -> new AssertionError("the cast opens the oak's modes"));
        MouseHandler mouse = session.client().mouseHandler;
        mouse.onMove(row.getX() + 2, row.getY() + 2);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
        session.run("tick");
        // getFloatOr returns 0 when the key is missing, so a value of 6 can only come from picking
        // the bark mode.
        assertEquals(6F, player.getPersistentData().getFloatOr("lotm_mother_bark", 0F), "the bark mode takes hold");
    }

    @Test
    void theGuardianOakRisesOnTheFloorTwoBlocksAheadAcrossAGap() {
        session.run("/lotm admin sequence Dev mother 5");
        ServerPlayer player = session.player();
        BlockPos feet = player.blockPosition();
        // Removes the floor one block south and lays stone two blocks south, so the first floor
        // ahead lies across a one-block gap.
        player.level().setBlock(feet.south().below(), Blocks.AIR.defaultBlockState(), 3);
        player.level().setBlock(feet.south(2).below(), Blocks.STONE.defaultBlockState(), 3);
        LotmNetwork.sendAction("bind", "revamp_mother_carvalho", 0);
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick 5");
        press(Component.translatable("lotm.field.mode.guardian").getString());
        List<IronGolem> golems = player.level().getEntitiesOfClass(IronGolem.class, player.getBoundingBox().inflate(4));
        try {
            assertEquals(1, golems.size(), "the guardian rises");
            // Exactly two blocks south of the feet, on the new stone and not down in the gap.
            assertEquals(feet.south(2), golems.getFirst().blockPosition(), "on the floor two blocks ahead");
        } finally {
            golems.forEach(IronGolem::discard);
        }
    }

    @Test
    void aMotherWhoLosesThePathLosesHerBiomassAndCreations() throws Exception {
        session.run("/lotm admin sequence Dev mother 6");
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        // One kill more than CREATION_BIOMASS; the check after creating expects one biomass left
        // over.
        for (int i = 0; i < BiologicalLab.CREATION_BIOMASS + 1; i++) {
            Zombie prey = EntityTypes.ZOMBIE.spawn(level, player.blockPosition().east(3), EntitySpawnReason.NATURAL);
            // 1000 damage from a player attack kills each zombie and credits the player with the
            // kill.
            prey.hurtServer(level, level.damageSources().playerAttack(player), 1000F);
        }
        LotmNetwork.sendAction("bind", BiologicalLab.ID, 0);
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick");
        // Picks the thorn and then presses create, each click followed by a tick.
        press(Component.translatable("lotm.interactive.bio.thorn").getString());
        press(Component.translatable("lotm.interactive.bio.create").getString());
        session.run("tick 100");
        // Escape closes the lab's screen before its stored state is read.
        session.run("Escape");
        assertEquals(1, BiologicalLab.read(player).value().creations.size(), "a thorn creature is stored");
        assertEquals(1, BiologicalLab.biomass(player), "one biomass is left");

        // Leaving for Moon and coming back to Mother 6 ends on the same sequence as before, so any
        // change below comes from having left the path.
        session.run("/lotm admin sequence Dev moon 9");
        session.run("/lotm admin sequence Dev mother 6");
        assertEquals(0, BiologicalLab.biomass(player), "the biomass went with the path");
        assertEquals("lost", BiologicalLab.read(player).value().creations.getFirst().state, "and the creation too");
    }

    @Test
    void natureFormTurnsTheMotherIntoAFasterBear() {
        session.run("/lotm admin sequence Dev mother 5");
        ServerPlayer player = session.player();
        BlockPos feet = player.blockPosition();
        // Lays a 3 by 3 stone floor under the player, and the tick lets the player settle on it
        // before the speed is read.
        for (BlockPos b : BlockPos.betweenClosed(feet.offset(-1, -1, -1), feet.offset(1, -1, 1))) player.level().setBlock(b, Blocks.STONE.defaultBlockState(), 3);
        session.run("tick");
        double speed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        LotmNetwork.sendAction("bind", "revamp_mother_formas", 0);
        double before = spirituality();
        LotmNetwork.sendAction("cast", "", 0);
        // The result is copied into an ArrayList so the next ticks' lines can be added to it.
        List<String> shown = new ArrayList<>(session.run("tick"));
        // The cost is checked after one tick, before the form takes hold.
        assertEquals(before - RevampModules.get("revamp_mother_formas").cost(), spirituality(), 1e-6, "paid on casting");
        shown.addAll(session.run("tick 12"));
        assertTrue(shown.contains("[chat] " + Component.translatable("lotm.revamp.form_active").getString()), "the form takes hold: " + shown);
        // 1.1 times the speed read before the cast, so a speed of 0.1 should read 0.11.
        assertEquals(speed * 1.1, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6, "the bear runs 10% faster");
        assertTrue(PowerForms.remaining(player.getUUID()) > 0, "the bear form is shown to others");
        LotmNetwork.sendAction("cast", "", 0); // casting again leaves the form
    }
}
