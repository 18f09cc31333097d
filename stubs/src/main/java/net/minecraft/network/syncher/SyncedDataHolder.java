// Stand-in for Minecraft's SyncedDataHolder: only what this mod calls.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    default void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}
}
