package br.com.dalnoren.client;

import net.minecraft.client.model.HumanoidModel;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;

/**
 * Custom arm-pose value registered through NeoForge's enum extension, whose arm rotations are set
 * by {@link CastingPoseApplier}.
 */
public final class CastingArmPoseParams {

  /**
   * Built as a raw EnumProxy, hence the suppressed warnings. The arm rotations of this pose come
   * entirely from CastingPoseApplier.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final EnumProxy<HumanoidModel.ArmPose> CAST = new EnumProxy(
      HumanoidModel.ArmPose.class,
      false,
      false,
      (IArmPoseTransformer) CastingPoseApplier::transform);

  private CastingArmPoseParams() {}
}
