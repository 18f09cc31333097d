/*
 * Tracks a three-charge pool that refills one charge every RECHARGE ticks, as immutable values
 * computed from a clock the caller supplies. next is the tick when the next charge returns, and
 * the constructor enforces that it is zero exactly when the pool is full.
 */
package br.com.dalnoren.domain;

public record ArtifactCharges(int charges, long next) {
    public static final int CAPACITY = 3;
    public static final int RECHARGE = 600;

    public ArtifactCharges {
        if (charges < 0 || charges > CAPACITY || next < 0
                || charges == CAPACITY && next != 0 || charges != CAPACITY && next == 0) {
            throw new IllegalArgumentException("Invalid artifact charge state");
        }
    }

    public static ArtifactCharges full() {
        return new ArtifactCharges(CAPACITY, 0);
    }

    public ArtifactCharges at(long now) {
        if (now < 0) throw new IllegalArgumentException("Negative clock");
        if (charges == CAPACITY || now < next) return this;
        // Example: charges 0, next 1000 and now 1700 give recovered = 1 + 700/600 = 2, so the
        // result has two charges and next 2200.
        long recovered = 1 + (now - next) / RECHARGE;
        int count = (int) Math.min(CAPACITY, charges + recovered);
        return count == CAPACITY ? full()
                : new ArtifactCharges(count, add(next, (int) recovered * RECHARGE));
    }

    public ArtifactCharges spend(long now) {
        if (now > Long.MAX_VALUE - RECHARGE) throw new IllegalArgumentException("Clock exhausted");
        ArtifactCharges current = at(now);
        if (current.charges == 0) throw new IllegalStateException("Artifact depleted");
        return new ArtifactCharges(current.charges - 1,
                current.charges == CAPACITY ? add(now, RECHARGE) : current.next);
    }

    public long waitTicks(long now) {
        ArtifactCharges current = at(now);
        return current.charges > 0 ? 0 : Math.max(0, current.next - now);
    }

    private static long add(long a, int b) {
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }
}
