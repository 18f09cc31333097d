/*
 * Runs an end-to-end server-side check of the six Sun abilities against the live overworld, and
 * only when the lotm.smoke system property is true. run replaces a 25 by 8 by 25 box of blocks at
 * a far coordinate with a stone floor and air, adds two fake players and an AI-less zombie, then
 * drives each ability through the real action and tick paths while stepping the game clock by
 * hand. Every assertion goes through ck, which counts into a shared static counter and throws on
 * the first failure, so no later check runs. On success it writes a JSON report and returns the
 * count; the finally block puts back blocks, ledger entries, the permission hook, clock and
 * difficulty in every case.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** Server-side smoke fixture for the six Sun modules; each check inspects real game state afterward. */
public final class SolarSmoke {
    /**
     * Number of assertions evaluated in the current run; run resets it, writes it into the report
     * and returns it.
     */
    private static int checks;

    /**
     * The counter rises before the test, so a failing check is counted too; the exception message
     * is the reason prefixed with "solar_fixture: ".
     */
    private static void ck(boolean yes, String why) {
        checks++;
        if (!yes) throw new IllegalStateException("solar_fixture: " + why);
    }

    /**
     * Uses a strict absolute tolerance of 0.035: expected 11.4 accepts 11.37 (difference 0.03) but
     * rejects 11.36 (difference 0.04); both values are appended to the failure reason.
     */
    private static void near(double a, double b, String why) {
        ck(Math.abs(a - b) < 0.035, why + " actual=" + a + " expected=" + b);
    }

    /** Fake player only in this fixture; all server acceptance methods are real. */
    static final class Probe extends FakePlayer {
        /**
         * Lets this probe damage other players; run sets it per scenario and ready clears it.
         */
        boolean pvp;

        /**
         * A random UUID gives each probe a distinct profile; survival mode and turning off
         * permanent invulnerability let damage and health changes take effect.
         */
        Probe(ServerLevel l, String name) {
            super(l, new GameProfile(UUID.randomUUID(), name));
            setGameMode(GameType.SURVIVAL);
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }

        @Override
        public boolean canHarmPlayer(Player target) {
            // Harm is allowed only while pvp is set, and never against the probe itself.
            return pvp && target != this;
        }
    }

    /**
     * Restores full health and zeroes both hurt-immunity timers so the next hit lands in full;
     * each damage check calls it first, making the health difference equal to the damage taken.
     */
    private static void fresh(LivingEntity e) {
        e.setHealth(e.getMaxHealth());
        e.setInvulnerableTime(0);
        e.damageCooldownTime = 0;
    }

    /**
     * Puts a probe back into a known state before each scenario: runtime state, inventory,
     * effects, position, motion, sneaking, three persistent keys and occult state are cleared,
     * then a Sun character of the given rank is saved with the ability bound to slot 0.
     */
    private static void ready(Probe p, int rank, String id, Vec3 at) {
        RevampRuntime.clear(p);
        p.getInventory().clearContent();
        p.removeAllEffects();
        p.snapTo(at.x, at.y, at.z, 0f, 0f);
        p.setOnGround(true);
        p.pvp = false;
        p.setShiftKeyDown(false);
        p.setDeltaMovement(Vec3.ZERO);
        p.getPersistentData().remove("lotm_bless_mode");
        p.getPersistentData().remove("lotm_halo_fixed");
        p.getPersistentData().remove("lotm_spell_silence_until");
        OccultService.save(p, new OccultState());
        CharacterState c = CharacterState.adminSequence("sun", rank);
        // An empty id skips binding; the guest probe is prepared this way so it holds a rank but
        // no ability.
        if (!id.isEmpty()) ck(c.bind(0, 0, id).allowed(), "bind " + id);
        PlayerService.save(p, c);
        // Zero base armor keeps incoming damage unreduced, so the measured differences match the
        // expected values.
        p.getAttribute(Attributes.ARMOR).setBaseValue(0d);
        fresh(p);
    }

    private static void cast(Probe p) {
        // Submits the same action record the network layer carries, so ability dispatch runs its
        // normal server path.
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
    }

    private static void aux(Probe p) {
        // The auxiliary action; the blessing scenario uses it to switch the shared key to
        // Influence.
        PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
    }

    private static void aim(Probe p, Vec3 at) {
        p.lookAt(EntityAnchorArgument.Anchor.EYES, at);
    }

    /**
     * Each step adds one to the world game time, then bumps tickCount and runs the ability runtime
     * for every listed probe; the level, the zombie and unlisted probes are not ticked here.
     */
    private static void ticks(ServerLevelData clock, int n, Probe... people) {
        for (int i = 0; i < n; i++) {
            clock.setGameTime(clock.getGameTime() + 1L);
            for (Probe p : people) { p.tickCount++; RevampRuntime.tick(p); }
        }
    }

    /**
     * SolarArts writes its state under a "solar" key of the given object; that sub-object is
     * returned, or null if nothing was written.
     */
    private static JsonObject snap(Probe p) {
        JsonObject o = new JsonObject();
        SolarArts.snapshot(p, o);
        return o.getAsJsonObject("solar");
    }

    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM was started with the lotm.smoke property set to true.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        checks = 0;
        ServerLevel l = server.overworld();
        ServerLevelData clock = (ServerLevelData) l.getLevelData();
        // Game time and difficulty are captured so the finally block can restore both.
        long before = clock.getGameTime();
        Difficulty difficulty = l.getDifficulty();
        // A fixed coordinate far from spawn at y 288 keeps the fixture box clear of ordinary
        // terrain.
        BlockPos base = new BlockPos(12800, 288, -12800);
        Vec3 at = Vec3.atBottomCenterOf(base);
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        Probe p = new Probe(l, "SolarProbe");
        Probe q = new Probe(l, "SolarGuest");
        // A copy of the blessing ledger taken before any scenario; finally replaces the ledger
        // contents with it, removing receipts the run created.
        SolarLedger ledger = SolarLedger.get(l);
        LinkedHashMap<UUID, SolarLedger.Blessing> receipts = new LinkedHashMap<>(ledger.blessings);
        try (SmokeLoadedArea area = new SmokeLoadedArea(l, base)) {
            server.setDifficulty(Difficulty.NORMAL, true);
            // Every position is usable during setup; the protection scenario later narrows this
            // hook and finally resets it.
            WorldService.setUsePermission((who, pos) -> true);
            // Covers x and z from -12 to 12 and y from -1 to 6, i.e. 25 by 25 by 8 = 5000 cells;
            // the lowest layer becomes stone floor and the rest air, and each original state is
            // stored first.
            for (BlockPos cell : BlockPos.betweenClosed(base.offset(-12, -1, -12), base.offset(12, 6, 12))) {
                // The iterator reuses one mutable position, so an immutable copy is needed as a
                // map key.
                BlockPos pos = cell.immutable();
                l.getChunkAt(pos);
                saved.put(pos, l.getBlockState(pos));
                // Flag 2 sends the change to clients without neighbour updates.
                l.setBlock(pos, pos.getY() < base.getY() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
            }
            // Probes are positioned before being added so they enter the level inside the prepared
            // box.
            p.snapTo(at.x, at.y, at.z, 0f, 0f);
            q.snapTo(at.x + 9, at.y, at.z + 9, 0f, 0f);
            l.addNewPlayer(p);
            l.addNewPlayer(q);
            area.ensureVisible();
            // The guest starts at rank 9 with nothing bound; p is prepared per scenario.
            ready(q, 9, "", q.position());

            Zombie z = EntityTypes.ZOMBIE.create(l, EntitySpawnReason.COMMAND);
            ck(z != null, "native undead");
            // Without AI the zombie stays wherever a scenario places it.
            z.setNoAi(true);
            z.getAttribute(Attributes.ARMOR).setBaseValue(0d);
            z.snapTo(at.x, at.y, at.z + 5, 0f, 0f);
            l.addFreshEntity(z);
            actors.add(z);
            area.ensureVisible();

            // For each module: acquired exactly at its own sequence, not at a sequence number one
            // greater, and never on another path.
            ck(SolarArts.ids().size() == 6, "six modules");
            for (String id : SolarArts.ids()) {
                RevampModules.Definition d = RevampModules.get(id);
                ck(RevampModules.acquired(CharacterState.adminSequence("sun", d.sequence()), id), "exact unlock " + id);
                ck(!RevampModules.acquired(CharacterState.adminSequence("sun", d.sequence() + 1), id), "no premature " + id);
                ck(!RevampModules.acquired(CharacterState.adminSequence("fool", 5), id), "path isolation " + id);
            }

            // V1 Purification: nothing to purify is free; moving and turning do not interrupt; same-effect immunity; native undead branch.
            ready(p, 7, "revamp_sol_purificacao", at); aim(p, at.add(6, 1, 0));
            // Baseline spirituality; the following near checks compare against it or subtract an
            // exact cost.
            double sp = PlayerService.state(p).spirituality();
            cast(p);
            // Casting with no influence to purify leaves spirituality unchanged and starts no
            // preparation.
            near(PlayerService.state(p).spirituality(), sp, "no influence unpaid");
            ck(!SolarArts.busy(p), "empty no preparation");
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 300, 0));
            // Casting while sneaking only previews: nothing starts and nothing is paid.
            p.setShiftKeyDown(true); cast(p); p.setShiftKeyDown(false);
            ck(!SolarArts.busy(p), "preview does not cast"); near(PlayerService.state(p).spirituality(), sp, "preview free");
            cast(p);
            ck(SolarArts.busy(p), "actual influence starts preparation");
            // Moves the caster 0.2 blocks and turns it 90 degrees mid-preparation; the 24 ticks
            // after it must still complete.
            p.snapTo(at.x + 0.2, at.y, at.z, 90f, 0f);
            ticks(clock, 24, p);
            ck(!p.hasEffect(MobEffects.POISON), "native poison removed after walking and turning");
            near(PlayerService.state(p).spirituality(), sp - 11.4, "purify exact SP");
            // Reapplying poison at the same amplifier 0 right after purification is blocked, while
            // amplifier 1 gets through.
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0));
            ck(!p.hasEffect(MobEffects.POISON), "three second same-effect immunity");
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 1));
            ck(p.hasEffect(MobEffects.POISON), "stronger influence bypasses shallow immunity");
            ready(p, 7, "revamp_sol_purificacao", at); aim(p, at.add(6, 1, 0));
            // Wither at amplifier 2 is refused before any preparation or payment; sp is retaken so
            // the next checks measure from here.
            p.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 2));
            sp = PlayerService.state(p).spirituality(); cast(p);
            ck(!SolarArts.busy(p), "too strong influence rejected"); near(PlayerService.state(p).spirituality(), sp, "too strong unpaid");
            p.removeAllEffects(); p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200, 0)); cast(p);
            // The blindness targeted by the cast is replaced by a new instance with a different
            // duration, so after 24 ticks it must remain and nothing is charged.
            p.removeEffect(MobEffects.BLINDNESS); p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 190, 0));
            ticks(clock, 24, p);
            ck(p.hasEffect(MobEffects.BLINDNESS), "replacement effect identity not silently purged");
            near(PlayerService.state(p).spirituality(), sp, "changed signature unpaid");
            // Against the zombie, purification must deal 8 damage after 24 ticks.
            ready(p, 7, "revamp_sol_purificacao", at); aim(p, z.getEyePosition()); fresh(z);
            double hp = z.getHealth(); cast(p); ticks(clock, 24, p);
            near(hp - z.getHealth(), 8, "native undead purification damage");

            ready(p, 7, "revamp_sol_purificacao", at);
            // The guest moves 3 blocks south with wither; aiming at it first fails because no
            // consent exists.
            q.snapTo(at.x, at.y, at.z + 3, 0f, 0f); q.addEffect(new MobEffectInstance(MobEffects.WITHER, 300, 0));
            area.ensureVisible(); aim(p, q.getEyePosition()); cast(p);
            ck(!SolarArts.busy(p), "player support needs consent");
            // Use the real native shift-use gesture accepted by MentalPowers.
            q.setShiftKeyDown(true);
            q.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            PlayerInteractEvent.EntityInteract consent = new PlayerInteractEvent.EntityInteract(q, InteractionHand.MAIN_HAND, p, p.position());
            NeoForge.EVENT_BUS.post(consent);
            q.setShiftKeyDown(false);
            ck(consent.isCanceled() && MentalPowers.consent(p, q), "existing native consent supports Sun");
            cast(p); ticks(clock, 24, p);
            ck(!q.hasEffect(MobEffects.WITHER), "actual ally purified without hostile prerequisite");
            // The guest is moved back out of the way so later aiming does not hit it.
            q.snapTo(at.x + 9, at.y, at.z + 9, 0f, 0f);

            // V2 Blessing: ritual clock, real physical reagent, eight authorities, real copied item, wrong carrier.
            ready(p, 7, "revamp_sol_bencao", at); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            p.getMainHandItem().setDamageValue(17); p.getInventory().setItem(9, new ItemStack(Items.GLOWSTONE_DUST, 3));
            sp = PlayerService.state(p).spirituality(); cast(p); ticks(clock, 60, p);
            near(PlayerService.state(p).spirituality(), sp - 11.4, "blessing exact SP");
            ck(SolarArts.charges(p, p.getMainHandItem()) == 8, "eight conserved impacts");
            ck(p.getMainHandItem().getDamageValue() == 17 && ArcaneGeometry.count(p, Items.GLOWSTONE_DUST) == 2, "no repair and physical reagent");
            ItemStack copy = p.getMainHandItem().copy();
            // The copy held by the guest shows 0 charges, so charges are tied to the owner, not
            // the item stack.
            q.setItemInHand(InteractionHand.MAIN_HAND, copy); ck(SolarArts.charges(q, copy) == 0, "wrong owner no charges while charged"); q.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            z.snapTo(at.x, at.y, at.z + 2, 0f, 0f); area.ensureVisible();
            // Each of the 8 hits of 2 deals 5; the copy's charge count tracks the original,
            // dropping to 7 after the first hit and 0 after the eighth.
            for (int i = 0; i < 8; i++) {
                fresh(z); hp = z.getHealth();
                z.hurtServer(l, l.damageSources().playerAttack(p), 2f);
                near(hp - z.getHealth(), 5, "sacred impact " + i);
                ck(SolarArts.charges(p, copy) == 7 - i, "copy shares authority " + i);
            }
            // With charges exhausted the ninth hit deals the plain 2.
            fresh(z); hp = z.getHealth(); z.hurtServer(l, l.damageSources().playerAttack(p), 2f);
            near(hp - z.getHealth(), 2, "ninth impact ordinary");
            // Writing and reading the ledger back keeps the same number of blessing entries.
            ck(SolarLedger.read(ledger.write()).blessings.size() == ledger.blessings.size(), "native ledger roundtrip");
            q.setItemInHand(InteractionHand.MAIN_HAND, copy); ck(SolarArts.charges(q, copy) == 0, "wrong owner no charges"); q.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

            // V3 Influence of Sun: repeated actual block destruction only observed block changes count.
            ready(p, 7, "revamp_sol_bencao", at); aux(p); // switch the shared key to Influence
            // A blessed pickaxe gets 16 charges instead of 8.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE)); p.getInventory().setItem(9, new ItemStack(Items.GLOWSTONE_DUST));
            cast(p); ticks(clock, 60, p); ck(SolarArts.charges(p, p.getMainHandItem()) == 16, "tool has sixteen actions");
            p.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 200, 0));
            BlockPos ore = base.east(2); l.setBlock(ore, Blocks.IRON_ORE.defaultBlockState(), 2);
            // The break event is posted and the ore is then removed by hand, so one tick later a
            // charge is spent and mining fatigue drops from 200 to 180 ticks.
            NeoForge.EVENT_BUS.post(new BreakBlockEvent(l, ore, l.getBlockState(ore), p));
            l.setBlock(ore, Blocks.AIR.defaultBlockState(), 2); ticks(clock, 1, p);
            ck(SolarArts.charges(p, p.getMainHandItem()) == 15, "actual break consumes one action");
            ck(p.getEffect(MobEffects.MINING_FATIGUE).getDuration() == 180, "native fatigue duration reduced one second");
            // A second event at the same position, now air, must not spend another charge.
            NeoForge.EVENT_BUS.post(new BreakBlockEvent(l, ore, l.getBlockState(ore), p));
            ticks(clock, 1, p); ck(SolarArts.charges(p, p.getMainHandItem()) == 15, "unchanged block no action charge");

            // V4 shared Column: visible telegraph, native damage, roof blocking, PvP ceiling, exact upgrade/cooldown share.
            ready(p, 7, "revamp_sol_julgamento", at); z.snapTo(at.x, at.y, at.z + 5, 0f, 0f); fresh(z); area.ensureVisible();
            BlockPos mark = base.south(5).below();
            aim(p, Vec3.atBottomCenterOf(mark.above()).add(0, -0.005, 0));
            sp = PlayerService.state(p).spirituality(); cast(p);
            // During the first 17 ticks only the telegraph exists; the 18th tick resolves it for
            // 10 damage at a cost of 15.2.
            ck(SolarArts.busy(p), "column telegraph exists"); ticks(clock, 17, p); near(z.getHealth(), z.getMaxHealth(), "no damage before warning resolves");
            ticks(clock, 1, p); near(z.getMaxHealth() - z.getHealth(), 10, "native column damage"); near(PlayerService.state(p).spirituality(), sp - 15.2, "column exact cost");
            ck(z.hasEffect(MobEffects.GLOWING), "finite revelation");
            ready(p, 7, "revamp_sol_julgamento", at);
            // Stone two blocks above base is placed over the mark and the zombie raised above it;
            // the column must neither hit it nor remove the stone.
            BlockPos ceiling = base.south(5).above(2); l.setBlock(ceiling, Blocks.STONE.defaultBlockState(), 2);
            z.snapTo(at.x, at.y + 3, at.z + 5, 0f, 0f); fresh(z); area.ensureVisible();
            aim(p, Vec3.atBottomCenterOf(mark.above()).add(0, -0.005, 0));
            cast(p); ticks(clock, 18, p); near(z.getHealth(), z.getMaxHealth(), "roof between mark and body blocks column");
            ck(l.getBlockState(ceiling).is(Blocks.STONE), "column never destroys cover"); l.setBlock(ceiling, Blocks.AIR.defaultBlockState(), 2);
            z.snapTo(at.x, at.y, at.z + 5, 0f, 0f);

            // A rank 7 caster against a rank 5 player: damage is capped at 6 and no glowing is
            // applied.
            ready(p, 7, "revamp_sol_julgamento", at); ready(q, 5, "", at.add(1, 0, 5)); p.pvp = true; q.pvp = true; area.ensureVisible();
            aim(p, Vec3.atBottomCenterOf(mark.above()).add(0, -0.005, 0)); cast(p); ticks(clock, 18, p);
            near(q.getMaxHealth() - q.getHealth(), 6, "native PvP column ceiling is six HP");
            ck(!q.hasEffect(MobEffects.GLOWING), "greater player authority resists lower-rank revelation");
            q.snapTo(at.x + 9, at.y, at.z + 9, 0f, 0f);

            // The rank 5 upgrade on the same mark: 24 ticks, 14 damage, 41.6 cost, a 60-tick band,
            // and 440 cooldown ticks read under the old column id.
            ready(p, 5, "revamp_sol_santidade", at); fresh(z); aim(p, Vec3.atBottomCenterOf(mark.above()).add(0, -0.005, 0));
            sp = PlayerService.state(p).spirituality(); cast(p); ticks(clock, 24, p);
            near(z.getMaxHealth() - z.getHealth(), 14, "upgraded native column damage"); near(PlayerService.state(p).spirituality(), sp - 41.6, "sanctity exact cost");
            ck(snap(p).get("bandTicks").getAsInt() == 60, "contestable finite band");
            ck(PlayerService.state(p).cooldownRemaining("revamp_sol_julgamento", clock.getGameTime()) == 440, "same slot shares cooldown");
            ready(q, 5, "", at.add(1, 0, 7)); p.pvp = true;
            // The guest is switched to a rank 5 door-path character; its first entry through the
            // band is contested and the second is not.
            PlayerService.save(q, CharacterState.adminSequence("door", 5)); area.ensureVisible();
            ck(SolarArts.contestsEntry(q, z), "actual band contests one same-rank hostile spiritual entry");
            ck(!SolarArts.contestsEntry(q, z), "band is contestable rather than an absolute prison");
            q.snapTo(at.x + 9, at.y, at.z + 9, 0f, 0f);

            // V4 advancement updates the same control-bar object and does not grant a duplicate cooldown.
            CharacterState upgrade = CharacterState.adminSequence("sun", 6);
            ck(upgrade.bind(0, 0, "revamp_sol_julgamento").allowed(), "old column bound before upgrade");
            upgrade.extendCooldown("revamp_sol_julgamento", clock.getGameTime() + 200);
            ck(upgrade.ingestRisky("sun_5").allowed(), "actual advancement");
            ck(upgrade.bindings().getFirst().equals("revamp_sol_santidade"), "slot evolves in place");
            ck(!upgrade.availableAbilityIds().contains("revamp_sol_julgamento"), "no duplicate column in menu");
            ck(upgrade.cooldownRemaining("revamp_sol_santidade", clock.getGameTime()) == 200, "advancement cannot refresh column");
            ck(CharacterState.fromJson(upgrade.toJson()).cooldownRemaining("revamp_sol_santidade", clock.getGameTime()) == 200, "shared cooldown survives reload");

            // V5 Invalidate: observed actual layer, exact cost, four-second countermeasure.
            ready(p, 6, "revamp_sol_invalidar", at); z.removeAllEffects(); aim(p, z.getEyePosition());
            sp = PlayerService.state(p).spirituality(); cast(p);
            ck(!SolarArts.busy(p), "no invented manifestation"); near(PlayerService.state(p).spirituality(), sp, "empty invalidation unpaid");
            // Strength 1 is refused until the caster has aimed for 16 ticks; then the cast starts
            // and, 16 ticks later, cuts it to 0 for a cost of 20.
            z.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 300, 1)); cast(p);
            ck(!SolarArts.busy(p), "must observe sixteen ticks"); ticks(clock, 16, p); cast(p); ck(SolarArts.busy(p), "observed actual effect accepted");
            ticks(clock, 16, p); ck(z.getEffect(MobEffects.STRENGTH).getAmplifier() == 0, "one actual layer weakened");
            near(PlayerService.state(p).spirituality(), sp - 20, "invalidation exact SP");
            // After 80 ticks one countermeasure tick restores amplifier 1 and ends the lease.
            ck(SolarCountermeasures.active(z), "four-second lease persisted on victim"); ticks(clock, 80, p);
            SolarCountermeasures.tick(z); ck(z.getEffect(MobEffects.STRENGTH).getAmplifier() == 1 && !SolarCountermeasures.active(z), "unspent layer restores once after four seconds");

            // Against a rank 5 player with strength, the rank 6 caster is refused and pays nothing
            // even after 16 ticks of aiming.
            ready(p, 6, "revamp_sol_invalidar", at); ready(q, 5, "", at.add(0, 0, 3)); p.pvp = true; area.ensureVisible();
            aim(p, q.getEyePosition()); q.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 300, 0));
            sp = PlayerService.state(p).spirituality(); ticks(clock, 16, p); cast(p);
            ck(!SolarArts.busy(p), "stronger player authority resists invalidation"); near(PlayerService.state(p).spirituality(), sp, "superior target unpaid");
            q.snapTo(at.x + 9, at.y, at.z + 9, 0f, 0f);

            // V6 Halo: visible sustaining cost, purge, magic damage reduction, real spiritual wound only, free exit.
            ready(p, 5, "revamp_sol_halo", at); aim(p, at.add(6, 1, 0)); sp = PlayerService.state(p).spirituality();
            // Opening costs 25.6; one second later the total is 28.8, an upkeep of 3.2 per second.
            cast(p); ck(snap(p).get("halo").getAsBoolean(), "visible aura state opens"); near(PlayerService.state(p).spirituality(), sp - 25.6, "halo setup exact SP");
            ticks(clock, 20, p); near(PlayerService.state(p).spirituality(), sp - 28.8, "real per-second upkeep");
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 0)); ticks(clock, 20, p);
            ck(!p.hasEffect(MobEffects.DARKNESS), "halo purges actual influence");
            // Magic damage of 3 is recorded, then casting again starts a 60-tick liturgy that
            // restores exactly 3, ends the halo and starts a 560-tick cooldown.
            fresh(p); p.hurtServer(l, l.damageSources().magic(), 3f); hp = p.getHealth();
            cast(p); ck(SolarArts.busy(p), "liturgy channels rather than instant generic heal"); ticks(clock, 60, p);
            near(p.getHealth(), hp + 3, "only recorded spiritual injury stabilized");
            ck(!snap(p).get("halo").getAsBoolean(), "liturgy ends halo"); ck(PlayerService.state(p).cooldownRemaining("revamp_sol_halo", clock.getGameTime()) == 560, "recovery starts on ending");

            ready(p, 5, "revamp_sol_halo", at); cast(p); fresh(p); double spiritualBefore = p.getHealth();
            // A 4-point indirect magic hit lands as 3.4 while the halo is up, a 15 percent
            // reduction.
            p.hurtServer(l, l.damageSources().indirectMagic(z, z), 4f); near(spiritualBefore - p.getHealth(), 3.4, "halo weakens actual vulnerable magical attack by fifteen percent");
            // A 3-point mob attack is physical, so the liturgy afterwards must leave health
            // unchanged.
            ready(p, 5, "revamp_sol_halo", at); cast(p); fresh(p); p.hurtServer(l, l.damageSources().mobAttack(z), 3f); hp = p.getHealth();
            cast(p); ticks(clock, 60, p); near(p.getHealth(), hp, "liturgy cannot heal physical wound");
            // A sneaking cast while the halo is open closes it.
            ready(p, 5, "revamp_sol_halo", at); cast(p); p.setShiftKeyDown(true); cast(p); p.setShiftKeyDown(false);
            ck(!snap(p).get("halo").getAsBoolean(), "free explicit exit");

            // A protected caster is denied without paying; a forged ledger charge count is rejected.
            ready(p, 7, "revamp_sol_purificacao", at); aim(p, at.add(6, 1, 0));
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200, 0));
            // The hook denies only p, so the purification must neither start nor charge.
            WorldService.setUsePermission((who, pos) -> who != p); sp = PlayerService.state(p).spirituality(); cast(p);
            near(PlayerService.state(p).spirituality(), sp, "protected caster unpaid"); ck(!SolarArts.busy(p), "protected casting denied");
            WorldService.setUsePermission((who, pos) -> true);
            // Raises the charges of the first stored blessing to 999; reading it back must throw,
            // and the check is skipped when the ledger holds no blessings.
            JsonObject badLedger = JsonParser.parseString(ledger.write()).getAsJsonObject();
            if (!badLedger.getAsJsonObject("blessings").isEmpty()) {
                Map.Entry<String, JsonElement> entry = badLedger.getAsJsonObject("blessings").entrySet().iterator().next();
                entry.getValue().getAsJsonObject().addProperty("charges", 999);
                boolean rejected = false;
                try { SolarLedger.read(badLedger.toString()); } catch (IllegalArgumentException expected) { rejected = true; }
                ck(rejected, "forged finite charge count rejected");
            }
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS"); report.addProperty("checks", checks); report.addProperty("modulesExercised", 6);
            report.addProperty("actualNativeEffectsAndDamage", true); report.addProperty("finitePhysicalEquipmentAndCopiedReceipts", true);
            report.addProperty("sharedColumnUpgradeAndFourSecondCountermeasure", true); report.addProperty("trackedSpiritualInjuryOnly", true);
            report.addProperty("clientOpened", false);
            // The report path is relative to the process working directory; its parent folders are
            // created first.
            Path out = Path.of("build-reports/0460/solar-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // Cleanup runs after success or failure: the permission hook is reset, probes lose
            // runtime state and are removed, actors are discarded.
            WorldService.setUsePermission((who, pos) -> true);
            for (Probe who : List.of(p, q)) { RevampRuntime.clear(who); l.removePlayerImmediately(who, Entity.RemovalReason.DISCARDED); }
            for (Entity e : actors) e.discard();
            // Original block states are written back in the order they were saved.
            for (Map.Entry<BlockPos, BlockState> e : saved.entrySet()) l.setBlock(e.getKey(), e.getValue(), 2);
            // The ledger is rebuilt from the snapshot and marked dirty so the restored contents
            // are saved.
            ledger.blessings.clear(); ledger.blessings.putAll(receipts); ledger.setDirty();
            clock.setGameTime(before); server.setDifficulty(difficulty, true);
        }
    }

    /**
     * Only static members exist, so instances are prevented.
     */
    private SolarSmoke() {}
}
