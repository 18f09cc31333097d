/*
 * Runs a server-side smoke test of the MoonBond animal-companion abilities against real entities,
 * returning the running count kept in f.checks. It first checks module registration and sequence
 * gating, then takes one wolf through a refused capture of another player's pet, binding, archive
 * reload, a round trip to the Nether, following, guarding, attacking, interception, perception and
 * release. It then binds and releases a cat, fox and ocelot, and ends by contrasting a posted
 * death event with a real death. The helpers share the fixture's entity and actor list, and ready
 * must run before each new binding.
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

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class MoonBondSmoke {
    /**
     * Saves a moon sequence 8 state and selects revamp_moon_fera; it is called again before each
     * later species so every binding starts from the same saved state.
     */
    private static void ready(SeaFixture f) {
        f.ready(8, "");
        PlayerService.save(f.p, CharacterState.adminSequence("moon", 8));
        f.bind("revamp_moon_fera");
    }
    /**
     * Takes a fresh snapshot on every call, so reads made after a teleport or death see the
     * current "animal", "dimension" and "loaded" fields of the "moonBond" child.
     */
    private static JsonObject status(SeaFixture f) {
        JsonObject out = new JsonObject(); MoonBond.snapshot(f.p, out);
        return out.getAsJsonObject("moonBond");
    }
    /**
     * Spawns an adult (age 0) of the given type with AI on, 3 blocks along z from f.at, and adds
     * it to f.actors.
     */
    private static Animal beast(SeaFixture f, EntityType<? extends Animal> type) {
        Animal a = (Animal) type.create(f.l, EntitySpawnReason.EVENT);
        f.ck(a != null, "native animal created"); a.setAge(0); a.setNoAi(false);
        a.snapTo(f.at.add(0, 0, 3)); a.setOnGround(true); f.l.addFreshEntity(a);
        f.actors.add(a); f.area.ensureVisible(); return a;
    }
    /**
     * Two casts with sneak held: the bond must survive the first, which only confirms, and be gone
     * after the second. Sneak is then cleared so later casts act normally.
     */
    private static void release(SeaFixture f, Animal a) {
        f.bind("revamp_moon_fera"); f.p.setShiftKeyDown(true); f.cast();
        f.ck(MoonBond.owned(f.p, a), "release first action is confirmation only"); f.cast();
        f.p.setShiftKeyDown(false);
        f.ck(!MoonBond.owned(f.p, a) && status(f).get("animal").getAsString().isEmpty(), "confirmed release clears only the LotM bond");
    }
    /**
     * Gives two of the food, aims at the animal's eyes and casts. f.sp() must stay unchanged for
     * 59 ticks, then drop by exactly 7.0 on tick 60 even though the yaw was turned to 110 first,
     * and the stack must go from 2 to 1. This shows the bond commits only on the 60th tick and
     * uses the aim from cast time.
     */
    private static void bind(SeaFixture f, Animal a, Item food) {
        f.p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(food, 2)); f.bind("revamp_moon_fera");
        f.aim(a.getEyePosition()); double sp = f.sp(); f.cast();
        f.ck(MoonBond.busy(f.p), "actual hotbar begins native animal handling");
        f.ticks(59); f.near(f.sp(), sp, "uncommitted bond has no charge");
        f.p.setYRot(110f); f.ticks(1); f.ck(MoonBond.owned(f.p, a), "initial aim retained while turning");
        f.near(f.sp(), sp - 7.0, "exact Beast Tamer binding cost");
        f.near(f.p.getMainHandItem().getCount(), 1.0, "one real food consumed"); f.ck(!a.isNoAi() && a.isAlive(), "animal remains real and has native AI");
    }
    /**
     * Calls a.tick() after each fixture tick so the animal's own goals and movement run on every
     * step.
     */
    private static void nativeTicks(SeaFixture f, Animal a, int ticks) {
        for (int n = 0; n < ticks; n++) { f.ticks(1); a.tick(); }
    }

    public static int run(MinecraftServer server) throws Exception {
        // Try-with-resources closes the fixture whether the run returns or throws.
        try (SeaFixture f = new SeaFixture(server, 21760)) {
            f.ck(RevampModules.ids().containsAll(ApothecaryArts.ids()) && RevampModules.ids().containsAll(MoonBond.ids()), "registered Moon executors");
            // Each MoonBond id must be acquired at moon sequences 8 and 5 but not at moon 9 or at
            // hanged_man 5.
            for (String id : MoonBond.ids()) {
                f.ck(RevampModules.acquired(CharacterState.adminSequence("moon", 8), id)
                        && RevampModules.acquired(CharacterState.adminSequence("moon", 5), id), "proper inheritance " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("moon", 9), id)
                        && !RevampModules.acquired(CharacterState.adminSequence("hanged_man", 5), id), "no early or foreign animal control " + id);
            }
            ready(f);
            // A wolf tamed by a second probe player: casting at it must neither start handling nor
            // bind, and f.sp() must not change.
            Animal foreign = beast(f, EntityTypes.WOLF);
            SeaFixture.Probe other = new SeaFixture.Probe(f.l, "OtherHandler"); other.snapTo(f.at.add(6, 0, 0));
            f.l.addNewPlayer(other); f.actors.add(other);
            ((TamableAnimal) foreign).tame(other);
            f.p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BEEF, 2)); f.aim(foreign.getEyePosition());
            double sp = f.sp(); f.cast();
            f.ck(!MoonBond.busy(f.p) && !MoonBond.owned(f.p, foreign), "another player's pet cannot be taken");
            f.near(f.sp(), sp, "foreign ownership refusal is free"); foreign.discard();
            Animal wolf = beast(f, EntityTypes.WOLF); bind(f, wolf, Items.BEEF);
            f.ck(((TamableAnimal) wolf).isOwnedBy(f.p), "vanilla wolf ownership is consistent with the bond");
            UUID identity = wolf.getUUID();
            // Clears the bond, then reloads it; the bond must return with the same UUID, so it is
            // restored from stored data rather than from the live entity.
            MoonBond.clear(f.p); MoonBond.reload(server);
            f.ck(MoonBond.owned(f.p, wolf) && status(f).get("animal").getAsString().equals(identity.toString()),
                    "archive eviction preserves the exact native companion identity");
            ServerLevel nether = server.getLevel(Level.NETHER); f.ck(nether != null, "native second dimension exists");
            Vec3 away = new Vec3(f.at.x, 128.0, f.at.z);
            // Loads the destination chunk at y 128 in the Nether before the teleport.
            nether.getChunkAt(BlockPos.containing(away));
            Animal original = wolf;
            // teleport returns a new entity; it must carry the same UUID while the old one is
            // removed.
            Entity transferred = wolf.teleport(new TeleportTransition(nether, away, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
            f.ck(transferred instanceof Animal && transferred.getUUID().equals(identity) && original.isRemoved(),
                    "native dimension transfer preserves one animal identity and removes original body");
            f.actors.add(transferred);
            // While the wolf is in another dimension, status must report the Nether with loaded
            // false.
            f.ck(status(f).get("dimension").getAsString().equals("minecraft:the_nether")
                    && !status(f).get("loaded").getAsBoolean(), "persistent bond follows the real animal dimension without remote control");
            Entity returned = transferred.teleport(new TeleportTransition(f.l, f.at.add(0, 0, 3), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
            f.ck(returned instanceof Animal && returned.getUUID().equals(identity) && transferred.isRemoved(),
                    "native return produces no simultaneous companion copy");
            // The old reference is removed after the return trip, so the returned entity replaces
            // it.
            wolf = (Animal) returned; wolf.setOnGround(true); f.actors.add(wolf); f.area.ensureVisible();
            f.ck(status(f).get("loaded").getAsBoolean() && MoonBond.owned(f.p, wolf),
                    "reunited handler can use the original bond after native portal travel");
            // With a bond already held, casting at a fox must not bind it and must leave the wolf
            // bound.
            Animal extra = beast(f, EntityTypes.FOX); f.aim(extra.getEyePosition()); f.cast();
            f.ck(!MoonBond.owned(f.p, extra) && MoonBond.owned(f.p, wolf), "normal use with an existing bond never creates a second animal");
            extra.discard();

            // Moves the handler 6 blocks along x and casts; after 60 ticks the wolf must be closer
            // than before.
            f.p.snapTo(f.at.add(6, 0, 0)); f.p.setOnGround(true); f.cast();
            double distance = wolf.distanceToSqr(f.p); nativeTicks(f, wolf, 60);
            f.ck(wolf.distanceToSqr(f.p) < distance, "native AI and navigation actually follow the handler");
            // After f.aux() and a cast, the wolf must stay within 2 blocks (squared distance 4.0)
            // of its spot while the handler moves 9 blocks away.
            f.aux(); f.cast(); Vec3 guard = wolf.position(); f.p.snapTo(f.at.add(9, 0, 0)); nativeTicks(f, wolf, 30);
            f.ck(wolf.position().distanceToSqr(guard) < 4.0, "guard retains its actual physical location");
            // Even with the handler 30 blocks away, the wolf may move at most 2 blocks in 6 ticks.
            Vec3 before = wolf.position(); f.p.snapTo(f.at.add(30, 0, 0)); nativeTicks(f, wolf, 6);
            f.ck(wolf.position().distanceToSqr(before) < 4.0, "distance does not trigger vanilla owner teleport under the handling goal");
            f.p.snapTo(f.at.add(6, 0, 0)); f.p.setOnGround(true);
            // After f.aux() and a cast aimed at the zombie, 100 ticks must lower its health.
            Zombie enemy = f.zombie(7.0, 2.0); f.aux(); f.aim(enemy.getEyePosition()); f.cast();
            float hp = enemy.getHealth(); nativeTicks(f, wolf, 100);
            f.ck(enemy.getHealth() < hp, "native companion navigation and actual melee deal health damage");
            // Waits 201 ticks before the first revamp_moon_comando cast.
            f.bind("revamp_moon_comando"); f.ticks(201);
            // With the permission callback always false, the cast must leave f.sp() unchanged; the
            // callback is then set back to always true.
            WorldService.setUsePermission((p, b) -> false); sp = f.sp(); f.cast();
            f.near(f.sp(), sp, "protection denial never charges a pack command");
            // Handler 2 blocks along x, wolf 3 along z, yaw 0; an accepted cast shows as a
            // cooldown above zero.
            WorldService.setUsePermission((p, b) -> true); f.p.snapTo(f.at.add(2, 0, 0)); wolf.snapTo(f.at.add(0, 0, 3));
            wolf.setOnGround(true); f.p.setOnGround(true); f.p.setYRot(0); f.cast();
            f.ck(PlayerService.state(f.p).cooldownRemaining("revamp_moon_comando", f.clock.getGameTime()) > 0,
                    "physical interception order accepted by the actual hotbar");
            nativeTicks(f, wolf, 40);
            f.ck(!wolf.isPermanentlyInvulnerable(), "interception never gives an invulnerable shield");
            float beastHP = wolf.getHealth();
            // Arrow starts 2 blocks east of the wolf at height 0.65 and moves 1 block per tick
            // toward it without gravity. The loop runs at most 5 ticks and stops once the arrow is
            // gone.
            Arrow arrow = (Arrow) EntityTypes.ARROW.create(f.l, EntitySpawnReason.EVENT);
            f.ck(arrow != null, "native hostile projectile");
            arrow.setOwner(enemy); arrow.setBaseDamage(2.0); arrow.setNoGravity(true);
            arrow.setPos(wolf.position().add(2.0, 0.65, 0.0)); arrow.setDeltaMovement(-1.0, 0.0, 0.0);
            f.l.addFreshEntity(arrow); f.actors.add(arrow);
            for (int n = 0; n < 5 && arrow.isAlive(); n++) { f.ticks(1); arrow.tick(); }
            f.ck(wolf.getHealth() < beastHP, "actual arrow collision damages the physical companion");

            // Entry must cost 2.8 and cut movement speed below a tenth. After 20 ticks the total
            // must be 3.5, which is 2.8 plus 0.7.
            f.bind("revamp_moon_percepcao"); f.aim(wolf.getEyePosition()); sp = f.sp();
            double speed = f.p.getAttributeValue(Attributes.MOVEMENT_SPEED); f.cast();
            f.ck(MoonBond.busy(f.p), "beast senses start without a remote camera");
            f.near(f.sp(), sp - 2.8, "perception entry cost");
            f.ck(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed * 0.1, "handler body is physically slowed during the sensory link");
            f.p.setYRot(170f); f.ticks(20); f.near(f.sp(), sp - 3.5, "perception upkeep pays 0.7 SP after one active second");
            f.ck(MoonBond.busy(f.p), "turning alone does not cancel the sensory link");
            // A 0.4-block move ends the link; speed must equal the saved value and the cooldown
            // must start.
            f.p.snapTo(f.p.position().add(0.4, 0, 0)); f.ticks(1);
            f.ck(!MoonBond.busy(f.p), "moving the body ends the sensory link");
            f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), speed, "sensory movement modifier is restored exactly");
            f.ck(PlayerService.state(f.p).cooldownRemaining("revamp_moon_percepcao", f.clock.getGameTime()) > 0, "sensory cooldown starts after ending");
            // Waits 281 ticks and casts again. Invulnerable time and damageCooldownTime are zeroed
            // so the 1-point hit is applied and ends the link.
            f.ticks(281); f.aim(wolf.getEyePosition()); f.cast(); f.p.setInvulnerableTime(0); f.p.damageCooldownTime = 0;
            f.p.hurtServer(f.l, f.l.damageSources().generic(), 1f); f.ck(!MoonBond.busy(f.p), "actual injury ends beast perception");
            f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), speed, "injury restores normal movement");
            // Posts a logout event, then reloads; the bond must still hold the wolf.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(f.p)); MoonBond.reload(server);
            f.ck(MoonBond.owned(f.p, wolf), "logout removes sensory presentation but preserves the real bond");
            release(f, wolf); f.ck(((TamableAnimal) wolf).isOwnedBy(f.p),
                    "releasing the LotM bond does not steal or erase vanilla pet ownership"); wolf.discard();

            // Each pair is a species and its food; the casts out of Object[] are unchecked.
            for (Object[] pair : List.of(
                    new Object[]{EntityTypes.CAT, Items.COD}, new Object[]{EntityTypes.FOX, Items.SWEET_BERRIES},
                    new Object[]{EntityTypes.OCELOT, Items.COD})) {
                ready(f); Animal a = beast(f, (EntityType<? extends Animal>) pair[0]); bind(f, a, (Item) pair[1]);
                release(f, a); a.discard();
            }

            ready(f); Animal mortal = beast(f, EntityTypes.WOLF); bind(f, mortal, Items.BEEF);
            // A death event posted for a living wolf must not free the bond. Only after 10000
            // damage kills it does confirmDeaths clear the animal.
            LivingDeathEvent phantomDeath = new LivingDeathEvent(mortal, f.l.damageSources().generic());
            NeoForge.EVENT_BUS.post(phantomDeath); MoonBond.confirmDeaths(server);
            f.ck(MoonBond.owned(f.p, mortal), "synthetic death of a living animal cannot free or duplicate the bond");
            mortal.hurtServer(f.l, f.l.damageSources().generic(), 10000f); f.ck(!mortal.isAlive(), "companion has an actual native death");
            MoonBond.confirmDeaths(server);
            f.ck(!MoonBond.owned(f.p, mortal) && status(f).get("animal").getAsString().isEmpty(),
                    "confirmed native death frees one slot without resurrection or replacement");

            // Report values are fixed apart from checks; parent directories are created before the
            // file is written.
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS"); report.addProperty("modules", 3);
            report.addProperty("checks", f.checks); report.addProperty("species", 4);
            report.addProperty("nativeNavigationAndCombat", true); report.addProperty("realIdentityAndDeath", true);
            report.addProperty("ownershipAndPersistence", true); report.addProperty("sensoryCostsAndLifecycle", true);
            report.addProperty("nativeDimensionTransfer", true);
            report.addProperty("clientOpened", false);
            Path path = Path.of("build-reports/0670/beast-server.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return f.checks;
        }
    }
    private MoonBondSmoke() {}
}
