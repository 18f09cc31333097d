/*
 * Maps a fixed set of ability ids to an elemental affinity and applies that affinity's extra
 * combat effects. The table is built once at class load, and class loading fails if an id is
 * missing from the catalog or registered twice. Damage code calls conditionedDamage before dealing
 * damage and confirmedHit after health has actually dropped. confirmedHit applies the affinity's
 * status effect, spawns matching particles and then passes the hit to CombatResonance.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.WorldService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public final class PathwayCombat {
    public enum Affinity { FIRE, FROST, STORM, VENOM, SOUL }

    /**
     * Insertion-ordered and read-only once the static block finishes; each id maps to exactly one
     * affinity.
     */
    private static final Map<String, Affinity> AFFINITIES;
    static {
        var map = new LinkedHashMap<String, Affinity>();
        // register throws IllegalStateException while the class initialises, so a mistyped or
        // repeated id here stops the class from loading at all.
        register(map, Affinity.FIRE, "red_priest_7_bola_de_fogo_comprimida",
                "red_priest_7_lanca_flamejante", "red_priest_7_bando_de_brasas",
                "demoness_7_chama_negra", "abyss_6_chama_e_corrupcao", "abyss_8_centelha_profana");
        register(map, Affinity.FROST, "door_7_r2_geada_do_astrologo", "door_7_r2_cometa_de_gelo",
                "white_tower_5_r2_pagina_de_gelo", "death_7_foice_de_geada",
                "demoness_7_geada_glacial", "demoness_6_reserva_de_geada", "chained_6_frio_e_decomposicao");
        register(map, Affinity.STORM, "door_6_r2_descarga_encadeada", "tyrant_5_descarga_maritima",
                "tyrant_5_r2_raio_dirigido", "tyrant_5_r2_flecha_de_trovao", "tyrant_5_r2_trovao_submerso");
        register(map, Affinity.VENOM, "mother_6_sintese_de_toxina", "abyss_8_fumaca_venenosa");
        register(map, Affinity.SOUL, "chained_5_ferir_a_alma", "darkness_6_grito_da_alma", "justiciar_7_perfuracao_psiquica");
        AFFINITIES = Collections.unmodifiableMap(map);
    }

    private PathwayCombat() {}

    public static Map<String, Affinity> affinities() { return AFFINITIES; }

    /**
     * Returns a translation key such as lotm.combat.affinity.frost, or an empty string when the id
     * has no affinity or is a signature, an aura or the excluded sea-discharge id.
     */
    public static String help(String id) {
        if (SignatureDefinitions.get(id) != null || id.equals("tyrant_5_descarga_maritima")
                || AuraDefinitions.get(id) != null) return "";
        var affinity = AFFINITIES.get(id);
        return affinity == null ? "" : "lotm.combat.affinity." + affinity.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Only STORM ids against a target in water or rain get extra damage: a quarter of the amount,
     * capped at 4, so 10 becomes 12.5 and 20 becomes 24. The sea-discharge id is registered as
     * STORM but still gets no bonus.
     */
    public static float conditionedDamage(String id, LivingEntity target, float amount) {
        if (SignatureDefinitions.get(id) != null || id.equals("tyrant_5_descarga_maritima")
                || AuraDefinitions.get(id) != null) return amount;
        return AFFINITIES.get(id) == Affinity.STORM && target.isInWaterOrRain()
                ? amount + Math.min(4F, amount * 0.25F) : amount;
    }

    public static void confirmedHit(ServerPlayer player, String id, LivingEntity target, float actual) {
        // Signature abilities go on only when their art is SOUL, and they still need an affinity
        // entry further down.
        if (SignatureDefinitions.get(id) != null
                && SignatureDefinitions.get(id).art() != SignatureDefinitions.Art.SOUL) return;
        // The effect needs positive health loss, the same level, a hostile target in line of sight
        // and a target position the player may use.
        if (actual <= 0 || target.level() != player.level()
                || !ExpansionPowers.hostile(player, target)
                || !player.hasLineOfSight(target)
                || !WorldService.mayUse(player, target.blockPosition())) return;
        var affinity = AFFINITIES.get(id);
        if (affinity == null) return;
        // STORM has no case here, so a STORM hit only produces particles and the resonance call.
        switch (affinity) {
            case FIRE -> {
                if (!target.isInWaterOrRain()) target.igniteForSeconds(2);
            }
            case FROST -> {
                target.clearFire();
                // Adds 80 frozen ticks but caps the total at 40 ticks past the freeze threshold,
                // so repeated hits don't stack freezing without limit.
                target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze() + 40, target.getTicksFrozen() + 80));
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                // Stores a game-time deadline 40 ticks ahead under this persistent-data key.
                target.getPersistentData().putLong("lotm_frost_cue_until", player.level().getGameTime() + 40);
            }
            case VENOM -> {
                if (!ExpansionPowers.undead(target))
                    target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0));
            }
            // Pushes the silence deadline to 40 ticks from now, but never shortens a later
            // deadline that is already stored.
            case SOUL -> target.getPersistentData().putLong("lotm_spell_silence_until",
                    Math.max(target.getPersistentData().getLongOr("lotm_spell_silence_until", 0L),
                            player.level().getGameTime() + 40));
        }
        var particle = switch (affinity) {
            case FIRE -> ParticleTypes.FLAME;
            case FROST -> ParticleTypes.SNOWFLAKE;
            case STORM -> ParticleTypes.ELECTRIC_SPARK;
            case VENOM -> ParticleTypes.SPORE_BLOSSOM_AIR;
            case SOUL -> ParticleTypes.SOUL;
        };
        player.level().sendParticles(particle, target.getX(), target.getY() + 0.8,
                target.getZ(), 6, 0.2, 0.3, 0.2, 0.01);
        CombatResonance.hit(player, id, target);
    }

    /**
     * Throws on the first id that the catalog doesn't know or that an earlier call already mapped.
     */
    private static void register(Map<String, Affinity> map, Affinity affinity, String... ids) {
        for (var id : ids)
            if (Catalog.INSTANCE.ability(id) == null || map.putIfAbsent(id, affinity) != null)
                throw new IllegalStateException("Invalid or repeated affinity identity: " + id);
    }
}
