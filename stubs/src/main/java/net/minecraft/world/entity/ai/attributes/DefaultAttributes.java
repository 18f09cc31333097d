// Stand-in for Minecraft's DefaultAttributes: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;

/**
 * Attribute sets by entity type: the vanilla ones, plus those the mod puts through EntityAttributeCreationEvent
 * (the host hands {@link #suppliers()} to that event).
 */
public final class DefaultAttributes {
    /**
     * This stub uses a mutable map that suppliers() hands out live and put() writes to, so an
     * entry the event adds is what getSupplier reads; Minecraft's own map is immutable.
     */
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityTypes.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
        SUPPLIERS.put(EntityTypes.ARMADILLO, net.minecraft.world.entity.animal.armadillo.Armadillo.createAttributes().build());
        SUPPLIERS.put(EntityTypes.BEE, net.minecraft.world.entity.animal.bee.Bee.createAttributes().build());
        SUPPLIERS.put(EntityTypes.BLAZE, net.minecraft.world.entity.monster.Blaze.createAttributes().build());
        SUPPLIERS.put(EntityTypes.CAT, net.minecraft.world.entity.animal.feline.Cat.createAttributes().build());
        SUPPLIERS.put(EntityTypes.CAVE_SPIDER, net.minecraft.world.entity.monster.spider.Spider.createAttributes().add(Attributes.MAX_HEALTH, 12.0).build());
        SUPPLIERS.put(EntityTypes.COD, net.minecraft.world.entity.animal.fish.Cod.createAttributes().build());
        SUPPLIERS.put(EntityTypes.COW, net.minecraft.world.entity.animal.cow.Cow.createAttributes().build());
        SUPPLIERS.put(EntityTypes.CREEPER, net.minecraft.world.entity.monster.Creeper.createAttributes().build());
        SUPPLIERS.put(EntityTypes.ENDER_DRAGON, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0).build());
        SUPPLIERS.put(EntityTypes.ENDERMAN, net.minecraft.world.entity.monster.EnderMan.createAttributes().build());
        SUPPLIERS.put(EntityTypes.FOX, net.minecraft.world.entity.animal.fox.Fox.createAttributes().build());
        SUPPLIERS.put(EntityTypes.FROG, net.minecraft.world.entity.animal.frog.Frog.createAttributes().build());
        SUPPLIERS.put(EntityTypes.GHAST, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.FOLLOW_RANGE, 100.0).build());
        SUPPLIERS.put(EntityTypes.GOAT, net.minecraft.world.entity.animal.goat.Goat.createAttributes().build());
        // This stub adds no knockback resistance or attack knockback here, unlike Minecraft's
        // hoglin, which raises both.
        SUPPLIERS.put(EntityTypes.HOGLIN, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 40.0).add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, 6.0).build());
        SUPPLIERS.put(EntityTypes.HORSE, net.minecraft.world.entity.animal.equine.Horse.createAttributes().build());
        SUPPLIERS.put(EntityTypes.HUSK, net.minecraft.world.entity.monster.zombie.Zombie.createAttributes().build());
        SUPPLIERS.put(EntityTypes.IRON_GOLEM, net.minecraft.world.entity.animal.golem.IronGolem.createAttributes().build());
        SUPPLIERS.put(EntityTypes.OCELOT, net.minecraft.world.entity.animal.feline.Ocelot.createAttributes().build());
        SUPPLIERS.put(EntityTypes.PARROT, net.minecraft.world.entity.animal.parrot.Parrot.createAttributes().build());
        SUPPLIERS.put(EntityTypes.PHANTOM, Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE, 6.0).build());
        SUPPLIERS.put(EntityTypes.PIG, net.minecraft.world.entity.animal.pig.Pig.createAttributes().build());
        SUPPLIERS.put(EntityTypes.PIGLIN, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 16.0).add(Attributes.MOVEMENT_SPEED, 0.35).add(Attributes.ATTACK_DAMAGE, 5.0).build());
        SUPPLIERS.put(EntityTypes.PIGLIN_BRUTE, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 50.0).add(Attributes.MOVEMENT_SPEED, 0.35).add(Attributes.ATTACK_DAMAGE, 7.0).build());
        SUPPLIERS.put(EntityTypes.PILLAGER, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.35).add(Attributes.MAX_HEALTH, 24.0).add(Attributes.ATTACK_DAMAGE, 5.0).build());
        SUPPLIERS.put(EntityTypes.RABBIT, net.minecraft.world.entity.animal.rabbit.Rabbit.createAttributes().build());
        SUPPLIERS.put(EntityTypes.RAVAGER, net.minecraft.world.entity.monster.Ravager.createAttributes().build());
        SUPPLIERS.put(EntityTypes.SHEEP, net.minecraft.world.entity.animal.sheep.Sheep.createAttributes().build());
        SUPPLIERS.put(EntityTypes.SILVERFISH, net.minecraft.world.entity.monster.Silverfish.createAttributes().build());
        SUPPLIERS.put(EntityTypes.SKELETON, net.minecraft.world.entity.monster.skeleton.Skeleton.createAttributes().build());
        SUPPLIERS.put(EntityTypes.SNOW_GOLEM, net.minecraft.world.entity.animal.golem.SnowGolem.createAttributes().build());
        SUPPLIERS.put(EntityTypes.SPIDER, net.minecraft.world.entity.monster.spider.Spider.createAttributes().build());
        SUPPLIERS.put(EntityTypes.SQUID, net.minecraft.world.entity.animal.squid.Squid.createAttributes().build());
        SUPPLIERS.put(EntityTypes.VEX, net.minecraft.world.entity.monster.Vex.createAttributes().build());
        SUPPLIERS.put(EntityTypes.VILLAGER, net.minecraft.world.entity.npc.villager.Villager.createAttributes().build());
        // This stub gives no follow range of 12 here, unlike Minecraft's vindicator.
        SUPPLIERS.put(EntityTypes.VINDICATOR, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.35).add(Attributes.MAX_HEALTH, 24.0).add(Attributes.ATTACK_DAMAGE, 5.0).build());
        SUPPLIERS.put(EntityTypes.WARDEN, net.minecraft.world.entity.monster.warden.Warden.createAttributes().build());
        SUPPLIERS.put(EntityTypes.WITCH, net.minecraft.world.entity.monster.Witch.createAttributes().build());
        SUPPLIERS.put(EntityTypes.WITHER, net.minecraft.world.entity.boss.wither.WitherBoss.createAttributes().build());
        SUPPLIERS.put(EntityTypes.WOLF, net.minecraft.world.entity.animal.wolf.Wolf.createAttributes().build());
        SUPPLIERS.put(EntityTypes.ZOMBIE, net.minecraft.world.entity.monster.zombie.Zombie.createAttributes().build());
        SUPPLIERS.put(EntityTypes.ZOMBIE_VILLAGER, net.minecraft.world.entity.monster.zombie.Zombie.createAttributes().build());
        SUPPLIERS.put(EntityTypes.PLAYER, net.minecraft.world.entity.player.Player.createAttributes().build());
    }

    private DefaultAttributes() {}

    /** The live map of attribute sets; EntityAttributeCreationEvent is made with it. */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> suppliers() { return SUPPLIERS; }
    public static synchronized void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
    public static synchronized AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) { return SUPPLIERS.get(type); }
    public static synchronized boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
}
