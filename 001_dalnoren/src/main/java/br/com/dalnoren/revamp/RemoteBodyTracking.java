package br.com.dalnoren.revamp;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The remote body a player currently sees through, which BodyChunkView uses as the centre of the
 * player's chunk tracking. The player's own body never moves for it.
 */
public final class RemoteBodyTracking {
    /**
     * A Manipulator observation comes first, then an infected or persistent body the player drives
     * or observes. Only a live body in the player's own level counts; otherwise null, and tracking
     * stays on the player.
     */
    public static LivingEntity view(ServerPlayer p) {
        LivingEntity body = ManipulatorArts.view(p);
        if (body == null) body = InfectedControl.host(p);
        return body != null && body != p && body.isAlive() && !body.isRemoved() && body.level() == p.level() ? body : null;
    }

    /**
     * Re-runs native chunk tracking and entity pairing for the player, as ManipulatorArts does when
     * a view starts or stops. Nothing is force-loaded.
     */
    public static void update(ServerPlayer p) {
        p.level().getChunkSource().move(p);
    }

    private RemoteBodyTracking() {}
}
