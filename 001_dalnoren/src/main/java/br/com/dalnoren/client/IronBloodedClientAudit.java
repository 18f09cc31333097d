/*
 * Runs a scripted, tick-by-tick walk through three bound skills on a single-player client and
 * writes the checks that passed to ironblood-client.json. tick is a state machine keyed by stage.
 * Each stage presses keys, sends cast actions, takes screenshots or asserts a condition with ck,
 * then sets the next stage and a delay in ticks. Setup and checks that need the ServerPlayer run
 * through server() on the integrated server thread, which reports back through the volatile flags
 * taskDone, prepared, thrownComplete and error. register must be called once so that tick receives
 * client ticks.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.revamp.IronBloodedFragment;
import br.com.dalnoren.revamp.IronBloodedKnight;
import br.com.dalnoren.revamp.IronBloodedProjectile;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SequenceAttributes;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.LoadingErrorScreen;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Scripted client audit of the Iron Blood skills: drives key inputs, captures
 * screenshots, checks the results and writes them to ironblood-client.json.
 */
final class IronBloodedClientAudit {
    /**
     * Current step of the state machine; 70, 130 and 150 are extra steps that sit between 7/8,
     * 13/14 and 15/16.
     */
    private static int stage;
    /**
     * Ticks to skip before the current stage runs again; while a stage polls, it keeps counting
     * down below zero until a stage sets it again.
     */
    private static int delay;
    /**
     * Number of screenshot requests made, reported in the result as "screenshots".
     */
    private static int shots;
    /**
     * Counts every client tick, including those before a world is loaded; used only to space out
     * log lines.
     */
    private static int ticks;
    /**
     * nanoTime of the first tick; zero means not yet set, and it is the base for the overall
     * timeout.
     */
    private static long started;
    /**
     * Written on the server thread at the end of the stage 0 setup and read on the client thread,
     * hence volatile.
     */
    private static volatile boolean prepared;
    /**
     * Cleared by server() before a task is queued and set only if that task returns normally.
     */
    private static volatile boolean taskDone;
    /**
     * Set by the stage 13 server task once the thrown item has landed and its checks passed.
     */
    private static volatile boolean thrownComplete;
    /**
     * Failure raised inside a server task, rethrown on the client at the start of the next tick.
     */
    private static volatile Throwable error;
    /**
     * Collects each passed check name as true, plus the summary fields written in stage 25.
     */
    private static final JsonObject result = new JsonObject();
    /**
     * Player position saved just before a movement key is held, compared on the next stage.
     */
    private static Vec3 mark;

    private IronBloodedClientAudit() {
    }

    /**
     * Adds tick as a listener on the NeoForge event bus; the ClientTickEvent.Post parameter picks
     * the event type.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(IronBloodedClientAudit::tick);
    }

    /**
     * Queues action on the integrated server thread for the ServerPlayer whose UUID matches the
     * client player. The UUID is read here on the client thread, because mc.player is client
     * state. If the action throws, taskDone stays false and error is set, so the next tick fails
     * the run.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        taskDone = false;
        UUID uuid = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(uuid);
                action.accept(p);
                taskDone = true;
            } catch (Throwable t) {
                error = t;
            }
        });
    }

    /**
     * A failed check throws with the check name as its message; a passed one stores that name as
     * true in result. Called inside server tasks, a failure reaches the client through error.
     */
    private static void ck(boolean ok, String why) {
        if (!ok) throw new IllegalStateException(why);
        result.addProperty(why, true);
    }

    /**
     * Saves the main render target as ironblood-<name>.png in the game directory. The callback
     * does nothing, so shots counts requests and not confirmed files.
     */
    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, "ironblood-" + name + ".png",
                mc.gameRenderer.mainRenderTarget(), 1, component -> {});
        shots++;
        System.out.println("IRONBLOOD_AUDIT capture=" + name);
    }

    /**
     * Sends the "cast" action for a slot index; the indexes 0–2 used by the stages match the
     * second argument of the three bind calls in stage 0.
     */
    private static void cast(int slot) {
        LotmNetwork.sendAction("cast", "", slot);
    }

    /**
     * Guards run in this order: count the tick, start the clock, rethrow any server failure,
     * enforce the timeout, get past the startup screens, wait out overlays and delay, and only
     * then run the current stage.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ticks++;
        if (started == 0) started = System.nanoTime();
        if (error != null) throw new IllegalStateException("ironblood_server_audit", error);
        // 300_000_000_000 ns is 300 seconds, counted from the first tick, so world loading also
        // counts toward it.
        if (System.nanoTime() - started > 300_000_000_000L) {
            throw new IllegalStateException("ironblood_client_timeout stage=" + stage);
        }
        // Until a world and player exist, the only work is logging the current screen every 200
        // ticks and clicking through two kinds of startup screen.
        if (mc.player == null || mc.level == null) {
            if (ticks % 200 == 0) {
                System.out.println("IRONBLOOD_AUDIT startup=" + (mc.gui.screen() == null
                        ? "null" : mc.gui.screen().getClass().getSimpleName()));
            }
            // Finds the skip button by the text of its translation key, so the match works in any
            // client language.
            if (mc.gui.screen() instanceof BackupConfirmScreen confirm) {
                for (var child : confirm.children()) {
                    if (child instanceof Button b && b.active && b.getMessage().getString().equals(
                            Component.translatable("selectWorld.backupWarning.skipButton").getString())) {
                        // Returns right after the press so the new screen is seen on the next
                        // tick.
                        b.onPress(null);
                        return;
                    }
                }
            }
            if (mc.gui.screen() instanceof LoadingErrorScreen warning) {
                for (var child : warning.children()) {
                    if (child instanceof Button b && b.active
                            && b.getMessage().getString().equals("Proceed to main menu")) {
                        b.onPress(null);
                        return;
                    }
                }
            }
            return;
        }
        // Post-decrement: with delay = 30, ticks see 30, 29 … 1 and return, and the stage runs on
        // the 31st tick with delay left at -1. No countdown happens while an overlay is showing.
        if (mc.gui.overlay() != null || delay-- > 0) return;

        // ck failures and checked exceptions such as the IOException from Files.writeString are
        // wrapped with the stage number that was running.
        try {
            switch (stage) {
                case 0 -> {
                    // Advanced before queueing, so the setup task is queued only once; stage 1
                    // waits for prepared.
                    stage = 1;
                    server(mc, p -> {
                        p.closeContainer();
                        RevampRuntime.clear(p);
                        p.level().getServer().getCommands().performPrefixedCommand(
                                p.level().getServer().createCommandSourceStack(), "time set noon");
                        p.level().getServer().getCommands().performPrefixedCommand(
                                p.level().getServer().createCommandSourceStack(), "weather clear");
                        p.setGameMode(GameType.SURVIVAL);
                        // Resets occult state and installs a sequence 4 "red_priest" character
                        // with three skills bound, then applies its attributes before health is
                        // topped up to the new maximum.
                        OccultService.save(p, new OccultState());
                        CharacterState c = CharacterState.adminSequence("red_priest", 4);
                        c.bind(0, 0, "red_priest_4_galvanization");
                        c.bind(0, 1, "red_priest_4_absolute_armament");
                        c.bind(0, 2, "red_priest_4_fragmented_flames");
                        PlayerService.save(p, c);
                        SequenceAttributes.reconcile(p, c);
                        p.setHealth(p.getMaxHealth());
                        BlockPos base = new BlockPos(0, 100, 0);
                        // Removes item entities, projectiles and fragments within 24 blocks of
                        // (0,100,0) left over from earlier runs.
                        for (Entity old : p.level().getEntities(p, new AABB(base).inflate(24), e ->
                                e instanceof ItemEntity || e instanceof IronBloodedProjectile
                                        || e instanceof IronBloodedFragment)) {
                            old.discard();
                        }
                        // Rebuilds a 29×7×29 box from x,z -14..14 and y 99..105: stone at y 99 and
                        // air above. getChunkAt loads each chunk before setBlock, and flag 2 sends
                        // the change to clients without neighbour updates.
                        for (BlockPos at : BlockPos.betweenClosed(
                                base.offset(-14, -1, -14), base.offset(14, 5, 14))) {
                            p.level().getChunkAt(at);
                            p.level().setBlock(at, at.getY() == 99
                                    ? Blocks.STONE.defaultBlockState()
                                    : Blocks.AIR.defaultBlockState(), 2);
                        }
                        // Centre of block (0,0) at y 100, standing on the stone floor.
                        p.teleportTo(p.level(), .5, 100, .5, Set.of(), 0, 0, false);
                        p.getInventory().clearContent();
                        for (EquipmentSlot slot : EquipmentSlot.values()) {
                            p.setItemSlot(slot, ItemStack.EMPTY);
                        }
                        p.containerMenu.broadcastChanges();
                        PlayerService.sync(p, "");
                        prepared = true;
                    });
                    delay = 30;
                }
                case 1 -> {
                    // Waits until the client sees the emptied main hand and helmet slot, which
                    // shows that the server-side clearing reached the client.
                    if (!prepared || !mc.player.getMainHandItem().isEmpty()
                            || !mc.player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
                        return;
                    }
                    mc.gui.setScreen(null);
                    // Keeps the game ticking if the window loses focus.
                    mc.options.pauseOnLostFocus = false;
                    mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                    mc.player.setYRot(0);
                    mc.player.setXRot(0);
                    cast(0);
                    stage = 2;
                    delay = 10;
                }
                case 2 -> {
                    // Polls the client-side skill state until the steel counter reaches 1, then 2
                    // and then 5 in the next stages, taking a screenshot at each point.
                    if (IronBloodedClient.auditState() == null
                            || IronBloodedClient.auditState().steel() < 1) return;
                    shot(mc, "steel-arms");
                    stage = 3;
                    delay = 16;
                }
                case 3 -> {
                    if (IronBloodedClient.auditState() == null
                            || IronBloodedClient.auditState().steel() < 2) return;
                    shot(mc, "steel-torso");
                    stage = 4;
                    delay = 36;
                }
                case 4 -> {
                    if (IronBloodedClient.auditState() == null
                            || IronBloodedClient.auditState().steel() < 5) return;
                    shot(mc, "steel-complete-front");
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                    // Pitch 18 tilts the view slightly downward for the first-person screenshot.
                    mc.player.setXRot(18);
                    stage = 5;
                    delay = 12;
                }
                case 5 -> {
                    shot(mc, "steel-first-person");
                    server(mc, p -> {
                        // Gives 16 dirt so stage 13 can check that exactly one unit was thrown (16
                        // → 15).
                        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIRT, 16));
                        PlayerService.sync(p, "");
                    });
                    stage = 6;
                    delay = 12;
                }
                case 6 -> {
                    // Casts slot 1 only after the server has handed over the dirt.
                    if (!taskDone) return;
                    cast(1);
                    stage = 7;
                    delay = 12;
                }
                case 7 -> {
                    if (IronBloodedClient.auditState() == null
                            || !IronBloodedClient.auditState().armed()) return;
                    stage = 70;
                    delay = 5;
                }
                case 70 -> {
                    shot(mc, "dirt-armament-first-person");
                    mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                    stage = 8;
                    delay = 12;
                }
                case 8 -> {
                    shot(mc, "dirt-armament-front");
                    // Shift is held across stage 9's cast of slot 1, so that cast goes out with
                    // shift down, then it is released.
                    mc.options.keyShift.setDown(true);
                    stage = 9;
                    delay = 4;
                }
                case 9 -> {
                    cast(1);
                    mc.options.keyShift.setDown(false);
                    stage = 10;
                    delay = 12;
                }
                case 10 -> {
                    // Expects a screen to be open after the shift cast, then presses the button
                    // whose text matches the translation of "lotm.ironblood.mode.2".
                    ck(mc.gui.screen() != null, "shiftSkillOpenedModeScreen");

                    shot(mc, "armament-modes");
                    boolean selected = false;
                    for (var child : mc.gui.screen().children()) {
                        if (child instanceof Button b && b.active && b.getMessage().getString()
                                .equals(Component.translatable("lotm.ironblood.mode.2").getString())) {
                            b.onPress(null);
                            selected = true;
                            break;
                        }
                    }
                    ck(selected, "nativeModeButtonClicked");
                    server(mc, p -> {
                        p.closeContainer();
                        p.setShiftKeyDown(false);
                        // Builds a stone wall at x -2..2, y 100..103, z 8, in front of the player,
                        // who faces yaw 0 (toward +z).
                        for (BlockPos at : BlockPos.betweenClosed(-2, 100, 8, 2, 103, 8)) {
                            p.level().setBlock(at, Blocks.STONE.defaultBlockState(), 2);
                        }
                    });
                    mc.gui.setScreen(null);
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                    mc.player.setXRot(0);
                    mc.player.setYRot(0);
                    stage = 11;
                    delay = 12;
                }
                case 11 -> {
                    if (!taskDone) return;
                    // Holds use and sends one click, then stage 12 releases it three ticks later.
                    mc.options.keyUse.setDown(true);
                    KeyMapping.click(mc.options.keyUse.getKey());
                    stage = 12;
                    delay = 3;
                }
                case 12 -> {
                    mc.options.keyUse.setDown(false);
                    shot(mc, "native-item-throw");
                    stage = 13;
                    delay = 18;
                }
                case 13 -> {
                    server(mc, p -> {
                        // While any projectile is still within 14 blocks, the task returns without
                        // setting thrownComplete, and stage 130 sends the run back here.
                        if (!p.level().getEntitiesOfClass(IronBloodedProjectile.class,
                                p.getBoundingBox().inflate(14)).isEmpty()) return;
                        // Mode 2 in persistent data shows that the server recorded the mode picked
                        // in stage 10.
                        ck(p.getPersistentData().getIntOr("lotm_ironblood_mode", 0) == 2,
                                "serverNonceSelectedThrow");
                        ck(p.getMainHandItem().getCount() == 15,
                                "nativeRightClickRemovedOneUnit");
                        List<ItemEntity> drops = p.level().getEntitiesOfClass(ItemEntity.class,
                                p.getBoundingBox().inflate(14), e -> e.getItem().is(Items.DIRT));
                        // The dirt item entities nearby must add up to exactly one item.
                        ck(drops.stream().mapToInt(e -> e.getItem().getCount()).sum() == 1,
                                "nativeThrowRecoveredExactlyOneItem");
                        // Casts slot 0's skill again on the server and empties the hand before the
                        // fragment test.
                        IronBloodedKnight.cast(p, "red_priest_4_galvanization");
                        p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                        thrownComplete = true;
                    });
                    stage = 130;
                    delay = 8;
                }
                case 130 -> {
                    if (!taskDone) return;
                    // Loops 13 → 130 → 13 until the server task reports the throw finished; if the
                    // task threw, the next tick fails through error.
                    stage = thrownComplete ? 14 : 13;
                    delay = 5;
                }
                case 14 -> {
                    if (!taskDone) return;
                    cast(2);
                    mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                    stage = 15;
                    delay = 28;
                }
                case 15 -> {
                    // Waits for fragmented state, flame of at least 20, flight and a hitbox under
                    // half a block tall, logging every 20 ticks; the ck below then only records
                    // the pass.
                    if (IronBloodedClient.auditState() == null
                            || !IronBloodedClient.auditState().fragmented()
                            || IronBloodedClient.auditState().flame() < 20
                            || !mc.player.getAbilities().flying
                            || mc.player.getBbHeight() >= .5) {
                        if (ticks % 20 == 0) {
                            System.out.println("IRONBLOOD_AUDIT waiting flame state="
                                    + IronBloodedClient.auditState() + " height="
                                    + mc.player.getBbHeight() + " flying="
                                    + mc.player.getAbilities().flying);
                        }
                        return;
                    }
                    ck(mc.player.getBbHeight() < .5, "syncedFragmentDimensionsAndFlight");
                    stage = 150;
                    delay = 5;
                }
                case 150 -> {
                    shot(mc, "five-flames-front");
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                    stage = 16;
                    delay = 8;
                }
                case 16 -> {
                    shot(mc, "five-flames-first-person");
                    // Stages 16–20 each hold one of W, S, A or D for a 10-tick delay, then require
                    // a move of more than 0.15 blocks from mark.
                    mark = mc.player.position();
                    mc.options.keyUp.setDown(true);
                    stage = 17;
                    delay = 10;
                }
                case 17 -> {
                    mc.options.keyUp.setDown(false);
                    ck(mc.player.position().distanceTo(mark) > .15, "nativeWFlightMovement");
                    mark = mc.player.position();
                    mc.options.keyDown.setDown(true);
                    stage = 18;
                    delay = 10;
                }
                case 18 -> {
                    mc.options.keyDown.setDown(false);
                    ck(mc.player.position().distanceTo(mark) > .15, "nativeSFlightMovement");
                    mark = mc.player.position();
                    mc.options.keyLeft.setDown(true);
                    stage = 19;
                    delay = 10;
                }
                case 19 -> {
                    mc.options.keyLeft.setDown(false);
                    ck(mc.player.position().distanceTo(mark) > .15, "nativeAFlightMovement");
                    mark = mc.player.position();
                    mc.options.keyRight.setDown(true);
                    stage = 20;
                    delay = 10;
                }
                case 20 -> {
                    mc.options.keyRight.setDown(false);
                    ck(mc.player.position().distanceTo(mark) > .15, "nativeDFlightMovement");
                    mark = mc.player.position();
                    mc.options.keyJump.setDown(true);
                    stage = 21;
                    delay = 12;
                }
                case 21 -> {
                    mc.options.keyJump.setDown(false);
                    // Jump must raise Y by more than 0.1 and, in the next stage, sneak must lower
                    // it by more than 0.1.
                    ck(mc.player.getY() > mark.y + .1, "nativeJumpAscends");
                    mark = mc.player.position();
                    mc.options.keyShift.setDown(true);
                    stage = 22;
                    delay = 10;
                }
                case 22 -> {
                    mc.options.keyShift.setDown(false);
                    ck(mc.player.getY() < mark.y - .1, "nativeShiftDescends");
                    mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    stage = 23;
                    delay = 8;
                }
                case 23 -> {
                    shot(mc, "five-flames-moving-back");
                    // Casting slot 2 a second time is expected to end the fragmented form, which
                    // stage 24 checks.
                    cast(2);
                    stage = 24;
                    delay = 26;
                }
                case 24 -> {
                    // Back in human form: flight is neither allowed nor active, and the hitbox is
                    // taller than 1.5 blocks.
                    ck(!mc.player.getAbilities().mayfly && !mc.player.getAbilities().flying
                            && mc.player.getBbHeight() > 1.5,
                            "skillReformsAndRestoresSurvivalFlight");
                    shot(mc, "human-reformed");
                    // Server-side checks: the player is no longer fragmented, the body does not
                    // overlap blocks, and no fragment entities remain within 16 blocks.
                    server(mc, p -> {
                        ck(!IronBloodedKnight.fragmented(p), "serverReformed");
                        ck(p.level().noCollision(p, p.getBoundingBox()),
                                "humanBodyOutsideSolidBlocks");
                        ck(p.level().getEntitiesOfClass(IronBloodedFragment.class,
                                p.getBoundingBox().inflate(16)).isEmpty(),
                                "noOrphanFragmentsInClientWorld");
                        RevampRuntime.clear(p);
                    });
                    stage = 25;
                    delay = 10;
                }
                case 25 -> {
                    // Waits for the final server checks before writing the report.
                    if (!taskDone) return;
                    result.addProperty("status", "CAPTURED");
                    result.addProperty("actualClient", true);
                    result.addProperty("screenshots", shots);
                    result.addProperty("imageReviewRequired", true);
                    result.addProperty("connectedMultiplayer", false);
                    Files.writeString(mc.gameDirectory.toPath().resolve("ironblood-client.json"),
                            new GsonBuilder().setPrettyPrinting().create().toJson(result));
                    stage = 26;
                    delay = 8;
                }
                case 26 -> {
                    // Stage 27 hits the empty default branch, so any ticks before shutdown do
                    // nothing.
                    stage = 27;
                    mc.stop();
                }
                default -> {
                }
            }
        } catch (Exception failure) {
            throw new IllegalStateException("ironblood_client_stage_" + stage, failure);
        }
    }
}
