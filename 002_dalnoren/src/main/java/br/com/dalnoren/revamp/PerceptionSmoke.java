/*
 * Runs a one-pass, server-side smoke fixture that drives the perception, acrobatics and minor
 * trick powers through real blocks, entities and player NBT, and stops at the first broken
 * expectation. run carves a floored, emptied box around a fixed base position and adds two fake
 * players. It then walks through scenarios in a fixed order: each resets the caster with ready,
 * sends actions through PlayerService the way a client packet would, and moves time with advance.
 * Every assertion goes through check, which feeds the shared counter that ends up in the JSON
 * report and in the return value. Later scenarios reuse the pig, zombie, item entity, door and
 * charge timers left by earlier ones, so reordering them changes the outcomes. The finally block
 * puts back the permission predicate, runtime state, entities, saved blocks and game time.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.ClownAbilities;
import br.com.dalnoren.server.PlayerService;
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
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Server-side fixture exercising the perception, acrobatics and minor trick modules. */
public final class PerceptionSmoke {
    /**
     * Number of assertions evaluated in the current run. It is reset at the start of run, written
     * into the report and returned as the result.
     */
    private static int checks;

    /**
     * Counts the assertion before testing it, so the count includes the failing check. A false
     * condition throws at once, which skips the rest of the scenarios and goes straight to the
     * cleanup in run's finally block.
     */
    private static void check(boolean ok, String why) {
        ++checks;
        if (!ok) {
            throw new IllegalStateException("perception_fixture: " + why);
        }
    }

    /**
     * Fake player used as caster and ally. It starts in survival mode and is not invulnerable, so
     * the fall damage and health checks in run see real damage.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
            setGameMode(GameType.SURVIVAL);
            setPermanentlyInvulnerable(false);
            /* No client ever reports loading, so mark the fake connection as loaded. */
            connection.markClientLoaded();
        }

        /**
         * Overridden because the fixture has no client to confirm a teleport. Any power that
         * teleports the probe would otherwise leave its position unchanged for the distance
         * checks.
         */
        @Override
        public boolean teleportTo(ServerLevel level, double x, double y, double z,
                Set<Relative> relative, float yaw, float pitch, boolean reset) {
            boolean moved = super.teleportTo(level, x, y, z, relative, yaw, pitch, reset);
            if (moved) {
                /* Apply the position at once, since no client confirms the teleport. */
                snapTo(x, y, z, yaw, pitch);
            }
            // The base teleport's result is returned unchanged. snapTo runs only when that
            // teleport succeeded.
            return moved;
        }
    }

    /**
     * Puts a player into a known starting state for one scenario. It clears runtime power state,
     * removes effects, places the player on the ground at the given point, restores health and
     * clears both damage timers. It then replaces occult state and the character with an admin
     * character of the given pathway and rank. The skill is bound to slot 0,0, and a refused bind
     * fails the fixture before the state is saved.
     */
    private static void ready(ServerPlayer p, String path, int rank, String skill, Vec3 at) {
        RevampRuntime.clear(p);
        p.removeAllEffects();
        p.snapTo(at.x, at.y, at.z, 0, 0);
        p.setOnGround(true);
        p.setHealth(p.getMaxHealth());
        p.setInvulnerableTime(0);
        p.damageCooldownTime = 0;
        OccultService.save(p, new OccultState());
        CharacterState c = CharacterState.adminSequence(path, rank);
        check(c.bind(0, 0, skill).allowed(), "bind " + skill);
        PlayerService.save(p, c);
    }

    /**
     * Sends the generic cast action as if pressed on the hotbar. The bound slot from ready decides
     * which power reacts.
     */
    private static void cast(ServerPlayer p) {
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
    }

    /**
     * Sends the release action that ends a hold. A cast followed directly by a release acts as a
     * tap, and the door and dodge scenarios rely on this.
     */
    private static void release(ServerPlayer p, boolean cancel) {
        PlayerService.action(p, new LotmNetwork.Action(
                "revamp_release", cancel ? "cancel" : "", 0));
    }

    /**
     * Turns the player's eyes toward a world point so that the aim-based powers pick up the
     * intended target.
     */
    private static void aim(ServerPlayer p, Vec3 to) {
        p.lookAt(EntityAnchorArgument.Anchor.EYES, to);
    }

    /**
     * Returns a fresh JSON object filled by PerceptionPowers.snapshot. Each call reflects the
     * state at that moment, so readings must be taken again after advancing.
     */
    private static JsonObject view(ServerPlayer p) {
        JsonObject o = new JsonObject();
        PerceptionPowers.snapshot(p, o);
        return o;
    }

    /**
     * Simulates ticks without running the full server loop. Each step adds one to the world game
     * time, then raises each given actor's tickCount and calls RevampRuntime.tick on it. Other
     * entities and effects do not tick here. At 20 ticks per second, advance(clock, 16, p) stands
     * for 0.8 seconds.
     */
    private static void advance(ServerLevelData clock, int ticks, ServerPlayer... p) {
        for (int i = 0; i < ticks; i++) {
            clock.setGameTime(clock.getGameTime() + 1L);
            for (ServerPlayer actor : p) {
                actor.tickCount++;
                RevampRuntime.tick(actor);
            }
        }
    }

    /** Runs the fixture; only allowed when the lotm.smoke system property is set. */
    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean is true only when the system property lotm.smoke holds "true" in any
        // letter case. Otherwise the fixture refuses to touch the world.
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("isolated fixture only");
        }
        // Restarts the static counter, because it would otherwise keep counts from an earlier run
        // in the same JVM.
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Game time before the fixture advances the clock. The finally block writes it back.
        long original = clock.getGameTime();
        BlockPos base = new BlockPos(-8272, 288, -8272);
        Vec3 origin = Vec3.atBottomCenterOf(base);
        // Original block states in insertion order, so the finally block can restore every cell it
        // overwrote.
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        Probe p = new Probe(level, "Perceiver");
        Probe q = new Probe(level, "TrickVisitor");
        // try-with-resources closes the loaded area before the finally block runs, so the cleanup
        // there happens after the area is released.
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            // Covers offsets -10..10 on x and z and -1..4 on y, which is 21 × 6 × 21 = 2646 cells.
            // The layer one below base becomes stone floor and the rest becomes air. Flag 2 sends
            // the change to clients without neighbour updates.
            for (BlockPos cell : BlockPos.betweenClosed(base.offset(-10, -1, -10),
                    base.offset(10, 4, 10))) {
                BlockPos at = cell.immutable();
                // Loads the chunk before the state is read, so the saved state is the real block.
                level.getChunkAt(at);
                saved.put(at, level.getBlockState(at));
                level.setBlock(at, at.getY() == base.getY() - 1
                        ? Blocks.STONE.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), 2);
            }
            // p is positioned before it joins the level. q is added first and moved afterward.
            p.snapTo(origin.x, origin.y, origin.z, 0, 0);
            level.addNewPlayer(p);
            level.addNewPlayer(q);
            area.ensureVisible();
            actors.add(p);
            actors.add(q);
            q.snapTo(origin.x + 8, origin.y, origin.z, 0, 0);
            q.setOnGround(true);

            // Each of the seven modules must be acquired exactly at its own sequence. For modules
            // below sequence 9, the next higher number must not grant it. For example, a
            // sequence-8 module must be absent at sequence 9.
            for (String id : List.of("revamp_fool_visao", "revamp_fool_intuicao",
                    "revamp_fool_corpo", "revamp_fool_acrobacia", "revamp_door_mao",
                    "revamp_door_soleira", "revamp_sol_olhos")) {
                RevampModules.Definition d = RevampModules.get(id);
                check(d != null && RevampModules.acquired(CharacterState.adminSequence(
                        d.design().pathway(), d.sequence()), id), "exact acquisition " + id);
                if (d.sequence() < 9) {
                    check(!RevampModules.acquired(CharacterState.adminSequence(
                            d.design().pathway(), d.sequence() + 1), id), "no early acquisition " + id);
                }
            }
            // These two passives must be refused as hotbar bindings even at a more advanced
            // sequence.
            for (String id : List.of("revamp_fool_intuicao", "revamp_fool_corpo")) {
                CharacterState c = CharacterState.adminSequence("fool", 5);
                check(!c.bind(0, 0, id).allowed(), "true passive cannot occupy a hotbar slot " + id);
            }

            /* Legacy aliases of the exercised modules migrate to their canonical ids. */
            for (Map.Entry<String, String> alias : RevampModules.aliasesView().entrySet()) {
                // Only aliases that resolve to one of the seven exercised modules are tested.
                if (!Set.of("revamp_fool_visao", "revamp_fool_intuicao", "revamp_fool_corpo",
                        "revamp_fool_acrobacia", "revamp_door_mao", "revamp_door_soleira",
                        "revamp_sol_olhos").contains(alias.getValue())) {
                    continue;
                }
                // The old character uses the module's pathway at the smaller of the module's
                // sequence and the alias ability's level. With a module at 8 and an alias ability
                // at 9, min gives 8.
                RevampModules.Definition d = RevampModules.get(alias.getValue());
                JsonObject old = JsonParser.parseString(CharacterState.adminSequence(
                        d.design().pathway(), Math.min(d.sequence(), Catalog.INSTANCE.sequence(
                                Catalog.INSTANCE.ability(alias.getKey()).sequenceId()).level()))
                        .toJson()).getAsJsonObject();
                // Stamps the JSON with the older revision 6 and writes the raw alias into slot 0,
                // as an old save would store it.
                old.addProperty("revampRevision", 6);
                old.getAsJsonArray("bindings").set(0, new JsonPrimitive(alias.getKey()));
                if (!PowerDefinitions.bindable(alias.getKey())) {
                    /* Passives cannot be bound, as checked above. */
                    continue;
                }
                // Loading alone must keep the raw alias. Only the explicit migrateRevamp call
                // rewrites bindings.
                CharacterState c = CharacterState.fromJson(old.toString());
                check(c.bindings().getFirst().equals(alias.getKey()),
                        "raw legacy alias survives loading " + alias.getKey());
                c.migrateRevamp();
                // The migration is expected to leave the revision at 29.
                check(c.revampRevision() == 29, "revision 7");
                // After migration, slot 0 holds the canonical id when it is bindable and an empty
                // string otherwise.
                check(c.bindings().getFirst().equals(PowerDefinitions.bindable(d.id()) ? d.id() : ""),
                        "canonical or automatic passive " + alias.getKey());
                // Serialising and reparsing the migrated state must give the same bindings list.
                check(CharacterState.fromJson(c.toJson()).bindings().equals(c.bindings()),
                        "migration round trip");
            }

            // A pig with AI off, five blocks along +z from origin. It stays put as the focus
            // target for the perception scenarios.
            Pig mob = EntityTypes.PIG.create(level, EntitySpawnReason.EVENT);
            actors.add(mob);
            mob.snapTo(origin.x, origin.y, origin.z + 5, 0, 0);
            mob.setNoAi(true);
            level.addFreshEntity(mob);
            area.ensureVisible();

            /* Rank 9 Fool sight: a focused ordinary mob reads as unknown. */
            ready(p, "fool", 9, "revamp_fool_visao", origin);
            aim(p, mob.getEyePosition());
            // Spirituality baseline. Later checks compare the baseline minus the expected cost
            // within 1e-5.
            double sp = PlayerService.state(p).spirituality();
            cast(p);
            // spirituality minus sp plus 1.00 near zero means the toggle charged exactly 1.00.
            check(PerceptionPowers.active(p) && Math.abs(PlayerService.state(p).spirituality()
                    - sp + 1.00D) < 1.0E-5D, "Fool toggle pays one fixed-origin SP");
            // 15 ticks must not yet produce a reading, and the 16th tick must. 16 ticks is 0.8
            // seconds.
            advance(clock, 15, p);
            check(!view(p).has("auraReading"), "no instantaneous spiritual dossier");
            advance(clock, 1, p);
            check(view(p).has("auraReading"), "actual 0.8 second focus creates reading");
            JsonObject reading = view(p).getAsJsonObject("auraReading");
            check(reading.get("nature").getAsString().equals("unknown"), "ordinary unintegrated mob is unknown");
            check(!reading.has("inventory") && !reading.has("sequence") && !reading.has("birth"),
                    "no private or presumed facts");
            check(PerceptionPowers.notes(p).size() > 0, "observed dossier persisted in notes");
            // Four more ticks make 20 since the toggle, and the total drain must then be 1.25,
            // which is 0.25 of upkeep on top of the 1.00 toggle.
            advance(clock, 4, p);
            check(Math.abs(PlayerService.state(p).spirituality() - sp + 1.25D) < 1.0E-5D,
                    "sight maintenance exact");
            cast(p);
            check(!PerceptionPowers.active(p), "free off ignores the on cooldown");
            /* Re-enable against a target under anti-divination: vitality must read as unknown. */
            advance(clock, 20, p);
            mob.getPersistentData().putLong("lotm_anti_divination_until", clock.getGameTime() + 100L);
            cast(p);
            advance(clock, 16, p);
            reading = view(p).getAsJsonObject("auraReading");
            check(reading.get("obscured").getAsBoolean() && reading.get("vital").getAsString()
                    .equals("unknown"), "real anti-divination yields inconclusive vitality");
            // Leaves perception and removes the tag, so the later scenarios against this pig read
            // it normally.
            PerceptionPowers.leave(p);
            mob.getPersistentData().remove("lotm_anti_divination_until");

            /* Rank 8 Solar focus and independent free illumination. */
            ready(p, "sun", 8, "revamp_sol_olhos", origin);
            // Aims at a point six blocks above origin, where nothing stands. After 40 ticks there
            // must be night vision but no spending.
            aim(p, origin.add(0.0D, 6.0D, 0.0D));
            sp = PlayerService.state(p).spirituality();
            cast(p);
            advance(clock, 40, p);
            check(p.hasEffect(MobEffects.NIGHT_VISION) && PlayerService.state(p).spirituality() == sp,
                    "free illumination without target readings");
            // Turning toward the pig for 20 ticks, one second, must produce a reading costing
            // 0.35.
            aim(p, mob.getEyePosition());
            advance(clock, 20, p);
            check(view(p).has("auraReading") && Math.abs(PlayerService.state(p).spirituality()
                    - sp + 0.35D) < 1.0E-5D, "Solar focus requires one second and costs 0.35");
            // No tick passes between adding this 1200-tick potion and the check. Its duration
            // therefore stays at 1200 unless leave touched it.
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1200, 0));
            PerceptionPowers.leave(p);
            check(p.hasEffect(MobEffects.NIGHT_VISION) && p.getEffect(MobEffects.NIGHT_VISION).getDuration()
                    >= 1200, "ordinary potion survives owned illumination exit");
            // ready removes all effects, so the night vision found after one tick must come from
            // the power. leave must then remove it.
            ready(p, "sun", 8, "revamp_sol_olhos", origin);
            cast(p);
            advance(clock, 1, p);
            check(p.hasEffect(MobEffects.NIGHT_VISION), "own illumination lease exists");
            PerceptionPowers.leave(p);
            check(!p.hasEffect(MobEffects.NIGHT_VISION), "own illumination lease removed alone");

            /* Clown Acrobatics: exact supported geometry and independent charges. */
            ready(p, "fool", 8, "revamp_fool_acrobacia", origin);
            // Checks that a three-block path along +z is clear on the stone floor before the dodge
            // is cast.
            check(MovementPowers.path(p, p.position(), new Vec3(0.0D, 0.0D, 1.0D),
                    3.0D, false), "supported dodge geometry");
            sp = PlayerService.state(p).spirituality();
            // Casting only puts the dodge in a waiting state. The cost is charged later, on
            // release.
            cast(p);
            check(MovementPowers.busy(p) && PlayerService.state(p).spirituality() == sp,
                    "tap waiting has no unearned cost");
            // A release right after the cast is a tap. Six ticks later the player must sit exactly
            // three blocks along +z, with one charge left and 2.80 paid.
            release(p, false);
            advance(clock, 6, p);
            check(p.position().distanceTo(origin.add(0.0D, 0.0D, 3.0D)) < 0.001D,
                    "actual three block dodge");
            check(MovementPowers.charges(p) == 1 && Math.abs(PlayerService.state(p)
                    .spirituality() - sp + 2.80D) < 1.0E-5D, "first durable charge and cost");
            p.snapTo(origin.x, origin.y, origin.z, 0, 0);
            // Holding instead of tapping: after 5 ticks the player must be in the low swimming
            // pose. Nine more ticks make 14 held ticks, and the release must then give a
            // four-block roll using the last charge.
            cast(p);
            advance(clock, 5, p);
            check(p.getPose() == Pose.SWIMMING,
                    "held action begins actual low roll pose");
            advance(clock, 9, p);
            release(p, false);
            check(p.position().distanceTo(origin.add(0.0D, 0.0D, 4.0D)) < 0.001D
                    && MovementPowers.charges(p) == 0, "four block roll spends independent second charge");
            // Saves p's full NBT and loads it into a new probe that never joins the level. The
            // reloaded copy must report zero charges, so the recharge deadlines are stored in
            // player data.
            TagValueOutput output = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, p.registryAccess());
            p.saveWithoutId(output);
            Probe reloaded = new Probe(level, "ReloadedAcrobat");
            reloaded.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    p.registryAccess(), output.buildResult()));
            check(MovementPowers.charges(reloaded) == 0,
                    "native player NBT roundtrip preserves both charge deadlines");
            // Persistent data is compared as a string before and after RevampRuntime.clear, which
            // must neither change it nor refill charges.
            String timers = p.getPersistentData().toString();
            RevampRuntime.clear(p);
            check(MovementPowers.charges(p) == 0 && p.getPersistentData().toString().equals(timers),
                    "runtime cleanup cannot refill charges");
            // 140 ticks is seven seconds, after which both charges must be back.
            advance(clock, 140, p);
            check(MovementPowers.charges(p) == 2, "both charges renew after seven seconds");

            /* Real collision and protection deny without spending. */
            p.snapTo(origin.x, origin.y, origin.z, 0, 0);
            // Stone at feet and head height two blocks along +z blocks the dodge lane. The cast
            // must be refused with no payment and no busy state.
            level.setBlock(base.offset(0, 0, 2), Blocks.STONE.defaultBlockState(), 2);
            level.setBlock(base.offset(0, 1, 2), Blocks.STONE.defaultBlockState(), 2);
            sp = PlayerService.state(p).spirituality();
            cast(p);
            check(!MovementPowers.busy(p) && PlayerService.state(p).spirituality() == sp,
                    "full wall refuses dodge without payment");
            level.setBlock(base.offset(0, 0, 2), Blocks.AIR.defaultBlockState(), 2);
            level.setBlock(base.offset(0, 1, 2), Blocks.AIR.defaultBlockState(), 2);
            // The predicate denies cells at z ≥ base z + 2. A three-block path from origin crosses
            // that line, so path must return false.
            WorldService.setUsePermission((who, pos) -> pos.getZ() < base.getZ() + 2);
            check(!MovementPowers.path(p, p.position(), new Vec3(0.0D, 0.0D, 1.0D),
                    3.0D, false), "intermediate protected cells block movement");
            WorldService.setUsePermission((who, pos) -> true);
            /* Step across a real fence to trigger the passive narrow-support foot correction. */
            BlockPos fence = base.offset(6, 0, 0);
            level.setBlock(fence, Blocks.OAK_FENCE.defaultBlockState(), 2);
            p.snapTo(fence.getX() + 0.5D, fence.getY() + 1.5D, fence.getZ() + 0.5D, 0, 0);
            advance(clock, 1, p);
            p.snapTo(fence.getX() + 0.80D, p.getY(), p.getZ(), 0, 0);
            advance(clock, 1, p);
            check(p.getX() < fence.getX() + 0.70D && p.getY() == fence.getY() + 1.5D,
                    "passive foot correction on real narrow fence support");
            // Returns to open floor and clears the damage timers, so the fall below is not
            // absorbed by invulnerability frames.
            p.snapTo(origin.x, origin.y, origin.z, 0, 0);
            advance(clock, 1, p);
            p.setHealth(p.getMaxHealth());
            p.setInvulnerableTime(0);
            p.damageCooldownTime = 0;
            float hp = p.getHealth();
            /* Use a real eight block fall, then cross the explicit six-block extension. */
            p.causeFallDamage(8.0D, 1.0F, level.damageSources().fall());
            check(p.getHealth() == hp, "Clown Body real eight block fall inside extra-six tolerance");
            // Timers are cleared again between falls, so the 12-block fall is not ignored as a
            // repeat hit.
            p.setInvulnerableTime(0);
            p.damageCooldownTime = 0;
            p.causeFallDamage(12.0D, 1.0F, level.damageSources().fall());
            check(p.getHealth() < hp, "larger fall still causes damage");

            /* Real hostile windup -> 0.2 second warning -> reaction direction and paid dodge. */
            p.setHealth(p.getMaxHealth());
            // A zombie with AI off, 2.5 blocks along +z, set to target p and to look aggressive.
            // After 4 ticks, 0.2 seconds, the warning pulse must appear without any cast.
            Zombie attacker = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
            actors.add(attacker);
            attacker.snapTo(origin.x, origin.y, origin.z + 2.5D, 0, 0);
            attacker.setNoAi(true);
            attacker.setTarget(p);
            attacker.setAggressive(true);
            level.addFreshEntity(attacker);
            area.ensureVisible();
            advance(clock, 4, p);
            check(view(p).has("dangerPulse"), "passive real windup warning without activation");
            // Moving along +z goes toward the zombie and must be rejected. Sideways along +x must
            // be accepted.
            check(!PerceptionPowers.reaction(p, new Vec3(0, 0, 1))
                    && PerceptionPowers.reaction(p, new Vec3(1, 0, 0)),
                    "correct sideways reaction versus moving into the threat");
            sp = PlayerService.state(p).spirituality();
            // The clown_dodge action must charge the same 2.80 as the Acrobatics dodge. With AI
            // off, the zombie cannot strike, so health must stay full.
            PlayerService.action(p, new LotmNetwork.Action("clown_dodge", "", 2));
            advance(clock, 5, p);
            check(Math.abs(PlayerService.state(p).spirituality() - sp + 2.80D) < 1.0E-5D,
                    "existing V routes to paid physical Acrobatics");
            check(p.getHealth() == p.getMaxHealth(), "warning itself does not change health");

            /* Native loose item: the same stack entity is pulled to the caster. */
            ready(p, "door", 8, "revamp_door_mao", origin);
            // Eleven paper on the floor four blocks along +z, one block up. Its UUID is recorded
            // to prove that the same entity moves, not a copy.
            ItemEntity item = new ItemEntity(level, origin.x, origin.y + 1.0D, origin.z + 4.0D,
                    new ItemStack(Items.PAPER, 11));
            actors.add(item);
            level.addFreshEntity(item);
            area.ensureVisible();
            // Aims slightly above the item's position, at the stack rather than at its base point.
            aim(p, item.position().add(0.0D, 0.12D, 0.0D));
            UUID identity = item.getUUID();
            sp = PlayerService.state(p).spirituality();
            cast(p);
            advance(clock, 16, p);
            // After 16 ticks, the stack must be within 0.70 of a point half a block above the
            // caster, with the same UUID and count, and must have cost 1.40.
            check(item.getUUID().equals(identity) && item.getItem().getCount() == 11
                    && item.position().distanceTo(p.position().add(0.0D, 0.5D, 0.0D)) < 0.70D,
                    "same native loose stack travels without copying");
            check(Math.abs(PlayerService.state(p).spirituality() - sp + 1.40D) < 1.0E-5D,
                    "conjuring hand exact cost");
            // A 40-tick gap comes before the next cast.
            advance(clock, 40, p);

            /* Ally delivery of the same entity. */
            q.snapTo(origin.x + 2.0D, origin.y, origin.z, 0, 0);
            area.ensureVisible();
            aim(p, q.getEyePosition());
            // The action is sent while aiming at q. The check below expects the next pull to end
            // at q instead of at the caster.
            PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
            item.snapTo(origin.x, origin.y + 1.0D, origin.z + 4.0D, 0, 0);
            aim(p, item.position());
            cast(p);
            advance(clock, 16, p);
            check(item.position().distanceTo(q.position().add(0.0D, 0.5D, 0.0D)) < 0.70D
                    && item.getUUID().equals(identity), "G delivers same physical stack to a loaded allied player");

            /* Loot reserved for another player cannot be taken. */
            MinorTricks.leave(p);
            // Reserving the item for q must make the cast fail with no charge. The reservation is
            // then cleared for the next steps.
            item.setTarget(q.getUUID());
            advance(clock, 40, p);
            item.snapTo(origin.x, origin.y + 1.0D, origin.z + 4.0D, 0, 0);
            aim(p, item.position());
            sp = PlayerService.state(p).spirituality();
            cast(p);
            check(PlayerService.state(p).spirituality() == sp, "another player reserved loot is denied");
            item.setTarget(null);
            /* Protection denies without spending. */
            WorldService.setUsePermission((who, pos) -> pos.getZ() < base.getZ() + 3);
            cast(p);
            check(PlayerService.state(p).spirituality() == sp, "protected source cannot be moved");
            WorldService.setUsePermission((who, pos) -> true);

            /* Actual obstruction interrupts without replacement or duplication. */
            cast(p);
            Vec3 beforeBlock = item.position();
            level.setBlock(base.offset(0, 0, 2), Blocks.STONE.defaultBlockState(), 2);
            level.setBlock(base.offset(0, 1, 2), Blocks.STONE.defaultBlockState(), 2);
            advance(clock, 1, p);
            check(item.position().equals(beforeBlock) && item.getItem().getCount() == 11,
                    "a new wall interrupts the physical stack without replacement or duplication");
            level.setBlock(base.offset(0, 0, 2), Blocks.AIR.defaultBlockState(), 2);
            level.setBlock(base.offset(0, 1, 2), Blocks.AIR.defaultBlockState(), 2);

            /* Open a real wooden door with a hotbar tap. */
            BlockPos door = base.offset(0, 0, 3);
            level.setBlock(door, Blocks.OAK_DOOR.defaultBlockState()
                    .setValue(DoorBlock.FACING, Direction.NORTH)
                    .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 2);
            level.setBlock(door.above(), Blocks.OAK_DOOR.defaultBlockState()
                    .setValue(DoorBlock.FACING, Direction.NORTH)
                    .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2);
            ready(p, "door", 8, "revamp_door_soleira", origin);
            aim(p, Vec3.atCenterOf(door.above()));
            sp = PlayerService.state(p).spirituality();
            cast(p);
            // Cast and release make a tap. One tick later the door must be open and 1.40 paid.
            release(p, false);
            advance(clock, 1, p);
            check(level.getBlockState(door).getValue(DoorBlock.OPEN)
                    && Math.abs(PlayerService.state(p).spirituality() - sp + 1.40D) < 1.0E-5D,
                    "native wooden door opens from actual hotbar tap");
            advance(clock, 60, p);

            /* Holding the threshold closes the door and drains upkeep. */
            aim(p, level.getBlockState(door.above()).getShape(level, door.above())
                    .bounds().move(door.above()).getCenter());
            cast(p);
            advance(clock, 5, p);
            check(!level.getBlockState(door).getValue(DoorBlock.OPEN) && MinorTricks.sustained(p),
                    "held threshold closes real door");
            // 15 more ticks of holding must drain exactly 0.28.
            sp = PlayerService.state(p).spirituality();
            advance(clock, 15, p);
            check(Math.abs(PlayerService.state(p).spirituality() - sp + 0.28D) < 1.0E-5D,
                    "held door upkeep exact");
            release(p, false);
            check(!MinorTricks.sustained(p), "release exits hold immediately without an opening teleport");
            advance(clock, 60, p);
            /* A powered door breaks the hold; an iron door is never bypassed. */
            cast(p);
            advance(clock, 5, p);
            // Powering the lower half while holding must end the hold within one tick.
            level.setBlock(door, level.getBlockState(door).setValue(DoorBlock.POWERED, true), 2);
            advance(clock, 1, p);
            check(!MinorTricks.sustained(p), "native redstone defeats ordinary hold");
            // Replaced with an iron door. A tap on it must cost nothing.
            level.setBlock(door, Blocks.IRON_DOOR.defaultBlockState(), 2);
            level.setBlock(door.above(), Blocks.IRON_DOOR.defaultBlockState()
                    .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2);
            sp = PlayerService.state(p).spirituality();
            cast(p);
            release(p, false);
            advance(clock, 1, p);
            check(PlayerService.state(p).spirituality() == sp, "iron lock never bypassed");

            /* A character reset ends the active perception. */
            ready(p, "fool", 9, "revamp_fool_visao", origin);
            cast(p);
            // Overwrites the character attachment with a blank state. After one tick, the
            // perception started under the old character must be off.
            p.setData(LotmMod.CHARACTER, CharacterState.newState().toJson());
            advance(clock, 1, p);
            check(!PerceptionPowers.active(p), "character reset ends old perception context");

            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("modulesExercised", 7);
            report.addProperty("realCollisionAndOwnership", true);
            report.addProperty("nativeEffectsAndPreservation", true);
            report.addProperty("connectedMultiplayer", false);
            report.addProperty("clientOpened", false);
            // The report is written under a relative directory that is created when missing. The
            // method then returns the number of checks passed.
            Path out = Path.of("build-reports/0370/perception-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // Runs on failure too. It restores the open permission predicate, clears both probes'
            // power state and removes them from the level.
            WorldService.setUsePermission((who, pos) -> true);
            for (Probe who : List.of(p, q)) {
                RevampRuntime.clear(who);
                ClownAbilities.clear(who.getUUID());
                level.removePlayerImmediately(who, Entity.RemovalReason.DISCARDED);
            }
            for (Entity e : actors) {
                // Players were removed above, so only the mob, zombie and item are discarded here.
                if (!(e instanceof ServerPlayer)) {
                    e.discard();
                }
            }
            // Writes the saved states back in insertion order, using the same flag 2, then
            // restores the original game time.
            for (Map.Entry<BlockPos, BlockState> e : saved.entrySet()) {
                level.setBlock(e.getKey(), e.getValue(), 2);
            }
            clock.setGameTime(original);
        }
    }

    /**
     * Only static entry points are offered, so instances are not created.
     */
    private PerceptionSmoke() {
    }
}
