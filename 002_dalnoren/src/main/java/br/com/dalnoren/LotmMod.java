/*
 * Serves as the mod's entry point. Its static fields declare, through deferred registers, the
 * items, blocks, block entities, menu, creative tabs, data components and per-player attachments
 * that other code reaches through these holders. Java runs these static fields in text order, so
 * the catalog-driven item loops and the tab map are built before the constructor runs. The
 * constructor then attaches the registers and the content and event-handler classes to either the
 * mod bus or the game bus. Nothing behind a holder can be read with get() until the registry
 * events that follow construction have fired.
 */
package br.com.dalnoren;

import br.com.dalnoren.altar.PotionAltarBlock;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.altar.PotionAltarMenu;
import br.com.dalnoren.artifact.ArtifactCombat;
import br.com.dalnoren.artifact.ArtifactWorkshop;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ExplorationNotes;
import br.com.dalnoren.item.BeyonderPotionItem;
import br.com.dalnoren.item.CreativeContent;
import br.com.dalnoren.item.FormulaBookItem;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.GameplayRules;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.CombatOpportunities;
import br.com.dalnoren.powers.ExpandedMechanics;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.GrazingPowers;
import br.com.dalnoren.powers.SequenceNineContent;
import br.com.dalnoren.powers.SignaturePowers;
import br.com.dalnoren.powers.WerewolfPowers;
import br.com.dalnoren.presentation.AtmosphereSounds;
import br.com.dalnoren.presentation.CorruptionSounds;
import br.com.dalnoren.presentation.IngredientDescriptions;
import br.com.dalnoren.presentation.LotmSounds;
import br.com.dalnoren.presentation.MadnessSounds;
import br.com.dalnoren.quest.MagicianTrialState;
import br.com.dalnoren.quest.MissionCase;
import br.com.dalnoren.quest.MissionMarkerBlock;
import br.com.dalnoren.quest.MissionMarkerEntity;
import br.com.dalnoren.quest.RitualMigrationState;
import br.com.dalnoren.quest.TrialBlock;
import br.com.dalnoren.quest.TrialState;
import br.com.dalnoren.revamp.ApothecaryArts;
import br.com.dalnoren.revamp.ApothecaryMedicine;
import br.com.dalnoren.revamp.BehaviorPowers;
import br.com.dalnoren.revamp.BiologicalLab;
import br.com.dalnoren.revamp.BizarroMarionettes;
import br.com.dalnoren.revamp.BlackKnightArts;
import br.com.dalnoren.revamp.BodyRefuge;
import br.com.dalnoren.revamp.CataclysmArts;
import br.com.dalnoren.revamp.CoastalNavigation;
import br.com.dalnoren.revamp.CorpseServants;
import br.com.dalnoren.revamp.CovertArts;
import br.com.dalnoren.revamp.DawnArts;
import br.com.dalnoren.revamp.DawnGuardian;
import br.com.dalnoren.revamp.DeckArts;
import br.com.dalnoren.revamp.DistortionBarrier;
import br.com.dalnoren.revamp.DoorArcana;
import br.com.dalnoren.revamp.DoorPassages;
import br.com.dalnoren.revamp.DreamRealm;
import br.com.dalnoren.revamp.EmperorArts;
import br.com.dalnoren.revamp.ErrorArts;
import br.com.dalnoren.revamp.ErrorSeizure;
import br.com.dalnoren.revamp.FieldArts;
import br.com.dalnoren.revamp.FleshArts;
import br.com.dalnoren.revamp.FoolStage;
import br.com.dalnoren.revamp.FortuneActs;
import br.com.dalnoren.revamp.FortuneInsight;
import br.com.dalnoren.revamp.FuneralArts;
import br.com.dalnoren.revamp.Gatekeepers;
import br.com.dalnoren.revamp.HermitArts;
import br.com.dalnoren.revamp.HuntNocturne;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.revamp.InfectedNetwork;
import br.com.dalnoren.revamp.InscribedArts;
import br.com.dalnoren.revamp.InteractionMenus;
import br.com.dalnoren.revamp.InvestigationArts;
import br.com.dalnoren.revamp.IronBloodedFragment;
import br.com.dalnoren.revamp.IronBloodedKnight;
import br.com.dalnoren.revamp.IronBloodedProjectile;
import br.com.dalnoren.revamp.IronBloodedSync;
import br.com.dalnoren.revamp.JusticeArts;
import br.com.dalnoren.revamp.LaboratoryArts;
import br.com.dalnoren.revamp.LaboratoryMedicine;
import br.com.dalnoren.revamp.LaboratoryRecipe;
import br.com.dalnoren.revamp.LearnedImitation;
import br.com.dalnoren.revamp.LiturgyPowers;
import br.com.dalnoren.revamp.LunarArts;
import br.com.dalnoren.revamp.MagicianArts;
import br.com.dalnoren.revamp.ManipulatorArts;
import br.com.dalnoren.revamp.MartialPowers;
import br.com.dalnoren.revamp.MentalPowers;
import br.com.dalnoren.revamp.MinorTricks;
import br.com.dalnoren.revamp.MoonBond;
import br.com.dalnoren.revamp.MovementPowers;
import br.com.dalnoren.revamp.Necromancy;
import br.com.dalnoren.revamp.NightmareArts;
import br.com.dalnoren.revamp.NightwatcherArts;
import br.com.dalnoren.revamp.NotarialRuntime;
import br.com.dalnoren.revamp.PaperCraft;
import br.com.dalnoren.revamp.PerceptionPowers;
import br.com.dalnoren.revamp.PersistentBodies;
import br.com.dalnoren.revamp.ProphetArts;
import br.com.dalnoren.revamp.PyreActor;
import br.com.dalnoren.revamp.Pyromancy;
import br.com.dalnoren.revamp.RevampBodies;
import br.com.dalnoren.revamp.RevampLaw;
import br.com.dalnoren.revamp.RevampTransfers;
import br.com.dalnoren.revamp.SanguineArts;
import br.com.dalnoren.revamp.ScholarResearch;
import br.com.dalnoren.revamp.SeaArts;
import br.com.dalnoren.revamp.SeaTempest;
import br.com.dalnoren.revamp.SecretsSorcerer;
import br.com.dalnoren.revamp.ShadowArts;
import br.com.dalnoren.revamp.ShepherdArts;
import br.com.dalnoren.revamp.ShepherdNetwork;
import br.com.dalnoren.revamp.SilkenArts;
import br.com.dalnoren.revamp.SolarArts;
import br.com.dalnoren.revamp.SolarDocuments;
import br.com.dalnoren.revamp.SoulHosting;
import br.com.dalnoren.revamp.StageImage;
import br.com.dalnoren.revamp.StarlightBlock;
import br.com.dalnoren.revamp.StellarArts;
import br.com.dalnoren.revamp.SunDemigod;
import br.com.dalnoren.revamp.SurfacePortals;
import br.com.dalnoren.revamp.SurfaceThreads;
import br.com.dalnoren.revamp.TidalArts;
import br.com.dalnoren.revamp.TravellerDoors;
import br.com.dalnoren.revamp.UndyingArts;
import br.com.dalnoren.revamp.WarpathContent;
import br.com.dalnoren.revamp.WarpathTactics;
import br.com.dalnoren.revamp.WhisperArts;
import br.com.dalnoren.revamp.WitchArts;
import br.com.dalnoren.server.AdminControls;
import br.com.dalnoren.server.ClownAbilities;
import br.com.dalnoren.server.ClownTrials;
import br.com.dalnoren.server.DemigodProgressionServer;
import br.com.dalnoren.server.ExplorationJournal;
import br.com.dalnoren.server.FoolAbilities;
import br.com.dalnoren.server.FoolMissions;
import br.com.dalnoren.server.LivingDigestion;
import br.com.dalnoren.server.MagicianAbilities;
import br.com.dalnoren.server.MagicianTrials;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.server.RitualCeremony;
import br.com.dalnoren.server.RitualChoices;
import br.com.dalnoren.server.SmokeChecks;
import br.com.dalnoren.server.SunProgression;
import br.com.dalnoren.server.sun.SunContent;
import br.com.dalnoren.server.sun.SunPowers;
import br.com.dalnoren.tutorial.TutorialBookItem;
import br.com.dalnoren.tutorial.TutorialBookService;
import br.com.dalnoren.world.ChunkedJsonCodec;
import br.com.dalnoren.world.CreatureResponses;
import br.com.dalnoren.world.CrimsonMoon;
import br.com.dalnoren.world.FormulaAcquisition;
import br.com.dalnoren.world.ImportedBranchStructures;
import br.com.dalnoren.world.MobContent;
import br.com.dalnoren.world.MobSpawnEggs;
import br.com.dalnoren.world.SkillParticles;
import br.com.dalnoren.world.SourceHarvest;
import br.com.dalnoren.world.WorldContent;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.bestiary.BestiaryContent;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonders;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.broker.BrokerNetwork;
import br.com.dalnoren.world.broker.BrokerQuests;
import br.com.dalnoren.world.broker.BrokerService;
import br.com.dalnoren.world.broker.MerchantEconomy;
import br.com.dalnoren.world.enemy.EnemyContent;
import br.com.dalnoren.world.expansion.CityQuarter;
import br.com.dalnoren.world.expansion.CivicServices;
import br.com.dalnoren.world.expansion.ExpansionContent;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;
import br.com.dalnoren.world.expansion.LandmarkServices;
import br.com.dalnoren.world.expansion.SettlementLife;
import br.com.dalnoren.world.mythic.MythicContent;
import br.com.dalnoren.world.structures.BeyonderVillageLife;
import br.com.dalnoren.world.structures.ExpansionStructures;
import br.com.dalnoren.world.structures.ImportedPlantDecor;
import br.com.dalnoren.world.structures.NativeSettlements;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * NeoForge finds the mod class by this annotation and builds it once, passing the mod event bus to
 * the constructor. The value is the mod id that NeoForge uses to match this class to the mod's
 * metadata.
 */
@Mod(LotmMod.ID)
public final class LotmMod {
    /**
     * Namespace for every registry name in this class. Ids stored in CONTENT are bare paths under
     * it, not prefixed with it.
     */
    public static final String ID = "lotm";

    /**
     * A register only collects suppliers; each object is built when the register, attached to the
     * mod bus in the constructor, receives its registry event. A holder's get() before that fails,
     * so cross-references between holders, like the blocks named by the block-entity types, are
     * kept inside the supplier lambdas.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ID);
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, ID);
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, ID);
    public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, ID);
    /**
     * Per-player state is stored as a JSON string. The default supplier serializes a freshly built
     * state object, and ChunkedJsonCodec.STORAGE saves the string under a field named state.
     * copyOnDeath carries the value to the respawned player, so progress survives death. The
     * attachments below follow the same pattern, each with its own default document.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> CHARACTER = ATTACHMENTS.register("character",
            () -> AttachmentType.builder(() -> CharacterState.newState().toJson()).serialize(ChunkedJsonCodec.STORAGE.fieldOf("state")).copyOnDeath().build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> OCCULT = ATTACHMENTS.register("occult",
            () -> AttachmentType.builder(() -> new OccultState().write()).serialize(ChunkedJsonCodec.STORAGE.fieldOf("state")).copyOnDeath().build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> MISSIONS = ATTACHMENTS.register("missions",
            () -> AttachmentType.builder(() -> new MissionCase().toJson()).serialize(ChunkedJsonCodec.STORAGE.fieldOf("state")).copyOnDeath().build());
    /**
     * Bestiary data starts from a literal empty JSON object instead of a serialized state class,
     * as do the ritual choices further down.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> BESTIARY = ATTACHMENTS.register("bestiary",
            () -> AttachmentType.builder(() -> "{}").serialize(ChunkedJsonCodec.STORAGE.fieldOf("state")).copyOnDeath().build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> NOTES = ATTACHMENTS.register("exploration_notes",
            () -> AttachmentType.builder(() -> ExplorationNotes.empty().write()).serialize(ChunkedJsonCodec.STORAGE.fieldOf("state")).copyOnDeath().build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> TRIALS = ATTACHMENTS.register("trials",
            () -> AttachmentType.builder(() -> new TrialState().toJson()).serialize(ChunkedJsonCodec.STORAGE.fieldOf("state")).copyOnDeath().build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> MAGICIAN_TRIALS = ATTACHMENTS.register("magician_trials",
            () -> AttachmentType.builder(() -> new MagicianTrialState().toJson()).serialize(ChunkedJsonCodec.STORAGE.fieldOf("state")).copyOnDeath().build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> RITUAL_MIGRATION = ATTACHMENTS.register("ritual_migration",
            () -> AttachmentType.builder(() -> new RitualMigrationState().toJson()).serialize(ChunkedJsonCodec.STORAGE.fieldOf("state")).copyOnDeath().build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> RITUAL_CHOICES = ATTACHMENTS.register("ritual_choices",
            () -> AttachmentType.builder(() -> "{}").serialize(ChunkedJsonCodec.STORAGE.fieldOf("state")).copyOnDeath().build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> PROGRESSION_CHECKPOINT = ATTACHMENTS.register("progression_checkpoint",
            () -> AttachmentType.builder(() -> "").serialize(ChunkedJsonCodec.STORAGE.fieldOf("state")).copyOnDeath().build());

    /**
     * persistent() saves the value with the item stack, and networkSynchronized() sends it to
     * clients, so both sides see the same identity. Strings travel as UTF-8, and the unguided flag
     * as a boolean.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> POTION_IDENTITY =
            COMPONENTS.registerComponentType("potion_identity", b -> b.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> POTION_UNGUIDED =
            COMPONENTS.registerComponentType("potion_unguided", b -> b.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> QUEST_IDENTITY =
            COMPONENTS.registerComponentType("quest_identity", b -> b.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));
    /**
     * None of the three quest items is added to CONTENT, so item() and itemName() cannot resolve
     * them by id.
     */
    public static final DeferredItem<Item> QUEST_CLUE = ITEMS.registerSimpleItem("quest_clue", p -> p.stacksTo(1));
    public static final DeferredItem<Item> QUEST_SAMPLE = ITEMS.registerSimpleItem("quest_sample", p -> p.stacksTo(1));
    public static final DeferredItem<Item> QUEST_PROOF = ITEMS.registerSimpleItem("quest_proof", p -> p.stacksTo(1));
    /**
     * The mission marker can be broken with modest effort, but noLootTable means breaking it drops
     * nothing.
     */
    public static final DeferredBlock<MissionMarkerBlock> MISSION_MARKER = BLOCKS.registerBlock("mission_marker", MissionMarkerBlock::new,
            p -> p.strength(2).noLootTable());
    /**
     * Hardness -1 makes these blocks unbreakable, and the 3,600,000 explosion resistance matches
     * bedrock. With no loot table and an IMMOVEABLE push reaction, pistons cannot shift them, so
     * trial layouts keep their shape. All four share TrialBlock and differ only by registry name.
     */
    public static final DeferredBlock<TrialBlock> TRIAL_STAGE = BLOCKS.registerBlock("trial_stage", TrialBlock::new,
            p -> p.strength(-1, 3_600_000).noLootTable().pushReaction(PushReaction.IMMOVEABLE));
    public static final DeferredBlock<TrialBlock> TRIAL_BEAM = BLOCKS.registerBlock("trial_beam", TrialBlock::new,
            p -> p.strength(-1, 3_600_000).noLootTable().pushReaction(PushReaction.IMMOVEABLE));
    public static final DeferredBlock<TrialBlock> TRIAL_GOAL = BLOCKS.registerBlock("trial_goal", TrialBlock::new,
            p -> p.strength(-1, 3_600_000).noLootTable().pushReaction(PushReaction.IMMOVEABLE));
    public static final DeferredBlock<TrialBlock> TRIAL_STEP = BLOCKS.registerBlock("trial_step", TrialBlock::new,
            p -> p.strength(-1, 3_600_000).noLootTable().pushReaction(PushReaction.IMMOVEABLE));
    /**
     * MISSION_MARKER.get() runs inside the supplier, at block-entity registration, once the block
     * registry is filled. Only blocks listed in the set may host this entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MissionMarkerEntity>> MISSION_MARKER_ENTITY =
            ENTITIES.register("mission_marker", () -> new BlockEntityType<>(MissionMarkerEntity::new, java.util.Set.of(MISSION_MARKER.get())));
    /**
     * requiresCorrectToolForDrops makes the altar drop itself only when it is mined with a
     * suitable tool; otherwise it breaks with no drop.
     */
    public static final DeferredBlock<PotionAltarBlock> ALTAR = BLOCKS.registerBlock("potion_altar", PotionAltarBlock::new,
            p -> p.strength(3.5f).requiresCorrectToolForDrops());
    /**
     * The starlight block uses default properties and has no block item in this class. Its Lease
     * block entity is bound to it on the next line.
     */
    public static final DeferredBlock<StarlightBlock> STARLIGHT = BLOCKS.registerBlock("temporary_starlight", StarlightBlock::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StarlightBlock.Lease>> STARLIGHT_ENTITY =
            ENTITIES.register("temporary_starlight", () -> new BlockEntityType<>(StarlightBlock.Lease::new, java.util.Set.of(STARLIGHT.get())));
    /**
     * Of the blocks in this class, only the altar gets a block item, so it is the only one of them
     * a player can hold and place as an item.
     */
    public static final DeferredItem<BlockItem> ALTAR_ITEM = ITEMS.registerSimpleBlockItem(ALTAR);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PotionAltarEntity>> ALTAR_ENTITY =
            ENTITIES.register("potion_altar", () -> new BlockEntityType<>(PotionAltarEntity::new, java.util.Set.of(ALTAR.get())));
    /**
     * IMenuTypeExtension.create lets the client factory read extra data sent when the menu opens.
     * This factory ignores that buffer and builds the menu from the window id and inventory alone.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<PotionAltarMenu>> ALTAR_MENU = MENUS.register("potion_altar",
            () -> IMenuTypeExtension.create((id, inventory, data) -> new PotionAltarMenu(id, inventory)));
    /**
     * The field guide is a single-stack TutorialBookItem and is not in CONTENT.
     */
    public static final DeferredItem<Item> GUIDE = ITEMS.registerItem("field_guide", TutorialBookItem::new, p -> p.stacksTo(1));
    public static final DeferredItem<Item> CHALK = ITEMS.registerSimpleItem("ritual_chalk");
    /**
     * The integer passed to ApothecaryMedicine selects the variant: 0 for the poultice, 1 for the
     * common antidote and 2 for the irritant. All three stack to 16.
     */
    public static final DeferredItem<ApothecaryMedicine> POULTICE = ITEMS.registerItem("field_medicine_poultice",
            p -> new ApothecaryMedicine(p, 0), p -> p.stacksTo(16));
    public static final DeferredItem<ApothecaryMedicine> COMMON_ANTIDOTE = ITEMS.registerItem("field_medicine_common_antidote",
            p -> new ApothecaryMedicine(p, 1), p -> p.stacksTo(16));
    public static final DeferredItem<ApothecaryMedicine> IRRITANT = ITEMS.registerItem("field_medicine_irritant",
            p -> new ApothecaryMedicine(p, 2), p -> p.stacksTo(16));
    /**
     * Keyed by the bare recipe name, not the registry id. LinkedHashMap keeps the order of
     * LaboratoryRecipe.NAMES.
     */
    public static final java.util.Map<String, DeferredItem<LaboratoryMedicine>> LABORATORY_DOSES = new java.util.LinkedHashMap<>();
    static {
        for (int i = 0; i < LaboratoryRecipe.NAMES.size(); i++) {
            // The index is copied because a lambda may only capture effectively final locals, and
            // i changes on each pass. The copy becomes the formula number, so a name n at index 2
            // registers the item laboratory_n, built with formula 2.
            final int formula = i;
            String name = LaboratoryRecipe.NAMES.get(i);
            LABORATORY_DOSES.put(name, ITEMS.registerItem("laboratory_" + name,
                    p -> new LaboratoryMedicine(p, formula), p -> p.stacksTo(16)));
        }
    }
    /**
     * Lookup table behind item(). It maps each catalog id to its holder and is filled in the
     * static block below, in catalog order.
     */
    public static final Map<String, DeferredItem<? extends Item>> CONTENT = new LinkedHashMap<>();

    static {
        // Each ingredient becomes a plain item whose stack limit comes from its catalog entry. Its
        // id is both the map key and the registry path, so it must be a valid path with no
        // namespace.
        for (Catalog.Ingredient ingredient : Catalog.INSTANCE.ingredients()) {
            CONTENT.put(ingredient.id(), ITEMS.registerSimpleItem(ingredient.id(), p -> p.stacksTo(ingredient.stackSize())));
        }
        // Each recipe adds two entries, a formula book and its output potion. Both are bound to
        // the recipe's sequence id and both stack to one.
        for (Catalog.Recipe recipe : Catalog.INSTANCE.recipes()) {
            CONTENT.put(recipe.bookItemId(), ITEMS.registerItem(recipe.bookItemId(),
                    p -> new FormulaBookItem(p, recipe.sequenceId()), p -> p.stacksTo(1)));
            CONTENT.put(recipe.outputItemId(), ITEMS.registerItem(recipe.outputItemId(),
                    p -> new BeyonderPotionItem(p, recipe.sequenceId()), p -> p.stacksTo(1)));
        }
    }

    /**
     * This field is initialized after every item field and static block above, because of text
     * order. registerTabs adds its tabs to TABS and returns their holders keyed by category.
     */
    public static final Map<CreativeContent.Category, DeferredHolder<CreativeModeTab, CreativeModeTab>> CREATIVE_TABS =
            CreativeContent.registerTabs(TABS);
    /**
     * Shortcut to the utilities tab for code that wants one default tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = CREATIVE_TABS.get(CreativeContent.Category.UTILITIES);

    /**
     * bus is the mod event bus, which carries loading and registry events. NeoForge.EVENT_BUS is
     * the game bus. register(Class) on a bus subscribes the class's static annotated handlers.
     * addListener(X::register) subscribes a single method, and the event it receives is chosen by
     * that method's parameter type.
     */
    public LotmMod(IEventBus bus) {
        GameplayRules.register(bus);
        TravellerDoors.register(bus);
        DoorPassages.register();
        NotarialRuntime.register();
        PerceptionPowers.register();
        MartialPowers.register();
        HuntNocturne.register();
        LiturgyPowers.register();
        DistortionBarrier.register();
        StageImage.register(bus);
        PyreActor.register(bus);
        WarpathContent.register(bus);
        LunarArts.register();
        LaboratoryArts.register();
        SanguineArts.register();
        ApothecaryArts.register();
        MoonBond.register();
        ShepherdArts.register();
        BodyRefuge.register();
        WhisperArts.register();
        FleshArts.register();
        ShadowArts.register();
        ErrorSeizure.register();
        SoulHosting.register();
        NightmareArts.register();
        Gatekeepers.register();
        Necromancy.register();
        FuneralArts.register();
        WitchArts.register();
        SilkenArts.register();
        DeckArts.register();
        CoastalNavigation.register();
        CovertArts.register();
        SeaArts.register();
        SeaTempest.register();
        DawnArts.register();
        DawnGuardian.register();
        Pyromancy.register();
        WarpathTactics.register();
        SolarArts.register();
        InvestigationArts.register();
        PaperCraft.register();
        FoolStage.register();
        ScholarResearch.register();
        StellarArts.register();
        MagicianArts.register();
        DoorArcana.register();
        HermitArts.register();
        BehaviorPowers.register();
        ErrorArts.register();
        MentalPowers.register();
        InscribedArts.register();
        UndyingArts.register(bus);
        CataclysmArts.register(bus);
        BlackKnightArts.register(bus);
        ManipulatorArts.register(bus);
        NightwatcherArts.register(bus);
        ProphetArts.register(bus);
        SecretsSorcerer.register(bus);
        IronBloodedProjectile.register(bus);
        IronBloodedFragment.register(bus);
        // IronBloodedSync::register is subscribed as a mod-bus listener, not called now, so it
        // runs only when its event fires during loading.
        bus.addListener(IronBloodedSync::register);
        IronBloodedKnight.register();
        BizarroMarionettes.register();
        FieldArts.register();
        EmperorArts.register();
        JusticeArts.register();
        FortuneInsight.register();
        PersistentBodies.register();
        SunDemigod.register();
        // Passing a Class registers only its static @SubscribeEvent methods; no instance is
        // created.
        NeoForge.EVENT_BUS.register(MovementPowers.class);
        NeoForge.EVENT_BUS.register(MinorTricks.class);
        LotmSounds.register(bus);
        MadnessSounds.register(bus);
        CorruptionSounds.register(bus);
        AtmosphereSounds.register(bus);
        // Each deferred register hooks the registry events on the mod bus here. If one were left
        // out, every holder declared on it above would stay unbound, and any get() on them would
        // fail.
        ITEMS.register(bus);
        BLOCKS.register(bus);
        ENTITIES.register(bus);
        MENUS.register(bus);
        TABS.register(bus);
        ATTACHMENTS.register(bus);
        COMPONENTS.register(bus);
        // This listener and the three mod-bus listeners below run later, when their events fire
        // during loading, not at this point in the constructor.
        bus.addListener(LotmNetwork::register);
        DreamRealm.register(bus);
        InfectedControl.register();
        bus.addListener(InteractionMenus::register);
        bus.addListener(InfectedNetwork::register);
        bus.addListener(ShepherdNetwork::register);
        // This tooltip hook is a single method on the game bus, not a whole class subscription.
        NeoForge.EVENT_BUS.addListener(IngredientDescriptions::tooltip);
        NeoForge.EVENT_BUS.register(PlayerService.class);
        NeoForge.EVENT_BUS.register(AdminControls.class);
        NeoForge.EVENT_BUS.register(ExplorationJournal.class);
        NeoForge.EVENT_BUS.register(RitualChoices.class);
        NeoForge.EVENT_BUS.register(SourceHarvest.class);
        NeoForge.EVENT_BUS.register(CreatureResponses.class);
        NeoForge.EVENT_BUS.register(FormulaAcquisition.class);
        NativeSettlements.register(bus);
        NeoForge.EVENT_BUS.register(BeyonderVillageLife.class);
        NeoForge.EVENT_BUS.register(SettlementLife.class);
        OccultContent.register(bus);
        // ArtifactWorkshop is wired twice: once with the mod bus for its own setup, and once on
        // the game bus for its static handlers.
        ArtifactWorkshop.register(bus);
        NeoForge.EVENT_BUS.register(ArtifactWorkshop.class);
        NeoForge.EVENT_BUS.register(ArtifactCombat.class);
        NeoForge.EVENT_BUS.register(LivingDigestion.class);
        NeoForge.EVENT_BUS.register(DemigodProgressionServer.class);
        NeoForge.EVENT_BUS.register(SunProgression.class);
        NeoForge.EVENT_BUS.register(CrimsonMoon.class);
        NeoForge.EVENT_BUS.register(OccultService.class);
        NeoForge.EVENT_BUS.register(SmokeChecks.class);
        NeoForge.EVENT_BUS.register(TutorialBookService.class);
        WorldContent.register(bus);
        ImportedPlantDecor.register(bus);
        SkillParticles.register(bus);
        MobContent.register(bus);
        EnemyContent.register(bus);
        BestiaryContent.register(bus);
        MythicContent.register(bus);
        MobSpawnEggs.register(bus);
        ExpansionContent.register(bus);
        ExpansionCreatureContent.register(bus);
        WildBeyonderContent.register(bus);
        NeoForge.EVENT_BUS.register(WildBeyonders.class);
        NeoForge.EVENT_BUS.register(BeyonderActors.class);
        BrokerContent.register(bus);
        bus.addListener(BrokerNetwork::register);
        NeoForge.EVENT_BUS.register(BrokerService.class);
        NeoForge.EVENT_BUS.register(MerchantEconomy.class);
        NeoForge.EVENT_BUS.register(BrokerQuests.class);
        SequenceNineContent.register(bus);
        ExpansionStructures.register();
        NeoForge.EVENT_BUS.register(LandmarkServices.class);
        NeoForge.EVENT_BUS.register(CityQuarter.class);
        NeoForge.EVENT_BUS.register(CivicServices.class);
        SunPowers.register();
        SunContent.register(bus);
        NeoForge.EVENT_BUS.register(ExpansionPowers.class);
        NeoForge.EVENT_BUS.register(ExpandedMechanics.class);
        NeoForge.EVENT_BUS.register(GrazingPowers.class);
        NeoForge.EVENT_BUS.register(CombatOpportunities.class);
        NeoForge.EVENT_BUS.register(SignaturePowers.class);
        NeoForge.EVENT_BUS.register(WerewolfPowers.class);
        NeoForge.EVENT_BUS.register(PowerForms.class);
        NeoForge.EVENT_BUS.register(RevampBodies.class);
        NeoForge.EVENT_BUS.register(RevampLaw.class);
        SolarDocuments.register();
        SurfaceThreads.register();
        TidalArts.register();
        CorpseServants.register();
        FortuneActs.register();
        LearnedImitation.register();
        BiologicalLab.register(bus);
        SurfacePortals.register(bus);
        NeoForge.EVENT_BUS.register(RevampTransfers.class);
        NeoForge.EVENT_BUS.register(ImportedBranchStructures.class);
        // A single contact callback fans out to three quest systems in a fixed order. FoolMissions
        // receives the anchor, while the clown and magician trials receive only the player.
        WorldService.setContactHandler((player, anchor) -> {
            FoolMissions.contact(player, anchor);
            ClownTrials.contact(player);
            MagicianTrials.contact(player);
        });
        // Book access is a live check. Each call reads the player's current state and tests
        // whether the ability id fool_9_visao_espiritual is available.
        WorldService.setBookEightAccess(player ->
                PlayerService.state(player).availableAbilityIds().contains("fool_9_visao_espiritual"));
        // Same test for book seven, using the ability id fool_8_equilibrio_e_acrobacia.
        WorldService.setBookSevenAccess(player ->
                PlayerService.state(player).availableAbilityIds().contains("fool_8_equilibrio_e_acrobacia"));
        NeoForge.EVENT_BUS.register(RitualCeremony.class);
        NeoForge.EVENT_BUS.register(FoolAbilities.class);
        NeoForge.EVENT_BUS.register(FoolMissions.class);
        // Each trial or mission class has its bridge installed right after its game-bus handlers
        // are subscribed, and the same pattern repeats for ClownTrials and MagicianTrials.
        FoolMissions.installBridge();
        NeoForge.EVENT_BUS.register(ClownAbilities.class);
        NeoForge.EVENT_BUS.register(ClownTrials.class);
        ClownTrials.installBridge();
        NeoForge.EVENT_BUS.register(MagicianAbilities.class);
        NeoForge.EVENT_BUS.register(MagicianTrials.class);
        MagicianTrials.installBridge();
    }

    /**
     * Resolves an id in one of two ways. Ids starting with "minecraft:" are parsed and looked up
     * in the vanilla item registry, which returns its default air item for unknown keys instead of
     * failing. Any other id is treated as a bare catalog id in CONTENT. For example,
     * "minecraft:stick" gives the vanilla stick, while "lotm:foo" is not stripped of its prefix
     * and so is never found.
     */
    public static Item item(String id) {
        if (id.startsWith("minecraft:")) return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        var item = CONTENT.get(id);
        // Unknown non-vanilla ids fail loudly. An id "x" that is missing from CONTENT throws with
        // the message "Unknown LotM item: x" instead of returning null.
        if (item == null) throw new IllegalArgumentException("Unknown LotM item: " + id);
        return item.get();
    }

    /**
     * Catalog ingredients use the catalog's own name directly. Every other id, such as formula
     * books, potions and vanilla items, goes through item() and the display name of a fresh
     * one-item stack. Unknown ids therefore throw from item().
     */
    public static String itemName(String id) {
        Catalog.Ingredient ingredient = Catalog.INSTANCE.ingredient(id);
        return ingredient == null ? new ItemStack(item(id)).getHoverName().getString() : ingredient.name();
    }
}
