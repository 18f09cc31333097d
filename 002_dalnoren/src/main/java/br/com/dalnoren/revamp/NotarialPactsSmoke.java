/*
 * Drives the pact system on a live server through a fixed run of scenarios and asserts exact
 * spirituality, reserve, sanity, item and status figures after each one. Three vulnerable survival
 * players stand on a temporary stone floor: an owner holding sun sequence 6 and the pact power, a
 * door-8 partner, and an intruder with no part in any pact. Time moves only through advance, which
 * raises the level's game time and ticks the pact system once per step. Every scenario calls ready
 * first, because earlier cases leave reserves, runtime state and positions behind. A finally block
 * restores blocks, clock, permission hook and players whether the run passes or throws.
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
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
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
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Adversarial server proof for the signed-covenant notary slice. */
public final class NotarialPactsSmoke {
    /**
     * Running count of assertions made, reset at the start of run and both written to the report
     * and returned.
     */
    private static int checks;

    /**
     * Counts the assertion before testing it, so a failure is still counted, then throws with the
     * reason so run stops at the first broken expectation.
     */
    private static void check(boolean ok, String why) {
        ++checks;
        if (!ok) throw new IllegalStateException("notarial_fixture: " + why);
    }

    /**
     * Server-side player with a random UUID, made vulnerable and put in survival so damage and
     * breach penalties land. It is marked client-loaded, and canHarmPlayer always returns true so
     * player-on-player damage is not filtered out.
     */
    private static class Probe extends FakePlayer {
        Probe(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }

        @Override
        public boolean canHarmPlayer(Player player) {
            return true;
        }
    }

    /**
     * Steps game time one tick at a time and calls RevampPacts.tickServer after each step, so pact
     * deadlines and progress see every tick. Twenty steps count as one second in the timings
     * below.
     */
    private static void advance(MinecraftServer server, ServerLevelData clock, int ticks)
            throws Exception {
        for (int n = 0; n < ticks; ++n) {
            clock.setGameTime(clock.getGameTime() + 1L);
            RevampPacts.tickServer(server);
        }
    }

    /**
     * Puts both signatories into a known baseline: runtime and occult state cleared, partner 4
     * blocks east, empty inventories, full health and no damage cooldown. The owner gets sun
     * sequence 6 with the pact power in slot 0, and the clause's ordinal is stored as oathMode in
     * a copy of the book, so the next cast offers that clause. The baseline this gives is 360 SP
     * for the owner and 180 for the partner. The final lookAt turns the owner toward the partner.
     */
    private static void ready(ServerPlayer player, ServerPlayer partner, PactLedger.Clause clause,
                              BlockPos base) throws Exception {
        RevampRuntime.clear(player);
        RevampRuntime.clear(partner);
        OccultService.save(player, new OccultState());
        OccultService.save(partner, new OccultState());
        player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0.0f, 0.0f);
        partner.snapTo(player.getX() + 4.0, player.getY(), player.getZ(), 0.0f, 0.0f);
        player.getInventory().clearContent();
        partner.getInventory().clearContent();
        CharacterState sequence = CharacterState.adminSequence("sun", 6);
        sequence.bind(0, 0, "revamp_sol_pacto");
        PlayerService.save(player, sequence);
        PlayerService.save(partner, CharacterState.adminSequence("door", 8));
        RevampBook book = RevampStorage.book(player).copy();
        book.oathMode = clause.ordinal();
        RevampStorage.store(player, book);
        player.setShiftKeyDown(false);
        player.setHealth(player.getMaxHealth());
        partner.setHealth(partner.getMaxHealth());
        player.setInvulnerableTime(0);
        partner.setInvulnerableTime(0);
        player.damageCooldownTime = 0;
        partner.damageCooldownTime = 0;
        player.lookAt(EntityAnchorArgument.Anchor.EYES, partner.getEyePosition());
    }

    /**
     * Records the ids already in the ledger, sends a hotbar cast, then returns the first pact
     * whose id was not present before. It throws if the cast created nothing, so a rejected offer
     * fails loudly rather than matching an old pact.
     */
    private static PactLedger.Pact offer(MinecraftServer server, ServerPlayer player) throws Exception {
        PactLedger ledger = RevampPacts.ledgerForSmoke(server);
        var before = ledger.all().stream().map(candidate -> candidate.id).toList();
        PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
        return ledger.all().stream().filter(candidate -> !before.contains(candidate.id))
                .findFirst().orElseThrow(() -> new IllegalStateException("No hotbar offer"));
    }

    /**
     * Offer, explicit signature, then 20 ticks so preparation finishes and the seal fee and
     * reserves are charged. A null partner makes the owner sign. The pact is fetched again from
     * the ledger so later checks see the state after those ticks.
     */
    private static PactLedger.Pact seal(MinecraftServer server, ServerLevelData clock,
            ServerPlayer owner, ServerPlayer partner) throws Exception {
        PactLedger.Pact pact = offer(server, owner);
        check(RevampPacts.command(partner == null ? owner : partner, "sign", pact.id),
                "explicit signature accepted");
        advance(server, clock, 20);
        return RevampPacts.ledgerForSmoke(server).get(pact.id);
    }

    /** @return exact serial assertions exercised */
    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the lotm.smoke system property is true, since the run rewrites
        // blocks, game time and the world permission hook.
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("isolated fixture only");
        }
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Saved so the finally block can undo every tick that advance adds.
        long original = clock.getGameTime();
        // Far-off, high base; the stone floor is laid one block below it.
        BlockPos base = new BlockPos(-7104, 288, 7056);
        Probe player = new Probe(level, "LotmNotary");
        Probe partner = new Probe(level, "LotmSignatory");
        Probe intruder = new Probe(level, "LotmOutsider");
        // Insertion-ordered store of each replaced block's prior state, filled before overwriting,
        // so the finally block can put back exactly what was there.
        var blocks = new LinkedHashMap<BlockPos, BlockState>();
        try (SmokeLoadedArea anchor = new SmokeLoadedArea(level, base)) {
            // Grants every use permission for now; the private-property case narrows it later.
            WorldService.setUsePermission((who, pos) -> true);
            // Lays a 44 by 22 stone floor from x -4..39 and z -4..17 relative to base. It spans
            // the guard moves, the 30-block solo position and the escort focus. Flag 2 sends the
            // change to clients without neighbour updates.
            for (int x = -4; x < 40; ++x) {
                for (int z = -4; z < 18; ++z) {
                    BlockPos at = base.offset(x, -1, z);
                    blocks.put(at, level.getBlockState(at));
                    level.setBlock(at, Blocks.STONE.defaultBlockState(), 2);
                }
            }
            player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0.0f, 0.0f);
            partner.snapTo(player.getX() + 4.0, player.getY(), player.getZ(), 0.0f, 0.0f);
            intruder.snapTo(player.getX() + 8.0, player.getY(), player.getZ(), 0.0f, 0.0f);
            level.addNewPlayer(player);
            level.addNewPlayer(partner);
            level.addNewPlayer(intruder);
            anchor.ensureVisible();
            ready(player, partner, PactLedger.Clause.GUARD, base);
            // Sends the partner 30 blocks away and turns the owner around, so the next offer is
            // made with no partner, as the solo-guard check confirms.
            partner.snapTo(player.getX() + 30.0, player.getY(), player.getZ(), 0.0f, 0.0f);
            player.setYRot(180.0f);
            player.setXRot(0.0f);

            PactLedger.Pact selfGuard = offer(server, player);
            check(selfGuard.partner == null && PlayerService.state(player).spirituality() == 360.0,
                    "offering solo guard does not charge");
            // The intruder is neither owner nor partner, so its signature must be refused before
            // the owner's own signature succeeds.
            check(!RevampPacts.command(intruder, "sign", selfGuard.id), "outsider cannot sign a token");
            check(RevampPacts.command(player, "sign", selfGuard.id), "solo signature");
            // Nineteen ticks leave preparation one tick short: nothing is charged yet and the
            // owner is still busy.
            advance(server, clock, 19);
            check(PlayerService.state(player).spirituality() == 360.0 && RevampPacts.busy(player),
                    "no charge before preparation completes");
            // Moving one block and turning on the last preparation tick must not cancel it. The
            // charge then lands: 360 - 299 = 61, which is the 25 fee plus 36 reserved.
            player.setPos(player.getX() + 1.0, player.getY(), player.getZ());
            player.setYRot(90.0f);
            advance(server, clock, 1);
            check(PlayerService.state(player).spirituality() == 299.0
                    && PlayerService.state(player).pactReserved() == 36.0,
                    "walking and turning preserve one 25+36 payment");
            // A JSON round trip followed by a huge regenerate must stop at 324 = 360 - 36. This
            // shows the reserved amount survives serialization and cannot be regenerated back.
            CharacterState saved = CharacterState.fromJson(PlayerService.state(player).toJson());
            saved.regenerate(10_000.0);
            check(saved.spirituality() == 324.0, "native serialized guarantee excludes regeneration");

            // Two hundred fifty ticks inside the radius, one tick 10 blocks out, then back to
            // base. The 399 ticks that follow keep it ACTIVE and 2 more complete it, so progress
            // restarted after the step outside.
            advance(server, clock, 250);
            player.setPos(player.getX() + 10.0, player.getY(), player.getZ());
            advance(server, clock, 1);
            player.setPos(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
            advance(server, clock, 399);
            check(RevampPacts.ledgerForSmoke(server).get(selfGuard.id).status
                    == PactLedger.Status.ACTIVE, "leaving guard radius resets continuous progress");
            advance(server, clock, 2);
            // Completion returns the 36 reserve but keeps the 25 fee: 360 - 25 = 335.
            check(RevampPacts.ledgerForSmoke(server).get(selfGuard.id).status
                    == PactLedger.Status.COMPLETE && PlayerService.state(player).spirituality() == 335.0
                    && PlayerService.state(player).pactReserved() == 0.0, "20 continuous seconds release funded guarantee");
            check(!RevampPacts.command(player, "sign", selfGuard.id), "fulfilled signature cannot be replayed");

            // Partner rescinds an unsigned offer: neither side pays, owner stays at 360 and
            // partner at 180.
            ready(player, partner, PactLedger.Clause.PEACE, base);
            PactLedger.Pact reversed = offer(server, player);
            check(RevampPacts.command(partner, "rescind", reversed.id)
                    && PlayerService.state(player).spirituality() == 360.0
                    && PlayerService.state(partner).spirituality() == 180.0,
                    "decline before signing is free");

            ready(player, partner, PactLedger.Clause.PEACE, base);
            PactLedger.Pact canceling = offer(server, player);
            RevampPacts.command(partner, "sign", canceling.id);
            // A cancel_cast during the 20-tick preparation rescinds the pact before any charge.
            PlayerService.action(player, new LotmNetwork.Action("cancel_cast", "", 0));
            check(RevampPacts.ledgerForSmoke(server).get(canceling.id).status
                    == PactLedger.Status.RESCINDED && PlayerService.state(player).spirituality() == 360.0,
                    "Backspace cancels uncharged sealing");

            ready(player, partner, PactLedger.Clause.PEACE, base);
            PactLedger.Pact priceFirst = offer(server, player);
            RevampPacts.command(partner, "sign", priceFirst.id);
            // Generic damage with no attacker during preparation must also rescind with no debit,
            // so interruption does not depend on who dealt the damage.
            check(player.hurtServer(level, player.damageSources().generic(), 2.0f),
                    "native unattributed damage reached the caster");
            check(RevampPacts.ledgerForSmoke(server).get(priceFirst.id).status
                    == PactLedger.Status.RESCINDED && PlayerService.state(player).spirituality() == 360.0
                    && PlayerService.state(player).pactReserved() == 0.0,
                    "environmental damage interrupts sealing without any resource debit");

            ready(player, partner, PactLedger.Clause.PEACE, base);
            PactLedger.Pact contract = seal(server, clock, player, partner);
            // The door-8 partner's reserve is 10 percent of 180, i.e. 18, leaving 162.
            check(contract.status == PactLedger.Status.ACTIVE
                    && PlayerService.state(partner).spirituality() == 162.0, "partner reserves exactly 10 percent");
            // Eight hundred ticks of no conflict, 40 seconds, completes PEACE and returns the
            // partner's 18.
            advance(server, clock, 800);
            check(RevampPacts.ledgerForSmoke(server).get(contract.id).status
                    == PactLedger.Status.COMPLETE && PlayerService.state(partner).spirituality() == 180.0,
                    "40 seconds of real peace completes");

            ready(player, partner, PactLedger.Clause.PEACE, base);
            PactLedger.Pact breached = seal(server, clock, player, partner);
            float beforeOffense = player.getHealth();
            // The partner is hurt by an attack attributed to the owner, which breaches the pact.
            partner.hurtServer(level, partner.damageSources().playerAttack(player), 2.0f);
            check(RevampPacts.ledgerForSmoke(server).get(breached.id).status
                    == PactLedger.Status.BREACHED, "native player damage breaches a signed agreement");
            // The owner's penalty is glowing plus weakness and at most 6 health lost, and health
            // stays at or above 1.
            check(player.hasEffect(MobEffects.GLOWING) && player.hasEffect(MobEffects.WEAKNESS)
                    && player.getHealth() >= beforeOffense - 6.01f && player.getHealth() >= 1.0f,
                    "bounded nonlethal solar exposure");
            check(PlayerService.state(partner).spirituality() == 180.0, "innocent refund immediate");
            check(!RevampPacts.command(player, "repair", breached.id), "offender cannot approve their own reparation");
            // Only the wronged partner may approve repair. Approval returns half of the owner's
            // 36: 299 + 18 = 317 with nothing left reserved, and a second approval is refused.
            check(RevampPacts.command(partner, "repair", breached.id)
                    && PlayerService.state(player).spirituality() == 317.0
                    && PlayerService.state(player).pactReserved() == 0.0,
                    "innocent approval releases half, once");
            check(!RevampPacts.command(partner, "repair", breached.id), "reparation replay refused");

            ready(player, partner, PactLedger.Clause.PEACE, base);
            PactLedger.Pact galileo = seal(server, clock, player, partner);
            // Rescinding an active pact needs both votes. After both, the 36 reserve comes back
            // but not the 25 fee, so the owner ends at 335.
            RevampPacts.command(player, "rescind", galileo.id);
            check(RevampPacts.ledgerForSmoke(server).get(galileo.id).status
                    == PactLedger.Status.ACTIVE, "one vote does not erase an active obligation");
            RevampPacts.command(partner, "rescind", galileo.id);
            check(RevampPacts.ledgerForSmoke(server).get(galileo.id).status
                    == PactLedger.Status.RESCINDED && PlayerService.state(player).spirituality() == 335.0,
                    "two votes return escrow but never the seal fee");

            ready(player, partner, PactLedger.Clause.DELIVER, base);
            // The owner's held stack of 3 iron ingots becomes the DELIVER sample when sealing and
            // stays in hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 3));
            PactLedger.Pact ledgerman = seal(server, clock, player, partner);
            check(player.getMainHandItem().getCount() == 3, "sample is not consumed");
            partner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GOLD_INGOT, 2));
            // Delivery needs the same item as the sample, so gold is refused. An iron stack with a
            // custom name is also refused, so extra components disqualify an otherwise matching
            // item.
            check(!RevampPacts.command(partner, "deliver", ledgerman.id), "wrong material is not delivered");
            partner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 2));
            partner.getMainHandItem().set(DataComponents.CUSTOM_NAME, Component.literal("Custom"));
            check(!RevampPacts.command(partner, "deliver", ledgerman.id),
                    "named customized item cannot substitute sample");
            partner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 2));
            // A plain iron stack moves one item per delivery: partner 2 to 1, owner 3 to 4. The
            // repeat call fails, so the pact delivers only once.
            check(RevampPacts.command(partner, "deliver", ledgerman.id)
                    && partner.getMainHandItem().getCount() == 1 && player.getMainHandItem().getCount() == 4,
                    "one real participant item reaches the notary");
            check(!RevampPacts.command(partner, "deliver", ledgerman.id)
                    && partner.getMainHandItem().getCount() == 1, "delivery token cannot duplicate the transfer");

            ready(player, partner, PactLedger.Clause.ESCORT, base);
            // A sneaking cast aimed 12 blocks ahead and one block down sets the escort focus.
            // Sneak and gaze are reset before seal, so the seal's own offer targets the partner
            // again, and the focus lands more than 5 blocks from the owner.
            player.setShiftKeyDown(true);
            player.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(
                    player.getX() + 12.0, player.getY() - 1.0, player.getZ()));
            PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
            player.setShiftKeyDown(false);
            player.lookAt(EntityAnchorArgument.Anchor.EYES, partner.getEyePosition());
            PactLedger.Pact escort = seal(server, clock, player, partner);
            check(Math.abs(escort.x - player.getX()) > 5.0, "Shift hotbar set a distinct physical focus");
            // Escort completes only once both signatories are at the focus. The owner alone leaves
            // it ACTIVE, and the partner one block away completes it on the next tick.
            player.setPos(escort.x, escort.y, escort.z);
            advance(server, clock, 1);
            check(RevampPacts.ledgerForSmoke(server).get(escort.id).status
                    == PactLedger.Status.ACTIVE, "escort requires both signatories at arrival");
            partner.setPos(escort.x + 1.0, escort.y, escort.z);
            advance(server, clock, 1);
            check(RevampPacts.ledgerForSmoke(server).get(escort.id).status
                    == PactLedger.Status.COMPLETE, "joint arrival fulfills escort");

            ready(player, partner, PactLedger.Clause.PEACE, base);
            // A partner with a fresh character state has 0 SP. They can still sign, with a reserve
            // of 0 that leaves them at 0.
            PlayerService.save(partner, CharacterState.newState());
            PactLedger.Pact withoutSequence = seal(server, clock, player, partner);
            check(withoutSequence.partnerReserve == 0.0 && PlayerService.state(partner).spirituality() == 0.0,
                    "ordinary players can consent without acquiring SP");
            // Posting the logout event for the partner directly rescinds the pact. The owner keeps
            // only the fee loss, 335.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(partner));
            check(RevampPacts.ledgerForSmoke(server).get(withoutSequence.id).status
                    == PactLedger.Status.RESCINDED && PlayerService.state(player).spirituality() == 335.0,
                    "native logout cancels and releases funded escrow");

            ready(player, partner, PactLedger.Clause.PEACE, base);
            PactLedger.Pact interrupted = seal(server, clock, player, partner);
            // Character JSON is captured before the ledger reload and restored after it, mimicking
            // a restart. Recovery on both players must rescind the session and refund both
            // reserves. A second recover leaves 335, so refunds happen once.
            String characterPayload = PlayerService.state(player).toJson();
            RevampPacts.reloadForSmoke(server);
            PlayerService.save(player, CharacterState.fromJson(characterPayload));
            RevampPacts.recover(player);
            RevampPacts.recover(partner);
            check(RevampPacts.ledgerForSmoke(server).get(interrupted.id).status
                    == PactLedger.Status.RESCINDED && PlayerService.state(player).spirituality() == 335.0
                    && PlayerService.state(partner).spirituality() == 180.0,
                    "archive reload rescinds interrupted sessions and releases saved receipts");
            RevampPacts.recover(player);
            check(PlayerService.state(player).spirituality() == 335.0, "repeated recovery never refunds twice");

            ready(player, partner, PactLedger.Clause.PEACE, base);
            // An unsigned offer is altered in memory to look active with reserves that were never
            // charged, written back and reloaded. Recovery must not credit those amounts, so the
            // owner stays at 360 with nothing reserved.
            PactLedger.Pact forged = offer(server, player);
            PactLedger ledgerForForgery = RevampPacts.ledgerForSmoke(server);
            forged.status = PactLedger.Status.ACTIVE;
            forged.ownerReserve = 36.0;
            forged.partnerReserve = 18.0;
            ledgerForForgery.update(forged);
            RevampPacts.reloadForSmoke(server);
            RevampPacts.recover(player);
            check(PlayerService.state(player).spirituality() == 360.0 && PlayerService.state(player).pactReserved() == 0.0,
                    "interrupted unfunded promise cannot mint SP on recovery");

            ready(player, partner, PactLedger.Clause.GUARD, base);
            PactLedger.Pact abandoned = seal(server, clock, player, partner);
            // Owner moved 12 blocks off and left for 1201 ticks, past the GUARD deadline, so it
            // breaches. Six hundred one more ticks pass with no repair. The 36 reserve is then
            // gone, not returned, leaving 360 - 61 = 299.
            player.setPos(player.getX() + 12.0, player.getY(), player.getZ());
            advance(server, clock, 1_201);
            check(RevampPacts.ledgerForSmoke(server).get(abandoned.id).status
                    == PactLedger.Status.BREACHED, "unfulfilled guard deadline breaches");
            advance(server, clock, 601);
            check(PlayerService.state(player).pactReserved() == 0.0
                    && PlayerService.state(player).spirituality() == 299.0,
                    "unforgiven guarantee burns after reparation deadline");

            ready(player, partner, PactLedger.Clause.PEACE, base);
            // Spending 320 leaves 40. Signing reserves 36 real SP, and the remaining 4 SP plus
            // 26.25 sanity cover the 25 fee. The figures imply the 21 missing points cost 1.25
            // sanity each.
            CharacterState expended = PlayerService.state(player);
            expended.spendSpirituality(200.0);
            expended.spendSpirituality(120.0);
            PlayerService.save(player, expended);
            PactLedger.Pact payable = offer(server, player);
            check(RevampPacts.command(partner, "sign", payable.id),
                    "real escrow remains affordable while seal may overdraw");
            advance(server, clock, 20);
            check(RevampPacts.ledgerForSmoke(server).get(payable.id).status
                    == PactLedger.Status.ACTIVE && PlayerService.state(player).spirituality() == 0.0
                    && PlayerService.state(player).pactReserved() == 36.0
                    && Math.abs(OccultService.state(player).sanity - 73.75) < 0.001,
                    "36 real SP reserved, four SP and 26.25 sanity pay the seal");
            // A mutual rescind returns only the 36 reserve; the sanity paid toward the fee stays
            // spent.
            RevampPacts.command(player, "rescind", payable.id);
            RevampPacts.command(partner, "rescind", payable.id);
            check(PlayerService.state(player).spirituality() == 36.0
                    && Math.abs(OccultService.state(player).sanity - 73.75) < 0.001,
                    "only real escrow is refunded, never the sanity-paid fee");

            ready(player, partner, PactLedger.Clause.PEACE, base);
            // Spending 325 leaves 35, below the 36 reserve, so signing is refused. No balance,
            // partner SP or sanity changes, since sanity only covers the fee and never the
            // reserve.
            CharacterState wholeEscrowExpended = PlayerService.state(player);
            wholeEscrowExpended.spendSpirituality(200.0);
            wholeEscrowExpended.spendSpirituality(125.0);
            PlayerService.save(player, wholeEscrowExpended);
            PactLedger.Pact insufficientEscrow = offer(server, player);
            check(!RevampPacts.command(partner, "sign", insufficientEscrow.id)
                    && PlayerService.state(player).spirituality() == 35.0
                    && PlayerService.state(partner).spirituality() == 180.0
                    && OccultService.state(player).sanity == 100.0,
                    "sanity cannot manufacture a refundable real-SP guarantee");

            ready(player, partner, PactLedger.Clause.PEACE, base);
            PactLedger.Pact privateProperty = seal(server, clock, player, partner);
            // Denies use permission to the partner for one tick, which rescinds the pact with the
            // fee-only loss of 335 and no breach penalty. The allow-all hook is restored at once.
            WorldService.setUsePermission((who, pos) -> who != partner);
            advance(server, clock, 1);
            WorldService.setUsePermission((who, pos) -> true);
            check(RevampPacts.ledgerForSmoke(server).get(privateProperty.id).status
                    == PactLedger.Status.RESCINDED && PlayerService.state(player).spirituality() == 335.0,
                    "claim permission failure rescinds without solar punishment");

            ready(player, partner, PactLedger.Clause.PEACE, base);
            PactLedger.Pact ascended = seal(server, clock, player, partner);
            CharacterState advanced = PlayerService.state(partner);
            // Changing the partner's sequence mid-pact rescinds it and clears the partner's
            // reserve.
            advanced.ingestRisky("door_7");
            PlayerService.save(partner, advanced);
            advance(server, clock, 1);
            check(RevampPacts.ledgerForSmoke(server).get(ascended.id).status
                    == PactLedger.Status.RESCINDED && PlayerService.state(partner).pactReserved() == 0.0,
                    "Sequence change rescinds and clears old reserve");

            // Written only when every check passed, since any failure throws before this point.
            // Apart from checks, the fields are fixed values.
            Path report = Path.of("build-reports/0330/notarial-server.json");
            Files.createDirectories(report.getParent());
            Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                    "status", "PASS",
                    "checks", checks,
                    "modulesExercised", 1,
                    "clauses", 4,
                    "nativeDamage", true,
                    "nativeItemTransfer", true,
                    "nativeLogoutEvent", true,
                    "archiveAndCharacterReload", true,
                    "realClientRendered", false,
                    "connectedMultiplayer", false)));
            return checks;
        } finally {
            // Clears pact runtime state before discarding the players. The saved blocks are
            // restored in insertion order, the clock is reset to its start value and the
            // permission hook to allow all. This runs even when a check throws.
            RevampRuntime.clear(player);
            RevampRuntime.clear(partner);
            RevampRuntime.clear(intruder);
            player.discard();
            partner.discard();
            intruder.discard();
            for (var entry : blocks.entrySet()) {
                level.setBlock(entry.getKey(), entry.getValue(), 2);
            }
            clock.setGameTime(original);
            WorldService.setUsePermission((who, pos) -> true);
        }
    }

    private NotarialPactsSmoke() {
    }
}
