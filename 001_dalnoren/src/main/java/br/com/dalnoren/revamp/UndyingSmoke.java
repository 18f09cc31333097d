/*
 * Runs one server-side smoke pass over the Death Sequence 4 Undying abilities against a
 * SeaFixture, recording every assertion through f.ck or f.near and returning f.checks. If a
 * checkpoint JSON from an earlier run exists, the archived rows it names are first compared with
 * the native archive, which shows the saved data survived a separate server JVM. The steps share
 * the probe p, its UndyingState s, the zombie attacker and a second zombie that later becomes a
 * controlled host body. Later steps read the anchor, SP and state left by earlier ones, so the
 * order of the blocks matters. The run ends by writing a fresh checkpoint and adding two flags to
 * the fixture's report file.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.artifact.ArtifactData;
import br.com.dalnoren.artifact.ArtifactSkills;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.GameplayRules;
import br.com.dalnoren.occult.LossOfControl;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

/** Server smoke test for the Death S4 Undying abilities, body archive reloads and host control. */
public final class UndyingSmoke {
  /**
   * The fixture is opened with try-with-resources, so it is closed whether the run returns its
   * check count or throws.
   */
  public static int run(MinecraftServer server) throws Exception {
    try (SeaFixture f = new SeaFixture(server, 29824)) {
      Path checkpoint = Path.of("build-reports/undying-native-checkpoint.json");
      // On a first run the file is absent, the comparison is skipped and reloaded stays false; the
      // same flag is later written into the report.
      boolean reloaded = Files.exists(checkpoint);
      if (reloaded) {
        JsonObject saved =
            JsonParser.parseString(Files.readString(checkpoint)).getAsJsonObject();
        // Each role row must hold the id and encoded state written at the end of the previous run.
        // Gson returns null for an absent member, so a checkpoint missing a role makes this loop
        // throw instead of failing a check.
        for (String role : List.of("deathBody", "hostBody")) {
          JsonObject row = saved.getAsJsonObject(role);
          UndyingState nativeRow =
              UndyingArchive.get(f.l).find(UUID.fromString(row.get("id").getAsString()));
          f.ck(
              nativeRow != null && nativeRow.encoded().equals(row.get("state").getAsString()),
              "native SavedData survives a separate server JVM: " + role);
        }
      }
      SeaFixture.Probe p = f.p;
      f.ready(5, "");
      // The admin sequence is saved first, then read back, given native acting for this UUID and
      // epoch, and saved again so later reads through PlayerService see the initialized state.
      PlayerService.save(p, CharacterState.adminSequence("death", 4));
      CharacterState c = PlayerService.state(p);
      c.initializeNativeActing(p.getUUID(), c.epoch());
      PlayerService.save(p, c);
      // Each Undying ability must be both listed as available and accepted for binding in slot 0,
      // 0; only the allowed flag of the bind result is checked.
      for (String id : UndyingAbilities.ids()) {
        f.ck(
            c.availableAbilityIds().contains(id) && c.bind(0, 0, id).allowed(),
            "S4 acquired and bindable " + id);
      }
      f.ck(
          RevampModules.acquired(c, "revamp_morte_portao")
              && RevampModules.acquired(c, "revamp_morte_linguagem"),
          "S9-S5 retained");
      // s is read directly after ticks below, so these checks expect state(p) to return the object
      // that ticking updates.
      UndyingState s = UndyingArts.state(p);
      long age = s.ageSeconds;
      // Advancing game time by 1440000 ticks must leave ageSeconds unchanged, because the cycle
      // ages only on live-second receipts.
      f.clock.setGameTime(f.clock.getGameTime() + 1440000L);
      f.ticks(2);
      f.ck(s.ageSeconds == age, "world time does not age natural cycle");
      CharacterState played = PlayerService.state(p);
      // One livedSecond receipt plus one tick must raise ageSeconds by exactly 1.
      played.livedSecond();
      PlayerService.save(p, played);
      f.ticks(1);
      f.ck(s.ageSeconds == age + 1L, "trusted live receipt ages cycle");
      Zombie attacker = f.zombie(0, 3);
      // At 4 health a 12-point hit is lethal; invulnerability and damage cooldown are cleared so
      // the hit is not ignored.
      p.setHealth(4F);
      p.setInvulnerableTime(0);
      p.damageCooldownTime = 0;
      double sp = UndyingArts.sp(p);
      p.hurtServer(f.l, f.l.damageSources().mobAttack(attacker), 12F);
      f.ck(
          p.isAlive() && p.getHealth() >= 0.99,
          "ordinary lethal physical damage leaves original body alive");
      // The survival debit is expected to be exactly 60 SP, within the fixture's tolerance.
      f.near(sp - UndyingArts.sp(p), 60D, "physical survival exact SP");
      f.ck(s.integrity < 100D, "separate integrity paid");
      // The integrity left after the physical hit is the baseline that the purification check
      // below must drop under.
      double integrity = s.integrity;
      p.heal(100F);
      f.near(s.integrity, integrity, "vanilla healing does not restore integrity");
      p.setInvulnerableTime(0);
      p.damageCooldownTime = 0;
      p.setHealth(p.getMaxHealth());
      sp = UndyingArts.sp(p);
      // Damage run inside the holy spear tag must leave SP unchanged while still lowering
      // integrity below the post-survival value.
      PowerDamage.tagged(
          "sun_4_holy_spear",
          () -> p.hurtServer(f.l, f.l.damageSources().indirectMagic(attacker, attacker), 3F));
      f.near(UndyingArts.sp(p), sp, "purification bypasses passive debit");
      f.ck(s.integrity < integrity, "purification damages spiritual structure");
      Zombie other = f.zombie(7, 7);
      // The second zombie gets its own Death S4 body so its archive row can hold values (integrity
      // 17, marks 8) that differ from the player's.
      BodyProgression.save(other, CharacterState.adminSequence("death", 4));
      UndyingState host = UndyingArts.state(other);
      host.integrity = 17D;
      host.marks = 8;
      UndyingArchive archive = UndyingArchive.get(f.l);
      archive.setDirty();
      // Encoding and decoding the archive in memory stands in for a reload; each body must keep
      // its own integrity, and the player's marks must stay 0.
      UndyingArchive reload = UndyingArchive.decoded(archive.encoded());
      f.ck(
          reload.find(other.getUUID()).integrity == 17D
              && reload.find(p.getUUID()).integrity == s.integrity,
          "different bodies retain different integrity");
      f.ck(
          reload.find(other.getUUID()).marks == 8 && s.marks == 0,
          "host marks never transfer to true body");
      BlockPos grave = f.base.east(4);
      // Both corners sit one block below the grave, so this lays a 3 by 3 deepslate floor under
      // the grave and its eight neighbours.
      for (BlockPos cell :
          BlockPos.betweenClosed(grave.offset(-1, -1, -1), grave.offset(1, -1, 1))) {
        f.l.setBlock(cell, Blocks.DEEPSLATE.defaultBlockState(), 2);
      }
      f.l.setBlock(grave, UndyingContent.GRAVE.get().defaultBlockState(), 2);
      f.l.setBlock(grave.north(), Blocks.SOUL_LANTERN.defaultBlockState(), 2);
      UndyingCycle.anchor(p, p, grave);
      f.ck(s.anchor != null, "constructed grave becomes confirmed anchor");
      UndyingState.Place anchor = s.anchor;
      // With every use denied, anchoring at grave.west must leave s.anchor as the same object,
      // compared by reference; permission is restored right after.
      WorldService.setUsePermission((who, pos) -> false);
      UndyingCycle.anchor(p, p, grave.west());
      f.ck(s.anchor == anchor, "protected grave cannot replace anchor");
      WorldService.setUsePermission((who, pos) -> true);
      // The character JSON is captured before the cycle so every top-level key can be diffed after
      // rebirth.
      String character = PlayerService.state(p).toJson();
      // Setting ageSeconds to the full cycle length and ticking 101 times on the ground must
      // complete exactly one cycle, add one mark and leave the body forgotten.
      s.ageSeconds = UndyingConfig.cycleSeconds();
      p.setOnGround(true);
      f.ticks(101);
      f.ck(s.cycles == 1 && s.marks == 1 && s.forgotten(), "natural cycle actually completes once");
      JsonObject beforeCharacter = JsonParser.parseString(character).getAsJsonObject();
      JsonObject afterCharacter =
          JsonParser.parseString(PlayerService.state(p).toJson()).getAsJsonObject();
      ArrayList<String> changes = new ArrayList<>();
      // Only keys present before the cycle are compared; any changed value is listed as key:before
      // -> after inside the failure message.
      for (String key : beforeCharacter.keySet()) {
        if (!Objects.equals(beforeCharacter.get(key), afterCharacter.get(key))) {
          changes.add(
              key + ":" + beforeCharacter.get(key) + " -> " + afterCharacter.get(key));
        }
      }
      f.ck(
          changes.isEmpty(),
          "same sequence, character and knowledge preserved on rebirth " + changes);
      // A squared distance under 1 means the body stands within one block of the anchor position.
      f.ck(
          p.distanceToSqr(UndyingCycle.pos(s.anchor)) < 1D,
          "same body returns to safe actual grave");
      f.ck(
          UndyingCycle.blocked(p, "revamp_morte_magia"),
          "fragmented ability is temporarily inaccessible");
      // The ritual is supplied with 4 amethyst shards and 8 bone meal; it must cost 40 SP, use up
      // every shard and restore part of the first memory.
      p.getInventory().add(new ItemStack(Items.AMETHYST_SHARD, 4));
      p.getInventory().add(new ItemStack(Items.BONE_MEAL, 8));
      sp = UndyingArts.sp(p);
      UndyingCycle.ritual(p, p);
      f.near(sp - UndyingArts.sp(p), 40D, "recall consumes spirituality");
      f.ck(
          s.memories[0] > 0 && ArcaneGeometry.count(p, Items.AMETHYST_SHARD) == 0,
          "ritual consumes actual materials and recovers memory");
      // Recovery, integrity and ritual cooldown are forced to their ready values so later
      // abilities are not blocked by the cycle.
      s.recover(100);
      s.integrity = 100D;
      s.ritualCooldown = 0;
      f.ck(
          !UndyingCycle.blocked(p, "revamp_morte_magia"),
          "memory recovery restores access");
      p.snapTo(f.at);
      p.setOnGround(true);
      f.bind("death_4_underworld_authority");
      double before = UndyingArts.sp(p);
      // A client-style command with the forged tag must leave SP unchanged.
      UndyingArts.command(p, new UndyingNetwork.Command("forged", "domain", ""));
      f.near(before, UndyingArts.sp(p), "forged confirmation has no effect");
      UndyingUnderworld.prepare(p);
      // Authority is prepared first, then a ground block six south is placed before confirming, so
      // the domain becomes active only over a real threshold.
      f.ground(f.base.south(6).below());
      UndyingUnderworld.confirm(p);
      f.ck(UndyingUnderworld.active(p), "authority uses real physical threshold");
      f.ticks(5);
      // Any non-zero velocity on the attacker after five ticks counts as the domain pulling it.
      f.ck(
          attacker.getDeltaMovement().lengthSqr() > 0,
          "domain physically pulls eligible enemy");
      UndyingUnderworld.end(p);
      f.ck(!UndyingUnderworld.active(p), "domain cleanup closes shared gate");
      p.snapTo(f.at);
      p.setOnGround(true);
      // The character state is reset and the serpent cooldown key removed so the cast below is not
      // refused by leftovers from earlier steps.
      PlayerService.save(p, CharacterState.adminSequence("death", 4));
      p.getPersistentData().remove("lotm_undying_cd_death_4_feathered_serpent");
      // A preparation released after 10 ticks must not transform.
      UndyingSerpent.cast(p, p);
      f.ticks(10);
      UndyingSerpent.release(p, p);
      f.ck(!UndyingSerpent.active(p), "released preparation cannot transform");
      UndyingSerpent.cast(p, p);
      // The transformation needs hold called on every tick; 61 held ticks must yield an active
      // form with flight granted.
      for (int i = 0; i < 61; i++) {
        UndyingSerpent.hold(p);
        f.ticks(1);
      }
      f.ck(
          UndyingSerpent.active(p) && p.getAbilities().flying,
          "held transformation leases actual flight");
      f.ck(
          p.getBbWidth() > 2F && p.getBbHeight() > 2F,
          "native dimensions change");
      // Destroying the form must remove flight and gravity changes and bring the width back under
      // one block.
      UndyingSerpent.destroy(p);
      f.ck(
          !p.getAbilities().flying && !p.isNoGravity() && p.getBbWidth() < 1F,
          "reversion restores body dimensions and flight");
      // From f.at facing +z with range 8, a point 6 blocks ahead lies in the cone and a point 6
      // blocks to the +x side does not.
      f.ck(
          UndyingWind.cone(
                  f.at, new Vec3(0, 0, 1), f.at.add(0, 0, 6), 8D)
              && !UndyingWind.cone(
                  f.at, new Vec3(0, 0, 1), f.at.add(6, 0, 0), 8D),
          "wind cone geometry rejects flank");
      // The artifact is built from the first sun Sequence 9 spell, owned by p, and renamed after
      // its data is written so the seal's handling of the custom name can be checked.
      WildBeyonderSpellbook.Spell spell =
          ArtifactSkills.own("sun", 9).getFirst();
      ArtifactData artifact =
          new ArtifactData(
              UUID.randomUUID(),
              "sun_9",
              spell.id(),
              "minecraft:iron_sword",
              p.getUUID(),
              "wild",
              "");
      ItemStack item = artifact.item(new ItemStack(Items.IRON_SWORD));
      item.set(DataComponents.CUSTOM_NAME, Component.literal("Retained identity"));
      p.setItemInHand(InteractionHand.OFF_HAND, item);
      item.getComponents();
      sp = UndyingArts.sp(p);
      // A random UUID does not match the held artifact, so the seal must refuse without spending
      // SP.
      UndyingSeal.apply(p, p, UUID.randomUUID());
      f.near(UndyingArts.sp(p), sp, "changed artifact identity is rejected without spending");
      UndyingSeal.apply(p, p, artifact.id());
      // The seal must keep the very same ItemStack object in the off hand, with equal artifact
      // data and the custom name unchanged.
      f.ck(
          p.getOffhandItem() == item
              && ArtifactData.read(item).equals(artifact)
              && item.getHoverName().getString().equals("Retained identity"),
          "seal preserves exact original item identity and name");
      // With the seal active a base strain of 10 must drop to 5, and the seal must have cost
      // exactly 35 SP since the snapshot at the mismatched attempt.
      f.near(
          UndyingSeal.strain(p, item, 10D),
          5D,
          "only half known activation burden remains");
      f.near(sp - UndyingArts.sp(p), 35D, "seal exact investment");
      // Moving game time to 6001 ticks past now puts it after the seal's end, so strain returns to
      // the full 10 and remaining time reads 0.
      long sealedUntil = UndyingArts.now(p) + 6001L;
      f.clock.setGameTime(sealedUntil);
      f.near(
          UndyingSeal.strain(p, item, 10D),
          10D,
          "expired seal restores full burden");
      f.ck(
          UndyingSeal.remaining(item, UndyingArts.now(p)) == 0,
          "expired inscription cannot remain active");
      CharacterState resource = PlayerService.state(p);
      // A 10000 SP regeneration keeps the travel fees below from failing for lack of spirituality.
      resource.regenerate(10000D);
      PlayerService.save(p, resource);
      // The exit is recorded as a visited place 10 blocks west, named visited-exit, before the
      // probe returns to f.at.
      p.snapTo(f.at.add(-10, 0, 0));
      s.remember(UndyingCycle.place(p, "visited-exit", "passage"));
      p.snapTo(f.at);
      p.setOnGround(true);
      // After prepare and start, 41 held ticks must leave an active corporeal traversal with no
      // spirit session entered and the camera still on p.
      UndyingTravel.prepare(p);
      UndyingTravel.start(p);
      for (int i = 0; i < 41; i++) {
        UndyingTravel.hold(p);
        f.ticks(1);
      }
      f.ck(
          UndyingTravel.active(p)
              && SpiritSession.corporeal(p)
              && !SpiritSession.entered(p)
              && p.getCamera() == p,
          "corporeal traversal keeps original body and camera");
      UndyingTravel.route(p, "visited-exit");
      // Nine steps of 0.5 blocks toward -x move the body 4.5 blocks along the route direction.
      for (int i = 1; i <= 9; i++) {
        p.snapTo(f.at.add(-i * 0.5, 0, 0));
        f.ticks(1);
      }
      JsonObject route = new JsonObject();
      // snapshot writes routeProgress and routeRequired into the given object; progress must reach
      // the required amount.
      UndyingTravel.snapshot(p, route);
      f.ck(
          route.get("routeProgress").getAsDouble()
              >= route.get("routeRequired").getAsDouble(),
          "route requires real directional displacement");
      // This SP reading spans all four exit attempts below, so the final 20.078125 debit shows the
      // three refused exits charged nothing.
      sp = UndyingArts.sp(p);
      // With the probe set to reject teleports, the exit must keep the route active and spend no
      // SP.
      p.rejectTeleport = true;
      UndyingTravel.exit(p);
      f.ck(
          UndyingTravel.active(p),
          "rejected server teleport leaves route active");
      f.near(sp, UndyingArts.sp(p), "rejected teleport does not spend exit fee");
      p.rejectTeleport = false;
      // Denied permission and then a stone block placed at the exit each must refuse the exit; the
      // stone is cleared before the accepted attempt.
      WorldService.setUsePermission((who, pos) -> false);
      UndyingTravel.exit(p);
      f.ck(UndyingTravel.active(p), "protected exit rejected");
      WorldService.setUsePermission((who, pos) -> true);
      f.l.setBlock(f.base.west(10), Blocks.STONE.defaultBlockState(), 2);
      UndyingTravel.exit(p);
      f.ck(UndyingTravel.active(p), "new obstruction invalidates known exit");
      f.l.setBlock(f.base.west(10), Blocks.AIR.defaultBlockState(), 2);
      UndyingTravel.exit(p);
      // A successful exit ends the traversal and corporeal state and places the body within
      // sqrt(0.1) blocks of the recorded exit.
      f.ck(
          !UndyingTravel.active(p)
              && !SpiritSession.corporeal(p)
              && p.distanceToSqr(f.at.add(-10, 0, 0)) < 0.1D,
          "confirmed traversal returns same body through actual route");
      f.near(sp - UndyingArts.sp(p), 20.078125D, "exit charges distance fee once");
      p.snapTo(f.at);
      p.setOnGround(true);
      // The attacker is placed 5 blocks ahead at 90 health and aimed at by eye position before the
      // wind is cast.
      attacker.snapTo(f.at.add(0, 0, 5));
      attacker.setHealth(90F);
      f.aim(attacker.getEyePosition());
      UndyingWind.cast(p, p);
      f.near(attacker.getMaxHealth(), 90D, "wind temporarily lowers vitality");
      // From 40 health a heal of 10 must end at 44, so only 4 of the 10 points apply while the
      // wind holds.
      attacker.setHealth(40F);
      attacker.heal(10F);
      f.near(attacker.getHealth(), 44D, "wind suppresses actual healing independently");
      // Moving time forward 20 ticks and running the wind tick once must lower the attacker's
      // health.
      f.clock.setGameTime(f.clock.getGameTime() + 20L);
      float hp = attacker.getHealth();
      UndyingWind.tick();
      f.ck(attacker.getHealth() < hp, "wind deals actual periodic supernatural damage");
      PowerDamage.tagged(
          "sun_4_holy_spear",
          () -> {
            attacker.setInvulnerableTime(0);
            attacker.damageCooldownTime = 0;
            return attacker.hurtServer(
                f.l, f.l.damageSources().indirectMagic(p, p), 1F);
          });
      f.near(
          attacker.getMaxHealth(),
          100D,
          "sun purification removes withering vitality effect");
      // Wheat is placed on farmland three blocks south, and the wind cooldown key is removed so a
      // second cast is accepted.
      f.l.setBlock(f.base.south(3).below(), Blocks.FARMLAND.defaultBlockState(), 2);
      f.l.setBlock(f.base.south(3), Blocks.WHEAT.defaultBlockState(), 2);
      p.getPersistentData().remove("lotm_undying_cd_death_4_feathered_serpent_wind");
      f.aim(Vec3.atCenterOf(f.base.south(3)));
      UndyingWind.cast(p, p);
      f.ck(
          UndyingWind.wilted(f.l, f.base.south(3)),
          "eligible vegetation receives temporary withering");
      // The growth handler is given a hand-built Pre event for that wheat and must set its result
      // to DO_NOT_GROW.
      CropGrowEvent.Pre growth =
          new CropGrowEvent.Pre(f.l, f.base.south(3), f.l.getBlockState(f.base.south(3)));
      UndyingWind.growth(growth);
      f.ck(
          growth.getResult() == CropGrowEvent.Pre.Result.DO_NOT_GROW,
          "withering temporarily suppresses growth");
      // The wheat is removed before 121 more ticks pass, so expiry must clear the wilt mark
      // without placing the plant back.
      f.l.setBlock(f.base.south(3), Blocks.AIR.defaultBlockState(), 2);
      f.clock.setGameTime(f.clock.getGameTime() + 121L);
      UndyingWind.tick();
      f.ck(
          f.l.getBlockState(f.base.south(3)).isAir()
              && !UndyingWind.wilted(f.l, f.base.south(3)),
          "expiration never recreates harvested plants");
      Zombie doomed = f.zombie(-8, -8);
      // A third zombie gets a Death S4 body, 400 SP, 1 health and the player's anchor, so only the
      // damage type decides whether rebirth happens.
      BodyProgression.save(doomed, CharacterState.adminSequence("death", 4));
      doomed.getPersistentData().putDouble("lotm_wild_power_sp", 400D);
      doomed.setHealth(1F);
      UndyingState mortal = UndyingArts.state(doomed);
      mortal.anchor = s.anchor;
      Vec3 deathAt = doomed.position();
      // Out-of-world damage must kill the body, mark it fallen with zero cycles and zero
      // integrity, and leave it at its death position.
      doomed.hurtServer(f.l, f.l.damageSources().fellOutOfWorld(), 100F);
      f.ck(
          !doomed.isAlive()
              && mortal.fallen
              && mortal.cycles == 0
              && mortal.integrity == 0D,
          "void destroys body without automatic rebirth");
      f.ck(doomed.position().equals(deathAt), "void never grants free grave teleport");
      FuneralRecords ledger = FuneralRecords.get(f.l);
      // The funeral trace for the death is looked up by the body's UUID joined with the current
      // time by a colon.
      FuneralRecords.Trace trace =
          ledger.find(doomed.getUUID() + ":" + UndyingArts.now(p));
      // Binding takes the trace, p's UUID, p's current epoch and 3; the check needs both a found
      // trace and a successful bind.
      f.ck(
          trace != null
              && ledger.bind(trace, p.getUUID(), PlayerService.state(p).epoch(), 3),
          "bind an actual recorded deceased entity");
      // A second hostOwned call for the same trace at another spot must return null, so the bound
      // spirit has at most one body.
      FuneralArts.Hosted spirit =
          FuneralArts.hostOwned(p, p, trace, f.at.add(2, 0, -2));
      f.ck(
          spirit != null && spirit.body().isAlive(),
          "domain manifestation reuses native exact bound spirit");
      f.ck(
          FuneralArts.hostOwned(p, p, trace, f.at.add(3, 0, -2)) == null,
          "same spirit cannot be duplicated");
      // With radius 24 the manifested spirit must not count as p's enemy.
      f.ck(
          !UndyingArts.enemy(p, p, spirit.body(), 24D),
          "bound manifestation is not harmed or pulled as an enemy");
      // Dismissal must remove the spirit body while the ledger entry keeps p's UUID string as
      // owner.
      FuneralArts.dismissEvidence(p, trace.id);
      f.ck(
          spirit.body().isRemoved()
              && ledger.find(trace.id).owner.equals(p.getUUID().toString()),
          "manifestation cleanup preserves original binding");
      // A second probe with an Error S4 character and a fresh occult state acts as the intruder
      // and later the controller.
      SeaFixture.Probe controller = new SeaFixture.Probe(f.l, "UndyingOwner");
      controller.snapTo(f.at.add(0, 0, 9));
      f.l.addNewPlayer(controller);
      f.actors.add(controller);
      PlayerService.save(controller, CharacterState.adminSequence("error", 4));
      OccultService.save(controller, new OccultState());
      double wardSp = UndyingArts.sp(p);
      // The first contest must cost exactly 25 SP; a second contest right after must succeed again
      // without any further debit.
      f.ck(
          UndyingCycle.contestsEntry(controller, p),
          "Undying contests an equal-rank intrusion");
      f.near(wardSp - UndyingArts.sp(p), 25D, "one successful contest pays its exact reserve");
      wardSp = UndyingArts.sp(p);
      f.ck(
          UndyingCycle.contestsEntry(controller, p) && UndyingArts.sp(p) == wardSp,
          "replayed intrusion cannot repeatedly drain the defender during its ward");
      // The second zombie gets 400 SP so it can later pay for its own serpent form.
      other.getPersistentData().putDouble("lotm_wild_power_sp", 400D);
      InfectedArchive infectionStore = InfectedArchive.get(server);
      // The claim links the second zombie to the controller with its name, Death S4 identity,
      // dimension, parasitism ability, time and 10; a null result fails the check.
      InfectedArchive.Infection infection =
          infectionStore.claim(
              other.getUUID(),
              controller.getUUID(),
              "Original Death body",
              "death",
              4,
              f.l.dimension().identifier().toString(),
              "error_4_parasitism",
              false,
              UndyingArts.now(p),
              10);
      f.ck(infection != null, "original physical body gets one persistent legal claim");
      PersistentBodies.acquired(controller, other, infection, "deep");
      // begin is private; the test drives it directly to enter control without the normal trigger
      Method begin =
          InfectedControl.class.getDeclaredMethod(
              "begin", ServerPlayer.class, InfectedArchive.Infection.class, boolean.class);
      begin.setAccessible(true);
      // The first argument is null because begin is static; false takes control rather than
      // observing.
      begin.invoke(null, controller, infection, false);
      // Once control is taken, the controller's actor must resolve to the second zombie.
      f.ck(
          UndyingArts.actor(controller) == other
              && InfectedControl.controlling(controller),
          "native control resolves physical Death body");
      // The controller's own UUID must have no archive row, while its view reports error_4 as true
      // sequence and death_4 as body sequence.
      f.ck(
          UndyingArchive.get(f.l).find(controller.getUUID()) == null,
          "true Error body has no Undying archive row");
      JsonObject identities = UndyingArts.view(controller);
      f.ck(
          identities.get("trueSequence").getAsString().equals("error_4")
              && identities.get("sequence").getAsString().equals("death_4"),
          "body menu reports both genuine sequences");
      double ownerSpirit = UndyingArts.sp(controller);
      UndyingSerpent.cast(controller, other);
      // The zombie's tickCount is raised by hand each tick, and hold and tick are driven through
      // the controller for 61 ticks.
      for (int i = 0; i < 61; i++) {
        f.ticks(1);
        other.tickCount++;
        UndyingArts.hold(controller);
        UndyingArts.tick(controller);
      }
      f.ck(
          UndyingSerpent.active(other) && other.isNoGravity(),
          "controlled Death body transforms on original actor");
      // The controller's SP must stay unchanged, and the host's SP must fall from 400 to at most
      // 320, a cost of at least 80.
      f.near(
          UndyingArts.sp(controller),
          ownerSpirit,
          "host form does not debit true Error spirituality");
      f.ck(UndyingArts.sp(other) <= 320D, "host pays its own form activation");
      // Clearing control and ticking once must end the host's form and gravity change.
      InfectedControl.clear(controller);
      UndyingArts.tick(controller);
      f.ck(
          !UndyingSerpent.active(other) && !other.isNoGravity(),
          "perspective change releases previous body flight");
      // host is the row object read before the archive round trip; its integrity 17 and marks 8
      // must survive, and the controller must still have no row.
      f.ck(
          host.integrity == 17D
              && host.marks == 8
              && UndyingArchive.get(f.l).find(controller.getUUID()) == null,
          "perspective change preserves integrity and marks without transfer");
      // The infection is released before the loss-of-control block.
      infectionStore.release(infectionStore.find(other.getUUID()), false, 0L);
      // A third probe with an active serpent form is what the loss-of-control event below must
      // clean up.
      SeaFixture.Probe loss = new SeaFixture.Probe(f.l, "UndyingLoss");
      loss.snapTo(f.at.add(8, 0, -8));
      f.l.addNewPlayer(loss);
      f.actors.add(loss);
      PlayerService.save(
          loss, CharacterState.adminSequence("death", 4));
      OccultService.save(loss, new OccultState());
      UndyingSerpent.cast(loss, loss);
      for (int i = 0; i < 61; i++) {
        f.ticks(1);
        loss.tickCount++;
        UndyingArts.hold(loss);
        UndyingArts.tick(loss);
      }
      f.ck(UndyingSerpent.active(loss), "native corruption fixture holds an active serpent form");
      // The loss-of-control game rule is saved, forced on for this block and restored in finally
      // even if a check inside throws.
      boolean lossRule = f.l.getGameRules().get(GameplayRules.LOSS_OF_CONTROL.get());
      try {
        f.l.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(), true, server);
        LossOfControl.begin(loss);
        f.area.ensureVisible();
        // Only wild beyonder entities within 6 blocks whose corruption owner is this probe's UUID
        // are counted; exactly one must exist, at Death Sequence 4.
        List<WildBeyonderEntity> corrupted =
            f.l.getEntitiesOfClass(
                WildBeyonderEntity.class,
                loss.getBoundingBox().inflate(6D),
                e -> e.corruptionOwner().equals(loss.getUUID().toString()));
        f.actors.addAll(corrupted);
        f.ck(
            corrupted.size() == 1
                && corrupted.getFirst().sequence() == 4
                && corrupted.getFirst().pathway().equals("death"),
            "loss of control creates exactly one native Death S4 corrupted body");
        f.ck(
            !loss.isAlive()
                && PlayerService.state(loss).currentSequence() == null
                && !UndyingSerpent.active(loss)
                && !loss.getAbilities().flying
                && loss.getBbWidth() < 1F,
            "loss of control clears form, dimensions and leased flight after identity reset");
      } finally {
        f.l.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(), lossRule, server);
      }
      // Both body rows are written under their role names, so Map.of iteration order does not
      // affect what the next run reads.
      JsonObject savedCheckpoint = new JsonObject();
      for (Map.Entry<String, LivingEntity> entry :
          Map.of("deathBody", p, "hostBody", other).entrySet()) {
        JsonObject row = new JsonObject();
        row.addProperty("id", entry.getValue().getUUID().toString());
        row.addProperty(
            "state", UndyingArts.state(entry.getValue()).encoded());
        savedCheckpoint.add(entry.getKey(), row);
      }
      Files.createDirectories(checkpoint.getParent());
      Files.writeString(checkpoint, savedCheckpoint.toString());
      // The report written by f.report is read back from this path, given the reload flag and
      // clientOpened false, and rewritten pretty-printed.
      f.report("undying-s4", 3);
      Path report = Path.of("build-reports/0490/undying-s4-server.json");
      JsonObject details =
          JsonParser.parseString(Files.readString(report)).getAsJsonObject();
      details.addProperty("nativeSavedDataRestartReload", reloaded);
      details.addProperty("clientOpened", false);
      Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(details));
      return f.checks;
    }
  }

  /**
   * The private constructor leaves the static run method as the only entry point.
   */
  private UndyingSmoke() {}
}
