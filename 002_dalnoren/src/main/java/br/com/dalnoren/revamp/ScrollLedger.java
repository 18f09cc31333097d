/*
 * Keeps a world-wide ledger of one-use scrolls in the overworld's saved data, stored as a single
 * JSON string through Gson. create adds an unspent scroll within per-owner and global limits,
 * available and spend let each scroll be used once, and read rejects stored data that breaks the
 * same bounds.
 */
package br.com.dalnoren.revamp;

import com.google.gson.Gson;
import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Bounded one-use ability scrolls. */
public final class ScrollLedger extends SavedData {
  public record Scroll(UUID creator, String author, String formula, int rank, long created, boolean spent) {}
  public Map<UUID, Scroll> scrolls = new LinkedHashMap<>();
  public static final SavedDataType<ScrollLedger> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("lotm", "inscribed_scrolls"), ScrollLedger::new, Codec.STRING.xmap(ScrollLedger::read, ScrollLedger::write));
  public static ScrollLedger get(ServerLevel level) { return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE); }
  /**
   * There is room when the ledger holds fewer than 8192 scrolls in total and fewer than 6 by this
   * owner created within the last 1200 time units. A scroll created at 1000 stops counting once
   * now reaches 2200.
   */
  public boolean room(UUID owner, long now) { return scrolls.size() < 8192 && scrolls.values().stream().filter(s -> s.creator.equals(owner) && now - s.created < 1200).count() < 6; }
  /**
   * A full ledger and an unknown formula raise the same scroll_capacity exception. Names are cut
   * to 100 characters, and each new scroll gets rank 6.
   */
  public UUID create(UUID owner, String name, String formula, long now) { if (!room(owner, now) || !Set.of("frost", "aid", "torpor", "wind").contains(formula)) throw new IllegalStateException("scroll_capacity"); if (name.length() > 100) name = name.substring(0, 100); var id = UUID.randomUUID(); scrolls.put(id, new Scroll(owner, name, formula, 6, now, false)); setDirty(); return id; }
  public Scroll available(UUID id) { var r = scrolls.get(id); return r == null || r.spent ? null : r; }
  /**
   * Records are immutable, so spending replaces the entry with a spent copy, and a second call
   * finds it unavailable and returns false.
   */
  public boolean spend(UUID id) { var r = available(id); if (r == null) return false; scrolls.put(id, new Scroll(r.creator, r.author, r.formula, r.rank, r.created, true)); setDirty(); return true; }
  public String write() { return new Gson().toJson(this); }
  /**
   * Validation mirrors create: at most 8192 entries, authors up to 100 characters, one of the four
   * formulas, rank 6 and a non-negative creation time. Anything else makes loading fail.
   */
  public static ScrollLedger read(String raw) { if (raw.length() > 3_000_000) throw new IllegalArgumentException("scroll_bounds"); ScrollLedger s = new Gson().fromJson(raw, ScrollLedger.class); if (s == null || s.scrolls == null || s.scrolls.size() > 8192) throw new IllegalArgumentException("scroll_ledger"); for (var e : s.scrolls.entrySet()) { var r = e.getValue(); if (e.getKey() == null || r == null || r.creator == null || r.author == null || r.author.length() > 100 || !Set.of("frost", "aid", "torpor", "wind").contains(r.formula) || r.rank != 6 || r.created < 0) throw new IllegalArgumentException("scroll_identity"); } return s; }
}
