/*
 * Loads power definitions from a bundled JSON resource when the class initializes, checks each one
 * against the catalog and fixed bounds, and keeps them by id in an unmodifiable map that preserves
 * file order. The cost, cooldown, bindability and text methods check specialized sources in a
 * fixed order (revamp modules, signature specs, auras, named power families) before they fall back
 * to the loaded definition and its catalog entry. The text builders return display strings that
 * mix localization keys with literal Portuguese text. The damage helpers turn a definition's
 * condition and hit context into numbers. A failure in loading or validation makes class
 * initialization fail, so no method here can run with a partial map.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.revamp.RevampModules;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Explicit R4 operational definitions. */
public final class PowerDefinitions {
	/**
	 * Dispatch category of a definition. mechanicLabel and targetLabel switch over it with no
	 * default, so a new constant will not compile until both switches give it a case.
	 */
	public enum Mechanic {
		OBSERVE, OBSERVE_OR_BLOCK, BLOCK_SCAN, ITEM_SCAN, DIAGNOSE, SUPPORT_SCAN,
		PROJECTILE, EXPLOSIVE_PROJECTILE, CHAIN, BEAM, MELEE, CONE, CONTROL, AREA_CONTROL,
		GROUP_HEAL, HEAL_OVER_TIME, CLEANSE, TREAT, SELF_EFFECT, GUARD, VIGOR, DASH, GROW, SPECIAL,
		SURVEY, MARK, BATTLE_STANCE, GROUP_EFFECT, DECOY, MOB_COMMAND, SUMMON, TRAP, ZONE, DISARM, STEAL_EFFECT,
		COPY_EFFECT, REPLAY_EFFECT, REPAIR, COLLECT, HARVEST, BLOCK_USE, MOVE_ANCHOR, PHASE,
		DRAIN, REPEL_SHOTS, FOCUS_ITEM
	}

	/** Mechanics that require an explicit operation in their definition. */
	public static final Set<Mechanic> HANDLED = Set.copyOf(EnumSet.of(Mechanic.SURVEY, Mechanic.MARK, Mechanic.BATTLE_STANCE,
			Mechanic.GROUP_EFFECT, Mechanic.DECOY, Mechanic.MOB_COMMAND, Mechanic.SUMMON,
			Mechanic.TRAP, Mechanic.ZONE, Mechanic.DISARM, Mechanic.STEAL_EFFECT, Mechanic.COPY_EFFECT,
			Mechanic.REPLAY_EFFECT, Mechanic.REPAIR, Mechanic.COLLECT, Mechanic.HARVEST,
			Mechanic.BLOCK_USE, Mechanic.MOVE_ANCHOR, Mechanic.PHASE, Mechanic.DRAIN,
			Mechanic.REPEL_SHOTS, Mechanic.FOCUS_ITEM));

	/**
	 * Allowed values of Definition.operation. validate rejects any non-blank operation outside
	 * this set, and several methods below match these strings literally.
	 */
	public static final Set<String> OPERATIONS = Set.of("survey", "aura", "behavior", "terrain", "weather",
			"equipment", "mark", "stance", "antiheal", "guard", "group", "disguise", "decoy", "convert",
			"command", "taunt", "confuse", "spirit", "beast", "machine", "plant", "corpse", "trap",
			"zone_hostile", "zone_ally", "disarm", "steal", "steal_attack", "copy", "replay", "repair",
			"collect", "harvest", "door", "lock", "redstone", "anchor", "return", "phase", "drain",
			"repel", "scroll_frost", "scroll_heal", "scroll_guard", "scroll_wind", "scroll_numb",
			"prepare", "swap", "purge", "release", "fortune", "fortune_release");

	/**
	 * Ticks must be 1..2400 and the amplifier 0..2. The amplifier is zero-based and is shown as
	 * amplifier + 1.
	 */
	public record Effect(String id, int ticks, int amplifier) { }
	/**
	 * The id must match minecraft:[a-z0-9_]+ and the count must be 1..8, as validate enforces.
	 */
	public record Material(String id, int count) { }
	public record Definition(String id, Mechanic mechanic, String runtimeDescription, String limitations,
			boolean adaptationComplete, String sourceMechanic, double cost, long cooldownTicks,
			int channelTicks, double range, int durationTicks, double damage, double heal, double radius,
			int targetCap, double speed, double knockback, List<Effect> effects, List<Material> materials,
			String condition, String inspection, String operation, boolean activeAdaptation) {
		/**
		 * List.copyOf makes both lists immutable and throws on a null list or a null element, so
		 * effects and materials must be present, even if empty. A null operation becomes empty so
		 * later operation().equals calls cannot throw.
		 */
		public Definition {
			effects = List.copyOf(effects);
			materials = List.copyOf(materials);
			operation = operation == null ? "" : operation;
		}
	}
	/**
	 * Top-level shape of the resource. load accepts only schemaVersion 1 and validates every entry
	 * of abilities.
	 */
	private record Data(int schemaVersion, String scope, String policy, List<Definition> abilities) { }

	/**
	 * Allowed status effect ids for Effect.id. effectLabel gives display names for the same ids.
	 */
	private static final Set<String> EFFECTS = Set.of("speed", "slowness", "weakness", "regeneration",
			"water_breathing", "dolphins_grace", "night_vision", "fire_resistance", "jump_boost",
			"absorption", "resistance", "slow_falling", "poison", "blindness", "glowing", "invisibility",
			"strength", "haste", "levitation", "nausea", "mining_fatigue", "wither", "hunger", "luck");
	/**
	 * Allowed values of Definition.condition. Some of them change damage in primaryDamage and
	 * chainDamage, and others only add a text line in baseDetailLines.
	 */
	private static final Set<String> CONDITIONS = Set.of("none", "double_undead", "wet_primary", "shadow_needle",
			"wounded_execution", "weakened", "wounded", "undead_only", "anti_heal", "face_caster",
			"break_in_light", "grounded", "fed", "out_of_combat", "poison", "physical_front", "steady",
			"mental", "sideways");
	/**
	 * Allowed values of Definition.inspection, checked in validate.
	 */
	private static final Set<String> INSPECTIONS = Set.of("", "behavior", "door", "aura", "material",
			"resonance", "nature", "ingredient", "soil");
	/**
	 * Static fields initialize in textual order, and load calls validate, which reads EFFECTS,
	 * CONDITIONS, INSPECTIONS, OPERATIONS and HANDLED. This field must stay below all of them, or
	 * validation would run while they are still null.
	 */
	private static final Map<String, Definition> DEFINITIONS = load();

	private PowerDefinitions() { }
	/**
	 * Returns the shared unmodifiable map, so callers cannot change it.
	 */
	public static Map<String, Definition> all() { return DEFINITIONS; }
	/**
	 * Returns null for an id that has no loaded definition.
	 */
	public static Definition get(String id) { return DEFINITIONS.get(id); }
	public static Set<String> ids() { return DEFINITIONS.keySet(); }
	/**
	 * Builds a new unmodifiable set on each call from the definitions whose adaptation is marked
	 * complete.
	 */
	public static Set<String> completeIds() {
		return DEFINITIONS.values().stream().filter(Definition::adaptationComplete).map(Definition::id)
				.collect(Collectors.toUnmodifiableSet());
	}

	/** Whether the power can be bound for active casting. */
	public static boolean bindable(String id) {
		// A revamp module decides by itself: only kind "passiva" is not bindable. Next, any
		// signature spec is bindable. Otherwise the catalog ability must exist, and then an aura,
		// the catalog flag or an active adaptation in the definition each makes it bindable. The
		// last of these needs d non-null, because && binds tighter than ||.
		if (RevampModules.get(id) != null) return !RevampModules.get(id).design().kind().equals("passiva");
		if (SignatureDefinitions.get(id) != null) return true;
		Catalog.Ability a = Catalog.INSTANCE.ability(id);
		Definition d = get(id);
		return a != null
				&& (AuraDefinitions.get(id) != null || a.bindable() || d != null && d.activeAdaptation());
	}

	/**
	 * Sources are checked in order: revamp, signature, aura cost, then a free case, then catalog
	 * and definition. The result -1.0 means no cost is known.
	 */
	public static double effectiveCost(String id) {
		RevampModules.Definition revamp = RevampModules.get(id);
		if (revamp != null) return revamp.cost();
		SignatureDefinitions.Spec signature = SignatureDefinitions.get(id);
		if (signature != null) return signature.cost();
		AuraDefinitions.Aura aura = AuraDefinitions.get(id);
		if (aura != null) return aura.activationCost();
		// This named id and every information reading cost nothing.
		if ("hanged_man_5_troca_e_libertacao_de_alma".equals(id) || PracticalReadings.information(id)) return 0.0;
		Catalog.Ability a = Catalog.INSTANCE.ability(id);
		Definition d = get(id);
		// The catalog ability must exist. An active adaptation uses the definition cost. Otherwise
		// a non-negative catalog cost wins, and a negative one falls back to the definition.
		// Example: catalog 5, definition 8 gives 5, or 8 if the adaptation is active. Catalog -1
		// with definition 8 gives 8.
		return a == null ? -1.0 : d != null && d.activeAdaptation() ? d.cost() : a.cost() >= 0.0 ? a.cost() : d == null ? -1.0 : d.cost();
	}

	/**
	 * Uses the same order of sources as effectiveCost, in server ticks. Auras take 20 ticks, the
	 * named id 10 and information readings 80. -1 means unknown.
	 */
	public static long effectiveCooldown(String id) {
		RevampModules.Definition revamp = RevampModules.get(id);
		if (revamp != null) return revamp.cooldown();
		SignatureDefinitions.Spec signature = SignatureDefinitions.get(id);
		if (signature != null) return signature.cooldownTicks();
		if (AuraDefinitions.get(id) != null) return 20L;
		if ("hanged_man_5_troca_e_libertacao_de_alma".equals(id)) return 10L;
		if (PracticalReadings.information(id)) return 80L;
		Catalog.Ability a = Catalog.INSTANCE.ability(id);
		Definition d = get(id);
		// Same fallback as the cost. An active adaptation uses the definition, otherwise a
		// non-negative catalog value, and otherwise the definition value or -1 if there is none.
		return a == null ? -1L : d != null && d.activeAdaptation() ? d.cooldownTicks()
				: a.cooldownTicks() >= 0L ? a.cooldownTicks() : d == null ? -1L : d.cooldownTicks();
	}

	/**
	 * Auras get their localization key first. An id with no definition gets the same literal label
	 * as SPECIAL.
	 */
	public static String mechanicLabel(String id) {
		if (AuraDefinitions.get(id) != null) return "lotm.skills.sustained";
		Definition d = get(id);
		if (d == null) return "Poder especializado";
		return switch (d.mechanic()) {
			case OBSERVE, OBSERVE_OR_BLOCK, BLOCK_SCAN, ITEM_SCAN, DIAGNOSE, SUPPORT_SCAN, SURVEY, MARK -> "Percepção e análise";
			case PROJECTILE, EXPLOSIVE_PROJECTILE -> "Projétil com colisão";
			case CHAIN, BEAM -> "Ataque de energia";
			case MELEE, CONE -> "Ataque direto";
			case CONTROL, AREA_CONTROL -> "Controle temporário";
			case GROUP_HEAL, HEAL_OVER_TIME, CLEANSE, TREAT -> "Tratamento";
			case SELF_EFFECT, GUARD, VIGOR, BATTLE_STANCE, GROUP_EFFECT -> "Postura ou benefício";
			case DASH, MOVE_ANCHOR, PHASE -> "Movimento";
			case GROW, REPAIR, COLLECT, HARVEST, BLOCK_USE, FOCUS_ITEM -> "Interação com o mundo";
			case SPECIAL -> "Poder especializado";
			case DECOY, MOB_COMMAND, SUMMON -> "Auxiliares e ordens";
			case TRAP, ZONE -> "Área persistente";
			case DISARM, STEAL_EFFECT, COPY_EFFECT, REPLAY_EFFECT, DRAIN, REPEL_SHOTS -> "Transferência ou proteção";
		};
	}

	/**
	 * Two fixed ids whose target is always the caster. This overrides the mechanic-based target
	 * text and suppresses the range line.
	 */
	public static boolean selfTreatment(String id) {
		return Set.of("black_emperor_8_resistencia_psicologica", "abyss_8_sangue_frio").contains(id);
	}

	/**
	 * Eight ids have fixed Portuguese names. Any other id loses the minecraft: prefix and has its
	 * underscores turned into spaces, so minecraft:glow_berries becomes "glow berries".
	 */
	public static String materialLabel(String id) {
		return switch (id) {
			case "minecraft:bone_meal" -> "Farinha de osso";
			case "minecraft:cooked_beef" -> "Filé";
			case "minecraft:feather" -> "Pena";
			case "minecraft:honey_bottle" -> "Frasco de mel";
			case "minecraft:ink_sac" -> "Bolsa de tinta";
			case "minecraft:iron_ingot" -> "Lingote de ferro";
			case "minecraft:paper" -> "Papel";
			case "minecraft:poppy" -> "Papoula";
			default -> id.replace("minecraft:", "").replace('_', ' ');
		};
	}

	/**
	 * Specialized families win in this order: aura, grazing, door, scribe. Then the definition
	 * decides, and selfTreatment is checked before the mechanic switch.
	 */
	public static String targetLabel(String id) {
		if (AuraDefinitions.get(id) != null) return "lotm.skills.targets_aura";
		if (GrazingPowers.handles(id)) return "lotm.grazing.title";
		if (DoorPowers.describes(id)) return "lotm.door.title";
		if (ScribePowers.handles(id)) return "lotm.scribe.title";
		Definition d = get(id);
		if (d == null) return "Conforme a descrição";
		if (selfTreatment(id)) return "Você";
		return switch (d.mechanic()) {
			case OBSERVE, OBSERVE_OR_BLOCK -> "Estado público de criaturas ou blocos visíveis";
			case BLOCK_SCAN, SUPPORT_SCAN, GROW, TRAP, HARVEST, BLOCK_USE -> "Blocos visíveis, carregados e autorizados";
			case ITEM_SCAN, REPAIR, FOCUS_ITEM -> "Seu objeto ou inventário";
			case DIAGNOSE, GROUP_HEAL, HEAL_OVER_TIME, CLEANSE, TREAT, GROUP_EFFECT -> "lotm.usability.allies";
			case PROJECTILE, EXPLOSIVE_PROJECTILE, CHAIN, BEAM, MELEE, CONE, MARK, DISARM,
					STEAL_EFFECT, DRAIN -> "lotm.skills.targets_damage";
			case CONTROL, AREA_CONTROL -> "lotm.skills.targets_control";
			case SELF_EFFECT, GUARD, VIGOR, DASH, REPLAY_EFFECT, MOVE_ANCHOR, PHASE, REPEL_SHOTS -> "Você";
			case SPECIAL -> "Conforme a descrição do poder especializado";
			// SURVEY text depends on the operation. Any operation other than weather, equipment or
			// terrain falls to the creatures text.
			case SURVEY -> switch (d.operation()) {
				case "weather" -> "Condições atuais da dimensão";
				case "equipment" -> "Seu objeto na mão principal";
				case "terrain" -> "Bloco visível e autorizado";
				default -> "Criaturas visíveis; jogadores protegidos";
			};
			case BATTLE_STANCE -> "Você; benefício no próximo golpe real contra hostil comum";
			case DECOY, SUMMON -> "Seus auxiliares; até dois ativos";
			// command and release address the caster's own helpers and convert targets one
			// hostile. Every other operation, such as taunt or confuse, gets the generic hostile
			// text.
			case MOB_COMMAND -> switch (d.operation()) {
				case "command", "release" -> "Seus auxiliares; até dois ativos";
				case "convert" -> "Hostil comum com até 50% da vida";
				default -> "Hostil comum visível; jogadores, chefes e contatos protegidos";
			};
			// Only zone_ally counts allies. Every other ZONE operation reads as hostile.
			case ZONE -> d.operation().equals("zone_ally") ? "Você, aliados do mesmo time e seus pets" : "Hostis comuns na área";
			case COPY_EFFECT -> "lotm.skills.targets_copy";
			case COLLECT -> "Itens no chão, com as regras normais de coleta";
		};
	}

	/**
	 * A signature returns four fixed lines and an aura returns one key. Otherwise the base lines
	 * get extra lines in order: aim help if it is not blank, mobile cast if the power is bindable,
	 * resonance help if it is not empty, then companion and control help.
	 */
	public static List<String> detailLines(String id) {
		SignatureDefinitions.Spec signature = SignatureDefinitions.get(id);
		if (signature != null) return List.of(signature.key(), "lotm.signature.controls",
				"lotm.skills.mobile_cast", aimHelp(id));
		AuraDefinitions.Aura aura = AuraDefinitions.get(id);
		if (aura != null) return List.of(aura.descriptionKey());

		ArrayList<String> lines = new ArrayList<>(baseDetailLines(id));
		if (!aimHelp(id).isBlank()) lines.add(aimHelp(id));
		if (bindable(id)) lines.add("lotm.skills.mobile_cast");
		String extra = CombatResonance.help(id);
		if (!extra.isEmpty()) lines.add(extra);
		Definition def = get(id);
		// The parentheses group SUMMON with MOB_COMMAND using command, convert or release, so the
		// grazing exclusion applies to both.
		if (def != null && (def.mechanic() == Mechanic.SUMMON || def.mechanic() == Mechanic.MOB_COMMAND
				&& Set.of("command", "convert", "release").contains(def.operation()))
				&& !GrazingPowers.handles(id)) {
			lines.add("lotm.p08.companion_help");
		}
		// This depends only on the convert operation, whatever the mechanic, so a convert
		// MOB_COMMAND power gets both help lines.
		if (def != null && def.operation().equals("convert") && !GrazingPowers.handles(id)) {
			lines.add("lotm.p08.control_help");
		}
		// Returns an immutable copy, so callers cannot change the assembled lines.
		return List.copyOf(lines);
	}

	/**
	 * Specialized families return short fixed lists first. The grazing branch reads
	 * get(id).channelTicks(), so any grazing id needs a loaded definition. Ticks are divided by 20
	 * to give seconds, so a cooldown of 60 shows as "3 s" and 30 as "1.5 s".
	 */
	private static List<String> baseDetailLines(String id) {
		if (AnalystPowers.handles(id)) return List.of("lotm.p08.analysis_help", tuning(id));
		if (FacelessPowers.handles(id)) return List.of("lotm.p08.mask_help", tuning(id));
		if (GrazingPowers.handles(id))
			return List.of(GrazingPowers.description(id),
					"Custo-base " + number(effectiveCost(id)) + " SP • Recarga "
							+ number(effectiveCooldown(id) / 20.0) + " s • Preparo "
							+ number(get(id).channelTicks() / 20.0) + " s");
		if (DoorPowers.describes(id))
			return List.of(DoorPowers.description(id), "lotm.door.controls");
		if (ScribePowers.handles(id))
			return List.of(ScribePowers.description(id), "lotm.scribe.controls");
		Definition d = get(id);
		if (d == null) return List.of();
		List<String> lines = new ArrayList<>();
		// Fallback notes for copy, disarm and the plain steal operation come first, matching the
		// suffixes baseDescription appends.
		if (d.mechanic() == Mechanic.COPY_EFFECT) lines.add("lotm.skills.copy_fallback");
		if (d.mechanic() == Mechanic.DISARM) lines.add("lotm.skills.disarm_fallback");
		if (d.mechanic() == Mechanic.STEAL_EFFECT && d.operation().equals("steal"))
			lines.add("lotm.skills.steal_fallback");
		if (PracticalReadings.help(id) != null) lines.add(PracticalReadings.help(id));
		if (d.mechanic() == Mechanic.CLEANSE && d.durationTicks() > 0)
			lines.add("lotm.usability.preventive");
		lines.add(mechanicLabel(id));
		if (!PathwayCombat.help(id).isEmpty()) lines.add(PathwayCombat.help(id));
		lines.add("Alvo: " + targetLabel(id) + ".");
		lines.add("Custo-base " + number(effectiveCost(id)) + " SP • Recarga "
				+ number(effectiveCooldown(id) / 20.0) + " s • Preparo "
				+ number(d.channelTicks() / 20.0) + " s");
		// Range is shown only for powers that reach away from the caster. Self, group, summon and
		// zone mechanics are excluded, FOCUS_ITEM only counts for the frost and numb scrolls, and
		// MOB_COMMAND release is excluded.
		boolean usesRange = !selfTreatment(id) && !Set.of(Mechanic.SELF_EFFECT, Mechanic.GUARD, Mechanic.VIGOR,
				Mechanic.BATTLE_STANCE, Mechanic.GROUP_EFFECT, Mechanic.GROUP_HEAL, Mechanic.REPAIR,
				Mechanic.REPLAY_EFFECT, Mechanic.REPEL_SHOTS, Mechanic.COLLECT, Mechanic.ZONE, Mechanic.SUMMON,
				Mechanic.DECOY, Mechanic.SPECIAL).contains(d.mechanic())
				&& (d.mechanic() != Mechanic.FOCUS_ITEM || d.operation().equals("scroll_frost")
				|| d.operation().equals("scroll_numb"))
				&& (d.mechanic() != Mechanic.MOB_COMMAND || !d.operation().equals("release"));
		// A range of zero is allowed by validate and then prints nothing.
		if (usesRange && d.range() > 0.0) lines.add("Alcance: " + number(d.range()) + " blocos");
		if (d.radius() > 0.0) lines.add("Raio: " + number(d.radius()) + " blocos");
		if (d.mechanic() == Mechanic.SUMMON || d.mechanic() == Mechanic.DECOY) lines.add("Invocação a 2 blocos; afastar-se 32 blocos encerra o auxiliar.");
		// Only multi-target mechanics show the per-pulse cap. validate keeps it in 1..8.
		if (Set.of(Mechanic.EXPLOSIVE_PROJECTILE, Mechanic.BEAM, Mechanic.CHAIN, Mechanic.CONE,
				Mechanic.AREA_CONTROL, Mechanic.SURVEY, Mechanic.ZONE, Mechanic.TRAP, Mechanic.GROUP_HEAL,
				Mechanic.COLLECT).contains(d.mechanic()))
			lines.add("Limite por disparo, consulta ou pulso: " + d.targetCap() + " alvo(s)");
		if (d.durationTicks() > 0) lines.add("Janela do efeito: " + number(d.durationTicks() / 20.0) + " s");
		if (d.mechanic() == Mechanic.GROUP_EFFECT) lines.add("Afeta você e até " + d.targetCap()
				+ " aliados; seu próprio personagem não ocupa uma vaga de aliado.");
		if (d.mechanic() == Mechanic.TRAP || d.mechanic() == Mechanic.ZONE)
			lines.add("Uma área ativa por personagem; criar outra substitui a anterior.");
		if (d.mechanic() == Mechanic.BATTLE_STANCE)
			lines.add("Uma postura preparada; ativar outra substitui a anterior. O próximo golpe físico consome a postura.");
		if (d.mechanic() == Mechanic.FOCUS_ITEM && d.operation().equals("fortune"))
			lines.add("Reserva máxima: 3 cargas. Reserva cheia recusa o gasto.");
		if (d.mechanic() == Mechanic.FOCUS_ITEM && d.operation().equals("scroll_heal"))
			lines.add("Se não houver cura real no uso, o pergaminho permanece no inventário.");
		// The level is amplifier + 1, so {speed, 200 ticks, amplifier 1} reads "Velocidade 2 por
		// 10 s".
		if (!d.effects().isEmpty()) lines.add("Estados: " + String.join("; ", d.effects().stream()
				.map(e -> effectLabel(e.id()) + " " + (e.amplifier() + 1) + " por "
						+ number(e.ticks() / 20.0) + " s").toList()));
		// Only these five conditions add a text line. The damage conditions and the others add
		// none.
		String condition = switch (d.condition()) {
			case "out_of_combat" -> "Dez segundos sem sofrer dano";
			case "fed" -> "Jogadores com pelo menos 12 pontos de fome";
			case "break_in_light" -> "Luz 12 ou maior encerra o controle";
			case "physical_front" -> "Golpes físicos vindos da frente";
			case "sideways" -> "Deslocamento lateral";
			default -> "";
		};
		if (!condition.isBlank()) lines.add("Condição: " + condition + ".");
		// Each material becomes "count × name", for example "2 × Papel".
		if (!d.materials().isEmpty()) lines.add("Consome: " + String.join(", ",
				d.materials().stream().map(m -> m.count() + " × " + materialLabel(m.id())).toList()) + ".");
		return List.copyOf(lines);
	}

	public static String aimHelp(String id) {
		SignatureDefinitions.Spec signature = SignatureDefinitions.get(id);
		// Signatures always get a non-blank key: SUNBEAM aims as a beam, THUNDER and SYNTHESIS as
		// projectiles, the locked arts as locked, and every other art as a mobile cast.
		if (signature != null) return switch (signature.art()) {
			case SUNBEAM -> "lotm.aim.beam"; case THUNDER, SYNTHESIS -> "lotm.aim.projectile";
			case VOLLEY -> "lotm.aim.locked";
			case INTENTION, TETHER, SOUL, FLANK, INTERPOSE -> "lotm.aim.locked"; default -> "lotm.skills.mobile_cast"; };
		// These two ids use projectile aiming whatever their definition says.
		if (id.equals("moon_9_frasco_irritante") || id.equals("sun_8_r2_chama_clara"))
			return "lotm.aim.projectile";
		Definition d = get(id);
		if (d == null) return "";
		// Mechanics that need no aim return an empty string, which detailLines treats as no line.
		return switch (d.mechanic()) {
			case OBSERVE, OBSERVE_OR_BLOCK, BLOCK_SCAN, DIAGNOSE, MELEE, CONTROL, HEAL_OVER_TIME, CLEANSE, TREAT,
					MARK, DISARM, STEAL_EFFECT, COPY_EFFECT, DRAIN -> "lotm.aim.locked";
			case PROJECTILE, EXPLOSIVE_PROJECTILE, CHAIN -> "lotm.aim.projectile";
			case BEAM -> "lotm.aim.beam";
			case CONE -> "lotm.aim.cone";
			default -> "";
		};
	}

	/**
	 * Gives the same list as detailLines under a second name.
	 */
	public static List<String> combatDetails(String id) { return detailLines(id); }

	/**
	 * Unlisted ids fall back to their raw id with underscores turned into spaces.
	 */
	private static String effectLabel(String id) {
		return switch (id) {
			case "speed" -> "Velocidade";
			case "slowness" -> "Lentidão";
			case "weakness" -> "Fraqueza";
			case "regeneration" -> "Regeneração";
			case "water_breathing" -> "Respiração aquática";
			case "dolphins_grace" -> "Graça do golfinho";
			case "night_vision" -> "Visão noturna";
			case "fire_resistance" -> "Resistência ao fogo";
			case "jump_boost" -> "Salto";
			case "absorption" -> "Absorção";
			case "resistance" -> "Resistência";
			case "slow_falling" -> "Queda lenta";
			case "poison" -> "Veneno";
			case "blindness" -> "Cegueira";
			case "glowing" -> "Brilho";
			case "invisibility" -> "Invisibilidade";
			case "strength" -> "Força";
			case "haste" -> "Pressa";
			case "levitation" -> "Levitação";
			case "nausea" -> "Náusea";
			case "mining_fatigue" -> "Fadiga de mineração";
			case "wither" -> "Decomposição";
			case "hunger" -> "Fome";
			case "luck" -> "Sorte";
			default -> id.replace('_', ' ');
		};
	}
	/**
	 * Single-string form of the details. A signature or aura gives only its key. Otherwise
	 * resonance help, if any, is appended after one space.
	 */
	public static String describe(String id) {
		SignatureDefinitions.Spec signature = SignatureDefinitions.get(id);
		if (signature != null) return signature.key();
		AuraDefinitions.Aura aura = AuraDefinitions.get(id);
		if (aura != null) return aura.descriptionKey();
		String extra = CombatResonance.help(id);
		return baseDescription(id) + (extra.isEmpty() ? "" : " " + extra);
	}

	/**
	 * Precedence runs analyst, faceless, a SkillRevisions override, three named ids, then grazing,
	 * door and scribe, and finally the definition. An id with no definition gives an empty string.
	 */
	private static String baseDescription(String id) {
		if (AnalystPowers.handles(id))
			return "Ativa na adaptação Minecraft. lotm.p08.analysis_help";
		if (FacelessPowers.handles(id))
			return "Ativa na adaptação Minecraft. lotm.p08.mask_help";
		String revised = SkillRevisions.description(id);
		if (revised != null) return revised;
		if (id.equals("fool_5_criar_e_comandar_marionete")) return "lotm.combat.marionette";
		if (id.equals("justiciar_5_zona_de_tregua")) return "lotm.combat.prohibition";
		if (Set.of("moon_6_laboratorio_de_combinacoes", "mother_6_cruzamento_experimental").contains(id))
			return "lotm.combat.healing_scroll";
		if (GrazingPowers.handles(id)) return GrazingPowers.description(id);
		if (DoorPowers.describes(id)) return DoorPowers.description(id);
		if (ScribePowers.handles(id)) return ScribePowers.description(id);
		Definition d = get(id);
		// Built in this order: the active prefix, the runtime description, one fallback key chosen
		// by mechanic, the limitations if not blank, the cost, recharge and channel times, then
		// the materials.
		return d == null ? ""
				: (d.activeAdaptation() ? "Ativa na adaptação Minecraft. " : "") + d.runtimeDescription()
						+ (d.mechanic() == Mechanic.DISARM ? " lotm.skills.disarm_fallback"
								: d.mechanic() == Mechanic.COPY_EFFECT ? " lotm.skills.copy_fallback"
										: d.mechanic() == Mechanic.STEAL_EFFECT && d.operation().equals("steal") ? " lotm.skills.steal_fallback" : "")
						+ (d.limitations().isBlank() ? "" : " Adaptação: " + d.limitations()) + " Custo-base: "
						+ number(effectiveCost(id)) + " SP; recarga: " + number(effectiveCooldown(id) / 20.0)
						+ " s; preparo: " + number(d.channelTicks() / 20.0) + " s."
						+ (d.materials().isEmpty() ? ""
								: " Consome: " + String.join(", ", d.materials().stream()
										.map(m -> m.count() + " × " + materialLabel(m.id())).toList()) + ".");
	}

	/** Casting delay in server ticks. */
	public static int preparationTicks(String id) {
		// Analyst powers prepare for 40 ticks, except one id that takes 10. Faceless powers take
		// 10, scribe delegates, and unknown ids take 0.
		if (AnalystPowers.handles(id))
			return id.equals("white_tower_6_r2_reflexo_da_tese") ? 10 : 40;
		if (FacelessPowers.handles(id)) return 10;
		if (ScribePowers.handles(id)) return ScribePowers.preparationTicks(id);
		Definition d = get(id);
		return d == null ? 0 : d.channelTicks();
	}

	/**
	 * Uses preparationTicks rather than channelTicks, so analyst and faceless powers show their
	 * fixed preparation time.
	 */
	private static String tuning(String id) {
		return "Custo-base " + number(effectiveCost(id)) + " SP • Recarga "
				+ number(effectiveCooldown(id) / 20.0) + " s • Preparo "
				+ number(preparationTicks(id) / 20.0) + " s";
	}

	private static String number(double value) {
		// Whole values print with no decimals and others with one, using a dot under Locale.ROOT.
		// So 3.0 gives "3", 0.75 gives "0.8" and -1.0 gives "-1".
		return value == (long) value ? Long.toString((long) value) : String.format(Locale.ROOT, "%.1f", value);
	}

	private static Map<String, Definition> load() {
		// Every failure is rethrown as IllegalStateException with the cause attached: a missing
		// resource, a read or parse error, a null or wrong-version document, a null ability list
		// or a rejected definition.
		try (var in = PowerDefinitions.class.getResourceAsStream("/lotm/expansion-powers.json")) {
			if (in == null) throw new IllegalStateException("Missing explicit expansion power definitions");
			Data data = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Data.class);
			// A null result, as Gson returns for empty input, fails here as well as a wrong
			// version.
			require(data != null && data.schemaVersion() == 1, "Power schema");
			Map<String, Definition> result = new LinkedHashMap<>();
			for (Definition d : data.abilities()) {
				validate(d);
				// put returns the earlier value for a repeated id, so a duplicate fails, and
				// LinkedHashMap keeps the file's order.
				require(result.put(d.id(), d) == null, "Duplicate power " + d.id());
			}
			require(!result.isEmpty(), "Empty power definitions");
			return Collections.unmodifiableMap(result);
		} catch (Exception failure) {
			throw new IllegalStateException("Invalid explicit expansion powers", failure);
		}
	}

	/**
	 * Public, so single definitions can be checked outside load. Every rule throws
	 * IllegalArgumentException with its message.
	 */
	public static void validate(Definition d) {
		require(d != null && d.id() != null && d.mechanic() != null, "Power identity/dispatch");
		Catalog.Ability ability = Catalog.INSTANCE.ability(d.id());
		require(ability != null, "Unknown R4 power " + d.id());
		Catalog.Sequence sequence = Catalog.INSTANCE.sequence(ability.sequenceId());
		// The ability's sequence level must be 5..9, and the three sequences below keep their own
		// adapters.
		require(sequence.level() >= 5 && sequence.level() <= 9, "Power outside target scope");
		require(!Set.of("fool_9", "fool_8", "fool_7").contains(sequence.id()), "Existing specific adapter must remain authoritative");
		// This must equal the catalog description exactly, so any change to catalog text makes
		// loading fail until the definition is revisited.
		require(d.sourceMechanic() != null && d.sourceMechanic().equals(ability.description()), "Source mechanic changed silently");
		require(d.runtimeDescription() != null && !d.runtimeDescription().isBlank()
				&& d.limitations() != null, "Missing operational description");
		// A partial adaptation must explain its limit, and an active adaptation may not use the
		// SPECIAL mechanic.
		require(d.adaptationComplete() || !d.limitations().isBlank(), "Partial adaptation must describe its limit");
		require(!d.activeAdaptation() || d.mechanic() != Mechanic.SPECIAL, "Specific true passives cannot be silently activated");
		// Cost is 0..200 and cooldown at most 12000 ticks. Channel time is at most 200 ticks and
		// duration at most 2400 ticks.
		require(finite(d.cost(), 0.0, 200.0) && d.cooldownTicks() >= 0L && d.cooldownTicks() <= 12_000L,
				"Unconfigured runtime cost");
		require(d.channelTicks() >= 0 && d.channelTicks() <= 200 && d.durationTicks() >= 0 && d.durationTicks() <= 2400,
				"Unbounded time");
		require(finite(d.range(), 0.0, 32.0) && finite(d.radius(), 0.0, 16.0)
				&& finite(d.damage(), 0.0, 40.0) && finite(d.heal(), 0.0, 32.0), "Unbounded effect");
		require(d.targetCap() >= 1 && d.targetCap() <= 8 && finite(d.speed(), 0.1, 4.0)
				&& finite(d.knockback(), -1.5, 1.5), "Unbounded geometry");
		require(CONDITIONS.contains(d.condition()) && INSPECTIONS.contains(d.inspection()),
				"Unknown condition/inspection");
		require(d.operation().isBlank() || OPERATIONS.contains(d.operation()), "Unknown explicit mechanic operation");
		// Mechanics in HANDLED need a non-blank operation, while other mechanics may leave it
		// blank.
		require(!HANDLED.contains(d.mechanic()) || !d.operation().isBlank(), "Missing explicit operation");
		require(d.effects().size() <= 4 && d.materials().size() <= 4, "Unbounded ingredients/effects");
		// add returns false for a repeated id, so a duplicate effect or material fails its
		// require.
		Set<String> effects = new HashSet<>(), materials = new HashSet<>();
		for (Effect e : d.effects()) require(EFFECTS.contains(e.id()) && e.ticks() > 0 && e.ticks() <= 2400
				&& e.amplifier() >= 0 && e.amplifier() <= 2 && effects.add(e.id()), "Invalid status effect");
		for (Material m : d.materials()) require(m.id().matches("minecraft:[a-z0-9_]+") && m.count() > 0
				&& m.count() <= 8 && materials.add(m.id()), "Invalid real ingredient");
		// Mechanic-specific limits: GROW reaches at most 4 targets and needs materials. Control
		// lasts 1..60 ticks, heal over time needs both duration and healing, and taunt or confuse
		// lasts 1..80 ticks.
		if (d.mechanic() == Mechanic.GROW) require(d.targetCap() <= 4 && !d.materials().isEmpty(),
				"Cultivation needs finite real nutrition");
		if (d.mechanic() == Mechanic.CONTROL || d.mechanic() == Mechanic.AREA_CONTROL)
			require(d.durationTicks() > 0 && d.durationTicks() <= 60, "Mob control limit");
		if (d.mechanic() == Mechanic.HEAL_OVER_TIME)
			require(d.durationTicks() > 0 && d.heal() > 0.0, "Treatment budget");
		if (d.mechanic() == Mechanic.MOB_COMMAND && Set.of("taunt", "confuse").contains(d.operation()))
			require(d.durationTicks() > 0 && d.durationTicks() <= 80, "Attention override must be finite");
	}

	public static boolean finite(double value, double min, double max) {
		// Bounds are inclusive. NaN and infinities fail even when a bound would seem to allow
		// them.
		return Double.isFinite(value) && value >= min && value <= max;
	}

	public static double chainDamage(Definition d, int index) {
		// Only the first target, at index 0, uses d.damage(). Every later hop deals a fixed 12
		// with wet_primary and 9 otherwise.
		return index == 0 ? d.damage() : d.condition().equals("wet_primary") ? 12.0 : 9.0;
	}

	/**
	 * Splash never exceeds 8, so a definition with damage 20 splashes for 8.
	 */
	public static double splashDamage(Definition d) { return Math.min(8.0, d.damage()); }

	public static int splashTargets(Definition d, boolean directHit) {
		// A direct hit uses one of the target slots, so a cap of 3 leaves 2 splash targets. The
		// max keeps the result from going below zero.
		return Math.max(0, d.targetCap() - (directHit ? 1 : 0));
	}

	public static double primaryDamage(Definition d, boolean undead, boolean wounded,
			boolean spiritual, boolean bright) {
		// Order matters for shadow_needle: 3 is added before the 0.65 multiplier, so damage 6 that
		// is spiritual and bright gives (6+3)*0.65 = 5.85. double_undead doubles, so 10 becomes
		// 20, and wounded_execution replaces the value with 14. The result is capped at 40.
		double amount = d.damage();
		if (d.condition().equals("double_undead") && undead) amount *= 2.0;
		if (d.condition().equals("wounded_execution") && wounded) amount = 14.0;
		if (d.condition().equals("shadow_needle")) {
			if (spiritual) amount += 3.0;
			if (bright) amount *= .65;
		}
		return Math.min(40.0, amount);
	}

	private static void require(boolean condition, String message) {
		// Throws IllegalArgumentException, which load wraps in IllegalStateException.
		if (!condition) throw new IllegalArgumentException(message);
	}

}
