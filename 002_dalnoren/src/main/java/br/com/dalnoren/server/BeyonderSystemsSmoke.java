/*
 * Runs a scripted server-side check of the Beyonder systems against a live overworld and returns
 * how many assertions passed. It uses a fake player whose advancement file sits in a temp folder.
 * In order, it tests hostile-kill penny drops, merchant and contact stock, operator commands and
 * the loss-of-control gamerule, real altar brewing and risky drinking, recovery from a stale
 * character file, sanctuary and liturgy sanity recovery, and ritual risk removal. Any failed
 * assertion throws immediately. Every block, entity, gamerule, clock and contact it touches is
 * recorded so the finally block can put the world back and delete the temp files.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.GameplayRules;
import br.com.dalnoren.occult.LossOfControl;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.occult.SanctuaryRecovery;
import br.com.dalnoren.powers.SanityCare;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderRules;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.broker.MerchantEconomy;
import br.com.dalnoren.world.expansion.ContactStock;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionState;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class BeyonderSystemsSmoke {
    /**
     * Static assertion counter. It is reset at the start of each run, so only one run at a time
     * can report a meaningful count.
     */
    private static int checks;
    /**
     * The counter goes up before the test, so the failing check is counted too. The thrown message
     * prefixes the reason with beyonder_systems_ so a failure names the step that broke.
     */
    private static void ck(boolean ok, String why) { checks++; if (!ok) throw new IllegalStateException("beyonder_systems_" + why); }
    /**
     * Fake player that owns a real PlayerAdvancements backed by its own file, so advancement-based
     * rituals and triggers work without a connected client.
     */
    private static final class Probe extends FakePlayer {
        private PlayerAdvancements progress;
        /**
         * The probe is set to survival and made vulnerable so that damage, death and potion side
         * effects apply as they would to a normal player.
         */
        Probe(ServerLevel level, UUID id, Path file) {
            super(level, new GameProfile(id, "LotmSystems"));
            MinecraftServer server = level.getServer();
            progress = new PlayerAdvancements(server.getFixerUpper(), server.getPlayerList(), server.getAdvancements(), file, this);
            setGameMode(GameType.SURVIVAL);
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }
        /**
         * Java runs the super constructor before progress is assigned, so any call made during
         * construction sees null and falls back to the inherited advancements.
         */
        @Override public PlayerAdvancements getAdvancements() { return progress == null ? super.getAdvancements() : progress; }
    }
    /**
     * Drives the altar exactly as play would. The book goes in slot 0 and the first four recipe
     * inputs go in slots 1 to 4. The block-entity tick is then called processTicks times, and one
     * item is taken from output slot 5. The recipe must list at least four inputs.
     */
    private static ItemStack brew(PotionAltarEntity altar, String id) {
        Catalog.Recipe r = Catalog.INSTANCE.recipe("potion_" + id);
        altar.setItem(0, new ItemStack(LotmMod.item(r.bookItemId())));
        for (int n = 0; n < 4; n++) altar.setItem(n + 1, new ItemStack(LotmMod.item(r.inputItemIds().get(n))));
        ck(altar.start(), "real_altar_started");
        for (int t = 0; t < r.processTicks(); t++) PotionAltarEntity.tick(altar.getLevel(), altar.getBlockPos(), altar.getBlockState(), altar);
        return altar.removeItem(5, 1);
    }
    /**
     * Marks the recipe's formula book as discovered in the saved character state, which changes
     * whether drinking is judged safe.
     */
    private static void know(Probe p, String id) {
        CharacterState c = PlayerService.state(p);
        c.discoverBook(Catalog.INSTANCE.recipe("potion_" + id).bookItemId());
        PlayerService.save(p, c);
    }
    public static int run(MinecraftServer server) throws Exception {
        checks = 0; ServerLevel level = server.overworld();
        // The fixed coordinates keep the test area away from spawn. The area is held loaded by the
        // try-with-resources block below.
        BlockPos base = new BlockPos(4096, 220, 8192);
        Path folder = Files.createTempDirectory(level.getServer().getWorldPath(LevelResource.ROOT), "beyonder-systems-");
        Probe p = new Probe(level, UUID.randomUUID(), folder.resolve("player.json"));
        LinkedHashMap<BlockPos, BlockState> restore = new LinkedHashMap<>(); ArrayList<Entity> entities = new ArrayList<>(); ArrayList<Probe> copies = new ArrayList<>();
        // The game time and the loss-of-control rule are captured before anything runs, because
        // later steps change both and the finally block restores them.
        ServerLevelData clock = (ServerLevelData) level.getLevelData(); long originalTime = level.getGameTime(); boolean rule = level.getGameRules().get(GameplayRules.LOSS_OF_CONTROL.get());
        // The sanctuary contact key contains the probe's UUID, so it cannot collide with keys from
        // other runs or other probes.
        String sanctuaryKey = "smoke:0150:" + p.getUUID();
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, base)) {
            p.snapTo(base.getX() + .5, base.getY() + 1, base.getZ() + .5, 0, 0); level.addNewPlayer(p); loaded.ensureVisible();
            var admin = server.getCommands().getDispatcher().getRoot().getChild("lotm").getChild("admin");
            // The admin node must be usable from the server's own source but not from the probe's
            // source, which proves operator gating on the real dispatcher.
            ck(admin != null && admin.canUse(server.createCommandSourceStack()) && !admin.canUse(p.createCommandSourceStack()), "native_command_permissions");
            // Samples 10000 deterministic UUIDs. Each kill must drop either nothing or 2 to 5
            // pennies.
            int coins = 0, total = 0; for (int n = 0; n < 10000; n++) { int count = MerchantEconomy.coinCount(new UUID(150, n)); ck(count == 0 || count >= 2 && count <= 5, "coin_stack_bounds"); if (count > 0) { coins++; total += count; } }
            // For example, about 3000 dropping kills with an average of 3.5 pennies gives roughly
            // 10500 pennies, which is about one penny per kill across all samples. The bounds
            // allow for spread around that figure.
            ck(coins > 2800 && coins < 3200 && total > 9500 && total < 11500, "roughly_thirty_percent_and_one_penny_per_kill");
            // Searches for a UUID that is known to yield pennies, so the real kill below has a
            // nonzero expected drop.
            UUID coinId = null; for (int n = 0; n < 100; n++) if (MerchantEconomy.coinCount(new UUID(151, n)) > 0) { coinId = new UUID(151, n); break; }
            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT); zombie.setUUID(coinId); zombie.setNoAi(true); zombie.snapTo(base.getX() + 3.5, base.getY() + 1, base.getZ() + .5, 0, 0); entities.add(zombie);
            ck(level.addFreshEntity(zombie), "coin_test_native_zombie"); loaded.ensureVisible();
            // Large player-attributed damage kills the zombie through the normal death path, so
            // pennies must come from the actual drop handling.
            ck(zombie.hurtServer(level, level.damageSources().playerAttack(p), 1000), "coin_test_native_player_kill"); loaded.ensureVisible();
            List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(8), item -> item.getItem().is(BrokerContent.PENNY.get()));
            ck(dropped.stream().mapToInt(item -> item.getItem().getCount()).sum() == MerchantEconomy.coinCount(coinId), "actual_hostile_death_spawns_pennies"); entities.addAll(dropped);
            // A second drops event for the same zombie must add nothing, because the earlier
            // payout is remembered per entity.
            LivingDropsEvent repeated = new LivingDropsEvent(zombie, level.damageSources().playerAttack(p), new ArrayList<>(), true); MerchantEconomy.coins(repeated);
            ck(repeated.getDrops().isEmpty(), "hostile_coin_receipt_blocks_duplicate_death");

            for (Catalog.Pathway path : Catalog.INSTANCE.pathways()) {
                // The allowed items are the formula books and ingredients of ranks 9 to 5 for the
                // pathway itself and its rival pathways.
                int previous = 0; HashSet<Item> allowed = new HashSet<>(); ArrayList<String> related = new ArrayList<>(); related.add(path.id()); related.addAll(WildBeyonderRules.related(path.id(), WildBeyonderRules.Relation.RIVAL));
                for (String route : related) for (int rank = 9; rank >= 5; rank--) { Catalog.Recipe r = Catalog.INSTANCE.recipe("potion_" + route + "_" + rank); allowed.add(LotmMod.item(r.bookItemId())); r.inputItemIds().forEach(id -> allowed.add(LotmMod.item(id))); }
                for (int rank = 9; rank >= 5; rank--) {
                    List<MerchantEconomy.Stock> stock = MerchantEconomy.stock(path.id(), rank, new UUID(150, rank), 3);
                    // Ranks are walked from 9 down to 5, so stock size must never shrink as the
                    // rank number falls.
                    ck(stock.size() >= previous, "higher_rank_more_stock"); previous = stock.size();
                    for (MerchantEconomy.Stock entry : stock) { ck(allowed.contains(entry.item()), "own_or_canon_neighbour_stock"); ItemCost cost = MerchantEconomy.cost(entry.pennies()); ck(cost.item().value() == BrokerContent.PENNY.get() || cost.item().value() == BrokerContent.SOLI.get(), "only_mod_currency"); }
                    // Repeating the call with identical arguments must return equal stock, meaning
                    // the stock is a pure function of pathway, rank, UUID and day.
                    ck(stock.equals(MerchantEconomy.stock(path.id(), rank, new UUID(150, rank), 3)), "stable_individual_daily_stock");
                }
            }
            HashSet<Integer> ranks = new HashSet<>();
            // Three hundred sun contacts with deterministic UUIDs. Each rank must survive ensure,
            // and together they must hit every rank from 5 to 9.
            for (int n = 0; n < 300; n++) { var npc = ExpansionOrganizations.CONTACTS.get("sun").get().create(level, EntitySpawnReason.EVENT); npc.setUUID(new UUID(150, n)); int rank = ContactStock.rank(npc); ranks.add(rank); ContactStock.ensure(npc); ck(ContactStock.rank(npc) == rank, "contact_rank_persists"); npc.discard(); }
            ck(ranks.equals(Set.of(5, 6, 7, 8, 9)), "contacts_cover_all_five_ranks");

            CommandSourceStack command = server.createCommandSourceStack().withEntity(p).withLevel(level).withPosition(p.position());
            var dispatcher = server.getCommands().getDispatcher();
            ck(dispatcher.execute("lotm admin sequence @s fool 9", command) == 1 && PlayerService.state(p).sequenceId().equals("fool_9"), "native_operator_sequence_command");
            // Setting 25 and then adding 15 must give 40. Acting is reset to 0 afterwards so later
            // risk checks start from zero.
            ck(dispatcher.execute("lotm admin act @s 25", command) == 1 && dispatcher.execute("lotm admin act_add @s 15", command) == 1 && PlayerService.state(p).actingPercent() == 40, "native_operator_act_and_add_commands"); dispatcher.execute("lotm admin act @s 0", command);
            // Zero sanity would normally trigger loss of control. With the gamerule turned off,
            // begin must leave the sequence, the game mode and the player unchanged.
            OccultState state = OccultService.state(p); state.sanity = 0; OccultService.save(p, state);
            dispatcher.execute("gamerule lotm:allow_loss_of_control false", command); LossOfControl.begin(p);
            ck(!level.getGameRules().get(GameplayRules.LOSS_OF_CONTROL.get()) && PlayerService.state(p).sequenceId().equals("fool_9") && !p.isSpectator(), "gamerule_disables_transformation");
            // The rule is set back directly, not through the dispatcher, so the risky drinking
            // below can transform the player.
            level.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(), true, server);

            state.sanity = 100; OccultService.save(p, state);
            ck(PlayerService.canConsume(p, "fool_8", false), "formula_knowledge_optional_for_consumption"); know(p, "fool_8");
            // After the formula is known, drinking is still not safe at zero acting, but it is
            // allowed at 100 percent risk.
            ck(!PlayerService.canDrink(p, "fool_8", false) && PlayerService.canConsume(p, "fool_8", false) && PlayerService.potionRisk(p, "fool_8") == 100, "safe_and_risky_readiness_separate");
            // The block under the altar position is stored before being overwritten, so the
            // finally block can restore it.
            BlockPos altarAt = base.east(2).above(); restore.put(altarAt, level.getBlockState(altarAt)); level.setBlock(altarAt, LotmMod.ALTAR.get().defaultBlockState(), 3);
            PotionAltarEntity altar = (PotionAltarEntity) level.getBlockEntity(altarAt);
            ItemStack potion = brew(altar, "fool_8"); p.setItemInHand(InteractionHand.MAIN_HAND, potion); potion.getItem().finishUsingItem(potion, level, p);
            // Sanity falls from 100 to 40, and the potion commits without granting the fool 8
            // sequence.
            ck(potion.isEmpty() && PlayerService.state(p).currentSequence() == null && OccultService.state(p).sanity == 40, "real_potion_commits_then_charges_sanity");
            // Captures a fool 8 character JSON. It later stands for an older save that claims the
            // lost rank.
            String stale = CharacterState.adminSequence("fool", 8).toJson();
            ck(PlayerService.state(p).currentSequence() == null && !p.isSpectator() && !p.isAlive() && p.getMaxHealth() == 20f, "unsafe_ingestion_kills_and_commits_ordinary_player");
            List<WildBeyonderEntity> bodies = level.getEntitiesOfClass(WildBeyonderEntity.class, p.getBoundingBox().inflate(8), entity -> entity.getPersistentData().getStringOr("lotm_corrupted_owner", "").equals(p.getUUID().toString()));
            ck(bodies.size() == 1 && bodies.getFirst().corrupted() && bodies.getFirst().pathway().equals("fool") && bodies.getFirst().sequence() == 8, "corrupted_body_keeps_original_kit"); entities.addAll(bodies);
            // A second probe with the same UUID loads the stale JSON. Recovery must keep the rank
            // lost and leave a progression checkpoint.
            Probe copy = new Probe(level, p.getUUID(), folder.resolve("copy.json")); copies.add(copy); copy.setData(LotmMod.CHARACTER, stale); PlayerService.recover(copy);
            ck(PlayerService.state(copy).currentSequence() == null && !copy.getData(LotmMod.PROGRESSION_CHECKPOINT).isEmpty(), "stale_player_file_cannot_restore_lost_rank"); copy.getAdvancements().clearTriggers();
            // Health and damage timers are reset so the dead probe can drink again and the next
            // potion is applied normally.
            p.setHealth(20); p.deathTime = 0; p.damageCooldownTime = 0; p.setInvulnerableTime(0);
            know(p, "sun_9"); potion = brew(altar, "sun_9"); potion.getItem().finishUsingItem(potion, level, p);
            ck(potion.isEmpty() && PlayerService.state(p).sequenceId().equals("sun_9"), "ordinary_player_can_begin_a_new_pathway");
            Probe freshCopy = new Probe(level, p.getUUID(), folder.resolve("generation.json")); copies.add(freshCopy); freshCopy.setData(LotmMod.CHARACTER, stale); PlayerService.recover(freshCopy);
            // The stale file is older and claims a higher rank, but it must not replace the sun 9
            // sequence gained after the loss.
            ck(PlayerService.state(freshCopy).sequenceId().equals("sun_9"), "older_higher_epoch_cannot_override_new_generation_potion"); freshCopy.getAdvancements().clearTriggers();
            for (WildBeyonderEntity body : bodies) body.discard();

            AdminControls.sequence(p, "sun", 9); state = OccultService.state(p); state.sanity = 50; OccultService.save(p, state);
            // A three by three plank roof four blocks above the base makes the probe count as
            // indoors for the sanctuary test.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) { BlockPos at = base.offset(x, 4, z); restore.put(at, level.getBlockState(at)); level.setBlock(at, Blocks.OAK_PLANKS.defaultBlockState(), 3); }
            ExpansionState.Contact contact = new ExpansionState.Contact(); contact.actor = UUID.randomUUID().toString(); contact.branch = sanctuaryKey; contact.pathway = "sun"; contact.x = base.getX(); contact.y = base.getY() + 1; contact.z = base.getZ(); ExpansionState.get(level).contacts.put(sanctuaryKey, contact);
            // The first tick starts the warmup. After 99 more ticks, sanity must still be exactly
            // 50.
            ck(SanctuaryRecovery.inside(p), "matching_indoor_registered_contact"); SanctuaryRecovery.tick(p); clock.setGameTime(level.getGameTime() + 99); SanctuaryRecovery.tick(p); ck(OccultService.state(p).sanity == 50, "sanctuary_warmup");
            // At the hundredth tick, sanity rises by 1/90, from 50 to about 50.0111.
            clock.setGameTime(level.getGameTime() + 1); SanctuaryRecovery.tick(p); ck(Math.abs(OccultService.state(p).sanity - 50 - 1.0 / 90.0) < 1.0e-8, "sanctuary_actual_recovery");
            // The solar liturgy adds 6, giving 56 plus the earlier 1/90.
            ck(SanityCare.supports("sun_5_r2_liturgia_de_cura") && SanityCare.recover("sun_5_r2_liturgia_de_cura", p) && Math.abs(OccultService.state(p).sanity - 56 - 1.0 / 90.0) < 1.0e-8, "solar_liturgy_treats_madness");

            AdminControls.acting(p, 100); ck(CharacterState.fromJson(p.getData(LotmMod.CHARACTER)).actingPercent() == 100, "operator_acting_saved");
            // Granting one ritual alternative must satisfy the advancement ritual for sun 8.
            ck(dispatcher.execute("lotm admin ritual @s sun_8 2", command) == 1 && AdvancementRituals.satisfied(p, "sun_8"), "operator_grants_one_real_alternative");
            // With 100 percent acting and one satisfied ritual, the risk for the next potion must
            // fall to zero.
            ck(PlayerService.potionRisk(p, "sun_8") == 0, "complete_act_and_one_ritual_remove_risk");

            // The report values other than checks, coin drops and coin pennies are fixed literals,
            // not measured.
            JsonObject report = new JsonObject(); report.addProperty("status", "PASS"); report.addProperty("checks", checks); report.addProperty("coinSamples", 10000); report.addProperty("coinDrops", coins); report.addProperty("coinPennies", total); report.addProperty("stockKits", 110); report.addProperty("nativeRiskyPotionTransactions", 1); report.addProperty("stalePlayerRecovery", true); report.addProperty("clientOpened", false);
            // The path is relative to the process working directory.
            Path out = Path.of("../../build-reports/0150/beyonder-systems-server.json"); Files.createDirectories(out.getParent()); Files.writeString(out, report.toString());
        } finally {
            // Restores the rule and the clock, and removes the sanctuary contact, even when a
            // check threw partway through.
            level.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(), rule, server); clock.setGameTime(originalTime); ExpansionState.get(level).contacts.remove(sanctuaryKey);
            // Advancement triggers are cleared for the probe and each copy before removal, so
            // their listeners do not outlive the test.
            p.getAdvancements().clearTriggers(); for (Probe c : copies) c.getAdvancements().clearTriggers(); level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED); for (Entity e : entities) e.discard();
            for (var e : restore.entrySet()) level.setBlock(e.getKey(), e.getValue(), 3);
            // Deletes each file in the temp folder and then the folder itself. Any nested
            // directory would make the final delete fail.
            try (var f = Files.list(folder)) { for (Path file : f.toList()) Files.deleteIfExists(file); } Files.deleteIfExists(folder);
        }
        return checks;
    }
}
