/*
 * Maps the sanity tier and the sanity value to sound volumes and per-frame overlay intensities.
 * The curves are driven by the tick count and a short lapse pulse.
 */
package br.com.dalnoren.presentation;

/** Pure loudness and HUD motion curves. */
public final class SanityPresentation {
  /** Overlay intensities for one rendered frame. */
  public record Frame(double red, double black, double edge, double lapse) {}

  public static float phraseVolume(int tier) {
    // The tier is clamped to 0–4, so tier 0 and below are silent and tiers above 4 use 0.92.
    return (new float[]{0f,.58f,.68f,.80f,.92f})[Math.clamp(tier,0,4)];
  }

  /** The bed is ducked under speech, staying audible underneath. */
  public static float bedVolume(int tier, boolean phrasePlaying) {
    // The bed drops to 22% of its tier volume while a phrase is playing.
    return MadnessTimeline.volume(tier) * (phrasePlaying ? .22f : 1f);
  }

  public static Frame frame(double tick, double sanity, double lapseAge, double lapseAmount) {
    // Depth is 0 at sanity 80 or above and 1 at sanity 0 or below; sanity 40 gives 0.5. A
    // non-finite sanity yields 0.
    double depth = Double.isFinite(sanity) ? Math.clamp((80d - sanity) / 80d, 0, 1) : 0;
    double clock = Double.isFinite(tick) ? Math.max(0, tick) : 0;
    // `wave` stays within 0–1. Its rate rises from 0.16 cycles per 20 ticks at depth 0 to 0.56 at
    // depth 1.
    double wave = .5 + .5 * Math.sin(clock / 20d * (.16 + .40 * depth) * Math.PI * 2d);
    double red = depth * (.025 + .18 * wave * wave);
    double black = depth * depth * (.025 + .31 * Math.pow(1 - wave, 2));
    double lapse = 0;
    // The lapse rises and falls over six ticks and peaks at age 3. An amount of 15 or more gives
    // the full 0.20 peak.
    if (Double.isFinite(lapseAge) && lapseAge >= 0 && lapseAge < 6 && lapseAmount > 0)
      lapse = Math.sin(Math.PI * lapseAge / 6) * (.12 + .08 * Math.min(1, lapseAmount / 15));
    // Each channel is capped separately: red at 0.30, black at 0.48 and edge at 0.55.
    return new Frame(
        Math.clamp(red + lapse * .5, 0, .30),
        Math.clamp(black + lapse, 0, .48),
        Math.clamp(depth * (.07 + .35 * wave) + lapse, 0, .55),
        lapse);
  }

  private SanityPresentation() {}
}
