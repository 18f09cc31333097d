/*
 * Checks where a door passage may open through a wall: across ten block kinds, on a one-block
 * wall, against bedrock, on a claimed position and with no room behind the wall within range. It
 * then casts from the hotbar to check cost and closing, casts with a missed aim, and plans
 * placement on all six faces of a single block. Blocks are set and cleared between cases so each
 * one starts from a known layout, and the fixture is reset to sequence 9 at the end.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

final class SurfacePortalSmoke {
    static void run(SeaFixture f) {
        SeaFixture.Probe p = f.p;
        BlockPos wall = f.base.south(3);
        f.ready(9, "");
        PlayerService.save(p, CharacterState.adminSequence("door", 9));
        for (Block block : List.of(Blocks.GLASS, Blocks.DEEPSLATE, Blocks.POLISHED_ANDESITE, Blocks.OBSIDIAN,
                Blocks.GOLD_BLOCK, Blocks.DIAMOND_ORE, Blocks.BOOKSHELF, Blocks.QUARTZ_BLOCK,
                Blocks.STONE_BRICK_STAIRS, Blocks.OAK_SLAB)) {
            for (int y = 0; y < 2; y++) {
                // Flag 2 updates clients without neighbour updates; the wall block and the block
                // above it form the two-high wall that each case aims at.
                f.l.setBlock(wall.above(y), block.defaultBlockState(), 2);
            }
            f.ck(SurfacePortals.plan(p, wall.above(), Direction.NORTH) != null,
                    "valid passage through " + block + " when aiming at upper half");
        }
        f.l.setBlock(wall, Blocks.STONE.defaultBlockState(), 2);
        f.l.setBlock(wall.above(), Blocks.AIR.defaultBlockState(), 2);
        f.ck(SurfacePortals.plan(p, wall, Direction.NORTH) != null,
                "one-block wall does not require a second solid block");
        f.l.setBlock(wall.above(), Blocks.STONE.defaultBlockState(), 2);
        f.bind("revamp_door_passagem");
        f.aim(Vec3.atCenterOf(wall.above()));
        double before = f.sp();
        f.cast();
        f.ck(SurfacePortals.active(p), "numbered hotbar action opens immediately without right click");
        // A sequence 9 passage is expected to cost exactly 10 spirituality, debited once on the
        // opening cast.
        f.near(f.sp(), before - 10.0, "hotbar placement charges exactly once");
        f.cast();
        f.ck(!SurfacePortals.active(p), "same numbered skill closes during cooldown");
        // The character is saved and the skill bound again so the next cast starts without the
        // state left by the previous one.
        PlayerService.save(p, CharacterState.adminSequence("door", 9));
        f.bind("revamp_door_passagem");
        f.aim(f.at.add(0.0, 20.0, 0.0));
        before = f.sp();
        f.cast();
        f.ck(!SurfacePortals.active(p), "missed aim does not arm a later right click");
        f.near(f.sp(), before, "missed aim costs nothing");
        for (int y = 0; y < 2; y++) {
            f.l.setBlock(wall.above(y), Blocks.BEDROCK.defaultBlockState(), 2);
        }
        f.ck(SurfacePortals.plan(p, wall, Direction.NORTH) == null, "indestructible boundary denied");
        for (int y = 0; y < 2; y++) {
            f.l.setBlock(wall.above(y), Blocks.STONE.defaultBlockState(), 2);
        }
        WorldService.setUsePermission((who, pos) -> !pos.equals(wall));
        try {
            f.ck(SurfacePortals.plan(p, wall, Direction.NORTH) == null, "claimed surface denied");
        } finally {
            WorldService.setUsePermission((who, pos) -> true);
        }
        // Stone fills depths 1 to 8 south of the wall, three blocks high, so no open space lies
        // behind it within range. The clearing loop that follows starts at depth 0 so that it also
        // removes the wall itself.
        for (int depth = 1; depth <= 8; depth++) {
            for (int y = 0; y < 3; y++) {
                f.l.setBlock(wall.south(depth).above(y), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        f.ck(SurfacePortals.plan(p, wall, Direction.NORTH) == null, "no room beyond sequence range denied");
        for (int depth = 0; depth <= 8; depth++) {
            for (int y = 0; y < 3; y++) {
                f.l.setBlock(wall.south(depth).above(y), Blocks.AIR.defaultBlockState(), 2);
            }
        }
        BlockPos tile = f.base.above(2);
        for (Direction face : Direction.values()) {
            // Side faces pair the tile with glass above it, while up and down faces pair it with
            // glass to the south. The aim point lies 0.501 outside the face, just past its
            // surface, and 0.5 toward the glass, on the seam; for NORTH this is the tile centre
            // plus (0, 0.5, -0.501).
            Direction vertical = face.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
            f.l.setBlock(tile, Blocks.QUARTZ_BLOCK.defaultBlockState(), 2);
            f.l.setBlock(tile.relative(vertical), Blocks.GLASS.defaultBlockState(), 2);
            Vec3 center = Vec3.atCenterOf(tile).add(face.getUnitVec3().scale(0.501))
                    .add(vertical.getUnitVec3().scale(0.5));
            // The player is moved from the arrival point one block further out along the face
            // normal before the plan is made.
            p.snapTo(SurfacePortals.arrival(p, new SurfacePortals.Aperture(center, face))
                    .add(face.getUnitVec3()));
            f.ck(SurfacePortals.plan(p, tile, face) != null, "safe opening for " + face);
            f.l.setBlock(tile, Blocks.AIR.defaultBlockState(), 2);
            f.l.setBlock(tile.relative(vertical), Blocks.AIR.defaultBlockState(), 2);
        }
        f.ready(9, "");
    }

    private SurfacePortalSmoke() {}
}
