/*
 * Holds the mythic spawn settings, read from a properties file in the config directory and cached
 * in a static field until a server start or stop clears it. On first use, when the file is
 * missing, it is written with default values. parse turns any Properties into a record, replacing
 * missing or unparsable entries with defaults and clamping numbers into fixed ranges. A read or
 * write error prints a message and falls back to those defaults.
 */
package br.com.dalnoren.world.mythic;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public record MythicSpawnConfig(
    boolean enabled, double chance, int cooldown, int regionCap, int globalCap, Map<String, Integer> weights) {
  /**
   * Clearing the cache on both events makes the next get read the file again, so edits take effect
   * on restart.
   */
  @SubscribeEvent public static void starting(ServerStartingEvent ignored) { loaded = null; }
  @SubscribeEvent public static void stopped(ServerStoppedEvent ignored) { loaded = null; }

  private static MythicSpawnConfig loaded;
  /**
   * Map.copyOf makes an unmodifiable copy, so later changes to the caller's map do not reach the
   * record; a null key or value throws NullPointerException.
   */
  public MythicSpawnConfig { weights = Map.copyOf(weights); }

  public static MythicSpawnConfig get() {
    return cached(MythicSpawnConfig::load);
  }

  /**
   * Calls loader only when nothing is cached; a loader returning null leaves the cache empty, so
   * the next call loads again.
   */
  static MythicSpawnConfig cached(Supplier<MythicSpawnConfig> loader) {
    if (loaded == null) loaded = loader.get();
    return loaded;
  }

  private static MythicSpawnConfig load() {
    Properties source = new Properties();
    Path path = FMLPaths.CONFIGDIR.get().resolve("lotm-mythic-spawns.properties");
    try {
      if (Files.exists(path)) {
        try (InputStream input = Files.newInputStream(path)) { source.load(input); }
      } else {
        Files.createDirectories(path.getParent());
        StringBuilder text = new StringBuilder("""
            # LOTM original mythic creatures. Restart server after editing.
            # 20 ticks = 1 second; checks occur every 600 ticks. All species use the Overworld.
            # Chance is per eligible region attempt, not per chunk. Weight 0 disables a species.
            """);
        text.append("enabled=true\nchance=0.30\ncooldownTicks=2400\nregionCap=2\nglobalCap=10\n");
        for (MythicKind kind : MythicKind.values())
          text.append("weight.").append(kind.id).append('=').append(kind.weight).append('\n');
        // CREATE_NEW throws an IOException if the file appeared in the meantime; the catch then
        // keeps the defaults.
        Files.writeString(path, text, StandardOpenOption.CREATE_NEW);
      }
    } catch (IOException problem) {
      System.err.println("[LOTM] Could not read/write mythic spawn config; using defaults: "
          + problem.getClass().getSimpleName());
    }
    return parse(source);
  }

  public static MythicSpawnConfig parse(Properties source) {
    Map<String, Integer> weights = new LinkedHashMap<>();
    // Keys for ids that are not MythicKind ids are ignored; a missing or bad weight falls back to
    // kind.weight.
    for (MythicKind kind : MythicKind.values())
      weights.put(kind.id, integer(source, "weight." + kind.id, kind.weight, 0, 100));
    // Boolean.parseBoolean is true only for "true" in any case, so any other value disables
    // spawning.
    return new MythicSpawnConfig(Boolean.parseBoolean(source.getProperty("enabled", "true")),
        decimal(source, "chance", .30D, 0D, 1D),
        integer(source, "cooldownTicks", 2400, 600, 72000),
        integer(source, "regionCap", 2, 1, 8), integer(source, "globalCap", 10, 1, 64), weights);
  }

  private static int integer(Properties properties, String key, int fallback, int min, int max) {
    // A missing key yields null, which Integer.parseInt rejects with NumberFormatException, caught
    // like any parse error; parsed values clamp, so cooldownTicks=-1 gives 600.
    try { return Math.clamp(Integer.parseInt(properties.getProperty(key)), min, max); }
    catch (RuntimeException ignored) { return fallback; }
  }

  private static double decimal(Properties properties, String key, double fallback, double min, double max) {
    try {
      // A null key throws NullPointerException, caught as well; "NaN" and "Infinity" parse but
      // fail isFinite and take the fallback instead of being clamped.
      double value = Double.parseDouble(properties.getProperty(key));
      return Double.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    } catch (RuntimeException ignored) { return fallback; }
  }

  public int weight(MythicKind kind) {
    // A kind missing from the map reads as weight 0.
    return weights.getOrDefault(kind.id, 0);
  }
}
