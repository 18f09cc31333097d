/*
 * Runs the four necromancy modules against live server entities in one fixed sequence and returns
 * the fixture's check count. run first checks each module's rank, pathway and cost gating. It then
 * covers corpse raising, the word on an undead and a living target, parcel delivery with consent
 * and its return paths, guidance readings, and escrow recovery after the sender dies. All helpers
 * share one fixture's player, level and actor list. ready saves a death sequence 6 character and
 * binds a module before a phase, and pact must succeed before any parcel or guidance cast. A JSON
 * report is written at the very end.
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
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Server-side smoke checks for the necromancy modules using real entities. */
public final class NecromancySmoke {
    /**
     * Static-only holder; it is never instantiated.
     */
    private NecromancySmoke() {
    }

    /**
     * Brings the player to a casting state at the start of a phase: fixture preparation, then a
     * saved death sequence 6 character, then the module binding, then one runtime tick before the
     * first cast. The saved state replaces anything earlier steps changed, such as the reserve
     * corpseCases drains, so each phase starts from the same character.
     */
    private static void ready(SeaFixture fixture, String id) {
        fixture.ready(9, "");
        PlayerService.save(fixture.p, CharacterState.adminSequence("death", 6));
        fixture.bind(id);
        RevampRuntime.tick(fixture.p);
    }

    /**
     * Snapshots the player's necromancy state and returns only its "necromancy" object. Callers
     * read flags such as word, parcel, courier and guidance from it. Gson returns null here if the
     * snapshot has no such key.
     */
    private static JsonObject view(SeaFixture fixture) {
        JsonObject out = new JsonObject();
        Necromancy.snapshot(fixture.p, out);
        return out.getAsJsonObject("necromancy");
    }

    /**
     * Finds living mobs inside the player's box grown by 30 blocks on every side whose persistent
     * data holds the marker key. Only the key's presence is tested, so a caller that needs a
     * particular value filters again, as pact does with the trace id.
     */
    private static List<Mob> bodies(SeaFixture fixture, String marker) {
        return fixture.l.getEntitiesOfClass(Mob.class,
                fixture.p.getBoundingBox().inflate(30.0), entity -> entity.isAlive()
                        && entity.getPersistentData().contains(marker));
    }

    /**
     * Makes a witnessed death on demand. A no-AI zombie at the given x/z offset is killed by a
     * player attack, and the funeral record is then looked up by "uuid:gameTime", built from the
     * zombie and the current game time just before the hit. The zombie is discarded afterwards, so
     * callers work only with the returned trace.
     */
    private static FuneralRecords.Trace witnessed(SeaFixture fixture, int sideways, int depth) {
        Zombie dead = EntityTypes.ZOMBIE.create(fixture.l, EntitySpawnReason.EVENT);
        dead.setNoAi(true);
        dead.setPos(fixture.at.add(sideways, 0.0, depth));
        fixture.l.addFreshEntity(dead);
        fixture.actors.add(dead);
        fixture.area.ensureVisible();
        String before = dead.getUUID().toString() + ":" + fixture.clock.getGameTime();
        // 1000 damage is far above a zombie's health, so this single call is lethal.
        dead.hurtServer(fixture.l, fixture.l.damageSources().playerAttack(fixture.p), 1000.0f);
        FuneralRecords.Trace trace = FuneralRecords.get(fixture.l).find(before);
        fixture.ck(trace != null, "native witnessed death creates single trace");
        dead.discard();
        return trace;
    }

    /**
     * Adds a second probe player, offset 8 on z from fixture.at, to the level and to the actor
     * list. It gets a new character state and serves as the parcel recipient.
     */
    private static SeaFixture.Probe receiver(SeaFixture fixture) {
        SeaFixture.Probe other = new SeaFixture.Probe(fixture.l, "ParcelReceiver");
        other.snapTo(fixture.at.add(0.0, 0.0, 8.0));
        fixture.l.addNewPlayer(other);
        fixture.actors.add(other);
        PlayerService.save(other, CharacterState.newState());
        fixture.area.ensureVisible();
        return other;
    }

    /**
     * Grants consent through a real interaction: the recipient sneaks with an empty main hand
     * while an entity-interact event aimed at the sender is posted on the NeoForge bus. run then
     * expects the recipient's lotm_dead_mail_allow entry to hold the sender's UUID. Sneaking is
     * turned off again so the flag does not carry into later steps.
     */
    private static void permit(SeaFixture fixture, SeaFixture.Probe other) {
        other.setShiftKeyDown(true);
        other.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(other,
                InteractionHand.MAIN_HAND, fixture.p, fixture.p.position()));
        other.setShiftKeyDown(false);
    }

    /**
     * Binds one free funeral echo to the player, which the messenger and guidance phases need. It
     * waits 20 ticks after a new witnessed death and picks the echo whose lotm_funeral_echo value
     * equals that trace id; orElseThrow aborts the run if none exists. It then casts the pact
     * module at the echo's eyes and expects exactly one record owned by the player.
     */
    private static void pact(SeaFixture fixture) {
        FuneralRecords.Trace trace = witnessed(fixture, 0, 4);
        fixture.ticks(20);
        List<Mob> found = bodies(fixture, "lotm_funeral_echo");
        Mob echo = found.stream().filter(entity -> entity.getPersistentData()
                .getStringOr("lotm_funeral_echo", "").equals(trace.id)).findFirst().orElseThrow();
        fixture.bind("revamp_morte_pacto");
        fixture.aim(echo.getEyePosition());
        fixture.cast();
        fixture.ticks(40);
        fixture.ck(FuneralRecords.get(fixture.l).owned(fixture.p.getUUID()).size() == 1,
                "actual free echo bound before higher spirit services");
    }

    /**
     * Covers corpse raising from start to end. A living undead is refused at no cost, and a raise
     * started without held input is cancelled. A held cast then raises one corpse, and the new
     * body's type, gear, health, tags, saved receipt, orders, upkeep, sanity overdraft and
     * retirement are checked. A second corpse then covers a use-permission claim, a blocking wall
     * and dismissal. Funeral records are cleared at the end, so later phases start with none.
     */
    private static void corpseCases(SeaFixture fixture) {
        SeaFixture.Probe p = fixture.p;
        ready(fixture, "revamp_morte_erguer");
        Zombie live = fixture.zombie(0.0, 5.0);
        fixture.aim(live.getEyePosition());
        // The only reference reading for the first half: the refusal and the cancelled raise must
        // leave it unchanged, and a successful raise must end exactly 20 below it.
        double before = fixture.sp();
        fixture.cast();
        fixture.hold(40);
        fixture.near(fixture.sp(), before,
                "living undead is not a fresh corpse and costs nothing");
        fixture.ck(!live.getPersistentData().contains("lotm_corpse_owner"),
                "current raising never steals a living body");
        live.discard();

        Zombie source = fixture.zombie(0.0, 5.0);
        source.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // Same "uuid:gameTime" key that witnessed builds. It is done inline here so the zombie can
        // carry an iron sword first.
        String before2 = source.getUUID().toString() + ":" + fixture.clock.getGameTime();
        source.hurtServer(fixture.l, fixture.l.damageSources().playerAttack(p), 1000.0f);
        // The source entity is gone before the lookup, so any raised body is a new mob. That is
        // why its type and held sword are compared with the discarded source.
        source.discard();
        FuneralRecords.Trace trace = FuneralRecords.get(fixture.l).find(before2);
        fixture.ck(trace != null && !trace.corpse.isEmpty(),
                "death stores native body equipment and species");
        fixture.aim(trace.position().add(0.0, 0.6, 0.0));
        fixture.cast();
        // Plain ticks with no held input: the raise must stay unfinished and the trace must remain
        // "fresh".
        fixture.ticks(40);
        fixture.ck(!CorpseServants.busy(p) && trace.phase.equals("fresh"),
                "released input cancels unfinished raising");
        fixture.near(fixture.sp(), before, "cancelled raising costs nothing");
        // Recast, this time with the input held for 40 ticks, which must complete the raise.
        fixture.cast();
        fixture.hold(40);
        List<Mob> raised = bodies(fixture, "lotm_corpse_owner");
        fixture.ck(raised.size() == 1 && trace.phase.equals("raised"),
                "numbered skill with held input raises one witnessed corpse");
        Mob body = raised.getFirst();
        fixture.actors.add(body);
        fixture.near(fixture.sp(), before - 20.0, "successful raising charges once");
        fixture.ck(body.getType() == source.getType()
                        && body.getMainHandItem().is(Items.IRON_SWORD),
                "original species and carried equipment survive raising");
        // 0.65 of the native maximum; a zombie with 20 maximum health starts at 13.
        fixture.near(body.getHealth(), body.getMaxHealth() * 0.65,
                "revived body starts at sixty-five percent native maximum health");
        fixture.ck(body.entityTags().contains("lotm_summoned")
                        && body.getPersistentData().getBooleanOr("lotm_combat_actor", false),
                "servant cannot manufacture wild hunt rewards");
        // Round-trips all records through encoded and decoded, so the servant UUID is checked on
        // the persisted form as well as on the live object.
        fixture.ck(FuneralRecords.decoded(FuneralRecords.get(fixture.l).encoded())
                        .find(trace.id).servant.equals(body.getUUID().toString()),
                "receipt persists exact servant identity");
        fixture.ck(CorpseServants.raise(p, trace) == null,
                "same corpse cannot be raised twice");
        fixture.ck(CorpseServants.order(p, body.getUUID().toString(), "guard", null),
                "guard command accepted for own servant");
        fixture.ck(body.getPersistentData().getStringOr("lotm_corpse_order", "")
                .equals("guard"), "guard order stored on actual native body");
        // A second zombie, offset 3 on x, serves as a real attack target.
        Zombie enemy = fixture.zombie(3.0, 5.0);
        fixture.ck(CorpseServants.order(p, body.getUUID().toString(), "attack",
                        enemy.getUUID()) && body.getTarget() == enemy,
                "attack command assigns real target");
        fixture.ck(!CorpseServants.order(p, body.getUUID().toString(), "attack", p.getUUID()),
                "servant refuses attack on its owner");
        double spBefore = fixture.sp();
        // bodyTick is driven by hand with tickCount set to 20, 40 and then 60. The upkeep check
        // expects a drop of exactly 1.0 on the call at 20, one charge per second at 20 ticks per
        // second.
        body.tickCount = 20;
        CorpseServants.bodyTick(new EntityTickEvent.Pre(body));
        fixture.near(fixture.sp(), spBefore - 1.0,
                "native body upkeep charges one spiritual point per second");
        CharacterState exhausted = PlayerService.state(p);
        // Spends the reserve in chunks of at most 200 until it is zero; min keeps the last chunk
        // within what is left, and every spend must be allowed. The drained state is saved so the
        // next bodyTick sees an empty reserve.
        while (exhausted.spirituality() > 0.0) {
            fixture.ck(exhausted.spendSpirituality(
                    Math.min(200.0, exhausted.spirituality())).allowed(), "drain current reservoir");
        }
        PlayerService.save(p, exhausted);
        // With the reserve at zero, upkeep must fall on sanity instead: the body stays alive while
        // sanity drops.
        double sanityBefore = OccultService.state(p).sanity;
        body.tickCount = 40;
        CorpseServants.bodyTick(new EntityTickEvent.Pre(body));
        fixture.ck(body.isAlive() && OccultService.state(p).sanity < sanityBefore,
                "servant continues through the same sanity overdraft as other skills");
        OccultState mind = OccultService.state(p);
        // Sanity is forced to 0 and saved. The next upkeep call must remove the body and move the
        // trace to "buried".
        mind.sanity = 0.0;
        OccultService.save(p, mind);
        body.tickCount = 60;
        CorpseServants.bodyTick(new EntityTickEvent.Pre(body));
        fixture.ck(body.isRemoved() && trace.phase.equals("buried"),
                "no remaining sanity retires body and its unique receipt");

        // Second corpse scenario: a fresh character and a new witnessed death 6 blocks out on z.
        ready(fixture, "revamp_morte_erguer");
        trace = witnessed(fixture, 0, 6);
        fixture.aim(trace.position().add(0.0, 0.6, 0.0));
        // Use is allowed only where z is below the base's z plus 3, and the check expects the
        // corpse position to fall outside that. Neither a raise nor a charge may happen.
        WorldService.setUsePermission((who, pos) -> pos.getZ() < fixture.base.getZ() + 3);
        // before is reused from here to the end of run; each later near check compares against its
        // latest reading.
        before = fixture.sp();
        fixture.cast();
        fixture.hold(40);
        fixture.near(fixture.sp(), before,
                "claimed corpse cannot be raised or charged");
        fixture.ck(trace.phase.equals("fresh"), "protected corpse receipt remains untouched");
        // Permission is opened fully before the wall step, so only the wall can block the next
        // cast.
        WorldService.setUsePermission((who, pos) -> true);
        // A solid wall three blocks south of the base, between player and corpse, must block the
        // raise. It is removed before the successful cast.
        fixture.wall(fixture.base.south(3), true);
        fixture.cast();
        fixture.hold(40);
        fixture.near(fixture.sp(), before, "solid cover blocks raising");
        fixture.wall(fixture.base.south(3), false);
        fixture.cast();
        fixture.hold(40);
        // The first servant was retired, so the only marked mob found now is the body just raised.
        body = bodies(fixture, "lotm_corpse_owner").getFirst();
        fixture.actors.add(body);
        fixture.ck(CorpseServants.order(p, body.getUUID().toString(), "dismiss", null)
                        && body.isRemoved() && trace.phase.equals("buried"),
                "dismissal retires actual body and persisted receipt");
        FuneralRecords.get(fixture.l).fixtureClear();
    }

    /**
     * Runs every phase inside one fixture that try-with-resources closes even if a phase throws,
     * and returns fixture.checks. Funeral records are cleared first, so leftover traces cannot
     * answer find or owned.
     */
    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture fixture = new SeaFixture(server, 20160)) {
            SeaFixture.Probe p = fixture.p;
            FuneralRecords.get(fixture.l).fixtureClear();
            // Gating for each id: unlocked at death sequence 6 but not at death 7 or sun 5. The
            // cost is 7.5 for the messenger, 10 for guidance and 20 for the other two.
            fixture.ck(Necromancy.ids().size() == 4, "four own executable modules");
            for (String id : Necromancy.ids()) {
                fixture.ck(RevampModules.get(id).sequence() == 6
                        && RevampModules.acquired(CharacterState.adminSequence("death", 6), id),
                        "native own-rank unlock " + id);
                fixture.ck(!RevampModules.acquired(CharacterState.adminSequence("death", 7), id)
                        && !RevampModules.acquired(CharacterState.adminSequence("sun", 5), id),
                        "rank and Pathway restrictions " + id);
                fixture.ck(RevampModules.get(id).cost() == (id.equals("revamp_morte_mensageiro")
                        ? 7.5 : id.equals("revamp_morte_orientacao") ? 10.0 : 20.0),
                        "origin-rank costs " + id);
            }
            corpseCases(fixture);

            // An undead subject for the word module. AI is turned on and the player set as target,
            // so the check can see the word disable both and later restore them.
            Zombie z = fixture.zombie(0.0, 5.0);
            ready(fixture, "revamp_morte_linguagem");
            z.snapTo(fixture.at.add(0.0, 0.0, 5.0));
            z.setNoAi(false);
            z.setTarget(p);
            fixture.aux();
            fixture.aim(z.getEyePosition());
            double before = fixture.sp();
            fixture.cast();
            // The player turns away after casting; the word must keep the zombie captured without
            // a sustained gaze.
            p.setYRot(90.0f);
            fixture.ticks(16);
            fixture.ck(z.isNoAi() && view(fixture).get("word").getAsBoolean(),
                    "one captured visible undead obeys without sustained gaze");
            fixture.near(fixture.sp(), before - 20.0, "word exact setup cost");
            Vec3 start = z.position();
            fixture.ticks(10);
            // Movement is expected toward +z, away from the player, over the next 10 ticks.
            fixture.ck(z.getZ() > start.z, "retreat word causes actual movement");
            // After 16 + 10 + 30 = 56 ticks the word must have ended, giving back the AI and the
            // original target.
            fixture.ticks(30);
            fixture.ck(!z.isNoAi() && z.getTarget() == p,
                    "word expiry returns actual AI and target");
            // The zombie is frozen again so it stays out of the living-target case.
            z.setNoAi(true);
            // A pig with maximum and current health raised to 100 is a living subject that
            // survives both hits, so each hit's full damage can be measured.
            Pig living = EntityTypes.PIG.create(fixture.l, EntitySpawnReason.EVENT);
            living.setPos(fixture.at.add(0.0, 0.0, 4.0));
            living.setNoAi(true);
            living.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
            living.setHealth(100.0f);
            living.setTarget(p);
            fixture.l.addFreshEntity(living);
            fixture.actors.add(living);
            fixture.area.ensureVisible();
            ready(fixture, "revamp_morte_linguagem");
            living.snapTo(fixture.at.add(0.0, 0.0, 4.0));
            living.setTarget(p);
            fixture.aim(living.getEyePosition());
            fixture.cast();
            fixture.ticks(16);
            fixture.ck(living.hasEffect(MobEffects.SLOWNESS)
                            && !living.getPersistentData().contains("lotm_dead_lease"),
                    "living target gets short soul disconnect, never body theft");
            float hp = living.getHealth();
            // Invulnerability time and damage cooldown are zeroed before each hit so both hits
            // count in full. A 3.0 magic hit must take 5.0 the first time (3 plus the +2 opening)
            // and exactly 3.0 the second time.
            living.setInvulnerableTime(0);
            living.damageCooldownTime = 0;
            living.hurtServer(fixture.l, fixture.l.damageSources().indirectMagic(p, p), 3.0f);
            fixture.near(hp - living.getHealth(), 5.0,
                    "one real magic hit consumes +2 HP soul opening");
            hp = living.getHealth();
            living.setInvulnerableTime(0);
            living.damageCooldownTime = 0;
            living.hurtServer(fixture.l, fixture.l.damageSources().indirectMagic(p, p), 3.0f);
            fixture.near(hp - living.getHealth(), 3.0, "second magic hit has no repeated opening");

            // Parcel without pact never exists; a permitted recipient receives the reserved item.
            ready(fixture, "revamp_morte_mensageiro");
            // Casting the messenger before any pact must leave no parcel.
            fixture.cast();
            fixture.ticks(20);
            fixture.ck(!view(fixture).get("parcel").getAsBoolean(),
                    "no pact never creates a parcel");
            pact(fixture);
            fixture.bind("revamp_morte_mensageiro");
            SeaFixture.Probe q = receiver(fixture);
            // The recipient stands 2 blocks out for the consent interaction, then goes back to 8
            // blocks so the courier has ground to cover.
            q.snapTo(fixture.at.add(0.0, 0.0, 2.0));
            permit(fixture, q);
            fixture.ck(q.getPersistentData().getStringOr("lotm_dead_mail_allow", "")
                    .equals(p.getUUID().toString()), "recipient explicitly authorizes sender by native interaction");
            q.snapTo(fixture.at.add(0.0, 0.0, 8.0));
            fixture.aim(q.getEyePosition());
            fixture.aux();
            // Damage 37 and a translatable custom name let the escrow check confirm that item
            // components survive reservation.
            ItemStack item = new ItemStack(Items.IRON_SWORD);
            item.setDamageValue(37);
            item.set(DataComponents.CUSTOM_NAME,
                    Component.translatable("item.minecraft.diamond"));
            p.setItemInHand(InteractionHand.MAIN_HAND, item);
            before = fixture.sp();
            fixture.cast();
            fixture.ticks(20);
            fixture.ck(p.getMainHandItem().isEmpty()
                            && view(fixture).get("courier").getAsBoolean(),
                    "real sender item reserved before moving attackable messenger");
            fixture.near(fixture.sp(), before - 7.5, "actual messenger cost");
            FuneralParcel.Parcel parcel = FuneralParcel.read(p);
            fixture.ck(parcel != null && parcel.item().getDamageValue() == 37
                            && parcel.item().has(DataComponents.CUSTOM_NAME),
                    "escrow preserves actual item components");
            // 40 more ticks for the courier to arrive; then the parcel must be gone and the
            // recipient must hold exactly one sword.
            fixture.ticks(40);
            fixture.ck(!view(fixture).get("parcel").getAsBoolean()
                            && q.getInventory().countItem(Items.IRON_SWORD) == 1,
                    "courier physically arrives and transfers one item once");
            fixture.ticks(20);
            fixture.ck(q.getInventory().countItem(Items.IRON_SWORD) == 1,
                    "later ticks cannot repeat successful handoff");

            // Permission revocation and a destroyed courier return the carried
            // item to the sender, and only once.
            fixture.ticks(300);
            // Three diamonds in hand: one is reserved, so 2 stay in hand, and a return must bring
            // the total back to 3.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 3));
            fixture.aim(q.getEyePosition());
            fixture.cast();
            fixture.ticks(20);
            fixture.ck(p.getMainHandItem().getCount() == 2,
                    "one portion reserved from stack");
            // Consent is revoked by deleting the entry directly. After one tick the parcel must be
            // gone and all 3 diamonds back.
            q.getPersistentData().remove("lotm_dead_mail_allow");
            fixture.ticks(1);
            fixture.ck(p.getInventory().countItem(Items.DIAMOND) == 3
                            && !view(fixture).get("parcel").getAsBoolean(),
                    "revoking permission returns actual parcel without duplication");

            q.snapTo(fixture.at.add(0.0, 0.0, 2.0));
            permit(fixture, q);
            q.snapTo(fixture.at.add(0.0, 0.0, 8.0));
            fixture.ticks(300);
            fixture.aim(q.getEyePosition());
            fixture.cast();
            fixture.ticks(20);
            // Consent was granted again above; now the courier is killed by the recipient, and the
            // sender must again hold 3 diamonds with no courier left.
            Mob courier = bodies(fixture, "lotm_dead_courier").getFirst();
            courier.hurtServer(fixture.l, fixture.l.damageSources().playerAttack(q), 1000.0f);
            fixture.ticks(1);
            fixture.ck(p.getInventory().countItem(Items.DIAMOND) == 3
                            && !view(fixture).get("courier").getAsBoolean(),
                    "destroyed native courier returns its independently saved parcel");

            // Save and clean return paths. A malformed saved escrow is retained
            // instead of being replaced by an empty value or lost.
            fixture.ticks(300);
            fixture.aim(q.getEyePosition());
            fixture.cast();
            fixture.ticks(20);
            // Fills all 36 main inventory slots with full cobblestone stacks, overwriting the 2
            // diamonds left after reservation, so a return has nowhere to land.
            for (int i = 0; i < 36; i++) {
                p.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
            }
            fixture.shift();
            fixture.ck(FuneralParcel.read(p) != null,
                    "full sender inventory retains return in escrow");
            // Freeing slot 5 gives the return one place. The other diamonds were overwritten, so
            // exactly 1 diamond is expected.
            p.getInventory().setItem(5, ItemStack.EMPTY);
            fixture.shift();
            fixture.ck(FuneralParcel.read(p) == null
                            && p.getInventory().countItem(Items.DIAMOND) == 1,
                    "one later recovery releases retained parcel once");
            p.getInventory().clearContent();
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
            FuneralParcel.reserve(p, q.getUUID());
            // The escrow tag is copied, removed and put back, so read must decode it from stored
            // NBT.
            CompoundTag saved = p.getPersistentData()
                    .getCompoundOrEmpty("lotm_funeral_parcel_v1").copy();
            p.getPersistentData().remove("lotm_funeral_parcel_v1");
            p.getPersistentData().put("lotm_funeral_parcel_v1", saved);
            fixture.ck(FuneralParcel.read(p).item().is(Items.EMERALD),
                    "item escrow decodes actual saved native NBT");
            Necromancy.clear(p);
            fixture.ck(p.getInventory().countItem(Items.EMERALD) == 1
                            && !p.getPersistentData().contains("lotm_funeral_parcel_v1"),
                    "session cleanup returns saved item exactly once");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
            FuneralParcel.reserve(p, q.getUUID());
            // The stored escrow's schema is set to 99. clear must then keep the tag and give
            // nothing back, leaving the hand empty.
            p.getPersistentData().getCompoundOrEmpty("lotm_funeral_parcel_v1")
                    .putInt("schema", 99);
            Necromancy.clear(p);
            fixture.ck(p.getPersistentData().contains("lotm_funeral_parcel_v1")
                            && p.getMainHandItem().isEmpty(),
                    "malformed escrow retained rather than fabricated or silently destroyed");
            // The retained tag is removed by hand so later phases start with no escrow.
            p.getPersistentData().remove("lotm_funeral_parcel_v1");

            // Guidance reads witnessed deaths, ingredient sources and clear routes,
            // and never moves the player or changes the game mode.
            ready(fixture, "revamp_morte_orientacao");
            pact(fixture);
            fixture.bind("revamp_morte_orientacao");
            // A witnessed death at offset (3, 5) is the local evidence the first reading must
            // find.
            witnessed(fixture, 3, 5);
            fixture.aim(fixture.at.add(0.0, 1.0, 10.0));
            before = fixture.sp();
            fixture.cast();
            // The player turns away after casting; the reading must not need a locked gaze.
            p.setYRot(90.0f);
            fixture.ticks(40);
            fixture.ck(view(fixture).get("guidance").getAsBoolean(),
                    "real fresh local evidence yields native waymark without locked gaze");
            fixture.near(fixture.sp(), before - 10.0, "successful witnessed reading cost");
            // 40 + 160 = 200 ticks after the cast the waymark must be gone.
            fixture.ticks(160);
            fixture.ck(!view(fixture).get("guidance").getAsBoolean(), "guidance marker expires");
            fixture.ticks(240);
            fixture.aux();
            // Places the first registered ingredient source block; flag 2 sends the change to
            // clients without a neighbour update. It is set back to air after the reading.
            ResourceBlock world = WorldContent.SOURCES.values().iterator().next().get();
            fixture.l.setBlock(fixture.base.offset(3, 0, 4), world.defaultBlockState(), 2);
            fixture.cast();
            fixture.ticks(40);
            fixture.ck(view(fixture).get("guidance").getAsBoolean(),
                    "actual visible native ingredient source is readable");
            fixture.l.setBlock(fixture.base.offset(3, 0, 4), Blocks.AIR.defaultBlockState(), 2);
            fixture.ticks(240);
            fixture.aux();
            // Yaw and pitch 0 face level toward +z for the clear-route reading.
            p.setYRot(0.0f);
            p.setXRot(0.0f);
            fixture.cast();
            fixture.ticks(40);
            fixture.ck(view(fixture).get("guidance").getAsBoolean(),
                    "supported clear route yields bounded local direction");
            // A squared distance below 0.1 means the player stayed within about 0.32 blocks of the
            // start.
            fixture.ck(p.position().distanceToSqr(fixture.at) < 0.1 && !p.isSpectator(),
                    "guidance never moves body or changes game mode");
            fixture.ticks(240);
            // Use is allowed only where the squared distance to the player's block is below 4,
            // which leaves nothing but positions right next to the player. A reading here must not
            // charge.
            WorldService.setUsePermission((who, pos) -> pos.distSqr(p.blockPosition()) < 4.0);
            before = fixture.sp();
            fixture.cast();
            fixture.ticks(40);
            fixture.near(fixture.sp(), before,
                    "protected route produces no charged invented reading");
            WorldService.setUsePermission((who, pos) -> true);

            // A full recipient inventory refuses the parcel; obstruction and
            // runtime cancellation return an in-flight item.
            ready(fixture, "revamp_morte_mensageiro");
            pact(fixture);
            fixture.bind("revamp_morte_mensageiro");
            q.snapTo(fixture.at.add(0.0, 0.0, 2.0));
            // The consent entry left from earlier is removed before permit writes a fresh one.
            q.getPersistentData().remove("lotm_dead_mail_allow");
            permit(fixture, q);
            q.snapTo(fixture.at.add(0.0, 0.0, 8.0));
            fixture.aim(q.getEyePosition());
            fixture.aux();
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 2));
            // The recipient's 36 main slots are filled with cobblestone, so the reservation must
            // be refused with no charge and both diamonds kept.
            for (int i = 0; i < 36; i++) {
                q.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
            }
            before = fixture.sp();
            fixture.cast();
            fixture.ticks(20);
            fixture.ck(!view(fixture).get("parcel").getAsBoolean()
                            && p.getMainHandItem().getCount() == 2,
                    "full recipient inventory prevents reservation");
            fixture.near(fixture.sp(), before, "unfundable delivery costs nothing");
            q.getInventory().clearContent();
            fixture.aim(q.getEyePosition());
            fixture.cast();
            fixture.ticks(20);
            // The wall appears while the courier is in flight; one tick later the parcel must be
            // gone and both diamonds back with the sender.
            fixture.wall(fixture.base.south(3), true);
            fixture.ticks(1);
            fixture.ck(!view(fixture).get("parcel").getAsBoolean()
                            && p.getInventory().countItem(Items.DIAMOND) == 2,
                    "new solid obstruction returns actual in-flight item");
            fixture.wall(fixture.base.south(3), false);
            fixture.ticks(300);
            fixture.aim(q.getEyePosition());
            fixture.cast();
            fixture.ticks(20);
            fixture.ck(view(fixture).get("parcel").getAsBoolean(),
                    "fresh valid service reserves another single item");
            // Runtime cancel must return the reserved diamond at once, with no extra ticks.
            RevampRuntime.cancel(p);
            fixture.ck(!view(fixture).get("parcel").getAsBoolean()
                            && p.getInventory().countItem(Items.DIAMOND) == 2,
                    "Backspace-style runtime cancellation immediately returns item");
            p.getInventory().clearContent();

            // Sender death keeps the saved escrow; the clone event moves it to
            // the respawned player, who recovers it on the next tick.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 2));
            FuneralParcel.reserve(p, q.getUUID());
            p.setInvulnerableTime(0);
            p.damageCooldownTime = 0;
            // 10000 generic damage kills the sender outright.
            p.hurtServer(fixture.l, fixture.l.damageSources().generic(), 10000.0f);
            fixture.ck(!p.isAlive() && p.getPersistentData().contains("lotm_funeral_parcel_v1"),
                    "actual sender death retains escrow for respawn rather than an already-dropped inventory");
            // A new probe stands in for the respawned character. The true flag marks the clone as
            // one that follows a death.
            SeaFixture.Probe respawn = new SeaFixture.Probe(fixture.l, "ParcelRespawn");
            fixture.actors.add(respawn);
            PlayerService.save(respawn, CharacterState.newState());
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawn, p, true));
            fixture.ck(respawn.getPersistentData().contains("lotm_funeral_parcel_v1")
                            && !p.getPersistentData().contains("lotm_funeral_parcel_v1"),
                    "native clone event moves escrow ownership once");
            // One necromancy tick must hand back only the escrowed emerald; the one left in the
            // dead sender's hand is not carried over.
            Necromancy.tick(respawn);
            fixture.ck(respawn.getInventory().countItem(Items.EMERALD) == 1
                            && !respawn.getPersistentData().contains("lotm_funeral_parcel_v1"),
                    "new live character recovers exactly its saved parcel");
            // Every report field is a constant except checks, which carries the fixture's count.
            // The same count is returned.
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", fixture.checks);
            report.addProperty("modulesExercised", 4);
            report.addProperty("nativeBodiesDamageConsentAndParcel", true);
            report.addProperty("clientOpened", false);
            Path file = Path.of("build-reports/0796/necromancy-server.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return fixture.checks;
        }
    }
}
