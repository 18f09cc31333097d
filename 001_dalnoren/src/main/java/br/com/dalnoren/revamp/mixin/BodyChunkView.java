package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.revamp.RemoteBodyTracking;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// While a player watches through a remote body, chunk tracking is centred
// on that body instead of the player.
@Mixin(ChunkMap.class)
public abstract class BodyChunkView {
    /**
     * Vanilla tracking update, also called from the head of move so the tracked chunks can follow
     * a remote body while the player stays still.
     */
    @Shadow
    protected abstract void updateChunkTracking(ServerPlayer player);

    // Refresh when a remote view is active, or when the tracked centre no
    // longer matches the player's own chunk (e.g. right after the view ends).
    @Inject(method = "move", at = @At("HEAD"))
    private void lotm$refreshStationaryView(ServerPlayer player, CallbackInfo ci) {
        // With a view active this refreshes on every move call, since the body can move while the
        // player does not. Afterwards it refreshes only while the tracked centre is off the
        // player's chunk.
        if (RemoteBodyTracking.view(player) != null
                || player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned positioned
                && !positioned.center().equals(player.chunkPosition())) {
            updateChunkTracking(player);
        }
    }

    /**
     * Only the chunkPosition call inside updateChunkTracking is swapped, so other users of the
     * player's chunk are unaffected.
     */
    @Redirect(method = "updateChunkTracking", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;chunkPosition()Lnet/minecraft/world/level/ChunkPos;"))
    private ChunkPos lotm$viewCenter(ServerPlayer player) {
        LivingEntity body = RemoteBodyTracking.view(player);
        // No view means the player's own chunk, as in vanilla.
        return body == null ? player.chunkPosition() : body.chunkPosition();
    }
}
