/*
 * Builds the ordered, immutable list of tone-tagged rows that a formula book page shows, from a
 * synced book and the player's snapshot. Each call takes one of three branches. A null or
 * not-yet-known book gets a placeholder. A ritual page gets prerequisites, digestion and
 * per-ritual progress. Any other page gets ingredient counts, sources and preparation time. Each
 * branch returns its own copy of the working list, and the caller decides what each Tone looks
 * like.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.presentation.IngredientDescriptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

public final class FormulaGuide {
    private FormulaGuide() {}

    /**
     * One display line: text is emitted exactly as built here, and tone carries its emphasis.
     */
    public record Row(String text, Tone tone) {}

    /**
     * ritualPage chooses the ritual branch over the ingredient branch. state is read only on the
     * ritual branch, so it must be non-null there.
     */
    public static List<Row> rows(ClientSnapshot.Book book, ClientSnapshot state, boolean ritualPage) {
        var rows = new ArrayList<Row>();
        if (book == null || !book.known()) {
            rows.add(new Row("Registrando a leitura do livro…", Tone.TITLE));
            rows.add(new Row("Os detalhes chegam do servidor. Aguarde a sincronização ou use Atualizar.",
                    Tone.MUTED));
            return List.copyOf(rows);
        }
        if (ritualPage) {
            rows.add(new Row("Para tomar esta poção", Tone.TITLE));
            // Sequence 9 is the entry point and needs nothing before it. Any other sequence points
            // back to sequence + 1, so a sequence 8 book asks for Sequence 9 at full digestion.
            if (book.sequence() == 9) {
                rows.add(new Row(
                        "Primeira poção: escolha este caminho e prepare a fórmula. Não exige poção anterior, atuação ou ritual.",
                        Tone.TEXT));
            } else {
                rows.add(new Row("Consuma primeiro a Sequência " + (book.sequence() + 1)
                        + " deste caminho e chegue a 100% de digestão na aba Atuação.", Tone.TEXT));
                // The live digestion figure appears only when the player already holds exactly
                // that prerequisite: the same pathway, with a current sequence one above the
                // book's. For example, a sequence 7 book with the player at 8 shows it. The row
                // turns COMPLETE from 100 up.
                if (book.pathway().equals(state.pathway)
                        && book.sequence() + 1 == state.sequence) {
                    rows.add(new Row("Sua digestão atual: " + number(state.digestion) + " / 100%",
                            state.digestion >= 100.0D ? Tone.COMPLETE : Tone.WARNING));
                }
                rows.add(new Row("lotm.ritual.choices.choose_detail", Tone.TEXT));
            }
            if (!book.ritualRequired()) {
                rows.add(new Row("Esta sequência não exige ritual de avanço.", Tone.COMPLETE));
            } else if (book.rituals().isEmpty()) {
                rows.add(new Row(
                        "O servidor não enviou um ritual jogável para esta sequência. Não há aprovação de ingestão nesta consulta.",
                        Tone.WARNING));
            } else {
                // The ready row is added once if any listed ritual has complete progress, not only
                // when all of them do.
                if (book.rituals().stream().anyMatch(ritual ->
                        state.ritualProgress.containsKey(ritual.id())
                                && state.ritualProgress.get(ritual.id()).complete())) {
                    rows.add(new Row("lotm.ritual.choices.ready", Tone.COMPLETE));
                }
                for (ClientSnapshot.FormulaRitual ritual : book.rituals()) {
                    var progress = state.ritualProgress.get(ritual.id());
                    // Status precedence is: no progress entry first, then not available, then
                    // complete versus pending.
                    var status = progress == null
                            ? "consultar em Conquistas"
                            : progress.available()
                            ? progress.complete() ? "CONCLUÍDA" : "PENDENTE"
                            : "não disponível no servidor";
                    rows.add(new Row((progress != null && progress.complete() ? "✓ " : "○ ")
                            + ritual.title() + " · " + status,
                            progress != null && progress.complete() ? Tone.COMPLETE : Tone.TITLE));
                    rows.add(new Row(ritual.description(), Tone.TEXT));
                    // Only "vanilla" and "mod" get named origins. Every other source value falls
                    // back to the unknown-origin text.
                    rows.add(new Row("Conquista de " + (ritual.source().equals("vanilla")
                            ? "Minecraft" : ritual.source().equals("mod") ? "LotM"
                            : "origem não informada"), Tone.MUTED));
                    if (progress != null) {
                        for (String line : RitualChecklist.rows(progress)) {
                            rows.add(new Row(line, Tone.MUTED));
                        }
                    }
                }
            }
            rows.add(new Row(
                    "As habilidades da poção são liberadas pela sequência adquirida. "
                            + "Contratos e ensaios são atividades opcionais, sem bloqueio de skills.",
                    Tone.MUTED));
            return List.copyOf(rows);
        }
        rows.add(new Row("Ingredientes · quatro tipos", Tone.TITLE));
        // The warning does not stop rendering. Whatever ingredients arrived are still listed
        // below, whether three or five.
        if (book.ingredients().size() != 4) {
            rows.add(new Row("Fórmula incompleta na sincronização. Atualize antes de preparar.",
                    Tone.WARNING));
        }
        for (int index = 0; index < book.ingredients().size(); index++) {
            var ingredient = book.ingredients().get(index);
            // An ingredient counts as owned once the inventory count reaches the required
            // quantity. For example, 2 of 2 gets the check mark and COMPLETE, while 1 of 2 stays
            // TITLE.
            var have = ingredient.inventoryCount() >= ingredient.quantity();
            rows.add(new Row((index + 1) + ". " + ingredient.quantity() + " × "
                    + ingredient.name() + " · com você: " + ingredient.inventoryCount()
                    + (have ? " ✓" : ""), have ? Tone.COMPLETE : Tone.TITLE));
            for (Component detail : IngredientDescriptions.lines(ingredient.id())) {
                rows.add(new Row(detail.getString(), Tone.MUTED));
            }
            rows.add(new Row("Onde e como obter: " + ingredient.source(), Tone.TEXT));
            if (!ingredient.implemented()) {
                rows.add(new Row("Esta fonte ainda não foi confirmada como jogável pelo servidor.",
                        Tone.WARNING));
            }
        }
        // Ticks become seconds at 20 per second: 200 ticks shows "10 s" and 150 ticks shows "7.5
        // s".
        rows.add(new Row("Preparo no altar · " + number(book.processTicks() / 20.0D) + " s",
                Tone.TITLE));
        rows.add(new Row("lotm.potion.prepare_hint", Tone.TEXT));
        rows.add(new Row("O livro é devolvido e pode preparar outras poções. Cancelar preserva os "
                + "ingredientes antes da conclusão.", Tone.MUTED));
        rows.add(new Row("lotm.potion.book_optional", Tone.MUTED));
        rows.add(new Row("lotm.potion.unguided_warning", Tone.WARNING));
        return List.copyOf(rows);
    }

    /**
     * Whole values print without decimals, and others print with one decimal under Locale.ROOT so
     * the separator is always a dot. For example, 100.0 gives "100" and 99.5 gives "99.5".
     */
    private static String number(double value) {
        return value == Math.rint(value) ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    public enum Tone { TITLE, TEXT, MUTED, COMPLETE, WARNING }
}
