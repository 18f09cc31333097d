/*
 * Turns combat into demigod acting progress for the player's current sequence. The damage and kill
 * handlers pass eligible hits to total, which keeps capped counters in the player's persistent
 * data under prefixed keys, awards step criteria on the matching advancement and then reconciles
 * acting state. clone carries the counters to the new player entity, reset deletes them, and
 * formulaOffer adds a formula book trade to a contact NPC's offers.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.progression.DemigodProgression;
import br.com.dalnoren.progression.ExpansionActingServer;
import br.com.dalnoren.revamp.RevampSupport;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.expansion.ContactStock;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionState;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class DemigodProgressionServer {
    /**
     * Each counter key is this prefix plus the objective index, such as lotm_demigod_act_3 for
     * damage.
     */
    private static final String PREFIX = "lotm_demigod_act_";

    private static DemigodProgression.Entry current(ServerPlayer player) {
        DemigodProgression.Entry entry = DemigodProgression.get(PlayerService.state(player).sequenceId());
        // Gives null both when the sequence has no entry and for sun_4, which earns no progress
        // here.
        return entry == null || entry.sequenceId().equals("sun_4") ? null : entry;
    }

    private static boolean eligible(ServerPlayer player, LivingEntity target) {
        // Needs a living non-creative, non-spectator player and a target other than them that is
        // an Enemy or a Mob targeting, corrupted for or hostile to the player, not friendly, at a
        // position the player may use.
        return player.isAlive()
                && !player.isCreative() && !player.isSpectator()
                && target != player && (target instanceof Enemy
                || target instanceof Mob mob && (mob.getTarget() == player
                || BeyonderActors.corrupted(mob) || BeyonderActors.hostile(mob, player)))
                && !RevampSupport.friendly(player, target)
                && WorldService.mayUse(player, target.blockPosition());
    }

    public static void reset(ServerPlayer player) {
        // The keys are copied first so removing entries does not change the set being iterated.
        for (String key : new ArrayList<>(player.getPersistentData().keySet())) {
            if (key.startsWith(PREFIX)) {
                player.getPersistentData().remove(key);
            }
        }
    }

    private static void total(ServerPlayer player, int index, double amount) {
        DemigodProgression.Entry entry = current(player);
        // Rejects NaN, infinite, zero and negative amounts; nothing is stored or awarded then.
        if (entry == null || !Double.isFinite(amount) || amount <= 0.0D
                || !ExpansionActingServer.ensureInitialized(player)) {
            return;
        }
        // Index 3 collects damage up to 300; other indexes, such as kills at 4, stop at 24.
        int ceiling = index == 3 ? 300 : 24;
        String key = PREFIX + index;
        // For example a stored 295 plus a hit of 8 gives min(300, 303) = 300.
        double updated = Math.min(ceiling, player.getPersistentData().getDoubleOr(key, 0.0D) + amount);
        player.getPersistentData().putDouble(key, updated);
        AdvancementHolder holder = player.level().getServer().getAdvancements()
                .get(Identifier.parse("lotm:acting/" + entry.sequenceId() + "/objective_" + index));
        // Without the advancement the counter is still saved, but no steps are awarded and
        // reconcile is skipped.
        if (holder == null) {
            return;
        }
        // Damage grants one step per 10 points, so 57.5 gives 5 and 300 gives 30; kills grant one
        // step each. Every step from 1 to that number is awarded on each call, not only the new
        // ones.
        int rewarded = index == 3 ? (int) (updated / 10.0D) : (int) updated;
        for (int step = 1; step <= rewarded; step++) {
            player.getAdvancements().award(holder, "step_" + step);
        }
        ExpansionActingServer.reconcile(player);
    }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        if (event.getSource().getEntity() instanceof ServerPlayer player
                && event.getHealthDamage() > 0.0F && eligible(player, event.getEntity())) {
            total(player, 3, event.getHealthDamage());
        }
    }

    /**
     * Runs at lowest priority so that a death canceled by any other handler is not counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void killed(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getSource().getEntity() instanceof ServerPlayer player
                && eligible(player, event.getEntity())) {
            total(player, 4, 1.0D);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CompoundTag from = event.getOriginal().getPersistentData();
            // Only prefixed keys are copied, each as a copy, so the old and new player share no
            // tag.
            for (String key : from.keySet()) {
                if (key.startsWith(PREFIX)) {
                    player.getPersistentData().put(key, from.get(key).copy());
                }
            }
        }
    }

    public static void formulaOffer(ExpansionOrganizations.ContactNpc npc, MerchantOffers offers) {
        if (npc.level().isClientSide()
                || !DemigodProgression.supported(npc.pathway() + "_4")) {
            return;
        }
        ExpansionState state = ExpansionState.get((ServerLevel) npc.level());
        // Past uses are looked up under the contact's stock key joined with the index this offer
        // will take; with 3 offers already present the suffix is 3.
        int used = state.tradeUses.getOrDefault(ContactStock.key(npc) + offers.size(), 0).intValue();
        // Sells the pathway's sequence 4 formula book for 8 SOLI, starting at the saved uses, with
        // at most 2 uses, no xp and no price multiplier.
        offers.add(new MerchantOffer(new ItemCost((ItemLike) BrokerContent.SOLI.get(), 8), Optional.empty(),
                new ItemStack(LotmMod.item("formula_book_" + npc.pathway() + "_4")), used, 2, 0, 0.0F));
    }

    private DemigodProgressionServer() {
    }
}
