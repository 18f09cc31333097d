/*
 * Runs a scripted, server-side check of several revamp abilities, using two fake players on a
 * temporary stone floor far from spawn. run refuses to start unless the lotm.smoke system property
 * is true. It saves the game time and every floor block it overwrites, then goes through the
 * scenarios in a fixed order: storage migration, Door recording and replay, Error theft, Justiciar
 * law, Mother forms, Fool persona and threads, Door rescue, and a cast without build permission.
 * Each expectation passes through check, which counts it and throws on the first failure. Time
 * moves only through advance, which steps the game clock and ticks RevampRuntime for one player.
 * The finally block removes what the run spawned and restores blocks and clock whether the run
 * passed or failed.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ScribeNotebook;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerMovement;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.server.ScribeArchive;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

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
import java.util.stream.Stream;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Isolated dual-player smoke fixture for the revamp modules.
 */
public final class RevampSmoke {
    /**
     * Running total of expectations for the current run. run resets it to zero at the start, and
     * it is both returned and written into the report.
     */
    private static int checks;

    /**
     * Increments before testing, so a failing expectation is counted too. The label is appended to
     * the message, so a failed "idempotent migration" throws "revamp_fixture_idempotent migration"
     * and names the exact step.
     */
    private static void check(boolean ok, String label) {
        checks++;
        if (!ok) {
            throw new IllegalStateException("revamp_fixture_" + label);
        }
    }

    /**
     * Fake player that can take damage and plays in survival mode. The mutable pvp flag lets a
     * scenario switch player-versus-player harm on for a while and off again.
     */
    private static final class Probe extends FakePlayer {
        boolean pvp;

        /**
         * Each probe gets a fresh random UUID, which keeps p and q distinct players with separate
         * saved data. Turning off permanent invulnerability lets the damage-based scenarios reach
         * them.
         */
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmRevamp"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }

        @Override
        public boolean canHarmPlayer(Player other) {
            // Harm is allowed only while pvp is set and never against itself. The Justiciar block
            // turns pvp on for q and resets it afterwards.
            return pvp && other != this;
        }

        @Override
        public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yaw, float pitch, boolean resetCamera) {
            // Apply a successful teleport to the fake player's position right away.
            boolean ok = super.teleportTo(level, x, y, z, relatives, yaw, pitch, resetCamera);
            if (ok) snapTo(x, y, z, yaw, pitch);
            return ok;
        }
    }

    /**
     * Prepares a player for one module. It cancels any running operation, builds a fresh admin
     * character at the module's pathway and sequence, sets acting to 100 and binds the module id
     * to slot (0, 0). If the binding is refused, the check throws. Saving replaces the player's
     * previous character state.
     */
    private static void ready(ServerPlayer p, String id) {
        RevampRuntime.cancel(p);
        RevampModules.Definition d = RevampModules.get(id);
        CharacterState c = CharacterState.adminSequence(d.design().pathway(), d.design().sequence());
        c.adminActing(100);
        check(c.bind(0, 0, id).allowed(), "bind " + id);
        PlayerService.save(p, c);
    }

    /**
     * Sends the same "cast" action a hotbar press would, with an empty argument and 0. Whatever
     * module ready last bound to the slot is the one that fires.
     */
    private static void cast(ServerPlayer p) {
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
    }

    /**
     * Each simulated tick adds one to the world game time and to the player's tickCount, then runs
     * RevampRuntime for that player only. The other probe is not ticked. For example,
     * advance(clock, p, 4) moves the clock four ticks forward.
     */
    private static void advance(ServerLevelData data, ServerPlayer p, int ticks) {
        for (int i = 0; i < ticks; i++) {
            data.setGameTime(data.getGameTime() + 1L);
            p.tickCount++;
            RevampRuntime.tick(p);
        }
    }

    /**
     * Turns the player's eyes toward the target's eye position, so casts that read the look
     * direction select that target.
     */
    private static void aim(ServerPlayer p, LivingEntity target) {
        p.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
    }

    /**
     * The fireball is added through addFreshEntity, so entity-join listeners see it as a real
     * projectile appearing. It is also recorded in actors so the finally block discards it.
     */
    private static void event(SmallFireball fireball, ServerLevel level, List<Entity> actors) {
        // Spawn the fireball at its owner's eyes.
        fireball.setPos(fireball.getOwner().getEyePosition());
        level.addFreshEntity(fireball);
        actors.add(fireball);
    }

    public static int run(MinecraftServer server) throws Exception {
        // Guard against running outside the dedicated smoke launch, because the run rewrites
        // blocks, player data and the world clock.
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("isolated_fixture_only");
        }
        checks = 0;
        ServerLevel level = server.overworld();
        // The original game time is kept so the finally block can undo every tick that advance
        // added.
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        long original = clock.getGameTime();
        BlockPos base = new BlockPos(6352, 288, 6352);
        Probe p = new Probe(level);
        Probe q = new Probe(level);
        ArrayList<Entity> actors = new ArrayList<>();
        // Insertion-ordered map from position to original block state. Each position is recorded
        // before it is overwritten, so the restore loop writes back exactly the saved states.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        // With try-with-resources, the loaded area is closed before the finally block runs its
        // cleanup.
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, base)) {
            WorldService.setUsePermission((player, pos) -> true);
            // Lays a stone floor one block below base, spanning x -4..20 and z -4..16, which is 25
            // × 21 = 525 positions.
            for (int x = -4; x <= 20; x++) {
                for (int z = -4; z <= 16; z++) {
                    BlockPos at = base.offset(x, -1, z);
                    blocks.put(at, level.getBlockState(at));
                    level.setBlock(at, Blocks.STONE.defaultBlockState(), 2);
                }
            }
            // p stands at the center of the base block. q stands 8 blocks further along +x at the
            // same height.
            p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0f, 0f);
            q.snapTo(p.getX() + 8.0, p.getY(), p.getZ(), 0f, 0f);
            p.setOnGround(true);
            q.setOnGround(true);
            level.addNewPlayer(p);
            level.addNewPlayer(q);
            loaded.ensureVisible();

            // Finds an old alias key that maps to revamp_fool_persona. orElseThrow stops the run
            // if no such alias exists.
            Map.Entry<String, String> oldAlias = RevampModules.aliasesView().entrySet().stream()
                    .filter(e -> e.getValue().equals("revamp_fool_persona")).findFirst().orElseThrow();
            // Fakes a legacy character: version 5, no revampRevision field, and the old alias in
            // the first binding slot. raw keeps the exact text so the backup can be compared byte
            // for byte.
            JsonObject legacy = JsonParser.parseString(
                    CharacterState.adminSequence("fool", 5).toJson()).getAsJsonObject();
            legacy.addProperty("version", 5);
            legacy.remove("revampRevision");
            legacy.getAsJsonArray("bindings").set(0, new JsonPrimitive(oldAlias.getKey()));
            String raw = legacy.toString();
            p.setData(LotmMod.CHARACTER, raw);

            // After the first migration, the binding must carry the new id and exactly one backup
            // file must hold raw. Running a second migration must not add another file.
            RevampStorage.migrate(p);
            check(PlayerService.state(p).bindings().getFirst().equals("revamp_fool_persona"), "login migration changes old binding");
            Path backups = RevampStorage.root(p).resolve("character-backups/" + p.getUUID());
            try (Stream<Path> files = Files.list(backups)) {
                List<Path> all = files.toList();
                check(all.size() == 1 && Files.readString(all.getFirst()).equals(raw), "durable exact raw backup");
            }
            RevampStorage.migrate(p);
            try (Stream<Path> files = Files.list(backups)) {
                check(files.count() == 1, "idempotent migration");
            }

            // AI-less blaze 4 blocks along +z from p. It serves as the owner of every fireball in
            // the later scenarios.
            Blaze blaze = EntityTypes.BLAZE.create(level, EntitySpawnReason.EVENT);
            blaze.setNoAi(true);
            blaze.snapTo(p.getX(), p.getY(), p.getZ() + 4.0, 0f, 0f);
            level.addFreshEntity(blaze);
            actors.add(blaze);
            loaded.ensureVisible();

            // Legacy Scribe notebooks migrate without changing the original archive.
            ScribeNotebook oldBook = new ScribeNotebook();
            // One FIRE page attributed to the blaze, valid from now until 24 000 ticks later.
            oldBook.add(new ScribeNotebook.Page(UUID.randomUUID(), ScribeNotebook.Pattern.FIRE,
                    "vanilla_blaze_fireball", blaze.getUUID(), "minecraft:overworld", clock.getGameTime(),
                    clock.getGameTime() + 24_000L), clock.getGameTime());
            // Writes the legacy notebook into q's archive file under the world root, then
            // snapshots its serialized text as oldRaw.
            ScribeArchive oldArchive = new ScribeArchive(server.getWorldPath(LevelResource.ROOT).resolve("lotm/scribe/" + q.getUUID() + ".json"));
            oldArchive.commit(new ScribeNotebook(), oldBook);
            String oldRaw = oldArchive.read().write();
            // Gives q a version-5 Door character without revampRevision, so migrate treats q as a
            // legacy player and imports the archive.
            JsonObject oldCharacter = JsonParser.parseString(
                    CharacterState.adminSequence("door", 5).toJson()).getAsJsonObject();
            oldCharacter.addProperty("version", 5);
            oldCharacter.remove("revampRevision");
            q.setData(LotmMod.CHARACTER, oldCharacter.toString());
            RevampStorage.migrate(q);
            check(RevampStorage.book(q).pages.size() == 1 && oldArchive.read().write().equals(oldRaw),
                    "compatible recording migration preserves original ledger");
            // Empties the imported book, stores it, resets q to the legacy character and migrates
            // again. The book must stay empty, which proves that a second import does not bring
            // the page back.
            RevampBook consumed = RevampStorage.book(q).copy();
            consumed.pages.clear();
            RevampStorage.store(q, consumed);
            q.setData(LotmMod.CHARACTER, oldCharacter.toString());
            RevampStorage.migrate(q);
            check(RevampStorage.book(q).pages.isEmpty(),
                    "repeated migration cannot restore consumed legacy token");

            // Door: record one projectile event, then replay it.
            ready(p, "revamp_door_registrar");
            aim(p, blaze);
            // Starting the observation must cost exactly 10 spirituality and leave the runtime
            // busy.
            double before = PlayerService.state(p).spirituality();
            cast(p);
            check(RevampRuntime.busy(p) && PlayerService.state(p).spirituality() == before - 10.0,
                    "hotbar begins paid observation");
            // Moves p 0.2 blocks and ticks four times to show that recording survives walking.
            p.snapTo(p.getX() + 0.2, p.getY(), p.getZ(), 0f, 0f);
            advance(clock, p, 4);
            check(RevampRuntime.busy(p), "walking does not cancel recording");
            // A native blaze fireball travelling along +z completes the observation. The book then
            // holds one page whose actor is the blaze, and the runtime is no longer busy.
            event(new SmallFireball(level, blaze, new Vec3(0, 0, 1)), level, actors);
            check(RevampStorage.book(p).pages.size() == 1 && !RevampRuntime.busy(p),
                    "native projectile creates one observed page");
            check(RevampStorage.book(p).page().actor().equals(blaze.getUUID()), "source provenance preserved");

            // Replay target: an AI-less zombie with 100 maximum health, 7 blocks along +z. The
            // blaze moves to (-3, +8) so it is out of the aim line.
            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
            zombie.setNoAi(true);
            zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
            zombie.setHealth(100.0f);
            zombie.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 7, 0f, 0f);
            level.addFreshEntity(zombie);
            actors.add(zombie);
            blaze.snapTo(base.getX() - 3, base.getY(), base.getZ() + 8, 0f, 0f);
            p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0f, 0f);
            loaded.ensureVisible();
            ready(p, "revamp_door_reproduzir");
            aim(p, zombie);
            cast(p);
            // p turns to yaw 180 right after casting. After 7 ticks the page must already be
            // spent. Twelve more ticks give the replayed projectile time to hit, and it must
            // damage the zombie and set it on fire despite the turn.
            p.setYRot(180f);
            advance(clock, p, 7);
            check(RevampStorage.book(p).pages.isEmpty(), "replay charge committed before projectile hit");
            advance(clock, p, 12);
            check(zombie.getHealth() < 100f && zombie.isOnFire(),
                    "finite recorded projectile deals actual damage and fire after turning");
            // After clear empties the book, a cast must leave spirituality unchanged.
            RevampStorage.clear(p);
            check(RevampStorage.book(p).pages.isEmpty(), "reopen cannot restore page");
            double remaining = PlayerService.state(p).spirituality();
            cast(p);
            check(PlayerService.state(p).spirituality() == remaining, "empty replay never charges");

            // Error: steal a witnessed power and suppress it at its source.
            ready(p, "revamp_error_poder");
            aim(p, blaze);
            // The fireball is spawned while p looks at the blaze, so the book records a power
            // known from that source at the current game time.
            event(new SmallFireball(level, blaze, new Vec3(0, 0, 1)), level, actors);
            check(!RevampStorage.book(p).known(blaze.getUUID(), clock.getGameTime()).isEmpty(),
                    "thief witnesses actual manifestation");
            cast(p);
            advance(clock, p, 17);
            // Seventeen ticks after the cast, the theft has produced a borrow and blocks the
            // blaze's own fireball ability.
            check(RevampStorage.book(p).borrow != null
                    && RevampTransfers.blocked(blaze, "vanilla_blaze_fireball"), "theft establishes original-owner suppression");
            // The join event is built by hand and passed straight to the projectile handler.
            // Cancelling it shows that new fireballs from the blaze are refused.
            EntityJoinLevelEvent denied = new EntityJoinLevelEvent(
                    new SmallFireball(level, blaze, new Vec3(0, 0, 1)), level);
            RevampTransfers.projectile(denied);
            check(denied.isCanceled(), "new source fireball actually blocked");
            aim(p, zombie);
            // An immediate second cast must fail on the shared cooldown before paying. After 121
            // ticks the cast succeeds, and 20 ticks later the loan is used up and the blaze is
            // unblocked.
            double heldSP = PlayerService.state(p).spirituality();
            cast(p);
            check(!RevampStorage.book(p).borrow.used()
                            && PlayerService.state(p).spirituality() == heldSP,
                    "shared manifestation cooldown rejects loan reuse before payment");
            advance(clock, p, 121);
            cast(p);
            advance(clock, p, 20);
            check(RevampStorage.book(p).borrow.used()
                    && !RevampTransfers.blocked(blaze, "vanilla_blaze_fireball"),
                    "one borrowed use returns original capability immediately");

            // Justiciar/Declare installs a later operation predicate; cancellation clears it.
            q.pvp = true;
            ready(q, "revamp_justiciar_proibicao");
            q.lookAt(EntityAnchorArgument.Anchor.EYES, q.position().add(0, -1, 3));
            cast(q);
            check(InteractionMenus.select(q, InteractionMenus.nonce(q), "PROJECTILES"),
                    "choose projectile law through current menu");
            // The law blocks nothing at first. After 20 ticks it binds q and p, who is still at
            // the Error sequence from the earlier ready call.
            check(!RevampLaw.blocks(q, "vanilla_blaze_fireball"), "law has a real announcement window");
            advance(clock, q, 20);
            check(RevampLaw.blocks(q, "vanilla_blaze_fireball")
                    && RevampLaw.blocks(p, "vanilla_blaze_fireball"),
                    "law applies to caster and equal-rank visitor");
            // Saving p as a Door sequence 5 character must exempt p from q's law.
            PlayerService.save(p, CharacterState.adminSequence("door", 5));
            check(!RevampLaw.blocks(p, "vanilla_blaze_fireball"), "stronger Sequence resists authority");
            RevampRuntime.cancel(q);
            check(!RevampLaw.blocks(q, "vanilla_blaze_fireball"), "cancelling law removes its predicate");
            // Second law, this time forbidding teleport. PowerMovement.move for one block along +x
            // must return false while the law is active.
            ready(q, "revamp_justiciar_proibicao");
            q.lookAt(EntityAnchorArgument.Anchor.EYES, q.position().add(0, -1, 3));
            cast(q);
            check(InteractionMenus.select(q, InteractionMenus.nonce(q), "TELEPORT"),
                    "choose teleport law through current menu");
            advance(clock, q, 20);
            check(!PowerMovement.move(q, q.position().add(1, 0, 0)),
                    "teleport prohibition checks actual movement operation");
            RevampRuntime.cancel(q);
            q.pvp = false;

            // Mother: forms change body geometry without refilling health or copying inventory.
            ready(p, "revamp_mother_formas");
            p.setOnGround(true);
            // Health 16 and three diamonds in slot 4 are set before the cast, so the form can be
            // checked for not refilling health or copying items.
            p.setHealth(16.0f);
            p.getInventory().setItem(4, new ItemStack(Items.DIAMOND, 3));
            double hp = p.getHealth();
            cast(p);
            // After 13 ticks p must be in animal form with a 1.4 bounding width and 1.15 eye
            // height, the values this fixture expects for the bear shape.
            advance(clock, p, 13);
            check(RevampBodies.animal(p)
                    && Math.abs(p.getBbWidth() - 1.4) < 0.01
                    && Math.abs(p.getEyeHeight() - 1.15) < 0.01,
                    "native bear geometry and eye height");
            check(p.getHealth() == hp && p.getInventory().getItem(4).getCount() == 3,
                    "form never refills health or copies inventory");
            // The zombie is reset to full health, and both damage timers are cleared so the posted
            // attack is not ignored by hurt immunity.
            zombie.snapTo(p.getX(), p.getY(), p.getZ() + 2, 0f, 0f);
            zombie.setHealth(100.0f);
            zombie.setInvulnerableTime(0);
            zombie.damageCooldownTime = 0;
            float health = zombie.getHealth();
            AttackEntityEvent strike = new AttackEntityEvent(p, zombie);
            NeoForge.EVENT_BUS.post(strike);
            // The animal attack cancels the vanilla hit and deals between 0 and 6.01 damage,
            // applied once.
            check(strike.isCanceled() && zombie.getHealth() < health
                    && health - zombie.getHealth() <= 6.01,
                    "animal attack replaces vanilla weapon hit once");
            // Spirituality is zeroed through a JSON round trip. Leaving the form must still work,
            // restore the 0.6 width and start the 480-tick cooldown at that moment.
            JsonObject empty = JsonParser.parseString(PlayerService.state(p).toJson()).getAsJsonObject();
            empty.addProperty("spirituality", 0);
            PlayerService.save(p, CharacterState.fromJson(empty.toString()));
            cast(p);
            check(!RevampBodies.animal(p) && Math.abs(p.getBbWidth() - 0.6) < 0.01,
                    "free form exit with zero SP");
            check(PlayerService.state(p).cooldownRemaining("revamp_mother_formas", clock.getGameTime()) == 480,
                    "form cooldown starts on exit");

            // Fool/Persona: infect a wounded wild Beyonder.
            WildBeyonderEntity npc = (WildBeyonderEntity) WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
            npc.configure("error", 7, 3, true);
            npc.snapTo(p.getX(), p.getY(), p.getZ() + 4.0, 0f, 0f);
            level.addFreshEntity(npc);
            actors.add(npc);
            zombie.snapTo(p.getX() + 10, p.getY(), p.getZ() + 10, 0f, 0f);
            blaze.snapTo(p.getX() + 10, p.getY(), p.getZ() + 12, 0f, 0f);
            loaded.ensureVisible();
            npc.setHealth(npc.getMaxHealth() * 0.5f);
            ready(p, "revamp_fool_persona");
            aim(p, npc);
            double prior = PlayerService.state(p).spirituality();
            cast(p);
            // p looks away and 60 ticks pass (three seconds at 20 ticks per second). The infection
            // must complete without a held gaze, charge exactly the module cost and change neither
            // p's form nor the pathway the target perceives.
            p.setYRot(180f);
            advance(clock, p, 60);
            check(InfectedArchive.get(server).find(npc.getUUID()) != null
                    && InfectedArchive.get(server).find(npc.getUUID()).owner().equals(p.getUUID()),
                    "persona infects one original Beyonder identity after three seconds without maintained gaze");
            check(Math.abs(PlayerService.state(p).spirituality()
                            - (prior - RevampModules.get("revamp_fool_persona").cost())) < 0.01,
                    "persona infection pays advertised fee");
            check(PowerForms.remaining(p.getUUID()) == 0
                            && RevampBodies.perceived(npc, p).equals("fool"),
                    "infection does not counterfeit caster skin or Pathway");

            // Fool threads reject ordinary mobs and already-claimed bodies before payment.
            ready(p, "revamp_fool_fios");
            // A zombie with its AI on is an ordinary mob. Casting threads at it must fail before
            // payment and leave its AI and control state untouched.
            zombie.snapTo(p.getX(), p.getY(), p.getZ() + 4.0, 0f, 0f);
            zombie.setNoAi(false);
            aim(p, zombie);
            double noBeyonder = PlayerService.state(p).spirituality();
            cast(p);
            check(!InfectedControl.busy(p)
                            && PlayerService.state(p).spirituality() == noBeyonder,
                    "ordinary zombie is not a Beyonder infection target");
            check(!RevampBodies.controls(zombie) && !zombie.isNoAi(),
                    "rejected infection never changes ordinary mob AI");
            ready(p, "revamp_fool_fios");
            // The npc is already claimed by the persona infection, so a second infection must be
            // refused without charging or starting control.
            npc.snapTo(p.getX(), p.getY(), p.getZ() + 4.0, 0f, 0f);
            npc.setHealth(npc.getMaxHealth() * 0.5f);
            aim(p, npc);
            double claimedSP = PlayerService.state(p).spirituality();
            cast(p);
            check(PlayerService.state(p).spirituality() == claimedSP
                            && !InfectedControl.busy(p),
                    "already claimed original body rejects repeated infection before payment");

            // Door rescue moves the ally only after explicit consent.
            ready(p, "revamp_door_resgate");
            // q is 6 blocks along +x. The cast only issues an invitation, so q must not move until
            // it accepts the token.
            q.snapTo(p.getX() + 6, p.getY(), p.getZ(), 0f, 0f);
            aim(p, q);
            Vec3 was = q.position();
            cast(p);
            check(q.position().equals(was), "rescue invitation does not force teleport");
            UUID invitation = RevampTransfers.invitationForSmoke(p);
            check(invitation != null, "rescue has finite consent token");
            RevampTransfers.accept(q, invitation);
            // Accepting moves q to within 0.1 blocks of p (squared distance under 0.01).
            check(q.position().distanceToSqr(p.position()) < 0.01,
                    "explicit ally consent transports to safe anchor");

            // Law remains no-mutation when caster cannot build at submission.
            ready(p, "revamp_justiciar_proibicao");
            // Denies build permission everywhere, then expects the cast to refuse without charging
            // or leaving the runtime busy. Permission is restored right after.
            WorldService.setUsePermission((player, pos) -> false);
            double protectedSP = PlayerService.state(p).spirituality();
            cast(p);
            check(PlayerService.state(p).spirituality() == protectedSP && !RevampRuntime.busy(p),
                    "protection checked before commit");
            WorldService.setUsePermission((player, pos) -> true);

            // The report path comes from lotm.revamp.report, falling back to a relative default.
            // The fixed 8 matches the eight module ids that ready binds above.
            Path report = Path.of(System.getProperty("lotm.revamp.report", "build-reports/0260/revamp-server.json")).toAbsolutePath();
            Files.createDirectories(report.getParent());
            Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                    "status", "PASS", "checks", checks,
                    "implementedModules", RevampModules.ids().size(),
                    "modulesExercisedByThisFixture", 8,
                    "nativeWorld", true, "realClientRendered", false, "connectedMultiplayer", false, "restartRecovery", false)));
            return checks;
        } finally {
            // Cleanup runs on success and failure alike: runtime and spirit sessions first, then
            // permission, spawned entities, both players, the saved floor blocks, and finally the
            // game clock.
            RevampRuntime.clear(p);
            RevampRuntime.clear(q);
            SpiritSession.exit(p);
            WorldService.setUsePermission((player, pos) -> true);
            for (Entity e : actors) e.discard();
            level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            level.removePlayerImmediately(q, Entity.RemovalReason.DISCARDED);
            for (Map.Entry<BlockPos, BlockState> row : blocks.entrySet()) {
                level.setBlock(row.getKey(), row.getValue(), 2);
            }
            clock.setGameTime(original);
        }
    }

    /**
     * Static-only fixture, so it is never instantiated.
     */
    private RevampSmoke() {}
}
