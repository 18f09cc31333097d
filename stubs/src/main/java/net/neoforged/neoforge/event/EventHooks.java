// Stand-in for NeoForge's EventHooks: only what this mod calls. Each hook posts its event on the game bus.
package net.neoforged.neoforge.event;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /** Posts FinalizeSpawnEvent for a mob about to join the level; gives back the spawn data. */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevel level, DifficultyInstance difficulty, EntitySpawnReason spawnType, SpawnGroupData spawnData) {
        NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(), spawnType));
        return spawnData;
    }

    /** The experience a dying entity drops after listeners had their say; 0 when cancelled. */
    public static int getExperienceDrop(LivingEntity entity, Player attackingPlayer, int originalExperience) {
        LivingExperienceDropEvent event = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(entity, attackingPlayer, originalExperience));
        return event.isCanceled() ? 0 : event.getDroppedExperience();
    }

    /** Posts EntityPlaceEvent for a block already set; true when a listener cancelled it. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot blockSnapshot, Direction direction) {
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(blockSnapshot,
                blockSnapshot.getLevel().getBlockState(blockSnapshot.getPos().relative(direction.getOpposite())), entity);
        return NeoForge.EVENT_BUS.post(event).isCanceled();
    }
}
