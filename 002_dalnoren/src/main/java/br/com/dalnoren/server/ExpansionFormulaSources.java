/*
 * Turns the expansion world and creature catalogs into Portuguese text telling players where and
 * when each ritual ingredient can be found. Biome, dimension, terrain and time helpers are
 * combined in two places: summary builds a one-line form for a single ingredient, and descriptions
 * builds a longer text for every catalogued source, keyed by ingredient id. When an ingredient has
 * no expansion source, summary falls back to the vanilla catalog. Strings starting with "lotm."
 * are inserted as they are, between the Portuguese sentences.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class ExpansionFormulaSources {
        /**
         * Keys are biome ids without the namespace, as produced by biomeName. Map.ofEntries gives
         * an immutable map and fails at class initialisation if a key is repeated.
         */
        private static final Map<String, String> BIOMES = Map.ofEntries(
                Map.entry("badlands", "Terras Áridas"), Map.entry("bamboo_jungle", "Selva de Bambu"),
                Map.entry("basalt_deltas", "Deltas de Basalto"), Map.entry("beach", "Praia"),
                Map.entry("birch_forest", "Floresta de Bétulas"), Map.entry("cold_ocean", "Oceano Frio"),
                Map.entry("dark_forest", "Floresta Escura"), Map.entry("deep_cold_ocean", "Oceano Frio Profundo"),
                Map.entry("deep_lukewarm_ocean", "Oceano Morno Profundo"), Map.entry("deep_ocean", "Oceano Profundo"),
                Map.entry("desert", "Deserto"), Map.entry("dripstone_caves", "Cavernas de Espeleotemas"),
                Map.entry("eroded_badlands", "Terras Áridas Erodidas"), Map.entry("flower_forest", "Floresta de Flores"),
                Map.entry("forest", "Floresta"), Map.entry("frozen_peaks", "Picos Congelados"),
                Map.entry("jagged_peaks", "Picos Pontiagudos"), Map.entry("jungle", "Selva"),
                Map.entry("lukewarm_ocean", "Oceano Morno"), Map.entry("lush_caves", "Cavernas Verdejantes"),
                Map.entry("mangrove_swamp", "Manguezal"), Map.entry("meadow", "Prado"),
                Map.entry("nether_wastes", "Desertos do Nether"), Map.entry("ocean", "Oceano"),
                Map.entry("old_growth_birch_forest", "Floresta de Bétulas Antigas"), Map.entry("plains", "Planície"),
                Map.entry("river", "Rio"), Map.entry("savanna", "Savana"), Map.entry("savanna_plateau", "Planalto de Savana"),
                Map.entry("snowy_plains", "Planície Nevada"), Map.entry("snowy_slopes", "Encostas Nevadas"),
                Map.entry("snowy_taiga", "Taiga Nevada"), Map.entry("sparse_jungle", "Selva Esparsa"),
                Map.entry("stony_peaks", "Picos Rochosos"), Map.entry("stony_shore", "Costa Rochosa"),
                Map.entry("sunflower_plains", "Planície de Girassóis"), Map.entry("swamp", "Pântano"),
                Map.entry("taiga", "Taiga"), Map.entry("windswept_gravelly_hills", "Colinas de Cascalho Ventosas"),
                Map.entry("windswept_hills", "Colinas Ventosas"), Map.entry("wooded_badlands", "Terras Áridas Arborizadas"));

        /**
         * Every "minecraft:" occurrence is removed before lookup, so "minecraft:river" gives "Rio
         * (river)". An id missing from the map falls back to its key with underscores turned into
         * spaces, so "minecraft:cherry_grove" gives "cherry grove (cherry_grove)".
         */
        public static String biomeName(String id) {
                String key = id.replace("minecraft:", "");
                return BIOMES.getOrDefault(key, key.replace('_', ' ')) + " (" + key + ")";
        }

        /**
         * Keeps the list order; an empty list yields an empty string.
         */
        public static String habitat(List<String> biomes) {
                return String.join(", ", biomes.stream().map(ExpansionFormulaSources::biomeName).toList());
        }

        /**
         * Only the Nether and End ids are matched, so any other id, including an unknown one, is
         * reported as Overworld.
         */
        public static String dimensionName(String id) {
                return switch (id) {
                        case "minecraft:the_nether" -> "Nether";
                        case "minecraft:the_end" -> "End";
                        default -> "Overworld";
                };
        }

        public static String toolName(ExpansionWorldCatalog.Source source) {
                return "lotm.gather.any_hand";
        }

        public static String sourceLocation(ExpansionWorldCatalog.Source source) {
                String where = dimensionName(source.dimension()) + ": " + habitat(source.biomes()) + ". ";
                // Sources that are not nodes stop here with the generic specimen hint and get none
                // of the terrain notes below.
                if (!source.node()) return where + "Procure o espécime no horário e no terreno indicados; a reserva é opcional.";
                // Each terrain note is added at most once, however many biomes match, and always
                // in the order caves, swamp, snow or frozen.
                if (source.biomes().stream().anyMatch(b -> b.endsWith("_caves"))) {
                        where += "Procure também pisos de cavernas de pedra, espeleotema, musgo ou argila; uma fonte subterrânea não aparece por ficar na superfície. ";
                }
                if (source.biomes().stream().anyMatch(b -> b.contains("swamp"))) where += "Clareiras sobre terra, lama ou raízes lamacentas; a planta não nasce submersa. ";
                if (source.biomes().stream().anyMatch(b -> b.contains("snowy") || b.contains("frozen"))) {
                        where += "Chão firme de terra, neve compacta ou gelo compactado; camadas finas de neve não impedem o nascimento. ";
                }
                return where + "Chão natural livre, sem substituir construções ou blocos de inventário. Não depende de missão ou de beber uma poção.";
        }

        public static String creatureLocation(ExpansionCreatureCatalog.Species creature) {
                if (creature.water()) {
                        // find() takes the first "water_volume>=AxBxC" anywhere in the
                        // microhabitat text, so "water_volume>=5x5x4" prints as "5×5×4".
                        var volume = Pattern.compile("water_volume>=(\\d+)x(\\d+)x(\\d+)").matcher(creature.microhabitat());
                        // Without that marker the volume is 7×7 with a height of at least 3, so a
                        // waterDepth of 2 prints "7×7×3" and 5 prints "7×7×5".
                        String size = volume.find() ? volume.group(1) + "×" + volume.group(2) + "×" + volume.group(3) : "7×7×" + Math.max(3, creature.waterDepth());
                        return "Água aberta: volume mínimo livre de " + size
                                        + " blocos (largura × comprimento × altura); não nasce em uma poça rasa.";
                }

                // Footprint and clearance are set separately: a spider gets 3×3 with 2 blocks of
                // height, while an iron golem or ravager gets 3×3 with 3. That single id is the
                // only case with 3 blocks of height and a 1×1 footprint.
                boolean large = Set.of("horse", "iron_golem", "ravager", "spider").contains(creature.model());
                int height = Set.of("iron_golem", "ravager").contains(creature.model()) || creature.id().equals("fauna_demoness_9") ? 3 : 2;
                return "Chão natural firme " + (large ? "3×3" : "1×1") + ", com " + height + " blocos de altura livre. "
                                + (creature.id().equals("fauna_demoness_9") ? "Clareira a até 6 blocos de água. " : "")
                                + (creature.dimension().equals("minecraft:the_nether")
                                                ? "Pisos de basalto/netherrack abaixo do teto do Nether, entre Y 8 e 120; nunca dentro da lava."
                                                : "Neve fofa e construções não contam como chão de nascimento.");
        }

        /**
         * Lookup order is the expansion source first, then the vanilla ingredient's method, and
         * finally the raw ingredient id when neither catalog knows it.
         */
        public static String summary(String ingredient) {
                ExpansionWorldCatalog.Source source = ExpansionWorldCatalog.INSTANCE.source(ingredient);
                if (source == null) {
                        var vanilla = Catalog.INSTANCE.vanillaIngredients().stream().filter(v -> v.id().equals(ingredient)).findFirst().orElse(null);
                        return vanilla == null ? ingredient : vanilla.method();
                }
                var creature = ExpansionCreatureCatalog.INSTANCE.forOutput(ingredient);
                // Mob sources list the species name and hours before the hunt key when a species
                // produces this ingredient; otherwise only the key is shown. Other kinds end with
                // toolName.
                return dimensionName(source.dimension()) + " · " + habitat(source.biomes()) + " · "
                                + (source.kind().equals("mob")
                                                ? (creature == null ? "lotm.acquisition.hunt"
                                                                : creature.name() + ", " + activity(creature) + ", lotm.acquisition.hunt")
                                                : toolName(source));
        }

        public static Map<String, String> descriptions() {
                // LinkedHashMap keeps the order of the source catalog. A repeated ingredient id
                // would replace the earlier text but keep its first position.
                var descriptions = new LinkedHashMap<String, String>();
                for (var source : ExpansionWorldCatalog.INSTANCE.sources()) {
                        String detail = dimensionName(source.dimension()) + ": " + habitat(source.biomes()) + ". ";
                        var creature = ExpansionCreatureCatalog.INSTANCE.forOutput(source.ingredientId());
                        // Three cases: a species drops this ingredient; a mob source without a
                        // species uses the fixed legacy names; anything else is treated as a
                        // gatherable node.
                        if (creature != null) {
                                detail += creature.name() + "; " + activity(creature) + ". " + creatureLocation(creature) + " ";
                                // The spawn-cycle sentence depends on the species' own dimension,
                                // not the source's, so the Nether text appears only for species
                                // whose dimension is the Nether.
                                detail += "lotm.ritual.choices.collect_mob" + (creature.dimension().equals("minecraft:the_nether") ? " Ciclo próprio no Nether: chance regional de 75% de uma tentativa a cada 20 s, pausa de 40 s após sucesso, a 32–96 blocos. Só o Titã participa deste ciclo; não há disputa de peso. Não recebe bônus dos marcos do Overworld; terreno e população podem impedir o nascimento." : " Fauna natural: chance regional de 75% por tentativa a cada 20 s; espécie sorteada no pool do bioma, a 32–96 blocos. Até 1 encontro/40 s por região; não é garantia desta espécie. Nos arredores de marcos concluídos, o ciclo melhora para 20 s e o caminho local tem peso 3×; o bônus não ignora horário, habitat ou limite de população.");
                        } else if (source.kind().equals("mob")) {
                                detail += legacyCreature(source.ingredientId()) + " Também surge naturalmente; a reserva do cartógrafo é opcional.";
                        } else {
                                detail += "lotm.ritual.choices.collect_node" + " ";
                                detail += "Gera em células de 32×32 e há tentativas de reposição de até 1 fonte/20 s por região de 256×256, a 24–96 blocos; a tentativa pode falhar. ";
                                detail += "Nos arredores de marcos concluídos: até 2 fontes por ciclo; o caminho local tem peso 3×. ";
                                detail += sourceLocation(source) + " ";
                                // The sapling hint needs both a plant kind and the existingSource
                                // flag.
                                if (source.existingSource() && source.kind().equals("plant")) {
                                        detail += "A colheita também entrega uma muda; plante em terra de floresta escura ou floresta de flores. Roseira, macieira e girassol precisam de luz 4 ou maior. ";
                                }
                        }
                        // trim drops the trailing space left by the last appended sentence. The
                        // map is returned as an unmodifiable view.
                        descriptions.put(source.ingredientId(), detail.trim());
                }
                return Collections.unmodifiableMap(descriptions);
        }

        /**
         * Ids that match none of the checks fall through to the last name, so any unlisted
         * ingredient is described as "Treant do nevoeiro".
         */
        private static String legacyCreature(String ingredient) {
                if (ingredient.equals("reagent_cristal_de_chifre_de_cabra_cinzenta_madura_de_hornacis")) {
                        return String.join(" ", "Hornacis", "lotm.ritual.choices.collect_mob");
                }
                if (ingredient.equals("reagent_sangue_de_lula_lavos") || ingredient.equals("reagent_sangue_cristalizado_de_lula_lavos")) return String.join(" ", "Lula Lavos", "lotm.ritual.choices.collect_mob");
                if (ingredient.equals("reagent_fluido_espinhal_de_pantera_negra_de_padrao_escuro")) return String.join(" ", "Pantera Negra de Padrão Escuro", "lotm.ritual.choices.collect_mob");
                return String.join(" ", "Treant do nevoeiro", "lotm.ritual.choices.collect_mob");
        }

        public static String activity(ExpansionCreatureCatalog.Species species) {
                var periods = species.activity();
                // Each period is a [start, end] pair in ticks. A single 0–24000 pair counts as the
                // whole day; any other set is printed range by range, joined with " / ".
                if (periods.size() == 1 && periods.getFirst().get(0) == 0 && periods.getFirst().get(1) == 24000) return "qualquer horário";
                return String.join(" / ", periods.stream().map(range -> hour(range.get(0)) + "–" + hour(range.get(1))).toList()) + " no jogo";
        }

        private static String hour(int ticks) {
                // Tick 0 is 6h and each 1000 ticks is one hour, with leftover minutes dropped by
                // integer division: 13000 gives 19h and 24000 wraps to 6h. floorMod keeps the
                // result between 0 and 23 even for negative input.
                return Math.floorMod(6 + ticks / 1000, 24) + "h";
        }

        private static String seconds(int ticks) {
                // At 20 ticks per second, whole values print as integers and others with one
                // decimal; Locale.ROOT forces a dot, so 30 ticks gives "1.5".
                return ticks % 20 == 0 ? Integer.toString(ticks / 20) : String.format(Locale.ROOT, "%.1f", ticks / 20.0);
        }

        private static String minutes(int ticks) {
                // Same rule at 1200 ticks per minute: 2400 gives "2" and 1800 gives "1.5".
                return ticks % 1200 == 0 ? Integer.toString(ticks / 1200) : String.format(Locale.ROOT, "%.1f", ticks / 1200.0);
        }

        /**
         * The private constructor blocks instantiation, since every member is static.
         */
        private ExpansionFormulaSources() {
        }
}
