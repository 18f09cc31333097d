/*
 * Drives human-NPC gesture poses through real game logic in a temporary flat arena: a wild
 * beyonder casting a spell, a broker trading, each organization contact trading, and a legacy
 * tutor. Each stage checks gesture phase codes, synced-data replicas seen by late observers, and
 * identity after save/load. run refuses to start without the lotm.smoke system property. It
 * records the game time, difficulty and every block it overwrites. It then moves the game clock
 * forward by hand so gesture timing is deterministic. The finally block discards created mobs,
 * removes the fake player, and restores blocks, time and difficulty. Checks share a static counter
 * that run returns.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.MobContent;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.broker.BrokerEntity;
import br.com.dalnoren.world.broker.BrokerMarket;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.npc.HumanNpcPresentation;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class HumanPresentationSmoke {
    private static int checks;

    /**
     * The counter is incremented before the test, so the returned total includes every check made.
     */
    private static void check(boolean ok, String message) {
        checks++;
        if (!ok) {
            throw new IllegalStateException("P02 human: " + message);
        }
    }

    /**
     * Resolves the entity type from the saved data with EntityType.by instead of reusing the
     * source type, so the stored type id must also resolve. Each copy is added to created for
     * cleanup.
     */
    private static Mob reload(Mob entity, List<Mob> created) {
        Level level = entity.level();
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        check(entity.save(output), "native NPC save");
        ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult());
        Mob copy = (Mob) EntityType.by(input).orElseThrow().create(level, EntitySpawnReason.EVENT);
        check(copy != null, "native saved NPC resolves");
        copy.load(input);
        created.add(copy);
        return copy;
    }

    /**
     * Builds a fresh entity and applies only the source's non-default synced values, as a late
     * observer would receive them. The whole gesture is a single long, so one equality covers
     * phase, style, duration and start tick together. Both entities are cast to
     * HumanNpcPresentation.Actor, so only actor types may be passed.
     */
    private static void replica(Mob entity, List<Mob> created) {
        Mob copy = (Mob) entity.getType().create(entity.level(), EntitySpawnReason.EVENT);
        check(copy != null, "native observer factory");
        created.add(copy);
        List<SynchedEntityData.DataValue<?>> values = entity.getEntityData().getNonDefaultValues();
        check(values != null, "native non-default snapshot");
        copy.getEntityData().assignValues(values);
        check(((HumanNpcPresentation.Actor) copy).humanGesture() == ((HumanNpcPresentation.Actor) entity).humanGesture(),
                "late native observer receives phase, style, duration and original tick together");
    }

    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean reads a JVM system property; without lotm.smoke the run aborts before
        // touching the world.
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException();
        }
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        long original = level.getGameTime();
        // The test timeline starts 100 ticks after the real game time and advances only through
        // explicit setGameTime calls.
        long now = original + 100L;
        Difficulty oldDifficulty = level.getDifficulty();
        BlockPos base = new BlockPos(4352, 282, 3712);
        LinkedHashMap<BlockPos, BlockState> changed = new LinkedHashMap<>();
        ArrayList<Mob> created = new ArrayList<>();
        // The fake player is configured as an ordinary survival player at full health. The later
        // check needs the wild beyonder to treat it as a hostile, visible target.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmHumanPose"));
        player.setGameMode(GameType.SURVIVAL);
        player.setPermanentlyInvulnerable(false);
        player.setHealth(player.getMaxHealth());
        player.connection.markClientLoaded();
        // try-with-resources closes the loaded area before the finally block runs.
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            server.setDifficulty(Difficulty.NORMAL, true);
            WorldService.setUsePermission((user, p) -> true);
            // Clears an 11 by 21 by 5 box (x -5..5, z -4..16, y -1..3) to air over a stone floor
            // at y-1. Each original state is recorded before it is overwritten, so even a partial
            // abort is undone in finally. Block entities abort the run because only block states
            // are restored. Flag 2 sends the change to clients.
            for (int x = -5; x <= 5; x++) {
                for (int z = -4; z <= 16; z++) {
                    for (int y = -1; y <= 3; y++) {
                        BlockPos pos = base.offset(x, y, z);
                        level.getChunk(pos);
                        if (level.getBlockEntity(pos) != null) {
                            throw new IllegalStateException("Fixture avoids block entities");
                        }
                        changed.put(pos, level.getBlockState(pos));
                        level.setBlock(pos, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                    }
                }
            }
            clock.setGameTime(now);
            // The player stands 8 blocks along z from the wild beyonder at base z+0.5. The broker
            // spawns at z+6.5 and the contacts at x+2, z+8.
            player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 8.5, 0.0F, 0.0F);
            level.addNewPlayer(player);
            area.ensureVisible();

            WildBeyonderEntity wild = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.COMMAND);
            check(wild != null, "wild factory");
            created.add(wild);
            wild.configure("fool", 8, 7, true);
            wild.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0.0F, 0.0F);
            level.addFreshEntity(wild);
            area.ensureVisible();
            // The retaliation entry marks the player as an enemy until now+10000. The target, tick
            // count and entry are all set before the hostility and line-of-sight check.
            wild.getPersistentData().putString("lotm_wild_retaliation", player.getUUID().toString());
            wild.getPersistentData().putLong("lotm_wild_retaliation_until", now + 10000L);
            wild.setTarget(player);
            wild.tickCount = 1000;
            check(WildBeyonderRelations.isHostile(wild, player) && wild.hasLineOfSight(player),
                    "native fixture must supply a hostile visible target");
            WildBeyonderSpellbook.Spell cast = WildBeyonderSpellbook.get("fool_8_facas_de_papel");
            // Starting a real cast must produce phase 3 with a duration equal to the spell's
            // windup.
            WildBeyonderPowers.begin(wild, player, cast, now);
            long before = wild.humanGesture();
            check(HumanNpcPresentation.phase(before) == 3 && HumanNpcPresentation.duration(before) == cast.windup(),
                    "real ability starts its actual windup duration");
            replica(wild, created);
            // For windup-1 ticks, both presentation and powers tick, and the encoded gesture must
            // stay bit-for-bit identical. With a windup of 10, nine ticks pass here and tick 10
            // resolves below. The failure message dumps the state useful for diagnosis.
            for (int i = 1; i < cast.windup(); i++) {
                clock.setGameTime(now += 1L);
                HumanNpcPresentation.tick(wild);
                WildBeyonderPowers.tick(wild);
                check(wild.humanGesture() == before, "windup snapshot: phase=" + HumanNpcPresentation.phase(wild.humanGesture())
                        + ", first=" + before + ", now=" + now + ", ability=" + wild.currentAbility()
                        + ", hp=" + wild.getHealth() + ", target=" + (wild.getTarget() == player)
                        + ", hostile=" + WildBeyonderRelations.isHostile(wild, player) + ", sight=" + wild.hasLineOfSight(player)
                        + ", controlled=" + WildBeyonderPowers.controlled(wild));
            }
            // Only the powers tick runs on the final windup tick; resolving the cast must switch
            // to release phase 4.
            clock.setGameTime(now += 1L);
            WildBeyonderPowers.tick(wild);
            check(HumanNpcPresentation.phase(wild.humanGesture()) == 4, "actual resolution starts release pose");
            replica(wild, created);
            // Six ticks later the pose must be recovery phase 5. After 18 more, 24 in total after
            // release, it must be cleared to 0.
            clock.setGameTime(now += 6L);
            HumanNpcPresentation.tick(wild);
            check(HumanNpcPresentation.phase(wild.humanGesture()) == 5, "release becomes bounded recovery");
            clock.setGameTime(now += 18L);
            HumanNpcPresentation.tick(wild);
            check(wild.humanGesture() == 0L, "recovery ends at original 24-tick cooldown boundary");

            // A cast begun and immediately reset must leave no pose; the reload then compares
            // against the values set by configure("fool", 8, 7, true).
            WildBeyonderPowers.begin(wild, player, cast, now);
            WildBeyonderPowers.resetTransient(wild);
            check(wild.humanGesture() == 0L, "interrupt/reset clears the pose");
            WildBeyonderEntity reloadedWild = (WildBeyonderEntity) reload(wild, created);
            check(reloadedWild.getUUID().equals(wild.getUUID())
                    && reloadedWild.pathway().equals("fool")
                    && reloadedWild.sequence() == 8
                    && reloadedWild.skinVariant() == 7
                    && reloadedWild.slim(), "path, Sequence, UUID and visible identity survive load");
            check(reloadedWild.humanGesture() == 0L, "save does not resume an unresolved cosmetic cast");
            // Both are discarded early so the broker and contacts share the arena alone. They
            // remain in created, and finally discards them again.
            wild.discard();
            reloadedWild.discard();

            BrokerEntity broker = BrokerContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
            check(broker != null, "broker factory");
            created.add(broker);
            broker.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 6.5, 0.0F, 0.0F);
            level.addFreshEntity(broker);
            // The broker gets its home and offers before the first demand for its UUID and market
            // epoch is read. One trade on the first offer must raise that demand's used stock to
            // exactly 1.
            broker.configureHome(broker.blockPosition());
            broker.prepareOffers();
            BrokerMarket.Demand demand = BrokerMarket.demands(broker.getUUID(), broker.marketEpoch()).getFirst();
            MerchantOffer offer = broker.getOffers().getFirst();
            broker.notifyTrade(offer);
            int offered = broker.usedStock("buy_" + demand.itemId());
            check(offered == 1, "real merchant stock use");
            // Talking gives phase 1. A trading player plus a tick gives phase 2. Clearing the
            // player and ticking returns to 0; a replica is checked at each posed phase.
            HumanNpcPresentation.talk(broker);
            check(HumanNpcPresentation.phase(broker.humanGesture()) == 1, "commission conversation pose");
            replica(broker, created);
            broker.setTradingPlayer(player);
            broker.tick();
            check(HumanNpcPresentation.phase(broker.humanGesture()) == 2, "actual merchant state becomes trade pose");
            replica(broker, created);
            broker.setTradingPlayer(null);
            broker.tick();
            check(broker.humanGesture() == 0L, "closing trade restores idle");
            // prepareOffers is called on the reloaded broker before its market state is compared
            // with the original.
            BrokerEntity reloadedBroker = (BrokerEntity) reload(broker, created);
            reloadedBroker.prepareOffers();
            check(reloadedBroker.skinVariant() == broker.skinVariant()
                    && reloadedBroker.slim() == broker.slim()
                    && reloadedBroker.getUUID().equals(broker.getUUID()), "broker identity and arm width do not reroll");
            check(reloadedBroker.marketEpoch() == broker.marketEpoch()
                    && reloadedBroker.usedStock("buy_" + demand.itemId()) == offered,
                    "presentation does not reset market epoch or consumed stock");

            // Each contact type is spawned, traded with, replicated and reloaded in turn, then
            // discarded before the next. Variant and slim are derived from the UUID, so they match
            // after reload because the UUID does.
            for (Map.Entry<String, DeferredHolder<EntityType<?>, EntityType<ExpansionOrganizations.ContactNpc>>> entry : ExpansionOrganizations.CONTACTS.entrySet()) {
                ExpansionOrganizations.ContactNpc contact = entry.getValue().get().create(level, EntitySpawnReason.EVENT);
                check(contact != null, "contact factory");
                created.add(contact);
                contact.snapTo(base.getX() + 2, base.getY(), base.getZ() + 8, 0.0F, 0.0F);
                level.addFreshEntity(contact);
                int variant = HumanNpcPresentation.variant(contact.getUUID());
                boolean slim = HumanNpcPresentation.slim(contact.getUUID());
                contact.setTradingPlayer(player);
                contact.tick();
                check(HumanNpcPresentation.phase(contact.humanGesture()) == 2,
                        "organization uses actual trade phase " + entry.getKey());
                replica(contact, created);
                contact.setTradingPlayer(null);
                contact.tick();
                check(contact.humanGesture() == 0L, "contact exits trade cleanly");
                ExpansionOrganizations.ContactNpc reloadedContact = (ExpansionOrganizations.ContactNpc) reload(contact, created);
                check(reloadedContact.pathway().equals(entry.getKey())
                        && variant == HumanNpcPresentation.variant(reloadedContact.getUUID())
                        && slim == HumanNpcPresentation.slim(reloadedContact.getUUID()),
                        "all 22 contacts preserve path and deterministic human identity");
                contact.discard();
                reloadedContact.discard();
            }

            // The tutor is only created, never spawned; the check is just that its type implements
            // HumanNpcPresentation.Actor.
            MobContent.Tutor legacy = MobContent.TUTOR.get().create(level, EntitySpawnReason.EVENT);
            created.add(legacy);
            check(legacy instanceof HumanNpcPresentation.Actor, "legacy tutor participates without registry replacement");
            // The start tick 0xFFFFFC sits just below the 24-bit limit. 0x1000006 minus 0xFFFFFC
            // is 10, so the expected 10.5 is that gap plus the 0.5 partial tick across the wrap.
            long wrapped = HumanNpcPresentation.encode(3, 2, 32, 0xFFFFFCL);
            check(HumanNpcPresentation.elapsed(wrapped, 0x1000006L, 0.5F) == 10.5F, "24-bit phase clock wraps");
            // A start tick of 22 seen at time 20 lies in the future; elapsed must return 0 rather
            // than a negative or skipped-ahead value.
            check(HumanNpcPresentation.elapsed(HumanNpcPresentation.encode(3, 0, 32, 22L), 20L, 0.5F) == 0.0F,
                    "future native packet does not fast-forward a gesture");

            return checks;
        } finally {
            // Entities already discarded above are discarded again here. The blocks are then
            // restored in the order they were recorded, using flag 2.
            for (Mob entity : created) {
                if (entity != null) {
                    entity.discard();
                }
            }
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            for (Map.Entry<BlockPos, BlockState> entry : changed.entrySet()) {
                level.setBlock(entry.getKey(), entry.getValue(), 2);
            }
            clock.setGameTime(original);
            server.setDifficulty(oldDifficulty, true);
            WorldService.setUsePermission((user, p) -> true);
        }
    }

    private HumanPresentationSmoke() {}
}
