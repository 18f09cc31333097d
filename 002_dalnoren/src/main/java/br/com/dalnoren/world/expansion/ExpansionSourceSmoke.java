/*
 * Runs an in-world smoke test of the expansion resource sources and organization contacts on a
 * live server, and returns how many checks ran. It clears a 7×5 fixture with a stone floor,
 * records every replaced block state and adds a survival fake player. It then checks surface
 * rules, catalog consistency, a harvest of each source block, NBT persistence, full-inventory
 * custody, legacy sources, contact NPC guidance, book receipts and reward parcel capacity. The
 * first failed check throws. The finally block always resets the permission hooks, discards
 * spawned contacts, removes this run's contact and anchor records from ExpansionState, removes the
 * player and restores the recorded blocks.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.ResourceEntity;
import br.com.dalnoren.world.WorldContent;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class ExpansionSourceSmoke {
    /**
     * Number of require calls in the current run. Since a failed check throws, a returned value
     * equals the number of checks that all passed.
     */
    private static int checks;

    /**
     * Counts the check before testing it, then aborts the whole run on failure with a message
     * prefixed "Expansion sources: ". The caller's finally block still performs cleanup.
     */
    private static void require(boolean ok, String message) {
        checks++;
        if (!ok) {
            throw new IllegalStateException("Expansion sources: " + message);
        }
    }

    /**
     * Sums stack sizes over every slot the inventory reports, not only the 36 main slots the
     * fixtures overwrite. For example, stacks of 3 and 1 of the same item give 4.
     */
    private static int count(FakePlayer player, String id) {
        int result = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(LotmMod.item(id))) {
                result += player.getInventory().getItem(i).getCount();
            }
        }
        return result;
    }

    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean reads the JVM system property, so the test runs only when the server
        // was started with lotm.smoke=true. It refuses otherwise, because it overwrites terrain,
        // inventories and saved state.
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("Isolated smoke server required");
        }
        // Reset the static counter so the returned value covers this run only.
        checks = 0;
        ServerLevel level = server.overworld();
        BlockPos origin = new BlockPos(2304, 285, 2304);
        // Insertion-ordered map of original states, replayed in the finally block to put the
        // fixture area back.
        LinkedHashMap<BlockPos, BlockState> restored = new LinkedHashMap<>();
        // A random UUID each run keeps claim keys and the contact branch id built from it, such as
        // "smoke:<uuid>", from colliding with earlier runs.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmSourceExpansion"));
        ArrayList<Entity> actors = new ArrayList<>();
        player.setGameMode(GameType.SURVIVAL);
        player.connection.markClientLoaded();
        // UUID strings of every expansion node placed, so their anchor entries can be removed from
        // ExpansionState afterwards.
        HashSet<String> anchors = new HashSet<>();
        ExpansionState state = ExpansionState.get(level);
        try {
            level.getChunk(origin);
            // 7 × 5 columns × 4 heights = 140 positions. y = -1 becomes the stone floor, and y = 0
            // to 2 become air.
            for (int x = 0; x < 7; x++) for (int z = 0; z < 5; z++) for (int y = -1; y < 3; y++) {
                BlockPos pos = origin.offset(x, y, z);
                level.getChunk(pos);
                // Only block states are recorded, so a block entity here would lose its data on
                // restore. The run stops before changing anything further.
                if (level.getBlockEntity(pos) != null) {
                    throw new IllegalStateException("Fixture avoids existing block entities");
                }
                restored.put(pos, level.getBlockState(pos));
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(pos, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
            }
            player.snapTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 0, 0);
            level.addNewPlayer(player);
            // Hard-coded registry sizes, so adding or removing a source block or contact type must
            // update these numbers.
            require(ExpansionContent.SOURCES.size() == 107, "107 distinct source blocks registered");
            require(ExpansionOrganizations.CONTACTS.size() == 22, "22 organization entity identities registered");

            // The probe sits at offset (5, 0, 0). Its floor block below is swapped through each
            // case with flag 2, which sends the change to clients without neighbour updates.
            BlockPos floorProbe = origin.offset(5, 0, 0);
            for (Block floor : List.of(Blocks.MUD, Blocks.MUDDY_MANGROVE_ROOTS, Blocks.MOSS_BLOCK, Blocks.CLAY, Blocks.DRIPSTONE_BLOCK, Blocks.PACKED_ICE, Blocks.BLUE_ICE)) {
                level.setBlock(floorProbe.below(), floor.defaultBlockState(), 2);
                require(WorldService.safeEmptySurface(level, floorProbe),
                        "real natural habitat floor accepted: " + BuiltInRegistries.BLOCK.getKey(floor));
            }
            // Negative cases: powder snow and stone bricks must both be rejected as support.
            level.setBlock(floorProbe.below(), Blocks.POWDER_SNOW.defaultBlockState(), 2);
            require(!WorldService.safeEmptySurface(level, floorProbe), "powder snow cannot support a source");
            level.setBlock(floorProbe.below(), Blocks.STONE_BRICKS.defaultBlockState(), 2);
            require(!WorldService.safeEmptySurface(level, floorProbe), "constructed masonry stays excluded");
            // Stone floor with a snow layer at the probe. The column search at the probe's x and z
            // must report the snow layer's own position.
            level.setBlock(floorProbe.below(), Blocks.STONE.defaultBlockState(), 2);
            level.setBlock(floorProbe, Blocks.SNOW.defaultBlockState(), 2);
            require(WorldService.naturalSurface(level, floorProbe.getX(), floorProbe.getZ()).equals(floorProbe),
                    "heightmap sampling finds actual support beneath thin snow");
            level.setBlock(floorProbe, Blocks.AIR.defaultBlockState(), 2);
            // The same position is checked in survival and then creative, and survival is restored
            // for the harvest tests.
            require(WorldService.activeSourcePlayer(level, origin), "survival presence enables active renewal");
            player.setGameMode(GameType.CREATIVE);
            require(!WorldService.activeSourcePlayer(level, origin), "creative observer cannot accelerate source renewal");
            player.setGameMode(GameType.SURVIVAL);

            // Every catalog source needs a real output item. Node sources must match WorldRules'
            // renewal schedule, and nodes that replace a legacy WorldContent source must match its
            // renewal and harvest ticks. Only expansionNode sources go on to the block-registry
            // checks.
            for (ExpansionWorldCatalog.Source source : ExpansionWorldCatalog.INSTANCE.sources()) {
                require(LotmMod.item(source.ingredientId()) != net.minecraft.world.item.Items.AIR, "output item exists: " + source.ingredientId());
                if (source.node()) {
                    require(source.renewalTicks() == WorldRules.sourceRenewal(source.kind(), source.tier()), "book renewal is actual tier schedule: " + source.id());
                }
                if (source.node() && source.existingSource()) {
                    WorldContent.Source legacy = WorldContent.Source.forIngredient(source.ingredientId());
                    require(legacy != null && legacy.renewal == source.renewalTicks() && legacy.harvestTicks == source.harvestTicks(),
                            "legacy node and formula agree on tool duration and renewal: " + source.id());
                }
                if (!source.expansionNode()) continue;
                require(ExpansionWorld.sourceReady(source.ingredientId()) && ExpansionAssets.source(source),
                        "every node ready with actual own item and source textures: " + source.id());
                ExpansionSourceBlock block = (ExpansionSourceBlock) ExpansionContent.SOURCES.get(source.ingredientId()).get();
                require(BuiltInRegistries.BLOCK.getKey(block).toString().equals("lotm:" + source.blockId()),
                        "physical node identity " + source.id());
                require(block.source.equals(source), "source binds its own output");
                // The default state, as placed by setBlock, must have GROWTH 0, so a fresh block
                // gives nothing until renewed.
                require(block.defaultBlockState().getValue(ExpansionSourceBlock.GROWTH) == 0,
                        "new source starts depleted, not free mature item");
            }

            // These six ingredient ids must each report ready through ExpansionWorld.sourceReady.
            for (String item : List.of("reagent_darkness_9", "darkness_essence", "reagent_moon_9", "moon_essence", "reagent_mother_9", "mother_essence")) {
                require(ExpansionWorld.sourceReady(item), "delivered sequence9 source has its own resources: " + item);
            }
            // Places one node per kind along x. Offset only advances for kinds that have a ready
            // source, so at most x = 1, 2, 3 at z = 1 are used.
            int offset = 0;
            for (String kind : List.of("plant", "mineral", "anomaly")) {
                Optional<ExpansionWorldCatalog.Source> available = ExpansionWorldCatalog.INSTANCE.sources().stream()
                        .filter(s -> s.expansionNode() && s.kind().equals(kind) && ExpansionWorld.sourceReady(s.ingredientId()))
                        .findFirst();
                // With no ready source of this kind, the kind is skipped after confirming that
                // none of its nodes is ready.
                if (available.isEmpty()) {
                    require(ExpansionWorldCatalog.INSTANCE.sources().stream()
                            .filter(s -> s.expansionNode() && s.kind().equals(kind))
                            .noneMatch(s -> ExpansionWorld.sourceReady(s.ingredientId())),
                            "undelivered " + kind + " sources are closed, not certified");
                    continue;
                }
                ExpansionWorldCatalog.Source source = available.orElseThrow();
                BlockPos pos = origin.offset(1 + offset++, 0, 1);
                ExpansionSourceBlock block = (ExpansionSourceBlock) ExpansionContent.SOURCES.get(source.ingredientId()).get();
                level.setBlock(pos, block.defaultBlockState(), 3);
                ExpansionSourceEntity node = (ExpansionSourceEntity) level.getBlockEntity(pos);
                // A naturally initialised node must be fully aged (age equal to renewalTicks) and
                // show GROWTH 3.
                node.initializeNatural();
                anchors.add(node.sourceId().toString());
                require(node.age() == source.renewalTicks() && node.getBlockState().getValue(ExpansionSourceBlock.GROWTH) == 3,
                        "natural source visibly mature " + kind);
                Item tool = net.minecraft.world.item.Items.STICK;
                // Claim keys take the form "expansion-source:<sourceId>:<cycle>". Cycle 0 is the
                // first harvest.
                String key = "expansion-source:" + node.sourceId() + ":0";
                player.snapTo(pos.getX() - 4.1, pos.getY(), pos.getZ() + 0.5, 0, 0);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(tool));
                // With the use hook denying, begin must leave no claim for cycle 0. Allowing it
                // again, the second begin must complete at once: the player owns the cycle 0
                // claim, cycle becomes 1, age becomes 0, and one ingredient arrives.
                WorldService.setUsePermission((p, b) -> false);
                node.begin(player, InteractionHand.MAIN_HAND);
                require(WorldService.claimOwner(level, key) == null, "claim permission denied");
                WorldService.setUsePermission((p, b) -> true);
                int before = count(player, source.ingredientId());
                node.begin(player, InteractionHand.MAIN_HAND);
                require(player.getUUID().equals(WorldService.claimOwner(level, key)), "physical collection durably assigned to collector");
                require(node.cycle() == 1L && node.age() == 0, "exactly one cycle consumed");
                require(count(player, source.ingredientId()) == before + 1, "one physical ingredient reaches inventory");
                // A fresh attempt ticked harvestTicks + 1 times must not create a cycle 1 claim,
                // because the node's age was reset to 0.
                node.begin(player, InteractionHand.MAIN_HAND);
                for (int tick = 0; tick <= source.harvestTicks(); tick++) ExpansionSourceEntity.tick(level, pos, node.getBlockState(), node);
                require(WorldService.claimOwner(level, "expansion-source:" + node.sourceId() + ":1") == null,
                        "depleted source cannot immediately repeat");
                // Round trip through full-metadata NBT and BlockEntity.loadStatic. Source UUID,
                // cycle and age must survive.
                CompoundTag saved = node.saveWithFullMetadata(level.registryAccess());
                ExpansionSourceEntity loaded = (ExpansionSourceEntity) BlockEntity.loadStatic(
                        pos, node.getBlockState(), saved, level.registryAccess());
                require(loaded != null && loaded.sourceId().equals(node.sourceId())
                        && loaded.cycle() == node.cycle() && loaded.age() == node.age(),
                        "identity, cycle and maturity persist through actual block-entity NBT");
                // bind must return false when an already bound source id is offered a different
                // position, here the block to the east.
                require(!state.bind(node.sourceId().toString(), pos.east().asLong(), source.ingredientId()),
                        "same source UUID cannot bind a second position");

                // Save copies of the 36 main slots and fill them with 64 stone. Putting the tool
                // in hand replaces the selected stone stack, so there is still no free slot.
                ArrayList<ItemStack> inventory = new ArrayList<>();
                for (int slot = 0; slot < 36; slot++) {
                    inventory.add(player.getInventory().getItem(slot).copy());
                    player.getInventory().setItem(slot, new ItemStack(net.minecraft.world.item.Items.STONE, 64));
                }
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(tool));
                require(player.getInventory().getFreeSlot() < 0, "custody fixture fills actual inventory");
                // Re-mature the node and harvest with exactly harvestTicks ticks. The cycle 1
                // claim and cycle 2 must be recorded even though the item cannot be inserted.
                node.initializeNatural();
                node.begin(player, InteractionHand.MAIN_HAND);
                for (int tick = 0; tick < source.harvestTicks(); tick++) ExpansionSourceEntity.tick(level, pos, node.getBlockState(), node);
                String next = "expansion-source:" + node.sourceId() + ":1";
                require(player.getUUID().equals(WorldService.claimOwner(level, next)) && node.cycle() == 2L,
                        "full inventory commits exactly one durable source cycle");
                require(count(player, source.ingredientId()) == 0, "full inventory keeps material in custody");
                // Freeing slot 1 lets deliverPending insert the held ingredient. A second call
                // must not add another.
                player.getInventory().setItem(1, ItemStack.EMPTY);
                WorldService.deliverPending(player);
                require(count(player, source.ingredientId()) == 1, "opening a slot releases the physical ingredient");
                WorldService.deliverPending(player);
                require(count(player, source.ingredientId()) == 1, "custody delivery cannot be replayed");
                // Put back the copies taken before the custody fixture.
                for (int slot = 0; slot < 36; slot++) {
                    player.getInventory().setItem(slot, inventory.get(slot));
                }
            }

            // Harvests every expansion node at offset (4, 0, 1), with each setBlock replacing the
            // previous node. The main slots are cleared first, so a count of 1 belongs to this
            // harvest alone.
            for (ExpansionWorldCatalog.Source source : ExpansionWorldCatalog.INSTANCE.sources()) {
                if (!source.expansionNode()) continue;
                for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, ItemStack.EMPTY);
                BlockPos pos = origin.offset(4, 0, 1);
                level.setBlock(pos, ((ExpansionSourceBlock) ExpansionContent.SOURCES.get(source.ingredientId()).get()).defaultBlockState(), 3);
                ExpansionSourceEntity node = (ExpansionSourceEntity) level.getBlockEntity(pos);
                node.initializeNatural();
                anchors.add(node.sourceId().toString());
                // Tool by kind: shears for plant, iron pickaxe for mineral, and a brush for any
                // other kind.
                Item tool = source.kind().equals("plant") ? net.minecraft.world.item.Items.SHEARS
                        : source.kind().equals("mineral") ? net.minecraft.world.item.Items.IRON_PICKAXE : net.minecraft.world.item.Items.BRUSH;
                player.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1, 0, 0);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(tool));
                node.begin(player, InteractionHand.MAIN_HAND);
                // Exactly harvestTicks ticks must finish the harvest. The node must then be at
                // cycle 1 and GROWTH 0, with the player owning the cycle 0 claim.
                for (int tick = 0; tick < source.harvestTicks(); tick++) ExpansionSourceEntity.tick(level, pos, node.getBlockState(), node);
                require(count(player, source.ingredientId()) == 1 && node.cycle() == 1L, "physical ingredient and exactly one cycle: " + source.ingredientId());
                require(node.getBlockState().getValue(ExpansionSourceBlock.GROWTH) == 0,
                        "depleted source updates visible growth stage: " + source.ingredientId());
                require(player.getUUID().equals(WorldService.claimOwner(level,
                        "expansion-source:" + node.sourceId() + ":0")), "every ingredient receives durable provenance: " + source.ingredientId());
            }
            // Same harvest for every legacy WorldContent source, using the ResourceBlock and
            // ResourceEntity types. deliverPending runs before counting, and legacy claim keys use
            // the "source:" prefix.
            for (WorldContent.Source source : WorldContent.Source.values()) {
                for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, ItemStack.EMPTY);
                BlockPos pos = origin.offset(4, 0, 1);
                level.setBlock(pos, ((ResourceBlock) WorldContent.SOURCES.get(source).get()).defaultBlockState(), 3);
                ResourceEntity node = (ResourceEntity) level.getBlockEntity(pos);
                node.initializeNatural();
                player.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1, 0, 0);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(source.plant ? net.minecraft.world.item.Items.SHEARS : net.minecraft.world.item.Items.IRON_PICKAXE));
                node.begin(player, InteractionHand.MAIN_HAND);
                for (int tick = 0; tick < source.harvestTicks; tick++) ResourceEntity.tick(level, pos, node.getBlockState(), node);
                WorldService.deliverPending(player);
                require(count(player, source.ingredient) == 1 && node.cycle() == 1L,
                        "legacy physical ingredient and exactly one cycle: " + source.ingredient);
                require(player.getUUID().equals(WorldService.claimOwner(level, "source:" + node.sourceId() + ":0")),
                        "legacy ingredient has durable receipt: " + source.ingredient);
                if (source.plant) {
                    // Scans the 36 main slots for a propagule whose SOURCE_VARIANT component
                    // equals this plant's ingredient id.
                    boolean propagule = false;
                    for (int slot = 0; slot < 36; slot++) {
                        ItemStack stack = player.getInventory().getItem(slot);
                        propagule |= stack.is(WorldContent.PROPAGULE.get()) && source.ingredient.equals(stack.get(WorldContent.SOURCE_VARIANT.get()));
                    }
                    require(propagule, "legacy plant also supplies its own physical propagule: " + source.ingredient);
                }
            }

            // Builds one NPC per registered contact type without adding it to the level, then
            // checks its pathway, flags and guidance. For pathway "moon", the sequence id must be
            // "moon_9" with four ingredient routes.
            for (Map.Entry<String, net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<ExpansionOrganizations.ContactNpc>>> entry : ExpansionOrganizations.CONTACTS.entrySet()) {
                ExpansionOrganizations.ContactNpc npc = (ExpansionOrganizations.ContactNpc) entry.getValue().get()
                    .create(level, EntitySpawnReason.EVENT);
                require(npc != null && npc.pathway().equals(entry.getKey()), "organization entity constructor preserves pathway");
                require(npc.isNoAi() && !npc.isInvulnerable() && !npc.canBreed(), "service NPC retains custom combat and cannot breed");
                // The fake player must have access level 9 for this pathway.
                require(ExpansionOrganizations.accessibleLevel(player, entry.getKey()) == 9, "human receives only initial formula");
                ExpansionOrganizations.Guidance guide = ExpansionOrganizations.guidance(player, npc);
                require(guide.sequenceId().equals((String) entry.getKey() + "_9") && guide.ingredientRoutes().size() == 4,
                        "every organization explains its own actual four-input initial recipe");
                require(guide.bookStatus().equals("available") && guide.objective().contains("Altar de Poções"),
                        "human sees concrete first step and truthful unclaimed-book state");
            }
            // A real Moon contact at (5, 0, 2) is kept in actors so finally discards it. Its
            // branch key "smoke:<uuid>" is removed from state.contacts there.
            ExpansionOrganizations.ContactNpc contact = ExpansionOrganizations.spawnContact(
                level, origin.offset(5, 0, 2), "moon", "smoke:" + player.getUUID());
            require(contact != null, "delivered Moon contact with own skin spawns on fixture");
            actors.add(contact);

            // Fill the main slots again, so the book cannot be inserted directly.
            ArrayList<ItemStack> savedInventory = new ArrayList<>();
            for (int slot = 0; slot < 36; slot++) {
                savedInventory.add(player.getInventory().getItem(slot).copy());
                player.getInventory().setItem(slot, new ItemStack(net.minecraft.world.item.Items.STONE, 64));
            }
            // The player stands one block from the contact, inside the radius of 6 used by nearby
            // below.
            player.snapTo(origin.getX() + 4, origin.getY(), origin.getZ() + 2, 0, 0);
            // offerBook must return true with a full inventory and record a receipt under
            // "organization-book:<uuid>:moon:9".
            require(ExpansionOrganizations.offerBook(player, contact), "physical first formula is claimable even when inventory is full");
            String bookKey = "organization-book:" + player.getUUID() + ":moon:9";
            require(player.getUUID().equals(WorldService.claimOwner(level, bookKey)), "formula reward has durable owner receipt");
            require(ExpansionOrganizations.offerBook(player, contact), "repeat contact recovers same receipt");
            require(ExpansionOrganizations.nearby(player, 6) == contact, "physical nearby contact is discoverable");
            // With the receipt pending, guidance must report "pending".
            require(WorldService.claimPending(level, bookKey) && ExpansionOrganizations.guidance(player, contact).bookStatus().equals("pending"),
                "full-inventory book is described as custody, never falsely as delivered");
            // After slot 1 is freed, the next offer delivers the pending book there. The receipt
            // is then no longer pending and guidance reads "in_inventory".
            player.getInventory().setItem(1, ItemStack.EMPTY);
            ExpansionOrganizations.offerBook(player, contact);
            require(!WorldService.claimPending(level, bookKey)
                && count(player, "formula_book_moon_9") == 1
                && ExpansionOrganizations.guidance(player, contact).bookStatus().equals("in_inventory"),
                "same receipt delivers once and updates NPC guidance when space is freed");
            // Clearing slot 1 removes that delivered book. A new offer must not mint a second one,
            // and guidance must report "replacement".
            player.getInventory().setItem(1, ItemStack.EMPTY);
            ExpansionOrganizations.offerBook(player, contact);
            require(count(player, "formula_book_moon_9") == 0
                && ExpansionOrganizations.guidance(player, contact).bookStatus().equals("replacement"),
                "lost gift is explained as paid replacement, not silently reminted");
            // Slot 1 holds 63 gold while the other slots hold stone, so only the partial stack can
            // take one more. Claiming 1 must fill it to 64 and leave nothing pending.
            String stackItem = "minecraft:gold_ingot";
            player.getInventory().setItem(1, new ItemStack(LotmMod.item(stackItem), 63));
            String stackKey = "smoke:stack:" + player.getUUID();
            require(WorldService.canFitReward(player, new ItemStack(LotmMod.item(stackItem)))
                && WorldService.claim(level, stackKey, player, stackItem, 1, 0),
                "reward capacity includes compatible non-full stacks without an empty slot");
            require(count(player, stackItem) == 64 && !WorldService.claimPending(level, stackKey),
                "stacked physical delivery reaches 64 exactly once");
            WorldService.deliverPending(player);
            require(count(player, stackItem) == 64, "stack delivery cannot replay");
            // Two gold on top of 63 needs a second slot, which does not exist. The whole parcel
            // must stay pending with the count at 63.
            player.getInventory().setItem(1, new ItemStack(LotmMod.item(stackItem), 63));
            String oversized = "smoke:whole:" + player.getUUID();
            WorldService.claim(level, oversized, player, stackItem, 2, 0);
            require(WorldService.claimPending(level, oversized) && count(player, stackItem) == 63,
                "a parcel requiring two spaces is never partly delivered or discarded");
            // A later one-stone parcel fits slot 2 (63 → 64) and must arrive, even though the
            // earlier parcel is still blocked.
            player.getInventory().setItem(2, new ItemStack(net.minecraft.world.item.Items.STONE, 63));
            String later = "smoke:later:" + player.getUUID();
            WorldService.claim(level, later, player, "minecraft:stone", 1, 0);
            require(WorldService.claimPending(level, oversized) && !WorldService.claimPending(level, later)
                && player.getInventory().getItem(2).getCount() == 64,
                "a blocked first parcel does not prevent a later fitting parcel from arriving");
            // Emptying slot 3 gives room for the pending parcel: 63 + 2 = 65 gold across slots 1
            // and 3.
            player.getInventory().setItem(3, ItemStack.EMPTY);
            WorldService.deliverPending(player);
            require(!WorldService.claimPending(level, oversized) && count(player, stackItem) == 65,
                "whole delayed parcel is delivered once after sufficient capacity opens");
            for (int slot = 0; slot < 36; slot++) {
                player.getInventory().setItem(slot, savedInventory.get(slot));
            }

            // The same branch id must return the existing actor, even at a new position. A
            // different pathway or a blank id must return null.
            require(ExpansionOrganizations.spawnContact(level, origin.offset(5, 0, 2), "moon",
                "smoke:" + player.getUUID()) == contact, "same branch reuses actor instead of duplicate NPC");
            require(ExpansionOrganizations.spawnContact(level, origin.offset(6, 0, 2), "moon",
                "smoke:" + player.getUUID()) == contact, "branch identity cannot create a second moved actor");
            require(ExpansionOrganizations.spawnContact(level, origin.offset(5, 0, 2), "darkness",
                "smoke:" + player.getUUID()) == null, "branch cannot be rebound to another pathway");
            require(ExpansionOrganizations.spawnContact(level, origin.offset(6, 0, 2), "moon",
                "") == null, "blank branch has no persistent identity");
            // With the placement hook denying, an unseen branch id must not spawn a contact. The
            // hook is restored before returning.
            WorldService.setPlacementPermission((l, b) -> false);
            require(ExpansionOrganizations.spawnContact(level, origin.offset(6, 0, 2), "moon",
                "denied:" + player.getUUID()) == null, "new contact respects placement protection");
            WorldService.setPlacementPermission((l, b) -> true);
            return checks;
        } finally {
            // Runs on success and failure alike, so deny hooks set mid-test never outlive the run.
            WorldService.setUsePermission((p, b) -> true);
            WorldService.setPlacementPermission((l, b) -> true);
            for (Entity actor : actors) if (actor != null) actor.discard();
            state.contacts.remove("smoke:" + player.getUUID());
            for (String id : anchors) state.anchors.remove(id);
            // Marks the saved state changed so the removed contact and anchor entries are also
            // persisted.
            state.setDirty();
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            // Restores the 140 recorded states in recording order, with flag 3 so neighbours and
            // clients see each change.
            for (Map.Entry<BlockPos, BlockState> entry : restored.entrySet()) {
                level.setBlock(entry.getKey(), entry.getValue(), 3);
            }
        }
    }

    /**
     * Private constructor, since all members are static.
     */
    private ExpansionSourceSmoke() {
    }
}
