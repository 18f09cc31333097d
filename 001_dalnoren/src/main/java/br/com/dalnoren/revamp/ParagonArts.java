/*
 * Implements the paragon arts, keyed by string ids. Active arts are started from cast, which hands
 * FieldArts a duration, a condition supplier and a completion action, and often a timed pulse with
 * condition, tick and end callbacks. Passive arts act through tick and the incoming-damage
 * handler. State is shared through the player's persistent data: tick records held-item
 * signatures, a looked-at block and an anti-divination expiry, and ISOLATE stores a ward position
 * that incoming later reads. Circuit charges live in item custom data, are written by circuit and
 * are consumed by consumeCircuit from both tick and incoming.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.artifact.ArtifactData;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class ParagonArts {
    public static final String MEMORY = "revamp_paragon_memoria";
    public static final String CRAFT = "revamp_paragon_oficio";
    public static final String CALIBRATE = "revamp_paragon_instrumento";
    public static final String ARCHAEOLOGY = "revamp_paragon_arqueologia";
    public static final String EXPEDITION = "revamp_paragon_expedicao";
    public static final String ISOLATE = "revamp_paragon_isolamento";
    public static final String EVALUATE = "revamp_paragon_avaliacao";
    public static final String HANDLING = "revamp_paragon_manuseio";
    public static final String INTERVENE = "revamp_paragon_intervencao";
    public static final String DEVICES = "revamp_paragon_dispositivos";
    public static final String CIRCUITS = "revamp_paragon_circuitos";
    public static final String ASTRONOMY = "revamp_paragon_astronomia";
    public static final String STAR = "revamp_paragon_estrelas";
    public static final String GRAVITY = "revamp_paragon_gravidade";
    /**
     * Membership test for cast; ids() returns this immutable set directly.
     */
    private static final Set<String> IDS = Set.of(
            MEMORY, CRAFT, CALIBRATE, ARCHAEOLOGY, EXPEDITION, ISOLATE,
            EVALUATE, HANDLING, INTERVENE, DEVICES, CIRCUITS, ASTRONOMY,
            STAR, GRAVITY);

    public static Set<String> ids() {
        return IDS;
    }

    /**
     * Returns false only for ids outside IDS; any known id returns true, even when it is passive
     * or its conditions fail, so the caller can treat the cast as handled.
     */
    public static boolean cast(ServerPlayer player, String ability) {
        if (!IDS.contains(ability)) return false;
        // Passive arts act through tick and strain; casting them does nothing.
        if (Set.of(MEMORY, HANDLING, ARCHAEOLOGY, EVALUATE, ASTRONOMY)
                .contains(ability)) return true;
        // A second DEVICES cast while the turret runs stops it before the readiness check, so it
        // can be dismissed even when conditions would block a new cast.
        if (ability.equals(DEVICES) && FieldArts.active(player, ability)) {
            FieldArts.stop(player, ability);
            return true;
        }
        if (!FieldArts.ready(player, ability)) {
            FieldArts.message(player, "conditions");
            return true;
        }
        // The copy is a snapshot of the held item at cast time; FieldArts.held compares against
        // it, so later changes to the live stack do not alter what is checked.
        ItemStack tool = player.getMainHandItem().copy();
        // One six-block look ray serves every block-targeted art below; immutable() keeps the
        // position fixed for the lambdas that capture it.
        BlockHitResult look = ArcaneGeometry.block(player, player.getLookAngle(), 6.0);
        BlockPos block = look.getBlockPos().immutable();
        switch (ability) {
            case CRAFT -> repair(player, tool);
            case CALIBRATE -> {
                // Pays at once and opens a 160-tick pulse with an always-true condition and no-op
                // callbacks, so it only marks the art active; incoming spends it on the next
                // qualifying melee hit.
                if (FieldArts.pay(player, ability)) {
                    FieldArts.pulse(player, ability, 160, () -> true,
                            () -> {}, () -> {});
                    FieldArts.message(player, "calibrated");
                }
            }
            // Channelling holds only while the block is a floor within 7 blocks (49 = 7 squared);
            // the rope then lasts up to 1200 ticks while the player stays within 10 blocks and the
            // block's top face stays sturdy.
            case EXPEDITION -> FieldArts.work(player, ability, 40, () ->
                            ArcaneGeometry.floor(player, block)
                                    && player.distanceToSqr(Vec3.atCenterOf(block)) < 49.0,
                    () -> {
                        if (!FieldArts.pay(player, ability)) return;
                        FieldArts.pulse(player, ability, 1200, () ->
                                        player.distanceToSqr(Vec3.atCenterOf(block)) < 100.0
                                                && player.level().getBlockState(block)
                                                .isFaceSturdy(player.level(), block, Direction.UP),
                                () -> ArcaneGeometry.particles(player,
                                        Vec3.atCenterOf(block), player.position(), 0xC7B47B),
                                () -> {});
                        FieldArts.message(player, "rope_ready");
                    });
            // The ward position is saved as a packed long only after payment; incoming unpacks it
            // to cancel small scripted hits within 3 blocks while the 600-tick pulse runs.
            case ISOLATE -> FieldArts.work(player, ability, 80,
                    () -> ArcaneGeometry.floor(player, block) && accessible(player, block),
                    () -> {
                        if (!FieldArts.pay(player, ability)) return;
                        player.getPersistentData().putLong("lotm_paragon_ward", block.asLong());
                        FieldArts.pulse(player, ability, 600,
                                () -> ArcaneGeometry.floor(player, block),
                                () -> ArcaneGeometry.ring(player, block, 1.5, 0xCBB576),
                                () -> {});
                    });
            case INTERVENE -> intervene(player, block);
            case DEVICES -> device(player, block);
            case CIRCUITS -> FieldArts.choose(player, ability,
                    List.of("filter_circuit", "fall_circuit"),
                    choice -> circuit(player, tool, choice));
            case STAR -> {
                // Aim is captured at cast time, so the bolt flies along the cast-time direction
                // even if the player turns during the 20-tick channel.
                CastAim aim = CastAim.capture(player, 24.0);
                FieldArts.work(player, ability, 20,
                        () -> SpellBolts.room(player),
                        () -> FieldArts.projectile(player, ability, aim, 24.0, hit -> {
                            PowerDamage.hurt(player, ability, hit, 6.0F);
                            hit.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
                        }));
            }
            case GRAVITY -> {
                LivingEntity raw = RevampSupport.looked(player, 16.0);
                // With no looked-at entity the art targets the caster, and self-targeting always
                // picks the slow-falling branch.
                LivingEntity target = raw == null ? player : raw;
                boolean fall = player.isShiftKeyDown() || target == player;
                FieldArts.work(player, ability, 16, () ->
                                FieldArts.entity(player, target, 16.0)
                                        && (fall ? FieldArts.ally(player, target)
                                        : FieldArts.target(player, target, 16.0)),
                        () -> {
                            if (!FieldArts.pay(player, ability)) return;
                            if (fall) {
                                target.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 80, 0));
                            } else {
                                // Amplifier 2 is Slowness level III for 80 ticks; the pulse below
                                // also clamps upward motion to zero each tick, so the target
                                // cannot rise while it stays within 20 blocks.
                                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2));
                                FieldArts.pulse(player, ability, 80,
                                        () -> FieldArts.target(player, target, 20.0),
                                        () -> {
                                            Vec3 motion = target.getDeltaMovement();
                                            target.setDeltaMovement(motion.x,
                                                    Math.min(motion.y, 0.0), motion.z);
                                            target.syncVelocity = true;
                                            ArcaneGeometry.ring(player,
                                                    target.blockPosition().below(),
                                                    0.6, 0xC0A9F1);
                                        },
                                        () -> {});
                            }
                            FieldArts.success(player, ability, target.position());
                        });
            }
            // Every id that passes the passive check has a case above, so this is reached only if
            // an id is added to IDS without a branch.
            default -> throw new IllegalStateException(ability);
        }
        return true;
    }

    /**
     * All four checks must hold: a loaded chunk, permission from WorldService, a distance under 8
     * blocks (64 = 8 squared) and line of sight from the eyes to a point 0.6 above the block
     * centre.
     */
    private static boolean accessible(ServerPlayer player, BlockPos position) {
        return player.level().hasChunkAt(position)
                && WorldService.mayUse(player, position)
                && player.distanceToSqr(Vec3.atCenterOf(position)) < 64.0
                && ArcaneGeometry.line(player, player.getEyePosition(),
                Vec3.atCenterOf(position).add(0.0, 0.6, 0.0));
    }

    /**
     * Chooses a material from the item's registry path by prefix, with exact matches for shears,
     * shield, bow and fishing_rod; for example iron_pickaxe gives an iron ingot. Any other item
     * yields null.
     */
    static Item repairMaterial(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (path.startsWith("netherite_")) return Items.NETHERITE_INGOT;
        if (path.startsWith("diamond_")) return Items.DIAMOND;
        if (path.startsWith("iron_") || path.equals("shears")) return Items.IRON_INGOT;
        if (path.startsWith("golden_")) return Items.GOLD_INGOT;
        if (path.startsWith("stone_")) return Items.COBBLESTONE;
        if (path.startsWith("wooden_") || path.equals("shield")) return Items.OAK_PLANKS;
        if (path.startsWith("leather_")) return Items.LEATHER;
        if (path.equals("bow") || path.equals("fishing_rod")) return Items.STRING;
        return null;
    }

    private static void repair(ServerPlayer player, ItemStack tool) {
        // Rejects items that cannot take damage or are already at full durability, before any
        // channelling starts.
        if (!tool.isDamageableItem() || !tool.isDamaged()) {
            FieldArts.message(player, "tool");
            return;
        }
        FieldArts.work(player, CRAFT, 60, () -> FieldArts.held(player, tool), () -> {
            if (!FieldArts.pay(player, CRAFT)) return;
            // Repairs the stack held at completion; FieldArts.held has already required it to
            // match the cast-time snapshot.
            ItemStack held = player.getMainHandItem();
            // Restores 20% of max durability, rounded up and at least 1. For example, max 59 gives
            // ceil(11.8) = 12, and a damage value of 5 then clamps to 0 rather than going
            // negative.
            int repaired = Math.max(1, (int) Math.ceil(held.getMaxDamage() * 0.20));
            held.setDamageValue(Math.max(0, held.getDamageValue() - repaired));
            // Pushes the changed durability to the open container menu.
            player.containerMenu.broadcastChanges();
            FieldArts.success(player, CRAFT, player.getEyePosition());
        });
    }

    private static void intervene(ServerPlayer player, BlockPos lever) {
        if (player.isShiftKeyDown()) {
            BlockState state = player.level().getBlockState(lever);
            if (!(state.getBlock() instanceof LeverBlock)
                    || !state.getValue(BlockStateProperties.POWERED)) {
                FieldArts.message(player, "lever");
                return;
            }
            // The condition compares the whole state by identity, so if the lever changes during
            // the 14 ticks the channel fails instead of writing a stale state.
            FieldArts.work(player, INTERVENE, 14,
                    () -> accessible(player, lever)
                            && player.level().getBlockState(lever) == state
                            && ArcaneGeometry.mayPlace(player, lever,
                            state.setValue(BlockStateProperties.POWERED, false)),
                    () -> {
                        if (!FieldArts.pay(player, INTERVENE)) return;
                        player.level().setBlock(lever,
                                state.setValue(BlockStateProperties.POWERED, false), 3);
                        // Setting the block alone may not be enough for redstone readers, so
                        // neighbours are told explicitly that the lever changed.
                        player.level().updateNeighborsAt(lever, state.getBlock());
                        FieldArts.success(player, INTERVENE, Vec3.atCenterOf(lever));
                    });
            return;
        }
        LivingEntity target = RevampSupport.looked(player, 16.0);
        FieldArts.work(player, INTERVENE, 14,
                () -> FieldArts.target(player, target, 16.0),
                () -> {
                    if (!FieldArts.pay(player, INTERVENE)) return;
                    // Players get a cancel_cast action through PlayerService and mobs get
                    // WildBeyonderPowers.interrupted; both then lose their current item use and
                    // gain 80 ticks of Weakness.
                    if (target instanceof ServerPlayer other) {
                        PlayerService.action(other, new LotmNetwork.Action(
                                "cancel_cast", "", 0));
                    } else if (target instanceof Mob mob) {
                        WildBeyonderPowers.interrupted(mob);
                    }
                    target.stopUsingItem();
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0));
                    ArcaneGeometry.particles(player, player.getEyePosition(),
                            target.getEyePosition(), 0xD5C399);
                    FieldArts.success(player, INTERVENE, target.getEyePosition());
                });
    }

    private static void device(ServerPlayer player, BlockPos floor) {
        // Toggle: an active turret is stopped instead of building a second one.
        if (FieldArts.active(player, DEVICES)) {
            FieldArts.stop(player, DEVICES);
            return;
        }
        if (!ArcaneGeometry.floor(player, floor) || !accessible(player, floor)) {
            FieldArts.message(player, "turret");
            return;
        }
        // The stand is built but not yet spawned, so the collision and payment checks below can
        // abort without anything being placed.
        ArmorStand stand = EntityTypes.ARMOR_STAND.create(
                player.level(), EntitySpawnReason.EVENT);
        if (stand == null) return;
        stand.snapTo(Vec3.atBottomCenterOf(floor.above()));
        stand.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
        stand.setNoGravity(true);
        // Persistent tags mark the stand as temporary and lootless for code that reads these keys.
        stand.getPersistentData().putBoolean("lotm_field_no_loot", true);
        stand.getPersistentData().putBoolean("lotm_field_temporary", true);
        // Payment is attempted only after the collision test passes, so a blocked spot costs
        // nothing.
        if (!player.level().noCollision(stand) || !FieldArts.pay(player, DEVICES)) return;
        player.level().addFreshEntity(stand);
        stand.setInvisible(true);
        Display.BlockDisplay display = ArcaneGeometry.display(player,
                Blocks.DISPENSER.defaultBlockState(), Vec3.atLowerCornerOf(floor.above()));
        if (display != null) display.getPersistentData().putBoolean("lotm_field_temporary", true);
        // The turret lasts up to 300 ticks while the stand lives and the floor stays accessible;
        // the end callback discards the stand and the display block.
        FieldArts.pulse(player, DEVICES, 300,
                () -> stand.isAlive() && accessible(player, floor), () -> {
                    // Picks the nearest entity inside a 12-block inflated box that passes the
                    // 18-block target check and has line of sight from the stand's eyes; if there
                    // is none, nothing fires.
                    LivingEntity target = player.level().getEntitiesOfClass(LivingEntity.class,
                                    stand.getBoundingBox().inflate(12.0),
                                    other -> FieldArts.target(player, other, 18.0)
                                            && ArcaneGeometry.line(player, stand.getEyePosition(),
                                            other.getEyePosition()))
                            .stream().min(Comparator.comparingDouble(stand::distanceToSqr))
                            .orElse(null);
                    if (target == null) return;
                    Arrow arrow = new Arrow(player.level(), player,
                            new ItemStack(Items.ARROW), new ItemStack(Items.CROSSBOW));
                    arrow.setPos(stand.getEyePosition());
                    // The velocity is the unit vector toward the target's eyes scaled to 1.5.
                    // Pickup is disallowed, so the shots cannot be collected as arrows.
                    arrow.setDeltaMovement(target.getEyePosition().subtract(stand.getEyePosition())
                            .normalize().scale(1.5));
                    arrow.setBaseDamage(2.0);
                    arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
                    player.level().addFreshEntity(arrow);
                    ArcaneGeometry.particles(player, stand.getEyePosition(),
                            target.getEyePosition(), 0xD5C399);
                },
                () -> {
                    stand.discard();
                    if (display != null) display.discard();
                });
        FieldArts.success(player, DEVICES, stand.position());
    }

    private static void circuit(ServerPlayer player, ItemStack pattern, String mode) {
        // pattern is the cast-time copy, and only damageable items can hold a circuit.
        if (!pattern.isDamageableItem()) {
            FieldArts.message(player, "tool");
            return;
        }
        FieldArts.work(player, CIRCUITS, 60, () -> FieldArts.held(player, pattern), () -> {
            if (!FieldArts.pay(player, CIRCUITS)) return;
            // Write to the stack held at completion, not to the copy taken at cast time.
            CustomData.update(DataComponents.CUSTOM_DATA, player.getMainHandItem(), tag -> {
                // Stores the chosen mode with three charges, replacing any earlier circuit and
                // charge count on the stack.
                tag.putString("lotm_circuit", mode);
                tag.putInt("lotm_circuit_charges", 3);
            });
            FieldArts.message(player, "circuit_ready");
        });
    }

    /**
     * Identifies an item by its artifact id when ArtifactData reads one, otherwise by its registry
     * key, so artifacts of the same base item are told apart.
     */
    static String signature(ItemStack stack) {
        ArtifactData artifact = ArtifactData.read(stack);
        return artifact == null ? BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
                : artifact.id().toString();
    }

    /**
     * Cuts strain by a quarter only when HANDLING is owned and the stack matches the last
     * evaluated signature; for example, base 8.0 gives 6.0.
     */
    public static double strain(ServerPlayer player, ItemStack stack, double base) {
        return FieldArts.has(player, HANDLING)
                && player.getPersistentData().getStringOr("lotm_paragon_evaluated", "")
                .equals(signature(stack)) ? base * 0.75 : base;
    }

    public static void tick(ServerPlayer player) {
        // Runs only on ticks divisible by 20, so each passive updates once per 20 ticks.
        if (RevampSupport.now(player) % 20L != 0L) return;
        ItemStack hand = player.getMainHandItem();
        // An empty hand leaves both stored signatures unchanged.
        if (!hand.isEmpty()) {
            String signature = signature(hand);
            if (FieldArts.has(player, MEMORY)) {
                player.getPersistentData().putString("lotm_paragon_memory", signature);
            }
            if (FieldArts.has(player, EVALUATE)) {
                player.getPersistentData().putString("lotm_paragon_evaluated", signature);
            }
        }
        if (FieldArts.has(player, ARCHAEOLOGY)) {
            BlockHitResult hit = ArcaneGeometry.block(player, player.getLookAngle(), 6.0);
            // Only a real block hit that passes accessible replaces the stored return position;
            // misses keep the old one.
            if (hit.getType() == HitResult.Type.BLOCK
                    && accessible(player, hit.getBlockPos())) {
                player.getPersistentData().putLong("lotm_paragon_return", hit.getBlockPos().asLong());
            }
        }
        if (FieldArts.has(player, ASTRONOMY) && WorldService.mayUse(player, player.blockPosition())) {
            CompoundTag data = player.getPersistentData();
            // Extends the expiry to at least now + 40, longer than the 20-tick period, so
            // protection stays unbroken while the art is held; max keeps any later expiry. For
            // example, now 1000 and stored 900 gives 1040.
            data.putLong("lotm_anti_divination_until",
                    Math.max(data.getLongOr("lotm_anti_divination_until", 0L),
                            RevampSupport.now(player) + 40L));
        }
        // A filter charge is consumed only when poison is present, and the cure happens only if a
        // charge was found.
        if (FieldArts.has(player, CIRCUITS) && player.hasEffect(MobEffects.POISON)
                && consumeCircuit(player, "filter_circuit")) {
            player.removeEffect(MobEffects.POISON);
            FieldArts.success(player, CIRCUITS, player.position());
        }
    }

    /**
     * Searches the main hand, the offhand, then head, chest, legs and feet, and spends one charge
     * from the first stack whose kind matches and whose count is positive.
     */
    static boolean consumeCircuit(ServerPlayer player, String kind) {
        List<ItemStack> candidates = new ArrayList<>();
        candidates.add(player.getMainHandItem());
        candidates.add(player.getOffhandItem());
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            candidates.add(player.getItemBySlot(slot));
        }
        for (ItemStack candidate : candidates) {
            CompoundTag tag = candidate.getOrDefault(
                    DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            int charges = tag.getIntOr("lotm_circuit_charges", 0);
            // A stack at 0 charges is skipped but keeps its mode, so a later circuit cast refills
            // it to 3.
            if (charges > 0 && tag.getStringOr("lotm_circuit", "").equals(kind)) {
                CustomData.update(DataComponents.CUSTOM_DATA, candidate,
                        stored -> stored.putInt("lotm_circuit_charges", charges - 1));
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        // Ends early if another handler has already cancelled the damage.
        if (event.isCanceled()) return;
        // Requiring the direct entity to be the player excludes projectiles, and excluding
        // scripted power damage keeps art damage from setting off the bonus; the first qualifying
        // hit within 4 blocks gains +4 and ends the calibration.
        if (event.getSource().getEntity() instanceof ServerPlayer player
                && event.getSource().getDirectEntity() == player
                && !PowerDamage.scripted()
                && FieldArts.has(player, CALIBRATE)
                && FieldArts.active(player, CALIBRATE)
                && FieldArts.target(player, event.getEntity(), 4.0)) {
            FieldArts.stop(player, CALIBRATE);
            event.setAmount(event.getAmount() + 4.0F);
        }
        // The remaining rules protect only player victims.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // An active rope takes precedence: it subtracts 8 and ends, so 10 becomes 2. Only without
        // it is a fall circuit spent to halve the damage, so 10 becomes 5.
        if (event.getSource().is(DamageTypeTags.IS_FALL)) {
            if (FieldArts.has(player, EXPEDITION)
                    && FieldArts.active(player, EXPEDITION)) {
                FieldArts.stop(player, EXPEDITION);
                event.setAmount(Math.max(0.0F, event.getAmount() - 8.0F));
            } else if (FieldArts.has(player, CIRCUITS)
                    && consumeCircuit(player, "fall_circuit")) {
                event.setAmount(event.getAmount() * 0.5F);
            }
        }
        // The ward cancels only scripted damage of 6 or less taken within 3 blocks of the stored
        // centre (9 = 3 squared), and it ends after one such hit.
        if (FieldArts.has(player, ISOLATE)
                && FieldArts.active(player, ISOLATE)
                && PowerDamage.scripted()
                && event.getAmount() <= 6.0F
                && player.distanceToSqr(Vec3.atCenterOf(BlockPos.of(
                player.getPersistentData().getLongOr("lotm_paragon_ward", 0L)))) <= 9.0) {
            FieldArts.stop(player, ISOLATE);
            event.setAmount(0.0F);
        }
    }

    private ParagonArts() {
    }
}
