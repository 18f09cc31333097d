/*
 * Builds the player-facing text for artifacts: a one-line summary of a spell's numbers, its effect
 * and condition lines, and the full item tooltip. The tooltip reads the artifact identity from the
 * stack and resolves its spell and sequence. It then emits the identity, use and cost lines, the
 * same effect and condition lines that effects builds, the origin and short signatures, and a
 * charge line taken from a charge view compound in the custom data. The figures shown are clamped,
 * so a raw spell value outside a bound shows as that bound.
 */
package br.com.dalnoren.artifact;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ArtifactText {
  /**
   * Ticks become seconds after clamping, so a duration of 200 ticks shows 160 / 20 = 8.0.
   */
  public static Component summary(WildBeyonderSpellbook.Spell s) {
    return Component.translatable(
        "lotm.artifact.form." + s.form().name().toLowerCase(Locale.ROOT),
        Math.min(10.0, s.damage()),
        Math.max(2.0, Math.min(8.0, s.heal())),
        Math.min(18.0, s.range()),
        Math.clamp(s.duration(), 40, 160) / 20.0D);
  }

  // Effect lines and, for known conditions, the condition line of a spell.
  public static List<Component> effects(WildBeyonderSpellbook.Spell s) {
    ArrayList<Component> lines = new ArrayList<>();
    for (PowerDefinitions.Effect e : s.effects()) {
      // The level shown is min(1, amplifier) + 1, so amplifier 0 shows 1 and any higher amplifier
      // shows 2. A non-self spell with 300 ticks shows 100 / 20 = 5.0 s.
      lines.add(
          Component.translatable(
              "lotm.occult.artifact.effects",
              Component.translatable("effect.minecraft." + e.id())
                  .append(
                      " "
                          + (Math.min(1, e.amplifier()) + 1)
                          + " · "
                          + Math.clamp(e.ticks(), 20, s.self() ? 160 : 100) / 20.0D
                          + " s")));
    }
    // Conditions outside this set get no line.
    if (Set.of(
            "night", "shadow", "open_sky", "wet_primary", "undead_only", "weakened", "wounded",
            "grounded", "break_in_light", "out_of_combat")
        .contains(s.condition())) {
      lines.add(
          Component.translatable(
              "lotm.artifact.condition",
              Component.translatable("lotm.artifact.condition." + s.condition())));
    }
    return List.copyOf(lines);
  }

  public static void tooltip(ItemStack item, Consumer<Component> out) {
    ArtifactData a = ArtifactData.read(item);
    // A stack without valid artifact data gets only the invalid line.
    if (a == null) {
      out.accept(Component.translatable("lotm.artifact.invalid"));
      return;
    }
    WildBeyonderSpellbook.Spell s = ArtifactSkills.get(a.skill());
    Catalog.Sequence seq = Catalog.INSTANCE.sequence(a.sequence());
    out.accept(
        Component.translatable(
            "lotm.artifact.identity",
            L10n.component(Catalog.INSTANCE.pathway(seq.pathwayId()).name()),
            seq.level(),
            L10n.component(s.name())));
    out.accept(Component.translatable("lotm.artifact.use"));
    out.accept(summary(s));
    // The cooldown is shown as at least 200 ticks, which is 10 seconds.
    out.accept(
        Component.translatable(
            "lotm.artifact.cost", s.cost(), Math.max(200, s.cooldown()) / 20.0D));
    for (PowerDefinitions.Effect e : s.effects()) {
      out.accept(
          Component.translatable(
              "lotm.occult.artifact.effects",
              Component.translatable("effect.minecraft." + e.id())
                  .append(
                      " "
                          + (Math.min(1, e.amplifier()) + 1)
                          + " · "
                          + Math.clamp(e.ticks(), 20, s.self() ? 160 : 100) / 20.0D
                          + " s")));
    }
    if (Set.of(
            "night", "shadow", "open_sky", "wet_primary", "undead_only", "weakened", "wounded",
            "grounded", "break_in_light", "out_of_combat")
        .contains(s.condition())) {
      out.accept(
          Component.translatable(
              "lotm.artifact.condition",
              Component.translatable("lotm.artifact.condition." + s.condition())));
    }
    out.accept(Component.translatable("lotm.artifact.cosmetic"));
    out.accept(Component.translatable("lotm.artifact.origin." + a.origin()));
    // Only the first eight characters of the author and artifact UUIDs are shown.
    out.accept(
        Component.translatable(
            "lotm.artifact.signature",
            a.author().toString().substring(0, 8),
            a.id().toString().substring(0, 8)));
    out.accept(Component.translatable("lotm.artifact.charges_rule"));
    CustomData custom = item.get(DataComponents.CUSTOM_DATA);
    CompoundTag view =
        custom == null ? new CompoundTag() : custom.copyTag().getCompoundOrEmpty("lotm_artifact_charge_view");
    if (view.contains("charges")) {
      // Charges are clamped to 0..3. The wait is next minus observed, in ticks, rounded up to
      // whole seconds: a 21-tick wait shows (21 + 19) / 20 = 2.
      int count = Math.clamp(view.getIntOr("charges", 0), 0, 3);
      long wait =
          Math.max(0L, view.getLongOr("next", 0L) - view.getLongOr("observed", 0L));
      out.accept(
          Component.translatable(
              "lotm.artifact.charges_view",
              count,
              3,
              (wait + 19L) / 20L));
    } else {
      // Without a charges entry in the view, the sync line is shown instead.
      out.accept(Component.translatable("lotm.artifact.charges_sync"));
    }
  }

  private ArtifactText() {}
}
