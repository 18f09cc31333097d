/*
 * Holds one navigation point, three anchor slots with a selected-slot index, and a trick index,
 * and turns them into a Gson JSON save and back. Each point has a creation tick and an expiry
 * tick. The getters return a point only while it is live at the tick passed in, so an expired
 * point stays stored but reads as null. read rebuilds an instance from write's output after it
 * checks the schema number, the index ranges and the slot count.
 */
package br.com.dalnoren.domain;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class DoorWaypoints {
    /**
     * Rejects a dimension not shaped as namespace:path, coordinates that are not finite or out of
     * range, a negative creation tick, and a lifetime that is empty or longer than 72000 ticks;
     * for example created 100 and expires 72100 passes, but expires 72101 throws.
     */
    public record Point(String dimension, double x, double y, double z, long created, long expires) {
        public Point {
            if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]{1,120}")
                    || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > 29_999_984 || Math.abs(z) > 29_999_984 || Math.abs(y) > 2048
                    || created < 0 || expires <= created || expires - created > 72_000)
                throw new IllegalArgumentException("door_point_invalid");
        }
        /**
         * The window is half-open, so a point is live at its creation tick and dead at its expiry
         * tick.
         */
        public boolean live(long now) { return now >= created && now < expires; }
    }

    private record Save(int schema, int selected, int trick, Point navigation, List<Point> anchors) {}
    private static final Gson JSON = new Gson();
    private int selected;
    private int trick;
    private Point navigation;
    /**
     * Always three slots: code only sets entries and never adds or removes them, so indices 0 to 2
     * stay valid and an empty slot is null.
     */
    private final List<Point> anchors = new ArrayList<>(Arrays.asList((Point) null, null, null));

    public int selected() { return selected; }
    public int trick() { return trick; }
    public Point navigation(long now) { return navigation != null && navigation.live(now) ? navigation : null; }
    public Point anchor(int slot, long now) {
        // A slot outside 0 to 2 reads as empty instead of throwing.
        Point p = slot >= 0 && slot < 3 ? anchors.get(slot) : null;
        return p != null && p.live(now) ? p : null;
    }
    public Point selected(long now) { return anchor(selected, now); }

    public void navigation(Point point) { navigation = point; }
    /**
     * Overwrites whichever slot is currently selected; null is refused with an exception.
     */
    public void mark(Point point) { anchors.set(selected, Objects.requireNonNull(point)); }
    public void next() { selected = (selected + 1) % 3; }
    public void nextTrick() { trick = (trick + 1) % 3; }
    /**
     * Empties the navigation point and all anchors but leaves the selected and trick indices
     * unchanged.
     */
    public void clear() { navigation = null; Collections.fill(anchors, null); }

    public String write() { return JSON.toJson(new Save(1, selected, trick, navigation, anchors)); }

    public static DoorWaypoints read(String raw) {
        if (raw == null || raw.length() > 4096) throw new IllegalArgumentException("door_save_bound");
        // The navigation point and individual anchors may be null in the JSON; only the fields
        // checked below are validated here.
        Save s = JSON.fromJson(raw, Save.class);
        if (s == null || s.schema() != 1 || s.selected() < 0 || s.selected() > 2
                || s.trick() < 0 || s.trick() > 2 || s.anchors() == null || s.anchors().size() != 3)
            throw new IllegalArgumentException("door_save_invalid");
        DoorWaypoints d = new DoorWaypoints();
        d.selected = s.selected(); d.trick = s.trick(); d.navigation = s.navigation();
        // Copies into the existing three-slot list instead of replacing it, so the final field
        // keeps its fixed size.
        for (int i = 0; i < 3; i++) d.anchors.set(i, s.anchors().get(i));
        return d;
    }
}
