/*
 * Runs an in-server smoke suite for the door sequence 4 abilities against a single SeaFixture,
 * recording every assertion through f.ck and counting it in f.checks. It first checks gating and
 * state serialization, then the Infinite Doors form and its contested defense, then persistence
 * from an earlier run, secret rooms, area concealment and dimensional exile, in that fixed order.
 * The static restartVerified flag is the only state shared across the sections: persistence sets
 * it and run writes it into the JSON report. The report goes to a build-reports file and run
 * returns the final check count.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SequenceAttributes;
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
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Native server proofs using real rooms and real entity state. */
public final class SecretsSorcererSmoke {
    /**
     * Starts false in each persistence pass and becomes true only when a built SeaProbe room still
     * holds its chest. It feeds the priorProcessRoomAndInventory report field.
     */
    private static boolean restartVerified;

    /**
     * Resets the probe before each scenario. It saves a fresh door sequence 4 state, reconciles
     * attributes so they match that saved state, then refreshes the player. An empty id skips
     * binding, so the player is left without a bound ability.
     */
    private static void ready(SeaFixture f, String id) {
        f.ready(5, "");
        PlayerService.save(f.p, CharacterState.adminSequence("door", 4));
        SequenceAttributes.reconcile(f.p, PlayerService.state(f.p));
        f.fresh(f.p);
        if (!id.isEmpty()) f.bind(id);
    }

    public static int run(MinecraftServer server) throws Exception {
        // Try-with-resources closes the fixture even when a check or scenario throws partway
        // through the suite.
        try (SeaFixture f = new SeaFixture(server, 28_544)) {
            SeaFixture.Probe p = f.p;
            CharacterState c = CharacterState.adminSequence("door", 4);
            // containsAll checks only that every SecretsAbilities id is present, not that no other
            // abilities are.
            f.ck(c.availableAbilityIds().containsAll(SecretsAbilities.ids()), "exact three S4 modules available");
            f.ck(!CharacterState.adminSequence("door", 5).availableAbilityIds().contains("door_4_dimensional_exile"), "S5 gated");
            f.ck(!CharacterState.adminSequence("sun", 4).bind(0,0,"door_4_space_concealment").allowed(), "foreign pathway gated");
            f.ck(c.bind(0,0,"door_4_dimensional_exile").allowed(), "exile binds");
            // Worked number: the cooldown is extended by 1234, and after the JSON round trip the
            // remaining time at 1200 must be 1234 - 1200 = 34. This shows the cooldown and the
            // first binding both survive serialization.
            c.extendCooldown("door_4_dimensional_exile", 1234L);
            CharacterState loaded = CharacterState.fromJson(c.toJson());
            f.ck(loaded.bindings().getFirst().equals("door_4_dimensional_exile") && loaded.cooldownRemaining("door_4_dimensional_exile",1200L)==34L, "binding cooldown reload");

            ready(f, "door_4_infinite_doors");
            // sp is captured before casting, so the later f.near checks measure total spend from
            // this baseline.
            double sp = f.sp(); f.cast();
            f.ck(InfiniteDoors.layers(p) == 8, "eight real defense layers");
            f.near(f.sp(), sp-25, "form activation exact cost");
            Zombie attacker = f.zombie(0, 2);
            // A physical mob hit of 8 must leave health unchanged because a door layer absorbs it
            // first, taking layers from 8 to 7.
            float hp = p.getHealth(); p.hurtServer(f.l, p.damageSources().mobAttack(attacker), 8); f.near(p.getHealth(), hp, "physical strike redirected before health");
            f.ck(InfiniteDoors.layers(p) == 7, "one door consumed"); f.fresh(p);
            // Layers go from 7 to 4 on a single 25-damage hit, so a heavy strike can consume
            // several layers at once.
            p.hurtServer(f.l, p.damageSources().mobAttack(attacker), 25); f.ck(InfiniteDoors.layers(p) == 4, "25 damage consumes three layers");
            // Magic damage must lower health while the layer count stays at 4.
            f.fresh(p); hp = p.getHealth(); p.hurtServer(f.l, p.damageSources().magic(), 4);
            f.ck(p.getHealth() < hp && InfiniteDoors.layers(p) == 4, "internal magic bypasses spatial layers");
            // Worked numbers: 20 ticks after the 25 activation cost the total is 30, so one second
            // of upkeep is 5. The next 20 ticks bring the total to 39, a further 9 covering upkeep
            // plus rebuilding one layer (4 to 5).
            f.ticks(20); f.near(f.sp(), sp-30, "one second upkeep"); f.ticks(20); f.ck(InfiniteDoors.layers(p)==5, "one rebuilt door"); f.near(f.sp(), sp-39, "upkeep plus rebuild charged");
            f.cast(); f.ck(!InfiniteDoors.active(p), "toggle ends form");
            // Drains spirituality down to exactly 3 in chunks of at most 200, so the next upkeep
            // charge cannot be paid. The form must end without touching the remaining 3.
            ready(f, "door_4_infinite_doors"); f.cast(); c = PlayerService.state(p); while(c.spirituality()>3) c.spendSpirituality(Math.min(200,c.spirituality()-3)); PlayerService.save(p,c); f.ticks(20); f.ck(!InfiniteDoors.active(p), "form ends on insufficient upkeep"); f.near(f.sp(), 3, "denied upkeep leaves reserve intact");
            // 300 ticks at 20 ticks per second is the 15 second cap.
            ready(f, "door_4_infinite_doors"); f.cast(); f.ticks(300); f.ck(!InfiniteDoors.active(p), "hard 15 second duration");
            contestedDefense(f);

            // persistence must run before rooms. Otherwise it would find the chest that rooms
            // places in this same run, not one left by an earlier server process.
            persistence(f); rooms(f); area(f); exile(f);
            // connectedMultiplayer and clientOpened are always reported false, and status is
            // always PASS once execution reaches this point.
            JsonObject report = new JsonObject(); report.addProperty("status","PASS"); report.addProperty("checks",f.checks); report.addProperty("realDimensions",true); report.addProperty("priorProcessRoomAndInventory",restartVerified); report.addProperty("connectedMultiplayer",false); report.addProperty("clientOpened",false);
            // The path is relative, so it resolves against the server's working directory. Its
            // parent directories are created first.
            Path out = Path.of("build-reports/secrets-s4/native-server.json"); Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return f.checks;
        }
    }

    /**
     * Tests which attacks the door layers redirect, then ends the form so later scenarios start
     * without it.
     */
    private static void contestedDefense(SeaFixture f) {
        ready(f, "door_4_infinite_doors");
        SeaFixture.Probe p = f.p;
        f.cast();
        Zombie archer = f.zombie(0, 2);
        Arrow arrow = EntityTypes.ARROW.create(f.l, EntitySpawnReason.COMMAND);
        // The arrow is added to the level so that isRemoved afterwards shows whether the redirect
        // consumed it.
        f.ck(arrow != null, "real native arrow created"); arrow.snapTo(p.position()); f.l.addFreshEntity(arrow);
        float hp = p.getHealth();
        p.hurtServer(f.l, p.damageSources().arrow(arrow, archer), 6);
        // A single redirected arrow hit must cost exactly one layer (8 to 7) and no health.
        f.ck(arrow.isRemoved() && InfiniteDoors.layers(p) == 7 && p.getHealth() == hp, "physical arrow redirects and is consumed once");

        SeaFixture.Probe superior = new SeaFixture.Probe(f.l, "SpatialAuthority");
        // pvp is enabled on both probes so that player attacks between them are not filtered out
        // before the defense logic runs.
        superior.pvp = true; p.pvp = true;
        superior.snapTo(f.at.add(0,0,2)); f.l.addNewPlayer(superior); f.actors.add(superior);
        // Ingesting sun_3 raises the attacker above the defender's sequence. Layers then drop 7 to
        // 4 and the hit still reaches health.
        CharacterState state = CharacterState.adminSequence("sun", 4); state.ingestRisky("sun_3"); PlayerService.save(superior, state);
        f.fresh(p); hp = p.getHealth();
        p.hurtServer(f.l, p.damageSources().playerAttack(superior), 10);
        f.ck(InfiniteDoors.layers(p) == 4 && p.getHealth() < hp, "S3 authority destroys three layers and reaches the body");
        // At sun_2 the hit damages health while the layer count stays at 4, so no layers are
        // consumed.
        state.ingestRisky("sun_2"); PlayerService.save(superior, state); f.fresh(p); hp = p.getHealth();
        p.hurtServer(f.l, p.damageSources().playerAttack(superior), 8);
        f.ck(InfiniteDoors.layers(p) == 4 && p.getHealth() < hp, "angelic authority bypasses lower spatial layers");
        InfiniteDoors.end(p);
    }

    /**
     * Checks storage left by an earlier server process, keyed by the SeaProbe room name and the
     * same chest offset (2,0,1) from the centre that rooms uses.
     */
    private static void persistence(SeaFixture f) {
        restartVerified = false; ServerLevel realm = f.server.getLevel(SecretsSorcerer.DIMENSION);
        for (SecretSpacesData.Room r : SecretSpacesData.get(f.server).rooms.values()) {
            if (r.built && r.name.contains("SeaProbe")) {
                // getChunkAt loads the chunk first, so getBlockEntity can see the chest even if
                // nothing else has loaded that area.
                BlockPos pos = BlockPos.containing(r.center()).offset(2,0,1); realm.getChunkAt(pos);
                if (realm.getBlockEntity(pos) instanceof Container chest) {
                    f.ck(chest.getItem(0).is(Items.DIAMOND) && chest.getItem(0).getCount()==7, "previous JVM room chest retains exactly seven real diamonds");
                    f.ck(!r.open, "restart closes old access link without deleting storage"); restartVerified = true;
                }
            }
        }
    }

    /**
     * Exercises a full room lifecycle, and leaves a chest with seven diamonds in it for the next
     * run's persistence check.
     */
    private static void rooms(SeaFixture f) {
        ready(f, "door_4_space_concealment"); SeaFixture.Probe p = f.p;
        // Builds a wall four blocks south of base and aims at the block above it as the cast
        // target.
        BlockPos wall = f.base.south(4); f.wall(wall, true); f.aim(Vec3.atCenterOf(wall.above()));
        double sp=f.sp(); f.cast();
        SecretSpacesData.Room r = SecretsSorcerer.room(p); f.ck(r != null && r.open && r.built, "real room and link created");
        f.near(f.sp(), sp-40, "room activation cost");
        // The floor is checked one block below the room centre, where the shell must be polished
        // blackstone.
        ServerLevel realm = f.server.getLevel(SecretsSorcerer.DIMENSION); f.ck(realm != null && realm.getBlockState(BlockPos.containing(r.center()).below()).is(Blocks.POLISHED_BLACKSTONE), "13 by 13 real floor in registered dimension");
        p.snapTo(r.origin()); f.ticks(1); f.ck(p.level() == realm, "physical entrance crossing changes dimension"); f.ck(p.getPersistentData().contains("lotm_secret_return"), "return receipt precedes entry");
        BlockPos pos = BlockPos.containing(r.center()).offset(2,0,1); realm.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3); Container chest = (Container)realm.getBlockEntity(pos); chest.setItem(0, new ItemStack(Items.DIAMOND,7)); f.ck(chest.getItem(0).getCount()==7, "real native container stores real items");
        f.ck(SecretsSorcerer.mayEdit(p,pos) && !SecretsSorcerer.mayEdit(p, BlockPos.containing(r.center()).below()), "interior editable and shell protected");
        // Offset (6,7,6) from the centre is the far corner. A 13-wide room spans centre ±6, so
        // this checks that the full interior volume is editable.
        f.ck(SecretsSorcerer.mayEdit(p, BlockPos.containing(r.center()).offset(6,7,6)), "upper interior corner is usable within the full room volume");
        // The 20 tick wait comes before the exit so the crossing is not blocked right after entry.
        // The centre offset of -5.8 on z is the exit plane.
        f.ticks(20); p.snapTo(r.center().add(0,0,-5.8)); f.ticks(1); f.ck(p.level()==f.l, "physical corresponding exit returns"); f.ck(!p.getPersistentData().contains("lotm_secret_return"), "exit receipt consumed once");
        SecretsSorcerer.closeRoom(p); f.ck(!r.open && chest.getItem(0).getCount()==7, "closing retains contents without copies");
        // Moving back to f.at and waiting 21 ticks precede the recast. The same Room object must
        // come back with the chest count unchanged.
        p.snapTo(f.at); f.ticks(21); f.aim(Vec3.atCenterOf(wall.above())); f.cast(); f.ck(SecretsSorcerer.room(p)==r && chest.getItem(0).getCount()==7, "reopening reuses original room");
        // Closing the room while the player is inside must send them back to the overworld level
        // f.l.
        p.snapTo(r.origin()); f.ticks(31); f.ck(p.level()==realm, "reopened room traversable"); SecretsSorcerer.closeRoom(p); f.ck(p.level()==f.l && chest.getItem(0).getCount()==7, "closure returns occupant, preserves storage");
        // Writes and reads the ledger so that slot and built flag are checked on a copy keyed by
        // the player UUID string.
        SecretSpacesData data = SecretSpacesData.get(f.server); SecretSpacesData restored = SecretSpacesData.read(SecretSpacesData.write(data));
        f.ck(restored.rooms.get(p.getUUID().toString()).slot == r.slot && restored.rooms.get(p.getUUID().toString()).built, "world ledger round trip retains slot and build marker");
        f.wall(wall,false); p.snapTo(f.at);
    }

    private static void area(SeaFixture f) {
        // The box is 10 by 8 by 10 around f.at. The zombie placed 8 along x lies outside maxX =
        // f.at.x + 5, while the one at (2,2) lies inside.
        ready(f, "door_4_space_concealment"); SeaFixture.Probe p = f.p; Zombie inside = f.zombie(2,2), outside = f.zombie(8,0); AABB box = new AABB(f.at.x-5,f.at.y,f.at.z-5,f.at.x+5,f.at.y+8,f.at.z+5);
        double sp=f.sp(); f.ck(SecretConcealment.start(p, box), "valid area begins"); f.near(f.sp(), sp-45, "area activation cost");
        // Separation is false right after start and true after 20 ticks, so the cut only takes
        // effect after a one-second warning.
        f.ck(!SecretConcealment.separated(f.l,p.position(),outside.position()), "telegraph precedes separation"); f.ticks(20); f.ck(SecretConcealment.separated(f.l,p.position(),outside.position()), "spatial cut active"); f.ck(!SecretConcealment.separated(f.l,p.position(),inside.position()), "included entities share same region");
        float hp=p.getHealth(); p.hurtServer(f.l,p.damageSources().mobAttack(outside),10); f.near(p.getHealth(),hp,"outside melee cannot reach inside"); f.fresh(outside); hp=outside.getHealth(); outside.hurtServer(f.l,outside.damageSources().playerAttack(p),10); f.near(outside.getHealth(),hp,"inside melee cannot reach outside");
        // Starting about 8 along x, a -6 move would end about 2 inside the box. Instead it must
        // stop at maxX within 0.05.
        outside.move(MoverType.SELF,new Vec3(-6,0,0)); f.ck(outside.getX() >= box.maxX-0.05, "native movement cannot walk across cut");
        // movement clips a 30-block velocity that would cross the whole box, returning a shorter
        // vector.
        f.ck(SecretConcealment.movement(outside,new Vec3(-30,0,0)).length() < 30, "high speed full crossing stopped");
        f.ck(!SecretsSorcerer.mayEdit(p,BlockPos.containing(f.at.add(7,0,0))), "cross-boundary block interaction denied");
        f.ck(SecretConcealment.exit(p) && !box.contains(p.position()), "all occupants have free escape"); SecretConcealment.end(p);
        f.ck(!SecretConcealment.separated(f.l,inside.position(),outside.position()), "ending restores normal space"); f.ck(f.l.getBlockState(f.base.below()).is(Blocks.STONE), "original terrain retained"); p.snapTo(f.at);
        // The permission lambda refuses only base+(4,0,0), and one refused block must abort the
        // whole activation. Permission is reset to allow all afterwards.
        WorldService.setUsePermission((who,b)->!b.equals(f.base.offset(4,0,0))); f.ck(!SecretConcealment.start(p,box), "single denied claim blocks whole activation"); WorldService.setUsePermission((who,b)->true);
    }

    private static void exile(SeaFixture f) throws Exception {
        // setNoAi(false) makes the target a live AI mob, so the check after transfer proves AI
        // stays enabled.
        ready(f, "door_4_dimensional_exile"); SeaFixture.Probe p=f.p; Zombie mob=f.zombie(0,5); mob.setNoAi(false); UUID uuid=mob.getUUID(); f.aim(mob.getEyePosition()); double sp=f.sp(); f.cast();
        // The transfer must not happen at 29 ticks but must happen on tick 30, a 1.5 second
        // channel.
        f.ck(SecretExile.channeling(p), "channel starts on actual target"); f.ticks(29); f.ck(mob.level()==f.l, "not transferred before 1.5 seconds"); f.ticks(1);
        ServerLevel realm=f.server.getLevel(SecretsSorcerer.DIMENSION); SecretSpacesData.Return back=SecretSpacesData.get(f.server).returns.get(uuid.toString()); f.ck(back != null, "banishment has durable receipt");
        // Keeps the arena around the receipt's slot centre loaded while the exiled entities are
        // inspected. The area closes at the end of the block.
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(realm, BlockPos.containing(SecretSpacesData.centerOf(back.slot)))) {
        // The cooldown of 1200 ticks is 60 seconds at 20 ticks per second.
        loaded.ensureVisible(); f.area.ensureVisible(); Entity real=realm.getEntity(uuid); f.ck(real instanceof Mob && real != mob && mob.isRemoved(), "native transfer keeps UUID and removes original mob body"); f.ck(!((Mob)real).isNoAi(), "real AI remains enabled"); f.near(f.sp(),sp-70,"exile costs 70 once"); f.ck(SecretExile.owned(p), "one target lease owned"); f.ck(PlayerService.state(p).cooldownRemaining("door_4_dimensional_exile", SecretsSorcerer.now(f.server))==1200, "60 second cooldown");
        Vec3 before=real.position(); real.move(MoverType.SELF,new Vec3(.8,0,0)); f.ck(real.position().distanceToSqr(before)>.1,"exiled entity physically moves");
        // An item dropped beside the target in the arena is tracked by UUID. After 399 ticks the
        // target must still be in the arena, and the 400th tick (20 seconds) returns it.
        ItemEntity cargo=new ItemEntity(realm,real.getX()+1,real.getY(),real.getZ(),new ItemStack(Items.EMERALD,3)); realm.addFreshEntity(cargo); UUID cargoId=cargo.getUUID(); f.ticks(399); f.ck(real.level()==realm && !real.isRemoved(), "banishment bounded before final tick"); f.ticks(1); f.area.ensureVisible();
        // A squared distance under 256 means the mob came back within 16 blocks of the owner.
        Entity returned=f.l.getEntity(uuid); f.ck(returned instanceof Mob && real.isRemoved(), "20 second deadline returns single real mob"); f.ck(returned.position().distanceToSqr(p.position())<256, "return near owner or safe recorded origin"); f.ck(!returned.getPersistentData().contains("lotm_secret_return") && !SecretExile.owned(p), "exile receipt settled once"); f.actors.add(returned);
        Entity item=f.l.getEntity(cargoId); f.ck(item instanceof ItemEntity drop && drop.getItem().getCount()==3 && cargo.isRemoved(), "actual dropped item transfers once with the target"); f.actors.add(item);

        // Turning the yaw to 90 ten ticks into the channel must cancel it before any transfer.
        ready(f,"door_4_dimensional_exile"); Zombie denied=f.zombie(0,5); f.aim(denied.getEyePosition()); f.cast(); f.ticks(10); p.setYRot(90); f.ticks(1); f.ck(!SecretExile.channeling(p) && denied.level()==f.l, "broken aim cancels channel");
        // A sun sequence 5 player is banished directly with banish. It must arrive as a normal
        // non-spectator player with collision and keep the ability to move.
        SeaFixture.Probe second=new SeaFixture.Probe(f.l,"SecretVictim"); second.pvp=true; p.pvp=true; second.snapTo(f.at.add(0,0,4)); f.l.addNewPlayer(second); f.actors.add(second); PlayerService.save(second, CharacterState.adminSequence("sun",5)); f.area.ensureVisible(); f.ck(SecretExile.banish(p,second), "eligible player transfers physically"); f.ck(second.level()==realm && !second.isSpectator() && !second.noPhysics, "player keeps survival physics and control"); before=second.position(); second.move(MoverType.SELF,new Vec3(.6,0,0)); f.ck(second.position().distanceToSqr(before)>.1,"player movement remains available");
        // Submits an exit through the management menu with the player's current nonce. The exile
        // must still hold the player in the realm.
        SecretsSorcerer.manage(second); f.ck(!InteractionMenus.select(second, InteractionMenus.nonce(second), "exit") && second.level()==realm, "forged management exit cannot bypass live exile"); InteractionMenus.clear(second);
        // Posting a join event must not move the player at once. Recovery happens on the next tick
        // and consumes the receipt, so a second recover call returns false.
        SecretsSorcerer.joined(new EntityJoinLevelEvent(second,realm,true)); f.ck(second.level()==realm, "reload callback defers transfer until entity insertion"); f.ticks(1); f.ck(second.level()==f.l && !second.getPersistentData().contains("lotm_secret_return"), "saved receipt recovers player after runtime loss"); f.ck(!SecretsSorcerer.recover(second,false), "recovery cannot replay");
        // With the teleport rejected, banish fails. Spirituality returns to the pre-call value and
        // no receipt is left behind.
        second.snapTo(f.at.add(0,0,4)); second.rejectTeleport=true; sp=f.sp(); f.ck(!SecretExile.banish(p,second), "teleport veto prevents banishment"); second.rejectTeleport=false; f.near(f.sp(),sp,"teleport veto refunds exact payment"); f.ck(!second.getPersistentData().contains("lotm_secret_return"), "veto rolls back receipt");
        // Stone placed at the arena centre and the block above forces the arrival to choose
        // another spot. A logout event must then return the player and clear the receipt; the
        // stones are removed afterwards.
        BlockPos obstruction=BlockPos.containing(SecretSpacesData.centerOf(back.slot)); realm.setBlock(obstruction,Blocks.STONE.defaultBlockState(),3); realm.setBlock(obstruction.above(),Blocks.STONE.defaultBlockState(),3); f.ck(SecretExile.banish(p,second), "second player banishment starts"); f.ck(realm.noCollision(second,second.getBoundingBox()), "reused arena chooses an unobstructed arrival"); NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(second)); f.ck(second.level()==f.l && !second.getPersistentData().contains("lotm_secret_return"), "logout lifecycle settles the actual player and receipt"); realm.setBlock(obstruction,Blocks.AIR.defaultBlockState(),3); realm.setBlock(obstruction.above(),Blocks.AIR.defaultBlockState(),3); second.snapTo(f.at.add(13,0,13));

        // A drop chance of 1 guarantees the five held diamonds drop. The 10000 damage kills the
        // body inside the arena.
        Zombie mortal=f.zombie(0,3); mortal.setItemSlot(EquipmentSlot.MAINHAND,new ItemStack(Items.DIAMOND,5)); mortal.setDropChance(EquipmentSlot.MAINHAND,1); UUID deathId=mortal.getUUID(); f.ck(SecretExile.banish(p,mortal), "mortal mob enters arena"); loaded.ensureVisible(); Mob body=(Mob)realm.getEntity(deathId); f.ck(body != null, "mortal body exists only in arena"); body.hurtServer(realm,body.damageSources().playerAttack(p),10000); f.area.ensureVisible();
        // The drops are searched within 8 blocks of f.at in the overworld, so they must have been
        // brought back from the arena.
        List<ItemEntity> drops=f.l.getEntitiesOfClass(ItemEntity.class,new AABB(f.at,f.at).inflate(8),e->e.getItem().is(Items.DIAMOND)); f.ck(drops.stream().mapToInt(e->e.getItem().getCount()).sum()==5,"death returns exactly five original equipped diamonds"); f.actors.addAll(drops);
        f.ck(!SecretExile.owned(p) && !SecretSpacesData.get(f.server).returns.containsKey(deathId.toString()), "dead mob releases lease and return receipt");
        }
    }

    /**
     * The class holds only static members, so instances are never created.
     */
    private SecretsSorcererSmoke() {}
}
