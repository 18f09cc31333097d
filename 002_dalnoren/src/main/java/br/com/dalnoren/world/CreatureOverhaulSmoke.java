/*
 * Runs a server-side smoke test that throws on the first failed check and otherwise returns the
 * number of checks passed. It paints a stone-floored air box far from spawn and puts a survival
 * fake player in it. In that box it drives real hits on a remodeled hunter and every enemy kind,
 * puts a hunter and a wraith to sleep through the player's cast path, kills three species for
 * loot, and harvests each renewable source node once. A JSON report is written on success. The
 * finally block restores game rules, difficulty, expansion anchors, every painted block and the
 * clock, whether the run passed or threw.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SignaturePowers;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.presentation.IngredientAcquisition;
import br.com.dalnoren.server.ExplorationJournal;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.enemy.EnemyContent;
import br.com.dalnoren.world.enemy.EnemyEncounters;
import br.com.dalnoren.world.enemy.EnemyKind;
import br.com.dalnoren.world.enemy.VeilEnemy;
import br.com.dalnoren.world.expansion.ExpansionContent;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;
import br.com.dalnoren.world.expansion.ExpansionCreatures;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;
import br.com.dalnoren.world.expansion.ExpansionState;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Server smoke test for creature reactions, dream control, specimen loot and renewable sources in an isolated fixture. */
public final class CreatureOverhaulSmoke {
    /**
     * Counts every check evaluated so far; it is static, so run resets it to zero before each
     * pass.
     */
    private static int checks;
    /**
     * Increments the counter before testing, so the count includes the failing check; a failure
     * aborts the whole run through the exception.
     */
    private static void check(boolean ok, String message) { checks++; if (!ok) throw new IllegalStateException("Creature overhaul: " + message); }

    /**
     * Lets one mob take several hurtServer calls in the same tick: clearing invulnerability time
     * and the damage cooldown keeps a later hit from being ignored as a repeat, and full health
     * keeps a 12-point hit from killing it.
     */
    private static void resetHurt(Mob actor) {
        actor.setInvulnerableTime(0);
        actor.damageCooldownTime = 0;
        actor.setHealth(actor.getMaxHealth());
    }

    /**
     * Sums stack sizes over the whole inventory, so split stacks of the same mod item still add
     * up.
     */
    private static int count(FakePlayer p, String id) {
        int n = 0;
        for (ItemStack stack : p.getInventory()) if (stack.is(LotmMod.item(id))) n += stack.getCount();
        return n;
    }

    /**
     * Forces a creature into the start of an attack: phase IDLE, spawn stamp 100 ticks in the
     * past, next attack due now, and no stored last tick. A single tick with the player as target
     * must then move it to TELEGRAPH, or the run fails here.
     */
    private static void warning(ServerLevel level, Mob actor, FakePlayer player, long now) {
        CompoundTag t = actor.getPersistentData();
        t.putString("lotm_phase", "IDLE");
        t.putLong("lotm_spawn", now - 100L);
        t.putLong("lotm_next", now);
        t.remove("lotm_last_tick");
        actor.setTarget(player);
        ExpansionCreatures.tick(level, actor);
        check(t.getStringOr("lotm_phase", "").equals("TELEGRAPH"), "native windup begins");
    }

    /**
     * Tests run in a fixed order: hit reactions, then enemy staggers, dream control, specimen
     * loot, disabled loot, and source gathering. Each stage discards its own mobs, and later
     * stages rely on the clock value earlier ones leave in now.
     */
    public static int run(MinecraftServer server) throws Exception {
        // Refuses to touch the world unless the JVM was started with the lotm.smoke system
        // property set to true.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated fixture only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Work starts 100 ticks after the real game time; the finally block puts back the original
        // value.
        long original = level.getGameTime(), now = original + 100L;
        boolean drops = level.getGameRules().get(GameRules.MOB_DROPS);
        Difficulty priorDifficulty = level.getDifficulty();
        // The anchor map is copied, so mobs configured during the run cannot alter the snapshot
        // the finally block restores.
        var priorAnchors = new HashMap<>(ExpansionState.get(level).anchors);
        BlockPos at = new BlockPos(9408, 280, 9408);
        var restored = new LinkedHashMap<BlockPos, BlockState>();
        var actors = new ArrayList<Mob>();
        FakePlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmCreature018"));
        // Survival mode without permanent invulnerability means the later health comparison can
        // really detect damage.
        p.setPermanentlyInvulnerable(false); p.setGameMode(GameType.SURVIVAL); p.connection.markClientLoaded();
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, at)) {
            // Covers 12 x 12 columns, 6 blocks tall: 864 positions, with stone at y = -1 and air
            // above. Each original state is recorded before overwrite. Flag 2 sends the change to
            // clients without neighbour updates.
            for (int x = -3; x <= 8; x++) for (int z = -4; z <= 7; z++) for (int y = -1; y <= 4; y++) {
                BlockPos pos = at.offset(x, y, z);
                // Aborts if any position holds a block entity, because only block states are
                // recorded and put back.
                level.getChunk(pos); check(level.getBlockEntity(pos) == null, "fixture preserves block entities");
                restored.put(pos, level.getBlockState(pos)); level.setBlock(pos, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            }
            loaded.ensureVisible(); level.addNewPlayer(p);
            // Every position is usable, mobs drop loot, and difficulty is NORMAL for the whole
            // run; the finally block resets all three.
            WorldService.setUsePermission((who, where) -> true); server.setDifficulty(Difficulty.NORMAL, true); level.getGameRules().set(GameRules.MOB_DROPS, true, server);
            p.snapTo(at.getX() + 3.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            Mob actor = ((EntityType<? extends Mob>) ExpansionCreatureContent.SPECIES.get("thousand_face_hunter").get()).create(level, EntitySpawnReason.EVENT);
            // Configured with an empty output, so this hunter exercises reactions only, not
            // specimen loot.
            actors.add(actor); actor.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f); ExpansionCreatures.configure(actor, level, at, null, "");
            check(level.addFreshEntity(actor), "registered remodeled hunter");

            // Each heavy-hit trial starts one tick later with a freshly forced windup.
            clock.setGameTime(now += 1L); warning(level, actor, p, now);
            boolean noAi = actor.isNoAi();
            // A 2-point melee hit must leave visual phase 1 in place.
            resetHurt(actor); check(actor.hurtServer(level, level.damageSources().playerAttack(p), 2f), "actual light hit accepted");
            check(((ExpansionCreatureContent.SpecimenActor) actor).visualPhase() == 1, "light hit does not cancel windup");
            // A 12-point melee hit must move it to phase 3.
            resetHurt(actor); check(actor.hurtServer(level, level.damageSources().playerAttack(p), 12f), "actual heavy hit accepted");
            check(((ExpansionCreatureContent.SpecimenActor) actor).visualPhase() == 3, "heavy melee opens synchronized recovery");
            check(actor.isNoAi() == noAi, "stagger does not change AI ownership");
            // The stagger deadline is stored in persistent data at 240 ticks past the hit.
            // Example: hit at tick T gives T + 240, so the retry at T + 80 is still inside it.
            check(actor.getPersistentData().getLongOr("lotm_stagger_until", 0L) == now + 240L, "per-target cooldown is durable");
            clock.setGameTime(now += 80L); warning(level, actor, p, now); resetHurt(actor); actor.hurtServer(level, level.damageSources().playerAttack(p), 12f);
            check(((ExpansionCreatureContent.SpecimenActor) actor).visualPhase() == 1, "cooldown prevents chained stuns");
            // At T + 321 the cooldown is over. Skill damage from PowerDamage must still leave
            // phase 1, so only melee can cause the stagger.
            clock.setGameTime(now += 241L); warning(level, actor, p, now); resetHurt(actor); PowerDamage.hurt(p, "sun_5_luz_da_santidade", actor, 12f);
            check(((ExpansionCreatureContent.SpecimenActor) actor).visualPhase() == 1, "scripted skill damage cannot forge melee interruption");
            // Marks the actor as skill-controlled; a heavy melee hit must then keep phase 1.
            resetHurt(actor); actor.getPersistentData().putBoolean("lotm_skill_controlled", true); actor.hurtServer(level, level.damageSources().playerAttack(p), 12f);
            check(((ExpansionCreatureContent.SpecimenActor) actor).visualPhase() == 1, "controlled actor preserves its controller");
            // The flag is removed first so that only the denied permission can block this hit.
            actor.getPersistentData().remove("lotm_skill_controlled"); resetHurt(actor); WorldService.setUsePermission((who, where) -> false); actor.hurtServer(level, level.damageSources().playerAttack(p), 12f);
            check(((ExpansionCreatureContent.SpecimenActor) actor).visualPhase() == 1, "protection blocks reaction"); WorldService.setUsePermission((who, where) -> true);
            // After one more tick, with no blocker left, a heavy hit must again reach phase 3.
            clock.setGameTime(now += 1L); warning(level, actor, p, now); resetHurt(actor); actor.hurtServer(level, level.damageSources().playerAttack(p), 12f);
            check(((ExpansionCreatureContent.SpecimenActor) actor).visualPhase() == 3, "interruption returns after cooldown");
            actor.discard();

            for (EnemyKind kind : EnemyKind.values()) {
                VeilEnemy enemy = ((EntityType<? extends VeilEnemy>) EnemyContent.ENEMIES.get(kind.id).get()).create(level, EntitySpawnReason.EVENT);
                // Each kind is forced into phase 1 and takes 20 damage. Every kind except
                // RELIQUARY_GUARDIAN must end in phase 3; the guardian must stay in phase 1.
                actors.add(enemy); enemy.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f); check(level.addFreshEntity(enemy), "native enemy exists"); enemy.phase(1, now); resetHurt(enemy); enemy.hurtServer(level, level.damageSources().playerAttack(p), 20f);
                check(enemy.phase() == (kind == EnemyKind.RELIQUARY_GUARDIAN ? 1 : 3), "enemy stagger or guardian stability " + kind.id); enemy.discard();
            }

            Mob sleeper = ((EntityType<? extends Mob>) ExpansionCreatureContent.SPECIES.get("thousand_face_hunter").get()).create(level, EntitySpawnReason.EVENT);
            // The sleeper is forced into a windup, and the wraith is put in phase 1, so the dream
            // must cancel prepared attacks.
            actors.add(sleeper); sleeper.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f); ExpansionCreatures.configure(sleeper, level, at, null, ""); level.addFreshEntity(sleeper); clock.setGameTime(now += 1L); warning(level, sleeper, p, now);
            VeilEnemy wraith = ((EntityType<? extends VeilEnemy>) EnemyContent.ENEMIES.get("mirror_wraith").get()).create(level, EntitySpawnReason.EVENT);
            actors.add(wraith); wraith.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f); level.addFreshEntity(wraith); wraith.setTarget(p); wraith.phase(1, now);
            // Builds a visionary_5 character at epoch 5 with 100 spirituality. The history lists
            // visionary_9 down to visionary_5, five entries, oldest first.
            var json = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
            json.addProperty("sequenceId", "visionary_5"); json.addProperty("epoch", 5); json.addProperty("spirituality", 100);
            var history = new JsonArray(); for (int i = 9; i >= 5; i--) history.add("visionary_" + i); json.add("history", history);
            // Binding the dream skill to slot (0, 0) lets the "cast" action with index 0 reach it.
            CharacterState state = CharacterState.fromJson(json.toString()); check(state.bind(0, 0, "visionary_5_r2_pesadelo_dirigido").allowed(), "dream hotbar binding");
            PlayerService.save(p, state); p.lookAt(EntityAnchorArgument.Anchor.EYES, sleeper.getEyePosition()); loaded.ensureVisible();
            // Both creatures must lie within 6 blocks of the player's box, which the targeting
            // queries rely on.
            check(level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(6)).contains(sleeper) && level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(6)).contains(wraith), "native queries expose both test creatures");
            // The failure message records target, life, invulnerability, alliance, tags and
            // permission to show which condition rejected the candidate.
            check(SkillTargets.auraEnemy(p, sleeper), "fauna candidate: target=" + (sleeper.getTarget() == p) + ", alive=" + sleeper.isAlive() + ", invulnerable=" + sleeper.isInvulnerable() + ", allied=" + sleeper.isAlliedTo(p) + ", tags=" + sleeper.entityTags() + ", allowed=" + WorldService.mayUse(p, sleeper.blockPosition()));
            check(SkillTargets.auraEnemy(p, wraith), "wraith candidate: target=" + (wraith.getTarget() == p) + ", alive=" + wraith.isAlive() + ", invulnerable=" + wraith.isInvulnerable() + ", allied=" + wraith.isAlliedTo(p) + ", tags=" + wraith.entityTags() + ", allowed=" + WorldService.mayUse(p, wraith.blockPosition()));
            // The cast must only start preparing; busy is true until the deadline.
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 0)); check(SignaturePowers.busy(p.getUUID()), "actual dream preparation");
            // Twenty ticks of advancing the clock and ticking the player must finish the
            // preparation.
            for (int i = 0; i < 20; i++) { clock.setGameTime(now += 1L); SignaturePowers.tick(p); }
            check(!SignaturePowers.busy(p.getUUID()), "dream resolves at its actual deadline");
            check(SignaturePowers.suppressesMobCombat(sleeper), "custom fauna receives actual dream lease"); check(SignaturePowers.suppressesMobCombat(wraith), "veil enemy receives actual dream lease");
            float hp = p.getHealth(); Vec3 asleepAt = sleeper.position();
            // For 35 ticks both creatures are ticked while asleep. Player health must not change,
            // and the sleeper must stay within squared distance 0.001, about 0.03 blocks.
            for (int i = 0; i < 35; i++) { clock.setGameTime(now += 1L); SignaturePowers.tick(p); ExpansionCreatures.tick(level, sleeper); EnemyEncounters.tick(level, wraith); check(p.getHealth() == hp && sleeper.position().distanceToSqr(asleepAt) < 0.001d, "sleep prevents hidden manual attack or pounce"); }
            check(((ExpansionCreatureContent.SpecimenActor) sleeper).visualPhase() != 1 && ((ExpansionCreatureContent.SpecimenActor) sleeper).visualPhase() != 2 && wraith.phase() == 0, "control clears previously prepared attacks");
            // One point of generic damage must end the sleeper's lease while the untouched wraith
            // stays asleep.
            resetHurt(sleeper); sleeper.hurtServer(level, level.damageSources().generic(), 1f);
            check(!SignaturePowers.suppressesMobCombat(sleeper) && SignaturePowers.suppressesMobCombat(wraith), "actual damage wakes only the damaged sleeper");
            // Resets the player's state so the dream binding does not carry into the loot stage.
            check(sleeper.isNoAi() && !wraith.isNoAi(), "native AI flags survive control"); SignaturePowers.clear(p.getUUID()); PlayerService.save(p, CharacterState.newState()); sleeper.discard(); wraith.discard();

            // A Looting III sword is used so the check can confirm the reward stays at exactly one
            // material.
            ItemStack sword = new ItemStack(Items.DIAMOND_SWORD); sword.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LOOTING), 3); p.setItemInHand(InteractionHand.MAIN_HAND, sword);
            for (String id : List.of("fire_bird", "spirit_contract_bird", "thousand_face_hunter")) {
                ExpansionCreatureCatalog.Species s = ExpansionCreatureCatalog.INSTANCE.species(id); Mob mob = ((EntityType<? extends Mob>) ExpansionCreatureContent.SPECIES.get(id).get()).create(level, EntitySpawnReason.EVENT);
                actors.add(mob); mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f); ExpansionCreatures.configure(mob, level, at, null, s.outputs().getFirst()); check(level.addFreshEntity(mob), "remodeled specimen has native registration " + id);
                // 999 damage kills the mob through normal damage handling, so the normal drop path
                // runs.
                int before = count(p, s.outputs().getFirst()); check(mob.hurtServer(level, level.damageSources().playerAttack(p), 999f), "real native kill " + id);
                check(count(p, s.outputs().getFirst()) == before + 1, "Looting III gives exactly one material " + id);
                check(ExplorationJournal.state(p).entries().stream().anyMatch(entry -> entry.id().equals("lotm:" + id) && entry.kills() == 1 && entry.drops().contains("lotm:" + s.outputs().getFirst())), "receipt material enters discovered mob notes " + id);
                // Replays the drops event with an empty drop list; the material count must stay at
                // before + 1.
                ExpansionCreatures.drops(new LivingDropsEvent(mob, level.damageSources().playerAttack(p), new ArrayList<>(), false)); check(count(p, s.outputs().getFirst()) == before + 1, "repeated loot callback cannot duplicate " + id);
                mob.discard();
            }

            ExpansionCreatureCatalog.Species s = ExpansionCreatureCatalog.INSTANCE.species("fire_bird"); Mob disabled = ((EntityType<? extends Mob>) ExpansionCreatureContent.SPECIES.get(s.id()).get()).create(level, EntitySpawnReason.EVENT);
            actors.add(disabled); disabled.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f); ExpansionCreatures.configure(disabled, level, at, null, ""); level.addFreshEntity(disabled); int before = count(p, s.outputs().getFirst());
            // With mob drops off, the event must give nothing and must not set lotm_spent. The
            // rule is switched back on immediately afterwards.
            level.getGameRules().set(GameRules.MOB_DROPS, false, server); ExpansionCreatures.drops(new LivingDropsEvent(disabled, level.damageSources().playerAttack(p), new ArrayList<>(), false)); check(count(p, s.outputs().getFirst()) == before && !disabled.getPersistentData().getBooleanOr("lotm_spent", false), "disabled mob loot cannot consume specimen or reward"); level.getGameRules().set(GameRules.MOB_DROPS, true, server); disabled.discard();

            int nodes = 0; BlockPos sourcePos = at.offset(1, 0, 2); p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            for (ExpansionWorldCatalog.Source source : ExpansionWorldCatalog.INSTANCE.sources()) {
                check(IngredientAcquisition.lines(source.ingredientId()).size() == 2, "source facts for every obtainable custom material " + source.ingredientId());
                // Each source must have exactly two acquisition lines; sources that are not nodes
                // stop here. Minerals are hit with a wooden pickaxe, and others with an empty
                // hand.
                if (!source.node()) continue; nodes++; p.getInventory().clearContent(); p.setItemInHand(InteractionHand.MAIN_HAND, source.kind().equals("mineral") ? new ItemStack(Items.WOODEN_PICKAXE) : ItemStack.EMPTY);
                // Expansion nodes use their own block registry; others use the WorldContent source
                // enum whose ingredient matches, and the run aborts if none matches.
                Block block = source.expansionNode() ? ExpansionContent.SOURCES.get(source.ingredientId()).get() : WorldContent.SOURCES.get(Arrays.stream(WorldContent.Source.values()).filter(s0 -> s0.ingredient.equals(source.ingredientId())).findFirst().orElseThrow()).get();
                // Only an ExpansionSourceEntity or a ResourceEntity is expected at the node, and
                // either one is set to its natural state before harvest.
                level.setBlock(sourcePos, block.defaultBlockState(), 3); BlockEntity node = level.getBlockEntity(sourcePos); if (node instanceof ExpansionSourceEntity n) n.initializeNatural(); else ((ResourceEntity) node).initializeNatural();
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(sourcePos), Direction.UP, sourcePos, false);
                p.gameMode.useItemOn(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND, hit); check(count(p, source.ingredientId()) == 1, "native simple gathering for each source " + source.ingredientId());
                // The block must survive the right-click. A second click on the now-immature node
                // must not add a second item.
                check(level.getBlockState(sourcePos).is(block), "right-click keeps renewable source"); p.gameMode.useItemOn(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND, hit); check(count(p, source.ingredientId()) == 1, "immature source cannot duplicate");
                // The block entity is removed before the block is cleared, so the next source
                // starts on empty air.
                level.removeBlockEntity(sourcePos); level.setBlock(sourcePos, Blocks.AIR.defaultBlockState(), 3);
            }
            // The node count must match exactly. An id from another namespace must get no
            // acquisition lines.
            check(nodes == 114, "all renewable nodes exercised"); check(IngredientAcquisition.lines("othermod:reagent_girassol_de_cristal").isEmpty(), "another mod does not receive LotM metadata");
            // The path is relative to the server's working directory, and missing parent folders
            // are created.
            Path report = Path.of("../../build-reports/0180/creature-overhaul-server.json"); Files.createDirectories(report.getParent());
            Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("status", "PASS", "checks", checks, "nativeRemodeledSpecies", 3, "nativeQuickHarvestSources", nodes, "materialFacts", 198, "clientOpened", false, "connectedMultiplayer", false)));
            return checks;
        } finally {
            // Cleanup runs on success and failure alike, in reverse of setup.
            SignaturePowers.clear(p.getUUID()); WorldService.setUsePermission((who, where) -> true); level.getGameRules().set(GameRules.MOB_DROPS, drops, server); server.setDifficulty(priorDifficulty, true);
            // Every created mob is discarded again, including ones already discarded.
            for (Mob mob : actors) if (mob != null) mob.discard(); level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            // Anchors are cleared and refilled in place from the snapshot, then marked dirty so
            // the restored map is saved.
            ExpansionState expansion = ExpansionState.get(level); expansion.anchors.clear(); expansion.anchors.putAll(priorAnchors); expansion.setDirty();
            // Each painted position loses any block entity a source node left behind, then gets
            // its recorded state back with flag 3.
            for (var row : restored.entrySet()) { level.removeBlockEntity(row.getKey()); level.setBlock(row.getKey(), row.getValue(), 3); }
            clock.setGameTime(original);
        }
    }

    private CreatureOverhaulSmoke() { }
}
