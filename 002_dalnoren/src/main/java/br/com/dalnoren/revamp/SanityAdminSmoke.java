/*
 * Checks the operator-only `lotm admin sanity` commands through the server's real command
 * dispatcher. It sets four levels and expects each to map to its madness tier and be stored in the
 * player's attachment. It then checks fractional and clamped addition, self and target queries,
 * refusal of out-of-range values and of unprivileged callers, and that a restore cancels a running
 * madness timeline. It also confirms that progression, inventory and the loss-of-control gamerule
 * stay unchanged, sets that gamerule back at the end, and writes a JSON PASS report.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.GameplayRules;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.presentation.MadnessTimeline;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.GsonBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SanityAdminSmoke {
    public static int run(MinecraftServer server) throws Exception {
        try (var f = new SeaFixture(server, 21216)) {
            var p = f.p;
            // Fool 9 and three diamonds in slot 7 are markers that must come through every sanity
            // command unchanged.
            PlayerService.save(p, CharacterState.adminSequence("fool", 9));
            p.getInventory().setItem(7, new ItemStack(Items.DIAMOND, 3));
            // The operator source is placed at the player. The player's own source stack must not
            // be able to use the subtree.
            var source = server.createCommandSourceStack().withEntity(p).withLevel(f.l).withPosition(p.position());
            var dispatch = server.getCommands().getDispatcher();
            var node = dispatch.getRoot().getChild("lotm").getChild("admin").getChild("sanity");
            f.ck(node != null && node.canUse(source) && !node.canUse(p.createCommandSourceStack()), "operator-only sanity subtree");
            var before = PlayerService.state(p).toJson();
            boolean rule = f.l.getGameRules().get(GameplayRules.LOSS_OF_CONTROL.get());
            // Index i maps to tier i + 1: 75 → 1, 50 → 2, 25 → 3, 5 → 4.
            int[] levels = {75, 50, 25, 5};
            for (int i = 0; i < levels.length; i++) {
                f.ck(dispatch.execute("lotm admin sanity set @s " + levels[i], source) == 1, "native set accepted");
                f.near(OccultService.state(p).sanity, levels[i], "exact requested sanity");
                f.ck(MadnessTimeline.tier(OccultService.state(p).sanity) == i + 1, "requested native cosmetic severity");
                f.ck(OccultState.read(p.getData(LotmMod.OCCULT)).sanity == levels[i], "sanity persisted in real attachment");
            }
            f.ck(
                    PlayerService.state(p).toJson().equals(before)
                            && p.getInventory().countItem(Items.DIAMOND) == 3
                            && f.l.getGameRules().get(GameplayRules.LOSS_OF_CONTROL.get()) == rule,
                    "sanity command preserves progression inventory and gamerule");
            // Starting from 5, adding -3.5 gives 1.5. Adding 100 then has to clamp to 100.
            f.ck(dispatch.execute("lotm admin sanity add @s -3.5", source) == 1
                            && OccultService.state(p).sanity == 1.5,
                    "fractional subtraction");
            f.ck(dispatch.execute("lotm admin sanity add @s 100", source) == 1
                            && OccultService.state(p).sanity == 100,
                    "addition clamps to maximum");
            f.ck(dispatch.execute("lotm admin sanity get @s", source) == 1
                            && dispatch.execute("lotm admin sanity get", source) == 1,
                    "target and self queries");
            // Setting 101 has to throw `CommandSyntaxException` at parse time and leave sanity at
            // 100.
            boolean invalid = false;
            try {
                dispatch.execute("lotm admin sanity set @s 101", source);
            } catch (CommandSyntaxException expected) {
                invalid = true;
            }
            f.ck(invalid && OccultService.state(p).sanity == 100, "invalid numeric range does not mutate");
            invalid = false;
            try {
                dispatch.execute("lotm admin sanity set @s 5", p.createCommandSourceStack());
            } catch (CommandSyntaxException expected) {
                invalid = true;
            }
            f.ck(invalid && OccultService.state(p).sanity == 100, "unprivileged dispatcher cannot set sanity");
            // With seed 54 and sanity 5, ticks at 0 and 61 must reach stage 4 with a whisper
            // pulse. After the restore, the tick at 62 must stop and bring stage and opacity to 0.
            var scene = new MadnessTimeline(54L);
            dispatch.execute("lotm admin sanity set @s 5", source);
            scene.tick(0, OccultService.state(p).sanity, "fool", true);
            var pulse = scene.tick(61, OccultService.state(p).sanity, "fool", true);
            f.ck(scene.stage() == 4 && pulse.whisper(), "actual scheduler emits a low-sanity whisper pulse");
            dispatch.execute("lotm admin sanity restore @s", source);
            pulse = scene.tick(62, OccultService.state(p).sanity, "fool", true);
            f.ck(pulse.stop() && scene.stage() == 0 && scene.opacity(62) == 0.0F,
                    "restoration cancels actual cosmetic timeline");
            // With loss of control turned off, setting sanity to 0 and then running one occult
            // tick must leave sanity at 1 or more and the sequence still at `fool_9`.
            dispatch.execute("gamerule lotm:allow_loss_of_control false", source);
            dispatch.execute("lotm admin sanity set @s 0", source);
            OccultService.tick(p);
            f.ck(OccultService.state(p).sanity >= 1
                            && PlayerService.state(p).sequenceId().equals("fool_9"),
                    "zero follows existing disabled loss-of-control rule");
            dispatch.execute("lotm admin sanity restore", source);
            f.ck(OccultService.state(p).sanity == 100, "self restore default");
            // Puts back the gamerule value saved at the start.
            f.l.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(), rule, server);
            var out = Path.of("build-reports/0540/sanity-admin-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                    "status", "PASS", "checks", f.checks, "dispatcherAndPersistence", true,
                    "nativeScheduler", true, "audioPlayed", false, "clientOpened", false)));
            return f.checks;
        }
    }

    private SanityAdminSmoke() {}
}
