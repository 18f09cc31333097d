/*
 * Runs a server-side scenario for the notary ability and throws on the first failed expectation,
 * returning the number of checks passed. It clears a stone-floored arena, adds three fake players
 * on one scoreboard team and a passive 500-health zombie, then drives casts and notary selections
 * through the same PlayerService actions a client would send. Time is advanced by hand, so game
 * time and every runtime tick hook move in a fixed order. Each scenario calls ready first to wipe
 * the actor's state. A finally block undoes the blocks, entities, team, permission hook and game
 * time whether the run passes or throws.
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
import br.com.dalnoren.powers.PowerDefinitions;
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
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
     * Running count of expectations evaluated; reset at the start of run and written into the
     * report and return value.
     */
    private static int checks;

    /**
     * Counts the expectation before testing it, so the count includes the failing one when it
     * throws; the message carries a fixed prefix so failures are identifiable in logs.
     */
    private static void check(boolean yes, String why) {
        checks++;
        if (!yes) throw new IllegalStateException("notarize_fixture: " + why);
    }

    /**
     * Fake player configured to behave like a real survival player: damage is allowed and the
     * connection is marked client-loaded, so casting and interruption logic treats it as active.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level, String name) {
            // A random UUID per probe keeps per-player storage, such as the migration backups
            // keyed by UUID, apart between runs.
            super(level, new GameProfile(UUID.randomUUID(), name));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }
    }

    /**
     * Puts a player into a known baseline: all runtime and occult state is cleared, effects
     * removed, full health, no damage immunity, and an admin character at the given pathway and
     * rank with the skill bound. The binding's second argument matches the slot later passed to
     * cast, so cast(p, 0) fires this skill. The check fails the run if the rank is too low to bind
     * the skill.
     */
    private static void ready(ServerPlayer p, String path, int rank, String skill, Vec3 at) {
        RevampRuntime.clear(p);
        ExpansionPowers.clear(p.getUUID());
        SunPowers.clear(p.getUUID());
        OccultService.save(p, new OccultState());
        p.removeAllEffects();
        p.snapTo(at.x, at.y, at.z, 0F, 0F);
        p.setHealth(20F);
        // Both invulnerability counters are zeroed so the next hit lands at once instead of being
        // absorbed by the post-hit immunity window.
        p.setInvulnerableTime(0);
        p.damageCooldownTime = 0;
        CharacterState c = CharacterState.adminSequence(path, rank);
        check(c.bind(0, 0, skill).allowed(), "actual skill binding " + skill);
        PlayerService.save(p, c);
    }

    /**
     * Sends the same cast action a client would, with an empty argument string and the slot index.
     */
    private static void cast(ServerPlayer p, int slot) {
        PlayerService.action(p, new LotmNetwork.Action("cast", "", slot));
    }

    /**
     * Advances the world one tick at a time: game time moves first, then each listed player's
     * tickCount and runtime hooks run, then the notary server tick runs once. Only the listed
     * players are ticked, and the entity's own tick is never called. At 20 ticks per second, 8
     * ticks is the 0.4 s drawing and 120 ticks is 6 s.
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

    /**
     * Parses the notary menu JSON for a player; each call builds a fresh snapshot, so a nonce read
     * here reflects the player's current menu.
     */
    private static JsonObject view(ServerPlayer p) {
        return JsonParser.parseString(NotarialRuntime.view(p)).getAsJsonObject();
    }

    /**
     * Builds a notary token as nonce|row|mode, using the nonce from this player's current view;
     * the row need not exist in that view.
     */
    private static String arg(ServerPlayer p, String row, String mode) {
        return view(p).get("nonce").getAsString() + "|" + row + "|" + mode;
    }

    /**
     * Sends the token with flag 0, which selects and previews a row without starting a drawing,
     * and returns it so the caller can confirm it or replay it later.
     */
    private static String select(ServerPlayer p, String row, String mode) {
        String token = arg(p, row, mode);
        PlayerService.action(p, new LotmNetwork.Action("notary", token, 0));
        return token;
    }

    /**
     * Selection followed by the flag-1 confirmation with the same token, the full path that starts
     * a drawing.
     */
    private static void confirm(ServerPlayer p, String row, String mode) {
        String token = select(p, row, mode);
        PlayerService.action(p, new LotmNetwork.Action("notary", token, 1));
    }

    /**
     * Finds a menu row for an observed event by key prefix "event:" plus exact ability and stage;
     * returns null when no such row exists, which callers check.
     */
    private static JsonObject observed(ServerPlayer p, String ability, String stage) {
        for (JsonElement r : view(p).getAsJsonArray("rows")) {
            JsonObject o = r.getAsJsonObject();
            if (o.get("key").getAsString().startsWith("event:")
                    && o.get("ability").getAsString().equals(ability)
                    && o.get("stage").getAsString().equals(stage)) return o;
        }
        return null;
    }

    /**
     * Turns the player's eyes toward the target's eye height so aimed skills travel along a line
     * to it.
     */
    private static void aim(ServerPlayer p, LivingEntity e) {
        p.lookAt(EntityAnchorArgument.Anchor.EYES, e.getEyePosition());
    }

    /**
     * Restores a mob to full health, clears its effects and fire, and removes hit immunity, so
     * each damage check measures a single cast from a full health bar.
     */
    private static void resetMob(LivingEntity e, Vec3 at) {
        e.snapTo(at.x, at.y, at.z, 0F, 0F);
        e.setHealth(e.getMaxHealth());
        e.setInvulnerableTime(0);
        e.damageCooldownTime = 0;
        e.removeAllEffects();
        e.clearFire();
    }

    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM property lotm.smoke is true, because it rewrites blocks
        // and game time in the live overworld.
        if (!Boolean.getBoolean("lotm.smoke"))
            throw new IllegalStateException("isolated_fixture_only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Game time is saved here and restored in the finally block, since advance pushes it
        // forward.
        long original = clock.getGameTime();
        BlockPos base = new BlockPos(-8176, 288, -8096);
        Vec3 origin = Vec3.atBottomCenterOf(base);
        Probe p = new Probe(level, "NotaryOne");
        Probe q = new Probe(level, "NotaryTwo");
        Probe caster = new Probe(level, "NotaryCaster");
        // Insertion-ordered record of the original block states, filled before any block is
        // overwritten so the finally block can put every one back.
        var saved = new LinkedHashMap<BlockPos, BlockState>();
        Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
        ServerScoreboard board = server.getScoreboard();
        // A random six-character suffix keeps the team name from clashing with an existing team;
        // the three probes are added to it so they count as allies.
        String teamName = "lotm_notary_" + UUID.randomUUID().toString().substring(0, 6);
        PlayerTeam team = board.addPlayerTeam(teamName);
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            WorldService.setUsePermission((who, pos) -> true);
            // Clears a 21 by 20 column area (x from -4 to 16, z from -3 to 16) over five layers,
            // 2100 blocks in all: stone at y-1 as the floor, air in the four layers above. Flag 2
            // sends the change to clients without neighbour updates.
            for (int x = -4; x <= 16; x++) for (int z = -3; z <= 16; z++) for (int y = -1; y <= 3; y++) {
                BlockPos at = base.offset(x, y, z);
                saved.put(at, level.getBlockState(at));
                level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            }
            for (Probe actor : List.of(p, q, caster)) {
                // All probes start three blocks east of the origin before being added to the
                // level; ready moves them again later.
                actor.snapTo(origin.x + 3.0, origin.y, origin.z, 0F, 0F);
                level.addNewPlayer(actor);
                board.addPlayerToTeam(actor.getScoreboardName(), team);
            }
            area.ensureVisible();
            check(zombie != null, "native zombie exists");
            // 500 health and no armour make damage read as 500 minus current health, with no
            // armour reduction. With no AI the zombie stays where it is put.
            zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
            zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
            zombie.setNoAi(true);
            resetMob(zombie, origin.add(0.0, 0.0, 8.0));
            level.addFreshEntity(zombie);
            area.ensureVisible();

            // The contract catalogue must hold more than 20 entries, and the three named sources
            // must have none, so the notary cannot certify itself, contracts or transformations.
            check(NotarialContracts.all().size() > 20, "real finite adapter catalogue exists");
            check(NotarialContracts.get("revamp_sol_autenticar") == null
                    && NotarialContracts.get("revamp_sol_pacto") == null
                    && NotarialContracts.get("revamp_mother_formas") == null,
                    "no recursion, contracts or transformations");
            // Every contract must point at an ability the catalogue knows and carry at least
            // positive damage or positive duration.
            for (NotarialContracts.Contract c : NotarialContracts.all().values()) {
                check(Catalog.INSTANCE.ability(c.ability()) != null, "registered source exists");
                check(c.damage() > 0.0 || c.duration() > 0, "nonempty concrete component");
            }

            // An old record holding the legacy authentication migrates to the new one and leaves a raw backup.
            JsonObject old = JsonParser.parseString(CharacterState.adminSequence("sun", 5).toJson()).getAsJsonObject();
            old.addProperty("revampRevision", 5);
            old.getAsJsonArray("bindings").set(0, new JsonPrimitive("sun_6_autenticar_poder"));
            old.getAsJsonArray("bindings").set(1, new JsonPrimitive("sun_5_r2_punicao_do_profanador"));
            String raw = old.toString();
            p.setData(LotmMod.CHARACTER, raw);
            check(CharacterState.fromJson(raw).bindings().getFirst().equals("sun_6_autenticar_poder"),
                    "old authentication preserved before backup");
            // Migration should move the record to revision 29, swap the legacy binding for the new
            // authentication, blank the retired one, and write the new record back so a parse of
            // stored data matches the live state.
            RevampStorage.migrate(p);
            check(PlayerService.state(p).revampRevision() == 29
                            && PlayerService.state(p).bindings().getFirst().equals("revamp_sol_autenticar")
                            && PlayerService.state(p).bindings().get(1).isEmpty(),
                    "new authentication and retired arbitrary punishment migrate");
            check(CharacterState.fromJson((String) p.getData(LotmMod.CHARACTER)).bindings().equals(PlayerService.state(p).bindings()),
                    "revision 6 roundtrip");
            // Some file in the player's backup folder must hold exactly the pre-migration raw
            // text; unreadable files simply do not match.
            try (var files = Files.list(RevampStorage.root(p).resolve("character-backups/" + p.getUUID()))) {
                check(files.anyMatch(f -> {
                    try { return Files.readString(f).equals(raw); } catch (Exception e) { return false; }
                }), "exact raw migration backup");
            }
            // At Sequence 7 the bind is refused; Sequence 6 is the lowest rank used from here on.
            check(!CharacterState.adminSequence("sun", 7).bind(0, 0, "revamp_sol_autenticar").allowed(),
                    "notary requires Sequence 6");
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            CharacterState pc = PlayerService.state(p);
            // Binds the solar attack into slot 1 next to the notary in slot 0, so cast(p, 1) fires
            // it.
            check(pc.bind(0, 1, "revamp_sol_fulgor").allowed(), "solar attack binding");
            PlayerService.save(p, pc);
            LiturgyPowers.secondary(p, "revamp_sol_fulgor");
            aim(p, zombie);

            // Listing and preview are free; payment happens only once the drawing completes.
            double initial = pc.spirituality();
            // Opening the menu and previewing must leave spirituality unchanged and the player not
            // busy.
            cast(p, 0);
            check(view(p).getAsJsonArray("rows").size() >= 1 && PlayerService.state(p).spirituality() == initial,
                    "free instrument offers actual own sources");
            String selected = select(p, "self:revamp_sol_fulgor", "EFFICACY");
            check(!NotarialRuntime.busy(p) && PlayerService.state(p).spirituality() == initial, "preview never debits or begins a cast");
            PlayerService.action(p, new LotmNetwork.Action("notary", selected, 1));
            // After 7 of the 8 drawing ticks nothing is paid and the drawing is still running; the
            // player is then nudged 0.1 block and turned 90 degrees before the last tick, which
            // must not cancel it.
            advance(server, clock, 7, p);
            check(PlayerService.state(p).spirituality() == initial && NotarialRuntime.busy(p), "no payment before 0.4 s drawing completes");
            p.snapTo(origin.x + 0.10, origin.y, origin.z, 90F, 0F);
            advance(server, clock, 1, p);
            // The 8th tick completes the drawing: the debit is 17.5 and the recovery is 280 ticks,
            // 14 s at 20 ticks per second.
            check(Math.abs(PlayerService.state(p).spirituality() - (initial - 17.5)) < 1.0E-3
                            && PlayerService.state(p).cooldownRemaining("revamp_sol_autenticar", clock.getGameTime()) == 280L,
                    "moving permits exact success debit and 14 s recovery");
            check(NotarialRuntime.sustained(p) && !NotarialRuntime.busy(p), "pending seal pauses regeneration but permits the actual next cast");
            // A direct hurt with the pending seal active must give the unboosted figure of 1.24
            // from a nominal 1, so the seal does not act as a general damage bonus.
            PowerDamage.hurt(p, "revamp_sol_fulgor", zombie, 1F);
            check(Math.abs((500F - zombie.getHealth()) - 1.24) < 0.005, "no actor-wide damage multiplier outside an authenticated event");
            resetMob(zombie, origin.add(0.0, 0.0, 8.0));
            aim(p, zombie);
            cast(p, 1);
            advance(server, clock, 14, p);
            // The sealed cast should deal 1.20 times the plain figure checked later: 11.16 × 1.20
            // = 13.392, with 0.02 tolerance.
            check(Math.abs((500F - zombie.getHealth()) - 13.392) < 0.02, "one actual solar damage event gains exactly twenty percent after rank growth");
            check(!NotarialRuntime.sustained(p), "next-cast certificate is consumed once");
            // With the revision-6 seal consumed, the legacy magnitude hook must return 10.0
            // unchanged rather than add its own boost.
            check(SunNotaryPowers.modifyMagnitude(p, "revamp_sol_fulgor", 10.0, "actual_damage") == 10.0,
                    "legacy 25 percent authorization cannot stack with revision 6");
            resetMob(zombie, origin.add(0.0, 0.0, 8.0));
            CharacterState refreshed = PlayerService.state(p);
            // Puts the solar attack on cooldown from now and lets 200 ticks pass before the
            // unsealed recast measured next.
            refreshed.extendCooldown("revamp_sol_fulgor", clock.getGameTime());
            PlayerService.save(p, refreshed);
            advance(server, clock, 200, p);
            aim(p, zombie);
            cast(p, 1);
            advance(server, clock, 14, p);
            check(Math.abs((500F - zombie.getHealth()) - 11.16) < 0.02, "following unstamped solar event keeps original damage");

            // An unspent seal expires.
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            confirm(p, "self:revamp_sol_fulgor", "EFFICACY");
            // 8 ticks complete and pay the drawing; 120 more ticks (6 s) pass with the seal
            // unused, after which it must be gone.
            advance(server, clock, 8, p);
            advance(server, clock, 120, p);
            check(!NotarialRuntime.sustained(p), "unspent stamp expires after six seconds");

            // G discards a paid seal without refund; interruptions before payment charge nothing.
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            confirm(p, "self:revamp_sol_fulgor", "EFFICACY");
            advance(server, clock, 8, p);
            double paid = PlayerService.state(p).spirituality();
            // The notary's secondary action (G) drops the paid seal; spirituality stays at the
            // paid level, with no refund.
            RevampRuntime.secondary(p, "revamp_sol_autenticar");
            check(!NotarialRuntime.sustained(p) && PlayerService.state(p).spirituality() == paid, "G discards a paid stamp without refund");
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            confirm(p, "self:revamp_sol_fulgor", "EFFICACY");
            // Taking generic damage after confirming cancels the drawing before its 8th tick, so
            // nothing is charged.
            p.hurtServer(level, level.damageSources().generic(), 1F);
            advance(server, clock, 8, p);
            check(!NotarialRuntime.busy(p) && PlayerService.state(p).spirituality() == initial, "environmental damage interrupts unpaid drawing");
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            confirm(p, "self:revamp_sol_fulgor", "EFFICACY");
            // Denying use permission during the drawing must stop the charge when the drawing
            // finishes.
            WorldService.setUsePermission((who, pos) -> false);
            advance(server, clock, 8, p);
            check(PlayerService.state(p).spirituality() == initial && !NotarialRuntime.busy(p), "revoked permission prevents charge");
            WorldService.setUsePermission((who, pos) -> true);
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            confirm(p, "self:revamp_sol_fulgor", "EFFICACY");
            CharacterState poor = PlayerService.state(p);
            // The second call spends whatever is above 10, so exactly 10 SP remain before the 17.5
            // cost falls due, whatever the first call did.
            poor.spendSpirituality(200.0);
            poor.spendSpirituality(poor.spirituality() - 10.0);
            PlayerService.save(p, poor);
            advance(server, clock, 8, p);
            // The drawing still seals: spirituality ends at 0 and sanity must end at 90.625, a
            // 9.375 drop.
            check(PlayerService.state(p).spirituality() == 0.0
                            && NotarialRuntime.sustained(p)
                            && Math.abs(OccultService.state(p).sanity - 90.625) < 1.0E-3,
                    "late shortfall seals with ten real SP and exactly 9.375 sanity");

            // Native magnitude, exact effect extension, event isolation and non-leakage.
            ready(caster, "paragon", 9, "paragon_9_aprendizado_aplicado", origin.add(3.0, 0.0, 0.0));
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(caster, 0);
            advance(server, clock, 30, caster, p);
            check(caster.hasEffect(MobEffects.HASTE), "real Paragon cast produced native haste");
            cast(p, 0);
            JsonObject effect = observed(p, "paragon_9_aprendizado_aplicado", "EFFECT");
            check(effect != null, "observed allied effect is offered with event identity");
            String effectRow = effect.get("key").getAsString();
            // An effect row offers only the duration mode, with an extension of 50 ticks, a
            // quarter of a 200-tick effect.
            check(!effect.get("efficacy").getAsBoolean() && effect.get("duration").getAsBoolean()
                            && effect.get("extraTicks").getAsInt() == 50,
                    "effect preview offers duration only with exact extension");
            int before = caster.getEffect(MobEffects.HASTE).getDuration();
            String seal = select(p, effectRow, "DURATION");
            PlayerService.action(p, new LotmNetwork.Action("notary", seal, 1));
            advance(server, clock, 8, p, caster);
            check(caster.getEffect(MobEffects.HASTE).getDuration() == before + 50
                            && caster.getEffect(MobEffects.HASTE).getAmplifier() == 0,
                    "native effect gains exactly quarter original duration without amplifier change");
            double once = PlayerService.state(p).spirituality();
            // Replaying the already used token must not charge again.
            PlayerService.action(p, new LotmNetwork.Action("notary", seal, 1));
            check(PlayerService.state(p).spirituality() == once, "replayed confirmation cannot charge or extend again");
            ready(q, "sun", 6, "revamp_sol_autenticar", origin.add(-1.0, 0.0, 0.0));
            cast(q, 0);
            double otherSp = PlayerService.state(q).spirituality();
            // The second notary builds a token with its own nonce but the first notary's event
            // row; neither select nor confirm may extend the effect again or charge it.
            String forged = arg(q, effectRow, "DURATION");
            PlayerService.action(q, new LotmNetwork.Action("notary", forged, 0));
            PlayerService.action(q, new LotmNetwork.Action("notary", forged, 1));
            advance(server, clock, 8, q);
            check(caster.getEffect(MobEffects.HASTE).getDuration() == before + 50 && PlayerService.state(q).spirituality() == otherSp,
                    "a second notary cannot stack on the same finite effect");
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            // A random event id that was never observed must neither start a drawing nor cost
            // anything.
            String invented = arg(p, "event:" + UUID.randomUUID(), "EFFICACY");
            PlayerService.action(p, new LotmNetwork.Action("notary", invented, 0));
            PlayerService.action(p, new LotmNetwork.Action("notary", invented, 1));
            check(!NotarialRuntime.busy(p) && PlayerService.state(p).spirituality() == initial, "forged event does not create arbitrary damage or charge");
            check(NotarialContracts.get("demoness_7_geada_glacial") == null
                            && NotarialContracts.get("revamp_demonia_geada") == null,
                    "migrated multi-mode frost cannot inherit an incompatible generic projectile certificate");
            // Picks a projectile contract by fixed criteria (no condition, 8 to 16 channel ticks,
            // range at least 12, no materials) and takes the first id alphabetically, so the
            // choice is the same each run. orElseThrow aborts the run if none qualifies.
            String projectile = NotarialContracts.all().values().stream()
                    .filter(c -> c.adapter() == NotarialContracts.Adapter.PROJECTILE)
                    .map(NotarialContracts.Contract::ability)
                    .filter(id -> {
                        PowerDefinitions.Definition d = PowerDefinitions.get(id);
                        return d != null
                                && d.mechanic() == PowerDefinitions.Mechanic.PROJECTILE
                                && d.condition().equals("none")
                                && d.channelTicks() >= 8
                                && d.channelTicks() <= 16
                                && d.range() >= 12.0
                                && d.materials().isEmpty();
                    })
                    .sorted()
                    .findFirst()
                    .orElseThrow();
            Catalog.Sequence projectileSequence = Catalog.INSTANCE.sequence(
                    Catalog.INSTANCE.ability(projectile).sequenceId());
            check(NotarialContracts.get(projectile) != null,
                    "explicit unchanged generic projectile adapter present");
            // The caster is set to that ability's own pathway and sequence level so the bind is
            // allowed.
            ready(caster, projectileSequence.pathwayId(), projectileSequence.level(),
                    projectile, origin.add(3.0, 0.0, 0.0));
            resetMob(zombie, origin.add(3.0, 0.0, 12.0));
            aim(caster, zombie);
            cast(caster, 0);
            advance(server, clock, 35, caster);
            // Damage from one unsealed cast after 35 ticks becomes the reference for the sealed
            // run.
            double baselineProjectile = 500F - zombie.getHealth();
            check(baselineProjectile > 0.0, "unstamped native projectile establishes actual damage reference");

            ready(caster, projectileSequence.pathwayId(), projectileSequence.level(),
                    projectile, origin.add(3.0, 0.0, 0.0));
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            resetMob(zombie, origin.add(3.0, 0.0, 12.0));
            aim(caster, zombie);
            cast(caster, 0);
            cast(p, 0);
            // The notary confirms on the caster's PREPARING row while the projectile is still
            // channelling, and the hit must be 1.20 times the reference.
            JsonObject prep = observed(p, projectile, "PREPARING");
            check(prep != null, "actual allied preparation offers a single observable event");
            confirm(p, prep.get("key").getAsString(), "EFFICACY");
            advance(server, clock, 35, p, caster);
            check(Math.abs((500F - zombie.getHealth()) - baselineProjectile * 1.20) < 0.02,
                    "stamped native projectile delivers exactly twenty percent more than its actual reference");
            // After the hit, no event may remain attached to the caster for this ability, so later
            // hits get no boost.
            check(NotarialRuntime.currentEvent(caster, projectile) == null,
                    "event scope cannot leak into later hits");

            ready(caster, "paragon", 9, "paragon_9_aprendizado_aplicado", origin.add(3.0, 0.0, 0.0));
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(caster, 0);
            advance(server, clock, 30, p, caster);
            cast(p, 0);
            effect = observed(p, "paragon_9_aprendizado_aplicado", "EFFECT");
            check(effect != null, "new real effect gets a new identity");
            String stale = select(p, effect.get("key").getAsString(), "DURATION");
            // Removing the haste between select and confirm makes the quote stale; nothing may be
            // charged or held afterwards.
            caster.removeEffect(MobEffects.HASTE);
            PlayerService.action(p, new LotmNetwork.Action("notary", stale, 1));
            advance(server, clock, 8, p, caster);
            check(PlayerService.state(p).spirituality() == initial && !NotarialRuntime.sustained(p),
                    "dispelled effect cannot be notarized or charged from stale quote");

            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(p, 0);
            confirm(p, "self:revamp_sol_fulgor", "EFFICACY");
            advance(server, clock, 8, p);
            // Fires the logout event directly; the paid, pending seal must be dropped.
            NotarialRuntime.logout(new PlayerEvent.PlayerLoggedOutEvent(p));
            check(!NotarialRuntime.sustained(p), "logout drops paid pending certificate without duplicating it");

            // Target permission is rechecked at processing time; a merged replacement keeps no older quote.
            ready(caster, "paragon", 9, "paragon_9_aprendizado_aplicado", origin.add(3.0, 0.0, 0.0));
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(caster, 0);
            advance(server, clock, 30, p, caster);
            cast(p, 0);
            effect = observed(p, "paragon_9_aprendizado_aplicado", "EFFECT");
            check(effect != null, "fresh effect exists for destination permission test");
            confirm(p, effect.get("key").getAsString(), "DURATION");
            // Denies only the notary, and only for blocks at base x + 2 or more. The notary stands
            // at base x + 0.5 and is allowed; the caster at base x + 3.5 is denied, so the
            // extension must fail when checked at processing time.
            WorldService.setUsePermission((who, pos) -> who != p || pos.getX() < base.getX() + 2);
            advance(server, clock, 8, p, caster);
            check(PlayerService.state(p).spirituality() == initial && caster.getEffect(MobEffects.HASTE).getDuration() == 200,
                    "effect target permission is rechecked before extension and cost");
            WorldService.setUsePermission((who, pos) -> true);
            ready(caster, "paragon", 9, "paragon_9_aprendizado_aplicado", origin.add(3.0, 0.0, 0.0));
            ready(p, "sun", 6, "revamp_sol_autenticar", origin);
            cast(caster, 0);
            advance(server, clock, 30, p, caster);
            cast(p, 0);
            effect = observed(p, "paragon_9_aprendizado_aplicado", "EFFECT");
            check(effect != null, "fresh source exists for native merge identity test");
            String mergeQuote = select(p, effect.get("key").getAsString(), "DURATION");
            // Adding a longer 220-tick haste replaces the quoted 200-tick one, so confirming the
            // old quote must neither extend it nor charge.
            caster.addEffect(new MobEffectInstance(MobEffects.HASTE, 220, 0));
            PlayerService.action(p, new LotmNetwork.Action("notary", mergeQuote, 1));
            advance(server, clock, 8, p, caster);
            check(PlayerService.state(p).spirituality() == initial
                            && caster.getEffect(MobEffects.HASTE).getDuration() == 220,
                    "a merged replacement cannot inherit an older event certificate or quote");

            // Written only when every check has passed; the path is relative to the working
            // directory.
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("modulesExercised", 1);
            report.addProperty("registeredAdapters", NotarialContracts.all().size());
            report.addProperty("nativeEffectExtension", true);
            report.addProperty("nativeProjectileAndDamage", true);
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
            WorldService.setUsePermission((who, pos) -> true);
            for (Probe actor : List.of(p, q, caster)) {
                RevampRuntime.clear(actor);
                ExpansionPowers.clear(actor.getUUID());
                SunPowers.clear(actor.getUUID());
                level.removePlayerImmediately(actor, Entity.RemovalReason.DISCARDED);
            }
            if (zombie != null) zombie.discard();
            board.removePlayerTeam(team);
            // Puts back every saved block with the same flag used to clear it, then rewinds game
            // time to the value saved at the start.
            for (var e : saved.entrySet()) level.setBlock(e.getKey(), e.getValue(), 2);
            clock.setGameTime(original);
        }
    }

    private NotarizeSmoke() {}
}
