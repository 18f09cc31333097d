/*
 * Registers the Sequence 9 items under the "lotm" namespace: a single-stack amulet and three
 * drinkable medicines. register attaches the item register to the mod bus and subscribes five
 * power classes to the game event bus. Each medicine item holds a mode string. When the drink
 * finishes on the server, the item passes that mode to SequenceNinePowers.takeMedicine. Only when
 * that call returns true is one dose used and an empty glass bottle handed back. The tooltip text
 * is chosen by the same mode.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.L10n;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Itens da Sequência 9: o amuleto de autocontrole e os medicamentos bebíveis.
 */
public final class SequenceNineContent {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("lotm");

    public static final DeferredItem<Item> SELF_CONTROL_AMULET = ITEMS.registerSimpleItem("self_control_amulet",
            props -> props.stacksTo(1));

    /** Uma deferred por modalidade (registro de {@code ITEMS} só vale antes do {@code register}). */
    public static final Map<String, DeferredItem<MedicineItem>> MEDICINES = Map.of(
            "healing", ITEMS.registerItem("field_medicine_healing",
                    props -> new MedicineItem(props, "healing"), props -> props.stacksTo(16)),
            "antidote", ITEMS.registerItem("field_medicine_antidote",
                    props -> new MedicineItem(props, "antidote"), props -> props.stacksTo(16)),
            "vigor", ITEMS.registerItem("field_medicine_vigor",
                    props -> new MedicineItem(props, "vigor"), props -> props.stacksTo(16)));

    private SequenceNineContent() {
    }

    public static void register(IEventBus modBus) {
        // The deferred entries were queued when the class initialized; this call hooks them to the
        // mod bus so they resolve during registration.
        ITEMS.register(modBus);
        NeoForge.EVENT_BUS.register(SequenceNinePowers.class);
        NeoForge.EVENT_BUS.register(PrisonerPowers.class);
        NeoForge.EVENT_BUS.register(AssassinPowers.class);
        NeoForge.EVENT_BUS.register(MadmanPowers.class);
        NeoForge.EVENT_BUS.register(WerewolfPowers.class);
    }

    /**
     * Medicamento bebível (32 ticks); a garrafa volta vazia. Cada um carrega uma modalidade;
     * a regra mora em {@link SequenceNinePowers#takeMedicine}.
     */
    public static final class MedicineItem extends Item {
        private final String mode;

        MedicineItem(Item.Properties properties, String mode) {
            super(properties);
            this.mode = mode;
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // This only starts the 32-tick drink, so returning CONSUME uses up nothing yet; the
            // dose is taken in finishUsingItem.
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }

        public int getUseDuration(ItemStack stack, LivingEntity entity) {
            return 32;
        }

        public ItemUseAnimation getUseAnimation(ItemStack stack) {
            return ItemUseAnimation.DRINK;
        }

        @Override
        @SuppressWarnings("deprecation")
        public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
            // On the client, for a non-player user, or when takeMedicine returns false, the stack
            // comes back untouched and no dose is spent.
            if (user instanceof ServerPlayer serverPlayer
                    && SequenceNinePowers.takeMedicine(serverPlayer, mode)) {
                stack.shrink(1);
                // If that was the last dose, the returned bottle replaces the stack in the hand.
                if (stack.isEmpty()) {
                    return new ItemStack(Items.GLASS_BOTTLE);
                }
                ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
                // With doses left, the stack stays in hand and the bottle goes to the inventory,
                // or is dropped when the inventory is full. For example, drinking from a stack of
                // 3 leaves 2 in hand and adds one bottle elsewhere.
                if (!serverPlayer.getInventory().add(bottle)) {
                    serverPlayer.drop(bottle, false, Prediction.SERVER_ONLY);
                }
                return stack;
            }
            return stack;
        }

        public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                Consumer<Component> lines, TooltipFlag flag) {
            // Any mode other than "healing" or "antidote", "vigor" included, gets the Speed text.
            String effect = switch (mode) {
                case "healing" -> "Regeneração por 8 s; intervalo entre medicamentos: 10 s.";
                case "antidote" -> "Remove Veneno; não remove corrupção. Intervalo: 10 s.";
                default -> "Velocidade I por 8 s. Intervalo: 10 s.";
            };
            lines.accept(L10n.component(effect));
            lines.accept(L10n.component("O frasco é devolvido vazio após beber. Preparado com insumos reais."));
        }
    }
}
