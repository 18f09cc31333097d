/*
 * Runs a server-side acceptance pass over the Fool seer divination flow and returns how many
 * checks it made. It first searches random UUIDs for a reader whose seeded rolls fall in fixed
 * bands. It then spawns that reader with a known witness, a diamond ore and a mint source, and
 * drives divination through casts, category selections and ticks. Each query category (mob,
 * player, ore, ingredient) goes through the same cycle: payment, duplicate rejection, movement,
 * guide check, cooldown and cleanup. A low-sanity failure case and a damage-interruption case
 * follow.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.DivinationEvidence;
import br.com.dalnoren.occult.IngredientDivination;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.quest.MissionCase;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.world.ResourceEntity;
import br.com.dalnoren.world.WorldContent;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;

/** Consolidated server acceptance coverage for current Fool divination readings. */
public final class SeerWorldSmoke {
    /** Native suites that share coverage with this seer smoke. */
    public static Set<String> requiredNativeSuites() {
        // These three suite names are also passed to report at the end of run.
        return Set.of("divination", "perception tricks", "solar liturgy");
    }

    /**
     * Seeds a fresh Random from the world seed XOR both UUID halves XOR a hash of kind, id, the
     * overworld key and 0L. Because only the first nextDouble is taken, equal inputs always give
     * the same value in [0,1).
     */
    private static double roll(long seed, UUID uuid, String kind, String id) {
        return new Random(
                seed ^ uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits()
                        ^ Objects.hash(kind, id, "minecraft:overworld", 0L))
                .nextDouble();
    }

    /**
     * Builds the occult action argument by prefixing the query, so "ore|minecraft:diamond_ore" is
     * sent as "divine:ore|minecraft:diamond_ore".
     */
    private static void select(FoolSkillSmokeSupport f, String query) {
        PlayerService.action(
                f.p,
                new LotmNetwork.Action("occult", "divine:" + query, 0));
    }

    /**
     * The checks below look for a "guide" member in the JSON that Divination writes here.
     */
    private static JsonObject view(FoolSkillSmokeSupport f) {
        JsonObject j = new JsonObject();
        Divination.snapshot(f.p, j);
        return j;
    }

    /**
     * Saves a brand-new OccultState, so each scenario starts from the same known husk, diamond
     * ore, witness and ingredient, with none of the previous state's other fields.
     */
    private static void known(FoolSkillSmokeSupport f, UUID other, String ingredient) {
        OccultState s = new OccultState();
        s.discoverMob("minecraft:husk");
        s.discoverOre("minecraft:diamond_ore");
        s.meet(other, "KnownWitness");
        s.ingredients.add(ingredient);
        OccultService.save(f.p, s);
    }

    /** Accepts current menu categories and rejects unknown or duplicate requests safely. */
    public static int run(MinecraftServer server) throws Exception {
        // The source's kind and id feed the fourth roll in the search below, so mint must resolve
        // to a source before searching.
        String ingredient = WorldContent.Source.MINT.ingredient;
        IngredientDivination.Source source = IngredientDivination.source(ingredient);
        if (source == null) {
            throw new IllegalStateException("mint must have a concrete source");
        }
        UUID witness = UUID.randomUUID();
        UUID reader = null;
        // Tries up to 100000 candidates and keeps the first whose ore roll lies strictly between
        // 0.63 and 0.74 and whose mob, player and ingredient rolls are each below 0.75.
        for (int i = 0; i < 100000; i++) {
            UUID candidate = UUID.randomUUID();
            double ore = roll(server.overworld().getSeed(), candidate, "ore", "minecraft:diamond_ore");
            if (ore > .63 && ore < .74
                    && roll(server.overworld().getSeed(), candidate, "mob", "minecraft:husk") < .75
                    && roll(server.overworld().getSeed(), candidate, "player", witness.toString()) < .75
                    && roll(server.overworld().getSeed(), candidate, source.kind(), source.id()) < .75) {
                reader = candidate;
                break;
            }
        }
        if (reader == null) {
            throw new IllegalStateException("deterministic reading fixture seed unavailable");
        }
        // Try-with-resources closes the fixture even when a check or tick throws partway through.
        try (FoolSkillSmokeSupport f = new FoolSkillSmokeSupport(server, 3750, "LotmFreeSeer", reader)) {
            // Four of the six legacy level-9 ids map to revamp_fool_adivinhacao, so readying the
            // pendulum id below casts that module.
            f.aliases(9, Map.of(
                    "fool_9_adivinhacao_ritual", "revamp_fool_adivinhacao",
                    "fool_9_r2_pendulo_de_prospeccao", "revamp_fool_adivinhacao",
                    "fool_9_r2_conferencia_de_pressagios", "revamp_fool_adivinhacao",
                    "fool_9_adivinhacao_onirica", "revamp_fool_adivinhacao",
                    "fool_9_visao_espiritual", "revamp_fool_visao",
                    "fool_9_r2_selo_contra_assombracao", "revamp_fool_ritual"));
            f.enemy(5.0);
            FoolSkillSmokeSupport.Probe other =
                    new FoolSkillSmokeSupport.Probe(f.level, "KnownWitness", witness);
            other.snapTo(f.origin.add(4.0, 0.0, 2.0));
            f.level.addNewPlayer(other);
            f.actors.add(other);
            f.area.ensureVisible();

            // Setting the block with flag 2 sends the change to clients without a neighbour
            // update; the ore position is compared exactly with reading coordinates later.
            BlockPos ore = f.base.offset(3, 0, 3);
            f.level.setBlock(ore, Blocks.DIAMOND_ORE.defaultBlockState(), 2);
            BlockPos mint = f.base.west(3);
            f.level.setBlock(
                    mint,
                    WorldContent.SOURCES.get(WorldContent.Source.MINT).get().defaultBlockState(),
                    2);
            ((ResourceEntity) f.level.getBlockEntity(mint)).initializeNatural();

            f.ready(9, "fool_9_r2_pendulo_de_prospeccao");
            known(f, witness, ingredient);
            double sp = f.sp();
            f.cast();
            // The first cast must only open the category menu, with no reading started yet.
            f.check(Divination.menuAbility(f.p).equals("revamp_fool_adivinhacao")
                            && !Divination.busy(f.p),
                    "legacy hotbar opens current category menu before payment");
            // The ender dragon was never discovered by known, so selecting it must neither start a
            // reading nor change spirit points.
            select(f, "mob|minecraft:ender_dragon");
            f.check(!Divination.busy(f.p) && f.sp() == sp, "unknown species cannot be requested");

            for (String query : List.of(
                    "mob|minecraft:husk", "player|" + witness,
                    "ore|minecraft:diamond_ore", "ingredient|" + ingredient)) {
                f.ready(9, "fool_9_r2_pendulo_de_prospeccao");
                known(f, witness, ingredient);
                // Each iteration clears the inventory and installs a consultation mission aimed
                // seven blocks south of base, so the check at quest progress can show a world
                // reading leaves the mission flags untouched.
                f.p.getInventory().clearContent();
                MissionCase mission = new MissionCase();
                mission.id = UUID.randomUUID().toString();
                mission.owner = f.p.getUUID().toString();
                mission.tutor = UUID.randomUUID().toString();
                mission.kind = "consultation";
                mission.epoch = PlayerService.state(f.p).epoch();
                mission.dimension = "minecraft:overworld";
                mission.target = f.base.south(7).asLong();
                mission.usedTargets.add(mission.target);
                f.p.setData(LotmMod.MISSIONS, mission.toJson());
                sp = f.sp();
                f.cast();
                select(f, query);
                f.check(Divination.busy(f.p), "accepted current category " + query);
                // The debit must equal the module's cost exactly, measured from the value taken
                // right before the cast.
                f.near(
                        f.sp(), sp - RevampModules.get("revamp_fool_adivinhacao").cost(),
                        "exact divination debit " + query);
                double paid = f.sp();
                // Selecting the same query while the reading is busy must not take a second
                // payment.
                select(f, query);
                f.near(f.sp(), paid, "duplicate query cannot charge twice");
                // Moving 0.2 blocks and turning to yaw 90, then waiting 40 ticks, checks that the
                // reading still ends rather than hanging or resetting.
                f.p.snapTo(f.origin.add(.2, 0, 0));
                f.p.setYRot(90);
                f.ticks(40);
                f.check(!Divination.busy(f.p), "finite reading despite movement " + query);
                DivinationEvidence.Reading reading =
                        OccultService.state(f.p).readings.getLast();
                f.check(reading.result().equals("found") && view(f).has("guide"),
                        "verified target has private guide " + query);
                f.check(!FoolMissions.state(f.p).consulted
                                && !FoolMissions.state(f.p).compared,
                        "world reading never fabricates quest progress");
                f.check(PlayerService.state(f.p).actingPercent() == 0,
                        "button alone never grants acting");
                // Ore readings must match all three coordinates; ingredient readings below are
                // checked on x and z only.
                if (query.startsWith("ore|")) {
                    f.check(reading.x() == ore.getX() && reading.y() == ore.getY()
                                    && reading.z() == ore.getZ(),
                            "actual mineral coordinates");
                }
                if (query.startsWith("ingredient|")) {
                    f.check(reading.x() == mint.getX() && reading.z() == mint.getZ(),
                            "actual renewable ingredient node coordinates");
                }
                if (query.startsWith("player|")) {
                    f.check(view(f).getAsJsonObject("guide").get("uuid").getAsString()
                                    .equals(witness.toString()),
                            "exact player identity");
                }
                // An immediate re-cast falls under the shared cooldown, so no reading starts and
                // spirit points stay at the paid value.
                f.cast();
                select(f, query);
                f.check(!Divination.busy(f.p) && f.sp() == paid,
                        "shared current cooldown prevents re-reading alias spam");
                // Clearing must drop the live guide while the readings list keeps its entries.
                Divination.clear(f.p);
                f.check(!view(f).has("guide")
                                && !OccultService.state(f.p).readings.isEmpty(),
                        "cleanup removes live guide but keeps reading history");
            }

            f.ready(9, "fool_9_r2_pendulo_de_prospeccao");
            known(f, witness, ingredient);
            f.p.getInventory().clearContent();
            // Sanity is lowered after known so the saved state keeps the known targets; with
            // sanity 1 the ore reading must end "uncertain" with no guide.
            OccultState low = OccultService.state(f.p);
            low.sanity = 1;
            OccultService.save(f.p, low);
            f.cast();
            select(f, "ore|minecraft:diamond_ore");
            f.ticks(40);
            f.check(OccultService.state(f.p).readings.getLast().result().equals("uncertain")
                            && !view(f).has("guide"),
                    "deterministic failed reading does not fabricate a target");

            f.ready(9, "fool_9_r2_pendulo_de_prospeccao");
            known(f, witness, ingredient);
            f.p.getInventory().clearContent();
            f.cast();
            select(f, "mob|minecraft:husk");
            f.check(Divination.busy(f.p), "damage-interruption fixture started");
            FoolSkillSmokeSupport.fresh(f.p);
            // A single 1-point generic hit must stop the busy reading and record it as
            // "interrupted".
            f.p.hurtServer(f.level, f.level.damageSources().generic(), 1f);
            f.check(!Divination.busy(f.p)
                            && OccultService.state(f.p).readings.getLast().result()
                            .equals("interrupted"),
                    "real damage interrupts current reading");

            // Replaces the fixture's consultation mission with an empty MissionCase before
            // reporting.
            f.p.setData(LotmMod.MISSIONS, new MissionCase().toJson());
            f.report("free-seer-server", requiredNativeSuites(),
                    "Current DIVINE hotbar/category actions: mobs, exact players, ores, "
                            + "ingredients; costs, cooldown, movement, failure, interruption "
                            + "and historical cleanup. Dedicated divination owns evidence/mining edge cases; perception and solar liturgy own inherited sight and ward effects.");
            return f.checks;
        }
    }

    private SeerWorldSmoke() {}
}
