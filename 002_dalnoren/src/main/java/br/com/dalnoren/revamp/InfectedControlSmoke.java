/*
 * Server-side smoke test that runs the infection-and-control feature end to end on one SeaFixture
 * and records each outcome through its checks. In order, it covers rejected casts, the timed
 * infection, archive persistence, despawn refusal, and controlling a native mob together with its
 * own powers. It then covers the ways a session ends: clear, lost permission, logout and death.
 * After that it controls a player host and checks the archive's capacity rules on a separate file.
 * The steps share player, host, clock and archive state, so their order matters. At the end it
 * writes a JSON report and returns the check count.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;
import br.com.dalnoren.world.beyonder.WildBeyonders;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class InfectedControlSmoke {
    /**
     * Gives the test player fool sequence 5 and binds revamp_fool_fios before any cast.
     */
    private static void ready(SeaFixture f) { f.ready(5, ""); PlayerService.save(f.p,
            CharacterState.adminSequence("fool", 5)); f.bind("revamp_fool_fios"); }
    /**
     * Spawns a sun-pathway wild Beyonder four blocks along z at half health. A host at full health
     * is rejected later in the test.
     */
    private static WildBeyonderEntity host(SeaFixture f, int rank) {
        var m = WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
        f.ck(m != null, "native Beyonder factory"); m.configure("sun", rank, 0, false);
        m.snapTo(f.at.add(0, 0, 4)); m.setOnGround(true); m.setNoAi(false);
        m.setHealth(m.getMaxHealth() * 0.5F); f.l.addFreshEntity(m);
        f.actors.add(m); f.area.ensureVisible(); return m;
    }
    /**
     * Turns the player away and waits 60 ticks, three seconds at 20 ticks per second, to show that
     * the bond completes without a held aim.
     */
    private static void infect(SeaFixture f, LivingEntity host) {
        f.aim(host.getEyePosition()); f.cast();
        f.ck(InfectedControl.busy(f.p), "one aimed hotbar cast begins infection");
        f.p.setYRot(100.0F); f.ticks(60);
        f.ck(!InfectedControl.busy(f.p), "three second preparation completes without held gaze");
    }
    /**
     * A crouching cast of the same skill, then a select input naming the host's UUID.
     */
    private static void select(SeaFixture f, LivingEntity host) {
        f.p.setShiftKeyDown(true); InfectedControl.cast(f.p, "revamp_fool_fios"); f.p.setShiftKeyDown(false);
        InfectedControl.input(f.p, new InfectedNetwork.Input("select", host.getUUID().toString(),
                0, 0, 0));
    }
    /**
     * Each iteration moves the game clock and the player tick count on by one, sends a move input
     * and runs one runtime tick. Flags 1 is used for walking and 0 for standing still.
     */
    private static void controlTicks(SeaFixture f, int ticks, int flags) {
        for (int i = 0; i < ticks; i++) {
            f.clock.setGameTime(f.clock.getGameTime() + 1); f.p.tickCount++;
            InfectedControl.input(f.p, new InfectedNetwork.Input("move", "", flags, 0, 0));
            RevampRuntime.tick(f.p);
        }
    }
    public static int run(MinecraftServer server) throws Exception {
        try (var f = new SeaFixture(server, 4_832)) {
            // Spirituality baseline, used to show that rejected or interrupted casts cost nothing.
            ready(f); double before = f.sp();
            f.cast(); f.ck(!InfectedControl.busy(f.p), "empty target rejected");
            f.near(before, f.sp(), "empty target costs nothing");
            var m = host(f, 9); m.setHealth(m.getMaxHealth()); f.aim(m.getEyePosition()); f.cast();
            f.ck(!InfectedControl.busy(f.p), "healthy host cannot be infected");
            m.setHealth(m.getMaxHealth() * 0.5F); m.addTag("lotm_service_npc"); f.cast();
            f.ck(!InfectedControl.busy(f.p), "protected service contact excluded");
            m.removeTag("lotm_service_npc");
            // Each dream flag is set alone and removed again, so the flags are tested one at a
            // time.
            for (String flag : List.of("lotm_dream_body", "lotm_dream_avatar")) {
                m.getPersistentData().putBoolean(flag, true); f.cast();
                f.ck(!InfectedControl.busy(f.p), "dream temporary body excluded " + flag);
                m.getPersistentData().remove(flag);
            }
            // After 10 ticks of preparation, a wall placed two blocks ahead must cancel the bond.
            // The wall is removed before the real infection.
            f.aim(m.getEyePosition()); f.cast(); f.ticks(10); f.wall(f.base.offset(0, 0, 2), true); f.ticks(1);
            f.ck(!InfectedControl.busy(f.p), "cover interrupts before commitment");
            f.near(f.sp(), before, "interrupted bond does not charge");
            f.wall(f.base.offset(0, 0, 2), false); infect(f, m);
            var archive = InfectedArchive.get(server); var receipt = archive.find(m.getUUID());
            f.ck(receipt != null && !receipt.dead() && receipt.owner().equals(f.p.getUUID()), "durable original UUID claim");
            f.near(f.sp(), before - RevampModules.get("revamp_fool_fios").cost(), "exact infection fee");
            // A second instance reads the file on its own, so an equal receipt proves the claim
            // was committed.
            var disk = new InfectedArchive(server.getWorldPath(LevelResource.ROOT)
                    .resolve("lotm/infections.json"));
            f.ck(disk.find(m.getUUID()).equals(receipt), "claim survives fresh archive read");

            var despawn = new MobDespawnEvent(m, f.l);
            NeoForge.EVENT_BUS.post(despawn);
            f.ck(despawn.getResult() == MobDespawnEvent.Result.DENY,
                    "persistent infection refuses natural and peaceful despawn");

            // Identity, health, equipment and spirituality are captured before selection, to prove
            // control reuses the same entity.
            var identity = m.getUUID(); float hp = m.getHealth(); float max = m.getMaxHealth();
            m.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            var item = m.getMainHandItem(); double sp = WildBeyonderPowers.spirituality(m); select(f, m);
            f.ck(InfectedControl.controlling(f.p) && InfectedControl.controller(m) == f.p,
                    "roster selection controls original actor");
            f.ck(f.l.getEntity(identity) == m && m.getMainHandItem() == item, "entity and equipment not replaced");
            f.near(m.getHealth(), hp, "host health unchanged");
            f.near(m.getMaxHealth(), max, "host original maximum retained");
            f.near(WildBeyonderPowers.spirituality(m), sp, "host original spirituality retained");
            f.ck(!InfectedControl.hostSkills(m).isEmpty()
                    && InfectedControl.hostSkills(m).equals(WildBeyonderPowers.spells("sun", 9).stream()
                    .map(WildBeyonderSpellbook.Spell::id).distinct().toList()), "host owns original NPC repertoire");
            // 20 control ticks make one second, so the owner should be charged exactly 1.
            double owner = f.sp(); var location = m.position();
            controlTicks(f, 20, 1);
            f.ck(m.position().distanceToSqr(location) > 0.1, "WASD input moves real host through native movement");
            f.near(f.p.position().distanceToSqr(f.at), 0, "owner body remains in world at original position");
            f.near(f.sp(), owner - 1, "maintenance charges original owner once per second");

            // Takes the first self-targeted, unconditional spell that costs something. orElseThrow
            // fails the run if sun rank 9 has none.
            var ability = WildBeyonderPowers.spells("sun", 9).stream()
                    .filter(s -> s.self() && s.condition().equals("none") && s.cost() > 0).findFirst().orElseThrow();
            long now = f.l.getGameTime(); sp = WildBeyonderPowers.spirituality(m);
            f.ck(WildBeyonderPowers.controlledCast(m, f.p, ability.id(), null),
                    "selected native host power begins");
            f.near(WildBeyonderPowers.spirituality(m), sp - ability.cost(), "host power spends host budget");
            f.ck(!WildBeyonderPowers.controlledCast(m, f.p, ability.id(), null),
                    "duplicate cast denied by native windup/cooldown");
            controlTicks(f, ability.windup() + 1, 0);
            f.ck(m.getPersistentData().getStringOr("lotm_wild_power_last_spell", "").equals(ability.id()),
                    "host power resolves through original executor");
            f.ck(m.getPersistentData().getLongOr("lotm_wild_power_cd_" + ability.id(), 0L)
                    >= now + ability.cooldown(), "original host cooldown retained");

            InfectedControl.clear(f.p);
            f.ck(!m.isNoAi() && !m.getPersistentData().contains("lotm_infected_controller"),
                    "exit restores original AI and removes lease");
            f.ck(archive.find(identity) != null && !archive.find(identity).dead(), "ordinary return keeps infection");
            // Makes the host look like a natural spawn from one day (24,000 ticks) ago and moves
            // the player 100 blocks away, then runs the wild tick.
            m.getPersistentData().putBoolean("lotm_wild_natural", true);
            m.getPersistentData().putLong("lotm_wild_spawn", f.clock.getGameTime() - 24_000L);
            m.setTarget(null); f.p.snapTo(f.at.add(100, 0, 0));
            // Lands the clock 20 ticks past the next multiple of 40. For example, 1,000 becomes
            // (25 + 1) × 40 + 20 = 1,060.
            f.clock.setGameTime((f.clock.getGameTime() / 40L + 1L) * 40L + 20L);
            WildBeyonders.tick(new LevelTickEvent.Post(() -> true, f.l));
            f.ck(!m.isRemoved(), "custom wild encounter expiry also preserves a distant infected body");
            // The 6-tick waits before each re-select separate one session from the next.
            f.p.snapTo(f.at); f.ticks(6); m.snapTo(f.at.add(0, 0, 4)); select(f, m);
            f.ck(InfectedControl.controlling(f.p), "saved host can be controlled again");
            // Denies all use permission for one tick, then restores it.
            WorldService.setUsePermission((p, b) -> false); f.ticks(1);
            f.ck(!InfectedControl.controlling(f.p), "lost area permission ends session");
            WorldService.setUsePermission((p, b) -> true); f.ticks(6); select(f, m);
            f.ck(InfectedControl.controlling(f.p), "permission restored session starts");
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(f.p));
            f.ck(!InfectedControl.controlling(f.p) && !m.isNoAi(), "logout restores actual host");
            f.ck(!archive.find(identity).dead(), "logout does not delete infection");
            f.ticks(6); select(f, m); f.ck(InfectedControl.controlling(f.p), "host reselected before death");
            // Resets both damage cooldowns so the 10,000-point hit lands at once.
            m.setInvulnerableTime(0); m.damageCooldownTime = 0;
            m.hurtServer(f.l, f.l.damageSources().generic(), 10_000);
            f.ck(!InfectedControl.controlling(f.p) && archive.find(identity).dead(),
                    "actual host death removes control and persists tombstone");
            // This is refused because of the tombstone rule for non-player bodies in
            // InfectedArchive.claim.
            f.ck(archive.claim(identity, f.p.getUUID(), "stale", "sun", 9,
                    f.l.dimension().identifier().toString(), "revamp_fool_fios", false,
                    f.clock.getGameTime(), 3) == null,
                    "old saved mob cannot resurrect dead infection");

            var q = new SeaFixture.Probe(f.l, "InfectedPlayer");
            q.snapTo(f.at.add(0, 0, 4)); q.setOnGround(true); f.l.addNewPlayer(q); f.actors.add(q); f.area.ensureVisible();
            PlayerService.save(q, CharacterState.adminSequence("sun", 9)); OccultService.save(q, new OccultState());
            q.setHealth(q.getMaxHealth() * 0.5F); q.getInventory().setItem(6, new ItemStack(Items.DIAMOND, 3));
            // The host allows PvP but the caster does not, so the cast must fail. The 100-tick
            // wait after turning PvP on comes before a fresh infection.
            q.pvp = true; f.p.pvp = false; f.aim(q.getEyePosition()); f.cast();
            f.ck(!InfectedControl.busy(f.p), "player without mutual harm permission rejected");
            f.p.pvp = true; f.ticks(100); infect(f, q);
            // Bindings are snapshotted here to prove the borrowed skill leaves them untouched.
            var bindings = PlayerService.state(q).bindings(); f.sp();
            double hostSp = PlayerService.state(q).spirituality(); select(f, q);
            f.ck(InfectedControl.controller(q) == f.p, "eligible player is actual controlled body");
            InfectedControl.input(f.p, new InfectedNetwork.Input("skill", "revamp_sol_hino", 0, 0, 0));
            // Ticks both the controller and the host for the skill's windup plus two ticks, so the
            // host-side cast can resolve.
            for (int i = 0; i < RevampModules.get("revamp_sol_hino").windup() + 2; i++) {
                controlTicks(f, 1, 0); q.tickCount++; RevampRuntime.tick(q);
            }
            f.ck(PlayerService.state(q).spirituality() < hostSp,
                    "borrowed player skill spends host original spirituality");
            f.ck(PlayerService.state(q).bindings().equals(bindings),
                    "using host skill never rewrites host bindings");
            f.ck(q.getInventory().countItem(Items.DIAMOND) == 3, "player host original inventory retained");
            f.ck(PlayerService.state(q).currentSequence().pathwayId().equals("sun")
                    && PlayerService.state(f.p).currentSequence().pathwayId().equals("fool"),
                    "two character progressions remain distinct");
            // The host crouches through 41 control ticks to resist, which should end control and
            // set a future readyAt.
            q.setShiftKeyDown(true); controlTicks(f, 41, 0); q.setShiftKeyDown(false);
            f.ck(!InfectedControl.controlling(f.p) && archive.find(q.getUUID()).readyAt() > f.clock.getGameTime(),
                    "player crouch resistance ends control and sets recovery");
            f.ticks(6); select(f, q);
            f.ck(!InfectedControl.controlling(f.p), "player recovery prevents immediate recapture");
            // 1,201 ticks later the recovery has passed and the same receipt can be controlled
            // again.
            f.ticks(1_201); select(f, q);
            f.ck(InfectedControl.controlling(f.p), "persistent infection survives player recovery");
            // 600 ticks is thirty seconds, the hard limit for a player host.
            controlTicks(f, 600, 0); f.ck(!InfectedControl.controlling(f.p), "player control hard maximum thirty seconds");

            // A fresh file with a random name keeps these capacity checks apart from the world
            // archive.
            var path = server.getWorldPath(LevelResource.ROOT)
                    .resolve("lotm/test-infections-" + UUID.randomUUID() + ".json");
            var store = new InfectedArchive(path); UUID who = UUID.randomUUID(); var first = UUID.randomUUID();
            f.ck(store.claim(first, who, "A", "fool", 6, "minecraft:overworld",
                    "revamp_fool_persona", false, 1, 1) != null, "persona capacity allows first host");
            f.ck(store.claim(UUID.randomUUID(), who, "B", "sun", 9, "minecraft:overworld",
                    "revamp_fool_persona", false, 2, 1) == null, "persona capacity one enforced");
            f.ck(store.claim(first, UUID.randomUUID(), "A", "fool", 6, "minecraft:overworld",
                    "revamp_fool_fios", false, 3, 3) == null, "second owner cannot steal same body");
            // Together with the first body, these two claims give the owner three living bonds, so
            // the next claim must fail.
            for (int i = 0; i < 2; i++) {
                f.ck(store.claim(UUID.randomUUID(), who, "T", "sun", 9,
                        "minecraft:overworld", "revamp_fool_fios", false, 4 + i, 3) != null,
                        "threads extends persistent capacity");
            }
            f.ck(store.claim(UUID.randomUUID(), who, "full", "sun", 9,
                    "minecraft:overworld", "revamp_fool_fios", false, 8, 3) == null, "capacity cannot exceed three");
            // release with dead=false and readyAt 0 makes the bond inactive without a tombstone.
            // Body first can then be reclaimed, and the owner is back to two living bonds.
            var old = store.find(first); store.release(old, false, 0);
            f.ck(store.claim(first, who, "A", "fool", 6, "minecraft:overworld",
                    "revamp_fool_persona", false, 10, 3) != null, "explicit release permits new living bond");
            // The stored receipt is now the new claim, so the old receipt no longer matches and
            // release throws infection_stale.
            boolean stale = false; try { store.release(old, false, 0); } catch (IOException expected) { stale = true; }
            f.ck(stale, "stale receipt rejected");

            // The report's flags are fixed values. Connected-player control and client visuals are
            // reported false.
            var report = new JsonObject(); report.addProperty("status", "PASS");
            report.addProperty("checks", f.checks); report.addProperty("originalBodyAndBudget", true);
            report.addProperty("persistentIdentityAndDeath", true); report.addProperty("nativeMobPowers", true);
            report.addProperty("connectedPlayerControl", false);
            report.addProperty("clientVisuals", false);
            var out = Path.of("build-reports/0750/infected-control-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return f.checks;
        }
    }
    private InfectedControlSmoke() {}
}
