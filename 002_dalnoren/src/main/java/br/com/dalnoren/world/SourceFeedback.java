package br.com.dalnoren.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Particles and sound at a renewable source: harvest finished, and source ready again. */
public final class SourceFeedback {
    /**
     * Ticks between two ready cues of one source.
     */
    private static final long READY_INTERVAL = 40L;

    /** Played once, right after a harvest claim succeeds. */
    public static void complete(ServerLevel level, BlockPos pos) {
        level.sendParticles(ParticleTypes.POOF, pos.getX() + .5D, pos.getY() + .6D, pos.getZ() + .5D, 8, .25D, .2D, .25D, .02D);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, .6f, 1.2f);
    }

    /**
     * Sources call this on every tick while mature, so it shows only every READY_INTERVAL ticks.
     * The position offsets the phase, so neighbouring sources do not pulse together.
     */
    public static void ready(ServerLevel level, BlockPos pos, String kind) {
        if (Math.floorMod(level.getGameTime() + pos.hashCode(), READY_INTERVAL) != 0L) return;
        // Plants sparkle green, minerals spark and anomalies shimmer.
        SimpleParticleType particle = switch (kind) {
            case "plant" -> ParticleTypes.HAPPY_VILLAGER;
            case "mineral" -> ParticleTypes.ELECTRIC_SPARK;
            default -> ParticleTypes.END_ROD;
        };
        level.sendParticles(particle, pos.getX() + .5D, pos.getY() + .8D, pos.getZ() + .5D, 3, .3D, .25D, .3D, .0D);
    }

    private SourceFeedback() {}
}
