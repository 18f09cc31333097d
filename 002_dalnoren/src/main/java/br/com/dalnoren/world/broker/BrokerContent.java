/*
 * Declares deferred registers in the "lotm" namespace for two coin items, the commission broker
 * entity type and two coin conversion recipe serializers. register must be called with the mod
 * event bus so these holders resolve. It also hooks attribute creation, which supplies the
 * broker's attributes. Both coins stack to 64 and differ only in the boolean passed to Coin.
 */
package br.com.dalnoren.world.broker;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the broker entity, its coins and the coin conversion recipes. */
public final class BrokerContent {
    private static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("lotm");
    private static final DeferredRegister<EntityType<?>> TYPES =
        DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
    private static final DeferredRegister<RecipeSerializer<?>> RECIPES =
        DeferredRegister.create(Registries.RECIPE_SERIALIZER, "lotm");

    /**
     * PENNY passes false and SOLI passes true; Coin uses that flag to pick its tooltip text.
     */
    public static final DeferredItem<Item> PENNY = ITEMS.registerItem("penny",
        props -> new BrokerCurrency.Coin(props, false),
        props -> props.stacksTo(64));
    public static final DeferredItem<Item> SOLI = ITEMS.registerItem("soli",
        props -> new BrokerCurrency.Coin(props, true),
        props -> props.stacksTo(64));
    /**
     * A 0.6 by 1.8 block hitbox, a client tracking range of 10 chunks, position updates every 2
     * ticks and no loot table. The ResourceKey path matches the registered name
     * "commission_broker".
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BrokerEntity>> TYPE =
        TYPES.register("commission_broker",
            () -> EntityType.Builder.of(BrokerEntity::new, MobCategory.CREATURE)
                .sized(0.6F, 1.8F).clientTrackingRange(10).updateInterval(2).noLootTable()
                .build(ResourceKey.create(Registries.ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath("lotm", "commission_broker"))));
    /**
     * The serializers carry no data. MapCodec.unit and StreamCodec.unit always yield the shared
     * CoinConversionRecipe constant, so neither the recipe file nor the network payload holds
     * fields.
     */
    public static final DeferredHolder<RecipeSerializer<?>,
        RecipeSerializer<CoinConversionRecipe>> COMPRESS =
        RECIPES.register("penny_to_soli",
            () -> new RecipeSerializer<>(MapCodec.unit(CoinConversionRecipe.COMPRESS),
                StreamCodec.unit(CoinConversionRecipe.COMPRESS)));
    public static final DeferredHolder<RecipeSerializer<?>,
        RecipeSerializer<CoinConversionRecipe>> EXPAND =
        RECIPES.register("soli_to_penny",
            () -> new RecipeSerializer<>(MapCodec.unit(CoinConversionRecipe.EXPAND),
                StreamCodec.unit(CoinConversionRecipe.EXPAND)));

    /**
     * All three registers and the attribute listener attach to the same bus; without this call,
     * the holders above never receive values.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        TYPES.register(bus);
        RECIPES.register(bus);
        bus.addListener(BrokerContent::attributes);
    }

    /**
     * Starts from the villager attribute set and overrides max health to 40 and movement speed to
     * 0.25. TYPE.get() is valid here because registration has already run when this event fires.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(TYPE.get(), Villager.createAttributes()
            .add(Attributes.MAX_HEALTH, 40D)
            .add(Attributes.MOVEMENT_SPEED, .25D).build());
    }

    private BrokerContent() {}
}
