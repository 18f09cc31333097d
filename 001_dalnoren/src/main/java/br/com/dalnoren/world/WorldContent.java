/*
 * Sets up the "lotm" deferred registers for blocks, items, block entity types and data components.
 * It adds fire, fault and tidal blocks, a harvestable resource block with a block item for each
 * Source constant, a propagule item, one shared block entity type and a string data component. The
 * static block fills SOURCES before RESOURCE_ENTITY is declared, and that entity type's supplier
 * reads the map. register attaches the four registers to the given bus and subscribes the world
 * event handlers to the NeoForge game bus.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.revamp.FortuneFaultBlock;
import br.com.dalnoren.revamp.SolarFireBlock;
import br.com.dalnoren.revamp.TidalAirBlock;

import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WorldContent {
	/**
	 * Each constant ties a block id to an ingredient id, a renewal time in ticks, a plant flag and
	 * a harvest time in ticks. The renewal comes from WorldRules.sourceRenewal; for example, plant
	 * tier 9 is 6 minutes × 1200 = 7200 ticks, and mineral tier 7 is 15 × 1200 = 18000 ticks.
	 */
	public enum Source {
		STAR("stellar_crystal_node", "reagent_cristal_estelar", WorldRules.sourceRenewal("mineral", 9), false, 60),
		VANILLA("night_vanilla_plant", "reagent_suco_de_baunilha_noturna", WorldRules.sourceRenewal("plant", 9), true, 20),
		MINT("golden_mint_plant", "reagent_hortela_dourada", WorldRules.sourceRenewal("plant", 9), true, 20),
		ROSE("human_face_rose", "reagent_rosa_de_rosto_humano", WorldRules.sourceRenewal("plant", 8), true, 20),
		TORN_APPLE("torn_apple_shrub", "reagent_suco_de_maca_rasgada", WorldRules.sourceRenewal("plant", 8), true, 20),
		SUNFLOWER("black_rim_sunflower", "reagent_po_de_girassol_de_borda_preta", WorldRules.sourceRenewal("plant", 8), true, 20),
		DROP_GEM("drop_gem_node", "reagent_po_de_gema_em_gotas", WorldRules.sourceRenewal("mineral", 7), false, 60);

		public final String blockId, ingredient;
		public final int renewal, harvestTicks;
		public final boolean plant;
		Source(String blockId, String ingredient, int renewal, boolean plant, int harvestTicks) {
			this.blockId = blockId; this.ingredient = ingredient; this.renewal = renewal; this.plant = plant; this.harvestTicks = harvestTicks;
		}
		/**
		 * Does a linear scan over the constants and returns null for an unknown ingredient id.
		 */
		public static Source forIngredient(String id) { for (Source s : values()) if (s.ingredient.equals(id)) return s; return null; }
	}

	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("lotm");
	/**
	 * Zero strength, no collision, replaceable and light level 15 make this a walk-through light
	 * source that other blocks can overwrite. It has no loot table, so it drops nothing when
	 * broken.
	 */
	public static final DeferredBlock<SolarFireBlock> SOLAR_FIRE = BLOCKS.registerBlock("solar_fire", SolarFireBlock::new,
			p -> p.strength(0f).noLootTable().noCollision().noOcclusion().replaceable().lightLevel(s -> 15).sound(SoundType.EMPTY));
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("lotm");
	private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "lotm");
	private static final DeferredRegister.DataComponents COMPONENTS =
			DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "lotm");
	/**
	 * The string value is saved with the item through Codec.STRING and sent to clients as UTF-8.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> SOURCE_VARIANT =
			COMPONENTS.registerComponentType("source_variant", b -> b.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));
	/**
	 * A hardness of -1 makes the block unbreakable by normal mining. Together with the very high
	 * blast resistance and the immovable push reaction, the block stays in place once it is set.
	 */
	public static final DeferredBlock<FortuneFaultBlock> FORTUNE_FAULT = BLOCKS.registerBlock("fortune_fault", FortuneFaultBlock::new,
			p -> p.strength(-1.0F, 3_600_000.0F).noLootTable().noCollision().noOcclusion().pushReaction(PushReaction.IMMOVEABLE));
	public static final DeferredBlock<TidalAirBlock> TIDAL_AIR = BLOCKS.registerBlock("tidal_air", TidalAirBlock::new,
			p -> p.strength(-1.0F, 3_600_000.0F).noLootTable().noCollision().noOcclusion().pushReaction(PushReaction.IMMOVEABLE));
	/**
	 * An EnumMap keeps one block holder per Source in enum order. It is filled only by the static
	 * block below.
	 */
	public static final Map<Source, DeferredBlock<ResourceBlock>> SOURCES = new EnumMap<>(Source.class);
	public static final DeferredItem<PropaguleItem> PROPAGULE;
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ResourceEntity>> RESOURCE_ENTITY;
	static {
		for (var source : Source.values()) {
			// The lambda captures the current source, so each resource block instance knows which
			// Source it represents.
			var block = BLOCKS.registerBlock(source.blockId, p -> new ResourceBlock(source, p),
					p -> p.strength(2f).noLootTable().noOcclusion().pushReaction(PushReaction.IMMOVEABLE));
			// A block item is registered for each resource block, so every source can also exist
			// as an item.
			SOURCES.put(source, block); ITEMS.registerSimpleBlockItem(block);
		}
		// Propagule stacks are capped at 16.
		PROPAGULE = ITEMS.registerItem("ingredient_propagule", PropaguleItem::new, p -> p.stacksTo(16));
		// The supplier runs only when the registry fires, and it resolves each block holder at
		// that point. The valid-block set therefore covers every Source block, which all share
		// this one entity type.
		RESOURCE_ENTITY = ENTITIES.register("resource_source", () -> new BlockEntityType<>(ResourceEntity::new, new HashSet<>(SOURCES.values().stream().map(DeferredHolder::get).toList())));
	}
	/**
	 * The deferred registers go on the bus passed in. The four handler classes are registered on
	 * the global NeoForge game bus, which is separate from it.
	 */
	public static void register(IEventBus bus) { BLOCKS.register(bus); ITEMS.register(bus); ENTITIES.register(bus); COMPONENTS.register(bus); NeoForge.EVENT_BUS.register(WorldService.class); NeoForge.EVENT_BUS.register(HornacisEncounter.class); NeoForge.EVENT_BUS.register(MagicianEncounters.class); NeoForge.EVENT_BUS.register(WorldExpeditions.class); }
}
