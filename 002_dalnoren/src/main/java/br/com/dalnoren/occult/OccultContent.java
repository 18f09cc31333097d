/*
 * Registers the occult items and the sealed artifact recipe serializer in the "lotm" namespace.
 * Each catalog sequence of level 5 to 9 gets a characteristic item and a sealed artifact item,
 * indexed by sequence id in two insertion-ordered maps. register must receive the mod bus so that
 * the item and recipe registers and the network listener attach. Using a Characteristic opens the
 * exchange menu on the server; using an Artifact goes through OccultService. An Artifact's tooltip
 * either comes from ArtifactText for v2-tagged stacks or is built from the sequence's technique.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.L10n;
import br.com.dalnoren.artifact.ArtifactText;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class OccultContent {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("lotm");
    private static final DeferredRegister<RecipeSerializer<?>> RECIPES =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "lotm");
    /**
     * Keys are sequence ids; the static block fills both maps at class initialisation, before
     * register runs.
     */
    public static final Map<String, DeferredItem<Characteristic>> CHARACTERISTICS = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<Artifact>> ARTIFACTS = new LinkedHashMap<>();

    static {
        // Registra Characteristic e artefato selado para cada Sequence 9–5.
        for (Catalog.Sequence sequence : Catalog.INSTANCE.sequences()) {
            // Levels outside 5–9 are skipped, so these maps return null for them.
            if (sequence.level() < 5 || sequence.level() > 9) continue;
            // Characteristics stack to 16 and artifacts to 1; both resist fire.
            CHARACTERISTICS.put(sequence.id(), ITEMS.registerItem("characteristic_" + sequence.id(),
                    p -> new Characteristic(p, sequence.id()), p -> p.stacksTo(16).fireResistant()));
            ARTIFACTS.put(sequence.id(), ITEMS.registerItem("sealed_artifact_" + sequence.id(),
                    p -> new Artifact(p, sequence.id()), p -> p.stacksTo(1).fireResistant()));
        }
    }

    /**
     * The serializer carries no data: both unit codecs always yield the single ArtifactRecipe
     * instance.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<ArtifactRecipe>> ARTIFACT_RECIPE =
            RECIPES.register("sealed_artifact", () -> new RecipeSerializer<>(
                    MapCodec.unit(ArtifactRecipe.INSTANCE),
                    StreamCodec.unit(ArtifactRecipe.INSTANCE)));

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        RECIPES.register(bus);
        bus.addListener(OccultNetwork::register);
    }

    public static boolean compatible(ItemStack s, String sequence) {
        // Matches only by item class and stored sequence id; stack count and components are
        // ignored.
        return s.getItem() instanceof Characteristic characteristic && characteristic.sequence.equals(sequence);
    }

    public static String characteristic(ItemStack s) {
        // Gives an empty string for any stack that is not a characteristic.
        return s.getItem() instanceof Characteristic characteristic ? characteristic.sequence : "";
    }

    public static ItemStack characteristic(String path, int sequence) {
        // The key is path + "_" + sequence, e.g. path "x" and 7 look up "x_7"; an unregistered
        // sequence gives ItemStack.EMPTY.
        DeferredItem<Characteristic> item = CHARACTERISTICS.get(path + "_" + sequence);
        return item == null ? ItemStack.EMPTY : new ItemStack(item.get());
    }

    public static final class Characteristic extends Item {
        public final String sequence;

        Characteristic(Properties p, String sequence) {
            super(p);
            this.sequence = sequence;
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // Only the server opens the exchange, for the characteristic in the main hand.
            if (player instanceof ServerPlayer p) OccultService.characteristicMenu(p);
            return InteractionResult.SUCCESS;
        }

        public void appendHoverText(ItemStack s, TooltipContext c, TooltipDisplay d, Consumer<Component> out, TooltipFlag f) {
            out.accept(Component.translatable("lotm.occult.characteristic.help"));
            out.accept(Component.translatable("lotm.occult.characteristic.artifact"));
        }
    }

    public static final class Artifact extends Item {
        public final String sequence;

        Artifact(Properties p, String sequence) {
            super(p);
            this.sequence = sequence;
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // On the server the result reflects whether useArtifact accepted the held stack; the
            // client always reports SUCCESS.
            if (player instanceof ServerPlayer p)
                return OccultService.useArtifact(p, player.getItemInHand(hand), sequence)
                        ? InteractionResult.SUCCESS : InteractionResult.FAIL;
            return InteractionResult.SUCCESS;
        }

        public void appendHoverText(ItemStack s, TooltipContext c, TooltipDisplay d, Consumer<Component> out, TooltipFlag f) {
            // A stack whose custom data holds the "lotm_artifact_v2" key takes its whole tooltip
            // from ArtifactText.
            if (s.has(DataComponents.CUSTOM_DATA)
                    && s.get(DataComponents.CUSTOM_DATA).copyTag().contains("lotm_artifact_v2")) {
                ArtifactText.tooltip(s, out);
                return;
            }
            out.accept(Component.translatable("lotm.occult.artifact.help"));
            WildBeyonderSpellbook.Spell technique = ArtifactPowers.technique(sequence);
            // Without a technique only the help line is shown. Otherwise the cost shown is at
            // least 1, and the range is 0 for self techniques or clamped to 3–16, so a range of 20
            // shows 16.
            if (technique == null) return;
            // Mostra nome, custo e alcance da técnica.
            out.accept(Component.translatable("lotm.occult.artifact.details", L10n.component(technique.name()),
                    Math.max(1.0, technique.cost()), technique.self() ? 0.0 : Math.max(3.0, Math.min(16.0, technique.range()))));
            // key starts as the lowercase form name and selects "lotm.occult.artifact." + key;
            // every attack form collapses to "attack", with damage capped at 10.
            String key = technique.form().name().toLowerCase(Locale.ROOT);
            Object value = null;
            switch (technique.form()) {
                case SHOT, BEAM, STRIKE, CONE, BURST, TRAP, DRAIN -> {
                    key = "attack"; value = Math.min(10.0, technique.damage());
                }
                // Heal is clamped to 2–8, so a heal of 12 shows 8.
                case HEAL -> value = Math.max(2.0, Math.min(8.0, technique.heal()));
                // Duration in ticks is clamped to 40–160 and divided by 20, so 200 ticks shows
                // 8.0.
                case GUARD -> value = Math.clamp(technique.duration(), 40, 160) / 20.0;
                // Dash distance is the range clamped to 1–4.
                case DASH -> value = Math.min(4.0, Math.max(1.0, technique.range()));
                // BUFF sets key "effects", which suppresses the single value line; its effects
                // appear only in the list below. Other unlisted forms emit their own key with no
                // value.
                case BUFF -> key = "effects";
                default -> {
                }
            }
            if (!key.equals("effects")) out.accept(value == null
                    ? Component.translatable("lotm.occult.artifact." + key)
                    : Component.translatable("lotm.occult.artifact." + key, value));
            if (!technique.effects().isEmpty()) {
                MutableComponent effects = Component.empty();
                for (PowerDefinitions.Effect effect : technique.effects()) {
                    // A "; " separator is added once the component already holds an entry.
                    if (!effects.getSiblings().isEmpty()) effects.append("; ");
                    // Amplifier 0 shows level 1, and any amplifier of 1 or more shows 2. Duration
                    // is clamped to 20–160 ticks for self techniques and 20–100 otherwise, so 300
                    // ticks on a targeted technique shows 5.0 s.
                    effects.append(Component.translatable("effect.minecraft." + effect.id()))
                            .append(" " + (Math.min(1, effect.amplifier()) + 1) + " · "
                                    + Math.clamp(effect.ticks(), 20, technique.self() ? 160 : 100) / 20.0 + " s");
                }
                out.accept(Component.translatable("lotm.occult.artifact.effects", effects));
            }
            // Values starting with "@" become keys under "lotm.occult.condition."; the others are
            // literal text passed to L10n.component; an unknown condition adds no line.
            String condition = switch (technique.condition()) {
                case "night" -> "@night";
                case "shadow" -> "@shadow";
                case "wet_primary" -> "Alvo molhado por água ou chuva";
                case "weakened" -> "Alvo sob Fraqueza";
                case "wounded" -> "Alvo com ferimento real";
                case "undead_only" -> "Apenas mortos-vivos";
                case "open_sky" -> "@open_sky";
                case "grounded" -> "Alvo apoiado em chão sólido";
                case "out_of_combat" -> "Dez segundos sem sofrer dano";
                case "break_in_light" -> "Luz 12 ou maior encerra o controle";
                default -> "";
            };
            if (!condition.isEmpty()) out.accept(Component.translatable("lotm.occult.artifact.condition",
                    condition.startsWith("@")
                            ? Component.translatable("lotm.occult.condition." + condition.substring(1))
                            : L10n.component(condition)));
        }
    }

    private OccultContent() {
    }
}
