/*
 * Runs an in-server smoke fixture for aimed abilities and throws on the first failed assertion. It
 * clears a box of blocks near a fixed high position, adds a fake player and a skeleton target
 * eight blocks along +Z, then sorts every projectile, explosive projectile, chain and beam
 * definition into one of three groups: checked for binding migration, checked for rejection as
 * unavailable, or cast for real with the expectation that it lands. Then it runs a set of
 * scenarios with one bolt ability (walls, protected cells, a moving caster, a bystander, free aim,
 * the shared missile) and checks bounds on projectile style samples. Ticking is manual: `acquire`
 * resets and binds, `cast` starts the channel, and `step` advances the clock and the four power
 * systems. The `finally` block puts back blocks, permission, game time and per-player state.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.presentation.ProjectileStyles;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.server.FoolAbilities;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.sun.SunPowers;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class AimSmoke {
    /**
     * Counts every assertion evaluated, passing or not; `run` resets it and returns the total, and
     * it is written to the report.
     */
    private static int checks;
    /**
     * Ids of abilities that landed after the camera turned away, reset on each run and reported as
     * `turnedCameraCasts`.
     */
    private static final List<String> CASTS = new ArrayList<>();

    /**
     * The counter goes up before the test, so a failing assertion is counted too; the exception
     * aborts `run` and still lets its `finally` cleanup run.
     */
    private static void check(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("Aim fixture: " + why);
    }

    /**
     * `cast` is always preceded by this call, so the ability reads its aim from a view that points
     * at `point`.
     */
    private static void aim(ServerPlayer player, Vec3 point) {
        player.lookAt(EntityAnchorArgument.Anchor.EYES, point);
    }

    /**
     * Yaw 180 faces negative Z, away from the target at positive Z, and pitch -40 tilts the view
     * upward, so a hit afterwards cannot come from the current view direction.
     */
    private static void turn(ServerPlayer player) {
        player.setYRot(180.0F);
        player.setXRot(-40.0F);
    }

    /**
     * Wipes the player's state in all four power systems so no channel or cooldown carries over,
     * then grants an admin state at the ability's own sequence. The second check requires slot 0
     * to hold `id` unchanged, which means `id` must already be the canonical form; a migrated id
     * would fail here.
     */
    private static void acquire(ServerPlayer player, String id) {
        RevampRuntime.clear(player);
        ExpansionPowers.clear(player.getUUID());
        FoolAbilities.clear(player.getUUID());
        SunPowers.clear(player.getUUID());
        var sequence = Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(id).sequenceId());
        CharacterState state = CharacterState.adminSequence(sequence.pathwayId(), sequence.level());
        check(state.bind(0, 0, id).allowed(), "bind " + id);
        check(state.bindings().getFirst().equals(id), "fixture uses current canonical skill " + id);
        PlayerService.save(player, state);
        player.getInventory().clearContent();
        player.removeAllEffects();
        player.setOnGround(true);
        OccultService.save(player, new OccultState());
    }

    /**
     * Goes through the same `PlayerService.action` entry point that a network "cast" for slot 0
     * uses, and requires a channel to have started.
     */
    private static void cast(ServerPlayer player, String id) {
        PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
        check(PlayerService.channeling(player), "real accepted channel " + id);
    }

    /**
     * Each tick advances both the world game time and the player's `tickCount` by one, then ticks
     * the four systems in a fixed order; no level tick runs here, so only these systems move
     * anything.
     */
    private static void step(ServerLevelData clock, ServerPlayer player, int ticks) {
        for (int n = 0; n < ticks; n++) {
            clock.setGameTime(clock.getGameTime() + 1L);
            player.tickCount++;
            RevampRuntime.tick(player);
            FoolAbilities.tick(player);
            ExpansionPowers.tick(player);
            SunPowers.tick(player);
        }
    }

    /**
     * Refuses to run unless the JVM system property `lotm.smoke` is `true`, because the fixture
     * rewrites world blocks and game time.
     */
    public static int run(MinecraftServer server) throws Exception {
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture only");
        checks = 0;
        CASTS.clear();
        ServerLevel level = server.overworld();
        // The box spans offsets -4..4 in x, -1..3 in y and -4..30 in z: 9 × 5 × 35 = 1575
        // positions, with the y-1 layer turned to stone and everything above it to air.
        BlockPos base = new BlockPos(2528, 280, 2528);
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Kept so that the `finally` block can rewind the world clock after all the artificial
        // time jumps.
        long previous = level.getGameTime();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmAim"));
        player.setPermanentlyInvulnerable(false);
        player.setGameMode(GameType.SURVIVAL);
        player.connection.markClientLoaded();
        // Try-with-resources closes the area before the `finally` block runs, so cleanup runs
        // after the area is closed.
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            for (BlockPos place : BlockPos.betweenClosed(base.offset(-4, -1, -4), base.offset(4, 3, 30))) {
                BlockPos at = place.immutable();
                // Only the `BlockState` of each position is saved, so a position holding a block
                // entity is refused rather than losing its contents.
                check(level.getBlockEntity(at) == null, "fixture avoids containers");
                blocks.put(at, level.getBlockState(at));
                // Flag 2 sends the change to clients without neighbour updates. Original states go
                // into `blocks` in visiting order, and restoration uses that order.
                level.setBlock(at, (at.getY() < base.getY()
                        ? Blocks.STONE
                        : Blocks.AIR).defaultBlockState(), 2);
            }
            player.snapTo(Vec3.atBottomCenterOf(base));
            level.addNewPlayer(player);
            // With no AI the skeleton stays where it is put. Max health 200 leaves room for
            // damage, and every real-cast check reads any health below 200 as a hit.
            Skeleton enemy = EntityTypes.SKELETON.create(level, EntitySpawnReason.EVENT);
            enemy.setNoAi(true);
            enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
            enemy.snapTo(Vec3.atBottomCenterOf(base.offset(0, 0, 8)));
            level.addFreshEntity(enemy);
            actors.add(enemy);
            area.ensureVisible();
            Set<PowerDefinitions.Mechanic> kinds = Set.of(
                    PowerDefinitions.Mechanic.PROJECTILE,
                    PowerDefinitions.Mechanic.EXPLOSIVE_PROJECTILE,
                    PowerDefinitions.Mechanic.CHAIN,
                    PowerDefinitions.Mechanic.BEAM
            );
            LinkedHashMap<String, String> migrated = new LinkedHashMap<>();
            LinkedHashMap<String, String> passiveReplacements = new LinkedHashMap<>();
            ArrayList<String> unavailable = new ArrayList<>();
            // Definitions take three routes: the id resolves to a different canonical id that is
            // not retired (migration), the id is deferred or retired (unavailable), or the ability
            // is cast for real.
            for (PowerDefinitions.Definition known : PowerDefinitions.all().values()) {
                if (!kinds.contains(known.mechanic())) continue;
                var origin = Catalog.INSTANCE.sequence(
                        Catalog.INSTANCE.ability(known.id()).sequenceId()
                );
                CharacterState state = CharacterState.adminSequence(origin.pathwayId(), origin.level());
                // The canonical id is resolved against an admin state at the definition's own
                // sequence and level.
                String canonical = RevampModules.canonical(state, known.id());
                if (!canonical.equals(known.id()) && !RevampModules.retired(known.id())) {
                    // A canonical target that cannot be bound must be an acquired module whose
                    // kind is "passiva", and neither the old id nor the canonical one may be
                    // bound.
                    if (!PowerDefinitions.bindable(canonical)) {
                        RevampModules.Definition replacement = RevampModules.get(canonical);
                        check(replacement != null && replacement.design().kind().equals("passiva") && RevampModules.acquired(state, canonical), "old projectile resolves to acquired passive " + known.id());
                        check(!state.bind(0, 0, known.id()).allowed() && !state.bind(0, 0, canonical).allowed(), "passive replacement cannot become an active projectile " + known.id());
                        passiveReplacements.put(known.id(), canonical);
                        continue;
                    }
                    // Binding the old id is accepted but stores the canonical id in slot 0, so the
                    // old projectile cannot be kept on the hotbar.
                    check(state.bind(0, 0, known.id()).allowed(), "old projectile binding migrates " + known.id());
                    check(state.bindings().getFirst().equals(canonical), "old projectile cannot bypass replacement " + known.id());
                    migrated.put(known.id(), canonical);
                    continue;
                }
                // Simulates a stale save by writing the raw id into `bindings[0]` of the
                // serialized state. Loading at the current revision must clear the slot; with
                // `revampRevision` forced to 0 the slot survives until `migrateRevamp` clears it.
                if (RevampModules.deferred(known.id()) || RevampModules.retired(known.id())) {
                    check(!state.bind(0, 0, known.id()).allowed(), "unavailable legacy projectile cannot be bound " + known.id());
                    JsonObject persisted = JsonParser.parseString(state.toJson()).getAsJsonObject();
                    persisted.getAsJsonArray("bindings").set(0, new JsonPrimitive(known.id()));
                    CharacterState recovered = CharacterState.fromJson(persisted.toString());
                    check(recovered.bindings().getFirst().isEmpty(), "known unavailable persisted slot removed safely " + known.id());
                    JsonObject old = persisted.deepCopy();
                    old.addProperty("revampRevision", 0);
                    CharacterState historical = CharacterState.fromJson(old.toString());
                    check(historical.bindings().getFirst().equals(known.id()), "old revision remains intact until migration backup " + known.id());
                    historical.migrateRevamp();
                    check(historical.bindings().getFirst().isEmpty(), "backed-up legacy migration clears unavailable slot " + known.id());
                    RevampRuntime.clear(player);
                    ExpansionPowers.clear(player.getUUID());
                    PlayerService.save(player, recovered);
                    // Before each cast in this fixture, the clock jumps 500 ticks ahead, so casts
                    // are always 500 ticks apart in game time.
                    clock.setGameTime(clock.getGameTime() + 500L);
                    double spirituality = recovered.spirituality();
                    float health = enemy.getHealth();
                    PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
                    step(clock, player, 80);
                    // After 80 ticks there must be no channel, and spirituality and enemy health
                    // must match the values read before the cast exactly.
                    check(!PlayerService.channeling(player)
                            && PlayerService.state(player).spirituality() == spirituality
                            && enemy.getHealth() == health, "stale unavailable hotbar cannot spend or deal damage " + known.id());
                    unavailable.add(known.id());
                    continue;
                }
                acquire(player, known.id());
                // Each definition's materials are put into the freshly cleared inventory before
                // the cast.
                for (PowerDefinitions.Material material : known.materials()) {
                    player.getInventory().add(
                            new ItemStack(LotmMod.item(material.id()), material.count())
                    );
                }
                player.setItemInHand(InteractionHand.OFF_HAND,
                        new ItemStack(Items.SNOWBALL));
                clock.setGameTime(clock.getGameTime() + 500L);
                // Resets positions, health, invulnerability time, damage cooldown and effects, so
                // that a drop below 200 can only come from this cast.
                player.snapTo(Vec3.atBottomCenterOf(base));
                enemy.snapTo(Vec3.atBottomCenterOf(base.offset(0, 0, 8)));
                enemy.setHealth(200.0F);
                enemy.setInvulnerableTime(0);
                enemy.damageCooldownTime = 0;
                enemy.removeAllEffects();
                aim(player, enemy.getEyePosition());
                cast(player, known.id());
                turn(player);
                double step = 0.25;
                // The target moves 0.25 blocks along x after the launch, so the hit cannot depend
                // on the target staying exactly at the aimed point.
                enemy.snapTo(enemy.position().add(step, 0.0, 0.0));
                area.ensureVisible();
                step(clock, player, 100);
                check(enemy.getHealth() < 200.0F, "locked launch after turn and target step " + known.id());
                CASTS.add(known.id());
                // Beams need no entry in `ProjectileStyles`; every other mechanic must have an
                // explicit silhouette.
                if (known.mechanic() != PowerDefinitions.Mechanic.BEAM) {
                    check(ProjectileStyles.all().containsKey(known.id()), "explicit silhouette " + known.id());
                }
            }
            // With a hanged_man sequence 7 state, the needle id must resolve to a different,
            // non-deferred canonical id that can be bound and that survives a JSON round trip
            // unchanged.
            CharacterState shadow = CharacterState.adminSequence("hanged_man", 7);
            String needle = "hanged_man_9_r2_agulha_espiritual";
            String blade = RevampModules.canonical(shadow, needle);
            check(!blade.equals(needle) && !RevampModules.deferred(blade) && shadow.bind(0, 0, needle).allowed(), "deferred needle resolves when S7 replacement is actually acquired");
            check(CharacterState.fromJson(shadow.toJson()).bindings().getFirst().equals(blade), "acquired deferred replacement persists exactly");
            // Abilities with these ids are cast without a materials setup, after a 0.1-block
            // target shift and 80 ticks of stepping.
            for (String legacy : List.of("revamp_fool_ar", "revamp_paragon_estrelas", "revamp_abyss_chama", "revamp_chained_geada")) {
                acquire(player, legacy);
                clock.setGameTime(clock.getGameTime() + 500L);
                player.snapTo(Vec3.atBottomCenterOf(base));
                enemy.snapTo(Vec3.atBottomCenterOf(base.offset(0, 0, 8)));
                enemy.setHealth(200.0F);
                enemy.setInvulnerableTime(0);
                enemy.damageCooldownTime = 0;
                enemy.removeAllEffects();
                aim(player, enemy.getEyePosition());
                cast(player, legacy);
                turn(player);
                enemy.snapTo(enemy.position().add(0.1, 0.0, 0.0));
                area.ensureVisible();
                step(clock, player, 80);
                check(enemy.getHealth() < 200.0F, "current projectile lands after camera turn " + legacy);
                CASTS.add(legacy);
            }

            String bolt = "revamp_paragon_estrelas";
            acquire(player, bolt);
            clock.setGameTime(clock.getGameTime() + 500L);
            enemy.setHealth(200.0F);
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            enemy.snapTo(Vec3.atBottomCenterOf(base.offset(0, 0, 8)));
            aim(player, enemy.getEyePosition());
            cast(player, bolt);
            turn(player);
            // A three-block stone column at z+4 sits on the straight line from the caster to the
            // target, which stands at z+8.
            for (int y = 0; y < 3; y++) {
                level.setBlock(base.offset(0, y, 4), Blocks.STONE.defaultBlockState(), 2);
            }
            step(clock, player, 70);
            check(enemy.getHealth() == 200.0F, "new wall intercepts selected target shot");
            for (int y = 0; y < 3; y++) {
                level.setBlock(base.offset(0, y, 4), Blocks.AIR.defaultBlockState(), 2);
            }
            // Enemy health is not reset here; it is still 200 because the previous check confirmed
            // that exact value.
            acquire(player, bolt);
            clock.setGameTime(clock.getGameTime() + 500L);
            aim(player, enemy.getEyePosition());
            cast(player, bolt);
            turn(player);
            // Use permission is denied for any position whose z equals base z+4, the row halfway
            // to the target; it is reset to allow everything right after.
            WorldService.setUsePermission((actor, place) -> place.getZ() != base.getZ() + 4);
            step(clock, player, 70);
            check(enemy.getHealth() == 200.0F, "protected flight cell blocks shot");
            WorldService.setUsePermission((actor, place) -> true);
            acquire(player, bolt);
            clock.setGameTime(clock.getGameTime() + 500L);
            player.snapTo(Vec3.atBottomCenterOf(base));
            enemy.setHealth(200.0F);
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            aim(player, enemy.getEyePosition());
            cast(player, bolt);
            step(clock, player, 20);
            // After 20 ticks of flight the caster moves to x+4. The wall at (2, y, 4) lies on the
            // line from that new spot (4,0,0) to the target (0,0,8), but not on the missile's path
            // along x=0.
            player.snapTo(Vec3.atBottomCenterOf(base.offset(4, 0, 0)));
            turn(player);
            for (int y = 0; y < 3; y++) {
                level.setBlock(base.offset(2, y, 4), Blocks.STONE.defaultBlockState(), 2);
            }
            step(clock, player, 25);
            check(enemy.getHealth() < 200.0F, "released missile is independent of caster current sight line");

            for (int y = 0; y < 3; y++) {
                level.setBlock(base.offset(2, y, 4), Blocks.AIR.defaultBlockState(), 2);
            }

            player.snapTo(Vec3.atBottomCenterOf(base));
            enemy.setHealth(200.0F);
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            // The villager stands at z+4, directly between caster and target; both must be
            // unharmed after the shot.
            Villager friend = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
            friend.setNoAi(true);
            friend.snapTo(Vec3.atBottomCenterOf(base.offset(0, 0, 4)));
            level.addFreshEntity(friend);
            actors.add(friend);
            area.ensureVisible();
            acquire(player, bolt);
            clock.setGameTime(clock.getGameTime() + 500L);
            aim(player, enemy.getEyePosition());
            cast(player, bolt);
            turn(player);
            step(clock, player, 70);
            check(friend.getHealth() == friend.getMaxHealth() && enemy.getHealth() == 200.0F, "friendly body intercepts without friendly damage");
            friend.discard();

            acquire(player, bolt);
            clock.setGameTime(clock.getGameTime() + 500L);
            // Aims at a point 5 blocks along x and 20 along z from the eyes, with no target
            // selected; the channel must still end within 80 ticks.
            aim(player, player.getEyePosition().add(5.0, 0.0, 20.0));
            cast(player, bolt);
            turn(player);
            step(clock, player, 80);
            check(!PlayerService.channeling(player), "free-aim projectile completes without a target or sustained gaze");

            acquire(player, bolt);
            // A one-element array lets the lambda passed to `launch` count hits, since a captured
            // local must be effectively final.
            int[] hits = {0};
            aim(player, enemy.getEyePosition());
            CastAim held = CastAim.capture(player, 16.0);
            check(SpellBolts.launch(player, bolt, held, 16.0, 1.25, target -> hits[0]++), "bounded shared missile launches");
            turn(player);
            // The same protected row at z+4 applies to the directly launched shared missile, which
            // must report zero hits in 50 ticks.
            WorldService.setUsePermission((actor, place) -> place.getZ() != base.getZ() + 4);
            step(clock, player, 50);
            check(hits[0] == 0, "shared missile respects protected travel cells");
            WorldService.setUsePermission((actor, place) -> true);

            for (var style : ProjectileStyles.all().entrySet()) {
                // Each style is sampled from the origin to a head at (0,2,0) at time 12, at full
                // and at reduced detail; the count must be 2..11 at full detail and 2..3 when
                // reduced.
                for (boolean reduced : new boolean[]{false, true}) {
                    var points = ProjectileStyles.samples(
                            style.getKey(), new ActionVisual.Point(0.0, 0.0, 0.0),
                            new ActionVisual.Point(0.0, 2.0, 0.0), 12L, reduced
                    );
                    check(points.size() <= (reduced ? 3 : 11) && points.size() > 1, "bounded vertical silhouette " + style.getValue());
                    for (ActionVisual.Point point : points) {
                        // A squared distance below 4 keeps every sample within 2 blocks of the
                        // head.
                        check(point.distanceSquared(new ActionVisual.Point(0.0, 2.0, 0.0)) < 4.0, "finite local projectile head");
                    }
                }
            }
            Path report = Path.of("build-reports/0796/aim-server.json");
            Files.createDirectories(report.getParent());
            // `Map.of` accepts these nine pairs but defines no iteration order, so key order in
            // the JSON may differ between runs.
            Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                    "status", "PASS",
                    "checks", checks,
                    "turnedCameraCasts", CASTS,
                    "migratedProjectileBindings", migrated,
                    "passiveProjectileReplacements", passiveReplacements,
                    "unavailableLegacyBindingsRejected", unavailable,
                    "explicitStyles", ProjectileStyles.all().size(),
                    "sharedBoltProtection", true,
                    "clientOpened", false)));
            return checks;
        } finally {
            RevampRuntime.clear(player);
            WorldService.setUsePermission((actor, place) -> true);
            ExpansionPowers.clear(player.getUUID());
            FoolAbilities.clear(player.getUUID());
            SunPowers.clear(player.getUUID());
            for (Entity actor : actors) actor.discard();
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            for (Map.Entry<BlockPos, BlockState> row : blocks.entrySet()) {
                level.setBlock(row.getKey(), row.getValue(), 2);
            }
            clock.setGameTime(previous);
        }
    }

    /**
     * The private constructor means the class holds only static members and cannot be
     * instantiated.
     */
    private AimSmoke() {
    }
}
