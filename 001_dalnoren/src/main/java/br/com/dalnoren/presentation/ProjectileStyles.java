/*
 * Maps projectile source ids to a visual kind, then uses that kind to pick a tint and to lay out
 * sample points around a projectile's target. The id table is filled once in the static block, and
 * an id listed twice makes class initialisation fail. For ids not in the table, tint returns the
 * given colour and samples returns an empty list.
 */
package br.com.dalnoren.presentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shape and tint metadata for projectile families. */
public final class ProjectileStyles {
	public enum Kind {NEEDLE, EMBER, FROST, WIND, STONE, STAR, SPIRIT, LIGHTNING, MOON, TOXIN, RUNE, BOTTLE}
	/**
	 * Insertion-ordered, so all() lists ids in registration order; one kind may be registered by
	 * several add calls.
	 */
	private static final Map<String, Kind> STYLES = new LinkedHashMap<>();
	private static void add(Kind kind, String... ids) {
		// put returns the previous kind, so a repeated id throws IllegalStateException during
		// static initialisation instead of silently overwriting the first mapping.
		for (String id : ids) if (STYLES.put(id, kind) != null) throw new IllegalStateException("duplicate_projectile_style:" + id);
	}
	static {
		add(Kind.STAR, "revamp_paragon_estrelas");
		add(Kind.FROST, "revamp_chained_geada");
		add(Kind.TOXIN, "revamp_mother_toxina", "revamp_mother_catalise");
		add(Kind.EMBER, "revamp_abyss_atributos", "revamp_abyss_chama");
		add(Kind.RUNE, "revamp_white_tower_sintese");
		add(Kind.NEEDLE, "hanged_man_9_r2_agulha_espiritual", "error_9_r2_agulha_preparada", "red_priest_9_tiro_na_trilha",
				"red_priest_5_salva_de_precisao", "tyrant_9_r2_arpao_de_bordo");
		add(Kind.EMBER, "abyss_8_centelha_profana", "door_8_r2_fagulha_precisa", "white_tower_5_r2_pagina_de_combustao",
				"red_priest_7_bola_de_fogo_comprimida", "red_priest_7_lanca_flamejante", "demoness_7_chama_negra",
				"hermit_7_dardo_de_cinzas", "abyss_6_chama_e_corrupcao", "sun_8_r2_chama_clara");
		add(Kind.FROST, "door_7_r2_geada_do_astrologo", "door_7_r2_cometa_de_gelo", "white_tower_5_r2_pagina_de_gelo",
				"death_7_foice_de_geada", "demoness_7_geada_glacial", "chained_6_frio_e_decomposicao");
		add(Kind.WIND, "revamp_fool_ar", "door_8_r2_rajada_leve", "tyrant_6_r2_lamina_de_vento", "twilight_giant_7_corte_de_vento");
		add(Kind.STONE, "twilight_giant_9_arremesso_de_pedra", "black_emperor_8_arremesso_brutal");
		add(Kind.STAR, "hermit_8_arco_do_estudioso", "hermit_7_feiticaria_estudada", "paragon_5_estrela_de_fundicao", "paragon_5_astrolabio_de_combate",
				"wheel_of_fortune_8_calculo_balistico", "wheel_of_fortune_7_disparo_de_ocasiao");
		add(Kind.SPIRIT, "death_9_pulso_funebre", "death_7_magia_por_espiritos", "hanged_man_6_r2_bomba_de_carne");
		add(Kind.LIGHTNING, "door_6_r2_descarga_encadeada", "tyrant_5_descarga_maritima", "tyrant_5_r2_flecha_de_trovao");
		add(Kind.MOON, "moon_5_lamina_de_luar");
		add(Kind.TOXIN, "demoness_5_vetor_da_aflicao", "mother_6_sintese_de_toxina");
		add(Kind.RUNE, "white_tower_6_r2_formula_de_projetil", "door_6_reproduzir_registro");
		add(Kind.BOTTLE, "moon_9_frasco_irritante");
	}
	public static Map<String, Kind> all() {return Collections.unmodifiableMap(STYLES);}
	public static int tint(String source, int semantic) {
		Kind kind = STYLES.get(source); if (kind == null) return semantic;
		// Only EMBER, FROST, LIGHTNING, MOON, TOXIN and BOTTLE get fixed colours, with
		// demoness_7_chama_negra given its own colour within EMBER; every other kind returns the
		// semantic colour unchanged.
		return switch (kind) { case EMBER -> source.equals("demoness_7_chama_negra") ? 0xB86FE1 : 0xFFAC55;
			case FROST -> 0xB5EAFF; case LIGHTNING -> 0xA8E6FF; case MOON -> 0xD7C7FF; case TOXIN, BOTTLE -> 0xA0D576;
			default -> semantic; };
	}
	/** Deterministic moving samples around a projectile's target point. */
	public static List<ActionVisual.Point> samples(String source, ActionVisual.Point origin, ActionVisual.Point target, long age, boolean reduced) {
		Kind kind = STYLES.get(source); if (kind == null) return List.of();
		// Builds an orthonormal frame: d is the unit flight direction, u = (-dz, 0, dx) is a
		// horizontal side axis perpendicular to d, and v = d × u is the local up axis.
		double dx = target.x() - origin.x(), dy = target.y() - origin.y(), dz = target.z() - origin.z();
		double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// A coincident origin and target would divide by zero, so the direction defaults to +z.
		if (length < 1.0E-4D) {dx = 0; dy = 0; dz = 1; length = 1;}
		dx /= length; dy /= length; dz /= length;
		double ux = -dz, uy = 0, uz = dx, ul = Math.sqrt(ux * ux + uz * uz);
		// For a purely vertical direction u has zero length, so the x axis is used as the side
		// axis.
		if (ul < 0.001D) {ux = 1; uz = 0; ul = 1;} ux /= ul; uz /= ul;
		double vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
		// The target itself is always the first point.
		ArrayList<ActionVisual.Point> points = new ArrayList<>(); points.add(target);
		// Reduced mode yields the target plus 2 offsets (3 points); full mode yields the target, 8
		// offsets and two trail points at 35% and 70% of the way from origin (11 points).
		int count = reduced ? 2 : 8;
		for (int index = 0; index < count; index++) {
			// a spaces samples evenly around a circle; side, up and forward are offsets along u, v
			// and d, and age rotates or jitters the animated kinds.
			double a = index * Math.PI * 2D / count, side = 0, up = 0, forward = 0;
			switch (kind) {
				case NEEDLE -> {forward = -(index + 1) * 0.065D; side = (index % 2 == 0 ? 1 : -1) * 0.025D;}
				case EMBER -> {double r = 0.14D * (1D - index / (double) (count + 2)); side = Math.cos(a + age * 0.3D) * r; up = Math.sin(a + age * 0.3D) * r; forward = -index * 0.05D;}
				case FROST -> {double r = index % 2 == 0 ? 0.23D : 0.08D; side = Math.cos(a) * r; up = Math.sin(a) * r;}
				case WIND -> {side = Math.cos(a + age * 0.15D) * 0.25D; up = Math.sin(a + age * 0.15D) * 0.1D; forward = -index * 0.045D;}
				case STONE -> {side = Math.cos(a) * 0.14D; up = Math.sin(a) * 0.14D; forward = index % 2 == 0 ? 0.08D : -0.08D;}
				case STAR -> {double r = index % 2 == 0 ? 0.24D : 0.08D; side = Math.cos(a + age * 0.1D) * r; up = Math.sin(a + age * 0.1D) * r;}
				case SPIRIT -> {side = Math.cos(a + age * 0.12D) * 0.11D; up = Math.sin(a + age * 0.12D) * 0.11D; forward = -index * 0.07D;}
				case LIGHTNING -> {side = (index % 2 == 0 ? 1 : -1) * 0.09D; up = Math.sin(index * 2D + age) * 0.04D; forward = -index * 0.09D;}
				// MOON replaces the circle angle with an arc from -1.2 to 1.2 radians, stepping
				// 2.4/7 when count is 8; Math.max keeps the divisor at least 1, and the -0.12
				// shifts the crescent sideways.
				case MOON -> {a = -1.2D + index * 2.4D / Math.max(1, count - 1); side = Math.cos(a) * 0.24D - 0.12D; up = Math.sin(a) * 0.24D;}
				case TOXIN -> {side = Math.cos(a) * 0.12D; up = Math.sin(a) * 0.12D; forward = -index * 0.04D;}
				case RUNE -> {side = Math.cos(a) * 0.2D; up = Math.sin(a) * 0.2D; forward = -0.08D;}
				case BOTTLE -> {side = Math.cos(a) * 0.11D; up = Math.sin(a) * 0.17D; forward = index % 2 == 0 ? 0.06D : -0.06D;}
			}
			// Maps each local offset into world space around the target.
			points.add(new ActionVisual.Point(target.x() + ux * side + vx * up + dx * forward, target.y() + uy * side + vy * up + dy * forward, target.z() + uz * side + vz * up + dz * forward));
		}
		if (!reduced) {points.add(origin.lerp(target, 0.35D));
			points.add(origin.lerp(target, 0.7D));}
		return List.copyOf(points);
	}
	private ProjectileStyles() {}
}
