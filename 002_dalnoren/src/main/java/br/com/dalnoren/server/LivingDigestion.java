/*
 * Credits lived digestion to characters that hold a sequence. The tick path books at most one
 * second per 20-tick overworld window, multiplied by the crimson-moon factor, and adds a ritual
 * point when the next sequence's ritual is satisfied. The experience handler books positive XP
 * gains. Both paths load the character state, change it and save it back.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.world.CrimsonMoon;
import br.com.dalnoren.world.CrimsonMoonPolicy;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

/** Credits lived digestion at most once per game-time second, so skipped clock time is not booked. */
public final class LivingDigestion {
    /**
     * Holds the last credited window for each player. Weak keys let an entry go once its player
     * object is no longer referenced.
     */
    private static final Map<ServerPlayer, Long> WINDOWS = new WeakHashMap<>();

    public static void tick(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return;
        CharacterState before = PlayerService.state(player);
        if (before.currentSequence() == null) return;
        long window = player.level().getServer().overworld().getGameTime() / 20L;
        // put returns the previous window, so equal values mean this window was already credited.
        // Times 41 and 59 both give window 2, and time 60 gives window 3. A 36,000-tick jump still
        // earns only one credit.
        if (Objects.equals(WINDOWS.put(player, window), window)) return;
        for (int count = 0; count < CrimsonMoon.actMultiplier(player); ++count) before.livedSecond();
        Catalog.Sequence descent = before.currentSequence();
        // The next sequence is the same pathway one level lower, so fool_9 looks up fool_8. Ritual
        // credit applies only when that target exists and is level 5 or higher.
        Catalog.Sequence target = Catalog.INSTANCE.sequence(
                descent.pathwayId() + "_" + (descent.level() - 1));
        if (target != null && target.level() >= 5
                && AdvancementRituals.satisfied(player, target.id())) before.livedRitual();
        PlayerService.save(player, before);
    }

    /** Credits positive experience gains only; spent experience is ignored. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void experience(PlayerXpEvent.XpChange event) {
        // LOWEST priority runs this after other handlers on the event. Zero and negative changes,
        // such as spending, return early.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.isAlive() || player.isSpectator() || event.getAmount() <= 0) return;
        CharacterState state = PlayerService.state(player);
        if (state.currentSequence() == null) return;
        state.livedExperience(CrimsonMoonPolicy.credits(event.getAmount(),
                CrimsonMoon.actMultiplier(player)));
        PlayerService.save(player, state);
    }

    private LivingDigestion() {}
}
