/*
 * Maps sequences to their portable spells and holds the artifact rank rule, the drop roll and the
 * price tables that the loot, market and data classes use.
 */
package br.com.dalnoren.artifact;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

public final class ArtifactSkills {
  // Portable spells of the sequence itself; only ranks 9 to 5 have any.
  public static List<WildBeyonderSpellbook.Spell> own(String path, int rank) {
    Catalog.Sequence s = Catalog.INSTANCE.sequence(path + "_" + rank);
    return s == null || rank < 5 || rank > 9
        ? List.of()
        : s.abilityIds().stream().map(WildBeyonderSpellbook::portable).filter(Objects::nonNull).toList();
  }

  public static List<WildBeyonderSpellbook.Spell> acquired(String path, int rank) {
    return WildBeyonderSpellbook.spells(path, rank);
  }

  public static WildBeyonderSpellbook.Spell get(String skill) {
    return WildBeyonderSpellbook.portable(skill);
  }

  public static String sequence(String skill) {
    Catalog.Ability a = Catalog.INSTANCE.ability(skill);
    return a == null ? "" : a.sequenceId();
  }

  /**
   * True only when the skill resolves to a portable spell and the catalog ability for it belongs
   * to exactly this sequence id.
   */
  public static boolean compatible(String sequence, String skill) {
    return get(skill) != null && sequence(skill).equals(sequence);
  }

  /**
   * Crafting keeps the rank, so a level 6 characteristic yields a level 6 artifact. Levels outside
   * 5 to 9 throw.
   */
  public static int craftedRank(int sourceRank) {
    if (sourceRank < 5 || sourceRank > 9) {
      throw new IllegalArgumentException("Playable characteristic required");
    }
    return sourceRank;
  }

  // Spells a characteristic can be crafted into: those of its own sequence.
  public static List<WildBeyonderSpellbook.Spell> craft(String characteristic) {
    Catalog.Sequence source = Catalog.INSTANCE.sequence(characteristic);
    return source == null || source.level() < 5 || source.level() > 9
        ? List.of()
        : own(source.pathwayId(), craftedRank(source.level()));
  }

  /**
   * Deterministic per UUID: a mob is marked for an artifact when the first double from the seeded
   * Random is below 0.20.
   */
  public static boolean artifactRoll(UUID mob) {
    return new Random(
                WorldRules.mix(mob.getMostSignificantBits(), mob.getLeastSignificantBits(), 270L))
            .nextDouble()
        < 0.20;
  }

  /**
   * Indexed by 9 - rank, so rank 9 costs 32 and rank 5 costs 512. Any other rank throws
   * ArrayIndexOutOfBoundsException.
   */
  public static int characteristicPennies(int rank) {
    return (new int[] {32, 64, 128, 256, 512})[9 - rank];
  }

  /**
   * Each artifact costs twice the characteristic of its rank, from 64 at rank 9 to 1024 at rank 5.
   */
  public static int artifactPennies(int rank) {
    return (new int[] {64, 128, 256, 512, 1024})[9 - rank];
  }

  private ArtifactSkills() {}
}
