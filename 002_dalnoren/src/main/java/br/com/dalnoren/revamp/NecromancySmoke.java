/*
 * Drives the four Death Pathway necromancy modules on a live server through a SeaFixture harness,
 * asserting each observable effect and writing a pretty-printed JSON PASS report whose check count
 * run also returns. The private helpers prepare the caster, read the necromancy section of the
 * snapshot, find marked mobs nearby, stage a witnessed zombie death, add and authorize a parcel
 * receiver, and bind a free funeral echo through the pact module. run executes its scenarios in a
 * fixed order. They share the caster p, the zombie z, the receiver q, the fixture clock and world,
 * so later scenarios depend on earlier ones leaving bodies released, inventories cleared and the
 * use-permission predicate reset to allow everything.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.WorldContent;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Server-side smoke test for the revamp Death Pathway necromancy modules:
 * bodies, ownership, parcels, lifecycle and protection paths.
 */
public final class NecromancySmoke {

    /**
     * Prepares the caster for a scenario. It runs f.ready with 9 and an empty string, saves an
     * admin death-pathway sequence 6 character (the state the module checks in run expect to
     * unlock all four modules), binds the given module id, then runs one RevampRuntime tick before
     * the caller casts.
     */
    private static void ready(SeaFixture f, String id) {
        f.ready(9, "");
        PlayerService.save(f.p, CharacterState.adminSequence("death", 6));
        f.bind(id);
        RevampRuntime.tick(f.p);
    }

    /**
     * Builds a fresh JsonObject for Necromancy.snapshot to fill and returns only its necromancy
     * child. The checks read the bodies, word, parcel, courier and guidance entries from it, so
     * each reading reflects state at the moment of the call.
     */
    private static JsonObject view(SeaFixture f) {
        JsonObject o = new JsonObject();
        Necromancy.snapshot(f.p, o);
        return o.getAsJsonObject("necromancy");
    }

    /**
     * Searches a box grown by 30 blocks on every side of the caster's bounding box for living mobs
     * whose persistent data has the marker key. Only the key's presence is tested, not its value,
     * so pact filters echoes by value itself.
     */
    private static List<Mob> bodies(SeaFixture f, String marker) {
        return f.l.getEntitiesOfClass(Mob.class, f.p.getBoundingBox().inflate(30),
                e -> e.isAlive() && e.getPersistentData().contains(marker));
    }

    /**
     * Stages a native death that FuneralRecords should record: an AI-less zombie placed at offset
     * x, z from the fixture anchor, made visible, then killed by a 1000-damage player attack from
     * the caster. The trace is looked up by id and checked for presence before being returned.
     */
    private static FuneralRecords.Trace witnessed(SeaFixture f, int x, int z) {
        Zombie m = EntityTypes.ZOMBIE.create(f.l, EntitySpawnReason.EVENT);
        m.setNoAi(true);
        m.setPos(f.at.add(x, 0, z));
        f.l.addFreshEntity(m);
        f.actors.add(m);
        f.area.ensureVisible();
        // The expected record id is the mob UUID joined to the game time read here, before the
        // kill, so the lookup only matches if the death is recorded within the same game tick.
        String id = m.getUUID() + ":" + f.clock.getGameTime();
        m.hurtServer(f.l, f.l.damageSources().playerAttack(f.p), 1000f);
        FuneralRecords.Trace t = FuneralRecords.get(f.l).find(id);
        f.ck(t != null, "native witnessed death creates single trace");
        return t;
    }

    /**
     * Adds a second probe player named ParcelReceiver eight blocks along +z from the anchor, with
     * a brand-new character state. Adding it to f.actors lets the fixture handle it with the other
     * spawned entities, and mail scenarios reuse the returned probe.
     */
    private static SeaFixture.Probe receiver(SeaFixture f) {
        SeaFixture.Probe q = new SeaFixture.Probe(f.l, "ParcelReceiver");
        q.snapTo(f.at.add(0, 0, 8));
        f.l.addNewPlayer(q);
        f.actors.add(q);
        PlayerService.save(q, CharacterState.newState());
        f.area.ensureVisible();
        return q;
    }

    /**
     * Simulates the recipient's consent: a sneaking, empty-handed main-hand interaction with the
     * caster is posted on the NeoForge event bus. The mail test then expects the caster's UUID
     * stored under lotm_dead_mail_allow on the receiver. Sneaking is switched off afterwards so it
     * does not carry into the probe's later interactions.
     */
    private static void permit(SeaFixture f, SeaFixture.Probe q) {
        q.setShiftKeyDown(true);
        q.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(
                q, InteractionHand.MAIN_HAND, f.p, f.p.position()));
        q.setShiftKeyDown(false);
    }

    /**
     * Binds one free funeral echo to the caster, which the messenger and guidance scenarios need
     * first. A witnessed death four blocks along +z yields a trace. After 20 ticks the echo whose
     * marker value equals that trace id is picked, and orElseThrow aborts the run if none exists.
     * The pact module is then cast at the echo's eyes, and 40 ticks later exactly one owned record
     * is expected.
     */
    private static void pact(SeaFixture f) {
        FuneralRecords.Trace t = witnessed(f, 0, 4);
        f.ticks(20);
        List<Mob> echoes = bodies(f, "lotm_funeral_echo");
        Mob e = echoes.stream().filter(g -> g.getPersistentData()
                .getStringOr("lotm_funeral_echo", "").equals(t.id)).findFirst().orElseThrow();
        // This binding replaces whichever module the caller had bound, so every caller rebinds its
        // own module after pact returns.
        f.bind("revamp_morte_pacto");
        f.aim(e.getEyePosition());
        f.cast();
        f.ticks(40);
        f.ck(FuneralRecords.get(f.l).owned(f.p.getUUID()).size() == 1,
                "actual free echo bound before higher spirit services");
    }

    /**
     * Runs all scenarios inside try-with-resources, so the fixture is closed both on success and
     * when a check, orElseThrow, getFirst or the report write throws. The returned value is the
     * fixture's check counter, the same number stored in the report.
     */
    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 20160)) {
            SeaFixture.Probe p = f.p;
            // Empties funeral records from any earlier run so trace lookups, record counts and the
            // single-owned-echo check in pact start from a known state.
            FuneralRecords.get(f.l).fixtureClear();
            f.ck(Necromancy.ids().size() == 4, "four own executable modules");
            for (String id : Necromancy.ids()) {
                // Each module must report sequence 6 and be acquired by an admin death state at
                // sequence 6.
                f.ck(RevampModules.get(id).sequence() == 6
                                && RevampModules.acquired(CharacterState.adminSequence("death", 6), id),
                        "native own-rank unlock " + id);
                // The same module must not be acquired at death sequence 7 or at sun sequence 5,
                // covering both a rank and a pathway mismatch.
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("death", 7), id)
                                && !RevampModules.acquired(CharacterState.adminSequence("sun", 5), id),
                        "rank and Pathway restrictions " + id);
                // Expected costs: mensageiro 7.5, orientacao 10.0, any other id 20.0. These
                // amounts reappear as the spirituality drops asserted later, for example sp - 7.5
                // after a courier send.
                f.ck(RevampModules.get(id).cost() == (id.equals("revamp_morte_mensageiro") ? 7.5
                        : id.equals("revamp_morte_orientacao") ? 10.0 : 20.0), "origin-rank costs " + id);
            }

            // Existing natural body, original AI/equipment, finite arrival, movement, hold and directed pressure.
            ready(f, "revamp_morte_erguer");
            // Active AI, the caster as target and an iron sword are set up front, so the release
            // check later can prove custody restored exactly these.
            Zombie z = f.zombie(0, 5);
            z.setNoAi(false);
            z.setTarget(p);
            z.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            f.aim(z.getEyePosition());
            // Spirituality before the cast; the following f.near checks measure the drop from it.
            double sp = f.sp();
            f.cast();
            // Turning the caster 90 degrees and nudging it 0.1 block right after the cast means
            // custody has to complete without a held gaze.
            p.setYRot(90);
            p.setPos(p.position().add(0.1, 0, 0));
            f.ticks(30);
            // After 30 ticks only the one-time custody cost of 20 is expected, matching the module
            // cost table checked above.
            f.near(f.sp(), sp - 20, "native body custody costs once without held gaze");
            f.ck(z.isNoAi() && z.getTarget() == null && view(f).get("bodies").getAsInt() == 1,
                    "existing native body takes finite custody");
            f.ck(z.getMainHandItem().is(Items.IRON_SWORD) && z.getHealth() == 100f,
                    "custody preserves real equipment and HP");
            Vec3 before = z.position();
            f.ticks(20);
            f.ck(z.position().distanceToSqr(p.position()) < before.distanceToSqr(p.position()),
                    "follow physically moves original body toward caster");
            // The 20 extra ticks are one game second. With a single body paying 1.25 SP per
            // second, the total drop becomes 20 + 1.25 = 21.25.
            f.near(f.sp(), sp - 21.25, "one body pays 1.25 SP each real second");
            // With f.aux before the cast, aiming at an empty point 10 blocks along +x and 3 up is
            // expected to give the body a hold order rather than a new capture.
            f.aux();
            f.aim(f.at.add(10, 3, 0));
            f.cast();
            before = z.position();
            f.ticks(20);
            // Squared distance moved over 20 ticks must be about zero while holding.
            f.near(z.position().distanceToSqr(before), 0, "hold order fixes actual guard position");
            // The victim sits at (1, 2) and the body is snapped to (0, 2), one block apart, so a
            // pressure hit can land within the single tick checked below.
            Zombie victim = f.zombie(1, 2);
            z.snapTo(f.at.add(0, 0, 2));
            f.aux();
            f.aim(victim.getEyePosition());
            f.cast();
            float hp = victim.getHealth();
            f.ticks(1);
            f.ck(victim.getHealth() < hp, "pressure uses actual bounded native physical damage");
            // f.shift is the free release; the body must regain AI, its target p and its sword,
            // and lose the lease marker.
            f.shift();
            f.ck(!z.isNoAi() && z.getTarget() == p && z.getMainHandItem().is(Items.IRON_SWORD),
                    "free release restores exact prior native AI and target");
            f.ck(!z.getPersistentData().contains("lotm_dead_lease"), "lease marker removed on release");
            // AI is turned off again so z stays where it is put while later scenarios reuse it.
            z.setNoAi(true);

            // Witnessed trace, raised undead, saved evidence persistence and destruction.
            ready(f, "revamp_morte_erguer");
            FuneralRecords.Trace trace = witnessed(f, 0, 6);
            // Aims half a block above the recorded trace position, where the dead zombie fell six
            // blocks along +z.
            f.aim(trace.position().add(0, 0.5, 0));
            sp = f.sp();
            f.cast();
            f.ticks(30);
            List<Mob> raised = bodies(f, "lotm_dead_raised");
            // Exactly one raised body and the trace phase changed to raised show the corpse was
            // consumed once.
            f.ck(raised.size() == 1 && trace.phase.equals("raised"),
                    "one witnessed corpse consumed exactly once");
            Mob corpse = raised.getFirst();
            f.ck(corpse.entityTags().contains("lotm_summoned")
                            && corpse.getPersistentData().getBooleanOr("lotm_combat_actor", false),
                    "raised corpse cannot count as wild hunt material");
            // The raised body is a new mob with 16 HP and an empty hand, unlike custody, which
            // kept the original sword and 100 HP.
            f.ck(corpse.getHealth() == 16 && corpse.getMainHandItem().isEmpty(),
                    "raised physical body has 16 HP without copied gear");
            // Encoding and decoding the records must keep the raised phase, so a saved world
            // cannot offer the same corpse again.
            String encoded = FuneralRecords.get(f.l).encoded();
            f.ck(FuneralRecords.decoded(encoded).find(trace.id).phase.equals("raised"),
                    "consumed corpse persists through saved evidence roundtrip");
            // The record count is captured before killing the raised body; an equal count
            // afterwards means its death added no new trace.
            int records = FuneralRecords.get(f.l).all().size();
            corpse.hurtServer(f.l, f.l.damageSources().playerAttack(p), 1000f);
            f.ck(FuneralRecords.get(f.l).all().size() == records,
                    "reanimated death cannot manufacture another corpse");
            f.ticks(1);
            f.ck(view(f).get("bodies").getAsInt() == 0, "destroyed body loses command slot");

            // Protection denies custody before cost; real damage cancels unfinished raising.
            ready(f, "revamp_morte_erguer");
            z.snapTo(f.at.add(0, 0, 5));
            f.aim(z.getEyePosition());
            // The permission predicate allows use only below base z + 3, so the zombie snapped to
            // anchor z + 5 is expected to be protected, and the cast must cost nothing.
            WorldService.setUsePermission((who, pos) -> pos.getZ() < f.base.getZ() + 3);
            sp = f.sp();
            f.cast();
            f.ticks(30);
            f.near(f.sp(), sp, "protection denies custody without cost");
            f.ck(!z.getPersistentData().contains("lotm_dead_lease"),
                    "protected original remains outside custody");
            // Restores the allow-everything predicate, which later scenarios rely on.
            WorldService.setUsePermission((who, pos) -> true);
            f.aim(z.getEyePosition());
            f.cast();
            f.ticks(10);
            // Invulnerability time and damage cooldown are cleared so the 1-damage hit registers.
            // Custody took 30 ticks in the first scenario, so a hit 10 ticks after the cast lands
            // while raising is still unfinished.
            p.setInvulnerableTime(0);
            p.damageCooldownTime = 0;
            p.hurtServer(f.l, f.l.damageSources().mobAttack(z), 1f);
            f.ticks(30);
            f.ck(view(f).get("bodies").getAsInt() == 0,
                    "real damage cancels unfinished raising");

            // Captured existing undead accepts one bounded word, costs exactly on use, and returns.
            ready(f, "revamp_morte_linguagem");
            z.snapTo(f.at.add(0, 0, 5));
            // AI and target are restored so the word scenario can show they return after the word
            // expires.
            z.setNoAi(false);
            z.setTarget(p);
            // With f.aux before the cast, the word given here is expected to make the body
            // retreat, moving it further along +z, away from the caster.
            f.aux();
            f.aim(z.getEyePosition());
            sp = f.sp();
            f.cast();
            p.setYRot(90);
            // The caster turns away before these 16 ticks, so obedience must not depend on a
            // sustained gaze; setup costs the module's 20.
            f.ticks(16);
            f.ck(z.isNoAi() && view(f).get("word").getAsBoolean(),
                    "one captured visible undead obeys without sustained gaze");
            f.near(f.sp(), sp - 20, "word exact setup cost");
            before = z.position();
            f.ticks(10);
            f.ck(z.getZ() > before.z, "retreat word causes actual movement");
            // After 30 more ticks, 56 in total since the cast, the word is expected to have
            // expired and AI and target to be back.
            f.ticks(30);
            f.ck(!z.isNoAi() && z.getTarget() == p, "word expiry returns actual AI and target");

            // Living magic target: short slowness, no body theft or repeated opening.
            z.setNoAi(true);
            // A pig raised to 100 HP, with no AI and targeting the caster, acts as a living target
            // whose HP changes are easy to measure.
            Pig living = EntityTypes.PIG.create(f.l, EntitySpawnReason.EVENT);
            living.setPos(f.at.add(0, 0, 4));
            living.setNoAi(true);
            living.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
            living.setHealth(100);
            living.setTarget(p);
            f.l.addFreshEntity(living);
            f.actors.add(living);
            f.area.ensureVisible();
            ready(f, "revamp_morte_linguagem");
            // Position and target are set again after ready, which runs f.ready and a runtime tick
            // between spawning and casting.
            living.snapTo(f.at.add(0, 0, 4));
            living.setTarget(p);
            f.aim(living.getEyePosition());
            f.cast();
            f.ticks(16);
            f.ck(living.hasEffect(MobEffects.SLOWNESS) && !living.getPersistentData().contains("lotm_dead_lease"),
                    "living target gets short soul disconnect, never body theft");
            hp = living.getHealth();
            // Each hit clears invulnerability and cooldown first so both 3-damage magic hits
            // register in the same tick.
            living.setInvulnerableTime(0);
            living.damageCooldownTime = 0;
            living.hurtServer(f.l, f.l.damageSources().indirectMagic(p, p), 3f);
            // Expected loss is 5 HP: the 3 damage dealt plus the 2 HP soul opening. The second hit
            // must cost exactly 3, proving the opening is used once.
            f.near(hp - living.getHealth(), 5, "one real magic hit consumes +2 HP soul opening");
            hp = living.getHealth();
            living.setInvulnerableTime(0);
            living.damageCooldownTime = 0;
            living.hurtServer(f.l, f.l.damageSources().indirectMagic(p, p), 3f);
            f.near(hp - living.getHealth(), 3, "second magic hit has no repeated opening");

            // Mail boundaries, authorization, exact reservation, actual courier and later handoff.
            ready(f, "revamp_morte_mensageiro");
            // Casting the messenger before any pact must not create a parcel.
            f.cast();
            f.ticks(20);
            f.ck(!view(f).get("parcel").getAsBoolean(), "no pact never creates a parcel");
            pact(f);
            f.bind("revamp_morte_mensageiro");
            SeaFixture.Probe q = receiver(f);
            // The receiver is moved within two blocks to interact, then back to eight blocks, so
            // the courier has distance to travel.
            q.snapTo(f.at.add(0, 0, 2));
            permit(f, q);
            f.ck(q.getPersistentData().getStringOr("lotm_dead_mail_allow", "")
                            .equals(p.getUUID().toString()),
                    "recipient explicitly authorizes sender by native interaction");
            q.snapTo(f.at.add(0, 0, 8));
            f.aim(q.getEyePosition());
            f.aux();
            ItemStack item = new ItemStack(Items.IRON_SWORD);
            // Durability damage 37 and a custom name mark the sword, so the escrow check can prove
            // item components survive reservation.
            item.setDamageValue(37);
            item.set(DataComponents.CUSTOM_NAME, Component.translatable("item.minecraft.diamond"));
            p.setItemInHand(InteractionHand.MAIN_HAND, item);
            sp = f.sp();
            f.cast();
            f.ticks(20);
            f.ck(p.getMainHandItem().isEmpty() && view(f).get("courier").getAsBoolean(),
                    "real sender item reserved before moving attackable messenger");
            // The courier send costs the messenger's 7.5.
            f.near(f.sp(), sp - 7.5, "actual messenger cost");
            FuneralParcel.Parcel parcel = FuneralParcel.read(p);
            f.ck(parcel != null && parcel.item().getDamageValue() == 37
                            && parcel.item().has(DataComponents.CUSTOM_NAME),
                    "escrow preserves actual item components");
            // After 40 more ticks the receiver must hold exactly one sword and the parcel must be
            // gone; 20 further ticks must not add a second.
            f.ticks(40);
            f.ck(!view(f).get("parcel").getAsBoolean() && q.getInventory().countItem(Items.IRON_SWORD) == 1,
                    "courier physically arrives and transfers one item once");
            f.ticks(20);
            f.ck(q.getInventory().countItem(Items.IRON_SWORD) == 1,
                    "later ticks cannot repeat successful handoff");

            // Exact stack portion, sender safety with a full inventory, and unexpected return.
            f.ticks(300);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 3));
            f.aim(q.getEyePosition());
            f.cast();
            f.ticks(20);
            // One diamond of the three is reserved, leaving two in hand.
            f.ck(p.getMainHandItem().getCount() == 2, "one portion reserved from stack");
            // Removing the receiver's consent key is expected to return the parcel within one
            // tick, bringing the sender back to three diamonds.
            q.getPersistentData().remove("lotm_dead_mail_allow");
            f.ticks(1);
            f.ck(p.getInventory().countItem(Items.DIAMOND) == 3 && !view(f).get("parcel").getAsBoolean(),
                    "revoking permission returns actual parcel without duplication");
            q.snapTo(f.at.add(0, 0, 2));
            permit(f, q);
            q.snapTo(f.at.add(0, 0, 8));
            f.ticks(300);
            f.aim(q.getEyePosition());
            f.cast();
            f.ticks(20);
            // getFirst throws if no courier exists, which ends the run; the courier is then killed
            // by the receiver.
            Mob courier = bodies(f, "lotm_dead_courier").getFirst();
            courier.hurtServer(f.l, f.l.damageSources().playerAttack(q), 1000f);
            f.ticks(1);
            f.ck(p.getInventory().countItem(Items.DIAMOND) == 3 && !view(f).get("courier").getAsBoolean(),
                    "destroyed native courier returns its independently saved parcel");

            f.ticks(300);
            f.aim(q.getEyePosition());
            f.cast();
            f.ticks(20);
            // Fills the 36 main inventory slots (hotbar plus storage) with cobblestone. This also
            // overwrites the two diamonds left in hand, so the only diamond left is the one in
            // escrow.
            for (int slot = 0; slot < 36; slot++)
                p.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
            f.shift();
            f.ck(FuneralParcel.read(p) != null, "full sender inventory retains return in escrow");
            // Emptying slot 5 frees exactly one space, so the second f.shift can hand back the
            // single diamond, giving a count of 1.
            p.getInventory().setItem(5, ItemStack.EMPTY);
            f.shift();
            f.ck(FuneralParcel.read(p) == null && p.getInventory().countItem(Items.DIAMOND) == 1,
                    "one later recovery releases retained parcel once");
            // Clears the cobblestone so later scenarios start with an empty sender inventory.
            p.getInventory().clearContent();

            // Escrow NBT roundtrip and session cleanup, including malformed escrow.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
            FuneralParcel.reserve(p, q.getUUID());
            // The escrow tag is copied, removed and put back, so read has to decode a stored
            // CompoundTag rather than whatever reserve left in place.
            CompoundTag snapshot = p.getPersistentData()
                    .getCompoundOrEmpty("lotm_funeral_parcel_v1").copy();
            p.getPersistentData().remove("lotm_funeral_parcel_v1");
            p.getPersistentData().put("lotm_funeral_parcel_v1", snapshot);
            f.ck(FuneralParcel.read(p).item().is(Items.EMERALD),
                    "item escrow decodes actual saved native NBT");
            Necromancy.clear(p);
            f.ck(p.getInventory().countItem(Items.EMERALD) == 1
                            && !p.getPersistentData().contains("lotm_funeral_parcel_v1"),
                    "session cleanup returns saved item exactly once");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
            FuneralParcel.reserve(p, q.getUUID());
            // An unrecognized schema number makes the escrow malformed; clear must keep the tag
            // and must not produce an item.
            p.getPersistentData().getCompoundOrEmpty("lotm_funeral_parcel_v1").putInt("schema", 99);
            Necromancy.clear(p);
            f.ck(p.getPersistentData().contains("lotm_funeral_parcel_v1")
                            && p.getMainHandItem().isEmpty(),
                    "malformed escrow retained rather than fabricated or silently destroyed");
            // The malformed escrow is dropped by hand so it cannot affect the guidance and death
            // scenarios.
            p.getPersistentData().remove("lotm_funeral_parcel_v1");

            // Evidence service: direct local route never moves the body or changes game mode.
            ready(f, "revamp_morte_orientacao");
            pact(f);
            f.bind("revamp_morte_orientacao");
            // A fresh witnessed trace at (3, 5) gives the guidance module local evidence to read.
            trace = witnessed(f, 3, 5);
            f.aim(f.at.add(0, 1, 10));
            sp = f.sp();
            f.cast();
            p.setYRot(90);
            f.ticks(40);
            f.ck(view(f).get("guidance").getAsBoolean(),
                    "real fresh local evidence yields native waymark without locked gaze");
            // A successful reading costs the orientacao module's 10.
            f.near(f.sp(), sp - 10, "successful witnessed reading cost");
            // The waymark must be gone 160 ticks later; 240 more ticks pass before the next cast.
            f.ticks(160);
            f.ck(!view(f).get("guidance").getAsBoolean(), "guidance marker expires");
            f.ticks(240);
            f.aux();
            // The first registered source entry is placed as a block at base offset (3, 0, 4).
            // Flag 2 sends the change to clients without neighbour updates.
            ResourceBlock source = (ResourceBlock) WorldContent.SOURCES.values().iterator().next().get();
            f.l.setBlock(f.base.offset(3, 0, 4), source.defaultBlockState(), 2);
            f.cast();
            f.ticks(40);
            f.ck(view(f).get("guidance").getAsBoolean(),
                    "actual visible native ingredient source is readable");
            f.l.setBlock(f.base.offset(3, 0, 4), Blocks.AIR.defaultBlockState(), 2);
            f.ticks(240);
            f.aux();
            // Yaw 0 and pitch 0 point the caster level along +z for the plain route reading.
            p.setYRot(0);
            p.setXRot(0);
            f.cast();
            f.ticks(40);
            f.ck(view(f).get("guidance").getAsBoolean(), "supported clear route yields bounded local direction");
            f.ck(p.position().distanceToSqr(f.at) < 0.1 && !p.isSpectator(),
                    "guidance never moves body or changes game mode");
            f.ticks(240);
            // Use is allowed only within squared distance 4 of the caster's block, under two
            // blocks, so any route further out is denied and spirituality must stay unchanged.
            WorldService.setUsePermission((who, pos) -> pos.distSqr(p.blockPosition()) < 4);
            sp = f.sp();
            f.cast();
            f.ticks(40);
            f.near(f.sp(), sp, "protected route produces no charged invented reading");
            WorldService.setUsePermission((who, pos) -> true);

            // Dead-lease capacity admits exactly two and preparation refuses before spending the third.
            ready(f, "revamp_morte_erguer");
            // Three zombies at (-3, 5), (3, 5) and (0, 8) test the limit of two leased bodies.
            Zombie first = f.zombie(-3, 5), second = f.zombie(3, 5), third = f.zombie(0, 8);
            f.aim(first.getEyePosition());
            f.cast();
            // Casts are separated by 390 and then 360 ticks before the next capture attempt.
            f.ticks(390);
            f.aim(second.getEyePosition());
            f.cast();
            f.ticks(30);
            f.ck(view(f).get("bodies").getAsInt() == 2,
                    "two distinct physical bodies can be commanded together");
            f.ticks(360);
            f.aim(third.getEyePosition());
            sp = f.sp();
            f.cast();
            // The third cast must be refused before preparation starts: the caster is not busy,
            // bodies stay at 2 and spirituality is unchanged.
            f.ck(!Necromancy.busy(p) && view(f).get("bodies").getAsInt() == 2,
                    "third body refused before beginning preparation");
            f.near(f.sp(), sp, "refused third body does not consume resource");
            CharacterState exhausted = PlayerService.state(p);
            // Drains spirituality in chunks of at most 200, for example 450 as 200, 200 and 50,
            // and checks that each spend is allowed.
            while (exhausted.spirituality() > 0)
                f.ck(exhausted.spendSpirituality(
                                Math.min(200, exhausted.spirituality())).allowed(),
                        "native finite-cost drain accepted");
            PlayerService.save(p, exhausted);
            // With spirituality at zero, sanity must fall over 20 ticks while both bodies remain,
            // showing upkeep moved to sanity.
            double sane = OccultService.state(p).sanity;
            f.ticks(20);
            f.ck(view(f).get("bodies").getAsInt() == 2 && OccultService.state(p).sanity < sane,
                    "both original bodies continue through paid sanity upkeep");
            OccultState mind = OccultService.state(p);
            // Zero sanity must release both bodies and clear both lease markers within 20 ticks.
            mind.sanity = 0;
            OccultService.save(p, mind);
            f.ticks(20);
            f.ck(view(f).get("bodies").getAsInt() == 0
                            && !first.getPersistentData().contains("lotm_dead_lease")
                            && !second.getPersistentData().contains("lotm_dead_lease"),
                    "zero sanity releases both original bodies and their leases");

            // Solid walls block capture and pursuit; leaving range restores original AI untouched.
            ready(f, "revamp_morte_erguer");
            first.snapTo(f.at.add(0, 0, 5));
            first.setNoAi(false);
            // A wall three blocks along +z from the base stands between the caster and the zombie
            // at anchor z + 5, so the cast must cost nothing.
            f.wall(f.base.south(3), true);
            f.aim(first.getEyePosition());
            sp = f.sp();
            f.cast();
            f.ticks(30);
            f.near(f.sp(), sp, "solid cover prevents capturing a body through the wall");
            f.wall(f.base.south(3), false);
            f.aim(first.getEyePosition());
            f.cast();
            f.ticks(30);
            // The wall is rebuilt after capture; 40 ticks later the follower must still be at
            // least 3.3 blocks along +z, on the far side.
            f.wall(f.base.south(3), true);
            f.ticks(40);
            f.ck(first.getZ() >= f.at.z + 3.3,
                    "physical follower stops at solid wall rather than clipping toward caster");
            f.wall(f.base.south(3), false);
            // Snapping the body 27 blocks away must end custody within one tick and give back AI
            // without moving the body to the caster.
            first.snapTo(f.at.add(0, 0, 27));
            f.ticks(1);
            f.ck(view(f).get("bodies").getAsInt() == 0 && !first.isNoAi(),
                    "distance limit restores original AI instead of teleporting the body");

            // Mail limits: reject unfundable/obstructed service without cost or loss; explicit cancel returns item.
            ready(f, "revamp_morte_mensageiro");
            pact(f);
            f.bind("revamp_morte_mensageiro");
            q.snapTo(f.at.add(0, 0, 2));
            // Clears the consent from the earlier mail scenario so permit records it again in this
            // run.
            q.getPersistentData().remove("lotm_dead_mail_allow");
            permit(f, q);
            q.snapTo(f.at.add(0, 0, 8));
            f.aim(q.getEyePosition());
            f.aux();
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 2));
            // A recipient inventory full of cobblestone must block reservation: both diamonds stay
            // in hand and nothing is charged.
            for (int slot = 0; slot < 36; slot++)
                q.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
            sp = f.sp();
            f.cast();
            f.ticks(20);
            f.ck(!view(f).get("parcel").getAsBoolean() && p.getMainHandItem().getCount() == 2,
                    "full recipient inventory prevents reservation");
            f.near(f.sp(), sp, "unfundable delivery costs nothing");
            q.getInventory().clearContent();
            f.aim(q.getEyePosition());
            f.cast();
            f.ticks(20);
            // A wall built while the item is in flight must return it within one tick, bringing
            // the sender back to two diamonds.
            f.wall(f.base.south(3), true);
            f.ticks(1);
            f.ck(!view(f).get("parcel").getAsBoolean() && p.getInventory().countItem(Items.DIAMOND) == 2,
                    "new solid obstruction returns actual in-flight item");
            f.wall(f.base.south(3), false);
            f.ticks(300);
            f.aim(q.getEyePosition());
            f.cast();
            f.ticks(20);
            f.ck(view(f).get("parcel").getAsBoolean(),
                    "fresh valid service reserves another single item");
            // Runtime cancellation must return the reserved diamond at once, without waiting for
            // further ticks.
            RevampRuntime.cancel(p);
            f.ck(!view(f).get("parcel").getAsBoolean() && p.getInventory().countItem(Items.DIAMOND) == 2,
                    "Backspace-style runtime cancellation immediately returns item");

            // Actual character-level death: escrow is retained for respawn; saved-NBT clone recovers it once.
            p.getInventory().clearContent();
            // Two emeralds in hand, one of them reserved, before the sender takes a 10000-damage
            // generic hit that kills it.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 2));
            FuneralParcel.reserve(p, q.getUUID());
            p.setInvulnerableTime(0);
            p.damageCooldownTime = 0;
            p.hurtServer(f.l, f.l.damageSources().generic(), 10000f);
            f.ck(!p.isAlive() && p.getPersistentData().contains("lotm_funeral_parcel_v1"),
                    "actual sender death retains escrow for respawn rather than an already-dropped inventory");
            SeaFixture.Probe respawn = new SeaFixture.Probe(f.l, "ParcelRespawn");
            f.actors.add(respawn);
            PlayerService.save(respawn, CharacterState.newState());
            // The third Clone argument marks the clone as following a death, so escrow must move
            // from the dead player to the new probe exactly once.
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawn, p, true));
            f.ck(respawn.getPersistentData().contains("lotm_funeral_parcel_v1")
                            && !p.getPersistentData().contains("lotm_funeral_parcel_v1"),
                    "native clone event moves escrow ownership once");
            // One tick on the respawned probe must return exactly the single reserved emerald and
            // remove its escrow tag.
            Necromancy.tick(respawn);
            f.ck(respawn.getInventory().countItem(Items.EMERALD) == 1
                            && !respawn.getPersistentData().contains("lotm_funeral_parcel_v1"),
                    "new live character recovers exactly its saved parcel");

            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", f.checks);
            report.addProperty("modulesExercised", 4);
            report.addProperty("nativeBodiesDamageConsentAndParcel", true);
            report.addProperty("clientOpened", false);
            // Parent directories are created first so the report write does not fail on a fresh
            // build tree.
            Path out = Path.of("build-reports/0530/necromancy-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return f.checks;
        }
    }

    /**
     * Private constructor: the class only has static members and is never instantiated.
     */
    private NecromancySmoke() {}
}
