// Stand-in for Minecraft's PoiManager: only what this mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** A level's points of interest by position, with their claims. */
public class PoiManager {
    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace), IS_OCCUPIED(PoiRecord::isOccupied), ANY(r -> true);

        private final Predicate<? super PoiRecord> test;

        Occupancy(Predicate<? super PoiRecord> test) { this.test = test; }
        public Predicate<? super PoiRecord> getTest() { return test; }
    }

    /**
     * This stub keeps one in-memory map for the whole level, while Minecraft's PoiManager keeps
     * records in chunk sections that it loads and saves with the world.
     */
    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    public void add(BlockPos pos, Holder<PoiType> type) { records.put(pos.immutable(), new PoiRecord(pos, type)); }
    public void remove(BlockPos pos) { records.remove(pos); }
    public Optional<Holder<PoiType>> getType(BlockPos pos) { return Optional.ofNullable(records.get(pos)).map(PoiRecord::getPoiType); }
    public boolean existsAtPosition(net.minecraft.resources.ResourceKey<PoiType> type, BlockPos pos) {
        PoiRecord r = records.get(pos);
        return r != null && r.getPoiType().is(type);
    }

    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        long r2 = (long) radius * radius;
        List<PoiRecord> found = records.values().stream()
                .filter(r -> type.test(r.getPoiType()) && occupancy.getTest().test(r) && r.getPos().distSqr(center) <= r2)
                .toList();
        return found.stream();
    }
    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> type, Predicate<BlockPos> pos, BlockPos center, int radius, Occupancy occupancy) {
        return getInRange(type, center, radius, occupancy).map(PoiRecord::getPos).filter(pos);
    }
    public long getCountInRange(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        return getInRange(type, center, radius, occupancy).count();
    }

    /** Claims the nearest free point of interest that matches; its position, or empty. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> type, BiPredicate<Holder<PoiType>, BlockPos> where, BlockPos center, int radius) {
        return getInRange(type, center, radius, Occupancy.HAS_SPACE)
                .filter(r -> where.test(r.getPoiType(), r.getPos()))
                .min((a, b) -> Double.compare(a.getPos().distSqr(center), b.getPos().distSqr(center)))
                .map(r -> { r.acquireTicket(); return r.getPos(); });
    }
    public boolean release(BlockPos pos) {
        PoiRecord r = records.get(pos);
        if (r == null) throw new IllegalStateException("POI never registered at " + pos);
        return r.releaseTicket();
    }
}
