// Stand-in for Minecraft's Player: only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final SimpleContainer enderChestInventory = new SimpleContainer(27);
    public final AbstractContainerMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private Pose forcedPose;
    protected int attackStrengthTicker;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
        this.inventoryMenu = PlayerMenus.inventoryMenu(this);
        this.containerMenu = inventoryMenu;
        refreshDimensions();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0).add(Attributes.BLOCK_BREAK_SPEED).add(Attributes.SWEEPING_DAMAGE_RATIO);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    @Override public String getScoreboardName() { return gameProfile.name(); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public SimpleContainer getEnderChestInventory() { return enderChestInventory; }
    public abstract boolean isCreative();
    @Override public abstract boolean isSpectator();
    public boolean mayBuild() { return abilities.mayBuild; }
    @Override public boolean mayInteract(ServerLevel level, BlockPos pos) { return mayBuild(); }
    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }
    /** The melee reach with this stack: from no distance out to the entity interaction range. */
    public net.minecraft.world.item.component.AttackRange getAttackRangeWith(ItemStack stack) {
        return new net.minecraft.world.item.component.AttackRange(0.0F, (float) getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE));
    }
    public void sendMerchantOffers(int containerId, net.minecraft.world.item.trading.MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) { }
    @Override public SlotAccess getSlot(int slot) {
        if (slot >= 0 && slot < inventory.getContainerSize()) return SlotAccess.of(() -> inventory.getItem(slot), stack -> inventory.setItem(slot, stack));
        return super.getSlot(slot);
    }
    public boolean isLocalPlayer() { return false; }
    public void onUpdateAbilities() { }
    public boolean hasContainerOpen() { return containerMenu != inventoryMenu; }
    /**
     * Reach here is measured to the block's center point, whereas Minecraft measures to the
     * nearest point of the block's box. Toward a corner this allows up to about 0.87 less reach,
     * which is half the cube's diagonal.
     */
    public boolean canInteractWithBlock(BlockPos pos, double buffer) {
        double range = getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + buffer;
        return pos.getCenter().distanceToSqr(getEyePosition()) < range * range;
    }
    public boolean canInteractWithEntity(Entity entity, double buffer) {
        double range = getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) + buffer;
        return entity.getBoundingBox().distanceToSqr(getEyePosition()) < range * range;
    }

    // ----- equipment goes through the inventory -----
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getEquipment(slot); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setEquipment(slot, stack == null ? ItemStack.EMPTY : stack); }
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }
    /** Throws the stack out as an item entity in front of the player and adds it to the level. */
    public ItemEntity drop(ItemStack stack, boolean randomly) { return drop(stack, randomly, net.minecraft.util.Prediction.SERVER_ONLY); }
    /**
     * Both randomly and prediction are ignored here, so the stack always leaves along the look
     * direction at speed 0.3. In Minecraft a true randomly flag scatters it in a random direction
     * instead.
     */
    public ItemEntity drop(ItemStack stack, boolean randomly, net.minecraft.util.Prediction prediction) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setThrower(this);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(item);
        return item;
    }

    /**
     * A right-click on an entity: NeoForge's EntityInteract event first (a cancelled one ends it with its result),
     * then the entity's own interaction, else the held item's use on a living target.
     */
    public net.minecraft.world.InteractionResult interactOn(Entity entity, net.minecraft.world.InteractionHand hand) {
        if (isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity));
        if (event.isCanceled()) return event.getCancellationResult();
        net.minecraft.world.InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction()) return result;
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            result = stack.interactLivingEntity(this, living, hand);
            if (stack.isEmpty()) setItemInHand(hand, ItemStack.EMPTY);
            if (result.consumesAction()) return result;
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    // ----- menus -----
    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }
    public void closeContainer() { containerMenu = inventoryMenu; }
    public void doCloseContainer() {
        if (containerMenu != inventoryMenu) NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, containerMenu));
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // ----- combat -----
    public boolean canHarmPlayer(Player other) { return true; }
    public float getAttackStrengthScale(float adjustTicks) {
        float delay = (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
        return Math.clamp((attackStrengthTicker + adjustTicks) / delay, 0.0F, 1.0F);
    }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }
    /** A plain melee hit: the attack damage attribute, scaled by the attack strength, as player damage. */
    public void attack(Entity target) {
        // Unlike Minecraft's attack, this one has no critical hits, sweeping, knockback,
        // enchantment bonus, or hurt-resistance check.
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable() || target.skipAttackInteraction(this) || !(level() instanceof ServerLevel server)) return;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + getAttackStrengthScale(0.5F) * getAttackStrengthScale(0.5F) * 0.8F);
        resetAttackStrengthTicker();
        if (target.hurtServer(server, damageSources().playerAttack(this), damage)) setLastHurtMob(target);
    }
    @Override public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)
                && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL);
    }
    public void causeFoodExhaustion(float amount) { if (!abilities.invulnerable) foodData.addExhaustion(amount); }
    public void giveExperiencePoints(int points) {
        var event = NeoForge.EVENT_BUS.post(new PlayerXpEvent.XpChange(this, points));
        if (event.isCanceled()) return;
        points = event.getAmount();
        totalExperience = Math.max(0, totalExperience + points);
        experienceProgress += (float) points / getXpNeededForNextLevel();
        while (experienceProgress < 0.0F && experienceLevel > 0) {
            experienceLevel--;
            experienceProgress += 1.0F;
        }
        experienceProgress = Math.max(0.0F, experienceProgress);
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }
    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); }
    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }
    public void displayClientMessage(Component message, boolean overlay) { }

    // ----- pose -----
    public Pose getForcedPose() { return forcedPose; }
    public void setForcedPose(Pose pose) { this.forcedPose = pose; if (pose != null) setPose(pose); }
    public void startFallFlying() { setFallFlying(true); }
    public void stopFallFlying() { setFallFlying(false); }
    /**
     * SLEEPING falls through to the standing size here, 0.6 by 1.8 with the eye at 1.62, whereas
     * Minecraft gives a sleeping player a fixed 0.2 by 0.2 box.
     */
    @Override public EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            case DYING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(1.62F);
            default -> EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
        };
    }

    /** PlayerTickEvent.Pre, the entity tick, then PlayerTickEvent.Post. */
    @Override public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        commonTick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
    /** On death the whole inventory falls out with the death loot (the game's keepInventory rule is off). */
    @Override protected void dropEquipment(ServerLevel level) {
        super.dropEquipment(level);
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.removeItemNoUpdate(i);
            if (!stack.isEmpty()) spawnAtLocation(level, stack);
        }
    }
    /** A dead player stays in its level (counting death ticks) until the host respawns it. */
    @Override protected void tickDeath() { deathTime++; }
    /** The player's own counters: attack strength builds up, item cooldowns run down. */
    public void commonTick() {
        attackStrengthTicker++;
        cooldowns.tick();
    }

    /**
     * This layout differs from Minecraft's. Inventory stacks are keyed by their slot number as
     * text, where Minecraft writes a list of stacks each carrying a slot field. mayfly and flying
     * sit at the top level, where Minecraft nests them in an abilities child.
     */
    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        out.putInt("XpLevel", experienceLevel);
        out.putInt("XpTotal", totalExperience);
        out.putFloat("XpP", experienceProgress);
        out.putInt("foodLevel", foodData.getFoodLevel());
        ValueOutput items = out.child("Inventory");
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) items.store(Integer.toString(i), ItemStack.CODEC, stack);
        }
        out.putBoolean("mayfly", abilities.mayfly);
        out.putBoolean("flying", abilities.flying);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        inventory.setSelectedSlot(in.getIntOr("SelectedItemSlot", 0));
        experienceLevel = in.getIntOr("XpLevel", 0);
        totalExperience = in.getIntOr("XpTotal", 0);
        experienceProgress = in.getFloatOr("XpP", 0);
        foodData.setFoodLevel(in.getIntOr("foodLevel", 20));
        in.child("Inventory").ifPresent(items -> {
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                inventory.setItem(i, items.read(Integer.toString(i), ItemStack.CODEC).orElse(ItemStack.EMPTY));
            }
        });
        abilities.mayfly = in.getBooleanOr("mayfly", false);
        abilities.flying = in.getBooleanOr("flying", false);
    }

}
