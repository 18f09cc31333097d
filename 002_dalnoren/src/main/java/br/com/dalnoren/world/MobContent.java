/*
 * Registers five entity types in the lotm namespace through a deferred register and supplies their
 * attributes when the attribute-creation event fires. register must receive the mod event bus
 * before registration runs, because both the types and the attribute listener attach there. Each
 * type subclasses a vanilla mob and starts from that mob's attributes. The four creature types
 * write a marker into persistent data, the ageable types return no breeding offspring, and every
 * type but Lavos runs with AI disabled; the Tutor answers interaction through HumanNpcPresentation
 * and carries a synced gesture value.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.world.npc.HumanNpcPresentation;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.feline.Ocelot;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MobContent {
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
    /**
     * Each holder resolves only after TYPES has registered on the bus; the two floats are hitbox
     * width and height in blocks, so the fog treant is 1.4 wide and 2.7 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Lavos>> LAVOS = type("lavos_squid", Lavos::new, MobCategory.WATER_CREATURE, 0.8F, 0.8F);
    public static final DeferredHolder<EntityType<?>, EntityType<Hornacis>> HORNACIS = type("hornacis_goat", Hornacis::new, MobCategory.CREATURE, 0.9F, 1.3F);
    public static final DeferredHolder<EntityType<?>, EntityType<FogTreant>> FOG_TREANT = type("fog_treant", FogTreant::new, MobCategory.CREATURE, 1.4F, 2.7F);
    public static final DeferredHolder<EntityType<?>, EntityType<DarkPatternPanther>> DARK_PATTERN_PANTHER = type("dark_pattern_panther", DarkPatternPanther::new, MobCategory.CREATURE, 0.6F, 0.7F);
    public static final DeferredHolder<EntityType<?>, EntityType<Tutor>> TUTOR = type("pathway_tutor", Tutor::new, MobCategory.MISC, 0.6F, 1.95F);

    /**
     * Each type gets a tracking range of 8 chunks, an update interval of 3 ticks and no loot
     * table. The resource key reuses the registered name, so "fog_treant" becomes lotm:fog_treant.
     * The builder runs only when the register fires.
     */
    private static <T extends Entity> DeferredHolder<EntityType<?>, EntityType<T>> type(String name, EntityType.EntityFactory<T> factory, MobCategory category, float width, float height) {
        return TYPES.register(name, () -> EntityType.Builder.of(factory, category).sized(width, height).clientTrackingRange(8).updateInterval(3).noLootTable()
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("lotm", name))));
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        bus.addListener(MobContent::attributes);
    }

    /**
     * Each entry starts from the parent mob's attribute builder and adds overrides, such as 40
     * health and 3 armor for the goat; the tutor keeps villager defaults unchanged.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(LAVOS.get(), Squid.createAttributes().add(Attributes.MAX_HEALTH, 24.0D).build());
        event.put(HORNACIS.get(), Goat.createAttributes().add(Attributes.MAX_HEALTH, 40.0D).add(Attributes.ARMOR, 3.0D).build());
        event.put(FOG_TREANT.get(), IronGolem.createAttributes().add(Attributes.MAX_HEALTH, 40.0D).add(Attributes.ARMOR, 3.0D).build());
        event.put(DARK_PATTERN_PANTHER.get(), Ocelot.createAttributes().add(Attributes.MAX_HEALTH, 32.0D).add(Attributes.ARMOR, 1.0D).build());
        event.put(TUTOR.get(), Villager.createAttributes().build());
    }

    public static final class Lavos extends Squid {
        public Lavos(EntityType<? extends Squid> type, Level level) {
            super(type, level);
            // Persistent data is written on every construction, including entities loaded from
            // disk, so loaded squids carry the marker too; setAge(0) makes each one an adult.
            getPersistentData().putBoolean("lotm_lavos", true);
            setAge(0);
        }
        /**
         * Returning null means breeding yields no offspring.
         */
        @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob mate) { return null; }
    }

    public static final class Hornacis extends Goat {
        public Hornacis(EntityType<? extends Goat> type, Level level) {
            super(type, level);
            getPersistentData().putBoolean("lotm_hornacis", true);
            // With AI off the goat neither moves nor acts on its own.
            setNoAi(true);
            setAge(0);
        }
        /**
         * Refusing every item as food and passing on interaction leaves the goat's feeding and
         * bucket-milking responses unused; dropHorn returning false means no horn is dropped.
         */
        @Override public boolean isFood(ItemStack stack) { return false; }
        @Override public Goat getBreedOffspring(ServerLevel level, AgeableMob mate) { return null; }
        @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
        @Override public boolean dropHorn() { return false; }
    }

    public static final class FogTreant extends IronGolem {
        public FogTreant(EntityType<? extends IronGolem> type, Level level) {
            super(type, level);
            getPersistentData().putString("lotm_magician_species", "fog_treant");
            setNoAi(true);
        }
        /**
         * Passing skips the iron golem's own interaction handling, such as repair with iron
         * ingots.
         */
        @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    }

    public static final class DarkPatternPanther extends Ocelot {
        public DarkPatternPanther(EntityType<? extends Ocelot> type, Level level) {
            super(type, level);
            getPersistentData().putString("lotm_magician_species", "dark_pattern_panther");
            setNoAi(true);
            setAge(0);
        }
        /**
         * Same rules as Hornacis: no feeding, no offspring and no interaction response.
         */
        @Override public boolean isFood(ItemStack stack) { return false; }
        @Override public Ocelot getBreedOffspring(ServerLevel level, AgeableMob mate) { return null; }
        @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    }

    /** A stationary villager that talks on interaction and syncs a human gesture value to clients. */
    public static final class Tutor extends Villager implements HumanNpcPresentation.Actor {
        /**
         * Defined with a default of 0 and kept in step with clients through the synced entity data
         * that humanGesture reads and writes.
         */
        private static final EntityDataAccessor<Long> HUMAN_GESTURE = SynchedEntityData.defineId(Tutor.class, EntityDataSerializers.LONG);
        /**
         * super.defineSynchedData runs first so the villager's own synced entries are defined
         * alongside this one.
         */
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(HUMAN_GESTURE, 0L); }
        @Override public long humanGesture() { return entityData.get(HUMAN_GESTURE); }
        @Override public void humanGesture(long until) { entityData.set(HUMAN_GESTURE, until); }
        /**
         * Vanilla ticking runs before the presentation update each tick.
         */
        @Override public void tick() { super.tick(); HumanNpcPresentation.tick(this); }

        public Tutor(EntityType<? extends Villager> type, Level level) {
            super(type, level);
            // With AI off and persistence required, the tutor stays where it is placed and does
            // not despawn.
            setNoAi(true);
            setPersistenceRequired();
        }
        @Override public InteractionResult mobInteract(Player player, InteractionHand hand) {
            // Talking runs only on the server, but SUCCESS is returned on both sides, and because
            // the villager's own handling is never called no trading screen opens.
            if (!level().isClientSide()) HumanNpcPresentation.talk(this);
            return InteractionResult.SUCCESS;
        }
        /**
         * Breeding, item pickup and lightning are all ignored; the empty thunderHit leaves the
         * tutor unchanged when struck.
         */
        @Override public boolean canBreed() { return false; }
        @Override public Villager getBreedOffspring(ServerLevel level, AgeableMob mate) { return null; }
        @Override public boolean wantsToPickUp(ServerLevel level, ItemStack stack) { return false; }
        @Override public void thunderHit(ServerLevel level, LightningBolt lightning) { }
    }

    private MobContent() {}
}
