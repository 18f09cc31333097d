/*
 * Runs an end-to-end mission and ability check against the live overworld, using fake players,
 * real villager, vex and mob fixtures, and placed marker blocks. Each stage drives the real entry
 * points (FoolMissions.interact and contact, PlayerService.action, FoolAbilities.tick) and then
 * asserts on persisted state, inventory tokens and acting progress. The stages run in a fixed
 * order: a cache case, a consultation case, a haunting case, then aura recording. The game clock
 * is moved forward by hand to end channels and cooldowns. Every require shares one static counter,
 * and run returns it only if no check throws; the finally block rewinds the clock, discards
 * fixtures and restores replaced blocks.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.ActingProgress;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.quest.MissionCase;
import br.com.dalnoren.quest.MissionMarkerBlock;
import br.com.dalnoren.quest.MissionMarkerEntity;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Real-entity mission smoke run only in an isolated test world. */
public final class GameplaySmoke {
    /**
     * Count of require calls in the current run, reset to zero at the start of run; it is shared
     * static state, so two overlapping runs would mix their counts.
     */
    private static int checks;

    /**
     * Counts the check before testing it, so a failing check is counted too, but the exception
     * means that count is never returned.
     */
    private static void require(boolean value, String description) {
        checks++;
        if (!value) throw new IllegalStateException("Gameplay smoke: " + description);
    }

    /**
     * Reads the objective count from freshly loaded character state, so it reflects the latest
     * PlayerService.save rather than a cached copy.
     */
    private static int progress(ServerPlayer p, String objective) {
        return PlayerService.state(p).actingDetails().get(objective).count();
    }

    /**
     * Centres the player on the block with zero yaw and pitch; for example, (320, 160, 320)
     * becomes 320.5, 160, 320.5.
     */
    private static void move(ServerPlayer p, BlockPos pos) {
        p.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
    }

    /**
     * Builds the key that tokens carry and count matches, in the form owner:contract:role:index,
     * for example "<owner>:<id>:proof:0".
     */
    private static String identity(MissionCase m, String role, int index) {
        return m.owner + ":" + m.id + ":" + role + ":" + index;
    }

    /**
     * Sums stack sizes over every container slot whose quest identity component equals the key;
     * calling equals on the key keeps stacks without the component from matching.
     */
    private static int count(ServerPlayer p, String identity) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (identity.equals(s.get(LotmMod.QUEST_IDENTITY.get()))) n += s.getCount();
        }
        return n;
    }

    /**
     * Role "proof" yields a proof item and any other role a clue item; stamping the identity lets
     * count and the mission code tie the stack to one case, role and index.
     */
    private static ItemStack token(MissionCase m, String role, int index) {
        ItemStack stack = new ItemStack(role.equals("proof") ? LotmMod.QUEST_PROOF.get() : LotmMod.QUEST_CLUE.get());
        stack.set(LotmMod.QUEST_IDENTITY.get(), identity(m, role, index));
        return stack;
    }

    /**
     * Overwrites the player's whole mission attachment with this case's JSON; the same call is
     * used to plant a copied case on a second player.
     */
    private static void save(ServerPlayer p, MissionCase m) {
        p.setData(LotmMod.MISSIONS, m.toJson());
    }

    /**
     * Same case setup as the inline cache case in run, except that the start time is read from the
     * level clock, which run has already moved forward by then.
     */
    private static MissionCase contract(ServerPlayer p, LivingEntity tutor, String kind, BlockPos target, BlockPos samples) {
        MissionCase m = new MissionCase();
        m.id = UUID.randomUUID().toString();
        m.owner = p.getUUID().toString();
        m.kind = kind;
        m.epoch = PlayerService.state(p).epoch();
        m.dimension = p.level().dimension().identifier().toString();
        m.tutor = tutor.getUUID().toString();
        m.origin = tutor.blockPosition().asLong();
        m.target = target.asLong();
        m.samples = samples.asLong();
        m.started = p.level().getGameTime();
        m.usedTargets.add(m.target);
        return m;
    }

    /**
     * The bind must be allowed or the run aborts; saving afterwards is what makes the new binding
     * visible to later PlayerService.state reads.
     */
    private static void bind(ServerPlayer p, int slot, String ability) {
        CharacterState s = PlayerService.state(p);
        require(s.bind(0, slot, ability).allowed(), "bind " + ability);
        PlayerService.save(p, s);
    }

    /**
     * Goes through PlayerService.action with an empty argument, the same path a client "cast"
     * action takes.
     */
    private static void cast(ServerPlayer p, int slot) {
        PlayerService.action(p, new LotmNetwork.Action("cast", "", slot));
    }

    /** Refills spirituality so earlier costs do not block later casts. */
    private static void replenish(ServerPlayer p) {
        // Regenerating by the full maximum refills the pool whatever the current amount is.
        CharacterState s = PlayerService.state(p);
        s.regenerate(s.maxSpirituality());
        PlayerService.save(p, s);
    }

    /**
     * The mob is created, positioned and finalized through the NeoForge spawn hook but never added
     * to the world; the check confirms finalizing kept the requested spawn reason, since that
     * reason is what the aura tests vary.
     */
    private static <T extends Mob> T auraMob(ServerLevel world, EntityType<T> type, EntitySpawnReason reason, BlockPos pos) {
        T mob = type.create(world, reason);
        require(mob != null, "aura fixture created: " + reason);
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        EventHooks.finalizeMobSpawn(mob, world, world.getCurrentDifficultyAt(pos), reason, null);
        require(mob.getSpawnType() == reason, "finalized aura origin retained: " + reason);
        return mob;
    }

    /**
     * Serializes the mob without its type id, loads the tag into a fresh LOAD-reason instance of
     * the same type, and requires the spawn reason and UUID to survive, so the copy looks like the
     * same creature to recordAura.
     */
    private static Mob reloadMob(ServerLevel world, Mob mob) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, world.registryAccess());
        mob.saveWithoutId(out);
        Mob loaded = (Mob) mob.getType().create(world, EntitySpawnReason.LOAD);
        require(loaded != null, "aura reload fixture");
        loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, world.registryAccess(), out.buildResult()));
        require(loaded.getSpawnType() == mob.getSpawnType() && loaded.getUUID().equals(mob.getUUID()),
                "origin and target UUID persist in entity NBT");
        return loaded;
    }

    /**
     * Each fixture player gets a random UUID and a fresh state built from null JSON, which must
     * accept the "fool_9" ingest before it is saved.
     */
    private static FakePlayer player(ServerLevel world, String name) {
        FakePlayer p = new FakePlayer(world, new GameProfile(UUID.randomUUID(), name));
        CharacterState s = CharacterState.fromJson(null);
        require(s.ingest("fool_9", false).allowed(), "fixture acquisition");
        PlayerService.save(p, s);
        return p;
    }

    /**
     * Loads the chunk, refuses to overwrite an existing block entity, and records the original
     * state with putIfAbsent, so a position placed twice still restores to its pre-run block.
     * Placement must succeed before the new block entity is cast and configured.
     */
    private static MissionMarkerEntity marker(ServerLevel world, BlockPos pos, MissionCase m, String role, int index,
                                              Map<BlockPos, BlockState> restored) {
        world.getChunk(pos);
        require(world.getBlockEntity(pos) == null, "fixture does not replace existing block entity");
        restored.putIfAbsent(pos, world.getBlockState(pos));
        require(world.setBlock(pos, LotmMod.MISSION_MARKER.get().defaultBlockState(), Block.UPDATE_ALL),
                "place real marker");
        MissionMarkerEntity marker = (MissionMarkerEntity) world.getBlockEntity(pos);
        require(marker != null, "registered marker block entity");
        marker.configure(m.owner, m.id, role, index);
        return marker;
    }

    public static int run(MinecraftServer server) {
        // Aborts unless the JVM was started with -Dlotm.smoke=true, because the run edits blocks
        // and entities in the overworld.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Gameplay smoke requires isolated lotm.smoke server");
        checks = 0;
        ServerLevel world = server.overworld();
        // Baseline for every clock offset below and the value the finally block rewinds to.
        long originalTime = world.getGameTime();
        // The level data is cast to ServerLevelData so the run can set game time directly.
        ServerLevelData clock = (ServerLevelData) world.getLevelData();
        // Insertion order is kept so blocks are restored in the order they were first changed.
        LinkedHashMap<BlockPos, BlockState> restored = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        FakePlayer owner = null;
        FakePlayer other = null;
        try {
            FoolMissions.installBridge();
            owner = player(world, "LotmSmokeOwner");
            other = player(world, "LotmSmokeOther");
            // Fixed fixture layout: samples 8 blocks east of the target and the tutor 12 blocks
            // west.
            BlockPos targetPos = new BlockPos(320, 160, 320);
            BlockPos samplesPos = targetPos.east(8);
            BlockPos tutorPos = targetPos.west(12);
            for (BlockPos pos : List.of(targetPos, samplesPos, tutorPos)) world.getChunk(pos);

            // The tutor gets no AI, invulnerability, a persistent lotm_tutor flag and a service
            // tag, then is added to the real world; it sits in actors so the finally block
            // discards it.
            Villager tutor = EntityTypes.VILLAGER.create(world, EntitySpawnReason.COMMAND);
            require(tutor != null, "create tutor fixture");
            actors.add(tutor);
            tutor.snapTo(tutorPos.getX() + 0.5, tutorPos.getY(), tutorPos.getZ() + 0.5, 0f, 0f);
            tutor.setNoAi(true);
            tutor.setPermanentlyInvulnerable(true);
            tutor.getPersistentData().putBoolean("lotm_tutor", true);
            tutor.addTag("lotm_service_npc");
            require(world.addFreshEntity(tutor), "add actual tutor to server world");

            // Built inline with started set to originalTime, so the case starts at the clock
            // baseline that later offsets are measured from.
            MissionCase m = new MissionCase();
            m.id = UUID.randomUUID().toString();
            m.owner = owner.getUUID().toString();
            m.kind = "cache";
            m.epoch = PlayerService.state(owner).epoch();
            m.dimension = world.dimension().identifier().toString();
            m.tutor = tutor.getUUID().toString();
            m.origin = tutorPos.asLong();
            m.target = targetPos.asLong();
            m.samples = samplesPos.asLong();
            m.started = originalTime;
            m.usedTargets.add(m.target);
            save(owner, m);

            MissionMarkerEntity target = marker(world, targetPos, m, "target", 0, restored);
            ArrayList<MissionMarkerEntity> samples = new ArrayList<>();
            // Three sample markers sit along x at offsets -1, 0 and +1 from samplesPos, with
            // indices 0, 1 and 2.
            for (int i = 0; i < 3; i++) samples.add(marker(world, samplesPos.offset(i - 1, 0, 0), m, "sample", i, restored));

            // Round-trips the target marker through full-metadata NBT; the reloaded instance, not
            // the placed one, is used for the cache interactions below.
            CompoundTag savedMarker = target.saveWithFullMetadata(world.registryAccess());
            MissionMarkerEntity loaded = (MissionMarkerEntity) BlockEntity.loadStatic(
                    targetPos, target.getBlockState(), savedMarker, world.registryAccess());
            require(loaded != null && loaded.owner().equals(m.owner) && loaded.contract().equals(m.id)
                            && loaded.role().equals("target") && loaded.index() == 0,
                    "marker owner and contract survive real NBT load");
            // The loaded block entity is given the world so interactions can check it in place.
            loaded.setLevel(world);
            // Reading the target back from the attachment confirms the JSON written by save parses
            // to the same case.
            require(FoolMissions.state(owner).target == m.target, "mission attachment roundtrip");

            // Claiming the cache before the pendulum reading must fail.
            move(owner, targetPos);
            // The target is claimed before any pendulum reading, so neither the proof flag nor a
            // proof token may appear.
            FoolMissions.interact(owner, loaded);
            require(!FoolMissions.state(owner).proof && count(owner, identity(m, "proof", 0)) == 0,
                    "cannot claim cache before pendulum");
            require(progress(owner, "acting_fool_9_3") == 0, "marker discovery grants no acting");

            save(other, m); // copied persistent case is not enough for physical marker ownership.
            move(other, samplesPos);
            FoolMissions.interact(other, samples.getFirst());
            require(count(other, identity(m, "sample", 0)) == 0, "copied attachment cannot impersonate owner");
            // Clears the copied case so the second player holds no stale contract in later steps.
            save(other, new MissionCase());

            // Standing 20 blocks south of the samples must make the interaction too far to count.
            move(owner, samplesPos.offset(0, 0, 20));
            FoolMissions.interact(owner, samples.getFirst());
            require(count(owner, identity(m, "sample", 0)) == 0, "remote sample interaction refused");
            move(owner, samplesPos);
            // Each sample is taken once, then the first again; every index must still total
            // exactly one token.
            for (MissionMarkerEntity sample : samples) FoolMissions.interact(owner, sample);
            FoolMissions.interact(owner, samples.getFirst());
            for (int i = 0; i < 3; i++) require(count(owner, identity(m, "sample", i)) == 1, "unique physical sample " + i);

            // Use the physical contract clue path, not the ordinary world reading, for this in-place threshold.
            CharacterState state = PlayerService.state(owner);
            // The pendulum goes in slot 0, which the cast actions below use.
            require(state.bind(0, 0, "fool_9_r2_pendulo_de_prospeccao").allowed(), "bind real pendulum");
            PlayerService.save(owner, state);
            double initialSp = state.spirituality();
            // Without a contract clue, prepare returns null and must charge nothing, start no
            // channel and set no comparison flag.
            require(FoolAbilities.prepare(owner, "fool_9_r2_pendulo_de_prospeccao") == null, "missing contract clue falls back to an ordinary world reading");
            require(PlayerService.state(owner).spirituality() == initialSp && !FoolAbilities.isChanneling(owner.getUUID())
                    && !FoolMissions.state(owner).compared, "fallback preparation is free and cannot fabricate contract evidence");
            require(owner.getInventory().add(token(m, "clue", 0)), "give fixture physical clue");
            // With the clue held, a plain cast only opens the menu; the "occult" action with
            // "contract" is what starts the channel and charges the exact catalog cost.
            PlayerService.action(owner, new LotmNetwork.Action("cast", "", 0));
            require(!FoolAbilities.isChanneling(owner.getUUID()) && PlayerService.state(owner).spirituality() == initialSp,
                    "known-target menu opens before charging; optional contract remains separate");
            PlayerService.action(owner, new LotmNetwork.Action("occult", "contract", 0));
            require(FoolAbilities.isChanneling(owner.getUUID()), "authoritative cast starts channel");
            double chargedSp = PlayerService.state(owner).spirituality();
            require(chargedSp == initialSp - Catalog.INSTANCE.ability("fool_9_r2_pendulo_de_prospeccao").cost(), "exact configured SP debit");
            require(PlayerService.state(owner).cooldownRemaining("fool_9_r2_pendulo_de_prospeccao", originalTime) > 0, "persistent cooldown charged");
            // A second cast while channelling must leave spirituality unchanged.
            PlayerService.action(owner, new LotmNetwork.Action("cast", "", 0));
            require(PlayerService.state(owner).spirituality() == chargedSp, "repeated cast during channel does not charge again");

            // A tick at the unchanged clock must not finish the channel; after ten ticks it must
            // finish and set the compared flag.
            FoolAbilities.tick(owner);
            require(!FoolMissions.state(owner).compared, "no pendulum effect before channel duration");
            clock.setGameTime(originalTime + 10);
            FoolAbilities.tick(owner);
            require(FoolMissions.state(owner).compared && !FoolAbilities.isChanneling(owner.getUUID()), "completed channel updates mission");
            require(progress(owner, "acting_fool_9_3") == 0, "comparing samples grants no acting before physical result");

            move(owner, targetPos);
            // A correctly configured marker one block east of the real target must be refused, so
            // position is checked as well as configuration.
            MissionMarkerEntity moved = new MissionMarkerEntity(targetPos.east(), target.getBlockState());
            moved.setLevel(world);
            moved.configure(m.owner, m.id, "target", 0);
            FoolMissions.interact(owner, moved);
            require(!FoolMissions.state(owner).proof, "cloned target at wrong position refused");

            // At the right position, first a bad role and then index 1 must each be refused.
            MissionMarkerEntity invalid = new MissionMarkerEntity(targetPos, target.getBlockState());
            invalid.setLevel(world);
            invalid.configure(m.owner, m.id, "invalid_role", 0);
            FoolMissions.interact(owner, invalid);
            require(!FoolMissions.state(owner).proof, "invalid marker role refused");
            invalid.configure(m.owner, m.id, "target", 1);
            FoolMissions.interact(owner, invalid);
            require(!FoolMissions.state(owner).proof, "invalid target index refused");

            owner.getInventory().clearContent();
            // Fills slots 0 to 35 with full stone stacks so there is no room, checking that the
            // proof flag is not set when the token cannot be given.
            for (int i = 0; i < 36; i++) owner.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
            move(owner, targetPos);
            FoolMissions.interact(owner, loaded);
            require(!FoolMissions.state(owner).proof && count(owner, identity(m, "proof", 0)) == 0,
                    "full inventory does not create ghost proof");
            // Frees a single slot for the next claim.
            owner.getInventory().setItem(0, ItemStack.EMPTY);

            FoolMissions.interact(owner, loaded); // after full refusal, only the empty slot can accept.
            FoolMissions.interact(owner, loaded); // duplicate interaction cannot duplicate after success.
            require(FoolMissions.state(owner).proof && count(owner, identity(m, "proof", 0)) == 1,
                    "successful collection gives exactly one proof");
            require(progress(owner, "acting_fool_9_3") == 0, "physical result awaits tutor delivery");

            // Snapshot of the case before delivery, replayed later.
            String beforeDelivery = owner.getData(LotmMod.MISSIONS);
            // The owner is still at the target, away from the tutor, so this contact must change
            // nothing.
            FoolMissions.contact(owner, tutorPos);
            require(FoolMissions.state(owner).active() && progress(owner, "acting_fool_9_3") == 0,
                    "remote tutor contact gives no credit");
            // The second player holds a proof token carrying the owner's identity and stands at
            // the tutor.
            other.getInventory().add(token(m, "proof", 0));
            move(other, tutorPos);
            FoolMissions.contact(other, tutorPos);
            require(progress(other, "acting_fool_9_3") == 0, "stolen physical proof cannot credit recipient");
            move(owner, tutorPos);
            FoolMissions.contact(owner, tutorPos);
            require(progress(owner, "acting_fool_9_3") == 1, "actual tutor delivery grants one cache fact");
            // The clock stands at originalTime + 10 here, so the expected next-accept time lies
            // 1200 ticks past it.
            require(!FoolMissions.state(owner).active() && FoolMissions.state(owner).nextAccept == originalTime + 1210,
                    "delivery clears case and imposes cooldown");
            require(count(owner, identity(m, "proof", 0)) == 0, "delivery consumes physical proof");
            require(PlayerService.state(owner).actingPercent() == 0, "one cache does not complete six-cache objective");
            require(world.getBlockEntity(targetPos) == null, "delivery removes owner marker");

            // A stale backup cannot replay physical proof after persisted acting has already advanced.
            owner.setData(LotmMod.MISSIONS, beforeDelivery);
            owner.getInventory().setItem(0, token(m, "proof", 0));
            FoolMissions.contact(owner, tutorPos);
            require(progress(owner, "acting_fool_9_3") == 1 && !FoolMissions.state(owner).active(),
                    "replay after persisted fact clears stale case without duplicate credit");
            require(count(owner, identity(m, "proof", 0)) == 0, "stale replay proof consumed without reward");
            owner.getInventory().clearContent();

            // Consultation depends on the live tutor and both divination casts.
            clock.setGameTime(originalTime + 200);
            replenish(owner);
            BlockPos consultPos = targetPos.north(8);
            MissionCase consultation = contract(owner, tutor, "consultation", consultPos, samplesPos);
            consultation.variant = 2; // risk variant whose real completion condition is cross-checking
            save(owner, consultation);
            MissionMarkerEntity consultMarker = marker(world, consultPos, consultation, "target", 0, restored);
            owner.getInventory().add(token(consultation, "clue", 0));
            owner.getInventory().add(token(consultation, "clue", 1));
            move(owner, consultPos);
            // Slot 1 holds the ritual divination and slot 2 the omen cross-check.
            bind(owner, 1, "fool_9_adivinhacao_ritual");
            bind(owner, 2, "fool_9_r2_conferencia_de_pressagios");
            cast(owner, 1);
            PlayerService.action(owner, new LotmNetwork.Action("occult", "contract", 0));
            require(FoolAbilities.isChanneling(owner.getUUID()),
                    "separate contract action begins consultation divination channel");
            // Ten ticks after the divination starts its channel completes and marks the case
            // consulted.
            clock.setGameTime(originalTime + 210);
            FoolAbilities.tick(owner);
            require(FoolMissions.state(owner).consulted, "divination completes from actual cast");
            FoolMissions.interact(owner, consultMarker);
            require(!FoolMissions.state(owner).proof, "blocked consultation cannot collect proof without cross-check");
            cast(owner, 2);
            require(FoolAbilities.isChanneling(owner.getUUID()), "cross-check channel begins");
            // Spirituality is read after the cross-check started, so the check after cancel
            // confirms the charge is kept and not refunded.
            double omenSp = PlayerService.state(owner).spirituality();
            FoolAbilities.cancel(owner);
            clock.setGameTime(originalTime + 290);
            FoolAbilities.tick(owner);
            require(!FoolMissions.state(owner).examined && progress(owner, "acting_fool_9_1") == 0,
                    "cancelled cross-check grants no effect or acting");
            require(PlayerService.state(owner).spirituality() == omenSp, "cancel preserves charged cost");
            // Adds the remaining cooldown plus one tick to the current time; for example, with 100
            // ticks left at time T the restart happens at T + 101.
            long ready = world.getGameTime() + PlayerService.state(owner).cooldownRemaining("fool_9_r2_conferencia_de_pressagios", world.getGameTime()) + 1;
            clock.setGameTime(ready);
            replenish(owner);
            cast(owner, 2);
            require(FoolAbilities.isChanneling(owner.getUUID()), "cross-check can restart after cooldown");
            // Checks the channel boundary: at 79 ticks it has not finished, at 80 ticks it has.
            clock.setGameTime(ready + 79);
            FoolAbilities.tick(owner);
            require(!FoolMissions.state(owner).examined, "cross-check not complete at 79 ticks");
            clock.setGameTime(ready + 80);
            FoolAbilities.tick(owner);
            require(FoolMissions.state(owner).examined && !FoolAbilities.isChanneling(owner.getUUID()),
                    "cross-check completes at 80 ticks");
            // The proof marker now yields the proof, yet acting credit still waits for the tutor.
            FoolMissions.interact(owner, consultMarker);
            require(FoolMissions.state(owner).proof && progress(owner, "acting_fool_9_1") == 0,
                    "consultation physical proof still awaits return");
            move(owner, tutorPos);
            FoolMissions.contact(owner, tutorPos);
            require(progress(owner, "acting_fool_9_1") == 1 && !FoolMissions.state(owner).active(),
                    "consultation delivery records one fully checked result");

            // Lay a stone floor under the seal circle.
            clock.setGameTime(ready + 120);
            owner.getInventory().clearContent();
            replenish(owner);
            BlockPos sealPos = tutorPos.east(3);
            // Stone goes under a disc of radius 2 (x² + z² ≤ 4), which is 13 positions: 5 at x =
            // 0, 3 at x = ±1 and 1 at x = ±2.
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) if (x * x + z * z <= 4) {
                BlockPos floor = sealPos.offset(x, -1, z);
                world.getChunk(floor);
                require(world.getBlockEntity(floor) == null, "seal fixture does not replace block entity");
                restored.putIfAbsent(floor, world.getBlockState(floor));
                world.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
            // Both actors get the EVENT spawn reason and tags tying them to this contract and
            // owner; the vex is aimed at the visitor.
            Villager visitor = EntityTypes.VILLAGER.create(world, EntitySpawnReason.EVENT);
            Vex vex = EntityTypes.VEX.create(world, EntitySpawnReason.EVENT);
            require(visitor != null && vex != null, "haunting fixtures create");
            actors.add(visitor);
            actors.add(vex);
            MissionCase haunting = contract(owner, tutor, "haunting", targetPos.south(8), sealPos);
            haunting.beneficiary = visitor.getUUID().toString();
            haunting.apparition = vex.getUUID().toString();
            visitor.snapTo(sealPos.getX() + 0.5, sealPos.getY(), sealPos.getZ() + 1.5, 0f, 0f);
            visitor.setNoAi(true);
            visitor.addTag("lotm_contract_" + haunting.id);
            visitor.addTag("lotm_owner_" + owner.getUUID());
            visitor.addTag("lotm_contract_actor");
            visitor.addTag("lotm_service_npc");
            // The visitor is added to the world with no invulnerability, unlike the tutor.
            require(world.addFreshEntity(visitor), "add vulnerable beneficiary");
            vex.snapTo(sealPos.getX() + 1.5, sealPos.getY() + 0.5, sealPos.getZ() + 0.5, 0f, 0f);
            vex.setNoAi(true);
            vex.setTarget(visitor);
            vex.addTag("lotm_apparition");
            vex.addTag("lotm_owner_" + owner.getUUID());
            vex.addTag("lotm_contract_" + haunting.id);
            vex.addTag("lotm_contract_actor");
            require(world.addFreshEntity(vex), "add owned apparition");
            save(owner, haunting);

            move(owner, sealPos);
            bind(owner, 3, "fool_9_r2_selo_contra_assombracao");
            // Owned contract actors pause instead of vanishing while their owner is absent.
            for (Entity actor : List.of(visitor, vex)) {
                // A pre-tick event is built by hand and passed straight to the handler, which must
                // cancel it and leave the actor in the world.
                EntityTickEvent.Pre tickEvent = new EntityTickEvent.Pre(actor);
                FoolMissions.pauseAbsentOwner(tickEvent);
                require(tickEvent.isCanceled() && !actor.isRemoved(),
                        "absent owner pauses actor without destroying contract evidence");
            }

            // With no chalk, the cast must cost nothing and banish nothing.
            double beforeSeal = PlayerService.state(owner).spirituality();
            cast(owner, 3);
            require(PlayerService.state(owner).spirituality() == beforeSeal && !FoolMissions.state(owner).banished,
                    "missing chalk refuses without cost or banishment");
            // Two chalk go in slot 0, so exactly one left shows a single unit was used.
            owner.getInventory().setItem(0, new ItemStack(LotmMod.CHALK.get(), 2));
            cast(owner, 3);
            require(owner.getInventory().getItem(0).getCount() == 1, "seal consumes exactly one chalk");
            double afterSeal = PlayerService.state(owner).spirituality();
            require(afterSeal == beforeSeal - Catalog.INSTANCE.ability("fool_9_r2_selo_contra_assombracao").cost(), "seal exact configured cost");
            cast(owner, 3);
            require(owner.getInventory().getItem(0).getCount() == 1 && PlayerService.state(owner).spirituality() == afterSeal,
                    "duplicate seal cast consumes no extra chalk or SP");
            // The first tick must push the vex horizontally without banishing it yet.
            FoolAbilities.tick(owner);
            require(!FoolMissions.state(owner).banished && vex.getDeltaMovement().horizontalDistanceSqr() > 0,
                    "entering seal repels without immediate result");
            // Up to ten times the vex's own motion is applied, the clock moves one tick and
            // abilities tick; the loop stops as soon as banishment is recorded.
            for (int step = 0; step < 10 && !FoolMissions.state(owner).banished; step++) {
                vex.move(MoverType.SELF, vex.getDeltaMovement());
                clock.setGameTime(world.getGameTime() + 1);
                FoolAbilities.tick(owner);
            }
            require(FoolMissions.state(owner).banished && FoolMissions.state(owner).proof && vex.isRemoved(),
                    "owned apparition leaving seal is banished");
            require(visitor.isAlive() && progress(owner, "acting_fool_9_4") == 0,
                    "beneficiary survives; banishment awaits proof delivery");
            require(count(owner, identity(haunting, "proof", 0)) == 1, "banishment physical proof issued once");
            move(owner, tutorPos);
            FoolMissions.contact(owner, tutorPos);
            require(progress(owner, "acting_fool_9_4") == 1 && !FoolMissions.state(owner).active(),
                    "banishment delivery records one encounter");
            // Delivery must also remove the beneficiary villager.
            require(visitor.isRemoved(), "finished haunting removes temporary beneficiary");

            // Natural spawns of distinct families count once each; reloaded copies do not repeat.
            List<EntityType<? extends PathfinderMob>> naturalTypes = List.of(
                    EntityTypes.ZOMBIE, EntityTypes.SPIDER, EntityTypes.SQUID, EntityTypes.COW);
            // Each type is recorded once and then as its reloaded copy with the same UUID; four
            // types must give a count of 4 and four families, not 8.
            for (EntityType<? extends PathfinderMob> type : naturalTypes) {
                PathfinderMob mob = auraMob(world, type, EntitySpawnReason.NATURAL, targetPos);
                actors.add(mob);
                PlayerService.recordAura(owner, mob);
                Mob loadedMob = reloadMob(world, mob);
                actors.add(loadedMob);
                PlayerService.recordAura(owner, loadedMob);
            }
            ActingProgress aura = PlayerService.state(owner).actingDetails().get("acting_fool_9_2");
            require(aura.count() == 4 && aura.counters().get("families") == 4, "real entity taxonomy and same-target replay");
            // Four counted creatures do not complete the objective, so the overall acting percent
            // stays zero.
            require(!aura.complete() && PlayerService.state(owner).actingPercent() == 0, "four families still require sixteen creatures");
            // Each non-natural reason, and the reloaded copy of each, must leave the count at 4.
            for (EntitySpawnReason reason : List.of(
                    EntitySpawnReason.COMMAND, EntitySpawnReason.SPAWN_ITEM_USE, EntitySpawnReason.SPAWNER,
                    EntitySpawnReason.TRIAL_SPAWNER, EntitySpawnReason.MOB_SUMMONED, EntitySpawnReason.DISPENSER,
                    EntitySpawnReason.BREEDING)) {
                Zombie artificial = auraMob(world, EntityTypes.ZOMBIE, reason, targetPos);
                actors.add(artificial);
                PlayerService.recordAura(owner, artificial);
                Mob loadedArtificial = reloadMob(world, artificial);
                actors.add(loadedArtificial);
                PlayerService.recordAura(owner, loadedArtificial);
                require(progress(owner, "acting_fool_9_2") == 4, "artificial aura origin rejected: " + reason);
            }
            // A zombie created without finalizing has no spawn type, and recording it must not
            // count.
            Zombie unknown = EntityTypes.ZOMBIE.create(world, EntitySpawnReason.COMMAND);
            require(unknown != null && unknown.getSpawnType() == null, "unfinalized command has unknown origin");
            actors.add(unknown);
            PlayerService.recordAura(owner, unknown);
            require(progress(owner, "acting_fool_9_2") == 4, "unknown aura origin fails closed");
            // A naturally spawned cow with the training tag, and the other fake player, must also
            // be rejected.
            Cow training = auraMob(world, EntityTypes.COW, EntitySpawnReason.NATURAL, targetPos);
            actors.add(training);
            training.addTag("lotm_training");
            PlayerService.recordAura(owner, training);
            PlayerService.recordAura(owner, other);
            require(progress(owner, "acting_fool_9_2") == 4, "command/training/player auras rejected");
            // The seal cooldown must still be running after the acting and mission steps.
            require(PlayerService.state(owner).cooldownRemaining("fool_9_r2_selo_contra_assombracao", world.getGameTime()) > 0,
                    "acting and mission replay preserve ability cooldown");
            return checks;
        } finally {
            // The clock is rewound first, then channel state is cleared, every actor is discarded
            // (including those never added to the world) and each changed block is put back in
            // recorded order.
            clock.setGameTime(originalTime);
            if (owner != null) FoolAbilities.clear(owner.getUUID());
            if (other != null) FoolAbilities.clear(other.getUUID());
            for (Entity actor : actors) actor.discard();
            for (Map.Entry<BlockPos, BlockState> entry : restored.entrySet())
                world.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL);
        }
    }
}
