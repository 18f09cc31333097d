/*
 * Registers the mod's world content under the lotm namespace: seven harvestable source kinds, two
 * immovable, unbreakable marker blocks, a propagule item, a string data component and one block
 * entity type shared by every source block. The Source enum drives a static initializer that
 * registers one ResourceBlock and one block item per constant and fills SOURCES. The block
 * entity's set of valid blocks is later built from that map. Nothing here is usable until register
 * has attached the deferred registers and the registry events have fired.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.revamp.FortuneFaultBlock;
import br.com.dalnoren.revamp.TidalAirBlock;

import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Blocos, itens, componentes e block entities do conteúdo de mundo. */
public final class WorldContent {
    /**
     * Each constant pairs a block id with the ingredient item id it yields. renewal comes from
     * WorldRules.sourceRenewal with a kind and a number, plant marks the five plant sources, and
     * harvestTicks is 60 for the two mineral nodes and 20 for the plants.
     */
    public enum Source {
        STAR("stellar_crystal_node", "reagent_cristal_estelar", WorldRules.sourceRenewal("mineral",9), false,60),
        VANILLA("night_vanilla_plant", "reagent_suco_de_baunilha_noturna", WorldRules.sourceRenewal("plant",9), true,20),
        MINT("golden_mint_plant", "reagent_hortela_dourada", WorldRules.sourceRenewal("plant",9), true,20),
        ROSE("human_face_rose", "reagent_rosa_de_rosto_humano", WorldRules.sourceRenewal("plant",8), true,20),
        TORN_APPLE("torn_apple_shrub", "reagent_suco_de_maca_rasgada", WorldRules.sourceRenewal("plant",8), true,20),
        SUNFLOWER("black_rim_sunflower", "reagent_po_de_girassol_de_borda_preta", WorldRules.sourceRenewal("plant",8), true,20),
        DROP_GEM("drop_gem_node", "reagent_po_de_gema_em_gotas", WorldRules.sourceRenewal("mineral",7), false,60);
        public final String blockId, ingredient; public final int renewal, harvestTicks; public final boolean plant;
        Source(String block,String item,int cycle,boolean p,int ticks){blockId=block;ingredient=item;renewal=cycle;plant=p;harvestTicks=ticks;}
        /**
         * Scans all seven constants for an exact ingredient id match and returns null when none
         * matches, so callers must handle null.
         */
        public static Source forIngredient(String id){for(Source s:values())if(s.ingredient.equals(id))return s;return null;}
    }
    private static final DeferredRegister.Blocks BLOCKS=DeferredRegister.createBlocks("lotm");
    private static final DeferredRegister.Items ITEMS=DeferredRegister.createItems("lotm");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES=DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE,"lotm");
    private static final DeferredRegister.DataComponents COMPONENTS=DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE,"lotm");
    /**
     * String component saved with the item through Codec.STRING and sent to clients as UTF-8.
     */
    public static final DeferredHolder<DataComponentType<?>,DataComponentType<String>> SOURCE_VARIANT=COMPONENTS.registerComponentType("source_variant",b->b.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));
    /**
     * Strength -1 makes the block unbreakable by mining, and 3,600,000 blast resistance shrugs off
     * explosions. With no collision, occlusion or loot table, and IMMOVEABLE so pistons cannot
     * push it. TIDAL_AIR below uses identical properties.
     */
    public static final DeferredBlock<FortuneFaultBlock> FORTUNE_FAULT=BLOCKS.registerBlock("fortune_fault",FortuneFaultBlock::new,p->p.strength(-1f,3_600_000f).noLootTable().noCollision().noOcclusion().pushReaction(PushReaction.IMMOVEABLE));
    public static final DeferredBlock<TidalAirBlock> TIDAL_AIR=BLOCKS.registerBlock("tidal_air",TidalAirBlock::new,p->p.strength(-1f,3_600_000f).noLootTable().noCollision().noOcclusion().pushReaction(PushReaction.IMMOVEABLE));
    /**
     * Static initializers run in text order, so this map exists before the static block after it
     * fills it. Each source block gets strength 2.0, no loot table and IMMOVEABLE, plus a block
     * item. The propagule item stacks to 16.
     */
    public static final Map<Source,DeferredBlock<ResourceBlock>> SOURCES=new EnumMap<>(Source.class); public static final DeferredItem<PropaguleItem> PROPAGULE;
    static{for(Source s:Source.values()){DeferredBlock<ResourceBlock>b=BLOCKS.registerBlock(s.blockId,p->new ResourceBlock(s,p),p->p.strength(2.0f).noLootTable().noOcclusion().pushReaction(PushReaction.IMMOVEABLE));SOURCES.put(s,b);ITEMS.registerSimpleBlockItem(b);}PROPAGULE=ITEMS.registerItem("ingredient_propagule",PropaguleItem::new,p->p.stacksTo(16));}
    /**
     * The supplier reads SOURCES only when the block entity registry fires, which is after blocks
     * are registered, so every DeferredHolder.get there resolves. The set covers all seven source
     * blocks.
     */
    public static final DeferredHolder<BlockEntityType<?>,BlockEntityType<ResourceEntity>> RESOURCE_ENTITY=ENTITIES.register("resource_source",()->new BlockEntityType<>(ResourceEntity::new,new HashSet<>(SOURCES.values().stream().map(DeferredHolder::get).toList())));
    /**
     * Attaches the four deferred registers to the given mod bus, then registers the static event
     * handlers of four world classes on the NeoForge game bus.
     */
    public static void register(IEventBus bus){BLOCKS.register(bus);ITEMS.register(bus);ENTITIES.register(bus);COMPONENTS.register(bus);NeoForge.EVENT_BUS.register(WorldService.class);NeoForge.EVENT_BUS.register(HornacisEncounter.class);NeoForge.EVENT_BUS.register(MagicianEncounters.class);NeoForge.EVENT_BUS.register(WorldExpeditions.class);}
}
