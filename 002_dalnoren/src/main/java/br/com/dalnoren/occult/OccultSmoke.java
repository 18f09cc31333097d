/*
 * Runs an end-to-end self-check of the occult systems against the live overworld, and only when
 * the lotm.smoke system property is set. run clears a stone-floored box of air around a fixed
 * origin, adds a fake survival player, and takes it through altar brewing, rejected crafting
 * grids, overdraw and sanity costs, characteristic exchange, mob and ore divination, artifacts,
 * spirit sessions and possession, wild Beyonder corruption and player loss of control. Every
 * assertion goes through check, which counts it and throws on the first false result. capture is
 * on the NeoForge bus only while run is active, and it fills the shared observed/drops pair when a
 * chosen entity dies. The finally block puts back blocks, game time, difficulty and the permission
 * hook, and discards what was spawned.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.revamp.PerceptionPowers;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderRelations;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class OccultSmoke {
    /**
     * Counts check calls in the current run. It is reset to zero at the start of run and returned
     * after the last assertion passes. A failing check is counted too, but run then ends by
     * throwing.
     */
    private static int checks;

    private OccultSmoke() {
    }

    /**
     * LOWEST priority runs this after higher-priority listeners have changed the drop list, so the
     * recorded list is final. The identity test means only the entity stored in observed is
     * recorded. List.copyOf takes a snapshot, so later changes to the event's list do not affect
     * it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void capture(LivingDropsEvent e) {
        if (e.getEntity() == observed) {
            drops = List.copyOf(e.getDrops());
        }
    }

    /**
     * Counts first, then throws IllegalStateException with the given name. The first failed
     * assertion aborts run, and the finally block in run still performs the cleanup.
     */
    private static void check(boolean result, String name) {
        checks++;
        if (!result) {
            throw new IllegalStateException("Occult: " + name);
        }
    }

    /**
     * Entity whose death drops capture should record. It is null outside run and is set just
     * before each deliberate kill.
     */
    private static LivingEntity observed;
    /**
     * Stays null until capture sees observed die. The tests check for non-null to prove the drops
     * event fired for that entity.
     */
    private static List<ItemEntity> drops;

    /**
     * A random UUID keeps profiles from colliding between runs. Invulnerability is turned off
     * because the loss-of-control scenario must be able to kill this player.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmOccult"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }
    }

    /**
     * Replaces the player's whole character with a fresh CharacterState edited as JSON. For
     * example, ("fool", 5, 100) gives history fool_9 down to fool_5 (five entries), sequenceId
     * fool_5, epoch 5 and spirituality 100. It also saves a new OccultState, so sanity, cooldowns
     * and discoveries are reset between scenarios.
     */
    private static void character(ServerPlayer p, String pathway, int sequence, double sp) {
        JsonObject state = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
        JsonArray history = new JsonArray();
        for (int s = 9; s >= sequence; s--) {
            history.add(pathway + "_" + s);
        }
        state.addProperty("sequenceId", pathway + "_" + sequence);
        state.addProperty("epoch", 10 - sequence);
        state.addProperty("spirituality", sp);
        state.add("history", history);
        PlayerService.save(p, CharacterState.fromJson(state.toString()));
        OccultService.save(p, new OccultState());
    }

    public static int run(MinecraftServer server) {
        // Boolean.getBoolean reads a JVM system property, so run refuses to touch the world unless
        // it was started with -Dlotm.smoke=true.
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("isolated fixture only");
        }
        checks = 0;
        ServerLevel level = server.overworld();
        // The cast gives access to setGameTime, which later jumps the clock forward to expire
        // sessions and is restored in finally.
        ServerLevelData data = (ServerLevelData) level.getLevelData();
        long previousTime = level.getGameTime();
        Difficulty previousDifficulty = level.getDifficulty();
        BlockPos origin = new BlockPos(4640, 296, 4640);
        // Keyed by immutable positions in insertion order. Every block changed in the box is
        // recorded here before it is overwritten, so finally can write it back.
        LinkedHashMap<BlockPos, BlockState> previous = new LinkedHashMap<>();
        ArrayList<Entity> created = new ArrayList<>();
        Probe p = null;
        // Registered before the try so that the unregister in finally always matches it.
        NeoForge.EVENT_BUS.register(OccultSmoke.class);
        // try-with-resources closes the area when the try body ends, before the finally block
        // runs.
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, origin)) {
            // NORMAL rather than peaceful, because peaceful would remove the hostile zombie used
            // below.
            server.setDifficulty(Difficulty.NORMAL, true);
            WorldService.setUsePermission((player, pos) -> true);
            // The box runs from (-2,-1,-2) to (12,3,12) around origin, which is 15 by 5 by 15, or
            // 1125 positions. The bottom layer becomes stone and the rest becomes air. Only block
            // states are saved, so any block entity fails the run before it can be lost.
            for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-2, -1, -2), origin.offset(12, 3, 12))) {
                BlockPos immutable = pos.immutable();
                check(level.getBlockEntity(immutable) == null, "fixture avoids block entities");
                previous.put(immutable, level.getBlockState(immutable));
                // betweenClosed reuses one mutable position, hence the immutable copy used as the
                // key. Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(immutable, (immutable.getY() == origin.getY() - 1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            }
            p = new Probe(level);
            // Centres the probe on the origin block's top face, so distances below are measured
            // from (x+0.5, z+0.5).
            p.snapTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 0, 0);
            level.addNewPlayer(p);
            area.ensureVisible();
            for (Catalog.Pathway pathway : Catalog.INSTANCE.pathways()) {
                // Ranks 9 down to 5 are checked for every pathway. A lower number is a higher
                // rank.
                for (int sequence = 9; sequence >= 5; sequence--) {
                    String id = pathway.id() + "_" + sequence;
                    ItemStack characteristic = OccultContent.characteristic(pathway.id(), sequence);
                    check(!characteristic.isEmpty() && OccultContent.compatible(characteristic, id), "registered characteristic " + id);
                    check(ArtifactPowers.technique(id) != null && ArtifactPowers.technique(id).sequence() == sequence, "current-rank technique " + id);
                    // Wild NPC spells for a rank may only come from the same pathway and from that
                    // rank or a lower one. For sequence 7, abilities owned by levels 9, 8 and 7
                    // pass, and one owned by level 6 fails.
                    for (var spell : WildBeyonderSpellbook.spells(pathway.id(), sequence)) {
                        var entry = Catalog.INSTANCE.ability(spell.id());
                        var owner = Catalog.INSTANCE.sequence(entry.sequenceId());
                        check(owner.pathwayId().equals(pathway.id()) && owner.level() >= sequence, "NPC inherits only its own acquired Pathway techniques " + id);
                    }
                    Catalog.Recipe recipe = Catalog.INSTANCE.recipe("potion_" + id);
                    // The altar is never placed in the world. setLevel lets tick and start reach
                    // the level.
                    PotionAltarEntity altar = new PotionAltarEntity(origin, LotmMod.ALTAR.get().defaultBlockState());
                    altar.setLevel(level);
                    // Slot layout: 0 holds the book, 1 the characteristic, 2 to 4 the recipe
                    // inputs, and 5 the output.
                    altar.setItem(0, new ItemStack(LotmMod.item(recipe.bookItemId())));
                    altar.setItem(1, characteristic.copy());
                    // the characteristic in slot 1 stands in for the first ingredient
                    for (int i = 1; i < 4; i++) {
                        altar.setItem(i + 1, new ItemStack(LotmMod.item(recipe.inputItemIds().get(i))));
                    }
                    check(altar.start(), "characteristic replaces exactly one ingredient " + id);
                    // The static tick is called by hand exactly processTicks times, which must be
                    // enough to finish the brew.
                    for (int tick = 0; tick < recipe.processTicks(); tick++) {
                        PotionAltarEntity.tick(level, origin, LotmMod.ALTAR.get().defaultBlockState(), altar);
                    }
                    check(altar.getItem(5).is(LotmMod.item(recipe.outputItemId())) && altar.getItem(5).has(LotmMod.POTION_IDENTITY.get()), "identified matching potion " + id);
                    check(altar.getItem(0).getCount() == 1 && altar.getItem(1).isEmpty(), "book returned, characteristic consumed " + id);

                    // A 2x2 grid of characteristic, amethyst shard, copper ingot and paper must
                    // match neither ArtifactRecipe nor any registered crafting recipe.
                    CraftingInput old = CraftingInput.of(2, 2, List.of(characteristic.copy(), new ItemStack(Items.AMETHYST_SHARD), new ItemStack(Items.COPPER_INGOT), new ItemStack(Items.PAPER)));
                    check(!ArtifactRecipe.INSTANCE.matches(old, level) && ArtifactRecipe.INSTANCE.assemble(old).isEmpty() && level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, old, level).isEmpty(), "old grid route disabled; Paragon workshop required " + id);
                    CraftingInput duplicate = CraftingInput.of(2, 2, List.of(characteristic.copy(), characteristic.copy(), new ItemStack(Items.COPPER_INGOT), new ItemStack(Items.PAPER)));
                    check(!ArtifactRecipe.INSTANCE.matches(duplicate, level), "no second characteristic recipe exploit " + id);
                }
            }
            // A door characteristic paired with the fool_9 book and inputs must make start return
            // false.
            Catalog.Recipe required = Catalog.INSTANCE.recipe("potion_fool_9");
            PotionAltarEntity wrong = new PotionAltarEntity(origin, LotmMod.ALTAR.get().defaultBlockState());
            wrong.setLevel(level);
            wrong.setItem(0, new ItemStack(LotmMod.item(required.bookItemId())));
            wrong.setItem(1, OccultContent.characteristic("door", 9));
            for (int i = 1; i < 4; i++) wrong.setItem(i + 1, new ItemStack(LotmMod.item(required.inputItemIds().get(i))));
            check(!wrong.start(), "foreign characteristic cannot brew potion");

            // Only 3 SP is set, below the ability's cost. The expected sanity is 100 - (cost - 3)
            // * 1.25: a cost of 11 leaves a shortfall of 8, so sanity drops to 90. The activation
            // leaves spirituality at 0, and state is then saved so that value persists.
            character(p, "fool", 9, 3.0);
            CharacterState state = PlayerService.state(p);
            String ability = "fool_9_adivinhacao_ritual";
            double cost = PowerDefinitions.effectiveCost(ability);
            check(OccultService.activation(p, state, ability, -1).allowed(), "low SP can overdraw");
            PlayerService.save(p, state);
            check(state.spirituality() == 0 && Math.abs(OccultService.state(p).sanity - (100 - (cost - 3) * 1.25)) < 0.001, "exact overdraw debit");
            double afterCharge = OccultService.state(p).sanity;
            // An immediate second activation must be refused by the cooldown and leave sanity
            // exactly where the first charge put it.
            check(!OccultService.activation(p, state, ability, -1).allowed() && OccultService.state(p).sanity == afterCharge, "cooldown refusal does not charge sanity");

            character(p, "fool", 9, 100);
            p.setItemInHand(InteractionHand.MAIN_HAND, OccultContent.characteristic("fool", 9));
            // The reward expected from exchange option 2 is the fool_9 recipe input at index 2.
            String supply = required.inputItemIds().get(2);
            int before = p.getInventory().countItem(LotmMod.item(supply));
            OccultService.action(p, "exchange", 2);
            check(OccultContent.characteristic(p.getMainHandItem()).isEmpty() && p.getInventory().countItem(LotmMod.item(supply)) == before + 1, "physical exchange debit and reward");
            // The hand is already empty, so this repeat must not add a second ingredient.
            OccultService.action(p, "exchange", 2);
            check(p.getInventory().countItem(LotmMod.item(supply)) == before + 1, "exchange replay cannot duplicate ingredient");

            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
            check(zombie != null, "native zombie");
            // AI starts enabled, so the release check after possession shows that AI was restored
            // and not merely left as it was.
            zombie.setNoAi(false);
            // Four blocks along +z from the probe, inside the cleared box.
            zombie.snapTo(p.getX(), p.getY(), p.getZ() + 4, 0, 0);
            created.add(zombie);
            level.addFreshEntity(zombie);
            area.ensureVisible();
            p.tickCount = 20;
            OccultService.tick(p);
            check(OccultService.state(p).mobs.contains("minecraft:zombie"), "production sight discovers mob");
            Divination.open(p, ability);
            double chosenStart = PlayerService.state(p).spirituality();
            // The ender dragon was never discovered. The forged choice must be refused before any
            // spirituality is spent and must not start a reading.
            Divination.select(p, "mob|minecraft:ender_dragon");
            check(PlayerService.state(p).spirituality() == chosenStart && !Divination.busy(p), "forged undiscovered target rejected before debit");
            p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BOOK));
            // A fixed seed makes the reading's random outcome the same on every run.
            p.getRandom().setSeed(1);
            Divination.select(p, "mob|minecraft:zombie");
            check(Divination.busy(p), "known mob starts reading");
            for (int tick = 0; tick < 40; tick++) Divination.tick(p);
            JsonObject divination = new JsonObject();
            Divination.snapshot(p, divination);
            check(divination.has("guide") && divination.getAsJsonObject("guide").get("entity").getAsInt() == zombie.getId(), "successful reading guides exact entity");
            // The guide lives only in the player's snapshot. The entity itself must not be set
            // glowing for everyone.
            check(!zombie.isCurrentlyGlowing(), "server does not apply global glowing");
            JsonObject continuity = SpiritSession.inspect(zombie);
            check(continuity.get("originKnown").getAsBoolean() && continuity.get("aliveTicks").getAsLong() >= 0, "birth recorded by production join event");
            Divination.clear(p);

            character(p, "fool", 9, 100);
            OccultState discovered = OccultService.state(p);
            // Discoveries are written straight into a fresh OccultState, so the failure and ore
            // scenarios do not depend on the earlier sight tick.
            discovered.discoverMob("minecraft:zombie");
            discovered.discoverOre("minecraft:diamond_ore");
            OccultService.save(p, discovered);
            // first seed whose initial roll is at least 0.75
            long failingSeed = 0;
            while (RandomSource.create(failingSeed).nextDouble() < 0.75) failingSeed++;
            p.getRandom().setSeed(failingSeed);
            Divination.open(p, ability);
            Divination.select(p, "mob|minecraft:zombie");
            // Read right after select and before any tick, so a value below 100 shows the cost was
            // paid when the reading started.
            double reservedSp = PlayerService.state(p).spirituality();
            for (int tick = 0; tick < 40; tick++) Divination.tick(p);
            JsonObject failed = new JsonObject();
            Divination.snapshot(p, failed);
            // Besides no guide, the cooldown deadline must still lie in the future after the
            // failed roll.
            check(!failed.has("guide") && !Divination.busy(p) && reservedSp < 100 && OccultService.state(p).divinationUntil > OccultService.now(p), "real probability failure yields no guide but retains paid cost and cooldown");
            Divination.clear(p);

            character(p, "fool", 9, 100);
            discovered = OccultService.state(p);
            discovered.discoverOre("minecraft:diamond_ore");
            OccultService.save(p, discovered);
            // The probe stands at offset (0.5, 0.5). The denied ore is 2 blocks off in x and 5 in
            // z, and the allowed one is 3 and 5. Because the denied ore is nearer, only the
            // permission filter can make the scan pick the allowed one.
            BlockPos denied = origin.offset(2, 0, 5);
            BlockPos allowed = origin.offset(3, 0, 5);
            level.setBlock(denied, Blocks.DIAMOND_ORE.defaultBlockState(), 2);
            level.setBlock(allowed, Blocks.DIAMOND_ORE.defaultBlockState(), 2);
            WorldService.setUsePermission((player, pos) -> !pos.equals(denied));
            p.getRandom().setSeed(1);
            Divination.open(p, ability);
            Divination.select(p, "ore|minecraft:diamond_ore");
            // After a single tick the scan must still be busy, and up to 100 more ticks are
            // allowed for it to finish.
            Divination.tick(p);
            check(Divination.busy(p), "ore scan respects per-tick budget");
            for (int tick = 0; tick < 100 && Divination.busy(p); tick++) Divination.tick(p);
            JsonObject ore = new JsonObject();
            Divination.snapshot(p, ore);
            check(ore.has("guide") && ore.getAsJsonObject("guide").get("block").getAsBoolean() && ore.getAsJsonObject("guide").get("x").getAsInt() == allowed.getX(), "nearest allowed actual ore found, protected ore excluded");
            // Removing the found ore and ticking once must clear the guide.
            level.setBlock(allowed, Blocks.AIR.defaultBlockState(), 2);
            Divination.tick(p);
            ore = new JsonObject();
            Divination.snapshot(p, ore);
            check(!ore.has("guide"), "removed ore invalidates guidance");

            // The remaining ore and the restrictive permission hook are undone before the next
            // scenarios.
            level.setBlock(denied, Blocks.AIR.defaultBlockState(), 2);
            WorldService.setUsePermission((player, pos) -> true);
            Divination.clear(p);
            character(p, "sun", 9, 100);
            // A fresh OccultState starts at sanity 100, as the overdraw formula above assumes, so
            // an exact 98 means a debit of 2.
            check(ArtifactPowers.use(p, new ItemStack(OccultContent.ARTIFACTS.get("sun_9").get()), "sun_9") && p.hasEffect(MobEffects.ABSORPTION) && OccultService.state(p).sanity == 98, "sealed Sun artifact applies named buff with real sanity debit");
            double artifactSp = PlayerService.state(p).spirituality();
            // A second artifact of another pathway, used straight away, must be refused without
            // spending spirituality, so both artifacts share one recovery period.
            check(!ArtifactPowers.use(p, new ItemStack(OccultContent.ARTIFACTS.get("fool_9").get()), "fool_9") && artifactSp == PlayerService.state(p).spirituality(), "artifact common recovery prevents swap bypass");
            p.removeEffect(MobEffects.ABSORPTION);

            character(p, "fool", 9, 100);
            // The false argument switches on perception for a Seer without entering a session.
            SpiritSession.toggle(p, false);
            check(PerceptionPowers.active(p) && !SpiritSession.active(p), "Seer sight uses perception without an astral camera");
            PerceptionPowers.leave(p);
            double traveler = PlayerService.state(p).spirituality();
            SpiritSession.toggle(p, true);
            check(!SpiritSession.active(p) && PlayerService.state(p).spirituality() == traveler, "Seer cannot acquire Traveler immersion");
            // A death sequence 7 character may enter. Camera and body position must stay with the
            // player entity.
            character(p, "death", 7, 100);
            SpiritSession.toggle(p, true);
            Vec3 body = p.position();
            SpiritSession.enter(p, false);
            check(SpiritSession.entered(p) && p.getCamera() == p && p.position().distanceToSqr(body) < 0.001, "remote camera keeps physical body and server tracking at original position");
            // Moving the clock 101 ticks ahead and ticking once must end the inspection.
            data.setGameTime(level.getGameTime() + 101);
            SpiritSession.tick(p);
            check(!SpiritSession.entered(p) && p.getCamera() == p, "inspection expires and returns body");
            SpiritSession.exit(p);

            character(p, "chained", 5, 100);
            SpiritSession.toggle(p, true);
            // The true argument selects possession. The expected host is the zombie from earlier,
            // which must have its AI switched off.
            SpiritSession.enter(p, true);
            check(SpiritSession.entered(p) && zombie.isNoAi(), "Wraith possesses weaker living host");
            SpiritSession.drive(p, "1,0,0,0");
            check(zombie.getDeltaMovement().lengthSqr() > 0, "possessed mob receives validated movement");
            SpiritSession.exit(p);
            // Exit must turn the AI back on and leave no lotm_soul_owner tag.
            check(!zombie.isNoAi() && zombie.getPersistentData().getStringOr("lotm_soul_owner", "").isEmpty(), "release restores prior AI");

            WildBeyonderEntity wild = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
            check(wild != null, "wild native factory");
            wild.configure("sun", 9, 0, false);
            wild.snapTo(p.getX() + 2, p.getY(), p.getZ() + 1, 0, 0);
            created.add(wild);
            level.addFreshEntity(wild);
            area.ensureVisible();
            float maxHealth = wild.getMaxHealth();
            // Strain of 100 followed by a wild tick must push the Beyonder into corruption without
            // changing its rank or max health.
            OccultService.strain(wild, 100);
            wild.tickCount = 20;
            OccultService.tickWild(wild);
            check(wild.corrupted() && wild.getMaxHealth() == maxHealth && wild.pathway().equals("sun") && wild.sequence() == 9, "wild loss of control preserves rank and shared health cap");
            check(!wild.canOpenTrade(p) && WildBeyonderRelations.isHostile(wild, p), "corrupted Beyonder no longer trades with allies");
            // Round-trip through the native save format. Errors are discarded, so only the
            // asserted fields show whether loading worked.
            TagValueOutput staging = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            wild.save(staging);
            WildBeyonderEntity loaded = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.LOAD);
            loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), staging.buildResult()));
            check(loaded.corrupted() && loaded.sequence() == 9 && loaded.pathway().equals("sun"), "corruption survives native save/reload");
            // loaded is never added to the level, but it is tracked so finally can discard it.
            created.add(loaded);
            observed = wild;
            drops = null;
            // observed and drops are set first, so capture records this death. Float.MAX_VALUE
            // damage guarantees the kill.
            wild.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
            check(drops != null && drops.stream().filter(item -> OccultContent.compatible(item.getItem(), "sun_9")).count() == 1, "environmental death guarantees exactly matching characteristic");
            // Dropped item entities are tracked so finally removes them.
            created.addAll(drops);

            // Matched below against the lotm_corrupted_owner tag to find the body made from this
            // player.
            String ownerId = p.getUUID().toString();
            character(p, "chained", 5, 100);
            OccultState sanity = OccultService.state(p);
            // Zero sanity is the state from which LossOfControl.begin is started.
            sanity.sanity = 0;
            OccultService.save(p, sanity);
            LossOfControl.begin(p);
            area.ensureVisible();
            check(PlayerService.state(p).currentSequence() == null && !p.isSpectator() && !p.isAlive(), "loss kills the player and commits ordinary progression");
            // Searches 10 blocks around the probe. getFirst throws on an empty result, which also
            // aborts run.
            WildBeyonderEntity self = level.getEntitiesOfClass(WildBeyonderEntity.class, p.getBoundingBox().inflate(10), candidate -> candidate.getPersistentData().getStringOr("lotm_corrupted_owner", "").equals(ownerId)).getFirst();
            created.add(self);
            check(self.corrupted() && self.pathway().equals("chained") && self.sequence() == 5, "corrupted body owns original Pathway and Sequence");
            observed = self;
            drops = null;
            // 1201 ticks later the corrupted body must still be alive on its own.
            data.setGameTime(level.getGameTime() + 1201L);
            OccultService.tickWild(self);
            check(self.isAlive(), "corrupted body remains independently persistent");
            self.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
            // Ticked after the body's death to show it does not bring the player back.
            LossOfControl.tick(p);
            check(PlayerService.state(p).currentSequence() == null && !p.isAlive(), "body death cannot revive or restore the ordinary player");
            check(drops != null && drops.stream().filter(item -> OccultContent.compatible(item.getItem(), "chained_5")).count() == 1, "corrupted body drops one characteristic");
            created.addAll(drops);
            // Number of assertions that passed, all of them, since any failure throws.
            return checks;
        } finally {
            // Cleanup runs whether run passes or throws. The capture state and listener are
            // removed first, then the permission hook, then the probe's session and divination
            // before the player is removed.
            observed = null;
            drops = null;
            NeoForge.EVENT_BUS.unregister(OccultSmoke.class);
            WorldService.setUsePermission((player, pos) -> true);
            if (p != null) {
                SpiritSession.exit(p);
                Divination.clear(p);
                level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            }
            // Skips entities already removed, such as the killed wild Beyonder and corrupted body.
            for (Entity entity : created) if (!entity.isRemoved()) entity.discard();
            // Writes back the original states of every position in the box, in insertion order.
            for (Map.Entry<BlockPos, BlockState> entry : previous.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 2);
            // Undoes the +101 and +1201 clock jumps made during the run.
            data.setGameTime(previousTime);
            server.setDifficulty(previousDifficulty, true);
        }
    }
}
