/*
 * Applies arm rotations for the casting arm pose, one arm per call. Nothing changes when the
 * render state has no pose or when the array is not six finite floats, so the model keeps its
 * normal arm angles.
 */
package br.com.dalnoren.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.HumanoidArm;

/** Sets arm rotations from the six-value pose stored in the render state (right arm, then left). */
final class CastingPoseApplier {
  /**
   * The render state must hold the six rotations under this exact key for the pose to apply.
   */
  static final ContextKey<float[]> POSE = new ContextKey<>(
      Identifier.fromNamespaceAndPath("lotm", "action_pose"));

  static void transform(
      HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
    float[] pose = state.getRenderData(POSE);
    if (pose == null || pose.length != 6) {
      return;
    }
    for (float value : pose) {
      // The whole array is checked before any write, so one NaN or infinity leaves both arms
      // untouched.
      if (!Float.isFinite(value)) {
        return;
      }
    }
    // Example: the left arm reads pose[3], pose[4] and pose[5] as its x, y and z rotation.
    int offset = arm == HumanoidArm.RIGHT ? 0 : 3;
    ModelPart part = arm == HumanoidArm.RIGHT
        ? model.rightArm : model.leftArm;
    part.xRot = pose[offset];
    part.yRot = pose[offset + 1];
    part.zRot = pose[offset + 2];
  }

  private CastingPoseApplier() {}
}
