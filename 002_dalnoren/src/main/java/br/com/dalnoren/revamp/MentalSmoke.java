/*
 * Runs a server-side fixture that drives the mental and inscription powers through real game
 * events and native entities, and stops with an exception at the first expectation that does not
 * hold. run only proceeds when the lotm.smoke system property is set. It replaces a fixed 33x7x33
 * region with a stone floor and air, adds two fake players and a zombie, then works through
 * scenarios in a set order. Each scenario resets a probe with ready, sends cast or aux actions,
 * advances time with ticks and checks snapshots or native state. The static checks counter is
 * shared by every assertion and returned at the end, and a finally block puts the world back.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Fixed real-server fixture for the mental subset. It physically studies a formula from a native enchanting event and round-trips scroll SavedData. */
public final class MentalSmoke {
    /**
     * Reset to zero at the start of run, incremented by every ck and near call, then written to
     * the report and returned as the result.
     */
    private static int checks;

    /**
     * Counts before testing, so a failing check is counted too, but the exception stops it from
     * ever being reported; the fixed message prefix marks the failure as coming from this fixture.
     */
    private static void ck(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("mental_fixture: " + why);
    }

    /**
     * Absolute tolerance of 0.03: actual 98.6 against expected 98.6 passes, 98.55 fails with a
     * difference of 0.05. The message carries both values so a failure shows how far off the
     * result was.
     */
    private static void near(double actual, double expected, String why) {
        ck(Math.abs(actual - expected) < 0.03, why + " actual=" + actual + " expected=" + expected);
    }

    /**
     * A fake server player with a random UUID, in survival and not invulnerable, so damage,
     * spirituality costs and status changes in the scenarios apply to it as they would to a real
     * player.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
            setGameMode(GameType.SURVIVAL);
            setPermanentlyInvulnerable(false);
            // Marks the fake connection's client as loaded before the probe joins the level.
            connection.markClientLoaded();
        }

        // Players may harm each other unless allied.
        @Override
        public boolean canHarmPlayer(Player p) {
            // The hypnosis release check hits one probe with the other's player-attack damage
            // source, so it relies on this returning true for non-allied probes.
            return !isAlliedTo(p);
        }
    }

    /**
     * Puts a probe into a known starting state before each scenario: runtime, divination and
     * feedback state, inventory, effects, the silence flag, position, facing and motion are all
     * cleared. It then saves a fresh occult state and an admin character at the given path and
     * rank, and binds the module id to slot (0, 0), with an empty id skipping the bind. Without
     * this reset, active powers, costs or consent from one scenario would carry into the next.
     */
    private static void ready(Probe p, String path, int rank, String id, Vec3 at) {
        RevampRuntime.clear(p);
        Divination.clear(p);
        SkillFeedback.clear(p);
        p.getInventory().clearContent();
        p.removeAllEffects();
        p.getPersistentData().remove("lotm_spell_silence_until");
        // Yaw and pitch are reset to zero so the aim calls that follow start from a known facing.
        p.snapTo(at.x, at.y, at.z, 0, 0);
        p.setOnGround(true);
        p.setSprinting(false);
        p.setShiftKeyDown(false);
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
        OccultService.save(p, new OccultState());
        CharacterState c = CharacterState.adminSequence(path, rank);
        // The bind must be allowed; a refused bind fails here instead of leaving the scenario to
        // run against an unbound slot.
        if (!id.isEmpty()) ck(c.bind(0, 0, id).allowed(), "bind " + id);
        PlayerService.save(p, c);
        // Health is reset last, after the character state has been saved.
        fresh(p);
    }

    /**
     * Full health and zeroed invulnerability timers mean the next hurtServer call applies its
     * whole amount instead of being absorbed by the post-hit cooldown. The measured HP differences
     * in the plate, aid and influence checks depend on this.
     */
    private static void fresh(LivingEntity e) {
        e.setHealth(e.getMaxHealth());
        e.setInvulnerableTime(0);
        e.damageCooldownTime = 0;
    }

    /**
     * Advances game time by one per step and runs RevampRuntime.tick only for the players passed
     * in. The level itself is not ticked, so the zombie and item entities move only when something
     * else ticks them, and a probe left out of the list gets no runtime tick. At 20 ticks per
     * second, ticks(clock, 20, p) is one second for p alone.
     */
    private static void ticks(ServerLevelData clock, int n, ServerPlayer... people) {
        for (int i = 0; i < n; i++) {
            clock.setGameTime(clock.getGameTime() + 1);
            for (ServerPlayer p : people) {
                // tickCount is bumped by hand because these players are not ticked by the world
                // here.
                p.tickCount++;
                RevampRuntime.tick(p);
            }
        }
    }

    /**
     * Sends the same action record the network layer delivers; which power fires depends on the
     * character state that ready or bind last saved.
     */
    private static void cast(Probe p) {
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
    }

    /**
     * Sends the secondary action; scenarios call it before some casts, twice in the alarm
     * scenario, and with crouch held to release hypnosis instructions.
     */
    private static void aux(Probe p) {
        PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
    }

    /**
     * Unlike ready, this keeps everything else in the saved state, so an emotion reading started
     * earlier stays active when the notice module is bound afterwards. A refused bind fails the
     * run.
     */
    private static void bind(Probe p, String id) {
        CharacterState c = PlayerService.state(p);
        ck(c.bind(0, 0, id).allowed(), "bind " + id);
        PlayerService.save(p, c);
    }

    /**
     * Sets the probe's yaw and pitch so its eyes face the point; targeted casts read this facing.
     */
    private static void aim(ServerPlayer p, Vec3 at) {
        p.lookAt(EntityAnchorArgument.Anchor.EYES, at);
    }

    /**
     * For floor block (x, y, z) the aim point is (x+0.5, y+0.99, z+0.5), just under the top face,
     * so the look ray lands on the floor block itself instead of the air above it.
     */
    private static void floorAim(ServerPlayer p, BlockPos at) {
        aim(p, Vec3.atBottomCenterOf(at.above()).add(0, -0.01, 0));
    }

    /**
     * Merges both snapshot writers into one object; checks read its "mind" and "inscribed" parts.
     */
    private static JsonObject snap(Probe p) {
        JsonObject o = new JsonObject();
        MentalPowers.snapshot(p, o);
        InscribedArts.snapshot(p, o);
        return o;
    }

    /**
     * Builds a right-click on the top face at the block centre and returns the event, because the
     * checks treat a cancelled event as a sign that a mod handler took the interaction.
     */
    private static PlayerInteractEvent.RightClickBlock use(Probe p, BlockPos at) {
        PlayerInteractEvent.RightClickBlock e = new PlayerInteractEvent.RightClickBlock(
            p,
            InteractionHand.MAIN_HAND,
            at,
            new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false)
        );
        // Posting on the NeoForge bus runs the registered handlers as a real click would, without
        // going through vanilla block use.
        NeoForge.EVENT_BUS.post(e);
        return e;
    }

    // Real deliberate crouch-with-empty-hand player-target interaction through the native event.
    private static void permit(Probe recipient, Probe caster) {
        // Crouching with an empty main hand is the deliberate gesture; crouch is released
        // afterwards so later steps do not see the recipient still crouching.
        recipient.setShiftKeyDown(true);
        recipient.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PlayerInteractEvent.EntityInteract e = new PlayerInteractEvent.EntityInteract(recipient, InteractionHand.MAIN_HAND, caster, Vec3.ZERO);
        NeoForge.EVENT_BUS.post(e);
        // Cancellation only shows that a handler took the interaction; the grant itself is checked
        // separately with MentalPowers.consent.
        ck(e.isCanceled(), "native crouch empty-hand consent interaction");
        recipient.setShiftKeyDown(false);
    }

    // Uses only the native book item and enchanting-table event.
    private static void study(Probe p, BlockPos table, Item reagent) {
        // Resolves the book by following the hermit_6 sequence to its recipe id, the recipe and
        // its book item id, so the study book always matches the catalog. The reagent goes in the
        // off hand and paper and ink go in slots 1 and 2.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item(Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence("hermit_6").recipeId()).bookItemId())));
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(reagent, 8));
        p.getInventory().setItem(1, new ItemStack(Items.PAPER, 32));
        p.getInventory().setItem(2, new ItemStack(Items.INK_SAC, 32));
        ck(use(p, table).isCanceled(), "study uses real book and enchanting table event");
    }

    /**
     * Scans the 36 main inventory slots and returns the live stack of the first scroll whose
     * formula matches, or EMPTY when none does; items that are not scrolls give null from
     * InscribedArts.scroll.
     */
    private static ItemStack findScroll(Probe p, String formula) {
        for (int i = 0; i < 36; i++) {
            ItemStack item = p.getInventory().getItem(i);
            ScrollLedger.Scroll scroll = InscribedArts.scroll(p, item);
            if (scroll != null && scroll.formula().equals(formula)) return item;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Requires the formula to have been learned by study and the bench placed. Hands are emptied
     * and paper, ink and reagent go into slots 1 to 3 before casting at the bench.
     */
    private static ItemStack craft(Probe p, ServerLevelData clock, BlockPos table, Item reagent, String formula) {
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        p.getInventory().setItem(1, new ItemStack(Items.PAPER, 32));
        p.getInventory().setItem(2, new ItemStack(Items.INK_SAC, 32));
        p.getInventory().setItem(3, new ItemStack(reagent, 8));
        aim(p, Vec3.atCenterOf(table));
        double sp = PlayerService.state(p).spirituality();
        cast(p);
        // The work must be in progress right after the cast, yet spirituality must still be
        // unchanged; only after 120 ticks, six seconds, may exactly craftCost(formula) have been
        // deducted.
        ck(InscribedArts.busy(p), "inscription starts actual six-second work " + formula);
        near(PlayerService.state(p).spirituality(), sp, "inscription does not pay before commitment");
        ticks(clock, 120, p);
        near(PlayerService.state(p).spirituality(), sp - InscribedArts.craftCost(formula), "inscription exact committed cost " + formula);
        ItemStack item = findScroll(p, formula);
        ck(!item.isEmpty() && item.has(DataComponents.LORE), "physical authenticated scroll with instructions " + formula);
        // Returns a copy so later moves or use of the inventory stack do not change what the
        // caller holds; callers hand out further copies to test replay.
        return item.copy();
    }

    /**
     * Returns the number of passed checks; the first failed expectation throws and ends the run.
     */
    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean reads the system property, so the fixture runs only when the JVM was
        // started with lotm.smoke set to true.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Game time and difficulty are captured here so the finally block can restore them.
        long before = clock.getGameTime();
        Difficulty difficulty = level.getDifficulty();
        BlockPos base = new BlockPos(11136, 288, -11136);
        Vec3 origin = Vec3.atBottomCenterOf(base);
        // Insertion order is kept so the restore replays blocks in the order they were captured.
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        Probe p = new Probe(level, "MindFixture");
        Probe q = new Probe(level, "MindGuest");
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            server.setDifficulty(Difficulty.NORMAL, true);
            // Every use is permitted during the scenarios; the last scenario narrows this to test
            // claim protection.
            WorldService.setUsePermission((player, pos) -> true);
            // Offsets -16..16 on x and z and -1..5 on y give the 33x7x33 region. Each chunk is
            // loaded before its state is read, the old state is saved, and the bottom layer
            // becomes stone with air above. Flag 2 sends the change to clients without neighbour
            // updates.
            for (BlockPos cell : BlockPos.betweenClosed(base.offset(-16, -1, -16), base.offset(16, 5, 16))) {
                BlockPos at = cell.immutable();
                level.getChunkAt(at);
                saved.put(at, level.getBlockState(at));
                level.setBlock(at, at.getY() == base.getY() - 1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
            }
            // Positions are set before the probes join, so they enter at known spots with the
            // guest offset by (2, 0, 3).
            p.snapTo(origin.x, origin.y, origin.z, 0, 0);
            q.snapTo(origin.x + 2, origin.y, origin.z + 3, 0, 0);
            level.addNewPlayer(p);
            level.addNewPlayer(q);
            area.ensureVisible();
            // The zombie is created through the native entity type and must exist. AI is off so it
            // stays put for readings and influence, and armor is zeroed so physical hits land at
            // their full amount.
            Zombie mob = (Zombie) EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            ck(mob != null, "native zombie");
            mob.setNoAi(true);
            mob.snapTo(origin.x, origin.y, origin.z + 5, 0, 0);
            mob.setOnGround(true);
            mob.getAttribute(Attributes.ARMOR).setBaseValue(0);
            level.addFreshEntity(mob);
            actors.add(mob);
            area.ensureVisible();

            // The set merges the ids of both module groups and drops duplicates, so eleven means
            // eleven distinct modules.
            HashSet<String> ids = new HashSet<>(MentalPowers.ids());
            ids.addAll(InscribedArts.ids());
            ck(ids.size() == 11, "eleven independent modules");
            for (String id : ids) {
                RevampModules.Definition d = RevampModules.get(id);
                // Each module must unlock exactly at its own sequence and not at the next number
                // up: a sequence 7 module is acquired at 7 but not at 8. Modules at sequence 9 or
                // higher skip the second check.
                ck(RevampModules.acquired(CharacterState.adminSequence(d.design().pathway(), d.sequence()), id), "exact rank acquisition " + id);
                if (d.sequence() < 9) ck(!RevampModules.acquired(CharacterState.adminSequence(d.design().pathway(), d.sequence() + 1), id), "no early unlock " + id);
            }

            // Visionary 8: emotion reading and its costs, the explicit unknown case, then an anti-divination obscured source.
            ready(p, "visionary", 8, "revamp_visionary_emocao", origin);
            // Targeting the guest makes the zombie produce the aggression event that the reading
            // should record as anger.
            mob.setTarget(q);
            aim(p, mob.getEyePosition());
            double sp = PlayerService.state(p).spirituality();
            cast(p);
            // Turning the caster to yaw 90 right after the cast checks that the reading keeps the
            // target captured at cast time.
            p.snapTo(origin.x + 0.1, origin.y, origin.z, 90, 0);
            ticks(clock, 20, p);
            JsonObject read = snap(p).getAsJsonObject("mind").getAsJsonObject("reading");
            ck(read.has("label") && read.get("kind").getAsString().equals("anger"), "actual aggression event yields recorded emotion after captured-target observation");
            ck(!read.has("inventory") && !read.has("thought") && !read.has("health"), "reading never exposes private inventory or thought");
            // 1.4 is the expected activation cost after the first second; after another 20 ticks
            // the total is 1.68, so the maintained link costs 0.28 over that second.
            near(PlayerService.state(p).spirituality(), sp - 1.4, "emotion exact activation cost");
            ticks(clock, 20, p);
            near(PlayerService.state(p).spirituality(), sp - 1.68, "emotion exact maintained link cost");
            cast(p);
            ck(!snap(p).getAsJsonObject("mind").has("reading"), "free toggle closes emotional reading");

            ready(p, "visionary", 8, "revamp_visionary_emocao", origin);
            mob.setTarget(null);
            // With no target and the zombie set calm through MindFacts at the current time, the
            // reading must report "unknown" instead of a made-up label.
            MindFacts.calm(mob, clock.getGameTime());
            aim(p, mob.getEyePosition());
            cast(p);
            ticks(clock, 20, p);
            ck(snap(p).getAsJsonObject("mind").getAsJsonObject("reading").get("kind").getAsString().equals("unknown"), "no event remains explicitly unknown, never invented calm");

            ready(p, "visionary", 8, "revamp_visionary_emocao", origin);
            // The anti-divination flag runs 100 ticks from now and is removed afterwards so later
            // scenarios can read the zombie again.
            mob.getPersistentData().putLong("lotm_anti_divination_until", clock.getGameTime() + 100);
            aim(p, mob.getEyePosition());
            cast(p);
            ticks(clock, 20, p);
            ck(snap(p).getAsJsonObject("mind").getAsJsonObject("reading").get("kind").getAsString().equals("obscured"), "protected source remains obscured");
            mob.getPersistentData().remove("lotm_anti_divination_until");

            // Consent, actual events, deliberate notice, expiry, and no live tracking.
            ready(p, "visionary", 8, "revamp_visionary_emocao", origin);
            mob.setTarget(q);
            aim(p, mob.getEyePosition());
            cast(p);
            ticks(clock, 20, p);
            // bind keeps the active emotion reading, so the notice has a recorded episode to
            // share.
            bind(p, "revamp_visionary_aviso");
            cast(p);
            // The first notice cast happens before any consent, so the guest's alert list must
            // still be empty.
            ck(snap(q).getAsJsonObject("mind").getAsJsonArray("alerts").isEmpty(), "no notice before recipient consent");
            permit(q, p);
            ck(MentalPowers.consent(p, q), "recipient explicitly grants local support");
            // Both probes are ticked so the guest's runtime also processes the consent.
            ticks(clock, 10, p, q);
            cast(p);
            ck(snap(q).getAsJsonObject("mind").getAsJsonArray("alerts").size() == 1, "real recorded episode shared only after consent");
            // After 61 more ticks the shared alert must be gone instead of following the target.
            ticks(clock, 61, p, q);
            ck(snap(q).getAsJsonObject("mind").getAsJsonArray("alerts").isEmpty(), "shared notice expires instead of tracking live target");

            // Therapy: restores sanity but not HP, exact cost, no free repeat, weaker on self.
            ready(p, "visionary", 7, "revamp_visionary_acalmar", origin);
            // The guest starts at sanity 70 with a strain stamped now and 4 HP below maximum, so
            // the check can show sanity rising while HP stays the same.
            OccultState occult = new OccultState();
            occult.sanity = 70;
            occult.lastStrain = clock.getGameTime();
            OccultService.save(q, occult);
            q.setHealth(q.getMaxHealth() - 4);
            float hp = q.getHealth();
            aim(p, q.getEyePosition());
            sp = PlayerService.state(p).spirituality();
            cast(p);
            ticks(clock, 60, p, q);
            // 70 plus 6 gives 76 after 60 ticks, at an expected cost of 7.6 spirituality.
            near(OccultService.state(q).sanity, 76, "consented short therapy restores six sanity once");
            near(q.getHealth(), hp, "mental therapy does not heal HP");
            near(PlayerService.state(p).spirituality(), sp - 7.6, "short therapy exact cost");
            sp = PlayerService.state(p).spirituality();
            // After 11 more ticks a second cast must leave spirituality unchanged, meaning the
            // repeat is neither paid for nor accepted.
            ticks(clock, 11, p);
            cast(p);
            near(PlayerService.state(p).spirituality(), sp, "repeat therapy has no free repeated recovery or accepted cost");

            ready(p, "visionary", 7, "revamp_visionary_acalmar", origin);
            occult = new OccultState();
            occult.sanity = 70;
            occult.lastStrain = clock.getGameTime();
            OccultService.save(p, occult);
            // Crouching makes the caster the target; from 70, self use must reach only 73, half of
            // the six points given to another player.
            p.setShiftKeyDown(true);
            cast(p);
            ticks(clock, 60, p);
            near(OccultService.state(p).sanity, 73, "self stabilization has lower sanity efficacy");
            p.setShiftKeyDown(false);

            // Influence slows the actual native mob, damage breaks it and restores its speed; fear then makes the mob retreat.
            ready(p, "visionary", 7, "revamp_visionary_emocao", origin);
            // The resistance flag is cleared and the target reset to the guest so a fresh
            // aggression event exists for the reading that the influence builds on.
            mob.getPersistentData().remove("lotm_mind_resist_until");
            mob.setTarget(null);
            mob.setTarget(q);
            aim(p, mob.getEyePosition());
            cast(p);
            ticks(clock, 20, p);
            bind(p, "revamp_visionary_emocional");
            // aux is sent once before the influence cast; 12 ticks later movement speed must be
            // below the captured baseline.
            aux(p);
            sp = PlayerService.state(p).spirituality();
            double speed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
            cast(p);
            ticks(clock, 12, p);
            ck(mob.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed, "calming influence produces real short hesitation");
            near(PlayerService.state(p).spirituality(), sp - 7.6, "influence exact cost before next reading upkeep");
            fresh(mob);
            // A 2-damage player attack must end the influence and bring speed back to the baseline
            // within tolerance.
            mob.hurtServer(level, level.damageSources().playerAttack(p), 2.0F);
            near(mob.getAttributeValue(Attributes.MOVEMENT_SPEED), speed, "real damage breaks influence and restores native attribute");
            ready(p, "visionary", 7, "revamp_visionary_temor", origin);
            // Fear is the one scenario that needs AI and navigation, so AI is turned on here and
            // off again once the retreat path is checked.
            mob.setNoAi(false);
            mob.setOnGround(true);
            mob.setTarget(null);
            mob.snapTo(origin.x, origin.y, origin.z + 5, 0, 0);
            mob.getPersistentData().remove("lotm_mind_resist_until");
            area.ensureVisible();
            aim(p, mob.getEyePosition());
            sp = PlayerService.state(p).spirituality();
            cast(p);
            // Turning to yaw 90 after the cast checks that the frontal cone saved at cast time
            // still applies fear once the camera has moved away.
            p.setYRot(90);
            ticks(clock, 20, p);
            near(PlayerService.state(p).spirituality(), sp - 9.5, "fear exact cost");
            // MindFacts.get is read at the current game time and must hold a fact whose kind is
            // fear.
            ck(
                MindFacts.get(mob, clock.getGameTime()) != null && MindFacts.get(mob, clock.getGameTime()).kind().equals("fear"),
                "saved frontal cone applies traceable fear after camera turns"
            );
            ck(!mob.getNavigation().isDone(), "fear chooses an actual safe native retreat path");
            mob.setNoAi(true);

            // Hypnosis suppresses vanilla attack/item use while preserving game mode, visibility, and unrelated damage.
            ready(p, "visionary", 6, "revamp_visionary_hipnose", origin);
            // The guest stands 4 blocks south at yaw 180, facing north toward the caster, which is
            // the attentive case quick hypnosis needs.
            ready(q, "visionary", 9, "revamp_visionary_observar", origin.add(0, 0, 4));
            q.setYRot(180);
            q.getPersistentData().remove("lotm_mind_resist_until");
            area.ensureVisible();
            aim(p, q.getEyePosition());
            sp = PlayerService.state(p).spirituality();
            cast(p);
            ticks(clock, 14, p, q);
            ck(MentalPowers.inhibited(q), "attentive native player gets bounded quick hypnosis");
            near(PlayerService.state(p).spirituality(), sp - 12.5, "quick hypnosis exact cost");
            // Native attack and bow-draw events from the hypnotised guest must be cancelled, while
            // magic damage it deals must still reach the zombie at the full 3 points.
            AttackEntityEvent attack = new AttackEntityEvent(q, p);
            NeoForge.EVENT_BUS.post(attack);
            ck(attack.isCanceled(), "hypnosis blocks ordinary attack through native event");
            LivingEntityUseItemEvent.Start bowUse = new LivingEntityUseItemEvent.Start(q, new ItemStack(Items.BOW), InteractionHand.MAIN_HAND, 72000);
            NeoForge.EVENT_BUS.post(bowUse);
            ck(bowUse.isCanceled(), "bounded instruction blocks a new ordinary bow draw");
            fresh(mob);
            mob.hurtServer(level, level.damageSources().indirectMagic(q, q), 3.0F);
            near(mob.getMaxHealth() - mob.getHealth(), 3.0, "ordinary hypnosis does not erase unrelated magical damage already in motion");
            ck(!q.isSpectator() && !q.isInvisible(), "hypnosis never changes game mode or global visibility");
            fresh(q);
            // A 2-damage attack on the guest must end the hypnosis.
            q.hurtServer(level, level.damageSources().playerAttack(p), 2.0F);
            ck(!MentalPowers.inhibited(q), "damage releases actual hypnosis");

            ready(p, "visionary", 6, "revamp_visionary_hipnose", origin);
            q.getPersistentData().remove("lotm_mind_resist_until");
            q.snapTo(origin.x, origin.y, origin.z + 4, 180, 0);
            area.ensureVisible();
            // aux, then a crouched cast at the floor block, marks the trigger point; a normal cast
            // at the guest then arms the prepared form.
            aux(p);
            BlockPos mark = base.offset(3, -1, 3);
            p.setShiftKeyDown(true);
            floorAim(p, mark);
            cast(p);
            p.setShiftKeyDown(false);
            ticks(clock, 11, p, q);
            aim(p, q.getEyePosition());
            sp = PlayerService.state(p).spirituality();
            cast(p);
            ticks(clock, 80, p, q);
            // After 80 ticks the prepared form must have cost exactly 20 and still must not have
            // frozen the guest.
            near(PlayerService.state(p).spirituality(), sp - 20.0, "prepared hypnosis exact cost");
            ck(!MentalPowers.inhibited(q), "armed trigger does not immediately freeze target");
            // The guest is placed on top of the marked floor block, at its centre one block up;
            // one tick later the pause must be active.
            q.snapTo(mark.getX() + 0.5, mark.getY() + 1, mark.getZ() + 0.5, 180, 0);
            area.ensureVisible();
            ticks(clock, 1, p, q);
            ck(MentalPowers.inhibited(q), "real entry into declared point activates bounded pause");
            // aux with crouch held must release the instructions at once.
            p.setShiftKeyDown(true);
            aux(p);
            p.setShiftKeyDown(false);
            ck(!MentalPowers.inhibited(q), "owner can release instructions freely");

            // Visionary 6 plates: the first native mob attack loses two HP to its regional plate, a repeat hit through the broken plate and magic take full damage, and the plates expire.
            ready(p, "visionary", 6, "revamp_visionary_escamas", origin);
            // The zombie stands 3 blocks south at yaw 180, facing the caster, so its attacks come
            // from one side.
            mob.snapTo(origin.x, origin.y, origin.z + 3, 180, 0);
            area.ensureVisible();
            sp = PlayerService.state(p).spirituality();
            cast(p);
            // The plate cost is checked right after the cast, with no ticks between.
            near(PlayerService.state(p).spirituality(), sp - 10.0, "plates exact cost");
            fresh(p);
            hp = p.getHealth();
            p.hurtServer(level, level.damageSources().mobAttack(mob), 10.0F);
            // A 10-point mob attack must deal 8 damage. The snapshot's plate value then reads 6,
            // three remaining plates of two HP each.
            near(hp - p.getHealth(), 8.0, "physical impact consumes only its directional two-HP plate");
            near(snap(p).getAsJsonObject("mind").get("plates").getAsDouble(), 6, "three regional plates remain");
            fresh(p);
            hp = p.getHealth();
            p.hurtServer(level, level.damageSources().mobAttack(mob), 10.0F);
            near(hp - p.getHealth(), 10.0, "repeated hit through broken plate has normal damage");
            fresh(p);
            hp = p.getHealth();
            // Magic damage of 5 must land in full, showing the plates block only physical hits.
            p.hurtServer(level, level.damageSources().magic(), 5.0F);
            near(hp - p.getHealth(), 5.0, "magic bypasses physical plates");
            // After 81 ticks the plate value must have dropped to 0.
            ticks(clock, 81, p);
            near(snap(p).getAsJsonObject("mind").get("plates").getAsDouble(), 0, "plates expire without indefinite armor");

            // Invisibility affects only the distracted recipient while the caster remains normally present.
            ready(p, "visionary", 6, "revamp_visionary_invisibilidade", origin);
            // The guest stands 5 blocks south at yaw 0, facing away from the caster, with no
            // recent attacker and the zombie moved aside; that is the distracted case.
            q.snapTo(origin.x, origin.y, origin.z + 5, 0, 0);
            q.getPersistentData().remove("lotm_mind_resist_until");
            q.setLastHurtByMob(null);
            mob.snapTo(origin.x + 10, origin.y, origin.z + 10, 0, 0);
            area.ensureVisible();
            sp = PlayerService.state(p).spirituality();
            cast(p);
            ticks(clock, 5, p, q);
            ck(MentalPowers.deEmphasized(q, p), "only distracted receiver enters psychological deemphasis");
            ck(!p.isInvisible() && snap(q).getAsJsonObject("mind").getAsJsonArray("deemphasized").size() == 1, "native body stays globally visible and recipient gets exact visibility list");
            // Yaw 180 turns the guest toward the caster; 20 ticks of that, one second, must end
            // the de-emphasis.
            q.setYRot(180);
            ticks(clock, 20, p, q);
            ck(!MentalPowers.deEmphasized(q, p), "one second direct scrutiny reveals the same caster");
            cast(p);
            ck(!snap(p).getAsJsonObject("mind").get("veil").getAsBoolean(), "veil freely toggles off");

            // Actual native enchanting-table study learns five formulas while the source book is preserved.
            ready(p, "hermit", 6, "revamp_hermit_inscrever", origin);
            // The saved study notes are removed so exactly the five studies below are counted.
            p.getPersistentData().remove("lotm_arcane_notes_v1");
            BlockPos studyAt = base.offset(-1, 0, 1);
            BlockPos bench = base.offset(1, 0, 1);
            // The enchanting and crafting tables stand on the floor level, one block west and one
            // block east of the line x = base, both at z + 1.
            level.setBlock(studyAt, Blocks.ENCHANTING_TABLE.defaultBlockState(), 2);
            level.setBlock(bench, Blocks.CRAFTING_TABLE.defaultBlockState(), 2);
            for (Item reagent : List.of(Items.SNOWBALL, Items.HONEYCOMB, Items.POPPY, Items.FEATHER, Items.GLOW_INK_SAC)) {
                study(p, studyAt, reagent);
                // The book is copied before 40 ticks pass, then compared by item and components to
                // show study did not consume or change it.
                ItemStack book = p.getMainHandItem().copy();
                ticks(clock, 40, p);
                ck(ItemStack.isSameItemSameComponents(book, p.getMainHandItem()), "source formula book preserved");
            }
            ck(ArcaneFieldNotes.load(p).studies.size() == 5, "five distinct new/compatible formulas learned from physical source");

            ItemStack frost = craft(p, clock, bench, Items.SNOWBALL, "frost");
            UUID frostToken = InscribedArts.token(frost);
            ScrollLedger ledger = ScrollLedger.get(level);
            // The token must stay available both in the live ledger and after a write/read round
            // trip of its saved form.
            ck(ledger.available(frostToken) != null && ScrollLedger.read(ledger.write()).available(frostToken) != null, "paid scroll identity survives native SavedData serialization");

            // A non-Beyonder uses each scroll through native interaction; one paper carries one world charge that a copy cannot replay.
            ready(q, "visionary", 9, "revamp_visionary_observar", origin.add(2, 0, 0));
            // ready gives the guest a character, which is then replaced with a new state so the
            // scroll is used by a non-Beyonder.
            PlayerService.save(q, CharacterState.newState());
            q.getPersistentData().remove("lotm_scroll_ready");
            q.setItemInHand(InteractionHand.MAIN_HAND, frost.copy());
            BlockPos frostFloor = base.offset(2, -1, 4);
            floorAim(q, frostFloor);
            sp = PlayerService.state(q).spirituality();
            // The scroll is used by right-clicking a floor block with it held, outside the
            // crafting path; the event must be cancelled.
            ck(use(q, frostFloor).isCanceled(), "authentic held paper works on native block right-click outside crafting path");
            ticks(clock, 10, p, q);
            ck(q.getMainHandItem().isEmpty() && ledger.available(frostToken) == null, "non-Beyonder use consumes one real paper and one world charge");
            near(PlayerService.state(q).spirituality(), sp, "scroll user pays no SP");
            ck(ScrollLedger.read(ledger.write()).available(frostToken) == null, "spent tombstone survives save/read");
            // A copy of the same paper is used again later and must stay in hand with the charge
            // still spent, so duplicates cannot replay it.
            ticks(clock, 41, q);
            q.setItemInHand(InteractionHand.MAIN_HAND, frost.copy());
            floorAim(q, frostFloor);
            use(q, frostFloor);
            ticks(clock, 11, q);
            ck(q.getMainHandItem().getCount() == 1 && ledger.available(frostToken) == null, "duplicated paper cannot replay consumed charge");
            ticks(clock, 121, p);

            aux(p);
            ItemStack aid = craft(p, clock, bench, Items.HONEYCOMB, "aid");
            q.setItemInHand(InteractionHand.MAIN_HAND, aid.copy());
            q.getPersistentData().remove("lotm_scroll_ready");
            // Crouch is held for the aid scroll; at full HP the use must keep the paper.
            q.setShiftKeyDown(true);
            fresh(q);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(q, InteractionHand.MAIN_HAND));
            ticks(clock, 10, q);
            ck(q.getMainHandItem().getCount() == 1, "unwounded aid attempt preserves authenticated scroll");
            // A 6-point mob hit gives a real wound; the next use must restore exactly 4 HP and
            // consume the paper.
            q.hurtServer(level, level.damageSources().mobAttack(mob), 6.0F);
            hp = q.getHealth();
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(q, InteractionHand.MAIN_HAND));
            ticks(clock, 10, q);
            near(q.getHealth(), hp + 4.0F, "physical wound care heals bounded four HP from actual native wound");
            ck(q.getMainHandItem().isEmpty(), "successful aid consumes real paper");
            q.setShiftKeyDown(false);
            ticks(clock, 121, p);

            aux(p);
            ItemStack torpor = craft(p, clock, bench, Items.POPPY, "torpor");
            q.setItemInHand(InteractionHand.MAIN_HAND, torpor.copy());
            q.getPersistentData().remove("lotm_scroll_ready");
            // The zombie is moved 4 blocks south of the guest, with its scroll resistance flag
            // cleared, so the torpor use has an unresisted target in view.
            mob.snapTo(q.getX(), q.getY(), q.getZ() + 4, 0, 0);
            mob.getPersistentData().remove("lotm_scroll_torpor_resist");
            area.ensureVisible();
            aim(q, mob.getEyePosition());
            speed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(q, InteractionHand.MAIN_HAND));
            ticks(clock, 10, q);
            ck(mob.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed, "real torpor scroll reduces native movement");
            fresh(mob);
            // A 2-damage player attack must end the torpor and bring speed back to its baseline.
            mob.hurtServer(level, level.damageSources().playerAttack(q), 2.0F);
            near(mob.getAttributeValue(Attributes.MOVEMENT_SPEED), speed, "damage breaks scroll torpor and restores movement");
            ticks(clock, 121, p);

            aux(p);
            ItemStack wind = craft(p, clock, bench, Items.FEATHER, "wind");
            q.setItemInHand(InteractionHand.MAIN_HAND, wind.copy());
            q.getPersistentData().remove("lotm_scroll_ready");
            // Yaw 90 and level pitch set the facing for the wind scroll; afterwards upward
            // velocity must exceed 0.4 and game mode must stay unchanged.
            q.setYRot(90);
            q.setXRot(0);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(q, InteractionHand.MAIN_HAND));
            ticks(clock, 10, q);
            ck(q.getDeltaMovement().y > 0.4 && !q.isSpectator(), "wind scroll uses native ballistic impulse, no teleport");

            // The ink familiar carries the owner's own item entity to a marked destination, then watches a point and is dispelled by a hit.
            ready(p, "hermit", 7, "revamp_hermit_familiar", origin);
            // Paper, ink and glow ink supply the familiar ritual.
            p.getInventory().setItem(1, new ItemStack(Items.PAPER, 8));
            p.getInventory().setItem(2, new ItemStack(Items.INK_SAC, 8));
            p.getInventory().setItem(3, new ItemStack(Items.GLOW_INK_SAC, 8));
            BlockPos dest = base.offset(-4, -1, 3);
            floorAim(p, dest);
            // A crouched cast at the floor block marks the delivery destination before the item is
            // targeted.
            p.setShiftKeyDown(true);
            cast(p);
            p.setShiftKeyDown(false);
            ticks(clock, 11, p);

            // Two diamonds with the caster as thrower, so the familiar has a player-owned item
            // entity to carry.
            ItemEntity loose = new ItemEntity(level, origin.x, origin.y + 0.3, origin.z + 2, new ItemStack(Items.DIAMOND, 2));
            loose.setThrower(p);
            level.addFreshEntity(loose);
            ck(loose.getOwner() == p && loose.getTarget() == null, "ordinary native player-thrown ownership works without pickup reservation");
            actors.add(loose);
            area.ensureVisible();
            aim(p, loose.position());
            sp = PlayerService.state(p).spirituality();
            cast(p);
            ticks(clock, 60, p);
            ck(snap(p).getAsJsonObject("inscribed").get("familiar").getAsBoolean(), "ink ritual creates native interaction body plus visible item parts");
            near(PlayerService.state(p).spirituality(), sp - 9.5, "familiar exact setup cost");
            // Runs up to 180 single ticks while the familiar is active, ticking the item by hand
            // because ticks() does not tick the world.
            for (int i = 0; i < 180 && snap(p).getAsJsonObject("inscribed").get("familiar").getAsBoolean(); i++) {
                ticks(clock, 1, p);
                if (loose.isAlive()) loose.tick();
            }
            ck(loose.isAlive() && loose.getItem().getCount() == 2, "familiar retains the exact original item entity and quantity");
            // A squared distance below 3 means within about 1.73 blocks of the centre on top of
            // the destination block.
            ck(loose.position().distanceToSqr(Vec3.atBottomCenterOf(dest.above())) < 3, "owned item physically reaches checked destination");
            ck(!snap(p).getAsJsonObject("inscribed").get("familiar").getAsBoolean(), "one delivery task ends without fabricating another item");

            ready(p, "hermit", 7, "revamp_hermit_familiar", origin);
            p.getInventory().setItem(1, new ItemStack(Items.PAPER, 8));
            p.getInventory().setItem(2, new ItemStack(Items.INK_SAC, 8));
            p.getInventory().setItem(3, new ItemStack(Items.GLOW_INK_SAC, 8));
            // aux and a crouched cast mark the watch point, then a normal cast at the point above
            // it starts watching.
            aux(p);
            p.setShiftKeyDown(true);
            floorAim(p, dest);
            cast(p);
            p.setShiftKeyDown(false);
            ticks(clock, 11, p);
            aim(p, Vec3.atCenterOf(dest.above()));
            cast(p);
            ticks(clock, 100, p);
            ck(snap(p).getAsJsonObject("inscribed").get("familiar").getAsBoolean(), "watch task retains one visible observation focus");
            // Looks for Interaction entities within 15 blocks carrying the familiar flag; exactly
            // one pickable body must exist.
            List<Interaction> bodies = level.getEntitiesOfClass(Interaction.class, p.getBoundingBox().inflate(15.0), e -> e.getPersistentData().getBooleanOr("lotm_ink_familiar", false));
            ck(bodies.size() == 1 && bodies.getFirst().isPickable(), "familiar has one real pickable native body");
            // The caster is placed one block east of the body before the native attack event is
            // posted.
            p.snapTo(bodies.getFirst().getX() + 1, p.getY(), bodies.getFirst().getZ(), 0, 0);
            area.ensureVisible();
            AttackEntityEvent hit = new AttackEntityEvent(p, bodies.getFirst());
            NeoForge.EVENT_BUS.post(hit);
            ck(hit.isCanceled() && !snap(p).getAsJsonObject("inscribed").get("familiar").getAsBoolean(), "physical hit dispels the actual ink familiar and its visual parts");

            // A learned alarm seal is drawn for real, then the familiar reaches and consumes it.
            ready(p, "hermit", 7, "revamp_hermit_ritual", origin);
            // The alarm formula is written straight into the caster's notes at the current time,
            // so the seal can be drawn without a study step.
            ArcaneFieldNotes known = ArcaneFieldNotes.load(p);
            known.learn("alarm", "hermit_7", clock.getGameTime());
            known.save(p);
            p.getInventory().setItem(1, new ItemStack(Items.INK_SAC, 8));
            p.getInventory().setItem(2, new ItemStack(Items.REDSTONE, 8));
            BlockPos alarm = base.offset(-3, -1, 2);
            floorAim(p, alarm);
            cast(p);
            // Ink and redstone are the seal materials; after 100 ticks the seal must be found at
            // the floor block.
            ticks(clock, 100, p);
            ck(HermitArts.inspectSeal(p, alarm) != null, "real learned alarm exists before familiar use");
            bind(p, "revamp_hermit_familiar");
            // aux is sent twice before the familiar is set up on the seal's block.
            aux(p);
            aux(p);
            p.getInventory().setItem(3, new ItemStack(Items.PAPER, 8));
            p.getInventory().setItem(4, new ItemStack(Items.GLOW_INK_SAC, 8));
            p.setShiftKeyDown(true);
            floorAim(p, alarm);
            cast(p);
            p.setShiftKeyDown(false);
            ticks(clock, 11, p);
            aim(p, Vec3.atCenterOf(alarm.above()));
            cast(p);
            // After 120 ticks the seal must be gone and the familiar ended.
            ticks(clock, 120, p);
            ck(HermitArts.inspectSeal(p, alarm) == null && !snap(p).getAsJsonObject("inscribed").get("familiar").getAsBoolean(), "familiar reaches and consumes own real alarm without minting another seal");

            // Damage interrupts an inscription before commitment, preserving materials and SP.
            ready(p, "hermit", 6, "revamp_hermit_inscrever", origin);
            p.getInventory().setItem(1, new ItemStack(Items.PAPER, 8));
            p.getInventory().setItem(2, new ItemStack(Items.INK_SAC, 8));
            p.getInventory().setItem(3, new ItemStack(Items.SNOWBALL, 8));
            aim(p, Vec3.atCenterOf(bench));
            sp = PlayerService.state(p).spirituality();
            cast(p);
            ck(InscribedArts.busy(p), "interrupted inscription was genuinely preparing");
            fresh(p);
            // One point of magic damage on the caster while it is busy with the inscription.
            p.hurtServer(level, level.damageSources().magic(), 1.0F);
            ticks(clock, 121, p);
            // After 121 ticks the work must be over, all three materials still at 8 and
            // spirituality unchanged.
            ck(!InscribedArts.busy(p) && ArcaneGeometry.count(p, Items.PAPER) == 8 && ArcaneGeometry.count(p, Items.INK_SAC) == 8 && ArcaneGeometry.count(p, Items.SNOWBALL) == 8, "native damage cancels inscription preserving each material");
            near(PlayerService.state(p).spirituality(), sp, "interrupted inscription preserves SP before commit");

            // Corrupt private mind notes cannot silently become success and are preserved.
            String malformed = "{broken";
            // An unparseable string stored under the notes key must load as invalid and stay
            // unchanged in the player's data; it is removed afterwards.
            p.getPersistentData().putString("lotm_mind_notes_v1", malformed);
            ck(!MindFacts.load(p).valid && p.getPersistentData().getStringOr("lotm_mind_notes_v1", "").equals(malformed), "invalid private notes fail closed and preserve original");
            p.getPersistentData().remove("lotm_mind_notes_v1");

            // Ledger production budget, single spend, and rejection of a malformed archive.
            ScrollLedger receipt = new ScrollLedger();
            UUID owner = UUID.randomUUID();
            // Six scrolls by one owner at the same game time use up the budget checked by room.
            for (int i = 0; i < 6; i++) receipt.create(owner, "Author", "frost", clock.getGameTime());
            ck(!receipt.room(owner, clock.getGameTime()), "six inscriptions per rolling minute is authoritative");
            UUID one = receipt.scrolls.keySet().iterator().next();
            // Spending the first scroll succeeds once and fails the second time, and a spend does
            // not give back production room.
            ck(receipt.spend(one) && !receipt.spend(one) && !receipt.room(owner, clock.getGameTime()), "consuming a charge cannot bypass the production budget or spend twice");
            // 1201 ticks is one past 1200, sixty seconds at 20 ticks each, so the window has
            // passed and room is available again.
            ck(receipt.room(owner, clock.getGameTime() + 1201L), "production budget renews even when old paper was lost or remains unspent");
            boolean bad = false;
            // Reading an unparseable archive must throw a RuntimeException instead of returning a
            // ledger.
            try {
                ScrollLedger.read("{broken");
            } catch (RuntimeException invalid) {
                bad = true;
            }
            ck(bad, "malformed receipt archive is rejected");

            // A saved visionary 8 character is given revision 12 and reloaded; migrateRevamp must
            // bring it to revision 29.
            JsonObject data = JsonParser.parseString(CharacterState.adminSequence("visionary", 8).toJson()).getAsJsonObject();
            data.addProperty("revampRevision", 12);
            CharacterState old = CharacterState.fromJson(data.toString());
            old.migrateRevamp();
            ck(old.revampRevision() == 29, "revision thirteen migrates after prior version");

            // The permission predicate now refuses the caster everywhere, so the cast must be
            // rejected before any spirituality is spent.
            WorldService.setUsePermission((player, pos) -> player != p);
            sp = PlayerService.state(p).spirituality();
            cast(p);
            near(PlayerService.state(p).spirituality(), sp, "claim protection rejects before paying setup");

            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            // 11 is written as a literal and matches the module count asserted earlier.
            report.addProperty("modulesExercised", 11);
            report.addProperty("nativeEmotionConsentAndControl", true);
            report.addProperty("regionalPhysicalDefenseAndReceiverVeil", true);
            report.addProperty("physicalFormulaStudyAndScrollUse", true);
            report.addProperty("copiedScrollAndPersistence", true);
            report.addProperty("sameItemFamiliarTransport", true);
            report.addProperty("clientOpened", false);
            report.addProperty("connectedMultiplayer", false);
            // The path is relative to the working directory, and its parent folders are created
            // before writing the pretty-printed report.
            Path out = Path.of("build-reports/0430/mental-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // Runs on success and on failure, so the world is put back even when a check throws
            // and the exception still propagates afterwards.
            WorldService.setUsePermission((player, pos) -> true);
            for (Probe who : List.of(p, q)) {
                RevampRuntime.clear(who);
                Divination.clear(who);
                // Each probe's runtime and divination state is cleared before it is removed from
                // the level.
                level.removePlayerImmediately(who, Entity.RemovalReason.DISCARDED);
            }
            for (Entity actor : actors) actor.discard();
            // Every captured block goes back with the same update flag that was used to overwrite
            // it.
            for (Map.Entry<BlockPos, BlockState> cell : saved.entrySet()) level.setBlock(cell.getKey(), cell.getValue(), 2);
            // Game time and difficulty are restored last, after players, entities and blocks.
            clock.setGameTime(before);
            server.setDifficulty(difficulty, true);
        }
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private MentalSmoke() {}
}
