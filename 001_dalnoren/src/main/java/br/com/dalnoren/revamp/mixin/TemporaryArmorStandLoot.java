/*
 * Both hooks read the boolean lotm_field_no_loot from the stand's persistent data, and a missing
 * key counts as false. When the flag is set, brokenByPlayer and brokenByAnything are cancelled at
 * their head, so none of their body runs. Interaction is refused before any vanilla interact logic
 * runs. Stands without the flag behave as in vanilla.
 */
package br.com.dalnoren.revamp.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Armor stands flagged as temporary drop no loot and refuse equipment swaps.
@Mixin(ArmorStand.class)
public abstract class TemporaryArmorStandLoot {
    /**
     * One injector covers both break paths with the same handler, since both share the level and
     * damage source parameters.
     */
    @Inject(method = {"brokenByPlayer", "brokenByAnything"}, at = @At("HEAD"), cancellable = true)
    private void lotm$preventTemporaryLoot(ServerLevel level, DamageSource source, CallbackInfo callback) {
        if (((ArmorStand) (Object) this).getPersistentData().getBooleanOr("lotm_field_no_loot", false)) callback.cancel();
    }

    /**
     * The full descriptor pins the injector to the three-argument interact overload taking player,
     * hand and hit position.
     */
    @Inject(method = "interact(Lnet/minecraft/world/entity/player/Player;"
            + "Lnet/minecraft/world/InteractionHand;"
            + "Lnet/minecraft/world/phys/Vec3;)"
            + "Lnet/minecraft/world/InteractionResult;",
            at = @At("HEAD"), cancellable = true)
    private void lotm$preventTemporaryEquipmentTransfer(Player player, InteractionHand hand,
            Vec3 hit, CallbackInfoReturnable<InteractionResult> callback) {
        // Setting a return value cancels the call, so FAIL is returned and the vanilla equipment
        // swap code never runs.
        if (((ArmorStand) (Object) this).getPersistentData().getBooleanOr("lotm_field_no_loot", false))
            callback.setReturnValue(InteractionResult.FAIL);
    }
}
