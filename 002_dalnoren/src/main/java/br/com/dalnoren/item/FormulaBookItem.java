/*
 * Item that stands for one catalogue sequence, identified by id; its name and tooltip are read
 * from Catalog each time they are shown. Using it opens the book on whichever side it runs. On the
 * server it passes the player and id to PlayerService.readBook. On the client it calls the opener
 * installed through setClientOpener, which does nothing until client code sets one.
 */
package br.com.dalnoren.item;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.server.PlayerService;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class FormulaBookItem extends Item {
    /**
     * Static, so one opener serves every book. The no-op default keeps use harmless on a client
     * where no opener was set.
     */
    private static Consumer<String> clientOpener = id -> { };

    private final String sequenceId;

    public FormulaBookItem(Properties properties, String sequenceId) {
        super(properties);
        this.sequenceId = sequenceId;
    }

    public String sequenceId() { return sequenceId; }

    /**
     * Rejects null, so use never calls a missing opener.
     */
    public static void setClientOpener(Consumer<String> opener) {
        clientOpener = Objects.requireNonNull(opener);
    }

    @Override
    public Component getName(ItemStack stack) {
        // An unknown id falls back to the registered name. A known one shows its level and name,
        // for example Sequência 9 · followed by the sequence name.
        Catalog.Sequence sequence = Catalog.INSTANCE.sequence(sequenceId);
        return sequence == null ? super.getName(stack)
                : L10n.component("Sequência " + sequence.level() + " · " + sequence.name());
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Server players take the first branch. Other players only open the client view when the
        // level is client-side. Both sides report SUCCESS.
        if (player instanceof ServerPlayer sp) {
            PlayerService.readBook(sp, sequenceId);
        } else if (level.isClientSide()) {
            clientOpener.accept(sequenceId);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> out, TooltipFlag flag) {
        Catalog.Sequence sequence = Catalog.INSTANCE.sequence(sequenceId);
        // When no sequence matches, only a generic help line is shown.
        if (sequence == null) {
            out.accept(L10n.component("R: status, habilidades e progresso. Alt: barra de habilidades."));
            return;
        }
        out.accept(L10n.component("Caminho: " + Catalog.INSTANCE.pathway(sequence.pathwayId()).name())
                .withStyle(ChatFormatting.GOLD));
        out.accept(L10n.component("Use para abrir: ingredientes, onde obter e ritual da sequência."));
        out.accept(L10n.component("Livro reutilizável · devolvido pelo altar.").withStyle(ChatFormatting.GRAY));
        // Only sequence levels 5 through 8 get the extra translatable settlements line.
        if (sequence.level() >= 5 && sequence.level() <= 8) {
            out.accept(net.minecraft.network.chat.Component.translatable("lotm.settlements.formulas")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
