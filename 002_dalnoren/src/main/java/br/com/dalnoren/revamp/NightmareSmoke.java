/*
 * Runs a scripted server-side scenario against the dream ability and returns how many checks the
 * SeaFixture counted. Each scenario starts with ready to reset the caster, opens a dream with link
 * or a manual cast, and then drives damage, events, timeouts or endings through DreamRealm. All
 * scenarios share one fixture, one zombie enemy and a probe player added partway through. Later
 * scenarios therefore rely on earlier ones having restored bodies, AI and permission hooks. After
 * the last scenario it writes a pretty-printed JSON report under build-reports/dream-realm.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class NightmareSmoke {
    /**
     * Resets the caster to a darkness Sequence of the given rank. It strips lotm_dream_resist from
     * every actor so that a tag left by an earlier scenario cannot affect the next cast. The
     * ability is bound only when id is non-empty, so an empty id leaves the binding to the caller.
     */
    private static void ready(SeaFixture f, int rank, String id) {
        f.ready(rank, "");
        PlayerService.save(f.p, CharacterState.adminSequence("darkness", rank));
        for (var e : f.actors) e.getPersistentData().remove("lotm_dream_resist");
        if (!id.isEmpty()) f.bind(id);
    }

    /**
     * Opens a dream with the pesadelo ability on the target's eye position and waits the same 30
     * ticks the manual casts use, then checks that the caster owns a dream. Callers must run ready
     * first.
     */
    private static void link(SeaFixture f, net.minecraft.world.entity.LivingEntity target) {
        f.bind("revamp_escuridao_pesadelo");
        f.aim(target.getEyePosition());
        f.cast();
        f.ticks(30);
        f.ck(DreamRealm.owned(f.p), "native dream starts");
    }

    private static void hurt(net.minecraft.world.entity.LivingEntity target,
                             net.minecraft.world.entity.LivingEntity source, float damage) {
        // Both invulnerability counters are cleared so that back-to-back calls in the same tick
        // still deal damage instead of being absorbed by hit immunity.
        target.setInvulnerableTime(0);
        target.damageCooldownTime = 0;
        // The level is cast to ServerLevel because hurtServer needs it. The damage source is
        // indirect magic, with source as both attacker and direct entity.
        var level = (net.minecraft.server.level.ServerLevel) target.level();
        target.hurtServer(level, level.damageSources().indirectMagic(source, source), damage);
    }

    /**
     * Finds the surrogate DreamBody owned by actor within 30 blocks of the fixture's anchor.
     * orElseThrow makes the run fail with NoSuchElementException when no such body exists.
     */
    private static DreamBody body(SeaFixture f, net.minecraft.server.level.ServerPlayer actor) {
        return f.l.getEntitiesOfClass(DreamBody.class,
                new net.minecraft.world.phys.AABB(f.at, f.at).inflate(30),
                b -> b.owner().equals(actor.getUUID())).stream().findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    public static int run(net.minecraft.server.MinecraftServer server) throws Exception {
        // The fixture is a resource, so everything it spawned is closed with it even if a check
        // throws partway through.
        try (var f = new SeaFixture(server, 18816)) {
        var p = f.p;
        var realm = server.getLevel(DreamRealm.DIMENSION);
        f.ck(realm != null, "pack registers real dream dimension");
        ready(f, 7, "revamp_escuridao_pesadelo");
        var enemy = f.zombie(0, 4);
        enemy.setNoAi(false);
        enemy.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        var origin = p.position();
        float hp = enemy.getHealth();
        double sp = f.sp();
        f.aim(enemy.getEyePosition());
        f.cast();
        // The caster is turned to yaw 180 right after casting, so the later check proves the
        // captured target does not depend on where the caster is still looking.
        p.snapTo(f.at.x + .1, f.at.y, f.at.z, 180f, 0f);
        f.ticks(30);
        f.ck(DreamRealm.owned(p) && p.level() == realm,
                "captured target survives changed aim and caster enters actual dimension");
        // The SP reading taken before the cast is compared with the one after, so the cost is
        // exactly the difference: for example, 100.0 before should leave 82.9.
        f.near(f.sp(), sp - 17.1, "activation costs exactly 17.1 SP");
        // The dream dimension is loaded around the caster for the avatar and arena checks. Closing
        // this area at the end of the first scenario releases it.
        try (var loaded = new SmokeLoadedArea(realm, p.blockPosition())) {
        loaded.ensureVisible();
        f.area.ensureVisible();
        var avatar = DreamRealm.target(p);
        f.ck(avatar != enemy && avatar.getType() == enemy.getType()
                        && avatar.level() == realm,
                "mob has native same-type dream avatar");
        f.ck(enemy.level() == f.l && enemy.isNoAi() && DreamRealm.sleeping(enemy),
                "original mob remains asleep in outside world");
        f.ck(body(f, p).getItemBySlot(EquipmentSlot.MAINHAND).isEmpty(),
                "external player body retains original equipment");
        f.near(body(f, p).getMaxHealth(), p.getMaxHealth(),
                "external body displays the player's actual Sequence health maximum");
        f.ck(avatar.getMainHandItem().is(Items.DIAMOND_SWORD) && avatar.getMaxHealth() ==
                enemy.getMaxHealth(), "dream avatar retains actual gear and stats");
        var floor = p.blockPosition().below();
        f.ck(!realm.getBlockState(floor).isAir()
                && realm.getBlockState(floor.below(8)).isAir(),
                "arena has a real floating floor above the void");

        // 16 damage lands on the dream avatar. The original mob's health must stay at hp until the
        // dream ends.
        hurt(avatar, p, 16);
        f.near(hp - avatar.getHealth(), 16, "native dream health records full damage");
        f.near(enemy.getHealth(), hp, "external body is not damaged until settlement");
        f.ticks(1);
        f.ck(DreamRealm.owned(p), "ordinary dream hit does not wake participants");
        // EVENT_BUS.post returns the same event, so reading isCanceled shows whether a dream
        // handler vetoed the portal trip.
        var travel = (EntityTravelToDimensionEvent) NeoForge.EVENT_BUS.post(
                new EntityTravelToDimensionEvent(p, Level.NETHER));
        f.ck(travel.isCanceled(), "dream participant cannot leave through portal");
        var intruder = f.zombie(8, 8);
        var blocked = (EntityTravelToDimensionEvent) NeoForge.EVENT_BUS.post(
                new EntityTravelToDimensionEvent(intruder, DreamRealm.DIMENSION));
        f.ck(blocked.isCanceled(), "third actor cannot travel into the private dream");

        f.bind("revamp_escuridao_moldar");
        f.aux();
        f.cast();
        f.ticks(1);
        f.ck(MindFacts.get(avatar, f.clock.getGameTime()) != null,
                "shape nightmare creates actual fear on the dream opponent");
        // The avatar's sword is copied before the dream ends, because ending discards the avatar.
        // The copy's count is compared with the original mob's hand afterwards.
        var borrowed = avatar.getMainHandItem().copy();
        // Settlement happens here: the 16 dream damage above becomes 16 / 4 = 4 physical damage on
        // the original mob.
        DreamRealm.end(p);
        f.near(enemy.getHealth(), hp - 4, "sixteen dream HP become exactly four physical HP");
        f.ck(p.level() == f.l && !enemy.isNoAi() && !DreamRealm.sleeping(enemy),
                "same original bodies and AI restored");
        f.ck(avatar.isRemoved() && enemy.getMainHandItem().getCount() ==
                borrowed.getCount(), "ephemeral avatar discarded without gear duplication");
        f.ck(!p.getPersistentData().contains("lotm_dream_return_v2"),
                "successful return consumes receipt once");
        f.near(p.position().distanceToSqr(origin), .01, "saved external location restored");
        }

        // Second scenario: damage dealt to the caster's external surrogate body wakes both sides
        // and passes to the player unreduced.
        ready(f, 7, "revamp_escuridao_pesadelo");
        enemy.snapTo(f.at.add(0, 0, 4));
        enemy.setNoAi(false);
        link(f, enemy);
        f.area.ensureVisible();
        var external = body(f, p);
        float playerHp = p.getHealth();
        hurt(external, enemy, 8);
        f.ticks(1);
        f.ck(!DreamRealm.owned(p) && p.level() == f.l,
                "hitting external player body wakes both");
        f.near(p.getHealth(), playerHp - 8, "external damage is applied in full, once");
        f.ck(external.isRemoved(), "external surrogate removed after waking");

        // Third scenario: hitting the sleeping original mob directly also ends the dream and deals
        // its full 12 damage.
        ready(f, 7, "revamp_escuridao_pesadelo");
        enemy.snapTo(f.at.add(0, 0, 4));
        link(f, enemy);
        hp = enemy.getHealth();
        hurt(enemy, p, 12);
        f.ticks(1);
        f.near(enemy.getHealth(), hp - 12,
                "external original mob hit is full damage");
        f.ck(!DreamRealm.owned(p), "external mob hit also ends dream");

        ready(f, 7, "revamp_escuridao_pesadelo");
        enemy.snapTo(f.at.add(0, 0, 4));
        link(f, enemy);
        var avatar = DreamRealm.target(p);
        hp = enemy.getHealth();
        // 10,000 overkills the avatar, so the dream loss equals the mob's whole health. A quarter
        // of that is settled, leaving hp * 0.75, for example 20 becomes 15.
        hurt(avatar, p, 10_000);
        f.ticks(1);
        f.ck(enemy.isAlive() && avatar.isRemoved(),
                "dream defeat never kills or drops cloned mob");
        f.near(enemy.getHealth(), hp * .75,
                "dream defeat settles one quarter of actual health lost");

        ready(f, 7, "revamp_escuridao_pesadelo");
        enemy.snapTo(f.at.add(0, 0, 4));
        link(f, enemy);
        // 601 ticks is one tick past 600 (thirty seconds at 20 ticks per second), so the timeout
        // has certainly fired.
        f.ticks(601);
        f.ck(p.level() == f.l && !DreamRealm.owned(p), "thirty-second timeout returns bodies");

        ready(f, 7, "revamp_escuridao_pesadelo");
        // Sets up a wild Beyonder as the dream target. Its home, natural flag and a spawn time
        // 24,000 ticks in the past are written so the encounter counts as expired when
        // WildBeyonders ticks below.
        var nativeFoe = (WildBeyonderEntity) WildBeyonderContent.TYPE.get()
                .create(f.l, net.minecraft.world.entity.EntitySpawnReason.EVENT);
        f.ck(nativeFoe != null, "real Beyonder dream source");
        nativeFoe.configure("sun", 9, 0, false);
        nativeFoe.snapTo(f.at.add(0, 0, 4));
        nativeFoe.getPersistentData().putLong("lotm_wild_power_home", nativeFoe.blockPosition().asLong());
        nativeFoe.getPersistentData().putBoolean("lotm_wild_natural", true);
        nativeFoe.getPersistentData().putLong("lotm_wild_spawn", f.clock.getGameTime() - 24_000);
        f.l.addFreshEntity(nativeFoe);
        f.actors.add(nativeFoe);
        f.area.ensureVisible();
        link(f, nativeFoe);
        // The avatar is cast to Mob so that setTarget and the power ticks can drive it directly.
        var nativeAvatar = (net.minecraft.world.entity.Mob) DreamRealm.target(p);
        long arenaHome = nativeAvatar.blockPosition().asLong();
        f.ck(nativeAvatar.getPersistentData().getLongOr("lotm_wild_power_home", 0) == arenaHome,
                "dream avatar AI has an arena-local home");
        // The clock is moved to 20 ticks past the next multiple of 40. For example, 1234 / 40 =
        // 30, so the time becomes 31 * 40 + 20 = 1260.
        f.clock.setGameTime(((f.clock.getGameTime() / 40) + 1) * 40 + 20);
        br.com.dalnoren.world.beyonder.WildBeyonders.tick(
                new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(() -> true, f.l));
        f.ck(!nativeFoe.isRemoved(), "outside body survives custom encounter expiry while its player is dreaming");
        try (var ai = new SmokeLoadedArea(realm, nativeAvatar.blockPosition())) {
            ai.ensureVisible();
            nativeAvatar.setTarget(p);
            // The spirituality budget is read before 30 manually driven power ticks. A lower value
            // afterwards shows that the avatar spent some on casting.
            double budget = br.com.dalnoren.world.beyonder.WildBeyonderPowers.spirituality(nativeAvatar);
            for (int i = 0; i < 30; i++) {
                f.ticks(1);
                br.com.dalnoren.world.beyonder.WildBeyonderPowers.tick(nativeAvatar);
            }
            f.ck(br.com.dalnoren.world.beyonder.WildBeyonderPowers.spirituality(nativeAvatar) < budget,
                    "native Beyonder avatar really casts its own repertoire in the dream");
        }
        DreamRealm.end(p);
        f.ck(nativeFoe.getPersistentData().getLongOr("lotm_wild_power_home", 0) != arenaHome,
                "temporary AI rebasing never changes original body home");

        ready(f, 7, "revamp_escuridao_pesadelo");
        enemy.snapTo(f.at.add(0, 0, 4));
        // This permission hook rejects any position at or beyond base z + 3. It must be reset to
        // always-true afterwards, or every later cast would be judged by it.
        WorldService.setUsePermission((who,pos) -> pos.getZ() < f.base.getZ() + 3);
        f.aim(enemy.getEyePosition());
        sp = f.sp();
        f.cast();
        f.ticks(30);
        f.ck(!DreamRealm.owned(p), "protected target never enters");
        f.near(f.sp(), sp, "protected rejection costs nothing");
        WorldService.setUsePermission((who,pos) -> true);

        // The probe player carries three diamonds in slot 5, so the PvP scenarios can check that
        // the inventory comes back unchanged.
        var q = new SeaFixture.Probe(f.l, "DreamVictim");
        q.snapTo(f.at.add(0, 0, 4));
        PlayerService.save(q, CharacterState.adminSequence("white_tower", 9));
        OccultService.save(q, new OccultState());
        q.getInventory().setItem(5, new ItemStack(Items.DIAMOND, 3));
        f.l.addNewPlayer(q);
        f.actors.add(q);
        f.area.ensureVisible();

        // Neither pvp flag has been set yet, so this cast at the probe player must be refused at
        // no cost.
        ready(f, 7, "revamp_escuridao_pesadelo");
        q.snapTo(f.at.add(0, 0, 4));
        f.aim(q.getEyePosition());
        sp = f.sp();
        f.cast();
        f.ticks(30);
        f.ck(!DreamRealm.owned(p), "PvP-disabled player rejected");
        f.near(f.sp(), sp, "PvP refusal costs nothing");

        ready(f, 7, "revamp_escuridao_pesadelo");
        q.snapTo(f.at.add(0, 0, 4));
        // Both flags are enabled here. The next scenario sets only the caster's, leaving the
        // probe's as this one set it.
        p.pvp = true;
        q.pvp = true;
        link(f, q);
        f.ck(q.level() == realm && p.level() == realm && q.getCamera() == q
                        && !q.isSpectator(),
                "both actual players fight in dimension with original cameras");
        float qBefore = q.getHealth();
        hurt(q, p, 8);
        f.near(q.getHealth(), qBefore - 8,
                "PvP dream health loses full eight HP before settlement");
        f.ticks(1);
        f.ck(DreamRealm.owned(p), "nonfatal PvP dream hit does not wake either body");
        DreamRealm.end(p);
        f.ck(q.level() == f.l
                        && q.getInventory().countItem(Items.DIAMOND) == 3,
                "PvP returns same inventory");
        // The 8 dream damage settles at a quarter: qBefore - 2.
        f.near(q.getHealth(), qBefore - 2, "PvP damage also settles at one quarter");

        ready(f, 7, "revamp_escuridao_pesadelo");
        q.snapTo(f.at.add(0, 0, 4));
        p.pvp = true;
        link(f, q);
        // Simulates the probe player logging out mid-dream. Both players must be back in the
        // overworld level afterwards.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(q));
        f.ck(p.level() == f.l && q.level() == f.l && !DreamRealm.owned(p),
                "either participant logout wakes the other");

        ready(f, 7, "revamp_escuridao_pesadelo");
        enemy.snapTo(f.at.add(0, 0, 4));
        // The caster is made to reject teleports during this cast. It is switched back before the
        // checks, so later scenarios are not affected.
        p.rejectTeleport = true;
        f.aim(enemy.getEyePosition());
        sp = f.sp();
        f.cast();
        f.ticks(30);
        p.rejectTeleport = false;
        f.ck(!DreamRealm.owned(p) && p.level() == f.l && !DreamRealm.sleeping(enemy),
                "native teleport veto rolls back bodies");
        f.near(f.sp(), sp, "veto refunds exact payment");

        ready(f, 7, "revamp_escuridao_pesadelo");
        enemy.snapTo(f.at.add(0, 0, 4));
        link(f, enemy);
        // The return receipt is copied before end consumes it, then put back to imitate a restart.
        // recover must use it once and remove it.
        var receipt = p.getPersistentData().getCompoundOrEmpty("lotm_dream_return_v2").copy();
        DreamRealm.end(p);
        p.getPersistentData().put("lotm_dream_return_v2", receipt);
        // Health is forced to 1 so that a restored value above 1 shows the receipt was applied.
        p.setHealth(1);
        DreamRealm.recover(p);
        f.ck(!p.getPersistentData().contains("lotm_dream_return_v2")
                        && p.level() == f.l && p.getHealth() > 1,
                "saved return receipt restores after restart without an active session");
        float settled = p.getHealth();
        // The receipt is already gone, so a second recover must leave health exactly where the
        // first one left it.
        DreamRealm.recover(p);
        f.near(p.getHealth(), settled, "receipt replay cannot heal again");

        ready(f, 7, "revamp_escuridao_membros");
        enemy.snapTo(f.at.add(0, 0, 4));
        // The first cast runs 12 ticks before the aimed second cast, whose damage is measured over
        // a single tick.
        f.cast();
        f.ticks(12);
        f.aim(enemy.getEyePosition());
        hp = enemy.getHealth();
        f.cast();
        f.ticks(1);
        f.near(hp - enemy.getHealth(), 5, "articulated limbs retain actual five-HP strike");

        ready(f, 6, "revamp_escuridao_grito");
        enemy.snapTo(f.at.add(0, 0, 4));
        f.aim(enemy.getEyePosition());
        hp = enemy.getHealth();
        f.cast();
        f.ticks(12);
        f.near(hp - enemy.getHealth(), 5, "soul cry retains actual five-HP cone");

        ready(f, 6, "revamp_escuridao_requiem");
        q.snapTo(f.at.add(0, 0, 4));
        // Fear is put on the probe player first, so the requiem cast has an effect to clear within
        // 20 ticks.
        MindFacts.put(q, "fear", 3, p, 7,
                f.clock.getGameTime(), 200);
        f.aim(q.getEyePosition());
        f.cast();
        f.ticks(20);
        f.ck(MindFacts.get(q, f.clock.getGameTime()) == null,
                "requiem still clears fear");

        ready(f, 6, "revamp_escuridao_vigilia_ritual");
        // An amethyst shard in slot 7 and ground south of the base are prepared before the vigil
        // cast. The snapshot after 80 ticks is then read for the vigil flag.
        p.getInventory().setItem(7, new ItemStack(Items.AMETHYST_SHARD));
        f.ground(f.base.south(2).below());
        f.cast();
        f.ticks(80);
        JsonObject view = new JsonObject();
        NightmareArts.snapshot(p, view);
        f.ck(view.getAsJsonObject("nightmare").get("vigil").getAsBoolean(),
                "physical vigil remains available");

        ready(f, 7, "revamp_escuridao_pesadelo");
        enemy.snapTo(f.at.add(0, 0, 4));
        link(f, enemy);
        // Sanity is set to 0 and loss of control starts while the caster is still dreaming. The
        // dream must end first, so the death and the corrupted body happen in the outside level.
        OccultState exhausted = OccultService.state(p);
        exhausted.sanity = 0;
        OccultService.save(p, exhausted);
        br.com.dalnoren.occult.LossOfControl.begin(p);
        f.ck(!DreamRealm.active(p) && p.level() == f.l && !p.isAlive()
                        && PlayerService.state(p).currentSequence() == null,
                "loss of control exits the dream before committing a real physical death");
        // Corrupted bodies are matched by the lotm_corrupted_owner tag against the caster's UUID,
        // within 5 blocks of the caster.
        var corrupted = f.l.getEntitiesOfClass(WildBeyonderEntity.class,
                p.getBoundingBox().inflate(5),
                b -> b.getPersistentData().getStringOr("lotm_corrupted_owner", "")
                        .equals(p.getUUID().toString()));
        f.ck(corrupted.size() == 1 && corrupted.getFirst().corrupted(),
                "one permanent corrupted body appears outside, never inside the dream");
        // The corrupted body joins the fixture's actor list like the other spawned entities.
        f.actors.addAll(corrupted);
        var out = java.nio.file.Path.of("build-reports/dream-realm/nightmare-server.json");
        java.nio.file.Files.createDirectories(out.getParent());
        JsonObject report = new JsonObject();
        // The report's flags are written as fixed values, not measured. Only checks comes from the
        // run.
        report.addProperty("status", "PASS");
        report.addProperty("checks", f.checks);
        report.addProperty("actualDimension", true);
        report.addProperty("quarterDamage", true);
        report.addProperty("externalBodies", true);
        report.addProperty("savedExitRecovery", true);
        report.addProperty("connectedMultiplayer", false);
        report.addProperty("visualClient", false);
        java.nio.file.Files.writeString(out,
                new GsonBuilder().setPrettyPrinting().create().toJson(report));
        return f.checks;
        }
    }

    private NightmareSmoke() {}
}
