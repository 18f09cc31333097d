/*
 * Drives the legacy passives in a live SeaFixture and checks each result with ck or near. For
 * every passive id it checks catalogue role, zero tuning, server bind rejection and that save
 * migration clears the id from the hotbar. It then triggers each runtime effect through fixture
 * ticks, player-attributed damage and kills. Last, it checks that cultivation still runs as a paid
 * active power. Sections run in order and share one player: each begins with ready to reset the
 * sequence and clear cooldown keys. The fixture clock is moved forward by hand to step past
 * cooldowns.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

/** Live proof that legacy talents are passive but their cultivation remains real. */
final class LegacyPracticalSmoke {
    /**
     * Resets the player to the given pathway sequence and clears all three cooldown keys, so a
     * cooldown armed in one section can't suppress the next.
     */
    private static void ready(SeaFixture f, String path, int sequence) {
        f.ready(sequence, "");
        PlayerService.save(f.p, CharacterState.adminSequence(path, sequence));
        f.p.getPersistentData().remove("lotm_legacy_air_after");
        f.p.getPersistentData().remove("lotm_legacy_dawn_after");
        f.p.getPersistentData().remove("lotm_legacy_fortune_after");
    }

    static void run(SeaFixture f) {
        SeaFixture.Probe p = f.p;
        for (String id : LegacyPracticalPassives.ids()) {
            Catalog.Ability a = Catalog.INSTANCE.ability(id);
            Catalog.Sequence seq = Catalog.INSTANCE.sequence(a.sequenceId());
            // Places the player on the sequence that owns the ability, so it appears among the
            // available abilities.
            ready(f, seq.pathwayId(), seq.level());
            f.ck(a.role().equals("passive") && !PowerDefinitions.bindable(id),
                    "legacy catalogue and binding agree on passive " + id);
            f.ck(PowerDefinitions.effectiveCost(id) == 0.0D
                            && PowerDefinitions.effectiveCooldown(id) == 0L
                            && PowerDefinitions.preparationTicks(id) == 0,
                    "legacy passive has no active tuning " + id);
            f.ck(!PlayerService.state(p).bind(0, 0, id).allowed(),
                    "server rejects legacy passive binding " + id);
            // Round-trips the saved state as JSON, marks it as revision 31 and puts the id in
            // hotbar slot 0; migrateRevamp must then leave that slot blank.
            JsonObject raw = JsonParser.parseString(PlayerService.state(p).toJson()).getAsJsonObject();
            raw.addProperty("revampRevision", 31);
            raw.getAsJsonArray("bindings").set(0, new JsonPrimitive(id));
            CharacterState migrated = CharacterState.fromJson(raw.toString());
            migrated.migrateRevamp();
            f.ck(migrated.bindings().getFirst().isBlank(),
                    "revision32 removes legacy passive from saved hotbar " + id);
        }

        // Tyrant 9: fluid air is a real automatic guarantee, not a disguised SP/spell.
        ready(f, "tyrant", 9);
        f.fluid(true);
        // Air at 10 is within the at-most-20 trigger, so one gated tick should raise it to at
        // least 50 (10 plus 40).
        p.setAirSupply(10);
        double sp = f.sp();
        f.ticks(20);
        f.ck(p.getAirSupply() >= 50, "seamanship restores a real emergency breath automatically");
        // Reset within the 600-tick air cooldown, so no second refill may occur.
        p.setAirSupply(10);
        f.ticks(20);
        f.ck(p.getAirSupply() < 50, "emergency breath has a thirty-second recovery");
        // The passive must leave SP untouched.
        f.near(f.sp(), sp, "emergency breath never spends SP");
        f.fluid(false);

        // Advanced marine travel improves the swim speed attribute without erasing
        // the deliberately finite Sea Affinity breath system.
        ready(f, "tyrant", 7);
        AttributeInstance swim = p.getAttribute(NeoForgeMod.SWIM_SPEED);
        f.fluid(true);
        // Twenty ticks give tick's once-per-20 gate a chance to run.
        f.ticks(20);
        f.ck(swim.hasModifier(Identifier.fromNamespaceAndPath(
                "lotm", "legacy_current_speed")),
                "advanced current automatically improves native swimming");
        // Only swim speed changes; no water breathing effect is granted.
        f.ck(!p.hasEffect(MobEffects.WATER_BREATHING),
                "legacy current does not erase the finite Sea Affinity breath system");
        f.fluid(false);
        // The next gated tick out of water must remove the swim modifier.
        f.ticks(20);
        f.ck(!swim.hasModifier(Identifier.fromNamespaceAndPath(
                "lotm", "legacy_current_speed")),
                "current speed lease is removed on land");

        // Dawn: automatic real damage with physical/spiritual counting and cooldown.
        ready(f, "twilight_giant", 5);
        Zombie zombie = f.zombie(0.0D, 2.0D);
        float hp = zombie.getHealth();
        // Zombies are undead, so an 8-point hit should deal 11 (8 plus 3).
        zombie.hurtServer(f.l, f.l.damageSources().playerAttack(p), 8.0F);
        f.near(hp - zombie.getHealth(), 11.0D,
                "Dawn adds three HP on a native undead physical hit");
        f.fresh(zombie);
        hp = zombie.getHealth();
        // Still inside the 100-tick Dawn cooldown, so the hit stays at 8.
        zombie.hurtServer(f.l, f.l.damageSources().playerAttack(p), 8.0F);
        f.near(hp - zombie.getHealth(), 8.0D, "Dawn bonus has real five-second recovery");
        Spider spider = EntityTypes.SPIDER.create(f.l, EntitySpawnReason.COMMAND);
        f.ck(spider != null, "ordinary native spider");
        // Placed two blocks from the fixture origin with AI off so it stays in place for the hit.
        spider.snapTo(f.at.add(2.0D, 0.0D, 0.0D));
        spider.setNoAi(true);
        f.l.addFreshEntity(spider);
        f.actors.add(spider);
        f.area.ensureVisible();
        // Moves the clock 101 ticks to clear the Dawn cooldown armed by the first zombie hit.
        f.clock.setGameTime(f.clock.getGameTime() + 101L);
        hp = spider.getHealth();
        // A non-undead target expects the +2 bonus: 8 becomes 10.
        spider.hurtServer(f.l, f.l.damageSources().playerAttack(p), 8.0F);
        f.near(hp - spider.getHealth(), 10.0D,
                "Dawn also helps against ordinary nonspiritual enemies");

        // Wheel 7: real hostile death grants the existing capped fortune charge.
        ready(f, "wheel_of_fortune", 7);
        // Fortune starts at 0 so a single kill should produce exactly 1.
        p.getPersistentData().putInt("lotm_fortune", 0);
        Zombie foe = f.zombie(0.0D, 2.0D);
        // 500 damage ensures a kill, which fires victory.
        foe.hurtServer(f.l, f.l.damageSources().playerAttack(p), 500.0F);
        f.ck(p.getPersistentData().getIntOr("lotm_fortune", 0) == 1,
                "real hostile death awards current shared fortune charge");
        Zombie second = f.zombie(0.0D, 3.0D);
        // This kill falls within the 800-tick fortune cooldown, so the charge stays 1.
        second.hurtServer(f.l, f.l.damageSources().playerAttack(p), 500.0F);
        f.ck(p.getPersistentData().getIntOr("lotm_fortune", 0) == 1,
                "fortune charge kill cooldown prevents per-mob spam");
        // Clears the fortune cooldown and presets the charge to 3, so the next kill tests the cap.
        f.clock.setGameTime(f.clock.getGameTime() + 801L);
        p.getPersistentData().putInt("lotm_fortune", 3);
        Zombie capped = f.zombie(0.0D, 4.0D);
        capped.hurtServer(f.l, f.l.damageSources().playerAttack(p), 500.0F);
        f.ck(p.getPersistentData().getIntOr("lotm_fortune", 0) == 3,
                "fortune uses existing three-charge cap");

        // Mother 9 is an explicit compatibility obligation: zero bone meal, one
        // actual growth stage, no item growth, and normal real SP payment.
        ready(f, "mother", 9);
        BlockPos crop = f.base.south(3);
        // Farmland under wheat at age 0; flag 2 updates clients without neighbour updates.
        f.l.setBlock(crop.below(), Blocks.FARMLAND.defaultBlockState(), 2);
        f.l.setBlock(crop, Blocks.WHEAT.defaultBlockState(), 2);
        // Aims slightly below the crop's centre so the targeted block is the wheat.
        f.aim(Vec3.atCenterOf(crop).add(0.0D, -0.35D, 0.0D));
        // Cultivation must still be refused for binding at sequence 9.
        f.ck(!PlayerService.state(p).bind(0, 0, LegacyPracticalPassives.CULTIVATION).allowed(),
                "current S9 preserves the designed growth deferral");
        f.ck(PowerDefinitions.get(LegacyPracticalPassives.CULTIVATION).materials().isEmpty(),
                "legacy cultivation definition has no bone-meal gate");
        sp = f.sp();
        // A null result from prepare means the power accepted the crop with an empty inventory.
        f.ck(ExpansionPowers.prepare(p, LegacyPracticalPassives.CULTIVATION) == null,
                "legacy direct adapter accepts its actual crop without bone meal");
        CharacterState old = PlayerService.state(p);
        // Activation goes through the normal cost path and the paid state is saved before execute
        // runs.
        f.ck(old.tryActivate(LegacyPracticalPassives.CULTIVATION, f.clock.getGameTime(),
                ExpansionPowers.implemented()).allowed(),
                "legacy compatibility adapter pays its bounded real cost");
        PlayerService.save(p, old);
        ExpansionPowers.execute(p, LegacyPracticalPassives.CULTIVATION);
        // Ticks both the world and the power 25 times so the growth can complete.
        for (int i = 0; i < 25; i++) {
            f.ticks(1);
            ExpansionPowers.tick(p);
        }
        // Exactly one growth stage: age moves from 0 to 1.
        f.ck(((CropBlock) Blocks.WHEAT).getAge(f.l.getBlockState(crop)) == 1,
                "empty inventory cultivation advances actual crop one stage");
        f.ck(p.getInventory().isEmpty(), "conjured cultivation creates no item loot");
        // SP drops by one effective cost, no more.
        f.near(f.sp(), sp - PowerDefinitions.effectiveCost(LegacyPracticalPassives.CULTIVATION),
                "cultivation pays its normal SP cost once");

        // Protected areas deny the automatic water talent.
        WorldService.setUsePermission((who, pos) -> false);
        // With permission denied everywhere, has fails at WorldService.mayUse. The air cooldown
        // was cleared by the previous ready call, so only the denial keeps air at 10.
        p.setAirSupply(10);
        PlayerService.save(p, CharacterState.adminSequence("tyrant", 9));
        f.fluid(true);
        f.ticks(20);
        f.ck(p.getAirSupply() <= 10, "legacy water talent respects protected areas");
        // Restores permissive world use so later checks on this fixture are not denied.
        WorldService.setUsePermission((who, pos) -> true);
        f.fluid(false);
    }

    private LegacyPracticalSmoke() {}
}
