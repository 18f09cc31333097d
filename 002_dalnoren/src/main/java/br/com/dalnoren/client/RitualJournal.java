/*
 * Builds the ordered rows of the potion-readiness journal from a ClientSnapshot, each row tagged
 * with a Tone. It starts with a title, returns early when there is no next sequence or no playable
 * progression, then lists the ritual status and each achievement with its criteria or grouped
 * checklist. It finishes with the formula and digestion rows and a closing note. Most text is
 * fixed in code; translation keys pass through only for the choices heading and for titles with
 * that prefix.
 */
package br.com.dalnoren.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Stable factual state for the "When can I drink this potion?" journal. */
final class RitualJournal {
	enum Tone {
		TITLE, TEXT, MUTED, COMPLETE
	}

	record Row(String text, Tone tone) {
	}

	private RitualJournal() {
	}

	static List<Row> rows(ClientSnapshot snapshot) {
		ArrayList<Row> result = new ArrayList<>();
		ClientSnapshot.RitualConditions conditions = snapshot.ritualConditions;
		String target = conditions.targetName().isBlank() ? "Próxima poção" : conditions.targetName();
		// The sequence suffix appears only for targets 1 to 9; 0 and anything from 10 up show just
		// the name.
		result.add(new Row(target + (conditions.targetSequence() > 0 && conditions.targetSequence() < 10
				? " · Sequência " + conditions.targetSequence() : ""), Tone.TITLE));
		// Zero means there is no further sequence, so the ritual, formula and digestion rows are
		// all skipped.
		if (conditions.targetSequence() == 0) {
			result.add(new Row("Não há outra sequência disponível neste caminho.", Tone.MUTED));
			return List.copyOf(result);
		}
		// Both branches stop early: a target below 10 means the sequence has no progression, while
		// 10 and up means the requirements did not arrive.
		if (!conditions.implemented()) {
			result.add(new Row(conditions.targetSequence() < 10
					? "Esta sequência ainda não tem progressão jogável. O diário não anuncia um ritual disponível para ela."
					: "Os requisitos do ritual não foram recebidos. Atualize o diário para consultar as conquistas exigidas.",
					Tone.MUTED));
			return List.copyOf(result);
		}
		if (!conditions.required()) {
			result.add(new Row("A primeira poção, da Sequência 9, não exige ritual nem conquista anterior.", Tone.TEXT));
		} else {
			// The incomplete heading is the key string lotm.ritual.choices.choose; a completed
			// ritual gets literal text in COMPLETE tone.
			result.add(new Row(conditions.complete() ? "Ritual concluído" : "lotm.ritual.choices.choose",
					conditions.complete() ? Tone.COMPLETE : Tone.TITLE));
			if (!conditions.summary().isBlank())
				result.add(new Row(conditions.summary(), Tone.TEXT));
			if (!conditions.complete() && !conditions.nextTitle().isBlank()) {
				result.add(new Row(conditions.nextTitle().startsWith("lotm.ritual.choices.")
						? conditions.nextTitle() : "Próxima conquista: " + conditions.nextTitle(), Tone.TITLE));
				// The next action is shown only when no listed ritual already has it as its
				// description, so it does not appear twice.
				if (!conditions.nextAction().isBlank() && snapshot.rituals.stream().noneMatch(
						r -> r.description().equals(conditions.nextAction())))
					result.add(new Row(conditions.nextAction(), Tone.TEXT));
			}
			if (conditions.legacyAccepted())
				result.add(new Row("Seu ritual da versão anterior foi reconhecido. Essa conclusão preservada dispensa repetir o ritual; não concede as conquistas do Minecraft que ainda aparecem pendentes abaixo.",
						Tone.COMPLETE));
			if (snapshot.rituals.isEmpty())
				result.add(new Row("Nenhuma conquista foi recebida. Atualize o diário; uma lista vazia não conclui o ritual.", Tone.MUTED));
			for (ClientSnapshot.Ritual ritual : snapshot.rituals) {
				// Any source other than vanilla or mod gets the fallback label.
				String origin = switch (ritual.source()) {
					case "vanilla" -> "Minecraft";
					case "mod" -> "LotM";
					default -> "Origem não informada";
				};
				String state = !ritual.available() ? "INDISPONÍVEL" : ritual.complete() ? "CONCLUÍDA" : "PENDENTE";
				result.add(new Row((ritual.complete() ? "✓ " : "○ ") + ritual.title()
						+ " · " + origin + " · " + state, ritual.complete() ? Tone.COMPLETE : Tone.TEXT));
				result.add(new Row(ritual.description(), Tone.TEXT));
				// Unavailable achievements show a notice and no criteria, since they cannot count
				// as complete.
				if (!ritual.available()) {
					result.add(new Row("Esta conquista não está disponível no servidor. Ela não pode ser considerada concluída.",
							Tone.MUTED));
					continue;
				}
				// Grouped achievements use RitualChecklist's lines instead of the flat criterion
				// list below.
				if (!ritual.groups().isEmpty()) {
					for (String line : RitualChecklist.rows(ritual))
						result.add(new Row(line, Tone.MUTED));
					continue;
				}
				result.add(new Row(ritual.totalCriteria() > 0
						? "Critérios registrados: " + ritual.completedCriteria() + " / " + ritual.totalCriteria()
						: "Os critérios desta conquista não foram recebidos.", Tone.MUTED));
				// For example, a complete achievement with 1 of 2 criteria done adds the note
				// about alternatives.
				if (ritual.complete() && ritual.completedCriteria() < ritual.totalCriteria())
					result.add(new Row("Esta conquista aceita critérios alternativos. O servidor confirmou a conclusão; não é necessário fazer a outra alternativa.",
							Tone.COMPLETE));
				// Criteria are numbered from 1, and the number is shown only when there are two or
				// more; a single criterion gets a fixed label, and underscores in names become
				// spaces.
				int index = 0;
				for (ClientSnapshot.RitualCriterion criterion : ritual.criteria()) {
					index++;
					String label = ritual.totalCriteria() == 1 ? "Registro da conquista"
							: criterion.name().replace('_', ' ');
					result.add(new Row((criterion.complete() ? "✓ " : "○ ") + label
							+ (ritual.totalCriteria() > 1 ? " (" + index + ")" : ""),
							criterion.complete() ? Tone.COMPLETE : Tone.MUTED));
				}
			}
			result.add(new Row("Conquistas obtidas antes da poção atual também contam. Use Conquistas para consultar a tela do Minecraft.",
					Tone.MUTED));
		}
		// Reached in both the required and not-required ritual branches, so formula and digestion
		// rows always close the list.
		result.add(new Row("Condições separadas para beber a poção", Tone.TITLE));
		result.add(new Row((conditions.formulaKnown() ? "✓ " : "○ ") + "Fórmula do destino: "
				+ (conditions.formulaKnown() ? "lida" : conditions.formulaRequired() ? "encontre e leia o livro"
						: "leitura opcional para consultar os ingredientes"),
				conditions.formulaKnown() ? Tone.COMPLETE : Tone.TEXT));
		if (!conditions.formulaRequired())
			result.add(new Row("Ler a fórmula da Sequência 9 ajuda na consulta, mas não é requisito para beber. O livro físico continua necessário para preparar a poção no altar.",
					Tone.MUTED));
		// A required digestion of 0 reads as not required; otherwise current and required values
		// are shown through percent().
		if (conditions.digestionRequired() == 0)
			result.add(new Row("Digestão anterior: não exigida para a primeira poção.", Tone.TEXT));
		else {
			result.add(new Row("Digestão da poção atual: " + percent(conditions.digestionCurrent()) + "% / "
					+ percent(conditions.digestionRequired()) + "%", Tone.TEXT));
			result.add(new Row("Concluir o ritual não completa a atuação. Consulte Atuação para terminar a digestão.",
					Tone.MUTED));
		}
		result.add(new Row("O livro físico e os quatro ingredientes são usados no altar. O servidor confere todos os requisitos ao beber a poção.",
				Tone.MUTED));
		return List.copyOf(result);
	}

	/**
	 * Whole values print without decimals and others with one decimal, using Locale.ROOT so the
	 * separator is always a dot: 75.0 gives "75" and 33.33 gives "33.3".
	 */
	private static String percent(double value) {
		return value == Math.rint(value) ? Long.toString((long) value)
				: String.format(Locale.ROOT, "%.1f", value);
	}
}
