/*
 * Runs a scripted, in-process server check of the Traveller door, blink and counter-notebook
 * abilities, using two fake players, one zombie and one blaze on a temporary stone floor far from
 * spawn. Each scenario drives the real services (PlayerService actions, chat events, logout
 * handling, NBT save and load), steps game time by hand through advance or direct ticks, and
 * asserts the outcome through check. Scenarios share state and depend on their order: the same
 * probes, the zombie, the blocks map, the door runtime and the world clock carry over from one
 * scenario to the next. The finally block undoes permissions, runtimes, entities, blocks and game
 * time even when a check throws.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.TravellerRules;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Server fixture for Traveller door travel, blinking and the counter notebook. */
public final class TravellerDoorsSmoke {
    /**
     * Counts every check call, including the one that fails, so the value returned by run equals
     * the number of assertions passed.
     */
    private static int checks;
    private TravellerDoorsSmoke() {}

    /**
     * Fails fast: the first false condition aborts run with the reason, and the finally block in
     * run then restores the world.
     */
    private static void check(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("traveller_fixture: " + why);
    }

    /** Fake player whose successful teleports also snap its position immediately. */
    private static final class Probe extends FakePlayer {
        /**
         * Each probe gets a random UUID, so the two probes and any later runs never share
         * persistent data or door ownership.
         */
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmTraveller"));
            // Vulnerability is turned back on because the bookmark damage scenario needs
            // hurtServer to reduce health by the full 10.
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            // Marks the client as loaded because no real client will ever send that
            // acknowledgement to the fake connection.
            connection.markClientLoaded();
        }

        @Override public boolean teleportTo(ServerLevel level, double x, double y, double z,
                Set<Relative> relative, float yaw, float pitch, boolean camera) {
            // A fake player has no client to confirm a teleport, so snapping right after a
            // successful move keeps position() equal to the teleport target. The arrival-distance
            // checks below rely on that.
            boolean moved = super.teleportTo(level, x, y, z, relative, yaw, pitch, camera);
            if (moved) snapTo(x, y, z, yaw, pitch);
            return moved;
        }
    }

    /**
     * Advances only the world clock and the door module, one tick per loop, so game-time
     * cooldowns, charges and transit phases move forward without running a full server tick. For
     * example, advance(..., 200) moves the clock by 200 ticks, which is ten seconds at the
     * standard 20 ticks per second.
     */
    private static void advance(MinecraftServer server, ServerLevelData clock, int ticks) {
        for (int i = 0; i < ticks; i++) {
            clock.setGameTime(clock.getGameTime() + 1L);
            TravellerDoors.tickServer(server);
        }
    }

    /**
     * Resets a player to a known baseline before each scenario. It leaves any door session,
     * cancels pending casts, puts the player back in Survival, wipes occult state and saves a
     * fresh character with the given ability bound to the first slot. Later checks that compare
     * spirituality against 500 assume this baseline.
     */
    private static void ready(ServerPlayer p, String id, Vec3 at) {
        TravellerDoors.leave(p);
        RevampRuntime.cancel(p);
        p.setGameMode(GameType.SURVIVAL);
        p.setShiftKeyDown(false);
        p.snapTo(at.x, at.y, at.z, 0F, 0F);
        // A fresh OccultState resets sanity, which the sanity-upkeep scenarios then drain and
        // measure.
        OccultService.save(p, new OccultState());
        CharacterState c = CharacterState.adminSequence("door", 5);
        c.adminActing(100);
        check(c.bind(0, 0, id).allowed(), "Native binding: " + id);
        PlayerService.save(p, c);
    }

    private static void cast(ServerPlayer p) {
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
    }

    /**
     * Blocks the server thread until destination loading finishes. managedBlock keeps running
     * queued server tasks while it waits, and join then rethrows any loading failure instead of
     * letting it pass silently.
     */
    private static void loaded(MinecraftServer server, ServerPlayer p) {
        CompletableFuture<?> future = TravellerDoors.loadingForSmoke(p);
        server.managedBlock(future::isDone);
        future.join();
    }

    /**
     * Runs every scenario in order and returns the number of passed checks, or throws
     * IllegalStateException at the first failed check.
     */
    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean reads a JVM system property, so the fixture only runs when the
        // process was started with lotm.smoke set to true.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated_fixture_only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        long originalTime = clock.getGameTime();
        // A remote corner of the overworld keeps the fixture away from normal play areas. All
        // later positions are offsets from this base block.
        BlockPos base = new BlockPos(-7904, 288, -7904);
        Vec3 origin = Vec3.atBottomCenterOf(base);
        // The owner probe p casts the doors, and guest is a second player used to cross them and,
        // later, to receive a copied receipt.
        Probe p = new Probe(level), guest = new Probe(level);
        java.util.List<net.minecraft.world.entity.Entity> actors = new java.util.ArrayList<>();
        java.util.Map<BlockPos, BlockState> blocks = new java.util.LinkedHashMap<>();
        // The loaded-area helper is closed by try-with-resources after the finally block has run.
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            // Allows every use of the world first; the blink-protection scenario narrows this rule
            // briefly, and the finally block restores it.
            WorldService.setUsePermission((who, at) -> true);
            // Lays stone one block under y 288 across x -5..80 and z -5..36, which is 86 by 42, or
            // 3612 columns. That floor covers the origin, the remote target at +64/+12 and the
            // parking spots at +60 and +70. Each original block state is stored first so finally
            // can put it back.
            for (int x = -5; x <= 80; x++) for (int z = -5; z <= 36; z++) {
                BlockPos floor = base.offset(x, -1, z);
                blocks.put(floor, level.getBlockState(floor));
                level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            p.snapTo(origin.x, origin.y, origin.z, 0F, 0F);
            // The guest starts 60 blocks east, outside the door's frame, so it cannot cross by
            // accident.
            guest.snapTo(origin.x + 60, origin.y, origin.z, 0F, 0F);
            level.addNewPlayer(p); level.addNewPlayer(guest); area.ensureVisible();
            guest.setGameMode(GameType.ADVENTURE);

            // An old revision-1 save migrates to the current canonical ids on login.
            JsonObject old = JsonParser.parseString(CharacterState.adminSequence("door", 5).toJson()).getAsJsonObject();
            // Builds a revision-1 save by hand: two legacy ids in slots 0 and 1, plus a cooldown
            // keyed by the legacy ability's family id that expires 100 ticks from now. The exact
            // string is kept so the backup check can compare bytes.
            old.addProperty("revampRevision", 1);
            old.getAsJsonArray("bindings").set(0, new JsonPrimitive("door_5_viagem_espiritual"));
            old.getAsJsonArray("bindings").set(1, new JsonPrimitive("door_5_r2_linha_de_retorno"));
            JsonObject cooldown = new JsonObject();
            cooldown.addProperty(Catalog.INSTANCE.ability("door_5_viagem_espiritual").familyId(), clock.getGameTime() + 100);
            old.add("cooldowns", cooldown);
            String raw = old.toString();
            p.setData(LotmMod.CHARACTER, raw);
            RevampStorage.migrate(p);
            // Migration should raise the revision to 29, fold both legacy ids into one
            // revamp_door_viagem binding, empty slot 1 and carry the 100-tick cooldown over to the
            // new id.
            check(PlayerService.state(p).revampRevision() == 29
                    && PlayerService.state(p).bindings().getFirst().equals("revamp_door_viagem"),
                    "Current revision actual login migration");
            check(PlayerService.state(p).bindings().get(1).isEmpty(),
                    "Merged return/travel do not occupy two slots");
            check(PlayerService.state(p).cooldownRemaining("revamp_door_viagem", clock.getGameTime()) == 100,
                    "Largest old travel cooldown preserved");
            // The backup directory is per player UUID. The check scans every file in it, because
            // it only needs one file whose content is byte-for-byte the pre-migration JSON.
            Path backups = RevampStorage.root(p).resolve("character-backups/" + p.getUUID());
            try (java.util.stream.Stream<Path> paths = Files.list(backups)) {
                check(paths.anyMatch(path -> {
                    try { return Files.readString(path).equals(raw); } catch (Exception e) { return false; }
                }), "Exact old bytes backed up before migration");
            }

            // Server-authoritative scheduled opening, independent of the client handling the input.
            ready(p, "revamp_door_viagem", origin);
            // The cast only starts a preparation phase; the door itself is opened by the server
            // tick loop, so the opening cost is asserted only after 60 ticks have run.
            double before = PlayerService.state(p).spirituality();
            cast(p);
            check(TravellerDoors.busy(p) && !p.isSpectator(), "Hotbar starts preparation, not immediate spectator");
            p.snapTo(origin.x + 0.15, origin.y, origin.z, 90F, 0F); // small step and a turn
            advance(server, clock, 60);
            check(TravellerDoors.gateCount(server) == 1 && !p.isSpectator(),
                    "Walking/turning permits a fixed door to finish");
            // From the baseline of 500 spirituality, the opening commit should leave exactly
            // 474.4, a debit of 25.6.
            check(Math.abs(PlayerService.state(p).spirituality() - (before - 25.6)) < 0.001,
                    "Exact opening debit after commit");

            // The fixed door's frame is 2.75 blocks along +Z from the origin. Scenarios that
            // follow enter the door by snapping an entity onto this point.
            Vec3 frame = origin.add(0, 0, 2.75);
            p.setYRot(0F);
            guest.snapTo(frame.x, frame.y, frame.z, 0F, 0F);
            advance(server, clock, 1);
            // One tick after a non-owner touches the frame, it should be in spectator and counted
            // as phasing, while the gate stays open.
            check(guest.isSpectator() && TravellerDoors.phasing(guest), "Ordinary guest actually enters spectator mode");
            check(TravellerDoors.gateCount(server) == 1 && !p.isSpectator(), "Guest does not close owner's door");
            // A cancel_cast from the ui source is the same action the client sends when chat or
            // the journal opens, so it must not end the guest's transit.
            PlayerService.action(guest, new LotmNetwork.Action("cancel_cast", "ui", 0));
            check(guest.isSpectator(), "Opening chat or journal is not a transit cancellation");
            // The guest hovers 2 blocks up for 8 ticks and then dips 0.35 below the floor top in a
            // single step. The landing check must detect ground it passed through between ticks
            // and snap the guest back to frame.y.
            guest.snapTo(frame.x + 4, frame.y + 2, frame.z, 0F, 0F);
            advance(server, clock, 8);
            guest.snapTo(frame.x + 4, frame.y - 0.35, frame.z, 0F, 0F); // sinks below the floor top between ticks
            advance(server, clock, 1);
            // The guest was put in Adventure at setup, so this proves the mode saved on entry is
            // restored, rather than a default of Survival.
            check(!guest.isSpectator() && guest.gameMode.getGameModeForPlayer() == GameType.ADVENTURE,
                    "Swept ground contact restores the original Adventure mode");
            check(Math.abs(guest.getY() - frame.y) < 0.001 && !TravellerDoors.phasing(guest),
                    "Descending through a floor between ticks lands on its top");

            // The same native mob crosses, reloads as the same entity, and keeps self-owned data.
            Zombie z = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
            // Health 11, a custom name and a named stack of three diamonds give the crossing and
            // the reload distinct values to compare against.
            check(z != null, "Native mob created");
            z.snapTo(frame.x, frame.y, frame.z, 0F, 0F); z.setHealth(11F);
            z.setCustomName(Component.literal("Traveller original"));
            ItemStack originalItem = new ItemStack(Items.DIAMOND, 3);
            originalItem.set(DataComponents.CUSTOM_NAME, Component.literal("Original cargo"));
            z.setItemSlot(EquipmentSlot.MAINHAND, originalItem.copy());
            level.addFreshEntity(z); actors.add(z); area.ensureVisible();
            UUID identity = z.getUUID();
            advance(server, clock, 1);
            // The NBT snapshot below is taken during this phase, so it holds the mid-transit flags
            // for the reload test.
            check(z.noPhysics && z.isNoAi(), "Mob enters a short real no-physics phase");
            TagValueOutput save = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            z.saveWithoutId(save);
            advance(server, clock, 8);
            check(!z.noPhysics && !z.isNoAi() && !z.isNoGravity(), "Original mob physics, AI and gravity restored");
            check(z.getUUID().equals(identity) && z.getHealth() == 11F && ItemStack.matches(z.getMainHandItem(), originalItem),
                    "Same mob, same health and original item components/count");
            // The passenger must end at least 5.9 blocks from the frame and leave the owner's gate
            // open.
            check(z.position().distanceTo(frame) >= 5.9 && TravellerDoors.gateCount(server) == 1,
                    "Mob passes through without closing the door");
            Zombie restored = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
            // Loads a new zombie from the mid-transit snapshot and calls recover on it. Both the
            // no-physics and AI flags must be cleared, and the lotm_traveller_transit persistent
            // tag must be removed.
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), save.buildResult()));
            TravellerDoors.recover(restored);
            check(!restored.noPhysics && !restored.isNoAi() && !restored.getPersistentData().contains("lotm_traveller_transit"),
                    "Native mob NBT reload repairs an interrupted phase");
            restored.discard();

            // Only the owner's physical entry closes the fixed door; the owner then emerges in Survival.
            p.snapTo(frame.x, frame.y, frame.z, 0F, 0F);
            // The owner's own entry is what closes the fixed door, leaving zero gates.
            advance(server, clock, 1);
            check(p.isSpectator() && TravellerDoors.gateCount(server) == 0,
                    "Only owner's physical entry closes the gate");
            // The transit receipt must be in persistent data while the owner is in spectator, so a
            // save taken at that moment can restore the mode later.
            check(p.getPersistentData().contains("lotm_traveller_transit"),
                    "Recovery receipt exists before a persistent spectator save");
            // Same landing pattern as the guest: the owner hovers, then touches ground 8 blocks
            // east of the frame and should come back in Survival.
            p.snapTo(frame.x + 8, frame.y + 2, frame.z, 0F, 0F);
            advance(server, clock, 8);
            p.snapTo(frame.x + 8, frame.y, frame.z, 0F, 0F);
            advance(server, clock, 1);
            check(!p.isSpectator() && p.gameMode.getGameModeForPlayer() == GameType.SURVIVAL,
                    "Owner emerges in Survival");
            // Arrival must remove the receipt and every loading lease, so the counters return to
            // zero before the next scenario.
            check(!p.getPersistentData().contains("lotm_traveller_transit") && TravellerDoors.leases(server) == 0,
                    "Arrival removes receipt and temporary tickets");

            // Manual coordinates use private validation and an authoritative remote endpoint.
            ready(p, "revamp_door_viagem", origin);
            // Casting while sneaking switches the bound door into coordinate entry rather than a
            // fixed door; shift is released right away so later casts are not affected.
            p.setShiftKeyDown(true); cast(p); p.setShiftKeyDown(false);
            check(TravellerDoors.awaiting(p), "Shift + bound skill requests coordinates");
            PlayerService.action(p, new LotmNetwork.Action("cancel_cast", "ui", 0));
            check(TravellerDoors.awaiting(p), "Chat-open cancellation preserves coordinate request");
            // The message is fed through the real chat event. The check expects it to be
            // cancelled, so it stays private, to cost nothing and to leave the request open for
            // another try.
            ServerChatEvent invalid = new ServerChatEvent(p, "1, 64, 2", Component.literal("fixture"));
            NeoForge.EVENT_BUS.post(invalid);
            check(invalid.isCanceled() && TravellerDoors.awaiting(p) && PlayerService.state(p).spirituality() == 500,
                    "Invalid private chat input spends nothing and permits retry");
            // With base at -7904, 288, -7904 the target block is -7840, 288, -7892. The target
            // Vec3 is that block's bottom centre, about 65.1 blocks from the origin (a 64 by 12
            // offset).
            int x = base.getX() + 64, y = base.getY(), zc = base.getZ() + 12;
            Vec3 target = new Vec3(x + 0.5, y, zc + 0.5);
            ServerChatEvent valid = new ServerChatEvent(p, x + " " + y + " " + zc, Component.literal("fixture"));
            NeoForge.EVENT_BUS.post(valid);
            check(valid.isCanceled() && !TravellerDoors.awaiting(p) && TravellerDoors.busy(p),
                    "Valid negative coordinate message becomes a private server-owned opening");
            // Loading of the destination has to finish before the 60 opening ticks; otherwise the
            // paired door could not be placed at the remote end.
            loaded(server, p);
            advance(server, clock, 60);
            area.ensureVisible();
            check(TravellerDoors.gateCount(server) == 1, "Paired remote door opened after bounded destination loading");
            // The expected balance is rebuilt from TravellerRules.opening at the real
            // origin-to-target distance, so the check tracks any change to the cost formula.
            double openPaid = 500 - TravellerRules.opening(origin.distanceTo(target));
            check(Math.abs(PlayerService.state(p).spirituality() - openPaid) < 0.001,
                    "Real distance surcharge debited once");
            before = PlayerService.state(p).spirituality();
            // Over 20 ticks, one second, the drop must equal TravellerRules.upkeep for the same
            // distance, which ties upkeep to a per-second rate.
            advance(server, clock, 20);
            check(Math.abs(before - PlayerService.state(p).spirituality()
                    - TravellerRules.upkeep(origin.distanceTo(target))) < 0.001,
                    "Paired door pays continuous distance-scaled upkeep");

            // A live creature to the opener's side crosses as its own identity and equipment.
            z.snapTo(frame.x, frame.y, frame.z, 0F, 0F);
            // One tick to enter and eight to cross. The zombie must then stand on the exact target
            // point with its UUID, item and AI intact.
            advance(server, clock, 1); advance(server, clock, 8);
            check(z.position().distanceToSqr(target) < 0.001 && z.getUUID().equals(identity)
                    && ItemStack.matches(z.getMainHandItem(), originalItem) && !z.isNoAi(),
                    "Coordinate door preserves the real mob and equipment too");
            check(TravellerDoors.gateCount(server) == 1, "Coordinate mob passenger does not close paired door");
            // Moves the zombie 4 blocks off the remote frame so it cannot re-enter during the
            // guest and owner crossings.
            z.snapTo(target.x + 4, target.y, target.z, 0F, 0F);

            // The guest, still in Adventure from setup, must arrive at the target's block centre
            // and come out of spectator.
            guest.snapTo(frame.x, frame.y, frame.z, 0F, 0F);
            advance(server, clock, 1); advance(server, clock, 8);
            check(!guest.isSpectator() && guest.position().distanceToSqr(target) < 0.001,
                    "Guest reaches the exact requested block center in original mode");
            check(TravellerDoors.gateCount(server) == 1, "Guest's coordinate crossing leaves door open");
            p.snapTo(frame.x, frame.y, frame.z, 0F, 0F);
            advance(server, clock, 1); advance(server, clock, 8);
            check(!p.isSpectator() && p.position().distanceToSqr(target) < 0.001
                    && TravellerDoors.gateCount(server) == 0,
                    "Owner crosses the paired door and closes both ends");
            check(TravellerDoors.leases(server) == 0, "Paired door leaves no loading tickets");

            // One occupied real destination rejects before paying and leaves no partial portal.
            guest.snapTo(origin.x + 60, origin.y, origin.z + 24, 0F, 0F);
            // Parks the guest and the zombie on the floor away from both frames so they cannot
            // trigger the next doors.
            z.snapTo(origin.x + 70, origin.y, origin.z + 24, 0F, 0F);
            ready(p, "revamp_door_viagem", origin);
            p.setShiftKeyDown(true); cast(p); p.setShiftKeyDown(false);
            BlockPos blocked = BlockPos.containing(target);
            // putIfAbsent keeps the first recorded original for this position if one is already
            // stored, so finally restores the true pre-fixture block.
            blocks.putIfAbsent(blocked, level.getBlockState(blocked));
            level.setBlock(blocked, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            TravellerDoors.acceptCoordinates(p, x + " " + y + " " + zc);
            loaded(server, p); advance(server, clock, 60);
            // An occupied destination must be refused before any cost: spirituality stays at the
            // 500 baseline, and no gate or lease is left behind.
            check(TravellerDoors.gateCount(server) == 0 && PlayerService.state(p).spirituality() == 500
                    && TravellerDoors.leases(server) == 0, "Obstructed remote arrival: no debit, gate or ticket leak");

            level.setBlock(blocked, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            // With SP exhausted, upkeep is paid in sanity; running out of sanity closes the portal.
            ready(p, "revamp_door_viagem", origin);
            // Opens the fixed door, then drains spirituality in steps of at most 200 until it
            // reaches zero.
            cast(p); advance(server, clock, 60);
            CharacterState empty = PlayerService.state(p);
            while (empty.spirituality() > 0) empty.spendSpirituality(Math.min(200, empty.spirituality()));
            PlayerService.save(p, empty);
            double sane = OccultService.state(p).sanity;
            // With no spirituality left, one second of upkeep must take sanity instead while the
            // gate stays open.
            advance(server, clock, 20);
            check(TravellerDoors.gateCount(server) > 0 && OccultService.state(p).sanity < sane,
                    "zero SP maintains the portal through paid sanity");
            // Setting sanity to zero leaves nothing to pay with, so the next second must close the
            // gate and release every lease.
            OccultState exhausted = OccultService.state(p); exhausted.sanity = 0; OccultService.save(p, exhausted);
            advance(server, clock, 20);
            check(TravellerDoors.gateCount(server) == 0 && TravellerDoors.leases(server) == 0,
                    "no sanity closes the portal and releases tickets");

            // Running out of Spirituality and sanity while already inside must not trap the player
            // in spectator.
            ready(p, "revamp_door_viagem", origin); cast(p); advance(server, clock, 60);
            // The owner enters, spirituality is drained, and then the owner hovers 2 blocks above
            // the frame, so no ground contact ends the transit on its own.
            p.snapTo(frame.x, frame.y, frame.z, 0F, 0F); advance(server, clock, 1);
            CharacterState spent = PlayerService.state(p);
            while (spent.spirituality() > 0) spent.spendSpirituality(Math.min(200, spent.spirituality()));
            PlayerService.save(p, spent);
            // Sanity hits zero mid-flight; the closing path must still bring the owner out of
            // spectator rather than leaving them stuck in the air.
            p.snapTo(frame.x, frame.y + 2, frame.z, 0F, 0F);
            advance(server, clock, 20);
            exhausted = OccultService.state(p); exhausted.sanity = 0; OccultService.save(p, exhausted);
            advance(server, clock, 20);
            check(!p.isSpectator() && !TravellerDoors.phasing(p) && TravellerDoors.leases(server) == 0,
                    "Out of Spirituality during flight never traps the player in spectator");

            // Logging out mid-transit restores the game mode and releases tickets.
            ready(p, "revamp_door_viagem", origin); cast(p); advance(server, clock, 60);
            p.snapTo(frame.x, frame.y, frame.z, 0F, 0F); advance(server, clock, 1);
            check(p.isSpectator(), "Entered before logout");
            // Posts a real logout event through PlayerService. Restoring the mode must happen
            // there, not in a later tick.
            PlayerService.logout(new PlayerEvent.PlayerLoggedOutEvent(p));
            check(!p.isSpectator() && !TravellerDoors.phasing(p) && TravellerDoors.leases(server) == 0,
                    "Actual logout handler restores mode and releases all tickets");

            // A copied receipt on a player with no live transit session still restores its mode.
            ready(p, "revamp_door_viagem", origin); cast(p); advance(server, clock, 60);
            p.snapTo(frame.x, frame.y, frame.z, 0F, 0F); advance(server, clock, 1);
            // Copies the owner's live receipt. requestExit then ends the owner's session, so the
            // guest holds a receipt with no matching runtime session.
            CompoundTag receipt = p.getPersistentData()
                    .getCompoundOrEmpty("lotm_traveller_transit").copy();
            TravellerDoors.requestExit(p);
            // The guest is forced into spectator with the owner's receipt. recover must restore
            // the mode the receipt records, Survival, not the guest's own Adventure, and then drop
            // the tag.
            guest.getPersistentData().put("lotm_traveller_transit", receipt);
            guest.setGameMode(GameType.SPECTATOR);
            TravellerDoors.recover(guest);
            check(!guest.isSpectator() && guest.gameMode.getGameModeForPlayer() == GameType.SURVIVAL
                    && !guest.getPersistentData().contains("lotm_traveller_transit"),
                    "Saved player receipt restores mode without a live runtime session");
            guest.snapTo(origin.x + 60, origin.y, origin.z + 24, 0F, 0F);
            ready(p, "revamp_door_salto", origin);
            // Clears any stored blink record, so the first check can expect one charge left after
            // one blink.
            p.getPersistentData().remove("lotm_traveller_blink");
            // Aim slightly below the horizon; the blink follows the aim captured at cast time.
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    origin.add(10, -0.01, 0));
            // Turning to yaw 180 after the cast proves the blink uses the direction captured at
            // cast time, not the one at resolve time.
            cast(p); p.setYRot(180F);
            advance(server, clock, 7);
            // Seven ticks after the cast the player should be more than 8 blocks east, with one of
            // two charges remaining.
            check(p.getX() > origin.x + 8 && TravellerDoors.charges(p).available(clock.getGameTime()) == 1,
                    "First blink follows captured aim after turning");
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    origin.add(20, -0.01, 0));
            cast(p); advance(server, clock, 7);
            check(p.getX() > origin.x + 18 && TravellerDoors.charges(p).available(clock.getGameTime()) == 0,
                    "Second independent charge works before ten seconds");
            Vec3 afterTwo = p.position(); before = PlayerService.state(p).spirituality();
            cast(p); advance(server, clock, 8);
            check(p.position().distanceToSqr(afterTwo) < 0.001 && PlayerService.state(p).spirituality() == before,
                    "Third blink cannot spend or move");
            // The two blinks together must have taken exactly 25.6 from the 500 baseline, and the
            // refused third blink nothing.
            check(Math.abs(before - 474.4) < 0.001, "Exactly two actual blink costs");
            // Both charges must come back from game time alone, with no other action.
            advance(server, clock, 200); // 10 seconds of game time regenerates both
            check(TravellerDoors.charges(p).available(clock.getGameTime()) == 2,
                    "Both charges really regenerate by game time");
            p.snapTo(origin.x, origin.y, origin.z, 0F, 0F);
            // The look direction is still the one set for the second blink, since no lookAt runs
            // after the snap; this blink must travel more than 15 blocks along +Z and find the
            // floor.
            cast(p); advance(server, clock, 7);
            // Facing straight ahead (+Z), the blink must still land on the floor.
            check(p.getZ() > origin.z + 15 && TravellerDoors.charges(p).available(clock.getGameTime()) == 1,
                    "Horizontal blink finds the real floor without demanding a precise downward angle");

            // Protected arrival has no Spirituality or charge cost, then normal permission returns.
            advance(server, clock, 200);
            // Charges are full again after 200 ticks. The player starts at base x + 20.5 and aims
            // at x + 30.5, beyond the permission limit set on the next line.
            p.snapTo(origin.x + 20, origin.y, origin.z, 0F, 0F);
            // Use is allowed only below base x + 25, so a landing further east is refused. The
            // check expects that refusal to cost neither a charge nor spirituality.
            WorldService.setUsePermission((who, at) -> at.getX() < base.getX() + 25);
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    origin.add(30, -0.01, 0));
            before = PlayerService.state(p).spirituality();
            cast(p); advance(server, clock, 7);
            check(PlayerService.state(p).spirituality() == before
                    && TravellerDoors.charges(p).available(clock.getGameTime()) == 2,
                    "Protected blink arrival consumes no charge or SP");
            WorldService.setUsePermission((who, at) -> true);

            // A destination opened at the owner's own position must not count as entering.
            ready(p, "revamp_door_viagem", origin);
            p.setShiftKeyDown(true); cast(p); p.setShiftKeyDown(false);
            // The coordinates name the base block, which is the owner's own position, so the
            // remote door forms around the owner.
            TravellerDoors.acceptCoordinates(p, base.getX() + " " + base.getY() + " " + base.getZ());
            loaded(server, p); advance(server, clock, 60);
            check(!p.isSpectator() && TravellerDoors.gateCount(server) == 1,
                    "A destination opening around the owner does not count as entering");
            // Leaving the near-side frame and deliberately returning proves active ownership.
            p.snapTo(origin.x + 4, origin.y, origin.z, 0F, 0F); advance(server, clock, 1);
            // The owner steps 4 blocks away, then enters the near frame on purpose. The crossing
            // should land on the origin, the remote end, and close both doors.
            p.snapTo(frame.x, frame.y, frame.z, 0F, 0F); advance(server, clock, 1); advance(server, clock, 8);
            check(!p.isSpectator() && p.position().distanceToSqr(origin) < 0.001
                    && TravellerDoors.gateCount(server) == 0,
                    "Owner deliberately crossing a nearby door closes it correctly");

            // A witnessed attack is recorded in the player's notebook; selecting a page does not
            // consume it, reproducing it does.
            ready(p, "revamp_door_registrar", origin);
            // The blaze has no AI, so only the fireball added below counts as its attack. It sits
            // 8 blocks along +Z from the owner, who looks straight at its eyes.
            Blaze b = EntityTypes.BLAZE.create(level, EntitySpawnReason.EVENT);
            check(b != null, "Countermeasure source created");
            b.setNoAi(true); b.snapTo(origin.x, origin.y, origin.z + 8, 0F, 0F);
            level.addFreshEntity(b); actors.add(b); area.ensureVisible();
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    b.getEyePosition());
            cast(p);
            SmallFireball fire = new SmallFireball(level, b, new Vec3(0, 0, 1));
            fire.setPos(b.getEyePosition());
            level.addFreshEntity(fire); actors.add(fire);
            // The recording exists right after the fireball is added, before any tick runs.
            check(RevampTransfers.counterSource(p) != null,
                    "Actual witnessed manifestation supplies a durable recording");
            UUID recordedToken = RevampTransfers.counterSource(p).id();
            CharacterState counter = PlayerService.state(p);
            // The legacy notebook id is still accepted for slot 1 but is stored as
            // revamp_door_repertorio.
            check(counter.bind(0, 1, "door_6_r2_caderno_de_contramedidas").allowed(),
                    "Old counter binding remains accepted");
            check(counter.bindings().get(1).equals("revamp_door_repertorio"),
                    "Old generic defence canonicalizes to the specified notebook");
            PlayerService.save(p, counter);
            // A shift-held magician_aux on slot 1 marks a favourite; the plain cast then selects
            // the page, and the page token must match the recorded one.
            p.setShiftKeyDown(true); PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 1));
            p.setShiftKeyDown(false); PlayerService.action(p, new LotmNetwork.Action("cast", "", 1));
            check(RevampStorage.book(p).page().token().equals(recordedToken),
                    "Manual favourite selects the actual witnessed page");
            check(RevampStorage.book(p).pages.size() == 1, "Selecting does not consume or duplicate the recording");

            // A selected bookmark grants no damage resistance.
            p.setHealth(20F); p.setInvulnerableTime(0); p.damageCooldownTime = 0;
            // The hit is tagged with a power id but uses the generic damage source. Full 10 damage
            // from 20 health shows the selected bookmark adds no resistance.
            PowerDamage.tagged("door_8_r2_fagulha_precisa",
                    () -> p.hurtServer(level, level.damageSources().generic(), 10F));
            check(Math.abs(p.getHealth() - 10F) < 0.01,
                    "A bookmark does not invent generic percentage damage resistance");

            CharacterState replay = PlayerService.state(p);
            check(replay.bind(0, 2, "revamp_door_reproduzir").allowed(), "Separate reproduction is available");
            PlayerService.save(p, replay);
            before = PlayerService.state(p).spirituality();
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 2));
            // Ticks the runtime and spell bolts by hand, ten times, because advance only drives
            // the door module and the reproduction resolves through these two.
            for (int i = 0; i < 10; i++) {
                clock.setGameTime(clock.getGameTime() + 1L);
                RevampRuntime.tick(p); SpellBolts.tick(p);
            }
            // Reproduction must remove the single page and its favourite, and it must cost
            // spirituality.
            check(RevampStorage.book(p).pages.isEmpty(),
                    "Explicit reproduction consumes the same original charge exactly once");
            check(RevampStorage.book(p).favorites.isEmpty(),
                    "Actual reproduction atomically prunes the spent bookmark");
            check(PlayerService.state(p).spirituality() < before, "Reproduction pays the actual spiritual cost");

            // The final state must show no doors and no loading leases left over from any
            // scenario.
            check(TravellerDoors.leases(server) == 0 && TravellerDoors.gateCount(server) == 0,
                    "No runtime or ticket leak at fixture completion");

            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            // Summary flags written next to the check count. The false values record conditions
            // this fixture does not cover: a connected client, real multiplayer and a full server
            // restart.
            report.addProperty("modulesExercised", 2);
            report.addProperty("nativeGameModes", true);
            report.addProperty("nativeMobNbt", true);
            report.addProperty("privateChat", true);
            report.addProperty("spectatorRecoveryReceipts", true);
            report.addProperty("clientOpened", false);
            report.addProperty("connectedMultiplayer", false);
            report.addProperty("abruptWholeServerRestart", false);
            // A relative path, so the report is written under the process's working directory;
            // createDirectories makes the parent folder first.
            java.nio.file.Path file = java.nio.file.Path.of("build-reports/0320/traveller-server.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // Cleanup runs even after a failed check. It resets permissions, door sessions and
            // runtimes, then discards the spawned entities.
            WorldService.setUsePermission((who, at) -> true);
            TravellerDoors.leave(p); TravellerDoors.leave(guest);
            RevampRuntime.clear(p); RevampRuntime.clear(guest);
            for (var actor : actors) if (!actor.isRemoved()) actor.discard();
            // The LinkedHashMap replays the originals in the order they were recorded, putting
            // every changed floor and target block back.
            for (var entry : blocks.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_CLIENTS);
            for (Probe actor : List.of(p, guest))
                actor.level().removePlayerImmediately(actor, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
            // The clock is set back last, so game time is the same as before the fixture despite
            // all the manual ticks.
            clock.setGameTime(originalTime);
        }
    }
}
