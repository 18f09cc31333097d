/*
 * Runs a scripted server-side check of one expansion creature's charge attack against a fake
 * player. It advances the world game time by hand so that each phase boundary lands on an exact
 * tick. run clears a stone-floored area and spawns the creature and the player. It then steps the
 * creature through windup, attack, recovery and a second windup, asserting after each step and
 * copying synced entity data into unspawned observer copies. It then saves and reloads the
 * creature mid-windup. The static counter is reset per run and returned as the number of
 * assertions passed, and the finally block undoes every world change.
 */
package br.com.dalnoren.world.expansion;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Teste de fumaça nativo e isolado; só roda com a propriedade lotm.smoke ativa. */
public final class NativePilotSmoke {
    /**
     * Number of check calls reached in the current run; run resets it to zero and returns it only
     * when every check passes.
     */
    private static int checks;

    /**
     * The counter is bumped before the test, so a failing check still counts, but the throw aborts
     * run before it can return the total.
     */
    private static void check(boolean ok, String message) {
        checks++;
        if (!ok) throw new IllegalStateException("P01 pilot: " + message);
    }

    /**
     * Stands in for a client. When dirty is true it models a client already tracking the entity,
     * which gets only the values changed since the last pack. When false it models a newly
     * tracking client, which gets every non-default value. It then compares the phase and the
     * phase start that each side reports.
     */
    private static void replica(Mob actor, Mob copy, boolean dirty) {
        // O contrato nativo exercitado é que cliente novo recebe o estado atual
        // por valor inicial, enquanto um rastreador já vivo recebe o próximo dirty.
        List<SynchedEntityData.DataValue<?>> values = dirty
                ? actor.getEntityData().packDirty() : actor.getEntityData().getNonDefaultValues();
        // A dirty replica taken when nothing changed since the previous pack yields no values and
        // fails here.
        check(values != null && !values.isEmpty(), "native replication has values");
        copy.getEntityData().assignValues(values);
        var actorSpecimen = (ExpansionCreatureContent.SpecimenActor) actor;
        var copySpecimen = (ExpansionCreatureContent.SpecimenActor) copy;
        check(actorSpecimen.visualPhase() == copySpecimen.visualPhase()
                && actorSpecimen.visualPhaseStarted() == copySpecimen.visualPhaseStarted(),
                "native observer receives exact phase and original server timestamp");
    }

    public static int run(MinecraftServer server) throws Exception {
        // The property must read as true, or the method throws before touching the world.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated fixture only");
        checks = 0;
        ServerLevel level = server.overworld();
        // The cast exposes setGameTime. original is kept for the finally block, and now starts 100
        // ticks ahead so the fixture can backdate lotm_spawn to the original time.
        var clock = (ServerLevelData) level.getLevelData();
        long original = level.getGameTime();
        long now = original + 100L;
        // Área fixa do fixture; os blocos originais são restaurados no bloco finally.
        BlockPos origin = new BlockPos(3104, 285, 3200);
        LinkedHashMap<BlockPos, BlockState> restore = new LinkedHashMap<>();
        ArrayList<Mob> actors = new ArrayList<>();
        var fakePlayer = new FakePlayer(level, new GameProfile(
                UUID.randomUUID(), "LotmNativePilot"));
        try {
            // The loop covers 21 × 14 × 4 = 1176 positions. y = -1 becomes a stone floor and y =
            // 0..2 becomes air. Flag 2 sends each change to clients without neighbour updates, and
            // every original state is recorded before it is overwritten.
            for (int x = -3; x <= 17; x++) for (int z = -4; z <= 9; z++) for (int y = -1;
                    y <= 2; y++) {
                BlockPos at = origin.offset(x, y, z);
                level.getChunk(at); // garante o chunk carregado antes de ler e trocar blocos.
                // Only block states are kept in restore, so a block entity here could not be put
                // back.
                check(level.getBlockEntity(at) == null, "fixture avoids existing block entities");
                restore.put(at, level.getBlockState(at));
                level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            }
            // O jogador falso é removido pelo bloco finally abaixo.
            fakePlayer.setGameMode(GameType.SURVIVAL);
            // The player is made vulnerable and given full health so that any hit shows up as a
            // drop from the recorded health. It stands 6 blocks along +X from the creature.
            fakePlayer.setPermanentlyInvulnerable(false);
            fakePlayer.connection.markClientLoaded();
            fakePlayer.setHealth(fakePlayer.getMaxHealth());
            fakePlayer.snapTo(origin.getX() + 6.5D, origin.getY(), origin.getZ() + .5D, 0, 0);
            level.addNewPlayer(fakePlayer);
            var type = (EntityType<? extends Mob>) ExpansionCreatureContent.SPECIES.get(
                    "black_hunter_lizard").get();
            Mob actor = type.create(level, EntitySpawnReason.EVENT);
            check(actor != null, "existing custom type factory");
            actors.add(actor);
            actor.snapTo(origin.getX() + .5D, origin.getY(), origin.getZ() + .5D, 0, 0);
            // The clock is already at now when configure and the spawn run.
            clock.setGameTime(now);
            ExpansionCreatures.configure(actor, level, origin, fakePlayer.getUUID(), "");
            check(level.addFreshEntity(actor), "native entity lifecycle");
            check(actor instanceof ExpansionCreatureContent.CatActor && BuiltInRegistries.ENTITY_TYPE
                    .getKey(type).toString().equals("lotm:black_hunter_lizard"),
                    "stable entity class and registry identity");
            check(Math.abs(actor.getBbWidth() - .6D) < .001D && Math.abs(actor.getBbHeight() - .7D)
                    < .001D, "preserved server collision box");
            check(actor.getMaxHealth() == 56 && actor.getAttributeValue(Attributes.ARMOR) == 1,
                    "preserved combat statistics");
            var spec = ExpansionCreatures.species(actor);
            var tag = actor.getPersistentData();
            var visual = (ExpansionCreatureContent.SpecimenActor) actor;
            check(spec.telegraphTicks() == 24 && spec.attackTicks() == 30 && spec.recoveryTicks()
                    == 64, "animation timing bound to actual combat catalogue");
            Mob observerA = type.create(level, EntitySpawnReason.EVENT);
            Mob observerB = type.create(level, EntitySpawnReason.EVENT);
            actors.add(observerA);
            actors.add(observerB);
            // With lotm_next equal to now and the clock moved one tick past it, the next tick is
            // expected to open the windup. For example, if original is 1000, then start is 1101
            // and lotm_until must be 1125.
            tag.putLong("lotm_spawn", now - 100L);
            tag.putLong("lotm_next", now);
            clock.setGameTime(now += 1L);
            ExpansionCreatures.tick(level, actor);
            long start = now;
            check(visual.visualPhase() == 1 && tag.getLongOr("lotm_until", 0L) == start + 24L,
                    "actual windup starts with 24 ticks");
            replica(actor, observerA, true);
            Vec3 locked = actor.position();
            float health = fakePlayer.getHealth();
            // The player steps off the X line to +Z, acting out a sidestep. The windup and attack
            // checks then require that its health never changes.
            fakePlayer.snapTo(origin.getX() + .5D, origin.getY(), origin.getZ() + 6.5D, 0, 0);
            for (int tick = 1; tick < 24; tick++) {
                clock.setGameTime(now = start + tick);
                ExpansionCreatures.tick(level, actor);
                check(visual.visualPhase() == 1 && fakePlayer.getHealth() == health
                        && actor.position().distanceToSqr(locked) < 1.0E-9D,
                        "windup has no movement or premature damage");
                // A yaw of -90 faces +X, which is where the player stood when the windup was
                // committed. Both head yaw and body yaw must stay there even after the player
                // moves.
                check(Math.abs(actor.getYRot() + 90F) < .001F && Math.abs(actor.yBodyRot + 90F)
                        < .001F, "visible telegraph remains aligned with committed charge");
            }
            // Taken at tick 23 of the windup with full values. The observer must report the
            // windup's start masked to its low 24 bits, so a start of 0x1000005 is expected as 5.
            replica(actor, observerB, false); // cliente tardio deve partir do timestamp real
            check(((ExpansionCreatureContent.SpecimenActor) observerB).visualPhaseStarted()
                    == (int) (start & 0xFFFFFFL), "mid-phase tracking retains elapsed time");
            // The attack phase must begin exactly at start + 24, not one tick earlier or later.
            clock.setGameTime(now = start + 24L);
            ExpansionCreatures.tick(level, actor);
            check(visual.visualPhase() == 2 && fakePlayer.getHealth() == health,
                    "attack begins only at announced deadline");
            replica(actor, observerA, true);
            replica(actor, observerB, false);
            // These are 30 attack ticks. Z and Y must stay at the locked position, so the charge
            // moves only along X, and the distance travelled is then capped near 8 blocks.
            for (int tick = 1; tick <= spec.attackTicks(); tick++) {
                clock.setGameTime(now += 1L);
                ExpansionCreatures.tick(level, actor);
                check(Math.abs(actor.getZ() - locked.z) < .001D && Math.abs(actor.getY()
                        - locked.y) < .001D, "ground charge respects committed axis and altitude");
                check(fakePlayer.getHealth() == health, "successful sidestep avoids real damage");
            }
            check(visual.visualPhase() == 3 && tag.getDoubleOr("lotm_travelled", 0D) <= 8.001D,
                    "charge reaches bounded recovery");
            // Recovery timing is counted from the phase start stored in the tag rather than from
            // now. Ticks 1 to 63 must stay in phase 3, and tick 64 must return to idle.
            long recovered = tag.getLongOr("lotm_phase_started", 0L);
            replica(actor, observerA, true);
            replica(actor, observerB, false);
            for (int tick = 1; tick < spec.recoveryTicks(); tick++) {
                clock.setGameTime(now = recovered + tick);
                ExpansionCreatures.tick(level, actor);
                check(visual.visualPhase() == 3, "full recovery window remains visible");
            }
            clock.setGameTime(now = recovered + 64L);
            ExpansionCreatures.tick(level, actor);
            check(visual.visualPhase() == 0, "recovery returns to idle exactly at deadline");
            // A player 3 blocks ahead, with lotm_next set to now, makes the following tick open a
            // second windup, so the save below captures an active encounter.
            fakePlayer.snapTo(actor.getX() + 3D, actor.getY(), actor.getZ(), 0, 0);
            tag.putLong("lotm_next", now);
            clock.setGameTime(now += 1L);
            ExpansionCreatures.tick(level, actor);
            check(visual.visualPhase() == 1, "second cycle for active save fixture");
            // The problem reporter discards serialization problems, so only the boolean from save
            // and the later comparisons can reveal a bad round trip.
            var saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    level.registryAccess());
            check(actor.save(saved), "active encounter saves");
            ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                    saved.buildResult());
            // The original is discarded before the restored copy is added, which leaves its UUID
            // free for the copy.
            actor.discard();
            // The entity type is read from the saved data, and the new instance is then filled by
            // load.
            Mob restored = (Mob) EntityType.by(input).orElseThrow().create(level,
                    EntitySpawnReason.EVENT);
            check(restored != null, "saved native entity resolves");
            actors.add(restored);
            restored.load(input);
            check(level.addFreshEntity(restored), "restored entity rejoins");
            check(restored.getUUID().equals(actor.getUUID()) && restored.getClass()
                    == actor.getClass(), "save preserves UUID and compatible class");
            // A strike that was mid-windup when saved must come back idle, both in the synced
            // phase and in the lotm_phase tag.
            check(((ExpansionCreatureContent.SpecimenActor) restored).visualPhase() == 0
                    && restored.getPersistentData().getStringOr("lotm_phase", "").equals("IDLE"),
                    "reload safely cancels unresolved strike");
            check(restored.getPersistentData().getStringOr("lotm_selected_output", "").equals(
                    tag.getStringOr("lotm_selected_output", "")),
                    "reserved physical ingredient survives reload");
            Mob rejoiningObserver = type.create(level, EntitySpawnReason.EVENT);
            actors.add(rejoiningObserver);
            // Replicates the restored entity to a fresh observer to confirm that full-value
            // tracking still works after reload.
            replica(restored, rejoiningObserver, false);
            return checks;
        } finally {
            // Cleanup runs in order: entities first, including observers that were never added,
            // then the player, then the blocks, then the clock. A null check covers any create
            // call that returned null.
            for (Mob entity : actors) if (entity != null) entity.discard();
            level.removePlayerImmediately(fakePlayer, Entity.RemovalReason.DISCARDED);
            for (var entry : restore.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 2);
            clock.setGameTime(original); // confina o avanço global do relógio ao fixture
        }
    }

    /**
     * Keeps the class from being instantiated, since all its members are static.
     */
    private NativePilotSmoke() {}
}
