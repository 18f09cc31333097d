/*
 * Runs a scripted end-to-end check of the behavior and error ability modules against a live server
 * world, outside normal play. `run` clears a 29 by 7 by 29 block region and gives it a stone
 * floor, then adds two fake survival players and a zombie. It then steps through sections that
 * reset a player (`ready`), aim, send `cast` or `aux` actions and advance time by hand. Each
 * section asserts spirituality changes, item moves, entity state or the outcome of posted NeoForge
 * events through `ck`. Every assertion increments the shared static counter, and the first failed
 * one throws. The `finally` block removes the probes and spawned actors, writes back every saved
 * block and restores game time, difficulty and the use-permission hook, so new sections must stay
 * inside the `try` to be undone.
 */
package br.com.dalnoren.revamp;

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
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;

public final class BehaviorSmoke {
    /**
     * Count of assertions made through `ck` in the current run. It is reset to zero at the start
     * of `run`, and then written to the report and returned.
     */
    private static int checks;

    /**
     * The counter is incremented before the test, so a failing check is counted too, but its
     * exception leaves `run` before the count is reported. The `behavior_fixture:` prefix marks
     * where the failure came from.
     */
    private static void ck(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("behavior_fixture: " + why);
    }

    /**
     * Absolute tolerance of 0.025, suited to the one-decimal spirituality costs. For an expected
     * 8.0, an actual 7.99 passes (difference 0.01) and 7.97 fails (0.03). The message carries both
     * values.
     */
    private static void near(double a, double b, String why) {
        ck(Math.abs(a - b) < 0.025, why + " actual=" + a + " expected=" + b);
    }

    /**
     * Fake player used as a test subject. Each instance gets a random UUID, so the two probes have
     * distinct profiles. It plays in survival mode and is not permanently invulnerable, so damage
     * and cost checks behave as they would for a real player.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
            setGameMode(GameType.SURVIVAL);
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }

        /**
         * Lets the probes harm players, including each other, unless `isAlliedTo` reports them on
         * the same team. The PvP section depends on this.
         */
        @Override
        public boolean canHarmPlayer(Player p) {
            return !isAlliedTo(p);
        }

        /**
         * Always reports full attack strength. Melee checks therefore do not depend on the swing
         * cooldown, which the manual `ticks` loop never advances because it does not call the
         * player's own tick.
         */
        @Override
        public float getAttackStrengthScale(float partial) {
            return 1.0F;
        }
    }

    /**
     * Resets a probe to a known baseline before each section. It clears runtime, divination and
     * feedback state, empties the inventory, drops the silence key and removes effects. It then
     * places the probe on the ground with zero velocity and full health, and saves a fresh occult
     * state and an admin character at the given pathway and rank. Notes stored under
     * `lotm_behavior_notes_v1` are not touched here, so sections that need empty notes remove that
     * key themselves.
     */
    private static void ready(Probe p, String path, int rank, String id, Vec3 at) {
        RevampRuntime.clear(p);
        Divination.clear(p);
        SkillFeedback.clear(p);
        p.getInventory().clearContent();
        p.getPersistentData().remove("lotm_spell_silence_until");
        p.removeAllEffects();
        p.snapTo(at.x, at.y, at.z, 0, 0);
        p.setOnGround(true);
        p.setSprinting(false);
        p.setShiftKeyDown(false);
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
        hurtReady(p);
        OccultService.save(p, new OccultState());
        CharacterState c = CharacterState.adminSequence(path, rank);
        // An empty id leaves the new character unbound. A non-empty id must be allowed into slot
        // 0,0, or the run fails before the state is saved.
        if (!id.isEmpty()) ck(c.bind(0, 0, id).allowed(), "bind " + id);
        PlayerService.save(p, c);
    }

    /**
     * Advances world game time by one per step and runs `RevampRuntime.tick` for each listed
     * player, without ticking the level or any entity. Time is bumped first so the runtime sees
     * the new value. Example: `ticks(clock, 8, p)` moves game time forward 8 and raises
     * `p.tickCount` by 8. Projectiles and mobs do not move unless a caller ticks them directly.
     */
    private static void ticks(ServerLevelData clock, int n, ServerPlayer... people) {
        for (int i = 0; i < n; i++) {
            clock.setGameTime(clock.getGameTime() + 1);
            for (ServerPlayer p : people) {
                p.tickCount++;
                RevampRuntime.tick(p);
            }
        }
    }

    /**
     * Sends the `cast` action through `PlayerService.action`, the same entry point network input
     * uses, so cost checks, bindings and permission checks all apply.
     */
    private static void cast(Probe p) {
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
    }

    /**
     * Sends the `magician_aux` action. Each `aux` call in this fixture comes before a cast whose
     * expected outcome differs from the previous cast of the same binding.
     */
    private static void aux(Probe p) {
        PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
    }

    /**
     * Binds `id` into slot 0,0 of the saved state. Unlike `ready`, it keeps current spirituality,
     * runtime and notes, so a follow-up skill can use what the previous cast earned, such as the
     * feint after the ruse.
     */
    private static void bind(Probe p, String id) {
        CharacterState c = PlayerService.state(p);
        ck(c.bind(0, 0, id).allowed(), "bind " + id);
        PlayerService.save(p, c);
    }

    /**
     * Turns the player's eyes toward the point. Every targeted cast reads the look direction set
     * here.
     */
    private static void aim(ServerPlayer p, Vec3 at) {
        p.lookAt(EntityAnchorArgument.Anchor.EYES, at);
    }

    /**
     * Aims 0.01 below the top face of the floor block, so the view ray lands inside the floor
     * rather than in the air above it. With the floor at y 287, the target point is at y 287.99.
     */
    private static void floorAim(ServerPlayer p, BlockPos floor) {
        aim(p, Vec3.atBottomCenterOf(floor.above()).add(0, -0.01, 0));
    }

    /**
     * Refills health and clears both damage-immunity timers. The next hurt call then applies in
     * full instead of being absorbed by a recent hit. This is why the 3-damage hits below lower
     * health by exactly 3.
     */
    private static void hurtReady(LivingEntity e) {
        e.setHealth(e.getMaxHealth());
        e.setInvulnerableTime(0);
        e.damageCooldownTime = 0;
    }

    /**
     * Merges the `BehaviorPowers` and `ErrorArts` snapshots into one object. Checks read keys from
     * it, such as `feintWindow` and `behavior`.
     */
    private static JsonObject view(Probe p) {
        JsonObject o = new JsonObject();
        BehaviorPowers.snapshot(p, o);
        ErrorArts.snapshot(p, o);
        return o;
    }

    /**
     * Finds the first live snowball owned by `p` within 20 blocks of its bounding box. If there is
     * none, `getFirst` throws `NoSuchElementException`, which ends the run like a failed check.
     */
    private static Snowball shot(Probe p) {
        return p.level().getEntitiesOfClass(Snowball.class, p.getBoundingBox().inflate(20),
                e -> e.isAlive() && e.getOwner() == p).getFirst();
    }

    /**
     * Posts a main-hand right-click on the block's top face at its center and returns the event. A
     * canceled result means some handler consumed the interaction.
     */
    private static PlayerInteractEvent.RightClickBlock use(Probe p, BlockPos at) {
        PlayerInteractEvent.RightClickBlock e = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, at,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        NeoForge.EVENT_BUS.post(e);
        return e;
    }

    /**
     * Spawns a small fireball at the source's eye position, moving along +z. It is added to
     * `actors` so the `finally` block discards it.
     */
    private static SmallFireball fire(ServerLevel level, LivingEntity source, List<Entity> actors) {
        SmallFireball f = new SmallFireball(level, source, new Vec3(0, 0, 1));
        f.setPos(source.getEyePosition());
        level.addFreshEntity(f);
        actors.add(f);
        return f;
    }

    public static int run(MinecraftServer server) throws Exception {
        // `Boolean.getBoolean` is true only when the system property reads "true" (case ignored),
        // so the fixture refuses to run in an ordinary server.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Saved so the `finally` block can undo every game-time step that `ticks` adds.
        long before = clock.getGameTime();
        Difficulty difficulty = level.getDifficulty();
        // Every block and entity position in the fixture is an offset from this base. `origin` is
        // the center of its bottom face.
        BlockPos base = new BlockPos(10608, 288, -10576);
        Vec3 origin = Vec3.atBottomCenterOf(base);
        // Insertion-ordered map of each original block state, written back in the same order
        // during cleanup.
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        Probe p = new Probe(level, "BehaviorFixture");
        Probe q = new Probe(level, "BehaviorGuest");
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            // NORMAL difficulty makes combat checks independent of the server's own setting. The
            // previous difficulty is restored at the end.
            server.setDifficulty(Difficulty.NORMAL, true);
            // Allows every use for now. The last section narrows this hook to deny `p` alone.
            WorldService.setUsePermission((user, pos) -> true);
            // Covers x and z from -14 to +14 and y from -1 to +5 around `base`. Cells at `base.y -
            // 1` become stone floor and the rest become air. Flag 2 sends the change to clients
            // without neighbor updates.
            for (BlockPos cell : BlockPos.betweenClosed(base.offset(-14, -1, -14), base.offset(14, 5, 14))) {
                // `betweenClosed` reuses one mutable position, so each cell is copied before it
                // becomes a map key.
                BlockPos at = cell.immutable();
                level.getChunkAt(at);
                saved.put(at, level.getBlockState(at));
                level.setBlock(at, at.getY() == base.getY() - 1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
            }
            p.snapTo(origin.x, origin.y, origin.z, 0, 0);
            // The guest is parked 11 blocks east and 10 south until a section moves it into play.
            q.snapTo(origin.x + 11, origin.y, origin.z + 10, 0, 0);
            level.addNewPlayer(p);
            level.addNewPlayer(q);
            area.ensureVisible();
            // Zombie with no AI and zero armor, so damage checks measure raw health loss. For
            // example, the needle must remove exactly 2 HP. It starts 3 blocks south of `origin`.
            Zombie mob = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            ck(mob != null, "native zombie");
            mob.setNoAi(true);
            mob.getAttribute(Attributes.ARMOR).setBaseValue(0);
            mob.snapTo(origin.x, origin.y, origin.z + 3, 0, 0);
            mob.setOnGround(true);
            level.addFreshEntity(mob);
            actors.add(mob);
            area.ensureVisible();

            // The combined set has no duplicates, so the count of 14 holds only if the two lists
            // together give fourteen distinct ids.
            LinkedHashSet<String> ids = new LinkedHashSet<>(BehaviorPowers.ids());
            ids.addAll(ErrorArts.ids());
            ck(ids.size() == 14, "fourteen new independent module contracts");
            // For each module: it must be acquired at exactly its own sequence. Below 9, it must
            // not be acquired at sequence + 1; a sequence 7 module must fail at 8. A module of
            // kind `passiva` must refuse a manual binding.
            for (String id : ids) {
                RevampModules.Definition d = RevampModules.get(id);
                ck(RevampModules.acquired(CharacterState.adminSequence(d.design().pathway(), d.sequence()), id),
                        "exact acquisition " + id);
                if (d.sequence() < 9) ck(!RevampModules.acquired(CharacterState.adminSequence(d.design().pathway(),
                        d.sequence() + 1), id), "no early module " + id);
                if (d.design().kind().equals("passiva")) ck(!CharacterState.adminSequence(d.design().pathway(),
                        d.sequence()).bind(0, 0, id).allowed(), "automatic passive " + id);
            }

            // Sequence 9: native climb action, exposed sword, non-damaging theft and denial.
            ready(p, "error", 9, "revamp_error_furto", origin.add(0, 0.25, 0));
            // Stone block one east of `base`, at standing height. The probe starts 0.25 above the
            // floor, sprinting and not on ground, so the right-click takes the airborne grip path.
            BlockPos ledge = base.offset(1, 0, 0);
            level.setBlock(ledge, Blocks.STONE.defaultBlockState(), 2);
            p.setSprinting(true);
            p.setOnGround(false);
            double sp = PlayerService.state(p).spirituality();
            ck(use(p, ledge).isCanceled(), "native empty-hand sprint-jump can grip reachable ledge");
            // The grip must cost exactly 1.0 spirituality and give upward speed above 0.5 without
            // switching to spectator mode. A second use right after, with no reset, must cost
            // nothing.
            near(PlayerService.state(p).spirituality(), sp - 1.0, "ledge exact one SP");
            ck(p.getDeltaMovement().y > 0.5 && !p.isSpectator(), "ledge uses upward velocity in ordinary game mode");
            sp = PlayerService.state(p).spirituality();
            use(p, ledge);
            near(PlayerService.state(p).spirituality(), sp, "ledge recovery rejects free repeat");
            level.setBlock(ledge, Blocks.AIR.defaultBlockState(), 2);

            // Theft: the zombie holds one iron sword. After the cast and 8 ticks, exactly 2.0
            // spirituality is spent, the sword sits in `p`'s inventory and the zombie's health is
            // unchanged.
            ready(p, "error", 9, "revamp_error_furto", origin);
            mob.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            aim(p, mob.getEyePosition());
            sp = PlayerService.state(p).spirituality();
            float mobHp = mob.getHealth();
            cast(p);
            p.snapTo(origin.x + 0.2, origin.y, origin.z, 0, 0);
            ticks(clock, 8, p);
            near(PlayerService.state(p).spirituality(), sp - 2.0, "custody exact SP");
            ck(mob.getMainHandItem().isEmpty() && ArcaneGeometry.count(p, Items.IRON_SWORD) == 1,
                    "one real exposed sword moves from mob to inventory");
            near(mob.getHealth(), mobHp, "item theft invents no substitute damage");

            // The zombie is re-armed and 61 ticks pass. A new cast on the same target must leave
            // spirituality unchanged.
            mob.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            ticks(clock, 61, p);
            sp = PlayerService.state(p).spirituality();
            cast(p);
            near(PlayerService.state(p).spirituality(), sp, "target immunity rejects before charge");

            // PvP variant: the zombie moves away and `q` stands 3 blocks ahead holding a bow. The
            // copy is the reference for checking that the bow stays with `q`, unchanged and with
            // count 1.
            ready(p, "error", 9, "revamp_error_furto", origin);
            mob.snapTo(origin.x + 10, origin.y, origin.z + 10, 0, 0);
            q.snapTo(origin.x, origin.y, origin.z + 3, 0, 0);
            q.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
            ItemStack bow = q.getMainHandItem().copy();
            area.ensureVisible();
            aim(p, q.getEyePosition());
            cast(p);
            ticks(clock, 8, p);
            ck(ItemStack.isSameItemSameComponents(q.getMainHandItem(), bow) && q.getMainHandItem().getCount() == 1,
                    "PvP item never leaves owner and is unchanged");
            ck(ErrorArts.locked(q, q.getMainHandItem()), "brief PvP suspension applies to exposed item");
            // Exercise the native handlers, not only the predicate; another item type must be unaffected.
            var start = new LivingEntityUseItemEvent.Start(
                    q, q.getMainHandItem(), InteractionHand.MAIN_HAND, 72000);
            NeoForge.EVENT_BUS.post(start);
            ck(start.isCanceled(), "native use-start enforces suspension");
            var attack = new AttackEntityEvent(q, p);
            NeoForge.EVENT_BUS.post(attack);
            ck(attack.isCanceled(), "native weapon contact enforces suspension");
            var interact = new PlayerInteractEvent.EntityInteract(q, InteractionHand.MAIN_HAND, p, Vec3.ZERO);
            NeoForge.EVENT_BUS.post(interact);
            ck(interact.isCanceled(), "native merged entity-use event enforces suspension");
            ck(!ErrorArts.locked(q, new ItemStack(Items.APPLE)), "other item type remains usable");
            // The lock must hold for the three posted events and lapse by 49 ticks after the cast
            // (8 plus 41), with the same bow still in `q`'s hand.
            ticks(clock, 41, p);
            ck(!ErrorArts.locked(q, q.getMainHandItem())
                    && ItemStack.isSameItemSameComponents(q.getMainHandItem(), bow), "suspension expires with same real item still owned");

            // Physical tools spend no spirituality.
            q.snapTo(origin.x + 11, origin.y, origin.z + 10, 0, 0);
            area.ensureVisible();
            ready(p, "error", 9, "revamp_error_ferramentas", origin);
            p.getInventory().setItem(1, new ItemStack(Items.IRON_NUGGET, 32));
            p.getInventory().setItem(2, new ItemStack(Items.STRING, 8));
            p.getInventory().setItem(3, new ItemStack(Items.TRIPWIRE_HOOK, 4));
            p.getPersistentData().putInt("lotm_physical_tool", 0);
            mob.snapTo(origin.x, origin.y, origin.z + 3, 0, 0);
            mob.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            hurtReady(mob);
            area.ensureVisible();
            aim(p, mob.getEyePosition());
            sp = PlayerService.state(p).spirituality();
            cast(p);
            area.ensureVisible();
            Snowball needle = shot(p);
            actors.add(needle);
            ck(needle.getItem().is(Items.IRON_NUGGET), "native projectile carries actual metal-item visual");
            // At most 8 steps. Each step runs the player runtime and then ticks the snowball by
            // hand, stopping once the snowball is gone. Nothing else moves it because `ticks` does
            // not tick the level.
            for (int i = 0; i < 8 && needle.isAlive(); i++) {
                ticks(clock, 1, p);
                needle.tick();
            }
            near(mob.getMaxHealth() - mob.getHealth(), 2, "native projectile impact deals two physical HP once");
            near(PlayerService.state(p).spirituality(), sp, "physical tool consumes no SP");
            // The nugget stack must drop from 32 to 31.
            ck(ArcaneGeometry.count(p, Items.IRON_NUGGET) == 31, "one real needle material consumed");

            // Second tool cast with the zombie moved away. The resulting snowball is used as the
            // source of an impact event posted directly. Its flight is not simulated.
            ticks(clock, 7, p);
            mob.snapTo(origin.x + 10, origin.y, origin.z + 10, 0, 0);
            area.ensureVisible();
            cast(p);
            area.ensureVisible();
            Snowball pulse = shot(p);
            actors.add(pulse);
            // Stone wall at z+5 with an oak button on its north face at z+4. The block hit points
            // at the button, which must become powered and get a scheduled release tick.
            BlockPos wall = base.offset(0, 1, 5);
            BlockPos buttonAt = base.offset(0, 1, 4);
            level.setBlock(wall, Blocks.STONE.defaultBlockState(), 2);
            level.setBlock(buttonAt, Blocks.OAK_BUTTON.defaultBlockState()
                    .setValue(ButtonBlock.FACING, Direction.NORTH)
                    .setValue(ButtonBlock.FACE, AttachFace.WALL), 2);
            NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(pulse,
                    new BlockHitResult(Vec3.atCenterOf(buttonAt), Direction.NORTH, buttonAt, false)));
            ck(level.getBlockState(buttonAt).getValue(ButtonBlock.POWERED),
                    "real wooden button receives finite native pulse");
            ck(level.getBlockTicks().hasScheduledTick(buttonAt, Blocks.OAK_BUTTON),
                    "native button release is scheduled");
            level.setBlock(buttonAt, Blocks.AIR.defaultBlockState(), 2);
            level.setBlock(wall, Blocks.AIR.defaultBlockState(), 2);

            // Third tool mode: a 2-diamond item entity floats 3 blocks south of `p`. A pull toward
            // `p` shows as z velocity below -0.1, and the count must stay 2.
            ticks(clock, 7, p);
            aux(p);
            ItemEntity loose = new ItemEntity(level, origin.x, origin.y + 1.1, origin.z + 3,
                    new ItemStack(Items.DIAMOND, 2));
            loose.setTarget(p.getUUID());
            level.addFreshEntity(loose);
            actors.add(loose);
            area.ensureVisible();
            aim(p, loose.position());
            cast(p);
            area.ensureVisible();
            Snowball hook = shot(p);
            actors.add(hook);
            // Up to 7 steps. The hook is ticked only while alive, because the runtime tick before
            // it may have removed it.
            for (int i = 0; i < 7 && hook.isAlive(); i++) {
                ticks(clock, 1, p);
                if (hook.isAlive()) hook.tick();
            }
            ck(loose.getDeltaMovement().z < -0.1 && loose.getItem().getCount() == 2,
                    "hook pulls original dropped stack without copying");
            loose.discard();

            // Door mode: iron door lower and upper halves at x+1, z+2, aimed at the lower half.
            // The cast must start timed work. The failure message lists mode, ray hit, door state,
            // tool count and channeling for diagnosis.
            ticks(clock, 7, p);
            aux(p);
            BlockPos doorAt = base.offset(1, 0, 2);
            BlockState door = Blocks.IRON_DOOR.defaultBlockState();
            level.setBlock(doorAt, door, 2);
            level.setBlock(doorAt.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2);
            aim(p, Vec3.atCenterOf(doorAt));
            int tools = ArcaneGeometry.count(p, Items.TRIPWIRE_HOOK);
            cast(p);
            ck(PhysicalTools.busy(p), "door tool begins real timed physical work mode=" + PhysicalTools.mode(p)
                    + " hit=" + ArcaneGeometry.block(p, p.getLookAngle(), 4.0)
                    + " door=" + level.getBlockState(doorAt) + " tools=" + ArcaneGeometry.count(p, Items.TRIPWIRE_HOOK)
                    + " busy=" + PlayerService.channeling(p));
            ticks(clock, 40, p);
            ck(level.getBlockState(doorAt).getValue(DoorBlock.OPEN), "mundane pick opens real unpowered iron door");
            ck(ArcaneGeometry.count(p, Items.TRIPWIRE_HOOK) == tools - 1,
                    "one physical door tool consumed");
            // `sp` was last read before the needle cast, so this checks that needle, button pulse,
            // hook and door together spent no spirituality.
            near(PlayerService.state(p).spirituality(), sp, "door tool also costs zero SP");
            level.setBlock(doorAt, Blocks.AIR.defaultBlockState(), 2);
            level.setBlock(doorAt.above(), Blocks.AIR.defaultBlockState(), 2);

            // Ruse and feint: a wrong movement earns an opening that the feint consumes.
            ready(p, "error", 8, "revamp_error_engodo", origin);
            mob.snapTo(origin.x, origin.y, origin.z + 3, 180, 0);
            mob.setTarget(p);
            mob.setNoAi(false);
            area.ensureVisible();
            aim(p, mob.getEyePosition());
            sp = PlayerService.state(p).spirituality();
            cast(p);
            ticks(clock, 12, p);
            near(PlayerService.state(p).spirituality(), sp - 4.2, "directed deception exact SP");
            bind(p, "revamp_error_finta");
            sp = PlayerService.state(p).spirituality();
            cast(p);
            near(PlayerService.state(p).spirituality(), sp, "unearned feint has no payment or effect");
            // Moves the zombie 0.7 blocks closer and 0.5 sideways. After one tick this movement
            // must open `feintWindow`.
            mob.snapTo(origin.x + 0.5, origin.y, origin.z + 2.3, 180, 0);
            area.ensureVisible();
            ticks(clock, 1, p);
            ck(view(p).has("feintWindow"), "actual wrong movement earns one-second opening");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            hurtReady(mob);
            aim(p, mob.getEyePosition());
            // The earned feint costs 1.4, damages the zombie with the held iron sword and clears
            // the window.
            cast(p);
            near(PlayerService.state(p).spirituality(), sp - 1.4,
                    "earned physical feint exact SP");
            ck(mob.getHealth() < mob.getMaxHealth(), "feint uses actual equipped weapon damage");
            ck(!view(p).has("feintWindow"), "damage breaks ruse without reentrant state failure");

            // Custody feint: AI off and both immunity keys cleared from the zombie's persistent
            // data, so the ruse and theft can target it again. The same movement then opens a
            // window.
            mob.setNoAi(true);
            ready(p, "error", 8, "revamp_error_engodo", origin);
            mob.getPersistentData().remove("lotm_ruse_immunity");
            mob.getPersistentData().remove("lotm_custody_immunity");
            mob.snapTo(origin.x, origin.y, origin.z + 3, 180, 0);
            mob.setTarget(p);
            mob.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            area.ensureVisible();
            aim(p, mob.getEyePosition());
            cast(p);
            ticks(clock, 12, p);
            bind(p, "revamp_error_finta");
            aux(p);
            mob.snapTo(origin.x + 0.5, origin.y, origin.z + 2.3, 180, 0);
            area.ensureVisible();
            ticks(clock, 1, p);
            aim(p, mob.getEyePosition());
            sp = PlayerService.state(p).spirituality();
            cast(p);
            // 3.4 is the feint's 1.4 plus the theft's 2.0 seen earlier, charged together for one
            // cast.
            near(PlayerService.state(p).spirituality(), sp - 3.4,
                    "earned custody feint pays exact combined costs");
            ck(mob.getMainHandItem().isEmpty() && ArcaneGeometry.count(p, Items.IRON_SWORD) == 1,
                    "custody feint preserves earned opening through atomic transfer");
            ck(!view(p).has("feintWindow"), "custody feint consumes the earned opening exactly once");
            // Observation: notes are cleared. The zombie faces `p` but targets `q`, placed at (2,
            // 5), so the reading must infer a committed target from visible behavior.
            ready(p, "visionary", 9, "revamp_visionary_observar", origin);
            p.getPersistentData().remove("lotm_behavior_notes_v1");
            mob.snapTo(origin.x, origin.y, origin.z + 3, 180, 0);
            q.snapTo(origin.x + 2, origin.y, origin.z + 5, 0, 0);
            mob.setTarget(q);
            area.ensureVisible();
            aim(p, mob.getEyePosition());
            sp = PlayerService.state(p).spirituality();
            cast(p);
            p.snapTo(origin.x + 0.2, origin.y, origin.z, 0, 0);
            ticks(clock, 30, p);
            JsonObject reading = view(p).getAsJsonObject("behavior").getAsJsonObject("reading");
            ck(reading.get("inference").getAsString().equals("committed") && reading.has("target"),
                    "behavior reading separates physical facts and visible-target inference");
            ck(!reading.has("inventory") && !reading.has("thought") && !reading.has("sequence"),
                    "reading exposes no hidden inventory, mind or rank");
            near(PlayerService.state(p).spirituality(), sp, "ordinary behavior observation is free");
            // Exactly one relation is recorded: the zombie's attention on `q`. Casting the dossier
            // right after must not add a duplicate.
            ck(BehaviorNotes.load(p).relations.size() == 1, "actual visible attention relation recorded");
            bind(p, "revamp_visionary_dossie");
            cast(p);
            ck(BehaviorNotes.load(p).relations.size() == 1, "repeat public evidence deduplicates");

            Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            ck(villager != null, "native villager");
            villager.snapTo(origin.x + 2, origin.y, origin.z + 3, 0, 0);
            level.addFreshEntity(villager);
            actors.add(villager);
            area.ensureVisible();
            aim(p, villager.getEyePosition());
            // Offer of 1 emerald for 1 bread, 12 max uses, 1 experience and a 0.05 price
            // multiplier. One use is recorded before the event so the trade counts as completed.
            // `q` is the trading player and `p` witnesses.
            MerchantOffer offer = new MerchantOffer(new ItemCost(Items.EMERALD, 1),
                    new ItemStack(Items.BREAD, 1), 12, 1, 0.05f);
            offer.increaseUses();
            NeoForge.EVENT_BUS.post(new TradeWithVillagerEvent(q, offer, villager));
            ck(BehaviorNotes.load(p).relations.stream().anyMatch(r -> r.relation().equals("trade")),
                    "public completed-trade event records only witnessed relation");
            villager.discard();

            // Posture: 81 ticks pass, then `p` sneaks. With no target, no recent attacker and the
            // zombie facing +z (away from `p`), `setTarget(p)` must be refused.
            ticks(clock, 81, p);
            p.setShiftKeyDown(true);
            mob.setTarget(null);
            mob.snapTo(origin.x, origin.y, origin.z + 3, 0, 0);
            mob.setLastHurtByMob(null);
            mob.setTarget(p);
            ck(mob.getTarget() == null, "quiet posture lowers distracted patrol initial acquisition");
            // Yaw 180 turns the zombie toward `p`, and a direct look must still acquire it.
            mob.snapTo(origin.x, origin.y, origin.z + 3, 180, 0);
            mob.setTarget(p);
            ck(mob.getTarget() == p, "direct gaze still sees spectator");
            // The zombie already targets `p` from the previous call, so turning away must not
            // clear the target.
            mob.snapTo(origin.x, origin.y, origin.z + 3, 0, 0);
            mob.setTarget(p);
            ck(mob.getTarget() == p, "existing combat is never erased");
            mob.setTarget(null);
            // After `threatened`, acquisition must work again even while `p` sneaks and the zombie
            // faces away.
            BehaviorPowers.threatened(p);
            mob.setTarget(p);
            ck(mob.getTarget() == p, "recent threat disables posture");
            p.setShiftKeyDown(false);

            // Pattern learning from native releases and borrowing of a twice-witnessed power.
            ready(p, "visionary", 9, "revamp_visionary_observar", origin);
            p.getPersistentData().remove("lotm_behavior_notes_v1");
            mob.snapTo(origin.x + 10, origin.y, origin.z + 10, 0, 0);
            q.snapTo(origin.x + 11, origin.y, origin.z + 10, 0, 0);
            Blaze blaze = EntityTypes.BLAZE.create(level, EntitySpawnReason.COMMAND);
            ck(blaze != null, "native blaze");
            blaze.setNoAi(true);
            blaze.snapTo(origin.x, origin.y, origin.z + 6, 180, 0);
            level.addFreshEntity(blaze);
            actors.add(blaze);
            area.ensureVisible();
            aim(p, blaze.getEyePosition());
            fire(level, blaze, actors);
            ticks(clock, 1, p);
            // `getFirst` throws if no pattern was recorded, which also fails the run.
            ck(BehaviorNotes.load(p).patterns.getFirst().count() == 1,
                    "one real release does not fabricate twice-witnessed knowledge");
            fire(level, blaze, actors);
            ticks(clock, 1, p);
            ck(BehaviorNotes.load(p).known(blaze, "skill:vanilla_blaze_fireball") != null,
                    "second distinct native release learns exact actor technique");
            // A third release with no tick must already produce a hint without adding resistance.
            fire(level, blaze, actors);
            ck(view(p).getAsJsonObject("behavior").has("hint"),
                    "known native projectile release gives manual directional hint");
            ck(!p.hasEffect(MobEffects.RESISTANCE), "anticipation grants no automatic resistance");
            ticks(clock, 41, p);
            // A stick in the blaze's hand changes its visible equipment. The next release must
            // leave the technique unknown.
            blaze.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            fire(level, blaze, actors);
            ck(BehaviorNotes.load(p).known(blaze, "skill:vanilla_blaze_fireball") == null,
                    "changed visible weapon invalidates usable pattern");
            // The same two-release learning must hold for the Error pathway's deciphering at
            // sequence 7.
            ready(p, "error", 7, "revamp_error_decifrar", origin);
            aim(p, blaze.getEyePosition());
            fire(level, blaze, actors);
            ticks(clock, 1, p);
            fire(level, blaze, actors);
            ticks(clock, 1, p);
            ck(BehaviorPowers.knownTechnique(p, blaze, "vanilla_blaze_fireball"),
                    "Error pattern uses exact firsthand source and technique");
            // Borrowing: after two releases the cast starts preparation. `borrow` must stay null
            // through 11 ticks and be set on the 12th. `returnLoan` ends the loan before the next
            // section.
            ready(p, "error", 6, "revamp_error_poder", origin);
            aim(p, blaze.getEyePosition());
            fire(level, blaze, actors);
            ticks(clock, 1, p);
            fire(level, blaze, actors);
            cast(p);
            ticks(clock, 11, p);
            ck(RevampStorage.book(p).borrow == null, "known-pattern theft does not commit too early");
            ticks(clock, 1, p);
            ck(RevampStorage.book(p).borrow != null, "exact twice-witnessed power prepares in twelve ticks");
            RevampTransfers.returnLoan(p);
            blaze.discard();

            // Hermit martial response: learn from contacts, arm, then push, counter and side step.
            ready(p, "hermit", 8, "revamp_hermit_resposta", origin);
            p.getPersistentData().remove("lotm_behavior_notes_v1");
            mob.snapTo(origin.x, origin.y, origin.z + 2, 180, 0);
            mob.setTarget(p);
            mob.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE_SWORD));
            area.ensureVisible();
            aim(p, mob.getEyePosition());
            for (int i = 0; i < 2; i++) {
                hurtReady(p);
                p.hurtServer(level, level.damageSources().mobAttack(mob), 3);
                ticks(clock, 1, p);
            }
            ck(BehaviorNotes.load(p).known(mob, "melee:minecraft:stone_sword") != null,
                    "martial scholarship learns two actual weapon-contact results");
            sp = PlayerService.state(p).spirituality();
            cast(p);
            near(PlayerService.state(p).spirituality(), sp,
                    "manual half-second response arms free");
            // Arming is free. The next studied hit must still cost the full 3 HP and charge 2.8
            // spirituality. The push then gives the zombie positive z velocity, away from `p`.
            hurtReady(p);
            float hp = p.getHealth();
            p.hurtServer(level, level.damageSources().mobAttack(mob), 3);
            near(hp - p.getHealth(), 3, "response never grants invulnerability or automatic mitigation");
            near(PlayerService.state(p).spirituality(), sp - 2.8,
                    "confirmed studied contact pays response cost");
            ticks(clock, 2, p);
            ck(mob.getDeltaMovement().z > 0, "push response uses actual physical velocity");

            // 141 ticks pass before each new response mode is armed. `aux` then changes the mode:
            // first a counter with the held iron sword, then a side step checked by horizontal
            // speed above 0.3.
            ticks(clock, 141, p);
            aux(p);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            hurtReady(mob);
            cast(p);
            hurtReady(p);
            p.hurtServer(level, level.damageSources().mobAttack(mob), 3);
            ticks(clock, 2, p);
            ck(mob.getHealth() < mob.getMaxHealth(), "weapon counter uses equipped native attack");

            ticks(clock, 141, p);
            aux(p);
            p.setDeltaMovement(Vec3.ZERO);
            cast(p);
            hurtReady(p);
            p.hurtServer(level, level.damageSources().mobAttack(mob), 3);
            ticks(clock, 2, p);
            ck(p.getDeltaMovement().horizontalDistance() > 0.3,
                    "side response is physical velocity through checked corridor");

            // Error deciphering of a real learned alarm seal.
            ready(p, "error", 7, "revamp_error_decifrar", origin);
            mob.snapTo(origin.x + 10, origin.y, origin.z + 10, 0, 0);
            ready(q, "hermit", 9, "revamp_hermit_ritual", origin.add(2, 0, 1));
            ArcaneFieldNotes knowledge = ArcaneFieldNotes.load(q);
            knowledge.learn("alarm", "hermit_9", clock.getGameTime());
            knowledge.save(q);
            q.getInventory().setItem(1, new ItemStack(Items.INK_SAC, 8));
            q.getInventory().setItem(2, new ItemStack(Items.REDSTONE, 8));
            BlockPos sealFloor = base.offset(0, -1, 3);
            floorAim(q, sealFloor);
            cast(q);
            ticks(clock, 101, q);
            ck(HermitArts.inspectSeal(p, sealFloor) != null,
                    "real learned alarm exists for source-specific deciphering");

            area.ensureVisible();
            floorAim(p, sealFloor);
            sp = PlayerService.state(p).spirituality();
            cast(p);
            // Both players are ticked so the seal and the deciphering run side by side. The
            // decipher costs 5.7 and must record an `alarm` clue with counter `erase`.
            ticks(clock, 40, p, q);
            near(PlayerService.state(p).spirituality(), sp - 5.7,
                    "decipher exact cost");
            ck(BehaviorNotes.load(p).clues.stream().anyMatch(clue -> clue.kind().equals("alarm")
                    && clue.counter().equals("erase")), "decipher reveals actionable actual floor component");

            // A repeat cast on the same seal 121 ticks later must charge nothing.
            ticks(clock, 121, p, q);
            sp = PlayerService.state(p).spirituality();
            cast(p);
            near(PlayerService.state(p).spirituality(), sp, "same exact deciphered evidence never charges twice");

            // Error counterfeit signal spends the real seal and its receipt once.
            bind(p, "revamp_error_cifra");
            p.getInventory().setItem(1, new ItemStack(Items.PAPER, 8));
            p.getInventory().setItem(2, new ItemStack(Items.INK_SAC, 8));
            floorAim(p, sealFloor);
            cast(p);
            ticks(clock, 100, p, q);
            ItemStack cipher = ItemStack.EMPTY;
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                ItemStack stack = p.getInventory().getItem(i);
                if (stack.is(Items.PAPER) && stack.has(DataComponents.CUSTOM_DATA)) {
                    cipher = p.getInventory().removeItem(i, 1);
                    break;
                }
            }
            ck(!cipher.isEmpty(), "cipher produces one real receipt-backed paper");
            ItemStack copy = cipher.copy();
            UUID token = UUID.fromString(cipher.get(DataComponents.CUSTOM_DATA)
                    .copyTag().getStringOr("lotm_cipher_token", ""));
            // The signature is read before the seal is spent, because the ledger checks below need
            // it.
            String signature = HermitArts.inspectSeal(p, sealFloor).signature();
            // Idle iron golem at (3, 4) with no target. After the false signal it must have an
            // active path and still no target.
            IronGolem golem = EntityTypes.IRON_GOLEM.create(level, EntitySpawnReason.COMMAND);
            ck(golem != null, "native village guard");
            golem.snapTo(origin.x + 3, origin.y, origin.z + 4, 0, 0);
            golem.setTarget(null);
            golem.setOnGround(true);
            level.addFreshEntity(golem);
            actors.add(golem);
            area.ensureVisible();
            p.setItemInHand(InteractionHand.MAIN_HAND, cipher);
            ck(use(p, sealFloor).isCanceled(), "native paper interaction commits counterfeit signal");
            ck(HermitArts.inspectSeal(p, sealFloor) == null,
                    "one false alarm spends the exact real seal");
            ck(!golem.getNavigation().isDone() && golem.getTarget() == null,
                    "idle guard investigates using native navigation without combat target rewrite");
            // The token must be invalid both in the live ledger and after a write and read round
            // trip.
            ck(!CipherLedger.get(level).valid(token, p.getUUID(), signature, clock.getGameTime()),
                    "receipt spent server-side");
            ck(!CipherLedger.read(CipherLedger.get(level).write()).valid(token, p.getUUID(), signature,
                    clock.getGameTime()), "spent receipt survives serialization");
            // Using the unspent copy must neither consume it (count stays 1) nor make the token
            // valid again.
            p.setItemInHand(InteractionHand.MAIN_HAND, copy);
            use(p, sealFloor);
            ck(p.getMainHandItem().getCount() == 1
                            && !CipherLedger.get(level).valid(token, p.getUUID(), signature, clock.getGameTime()),
                    "copied spent paper cannot recreate signal or seal");

            // Migration of old ability ids to the new modules.
            for (Map.Entry<String, String> alias : RevampModules.aliasesView().entrySet()) {
                if (!ids.contains(alias.getValue())) continue;
                RevampModules.Definition d = RevampModules.get(alias.getValue());
                Catalog.Ability old = Catalog.INSTANCE.ability(alias.getKey());
                if (!PowerDefinitions.bindable(old.id())) continue;
                JsonObject data = JsonParser.parseString(CharacterState.adminSequence(d.design().pathway(), Math.min(d.sequence(),
                        Catalog.INSTANCE.sequence(old.sequenceId()).level())).toJson()).getAsJsonObject();
                data.addProperty("revampRevision", 11);
                data.getAsJsonArray("bindings").set(0, new JsonPrimitive(old.id()));
                CharacterState c = CharacterState.fromJson(data.toString());
                ck(c.bindings().getFirst().equals(old.id()), "raw revision eleven preserves original before backup");
                // Migration must reach revision 29 and map the binding to the new id, or to ""
                // when the new id is not bindable.
                c.migrateRevamp();
                ck(c.revampRevision() == 29 && c.bindings().getFirst().equals(
                                PowerDefinitions.bindable(d.id()) ? d.id() : ""), "new behavior canonical migration " + old.id());
            }

            // Malformed notes fail closed and the original text is kept.
            ready(p, "error", 7, "revamp_error_decifrar", origin);
            String original = p.getPersistentData().getStringOr("lotm_behavior_notes_v1", "");
            p.getPersistentData().putString("lotm_behavior_notes_v1", "{broken");
            sp = PlayerService.state(p).spirituality();
            cast(p);
            near(PlayerService.state(p).spirituality(), sp, "malformed evidence fails closed without SP loss");
            ck(p.getPersistentData().getStringOr("lotm_behavior_notes_v1", "").equals("{broken"),
                    "malformed original retained for recovery");
            p.getPersistentData().putString("lotm_behavior_notes_v1", original);

            // Denied use permission rejects the skill before payment.
            WorldService.setUsePermission((user, pos) -> user != p);
            cast(p);
            near(PlayerService.state(p).spirituality(), sp, "source protection denies skill before payment");

            // Written only after every check has passed. The flags are fixed values, and `checks`
            // is the live count.
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("modulesExercised", 14);
            report.addProperty("nativeItemConservationAndPvpSuspension", true);
            report.addProperty("nativeProjectileAndMechanicalInteraction", true);
            report.addProperty("firsthandBehaviorAndTimedWeaponResponses", true);
            report.addProperty("counterfeitCopyAndPersistenceChecks", true);
            report.addProperty("clientOpened", false);
            report.addProperty("connectedMultiplayer", false);
            // Relative to the working directory. Parent directories are created first, and an
            // existing file is overwritten.
            Path out = Path.of("build-reports/0420/behavior-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // Cleanup runs on success and on failure: the use hook is reset to allow-all, runtime
            // and divination state are cleared and both probes are removed.
            WorldService.setUsePermission((user, pos) -> true);
            for (Probe who : List.of(p, q)) {
                RevampRuntime.clear(who);
                Divination.clear(who);
                level.removePlayerImmediately(who, Entity.RemovalReason.DISCARDED);
            }
            // Discards every tracked entity, then writes back each saved block in insertion order
            // with the same flag 2 used to clear the area.
            for (Entity actor : actors) actor.discard();
            for (Map.Entry<BlockPos, BlockState> cell : saved.entrySet()) {
                level.setBlock(cell.getKey(), cell.getValue(), 2);
            }
            // Undoes all manual ticks and restores the difficulty read at the start.
            clock.setGameTime(before);
            server.setDifficulty(difficulty, true);
        }
    }

    /**
     * Only the static `run` entry point is used, so the class cannot be instantiated.
     */
    private BehaviorSmoke() {
    }
}
