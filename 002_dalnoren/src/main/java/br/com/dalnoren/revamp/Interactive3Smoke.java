/*
 * Drives one fixture through a fixed chain of ability scenarios and returns the fixture's check
 * count. Each scenario first swaps p's character with PlayerService.save and an admin sequence,
 * then calls the server-side ability classes directly and compares health, cost readings,
 * inventory, persisted records and entity state with the expected results. The scenarios share
 * state, so their order matters: the zombie spawned for the law scenario owns the reflected
 * arrows, spawned entities pile up in f.actors until the death scenario discards the non-players,
 * and inventory slots are reused. The run ends by passing the same fixture to
 * Interactive3EdgeSmoke.run before reporting, so those checks count toward the returned total.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.client.PortalProjection;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Smoke test exercising server-side ability rules for several pathways. */
public final class Interactive3Smoke {
    /**
     * Returns f.checks only after every scenario and the edge run finish; any exception escapes to
     * the caller after the fixture is closed.
     */
    public static int run(net.minecraft.server.MinecraftServer server) throws Exception {
        // Try-with-resources closes the fixture on every exit path, including when any call inside
        // throws.
        try (SeaFixture f = new SeaFixture(server, 21760)) {
            var p = f.p;
            // The admin sequence for pathway "justiciar" at level 6 is saved before binding, so
            // the bound ability id belongs to the character that is then cast with.
            PlayerService.save(p, CharacterState.adminSequence("justiciar", 6));
            f.bind("revamp_justiciar_proibicao");
            // The ground target is the block under the spot three blocks south of base.
            f.ground(f.base.south(3).below());
            // This reading is taken before the cast, so comparing it after the menu opens proves
            // that opening the menu alone takes nothing.
            double sp = f.sp();
            f.cast();
            // An empty nonce means no menu was opened, which the next check rejects.
            String nonce = InteractionMenus.nonce(p);
            f.ck(!nonce.isEmpty(), "ground opens law menu without paying");
            f.near(f.sp(), sp, "opening menu free");
            // A random UUID is tried first, so the following check also proves that a rejected
            // forged attempt does not use up the real nonce.
            f.ck(!InteractionMenus.select(p, java.util.UUID.randomUUID().toString(), "TELEPORT"), "forged nonce denied");
            f.ck(InteractionMenus.select(p, nonce, "TELEPORT"), "valid rule committed");
            // Reusing the nonce that was just accepted must fail, or one menu could charge or
            // commit twice.
            f.ck(!InteractionMenus.select(p, nonce, "TELEPORT"), "replayed menu cannot double charge");
            f.ticks(21);
            var zombie = f.zombie(0, 3);
            var hp = zombie.getHealth();
            // teleportBlocked is only a query; the health compared right after shows that asking
            // does no damage.
            f.ck(RevampLaw.teleportBlocked(zombie, zombie.position()), "native zone query");
            f.near(zombie.getHealth(), hp, "eligibility check never punishes");
            // Five more ticks inside the zone must still leave health unchanged; only an actual
            // attempt may punish.
            f.ticks(5);
            f.near(zombie.getHealth(), hp, "standing inside never punishes");
            // attempt returns true when the move is intercepted, and the health check below
            // confirms the penalty was applied on the same call.
            f.ck(RevampLaw.attempt(zombie, "revamp_door_salto"), "attempt intercepted");
            f.ck(zombie.getHealth() < hp, "actual automatic punishment");
            hp = zombie.getHealth();
            // The repeat runs in the same tick, well inside the one-second window named in the
            // label, so health must not fall again.
            RevampLaw.attempt(zombie, "revamp_door_salto");
            f.near(zombie.getHealth(), hp, "one receipt per second, duplicate adapters do not stack");
            // Clearing the law state here keeps the zone from affecting the later scenarios, which
            // reuse the same area.
            RevampLaw.clear(p);

            PlayerService.save(p, CharacterState.adminSequence("black_emperor", 6));
            f.bind("revamp_black_emperor_distorcao");
            f.cast();
            // A single cast must leave the barrier active, because the later cast at the same
            // binding is expected to turn it off.
            f.ck(DistortionBarrier.active(p), "toggle on");
            sp = f.sp();
            // Twenty ticks is one second at the standard rate, so the expected reading drops by
            // exactly two.
            f.ticks(20);
            f.near(f.sp(), sp - 2, "maintenance exactly two SP per second");
            var arrows = new java.util.ArrayList<net.minecraft.world.entity.projectile.arrow.Arrow>();
            for (int i = 0; i < 5; i++) {
                // The zombie from the law scenario is the shooter, which lets the checks below
                // compare each arrow's owner against it.
                var a = new net.minecraft.world.entity.projectile.arrow.Arrow(f.l, zombie,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW), new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BOW));
                // Offsets (i - 2) * .18 give x = -0.36, -0.18, 0, 0.18 and 0.36, one block up and
                // two blocks south, each moving north at 1.5 blocks per tick toward the barrier.
                a.setPos(f.at.add((i - 2) * .18, 1, 2)); a.setDeltaMovement(0, 0, -1.5); f.l.addFreshEntity(a); f.actors.add(a); arrows.add(a);
                // Posting the tick event directly runs its handlers at once, so reflection is
                // visible without waiting for a world tick.
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(a));
            }
            for (var a : arrows) {
                // A positive z velocity means the arrow now travels south, away from the barrier
                // it was flying into.
                f.ck(a.getDeltaMovement().z > 0, "all five arrows physically reflected");
                // Same owner and still alive shows the original arrow was turned around rather
                // than replaced by a copy.
                f.ck(a.isAlive() && a.getOwner() == zombie, "same projectile and source, no duplication");
            }
            // An incoming velocity of (0, 0, -2) must come back non-null with a positive z,
            // showing the adapter flips the motion.
            var redirected = DistortionBarrier.redirect(f.l, zombie, f.at.add(0, 1, 2), new net.minecraft.world.phys.Vec3(0, 0, -2));
            f.ck(redirected != null && redirected.z > 0, "swept magical projectile adapter");
            // Velocity (0, 0, 2) already points away from p, so redirect must return null and
            // leave it alone.
            f.ck(DistortionBarrier.redirect(f.l, zombie, f.at.add(0, 1, 2), new net.minecraft.world.phys.Vec3(0, 0, 2)) == null, "outgoing projectile unchanged");
            // Resetting the invulnerability timer and damage cooldown keeps the test hit from
            // being absorbed by the ordinary post-damage grace period.
            hp = p.getHealth(); p.setInvulnerableTime(0); p.damageCooldownTime = 0;
            p.hurtServer(f.l, f.l.damageSources().mobAttack(zombie), 2); f.ck(p.getHealth() < hp, "barrier does not block melee");
            f.cast();
            // A cast while the barrier is active turns it off, before any cooldown applies to
            // reactivation.
            f.ck(!DistortionBarrier.active(p), "same button toggle off before cooldown gate");
            // Forty ticks (two seconds) are waited before the recast that must reactivate it.
            f.ticks(40); f.cast(); f.ck(DistortionBarrier.active(p), "reactivation");
            var c = PlayerService.state(p);
            while (c.spirituality() > 0) c.spendSpirituality(Math.min(200, c.spirituality()));
            PlayerService.save(p, c);
            // The drained state is saved and checked before any tick, so removal has to happen at
            // once, not on the next upkeep.
            f.ck(!DistortionBarrier.active(p), "zero spirituality immediately removes protection");
            f.ticks(1); f.ck(!DistortionBarrier.active(p), "zero pool clears sustained state");
            RevampRuntime.clear(p);

            PlayerService.save(p, CharacterState.adminSequence("sun", 6));
            // Slot 5 gets three paper and pvp is switched on for p; the probes below get the same
            // flag.
            p.getInventory().clearContent(); p.getInventory().setItem(5, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PAPER, 3)); p.pvp = true;
            var first = new SeaFixture.Probe(f.l, "SignatoryA"); var second = new SeaFixture.Probe(f.l, "SignatoryB");
            // The two probes stand two blocks east and two blocks west of f.at, giving two
            // distinct contracting players besides p.
            first.snapTo(f.at.add(2, 0, 0)); second.snapTo(f.at.add(-2, 0, 0)); second.pvp = true; first.pvp = true;
            f.l.addNewPlayer(first); f.l.addNewPlayer(second); f.actors.add(first); f.actors.add(second); f.area.ensureVisible();
            // A null id means issuing was refused; the arguments are clause PEACE, 5 and penalty
            // REBUKE.
            var id = SolarDocuments.create(p, first.getUUID(), second.getUUID(), SolarDocuments.Clause.PEACE, 5, SolarDocuments.Penalty.REBUKE);
            f.ck(id != null, "notary plus two distinct contracting players issue physical paper");
            var paper = net.minecraft.world.item.ItemStack.EMPTY;
            // Scans every slot for the stack whose token matches id, moves it out of the inventory
            // into paper and stops at the first match.
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (id.equals(SolarDocuments.token(p.getInventory().getItem(i)))) { paper = p.getInventory().getItem(i); p.getInventory().setItem(i, net.minecraft.world.item.ItemStack.EMPTY); break; }
            f.ck(!paper.isEmpty(), "one tangible document");
            // Each act reads the paper from the acting player's main hand, so the stack is moved
            // hand to hand and the previous holder's hand is emptied every time.
            p.setItemInHand(InteractionHand.MAIN_HAND, paper); f.ck(!SolarDocuments.act(p, id, "sign"), "notary cannot impersonate a contracting signature");
            f.ck(!SolarDocuments.act(p, id, "authenticate"), "missing signatures block authentication");
            p.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
            first.setItemInHand(InteractionHand.MAIN_HAND, paper); f.ck(SolarDocuments.act(first, id, "sign"), "first UUID signature");
            // Repeating the sign action for the same UUID must fail, so one player cannot fill
            // both signature slots.
            f.ck(!SolarDocuments.act(first, id, "sign"), "same UUID cannot sign twice");
            first.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY); second.setItemInHand(InteractionHand.MAIN_HAND, paper);
            f.ck(SolarDocuments.act(second, id, "sign"), "second UUID signature persisted");
            // The second signer holds the paper, but authentication is limited to the notary who
            // issued it.
            f.ck(!SolarDocuments.act(second, id, "authenticate"), "only original notary authenticates");
            second.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY); p.setItemInHand(InteractionHand.MAIN_HAND, paper);
            f.ck(SolarDocuments.act(p, id, "authenticate"), "returned same paper activates");
            // 6001 ticks is one past 6000, which is five minutes at 20 ticks per second.
            hp = first.getHealth(); f.ticks(6001);
            f.near(first.getHealth(), hp, "deadline does not automatically punish");
            // Responsibility is assigned by the notary's explicit action, not by the timer that
            // just ran out.
            f.ck(SolarDocuments.act(p, id, "break_first"), "notary manually assigns responsibility");
            f.ck(first.getHealth() < hp, "agreed consequence actually applies");
            hp = first.getHealth();
            // Once the record is closed a second break must fail, so the penalty cannot be applied
            // twice.
            f.ck(!SolarDocuments.act(p, id, "break_first"), "closed record prevents second punishment even with duplicate paper");
            f.near(first.getHealth(), hp, "no second damage");

            f.ready(6, "");
            PlayerService.save(p, CharacterState.adminSequence("red_priest", 6)); f.bind("revamp_sacerdote_vermelho_armadilha");
            // Slots 5 to 7 are filled with eight string, four flint and four copper as trap
            // materials.
            p.getInventory().setItem(5, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STRING, 8));
            p.getInventory().setItem(6, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.FLINT, 4));
            p.getInventory().setItem(7, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COPPER_INGOT, 4));
            // Casting opens a menu, and option "place_0" is selected with the fresh nonce.
            f.cast(); f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), "place_0"), "snare selected in server menu");
            // The trap spot is one block below and three south of base; 30 ticks then let
            // preparation finish.
            var trap = f.base.offset(0, -1, 3); f.ck(HuntNocturne.placeTrap(p, trap), "snare preparation"); f.ticks(30);
            f.ck(HuntNocturne.prepared(p, trap), "snare exists after preparation");
            // A second trap of the same type one block east is refused because that type's
            // cooldown is running.
            f.ck(!HuntNocturne.placeTrap(p, f.base.offset(1, -1, 3)), "same type cooldown enforced");
            // Option "place_1" selects another trap type, which has its own cooldown.
            f.cast(); f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), "place_1"), "shards have independent cooldown");
            var shard = f.base.offset(3, -1, 3); f.ck(HuntNocturne.placeTrap(p, shard), "different type immediately available"); f.ticks(30);
            f.ck(HuntNocturne.prepared(p, shard), "shard trap exists");
            var shardPrey = f.zombie(3, 3);
            // firePrepared returns true only for a prepared trap, and the trap must no longer be
            // prepared afterwards.
            f.ck(HuntNocturne.firePrepared(p, shard, shardPrey), "plan consumes a real prepared trap"); f.ck(!HuntNocturne.prepared(p, shard), "trigger frees active slot");
            // Collects arrows within eight blocks of p that carry the "lotm_hunter_shard" flag,
            // ignoring any other arrows nearby.
            var shrapnel = f.l.getEntitiesOfClass(net.minecraft.world.entity.projectile.arrow.Arrow.class, p.getBoundingBox().inflate(8), e -> e.getPersistentData().getBooleanOr("lotm_hunter_shard", false));
            // Exactly eight shards must exist; more would mean duplicates, fewer would mean
            // missing pieces.
            f.ck(shrapnel.size() == 8, "shrapnel is eight native collision projectiles");
            // The shards are added to f.actors with the other spawned entities.
            f.actors.addAll(shrapnel);
            // Every shard must refuse pickup, or firing a trap would hand out arrows.
            for (var arrow : shrapnel) f.ck(arrow.pickup == net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup.DISALLOWED, "shards cannot become free inventory arrows");
            // After the in-memory state is cleared, one tick must bring the first trap back from
            // its stored record.
            HuntNocturne.clear(p); f.ticks(1); f.ck(HuntNocturne.prepared(p, trap), "owned trap reloads its persistent record");

            f.ready(6, ""); PlayerService.save(p, CharacterState.adminSequence("demoness", 6)); f.bind("revamp_demonia_fios");
            p.getInventory().setItem(5, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STRING, 4));
            // The anchors sit six blocks apart on x, one block up and four south of base.
            BlockPos leftAnchor = f.base.offset(-3, 1, 4), rightAnchor = f.base.offset(3, 1, 4);
            f.l.setBlock(leftAnchor, Blocks.STONE.defaultBlockState(), 2); f.l.setBlock(rightAnchor, Blocks.STONE.defaultBlockState(), 2);
            // The first anchor, on the east face of the left stone, must cost nothing.
            sp = f.sp(); f.ck(SurfaceThreads.anchor(p, leftAnchor, Direction.EAST), "first wall face accepted"); f.near(f.sp(), sp, "first anchor is free");
            // The left block's east face is at x - 2 and the right block's west face at x + 3, a
            // five-block span that costs eight.
            f.ck(SurfaceThreads.anchor(p, rightAnchor, Direction.WEST), "second wall face creates actual span"); f.near(f.sp(), sp - 8, "span costs exactly eight SP");
            // The string stack drops from four to three, one per span.
            f.ck(p.getInventory().getItem(5).getCount() == 3, "span consumes one real string"); f.ck(SurfaceThreads.count(p) == 1, "one active anchored segment");
            // Clearing the in-memory state must still leave one segment, which has to be rebuilt
            // from the saved record.
            SurfaceThreads.clear(p); f.ck(SurfaceThreads.count(p) == 1, "segment endpoints and mode survive state reload");
            var bound = f.zombie(0, 4); f.ticks(4);
            // The check looks for the speed modifier lotm:surface_thread_bind on the zombie after
            // four ticks.
            f.ck(bound.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED).hasModifier(net.minecraft.resources.Identifier.fromNamespaceAndPath("lotm", "surface_thread_bind")), "crossing real segment applies physical restraint");
            // The saved wires are read straight from p's persistent data under a key built from
            // "lotm_surface_threads_v3_" and the dimension id.
            var wireSaved = com.google.gson.JsonParser.parseString(p.getPersistentData().getStringOr("lotm_surface_threads_v3_" + p.level().dimension().identifier(), "")).getAsJsonObject().getAsJsonArray("wires").get(0).getAsJsonObject();
            // The length limit of 4 is below the five-block span traced above, so a correctly
            // saved length passes.
            f.ck(wireSaved.get("tension").getAsFloat() > 0 && wireSaved.get("length").getAsDouble() > 4, "wire tension and actual length persisted");
            // Integrity is recorded before a second reload, so the comparison shows the crossing
            // zombie does not wear the wire again once reloaded.
            float woundIntegrity = wireSaved.get("integrity").getAsFloat(); SurfaceThreads.clear(p); f.ticks(4);
            var wireReload = com.google.gson.JsonParser.parseString(p.getPersistentData().getStringOr("lotm_surface_threads_v3_" + p.level().dimension().identifier(), "")).getAsJsonObject().getAsJsonArray("wires").get(0).getAsJsonObject();
            f.near(wireReload.get("integrity").getAsFloat(), woundIntegrity, "reload retains the per-target crossing receipt");
            // Replacing the left anchor with air must break the strand within four ticks; the
            // extra 30 ticks leave time for the restraint to lapse.
            f.l.setBlock(leftAnchor, Blocks.AIR.defaultBlockState(), 2); f.ticks(4); f.ck(SurfaceThreads.count(p) == 0, "destroyed anchor breaks strand"); f.ticks(30);
            // The speed modifier must be gone, so breaking the strand leaves no permanent slow
            // behind.
            f.ck(!bound.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED).hasModifier(net.minecraft.resources.Identifier.fromNamespaceAndPath("lotm", "surface_thread_bind")), "restraint is removed without leaking speed modifier");

            // Casting must set both mayfly and flying so ordinary flight controls work.
            f.ready(6, "revamp_tirano_vento"); f.cast(); f.ck(p.getAbilities().mayfly && p.getAbilities().flying, "native survival flight controls enabled");
            // Motion is zeroed before the one-second wait, so any later velocity would come from
            // the ability itself.
            sp = f.sp(); p.setDeltaMovement(Vec3.ZERO); f.ticks(20); f.near(f.sp(), sp - 2, "free flight costs two SP per second");
            f.near(p.getDeltaMovement().length(), 0, "looking does not automatically propel the body"); f.cast();
            // A second cast must clear both flight flags again.
            f.ck(!p.getAbilities().mayfly && !p.getAbilities().flying, "same button restores survival flight flags");

            f.ready(6, "revamp_tirano_agua");
            BlockPos water = f.base.south(3);
            // Fills the 3 by 3 by 3 cube around the target, 27 water blocks, so the pocket is
            // carved from real water on every side.
            for (BlockPos q : BlockPos.betweenClosed(water.offset(-1, -1, -1), water.offset(1, 1, 1)))
                f.l.setBlock(q, Blocks.WATER.defaultBlockState(), 2);
            f.aim(Vec3.atCenterOf(water)); f.cast();
            // A non-empty nonce after aiming at the water shows the cast saw real water and opened
            // its menu.
            f.ck(!InteractionMenus.nonce(p).isEmpty(), "actual observed water opens five-operation menu");
            f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), "air"), "air pocket confirmed");
            f.ck(TidalArts.hasPocket(p), "finite displacement has persistent world receipt");
            // The pocket block must hold no fluid and be the TIDAL_AIR block, not a water block
            // with breathing added.
            f.ck(f.l.getFluidState(water).isEmpty() && f.l.getBlockState(water).is(WorldContent.TIDAL_AIR.get()), "pocket really removes water rather than only refilling breath");
            // canPlaceLiquid returning false keeps the surrounding water from flowing back into
            // the pocket.
            f.ck(!((TidalAirBlock) WorldContent.TIDAL_AIR.get()).canPlaceLiquid(p, f.l, water, f.l.getBlockState(water), net.minecraft.world.level.material.Fluids.WATER), "surrounding fluid cannot immediately refill maintained pocket");
            TidalArts.cancel(p);
            // Cancelling must put back water and drop the pocket record together.
            f.ck(f.l.getBlockState(water).is(Blocks.WATER) && !TidalArts.hasPocket(p), "cancel restores original fluid and removes lease");
            f.ready(6, "");

            PlayerService.save(p, CharacterState.adminSequence("death", 6));
            p.snapTo(f.at);
            // Loops over a copy, so the iteration does not depend on whether discarding changes
            // f.actors; players are kept.
            for (var e : java.util.List.copyOf(f.actors))
                if (!(e instanceof net.minecraft.server.level.ServerPlayer))
                    e.discard();
            var skeleton = net.minecraft.world.entity.EntityTypes.SKELETON.create(f.l, net.minecraft.world.entity.EntitySpawnReason.EVENT);
            // The skeleton stands five blocks south of f.at holding a bow.
            skeleton.setPos(f.at.add(0, 0, 5));
            skeleton.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BOW));
            f.l.addFreshEntity(skeleton); f.actors.add(skeleton);
            skeleton.setInvulnerableTime(0);
            // A 1000-point player attack kills it in one hit, which is what creates the funeral
            // record.
            skeleton.hurtServer(f.l, f.l.damageSources().playerAttack(p), 1000);
            var deathRecords = FuneralRecords.get(f.l);
            // The trace is found by its id starting with the skeleton's UUID string, or null when
            // no record exists.
            var trace = deathRecords.all().stream().filter(t -> t.id.startsWith(skeleton.getUUID().toString())).findFirst().orElse(null);
            f.ck(trace != null && !trace.corpse.isEmpty(), "real dead skeleton retains serialized native body");
            // The dead entity is discarded, so the raise below has to rebuild the body from the
            // stored data.
            skeleton.discard();
            var servant = CorpseServants.raise(p, trace);
            f.ck(servant instanceof net.minecraft.world.entity.monster.skeleton.Skeleton, "reanimation preserves native skeleton class");
            f.actors.add(servant);
            f.ck(servant.getMainHandItem().is(net.minecraft.world.item.Items.BOW), "reanimated skeleton retains real bow");
            // Health starts at 0.65 of maximum; with a 20-point maximum that is 13.
            f.near(servant.getHealth(), servant.getMaxHealth() * .65, "native health starts at exactly 65 percent");
            // A second raise of the same trace must return null.
            f.ck(CorpseServants.raise(p, trace) == null, "same corpse cannot be raised twice");
            // The records are encoded and decoded before the lookup, so the servant UUID has to
            // survive serialization.
            f.ck(FuneralRecords.decoded(deathRecords.encoded()).find(trace.id).servant.equals(servant.getUUID().toString()), "world receipt persists servant UUID");
            var deathEnemy = f.zombie(0, 10);
            f.ck(CorpseServants.order(p, servant.getUUID().toString(), "attack", deathEnemy.getUUID()), "servant accepts attack order against enemy");
            // The order must set the native target, not only a stored intention.
            f.ck(servant.getTarget() == deathEnemy, "native combat AI receives actual target");
            var secondaryDrops = new java.util.ArrayList<net.minecraft.world.entity.item.ItemEntity>();
            secondaryDrops.add(new net.minecraft.world.entity.item.ItemEntity(f.l, 0, 0, 0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND)));
            // The event carries a diamond drop attributed to p's attack on the servant.
            var dropEvent = new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(servant, f.l.damageSources().playerAttack(p), secondaryDrops, true);
            CorpseServants.drops(dropEvent);
            // The handler must empty the list, so a raised corpse yields no second loot.
            f.ck(secondaryDrops.isEmpty(), "secondary corpse loot suppressed");
            CorpseServants.endOwned(p);
            // Ending p's ownership must kill the servant and mark the trace as buried together.
            f.ck(!servant.isAlive() && trace.phase.equals("buried"), "owner death invalidates native servant and receipt");

            f.ready(6, "");
            PlayerService.save(p, CharacterState.adminSequence("wheel_of_fortune", 6));
            p.snapTo(f.at);
            var anvilTarget = f.zombie(4, 4);
            // The anvil is aimed at the zombie four blocks east and four south.
            var anvil = FortuneActs.manifest(p, anvilTarget, anvilTarget.position(), "anvil");
            f.ck(anvil instanceof net.minecraft.world.entity.item.FallingBlockEntity, "calamity creates actual falling anvil");
            f.actors.add(anvil);
            var anvilOutput = net.minecraft.world.level.storage.TagValueOutput.createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, p.registryAccess());
            anvil.saveWithoutId(anvilOutput);
            // The defaults are set opposite to the expected values, so a missing tag also fails
            // the check.
            f.ck(!anvilOutput.buildResult().getBooleanOr("DropItem", true) && anvilOutput.buildResult().getBooleanOr("CancelDrop", false), "falling anvil cannot mint blocks or items");
            var creeper = FortuneActs.manifest(p, anvilTarget, anvilTarget.position(), "creeper");
            // The pattern match binds the creeper and requires it to be charged in the same step.
            f.ck(creeper instanceof net.minecraft.world.entity.monster.Creeper charged && charged.isPowered(), "calamity creates actual charged creeper");
            f.actors.add(creeper);
            f.ck(((net.minecraft.world.entity.Mob) creeper).getTarget() == anvilTarget, "charged creeper owns native pursuit target");
            BlockPos faultBase = anvilTarget.blockPosition().below();
            // Stone is laid under the target and one block further down, giving the fault solid
            // ground to displace.
            f.l.setBlock(faultBase, Blocks.STONE.defaultBlockState(), 2);
            f.l.setBlock(faultBase.below(), Blocks.STONE.defaultBlockState(), 2);
            f.ck(FortuneActs.manifest(p, anvilTarget, anvilTarget.position(), "fault") != null, "finite terrain slip accepted");
            f.ck(f.l.getBlockState(faultBase).is(WorldContent.FORTUNE_FAULT.get()), "fault is a real collision gap");
            // Ten direct tick calls advance the fault's timer without waiting for scheduled ticks.
            for (int i = 0; i < 10; i++) ((FortuneFaultBlock) WorldContent.FORTUNE_FAULT.get()).tick(f.l.getBlockState(faultBase), f.l, faultBase, p.getRandom());
            // After those ticks the block must be stone again, the material it replaced.
            f.ck(f.l.getBlockState(faultBase).is(Blocks.STONE), "fault restores the exact original material");
            f.ready(6, "");

            PlayerService.save(p, CharacterState.adminSequence("mother", 6));
            p.getInventory().clearContent();
            // The cast must succeed and leave p's open container as the lab menu.
            f.ck(BiologicalLab.cast(p, "revamp_mother_hibridos") && p.containerMenu instanceof BiologicalLabMenu, "Mother opens native physical-slot laboratory");
            var lab = (BiologicalLabMenu) p.containerMenu;
            // Slot 0 gets four bone and slot 1 two rotten flesh, the recipe that button 0 starts.
            lab.slots.get(0).set(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BONE, 4));
            lab.slots.get(1).set(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ROTTEN_FLESH, 2));
            sp = f.sp(); f.ck(lab.clickMenuButton(p, 0), "defined recipe enters incubation");
            // A hundred menu ticks drive incubation to completion.
            for (int i = 0; i < 100; i++) lab.tick();
            // The cost of twenty is compared only after incubation, showing it was taken once, not
            // once per tick.
            f.near(f.sp(), sp - 20, "twenty SP investment debited once");
            f.ck(lab.slots.get(0).getItem().isEmpty() && lab.slots.get(1).getItem().isEmpty(), "physical recipe materials consumed once");
            var laboratoryCreation = BiologicalLab.read(p).value().creations.getFirst();
            f.ck(laboratoryCreation.state.equals("stored"), "incubated creation stored in durable archive");
            // Closing the menu by hand and resetting containerMenu leaves p with the normal
            // inventory screen for later steps.
            lab.removed(p); p.containerMenu = p.inventoryMenu;
            var bredCreature = BiologicalLab.summon(p, laboratoryCreation.id);
            f.ck(bredCreature != null && bredCreature.kind() == 0, "stored creation produces real custom species");
            f.actors.add(bredCreature);
            // A maximum health of 32 must come from the investment.
            f.near(bredCreature.getMaxHealth(), 32.0, "investment sets native maximum health");
            // Health is set to 9 so the withdrawal check can tell preserved health from a reset.
            bredCreature.setHealth(9);
            f.ck(BiologicalLab.withdraw(p, laboratoryCreation.id), "living creation can be withdrawn");
            var storedCreation = BiologicalLab.read(p).value().creations.getFirst();
            f.near(storedCreation.health, 9, "withdrawal preserves damaged health");
            // The stored ready time must equal the creature's nextPower, and its body data must
            // not be empty.
            f.ck(storedCreation.ready == bredCreature.nextPower() && !storedCreation.body.isEmpty(), "withdrawal persists power cooldown and native body conditions");
            // A second withdrawal of the same id must fail, so the body cannot be stored twice.
            f.ck(!BiologicalLab.withdraw(p, laboratoryCreation.id), "second withdrawal cannot duplicate stored body");
            f.ready(6, "");

            PlayerService.save(p, CharacterState.adminSequence("white_tower", 6));
            p.getInventory().clearContent();
            // Five paper in slot 4 and a book in slot 5 supply pages for the imitation.
            p.getInventory().setItem(4, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PAPER, 5));
            p.getInventory().setItem(5, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BOOK));
            var blaze = net.minecraft.world.entity.EntityTypes.BLAZE.create(f.l, net.minecraft.world.entity.EntitySpawnReason.EVENT);
            // setNoAi keeps the blaze still five blocks south, so all launches come from the test
            // loop.
            blaze.setPos(f.at.add(0, 0, 5)); blaze.setNoAi(true); f.l.addFreshEntity(blaze); f.actors.add(blaze); f.area.ensureVisible();
            for (int i = 0; i < 3; i++) {
                // Each of the three launches is preceded by a 12-tick wait.
                f.ticks(12);
                var fireball = new net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball(f.l, blaze, new net.minecraft.world.phys.Vec3(0, 0, -1));
                fireball.setPos(blaze.getEyePosition()); f.l.addFreshEntity(fireball); f.actors.add(fireball);
                // Only the first two launches hurt p, giving three sightings and two hits.
                if (i < 2) { f.fresh(p); p.hurtServer(f.l, f.l.damageSources().fireball(fireball, blaze), 2); }
            }
            // orElseThrow aborts the run if no evidence for "vanilla_blaze_fireball" exists.
            var learned = LearnedImitation.read(p).value().evidence.values().stream().filter(e -> e.id.equals("vanilla_blaze_fireball")).findFirst().orElseThrow();
            f.ck(learned.seen == 3 && learned.received == 2, "native blaze launches and actual damage independently confirm learning requirements");
            // With sightings and hits recorded but no study, prepare must still refuse.
            f.ck(!LearnedImitation.prepare(p, learned.id), "both evidence types still require study");
            f.aim(blaze.getEyePosition()); LearnedImitation.cast(p, "revamp_white_tower_analisar");
            // The option key joins the blaze UUID and the evidence id with "/".
            f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), blaze.getUUID() + "/" + learned.id), "context menu starts qualified source study");
            // 600 ticks is thirty seconds, and studied must equal exactly 600.
            f.ticks(600); f.ck(LearnedImitation.read(p).value().evidence.values().stream().anyMatch(e -> e.studied == 600), "thirty seconds study persisted");
            LearnedImitation.cast(p, "revamp_white_tower_imitar");
            f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), blaze.getUUID() + "/" + learned.id), "learned catalogue selects genuine original manifestation");
            // Option "page" turns the selection into a single-use page.
            f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), "page"), "prepare physical single-charge page");
            f.ck(LearnedImitation.read(p).value().pages.size() == 1, "one finite page registered in server archive");
            f.ck(LearnedImitation.execute(p), "book launches real learned fire projectile");
            f.ck(LearnedImitation.read(p).value().pages.isEmpty(), "manifestation durably consumes one page charge");
            // 101 ticks pass before the retry, so a refusal comes from the spent page.
            f.ticks(101); f.ck(!LearnedImitation.execute(p), "no page means no free repeat");
            // After imitating, p's pathway must still be white_tower.
            f.ck(PlayerService.state(p).currentSequence().pathwayId().equals("white_tower"), "imitation never borrows source character identity");

            f.ready(9, "");
            PlayerService.save(p, CharacterState.adminSequence("door", 9));
            p.snapTo(f.at);
            BlockPos wall = f.base.south(3);
            for (int vertical = 0; vertical < 2; vertical++) {
                // Two stacked stone blocks form a wall one block thick three south of base.
                f.l.setBlock(wall.above(vertical), Blocks.STONE.defaultBlockState(), 2);
            }
            f.area.ensureVisible();
            var portalPlan = SurfacePortals.plan(p, wall, Direction.NORTH);
            // The opposite surface is found exactly 1.0 block away, through the one-block wall.
            f.ck(portalPlan != null && portalPlan.distance() == 1.0,
                    "S9 server resolves opposite surface through actual solid wall");
            sp = f.sp();
            f.ck(SurfacePortals.place(p, wall, Direction.NORTH), "portal pair committed");
            // The one-block passage costs ten, checked once after placement.
            f.near(f.sp(), sp - 10.0, "one-block passage pays ten SP once");
            p.snapTo(SurfacePortals.arrival(p, portalPlan.entry()));
            // Motion of 0.2 toward +z heads at the north-facing entry plane, which touching checks
            // against.
            p.setDeltaMovement(0, 0, .2);
            f.ck(SurfacePortals.touching(p, portalPlan.entry()),
                    "approach uses body size and actual motion toward plane");
            f.ck(SurfacePortals.cross(p, p, false),
                    "physical crossing transfers player through the wall");
            // One crossing must close both openings.
            f.ck(!SurfacePortals.active(p), "single crossing closes both openings");
            f.ck(f.l.getBlockState(wall).is(Blocks.STONE), "passage preserves wall blocks");
            // Replaying the crossing must fail once the pair is closed.
            f.ck(!SurfacePortals.cross(p, p, false), "crossing receipt cannot be replayed");
            // The z velocity of 0.2 must survive the transfer.
            f.near(p.getDeltaMovement().z, .2, "parallel surface crossing preserves momentum");
            // Range is 8 at sequence 9 and 64 at sequence 5, and a distance of 24 costs 14.
            f.ck(SurfacePortals.range(9) == 8 && SurfacePortals.range(5) == 64
                    && SurfacePortals.cost(24) == 14,
                    "bounded progression and distance pricing");
            // JOML perspective of 70 degrees, aspect 1.5, near 100, far 0.05, with a zero-to-one
            // depth range.
            var projection = new Matrix4f().setPerspective((float) Math.toRadians(70), 1.5F, 100, .05F, true);
            var portalAperture = new SurfacePortals.Aperture(new Vec3(0, 0, -3), Direction.NORTH);
            // The camera sits at the origin with an identity view, looking at an aperture three
            // blocks north.
            var clipped = PortalProjection.clip(projection, new Matrix4f(), Vec3.ZERO, portalAperture);
            var nearWall = clipped.transform(new Vector4f(0, 0, -2, 1));
            var farScene = clipped.transform(new Vector4f(0, 0, -4, 1));
            // A point at z = -2 lies between camera and aperture; depth above w puts it outside
            // the range, so it is cut away.
            f.ck(nearWall.z > nearWall.w, "portal near plane rejects wall in front of destination");
            // A point at z = -4 lies beyond the aperture and must stay within depth range 0 to w.
            f.ck(farScene.z >= 0 && farScene.z <= farScene.w, "portal near plane retains real scene behind destination");

            // The edge scenarios run on the same fixture, so their checks add to the same total.
            Interactive3EdgeSmoke.run(f);
            f.report("interactive3-authority", 11);
            return f.checks;
        }
    }
}
