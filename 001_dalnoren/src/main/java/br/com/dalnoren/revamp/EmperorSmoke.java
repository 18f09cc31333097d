/*
 * Runs an in-server smoke test of the black_emperor pathway's abilities and returns the check
 * total held by a SeaFixture. It first confirms that every id from EmperorArts.ids() is a
 * black_emperor module, is acquired at its own sequence, and is not acquired by a fool sequence 5
 * state. Each later scenario calls ready to reset the fixture to a rank and bind one ability, then
 * casts and compares world, entity and f.sp() values against fixed expectations. One zombie, the
 * block position, and the other zombies spawned for disorder are reused across scenarios, so each
 * scenario repositions or resets them first.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * Not instantiable; run is the only entry point.
 */
public final class EmperorSmoke {
    /**
     * Saves an admin sequence at the given rank before binding, and runs one runtime tick last.
     * The passive id revamp_black_emperor_corpo and any id in PracticalPassives are never bound,
     * so their effects must come from the saved state alone.
     */
    private static void ready(SeaFixture f, int rank, String id) { f.ready(rank, ""); PlayerService.save(f.p, CharacterState.adminSequence("black_emperor", rank)); if (!id.equals("revamp_black_emperor_corpo") && !PracticalPassives.contains(id)) f.bind(id); RevampRuntime.tick(f.p); }
    /**
     * Replaces the main-hand item with a new iron sword, so any previous item and its durability
     * are discarded.
     */
    private static void sword(SeaFixture f) { f.p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD)); }

    public static int run(MinecraftServer server) throws Exception {
        // try-with-resources closes the fixture when run exits, whether it returns or a check
        // throws.
        try (var f = new SeaFixture(server, 23_424)) {
            var p = f.p;
            for (String id : EmperorArts.ids()) {
                // The non-null check comes first in the && so that a null d stops the condition
                // before design() is called. The next line still calls d.sequence() unguarded.
                var d = RevampModules.get(id); f.ck(d != null && d.design().pathway().equals("black_emperor"), "owned module " + id);
                f.ck(RevampModules.acquired(CharacterState.adminSequence("black_emperor", d.sequence()), id), "unlocks " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("fool", 5), id), "other path not changed " + id);
            }
            // Aims at a lever three blocks south and records f.sp() before the cast so that the
            // unchanged value can be compared afterwards.
            ready(f, 9, "revamp_black_emperor_brecha"); BlockPos block = f.base.south(3); f.l.setBlock(block, Blocks.LEVER.defaultBlockState(), 2); f.aim(Vec3.atCenterOf(block)); double sp = f.sp();
            // The 40 ticks of waiting pass before the cast. The reading must leave f.sp()
            // unchanged and the lever in place, and the block is then cleared to air for later
            // scenarios.
            f.ticks(40); RevampRuntime.cast(p, "revamp_black_emperor_brecha"); f.near(f.sp(), sp, "automatic mechanism reading is free and not bound"); f.ck(f.l.getBlockState(block).is(Blocks.LEVER), "reading does not modify mechanism"); f.l.setBlock(block, Blocks.AIR.defaultBlockState(), 2);

            // The enemy loses its target 16 ticks after the cast and has it back by 26 ticks,
            // which bounds how long the interruption lasts.
            ready(f, 9, "revamp_black_emperor_persuasao"); Zombie enemy = f.zombie(0, 3); enemy.setTarget(p); f.aim(enemy.getEyePosition()); f.cast(); f.ticks(16); f.ck(enemy.getTarget() == null, "persuasion briefly interrupts real pursuit"); f.ticks(10); f.ck(enemy.getTarget() == p, "persuasion restores owned attention lease");
            ready(f, 8, "revamp_black_emperor_brutalidade"); enemy.snapTo(f.at.add(0, 0, 2)); f.aim(enemy.getEyePosition()); float hp = enemy.getHealth(); f.cast(); f.ck(enemy.getHealth() < hp, "standing shoulder causes native damage");
            // With the enemy six blocks ahead, the sprint cast must leave the player more than 4
            // and at most 5 blocks further along z. It must stop short of the body while still
            // dealing damage.
            ready(f, 8, "revamp_black_emperor_brutalidade"); enemy.snapTo(f.at.add(0, 0, 6)); f.aim(enemy.getEyePosition()); p.setSprinting(true); hp = enemy.getHealth(); f.cast(); p.setSprinting(false); f.ck(p.getZ() > f.at.z + 4 && p.getZ() <= f.at.z + 5, "sprint physical charge"); f.ck(enemy.getHealth() < hp, "sprint impact needs actual contact");
            // Projectiles are found by the persistent flag lotm_brutal_object within eight blocks.
            // Exactly one must exist, the inventory must stay empty, and a single impact must both
            // damage the enemy and remove the projectile.
            ready(f, 8, "revamp_black_emperor_brutalidade"); enemy.snapTo(f.at.add(0, 0, 5)); f.aim(enemy.getEyePosition()); f.shift(); var shots = f.l.getEntitiesOfClass(Snowball.class, p.getBoundingBox().inflate(8), e -> e.getPersistentData().getBooleanOr("lotm_brutal_object", false)); f.ck(shots.size() == 1, "one actual thrown object"); f.actors.addAll(shots); f.ck(p.getInventory().isEmpty(), "thrown brick is ephemeral and needs no item"); hp = enemy.getHealth(); f.impact(shots.getFirst(), enemy, enemy.getEyePosition()); f.ck(enemy.getHealth() < hp && !shots.getFirst().isAlive(), "physical projectile commits damage once");

            // The posted knockback of strength 1 must come back as 0.8, a 20% cut, while the
            // player is on the ground. A 100-tick nausea effect is trimmed to 90, which is 10%.
            ready(f, 8, "revamp_black_emperor_corpo"); p.setOnGround(true); var knock = new LivingKnockBackEvent(p, 1, 1, 0); NeoForge.EVENT_BUS.post(knock); f.near(knock.getStrength(), .8, "grounded passive knockback reduction"); p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100)); f.ck(p.getEffect(MobEffects.NAUSEA).getDuration() == 90, "weak confusion reduction");

            // Breaking one stone costs exactly 4.2. The pickaxe must still be held with a damage
            // value of 0 afterwards.
            ready(f, 8, "revamp_black_emperor_demolicao"); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE)); f.l.setBlock(block, Blocks.STONE.defaultBlockState(), 2); f.aim(Vec3.atCenterOf(block)); sp = f.sp(); p.setShiftKeyDown(true); f.cast(); p.setShiftKeyDown(false); f.ticks(30); f.ck(f.l.getBlockState(block).isAir(), "optional native one-block demolition"); f.near(f.sp(), sp - 4.2, "demolition exact cost"); f.ck(p.getMainHandItem().is(Items.IRON_PICKAXE) && p.getMainHandItem().getDamageValue() == 0, "temporary tool preserves actual held item and durability");
            // A chest is left intact, and nothing is charged for it.
            ready(f, 8, "revamp_black_emperor_demolicao"); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE)); f.l.setBlock(block, Blocks.CHEST.defaultBlockState(), 2); f.aim(Vec3.atCenterOf(block)); sp = f.sp(); p.setShiftKeyDown(true); f.cast(); p.setShiftKeyDown(false); f.ticks(30); f.ck(f.l.getBlockState(block).is(Blocks.CHEST), "container excluded from demolition"); f.near(f.sp(), sp, "excluded container free"); f.l.setBlock(block, Blocks.AIR.defaultBlockState(), 2);
            // fresh(enemy) comes before the health reading. With an empty hand the cast must
            // remove at least 6 health, charge 4.2 once over the 30 ticks, and leave the hand
            // empty.
            ready(f, 8, "revamp_black_emperor_demolicao"); p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); enemy.snapTo(f.at.add(0, 0, 4)); f.fresh(enemy); f.aim(enemy.getEyePosition()); sp = f.sp(); hp = enemy.getHealth(); f.cast(); f.ticks(30); f.ck(enemy.getHealth() <= hp - 6, "empty-handed demolition has real six damage combat action"); f.near(f.sp(), sp - 4.2, "combat demolition pays once"); f.ck(p.getMainHandItem().isEmpty(), "manifested force leaves no tool loot");

            // The bribe costs 9.5. A later 10-point mob attack must then take exactly 8 health, a
            // 20% cut. The bound vantagem charges 5.7 on its first cast, and a second cast leaves
            // the total still at sp - 5.7.
            ready(f, 7, "revamp_black_emperor_suborno"); enemy.snapTo(f.at.add(0, 0, 3)); f.aim(enemy.getEyePosition()); p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); sp = f.sp(); f.cast(); f.ck(p.getMainHandItem().isEmpty(), "symbolic bribe needs no currency or physical item"); f.near(f.sp(), sp - 9.5, "bribe exact cost"); f.fresh(p); hp = p.getHealth(); p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 10); f.near(hp - p.getHealth(), 8, "recipient aggression is reduced by actual bond"); f.bind("revamp_black_emperor_vantagem"); sword(f); sp = f.sp(); f.cast(); f.near(f.sp(), sp - 5.7, "benefit consumes one bond use"); f.cast(); f.near(f.sp(), sp - 5.7, "cannot claim same bond twice");

            // At yaw 0 the player faces +z, so the shortcut must land exactly eight blocks ahead
            // for 15. A wall two blocks south must leave both the position and f.sp() unchanged.
            ready(f, 6, "revamp_black_emperor_atalho"); p.setYRot(0); p.setXRot(0); sp = f.sp(); f.cast(); f.near(p.getZ(), f.at.z + 8, "shortcut actual eight-block movement"); f.near(f.sp(), sp - 15, "shortcut exact cost"); ready(f, 6, "revamp_black_emperor_atalho"); f.wall(f.base.south(2), true); sp = f.sp(); f.cast(); f.near(p.getZ(), f.at.z, "shortcut cannot cross solid wall"); f.near(f.sp(), sp, "blocked route free"); f.wall(f.base.south(2), false);

            // A cast with no prior hit is free. One hit plus a cast does not fracture. After about
            // 265 more ticks, a second witnessed hit and cast fracture the enemy, and the effect
            // ends within 80 ticks.
            ready(f, 6, "revamp_black_emperor_corrosao"); enemy.snapTo(f.at.add(0, 0, 3)); f.aim(enemy.getEyePosition()); sp = f.sp(); f.cast(); f.near(f.sp(), sp, "no invented argument"); p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 1); f.cast(); f.ticks(24); f.ck(!EmperorArts.fractured(p, enemy), "one distinct act is not two fractures"); f.ticks(241); f.fresh(p); p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 1); f.cast(); f.ticks(24); f.ck(EmperorArts.fractured(p, enemy), "two independently witnessed attacks fracture concentration"); f.ticks(80); f.ck(!EmperorArts.fractured(p, enemy), "authority weakness expires");

            // Two pursuers swap their existing targets and get the originals back within 60 ticks.
            ready(f, 5, "revamp_black_emperor_desordem"); enemy.snapTo(f.at.add(-2, 0, 3)); var other = f.zombie(2, 3); var victimA = f.zombie(-2, 6); var victimB = f.zombie(2, 6); enemy.setTarget(victimA); other.setTarget(victimB); f.cast(); f.ck(enemy.getTarget() == victimB && other.getTarget() == victimA, "existing targets exchanged"); f.ticks(60); f.ck(enemy.getTarget() == victimA && other.getTarget() == victimB, "target leases restored");
            // The nonce issued by the cast must be accepted for minecraft:speed. That extends 200
            // ticks to 250, a 25% rise, for 19.2. Recasting issues no new nonce, so the same
            // effect cannot be extended again.
            ready(f, 5, "revamp_black_emperor_explorar"); p.setYRot(180); p.addEffect(new MobEffectInstance(MobEffects.SPEED, 200)); sp = f.sp(); f.cast(); f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), "minecraft:speed"), "effect choice is server-issued"); f.ck(p.getEffect(MobEffects.SPEED).getDuration() == 250, "benefit duration grows once by 25 percent"); f.near(f.sp(), sp - 19.2, "effect exploitation price"); f.cast(); f.ck(InteractionMenus.nonce(p).isEmpty(), "same effect cannot compound");
            // Casting before EmperorArts.distorted has recorded anything is free. After it, one
            // cast costs 9.6, and a repeat adds no further cost.
            ready(f, 5, "revamp_black_emperor_inversao"); sword(f); enemy.snapTo(f.at.add(0, 0, 4)); sp = f.sp(); f.cast(); f.near(f.sp(), sp, "no fake distortion opening"); EmperorArts.distorted(p, enemy); f.cast(); f.near(f.sp(), sp - 9.6, "verified deflection opens one reaction"); f.cast(); f.near(f.sp(), sp - 9.6, "reaction cannot replay");

            // The permission callback denies every position, so the shortcut must charge nothing.
            // It is then restored to allow all, since later scenarios depend on it.
            ready(f, 6, "revamp_black_emperor_atalho"); sp = f.sp(); WorldService.setUsePermission((actor,pos) -> false); f.cast(); f.near(f.sp(), sp, "world protection prevents movement payment"); WorldService.setUsePermission((actor,pos) -> true);

            // The other zombies' targets are cleared so that the enemy is the lone pursuer, and
            // disorder then costs 28.8. A direct setTarget(p) straight after must not take effect,
            // but the target returns by 60 ticks.
            ready(f, 5, "revamp_black_emperor_desordem"); enemy.snapTo(f.at.add(0, 0, 3)); enemy.setTarget(p); other.setTarget(null); victimA.setTarget(null); victimB.setTarget(null); sp = f.sp(); f.cast(); f.near(f.sp(), sp - 28.8, "disorder works with one pursuer"); f.ck(enemy.getTarget() == null, "single pursuer loses attack priority"); enemy.setTarget(p); f.ck(enemy.getTarget() == null, "native AI retargeting cannot erase the paid pause"); f.ticks(60); f.ck(enemy.getTarget() == p, "single pursuit recovers after exact lease");

            // Persuasion rejects an immediate setTarget. One point of player damage, after
            // fresh(enemy), lets the next setTarget(p) take effect at once.
            ready(f, 9, "revamp_black_emperor_persuasao"); enemy.snapTo(f.at.add(0, 0, 3)); enemy.setTarget(p); f.aim(enemy.getEyePosition()); f.cast(); f.ticks(16); enemy.setTarget(p); f.ck(enemy.getTarget() == null, "persuasion blocks immediate AI retarget"); f.fresh(enemy); enemy.hurtServer(f.l, f.l.damageSources().playerAttack(p), 1); enemy.setTarget(p); f.ck(enemy.getTarget() == p, "damage releases persuasion immediately");
            f.report("emperor", 12);
            // The returned value is f.checks as it stands after the report call.
            return f.checks;
        }
    }

    private EmperorSmoke() {}
}
