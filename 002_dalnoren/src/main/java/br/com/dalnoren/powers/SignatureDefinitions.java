/*
 * Reads the signature-power JSON from the classpath once, when the class initializes. Each entry
 * is checked against the domain Catalog and against fixed numeric bounds. The result is exposed as
 * an immutable map keyed by power id, in file order. Any failure throws IllegalStateException, so
 * the class cannot initialize: a missing file, a schema version other than 1, an invalid or
 * repeated entry, or incomplete coverage.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;

import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SignatureDefinitions {
  /**
   * There are 22 values, matching the count that load requires.
   */
  public enum Art {
    DELEGATE, INTENTION, FLANK, DREAM, SUNBEAM, THUNDER, SYNTHESIS, TETHER, TERROR, ARCHIVE, INTERPOSE,
    LANCE, CONTAGION, EYE, VOLLEY, REBOUND, GRAVITY, DISORDER, SEED, SOUL, BATS, CATALYSIS
  }

  /**
   * Cooldown, channel and duration are in ticks; load enforces the range of every field.
   */
  public record Spec(String id, Art art, double cost, long cooldownTicks, int channelTicks, double range, double radius,
      float damage, float heal, int cap, int durationTicks) {
    /**
     * For example, THUNDER gives "lotm.signature.thunder"; Locale.ROOT keeps the lowercasing
     * independent of the default locale.
     */
    public String key() {
      return "lotm.signature." + art.name().toLowerCase(Locale.ROOT);
    }
  }

  private record Data(int schemaVersion, List<Spec> powers) {
  }

  private static final Map<String, Spec> ALL = load();

  private static Map<String, Spec> load() {
    try (InputStream stream = SignatureDefinitions.class
        .getResourceAsStream("/lotm/signature-powers.json")) {
      if (stream == null)
        throw new IllegalStateException("missing_signature_contracts");
      Data data = new Gson()
          .fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8), Data.class);
      if (data.schemaVersion() != 1)
        throw new IllegalStateException("signature_schema");
      LinkedHashMap<String, Spec> result = new LinkedHashMap<>();
      HashSet<String> paths = new HashSet<>();
      EnumSet<Art> arts = EnumSet.noneOf(Art.class);
      // Each entry must add a new id, pathway and art. Together with the size check below, this
      // means exactly 22 entries, one per pathway and one per art. A null powers list throws
      // inside the try and is wrapped like the other failures.
      for (Spec s : data.powers()) {
        var ability = Catalog.INSTANCE.ability(s.id());
        var sequence = ability == null ? null : Catalog.INSTANCE.sequence(ability.sequenceId());
        // Cada poder deve ser da sequência 5, ter valores dentro dos limites e ser único por id, caminho e arte.
        if (sequence == null || sequence.level() != 5 || s.art() == null
            || !Double.isFinite(s.cost()) || s.cost() < 0 || s.cost() > 50
            || s.cooldownTicks() < 20 || s.cooldownTicks() > 1200 || s.channelTicks() < 1 || s.channelTicks() > 60
            || !Double.isFinite(s.range()) || s.range() < 1 || s.range() > 32 || !Double.isFinite(s.radius())
            || s.radius() < 0 || s.radius() > 12 || !Float.isFinite(s.damage()) || s.damage() < 0 || s.damage() > 40
            || !Float.isFinite(s.heal()) || s.heal() < 0 || s.heal() > 24 || s.cap() < 1 || s.cap() > 6
            || s.durationTicks() < 1 || s.durationTicks() > 400 || result.put(s.id(), s) != null
            || !paths.add(sequence.pathwayId()) || !arts.add(s.art()))
          throw new IllegalStateException("invalid_signature:" + s.id());
      }
      if (paths.size() != 22 || arts.size() != 22)
        throw new IllegalStateException("incomplete_signature_paths");
      return Collections.unmodifiableMap(result);
    } catch (Exception error) {
      throw new IllegalStateException("invalid_signature_catalogue", error);
    }
  }

  public static Spec get(String id) {
    // Returns null for an id that is not in the catalogue.
    return ALL.get(id);
  }

  public static Map<String, Spec> all() {
    return ALL;
  }

  private SignatureDefinitions() {
  }
}
