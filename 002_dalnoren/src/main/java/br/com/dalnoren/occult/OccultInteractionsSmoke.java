/*
 * A live-server smoke test for spirit-world perception, soul attack, possession and ingredient
 * divination. It builds a stone-floored air arena in the overworld, adds a fake survival player
 * and an AI-less zombie, and then drives each feature through its public entry points. Before each
 * scenario, `character` resets the player to a given pathway and rank. `check` counts assertions
 * and throws on the first failure, so `run` returns how many passed. The finally block puts back
 * the blocks, the permission hook and the game time, whether or not a check failed.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.WorldAbilities;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class OccultInteractionsSmoke {
    /**
     * Counts `check` calls in the current run. It is set to zero at the start of `run` and
     * returned at the end.
     */
    private static int checks;
    /**
     * The counter goes up before the test, so a failing assertion is counted too. Throwing aborts
     * `run`, and its finally block then restores the world.
     */
    private static void check(boolean yes, String message) { checks++; if (!yes) throw new IllegalStateException("occult_interactions: " + message); }
    /**
     * Resets the player to a fixed character and an empty `OccultState`. It first ends any spirit
     * session and divination, then overrides fields of a fresh serialized state. For example, path
     * "death" and rank 7 give sequenceId "death_7", spirituality 100, epoch 3 and history
     * [death_9, death_8, death_7].
     */
    private static void character(ServerPlayer p, String path, int rank) {
        SpiritSession.exit(p); Divination.clear(p); JsonObject json = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
        json.addProperty("sequenceId", path + "_" + rank); json.addProperty("spirituality", 100); json.addProperty("epoch", 10 - rank); JsonArray history = new JsonArray();
        for (int i = 9; i >= rank; i--) history.add(path + "_" + i); json.add("history", history);
        PlayerService.save(p, CharacterState.fromJson(json.toString())); OccultService.save(p, new OccultState());
        // Emptying the inventory stops items held in one scenario from carrying into the next.
        p.getInventory().clearContent(); p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BOOK));
    }
    public static int run(MinecraftServer server) throws Exception {
        // `Boolean.getBoolean` is true only when the JVM system property lotm.smoke equals "true".
        // Without it, nothing in the world is touched.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        // The start time is saved because the stale-menu step moves the clock forward and the
        // finally block must put it back.
        checks = 0; ServerLevel level = server.overworld(); ServerLevelData clock = (ServerLevelData) level.getLevelData(); long time = clock.getGameTime();
        BlockPos base = new BlockPos(5256, 288, 5256); LinkedHashMap<BlockPos, BlockState> changes = new LinkedHashMap<>(); FakePlayer p = null; Mob target = null;
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, base)) {
            // Covers x and z from base-2 to base+8 and y from base-1 to base+3, which is 11×5×11 =
            // 605 positions. The bottom layer becomes stone and the rest becomes air.
            // `immutable()` is needed because `betweenClosed` reuses one mutable position, which
            // would corrupt the map keys.
            for (BlockPos pos : BlockPos.betweenClosed(base.offset(-2, -1, -2), base.offset(8, 3, 8))) { BlockPos at = pos.immutable(); changes.put(at, level.getBlockState(at)); level.setBlock(at, (at.getY() < base.getY() ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3); }
            // Allowing every use lets the claim checks pass until the claim scenario denies them.
            WorldService.setUsePermission((who, where) -> true); p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "OccultActions")); p.setGameMode(GameType.SURVIVAL); p.connection.markClientLoaded();
            p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0); level.addNewPlayer(p); target = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
            // The zombie stands 4 blocks along +z from the player. With AI off it neither moves
            // nor attacks, so its range and health stay predictable.
            target.snapTo(p.getX(), p.getY(), p.getZ() + 4.0, 0, 0); target.setNoAi(true); level.addFreshEntity(target); loaded.ensureVisible();

            // Covers every pathway at ranks 9 down to 5. The legacy soul actions must never be
            // listed. One spirit_world entry must appear exactly when the policy grants sight,
            // immersion or attack at that rank, and none otherwise.
            for (Catalog.Pathway path : Catalog.INSTANCE.pathways()) for (int rank = 9; rank >= 5; rank--) {
                character(p, path.id(), rank); List<WorldAbilities.Entry> entries = WorldAbilities.available(PlayerService.state(p));
                check(entries.stream().noneMatch(e -> Set.of("inspect", "immerse", "possess", "soul_attack", "sight", "exit").contains(e.action())), "old soul actions hidden");
                OccultPolicy.Access access = OccultPolicy.access(PlayerService.state(p)); boolean expected = access.sight(rank) || access.immersion(rank) || access.attack(rank);
                check(entries.stream().filter(e -> e.action().equals("spirit_world")).count() == (expected ? 1 : 0), "one acquired spirit entry by path/rank");
            }

            // Fool rank 9 has sight only, so perception opens but attack and possession must have
            // no effect.
            character(p, "fool", 9); SpiritSession.toggleUnified(p); check(SpiritSession.active(p), "one hotbar entry opens perception");
            // Yaw 180 faces -z, away from the zombie, so "observe" must use the stored selection
            // rather than the player's current gaze.
            check(SpiritSession.openInteraction(p, target), "right click has exact target"); p.setYRot(180); SpiritSession.interact(p, "observe");
            JsonObject data = new JsonObject(); SpiritSession.snapshot(p, data); check(data.has("inspection") && data.getAsJsonObject("inspection").get("name").getAsString().equals(target.getDisplayName().getString()), "selection survives looking away");
            // The saved `health` is reused later as the baseline for the death scenario's damage
            // check.
            double spirit = PlayerService.state(p).spirituality(); float health = target.getHealth(); SpiritSession.interact(p, "attack"); SpiritSession.interact(p, "possess");
            check(PlayerService.state(p).spirituality() == spirit && target.getHealth() == health && !SpiritSession.entered(p), "Seer cannot forge soul attack or possession");
            // Each isolation flag is set alone and then removed, so `openInteraction` must refuse
            // the target for every flag on its own.
            for (String flag : List.of("lotm_dream_avatar", "lotm_dream_body", "lotm_dream_return_v2", "lotm_infected_controller")) {
                target.getPersistentData().putBoolean(flag, true);
                check(!SpiritSession.openInteraction(p, target), "a second soul controller cannot enter an isolated body: " + flag);
                target.getPersistentData().remove(flag);
            }

            // Death rank 7 meets the soul-attack threshold of 7, so the attack is allowed here.
            character(p, "death", 7); SpiritSession.toggleUnified(p); SpiritSession.openInteraction(p, target); spirit = PlayerService.state(p).spirituality();
            // With permission denied, the attack must fail before any spirituality is spent.
            WorldService.setUsePermission((who, where) -> false); SpiritSession.interact(p, "attack"); check(PlayerService.state(p).spirituality() == spirit, "claim rechecked before debit");
            WorldService.setUsePermission((who, where) -> true); SpiritSession.openInteraction(p, target); SpiritSession.interact(p, "attack");
            // A successful attack must both lower the zombie's health and cost exactly 16
            // spirituality.
            check(target.getHealth() < health && PlayerService.state(p).spirituality() == spirit - 16, "targeted soul attack real damage and cost");
            // An immediate repeat must be refused by the cooldown, with no further cost.
            spirit = PlayerService.state(p).spirituality(); SpiritSession.interact(p, "attack"); check(PlayerService.state(p).spirituality() == spirit, "cooldown rejects replay");
            // The target is moved 30 blocks away after the menu opens, so the range must be
            // checked again when the action runs.
            SpiritSession.openInteraction(p, target); target.snapTo(p.getX() + 30.0, p.getY(), p.getZ(), 0, 0); SpiritSession.interact(p, "enter");
            check(!SpiritSession.entered(p) && PlayerService.state(p).spirituality() == spirit, "range rechecked after menu");
            // Moving the game time 2000 ticks ahead makes the menu that was just opened stale.
            target.snapTo(p.getX(), p.getY(), p.getZ() + 4.0, 0, 0); SpiritSession.openInteraction(p, target); clock.setGameTime(time + 2000L); SpiritSession.interact(p, "enter");
            check(!SpiritSession.entered(p), "stale menu cannot enter");

            // This is a fresh Fool 9 holding nothing, so no ingredients may be listed before any
            // are collected.
            character(p, "fool", 9); OccultState state = OccultService.state(p); IngredientDivination.discover(p, state);
            check(IngredientDivination.rows(state).isEmpty(), "no undiscovered material catalog");
            // For each catalog source, the ingredient must resolve to "ore" for node sources and
            // "mob" otherwise, and its id must be registered as a block or entity type. Holding
            // the item then makes `discover` record it. Discoveries build up in one shared state.
            for (ExpansionWorldCatalog.Source source : ExpansionWorldCatalog.INSTANCE.sources()) {
                IngredientDivination.Source resolved = IngredientDivination.source(source.ingredientId());
                check(resolved != null && resolved.kind().equals(source.node() ? "ore" : "mob"), "all 198 sources mapped");
                check(source.node() ? BuiltInRegistries.BLOCK.containsKey(Identifier.parse(resolved.id())) : BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse(resolved.id())), "source is a registered world identity");
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item(source.ingredientId()))); IngredientDivination.discover(p, state);
                check(state.ingredients.contains(source.ingredientId()), "collected material discovered");
            }
            // Writing and then reading the state must keep the same ingredient set.
            check(OccultState.read(state.write()).ingredients.equals(state.ingredients), "ingredient discovery persists");
            // A mob source is chosen for the divination request below.
            ExpansionWorldCatalog.Source source = ExpansionWorldCatalog.INSTANCE.sources().stream().filter(s -> !s.node()).findFirst().orElseThrow();
            // Clearing the discoveries and emptying the hand makes the ingredient unknown again.
            state.ingredients.clear(); OccultService.save(p, state); p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            String ability = "fool_9_adivinhacao_ritual"; Divination.open(p, ability); spirit = PlayerService.state(p).spirituality();
            // Requests take the form "ingredient|<id>". An unknown ingredient must neither start a
            // search nor cost spirituality.
            Divination.select(p, "ingredient|" + source.ingredientId()); check(!Divination.busy(p) && PlayerService.state(p).spirituality() == spirit, "undiscovered ingredient request rejected");
            // Holding the ingredient again is enough for the same request to start a search.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item(source.ingredientId()))); Divination.select(p, "ingredient|" + source.ingredientId());
            check(Divination.busy(p), "known ingredient resolves into real source search"); Divination.cancel(p); SpiritSession.exit(p); check(!SpiritSession.active(p), "free cleanup");
        } finally {
            // The cleanup runs even after a failed check. It ends the player's sessions, removes
            // the player and zombie, restores each recorded block in order, and resets the
            // permission hook and game time.
            if (p != null) { SpiritSession.exit(p); Divination.clear(p); p.level().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED); }
            if (target != null) target.discard(); for (Map.Entry<BlockPos, BlockState> e : changes.entrySet()) level.setBlock(e.getKey(), e.getValue(), 3);
            WorldService.setUsePermission((who, where) -> true); clock.setGameTime(time);
        }
        return checks;
    }
    private OccultInteractionsSmoke() {}
}
