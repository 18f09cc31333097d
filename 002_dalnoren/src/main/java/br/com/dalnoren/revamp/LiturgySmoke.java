/*
 * Drives the liturgy, ritual, ballad and divination powers through real server mechanics and
 * asserts each observable outcome. It uses two fake players on one team, a zombie and later a
 * villager in a temporary stone-floored arena. `run` saves game time, difficulty and every block
 * it overwrites. Each scenario then resets a probe with `ready`, triggers powers through
 * `PlayerService.action` and advances time with `ticks`, which raises game time and ticks only the
 * power services. The first failed `ck` throws and aborts the run, and the `finally` block
 * restores the world either way. On success it writes a JSON summary and returns the static check
 * count.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.server.sun.SunContent;
import br.com.dalnoren.server.sun.SunPowerState;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Holds only static helpers and the `run` entry point; all per-run state lives in locals, apart
 * from the check counter.
 */
public final class LiturgySmoke {
    /**
     * Counts every assertion evaluated, whether it passes or fails. `run` resets it, writes it
     * into the report and returns it.
     */
    private static int checks;

    /**
     * Counts the check first and then throws on failure, so the first false condition ends `run`;
     * cleanup still happens in `run`'s `finally`.
     */
    private static void ck(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("liturgy_fixture: " + why);
    }

    /**
     * Compares within an absolute tolerance of 0.015. For example, a damage ratio of 1.16 against
     * the expected 1.15 passes, while 1.17 fails. The message carries both values for diagnosis.
     */
    private static void near(double a, double b, String why) {
        ck(Math.abs(a - b) < .015, why + " actual=" + a + " expected=" + b);
    }

    /**
     * Fake player with a random UUID, so each run gets a fresh identity. Survival mode and
     * disabled permanent invulnerability let real damage and effects land, and marking the
     * connection loaded lets the server treat it as a present player.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel l, String n) {
            super(l, new GameProfile(UUID.randomUUID(), n));
            setGameMode(GameType.SURVIVAL);
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }
        /**
         * Teammates cannot harm each other; `run` puts both probes on one team, so this is what
         * makes them allies.
         */
        @Override public boolean canHarmPlayer(Player p) { return !isAlliedTo(p); }
        /**
         * Forces full attack strength on every swing regardless of attack cooldown, so two
         * consecutive `attack` calls are comparable in the vigor ratio check.
         */
        @Override public float getAttackStrengthScale(float partial) { return 1f; }
    }

    /**
     * Puts a probe into a known baseline before each scenario. It clears runtime, divination,
     * feedback, inventory, the liturgy persistent keys and effects, then repositions it on the
     * ground at full health. It installs a fresh occult state and an admin character at the given
     * path and rank, with the power id bound at slot (0,0). Later checks such as "max minus cost"
     * depend on this reset leaving no leftovers from the previous scenario.
     */
    private static void ready(Probe p, String path, int rank, String id, Vec3 at) {
        RevampRuntime.clear(p); Divination.clear(p); SkillFeedback.clear(p); p.getInventory().clearContent();
        p.getPersistentData().remove("lotm_liturgy_exertion");
        p.getPersistentData().remove("lotm_hymn_mode");
        p.getPersistentData().remove("lotm_flare_narrow");
        p.getPersistentData().remove("lotm_spell_silence_until");
        p.removeAllEffects(); p.snapTo(at.x, at.y, at.z, 0f, 0f); p.setOnGround(true); p.setShiftKeyDown(false);
        // Zeroing both damage immunity timers means the next hit is not swallowed by the post-hit
        // grace window.
        p.setInvulnerableTime(0); p.damageCooldownTime = 0; p.setHealth(p.getMaxHealth());
        OccultService.save(p, new OccultState());
        CharacterState c = CharacterState.adminSequence(path, rank);
        ck(c.bind(0, 0, id).allowed(), "bind " + id); PlayerService.save(p, c);
    }

    /**
     * Fires the cast key through the same action entry point the network layer uses, with an empty
     * argument and value 0.
     */
    private static void cast(Probe p) { PlayerService.action(p, new LotmNetwork.Action("cast", "", 0)); }
    private static void bind(Probe p, String id) {
        CharacterState c = PlayerService.state(p);
        ck(c.bind(0, 0, id).allowed(), "bind " + id); PlayerService.save(p, c);
    }
    /**
     * Sends the auxiliary action, which the scenarios use to cycle the selected phrase or mode.
     * One press on the hymn selects phrase 1 (vigor), two select march, and one on the flare
     * switches to the focused beam.
     */
    private static void aux(Probe p) { PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0)); }

    /**
     * Each iteration raises game time by exactly one before ticking, so time-based deadlines in
     * the services see progress. Only the listed players are ticked by this loop. For example,
     * `ticks(clock, 30, p)` covers a 30-tick preparation window.
     */
    private static void ticks(ServerLevelData clock, int n, ServerPlayer... people) {
        for (int i = 0; i < n; i++) {
            clock.setGameTime(clock.getGameTime() + 1L);
            for (ServerPlayer p : people) { RevampRuntime.tick(p); Divination.tick(p); }
        }
    }

    /**
     * Captures the power state as JSON. The checks read `liturgy.phrase`, `liturgy.focus`,
     * `liturgy.ward` and `balladNotes` from it.
     */
    private static JsonObject snap(Probe p) { JsonObject o = new JsonObject(); LiturgyPowers.snapshot(p, o); return o; }

    /**
     * Points the player's eyes at the target's eye position, so ray-based powers cast along the
     * line to that entity.
     */
    private static void aim(ServerPlayer p, Entity target) {
        p.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
    }
    private static void aim(ServerPlayer p, BlockPos at) { p.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(at)); }

    /**
     * Sums stack sizes across every slot, so split stacks of one item count together.
     */
    private static int count(Probe p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    /**
     * Full health plus zeroed immunity lets each measured hit be read as the exact health drop.
     * Without full health, a large hit would be capped at the remaining health.
     */
    private static void hurtReady(ServerPlayer p) {
        p.setHealth(p.getMaxHealth());
        p.setInvulnerableTime(0);
        p.damageCooldownTime = 0;
    }

    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM property `lotm.smoke` is true, because the fixture
        // rewrites blocks, time and difficulty.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Game time and difficulty are captured here so the `finally` block can put them back.
        long before = clock.getGameTime();
        Difficulty difficulty = level.getDifficulty();
        BlockPos base = new BlockPos(-8528, 288, -8528);
        Vec3 origin = Vec3.atBottomCenterOf(base);
        // Insertion order is kept so blocks are restored in the same order they were recorded.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        // Every spawned entity goes here so cleanup can discard it even if a check fails midway.
        ArrayList<Entity> actors = new ArrayList<>();
        Probe p = new Probe(level, "LiturgyFixture"), q = new Probe(level, "LiturgyGuest");
        // The loaded area is a try-with-resources resource, so Java closes it before the `finally`
        // block runs.
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            server.setDifficulty(Difficulty.NORMAL, true);
            // Rebuilds a 29×6×29 box (5046 cells) around the base: the bottom layer becomes stone
            // and everything above becomes air. Flag 2 sends the change to clients without
            // triggering neighbour updates.
            for (BlockPos cell : BlockPos.betweenClosed(base.offset(-14, -1, -14), base.offset(14, 4, 14))) {
                // `betweenClosed` yields a reused mutable position, so it is made immutable before
                // being used as a map key. The chunk is loaded before its original state is read.
                BlockPos at = cell.immutable(); level.getChunkAt(at); blocks.put(at, level.getBlockState(at));
                level.setBlock(at, at.getY() == base.getY() - 1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
            }
            // The probes start 10 blocks apart, which puts `q` outside song range until a scenario
            // moves it closer.
            p.snapTo(origin.x, origin.y, origin.z, 0f, 0f); q.snapTo(origin.x + 10, origin.y, origin.z, 0f, 0f);
            level.addNewPlayer(p); level.addNewPlayer(q); area.ensureVisible();
            // The shared team makes `p` and `q` allies for song targets and stops them from
            // harming each other.
            PlayerTeam team = server.getScoreboard().addPlayerTeam("liturgy_fixture");
            server.getScoreboard().addPlayerToTeam(p.getScoreboardName(), team);
            server.getScoreboard().addPlayerToTeam(q.getScoreboardName(), team);
            // With no AI, zero armor and an empty hand, the zombie is a passive target whose
            // incoming damage is not reduced by armor, and it serves as a source for scripted
            // hits.
            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            ck(zombie != null, "native zombie");
            zombie.setNoAi(true);
            zombie.getAttribute(Attributes.ARMOR).setBaseValue(0);
            zombie.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            zombie.snapTo(origin.x, origin.y, origin.z + 5, 0f, 0f); level.addFreshEntity(zombie); actors.add(zombie); area.ensureVisible();

            ready(p, "sun", 9, "revamp_sol_hino", origin); ready(q, "tyrant", 8, "revamp_tirano_furia", origin.add(2, 0, 0));
            // A knockback of strength 1 must come out at 0.9, a 10% reduction from the passive.
            LivingKnockBackEvent knock = new LivingKnockBackEvent(p, 1f, 1, 0);
            NeoForge.EVENT_BUS.post(knock); near(knock.getStrength(), .9, "Bard passive reduces real knockback");
            // Nausea for 100 ticks must land as 90, a 10% cut to finite panic effects.
            p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100));
            ck(p.getEffect(MobEffects.NAUSEA).getDuration() == 90, "constitution shortens finite panic");
            // Spirituality is recorded before the hymn so its exact cost of 4 can be verified.
            p.removeAllEffects(); double sp = PlayerService.state(p).spirituality();
            cast(p); ck(LiturgyPowers.busy(p), "hymn enters preparation");
            near(PlayerService.state(p).spirituality(), sp - 4, "hymn exact SP");
            // Moves the probe 0.3 blocks, then runs 29 ticks. At that point no plain resistance
            // effect may appear, and after the 30th tick the preparation must no longer be busy
            // despite the movement.
            p.snapTo(origin.x + .3, origin.y, origin.z, 0f, 0f); ticks(clock, 29, p);
            ck(!p.hasEffect(MobEffects.RESISTANCE), "no generic resistance shortcut");
            ticks(clock, 1, p); ck(!LiturgyPowers.busy(p), "walking keeps preparation");
            // Blindness for 100 ticks must become 75, a 25% reduction.
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100));
            ck(p.getEffect(MobEffects.BLINDNESS).getDuration() == 75, "courage actual 25 percent duration");
            // Waits 201 ticks before one aux press, after which the snapshot must report phrase 1
            // (vigor).
            p.removeAllEffects(); ticks(clock, 201, p); aux(p);
            ck(snap(p).getAsJsonObject("liturgy").get("phrase").getAsInt() == 1, "G selects vigor");
            cast(p); ticks(clock, 30, p);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            p.snapTo(origin.x, origin.y, origin.z + 3, 0f, 0f); zombie.snapTo(origin.x, origin.y, origin.z + 5, 0f, 0f); area.ensureVisible();
            // Measures the first sword hit under vigor, then restores the zombie's health and
            // clears its immunity. One tick later it measures a normal hit. The ratio must be
            // 1.15: for example, a normal hit of 6 means the boosted hit was 6.9. A second boosted
            // hit would indicate the bonus was not spent once.
            float hp = zombie.getHealth(); p.attack(zombie); float boosted = hp - zombie.getHealth();
            ck(boosted > 0f, "native melee hit"); zombie.setHealth(zombie.getMaxHealth()); zombie.setInvulnerableTime(0); zombie.damageCooldownTime = 0;
            ticks(clock, 1, p); hp = zombie.getHealth(); p.attack(zombie); float normal = hp - zombie.getHealth();
            near(boosted / normal, 1.15, "vigor adds exactly fifteen percent once");

            // Two aux presses select march. `q` stands 2 blocks away so it starts inside range.
            ready(p, "sun", 9, "revamp_sol_hino", origin); aux(p); aux(p); q.snapTo(origin.x + 2, origin.y, origin.z, 0f, 0f);
            cast(p); ticks(clock, 30, p); AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
            ck(speed.getModifier(LiturgyPowers.MARCH) != null, "march owns native movement modifier");
            ck(q.getAttribute(Attributes.BLOCK_BREAK_SPEED).getModifier(LiturgyPowers.MARCH) != null, "ally receives actual mining speed");
            // Moving `q` to 12 blocks and ticking once must strip the mining-speed modifier from
            // it.
            q.snapTo(origin.x + 12, origin.y, origin.z, 0f, 0f); ticks(clock, 1, p);
            ck(q.getAttribute(Attributes.BLOCK_BREAK_SPEED).getModifier(LiturgyPowers.MARCH) == null, "out-of-range ally loses song without affecting inventory");
            zombie.snapTo(origin.x, origin.y, origin.z + 5, 0f, 0f); zombie.setTarget(p); zombie.setAggressive(true); area.ensureVisible();
            // Casting again during the song is the refrain, which must cost exactly 2 more SP.
            double songSp = PlayerService.state(p).spirituality(); cast(p); near(PlayerService.state(p).spirituality(), songSp - 2, "refrain additional two SP bypasses phrase cooldown deliberately");
            hurtReady(p);
            hp = p.getHealth();
            // Under the refrain, a 10-point mob hit must deal 6 (40% less). The next 10-point hit
            // must deal the full 10, because the reduction covers one hit only.
            p.hurtServer(level, level.damageSources().mobAttack(zombie), 10f); near(hp - p.getHealth(), 6, "refrain native first hit reduced forty percent");
            hurtReady(p);
            hp = p.getHealth();
            p.hurtServer(level, level.damageSources().mobAttack(zombie), 10f); near(hp - p.getHealth(), 10, "refrain one-hit budget");
            zombie.setTarget(null); zombie.setAggressive(false);
            // A fresh hymn 10 ticks into preparation takes a 5-point hit. This must cancel the
            // preparation while keeping the 4 SP already paid.
            ready(p, "sun", 9, "revamp_sol_hino", origin); cast(p); ticks(clock, 10, p);
            hurtReady(p);
            p.hurtServer(level, level.damageSources().mobAttack(zombie), 5f);
            ck(!LiturgyPowers.busy(p), "strong damage interrupts song");
            near(PlayerService.state(p).spirituality(), PlayerService.state(p).maxSpirituality() - 4, "interruption retains payment");

            // The rank-8 flare fan aimed at the zombie 5 blocks ahead must apply glowing and
            // weakness without damage. The glowing must be gone after 81 more ticks.
            ready(p, "sun", 8, "revamp_sol_fulgor", origin); zombie.snapTo(origin.x, origin.y, origin.z + 5, 0f, 0f);
            zombie.setHealth(20f); zombie.setInvulnerableTime(0); zombie.damageCooldownTime = 0; aim(p, zombie); area.ensureVisible();
            cast(p); ticks(clock, 14, p);
            ck(zombie.hasEffect(MobEffects.GLOWING) && zombie.hasEffect(MobEffects.WEAKNESS), "fan reveals and weakens exposed undead");
            ck(zombie.getHealth() == 20f, "fan is utility rather than duplicate damage bolt");
            ticks(clock, 81, p); ck(!zombie.hasEffect(MobEffects.GLOWING), "owned revelation expires");

            // One aux press switches to the focused beam. Turning 90° right after casting checks
            // that the aim was captured at cast time: the zombie is still hit, and the cost is
            // exactly 8.4.
            aux(p); zombie.setHealth(20f); zombie.setInvulnerableTime(0); zombie.damageCooldownTime = 0; aim(p, zombie);
            sp = PlayerService.state(p).spirituality(); cast(p); p.setYRot(90f); ticks(clock, 14, p);
            near(PlayerService.state(p).spirituality(), sp - 8.4, "focused exact origin cost");
            ck(zombie.getHealth() < 20f, "captured beam still hits after looking away");
            ready(p, "sun", 8, "revamp_sol_fulgor", origin); aux(p); aim(p, zombie);
            // Two stone blocks 2 blocks ahead, at foot and eye level, sit between the probe and
            // the zombie. The beam must stop there with the zombie still at 20 and leave a
            // temporary light recorded in the ledger.
            BlockPos wall = base.offset(0, 1, 2); level.setBlock(wall, Blocks.STONE.defaultBlockState(), 2); level.setBlock(wall.below(), Blocks.STONE.defaultBlockState(), 2);
            zombie.setHealth(20f); zombie.setInvulnerableTime(0); zombie.damageCooldownTime = 0; cast(p); ticks(clock, 14, p);
            near(zombie.getHealth(), 20, "wall stops beam before target");
            ck(LiturgyLedger.get(level).lights.size() > 0, "block impact creates ledger-owned temporary light");
            // Writing then reading the ledger builds a separate copy, so this checks that the
            // light deadline is serialized without touching the live ledger.
            LiturgyLedger saved = LiturgyLedger.read(LiturgyLedger.get(level).write());
            ck(!saved.lights.isEmpty(), "temporary light deadline survives ledger serialization");
            // After 101 ticks the live ledger must hold no lights; the wall is then removed for
            // later scenarios.
            ticks(clock, 101, p); ck(LiturgyLedger.get(level).lights.isEmpty(), "temporary light expires and removes saved lease");
            level.setBlock(wall, Blocks.AIR.defaultBlockState(), 2); level.setBlock(wall.below(), Blocks.AIR.defaultBlockState(), 2);

            // Consecration starts with one glowstone dust in slot 1 and three water bottles in
            // slots 2–4. Nothing may appear at tick 79; on tick 80 exactly three holy water
            // portions must replace all the reagents.
            ready(p, "sun", 8, "revamp_sol_consagrar", origin); p.getInventory().setItem(1, new ItemStack(Items.GLOWSTONE_DUST));
            for (int i = 2; i <= 4; i++) { ItemStack bottle = new ItemStack(Items.POTION); bottle.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER)); p.getInventory().setItem(i, bottle); }
            cast(p); ticks(clock, 79, p); ck(count(p, SunContent.WATER.get()) == 0, "no early holy water"); ticks(clock, 1, p);
            ck(count(p, SunContent.WATER.get()) == 3 && count(p, Items.GLOWSTONE_DUST) == 0 && count(p, Items.POTION) == 0, "real reagents become exactly three authenticated portions");
            ItemStack water = ItemStack.EMPTY;
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).is(SunContent.WATER.get())) { water = p.getInventory().getItem(i); break; }
            // The copy keeps the same token as the original, so after the original cleanses the
            // poison, the copy must be refused and leave the new poison in place. Exactly one
            // glass bottle must come back.
            ItemStack copied = water.copy(); p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
            ck(LiturgyPowers.water(p, water, p) && !p.hasEffect(MobEffects.POISON), "holy water cleans actual friendly poison");
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
            ck(!LiturgyPowers.water(p, copied, p) && p.hasEffect(MobEffects.POISON), "copied spent receipt cannot cleanse again");
            ck(count(p, Items.GLASS_BOTTLE) == 1, "one bottle returned once");
            // A round-tripped ledger must still treat the copied token as spent, both for `p` and
            // for `q`.
            LiturgyLedger ledger = LiturgyLedger.read(LiturgyLedger.get(level).write());
            ck(!ledger.use(LiturgyPowers.token(copied), p.getUUID(), "water"), "spent tombstone survives serialization");
            ck(!ledger.use(LiturgyPowers.token(copied), q.getUUID(), "water"), "spent receipt remains spent for another holder");
            ItemStack gift = ItemStack.EMPTY;
            // Finds a portion whose ledger receipt still has charges and removes a single item
            // from that slot to hand to `q`.
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                ItemStack item = p.getInventory().getItem(i);
                if (item.is(SunContent.WATER.get()) && LiturgyLedger.get(level).receipts.get(LiturgyPowers.token(item)).charges() > 0) {
                    gift = p.getInventory().removeItem(i, 1);
                    break;
                }
            }
            ck(!gift.isEmpty(), "physical unspent portion can be transferred");
            q.snapTo(origin.x + 2, origin.y, origin.z, 0f, 0f); area.ensureVisible();
            q.setItemInHand(InteractionHand.MAIN_HAND, gift);
            // `q` uses the gifted water on `p` through a posted interaction event. Cancellation
            // shows the handler consumed it, and the poison still on `p` from the copy test must
            // be cleared.
            PlayerInteractEvent.EntityInteract use = new PlayerInteractEvent.EntityInteract(q, InteractionHand.MAIN_HAND, p, Vec3.ZERO);
            NeoForge.EVENT_BUS.post(use); ck(use.isCanceled(), "native gifted-water interaction is consumed before ordinary entity use");
            ck(!p.hasEffect(MobEffects.POISON), "another Pathway holder cleans actual ally poison");
            ck(count(q, SunContent.WATER.get()) == 0 && count(q, Items.GLASS_BOTTLE) == 1, "gifted portion consumed once and bottle returned to its holder");
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
            // Repeating the interaction after the portion is gone must leave the fresh poison on
            // `p`.
            use = new PlayerInteractEvent.EntityInteract(q, InteractionHand.MAIN_HAND, p, Vec3.ZERO);
            NeoForge.EVENT_BUS.post(use); ck(p.hasEffect(MobEffects.POISON), "repeated bottle interaction cannot duplicate cleanse");
            q.snapTo(origin.x + 10, origin.y, origin.z, 0f, 0f); area.ensureVisible();

            // Consecration with a lantern in hand and glowstone, aimed at the floor 2 blocks
            // diagonally ahead, must create a focus after 80 ticks.
            ready(p, "sun", 8, "revamp_sol_consagrar", origin); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LANTERN));
            p.getInventory().setItem(1, new ItemStack(Items.GLOWSTONE_DUST)); aim(p, base.offset(2, -1, 2));
            cast(p); ticks(clock, 80, p); area.ensureVisible(); ck(snap(p).getAsJsonObject("liturgy").get("focus").getAsBoolean(), "focus physical actor exists");
            hurtReady(p);
            float focusHp = p.getHealth();
            // While the focus exists, 10 points of indirect magic must deal 8 (20% less).
            p.hurtServer(level, level.damageSources().indirectMagic(zombie, zombie), 10f); near(focusHp - p.getHealth(), 8, "focus reduces actual apparition magic twenty percent");
            // The lantern carries a token whose ledger receipt starts at 3 charges. Three casts
            // must drain it to 0, and a fourth must leave it at 0.
            UUID lamp = LiturgyPowers.token(p.getMainHandItem());
            ck(lamp != null && LiturgyLedger.get(level).receipts.get(lamp).charges() == 3, "lantern bound to three server charges");
            for (int i = 0; i < 3; i++) cast(p);
            ck(LiturgyLedger.get(level).receipts.get(lamp).charges() == 0, "three activations spend three real charges");
            cast(p); ck(LiturgyLedger.get(level).receipts.get(lamp).charges() == 0, "fourth activation cannot refill");
            // The focus entity is found by its persistent tag within 8 blocks. It is added to
            // `actors` so cleanup discards it even if the kill check fails.
            LivingEntity focus = level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(8),
                    e -> e.getPersistentData().getBooleanOr("lotm_liturgy_focus", false)).getFirst();
            // An 8-point player hit must kill the focus and remove its light from the ledger at
            // once.
            actors.add(focus); focus.hurtServer(level, level.damageSources().playerAttack(p), 8f);
            ck(!focus.isAlive(), "focus is destructible at eight HP");
            ck(LiturgyLedger.get(level).lights.isEmpty(), "destroying focus removes its real light immediately");

            // The fool ritual uses white dye as chalk. After 80 ticks the ward must be active and
            // the dye consumed.
            ready(p, "fool", 9, "revamp_fool_ritual", origin); p.getInventory().setItem(1, new ItemStack(Items.DYE.white()));
            cast(p); ticks(clock, 80, p); ck(snap(p).getAsJsonObject("liturgy").get("ward").getAsBoolean() && count(p, Items.DYE.white()) == 0, "learned ritual consumes chalk and opens perimeter");
            zombie.snapTo(origin.x, origin.y, origin.z + 5, 0f, 0f);
            hurtReady(p);
            hp = p.getHealth();
            // A 5-point mob hit passes the ward in full, while 10 points of magic deal only 4
            // because the ward absorbs 6. After that the ward must be gone.
            p.hurtServer(level, level.damageSources().mobAttack(zombie), 5f); near(hp - p.getHealth(), 5, "ward does not block physical attack");
            hurtReady(p);
            hp = p.getHealth();
            p.hurtServer(level, level.damageSources().indirectMagic(zombie, zombie), 10f); near(hp - p.getHealth(), 4, "ward absorbs six native magic HP");
            ck(!snap(p).getAsJsonObject("liturgy").get("ward").getAsBoolean(), "ward spent once");
            // A second ward is raised, then the floor block 3 blocks east is removed. One tick
            // later the ward must be erased, and the stone is put back.
            ready(p, "fool", 9, "revamp_fool_ritual", origin); p.getInventory().setItem(1, new ItemStack(Items.DYE.white())); cast(p); ticks(clock, 80, p);
            level.setBlock(base.offset(3, -1, 0), Blocks.AIR.defaultBlockState(), 2); ticks(clock, 1, p);
            ck(!snap(p).getAsJsonObject("liturgy").get("ward").getAsBoolean(), "broken floor erases ritual");
            level.setBlock(base.offset(3, -1, 0), Blocks.STONE.defaultBlockState(), 2);

            // With the ballad bound, 40 ticks must record at least one observation without any
            // cast.
            ready(p, "sun", 9, "revamp_sol_balada", origin); ticks(clock, 40, p);
            SunPowerState.Journal journal = SunPowerState.get(level).journal(p.getUUID());
            ck(!journal.observed.isEmpty(), "ballad observes real world automatically");
            // A villager 2 blocks east is added. After 40 more ticks the journal must hold at
            // least 3 distinct facts.
            Villager npc = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            npc.snapTo(origin.x + 2, origin.y, origin.z, 0f, 0f); npc.setOnGround(true); level.addFreshEntity(npc); actors.add(npc); area.ensureVisible();
            ticks(clock, 40, p);
            ck(journal.observed.size() >= 3, "actual biome zombie and villager become distinct facts");
            // Casting at the villager reports observed facts at no SP cost and marks exactly 3 as
            // reported. A second cast must not raise that count.
            aim(p, npc); sp = PlayerService.state(p).spirituality(); cast(p);
            near(PlayerService.state(p).spirituality(), sp, "sharing observed facts costs no SP");
            ck(journal.reported.size() == 3, "report marks exactly three observed facts");
            cast(p); ck(journal.reported.size() == 3, "same facts cannot farm trust");
            ck(snap(p).has("balladNotes"), "notes contain recorded discoveries");
            // Aiming at a floor block and casting must start a villager call preparation. After 30
            // ticks the villager's navigation must still have an unfinished path.
            aim(p, base.offset(2, -1, 3)); cast(p); ck(LiturgyPowers.busy(p), "reachable villager call enters preparation");
            ticks(clock, 30, p); ck(!npc.getNavigation().isDone(), "gathering uses real native navigation");

            // Divination with a compass, after learning the zombie mob and diamond ore. An unknown
            // target must be rejected with SP still full, while the zombie starts a scan.
            ready(p, "fool", 9, "revamp_fool_adivinhacao", origin); p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.COMPASS));
            OccultState occult = OccultService.state(p); occult.discoverMob("minecraft:zombie"); occult.discoverOre("minecraft:diamond_ore"); OccultService.save(p, occult);
            cast(p);
            Divination.select(p, "mob|minecraft:ender_dragon");
            ck(!Divination.busy(p) && PlayerService.state(p).spirituality() == PlayerService.state(p).maxSpirituality(), "unknown target rejected without debit");
            Divination.select(p, "mob|minecraft:zombie"); ck(Divination.busy(p), "new unified divination uses real scanner");
            // After 40 ticks the scan costs 3 SP. A repeat scan 161 ticks later, with unchanged
            // evidence, must return the same result text.
            ticks(clock, 40, p);
            String first = OccultService.state(p).readings.getLast().result();
            near(PlayerService.state(p).spirituality(), PlayerService.state(p).maxSpirituality() - 3, "divination costs three SP");
            ticks(clock, 161, p); cast(p);
            Divination.select(p, "mob|minecraft:zombie"); ticks(clock, 40, p);
            ck(OccultService.state(p).readings.getLast().result().equals(first), "unchanged evidence cannot reroll");
            // The sample method with an iron ingot must refuse the diamond-ore target before any
            // payment. Holding a diamond is accepted, then cancelled.
            ticks(clock, 161, p); cast(p); Divination.method(p, "sample");
            p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BOOK));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT));
            sp = PlayerService.state(p).spirituality(); Divination.select(p, "ore|minecraft:diamond_ore");
            ck(!Divination.busy(p) && PlayerService.state(p).spirituality() == sp, "wrong sample rejected before payment");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND)); Divination.select(p, "ore|minecraft:diamond_ore");
            ck(Divination.busy(p), "matching material sample accepted"); Divination.cancel(p);
            // The dream method must refuse before sleep at no cost.
            ticks(clock, 161, p); cast(p); Divination.method(p, "dream"); sp = PlayerService.state(p).spirituality();
            Divination.select(p, "route|local"); ck(!Divination.busy(p) && PlayerService.state(p).spirituality() == sp, "dream requires actual sleep");
            // A bed is placed 2 blocks back-left. Sleeping 21 ticks, then waking, must leave a
            // dream deadline later than the current game time.
            BlockPos bed = base.offset(-2, 0, -2); level.setBlock(bed, Blocks.BED.red().defaultBlockState(), 2);
            p.startSleeping(bed); ticks(clock, 21, p); p.stopSleeping(); ticks(clock, 1, p); p.snapTo(origin.x, origin.y, origin.z, 0f, 0f);
            ck(p.getPersistentData().getLongOr("lotm_divination_dream_until", 0L) > clock.getGameTime(), "native sleep grants one finite dream preparation");
            // The dream reading must be accepted, cost 5 SP, clear the deadline key and archive a
            // reading of kind "omens".
            cast(p); Divination.select(p, "route|local"); ck(Divination.busy(p), "dream lantern symbol accepted");
            ticks(clock, 40, p); near(PlayerService.state(p).spirituality(), sp - 5, "dream costs five SP");
            ck(p.getPersistentData().getLongOr("lotm_divination_dream_until", 0L) == 0L, "dream preparation consumed once");
            ck(OccultService.state(p).readings.getLast().kind().equals("omens"), "local danger reading is archived as observation");

            // With SP drained to 0, the hymn must still start preparing, paying with sanity while
            // SP stays at 0.
            ready(p, "sun", 9, "revamp_sol_hino", origin); CharacterState empty = PlayerService.state(p);
            empty.spendSpirituality(empty.spirituality()); PlayerService.save(p, empty); double sanity = OccultService.state(p).sanity;
            cast(p); ck(LiturgyPowers.busy(p) && OccultService.state(p).sanity < sanity && PlayerService.state(p).spirituality() == 0, "liturgy overdraft pays sanity without negative SP");
            // Denying `p` world-use permission must cancel the preparation on the next tick.
            // Permission is then reopened for everyone.
            WorldService.setUsePermission((user, pos) -> user != p); ticks(clock, 1, p);
            ck(!LiturgyPowers.busy(p), "claim loss cancels preparation");
            WorldService.setUsePermission((user, pos) -> true);

            JsonObject report = new JsonObject(); report.addProperty("status", "PASS"); report.addProperty("checks", checks);
            report.addProperty("modulesExercised", 7); report.addProperty("nativeCombatAndSleep", true);
            report.addProperty("receiptCopiesAndSerialization", true); report.addProperty("nativeNavigation", true);
            report.addProperty("clientOpened", false); report.addProperty("connectedMultiplayer", false);
            // The report directory is created if absent before the pretty-printed JSON is written.
            Path out = Path.of("build-reports/0400/liturgy-server.json");
            Files.createDirectories(out.getParent()); Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            // The team is removed on success; the `finally` block covers the failure path.
            server.getScoreboard().removePlayerTeam(team);
        } finally {
            // Cleanup runs on success or failure. It reopens permissions, removes any leftover
            // team, clears and removes both probes, discards spawned actors, restores every
            // recorded block, then resets game time and difficulty.
            WorldService.setUsePermission((u, pos) -> true);
            PlayerTeam leftover = server.getScoreboard().getPlayerTeam("liturgy_fixture");
            if (leftover != null) server.getScoreboard().removePlayerTeam(leftover);
            for (Probe who : List.of(p, q)) { RevampRuntime.clear(who); Divination.clear(who); level.removePlayerImmediately(who, Entity.RemovalReason.DISCARDED); }
            for (Entity actor : actors) actor.discard();
            for (var block : blocks.entrySet()) level.setBlock(block.getKey(), block.getValue(), 2);
            clock.setGameTime(before); server.setDifficulty(difficulty, true);
        }
        // Returns the number of checks evaluated, which on this path equals the number that
        // passed.
        return checks;
    }

    /**
     * Private constructor; the class is used only through its static `run`.
     */
    private LiturgySmoke() {}
}
