/*
 * Runs an end-to-end check of the Clown trials on a server started with the lotm.smoke system
 * property. Two fake players get a finished first sequence. The run then covers a blocked arrow,
 * the ritual arena with gestures and a round-trip crossing, brewing and drinking the Clown potion,
 * the traversal trial with delivery to a tutor, cancelling with cleanup denied and then allowed,
 * and death during an active attempt. Each assertion goes through require, which counts it in the
 * shared static checks field, and run returns that count. Game time is advanced by hand before
 * every trial tick. The finally block puts back blocks, entities, game time and permissions, and
 * deletes the temporary advancement files.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.AuraFamily;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.FoolActingFact;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.quest.TrialState;
import br.com.dalnoren.world.WorldService;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Smoke test for the Clown ritual and traversal trials on an isolated server. */
public final class ClownTrialSmoke {
    /**
     * Number of assertions made by the current run. It is reset to zero at the start of run, and
     * because require increments it before testing, the count includes the check that failed.
     */
    private static int checks;

    /**
     * Counts the check, then throws IllegalStateException with the label if the value is false.
     * The exception leaves run at once, and its finally block still restores the world.
     */
    private static void require(boolean value, String label) {
        checks++;
        if (!value) throw new IllegalStateException("Clown trial smoke: " + label);
    }

    /**
     * Fake player whose advancement progress lives in its own file inside the temporary directory,
     * so awards and revokes made during the run are tracked per fixture. Damage is enabled, the
     * game mode is survival and the client is marked loaded, because run later requires
     * hasClientLoaded and a player that is not invulnerable to arrows.
     */
    private static final class EvidencePlayer extends FakePlayer {
        /**
         * Assigned only after the superclass constructor returns, so it is null during that
         * constructor.
         */
        private PlayerAdvancements evidence;

        EvidencePlayer(ServerLevel level, Path file) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmTrialSmoke"));
            MinecraftServer server = level.getServer();
            // Builds a tracker from the server's data fixer, player list and advancement registry,
            // stored at the given file and bound to this player.
            this.evidence = new PlayerAdvancements(server.getFixerUpper(), server.getPlayerList(), server.getAdvancements(),
                    file, this);
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }

        /**
         * Falls back to the inherited tracker whenever evidence is still null, which covers any
         * call made while the superclass constructor runs.
         */
        @Override
        public PlayerAdvancements getAdvancements() {
            return evidence == null ? super.getAdvancements() : evidence;
        }

        void heldShield() {
            // Advances the use counter as if the shield had already been raised for ten ticks.
            useItemRemaining -= 10;
        }
    }

    /**
     * Overwrites the TRIALS attachment with the state's JSON. Run uses this to inject hand-built
     * trial states, such as a forced ACTIVE or READY status.
     */
    private static void save(ServerPlayer player, TrialState state) {
        player.setData(LotmMod.TRIALS, state.toJson());
    }

    /**
     * Moves the player's level clock forward by one before ticking the trials, so any timer based
     * on game time sees time pass. The original game time is restored in run's finally block.
     */
    private static void tick(ServerPlayer player) {
        ((ServerLevelData) player.level().getLevelData()).setGameTime(player.level().getGameTime() + 1L);
        ClownTrials.tick(player);
    }

    /**
     * Returns false when the advancement id is not loaded, instead of failing. Otherwise it reads
     * progress from the player's own tracker, which for the fixtures is the file-backed one.
     */
    private static boolean done(ServerPlayer player, String id) {
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(Identifier.parse(id));
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    private static void prerequisite(ServerPlayer player) {
        // Brews and drinks the first potion, then completes every acting objective of that sequence.
        require(PlayerService.drink(player, "fool_9", brew(player, "fool_9")),
                "actual initial Vidente ingestion journal prerequisite");
        // The same state object receives every fact, and it is saved only at the end.
        CharacterState state = PlayerService.state(player);
        for (Catalog.Objective objective : state.currentSequence().acting()) {
            // Each repetition uses fresh random UUIDs, so every fact looks distinct. With a target
            // of 8 on the aura objective, i % 4 would observe each of the first four AuraFamily
            // values twice.
            for (int i = 0; i < objective.target(); i++) {
                UUID entity = UUID.randomUUID();
                UUID receipt = UUID.randomUUID();
                CharacterState.Result result = switch (objective.id()) {
                    case "acting_fool_9_1" -> state.recordFoolFact(state.epoch(),
                            new FoolActingFact.Prediction(entity, receipt, UUID.randomUUID(), receipt, true, true, true));
                    case "acting_fool_9_2" -> state.recordAuraObservation(state.epoch(), entity, receipt, AuraFamily.values()[i % 4], true);
                    case "acting_fool_9_3" -> state.recordFoolFact(state.epoch(),
                            new FoolActingFact.Cache(entity, UUID.randomUUID(), receipt, true, true, true));
                    case "acting_fool_9_4" -> state.recordFoolFact(state.epoch(),
                            new FoolActingFact.Banish(entity, UUID.randomUUID(), receipt, UUID.randomUUID(), true, true, true, true));
                    // An objective id not covered here stops the fixture immediately.
                    default -> throw new IllegalStateException(objective.id());
                };
                // Every synthetic fact must be accepted, otherwise acting could not reach 100.
                require(result.allowed(), "synthetic prerequisite fact " + objective.id());
            }
        }
        require(state.actingPercent() == 100, "fixture acting complete");
        // Marks the next formula book as found before the state is written back.
        state.discoverBook("formula_book_fool_8");
        PlayerService.save(player, state);
    }

    /**
     * Loads the chunk first and refuses to overwrite a block entity. putIfAbsent keeps the first
     * original state seen at each position, so when several arenas are built on the same center,
     * the finally block puts back the world's real block and not an earlier arena block. Flag 3
     * makes the block update its neighbours and be sent to clients. Every placement is recorded in
     * state.placed as a packed position plus its registry id.
     */
    private static void block(ServerLevel level, BlockPos pos, Block block, TrialState state, Map<BlockPos, BlockState> old) {
        level.getChunk(pos);
        require(level.getBlockEntity(pos) == null, "no existing block entity overwritten");
        old.putIfAbsent(pos, level.getBlockState(pos));
        level.setBlock(pos, block.defaultBlockState(), 3);
        state.placed.add(new TrialState.Placed(pos.asLong(), BuiltInRegistries.BLOCK.getKey(block).toString()));
    }

    /**
     * Lays out the arena one block below the center. A 5x5 stage spans x and z from -2 to 2. A
     * one-wide beam starts at x=3, and a 3x3 goal follows the beam. The state is saved before the
     * player is placed at the stage center.
     */
    private static TrialState arena(ServerPlayer player, BlockPos center, String mode, boolean shield, Map<BlockPos, BlockState> old) {
        TrialState state = new TrialState();
        state.shieldProof = shield;
        state.begin(player.getUUID().toString(), mode, PlayerService.state(player).epoch(),
                player.level().dimension().identifier().toString(), center.asLong());
        // Ritual arenas get a 12-block beam and all other modes a 6-block beam.
        int length = mode.equals("ritual") ? 12 : 6;
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            block(player.level(), center.offset(x, -1, z), LotmMod.TRIAL_STAGE.get(), state, old);
        }
        for (int i = 0; i < length; i++) block(player.level(), center.offset(3 + i, -1, 0), LotmMod.TRIAL_BEAM.get(), state, old);
        // For the ritual, the beam covers x=3..14 and the goal covers x=15..17. For traversal, the
        // beam covers x=3..8 and the goal covers x=9..11.
        for (int x = 3 + length; x <= 5 + length; x++) for (int z = -1; z <= 1; z++) {
            block(player.level(), center.offset(x, -1, z), LotmMod.TRIAL_GOAL.get(), state, old);
        }
        save(player, state);
        // Half-block offsets place the player in the middle of the center block.
        player.snapTo(center.getX() + .5, center.getY(), center.getZ() + .5, 0, 0);
        player.setOnGround(true);
        return state;
    }

    /**
     * Poses the player for gesture index 0 to 5. Index 0 crouches, index 1 leaves the ground, and
     * indexes 2 to 5 face yaws 180, -90, 0 and 90; indexes 0 and 1 face 0. A wrong pose drops the
     * crouch and the jump and adds 90 to the yaw. For example, a wrong index 2 faces 270.
     */
    private static void gesture(ServerPlayer player, BlockPos center, int index, boolean correct) {
        player.setShiftKeyDown(index == 0 && correct);
        // The player stays on the ground except during a correct jump.
        player.setOnGround(index != 1 || !correct);
        // Gesture 1 is a jump: the correct pose lifts the player off the ground.
        player.setPos(center.getX() + .5, center.getY() + (index == 1 && correct ? .5 : 0), center.getZ() + .5);
        float facing = switch (index) {
            case 2 -> 180;
            case 3 -> -90;
            case 4 -> 0;
            case 5 -> 90;
            default -> 0;
        };
        player.setYRot(correct ? facing : facing + 90f);
    }

    /**
     * Performs gestures in a cycle of six, starting at an offset. The offset is 0 for three
     * repetitions; otherwise it comes from the attempt UUID's hash, and floorMod keeps it in 0..3
     * even when the hash is negative. With offset 2 and six repetitions, the order is 2, 3, 4, 5,
     * 0, 1. Each gesture is shown wrong for one tick and then held correctly, and the trial's
     * gesture count must then equal the number performed so far.
     */
    private static void gestures(ServerPlayer player, BlockPos center, int repetitions) {
        TrialState state = ClownTrials.state(player);
        int offset = repetitions == 3 ? 0 : Math.floorMod(UUID.fromString(state.attempt).hashCode(), 4);
        for (int i = 0; i < repetitions; i++) {
            int gesture = (i + offset) % 6;
            gesture(player, center, gesture, false);
            tick(player);
            gesture(player, center, gesture, true);
            // A correct jump is held for 3 ticks and every other pose for 10 ticks.
            for (int transition = 0; transition < (gesture == 1 ? 3 : 10); transition++) tick(player);
            require(ClownTrials.state(player).gestures == i + 1, "physical gesture " + (i + 1));
        }
        // Leaves the player standing on the ground at the center, so later crossings start from a
        // neutral pose.
        player.setShiftKeyDown(false);
        player.setOnGround(true);
        player.setPos(center.getX() + .5, center.getY(), center.getZ() + .5);
    }

    /**
     * Moves the player along +x from the center, keeps it on the ground, and ticks once.
     */
    private static void positionTick(ServerPlayer player, BlockPos center, double x) {
        player.setPos(center.getX() + .5 + x, center.getY(), center.getZ() + .5);
        player.setOnGround(true);
        tick(player);
    }

    /**
     * Steps x from 1 to length+3. For length 12 that is 1..15, ending on the first goal column.
     */
    private static void crossing(ServerPlayer player, BlockPos center, int length) {
        for (int x = 1; x <= length + 3; x++) positionTick(player, center, x);
    }

    /**
     * Steps back from length+2 down to 2. For length 12 that is 14..2, ending on the stage's edge
     * column.
     */
    private static void returning(ServerPlayer player, BlockPos center, int length) {
        for (int x = length + 2; x >= 2; x--) positionTick(player, center, x);
    }

    /**
     * Counts inventory slots, not items, whose quest identity ends in the ritual mask or traversal
     * parcel suffix. A stack of several therefore counts once.
     */
    private static int masks(ServerPlayer player) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            String id = player.getInventory().getItem(i).get(LotmMod.QUEST_IDENTITY.get());
            if (id != null && (id.endsWith(":ritual_mask") || id.endsWith(":traversal_parcel"))) total++;
        }
        return total;
    }

    /**
     * Brews through a real altar block entity that is created at the player's position and given
     * the level, but never placed in the world. Slot 0 holds the formula book and slots 1 to 4
     * hold the recipe's first four inputs, so a recipe with fewer inputs throws here. The altar is
     * ticked processTicks times through its static tick, and one item is then taken from slot 5.
     */
    private static ItemStack brew(ServerPlayer player, String sequenceId) {
        Catalog.Recipe recipe = Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence(sequenceId).recipeId());
        BlockState state = LotmMod.ALTAR.get().defaultBlockState();
        PotionAltarEntity altar = new PotionAltarEntity(player.blockPosition(), state);
        altar.setLevel(player.level());
        altar.setItem(0, new ItemStack(LotmMod.item(recipe.bookItemId())));
        for (int i = 0; i < 4; i++) altar.setItem(1 + i, new ItemStack(LotmMod.item(recipe.inputItemIds().get(i))));
        require(altar.start(), "physical formula and ingredients reserve: " + sequenceId);
        for (int i = 0; i < recipe.processTicks(); i++) PotionAltarEntity.tick(player.level(), player.blockPosition(), state, altar);
        ItemStack potion = altar.removeItem(5, 1);
        // The result must be the recipe's output item and must carry a potion identity, which the
        // later drink calls need.
        require(potion.is(LotmMod.item(recipe.outputItemId()))
                && potion.get(LotmMod.POTION_IDENTITY.get()) != null,
                "actual altar yields identified potion: " + sequenceId);
        return potion;
    }

    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM was started with -Dlotm.smoke=true.
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("ClownTrialSmoke requires isolated smoke server");
        }
        checks = 0;
        ServerLevel level = server.overworld();
        // Kept so the finally block can rewind every manual tick.
        long gameTime = level.getGameTime();
        // Insertion order is kept, so blocks are restored in the order they were first replaced.
        LinkedHashMap<BlockPos, BlockState> old = new LinkedHashMap<>();
        // Every entity spawned by the run is collected here to be discarded afterwards.
        ArrayList<Entity> convincing = new ArrayList<>();
        Path directory = Files.createTempDirectory("lotm-clown-trial-");
        EvidencePlayer owner = null;
        EvidencePlayer other = null;
        try {
            // The bridge is installed before any fixture player exists or is ticked.
            ClownTrials.installBridge();
            owner = new EvidencePlayer(level, directory.resolve("owner.json"));
            other = new EvidencePlayer(level, directory.resolve("other.json"));
            // Both players are brought to a finished fool_9 with full acting and the next formula
            // book found.
            prerequisite(owner);
            prerequisite(other);
            // The fixed arena center is loaded before the owner is moved onto it.
            BlockPos center = new BlockPos(624, 160, 624);
            level.getChunk(center);
            owner.snapTo(center.getX() + .5, center.getY(), center.getZ() + .5, 0, 0);

            require(!PlayerService.canDrink(owner, "fool_8", false), "complete acting alone cannot ingest8");

            // Awarding the ritual advancement directly does not satisfy the ritual without a trial receipt.
            AdvancementHolder ritual = server.getAdvancements().get(Identifier.parse("lotm:ritual/fool_8"));
            require(ritual != null, "actual custom advancement loaded");
            // Every criterion is awarded and then revoked, so that after this check the ritual has
            // to be earned through the arena.
            for (String criterion : ritual.value().criteria().keySet()) owner.getAdvancements().award(ritual, criterion);
            require(done(owner, "lotm:ritual/fool_8") && !ClownTrials.ritualSatisfied(owner),
                    "administrative advancement alone lacks trusted receipt");
            for (String criterion : ritual.value().criteria().keySet()) owner.getAdvancements().revoke(ritual, criterion);

            // A real arrow against a raised shield must be blocked and produce the shield receipt.
            Skeleton shooter = EntityTypes.SKELETON.create(level, EntitySpawnReason.COMMAND);
            Arrow projectile = EntityTypes.ARROW.create(level, EntitySpawnReason.COMMAND);
            require(shooter != null && projectile != null, "native shield projectile fixture");
            convincing.add(shooter);
            convincing.add(projectile);
            // The skeleton stands four blocks along +z and the arrow two blocks away, one block
            // up, with the skeleton as its owner.
            shooter.setPos(owner.getX(), owner.getY(), owner.getZ() + 4);
            projectile.setPos(owner.getX(), owner.getY() + 1, owner.getZ() + 2);
            projectile.setOwner(shooter);
            require(owner.connection.hasClientLoaded()
                            && !owner.isInvulnerableTo(level, level.damageSources().arrow(projectile, shooter)),
                    "fixture connection loaded and native damage enabled");
            // The shield is raised and then marked as held, so the next hit finds it already
            // blocking.
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHIELD));
            owner.startUsingItem(InteractionHand.MAIN_HAND);
            owner.heldShield();
            float before = owner.getHealth();
            // Six points of arrow damage, followed by one trial tick. Unchanged health, the
            // vanilla deflection advancement and the trial's shield proof must all result.
            owner.hurtServer(level, level.damageSources().arrow(projectile, shooter), 6);
            tick(owner);
            require(owner.getHealth() == before, "native shield blocks real arrow damage");
            require(done(owner, "minecraft:story/deflect_arrow"), "native shield trigger awards vanilla advancement");
            require(ClownTrials.state(owner).shieldProof,
                    "final native event produces survival shield receipt");
            owner.stopUsingItem();
            // Clearing the inventory removes the shield and any stray quest items before the mask
            // counts.
            owner.getInventory().clearContent();

            // The ritual arena carries the shield proof just earned.
            arena(owner, center, "ritual", ClownTrials.state(owner).shieldProof, old);
            // One tick before the start action must leave elapsed unchanged.
            int elapsed = ClownTrials.state(owner).elapsed;
            tick(owner);
            require(ClownTrials.state(owner).elapsed == elapsed, "prepared arena timer does not start early");
            ClownTrials.action(owner, "start");
            require(ClownTrials.state(owner).active(), "explicit start begins ritual");
            require(!PlayerService.state(owner).availableAbilityIds().contains("fool_8_equilibrio_e_acrobacia"),
                    "ritual uses Vidente powers, no early Clown skill");

            // A death that is cancelled before the tick finishes must not fail the attempt.
            LivingDeathEvent cancelled = new LivingDeathEvent(owner, level.damageSources().generic());
            // The death is reported first and cancelled only afterwards, as a later handler would.
            // The end-of-tick processing must then see the cancellation and keep the attempt.
            PlayerService.died(cancelled);
            cancelled.setCanceled(true);
            PlayerService.finishDeaths(new ServerTickEvent.Post(() -> true, server));
            require(ClownTrials.state(owner).active(), "late cancellation of death does not fail attempt");

            // Six gestures advance the ritual to phase 1 but must not complete it.
            gestures(owner, center, 6);
            require(ClownTrials.state(owner).phase == 1 && !ClownTrials.ritualSatisfied(owner),
                    "gestures alone cannot grant ritual");
            // The saved JSON is parsed and written back to prove that the gesture count survives
            // serialization.
            String savedFile = owner.getData(LotmMod.TRIALS);
            save(owner, TrialState.fromJson(savedFile));
            require(ClownTrials.state(owner).gestures == 6, "phase and elapsed survive attachment serialization");

            // A full inventory must neither create a mask nor advance the phase.
            for (int i = 0; i < 36; i++) owner.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
            crossing(owner, center, 12);
            require(ClownTrials.state(owner).phase == 1 && !ClownTrials.state(owner).mask && masks(owner) == 0,
                    "full inventory cannot create ghost mask or finish phase");
            // Freeing slot 0 and ticking once must produce exactly one mask and move the ritual to
            // phase 2.
            owner.getInventory().setItem(0, ItemStack.EMPTY);
            tick(owner);
            require(ClownTrials.state(owner).phase == 2 && masks(owner) == 1,
                    "one bound physical mask after inventory opens");
            // A second tick at the goal must not hand out another mask.
            tick(owner);
            require(masks(owner) == 1, "repeated endpoint observation cannot duplicate mask");
            // The walk back across the beam completes the ritual, awards its advancement and takes
            // the mask away.
            returning(owner, center, 12);
            require(ClownTrials.ritualSatisfied(owner) && done(owner, "lotm:ritual/fool_8"),
                    "12-block roundtrip awards optional rehearsal");
            require(masks(owner) == 0, "completed rehearsal consumes scenario mask");

            // With the prerequisite advancements revoked, the rehearsal alone does not open ingestion.
            for (AdvancementRituals.Requirement requirement : AdvancementRituals.plan("fool_8").requirements()) {
                AdvancementHolder prerequisite = server.getAdvancements().get(Identifier.parse(requirement.advancementId()));
                for (String criterion : prerequisite.value().criteria().keySet()) owner.getAdvancements().revoke(prerequisite, criterion);
            }
            require(!PlayerService.canDrink(owner, "fool_8", false),
                    "late optional rehearsal alone cannot bypass the three alternative sources");
            // The test helper then grants the vanilla prerequisites again, so the ingestion gate
            // can open.
            AdvancementRitualSmoke.grantVanillaPrerequisitesForFixture(owner, "fool_8");
            require(PlayerService.canDrink(owner, "fool_8", false),
                    "actual vanilla prerequisite fixture opens ingestion gate8");

            // A rehearsal receipt copied to another player is not accepted for that player.
            String rehearsal = owner.getData(LotmMod.TRIALS);
            other.setData(LotmMod.TRIALS, rehearsal);
            for (String criterion : ritual.value().criteria().keySet()) other.getAdvancements().award(ritual, criterion);
            require(!ClownTrials.ritualSatisfied(other) && !PlayerService.canDrink(other, "fool_8", false),
                    "copied rehearsal receipt cannot transfer owner completion or bypass checklist");

            // A revoked criterion is restored from the stored receipt on the next tick.
            owner.getAdvancements().revoke(ritual, "criterion_3");
            require(!ClownTrials.ritualSatisfied(owner), "missing advancement requires reconciliation");
            tick(owner);
            require(ClownTrials.ritualSatisfied(owner), "persisted receipt repairs award crash window");

            // Brewing and drinking the Clown potion advances exactly one sequence.
            ItemStack potion = brew(owner, "fool_8");
            require(PlayerService.drink(owner, "fool_8", potion),
                    "actual journal ingestion8 succeeds with brewed identity and ritual");
            // Epoch 2 shows this is the second ingestion after fool_9.
            require(PlayerService.state(owner).sequenceId().equals("fool_8")
                            && PlayerService.state(owner).epoch() == 2, "acquisition advances one sequence and epoch");
            // A copy of the same identified potion must be refused.
            require(!PlayerService.drink(owner, "fool_8", potion.copy()), "same potion cannot reacquire sequence8");
            require(PlayerService.state(owner).actingPercent() == 0, "ritual does not invent Clown acting");

            // The deflection callback credits acting only in survival mode.
            EventHooks.finalizeMobSpawn(shooter, level, level.getCurrentDifficultyAt(center), EntitySpawnReason.NATURAL, null);
            require(shooter.getSpawnType() == EntitySpawnReason.NATURAL, "callback fixture has known eligible origin");
            // The same callback is called in creative mode and then in survival mode. Only the
            // survival call may raise acting_fool_8_2 to 1.
            owner.setGameMode(GameType.CREATIVE);
            ClownAbilities.currentBridge().onDeflected(owner, projectile, shooter);
            require(PlayerService.state(owner).actingDetails().get("acting_fool_8_2").count() == 0,
                    "creative callback grants no acting");
            owner.setGameMode(GameType.SURVIVAL);
            ClownAbilities.currentBridge().onDeflected(owner, projectile, shooter);
            require(PlayerService.state(owner).actingDetails().get("acting_fool_8_2").count() == 1,
                    "same authoritative callback is eligible in survival");

            // Traversal with the acquired skill credits acting only once the parcel reaches a tutor.
            owner.getInventory().clearContent();
            // The traversal arena is forced ACTIVE and saved before one tick.
            TrialState active = arena(owner, center, "traverse", true, old);
            active.status = "ACTIVE";
            save(owner, active);
            tick(owner);
            CharacterState state = PlayerService.state(owner);
            // Binds the acquired acrobatics skill to slot 0,0 and casts it through a network
            // action.
            require(state.bind(0, 0, "fool_8_equilibrio_e_acrobacia").allowed(), "acquired acrobatics bound");
            PlayerService.save(owner, state);
            PlayerService.action(owner, new LotmNetwork.Action("cast", "", 0));
            // Fifteen ticks advance the level clock and run the ability tick before the trial tick
            // each time.
            for (int i = 0; i < 15; i++) {
                ((ServerLevelData) level.getLevelData()).setGameTime(level.getGameTime() + 1);
                ClownAbilities.tick(owner);
                ClownTrials.tick(owner);
            }
            require(ClownAbilities.acrobaticsActive(owner), "real acquired skill contributes to traversal");
            // With a 6-block beam, crossing walks x 1..9 and returning walks 8..2.
            crossing(owner, center, 6);
            require(ClownTrials.state(owner).phase == 2 && masks(owner) == 1,
                    "useful destination supplies bound delivery parcel");
            returning(owner, center, 6);
            // Status READY with zero acting shows that the round trip alone credits nothing.
            require(ClownTrials.state(owner).status.equals("READY") && PlayerService.state(owner)
                            .actingDetails().get("acting_fool_8_1").count() == 0,
                    "roundtrip without physical tutor delivery grants no acting");
            // A villager without AI, marked as a tutor and tagged as a service NPC, is placed one
            // block along +x from the owner and added to the world.
            Villager tutor = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            require(tutor != null, "delivery tutor fixture");
            convincing.add(tutor);
            tutor.snapTo(owner.getX() + 1, owner.getY(), owner.getZ(), 0, 0);
            tutor.setNoAi(true);
            tutor.getPersistentData().putBoolean("lotm_tutor", true);
            tutor.addTag("lotm_service_npc");
            require(level.addFreshEntity(tutor), "physical delivery tutor added");
            // The first contact must credit one acting and take the parcel; the second contact
            // must change nothing.
            ClownTrials.contact(owner);
            require(PlayerService.state(owner).actingDetails().get("acting_fool_8_1").count() == 1
                            && masks(owner) == 0, "unique delivered route credits one acting traversal");
            ClownTrials.contact(owner);
            require(PlayerService.state(owner).actingDetails().get("acting_fool_8_1").count() == 1,
                    "replayed contact does not duplicate route");

            // Cancelling while cleanup is denied keeps the arena; once permitted, cancelling removes it.
            TrialState partial = arena(owner, center, "traverse", true, old);
            partial.status = "READY";
            partial.phase = 2;
            partial.mask = true;
            partial.returned = 6;
            partial.outbound = 6;
            save(owner, partial);
            // With every use denied, cancelling must fail the attempt but leave both the placement
            // list and the stage block under the center.
            WorldService.setUsePermission((player, pos) -> false);
            ClownTrials.action(owner, "cancel");
            require(ClownTrials.state(owner).status.equals("FAILED")
                            && !ClownTrials.state(owner).placed.isEmpty()
                            && level.getBlockState(center.below()).is(LotmMod.TRIAL_STAGE.get()),
                    "new claim denies cleanup and preserves ownership queue");
            // After cleanup is allowed again, the failed state is set back to READY with a mask,
            // so the second cancel runs on a pending delivery and must empty the placement list.
            WorldService.setUsePermission((player, pos) -> true);
            TrialState final6 = ClownTrials.state(owner);
            final6.status = "READY";
            final6.mask = true;
            save(owner, final6);
            ClownTrials.action(owner, "cancel");
            require(ClownTrials.state(owner).status.equals("FAILED")
                            && ClownTrials.state(owner).placed.isEmpty(),
                    "pending delivery cancellation invalidates and removes permitted arena");

            // A confirmed death fails the active attempt but keeps the shield proof.
            TrialState death = arena(other, center, "ritual", true, old);
            death.status = "ACTIVE";
            save(other, death);
            // Health is set to zero and the death is reported without cancellation. After
            // end-of-tick processing the attempt must be FAILED, while the shield proof stays.
            other.setHealth(0);
            LivingDeathEvent confirmed = new LivingDeathEvent(other, level.damageSources().generic());
            PlayerService.died(confirmed);
            PlayerService.finishDeaths(new ServerTickEvent.Post(() -> true, server));
            require(ClownTrials.state(other).status.equals("FAILED")
                            && ClownTrials.state(other).shieldProof,
                    "confirmed death invalidates active attempt and keeps preparation");

            System.out.println("ClownTrialSmoke PASS checks=" + checks);
            return checks;
        } finally {
            // Restored first so that later tests get the default permission, even when a check
            // failed.
            WorldService.setUsePermission((player, pos) -> true);
            for (Entity entity : convincing) entity.discard();
            // Original blocks are written back in insertion order, and the level clock is then
            // rewound to the saved game time.
            for (var entry : old.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 3);
            ((ServerLevelData) level.getLevelData()).setGameTime(gameTime);
            // Clears ability state kept per UUID for each fixture that was created, and detaches
            // its advancement listeners.
            if (owner != null) {
                ClownAbilities.clear(owner.getUUID());
                FoolAbilities.clear(owner.getUUID());
                // Stop the fixture's advancement tracker from listening for further triggers.
                owner.getAdvancements().clearTriggers();
            }
            if (other != null) {
                ClownAbilities.clear(other.getUUID());
                other.getAdvancements().clearTriggers();
            }
            // Both advancement files are removed before the directory, because the directory can
            // only be deleted once it is empty.
            Files.deleteIfExists(directory.resolve("owner.json"));
            Files.deleteIfExists(directory.resolve("other.json"));
            Files.deleteIfExists(directory);
        }
    }
}
