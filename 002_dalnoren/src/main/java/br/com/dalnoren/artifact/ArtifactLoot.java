/*
 * Decides what a slain wild beyonder drops: either its plain characteristic or an artifact minted
 * from one of its own sequence's portable spells. Every random choice is seeded from the mob's
 * UUID, so repeated calls for the same mob pick the same spell, the same likeness and the same
 * artifact id. rememberEquipment must run while the mob still wears its gear, because reward falls
 * back to that snapshot when the mob's slots are empty at drop time.
 */
package br.com.dalnoren.artifact;

import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public final class ArtifactLoot {
  public static ItemStack reward(WildBeyonderEntity npc, boolean artifactEligible)
      throws IOException {
    // The roll depends on the UUID alone, so about one mob in five is eligible and the same mob
    // always gets the same answer.
    if (!artifactEligible || !ArtifactSkills.artifactRoll(npc.getUUID())) {
      return OccultContent.characteristic(npc.pathway(), npc.sequence());
    }
    List<WildBeyonderSpellbook.Spell> pool = ArtifactSkills.own(npc.pathway(), npc.sequence());
    if (pool.isEmpty()) return OccultContent.characteristic(npc.pathway(), npc.sequence());
    // Salt 271 keeps this stream apart from the 270 used by artifactRoll.
    Random random =
        new Random(
            WorldRules.mix(
                npc.getUUID().getMostSignificantBits(),
                npc.getUUID().getLeastSignificantBits(),
                271L));
    WildBeyonderSpellbook.Spell spell = pool.get(random.nextInt(pool.size()));
    ArrayList<ItemStack> equipped = new ArrayList<>();
    for (EquipmentSlot slot :
        List.of(
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET)) {
      ItemStack item = npc.getItemBySlot(slot);
      if (!item.isEmpty()) equipped.add(item.copyWithCount(1));
    }
    if (equipped.isEmpty()) {
      // Six entries match the six slots saved by rememberEquipment, in the same order.
      NonNullList<ItemStack> history = NonNullList.withSize(6, ItemStack.EMPTY);
      ContainerHelper.loadAllItems(
          TagValueInput.create(
              ProblemReporter.DISCARDING,
              npc.registryAccess(),
              npc.getPersistentData().getCompoundOrEmpty("lotm_artifact_worn")),
          history);
      for (ItemStack item : history) {
        if (!item.isEmpty()) equipped.add(item.copyWithCount(1));
      }
    }
    if (equipped.isEmpty()) return OccultContent.characteristic(npc.pathway(), npc.sequence());
    ItemStack likeness = equipped.get(random.nextInt(equipped.size()));
    // This is a name-based UUID, so one mob can only ever yield one artifact id.
    UUID token =
        UUID.nameUUIDFromBytes(
            ("lotm:artifact-drop:" + npc.getUUID()).getBytes(StandardCharsets.UTF_8));
    // Origin wild skips the workshop source check. The characteristic is the mob's pathway id, an
    // underscore and its sequence number.
    ArtifactData identity =
        new ArtifactData(
            token,
            ArtifactSkills.sequence(spell.id()),
            spell.id(),
            ArtifactData.appearance(likeness),
            npc.getUUID(),
            "wild",
            npc.pathway() + "_" + npc.sequence());
    // A storage failure in mint reaches the caller as IOException.
    return ArtifactAuthority.mint((ServerLevel) npc.level(), identity, likeness);
  }

  public static void rememberEquipment(WildBeyonderEntity npc) {
    // Empty slots are saved too, so positions stay aligned with the slot order read back in
    // reward.
    NonNullList<ItemStack> items = NonNullList.withSize(6, ItemStack.EMPTY);
    int i = 0;
    for (EquipmentSlot slot :
        List.of(
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET)) items.set(i++, npc.getItemBySlot(slot).copyWithCount(1));
    TagValueOutput out =
        TagValueOutput.createWithContext(ProblemReporter.DISCARDING, npc.registryAccess());
    ContainerHelper.saveAllItems(out, items);
    npc.getPersistentData().put("lotm_artifact_worn", out.buildResult());
  }

  private ArtifactLoot() {}
}
