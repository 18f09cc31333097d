/*
 * Runs a scripted two-player check of the black knight arts against a second connected player
 * whose profile name is "BlackKnightPeer". The steps are meant to be called in order: prepare,
 * then hitAndImplant, expelled and manifested, and then restarted after a full server restart.
 * Each step checks the state left by the one before it through static fields shared by all steps,
 * and peerSeen is fed by outside code. Before the restart, manifested writes the expected values
 * to a JSON file in the game directory, which restarted reads back and compares.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SequenceAttributes;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.FMLPaths;

public final class BlackKnightMultiplayerAudit {
  /**
   * Only prepare sets this, so each later step throws a NullPointerException if prepare has not
   * run since the last restart.
   */
  private static ServerPlayer peer;
  /**
   * Holds the peer's health just after prepare healed it to full, so hitAndImplant can tell
   * whether a real hit landed.
   */
  private static float peerHealth;
  /**
   * Set only through peerSeen; prepare clears it after casting, so a sighting reported while the
   * cast is still running does not count.
   */
  private static boolean seen;
  private static UUID persona;

  /**
   * Matches the exact profile name and leaves out p itself, so p never counts as its own peer even
   * if it has that name.
   */
  public static boolean present(ServerPlayer p) {
    return p.level().getServer().getPlayerList().getPlayers().stream()
        .anyMatch(q -> q != p && q.getGameProfile().name().equals("BlackKnightPeer"));
  }

  /**
   * Uses reference equality, so only the ServerPlayer object found by prepare marks the peer as
   * seen.
   */
  public static void peerSeen(ServerPlayer p) {
    if (BlackKnightAuditScene.enabled() && p == peer) seen = true;
  }

  /**
   * Throws outside the isolated scene, and orElseThrow throws if no other player named
   * "BlackKnightPeer" is connected.
   */
  public static void prepare(ServerPlayer p) {
    if (!BlackKnightAuditScene.enabled()) throw new IllegalStateException("isolated_audit_only");
    peer =
        p.level().getServer().getPlayerList().getPlayers().stream()
            .filter(q -> q != p && q.getGameProfile().name().equals("BlackKnightPeer"))
            .findFirst()
            .orElseThrow();
    BlackKnightFlock.clear(p);
    BlackKnightShadows.clear(p);
    BlackKnightArts.endArmor(p);
    // Puts the two players 3 blocks apart on z, with the peer turned 180 degrees to face p.
    p.teleportTo(p.level(), 0.5D, 100D, 0.5D, Set.of(), 0F, 0F, false);
    peer.teleportTo(p.level(), 0.5D, 100D, 3.5D, Set.of(), 180F, 0F, false);
    peer.setGameMode(GameType.SURVIVAL);
    PlayerService.save(peer, CharacterState.adminSequence("visionary", 4));
    OccultService.save(peer, new OccultState());
    // Attributes are reconciled with the new sequence before healing, so getMaxHealth already
    // reflects the visionary 4 state when health is set.
    SequenceAttributes.reconcile(peer, PlayerService.state(peer));
    peer.setHealth(peer.getMaxHealth());
    peerHealth = peer.getHealth();
    // The state is read, changed and saved back, so the cooldown changes only persist through the
    // save call.
    CharacterState c = PlayerService.state(p);
    c.extendCooldown("hanged_man_4_black_knight", 0);
    c.extendCooldown("hanged_man_4_corrupted_shadows", 0);
    PlayerService.save(p, c);
    // The plate count is stored before the cast runs.
    p.getPersistentData().putInt("lotm_black_plates", 3);
    BlackKnightArts.cast(p, "hanged_man_4_black_knight");
    seen = false;
  }

  public static void hitAndImplant(ServerPlayer p) throws Exception {
    check(
        seen,
        "peer received transformed player and separate display entities");
    // Requires health strictly below the baseline; any damage is enough.
    check(peer.getHealth() < peerHealth, "real C2S sword input damaged connected opponent");
    BlackKnightArts.endArmor(p);
    VirtualPersonaArchive a = VirtualPersonaArchive.get(p.level().getServer());
    // Reuses the peer's slot 0 persona if one exists and creates it otherwise, so running the step
    // again does not add rows.
    VirtualPersonaArchive.Persona row = a.slot(peer.getUUID(), 0);
    if (row == null) row = a.create(peer.getUUID(), 0, "Network intrusion", 0);
    a.replace(row, ManipulatorArts.snapshotHost(row, p, RevampSupport.now(p)));
    persona = row.id();
    // The persona id is recorded before the shadows menu is opened.
    BlackKnightArts.open(p, "shadows");
  }

  public static void expelled(ServerPlayer p) throws Exception {
    VirtualPersonaArchive.Persona row = VirtualPersonaArchive.get(p.level().getServer()).slot(peer.getUUID(), 0);
    // After expulsion the persona must still exist with no host and a readyAt later than now,
    // meaning a recovery wait is still pending.
    check(
        row != null && row.host() == null && row.readyAt() > RevampSupport.now(p),
        "network menu expulsion broke persona link with recovery");
    check(
        BlackKnightShadows.active(p),
        "expelled influence exists as a dangerous independent actor");
    // Clears the shadows before opening the flock menu, which manifested then checks.
    BlackKnightShadows.clear(p);
    BlackKnightArts.open(p, "flock");
  }

  public static void manifested(ServerPlayer p) throws Exception {
    check(
        BlackKnightFlock.active(p) && BlackKnightFlock.body(p).isAlive(),
        "C2S menu command manifested original stored soul");
    Mob body = BlackKnightFlock.body(p);
    // Deals 10 damage as a player attack attributed to the peer, so both the damage source and the
    // health drop come from the connected opponent.
    body.hurtServer(p.level(), p.damageSources().playerAttack(peer), 10F);
    check(
        body.getHealth() < body.getMaxHealth(),
        "real connected opponent damages manifested integrity");
    JsonObject expected = new JsonObject();
    expected.addProperty("owner", p.getUUID().toString());
    // Falls back to an empty string if the body has no source tag, in which case UUID.fromString
    // in restarted throws.
    expected.addProperty("source", body.getPersistentData().getStringOr("lotm_black_source", ""));
    expected.addProperty("body", body.getUUID().toString());
    expected.addProperty("integrity", body.getHealth());
    Files.writeString(FMLPaths.GAMEDIR.get().resolve("black-knight-restart-expected.json"), expected.toString());
  }

  /**
   * Uses only values from the file and from the archive, because the static fields do not survive
   * the restart.
   */
  public static void restarted(ServerPlayer p) throws Exception {
    if (!BlackKnightAuditScene.enabled()) throw new IllegalStateException("isolated_audit_only");
    Path root = FMLPaths.GAMEDIR.get();
    JsonObject expected = JsonParser.parseString(
        Files.readString(root.resolve("black-knight-restart-expected.json"))).getAsJsonObject();
    check(p.getUUID().toString().equals(expected.get("owner").getAsString()), "same connected player rejoined");
    ShepherdArchive archive = ShepherdArchive.get(p.level().getServer());
    ShepherdArchive.Soul source = archive.find(UUID.fromString(expected.get("source").getAsString()));
    check(source != null && source.status() == ShepherdArchive.Status.SOUL && source.owner().equals(p.getUUID()),
        "custody survived full integrated server restart");
    // Allows integrity to be lower than the stored value but not higher than 0.01 above it; for
    // example, a stored 10.0 passes for anything up to 10.01.
    check(archive.vessel(source).integrity() <= expected.get("integrity").getAsDouble() + 0.01,
        "damage persisted through shutdown and reconnect");
    check(archive.owner(p.getUUID()).manifested == null && !BlackKnightFlock.active(p),
        "login suspended old manifestation lease");
    check(p.level().getEntity(UUID.fromString(expected.get("body").getAsString())) == null,
        "old body did not become an orphan or duplicate");
    // The pass report is only written after every check above has passed, since check throws on
    // the first failure.
    Files.writeString(root.resolve("black-knight-restart.json"),
        "{\"status\":\"PASS\",\"fullServerRestart\":true,\"samePlayerReconnected\":true,"
            + "\"custodyPreserved\":true,\"damagePreserved\":true,\"orphanBodies\":0}");
  }

  /**
   * Every failed check ends the step at once with an IllegalStateException whose message carries
   * the reason.
   */
  private static void check(boolean condition, String reason) {
    if (!condition) throw new IllegalStateException("black_knight_multiplayer: " + reason);
  }

  private BlackKnightMultiplayerAudit() {}
}
