/*
 * Keeps each player's occult condition: sanity, spirituality spending that overdraws into sanity
 * strain, a once-per-second tick for hazards, discovery and recovery, and a JSON snapshot sent to
 * the client. OccultState is read from the player attachment with state(), changed, and written
 * back with save(), so every change has to be passed to save to persist. The event handlers record
 * entity origins when entities join a level, reset state on respawn, and cancel attacks, item use,
 * block use and mining while the player is linked to a soul. Wild beyonder NPCs keep a simpler
 * sanity value in the "lotm_sanity" persistent tag.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class OccultService {
    /**
     * Blocks in this tag make hazard() return at least 0.4 when one lies within three blocks
     * horizontally and two vertically.
     */
    public static final TagKey<Block> CURSED = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("lotm", "cursed_places"));

    public static OccultState state(ServerPlayer p) { return OccultState.read(p.getData(LotmMod.OCCULT)); }
    public static void save(ServerPlayer p, OccultState s) { p.setData(LotmMod.OCCULT, s.write()); }
    /**
     * Overworld game time is used so that timestamps match across dimensions, whichever level the
     * player is in.
     */
    public static long now(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    /**
     * True during a spirit session, or while the player's persistent data names a soul owner; the
     * cancelling event handlers below key off this.
     */
    public static boolean linked(ServerPlayer p) {
        return SpiritSession.entered(p) || !p.getPersistentData().getStringOr("lotm_soul_owner", "").isEmpty();
    }
    /**
     * The key gets the "lotm.occult." prefix, and args become the translation arguments.
     */
    public static void tell(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.occult." + key, args));
    }

    /**
     * Overworld tick of the last overdraw chat line per player; weak keys let player objects that
     * are no longer referenced be collected.
     */
    private static final java.util.Map<ServerPlayer, Long> OVERDRAW_CHAT = new java.util.WeakHashMap<>();

    /**
     * Checks only the cost range and the player's condition, not spirituality, because any cost
     * above current spirituality becomes sanity strain instead of a refusal.
     */
    public static boolean canPay(ServerPlayer p, double cost) {
        return Double.isFinite(cost) && cost >= 0.0 && cost <= 2_000_000.0
                && PlayerService.state(p).currentSequence() != null
                && !state(p).uncontrolled() && state(p).sanity > 0.0;
    }

    /**
     * The sanity packet goes out on every call, with its amount capped at 100, but the chat line
     * is limited to one per 100 ticks: a line at tick 1000 means a call at 1050 sends only the
     * packet, and a call at 1100 sends both.
     */
    public static void overdrawFeedback(ServerPlayer p, double actual) {
        if (!Double.isFinite(actual) || actual <= 0.0) return;
        LotmNetwork.sendSanity(p,
                new LotmNetwork.SanityLapse((float) Math.min(100.0, actual),
                        (float) state(p).sanity));
        long t = now(p);
        long previous = OVERDRAW_CHAT.getOrDefault(p, Long.MIN_VALUE);
        // Long.MIN_VALUE marks a player who has never been told; t < previous resets the throttle
        // when game time has moved backwards.
        if (previous == Long.MIN_VALUE || t < previous || t - previous >= 100L) {
            OVERDRAW_CHAT.put(p, t);
            tell(p, "overdraw", String.format(java.util.Locale.ROOT, "%.1f", actual));
        }
    }

    /**
     * An override of zero or more replaces the catalogue cost. The player is charged min(cost,
     * spirituality), and only after an allowed activation is the strain from
     * OccultState.overdrawCost(cost, before) applied; e.g. cost 50 with 30 spirituality charges 30
     * and strains by overdrawCost(50, 30).
     */
    public static CharacterState.Result activation(ServerPlayer p, CharacterState c,
            String id, double override) {
        OccultState s = state(p);
        if (s.uncontrolled() || s.sanity <= 0.0) {
            return CharacterState.Result.denied("LOSS_OF_CONTROL");
        }
        double cost = override >= 0.0 ? override : PowerDefinitions.effectiveCost(id);
        // A negative catalogue cost activates through the overload that takes no spirituality
        // amount, so nothing is charged and nothing strained.
        if (cost < 0.0) {
            return c.tryActivate(id, now(p), PlayerService.IMPLEMENTED);
        }
        if (!Double.isFinite(cost) || cost > 2_000_000.0) {
            return CharacterState.Result.denied("INVALID_COST");
        }
        double before = c.spirituality();
        CharacterState.Result result = c.tryActivate(id, now(p),
                PlayerService.IMPLEMENTED, Math.min(cost, before));
        if (result.allowed()) {
            double strain = OccultState.overdrawCost(cost, before);
            if (strain > 0.0) {
                // s.strain returns the amount it applied, which is what the feedback reports. s is
                // saved before overdrawFeedback because that method reads state(p).sanity for the
                // packet, and saving first makes it carry the sanity left after the strain.
                double actual = s.strain(strain, now(p));
                save(p, s);
                OccultService.overdrawFeedback(p, actual);
            }
        }
        return result;
    }

    /**
     * The character state is saved only when spend allows the payment; sanity strain has already
     * been saved inside spend.
     */
    public static boolean pay(ServerPlayer p, double cost) {
        CharacterState c = PlayerService.state(p);
        if (!spend(p, c, cost).allowed()) {
            return false;
        }
        PlayerService.save(p, c);
        return true;
    }

    /**
     * Receipt of what one payment of the given cost will take, built before the payment. It is
     * valid only for its owner, in the same tick, epoch and sequence, and only once.
     */
    public static final class Refund {
        private final UUID owner;
        private final String sequence;
        private final long epoch;
        private final long tick;
        private final double beforeSp;
        private final double beforeSanity;
        private final double sp;
        private final double sanity;
        private boolean used;

        /**
         * Must be built before spending, because beforeSp and beforeSanity are the baseline that
         * refund compares against. sp is the part drawn from spirituality (cost 50 with 30
         * spirituality gives 30), and sanity is the overdraw strain capped at the sanity the
         * player had.
         */
        private Refund(ServerPlayer p, double cost) {
            CharacterState c = PlayerService.state(p);
            owner = p.getUUID();
            sequence = c.sequenceId();
            epoch = c.epoch();
            tick = now(p);
            beforeSp = c.spirituality();
            beforeSanity = state(p).sanity;
            sp = Math.min(cost, beforeSp);
            sanity = Math.min(beforeSanity, OccultState.overdrawCost(cost, beforeSp));
        }
    }

    /**
     * Null when canPay refuses; refund treats a null receipt as a failed refund.
     */
    public static Refund refundable(ServerPlayer p, double cost) {
        return canPay(p, cost) ? new Refund(p, cost) : null;
    }

    /**
     * used is set before the other checks, so a receipt that fails any check is spent anyway. Each
     * part returned is the smaller of the receipt amount and the real drop since the snapshot:
     * receipt sp 30 with beforeSp 100 and current 75 gives back 25, never more than was lost.
     */
    public static boolean refund(ServerPlayer p, Refund receipt) {
        if (receipt == null || receipt.used || !receipt.owner.equals(p.getUUID())) {
            return false;
        }
        receipt.used = true;
        CharacterState c = PlayerService.state(p);
        OccultState s = state(p);
        if (!p.isAlive() || s.uncontrolled() || now(p) != receipt.tick
                || c.epoch() != receipt.epoch || !c.sequenceId().equals(receipt.sequence)) {
            return false;
        }
        double sp = Math.min(receipt.sp, Math.max(0.0, receipt.beforeSp - c.spirituality()));
        double sanity = Math.min(receipt.sanity, Math.max(0.0, receipt.beforeSanity - s.sanity));
        // Nothing dropped even though the receipt expected a drop, so no payment took place and
        // there is nothing to return; a zero-cost receipt still passes and syncs.
        if (sp + sanity <= 0.0 && receipt.sp + receipt.sanity > 0.0) {
            return false;
        }
        c.regenerate(sp);
        s.recover(sanity);
        PlayerService.save(p, c);
        save(p, s);
        // Resync so the client shows the restored values right away.
        sync(p, false, "");
        return true;
    }

    /**
     * The checks run in order: an invalid cost reports INVALID_COST even for a player out of
     * control, then loss of control, then a missing sequence. Changes to c are saved by the
     * caller, as pay does; the sanity strain is saved here.
     */
    public static CharacterState.Result spend(ServerPlayer p, CharacterState c, double cost) {
        if (!Double.isFinite(cost) || cost < 0.0 || cost > 2_000_000.0) {
            return CharacterState.Result.denied("INVALID_COST");
        }
        OccultState s = state(p);
        if (s.uncontrolled() || s.sanity <= 0.0) {
            return CharacterState.Result.denied("LOSS_OF_CONTROL");
        }
        if (c.currentSequence() == null) {
            return CharacterState.Result.denied("NOT_ACQUIRED");
        }
        double before = c.spirituality();
        // Spirituality is drawn in portions of at most 200; the remainder strains sanity.
        for (double paid = Math.min(before, cost); paid > 0.0;) {
            // For example, a cost of 450 with 500 spirituality spends 200, 200 and 50. If a
            // portion is denied, that result is returned, earlier portions stay deducted on c, and
            // no strain is applied.
            double portion = Math.min(200.0, paid);
            CharacterState.Result result = c.spendSpirituality(portion);
            if (!result.allowed()) {
                return result;
            }
            paid -= portion;
        }
        // The strain is based on the spirituality held before the loop, so splitting into portions
        // does not change it; the state is saved even when the strain is zero.
        double requested = OccultState.overdrawCost(cost, before);
        double actual = s.strain(requested, now(p));
        save(p, s);
        OccultService.overdrawFeedback(p, actual);
        return CharacterState.Result.ok();
    }

    /**
     * Because && binds tighter than ||, an ability counts as mental when its definition has
     * condition "mental" or when its id is in the fixed set. Players get the strength capped at 18
     * both before mentalShock and for the strain. Living targets other than players and wild
     * beyonders only go through mentalShock.
     */
    public static void madness(LivingEntity target, String ability, double strength) {
        var d = br.com.dalnoren.powers.PowerDefinitions.get(ability);
        boolean mental = d != null && d.condition().equals("mental") || java.util.Set.of(
                "visionary_7_frenesi", "visionary_7_temor_draconico", "visionary_6_hipnose",
                "visionary_5_r2_pesadelo_dirigido", "darkness_7_arrastar_ao_pesadelo",
                "darkness_6_grito_da_alma", "justiciar_7_perfuracao_psiquica",
                "chained_5_ferir_a_alma", "chained_5_lamento_espectral",
                "abyss_5_catalisar_emocao").contains(ability);
        if (!mental || !Double.isFinite(strength) || strength <= 0.0) {
            return;
        }
        strength = br.com.dalnoren.revamp.LaboratoryArts.mentalShock(target,
                target instanceof ServerPlayer ? Math.min(18.0, strength) : strength);
        if (target instanceof ServerPlayer p) {
            OccultState s = state(p);
            s.strain(Math.min(18.0, strength), now(p));
            save(p, s);
            // The message shows the strength returned by mentalShock, while the strain above uses
            // that value capped at 18.
            tell(p, "mind_hit", String.format(java.util.Locale.ROOT, "%.1f", strength));
        } else if (target instanceof WildBeyonderEntity npc) {
            strain(npc, strength);
        }
    }

    public static double sanity(WildBeyonderEntity npc) {
        // An NPC without the tag counts as fully sane at 100.
        return npc.getPersistentData().getDoubleOr("lotm_sanity", 100.0);
    }
    /**
     * Amounts that are not finite or not positive are ignored, and sanity stops at 0.
     */
    public static void strain(WildBeyonderEntity npc, double amount) {
        if (Double.isFinite(amount) && amount > 0.0) {
            npc.getPersistentData().putDouble("lotm_sanity", Math.max(0.0, sanity(npc) - amount));
        }
    }

    /**
     * A dead player ticks only divination. LossOfControl.tick can kill the player, so being alive
     * is checked again. Players who are out of control skip everything after that. The costly work
     * runs every 20 ticks: sanctuary, discovery, hazard strain or recovery, save, a second
     * loss-of-control check, and sync.
     */
    public static void tick(ServerPlayer p) {
        if (!p.isAlive()) {
            Divination.tick(p);
            return;
        }
        LossOfControl.tick(p);
        if (!p.isAlive()) {
            return;
        }
        // With gameplay rules off, zero sanity is raised to 1 so that the loss-of-control check
        // below cannot start.
        if (!GameplayRules.enabled(p) && state(p).sanity <= 0.0) {
            var calm = state(p);
            calm.sanity = 1.0;
            save(p, calm);
        }
        if (state(p).uncontrolled()) return;
        // Creative and spectator players and players without a sequence are never thrown into loss
        // of control by zero sanity.
        if (state(p).sanity <= 0.0 && !p.isCreative() && !p.isSpectator()
                && PlayerService.state(p).currentSequence() != null) {
            LossOfControl.begin(p);
            return;
        }
        Divination.tick(p);
        SpiritSession.tick(p);
        if (p.tickCount % 20 != 0) {
            return;
        }
        boolean sanctuary = SanctuaryRecovery.tick(p);
        OccultState s = state(p);
        discover(p, s);
        br.com.dalnoren.occult.IngredientDivination.discover(p, s);
        double hazard = hazard(p);
        if (!p.isSpectator()) {
            // A creative player standing in a hazard neither strains nor recovers, since the
            // recovery branch needs a hazard of exactly zero.
            if (hazard > 0.0 && !p.isCreative()) {
                s.strain(br.com.dalnoren.revamp.WhisperArts.environmentalStrain(p, hazard), now(p));
            } else if (hazard == 0.0 && !sanctuary && !SpiritSession.active(p)) {
                // Recovers 1/180 per second, one point per 180 seconds of calm, and only without a
                // hazard, outside a sanctuary tick and outside an active spirit session.
                s.recover(1.0 / 180.0);
            }
        }
        // Saved first, so the state stored when LossOfControl.begin runs includes this second's
        // change.
        save(p, s);
        if (s.sanity <= 0.0 && !p.isCreative() && !p.isSpectator()
                && PlayerService.state(p).currentSequence() != null) {
            LossOfControl.begin(p);
        }
        sync(p, false, "");
    }

    /**
     * Scans living entities in a box inflated by 32 blocks, records visible players with meet and
     * other visible mobs by entity type id with an evidence event, then casts a 12-block look ray
     * against block outlines to record a looked-at ore. Each record needs WorldService.mayUse at
     * its position.
     */
    private static void discover(ServerPlayer p, OccultState s) {
        int count = 0;
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(32),
                candidate -> candidate != p && candidate.isAlive() && !candidate.isSpectator())) {
            // At most 128 candidates are looked at; hidden ones count toward that limit too.
            if (++count > 128) {
                break;
            }
            if (p.hasLineOfSight(e) && !e.isInvisibleTo(p)
                    && WorldService.mayUse(p, e.blockPosition())) {
                if (e instanceof ServerPlayer other) {
                    s.meet(other.getUUID(), other.getGameProfile().name());
                } else {
                    String id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
                    s.discoverMob(id);
                    witness(p, s, "mob", id, e.blockPosition());
                }
            }
        }
        var hit = p.level().clip(new ClipContext(p.getEyePosition(),
                p.getEyePosition().add(p.getLookAngle().scale(12.0)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockState b = p.level().getBlockState(hit.getBlockPos());
            String id = BuiltInRegistries.BLOCK.getKey(b.getBlock()).toString();
            if (ore(id) && WorldService.mayUse(p, hit.getBlockPos())) {
                s.discoverOre(id);
                witness(p, s, "ore", id, hit.getBlockPos());
            }
        }
    }

    /**
     * Adds one evidence event carrying the kind, the registry id, the dimension id, the block
     * coordinates and the overworld time.
     */
    private static void witness(ServerPlayer p, OccultState s, String kind, String id, net.minecraft.core.BlockPos at) {
        br.com.dalnoren.occult.DivinationEvidence.observe(s,
                new br.com.dalnoren.occult.DivinationEvidence.Event(kind, id,
                        p.level().dimension().identifier().toString(), at.getX(), at.getY(), at.getZ(), now(p)));
    }

    /**
     * The cheap string checks run first; the registry is asked only for ids that are not "_ore"
     * blocks or ancient debris.
     */
    public static boolean ore(String id) {
        return id.endsWith("_ore") || id.equals("minecraft:ancient_debris")
                || BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)) instanceof ResourceBlock
                || BuiltInRegistries.BLOCK.getValue(Identifier.parse(id))
                        instanceof br.com.dalnoren.world.expansion.ExpansionSourceBlock;
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void mined(BreakBlockEvent e) {
        if (e.getPlayer() instanceof ServerPlayer p) {
            String id = BuiltInRegistries.BLOCK.getKey(e.getState().getBlock()).toString();
            if (ore(id)) {
                OccultState s = state(p);
                s.discoverOre(id);
                witness(p, s, "ore", id, e.getPos());
                save(p, s);
            }
        }
    }

    /**
     * Takes the first corrupted wild beyonder found within 12 blocks, not the strongest: sequence
     * 5 gives 1 + 4 × 0.12 = 1.48 and sequence 9 gives 1.0. A cursed block nearby raises the
     * result to at least 0.4, and Math.max keeps a higher beyonder value.
     */
    public static double hazard(LivingEntity actor) {
        double amount = 0.0;
        for (WildBeyonderEntity e : actor.level().getEntitiesOfClass(WildBeyonderEntity.class,
                actor.getBoundingBox().inflate(12), WildBeyonderEntity::corrupted)) {
            // The query box is a cube; the squared-distance check against 144 trims it to a
            // 12-block sphere, and e != actor stops a corrupted NPC from counting itself.
            if (e != actor && actor.distanceToSqr(e) <= 144.0) {
                amount = 1.0 + (9 - e.sequence()) * 0.12;
                break;
            }
        }
        for (BlockPos pos : BlockPos.betweenClosed(actor.blockPosition().offset(-3, -2, -3),
                actor.blockPosition().offset(3, 2, 3))) {
            // hasChunkAt skips unloaded positions, so checking does not load chunks.
            if (actor.level().hasChunkAt(pos) && actor.level().getBlockState(pos).is(CURSED)) {
                amount = Math.max(amount, 0.4);
                break;
            }
        }
        return amount;
    }

    /**
     * Corrupted NPCs only lose the "lotm_corrupted_until" tag. Zero sanity is checked every tick,
     * but sanity changes only every 20 ticks: it loses the hazard, gains 0.2 when there is no
     * hazard and the NPC is not a dungeon guard, and is clamped to 0..100. Sanity 50 with hazard
     * 1.48 gives 48.52.
     */
    public static void tickWild(WildBeyonderEntity npc) {
        if (npc.corrupted()) {
            npc.getPersistentData().remove("lotm_corrupted_until");
            return;
        }
        if (sanity(npc) <= 0.0) {
            npc.becomeCorrupted();
            return;
        }
        if (npc.tickCount % 20 != 0) return;
        double sanity = sanity(npc);
        double hazard = hazard(npc);
        boolean unstable = br.com.dalnoren.world.beyonder.BeyonderActors.dungeonGuard(npc);
        sanity = Math.clamp(sanity - hazard + (hazard == 0.0 && !unstable ? 0.2 : 0.0), 0, 100);
        npc.getPersistentData().putDouble("lotm_sanity", sanity);
        if (sanity <= 0.0) {
            npc.becomeCorrupted();
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void origin(EntityJoinLevelEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level) || !(e.getEntity() instanceof LivingEntity actor)) {
            return;
        }
        if (!actor.getPersistentData().getStringOr("lotm_soul_owner", "").isEmpty()) {
            if (actor instanceof Mob mob) {
                mob.setNoAi(actor.getPersistentData().getBooleanOr("lotm_soul_prior_noai", false));
            }
            actor.getPersistentData().remove("lotm_soul_owner");
            actor.getPersistentData().remove("lotm_soul_until");
        }
        CompoundTag tag = actor.getPersistentData();
        if (tag.contains("lotm_birth")) return;
        tag.putLong("lotm_birth", level.getServer().overworld().getGameTime());
        tag.putBoolean("lotm_origin_known", !e.loadedFromDisk());
        tag.putLong("lotm_origin", actor.blockPosition().asLong());
        tag.putString("lotm_origin_dimension", level.dimension().identifier().toString());
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void respawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            var s = state(p);
            s.lostBody = "";
            s.lostDimension = "";
            s.lostUntil = 0L;
            s.sanity = 70.0;
            s.lastStrain = now(p);
            save(p, s);
            p.setCamera(p);
            SpiritSession.exit(p);
            Divination.clear(p);
            CompoundTag tag = p.getPersistentData();
            tag.putLong("lotm_birth", now(p));
            tag.putBoolean("lotm_origin_known", true);
            tag.putLong("lotm_origin", p.blockPosition().asLong());
            tag.putString("lotm_origin_dimension", p.level().dimension().identifier().toString());
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            SpiritSession.exit(p);
            Divination.clear(p);
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void hurt(LivingDamageEvent.Post e) {
        if (e.getEntity() instanceof ServerPlayer p && e.getHealthDamage() > 0f) {
            SpiritSession.bodyHurt(p);
            Divination.cancel(p);
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void blockAttack(AttackEntityEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && linked(p)) e.setCanceled(true);
    }
    @net.neoforged.bus.api.SubscribeEvent
    public static void blockUse(PlayerInteractEvent.RightClickItem e) {
        if (e.getEntity() instanceof ServerPlayer p && linked(p)) e.setCanceled(true);
    }
    @net.neoforged.bus.api.SubscribeEvent
    public static void blockWorldUse(PlayerInteractEvent.RightClickBlock e) {
        if (e.getEntity() instanceof ServerPlayer p && linked(p)) e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void soulClick(PlayerInteractEvent.EntityInteract e) {
        if (e.getEntity() instanceof ServerPlayer p && SpiritSession.active(p)
                && e.getTarget() instanceof LivingEntity target) {
            e.setCanceled(true);
            e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            if (e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND) {
                SpiritSession.openInteraction(p, target);
            }
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void blockEntityUse(PlayerInteractEvent.EntityInteract e) {
        if (e.getEntity() instanceof ServerPlayer p && linked(p)) e.setCanceled(true);
    }
    @net.neoforged.bus.api.SubscribeEvent
    public static void blockMining(PlayerInteractEvent.LeftClickBlock e) {
        if (e.getEntity() instanceof ServerPlayer p && linked(p)) e.setCanceled(true);
    }

    /**
     * Players count only with a sequence and spirituality above zero. Item entities count by the
     * "lotm" namespace, and listed vanilla types by path alone in any namespace; any entity can
     * also be marked with the "lotm_spiritual" flag.
     */
    public static boolean spiritual(Entity e) {
        if (e instanceof ServerPlayer p) {
            return PlayerService.state(p).currentSequence() != null
                    && PlayerService.state(p).spirituality() > 0.0;
        }
        if (e instanceof WildBeyonderEntity || e instanceof br.com.dalnoren.world.expansion.ExpansionCreatureContent.SpecimenActor) {
            return true;
        }
        if (e instanceof ItemEntity item) {
            return BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).getNamespace().equals("lotm");
        }
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
        return java.util.Set.of("vex", "phantom", "enderman", "warden", "wither", "wither_skeleton",
                "evoker", "allay").contains(id) || e.getPersistentData().getBooleanOr("lotm_spiritual", false);
    }

    /**
     * The ray is cut short at the first block collider, and best starts at the full ray length, so
     * entities behind a wall are skipped. The nearest entity whose box, grown by 0.15, crosses the
     * ray wins; since the test is <=, a later entity at the same distance replaces an earlier one.
     */
    public static LivingEntity looked(ServerPlayer p, double range) {
        Vec3 from = p.getEyePosition();
        Vec3 to = from.add(p.getLookAngle().scale(range));
        BlockHitResult hit = p.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (hit.getType() == HitResult.Type.BLOCK) to = hit.getLocation();
        double best = from.distanceToSqr(to);
        LivingEntity result = null;
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(0.5), candidate -> candidate != p && candidate.isAlive()
                && !candidate.isSpectator())) {
            var clip = e.getBoundingBox().inflate(0.15).clip(from, to);
            if (clip.isPresent() && from.distanceToSqr(clip.get()) <= best
                    && WorldService.mayUse(p, e.blockPosition())) {
                result = e;
                best = from.distanceToSqr(clip.get());
            }
        }
        return result;
    }

    public static void action(ServerPlayer p, String argument, int number) {
        // "exit" is handled before every other check, so a dead, spectating or out-of-control
        // player can still leave the session.
        if (argument.equals("exit")) { SpiritSession.exit(p); sync(p, false, ""); return; }
        if (!p.isAlive() || p.isSpectator() || state(p).uncontrolled()) return;
        // A player hosted by another soul cannot take any occult action.
        if (!p.getPersistentData().getStringOr("lotm_soul_owner", "").isEmpty()) return;
        if (argument.startsWith("drive:")) {
            SpiritSession.drive(p, argument.substring(6));
            return;
        }
        if (argument.equals("cancel_reading")) {
            Divination.cancel(p);
            return;
        }
        if (argument.equals("history")) {
            sync(p, true, "history");
            return;
        }
        // While a reading is busy, only opening the menu and the divination screen get through
        // here; drive, cancel_reading and history have already returned above.
        if (Divination.busy(p) && !java.util.Set.of("open", "divination").contains(argument)) {
            tell(p, "leave_soul");
            return;
        }
        switch (argument) {
            case "open" -> sync(p, true, "");
            case "divination" -> Divination.open(p, OccultPolicy.divinationAbility(PlayerService.state(p)));
            case "contract" -> Divination.contract(p);
            case "spirit_world" -> SpiritSession.toggleUnified(p);
            case "sight" -> SpiritSession.toggle(p, false);
            case "immerse" -> SpiritSession.toggle(p, true);
            case "inspect" -> SpiritSession.enter(p, false);
            case "possess" -> SpiritSession.enter(p, true);
            case "soul_attack" -> SpiritSession.attack(p);
            case "characteristic" -> characteristicMenu(p);
            case "exchange" -> exchange(p, number);
            default -> {
                // The substring offsets match the lengths of the "soul:", "divination_method:" and
                // "divine:" prefixes.
                if (argument.startsWith("soul:")) SpiritSession.interact(p, argument.substring(5));
                else if (argument.startsWith("divination_method:")) Divination.method(p, argument.substring(18));
                else if (argument.startsWith("divine:")) Divination.select(p, argument.substring(7));
            }
        }
    }

    public static void sync(ServerPlayer p, boolean open, String menu) {
        OccultState s = state(p);
        CharacterState c = PlayerService.state(p);
        Catalog.Sequence seq = c.currentSequence();
        OccultPolicy.Access cap = OccultPolicy.access(c);
        // With no sequence the rank is 10, so each 9 - rank bonus below is held at zero by
        // Math.max. At rank 7, divination range is 96 + 2 × 16 = 128, ore range 40 and ore height
        // 16.
        int rank = seq == null ? 10 : seq.level();
        JsonObject out = new JsonObject();
        out.addProperty("open", open); out.addProperty("menu", menu);
        out.addProperty("sanity", s.sanity); out.addProperty("spirituality", c.spirituality());
        out.addProperty("maxSpirituality", c.maxSpirituality()); out.addProperty("uncontrolled", s.uncontrolled());
        out.addProperty("sightAvailable", cap.sight(rank));
        out.addProperty("immersionAvailable", cap.immersion(rank));
        out.addProperty("soulAttackAvailable", cap.attack(rank));
        out.addProperty("possessionAvailable", cap.possess(rank));
        out.addProperty("divinationAvailable", OccultPolicy.diviner(c));
        out.addProperty("divinationChance", OccultState.divinationChance(rank, s.sanity));
        out.addProperty("divinationCooldown", Math.max(0, s.divinationUntil - now(p)));
        out.addProperty("contractAvailable", Divination.contractAvailable(p));
        // A negative catalogue cost, which means no charge, is shown as 0.
        out.addProperty("divinationCost", Math.max(0,
                PowerDefinitions.effectiveCost(Divination.menuAbility(p))));
        out.addProperty("divinationRange", 96 + Math.max(0, 9 - rank) * 16);
        out.addProperty("oreRange", 32 + Math.max(0, 9 - rank) * 4);
        out.addProperty("oreHeight", 12 + Math.max(0, 9 - rank) * 2);
        out.addProperty("hosted", !p.getPersistentData().getStringOr("lotm_soul_owner", "").isEmpty());
        out.addProperty("sequenceId", seq == null ? "" : seq.id());
        SpiritSession.snapshot(p, out);
        Divination.snapshot(p, out);
        br.com.dalnoren.revamp.PerceptionPowers.snapshot(p, out);
        br.com.dalnoren.revamp.MartialPowers.snapshot(p, out);
        br.com.dalnoren.revamp.HuntNocturne.snapshot(p, out);
        out.addProperty("holyTerrainOff", !br.com.dalnoren.revamp.SunDemigod.terrain(p));
        br.com.dalnoren.revamp.LiturgyPowers.snapshot(p, out);
        br.com.dalnoren.revamp.DoorArcana.snapshot(p, out);
        br.com.dalnoren.revamp.HermitArts.snapshot(p, out);
        br.com.dalnoren.revamp.BehaviorPowers.snapshot(p, out);
        br.com.dalnoren.revamp.ErrorArts.snapshot(p, out);
        br.com.dalnoren.revamp.LunarArts.snapshot(p, out);
        br.com.dalnoren.revamp.LaboratoryArts.snapshot(p, out);
        br.com.dalnoren.revamp.SanguineArts.snapshot(p, out);
        br.com.dalnoren.revamp.ApothecaryArts.snapshot(p, out);
        br.com.dalnoren.revamp.MoonBond.snapshot(p, out);
        br.com.dalnoren.revamp.ShepherdArts.snapshot(p, out);
        br.com.dalnoren.revamp.WhisperArts.snapshot(p, out);
        br.com.dalnoren.revamp.FleshArts.snapshot(p, out);
        br.com.dalnoren.revamp.ShadowArts.snapshot(p, out);
        br.com.dalnoren.revamp.ErrorSeizure.snapshot(p, out);
        br.com.dalnoren.revamp.SoulHosting.snapshot(p, out);
        br.com.dalnoren.revamp.NightmareArts.snapshot(p, out);
        br.com.dalnoren.revamp.Gatekeepers.snapshot(p, out);
        br.com.dalnoren.revamp.Necromancy.snapshot(p, out);
        br.com.dalnoren.revamp.FuneralArts.snapshot(p, out);
        br.com.dalnoren.revamp.WitchArts.snapshot(p, out);
        br.com.dalnoren.revamp.SilkenArts.snapshot(p, out);
        br.com.dalnoren.revamp.DeckArts.snapshot(p, out);
        br.com.dalnoren.revamp.CoastalNavigation.snapshot(p, out);
        br.com.dalnoren.revamp.CovertArts.snapshot(p, out);
        br.com.dalnoren.revamp.SeaArts.snapshot(p, out);
        br.com.dalnoren.revamp.SeaTempest.snapshot(p, out);
        br.com.dalnoren.revamp.DawnArts.snapshot(p, out);
        br.com.dalnoren.revamp.DawnGuardian.snapshot(p, out);
        br.com.dalnoren.revamp.Pyromancy.snapshot(p, out);
        br.com.dalnoren.revamp.WarpathTactics.snapshot(p, out);
        br.com.dalnoren.revamp.SolarArts.snapshot(p, out);
        br.com.dalnoren.revamp.InvestigationArts.snapshot(p, out);
        br.com.dalnoren.revamp.PaperCraft.snapshot(p, out);
        br.com.dalnoren.revamp.FoolStage.snapshot(p, out);
        br.com.dalnoren.revamp.CounterRepertoire.snapshot(p, out);
        br.com.dalnoren.revamp.ScholarResearch.snapshot(p, out);
        br.com.dalnoren.revamp.StellarArts.snapshot(p, out);
        br.com.dalnoren.revamp.MagicianArts.snapshot(p, out);
        br.com.dalnoren.revamp.MentalPowers.snapshot(p, out);
        br.com.dalnoren.revamp.InscribedArts.snapshot(p, out);
        // Only an opened menu gets the discovery lists. Ores that IngredientDivination counts as
        // custom nodes are left out of the ore list, and ingredient discovery is run and saved
        // first so the ingredient rows are current.
        if (open) {
            JsonArray mobs = new JsonArray(), players = new JsonArray(), ores = new JsonArray();
            for (String id : s.mobs) {
                JsonObject row = new JsonObject(); row.addProperty("id", "mob|" + id);
                row.addProperty("name", "entity." + id.replace(':', '.')); mobs.add(row);
            }
            s.players.forEach((playerId, name) -> {
                JsonObject row = new JsonObject(); row.addProperty("id", "player|" + playerId);
                row.addProperty("name", name); players.add(row);
            });
            for (String id : s.ores) {
                if (br.com.dalnoren.occult.IngredientDivination.customNode(id)) {
                    continue;
                }
                JsonObject row = new JsonObject(); row.addProperty("id", "ore|" + id);
                row.addProperty("name", "block." + id.replace(':', '.')); ores.add(row);
            }
            br.com.dalnoren.occult.IngredientDivination.discover(p, s);
            save(p, s);
            out.add("ingredients", br.com.dalnoren.occult.IngredientDivination.rows(s));
            out.add("mobs", mobs); out.add("players", players); out.add("ores", ores);
            String id = br.com.dalnoren.occult.OccultContent.characteristic(p.getMainHandItem());
            out.addProperty("characteristic", id);
            JsonArray materials = new JsonArray();
            if (!id.isBlank()) {
                // Material rows come from the input items of the recipe "potion_" plus the
                // characteristic held in the main hand.
                for (String ingredient : Catalog.INSTANCE.recipe("potion_" + id).inputItemIds()) {
                    JsonObject row = new JsonObject();
                    row.addProperty("name", LotmMod.item(ingredient).getDescriptionId());
                    materials.add(row);
                }
            }
            out.add("exchangeMaterials", materials);
        }
        OccultNetwork.send(p, out.toString());
    }

    /**
     * The characteristic menu opens only while the main hand holds a characteristic.
     */
    public static void characteristicMenu(ServerPlayer p) {
        if (!br.com.dalnoren.occult.OccultContent.characteristic(p.getMainHandItem()).isEmpty()) {
            sync(p, true, "characteristic");
        }
    }

    /**
     * Works only while the player's own inventory is the open menu and index is between 0 and 3.
     * It consumes one held characteristic and gives one of the recipe input at that index,
     * dropping it at the player when the inventory is full.
     */
    private static void exchange(ServerPlayer p, int index) {
        String id = br.com.dalnoren.occult.OccultContent.characteristic(p.getMainHandItem());
        if (id.isEmpty() || index < 0 || index >= 4 || p.containerMenu != p.inventoryMenu) return;
        Catalog.Recipe recipe = Catalog.INSTANCE.recipe("potion_" + id);
        ItemStack reward = new ItemStack(LotmMod.item(recipe.inputItemIds().get(index)));
        p.getMainHandItem().shrink(1);
        if (!p.getInventory().add(reward)) p.spawnAtLocation(p.level(), reward);
        p.containerMenu.broadcastChanges();
        tell(p, "exchanged");
        sync(p, false, "");
    }

    public static boolean useArtifact(ServerPlayer p, net.minecraft.world.item.ItemStack stack, String id) {
        return br.com.dalnoren.occult.ArtifactPowers.use(p, stack, id);
    }
    /**
     * Holds only static members, so it is never instantiated.
     */
    private OccultService() {}
}
