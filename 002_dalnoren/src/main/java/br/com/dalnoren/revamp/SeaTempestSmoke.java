/*
 * Runs an in-server smoke test of the four Tyrant tempest modules, checking sequence gating,
 * spirit cost, damage, timing, interruption and session cleanup. Each scenario re-arms a module
 * with f.ready, positions zombies or a probe player, casts, advances ticks, then compares spirit
 * (f.sp) and health through f.near or f.ck. The zombies spawned for the arc are reused by later
 * scenarios, which snap them into place and restore them with f.fresh, so each section depends on
 * earlier ones only through those bodies. Several sections swap the world use-permission and
 * restore it to allow-all afterward; the fixture is closed by try-with-resources and its check
 * count is returned.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.world.WorldService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Smoke coverage for the four Tyrant tempest modules. */
public final class SeaTempestSmoke {
    /**
     * Restores the probe, applies a mob-attack hit of the given amount from the attacker, and
     * returns the health actually lost, so the scale checks can read absorption directly; a 5.0
     * hit with 40 percent absorbed returns 3.0.
     */
    private static float hit(SeaFixture f, LivingEntity attacker, float amount) {
        f.fresh(f.p);
        float before = f.p.getHealth();
        f.p.hurtServer(f.l, f.l.damageSources().mobAttack(attacker), amount);
        return before - f.p.getHealth();
    }

    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 16256)) {
            SeaFixture.Probe p = f.p;
            ServerLevel l = f.l;
            // The loop below walks every id, so this pins the module set to exactly four.
            f.ck(SeaTempest.ids().size() == 4, "four tempest modules");
            for (String id : SeaTempest.ids()) {
                RevampModules.get(id);
                // Gating runs downward: tyrant sequence 5 must hold each module, sequence 6 must
                // not, and a different path at sequence 5 must not.
                f.ck(RevampModules.acquired(CharacterState.adminSequence("tyrant", 5), id), "unlock " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("tyrant", 6), id),
                        "not before Ocean Songster " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("sun", 5), id), "path gate " + id);
            }

            // Arc is one-shot with a captured direction and does not conduct from a dry primary.
            f.ready(5, "revamp_tirano_relampago");
            // The primary sits eight blocks straight ahead, with neighbours two blocks to either
            // side and one more further out, all at full health.
            Zombie primary = f.zombie(0.0, 8.0);
            Zombie dry = f.zombie(2.0, 8.0);
            Zombie wet = f.zombie(-2.0, 8.0);
            Zombie third = f.zombie(3.0, 10.0);
            f.aim(primary.getEyePosition());
            double before = f.sp();
            f.cast();
            // Turning and stepping after the cast, before the commit, proves the arc keeps the
            // direction captured when it was cast.
            p.setYRot(90.0F);
            p.snapTo(p.getX() + 0.1, p.getY(), p.getZ(), p.getYRot(), p.getXRot());
            f.ticks(16);
            f.near(f.sp(), before - 32.0, "arc commits exact cost after preparation");
            // 100 to 90 means the dry hit deals 10.
            f.near(primary.getHealth(), 90.0, "captured direction hits dry primary despite turning");
            f.near(dry.getHealth(), 100.0, "dry primary does not conduct to second body");
            f.near(wet.getHealth(), 100.0, "dry primary does not conduct to third body");
            f.near(third.getHealth(), 100.0, "third extra conductor never recursively joins");
            // Ten more ticks without further damage show the arc fires once instead of tracking
            // the player's gaze.
            f.ticks(10);
            f.near(primary.getHealth(), 90.0, "arc cannot become a sustained stare attack");

            // Confirmed wet primary boosts to fourteen and conveys measured gross damage only to
            // the wet neighbour; the dry third body is excluded.
            f.ready(5, "revamp_tirano_relampago");
            primary.snapTo(f.at.add(0, 0, 8));
            primary.getPersistentData().putLong("lotm_sea_wet_until", f.clock.getGameTime() + 100L);
            dry.snapTo(f.at.add(2, 0, 8));
            wet.snapTo(f.at.add(-2, 0, 8));
            dry.getPersistentData().putLong("lotm_sea_wet_until", f.clock.getGameTime() + 100L);
            f.fresh(primary);
            f.aim(primary.getEyePosition());
            f.cast();
            f.ticks(16);
            // Wet boost: 100 - 86 = 14 damage; 40 percent of 14 is 5.6, which gives the 94.4
            // checked next.
            f.near(primary.getHealth(), 86.0, "confirmed water condition boosts primary to fourteen");
            f.near(dry.getHealth(), 94.4, "wet neighbour conducts forty percent actual damage");
            f.near(wet.getHealth(), 100.0, "dry neighbour excluded from water conduction");

            // Focused form charges for 1.5 seconds before commit, costs more, hits the dry
            // primary harder and still cannot branch.
            f.ready(5, "revamp_tirano_relampago");
            primary.snapTo(f.at.add(0, 0, 8));
            // Clearing the wet marker returns the primary to the dry case for the focused form.
            primary.getPersistentData().remove("lotm_sea_wet_until");
            dry.snapTo(f.at.add(2, 0, 8));
            f.fresh(primary);
            f.fresh(dry);
            f.aim(primary.getEyePosition());
            f.aux();
            before = f.sp();
            f.cast();
            // 29 ticks must leave spirit untouched and the 30th must commit, since 1.5 seconds is
            // 30 ticks at 20 per second.
            f.ticks(29);
            f.near(f.sp(), before, "focused form not charged before 1.5 seconds");
            f.ticks(1);
            // 38.4 is 1.2 times the 32 paid by the plain arc.
            f.near(f.sp(), before - 38.4, "focused discharge exact higher price");
            // 13 damage, the plain 10 plus 3.
            f.near(primary.getHealth(), 87.0, "focused dry hit adds three HP");
            f.near(dry.getHealth(), 100.0, "focused arrow cannot branch");

            // The captured path cannot discharge through a wall placed while it forms.
            f.ready(5, "revamp_tirano_relampago");
            primary.snapTo(f.at.add(0, 0, 8));
            f.fresh(primary);
            f.aim(primary.getEyePosition());
            f.cast();
            f.wall(f.base.south(4), true);
            f.ticks(16);
            f.near(primary.getHealth(), 100.0, "new solid cover blocks captured ray");
            f.wall(f.base.south(4), false);

            // Silence before commitment leaves the arc unpaid and clears the cast.
            f.ready(5, "revamp_tirano_relampago");
            primary.snapTo(f.at.add(0, 0, 8));
            f.aim(primary.getEyePosition());
            before = f.sp();
            f.cast();
            // Silence starts after the cast but before commitment, so the check needs both
            // unchanged spirit and a cleared cast.
            p.getPersistentData().putLong("lotm_spell_silence_until", f.clock.getGameTime() + 30L);
            f.ticks(16);
            f.near(f.sp(), before, "silence interrupts before commitment without payment");
            f.ck(!SeaTempest.busy(p), "silenced cast cleared");

            // Public PvP has a native server-authorized guard and damage cap.
            f.ready(5, "revamp_tirano_relampago");
            SeaFixture.Probe ally = SeaArtsSmoke.ally(f, "SeaPvP", 0, 8);
            // Both players opt into PvP, so the only limit on the arc's 10 damage is the 6-point
            // cap checked below.
            p.pvp = true;
            ally.pvp = true;
            f.aim(ally.getEyePosition());
            float allyBefore = ally.getHealth();
            f.cast();
            f.ticks(16);
            f.near(allyBefore - ally.getHealth(), 6.0, "native server-authorized PvP damage cap");

            // Scale reserve absorbs only physical hits, is finite, and cannot regenerate within
            // its cooldown, even after a session reset.
            f.ready(5, "revamp_tirano_lamina");
            primary.snapTo(f.at.add(0, 0, 2));
            f.cast();
            f.near(f.tempest().get("scales").getAsDouble(), 4.0, "paid wind triggers a finite four HP scale reserve");
            // Reserve 4: the first 5 hit absorbs 2 and deals 3, leaving 2; the second absorbs
            // those 2 and deals 3; the third finds 0 and deals the full 5.
            f.near(hit(f, primary, 5.0f), 3.0, "ordinary physical hit loses forty percent");
            f.near(hit(f, primary, 5.0f), 3.0, "next hit consumes only remaining scale budget");
            f.near(hit(f, primary, 5.0f), 5.0, "exhausted scales grant no indefinite resistance");
            f.ticks(1);
            // A recast one tick later is still inside the ten-second window, so scales read 0.
            f.cast();
            f.near(f.tempest().get("scales").getAsDouble(), 0.0,
                    "another paid action inside ten seconds cannot refresh scales");
            // 201 ticks carries past the ten-second (200-tick) window, so the next cast rebuilds
            // 4.
            f.ticks(201);
            f.cast();
            f.near(f.tempest().get("scales").getAsDouble(), 4.0, "later paid wind can regenerate a new budget");
            f.fresh(p);
            float beforeMagic = p.getHealth();
            // Indirect magic must pass through in full and leave the reserve at 4.
            p.hurtServer(l, l.damageSources().indirectMagic(primary, primary), 5.0f);
            f.near(beforeMagic - p.getHealth(), 5.0, "magic bypasses physical scale budget");
            f.near(f.tempest().get("scales").getAsDouble(), 4.0, "magic does not consume scales");
            // Clearing runtime state simulates a session reset; the cast after it still reads 0,
            // so the cooldown outlives that state.
            RevampRuntime.clear(p);
            f.ticks(1);
            f.cast();
            f.near(f.tempest().get("scales").getAsDouble(), 0.0, "session reload cannot reset generation cooldown");

            // Song bass pays per second, damages and displaces; the shrill form deals a smaller
            // pulse and briefly deflects hostile arrows.
            f.ready(5, "revamp_tirano_canto");
            primary.snapTo(f.at.add(0, 0, 6));
            f.aim(primary.getEyePosition());
            before = f.sp();
            f.cast();
            f.ticks(20);
            // One second of bass costs 28.8 spirit and deals 3 damage.
            f.near(f.sp(), before - 28.8, "one second bass payment");
            f.near(primary.getHealth(), primary.getMaxHealth() - 3.0f, "bass actual native damage");
            // The primary lies at positive z, so positive z velocity means it was pushed away from
            // the caster.
            f.ck(primary.getDeltaMovement().z > 0.0, "bass really displaces ordinary enemy");
            f.ready(5, "revamp_tirano_canto");
            primary.snapTo(f.at.add(0, 0, 6));
            f.fresh(primary);
            // The immunity key is removed so the shrill pass starts without it.
            primary.getPersistentData().remove("lotm_ocean_song_immune");
            f.aim(primary.getEyePosition());
            f.aux();
            f.cast();
            f.ticks(20);
            f.near(primary.getHealth(), primary.getMaxHealth() - 2.0f, "shrill damage is a distinct smaller pulse");
            // The arrow is owned by the primary and moves toward the player along -z.
            Arrow inbound = new Arrow(l, primary, new ItemStack(Items.ARROW),
                    new ItemStack(Items.BOW));
            inbound.setPos(primary.getEyePosition());
            inbound.setDeltaMovement(0, 0, -1);
            l.addFreshEntity(inbound);
            f.actors.add(inbound);
            // No ticks run between adding the arrow and these checks, so the deflection is applied
            // as the arrow joins the level, turning it sideways while keeping its speed at 1.0.
            f.ck(Math.abs(inbound.getDeltaMovement().x) > 0.1,
                    "actual native hostile arrow receives bounded aim interference");
            f.near(inbound.getDeltaMovement().length(), 1.0, "interference preserves arrow speed");
            // 41 ticks push past the two-second (40-tick) window, so a new arrow keeps zero
            // sideways velocity.
            f.ticks(41);
            Arrow expired = new Arrow(l, primary, new ItemStack(Items.ARROW),
                    new ItemStack(Items.BOW));
            expired.setDeltaMovement(0, 0, -1);
            l.addFreshEntity(expired);
            f.actors.add(expired);
            f.near(expired.getDeltaMovement().x, 0.0, "two-second native arrow interference expires");

            // Zone cost, lifetime, one-second warning, pulse cadence, narrow strip and expiry.
            f.ready(5, "revamp_tirano_trovao_submerso");
            primary.snapTo(f.at.add(0, 0, 6));
            f.fresh(primary);
            Zombie outsideZone = f.zombie(2.0, 6.0);
            // The floor block sits under the primary's position, six blocks ahead.
            f.ground(f.base.south(6).below());
            before = f.sp();
            f.cast();
            f.ticks(20);
            // After the first 20 ticks the zone has paid 38.4 and reads 80 ticks, four seconds.
            f.near(f.sp(), before - 38.4, "fixed zone commitment cost");
            f.ck(f.tempest().get("zone").getAsInt() == 80, "zone finite four-second lifetime");
            f.near(primary.getHealth(), 100.0, "no damage before world warning completes");
            // Another 19 ticks still without damage, then the 20th brings the first 3-point pulse,
            // so the warning lasts a full second.
            f.ticks(19);
            f.near(primary.getHealth(), 100.0, "warning really lasts a full second");
            f.ticks(1);
            f.near(primary.getHealth(), 97.0, "first native ground pulse");
            // The zombie two blocks to the side stays untouched, showing the strip's narrow width.
            f.near(outsideZone.getHealth(), 100.0, "dry strip is narrow");
            f.fresh(primary);
            float pulseBefore = primary.getHealth();
            // Over the next 40 ticks exactly one more pulse lands, so pulses are two seconds
            // apart.
            f.ticks(40);
            f.near(pulseBefore - primary.getHealth(), 3.0, "second separated pulse once");
            // 40 + 21 ticks after the first pulse, plus the 20-tick warning, makes 81, past the
            // 80-tick lifetime.
            f.ticks(21);
            f.ck(f.tempest().get("zone").getAsInt() == 0, "zone expires");
            f.near(primary.getHealth(), 97.0, "expired zone cannot repeat damage");

            // Protected strip is refused before payment.
            f.ready(5, "revamp_tirano_trovao_submerso");
            // Use is denied at z six or more blocks past base, which covers the strip.
            WorldService.setUsePermission((actor, pos) -> pos.getZ() < f.base.getZ() + 6);
            f.ground(f.base.south(6).below());
            before = f.sp();
            f.cast();
            f.ticks(21);
            f.near(f.sp(), before, "protected strip refused before spending");
            // Permission is reset to allow-all so later sections are unaffected.
            WorldService.setUsePermission((actor, pos) -> true);

            // A body below the solid floor is not hit by the zone.
            f.ready(5, "revamp_tirano_trovao_submerso");
            f.ground(f.base.south(6).below());
            f.cast();
            f.ticks(20);
            // The primary drops three blocks, below the floor, once the zone is already committed.
            primary.snapTo(f.at.add(0, -3, 6));
            f.fresh(primary);
            f.ticks(20);
            f.near(primary.getHealth(), 100.0, "zone cannot hit a body underneath solid floor");

            // A permission change interrupts the song before payment.
            f.ready(5, "revamp_tirano_canto");
            primary.snapTo(f.at.add(0, 0, 6));
            f.fresh(primary);
            f.aim(primary.getEyePosition());
            before = f.sp();
            f.cast();
            // Permission is revoked after the cast but before the one-second payment.
            WorldService.setUsePermission((actor, pos) -> false);
            f.ticks(20);
            f.near(f.sp(), before, "permission change interrupts unpaid song");
            WorldService.setUsePermission((actor, pos) -> true);

            // Wind grants owned flight that session cleanup removes.
            f.ready(5, "revamp_tirano_vento");
            f.cast();
            // Flight comes from the wind cast and must vanish when runtime state is cleared.
            f.ck(p.getAbilities().mayfly, "owned flight permission before simulated login cleanup");
            RevampRuntime.clear(p);
            f.ck(!p.getAbilities().mayfly, "owned flight permission removed on session exit");
            f.report("sea-tempest", 4);
            return f.checks;
        }
    }

    private SeaTempestSmoke() {
    }
}
