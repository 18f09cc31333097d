/*
 * Teleports a player for a power while keeping their fall distance and velocity, so the move
 * neither resets fall damage nor stops momentum. It refuses the move when RevampLaw blocks
 * teleporting at either the start or the destination.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.revamp.RevampLaw;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class PowerMovement {
    private PowerMovement() {}

    public static boolean move(ServerPlayer player, Vec3 destination) {
        if (RevampLaw.teleportBlocked(player, player.position()) || RevampLaw.teleportBlocked(player, destination)) return false;
        double fall = player.fallDistance;
        var velocity = player.getDeltaMovement();
        boolean moved = player.teleportTo(player.level(), destination.x, destination.y, destination.z,
                Set.of(), player.getYRot(), player.getXRot(), false);
        player.fallDistance = fall;
        player.setDeltaMovement(velocity);
        return moved;
    }
}
