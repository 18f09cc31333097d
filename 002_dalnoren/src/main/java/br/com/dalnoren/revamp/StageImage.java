/*
 * Defines a passive interaction entity, registered as "lotm:stage_image", that carries a player's
 * UUID, a skin index, a slim flag, a crouch flag and a stride value in synced entity data so
 * clients can draw it. Server code sets the look with appearance() and updates the stance with
 * pose(), and readers use the getters. The hitbox stays 0.6 by 1.8 in every pose, and projectiles
 * pass through it. register(bus) must run on the mod bus before TYPE resolves.
 */
package br.com.dalnoren.revamp;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Entidade passiva que reproduz a aparência e a pose sincronizadas de um jogador. */
public final class StageImage extends Interaction {
	/**
	 * Entries only become live once register(bus) attaches this register to the mod bus.
	 */
	private static final DeferredRegister<EntityType<?>> TYPES =
			DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
	/**
	 * The builder size matches getDimensions. updateInterval(1) sends position updates every tick,
	 * and the tracking range is in chunks.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<StageImage>> TYPE = TYPES.register(
			"stage_image",
			() -> EntityType.Builder.of(StageImage::new, MobCategory.MISC)
					.sized(0.6F, 1.8F)
					.clientTrackingRange(8)
					.updateInterval(1)
					.noLootTable()
					.build(ResourceKey.create(Registries.ENTITY_TYPE,
							Identifier.fromNamespaceAndPath("lotm", "stage_image"))));
	/**
	 * The owner UUID is kept as text, and source() parses it back.
	 */
	private static final EntityDataAccessor<String> SOURCE = SynchedEntityData.defineId(
			StageImage.class, EntityDataSerializers.STRING);
	/**
	 * Defaults to -1, and appearance() keeps it within -1..7.
	 */
	private static final EntityDataAccessor<Integer> SKIN = SynchedEntityData.defineId(
			StageImage.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> SLIM = SynchedEntityData.defineId(
			StageImage.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> CROUCH = SynchedEntityData.defineId(
			StageImage.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Float> WALK = SynchedEntityData.defineId(
			StageImage.class, EntityDataSerializers.FLOAT);

	public StageImage(EntityType<?> type, Level level) {
		// The raw cast lets the wildcard type from the builder's factory reach Interaction's
		// constructor.
		super((EntityType) type, level);
		// Every instance is tagged in its persistent data at construction, on both client and
		// server.
		getPersistentData().putBoolean("lotm_stage_image", true);
	}

	public static void register(IEventBus bus) { TYPES.register(bus); }

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SOURCE, "");
		builder.define(SKIN, -1);
		builder.define(SLIM, false);
		builder.define(CROUCH, false);
		builder.define(WALK, 0F);
	}

	/**
	 * The skin is clamped: 12 becomes 7 and -5 becomes -1. A null owner fails on toString().
	 */
	public void appearance(UUID owner, int skin, boolean slim) {
		entityData.set(SOURCE, owner.toString());
		entityData.set(SKIN, Math.clamp(skin, -1, 7));
		entityData.set(SLIM, slim);
	}

	/**
	 * Falls back to the UUID built from two zero longs whenever the stored text does not parse.
	 */
	public UUID source() {
		try {
			return UUID.fromString(entityData.get(SOURCE));
		} catch (IllegalArgumentException bad) {
			return new UUID(0L, 0L);
		}
	}

	public int skin() { return entityData.get(SKIN); }

	public boolean slim() { return entityData.get(SLIM); }

	public boolean crouch() { return entityData.get(CROUCH); }

	public float stride() { return entityData.get(WALK); }

	/**
	 * The stride is clamped to 0..2: 3.5 becomes 2 and -1 becomes 0.
	 */
	public void pose(boolean crouch, float walk) {
		entityData.set(CROUCH, crouch);
		entityData.set(WALK, Math.clamp(walk, 0F, 2F));
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		return EntityDimensions.fixed(0.6F, 1.8F);
	}

	@Override
	protected AABB makeBoundingBox(Vec3 at) {
		return getDimensions(Pose.STANDING).makeBoundingBox(at);
	}

	@Override
	public boolean canBeHitByProjectile() {
		return false;
	}
}
