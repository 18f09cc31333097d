/*
 * Runs a server-side smoke fixture for the notary ability, with the sun-path authentication at its
 * centre, and returns how many checks passed. It covers character-data migration and its backup,
 * then quoting, drawing, payment, the damage stamp and its expiry, interruptions, permission
 * rechecks, and certifying another player's real solar event. run refuses to start unless a system
 * property is set, then builds an isolated stone-floored arena and adds three fake players on one
 * temporary team plus a still zombie. It steps the game clock by hand through advance and writes a
 * JSON report when it finishes. The finally block undoes every world, scoreboard, clock and
 * runtime change.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.sun.SunNotaryPowers;
import br.com.dalnoren.server.sun.SunPowers;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class NotarizeSmoke {
   /**
    * Running total of check calls. It is static, so run resets it at the start, and the same value
    * goes into the report and is returned.
    */
   private static int checks;

   /**
    * Returns the number of checks on success. The first failing check throws
    * IllegalStateException, and the finally block still restores the world.
    */
   public static int run(MinecraftServer server) throws Exception {
      // Boolean.getBoolean is true only when the JVM property lotm.smoke exists and equals "true",
      // ignoring case, so ordinary servers cannot enter this fixture.
      if (!Boolean.getBoolean("lotm.smoke")) {
         throw new IllegalStateException("isolated_fixture_only");
      } else {
         checks = 0;
         ServerLevel level = server.overworld();
         ServerLevelData clock = (ServerLevelData)level.getLevelData();
         // advance moves the world clock forward by hand, so the starting game time is kept here
         // and written back in finally.
         long original = clock.getGameTime();
         // Fixed far-off anchor. The arena spans x -4..16, z -3..16 and y -1..3 around it.
         BlockPos base = new BlockPos(-8176, 288, -8096);
         Vec3 origin = Vec3.atBottomCenterOf(base);
         NotarizeSmoke.Probe p = new NotarizeSmoke.Probe(level, "NotaryOne");
         NotarizeSmoke.Probe q = new NotarizeSmoke.Probe(level, "NotaryTwo");
         NotarizeSmoke.Probe caster = new NotarizeSmoke.Probe(level, "NotaryCaster");
         // Insertion-ordered map of the original block states. finally writes them back in the
         // order they were captured.
         LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
         // create can return null. The check below turns that into a named fixture failure instead
         // of a bare NullPointerException.
         Zombie zombie = (Zombie)EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
         ServerScoreboard board = server.getScoreboard();
         // A random six-character suffix keeps this temporary team from colliding with an existing
         // team name.
         String teamName = "lotm_notary_" + UUID.randomUUID().toString().substring(0, 6);
         PlayerTeam team = board.addPlayerTeam(teamName);

         // The loaded-area helper is closed automatically when the try block exits, before finally
         // runs.
         try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            // Grants every world-use check by default. Individual sections swap in a denying or
            // partial rule and then put this one back.
            WorldService.setUsePermission((player, position) -> true);

            // Saves and overwrites 21 × 20 × 5 = 2100 positions: stone at y = -1 and air above.
            // Flag 2 sends the change to clients without neighbour updates.
            for (int x = -4; x <= 16; x++) {
               for (int z = -3; z <= 16; z++) {
                  for (int y = -1; y <= 3; y++) {
                     BlockPos at = base.offset(x, y, z);
                     saved.put(at, level.getBlockState(at));
                     level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                  }
               }
            }

            // All three probes start three blocks east of origin and join the same temporary team.
            for (NotarizeSmoke.Probe actor : List.of(p, q, caster)) {
               actor.snapTo(origin.x + 3.0, origin.y, origin.z, 0.0F, 0.0F);
               level.addNewPlayer(actor);
               board.addPlayerToTeam(actor.getScoreboardName(), team);
            }

            area.ensureVisible();
            check(zombie != null, "native zombie exists");
            // 500 max health and zero armour mean each damage amount can be read directly as 500
            // minus current health. Disabling AI keeps the target from moving.
            zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
            zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
            zombie.setNoAi(true);
            // Places the zombie eight blocks south of origin at full health, with its hurt
            // cooldown cleared.
            resetMob(zombie, origin.add(0.0, 0.0, 8.0));
            level.addFreshEntity(zombie);
            area.ensureVisible();

            // The adapter catalogue must contain the solar executor and must not contain the
            // authentication, pact or transformation abilities.
            check(NotarialContracts.get("revamp_sol_fulgor") != null && !NotarialContracts.all().isEmpty(), "current finite adapter catalogue contains the native solar executor");
            check(NotarialContracts.get("revamp_sol_autenticar") == null && NotarialContracts.get("revamp_sol_pacto") == null && NotarialContracts.get("revamp_mother_formas") == null, "no recursion, contracts or transformations");
            // Every registered contract needs a real catalogue ability and a nonzero damage or
            // duration. Apart from the solar executor, its ability must also map to itself under
            // RevampModules.replacement.
            for (NotarialContracts.Contract c : NotarialContracts.all().values()) {
               check(Catalog.INSTANCE.ability(c.ability()) != null, "registered source exists");
               check(c.damage() > 0.0 || c.duration() > 0, "nonempty concrete component");
               check(c.ability().equals("revamp_sol_fulgor") || RevampModules.replacement(c.ability()).equals(c.ability()), "retired generic executors cannot retain an incompatible certificate");
            }

            // Builds a legacy save: a sequence-5 sun character stamped as revision 5, with two old
            // ability names written into binding slots 0 and 1.
            JsonObject old = JsonParser.parseString(CharacterState.adminSequence("sun", 5).toJson()).getAsJsonObject();
            old.addProperty("revampRevision", 5);
            old.getAsJsonArray("bindings").set(0, new JsonPrimitive("sun_6_autenticar_poder"));
            old.getAsJsonArray("bindings").set(1, new JsonPrimitive("sun_5_r2_punicao_do_profanador"));
            String raw = old.toString();
            p.setData(LotmMod.CHARACTER, raw);
            // Confirms that parsing keeps the old slot-0 name before migration, so the later
            // rename is caused by migrate alone.
            check(CharacterState.fromJson(raw).bindings().getFirst().equals("sun_6_autenticar_poder"), "old authentication preserved before backup");
            // Migration is expected to raise the revision to 32, rename slot 0 to the new
            // authentication, and empty the retired slot 1.
            RevampStorage.migrate(p);
            check(
               PlayerService.state(p).revampRevision() == 32
                  && PlayerService.state(p).bindings().getFirst().equals("revamp_sol_autenticar")
                  && PlayerService.state(p).bindings().get(1).isEmpty(),
               "new authentication and retired arbitrary punishment migrate"
            );
            check(CharacterState.fromJson(p.getData(LotmMod.CHARACTER)).bindings().equals(PlayerService.state(p).bindings()), "revision 6 roundtrip");
            // Some file in the player's character-backups directory must hold exactly the
            // pre-migration JSON. A file that cannot be read counts as not matching, and the
            // directory stream is closed afterwards.
            try (Stream<Path> files = Files.list(RevampStorage.root(p).resolve("character-backups/" + p.getUUID()))) {
               check(files.anyMatch(f -> {
                  try {
                     return Files.readString(f).equals(raw);
                  } catch (Exception ignored) {
                     return false;
                  }
               }), "exact raw migration backup");
            }

            // A sequence-7 character is refused the binding, which is why ready below uses rank 6.
            check(!CharacterState.adminSequence("sun", 7).bind(0, 0, "revamp_sol_autenticar").allowed(), "notary requires Sequence 6");
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            CharacterState pc = PlayerService.state(p);
            check(pc.bind(0, 1, "revamp_sol_fulgor").allowed(), "solar attack binding");
            PlayerService.save(p, pc);
            LiturgyPowers.secondary(p, "revamp_sol_fulgor");
            aim(p, zombie);
            // Later sections compare against this value after ready rebuilds the character, so
            // they rely on each fresh admin sequence starting with the same spirituality.
            double initial = pc.spirituality();

            // Casting the notary in slot 0 opens its view. Opening it must list own sources and
            // cost nothing.
            cast(p, 0);
            check(!view(p).getAsJsonArray("rows").isEmpty() && PlayerService.state(p).spirituality() == initial, "free instrument offers actual own sources");
            // Action value 0 selects and previews a quote, while value 1 confirms it. Here only
            // the preview is sent.
            String selected = select(p, "self:revamp_sol_fulgor", "EFFICACY");
            check(!NotarialRuntime.busy(p) && PlayerService.state(p).spirituality() == initial, "preview never debits or begins a cast");
            PlayerService.action(p, new LotmNetwork.Action("notary", selected, 1));
            // Drawing takes eight ticks (0.4 s at 20 ticks per second). After seven ticks nothing
            // is paid yet.
            advance(server, clock, 7, p);
            check(PlayerService.state(p).spirituality() == initial && NotarialRuntime.busy(p), "no payment before 0.4 s drawing completes");
            // The player is moved and turned before the eighth tick, to show that movement does
            // not cancel the drawing.
            p.snapTo(origin.x + 0.1, origin.y, origin.z, 90.0F, 0.0F);
            advance(server, clock, 1, p);
            // Success debits exactly 17.5 and sets a 280-tick cooldown, which is 14 s.
            check(
               Math.abs(PlayerService.state(p).spirituality() - (initial - 17.5)) < 0.001 && PlayerService.state(p).cooldownRemaining("revamp_sol_autenticar", clock.getGameTime()) == 280L,
               "moving permits exact success debit and 14 s recovery"
            );
            check(NotarialRuntime.sustained(p) && !NotarialRuntime.busy(p), "pending seal pauses regeneration but permits the actual next cast");
            // A direct hurt call outside any certified event: an input of 1.0 is expected to take
            // exactly 1.24 health, with no notary bonus added.
            PowerDamage.hurt(p, "revamp_sol_fulgor", zombie, 1.0F);
            check(Math.abs(500.0F - zombie.getHealth() - 1.24) < 0.005, "no actor-wide damage multiplier outside an authenticated event");
            resetMob(zombie, origin.add(0.0, 0.0, 8.0));
            aim(p, zombie);
            cast(p, 1);
            advance(server, clock, 14, p);
            // The unstamped fulgor hit measures 11.16 (checked below), so the stamped hit must
            // take 11.16 × 1.2 = 13.392.
            check(Math.abs(500.0F - zombie.getHealth() - 13.392) < 0.02, "one actual solar damage event gains exactly twenty percent after rank growth");
            check(!NotarialRuntime.sustained(p), "next-cast certificate is consumed once");
            // After a revision-6 stamp has been used, the legacy magnitude hook must return the
            // input of 10.0 unchanged.
            check(SunNotaryPowers.modifyMagnitude(p, "revamp_sol_fulgor", 10.0, "actual_damage") == 10.0, "legacy 25 percent authorization cannot stack with revision 6");
            resetMob(zombie, origin.add(0.0, 0.0, 8.0));

            CharacterState refreshed = PlayerService.state(p);
            refreshed.extendCooldown("revamp_sol_fulgor", clock.getGameTime());
            PlayerService.save(p, refreshed);
            // Waits 200 ticks (10 s) before recasting fulgor for the unstamped comparison.
            advance(server, clock, 200, p);
            aim(p, zombie);
            cast(p, 1);
            advance(server, clock, 14, p);
            check(Math.abs(500.0F - zombie.getHealth() - 11.16) < 0.02, "following unstamped solar event keeps original damage");

            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            confirm(p, "self:revamp_sol_fulgor", "EFFICACY");
            // Eight ticks seal the stamp, and 120 more ticks (6 s) must let the unspent stamp
            // expire.
            advance(server, clock, 8, p);
            advance(server, clock, 120, p);
            check(!NotarialRuntime.sustained(p), "unspent stamp expires after six seconds");

            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            confirm(p, "self:revamp_sol_fulgor", "EFFICACY");
            advance(server, clock, 8, p);
            double paid = PlayerService.state(p).spirituality();
            // The secondary action on the authentication discards a stamp that is already paid.
            // Spirituality must stay at the paid level, with no refund.
            RevampRuntime.secondary(p, "revamp_sol_autenticar");
            check(!NotarialRuntime.sustained(p) && PlayerService.state(p).spirituality() == paid, "G discards a paid stamp without refund");

            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            confirm(p, "self:revamp_sol_fulgor", "EFFICACY");
            // Generic damage during the unpaid drawing must cancel it, so spirituality stays at
            // initial.
            p.hurtServer(level, level.damageSources().generic(), 1.0F);
            advance(server, clock, 8, p);
            check(!NotarialRuntime.busy(p) && PlayerService.state(p).spirituality() == initial, "environmental damage interrupts unpaid drawing");

            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            confirm(p, "self:revamp_sol_fulgor", "EFFICACY");
            // Permission is revoked during drawing, so the commit on the eighth tick must neither
            // charge nor leave the cast busy.
            WorldService.setUsePermission((player, where) -> false);
            advance(server, clock, 8, p);
            check(PlayerService.state(p).spirituality() == initial && !NotarialRuntime.busy(p), "revoked permission prevents charge");
            WorldService.setUsePermission((player, where) -> true);

            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            confirm(p, "self:revamp_sol_fulgor", "EFFICACY");
            // Spends down to 10 SP against the 17.5 fee. The second call subtracts whatever is
            // left above 10.
            CharacterState poor = PlayerService.state(p);
            poor.spendSpirituality(200.0);
            poor.spendSpirituality(poor.spirituality() - 10.0);
            PlayerService.save(p, poor);
            advance(server, clock, 8, p);
            // With too little SP, the seal still takes effect: SP falls to zero and sanity drops
            // by the 9.375 named in the message.
            check(
               PlayerService.state(p).spirituality() == 0.0 && NotarialRuntime.sustained(p) && Math.abs(OccultService.state(p).sanity - 90.625) < 0.001,
               "late shortfall seals with ten real SP and exactly 9.375 sanity"
            );
            check(NotarialContracts.get("paragon_9_aprendizado_aplicado") == null && NotarialContracts.get("demoness_7_geada_glacial") == null && NotarialContracts.get("revamp_demonia_geada") == null, "migrated effects and multi-mode frost do not retain stale adapters");

            // The caster fires one unstamped fulgor, and the damage it deals becomes the baseline
            // for the allied-event checks.
            ready(caster, "sun", 6, "revamp_sol_fulgor", origin.add(3.0, 0.0, 0.0));
            caster.getPersistentData().putBoolean("lotm_flare_narrow", true);
            LiturgyPowers.clear(caster);
            resetMob(zombie, origin.add(3.0, 0.0, 8.0));
            aim(caster, zombie);
            cast(caster, 0);
            advance(server, clock, 14, caster);
            // Health started at 500 after resetMob, so the amount lost is the native damage.
            double baseline = 500.0F - zombie.getHealth();
            check(baseline > 0.0, "actual unstamped solar cast establishes a native damage baseline");

            ready(caster, "sun", 6, "revamp_sol_fulgor", origin.add(3.0, 0.0, 0.0));
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            resetMob(zombie, origin.add(3.0, 0.0, 8.0));
            aim(caster, zombie);
            cast(caster, 0);
            // The caster starts preparing first, so the notary's view can list the caster's solar
            // event in the PREPARING stage.
            cast(p, 0);
            JsonObject event = observed(p, "revamp_sol_fulgor", "PREPARING");
            check(event != null, "allied actual solar preparation exposes a finite event identity");
            // The solar adapter is damage-only: its row offers efficacy and must not offer
            // duration.
            check(event.get("efficacy").getAsBoolean() && !event.get("duration").getAsBoolean(), "damage-only adapter does not advertise unsupported duration");
            String eventRow = event.get("key").getAsString();
            String eventQuote = select(p, eventRow, "EFFICACY");
            PlayerService.action(p, new LotmNetwork.Action("notary", eventQuote, 1));
            advance(server, clock, 8, p, caster);
            double feePaid = PlayerService.state(p).spirituality();
            // Sending the same confirmation again after the seal must not take a second fee.
            PlayerService.action(p, new LotmNetwork.Action("notary", eventQuote, 1));
            check(PlayerService.state(p).spirituality() == feePaid, "replayed observable-event confirmation cannot charge twice");
            ready(q, "sun", 6, "revamp_sol_autenticar", origin.add(-1.0, 0.0, 0.0));
            cast(q, 0);
            double otherSp = PlayerService.state(q).spirituality();
            // The second notary builds a quote with its own nonce around the first notary's event
            // key. It must not be charged or gain a stamp.
            String forged = arg(q, eventRow, "EFFICACY");
            PlayerService.action(q, new LotmNetwork.Action("notary", forged, 0));
            PlayerService.action(q, new LotmNetwork.Action("notary", forged, 1));
            // Six more ticks bring the caster's cast to 14 ticks in total, matching the baseline
            // cast.
            advance(server, clock, 6, p, q, caster);
            // The sealed allied event must deal exactly baseline × 1.2.
            check(Math.abs(500.0F - zombie.getHealth() - baseline * 1.2) < 0.02, "one genuine allied solar event gains precisely twenty percent");
            check(PlayerService.state(q).spirituality() == otherSp && !NotarialRuntime.sustained(q), "second notary cannot stack on a sealed event");
            // Once the cast completes, the caster must have no open event, so the bonus cannot
            // reach later damage.
            check(NotarialRuntime.currentEvent(caster, "revamp_sol_fulgor") == null, "event damage scope cannot leak after completion");

            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            // A random event key that no real cast produced must be rejected without busying the
            // notary or charging it.
            String invented = arg(p, "event:" + UUID.randomUUID(), "EFFICACY");
            PlayerService.action(p, new LotmNetwork.Action("notary", invented, 0));
            PlayerService.action(p, new LotmNetwork.Action("notary", invented, 1));
            check(!NotarialRuntime.busy(p) && PlayerService.state(p).spirituality() == initial, "forged event cannot produce damage or charge");
            // DURATION is not offered for fulgor, so a quote naming it must be refused even when
            // sent straight from the client.
            String durationQuote = arg(p, "self:revamp_sol_fulgor", "DURATION");
            PlayerService.action(p, new LotmNetwork.Action("notary", durationQuote, 0));
            PlayerService.action(p, new LotmNetwork.Action("notary", durationQuote, 1));
            check(!NotarialRuntime.busy(p) && PlayerService.state(p).spirituality() == initial, "unsupported duration mode cannot be forced by client packets");

            ready(caster, "sun", 6, "revamp_sol_fulgor", origin.add(3.0, 0.0, 0.0));
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            resetMob(zombie, origin.add(3.0, 0.0, 8.0));
            aim(caster, zombie);
            cast(caster, 0);
            cast(p, 0);
            event = observed(p, "revamp_sol_fulgor", "PREPARING");
            check(event != null, "fresh real event exists for cancellation test");
            String stale = select(p, event.get("key").getAsString(), "EFFICACY");
            // The caster cancels its preparation before the notary confirms, which leaves the
            // notary's quote pointing at an event that no longer exists.
            PlayerService.action(caster, new LotmNetwork.Action("cancel_cast", "", 0));
            PlayerService.action(p, new LotmNetwork.Action("notary", stale, 1));
            advance(server, clock, 8, p, caster);
            check(PlayerService.state(p).spirituality() == initial && !NotarialRuntime.sustained(p) && zombie.getHealth() == 500.0F, "cancelled preparation cannot be certified from a stale quote");

            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            confirm(p, "self:revamp_sol_fulgor", "EFFICACY");
            advance(server, clock, 8, p);
            // Calls the logout handler directly. A paid, pending certificate must disappear rather
            // than survive or be duplicated.
            NotarialRuntime.logout(new PlayerEvent.PlayerLoggedOutEvent(p));
            check(!NotarialRuntime.sustained(p), "logout drops the paid pending certificate without duplication");

            // The zombie is not reset here. The previous section left it at full health.
            ready(caster, "sun", 6, "revamp_sol_fulgor", origin.add(3.0, 0.0, 0.0));
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            aim(caster, zombie);
            cast(caster, 0);
            cast(p, 0);
            event = observed(p, "revamp_sol_fulgor", "PREPARING");
            check(event != null, "real source exists for target permission test");
            confirm(p, event.get("key").getAsString(), "EFFICACY");
            // The new rule denies only the notary, and only at x ≥ base.x + 2. The notary stands
            // near base.x + 0.5 and passes, while the caster's source position three blocks east
            // fails when it is checked again at commit.
            WorldService.setUsePermission((player, where) -> player != p || where.getX() < base.getX() + 2);
            advance(server, clock, 8, p, caster);
            check(PlayerService.state(p).spirituality() == initial && !NotarialRuntime.sustained(p), "source-position claim is rechecked before certificate commit");
            WorldService.setUsePermission((player, where) -> true);

            // Builds a fixed-shape summary with the check count and the ids of the registered
            // adapters, pretty-printed to a build-reports file.
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("modulesExercised", 1);
            report.addProperty("registeredAdapters", NotarialContracts.all().size());
            report.addProperty("nativeEffectExtension", false);
            report.addProperty("nativeProjectile", false);
            report.addProperty("nativeSolarDamageAndObservedEvent", true);
            report.addProperty("genericAdaptersRetiredByRevamp", true);
            report.addProperty("clientOpened", false);
            report.addProperty("connectedMultiplayer", false);
            JsonArray ids = new JsonArray();
            NotarialContracts.all().keySet().forEach(ids::add);
            report.add("adapters", ids);
            Path path = Path.of("build-reports/0360/notarize-server.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
         } finally {
            // Cleanup runs on success and on failure alike: permission, per-actor runtime state,
            // players, zombie, team, blocks, and finally the clock.
            WorldService.setUsePermission((player, position) -> true);

            for (NotarizeSmoke.Probe actor : List.of(p, q, caster)) {
               RevampRuntime.clear(actor);
               ExpansionPowers.clear(actor.getUUID());
               SunPowers.clear(actor.getUUID());
               level.removePlayerImmediately(actor, Entity.RemovalReason.DISCARDED);
            }

            if (zombie != null) {
               zombie.discard();
            }

            board.removePlayerTeam(team);

            for (Map.Entry<BlockPos, BlockState> e : saved.entrySet()) {
               level.setBlock(e.getKey(), e.getValue(), 2);
            }

            clock.setGameTime(original);
         }
      }
   }

   /**
    * Resets an actor for a fresh section: clears runtime, expansion and sun state, sanity, effects
    * and hurt cooldowns, and moves it to the given spot. It then saves a new admin character with
    * the skill in slot 0, which also drops earlier spirituality and cooldowns.
    */
   private static void ready(ServerPlayer p, String path, int rank, String skill, Vec3 at) {
      RevampRuntime.clear(p);
      ExpansionPowers.clear(p.getUUID());
      SunPowers.clear(p.getUUID());
      OccultService.save(p, new OccultState());
      p.removeAllEffects();
      p.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
      p.setHealth(20.0F);
      // Both hurt timers are zeroed, so the next damage in a test lands instead of being absorbed
      // by invulnerability frames.
      p.setInvulnerableTime(0);
      p.damageCooldownTime = 0;
      CharacterState c = CharacterState.adminSequence(path, rank);
      check(c.bind(0, 0, skill).allowed(), "actual skill binding " + skill);
      PlayerService.save(p, c);
   }

   private static void cast(ServerPlayer p, int slot) {
      PlayerService.action(p, new LotmNetwork.Action("cast", "", slot));
   }

   /**
    * Each tick raises game time by one, ticks the listed players' three runtimes in order, then
    * ticks the notarial server state. Players left off the list do not advance, so a caster must
    * be passed in whenever its cast needs to progress.
    */
   private static void advance(MinecraftServer server, ServerLevelData clock, int ticks, ServerPlayer... players) {
      for (int i = 0; i < ticks; i++) {
         clock.setGameTime(clock.getGameTime() + 1L);

         for (ServerPlayer p : players) {
            p.tickCount++;
            RevampRuntime.tick(p);
            ExpansionPowers.tick(p);
            SunPowers.tick(p);
         }

         NotarialRuntime.tickServer(server);
      }
   }

   private static JsonObject view(ServerPlayer p) {
      return JsonParser.parseString(NotarialRuntime.view(p)).getAsJsonObject();
   }

   /**
    * A quote is nonce|row|mode. The nonce comes from the current view, so the view must already be
    * open from a notary cast.
    */
   private static String arg(ServerPlayer p, String row, String mode) {
      return view(p).get("nonce").getAsString() + "|" + row + "|" + mode;
   }

   /**
    * Sends the quote with value 0 (select/preview) and returns it, so a caller can confirm or
    * replay the same string later.
    */
   private static String select(ServerPlayer p, String row, String mode) {
      String a = arg(p, row, mode);
      PlayerService.action(p, new LotmNetwork.Action("notary", a, 0));
      return a;
   }

   private static void confirm(ServerPlayer p, String row, String mode) {
      String a = select(p, row, mode);
      PlayerService.action(p, new LotmNetwork.Action("notary", a, 1));
   }

   /**
    * Returns the first view row whose key starts with "event:" and whose ability and stage match,
    * or null when there is none.
    */
   private static JsonObject observed(ServerPlayer p, String ability, String stage) {
      for (JsonElement r : view(p).getAsJsonArray("rows")) {
         JsonObject o = r.getAsJsonObject();
         if (o.get("key").getAsString().startsWith("event:") && o.get("ability").getAsString().equals(ability) && o.get("stage").getAsString().equals(stage)) {
            return o;
         }
      }

      return null;
   }

   private static void aim(ServerPlayer p, LivingEntity e) {
      p.lookAt(EntityAnchorArgument.Anchor.EYES, e.getEyePosition());
   }

   /**
    * Restores the mob's position, full health, hurt cooldowns, effects and fire, so each damage
    * reading starts from max health.
    */
   private static void resetMob(LivingEntity e, Vec3 at) {
      e.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
      e.setHealth(e.getMaxHealth());
      e.setInvulnerableTime(0);
      e.damageCooldownTime = 0;
      e.removeAllEffects();
      e.clearFire();
   }

   /**
    * The counter goes up before the condition is tested, so a failing check is counted too, and
    * its message names the expectation that broke.
    */
   private static void check(boolean yes, String why) {
      checks++;
      if (!yes) {
         throw new IllegalStateException("notarize_fixture: " + why);
      }
   }

   private NotarizeSmoke() {
   }

   /**
    * A fake player that takes damage, starts in survival mode, and has its connection marked as
    * client-loaded so server-side handling treats it as present. Each probe gets a random UUID.
    */
   private static final class Probe extends FakePlayer {
      Probe(ServerLevel level, String name) {
         super(level, new GameProfile(UUID.randomUUID(), name));
         this.setPermanentlyInvulnerable(false);
         this.setGameMode(GameType.SURVIVAL);
         this.connection.markClientLoaded();
      }
   }
}
