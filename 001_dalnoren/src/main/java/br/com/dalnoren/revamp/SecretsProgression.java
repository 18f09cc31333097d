/*
 * Supplies the ability numbers that change once a player counts as a demigod, meaning
 * SecretsAbilities reports the abilities as acquired for the player's state. Most helpers return
 * one of two fixed values, and the costs scale by 0.8. describe writes those values into an
 * ability row, and perceive runs a periodic gaze check. recordChance and recordPotency step by the
 * rank of the source ability instead.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ScribeNotebook;
import br.com.dalnoren.domain.TravellerRules;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Demigod tiers of the secret abilities: ranges, windups, recharges, costs and record chances.
 */
public final class SecretsProgression {

    /** Adds the demigod tier values and a progression detail key to an ability row. */
    public static void describe(ServerPlayer p, String id, JsonObject row) {
        // Rows for non-demigods are left exactly as they were built.
        if (!demigod(p)) return;
        String tier = null;
        if (id.equals("revamp_door_salto")) {
            row.addProperty("cooldownTicks", blinkRecharge(PlayerService.state(p)));
            row.addProperty("cost", travelCost(p, TravellerRules.BLINK_COST));
            row.addProperty("range", blinkRange(p));
            tier = "blink";
        } else if (id.equals("revamp_door_viagem")) {
            row.addProperty("cost", travelCost(p, TravellerRules.OPEN_COST));
            tier = "travel";
        } else if (id.equals("revamp_door_passagem")) {
            row.addProperty("cost", travelCost(p, SurfacePortals.cost(0)));
            row.addProperty("range", 96);
            tier = "portal";
        } else if (id.equals("revamp_door_registrar") || id.equals("revamp_door_reproduzir")) {
            tier = "record";
        }
        // Ids that match none of the branches get no tier and no progression key.
        if (tier == null) return;
        // If the row has no combatDetails array, the tier key is silently skipped while the
        // numeric values above still apply.
        JsonArray details = row.getAsJsonArray("combatDetails");
        if (details != null) details.add("lotm.secrets.progression." + tier);
    }

    public static boolean demigod(ServerPlayer p) { return SecretsAbilities.acquired(PlayerService.state(p)); }
    public static int blinkRange(ServerPlayer p) { return demigod(p) ? 24 : 16; }
    public static int blinkWindup(ServerPlayer p) { return demigod(p) ? 4 : 7; }
    public static int travelWindup(ServerPlayer p) { return demigod(p) ? 40 : 60; }
    /** 10 s normally, 7 s once a demigod. */
    public static int blinkRecharge(CharacterState c) { return SecretsAbilities.acquired(c) ? 140 : TravellerRules.BLINK_RECHARGE; }
    /**
     * Demigods pay 80% of the base cost, so a base of 50 becomes 40.
     */
    public static double travelCost(ServerPlayer p, double original) { return demigod(p) ? original * .80 : original; }

    /**
     * Only non-demigods fall back to the notebook formula, and demigods use the fixed table below.
     */
    public static int recordChance(CharacterState c, int sourceRank) {
        if (!SecretsAbilities.acquired(c)) return ScribeNotebook.chance(c.currentSequence().level(), sourceRank, c.actingPercent());
        // For demigods, sources below rank 3 can never be recorded.
        if (sourceRank < 3) return 0;
        // The acting percent is clamped to 0–100, so rank 4 ranges from 85 to 95 and rank 3 from
        // 35 to 55. For example, acting 70 gives 92 at rank 4 and 49 at rank 3.
        return sourceRank >= 5 ? 100
                : sourceRank == 4 ? 85 + Math.clamp(c.actingPercent(), 0, 100) / 10 : 35 + Math.clamp(c.actingPercent(), 0, 100) / 5;
    }

    public static double recordPotency(ServerPlayer p, int rank) {
        // Non-demigods always get 1.0. Demigods get 1.2 at rank 5 or more, 0.85 at rank 4 and 0.5
        // below that.
        return demigod(p) ? rank >= 5 ? 1.2 : rank == 4 ? 0.85 : 0.5 : 1.0;
    }

    /** Every 40 ticks, notices concealed regions and arcane illusions along the demigod's gaze. */
    static void perceive(ServerPlayer p) {
        // The modulo check limits the work to one tick in forty, and only while the player is a
        // demigod and RevampSupport allows it.
        if (!demigod(p) || p.tickCount % 40 != 0 || !RevampSupport.usable(p)) return;
        Vec3 from = p.getEyePosition();
        // The gaze is a 24-block segment from the eyes, which matches the demigod blink range.
        Vec3 to = from.add(p.getLookAngle().scale(24));
        boolean rift = SecretConcealment.views(p.level()).stream().anyMatch(v -> v.box().clip(from, to).isPresent());
        // Entities are first narrowed to the segment's inflated bounding box, then each must carry
        // the arcane visual flag and have its slightly enlarged box crossed by the segment.
        boolean illusion = !p.level().getEntities((Entity) null, new AABB(from, to).inflate(1),
                e -> e.getPersistentData().getBooleanOr("lotm_arcane_visual", false) && e.getBoundingBox().inflate(.5).clip(from, to).isPresent()).isEmpty();
        // The second argument sends the message as an overlay.
        if (rift || illusion) p.sendSystemMessage(Component.translatable("lotm.secrets.spatial_perception"), true);
        // Report whether the first veiled target in sight with connections hides them from this player.
        for (LivingEntity watched : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(.5),
                e -> e != p && e.getBoundingBox().inflate(.2).clip(from, to).isPresent())) {
            var veil = NightBindings.VEILS.get(watched);
            // Only the first entity in the returned order with a connection-revealing veil and a
            // clear line is reported, and the loop stops there.
            if (veil != null && veil.connections() && ArcaneGeometry.line(p, from, watched.getEyePosition())) {
                NightwatcherArts.say(p, NightBindings.hiddenFrom(p, watched)
                        ? "links_hidden" : "links_seen");
                break;
            }
        }
    }

    private SecretsProgression() { }
}
