/*
 * Self-test that runs inside a live server when the lotm.smoke system property is set, returning
 * the number of passed checks or throwing on the first failure. It checks that localized
 * components survive a JSON codec round trip, that pathway colors are distinct RGB values, and
 * that SkillCue encodes losslessly and rejects out-of-range fields. It then drives SkillFeedback
 * through a scripted sequence using a fake player and a zombie, reading the latest cue after each
 * step with lastForSmoke. Game time is stepped forward through the level data to pass the impact
 * throttle, and the finally block restores the time, discards both entities and clears the
 * feedback state.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.network.LotmNetwork;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class SkillFeedbackSmoke {
  /**
   * Static counter, reset at the start of each run and returned at the end.
   */
  private static int checks;

  private static void check(boolean value, String reason) {
    checks++;
    if (!value) throw new IllegalStateException("Skill feedback: " + reason);
  }

  /**
   * Flattens a component depth-first into "key:" and "argument:" entries, descending into nested
   * component arguments and siblings, so two trees can be compared as lists.
   */
  private static void translationArguments(Component component, List<String> out) {
    if (component.getContents() instanceof TranslatableContents contents) {
      out.add("key:" + contents.getKey());
      for (Object argument : contents.getArgs()) {
        if (argument instanceof Component nested) {
          translationArguments(nested, out);
        } else {
          out.add("argument:" + argument);
        }
      }
    }
    for (Component sibling : component.getSiblings()) {
      translationArguments(sibling, out);
    }
  }

  public static int run(MinecraftServer server) {
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Fixture only");
    checks = 0;
    ServerLevel level = server.overworld();
    // Saved so the finally block can undo the time changes made by the scripted steps.
    long originalTime = level.getGameTime();
    ServerLevelData data = (ServerLevelData) level.getLevelData();
    FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmFeedback"));
    player.snapTo(48.5D, 310.0D, 48.5D, 0.0F, 0.0F);
    // Chunk (3, 3) covers block x and z 48 to 63, which holds both the player at 48.5 and the
    // target at 49.5.
    level.getChunk(3, 3);
    Zombie target = new Zombie(level);
    // Placed one block east of the player at the same height, so impacts and heals have a nearby
    // target in the same level.
    target.snapTo(49.5D, 310.0D, 48.5D, 0.0F, 0.0F);
    try {
      for (Component generated : List.of(L10n.component("Caminho: Louco"),
          Component.translatable("item.lotm.ingredient_propagule.named",
              L10n.component(Catalog.INSTANCE.ingredient("reagent_hortela_dourada").name())))) {
        // Each component is encoded to JSON and parsed back, then its flattened keys, arguments
        // and plain text are compared with the original.
        JsonElement encoded = ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, generated).getOrThrow();
        Component decoded = ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow();
        List<String> original = new ArrayList<>();
        List<String> restored = new ArrayList<>();
        translationArguments(generated, original);
        translationArguments(decoded, restored);
        check(original.equals(restored) && decoded.getString().equals(generated.getString()),
            "localized server component retains keys, arguments and text: " + encoded
                + " / " + original + " / " + restored);
        check(encoded.toString().contains("translate"), "localized server message stays translatable on the wire");
      }
      Set<Integer> colors = new HashSet<>();
      for (Catalog.Pathway pathway : Catalog.INSTANCE.pathways()) {
        int color = SkillFeedback.color(pathway.id());
        check(color >= 0 && color <= 0xFFFFFF, "RGB palette " + pathway.id());
        colors.add(color);
      }
      // Every pathway must map to its own color, so the set must hold exactly 22 entries.
      check(colors.size() == 22, "22 distinct pathway palettes");

      for (String phase : List.of("cast", "impact", "complete", "divination", "ritual", "cancel")) {
        LotmNetwork.SkillCue payload = new LotmNetwork.SkillCue("fool_9_adivinhacao_ritual", phase,
            "Leitura útil · direção norte", phase.equals("cast") ? 80 : 0);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        try {
          LotmNetwork.SkillCue.CODEC.encode(buffer, payload);
          check(payload.equals(LotmNetwork.SkillCue.CODEC.decode(buffer)), "codec round trip " + phase);
          // An unreadable buffer after decoding shows the codec reads back exactly the bytes it
          // wrote.
          check(!buffer.isReadable(), "codec consumes exact packet");
        } finally {
          buffer.release();
        }
      }
      // Each case sits one step outside a bound the test expects the constructor to enforce: 769
      // characters against the 768 cap, and durations -1 and 1201 against 0 to 1200, the range
      // begin clamps to.
      for (Runnable malformed : List.<Runnable>of(
          () -> new LotmNetwork.SkillCue("../bad", "cast", "", 0),
          () -> new LotmNetwork.SkillCue("", "grant_damage", "", 0),
          () -> new LotmNetwork.SkillCue("", "cast", "x".repeat(769), 0),
          () -> new LotmNetwork.SkillCue("", "cast", "", -1),
          () -> new LotmNetwork.SkillCue("", "cast", "", 1_201))) {
        boolean rejected = false;
        try {
          malformed.run();
        } catch (IllegalArgumentException ignored) {
          rejected = true;
        }
        check(rejected, "bounded transport rejects malformed cue");
      }

      SkillFeedback.begin(player, "fool_9_adivinhacao_ritual", 10);
      LotmNetwork.SkillCue cast = SkillFeedback.lastForSmoke(player);
      check(cast.phase().equals("cast") && cast.durationTicks() == 10, "cast sends preparation, not success");
      // Zero and NaN damage must leave the cast cue in place because impact returns before
      // emitting.
      SkillFeedback.impact(player, "fool_9_adivinhacao_ritual", target, 0.0F);
      check(SkillFeedback.lastForSmoke(player) == cast, "zero damage has no impact");
      SkillFeedback.impact(player, "fool_9_adivinhacao_ritual", target, Float.NaN);
      check(SkillFeedback.lastForSmoke(player) == cast, "NaN has no impact");
      SkillFeedback.impact(player, "fool_9_adivinhacao_ritual", target, 4.0F);
      LotmNetwork.SkillCue hit = SkillFeedback.lastForSmoke(player);
      // 4.0 damage halves to 2.0 hearts in the message.
      check(hit.phase().equals("impact") && hit.message().contains("2.0"), "confirmed damage in hearts");
      SkillFeedback.impact(player, "fool_9_adivinhacao_ritual", target, 6.0F);
      // Still at the first hit's tick, so the 6.0 hit falls inside the four-tick window.
      check(SkillFeedback.lastForSmoke(player) == hit, "same tick impact throttled");
      // Four ticks after the first hit sits exactly on the throttle boundary, so the next impact
      // is allowed.
      data.setGameTime(originalTime + 4L);
      SkillFeedback.impact(player, "", target, 2.0F);
      check(SkillFeedback.lastForSmoke(player).abilityId().isEmpty(), "unlabelled delayed attack not attributed to last skill");
      // A cancel for the accepted id marks it closed, which the following channel flip relies on.
      SkillFeedback.cancel(player, "fool_9_adivinhacao_ritual", "Alvo perdido");
      check(SkillFeedback.lastForSmoke(player).phase().equals("cancel"), "cancellation supersedes impact");
      SkillFeedback.channels(player, true);
      LotmNetwork.SkillCue movementTerminal = SkillFeedback.lastForSmoke(player);
      data.setGameTime(originalTime + 5L);
      // The flag drops from true to false, but because the skill is already closed no new cancel
      // replaces the earlier one.
      SkillFeedback.channels(player, false);
      check(SkillFeedback.lastForSmoke(player) == movementTerminal,
          "next tick does not overwrite explicit cancel with success");
      SkillFeedback.trackAccepted(player, "fool_9_r2_pendulo_de_prospeccao");
      // trackAccepted cleared acceptedHasCue, so the fallback emits a cue for the new id in the
      // same tick.
      SkillFeedback.acceptedFallback(player, "fool_9_r2_pendulo_de_prospeccao");
      check(SkillFeedback.lastForSmoke(player).abilityId().equals("fool_9_r2_pendulo_de_prospeccao"),
          "same tick independent activation gets own acknowledgement");
      SkillFeedback.reading(player, "fool_9_adivinhacao_ritual", "x".repeat(1_000));
      check(SkillFeedback.lastForSmoke(player).message().length() == 768, "reading bounded before serialization");
      SkillFeedback.begin(player, "fool_9_adivinhacao_ritual", 40);
      SkillFeedback.channels(player, true);
      data.setGameTime(originalTime + 10L);
      // Six ticks after the last impact at +4, the heal passes the throttle and is sent as a
      // non-closing impact.
      SkillFeedback.healing(player, "fool_9_adivinhacao_ritual", target, 2.0F);
      check(SkillFeedback.lastForSmoke(player).phase().equals("impact"), "old healing pulse is nonterminal");
      SkillFeedback.effect(player, "fool_9_adivinhacao_ritual", target.position(), "Lentidão aplicada");
      check(SkillFeedback.lastForSmoke(player).phase().equals("impact"), "delayed zero-damage effect is nonterminal");
      data.setGameTime(originalTime + 11L);
      // Only impact cues were sent since begin, so the skill is still open and dropping the
      // channel produces a cancel.
      SkillFeedback.channels(player, false);
      check(SkillFeedback.lastForSmoke(player).phase().equals("cancel"), "periodic effects do not confirm a newer channel");
      SkillFeedback.success(player, "fool_9_adivinhacao_ritual", player.position());
      check(SkillFeedback.lastForSmoke(player).phase().equals("complete"), "explicit resolution has distinct terminal phase");
      SkillFeedback.trackAccepted(player, "fool_9_adivinhacao_ritual");
      SkillFeedback.begin(player, "fool_9_adivinhacao_ritual", 20);
      SkillFeedback.channels(player, true);
      // resolved sends "complete" for the accepted id and closes it before the impact that
      // follows.
      SkillFeedback.resolved(player, "fool_9_adivinhacao_ritual");
      check(SkillFeedback.lastForSmoke(player).phase().equals("complete"),
          "validated release ends preparation before synchronous impact");
      // Ten ticks after the heal at +10, so this impact is not throttled; 6.0 damage shows as 3.0
      // hearts.
      data.setGameTime(originalTime + 20L);
      SkillFeedback.impact(player, "fool_9_adivinhacao_ritual", target, 6.0F);
      LotmNetwork.SkillCue industrial = SkillFeedback.lastForSmoke(player);
      check(industrial.phase().equals("impact") && industrial.message().contains("3.0"),
          "actual result follows neutral release with measured hearts");
      // The skill is already closed by resolved, so ending the channel keeps the impact as the
      // last cue.
      SkillFeedback.channels(player, false);
      check(SkillFeedback.lastForSmoke(player) == industrial,
          "completed preparation preserves real impact instead of generic cancellation");
      // With zero health the player is no longer alive, so cueAt returns early and the last cue
      // stays unchanged.
      player.setHealth(0.0F);
      LotmNetwork.SkillCue dead = SkillFeedback.lastForSmoke(player);
      SkillFeedback.begin(player, "fool_9_adivinhacao_ritual", 10);
      check(SkillFeedback.lastForSmoke(player) == dead, "dead player gets no cast cue");
    } finally {
      // Clearing first drops CastingFocus, SkillActions and State entries for the fake player
      // before it is discarded.
      SkillFeedback.clear(player);
      player.discard();
      target.discard();
      data.setGameTime(originalTime);
    }
    return checks;
  }
}
