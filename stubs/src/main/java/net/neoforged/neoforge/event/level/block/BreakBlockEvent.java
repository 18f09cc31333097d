// Stand-in for NeoForge's BreakBlockEvent: only what this mod calls.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BreakBlockEvent extends BlockEvent implements ICancellableEvent {
    private final Player player;
    private boolean notifyClient = true;

    public BreakBlockEvent(Level level, BlockPos pos, BlockState state, Player player) {
        super(level, pos, state);
        this.player = player;
    }

    @Override public Level getLevel() { return (Level) super.getLevel(); }

    public Player getPlayer() { return player; }

    public boolean shouldNotifyClient() { return notifyClient; }

    public void setNotifyClient(boolean notifyClient) { this.notifyClient = notifyClient; }
}
