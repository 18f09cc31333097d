/*
 * A villager subclass that acts as a human Beyonder NPC. It has a fixed pathway, sequence, skin
 * and body type, sells from a daily stock, runs its powers and corruption through outside
 * services, and can lose control into a corrupted body. Identity and corruption state sit in
 * synced entity data so clients can draw them. configure must run once before the entity ticks or
 * trades; a save loaded without that flag is configured from its stored identity. Trading runs
 * mobInteract, canOpenTrade, prepareOffers, openTradingScreen, and GuardedMerchantMenu rechecks
 * stillValid on every menu action.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.artifact.ArtifactLoot;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.occult.CorruptionBody;
import br.com.dalnoren.occult.CorruptionForm;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.presentation.CorruptionSounds;
import br.com.dalnoren.progression.DemigodProgression;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.broker.MerchantEconomy;
import br.com.dalnoren.world.npc.HumanNpcPresentation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class WildBeyonderEntity extends Villager implements HumanNpcPresentation.Actor {
    /**
     * Synced long that HumanNpcPresentation reads and writes through the Actor accessors below.
     */
    private static final EntityDataAccessor<Long> HUMAN_GESTURE = SynchedEntityData.defineId(
            WildBeyonderEntity.class, EntityDataSerializers.LONG);

    @Override
    public long humanGesture() {
        return entityData.get(HUMAN_GESTURE);
    }

    @Override
    public void humanGesture(long value) {
        entityData.set(HUMAN_GESTURE, value);
    }

    /**
     * Corruption state is synced so clients can draw the corrupted body; CORRUPTION_ATTACK only
     * holds phases 0 to 3 because corruptionAttack clamps it.
     */
    private static final EntityDataAccessor<Boolean> CORRUPTED = SynchedEntityData.defineId(
            WildBeyonderEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Long> CORRUPTION_START = SynchedEntityData.defineId(
            WildBeyonderEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<String> CORRUPTION_OWNER = SynchedEntityData.defineId(
            WildBeyonderEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> CORRUPTION_ATTACK = SynchedEntityData.defineId(
            WildBeyonderEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> CORRUPTION_ATTACK_START = SynchedEntityData.defineId(
            WildBeyonderEntity.class, EntityDataSerializers.LONG);

    /**
     * Identity fields; defineSynchedData starts them as pathway "fool", sequence 9, skin 0, not
     * slim, which configure or a load then replaces.
     */
    private static final EntityDataAccessor<String> PATH = SynchedEntityData.defineId(
            WildBeyonderEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> SEQUENCE = SynchedEntityData.defineId(
            WildBeyonderEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SKIN = SynchedEntityData.defineId(
            WildBeyonderEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SLIM = SynchedEntityData.defineId(
            WildBeyonderEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> ABILITY = SynchedEntityData.defineId(
            WildBeyonderEntity.class, EntityDataSerializers.STRING);
    /**
     * Counts down by one each server tick in tick(); the tick that reaches 0 also clears ABILITY.
     */
    private static final EntityDataAccessor<Integer> CAST_TICKS = SynchedEntityData.defineId(
            WildBeyonderEntity.class, EntityDataSerializers.INT);
    /**
     * Set on bodies made to carry a bound soul (the Black Knight's flock); clients draw them as a
     * translucent soul.
     */
    private static final EntityDataAccessor<Boolean> MANIFESTED_SOUL = SynchedEntityData.defineId(
            WildBeyonderEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Not synced; saved as LotmWildConfigured. It blocks a second identity in configure and gates
     * both tick() and canOpenTrade.
     */
    private boolean configured;
    /**
     * Uses already spent per stock key in the current stock day, kept in insertion order for
     * saving. prepareOffers clears it when the day changes, and loading keeps at most 40 keys with
     * at most 64 uses each.
     */
    private final Map<String, Integer> stockUses = new LinkedHashMap<>();
    /**
     * Parallel to the current offers list: entry i is the stock key of offer i, which is how
     * syncStockUses maps an offer's uses back to its key.
     */
    private final List<String> visibleStockKeys = new ArrayList<>();

    /**
     * The vanilla villager brain, pickup and despawning are switched off, and the tags mark the
     * body as a combat actor. The entity gives no experience when killed.
     */
    public WildBeyonderEntity(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        setNoAi(true);
        setCanPickUpLoot(false);
        setPersistenceRequired();
        setAge(0);
        entityTags().add("lotm_wild_beyonder");
        entityTags().add("lotm_combat_actor");
        getPersistentData().putBoolean("lotm_combat_actor", true);
        xpReward = 0;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(HUMAN_GESTURE, 0L);
        builder.define(PATH, "fool");
        builder.define(SEQUENCE, 9);
        builder.define(SKIN, 0);
        builder.define(SLIM, false);
        builder.define(ABILITY, "");
        builder.define(CAST_TICKS, 0);
        builder.define(MANIFESTED_SOUL, false);
        builder.define(CORRUPTED, false);
        builder.define(CORRUPTION_START, 0L);
        builder.define(CORRUPTION_OWNER, "");
        builder.define(CORRUPTION_ATTACK, 0);
        builder.define(CORRUPTION_ATTACK_START, 0L);
    }

    public String pathway() { return entityData.get(PATH); }
    public int sequence() { return entityData.get(SEQUENCE); }
    public int skinVariant() { return entityData.get(SKIN); }
    public boolean slim() { return entityData.get(SLIM); }
    public String currentAbility() { return entityData.get(ABILITY); }
    public int castTicks() { return entityData.get(CAST_TICKS); }
    public boolean configured() { return configured; }
    public boolean corrupted() { return entityData.get(CORRUPTED); }
    public boolean manifestedSoul() { return entityData.get(MANIFESTED_SOUL); }
    public void manifestedSoul(boolean value) { entityData.set(MANIFESTED_SOUL, value); }

    /**
     * A corrupted body takes its width and height from CorruptionForm, with the eye at 84% of the
     * height; for example, a height of 2.5 puts the eye at 2.1.
     */
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        if (!corrupted()) return super.getDefaultDimensions(pose);
        CorruptionForm form = new CorruptionForm(pathway(), sequence());
        return EntityDimensions.scalable(form.width(), form.height()).withEyeHeight(form.height() * 0.84F);
    }

    public long corruptionStarted() { return entityData.get(CORRUPTION_START); }
    public String corruptionOwner() { return entityData.get(CORRUPTION_OWNER); }
    public int corruptionAttack() { return entityData.get(CORRUPTION_ATTACK); }
    public long corruptionAttackStarted() { return entityData.get(CORRUPTION_ATTACK_START); }

    /**
     * The phase is clamped before it is stored: phase 5 is stored as 3 and phase -1 as 0. The
     * start tick is stored unchanged.
     */
    public void corruptionAttack(int phase, long start) {
        entityData.set(CORRUPTION_ATTACK, Math.clamp(phase, 0, 3));
        entityData.set(CORRUPTION_ATTACK_START, start);
    }

    /**
     * The owner is stored as a UUID string; an empty string means no owner, which is also what a
     * load falls back to for an unreadable value.
     */
    public void corruptionOwner(UUID owner) {
        entityData.set(CORRUPTION_OWNER, owner.toString());
    }

    /**
     * Calling it twice changes nothing. The flag is set first, then sanity drops to 0, any open
     * trade is closed, the start tick is recorded and CorruptionBody sets up the body. Only then
     * is health filled to the max health in effect after that setup, and the name becomes the
     * corrupted form.
     */
    public void becomeCorrupted() {
        if (corrupted()) return;
        entityData.set(CORRUPTED, true);
        getPersistentData().putDouble("lotm_sanity", 0);
        if (getTradingPlayer() instanceof ServerPlayer player) player.closeContainer();
        setTradingPlayer(null);
        entityData.set(CORRUPTION_START, level().getGameTime());
        CorruptionBody.initialize(this);
        setHealth(getMaxHealth());
        setCustomName(Component.translatable("lotm.occult.corrupted_name",
                L10n.component(Catalog.INSTANCE.pathway(pathway()).name()), sequence()));
        setPersistenceRequired();
    }

    /**
     * A first call writes the identity, then sets rank attributes before filling health so health
     * reaches the new maximum. Equipment and name are set from the stored sequence. A later call
     * with the same identity does nothing, and any different identity throws.
     */
    public void configure(String path, int sequence, int skin, boolean slim) {
        // Sequences 5 through 9 (and a supported demigod Sequence 4, as CorruptionForm takes for a
        // lost-control body) and skins 0 through 7 are accepted.
        if (Catalog.INSTANCE.pathway(path) == null || !DemigodProgression.rank(path, sequence)
                || skin < 0 || skin > 7) {
            throw new IllegalArgumentException("Invalid wild Beyonder identity");
        }
        if (configured) {
            if (pathway().equals(path) && sequence() == sequence
                    && skinVariant() == skin && slim() == slim) return;
            throw new IllegalStateException("A wild Beyonder identity cannot be rerolled");
        }
        entityData.set(PATH, path);
        entityData.set(SEQUENCE, sequence);
        entityData.set(SKIN, skin);
        entityData.set(SLIM, slim);
        configured = true;
        applyRankAttributes();
        setHealth(getMaxHealth());
        equipRank();
        updateIdentityName();
    }

    /**
     * Requires a configured entity and a non-blank key of at most 512 characters. Once a guard has
     * a dungeon key, a different key throws; the same key may be applied again.
     */
    public void configureDungeonGuard(String dungeonKey) {
        if (!configured || dungeonKey == null || dungeonKey.isBlank()
                || dungeonKey.length() > 512) {
            throw new IllegalArgumentException(
                    "A configured dungeon guard requires a dungeon identity");
        }
        CompoundTag tag = getPersistentData();
        String previous = tag.getStringOr("lotm_dungeon_guard", "");
        if (!previous.isBlank() && !previous.equals(dungeonKey)) {
            throw new IllegalStateException("A dungeon guard cannot change its dungeon");
        }
        tag.putString("lotm_dungeon_guard", dungeonKey);
        if (!tag.getBooleanOr("lotm_dungeon_unstable", false)) {
            // Per-entity starting sanity between 12 and 18, never raising the current value
            double initial = 12 + Math.floorMod(getUUID().getLeastSignificantBits(), 7);
            // For example, least significant bits of -10 give floorMod 4 and a starting sanity of
            // 16. A current sanity of 20 is lowered to 16, a current sanity of 9 stays 9, and a
            // non-finite current value is replaced by 16.
            double current = OccultService.sanity(this);
            tag.putDouble("lotm_sanity", Double.isFinite(current)
                    ? Math.max(0, Math.min(initial, current)) : initial);
            // The flag makes this lowering happen once per guard; tick() calls this method again
            // for a guard that still lacks the flag, with its stored key.
            tag.putBoolean("lotm_dungeon_unstable", true);
            BeyonderActors.stopTrading(this);
            WildBeyonderPowers.resetTransient(this);
        }
        setPersistenceRequired();
    }

    /**
     * A null id is treated as empty. An id longer than 160 characters is stored as empty, but
     * CAST_TICKS is still set. Ticks are clamped to 0..400, and only an empty id clears the
     * presentation.
     */
    public void castVisual(String abilityId, int remainingTicks) {
        String id = abilityId == null ? "" : abilityId;
        entityData.set(ABILITY, id.length() <= 160 ? id : "");
        entityData.set(CAST_TICKS, Math.max(0, Math.min(400, remainingTicks)));
        if (id.isEmpty()) HumanNpcPresentation.clear(this);
    }

    private void updateIdentityName() {
        // Builds "<rank name> · Seq. <n> · <pathway name>" from the catalog entry keyed
        // "<pathway>_<sequence>". The name tag is hidden unless the player looks at the entity.
        Catalog.Sequence rank = Catalog.INSTANCE.sequence(pathway() + "_" + sequence());
        setCustomName(L10n.component(rank.name() + " · Seq. " + sequence()
                + " · " + Catalog.INSTANCE.pathway(pathway()).name()));
        setCustomNameVisible(false);
    }

    /**
     * Attack damage is 3 + (9 - sequence): sequence 9 gives 3, sequence 5 gives 7, sequence 4
     * gives 8. Health is not changed here, so callers set it afterwards.
     */
    private void applyRankAttributes() {
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(SequenceVitals.healthForLevel(sequence()));
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(3 + (9 - sequence()));
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.27);
    }

    public void advanceResident() {
        // Allowed only for residents that are not corrupted and are above sequence 5, so an
        // advance never goes below 5. The && binds before ||, so either residency test is enough.
        if (!getPersistentData().contains("lotm_resident") && !BeyonderActors.villageResident(this)
                || corrupted() || sequence() <= 5) {
            throw new IllegalStateException("resident_progression");
        }
        float old = getMaxHealth();
        double before = WildBeyonderPowers.spirituality(this);
        double oldSpirit = WildBeyonderSpellbook.maxSpirituality(sequence());
        entityData.set(SEQUENCE, sequence() - 1);
        applyRankAttributes();
        // The gain in max health is added to current health. For example, with max 20 rising to 30
        // and health 15, health becomes min(30, 25) = 25.
        setHealth(Math.min(getMaxHealth(), getHealth() + getMaxHealth() - old));
        double cap = WildBeyonderSpellbook.maxSpirituality(sequence());
        // Spirituality moves by the change of the cap: before 40, old cap 50 and new cap 80 give
        // min(80, 70) = 70.
        getPersistentData().putDouble("lotm_wild_power_sp",
                Math.min(cap, before + cap - oldSpirit));
        equipRank();
        updateIdentityName();
        WildBeyonderPowers.resetTransient(this);
    }

    /**
     * Mirrors the sequence of a body's own progression (a controlled body, which may pass the
     * wild range) onto its native identity: health and spirituality move by the change of their
     * caps as in advanceResident, and the rank equipment and name follow. An unknown pathway or
     * sequence is refused; the same identity changes nothing.
     */
    public void reconcileControlledSequence(String pathwayId, int level) {
        // Only catalog presence is checked, so sequences outside what configure accepts are
        // allowed here.
        if (Catalog.INSTANCE.pathway(pathwayId) == null || Catalog.INSTANCE.sequence(pathwayId + "_" + level) == null) {
            throw new IllegalArgumentException("Invalid controlled Beyonder identity");
        }
        if (pathway().equals(pathwayId) && sequence() == level) return;
        float old = getMaxHealth();
        double before = WildBeyonderPowers.spirituality(this);
        double oldSpirit = WildBeyonderSpellbook.maxSpirituality(sequence());
        entityData.set(PATH, pathwayId);
        entityData.set(SEQUENCE, level);
        applyRankAttributes();
        // The floor of 1 keeps a drop in max health from killing the body. For example, health 5
        // with max falling from 40 to 20 gives 5 - 20 = -15, which is raised to 1.
        setHealth(Math.min(getMaxHealth(), Math.max(1F, getHealth() + getMaxHealth() - old)));
        double cap = WildBeyonderSpellbook.maxSpirituality(sequence());
        // Clamped to 0..cap, so a lower new cap can't leave negative spirituality. Unlike
        // advanceResident, this leaves transient power state alone.
        getPersistentData().putDouble("lotm_wild_power_sp", Math.max(0, Math.min(cap, before + cap - oldSpirit)));
        equipRank();
        updateIdentityName();
    }

    private void equipRank() {
        // Sequences 5 to 8 get netherite, diamond, iron and chainmail; every other sequence gets
        // leather.
        Item[] armor = switch (sequence()) {
            case 5 -> new Item[] {Items.NETHERITE_BOOTS, Items.NETHERITE_LEGGINGS,
                    Items.NETHERITE_CHESTPLATE, Items.NETHERITE_HELMET};
            case 6 -> new Item[] {Items.DIAMOND_BOOTS, Items.DIAMOND_LEGGINGS,
                    Items.DIAMOND_CHESTPLATE, Items.DIAMOND_HELMET};
            case 7 -> new Item[] {Items.IRON_BOOTS, Items.IRON_LEGGINGS,
                    Items.IRON_CHESTPLATE, Items.IRON_HELMET};
            case 8 -> new Item[] {Items.CHAINMAIL_BOOTS, Items.CHAINMAIL_LEGGINGS,
                    Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_HELMET};
            default -> new Item[] {Items.LEATHER_BOOTS, Items.LEATHER_LEGGINGS,
                    Items.LEATHER_CHESTPLATE, Items.LEATHER_HELMET};
        };
        EquipmentSlot[] slots = {
                EquipmentSlot.FEET, EquipmentSlot.LEGS,
                EquipmentSlot.CHEST, EquipmentSlot.HEAD
        };
        // The two arrays are parallel, both ordered feet, legs, chest, head.
        for (int i = 0; i < slots.length; i++) setItemSlot(slots[i], new ItemStack(armor[i]));
        // Every slot gets a drop chance of 0, then the equipment is handed to
        // ArtifactLoot.rememberEquipment.
        for (EquipmentSlot slot : EquipmentSlot.values()) setDropChance(slot, 0);
        ArtifactLoot.rememberEquipment(this);
    }

    @Override
    public void tick() {
        super.tick();
        // Runs only on the server, for configured living entities.
        if (!(level() instanceof ServerLevel) || !configured || !isAlive()) return;
        if (BeyonderActors.dungeonGuard(this)
                && !getPersistentData().getBooleanOr("lotm_dungeon_unstable", false)) {
            configureDungeonGuard(getPersistentData().getStringOr("lotm_dungeon_guard", ""));
        }
        HumanNpcPresentation.tick(this);
        // For example, castVisual(id, 3) counts 2, 1, 0 over three ticks and clears the ability on
        // the third.
        if (castTicks() > 0) {
            entityData.set(CAST_TICKS, castTicks() - 1);
            if (castTicks() == 0) entityData.set(ABILITY, "");
        }
        // Closes the screen as soon as any trade condition fails, such as distance, line of sight
        // or a new target.
        if (getTradingPlayer() instanceof ServerPlayer player && !stillValid(player)) {
            player.closeContainer();
            setTradingPlayer(null);
        }
        // Exactly one branch runs: a corrupted body ticks CorruptionBody, an idle body ticks its
        // powers, and a trading body stands still and faces the trader. Look control is ticked
        // here directly because the entity was created with no AI. OccultService.tickWild runs on
        // every branch.
        if (corrupted()) CorruptionBody.tick(this);
        else if (!isTrading()) WildBeyonderPowers.tick(this);
        else if (getTradingPlayer() != null) {
            getNavigation().stop();
            getLookControl().setLookAt(getTradingPlayer(), 30, 30);
            getLookControl().tick();
        }
        OccultService.tickWild(this);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand acts. On the client SUCCESS is returned without any work, and the
        // server decides.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        if (corrupted()) return InteractionResult.PASS;
        if (!canOpenTrade(serverPlayer)) {
            // Friendly relations that are not retaliating get the generic "can't trade now" hint;
            // otherwise the player sees the relation label. The true flag sends the text to the
            // action bar.
            serverPlayer.sendSystemMessage(L10n.component(
                    WildBeyonderRelations.relation(pathway(),
                            WildBeyonderRelations.playerPath(serverPlayer))
                            == WildBeyonderRules.Relation.FRIENDLY
                            && !WildBeyonderRelations.retaliating(this, serverPlayer)
                            ? "Este Beyonder não pode negociar agora. Aproxime-se fora de combate."
                            : WildBeyonderRelations.label(this, serverPlayer)),
                    true);
            return InteractionResult.SUCCESS;
        }
        // Only one trader at a time.
        if (isTrading() && getTradingPlayer() != serverPlayer) {
            serverPlayer.sendSystemMessage(L10n.component("Este viajante já está negociando com alguém."), true);
            return InteractionResult.SUCCESS;
        }
        // The same player opening again has the old screen closed first, so offers are rebuilt
        // from current stock.
        if (getTradingPlayer() == serverPlayer) serverPlayer.closeContainer();
        prepareOffers(serverPlayer);
        setTradingPlayer(serverPlayer);
        getNavigation().stop();
        openTradingScreen(serverPlayer, L10n.component(
                Catalog.INSTANCE.pathway(pathway()).name() + " · Viajante Seq. " + sequence()), 1);
        return InteractionResult.SUCCESS;
    }

    /**
     * 36 is a squared distance, so a player must be within 6 blocks. Because stillValid reuses
     * this, every condition is checked each tick and on each menu action, not only on opening.
     */
    public boolean canOpenTrade(ServerPlayer player) {
        return configured && !corrupted() && !WildBeyonderPowers.controlled(this) && isAlive()
                && player.isAlive() && !player.isSpectator() && player.level() == level()
                && distanceToSqr(player) <= 36
                && hasLineOfSight(player) && getTarget() == null
                && WildBeyonderRelations.canTrade(this, player)
                && WorldService.mayUse(player, blockPosition());
    }

    public boolean stillValid(Player player) {
        return player instanceof ServerPlayer sp && getTradingPlayer() == player && canOpenTrade(sp);
    }

    /**
     * Syncing first saves the uses shown in the previous offers under their keys before the key
     * list is cleared. A stored day that differs from the current cycle, including the default -1,
     * clears all uses before the new stock is listed.
     */
    public void prepareOffers(ServerPlayer player) {
        syncStockUses();
        visibleStockKeys.clear();
        MerchantOffers result = new MerchantOffers();
        long cycle = MerchantEconomy.day((ServerLevel) level());
        if (getPersistentData().getLongOr("lotm_stock_day", -1) != cycle) {
            stockUses.clear();
            getPersistentData().putLong("lotm_stock_day", cycle);
        }
        // The stock list depends on pathway, sequence, this entity's UUID and the day cycle.
        for (MerchantEconomy.Stock entry : MerchantEconomy.stock(
                pathway(), sequence(), getUUID(), cycle)) {
            addOffer(result, entry.key(), entry.item(), entry.pennies(), entry.limit());
        }
        setOffers(result);
    }

    /**
     * Ids with the "minecraft:" prefix come from the vanilla item registry; all other ids go
     * through LotmMod.item.
     */
    private static Item item(String id) {
        return id.startsWith("minecraft:")
                ? BuiltInRegistries.ITEM.getValue(Identifier.parse(id))
                : LotmMod.item(id);
    }

    /**
     * Each key is appended in offer order to keep the two lists parallel. Uses are restored from
     * stockUses so a rebuilt list shows what was already bought. Experience and price multiplier
     * are 0, so trades give no XP and demand doesn't move prices.
     */
    private void addOffer(MerchantOffers offers, String key, Item item, int price, int maximum) {
        visibleStockKeys.add(key);
        offers.add(new MerchantOffer(
                MerchantEconomy.cost(price), Optional.empty(), new ItemStack(item),
                stockUses.getOrDefault(key, 0), maximum, 0, 0));
    }

    /**
     * Merging with max means a stored count never goes down; stored 2 with an offer showing 3
     * becomes 3. Looping to the shorter list skips offers without a key, such as the empty list
     * set on load.
     */
    private void syncStockUses() {
        if (offers == null) return;
        for (int i = 0; i < Math.min(offers.size(), visibleStockKeys.size()); i++) {
            stockUses.merge(visibleStockKeys.get(i), offers.get(i).getUses(), Math::max);
        }
    }

    /**
     * Syncs first so the count includes trades made in a screen that is still open.
     */
    public int usedStock(String key) {
        syncStockUses();
        return stockUses.getOrDefault(key, 0);
    }

    /**
     * Syncing after the base handling copies the completed trade's use count into stockUses at
     * once.
     */
    @Override
    public void notifyTrade(MerchantOffer offer) {
        super.notifyTrade(offer);
        syncStockUses();
    }

    @Override
    public void openTradingScreen(Player player, Component title, int level) {
        // stillValid needs the trading player to be set already, which mobInteract does before
        // calling this.
        if (!(player instanceof ServerPlayer serverPlayer) || !stillValid(player)) return;
        OptionalInt window = serverPlayer.openMenu(new SimpleMenuProvider(
                (id, inventory, viewer) -> new GuardedMerchantMenu(id, inventory, this), title));
        // If the menu doesn't open, the trading player is cleared so the entity isn't left in a
        // trading state. Otherwise offers are sent at merchant level 1 with no XP, progress bar or
        // restocking.
        if (window.isPresent()) {
            serverPlayer.sendMerchantOffers(window.getAsInt(), getOffers(), 1, 0, false, false);
        } else {
            setTradingPlayer(null);
        }
    }

    /**
     * Rechecks the trade conditions on clicks, shift-clicks and offer selection. A failed click
     * also closes the screen, and a failed shift-click moves nothing.
     */
    static final class GuardedMerchantMenu extends MerchantMenu {
        private final WildBeyonderEntity merchant;

        GuardedMerchantMenu(int id, Inventory inventory, WildBeyonderEntity merchant) {
            super(id, inventory, merchant);
            this.merchant = merchant;
        }

        @Override
        public void clicked(int slot, int button, ContainerInput input, Player player) {
            if (!merchant.stillValid(player)) {
                if (player instanceof ServerPlayer server) server.closeContainer();
                return;
            }
            super.clicked(slot, button, input, player);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int slot) {
            return merchant.stillValid(player)
                    ? super.quickMoveStack(player, slot)
                    : ItemStack.EMPTY;
        }

        @Override
        public void tryMoveItems(int offer) {
            // Offer selection carries no player, so the merchant's current trading player is
            // checked instead.
            if (merchant.getTradingPlayer() != null
                    && merchant.stillValid(merchant.getTradingPlayer())) {
                super.tryMoveItems(offer);
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // Syncs before writing so uses from an open screen are saved. Each stock entry is written
        // as a row with its key and used count.
        syncStockUses();
        super.addAdditionalSaveData(out);
        out.putBoolean("LotmWildConfigured", configured);
        out.putString("LotmWildPath", pathway());
        out.putInt("LotmWildSequence", sequence());
        out.putInt("LotmWildSkin", skinVariant());
        out.putBoolean("LotmWildSlim", slim());
        out.putBoolean("LotmCorrupted", corrupted());
        out.putBoolean("LotmManifestedSoul", manifestedSoul());
        out.putLong("LotmCorruptionStarted", corruptionStarted());
        out.putString("LotmCorruptionOwner", corruptionOwner());
        out.putInt("LotmCorruptionAttack", corruptionAttack());
        out.putLong("LotmCorruptionAttackStarted", corruptionAttackStarted());
        var stocks = out.childrenList("LotmWildStock");
        for (Map.Entry<String, Integer> entry : stockUses.entrySet()) {
            ValueOutput row = stocks.addChild();
            row.putString("key", entry.getKey());
            row.putInt("used", entry.getValue());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        String path = in.getStringOr("LotmWildPath", "fool");
        // An unknown pathway falls back to "fool". A sequence the rank check rejects is clamped to
        // 5..9, so 12 becomes 9 and 2 becomes 5. The skin is clamped to 0..7.
        entityData.set(PATH, Catalog.INSTANCE.pathway(path) == null ? "fool" : path);
        int sequence = in.getIntOr("LotmWildSequence", 9);
        entityData.set(SEQUENCE, DemigodProgression.rank(entityData.get(PATH), sequence) ? sequence : Math.max(5, Math.min(9, sequence)));
        entityData.set(SKIN, Math.max(0, Math.min(7, in.getIntOr("LotmWildSkin", 0))));
        entityData.set(SLIM, in.getBooleanOr("LotmWildSlim", false));
        entityData.set(MANIFESTED_SOUL, in.getBooleanOr("LotmManifestedSoul", false));
        configured = in.getBooleanOr("LotmWildConfigured", false);
        stockUses.clear();
        visibleStockKeys.clear();
        // Offers and keys both start empty, keeping the parallel lists aligned until prepareOffers
        // rebuilds them.
        offers = new MerchantOffers();
        for (ValueInput row : in.childrenListOrEmpty("LotmWildStock")) {
            String key = row.getStringOr("key", "");
            int used = row.getIntOr("used", 0);
            // Rows with blank keys, keys over 160 characters or zero uses are skipped; at most 40
            // keys are kept, each capped at 64 uses.
            if (key.length() <= 160 && !key.isBlank() && used > 0 && stockUses.size() < 40) {
                stockUses.put(key, Math.min(64, used));
            }
        }
        setNoAi(true);
        setCanPickUpLoot(false);
        setTradingPlayer(null);
        WildBeyonderPowers.resetTransient(this);
        for (EquipmentSlot slot : EquipmentSlot.values()) setDropChance(slot, 0);
        // An unconfigured save is configured from its loaded or default identity. A configured one
        // only has its attributes and name reapplied, so equipment and health are kept.
        if (!configured) configure(pathway(), sequence(), skinVariant(), slim());
        else {
            applyRankAttributes();
            updateIdentityName();
        }
        if (in.getBooleanOr("LotmCorrupted", false)) {
            float prior = getHealth();
            // The flag is cleared so becomeCorrupted runs its setup again. Its full heal and new
            // start tick are then overwritten: health returns to the saved value capped at the
            // maximum, and the start is the saved tick, at most now, or 100 ticks ago when
            // missing.
            entityData.set(CORRUPTED, false);
            becomeCorrupted();
            setHealth(Math.min(prior, getMaxHealth()));
            entityData.set(CORRUPTION_START, Math.min(level().getGameTime(),
                    in.getLongOr("LotmCorruptionStarted", level().getGameTime() - 100)));
            String owner = in.getStringOr("LotmCorruptionOwner", "");
            // An owner string that doesn't parse as a UUID is stored as empty.
            try {
                if (!owner.isEmpty()) UUID.fromString(owner);
            } catch (IllegalArgumentException invalid) {
                owner = "";
            }
            entityData.set(CORRUPTION_OWNER, owner);
            corruptionAttack(in.getIntOr("LotmCorruptionAttack", 0), Math.min(level().getGameTime(),
                    in.getLongOr("LotmCorruptionAttackStarted", 0L)));
        }
        // Brings back any health above a maximum lowered by the reload.
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    /**
     * Vanilla villager upkeep is turned off: no restocking, trade XP, ambient or work sounds, or
     * brain. Offers come only from prepareOffers.
     */
    @Override public boolean canRestock() { return false; }
    @Override public boolean shouldRestock(ServerLevel level) { return false; }
    @Override public void restock() { }
    /**
     * Only makes sure an offers list exists; no profession trades are generated.
     */
    @Override protected void updateTrades(ServerLevel level) { if (offers == null) offers = new MerchantOffers(); }
    @Override protected void rewardTradeXp(MerchantOffer offer) { }
    @Override public boolean showProgressBar() { return false; }
    @Override protected SoundEvent getAmbientSound() { return null; }
    /**
     * A corrupted body uses corruption sounds, and a human body uses the player hurt and death
     * sounds.
     */
    @Override protected SoundEvent getHurtSound(DamageSource source) {
        return corrupted() ? CorruptionSounds.get("fracture") : SoundEvents.PLAYER_HURT;
    }
    @Override protected SoundEvent getDeathSound() {
        return corrupted() ? CorruptionSounds.get("rupture") : SoundEvents.PLAYER_DEATH;
    }
    @Override public SoundEvent getNotifyTradeSound() { return SoundEvents.BOOK_PAGE_TURN; }
    @Override public void notifyTradeUpdated(ItemStack stack) { }
    @Override public void playCelebrateSound() { }
    @Override public void playWorkSound() { }
    @Override protected void customServerAiStep(ServerLevel level) { }
    @Override public void refreshBrain(ServerLevel level) { }

    @Override
    public boolean canBreed() {
        return BeyonderActors.villageResident(this) && isAlive() && !isBaby()
                && !corrupted() && !BeyonderActors.dungeonGuard(this)
                && getAge() == 0 && getInventory().countItem(Items.BREAD) >= 3;
    }

    @Override
    public Villager getBreedOffspring(ServerLevel level, AgeableMob mate) {
        // Only two wild Beyonders that can both breed have a child, and the child is a plain
        // vanilla villager.
        return canBreed() && mate instanceof WildBeyonderEntity other && other.canBreed()
                ? EntityTypes.VILLAGER.create(level, EntitySpawnReason.BREEDING) : null;
    }

    /**
     * Lightning, conversion, pickup, equipment drops, dispenser equipping, shearing and leashing
     * are all turned off; both conversion overloads return null.
     */
    @Override public boolean wantsToPickUp(ServerLevel level, ItemStack stack) { return false; }
    @Override public void thunderHit(ServerLevel level, LightningBolt lightning) { }
    @Override public <T extends Mob> T convertTo(EntityType<T> type, ConversionParams params, EntitySpawnReason reason, ConversionParams.AfterConversion<T> after) { return null; }
    @Override public <T extends Mob> T convertTo(EntityType<T> type, ConversionParams params, ConversionParams.AfterConversion<T> after) { return null; }
    @Override protected void dropEquipment(ServerLevel level) { }
    @Override protected boolean canDispenserEquipIntoSlot(EquipmentSlot slot) { return false; }
    @Override protected boolean canShearEquipment(Player player) { return false; }
    @Override public boolean canBeLeashed() { return false; }
}
