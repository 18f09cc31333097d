/*
 * Runs a server-side smoke test that takes each catalogued sequence of level 5 or higher through a
 * controlled acquisition journey: a contact gives a book, the book is read, acting and ritual
 * advancements are awarded, an altar brews the potion, the potion is drunk, and the player NBT is
 * reloaded. It needs the system property lotm.smoke. It builds a stone-floored fixture at a fixed
 * origin and keeps one Probe per pathway, reused across that pathway's levels, so a level only
 * advances when the previous journey left the adjacent prior sequence current. Each sequence gets
 * a JSON row, and all rows are written to lotm-journey-result.json. A finally block restores the
 * blocks, players, contacts and temp folder whether the run passed or failed. The return value is
 * the number of checks made.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.MagicianFacts;
import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.progression.ExpansionActingServer;
import br.com.dalnoren.progression.ExpansionProgression;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionState;
import br.com.dalnoren.world.expansion.ExpansionWorld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class ExpansionJourneySmoke {
    /**
     * Static counter of require calls. It is reset at the start of run and returned as the result.
     */
    private static int checks;
    /**
     * Fool 9, 8 and 7 are only recorded and flagged separateBaselineSuites here. Fool 7 is seeded
     * synthetically when Fool 6 needs it.
     */
    private static final Set<String> BASELINE = Set.of("fool_9", "fool_8", "fool_7");
    /** Isolated fake player with its own advancement progress file in the temp folder. */
    private static final class Probe extends FakePlayer {
        /**
         * Assigned in the constructor. It is still null while the superclass constructor runs, so
         * getAdvancements falls back to the inherited tracker until then.
         */
        private PlayerAdvancements progress;
        /**
         * A random UUID gives each probe its own UUID.json progress file in the given folder, so
         * probes never share advancement progress.
         */
        Probe(ServerLevel lv, Path folder) {
            super(lv, new GameProfile(UUID.randomUUID(), "LotmJourney"));
            var server = lv.getServer();
            progress = new PlayerAdvancements(server.getFixerUpper(), server.getPlayerList(),
                    server.getAdvancements(), folder.resolve(getUUID() + ".json"), this);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }
        @Override
        public PlayerAdvancements getAdvancements() { return progress == null ? super.getAdvancements() : progress; }
    }

    private ExpansionJourneySmoke() {}

    /**
     * Counts the check before testing it, so a failing check is included in the count. The
     * exception aborts run, but its finally block still cleans up.
     */
    private static void require(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("Expansion journey: " + why);
    }

    /**
     * Completes an advancement by awarding every one of its criteria. If the id is not registered,
     * the run fails.
     */
    private static void award(ServerPlayer player, String id) {
        var holder = player.level().getServer().getAdvancements().get(Identifier.parse(id));
        require(holder != null, "required native advancement exists: " + id);
        for (String criterion : holder.value().criteria().keySet())
            player.getAdvancements().award(holder, criterion);
    }

    /**
     * Counts matching items anywhere in the player's inventory. This is used to prove a book
     * appears or leaves exactly once.
     */
    private static int count(ServerPlayer player, String id) {
        return player.getInventory().countItem(LotmMod.item(id));
    }

    /**
     * Fills every Fool 7 acting objective with synthetic Magician facts. Each objective gets
     * target() facts, and every fact must be allowed. The state is saved once at the end.
     */
    private static void completeMagicianBaseline(ServerPlayer player) {
        CharacterState state = PlayerService.state(player);
        require(state.sequenceId().equals("fool_7"),
                "only synthetic completed Magician baseline may be seeded");
        for (Catalog.Objective objective : state.actingObjectives()) {
            for (int i = 0; i < objective.target(); i++) {
                // Fresh event and result UUIDs on every iteration keep each fact distinct from
                // earlier receipts.
                UUID event = UUID.randomUUID(), result = UUID.randomUUID();
                var facts = switch (objective.id()) {
                    case "acting_fool_7_1" -> new MagicianFacts.FlameTravel(event, result, true, true, 12);
                    case "acting_fool_7_2" -> new MagicianFacts.AirHit(event, result, 8.0, 14.0F, true);
                    case "acting_fool_7_3" -> new MagicianFacts.Substitute(event, result, UUID.randomUUID(), 7.0F, 20.0F, true, true);
                    case "acting_fool_7_4" -> new MagicianFacts.Rescue(event, result, UUID.randomUUID(), true, true, true);
                    // Any objective id outside the four known ones fails the run instead of being
                    // skipped.
                    default -> throw new IllegalStateException("Unexpected baseline objective");
                };
                require(state.recordMagicianFact(state.epoch(), facts).allowed(),
                        "explicit synthetic baseline receipt accepted");
            }
        }
        PlayerService.save(player, state);
    }

    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean is true only when the system property lotm.smoke is set to "true".
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke required");
        checks = 0; var level = server.overworld();
        var origin = new BlockPos(3584, 285, 3584);
        // Records every original block state before it is overwritten. Insertion order lets the
        // finally block restore the blocks in the same order.
        var old = new LinkedHashMap<BlockPos, BlockState>();
        var players = new ArrayList<Probe>();
        var bySequence = new HashMap<String, Probe>();
        var temps = new ArrayList<Entity>();
        var contactIds = new ArrayList<String>();
        // Holds the advancement files of all probes. It is deleted in the finally block.
        Path temp = Files.createTempDirectory("lotm-journey-");
        JsonArray results = new JsonArray();
        try {
            // Covers x and z from -1 to 4 and y from -1 to 3, which is 6·6·5 = 180 positions. The
            // y = -1 layer becomes a stone floor, and the rest becomes air. Flag 3 notifies
            // neighbours and clients.
            for (int x = -1; x <= 4; x++) for (int z = -1; z <= 4; z++) for (int y = -1; y <= 3; y++) {
                // Loads the chunk before its block entity and state are read.
                BlockPos pos = origin.offset(x, y, z); level.getChunk(pos);
                // Only block states are restored later, so overwriting a block entity would lose
                // its data.
                require(level.getBlockEntity(pos) == null, "fixture cannot overwrite a block entity");
                old.put(pos, level.getBlockState(pos));
                level.setBlock(pos, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
            }
            for (var sequence : Catalog.INSTANCE.sequences()) {
                if (sequence.level() < 5) continue;
                var dependencyStatus = ExpansionReadiness.status(sequence.id());
                JsonObject result = new JsonObject();
                result.addProperty("sequence", sequence.id());
                result.addProperty("dependencyPredicate", dependencyStatus.ready());
                result.add("missing", new Gson().toJsonTree(dependencyStatus.missing()));
                // Starts as false and becomes true only at the very end of a successful journey.
                result.addProperty("controlledJourneyPassed", false);
                // The row is added before any continue, so every sequence of level 5 or above
                // counts toward the final total.
                results.add(result);
                if (BASELINE.contains(sequence.id())) {
                    result.addProperty("separateBaselineSuites", true);
                    continue;
                }
                // One probe per pathway. A later level reuses it, so the acquisition from the
                // previous level acts as its prior sequence.
                Probe player = bySequence.get(sequence.pathwayId());
                if (player == null) {
                    player = new Probe(level, temp); bySequence.put(sequence.pathwayId(), player);
                    players.add(player); player.snapTo(origin.getX() + .5, origin.getY(), origin.getZ() + .5, 0, 0);
                    level.addNewPlayer(player);
                }
                if (sequence.id().equals("fool_6") && PlayerService.state(player).currentSequence() == null) {
                    ArrayList<CharacterState> baseline = new ArrayList<>();
                    JsonArray history = new JsonArray();
                    // Builds three states, fool_9 to fool_7, with epochs 1, 2 and 3 and a growing
                    // history. For example, fool_8 gets epoch 2 and history [fool_9, fool_8]. The
                    // deepCopy gives each state its own snapshot of the shared array.
                    for (int n = 9; n >= 7; n--) {
                        history.add("fool_" + n);
                        var json = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
                        json.addProperty("sequenceId", "fool_" + n);
                        json.addProperty("epoch", 10 - n); json.addProperty("spirituality", 100);
                        json.add("history", history.deepCopy());
                        baseline.add(CharacterState.fromJson(json.toString()));
                    }
                    // Seeds a synthetic Fool 9-8-7 history so the Fool 6 route has a prior sequence.
                    PlayerService.seedBaselineJournalForSmoke(player, baseline);
                    // The last state, fool_7, becomes the probe's current state.
                    PlayerService.save(player, baseline.getLast());
                    result.addProperty("priorBaselineFixture", true);
                }
                if (!dependencyStatus.ready()) {
                    // Snapshot taken before the refused drink attempt. The comparison below checks
                    // that the sequence id did not change.
                    String before = PlayerService.state(player).toJson();
                    // A refused sequence must leave the current acquisition unchanged.
                    require(!PlayerService.canDrink(player, sequence.id(), false),
                            "unfinished sequence is not ingestible: " + sequence.id());
                    require(PlayerService.state(player).sequenceId()
                                    .equals(CharacterState.fromJson(before).sequenceId()),
                            "refusal preserves acquisition: " + sequence.id());
                    continue;
                }
                // Below level 9, the current sequence must be the next higher level of the same
                // pathway. For example, fool_6 requires fool_7.
                if (sequence.level() < 9 && !PlayerService.state(player).sequenceId()
                        .equals(sequence.pathwayId() + "_" + (sequence.level() + 1))) {
                    // Without the exact adjacent prior sequence the route is only recorded, not advanced.
                    result.addProperty("priorSequenceUnavailable", true);
                    require(!PlayerService.canDrink(player, sequence.id(), false),
                            "complete isolated kit cannot bypass missing prior sequence");
                    continue;
                }
                var recipe = Catalog.INSTANCE.recipe(sequence.recipeId());
                // Unique per probe and sequence. It is kept so the contact record can be removed
                // from the world state during cleanup.
                String branchId = "journey:" + player.getUUID() + ":" + sequence.id();
                contactIds.add(branchId);
                var npc = ExpansionOrganizations.spawnContact(level, origin.offset(3, 0, 1),
                        sequence.pathwayId(), branchId);
                require(npc != null, "ready route has real own-art contact: " + sequence.id());
                temps.add(npc);
                // offerBook must report success and leave exactly one copy of the recipe book.
                require(ExpansionOrganizations.offerBook(player, npc)
                        && count(player, recipe.bookItemId()) == 1,
                        "physical permitted formula delivered exactly once: " + sequence.id());
                // A second request to the same contact must not add another book.
                ExpansionOrganizations.offerBook(player, npc);
                require(count(player, recipe.bookItemId()) == 1,
                        "same contact cannot duplicate its gift");
                PlayerService.readBook(player, sequence.id());
                require(PlayerService.state(player).knownBooks().contains(recipe.bookItemId()),
                        "reading physical book discovers this formula");
                // Level 9 has no prior digestion or ritual. Lower levels must first fail at zero
                // digestion, then gain full acting and the ritual advancements.
                if (sequence.level() < 9) {
                    require(!PlayerService.canDrink(player, sequence.id(), false),
                            "zero digestion prevents advancement");
                    // Acting completion goes through advancement awards and reconciliation;
                    // Fool 7 has no plan and is completed with synthetic Magician facts instead.
                    var sequencePlan = ExpansionProgression.plan(PlayerService.state(player).sequenceId());
                    if (sequencePlan != null) {
                        ExpansionActingServer.ensureInitialized(player);
                        for (var objective : sequencePlan.objectives()) award(player, objective.advancementId());
                        ExpansionActingServer.reconcile(player);
                    } else {
                        if (!PlayerService.state(player).sequenceId().equals("fool_7"))
                            throw new IllegalStateException("Missing prior acting plan: " + sequence.id());
                        completeMagicianBaseline(player);
                    }
                    require(PlayerService.state(player).actingPercent() == 100,
                            "prior acting proofs reach full digestion");
                    // Finds the ritual whose target is this sequence. orElseThrow fails the run if
                    // none exists.
                    var ritualPlan = AdvancementRituals.plans().stream()
                            .filter(candidate -> candidate.targetSequence().equals(sequence.id()))
                            .findFirst().orElseThrow();
                    for (var requirement : ritualPlan.requirements()) award(player, requirement.advancementId());
                }
                require(PlayerService.canDrink(player, sequence.id(), false),
                        "all authoritative gates permit ready route: " + sequence.id());

                // Takes one book from the first slot that holds it. Leaves EMPTY if none is found,
                // which the next check rejects.
                ItemStack book = ItemStack.EMPTY;
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    if (player.getInventory().getItem(i).is(LotmMod.item(recipe.bookItemId()))) {
                        book = player.getInventory().removeItem(i, 1); break;
                    }
                }
                require(!book.isEmpty() && count(player, recipe.bookItemId()) == 0,
                        "one physical formula leaves inventory");
                // A unique custom name lets the component comparison after brewing prove that the
                // altar kept this exact book.
                book.set(DataComponents.CUSTOM_NAME, L10n.component("Physical witness · " + sequence.id()));
                // The altar entity is built on its own and is not added to the level. setLevel
                // supplies the level it ticks in. Slot 0 holds the book, slots 1 to 4 hold
                // ingredients, and slot 5 receives the output.
                var altar = new PotionAltarEntity(origin, LotmMod.ALTAR.get().defaultBlockState());
                altar.setLevel(level); altar.setItem(0, book);
                // Only the first four recipe inputs are used, so a recipe must list at least four.
                for (int i = 0; i < 4; i++) {
                    String id = recipe.inputItemIds().get(i);
                    // Vanilla items always pass. Mod ingredients pass only when their world source
                    // is ready.
                    require(id.startsWith("minecraft:") || ExpansionWorld.sourceReady(id),
                            "all four route sources available: " + id);
                    altar.setItem(i + 1, new ItemStack(LotmMod.item(id)));
                }
                require(altar.start(), "route altar starts");
                // Drives the altar by calling its tick directly, processTicks times, instead of
                // waiting for world ticks.
                for (int i = 0; i < recipe.processTicks(); i++)
                    PotionAltarEntity.tick(level, origin, altar.getBlockState(), altar);
                require(ItemStack.isSameItemSameComponents(book, altar.getItem(0)),
                        "same named formula preserved after preparation");
                for (int i = 1; i <= 4; i++)
                    require(altar.getItem(i).isEmpty(), "each physical ingredient consumed once");
                var issued = altar.removeItem(5, 1);
                require(!issued.isEmpty()
                                && issued.get(LotmMod.POTION_IDENTITY.get()) != null,
                        "one physical issued potion");
                // State captured before drinking. It is used for the epoch check and for the
                // rollback below.
                var committed = PlayerService.state(player);
                long epoch = committed.epoch();
                require(PlayerService.drink(player, sequence.id(), issued),
                        "issued potion commits real acquisition: " + sequence.id());
                var state = PlayerService.state(player);
                require(state.maxSpirituality() == SequenceVitals.spirituality(state.currentSequence()),
                        "potion applies sequence spirituality maximum");
                // The modifier must equal the sequence health minus 20, the base maximum health.
                // For example, a sequence health of 30 gives a modifier of 10.
                require(player.getAttribute(Attributes.MAX_HEALTH)
                                .getModifier(SequenceAttributes.HEALTH)
                                .amount() == SequenceVitals.health(state.currentSequence()) - 20.0,
                        "physical potion applies owned health modifier");
                require(state.sequenceId().equals(sequence.id()) && state.epoch() == epoch + 1
                                && state.actingPercent() == 0,
                        "only new potion advances and resets digestion");
                require(state.nativeActingOwnedBy(player.getUUID()),
                        "new native proofs belong to new acquisition and owner");
                for (String ability : sequence.abilityIds())
                    require(PlayerService.IMPLEMENTED.contains(ability),
                            "ready kit dispatches every promised ability: " + ability);
                // Rolls back to the pre-drink state to prove the same potion cannot be reused.
                String advanced = state.toJson();
                // Restores the pre-drink state and drinks a copy of the same potion, which must be
                // refused. Then the advanced state is saved back.
                PlayerService.save(player, committed);
                require(!PlayerService.drink(player, sequence.id(), issued.copy()),
                        "same issued potion receipt cannot advance again");
                PlayerService.save(player, CharacterState.fromJson(advanced));

                // Serialises the probe as real player NBT. A fresh probe with the same UUID then
                // loads it and must report the new sequence and acting owner.
                TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                        level.registryAccess());
                player.saveWithoutId(saved);
                Probe reloaded = new Probe(level, temp); reloaded.setUUID(player.getUUID());
                reloaded.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                        saved.buildResult()));
                require(PlayerService.state(reloaded).sequenceId().equals(sequence.id())
                                && PlayerService.state(reloaded).nativeActingOwnedBy(player.getUUID()),
                        "actual player NBT preserves acquired kit and acting owner");
                // The reloaded probe is never added to the level, so only its advancement
                // listeners need to be dropped.
                reloaded.getAdvancements().clearTriggers();
                result.addProperty("controlledJourneyPassed", true);
                result.addProperty("acquiredAbilities", sequence.abilityIds().size());
                // Discarded here. It also stays in temps, and the finally block skips entities
                // that are already removed.
                npc.discard();
            }
            // 22 pathways times five levels (5 to 9) gives 110 rows.
            require(results.size() == 110, "all 22 pathways times five levels audited at runtime");
            JsonObject diagnosis = new JsonObject();
            diagnosis.addProperty("scope", "Controlled NPC/book/altar/receipt/ingestion/native-acting/NBT fixtures; ingredients and advancement completion are explicit setup, not a natural survival campaign or real network relog.");
            diagnosis.add("sequences", results);
            // A relative path, so the file is written to the server's working directory.
            Files.writeString(Path.of("lotm-journey-result.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(diagnosis));
            return checks;
        } finally {
            for (Probe player : players) {
                // Advancement listeners are cleared before each probe leaves the level.
                player.getAdvancements().clearTriggers();
                level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            }
            for (Entity entity : temps) if (!entity.isRemoved()) entity.discard();
            // Removes this run's contacts by branch id from the saved expansion state. The state
            // is then marked dirty so the removal is persisted.
            var state = ExpansionState.get(level);
            for (String id : contactIds) state.contacts.remove(id);
            state.setDirty();
            // Blocks are restored after the players and entities have been removed.
            for (var entry : old.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 3);
            try (var paths = Files.walk(temp)) {
                // Reverse order puts files before their parent directories, so the temp folder is
                // empty when it is deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
            }
        }
    }
}
