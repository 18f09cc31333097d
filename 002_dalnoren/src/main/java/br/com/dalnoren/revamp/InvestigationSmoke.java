/*
 * Runs a scripted server-side check of the four investigation modules against real world state,
 * driving them with a fake player, a zombie and a villager. It saves and then clears a
 * stone-floored box of air around a fixed position. Abilities are triggered through PlayerService
 * actions, and game time is advanced by hand through ticks. Every assertion goes through ck, which
 * counts it and throws on the first failure, so run either returns the number of checks made or
 * aborts. The finally block restores the saved blocks, game time, difficulty, the use-permission
 * hook and the spawned entities whatever the outcome.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class InvestigationSmoke {
    /**
     * Reset to zero at the start of each run and incremented by every ck call, including those
     * made through near. Its final value is both the return value and the report's count.
     */
    private static int checks;

    /**
     * The check is counted before it is tested, so a failing check is included in the count. The
     * exception message adds the fixed prefix to the reason so the failing step can be identified.
     */
    private static void ck(boolean yes, String why) {
        checks++;
        if (!yes) throw new IllegalStateException("investigation_fixture: " + why);
    }

    /**
     * Uses an absolute tolerance of 0.035. For example, 1.97 against 2.0 passes (difference 0.03)
     * but 1.96 fails. The actual and expected values are appended to the reason.
     */
    private static void near(double a, double b, String why) {
        ck(Math.abs(a - b) < 0.035, why + " actual=" + a + " expected=" + b);
    }

    /**
     * The random UUID gives each run a fresh identity. Survival mode and removing permanent
     * invulnerability let damage and guards act on it as on a real player, and its connection is
     * marked client-loaded.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "DetectiveProbe"));
            setGameMode(GameType.SURVIVAL);
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }
    }

    /**
     * Restores full health and clears both post-hit immunity counters, so the next hurtServer call
     * applies its full amount instead of being reduced or ignored by the invulnerability window.
     */
    private static void fresh(LivingEntity entity) {
        entity.setHealth(entity.getMaxHealth());
        entity.setInvulnerableTime(0);
        entity.damageCooldownTime = 0;
    }

    /**
     * Binds the ability with both leading arguments zero and fails the run if the bind is refused.
     * It saves afterwards so later PlayerService.state lookups see the binding.
     */
    private static void bind(Probe probe, String id) {
        CharacterState state = PlayerService.state(probe);
        ck(state.bind(0, 0, id).allowed(), "bind " + id);
        PlayerService.save(probe, state);
    }

    private static void cast(Probe probe) {
        PlayerService.action(probe, new LotmNetwork.Action("cast", "", 0));
    }

    private static void aux(Probe probe) {
        PlayerService.action(probe, new LotmNetwork.Action("magician_aux", "", 0));
    }

    private static void aim(Probe probe, Vec3 at) {
        probe.lookAt(EntityAnchorArgument.Anchor.EYES, at);
    }

    /**
     * Only the game clock, the probe's tickCount and RevampRuntime.tick advance. The level itself
     * is never ticked, so entities stay exactly where the script puts them.
     */
    private static void ticks(ServerLevelData clock, int n, Probe probe) {
        for (int i = 0; i < n; i++) {
            clock.setGameTime(clock.getGameTime() + 1L);
            probe.tickCount++;
            RevampRuntime.tick(probe);
        }
    }

    /**
     * Shift is released again so that later cast calls arrive unshifted.
     */
    private static void choose(Probe probe) {
        probe.setShiftKeyDown(true);
        cast(probe);
        probe.setShiftKeyDown(false);
    }

    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean is true only when the system property is set to "true". Without it
        // the method throws before touching the world.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        long before = clock.getGameTime();
        Difficulty difficulty = level.getDifficulty();
        BlockPos base = new BlockPos(13056, 288, -13056);
        Vec3 at = Vec3.atBottomCenterOf(base);
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        Probe probe = new Probe(level);
        // Closing the loaded area is left to try-with-resources. area.ensureVisible is called
        // again after every placement or move of an entity.
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            server.setDifficulty(Difficulty.NORMAL, true);
            WorldService.setUsePermission((who, pos) -> true);
            // The box spans -12..12 horizontally and -1..4 vertically around base, which is
            // 25*25*6 = 3750 cells. The lowest layer becomes a stone floor and the five layers
            // above become air. Flag 2 sends the change to clients without neighbour updates.
            for (BlockPos cell : BlockPos.betweenClosed(
                    base.offset(-12, -1, -12), base.offset(12, 4, 12))) {
                // betweenClosed reuses one mutable position, so each key is copied before it is
                // stored in the map; otherwise every entry would share the same object.
                BlockPos pos = cell.immutable();
                // The chunk is loaded before its original state is read and saved.
                level.getChunkAt(pos);
                saved.put(pos, level.getBlockState(pos));
                level.setBlock(pos, pos.getY() < base.getY()
                        ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
            }
            probe.snapTo(at.x, at.y, at.z, 0, 0);
            probe.setOnGround(true);
            level.addNewPlayer(probe);
            // The probe starts with a blank occult state and an admin character at white_tower
            // sequence 7. Its zero armour makes the damage figures checked later exact.
            OccultService.save(probe, new OccultState());
            PlayerService.save(probe, CharacterState.adminSequence("white_tower", 7));
            probe.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
            fresh(probe);
            area.ensureVisible();

            // Each module must unlock at exactly its defined sequence, not at sequence + 1, and
            // never on the fool path.
            ck(InvestigationArts.ids().size() == 4, "four independent modules");
            for (String id : InvestigationArts.ids()) {
                RevampModules.Definition definition = RevampModules.get(id);
                ck(RevampModules.acquired(CharacterState.adminSequence(
                        "white_tower", definition.sequence()), id), "unlock " + id);
                ck(!RevampModules.acquired(CharacterState.adminSequence(
                        "white_tower", definition.sequence() + 1), id), "no early unlock " + id);
                ck(!RevampModules.acquired(CharacterState.adminSequence(
                        "fool", 5), id), "no wrong path " + id);
            }

            // With AI off, the zombie stays where it is snapped. The iron sword it holds is the
            // weapon that is later recorded as a pattern and then disarmed.
            Zombie z = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            ck(z != null, "native observed mob");
            z.setNoAi(true);
            z.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
            z.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            z.snapTo(at.x, at.y, at.z + 4.0, 0, 0);
            level.addFreshEntity(z);
            actors.add(z);
            area.ensureVisible();

            // An empty deduction must leave spirituality unchanged. Evidence and investigation
            // state are then cleared so that only facts from this run count.
            bind(probe, "revamp_white_tower_deducao");
            double sp = PlayerService.state(probe).spirituality();
            cast(probe);
            near(PlayerService.state(probe).spirituality(), sp, "empty deduction free");
            probe.getPersistentData().remove("lotm_field_evidence");
            InvestigationArts.clear(probe);
            while (clock.getGameTime() % 10L != 9L) ticks(clock, 1, probe);
            ticks(clock, 1, probe);
            FieldEvidence evidence = FieldEvidence.load(probe);
            ck(evidence.facts.stream().anyMatch(f -> f.kind().equals("step")
                    && f.actor().equals(z.getUUID())), "native visible mob creates actual footstep");
            // Moving the zombie one block east and ticking ten more reaches the next multiple of
            // ten. Exactly two position facts must remain.
            z.setPos(z.position().add(1.0, 0.0, 0.0));
            area.ensureVisible();
            ticks(clock, 10, probe);
            evidence = FieldEvidence.load(probe);
            ck(evidence.facts.size() == 2, "only two observed positions retained");
            // The shifted cast, shifted aux and shifted cast calls prepare the deduction, and the
            // plain cast then evaluates it. The result must begin with supported:0:.
            choose(probe);
            probe.setShiftKeyDown(true);
            aux(probe);
            probe.setShiftKeyDown(false);
            choose(probe);
            cast(probe);
            evidence = FieldEvidence.load(probe);
            ck(evidence.result.startsWith("supported:0:"),
                    "two actual same-actor positions support trail");
            // A repeated cast on the same pair must not add to the tested list, and the whole
            // mundane chain must cost no spirituality.
            int tested = evidence.tested.size();
            cast(probe);
            ck(FieldEvidence.load(probe).tested.size() == tested, "same pair no repeated proof");
            near(PlayerService.state(probe).spirituality(), sp, "mundane chain no SP");

            aux(probe);
            cast(probe);
            ck(FieldEvidence.load(probe).result.startsWith("supported:1:"),
                    "observed same held material supports hypothesis");

            // The first break event is posted while the cobblestone is still in place, so no break
            // fact may appear. The second is followed by a real removal and must record the
            // original material.
            BlockPos stone = base.east(2);
            level.setBlock(stone, Blocks.COBBLESTONE.defaultBlockState(), 2);
            NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, stone, level.getBlockState(stone), probe));
            ticks(clock, 1, probe);
            ck(FieldEvidence.load(probe).facts.stream().noneMatch(f -> f.kind().equals("break")),
                    "attempt without changed block not evidence");
            NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, stone, level.getBlockState(stone), probe));
            level.setBlock(stone, Blocks.AIR.defaultBlockState(), 2);
            ticks(clock, 1, probe);
            ck(FieldEvidence.load(probe).facts.stream().anyMatch(f -> f.kind().equals("break")
                    && f.material().equals("minecraft:cobblestone")),
                    "successful native block change records real original material");

            // The click event alone is not enough here. The lever's POWERED state is also set by
            // hand before the tick that must record a mechanism fact.
            BlockPos lever = base.west(2);
            level.setBlock(lever, Blocks.LEVER.defaultBlockState(), 2);
            PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(
                    probe, InteractionHand.MAIN_HAND, lever,
                    new BlockHitResult(Vec3.atCenterOf(lever), Direction.UP, lever, false));
            NeoForge.EVENT_BUS.post(click);
            level.setBlock(lever, level.getBlockState(lever).setValue(LeverBlock.POWERED, true), 2);
            ticks(clock, 1, probe);
            ck(FieldEvidence.load(probe).facts.stream().anyMatch(f -> f.kind().equals("mechanism")),
                    "only real changed mechanism records action");

            bind(probe, "revamp_white_tower_forense");
            // The aim point is base.south(3)'s bottom centre lowered by 0.005, so it lies just
            // inside the floor stone rather than on its top face.
            aim(probe, Vec3.atBottomCenterOf(base.south(3)).add(0.0, -0.005, 0.0));
            int facts = FieldEvidence.load(probe).facts.size();
            cast(probe);
            ck(InvestigationArts.busy(probe), "scene preparation starts");
            // Turning to yaw 90 and moving 0.2 blocks while preparing must still let the
            // examination finish within 60 ticks. It must leave exactly 200 ticks of cooldown, no
            // new facts and unchanged spirituality.
            probe.setYRot(90.0F);
            probe.setPos(at.add(0.2, 0.0, 0.0));
            ticks(clock, 60, probe);
            ck(!InvestigationArts.busy(probe),
                    "moving and turning permit physical scene examination");
            ck(PlayerService.state(probe).cooldownRemaining("revamp_white_tower_forense",
                    clock.getGameTime()) == 200L, "forensic recovery after real scene");
            ck(FieldEvidence.load(probe).facts.size() == facts, "forensic scan invents no evidence");
            near(PlayerService.state(probe).spirituality(), sp, "physical scene exam free");

            Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            ck(villager != null, "native merchant");
            villager.setNoAi(true);
            villager.snapTo(at.x, at.y, at.z + 2.0, 0, 0);
            // The only offer is 2 cobblestone for bread, with 8 maximum uses, 1 experience and a
            // 0.05 price multiplier. The cobblestone matches the material recorded by the break
            // above.
            villager.getOffers().clear();
            villager.getOffers().add(new MerchantOffer(new ItemCost(Items.COBBLESTONE, 2),
                    new ItemStack(Items.BREAD), 8, 1, 0.05F));
            level.addFreshEntity(villager);
            actors.add(villager);
            area.ensureVisible();

            // Presenting the held cobblestone must yield a merchant: result ending in :1:0. The
            // stack must stay at 1 and the offer at 0 uses, so nothing is traded or copied.
            bind(probe, "revamp_white_tower_debate");
            probe.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COBBLESTONE));
            aim(probe, villager.getEyePosition());
            cast(probe);
            evidence = FieldEvidence.load(probe);
            ck(evidence.result.startsWith("merchant:") && evidence.result.endsWith(":1:0"),
                    "actual merchant stock answered from matching physical proof");
            ck(probe.getMainHandItem().getCount() == 1
                    && villager.getOffers().getFirst().getUses() == 0,
                    "presentation neither trades nor duplicates material");
            int presented = evidence.presented.size();
            // A repeat presentation to the same villager adds no response, and neither does a
            // diamond, which no recorded fact witnessed. The villager is then moved ten blocks
            // away on both axes.
            cast(probe);
            ck(FieldEvidence.load(probe).presented.size() == presented, "one response per NPC and proof");
            probe.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND));
            cast(probe);
            ck(FieldEvidence.load(probe).presented.size() == presented, "unwitnessed sample gets no response");
            villager.snapTo(at.x + 10.0, at.y, at.z + 10.0, 0, 0);

            bind(probe, "revamp_white_tower_tecnica");
            probe.snapTo(at.x, at.y, at.z, 0, 0);
            z.snapTo(at.x, at.y, at.z + 2.0, 0, 0);
            probe.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            area.ensureVisible();
            fresh(probe);
            // A real mob attack of 2 must record a strike fact attributed to the zombie.
            probe.hurtServer(level, level.damageSources().mobAttack(z), 2.0F);
            ck(FieldEvidence.load(probe).facts.stream().anyMatch(f -> f.kind().equals("strike")
                    && f.actor().equals(z.getUUID())), "real damage records weapon pattern");
            fresh(probe);
            aim(probe, z.getEyePosition());
            sp = PlayerService.state(probe).spirituality();
            cast(probe);
            near(PlayerService.state(probe).spirituality(), sp, "manual preparation free");
            double hp = probe.getHealth();
            // After the free manual preparation, a 6-damage attack must cost only 2 HP (4 blocked)
            // and exactly 3.8 spirituality. It must also remove the zombie's sword, leaving a
            // single one-item sword entity within 3 blocks.
            probe.hurtServer(level, level.damageSources().mobAttack(z), 6.0F);
            near(hp - probe.getHealth(), 2.0, "native matching guard blocks four HP");
            near(PlayerService.state(probe).spirituality(), sp - 3.8, "SP spent only on actual opportunity");
            ck(z.getMainHandItem().isEmpty(), "real mob weapon removed");
            List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, z.getBoundingBox().inflate(3.0),
                    drop -> drop.getItem().is(Items.IRON_SWORD));
            ck(drops.size() == 1 && drops.getFirst().getItem().getCount() == 1,
                    "one conserved physical weapon dropped");
            // The dropped swords are tracked so the finally block discards them too.
            actors.addAll(drops);
            // Casting again and taking another hit during recovery must leave the zombie
            // empty-handed and exactly one sword on the ground.
            cast(probe);
            fresh(probe);
            probe.hurtServer(level, level.damageSources().mobAttack(z), 6.0F);
            ck(z.getMainHandItem().isEmpty() && level.getEntitiesOfClass(ItemEntity.class,
                    z.getBoundingBox().inflate(3.0), drop -> drop.getItem().is(Items.IRON_SWORD)).size() == 1,
                    "recovery cannot disarm twice");

            // After 161 ticks the zombie is given an axe and lands a 1-damage hit. aux then
            // switches the preparation, so a 5-damage attack must cost only 1 HP.
            ticks(clock, 161, probe);
            z.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
            fresh(probe);
            probe.hurtServer(level, level.damageSources().mobAttack(z), 1.0F);
            fresh(probe);
            aux(probe);
            aim(probe, z.getEyePosition());
            cast(probe);
            hp = probe.getHealth();
            probe.hurtServer(level, level.damageSources().mobAttack(z), 5.0F);
            near(hp - probe.getHealth(), 1.0, "exposed-strike guard uses native matching attack");

            // fresh(z) clears the zombie's immunity before each strike. The first 2-damage player
            // strike must deal 4, while the second deals its plain 2.
            fresh(z);
            hp = z.getHealth();
            z.hurtServer(level, level.damageSources().playerAttack(probe), 2.0F);
            near(hp - z.getHealth(), 4.0, "one exposed native melee strike gains two HP");
            fresh(z);
            hp = z.getHealth();
            z.hurtServer(level, level.damageSources().playerAttack(probe), 2.0F);
            near(hp - z.getHealth(), 2.0, "second strike has no free repeat bonus");
            // After another 161 ticks, an indirect magic hit replaces the melee hit as the most
            // recent damage. The guard is then prepared, and turning to yaw 180 before the attack
            // must let the full 3 damage through at no spirituality cost.
            ticks(clock, 161, probe);
            fresh(probe);
            probe.hurtServer(level, level.damageSources().indirectMagic(z, z), 1.0F);
            fresh(probe);
            aim(probe, z.getEyePosition());
            double priorSP = PlayerService.state(probe).spirituality();
            cast(probe);
            probe.setYRot(180.0F);
            double beforeFlank = probe.getHealth();
            probe.hurtServer(level, level.damageSources().mobAttack(z), 3.0F);
            near(beforeFlank - probe.getHealth(), 3.0, "flanking defeats a prepared physical guard");
            near(PlayerService.state(probe).spirituality(), priorSP, "failed flank defense costs no SP");
            probe.setYRot(0.0F);

            // The serialized evidence must read back with the same fact count. Setting the first
            // fact's x to Integer.MAX_VALUE must make read throw IllegalArgumentException; any
            // other exception escapes and fails the run.
            String raw = FieldEvidence.load(probe).write();
            ck(FieldEvidence.read(raw).facts.size()
                    == FieldEvidence.load(probe).facts.size(), "evidence bounded serialization roundtrip");
            JsonObject bad = JsonParser.parseString(raw).getAsJsonObject();
            bad.getAsJsonArray("facts").get(0).getAsJsonObject()
                    .addProperty("x", Integer.MAX_VALUE);
            boolean rejected = false;
            try {
                FieldEvidence.read(bad.toString());
            } catch (IllegalArgumentException expected) {
                rejected = true;
            }
            ck(rejected, "malformed evidence rejected");

            // After 1201 more ticks, no strike, break or mechanism fact may remain, and the
            // snapshot may hold at most 48 facts.
            ticks(clock, 1201, probe);
            ck(FieldEvidence.load(probe).facts.stream().noneMatch(f -> f.kind().equals("strike")
                    || f.kind().equals("break") || f.kind().equals("mechanism")),
                    "old facts actually decay");
            JsonObject snapshot = new JsonObject();
            InvestigationArts.snapshot(probe, snapshot);
            ck(snapshot.getAsJsonObject("investigation")
                    .getAsJsonArray("facts").size() <= 48, "snapshot bounded");

            // While the use-permission hook denies everything, a cast must cost no spirituality.
            // The hook is restored immediately afterwards.
            WorldService.setUsePermission((who, pos) -> false);
            bind(probe, "revamp_white_tower_tecnica");
            sp = PlayerService.state(probe).spirituality();
            cast(probe);
            near(PlayerService.state(probe).spirituality(), sp, "claims deny unpaid");
            WorldService.setUsePermission((who, pos) -> true);

            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("modulesExercised", 4);
            report.addProperty("actualWitnessedEventsOnly", true);
            report.addProperty("boundedLocalRetentionAndNativeMerchantStock", true);
            report.addProperty("physicalGuardAndSingleItemDisarm", true);
            report.addProperty("clientOpened", false);
            // The relative path resolves against the server's working directory, and any missing
            // parent folders are created first.
            Path out = Path.of("build-reports/0460/investigation-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // The hook is reset and runtime state cleared before the probe is removed. Blocks are
            // restored in the order they were saved, and game time is set back so the
            // hand-advanced ticks do not persist.
            WorldService.setUsePermission((who, pos) -> true);
            RevampRuntime.clear(probe);
            level.removePlayerImmediately(probe, Entity.RemovalReason.DISCARDED);
            for (Entity actor : actors) actor.discard();
            for (Map.Entry<BlockPos, BlockState> entry : saved.entrySet()) {
                level.setBlock(entry.getKey(), entry.getValue(), 2);
            }
            clock.setGameTime(before);
            server.setDifficulty(difficulty, true);
        }
    }

    /**
     * Static entry point only; no instances are created.
     */
    private InvestigationSmoke() {}
}
