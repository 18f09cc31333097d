/*
 * Implements a cone-shaped wind cast and the lingering effects it leaves. cast records an
 * Affliction for up to 24 enemies in a 30° cone and cuts their max health by 10%; environment
 * marks plants in the same cone as wilted for 120 ticks. tick runs from the server tick event: it
 * drops stale wilt entries and ended afflictions, and every 20 ticks each afflicted entity takes 2
 * damage and loses up to 2 spirituality. The other handlers stop wilted crops growing, cut
 * healing, react to damage ids, and clear afflictions when entities load or the server stops.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class UndyingWind {
    /**
     * Fixed modifier id; cast removes it before adding, so repeated hits never stack the health
     * cut.
     */
    private static final Identifier VITALITY = Identifier.fromNamespaceAndPath("lotm", "undying_wither");

    /**
     * Holds the end time and the next pulse time; tick replaces the record on each pulse to move
     * the pulse time forward.
     */
    private record Affliction(ServerPlayer owner, LivingEntity source, long until, long next) {}
    private static final Map<LivingEntity,Affliction> AFFECTED = new WeakHashMap<>();
    /**
     * Stores the block state at wilting time, so the effect lapses once the block changes.
     */
    private record Wilt(ServerPlayer owner, long until, BlockState original) {}
    private static final Map<ServerLevel,LinkedHashMap<BlockPos,Wilt>> WILTED = new WeakHashMap<>();
    private UndyingWind() {}

    static boolean wilted(ServerLevel level, BlockPos at) {
        LinkedHashMap<BlockPos,Wilt> rows = WILTED.get(level); Wilt wilt = rows == null ? null : rows.get(at);
        // True only while an entry exists, overworld game time is before until, the owner may
        // still use the position, and the block state is unchanged.
        return wilt != null && level.getServer().overworld().getGameTime() < wilt.until
                && WorldService.mayUse(wilt.owner, at) && level.getBlockState(at).equals(wilt.original);
    }
    @SubscribeEvent public static void growth(CropGrowEvent.Pre event) {
        if (event.getLevel() instanceof ServerLevel level && wilted(level, event.getPos()))
            event.setResult(CropGrowEvent.Pre.Result.DO_NOT_GROW);
    }

    /**
     * A target qualifies when it is more than 0.1 blocks away, within range, and within 30° of the
     * aim (cos π/6 ≈ 0.866). A target 45° off gives a dot product of about 0.707, so it is
     * excluded.
     */
    public static boolean cone(Vec3 from, Vec3 aim, Vec3 to, double range) {
        Vec3 v=to.subtract(from); return v.lengthSqr()>.01D && v.lengthSqr()<=range*range
                && aim.normalize().dot(v.normalize()) >= Math.cos(Math.PI/6D);
    }

    static void cast(ServerPlayer player, LivingEntity actor) {
        boolean form = UndyingSerpent.active(actor); String id = "death_4_feathered_serpent_wind";
        if (!UndyingArts.permitted(player, actor, form ? "death_4_feathered_serpent" : "revamp_morte_linguagem") || !UndyingArts.state(actor).access(0)
                || UndyingArts.remaining(actor,id)>0L || !UndyingArts.pay(player, actor, id, form?20:16, 100)) return;
        // Serpent form uses range 18, cost 20 and 120-tick afflictions; otherwise the values are
        // 8, 16 and 60.
        double range=form?18:8; Vec3 from=actor.getEyePosition(), aim=actor.getLookAngle(); int count=0;
        for (LivingEntity entity : actor.level().getEntitiesOfClass(LivingEntity.class, actor.getBoundingBox().inflate(range),
                candidate -> UndyingArts.enemy(player,actor,candidate,range) && cone(from,aim,candidate.getEyePosition(),range))) {
            // The margin works out to entity rank minus caster rank. Caster rank 6 against entity
            // rank 4 gives -2, so that entity is skipped. Skipped entities still count toward the
            // cap of 24.
            if (count++>=24) break; int margin=SpiritRank(actor)-SpiritRank(entity); if (margin < -1) continue;
            AFFECTED.put(entity,new Affliction(player,actor,UndyingArts.now(actor)+(form?120:60),UndyingArts.now(actor)+20));
            AttributeInstance attribute = entity.getAttribute(Attributes.MAX_HEALTH);
            // The -0.1 total multiplier makes max health ×0.9 (20 becomes 18), and current health
            // is clamped to the new maximum.
            if (attribute != null) { attribute.removeModifier(VITALITY); attribute.addTransientModifier(new AttributeModifier(VITALITY,-.1D,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); entity.setHealth(Math.min(entity.getHealth(), entity.getMaxHealth())); }
        }
        UndyingSerpent.animate(actor,"wind",25); UndyingPresentation.cue(actor, UndyingPresentation.WIND.get());
        ((ServerLevel)actor.level()).sendParticles(UndyingPresentation.SEAL.get(),actor.getX(),actor.getEyeY(),actor.getZ(),6,.3,.2,.3,.02);
        // Seven visual rays at yaw offsets from -0.3 to 0.3 radians, each ending at the first
        // block hit.
        for (int i=0;i<7;i++) {
            Vec3 dir=aim.yRot((i-3)*.1F); BlockHitResult hit=actor.level().clip(new ClipContext(from,from.add(dir.scale(range)),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,actor));
            ArcaneGeometry.particles(player,from,hit.getLocation(),0xB8D0CC);
        }
        environment(player,actor,range); UndyingArts.say(player,"wind");
    }
    private static int SpiritRank(LivingEntity actor) { return 10 - SpiritSession.rank(actor); }
    private static void environment(ServerPlayer player, LivingEntity actor, double range) {
        int seen=0, broken=0;
        // Scans a 17×7×17 box around the caster, keeping only loaded positions the player may use
        // that lie in the cone and in line of sight; it stops after 24 plants.
        for (BlockPos at : BlockPos.betweenClosed(actor.blockPosition().offset(-8,-3,-8), actor.blockPosition().offset(8,3,8))) {
            if (seen>=24) break; if (!actor.level().hasChunkAt(at) || !WorldService.mayUse(player,at) || !cone(actor.getEyePosition(),actor.getLookAngle(),Vec3.atCenterOf(at),range) || !ArcaneGeometry.line(player,actor.getEyePosition(),Vec3.atCenterOf(at).add(0,.6,0))) continue;
            BlockState state=actor.level().getBlockState(at);
            // New positions are refused once the level holds 128 wilts, but an existing entry is
            // still refreshed.
            if (state.getBlock() instanceof VegetationBlock || state.getBlock() instanceof LeavesBlock) { seen++; LinkedHashMap<BlockPos,Wilt> wilt=WILTED.computeIfAbsent(player.level(),lvl->new LinkedHashMap<>()); if (wilt.size()<128 || wilt.containsKey(at)) wilt.put(at.immutable(), new Wilt(player, UndyingArts.now(actor)+120, state)); player.level().sendParticles(ParticleTypes.ASH,at.getX()+.5,at.getY()+.5,at.getZ()+.5,8,.3,.2,.3,.01); }
            else if (UndyingConfig.terrain() && broken<2 && (state.is(Blocks.GLASS) || state.is(Blocks.GLASS_PANE)) && player.level().getGameRules().get(GameRules.MOB_GRIEFING) && ArcaneGeometry.mayRemove(player,at)) { actor.level().destroyBlock(at,false,actor); broken++; }
        }
    }

    public static void tick() {
        // Iterates over copies because entries are removed mid-loop, and drops a level's map once
        // it is empty.
        for (ServerLevel level : List.copyOf(WILTED.keySet())) { LinkedHashMap<BlockPos,Wilt> rows=WILTED.get(level); for (BlockPos at:List.copyOf(rows.keySet())) { if (!level.hasChunkAt(at) || !wilted(level,at)) { rows.remove(at); continue; } if (level.getServer().overworld().getGameTime()%20==0L) level.sendParticles(ParticleTypes.ASH,at.getX()+.5,at.getY()+.5,at.getZ()+.5,4,.35,.3,.35,.01); } if (rows.isEmpty()) WILTED.remove(level); }
        for (Map.Entry<LivingEntity,Affliction> entry : List.copyOf(AFFECTED.entrySet())) {
            LivingEntity entity = entry.getKey(); Affliction affliction = entry.getValue();
            // An affliction is cleared, along with its health modifier, when the target or source
            // is dead or removed, time has run out, or the target is no longer an enemy within 48
            // blocks.
            if (!entity.isAlive() || entity.isRemoved() || !affliction.source.isAlive() || affliction.source.isRemoved() || UndyingArts.now(entity)>=affliction.until || !UndyingArts.enemy(affliction.owner,affliction.source,entity,48)) { clear(entity); continue; }
            if (UndyingArts.now(entity)>=affliction.next) {
                AFFECTED.put(entity,new Affliction(affliction.owner,affliction.source,affliction.until,UndyingArts.now(entity)+20));
                PowerDamage.tagged("death_4_feathered_serpent_wind",()->entity.hurtServer((ServerLevel)entity.level(),affliction.source.damageSources().indirectMagic(affliction.source,affliction.source),2));
                // Players lose spirituality through saved character state; ranked mobs lose it
                // through spend. Both are capped at what they have and at most 2.
                if (entity instanceof ServerPlayer player) { CharacterState state=PlayerService.state(player); state.spendSpirituality(Math.min(2,state.spirituality())); PlayerService.save(player,state); }
                else if (entity instanceof Mob mob && BeyonderActors.ranked(mob)) UndyingArts.spend(mob,Math.min(2,UndyingArts.sp(mob)));
            }
        }
    }
    static void clear(LivingEntity entity) { AFFECTED.remove(entity); AttributeInstance attribute=entity.getAttribute(Attributes.MAX_HEALTH); if (attribute != null) attribute.removeModifier(VITALITY); }
    @SubscribeEvent public static void server(ServerTickEvent.Post event) { tick(); }
    /**
     * Afflicted entities receive 40% of healing.
     */
    @SubscribeEvent public static void heal(LivingHealEvent event) { if (AFFECTED.containsKey(event.getEntity())) event.setAmount(event.getAmount()*.4F); }
    @SubscribeEvent(priority=EventPriority.HIGH) public static void damage(LivingDamageEvent.Pre event) {
        if (!AFFECTED.containsKey(event.getEntity())) return; String id=PowerDamage.ability();
        // Sun damage ids end the affliction without changing the damage; death ids deal 10% more.
        if (id.startsWith("sun_") || id.startsWith("revamp_sol_")) clear(event.getEntity()); else if (id.startsWith("death_") || id.startsWith("revamp_morte_")) event.setNewDamage(event.getNewDamage()*1.1F);
    }
    /**
     * Entities loaded from disk start with no affliction and no health modifier.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent event) { if (!event.getLevel().isClientSide() && event.loadedFromDisk() && event.getEntity() instanceof LivingEntity living) clear(living); }
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { WILTED.clear(); for (LivingEntity entity:List.copyOf(AFFECTED.keySet())) clear(entity); }
}
