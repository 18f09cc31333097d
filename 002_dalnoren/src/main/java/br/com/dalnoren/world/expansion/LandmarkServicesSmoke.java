/*
 * Drives LandmarkServices and contact trading through a throwaway fixture that only runs when the
 * lotm.smoke system property is true. It lays a 33 by 33 stone brick floor with three air layers
 * and adds a fake survival player. It then checks, in order, permission denial, main contact
 * creation and reuse, delegate filling, relocation around a blocking villager, and trade and
 * formula hand-out. Any failed check throws. The finally block removes every contact under the
 * fixture key, the spawned entities and the player, then writes back the saved blocks inside the
 * SmokeLoadedArea block.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.WorldService;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class LandmarkServicesSmoke {
    /**
     * Reset per run and returned as the number of checks that passed.
     */
    private static int checks;

    /**
     * A failure throws IllegalStateException, which skips the remaining checks and goes straight
     * to cleanup.
     */
    private static void check(boolean ok, String message) {
        checks++;
        if (!ok) throw new IllegalStateException("Settlement services: " + message);
    }

    public static int run(MinecraftServer server) {
        // Boolean.getBoolean reads a JVM system property, so a run needs -Dlotm.smoke=true.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated fixture only");
        checks = 0;
        ServerLevel level = server.overworld();
        BlockPos anchor = new BlockPos(1696, 280, 1696);
        String key = "fixture:town-services";
        Map<BlockPos, BlockState> before = new LinkedHashMap<>();
        // openMenu builds the menu directly with container id 42 so trade access can be checked
        // without a client connection.
        FakePlayer player = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "LotmCityVisitor")) {
            @Override public OptionalInt openMenu(MenuProvider provider) {
                this.containerMenu = provider.createMenu(42, this.getInventory(), this);
                return OptionalInt.of(42);
            }
        };
        ArrayList<Entity> occupants = new ArrayList<>();
        // The inner try/finally runs its cleanup before SmokeLoadedArea is closed.
        try (SmokeLoadedArea loading = new SmokeLoadedArea(level, anchor)) {
        try {
            // 33 × 33 columns by four layers gives 4356 cells; y=-1 becomes the sturdy floor
            // safe() needs and y=0..2 become air.
            for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++) for (int y = -1; y <= 2; y++) {
                BlockPos at = anchor.offset(x, y, z);
                level.getChunk(at);
                // A block entity aborts before its cell is overwritten; cells already changed are
                // in before and get restored.
                check(level.getBlockEntity(at) == null, "isolated fixture preserves existing containers");
                before.put(at, level.getBlockState(at));
                // Flag 2 updates clients without neighbour updates.
                level.setBlock(at, y < 0 ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
            }
            player.setGameMode(GameType.SURVIVAL);
            // At x+1.5 the player's 0.6-wide box spans x+1.2..x+1.8, clear of the 0.2..0.8
            // footprint occupied() tests at the anchor.
            player.snapTo(anchor.getX() + 1.5, anchor.getY(), anchor.getZ() + 0.5, 0, 0);
            level.addNewPlayer(player);

            // Denied placement fails safe(), so no record is written and the next call starts
            // fresh.
            WorldService.setPlacementPermission((world, pos) -> false);
            check(!LandmarkServices.ensureNeutral(level, anchor, "fantasy_town", key),
                    "protected plaza cannot spawn a service contact");
            WorldService.setPlacementPermission((world, pos) -> true);
            check(LandmarkServices.ensureNeutral(level, anchor, "fantasy_town", key),
                    "functional primary delegate created on actual supported plaza");
            var record = ExpansionState.get(level).contacts.get(key);
            String identity = record.actor;
            var npc = (ExpansionOrganizations.ContactNpc) level.getEntityInAnyDimension(UUID.fromString(identity));
            check(npc != null && npc.pathway().equals("fool")
                    && npc.entityTags().contains("lotm_service_npc"),
                    "real registered and skinned organization NPC");
            // With a live matching actor recorded, ensureNeutral only relabels it and the UUID
            // stays the same.
            check(LandmarkServices.ensureNeutral(level, anchor, "fantasy_town", key)
                            && ExpansionState.get(level).contacts.get(key).actor.equals(identity),
                    "repeat placement retains one persistent actor identity");

            // AABB.contains excludes the max side, so cell centres for x and z offsets -16..16 and
            // heights -1..+2 are inside, covering the whole pad.
            AABB bounds = new AABB(anchor.getX() - 16, anchor.getY() - 1, anchor.getZ() - 16,
                    anchor.getX() + 17, anchor.getY() + 3, anchor.getZ() + 17);
            // fantasy_town lists three pathways, giving delegate slots 1 and 2; the second call
            // hits the all-recorded early return.
            check(LandmarkServices.ensureDelegations(level, "fantasy_town", key, anchor, bounds) == 2,
                    "neutral city receives two additional real faction contacts");
            check(LandmarkServices.ensureDelegations(level, "fantasy_town", key, anchor, bounds) == 0,
                    "repeated visit does not duplicate residents");

            // A vanilla villager stands on a second pad; migration must relocate around it
            // without removing it.
            BlockPos occupiedAnchor = anchor.east(10);
            // Starts with key + ":" so the cleanup loop also removes it.
            String occupiedKey = key + ":occupied";
            var oldGuide = (Villager) EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
            check(oldGuide != null, "legacy guide fixture factory");
            oldGuide.setNoAi(true);
            oldGuide.snapTo(occupiedAnchor.getX() + 0.5, occupiedAnchor.getY(), occupiedAnchor.getZ() + 0.5, 0, 0);
            check(level.addFreshEntity(oldGuide), "legacy guide occupies a real supported service pad");
            occupants.add(oldGuide);
            loading.ensureVisible();
            // occupied() sees the villager, so ensureNeutral must fail without writing a record.
            check(!LandmarkServices.ensureNeutral(level, occupiedAnchor, "fantasy_town", occupiedKey)
                            && !ExpansionState.get(level).contacts.containsKey(occupiedKey),
                    "new delegate cannot overlap a legacy guide");
            // With no record, ensureNeutralNearby searches rings around the pad, its first
            // candidate being 3 blocks east of it.
            check(LandmarkServices.ensureNeutralNearby(level, occupiedAnchor, "fantasy_town", occupiedKey, bounds),
                    "migration finds adjacent real plaza floor without removing the guide");
            var relocated = ExpansionState.get(level).contacts.get(occupiedKey);
            var relocatedActor = level.getEntityInAnyDimension(UUID.fromString(relocated.actor));
            check(relocatedActor != null && !relocatedActor.getBoundingBox().intersects(oldGuide.getBoundingBox())
                            && oldGuide.isAlive(),
                    "legacy guide and delegated contact remain separate living entities");
            check(!new BlockPos(relocated.x, relocated.y, relocated.z).equals(occupiedAnchor),
                    "new persistent record binds the alternative anchor");
            // Succeeds through ensureNeutral's live-record path, so no second actor is spawned.
            check(LandmarkServices.ensureNeutralNearby(level, occupiedAnchor, "fantasy_town", occupiedKey, bounds)
                            && ExpansionState.get(level).contacts.get(occupiedKey).actor.equals(relocated.actor),
                    "revisiting migration keeps the same alternative contact identity");

            ExpansionOrganizations.contact(player, npc);
            check(npc.isTrading() && npc.getTradingPlayer() == player && !npc.getOffers().isEmpty(),
                    "normal interaction opens stocked organization trade access");
            // Ends the trade session before the formula hand-out is tested.
            npc.setTradingPlayer(null);
            check(ExpansionOrganizations.offerBook(player, npc),
                    "new survivor can obtain a physical first formula from delegate");
            check(player.getInventory().countItem(LotmMod.item("formula_book_fool_9")) == 1,
                    "exact physical formula is delivered once");
            // The second call's result is ignored; only the unchanged item count is checked.
            ExpansionOrganizations.offerBook(player, npc);
            check(player.getInventory().countItem(LotmMod.item("formula_book_fool_9")) == 1,
                    "repeat claim cannot duplicate free formula");
        } finally {
            // Reopens placement in case a check threw while it was denied.
            WorldService.setPlacementPermission((world, pos) -> true);
            Map<String, ExpansionState.Contact> contacts = ExpansionState.get(level).contacts;
            // Iterates a copy because entries are removed from the live map inside the loop;
            // matching covers ":delegate:1", ":delegate:2" and ":occupied".
            for (var entry : new ArrayList<>(contacts.entrySet())) {
                if (entry.getKey().equals(key) || entry.getKey().startsWith(key + ":")) {
                    Entity actor = level.getEntityInAnyDimension(UUID.fromString(entry.getValue().actor));
                    if (actor != null) actor.discard();
                    contacts.remove(entry.getKey());
                }
            }
            for (Entity occupant : occupants) occupant.discard();
            // Marks the saved data changed so the removed records are persisted.
            ExpansionState.get(level).setDirty();
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            // Restore from the top down.
            var cells = new ArrayList<>(before.entrySet());
            cells.sort(Comparator.<Map.Entry<BlockPos, BlockState>>comparingInt(e -> e.getKey().getY()).reversed());
            // Flag 50 is 2 | 16 | 32: notify clients, skip neighbour shape updates and suppress
            // drops.
            for (var cell : cells) level.setBlock(cell.getKey(), cell.getValue(), 50);
        }
        }
        return checks;
    }
}
