/*
 * Runs a server-side smoke test of the hanged-man body-refuge power by driving a fake player
 * through casts, manual ticks and posted NeoForge events, then asserting on concealment, riding,
 * hitbox size, spirituality, sanity and cooldown. Fixture wraps a SeaFixture, adds the probe
 * player and counts every check, and the first failing check throws and aborts the run. Each
 * scenario starts from ready(f), which clears runtime state and rebinds the power at sequence 6.
 * Later scenarios reuse the cow, zombie and second player created earlier, so their order matters.
 * A passing run writes a JSON report and returns the number of checks.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Server smoke test for native occupation, consent and purification. */
public final class BodyRefugeSmoke {
  /**
   * Fake survival player that shares the fixture's connection, keeps only the latest system
   * message, allows player damage only when pvp is set, and re-snaps its own position after a
   * successful teleport so position reads see the move at once.
   */
  private static final class NativeProbe extends ServerPlayer {
    boolean pvp;
    String lastMessage = "";
    NativeProbe(ServerLevel level, String name, ServerGamePacketListenerImpl sink) {
      super(level.getServer(), level, new GameProfile(UUID.randomUUID(), name),
          ClientInformation.createDefault());
      // Borrows the SeaFixture player's connection so packets sent to this probe have a listener
      // to go to.
      this.connection = sink;
      this.setGameMode(GameType.SURVIVAL);
    }
    /**
     * Only the newest message is kept; the consent checks append it to their failure text to show
     * why a cast was refused.
     */
    @Override public void sendSystemMessage(Component text) { lastMessage = text.getString(); }
    @Override public boolean canHarmPlayer(Player target) { return pvp; }
    @Override public boolean teleportTo(ServerLevel level, double x, double y, double z,
        Set<Relative> relative, float yaw, float pitch, boolean dismount) {
      boolean result = super.teleportTo(level, x, y, z, relative, yaw, pitch, dismount);
      // The snap runs only when the base teleport reports success, and it also applies the
      // requested yaw and pitch.
      if (result) this.snapTo(x, y, z, yaw, pitch);
      return result;
    }
  }

  /**
   * Bundles the shared world setup with the probe player, and close() restores the use-permission
   * hook, which one scenario replaces with a deny-all rule.
   */
  private static final class Fixture implements AutoCloseable {
    final SeaFixture env;
    final NativeProbe p;
    final ServerLevel l;
    final ServerLevelData clock;
    final BlockPos base;
    final Vec3 at;
    final List<Entity> actors;
    final SmokeLoadedArea area;
    int checks;

    Fixture(MinecraftServer server) throws Exception {
      env = new SeaFixture(server, 20224);
      l = env.l; clock = env.clock; base = env.base; at = env.at; actors = env.actors;
      area = env.area;
      p = new NativeProbe(l, "RefugeProbe", env.p.connection);
      // The environment's own player is parked 13 blocks away on both axes, well clear of the host
      // spot 3 blocks ahead of the probe.
      p.snapTo(at); p.setOnGround(true); env.p.snapTo(at.add(13, 0, 13));
      l.addNewPlayer(p); area.ensureVisible();
    }
    /**
     * The counter is incremented before the test, so a failing check is counted too; the exception
     * carries the reason text.
     */
    void ck(boolean yes, String why) { checks++; if (!yes) throw new IllegalStateException("refuge_fixture: " + why); }
    void near(double actual, double expected, String why) {
      // Absolute tolerance of 0.04: an expected width of 0.25 accepts any value strictly between
      // 0.21 and 0.29.
      ck(Math.abs(actual - expected) < 0.04, why + " actual=" + actual + " expected=" + expected);
    }
    /**
     * Resets the probe between scenarios; the string argument is ignored, and runtime sessions are
     * cleared first so no refuge from the prior scenario survives the environment reset.
     */
    void ready(int seq, String ignored) {
      RevampRuntime.clear(p);
      env.ready(seq, "");
      env.p.snapTo(at.add(13, 0, 13));
      p.getInventory().clearContent(); p.removeAllEffects();
      p.snapTo(at); p.setShiftKeyDown(false); p.setOnGround(true); p.setDeltaMovement(Vec3.ZERO);
      // Drops the silence marker that the silence scenario writes, so it cannot leak into later
      // casts.
      p.getPersistentData().remove("lotm_spell_silence_until");
      // Zero armor keeps the damage-sharing arithmetic exact, and pvp is reset because one
      // scenario turns PvP on only for the host player.
      p.getAttribute(Attributes.ARMOR).setBaseValue(0.0); fresh(p); p.pvp = false;
      OccultService.save(p, new OccultState());
    }
    void fresh(LivingEntity e) { env.fresh(e); }
    /**
     * Binds the power to slot 0,0 and saves the state so later actions read the binding; a refused
     * bind fails the run.
     */
    void bind(String id) { var s = PlayerService.state(p); ck(s.bind(0, 0, id).allowed(), "bind " + id); PlayerService.save(p, s); }
    void cast() { PlayerService.action(p, new LotmNetwork.Action("cast", "", 0)); }
    void aux() { PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0)); }
    void aim(Vec3 v) { p.lookAt(EntityAnchorArgument.Anchor.EYES, v); }
    /**
     * Each iteration advances world time by one tick and runs the revamp runtime for the probe
     * only, so 20 iterations model one second; other entities are not ticked here.
     */
    void ticks(int n) { for (int i = 0; i < n; i++) { clock.setGameTime(clock.getGameTime() + 1L); p.tickCount++; RevampRuntime.tick(p); } }
    double sp() { return PlayerService.state(p).spirituality(); }
    Zombie zombie(double x, double z) { return env.zombie(x, z); }
    void wall(BlockPos at, boolean on) { env.wall(at, on); }
    /**
     * Removing the probe and clearing its runtime comes after the permission reset, and the
     * environment is closed last.
     */
    @Override public void close() {
      WorldService.setUsePermission((player, block) -> true);
      RevampRuntime.clear(p); l.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED); env.close();
    }
  }

  /**
   * Gives the probe a hanged-man sequence 6 character with body refuge bound, and undoes visible
   * leftovers such as invisibility, riding and a compressed hitbox.
   */
  private static void ready(Fixture f) {
    f.ready(6, "");
    PlayerService.save(f.p, CharacterState.adminSequence("hanged_man", 6));
    f.bind("revamp_hanged_man_refugio");
    f.p.setInvisible(false); f.p.stopRiding(); f.p.refreshDimensions();
  }

  /**
   * Spawns an adult cow 3 blocks ahead with 100 max health, registers it in the fixture's actor
   * list and makes the area visible; the null check fails the run if creation fails.
   */
  private static Cow cow(Fixture f) {
    Cow c = EntityTypes.COW.create(f.l, EntitySpawnReason.COMMAND);
    f.ck(c != null, "native host exists");
    c.snapTo(f.at.add(0, 0, 3)); c.setOnGround(true);
    c.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
    f.fresh(c); f.l.addFreshEntity(c); f.actors.add(c); f.area.ensureVisible(); return c;
  }
  /**
   * Puts the host back on its spot with no motion and aims the probe at its eyes, because the cast
   * uses the initial aim as its target.
   */
  private static void place(Fixture f, LivingEntity c) {
    c.snapTo(f.at.add(0, 0, 3)); c.setOnGround(true); c.setDeltaMovement(Vec3.ZERO);
    f.fresh(c); f.area.ensureVisible(); f.aim(c.getEyePosition());
  }
  /**
   * Full entry: cast, confirm the one-second preparation, tick 20 times to commit, then confirm
   * concealment and a single vehicle-passenger link before placing the rider.
   */
  private static void enter(Fixture f, LivingEntity c) {
    place(f, c); f.cast(); f.ck(BodyRefuge.busy(f.p), "hotbar starts one-second preparation");
    f.ticks(20);
    f.ck(BodyRefuge.closed(f.p) && BodyRefuge.concealed(f.p), "actual body concealed after commitment");
    f.ck(f.p.getVehicle() == c && c.getPassengers().contains(f.p), "one native passenger relationship");
    c.positionRider(f.p);
  }

  /**
   * Returns the number of checks performed; any failed check throws instead of returning.
   */
  public static int run(MinecraftServer server) throws Exception {
    try (Fixture f = new Fixture(server)) {
      // The gate checks accept sequences 6 and 5 of the hanged-man pathway but reject 7 and a
      // different pathway, which implies lower sequence numbers rank higher.
      f.ck(RevampModules.ids().contains("revamp_hanged_man_refugio"), "registry contains tested body-refuge executor");
      f.ck(RevampModules.acquired(CharacterState.adminSequence("hanged_man", 6), "revamp_hanged_man_refugio")
          && RevampModules.acquired(CharacterState.adminSequence("hanged_man", 5), "revamp_hanged_man_refugio"),
          "own and stronger sequence acquire body refuge");
      f.ck(!RevampModules.acquired(CharacterState.adminSequence("hanged_man", 7), "revamp_hanged_man_refugio")
          && !RevampModules.acquired(CharacterState.adminSequence("error", 5), "revamp_hanged_man_refugio"),
          "rank and Pathway gate");
      // Baseline spirituality that the refused-target and preparation checks compare against.
      ready(f); double sp = f.sp();
      f.cast(); f.ck(!BodyRefuge.busy(f.p), "no host refused"); f.near(f.sp(), sp, "invalid target costs nothing");
      var zombie = f.zombie(0, 3); f.aim(zombie.getEyePosition()); f.cast();
      f.ck(!BodyRefuge.busy(f.p), "undead is not biological refuge");
      // The zombie is moved away so it does not block or intercept later aims at the cow.
      zombie.snapTo(f.at.add(10, 0, 10));
      // Age -24000 makes the cow a baby; it is reset to 0 before the next attempt.
      var c = cow(f); c.setAge(-24_000); f.aim(c.getEyePosition()); f.cast();
      f.ck(!BodyRefuge.busy(f.p), "baby host rejected"); c.setAge(0); place(f, c);
      c.addTag("lotm_service_npc"); f.cast(); f.ck(!BodyRefuge.busy(f.p), "service NPC cannot be used as host");
      c.removeTag("lotm_service_npc"); place(f, c); f.cast();
      // Moves 0.1 blocks and turns to yaw 140 during preparation to prove only the first aim
      // matters.
      f.p.snapTo(f.p.position().add(0.1, 0, 0)); f.p.setYRot(140F);
      f.ticks(19); f.ck(BodyRefuge.busy(f.p), "walking and turning do not cancel preparation");
      f.near(f.sp(), sp, "no advance payment while preparing"); f.ticks(1); c.positionRider(f.p);
      f.ck(BodyRefuge.concealed(f.p), "single initial aim survives walking/turning");
      // The commitment cost of 12.5 equals 5 percent of 250.
      f.near(f.sp(), sp - 12.5, "exact 5 percent origin-rank commitment cost");
      f.ck(f.p.isInvisible() && !f.p.isSpectator() && !f.p.isInvulnerable() && !f.p.noPhysics,
          "concealment never grants spectator, no-physics or invulnerability");
      f.near(f.p.getBbWidth(), 0.25, "real compressed native body width");
      f.near(f.p.getBbHeight(), 0.3, "real compressed native body height");
      // Expected rider offset is min(0.5, 0.35 × host height); a host 1.4 tall gives 0.49, so
      // taller hosts are capped at 0.5.
      f.near(f.p.position().distanceTo(c.position()), Math.min(0.5, c.getBbHeight() * 0.35),
          "native riding mixin places body inside cow rather than on its head");
      // The host keeps its native AI; the player moves only as passenger.
      f.ck(!c.isNoAi() && c.getControllingPassenger() != f.p,
          "host AI remains active and is not steered by guest");
      // Moving the host one block and ticking one second shows the guest follows as a passenger
      // and the upkeep takes SP from 12.5 to 13.5 below baseline.
      c.snapTo(c.position().add(1, 0, 0)); c.positionRider(f.p); f.ticks(20);
      f.near(f.p.getX(), c.getX(), "native movement carries same player entity");
      f.near(f.sp(), sp - 13.5, "one actual second spends exactly 1 SP");
      // While hidden, the melee event must be denied and item interaction cannot reveal the guest.
      var swing = new AttackEntityEvent(f.p, zombie); NeoForge.EVENT_BUS.post(swing);
      f.ck(swing.isCanceled(), "hidden melee denied by actual attack event");
      var item = new PlayerInteractEvent.RightClickItem(f.p, InteractionHand.MAIN_HAND);
      NeoForge.EVENT_BUS.post(item); f.ck(item.isCanceled(), "right-click item cannot bypass concealment");
      // Switching the hotbar to another power while hidden must be refused at no cost and without
      // leaving the host.
      double before = f.sp(); f.bind("revamp_hanged_man_massa"); f.cast();
      f.ck(BodyRefuge.concealed(f.p) && !FleshArts.busy(f.p), "other hotbar power refused without leaving host");
      f.near(f.sp(), before, "refused power has no charge");
      // The aux action exits even though the bound skill is now a different power.
      f.aux(); f.ck(!BodyRefuge.closed(f.p) && !f.p.isPassenger(), "G exits independently of selected skill");
      f.ck(!f.p.isInvisible(), "native visibility restored");
      f.near(f.p.getBbWidth(), 0.6, "human width restored"); f.near(f.p.getBbHeight(), 1.8, "human height restored");
      // A remaining cooldown of at least 500 ticks is 25 seconds at 20 ticks per second.
      f.ck(PlayerService.state(f.p).cooldownRemaining("revamp_hanged_man_refugio", f.clock.getGameTime()) >= 500L,
          "25-second cooldown begins after exit");
      f.ck(c.getPassengers().isEmpty() && !c.isNoAi(), "host is left intact with unchanged AI");

      ready(f); enter(f, c);
      // Actual host damage is shared with the guest.
      f.fresh(c); f.fresh(f.p); float hp = f.p.getHealth();
      c.hurtServer(f.l, f.l.damageSources().generic(), 2F);
      // A 2 HP hit on the host costs the guest 1.0, half the host damage.
      f.near(hp - f.p.getHealth(), 1.0D, "real host damage shares half before guest defenses");
      f.ck(BodyRefuge.concealed(f.p), "small host hit preserves concealment"); f.fresh(c); f.fresh(f.p); hp = f.p.getHealth();
      // A 4 HP hit costs the guest 2.0 and, unlike the 2 HP hit, ends the refuge.
      c.hurtServer(f.l, f.l.damageSources().generic(), 4F);
      f.near(hp - f.p.getHealth(), 2.0D, "large hit still applies shared damage");
      f.ck(!BodyRefuge.closed(f.p), "four-HP hit exposes body and safely exits");

      ready(f); enter(f, c); f.fresh(f.p);
      f.p.hurtServer(f.l, f.l.damageSources().generic(), 1F);
      f.ck(!BodyRefuge.closed(f.p), "direct damage exposes actual player body");

      ready(f); enter(f, c);
      // Authority 6 counts as harmful to a sequence 6 refuge and authority 7 does not, so purge(c,
      // 7) must leave the guest inside.
      f.ck(BodyRefuge.harmful(c, 6) && !BodyRefuge.harmful(c, 7), "equal-or-higher purification authority only");
      BodyRefuge.purge(c, 7); f.ck(BodyRefuge.closed(f.p), "weaker purification cannot expel host");
      BodyRefuge.purge(c, 6); f.ck(!BodyRefuge.closed(f.p), "matching purification reaches actual hidden body");

      ready(f); enter(f, c); var state = PlayerService.state(f.p);
      while (state.spirituality() > 0) f.ck(state.spendSpirituality(Math.min(200, state.spirituality())).allowed(), "bounded actual drain");
      PlayerService.save(f.p, state); double sane = OccultService.state(f.p).sanity;
      f.ticks(20); f.ck(BodyRefuge.closed(f.p) && OccultService.state(f.p).sanity < sane,
          "empty spirituality pays refuge maintenance with sanity");
      // With sanity forced to 0, one more second of ticks must end the refuge, and the exit itself
      // costs nothing.
      var mind = OccultService.state(f.p); mind.sanity = 0; OccultService.save(f.p, mind); f.ticks(20);
      f.ck(!BodyRefuge.closed(f.p), "zero sanity ends refuge and releases the host");
      f.near(f.sp(), 0, "free exit leaves exhausted budget unchanged");

      // Silence lasts 200 ticks from now, yet re-casting the refuge itself still exits it.
      ready(f); enter(f, c); f.p.getPersistentData().putLong("lotm_spell_silence_until", f.clock.getGameTime() + 200L);
      f.bind("revamp_hanged_man_refugio"); f.cast(); f.ck(!BodyRefuge.closed(f.p), "own reuse exits for free even under silence");

      // 300 ticks is 15 seconds, the maximum concealment time.
      ready(f); enter(f, c); f.ticks(300); f.ck(!BodyRefuge.closed(f.p), "concealment has real fifteen-second maximum");
      // Moving the host 13 blocks away and ticking once must end the refuge.
      ready(f); enter(f, c); c.snapTo(f.at.add(0, 0, 13)); c.positionRider(f.p); f.ticks(1);
      f.ck(!BodyRefuge.closed(f.p), "host movement cannot create long-range smuggling");
      ready(f); enter(f, c);
      BlockPos barrier = f.base.offset(0, 0, 3);
      // Fills a 9 by 3 by 9 stone box around the host but leaves the host's own x/z column open,
      // so the guest has no free space to exit into.
      for (BlockPos b : BlockPos.betweenClosed(f.base.offset(-4, 0, -1), f.base.offset(4, 2, 7)))
        if (b.getX() != barrier.getX() || b.getZ() != barrier.getZ()) f.l.setBlock(b, Blocks.STONE.defaultBlockState(), 2);
      f.aux();
      f.ck(BodyRefuge.closed(f.p) && !BodyRefuge.concealed(f.p),
          "blocked exit immediately exposes visible passenger");
      f.ck(!f.p.isInvisible() && PowerForms.remaining(f.p.getUUID()) == 0,
          "blocked exit cannot retain hidden render lease");
      f.near(f.p.getBbHeight(), 1.8, "blocked exit restores real human hitbox");
      // Forty ticks of obstruction must not charge the already-ended concealment.
      before = f.sp(); f.ticks(40);
      f.near(f.sp(), before, "ended concealment cannot keep charging during obstruction");
      // Clearing the box back to air lets the next ticks release the exposed guest; flag 2 sends
      // the changes to clients.
      for (BlockPos b : BlockPos.betweenClosed(f.base.offset(-4, 0, -1), f.base.offset(4, 2, 7)))
        f.l.setBlock(b, Blocks.AIR.defaultBlockState(), 2);
      f.ticks(5);
      f.ck(!BodyRefuge.closed(f.p), "opening real space automatically releases exposed body");
      // Damage taken 5 ticks into preparation cancels it before any SP is paid, so SP stays at
      // maximum.
      ready(f); place(f, c); f.cast(); f.ticks(5); f.fresh(f.p);
      f.p.hurtServer(f.l, f.l.damageSources().generic(), 1F);
      f.ck(!BodyRefuge.busy(f.p), "actual preparation damage cancels before payment");
      f.near(f.sp(), PlayerService.state(f.p).maxSpirituality(), "interrupted preparation preserves SP");

      // A wall placed between probe and host during preparation makes the commit fail instead of
      // entering an unseen host.
      ready(f); place(f, c); f.cast(); f.wall(f.base.offset(0, 0, 2), true); f.ticks(20);
      f.ck(!BodyRefuge.closed(f.p), "new cover invalidates captured host identity");
      f.wall(f.base.offset(0, 0, 2), false);

      // A deny-all permission hook must end concealment within one tick; restoring allow-all then
      // lets the guest leave.
      ready(f); enter(f, c); WorldService.setUsePermission((p, b) -> false); f.ticks(1);
      f.ck(!BodyRefuge.concealed(f.p), "lost world access cannot retain concealment");
      WorldService.setUsePermission((p, b) -> true); f.ticks(5);
      f.ck(!BodyRefuge.closed(f.p), "permission recovery allows safe visible exit");

      ready(f); enter(f, c); NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(f.p));
      f.ck(!BodyRefuge.closed(f.p) && !f.p.isPassenger() && !f.p.isInvisible(),
          "native logout releases visibility, passenger and lease");

      // Saving a new sequence 5 character for the probe invalidates the active refuge on the next
      // tick.
      ready(f); enter(f, c); PlayerService.save(f.p, CharacterState.adminSequence("hanged_man", 5));
      f.ticks(1); f.ck(!BodyRefuge.closed(f.p), "character epoch change invalidates temporary custody");

      // Consent, not passenger custody, is the player-host boundary.
      NativeProbe q = new NativeProbe(f.l, "RefugeHost", f.env.p.connection);
      q.snapTo(f.at.add(0, 0, 3)); q.setOnGround(true); f.l.addNewPlayer(q); f.actors.add(q);
      PlayerService.save(q, CharacterState.newState()); OccultService.save(q, new OccultState());
      f.area.ensureVisible(); ready(f); place(f, q);
      // A forced riding attempt on another player is refused outside the skill.
      f.ck(!f.p.startRiding(q, true, true),
          "ordinary player riding remains denied without an authorized session");
      sp = f.sp(); f.cast(); f.ck(!BodyRefuge.busy(f.p) && !BodyRefuge.closed(f.p),
          "player body cannot be entered without explicit consent"); f.near(f.sp(), sp, "request costs no SP");
      // Sneak-right-click on the probe is how the host grants consent; the handler cancels the
      // event with SUCCESS.
      q.setShiftKeyDown(true);
      var accept = new PlayerInteractEvent.EntityInteract(q, InteractionHand.MAIN_HAND, f.p, null);
      NeoForge.EVENT_BUS.post(accept);
      f.ck(accept.isCanceled() && accept.getCancellationResult() == InteractionResult.SUCCESS,
          "actual sneak-right-click records one consent");
      q.setShiftKeyDown(false);
      f.ck(!f.p.startRiding(q, true, true),
          "consent alone cannot bypass native riding outside the skill transaction");
      // Only after consent does the cast start preparation, and the last system message is added
      // to the failure text.
      f.aim(q.getEyePosition()); f.cast(); f.ck(BodyRefuge.busy(f.p),
          "accepted player begins preparation: " + f.p.lastMessage); f.ticks(20);
      f.ck(BodyRefuge.concealed(f.p) && f.p.getVehicle() == q,
          "consenting ordinary player can carry guest without gaining a Pathway: " + f.p.lastMessage);
      q.positionRider(f.p);
      f.ck(!EntityTypes.PLAYER.canSerialize(), "player type serialization policy is unchanged");
      // The host sneaking while occupied revokes consent and ends the refuge within one tick.
      q.setShiftKeyDown(true); f.ticks(1);
      f.ck(!BodyRefuge.closed(f.p), "host sneaking revokes consent");

      // A consent is one-use.
      q.setShiftKeyDown(false); f.p.snapTo(f.at);
      f.p.setOnGround(true); f.aim(q.getEyePosition()); f.cast();
      f.ck(!BodyRefuge.busy(f.p), "used consent cannot silently authorize another entry");

      // The host player can harm players but the guest cannot be harmed by players, so an attack
      // on the host must not pass damage to the guest.
      ready(f); enter(f, c); q.snapTo(f.at.add(3, 0, 3)); q.pvp = true; f.p.pvp = false;
      float protectedHp = f.p.getHealth(); f.fresh(c);
      c.hurtServer(f.l, f.l.damageSources().playerAttack(q), 2F);
      f.near(f.p.getHealth(), protectedHp, "attacking host cannot bypass guest PvP protection");
      // The small hit leaves the guest inside, so aux is used to exit before the next scenario.
      f.ck(BodyRefuge.closed(f.p), "non-penetrating small hit does not invent mental authority"); f.aux();

      // Exact return preserves one player identity and the complete actual inventory.
      ready(f); f.p.getInventory().setItem(9, new ItemStack(Items.DIAMOND, 3));
      UUID identity = f.p.getUUID(); enter(f, c); f.aux();
      f.ck(f.p.getUUID().equals(identity) && f.p.getInventory().countItem(Items.DIAMOND) == 3,
          "one identity and actual inventory survive entry/exit unchanged");

      // Solar purification of matching rank expels the refuge from an occupied host.
      ready(f); enter(f, c); q.snapTo(f.at.add(3, 0, 3)); q.setOnGround(true);
      // The second player becomes a sun sequence 6 character with the purification power bound,
      // matching the guest's rank.
      PlayerService.save(q, CharacterState.adminSequence("sun", 6)); var solar = PlayerService.state(q);
      f.ck(solar.bind(0, 0, "revamp_sol_purificacao").allowed(), "purifier hotbar bound");
      PlayerService.save(q, solar); q.lookAt(EntityAnchorArgument.Anchor.EYES, c.getEyePosition());
      PlayerService.action(q, new LotmNetwork.Action("cast", "", 0));
      f.ck(SolarArts.busy(q), "actual solar purification can target occupied passive host");
      float hostHp = c.getHealth();
      // Runs the purification's windup plus one tick; each iteration advances the clock through
      // f.ticks and also ticks the purifier's own runtime.
      for (int i = 0; i < RevampModules.get("revamp_sol_purificacao").windup() + 1; i++) {
        f.ticks(1); q.tickCount++; RevampRuntime.tick(q);
      }
      f.ck(!BodyRefuge.closed(f.p), "real solar executor expels matching-rank refuge");
      f.near(c.getHealth(), hostHp, "purification of hidden tissue does not damage innocent host");
      // Clears the purifier's runtime so its session does not carry into the invisibility
      // scenarios.
      RevampRuntime.clear(q);

      // Refuge exit must only roll back its own duration, never erase independent invisibility.
      ready(f); f.p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 200, 0)); enter(f, c);
      // The potion is removed while hidden, so exiting must restore the pre-refuge visible state
      // rather than keep the flag set.
      f.p.removeEffect(MobEffects.INVISIBILITY); f.aux();
      f.ck(!f.p.isInvisible(), "expired independent invisibility cannot become a permanent hidden flag");
      ready(f); f.p.setInvisible(true);
      // Simulates a saved recovery marker left behind with invisible=false; the login handler must
      // apply it and delete it.
      var recovery = new CompoundTag(); recovery.putBoolean("invisible", false);
      f.p.getPersistentData().put("lotm_refuge_recovery", recovery);
      NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(f.p));
      f.ck(!f.p.isInvisible() && !f.p.getPersistentData().contains("lotm_refuge_recovery"),
          "login repairs a saved orphan concealment marker");
      // Here the potion stays active, so the guest must remain invisible after exit.
      ready(f); f.p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 200, 0)); enter(f, c); f.aux();
      f.ck(f.p.isInvisible() && f.p.hasEffect(MobEffects.INVISIBILITY),
          "independent native invisibility is not removed by refuge exit");

      // The report records PASS, the check count, one tested module and four scenario groups set
      // to true.
      var report = new JsonObject();
      report.addProperty("status", "PASS"); report.addProperty("checks", f.checks);
      report.addProperty("modules", 1);
      for (String key : List.of("nativeRidingAndCompression", "hostAutonomyAndConsent",
          "actualDamageAndPurification", "obstructedExitAndLifecycle")) report.addProperty(key, true);
      report.addProperty("clientOpened", false);
      // The output directory is created if absent and the pretty-printed report overwrites any
      // earlier file.
      Path out = Path.of("build-reports/0650/refuge-server.json");
      Files.createDirectories(out.getParent());
      Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
      return f.checks;
    }
  }
  /**
   * Private constructor; the class is used only through its static run method.
   */
  private BodyRefugeSmoke() {}
}
