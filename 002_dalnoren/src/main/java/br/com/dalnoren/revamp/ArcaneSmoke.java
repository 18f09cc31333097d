/*
 * Runs a scripted, server-side check of ten skill modules against a live overworld. It records and
 * clears a box of blocks, lays a stone floor, and spawns two fake players on one team plus an
 * armorless zombie. It then drives each module by posting the same "cast" and "magician_aux"
 * actions through PlayerService.action. Time advances only through ticks, which moves the game
 * clock and each listed player's runtimes. Every assertion goes through ck, which counts it and
 * throws on the first failure. On success a JSON report is written and the check count returned,
 * and the finally block restores permissions, players, entities, blocks, team, clock and
 * difficulty either way.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class ArcaneSmoke {
    /**
     * Number of ck calls in the current run. It is reset at the start of run and copied into the
     * report.
     */
    private static int checks;

    /**
     * Counts before testing, so on success the total equals the number of passed checks. The
     * "arcane_fixture: " prefix marks which assertion aborted the run.
     */
    private static void ck(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("arcane_fixture: " + why);
    }

    /**
     * Absolute tolerance of 0.02 for float and double resources. For example, actual 4.99 against
     * expected 5.0 passes (difference 0.01), while 4.97 fails. The message carries both values so
     * a failure shows the gap.
     */
    private static void near(double actual, double expected, String why) {
        ck(Math.abs(actual - expected) < 0.02, why + " actual=" + actual + " expected=" + expected);
    }

    /**
     * FakePlayer set up to behave like a normal survival player, so damage, game-mode checks and
     * client-loaded gates apply to it.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level, String name) {
            // A fresh random UUID per instance gives the two probes distinct identities.
            super(level, new GameProfile(UUID.randomUUID(), name));
            setGameMode(GameType.SURVIVAL);
            // Without this, the hurtServer calls later in the run could leave health unchanged and
            // the ward checks would measure nothing.
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }

        /**
         * Harm is refused between allies. Both probes join the same scoreboard team in run, so
         * they count as allies of each other.
         */
        @Override
        public boolean canHarmPlayer(Player p) {
            return !isAlliedTo(p);
        }
    }

    /**
     * Resets a probe to a known baseline before each module section. It clears runtime, divination
     * and feedback state, inventory, the silence tag and effects. It then places the probe at rest
     * on the ground at full health with a fresh OccultState, and saves an admin character at path
     * and rank. It does not remove the lotm_arcane_notes_v1 data, so field notes and studies carry
     * over between sections. An empty id skips binding; otherwise slot 0,0 must accept the bind or
     * the run fails.
     */
    private static void ready(Probe p, String path, int rank, String id, Vec3 at) {
        RevampRuntime.clear(p);
        Divination.clear(p);
        SkillFeedback.clear(p);
        p.getInventory().clearContent();
        p.getPersistentData().remove("lotm_spell_silence_until");
        p.removeAllEffects();
        // Yaw and pitch are zeroed here; each section aims explicitly afterwards.
        p.snapTo(at.x, at.y, at.z, 0, 0);
        p.setOnGround(true);
        p.setShiftKeyDown(false);
        p.setDeltaMovement(Vec3.ZERO);
        // A leftover fall distance would make the wind module's long-fall rejection fire
        // unexpectedly.
        p.fallDistance = 0;
        p.setHealth(p.getMaxHealth());
        OccultService.save(p, new OccultState());
        CharacterState c = CharacterState.adminSequence(path, rank);
        if (!id.isEmpty()) ck(c.bind(0, 0, id).allowed(), "bind " + id);
        PlayerService.save(p, c);
    }

    /**
     * Simulates n server ticks by hand. Each step adds one to the game time, then increments
     * tickCount and runs RevampRuntime.tick and Divination.tick for every listed player. Entity
     * physics is not ticked, so velocity set by a skill is never applied to position; the wind
     * check relies on exactly that. Only the players passed in advance, and q is never passed.
     */
    private static void ticks(ServerLevelData clock, int n, ServerPlayer... players) {
        for (int i = 0; i < n; i++) {
            clock.setGameTime(clock.getGameTime() + 1L);
            for (ServerPlayer p : players) {
                p.tickCount++;
                RevampRuntime.tick(p);
                Divination.tick(p);
            }
        }
    }

    /**
     * Goes through the public action entry point, so binding, cost, permission and cooldown
     * handling all run as they would for a real request.
     */
    private static void cast(Probe p) {
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
    }

    /**
     * The checks after each aux call expect the bound module's next cast to use a different
     * variant, such as the trick switching from flash to wind.
     */
    private static void aux(Probe p) {
        PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
    }

    /**
     * Unlike ready, rebinds slot 0,0 on the current saved state without resetting anything else.
     */
    private static void bind(Probe p, String id) {
        CharacterState c = PlayerService.state(p);
        ck(c.bind(0, 0, id).allowed(), "bind " + id);
        PlayerService.save(p, c);
    }

    /**
     * Anchoring at the eyes makes the look ray start where the skills' line of sight does.
     */
    private static void aim(ServerPlayer p, Vec3 at) {
        p.lookAt(EntityAnchorArgument.Anchor.EYES, at);
    }

    /**
     * Aims just below the top face of the floor block. For a floor at y=287, the point is the
     * bottom center of y=288 lowered to 287.99, so the ray hits the floor block instead of
     * stopping in the air above it.
     */
    private static void aimFloor(ServerPlayer p, BlockPos at) {
        aim(p, Vec3.atBottomCenterOf(at.above()).add(0, -0.01, 0));
    }

    /**
     * Merges both modules' snapshot keys into one object; the checks read arcaneGuide,
     * mysteryReading, mysteryEyes, learnedSeals and formulaGuard from it.
     */
    private static JsonObject snap(Probe p) {
        JsonObject o = new JsonObject();
        DoorArcana.snapshot(p, o);
        HermitArts.snapshot(p, o);
        return o;
    }

    /**
     * Clears the post-hit immunity window as well as restoring health, so the next hit is applied
     * in full and a health difference measures that one hit.
     */
    private static void hurtReady(LivingEntity e) {
        e.setHealth(e.getMaxHealth());
        e.setInvulnerableTime(0);
        e.damageCooldownTime = 0;
    }

    /**
     * Resolves the study book for a hermit sequence: the sequence "hermit_" plus rank gives a
     * recipe id, that recipe gives a book item id, and that id gives the item.
     */
    private static Item book(int rank) {
        return LotmMod.item(
                Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence("hermit_" + rank).recipeId()).bookItemId());
    }

    /**
     * Stages one study attempt: the source book in the main hand, eight reagents in the off hand,
     * and 32 paper and 32 ink in slots 1 and 2. It then posts a real right-click on the table's
     * top face. Cancellation only shows that a handler took the interaction; callers check
     * HermitArts.busy to see whether a study actually began.
     */
    private static void study(Probe p, BlockPos table, int source, Item reagent) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(book(source)));
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(reagent, 8));
        p.getInventory().setItem(1, new ItemStack(Items.PAPER, 32));
        p.getInventory().setItem(2, new ItemStack(Items.INK_SAC, 32));
        PlayerInteractEvent.RightClickBlock e = new PlayerInteractEvent.RightClickBlock(
                p, InteractionHand.MAIN_HAND, table, new BlockHitResult(
                Vec3.atCenterOf(table), Direction.UP, table, false));
        NeoForge.EVENT_BUS.post(e);
        ck(e.isCanceled(), "study uses real block interaction");
    }

    /**
     * Leaves exactly 32 ink and 32 reagent, so the "consumes one" checks can expect 31 after a
     * commit.
     */
    private static void supplies(Probe p, Item reagent) {
        p.getInventory().clearContent();
        p.getInventory().setItem(1, new ItemStack(Items.INK_SAC, 32));
        p.getInventory().setItem(2, new ItemStack(reagent, 32));
    }

    /**
     * The whole run happens inside a single call on the server thread, with no real client
     * connection.
     */
    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean reads a JVM system property; unless lotm.smoke is set to true, the
        // run stops before touching the world.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // The run moves the world clock forward by a few thousand ticks, so the starting time and
        // difficulty are kept for the finally block.
        long before = clock.getGameTime();
        Difficulty difficulty = level.getDifficulty();
        // The cleared box spans offsets -14..14 in x and z and -1..5 in y, which is 29 × 7 × 29 =
        // 5887 block positions.
        BlockPos base = new BlockPos(-9360, 288, -9360);
        Vec3 origin = Vec3.atBottomCenterOf(base);
        // Insertion-ordered record of the original state of every block in the box, used by the
        // finally block to put the world back.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        Probe p = new Probe(level, "ArcaneFixture");
        Probe q = new Probe(level, "ArcaneGuest");
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            // NORMAL difficulty leaves mob-attack damage unscaled, so the 4.0 melee hit later
            // lands as exactly 4.0.
            server.setDifficulty(Difficulty.NORMAL, true);
            // Lets every world-use permission check pass. The lambda is narrowed once to test the
            // protected cast, and reset in finally.
            WorldService.setUsePermission((who, at) -> true);
            // Every cell is loaded, recorded, and set to stone on the layer below base or air
            // elsewhere. Flag 2 sends the change to clients without neighbor updates.
            for (BlockPos cell : BlockPos.betweenClosed(
                    base.offset(-14, -1, -14), base.offset(14, 5, 14))) {
                // betweenClosed reuses one mutable position; without immutable, every map key
                // would be the same object and only one block would be recorded.
                BlockPos at = cell.immutable();
                level.getChunkAt(at);
                blocks.put(at, level.getBlockState(at));
                level.setBlock(at, at.getY() == base.getY() - 1
                        ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
            }
            // q starts 12 blocks away in +x, out of every skill's target area, until the ally wind
            // tests move it.
            p.snapTo(origin.x, origin.y, origin.z, 0, 0);
            q.snapTo(origin.x + 12, origin.y, origin.z, 0, 0);
            level.addNewPlayer(p);
            level.addNewPlayer(q);
            area.ensureVisible();
            // A shared team makes p and q allies, which Probe.canHarmPlayer and the ally wind
            // checks depend on.
            PlayerTeam team = server.getScoreboard().addPlayerTeam("arcane_fixture");
            server.getScoreboard().addPlayerToTeam(p.getScoreboardName(), team);
            server.getScoreboard().addPlayerToTeam(q.getScoreboardName(), team);
            // The zombie has no AI and zero armor, so spark, flame and wound checks read raw
            // damage. Later sections park it at +10,+10 when it is not needed.
            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            ck(zombie != null, "native zombie");
            zombie.setNoAi(true);
            zombie.getAttribute(Attributes.ARMOR).setBaseValue(0);
            zombie.snapTo(origin.x, origin.y, origin.z + 4, 180, 0);
            zombie.setOnGround(true);
            level.addFreshEntity(zombie);
            actors.add(zombie);
            area.ensureVisible();

            // The two modules' ids are deduplicated; requiring exactly ten proves the lists do not
            // overlap.
            LinkedHashSet<String> ids = new LinkedHashSet<>(DoorArcana.ids());
            ids.addAll(HermitArts.ids());
            ck(ids.size() == 10, "ten distinct registered modules");
            // Each module must be acquired at exactly its own sequence. Below sequence 9 it must
            // not be acquired at sequence + 1; for example, a sequence 7 module is refused at 8.
            for (String id : ids) {
                RevampModules.Definition d = RevampModules.get(id);
                ck(RevampModules.acquired(CharacterState.adminSequence(d.design().pathway(), d.sequence()), id),
                        "exact acquisition " + id);
                if (d.sequence() < 9) {
                    ck(!RevampModules.acquired(CharacterState.adminSequence(
                            d.design().pathway(), d.sequence() + 1), id), "no early acquisition " + id);
                }
            }
            ck(!CharacterState.adminSequence("hermit", 9)
                    .bind(0, 0, "revamp_hermit_catalogo").allowed(),
                    "notebook is passive, never a menu-only active skill");

            // Door navigation: a plain cast costs nothing and records one mark. After a 21-tick
            // wait, a sneaking cast at the same spot costs exactly 1.0 SP and turns the first mark
            // mystical.
            ready(p, "door", 9, "revamp_door_navegacao", origin);
            double sp = PlayerService.state(p).spirituality();
            cast(p);
            near(PlayerService.state(p).spirituality(), sp, "ordinary mark is free");
            ck(ArcaneFieldNotes.load(p).marks.size() == 1, "firsthand mark recorded");
            p.setShiftKeyDown(true);
            ticks(clock, 21, p);
            cast(p);
            near(PlayerService.state(p).spirituality(), sp - 1.0, "mystical mark exact one SP");
            p.setShiftKeyDown(false);
            ck(ArcaneFieldNotes.load(p).marks.getFirst().mystical(), "mystical mark recorded");
            // Builds a two-block oak door two blocks in +z, in front of the probe's yaw-0 facing,
            // so the cast can register the threshold.
            BlockPos doorway = base.offset(0, 0, 2);
            BlockState door = Blocks.OAK_DOOR.defaultBlockState();
            level.setBlock(doorway, door, 2);
            level.setBlock(doorway.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2);
            aim(p, Vec3.atCenterOf(doorway));
            cast(p);
            ck(ArcaneFieldNotes.load(p).doors.size() == 1, "native door threshold observed without xray");
            // Only the lower half is changed, and no cast follows; the open and closed flags must
            // come from the 21-tick refresh while the door is visible.
            level.setBlock(doorway, door.setValue(DoorBlock.OPEN, true), 2);
            ticks(clock, 21, p);
            ck(ArcaneFieldNotes.load(p).doors.getFirst().open(), "nearby door state refreshed only while visible");
            level.setBlock(doorway, door, 2);
            ticks(clock, 21, p);
            ck(!ArcaneFieldNotes.load(p).doors.getFirst().open(), "native door closure updates known threshold");
            level.setBlock(doorway, Blocks.AIR.defaultBlockState(), 2);
            level.setBlock(doorway.above(), Blocks.AIR.defaultBlockState(), 2);
            // Eight more casts at x offsets 2, 4, … 16. Together with the earlier origin marks,
            // the notes must hold exactly six, the bound that these checks require.
            for (int i = 1; i < 9; i++) {
                p.snapTo(origin.x + i * 2, origin.y, origin.z, 0, 0);
                ticks(clock, 21, p);
                cast(p);
            }
            ck(ArcaneFieldNotes.load(p).marks.size() == 6, "six distinct marks bounded, nearby duplicate marks merge");
            // The raw persisted string is parsed on its own, proving the stored form round-trips;
            // a missing key reads as "".
            String route = p.getPersistentData().getStringOr("lotm_arcane_notes_v1", "");
            ck(ArcaneFieldNotes.parse(route).marks.size() == 6, "route serialization roundtrip");

            // Astral route at sequence 7 with a physical map in hand. The cast starts a
            // preparation, a 0.2-block step does not cancel it, and after 60 ticks a guide exists
            // and exactly 5.7 SP has been charged.
            ready(p, "door", 7, "revamp_door_astrologia", origin);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MAP));
            sp = PlayerService.state(p).spirituality();
            cast(p);
            ck(DoorArcana.busy(p), "astral route begins real preparation");
            p.snapTo(origin.x + 0.2, origin.y, origin.z, 0, 0);
            ticks(clock, 60, p);
            ck(snap(p).has("arcaneGuide"), "walking preserves preparation and yields time-bounded known-place guide");
            near(PlayerService.state(p).spirituality(), sp - 5.7, "astral route exact cost");
            // After 201 ticks, aux selects the quick reading. describe must already preview its
            // 0.95 price, and the following cast must charge exactly that.
            ticks(clock, 201, p);
            aux(p);
            JsonObject costCard = new JsonObject();
            DoorArcana.describe(p, "revamp_door_astrologia", costCard);
            near(costCard.get("cost").getAsDouble(), 0.95, "hotbar previews quick reading price");
            sp = PlayerService.state(p).spirituality();
            cast(p);
            near(PlayerService.state(p).spirituality(), sp - 0.95, "quick known-place reading has smaller cost");
            ticks(clock, 201, p);
            // sp is taken after the sneaking cast. An unknown mob query must neither start
            // divination nor charge. Once the zombie is discovered and saved in OccultState, the
            // same query starts and costs 5.7.
            p.setShiftKeyDown(true);
            cast(p);
            sp = PlayerService.state(p).spirituality();
            Divination.select(p, "mob|minecraft:cow");
            ck(!Divination.busy(p) && PlayerService.state(p).spirituality() == sp,
                    "unknown target query neither scans nor charges");
            OccultState occult = OccultService.state(p);
            occult.discoverMob("minecraft:zombie");
            OccultService.save(p, occult);
            Divination.select(p, "mob|minecraft:zombie");
            ck(Divination.busy(p), "physical map allows a known target inquiry");
            near(PlayerService.state(p).spirituality(), sp - 5.7, "known target query uses module cost");
            Divination.cancel(p);
            p.setShiftKeyDown(false);

            // Minor trick at sequence 8. Resetting the lotm_minor_trick value and DoorArcana state
            // makes the first cast flash. Each later aux moves on, through wind and frost to
            // spark, as the checks expect.
            ready(p, "door", 8, "revamp_door_truques", origin);
            p.getPersistentData().putInt("lotm_minor_trick", 0);
            DoorArcana.clear(p);
            aim(p, zombie.getEyePosition());
            sp = PlayerService.state(p).spirituality();
            cast(p);
            // The small step checks that moving does not interrupt the cast before its effect
            // lands 10 ticks later.
            p.snapTo(origin.x + 0.2, origin.y, origin.z, 0, 0);
            ticks(clock, 10, p);
            ck(zombie.hasEffect(MobEffects.GLOWING), "flash actual hostile effect");
            near(PlayerService.state(p).spirituality(), sp - 2.8, "trick exact SP");
            ticks(clock, 81, p);
            aux(p);
            // The three sticks float 0.6 above the floor at z+2. The check requires motion and an
            // unchanged count of 3, so the skill pushes this entity rather than spawning a copy.
            ItemEntity loose = new ItemEntity(level, origin.x, origin.y + 0.6, origin.z + 2,
                    new ItemStack(Items.STICK, 3));
            level.addFreshEntity(loose);
            actors.add(loose);
            area.ensureVisible();
            aim(p, loose.position());
            cast(p);
            ticks(clock, 10, p);
            ck(loose.getDeltaMovement().lengthSqr() > 0.1 && loose.getItem().getCount() == 3,
                    "wind moves original dropped stack without duplication");
            loose.discard();
            ticks(clock, 81, p);
            aux(p);
            zombie.setOnGround(true);
            aim(p, zombie.getEyePosition());
            cast(p);
            ticks(clock, 10, p);
            ck(DoorArcana.rooted(zombie), "frost owns a real native movement lease");
            // A jump event posted directly must end the frost lease at once.
            NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(zombie));
            ck(!DoorArcana.rooted(zombie), "native jump breaks frost immediately");
            ticks(clock, 81, p);
            // A second frost on the same zombie must be refused before any SP is taken.
            sp = PlayerService.state(p).spirituality();
            cast(p);
            near(PlayerService.state(p).spirituality(), sp, "frost immunity rejects before payment");
            ticks(clock, 121, p);
            aux(p);
            // Moved to 2 blocks and reset by hurtReady, so the spark's hit shows as exactly 2.0
            // health lost.
            zombie.snapTo(origin.x, origin.y, origin.z + 2, 180, 0);
            area.ensureVisible();
            hurtReady(zombie);
            aim(p, zombie.getEyePosition());
            float hp = zombie.getHealth();
            cast(p);
            ticks(clock, 10, p);
            near(hp - zombie.getHealth(), 2.0, "spark actual contact damage");
            zombie.snapTo(origin.x + 10, origin.y, origin.z + 10, 0, 0);
            area.ensureVisible();
            ticks(clock, 81, p);
            // The aim point sits 0.3 below the block center, at height 0.2, which is inside the
            // short candle shape rather than above it.
            BlockPos candle = base.offset(0, 0, 3);
            level.setBlock(candle, Blocks.CANDLE.defaultBlockState(), 2);
            aim(p, Vec3.atCenterOf(candle).add(0, -0.3, 0));
            cast(p);
            ticks(clock, 10, p);
            ck(level.getBlockState(candle).getValue(BlockStateProperties.LIT),
                    "spark lights a real existing candle");
            level.setBlock(candle, Blocks.AIR.defaultBlockState(), 2);

            // Illusion: the zombie gets AI but no target. The cast must create one BlockDisplay
            // above floor (2,-1,3) without placing a block, and must start the zombie's navigation
            // while its target stays null.
            ready(p, "door", 8, "revamp_door_ilusao", origin);
            BlockPos illusionFloor = base.offset(2, -1, 3);
            zombie.snapTo(origin.x + 5, origin.y, origin.z + 5, 0, 0);
            zombie.setNoAi(false);
            zombie.setTarget(null);
            area.ensureVisible();
            aimFloor(p, illusionFloor);
            cast(p);
            ticks(clock, 10, p);
            area.ensureVisible();
            ck(level.getBlockState(illusionFloor.above()).isAir(), "illusion does not replace a block");
            ck(level.getEntitiesOfClass(Display.BlockDisplay.class,
                    new AABB(illusionFloor).inflate(3)).size() == 1, "one native illusion image created");
            ck(!zombie.getNavigation().isDone() && zombie.getTarget() == null,
                    "idle foe investigates via native path without combat target rewrite");
            // aux selects the sound variant for the next cast. Stepping onto the image for one
            // tick must still remove the existing display.
            aux(p);
            p.snapTo(illusionFloor.getX() + 0.5, illusionFloor.getY() + 1, illusionFloor.getZ() + 0.5, 0, 0);
            area.ensureVisible();
            ticks(clock, 1, p);
            ck(level.getEntitiesOfClass(Display.BlockDisplay.class,
                    new AABB(illusionFloor).inflate(3)).isEmpty(), "contact destroys illusion even after selecting sound for the next cast");
            // AI is turned off again so the zombie stays where later sections place it.
            zombie.setNoAi(true);
            zombie.snapTo(origin.x + 10, origin.y, origin.z + 10, 0, 0);
            area.ensureVisible();

            // Hermit vision at sequence 9, with notes wiped so the study list starts empty.
            ready(p, "hermit", 9, "revamp_hermit_visao", origin);
            p.getPersistentData().remove("lotm_arcane_notes_v1");
            BlockPos table = base.offset(1, 0, 1);
            level.setBlock(table, Blocks.ENCHANTING_TABLE.defaultBlockState(), 2);
            // First study with a rank-9 book and redstone. After 40 ticks, alarm is learned but
            // not tested, the book is returned as one unchanged item, and ink drops from 32 to 31.
            study(p, table, 9, Items.REDSTONE);
            ck(HermitArts.busy(p), "source study enters actual timed action");
            ItemStack source = p.getMainHandItem().copy();
            ticks(clock, 40, p);
            ck(ArcaneFieldNotes.load(p).learned("alarm")
                    && !ArcaneFieldNotes.load(p).studies.getFirst().tested(),
                    "learned evidence separate from tested evidence");
            ck(ItemStack.isSameItemSameComponents(p.getMainHandItem(), source)
                    && p.getMainHandItem().getCount() == 1, "physical source book returned unchanged");
            near(ArcaneGeometry.count(p, Items.INK_SAC), 31, "study consumes exactly one ink");
            // study refills ink to 32, so a repeat must leave it at 32 and start no timed action.
            study(p, table, 9, Items.REDSTONE);
            ck(!HermitArts.busy(p) && ArcaneGeometry.count(p, Items.INK_SAC) == 32,
                    "repeated study grants no progress and consumes nothing");
            // Blaze powder is refused with the rank-9 book and, without sneaking, with the rank-7
            // book. While sneaking, the rank-7 study costs exactly 2.0 sanity but does not grant
            // the spell module.
            study(p, table, 9, Items.BLAZE_POWDER);
            ck(!HermitArts.busy(p), "weak physical source cannot teach advanced formula");
            study(p, table, 7, Items.BLAZE_POWDER);
            ck(!HermitArts.busy(p), "dangerous early study requires explicit consent");
            double sanity = OccultService.state(p).sanity;
            p.setShiftKeyDown(true);
            study(p, table, 7, Items.BLAZE_POWDER);
            ticks(clock, 40, p);
            near(OccultService.state(p).sanity, sanity - 2.0, "early study pays disclosed sanity once");
            ck(!RevampModules.acquired(PlayerService.state(p), "revamp_hermit_feiticos"),
                    "knowing advanced formula does not grant early casting");
            p.setShiftKeyDown(false);
            // With an empty inventory and aim on the table, activation plus 21 ticks of upkeep
            // must total exactly 1.3 SP, and the reading kind must be "study".
            p.getInventory().clearContent();
            aim(p, Vec3.atCenterOf(table));
            sp = PlayerService.state(p).spirituality();
            cast(p);
            ticks(clock, 21, p);
            ck(snap(p).getAsJsonObject("mysteryReading").get("kind").getAsString()
                            .equals("study"), "mystery sight reads actual visible table");
            near(PlayerService.state(p).spirituality(), sp - 1.3, "eyes activation and upkeep actual cost");
            ticks(clock, 21, p);
            cast(p);
            ck(!snap(p).get("mysteryEyes").getAsBoolean(), "eyes free toggle off");
            ticks(clock, 21, p);
            p.getInventory().clearContent();
            // A sculk catalyst serves as the dangerous block. At 21 ticks there is a warning but
            // no sanity loss, 60 ticks later exactly 1.0 is lost, and after the sight is closed
            // 121 ticks cost nothing.
            BlockPos cursed = base.offset(0, 0, 5);
            level.setBlock(cursed, Blocks.SCULK_CATALYST.defaultBlockState(), 2);
            aim(p, Vec3.atCenterOf(cursed));
            sanity = OccultService.state(p).sanity;
            cast(p);
            ticks(clock, 21, p);
            ck(snap(p).getAsJsonObject("mysteryReading").get("dangerous").getAsBoolean(),
                    "mystery sight warns on actual visible cursed block");
            near(OccultService.state(p).sanity, sanity, "warning arrives before sanity strain");
            ticks(clock, 60, p);
            near(OccultService.state(p).sanity, sanity - 1.0,
                    "three seconds of continued dangerous exposure strains sanity");
            cast(p);
            sanity = OccultService.state(p).sanity;
            ticks(clock, 121, p);
            near(OccultService.state(p).sanity, sanity, "closing sight stops dangerous reading strain");
            level.setBlock(cursed, Blocks.AIR.defaultBlockState(), 2);
            // Ritual on floor (-2,-1,2) with redstone. After 100 ticks one seal exists. Clearing
            // the runtime and ticking once must rebuild it from persistent data, with the stored
            // string unchanged.
            bind(p, "revamp_hermit_ritual");
            supplies(p, Items.REDSTONE);
            BlockPos sealFloor = base.offset(-2, -1, 2);
            aimFloor(p, sealFloor);
            cast(p);
            ticks(clock, 100, p);
            ck(snap(p).get("learnedSeals").getAsInt() == 1,
                    "learned ritual produces actual persistent seal");
            String seals = p.getPersistentData().getStringOr("lotm_hermit_seals_v1", "");
            HermitArts.clear(p);
            ticks(clock, 1, p);
            ck(snap(p).get("learnedSeals").getAsInt() == 1
                            && p.getPersistentData().getStringOr("lotm_hermit_seals_v1", "").equals(seals),
                    "seal restored after runtime reconstruction without replenishment");
            // Tagging the zombie spiritual and standing it on the seal must consume that one alarm
            // within 10 ticks. The tag is then removed and the zombie parked.
            zombie.getPersistentData().putBoolean("lotm_spiritual", true);
            zombie.snapTo(sealFloor.getX() + 0.5, sealFloor.getY() + 1, sealFloor.getZ() + 0.5, 0, 0);
            area.ensureVisible();
            ticks(clock, 10, p);
            ck(snap(p).get("learnedSeals").getAsInt() == 0, "new spiritual intrusion consumes one actual alarm");
            zombie.getPersistentData().remove("lotm_spiritual");
            zombie.snapTo(origin.x + 10, origin.y, origin.z + 10, 0, 0);
            area.ensureVisible();

            // Four more rank-7 studies. The notes survived ready, so the total is six: redstone,
            // blaze powder and these four.
            ready(p, "hermit", 7, "revamp_hermit_feiticos", origin);
            for (Item reagent : List.of(Items.CHARCOAL, Items.STRING,
                    Items.AMETHYST_SHARD, Items.FEATHER)) {
                study(p, table, 7, reagent);
                ticks(clock, 40, p);
            }
            ck(ArcaneFieldNotes.load(p).studies.size() == 6,
                    "six distinct physical-source studies retained across sequence advance");
            level.setBlock(table, Blocks.AIR.defaultBlockState(), 2);
            // Ash on floor (0,-1,4) with the zombie at z+5. After 25 ticks it glows and is slowed,
            // SP falls by exactly 5.7, charcoal falls from 32 to 31, and the ash study becomes
            // tested.
            supplies(p, Items.CHARCOAL);
            BlockPos ashFloor = base.offset(0, -1, 4);
            zombie.snapTo(origin.x, origin.y, origin.z + 5, 180, 0);
            zombie.setOnGround(true);
            zombie.removeAllEffects();
            area.ensureVisible();
            aimFloor(p, ashFloor);
            sp = PlayerService.state(p).spirituality();
            cast(p);
            ticks(clock, 25, p);
            ck(zombie.hasEffect(MobEffects.GLOWING) && zombie.hasEffect(MobEffects.SLOWNESS),
                    "ash actual floor geometry marks exposed foe");
            near(PlayerService.state(p).spirituality(), sp - 5.7, "ash exact SP");
            near(ArcaneGeometry.count(p, Items.CHARCOAL), 31, "ash consumes one reagent on commit");
            ck(ArcaneFieldNotes.load(p).studies.stream().anyMatch(f -> f.formula().equals("ash") && f.tested()),
                    "world application marks studied pattern tested");
            // aux selects flame. describe must report cost 9.5 and a 240-tick cooldown before any
            // cast.
            ticks(clock, 141, p);
            aux(p);
            JsonObject spellCard = new JsonObject();
            HermitArts.describe(p, "revamp_hermit_feiticos", spellCard);
            near(spellCard.get("cost").getAsDouble(), 9.5, "hotbar shows selected flame cost");
            ck(spellCard.get("cooldownTicks").getAsInt() == 240, "hotbar shows selected pattern cooldown");
            // On the stone floor the flame must be refused with no charge. A strip of planks at z
            // 3..8 makes it valid, and it must deal exactly 6.0 once, still 6.0 after 20 more
            // ticks, while leaving the planks and no fire block.
            supplies(p, Items.BLAZE_POWDER);
            aimFloor(p, ashFloor);
            sp = PlayerService.state(p).spirituality();
            cast(p);
            near(PlayerService.state(p).spirituality(), sp, "noncombustible flame attempt rejected before charge");
            for (int z = 3; z <= 8; z++) level.setBlock(base.offset(0, -1, z),
                    Blocks.OAK_PLANKS.defaultBlockState(), 2);
            hurtReady(zombie);
            aimFloor(p, ashFloor);
            cast(p);
            ticks(clock, 25, p);
            near(zombie.getMaxHealth() - zombie.getHealth(), 6.0, "surface flame actual bounded damage once");
            ticks(clock, 20, p);
            near(zombie.getMaxHealth() - zombie.getHealth(), 6.0, "surface flame cannot repeat farm damage");
            ck(level.getBlockState(ashFloor).is(Blocks.OAK_PLANKS)
                    && level.getBlockState(ashFloor.above()).isAir(), "surface flame preserves floor and leaves no real fire");
            // Rune with string: a finite snare after 20 ticks, removed by a posted jump event.
            ticks(clock, 61, p);
            aux(p);
            supplies(p, Items.STRING);
            zombie.removeAllEffects();
            zombie.setOnGround(true);
            aim(p, zombie.getEyePosition());
            cast(p);
            ticks(clock, 20, p);
            ck(HermitArts.snared(zombie), "rune owns finite movement lease");
            NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(zombie));
            ck(!HermitArts.snared(zombie), "native jump removes only owned rune modifier");
            ticks(clock, 41, p);
            // Protection with paper. A 4.0 melee hit passes through and the guard stays up. A 10.0
            // arrow hit loses only 2.0, meaning 8 was absorbed, and the guard is spent. The arrow
            // is never added to the level; it only supplies the damage source.
            bind(p, "revamp_hermit_protecao");
            supplies(p, Items.PAPER);
            aim(p, zombie.getEyePosition());
            cast(p);
            ticks(clock, 20, p);
            ck(snap(p).get("formulaGuard").getAsBoolean(), "typed guard is active");
            hurtReady(p);
            float health = p.getHealth();
            p.hurtServer(level, level.damageSources().mobAttack(zombie), 4);
            near(health - p.getHealth(), 4.0, "projectile ward does not block melee");
            ck(snap(p).get("formulaGuard").getAsBoolean(), "wrong type keeps single ward budget");
            hurtReady(p);
            Arrow arrow = new Arrow(level, zombie, new ItemStack(Items.ARROW),
                    new ItemStack(Items.BOW));
            actors.add(arrow);
            p.hurtServer(level, level.damageSources().arrow(arrow, zombie), 10);
            near(p.getMaxHealth() - p.getHealth(), 2.0,
                    "one matching projectile consumes eight HP budget");
            ck(!snap(p).get("formulaGuard").getAsBoolean(), "guard consumed by matching event");
            ticks(clock, 21, p);
            // Two aux calls select the minor ward for the ritual, as the checks expect. A 10.0
            // indirect-magic hit then loses 8.0, meaning 2 was absorbed, and the seal count drops
            // to 0.
            bind(p, "revamp_hermit_ritual");
            aux(p);
            aux(p);
            supplies(p, Items.AMETHYST_SHARD);
            BlockPos wardFloor = base.offset(0, -1, 1);
            aimFloor(p, wardFloor);
            cast(p);
            ticks(clock, 100, p);
            ck(snap(p).get("learnedSeals").getAsInt() == 1, "learned minor ward placed");
            hurtReady(p);
            p.hurtServer(level, level.damageSources().indirectMagic(zombie, zombie), 10);
            near(p.getMaxHealth() - p.getHealth(), 8.0,
                    "minor ward absorbs only two HP of an external spirit impact");
            ck(snap(p).get("learnedSeals").getAsInt() == 0, "minor ward consumed by one real event");
            ticks(clock, 21, p);
            // Wind with feathers, aimed toward 8 blocks in +z. After 14 ticks the velocity is
            // above 0.4 upward and horizontally, SP falls by 5.7, and position is unchanged
            // because ticks never integrates velocity.
            bind(p, "revamp_hermit_vento");
            supplies(p, Items.FEATHER);
            p.setDeltaMovement(Vec3.ZERO);
            aim(p, origin.add(0, 1, 8));
            sp = PlayerService.state(p).spirituality();
            cast(p);
            ticks(clock, 14, p);
            ck(p.getDeltaMovement().y > 0.4 && p.getDeltaMovement().horizontalDistance() > 0.4,
                    "wind uses actual physical velocity, not teleport");
            near(PlayerService.state(p).spirituality(), sp - 5.7, "wind exact SP");
            ck(!p.isSpectator() && p.position().distanceToSqr(origin) < 0.01,
                    "wind does not change game mode or position directly");
            // The first posted fall of 6.0 must come out as 2.0, a 4-block cushion; a second
            // identical fall must stay at 6.0.
            LivingFallEvent fall = new LivingFallEvent(p, 6.0F, 1.0F);
            NeoForge.EVENT_BUS.post(fall);
            near(fall.getDistance(), 2.0, "paired fall cushion subtracts only four blocks once");
            LivingFallEvent secondFall = new LivingFallEvent(p, 6.0F, 1.0F);
            NeoForge.EVENT_BUS.post(secondFall);
            near(secondFall.getDistance(), 6.0, "fall cushion consumed exactly once");
            ticks(clock, 241, p);
            p.setDeltaMovement(Vec3.ZERO);
            // The ally q at z+3 must not be moved while standing. After the 241-tick wait it is
            // moved when crouching, which these checks treat as consent.
            q.snapTo(origin.x, origin.y, origin.z + 3, 0, 0);
            q.setShiftKeyDown(false);
            area.ensureVisible();
            aim(p, q.getEyePosition());
            cast(p);
            ticks(clock, 14, p);
            ck(q.getDeltaMovement().lengthSqr() == 0, "nonconsenting ally is never moved");
            ticks(clock, 241, p);
            p.setDeltaMovement(Vec3.ZERO);
            q.setShiftKeyDown(true);
            aim(p, q.getEyePosition());
            cast(p);
            ticks(clock, 14, p);
            ck(q.getDeltaMovement().y > 0.4, "crouching ally receives consented physical arc");
            q.setShiftKeyDown(false);
            q.snapTo(origin.x + 12, origin.y, origin.z, 0, 0);
            area.ensureVisible();
            ticks(clock, 241, p);
            p.setDeltaMovement(Vec3.ZERO);
            // A fall distance of 7 must be refused before payment. Then a permission that denies
            // only p must also leave SP untouched; sp is reused because nothing was charged in
            // between.
            p.fallDistance = 7.0;
            sp = PlayerService.state(p).spirituality();
            cast(p);
            near(PlayerService.state(p).spirituality(), sp,
                    "wind rejects existing long fall before payment");
            p.fallDistance = 0.0;
            WorldService.setUsePermission((who, at) -> who != p);
            cast(p);
            near(PlayerService.state(p).spirituality(), sp, "protected cast does not charge");
            WorldService.setUsePermission((who, at) -> true);

            // For each legacy alias that maps to one of the ten modules and is bindable, the test
            // builds an admin state at the lower of the two sequences. For example, new 8 and old
            // 7 gives 7. It then forces revision 10 and the old id into the first binding, and
            // after migration expects revision 29 and either the new id or "" if the new one is
            // not bindable.
            for (Map.Entry<String, String> alias : RevampModules.aliasesView().entrySet()) {
                if (!ids.contains(alias.getValue())) continue;
                RevampModules.Definition d = RevampModules.get(alias.getValue());
                Catalog.Ability old = Catalog.INSTANCE.ability(alias.getKey());
                if (!PowerDefinitions.bindable(old.id())) continue;
                JsonObject raw = JsonParser.parseString(CharacterState.adminSequence(
                        d.design().pathway(), Math.min(d.sequence(), Catalog.INSTANCE.sequence(
                                old.sequenceId()).level())).toJson()).getAsJsonObject();
                raw.addProperty("revampRevision", 10);
                raw.getAsJsonArray("bindings").set(0, new JsonPrimitive(old.id()));
                CharacterState c = CharacterState.fromJson(raw.toString());
                ck(c.bindings().getFirst().equals(old.id()),
                        "revision ten raw binding survives read before backup");
                c.migrateRevamp();
                ck(c.revampRevision() == 29 && c.bindings().getFirst().equals(
                        PowerDefinitions.bindable(d.id()) ? d.id() : ""), "new alias migration " + old.id());
            }
            // A malformed notebook string must make the vision cast charge nothing and leave the
            // string as it was; the intact copy is then put back.
            String intact = p.getPersistentData().getStringOr("lotm_arcane_notes_v1", "");
            p.getPersistentData().putString("lotm_arcane_notes_v1", "{damaged");
            HermitArts.clear(p);
            bind(p, "revamp_hermit_visao");
            sp = PlayerService.state(p).spirituality();
            cast(p);
            near(PlayerService.state(p).spirituality(), sp, "damaged notebook fails closed without resource loss");
            ck(p.getPersistentData().getStringOr("lotm_arcane_notes_v1", "").equals("{damaged"),
                    "malformed notebook preserved for recovery");
            p.getPersistentData().putString("lotm_arcane_notes_v1", intact);

            // The report fields apart from checks are fixed values written alongside the count;
            // the directories are created if absent.
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("modulesExercised", 10);
            report.addProperty("nativePhysicsDamageInteractions", true);
            report.addProperty("physicalStudyAndEvidencePersistence", true);
            report.addProperty("nativeCollisionAndFiniteControl", true);
            report.addProperty("clientOpened", false);
            report.addProperty("connectedMultiplayer", false);
            Path out = Path.of("build-reports/0410/arcane-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            // The team is removed here on success; finally removes it again only if it still
            // exists.
            server.getScoreboard().removePlayerTeam(team);
            return checks;
        } finally {
            // Runs after a failed ck as well as on success. It resets permission, clears both
            // probes' runtimes and removes them, discards spawned actors, restores every recorded
            // block, drops the team if present, and puts back the original game time and
            // difficulty.
            WorldService.setUsePermission((who, at) -> true);
            for (Probe who : List.of(p, q)) {
                RevampRuntime.clear(who);
                Divination.clear(who);
                level.removePlayerImmediately(who, Entity.RemovalReason.DISCARDED);
            }
            for (Entity actor : actors) actor.discard();
            // Blocks are put back in the order recorded, with the same flag 2 used to clear them.
            for (var block : blocks.entrySet()) {
                level.setBlock(block.getKey(), block.getValue(), 2);
            }
            PlayerTeam fixtureTeam = server.getScoreboard().getPlayerTeam("arcane_fixture");
            if (fixtureTeam != null) server.getScoreboard().removePlayerTeam(fixtureTeam);
            clock.setGameTime(before);
            server.setDifficulty(difficulty, true);
        }
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private ArcaneSmoke() {
    }
}
