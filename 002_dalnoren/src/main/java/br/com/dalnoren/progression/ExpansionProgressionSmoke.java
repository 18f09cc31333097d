/*
 * Runs a server-side self-check that drives acting progression through real advancement triggers.
 * It uses fake players whose advancements live in files inside a temporary folder. It runs only
 * when the lotm.smoke system property is true, counts every require call and returns that count.
 * For each plan it checks the reset on initialization, quarter-step progress, survival of an
 * attachment round-trip and refusal of a copied attachment. It then fires specific vanilla
 * triggers for a few sequences and simulates a relog from the saved files. The finally block
 * restores the test block, discards every entity and fake player, and deletes the folder.
 */
package br.com.dalnoren.progression;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.ActingProgress;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.AdvancementRituals;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class ExpansionProgressionSmoke {
    /**
     * The field is static, so run resets it before counting.
     */
    private static int checks;
    private ExpansionProgressionSmoke() {
    }

    /**
     * Counts passing checks too; the first failure throws, which ends run after its finally block
     * has cleaned up.
     */
    private static void require(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("Expanded progression smoke: " + why);
    }

    /**
     * A fake player whose advancement tracker is backed by a chosen file, so a later instance with
     * the same UUID can reload the saved progress.
     */
    private static final class EvidencePlayer extends FakePlayer {
        private PlayerAdvancements evidence;

        EvidencePlayer(ServerLevel level, UUID id, Path file) {
            super(level, new GameProfile(id, "LotmNativeAct"));
            MinecraftServer s = level.getServer();
            evidence = new PlayerAdvancements(s.getFixerUpper(), s.getPlayerList(), s.getAdvancements(), file, this);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }

        @Override
        public PlayerAdvancements getAdvancements() {
            // Falls back to the inherited tracker while evidence is still null, which it is while
            // the superclass constructor runs.
            return evidence == null ? super.getAdvancements() : evidence;
        }
    }

    private static void award(ServerPlayer p, String id) {
        AdvancementHolder h = p.level().getServer().getAdvancements().get(Identifier.parse(id));
        require(h != null, "fixture advancement exists " + id);
        // Awards every criterion, so the advancement completes whether its requirements combine
        // criteria with AND or with OR.
        for (String c : h.value().criteria().keySet()) p.getAdvancements().award(h, c);
    }

    /**
     * Builds a state by editing the JSON of a new state. The history counts down from 9 to the
     * sequence level; for a level-6 sequence it gets four entries, n = 9, 8, 7 and 6, and the
     * epoch is 4.
     */
    private static CharacterState fixture(String id) {
        var seq = Catalog.INSTANCE.sequence(id);
        JsonObject j = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
        JsonArray history = new JsonArray();
        for (int n = 9; n >= seq.level(); n--) history.add(seq.pathwayId() + "_" + n);
        j.add("history", history);
        j.addProperty("sequenceId", id);
        j.addProperty("epoch", history.size());
        j.addProperty("spirituality", 100);
        return CharacterState.fromJson(j.toString());
    }

    private static EvidencePlayer fresh(
            ServerLevel world,
            Path folder,
            List<EvidencePlayer> players
    ) throws Exception {
        // Each fake player gets a random UUID and an advancement file named after that UUID, and
        // is listed so finally can discard it.
        UUID id = UUID.randomUUID();
        EvidencePlayer p = new EvidencePlayer(world, id, folder.resolve(id + ".json"));
        players.add(p);
        return p;
    }

    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean reads a JVM system property, so an ordinary server start refuses to
        // run the check.
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("Explicit isolated smoke only");
        }
        checks = 0;
        ServerLevel level = server.overworld();
        Path folder = Files.createTempDirectory("lotm-native-acting-");
        ArrayList<EvidencePlayer> players = new ArrayList<>();
        ArrayList<Entity> entities = new ArrayList<>();
        BlockPos pos = new BlockPos(1600, 180, 1600);
        level.getChunk(pos);
        // The original block is kept so finally can put it back after the placement tests.
        BlockState before = level.getBlockState(pos);
        try {
            require(ExpansionProgression.plans().size() == 107, "107 new native acting plans");
            require(AdvancementRituals.plans().size() == 88, "88 ritual gates");

            EvidencePlayer p = fresh(level, folder, players);
            // A second account that later receives p's attachment to prove that ownership is bound
            // to the UUID.
            EvidencePlayer copy = fresh(level, folder, players);
            p.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 0, 0);
            for (var plan : ExpansionProgression.plans()) {
                // Saving a new fixture makes the state uninitialized again, so each plan goes
                // through the reset path.
                PlayerService.save(p, fixture(plan.sequenceId()));
                for (var o : plan.objectives()) {
                    AdvancementHolder h = server.getAdvancements().get(Identifier.parse(o.advancementId()));
                    require(h != null, "native advancement parsed " + o.advancementId());
                    require(!h.value().criteria().isEmpty(), "real criterion metadata " + o.id());
                    // Every advancement is already done here, so the next checks prove that
                    // initialization revoked it.
                    award(p, o.advancementId()); // Preexistente nao pode inicializar como feito.
                }
                require(ExpansionActingServer.ensureInitialized(p), "initialized all definitions " + plan.sequenceId());
                for (var o : plan.objectives()) {
                    require(!AdvancementRituals.done(p, o.advancementId()), "pre-acquisition progress reset " + o.id());
                }
                require(PlayerService.state(p).actingPercent() == 0, "no early acting " + plan.sequenceId());
                var first = plan.objectives().getFirst();
                award(p, first.advancementId());
                ExpansionActingServer.reconcile(p);
                // One of four objectives at weight 25 gives 25 percent.
                require(PlayerService.state(p).actingPercent() == 25, "completed native AND/OR grants one quarter " + plan.sequenceId());

                // Round-trip real do attachment.
                String saved = p.getData(LotmMod.CHARACTER);
                // The reloaded state is already initialized and owned by p, so ensureInitialized
                // must not revoke the first objective again.
                p.setData(LotmMod.CHARACTER, CharacterState.fromJson(saved).toJson());
                require(ExpansionActingServer.ensureInitialized(p) && AdvancementRituals.done(p, first.advancementId()),
                        "attachment reload does not reset " + plan.sequenceId());
                // Awards all four, including the first again, and expects reconcile to reach 100.
                for (var o : plan.objectives()) award(p, o.advancementId());
                ExpansionActingServer.reconcile(p);
                require(PlayerService.state(p).actingPercent() == 100, "four fulfilled objectives " + plan.sequenceId());

                // Attachment copiado para outra conta nao pode ser autorizado.
                copy.setData(LotmMod.CHARACTER, p.getData(LotmMod.CHARACTER));
                // copy has a different UUID, so the ownership check fails even though the
                // attachment is identical.
                require(!ExpansionActingServer.validateReadinessOwner(copy), "copied owner refused " + plan.sequenceId());
            }

            PlayerService.save(p, fixture("door_9"));
            require(ExpansionActingServer.ensureInitialized(p), "door initialized");
            String door = "lotm:acting/door_9/objective_1";
            // A recipe that does not match the objective's condition must leave the advancement
            // incomplete.
            CriteriaTriggers.RECIPE_CRAFTED.trigger(p,
                    ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:stone_pickaxe")),
                    List.of(new ItemStack(Items.COBBLESTONE)));
            require(!AdvancementRituals.done(p, door), "different crafted recipe rejected");
            CriteriaTriggers.RECIPE_CRAFTED.trigger(p,
                    ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:oak_door")),
                    List.of(new ItemStack(Items.OAK_PLANKS, 6)));
            require(AdvancementRituals.done(p, door), "actual recipe trigger completes matching recipe");
            ExpansionActingServer.reconcile(p);
            require(PlayerService.state(p).actingDetails().get("acting_door_9_1").complete(),
                    "real recipe event reaches domain");

            PlayerService.save(p, fixture("abyss_9"));
            require(ExpansionActingServer.ensureInitialized(p), "abyss initialized");
            Skeleton skeleton = EntityTypes.SKELETON.create(level, EntitySpawnReason.COMMAND);
            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            require(skeleton != null && zombie != null, "real entity fixtures");
            entities.add(skeleton);
            entities.add(zombie);
            // The skeleton kill must not satisfy the killed-entity predicate, while the zombie
            // kill below must.
            CriteriaTriggers.PLAYER_KILLED_ENTITY.trigger(p, skeleton, level.damageSources().playerAttack(p));
            require(!AdvancementRituals.done(p, "lotm:acting/abyss_9/objective_2"), "wrong hostile type rejected");
            CriteriaTriggers.PLAYER_KILLED_ENTITY.trigger(p, zombie, level.damageSources().playerAttack(p));
            require(AdvancementRituals.done(p, "lotm:acting/abyss_9/objective_2"), "matching killed-entity predicate");

            PlayerService.save(p, fixture("mother_9"));
            require(ExpansionActingServer.ensureInitialized(p), "mother initialized");
            // Stone is placed first as the wrong block, and wheat is placed afterwards at the same
            // position.
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
            CriteriaTriggers.PLACED_BLOCK.trigger(p, pos, new ItemStack(Items.STONE));
            require(!AdvancementRituals.done(p, "lotm:acting/mother_9/objective_2"), "stone is not wheat");
            level.setBlock(pos, Blocks.WHEAT.defaultBlockState(), 2);
            CriteriaTriggers.PLACED_BLOCK.trigger(p, pos, new ItemStack(Items.WHEAT_SEEDS));
            require(AdvancementRituals.done(p, "lotm:acting/mother_9/objective_2"), "native planted-wheat predicate");
            Cow cow1 = EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
            Cow cow2 = EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
            Cow child = EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
            require(cow1 != null && cow2 != null && child != null, "real breed fixtures");
            entities.add(cow1); entities.add(cow2); entities.add(child);
            // A negative age makes the cow a baby, so it can act as the bred child.
            child.setAge(-24000);
            CriteriaTriggers.BRED_ANIMALS.trigger(p, cow1, cow2, child);
            require(AdvancementRituals.done(p, "lotm:acting/mother_9/objective_4"), "native child species predicate");

            PlayerService.save(p, fixture("mother_6"));
            require(ExpansionActingServer.ensureInitialized(p), "native OR fixture");
            level.setBlock(pos, Blocks.TORCHFLOWER_CROP.defaultBlockState(), 2);
            CriteriaTriggers.PLACED_BLOCK.trigger(p, pos, new ItemStack(Items.TORCHFLOWER_SEEDS));
            AdvancementHolder or = server.getAdvancements().get(Identifier.parse("lotm:acting/mother_6/objective_4"));
            AdvancementProgress progress = p.getAdvancements().getOrStartProgress(or);
            int completedCriteria = 0;
            // Counts the completed criteria by iterating, since the progress exposes them only as
            // an iterable.
            for (String ignored : progress.getCompletedCriteria()) completedCriteria++;
            require(progress.isDone() && completedCriteria == 1 && or.value().criteria().size() == 2,
                    "OR completes one-of-two without count inference");
            ExpansionActingServer.reconcile(p);
            JsonObject snapshot = new JsonObject();
            ExpansionActingServer.appendSnapshot(p, snapshot);
            require(snapshot.getAsJsonArray("acting").size() == 4, "four concrete snapshot rows");
            // Index 3 is the fourth row in plan order, which belongs to the OR objective completed
            // above.
            require(snapshot.getAsJsonArray("acting").get(3).getAsJsonObject().get("complete").getAsBoolean(),
                    "snapshot preserves native OR completion");
            // Writes the advancement file so that the second instance reads it from disk.
            p.getAdvancements().save();

            // Um jogador novo com o mesmo UUID le o arquivo de advancements salvo.
            String character = p.getData(LotmMod.CHARACTER);
            UUID owner = p.getUUID();
            // Detaches the old tracker's trigger listeners before a new instance with the same
            // UUID loads the same file.
            p.getAdvancements().clearTriggers();
            EvidencePlayer relog = new EvidencePlayer(level, owner, folder.resolve(owner + ".json"));
            players.add(relog);
            relog.setData(LotmMod.CHARACTER, character);
            require(ExpansionActingServer.ensureInitialized(relog)
                            && AdvancementRituals.done(relog, "lotm:acting/mother_6/objective_4"),
                    "actual advancement file and attachment survive new player");
            // At least 25 is required because the relogged state must still hold the OR completion
            // that reconcile recorded.
            require(PlayerService.state(relog).actingPercent() >= 25, "digestion receipt survives relog");
            return checks;
        } finally {
            level.setBlock(pos, before, 50);
            for (Entity e : entities) e.discard();
            for (EvidencePlayer p : players) {
                p.getAdvancements().clearTriggers();
                p.discard();
            }
            try (Stream<Path> files = Files.walk(folder)) {
                // Reverse path order deletes files before the folders that contain them.
                for (Path f : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(f);
                }
            }
        }
    }
}
