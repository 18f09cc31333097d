/*
 * Runs a smoke test against a live server for the abyss bloodline field art, using two fake
 * players with fixed UUIDs. One UUID yields the shadow branch (speed and invisibility pulses). The
 * other yields the lure branch (a temporary armor stand that draws attackers away from its owner).
 * run drives everything inside one SeaFixture, using actor to spawn probes, ready to reset them
 * and bind the art, cast to fire it and ticks to advance the fixture clock and the probe together.
 * Both branches are checked for cost, cooldown, duration, survival of the lineage across a rebuild
 * from serialized character JSON, and cleanup. The lure branch also gets loot, equipment,
 * blocked-geometry and protection-hook checks.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Native identity-selected bloodline probe with two distinct concrete manifestations. */
public final class AbyssBloodlineSmoke {
    /**
     * Module id shared by the FieldArts activity checks, the RevampModules cost lookup and the
     * cooldown queries in run.
     */
    private static final String ID = "revamp_abyss_linhagem";
    // The lineage follows the parity of UUID.hashCode.
    private static final UUID SHADOW = UUID.fromString("07960000-0000-0000-0000-000000000002");
    /**
     * Has odd hashCode parity while SHADOW has even parity; run checks both before anything else,
     * so a changed UUID is caught before any branch is tested.
     */
    private static final UUID LURE = UUID.fromString("07960000-0000-0000-0000-000000000003");

    /**
     * Fake player with a fixed profile name, made vulnerable and put in survival so effects,
     * attacks and armor-stand interactions follow normal survival rules; its connection is marked
     * client-loaded in the constructor.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level, UUID id) {
            super(level, new GameProfile(id, "BloodlineProbe"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }
    }

    /**
     * Spawns a probe at the fixture origin facing yaw 0 and registers it in f.actors with the
     * fixture's other spawned entities; callers still need ready, or an explicit state save,
     * before casting.
     */
    private static Probe actor(SeaFixture f, UUID uuid) {
        Probe p = new Probe(f.l, uuid);
        p.snapTo(f.at.x, f.at.y, f.at.z, 0, 0);
        p.setOnGround(true);
        f.l.addNewPlayer(p);
        f.actors.add(p);
        f.area.ensureVisible();
        return p;
    }

    /**
     * Resets a probe to a known start: runtime arts are cleared before effects and inventory so
     * nothing reapplies them, then occult state is emptied and a fresh Sequence 5 abyss state with
     * the art in slot (0,0) is checked as allowed and saved. Because the whole character state is
     * replaced, any earlier cooldown stored in it is dropped.
     */
    private static void ready(SeaFixture f, Probe p) {
        RevampRuntime.clear(p);
        p.removeAllEffects();
        p.getInventory().clearContent();
        p.setShiftKeyDown(false);
        p.setOnGround(true);
        p.snapTo(f.at.x, f.at.y, f.at.z, 0, 0);
        // Reset occult state so each branch starts clean.
        OccultService.save(p, new OccultState());
        CharacterState state = CharacterState.adminSequence("abyss", 5);
        f.ck(state.bind(0, 0, "revamp_abyss_linhagem").allowed(), "native bloodline binding at Sequence 5");
        PlayerService.save(p, state);
        f.fresh(p);
    }

    /**
     * Sends the same "cast" action a client would, so activation goes through PlayerService rather
     * than calling the art directly.
     */
    private static void cast(Probe p) {
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
    }

    private static double sp(Probe p) { return PlayerService.state(p).spirituality(); }

    /**
     * Each step advances the fixture clock before ticking the player, so the runtime and effect
     * code see the new game time; counts in run are cumulative against this one-tick step.
     */
    private static void ticks(SeaFixture f, Probe p, int count) {
        for (int i = 0; i < count; i++) {
            // Advance the server clock by one tick per simulated tick.
            f.clock.setGameTime(f.clock.getGameTime() + 1L);
            p.commonTick();
            p.baseTick();
            RevampRuntime.tick(p);
            // Flush entity data as the server does before synchronization.
            p.updateDataBeforeSync();
        }
    }

    /**
     * Matches only live stands tagged as temporary field bodies with a pumpkin head within 8
     * blocks of the probe. The untagged control stand from normalStandLootControl is excluded by
     * the tag and by its 10-block offset.
     */
    private static List<ArmorStand> decoys(SeaFixture f, Probe p) {
        f.area.ensureVisible();
        return f.l.getEntitiesOfClass(ArmorStand.class, p.getBoundingBox().inflate(8.0), e ->
                e.isAlive()
                && e.getPersistentData().getBooleanOr("lotm_field_temporary", false)
                && e.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN));
    }

    /**
     * Collects every item entity within 3 blocks of the stand, and also adds them to f.actors so
     * stray drops are tracked with the fixture's other entities.
     */
    private static List<ItemEntity> visibleDrops(SeaFixture f, ArmorStand stand) {
        f.area.ensureVisible();
        List<ItemEntity> drops = f.l.getEntitiesOfClass(
                ItemEntity.class, stand.getBoundingBox().inflate(3.0));
        // Track the drops so the fixture cleans them up.
        f.actors.addAll(drops);
        return drops;
    }

    /**
     * Positive control: an ordinary, untagged armor stand must behave normally, so the lure's
     * blocked interactions and empty loot later are real differences, not a broken test setup. It
     * is placed 10 blocks east so it is outside the 8-block decoy search.
     */
    private static void normalStandLootControl(SeaFixture f, Probe p) {
        ArmorStand normal = EntityTypes.ARMOR_STAND.create(f.l, EntitySpawnReason.COMMAND);
        f.ck(normal != null, "native ordinary armor-stand loot control exists");
        normal.snapTo(f.at.add(10.0, 0.0, 0.0));
        normal.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
        f.ck(f.l.addFreshEntity(normal), "ordinary control body enters the native world");
        f.actors.add(normal);
        f.area.ensureVisible();
        f.ck(p.getMainHandItem().isEmpty(), "control starts with an empty main hand");
        // With an empty hand, the first right-click takes the worn pumpkin into the probe's hand.
        normal.interact(p, InteractionHand.MAIN_HAND, new Vec3(0.0, 1.8, 0.0));
        f.ck(
                p.getMainHandItem().is(Items.CARVED_PUMPKIN)
                && normal.getItemBySlot(EquipmentSlot.HEAD).isEmpty(),
                "ordinary right-click still removes normal stand equipment");
        // The second right-click, now holding the pumpkin, puts it back on the stand, leaving the
        // hand empty again.
        normal.interact(p, InteractionHand.MAIN_HAND, new Vec3(0.0, 1.8, 0.0));
        f.ck(
                p.getMainHandItem().isEmpty()
                && normal.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN),
                "ordinary right-click still equips normal stands");
        // Two hits are needed because a player's first hit on an armor stand does not break it.
        normal.hurtServer(f.l, f.l.damageSources().playerAttack(p), 100.0F);
        normal.hurtServer(f.l, f.l.damageSources().playerAttack(p), 100.0F);
        f.ck(!normal.isAlive(), "ordinary control breaks from native survival attacks");
        List<ItemEntity> drops = visibleDrops(f, normal);
        // Exactly one armor-stand item and one pumpkin must drop; counts are summed over stacks so
        // split stacks still total correctly.
        f.ck(drops.stream().filter(e -> e.getItem().is(Items.ARMOR_STAND))
                .mapToInt(e -> e.getItem().getCount()).sum() == 1,
                "positive control observes the ordinary armor-stand drop");
        f.ck(drops.stream().filter(e -> e.getItem().is(Items.CARVED_PUMPKIN))
                .mapToInt(e -> e.getItem().getCount()).sum() == 1,
                "positive control observes the ordinary worn pumpkin drop");
        // Remove the drops created by the control.
        drops.forEach(Entity::discard);
    }

    /**
     * Checks that the lure refuses both harvesting and swapping: each interaction must return FAIL
     * and leave the hand and the stand's pumpkin unchanged. The main hand is emptied at the end so
     * later steps start empty-handed.
     */
    private static void temporaryEquipmentControl(SeaFixture f, Probe p, ArmorStand stand) {
        f.ck(p.getMainHandItem().isEmpty(), "temporary equipment probe starts empty-handed");
        InteractionResult result = stand.interact(p, InteractionHand.MAIN_HAND, new Vec3(0.0, 1.8, 0.0));
        f.ck(result == InteractionResult.FAIL
                && p.getMainHandItem().isEmpty()
                && stand.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN),
                "temporary lure cannot be harvested by right-click");
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_HELMET));
        result = stand.interact(p, InteractionHand.MAIN_HAND, new Vec3(0.0, 1.8, 0.0));
        f.ck(result == InteractionResult.FAIL
                && p.getMainHandItem().is(Items.IRON_HELMET)
                && stand.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN),
                "temporary lure rejects equipment swaps without consuming the offered item");
        p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }

    /**
     * Simulates a relog: the old probe is cleared and removed, then a new one with the same UUID
     * is spawned and loaded from the saved JSON. Occult state is reset, but the character state,
     * including its cooldowns, comes only from the JSON. The old probe stays in run's probes list,
     * so the finally block still clears it.
     */
    private static Probe reconstruct(SeaFixture f, Probe old, String state) {
        UUID id = old.getUUID();
        RevampRuntime.clear(old);
        f.l.removePlayerImmediately(old, Entity.RemovalReason.DISCARDED);
        Probe again = actor(f, id);
        OccultService.save(again, new OccultState());
        PlayerService.save(again, CharacterState.fromJson(state));
        f.fresh(again);
        f.ck(again.getUUID().equals(id)
                && PlayerService.state(again).bindings().getFirst()
                .equals("revamp_abyss_linhagem"), "same profile and actual character serialization preserve bloodline hotbar");
        return again;
    }

    /**
     * Returns the fixture's check count; the finally block restores the permissive use hook and
     * clears every probe ever added, including replaced ones, even if a check throws.
     */
    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 29440)) {
            ArrayList<Probe> probes = new ArrayList<>();
            try {
                // floorMod keeps the parity at 0 or 1 even for a negative hashCode, where % would
                // give -1.
                f.ck(Math.floorMod(SHADOW.hashCode(), 2) == 0
                        && Math.floorMod(LURE.hashCode(), 2) == 1,
                        "deterministic native profiles cover opposite lineages");
                // A higher Sequence number ranks lower, so Sequence 6 must be refused the binding
                // that ready performs at 5.
                f.ck(!CharacterState.adminSequence("abyss", 6)
                        .bind(0, 0, ID).allowed(),
                        "higher numeric Sequence cannot use the S5 manifestation");
                Probe shadow = actor(f, SHADOW);
                probes.add(shadow);
                ready(f, shadow);
                // Align the clock to one tick past a 20-tick boundary.
                f.clock.setGameTime(((f.clock.getGameTime() / 20) + 1) * 20 + 1);
                double before = sp(shadow);
                cast(shadow);
                f.ck(FieldArts.active(shadow, ID), "shadow branch begins through actual hotbar");
                f.near(before - sp(shadow), RevampModules.get(ID).cost(),
                        "shadow branch pays exact declared cost");
                f.ck(!shadow.hasEffect(MobEffects.SPEED)
                        && !shadow.hasEffect(MobEffects.INVISIBILITY),
                        "shadow effects begin on their native pulse");
                // This baseline stays in place through the whole active window and is checked
                // again after expiry, so it covers both the repeat cast and any upkeep.
                before = sp(shadow);
                cast(shadow);
                f.near(sp(shadow), before, "repeat during cooldown cannot charge or stack");
                ticks(f, shadow, 19);
                f.ck(shadow.hasEffect(MobEffects.SPEED)
                        && shadow.getEffect(MobEffects.SPEED).getAmplifier() == 1,
                        "native shadow speed II applied");
                f.ck(shadow.hasEffect(MobEffects.INVISIBILITY), "native shadow concealment effect applied");
                f.ck(shadow.getEffect(MobEffects.INVISIBILITY).getDuration() == 25
                        && shadow.getEffect(MobEffects.SPEED).getDuration() == 25,
                        "new native pulse owns the declared 25-tick effects");
                // One more tick must both sync the invisible flag and drop both effects from 25 to
                // 24.
                ticks(f, shadow, 1);
                f.ck(shadow.isInvisible(), "native metadata synchronization reconciles the invisibility flag");
                f.ck(shadow.getEffect(MobEffects.INVISIBILITY).getDuration() == 24
                        && shadow.getEffect(MobEffects.SPEED).getDuration() == 24,
                        "native effect instances decrement exactly once per simulated tick");
                f.ck(decoys(f, shadow).isEmpty(), "shadow lineage never creates the alternate lure");
                // Ticks since the cast so far: 19 + 1 + 79 = 99, so the art must still be active;
                // the next tick is the hundredth and must end it.
                ticks(f, shadow, 79);
                f.ck(FieldArts.active(shadow, ID), "shadow lease remains active through tick 99");
                ticks(f, shadow, 1);
                f.ck(!FieldArts.active(shadow, ID), "shadow lease ends at its bounded hundredth tick");
                // 26 ticks outlast a final 25-tick pulse by one, leaving a tick for the sync step
                // to clear the invisible flag.
                ticks(f, shadow, 26);
                f.ck(!shadow.hasEffect(MobEffects.SPEED)
                        && !shadow.hasEffect(MobEffects.INVISIBILITY) && !shadow.isInvisible(),
                        "native effect ticking and synchronization remove the final bounded pulse and concealment");
                f.near(sp(shadow), before, "pulse duration does not charge undeclared extra upkeep");
                String saved = PlayerService.state(shadow).toJson();
                // Remaining cooldown is read against the current clock before the rebuild, so it
                // can be waited out exactly afterwards.
                long cooldown = PlayerService.state(shadow).cooldownRemaining(ID, f.clock.getGameTime());
                f.ck(cooldown > 0, "manifestation retains its real cooldown after effect expiry");
                shadow = reconstruct(f, shadow, saved);
                probes.add(shadow);
                f.ck(Math.floorMod(shadow.getUUID().hashCode(), 2) == 0,
                        "shadow lineage persists after actor reconstruction");
                before = sp(shadow);
                cast(shadow);
                f.ck(!FieldArts.active(shadow, ID), "serialized cooldown blocks immediate relog recast");
                f.near(sp(shadow), before, "relog rejection is free");
                // Waiting one tick past the saved cooldown makes the cast legal; the following 20
                // ticks span a full pulse period, so invisibility must be present if shadow was
                // kept.
                ticks(f, shadow, (int) cooldown + 1);
                cast(shadow);
                ticks(f, shadow, 20);
                f.ck(shadow.hasEffect(MobEffects.INVISIBILITY) && decoys(f, shadow).isEmpty(),
                        "same identity reproduces shadow rather than rerolling lineage");
                // Ending the shadow art and its effects keeps it from acting while the lure branch
                // runs.
                RevampRuntime.clear(shadow);
                shadow.removeAllEffects();

                // Move the shadow actor away before testing the lure branch.
                shadow.snapTo(f.at.x - 12.0, f.at.y, f.at.z - 12.0, 0, 0);
                Probe lure = actor(f, LURE);
                probes.add(lure);
                ready(f, lure);
                // attacker targets the lure probe and unrelated targets the fixture player, so the
                // test can show that only attacks on the owner are redirected.
                Zombie attacker = f.zombie(0.0, 4.0);
                Zombie unrelated = f.zombie(4.0, 4.0);
                attacker.setTarget(lure);
                unrelated.setTarget(f.p);
                f.area.ensureVisible();
                before = sp(lure);
                cast(lure);
                List<ArmorStand> stands = decoys(f, lure);
                f.ck(stands.size() == 1 && FieldArts.active(lure, ID),
                        "lure lineage creates exactly one physical actor");
                ArmorStand stand = stands.getFirst();
                f.actors.add(stand);
                f.near(before - sp(lure), RevampModules.get(ID).cost(), "lure pays exact declared cost");
                f.ck(stand.getId() >= 0 && f.l.getEntity(stand.getUUID()) == stand,
                        "lure has a real assigned server identity");
                // The probe faces yaw 0, so the stand is expected exactly 2.0 blocks along that
                // facing.
                f.near(stand.position().distanceTo(lure.position()), 2.0,
                        "lure is physically placed two blocks ahead");
                f.ck(stand.getPersistentData().getBooleanOr("lotm_field_no_loot", false),
                        "lure owns no-loot protection");
                f.ck(attacker.getTarget() == stand && unrelated.getTarget() == f.p,
                        "only existing attacks against the owner redirect");
                f.ck(!lure.hasEffect(MobEffects.SPEED) && !lure.hasEffect(MobEffects.INVISIBILITY),
                        "lure branch does not grant shadow branch effects");
                before = sp(lure);
                cast(lure);
                f.ck(decoys(f, lure).size() == 1, "repeat cannot duplicate lure");
                f.near(sp(lure), before, "repeat cannot spend again");
                // 119 ticks keep the stand alive; the 120th removes it and hands the attacker back
                // to the lure probe.
                ticks(f, lure, 119);
                f.ck(stand.isAlive() && attacker.getTarget() == stand,
                        "lure lasts for its stated finite window");
                ticks(f, lure, 1);
                f.ck(stand.isRemoved() && !FieldArts.active(lure, ID)
                        && attacker.getTarget() == lure, "expiry removes body and restores prior valid target");
                f.ck(unrelated.getTarget() == f.p, "cleanup preserves unrelated combat");

                saved = PlayerService.state(lure).toJson();
                lure = reconstruct(f, lure, saved);
                probes.add(lure);
                f.ck(Math.floorMod(lure.getUUID().hashCode(), 2) == 1,
                        "lure lineage survives actor reconstruction");
                // Waits one tick past the cooldown restored from JSON; the attacker is then
                // re-aimed at the probe so the new lure has something to redirect.
                ticks(f, lure, (int) PlayerService.state(lure).cooldownRemaining(ID, f.clock.getGameTime()) + 1);
                attacker.setTarget(lure);
                before = sp(lure);
                cast(lure);
                stands = decoys(f, lure);
                f.ck(stands.size() == 1 && !lure.hasEffect(MobEffects.INVISIBILITY),
                        "same UUID recreates the same lure lineage");
                stand = stands.getFirst();
                f.actors.add(stand);
                f.near(before - sp(lure), RevampModules.get(ID).cost(),
                        "recreated lure still pays one fee");
                // Runs the ordinary-stand control while the new lure is alive, then checks the
                // lure itself, so both are seen under the same conditions.
                normalStandLootControl(f, lure);
                temporaryEquipmentControl(f, lure, stand);
                // Broken-by-native-attack cleanup must release the previously redirected target.
                stand.hurtServer(f.l, f.l.damageSources().playerAttack(lure), 100.0F);
                stand.hurtServer(f.l, f.l.damageSources().playerAttack(lure), 100.0F);
                f.ck(!stand.isAlive(), "lure can be destroyed by native physical attacks");
                // A tick lets the runtime notice the destroyed body and release the redirected
                // attacker.
                ticks(f, lure, 1);
                f.ck(!FieldArts.active(lure, ID) && attacker.getTarget() == lure,
                        "destroyed lure promptly releases redirected aggression");
                f.ck(visibleDrops(f, stand).isEmpty(),
                        "destroying a temporary lure creates no equipment or armor-stand loot");
                // Replaces the character state so the geometry and protection casts below start
                // from a fresh Sequence 5 state.
                ready(f, lure);

                // Invalid standing geometry is a free, atomic activation rejection.
                BlockPos block = f.base.south(2);
                // Stone fills both blocks two south of the base, where a yaw-0 probe's lure would
                // stand; flag 2 sends the change to clients without neighbor updates.
                f.l.setBlock(block, Blocks.STONE.defaultBlockState(), 2);
                f.l.setBlock(block.above(), Blocks.STONE.defaultBlockState(), 2);
                before = sp(lure);
                cast(lure);
                f.ck(decoys(f, lure).isEmpty() && !FieldArts.active(lure, ID),
                        "occupied destination cannot create an embedded lure");
                f.near(sp(lure), before, "invalid lure geometry costs nothing");
                // The blocks are cleared again so the protection check that follows fails only
                // because of the hook.
                f.l.setBlock(block, Blocks.AIR.defaultBlockState(), 2);
                f.l.setBlock(block.above(), Blocks.AIR.defaultBlockState(), 2);

                // Real protection hook denies the physical side effect before any cost.
                WorldService.setUsePermission((who, at) -> false);
                before = sp(lure);
                cast(lure);
                f.near(sp(lure), before, "protected activation is free");
                f.ck(decoys(f, lure).isEmpty(), "protected activation creates no body");
                // Restored right away so later checks run with normal permissions; finally repeats
                // this if anything throws first.
                WorldService.setUsePermission((who, at) -> true);
                f.ck(PlayerService.state(lure).actingPercent() == 0,
                        "manifestation does not fabricate acting receipts");
                f.report("abyss-bloodline", 1);
                return f.checks;
            } finally {
                WorldService.setUsePermission((who, at) -> true);
                for (Probe p : probes) RevampRuntime.clear(p);
            }
        }
    }

    /**
     * Holds only static test logic, so it is never instantiated.
     */
    private AbyssBloodlineSmoke() {}
}
