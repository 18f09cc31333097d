/*
 * Turns an ability id into its effect. cast rejects unknown ids, then routes each id to a handler
 * that checks a target or place and usually schedules delayed work through FieldArts.work. That
 * work takes two callbacks: a condition that is checked again later, and a completion that charges
 * the cost with FieldArts.pay before acting. State lives in SCENES (one stolen dream scene per
 * player) and in persistent tags on players, targets and barrels. The countermeasure event reads
 * tags written by knowledge and teach, cargo needs the owner tag written by placed, and tick must
 * run per player to expire scenes.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class FinalLoreArts {
    public static final String MARIONETTE = "revamp_fool_marionete", STEAL_DREAM = "revamp_error_sonho", KNOWLEDGE = "revamp_error_conhecimento",
            CARGO = "revamp_door_carga", DREAM = "revamp_visionary_sonho", ALTER = "revamp_visionary_alterar",
            TRAVERSE = "revamp_visionary_travessia", WAKE = "revamp_visionary_despertar", RITUAL = "revamp_white_tower_rituais",
            TEACH = "revamp_white_tower_ensinar", SYNTHESIS = "revamp_white_tower_sintese", COUNTER = "revamp_white_tower_contrafeitico",
            DIAGRAM = "revamp_white_tower_preparo";
    /**
     * cast returns false only for ids missing from this set, and ids() hands the same set to
     * callers.
     */
    private static final Set<String> IDS = Set.of(MARIONETTE, STEAL_DREAM, KNOWLEDGE, CARGO, DREAM, ALTER, TRAVERSE, WAKE,
            RITUAL, TEACH, SYNTHESIS, COUNTER, DIAGRAM);
    /**
     * Weak keys mean a stored scene does not keep a player object reachable. Each player holds at
     * most one scene, which is removed by clear, tick, or a transfer in dreamTheft.
     */
    private static final Map<ServerPlayer, Scene> SCENES = new WeakHashMap<>();

    public static Set<String> ids() {
        return IDS;
    }

    /**
     * Resets only the stolen-scene and stolen-competence state; the shared countermeasure tags
     * written by teach stay until they expire or are used.
     */
    public static void clear(ServerPlayer p) {
        SCENES.remove(p);
        p.getPersistentData().remove("lotm_stolen_competence");
    }

    @SubscribeEvent
    public static void countermeasure(LivingIncomingDamageEvent event) {
        // Acts only on uncancelled hits to a server player from a living attacker, and only where
        // WorldService.mayUse allows the attacker's position.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p) || !(event.getSource().getEntity() instanceof LivingEntity source)
                || !WorldService.mayUse(p, source.blockPosition()))
            return;
        // The ability currently dealing damage comes from PowerDamage; when that is empty, the
        // attacker's recorded wild power cast is used instead.
        String skill = PowerDamage.ability();
        if (skill.isEmpty())
            skill = source.getPersistentData().getStringOr("lotm_wild_power_cast", "");
        CompoundTag data = p.getPersistentData();
        // A competence taken by knowledge counts only while KNOWLEDGE is both held and active, and
        // it must name this skill or be the wildcard "*".
        boolean stolen = FieldArts.has(p, KNOWLEDGE) && FieldArts.active(p, KNOWLEDGE) && (skill.equals(data.getStringOr("lotm_stolen_competence", ""))
                || data.getStringOr("lotm_stolen_competence", "").equals("*"));
        // A taught countermeasure needs a non-empty skill and an expiry later than now; "*"
        // matches any skill here too.
        boolean taught = !data.getStringOr("lotm_shared_countermeasure", "").isEmpty()
                && data.getLongOr("lotm_shared_countermeasure_until", 0L) > RevampSupport.now(p)
                && (skill.equals(data.getStringOr("lotm_shared_countermeasure", ""))
                        || data.getStringOr("lotm_shared_countermeasure", "").equals("*"));
        if (!stolen && !taught)
            return;
        // When both conditions match, the reduction is still applied once, so 10 damage becomes 8.
        event.setAmount(event.getAmount() * 0.8F);
        // Each defence is used up by the hit it softens: knowledge is stopped, and the taught tags
        // are deleted so they work for one hit only.
        if (stolen)
            FieldArts.stop(p, KNOWLEDGE);
        if (taught) {
            data.remove("lotm_shared_countermeasure");
            data.remove("lotm_shared_countermeasure_until");
        }
    }

    /**
     * Returns true for every known id, even when the cast ends in a message or a failed payment,
     * so callers can only use the result to tell known ids from unknown ones.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!IDS.contains(id))
            return false;
        // The marionette ability is handed off before the readiness check, so FieldArts.ready
        // never sees it here.
        if (id.equals(MARIONETTE))
            return InfectedControl.cast(p, id);
        // WAKE and DREAM act as toggles when a dream realm is already running: they end it without
        // the readiness check and without calling pay.
        if (id.equals(WAKE) && DreamRealm.active(p)) {
            DreamRealm.end(p);
            return true;
        }
        if (id.equals(DREAM) && DreamRealm.owned(p)) {
            DreamRealm.end(p);
            return true;
        }
        // A failed readiness check still returns true, after telling the player the conditions are
        // not met.
        if (!FieldArts.ready(p, id)) {
            FieldArts.message(p, "conditions");
            return true;
        }
        switch (id) {
            case DREAM -> {
                // The looked-at entity is captured once at cast time; the delayed condition checks
                // that same entity's range and dream eligibility again before the realm begins.
                LivingEntity entity = RevampSupport.looked(p, 12);
                FieldArts.work(p, id, 20, () -> FieldArts.target(p, entity, 12) && DreamRealm.canEnter(p, entity),
                        () -> DreamRealm.begin(p, entity, id));
            }
            case ALTER -> {
                // While the caster is in a dream, its dream target is used instead of the
                // looked-at entity, and the range check allows 24 blocks rather than the 12-block
                // look distance.
                LivingEntity dreamTarget = DreamRealm.target(p);
                LivingEntity entity = dreamTarget != null ? dreamTarget : RevampSupport.looked(p, 12);
                if (entity == null || !FieldArts.target(p, entity, 24)) {
                    FieldArts.message(p, "beyonder_target");
                    return true;
                }
                FieldArts.work(p, id, 20, () -> FieldArts.target(p, entity, 24), () -> {
                    // Cost is charged inside the completion callback, so pay is never called if
                    // the work does not reach it.
                    if (!FieldArts.pay(p, id))
                        return;
                    PowerDamage.hurt(p, id, entity, 6);
                    entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
                    ArcaneGeometry.particles(p, p.getEyePosition(), entity.getEyePosition(), 0xBA96CF);
                });
            }
            case TRAVERSE -> traverse(p);
            case WAKE -> {
                // Falls back to the caster when no ally is being looked at within 8 blocks.
                LivingEntity entity = RevampSupport.looked(p, 8);
                if (entity == null || !FieldArts.ally(p, entity))
                    entity = p;
                if (!FieldArts.pay(p, id))
                    return true;
                DreamRealm.end(entity);
                if (entity.isSleeping())
                    entity.stopSleeping();
                entity.removeEffect(MobEffects.BLINDNESS);
                entity.removeEffect(MobEffects.SLOWNESS);
                entity.removeEffect(MobEffects.WEAKNESS);
                // Soothing strength follows the caster's rank, not the target's.
                MentalPowers.soothe(entity, RevampLaw.rank(p));
                entity.heal(4);
                FieldArts.success(p, id, entity.position());
            }
            case STEAL_DREAM -> dreamTheft(p);
            case KNOWLEDGE -> knowledge(p);
            case CARGO -> {
                // Sneaking packs a barrel. Otherwise the ender chest opens only when no other
                // container menu is open and the cost is paid.
                if (p.isShiftKeyDown())
                    cargo(p);
                else if (p.containerMenu == p.inventoryMenu && FieldArts.pay(p, CARGO))
                    p.openMenu(new SimpleMenuProvider((containerId, inventory, ignored) -> ChestMenu.threeRows(containerId,
                            inventory, p.getEnderChestInventory()), Component.translatable("container.enderchest")));
            }
            case RITUAL -> FieldArts.choose(p, id, List.of("detection", "fire_ward"), mode -> ritual(p, id, mode));
            case TEACH -> teach(p);
            // fire_ward reuses ritual under the SYNTHESIS id, so it lasts 400 rather than
            // DIAGRAM's 1200; the other two modes fire a projectile.
            case SYNTHESIS -> FieldArts.choose(p, id, List.of("heat_line", "frost_line", "fire_ward"), mode -> {
                if (mode.equals("fire_ward"))
                    ritual(p, id, mode);
                else {
                    // Aim is captured before the delay, so the projectile follows the cast-time
                    // aim rather than where the player looks when the work completes.
                    CastAim aim = CastAim.capture(p, 20);
                    FieldArts.work(p, id, 20, () -> SpellBolts.room(p),
                            () -> FieldArts.projectile(p, id, aim, 20, target -> synthesisImpact(p, mode, target)));
                }
            });
            case COUNTER -> counter(p);
            case DIAGRAM -> ritual(p, id, "fire_ward");
            // Cannot be reached while every id in IDS has a case; it makes a new id without a
            // handler fail loudly.
            default -> throw new IllegalStateException(id);
        }
        return true;
    }

    /**
     * Outside an owned dream this is a short horizontal blink. Inside one, it leaves the dream and
     * appears beside a nearby sleeper.
     */
    private static void traverse(ServerPlayer p) {
        if (!DreamRealm.owned(p)) {
            // The look vector's vertical part is dropped, so the blink stays level with the
            // player's current height.
            Vec3 aim = p.getLookAngle().multiply(1, 0, 1).normalize();
            // Tries the farthest distance first. If 8, 7 and 6 fail the sweep, safety or geometry
            // checks and 5 passes, the player lands 5 blocks ahead. The first passing distance
            // ends the loop even if payment then fails.
            for (int distance = 8; distance >= 2; distance--) {
                Vec3 step = aim.scale(distance);
                if (BehaviorPowers.sweep(p, aim, distance) && RevampSupport.safe(p, p.position().add(step))
                        && ArcaneGeometry.allowed(p, p.position(), p.position().add(step))) {
                    if (FieldArts.pay(p, TRAVERSE)) {
                        Vec3 to = p.position().add(step);
                        p.teleportTo(p.level(), to.x, to.y, to.z, Set.of(), p.getYRot(), p.getXRot(), false);
                        p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 60, 0));
                        FieldArts.success(p, TRAVERSE, p.position());
                    }
                    return;
                }
            }
            FieldArts.message(p, "blocked");
            return;
        }
        LivingEntity destination = DreamRealm.nearbySleeper(p);
        if (destination == null) {
            FieldArts.message(p, "sleeper");
            return;
        }
        // The dream is ended before the destination is checked, so a blocked jump still leaves the
        // caster out of the dream.
        DreamRealm.end(p);
        // Lands one block along +x from the sleeper, and only if the sleeper is in the same level,
        // still asleep, and the spot passes both checks.
        Vec3 at = destination.position().add(1, 0, 0);
        if (destination.level() != p.level() || !destination.isSleeping() || !RevampSupport.safe(p, at)
                || !ArcaneGeometry.allowed(p, p.position(), at)) {
            FieldArts.message(p, "blocked");
            return;
        }
        if (FieldArts.pay(p, TRAVERSE))
            p.teleportTo(p.level(), at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot(), false);
    }

    /**
     * Has three branches. An awake valid target is harmed directly. A held, unexpired scene is
     * planted into a sleeper. Otherwise a new scene is stolen from a sleeper.
     */
    private static void dreamTheft(ServerPlayer p) {
        LivingEntity entity = RevampSupport.looked(p, 12);
        if (entity != null && !entity.isSleeping() && FieldArts.target(p, entity, 12)) {
            FieldArts.work(p, STEAL_DREAM, 20, () -> FieldArts.target(p, entity, 12), () -> {
                if (!FieldArts.pay(p, STEAL_DREAM))
                    return;
                // The caster heals 2 only when PowerDamage.hurt reports that the hit landed.
                if (PowerDamage.hurt(p, STEAL_DREAM, entity, 5))
                    p.heal(2);
                entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 0));
                FieldArts.success(p, STEAL_DREAM, entity.getEyePosition());
            });
            return;
        }
        Scene held = SCENES.get(p);
        if (held != null && held.until > RevampSupport.now(p)) {
            if (entity == null || !entity.isSleeping() || !FieldArts.target(p, entity, 12)) {
                FieldArts.message(p, "sleeper");
                return;
            }
            // The transfer uses the three-argument pay with a factor of .6 instead of the default
            // charge.
            if (!FieldArts.pay(p, STEAL_DREAM, .6))
                return;
            // Removing the scene before writing it means each stolen scene can be planted only
            // once.
            SCENES.remove(p);
            entity.getPersistentData().putString("lotm_stolen_dream_scene", held.fact);
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
            FieldArts.message(p, "dream_transferred");
            return;
        }
        if (entity == null || !entity.isSleeping() || !FieldArts.target(p, entity, 12)) {
            FieldArts.message(p, "sleeper");
            return;
        }
        // A sleeper whose dream yields an empty scene gives nothing to steal, and no work is
        // scheduled.
        String fact = DreamRealm.scene(entity);
        if (fact.isEmpty()) {
            FieldArts.message(p, "dream_no_evidence");
            return;
        }
        // The delayed check uses FieldArts.entity rather than FieldArts.target and also requires
        // the victim to still be asleep.
        FieldArts.work(p, STEAL_DREAM, 20, () -> FieldArts.entity(p, entity, 12) && entity.isSleeping(), () -> {
            if (!FieldArts.pay(p, STEAL_DREAM))
                return;
            // Caster and victim share the same expiry. For example, if now is 5000, the scene
            // lasts until 6200 and the victim's hidden mark ends at 6200 too.
            SCENES.put(p, new Scene(entity, fact, RevampSupport.now(p) + 1200));
            entity.getPersistentData().putLong("lotm_dream_scene_hidden", RevampSupport.now(p) + 1200);
            FieldArts.message(p, "dream_stolen", fact);
        });
    }

    private static void knowledge(ServerPlayer p) {
        LivingEntity entity = RevampSupport.looked(p, 12);
        if (entity == null || !FieldArts.target(p, entity, 12)) {
            FieldArts.message(p, "beyonder_target");
            return;
        }
        // An empty observation becomes "*", which countermeasure treats as matching any skill.
        String observed = JusticeArts.preparing(entity);
        String current = observed.isEmpty() ? "*" : observed;
        FieldArts.work(p, KNOWLEDGE, 10, () -> FieldArts.target(p, entity, 12), () -> {
            if (!FieldArts.pay(p, KNOWLEDGE))
                return;
            interrupt(entity);
            // Max keeps a longer silence already in place. With now 100 and an existing 150, the
            // new value is max(180, 150) = 180.
            entity.getPersistentData().putLong("lotm_spell_silence_until",
                    Math.max(RevampSupport.now(p) + 80, entity.getPersistentData().getLongOr("lotm_spell_silence_until", 0)));
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
            // The pulse has an always-true condition and no per-pulse action; its end callback
            // deletes the competence tag, so the tag lasts only as long as the pulse.
            FieldArts.pulse(p, KNOWLEDGE, 400, () -> true, () -> {}, () -> p.getPersistentData().remove("lotm_stolen_competence"));
            p.getPersistentData().putString("lotm_stolen_competence", current);
            FieldArts.success(p, KNOWLEDGE, entity.getEyePosition());
        });
    }

    /**
     * Players are sent a cancel_cast action and mobs go through WildBeyonderPowers; other living
     * entities are left untouched.
     */
    private static void interrupt(LivingEntity entity) {
        if (entity instanceof ServerPlayer player)
            PlayerService.action(player, new LotmNetwork.Action("cancel_cast", "", 0));
        else if (entity instanceof Mob mob)
            WildBeyonderPowers.interrupted(mob);
    }

    /**
     * Needs a loaded chunk, permission at the block, a distance under 6 blocks from its centre (36
     * squared), and a barrel whose owner tag equals the caster's UUID string as written by placed.
     */
    static boolean cargoEligible(ServerPlayer p, BlockPos at) {
        return p.level().hasChunkAt(at) && WorldService.mayUse(p, at) && p.distanceToSqr(Vec3.atCenterOf(at)) < 36
                && p.level().getBlockEntity(at) instanceof BarrelBlockEntity barrel
                && barrel.getPersistentData().getStringOr("lotm_cargo_owner", "").equals(p.getUUID().toString());
    }

    private static void cargo(ServerPlayer p) {
        BlockHitResult hit = ArcaneGeometry.block(p, p.getLookAngle(), 5);
        BlockPos at = hit.getBlockPos().immutable();
        // Needs an eligible barrel and a shulker box in the main hand whose stored contents are
        // all empty stacks.
        if (!cargoEligible(p, at) || !(p.getMainHandItem().getItem() instanceof BlockItem blockItem)
                || !(blockItem.getBlock() instanceof ShulkerBoxBlock)
                || !p.getMainHandItem().getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).itemCopies()
                        .allMatch(ItemStack::isEmpty)) {
            FieldArts.message(p, "cargo");
            return;
        }
        BarrelBlockEntity barrel = p.level().getBlockEntity(at) instanceof BarrelBlockEntity value ? value : null;
        if (barrel == null)
            return;
        ArrayList<ItemStack> items = new ArrayList<>();
        ArrayList<Integer> indices = new ArrayList<>();
        // At most nine stacks are packed, and only items that may be nested inside containers.
        for (int i = 0; i < barrel.getContainerSize() && items.size() < 9; i++)
            if (!barrel.getItem(i).isEmpty() && barrel.getItem(i).getItem().canFitInsideContainerItems()) {
                // Copies are stored so that sameCargo can later detect whether any of the chosen
                // slots changed during the delay.
                items.add(barrel.getItem(i).copy());
                indices.add(i);
            }
        if (items.isEmpty()) {
            FieldArts.message(p, "cargo");
            return;
        }
        // The copied box lets FieldArts.held confirm the player still holds the same item when the
        // work completes.
        ItemStack box = p.getMainHandItem().copy();
        // Space is needed for the parcel: either the held stack is a single box that can be
        // replaced, or a free slot exists for it.
        FieldArts.work(p, CARGO, 20, () -> cargoEligible(p, at) && FieldArts.held(p, box)
                && (p.getMainHandItem().getCount() == 1 || p.getInventory().getFreeSlot() >= 0) && sameCargo(barrel, indices, items), () -> {
                    if (!FieldArts.pay(p, CARGO))
                        return;
                    // The parcel is always a single box, even when the hand holds a stack of
                    // several.
                    ItemStack parcel = box.copyWithCount(1);
                    parcel.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
                    if (p.getMainHandItem().getCount() == 1)
                        p.setItemSlot(EquipmentSlot.MAINHAND, parcel);
                    else if (p.getInventory().getFreeSlot() >= 0) {
                        p.getMainHandItem().shrink(1);
                        p.getInventory().add(parcel);
                    } else
                        return;
                    // Barrel slots are emptied only after the parcel is in the player's hands or
                    // inventory; if there was no room, the return above leaves the barrel
                    // untouched.
                    for (int slot : indices)
                        barrel.setItem(slot, ItemStack.EMPTY);
                    barrel.setChanged();
                    p.containerMenu.broadcastChanges();
                    FieldArts.message(p, "packed", items.size());
                });
    }

    /**
     * ItemStack.matches compares item, count and components, so a slot that has been topped up,
     * split or swapped fails the check. A removed barrel fails as well.
     */
    private static boolean sameCargo(BarrelBlockEntity barrel, List<Integer> indices, List<ItemStack> items) {
        if (barrel.isRemoved())
            return false;
        for (int i = 0; i < indices.size(); i++)
            if (!ItemStack.matches(barrel.getItem(indices.get(i)), items.get(i)))
                return false;
        return true;
    }

    @SubscribeEvent
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        // Only barrels placed by server players get an owner tag; setChanged marks the block
        // entity so the tag is saved.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p) || !event.getPlacedBlock().is(Blocks.BARREL)
                || !(p.level().getBlockEntity(event.getPos()) instanceof BarrelBlockEntity barrel))
            return;
        barrel.getPersistentData().putString("lotm_cargo_owner", p.getUUID().toString());
        barrel.setChanged();
    }

    private static void ritual(ServerPlayer p, String id, String mode) {
        BlockPos at = ArcaneGeometry.floor(p, 6);
        if (at == null) {
            FieldArts.message(p, "ground");
            return;
        }
        // Detection holds an amethyst shard and every other mode holds blaze powder, as the
        // focus's visible catalyst.
        Item catalyst = mode.equals("detection") ? Items.AMETHYST_SHARD : Items.BLAZE_POWDER;
        int duration = id.equals(DIAGRAM) ? 1200 : 400;
        FieldArts.work(p, id, 20,
                () -> ArcaneGeometry.floor(p, at) && p.distanceToSqr(Vec3.atCenterOf(at)) < 64, () -> {
                    if (!FieldArts.pay(p, id))
                        return;
                    ArmorStand focus = EntityTypes.ARMOR_STAND.create(p.level(), EntitySpawnReason.EVENT);
                    if (focus == null)
                        return;
                    focus.snapTo(Vec3.atBottomCenterOf(at.above()));
                    focus.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(catalyst));
                    // Tags the focus as a temporary field object that drops no loot.
                    focus.getPersistentData().putBoolean("lotm_field_no_loot", true);
                    focus.getPersistentData().putBoolean("lotm_field_temporary", true);
                    p.level().addFreshEntity(focus);
                    // The ritual runs while the focus lives and the floor holds; the end callback
                    // discards the focus, so no armor stand is left behind.
                    FieldArts.pulse(p, id, duration, () -> focus.isAlive() && ArcaneGeometry.floor(p, at), () -> {
                        ArcaneGeometry.ring(p, at, 3, 0xC5D9DF);
                        if (mode.equals("detection"))
                            for (LivingEntity entity : p.level().getEntitiesOfClass(LivingEntity.class,
                                    focus.getBoundingBox().inflate(4),
                                    candidate -> FieldArts.ally(p, candidate)
                                            && ArcaneGeometry.line(p, focus.getEyePosition(), candidate.getEyePosition())))
                                entity.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 25, 0));
                        else
                            synthesisWard(p, p, focus.getEyePosition());
                    }, focus::discard);
                });
    }

    private static void teach(ServerPlayer p) {
        // Payment comes before any ally is found, so teaching with nobody in range still costs.
        if (!FieldArts.pay(p, TEACH))
            return;
        List<String> evidence = LearnedImitation.confirmed(p);
        // Without confirmed evidence, the wildcard "*" is taught, which lets the countermeasure
        // match any skill.
        String learned = evidence.isEmpty() ? "*" : evidence.getFirst();
        for (ServerPlayer ally : p.level().players())
            if ((ally == p || FieldArts.ally(p, ally)) && ally.distanceToSqr(p) <= 256
                    && ArcaneGeometry.line(p, p.getEyePosition(), ally.getEyePosition())) {
                ally.getPersistentData().putString("lotm_shared_countermeasure", learned);
                ally.getPersistentData().putLong("lotm_shared_countermeasure_until", RevampSupport.now(p) + 400);
            }
        FieldArts.success(p, TEACH, p.getEyePosition());
    }

    private static void counter(ServerPlayer p) {
        LivingEntity entity = RevampSupport.looked(p, 16);
        if (entity == null || !FieldArts.target(p, entity, 16)) {
            FieldArts.message(p, "casting_target");
            return;
        }
        if (!FieldArts.pay(p, COUNTER))
            return;
        interrupt(entity);
        // Silence is 60 here against knowledge's 80, and max again keeps any longer silence
        // already set.
        entity.getPersistentData().putLong("lotm_spell_silence_until",
                Math.max(RevampSupport.now(p) + 60, entity.getPersistentData().getLongOr("lotm_spell_silence_until", 0)));
        PowerDamage.hurt(p, COUNTER, entity, 6);
        FieldArts.success(p, COUNTER, entity.getEyePosition());
    }

    public static void tick(ServerPlayer p) {
        // A scene is dropped once it expires or once the player no longer has STEAL_DREAM.
        SCENES.computeIfPresent(p, (player, scene) -> scene.until > RevampSupport.now(p) && FieldArts.has(p, STEAL_DREAM) ? scene : null);
    }

    /**
     * Comparing health before and after the hit makes the follow-up effect apply only when damage
     * actually landed.
     */
    public static void synthesisImpact(ServerPlayer p, String mode, LivingEntity target) {
        float hp = target.getHealth();
        // heat_line deals 5 and sets the target on fire for 2 seconds. Any other mode deals 3 and
        // applies Slowness at amplifier 1 (level II) for 40 ticks.
        PowerDamage.hurt(p, SYNTHESIS, target, mode.equals("heat_line") ? 5 : 3);
        if (target.getHealth() >= hp)
            return;
        if (mode.equals("heat_line"))
            target.igniteForSeconds(2);
        else
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
    }

    public static void synthesisWard(ServerPlayer p, LivingEntity body, Vec3 at) {
        // Searches a box reaching 3 blocks out from the point. body is included even when it is
        // not an ally, and each target also needs permission at its position and line of sight
        // from the point.
        for (LivingEntity target : p.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(3), entity -> entity == body || FieldArts.ally(p, entity)))
            if (WorldService.mayUse(p, target.blockPosition()) && ArcaneGeometry.line(p, at, target.getEyePosition()))
                target.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 25, 0));
    }

    private FinalLoreArts() {}

    /**
     * A stolen dream scene: the victim, the scene text that gets planted, and the expiry compared
     * against RevampSupport.now.
     */
    private record Scene(LivingEntity source, String fact, long until) {}
}
