/*
 * Maps selected ability ids to revised description keys and resolves an ability's help text, with
 * practical readings taking priority over the revised keys. Results are translation keys or null,
 * not display text.
 */
package br.com.dalnoren.powers;

import java.util.Map;

public final class SkillRevisions {
    /**
     * Immutable table from ability id to a revised key suffix; Map.ofEntries throws on a duplicate
     * id when the class loads, so each id appears once.
     */
    private static final Map<String, String> KEYS = Map.ofEntries(
            Map.entry("tyrant_5_descarga_maritima", "storm_chain"),
            Map.entry("black_emperor_6_argumento_perfurante", "weak_strike"),
            Map.entry("abyss_5_linguagem_profana_morra", "wounded_strike"),
            Map.entry("moon_6_agua_solar", "sun_water"),
            Map.entry("mother_8_toque_antinecrotico", "antinecrotic"),
            Map.entry("chained_7_subordinacao_por_veneno", "wolf_subordinate"),
            Map.entry("chained_7_faro_sanguineo", "wolf_scent"),
            Map.entry("sun_9_hino_de_coragem", "courage"),
            Map.entry("sun_9_r2_cancao_de_repouso", "rest"),
            Map.entry("sun_8_r2_toque_de_limpeza", "clean"),
            Map.entry("sun_6_r2_anulacao_de_efeito", "annul"),
            Map.entry("sun_5_r2_liturgia_de_cura", "liturgy"),
            Map.entry("sun_7_r2_convocacao_do_amanhecer", "dawn"),
            Map.entry("sun_6_r2_veredito_de_falsidade", "verdict"),
            Map.entry("sun_6_autenticar_poder", "authenticate"),
            Map.entry("sun_6_r2_garantia_mutua", "guarantee"),
            Map.entry("sun_5_r2_consagracao_do_abrigo", "shelter"),
            Map.entry("sun_8_r2_fronteira_de_claridade", "frontier"),
            Map.entry("sun_5_r2_circulo_de_expulsao", "circle"),
            Map.entry("fool_9_r2_conferencia_de_pressagios", "omens"));

    /**
     * PracticalReadings wins when it has text; otherwise sun_9_hino_de_coragem gives
     * lotm.skills.revised.courage, and an id absent from both gives null.
     */
    public static String description(String id) {
        String practical = PracticalReadings.help(id);
        if (practical != null) return practical;
        String key = KEYS.get(id);
        return key == null ? null : "lotm.skills.revised." + key;
    }
    /**
     * Returns the same immutable map, so callers cannot change it.
     */
    public static Map<String, String> all() { return KEYS; }
    private SkillRevisions() {}
}
