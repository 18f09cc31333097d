/*
 * Exercises the Sun command tree typed by Dev: notary contract terms and invitations, guarantee
 * consent, and recovery consent. One session holds Dev, four teammates and one player on no team.
 * Bob is made Sun 5 once, and the tests switch Dev's own sequence as they need. Many refusals
 * produce no output at all, so an empty list is asserted as the refusal.
 */
package br.com.dalnoren.server.sun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /lotm_sun typed by "Dev" (op). Bob, Cy, Di and Ed stand beside Dev on Dev's team; Zed stands there on no team.
 * Bob is a Sun Sequence 5 (the notary's guarantee and the purifier's recovery bond).
 */
class SunCommandsTest {
    static StandInLauncher.Session session;
    static ServerPlayer dev;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        dev = session.player();
        var scoreboard = session.server().getScoreboard();
        // Dev, Bob, Cy, Di and Ed share the team "crew"; Zed joins after the loop and is never
        // added, which makes him the off-team case.
        PlayerTeam team = scoreboard.addPlayerTeam("crew");
        scoreboard.addPlayerToTeam("Dev", team);
        for (String name : List.of("Bob", "Cy", "Di", "Ed")) {
            session.join(name);
            scoreboard.addPlayerToTeam(name, team);
        }
        session.join("Zed");
        session.run("/lotm admin sequence Bob sun 5");
    }

    @AfterAll
    static void stop() {
        session.close();
    }

    /**
     * Adds the prefix the session puts on chat lines.
     */
    static String chat(String text) {
        return "[chat] " + text;
    }

    @Test
    void contractTermsNeedTheNotaryAndInvitationsTeammatesNearbyUpToThree() {
        session.run("/lotm admin sequence @s fool 9");
        // As a fool, an undead terms call prints nothing, while an invalid service such as lava
        // still lists the valid ones.
        assertEquals(List.of(), session.run("/lotm_sun contract terms undead 4 4"), "no notary contract: silent");
        assertTrue(session.run("/lotm_sun contract terms lava 4 4").getFirst().startsWith(chat("Serviços válidos: undead")));

        // As Sun 6, Dev is a notary, and terms of 3 sculk events for 5 emeraldas are echoed back.
        session.run("/lotm admin sequence @s sun 6");
        assertTrue(session.run("/lotm_sun contract terms sculk 3 5").getFirst().startsWith(chat("Termos: 3 eventos sculk, 5 esmeraldas")));
        // Zed is on no team, so the invitation rules are shown instead.
        assertEquals(List.of(chat("Convide outro jogador do mesmo time, visível a oito blocos.")), session.run("/lotm_sun contract invite Zed"));
        // Bob, Cy and Di fill the draft.
        for (String name : List.of("Bob", "Cy", "Di"))
            assertTrue(session.run("/lotm_sun contract invite " + name).getFirst().startsWith(chat("Convite preparado para " + name + ".")));
        // The fourth invitation gets no reply, so a draft holds at most three invitees.
        assertEquals(List.of(), session.run("/lotm_sun contract invite Ed"), "a fourth invitee is refused");

        assertEquals(List.of(), session.run("/lotm_sun contract reset"));
        // Once the draft is reset, Ed fits where he was just refused.
        assertTrue(session.run("/lotm_sun contract invite Ed").getFirst().startsWith(chat("Convite preparado para Ed.")), "the reset draft has room");
        // Status is silent while no contract has been saved.
        assertEquals(List.of(), session.run("/lotm_sun contract status"), "no contract in the notary file yet, and no file error");
    }

    @Test
    void guaranteeConsentNeedsAbsorptionAndTheToldRevokeFormWorks() {
        dev.removeAllEffects();
        // Without Absorption on Dev, allowing even the notary Bob yields nothing.
        assertEquals(List.of(), session.run("/lotm_sun guarantee allow Bob"), "no absorption: refused");
        // Absorption for 600 ticks at amplifier 0 meets the condition.
        dev.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 600, 0));
        // Cy has no Sun sequence, so consent to him is refused.
        assertEquals(List.of(), session.run("/lotm_sun guarantee allow Cy"), "Cy is no notary");

        List<String> allowed = session.run("/lotm_sun guarantee allow Bob");
        // The reply must name the revoke command, and the next line runs that exact form.
        assertTrue(allowed.getFirst().startsWith(chat("Autorizado por 30 s")) && allowed.getFirst().contains("/lotm_sun guarantee revoke"), "" + allowed);
        assertEquals(List.of(), session.run("/lotm_sun guarantee revoke"), "the form the reply tells runs");
    }

    @Test
    void recoveryConsentGoesToAHealerOnTheTeamAndCanBeRevoked() {
        // As Sun 9, Dev can bind recovery to a healer.
        session.run("/lotm admin sequence @s sun 9");
        // Zed is on no team, so consent to him is refused silently.
        assertEquals(List.of(), session.run("/lotm_sun recovery allow Zed"), "Zed is on no team");
        List<String> allowed = session.run("/lotm_sun recovery allow Bob");
        assertTrue(allowed.getFirst().startsWith(chat("Vínculo autorizado")) && allowed.getFirst().contains("/lotm_sun recovery revoke"), "" + allowed);
        assertEquals(List.of(), session.run("/lotm_sun recovery revoke"));
    }
}
