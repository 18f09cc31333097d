/*
 * Persists, in the overworld's saved data under the "lotm:crimson_moon" id, the last night index
 * that was rolled, that roll's result and an override mode (-1 none, 0 forced off, 1 forced on).
 * evaluate re-rolls the first time it sees a new night index, which also clears the override. It
 * returns the override when one is set, and otherwise the roll, provided the chance is positive.
 * override calls evaluate first, so the current night is already recorded and the stored mode
 * survives the next evaluate.
 */
package br.com.dalnoren.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Rolled night and override are stored together. */
public final class CrimsonMoonState extends SavedData {
    public static final Codec<CrimsonMoonState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("night").forGetter(s -> s.night),
            Codec.BOOL.fieldOf("rolled").forGetter(s -> s.rolled),
            Codec.intRange(-1, 1).fieldOf("override").forGetter(s -> s.override))
            .apply(i, CrimsonMoonState::new));
    public static final SavedDataType<CrimsonMoonState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("lotm", "crimson_moon"), CrimsonMoonState::new, CODEC);
    private long night;
    private boolean rolled;
    private int override;

    /**
     * Long.MIN_VALUE never equals a real night index, so the first nighttime evaluate always
     * rolls.
     */
    public CrimsonMoonState() { this(Long.MIN_VALUE, false, -1); }
    private CrimsonMoonState(long night, boolean rolled, int override) {
        this.night = night;
        this.rolled = rolled;
        this.override = override;
    }

    /**
     * Storage is always taken from the overworld, so every dimension reads and writes one shared
     * state.
     */
    public static CrimsonMoonState get(ServerLevel level) { return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE); }

    public boolean evaluate(long seed, long clock, int chance) {
        if (!CrimsonMoonPolicy.nightTime(clock)) return false;
        long current = CrimsonMoonPolicy.night(clock);
        if (current != night) {
            night = current;
            rolled = CrimsonMoonPolicy.roll(seed, current, chance);
            override = -1;
            setDirty();
        }
        // Example: override 0 gives false even if rolled is true; with override -1, chance 0 gives
        // false regardless of the stored roll.
        return override >= 0 ? override == 1 : chance > 0 && rolled;
    }

    public void override(long seed, long clock, int chance, int mode) {
        if (mode < -1 || mode > 1 || !CrimsonMoonPolicy.nightTime(clock))
            throw new IllegalArgumentException("Night and valid override required");
        // Without this call, a first visit on a new night would roll inside a later evaluate and
        // reset the override just written.
        evaluate(seed, clock, chance);
        override = mode;
        setDirty();
    }

    public long rolledNight() { return night; }
}
