/*
 * Runs a restart fixture in two passes, chosen by whether a marker JSON exists under the world
 * folder. Without the marker, it spawns a tyrant body, links it in InfectedArchive, seeds known
 * progression and equipment, and stores the body and owner UUIDs in the marker. With the marker,
 * it forces the same entity to load and checks its position, standby state, equipment,
 * progression, archive link and journal. Each pass writes a report of its phase and check count
 * and returns that count, while require throws on the first failed check.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * Two-phase restart fixture: the first run seeds a controlled body, the next run
 * checks that the same actor and its individual state are reloaded from
 * Minecraft's native entity-region files.
 */
public final class BodyRestartSmoke {
  /**
   * Because each failure throws, the counter only ever reports checks that passed.
   */
  private static void require(boolean value, String message) {
    if (!value) {
      throw new IllegalStateException("body restart: " + message);
    }
  }

  public static int run(MinecraftServer server) throws Exception {
    // Refuses to run unless the lotm.smoke system property is true, because it spawns an entity
    // and writes files into the world.
    if (!Boolean.getBoolean("lotm.smoke")) {
      throw new IllegalStateException("isolated_fixture_only");
    }
    ServerLevel level = server.overworld();
    // The presence of the marker decides the phase, so a world without it always seeds.
    Path marker = server.getWorldPath(LevelResource.ROOT).resolve("lotm/body-restart-fixture.json");
    BlockPos at = new BlockPos(21000, 280, -15000);
    int checks = 0;
    String phase;
    // SmokeLoadedArea is held open through both phases and closed when the block ends.
    try (SmokeLoadedArea chunks = new SmokeLoadedArea(level, at)) {
      InfectedArchive archive = InfectedArchive.get(server);
      if (!Files.exists(marker)) {
        WildBeyonderEntity body = (WildBeyonderEntity) ((EntityType<?>) WildBeyonderContent.TYPE.get())
          .create(level, EntitySpawnReason.EVENT);
        require(body != null, "native factory");
        // The body is seeded as tyrant level 8 with gravity and AI off, so the saved position can
        // later be compared exactly.
        body.configure("tyrant", 8, 0, false);
        body.snapTo(Vec3.atBottomCenterOf(at));
        body.setNoGravity(true);
        body.setNoAi(true);
        body.setPersistenceRequired();
        UUID owner = UUID.randomUUID();
        InfectedArchive.Infection row = archive.claim(
          body.getUUID(),
          owner,
          "Restart fixture",
          "tyrant",
          8,
          level.dimension().identifier().toString(),
          "error_4_parasitism",
          false,
          server.overworld().getGameTime(),
          8
        );
        require(row != null, "durable link");
        ++checks;
        // 123 experience and 47 lived seconds are the exact values the second phase expects to
        // read back.
        CharacterState state = CharacterState.adminSequence("tyrant", 8);
        state.livedExperience(123);
        for (int i = 0; i < 47; ++i) {
          state.livedSecond();
        }
        BodyProgression.save(body, state);
        body.getPersistentData().putBoolean("lotm_infection_bound", true);
        body.getPersistentData().putBoolean("lotm_body_standby", true);
        // Three diamonds in the offhand give a known equipment count to compare after the reload.
        body.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.DIAMOND, 3));
        require(level.addFreshEntity(body), "one physical entity inserted");
        ++checks;
        // initialize runs only after the entity is in the world; the second phase expects the
        // journal to hold a latest receipt for this body.
        BodyProgression.initialize(body);
        PersistentBodies.checkpoint(body);
        archive.resume(owner, new InfectedArchive.Resume(body.getUUID(), false));
        JsonObject json = new JsonObject();
        json.addProperty("body", body.getUUID().toString());
        json.addProperty("owner", owner.toString());
        Files.createDirectories(marker.getParent());
        // The marker is written last, so a failure earlier in seeding leaves no marker and the
        // next run seeds again.
        Files.writeString(marker, json.toString());
        phase = "SEEDED";
      } else {
        JsonObject json = JsonParser.parseString(Files.readString(marker)).getAsJsonObject();
        UUID id = UUID.fromString(json.get("body").getAsString());
        UUID owner = UUID.fromString(json.get("owner").getAsString());
        // Reads ServerLevel's private entityManager by reflection so entity loading can be ticked
        // directly; getDeclaredField throws if the field is absent.
        Field field = ServerLevel.class.getDeclaredField("entityManager");
        field.setAccessible(true);
        PersistentEntitySectionManager<?> manager = (PersistentEntitySectionManager<?>) field.get(level);
        // 10_000_000_000 ns is a ten-second limit. managedBlock keeps ticking the manager until
        // the entity appears or time runs out, and a timeout shows up as the next check failing.
        long deadline = System.nanoTime() + 10_000_000_000L;
        server.managedBlock(() -> {
          manager.tick();
          return level.getEntity(id) != null || System.nanoTime() >= deadline;
        });
        Entity entity = level.getEntity(id);
        require(entity instanceof Mob, "same UUID loaded from native entity-region file after process restart");
        ++checks;
        Mob body = (Mob) entity;
        require(body.position().equals(Vec3.atBottomCenterOf(at)), "exact saved physical position");
        ++checks;
        require(body.isNoAi() && PersistentBodies.dominated(body), "standby restored");
        ++checks;
        require(body.getOffhandItem().is(Items.DIAMOND) && body.getOffhandItem().getCount() == 3,
          "native equipment quantity preserved");
        ++checks;
        CharacterState state = BodyProgression.state(body);
        require(state.sequenceId().equals("tyrant_8") && state.livedDigestion().experience() == 123
          && state.livedDigestion().seconds() == 47, "individual progression persisted in native NBT");
        ++checks;
        InfectedArchive.Infection row = archive.find(id);
        require(row != null && !row.dead() && row.owner().equals(owner), "owner and link reloaded from archive");
        ++checks;
        require(archive.resume(owner) != null && archive.resume(owner).body().equals(id),
          "last active UUID survives process restart");
        ++checks;
        // Searches a box inflated by 4 around the body for mobs with the same UUID, and exactly
        // one must be found.
        require(level.getEntitiesOfClass(Mob.class, body.getBoundingBox().inflate(4), e -> e.getUUID().equals(id))
          .size() == 1, "no duplicate physical UUID after reloading chunks");
        ++checks;
        require(PlayerService.ingestionJournal(server).latest(id) != null, "body baseline journal reopened independently");
        ++checks;
        phase = "VERIFIED";
      }
    }
    // The report name follows the phase, giving restart-seeded.json or restart-verified.json,
    // under a path relative to the working directory.
    Path out = Path.of("build-reports/error-bodies/restart-" + phase.toLowerCase(Locale.ROOT) + ".json");
    Files.createDirectories(out.getParent());
    JsonObject report = new JsonObject();
    report.addProperty("phase", phase);
    report.addProperty("checks", checks);
    Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
    System.out.println("Persistent body process restart " + phase + " checks=" + checks);
    // Seeding returns 2 checks and verification returns 9.
    return checks;
  }

  private BodyRestartSmoke() {}
}
