/*
 * Runs the water ability "revamp_tirano_agua". cast aims at a water block within 16 blocks, opens
 * a choice menu, and perform re-checks the target and runs the chosen mode. Air and displace swap
 * water cells for TIDAL_AIR blocks and record them as a Pocket in a per-level Ledger, which is
 * saved as a JSON string. Every 20 ticks, global charges upkeep for each pocket and turns the
 * cells back into water once the pocket expires or its owner no longer qualifies. Wave keeps a
 * moving wall in WAVES that tick advances, jet hands off to SeaArts, rescue pulls a nearby ally
 * toward the caster, and cancel ends the wave and all of a player's pockets.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldContent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Tyrant of Water art: borrowed water blocks, pocket ledger, wave, jet and rescue. */
public final class TidalArts {
    /**
     * One owner's borrowed cells. epoch is the owner's character-state epoch when the pocket was
     * made, and until is compared against overworld game time in reserved and global.
     */
    private record Pocket(UUID owner, long epoch, long until, List<BlockPos> cells) {}

    /**
     * Holds the active pockets of one level, stored under "lotm:tidal_water" through a string
     * codec built from encode and decode. Callers change the list directly and must call setDirty
     * afterwards, or the change is not saved.
     */
    public static final class Ledger extends SavedData {
        private static final SavedDataType<Ledger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("lotm", "tidal_water"),
            Ledger::new,
            Codec.STRING.xmap(Ledger::decode, Ledger::encode));
        final List<Pocket> pockets = new ArrayList<>();

        /**
         * computeIfAbsent returns the level's stored ledger, or creates an empty one through
         * Ledger::new, so each ServerLevel keeps its own pockets.
         */
        static Ledger get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }

        /**
         * Writes each pocket as a JSON object: owner as a UUID string, epoch and until as numbers,
         * and cells as packed BlockPos longs. The whole ledger becomes one JSON array string.
         */
        static String encode(Ledger data) {
            JsonArray array = new JsonArray();
            for (Pocket pocket : data.pockets) {
                JsonObject json = new JsonObject();
                json.addProperty("owner", pocket.owner.toString());
                json.addProperty("epoch", pocket.epoch);
                json.addProperty("until", pocket.until);
                JsonArray cells = new JsonArray();
                for (BlockPos pos : pocket.cells) cells.add(pos.asLong());
                json.add("cells", cells);
                array.add(json);
            }
            return array.toString();
        }

        /**
         * Throws IllegalArgumentException on more than 32 pockets or more than 64 cells in one
         * pocket, which matches the 32-pocket cap in perform. Malformed JSON or missing keys throw
         * from Gson, and the decoded cell list is unmodifiable because it comes from toList.
         */
        static Ledger decode(String raw) {
            Ledger out = new Ledger();
            JsonArray array = JsonParser.parseString(raw).getAsJsonArray();
            if (array.size() > 32) throw new IllegalArgumentException("water_capacity");
            for (JsonElement entry : array) {
                JsonObject json = entry.getAsJsonObject();
                JsonArray cells = json.getAsJsonArray("cells");
                if (cells.size() > 64) throw new IllegalArgumentException("water_volume");
                out.pockets.add(new Pocket(UUID.fromString(json.get("owner").getAsString()),
                    json.get("epoch").getAsLong(),
                    json.get("until").getAsLong(),
                    cells.asList().stream().map(value -> BlockPos.of(value.getAsLong())).toList()));
            }
            return out;
        }
    }

    /**
     * An in-memory moving wall. context lets tick stop the wave once it is no longer valid, and
     * until is 50 ticks after creation. hit holds UUIDs so each entity is pushed at most once per
     * wave, and model is the display drawn one block above the wave's position.
     */
    private static final class Wave {
        final ServerPlayer owner;
        final RevampRuntime.Context context;
        Vec3 at;
        final Vec3 direction;
        final long until;
        final Set<UUID> hit = new HashSet<>();
        final Display.ItemDisplay model;

        Wave(ServerPlayer player, Vec3 at, Vec3 direction) {
            this.owner = player;
            this.context = RevampRuntime.Context.capture(player);
            this.at = at;
            this.direction = direction;
            this.until = RevampSupport.now(player) + 50L;
            this.model = SeaVisuals.create(player, "water_wall", at.add(0, 1, 0), 4F, 2F, 1F);
        }
    }

    /**
     * Holds at most one wave per player, keyed weakly so an entry can be dropped once its player
     * object is no longer referenced.
     */
    private static final Map<ServerPlayer, Wave> WAVES = new WeakHashMap<>();

    public static void register() { NeoForge.EVENT_BUS.register(TidalArts.class); }

    private static void say(ServerPlayer player, String key) {
        player.sendSystemMessage(Component.translatable("lotm.interactive.water." + key));
    }

    /**
     * Ignores pockets whose until has passed even if global has not removed them yet, so an
     * expired cell counts as free right away.
     */
    public static boolean reserved(ServerLevel level, BlockPos pos) {
        return Ledger.get(level).pockets.stream().anyMatch(pocket ->
            pocket.until > level.getServer().overworld().getGameTime() && pocket.cells.contains(pos));
    }

    /**
     * The ray uses Fluid.ANY so it stops on the water surface instead of passing through it. A
     * position is returned only if the hit block is water and the path from the player to the hit
     * point is allowed; otherwise the result is null.
     */
    static BlockPos source(ServerPlayer player) {
        BlockHitResult hit = player.level().clip(new ClipContext(player.getEyePosition(),
            player.getEyePosition().add(player.getLookAngle().scale(16)), ClipContext.Block.COLLIDER,
            ClipContext.Fluid.ANY, player));
        return hit.getType() == HitResult.Type.BLOCK
            && player.level().getBlockState(hit.getBlockPos()).is(Blocks.WATER)
            && ArcaneGeometry.allowed(player, player.position(), hit.getLocation())
            ? hit.getBlockPos()
            : null;
    }

    /**
     * Returns false only for other ids; every other path returns true, meaning the cast was
     * handled even when nothing happened. An existing pocket makes the cast a toggle that cancels
     * instead of opening the menu.
     */
    public static boolean cast(ServerPlayer player, String id) {
        if (!id.equals("revamp_tirano_agua")) return false;
        if (hasPocket(player)) {
            cancel(player);
            say(player, "off");
            return true;
        }
        if (!ArcaneGeometry.canCast(player, id)) {
            RevampSupport.tell(player, "unavailable");
            return true;
        }
        // The target is fixed here and checked again in perform, because the menu callback runs
        // only after the player chooses.
        BlockPos at = source(player);
        if (at == null) {
            say(player, "aim");
            return true;
        }
        var rows = new ArrayList<InteractionMenus.Choice>();
        for (String mode : List.of("wave", "jet", "air", "displace", "rescue"))
            rows.add(new InteractionMenus.Choice(mode, "lotm.interactive.water." + mode,
                "lotm.interactive.water.help." + mode, true));
        InteractionMenus.open(player, "lotm.interactive.water.title", "lotm.interactive.water.aim", rows, choice -> {
            if (!perform(player, at, choice)) RevampSupport.tell(player, "unavailable");
        });
        return true;
    }

    /**
     * Re-checks everything because time has passed since the cast: the block must still be loaded
     * water within 16 blocks (256 is 16 squared) and reachable. A false result makes the callback
     * report "unavailable".
     */
    static boolean perform(ServerPlayer player, BlockPos at, String mode) {
        if (!ArcaneGeometry.canCast(player, "revamp_tirano_agua")
            || !player.level().hasChunkAt(at)
            || !player.level().getBlockState(at).is(Blocks.WATER)
            || player.distanceToSqr(Vec3.atCenterOf(at)) > 256
            || !ArcaneGeometry.allowed(player, player.position(), Vec3.atCenterOf(at))) return false;
        // Flattens the look direction to the horizontal. When the player looks straight up or down
        // the flattened vector is near zero, so +Z is used instead.
        Vec3 direction = player.getLookAngle().multiply(1, 0, 1).normalize();
        if (direction.lengthSqr() < 0.1) direction = new Vec3(0, 0, 1);
        if (mode.equals("air") || mode.equals("displace")) {
            List<BlockPos> cells = new ArrayList<>();
            List<BlockPos> volume = new ArrayList<>();
            // Air covers the 3x3x3 cube around the target, 27 positions. immutable is needed
            // because betweenClosed reuses one mutable position.
            if (mode.equals("air"))
                for (BlockPos pos : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, 1, 1)))
                    volume.add(pos.immutable());
            else {
                // Displace runs along the horizontal axis nearest the look direction: 7 steps
                // starting at the target, times 3 heights, gives 21 positions.
                Direction axis = Direction.getApproximateNearest(direction.x, 0, direction.z);
                for (int step = 0; step < 7; step++)
                    for (int y = -1; y <= 1; y++) volume.add(at.relative(axis, step).above(y));
            }
            for (BlockPos cell : volume) {
                // Cells that are not water or not loaded are skipped. Any water cell the player
                // may not remove or replace fails the whole mode, before anything is charged.
                if (!player.level().hasChunkAt(cell) || !player.level().getBlockState(cell).is(Blocks.WATER)) continue;
                if (!ArcaneGeometry.mayRemove(player, cell)
                    || !ArcaneGeometry.mayPlace(player, cell, WorldContent.TIDAL_AIR.get().defaultBlockState()))
                    return false;
                cells.add(cell.immutable());
            }
            // The cost of 12 is charged only after the other checks pass, because || stops at the
            // first failure. The 32-pocket cap keeps new ledgers within what decode accepts.
            if (cells.isEmpty() || Ledger.get(player.level()).pockets.size() >= 32
                || !ArcaneGeometry.charge(player, "revamp_tirano_agua", 12)) return false;
            Ledger ledger = Ledger.get(player.level());
            // Air lasts 1200 ticks and displace 300. The recorded epoch lets global drop the
            // pocket if the owner's state epoch changes.
            ledger.pockets.add(new Pocket(player.getUUID(), PlayerService.state(player).epoch(),
                RevampSupport.now(player) + (mode.equals("air") ? 1200 : 300), List.copyOf(cells)));
            ledger.setDirty();
            // Copies each cell's water LEVEL into TidalAirBlock.LEVEL so restore can put the same
            // level back. Flag 3 updates neighbours and sends the change to clients, and each
            // block gets a tick scheduled 20 ticks ahead.
            for (BlockPos cell : cells) {
                int level = player.level().getBlockState(cell).getValue(LiquidBlock.LEVEL);
                player.level().setBlock(cell, WorldContent.TIDAL_AIR.get().defaultBlockState()
                    .setValue(TidalAirBlock.LEVEL, level), 3);
                player.level().scheduleTick(cell, WorldContent.TIDAL_AIR.get(), 20);
            }
            say(player, "on");
            return true;
        }
        if (mode.equals("rescue")) {
            // Picks the nearest living entity in the box around the target, grown by 4 blocks,
            // that is not the caster, is in water and is friendly. A player target also needs
            // consent.
            LivingEntity ally = player.level()
                .getEntitiesOfClass(LivingEntity.class, new AABB(at).inflate(4), entity ->
                    entity != player && entity.isAlive() && entity.isInWater()
                        && RevampSupport.friendly(player, entity)
                        && (!(entity instanceof ServerPlayer target) || MentalPowers.consent(player, target)))
                .stream().min(Comparator.comparingDouble(entity -> entity.distanceToSqr(Vec3.atCenterOf(at))))
                .orElse(null);
            if (ally == null) return false;
            // Unit vector from the ally toward the caster, scaled to 0.65, plus 0.25 upward.
            // Example: an ally 5 blocks east on the same level gets (-0.65, 0.25, 0).
            Vec3 move = player.position().subtract(ally.position()).normalize().scale(0.65).add(0, .25, 0);
            if (!ArcaneGeometry.line(player, ally.getEyePosition(), player.getEyePosition())
                || !ArcaneGeometry.allowed(player, ally.position(), ally.position().add(move))
                || !ArcaneGeometry.charge(player, "revamp_tirano_agua", 10)) return false;
            ally.setDeltaMovement(ally.getDeltaMovement().add(move));
            ally.syncVelocity = true;
            // Adds 60 air, capped at the ally's maximum.
            ally.setAirSupply(Math.min(ally.getMaxAirSupply(), ally.getAirSupply() + 60));
            return true;
        }
        // Unknown modes fail without any charge; jet and wave each cost 12.
        if (!Set.of("jet", "wave").contains(mode) || !ArcaneGeometry.charge(player, "revamp_tirano_agua", 12))
            return false;
        if (mode.equals("jet")) {
            SeaArts.waterJet(player, player.getLookAngle());
            return true;
        }
        // Removes the old wave's display before replacing it, so only one wall is shown. The new
        // wave starts at the bottom centre of the block above the water.
        Wave old = WAVES.remove(player);
        if (old != null) SeaVisuals.remove(old.model);
        WAVES.put(player, new Wave(player, Vec3.atBottomCenterOf(at.above()), direction));
        return true;
    }

    /**
     * Checks only the ledger of the player's current level, while cancel clears pockets in every
     * level.
     */
    public static boolean hasPocket(ServerPlayer player) {
        return Ledger.get(player.level()).pockets.stream().anyMatch(pocket -> pocket.owner.equals(player.getUUID()));
    }

    /**
     * Each call moves the wave 0.35 blocks. Over its 50-tick life that is about 17.5 blocks if it
     * is called once per tick. An invalid context, an expired time or a blocked path all fall
     * through to the cleanup at the end.
     */
    public static void tick(ServerPlayer player) {
        Wave wave = WAVES.get(player);
        if (wave == null) return;
        Vec3 next = wave.at.add(wave.direction.scale(0.35));
        if (!wave.context.valid(player) || RevampSupport.now(player) >= wave.until)
            ; // shared cleanup below
        else if (ArcaneGeometry.allowed(player, wave.at, next)
            && ArcaneGeometry.line(player, wave.at.add(0, .5, 0), next.add(0, .5, 0))) {
            wave.at = next;
            SeaVisuals.update(wave.model, "water_wall", next.add(0, 1, 0),
                (float) (-Math.atan2(wave.direction.x, wave.direction.z) * 180 / Math.PI), 0);
            // Searches a 4x2x4 box around the new position for enemies not already hit by this
            // wave.
            for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(next.add(-2, 0, -2), next.add(2, 2, 2)),
                target -> MartialPowers.enemy(player, target) && !wave.hit.contains(target.getUUID()))) {
                // A target behind an obstacle is not added to hit, so it can still be pushed on a
                // later step.
                if (!ArcaneGeometry.line(player, next.add(0, .5, 0), target.getEyePosition())) continue;
                wave.hit.add(target.getUUID());
                target.setDeltaMovement(target.getDeltaMovement().add(wave.direction.scale(.75)).add(0, .16, 0));
                target.syncVelocity = true;
                target.clearFire();
                // Stores a "wet until" time 100 ticks ahead in the target's persistent data.
                target.getPersistentData().putLong("lotm_sea_wet_until", RevampSupport.now(player) + 100);
            }
            // Sends splash particles only on every fourth tick to limit traffic.
            if (RevampSupport.now(player) % 4L == 0L)
                player.level().sendParticles(ParticleTypes.SPLASH, next.x, next.y + .5, next.z, 14, 1.6, .5, .2, 0);
            return;
        }
        SeaVisuals.remove(wave.model);
        WAVES.remove(player);
    }

    /**
     * Only cells that still hold TIDAL_AIR go back to water, at their saved level. Cells changed
     * since then, and cells in unloaded chunks, are left as they are.
     */
    private static void restore(ServerLevel level, Pocket pocket) {
        for (BlockPos cell : pocket.cells)
            if (level.hasChunkAt(cell) && level.getBlockState(cell).is(WorldContent.TIDAL_AIR.get()))
                level.setBlock(cell, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL,
                    level.getBlockState(cell).getValue(TidalAirBlock.LEVEL)), 3);
    }

    /**
     * Runs every 20 overworld ticks. An owner qualifies only as a loaded, usable ServerPlayer in
     * this level with the same epoch, the ability still acquired, and at least one cell within 32
     * blocks (1024 is 32 squared). Iterating over a copy lets pockets be removed inside the loop.
     */
    @SubscribeEvent
    public static void global(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        if (now % 20 != 0) return;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            Ledger ledger = Ledger.get(level);
            for (Pocket pocket : List.copyOf(ledger.pockets)) {
                Entity entity = level.getEntity(pocket.owner);
                boolean owner = entity instanceof ServerPlayer p && RevampSupport.usable(p) && p.level() == level
                    && PlayerService.state(p).epoch() == pocket.epoch
                    && RevampModules.acquired(PlayerService.state(p), "revamp_tirano_agua")
                    && pocket.cells.stream().anyMatch(cell -> p.distanceToSqr(Vec3.atCenterOf(cell)) < 1024);
                if (!owner || pocket.until <= now) {
                    ledger.pockets.remove(pocket);
                    ledger.setDirty();
                    restore(level, pocket);
                } else {
                    ServerPlayer online = (ServerPlayer) entity;
                    CharacterState state = PlayerService.state(online);
                    // A qualifying owner pays 2 spirituality per cycle, and the state is saved
                    // only when the spend is allowed. If it cannot be paid, the pocket ends and
                    // its water is restored.
                    if (state.spendSpirituality(2).allowed()) PlayerService.save(online, state);
                    else {
                        ledger.pockets.remove(pocket);
                        ledger.setDirty();
                        restore(level, pocket);
                    }
                }
            }
        }
    }

    /**
     * Removes the wave's display, then removes and restores every pocket the player owns in every
     * level.
     */
    public static void cancel(ServerPlayer player) {
        Wave wave = WAVES.remove(player);
        if (wave != null) SeaVisuals.remove(wave.model);
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            Ledger ledger = Ledger.get(level);
            for (Pocket pocket : List.copyOf(ledger.pockets))
                if (pocket.owner.equals(player.getUUID())) {
                    ledger.pockets.remove(pocket);
                    ledger.setDirty();
                    restore(level, pocket);
                }
        }
    }

    private TidalArts() {}
}
