/*
 * Drives a live MinecraftServer through scripted checks on the Tyrant S4 powers: hurricane,
 * cataclysm command modes and the abyssal form. It then writes a pretty-printed JSON summary. All
 * sections share one SeaFixture, with its player p, level l, clock, ground and aim helpers, and
 * actor list. Each section first resets the player with ready, so stored arts and the mode key
 * from earlier sections do not carry over. Actions go through the same entry points a player uses
 * (cast, hold, ticks), and the checks then read real entity state such as velocity, health, block
 * states and bounding boxes. The order of sections matters: the zombie z made first is moved and
 * reused until the end, and the timings measured in the load section feed the report.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.LossOfControl;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.progression.DemigodProgression;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side smoke test for the Tyrant S4 cataclysm powers. */
public final class CataclysmSmoke {
    /**
     * Calls f.ready with 4 and the skill, then clears the stored art keys and the cataclysm mode
     * key. After this, a section starts with no saved art for indices 0 to 2 and with mode 0,
     * whatever ran before it.
     */
    private static void ready(SeaFixture f, String skill) {
        f.ready(4, skill);
        // Removes only the keys for indices 0, 1 and 2; a key at any higher index is left in
        // place.
        for (int i = 0; i < 3; i++) f.p.getPersistentData().remove(CataclysmArts.key(i));
        // Several sections overwrite this key with 1 or 2 right after calling ready, which picks
        // quake or rain without going through the menu.
        f.p.getPersistentData().putInt("lotm_cataclysm_mode", 0);
    }

    /** Runs every check, writes a JSON report and returns the number of checks. */
    public static int run(MinecraftServer server) throws Exception {
        // Try-with-resources closes the fixture whether the block finishes or throws. p and l are
        // local aliases that shorten the calls below.
        try (SeaFixture f = new SeaFixture(server, 22304)) {
            var p = f.p;
            var l = f.l;
            // These first checks need no ticking. The registry must list exactly three ids, an S5
            // tyrant state must have none of them available, and after ready the real player's
            // state must own all three.
            f.ck(CataclysmAbilities.ids().size() == 3, "exactly three registered S4 entries");
            f.ck(CataclysmAbilities.available(CharacterState.adminSequence("tyrant", 5)).isEmpty(),
                "S5 cannot acquire S4");
            ready(f, "tyrant_4_hurricane_eye");
            f.ck(PlayerService.state(p).availableAbilityIds().containsAll(CataclysmAbilities.ids()),
                "actual character owns all three S4 powers");
            f.ck(DemigodProgression.supported("tyrant_4"), "survival progression registered");

            // Hurricane: formation, lift, guidance, wild mode, interruption and cleanup.
            var z = f.zombie(3.0, 5.0);
            // The iron golem is the heavy body that the zombie's lift is compared against. Like
            // every entity spawned here, it goes into f.actors so the fixture tracks it.
            var heavy = EntityTypes.IRON_GOLEM.create(l, EntitySpawnReason.EVENT);
            heavy.snapTo(f.at.add(5.0, 0.0, 5.0));
            l.addFreshEntity(heavy);
            f.actors.add(heavy);
            // Runs after each batch of spawns and before any ticking.
            f.area.ensureVisible();
            // Targets the block under the point 4 east and 5 south of base for the tornado cast.
            f.ground(f.base.east(4).south(5).below());
            // Spirituality is captured before the cast so the debit can be shown afterwards.
            double sp = f.sp();
            f.cast();
            // The 29-tick and 1-tick calls bracket formation exactly: no tornado at 29 ticks, one
            // at 30. If the formation delay changes, both checks break.
            f.ticks(29);
            f.ck(CataclysmArts.find(p, 0) == null, "tornado has interruptible formation");
            f.ticks(1);
            var eye = CataclysmArts.find(p, 0);
            f.ck(eye != null, "native tornado admitted after formation");
            f.ck(f.sp() < sp, "activation debits actual spirituality");
            // Both velocities are zeroed so any upward y seen after 3 ticks must come from the
            // wind and not from earlier motion.
            z.setDeltaMovement(Vec3.ZERO);
            heavy.setDeltaMovement(Vec3.ZERO);
            f.ticks(3);
            f.ck(z.getDeltaMovement().y > 0.0, "light mob receives actual upward velocity");
            f.ck(z.getDeltaMovement().y > heavy.getDeltaMovement().y, "heavy golem resists lift");
            // Applying the velocity with MoverType.SELF sends it through normal collision, so this
            // check proves real upward movement and not just a velocity value.
            double y = z.getY();
            z.move(MoverType.SELF, z.getDeltaMovement());
            f.ck(z.getY() > y, "native collision permits actual upward displacement");

            // A stack of 3 diamonds is placed 6 east and 5 south. Checking its UUID and count
            // again after 3 ticks shows the same entity moved, not a respawned copy.
            var item = new ItemEntity(l, f.at.x + 6.0, f.at.y + 0.5, f.at.z + 5.0,
                new ItemStack(net.minecraft.world.item.Items.DIAMOND, 3));
            l.addFreshEntity(item);
            f.actors.add(item);
            java.util.UUID uuid = item.getUUID();
            // The arrow is owned by z and flies along -z only. A non-zero x velocity after 3 ticks
            // is the sideways bend, and the owner must still be z.
            var arrow = new net.minecraft.world.entity.projectile.arrow.Arrow(l, z,
                new ItemStack(net.minecraft.world.item.Items.ARROW), new ItemStack(net.minecraft.world.item.Items.BOW));
            arrow.setPos(f.at.add(6.0, 1.0, 5.0));
            arrow.setDeltaMovement(0.0, 0.0, -1.0);
            l.addFreshEntity(arrow);
            f.actors.add(arrow);
            f.area.ensureVisible();
            f.ticks(3);
            f.ck(item.getDeltaMovement().lengthSqr() > 0.0 && item.getUUID().equals(uuid)
                && item.getItem().getCount() == 3, "same real dropped stack moves with no copy");
            f.ck(Math.abs(arrow.getDeltaMovement().x) > 0.001 && arrow.getOwner() == z,
                "physical arrow bends while retaining owner");

            // Retargets to 8 east. After 1 tick the eye may have moved less than 0.4 blocks, so
            // there is no jump. After 15 more ticks its x must exceed the old x by over 0.1.
            Vec3 before = eye.at;
            f.ground(f.base.east(8).south(5).below());
            f.cast();
            f.ticks(1);
            f.ck(eye.at.distanceTo(before) < 0.4, "guidance changes velocity without teleport");
            f.ticks(15);
            f.ck(eye.at.x > before.x + 0.1, "guided tornado travels toward chosen destination");
            // Shift is held only for the length of each secondary call. Two calls toggle wild mode
            // on and then off again.
            p.setShiftKeyDown(true);
            CataclysmArts.secondary(p, "tyrant_4_hurricane_eye");
            p.setShiftKeyDown(false);
            f.ck(eye.wild, "wild mode toggles on");
            p.setShiftKeyDown(true);
            CataclysmArts.secondary(p, "tyrant_4_hurricane_eye");
            p.setShiftKeyDown(false);
            f.ck(!eye.wild, "guided mode toggles back");
            // Clearing must remove the eye's body entity and also leave CataclysmArts.active
            // false.
            CataclysmArts.clear(p);
            f.ck(eye.body.isRemoved() && !CataclysmArts.active(p), "cleanup discards owned volume and runtime state");

            // Cancels right after the cast, then runs 35 ticks, which is longer than the 30-tick
            // formation. No tornado may exist, and spirituality must equal the snapshot exactly.
            ready(f, "tyrant_4_hurricane_eye");
            sp = f.sp();
            f.ground(f.base.south(5).below());
            f.cast();
            CataclysmArts.cancel(p);
            f.ticks(35);
            f.ck(CataclysmArts.find(p, 0) == null && f.sp() == sp,
                "interrupted formation is unpaid and creates no orphan");

            // Persistent menu, mode selection, tsunami, conductivity and independent recovery.
            ready(f, "tyrant_4_cataclysm_command");
            // Opens the server-side menu and keeps its state to reuse the real nonce. A command
            // carrying the token "wrong" must leave the selection at 0, the value ready wrote.
            CataclysmArts.open(p);
            var menu = CataclysmArts.state(p).menu;
            CataclysmArts.command(p, new CataclysmNetwork.Command("wrong", "select", "2"));
            f.ck(CataclysmArts.selected(p) == 0, "forged menu token cannot select mode");
            f.ticks(2);
            // Only after 2 ticks is the command sent with the menu's own nonce, and the selection
            // moves to 2.
            CataclysmArts.command(p, new CataclysmNetwork.Command(menu.nonce(), "select", "2"));
            f.ck(CataclysmArts.selected(p) == 2, "server menu remembers selected rain mode");
            // ready writes mode 0 again. With that mode, the hold below produces the volume found
            // at index 1.
            ready(f, "tyrant_4_cataclysm_command");
            // With yaw and pitch at zero the player faces +z, so z placed 7 blocks along +z is
            // straight ahead.
            p.setYRot(0.0f); p.setXRot(0.0f);
            z.snapTo(f.at.add(0.0, 0.0, 7.0));
            f.fresh(z);
            f.cast();
            // Holding 39 ticks and then 1 more gives 40 ticks, two seconds at 20 ticks per second.
            // The volume must be missing at 39 and present at 40.
            f.hold(39);
            f.ck(CataclysmArts.find(p, 1) == null, "wave requires full two-second hold");
            f.hold(1);
            var wave = CataclysmArts.find(p, 1);
            f.ck(wave != null, "wave is a distinct synchronized travelling volume");
            f.ticks(9);
            // Positive z velocity means the mob is pushed along the player's facing direction.
            f.ck(z.getDeltaMovement().z > 0.0, "tsunami physically drags mob forward");
            f.ck(SeaTempest.wet(z), "tsunami records finite conductivity");
            // Only index 0 has a recovery time running after the wave, so each mode's recovery is
            // tracked on its own.
            f.ck(CataclysmArts.remaining(p, 0) > 0 && CataclysmArts.remaining(p, 1) == 0
                && CataclysmArts.remaining(p, 2) == 0, "mode recovery is independent");
            // The block at the target point must hold no fluid, so the wave leaves no water
            // behind.
            f.ck(l.getFluidState(f.base.south(5)).isEmpty(), "supernatural water creates no bucket source");
            // The second zombie is made wet directly instead of by the wave. The lightning is
            // aimed at z, and after 17 ticks only a branch could have hurt the second zombie.
            var second = f.zombie(2.0, 7.0);
            CataclysmPhysics.wet(p, second);
            f.bind("revamp_tirano_relampago");
            f.aim(z.getEyePosition());
            float hp = second.getHealth();
            f.cast();
            f.ticks(17);
            f.ck(second.getHealth() < hp, "real subsequent maritime lightning branches to wet neighbour");

            // Magnetic Earth: actual protected fault geometry and contained ballistic gravel.
            ready(f, "tyrant_4_cataclysm_command");
            // Forces mode 1 after ready and then targets the block under 5 south.
            p.getPersistentData().putInt("lotm_cataclysm_mode", 1);
            z.snapTo(f.at.add(0.0, 0.0, 5.0));
            f.ground(f.base.south(5).below());
            // The block state is captured now so it can be compared exactly after the quake.
            var ground = l.getBlockState(f.base.south(5).below());
            f.cast();
            f.ticks(45);
            var quake = CataclysmArts.find(p, 2);
            f.ck(quake != null, "quake exists independently");
            // faults returns collision shapes near z's box grown by 2 blocks. A non-empty result
            // shows temporary geometry exists while the source block stays unchanged.
            f.ck(!CataclysmPhysics.faults(z, z.getBoundingBox().inflate(2.0)).isEmpty(),
                "protected earthquake creates real collision geometry");
            f.ck(l.getBlockState(f.base.south(5).below()).equals(ground),
                "protected quake preserves exact source block");
            // z starts 2 blocks west and asks to move 4 blocks east. Ending below at.x + 1 shows
            // the fault stopped it partway.
            z.snapTo(f.at.add(-2.0, 0.0, 5.0));
            z.move(MoverType.SELF, new Vec3(4.0, 0.0, 0.0));
            f.ck(z.getX() < f.at.x + 1.0, "native movement actually collides with the temporary fault");
            // The rock count must be at least one and no more than CataclysmConfig.rocks().
            f.ck(quake.children.size() > 0, "rocks have separate bounded trajectories");
            f.ck(quake.children.size() <= CataclysmConfig.rocks(), "rock count respects configured budget");
            // A rock created directly, flying at the target, gives an observable impact.
            var rock = CataclysmArts.create(p, 4, f.at.add(0.0, 2.0, 3.0), new Vec3(0.0, 0.0, 1.0), 60);
            rock.velocity = new Vec3(0.0, 0.0, 1.0);
            z.snapTo(f.at.add(0.0, 0.0, 5.0));
            f.fresh(z);
            hp = z.getHealth();
            f.ticks(3);
            // In 3 ticks the rock goes from z 3 to z 6 and passes z at 5. The hit must be found
            // along the swept path, and the rock must be removed afterwards.
            f.ck(rock.body.isRemoved() && z.getHealth() < hp, "ballistic rock damages by swept collision then expires");
            CataclysmArts.clear(p);
            // After clear, the same box query must return no fault shapes.
            f.ck(CataclysmPhysics.faults(z, z.getBoundingBox().inflate(2.0)).isEmpty(),
                "fault collision vanishes with owner cleanup");

            // Artificial rain: local wetting, extinguishing and shelter, while global rain
            // state remains unchanged.
            ready(f, "tyrant_4_cataclysm_command");
            // Forces mode 2, rain, and records the global raining flag before casting so it can be
            // compared later.
            p.getPersistentData().putInt("lotm_cataclysm_mode", 2);
            z.snapTo(f.at.add(0.0, 0.0, 5.0));
            f.ground(f.base.south(5).below());
            boolean global = l.isRaining();
            f.cast();
            f.ticks(35);
            var rain = CataclysmArts.find(p, 3);
            f.ck(rain != null && SeaTempest.wet(z), "local rain wets exposed creature");
            f.ck(l.isRaining() == global, "rain never changes global weather");
            // Flag 2 places the fire and sends the update to clients. The volume's operations
            // counter is set to 0 before extinguish is called directly with 30 and true.
            l.setBlock(f.base.south(5), net.minecraft.world.level.block.Blocks.FIRE.defaultBlockState(), 2);
            rain.operations = 0;
            CataclysmPhysics.extinguish(rain, 30, true);
            f.ck(l.getBlockState(f.base.south(5)).isAir(), "compatible exposed fire extinguishes through permission hooks");
            // Stone three blocks above the target acts as a roof. The wet tag is removed so only
            // rain falling during the next 5 ticks could set it again.
            l.setBlock(f.base.south(5).above(3), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 2);
            z.getPersistentData().remove("lotm_sea_wet_until");
            f.ticks(5);
            f.ck(!SeaTempest.wet(z), "solid shelter protects from rain conductivity");
            // Takes the roof away so later sections start in open air.
            l.setBlock(f.base.south(5).above(3), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);

            // Server-side use permission denied beyond a Z boundary.
            ready(f, "tyrant_4_hurricane_eye");
            f.ground(f.base.south(5).below());
            // The hook allows use only where z is less than base.z + 3. The target lies 5 south,
            // at base.z + 5, so it is denied. The next check also needs spirituality unchanged.
            br.com.dalnoren.world.WorldService.setUsePermission((who, at) -> at.getZ() < f.base.getZ() + 3);
            sp = f.sp();
            f.cast();
            f.ticks(35);
            f.ck(CataclysmArts.find(p, 0) == null && f.sp() == sp, "denied claim rejects formation without debit");
            // Puts back a hook that allows everything; the sections after this rely on it.
            br.com.dalnoren.world.WorldService.setUsePermission((who, at) -> true);

            // Exact-holding transformation, sole inventory, form-owned powers and clean reversion.
            ready(f, "tyrant_4_abyssal_monster");
            // Seven diamonds are added here and counted again after the form ends.
            var stack = new ItemStack(net.minecraft.world.item.Items.DIAMOND, 7);
            p.getInventory().add(stack);
            f.cast();
            // 59 ticks and then 1 more make 60, the three-second hold. The form must be off at 59
            // ticks and on at 60.
            f.hold(59);
            f.ck(!AbyssalMonster.active(p), "form requires three-second hold");
            f.hold(1);
            f.ck(AbyssalMonster.active(p), "player transforms after hold");
            f.near(p.getBbHeight(), 4.5, "physical player hitbox expands");
            f.ck(p.getAbilities().mayfly, "form grants real flight authority");
            f.ck(p.getAttributeValue(net.neoforged.neoforge.common.NeoForgeMod.SWIM_SPEED) > 1.0,
                "form has stronger native swimming");
            z.snapTo(f.at.add(0.0, 0.0, 5.0));
            f.fresh(z);
            p.setYRot(0.0f); p.setXRot(0.0f);
            hp = z.getHealth();
            // z is 5 blocks ahead along +z with the view level. The sweep has 15 ticks to hurt it.
            AbyssalMonster.sweep(p);
            f.ticks(15);
            f.ck(z.getHealth() < hp, "tentacle animated segments actually hit target");
            f.fresh(z);
            f.aim(z.getEyePosition());
            // Aims at z's eyes and allows 18 ticks for the tentacles to reach it before the grip
            // is read from FORMS.
            AbyssalMonster.embrace(p);
            f.ticks(18);
            var form = AbyssalMonster.FORMS.get(p);
            f.ck(form.grip == z, "travelling tentacles establish actual target tether");
            // A 2-block +z move passed through constrain must come back shorter. A second call
            // must then lower gripIntegrity below its earlier value.
            Vec3 move = new Vec3(0.0, 0.0, 2.0);
            f.ck(AbyssalMonster.constrain(z, move).length() < move.length(), "tether clips requested physical movement");
            double oldIntegrity = form.gripIntegrity;
            AbyssalMonster.constrain(z, move);
            f.ck(form.gripIntegrity < oldIntegrity, "target motion contests finite grip integrity");
            AbyssalMonster.conduct(p, z);
            f.ck(SeaTempest.wet(z), "explicit electric skill can conduct through attached tentacles");
            // setPos moves z 6 blocks east at once, without collision. One tick later the grip
            // must be released.
            z.setPos(z.position().add(6.0, 0.0, 0.0));
            f.ticks(1);
            f.ck(form.grip == null, "escape beyond tether breaks restraint");
            // z is moved to 8 blocks ahead. The roar gets 34 ticks to travel out and hit it.
            z.snapTo(f.at.add(0.0, 0.0, 8.0));
            f.fresh(z);
            f.aim(z.getEyePosition());
            hp = z.getHealth();
            AbyssalMonster.roar(p);
            f.ticks(34);
            f.ck(z.getHealth() < hp, "roar wave travels outward and collides in finite cone");
            // Casting again ends the form. The height must drop below 2 and flight must be taken
            // away.
            AbyssalMonster.cast(p);
            f.ck(!AbyssalMonster.active(p) && p.getBbHeight() < 2.0f, "form reverts dimensions");
            f.ck(!p.getAbilities().mayfly, "owned flight permission restored");
            // Adds up diamonds across every slot, since the stack may have been split or moved.
            // The total must be exactly 7.
            int diamonds = 0;
            for (int i = 0; i < p.getInventory().getContainerSize(); i++)
                if (p.getInventory().getItem(i).is(net.minecraft.world.item.Items.DIAMOND)) diamonds += p.getInventory().getItem(i).getCount();
            f.ck(diamonds == 7, "transformation preserves sole player inventory");
            // A cooldown of at least 2399 must remain, read at the current time right after the
            // form ends.
            f.ck(PlayerService.state(p).cooldownRemaining("tyrant_4_abyssal_monster", RevampSupport.now(p)) >= 2399,
                "form recovery begins on exit");

            // Hurricane wind against another real ServerPlayer wearing the active Sun holy armor,
            // with PvP disabled and then enabled.
            ready(f, "tyrant_4_hurricane_eye");
            // A second real player is added with a Sun S4 state and a fresh occult state, then
            // casts holy armor so the wind meets active armor.
            var peer = new SeaFixture.Probe(l, "CataclysmPeer");
            peer.snapTo(f.at.add(5.0, 0.0, 5.0));
            l.addNewPlayer(peer);
            f.actors.add(peer);
            PlayerService.save(peer, br.com.dalnoren.domain.CharacterState.adminSequence("sun", 4));
            br.com.dalnoren.occult.OccultService.save(peer, new br.com.dalnoren.occult.OccultState());
            f.area.ensureVisible();
            br.com.dalnoren.revamp.SunDemigod.cast(peer, "sun_4_holy_armor");
            f.ck(br.com.dalnoren.revamp.SunDemigod.active(peer), "Sun S4 holy armor active during wind interaction");
            // The tornado is created directly, so there is no formation delay. It sits 1 block
            // west of the peer at (5, 0, 5).
            CataclysmArts.create(p, 0, f.at.add(4.0, 0.0, 5.0), new Vec3(0.0, 0.0, 1.0), 400);
            peer.setDeltaMovement(Vec3.ZERO);
            f.ticks(3);
            // Before p.pvp is set to true, the peer's velocity after 3 ticks must still be exactly
            // zero.
            f.ck(peer.getDeltaMovement().lengthSqr() == 0.0,
                "disabled PvP protects another actual ServerPlayer from wind");
            // With PvP on, the same 3 ticks must move the peer, and the holy armor must stay
            // active.
            p.pvp = true;
            f.ticks(3);
            f.ck(peer.getDeltaMovement().lengthSqr() > 0.0 && br.com.dalnoren.revamp.SunDemigod.active(peer),
                "enabled PvP applies wind without deleting holy armor");
            RevampRuntime.clear(peer);
            CataclysmArts.clear(p);

            // Fire and water native hooks: rain removes exposed fire used as a Fool jump anchor,
            // while sheltered fire stays usable.
            PlayerService.save(peer, br.com.dalnoren.domain.CharacterState.adminSequence("fool", 4));
            peer.snapTo(f.at.add(4.0, 0.0, 4.0));
            // The fire sits 8 blocks south of base. The peer looks at its centre and casts with
            // shift held before any rain falls.
            var flame = f.base.south(8);
            l.setBlock(flame, net.minecraft.world.level.block.Blocks.FIRE.defaultBlockState(), 2);
            peer.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                net.minecraft.world.phys.Vec3.atCenterOf(flame));
            peer.setShiftKeyDown(true);
            br.com.dalnoren.revamp.MagicianArts.cast(peer, "revamp_fool_chamas");
            peer.setShiftKeyDown(false);
            // A rain volume is created directly on the fire's block and extinguishes once. The
            // second cast must then leave the peer exactly where it stood.
            var storm = CataclysmArts.create(p, 3, net.minecraft.world.phys.Vec3.atBottomCenterOf(flame),
                new Vec3(0.0, 0.0, 1.0), 500);
            CataclysmPhysics.extinguish(storm, 30, true);
            var stood = peer.position();
            br.com.dalnoren.revamp.MagicianArts.cast(peer, "revamp_fool_chamas");
            f.ck(l.getBlockState(flame).isAir() && peer.position().equals(stood),
                "rain removes exposed real fire and invalidates Fool flame jump anchor");
            // A stone roof goes three blocks above a new fire. The operations counter is reset so
            // the second extinguish starts from zero, and the roofed fire must survive.
            l.setBlock(flame.above(3), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 2);
            l.setBlock(flame, net.minecraft.world.level.block.Blocks.FIRE.defaultBlockState(), 2);
            storm.operations = 0;
            CataclysmPhysics.extinguish(storm, 30, true);
            f.ck(l.getBlockState(flame).is(net.minecraft.world.level.block.Blocks.FIRE),
                "sheltered flame remains a real Fool resource");
            peer.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                net.minecraft.world.phys.Vec3.atCenterOf(flame));
            // The peer looks at the surviving fire again, and this cast must move it away from the
            // stored position.
            br.com.dalnoren.revamp.MagicianArts.cast(peer, "revamp_fool_chamas");
            f.ck(!peer.position().equals(stood), "Fool can still jump through sheltered surviving fire");
            RevampRuntime.clear(peer);
            CataclysmArts.clear(p);
            // Removes the fire and the roof so nothing remains for later sections.
            l.setBlock(flame, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
            l.setBlock(flame.above(3), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);

            // Maritime song delays a sealed artifact held by the target without touching its charges.
            ready(f, "revamp_tirano_canto");
            // Sets the song key to 2 before aiming at z, which stands 5 blocks ahead.
            p.getPersistentData().putInt("lotm_sea_song", 2);
            z.snapTo(f.at.add(0.0, 0.0, 5.0));
            f.aim(z.getEyePosition());
            // Takes the first Sun S5 artifact skill as a Spell and builds artifact data from its
            // id, its sequence and a clock item.
            var spell = (WildBeyonderSpellbook.Spell) br.com.dalnoren.artifact.ArtifactSkills.own("sun", 5).getFirst();
            var identity = new br.com.dalnoren.artifact.ArtifactData(java.util.UUID.randomUUID(),
                br.com.dalnoren.artifact.ArtifactSkills.sequence(spell.id()), spell.id(), "minecraft:clock",
                p.getUUID(), "paragon_shop", "");
            // The minted clock is put in z's main hand, so the song meets an artifact held by its
            // target.
            var sealed = br.com.dalnoren.artifact.ArtifactAuthority.mint(l, identity,
                new ItemStack(net.minecraft.world.item.Items.CLOCK));
            z.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, sealed);
            f.cast();
            // After a 40-tick hold, at least 79 must remain on the artifact's timer. Its charges
            // must still be 3, and the held item must keep the same id.
            f.hold(40);
            f.ck(br.com.dalnoren.artifact.ArtifactAuthority.remaining(l, identity,
                RevampSupport.now(p)) >= 79, "sustained song delays one verified artifact executor");
            f.ck(br.com.dalnoren.artifact.ArtifactAuthority.charges(l, identity,
                RevampSupport.now(p)).charges() == 3, "artifact disruption does not consume or duplicate charges");
            f.ck(br.com.dalnoren.artifact.ArtifactData.read(z.getMainHandItem()).id().equals(identity.id()),
                "same artifact identity survives disruption");
            ready(f, "tyrant_4_hurricane_eye");
            // Empties z's main hand so the artifact plays no part in later sections.
            z.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.EMPTY);

            // Magical silence and deletion of a player's running authoritative phenomenon.
            f.ground(f.base.south(5).below());
            // 30 ticks covers formation, so the eye exists before silence is applied.
            f.cast(); f.ticks(30);
            eye = CataclysmArts.find(p, 0);
            // Silence lasts until now + 60. A single tick later, the eye's body must already be
            // removed.
            p.getPersistentData().putLong("lotm_spell_silence_until", RevampSupport.now(p) + 60);
            f.ticks(1);
            f.ck(eye.body.isRemoved(), "silence ends owner phenomenon");

            // Rain, hurricane, quake and form coexist for one owner.
            ready(f, "tyrant_4_cataclysm_command");
            // Mode 2 rain is cast first. The hurricane, the mode 1 quake and the form follow, each
            // after 30 ticks or a 60-tick hold. The final check needs all four at once.
            p.getPersistentData().putInt("lotm_cataclysm_mode", 2);
            f.ground(f.base.east(4).south(5).below());
            f.cast(); f.ticks(30);
            f.bind("tyrant_4_hurricane_eye");
            f.cast(); f.ticks(30);
            f.ck(CataclysmArts.find(p, 3) != null && CataclysmArts.find(p, 0) != null,
                "real rain and hurricane casts coexist with independent state");
            f.bind("tyrant_4_cataclysm_command");
            p.getPersistentData().putInt("lotm_cataclysm_mode", 1);
            f.cast(); f.ticks(30);
            f.bind("tyrant_4_abyssal_monster");
            f.cast(); f.hold(60);
            f.ck(AbyssalMonster.active(p) && CataclysmArts.find(p, 2) != null
                && CataclysmArts.find(p, 3) != null && CataclysmArts.find(p, 0) != null,
                "actual quake and form coexist with already running weather");
            // Clears every runtime on p before the load section creates its own owners.
            RevampRuntime.clear(p);

            // Four simultaneous owners cannot multiply volumes or exceed the world capacity;
            // the tick slices are timed for the report.
            ArrayList<SeaFixture.Probe> owners = new ArrayList<>();
            ArrayList<CataclysmEntity> bodies = new ArrayList<>();
            long totalNanos = 0;
            long maxSliceNanos = 0;
            try {
                for (int i = 0; i < 4; i++) {
                    var caster = new SeaFixture.Probe(l, "CataclysmLoad" + i);
                    caster.snapTo(f.at.add(2 + i * 2.0, 0.0, 2.0));
                    l.addNewPlayer(caster); owners.add(caster); f.actors.add(caster);
                    PlayerService.save(caster, CharacterState.adminSequence("tyrant", 4));
                    OccultService.save(caster, new OccultState());
                    for (int kind : new int[]{0, 3}) {
                        var v = CataclysmArts.create(caster, kind, f.at.add(4 + i, 0.0, 5.0),
                            new Vec3(0.0, 0.0, 1.0), 500);
                        f.ck(v != null, "four S4 owners admit bounded independent weather");
                        bodies.add(v.body);
                    }
                }
                f.area.ensureVisible();
                // Each of the 80 slices moves the game clock forward by one and times only the
                // four CataclysmArts.tick calls. Entity movement and the rest of a server tick are
                // not part of the numbers.
                for (int tick = 0; tick < 80; tick++) {
                    f.clock.setGameTime(f.clock.getGameTime() + 1);
                    long start = System.nanoTime();
                    for (var caster : owners) CataclysmArts.tick(caster);
                    long duration = System.nanoTime() - start;
                    totalNanos += duration;
                    maxSliceNanos = Math.max(maxSliceNanos, duration);
                }
                // Every owner must still hold exactly two phenomena after 80 slices.
                f.ck(owners.stream().allMatch(caster -> CataclysmArts.state(caster).phenomena.size() == 2),
                    "concurrent weather never multiplies physical volumes");
                f.ck(Double.isFinite(z.getDeltaMovement().lengthSqr()) && z.getDeltaMovement().length() < 2.0,
                    "overlapping weather keeps native momentum finite");
                // Tries twice CataclysmConfig.phenomena() more rain volumes, spread round-robin
                // through i % 4. Creates that return null are skipped. The owners' summed
                // phenomena must then equal exactly phenomena().
                for (int i = 0; i < CataclysmConfig.phenomena() * 2; i++) {
                    var v = CataclysmArts.create(owners.get(i % 4), 3,
                        f.at.add(5.0, 0.0, 5.0), new Vec3(0.0, 0.0, 1.0), 100);
                    if (v != null) bodies.add(v.body);
                }
                f.ck(owners.stream().mapToInt(caster -> CataclysmArts.state(caster).phenomena.size()).sum()
                    == CataclysmConfig.phenomena(), "world capacity rejects extra concurrent phenomena");
            } finally {
                // The finally clears every owner even when a check or create throws.
                for (var caster : owners) RevampRuntime.clear(caster);
            }
            // bodies holds the first eight volumes plus every extra one admitted, and all of them
            // must be removed.
            f.ck(bodies.stream().allMatch(Entity::isRemoved), "all four owners release every admitted volume");

            // Real corruption does not leave an owned form/weather runtime behind.
            ready(f, "tyrant_4_abyssal_monster");
            f.cast(); f.hold(60);
            f.ck(AbyssalMonster.active(p), "form re-established for loss-of-control cleanup");
            // The UUID is kept before loss of control. The search covers a box of 10 blocks around
            // f.at and matches entities whose corrupted-owner tag equals that UUID as a string.
            java.util.UUID original = p.getUUID();
            LossOfControl.begin(p);
            var corrupted = l.getEntitiesOfClass(WildBeyonderEntity.class,
                new AABB(f.at, f.at).inflate(10.0),
                e -> e.getPersistentData().getStringOr("lotm_corrupted_owner", "").equals(original.toString()));
            f.actors.addAll(corrupted);
            // Exactly one match is required; it must be corrupted and at sequence 4. Every match
            // is added to f.actors first.
            f.ck(corrupted.size() == 1 && corrupted.getFirst().corrupted()
                && corrupted.getFirst().sequence() == 4, "loss of control admits exactly one native corrupted Tyrant S4");
            f.ck(!AbyssalMonster.active(p) && !CataclysmArts.active(p), "native death and corruption clear owned form and phenomena");

            // status is written as PASS because this line is reached only after every earlier
            // step. The synthetic counts are fixed values that match the load section: 4 owners, 8
            // volumes and 80 slices.
            JsonObject out = new JsonObject();
            out.addProperty("status", "PASS");
            out.addProperty("checks", f.checks);
            out.addProperty("nativeDisplacementCollisionAndConductivity", true);
            out.addProperty("syntheticConcurrentOwners", 4);
            out.addProperty("syntheticWeatherVolumes", 8);
            out.addProperty("syntheticSlices", 80);
            // Converts nanoseconds to milliseconds by dividing by 1,000,000, so 2,500,000 ns is
            // reported as 2.5.
            out.addProperty("syntheticTotalMs", totalNanos / 1_000_000.0);
            out.addProperty("syntheticMaximumSliceMs", maxSliceNanos / 1_000_000.0);
            out.addProperty("realServerPerformanceBenchmark", false);
            out.addProperty("clientOpened", false);
            out.addProperty("connectedMultiplayer", false);
            // The path is relative, so it resolves against the process's working directory.
            // createDirectories creates any missing parents and does not fail when they already
            // exist.
            Path file = Path.of("build-reports/cataclysm-s4/server.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(out));
            return f.checks;
        }
    }

    /**
     * The private constructor means the class is only used through its static methods.
     */
    private CataclysmSmoke() {}
}
