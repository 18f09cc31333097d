/*
 * Runs a server-side smoke pass over remotely controlled "bodies" in three scenarios: Marionette
 * bodies, Error parasitism and avatars, and conceptual theft. Each scenario runs in its own
 * SeaFixture, and `run` adds up their check counts into a JSON report. The shared helpers spawn
 * bodies, claim them in InfectedArchive, select them through InfectedControl, step the game clock
 * and RevampRuntime, and drive a full potion advancement on a body. Order matters throughout: a
 * body is claimed before it is selected, and each `select` or tick step moves the fixture clock
 * forward before sending input, so time-based state sees a later game time.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.LivedDigestion;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Holds only static members and has a private constructor, so `run` is the only entry point and
 * nothing is instantiated.
 */
public final class PersistentBodiesSmoke {
    /**
     * Spawns a WildBeyonderEntity configured for `path` and `sequence`, placed at offset (x, 0, z)
     * from the fixture anchor, and adds it to the level and the fixture's actor list. For example,
     * `mob(f, "tyrant", 8, 0, 4)` creates a sequence 8 tyrant four blocks along z from the anchor.
     */
    private static WildBeyonderEntity mob(SeaFixture f, String path, int sequence, int x, int z) {
        WildBeyonderEntity mob = WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
        // The entity type factory may return null, so this is checked before `configure`
        // dereferences the result.
        f.ck(mob != null, "body factory");
        mob.configure(path, sequence, 0, false);
        mob.snapTo(f.at.add(x, 0.0, z));
        // The body starts with its own AI enabled. Later checks rely on this baseline to see
        // claims and selections switch bodies into no-AI standby.
        mob.setNoAi(false);
        mob.setOnGround(true);
        f.l.addFreshEntity(mob);
        f.actors.add(mob);
        // Called after the entity is added, so the new body's area is made visible with the entity
        // already present.
        f.area.ensureVisible();
        return mob;
    }

    /**
     * Claims `body` for the fixture player directly in InfectedArchive, without casting a skill.
     * The claim records the UUID, owner, display name, pathway, rank, dimension id, skill, whether
     * the body is a player, the current game time and 100. It then runs the acquisition hooks for
     * the given infection stage. A null row means the archive refused the claim.
     */
    private static InfectedArchive.Infection claim(
        SeaFixture f,
        LivingEntity body,
        String skill,
        String stage
    ) throws Exception {
        InfectedArchive archive = InfectedArchive.get(f.server);
        InfectedArchive.Infection row = archive.claim(
            body.getUUID(),
            f.p.getUUID(),
            body.getName().getString(),
            PersistentBodies.path(body),
            PersistentBodies.rank(body),
            f.l.dimension().identifier().toString(),
            skill,
            body instanceof ServerPlayer,
            f.clock.getGameTime(),
            100
        );
        f.ck(row != null, "one claim for one UUID");
        // `acquired` applies the requested stage ("deep" in these scenarios), and later checks
        // expect this to put the body into standby.
        PersistentBodies.acquired(f.p, body, row, stage);
        // Only the Marionette skill also registers the body with BizarroMarionettes. Error-path
        // claims skip this step.
        if (skill.equals("fool_4_marionette_theatre")) {
            BizarroMarionettes.captured(f.p, body, row);
        }
        // Returns the archive's current record rather than `row`, so the caller sees the state
        // after the hooks above have run.
        return archive.find(body.getUUID());
    }

    /**
     * Opens the control session, moves the clock forward 6 ticks, then sends a "select" or
     * "observe" input naming the body by UUID string. The remaining input fields are zero because
     * only the action and target matter here.
     */
    private static void select(SeaFixture f, LivingEntity body, boolean observe) {
        InfectedControl.open(f.p);
        f.clock.setGameTime(f.clock.getGameTime() + 6L);
        InfectedControl.input(
            f.p,
            new InfectedNetwork.Input(observe ? "observe" : "select", body.getUUID().toString(), 0, 0f, 0f)
        );
    }

    /**
     * Simulates `count` server ticks for the controller. Each step advances the game time and the
     * player's tickCount by one, sends a "move" input carrying `flags` (1 in the movement tests, 0
     * when idling), then runs RevampRuntime so the input of a step is seen in that same step. For
     * example, `ticks(f, 60, 0)` advances the clock by 60 with no movement.
     */
    private static void ticks(SeaFixture f, int count, int flags) {
        for (int i = 0; i < count; i++) {
            f.clock.setGameTime(f.clock.getGameTime() + 1L);
            f.p.tickCount++;
            InfectedControl.input(f.p, new InfectedNetwork.Input("move", "", flags, 0f, 0f));
            RevampRuntime.tick(f.p);
        }
    }

    /**
     * Drops `stack` as a real item entity at the body's feet. The pickup delay is cleared so
     * BodyProgression.collect can gather it straight away.
     */
    private static void drop(SeaFixture f, LivingEntity body, ItemStack stack) {
        ItemEntity item = new ItemEntity(f.l, body.getX(), body.getY(), body.getZ(), stack);
        item.setNoPickUpDelay();
        f.l.addFreshEntity(item);
        f.actors.add(item);
        f.area.ensureVisible();
    }

    /**
     * Satisfies digestion through the normal aggregate instead of an admin shortcut. It calls
     * `livedSecond` once per second of the level's required minutes (for example, 5 minutes gives
     * 300 calls), then adds exactly the level's experience goal. The state is saved back onto the
     * body before checking that acting reached at least 80 with zero administrative acting.
     */
    private static void digest(SeaFixture f, Mob body) {
        CharacterState state = BodyProgression.state(body);
        int seconds = LivedDigestion.minutes(state.currentSequence().level()) * 60;
        for (int i = 0; i < seconds; i++) {
            state.livedSecond();
        }
        state.livedExperience(LivedDigestion.experienceGoal(state.currentSequence().level()));
        BodyProgression.save(body, state);
        f.ck(
            state.administrativeActing() == 0 && state.actingPercent() >= 80,
            "digestion uses real aggregate time/experience, no admin override"
        );
    }

    /**
     * Drives one real potion advancement of a selected body to the sequence id `next`. The steps
     * are: confirm the body starts undigested, equip an identified potion, digest, drop and
     * collect the ritual items, drink, then verify that only the body advanced. It then checks
     * that the bottle's identity cannot be committed again, even from a stale inventory copy.
     */
    private static void advance(
        SeaFixture f,
        WildBeyonderEntity body,
        String next,
        ItemStack... ritual
    ) throws Exception {
        select(f, body, false);
        f.ck(InfectedControl.host(f.p) == body, "selected body before progression");
        CharacterState state = BodyProgression.state(body);
        // A freshly claimed body must start at 0 acting. Otherwise the ACTING_INCOMPLETE check
        // below would not prove anything.
        f.ck(state.actingPercent() == 0, "import grants no digestion");
        // The item id is built from the target sequence, so "tyrant_7" looks up "potion_tyrant_7".
        ItemStack bottle = new ItemStack(LotmMod.item("potion_" + next));
        // A random identity token makes this bottle unique. The ingestion journal later tracks
        // consumption by this token.
        String token = UUID.randomUUID().toString();
        bottle.set(LotmMod.POTION_IDENTITY.get(), token);
        // Exact copy of the bottle, put back into the offhand after the drink
        // to stand in for stale entity NBT.
        ItemStack duplicate = bottle.copy();
        body.setItemSlot(EquipmentSlot.OFFHAND, bottle);
        // Rejection codes are checked in order: before digestion the body fails on acting, and
        // after digesting it fails on the ritual. This shows the owner's own state does not stand
        // in for either requirement.
        f.ck(BodyProgression.rejection(body, bottle).equals("ACTING_INCOMPLETE"), "undigested body rejects safe potion");
        digest(f, body);
        f.ck(
            BodyProgression.rejection(body, bottle).equals("RITUAL_INCOMPLETE"),
            "owner advancement flags cannot satisfy body ritual"
        );
        // The varargs ritual stacks are dropped as separate item entities, for example 16 bones
        // and 8 soul sand for "death_7".
        for (ItemStack stack : ritual) {
            drop(f, body, stack);
        }
        f.ck(
            BodyProgression.collect(f.p, body),
            "real nearby item entities move into body's own inventory"
        );
        f.ck(
            BodyProgression.ritual(body, next),
            "actual native stock alternative recognized on body inventory"
        );
        // Sequence, health and main-hand item are captured before drinking so the checks after the
        // drink can compare against them.
        String original = PlayerService.state(f.p).sequenceId();
        float hp = body.getHealth();
        ItemStack weapon = body.getMainHandItem();
        BodyProgression.drink(f.p, body);
        // The drink is resolved through the runtime, so 60 idle ticks pass before any result is
        // checked.
        ticks(f, 60, 0);
        f.ck(
            BeyonderActors.sequence(body) == Integer.parseInt(next.substring(next.lastIndexOf('_') + 1)),
            "physical actor rank advanced"
        );
        f.ck(BodyProgression.state(body).sequenceId().equals(next), "independent progression aggregate advanced");
        f.ck(PlayerService.state(f.p).sequenceId().equals(original), "true identity stays unchanged");
        f.ck(body.getMainHandItem() == weapon, "progression neither replaces nor clones equipment");
        f.ck(body.getHealth() >= hp, "rank health reconciled");
        f.ck(body.getOffhandItem().isEmpty(), "one physical potion consumed");
        f.ck(PlayerService.ingestionJournal(f.server).consumed(token), "shared global journal records bottle identity");
        CharacterState nextState = BodyProgression.state(body);
        // Committing the same token with a fresh random UUID must fail, so a spent bottle stays
        // spent whichever body or account presents it.
        f.ck(
            !PlayerService.ingestionJournal(f.server).commit(
                UUID.fromString(token),
                UUID.randomUUID(),
                nextState
            ),
            "duplicate bottle denied across all body/account UUIDs"
        );
        // The untouched copy goes back into the offhand, and `initialize` runs as it would on
        // reload. The spent token has to be detected and the bottle removed.
        body.setItemSlot(EquipmentSlot.OFFHAND, duplicate);
        BodyProgression.initialize(body);
        f.ck(body.getOffhandItem().isEmpty(), "recovery removes a spent bottle from stale entity NBT");
        // Clearing and reselecting shows that the advanced sequence is read back from the body,
        // not from session state.
        InfectedControl.clear(f.p);
        select(f, body, false);
        f.ck(BodyProgression.state(body).sequenceId().equals(next), "reselect preserves advanced body");
    }

    /**
     * Marionette scenario with a Fool sequence 4 controller. It covers: switching between two
     * claimed bodies without moving anyone, HUD snapshot fields, selecting a body 800 blocks away
     * with chunk tracking and entity pairing, independent advancement of two pathways, kill
     * experience, NBT reload, archive reread, logout and login resume, use permission, damage and
     * death, and two corruption cases.
     */
    private static int bodies(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 20032)) {
            f.ready(5, "");
            PlayerService.save(f.p, CharacterState.adminSequence("fool", 4));
            f.bind("fool_4_marionette_theatre");
            InfectedArchive archive = InfectedArchive.get(server);

            WildBeyonderEntity one = mob(f, "tyrant", 8, 0, 4);
            WildBeyonderEntity two = mob(f, "death", 8, 6, 3);
            // Both bodies are claimed at "deep" stage so either can be selected directly.
            claim(f, one, "fool_4_marionette_theatre", "deep");
            claim(f, two, "fool_4_marionette_theatre", "deep");

            Vec3 original = f.p.position();
            Vec3 first = one.position();
            Vec3 second = two.position();
            select(f, one, false);
            f.ck(InfectedControl.host(f.p) == one, "original body selected");
            f.ck(f.p.position().equals(original) && one.position().equals(first), "entry swaps no physical coordinates");
            // Flag 1 makes each of the 5 tick inputs a movement, so the host's position must
            // change.
            ticks(f, 5, 1);
            Vec3 left = one.position();
            f.ck(!left.equals(first), "remote input moves actual mob");
            // After switching to `two`, every recorded position is compared again. Selection
            // changes only the controller's view and input target.
            select(f, two, false);
            f.ck(
                one.position().equals(left) && two.position().equals(second) && f.p.position().equals(original),
                "switch affects perspective/input only"
            );
            f.ck(one.isNoAi() && one.isAlive() && !one.isInvulnerable(), "inactive body waits vulnerable at its location");
            f.ck(f.l.getEntity(one.getUUID()) == one, "other server observers resolve same physical entity");
            // A second probe player placed 2 blocks east of `one` must resolve the same entity by
            // UUID, showing the body is one shared world entity.
            SeaFixture.Probe observer = new SeaFixture.Probe(f.l, "BodyObserver");
            observer.snapTo(left.add(2.0, 0, 0));
            f.l.addNewPlayer(observer);
            f.actors.add(observer);
            f.area.ensureVisible();
            f.ck(observer.level().getEntity(one.getUUID()) == one, "second player resolves the same UUID in the level");
            // The snapshot is given an empty "bodies" array before `PersistentBodies.snapshot`
            // fills in the true and current body profiles.
            JsonObject snapshot = new JsonObject();
            snapshot.add("bodies", new JsonArray());
            PersistentBodies.snapshot(f.p, snapshot);
            f.ck(
                snapshot.getAsJsonObject("trueBody").get("path").getAsString().equals("fool")
                    && snapshot.getAsJsonObject("currentBody").get("path").getAsString().equals("death"),
                "HUD profiles separate true/current pathway"
            );
            f.ck(
                !InfectedControl.hostSkills(two).contains("fool_4_marionette_theatre"),
                "true-body powers are not automatically inherited"
            );

            // Control is cleared before the distant body is moved, so the move does not happen
            // during an active session.
            InfectedControl.clear(f.p);
            BlockPos distant = f.base.offset(800, 0, 0);
            // The distant area is loaded only inside this try-with-resources block. The body is
            // moved back to `second` after the block closes it.
            try (SmokeLoadedArea remoteArea = new SmokeLoadedArea(f.l, distant)) {
                two.snapTo(Vec3.atBottomCenterOf(distant));
                remoteArea.ensureVisible();
                select(f, two, false);
                f.ck(InfectedControl.host(f.p) == two, "distant loaded body can be selected");
                f.ck(f.p.position().equals(original), "remote tracking never relocates account");
                f.ck(
                    f.p.getChunkTrackingView().contains(two.chunkPosition()),
                    "native chunk view tracks remote center"
                );
                f.ck(
                    !f.p.getChunkTrackingView().contains(f.p.chunkPosition()),
                    "network view is distinct from physical simulation center"
                );
                // Forty rounds of acknowledging a batch, sending more chunks and updating remote
                // tracking let the chunk pipeline deliver the remote chunks. Entity pairing is
                // checked only after that.
                for (int batch = 0; batch < 40; batch++) {
                    f.p.connection.chunkSender.onChunkBatchReceivedByClient(64f);
                    f.p.connection.chunkSender.sendNextChunks(f.p);
                    RemoteBodyTracking.update(f.p);
                }
                f.ck(
                    f.l.getChunkSource().chunkMap.getPlayersWatching(two).contains(f.p),
                    "native entity pairing includes distant camera host after native chunk packets"
                );
                // Control is cleared while the remote area is still loaded, so unpairing and
                // restoring the chunk view can be checked against a live entity.
                InfectedControl.clear(f.p);
                f.ck(
                    f.p.getChunkTrackingView().contains(f.p.chunkPosition()),
                    "return restores native player chunk view"
                );
                f.ck(
                    !f.l.getChunkSource().chunkMap.getPlayersWatching(two).contains(f.p),
                    "native pairing removes distant host on return to physical body"
                );
                f.ck(two.position().equals(Vec3.atBottomCenterOf(distant)), "return leaves remote entity where it stood");
                // A checkpoint is forced so the archive's stored x coordinate can be compared with
                // the body's actual x.
                PersistentBodies.checkpoint(two);
                InfectedArchive.Body saved = archive.detail(two.getUUID());
                f.near(saved.x(), two.getX(), "last-known coordinates stored");
            }
            two.snapTo(second);
            f.area.ensureVisible();

            // Tyrant needs 8 prismarine shards and Death needs 16 bones plus 8 soul sand. Both
            // advance from 8 to 7 on separate aggregates.
            advance(f, one, "tyrant_7", new ItemStack(Items.PRISMARINE_SHARD, 8));
            advance(
                f,
                two,
                "death_7",
                new ItemStack(Items.BONE, 16),
                new ItemStack(Items.SOUL_SAND, 8)
            );
            f.ck(
                BodyProgression.state(one).sequenceId().equals("tyrant_7")
                    && BodyProgression.state(two).sequenceId().equals("death_7"),
                "two different paths evolve independently"
            );
            // A sequence 4 potion must be rejected with "unsupported_sequence", which is lowercase
            // unlike the earlier rejection codes.
            f.ck(
                BodyProgression.rejection(one, new ItemStack(LotmMod.item("potion_tyrant_4")))
                    .equals("unsupported_sequence"),
                "player-only S4 readiness cannot bypass native mob progression boundary"
            );

            // The victim is set to 1 health and hit with a mob-attack source attributed to `two`,
            // so the kill counts as the controlled body's.
            Zombie victim = f.zombie(8, 3);
            victim.setHealth(1f);
            long xp = BodyProgression.state(two).livedDigestion().experience();
            long trueXp = PlayerService.state(f.p).livedDigestion().experience();
            victim.hurtServer(f.l, f.l.damageSources().mobAttack(two), 1000f);
            f.ck(
                BodyProgression.state(two).livedDigestion().experience() > xp,
                "real controlled-mob kill credits native experience to its own digestion"
            );
            f.ck(
                victim.wasExperienceConsumed()
                    && PlayerService.state(f.p).livedDigestion().experience() == trueXp,
                "kill experience is not duplicated as orbs or original-account digestion"
            );

            // Saves `one` to NBT and loads it back into the same entity, then posts a join event
            // (last argument true). Together these simulate a reload that must keep UUID,
            // position, standby and sequence.
            TagValueOutput output = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING,
                f.l.registryAccess()
            );
            one.saveWithoutId(output);
            UUID uuid = one.getUUID();
            Vec3 pos = one.position();
            one.load(
                TagValueInput.create(ProblemReporter.DISCARDING, f.l.registryAccess(), output.buildResult())
            );
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(one, f.l, true));
            f.ck(
                one.getUUID().equals(uuid) && one.position().equals(pos) && one.isNoAi(),
                "native NBT rejoin preserves UUID, position and standby"
            );
            f.ck(BodyProgression.state(one).sequenceId().equals("tyrant_7"), "native NBT reload preserves independent sequence");
            // A new archive instance reads lotm/infections.json under the world root, so the
            // sequence 7 comes from persisted data rather than the shared in-memory archive.
            InfectedArchive reopened = new InfectedArchive(
                server.getWorldPath(LevelResource.ROOT).resolve("lotm/infections.json")
            );
            f.ck(reopened.find(one.getUUID()).sequence() == 7, "fresh archive read has updated sequence");

            select(f, one, false);
            // Logout has to end control, keep the body in standby and store its UUID. Login then
            // resumes control of that same body.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(f.p));
            f.ck(!InfectedControl.controlling(f.p) && one.isNoAi(), "logout closes inputs and keeps standby physical body");
            f.ck(archive.resume(f.p.getUUID()) != null, "last controlled UUID stored for reconnect");
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(f.p));
            f.ck(InfectedControl.host(f.p) == one, "loaded eligible body resumes on login");
            InfectedControl.clear(f.p);

            // Use permission is denied for every player and block, then restored to allow-all so
            // the rest of the scenario can still select bodies.
            WorldService.setUsePermission((p, b) -> false);
            select(f, one, false);
            f.ck(!InfectedControl.controlling(f.p), "protected body cannot be remotely entered");
            WorldService.setUsePermission((p, b) -> true);

            float hp = one.getHealth();
            // Invulnerability time and damage cooldown are reset before each hit so neither hit is
            // absorbed. The first hit (3) only injures; the second (10000) kills.
            one.setInvulnerableTime(0);
            one.damageCooldownTime = 0;
            one.hurtServer(f.l, f.l.damageSources().generic(), 3f);
            f.ck(one.getHealth() < hp, "standby receives real damage");
            one.setInvulnerableTime(0);
            one.damageCooldownTime = 0;
            one.hurtServer(f.l, f.l.damageSources().generic(), 10000f);
            f.ck(
                archive.find(uuid).dead() && archive.owned(f.p.getUUID()).stream().noneMatch(row -> row.body().equals(uuid)),
                "death permanently removes availability"
            );
            // Claiming the dead UUID again, even with different name and sequence, must return
            // null.
            f.ck(
                archive.claim(uuid, f.p.getUUID(), "stale", "tyrant", 7, f.l.dimension().identifier().toString(),
                    "fool_4_marionette_theatre", false, f.clock.getGameTime(), 100) == null,
                "dead UUID cannot be recreated from stale data"
            );

            // A third tyrant body goes through digestion and ritual, then drinks an unguided
            // potion while its persistent "lotm_sanity" is 0.5.
            WildBeyonderEntity unstable = mob(f, "tyrant", 8, -5, 3);
            claim(f, unstable, "fool_4_marionette_theatre", "deep");
            select(f, unstable, false);
            digest(f, unstable);
            drop(f, unstable, new ItemStack(Items.PRISMARINE_SHARD, 8));
            BodyProgression.collect(f.p, unstable);
            ItemStack dangerous = new ItemStack(LotmMod.item("potion_tyrant_7"));
            dangerous.set(LotmMod.POTION_IDENTITY.get(), UUID.randomUUID().toString());
            dangerous.set(LotmMod.POTION_UNGUIDED.get(), true);
            unstable.setItemSlot(EquipmentSlot.OFFHAND, dangerous);
            unstable.getPersistentData().putDouble("lotm_sanity", 0.5);
            BodyProgression.drink(f.p, unstable);
            ticks(f, 60, 0);
            f.ck(
                unstable.corrupted() && !InfectedControl.controlling(f.p)
                    && !PersistentBodies.dominated(unstable),
                "unguided potion sanity loss breaks control and transforms the same physical mob"
            );
            // After losing control, the potion is still gone and the sequence is "tyrant_7", so
            // the advancement is neither refunded nor duplicated.
            f.ck(
                unstable.getOffhandItem().isEmpty()
                    && BodyProgression.state(unstable).sequenceId().equals("tyrant_7"),
                "loss of control does not refund or duplicate potion progression"
            );
            // This body is corrupted before it is claimed. A post-tick event is then posted so the
            // per-tick handling runs, and control must still be held.
            WildBeyonderEntity capturedCorrupt = mob(f, "death", 8, -8, 3);
            capturedCorrupt.becomeCorrupted();
            claim(f, capturedCorrupt, "fool_4_marionette_theatre", "deep");
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(capturedCorrupt));
            f.ck(
                PersistentBodies.dominated(capturedCorrupt) && capturedCorrupt.isNoAi(),
                "Bizarro can retain a body already corrupted at legitimate capture"
            );
            // Returns the fixture's running check count for `run` to add up.
            return f.checks;
        }
    }

    /**
     * Error sequence 4 scenario. First it covers parasitism: a hidden first infection, observation
     * without control, then deepening to standby on a second cast. Then it covers time-worm
     * avatars paid for with a characteristic, and control of a real player gated by PvP, consent
     * and crouch escape.
     */
    private static int parasite(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 20128)) {
            f.ready(5, "");
            PlayerService.save(f.p, CharacterState.adminSequence("error", 4));
            f.bind("error_4_parasitism");
            WildBeyonderEntity mob = mob(f, "sun", 9, 0, 4);
            InfectedArchive archive = InfectedArchive.get(server);

            f.aim(mob.getEyePosition());
            // This is a real cast aimed at the mob's eyes, not a direct archive claim. The first
            // infection must be "hidden" and leave the mob's AI running.
            f.cast();
            f.ck(ParasiteArts.busy(f.p), "parasitism uses real hotbar dispatch");
            f.ticks(60);
            f.ck(
                archive.stage(mob.getUUID()).equals("hidden") && archive.find(mob.getUUID()) != null,
                "first infection is hidden"
            );
            f.ck(
                !mob.isNoAi() && !PersistentBodies.dominated(mob),
                "hidden host retains its own AI"
            );
            // Selecting a hidden host must fail, while observing it succeeds without making the
            // observer its controller.
            select(f, mob, false);
            f.ck(!InfectedControl.controlling(f.p), "hidden infection does not authorize control");
            select(f, mob, true);
            f.ck(
                InfectedControl.observing(f.p) && InfectedControl.controller(mob) == null,
                "observation has no input lease"
            );
            Vec3 at = mob.position();
            // Ten movement ticks while only observing must leave the host's position and AI
            // unchanged.
            ticks(f, 10, 1);
            f.ck(
                mob.position().equals(at) && !mob.isNoAi(),
                "observation cannot move or suspend host"
            );

            InfectedControl.clear(f.p);
            // After 100 ticks, the host is set to half its maximum health before the second cast,
            // and 200 ticks are allowed for deepening to "deep".
            f.ticks(100);
            mob.setHealth(mob.getMaxHealth() * 0.5f);
            f.aim(mob.getEyePosition());
            f.cast();
            f.ck(ParasiteArts.busy(f.p), "second cast deepens owned hidden host");
            f.ticks(200);
            f.ck(
                archive.stage(mob.getUUID()).equals("deep") && mob.isNoAi(),
                "deep infection enters physical standby"
            );
            select(f, mob, false);
            f.ck(InfectedControl.host(f.p) == mob, "Error host shares Fool remote infrastructure");
            InfectedControl.clear(f.p);

            // With no characteristic in the inventory, the time-worm cast must leave the owned
            // count at 1, the parasitism host only.
            f.bind("error_4_time_worms");
            f.cast();
            f.ck(
                archive.owned(f.p.getUUID()).size() == 1,
                "avatar cannot be created without a physical characteristic"
            );
            // After adding an error 9 characteristic, the player faces yaw 90 and pitch 0 and
            // casts again. Owned rows are then filtered by skill to find the avatar.
            f.p.getInventory().add(OccultContent.characteristic("error", 9));
            f.p.setYRot(90f);
            f.p.setXRot(0f);
            f.cast();
            List<InfectedArchive.Infection> avatars = archive.owned(f.p.getUUID())
                .stream()
                .filter(row -> row.skill().equals("error_4_time_worms"))
                .toList();
            f.ck(avatars.size() == 1, "one paid original avatar exists");
            Mob avatar = (Mob) f.l.getEntity(avatars.getFirst().body());
            f.actors.add(avatar);
            f.ck(
                BodyProgression.state(avatar).sequenceId().equals("error_9")
                    && PlayerService.state(f.p).sequenceId().equals("error_4"),
                "avatar does not copy S4 progression"
            );
            f.ck(
                f.p.getInventory().countItem(
                    OccultContent.CHARACTERISTICS.get("error_9").get()
                ) == 0,
                "physical characteristic debited once"
            );
            // The avatar is killed outright, and the owner's time losses must rise by exactly 4.
            int before = archive.timeLosses(f.p.getUUID());
            avatar.hurtServer(f.l, f.l.damageSources().generic(), 10000f);
            f.ck(
                archive.find(avatar.getUUID()).dead()
                    && archive.timeLosses(f.p.getUUID()) == before + 4,
                "avatar death forfeits four finite worms"
            );

            // A second real player at tyrant 8 serves as the host. With both PvP flags false,
            // acquisition eligibility (range argument 24) must be refused.
            SeaFixture.Probe guest = new SeaFixture.Probe(f.l, "BodyHostPermission");
            guest.snapTo(f.at.add(3, 0, 3));
            f.l.addNewPlayer(guest);
            f.actors.add(guest);
            f.area.ensureVisible();
            PlayerService.save(guest, CharacterState.adminSequence("tyrant", 8));
            OccultService.save(guest, new OccultState());
            f.p.pvp = false;
            guest.pvp = false;
            f.ck(
                !InfectedControl.acquisitionEligible(f.p, guest, 24),
                "mutual PvP permission required"
            );
            guest.pvp = true;
            f.p.pvp = true;
            // Once both players allow PvP, the guest is claimed through the helper as a "deep"
            // parasitism host and then selected.
            claim(f, guest, "error_4_parasitism", "deep");
            select(f, guest, false);
            f.ck(InfectedControl.controller(guest) == f.p, "permitted real player can be controlled");
            f.ck(
                !PlayerService.canConsume(guest, "tyrant_7", false),
                "real account advancement blocked without explicit consent"
            );
            // A consent input from the controller must not set the guest's
            // "lotm_body_progression_consent" flag. Only the guest's own input with 1 grants it,
            // and 0 revokes it.
            InfectedControl.input(f.p, new InfectedNetwork.Input("consent", "", 1, 0f, 0f));
            f.ck(
                !guest.getPersistentData().getBooleanOr("lotm_body_progression_consent", false),
                "controller cannot consent for another real account"
            );
            InfectedControl.input(guest, new InfectedNetwork.Input("consent", "", 1, 0f, 0f));
            f.ck(
                PlayerService.canConsume(guest, "tyrant_7", false),
                "host's own explicit permission enables existing potion validation"
            );
            InfectedControl.input(guest, new InfectedNetwork.Input("consent", "", 0, 0f, 0f));
            f.ck(
                !PlayerService.canConsume(guest, "tyrant_7", false),
                "host can revoke progression permission immediately"
            );
            // With the guest crouching, 41 idle ticks must end the session.
            guest.setShiftKeyDown(true);
            ticks(f, 41, 0);
            f.ck(
                !InfectedControl.controlling(f.p),
                "host's real crouch resistance escapes control"
            );
            return f.checks;
        }
    }

    /**
     * Error conceptual theft scenario. A first cast closes distance to a zombie, a second cast
     * swaps positions with it, then a blaze fireball that was seen is borrowed as a single lease.
     */
    private static int theft(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 20224)) {
            f.ready(5, "");
            PlayerService.save(f.p, CharacterState.adminSequence("error", 4));
            f.bind("error_4_conceptual_theft");
            Zombie target = f.zombie(0, 9);
            Vec3 start = f.p.position();
            Vec3 other = target.position();
            f.aim(target.getEyePosition());
            f.cast();
            // The player's distance to the zombie is compared with 2.5 after the first cast. The
            // zombie must stay put and no remote session may start.
            f.near(f.p.distanceTo(target), 2.5, "distance theft physically closes the gap");
            f.ck(
                target.position().equals(other) && !InfectedControl.controlling(f.p),
                "distance theft does not start a remote session"
            );
            // 161 ticks pass before each follow-up cast, and `aux` is called before the position
            // theft.
            f.ticks(161);
            f.aux();
            f.aim(target.getEyePosition());
            Vec3 before = f.p.position();
            f.cast();
            f.ck(
                f.p.position().equals(other) && target.position().equals(before),
                "position theft intentionally exchanges real physical locations"
            );
            f.ticks(161);
            f.aux();

            // The zombie is discarded and the player returned to `start` so the blaze test starts
            // from a known layout.
            target.discard();
            f.p.snapTo(start);
            // The blaze has AI disabled and sits 6 blocks along z. The fireball it owns is spawned
            // by hand, moving in +z, so the player's book records a sighting of it.
            Blaze blaze = EntityTypes.BLAZE.create(f.l, EntitySpawnReason.EVENT);
            blaze.setNoAi(true);
            blaze.snapTo(start.add(0, 0, 6));
            f.l.addFreshEntity(blaze);
            f.actors.add(blaze);
            f.area.ensureVisible();
            f.aim(blaze.getEyePosition());
            SmallFireball fireball = new SmallFireball(f.l, blaze, new Vec3(0, 0, 1));
            f.l.addFreshEntity(fireball);
            f.actors.add(fireball);
            f.ck(
                !RevampStorage.book(f.p)
                    .known(blaze.getUUID(), f.clock.getGameTime())
                    .isEmpty(),
                "conceptual capability theft requires real witnessed manifestation"
            );
            f.cast();
            // Seventeen ticks after the cast, exactly one borrow must be recorded and the blaze's
            // fireball blocked. `returnLoan` then hands it back.
            f.ticks(17);
            f.ck(
                RevampStorage.book(f.p).borrow != null
                    && RevampTransfers.blocked(blaze, "vanilla_blaze_fireball"),
                "conceptual capability mode uses a single recorded lease and suppresses the source"
            );
            RevampTransfers.returnLoan(f.p);
            return f.checks;
        }
    }

    /**
     * Runs the three scenarios in order, each closing its fixture before the next starts, and
     * returns their summed check count. The report is written only if no scenario throws, so
     * "PASS" is always paired with a completed run. The fixed flags record which kinds of coverage
     * the run claims (true) and which it does not (false).
     */
    public static int run(MinecraftServer server) throws Exception {
        int checks = bodies(server) + parasite(server) + theft(server);
        JsonObject report = new JsonObject();
        report.addProperty("status", "PASS");
        report.addProperty("checks", checks);
        report.addProperty("nativeChunkView", true);
        report.addProperty("nativeEntityPairing", true);
        report.addProperty("nativeEntityNBT", true);
        report.addProperty("independentPotionJournal", true);
        report.addProperty("connectedMultiplayer", false);
        report.addProperty("clientVisuals", false);
        report.addProperty("fullProcessRestart", false);
        // The path is relative to the process working directory. Parent directories are created
        // first, and `writeString` replaces any earlier report.
        Path path = Path.of("build-reports/error-bodies/native-server.json");
        Files.createDirectories(path.getParent());
        Files.writeString(
            path,
            new GsonBuilder().setPrettyPrinting().create().toJson(report)
        );
        return checks;
    }

    /**
     * Private so the class cannot be instantiated.
     */
    private PersistentBodiesSmoke() {}
}
