/*
 * Checks resource source blocks on a live server and counts every assertion. For each source it
 * places the real block on dirt, matures it naturally, round-trips its NBT, and installs a copy
 * reloaded one step short of maturity. It also confirms a tick with no player nearby does not
 * advance it and that bad saved values clamp. A fake observer is then added to confirm that a
 * single tick with a player nearby completes renewal and that the result survives NBT. Saved block
 * states are restored in finally.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.ResourceEntity;
import br.com.dalnoren.world.WorldContent;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class WorldResourceSmoke {
    /**
     * Reset at each run's start and incremented by require; run returns the total.
     */
    private static int checks;
    /**
     * Carries each installed source from the placement loop into the observer phase, with the UUID
     * it must keep.
     */
    private record Fixture(WorldContent.Source source, BlockPos pos, ResourceEntity entity, UUID identity) {}

    private static void require(boolean condition, String message) {
        checks++;
        if (!condition) throw new IllegalStateException("Resource smoke: " + message);
    }

    private WorldResourceSmoke() {}

    public static int run(MinecraftServer server) {
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Resource smoke requires isolated lotm.smoke server");
        checks = 0;
        ServerLevel level = server.overworld();
        LinkedHashMap<BlockPos, BlockState> restored = new LinkedHashMap<>();
        ArrayList<Fixture> fixtures = new ArrayList<>();
        FakePlayer observer = null;
        Set<UUID> identities = new HashSet<>();
        try {
            int index = 0;
            for (WorldContent.Source source : WorldContent.Source.values()) {
                // One position per source, four blocks apart along x from 384 at height 280; for
                // example, the third source goes at x 392.
                BlockPos pos = new BlockPos(384 + index++ * 4, 280, 384);
                level.getChunk(pos);
                // A position that already holds a block entity aborts the run, and original states
                // are recorded first so the finally block can put them back.
                require(level.getBlockEntity(pos) == null, "fixture never overwrites an existing block entity");
                restored.put(pos, level.getBlockState(pos));
                require(level.getBlockEntity(pos.below()) == null, "fixture soil never overwrites an existing block entity");
                restored.put(pos.below(), level.getBlockState(pos.below()));
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(pos.below(), Blocks.DIRT.defaultBlockState(), 3);

                ResourceBlock block = WorldContent.SOURCES.get(source).get();
                require(BuiltInRegistries.BLOCK.getKey(block).toString().equals("lotm:" + source.blockId),
                    "registered block " + source.blockId);
                require(block.asItem() != net.minecraft.world.item.Items.AIR,
                    "registered source BlockItem " + source.blockId);
                require(!block.defaultBlockState().getValue(ResourceBlock.MATURE), "new placed source starts immature");
                require(level.setBlock(pos, block.defaultBlockState(), 3),
                    "place real source block");
                require(level.getBlockEntity(pos) instanceof ResourceEntity, "registered ResourceEntity created");
                ResourceEntity node = (ResourceEntity) level.getBlockEntity(pos);
                require(node.getType() == WorldContent.RESOURCE_ENTITY.get(), "registered resource block entity type");
                require(node.age() == 0 && node.cycle() == 0L, "new source starts at zero active age/cycle");
                // Set.add returns false on a repeated UUID, so two placed blocks sharing an id
                // fail here.
                require(identities.add(node.sourceId()), "distinct source UUID per placed block");
                require(block.getTicker(level, block.defaultBlockState(), WorldContent.RESOURCE_ENTITY.get()) != null,
                    "server resource ticker registered");
                // Natural initialization sets age to the renewal value and switches the block
                // state to mature while keeping the same entity instance.
                node.initializeNatural();
                require(node.age() == source.renewal, "natural initialization is mature");
                require(level.getBlockState(pos).getValue(ResourceBlock.MATURE), "natural maturity reaches actual blockstate");
                require(level.getBlockEntity(pos) == node, "appearance update retains source entity identity");

                CompoundTag tag = node.saveWithFullMetadata(level.registryAccess());
                ResourceEntity roundtrip = (ResourceEntity) net.minecraft.world.level.block.entity.BlockEntity.loadStatic(
                    pos, node.getBlockState(), tag, level.registryAccess());
                require(roundtrip != null && roundtrip.sourceId().equals(node.sourceId()),
                    "source UUID survives real NBT load");
                require(roundtrip.cycle() == node.cycle() && roundtrip.age() == node.age(),
                    "natural age/cycle survive real NBT load");
                // Copy of the saved tag with cycle 7 and age one below renewal, used to test exact
                // restoration of partial progress.
                CompoundTag near = tag.copy();
                near.putLong("cycle", 7L);
                near.putInt("age", source.renewal - 1);
                ResourceEntity recovering = (ResourceEntity) net.minecraft.world.level.block.entity.BlockEntity.loadStatic(
                    pos, block.defaultBlockState(), near, level.registryAccess());
                require(recovering != null && recovering.sourceId().equals(node.sourceId())
                    && recovering.cycle() == 7L && recovering.age() == source.renewal - 1,
                    "nonzero cycle and partial age restored exactly");
                // The block is reset to its immature default before the reloaded entity replaces
                // whatever entity setBlock created.
                level.setBlock(pos, block.defaultBlockState(), 3);
                recovering.setLevel(level);
                level.setBlockEntity(recovering);
                require(level.getBlockEntity(pos) == recovering, "reloaded source installed in actual level");
                // With no player within 128 blocks, the tick that follows must not advance age or
                // flip maturity.
                require(level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 128, false) == null,
                    "isolated fixture has no nearby active player");
                ResourceEntity.tick(level, pos, level.getBlockState(pos), recovering);
                require(recovering.age() == source.renewal - 1 && !level.getBlockState(pos).getValue(ResourceBlock.MATURE),
                    "no renewal catch-up without nearby player");
                fixtures.add(new Fixture(source, pos, recovering, node.sourceId()));

                // Negative saved values must load as zero, and an age of Integer.MAX_VALUE must
                // load as the renewal cap.
                CompoundTag invalid = tag.copy();
                invalid.putLong("cycle", -5L);
                invalid.putInt("age", -20);
                ResourceEntity clamped = (ResourceEntity) net.minecraft.world.level.block.entity.BlockEntity.loadStatic(
                    pos, block.defaultBlockState(), invalid, level.registryAccess());
                require(clamped != null && clamped.cycle() == 0L && clamped.age() == 0,
                    "negative persisted cycle/age cannot accelerate source");
                invalid.putInt("age", Integer.MAX_VALUE);
                clamped = (ResourceEntity) net.minecraft.world.level.block.entity.BlockEntity.loadStatic(
                    pos, block.defaultBlockState(), invalid, level.registryAccess());
                require(clamped != null && clamped.age() == source.renewal,
                    "excess persisted age clamps to renewal cap");
            }

            // The observer stands at the first fixture's position; each fixture then checks that
            // this observer is its nearest player.
            observer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmSourceProbe"));
            observer.snapTo(384.5, 280.0, 384.5, 0f, 0f);
            level.addNewPlayer(observer);
            require(level.players().contains(observer), "controlled observer registered in level player list");
            // Added to the level's player list but not to the server's connected players.
            require(server.getPlayerList().getPlayer(observer.getUUID()) == null,
                "observer is not a connected network player; no harvesting claimed");
            for (Fixture fixture : fixtures) {
                BlockPos pos = fixture.pos();
                ResourceEntity node = fixture.entity();
                WorldContent.Source source = fixture.source();
                require(level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 128, false)
                    == observer, "renewal has real level-player proximity evidence");
                // The first tick takes age from renewal minus one to renewal and sets MATURE. The
                // second tick must leave both age and cycle unchanged.
                ResourceEntity.tick(level, pos, level.getBlockState(pos), node);
                require(node.age() == source.renewal, "one active tick completes final renewal step");
                require(level.getBlockState(pos).getValue(ResourceBlock.MATURE),
                    "renewal updates actual mature blockstate");
                require(node.cycle() == 7L && node.sourceId().equals(fixture.identity()),
                    "renewal neither consumes cycle nor changes source UUID");
                ResourceEntity.tick(level, pos, level.getBlockState(pos), node);
                require(node.age() == source.renewal && node.cycle() == 7L,
                    "extra tick cannot overflow maturity or claim a harvest");
                CompoundTag finalTag = node.saveWithFullMetadata(level.registryAccess());
                ResourceEntity finalNode = (ResourceEntity) net.minecraft.world.level.block.entity.BlockEntity.loadStatic(
                    pos, node.getBlockState(), finalTag, level.registryAccess());
                require(finalNode != null && finalNode.sourceId().equals(fixture.identity())
                    && finalNode.cycle() == 7L && finalNode.age() == source.renewal,
                    "post-renewal UUID/cycle/age survive NBT roundtrip");
            }
            return checks;
        } finally {
            // Restoring every recorded state also replaces the placed source blocks and their
            // dirt, whether the run passed or threw.
            if (observer != null) level.removePlayerImmediately(observer, Entity.RemovalReason.DISCARDED);
            for (Map.Entry<BlockPos, BlockState> entry : restored.entrySet()) {
                level.setBlock(entry.getKey(), entry.getValue(), 3);
            }
        }
    }
}
