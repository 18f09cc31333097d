/*
 * Adds extra monster spawning to each chunk after the normal pass for its mob category. A static
 * injection runs at the tail of spawnCategoryForChunk and, for monsters only, hands
 * CrimsonMoon.extraNaturalPasses a runnable. That runnable repeats the pass with the same level,
 * chunk, predicate and callback. CrimsonMoon decides whether, and how often, the runnable is run.
 */
package br.com.dalnoren.world.mixin;

import br.com.dalnoren.world.CrimsonMoon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After the vanilla monster pass for a chunk, lets the Crimson Moon run extra natural spawn passes.
 */
@Mixin(NaturalSpawner.class)
abstract class CrimsonSpawningMixin {
    @Inject(method = "spawnCategoryForChunk", at = @At("TAIL"))
    private static void lotm$crimsonPass(MobCategory category, ServerLevel level, LevelChunk chunk,
                                         NaturalSpawner.SpawnPredicate predicate,
                                         NaturalSpawner.AfterSpawnCallback callback, CallbackInfo ci) {
        // Other categories return untouched, so only the monster pass gains repeats.
        if (category == MobCategory.MONSTER)
            CrimsonMoon.extraNaturalPasses(level, () -> NaturalSpawner.spawnCategoryForChunk(
                    category, level, chunk, predicate, callback));
    }
}
