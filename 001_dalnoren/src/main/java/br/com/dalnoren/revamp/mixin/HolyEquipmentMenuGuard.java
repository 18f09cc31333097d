package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.revamp.HolyEquipment;
import br.com.dalnoren.revamp.SunDemigod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// A menu click while holy equipment is active releases the equipment,
// resends the full menu state to the client and drops the click, so the
// equipment can never be moved through an inventory transfer.
@Mixin(AbstractContainerMenu.class)
public abstract class HolyEquipmentMenuGuard {

    /**
     * Runs at HEAD so no slot changes. Clicks on the client side, or without active equipment,
     * fall through to vanilla.
     */
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void lotm$releaseBeforeInventoryTransfer(int containerSlot,
                                                                     int button, ContainerInput clickType,
                                                                     Player player, CallbackInfo ci) {
        if (!(player instanceof ServerPlayer serverPlayer)
                || !HolyEquipment.active(serverPlayer)) return;
        SunDemigod.clear(serverPlayer);
        // The client has already predicted the click. Resending the full state puts its slots
        // back.
        serverPlayer.containerMenu.broadcastFullState();
        // Every click is dropped while the equipment is active, even one that does not touch it.
        ci.cancel();
    }
}
