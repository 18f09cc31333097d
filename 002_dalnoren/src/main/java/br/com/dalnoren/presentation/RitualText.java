/*
 * Loads a JSON resource once, at class initialisation, and serves two sections from it. "texts"
 * holds chat components, which `get` builds recursively through `parse`, and "criteriaLabels"
 * holds plain label strings looked up by `criterion`. A missing resource surfaces as an
 * IllegalStateException while the class loads.
 */
package br.com.dalnoren.presentation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class RitualText {
  private static final JsonObject DATA = load();

  private static JsonObject load() {
    try (InputStream in = RitualText.class.getResourceAsStream("/lotm/ritual-text.json")) {
      if (in == null) throw new IOException("Missing ritual text");
      return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    } catch (IOException e) { throw new IllegalStateException(e); }
  }

  public static Component get(String key) {
    JsonObject texts = DATA.getAsJsonObject("texts");
    // Unknown keys return null rather than an empty component.
    return texts.has(key) ? parse(texts.getAsJsonObject(key), 0) : null;
  }

  public static Set<String> keys() { return DATA.getAsJsonObject("texts").keySet(); }

  public static String criterion(String id, String criterion) {
    JsonObject labels = DATA.getAsJsonObject("criteriaLabels");
    // Labels are keyed as "<advancement>#<criterion>". A null result tells `RitualCriteria.label`
    // to fall back to its own rules.
    String key = id + "#" + criterion;
    return labels.has(key) ? labels.get(key).getAsString() : null;
  }

  private static Component parse(JsonObject o, int depth) {
    // The top level is depth 0, and nesting through "with" or "extra" is accepted up to depth 8.
    // Anything deeper throws.
    if (depth > 8) throw new IllegalArgumentException("Ritual text nesting");
    var args = new ArrayList<>();
    if (o.has("with")) for (JsonElement a : o.getAsJsonArray("with"))
      args.add(a.isJsonObject() ? parse(a.getAsJsonObject(), depth + 1) : a.getAsString());
    // "translate" takes priority over "text", and an object with neither becomes an empty literal.
    MutableComponent c = o.has("translate")
        ? Component.translatable(o.get("translate").getAsString(), args.toArray())
        : Component.literal(o.has("text") ? o.get("text").getAsString() : "");
    // Children in "extra" are appended in order, and each one must be a JSON object.
    if (o.has("extra")) for (JsonElement a : o.getAsJsonArray("extra"))
      c.append(parse(a.getAsJsonObject(), depth + 1));
    return c;
  }

  private RitualText() {}
}
