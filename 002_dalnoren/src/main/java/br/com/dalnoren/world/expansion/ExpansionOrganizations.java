/*
 * Registers one villager-based contact entity type per catalog organization and drives the service
 * these contacts give players: shops, free formula books and first-visit lore. Players reach a
 * contact through mobInteract, which calls contact. That path checks access, routes a sneaking
 * player to the book flow, and otherwise refreshes the offers and opens a merchant menu whose
 * clicks re-check access. Spawned contacts are recorded per branch in ExpansionState, along with
 * per-offer trade uses. The periodic tick reads those records to orient nearby vendors and, about
 * once per game day of active time, prunes old shop counters. register must be given the mod event
 * bus before the registries are built.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.server.ExpansionFormulaSources;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.broker.MerchantEconomy;
import br.com.dalnoren.world.npc.HumanNpcPresentation;
import br.com.dalnoren.world.structures.MonumentalStructures;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Humanoid organization service actors scattered through the world. */
public final class ExpansionOrganizations {
    /**
     * Deferred entity-type register in the "lotm" namespace; it only takes effect once register
     * hands it the mod bus.
     */
    private static final DeferredRegister<EntityType<?>> TYPES =
        DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
    /**
     * Holders keyed by organization pathway id, kept in catalog order by the LinkedHashMap;
     * spawnContact and attributes look types up here.
     */
    public static final Map<String, DeferredHolder<EntityType<?>, EntityType<ContactNpc>>> CONTACTS =
        new LinkedHashMap<>();

    static {
        // Each organization gets its own type, "organization_contact_<pathway>". The factory
        // lambda captures the pathway, so every entity built from that type carries it in its
        // constructor.
        for (var organization : ExpansionWorldCatalog.INSTANCE.organizations()) {
            String path = organization.pathwayId();
            String id = "organization_contact_" + path;
            CONTACTS.put(path, TYPES.register(id, () -> EntityType.Builder
                .<ContactNpc>of((entityType, level) -> new ContactNpc(entityType, level, path),
                    MobCategory.MISC)
                .sized(0.6F, 1.95F).clientTrackingRange(8).updateInterval(3).noLootTable()
                .build(ResourceKey.create(Registries.ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath("lotm", id)))));
        }
    }

    /**
     * Entry point for mod setup: registers the types, adds the attribute listener on the mod bus,
     * and subscribes this class to the NeoForge game bus so the static trade handler receives
     * TradeWithVillagerEvent.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        bus.addListener(ExpansionOrganizations::attributes);
        NeoForge.EVENT_BUS.register(ExpansionOrganizations.class);
    }

    /**
     * Living entity types need attributes before they can spawn, so every contact type reuses the
     * plain villager attribute set.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        for (var type : CONTACTS.values()) {
            event.put(type.get(), Villager.createAttributes().build());
        }
    }

    /**
     * Villager subclass with AI switched off that serves as an organization archivist. It syncs a
     * gesture tick and a displayed sequence to clients for HumanNpcPresentation.
     */
    public static final class ContactNpc extends Villager implements HumanNpcPresentation.Actor {
        /**
         * Game tick of the last human gesture, defaulting to 0; it is written through the Actor
         * interface.
         */
        private static final EntityDataAccessor<Long> HUMAN_GESTURE =
            SynchedEntityData.defineId(ContactNpc.class, EntityDataSerializers.LONG);
        /**
         * Sequence shown to clients, starting at 9.
         */
        private static final EntityDataAccessor<Integer> VISUAL_SEQUENCE =
            SynchedEntityData.defineId(ContactNpc.class, EntityDataSerializers.INT);

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder data) {
            super.defineSynchedData(data);
            data.define(HUMAN_GESTURE, 0L);
            data.define(VISUAL_SEQUENCE, 9);
        }

        public int visualSequence() {
            return entityData.get(VISUAL_SEQUENCE);
        }

        /**
         * Only the server writes the value, and it is clamped into 5..9; for example, 3 is stored
         * as 5 and 12 as 9.
         */
        void visualSequence(int sequence) {
            if (!level().isClientSide()) {
                entityData.set(VISUAL_SEQUENCE, Math.clamp(sequence, 5, 9));
            }
        }

        @Override
        public long humanGesture() {
            return entityData.get(HUMAN_GESTURE);
        }

        @Override
        public void humanGesture(long tick) {
            entityData.set(HUMAN_GESTURE, tick);
        }

        @Override
        public void tick() {
            // Steps after super.tick run only while the entity is alive. The stock check and
            // presentation tick run on both sides, while Beyonder setup and wild powers run only
            // on the server.
            super.tick();
            if (!isAlive()) return;
            ContactStock.ensure(this);
            HumanNpcPresentation.tick(this);
            if (!level().isClientSide()) {
                BeyonderActors.initialize(this);
                WildBeyonderPowers.tick(this);
            }
            // City-quarter behaviour runs only when the contact has no attack target.
            if (getTarget() == null) CityQuarter.tickContact(this);
            // The constructor disables AI, so the look control is aimed at the trading player and
            // ticked by hand here; otherwise the head would not follow the customer.
            if (!level().isClientSide() && getTradingPlayer() != null) {
                getLookControl().setLookAt(getTradingPlayer(), 30F, 30F);
                getLookControl().tick();
            }
        }

        private final String pathway;

        public ContactNpc(EntityType<? extends Villager> entityType, Level level, String pathway) {
            super(entityType, level);
            this.pathway = pathway;
            // With AI off the contact stands still. Persistence keeps it from despawning, and
            // setAge(0) makes it an adult.
            setNoAi(true);
            setPersistenceRequired();
            setPermanentlyInvulnerable(false);
            setAge(0);
            // The "lotm_service_npc" tag marks it as a service actor for other code that checks
            // entity tags.
            entityTags().add("lotm_service_npc");
        }

        public String pathway() {
            return pathway;
        }

        /**
         * Shop and book access needs every check to pass: no target, no retaliation or hostility
         * toward the player, and either a city contact or one friendly to how it perceives the
         * player. Both must be alive and in the same level, and the player must not be a
         * spectator. The player must be within 6 blocks (36 squared) with line of sight, and
         * WorldService must allow use at both the contact's and the player's block.
         */
        public boolean canAccess(ServerPlayer player) {
            return getTarget() == null
                && !BeyonderActors.retaliating(this, player)
                && !BeyonderActors.hostile(this, player)
                && (BeyonderActors.city(this)
                    || BeyonderActors.friendly(this,
                        BeyonderActors.perceived(this, player)))
                && isAlive() && player.isAlive() && !player.isSpectator()
                && player.level() == level() && player.distanceToSqr(this) <= 36
                && player.hasLineOfSight(this) && WorldService.mayUse(player, blockPosition())
                && WorldService.mayUse(player, player.blockPosition());
        }

        /**
         * The menu stays valid only for the player currently recorded as trading partner, and only
         * while canAccess still holds.
         */
        public boolean stillValid(Player player) {
            return player instanceof ServerPlayer server && getTradingPlayer() == server
                && canAccess(server);
        }

        @Override
        public void openTradingScreen(Player player, Component title, int level) {
            // The level argument is ignored; the offers are sent as merchant level 1 with 0
            // experience and with both flags off.
            if (!(player instanceof ServerPlayer server) || !stillValid(server)) return;
            OptionalInt window = server.openMenu(new SimpleMenuProvider(
                (id, inventory, ignored) -> new ContactMenu(id, inventory, this), title));
            // If the menu fails to open, the trading partner is cleared so the contact does not
            // stay locked to this player.
            if (window.isPresent()) {
                server.sendMerchantOffers(window.getAsInt(), getOffers(), 1, 0, false, false);
            } else {
                setTradingPlayer(null);
            }
        }

        /**
         * Merchant menu that re-runs stillValid before each click or shift-move. An invalid click
         * closes the container on the server.
         */
        private static final class ContactMenu extends MerchantMenu {
            private final ContactNpc contact;
            ContactMenu(int id, Inventory inventory, ContactNpc contact) {
                super(id, inventory, contact);
                this.contact = contact;
            }
            @Override public void clicked(int slot, int button,
                    ContainerInput input, Player player) {
                if (!contact.stillValid(player)) {
                    if (player instanceof ServerPlayer server) server.closeContainer();
                    return;
                }
                super.clicked(slot, button, input, player);
            }
            @Override public ItemStack quickMoveStack(Player player, int slot) {
                // Returning EMPTY ends the shift-click loop without moving anything once access is
                // lost.
                return contact.stillValid(player) ? super.quickMoveStack(player, slot) : ItemStack.EMPTY;
            }
            @Override public void tryMoveItems(int offer) {
                // Only move payment items while the trading player is still allowed to trade.
                if (contact.getTradingPlayer() != null
                    && contact.stillValid(contact.getTradingPlayer())) {
                    super.tryMoveItems(offer);
                }
            }
        }

        @Override
        public InteractionResult mobInteract(Player player,
                InteractionHand hand) {
            // Only a main-hand interaction by a server player opens the contact flow. Both hands
            // return SUCCESS, which also keeps vanilla villager trading from opening.
            if (hand == InteractionHand.MAIN_HAND
                    && player instanceof ServerPlayer server) contact(server, this);
            return InteractionResult.SUCCESS;
        }

        /**
         * No breeding and no offspring, no item pickup, and an empty thunderHit, so lightning does
         * not turn the contact into a witch as it would a vanilla villager.
         */
        @Override public boolean canBreed() { return false; }
        @Override public Villager getBreedOffspring(ServerLevel level, AgeableMob mate) { return null; }
        @Override public boolean wantsToPickUp(ServerLevel level, ItemStack item) { return false; }
        @Override
        public void thunderHit(ServerLevel level,
                LightningBolt lightning) { }
    }

    /**
     * Returns the closest living contact within a radius clamped to 1..64, or null; for example, a
     * radius of 100 searches 64 blocks and 0 searches 1. The box is inflated by that radius and
     * then filtered by real squared distance, so corners of the box are excluded.
     */
    public static ContactNpc nearby(ServerPlayer player, int radius) {
        int bounded = Math.max(1, Math.min(64, radius));
        return player.level().getEntitiesOfClass(ContactNpc.class,
                player.getBoundingBox().inflate(bounded),
                contact -> contact.isAlive() && player.distanceToSqr(contact) <= bounded * bounded)
            .stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    /**
     * Spawns, or returns the existing, contact for a branch. It returns null for an unknown
     * pathway, missing contact assets, or a branch that is null, blank or over 200 characters.
     */
    public static ContactNpc spawnContact(ServerLevel level, BlockPos pos,
            String pathway, String branch) {
        var holder = CONTACTS.get(pathway);
        if (holder == null || !ExpansionAssets.contact(pathway)
                || branch == null || branch.isBlank() || branch.length() > 200) return null;
        ExpansionState world = ExpansionState.get(level);
        ExpansionState.Contact existing = world.contacts.get(branch);
        // A branch already recorded is never spawned twice. The recorded actor is returned only if
        // it is loaded, alive and on the same pathway; otherwise the result is null.
        if (existing != null) {
            if (!existing.pathway.equals(pathway)) return null;
            Entity entity = level
                .getEntityInAnyDimension(UUID.fromString(existing.actor));
            if (entity instanceof ContactNpc contact)
                return contact.isAlive() && contact.pathway().equals(pathway) ? contact : null;
            return null;
        }
        // Placement needs generation allowed at the position and the blocks above and below, air
        // in both body blocks, and a sturdy top face on the block below.
        if (!WorldService.mayGenerate(level, pos) || !WorldService.mayGenerate(level, pos.above())
                || !WorldService.mayGenerate(level, pos.below()) || !level.getBlockState(pos).isAir()
                || !level.getBlockState(pos.above()).isAir()
                || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(),
                    Direction.UP)) return null;
        // Name-based UUID built from world seed and branch, so the same branch in the same world
        // always yields the same entity id.
        UUID identity = UUID.nameUUIDFromBytes(("lotm:organization:" + level.getSeed()
            + ":" + branch).getBytes(StandardCharsets.UTF_8));
        ContactNpc contact = holder.get().create(level, EntitySpawnReason.EVENT);
        if (contact == null) return null;
        contact.setUUID(identity);
        contact.snapTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
        var organization = ExpansionWorldCatalog.INSTANCE.organization(pathway);
        // Persistent tags record the organization, the branch and the home position. A branch
        // starting with "village:" also marks the contact as a resident of that village.
        contact.getPersistentData().putString("lotm_organization", organization.id());
        contact.getPersistentData().putString("lotm_organization_branch", branch);
        contact.getPersistentData().putLong("lotm_city_home", pos.asLong());
        ContactStock.label(contact);
        if (branch.startsWith("village:")) {
            contact.getPersistentData().putBoolean("lotm_village_resident", true);
            contact.getPersistentData().putString("lotm_village", branch);
        }
        // If the level rejects the entity, nothing is recorded, so a later call may retry.
        if (!level.addFreshEntity(contact)) return null;
        ExpansionState.Contact record = existing == null ? new ExpansionState.Contact() : existing;
        record.branch = branch; record.pathway = pathway; record.actor = identity.toString();
        record.x = pos.getX(); record.y = pos.getY(); record.z = pos.getZ();
        // The record links branch to actor UUID and position; setDirty makes the saved data
        // persist.
        world.contacts.put(branch, record); world.setDirty();
        return contact;
    }

    /**
     * Highest sequence level the player may get from this pathway's archivist. With a current
     * sequence on the same pathway it is one below the current level, never under 5: level 7 gives
     * 6, and 5 gives 5. With no sequence or another pathway it is 9.
     */
    public static int accessibleLevel(ServerPlayer player, String pathway) {
        Catalog.Sequence current = PlayerService.state(player).currentSequence();
        return current != null && current.pathwayId().equals(pathway)
            ? Math.max(5, current.level() - 1) : 9;
    }

    /**
     * Snapshot sent for an archivist: target sequence, objective text, book status and message,
     * and one source line per ingredient.
     */
    public record Guidance(String sequenceId, int sequence, String title, String objective,
        String bookStatus, String bookMessage, List<String> ingredientRoutes) {
        /**
         * copyOf stores an unmodifiable copy, so later changes to the caller's list do not reach
         * the record.
         */
        public Guidance { ingredientRoutes = List.copyOf(ingredientRoutes); }
    }

    /**
     * Claim key for a player's free book at a given sequence. Fool books from sequence 7 up use a
     * separate "book:fool" key shape; all others share the organization-book form.
     */
    private static String bookKey(ServerPlayer player, String pathway, int sequence) {
        return pathway.equals("fool") && sequence >= 7
            ? "book:fool" + sequence + ":" + player.getUUID()
            : "organization-book:" + player.getUUID() + ":" + pathway + ":" + sequence;
    }

    /**
     * Scans every slot of the player's inventory container for the formula book item.
     */
    private static boolean hasBook(ServerPlayer player, String formulaId) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (player.getInventory().getItem(slot).is(LotmMod.item(formulaId))) return true;
        return false;
    }

    public static Guidance guidance(ServerPlayer player, ContactNpc contact) {
        int level = accessibleLevel(player, contact.pathway());
        Catalog.Sequence sequence = Catalog.INSTANCE.sequence(contact.pathway() + "_" + level);
        Catalog.Recipe recipe = Catalog.INSTANCE.recipe(sequence.recipeId());
        Catalog.Sequence current = PlayerService.state(player).currentSequence();
        String objective;
        // The objective depends on the player: no sequence yet, another pathway, already at level
        // 5 or below on this pathway, or else the next step on this pathway.
        if (current == null) {
            objective = "Primeiro passo: leia a fórmula, reúna as quatro porções e prepare a poção no Altar de Poções. Escolha seu caminho antes de beber; a escolha não é trocada pela loja.";
        } else if (!current.pathwayId().equals(contact.pathway())) {
            objective = "Você já segue " + Catalog.INSTANCE.pathway(current.pathwayId()).name()
                + ". Estes livros servem para consulta; comprar ou ler não troca seu caminho.";
        } else if (current.level() <= 5) {
            objective = "Você já alcançou a faixa jogável 9–5 deste caminho. Revise fontes, poderes e rituais no seu grimório; este arquivista mantém as fórmulas de 9 a 5.";
        } else {
            objective = "Próxima etapa: Sequência " + level + " · " + sequence.name()
                + ". Leia a fórmula, termine a atuação atual e confira as conquistas exatas em Rituais antes de beber. Habilidades adquiridas não dependem de contratos.";
        }
        String status = "available";
        // Replacement price is 4 + 2 × (9 − level) emeralds: 4 at sequence 9, 12 at sequence 5.
        String bookMessage = "Agache e interaja para receber um exemplar gratuito desta etapa. Reposição: "
            + (4 + 2 * (9 - level)) + " esmeraldas na loja.";
        // Status precedence: a pending claim beats a book already held, which beats an earlier
        // claim having an owner; failing all three the book stays "available". An IOException from
        // the claim store makes it "unavailable".
        try {
            String key = bookKey(player, contact.pathway(), level);
            if (WorldService.claimPending(player.level(), key)) {
                status = "pending"; bookMessage = "Seu livro está guardado em custódia. Libere um slot e interaja com este arquivista para recebê-lo; não precisa pagar.";
            } else if (hasBook(player, recipe.bookItemId())) {
                status = "in_inventory"; bookMessage = "Fórmula física no inventário. Use o livro para consultar porções, biomas, ferramentas e rituais; ele volta após o preparo.";
            } else if (WorldService.claimOwner(player.level(), key) != null) {
                status = "replacement"; bookMessage = "O exemplar gratuito desta etapa já foi entregue. Se o perdeu, compre a reposição por "
                    + (4 + 2 * (9 - level)) + " esmeraldas; ler no grimório não substitui o livro físico do altar.";
            }
        } catch (IOException failure) {
            status = "unavailable";
            bookMessage = "O arquivo de entregas está temporariamente indisponível. O livro não foi duplicado nem cobrado; tente novamente.";
        }
        // City contacts replace the available or replacement message with a localization key.
        if (contact.getPersistentData().contains("lotm_city")
                && (status.equals("available") || status.equals("replacement"))) {
            bookMessage = "lotm.city.formula_hint";
        }
        // Checked last, so creative and spectator players always see "preview", whatever the claim
        // state.
        if (player.isCreative() || player.isSpectator()) {
            status = "preview";
            bookMessage = "Consulta de receitas disponível. A entrega gratuita exige jogador vivo em sobrevivência.";
        }
        List<String> routes = new ArrayList<>();
        for (String ingredient : recipe.inputItemIds()) {
            routes.add(LotmMod.itemName(ingredient) + ": " + ExpansionFormulaSources.summary(ingredient));
        }
        return new Guidance(sequence.id(), level, "Sequência " + level
            + " · " + sequence.name(), objective, status, bookMessage, routes);
    }

    /**
     * Grants the free book through a one-time claim keyed by bookKey. It refuses dead players or
     * contacts, other levels, distances over 6 blocks, protected positions, and spectator or
     * creative players.
     */
    public static boolean offerBook(ServerPlayer player, ContactNpc contact) {
        if (!player.isAlive() || !contact.isAlive() || player.level() != contact.level()
                || player.distanceToSqr(contact) > 36
                || !WorldService.mayUse(player, contact.blockPosition())
                || player.isSpectator() || player.isCreative()) return false;
        int level = accessibleLevel(player, contact.pathway());
        String item = "formula_book_" + contact.pathway() + "_" + level;
        return WorldService.claim(player.level(), bookKey(player, contact.pathway(), level),
            player, item, 1, 0);
    }

    /**
     * The distance and level check runs first, so a far player only gets the approach hint.
     */
    public static void offerBookWithFeedback(ServerPlayer player, ContactNpc contact) {
        if (!contact.isAlive() || player.level() != contact.level()
                || player.distanceToSqr(contact) > 36) {
            player.sendSystemMessage(L10n.component(
                "Aproxime-se do arquivista a até 6 blocos para solicitar a fórmula."), true);
            return;
        }
        boolean granted = offerBook(player, contact);
        // Guidance is built after the claim attempt, so the message reflects the result, for
        // example a book that just arrived in the inventory.
        Guidance guide = guidance(player, contact);
        player.sendSystemMessage(L10n.component(guide.title() + ": " + guide.bookMessage()), true);
        // The extra warning is shown only when nothing was granted yet the status still reads
        // "available".
        if (!granted && guide.bookStatus().equals("available")) {
            player.sendSystemMessage(L10n.component(
                "O livro não pôde ser entregue. Verifique a proteção do local e tente novamente."), true);
        }
    }

    /**
     * Main interaction path. Access is checked first, then pending deliveries are handed out
     * before either the book flow or the shop.
     */
    public static void contact(ServerPlayer player, ContactNpc contact) {
        if (!contact.canAccess(player)) return;
        ServerLevel level = player.level();
        WorldService.deliverPending(player);
        var organization = ExpansionWorldCatalog.INSTANCE.organization(contact.pathway());
        // Sneaking requests the formula book and never opens the shop.
        if (player.isShiftKeyDown()) {
            offerBookWithFeedback(player, contact);
            return;
        }
        // The site is found by matching the contact's UUID against the recorded actor ids.
        ExpansionState.Contact site = ExpansionState.get(level).contacts.values().stream()
            .filter(record -> contact.getUUID().toString().equals(record.actor)).findFirst().orElse(null);
        if (site != null) {
            String lore = MonumentalStructures.loreForBranch(site.branch);
            String seenKey = "lotm_visited_organization_" + contact.pathway();
            // Branch lore is shown once per pathway, tracked by a boolean flag in the player's
            // persistent data.
            if (lore != null && !player.getPersistentData().getBooleanOr(seenKey, false)) {
                player.getPersistentData().putBoolean(seenKey, true);
                player.sendSystemMessage(L10n.component(lore));
            }
        }
        // Only one contact per pathway may trade at a time, because they share stock; if another
        // one is trading, this one refuses.
        for (var entity : level.getAllEntities()) {
            if (entity instanceof ContactNpc other && other != contact
                    && other.pathway().equals(contact.pathway()) && other.isTrading()) {
                player.sendSystemMessage(L10n.component("Outro arquivo desta organização está negociando. Aguarde o término da compra para atualizar o estoque compartilhado."), true);
                return;
            }
        }
        // The same player may reopen a contact they already trade with; any other player is turned
        // away.
        if (contact.isTrading() && contact.getTradingPlayer() != player) {
            player.sendSystemMessage(L10n.component("Este arquivista está atendendo outro jogador. Aguarde a loja fechar."), true);
            return;
        }
        // Offers are rebuilt before the trading partner is set and the screen opens, so the menu
        // shows current stock.
        contact.setOffers(ContactStock.offers(contact));
        contact.setTradingPlayer(player);
        contact.openTradingScreen(player,
            L10n.component(organization.name() + " Arquivo e ferramentas"), 1);
    }

    private static MerchantOffers offers(ServerPlayer player, String pathway, boolean bookshop) {
        Map<String, Integer> uses = ExpansionState.get(player.level()).tradeUses;
        MerchantOffers result = new MerchantOffers();
        List<Item> trial = List.of(Items.BREAD, Items.SHEARS, Items.IRON_PICKAXE, Items.BRUSH);
        int[] prices = {1, 3, 4, 3};
        for (int i = 0; i < trial.size(); i++) {
            result.add(new MerchantOffer(new ItemCost(BrokerContent.PENNY.get(), prices[i] * 8),
                Optional.empty(), new ItemStack(trial.get(i), i == 0 ? 2 : 1),
                uses.getOrDefault(pathway + ":" + i, 0), 16, 0, 0F));
        }
        int first = accessibleLevel(player, pathway);
        for (int level = 9; level >= first; level--) {
            int index = 4 + (9 - level);
            result.add(new MerchantOffer(
                MerchantEconomy.cost(MerchantEconomy.formulaPrice(level)),
                Optional.empty(),
                new ItemStack(LotmMod.item("formula_book_" + pathway + "_" + level)),
                uses.getOrDefault(pathway + ":" + index, 0), 16, 0, 0F));
        }
        return result;
    }

    @SubscribeEvent
    public static void trade(TradeWithVillagerEvent event) {
        if (event.getAbstractVillager() instanceof ContactNpc vendor
                && event.getEntity().level() instanceof ServerLevel level) {
            // The offer is found in the vendor's current list, and offers not in that list are
            // ignored. The stored use count is keyed by the stock key plus the index.
            int index = vendor.getOffers().indexOf(event.getMerchantOffer());
            if (index < 0) return;
            ExpansionState data = ExpansionState.get(level);
            String key = ContactStock.key(vendor) + index;
            // Keeping the maximum means the saved count never goes down, even if a rebuilt offer
            // reports fewer uses.
            data.tradeUses.put(key,
                Math.max(data.tradeUses.getOrDefault(key, 0), event.getMerchantOffer().getUses()));
            data.setDirty();
        }
    }

    /**
     * A record counts as active only when its chunk and entities are loaded and a player is within
     * 96 blocks. Active vendors get their home position backfilled and turn toward any player
     * within 8 blocks while not trading.
     */
    public static void tick(ServerLevel level) {
        ExpansionState data = ExpansionState.get(level);
        boolean active = false;
        for (ExpansionState.Contact record : data.contacts.values()) {
            if (!level.hasChunkAt(new BlockPos(record.x, record.y, record.z))
                    || !level.areEntitiesLoaded(ChunkPos
                        .containing(new BlockPos(record.x, record.y, record.z)).pack())
                    || level.getNearestPlayer(record.x, record.y, record.z, 96D, false) == null) continue;
            active = true;
            var entity = level.getEntityInAnyDimension(UUID.fromString(record.actor));
            if (entity instanceof ContactNpc vendor) {
                if (!vendor.getPersistentData().contains("lotm_city_home")) {
                    vendor.getPersistentData().putLong("lotm_city_home",
                        new BlockPos(record.x, record.y, record.z).asLong());
                }
                Player nearby = level.getNearestPlayer(vendor, 8.0);
                if (nearby != null && !vendor.isTrading()) {
                    vendor.getLookControl().setLookAt(nearby, 30F, 30F);
                    vendor.setYBodyRot(vendor.getYHeadRot());
                }
            }
        }
        if (active) {
            // Each call that finds an active record adds 200 to the counter. At 24000, one game
            // day, it resets and shop keys are pruned.
            data.serviceActiveTicks += 200;
            if (data.serviceActiveTicks >= 24_000) {
                data.serviceActiveTicks = 0;
                // Shop keys are "shop:<day>:…"; an entry is removed when its day is more than two
                // days old. For example, on day 13 a key for day 10 goes (10 < 11), while one for
                // day 11 stays.
                data.tradeUses.entrySet().removeIf(entry -> entry.getKey().startsWith("shop:")
                    && Long.parseLong(entry.getKey().split(":", 3)[1]) < MerchantEconomy.day(level) - 2L);
            }
            data.setDirty();
        }
    }

    private ExpansionOrganizations() { }
}
