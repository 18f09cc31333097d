/*
 * Registers four items in the "lotm" namespace and gives one of them, the consecrated water, its
 * use behaviour on blocks and on living entities. Stacks that LiturgyPowers.authenticWater accepts
 * are handled by LiturgyPowers. Any other stack can clear a sculk vein block or harm undead, and
 * each success costs one water and returns a glass bottle.
 */
package br.com.dalnoren.server.sun;

import br.com.dalnoren.revamp.LiturgyPowers;
import br.com.dalnoren.world.WorldService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SunContent {
    /**
     * Entries exist only once register(bus) has attached this register to an event bus.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("lotm");
    public static final DeferredItem<Item> WATER = ITEMS.registerItem("sun_consecrated_water", WaterItem::new, p -> p.stacksTo(16));
    public static final DeferredItem<Item> FOCUS = ITEMS.registerSimpleItem("sun_expedition_focus", p -> p.stacksTo(1));
    public static final DeferredItem<Item> TESTIMONY = ITEMS.registerSimpleItem("sun_testimony", p -> p.stacksTo(1));
    public static final DeferredItem<Item> EXORCISM_MARK = ITEMS.registerSimpleItem("sun_exorcism_mark", p -> p.stacksTo(1));

    /**
     * Call once with the mod event bus, before registry events fire, or none of these items are
     * registered.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    private static final class WaterItem extends Item {
        WaterItem(Properties p) {
            super(p);
        }

        @Override
        public InteractionResult useOn(UseOnContext context) {
            // Off the server player, the method reports SUCCESS without touching the world or the
            // stack.
            if (!(context.getPlayer() instanceof ServerPlayer p)) {
                return InteractionResult.SUCCESS;
            }
            // On blocks, stacks that authenticWater accepts do nothing and pass the click on.
            if (LiturgyPowers.authenticWater(context.getItemInHand())) {
                return InteractionResult.PASS;
            }
            BlockPos at = context.getClickedPos();
            // 36 is a squared distance, so the block's center must be within 6 blocks.
            // WorldService.mayUse must allow both the clicked block and the player's own position,
            // and only sculk vein blocks qualify.
            if (p.distanceToSqr(Vec3.atCenterOf(at)) > 36
                    || !WorldService.mayUse(p, at)
                    || !WorldService.mayUse(p, p.blockPosition())
                    || !p.level().getBlockState(at).is(Blocks.SCULK_VEIN)) {
                return InteractionResult.PASS;
            }
            // If removal fails, nothing is cleansed or spent.
            if (!p.level().removeBlock(at, false)) {
                return InteractionResult.PASS;
            }
            SunNotaryPowers.actualCleanse(p, at);
            spend(p, context.getItemInHand());
            return InteractionResult.SUCCESS;
        }

        @Override
        public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
            if (!(player instanceof ServerPlayer p)) {
                return InteractionResult.SUCCESS;
            }
            // For accepted stacks, LiturgyPowers.water decides the result, and this method never
            // calls spend on them.
            if (LiturgyPowers.authenticWater(stack)) {
                return LiturgyPowers.water(p, stack, target) ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
            // The target must pass visibleHostile with range 4 and also be undead.
            if (!SunPowers.visibleHostile(p, target, 4) || !SunPowers.undead(target)) {
                return InteractionResult.PASS;
            }
            // Zombie villagers are matched by registry id and get Weakness for 1200 ticks (60
            // seconds) instead of damage. Other undead take 8 through SunPowers.damage, and a
            // false result leaves the stack untouched.
            if (BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString()
                    .equals("minecraft:zombie_villager")) {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1200));
            } else if (!SunPowers.damage(p, target, 8)) {
                return InteractionResult.PASS;
            }
            spend(p, stack);
            return InteractionResult.SUCCESS;
        }

        /**
         * Consumes one water and hands the player an empty bottle in its place.
         */
        private static void spend(ServerPlayer p, ItemStack stack) {
            stack.shrink(1);
            SunPowers.give(p, new ItemStack(Items.GLASS_BOTTLE));
        }
    }

    private SunContent() {
    }
}
