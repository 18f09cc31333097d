/*
 * Runs server-side checks on drinking Beyonder potions and on the stacks that are rejected, then
 * writes a JSON report and returns how many checks ran. Each scenario uses a fresh Probe, a fake
 * player whose advancement file goes to a temporary folder. The scenarios all start from the
 * catalogue fool_9 potion: plain drinks in creative and survival, ten bookless drinks with chosen
 * identities after an NBT round trip, and replays of copied stacks by other players. They also
 * cover rejected drinks and right-clicks on characteristics. The static checks counter and the
 * players list are shared across the run, and the finally block always discards every probe and
 * deletes the folder.
 */
package br.com.dalnoren.item;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.PlayerService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.registries.DeferredItem;

/** Smoke test for drinking potions with and without a read formula, run inside the isolated fixture server. */
public final class PotionAccessSmoke {
    /**
     * Set to zero at the start of run and returned at its end, so the result counts only that
     * run's checks.
     */
    private static int checks;

    /**
     * Counts a check before testing it, so a failing check is counted; its exception ends run
     * before any report is written.
     */
    private static void check(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("Potion access: " + why);
    }

    /** Temporary fake player whose advancements are stored in the test folder. */
    private static final class Probe extends net.neoforged.neoforge.common.util.FakePlayer {
        /**
         * Per-probe tracker writing to the test folder, which keeps probe progress out of the
         * server's player data.
         */
        private net.minecraft.server.PlayerAdvancements advancements;

        Probe(net.minecraft.server.level.ServerLevel level, Path folder) {
            // A random UUID per probe gives each one its own advancement file name, <uuid>.json,
            // inside the folder.
            super(level, new com.mojang.authlib.GameProfile(UUID.randomUUID(), "LotmPotionAccess"));
            var server = level.getServer();
            advancements = new net.minecraft.server.PlayerAdvancements(server.getFixerUpper(),
                    server.getPlayerList(), server.getAdvancements(), folder.resolve(getUUID() + ".json"), this);
            // Sets an ordinary vulnerable survival player so item use follows normal player rules;
            // the first loop in run changes the mode afterwards.
            setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }

        @Override public net.minecraft.server.PlayerAdvancements getAdvancements() {
            // The field is still null during the super constructor, so any call made there falls
            // back to the inherited tracker.
            return advancements == null ? super.getAdvancements() : advancements;
        }
    }

    /**
     * Records every probe so the finally block in run can stop, clear and discard it even when a
     * check throws midway.
     */
    private static Probe player(net.minecraft.server.level.ServerLevel level, Path folder, List<Probe> players) {
        Probe p = new Probe(level, folder);
        players.add(p);
        return p;
    }

    /**
     * Runs the potion access checks in the isolated smoke fixture, writes a report and returns the
     * number of checks performed.
     */
    public static int run(net.minecraft.server.MinecraftServer server) throws Exception {
        // Boolean.getBoolean is true only when the JVM property lotm.smoke equals "true", ignoring
        // case.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated fixture only");
        checks = 0;
        var level = server.overworld();
        var players = new ArrayList<Probe>();
        Path folder = Files.createTempDirectory(server.getWorldPath(LevelResource.ROOT), "potion-access-");
        // Registry-aware ops let registry-backed item components encode and decode through
        // ItemStack.CODEC.
        var ops = net.minecraft.resources.RegistryOps.create(net.minecraft.nbt.NbtOps.INSTANCE,
                server.registryAccess());
        List<ItemStack> catalogue = CreativeContent.stacks(CreativeContent.Category.POTIONS);
        ItemStack prototype = catalogue.stream()
                .filter(s -> s.is(LotmMod.item("potion_fool_9"))).findFirst().orElseThrow();
        // Expects exactly 198 catalogue potions and a fool_9 prototype without POTION_IDENTITY, so
        // every copy below starts out plain.
        check(catalogue.size() == 198
                        && !prototype.has(LotmMod.POTION_IDENTITY.get()),
                "ordinary creative catalogue exposes actual plain potions");
        try {
            // A fresh probe per mode keeps the creative drink's sequence and sanity from affecting
            // the survival check.
            for (GameType mode : List.of(GameType.CREATIVE, GameType.SURVIVAL)) {
                Probe p = player(level, folder, players);
                p.setGameMode(mode);
                ItemStack s = prototype.copy();
                p.setItemInHand(InteractionHand.MAIN_HAND, s);
                check(PlayerService.state(p).knownBooks().isEmpty(), "catalogue potion requires no read formula");
                check(s.getItem().use(level, p, InteractionHand.MAIN_HAND) == InteractionResult.CONSUME,
                        "catalogue potion starts drinking in " + mode);
                // Completes the drink; the stack is expected to be empty afterwards in creative as
                // well as survival.
                s.getItem().finishUsingItem(s, level, p);
                check(s.isEmpty() && PlayerService.state(p).sequenceId().equals("fool_9"), "catalogue potion grants actual sequence in " + mode);
                check(OccultService.state(p).sanity == 100, "catalogue potion does not acquire bookless brewing penalty in " + mode);
            }

            // Exercise every permitted bookless cost from 1 to 10.
            var observed = new java.util.TreeSet<Integer>();
            // Random base keeps the receipt identities of this run distinct.
            long base = Math.floorMod(UUID.randomUUID().getLeastSignificantBits(), 1_000_000_000L) * 10L;
            // The UUID low bits are base + cost - 1, and base is a multiple of 10, so (low bits
            // mod 10) + 1 equals cost; with base 30 and cost 4, the low bits are 33.
            for (int cost = 1; cost <= 10; cost++) {
                Probe p = player(level, folder, players);
                ItemStack s = prototype.copy();
                String identity = new UUID(0L, base + cost - 1L).toString();
                s.set(LotmMod.POTION_IDENTITY.get(), identity);
                s.set(LotmMod.POTION_UNGUIDED.get(), true);
                // Round-trip the stack through the native NBT codec.
                Tag saved = ItemStack.CODEC.encodeStart(ops, s).getOrThrow();
                // s is replaced by the decoded stack, so every later check sees only what survived
                // the codec.
                s = ItemStack.CODEC.parse(ops, saved).getOrThrow();
                check(s.getOrDefault(LotmMod.POTION_UNGUIDED.get(), false)
                        && identity.equals(s.get(LotmMod.POTION_IDENTITY.get())), "native inventory/NBT preserves bookless origin and identity");
                // Copied after the reload but before drinking, so it keeps the same identity and
                // unguided flag, and it is later offered to another player.
                ItemStack replay = s.copy();
                p.setItemInHand(InteractionHand.MAIN_HAND, s);
                check(s.getItem().use(level, p, InteractionHand.MAIN_HAND) == InteractionResult.CONSUME, "bookless potion starts without reading book");
                s.getItem().finishUsingItem(s, level, p);
                check(s.isEmpty() && PlayerService.state(p).sequenceId().equals("fool_9"), "bookless potion commits real progression");
                // A fresh probe starts at sanity 100, so the drink must remove exactly cost; with
                // cost 4 it must leave 96.
                check(OccultService.state(p).sanity == 100 - cost, "fixed potion receipt pays exact bounded cost after reload: " + cost);
                observed.add(cost);
                Probe other = player(level, folder, players);
                // A fresh probe replaying the copied stack must be refused, gain no sequence, keep
                // full sanity, and leave the copy's count at 1.
                check(!PlayerService.consume(other, "fool_9", replay)
                        && PlayerService.state(other).currentSequence() == null
                        && OccultService.state(other).sanity == 100
                        && replay.getCount() == 1,
                        "copied consumed receipt cannot grant progression or charge sanity to another player");
            }
            // Compared as a sorted set, so the check fails if any cost from 1 to 10 was missed.
            check(observed.equals(new java.util.TreeSet<>(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10))),
                    "all ten permitted sanity costs exercised through native consumption");

            // One probe serves all the rejection checks below, so each refused consume must leave
            // its sequence and sanity untouched for the next one.
            Probe denied = player(level, folder, players);
            ItemStack wrong = prototype.copy();
            // The fool_9 stack is offered under the sun_9 sequence; a refusal must also leave it
            // without an identity.
            check(!PlayerService.consume(denied, "sun_9", wrong)
                    && !wrong.has(LotmMod.POTION_IDENTITY.get()), "item identity cannot claim another Pathway");
            // A creative stack cannot skip straight to Sequence 8.
            ItemStack higher = new ItemStack(LotmMod.item("potion_fool_8"));
            check(!PlayerService.consume(denied, "fool_8", higher)
                    && !higher.has(LotmMod.POTION_IDENTITY.get()) && OccultService.state(denied).sanity == 100, "creative potion cannot skip first Sequence or charge a rejected drink");
            ItemStack malformed = prototype.copy();
            malformed.set(LotmMod.POTION_IDENTITY.get(), "invalid");
            // Here the identity is already set to a non-UUID string, and consume must still refuse
            // it and leave no current sequence.
            check(!PlayerService.consume(denied, "fool_9", malformed)
                    && PlayerService.state(denied).currentSequence() == null, "malformed existing receipt remains rejected");

            // Right-clicking a characteristic must not change the stack, the open menu or the character state.
            AbstractContainerMenu menu = denied.containerMenu;
            String character = PlayerService.state(denied).toJson();
            double sanity = OccultService.state(denied).sanity;
            for (DeferredItem<OccultContent.Characteristic> c : OccultContent.CHARACTERISTICS.values())
                for (InteractionHand hand : InteractionHand.values()) {
                    // A count of 2 shows whether use shrinks the stack.
                    ItemStack s = new ItemStack(c.get(), 2);
                    denied.setItemInHand(hand, s);
                    check(s.getItem().use(level, denied, hand) == InteractionResult.PASS && s.getCount() == 2
                            && denied.containerMenu == menu
                            && PlayerService.state(denied).toJson().equals(character)
                            && OccultService.state(denied).sanity == sanity,
                            "characteristic right-click has no item action in " + hand);
                }

            // LinkedHashMap keeps the insertion order of the keys in the written JSON.
            LinkedHashMap<String, Object> report = new LinkedHashMap<>();
            report.put("status", "PASS"); report.put("checks", checks);
            report.put("creativeAndSurvivalDrinks", true);
            report.put("booklessCosts", observed); report.put("nativeNbtOriginRoundtrip", true);
            report.put("duplicateReceiptRejected", true);
            report.put("clientOpened", false); report.put("connectedMultiplayer", false);
            // A relative path, resolved against the server process's working directory.
            Path out = Path.of("build-reports/0771/potion-access-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // Stops item use and clears advancement triggers before discarding each probe.
            for (Probe p : players) { p.stopUsingItem(); p.getAdvancements().clearTriggers(); p.discard(); }
            // The folder holds only the probes' advancement files, so they go before the folder.
            try (var files = Files.list(folder)) { for (Path file : files.toList()) Files.deleteIfExists(file); }
            Files.deleteIfExists(folder);
        }
    }

    private PotionAccessSmoke() { }
}
