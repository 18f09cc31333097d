/*
 * Runs a server-side smoke test of the Sun pathway advancing from sequence 5 to sequence 4,
 * driving the real game systems through a SeaFixture that records each check. The run method goes
 * in a fixed order: route readiness and material sources, creature and contact supply, the three
 * ways to satisfy the ritual, the acting threshold, brewing at a physical altar, drinking, the
 * four acting objectives, and finally the unsafe-drink death with its corrupted body. ready resets
 * the probe player to a chosen rank and acting percent, revoke clears the sun_4 ritual
 * advancements between ritual checks, and brew runs a potion altar for the recipe's full process
 * time. Every assertion goes through f.ck, and run returns f.checks after f.report.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.IngredientDetails;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.progression.DemigodProgression;
import br.com.dalnoren.progression.ExpansionActingServer;
import br.com.dalnoren.progression.SunProgressionDefinitions;
import br.com.dalnoren.server.AdvancementRituals;
import br.com.dalnoren.server.ExpansionReadiness;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SunProgression;
import br.com.dalnoren.world.PopulationPool;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.expansion.ContactStock;
import br.com.dalnoren.world.expansion.ExpansionContent;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;
import br.com.dalnoren.world.expansion.ExpansionCreatures;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionSourceBlock;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;
import br.com.dalnoren.world.expansion.ExpansionWorld;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Holds only static helpers and the run entry point; the private constructor blocks instantiation.
 */
public final class SunProgressionSmoke {
    /**
     * Puts the probe back into survival at full health with an empty inventory, then saves an
     * administrative Sun character at the given rank and acting percent with a new OccultState;
     * acquisitionChanged and f.fresh are called only after both saves.
     */
    private static void ready(SeaFixture f, int rank, int act) throws IOException {
        RevampRuntime.clear(f.p);
        f.p.setGameMode(GameType.SURVIVAL);
        f.p.setHealth(20F);
        f.p.deathTime = 0;
        f.p.getInventory().clearContent();
        // In run, ready(f, 5, 100) gives a fully digested Sun5, and ready(f, 5, 0) gives a Sun5
        // with no digestion for the unsafe-drink case.
        CharacterState c = CharacterState.adminSequence("sun", rank);
        c.adminActing(act);
        PlayerService.administrativeSave(f.p, c);
        OccultService.save(f.p, new OccultState());
        ExpansionActingServer.acquisitionChanged(f.p);
        f.fresh(f.p);
    }

    /**
     * Looks up each advancement named by the sun_4 ritual plan and revokes all of its criteria, so
     * a later satisfied check reflects only what the test did after this call.
     */
    private static void revoke(SeaFixture f) {
        for (AdvancementRituals.Requirement r : AdvancementRituals.plan("sun_4").requirements()) {
            AdvancementHolder a = f.server.getAdvancements().get(Identifier.parse(r.advancementId()));
            f.ck(a != null, "ritual advancement exists: " + r.advancementId());
            for (String key : a.value().criteria().keySet()) f.p.getAdvancements().revoke(a, key);
        }
    }

    /**
     * Counts the named mod item across the probe's whole inventory; the harvest and kill checks
     * compare this before and after an action.
     */
    private static int count(SeaFixture f, String item) { return f.p.getInventory().countItem(LotmMod.item(item)); }

    /**
     * Constructs an altar block entity at f.base and attaches it to the level. Slot 0 holds the
     * recipe's formula book when book is true, slots 1 to 4 hold the four MATERIALS in order, and
     * the result is read from slot 5.
     */
    private static ItemStack brew(SeaFixture f, boolean book, boolean characteristic) {
        Catalog.Recipe recipe = Catalog.INSTANCE.recipe("potion_sun_4");
        PotionAltarEntity altar = new PotionAltarEntity(f.base, LotmMod.ALTAR.get().defaultBlockState());
        altar.setLevel(f.l);
        if (book) altar.setItem(0, new ItemStack(LotmMod.item(recipe.bookItemId())));
        // MATERIALS index i goes to slot i + 1; when characteristic is true only the first
        // material, in slot 1, is swapped for a Sun sequence 4 characteristic.
        for (int i = 0; i < 4; i++) {
            altar.setItem(i + 1, characteristic && i == 0
                    ? OccultContent.characteristic("sun", 4)
                    : new ItemStack(LotmMod.item(SunProgressionDefinitions.MATERIALS.get(i))));
        }
        f.ck(altar.start(), "Sun4 physical altar starts, book=" + book + " characteristic=" + characteristic);
        // Calls the static tick directly once per recipe process tick, so the brew finishes within
        // this method instead of waiting on world ticks.
        for (int i = 0; i < recipe.processTicks(); i++) {
            PotionAltarEntity.tick(f.l, f.base, altar.getBlockState(), altar);
        }
        ItemStack potion = altar.removeItem(5, 1);
        f.ck(potion.is(LotmMod.item("potion_sun_4")), "actual Sun4 potion output");
        // With a book, slot 0 must still hold it after brewing (isEmpty false equals book true);
        // without a book the slot must stay empty.
        f.ck(altar.getItem(0).isEmpty() != book, "formula returned or optional");
        // The unguided marker must be true exactly when no book was used.
        f.ck(potion.getOrDefault(LotmMod.POTION_UNGUIDED.get(), false) == !book,
                "bookless marker reflects real recipe");
        return potion;
    }

    public static int run(MinecraftServer server) throws Exception {
        // Try-with-resources closes the fixture even when a step throws.
        try (SeaFixture f = new SeaFixture(server, 24960)) {
            SeaFixture.Probe p = f.p;
            // The probe's advancement progress is written as JSON to a file named by its UUID
            // inside this directory.
            var evidence = Path.of("build-reports/0801/advancements");
            Files.createDirectories(evidence);
            p.useNativeAdvancements(evidence.resolve(p.getUUID() + ".json"));
            ready(f, 5, 100);
            revoke(f);
            f.ck(ExpansionReadiness.status("sun_4").ready(),
                    "Sun4 survival readiness: " + ExpansionReadiness.status("sun_4").missing());
            // Any pathway whose sequence 4 DemigodProgression does not support must report its
            // survival route as not ready.
            for (Catalog.Pathway pathway : Catalog.INSTANCE.pathways()) {
                if (!DemigodProgression.supported(pathway.id() + "_4")) {
                    f.ck(!ExpansionReadiness.status(pathway.id() + "_4").ready(),
                            "unimplemented survival route stays closed " + pathway.id());
                }
            }

            // Each Sun4 material needs a ready world source, and its IngredientDetails entry must
            // not be reference-only.
            for (String ingredient : SunProgressionDefinitions.MATERIALS) {
                f.ck(ExpansionWorld.sourceReady(ingredient)
                                && !IngredientDetails.find(ingredient).referenceOnly(),
                        "real material source and tooltip " + ingredient);
            }
            // Even with 100 acting, the ritual advancements revoked just above make the advance
            // unsafe.
            f.ck(!PlayerService.canDrink(p, "sun_4", false), "missing ritual rejects safe advance");

            // Only materials 0 and 2 come from source blocks, placed at offsets (3,0,0) and
            // (3,0,2) from base; materials 1 and 3 come from the bird below.
            for (int i : new int[]{0, 2}) {
                BlockPos pos = f.base.offset(3, 0, i);
                ExpansionSourceBlock block = (ExpansionSourceBlock) ExpansionContent.SOURCES
                        .get(SunProgressionDefinitions.MATERIALS.get(i)).get();
                f.l.setBlock(pos, block.defaultBlockState(), 3);
                ExpansionSourceEntity node = (ExpansionSourceEntity) f.l.getBlockEntity(pos);
                node.initializeNatural();
                // The main hand is emptied so the harvest is a bare-hand one.
                p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                int before = count(f, SunProgressionDefinitions.MATERIALS.get(i));
                node.harvestNow(p, InteractionHand.MAIN_HAND);
                // The inventory is counted only after deliverPending, which the harvest check
                // relies on.
                WorldService.deliverPending(p);
                f.ck(count(f, SunProgressionDefinitions.MATERIALS.get(i)) == before + 1,
                        "bare-hand source gives real material");
                // A second harvest of the same node must leave the count at before + 1, so a
                // depleted node gives nothing more.
                node.harvestNow(p, InteractionHand.MAIN_HAND);
                WorldService.deliverPending(p);
                f.ck(count(f, SunProgressionDefinitions.MATERIALS.get(i)) == before + 1,
                        "depleted source cannot duplicate");
            }

            // The bird must weigh 4.0 in a desert and 0.0 in an ocean in the natural population
            // pool.
            f.ck(PopulationPool.speciesWeight("divine_sun_bird", "minecraft:desert") == 4.0
                            && PopulationPool.speciesWeight("divine_sun_bird", "minecraft:ocean") == 0.0,
                    "actual natural pool habitat and weight");
            var found = new HashSet<String>();
            // Kills up to 32 birds, stopping early once both materials 1 and 3 have been seen, so
            // the two outputs may come from different kills.
            for (int i = 0; i < 32 && found.size() < 2; i++) {
                Mob bird = ExpansionCreatureContent.SPECIES.get("divine_sun_bird").get().create(f.l, EntitySpawnReason.NATURAL);
                bird.snapTo(f.at.add(4, 0, 4));
                ExpansionCreatures.configure(bird, f.l, bird.blockPosition(), null, "");
                f.l.addFreshEntity(bird);
                f.actors.add(bird);
                // Counts are taken before each kill, so an increase can only come from that bird's
                // drops.
                int feathers = count(f, SunProgressionDefinitions.MATERIALS.get(1));
                int blood = count(f, SunProgressionDefinitions.MATERIALS.get(3));
                // 10000 damage from a player attack kills the bird in one hit.
                bird.hurtServer(f.l, p.damageSources().playerAttack(p), 10000F);
                WorldService.deliverPending(p);
                if (count(f, SunProgressionDefinitions.MATERIALS.get(1)) > feathers) {
                    found.add(SunProgressionDefinitions.MATERIALS.get(1));
                }
                if (count(f, SunProgressionDefinitions.MATERIALS.get(3)) > blood) {
                    found.add(SunProgressionDefinitions.MATERIALS.get(3));
                }
            }
            f.ck(found.size() == 2,
                    "ordinary unreserved bird kills yield both real recipe outputs across encounters");

            // A Sun contact NPC is spawned for an event, and at least one of its stock offers must
            // yield the Sun4 formula book.
            ExpansionOrganizations.ContactNpc contact = (ExpansionOrganizations.ContactNpc) ExpansionOrganizations.CONTACTS.get("sun").get().create(f.l, EntitySpawnReason.EVENT);
            contact.snapTo(f.at);
            f.l.addFreshEntity(contact);
            f.actors.add(contact);
            var offers = ContactStock.offers(contact);
            f.ck(offers.stream().anyMatch(o ->
                            o.getResult().is(LotmMod.item("formula_book_sun_4"))),
                    "Sun contact sells physical formula");

            // Each of the 32 zombies must carry the undead tag and die from one 10000-damage
            // player attack; afterwards the purge requirement must be done and the ritual
            // satisfied.
            for (int i = 0; i < 32; i++) {
                Zombie z = f.zombie(0, 5);
                f.ck(z.typeHolder().is(EntityTypeTags.UNDEAD), "native zombie carries undead tag");
                z.hurtServer(f.l, p.damageSources().playerAttack(p), 10000F);
                f.ck(!z.isAlive(), "ritual victim really died");
            }
            var purge = server.getAdvancements().get(Identifier.parse("lotm:ritual_requirements/sun_4/purge"));
            // The message includes the purge progress, sequence id and alive state so a failure
            // can be diagnosed.
            f.ck(AdvancementRituals.done(p, "lotm:ritual_requirements/sun_4/purge")
                            && AdvancementRituals.satisfied(p, "sun_4"),
                    "32 real undead kills satisfy one ritual: "
                            + p.getAdvancements().getOrStartProgress(purge)
                            + " character=" + PlayerService.state(p).sequenceId()
                            + " alive=" + p.isAlive());
            // With the ritual cleared, awarding every criterion of the vanilla full-beacon
            // advancement must satisfy the ritual alone; it is revoked again afterwards.
            revoke(f);
            var beacon = server.getAdvancements().get(Identifier.parse("minecraft:nether/create_full_beacon"));
            for (String key : beacon.value().criteria().keySet()) p.getAdvancements().award(beacon, key);
            f.ck(AdvancementRituals.satisfied(p, "sun_4"), "existing native full beacon alone satisfies ritual");
            revoke(f);

            Holder.Reference<WorldClock> worldClock = f.l.registryAccess()
                    .lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
            // The current overworld clock time is saved here and restored in the finally block, so
            // the time changes below do not outlast this section.
            long daylight = f.l.getOverworldClockTime();
            // 6000 ticks is used as daytime; 18000 later is used as night.
            server.clockManager().setTotalTicks(worldClock, 6_000);
            try {
                // Places a 3x3 gold square whose first block is at base offset (-8, 0, -8);
                // goldenFoundation is always called with that corner.
                BlockPos corner = f.base.offset(-8, 0, -8);
                for (int x = 0; x < 3; x++) {
                    for (int z = 0; z < 3; z++) {
                        f.l.setBlock(corner.offset(x, 0, z), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
                    }
                }
                // A true goldenFoundation result together with a satisfied ritual shows that the
                // foundation awards the ritual.
                f.ck(SunProgression.goldenFoundation(p, corner) && AdvancementRituals.satisfied(p, "sun_4"),
                        "real exposed 3x3 golden foundation alone satisfies ritual");
                revoke(f);
                // A stone block above the corner covers the foundation and must be rejected; the
                // air put back afterwards reopens it.
                f.l.setBlock(corner.above(), Blocks.STONE.defaultBlockState(), 3);
                f.ck(!SunProgression.goldenFoundation(p, corner), "covered foundation rejected");
                f.l.setBlock(corner.above(), Blocks.AIR.defaultBlockState(), 3);
                server.clockManager().setTotalTicks(worldClock, 18_000);
                f.ck(!SunProgression.goldenFoundation(p, corner), "night is not a solar consecration");
                server.clockManager().setTotalTicks(worldClock, 6_000);
                // The permission hook refuses only the corner position, which must be enough to
                // deny the foundation; the next line allows every position again.
                WorldService.setUsePermission((who, pos) -> !pos.equals(corner));
                f.ck(!SunProgression.goldenFoundation(p, corner), "protected foundation denied");
                WorldService.setUsePermission((who, pos) -> true);
                // Calls goldenFoundation once more with daytime, open sky and permission, so the
                // ritual revoked at the first foundation check is satisfied again for the drinking
                // stage.
                SunProgression.goldenFoundation(p, corner);
            } finally {
                server.clockManager().setTotalTicks(worldClock, daylight);
            }

            // At 79 acting the advance stays blocked with risk 100.0; at 80, with the ritual met,
            // it is allowed with risk 5.0.
            CharacterState c = PlayerService.state(p);
            c.adminActing(79);
            PlayerService.save(p, c);
            f.ck(!PlayerService.canDrink(p, "sun_4", false)
                            && PlayerService.potionRisk(p, "sun_4") == 100.0,
                    "79 percent still unsafe");
            c.adminActing(80);
            PlayerService.save(p, c);
            f.ck(PlayerService.canDrink(p, "sun_4", false)
                            && PlayerService.potionRisk(p, "sun_4") == 5.0,
                    "80 percent with ritual is safe with five sanity cost");
            ItemStack potion = brew(f, true, false);
            p.setItemInHand(InteractionHand.MAIN_HAND, potion);
            // Consumes the potion through the item's own finishUsingItem, the same path as
            // drinking it in hand.
            potion.getItem().finishUsingItem(potion, f.l, p);
            f.ck(potion.isEmpty() && PlayerService.state(p).sequenceId().equals("sun_4"),
                    "native item consumption advances Sun5 to Sun4");
            // A 5.0 risk matches the five-point sanity drop from 100 to 95.
            f.near(OccultService.state(p).sanity, 95D, "80 percent advancement costs five sanity");
            f.near(p.getMaxHealth(), 120D, "Sun4 maximum health");
            f.near(PlayerService.state(p).maxSpirituality(), 750D, "Sun4 maximum spirituality");
            // Every id from DemigodAbilities.ids() must be among the available abilities.
            f.ck(PlayerService.state(p).availableAbilityIds().containsAll(DemigodAbilities.ids()),
                    "three actual demigod skills available after drinking");
            f.ck(PlayerService.state(p).actingPercent() == 0, "new potion starts fresh acting");
            // Binding and casting Holy Armor must not add acting by itself.
            f.bind("sun_4_holy_armor");
            f.cast();
            f.ck(PlayerService.state(p).actingPercent() == 0, "activation alone gives no acting");
            // Up to 30 hits of 30 damage from the zombie, stopping once objective 1 is done;
            // before each hit the character's regenerate(200) is saved and the probe is refreshed.
            Zombie attacker = f.zombie(0, 3);
            for (int i = 0; i < 30
                    && !AdvancementRituals.done(p, "lotm:acting/sun_4/objective_1"); i++) {
                c = PlayerService.state(p);
                c.regenerate(200D);
                PlayerService.save(p, c);
                f.fresh(p);
                p.hurtServer(f.l, p.damageSources().mobAttack(attacker), 30F);
            }
            f.ck(AdvancementRituals.done(p, "lotm:acting/sun_4/objective_1"),
                    "actual Holy Armor prevention completes objective");
            // SunDemigod.clear runs first; then 16 separate zombies each take 5 indirect magic
            // damage inside a holy_spear tag, so the objective counts distinct victims.
            SunDemigod.clear(p);
            for (int i = 0; i < 16; i++) {
                Zombie z = f.zombie(0, 6);
                f.fresh(z);
                PowerDamage.tagged("sun_4_holy_spear", () ->
                        z.hurtServer(f.l, p.damageSources().indirectMagic(p, p), 5F));
            }
            f.ck(AdvancementRituals.done(p, "lotm:acting/sun_4/objective_2"),
                    "spear-tagged native damage credits distinct victims");
            // A single zombie is refreshed and heated 15 times by Mini Sun, aimed one block above
            // its position.
            Zombie scorched = f.zombie(0, 5);
            for (int i = 0; i < 15; i++) {
                f.fresh(scorched);
                MiniSun.heat(p, scorched.position().add(0, 1, 0));
            }
            f.ck(AdvancementRituals.done(p, "lotm:acting/sun_4/objective_3"),
                    "actual Mini Sun damage completes objective");
            // 32 more zombie kills complete the last objective, after which acting must read 100.
            for (int i = 0; i < 32; i++) {
                Zombie z = f.zombie(0, 6);
                z.hurtServer(f.l, p.damageSources().playerAttack(p), 10000F);
            }
            f.ck(PlayerService.state(p).actingPercent() == 100,
                    "all four actual objectives digest potion");
            // Round-trips the character through JSON, saves it and reconciles acting, which must
            // still read 100.
            String saved = PlayerService.state(p).toJson();
            PlayerService.save(p, CharacterState.fromJson(saved));
            ExpansionActingServer.reconcile(p);
            f.ck(PlayerService.state(p).actingPercent() == 100,
                    "character serialization retains native digestion");

            // A brew with no book must still produce a usable, unguided potion.
            ItemStack bookless = brew(f, false, false);
            f.ck(bookless.getOrDefault(LotmMod.POTION_UNGUIDED.get(), false),
                    "four materials alone remain usable");
            // Brews with a characteristic in place of the first material; brew's own checks cover
            // the result, which is discarded.
            brew(f, true, true);

            // A new Sun5 with 0 acting and no ritual drinks a guided Sun4 potion, which must kill
            // the probe and clear its current sequence.
            ready(f, 5, 0);
            revoke(f);
            potion = brew(f, true, false);
            p.setItemInHand(InteractionHand.MAIN_HAND, potion);
            potion.getItem().finishUsingItem(potion, f.l, p);
            f.area.ensureVisible();
            f.ck(!p.isAlive() && PlayerService.state(p).currentSequence() == null,
                    "unsafe Sun4 potion causes native death and ordinary checkpoint");
            // Collects corrupted wild Beyonders within 10 blocks whose corruption owner is the
            // probe's UUID string; exactly one, Sun sequence 4, must exist.
            List<WildBeyonderEntity> bodies = f.l.getEntitiesOfClass(WildBeyonderEntity.class,
                    p.getBoundingBox().inflate(10D),
                    b -> b.corrupted()
                            && b.corruptionOwner().equals(p.getUUID().toString()));
            f.actors.addAll(bodies);
            f.ck(bodies.size() == 1 && bodies.getFirst().sequence() == 4
                            && bodies.getFirst().pathway().equals("sun"),
                    "corrupted body preserves Sun4 identity");
            f.near(bodies.getFirst().getMaxHealth(), 120D, "corrupted body shares sequence cap");
            // Saves the body and loads the data into a fresh entity created for loading, which
            // must keep the corruption, pathway, sequence 4 and a 120 health cap.
            var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, f.l.registryAccess());
            bodies.getFirst().save(output);
            var restored = WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.LOAD);
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    f.l.registryAccess(), output.buildResult()));
            f.ck(restored.corrupted() && restored.pathway().equals("sun")
                            && restored.sequence() == 4
                            && restored.getMaxHealth() == 120F,
                    "native body reload preserves Sun4 instead of downgrading to five");
            // The reloaded copy is discarded so only the original body remains to be killed.
            restored.discard();
            // A generic kill of 10000 damage, then item drops within 4 blocks that match the Sun
            // sequence 4 characteristic are gathered.
            bodies.getFirst().hurtServer(f.l,
                    bodies.getFirst().damageSources().genericKill(), 10000F);
            f.area.ensureVisible();
            List<ItemEntity> drops = f.l.getEntitiesOfClass(ItemEntity.class,
                    bodies.getFirst().getBoundingBox().inflate(4D),
                    e -> e.getItem().is(OccultContent.characteristic("sun", 4).getItem()));
            f.actors.addAll(drops);
            // Passes only if the body is dead and exactly one matching stack of count 1 dropped.
            f.ck(!bodies.getFirst().isAlive() && drops.size() == 1
                            && drops.getFirst().getItem().getCount() == 1,
                    "actual Sun4 corrupted death drops exactly one matching characteristic");

            f.report("sun-progression", 3);
            // Returns the number of checks the fixture recorded.
            return f.checks;
        }
    }

    /**
     * Private so the class is never instantiated.
     */
    private SunProgressionSmoke() {}
}
