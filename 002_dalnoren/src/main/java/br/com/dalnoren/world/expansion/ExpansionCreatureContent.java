/*
 * Builds the entity types for every species in ExpansionCreatureCatalog and registers them under
 * the "lotm" namespace, one subclass of a vanilla mob per body model. When the class loads, its
 * static block walks the catalog and queues one deferred entity type per species into TYPES, and
 * records each holder in SPECIES. register(bus) then attaches those queued types to the mod bus,
 * adds a listener that gives each type its attributes from the catalog, and subscribes
 * ExpansionCreatures to the game event bus. Each spawned actor runs init, which switches off its
 * AI, keeps it from despawning and tags it with its species id. Every actor also carries two
 * synced integers that hold a visual phase and the value it started at.
 */
package br.com.dalnoren.world.expansion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.armadillo.Armadillo;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.feline.Ocelot;
import net.minecraft.world.entity.animal.fish.Cod;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ExpansionCreatureContent {
    /**
     * Deferred register for entity types in the "lotm" namespace. Entries are queued here while
     * the class initialises, and they only reach the game registry once register(bus) hands this
     * register to the mod bus.
     */
    private static final DeferredRegister<EntityType<?>> TYPES =
        DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
    /**
     * Maps each species id to its deferred type holder. The LinkedHashMap keeps catalog order. The
     * attributes listener reads a holder back from here for each species, so every catalog id must
     * have an entry.
     */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> SPECIES =
        new LinkedHashMap<>();

    static {
        // Runs once, on the first use of the class. Calling register(bus) therefore fills TYPES
        // before TYPES.register(bus) runs, so no separate setup call is needed.
        for (ExpansionCreatureCatalog.Species species : ExpansionCreatureCatalog.INSTANCE.species()) {
            registerSpecies(species);
        }
    }

    /**
     * Queues one entity type for a species and stores its holder under the species id. The ids
     * must be unique, because a repeated id would replace the earlier map entry.
     */
    private static <T extends Mob> void type(
        ExpansionCreatureCatalog.Species species, EntityType.EntityFactory<T> factory, float width, float height
    ) {
        // The supplier only runs when the registry fires, not at this call. Because of that, the
        // builder reads the species record at registration time.
        SPECIES.put(species.id(), TYPES.register(species.id(), () -> {
            // Water species go into the WATER_CREATURE mob category and all others into CREATURE.
            // The box is width by height in blocks, for example 1.4 by 0.9 for a spider body.
            // Tracking range 8 and update interval 3 are the same for every species, and
            // noLootTable means these entities drop no loot.
            EntityType.Builder<T> builder = EntityType.Builder.of(
                factory,
                species.water() ? MobCategory.WATER_CREATURE : MobCategory.CREATURE
            ).sized(width, height).clientTrackingRange(8).updateInterval(3).noLootTable();
            // Only these two species ids are made fire immune. Any other id keeps the default,
            // whatever its body model is.
            if (Set.of("magma_titan", "fire_bird").contains(species.id())) {
                builder.fireImmune();
            }
            // The key uses the same namespace and id as the TYPES entry, so the type's own key
            // matches the name it is registered under.
            return builder.build(ResourceKey.create(
                Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("lotm", species.id())
            ));
        }));
    }

    /**
     * Picks the actor class and hitbox from the species' body model. For example, model "frog"
     * with id X queues a FrogActor type sized 0.5 by 0.5, and the factory builds each new entity
     * with id X.
     */
    private static void registerSpecies(ExpansionCreatureCatalog.Species species) {
        // The id is captured by each factory lambda. Every entity made from this type, including
        // one reloaded from a save, therefore gets its species id again without reading it from
        // NBT.
        String id = species.id();
        switch (species.model()) {
            case "horse" -> type(species, (type, level) -> new HorseActor(type, level, id), 1.3965F, 1.6F);
            case "squid" -> type(species, (type, level) -> new SquidActor(type, level, id), 0.8F, 0.8F);
            case "cod" -> type(species, (type, level) -> new CodActor(type, level, id), 0.5F, 0.3F);
            case "parrot" -> type(species, (type, level) -> new BirdActor(type, level, id), 0.5F, 0.9F);
            case "ocelot" -> type(species, (type, level) -> new CatActor(type, level, id), 0.6F, 0.7F);
            case "spider" -> type(species, (type, level) -> new SpiderActor(type, level, id), 1.4F, 0.9F);
            case "vex" -> type(species, (type, level) -> new SpiritActor(type, level, id), 0.4F, 0.8F);
            case "iron_golem" -> type(species, (type, level) -> new GolemActor(type, level, id), 1.4F, 2.7F);
            case "ravager" -> type(species, (type, level) -> new ChargerActor(type, level, id), 1.95F, 2.2F);
            case "rabbit" -> type(species, (type, level) -> new RabbitActor(type, level, id), 0.4F, 0.5F);
            case "witch" -> type(species, (type, level) -> new HumanoidActor(type, level, id), 0.6F, 1.95F);
            case "bee" -> type(species, (type, level) -> new InsectActor(type, level, id), 0.7F, 0.6F);
            case "silverfish" -> type(species, (type, level) -> new SerpentActor(type, level, id), 0.4F, 0.3F);
            case "frog" -> type(species, (type, level) -> new FrogActor(type, level, id), 0.5F, 0.5F);
            case "phantom" -> type(species, (type, level) -> new DragonActor(type, level, id), 1.5F, 0.5F);
            case "armadillo" -> type(species, (type, level) -> new ArmadilloActor(type, level, id), 0.7F, 0.65F);
            // An unknown model throws while the static block is running. Java wraps that in an
            // ExceptionInInitializerError, so a single bad catalog entry stops the whole class
            // from loading.
            default -> throw new IllegalArgumentException("Unknown creature body: " + species.model());
        }
    }

    /**
     * Must be given the mod event bus. It registers the deferred types, adds the attribute
     * listener on that same bus, and registers ExpansionCreatures on the global NeoForge bus.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        bus.addListener(ExpansionCreatureContent::attributes);
        NeoForge.EVENT_BUS.register(ExpansionCreatures.class);
    }

    /**
     * Gives each registered type its attribute set when the creation event fires. The
     * DeferredHolder must already be bound, otherwise get() has no type to return.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        for (ExpansionCreatureCatalog.Species species : ExpansionCreatureCatalog.INSTANCE.species()) {
            // Health, armor, attack damage and follow range come from the catalog. Movement speed
            // 0.25, flying speed 0.30, jump strength 0.70 and zero knockback are the same for
            // every species.
            event.put(SPECIES.get(species.id()).get(), Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, species.health())
                .add(Attributes.ARMOR, species.armor())
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FLYING_SPEED, 0.30)
                .add(Attributes.JUMP_STRENGTH, 0.70)
            .add(Attributes.ATTACK_DAMAGE, species.damage())
                .add(Attributes.ATTACK_KNOCKBACK, 0.00)
            .add(Attributes.FOLLOW_RANGE, species.aggroRange())
                .build());
        }
    }

    /**
     * Shared setup called at the end of every actor constructor, on both sides, after the id field
     * is set. It switches the mob's AI off and requires persistence so the mob never despawns. It
     * stores the species id in the entity's persistent NeoForge data and adds an entity tag, so
     * other code can find these creatures by either marker.
     */
    private static void init(Mob actor, String id) {
        actor.setNoAi(true);
        actor.setPersistenceRequired();
        actor.getPersistentData().putString("lotm_expansion_species", id);
        actor.entityTags().add("lotm_ecology_creature");
        // Looks the species up again by id so that the flying flag can be read. The id must
        // therefore exist in the catalog.
        ExpansionCreatureCatalog.Species species = ExpansionCreatureCatalog.INSTANCE.species(id);
        // Flying species have gravity switched off. With AI disabled as well, such an entity stays
        // at whatever height it was placed at.
        if (species.flying()) {
            actor.setNoGravity(true);
        }
        // Age 0 is the adult age for an AgeableMob. This keeps every ageable actor full grown,
        // whatever age the parent constructor set.
        if (actor instanceof AgeableMob ageable) {
            ageable.setAge(0);
        }
    }

    /**
     * Common view over all actor classes. It exposes the species id and the synced visual phase
     * pair, so callers can read or set them without knowing the vanilla parent class.
     */
    public interface SpecimenActor {
        String speciesId();
        int visualPhase();
        int visualPhaseStarted();
        /**
         * Sets both synced values together, and the new values are then sent to clients through
         * the entity data.
         */
        void visualPhase(int phase, int started);
    }

    /**
     * Horse-bodied actor. Feeding, the parent's right-click handling and breeding are all switched
     * off, so players cannot tame, feed or breed it.
     */
    public static final class HorseActor extends Horse implements SpecimenActor {
        /**
         * Each actor class defines its own pair of data ids on top of the ones its parent
         * registers. These ids are why defineSynchedData must add them after calling super.
         */
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(HorseActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(HorseActor.class, EntityDataSerializers.INT);

        /**
         * Calls super first so the parent's synced fields keep their places. It then adds the
         * phase and start value, both starting at 0.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        /**
         * Set once in the constructor from the factory-captured id, and read by speciesId.
         */
        private final String id;

        /**
         * The parent constructor runs before id is assigned, so init sees the id only through its
         * argument.
         */
        public HorseActor(EntityType<? extends Horse> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
        /**
         * Returning false means no item counts as food for this mob, which blocks feeding and love
         * mode.
         */
        @Override public boolean isFood(ItemStack stack) { return false; }
        /**
         * PASS skips all of the parent's right-click behaviour and lets the interaction go on to
         * other handlers.
         */
        @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
        /**
         * Returning null gives no offspring if a breeding attempt ever reaches this mob.
         */
        @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    }

    /**
     * Squid-bodied actor. Only breeding is turned off here, and other squid interaction is left as
     * the parent defines it.
     */
    public static final class SquidActor extends Squid implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(SquidActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(SquidActor.class, EntityDataSerializers.INT);

        /**
         * The same two synced integers are added, with default 0, after the parent's own data.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * Water species map to this body as their model chooses, and init runs with the captured
         * id.
         */
        public SquidActor(EntityType<? extends Squid> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
        /**
         * Returns no offspring, so this squid never produces a child.
         */
        @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    }

    /**
     * Cod-bodied actor. Fish are not ageable, so only interaction is overridden.
     */
    public static final class CodActor extends Cod implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(CodActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(CodActor.class, EntityDataSerializers.INT);

        /**
         * The parent's data is defined first, and then the phase pair is added.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * Built through the factory with the species id that the type captured.
         */
        public CodActor(EntityType<? extends Cod> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
        /**
         * PASS skips the fish's own right-click handling, such as capture in a bucket.
         */
        @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    }

    /**
     * Parrot-bodied actor. Feeding, interaction and breeding are all switched off.
     */
    public static final class BirdActor extends Parrot implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(BirdActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(BirdActor.class, EntityDataSerializers.INT);

        /**
         * The phase pair follows the parent's synced fields and starts at 0.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * Flying species on this body lose gravity in init, so they hold their height.
         */
        public BirdActor(EntityType<? extends Parrot> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
        /**
         * No item is accepted as food.
         */
        @Override public boolean isFood(ItemStack stack) { return false; }
        /**
         * Right-clicking does nothing here, so the parent's taming path cannot run.
         */
        @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
        /**
         * Breeding yields nothing.
         */
        @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    }

    /**
     * Ocelot-bodied actor, blocked in the same three ways as the parrot body.
     */
    public static final class CatActor extends Ocelot implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(CatActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(CatActor.class, EntityDataSerializers.INT);

        /**
         * Two synced integers are added after the parent's fields.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * init runs once the id is stored.
         */
        public CatActor(EntityType<? extends Ocelot> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
        /**
         * No food item is accepted.
         */
        @Override public boolean isFood(ItemStack stack) { return false; }
        /**
         * The parent's interaction is skipped.
         */
        @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
        /**
         * The override narrows the return type to Ocelot but still returns null, so no kitten is
         * made.
         */
        @Override public Ocelot getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    }

    /**
     * Spider-bodied actor. It is a monster parent with no ageing, so it only adds the species id
     * and the phase data.
     */
    public static final class SpiderActor extends Spider implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(SpiderActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(SpiderActor.class, EntityDataSerializers.INT);

        /**
         * The phase pair is defined after the spider's own synced data.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * Spawn category still comes from the species' water flag in type(), not from the hostile
         * parent.
         */
        public SpiderActor(EntityType<? extends Spider> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
    }

    /**
     * Vex-bodied actor, with the phase data and species id only.
     */
    public static final class SpiritActor extends Vex implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(SpiritActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(SpiritActor.class, EntityDataSerializers.INT);

        /**
         * Adds the two phase integers after the vex's synced state.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * With AI off and, for flying species, gravity off too, this body hovers where it is
         * placed.
         */
        public SpiritActor(EntityType<? extends Vex> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
    }

    /**
     * Iron golem bodied actor. Only right-click interaction is overridden.
     */
    public static final class GolemActor extends IronGolem implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(GolemActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(GolemActor.class, EntityDataSerializers.INT);

        /**
         * The same synced phase pair, defined after the golem's data.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * Golems are not ageable, so init skips the age reset for this body.
         */
        public GolemActor(EntityType<? extends IronGolem> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
        /**
         * Kept protected to match the parent's visibility. PASS skips the golem's own item
         * interaction.
         */
        @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    }

    /**
     * Ravager-bodied actor, with the phase data and species id only.
     */
    public static final class ChargerActor extends Ravager implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(ChargerActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(ChargerActor.class, EntityDataSerializers.INT);

        /**
         * The phase pair comes after the ravager's synced fields.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * Built through the factory with the id that the type captured.
         */
        public ChargerActor(EntityType<? extends Ravager> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
    }

    /**
     * Rabbit-bodied actor. Feeding, interaction and breeding are switched off.
     */
    public static final class RabbitActor extends Rabbit implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(RabbitActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(RabbitActor.class, EntityDataSerializers.INT);

        /**
         * The parent's data is defined first, then both phase values at 0.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * init resets the age to 0, so a rabbit that the parent constructor made young becomes an
         * adult.
         */
        public RabbitActor(EntityType<? extends Rabbit> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
        /**
         * No food item is accepted.
         */
        @Override public boolean isFood(ItemStack stack) { return false; }
        /**
         * The parent's right-click handling is skipped.
         */
        @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
        /**
         * The return type is narrowed to Rabbit, but the method returns null, so no offspring.
         */
        @Override public Rabbit getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    }

    /**
     * Witch-bodied actor, with the phase data and species id only.
     */
    public static final class HumanoidActor extends Witch implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(HumanoidActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(HumanoidActor.class, EntityDataSerializers.INT);

        /**
         * The phase pair follows the witch's synced data.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * Witches are not ageable, so only the shared AI, persistence, tag and gravity setup
         * applies.
         */
        public HumanoidActor(EntityType<? extends Witch> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
    }

    /**
     * Bee-bodied actor. Feeding, interaction and breeding are switched off.
     */
    public static final class InsectActor extends Bee implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(InsectActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(InsectActor.class, EntityDataSerializers.INT);

        /**
         * Adds the phase pair after the bee's own synced state.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * Flying species on this body have gravity switched off in init.
         */
        public InsectActor(EntityType<? extends Bee> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
        /**
         * No flower or other item is treated as food.
         */
        @Override public boolean isFood(ItemStack stack) { return false; }
        /**
         * The parent's interaction is skipped.
         */
        @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
        /**
         * Breeding yields nothing.
         */
        @Override public Bee getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    }

    /**
     * Silverfish-bodied actor, with the phase data and species id only.
     */
    public static final class SerpentActor extends Silverfish implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(SerpentActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(SerpentActor.class, EntityDataSerializers.INT);

        /**
         * The phase pair is defined after the parent's data.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * Built through the factory with the captured id.
         */
        public SerpentActor(EntityType<? extends Silverfish> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
    }

    /**
     * Frog-bodied actor. Feeding, interaction and breeding are switched off.
     */
    public static final class FrogActor extends Frog implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(FrogActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(FrogActor.class, EntityDataSerializers.INT);

        /**
         * Both phase values start at 0 after the frog's fields.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * init sets the age to 0, so this frog is always an adult.
         */
        public FrogActor(EntityType<? extends Frog> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
        /**
         * No food item is accepted.
         */
        @Override public boolean isFood(ItemStack stack) { return false; }
        /**
         * The parent's right-click handling is skipped.
         */
        @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
        /**
         * Returns no Frog offspring.
         */
        @Override public Frog getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    }

    /**
     * Phantom-bodied actor, with the phase data and species id only.
     */
    public static final class DragonActor extends Phantom implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(DragonActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(DragonActor.class, EntityDataSerializers.INT);

        /**
         * The phase pair follows the phantom's synced data.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * Species on this body hover only if the catalog marks them as flying, because gravity is
         * switched off in init.
         */
        public DragonActor(EntityType<? extends Phantom> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
    }

    /**
     * Armadillo-bodied actor. Feeding, interaction and breeding are switched off.
     */
    public static final class ArmadilloActor extends Armadillo implements SpecimenActor {
        private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(ArmadilloActor.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> PHASE_STARTED =
            SynchedEntityData.defineId(ArmadilloActor.class, EntityDataSerializers.INT);

        /**
         * Adds the two phase integers after the armadillo's synced state.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, 0); builder.define(PHASE_STARTED, 0); }
        @Override public int visualPhase() { return entityData.get(PHASE); }
        @Override public int visualPhaseStarted() { return entityData.get(PHASE_STARTED); }
        @Override public void visualPhase(int phase, int started) { entityData.set(PHASE, phase); entityData.set(PHASE_STARTED, started); }
        private final String id;

        /**
         * init runs last, after id is stored.
         */
        public ArmadilloActor(EntityType<? extends Armadillo> type, Level level, String id) { super(type, level); this.id = id; init(this, id); }
        @Override public String speciesId() { return id; }
        /**
         * No food item is accepted.
         */
        @Override public boolean isFood(ItemStack stack) { return false; }
        /**
         * PASS skips the armadillo's own item interactions.
         */
        @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
        /**
         * Returns no Armadillo offspring.
         */
        @Override public Armadillo getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    }

    /**
     * Private so the holder class is never instantiated, since all of its state and methods are
     * static.
     */
    private ExpansionCreatureContent() {
    }
}
