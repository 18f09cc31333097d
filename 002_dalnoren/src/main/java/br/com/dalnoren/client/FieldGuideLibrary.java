/*
 * Builds the field guide once, when the class initializes, into an immutable list sorted by
 * normalized name. Entries come from ingredient sources, vanilla ingredients used by
 * level-5-or-higher recipes, expansion species, the three creature enums, legacy species grouped
 * from non-node sources, and one wild beyonder per pathway. Paragraphs mix literal Portuguese text
 * with localization keys. The build stores a normalized search text of the raw strings, and search
 * adds localized strings at query time. Ids carry an "ingredient:", "creature:" or "wild:" prefix
 * so that find can tell the kinds apart.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.server.ExpansionFormulaSources;
import br.com.dalnoren.server.FormulaPresentation;
import br.com.dalnoren.world.CreatureResponses;
import br.com.dalnoren.world.PopulationPool;
import br.com.dalnoren.world.bestiary.BestiaryKind;
import br.com.dalnoren.world.beyonder.WildBeyonderRules;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;
import br.com.dalnoren.world.enemy.EnemyKind;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;
import br.com.dalnoren.world.mythic.MythicKind;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Field guide entries for ingredients and creatures, built once from the catalogs.
 */
public final class FieldGuideLibrary {
  /**
   * The creature flag separates the two search tabs. The icon is set to an item id, a spawn egg id
   * or "penny".
   */
  public record Entry(String id, String name, boolean creature, String pathway, String icon,
      List<String> paragraphs, String searchText) {
    public Entry {
      // The copy makes the list unmodifiable, and List.copyOf throws if any paragraph is null.
      paragraphs = List.copyOf(paragraphs);
    }
  }

  /**
   * Computed once during static initialization, so the catalogs are read only at that moment.
   */
  private static final List<Entry> ENTRIES = build();

  public static List<Entry> entries() {
    return ENTRIES;
  }

  public static Entry ingredient(String id) {
    return find("ingredient:" + id);
  }

  /**
   * This is a linear scan that returns null when the id is absent. If an id repeats, the entry
   * whose name sorts first wins.
   */
  public static Entry find(String id) {
    return ENTRIES.stream().filter(entry -> entry.id().equals(id)).findFirst().orElse(null);
  }

  /**
   * The query is normalized, trimmed and split on whitespace, and an entry matches only if every
   * word appears as a substring. An empty query becomes the single word "", which every text
   * contains, so the whole tab is returned. For example, "lula lavos" needs both "lula" and
   * "lavos".
   */
  public static List<Entry> search(boolean creatures, String query) {
    String needle = normalize(query).trim();
    String[] words = needle.split("\\s+");
    return ENTRIES.stream().filter(entry -> entry.creature() == creatures).filter(entry -> {
      // Pathway names, entry names and paragraphs may be localization keys, so they are resolved
      // through L10n here. Both raw keys and translated text can then match.
      var item = Catalog.INSTANCE.pathway(entry.pathway());
      String pathway = item == null ? "" : item.name();
      String searchable = normalize(entry.searchText() + " "
          + L10n.string(entry.name()) + " " + L10n.string(pathway) + " " + L10n.string(entry.id())
          + " " + String.join(" ", entry.paragraphs().stream().map(p -> L10n.string(p)).toList()));
      for (String word : words) {
        if (!searchable.contains(word)) {
          return false;
        }
      }
      return true;
    }).toList();
  }

  /**
   * NFD splits accented letters into a base letter plus combining marks, and removing \p{M} drops
   * the marks, so "Renovação" becomes "renovacao". Locale.ROOT keeps lowercasing independent of
   * the user's locale.
   */
  public static String normalize(String value) {
    return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
        .toLowerCase(Locale.ROOT);
  }

  /**
   * The search text is built from the unlocalized name, pathway name, id and paragraphs. An
   * unknown or empty pathway contributes "".
   */
  private static Entry entry(String id, String name, boolean creature, String pathway, String icon,
      List<String> paragraphs) {
    String pathwayName = Catalog.INSTANCE.pathway(pathway) == null
        ? "" : Catalog.INSTANCE.pathway(pathway).name();
    return new Entry(id, name, creature, pathway, icon, paragraphs,
        normalize(name + " " + pathwayName + " " + id + " " + String.join(" ", paragraphs)));
  }

  private static List<Entry> build() {
    ArrayList<Entry> result = new ArrayList<>();
    // Ingredient descriptions are keyed by ingredient id and split into paragraphs below.
    Map<String, String> descriptions = ExpansionFormulaSources.descriptions();
    for (ExpansionWorldCatalog.Source source : ExpansionWorldCatalog.INSTANCE.sources()) {
      ArrayList<String> text = new ArrayList<>();
      // Any kind other than plant, mineral or anomaly is labelled as creature material.
      text.add(switch (source.kind()) {
        case "plant" -> "PLANTA RENOVÁVEL";
        case "mineral" -> "DEPÓSITO MINERAL";
        case "anomaly" -> "ANOMALIA COLETÁVEL";
        default -> "MATERIAL DE CRIATURA";
      });
      text.addAll(paragraphs(descriptions.get(source.ingredientId())));
      // Every enemy kind that drops this ingredient appends its name and guide keys. The common
      // guide key is appended once per match, so it repeats when several kinds share a material.
      for (EnemyKind enemy : EnemyKind.values()) {
        if (enemy.material.equals(source.ingredientId())) {
          text.add(enemy.nameKey());
          text.add(enemy.guideKey());
          text.add("lotm.enemies.common.guide");
        }
      }
      for (BestiaryKind enemy : BestiaryKind.values()) {
        if (enemy.material.equals(source.ingredientId())) {
          text.add(enemy.nameKey());
          text.add(enemy.guideKey());
          text.add("lotm.bestiary.common.guide");
        }
      }
      if (source.node()) {
        text.add("COLETA E RENOVAÇÃO");
        // Renewal ticks divided by 1200 give minutes at 20 ticks per second, so 6000 ticks shows
        // "5".
        text.add("Cada coleta completa entrega 1 unidade garantida. Uma fonte armazena uma porção: "
            + "aguarde " + number(source.renewalTicks() / 1200.0)
            + " minutos ativos para a próxima. Tempo com mundo descarregado não conta.");
        text.add("lotm.ritual.choices.collect_node");
        text.add("Peso base na seleção de fontes compatíveis: "
            + source.weight() + ". Peso é uma preferência relativa, não uma porcentagem de spawn.");
      }
      text.add("As combinações de quatro ingredientes e os rituais continuam nos livros físicos de "
          + "fórmula. Consultar o guia não descobre uma receita.");
      result.add(entry("ingredient:" + source.ingredientId(), source.name(), false,
          source.pathwayId(), source.ingredientId(), text));
    }

    // Only recipes whose sequence level is 5 or higher mark their inputs. A vanilla ingredient
    // gets an entry only if it is in that set.
    HashSet<String> legendaryMaterials = new HashSet<>();
    for (Catalog.Recipe recipe : Catalog.INSTANCE.recipes()) {
      if (Catalog.INSTANCE.sequence(recipe.sequenceId()).level() >= 5) {
        legendaryMaterials.addAll(recipe.inputItemIds());
      }
    }
    for (Catalog.VanillaIngredient ingredient : Catalog.INSTANCE.vanillaIngredients()) {
      if (legendaryMaterials.contains(ingredient.id())) {
        result.add(entry("ingredient:" + ingredient.id(),
            FormulaPresentation.ingredientName(ingredient.id()), false, "",
            ingredient.id(),
            List.of("INGREDIENTE DO MINECRAFT", ingredient.method(),
                "Usa a obtenção normal do Minecraft, sem substituir os drops de criaturas vanilla. "
                    + "A lista completa de ingredientes de cada poção aparece no livro de fórmula "
                    + "descoberto.")));
      }
    }

    // Each species needs at least one output with a registered source, because its pathway and
    // icon come from the first output's source.
    for (ExpansionCreatureCatalog.Species species : ExpansionCreatureCatalog.INSTANCE.species()) {
      ExpansionWorldCatalog.Source source = ExpansionWorldCatalog.INSTANCE
          .source(species.outputs().getFirst());
      ArrayList<String> text = new ArrayList<>();
      text.add("HABITAT E HORÁRIO");
      text.add(ExpansionFormulaSources.dimensionName(species.dimension()) + " · "
          + ExpansionFormulaSources.habitat(species.biomes()) + ". Atividade: "
          + ExpansionFormulaSources.activity(species) + ".");
      text.add(ExpansionFormulaSources.creatureLocation(species)
          + (species.flying() ? " Criatura voadora: observe também acima do solo." : ""));
      text.add("COMBATE E LEITURA DO ATAQUE");
      text.add(species.combatSummary());
      if (species.id().equals("succubus")) {
        text.add("lotm.mythic.succubus.guide");
      }
      text.add(CreatureResponses.eligible(species)
          ? "lotm.creature_response.stagger" : "lotm.creature_response.steadfast");
      // Health and damage are halved into hearts, so 40 health shows "20 corações". The evasion
      // style shows no damage.
      text.add("Vida: " + number(species.health() / 2.0) + " corações · armadura: "
          + number(species.armor()) + (species.combatStyle().equals("evasion")
              ? " · evasivo, sem dano."
              : " · dano base: " + number(species.damage() / 2.0)
                  + " corações antes das defesas.")
          + " Alcance da manobra: " + number(species.combatReach()) + " blocos.");
      // Tick values divided by 20 give seconds: 15 ticks shows "0.8" and 40 shows "2".
      text.add("Aviso antes do golpe: " + number(species.telegraphTicks() / 20.0)
          + " s · recuperação: " + number(species.recoveryTicks() / 20.0)
          + " s · intervalo mínimo entre ataques: " + number(species.cooldownTicks() / 20.0)
          + " s (pode aumentar enquanto completa a manobra e recupera). Detecção: "
          + number(species.aggroRange()) + " blocos; limite de território: "
          + species.leash() + " blocos.");
      text.add("EXTRAÇÃO E DROPS");
      text.add(species.acquisitionSummary());
      text.add("Materiais: " + String.join(" / ", species.outputs().stream()
          .map(FormulaPresentation::ingredientName).toList())
          + ". Recompensa da resolução: " + species.xp() + " XP.");
      text.add("SPAWN NATURAL");
      text.add(spawn());
      text.add(weightText(species.id()));
      result.add(entry("creature:" + species.id(), species.name(), true, source.pathwayId(),
          source.ingredientId(), text));
    }

    // The helper builds the base entry, and the entry is then rebuilt to append biome ids and the
    // material's catalog name to its search text. The Reliquary Guardian alone gets the steadfast
    // response.
    for (EnemyKind enemy : EnemyKind.values()) {
      Entry base = entry("creature:" + enemy.id, enemy.nameKey(), true, "", enemy.material,
          List.of(enemy.guideKey(), "lotm.enemies.common.guide", enemy == EnemyKind.RELIQUARY_GUARDIAN
              ? "lotm.creature_response.steadfast" : "lotm.creature_response.stagger"));
      result.add(new Entry(base.id(), base.name(), true, base.pathway(), base.icon(),
          base.paragraphs(), base.searchText() + " " + String.join(" ", enemy.biomes) + " "
              + Catalog.INSTANCE.ingredient(enemy.material).name()));
    }
    for (BestiaryKind enemy : BestiaryKind.values()) {
      // Grazed Abomination alone gets the steadfast response.
      Entry base = entry("creature:" + enemy.id, enemy.nameKey(), true, enemy.pathway, enemy.material,
          List.of(enemy.guideKey(), "lotm.bestiary.common.guide", enemy == BestiaryKind.GRAZED_ABOMINATION
              ? "lotm.creature_response.steadfast" : "lotm.creature_response.stagger"));
      result.add(new Entry(base.id(), base.name(), true, base.pathway(), base.icon(),
          base.paragraphs(), base.searchText() + " " + String.join(" ", enemy.biomes) + " "
              + Catalog.INSTANCE.ingredient(enemy.material).name()));
    }
    for (MythicKind enemy : MythicKind.values()) {
      // Mythic entries use the spawn egg as their icon. Large mythics are steadfast.
      Entry base = entry("creature:" + enemy.id, enemy.nameKey(), true, enemy.pathway, enemy.id + "_spawn_egg",
          List.of(enemy.guideKey(), "lotm.mythic.common.guide",
              enemy.large() ? "lotm.creature_response.steadfast" : "lotm.creature_response.stagger"));
      result.add(new Entry(base.id(), base.name(), true, base.pathway(), base.icon(), base.paragraphs(),
          base.searchText() + " " + String.join(" ", enemy.biomes)));
    }

    // Legacy groups are non-node sources whose species id has no expansion species. The
    // LinkedHashMap keeps the first-seen order of sources within each group.
    LinkedHashMap<String, List<ExpansionWorldCatalog.Source>> legacy = new LinkedHashMap<>();
    for (ExpansionWorldCatalog.Source source : ExpansionWorldCatalog.INSTANCE.sources()) {
      if (!source.node() && ExpansionCreatureCatalog.INSTANCE.species(source.speciesId()) == null) {
        legacy.computeIfAbsent(source.speciesId(), ignored -> new ArrayList<>()).add(source);
      }
    }
    for (var group : legacy.entrySet()) {
      ExpansionWorldCatalog.Source first = group.getValue().getFirst();
      ArrayList<String> text = new ArrayList<>();
      text.add("HABITAT E COLETA");
      for (ExpansionWorldCatalog.Source source : group.getValue()) {
        text.add(source.name());
        text.addAll(paragraphs(descriptions.get(source.ingredientId())));
      }
      text.add("SPAWN NATURAL");
      text.add(spawn());
      text.add(weightText(group.getKey()));
      // Only these four ids get a display name. Any other id is shown as it stands.
      String name = switch (group.getKey()) {
        case "lavos_squid" -> "Lula Lavos";
        case "hornacis_goat" -> "Cabra cinzenta de Hornacis";
        case "fog_treant" -> "Treant do nevoeiro";
        case "dark_pattern_panther" -> "Pantera de padrão escuro";
        default -> group.getKey();
      };
      result.add(entry("creature:" + group.getKey(), name, true, first.pathwayId(),
          first.ingredientId(), text));
    }

    // Each pathway must have a sequence "<pathway>_<level>" for every level from 9 down to 5,
    // because names are looked up without a null check.
    for (Catalog.Pathway pathway : Catalog.INSTANCE.pathways()) {
      ArrayList<String> text = new ArrayList<>();
      text.add("BEYONDER SELVAGEM · " + pathway.name().toUpperCase(Locale.ROOT));
      text.add("Viajante humano Steve/Alex com aparência sorteada e persistente. Sequência, "
          + "armadura e habilidades acompanham o NPC; fechar o mundo não muda sua identidade.");
      text.add("HABITAT");
      text.add("Overworld · " + ExpansionFormulaSources.habitat(WildBeyonderRules.habitats(pathway.id()))
          + ". Dia e noite.");
      text.add("RELAÇÃO E COMÉRCIO");
      text.add("lotm.ai.guide_relations");
      text.add("lotm.ai.guide_city");
      text.add("lotm.acquisition.wild_trade");
      text.add("SEQUÊNCIAS E COMBATE");
      text.add("Distribuição: 9 = 50%, 8 = 27%, 7 = 14%, 6 = 7%, 5 = 2%. "
          + "Armadura: couro → malha → ferro → diamante → netherite. "
          + "Vida: 15 / 20 / 26 / 34 / 44 corações. A armadura é real, mas não cai ao derrotá-lo.");
      text.add("Usa uma seleção de poderes de seu caminho e de sequências já alcançadas, com "
          + "espiritualidade, preparo, recargas e linha de visão. Observe o selo e saia da "
          + "trajetória anunciada; cobertura bloqueia ataques. Sequências mais altas preservam "
          + "técnicas anteriores. Não executa todos os sistemas pessoais de ritual, receitas ou "
          + "investigação de um jogador.");
      // Levels run from 9 down to 5, so the powers are listed from the weakest sequence to the
      // strongest.
      for (int level = 9; level >= 5; level--) {
        text.add("NOVOS PODERES DO VIAJANTE · SEQ. " + level);
        for (WildBeyonderSpellbook.Spell spell : WildBeyonderSpellbook.ownKit(pathway.id(), level)) {
          text.add(WildBeyonderSpellbook.summary(spell));
        }
      }
      text.add("DROPS");
      text.add("lotm.ritual.choices.wild_loot");
      for (int level = 9; level >= 5; level--) {
        text.add("Seq. " + level + " · " + Catalog.INSTANCE.sequence(pathway.id() + "_" + level).name()
            + ": " + String.join(" / ", WildBeyonderRules.materials(pathway.id(), level).stream()
                .map(FormulaPresentation::ingredientName).toList()) + ".");
      }
      text.add("SPAWN NATURAL");
      text.add(WildBeyonderRules.spawnDescription());
      result.add(entry("wild:" + pathway.id(), "Beyonder selvagem · " + pathway.name(), true,
          pathway.id(), "penny", text));
    }

    // Names can be localization keys, so those entries sort by their key text. List.sort is
    // stable, so ties keep the build order.
    result.sort(Comparator.comparing(entry -> normalize(entry.name())));
    return List.copyOf(result);
  }

  /**
   * An empty list yields "nenhum". Each id must name a known pathway.
   */
  private static String names(List<String> ids) {
    return ids.isEmpty() ? "nenhum"
        : String.join(", ", ids.stream().map(id -> Catalog.INSTANCE.pathway(id).name()).toList());
  }

  // Splits after a period when the next sentence starts with an uppercase letter.
  private static List<String> paragraphs(String source) {
    // The lookbehind keeps each period with its sentence, so "Cresce no pântano. Colha à noite."
    // becomes "Cresce no pântano." and "Colha à noite.".
    return Arrays.asList(source.split("(?<=\\.)\\s+(?=[A-ZÁÉÍÓÚÂÊÔÃÕÇ])"));
  }

  public static String spawn() {
    // The fixed values go through number, so 75.0 prints as "75".
    return "Regiões de 256×256: " + number(75.0)
        + "% de chance de uma tentativa a cada " + number(20.0)
        + " s ativos, até 8 criaturas por região e 192 atores LotM carregados. A espécie é "
        + "sorteada entre habitats/horários compatíveis, a 32–96 blocos de jogadores. Após um "
        + "nascimento há pausa de 40 s. Terreno, visão, proteção e lotação podem impedir a "
        + "tentativa. Não é chance individual nem tempo garantido para encontrar este mob.";
  }

  public static String landmarks() {
    return "Ao redor de um marco massivo concluído (até 160 blocos da borda), cada ciclo de 20 s "
        + "tenta gerar fauna, com pausa de 20 s após sucesso e até duas fontes. O caminho do marco "
        + "recebe peso 3×; cidades neutras mantêm os pesos. Criaturas respeitam a área tranquila "
        + "da construção + 16 blocos. Bioma, horário e limites continuam valendo. Use /lotm ecology "
        + "para consultar o local.";
  }

  /**
   * The magma titan has its own Nether cycle, so its text is fixed and does not come from biome
   * weights.
   */
  private static String weightText(String speciesId) {
    if (speciesId.equals("magma_titan")) {
      return "O Titã de Magma usa um ciclo próprio no Nether, com 75% de chance de abrir uma "
          + "tentativa a cada 20 s e pausa de 40 s após sucesso. Não disputa peso com outras espécies "
          + "neste ciclo. Precisa de chão seguro entre Y 8 e 120, sem lava, no bioma indicado. "
          + "O bônus dos marcos do Overworld não se aplica.";
    }
    // Biomes are gathered across every source of the species and deduplicated in source order. A
    // species with no sources gives an empty list and a bare "Pesos relativos por bioma: ."
    // prefix.
    List<String> weights = ExpansionWorldCatalog.INSTANCE.sources().stream()
        .filter(source -> source.speciesId().equals(speciesId))
        .flatMap(source -> source.biomes().stream())
        .distinct()
        .toList();
    return "Pesos relativos por bioma: " + String.join("; ", weights.stream()
            .map(biome -> ExpansionFormulaSources.biomeName(biome) + " = "
                + number(PopulationPool.speciesWeight(speciesId, biome)))
            .toList()) + ". Quanto maior o peso entre espécies elegíveis, maior a preferência; "
        + "não equivale a porcentagem.";
  }

  /**
   * Whole values print without a decimal point, so 3.0 becomes "3". Other values get one decimal
   * with a dot regardless of locale, so 7.5 becomes "7.5" and 0.75 becomes "0.8".
   */
  private static String number(double value) {
    return value == Math.rint(value)
        ? Long.toString(Math.round(value))
        : String.format(Locale.ROOT, "%.1f", value);
  }

  /**
   * The class only has static members, so the private constructor blocks instances.
   */
  private FieldGuideLibrary() {}
}
