/*
 * Registers a small entity with no physics and no gravity that passes hits on to the player who
 * owns it. Every lookup finds the owner again through the stored UUID. tick discards the fragment
 * as soon as its link to that player breaks. Its save data is empty, and a join-level listener
 * cancels any copy loaded from disk, so fragments last only while the level runs. register must
 * receive the mod bus so that the type and the listener are both wired up.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Incorporeal proxy that forwards damage to its owning player; never persisted. */
public final class IronBloodedFragment extends Entity {
    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
    public static final DeferredHolder<EntityType<?>, EntityType<IronBloodedFragment>> TYPE =
            TYPES.register("ironblood_fragment", () ->
                    EntityType.Builder.of(IronBloodedFragment::new, MobCategory.MISC)
                            .sized(.35F, .5F).clientTrackingRange(8)
                            .updateInterval(1).noLootTable()
                            .build(ResourceKey.create(Registries.ENTITY_TYPE,
                                    Identifier.fromNamespaceAndPath("lotm", "ironblood_fragment"))));
    /**
     * Owner UUID and a snapshot of the owner's epoch. Both are set only by the player constructor;
     * an instance built by the registry factory has a null owner and is discarded on its first
     * server tick.
     */
    private UUID player;
    private long epoch;

    public IronBloodedFragment(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        setNoGravity(true);
    }

    IronBloodedFragment(ServerPlayer p) {
        this(TYPE.get(), p.level());
        this.player = p.getUUID();
        this.epoch = PlayerService.state(p).epoch();
        // Spawns 0.4 blocks above the player's feet.
        setPos(p.position().add(0, .4, 0));
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        NeoForge.EVENT_BUS.register(IronBloodedFragment.class);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override protected void addAdditionalSaveData(ValueOutput out) {}

    @Override protected void readAdditionalSaveData(ValueInput in) {}

    /**
     * Returns null on the client, when no UUID is set, or when that UUID is not a ServerPlayer in
     * this level.
     */
    ServerPlayer owner() {
        return level() instanceof ServerLevel l && player != null
                && l.getEntity(player) instanceof ServerPlayer p ? p : null;
    }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        ServerPlayer owner = owner();
        // A distanceToSqr above 4 means more than 2 blocks away. An epoch mismatch ends any
        // fragment left over from an earlier owner state.
        if (owner == null || owner.level() != level() || !IronBloodedKnight.fragmented(owner)
                || PlayerService.state(owner).epoch() != epoch
                || owner.distanceToSqr(this) > 4) discard();
    }

    /**
     * These three overrides make the fragment a target for melee and projectiles, so hits reach
     * hurtServer.
     */
    @Override public boolean isPickable() { return true; }

    @Override public boolean isAttackable() { return true; }

    @Override public boolean canBeHitByProjectile() { return true; }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        ServerPlayer owner = owner();
        // Returning false refuses the hit. This covers an invalid owner, an amount of zero or
        // less, and hits the owner deals.
        if (owner == null || !IronBloodedKnight.fragmented(owner) || owner.level() != level
                || amount <= 0
                || source.getEntity() == owner) return false;
        // An attacking player must both be allowed to harm the owner and have use permission at
        // the owner's block position.
        if (source.getEntity() instanceof ServerPlayer attacker
                && (!attacker.canHarmPlayer(owner)
                || !WorldService.mayUse(attacker,
                owner.blockPosition()))) return false;
        // Forwards the same source and amount; the result is the owner's own hurt result.
        return owner.hurtServer(level, source, amount);
    }

    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e) {
        if (e.loadedFromDisk() && e.getEntity() instanceof IronBloodedFragment) {
            e.setCanceled(true);
            e.getEntity().discard();
        }
    }
}
