/*
 * Holds one character's persistent undying record as public fields that encoded writes with Gson
 * and decoded rebuilds, rejecting any JSON whose values fall outside the ranges the mutators keep.
 * observe turns a rising lived counter into elapsed time, ages the character, runs down cooldowns
 * and slowly restores memories while any category is below 100. reborn starts a new cycle by
 * zeroing memories and adding a mark, after which recognizePlace and recognizeRelation let
 * remembered places and relations speed recovery. fatalCost and canSurvive judge a hit against the
 * current integrity.
 */
package br.com.dalnoren.revamp;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class UndyingState {
    /**
     * The compact constructor rejects blank or over-long ids, dimension keys not of the lowercase
     * namespace:path form, over-long sources, and coordinates beyond 30,000,000 in magnitude;
     * summing x + y + z catches NaN or infinity in any one axis, because either carries through
     * the sum.
     */
    public record Place(String id, String dimension, double x, double y, double z, String source) {
        public Place {
            if (id == null || id.isBlank() || id.length() > 120 || dimension == null
                    || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || dimension.length() > 160
                    || source == null || source.length() > 160 || !Double.isFinite(x + y + z)
                    || Math.abs(x) > 30_000_000 || Math.abs(y) > 30_000_000 || Math.abs(z) > 30_000_000)
                throw new IllegalArgumentException("undying_place");
        }
    }

    /**
     * decoded accepts only schema 1.
     */
    public int schema = 1;
    /**
     * reborn raises marks and cycles together, and decoded requires cycles never to exceed marks;
     * marks also lowers stability and selects the memory recovery interval.
     */
    public int marks;
    public int cycles;
    public int funeralTicks;
    public int retrySeconds;
    public int memorySeconds;
    public int ritualCooldown;
    /**
     * epoch names the clock that lastLived was read from; observe rebases on a new epoch instead
     * of counting across it.
     */
    public long epoch;
    public long lastLived;
    public long ageSeconds;
    public long totalSeconds;
    public double integrity = 100;
    public double stability = 100;
    public boolean fallen;
    public String phase = "living";
    public Place anchor, funeral;
    /**
     * Five category scores, each kept within 0..100; access opens a category at 60, index 2 is
     * raised by place recognition and index 3 by relation recognition.
     */
    public int[] memories = {100, 100, 100, 100, 100};
    /**
     * Insertion-ordered and capped at 24 entries by remember; decoded requires each key to equal
     * its Place id.
     */
    public LinkedHashMap<String, Place> places = new LinkedHashMap<>();
    public LinkedHashSet<String> relations = new LinkedHashSet<>();
    public LinkedHashSet<String> recognizedPlaces = new LinkedHashSet<>();
    public LinkedHashSet<String> recognizedRelations = new LinkedHashSet<>();
    public ArrayList<String> history = new ArrayList<>();

    public boolean forgotten() {
        for (int item : memories)
            if (item < 100)
                return true;
        return false;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a category outside 0..4.
     */
    public boolean access(int category) {
        return memories[category] >= 60;
    }

    /**
     * Returns the time to credit: with epoch unchanged, lastLived 100 and lived 130, delta is 30;
     * a lived below lastLived gives 0 and keeps the higher baseline, so the counter going
     * backwards never subtracts.
     */
    public long observe(long now, long lived) {
        if (lived < 0 || now < 0)
            throw new IllegalArgumentException("undying_lived");
        if (epoch != now) {
            epoch = now;
            lastLived = lived;
            return 0;
        }
        long delta = Math.min(1_000_000_000, Math.max(0, lived - lastLived));
        // The baseline advances even while fallen, so time spent fallen is not credited later.
        lastLived = Math.max(lastLived, lived);
        if (fallen)
            return 0;
        ageSeconds = Math.min(1_000_000_000, ageSeconds + delta);
        totalSeconds = Math.min(1_000_000_000, totalSeconds + delta);
        retrySeconds = (int) Math.max(0, retrySeconds - delta);
        ritualCooldown = (int) Math.max(0, ritualCooldown - delta);
        if (forgotten()) {
            memorySeconds = (int) Math.min(1_000_000, memorySeconds + delta);
            // Whole intervals are consumed and the remainder carried: with an interval T and 2.5T
            // accumulated, memories recover 5 twice and 0.5T stays; the 1,000,000 cap bounds how
            // many passes one call can make.
            while (memorySeconds >= UndyingConfig.memorySeconds(marks)) {
                memorySeconds -= UndyingConfig.memorySeconds(marks);
                recover(5);
            }
        }
        return delta;
    }

    public void remember(Place place) {
        // An existing id is replaced in place; a new id is added only while fewer than 24 places
        // are stored.
        if (places.containsKey(place.id()) || places.size() < 24)
            places.put(place.id(), place);
    }

    public boolean recognizePlace(String id) {
        // add returns false for a repeat, so each place counts once per cycle until reborn clears
        // the set: memories[2] at 50 becomes 75, then recover lifts every category by 5, leaving
        // it at 80.
        if (places.containsKey(id) && forgotten() && recognizedPlaces.add(id)) {
            memories[2] = Math.min(100, memories[2] + 25);
            recover(5);
            return true;
        }
        return false;
    }

    public boolean recognizeRelation(String id) {
        if (relations.contains(id) && forgotten() && recognizedRelations.add(id)) {
            memories[3] = Math.min(100, memories[3] + 25);
            recover(5);
            return true;
        }
        return false;
    }

    /**
     * Adds the points to every category, capping each at 100.
     */
    public void recover(int points) {
        for (int i = 0; i < 5; i++)
            memories[i] = Math.min(100, memories[i] + points);
    }

    /**
     * Stability falls by 3 per mark with a floor of 10: marks 5 gives 85, marks 30 or more gives
     * 10.
     */
    public void reborn() {
        cycles++;
        marks++;
        ageSeconds = 0;
        funeralTicks = 0;
        phase = "living";
        integrity = 100;
        stability = Math.max(10, 100 - marks * 3);
        Arrays.fill(memories, 0);
        memorySeconds = 0;
        recognizedPlaces.clear();
        recognizedRelations.clear();
        // Keeps at most 64 entries by dropping the oldest.
        history.add("cycle:" + cycles + ":lived:" + totalSeconds);
        if (history.size() > 64)
            history.removeFirst();
    }

    /**
     * Clamps 0.9 * damage + 12 to 22..100: damage 10 gives 22, damage 50 gives 57, damage 100
     * gives 100.
     */
    public double fatalCost(float damage) {
        return Math.max(22, Math.min(100, damage * 0.9 + 12));
    }

    /**
     * Only a living, non-fallen character with integrity at least the fatal cost and spirit at
     * least 60 survives a finite hit in 0..1000.
     */
    public boolean canSurvive(float damage, double spirit) {
        return !fallen && phase.equals("living") && Float.isFinite(damage) && damage > 0 && damage < 1000
                && integrity >= fatalCost(damage) && spirit >= 60;
    }

    public String encoded() {
        return new Gson().toJson(this);
    }

    /**
     * Input is capped at 131072 characters and must parse to a JSON object that carries schema,
     * memories and places before Gson binds it.
     */
    public static UndyingState decoded(String text) {
        if (text == null || text.length() > 131072)
            throw new IllegalArgumentException("undying_state");
        var object = JsonParser.parseString(text).getAsJsonObject();
        if (!object.has("schema") || !object.has("memories") || !object.has("places"))
            throw new IllegalArgumentException("undying_state");
        UndyingState state = new Gson().fromJson(object, UndyingState.class);
        // Each bound mirrors a limit the mutators keep, so a decoded state can be passed straight
        // to observe, reborn and the recognition methods.
        if (state == null || state.schema != 1 || state.epoch < 0 || state.lastLived < 0 || state.ageSeconds < 0
                || state.ageSeconds > 1_000_000_000 || state.totalSeconds < 0
                || state.totalSeconds > 1_000_000_000
                || !Double.isFinite(state.integrity + state.stability) || state.integrity < 0
                || state.integrity > 100 || state.stability < 0 || state.stability > 100 || state.marks < 0
                || state.cycles < 0 || state.cycles > state.marks || state.funeralTicks < 0
                || state.funeralTicks > 200
                || state.retrySeconds < 0 || state.retrySeconds > 86400 || state.ritualCooldown < 0
                || state.ritualCooldown > 86400
                || state.memorySeconds < 0 || state.memorySeconds > 1_000_000 || state.phase == null
                || !Set.of("living", "funeral").contains(state.phase) || state.memories == null
                || state.memories.length != 5 || Arrays.stream(state.memories).anyMatch(m -> m < 0 || m > 100)
                || state.places == null || state.places.size() > 24 || state.relations == null
                || state.relations.size() > 64 || state.recognizedPlaces == null
                || state.recognizedPlaces.size() > 24 || state.recognizedRelations == null
                || state.recognizedRelations.size() > 64 || state.history == null || state.history.size() > 64)
            throw new IllegalArgumentException("undying_state");
        for (var entry : state.places.entrySet())
            if (entry.getValue() == null || !entry.getKey().equals(entry.getValue().id()))
                throw new IllegalArgumentException("undying_place_identity");
        // Recognized ids must be a subset of stored places and relations, as recognizePlace and
        // recognizeRelation only add ids they already hold.
        if (!state.places.keySet().containsAll(state.recognizedPlaces)
                || !state.relations.containsAll(state.recognizedRelations))
            throw new IllegalArgumentException("undying_recognition");
        // Every string fact must be non-null, non-blank and at most 160 characters.
        for (var values : List.of(state.relations, state.recognizedPlaces, state.recognizedRelations, state.history))
            for (var value : values)
                if (value == null || value.isBlank() || value.length() > 160)
                    throw new IllegalArgumentException("undying_fact");
        return state;
    }
}
