/*
 * Chooses a mythic kind's next action from horizontal distance, visibility and readiness, and
 * gives the release geometry for each kind's single fixed attack. Rail attacks test a straight
 * strip of set half-width, and the other attacks test a cone by the cosine of the angle off the
 * facing. Both shapes are bounded by the kind's reach and a vertical limit.
 */
package br.com.dalnoren.world.mythic;

import java.util.Locale;

/** Server tactics kept separate from NBT and navigation. */
public final class MythicTactics {
  /**
   * Length of the attack phase; MythicSmoke expects recovery exactly this many ticks after the
   * commit.
   */
  public static final int ATTACK_TICKS = 12;

  public enum Action { WATCH, APPROACH, FROST_CLAW, NIGHTMARE_BREATH, ABYSS_FLAME, TWILIGHT_HAMMER, SOLAR_LANCE, LUNAR_BLADE }

  /**
   * The switch expression has no default, so every MythicKind constant needs a case here for the
   * code to compile.
   */
  public static Action attackFor(MythicKind kind) {
    return switch (kind) {
      case CRYPT_GHOUL -> Action.FROST_CLAW;
      case DUSK_DRAGON, ANCIENT_DUSK_DRAGON -> Action.NIGHTMARE_BREATH;
      case ABYSS_DEMON -> Action.ABYSS_FLAME;
      case TWILIGHT_GIANT -> Action.TWILIGHT_HAMMER;
      case SOLAR_SERAPH -> Action.SOLAR_LANCE;
      case LUNAR_REVENANT -> Action.LUNAR_BLADE;
    };
  }

  /**
   * With reach 5 the threshold is 4.4: a distance of 4.5 gives APPROACH, 4 with ready gives the
   * kind's attack, and 4 without ready gives WATCH; a null kind, an invalid distance or no sight
   * also gives WATCH.
   */
  public static Action decide(MythicKind kind, double horizontalDistance, boolean visible, boolean ready) {
    if (kind == null || !Double.isFinite(horizontalDistance) || horizontalDistance < 0 || !visible) return Action.WATCH;
    if (horizontalDistance > kind.reach * 0.88D) return Action.APPROACH;
    return ready ? attackFor(kind) : Action.WATCH;
  }
  public static boolean attack(Action action) { return action != null && action != Action.WATCH && action != Action.APPROACH; }
  public static boolean rail(Action action) { return action == Action.SOLAR_LANCE || action == Action.LUNAR_BLADE; }
  /**
   * Read only for rail actions; cones use cosine instead.
   */
  public static double halfWidth(Action action) { return action == Action.LUNAR_BLADE ? .85D : .65D; }
  /**
   * Minimum along/radius ratio: .50 is a 60° half-angle for FROST_CLAW, .55 about 56.6° for
   * TWILIGHT_HAMMER, and .86 about 30.7° for the rest.
   */
  public static double cosine(Action action) { return action == Action.FROST_CLAW ? .50D : action == Action.TWILIGHT_HAMMER ? .55D : .86D; }
  /**
   * Kinds whose dragon() is true get 3, the giant 2.5 and the rest 1.8, compared against the
   * absolute vertical offset, above or below.
   */
  public static double verticalReach(MythicKind kind) {
    return kind.dragon() ? 3D : kind == MythicKind.TWILIGHT_GIANT ? 2.5D : 1.8D;
  }
  public static String warningKey(Action action) {
    // Locale.ROOT keeps the key independent of the server's default locale when lowercasing.
    return "message.lotm.mythic." + action.name().toLowerCase(Locale.ROOT);
  }

  /** Pure release geometry: whether an offset from the caster lies inside the attack's rail or cone. */
  public static boolean hits(MythicKind kind, Action action, double along, double sideways, double vertical) {
    // A negative along offset means behind the caster and never hits.
    if (kind == null || !attack(action) || !Double.isFinite(along) || !Double.isFinite(sideways)
        || !Double.isFinite(vertical) || along < 0 || Math.abs(vertical) > verticalReach(kind)) return false;
    if (rail(action)) return along <= kind.reach && Math.abs(sideways) <= halfWidth(action);
    double radius = Math.hypot(along, sideways);
    // A radius under .1 counts as a hit so an offset on the caster does not divide by nearly zero;
    // along 3 and sideways 4 give radius 5 and a ratio of .6, which passes the .50 and .55 cones
    // but not .86 when reach is at least 5.
    return radius <= kind.reach && (radius < .1D || along / radius >= cosine(action));
  }

  public static int targetCap(MythicKind kind) {
    // CRYPT_GHOUL may hit 1 target, ANCIENT_DUSK_DRAGON 4 and every other kind 3.
    return kind == MythicKind.CRYPT_GHOUL ? 1 : kind == MythicKind.ANCIENT_DUSK_DRAGON ? 4 : 3;
  }

  private MythicTactics() {}
}
