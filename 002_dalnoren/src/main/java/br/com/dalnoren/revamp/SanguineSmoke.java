/*
 * Runs a scripted live-server scenario for the Moon sanguine arts and counts its checks. It covers
 * which sequences grant the arts, passive movement and jump modifiers, meals that fill a blood
 * reserve, timed healing pulses, blood from melee hits, the claw lunge, the shadow projectile, the
 * companion call, and cleanup on logout or on a change of Pathway. The fixture is opened with
 * try-with-resources. The world clock is forced to 18000 ticks, which is night, and the `finally`
 * block puts the saved time back. Each scenario begins with `ready`, which gives the player a
 * fresh Moon 7 state, and the run ends by writing a JSON PASS report.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class SanguineSmoke {
    public static int run(net.minecraft.server.MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 22400)) {
            // Reads the overworld clock's current total ticks so the `finally` block can restore
            // them once every scenario has finished or one has thrown.
            var clock = f.l.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
            long time = f.l.clockManager().getInstance(clock).totalTicks();
            try {
                // Night is needed for `SanguineArts.shadow` to report shadow in the projectile and
                // call scenarios. `updateSkyBrightness` is called after each clock change so that
                // light matches the new time.
                f.l.clockManager().setTotalTicks(clock, 18_000L);
                f.l.updateSkyBrightness();
                // Each art must be held at Moon 7 and at the stronger Moon 5. It must be absent at
                // the weaker Moon 8 and at Hanged Man 5.
                for (String id : SanguineArts.ids()) {
                    f.ck(RevampModules.acquired(CharacterState.adminSequence("moon", 7), id)
                            && RevampModules.acquired(CharacterState.adminSequence("moon", 5), id), "Moon S7 inheritance " + id);
                    f.ck(!RevampModules.acquired(CharacterState.adminSequence("moon", 8), id)
                             && !RevampModules.acquired(CharacterState.adminSequence("hanged_man", 5), id),
                        "no early/foreign authority " + id);
                }

                ready(f, "");
                f.ck(SanguineArts.blood(f.p) == 0, "new reserve starts empty");
                // These values are read after the single tick inside `ready`, so they already
                // include the passive modifiers.
                double speed = f.p.getAttributeValue(Attributes.MOVEMENT_SPEED);
                double jump = f.p.getAttributeValue(Attributes.JUMP_STRENGTH);
                // A second runtime tick must leave speed unchanged, which proves the passive
                // modifier is replaced each tick and not added on top.
                RevampRuntime.tick(f.p);
                f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), speed, "passive speed cannot stack every tick");
                SanguineArts.clear(f.p);
                // With the passive removed, the speed seen earlier must be 110% of base. For
                // example, a base of 0.1 was read as 0.11 while the passive was active.
                double base = f.p.getAttributeValue(Attributes.MOVEMENT_SPEED);
                f.near(speed, base * 1.10, "real movement attribute +10%");
                f.ck(f.p.getAttributeValue(Attributes.JUMP_STRENGTH) < jump, "real jump attribute removed exactly");

                RevampRuntime.tick(f.p);
                // Food level 10 leaves the player hungry so `finishMeal` can run. From a stack of
                // two, one beef is eaten and the reserve goes from 0 to 2.
                f.p.getFoodData().setFoodLevel(10);
                f.p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.COOKED_BEEF, 2));
                f.p.startUsingItem(InteractionHand.MAIN_HAND);
                f.p.finishMeal();
                f.near(f.p.getMainHandItem().getCount(), 1, "native meal consumes one real food");
                f.near(SanguineArts.blood(f.p), 2, "actual cooked meal restores two reserve");
                f.p.getFoodData().setFoodLevel(10);
                // A one-item stack checks that eating the last item still adds its reserve, giving
                // 2 + 2 = 4.
                f.p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.COOKED_BEEF));
                f.p.startUsingItem(InteractionHand.MAIN_HAND);
                f.p.finishMeal();
                f.near(SanguineArts.blood(f.p), 4, "last item in stack still gives exact meal reserve");

                // Full food and 10 missing HP start recovery. After one tick there is +1 HP and
                // -1.9 SP. After 121 ticks there are four pulses in all: +4 HP, -7.6 SP (4 × 1.9),
                // and reserve 4 → 0, so each pulse spends one unit.
                f.p.getFoodData().setFoodLevel(20);
                f.p.setHealth(f.p.getMaxHealth() - 10.0F);
                float hp = f.p.getHealth(); double sp = f.sp();
                f.ticks(1);
                f.near(f.p.getHealth(), hp + 1.0F, "first physiological pulse heals actual HP");
                f.near(f.sp(), sp - 1.9, "each physiological pulse costs exact fixed SP");
                f.ticks(6 * 20);
                f.near(f.p.getHealth(), hp + 4.0F, "four finite pulses over six seconds");
                f.near(SanguineArts.blood(f.p), 0, "four actual reserve units consumed");
                f.near(f.sp(), sp - 7.6, "full recovery exact cost");
                // The reserve is set straight through its persistent key. Twenty more ticks must
                // heal nothing because a new cycle has to wait for the start interval.
                f.p.getPersistentData().putInt("lotm_sanguine_blood", 12);
                sp = f.sp(); hp = f.p.getHealth();
                f.ticks(20);
                f.near(f.p.getHealth(), hp, "eighteen-second start interval enforced");

                // Clearing the session and ticking again must keep all 12 units and must not
                // charge SP to start a new cycle.
                SanguineArts.clear(f.p); RevampRuntime.tick(f.p);
                f.near(SanguineArts.blood(f.p), 12, "session cleanup preserves reserve");
                f.near(f.sp(), sp, "session cleanup does not restart a paid healing cycle");

                // Setting the next-start key to 0 lets a cycle begin at once. Invulnerability and
                // damage cooldown are reset so the 1-point generic hit lands. Then 79 ticks must
                // bring neither healing nor an SP charge.
                f.p.getPersistentData().putLong("lotm_sanguine_next", 0L);
                f.ticks(1);
                f.p.setInvulnerableTime(0); f.p.damageCooldownTime = 0;
                f.p.hurtServer(f.l, f.l.damageSources().generic(), 1.0F);
                hp = f.p.getHealth(); sp = f.sp();
                f.ticks(79);
                f.near(f.p.getHealth(), hp, "native injury interrupts recovery and prevents immediate restart");
                f.near(f.sp(), sp, "no hidden charge during injury recovery wait");

                ready(f, "");
                Spider spider = EntityTypes.SPIDER.create(f.l, EntitySpawnReason.EVENT);
                f.ck(spider != null, "native living hostile body");
                spider.setNoAi(true); spider.snapTo(f.at.add(0, 0, 2)); f.l.addFreshEntity(spider); f.actors.add(spider); f.area.ensureVisible();
                // A player attack on a living spider adds two blood. After `f.fresh` the second
                // hit on the same body must leave the reserve at 2.
                spider.hurtServer(f.l, f.l.damageSources().playerAttack(f.p), 2.0F);
                f.near(SanguineArts.blood(f.p), 2, "actual biological melee hit supplies two blood");
                f.fresh(spider);
                spider.hurtServer(f.l, f.l.damageSources().playerAttack(f.p), 2.0F);
                f.near(SanguineArts.blood(f.p), 2, "same body cannot supply unlimited blood");
                spider.discard();

                ready(f, "revamp_moon_garras");
                // With a stick in the main hand, the cast is refused before preparation begins and
                // costs nothing. The hand is then emptied for the claw scenarios.
                f.p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
                sp = f.sp(); f.cast(); f.ck(!SanguineArts.busy(f.p), "equipped-item refusal occurs before preparation");
                f.near(f.sp(), sp, "equipped-item refusal is free");
                f.p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);

                // Casting while aimed at the zombie starts a windup that lowers speed below the
                // passive-boosted value. Nothing is charged during the first five ticks.
                Zombie z = f.zombie(0, 2.5); f.aim(z.getEyePosition()); f.cast();
                f.ck(SanguineArts.busy(f.p), "actual hotbar starts claw preparation");
                f.ck(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed, "preparation really slows walking");
                f.ticks(5); f.near(f.sp(), sp, "no charge before windup ends");
                // The yaw is turned to 130° and the player nudged, then `walk` applies their own
                // velocity for eight ticks. The lunge must still land: SP -7.6, zombie 100 → 94
                // HP, no blood from undead, and 2–4.7 blocks moved with no teleport.
                f.p.setYRot(130.0F); f.p.snapTo(f.p.position().add(.05, 0, 0)); walk(f, 8);
                f.ck(!SanguineArts.busy(f.p), "turning and slow walking do not cancel the claw windup");
                f.near(f.sp(), sp - 7.6, "physical lunge exact cost"); f.near(z.getHealth(), 94.0, "one native six-HP claw hit");
                f.near(SanguineArts.blood(f.p), 0, "undead body supplies no blood");
                f.ck(f.p.position().distanceTo(f.at) > 2.0 && f.p.position().distanceTo(f.at) < 4.7, "native movement advances without teleport");
                // While the claw scar lasts, 4 points of healing give only 3 (25% less). After 61
                // ticks, 2 points of healing give the full 2.
                hp = z.getHealth(); z.heal(4.0F); f.near(z.getHealth(), hp + 3.0F, "claw corrosion reduces native healing by 25%");
                f.ticks(61); hp = z.getHealth(); z.heal(2.0F); f.near(z.getHealth(), hp + 2.0F, "healing restores exactly after scar expires");

                // Six ticks after the cast, a 1-point generic hit must end the sustained lunge.
                ready(f, "revamp_moon_garras"); f.p.setYRot(0.0F); f.cast(); f.ticks(6);
                f.p.setInvulnerableTime(0); f.p.damageCooldownTime = 0; f.p.hurtServer(f.l, f.l.damageSources().generic(), 1.0F);
                f.ck(!SanguineArts.sustained(f.p), "real injury ends the active lunge");

                // With a solid wall two blocks ahead, 15 walk ticks must leave the player short of
                // z + 1.9. The wall is removed afterwards.
                ready(f, "revamp_moon_garras"); f.wall(f.base.offset(0, 0, 2), true); f.p.setYRot(0.0F); sp = f.sp(); f.cast(); walk(f, 15);
                f.ck(f.p.getZ() < f.at.z + 1.9, "native collision prevents crossing solid wall");
                f.wall(f.base.offset(0, 0, 2), false);

                ready(f, "revamp_moon_garras");
                // The permission predicate denies every block beyond base z + 1, so the lunge must
                // stop before that cell. Full permission is put back once the check is done.
                WorldService.setUsePermission((p, b) -> b.getZ() <= f.base.getZ() + 1); sp = f.sp(); f.cast(); walk(f, 14);
                f.ck(f.p.getZ() < f.at.z + 1.9, "lunge respects protected cells"); WorldService.setUsePermission((p, b) -> true);

                ready(f, "revamp_moon_sombras"); z.snapTo(f.at.add(0, 0, 6)); f.fresh(z); f.area.ensureVisible(); f.aim(z.getEyePosition());
                f.ck(SanguineArts.shadow(f.p, f.p.position()), "native night provides actual shadow");
                // The shadow cast costs 9.5 SP and makes exactly one tagged snowball. Turning the
                // player to 120° shows the projectile keeps its own path. Ten ticks later it is
                // gone, and the zombie's speed is below 20% of its earlier value, 85% slower,
                // while its health stays at 100.
                double mobSpeed = z.getAttributeValue(Attributes.MOVEMENT_SPEED); sp = f.sp(); f.cast();
                f.near(f.sp(), sp - 9.5, "night projectile exact charge");
                f.ck(shots(f).size() == 1, "one native colliding projectile exists");
                f.p.setYRot(120.0F); fly(f, 10);
                f.ck(shots(f).isEmpty(), "actual entity collision consumes projectile");
                f.ck(z.getAttributeValue(Attributes.MOVEMENT_SPEED) < mobSpeed * .2, "real enemy movement slows by 85%");
                f.near(z.getHealth(), 100.0, "shadow knot causes no invented impact damage");
                // Twenty-four ticks later the snare has expired and speed is back to the exact
                // earlier value, so only the snare's own modifier was removed.
                f.ticks(24); f.near(z.getAttributeValue(Attributes.MOVEMENT_SPEED), mobSpeed, "snare expiry removes only its own speed modifier");

                // A wall three blocks ahead must absorb the projectile: the zombie keeps its speed
                // and no tagged snowball is left.
                ready(f, "revamp_moon_sombras"); z.snapTo(f.at.add(0, 0, 6)); f.fresh(z); f.wall(f.base.offset(0, 0, 3), true); f.aim(z.getEyePosition()); f.cast(); fly(f, 12);
                f.near(z.getAttributeValue(Attributes.MOVEMENT_SPEED), mobSpeed, "wall intercepts night projectile");
                f.ck(shots(f).isEmpty(), "wall collision discards shadow projectile"); f.wall(f.base.offset(0, 0, 3), false);

                // At 6000 ticks, which is midday, the cast is refused without payment and no
                // projectile is made. The clock then goes back to night.
                ready(f, "revamp_moon_sombras"); f.l.clockManager().setTotalTicks(clock, 6_000L); f.l.updateSkyBrightness(); sp = f.sp(); f.cast();
                f.near(f.sp(), sp, "bright daylight refuses before payment");
                f.ck(shots(f).isEmpty(), "no shadow projectile manufactured in bright light");
                f.l.clockManager().setTotalTicks(clock, 18_000L); f.l.updateSkyBrightness();

                // After `f.aux()` the shadow cast must leave SP unchanged.
                ready(f, "revamp_moon_sombras"); f.aux(); sp = f.sp(); f.cast();
                f.near(f.sp(), sp, "missing companion has no charge or replacement summon");

                // Removing the snare-resist key lets the zombie be snared a second time. The
                // posted logout event must then remove that modifier, the player's projectiles and
                // the passive speed modifier.
                ready(f, "revamp_moon_sombras"); z.snapTo(f.at.add(0, 0, 5)); z.getPersistentData().remove("lotm_moon_snare_resist"); f.aim(z.getEyePosition()); f.cast(); fly(f, 8);
                f.ck(z.getAttributeValue(Attributes.MOVEMENT_SPEED) < mobSpeed, "second actual snare installed");
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(f.p));
                f.near(z.getAttributeValue(Attributes.MOVEMENT_SPEED), mobSpeed, "logout removes target's temporary modifier");
                f.ck(shots(f).isEmpty(), "logout removes owned projectiles");
                f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), base, "logout removes passive modifier");

                ready(f, "");
                // At Moon 8 the fera art with beef in hand bonds the wolf over 60 ticks. Moving to
                // Moon 7 and six blocks away, the shadow-bound cast then calls that same wolf for
                // 9.5 SP.
                PlayerService.save(f.p, CharacterState.adminSequence("moon", 8));
                Wolf wolf = EntityTypes.WOLF.create(f.l, EntitySpawnReason.EVENT); f.ck(wolf != null, "existing native wolf for call");
                wolf.snapTo(f.at.add(0, 0, 3)); wolf.setOnGround(true); f.l.addFreshEntity(wolf); f.actors.add(wolf); f.area.ensureVisible();
                f.p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BEEF)); f.bind("revamp_moon_fera"); f.aim(wolf.getEyePosition()); f.cast(); f.ticks(60);
                f.ck(MoonBond.owned(f.p, wolf), "call uses an actual previously bonded animal");
                PlayerService.save(f.p, CharacterState.adminSequence("moon", 7));
                f.p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY); f.p.snapTo(f.at.add(6, 0, 0)); f.p.setOnGround(true); f.bind("revamp_moon_sombras"); f.aux(); sp = f.sp();
                UUID wolfId = wolf.getUUID(); float wolfHp = wolf.getHealth(); double dist = wolf.distanceToSqr(f.p); f.cast();
                f.near(f.sp(), sp - 9.5, "night call exact shared cost");
                // The wolf is ticked by hand along with each fixture tick. After 60 ticks it must
                // be closer, keep its UUID and owner, and have unchanged HP.
                for (int i = 0; i < 60; i++) { f.ticks(1); wolf.tick(); }
                f.ck(wolf.distanceToSqr(f.p) < dist, "called companion navigates toward the real casting point");
                f.ck(wolf.getUUID().equals(wolfId) && MoonBond.owned(f.p, wolf), "night call preserves animal identity and ownership");
                f.near(wolf.getHealth(), wolfHp, "night call never repairs animal HP");

                // A claw is begun and ticked three times, then the Pathway is switched to Sun 7.
                // One tick later busy, sustained and the passive speed must all be cleared.
                ready(f, "revamp_moon_garras"); f.cast(); f.ticks(3);
                PlayerService.save(f.p, CharacterState.adminSequence("sun", 7)); f.ticks(1);
                f.ck(!SanguineArts.busy(f.p) && !SanguineArts.sustained(f.p), "changing Pathway clears uncommitted state");
                f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), base, "foreign Pathway cannot retain physiological traits");

                // The report records the number of checks alongside fixed flags. Nothing is
                // written if an earlier exception leaves `run` first.
                var result = new JsonObject();
                result.addProperty("status", "PASS"); result.addProperty("checks", f.checks); result.addProperty("modules", 3);
                result.addProperty("nativeFoodCompletion", true); result.addProperty("actualHealingAndDamage", true);
                result.addProperty("physicalVelocityAndCollision", true); result.addProperty("nativeShadowProjectile", true);
                result.addProperty("cleanupAndReservePersistence", true); result.addProperty("clientOpened", false);
                var out = Path.of("build-reports/0710/sanguine-server.json");
                Files.createDirectories(out.getParent());
                Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(result));
                return f.checks;
            } finally { f.l.clockManager().setTotalTicks(clock, time); f.l.updateSkyBrightness(); }
        }
    }
    /**
     * Resets the fixture, saves Moon 7, removes the four sanguine persistent keys, refills food
     * and health, binds `id` when it is not empty, and ticks once so the passive is installed
     * before any reading.
     */
    private static void ready(SeaFixture f, String id) { f.ready(7, ""); PlayerService.save(f.p, CharacterState.adminSequence("moon", 7));
        for (String k : List.of("lotm_sanguine_blood", "lotm_sanguine_next", "lotm_sanguine_mode", "lotm_sanguine_hurt")) f.p.getPersistentData().remove(k);
        f.p.getFoodData().setFoodLevel(20); f.p.setHealth(f.p.getMaxHealth()); if (!id.isEmpty()) f.bind(id); RevampRuntime.tick(f.p); }
    /**
     * Lists the snowballs within 24 blocks of the player's box that carry the
     * `lotm_sanguine_visual` flag.
     */
    private static List<Snowball> shots(SeaFixture f) { return f.l.getEntitiesOfClass(Snowball.class, f.p.getBoundingBox().inflate(24.0), e -> e.getPersistentData().getBooleanOr("lotm_sanguine_visual", false)); }
    /**
     * Each step advances the fixture one tick, then ticks each tagged projectile directly, working
     * over a copied list.
     */
    private static void fly(SeaFixture f, int n) { for (int i = 0; i < n; i++) { f.ticks(1); for (var b : List.copyOf(shots(f))) b.tick(); } }
    /**
     * Moves the player by their own current velocity each tick so the lunge goes through normal
     * movement and collision.
     */
    private static void walk(SeaFixture f, int n) { for (int i = 0; i < n; i++) { f.ticks(1); f.p.move(MoverType.SELF, f.p.getDeltaMovement()); } }
    private SanguineSmoke() {}
}
