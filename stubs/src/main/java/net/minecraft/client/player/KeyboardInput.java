// Stand-in for Minecraft's KeyboardInput: only what this mod calls. Reads the movement key
// mappings each tick.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) { this.options = options; }

    @Override
    public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(), options.keyRight.isDown(),
                options.keyJump.isDown(), options.keyShift.isDown(), options.keySprint.isDown());
        float forward = axis(keyPresses.forward(), keyPresses.backward());
        float strafe = axis(keyPresses.left(), keyPresses.right());
        float length = (float) Math.sqrt(strafe * strafe + forward * forward);
        moveVector = length == 0 ? Vec2.ZERO : new Vec2(strafe / length, forward / length);
    }

    private static float axis(boolean positive, boolean negative) {
        return positive == negative ? 0.0F : positive ? 1.0F : -1.0F;
    }
}
