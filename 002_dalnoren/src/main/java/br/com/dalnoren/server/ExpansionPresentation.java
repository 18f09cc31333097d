/*
 * Builds the JSON data shown to a player and handles book requests. The book list marks an
 * ingredient as available when its world source is ready. The snapshot gains expansion power
 * fields and, when an organization contact is within 6 blocks, that contact's guidance and
 * ingredient routes. A book request goes first to a nearby contact, then to a Fool tutor for
 * levels 9 and 8, and otherwise sends a hint message. Every request ends with PlayerService.sync.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.MadmanPowers;
import br.com.dalnoren.powers.SequenceNinePowers;
import br.com.dalnoren.powers.WerewolfPowers;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionWorld;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

public final class ExpansionPresentation {
    /** Builds the formula book list, marking ingredients whose world sources are ready. */
    public static JsonArray books(ServerPlayer player, Map<String, Integer> inventory) {
        // Ingredient ids whose world source is ready. A source that is not ready is left out, so
        // its ingredient shows as unavailable.
        HashSet<String> available = new HashSet<>();
        Map<String, String> descriptions = ExpansionFormulaSources.descriptions();
        for (var source : ExpansionWorldCatalog.INSTANCE.sources())
            if (ExpansionWorld.sourceReady(source.ingredientId())) available.add(source.ingredientId());
        return FormulaPresentation.books(Catalog.INSTANCE, PlayerService.state(player).knownBooks(),
                inventory, available, descriptions);
    }

    /** Adds expansion power state and nearby organization contact data to a player snapshot. */
    public static void appendSnapshot(ServerPlayer player, JsonObject snapshot) {
        snapshot.addProperty("madmanPressure", MadmanPowers.pressure(player));
        snapshot.addProperty("madmanFrenzy", MadmanPowers.frenzy(player));
        snapshot.addProperty("werewolfTicks", WerewolfPowers.formRemaining(player));
        snapshot.addProperty("werewolfAuxiliary", WerewolfPowers.auxiliary(player) != null);
        snapshot.addProperty("medicineMode", SequenceNinePowers.medicineMode(player));
        snapshot.addProperty("vigorCharges", SequenceNinePowers.vigorCharges(player));
        // Night vision is stored as an "off" flag, so a missing flag counts as enabled.
        snapshot.addProperty("nightVisionEnabled",
                !player.getPersistentData().getBooleanOr("lotm_night_vision_off", false));

        var contact = ExpansionOrganizations.nearby(player, 6);
        if (contact != null) {
            var organization = ExpansionWorldCatalog.INSTANCE.organization(contact.pathway());
            var guidance = ExpansionOrganizations.guidance(player, contact);
            // Appends to an existing organizations array if an earlier step created one, rather
            // than replacing it.
            var rows = snapshot.has("organizations")
                    ? snapshot.getAsJsonArray("organizations") : new JsonArray();
            var row = new JsonObject();
            row.addProperty("name", organization.name());
            row.addProperty("status", "Arquivista ao alcance");
            row.addProperty("description", guidance.objective() + " " + guidance.bookMessage()
                    + " Clique sem agachar para negociar; agache e interaja para pedir o livro. As reservas de ingredientes são opcionais: todas as fontes também são encontradas pela exploração.");
            rows.add(row);
            snapshot.add("organizations", rows);
            snapshot.addProperty("contactAvailable", true);
            snapshot.addProperty("contactPathway", contact.pathway());
            snapshot.addProperty("contactGuidance", guidance.objective() + " " + guidance.bookMessage());
            snapshot.addProperty("contactBookLabel", guidance.title());
            snapshot.addProperty("contactBookStatus", guidance.bookStatus());
            snapshot.addProperty("contactSequence", guidance.sequence());
            var routes = new JsonArray();
            guidance.ingredientRoutes().forEach(routes::add);
            snapshot.add("contactIngredientRoutes", routes);
        }
    }

    /** Uses an organization contact when present, then the Fool archivist/tutor path. */
    public static void requestBook(ServerPlayer player) {
        var contact = ExpansionOrganizations.nearby(player, 6);
        if (contact != null) {
            // A contact takes priority. The early return keeps the tutor path from also running
            // and keeps sync from running twice.
            ExpansionOrganizations.offerBookWithFeedback(player, contact);
            PlayerService.sync(player, "");
            return;
        }
        var sequence = PlayerService.state(player).currentSequence();
        // The tutor branch needs a current Fool sequence and a tutor within 6 blocks. Level 9 gets
        // the Sequence 8 book, level 8 gets the Sequence 7 book, and any other level gets a
        // message pointing to an archivist.
        if (sequence != null && sequence.pathwayId().equals("fool")
                && WorldService.findNearbyTutor(player, 6) != null) {
            if (sequence.level() == 9) WorldService.offerBookEight(player);
            else if (sequence.level() == 8) WorldService.offerBookSeven(player);
            else player.sendSystemMessage(L10n.component("Para esta etapa, procure um arquivista da Igreja do Louco. Consulte o bioma da organização no grimório."), true);
        } else {
            // Reached when there is no current sequence, the pathway is not Fool, or no tutor is
            // nearby.
            player.sendSystemMessage(L10n.component("Aproxime-se de um arquivista a até 6 blocos para pedir a fórmula. Os livros já descobertos continuam disponíveis no grimório."), true);
        }
        PlayerService.sync(player, "");
    }

    private ExpansionPresentation() {}
}
