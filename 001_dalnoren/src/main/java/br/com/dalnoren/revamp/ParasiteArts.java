/*
 * Runs three abilities from one cast entry: a timed infection of a looked-at host, a short
 * teleport or position swap with a target, and spawning a time-worm avatar by using up an
 * inventory characteristic. Infection has two phases: prepare checks the host and stores a pending
 * entry in PREPARING, then tick must run for that player each server tick to re-check conditions
 * and, once the deadline passes, pay and claim the host in InfectedArchive; cancel drops the
 * pending entry. Payment goes through pay, which sets the cooldown and saves state. Body count
 * against capacity and a weighted usage total capped at 16 limit new bodies.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.phys.Vec3;

public final class ParasiteArts {
    /**
     * At most one pending infection per player, and busy means only that an entry exists; weak
     * keys let a player object that is no longer referenced drop out without a cancel call.
     */
    private static final Map<ServerPlayer, Infection> PREPARING = new WeakHashMap<>();

    /**
     * Snapshot taken by prepare: until is the tick deadline, health is the caster's health at the
     * start, which tick uses to interrupt on damage, and context must stay valid throughout.
     */
    private record Infection(
            LivingEntity host,
            boolean deep,
            long until,
            float health,
            RevampRuntime.Context context) {
    }

    public static boolean busy(ServerPlayer player) {
        return PREPARING.containsKey(player);
    }

    /**
     * Every condition must hold. The silence deadline is a tick stored in persistent data; when it
     * is missing it reads as 0, so the player counts as not silenced.
     */
    public static boolean permitted(ServerPlayer player, String skill) {
        CharacterState state = PlayerService.state(player);
        return ParasiteAbilities.acquired(state)
                && RevampSupport.usable(player)
                && !player.isPassenger()
                && !player.isSleeping()
                && !BodyRefuge.sustained(player)
                && !TravellerDoors.phasing(player)
                && InfectedControl.controller(player) == null
                && !RevampLaw.blocks(player, skill)
                && !RevampTransfers.blocked(player, skill)
                && player.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(player);
    }

    /**
     * Integer division by 25 adds one slot per 25 acting percent: 0 gives 4, 74 gives 6, 100 gives
     * 8.
     */
    public static int capacity(ServerPlayer player) {
        return 4 + PlayerService.state(player).actingPercent() / 25;
    }

    private static void say(ServerPlayer player, String key) {
        player.sendSystemMessage(Component.translatable("lotm.parasite." + key));
    }

    /**
     * Short-circuiting means the cost is only spent once permission and cooldown have passed. The
     * cooldown is set to now plus cooldownTicks and state is saved only when every check succeeds.
     */
    private static boolean pay(ServerPlayer player, String skill) {
        CharacterState state = PlayerService.state(player);
        Catalog.Ability ability = ParasiteAbilities.get(skill);
        if (!permitted(player, skill)
                || state.cooldownRemaining(skill, RevampSupport.now(player)) > 0L
                || !OccultService.spend(player, state, ability.cost()).allowed()) {
            say(player, "unavailable");
            return false;
        }
        state.extendCooldown(skill, RevampSupport.now(player) + ability.cooldownTicks());
        PlayerService.save(player, state);
        return true;
    }

    /**
     * Returns false only for ids outside the parasite set, so the caller can try other handlers;
     * refusals still return true. Sneaking opens the control menu before any permission check, and
     * casting while an infection is pending cancels it.
     */
    public static boolean cast(ServerPlayer player, String skill) {
        if (!ParasiteAbilities.ids().contains(skill)) return false;
        if (player.isShiftKeyDown()) {
            InfectedControl.open(player);
            return true;
        }
        if (!permitted(player, skill) || InfectedControl.controlling(player)) {
            say(player, "unavailable");
            return true;
        }
        if (busy(player)) {
            cancel(player);
            return true;
        }
        if (PlayerService.channeling(player)) {
            say(player, "unavailable");
            return true;
        }
        if (skill.equals("error_4_parasitism")) {
            prepare(player, RevampSupport.looked(player, 24));
            return true;
        }
        if (skill.equals("error_4_time_worms")) {
            avatar(player);
            return true;
        }
        // Any other parasite id falls through to the theft handler.
        theft(player);
        return true;
    }

    private static boolean eligible(ServerPlayer player, LivingEntity host) {
        return InfectedControl.acquisitionEligible(player, host, 24) && PersistentBodies.rank(host) >= 4;
    }

    /**
     * Weighted usage: time-loss count plus 4 per time-worm record and 1 per other parasite record.
     * Example: 2 losses, one avatar and three hosts give 2 + 4 + 3 = 9.
     */
    private static int used(InfectedArchive store, ServerPlayer player) {
        return store.timeLosses(player.getUUID()) + store.owned(player.getUUID()).stream()
                .filter(PersistentBodies::parasite)
                .mapToInt(record -> record.skill().equals("error_4_time_worms") ? 4 : 1)
                .sum();
    }

    static void prepare(ServerPlayer player, LivingEntity host) {
        if (!permitted(player, "error_4_parasitism") || !eligible(player, host)) {
            say(player, "target");
            return;
        }
        try {
            InfectedArchive store = InfectedArchive.get(player.level().getServer());
            InfectedArchive.Infection old = store.find(host.getUUID());
            // Deepening applies only when the host already has a live record owned by this caster
            // whose body stage is hidden.
            boolean deep = old != null && !old.dead()
                    && old.owner().equals(player.getUUID())
                    && store.stage(old.body()).equals("hidden");
            // Because && binds tighter than ||, this refuses a host held by any other live record,
            // and also refuses a new infection at capacity or at 16 usage.
            if (old != null && !old.dead() && !deep
                    || !deep && (store.owned(player.getUUID()).size() >= capacity(player)
                            || used(store, player) >= 16)) {
                say(player, "full");
                return;
            }
            // Deepening needs the host at or below half its max health; with 20 max health, 10 is
            // the limit.
            if (deep && host.getHealth() > host.getMaxHealth() * 0.5F) {
                say(player, "weaken");
                return;
            }
            if (PlayerService.state(player).cooldownRemaining("error_4_parasitism", RevampSupport.now(player)) > 0) {
                say(player, "unavailable");
                return;
            }
            if (UndyingCycle.contestsEntry(player, host)) {
                say(player, "target");
                return;
            }
            // The deadline is 200 ticks for deepening and 60 for a new infection. No cost is
            // charged yet; pay runs in tick once the wait ends.
            PREPARING.put(player, new Infection(
                    host, deep, RevampSupport.now(player) + (deep ? 200 : 60), player.getHealth(),
                    RevampRuntime.Context.capture(player)));
            SkillFeedback.begin(player, "error_4_parasitism", deep ? 200 : 60);
            say(player, deep ? "deepening" : "infecting");
            return;
        } catch (IOException exception) {
            say(player, "storage");
        }
    }

    public static void tick(ServerPlayer player) {
        Infection infection = PREPARING.get(player);
        if (infection == null) return;
        // Any failed check cancels. Health below the snapshot means the caster took damage;
        // healing during the wait does not interrupt.
        if (!infection.context.valid(player)
                || !permitted(player, "error_4_parasitism")
                || !eligible(player, infection.host)
                || player.getHealth() < infection.health
                || infection.deep && infection.host.getHealth() > infection.host.getMaxHealth() * 0.5F) {
            cancel(player);
            return;
        }
        if (RevampSupport.now(player) < infection.until) return;
        // The entry is removed before any archive work, so failures and the silent early returns
        // below end the attempt rather than retrying every tick.
        PREPARING.remove(player);
        try {
            InfectedArchive store = InfectedArchive.get(player.level().getServer());
            InfectedArchive.Infection body = store.find(infection.host.getUUID());
            if (infection.deep) {
                // Ownership, stage and capacity are checked again because the archive may have
                // changed during the wait.
                if (body == null || body.dead() || !body.owner().equals(player.getUUID())
                        || !store.stage(body.body()).equals("hidden")) {
                    return;
                }
            } else if (body != null && !body.dead()
                    || store.owned(player.getUUID()).size() >= capacity(player)
                    || used(store, player) >= 16) {
                return;
            }
            // Cost and cooldown are charged only here, after the wait and the re-checks.
            if (!pay(player, "error_4_parasitism")) return;
            if (!infection.deep) {
                body = store.claim(infection.host.getUUID(), player.getUUID(), infection.host.getName().getString(),
                        PersistentBodies.path(infection.host), PersistentBodies.rank(infection.host),
                        player.level().dimension().identifier().toString(), "error_4_parasitism",
                        infection.host instanceof ServerPlayer, RevampSupport.now(player), capacity(player));
            }
            // When claim returns null nothing is acquired; for deepening, body is the existing
            // record.
            if (body == null) return;
            PersistentBodies.acquired(player, infection.host, body, infection.deep ? "deep" : "hidden");
            SkillFeedback.success(player, "error_4_parasitism", infection.host.position());
            say(player, infection.deep ? "deep" : "hidden");
            InfectedControl.open(player);
        } catch (IOException exception) {
            say(player, "storage");
        }
    }

    public static void cancel(ServerPlayer player) {
        // Focus is cleared and the interruption reported only when something was pending, so
        // calling this with nothing pending does nothing.
        if (PREPARING.remove(player) != null) {
            CastingFocus.clear(player);
            SkillFeedback.cancel(player, "error_4_parasitism", "lotm.parasite.interrupted");
        }
    }

    /**
     * Without sneaking, conceptual theft cycles its mode 0, 1, 2, 0; floorMod keeps a corrupted
     * negative value in range. Every other case opens the control menu.
     */
    public static boolean secondary(ServerPlayer player, String skill) {
        if (!ParasiteAbilities.ids().contains(skill)) return false;
        if (!permitted(player, skill)) return true;
        if (skill.equals("error_4_conceptual_theft") && !player.isShiftKeyDown()) {
            int next = Math.floorMod(player.getPersistentData().getIntOr("lotm_concept_mode", 0) + 1, 3);
            player.getPersistentData().putInt("lotm_concept_mode", next);
            say(player, "mode_" + next);
        } else {
            InfectedControl.open(player);
        }
        return true;
    }

    /**
     * A spot is usable when its chunk is loaded, it lies inside the world border, the player may
     * use it, law allows the teleport, the body's bounding box moved there hits nothing, there is
     * no fluid at the feet and the block below has a sturdy top face.
     */
    private static boolean destination(ServerPlayer player, LivingEntity body, Vec3 to) {
        BlockPos pos = BlockPos.containing(to);
        return player.level().hasChunkAt(pos) && player.level().getWorldBorder().isWithinBounds(pos)
                && WorldService.mayUse(player, pos) && !RevampLaw.teleportBlocked(player, to)
                && player.level().noCollision(body, body.getBoundingBox().move(to.subtract(body.position())))
                && player.level().getFluidState(pos).isEmpty()
                && player.level().getBlockState(pos.below()).isFaceSturdy(player.level(), pos.below(), Direction.UP);
    }

    private static void theft(ServerPlayer player) {
        // Mode 2 hands off to a runtime spell instead of moving anyone.
        int mode = Math.floorMod(player.getPersistentData().getIntOr("lotm_concept_mode", 0), 3);
        if (mode == 2) {
            RevampRuntime.cast(player, "revamp_error_poder");
            return;
        }
        LivingEntity target = RevampSupport.looked(player, 32);
        // Both current positions must pass destination too, because a swap puts each entity where
        // the other stood.
        if (target == null || !InfectedControl.mayAttack(player, player, target) || target.isPassenger()
                || target.isVehicle() || PersistentBodies.rank(target) < 4
                || !destination(player, player, player.position()) || !destination(player, target, target.position())) {
            say(player, "target");
            return;
        }
        Vec3 from = player.position();
        Vec3 targetFrom = target.position();
        // Mode 1 swaps places. Mode 0 lands 2.5 blocks from the target toward the caster's start:
        // caster at x 0 and target at x 10 gives x 7.5.
        Vec3 to = mode == 1 ? targetFrom : targetFrom.add(from.subtract(targetFrom).normalize().scale(2.5));
        if (!destination(player, player, to) || mode == 1 && !destination(player, target, from)
                || target instanceof ServerPlayer targetPlayer && RevampLaw.teleportBlocked(targetPlayer, from)) {
            say(player, "space");
            return;
        }
        // Payment comes after every spatial check and before anyone is moved.
        if (!pay(player, "error_4_conceptual_theft")) return;
        if (!player.teleportTo(player.level(), to.x, to.y, to.z, Set.of(), player.getYRot(), player.getXRot(), false)) {
            return;
        }
        if (mode == 1) {
            if (target instanceof ServerPlayer targetPlayer) {
                if (!targetPlayer.teleportTo(targetPlayer.level(), from.x, from.y, from.z, Set.of(),
                        targetPlayer.getYRot(), targetPlayer.getXRot(), false)) {
                    // When the target player cannot be moved, the caster is sent back to the start
                    // so the two do not end up in the same spot.
                    player.teleportTo(player.level(), from.x, from.y, from.z, Set.of(), player.getYRot(), player.getXRot(), false);
                    return;
                }
            } else {
                // Non-player targets are moved directly with snapTo.
                target.snapTo(from);
            }
        }
        SkillFeedback.success(player, "error_4_conceptual_theft", to);
    }

    private static void avatar(ServerPlayer player) {
        try {
            InfectedArchive store = InfectedArchive.get(player.level().getServer());
            long active = store.owned(player.getUUID()).stream()
                    .filter(record -> record.skill().equals("error_4_time_worms"))
                    .count();
            // Acting at 80 percent or more allows two avatars instead of one.
            int maximum = PlayerService.state(player).actingPercent() >= 80 ? 2 : 1;
            // An avatar adds 4 to usage, so usage 12 is allowed and 13 is refused.
            if (active >= maximum || store.owned(player.getUUID()).size() >= capacity(player) || used(store, player) + 4 > 16) {
                say(player, "full");
                return;
            }
            int slot = -1;
            // Scans inventory slots 0 to 35 and keeps the first stack whose characteristic is
            // error_9.
            for (int candidate = 0; candidate < 36; candidate++) {
                if (OccultContent.characteristic(player.getInventory().getItem(candidate))
                        .equals("error_9")) {
                    slot = candidate;
                    break;
                }
            }
            if (slot < 0) {
                say(player, "characteristic");
                return;
            }
            // Two blocks ahead on the horizontal plane; zeroing y removes pitch before
            // normalizing.
            Vec3 at = player.position().add(player.getLookAngle().multiply(1, 0, 1).normalize().scale(2));
            WildBeyonderEntity copy = WildBeyonderContent.TYPE.get()
                    .create(player.level(), EntitySpawnReason.EVENT);
            if (copy == null || !destination(player, copy, at)) {
                say(player, "space");
                return;
            }
            // The copy is configured and named before the claim, so the record takes its UUID and
            // display name.
            copy.configure("error", 9, 0, false);
            copy.snapTo(at);
            copy.getPersistentData().putBoolean("lotm_time_avatar", true);
            copy.setCustomName(Component.translatable("lotm.parasite.avatar", player.getName()));
            if (!pay(player, "error_4_time_worms")) return;
            InfectedArchive.Infection body = store.claim(copy.getUUID(), player.getUUID(), copy.getName().getString(),
                    "error", 9, player.level().dimension().identifier().toString(),
                    "error_4_time_worms", false, RevampSupport.now(player), capacity(player));
            if (body == null) return;
            // One characteristic is used up only after the claim succeeded.
            player.getInventory().getItem(slot).shrink(1);
            for (EquipmentSlot equipment : EquipmentSlot.values()) copy.setItemSlot(equipment, ItemStack.EMPTY);
            String proof = copy.getUUID().toString();
            player.getPersistentData().putString("lotm_avatar_paid", proof);
            // Make sure the payment marker reached disk before the avatar is spawned.
            PlayerDataStorage files = player.level().getServer().getPlayerList().getPlayerIo();
            files.save(player);
            // The reloaded file must hold the same UUID under the NeoForgeData compound; if it is
            // missing or differs, the claim is released and the avatar is never added.
            Optional<CompoundTag> reloaded = files.load(new NameAndId(player.getGameProfile()));
            if (reloaded.isEmpty() || !proof.equals(reloaded.get().getCompoundOrEmpty("NeoForgeData")
                    .getStringOr("lotm_avatar_paid", ""))) {
                store.release(store.find(copy.getUUID()), false, 0);
                say(player, "storage");
                return;
            }
            PersistentBodies.acquired(player, copy, body, "avatar");
            // If the world rejects the entity, the claim is released again, this time with the
            // true flag.
            if (!player.level().addFreshEntity(copy)) {
                store.release(store.find(copy.getUUID()), true, 0);
                say(player, "storage");
                return;
            }
            say(player, "created");
            InfectedControl.open(player);
        } catch (IOException exception) {
            say(player, "storage");
        }
    }

    /**
     * Static-only holder; never instantiated.
     */
    private ParasiteArts() {
    }
}
