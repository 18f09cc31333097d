/*
 * Assigns ability ids to one of twelve projectile kinds in a table filled once at class load, then
 * reads that table for two jobs: `tint` picks an overlay colour for some kinds, and `samples`
 * builds points around the target end of a flight path. A local frame is built from the flight
 * direction, and each kind places its samples in that frame. The map keeps registration order, so
 * `all()` iterates in the order ids were added. Registering one id twice makes class loading fail.
 */
package br.com.dalnoren.presentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProjectileStyles {
  public enum Kind { NEEDLE, EMBER, FROST, WIND, STONE, STAR, SPIRIT, LIGHTNING, MOON, TOXIN, RUNE, BOTTLE }
  private static final Map<String, Kind> STYLES = new LinkedHashMap<>();

  static {
    add(Kind.NEEDLE, "hanged_man_9_r2_agulha_espiritual", "error_9_r2_agulha_preparada",
        "red_priest_9_tiro_na_trilha", "red_priest_5_salva_de_precisao", "tyrant_9_r2_arpao_de_bordo");
    add(Kind.EMBER, "abyss_8_centelha_profana", "door_8_r2_fagulha_precisa",
        "white_tower_5_r2_pagina_de_combustao", "red_priest_7_bola_de_fogo_comprimida",
        "red_priest_7_lanca_flamejante", "demoness_7_chama_negra", "hermit_7_dardo_de_cinzas",
        "abyss_6_chama_e_corrupcao", "sun_8_r2_chama_clara");
    add(Kind.FROST, "door_7_r2_geada_do_astrologo", "door_7_r2_cometa_de_gelo",
        "white_tower_5_r2_pagina_de_gelo", "death_7_foice_de_geada", "demoness_7_geada_glacial",
        "chained_6_frio_e_decomposicao");
    add(Kind.WIND, "revamp_fool_ar", "door_8_r2_rajada_leve", "tyrant_6_r2_lamina_de_vento",
        "twilight_giant_7_corte_de_vento");
    add(Kind.STONE, "twilight_giant_9_arremesso_de_pedra", "black_emperor_8_arremesso_brutal");
    add(Kind.STAR, "hermit_8_arco_do_estudioso", "hermit_7_feiticaria_estudada",
        "paragon_5_estrela_de_fundicao", "paragon_5_astrolabio_de_combate",
        "wheel_of_fortune_8_calculo_balistico", "wheel_of_fortune_7_disparo_de_ocasiao");
    add(Kind.SPIRIT, "death_9_pulso_funebre", "death_7_magia_por_espiritos",
        "hanged_man_6_r2_bomba_de_carne");
    add(Kind.LIGHTNING, "door_6_r2_descarga_encadeada", "tyrant_5_descarga_maritima",
        "tyrant_5_r2_flecha_de_trovao");
    add(Kind.MOON, "moon_5_lamina_de_luar");
    add(Kind.TOXIN, "demoness_5_vetor_da_aflicao", "mother_6_sintese_de_toxina");
    add(Kind.RUNE, "white_tower_6_r2_formula_de_projetil", "door_6_reproduzir_registro");
    add(Kind.BOTTLE, "moon_9_frasco_irritante");
  }

  private static void add(Kind kind, String... ids) {
    // `put` returns the earlier kind for a repeated id, so a duplicate throws during the static
    // block and the class cannot initialise.
    for (var id : ids) if (STYLES.put(id, kind) != null) throw new IllegalStateException("duplicate_projectile_style:" + id);
  }

  /**
   * Read-only view over the live table, so callers cannot register or remove styles.
   */
  public static Map<String, Kind> all() { return Collections.unmodifiableMap(STYLES); }

  /**
   * Unknown ids, and the kinds NEEDLE, WIND, STONE, STAR, SPIRIT and RUNE, return `fallback`
   * unchanged.
   */
  public static int tint(String id, int fallback) {
    var kind = STYLES.get(id);
    if (kind == null) return fallback;
    return switch (kind) {
      // One EMBER id gets its own colour; every other EMBER id shares one value.
      case EMBER -> id.equals("demoness_7_chama_negra") ? 0x00B86FE1 : 0x00FFAC55;
      case FROST -> 0x00B5EAFF;
      case LIGHTNING -> 0x00A8E6FF;
      case MOON -> 0x00D7C7FF;
      case TOXIN, BOTTLE -> 0x00A0D576;
      default -> fallback;
    };
  }

  public static List<ActionVisual.Point> samples(
      String id, ActionVisual.Point from, ActionVisual.Point to, long age, boolean reduced) {
    Kind kind = STYLES.get(id);
    // Ids without a style produce no points.
    if (kind == null) return List.of();
    double dx = to.x() - from.x(), dy = to.y() - from.y(), dz = to.z() - from.z();
    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
    // When origin and target nearly coincide, the direction defaults to +z so the frame below
    // stays defined.
    if (length < 0.0001) { dx = 0; dy = 0; dz = 1; length = 1; }
    dx /= length; dy /= length; dz /= length;
    // Side (u) and up (v) axes perpendicular to the flight direction.
    double ux = -dz, uy = 0, uz = dx;
    // u is the horizontal vector perpendicular to the direction. A vertical flight, for example
    // straight up with d = (0,1,0), gives length 0, so the x axis is used instead.
    double ul = Math.sqrt(ux * ux + uz * uz);
    if (ul < 0.001) { ux = 1; uz = 0; ul = 1; }
    ux /= ul; uz /= ul;
    // v = d × u. Both are unit vectors at right angles, so v is also unit length and completes the
    // frame.
    double vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
    var points = new ArrayList<ActionVisual.Point>();
    // The target itself is always the first point, so the result is 3 points when reduced and 11
    // otherwise.
    points.add(to);
    int n = reduced ? 2 : 8;
    for (int i = 0; i < n; i++) {
      // `a` steps evenly round a circle, for example 45° steps when n = 8. A negative `back`
      // places a point behind the target, toward the origin, and a positive one places it beyond
      // the target.
      double a = i * Math.PI * 2.0 / n, side = 0, up = 0, back = 0;
      switch (kind) {
        case NEEDLE -> { back = -(i + 1) * 0.065; side = (i % 2 == 0 ? 1 : -1) * 0.025; }
        // The radius shrinks along the trail: with n = 8 it is 0.14 at i = 0 and 0.14 × (1 − 7/10)
        // = 0.042 at i = 7. The ring also spins as `age` grows.
        case EMBER -> { double r = 0.14 * (1 - i / (double) (n + 2)); side = Math.cos(a + age * 0.3) * r; up = Math.sin(a + age * 0.3) * r; back = -i * 0.05; }
        case FROST -> { double r = i % 2 == 0 ? 0.23 : 0.08; side = Math.cos(a) * r; up = Math.sin(a) * r; }
        case WIND -> { side = Math.cos(a + age * 0.15) * 0.25; up = Math.sin(a + age * 0.15) * 0.10; back = -i * 0.045; }
        case STONE -> { side = Math.cos(a) * 0.14; up = Math.sin(a) * 0.14; back = i % 2 == 0 ? 0.08 : -0.08; }
        case STAR -> { double r = i % 2 == 0 ? 0.24 : 0.08; side = Math.cos(a + age * 0.1) * r; up = Math.sin(a + age * 0.1) * r; }
        case SPIRIT -> { side = Math.cos(a + age * 0.12) * 0.11; up = Math.sin(a + age * 0.12) * 0.11; back = -i * 0.07; }
        case LIGHTNING -> { side = (i % 2 == 0 ? 1 : -1) * 0.09; up = Math.sin(i * 2 + age) * 0.04; back = -i * 0.09; }
        // MOON overrides the angle to sweep an arc from −1.2 to +1.2 rad instead of a full circle,
        // and shifts the arc 0.12 to one side.
        case MOON -> { a = -1.2 + (i * 2.4 / Math.max(1, n - 1)); side = Math.cos(a) * 0.24 - 0.12; up = Math.sin(a) * 0.24; }
        case TOXIN -> { side = Math.cos(a) * 0.12; up = Math.sin(a) * 0.12; back = -i * 0.04; }
        case RUNE -> { side = Math.cos(a) * 0.20; up = Math.sin(a) * 0.20; back = -0.08; }
        case BOTTLE -> { side = Math.cos(a) * 0.11; up = Math.sin(a) * 0.17; back = i % 2 == 0 ? 0.06 : -0.06; }
      }
      points.add(new ActionVisual.Point(
          to.x() + ux * side + vx * up + dx * back,
          to.y() + uy * side + vy * up + dy * back,
          to.z() + uz * side + vz * up + dz * back));
    }
    // Only full mode adds `from.lerp(to, 0.35)` and `from.lerp(to, 0.70)`.
    if (!reduced) {
      points.add(from.lerp(to, 0.35));
      points.add(from.lerp(to, 0.70));
    }
    // Returned as an immutable list.
    return List.copyOf(points);
  }

  private ProjectileStyles() {}
}
