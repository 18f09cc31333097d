// Stand-in for Minecraft's GameEvent: only what this mod calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Something that happened in the world that listeners may notice, heard within a radius. */
public final class GameEvent {
    public static final Holder<GameEvent> STEP = Holder.direct(new GameEvent("step", 16));
    public static final Holder<GameEvent> BLOCK_CHANGE = Holder.direct(new GameEvent("block_change", 16));

    private final String name;
    private final int notificationRadius;

    private GameEvent(String name, int notificationRadius) { this.name = name; this.notificationRadius = notificationRadius; }

    public int notificationRadius() { return notificationRadius; }
    @Override public String toString() { return "GameEvent{" + name + "}"; }

    /** Who caused the event and the block state it touched. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity source) { return new Context(source, null); }
        public static Context of(BlockState state) { return new Context(null, state); }
        public static Context of(Entity source, BlockState state) { return new Context(source, state); }
    }
}
