/*
 * Plays casting and binding through a live session that is shared by the class. Actions go out
 * through LotmNetwork as the client sends them, and each is answered after one tick with the lines
 * the player was shown. One test covers the refusals: an empty slot, an unacquired ability, a
 * recast during cooldown that charges nothing, and a cast with no spirituality that is paid in
 * sanity. The other checks that passive modules cannot be bound, and that each active module binds
 * from its own rank and is refused one rank below. The ticks between sends keep the actions under
 * the rate limit.
 */
package br.com.dalnoren.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.PlayerService;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What stops or burdens a cast: an empty slot, an ability not yet acquired, a cooldown, spirituality run dry. */
class AbilityRulesTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** Sends the action as the client does; what the player was shown. */
    private static List<String> send(String action, String argument, int number) {
        LotmNetwork.sendAction(action, argument, number);
        // The tick lets the server handle the action and report back; the returned list is what
        // the player saw during that tick.
        return session.run("tick");
    }

    @Test
    void castingAndBindingRefusals() {
        session.run("/lotm admin sequence Dev red_priest 7");
        ServerPlayer player = session.player();
        // Slot 5 holds nothing right after the sequence is set; the client's Portuguese notices
        // are matched literally.
        assertTrue(send("cast", "", 5).contains("[client chat] Este slot está vazio."));
        assertTrue(send("bind", "red_priest_6_plano_de_emboscada", 1).contains("[client chat] Esta habilidade não foi adquirida."));

        String lance = "revamp_sacerdote_vermelho_piromancia";
        send("bind", lance, 0);
        send("cast", "", 0);
        // Taken after the first cast, so the refused recast below can be shown to leave
        // spirituality unchanged.
        double spirituality = PlayerService.state(player).spirituality();
        assertTrue(PlayerService.state(player).cooldownRemaining(lance, player.level().getGameTime()) > 0);
        assertTrue(send("cast", "", 0).contains("[chat] " + Component.translatable("lotm.revamp.denied", "COOLDOWN").getString()), "recast while recharging is refused");
        assertEquals(spirituality, PlayerService.state(player).spirituality(), "and charges nothing");

        // The 120 ticks let the ability recharge, which the later cast needs in order to go
        // through at all.
        session.run("tick 120");
        CharacterState dry = PlayerService.state(player);
        while (dry.spirituality() > 0) dry.spendSpirituality(Math.min(200, dry.spirituality()));
        // Writes the drained state back before the cast, so the server sees zero spirituality.
        PlayerService.save(player, dry);
        double sanity = OccultService.state(player).sanity;
        List<String> shown = send("cast", "", 0);
        // Strain is the sanity lost to the cast. It is printed with one decimal in Locale.ROOT to
        // match the message, so a loss of 2 reads "2.0".
        double strain = sanity - OccultService.state(player).sanity;
        assertTrue(strain > 0, "a dry cast still goes, paid in sanity");
        assertTrue(shown.contains("[chat] " + Component.translatable("lotm.occult.overdraw", String.format(Locale.ROOT, "%.1f", strain)).getString()), "the overdraw is told: " + shown);
    }

    @Test
    void passiveModulesTakeNoSlotAndEachModuleIsBoundFromItsOwnRank() {
        String passive = "[client chat] Passivas e melhorias não ocupam slots de ativação.", missing = "[client chat] Esta habilidade não foi adquirida.";
        for (String[] held : new String[][] {{"abyss 6", "revamp_abyss_instinto"}, {"abyss 6", "revamp_abyss_sangue_frio"}, {"abyss 6", "revamp_abyss_malicia"},
                {"mother 9", "revamp_mother_vigor"}, {"chained 7", "revamp_chained_regeneracao"}}) {
            // Twenty ticks between sends keep the actions below the limit of ten per second.
            session.run("tick 20"); // ten actions a second at most
            session.run("/lotm admin sequence Dev " + held[0]);
            // Clearing puts another notice between the binds, so the passive notice is shown again
            // on every loop.
            send("clear", "", 0); // the client shows a notice again only once another came between
            assertTrue(send("bind", held[1], 0).contains(passive), held[1] + " is a passive");
        }
        // bound from the rank its arts carry it at and refused a rank below (a Twilight Giant has none below 9)
        for (String[] rank : new String[][] {{"revamp_hanged_man_reserva", "hanged_man 6", "hanged_man 7"},
                {"revamp_sacerdote_vermelho_corpo_chamas", "red_priest 6", "red_priest 7"},
                {"revamp_gigante_crepusculo_guarda", "twilight_giant 9", ""}, {"revamp_hermit_vento", "hermit 7", "hermit 8"}}) {
            session.run("tick 20");
            // An empty third entry marks the Twilight Giant, which has no rank below 9 to refuse
            // the bind at.
            if (!rank[2].isEmpty()) {
                session.run("/lotm admin sequence Dev " + rank[2]);
                assertTrue(send("bind", rank[0], 0).contains(missing), rank[0] + " is not held at " + rank[2]);
            }
            session.run("/lotm admin sequence Dev " + rank[1]);
            send("bind", rank[0], 0);
            // Binding to slot 0 on the current page lands at index 0 of the bindings.
            assertEquals(rank[0], PlayerService.state(session.player()).bindings().get(0), rank[0] + " is bound at " + rank[1]);
        }
    }
}
