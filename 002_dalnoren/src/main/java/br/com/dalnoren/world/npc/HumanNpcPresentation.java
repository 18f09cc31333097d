/*
 * Keeps a human NPC's current gesture as one packed long on the entity: begin writes phase, style,
 * duration and the low 24 bits of the game time on the server, and the decoders read it back.
 * tick, run per server tick, holds the trade gesture while a villager trades, turns a finished
 * release into an 18-tick recovery, and drops gestures that have run out. The value 0 means idle,
 * so clearing and idling share one representation.
 */
package br.com.dalnoren.world.npc;

import java.util.UUID;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * Packs an NPC's gesture phase, style, duration and 24-bit start tick into a single long.
 *
 * Variant and slim model are derived from the entity UUID, so they need no stored state.
 */
public final class HumanNpcPresentation {
    public static final int IDLE = 0;
    public static final int TALK = 1;
    public static final int TRADE = 2;
    public static final int WINDUP = 3;
    public static final int RELEASE = 4;
    public static final int RECOVERY = 5;

    public static final int AIM = 0;
    public static final int WARD = 1;
    public static final int STRIKE = 2;
    public static final int INVOKE = 3;

    private static final long CLOCK_MASK = 0xFFFFFFL;

    /**
     * Bit layout: phase in bits 0-2, style 3-4, duration 5-14 (0 to 1023 ticks), start tick 15-38.
     * IDLE returns 0 before validation, so any style or duration is accepted with it.
     */
    public static long encode(int phase, int style, int duration, long gameTime) {
        if (phase == IDLE) return 0L;
        if (phase < IDLE || phase > RECOVERY || style < AIM || style > INVOKE || duration < 0 || duration > 0x3FF) {
            throw new IllegalArgumentException();
        }
        return phase | ((long) style << 3) | ((long) duration << 5) | ((gameTime & CLOCK_MASK) << 15);
    }

    public static int phase(long packed) { return (int) (packed & 0x7L); }
    public static int style(long packed) { return (int) ((packed >> 3) & 0x3L); }
    public static int duration(long packed) { return (int) ((packed >> 5) & 0x3FFL); }
    public static int started(long packed) { return (int) ((packed >> 15) & CLOCK_MASK); }

    public static float elapsed(long packed, long gameTime, float partialTick) {
        // Recovers elapsed ticks across the 24-bit wrap by folding the difference into
        // -2^23..2^23-1. Example: a start of 16777230 is stored as 14; at gameTime 16777240,
        // (16777226 + 8388608) & 0xFFFFFF = 8388618, minus 8388608 gives 10.
        int raw = (int) (((gameTime - started(packed) + (1L << 23)) & CLOCK_MASK) - (1L << 23));
        // A start later than gameTime reads as not yet begun.
        if (raw < 0) return 0f;
        return raw + Math.clamp(Float.isFinite(partialTick) ? partialTick : 0f, 0f, 1f);
    }

    public static void begin(Mob npc, int phase, int duration, int style) {
        if (!npc.level().isClientSide() && npc instanceof Actor visual) {
            visual.humanGesture(encode(phase, style, duration, npc.level().getGameTime()));
        }
    }

    public static void clear(Mob npc) {
        if (npc instanceof Actor visual) visual.humanGesture(0L);
    }

    /**
     * Skipped while trading so it cannot replace the trade gesture that tick holds.
     */
    public static void talk(Mob npc) {
        if (npc instanceof Villager v && !v.isTrading()) begin(npc, TALK, 60, AIM);
    }

    public static void tick(Mob npc) {
        if (npc.level().isClientSide() || !(npc instanceof Actor visual)) return;
        long value = visual.humanGesture();
        int phase = phase(value);
        if (!npc.isAlive()) {
            // Dead NPCs drop any running gesture.
            if (value != 0L) visual.humanGesture(0L);
            return;
        }
        // The trade gesture is held for as long as the villager is trading.
        if (npc instanceof Villager v && v.isTrading()) {
            if (phase != TRADE) begin(npc, TRADE, 0, AIM);
            return;
        }
        if (phase == TRADE) {
            visual.humanGesture(0L);
            return;
        }
        int duration = duration(value);
        float elapsed = elapsed(value, npc.level().getGameTime(), 0f);
        // The recovery start is backdated by the overshoot so recovery keeps time from when the
        // release ended: with duration 10 at elapsed 13, recovery begins 3 ticks in.
        if (phase == RELEASE && elapsed >= duration) {
            if (elapsed >= duration + 18) visual.humanGesture(0L);
            else visual.humanGesture(encode(RECOVERY, style(value), 18, npc.level().getGameTime() - (long) (elapsed - duration)));
            return;
        }
        // Windup gets 20 ticks of grace past its duration before it is dropped.
        if ((phase == TALK || phase == RECOVERY) && elapsed >= duration) visual.humanGesture(0L);
        else if (phase == WINDUP && elapsed > duration + 20) visual.humanGesture(0L);
    }

    /**
     * floorMod keeps the result in 0 to 7 even when the hash code is negative.
     */
    public static int variant(UUID uuid) {
        // One of eight skin variants, fixed per UUID.
        return Math.floorMod(uuid.hashCode(), 8);
    }

    public static boolean slim(UUID uuid) {
        return (uuid.getLeastSignificantBits() & 1L) != 0L;
    }

    /**
     * Implemented by entities that store the packed gesture; 0 means no gesture.
     */
    public interface Actor {
        long humanGesture();
        void humanGesture(long packed);
    }

    private HumanNpcPresentation() {}
}
