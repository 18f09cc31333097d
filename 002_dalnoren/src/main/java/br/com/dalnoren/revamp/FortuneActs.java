/*
 * Implements the fortune abilities. Casting either arms a short window for spending stored
 * fortune, or records an omen against a looked-at enemy. After 30 ticks, tick fires the omen: it
 * picks at random among the disasters whose placement checks pass, and manifest spawns the chosen
 * one. Spawned entities carry an owner UUID and an expiry time. The event listeners use these tags
 * to discard expired entities, to cancel or trim their damage, lightning and explosions against
 * non-enemies or restricted positions, and to strip their loot. The passive listeners and turn
 * share a fortune reserve, capped at 3, and a 600-tick luck cooldown, both kept in the player's
 * persistent data.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldContent;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class FortuneActs {
	public static final String LUCK = "revamp_wheel_sorte_passiva";
	public static final String TURN = "revamp_wheel_virada";
	public static final String CALAMITY = "revamp_wheel_calamidade";
	public static final String MISFORTUNE = "revamp_wheel_infortunio";
	/**
	 * Persistent-data keys written by tag on spawned entities: the owner's UUID string and the
	 * absolute game time after which the entity is discarded.
	 */
	private static final String OWNER = "lotm_disaster_owner";
	private static final String END = "lotm_disaster_until";

	/**
	 * Context is captured at cast time so tick can drop the omen if it becomes invalid. Position
	 * is the target's spot at cast time, and at is the game time when the omen fires.
	 */
	private record Omen(RevampRuntime.Context context, UUID target, Vec3 position, String id, long at) {
	}

	/**
	 * Holds one pending omen per player, so a new cast replaces any earlier omen. Weak keys let an
	 * entry go once its player object is no longer referenced elsewhere.
	 */
	private static final Map<ServerPlayer, Omen> OMENS = new WeakHashMap<>();

	private FortuneActs() {
	}

	private static void say(ServerPlayer player, String key) {
		player.sendSystemMessage(Component.translatable("lotm.interactive.fortune." + key));
	}

	public static void register() {
		NeoForge.EVENT_BUS.register(FortuneActs.class);
	}

	/**
	 * Returns false only for ids this class does not own. True means the id was handled, even when
	 * the cast was refused with a message.
	 */
	public static boolean cast(ServerPlayer player, String id) {
		if (!Set.of(TURN, CALAMITY, MISFORTUNE, LUCK).contains(id))
			return false;
		if (id.equals(LUCK))
			return true; // integral passive listeners enforce acquisition and cooldown
		if (!ArcaneGeometry.canCast(player, id)) {
			RevampSupport.tell(player, "unavailable");
			return true;
		}
		if (id.equals(TURN)) {
			// The reserve check runs before charge, so a player with no stored fortune pays
			// nothing.
			if (player.getPersistentData().getIntOr("lotm_fortune", 0) < 1) {
				say(player, "reserve");
				return true;
			}
			if (!ArcaneGeometry.charge(player, id, RevampModules.get(id).cost()))
				return true;
			// Arms for 60 ticks. turn requires the armed time to be later than now, so an unused
			// arming lapses without costing any reserve.
			player.getPersistentData().putLong("lotm_fortune_armed", RevampSupport.now(player) + 60L);
			say(player, "armed");
			return true;
		}

		// The target must be within 18 blocks, hostile, and of rank not lower than the caster's.
		// charge is evaluated last, so an invalid target costs nothing.
		LivingEntity target = RevampSupport.looked(player, 18.0);
		if (target == null || !MartialPowers.enemy(player, target)
				|| RevampLaw.rank(target) < RevampLaw.rank(player)
				|| !ArcaneGeometry.charge(player, id, RevampModules.get(id).cost())) {
			say(player, "target");
			return true;
		}
		// The position is fixed now, so the disaster lands where the target stood when the spell
		// was cast, not where it stands when the omen fires.
		OMENS.put(player, new Omen(RevampRuntime.Context.capture(player), target.getUUID(), target.position(), id,
				RevampSupport.now(player) + 30L));
		SkillFeedback.begin(player, id, 30);
		say(player, "omen");
		return true;
	}

	public static void tick(ServerPlayer player) {
		Omen omen = OMENS.get(player);
		if (omen == null)
			return;
		if (!omen.context.valid(player)) {
			OMENS.remove(player);
			return;
		}
		if (RevampSupport.now(player) < omen.at) {
			// While waiting, a ring is drawn on the block under the omen position each tick.
			ArcaneGeometry.ring(player, BlockPos.containing(omen.position).below(), 1.5, 0xA99DBA);
			return;
		}
		OMENS.remove(player);
		// The target is looked up by UUID in the caster's current level only. If it is gone, dead
		// or no longer an enemy, the omen ends silently.
		Entity target = player.level().getEntity(omen.target);
		if (!(target instanceof LivingEntity living) || !living.isAlive()
				|| !MartialPowers.enemy(player, living)
				|| !WorldService.mayUse(player, BlockPos.containing(omen.position)))
			return;

		// Only options whose preflight checks pass are offered. For example, if only lightning and
		// fault pass, nextInt(2) gives each a one-in-two chance. Anvil and debris share the
		// centre-column check.
		ArrayList<String> options = new ArrayList<>();
		BlockPos over = BlockPos.containing(omen.position).above(5);
		if (openFall(player, over)) {
			options.add("anvil");
			options.add("debris");
		}
		if (safeSpawn(player, omen.position.add(2, 0, 0)))
			options.add("creeper");
		if (lightningSafe(player, omen.position))
			options.add("lightning");
		if (faultSafe(player, omen.position))
			options.add("fault");
		if (options.isEmpty()) {
			say(player, "none");
			return;
		}
		String chosen = options.get(player.getRandom().nextInt(options.size()));
		manifest(player, living, omen.position, chosen);
		SkillFeedback.success(player, omen.id, omen.position);
	}

	/**
	 * Requires a 0.7-wide, 1.8-tall collision-free box at the point, which is the space the
	 * creeper option needs.
	 */
	private static boolean safeSpawn(ServerPlayer player, Vec3 at) {
		return RevampSupport.safe(player, at) && player.level().noCollision(new AABB(
				at.add(-0.35, 0, -0.35), at.add(0.35, 1.8, 0.35)));
	}

	/**
	 * Checks over and the five blocks below it. With over five blocks above the position, this
	 * column reaches down to the target's own block. Every block must be loaded, air and usable by
	 * the player.
	 */
	private static boolean openFall(ServerPlayer player, BlockPos over) {
		for (int y = 0; y < 6; y++) {
			BlockPos b = over.below(y);
			if (!player.level().hasChunkAt(b) || !player.level().getBlockState(b).isAir()
					|| !WorldService.mayUse(player, b))
				return false;
		}
		return true;
	}

	/**
	 * Re-checks enemy status and rank because it can also be called from elsewhere in the package.
	 * Returns the first spawned entity, the creeper, the bolt, or the target for a fault, and null
	 * when nothing happened.
	 */
	static Entity manifest(ServerPlayer player, LivingEntity target, Vec3 at, String choice) {
		if (!MartialPowers.enemy(player, target) || RevampLaw.rank(target) < RevampLaw.rank(player))
			return null;
		if (choice.equals("anvil") || choice.equals("debris")) {
			Entity first = null;
			// Anvil uses one column. Debris uses three, at x offsets 0, −1 and +1. Each column is
			// checked again and a blocked one is skipped, so debris can spawn fewer than three
			// blocks.
			int count = choice.equals("anvil") ? 1 : 3;
			for (int i = 0; i < count; i++) {
				BlockPos pos = BlockPos.containing(at).above(5).offset(i == 0 ? 0 : i == 1 ? -1 : 1, 0, 0);
				if (!openFall(player, pos))
					continue;
				Block block = choice.equals("anvil") ? Blocks.ANVIL : Blocks.COBBLESTONE;
				// The falling block is configured through loaded tag data so it drops no item and
				// hurts the entities it lands on. Its position is set after loading.
				CompoundTag data = new CompoundTag();
				data.put("BlockState", NbtUtils.writeBlockState(block.defaultBlockState()));
				data.putBoolean("DropItem", false);
				data.putBoolean("CancelDrop", true);
				data.putBoolean("HurtEntities", true);
				// Anvil deals 1.5 per block fallen, capped at 10; cobblestone deals 1, capped at
				// 5.
				data.putFloat("FallHurtAmount", choice.equals("anvil") ? 1.5f : 1);
				data.putInt("FallHurtMax", choice.equals("anvil") ? 10 : 5);
				FallingBlockEntity entity = new FallingBlockEntity(EntityTypes.FALLING_BLOCK, player.level());
				entity.load(TagValueInput.create(ProblemReporter.DISCARDING,
						player.registryAccess(), data));
				entity.setPos(Vec3.atBottomCenterOf(pos));
				tag(player, entity, 160);
				if (player.level().addFreshEntity(entity) && first == null)
					first = entity;
			}
			return first;
		}
		if (choice.equals("creeper")) {
			Vec3 point = at.add(2, 0, 0);
			if (!safeSpawn(player, point))
				return null;
			Creeper body = EntityTypes.CREEPER.create(player.level(), EntitySpawnReason.EVENT);
			if (body == null)
				return null;
			CompoundTag data = new CompoundTag();
			// The creeper is charged, with a 40-tick fuse and an explosion radius of 2.
			data.putBoolean("powered", true);
			data.putShort("Fuse", (short) 40);
			data.putByte("ExplosionRadius", (byte) 2);
			body.load(TagValueInput.create(ProblemReporter.DISCARDING,
					player.registryAccess(), data));
			body.setPos(point);
			// All targeting goals are removed so the creeper keeps the given victim and does not
			// pick a new one.
			body.targetSelector.removeAllGoals(g -> true);
			body.setTarget(target);
			body.setPersistenceRequired();
			body.entityTags().add("lotm_summoned");
			body.getPersistentData().putBoolean("lotm_combat_actor", true);
			// 300 ticks is long enough for the 40-tick fuse to finish.
			tag(player, body, 300);
			return player.level().addFreshEntity(body) ? body : null;
		}
		if (choice.equals("fault")) {
			BlockPos pos = BlockPos.containing(at).below();
			if (!faultSafe(player, at))
				return null;
			// faultSafe has already ensured the index is 0 or higher. It is stored in the state so
			// the fault block can restore the original block.
			int material = FortuneFaultBlock.material(player.level().getBlockState(pos));
			FortuneFaultBlock block = WorldContent.FORTUNE_FAULT.get();
			player.level().setBlock(pos, block.defaultBlockState()
					.setValue(FortuneFaultBlock.MATERIAL, material), Block.UPDATE_ALL);
			// The first countdown tick comes after 20 ticks; FortuneFaultBlock reschedules itself
			// after that.
			player.level().scheduleTick(pos, block, 20);
			ArcaneGeometry.ring(player, pos, 1.0, 0xB6AA91);
			// No entity is spawned here, so the target is returned to signal success.
			return target;
		}
		if (choice.equals("lightning") && lightningSafe(player, at)) {
			LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(player.level(), EntitySpawnReason.EVENT);
			if (bolt == null)
				return null;
			bolt.setPos(at);
			bolt.setCause(player);
			// Casters of rank 5 or lower deal 8 damage; everyone else deals 5.
			bolt.setDamage(RevampLaw.rank(player) <= 5 ? 8f : 5f);
			tag(player, bolt, 80);
			return player.level().addFreshEntity(bolt) ? bolt : null;
		}
		return null;
	}

	/**
	 * The block under the position must be one of the restorable materials and sit on a
	 * solid-rendering block. The player must be allowed both to remove it and to place the fault
	 * block there.
	 */
	private static boolean faultSafe(ServerPlayer player, Vec3 at) {
		BlockPos pos = BlockPos.containing(at).below();
		return player.level().hasChunkAt(pos)
				&& FortuneFaultBlock.material(player.level().getBlockState(pos)) >= 0
				&& player.level().getBlockState(pos.below()).isSolidRender()
				&& ArcaneGeometry.mayRemove(player, pos)
				&& ArcaneGeometry.mayPlace(player, pos, WorldContent.FORTUNE_FAULT.get()
						.defaultBlockState());
	}

	/**
	 * Needs open sky at the position. Every block in the 9×5×9 box (x and z ±4, y −1 to +3) must
	 * be loaded and usable.
	 */
	private static boolean lightningSafe(ServerPlayer player, Vec3 at) {
		if (!player.level().canSeeSky(BlockPos.containing(at)))
			return false;
		for (BlockPos b : BlockPos.betweenClosed(
				BlockPos.containing(at).offset(-4, -1, -4), BlockPos.containing(at).offset(4, 3, 4)))
			if (!player.level().hasChunkAt(b) || !WorldService.mayUse(player, b))
				return false;
		return true;
	}

	/**
	 * Only mobs chasing a luck holder can trip, and only under these conditions: the mob is
	 * grounded and moving, the player is within 5 blocks (squared 25), the mob's rank is not below
	 * the player's, and the player is off cooldown. The check runs every 40 ticks of the mob's
	 * life.
	 */
	@SubscribeEvent
	public static void stumble(EntityTickEvent.Pre event) {
		if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
				|| !mob.onGround() || mob.tickCount % 40 != 0
				|| mob.getDeltaMovement().horizontalDistanceSqr() < 0.005
				|| !(mob.getTarget() instanceof ServerPlayer player)
				|| player.distanceToSqr(mob) > 25 || !RevampSupport.usable(player)
				|| !RevampModules.acquired(PlayerService.state(player), LUCK)
				|| RevampLaw.rank(mob) < RevampLaw.rank(player)
				|| !WorldService.mayUse(player, mob.blockPosition())
				|| RevampSupport.now(player) < player.getPersistentData().getLongOr("lotm_luck_ready", 0L))
			return;
		// The mob must stand on something with a collision shape, and even then trips with only an
		// 8% chance.
		if (level.getBlockState(mob.blockPosition().below()).getCollisionShape(level,
				mob.blockPosition().below()).isEmpty() || player.getRandom().nextFloat() > 0.08f)
			return;
		// Horizontal velocity is reversed and scaled to 20% while vertical velocity is kept.
		// syncVelocity pushes the change to clients.
		mob.setDeltaMovement(mob.getDeltaMovement().multiply(-0.2, 1, -0.2));
		mob.syncVelocity = true;
		mob.getNavigation().stop();
		mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 12, 1), player);
		// Starts the 600-tick cooldown shared with nearMiss. The reserve rises by one and stays
		// capped at 3.
		player.getPersistentData().putLong("lotm_luck_ready", RevampSupport.now(player) + 600L);
		player.getPersistentData().putInt("lotm_fortune", Math.min(3,
				player.getPersistentData().getIntOr("lotm_fortune", 0) + 1));
	}

	private static void tag(ServerPlayer player, Entity entity, int ticks) {
		entity.getPersistentData().putString(OWNER, player.getUUID().toString());
		entity.getPersistentData().putLong(END, RevampSupport.now(player) + ticks);
	}

	/**
	 * Resolves the owner only inside the entity's current level. A missing owner, or one that is
	 * not a player, gives null; so does a malformed stored string, because UUID.fromString then
	 * throws.
	 */
	private static ServerPlayer owner(Entity entity) {
		if (!(entity.level() instanceof ServerLevel level))
			return null;
		try {
			return level.getEntity(UUID.fromString(entity.getPersistentData().getStringOr(OWNER, "")))
					instanceof ServerPlayer player ? player : null;
		} catch (IllegalArgumentException bad) {
			return null;
		}
	}

	/**
	 * Runs every tick for each tagged entity. It discards the entity once the owner cannot be
	 * resolved or used, the expiry time is reached, or the entity stands where the owner may not
	 * act.
	 */
	@SubscribeEvent
	public static void transientTick(EntityTickEvent.Pre event) {
		Entity body = event.getEntity();
		if (body.level().isClientSide() || !body.getPersistentData().contains(OWNER))
			return;
		ServerPlayer player = owner(body);
		if (player == null || !RevampSupport.usable(player)
				|| RevampSupport.now(player) >= body.getPersistentData().getLongOr(END, 0L)
				|| !WorldService.mayUse(player, body.blockPosition()))
			body.discard();
	}

	/**
	 * Runs at highest priority so a tagged direct source never harms non-enemies or anyone in a
	 * restricted position. If the owner is unresolved, all damage from that source is cancelled.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void damage(LivingIncomingDamageEvent event) {
		Entity source = event.getSource().getDirectEntity();
		if (source == null || !source.getPersistentData().contains(OWNER))
			return;
		ServerPlayer player = owner(source);
		if (player == null || !MartialPowers.enemy(player, event.getEntity())
				|| !WorldService.mayUse(player, event.getEntity().blockPosition()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void lightning(EntityStruckByLightningEvent event) {
		// A tagged bolt's strike on any non-living entity is always cancelled.
		if (!event.getLightning().getPersistentData().contains(OWNER))
			return;
		ServerPlayer player = owner(event.getLightning());
		if (player == null || !(event.getEntity() instanceof LivingEntity living)
				|| !MartialPowers.enemy(player, living)
				|| !WorldService.mayUse(player, event.getEntity().blockPosition()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void blast(ExplosionEvent.Detonate event) {
		Entity source = event.getExplosion().getDirectSourceEntity();
		if (source == null || !source.getPersistentData().contains(OWNER))
			return;
		ServerPlayer player = owner(source);
		if (player == null) {
			event.getAffectedBlocks().clear();
			event.getAffectedEntities().clear();
			return;
		}
		event.getAffectedBlocks().removeIf(b -> !ArcaneGeometry.mayRemove(player, b));
		event.getAffectedEntities().removeIf(v -> !(v instanceof LivingEntity l) || !MartialPowers.enemy(player, l)
				|| !WorldService.mayUse(player, v.blockPosition()));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void drops(LivingDropsEvent event) {
		if (event.getEntity().getPersistentData().contains(OWNER))
			event.getDrops().clear();
	}

	@SubscribeEvent
	public static void xp(LivingExperienceDropEvent event) {
		if (event.getEntity().getPersistentData().contains(OWNER))
			event.setDroppedExperience(0);
	}

	/**
	 * Spends one reserve point only while the armed window is still open, and clears the arming so
	 * one arming covers one save. Example: with reserve 2, armed until now+60 and called at
	 * now+10, the reserve becomes 1; called at now+61, it returns false.
	 */
	private static boolean turn(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		int reserve = Math.clamp(data.getIntOr("lotm_fortune", 0), 0, 3);
		if (reserve < 1 || data.getLongOr("lotm_fortune_armed", 0L) <= RevampSupport.now(player))
			return false;
		data.putInt("lotm_fortune", reserve - 1);
		data.remove("lotm_fortune_armed");
		return true;
	}

	@SubscribeEvent
	public static void nearMiss(EntityTickEvent.Pre event) {
		if (!(event.getEntity() instanceof AbstractArrow shot) || !(shot.level() instanceof ServerLevel level)
				|| !shot.isAlive() || shot.getDeltaMovement().lengthSqr() < 0.01
				|| shot.getPersistentData().getBooleanOr("lotm_fortune_tested", false))
			return;
		Vec3 from = shot.position();
		Vec3 to = from.add(shot.getDeltaMovement());
		for (ServerPlayer player : level.players()) {
			if (!RevampSupport.usable(player) || !RevampModules.acquired(PlayerService.state(player), LUCK)
					|| shot.getOwner() == player || !WorldService.mayUse(player, shot.blockPosition()))
				continue;
			AABB box = player.getBoundingBox();
			// An empty clip result means the path misses the hitbox inflated by 0.15.
			if (box.inflate(.15).clip(from, to).isEmpty())
				continue;
			Vec3 midpoint = from.lerp(to, .5);
			// Horizontal Manhattan distance from the path midpoint to the box centre. Under 0.18
			// counts as dead-centre and is never deflected. For example, offsets of 0.1 and 0.05
			// sum to 0.15, which is skipped, and the arrow is not marked, so later ticks still
			// test it.
			double off = Math.abs(midpoint.x - box.getCenter().x) + Math.abs(midpoint.z - box.getCenter().z);
			if (off < .18)
				continue;
			// The arrow is marked before the roll, so each arrow gets one chance even if the roll
			// fails.
			shot.getPersistentData().putBoolean("lotm_fortune_tested", true);
			// An armed turn forces the deflection past the cooldown and the 15% roll. A forced
			// deflection spends a point, while a natural one adds a point.
			boolean forced = turn(player);
			if (!forced && (RevampSupport.now(player) < player.getPersistentData().getLongOr("lotm_luck_ready", 0L)
					|| player.getRandom().nextFloat() > .15f))
				return;
			Vec3 v = shot.getDeltaMovement();
			// side is horizontal and perpendicular to the velocity, flipped to point from the box
			// centre towards the arrow. For example, with v=(1,0,0) and the arrow 0.3 below the
			// centre on z, side becomes (0,0,−1), pushing the arrow further away.
			Vec3 side = new Vec3(-v.z, 0, v.x).normalize();
			if (side.dot(from.subtract(box.getCenter())) < 0)
				side = side.scale(-1);
			shot.setDeltaMovement(v.add(side.scale(.6)));
			shot.syncVelocity = true;
			player.getPersistentData().putLong("lotm_luck_ready", RevampSupport.now(player) + 600L);
			if (!forced)
				player.getPersistentData().putInt("lotm_fortune", Math.min(3,
						player.getPersistentData().getIntOr("lotm_fortune", 0) + 1));
			ArcaneGeometry.particles(player, from, to, 0xC7B599);
			// Only the first qualifying player acts on a given tick.
			return;
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void imminent(LivingIncomingDamageEvent event) {
		// Handles only direct melee from a living enemy within 4 blocks (squared 16) whose rank is
		// not lower than the player's.
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
				|| !(event.getSource().getEntity() instanceof LivingEntity enemy)
				|| event.getSource().getDirectEntity() != enemy
				|| !RevampModules.acquired(PlayerService.state(player), TURN)
				|| !MartialPowers.enemy(player, enemy) || player.distanceToSqr(enemy) > 16
				|| RevampLaw.rank(enemy) < RevampLaw.rank(player) || !RevampSupport.usable(player))
			return;
		Vec3 away = player.position().subtract(enemy.position()).multiply(1, 0, 1).normalize().scale(.5);
		// turn is evaluated last, so the reserve is spent only when the 0.5-block sidestep is both
		// allowed and collision-free.
		if (!ArcaneGeometry.allowed(player, player.position(), player.position().add(away))
				|| !player.level().noCollision(player, player.getBoundingBox().move(away)) || !turn(player))
			return;
		event.setCanceled(true);
		player.setDeltaMovement(player.getDeltaMovement().add(away));
		player.syncVelocity = true;
		say(player, "turned");
	}

	/**
	 * Clears the pending omen and any arming; the stored fortune reserve is kept.
	 */
	public static void clear(ServerPlayer player) {
		OMENS.remove(player);
		player.getPersistentData().remove("lotm_fortune_armed");
	}
}
