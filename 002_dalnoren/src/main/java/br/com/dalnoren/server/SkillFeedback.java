/*
 * Turns server-side skill events into visual cues sent through SkillActions.emit, keeping each
 * player's progress in a State held in a weak map. trackAccepted, begin and beginRitual record the
 * accepted id and reopen it for new cues. success, resolved, cancel and the end of a channel then
 * send closing phases, while impact, healing and effect send "impact" cues that leave the skill
 * open. Every cue passes through cueAt, which blanks unknown ids, caps the message, picks the
 * visual profile and target, and updates the shared State. channels compares the previous and
 * current channeling flag, so it must be called whenever that flag is sampled.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.SkillPalette;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.powers.CombatOpportunities;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.ScribePowers;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.revamp.FleshArts;
import br.com.dalnoren.revamp.NightmareArts;
import br.com.dalnoren.revamp.NotarialRuntime;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.ShadowArts;
import br.com.dalnoren.revamp.SoulHosting;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class SkillFeedback {
  /**
   * Weak keys let a player object be collected once nothing else references it; clear also removes
   * the entry explicitly.
   */
  private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

  /**
   * Per-player record of the accepted skill, its cast visual handle and whether a closing cue has
   * already been sent for it.
   */
  private static final class State {
    /**
     * Shared by healing and impact, so a heal also throttles a hit inside the window; MIN_VALUE
     * means no impact yet.
     */
    long lastImpact = Long.MIN_VALUE;
    long lastCueTick = Long.MIN_VALUE;
    /**
     * Visual id from the last "cast" payload, reused by later non-impact cues of the same accepted
     * id.
     */
    long handle;
    boolean channel;
    /**
     * Set once a phase other than cast or impact is sent for the accepted id; channels then skips
     * its generic cancel.
     */
    boolean terminal;
    /**
     * Lets acceptedFallback skip its acknowledgement when the accepted id already produced a cue.
     */
    boolean acceptedHasCue;
    String accepted = "";
    LotmNetwork.SkillCue last;
  }

  private SkillFeedback() {}

  /**
   * The overworld clock is read for every dimension, so throttling uses one time base; the smoke
   * test moves it through the level data.
   */
  private static long now(ServerPlayer player) {
    return player.level().getServer().overworld().getGameTime();
  }

  private static State state(ServerPlayer player) {
    return STATES.computeIfAbsent(player, ignored -> new State());
  }

  public static void clear(ServerPlayer player) {
    CastingFocus.clear(player);
    SkillActions.clear(player);
    STATES.remove(player);
  }

  /**
   * Resetting handle to 0 keeps the next cue from reusing the visual of an earlier cast, and
   * clearing acceptedHasCue reopens acceptedFallback.
   */
  public static void trackAccepted(ServerPlayer player, String abilityId) {
    FleshArts.otherCast(player, abilityId);
    ShadowArts.otherCast(player, abilityId);
    NightmareArts.awaken(player);
    if (!SoulHosting.ids().contains(abilityId)) SoulHosting.reveal(player);
    State state = state(player);
    state.accepted = abilityId;
    state.terminal = false;
    state.acceptedHasCue = false;
    state.handle = 0L;
  }

  /**
   * When channeling, the duration comes from the definition: a missing definition gives 10 ticks
   * and a channelTicks of 0 is raised to 1.
   */
  public static void acceptedFallback(ServerPlayer player, String abilityId) {
    State state = state(player);
    if (state.acceptedHasCue) return;
    PowerDefinitions.Definition definition = PowerDefinitions.get(abilityId);
    if (PlayerService.abilityChanneling(player)) {
      begin(player, abilityId, definition == null ? 10 : Math.max(1, definition.channelTicks()));
    } else {
      cue(player, abilityId, "cast", "Habilidade ativada.", 0);
    }
  }

  /**
   * Reacts only to a true-to-false change: a channel that stops with no closing cue reports a
   * cancel against the accepted id.
   */
  public static void channels(ServerPlayer player, boolean channeling) {
    CastingFocus.tick(player, channeling);
    State state = state(player);
    if (state.channel && !channeling && !state.terminal) {
      cue(player, state.accepted, "cancel", "Concentração encerrada. Confira o resultado da ação.", 0);
    }
    state.channel = channeling;
  }

  public static void begin(ServerPlayer player, String abilityId, int durationTicks) {
    NightmareArts.awaken(player);
    if (!SoulHosting.ids().contains(abilityId)) SoulHosting.reveal(player);
    RevampModules.Definition module = RevampModules.get(abilityId);
    // Without a module definition, a movement penalty of 0.45 is used.
    CastingFocus.begin(player, durationTicks, module == null ? 0.45D : module.movementPenalty());
    NotarialRuntime.preparing(player, abilityId);
    ScribePowers.manifestationBegan(player, abilityId);
    State state = state(player);
    state.accepted = abilityId;
    state.terminal = false;
    // The message depends on the raw duration, while the sent duration is clamped, so 5000 becomes
    // 1200 and -3 becomes 0.
    cue(player, abilityId, "cast", durationTicks > 0
      ? "Mantenha as condições até concluir. Backspace cancela." : "Habilidade ativada.", Math.clamp(durationTicks, 0, 1_200));
  }

  public static void success(ServerPlayer player, String abilityId, net.minecraft.world.phys.Vec3 position) {
    CastingFocus.clear(player);
    ScribePowers.manifestationCompleted(player, abilityId);
    CombatOpportunities.resolved(player, abilityId);
    cueAt(player, abilityId, "complete", "Conjuração concluída.", 0, position, null);
  }

  public static void beginRitual(ServerPlayer player, String ritualId, net.minecraft.world.phys.Vec3 position,
                                 int durationTicks) {
    CastingFocus.begin(player, durationTicks);
    State state = state(player);
    state.accepted = ritualId;
    state.terminal = false;
    // Passing the RITUAL profile as an override keeps the ritual look even though the phase is
    // "cast".
    cueAt(player, ritualId, "cast", "lotm.ritual.channel", durationTicks, position, ActionVisual.Profile.RITUAL);
  }

  public static void resolved(ServerPlayer player, String id) {
    CastingFocus.clear(player);
    cue(player, id, "complete", "Preparo concluído; habilidade liberada.", 0);
  }

  public static void reading(ServerPlayer player, String abilityId, String message) {
    cue(player, abilityId, "divination", message, 0);
  }

  public static void ritual(ServerPlayer player, String sequenceId, String message) {
    cue(player, sequenceId, "ritual", message, 0);
  }

  public static void cancel(ServerPlayer player, String abilityId, String message) {
    NotarialRuntime.interrupted(player);
    CastingFocus.clear(player);
    cue(player, abilityId, "cancel", message, 0);
  }

  /**
   * Targets whatever id was accepted last, so the cancel joins the visual of the current cast.
   */
  public static void cancelCurrent(ServerPlayer player, String message) {
    State state = state(player);
    cancel(player, state.accepted, message);
  }

  public static void effect(ServerPlayer player, String abilityId, net.minecraft.world.phys.Vec3 position, String message) {
    if (!SkillActions.valid(player, position)) return;
    cueAt(player, abilityId, "impact", message, 0, position, null);
  }

  /**
   * Input with no target, a target in another level, a NaN, infinite or non-positive amount, or an
   * invalid position is dropped without touching State; otherwise the amount is shown halved as
   * hearts, so 3.0 prints "1.5".
   */
  public static void healing(ServerPlayer player, String abilityId, LivingEntity target, float amount) {
    if (target == null || target.level() != player.level() || !Float.isFinite(amount) || amount <= 0.0F
        || !SkillActions.valid(player, target.getBoundingBox().getCenter())) return;
    ScribePowers.manifestationCompleted(player, abilityId);
    State state = state(player);
    long now = now(player);
    // Impacts closer than four ticks apart are coalesced into the first cue.
    if (state.lastImpact != Long.MIN_VALUE && now >= state.lastImpact && now - state.lastImpact < 4L) return;
    state.lastImpact = now;
    cueAt(player, abilityId, "impact", String.format(Locale.ROOT,
      "Cura confirmada: %.1f corações restaurados.", amount / 2.0F), 0, target.getBoundingBox().getCenter(),
      ActionVisual.Profile.HEAL);
  }

  public static void impact(ServerPlayer player, String abilityId, LivingEntity target, float damage) {
    if (target == null || target.level() != player.level() || !Float.isFinite(damage) || damage <= 0.0F
        || !SkillActions.valid(player, target.getBoundingBox().getCenter())) return;
    ScribePowers.manifestationCompleted(player, abilityId);
    State state = state(player);
    long now = now(player);
    // The now >= lastImpact guard lets a cue through when the clock moved backwards, for example
    // lastImpact 50 and now 20.
    if (state.lastImpact != Long.MIN_VALUE && now >= state.lastImpact && now - state.lastImpact < 4L) return;
    state.lastImpact = now;
    // An unknown id is blanked here so the profile lookup below and the sent cue both use the
    // empty id.
    String id = known(abilityId) ? abilityId : "";
    // A QUIET profile is swapped for IMPACT; any other profile is left for cueAt to choose from
    // the id.
    cueAt(player, id, "impact", String.format(Locale.ROOT, "Impacto confirmado: %.1f corações.", damage / 2.0F),
      0, target.getBoundingBox().getCenter(),
      SkillActions.profile(id) == ActionVisual.Profile.QUIET ? ActionVisual.Profile.IMPACT : null);
  }

  /**
   * An id counts as known when the catalog has it as an ability or a sequence, or RevampModules
   * defines it.
   */
  private static boolean known(String id) {
    return id != null && (Catalog.INSTANCE.ability(id) != null || Catalog.INSTANCE.sequence(id) != null
      || RevampModules.get(id) != null);
  }

  private static void cue(ServerPlayer player, String id, String phase, String message, int duration) {
    cueAt(player, id, phase, message, duration, player.getEyePosition(), null);
  }

  private static void cueAt(ServerPlayer player, String id, String phase, String message, int duration,
                            net.minecraft.world.phys.Vec3 position, ActionVisual.Profile override) {
    // A dead or spectating player gets no cue and State is left as it was.
    if (!player.isAlive() || player.isSpectator()) return;
    String safeId = known(id) ? id : "";
    String safeZh = message == null ? "" : message;
    // A 1000-character message becomes 767 characters plus the ellipsis, 768 in total.
    if (safeZh.length() > 768) safeZh = safeZh.substring(0, 767) + "…";
    State state = state(player);
    // An override wins; otherwise the "ritual" phase forces RITUAL and other phases use the id's
    // own profile.
    ActionVisual.Profile profile = override != null ? override
      : (phase.equals("ritual") ? ActionVisual.Profile.RITUAL : SkillActions.profile(safeId));
    net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
    // READING cues always point at the player's eye and ignore the given position.
    net.minecraft.world.phys.Vec3 target = profile == ActionVisual.Profile.READING ? eye : position;
    // Impact cues always start a fresh visual; other phases join the cast visual only when they
    // belong to the accepted id.
    long visualHandle = phase.equals("impact") ? 0L
      : (safeId.equals(state.accepted) ? state.handle : 0L);
    LotmNetwork.SkillCue payload = SkillActions.emit(player, visualHandle, safeId, phase, safeZh,
      duration, profile, eye, target);
    // With no payload from emit, State is not updated, so lastForSmoke keeps the previous cue.
    if (payload == null) return;
    state.last = payload;
    state.lastCueTick = now(player);
    if (phase.equals("cast")) state.handle = payload.visual().id();
    if (safeId.equals(state.accepted)) {
      state.acceptedHasCue = true;
      // Cast and impact leave the accepted skill open; any other phase closes it for channels.
      if (!phase.equals("cast") && !phase.equals("impact")) state.terminal = true;
    }
  }

  public static int color(String pathwayId) {
    return SkillPalette.color(pathwayId);
  }

  public static LotmNetwork.SkillCue lastForSmoke(ServerPlayer player) {
    // Guarded by the lotm.smoke system property so only the self-test can read the last payload.
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Fixture only");
    return state(player).last;
  }
}
