// Stand-in for Minecraft's PlayerDataStorage: only what this mod calls.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;

/** The world's player data folder (one <uuid>.dat per player). */
public class PlayerDataStorage {
    private final File playerDir;

    public PlayerDataStorage(File playerDir) {
        this.playerDir = playerDir;
        playerDir.mkdirs();
    }

    public File getPlayerDir() { return playerDir; }

    /** Writes the player's saved data to its file. */
    public void save(Player player) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.registryAccess());
        player.saveWithoutId(output);
        try {
            NbtIo.writeCompressed(output.buildResult(), new File(playerDir, player.getStringUUID() + ".dat").toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save player data for " + player.getStringUUID(), e);
        }
    }

    /** The saved data of the player, if it has a file. */
    public Optional<CompoundTag> load(NameAndId player) {
        File file = new File(playerDir, player.id() + ".dat");
        if (!file.isFile()) return Optional.empty();
        try {
            return Optional.of(NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load player data " + file, e);
        }
    }
}
