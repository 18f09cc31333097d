/*
 * Runs a self-checking server-side scenario for corrupted wild beyonder bodies and player loss of
 * control, then puts the world back as it was. run clears a box of blocks, adds fake players and
 * moves the game clock by hand. It calls CorruptionBody.tick, LossOfControl.begin and tick, and
 * OccultService.tickWild to step through body emergence, melee windup, impact, recovery and death.
 * Every assertion goes through ck, which throws on the first failure, so a returned count means
 * all checks held. The two event listeners share static fields with run and are registered only
 * for its duration. The finally block resets that state, restores the gamerule and game time,
 * removes the spawned entities and writes back the saved blocks.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.presentation.CorruptionSounds;
import br.com.dalnoren.server.AdminControls;
import br.com.dalnoren.server.PlayerService;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/** Isolated smoke fixture for corrupted bodies and player loss of control; restores the world afterwards. */
public final class CorruptionSmoke {
    /**
     * Counts every ck call, passing or not; reset at the start of run and used as both the report
     * value and the return value.
     */
    private static int checks;
    /**
     * Entity whose death drops loot captures; matched by reference, not by id.
     */
    private static WildBeyonderEntity observed;
    /**
     * Stays null until loot sees the observed entity die, so null after a kill means no drop event
     * fired for it.
     */
    private static List<ItemEntity> drops;
    /**
     * While true, admit cancels every corrupted wild beyonder that tries to join a level; run sets
     * it only around one LossOfControl.begin call.
     */
    private static boolean rejectBody;

    /**
     * The counter is incremented before the test, so a failing check is counted too; the exception
     * message is "corruption_fixture_" followed by why.
     */
    private static void ck(boolean ok, String why) { checks++; if (!ok) throw new IllegalStateException("corruption_fixture_" + why); }

    @SubscribeEvent public static void loot(LivingDropsEvent e) {
        // Takes an unmodifiable copy of the drops at event time, so later changes to the event's
        // collection do not alter what the checks see.
        if (e.getEntity() == observed) drops = List.copyOf(e.getDrops());
    }

    @SubscribeEvent public static void admit(EntityJoinLevelEvent e) {
        // Cancelling the join keeps the player's body out of the world, which lets run test that a
        // refused spawn leaves progression untouched.
        if (rejectBody && e.getEntity() instanceof WildBeyonderEntity npc && npc.corrupted()) e.setCanceled(true);
    }

    /**
     * Builds a body through the registered entity type and marks it corrupted before
     * addFreshEntity, so it joins the level already corrupted; the factory result and the
     * admission are both asserted.
     */
    private static WildBeyonderEntity body(ServerLevel l, String path, int rank, BlockPos at) {
        var mob = WildBeyonderContent.TYPE.get().create(l, EntitySpawnReason.EVENT);
        ck(mob != null, "native_factory");
        mob.configure(path, rank, 0, false);
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        mob.becomeCorrupted();
        ck(l.addFreshEntity(mob), "body_admitted");
        return mob;
    }

    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean is true only when the JVM system property lotm.smoke equals "true";
        // otherwise nothing in the world is touched.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture only");
        checks = 0;
        var l = server.overworld();
        var at = new BlockPos(7064, 286, 7064);
        // The cast exposes setGameTime, which the windup and expiry checks rely on; start is kept
        // so finally can restore the clock.
        var clock = (ServerLevelData) l.getLevelData();
        var start = clock.getGameTime();
        // Previous gamerule value, written back in finally whatever the outcome.
        var rule = l.getGameRules().get(GameplayRules.LOSS_OF_CONTROL.get());
        var actors = new ArrayList<Entity>();
        var blocks = new LinkedHashMap<BlockPos, BlockState>();
        // Both fake players are set to survival and made vulnerable so that their deaths and
        // health losses are real.
        var p = new FakePlayer(l, new GameProfile(UUID.randomUUID(), "CorruptionProbe"));
        p.setGameMode(GameType.SURVIVAL);
        p.connection.markClientLoaded();
        p.setPermanentlyInvulnerable(false);
        // Registered before the try, and the finally always unregisters.
        NeoForge.EVENT_BUS.register(CorruptionSmoke.class);
        var combatant = new FakePlayer(l, new GameProfile(UUID.randomUUID(), "CorruptCombat"));
        combatant.setGameMode(GameType.SURVIVAL);
        combatant.setPermanentlyInvulnerable(false);
        combatant.connection.markClientLoaded();
        try (var loaded = new SmokeLoadedArea(l, at)) {
            l.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(), true, server);
            // The box runs from offset (-3,-1,-3) to (7,4,5), which is 11 by 6 by 9, or 594
            // positions. The layer at at.y - 1 becomes a stone floor and the rest becomes air.
            // Each old state is saved first, and the run stops if any position holds a block
            // entity, because only block states are restored.
            for (var pos : BlockPos.betweenClosed(at.offset(-3, -1, -3), at.offset(7, 4, 5))) {
                // betweenClosed yields one mutable position that it reuses, so an immutable copy
                // is needed as a map key.
                var key = pos.immutable();
                ck(l.getBlockEntity(key) == null, "fixture_floor_empty");
                blocks.put(key, l.getBlockState(key));
                l.setBlock(key, (key.getY() == at.getY() - 1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            l.addNewPlayer(p);
            loaded.ensureVisible();
            int forms = 0;
            // Five ranks per pathway, 9 down to 5; forms ends as pathway count times five.
            for (var path : CorruptionForm.PATHWAYS) for (int rank = 9; rank >= 5; rank--) {
                var mob = body(l, path, rank, at.offset(4, 0, 0));
                actors.add(mob);
                var form = new CorruptionForm(path, rank);
                loaded.ensureVisible();
                // Health must match exactly; the hitbox only has to be at least the form size,
                // with 0.001 of float tolerance.
                ck(mob.getMaxHealth() == form.health() && mob.getBbWidth() >= form.width() - 0.001
                        && mob.getBbHeight() >= form.height() - 0.001, "rank_attributes_and_native_hitbox " + path + rank);
                ck(CorruptionBody.forming(mob) && mob.corruptionStarted() == l.getGameTime(), "one_authoritative_emergence_clock");
                ck(!mob.canOpenTrade(p) && mob.isPersistenceRequired(), "hostile_persistent_body_no_trade");
                // Takes 7 health and then corrupts again, so the next check can show the repeat
                // call neither heals nor restarts the emergence clock.
                mob.setHealth(mob.getMaxHealth() - 7f);
                long time = mob.corruptionStarted();
                mob.becomeCorrupted();
                ck(mob.getHealth() == mob.getMaxHealth() - 7f && mob.corruptionStarted() == time, "repeat_corruption_never_heals_or_restarts");
                // Saves to a tag and loads into a new instance created for LOAD, checking that
                // pathway, rank, health and start time all survive.
                var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, l.registryAccess());
                mob.save(out);
                var reloaded = WildBeyonderContent.TYPE.get().create(l, EntitySpawnReason.LOAD);
                reloaded.load(TagValueInput.create(ProblemReporter.DISCARDING, l.registryAccess(), out.buildResult()));
                ck(reloaded.corrupted() && reloaded.sequence() == rank && reloaded.pathway().equals(path)
                        && reloaded.getHealth() == mob.getHealth() && reloaded.corruptionStarted() == time, "native_save_reload_retains_identity_health_clock");
                ck(WildBeyonderSpellbook.spells(path, rank).size() > 0, "inherited_pathway_kit_exists");
                // Both copies are discarded so the next iteration starts with no body nearby.
                reloaded.discard();
                mob.discard();
                forms++;
            }
            AdminControls.sequence(p, "fool", 7);
            // With admission refused, begin's body never enters the world, and the check expects
            // the sequence id to stay "fool_7".
            rejectBody = true;
            LossOfControl.begin(p);
            rejectBody = false;
            ck(PlayerService.state(p).sequenceId().equals("fool_7"), "cancelled_spawn_preserves_progression");

            // With admission allowed, the check expects exactly one body owned by the player
            // within 5 blocks. It must sit at the player's position (squared distance under 1e-8),
            // and the player must be dead with no current sequence.
            LossOfControl.begin(p);
            loaded.ensureVisible();
            var owned = l.getEntitiesOfClass(WildBeyonderEntity.class, p.getBoundingBox().inflate(5.0),
                    b -> b.corruptionOwner().equals(p.getUUID().toString()));
            ck(owned.size() == 1, "one_native_body");
            var mob = owned.getFirst();
            actors.add(mob);
            ck(mob.position().distanceToSqr(p.position()) < 0.00000001, "body_emerges_at_exact_player_origin");
            ck(PlayerService.state(p).currentSequence() == null && !p.isAlive(), "native_death_and_ordinary_checkpoint");
            // A third trigger after death must not add a second owned body.
            LossOfControl.begin(p);
            loaded.ensureVisible();
            ck(l.getEntitiesOfClass(WildBeyonderEntity.class, p.getBoundingBox().inflate(5.0),
                    b -> b.corruptionOwner().equals(p.getUUID().toString())).size() == 1, "repeat_trigger_does_not_duplicate");

            float health = p.getHealth();
            // Steps 100 ticks from emergence, setting the game time before each tick; unchanged
            // player health shows the body cannot attack while forming.
            for (int t = 0; t < 100; t++) { clock.setGameTime(mob.corruptionStarted() + t); CorruptionBody.tick(mob); }
            ck(p.getHealth() == health, "forming_body_cannot_attack");
            clock.setGameTime(mob.corruptionStarted() + 100L);
            LossOfControl.tick(p);
            ck(!p.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(CorruptionBody.LOCK), "no_movement_lock_left_on_dead_player");
            // At 1201 ticks after emergence, a wild tick must leave the body alive and persistent.
            clock.setGameTime(mob.corruptionStarted() + 1201L); OccultService.tickWild(mob);
            ck(mob.isAlive() && mob.isPersistenceRequired(), "body_no_longer_expires_at_old_one_minute_deadline");

            l.addNewPlayer(combatant);
            loaded.ensureVisible();
            // Rounds up to the next multiple of 10 strictly above now: 1234 gives 1240, and 1240
            // gives 1250.
            long combat = (clock.getGameTime() / 10L + 1L) * 10L;
            clock.setGameTime(combat);
            combatant.snapTo(mob.getX() + 2.0, mob.getY(), mob.getZ(), 0f, 0f);
            combatant.setHealth(combatant.getMaxHealth());
            combatant.deathTime = 0;
            combatant.setInvulnerableTime(0);
            // Puts a silence-until time 2000 ticks after combat start into persistent data for the
            // whole melee sequence.
            mob.getPersistentData().putLong("lotm_spell_silence_until", combat + 2000L);
            mob.setTarget(combatant);
            health = combatant.getHealth();
            // Phases traced from combat start: the first tick enters windup 1 with no damage, +23
            // still deals none, +24 hits and moves to 2, +36 moves to 3, and +66 returns to 0.
            CorruptionBody.tick(mob);
            ck(mob.corruptionAttack() == 1 && combatant.getHealth() == health, "melee_has_a_real_windup_no_instant_legacy_hit");
            clock.setGameTime(combat + 23L); CorruptionBody.tick(mob);
            ck(combatant.getHealth() == health, "windup_never_hits_early");
            clock.setGameTime(combat + 24L); CorruptionBody.tick(mob);
            ck(combatant.getHealth() < health && mob.corruptionAttack() == 2, "visible_melee_resolves_after_24_ticks");
            clock.setGameTime(combat + 36L); CorruptionBody.tick(mob);
            ck(mob.corruptionAttack() == 3, "attack_enters_recovery");
            clock.setGameTime(combat + 66L); CorruptionBody.tick(mob);
            ck(mob.corruptionAttack() == 0, "recovery_finishes");

            clock.setGameTime(combat + 140L);
            combatant.setHealth(combatant.getMaxHealth());
            combatant.setInvulnerableTime(0);
            mob.setTarget(combatant);
            CorruptionBody.tick(mob);
            ck(mob.corruptionAttack() == 1, "second_windup");
            // The three-high stone column at x+1 stands between the body at the player origin and
            // the combatant 2 blocks away; at +164, 24 ticks into the second windup, no damage may
            // land.
            for (int y = 0; y < 3; y++) l.setBlock(at.offset(1, y, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            health = combatant.getHealth();
            clock.setGameTime(combat + 164L); CorruptionBody.tick(mob);
            ck(combatant.getHealth() == health, "cover_added_during_windup_blocks_impact");
            for (int y = 0; y < 3; y++) l.setBlock(at.offset(1, y, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

            // Forces windup 1 at the current time, then hands soul ownership to the combatant; one
            // tick must clear the attack to 0 with no damage. The key is removed and transient
            // state reset afterwards.
            mob.corruptionAttack(1, clock.getGameTime());
            mob.getPersistentData().putString("lotm_soul_owner", combatant.getUUID().toString());
            CorruptionBody.tick(mob);
            ck(mob.corruptionAttack() == 0 && combatant.getHealth() == health, "control_interrupt_cancels_stored_windup");
            mob.getPersistentData().remove("lotm_soul_owner");
            WildBeyonderPowers.resetTransient(mob);

            var z = EntityTypes.ZOMBIE.create(l, EntitySpawnReason.EVENT);
            ck(z != null, "hostile_fixture");
            z.snapTo(mob.getX() + 2.0, mob.getY(), mob.getZ(), 0f, 0f);
            // The zombie has no AI, so it stays 2 blocks from the body; the combatant is moved 50
            // blocks away to leave the zombie as the only target.
            z.setNoAi(true);
            l.addFreshEntity(z);
            actors.add(z);
            loaded.ensureVisible();
            combatant.snapTo(at.getX() + 50, at.getY(), at.getZ(), 0f, 0f);
            float before = z.getHealth();
            mob.setTarget(z);
            // A 141-tick jump clears the earlier attack's timing, and 24 more ticks reach impact,
            // matching the windup length measured above.
            clock.setGameTime(clock.getGameTime() + 141L);
            CorruptionBody.tick(mob);
            clock.setGameTime(clock.getGameTime() + 24L);
            CorruptionBody.tick(mob);
            ck(z.getHealth() < before, "corrupted_body_can_hunt_a_real_hostile");

            observed = mob; drops = null;
            // Maximum float damage from a generic kill source ensures death. The drop counts of
            // items compatible with "fool_7" must sum to exactly 1.
            mob.hurtServer(l, l.damageSources().genericKill(), Float.MAX_VALUE);
            ck(drops != null && drops.stream().filter(i -> OccultContent.compatible(i.getItem(), "fool_7"))
                    .mapToInt(i -> i.getItem().getCount()).sum() == 1, "exactly_one_characteristic_on_real_death");
            // Drops join actors so finally discards any left lying in the world.
            actors.addAll(drops);
            ck(!p.isAlive() && PlayerService.state(p).currentSequence() == null && combatant.isAlive(), "original_owner_stays_dead_and_other_player_unaffected");
            AdminControls.sequence(combatant, "sun", 9);
            // With the gamerule off, begin on the combatant at sun 9 must leave "sun_9" in place.
            l.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(), false, server);
            LossOfControl.begin(combatant);
            ck(PlayerService.state(combatant).sequenceId().equals("sun_9"), "gamerule_still_disables_player_loss");
            for (var id : CorruptionSounds.IDS) ck(CorruptionSounds.get(id) != null, "foley_registered");
            // Reached only after every check passed; apart from checks and forms, each field holds
            // a fixed literal.
            var report = new JsonObject();
            report.addProperty("status", "PASS"); report.addProperty("checks", checks); report.addProperty("forms", forms);
            report.addProperty("nativeSaveReload", true); report.addProperty("sameOrigin", true); report.addProperty("nativePlayerDeath", true);
            report.addProperty("duplicateTriggerRejected", true); report.addProperty("cancelledAdmissionPreservesCharacter", true);
            report.addProperty("persistentBody", true); report.addProperty("clientOpened", false); report.addProperty("connectedMultiplayer", false);
            Path file = Path.of("build-reports/0290/corruption-server.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // Cleanup runs on success and on any thrown check. Entities are removed before the
            // blocks are written back over the fixture box.
            rejectBody = false; observed = null; drops = null;
            NeoForge.EVENT_BUS.unregister(CorruptionSmoke.class);
            l.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(), rule, server);
            clock.setGameTime(start);
            l.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            l.removePlayerImmediately(combatant, Entity.RemovalReason.DISCARDED);
            // Skips bodies already discarded inside the form loop.
            for (var e : actors) if (!e.isRemoved()) e.discard();
            for (var e : blocks.entrySet()) l.setBlock(e.getKey(), e.getValue(), Block.UPDATE_CLIENTS);
        }
    }

    private CorruptionSmoke() {}
}
