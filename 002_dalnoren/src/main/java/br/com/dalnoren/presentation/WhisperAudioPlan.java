package br.com.dalnoren.presentation;

public final class WhisperAudioPlan {
  /**
   * Variants past 1 get Integer.MAX_VALUE so they never fit the remaining time.
   */
  public static int durationTicks(int variant) { return variant == 0 ? 50 : variant == 1 ? 62 : Integer.MAX_VALUE; }
  /** Chooses only the first two whispers; later variants stay deterministic no-ops. */
  public static int choose(int played, int remainingTicks, boolean active) {
    // Needs two spare ticks, so variant 0 needs 52 remaining. The `played < 2` check runs before
    // durationTicks is added to.
    return played >= 0 && played < 2 && !active && remainingTicks >= durationTicks(played) + 2 ? played : -1;
  }
  private WhisperAudioPlan() {}
}
