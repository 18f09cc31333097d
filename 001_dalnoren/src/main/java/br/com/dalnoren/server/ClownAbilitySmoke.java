/*
 * Runs a server-side smoke scenario for the sequence 8 Fool skills through a FoolSkillSmokeSupport
 * harness, which supplies the test player, level, origin and a running check count. Each phase
 * readies a skill, casts and releases, advances ticks and then asserts spirituality cost,
 * movement, pose, health or projectile state through check and near. The phases share one player
 * and its state in order: the tap dodge spends one movement charge and the held roll spends the
 * other, the card hit wounds the mob that later owns the incoming snowball, and cooldowns carry
 * over. The method returns the harness's check count.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.revamp.MagicianArts;
import br.com.dalnoren.revamp.MovementPowers;
import br.com.dalnoren.revamp.PaperCraft;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public final class ClownAbilitySmoke {
    /**
     * Passed to report as the suites this run lists as required.
     */
    public static Set<String> requiredNativeSuites() {
        return Set.of(
                "perception tricks",
                "stagecraft",
                "stellar arts");
    }

    /**
     * Fills a fresh trace object through MagicianArts.snapshot and returns only its "stage" child;
     * the juggling checks read "caught" from it, so that child has to exist.
     */
    private static JsonObject stage(FoolSkillSmokeSupport s) {
        JsonObject trace = new JsonObject();
        MagicianArts.snapshot(s.p, trace);
        return trace.getAsJsonObject("stage");
    }

    public static int run(MinecraftServer server) throws Exception {
        // Try-with-resources closes the harness even when a check throws partway through the run.
        try (FoolSkillSmokeSupport s = new FoolSkillSmokeSupport(server, 448, "CurrentClown",
                UUID.fromString("5beb5cc0-7e74-4664-b46e-96bbe489b217"))) {
            s.aliases(8, Map.of(
                    "fool_8_equilibrio_e_acrobacia", "revamp_fool_acrobacia",
                    "fool_8_controle_de_expressao", "revamp_fool_corpo",
                    "fool_8_facas_de_papel", "revamp_fool_papel",
                    "fool_8_intuicao_de_perigo", "revamp_fool_intuicao",
                    "fool_8_r2_malabarismo_defensivo", "revamp_fool_malabarismo",
                    "fool_8_r2_queda_encenada", "revamp_fool_acrobacia",
                    "fool_8_r2_rolamento_de_escape", "revamp_fool_acrobacia",
                    "fool_8_r2_palco_improvisado", "revamp_fool_corpo"));

            // A real keybind cast creates the dodge; charge decrements once at release.
            s.ready(8, "fool_8_equilibrio_e_acrobacia");
            // Spirituality baseline taken before the tap, so both the unpaid cast and the later
            // 2.8 charge are measured from it.
            double first = s.sp();
            s.cast();
            s.check(MovementPowers.busy(s.p), "real current tap begins through old hotbar binding");
            // The cast alone must not charge; the cost lands only after release.
            s.near(s.sp(), first, "tap waits for release without charge");
            s.release();
            s.ticks(6);
            // After release and 6 ticks the player must stand exactly 3 blocks along +z from the
            // origin.
            s.near(s.p.position().distanceTo(s.origin.add(0.0, 0.0, 3.0)), 0.0, "actual three block dodge");
            s.near(s.sp(), first - 2.8, "dodge exact spirituality");
            s.check(MovementPowers.charges(s.p) == 1, "one durable dodge charge consumed");
            // Only the position is reset; no ready call follows, so the roll below runs on the
            // single charge left after the dodge.
            s.p.snapTo(s.origin);

            // Held for 5 ticks to check the roll pose, then 9 more before release, 14 in all, when
            // the 4 block distance is measured.
            s.cast();
            s.ticks(5);
            s.check(s.p.getPose() == Pose.SWIMMING, "held skill uses actual roll pose");
            s.ticks(9);
            s.release();
            s.near(s.p.position().distanceTo(s.origin.add(0.0, 0.0, 4.0)), 0.0, "held roll travels four blocks");
            s.check(MovementPowers.charges(s.p) == 0, "roll consumes remaining independent charge");

            // The skill is readied again after both charges were spent, so a refusal below can be
            // put down to the stone.
            s.ready(8, "fool_8_equilibrio_e_acrobacia");
            // Two stacked stone blocks, 2 blocks along z from base, fill both body-height cells of
            // the dodge path.
            s.level.setBlock(s.base.offset(0, 0, 2), Blocks.STONE.defaultBlockState(), 2);
            s.level.setBlock(s.base.offset(0, 1, 2), Blocks.STONE.defaultBlockState(), 2);
            double blocked = s.sp();
            s.cast();
            s.check(!MovementPowers.busy(s.p), "solid cover refuses movement");
            s.near(s.sp(), blocked, "refused dodge is unpaid");
            // The cover is cleared so it cannot block the later phases.
            s.level.setBlock(s.base.offset(0, 0, 2), Blocks.AIR.defaultBlockState(), 2);
            s.level.setBlock(s.base.offset(0, 1, 2), Blocks.AIR.defaultBlockState(), 2);

            // Readied with an empty skill id so that only the passive takes part; one tick lets it
            // apply before the fall.
            s.ready(8, "");
            s.ticks(1);
            float health = s.p.getHealth();
            // An 8 block fall must leave health exactly unchanged.
            s.p.causeFallDamage(8.0, 1.0f, s.level.damageSources().fall());
            s.near(s.p.getHealth(), health,
                    "passive body replaces expression and stage actions with actual fall protection");
            FoolSkillSmokeSupport.fresh(s.p);
            // After fresh, a 12 block fall must lower health below the first baseline, showing the
            // protection has a limit.
            s.p.causeFallDamage(12.0, 1.0f, s.level.damageSources().fall());
            s.check(s.p.getHealth() < health, "passive protection remains finite");

            // Four damage from actual thrown card, while old knife intent casts real paper.
            s.ready(8, "fool_8_facas_de_papel");
            Mob target = s.enemy(5.0);
            s.aim(target.getEyePosition());
            double cardStart = s.sp();
            s.cast();
            s.check(PaperCraft.cards(s.p).size() == 1, "actual native card created from old knife binding");
            Snowball card = (Snowball) PaperCraft.cards(s.p).getFirst();
            s.actors.add(card);
            s.near(s.sp(), cardStart - 1.4, "actual card exact cost");
            // Inventory slot 9 must stay empty: the cast draws no paper reagent.
            s.check(s.p.getInventory().getItem(9).isEmpty(), "skill supplies its paper without an inventory reagent");
            float targetHealth = target.getHealth();
            // The impact event is posted directly instead of waiting for flight; the card counts
            // as resolved only if the event is canceled and the card is gone.
            ProjectileImpactEvent contact = new ProjectileImpactEvent(card, new EntityHitResult(target));
            NeoForge.EVENT_BUS.post(contact);
            s.check(contact.isCanceled() && !card.isAlive(), "resolved card stops vanilla double impact");
            s.near(targetHealth - target.getHealth(), 4.0, "actual card causes four damage");
            // An immediate recast with no ticks in between must create no new card.
            s.cast();
            s.check(PaperCraft.cards(s.p).isEmpty(), "shared card cooldown blocks duplicate projectile");

            // Native current juggling catches an incoming projectile then rethrows after turning.
            s.ready(8, "fool_8_r2_malabarismo_defensivo");
            // The snowball is owned by the wounded mob and placed 1.8 blocks ahead and 1.5 up,
            // moving 0.7 per tick toward the player along -z.
            Snowball incoming = new Snowball(s.level, target, new ItemStack(Items.SNOWBALL));
            incoming.setPos(s.origin.add(0.0, 1.5, 1.8));
            incoming.setDeltaMovement(0.0, 0.0, -0.7);
            s.level.addFreshEntity(incoming);
            s.actors.add(incoming);
            s.area.ensureVisible();
            // The UUID is kept to prove the rethrown projectile is the same entity and not a copy.
            var incomingId = incoming.getUUID();
            double juggleStart = s.sp();
            s.cast();
            s.ticks(1);
            s.check(stage(s).get("caught").getAsBoolean() && incoming.isAlive(),
                    "current juggling captures native incoming projectile");
            s.near(s.sp(), juggleStart - 2.8, "catch exact cost");
            s.ticks(10);
            // In Minecraft a yaw of 90 faces -x, so the rethrow's x velocity must fall below -0.8.
            s.p.setYRot(90.0f);
            double rethrowStart = s.sp();
            s.cast();
            s.check(!stage(s).get("caught").getAsBoolean()
                    && incoming.getUUID().equals(incomingId)
                    && incoming.getOwner() == s.p
                    && incoming.getDeltaMovement().x < -0.8,
                    "same entity rethrown with new aim and owner");
            // Releasing the held projectile costs nothing beyond the 2.8 paid at the catch.
            s.near(s.sp(), rethrowStart, "rethrow adds no second charge");
            s.check(!incoming.isNoGravity() && !incoming.getPersistentData().contains("lotm_juggle"),
                    "original projectile flags restored");

            s.report("clown-server", requiredNativeSuites(),
                    "Eight legacy bindings mapped to current modules; real tap/hold movement, finite passive " +
                            "fall protection, paper projectile collision and original-projectile catch/" +
                            "rethrow. Required current native suites additionally exercise danger reaction, " +
                            "boundaries, persistence and paper forms. No retired trial bridge or old " +
                            "temporary expression powers enabled.");
            return s.checks;
        }
    }

    private ClownAbilitySmoke() {
    }
}
