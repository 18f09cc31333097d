/*
 * Runs server-side upkeep for the overworld. It queues newly generated chunks and hands one per
 * tick to expansion generation, and it marks chunks where blocks are placed by players or broken.
 * Once a second it spawns custom creatures by region and drives the Lavos squid's targeting, ink
 * attack and three-step containment. Rewards go through a persistent claim log keyed by strings:
 * claim commits a receipt and deliverPending moves pending receipts into the inventory when the
 * whole portion fits. Tutor villagers share one trade stock stored in WorldState, and the hooks
 * are static fields that the setters replace.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.server.ClownAbilities;
import br.com.dalnoren.server.RitualChoices;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderRelations;
import br.com.dalnoren.world.broker.MerchantEconomy;
import br.com.dalnoren.world.expansion.ExpansionAssets;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionCreatures;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionWorld;
import br.com.dalnoren.world.expansion.LandmarkEcology;
import br.com.dalnoren.world.npc.HumanNpcPresentation;
import br.com.dalnoren.world.structures.MonumentalStructures;
import br.com.dalnoren.world.structures.StructureGrounding;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Server-side handler for natural gathering, branch population, tutor service, and Lavos
 * containment.
 */
public final class WorldService {
    /**
     * Persistent-data flag that marks a tutor; spawnTutor sets it and isTutor reads it, defaulting
     * to false.
     */
    private static final String TUTOR = "lotm_tutor";
    /**
     * Persistent-data flag that marks a Lavos squid; both Lavos spawn paths set it, and drops,
     * interaction and tickLavos key off it.
     */
    private static final String LAVOS = "lotm_lavos";
    /**
     * Per-level FIFO of new overworld chunk positions; chunkLoad appends, and tick removes one per
     * tick. Weak keys let an unloaded level's queue be dropped with it.
     */
    private static final Map<ServerLevel, ArrayDeque<ChunkPos>> NEW_CHUNKS = new WeakHashMap<>();
    /**
     * One claim log per server, created lazily by claims(); weak keys release it with the server
     * instance.
     */
    private static final Map<MinecraftServer, WorldClaims> CLAIMS = new WeakHashMap<>();
    /**
     * UUIDs of Lavos squids that have joined each level; tickLavos walks this set each tick and
     * prunes entries whose entity is gone, dead or in another level.
     */
    private static final Map<ServerLevel, Set<UUID>> LOADED_LAVOS = new WeakHashMap<>();
    /**
     * Game time until which a player cannot serve as the anchor for ecology spawns: 6,000 ticks
     * after a respawn, 200 after login. Entries are overwritten on the next event and not removed
     * here.
     */
    private static final Map<UUID, Long> RESPAWN_GRACE = new HashMap<>();
    /**
     * Biome ids where sources may be placed (placeSource) and branches built (buildBranch);
     * compared against the string from biome().
     */
    private static final Set<String> FORESTS = Set.of("minecraft:dark_forest", "minecraft:flower_forest");
    /**
     * No-op until replaced; the tutor interaction calls it last, with the player and the tutor's
     * branch anchor.
     */
    private static BiConsumer<ServerPlayer, BlockPos> contactHandler = (player, tutor) -> { };
    /**
     * Both book-access predicates start as deny-all, so books 8 and 7 are neither offered by
     * offerBookEight/offerBookSeven nor listed in offers until a setter installs a real rule.
     */
    private static java.util.function.Predicate<ServerPlayer> bookEightAccess = player -> false;
    private static java.util.function.Predicate<ServerPlayer> bookSevenAccess = player -> false;
    /**
     * Starts as allow-all; consulted by mayGenerate, safeEmptySurface and spawnSafe, and passed
     * into branch placement.
     */
    private static BiPredicate<ServerLevel, BlockPos> placementPermission = (level, position) -> true;
    /**
     * Starts as allow-all; mayUse requires both this and the level's own mayInteract.
     */
    private static BiPredicate<Player, BlockPos> usePermission = (player, position) -> true;

    /**
     * requireNonNull rejects null here, so later accept/test calls never meet a null hook; the
     * same holds for every setter below.
     */
    public static void setContactHandler(BiConsumer<ServerPlayer, BlockPos> handler) {
        contactHandler = Objects.requireNonNull(handler);
    }

    public static void setBookEightAccess(java.util.function.Predicate<ServerPlayer> access) {
        bookEightAccess = Objects.requireNonNull(access);
    }

    public static boolean mayObtainBookEight(ServerPlayer player) {
        return bookEightAccess.test(player);
    }

    /**
     * Requires a Fool tutor or contact within 6 blocks, use permission at that NPC's block and
     * book-8 access; any failure sends the explanation and returns false. The claim key joins the
     * book id with the player's UUID, so each player has a single receipt key for this book. The
     * result is true only when the receipt was committed.
     */
    public static boolean offerBookEight(ServerPlayer player) {
        LivingEntity tutor = findNearbyTutor(player, 6);
        if (tutor == null || !mayUse(player, tutor.blockPosition()) || !bookEightAccess.test(player)) {
            player.sendSystemMessage(L10n.component("A fórmula de Palhaço exige contato próximo e a aquisição de Vidente."));
            return false;
        }
        // claim also runs deliverPending, so the book reaches the inventory now if it fits;
        // otherwise it waits as a pending receipt.
        boolean given = claim(player.level(), "book:fool8:" + player.getUUID(), player, "formula_book_fool_8", 1, 0);
        if (given) player.sendSystemMessage(L10n.component("Fórmula de Palhaço: cristal de Hornacis, rosa de rosto humano, suco de maçã rasgada e pó de girassol de borda preta. Reposição do livro: seis esmeraldas na loja. Para avançar, leia a fórmula, conclua a atuação e as conquistas em R → Rituais. O ensaio é opcional."));
        return given;
    }

    public static void setBookSevenAccess(java.util.function.Predicate<ServerPlayer> access) {
        bookSevenAccess = Objects.requireNonNull(access);
    }

    public static boolean mayObtainBookSeven(ServerPlayer player) {
        return bookSevenAccess.test(player);
    }

    /**
     * Same flow as offerBookEight, gated on book-7 access and claimed under a separate per-player
     * key.
     */
    public static boolean offerBookSeven(ServerPlayer player) {
        LivingEntity tutor = findNearbyTutor(player, 6);
        if (tutor == null || !mayUse(player, tutor.blockPosition()) || !bookSevenAccess.test(player)) {
            player.sendSystemMessage(L10n.component("A fórmula de Mágico exige contato próximo e a aquisição de Palhaço."));
            return false;
        }
        boolean given = claim(player.level(), "book:fool7:" + player.getUUID(), player, "formula_book_fool_7", 1, 0);
        if (given) player.sendSystemMessage(L10n.component("Mágico: raiz e suco de dois Treants distintos, fluido de Pantera Negra e pó de gema em gotas. Cada espécime fornece uma única porção escolhida. Reposição do livro: oito esmeraldas. Para avançar, leia a fórmula, conclua a atuação e as conquistas em R → Rituais. O ensaio é opcional."));
        return given;
    }

    public static void setPlacementPermission(BiPredicate<ServerLevel, BlockPos> permission) {
        placementPermission = Objects.requireNonNull(permission);
    }

    public static void setUsePermission(BiPredicate<Player, BlockPos> permission) {
        usePermission = Objects.requireNonNull(permission);
    }

    /**
     * Routes the hint by item id: ExpansionWorld when it reports handling that id, otherwise
     * WorldExpeditions.
     */
    public static void supplyHint(ServerPlayer player, String item) {
        if (ExpansionWorld.handles(item)) ExpansionWorld.hint(player, item);
        else WorldExpeditions.hint(player, item);
    }

    /**
     * All four checks must pass: build height, world border, a loaded chunk, then the placement
     * hook. Because && stops early, the hook is only asked about in-bounds positions whose chunk
     * is loaded.
     */
    public static boolean mayGenerate(ServerLevel level, BlockPos position) {
        return level.isInWorldBounds(position) && level.getWorldBorder().isWithinBounds(position)
                && level.hasChunkAt(position) && placementPermission.test(level, position);
    }

    public static boolean isTutor(Entity entity) {
        return entity.getPersistentData().getBooleanOr(TUTOR, false);
    }

    public static boolean isLavos(Entity entity) {
        return entity.getPersistentData().getBooleanOr(LAVOS, false);
    }

    public static boolean isHornacis(Entity entity) {
        return HornacisEncounter.isGoat(entity);
    }

    /**
     * Wild beyonders count when their relation to this player is hostile and they lack the owned
     * tag. Any other entity must be a living Mob of one of the four custom kinds, neither spent
     * nor contained, and currently targeting this player. For drop-contract creatures only the
     * expedition owner counts. Example: a contract Lavos targeting a non-owner returns false, even
     * though it is attacking.
     */
    public static boolean isEcologyThreat(ServerPlayer player, LivingEntity entity) {
        if (entity instanceof WildBeyonderEntity relation) return WildBeyonderRelations.isHostile(relation, player) && !relation.entityTags().contains("lotm_owned");
        if (!(entity instanceof Mob actor) || !entity.isAlive() || !(isLavos(entity) || isHornacis(entity) || MagicianEncounters.isSpecimen(entity) || ExpansionCreatures.isCreature(entity))) return false;
        CompoundTag tag = entity.getPersistentData();
        return !tag.getBooleanOr("lotm_spent", false) && !tag.getBooleanOr("lotm_contained", false)
                && actor.getTarget() == player
                && (!tag.getBooleanOr("lotm_drop_contract", false) || tag.getStringOr("lotm_expedition_owner", "").equals(player.getUUID().toString()));
    }

    /**
     * Returns the empty string when the tutor carries no branch id.
     */
    public static String branchId(Entity tutor) {
        return tutor.getPersistentData().getStringOr("lotm_branch", "");
    }

    /**
     * Falls back to the tutor's current block when no anchor was stored, so the result is never
     * null.
     */
    public static BlockPos branchAnchor(Entity tutor) {
        return BlockPos.of(tutor.getPersistentData().getLongOr("lotm_anchor", tutor.blockPosition().asLong()));
    }

    /**
     * The radius is clamped to 1..1500 and used twice: to inflate the search box and as a sphere
     * test on squared distance. Candidates are living villagers that are tutors, or contact NPCs
     * on the fool pathway. The closest one is returned, or null. Example: radius 0 becomes 1, and
     * radius 6 accepts squared distances up to 36; 1500 squared still fits an int.
     */
    public static LivingEntity findNearbyTutor(ServerPlayer player, int radius) {
        int distance = Math.max(1, Math.min(1500, radius));
        return player.level().getEntitiesOfClass(Villager.class, player.getBoundingBox().inflate(distance),
                        e -> (isTutor(e) || e instanceof ExpansionOrganizations.ContactNpc contact && contact.pathway().equals("fool")) && e.isAlive()
                                && player.distanceToSqr(e) <= distance * distance)
                .stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    /**
     * Always false off the server level, so client-side calls never pass.
     */
    public static boolean mayUse(Player player, BlockPos position) {
        return player.level() instanceof ServerLevel level && level.mayInteract(player, position) && usePermission.test(player, position);
    }

    /**
     * Yields the biome's registry id as text, or an empty string when the holder has no key, which
     * matches no entry in FORESTS.
     */
    private static String biome(ServerLevel level, BlockPos pos) {
        return level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    /**
     * Ground that a source may stand on: natural soil, stone, sand, ice and similar blocks, and
     * never a block that holds a block entity.
     */
    private static boolean naturalGround(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return level.getBlockEntity(pos) == null && (state.is(BlockTags.DIRT)
                || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.SAND) || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.CALCITE)
                || state.is(Blocks.MUD) || state.is(Blocks.MUDDY_MANGROVE_ROOTS) || state.is(Blocks.MOSS_BLOCK)
                || state.is(Blocks.CLAY) || state.is(Blocks.DRIPSTONE_BLOCK)
                || state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE));
    }

    /**
     * Space a source may occupy: air, or grass, ferns, flowers or a snow layer, again with no
     * block entity.
     */
    private static boolean emptyNatural(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return level.getBlockEntity(pos) == null && (state.isAir() || state.is(Blocks.SHORT_GRASS)
                || state.is(Blocks.TALL_GRASS) || state.is(Blocks.FERN)
                || state.is(BlockTags.FLOWERS) || state.is(Blocks.SNOW));
    }

    /**
     * The position must be loaded, inside the border and permitted. It needs natural ground
     * directly below and replaceable space at both the position and the block above, giving a
     * two-block-tall opening.
     */
    public static boolean safeEmptySurface(ServerLevel level, BlockPos position) {
        return level.hasChunkAt(position) && level.getWorldBorder().isWithinBounds(position)
                && placementPermission.test(level, position)
                && naturalGround(level, position.below()) && emptyNatural(level, position)
                && emptyNatural(level, position.above());
    }

    /**
     * Starts at the heightmap top, which ignores leaves, and steps down at most three blocks while
     * the block below is non-air replaceable vegetation or snow. It returns the first spot that
     * passes safeEmptySurface. It stops on air or a solid block and otherwise returns the last
     * candidate, which has not been checked. The loop also keeps at least one block above the
     * level's minimum Y.
     */
    public static BlockPos naturalSurface(ServerLevel level, int x, int z) {
        BlockPos candidate = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        for (int drop = 0; drop < 3 && candidate.getY() > level.getMinY() + 1; drop++) {
            BlockPos lower = candidate.below();
            BlockState state = level.getBlockState(lower);
            if (state.isAir() || !emptyNatural(level, lower)) break;
            if (safeEmptySurface(level, lower)) return lower;
            candidate = lower;
        }
        return candidate;
    }

    /**
     * True when any living player not in creative or spectator mode is within 128 blocks of the
     * block centre; 16,384 is 128 squared.
     */
    public static boolean activeSourcePlayer(ServerLevel level, BlockPos pos) {
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isCreative() && !player.isSpectator() && player.distanceToSqr(Vec3.atCenterOf(pos)) <= 16_384.0D) return true;
        }
        return false;
    }

    /**
     * A null from the ingredient lookup means no source exists for that item. Expedition sources
     * are always placed mature.
     */
    public static boolean placeExpeditionSource(ServerLevel level, BlockPos position, String item) {
        WorldContent.Source source = WorldContent.Source.forIngredient(item);
        return source != null && placeSource(level, position, source, true);
    }

    /**
     * After placement the block entity is bound to the expedition's id, owner and generation.
     * UUID.fromString throws IllegalArgumentException on malformed ids. False is returned when the
     * block entity is not a ResourceEntity, and the block set by placeExpeditionSource stays in
     * the world.
     */
    static boolean placeReservedSource(ServerLevel level, BlockPos position, WorldState.Expedition expedition) {
        if (!placeExpeditionSource(level, position, expedition.ingredient)) return false;
        if (level.getBlockEntity(position) instanceof ResourceEntity source) {
            source.initializeExpedition(UUID.fromString(expedition.id), UUID.fromString(expedition.owner), expedition.generation);
            return true;
        }
        return false;
    }

    /**
     * The rules are checked in order: a valid surface inside a forest biome; for plants, dirt
     * directly below; and for plant sources at or after ROSE in the enum, a maximum local raw
     * brightness of at least 4. Example: a plant after ROSE where brightness is 3 is refused
     * before any block changes. Only a mature placement initialises the block entity as natural.
     */
    static boolean placeSource(ServerLevel level, BlockPos position, WorldContent.Source source, boolean mature) {
        if (!safeEmptySurface(level, position) || !FORESTS.contains(biome(level, position))) return false;
        if (source.plant && !level.getBlockState(position.below()).is(BlockTags.DIRT)) return false;
        if (source.plant && source.ordinal() >= WorldContent.Source.ROSE.ordinal() && level.getMaxLocalRawBrightness(position) < 4) return false;
        if (!level.setBlock(position, WorldContent.SOURCES.get(source).get().defaultBlockState(), Block.UPDATE_ALL)) return false;
        if (mature && level.getBlockEntity(position) instanceof ResourceEntity entity) entity.initializeNatural();
        return true;
    }

    /**
     * Creates the log at lotm/world-claims.jsonl under the world root on first use for a server
     * and caches it. The IOException comes from WorldClaims and is passed to every caller.
     */
    private static WorldClaims claims(ServerLevel level) throws IOException {
        MinecraftServer server = level.getServer();
        WorldClaims claims = CLAIMS.get(server);
        if (claims == null) {
            claims = new WorldClaims(server.getWorldPath(LevelResource.ROOT).resolve("lotm/world-claims.jsonl"));
            CLAIMS.put(server, claims);
        }
        return claims;
    }

    /**
     * Commits the receipt, then tries delivery at once. Only a failed commit returns false;
     * deliverPending catches its own IOException, so a delivery failure still leaves this true
     * with the receipt pending.
     */
    public static boolean claim(ServerLevel level, String key, ServerPlayer player, String item, int count, int experience) {
        try {
            claims(level).commit(key, player.getUUID(), item, count, experience);
            deliverPending(player);
            return true;
        } catch (IOException exception) {
            player.sendSystemMessage(L10n.component("Não foi possível gravar a coleta. A fonte foi preservada."));
            return false;
        }
    }

    /**
     * An existing receipt under the key must match owner, item, count and experience exactly, or
     * the call returns false without committing. Delivery runs only when the owner is online;
     * otherwise the receipt waits for the joined handler. Any IOException returns false with no
     * message.
     */
    static boolean claimForOwner(ServerLevel level, String key, UUID owner, String item, int count, int experience) {
        try {
            WorldClaims.Receipt existing = receipt(level, key);
            if (existing != null && (!existing.owner().equals(owner.toString()) || !existing.item().equals(item)
                    || existing.count() != count || existing.experience() != experience)) return false;
            claims(level).commit(key, owner, item, count, experience);
            ServerPlayer recipient = level.getServer().getPlayerList().getPlayer(owner);
            if (recipient != null) deliverPending(recipient);
            return true;
        } catch (IOException exception) { return false; }
    }

    public static UUID claimOwner(ServerLevel level, String key) throws IOException {
        return claims(level).ownerOf(key);
    }

    /**
     * True only while a receipt exists for the key and has not been marked delivered.
     */
    public static boolean claimPending(ServerLevel level, String key) throws IOException {
        WorldClaims.Receipt receipt = claims(level).receipt(key);
        return receipt != null && !receipt.delivered();
    }

    static WorldClaims.Receipt receipt(ServerLevel level, String key) throws IOException {
        return claims(level).receipt(key);
    }

    /**
     * Records a zero-count, zero-experience receipt under "reservation:" plus the expedition id. A
     * second call with the same id succeeds only when owner and ingredient match the stored
     * receipt. receiptItem maps its zero count to an empty stack.
     */
    static boolean reserveReceipt(ServerLevel level, WorldState.Expedition reservation) throws IOException {
        WorldClaims.Receipt existing = receipt(level, "reservation:" + reservation.id);
        if (existing != null) return existing.owner().equals(reservation.owner) && existing.item().equals(reservation.ingredient);
        claims(level).commit("reservation:" + reservation.id, UUID.fromString(reservation.owner), reservation.ingredient, 0, 0);
        return true;
    }

    /**
     * The lookup is keyed by the reservation id parsed as a UUID, so a malformed id throws before
     * the log is consulted.
     */
    static int placementGeneration(ServerLevel level, String reservationId) throws IOException {
        return claims(level).placementGeneration(UUID.fromString(reservationId));
    }

    /**
     * The key includes the generation, so each placement generation of one reservation gets its
     * own receipt. An owner or ingredient mismatch is thrown as IOException, letting callers
     * handle it on their existing I/O failure path.
     */
    static void placementReceipt(ServerLevel level, WorldState.Expedition reservation) throws IOException {
        String key = "placement:" + reservation.id + ":" + reservation.generation;
        WorldClaims.Receipt existing = receipt(level, key);
        if (existing != null && (!existing.owner().equals(reservation.owner)
                || !existing.item().equals(reservation.ingredient))) throw new IOException("Placement ownership mismatch");
        claims(level).commit(key, UUID.fromString(reservation.owner), reservation.ingredient, 0, 0);
    }

    /**
     * Mirrors placeSource's plant rules for growth: non-plants and plants before ROSE are always
     * eligible; the rest need dirt below and brightness of at least 4.
     */
    static boolean growthEligible(ServerLevel level, BlockPos position, WorldContent.Source source) {
        return !source.plant || source.ordinal() < WorldContent.Source.ROSE.ordinal()
                || (level.getBlockState(position.below()).is(BlockTags.DIRT)
                && level.getMaxLocalRawBrightness(position) >= 4);
    }

    /**
     * A zero count gives an empty stack. Items prefixed "propagule:" (10 characters) become a
     * propagule stack whose variant component is the rest of the string; for example "propagule:x"
     * yields variant "x". Any other id is looked up as a mod item.
     */
    private static ItemStack receiptItem(WorldClaims.Receipt receipt) {
        if (receipt.count() == 0) return ItemStack.EMPTY;
        if (receipt.item().startsWith("propagule:")) {
            ItemStack propagule = new ItemStack(WorldContent.PROPAGULE.get(), receipt.count());
            propagule.set(WorldContent.SOURCE_VARIANT.get(), receipt.item().substring(10));
            return propagule;
        }
        return new ItemStack(LotmMod.item(receipt.item()), receipt.count());
    }

    /**
     * Walks the 36 main inventory slots, crediting a full max stack of the reward for each empty
     * slot and the remaining room of each stack with the same item and components. It succeeds as
     * soon as the credit covers the count. Example: 3 items of stack size 64, a matching stack
     * holding 63 and then an empty slot gives 3 − 1 = 2, then 2 − 64 ≤ 0, so true.
     */
    public static boolean canFitReward(ServerPlayer player, ItemStack reward) {
        int needed = reward.getCount();
        if (reward.isEmpty()) return true;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack current = player.getInventory().getItem(slot);
            if (current.isEmpty()) needed -= reward.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(current, reward)) needed -= Math.max(0, current.getMaxStackSize() - current.getCount());
            if (needed <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each pending receipt is delivered whole or not at all. One that does not fit stays pending
     * and sets blocked, while later receipts are still tried. beginDelivery runs before the
     * inventory changes, and a null from it skips the receipt without giving anything. A single
     * action-bar notice covers all blocked receipts, and an I/O failure leaves the receipts
     * stored.
     */
    public static void deliverPending(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        try {
            boolean blocked = false;
            for (WorldClaims.Receipt receipt : claims(level).pending(player.getUUID())) {
                ItemStack reward = receiptItem(receipt);
                if (!canFitReward(player, reward)) { blocked = true; continue; }
                WorldClaims.Receipt expected = claims(level).beginDelivery(receipt.key(), player.getUUID());
                if (expected == null) continue;
                if (!reward.isEmpty()) player.getInventory().add(reward);
                RitualChoices.delivered(player, receipt.key());
                player.giveExperiencePoints(receipt.experience());
            }
            if (blocked) player.sendSystemMessage(L10n.component("Coleta guardada em custódia: libere espaço para a porção inteira e interaja com uma fonte ou arquivista. Outros materiais que cabem continuam sendo entregues."), true);
        } catch (IOException exception) {
            player.sendSystemMessage(L10n.component("Custódia indisponível: recibos foram preservados."));
        }
    }

    @SubscribeEvent
    public static void chunkLoad(ChunkEvent.Load event) {
        // Only brand-new overworld chunks on the server are queued; generation happens later in
        // tick instead of inside the load event.
        if (!event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        NEW_CHUNKS.computeIfAbsent(level, ignored -> new ArrayDeque<>()).add(event.getChunk().getPos());
    }

    @SubscribeEvent
    public static void touched(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Player) {
            WorldState state = WorldState.get(level);
            state.touchedChunks.add(ChunkPos.containing(event.getPos()).pack());
            state.setDirty();
        }
    }

    @SubscribeEvent
    public static void broken(BreakBlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            WorldState state = WorldState.get(level);
            state.touchedChunks.add(ChunkPos.containing(event.getPos()).pack());
            state.setDirty();
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) RESPAWN_GRACE.put(player.getUUID(), player.level().getGameTime() + 6_000L);
    }

    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RESPAWN_GRACE.put(player.getUUID(), player.level().getGameTime() + 200L);
            deliverPending(player);
        }
    }

    @SubscribeEvent
    public static void actorJoined(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof Mob tutor && isTutor(tutor) && !tutor.getPersistentData().getBooleanOr("lotm_tutor_mortal", false)) {
            tutor.setPermanentlyInvulnerable(false);
            tutor.getPersistentData().putBoolean("lotm_tutor_mortal", true);
        }
        if (event.getLevel() instanceof ServerLevel level && isLavos(event.getEntity())) {
            SpecimenExtraction.cancel(event.getEntity().getUUID());
            LOADED_LAVOS.computeIfAbsent(level, ignored -> new HashSet<>()).add(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void actorLeft(EntityLeaveLevelEvent event) {
        if (isLavos(event.getEntity())) {
            SpecimenExtraction.cancel(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        ArrayDeque<ChunkPos> pending = NEW_CHUNKS.get(level);
        if (pending != null && !pending.isEmpty()) {
            ChunkPos position = pending.removeFirst();
            if (level.hasChunk(position.x(), position.z())) generateNewChunk(level, position);
        }
        tickLavos(level);
        HornacisEncounter.tick(level);
        MagicianEncounters.tick(level);
        // The rest runs once every 20 ticks, so region clocks and the service counter advance in
        // steps of 20.
        if (level.getGameTime() % 20L != 0L) return;
        WorldState state = WorldState.get(level);
        // A TreeMap keeps regions in sorted key order. Only living players not in creative or
        // spectator mode are grouped by region.
        Map<Long, java.util.List<ServerPlayer>> regions = new java.util.TreeMap<>();
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator() && !player.isCreative()) regions.computeIfAbsent(WorldRules.region(player.blockPosition().getX(), player.blockPosition().getZ()), ignored -> new java.util.ArrayList<>()).add(player);
        }
        java.util.ArrayList<Map.Entry<Long, java.util.List<ServerPlayer>>> active = new java.util.ArrayList<>(regions.entrySet());
        if (!active.isEmpty()) {
            // The starting region moves every 400 ticks. Example: 6 active regions at game time
            // 800 gives 800 / 400 = 2, floorMod 2, so the list is rotated left by two and the
            // third region comes first.
            Collections.rotate(active, -Math.floorMod(level.getGameTime() / 400L, active.size()));
        }
        int rolls = 0;
        for (Map.Entry<Long, java.util.List<ServerPlayer>> entry : active) {
            WorldRules.Clock clock = state.regions.computeIfAbsent(entry.getKey(), ignored -> new WorldRules.Clock());
            // advance is evaluated before the cap, so every region's clock moves each second while
            // at most four ecology attempts run. rolls only increases when a clock reports ready.
            if (clock.advance(20) && rolls++ < 4) attemptEcology(level, entry.getKey(), clock.epoch, entry.getValue());
        }
        if (!regions.isEmpty()) state.setDirty();

        // The shared stock's clock only runs while some branch has a player within 96 blocks.
        // After 24,000 such ticks the use counts reset and every tutor not trading gets fresh
        // offers.
        boolean tutorWatched = state.branches.values().stream().anyMatch(branch -> level.getNearestPlayer(branch.x, branch.y, branch.z, 96.0, false) != null);
        if (tutorWatched) {
            state.serviceActiveTicks += 20;
            if (state.serviceActiveTicks >= 24_000) {
                state.serviceActiveTicks = 0;
                Arrays.fill(state.tradeUses, 0);
                for (Entity entity : level.getAllEntities()) if (entity instanceof Villager tutor && isTutor(tutor) && !tutor.isTrading()) tutor.setOffers(offers(state));
            }
            state.setDirty();
        }
        // Every 200 ticks idle specimens are retired and expeditions are advanced.
        if (level.getGameTime() % 200L == 0L) {
            retireNaturalSpecimens(level);
            WorldExpeditions.tick(level, state);
        }
    }

    /**
     * A custom creature is discarded only when all of these hold: no drop contract, not contained,
     * not custom-named without a spawn stamp, at least 12,000 ticks old, and no player within 48
     * blocks. A missing stamp counts as age 0. Example: spawned at 1,000 and checked at 14,000
     * gives age 13,000, so it is discarded when nobody is near.
     */
    private static void retireNaturalSpecimens(ServerLevel level) {
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof Mob actor) || !(isLavos(actor) || isHornacis(actor) || MagicianEncounters.isSpecimen(actor) || ExpansionCreatures.isCreature(actor))) continue;
            net.minecraft.nbt.CompoundTag tag = actor.getPersistentData();
            if (tag.getBooleanOr("lotm_drop_contract", false) || tag.getBooleanOr("lotm_contained", false)
                    || (actor.hasCustomName() && !tag.contains("lotm_spawn"))
                    || level.getGameTime() - tag.getLongOr("lotm_spawn", level.getGameTime()) < 12_000L
                    || level.getNearestPlayer(actor, 48.0) != null) continue;
            actor.discard();
        }
    }

    private static void generateNewChunk(ServerLevel level, ChunkPos position) {
        ExpansionWorld.generateNewChunk(level, position);
    }

    /**
     * The raw heightmap top, without the step-down that naturalSurface performs.
     */
    private static BlockPos surface(ServerLevel level, int x, int z) {
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    /**
     * A footprint that is not fully loaded is deferred and reported as false. Ground height comes
     * from StructureGrounding over the structure's width and depth from its corner origin. The
     * requested x and z are kept with that grounded y. The variant is DARK when the grounded
     * position is in dark forest and FLOWER otherwise. Placement receives the placement hook, and
     * only a non-null result registers a branch.
     */
    static boolean buildBranch(ServerLevel level, BlockPos requested) {
        if (!FORESTS.contains(biome(level, requested))) return false;
        if (!ImportedBranchStructures.footprintLoaded(level, requested)) {
            ImportedBranchStructures.defer(level, requested);
            return false;
        }
        BlockPos corner = ImportedBranchStructures.origin(requested);
        OptionalInt ground = StructureGrounding.surface(level, corner.getX(), corner.getZ(), ImportedBranchStructures.WIDTH, ImportedBranchStructures.DEPTH);
        if (ground.isEmpty()) return false;
        BlockPos position = new BlockPos(requested.getX(), ground.getAsInt(), requested.getZ());
        ImportedBranchStructures.Variant variant = biome(level, position).equals("minecraft:dark_forest")
                ? ImportedBranchStructures.Variant.DARK : ImportedBranchStructures.Variant.FLOWER;
        ImportedBranchStructures.Placement placement = ImportedBranchStructures.place(level, position, variant, placementPermission);
        if (placement == null) return false;
        registerImportedBranch(level, placement);
        return true;
    }

    /**
     * Each branch gets a random UUID as its id, is never itinerant on this path, and puts its
     * tutor at the placement's tutor position.
     */
    static WorldState.Branch registerImportedBranch(ServerLevel level, ImportedBranchStructures.Placement placement) {
        BlockPos position = placement.tutor();
        WorldState state = WorldState.get(level);
        WorldState.Branch branch = new WorldState.Branch(UUID.randomUUID().toString(), position.getX(), position.getY(), position.getZ(), false);
        state.branches.put(branch.id, branch);
        spawnTutor(level, branch);
        state.setDirty();
        return branch;
    }

    /**
     * Skipped when the branch already records a tutor UUID. The tutor stands at the block centre
     * with no AI, persists, and carries the flag, branch id and anchor in persistent data. Its
     * offers are built without a player, so only the first five trades appear. The UUID is stored
     * only when addFreshEntity succeeds, so a failed spawn leaves the branch free to try again.
     */
    private static void spawnTutor(ServerLevel level, WorldState.Branch branch) {
        if (branch.tutor != null && !branch.tutor.isBlank()) return;
        MobContent.Tutor tutor = MobContent.TUTOR.get().create(level, EntitySpawnReason.STRUCTURE);
        if (tutor == null) return;
        tutor.snapTo(branch.x + 0.5D, branch.y, branch.z + 0.5D, 0.0F, 0.0F);
        tutor.setCustomName(L10n.component(branch.itinerant ? "Tutor itinerante · Igreja do Louco" : "Tutor Vidente · Igreja do Louco"));
        tutor.setCustomNameVisible(true);
        tutor.setNoAi(true);
        tutor.setPersistenceRequired();
        tutor.setPermanentlyInvulnerable(false);
        tutor.addTag("lotm_service_npc");
        tutor.getPersistentData().putBoolean(TUTOR, true);
        tutor.getPersistentData().putString("lotm_branch", branch.id);
        tutor.getPersistentData().putLong("lotm_anchor", new BlockPos(branch.x, branch.y, branch.z).asLong());
        tutor.setOffers(offers(WorldState.get(level)));
        if (level.addFreshEntity(tutor)) {
            branch.tutor = tutor.getUUID().toString();
            WorldState.get(level).setDirty();
        }
    }

    private static MerchantOffers offers(WorldState state) {
        return offers(state, null);
    }

    /**
     * The arrays are parallel by offer index. Indices 0–3 cost euClovers × 8 through
     * MerchantEconomy.cost; indices 4–6 use formulaPrice(13 − index), giving 9, 8 and 7 for the
     * three books. Example: paper at index 3 costs cost(1 × 8). Use counts come from the shared
     * tradeUses, with no villager experience and no price multiplier.
     */
    private static MerchantOffers offers(WorldState state, ServerPlayer player) {
        MerchantOffers result = new MerchantOffers();
        Item[] output = {Items.BREAD, Items.SHEARS, Items.IRON_PICKAXE, Items.PAPER,
                LotmMod.item("formula_book_fool_9"), LotmMod.item("formula_book_fool_8"),
                LotmMod.item("formula_book_fool_7")};
        int[] counts = {2, 1, 1, 6, 1, 1, 1};
        int[] euClovers = {1, 3, 4, 1, 4, 6, 8};
        int[] maxUses = {16, 8, 8, 16, 16, 16, 16};
        // The Sequence 8 and 7 formula books are only listed once the player has access to them.
        int offers = player != null && bookSevenAccess.test(player) ? 7 : player != null && bookEightAccess.test(player) ? 6 : 5;
        for (int index = 0; index < offers; index++) {
            result.add(new MerchantOffer(MerchantEconomy.cost(index >= 4
                    ? MerchantEconomy.formulaPrice(13 - index) : euClovers[index] * 8),
                    Optional.empty(), new ItemStack(output[index], counts[index]), state.tradeUses[index], maxUses[index], 0, 0.0F));
        }
        return result;
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (isTutor(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof Villager tutor) {
                if (player.distanceToSqr(tutor) > 25.0D || !mayUse(player, tutor.blockPosition())) return;
                deliverPending(player);
                ServerLevel level = player.level();
                HumanNpcPresentation.talk(tutor);
                // Sneaking opens the shared stock. If any other tutor is already trading with a
                // different player, the request is refused, because all tutors sell from the same
                // use counts.
                if (player.isShiftKeyDown()) {
                    for (Entity other : level.getAllEntities()) {
                        if (other instanceof Villager otherTutor && isTutor(otherTutor) && otherTutor.isTrading() && otherTutor.getTradingPlayer() != player) {
                            player.sendSystemMessage(L10n.component("O estoque compartilhado está atendendo outra pessoa. Tente novamente em instantes."));
                            return;
                        }
                    }
                    // Offers are rebuilt for this player so the book trades they have access to
                    // appear.
                    tutor.setOffers(offers(WorldState.get(level), player));
                    tutor.setTradingPlayer(player);
                    tutor.openTradingScreen(player, L10n.component("Provisões da Igreja do Louco"), 1);
                    return;
                }
                // A plain interaction claims book 9 under a per-player key, sends guidance, offers
                // books 8 and 7 when access allows, and runs the interrogation and contact hooks.
                claim(level, "book:fool9:" + player.getUUID(), player, "formula_book_fool_9", 1, 0);
                player.sendSystemMessage(L10n.component("lotm.gather.simple"));
                player.sendSystemMessage(L10n.component("lotm.gather.hunt"));
                player.sendSystemMessage(L10n.component("Cristal e plantas: floresta escura/floresta de flores. Lula: oceanos profundos; use tesoura em três recuperações após a tinta e interaja novamente por 3 s para extrair sem matar. O tutor guarda recompensas quando a mochila está cheia."));
                if (bookEightAccess.test(player)) offerBookEight(player);
                if (bookSevenAccess.test(player)) offerBookSeven(player);
                ClownAbilities.interrogate(player, tutor);
                contactHandler.accept(player, branchAnchor(tutor));
            }
        } else if (MagicianEncounters.isSpecimen(event.getTarget()) && event.getEntity() instanceof ServerPlayer player) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            MagicianEncounters.contain(player, event.getTarget());
        } else if (isHornacis(event.getTarget()) && event.getEntity() instanceof ServerPlayer player) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            HornacisEncounter.contain(player, event.getTarget());
        } else if (isLavos(event.getTarget()) && event.getTarget() instanceof Squid squid && event.getEntity() instanceof ServerPlayer player) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            contain(player, squid);
        }
    }

    @SubscribeEvent
    public static void trade(TradeWithVillagerEvent event) {
        if (!isTutor(event.getAbstractVillager()) || !(event.getEntity().level() instanceof ServerLevel level)) return;
        WorldState state = WorldState.get(level);
        int recipe = event.getAbstractVillager().getOffers().indexOf(event.getMerchantOffer());
        if (recipe < 0 || recipe >= 7) return;
        state.tradeUses[recipe] = Math.max(state.tradeUses[recipe], event.getMerchantOffer().getUses());
        state.setDirty();
        for (Entity entity : level.getAllEntities()) {
            // Other idle tutors get the updated stock; it is built without a player, so they show
            // only the five base trades.
            if (entity instanceof Villager other && isTutor(other) && other != event.getAbstractVillager() && !other.isTrading()) {
                other.setOffers(offers(state));
            }
        }
    }

    /** Whether the region and the level still have room for more custom creatures. */
    public static boolean populationRoom(ServerLevel level, BlockPos center) {
        // A creature counts toward a region by its stored lotm_region. When none is stored, its
        // current position's region is used.
        long region = WorldRules.region(center.getX(), center.getZ());
        long regional = 0;
        long regionalActors = 0;
        long total = 0;
        for (Entity entity : level.getAllEntities()) {
            if (!entity.isAlive()) continue;
            // fauna covers the four custom kinds. actor adds entities flagged as combat actors and
            // is the only count checked against the global cap.
            boolean fauna = isLavos(entity) || isHornacis(entity) || MagicianEncounters.isSpecimen(entity) || ExpansionCreatures.isCreature(entity);
            boolean actor = fauna || entity.getPersistentData().getBooleanOr("lotm_combat_actor", false);
            if (actor) total++;
            long home = entity.getPersistentData().getLongOr("lotm_region",
                    WorldRules.region(entity.blockPosition().getX(), entity.blockPosition().getZ()));
            if (home == region) {
                if (fauna) regional++;
                if (actor) regionalActors++;
            }
        }
        // All three caps are strict upper bounds: the region's fauna, the region's actors and the
        // level's total actors.
        return regional < WorldRules.REGION_FAUNA_CAP && regionalActors < WorldRules.REGION_COMBAT_CAP && total < WorldRules.GLOBAL_ACTOR_CAP;
    }

    /**
     * A region in cooldown, whose epoch is below nextEcologyEpoch, is skipped. The anchor player
     * rotates with the epoch through the region's players, and an anchor still in spawn grace
     * cancels this attempt.
     */
    private static void attemptEcology(ServerLevel level, long region, long epoch, java.util.List<ServerPlayer> players) {
        WorldState state = WorldState.get(level);
        if (epoch < state.nextEcologyEpoch.getOrDefault(region, 0L)) return;
        ServerPlayer anchor = players.get(Math.floorMod(epoch, players.size()));
        if (RESPAWN_GRACE.getOrDefault(anchor.getUUID(), 0L) > level.getGameTime()) return;
        boolean landmarkReserved = LandmarkEcology.near(level, anchor.blockPosition()).isPresent();
        // Seeding from the level seed, region and epoch makes the roll and every candidate
        // position repeat for the same region and epoch.
        Random random = new Random(WorldRules.mix(level.getSeed() + 2_634_002L, region, epoch));
        double roll = random.nextDouble();
        if (roll >= LandmarkEcology.chance(landmarkReserved)) return;
        for (int attempt = 0; attempt < LandmarkEcology.creatureAttempts(landmarkReserved); attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Candidate points lie 32 to 96 blocks from the anchor in a random direction. Points
            // in an unloaded chunk or outside the anchor's region are skipped.
            double distance = 32.0D + random.nextDouble() * 64.0D;
            int x = anchor.blockPosition().getX() + (int) (Math.cos(angle) * distance);
            int z = anchor.blockPosition().getZ() + (int) (Math.sin(angle) * distance);
            if (!level.hasChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16)) || WorldRules.region(x, z) != region) continue;
            java.util.List<BlockPos> surfaces = ExpansionWorld.naturalPositions(level, x, z);
            BlockPos surface = surfaces.get(random.nextInt(surfaces.size()));
            // The four built-in species are always allowed. Catalog species must belong to the
            // overworld, be active at the current overworld clock time and be ready in
            // ExpansionCreatures.
            java.util.List<PopulationPool.Entry> allowed = PopulationPool.DATA.species().stream().filter(entry -> {
                if (Set.of("lavos_squid", "hornacis_goat", "fog_treant", "dark_pattern_panther").contains(entry.id()))
                    return true;
                ExpansionCreatureCatalog.Species species = ExpansionCreatureCatalog.INSTANCE.species(entry.id());
                return species != null && species.dimension().equals("minecraft:overworld")
                        && species.active(level.getOverworldClockTime()) && ExpansionCreatures.ready(species.id());
            }).toList();
            Optional<MonumentalStructures.CompletedLandmark> nearbyLandmark = LandmarkEcology.near(level, surface);
            boolean landmark = nearbyLandmark.isPresent();
            // The same roll is checked again against the chance for this candidate. Example: with
            // the anchor near a landmark, a candidate away from one must also pass the
            // non-landmark chance. From attempt 24 onward only candidates near a landmark go on.
            if (roll >= LandmarkEcology.chance(landmark) || (attempt >= 24 && nearbyLandmark.isEmpty())) continue;
            String pathway = nearbyLandmark.map(found ->
                    found.pathway() == null ? "" : found.pathway()).orElse("");
            PopulationPool.Entry species = PopulationPool.choose(allowed, biome(level, surface), null,
                    random.nextDouble(), pathway);
            if (species == null) continue;
            boolean success = false;
            if (species.id().equals("fog_treant") || species.id().equals("dark_pattern_panther")) {
                success = MagicianEncounters.spawn(level, surface, anchor, species.id(), null, 0, "");
            } else if (species.id().equals("hornacis_goat")) {
                success = HornacisEncounter.spawn(level, surface, anchor, null, 0);
            } else if (species.id().equals("lavos_squid")) {
                // The Lavos sits five blocks below the chosen surface. It needs its own placement
                // check, a full block of water around that point and population room, or the
                // attempt moves on.
                BlockPos water = surface.below(5);
                if (!spawnSafe(level, water, anchor) || !waterVolume(level, water)
                        || !populationRoom(level, water)) continue;
                MobContent.Lavos actor = MobContent.LAVOS.get().create(level, EntitySpawnReason.NATURAL);
                if (actor == null) return;
                actor.snapTo(x + 0.5D, water.getY() + 0.5D, z + 0.5D, 0.0F, 0.0F);
                EventHooks.finalizeMobSpawn(actor, level, level.getCurrentDifficultyAt(water), EntitySpawnReason.NATURAL, null);
                actor.setCustomName(L10n.component("Lula Lavos"));
                actor.setCustomNameVisible(true);
                actor.setPersistenceRequired();
                // Health is fixed at 24. The first ink windup can start 60 ticks after spawn, and
                // origin and region are stored for the leash and the population counts.
                actor.getAttribute(Attributes.MAX_HEALTH).setBaseValue(24.0D);
                actor.setHealth(24.0F);
                actor.getPersistentData().putBoolean(LAVOS, true);
                actor.getPersistentData().putLong("lotm_spawn", level.getGameTime());
                actor.getPersistentData().putLong("lotm_origin", water.asLong());
                actor.getPersistentData().putLong("lotm_region", region);
                actor.getPersistentData().putLong("lotm_next_ink", level.getGameTime() + 60L);
                success = level.addFreshEntity(actor);
            } else {
                if (!ExpansionCreatures.handles(species.id())) {
                    continue;
                }
                success = ExpansionCreatures.spawn(level, surface, anchor, species.id(), null, "");
            }
            if (!success) continue;
            // The first successful spawn sets the region's cooldown, which is longer or shorter
            // depending on landmark status, and ends the attempt.
            state.nextEcologyEpoch.put(region, epoch + LandmarkEcology.cooldownEpochs(landmark));
            state.setDirty();
            return;
        }
    }

    /**
     * The anchor must be in this level within 96 blocks (9,216 squared). The position must be
     * loaded, permitted, inside the border, outside touched chunks and not quiet. Any player
     * closer than 32 blocks (1,024) rejects it. So does any player within 96 blocks who faces it
     * (dot product above 0.3) with a clear block line of sight, so spawns stay out of view.
     */
    public static boolean spawnSafe(ServerLevel level, BlockPos position, ServerPlayer nearbyPlayer) {
        if (nearbyPlayer.level() != level || nearbyPlayer.distanceToSqr(Vec3.atCenterOf(position)) > 9_216.0D
                || !level.hasChunkAt(position) || !placementPermission.test(level, position)
                || !level.getWorldBorder().isWithinBounds(position)
                || WorldState.get(level).touchedChunks.contains(ChunkPos.containing(position).pack())
                || LandmarkEcology.quiet(level, position)) return false;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(Vec3.atCenterOf(position)) < 1_024.0D) return false;
            if (player.distanceToSqr(Vec3.atCenterOf(position)) < 9_216.0D && player.getLookAngle().dot(Vec3.atCenterOf(position).subtract(player.getEyePosition()).normalize()) > 0.3D && level.clip(new ClipContext(player.getEyePosition(), Vec3.atCenterOf(position), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS) return false;
        }
        // The position also has to be at least 128 blocks (16,384 squared) from the level's
        // respawn point and 40 blocks from every branch.
        if (position.distSqr(level.getRespawnData().pos()) < 16_384.0D) return false;
        for (WorldState.Branch branch : WorldState.get(level).branches.values()) if (position.distSqr(new BlockPos(branch.x, branch.y, branch.z)) < 40.0D * 40.0D) return false;
        return true;
    }

    /**
     * Checks a 9 × 9 × 8 box (y from −4 to +3), which is 648 positions. Every position must be
     * loaded and hold water, and the first miss returns false.
     */
    static boolean waterVolume(ServerLevel level, BlockPos center) {
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) for (int y = -4; y < 4; y++) {
            BlockPos point = center.offset(x, y, z);
            if (!level.hasChunkAt(point) || !level.getFluidState(point).is(FluidTags.WATER)) return false;
        }
        return true;
    }

    /**
     * Runs the same checks as natural spawning. Giving the entity the expedition id as its UUID
     * ties it to the reservation. The contract flag and owner limit targeting, containment and
     * drops to the owner. If the placement generation cannot be read, nothing is added.
     */
    public static boolean spawnExpeditionLavos(ServerLevel level, BlockPos position, ServerPlayer owner, UUID expeditionId) {
        if (!spawnSafe(level, position, owner)) return false;
        if (!waterVolume(level, position)) return false;
        if (!populationRoom(level, position)) return false;
        long region = WorldRules.region(position.getX(), position.getZ());
        MobContent.Lavos actor = MobContent.LAVOS.get().create(level, EntitySpawnReason.EVENT);
        if (actor == null) return false;
        actor.setUUID(expeditionId);
        actor.snapTo(Vec3.atCenterOf(position));
        EventHooks.finalizeMobSpawn(actor, level, level.getCurrentDifficultyAt(position), EntitySpawnReason.EVENT, null);
        actor.setCustomName(L10n.component("Lula Lavos · expedição"));
        actor.setCustomNameVisible(true);
        actor.setPersistenceRequired();
        actor.getAttribute(Attributes.MAX_HEALTH).setBaseValue(24.0D);
        actor.setHealth(24.0F);
        actor.getPersistentData().putBoolean(LAVOS, true);
        actor.getPersistentData().putBoolean("lotm_drop_contract", true);
        actor.getPersistentData().putString("lotm_expedition_owner", owner.getUUID().toString());
        actor.getPersistentData().putLong("lotm_spawn", level.getGameTime());
        actor.getPersistentData().putLong("lotm_origin", position.asLong());
        actor.getPersistentData().putLong("lotm_region", region);
        actor.getPersistentData().putLong("lotm_next_ink", level.getGameTime() + 60L);
        try {
            actor.getPersistentData().putInt("lotm_expedition_generation", placementGeneration(level, expeditionId.toString()));
        } catch (IOException exception) {
            return false;
        }
        return level.addFreshEntity(actor);
    }

    static void tickLavos(ServerLevel level) {
        Set<UUID> loaded = LOADED_LAVOS.computeIfAbsent(level, ignored -> new HashSet<>());
        // The set is copied so entries can be removed while it is walked. Pruned squids also lose
        // any running extraction.
        for (UUID identifier : new ArrayList<>(loaded)) {
            Entity entity = level.getEntityInAnyDimension(identifier);
            if (!(entity instanceof Squid squid) || !squid.isAlive() || squid.level() != level) {
                SpecimenExtraction.cancel(identifier);
                loaded.remove(identifier);
                continue;
            }
            net.minecraft.nbt.CompoundTag tag = squid.getPersistentData();
            long now = level.getGameTime();
            // A spent squid stays put until 1,200 ticks after it was resolved. It is then
            // discarded only when no player is within 32 blocks.
            if (tag.getBooleanOr("lotm_spent", false)) {
                SpecimenExtraction.cancel(identifier);
                if (now - tag.getLongOr("lotm_resolved_at", now) > 1_200L
                        && level.getNearestPlayer(squid, 32.0D) == null) squid.discard();
                continue;
            }
            // When custody releases an abandoned squid, its wild name and AI come back.
            if (SpecimenCustody.releaseAbandoned(level, squid, now)) {
                squid.setCustomName(L10n.component("Lula Lavos"));
                squid.setNoAi(false);
            }
            // A contained squid is held still every tick while its extraction advances.
            if (tag.getBooleanOr("lotm_contained", false)) {
                squid.setDeltaMovement(Vec3.ZERO);
                SpecimenExtraction.tick(level, squid, now);
                continue;
            }
            BlockPos origin = BlockPos.of(tag.getLongOr("lotm_origin", squid.blockPosition().asLong()));
            // Leash: beyond 48 blocks from its origin the squid is pushed back at 0.12 per tick,
            // and targeting is skipped.
            if (squid.distanceToSqr(Vec3.atCenterOf(origin)) > 48.0D * 48.0D) {
                squid.setDeltaMovement(Vec3.atCenterOf(origin).subtract(squid.position()).normalize().scale(0.12D));
                continue;
            }
            // The last attacker is pursued up to 16 blocks; otherwise only players within 8 blocks are targeted.
            ServerPlayer aggressor = null;
            Player attacker = squid.getLastHurtByPlayer();
            if (attacker instanceof ServerPlayer player && lavosTarget(player, squid)
                    && player.distanceToSqr(squid) <= 256.0D) aggressor = player;
            if (aggressor == null) {
                aggressor = level.players().stream().filter(player -> lavosTarget(player, squid) && player.distanceToSqr(squid) <= 64.0D)
                        .min(Comparator.comparingDouble(squid::distanceToSqr)).orElse(null);
            }
            // Losing every target also cancels a windup in progress by clearing the ink finish
            // time.
            if (aggressor == null) {
                squid.setTarget(null);
                tag.putLong("lotm_ink_finish", 0L);
                continue;
            }
            if (now - tag.getLongOr("lotm_spawn", now) < 60L) continue; // Grace period after spawning.
            if (tag.contains("lotm_clown_restore_ai")) continue; // Skipped while a Clown ability holds the AI.
            squid.setTarget(aggressor);
            // Ink cycle: a finish time of 0 means idle. The windup lasts 24 ticks. The burst deals
            // 2 damage within 3 blocks and opens a 70-tick recovery, and the next windup is due
            // 120 ticks after the burst. Example: windup at 1,000, burst at 1,024, recovery until
            // 1,094, next windup from 1,144.
            long next = tag.getLongOr("lotm_next_ink", now + 60L);
            long finish = tag.getLongOr("lotm_ink_finish", 0L);
            if (finish > 0L && now >= finish) {
                if (level.getDifficulty() != Difficulty.PEACEFUL) {
                    for (ServerPlayer player : level.players()) {
                        if (player.distanceToSqr(squid) <= 3.0D * 3.0D && lavosTarget(player, squid)) {
                            boolean hit = player.hurtServer(level, level.damageSources().mobAttack(squid), 2.0F);
                            // Blindness is applied only when the hit lands and the player's shared
                            // control cooldown has expired; each application renews that cooldown
                            // for 200 ticks.
                            if (hit && player.getPersistentData().getLongOr("lotm_ecology_control_until", 0L) <= now) {
                                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));
                                player.getPersistentData().putLong("lotm_ecology_control_until", now + 200L);
                            }
                        }
                    }
                }
                level.sendParticles(ParticleTypes.SQUID_INK, squid.getX(), squid.getY(), squid.getZ(), 20, 1.0D, 1.0D, 1.0D, 0.0D);
                tag.putLong("lotm_recovery_until", now + 70L);
                tag.putLong("lotm_ink_finish", 0L);
                tag.putLong("lotm_next_ink", now + 120L);
            } else if (finish == 0L && now >= next) {
                tag.putLong("lotm_ink_finish", now + 24L);
                // Each windup increments the window counter, and contain accepts at most one step
                // per window.
                tag.putLong("lotm_window", tag.getLongOr("lotm_window", 0L) + 1L);
                level.sendParticles(ParticleTypes.BUBBLE, squid.getX(), squid.getY() + 0.5D,
                        squid.getZ(), 16, 0.4D, 0.4D, 0.4D, 0.0D);
                aggressor.sendSystemMessage(L10n.component("Lula Lavos se infla — afaste-se da tinta!"), true);
            }
        }
    }

    /**
     * A valid target shares the squid's level, is alive and in survival or adventure mode, and has
     * line of sight. It needs use permission at both the squid's block and its own. For contract
     * squids it must also be the expedition owner.
     */
    private static boolean lavosTarget(ServerPlayer player, Squid squid) {
        return player.level() == squid.level() && player.isAlive() && !player.isCreative()
                && !player.isSpectator() && player.hasLineOfSight(squid)
                && mayUse(player, squid.blockPosition()) && mayUse(player, player.blockPosition())
                && (!squid.getPersistentData().getBooleanOr("lotm_drop_contract", false)
                || squid.getPersistentData().getStringOr("lotm_expedition_owner", "").equals(player.getUUID().toString()));
    }

    static void contain(ServerPlayer player, Squid squid) {
        net.minecraft.nbt.CompoundTag tag = squid.getPersistentData();
        ServerLevel level = player.level();
        long now = level.getGameTime();
        // Axe extraction counts only once the squid is contained. Before that, only shears pass
        // the tool check.
        boolean extraction = tag.getBooleanOr("lotm_contained", false) && player.getMainHandItem().is(ItemTags.AXES);
        if (!player.isAlive() || player.isCreative() || player.isSpectator()
                || (!player.getMainHandItem().is(Items.SHEARS) && !extraction)
                || player.distanceToSqr(squid) > 16.0D || !player.hasLineOfSight(squid)
                || !mayUse(player, squid.blockPosition())) {
            player.sendSystemMessage(L10n.component("Use uma tesoura perto da lula durante a recuperação após a tinta. Após conter: tesoura para sangue; machado para sangue cristalizado."), true);
            return;
        }
        // A spent squid is ignored silently, after the tool and range checks.
        if (tag.getBooleanOr("lotm_spent", false)) return;
        if (tag.getBooleanOr("lotm_drop_contract", false) && !tag.getStringOr("lotm_expedition_owner", "").equals(player.getUUID().toString())) {
            player.sendSystemMessage(L10n.component("Esta contenção pertence à expedição de outra pessoa."));
            return;
        }
        // Once contained, the tool picks the output: shears for blood, axe for crystallised blood.
        // The crystallised variant needs its texture asset. On a contract squid the tool must
        // match the reserved output, which defaults to plain blood.
        if (tag.getBooleanOr("lotm_contained", false)) {
            String output = extraction ? "reagent_sangue_cristalizado_de_lula_lavos" : "reagent_sangue_de_lula_lavos";
            if (extraction && !ExpansionAssets.png("item/reagent_sangue_cristalizado_de_lula_lavos")) {
                player.sendSystemMessage(L10n.component("A variante cristalizada não está disponível nesta instalação."), true);
                return;
            }
            if (tag.getBooleanOr("lotm_drop_contract", false)
                    && !tag.getStringOr("lotm_lavos_output", "reagent_sangue_de_lula_lavos").equals(output)) {
                String reserved = tag.getStringOr("lotm_lavos_output", "reagent_sangue_de_lula_lavos");
                player.sendSystemMessage(L10n.component("Esta expedição reservou outra porção: use "
                                + (reserved.equals("reagent_sangue_cristalizado_de_lula_lavos")
                                ? "machado para o sangue cristalizado." : "tesoura para o sangue.")),
                        true);
                return;
            }
            SpecimenExtraction.begin(player, squid, output, extraction);
            return;
        }
        // A step is accepted only during the recovery after a burst, and only once per ink window.
        // Example: three shear uses in three separate recoveries contain the squid; a second use
        // in the same recovery is refused.
        if (tag.getLongOr("lotm_recovery_until", 0L) <= now
                || tag.getLongOr("lotm_last_contain_window", -1L) == tag.getLongOr("lotm_window", 0L)) {
            player.sendSystemMessage(L10n.component("Espere uma nova recuperação da lula."), true);
            return;
        }
        // The first player to take a step owns the containment, and other players are turned away.
        String owner = tag.getStringOr("lotm_contain_owner", "");
        if (!owner.isEmpty() && !owner.equals(player.getUUID().toString())) {
            player.sendSystemMessage(L10n.component("Outra pessoa já está realizando a contenção."), true);
            return;
        }
        tag.putString("lotm_contain_owner", player.getUUID().toString());
        tag.putLong("lotm_last_contain_window", tag.getLongOr("lotm_window", 0L));
        int steps = tag.getIntOr("lotm_contain_steps", 0) + 1;
        tag.putInt("lotm_contain_steps", steps);
        player.sendSystemMessage(L10n.component("Contenção: " + steps + " / 3 recuperações."), true);
        // The third step contains the squid, stops its AI and cancels any pending ink.
        if (steps >= 3) {
            tag.putBoolean("lotm_contained", true);
            tag.putLong("lotm_ink_finish", 0L);
            squid.setNoAi(true);
            squid.setDeltaMovement(Vec3.ZERO);
            squid.setCustomName(L10n.component("Lula Lavos · contida"));
            player.sendSystemMessage(L10n.component("Contida! Interaja novamente com a tesoura para extrair o sangue por 3 s."), true);
        }
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        // The lotm_tutor_rewarded flag means only the first drop event replaces the tutor's loot
        // with a Fool sequence 9 characteristic, placed 0.4 above its feet.
        if (isTutor(event.getEntity()) && event.getEntity().level() instanceof ServerLevel level) {
            LivingEntity tutor = event.getEntity();
            net.minecraft.nbt.CompoundTag tag = tutor.getPersistentData();
            if (tag.getBooleanOr("lotm_tutor_rewarded", false)) return;
            tag.putBoolean("lotm_tutor_rewarded", true);
            event.getDrops().clear();
            event.getDrops().add(new net.minecraft.world.entity.item.ItemEntity(
                    level, tutor.getX(), tutor.getY() + 0.4D, tutor.getZ(), OccultContent.characteristic("fool", 9)));
        } else if (event.getEntity() instanceof Squid squid && isLavos(squid) && squid.level() instanceof ServerLevel level) {
            // Vanilla Lavos drops are always cleared. The reward goes through the claim log only
            // when mob drops are enabled and the killer is a permitted survival player, and for
            // contract squids only when the killer is the owner.
            event.getDrops().clear();
            if (!level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.MOB_DROPS)) return;
            if (!(event.getSource().getEntity() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator()
                    || !mayUse(player, squid.blockPosition())) return;
            if (squid.getPersistentData().getBooleanOr("lotm_drop_contract", false)
                    && !squid.getPersistentData().getStringOr("lotm_expedition_owner", "").equals(player.getUUID().toString())) return;
            int looting = EnchantmentHelper.getEnchantmentLevel(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(Enchantments.LOOTING), player);
            // Seeding from the squid's UUID fixes the drop chance and the variant coin flip for
            // each squid.
            Random random = new Random(WorldRules.mix(squid.getUUID().getMostSignificantBits(), squid.getUUID().getLeastSignificantBits(), 0L));
            // A contract squid always yields one portion of its reserved output; otherwise the
            // looting-scaled chance decides between 1 and 0. With 0 the receipt still grants the 6
            // experience and no item.
            int count = squid.getPersistentData().getBooleanOr("lotm_drop_contract", false) ? 1
                    : (random.nextDouble() < WorldRules.deathChance(looting) ? 1 : 0);
            String output = squid.getPersistentData().getBooleanOr("lotm_drop_contract", false)
                    ? squid.getPersistentData().getStringOr("lotm_lavos_output", "reagent_sangue_de_lula_lavos")
                    : (random.nextBoolean() && ExpansionAssets.png("item/reagent_sangue_cristalizado_de_lula_lavos")
                    ? "reagent_sangue_cristalizado_de_lula_lavos" : "reagent_sangue_de_lula_lavos");
            claim(level, "specimen:" + squid.getUUID(), player, output, count, 6);
        }
    }

    @SubscribeEvent
    public static void experience(LivingExperienceDropEvent event) {
        // Vanilla experience is zeroed for tutors and the three specimen kinds.
        if (isTutor(event.getEntity()) || isLavos(event.getEntity()) || isHornacis(event.getEntity())
                || MagicianEncounters.isSpecimen(event.getEntity())) event.setDroppedExperience(0);
    }
}
