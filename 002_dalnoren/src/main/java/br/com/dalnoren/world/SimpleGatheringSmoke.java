/*
 * Runs an end-to-end gathering check on a live server, guarded by a system property. It clears a
 * small area and places a survival fake player just over four blocks away. It then harvests and
 * mines every node source with three hand states. After that it kills one mob per natural output
 * of each creature species, plus six outputs of older species, expecting exactly one item each
 * time. Each check goes through ck, which counts passes and throws on the first failure. A JSON
 * report is written at the end, and the finally block restores blocks, game rule, use permission
 * and anchors whether the run passed or not.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.expansion.ExpansionContent;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;
import br.com.dalnoren.world.expansion.ExpansionCreatures;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;
import br.com.dalnoren.world.expansion.ExpansionState;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class SimpleGatheringSmoke {
    private static int checks;
    /**
     * Counts every check; any false condition aborts the run with the message.
     */
    private static void ck(boolean ok, String message) {
        checks++;
        if (!ok) throw new IllegalStateException("simple_gathering: " + message);
    }
    private static int count(FakePlayer p, String id) {
        // Sums stack sizes of one mod item across the whole inventory.
        int n = 0; for (ItemStack s : p.getInventory()) if (s.is(LotmMod.item(id))) n += s.getCount(); return n;
    }
    private static void ready(BlockEntity node) {
        // Makes a freshly placed node ripe, whichever of the two entity types it is.
        if (node instanceof ResourceEntity legacy) legacy.initializeNatural(); else ((ExpansionSourceEntity) node).initializeNatural();
    }
    private static long cycle(BlockEntity node) {
        return node instanceof ResourceEntity legacy ? legacy.cycle() : ((ExpansionSourceEntity) node).cycle();
    }
    /**
     * Seeds a Random from the UUID's two halves, so a UUID always gives the same rolls. The
     * fixture picks mob UUIDs by these rolls to fix which output it expects.
     */
    private static Random rolls(UUID id) { return new Random(WorldRules.mix(id.getMostSignificantBits(), id.getLeastSignificantBits(), 0)); }
    private static UUID identity(Predicate<UUID> predicate) {
        // Tries up to 10000 random UUIDs and fails the run if none matches.
        for (int i = 0; i < 10000; i++) { UUID id = UUID.randomUUID(); if (predicate.test(id)) return id; }
        throw new IllegalStateException("loot fixture identity");
    }

    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless -Dlotm.smoke=true is set, since it rewrites blocks and world
        // state.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated fixture only");
        checks = 0;
        ServerLevel level = server.overworld();
        BlockPos at = new BlockPos(2240, 185, 2240);
        FakePlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmGather"));
        p.setGameMode(GameType.SURVIVAL);
        p.connection.markClientLoaded();
        LinkedHashMap<BlockPos, BlockState> restored = new LinkedHashMap<>();
        ArrayList<Mob> actors = new ArrayList<>();
        // Anchors are copied up front and put back in finally, dropping any bindings the placed
        // sources create.
        HashMap<String, ExpansionState.Anchor> anchors = new HashMap<>(ExpansionState.get(level).anchors);
        boolean mobLoot = level.getGameRules().get(GameRules.MOB_DROPS);
        JsonArray nodes = new JsonArray(); JsonArray kills = new JsonArray();
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, at)) {
            for (BlockPos pos : List.of(at, at.below(), at.above(), at.above(2))) {
                // The fixture only writes where no block entity exists, so it cannot overwrite
                // one; the prior states are kept in order for restoring later.
                ck(level.getBlockEntity(pos) == null, "fixture preserves existing block entities");
                restored.put(pos, level.getBlockState(pos));
                // Stone below for footing, air at the node position and the two blocks above.
                level.setBlock(pos, (pos.equals(at.below()) ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            // The player stands 3.9 blocks west of the node's west face and 4.4 blocks from its
            // centre horizontally.
            p.snapTo(at.getX() - 3.9, at.getY(), at.getZ() + .5, 0, 0);
            level.addNewPlayer(p); loaded.ensureVisible();
            // A squared distance above 16 means more than four blocks from the centre, while eye
            // distance under 4.5 blocks (20.25 squared) keeps the click within survival reach.
            ck(p.distanceToSqr(Vec3.atCenterOf(at)) > 16, "interaction exceeds removed four-block sphere");
            ck(p.getEyePosition().distanceToSqr(new Vec3(at.getX(), at.getY() + 1, at.getZ() + .5)) < 20.25,
                    "interaction remains inside vanilla survival reach");

            for (ExpansionWorldCatalog.Source source : ExpansionWorldCatalog.INSTANCE.sources()) {
                if (!source.node()) continue;
                // Existing sources resolve through the older registry by ingredient; the rest
                // through the expansion registry.
                Block block = source.existingSource()
                        ? WorldContent.SOURCES.get(WorldContent.Source.forIngredient(source.ingredientId())).get()
                        : ExpansionContent.SOURCES.get(source.ingredientId()).get();
                for (Item item : List.of(Items.AIR, Items.STICK, Items.WOODEN_PICKAXE)) {
                    p.getInventory().clearContent();
                    p.setItemInHand(InteractionHand.MAIN_HAND, item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item));
                    // Setting air first makes sure a new block entity is created, so each hand
                    // state starts at cycle 0.
                    level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    level.setBlock(at, block.defaultBlockState(), Block.UPDATE_CLIENTS);
                    BlockEntity node = level.getBlockEntity(at); ready(node);
                    int before = count(p, source.ingredientId());
                    if (item == Items.AIR) {
                        // Only in the empty-hand pass, use permission is denied to prove that
                        // neither mining nor clicking yields anything. Permission is then granted
                        // again.
                        WorldService.setUsePermission((who, pos) -> false);
                        ck(!p.gameMode.destroyBlock(at) && level.getBlockState(at).is(block), "protected source survives native mining");
                        p.gameMode.useItemOn(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                                new BlockHitResult(Vec3.atCenterOf(at), Direction.WEST, at, false));
                        ck(count(p, source.ingredientId()) == before && cycle(node) == 0, "protected harvest preserves material");
                        WorldService.setUsePermission((who, pos) -> true);
                    }
                    p.gameMode.useItemOn(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                            new BlockHitResult(new Vec3(at.getX(), at.getY() + 1, at.getZ() + .5), Direction.WEST, at, false));
                    // One click gives one item, advances the cycle to 1 and leaves the block in
                    // place.
                    ck(count(p, source.ingredientId()) == before + 1 && cycle(node) == 1,
                            "immediate native harvest " + source.id() + " with " + item);
                    ck(level.getBlockState(at).is(block), "harvest preserves renewable block");
                    p.gameMode.useItemOn(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.atCenterOf(at), Direction.WEST, at, false));
                    ck(count(p, source.ingredientId()) == before + 1 && cycle(node) == 1,
                            "depleted click cannot duplicate");
                    // Breaking the just-harvested node must succeed but add nothing.
                    ck(p.gameMode.destroyBlock(at), "native depleted break");
                    ck(count(p, source.ingredientId()) == before + 1,
                            "breaking just-harvested source cannot duplicate");

                    level.setBlock(at, block.defaultBlockState(), Block.UPDATE_CLIENTS);
                    node = level.getBlockEntity(at); ready(node);
                    // A fresh ripe node broken outright gives its own material, so the total
                    // becomes two.
                    ck(p.gameMode.destroyBlock(at), "native survival mining " + source.id());
                    ck(count(p, source.ingredientId()) == before + 2 && level.getBlockState(at).isAir(),
                            "native break yields own material with any item");
                }
                nodes.add(source.ingredientId());
            }
            // The count covers every node source in the catalogue; a different total fails the
            // run.
            ck(nodes.size() == 114, "all 114 source blocks physically collected");

            // Mob drops are forced on for the kill checks; the original value is restored in
            // finally.
            level.getGameRules().set(GameRules.MOB_DROPS, true, server);
            // The player is moved 12 blocks east, away from the spawn point.
            p.snapTo(at.getX() + 12, at.getY(), at.getZ() + .5, 0, 0);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            for (ExpansionCreatureCatalog.Species species : ExpansionCreatureCatalog.INSTANCE.species()) {
                for (String output : species.outputs()) {
                    p.getInventory().clearContent();
                    p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
                    Mob mob = (Mob) ExpansionCreatureContent.SPECIES.get(species.id()).get()
                            .create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
                    ck(mob != null, "registered creature factory"); actors.add(mob);
                    // The UUID is chosen so its hash selects this output's index and its first
                    // roll falls below the base death chance.
                    mob.setUUID(identity(id -> Math.floorMod(id.hashCode(), species.outputs().size()) == species.outputs().indexOf(output)
                            && rolls(id).nextDouble() < WorldRules.deathChance(0)));
                    mob.snapTo(Vec3.atBottomCenterOf(at));
                    ExpansionCreatures.configure(mob, level, at, null, "");
                    ck(level.addFreshEntity(mob), "ordinary wild lifecycle");
                    loaded.ensureVisible();
                    // The mob must carry neither flag, proving an ordinary wild kill needs no
                    // capture or quest.
                    ck(!mob.getPersistentData().getBooleanOr("lotm_contained", false)
                            && !mob.getPersistentData().getBooleanOr("lotm_drop_contract", false),
                            "no capture, quest or extraction prerequisite");
                    // The 9999 damage is credited to the player, so the kill is a player kill.
                    ck(mob.hurtServer(level, level.damageSources().playerAttack(p), 9999), "native credited kill " + species.id());
                    ck(count(p, output) == 1, "ordinary kill yields selected natural output " + output);
                    // Firing the drops handler a second time by hand must not add another item.
                    ExpansionCreatures.drops(new LivingDropsEvent(mob, level.damageSources().playerAttack(p), new ArrayList<>(), false));
                    ck(count(p, output) == 1, "death callback cannot duplicate");
                    kills.add(species.id() + ":" + output);
                    mob.discard();
                }
            }
            for (String output : List.of("reagent_sangue_de_lula_lavos", "reagent_sangue_cristalizado_de_lula_lavos",
                    "reagent_cristal_de_chifre_de_cabra_cinzenta_madura_de_hornacis",
                    "reagent_raiz_verdadeira_de_treant_do_nevoeiro", "reagent_suco_de_treant_do_nevoeiro",
                    "reagent_fluido_espinhal_de_pantera_negra_de_padrao_escuro")) {
                p.getInventory().clearContent(); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
                boolean lavos = output.equals("reagent_sangue_de_lula_lavos") || output.equals("reagent_sangue_cristalizado_de_lula_lavos");
                boolean tree = output.equals("reagent_raiz_verdadeira_de_treant_do_nevoeiro") || output.equals("reagent_suco_de_treant_do_nevoeiro");
                Mob mob = lavos ? (Mob) MobContent.LAVOS.get().create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT)
                        : tree ? (Mob) MobContent.FOG_TREANT.get().create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT)
                        : output.equals("reagent_cristal_de_chifre_de_cabra_cinzenta_madura_de_hornacis")
                        ? (Mob) MobContent.HORNACIS.get().create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT)
                        : (Mob) MobContent.DARK_PATTERN_PANTHER.get().create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
                ck(mob != null, "legacy creature factory"); actors.add(mob);
                // For treants the first boolean picks root or juice, and the roll must then pass
                // 0.85. For the others the roll must pass 0.85 first, and for Lavos a second
                // boolean picks crystallised or plain blood.
                mob.setUUID(identity(id -> {
                    Random random = rolls(id);
                    if (tree) {
                        boolean root = random.nextBoolean();
                        return root == output.equals("reagent_raiz_verdadeira_de_treant_do_nevoeiro") && random.nextDouble() < .85;
                    }
                    boolean success = random.nextDouble() < .85;
                    return success && (!lavos || random.nextBoolean() == output.equals("reagent_sangue_cristalizado_de_lula_lavos"));
                }));
                mob.snapTo(Vec3.atBottomCenterOf(at));
                ck(level.addFreshEntity(mob), "legacy wild lifecycle"); loaded.ensureVisible();
                // With mob drops off, each species' own drops handler is called directly and must
                // give nothing.
                level.getGameRules().set(GameRules.MOB_DROPS, false, server);
                LivingDropsEvent disabled = new LivingDropsEvent(mob,
                        level.damageSources().playerAttack(p), new ArrayList<>(), false);
                if (lavos) WorldService.drops(disabled); else if (tree
                        || output.equals("reagent_fluido_espinhal_de_pantera_negra_de_padrao_escuro"))
                    MagicianEncounters.drops(disabled); else HornacisEncounter.drops(disabled);
                ck(count(p, output) == 0, "original species obey doMobLoot");
                level.getGameRules().set(GameRules.MOB_DROPS, true, server);
                ck(mob.hurtServer(level, level.damageSources().playerAttack(p), 9999), "native ordinary legacy kill");
                ck(count(p, output) == 1, "legacy material without special tool " + output);
                kills.add("legacy:" + output); mob.discard();
            }
            // Base chance 0.85 with Looting 0 and 1 with Looting III, matching the 0.85 used in
            // the predicates above.
            ck(WorldRules.deathChance(0) == .85 && WorldRules.deathChance(3) == 1, "85 percent base and 100 percent Looting III");
            // The report path is relative to the server's working directory, and its folders are
            // created if needed.
            Path out = Path.of("../../build-reports/0220/simple-gathering-server.json");
            Files.createDirectories(out.getParent());
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS"); report.addProperty("checks", checks);
            report.add("nativeSourceIds", nodes); report.add("ordinaryWildKillOutputs", kills);
            report.addProperty("nativeRightClickAndMining", true);
            report.addProperty("distanceBeyondFourInsideVanillaReach", true);
            report.addProperty("toolsTested", "empty hand, stick, wooden pickaxe");
            Files.writeString(out, report.toString());
            return checks;
        } finally {
            // The cleanup runs on both pass and failure: permission, game rule, mobs, player,
            // blocks in recorded order, then anchors.
            WorldService.setUsePermission((who, pos) -> true);
            level.getGameRules().set(GameRules.MOB_DROPS, mobLoot, server);
            for (Mob mob : actors) mob.discard();
            level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            for (Map.Entry<BlockPos, BlockState> e : restored.entrySet()) level.setBlock(e.getKey(), e.getValue(), Block.UPDATE_CLIENTS);
            ExpansionState state = ExpansionState.get(level);
            state.anchors.clear(); state.anchors.putAll(anchors); state.setDirty();
        }
    }
}
