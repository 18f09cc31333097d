/*
 * Holds one bearer's prophet configuration and archive as public mutable fields that are turned
 * into and out of JSON with Gson. Charges build up through paidSecond while generation is on and
 * below CAPACITY, and consume spends them one at a time. write and read both run validate, so a
 * state with a range, size, membership or key-format error is never written or returned and
 * instead raises IllegalArgumentException. potency and intercept are stateless helpers.
 */
package br.com.dalnoren.revamp;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProphetState {
    public static final int CAPACITY = 5;
    public static final int CHARGE_TICKS = 300;

    public int charges;
    public int progress;
    public boolean generating;
    public int selected;
    public boolean books;
    /**
     * The default lies inside the 1.1 to 1.7 range that validate requires.
     */
    public double orbit = 1.35;
    public boolean reflect;
    public int defense = 1;
    public String selectedSpell = "mirror";
    public String sealPower = "";
    public String[] formula = {"", "", "", ""};
    public int[] mode = {0, 0, 0, 0};
    /**
     * Copied into an ArrayList so the list can be changed; validate allows at most three distinct
     * indices from 0 to 3.
     */
    public List<Integer> cascade = new ArrayList<>(List.of(0, 1, 2));
    public Set<String> learned = new LinkedHashSet<>();
    public Set<String> fragments = new LinkedHashSet<>();
    public boolean reduced;
    public Set<String> studiedPowers = new LinkedHashSet<>();
    public Map<String, Integer> study = new LinkedHashMap<>();
    public List<String> omens = new ArrayList<>();

    public boolean generationDue() { return generating && charges < CAPACITY; }
    public void paidSecond() {
        if (!generationDue()) return;
        // Each call adds 20, so 15 calls make one charge; for example 280 becomes 300, resets to 0
        // and adds a charge, and any excess over 300 is kept by the subtraction.
        progress += 20;
        if (progress >= CHARGE_TICKS) { progress -= CHARGE_TICKS; charges++; }
    }
    public boolean consume() {
        if (charges <= 0) return false;
        charges--;
        return true;
    }
    public void omen(String value) {
        // Removing first moves a repeated omen to the newest end instead of storing it twice, and
        // the trim keeps only the 24 newest.
        omens.remove(value);
        omens.add(value);
        while (omens.size() > 24) omens.removeFirst();
    }
    public void validate() {
        if (charges < 0 || charges > CAPACITY || progress < 0 || progress >= CHARGE_TICKS
                || selected < 0 || selected > 3 || defense < 0 || defense > 1
                || !Double.isFinite(orbit) || orbit < 1.1 || orbit > 1.7
                || formula == null || formula.length != 4 || mode == null || mode.length != 4
                || cascade == null || cascade.size() > 3 || new HashSet<>(cascade).size() != cascade.size()
                || cascade.stream().anyMatch(i -> i == null || i < 0 || i > 3))
            throw new IllegalArgumentException("prophet configuration");
        // Empty sets pass; only ids outside the listed ones are rejected.
        if (learned == null || !Set.of("mirror", "worms", "seal").containsAll(learned)
                || fragments == null || !Set.of("time", "spirit", "star").containsAll(fragments)
                || studiedPowers == null || studiedPowers.size() > 128
                || study == null || study.size() > 131
                || omens == null || omens.size() > 24)
            throw new IllegalArgumentException("prophet archive");
        for (String id : formula) key(id);
        key(selectedSpell);
        key(sealPower);
        for (String id : studiedPowers) key(id);
        for (var e : study.entrySet()) {
            key(e.getKey());
            if (e.getValue() == null || e.getValue() < 0 || e.getValue() > 1_200)
                throw new IllegalArgumentException("prophet study");
        }
        for (int value : mode) if (value < 0 || value > 3)
            throw new IllegalArgumentException("prophet mode");
        for (String omen : omens) if (omen == null || omen.length() > 240)
            throw new IllegalArgumentException("prophet omen");
    }
    private static void key(String value) {
        // The pattern uses *, so the default empty strings in formula and sealPower are accepted.
        if (value == null || value.length() > 160 || !value.matches("[a-z0-9_./:-]*"))
            throw new IllegalArgumentException("prophet key");
    }

    public String write() {
        validate();
        return new Gson().toJson(this);
    }

    public static ProphetState read(String raw) {
        if (raw == null || raw.length() > 48_000) throw new IllegalArgumentException("prophet bounds");
        // Gson builds the object with the no-argument constructor, so fields missing from the JSON
        // keep their initial values; empty input gives a default state.
        ProphetState state = raw.isEmpty() ? new ProphetState() : new Gson().fromJson(raw, ProphetState.class);
        // fromJson can return null, for example for the JSON literal null.
        if (state == null) throw new IllegalArgumentException("prophet state");
        state.validate();
        return state;
    }

    /**
     * The result runs from 0.7 to 0.8; sequence 9 gives 0.7 + 9 × 0.001 = 0.709, and values above
     * 100 are capped.
     */
    public static double potency(int sequence) { return 0.7 + Math.clamp(sequence, 0, 100) * 0.001; }

    // True when the segment from s to e crosses the plane through the origin with normal n
    // (from its positive side) at a point within radius of the origin.
    public static boolean intercept(double sx, double sy, double sz, double ex, double ey, double ez,
                                    double nx, double ny, double nz, double radius) {
        // a and b are the signed distances of the start and end from the plane, scaled by the
        // length of n.
        double a = sx * nx + sy * ny + sz * nz;
        double b = ex * nx + ey * ny + ez * nz;
        // The start must be strictly in front of the plane and the end on or behind it. A tiny a -
        // b means both points lie almost on the plane, so the division below is skipped.
        if (a <= 0 || b > 0 || a - b < 0.00001) return false;
        // t does not depend on the length of n, so n need not be a unit vector. For example,
        // s=(0,2,0), e=(0,-2,0) and n=(0,1,0) give t=0.5 and the crossing point (0,0,0).
        double t = a / (a - b);
        double x = sx + (ex - sx) * t;
        double y = sy + (ey - sy) * t;
        double z = sz + (ez - sz) * t;
        return x * x + y * y + z * z <= radius * radius;
    }
}
