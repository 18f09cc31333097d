/*
 * Runs the magician trial from start to end on a live server using fake players, and counts each
 * assertion in a static counter. Before the trial, it reaches sequence fool_8 with full acting by
 * brewing real potions in an altar entity and recording synthetic acting facts. The player then
 * goes through arena preparation, three physical escapes and delivery to the tutor, followed by
 * the flame, air-hit and underwater rescue contracts. Game time is advanced by hand, one step per
 * tick call. Every placed block, spectator, entity and overwritten block state is collected so
 * that the finally block can restore the world, the clock and the temporary files even when a
 * check throws.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.AuraFamily;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ClownFacts;
import br.com.dalnoren.domain.FoolActingFact;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.quest.MagicianTrialState;
import br.com.dalnoren.quest.TrialState;
import br.com.dalnoren.world.WorldService;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Holds only static helpers; run is the single public entry point and returns the number of checks
 * performed.
 */
public final class MagicianTrialSmoke {
    /**
     * Counts every require call, including one that fails. run resets it to zero at the start, so
     * a second run does not add to the first.
     */
    private static int checks;

    /**
     * The counter is incremented before the test, so a failing check is still counted. The thrown
     * IllegalStateException carries the label and unwinds run into its finally cleanup.
     */
    private static void require(boolean result, String label) {
        checks++;
        if (!result) throw new IllegalStateException("Magician trial smoke: " + label);
    }

    /**
     * Fake player whose advancements are backed by its own PlayerAdvancements file. This lets
     * award, revoke and clearTriggers act on real per-player advancement state in the temp
     * directory.
     */
    private static final class EvidencePlayer extends FakePlayer {
        /**
         * Java assigns this field only after the FakePlayer constructor returns, so it is still
         * null during that constructor.
         */
        private PlayerAdvancements evidence;

        EvidencePlayer(ServerLevel world, Path file) {
            // A random UUID keeps the two fake players, and any earlier run, from sharing saved
            // data.
            super(world, new GameProfile(UUID.randomUUID(), "LotmMagTrial"));
            var server = world.getServer();
            // Built from the server's data fixer, player list and loaded advancements, writing to
            // the given file.
            evidence = new PlayerAdvancements(server.getFixerUpper(), server.getPlayerList(), server.getAdvancements(), file, this);
            // Survival mode and removed invulnerability let air supply and other survival rules
            // apply to the candidate as they would to a normal player.
            setGameMode(GameType.SURVIVAL);
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }

        /**
         * Falls back to the inherited advancements while the field is null, which covers any call
         * made from the superclass constructor.
         */
        @Override public PlayerAdvancements getAdvancements() {
            return evidence == null ? super.getAdvancements() : evidence;
        }
    }

    /**
     * Bumps the level's game time by one before each trial tick, so time-based trial logic always
     * sees a new tick. run puts the original time back in its finally block.
     */
    private static void tick(ServerPlayer player) {
        ((ServerLevelData) player.level().getLevelData()).setGameTime(player.level().getGameTime() + 1L);
        MagicianTrials.tick(player);
    }

    /**
     * Moves the player straight toward the target by at most one block per step and ticks the
     * trial after each step. It stops once within 0.1 blocks (squared distance 0.01). For example,
     * a target 5.3 blocks away takes five unit steps, then one 0.3 step, for six ticks.
     */
    private static void walk(ServerPlayer player, Vec3 target) {
        int guard = 0;
        // Post-increment means guard ends equal to the number of steps taken; a walk needing 300
        // or more steps fails the check below.
        while (player.position().distanceToSqr(target) > 0.01 && guard++ < 300) {
            Vec3 delta = target.subtract(player.position());
            // Shorter remaining distances are applied whole, so the last step lands exactly on the
            // target instead of overshooting.
            player.setPos(player.position().add(delta.length() > 1.0 ? delta.normalize() : delta));
            // No physics runs, so grounding is asserted by hand on every step.
            player.setOnGround(true);
            tick(player);
        }
        require(guard < 300, "bounded controlled physical movement");
    }

    /**
     * Brews the potion for a sequence through a real altar entity at the player's position,
     * without placing the altar block in the world. The recipe must list at least four inputs,
     * because indices 0 to 3 are read.
     */
    private static ItemStack brew(ServerPlayer player, String seq) {
        var recipe = Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence(seq).recipeId());
        BlockState block = LotmMod.ALTAR.get().defaultBlockState();
        PotionAltarEntity altar = new PotionAltarEntity(player.blockPosition(), block);
        altar.setLevel(player.level());
        // Slot 0 takes the formula book. Slots 1 to 4 take the inputs, and slot 5 is read as the
        // output after processing.
        altar.setItem(0, new ItemStack(LotmMod.item(recipe.bookItemId())));
        for (int n = 0; n < 4; n++) altar.setItem(n + 1, new ItemStack(LotmMod.item(recipe.inputItemIds().get(n))));
        require(altar.start(), "real altar reserves four inputs " + seq);
        // Runs exactly the recipe's processTicks altar ticks, always passing the same default
        // block state.
        for (int n = 0; n < recipe.processTicks(); n++) PotionAltarEntity.tick(player.level(), player.blockPosition(), block, altar);
        ItemStack potion = altar.removeItem(5, 1);
        // A result without the potion identity component fails here, before it can be handed to
        // PlayerService.drink.
        require(potion.get(LotmMod.POTION_IDENTITY.get()) != null, "real potion identity " + seq);
        return potion;
    }

    /**
     * Brings the player to fool_8 with every fool_8 acting objective filled. It drinks fool_9,
     * records one synthetic fact per target unit, fabricates a completed ritual trial record,
     * awards the ritual advancements and vanilla prerequisites, then drinks fool_8 and fills its
     * acting the same way.
     */
    private static void prerequisites(ServerPlayer player) {
        require(PlayerService.drink(player, "fool_9", brew(player, "fool_9")), "initial journal epoch1");
        // The acting objectives come from the current sequence, so the loop below follows whatever
        // targets the catalog defines for fool_9.
        CharacterState character = PlayerService.state(player);
        for (Catalog.Objective objective : character.currentSequence().acting())
            for (int n = 0; n < objective.target(); n++) {
                UUID actor = UUID.randomUUID();
                UUID target = UUID.randomUUID();
                CharacterState.Result result = switch (objective.id()) {
                    case "acting_fool_9_1" -> character.recordFoolFact(character.epoch(), new FoolActingFact.Prediction(
                            actor, target, UUID.randomUUID(), target, true, true, true));
                    // Cycles through the first four aura families by index. For example, n = 5
                    // selects index 1. The enum must therefore have at least four constants.
                    case "acting_fool_9_2" -> character.recordAuraObservation(character.epoch(), actor, target,
                            AuraFamily.values()[n % 4], true);
                    case "acting_fool_9_3" -> character.recordFoolFact(character.epoch(), new FoolActingFact.Cache(
                            actor, UUID.randomUUID(), target, true, true, true));
                    // Any objective id not matched above gets a Banish fact.
                    default -> character.recordFoolFact(character.epoch(), new FoolActingFact.Banish(
                            actor, UUID.randomUUID(), target, UUID.randomUUID(), true, true, true, true));
                };
                require(result.allowed(), "synthetic9 prerequisite");
            }
        // Saved before building the trial record, because the later drink reads state back through
        // PlayerService.
        PlayerService.save(player, character);
        TrialState trial = new TrialState();
        // begin assigns the attempt. The fields set next mark that same attempt as complete in
        // epoch 1, with the shield proof and gesture and arrow counts filled in.
        trial.begin(player.getUUID().toString(), "ritual", 1L, player.level().dimension().identifier().toString(),
                player.blockPosition().asLong());
        trial.status = "COMPLETE";
        trial.shieldProof = true;
        trial.gestures = 6;
        trial.returned = 12;
        trial.outbound = 12;
        trial.completedEpoch = 1L;
        // Must come after begin, because begin creates the attempt value copied here.
        trial.completedAttempt = trial.attempt;
        player.setData(LotmMod.TRIALS, trial.toJson());
        // Every criterion of both advancements is awarded, since an advancement counts only when
        // all its criteria are done.
        for (String id : List.of("minecraft:story/deflect_arrow", "lotm:ritual/fool_8")) {
            var advancement = player.level().getServer().getAdvancements().get(Identifier.parse(id));
            for (String criterion : advancement.value().criteria().keySet()) player.getAdvancements().award(advancement, criterion);
        }
        character.discoverBook("formula_book_fool_8");
        PlayerService.save(player, character);
        AdvancementRitualSmoke.grantVanillaPrerequisitesForFixture(player, "fool_8");
        require(PlayerService.drink(player, "fool_8", brew(player, "fool_8")),
                "journal epoch2 with explicit server-awarded vanilla checklist prerequisite");
        // Reloaded after the drink, because the earlier character object still holds the fool_9
        // epoch.
        character = PlayerService.state(player);
        for (Catalog.Objective objective : character.currentSequence().acting())
            for (int n = 0; n < objective.target(); n++) {
                UUID actor = UUID.randomUUID();
                UUID target = UUID.randomUUID();
                ClownFacts fact = switch (objective.id()) {
                    case "acting_fool_8_1" -> new ClownFacts.Traversal(actor, target, 6, true, true, true);
                    // The second UUID part is n % 12, so at most twelve distinct deflected ids are
                    // produced, and they repeat once the target exceeds twelve.
                    case "acting_fool_8_2" -> new ClownFacts.Deflection(actor, target, new UUID(567L, n % 12), true, true);
                    // Each Performance uses one of only three ids (n % 3).
                    case "acting_fool_8_3" -> new ClownFacts.Performance(actor, target, Set.of(new UUID(678L, n % 3)), 3, true);
                    default -> new ClownFacts.Counterstrike(actor, target, 20, true, true, true, true);
                };
                require(character.recordClownFact(character.epoch(), fact).allowed(), "synthetic8 prerequisite");
            }
        // Discovering the fool_7 formula book here keeps the later fool_7 checks focused on the
        // acting and ritual gates.
        character.discoverBook("formula_book_fool_7");
        PlayerService.save(player, character);
        // Confirms the fixture ends with all fool_8 acting objectives complete.
        require(character.actingPercent() == 100, "complete old acting fixture");
    }

    /**
     * Counts inventory slots, not items, whose quest identity ends with ":magician_cargo". A stack
     * of two therefore counts as one.
     */
    private static int cargoes(ServerPlayer player) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            String identity = player.getInventory().getItem(i).get(LotmMod.QUEST_IDENTITY.get());
            if (identity != null && identity.endsWith(":magician_cargo")) n++;
        }
        return n;
    }

    /**
     * Guarded by the lotm.smoke system property, so it only runs when that property is set to
     * true.
     */
    public static int run(MinecraftServer server) throws Exception {
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke only");
        checks = 0;
        var level = server.overworld();
        // Saved so the finally block can undo every manual time bump made by tick and the tube
        // section.
        long time = level.getGameTime();
        Path temp = Files.createTempDirectory("lotm-magician-trial-");
        EvidencePlayer player = null;
        EvidencePlayer other = null;
        Entity tutor = null;
        List<MagicianTrialState.Placed> owned = new ArrayList<>();
        Set<String> spectators = new HashSet<>();
        // Insertion order is kept so pool blocks are restored in the order they were overwritten.
        Map<BlockPos, BlockState> restored = new LinkedHashMap<>();
        List<Entity> actors = new ArrayList<>();
        try {
            MagicianTrials.installBridge();
            player = new EvidencePlayer(level, temp.resolve("p.json"));
            other = new EvidencePlayer(level, temp.resolve("other.json"));
            // Loads the chunks from x and z offset -4 to 4 around (960, 0, 960), which is 81
            // chunks, so arena placement nearby finds them loaded. base is then raised to the
            // surface height.
            BlockPos base = new BlockPos(960, 0, 960);
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++)
                level.getChunk(base.offset(x * 16, 0, z * 16));
            base = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base);
            player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
            player.setOnGround(true);
            prerequisites(player);
            // The tutor is a real villager with AI disabled, so it stays where it is snapped. It
            // is marked with the persistent flag and service tag that the trial code looks for.
            tutor = net.minecraft.world.entity.EntityTypes.VILLAGER.create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
            require(tutor != null, "actual tutor");
            tutor.snapTo(player.getX() + 1.0, player.getY(), player.getZ(), 0, 0);
            ((net.minecraft.world.entity.Mob) tutor).setNoAi(true);
            tutor.getPersistentData().putBoolean("lotm_tutor", true);
            tutor.addTag("lotm_service_npc");
            require(level.addFreshEntity(tutor), "tutor added");

            // With only fool_8 acting complete and no ritual, the fool_7 drink is still refused.
            require(!PlayerService.canDrink(player, "fool_7", false), "acting8 alone cannot advance");
            var advancement = server.getAdvancements().get(Identifier.parse("lotm:ritual/fool_7"));
            require(advancement != null, "ritual7 advancement loaded");
            // Awarding every criterion directly must not count, because ritualSatisfied also
            // requires a scenario receipt.
            for (String id : advancement.value().criteria().keySet()) player.getAdvancements().award(advancement, id);
            require(!MagicianTrials.ritualSatisfied(player), "command advancement alone has no scenario receipt");

            // Preparation must build the arena and exactly five spectators. Their ids and placed
            // blocks are copied into the cleanup collections right away.
            MagicianTrials.action(player, "prepare");
            MagicianTrialState magicianState = MagicianTrials.state(player);
            require(magicianState.status.equals("PREPARED") && magicianState.spectators.size() == 5 && !magicianState.placed.isEmpty(),
                    "original physical arena and five actual spectators");
            owned.addAll(magicianState.placed);
            spectators.addAll(magicianState.spectators);
            BlockPos center = BlockPos.of(magicianState.origin);
            require(!PlayerService.state(player).availableAbilityIds().contains("fool_7_salto_flamejante"),
                    "no target powers before ritual");
            // The elapsed counter must stay frozen for 40 ticks while the trial is only PREPARED.
            int elapsed = magicianState.elapsed;
            for (int n = 0; n < 40; n++) tick(player);
            require(MagicianTrials.state(player).elapsed == elapsed, "preparation clock does not run");

            // Three lever stations sit at x offsets (n - 1) * 4 - 1 from the center, giving -5, -1
            // and 3. The player stands one block east of each lever. prepared is a bitmask:
            // station n sets bit n, so after station 1 the mask is (1 << 2) - 1 = 3.
            for (int n = 0; n < 3; n++) {
                BlockPos at = center.offset((n - 1) * 4 - 1, 0, 0);
                player.snapTo(at.getX() + 1.5, at.getY(), at.getZ() + 0.5, 0, 0);
                // The interaction is accepted, but without the material in slot 0 the mask stays
                // at its previous value.
                require(MagicianTrials.interactAt(player, at), "native lever adapter before material");
                require(MagicianTrials.state(player).prepared == ((1 << n) - 1), "missing resource grants nothing");
                // The materials are coal, a water bucket and oak planks. The bucket must come back
                // empty, while the other two must leave slot 0 empty.
                Item material = n == 0 ? Items.COAL : n == 1 ? Items.WATER_BUCKET : Items.OAK_PLANKS;
                player.getInventory().setItem(0, new ItemStack(material));
                require(MagicianTrials.interactAt(player, at), "physical lever preparation");
                require(MagicianTrials.state(player).prepared == ((1 << (n + 1)) - 1), "unique resource-backed mechanism");
                require(n == 1 ? player.getInventory().getItem(0).is(Items.BUCKET)
                        : player.getInventory().getItem(0).isEmpty(), "real resource consumed and bucket returned");
                // A third click on the same station must leave the mask unchanged. Its return
                // value is not checked.
                MagicianTrials.interactAt(player, at);
                require(MagicianTrials.state(player).prepared == ((1 << (n + 1)) - 1), "repeat preparation idempotent");
                // After the first station only, a death must fail the trial but keep the paid mask
                // of 1. Recovering next to the tutor must then produce a fresh attempt and five
                // live spectators. Those new ids are added for cleanup.
                if (n == 0) {
                    String partialAttempt = MagicianTrials.state(player).attempt;
                    MagicianTrials.death(player);
                    require(MagicianTrials.state(player).status.equals("FAILED") && MagicianTrials.state(player).prepared == 1,
                            "confirmed death callback preserves partial paid preparation");
                    player.snapTo(tutor.position().add(1.0, 0.0, 0.0));
                    MagicianTrials.action(player, "recover");
                    var recovered = MagicianTrials.state(player);
                    spectators.addAll(recovered.spectators);
                    require(recovered.status.equals("PREPARED") && recovered.prepared == 1
                                    && !recovered.attempt.equals(partialAttempt)
                                    && recovered.spectators.size() == 5,
                            "partial preparation recovers with fresh attempt and live audience");
                }
            }

            // The inventory is emptied so that leftover materials do not affect the escape phase.
            // The player starts 3.5 blocks west of the center.
            player.getInventory().clearContent();
            player.snapTo(center.getX() - 3.5, center.getY(), center.getZ() + 0.5, 0, 0);
            MagicianTrials.action(player, "start");
            require(MagicianTrials.state(player).active(), "explicit begin after actual preparation");
            tick(player);
            // Escape n uses the lane at x offset (n - 1) * 4, whose lever is one block west. The
            // lever only sets the mechanism flag; the escape itself is counted only after the
            // player walks out to z + 5.
            for (int n = 0; n < 3; n++) {
                if (n > 0) {
                    walk(player, Vec3.atBottomCenterOf(center.offset((n - 1) * 4, 0, 0)));
                    tick(player);
                }
                BlockPos at = center.offset((n - 1) * 4 - 1, 0, 0);
                require(MagicianTrials.interactAt(player, at), "announced mechanism activated physically");
                require(MagicianTrials.state(player).mechanism, "mechanism receipt alone does not escape");
                require(MagicianTrials.state(player).escapes == n, "no escape by lever click");
                // The second mechanism must fill the trench at y - 1, z 2 to 4, with water. The
                // third must lay trial beam blocks across the gap at x + 4.
                if (n == 1)
                    for (int z = 2; z <= 4; z++)
                        require(level.getBlockState(center.offset(0, -1, z)).is(Blocks.WATER),
                                "water contained in trench");
                if (n == 2)
                    for (int z = 2; z <= 4; z++)
                        require(level.getBlockState(center.offset(4, -1, z)).is(LotmMod.TRIAL_BEAM.get()),
                                "actual bridge spans gap");
                // Walking around the released water and waiting 22 ticks must not count as a
                // contribution. Only dropping the body 0.6 below the floor, into the water at z +
                // 3, does.
                if (n == 1) {
                    walk(player, Vec3.atBottomCenterOf(center.offset(1, 0, 2)));
                    walk(player, Vec3.atBottomCenterOf(center.offset(1, 0, 5)));
                    walk(player, Vec3.atBottomCenterOf(center.offset(0, 0, 5)));
                    for (int wait = 0; wait < 22; wait++) tick(player);
                    require(MagicianTrials.state(player).escapes == 1
                            && !MagicianTrials.state(player).contributed,
                            "walking around released water does not prove contribution");
                    walk(player, Vec3.atBottomCenterOf(center.offset(0, 0, 3)));
                    player.setPos(player.getX(), center.getY() - 0.6, player.getZ());
                    tick(player);
                    require(MagicianTrials.state(player).contributed,
                            "actual body inside physical water produces contribution");
                }
                // Before the last escape, all 36 main slots are filled with full stone stacks so
                // the reward item cannot be inserted.
                if (n == 2)
                    for (int slot = 0; slot < 36; slot++)
                        player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                walk(player, Vec3.atBottomCenterOf(center.offset((n - 1) * 4, 0, 5)));
                // The 24-tick wait after reaching the exit gives the trial time to register the
                // escape.
                for (int wait = 0; wait < 24; wait++) tick(player);
                require(MagicianTrials.state(player).escapes == n + 1, "distinct physical escape " + (n + 1));
            }

            magicianState = MagicianTrials.state(player);
            owned.addAll(magicianState.placed);
            // After three escapes the trial is in phase 3. With a full inventory, no cargo sheet
            // appears and the ritual is not yet satisfied.
            require(magicianState.active() && magicianState.phase == 3
                            && cargoes(player) == 0 && !MagicianTrials.ritualSatisfied(player),
                    "full inventory cannot invent final sheet");
            // Freeing one slot must let the pending sheet be given on the next tick, and only
            // once; a second tick must not duplicate it.
            player.getInventory().setItem(0, ItemStack.EMPTY);
            tick(player);
            require(MagicianTrials.state(player).status.equals("READY") && cargoes(player) == 1,
                    "pending real sheet after inventory opens");
            tick(player);
            require(cargoes(player) == 1, "repeat tick cannot duplicate sheet");
            require(!MagicianTrials.ritualSatisfied(player), "physical escapes require tutor delivery");
            String before = player.getData(LotmMod.MAGICIAN_TRIALS);
            // A JSON round trip of the stored state stands in for a relog. The escape receipts and
            // attempt must survive it.
            player.setData(LotmMod.MAGICIAN_TRIALS, MagicianTrialState.fromJson(before).toJson());
            require(MagicianTrials.state(player).escapes == 3, "relog serializer preserves attempt and physical receipts");
            walk(player, tutor.position().add(1.0, 0.0, 0.0));
            // Contact with the tutor at one block east delivers the sheet, which satisfies the
            // ritual and consumes the cargo.
            MagicianTrials.contact(player);
            require(MagicianTrials.ritualSatisfied(player) && cargoes(player) == 0,
                    "delivered sheet and live audience award optional rehearsal");
            // The optional rehearsal must not replace the vanilla checklist. Only granting the
            // fool_7 prerequisites opens the drink gate.
            require(!PlayerService.canDrink(player, "fool_7", false),
                    "optional rehearsal cannot replace required vanilla checklist");
            AdvancementRitualSmoke.grantVanillaPrerequisitesForFixture(player, "fool_7");
            require(PlayerService.canDrink(player, "fool_7", false),
                    "server-awarded vanilla prerequisite fixture unlocks recipe7 gate");

            // Copying the data and the advancement to the second player must not satisfy that
            // player's ritual.
            other.setData(LotmMod.MAGICIAN_TRIALS, player.getData(LotmMod.MAGICIAN_TRIALS));
            for (String id : advancement.value().criteria().keySet()) other.getAdvancements().award(advancement, id);
            require(!MagicianTrials.ritualSatisfied(other), "copied receipt cannot change owner or epoch");
            // Revoking one criterion and then ticking must restore satisfaction from the stored
            // completion receipt.
            player.getAdvancements().revoke(advancement, "criterion_3");
            tick(player);
            require(MagicianTrials.ritualSatisfied(player), "completion receipt repairs advancement write gap");
            // The drink moves the journal to epoch 3 with zero acting. It must also clear the
            // arena blocks and the spectator list.
            require(PlayerService.drink(player, "fool_7", brew(player, "fool_7")), "actual journal epoch3 after real7ritual");
            require(PlayerService.state(player).epoch() == 3L
                    && PlayerService.state(player).actingPercent() == 0, "new acquisition contains no retroactive acting");
            require(MagicianTrials.state(player).placed.isEmpty()
                    && MagicianTrials.state(player).spectators.isEmpty(), "graduation cleans physical arena and NPCs");

            // A flame contract places campfires at the origin and the destination. Its placed
            // blocks are recorded for cleanup.
            MagicianTrials.action(player, "flame");
            magicianState = MagicianTrials.state(player);
            require(magicianState.mode.equals("flame") && magicianState.active(), "physical useful-destination contract available");
            owned.addAll(magicianState.placed);
            BlockPos start = BlockPos.of(magicianState.origin);
            BlockPos dest = BlockPos.of(magicianState.destination);
            require(level.getBlockState(start).is(Blocks.CAMPFIRE)
                    && level.getBlockState(dest).is(Blocks.CAMPFIRE), "actual source and target flames");
            // Standing next to the destination without the ability callback must not bind cargo or
            // add acting.
            player.snapTo(dest.getX() + 1.5, dest.getY(), dest.getZ() + 0.5, 0, 0);
            tick(player);
            require(!MagicianTrials.state(player).cargo
                    && PlayerService.state(player).actingPercent() == 0,
                    "walking to destination without flame callback grants nothing");
            // The callback reports travel from the source flame to one block east of the
            // destination flame, which must bind the cargo on the next tick.
            MagicianAbilities.currentBridge().onFlameTravel(player, Vec3.atBottomCenterOf(start),
                    Vec3.atBottomCenterOf(dest).add(1.0, 0.0, 0.0));
            tick(player);
            require(MagicianTrials.state(player).status.equals("READY")
                    && cargoes(player) == 1, "valid actual-ability callback binds destination cargo");
            player.snapTo(tutor.position().add(1.0, 0.0, 0.0));
            MagicianTrials.contact(player);
            // The first delivery adds exactly one acting_fool_7_1 count, and the replay that
            // follows must leave it at one.
            require(PlayerService.state(player).actingDetails().get("acting_fool_7_1").count() == 1
                    && cargoes(player) == 0, "unique flame cargo physically delivered");
            MagicianTrials.contact(player);
            require(PlayerService.state(player).actingDetails().get("acting_fool_7_1").count() == 1,
                    "delivery replay refused");

            // A second flame contract must record exactly one used route.
            MagicianTrials.action(player, "flame");
            magicianState = MagicianTrials.state(player);
            owned.addAll(magicianState.placed);
            require(magicianState.active() && magicianState.usedRoutes.size() == 1,
                    "next contract chooses unused physical route");
            // Denying all use permission through the WorldService hook must fail the active
            // contract on the next tick. Cancelling must still leave the placed blocks owned by
            // the state for cleanup.
            WorldService.setUsePermission((pl, target) -> false);
            tick(player);
            require(MagicianTrials.state(player).status.equals("FAILED"),
                    "new claim invalidates active result before progress");
            MagicianTrials.action(player, "cancel");
            require(!MagicianTrials.state(player).placed.isEmpty(), "new claim retains cleanup ownership");
            // Permission is restored before recovery, which must reopen the contract with a new
            // attempt and keep the used route.
            WorldService.setUsePermission((pl, target) -> true);
            String failedAttempt = MagicianTrials.state(player).attempt;
            MagicianTrials.action(player, "recover");
            magicianState = MagicianTrials.state(player);
            owned.addAll(magicianState.placed);
            require(magicianState.active() && !magicianState.attempt.equals(failedAttempt)
                            && magicianState.usedRoutes.size() == 1,
                    "recovery reopens a physical contract without clearing prior receipts");
            // A death while the contract is outstanding must mark it FAILED.
            MagicianTrials.death(player);
            require(MagicianTrials.state(player).status.equals("FAILED"), "death invalidates outstanding contract");

            // The skeleton is finalized as a NATURAL spawn, so its origin classification matches a
            // normal hostile.
            var hostile = net.minecraft.world.entity.EntityTypes.SKELETON.create(level,
                    net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            require(hostile != null, "legacy marked hostile fixture");
            hostile.snapTo(player.getX() + 8.0, player.getY(), player.getZ(), 0, 0);
            net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(hostile, level,
                    level.getCurrentDifficultyAt(hostile.blockPosition()),
                    net.minecraft.world.entity.EntitySpawnReason.NATURAL, null);
            actors.add(hostile);
            require(level.addFreshEntity(hostile), "actual origin-classified hostile");
            // With lotm_drop_contract set, the air hit must not count. Clearing the flag alone
            // must make the same mob count once.
            hostile.getPersistentData().putBoolean("lotm_drop_contract", true);
            MagicianAbilities.currentBridge().onAirHit(player, hostile, 8.0, 14.0F);
            require(PlayerService.state(player).actingDetails().get("acting_fool_7_2").count() == 0,
                    "legacy expedition NBT excludes acting even without actor tag");
            hostile.getPersistentData().putBoolean("lotm_drop_contract", false);
            MagicianAbilities.currentBridge().onAirHit(player, hostile, 8.0, 14.0F);
            require(PlayerService.state(player).actingDetails().get("acting_fool_7_2").count() == 1,
                    "same natural origin becomes eligible without expedition ownership");

            // Builds a 3x3 pool 8 blocks east and 6 up. Layer y = -5 becomes stone, y = -4 to 0
            // becomes water (five layers), and y = 1 to 3 becomes air. Only block states are
            // saved, so positions holding a block entity are refused before they are overwritten.
            BlockPos pool = player.blockPosition().east(8).above(6);
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = -5; y <= 3; y++) {
                BlockPos at = pool.offset(x, y, z);
                require(level.getBlockEntity(at) == null, "pool fixture never overwrites a block entity");
                restored.put(at, level.getBlockState(at));
                level.setBlock(at, (y == -5 ? Blocks.STONE : y <= 0 ? Blocks.WATER : Blocks.AIR).defaultBlockState(), 3);
            }
            // The rescue contract must locate the submerged spot and place the goal crate with
            // water at least two blocks above it.
            MagicianTrials.action(player, "rescue");
            magicianState = MagicianTrials.state(player);
            owned.addAll(magicianState.placed);
            require(magicianState.mode.equals("rescue") && magicianState.active(),
                    "tutor finds actual submerged cargo location");
            BlockPos crate = BlockPos.of(magicianState.origin);
            require(level.getBlockState(crate).is(LotmMod.TRIAL_GOAL.get())
                    && level.getFluidState(crate.above(2)).is(net.minecraft.tags.FluidTags.WATER),
                    "cargo physically sits three-plus blocks underwater");
            // Pitch -90 faces the player straight up. baseTick updates the fluid state so
            // isEyeInFluid reflects the water.
            player.snapTo(crate.getX() + 1.5, crate.getY(), crate.getZ() + 0.5, 0, -90);
            player.baseTick();
            require(player.isEyeInFluid(net.minecraft.tags.FluidTags.WATER),
                    "native entity tick observes submerged eyes");
            // Interacting with the crate without an active air tube must give nothing.
            MagicianTrials.interactAt(player, crate);
            require(!MagicianTrials.state(player).cargo && cargoes(player) == 0,
                    "underwater collection without active actual tube refused");

            // Mana is refilled and the tube ability is bound to slot 0 before casting through the
            // same network action path a client would use.
            CharacterState magician = PlayerService.state(player);
            magician.regenerate(100.0);
            require(magician.bind(0, 0, "fool_7_respiracao_por_tubo_de_ar").allowed(), "actually acquired tube bound");
            PlayerService.save(player, magician);
            long castAt = level.getGameTime();
            PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
            require(MagicianAbilities.isChanneling(player.getUUID()), "real central tube cast begins");
            // Game time is set directly for 14 steps, during which the tube must stay inactive. It
            // must become active at step 15, and then refill an air supply of 1 to the maximum.
            for (int n = 1; n <= 14; n++) {
                ((ServerLevelData) level.getLevelData()).setGameTime(castAt + n);
                MagicianAbilities.tick(player);
            }
            require(!MagicianAbilities.airTubeActive(player), "tube cannot contribute before its startup");
            ((ServerLevelData) level.getLevelData()).setGameTime(castAt + 15L);
            MagicianAbilities.tick(player);
            require(MagicianAbilities.airTubeActive(player), "real tube reaches unobstructed surface air");
            player.setAirSupply(1);
            MagicianAbilities.tick(player);
            require(player.getAirSupply() == player.getMaxAirSupply(), "actual tube keeps candidate breathing");
            // With the tube active, the crate interaction binds the cargo. The contract stays
            // active because the player is still underwater.
            require(MagicianTrials.interactAt(player, crate), "physical crate interaction with actual active tube");
            require(MagicianTrials.state(player).cargo && MagicianTrials.state(player).active()
                            && cargoes(player) == 1,
                    "bound cargo recovered but still underwater");
            // Contact while still submerged must not count the rescue.
            MagicianTrials.contact(player);
            require(PlayerService.state(player).actingDetails().get("acting_fool_7_4").count() == 0,
                    "submerged pickup is not completed rescue");
            tick(player);
            // Each of five steps raises the player one block, refreshes the fluid state, ticks the
            // ability and then ticks the trial. This lasts until the eyes leave the water and the
            // state shows surfaced and READY.
            for (int n = 0; n < 5; n++) {
                player.setPos(player.getX(), player.getY() + 1.0, player.getZ());
                player.baseTick();
                MagicianAbilities.tick(player);
                tick(player);
            }
            require(!player.isEyeInFluid(net.minecraft.tags.FluidTags.WATER)
                            && MagicianTrials.state(player).surfaced
                            && MagicianTrials.state(player).status.equals("READY"),
                    "native fluid state and physical ascent confirm surface");
            require(PlayerService.state(player).actingDetails().get("acting_fool_7_4").count() == 0,
                    "surface still requires useful delivery");
            // Delivery to the tutor counts the rescue exactly once, and the replay that follows is
            // rejected.
            walk(player, tutor.position().add(1.0, 0.0, 0.0));
            MagicianTrials.contact(player);
            require(PlayerService.state(player).actingDetails().get("acting_fool_7_4").count() == 1
                    && cargoes(player) == 0, "tube rescue and real tutor delivery count exactly once");
            MagicianTrials.contact(player);
            require(PlayerService.state(player).actingDetails().get("acting_fool_7_4").count() == 1,
                    "replayed rescue delivery rejected");
            // Ends channeling before returning so no ability state outlives the run.
            MagicianAbilities.cancel(player);
            System.out.println("MagicianTrialSmoke PASS checks=" + checks);
            return checks;
        } finally {
            // Permission is restored first, because a failed check may have left it denied.
            WorldService.setUsePermission((pl, target) -> true);
            if (player != null) {
                // Blocks and spectators from the final state are merged in, since the last
                // contract may not have been recorded yet.
                var magicianState = MagicianTrials.state(player);
                owned.addAll(magicianState.placed);
                spectators.addAll(magicianState.spectators);
                MagicianAbilities.clear(player.getUUID());
                // Clearing advancement triggers for both fake players detaches their listeners
                // before the players are dropped.
                player.getAdvancements().clearTriggers();
            }
            if (other != null) other.getAdvancements().clearTriggers();
            for (String id : spectators) {
                var spectator = level.getEntity(UUID.fromString(id));
                if (spectator != null) spectator.discard();
            }
            if (tutor != null) tutor.discard();
            // Each position is restored once, by the first mark recorded for it. A mark whose
            // previous block was minecraft:water becomes water again; every other previous block
            // becomes air.
            Set<Long> seen = new HashSet<>();
            for (MagicianTrialState.Placed mark : owned)
                if (seen.add(mark.position())) {
                    BlockPos at = BlockPos.of(mark.position());
                    level.setBlock(at, mark.previous().equals("minecraft:water")
                            ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                }
            // The hostile is discarded and the pool states are written after the arena marks, so
            // the saved pool states take effect where the two overlap.
            for (Entity entity : actors) entity.discard();
            for (var entry : restored.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 3);
            ((ServerLevelData) level.getLevelData()).setGameTime(time);
            // Both advancement files are removed before the directory, which can only be deleted
            // once it is empty.
            Files.deleteIfExists(temp.resolve("p.json"));
            Files.deleteIfExists(temp.resolve("other.json"));
            Files.deleteIfExists(temp);
        }
    }
}
