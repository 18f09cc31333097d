// Stand-in for Minecraft's Structure: only what this mod calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/** A kind of structure: where it may start in a chunk, and which pieces it is made of there. */
public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    public StructureSettings settings() { return settings; }
    public abstract StructureType<?> type();
    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** The start this structure makes for the context's chunk, or INVALID_START. */
    public StructureStart generate(GenerationContext context) {
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        stub.get().generator().accept(builder);
        return new StructureStart(this, context.chunkPos(), builder.build());
    }

    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return MapCodec.unit(() -> factory.apply(StructureSettings.DEFAULT));
    }

    /** How a structure is placed (kept as plain values). */
    public record StructureSettings(boolean adaptToTerrain) {
        public static final StructureSettings DEFAULT = new StructureSettings(false);
    }

    /** Where a start would be and how its pieces are added. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {}

    /** What a structure looks at when choosing a start in a chunk. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeResolver biomeResolver,
                                    RandomState randomState, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor,
                                    RandomSource random) {}
}
