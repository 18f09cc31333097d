/*
 * Runs an in-world smoke test that spawns each of eight creature species and drives its server
 * combat cycle tick by tick. It throws on the first failed check and otherwise returns how many
 * checks ran. run clears a box with a stone floor, adds a fake survival player, and for each
 * species forces a warning, a charge or pulse, and a recovery by writing persistence tags and
 * stepping the level's game time. It also covers tracker sync, save and reload, a wall that breaks
 * sight, and a landing or water case. The finally block restores every changed block, removes the
 * spawned mobs and the player, and resets the game time.
 */
package br.com.dalnoren.world.expansion;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Smoke-only invariant: every creature family owns and uses its real server anatomy. */
public final class CreatureAnatomySmoke {
    /**
     * Counts every check call in the current run; it is reset when run starts and returned as the
     * result.
     */
    private static int checks;
    private static final List<String> IDS = List.of("shadow_lizard", "six_wing_gargoyle", "mirror_dragon",
            "mind_dragon", "ancient_wraith", "ancestral_wraith", "fauna_darkness_5", "fauna_death_9");

    /**
     * Increments before testing, and a false condition stops the whole run with the message.
     */
    private static void check(boolean ok, String message) {
        checks++;
        if (!ok) {
            throw new IllegalStateException("P03 anatomy: " + message);
        }
    }

    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM system property lotm.smoke is true, because the test
        // rewrites overworld blocks and the game time.
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("Isolated fixture only");
        }
        checks = 0;
        ServerLevel level = server.overworld();
        var clock = (ServerLevelData) level.getLevelData();
        long original = level.getGameTime();
        // From here now only moves forward, and each phase sets the clock to it, so deadlines in
        // the tags are compared against known times.
        long now = original + 100L;
        BlockPos origin = new BlockPos(3504, 280, 3300);
        var restore = new LinkedHashMap<BlockPos, BlockState>();
        List<Mob> actors = new ArrayList<>();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmP03Anatomy"));
        try {
            // Saves and clears a box of 27 by 14 by 5 blocks, with stone at y -1 and air above. A
            // block entity in the box fails the run, since only block states are kept for
            // restoring. Flag 2 sends each change to clients without neighbour updates.
            for (int x = -3; x <= 23; x++) {
                for (int z = -4; z <= 9; z++) {
                    for (int y = -1; y <= 3; y++) {
                        BlockPos at = origin.offset(x, y, z);
                        // Loads the chunk before the position is read or written.
                        level.getChunk(at);
                        check(level.getBlockEntity(at) == null, "fixture avoids block entities");
                        restore.put(at, level.getBlockState(at));
                        level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                    }
                }
            }
            player.setGameMode(GameType.SURVIVAL);
            player.setPermanentlyInvulnerable(false);
            player.connection.markClientLoaded();
            player.setHealth(player.getMaxHealth());
            // Health is filled and the player added to the level so mobs can target it; any later
            // drop in health shows a hit.
            level.addNewPlayer(player);

            for (String id : IDS) {
                @SuppressWarnings("unchecked")
                EntityType<? extends Mob> type = (EntityType<? extends Mob>) ExpansionCreatureContent.SPECIES.get(id).get();
                Mob actor = type.create(level, EntitySpawnReason.EVENT);
                actors.add(actor);
                var s = ExpansionCreatureCatalog.INSTANCE.species(id);
                // Each species gets a fresh clock base 500 ticks further on.
                clock.setGameTime(now += 500L);
                actor.snapTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 0f, 0f);
                // The player stands on the +x side, half a block inside combatReach and at most 6
                // blocks away; for example, a reach of 4 puts it 3.5 blocks away.
                player.snapTo(actor.getX() + Math.min(6.0, s.combatReach() - 0.5), actor.getY(), actor.getZ(),
                        0f, 0f);
                ExpansionCreatures.configure(actor, level, origin, player.getUUID(), s.outputs().getFirst());
                check(level.addFreshEntity(actor), "registered native entity " + id);
                // Expected hitboxes by model: ocelot 0.6 by 0.7, parrot 0.5 by 0.9, phantom 1.5 by
                // 0.5, and any other 0.4 by 0.8.
                float width = s.model().equals("ocelot") ? .6f : s.model().equals("parrot") ? .5f
                        : s.model().equals("phantom") ? 1.5f : .4f;
                float height = s.model().equals("ocelot") ? .7f : s.model().equals("parrot") ? .9f
                        : s.model().equals("phantom") ? .5f : .8f;
                check(Math.abs(actor.getBbWidth() - width) < 0.001
                        && Math.abs(actor.getBbHeight() - height) < 0.001, "unchanged server collision " + id);
                check(actor.getHealth() == s.health() && actor.getType() == type,
                        "unchanged species stats and identity " + id);
                CompoundTag t = actor.getPersistentData();
                var v = (ExpansionCreatureContent.SpecimenActor) actor;
                // Spawn is set 100 ticks back and the next attack to now, so the following tick
                // begins an attack.
                t.putLong("lotm_spawn", now - 100L);
                t.putLong("lotm_next", now);
                clock.setGameTime(now += 1L);
                ExpansionCreatures.tick(level, actor);
                long start = now;
                Vec3 locked = actor.position();
                float health = player.getHealth();
                // The warning must start on that tick and end exactly telegraphTicks later; for
                // example, a 20-tick telegraph started at T sets lotm_until to T + 20.
                check(v.visualPhase() == 1 && t.getLongOr("lotm_until", 0L) == start + s.telegraphTicks(),
                        "catalogue starts actual warning " + id);
                // Moving the player 6 blocks along z takes it off the committed line, so the
                // charge below should miss.
                player.snapTo(locked.x, locked.y, locked.z + 6.0, 0f, 0f);
                // On every tick before the deadline the mob must stay at its locked position,
                // within a squared distance of 1e-9, and deal no damage.
                for (int tick = 1; tick < s.telegraphTicks(); tick++) {
                    clock.setGameTime(now = start + tick);
                    ExpansionCreatures.tick(level, actor);
                    check(v.visualPhase() == 1 && actor.position().distanceToSqr(locked) < 1.0E-9
                            && player.getHealth() == health, "stationary warning is harmless " + id);
                    if (Set.of("pounce", "swoop").contains(s.combatStyle())) {
                        // A yaw of -90 points toward the player's first spot on the +x side; it
                        // must not turn to follow the sidestep.
                        check(Math.abs(actor.getYRot() + 90f) < 0.001,
                                "own model faces committed attack, not dodging player " + id);
                    }
                }

                Mob observer = type.create(level, EntitySpawnReason.EVENT);
                actors.add(observer);
                // Copies the synced values that differ from defaults into a fresh mob, as a new
                // tracker would receive them. The phase start is compared on its low 24 bits.
                List<SynchedEntityData.DataValue<?>> values = actor.getEntityData().getNonDefaultValues();
                check(values != null, "phase available to new tracker " + id);
                observer.getEntityData().assignValues(values);
                var ov = (ExpansionCreatureContent.SpecimenActor) observer;
                check(ov.visualPhase() == 1 && ov.visualPhaseStarted() == (int) (start & 0xFFFFFFL),
                        "new tracker receives original phase start " + id);

                // At the deadline a ring style goes straight to recovery, phase 3; every other
                // style enters the charge, phase 2.
                clock.setGameTime(now = start + s.telegraphTicks());
                ExpansionCreatures.tick(level, actor);
                if (s.combatStyle().equals("ring")) {
                    check(v.visualPhase() == 3, "spirit pulse goes directly to recovery, no fictional charge "
                            + id);
                } else {
                    check(v.visualPhase() == 2, "charge starts at warning deadline " + id);
                    double maxY = actor.getY();
                    // Steps at most attackTicks + 1 ticks, or until the charge ends. z must stay
                    // on the locked line and the height within 0.651 above the floor.
                    for (int tick = 0; tick <= s.attackTicks() && v.visualPhase() == 2; tick++) {
                        clock.setGameTime(now += 1L);
                        ExpansionCreatures.tick(level, actor);
                        maxY = Math.max(maxY, actor.getY());
                        check(Math.abs(actor.getZ() - locked.z) < 0.001 && player.getHealth() == health,
                                "sidestep avoids fixed charge line " + id);
                        check(actor.getY() >= locked.y - 0.001 && actor.getY() <= locked.y + 0.651,
                                "bounded ground/flight altitude " + id);
                    }
                    check(v.visualPhase() == 3, "charge has finite recovery " + id);
                    // Flying species must rise more than 0.4 during the charge and ground species
                    // not at all; both must end on the floor.
                    check(s.flying() ? maxY > locked.y + .4 : Math.abs(maxY - locked.y) < 0.001,
                            "actual locomotion matches native family " + id);
                    check(Math.abs(actor.getY() - locked.y) < 0.001,
                            "swoop returns to floor without visual root displacement " + id);
                }
                // The recovery start is read from the stored tag rather than assumed. Every tick
                // before recovery ends must keep phase 3 and deal no damage.
                long recovery = t.getLongOr("lotm_phase_started", 0L);
                check(t.getLongOr("lotm_until", 0L) == recovery + s.recoveryTicks(),
                        "full catalogue recovery window " + id);
                for (int tick = 1; tick < s.recoveryTicks(); tick++) {
                    clock.setGameTime(now = recovery + tick);
                    ExpansionCreatures.tick(level, actor);
                    check(v.visualPhase() == 3 && player.getHealth() == health, "real safe recovery window "
                            + id);
                }
                // Exactly at the end of recovery the mob must be back in phase 0.
                clock.setGameTime(now = recovery + s.recoveryTicks());
                ExpansionCreatures.tick(level, actor);
                check(v.visualPhase() == 0, "exact recovery completion " + id);

                // Starts a new warning with the player at most 3 blocks away, to test saving in
                // the middle of an attack.
                player.snapTo(actor.getX() + Math.min(3.0, s.combatReach() - 0.5), actor.getY(), actor.getZ(),
                        0f, 0f);
                t.putLong("lotm_next", now);
                clock.setGameTime(now += 1L);
                ExpansionCreatures.tick(level, actor);
                check(v.visualPhase() == 1, "active save starts in warning " + id);
                // Saves into a tag, discards the original and rebuilds the mob from the saved type
                // id. The reloaded mob must keep its class, UUID and type but come back idle in
                // phase 0.
                var saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
                check(actor.save(saved), "native save " + id);
                ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                        saved.buildResult());
                actor.discard();
                Mob loaded = (Mob) EntityType.by(input).orElseThrow().create(level, EntitySpawnReason.EVENT);
                actors.add(loaded);
                loaded.load(input);
                check(level.addFreshEntity(loaded), "native rejoin " + id);
                check(loaded.getClass() == actor.getClass() && loaded.getUUID().equals(actor.getUUID())
                        && loaded.getType() == type, "save keeps server class, UUID and species " + id);
                check(((ExpansionCreatureContent.SpecimenActor) loaded).visualPhase() == 0,
                        "reload does not repeat an unobserved attack " + id);
                loaded.discard();

                // In the cover case a second mob starts a warning, and then a stone wall 4 high
                // and 5 wide is built between it and the player.
                Mob covered = type.create(level, EntitySpawnReason.EVENT);
                actors.add(covered);
                covered.snapTo(locked.x, locked.y, locked.z, 0f, 0f);
                player.snapTo(locked.x + Math.min(6.0, s.combatReach() - 0.5), locked.y, locked.z, 0f, 0f);
                ExpansionCreatures.configure(covered, level, origin, player.getUUID(), s.outputs().getFirst());
                check(level.addFreshEntity(covered), "covered native actor " + id);
                var ct = covered.getPersistentData();
                ct.putLong("lotm_spawn", now - 100L);
                ct.putLong("lotm_next", now);
                clock.setGameTime(now += 1L);
                ExpansionCreatures.tick(level, covered);
                check(((ExpansionCreatureContent.SpecimenActor) covered).visualPhase() == 1,
                        "cover fixture warning " + id);
                // The wall sits 1 block out for a reach up to 3 and 2 blocks out otherwise, so it
                // stays between mob and player. For example, a reach of 4 puts the player 3.5
                // blocks out and the wall at 2.
                int coverX = s.combatReach() <= 3 ? 1 : 2;
                for (int y = 0; y < 4; y++) {
                    for (int z = -2; z <= 2; z++) {
                        level.setBlock(origin.offset(coverX, y, z), Blocks.STONE.defaultBlockState(), 2);
                    }
                }
                check(!covered.hasLineOfSight(player), "wall breaks actual sight " + id);
                // With sight broken, the next tick must cancel the warning into recovery without
                // damage; the wall is then cleared.
                clock.setGameTime(now += 1L);
                ExpansionCreatures.tick(level, covered);
                check(((ExpansionCreatureContent.SpecimenActor) covered).visualPhase() == 3
                        && player.getHealth() == health, "cover interrupts warning without invisible hit " + id);
                for (int y = 0; y < 4; y++) {
                    for (int z = -2; z <= 2; z++) {
                        level.setBlock(origin.offset(coverX, y, z), Blocks.AIR.defaultBlockState(), 2);
                    }
                }
                covered.discard();

                // A flying mob hovering 0.65 up is put in an attack that ends now, with a stone
                // slab placed under it. After the tick it must be in recovery, must not collide
                // and must stay more than 0.5 up.
                if (s.flying()) {
                    Mob landing = type.create(level, EntitySpawnReason.EVENT);
                    actors.add(landing);
                    landing.snapTo(locked.x, locked.y + 0.65, locked.z, 0f, 0f);
                    player.snapTo(locked.x + 4.0, locked.y, locked.z, 0f, 0f);
                    ExpansionCreatures.configure(landing, level, origin, player.getUUID(), s.outputs().getFirst());
                    check(level.addFreshEntity(landing), "obstructed landing fixture " + id);
                    level.setBlock(origin, Blocks.STONE_SLAB.defaultBlockState(), 2);
                    check(level.noCollision(landing), "low obstacle stays below hovering body " + id);
                    var lt = landing.getPersistentData();
                    lt.putLong("lotm_spawn", now - 100L);
                    lt.putString("lotm_phase", "ATTACK");
                    lt.putLong("lotm_until", now);
                    lt.putDouble("lotm_attack_y", locked.y);
                    clock.setGameTime(now += 1L);
                    ExpansionCreatures.tick(level, landing);
                    check(((ExpansionCreatureContent.SpecimenActor) landing).visualPhase() == 3
                            && level.noCollision(landing) && landing.getY() > locked.y + .5,
                            "interrupted descent cannot clip into a newly occupied floor " + id);
                    level.setBlock(origin, Blocks.AIR.defaultBlockState(), 2);
                    landing.discard();
                } else if (id.equals("shadow_lizard")) {
                    Mob dry = type.create(level, EntitySpawnReason.EVENT);
                    actors.add(dry);
                    dry.snapTo(locked.x, locked.y, locked.z, 0f, 0f);
                    player.snapTo(locked.x + 4.0, locked.y, locked.z, 0f, 0f);
                    ExpansionCreatures.configure(dry, level, origin, player.getUUID(), s.outputs().getFirst());
                    check(level.addFreshEntity(dry), "dry habitat fixture");
                    level.setBlock(origin, Blocks.WATER.defaultBlockState(), 2);
                    var dt = dry.getPersistentData();
                    dt.putLong("lotm_spawn", now - 100L);
                    dt.putString("lotm_phase", "ATTACK");
                    dt.putLong("lotm_attack_start", now);
                    dt.putLong("lotm_until", now + 30L);
                    dt.putDouble("lotm_dx", 1.0);
                    dt.putDouble("lotm_dz", 0.0);
                    clock.setGameTime(now += 1L);
                    ExpansionCreatures.tick(level, dry);
                    check(dry.position().distanceToSqr(locked) < 1.0E-9
                            && ((ExpansionCreatureContent.SpecimenActor) dry).visualPhase() == 3,
                            "ground reptile cannot charge into water");
                    level.setBlock(origin, Blocks.AIR.defaultBlockState(), 2);
                    dry.discard();
                }
            }
            return checks;
        } finally {
            // Cleanup also runs after a failed check: remaining mobs and the player are removed,
            // each saved block state is put back, and the clock returns to its first value.
            for (Mob a : actors) {
                if (a != null && !a.isRemoved()) {
                    a.discard();
                }
            }
            player.discard();
            restore.forEach((blockPos, state) -> level.setBlock(blockPos, state, 2));
            clock.setGameTime(original);
        }
    }
}
