package br.com.dalnoren.tutorial;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** The field guide: using it opens the tutorial book and grants nothing. */
public final class TutorialBookItem extends Item {
    public TutorialBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The server sends the snapshot that opens the book on the client. Both sides report
        // SUCCESS.
        if (player instanceof ServerPlayer sp) {
            TutorialBookService.open(sp);
        }
        return InteractionResult.SUCCESS;
    }
}
