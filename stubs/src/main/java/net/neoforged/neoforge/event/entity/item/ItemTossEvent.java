// Stand-in for NeoForge's ItemTossEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class ItemTossEvent extends EntityEvent implements ICancellableEvent {
    private final Player player;
    private final ItemEntity entityItem;

    public ItemTossEvent(ItemEntity entityItem, Player player) {
        super(entityItem);
        this.entityItem = entityItem;
        this.player = player;
    }

    @Override public ItemEntity getEntity() { return entityItem; }

    public Player getPlayer() { return player; }
}
