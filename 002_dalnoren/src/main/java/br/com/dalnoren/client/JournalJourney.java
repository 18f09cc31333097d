/*
 * Turns a client snapshot into one suggested journal step, together with the tab its button opens.
 * The conditions are tested in a fixed order and the first match wins, so moving a check changes
 * which advice takes precedence.
 */
package br.com.dalnoren.client;

/** Picks the next suggested step for the player in the journal. */
public final class JournalJourney {
    public record Step(String title, String instruction, String action, int tab) {}

    private JournalJourney() {}

    public static Step next(ClientSnapshot s) {
        if (!s.received) return new Step("Abrindo o véu",
                "Aguarde seus registros. Se a conexão demorar, use Atualizar.", "Atualizar", 0);
        // Sequences of 10 and above get first-potion advice; knowing any sequence 9 formula book
        // switches it from finding a formula to brewing one.
        if (s.sequence >= 10) {
            boolean formula = s.books.stream().anyMatch(b -> b.sequence() == 9 && b.known());
            return formula
                    ? new Step("Sua primeira poção", "Abra uma fórmula conhecida, reúna os quatro ingredientes e prepare a poção no altar. Escolha seu caminho com cuidado.", "Preparar minha primeira poção", 4)
                    : new Step("Escolha seu caminho", "Encontre um livro de fórmula da Sequência 9 explorando o mundo ou negociando com uma organização. Use-o para revelar a receita.", "Explorar as fórmulas", 4);
        }
        // Digestion under 80 outranks every ritual check, so a player at 79.9 is sent to tab 2
        // even when a ritual is also unfinished.
        if (s.digestion < 80.0) return new Step("Digerir a poção atual",
                "Cumpra os objetivos de atuação. Suas habilidades já estão disponíveis em Poderes, mesmo com a digestão incompleta.",
                "Ver minha atuação", 2);
        // Sequence 5 and below stop here, so the ritual checks below only ever see sequences above
        // 5 and below 10.
        if (s.sequence <= 5) return new Step("A etapa está concluída",
                "Você alcançou a Sequência 5. Explore seus poderes e as organizações enquanto as sequências superiores são preparadas.",
                "Explorar meus poderes", 1);
        var r = s.ritualConditions;
        // Example: at sequence 7 with digestion 90, a target of 6 whose required formula is
        // unknown picks this step ahead of the ritual step. A target outside 5 to 8 skips it.
        if (r.targetSequence() >= 5 && r.targetSequence() < 9 && r.formulaRequired() && !r.formulaKnown())
            return new Step("Descobrir a próxima fórmula", "Sua poção está digerida. Encontre e leia o livro da próxima sequência do seu caminho.",
                    "Consultar fórmulas", 4);
        if (r.required() && !r.complete()) return new Step("Concluir o ritual de avanço",
                "Abra o checklist e cumpra as conquistas indicadas. O ritual é separado da atuação da poção atual.",
                "Ver conquistas do ritual", 3);
        return new Step("Preparar a próxima poção",
                "Confira a fórmula, reúna os ingredientes e prepare a poção no altar. O livro é devolvido após cada preparo.",
                "Consultar minha receita", 4);
    }
}
