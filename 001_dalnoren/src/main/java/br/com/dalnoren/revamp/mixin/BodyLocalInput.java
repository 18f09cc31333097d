package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.client.InfectedClient;
import br.com.dalnoren.client.ManipulatorClient;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// While the player drives another body or observes remotely, the local
// keyboard input is zeroed so the player's own body stays parked.
@Mixin(KeyboardInput.class)
public abstract class BodyLocalInput extends ClientInput {

    /**
     * Runs at RETURN so it overwrites what tick just read from the keyboard. At HEAD, tick would
     * fill the fields again.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void lotm$parkBody(CallbackInfo ci) {
        if (InfectedClient.active() || ManipulatorClient.observing()) {
            // Both keys and the move vector are cleared; leaving either would still move or act
            // with the parked body.
            this.keyPresses = Input.EMPTY;
            this.moveVector = Vec2.ZERO;
        }
    }
}
