/*
 * Builds a player's list of nearby services and sends it through the "/lotm services" command. The
 * nearest usable city quarter anchor within 96 blocks takes priority. Failing that, a nearby
 * contact NPC is used, and otherwise a single "no services" line. Dead players, spectators and
 * players barred from their own position get an empty list, so the command prints nothing for
 * them.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.WorldService;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Lists nearby district and organization services. */
public final class CivicServices {
    public static List<Component> nearby(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()
                || !WorldService.mayUse(player, player.blockPosition())) {
            return List.of();
        }
        ServerLevel level = player.level();
        var quarter = CityQuarter.State.get(level).quarters.entrySet().stream()
                .filter(e -> {
                    BlockPos at = BlockPos.of(e.getValue().anchor);
                    // Squared distances avoid square roots; the limit is 96² = 9,216. Anchors in
                    // unloaded chunks are skipped.
                    return level.hasChunkAt(at) && player.distanceToSqr(Vec3.atCenterOf(at)) <= 96 * 96
                            && WorldService.mayUse(player, at);
                })
                .min(Comparator.comparingDouble(e -> player.distanceToSqr(
                        Vec3.atCenterOf(BlockPos.of(e.getValue().anchor)))))
                .orElse(null);
        if (quarter != null) {
            return CityQuarter.directions(player, quarter.getKey());
        }

        // The contact NPC is consulted only when no quarter qualifies.
        ExpansionOrganizations.ContactNpc contact = ExpansionOrganizations.nearby(player, 64);
        if (contact != null && WorldService.mayUse(player, contact.blockPosition())) {
            // The arguments are the pathway name, the rank, the NPC's position and the translated
            // role, followed by a general advice line.
            return List.of(Component.translatable("lotm.civic.contact",
                    L10n.component(Catalog.INSTANCE.pathway(contact.pathway()).name()),
                    ContactStock.rank(contact), contact.blockPosition().toShortString(),
                    Component.translatable("lotm.civic.role." + CivicRoutine.role(contact))),
                    Component.translatable("lotm.city.advice"));
        }
        return List.of(Component.translatable("lotm.civic.no_services"));
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("lotm")
                .then(Commands.literal("services").executes(context -> {
                    // getPlayerOrException makes the command fail for non-player sources. Each
                    // component is sent as its own message, and the command reports 1 even when
                    // the list is empty.
                    for (var line : nearby(context.getSource().getPlayerOrException())) {
                        context.getSource().sendSuccess(() -> line, false);
                    }
                    return 1;
                })));
    }

    private CivicServices() {
    }
}
