/*
 * Runs smoke checks over paragon, abyss and chained support abilities against a live server
 * fixture, comparing health, effects and spirituality before and after each cast. Every step calls
 * ready to reset the fixture at the module's sequence, skip time forward, store an admin character
 * for its pathway and bind active skills. It then positions the shared zombie, casts and checks
 * the deltas, and run returns the fixture's check count.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;

public final class SupportUsabilitySmoke {
    /**
     * Pending spell bolts are cleared first so projectiles from an earlier step cannot land in
     * this one; the module definition supplies both the fixture sequence and the pathway saved in
     * the character state.
     */
    private static void ready(SeaFixture f, String id) {
        RevampModules.Definition d = RevampModules.get(id);
        f.ready(d.sequence(), "");
        SpellBolts.clear(f.p.getUUID());
        // The player's tick counter and the fixture clock move 1000 ticks forward together, so
        // timers stamped by the previous cast fall far behind the current time.
        f.p.tickCount += 1000;
        f.clock.setGameTime(f.clock.getGameTime() + 1000L);
        PlayerService.save(f.p, CharacterState.adminSequence(d.design().pathway(), d.sequence()));
        // Only non-passive kinds are bound to a slot; passive ones are exercised through their
        // triggers rather than a cast.
        if (!d.design().kind().equals("passiva")) {
            f.bind(id);
        }
    }

    /**
     * Spell bolts are stepped after every single world tick so bolt travel stays in lockstep with
     * the world; an n of 0 does nothing.
     */
    private static void ticks(SeaFixture f, int n) {
        for (int i = 0; i < n; i++) {
            f.ticks(1);
            SpellBolts.tick(f.p);
        }
    }

    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 31168)) {
            SeaFixture.Probe p = f.p;
            Zombie enemy = f.zombie(0.0, 4.0);

            ready(f, "revamp_paragon_instrumento");
            enemy.snapTo(f.at.add(0.0, 0.0, 2.0));
            f.fresh(enemy);
            float hp = enemy.getHealth();
            double sp = f.sp();
            f.cast();
            // A 4.0 attack that removes 8.0 health means calibration adds exactly 4; the repeat
            // hit below, removing only 4.0, shows that one hit consumes the bonus.
            enemy.hurtServer(f.l, f.l.damageSources().playerAttack(p), 4.0F);
            f.near(hp - enemy.getHealth(), 8.0, "empty-handed calibration adds exactly four damage");
            f.near(f.sp(), sp - RevampModules.get("revamp_paragon_instrumento").cost(), "calibration pays once");
            f.ck(!FieldArts.active(p, "revamp_paragon_instrumento") && p.getInventory().isEmpty(),
                    "one hit spends calibration without creating tools");
            f.fresh(enemy);
            hp = enemy.getHealth();
            enemy.hurtServer(f.l, f.l.damageSources().playerAttack(p), 4.0F);
            f.near(hp - enemy.getHealth(), 4.0, "consumed precision cannot amplify again");

            ready(f, "revamp_paragon_intervencao");
            // A second player probe serves as the intervention target, and both players get pvp
            // enabled so player-versus-player effects can apply.
            SeaFixture.Probe other = new SeaFixture.Probe(f.l, "InterventionTarget");
            f.actors.add(other);
            other.snapTo(f.at.add(0.0, 0.0, 5.0));
            f.l.addNewPlayer(other);
            f.area.ensureVisible();
            p.pvp = true;
            other.pvp = true;
            // The target holds a paragon sequence 5 character with a stellar bolt on slot 0, and
            // starts that cast through the network cast action while facing the caster.
            CharacterState state = CharacterState.adminSequence("paragon", 5);
            f.ck(state.bind(0, 0, "revamp_paragon_estrelas").allowed(), "target has actual stellar bolt binding");
            PlayerService.save(other, state);
            other.lookAt(EntityAnchorArgument.Anchor.EYES, p.getEyePosition());
            PlayerService.action(other, new LotmNetwork.Action("cast", "", 0));
            f.ck(FieldArts.busy(other), "target begins actual native cast");
            f.aim(other.getEyePosition());
            sp = f.sp();
            f.cast();
            // Turning away after casting shows that the intervention keeps its captured target,
            // and 14 ticks let it resolve. A weakness duration of 80 ticks is four seconds at 20
            // ticks per second.
            p.setYRot(90.0F);
            ticks(f, 14);
            f.ck(!FieldArts.busy(other) && other.hasEffect(MobEffects.WEAKNESS),
                    "intervention interrupts captured player cast after camera turn");
            f.ck(other.hasEffect(MobEffects.WEAKNESS) && other.getEffect(MobEffects.WEAKNESS).getDuration() == 80,
                    "intervention weakness lasts four seconds");
            f.near(f.sp(), sp - RevampModules.get("revamp_paragon_intervencao").cost(),
                    "successful intervention pays once");
            // The extra player's runtime state is cleared before it leaves the level and f.actors,
            // so later steps see only the caster and the zombie.
            RevampRuntime.clear(other);
            f.l.removePlayerImmediately(other, Entity.RemovalReason.DISCARDED);
            f.actors.remove(other);

            ready(f, "revamp_paragon_dispositivos");
            enemy.snapTo(f.at.add(0.0, 0.0, 7.0));
            f.fresh(enemy);
            hp = enemy.getHealth();
            sp = f.sp();
            f.ground(f.base.south(2).below());
            f.cast();
            f.ck(FieldArts.active(p, "revamp_paragon_dispositivos") && p.getInventory().isEmpty(),
                    "turret deploys with no crossbow or arrows");
            f.near(f.sp(), sp - RevampModules.get("revamp_paragon_dispositivos").cost(),
                    "turret pays declared setup");
            // Turret stands are recognised by the lotm_field_no_loot persistent flag within 10
            // blocks of the player, and exactly one must exist.
            List<ArmorStand> stands = f.l.getEntitiesOfClass(ArmorStand.class, p.getBoundingBox().inflate(10.0),
                    e -> e.getPersistentData().getBooleanOr("lotm_field_no_loot", false));
            f.ck(stands.size() == 1, "turret owns one protected ephemeral stand");
            // On each of 50 iterations, every live arrow owned by the player within 16 blocks is
            // registered once in f.actors, checked for disallowed pickup and ticked once more by
            // hand.
            for (int i = 0; i < 50; i++) {
                ticks(f, 1);
                for (Arrow a : f.l.getEntitiesOfClass(Arrow.class, p.getBoundingBox().inflate(16.0),
                        e -> e.isAlive() && e.getOwner() == p)) {
                    if (!f.actors.contains(a)) {
                        f.actors.add(a);
                    }
                    f.ck(a.pickup == AbstractArrow.Pickup.DISALLOWED,
                            "conjured ammunition cannot be recovered");
                    a.tick();
                }
            }
            f.ck(enemy.getHealth() < hp, "conjured turret ammunition hits through native collision");
            f.ck(p.getInventory().isEmpty(), "turret never mints inventory ammunition");
            // Casting again dismisses the turret and must remove every stand captured above.
            f.cast();
            f.ck(!FieldArts.active(p, "revamp_paragon_dispositivos") && stands.stream().allMatch(Entity::isRemoved),
                    "dismissal removes owned turret stand");

            ready(f, "revamp_abyss_emocao");
            enemy.removeAllEffects();
            enemy.snapTo(f.at.add(0.0, 0.0, 4.0));
            f.aim(enemy.getEyePosition());
            sp = f.sp();
            f.cast();
            f.ck(enemy.hasEffect(MobEffects.WEAKNESS), "emotion immediately weakens unobserved target");
            f.near(f.sp(), sp - RevampModules.get("revamp_abyss_emocao").cost(),
                    "emotion pays without evidence collection");

            ready(f, "revamp_abyss_semente");
            enemy.removeAllEffects();
            enemy.snapTo(f.at.add(0.0, 0.0, 4.0));
            f.fresh(enemy);
            hp = enemy.getHealth();
            f.aim(enemy.getEyePosition());
            sp = f.sp();
            f.cast();
            // Damage must be absent after 59 ticks and equal 7 after 60, which is three seconds at
            // 20 ticks per second; 80 more ticks then confirm there is no second detonation.
            ticks(f, 59);
            f.near(enemy.getHealth(), hp, "direct seed waits its disclosed three seconds");
            ticks(f, 1);
            f.near(hp - enemy.getHealth(), 7.0, "unprovoked seed detonates exactly seven damage");
            f.near(f.sp(), sp - RevampModules.get("revamp_abyss_semente").cost(), "seed pays only once");
            f.fresh(enemy);
            hp = enemy.getHealth();
            ticks(f, 80);
            f.near(enemy.getHealth(), hp, "expired seed cannot damage twice");

            ready(f, "revamp_abyss_semente");
            enemy.snapTo(f.at.add(0.0, 0.0, 4.0));
            f.fresh(enemy);
            hp = enemy.getHealth();
            f.aim(enemy.getEyePosition());
            f.cast();
            // Clearing the caster's runtime right after the cast cancels the pending seed, and 70
            // ticks outlasts the 60-tick fuse.
            RevampRuntime.clear(p);
            ticks(f, 70);
            f.near(enemy.getHealth(), hp, "cancelled seed cannot leave delayed damage");

            ready(f, "revamp_abyss_semente");
            enemy.snapTo(f.at.add(0.0, 0.0, 4.0));
            f.fresh(enemy);
            hp = enemy.getHealth();
            f.aim(enemy.getEyePosition());
            sp = f.sp();
            // A hook that refuses every position must block both the damage and the debit; the
            // permissive hook is restored afterwards for the later steps.
            WorldService.setUsePermission((who, at) -> false);
            f.cast();
            ticks(f, 70);
            f.near(enemy.getHealth(), hp, "protected seed cannot damage");
            f.near(f.sp(), sp, "protected seed cannot debit");
            WorldService.setUsePermission((who, at) -> true);

            // Each trait listed for the player gets its own cast. The menu that the cast opens is
            // answered with its current nonce, and the projectile must deal 5 damage, apply 80
            // ticks of slowness and pay once.
            for (String mode : AbyssArts.traits(p.getUUID())) {
                ready(f, "revamp_abyss_atributos");
                enemy.removeAllEffects();
                enemy.clearFire();
                enemy.snapTo(f.at.add(0.0, 0.0, 6.0));
                f.fresh(enemy);
                hp = enemy.getHealth();
                f.aim(enemy.getEyePosition());
                sp = f.sp();
                f.cast();
                f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), mode),
                        "select available lineage " + mode);
                p.setYRot(90.0F);
                ticks(f, 40);
                f.near(hp - enemy.getHealth(), 5.0, "native lineage projectile deals five damage " + mode);
                f.ck(enemy.hasEffect(MobEffects.SLOWNESS) && enemy.getEffect(MobEffects.SLOWNESS).getDuration() == 80,
                        "lineage impact slows for four seconds " + mode);
                f.near(f.sp(), sp - RevampModules.get("revamp_abyss_atributos").cost(),
                        "lineage projectile pays once " + mode);
            }

            ready(f, "revamp_chained_sentidos");
            // Yaw 0 faces positive z, so the zombie at z minus 2 attacks from behind; removing the
            // reflex timestamp leaves the reflex ready.
            enemy.snapTo(f.at.add(0.0, 0.0, -2.0));
            p.setYRot(0.0F);
            p.getPersistentData().remove("lotm_chained_reflex_until");
            f.fresh(p);
            hp = p.getHealth();
            sp = f.sp();
            p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 8.0F);
            // An 8.0 hit reduced by a quarter leaves 6.0, since 8 × 0.75 = 6; the identical hit
            // that follows must land in full because the reflex is then recovering.
            f.near(hp - p.getHealth(), 6.0,
                    "passive senses mitigate an actual rear attack by one quarter");
            f.ck(p.hasEffect(MobEffects.SPEED), "rear reflex grants a short escape burst");
            f.near(f.sp(), sp, "passive reaction costs no spirituality");
            f.fresh(p);
            hp = p.getHealth();
            p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 8.0F);
            f.near(hp - p.getHealth(), 8.0, "passive reaction has a real recovery interval");
            f.report("support-usability", 11);
            return f.checks;
        }
    }

    private SupportUsabilitySmoke() {}
}
