/*
 * Gives each player the guide book once and records this in the player's persistent data, so the
 * gift survives relogging and respawning. It also sends the client a JSON snapshot of tutorial
 * landmarks and nearby organization branches. open sends the snapshot with its open flag set.
 * refresh resends it with the flag cleared, throttled per player and only while the player carries
 * the book. login and clone are the event listeners that drive the one-time gift.
 */
package br.com.dalnoren.tutorial;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.world.structures.MonumentalStructures;
import br.com.dalnoren.world.structures.OrganizationStructureState;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Gives, keeps across respawns and refreshes the tutorial guide book. */
public final class TutorialBookService {
    /**
     * Persistent-data key; once it is true, no further book is given.
     */
    public static final String RECEIVED = "lotm_tutorial_received";
    /**
     * Last tick a snapshot was sent to each player; weak keys let player objects referenced
     * nowhere else be dropped.
     */
    private static final Map<ServerPlayer, Long> REFRESH = new WeakHashMap<>();

    public static boolean giveOnce(ServerPlayer player) {
        if (player.getPersistentData().getBooleanOr(RECEIVED, false)) {
            return false;
        }
        // A guide in any inventory slot suppresses the gift.
        boolean has = false;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            has |= player.getInventory().getItem(i).is(LotmMod.GUIDE.get());
        }
        if (!has) {
            ItemStack book = new ItemStack(LotmMod.GUIDE.get());
            // If the inventory has no room, the book is dropped at the player instead of being
            // lost.
            if (!player.getInventory().add(book)) {
                player.spawnAtLocation(player.level(), book);
            }
        }
        // Set even when the player already had a book, so the scan happens only once; the return
        // is true only when a new book was created.
        player.getPersistentData().putBoolean(RECEIVED, true);
        return !has;
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) giveOnce(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Copies the flag to the new player entity on respawn so the book is not given again.
        if (event.getOriginal().getPersistentData().getBooleanOr(RECEIVED, false)) {
            event.getEntity().getPersistentData().putBoolean(RECEIVED, true);
        }
    }

    /** JSON with the landmark sites and up to three nearest branches per pathway. */
    public static String snapshot(ServerPlayer player, boolean openImmediately) {
        ServerLevel overworld = player.level().getServer().overworld();
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        root.addProperty("open", openImmediately);
        root.addProperty("dimension", "minecraft:overworld");
        root.add("landmarks", new Gson().toJsonTree(MonumentalStructures.tutorialSites(overworld)));

        JsonArray detected = new JsonArray();
        // Branches come from the overworld's state, so outside the overworld distances are
        // measured from the world origin.
        BlockPos origin = player.level() == overworld ? player.blockPosition() : BlockPos.ZERO;
        // Drops keys prefixed "landmark08:" and branches whose contactId starts with "pending:",
        // then sorts nearest first by squared distance. Grouping into a LinkedHashMap orders
        // pathways by their nearest branch and keeps each group nearest-first, so limit(3) keeps
        // the three closest per pathway.
        OrganizationStructureState.get(overworld).branches.entrySet().stream()
                .filter(entry -> !entry.getKey().startsWith("landmark08:")
                        && !entry.getValue().contactId().startsWith("pending:"))
                .sorted(Comparator.comparingDouble(entry -> new BlockPos(
                        entry.getValue().x(), entry.getValue().y(), entry.getValue().z())
                        .distSqr(origin)))
                .collect(Collectors.groupingBy(entry -> entry.getValue().pathway(), LinkedHashMap::new, Collectors.toList()))
                .forEach((pathway, entries) -> entries.stream().limit(3).forEach(entry -> {
                    OrganizationStructureState.Branch branch = entry.getValue();
                    JsonObject row = new JsonObject();
                    row.addProperty("pathway", pathway);
                    row.addProperty("x", branch.x());
                    row.addProperty("y", branch.y());
                    row.addProperty("z", branch.z());
                    detected.add(row);
                }));
        root.add("branches", detected);
        return root.toString();
    }

    public static void open(ServerPlayer player) {
        if (player.isAlive() && !player.isSpectator()) {
            LotmNetwork.sendTutorial(player, snapshot(player, true));
        }
    }

    /** Resends the snapshot to a player carrying the guide, at most once every 40 ticks. */
    public static void refresh(ServerPlayer player) {
        long now = player.level().getServer().overworld().getGameTime();
        // The -100 default lets the first call through. Example: a send at tick 100 blocks further
        // sends until tick 140.
        if (now - REFRESH.getOrDefault(player, -100L) < 40L) {
            return;
        }
        boolean has = false;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            has |= player.getInventory().getItem(i).is(LotmMod.GUIDE.get());
        }
        if (has && player.isAlive() && !player.isSpectator()) {
            // The time is stored only when a snapshot is sent, so a player without the book is
            // rechecked on every call.
            REFRESH.put(player, now);
            LotmNetwork.sendTutorial(player, snapshot(player, false));
        }
    }

    private TutorialBookService() {
    }
}
