/*
 * Advances digestion of the player's current sequence from three sources: elapsed seconds, a
 * satisfied advancement ritual and positive experience gains. tick credits at most once per
 * overworld second through a per-player window map, and experience reacts to XP change events.
 * Both skip dead, spectating or controlled players and those with no current sequence, and save
 * the state after crediting.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.world.CrimsonMoon;
import br.com.dalnoren.world.CrimsonMoonPolicy;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

/** Per-second, ritual and experience digestion progress for the player's current sequence. */
public final class LivingDigestion {
    /**
     * Last credited second per player; weak keys let entries for discarded player objects be
     * collected.
     */
    private static final Map<ServerPlayer, Long> WINDOWS = new WeakHashMap<>();

    public static void tick(ServerPlayer p) {
        if (!p.isAlive() || p.isSpectator() || InfectedControl.controlling(p)) return;
        CharacterState c = PlayerService.state(p);
        if (c.currentSequence() == null) return;
        // Credit at most once per second of overworld time.
        long window = p.level().getServer().overworld().getGameTime() / 20;
        // put returns the previous window, so an equal value means this second was already
        // credited; game times 41 and 59 both give window 2.
        if (Objects.equals(WINDOWS.put(p, window), window)) return;
        // Credits one lived second per unit of the crimson moon multiplier.
        for (int n = 0; n < CrimsonMoon.actMultiplier(p); n++) c.livedSecond();
        Catalog.Sequence current = c.currentSequence();
        // Looks up the sequence one level lower on the same pathway: pathway "fool" at level 9
        // gives "fool_8"; null when absent.
        var target = Catalog.INSTANCE.sequence(current.pathwayId() + "_" + (current.level() - 1));
        if (target != null && AdvancementRituals.supported(target.id())
                && AdvancementRituals.satisfied(p, target.id())) c.livedRitual();
        PlayerService.save(p, c);
    }

    /**
     * Lowest priority runs after other handlers, so it credits the amount they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void experience(PlayerXpEvent.XpChange event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive() || p.isSpectator()
                || InfectedControl.controlling(p) || event.getAmount() <= 0) return;
        var c = PlayerService.state(p);
        if (c.currentSequence() == null) return;
        c.livedExperience(CrimsonMoonPolicy.credits(event.getAmount(), CrimsonMoon.actMultiplier(p)));
        PlayerService.save(p, c);
    }

    private LivingDigestion() {}
}
