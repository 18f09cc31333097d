/*
 * Runs a water-shaping ability with five modes: air and displace, which make pockets, plus wave,
 * jet and rescue. cast checks the caster and targets a water block, then opens a mode menu whose
 * choice goes to perform. Air and displace turn water into TIDAL_AIR blocks and record them as
 * pockets in a per-level saved Ledger. Once a second, global makes each owner pay spirituality for
 * each live pocket, or else turns its cells back into water. Wave mode keeps one moving Wave per
 * player in WAVES, which tick advances. cancel ends a player's wave and all their pockets.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldContent;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class TidalArts {
    /**
     * epoch is the owner's character-state epoch at creation, and global drops the pocket once it
     * no longer matches. until is a game time, and cells holds immutable positions.
     */
    private record Pocket(UUID owner, long epoch, long until, List<BlockPos> cells) {}

    /**
     * Saved per level and serialized as one JSON string through Codec.STRING, so the whole ledger
     * is rewritten on each save.
     */
    public static final class Ledger extends SavedData {
        private static final SavedDataType<Ledger> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("lotm", "tidal_water"),
                Ledger::new,
                Codec.STRING.xmap(Ledger::decode, Ledger::encode));
        /**
         * Changed in place by perform, global and cancel, and each of them calls setDirty after
         * changing it.
         */
        final java.util.List<Pocket> pockets = new java.util.ArrayList<>();

        static Ledger get(ServerLevel level) {
            // computeIfAbsent creates an empty ledger the first time a level asks for one.
            return level.getDataStorage().computeIfAbsent(TYPE);
        }

        static String encode(Ledger data) {
            var array = new com.google.gson.JsonArray();
            for (Pocket p : data.pockets) {
                var json = new com.google.gson.JsonObject();
                // Cells are stored as packed longs from BlockPos.asLong and unpacked with
                // BlockPos.of in decode.
                json.addProperty("owner", p.owner.toString());
                json.addProperty("epoch", p.epoch);
                json.addProperty("until", p.until);
                var cells = new com.google.gson.JsonArray();
                for (var pos : p.cells) cells.add(pos.asLong());
                json.add("cells", cells);
                array.add(json);
            }
            return array.toString();
        }

        static Ledger decode(String raw) {
            var out = new Ledger();
            var array = com.google.gson.JsonParser.parseString(raw).getAsJsonArray();
            // Loading fails on more than 32 pockets, the same cap perform checks before adding
            // one. It also fails on more than 64 cells in a pocket; the largest pocket perform
            // makes is 15 × 3 = 45 cells.
            if (array.size() > 32) throw new IllegalArgumentException("water_capacity");
            for (var element : array) {
                var json = element.getAsJsonObject();
                var cells = json.getAsJsonArray("cells");
                if (cells.size() > 64) throw new IllegalArgumentException("water_volume");
                out.pockets.add(new Pocket(UUID.fromString(json.get("owner").getAsString()),
                        json.get("epoch").getAsLong(), json.get("until").getAsLong(),
                        cells.asList().stream().map(cell -> BlockPos.of(cell.getAsLong())).toList()));
            }
            return out;
        }
    }

    /**
     * A moving water wall: at advances on every tick call, and hit makes each entity be struck at
     * most once per wave.
     */
    private static final class Wave {
        final ServerPlayer owner;
        final RevampRuntime.Context context;
        Vec3 at;
        final Vec3 direction;
        final long until;
        final Set<UUID> hit = new HashSet<>();
        final Display.ItemDisplay model;

        Wave(ServerPlayer p, Vec3 at, Vec3 direction) {
            owner = p;
            // The context is captured here and checked on each tick, which ends the wave once it
            // is no longer valid.
            context = RevampRuntime.Context.capture(p);
            this.at = at;
            this.direction = direction;
            // The wave expires when RevampSupport.now reaches 50 past its value at creation.
            until = RevampSupport.now(p) + 50;
            model = SeaVisuals.create(p, "water_wall", at.add(0, 1, 0), 4, 2, 1);
        }
    }

    /**
     * Keyed by player. The entry holds its player strongly, so global() drops entries of removed
     * players.
     */
    private static final Map<ServerPlayer, Wave> WAVES = new WeakHashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.register(TidalArts.class);
    }

    private static void say(ServerPlayer p, String key) {
        p.sendSystemMessage(Component.translatable("lotm.interactive.water." + key));
    }

    public static boolean reserved(ServerLevel level, BlockPos pos) {
        // Expiry is compared against overworld game time, the same clock global uses, whatever the
        // level.
        return Ledger.get(level).pockets.stream().anyMatch(pocket -> pocket.until > level.getServer().overworld().getGameTime() && pocket.cells.contains(pos));
    }

    static BlockPos source(ServerPlayer p) {
        // The ray reaches 16 blocks, and Fluid.ANY lets it stop on a water surface instead of
        // passing through.
        var hit = p.level().clip(new ClipContext(p.getEyePosition(), p.getEyePosition().add(p.getLookAngle().scale(16)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        // Returns the hit position only for a water block the player may reach from where they
        // stand, and null otherwise.
        return hit.getType() == HitResult.Type.BLOCK && p.level().getBlockState(hit.getBlockPos()).is(Blocks.WATER)
                && ArcaneGeometry.allowed(p, p.position(), hit.getLocation()) ? hit.getBlockPos() : null;
    }

    /**
     * Returns false only for other ability ids; true means the id was handled, even when the cast
     * was refused with a message.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!id.equals("revamp_tirano_agua")) return false;
        // While the player owns a pocket in their current level, casting again acts as an off
        // switch instead of opening the menu.
        if (hasPocket(p)) {
            cancel(p);
            say(p, "off");
            return true;
        }
        if (!ArcaneGeometry.canCast(p, id)) {
            RevampSupport.tell(p, "unavailable");
            return true;
        }
        BlockPos at = source(p);
        if (at == null) {
            say(p, "aim");
            return true;
        }
        var rows = new ArrayList<InteractionMenus.Choice>();
        for (String mode : List.of("wave", "jet", "air", "displace", "rescue"))
            rows.add(new InteractionMenus.Choice(mode, "lotm.interactive.water." + mode,
                    "lotm.interactive.water.help." + mode, true));
        // The choice runs later, so perform checks the captured position again from scratch.
        InteractionMenus.open(p, "lotm.interactive.water.title", "lotm.interactive.water.aim", rows, choice -> {
            if (!perform(p, at, choice)) RevampSupport.tell(p, "unavailable");
        });
        return true;
    }

    static boolean perform(ServerPlayer p, BlockPos at, String mode) {
        // A limit of 256 squared distance is 16 blocks, the same reach as the ray in source.
        if (!ArcaneGeometry.canCast(p, "revamp_tirano_agua") || !p.level().hasChunkAt(at)
                || !p.level().getBlockState(at).is(Blocks.WATER) || p.distanceToSqr(Vec3.atCenterOf(at)) > 256
                || !ArcaneGeometry.allowed(p, p.position(), Vec3.atCenterOf(at))) return false;
        Vec3 direction = p.getLookAngle().multiply(1, 0, 1).normalize();
        // Looking straight up or down leaves no horizontal component, so the wave falls back to
        // heading toward +Z.
        if (direction.lengthSqr() < 0.1) direction = new Vec3(0, 0, 1);
        if (mode.equals("air") || mode.equals("displace")) {
            java.util.List<BlockPos> cells = new java.util.ArrayList<>(), volume = new java.util.ArrayList<>();
            if (mode.equals("air")) {
                // Air covers the 3×3×3 cube around the target, 27 positions.
                for (BlockPos pos : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, 1, 1))) volume.add(pos.immutable());
            } else {
                // Displace runs along the nearest horizontal axis for 7 blocks, or 15 with
                // CataclysmArts, three blocks high: 21 or 45 positions.
                Direction axis = Direction.getApproximateNearest(direction.x, 0, direction.z);
                for (int d = 0; d < (CataclysmArts.acquired(p) ? 15 : 7); d++) for (int y = -1; y <= 1; y++)
                    volume.add(at.relative(axis, d).above(y));
            }
            for (BlockPos b : volume) {
                // Non-water and unloaded positions are skipped. Yet one water block that may not
                // be removed or replaced makes the whole mode fail before any charge.
                if (!p.level().hasChunkAt(b) || !p.level().getBlockState(b).is(Blocks.WATER)) continue;
                if (!ArcaneGeometry.mayRemove(p, b) || !ArcaneGeometry.mayPlace(p, b,
                        WorldContent.TIDAL_AIR.get().defaultBlockState())) return false;
                cells.add(b.immutable());
            }
            // Charging is the last test in this chain, so an empty volume or a full ledger costs
            // nothing.
            if (cells.isEmpty() || Ledger.get(p.level()).pockets.size() >= 32
                    || !ArcaneGeometry.charge(p, "revamp_tirano_agua", 12)) return false;
            var ledger = Ledger.get(p.level());
            ledger.pockets.add(new Pocket(p.getUUID(), PlayerService.state(p).epoch(),
                    RevampSupport.now(p) + (mode.equals("air") ? 1200 : CataclysmArts.acquired(p) ? 600 : 300), java.util.List.copyOf(cells)));
            ledger.setDirty();
            for (BlockPos b : cells) {
                // The water's level is copied into the TIDAL_AIR state so that restore can put
                // back the same source or flowing level.
                int level = p.level().getBlockState(b).getValue(LiquidBlock.LEVEL);
                p.level().setBlock(b, WorldContent.TIDAL_AIR.get().defaultBlockState().setValue(TidalAirBlock.LEVEL, level), 3);
                p.level().scheduleTick(b, WorldContent.TIDAL_AIR.get(), 20);
            }
            say(p, "on");
            return true;
        }
        if (mode.equals("rescue")) {
            // The search box is the target block grown by 4 on each side, a 9×9×9 region. It takes
            // the nearest friendly living entity in water, other than the caster, and players only
            // with consent.
            var ally = p.level().getEntitiesOfClass(LivingEntity.class, new AABB(at).inflate(4),
                    e -> e != p && e.isAlive() && e.isInWater() && RevampSupport.friendly(p, e)
                            && (!(e instanceof ServerPlayer target) || MentalPowers.consent(p, target)))
                    .stream().min(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(Vec3.atCenterOf(at)))).orElse(null);
            if (ally == null) return false;
            // For an ally 5 blocks east of the caster, the push is (-0.65, 0.25, 0): a unit vector
            // toward the caster scaled to 0.65, plus a lift of 0.25.
            Vec3 move = p.position().subtract(ally.position()).normalize().scale(0.65).add(0, 0.25, 0);
            if (!ArcaneGeometry.line(p, ally.getEyePosition(), p.getEyePosition())
                    || !ArcaneGeometry.allowed(p, ally.position(), ally.position().add(move))
                    || !ArcaneGeometry.charge(p, "revamp_tirano_agua", 10)) return false;
            ally.setDeltaMovement(ally.getDeltaMovement().add(move));
            // syncVelocity makes the added motion reach the client.
            ally.syncVelocity = true;
            // Adds 60 air, capped at the maximum.
            ally.setAirSupply(Math.min(ally.getMaxAirSupply(), ally.getAirSupply() + 60));
            return true;
        }
        // Any mode not handled above is rejected here, before the 12-point charge.
        if (!Set.of("jet", "wave").contains(mode) || !ArcaneGeometry.charge(p, "revamp_tirano_agua", 12)) return false;
        if (mode.equals("jet")) {
            SeaArts.waterJet(p, p.getLookAngle());
            return true;
        }
        // A new wave replaces the old one, and the old display is removed first so it does not
        // stay in the world.
        var old = WAVES.remove(p);
        if (old != null) SeaVisuals.remove(old.model);
        WAVES.put(p, new Wave(p, Vec3.atBottomCenterOf(at.above()), direction));
        return true;
    }

    public static boolean hasPocket(ServerPlayer p) {
        // Checks only the ledger of the player's current level, while cancel clears every level.
        return Ledger.get(p.level()).pockets.stream().anyMatch(pocket -> pocket.owner.equals(p.getUUID()));
    }

    public static void tick(ServerPlayer p) {
        var w = WAVES.get(p);
        if (w == null) return;
        // Moves 0.35 blocks along the fixed direction on each call.
        Vec3 next = w.at.add(w.direction.scale(0.35));
        // The wave ends when its context is invalid, its time is up, or the step is disallowed or
        // blocked. It is dropped from WAVES along with its display.
        if (!w.context.valid(p) || RevampSupport.now(p) >= w.until || !ArcaneGeometry.allowed(p, w.at, next)
                || !ArcaneGeometry.line(p, w.at.add(0, 0.5, 0), next.add(0, 0.5, 0))) {
            SeaVisuals.remove(w.model);
            WAVES.remove(p);
            return;
        }
        w.at = next;
        SeaVisuals.update(w.model, "water_wall", next.add(0, 1.0, 0),
                (float) (-Math.atan2(w.direction.x, w.direction.z) * 180 / Math.PI), 0);
        // Searches a 4×2×4 box at the new position for enemies not yet hit, and each must also be
        // in line of sight.
        for (var e : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(next.add(-2, 0, -2), next.add(2, 2, 2)),
                candidate -> MartialPowers.enemy(p, candidate) && !w.hit.contains(candidate.getUUID()))) {
            if (!ArcaneGeometry.line(p, next.add(0, 0.5, 0), e.getEyePosition())) continue;
            w.hit.add(e.getUUID());
            // Pushes 0.75 along the wave plus 0.16 upward, puts out fire, and marks the target wet
            // for 100 past now.
            e.setDeltaMovement(e.getDeltaMovement().add(w.direction.scale(0.75)).add(0, 0.16, 0));
            e.syncVelocity = true;
            e.clearFire();
            e.getPersistentData().putLong("lotm_sea_wet_until", RevampSupport.now(p) + 100);
        }
        // Particles appear only when now is a multiple of 4.
        if (RevampSupport.now(p) % 4 == 0) p.level().sendParticles(ParticleTypes.SPLASH, next.x, next.y + 0.5, next.z, 14, 1.6, 0.5, 0.2, 0);
    }

    private static void restore(ServerLevel level, Pocket pocket) {
        for (BlockPos b : pocket.cells) {
            // Only loaded cells that are still TIDAL_AIR are turned back; others are left as they
            // are.
            if (!level.hasChunkAt(b) || !level.getBlockState(b).is(WorldContent.TIDAL_AIR.get())) continue;
            level.setBlock(b, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL,
                    level.getBlockState(b).getValue(TidalAirBlock.LEVEL)), 3);
        }
    }

    // Once a second, each pocket costs its owner spirituality or is turned back into water.
    @SubscribeEvent
    public static void global(ServerTickEvent.Post e) {
        // Waves of players that respawned or left end here, along with their display.
        WAVES.entrySet().removeIf(entry -> {
            if (!entry.getKey().isRemoved()) return false;
            SeaVisuals.remove(entry.getValue().model);
            return true;
        });
        // Overworld time drives the pass for every level.
        long t = e.getServer().overworld().getGameTime();
        // The pocket pass below runs only when overworld time is a multiple of 20.
        if (t % 20 != 0) return;
        for (ServerLevel level : e.getServer().getAllLevels()) {
            var ledger = Ledger.get(level);
            // Iterates over a copy because pockets are removed inside the loop.
            for (Pocket pocket : List.copyOf(ledger.pockets)) {
                Entity entity = level.getEntity(pocket.owner);
                // The owner must be a usable player in this level and in the same epoch, still
                // hold the ability, and be within 32 blocks (1024 squared) of at least one cell.
                boolean valid = entity instanceof ServerPlayer p && RevampSupport.usable(p)
                        && p.level() == level && PlayerService.state(p).epoch() == pocket.epoch
                        && RevampModules.acquired(PlayerService.state(p), "revamp_tirano_agua")
                        && pocket.cells.stream().anyMatch(b -> p.distanceToSqr(Vec3.atCenterOf(b)) < 1024);
                if (valid && pocket.until > t) {
                    ServerPlayer owner = (ServerPlayer) entity;
                    CharacterState state = PlayerService.state(owner);
                    // Each live pocket costs 2 spirituality a second, and the state is saved only
                    // when the payment succeeds.
                    valid = state.spendSpirituality(2).allowed();
                    if (valid) PlayerService.save(owner, state);
                }
                // A pocket that is expired, invalid or unpaid is removed and marked dirty, and its
                // cells are restored.
                if (valid && pocket.until > t) continue;
                ledger.pockets.remove(pocket);
                ledger.setDirty();
                restore(level, pocket);
            }
        }
    }

    public static void cancel(ServerPlayer p) {
        var wave = WAVES.remove(p);
        if (wave != null) SeaVisuals.remove(wave.model);
        // Walks every level, so the player's pockets anywhere are restored.
        for (ServerLevel level : p.level().getServer().getAllLevels()) {
            var data = Ledger.get(level);
            for (Pocket pocket : List.copyOf(data.pockets)) if (pocket.owner.equals(p.getUUID())) {
                data.pockets.remove(pocket);
                data.setDirty();
                restore(level, pocket);
            }
        }
    }

    private TidalArts() {}
}
