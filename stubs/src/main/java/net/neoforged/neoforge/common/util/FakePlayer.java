// Stand-in for NeoForge's FakePlayer: only what this mod calls. A server player no client stands behind.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;

public class FakePlayer extends ServerPlayer {
    private boolean permanentlyInvulnerable = true;

    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name, ClientInformation.createDefault());
        new FakePlayerNetHandler(level.getServer(), this);
    }

    /** Whether nothing can hurt this player (the default for fake players). */
    public void setPermanentlyInvulnerable(boolean invulnerable) { this.permanentlyInvulnerable = invulnerable; }

    public boolean isPermanentlyInvulnerable() { return permanentlyInvulnerable; }

    @Override public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return permanentlyInvulnerable || super.isInvulnerableTo(level, source);
    }

    /** The connection of a fake player: packets sent to it go nowhere. */
    private static final class FakePlayerNetHandler extends ServerGamePacketListenerImpl {
        FakePlayerNetHandler(MinecraftServer server, ServerPlayer player) {
            super(server, player);
        }

        @Override public void send(Packet<?> packet) {
        }
    }
}
