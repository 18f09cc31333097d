/*
 * Client-side searching, grouping and labelling of ability lists. search folds the query and each
 * field to accent-free lowercase and keeps abilities with any field, raw or through L10n.string,
 * that contains the query. The filter keeps only actives for 1, only passives for 2, and all
 * abilities otherwise. Pathway and sequence come from RevampModules when it knows the id, and are
 * otherwise parsed from a "_digit" part of the id. groups buckets the search results by pathway
 * and sequence, then sorts them by catalog pathway order, then by pathway id, then by descending
 * sequence.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.revamp.RevampModules;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class AbilityLibrary {
    public record Group(String pathwayId, String sequenceId, int sequence,
                        List<ClientSnapshot.Ability> abilities) {
        /**
         * List.copyOf gives each group an unmodifiable list that is independent of the caller's
         * list, and it rejects null elements.
         */
        public Group { abilities = List.copyOf(abilities); }
    }

    private AbilityLibrary() {}

    public static List<ClientSnapshot.Ability> search(List<ClientSnapshot.Ability> abilities,
                                                      String query, int filter) {
        // An empty query folds to "", which every field contains, so only the filter then removes
        // abilities.
        String needle = fold(query);
        return abilities.stream()
                .filter(a -> filter != 1 || !a.passive())
                .filter(a -> filter != 2 || a.passive())
                .filter(a -> {
                    // A pathway missing from the catalog gives an empty name field.
                    var path = Catalog.INSTANCE.pathway(pathwayId(a.id()));
                    var fields = new ArrayList<>(List.of(
                            a.name(), a.description(), a.id(), a.mechanicLabel(),
                            a.targetLabel(), path == null ? "" : path.name()));
                    fields.addAll(a.combatDetails());
                    return fields.stream()
                            .anyMatch(field -> fold(field + " " + L10n.string(field)).contains(needle));
                }).toList();
    }

    public static String bindings(ClientSnapshot.Ability ability, List<String> bindings) {
        var labels = new ArrayList<String>();
        for (int i = 0; i < bindings.size(); i++) {
            if (bindings.get(i).equals(ability.id())) {
                // A flat index i maps to page i / 9 + 1 and slot i % 9 + 1, so index 11 reads
                // "pág. 2 / 3".
                labels.add("pág. " + (i / 9 + 1) + " / " + (i % 9 + 1));
            }
        }
        return labels.isEmpty()
                ? (ability.passive() ? "Automática · não ocupa slot" : "Sem atalho")
                : "Atalho: " + String.join(", ", labels);
    }

    public static String sequenceLabel(String id) {
        var module = RevampModules.get(id);
        if (module != null) return "Sequence " + module.design().sequence();
        // Takes the shortest prefix followed by "_" and a digit from 1 to 9, then "_" or the end.
        // "foo_7_bar" gives "Sequência 7".
        var matcher = Pattern.compile("^(.+?)_([1-9])(?:_|$)")
                .matcher(id == null ? "" : id);
        return matcher.find() ? "Sequência " + matcher.group(2) : "Habilidade";
    }

    public static String pathwayId(String id) {
        var module = RevampModules.get(id);
        if (module != null) return module.design().pathway();
        // The prefix must be lowercase-letter words joined by "_". "foo_bar_7_x" gives "foo_bar",
        // and an id with no match gives "".
        var matcher = Pattern.compile("^([a-z]+(?:_[a-z]+)*)_([1-9])(?:_|$)")
                .matcher(id == null ? "" : id);
        return matcher.find() ? matcher.group(1) : "";
    }

    public static int sequence(String abilityId) {
        var module = RevampModules.get(abilityId);
        if (module != null) return module.design().sequence();
        // An id with no such digit gets sequence 0.
        var matcher = Pattern.compile("^.+?_([1-9])(?:_|$)")
                .matcher(abilityId == null ? "" : abilityId);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    public static List<Group> groups(List<ClientSnapshot.Ability> abilities, String query, int filter) {
        var order = new ArrayList<String>();
        Catalog.INSTANCE.pathways().forEach(pathway -> order.add(pathway.id()));
        var grouped = new LinkedHashMap<String, List<ClientSnapshot.Ability>>();
        for (var ability : search(abilities, query, filter)) {
            // Abilities without a parsed sequence share one ":0" bucket per pathway. LinkedHashMap
            // keeps the first-seen order until the sort.
            grouped.computeIfAbsent(pathwayId(ability.id()) + ":" + sequence(ability.id()),
                    key -> new ArrayList<>()).add(ability);
        }
        return grouped.values().stream().map(entries -> {
            var first = entries.getFirst();
            int number = sequence(first.id());
            var path = pathwayId(first.id());
            // A sequence of 0 leaves sequenceId empty instead of producing "path_0".
            return new Group(path, number == 0 ? "" : path + "_" + number, number, entries);
        }).sorted(Comparator
                .comparingInt((Group group) -> order.contains(group.pathwayId())
                        ? order.indexOf(group.pathwayId()) : order.size())
                .thenComparing(Group::pathwayId)
                .thenComparing(Comparator.comparingInt(Group::sequence).reversed())).toList();
    }

    public static boolean bindable(ClientSnapshot.Ability a) {
        return a != null && a.implemented() && !a.passive();
    }

    private static String fold(String value) {
        String normalized = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        // NFD splits accented letters into base letters and combining marks, and the marks are
        // removed, so "Poção" becomes "pocao". strip trims surrounding whitespace.
        return normalized.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).strip();
    }
}
