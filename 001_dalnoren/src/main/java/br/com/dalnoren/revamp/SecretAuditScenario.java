/*
 * Runs a fixed, numbered walkthrough of the door-sequence secret powers on a real player, one step
 * per call. The steps form a sequence: step 0 builds the arena and binds the powers, later steps
 * each rely on where earlier ones left the player and throw when that check fails. The sequence
 * covers a secret room, area concealment, and an exile arena with a timed return. Every step
 * refuses to run unless enabled() holds.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SequenceAttributes;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

public final class SecretAuditScenario {
    /**
     * True only when the lotm.secretsAudit system property is set and the game directory, made
     * absolute and normalized, equals one of two fixed directories.
     */
    public static boolean enabled() {
        return Boolean.getBoolean("lotm.secretsAudit") && Set.of(
                Path.of("E:/AI/MinecraftAgentStation/experiments/lotm-secrets-s4/client").toAbsolutePath().normalize(),
                Path.of("E:/AI/MinecraftAgentStation/experiments/lotm-s4-unified-0810/client").toAbsolutePath().normalize()
        ).contains(FMLPaths.GAMEDIR.get().toAbsolutePath().normalize());
    }

    public static void step(ServerPlayer player, int step) {
        if (!enabled()) throw new IllegalStateException("secret_audit_only");
        MinecraftServer server = player.level().getServer();
        switch (step) {
            // Resets the player to a survival door sequence 4 character with empty occult state
            // and full health, then builds a 29 by 29 arena with a stone floor at y 99 and air up
            // to y 108.
            case 0 -> { player.closeContainer(); RevampRuntime.clear(player); player.setGameMode(GameType.SURVIVAL);
                PlayerService.save(player, CharacterState.adminSequence("door", 4));
                OccultService.save(player, new OccultState());
                SequenceAttributes.reconcile(player, PlayerService.state(player));
                player.setHealth(player.getMaxHealth()); ServerLevel level = server.overworld();
                for (BlockPos pos : BlockPos.betweenClosed(-14, 99, -14, 14, 108, 14)) { level.getChunkAt(pos);
                    level.setBlock(pos, pos.getY() == 99 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2); }
                // Deepslate wall five wide and four tall at z 5, in front of the start point.
                for (BlockPos pos : BlockPos.betweenClosed(-2, 100, 5, 2, 103, 5)) level.setBlock(pos, Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 2);
                player.teleportTo(level, 0.5, 100, 0.5, Set.of(), 0, 0, false); player.getInventory().clearContent();
                // Binds concealment, exile and infinite doors to slots 0 through 2 before casting
                // infinite doors and syncing the client.
                CharacterState state = PlayerService.state(player); state.bind(0, 0, "door_4_space_concealment");
                state.bind(0, 1, "door_4_dimensional_exile"); state.bind(0, 2, "door_4_infinite_doors");
                PlayerService.save(player, state); SecretsSorcerer.cast(player, "door_4_infinite_doors"); PlayerService.sync(player, ""); }
            // Ends the doors, returns to the start point and looks at the middle of the deepslate
            // wall before asking for a room.
            case 1 -> { InfiniteDoors.end(player);
                player.teleportTo(server.overworld(), 0.5, 100, 0.5, Set.of(), 0, 0, false);
                player.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(0.5, 101.5, 5.5));
                if (!SecretsSorcerer.createRoom(player)) throw new IllegalStateException("room_not_created"); }
            case 2 -> { SecretSpacesData.Room room = SecretsSorcerer.room(player);
                // Places the player 1.4 blocks short of the room's coordinates on z in the
                // overworld; step 3 then requires the player to be in the secret dimension.
                player.teleportTo(server.overworld(), room.x, room.y, room.z - 1.4, Set.of(), 0, 0, false); }
            case 3 -> { if (!player.level().dimension().equals(SecretsSorcerer.DIMENSION)) throw new IllegalStateException("physical_entry_failed");
                // Puts a chest offset (2, 0, 1) from the room centre with seven diamonds in slot
                // 0, then moves the player 3 blocks back on z.
                SecretSpacesData.Room room = SecretsSorcerer.room(player); BlockPos chest = BlockPos.containing(room.center()).offset(2, 0, 1);
                player.level().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
                ((Container) player.level().getBlockEntity(chest)).setItem(0, new ItemStack(Items.DIAMOND, 7));
                player.teleportTo(player.level(), room.center().x, room.center().y, room.center().z - 3, Set.of(), 0, -4, false); }
            case 4 -> { SecretSpacesData.Room room = SecretsSorcerer.room(player);
                // Faces the player the other way (yaw 180) 4 blocks back on z; step 5 expects the
                // player to be back in the overworld.
                player.teleportTo(player.level(), room.center().x, room.center().y, room.center().z - 4, Set.of(), 180, 0, false); }
            case 5 -> { if (player.level() != server.overworld()) throw new IllegalStateException("physical_exit_failed");
                // Closes the room and resets the character to door sequence 4, then requires
                // concealment of a 10 by 8 by 10 box around the start point to begin.
                SecretsSorcerer.closeRoom(player); PlayerService.save(player, CharacterState.adminSequence("door", 4));
                player.teleportTo(player.level(), 0.5, 100, 0.5, Set.of(), 0, 0, false);
                if (!SecretConcealment.start(player, new AABB(-4.5, 100, -4.5, 5.5, 108, 5.5))) throw new IllegalStateException("area_not_created"); }
            case 6 -> { if (!SecretConcealment.exit(player)) throw new IllegalStateException("area_exit_failed");
                // z -8 lies outside the concealed box, whose z range starts at -4.5.
                player.teleportTo(player.level(), 0.5, 100, -8, Set.of(), 0, 0, false); }
            case 7 -> { SecretConcealment.end(player); SecretSpacesData data = SecretSpacesData.get(server);
                // Allocates an exile slot, builds the arena at its centre and saves an exile
                // receipt due 400 after now; step 8 then requires the player back in the overworld
                // with no lotm_secret_return tag.
                int slot = data.allocate(); ServerLevel exile = server.getLevel(SecretsSorcerer.DIMENSION); Vec3 kernel = SecretSpacesData.centerOf(slot);
                SecretsSorcerer.ticket(exile, kernel); SecretExile.buildArena(exile, kernel);
                SecretsSorcerer.saveReceipt(player, SecretsSorcerer.receipt(player, player.getUUID().toString(), "exile", slot, SecretsSorcerer.now(server) + 400L));
                if (SecretsSorcerer.transfer(player, exile, kernel) == null) throw new IllegalStateException("exile_view_transfer_failed");
                SecretExile.decorate(player, kernel); }
            case 8 -> { if (player.level() != server.overworld() || player.getPersistentData().contains("lotm_secret_return"))
                    throw new IllegalStateException("twenty_second_return_failed");
                // Rebinds the three powers to slots 0 through 2 and syncs.
                CharacterState state = PlayerService.state(player); state.bind(0, 0, "door_4_space_concealment");
                state.bind(0, 1, "door_4_dimensional_exile"); state.bind(0, 2, "door_4_infinite_doors");
                PlayerService.save(player, state); PlayerService.sync(player, ""); }
            // Any step outside 0 through 8 is rejected.
            default -> throw new IllegalArgumentException("stage");
        }
    }

    private SecretAuditScenario() {
    }
}
