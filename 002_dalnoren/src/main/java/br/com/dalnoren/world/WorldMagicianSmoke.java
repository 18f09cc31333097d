/*
 * Runs an in-world smoke test of the specimen encounters against a live server's overworld,
 * returning how many assertions passed or throwing at the first one that fails. It clears a
 * dirt-floored area near a fixed position, adds two fake players, and checks world-service rules
 * and spawn microhabitats. It then drives three creatures (a Treant, a Panther and a squid)
 * through telegraph, containment and extraction by setting the game time by hand and ticking the
 * encounter systems after each change. Every block it changes and every entity it adds is tracked,
 * so the finally block can put the world, the game clock and the use-permission hook back as they
 * were.
 */
package br.com.dalnoren.world;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class WorldMagicianSmoke {
    /**
     * Counts each require call in the current run; it is static, so run resets it before the first
     * assertion.
     */
    private static int checks;

    /**
     * Counts the check before testing it, so the thrown label always names the check that failed,
     * and the count returned by run only includes checks that passed.
     */
    private static void require(boolean value, String label) {
        checks++;
        if (!value) throw new IllegalStateException("World Magician smoke: " + label);
    }

    /**
     * Fake player with a random UUID per instance, so the two probes never collide.
     * Invulnerability is turned off and survival mode set so encounter damage and blindness really
     * apply and the health checks mean something.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }
    }

    /**
     * Records the block state before the first overwrite of a position, so the finally block in
     * run can restore it.
     */
    private static void put(ServerLevel level, Map<BlockPos, BlockState> restore, BlockPos at, Block block) {
        // Loads the chunk before the block-entity and state reads, so those reads see the real
        // world and not an unloaded position.
        level.getChunk(at);
        // The restore map keeps only block states, so a block entity's data could not be put back;
        // the fixture aborts instead of overwriting one.
        if (level.getBlockEntity(at) != null) throw new IllegalStateException("Fixture refuses block entity overwrite");
        // putIfAbsent keeps the state seen the first time. When the same position is set twice
        // (stone, then air at base.above(2)), the world's own block is still what gets restored.
        restore.putIfAbsent(at, level.getBlockState(at));
        // Flag 3 is the vanilla neighbour-update plus client-sync combination.
        level.setBlock(at, block.defaultBlockState(), 3);
    }

    /**
     * The time must be set before the tick, because the encounter logic compares its stored
     * deadlines with the level's game time.
     */
    private static void clock(ServerLevelData clock, long now, ServerLevel level) {
        clock.setGameTime(now);
        MagicianEncounters.tick(level);
    }

    public static int run(MinecraftServer server) throws Exception {
        // Runs only when the JVM was started with the system property lotm.smoke set to true,
        // because the test rewrites terrain and the game clock.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke server required");
        checks = 0;
        ServerLevel level = server.overworld();
        // The cast gives write access to game time, which the test advances tick by tick instead
        // of waiting for real ticks.
        ServerLevelData time = (ServerLevelData) level.getLevelData();
        long original = level.getGameTime();
        // Insertion-ordered, so positions are restored in the same order they were first changed.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        Probe p = new Probe(level, "LotmWorldSeven"), other = new Probe(level, "LotmOtherSeven");
        // Fixed area high in the world; the loop below builds a 43 by 21 block floor (x -10..32, z
        // -10..10) with four air layers above it, 4515 positions in all.
        BlockPos base = new BlockPos(1792, 282, 1792);
        try {
            for (int x = -10; x <= 32; x++) for (int z = -10; z <= 10; z++) for (int y = -1; y <= 3; y++)
                put(level, blocks, base.offset(x, y, z), y == -1 ? Blocks.DIRT : Blocks.AIR);
            // The first probe stands four blocks east of base; the second is parked about 31
            // blocks east and 9 south, clear of each encounter unless it is moved in on purpose.
            p.snapTo(base.getX() + 4.5, base.getY(), base.getZ() + .5, 0, 0); other.snapTo(base.getX() + 31.5, base.getY(), base.getZ() + 9.5, 0, 0);
            level.addNewPlayer(p); level.addNewPlayer(other);
            // addNewPlayer puts the probes only into the level, not the server player list, so a
            // UUID lookup there finds nothing.
            require(server.getPlayerList().getPlayer(p.getUUID()) == null, "fixture is level-only, not connected-player delivery");
            require(WorldState.get(level).tradeUses.length >= 7, "seven shared stock slots preserve previous offers");
            require(!WorldService.mayObtainBookSeven(p) && !WorldService.offerBookSeven(p), "human and absent tutor deny book7");
            WorldContent.Source source = WorldContent.Source.DROP_GEM;
            require(!source.plant && source.renewal == WorldRules.sourceRenewal("mineral", 7) && source.harvestTicks == 60, "gem has tier7 mineral renewal and three-second harvest");
            require(BuiltInRegistries.BLOCK.getKey(WorldContent.SOURCES.get(source).get()).toString().equals("lotm:drop_gem_node"), "gem registered as physical source");
            // Stone under base.east(28) gives the gem a mineral footing, away from any plant soil.
            put(level, blocks, base.east(28).below(), Blocks.STONE);
            require(WorldService.growthEligible(level, base.east(28), source), "mineral renewal does not accidentally require plant soil");
            require(PopulationPool.DATA.species().stream().anyMatch(s -> s.id().equals("fog_treant"))
                    && PopulationPool.DATA.species().stream().anyMatch(s -> s.id().equals("dark_pattern_panther")), "both species remain in full R4 pool");
            require(PopulationPool.DATA.species().size() > 50 && PopulationPool.DATA.sites().size() == 202, "unimplemented pool weights remain present");

            // The Treant checks build the habitat one piece at a time: leaves four blocks up, then
            // a log three blocks west, then stone at head height (which must fail) before that
            // block is set back to air.
            require(!MagicianEncounters.microhabitat(level, base, "fog_treant"), "Treant cannot spawn without canopy");
            put(level, blocks, base.above(4), Blocks.OAK_LEAVES);
            require(!MagicianEncounters.microhabitat(level, base, "fog_treant"), "canopy without nearby trunk still fails");
            put(level, blocks, base.west(3), Blocks.OAK_LOG);
            require(MagicianEncounters.microhabitat(level, base, "fog_treant"), "three-block space, canopy and trunk accepted");
            put(level, blocks, base.above(2), Blocks.STONE);
            require(!MagicianEncounters.microhabitat(level, base, "fog_treant"), "Treant needs full3block headroom");
            put(level, blocks, base.above(2), Blocks.AIR);
            BlockPos pantherAt = base.east(20);
            require(MagicianEncounters.microhabitat(level, pantherAt, "dark_pattern_panther"), "Panther accepts a three-block approach without demanding a flat arena");
            // Stone two blocks out on each of the four sides blocks every approach lane; the next
            // loop turns them back into air.
            for (BlockPos at : List.of(pantherAt.east(2), pantherAt.west(2), pantherAt.north(2), pantherAt.south(2))) put(level, blocks, at, Blocks.STONE);
            require(!MagicianEncounters.microhabitat(level, pantherAt, "dark_pattern_panther"), "Panther rejects four blocked lanes");
            for (BlockPos at : List.of(pantherAt.east(2), pantherAt.west(2), pantherAt.north(2), pantherAt.south(2))) put(level, blocks, at, Blocks.AIR);

            // Spawned with the EVENT reason and added to actors before configure, so the finally
            // block discards it even if a later step throws.
            Mob tree = (Mob) MobContent.FOG_TREANT.get().create(level, EntitySpawnReason.EVENT);
            require(tree != null, "Treant registered type available"); actors.add(tree);
            tree.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0);
            MagicianEncounters.configure(tree, level, base, "fog_treant", p.getUUID(), 1, "reagent_raiz_verdadeira_de_treant_do_nevoeiro");
            require(level.addFreshEntity(tree), "Treant enters event lifecycle");
            require(MagicianEncounters.isSpecimen(tree) && tree.isNoAi() && tree.getHealth() == 40 && tree.getAttributeValue(Attributes.ARMOR) == 3, "Treant40HP3armor customAI");
            // The encounter is configured at the original time. At original+59 no windup is set;
            // one tick later, at original+60, windup_end must equal original+88, 28 ticks ahead.
            long now = original + 59; clock(time, now, level); CompoundTag tag = tree.getPersistentData();
            require(tag.getLongOr("lotm_windup_end", 0L) == 0L, "three-second nonaggro grace");
            clock(time, ++now, level); require(tag.getLongOr("lotm_windup_end", 0L) == now + 28, "Treant28tick telegraph");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
            // Breaks the announced root one block below, three blocks east of base, with an iron
            // axe; the check expects lane 1 to be recorded and a second cut in the same windup to
            // be refused.
            require(MagicianEncounters.cutRoot(p, tree, base.east(3).below()), "physical announced root can be cut with vanilla axe");
            require(tag.getIntOr("lotm_cut_lane", -1) == 1, "center lane specifically opens");
            require(!MagicianEncounters.cutRoot(p, tree, base.east(3).below()), "same attack cannot cut extra lanes");
            // At original+87 no recovery may exist yet. At original+88 the attack resolves on the
            // cut lane, so the player's health is unchanged and recovery runs until original+152
            // (88 + 64).
            float health = p.getHealth(); clock(time, now + 27, level); require(tag.getLongOr("lotm_recovery_until", 0L) == 0L, "no attack before full telegraph"); now += 28; clock(time, now, level);
            require(p.getHealth() == health, "cut root lane prevents the actual attack damage"); require(tag.getLongOr("lotm_recovery_until", 0L) == now + 64, "Treant recovery3.2seconds");
            // A second contain in the same recovery window must leave the step count at 1.
            MagicianEncounters.contain(p, tree); require(tag.getIntOr("lotm_contain_steps", 0) == 1, "first recovery containment"); MagicianEncounters.contain(p, tree); require(tag.getIntOr("lotm_contain_steps", 0) == 1, "same recovery is not repeatable");
            // Each loop jumps 120 ticks so a new telegraph starts (window equals the step number).
            // The player's health and damage cooldowns are reset first, then 28 ticks later the
            // uncut lane must deal damage before containment advances once.
            for (int step = 2; step <= 3; step++) { now += 120; p.setInvulnerableTime(0); p.damageCooldownTime = 0; p.setHealth(20); clock(time, now, level); require(tag.getLongOr("lotm_window", 0L) == step, "distinct telegraph required per containment"); now += 28; clock(time, now, level); require(p.getHealth() < 20, "uncut lane causes actual health loss"); MagicianEncounters.contain(p, tree); require(tag.getIntOr("lotm_contain_steps", 0) == step, "recovery containment advances once"); }
            // After the third step the Treant is marked contained, but no receipt exists yet,
            // because extraction is a separate timed step.
            require(tag.getBooleanOr("lotm_contained", false) && WorldService.receipt(level, "specimen:" + tree.getUUID()) == null, "third recovery contains without material");
            // Shears start a sap extraction, which this Treant's root expedition must refuse on
            // the next tick.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS)); MagicianEncounters.contain(p, tree);
            clock(time, ++now, level); require(WorldService.receipt(level, "specimen:" + tree.getUUID()) == null, "root expedition rejects sap selection");
            // The second probe is moved two blocks east of base with an axe; its contain attempt
            // must not take over ownership, then it is parked far away again.
            other.snapTo(base.getX() + 2.5, base.getY(), base.getZ() + .5, 0, 0); other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE)); MagicianEncounters.contain(other, tree);
            require(tag.getStringOr("lotm_contain_owner", "").equals(p.getUUID().toString()), "other player cannot take containment ownership");
            other.snapTo(base.getX() + 31.5, base.getY(), base.getZ() + 9.5, 0, 0);
            // The permission hook returns false for exactly one tick after the contain and is
            // restored right after, so only that tick is vetoed.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE)); MagicianEncounters.contain(p, tree); WorldService.setUsePermission((ignored, ignoredPos) -> false);
            clock(time, ++now, level); WorldService.setUsePermission((ignored, ignoredPos) -> true);
            require(WorldService.receipt(level, "specimen:" + tree.getUUID()) == null, "claim veto cancels extraction");
            // A fresh contain restarts the timer: after 59 ticks there is no receipt, and on tick
            // 60 one root is recorded for the owner.
            MagicianEncounters.contain(p, tree); for (int tick = 0; tick < 59; tick++) clock(time, ++now, level);
            require(WorldService.receipt(level, "specimen:" + tree.getUUID()) == null, "59ticks is not three seconds"); clock(time, ++now, level);
            var rootReceipt = WorldService.receipt(level, "specimen:" + tree.getUUID());
            require(rootReceipt != null && rootReceipt.item().equals("reagent_raiz_verdadeira_de_treant_do_nevoeiro") && rootReceipt.count() == 1 && rootReceipt.owner().equals(p.getUUID().toString()), "one selected root with stable specimen receipt");
            // A second extraction with shears on the same specimen must leave the recorded receipt
            // unchanged.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS)); MagicianEncounters.contain(p, tree);
            for (int tick = 0; tick < 60; tick++) clock(time, ++now, level);
            require(rootReceipt.equals(WorldService.receipt(level, "specimen:" + tree.getUUID())), "same Treant cannot yield second sap output");
            tree.discard();

            // The Panther runs on the same clock; its habitat was checked earlier at pantherAt.
            Mob panther = (Mob) MobContent.DARK_PATTERN_PANTHER.get().create(level, EntitySpawnReason.EVENT);
            require(panther != null, "Panther registered type available"); actors.add(panther);
            panther.snapTo(pantherAt.getX() + .5, pantherAt.getY(), pantherAt.getZ() + .5, 0, 0);
            MagicianEncounters.configure(panther, level, pantherAt, "dark_pattern_panther", p.getUUID(), 1, "reagent_fluido_espinhal_de_pantera_negra_de_padrao_escuro");
            require(level.addFreshEntity(panther), "Panther enters lifecycle");
            require(panther.getHealth() == 32 && panther.getAttributeValue(Attributes.ARMOR) == 1, "Panther32HP1armor");
            // The player stands four blocks east of the Panther; the second probe is moved to the
            // far west corner of the floor.
            p.snapTo(pantherAt.getX() + 4.5, pantherAt.getY(), pantherAt.getZ() + .5, 0, 0); other.snapTo(base.getX() - 9.5, base.getY(), base.getZ() + 9.5, 0, 0);
            now += 60; clock(time, now, level); CompoundTag pt = panther.getPersistentData();
            // With now as T after the 60-tick grace, windup_end is T+24. At T+23 no attack is set;
            // at T+24 attack_end becomes T+48.
            require(pt.getLongOr("lotm_windup_end", 0L) == now + 24, "Panther24tick crouch telegraph"); clock(time, now + 23, level); require(pt.getLongOr("lotm_attack_end", 0L) == 0, "jump not before telegraph"); now += 24; clock(time, now, level); require(pt.getLongOr("lotm_attack_end", 0L) == now + 24, "burst duration bounded");
            // The player steps three blocks south during the leap, so at T+48 the leap misses;
            // exposure with recovery until T+112 is then expected.
            p.snapTo(pantherAt.getX() + .5, pantherAt.getY(), pantherAt.getZ() + 3.5, 0, 0); clock(time, now + 24, level); now += 24;
            require(pt.getBooleanOr("lotm_exposed", false) && pt.getLongOr("lotm_recovery_until", 0L) == now + 64, "missed leap exposes flank"); MagicianEncounters.contain(p, panther); require(pt.getIntOr("lotm_contain_steps", 0) == 1, "missed leap permits containment");
            // Each later step: jump 120 ticks, let the 24-tick crouch pass, sidestep during the
            // 24-tick leap, then contain. Three such misses reach step 3.
            for (int step = 2; step <= 3; step++) { p.snapTo(pantherAt.getX() + 4.5, pantherAt.getY(), pantherAt.getZ() + .5, 0, 0); now += 120; clock(time, now, level); now += 24; clock(time, now, level); p.snapTo(pantherAt.getX() + .5, pantherAt.getY(), pantherAt.getZ() + 3.5, 0, 0); now += 24; clock(time, now, level); MagicianEncounters.contain(p, panther); require(pt.getIntOr("lotm_contain_steps", 0) == step, "three distinct missed leaps"); }
            // Emptying the main hand right after contain, and before the tick, tests that losing
            // the tool ends the extraction.
            MagicianEncounters.contain(p, panther); p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); clock(time, ++now, level);
            require(WorldService.receipt(level, "specimen:" + panther.getUUID()) == null, "tool loss cancels Panther extraction");
            // With shears, 60 ticked clock steps produce exactly one fluid receipt.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS)); MagicianEncounters.contain(p, panther); for (int tick = 0; tick < 60; tick++) clock(time, ++now, level);
            var fluid = WorldService.receipt(level, "specimen:" + panther.getUUID());
            require(fluid != null && fluid.item().equals("reagent_fluido_espinhal_de_pantera_negra_de_padrao_escuro") && fluid.count() == 1, "Panther3recoveries plusmanual3s yields one fluid");
            panther.discard();

            // The squid is not set up through configure; its encounter tags are written straight
            // into persistent data before it is added.
            Squid squid = (Squid) MobContent.LAVOS.get().create(level, EntitySpawnReason.EVENT);
            require(squid != null, "Lavos registered type available"); actors.add(squid);
            squid.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0); CompoundTag st = squid.getPersistentData();
            st.putBoolean("lotm_lavos", true); st.putBoolean("lotm_drop_contract", true); st.putString("lotm_expedition_owner", p.getUUID().toString()); st.putLong("lotm_spawn", now); st.putLong("lotm_origin", base.asLong());
            require(level.addFreshEntity(squid), "Lavos registered"); p.snapTo(base.getX() + 2.5, base.getY(), base.getZ() + .5, 0, 0);
            // The ink deadline is set 100 ticks ahead, and the clock jumps to the same tick; the
            // player's health, effects and damage cooldowns are reset so any ink hit would show.
            now += 100; st.putLong("lotm_ink_finish", now); p.setHealth(20); p.removeAllEffects(); p.setInvulnerableTime(0); p.damageCooldownTime = 0;
            // A 3 by 3 stone wall one block east of base stands between the squid (x+0.5) and the
            // player (x+2.5); the next loop removes it.
            for (int z = -1; z <= 1; z++) for (int y = 0; y <= 2; y++) put(level, blocks, base.offset(1, y, z), Blocks.STONE);
            time.setGameTime(now); WorldService.tickLavos(level);
            require(p.getHealth() == 20 && !p.hasEffect(MobEffects.BLINDNESS), "Lavos cannot ink through a solid wall");
            for (int z = -1; z <= 1; z++) for (int y = 0; y <= 2; y++) put(level, blocks, base.offset(1, y, z), Blocks.AIR);
            // With use permission denied for this tick, the ink must neither damage nor blind the
            // owner.
            WorldService.setUsePermission((ignored, ignoredPos) -> false); time.setGameTime(++now); WorldService.tickLavos(level);
            require(p.getHealth() == 20 && !p.hasEffect(MobEffects.BLINDNESS), "protected Lavos encounter cannot damage or blind"); WorldService.setUsePermission((ignored, ignoredPos) -> true);
            other.snapTo(base.getX() - 1.5, base.getY(), base.getZ() + .5, 0, 0); other.setHealth(20); other.removeAllEffects();
            // The ink deadline is reset to the current tick, the control tag is cleared and
            // tickCount is moved ahead before ticking. The assertions below expect ink to reach
            // the owner and skip the bystander one block west.
            st.putLong("lotm_ink_finish", now); p.getPersistentData().remove("lotm_ecology_control_until"); p.tickCount += 400; time.setGameTime(++now); WorldService.tickLavos(level);
            require(p.getHealth() < 20 && p.hasEffect(MobEffects.BLINDNESS), "uncovered expedition owner receives confirmed ink damage and bounded blindness");
            require(other.getHealth() == 20 && !other.hasEffect(MobEffects.BLINDNESS), "reserved squid never hits or controls a bystander");
            p.removeAllEffects(); p.setHealth(20); other.snapTo(base.getX() + 31.5, base.getY(), base.getZ() + 9.5, 0, 0);
            // Each phase sets the window and a recovery deadline directly, then calls contain
            // twice; the second call must not move the step count.
            for (int phase = 1; phase <= 3; phase++) { st.putLong("lotm_window", phase); st.putLong("lotm_recovery_until", now + 70); WorldService.contain(p, squid); require(st.getIntOr("lotm_contain_steps", 0) == phase, "Lavos distinct containment phase"); WorldService.contain(p, squid); require(st.getIntOr("lotm_contain_steps", 0) == phase, "Lavos phase cannot duplicate"); }
            // Cancelling the pending extraction and containing again restarts the timer from zero
            // for the distance test.
            require(st.getBooleanOr("lotm_contained", false) && WorldService.receipt(level, "specimen:" + squid.getUUID()) == null, "Lavos third window no longer instant-rewards"); SpecimenExtraction.cancel(squid.getUUID()); WorldService.contain(p, squid);
            // Moving the owner to 8.5 blocks from base, instead of 2.5, interrupts the extraction
            // on the next tick; the owner is then moved back and a new extraction is started.
            p.snapTo(base.getX() + 8.5, base.getY(), base.getZ() + .5, 0, 0); time.setGameTime(++now); WorldService.tickLavos(level);
            require(WorldService.receipt(level, "specimen:" + squid.getUUID()) == null, "Lavos distance interruption preserves source"); p.snapTo(base.getX() + 2.5, base.getY(), base.getZ() + .5, 0, 0); WorldService.contain(p, squid);
            // As with the Treant, 59 ticks leave no receipt and the 60th records one blood.
            for (int tick = 0; tick < 59; tick++) { time.setGameTime(++now); WorldService.tickLavos(level); }
            require(WorldService.receipt(level, "specimen:" + squid.getUUID()) == null, "Lavos59ticks no reward");
            time.setGameTime(++now); WorldService.tickLavos(level); var blood = WorldService.receipt(level, "specimen:" + squid.getUUID());
            require(blood != null && blood.item().equals("reagent_sangue_de_lula_lavos") && blood.count() == 1, "Lavos60active ticks one blood receipt"); WorldService.contain(p, squid); require(blood.equals(WorldService.receipt(level, "specimen:" + squid.getUUID())), "Lavos replay cannot duplicate");
            return checks;
        } finally {
            // Runs even when a check throws: the permission hook is reset to allow, all tracked
            // creatures are discarded, and both probes are removed from the level.
            WorldService.setUsePermission((ignored, ignoredPos) -> true); for (Entity e : actors) e.discard(); level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED); level.removePlayerImmediately(other, Entity.RemovalReason.DISCARDED);
            // Writes back every recorded original state, including positions changed several
            // times.
            for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) level.setBlock(e.getKey(), e.getValue(), 3);
            // The clock is reset last, after any tick-driven cleanup, to the game time read before
            // the test.
            time.setGameTime(original);
        }
    }
}
