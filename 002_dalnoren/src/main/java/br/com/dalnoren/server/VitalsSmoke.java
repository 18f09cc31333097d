/*
 * Runs an isolated vitals check on a live server and counts every assertion it makes. A fake
 * player starts each catalog pathway from a fresh state, then for ranks 9 down to 5 brews that
 * rank's potion through a real altar entity and drinks it. After each drink the code compares the
 * player's health and spirituality caps with SequenceVitals, checks that only the cap increase was
 * granted, and checks that wild beyonder NPCs share those limits, clamp their pool, and keep spent
 * values across save and load. A resident-promotion check follows, then a JSON report is written,
 * and the finally block removes the player, actors and temp files.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarBlock;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class VitalsSmoke {
    /**
     * Reset at the start of each run and incremented by ck, so run returns how many checks passed.
     */
    private static int checks;

    /**
     * The counter goes up before the test, so a failing check is still counted when it throws; the
     * suffix names which check failed.
     */
    private static void ck(boolean ok, String why) { checks++; if (!ok) throw new IllegalStateException("vitals_fixture_" + why); }

    /**
     * Fake player whose advancements are kept in a file inside the run's temp folder, so the
     * probe's progress never touches real player data.
     */
    private static final class Probe extends FakePlayer {
        private PlayerAdvancements evidence;
        Probe(ServerLevel level, Path file) {
            super(level, new GameProfile(UUID.randomUUID(), "VitalsProbe"));
            MinecraftServer server = level.getServer();
            evidence = new PlayerAdvancements(server.getFixerUpper(), server.getPlayerList(), server.getAdvancements(), file, this);
            // Survival mode means the health and spirituality rules under test apply as for an
            // ordinary player, not a creative one.
            setGameMode(GameType.SURVIVAL); connection.markClientLoaded();
        }
        /**
         * The field is still null while the superclass constructor runs, so the fallback covers
         * any call made during construction.
         */
        @Override public PlayerAdvancements getAdvancements() { return evidence == null ? super.getAdvancements() : evidence; }
    }

    /**
     * Brews through a detached altar entity that is never placed in the world: the book goes in
     * slot 0 and the four recipe inputs in slots 1 to 4. The altar is then ticked for the recipe's
     * full processing time, and one item is taken from slot 5. This requires the recipe to list at
     * least four inputs, because get(n) throws otherwise.
     */
    private static ItemStack brew(ServerPlayer p, String id, BlockPos at) {
        Catalog.Recipe recipe = Catalog.INSTANCE.recipe("potion_" + id);
        PotionAltarEntity altar = new PotionAltarEntity(at, ((PotionAltarBlock) LotmMod.ALTAR.get()).defaultBlockState());
        altar.setLevel(p.level()); altar.setItem(0, new ItemStack(LotmMod.item(recipe.bookItemId())));
        for (int n = 0; n < 4; n++) altar.setItem(n + 1, new ItemStack(LotmMod.item(recipe.inputItemIds().get(n))));
        ck(altar.start(), "native_altar");
        for (int n = 0; n < recipe.processTicks(); n++) PotionAltarEntity.tick(p.level(), at, altar.getBlockState(), altar);
        return altar.removeItem(5, 1);
    }

    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean is true only when the JVM property equals "true", so the fixture
        // cannot run on a normal server.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture only");
        checks = 0;
        ServerLevel level = server.overworld(); BlockPos at = new BlockPos(7216, 290, 7216);
        // Per-run folder under the world root that holds the probe's advancement file; the finally
        // block deletes both.
        Path folder = java.nio.file.Files.createTempDirectory(server.getWorldPath(LevelResource.ROOT), "vitals-");
        Probe p = new Probe(level, folder.resolve("player.json")); ArrayList<Entity> actors = new ArrayList<>(); int ingestions = 0;
        // The loaded area is closed when the try block exits, before the finally cleanup runs.
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, at)) {
            p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0); level.addNewPlayer(p); loaded.ensureVisible();
            for (Catalog.Pathway path : Catalog.INSTANCE.pathways()) {
                // Each pathway restarts from a new character state with sanity 100 and health 18,
                // so earlier pathways cannot affect the checks.
                PlayerService.administrativeSave(p, CharacterState.newState());
                SequenceAttributes.reconcile(p, PlayerService.state(p)); OccultState mind = new OccultState(); mind.sanity = 100;
                OccultService.save(p, mind); p.setHealth(18);
                for (int rank = 9; rank >= 5; rank--) {
                    String id = path.id() + "_" + rank;
                    CharacterState c = PlayerService.state(p); c.discoverBook(Catalog.INSTANCE.recipe("potion_" + id).bookItemId());
                    // Once a sequence is held, acting is maxed and 13 spirituality is spent, so
                    // spirituality sits below its cap before the next potion.
                    if (c.currentSequence() != null) { c.adminActing(100); c.spendSpirituality(13); }
                    // Rank 9 needs no ritual; each later rank must pass its ritual exactly once
                    // before its potion can be drunk.
                    PlayerService.save(p, c); if (rank < 9) ck(AdminControls.ritual(p, id, 1) == 1, "native_ritual");
                    // Health drops by 2 (never below 1) so the probe is injured, which lets the
                    // next checks tell a cap raise apart from a full heal.
                    p.setHealth(Math.max(1, p.getHealth() - 2)); float beforeHp = p.getHealth(); float beforeMax = p.getMaxHealth();
                    double beforeSp = PlayerService.state(p).spirituality(), beforeSpMax = PlayerService.state(p).maxSpirituality();
                    ItemStack potion = brew(p, id, at); p.setItemInHand(InteractionHand.MAIN_HAND, potion);
                    potion.getItem().finishUsingItem(potion, level, p);
                    CharacterState after = PlayerService.state(p);
                    double hp = SequenceVitals.healthForLevel(rank), sp = SequenceVitals.spiritualityForLevel(rank);
                    ck(potion.isEmpty() && after.sequenceId().equals(id), "actual_ingestion " + id);
                    ck(p.getMaxHealth() == hp && after.maxSpirituality() == sp, "player_cap " + id);
                    // Only the new cap delta heals. For example, with health 16 and a cap rising
                    // from 20 to 30, the expected health is min(30, 16 + 30 - 20) = 26.
                    ck(p.getHealth() == Math.min(hp, beforeHp + hp - beforeMax), "only_new_hearts_granted " + id);
                    // The first potion fills spirituality to its cap; each later one adds only the
                    // cap increase to the spirituality left over.
                    ck(after.spirituality() == (rank == 9 ? sp : beforeSp + sp - beforeSpMax), "only_new_spirit_granted " + id);
                    ingestions++;
                    float injured = p.getHealth();
                    // Reconciling four times must leave health unchanged and keep a single
                    // modifier whose amount is the cap above the base 20.
                    for (int n = 0; n < 4; n++) SequenceAttributes.reconcile(p, after);
                    ck(p.getHealth() == injured && p.getAttribute(Attributes.MAX_HEALTH).getModifier(SequenceAttributes.HEALTH).amount() == hp - 20, "reconcile_never_stacks_or_heals");
                    // The NPC is only created, not added to the level, and gets the same pathway
                    // and rank as the player.
                    WildBeyonderEntity npc = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
                    npc.configure(path.id(), rank, 0, false); actors.add(npc);
                    ck(npc.getMaxHealth() == hp && WildBeyonderPowers.spirituality(npc) == sp, "wild_same_limits " + id);
                    // A stored pool 999 above the cap must still read back as the cap.
                    npc.getPersistentData().putDouble("lotm_wild_power_sp", sp + 999);
                    ck(WildBeyonderPowers.spirituality(npc) == sp, "npc_pool_clamped");
                    // Spent values (pool 17, health 7 below cap) are set before saving so the
                    // reload check proves they are kept rather than refilled.
                    npc.getPersistentData().putDouble("lotm_wild_power_sp", 17);
                    npc.setHealth((float) hp - 7);
                    TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
                    npc.save(out);
                    WildBeyonderEntity restored = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.LOAD);
                    restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult())); actors.add(restored);
                    ck(restored.getMaxHealth() == hp && restored.getHealth() == hp - 7 && WildBeyonderPowers.spirituality(restored) == 17, "native_reload_keeps_spent_resources");
                    // Corruption must not change the health cap, and the spellbook's spirituality
                    // cap must match the player's.
                    restored.becomeCorrupted();
                    ck(restored.getMaxHealth() == hp && WildBeyonderSpellbook.maxSpirituality(rank) == sp, "corrupted_same_limits " + id);
                    npc.discard(); restored.discard();
                }
            }
            // Resident NPC at sun rank 9 with partial health 19 and pool 37. Promotion must reach
            // rank 8 with health 29 and pool 97, so each value rises by the cap increase rather
            // than being refilled.
            WildBeyonderEntity resident = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
            resident.configure("sun", 9, 0, false); resident.getPersistentData().putString("lotm_resident", "fixture");
            resident.setHealth(19); resident.getPersistentData().putDouble("lotm_wild_power_sp", 37);
            resident.advanceResident();
            ck(resident.sequence() == 8 && resident.getHealth() == 29 && WildBeyonderPowers.spirituality(resident) == 97, "npc_promotion_grants_only_capacity_delta");
            resident.discard();
            // The two multiplayer flags are written as fixed false values, and the counts come
            // from this run.
            JsonObject report = new JsonObject(); report.addProperty("status", "PASS"); report.addProperty("checks", checks);
            report.addProperty("nativeIngestions", ingestions); report.addProperty("playerAndNpcCapEquality", true);
            report.addProperty("clientOpened", false); report.addProperty("connectedMultiplayer", false);
            // Relative path, so it resolves against the server's working directory.
            Path file = Path.of("build-reports/0300/vitals-server.json");
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally { p.getAdvancements().clearTriggers(); level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED); for (Entity e : actors) if (!e.isRemoved()) e.discard();
            Files.deleteIfExists(folder.resolve("player.json")); Files.deleteIfExists(folder); }
    }
    private VitalsSmoke() {}
}
