/*
 * Registers the workshop menu type and decides when a player may open, keep or resume a workshop
 * session. open checks eligibility and that no other container is open, and validates any stored
 * session with WorkshopSession.read first. recover handles a stored session found while no menu is
 * open: an eligible player is told it is kept, anyone else gets the stored items back. The event
 * handlers tie the open menu to the player: each post-tick closes it once eligibility fails and
 * otherwise advances it, and positive damage interrupts a running craft.
 */
package br.com.dalnoren.artifact;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.revamp.RevampLaw;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampTransfers;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ArtifactWorkshop {
    public static final String ABILITY = "paragon_7_world_artifact_workshop";
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "lotm");
    /**
     * The client factory ignores the extra buffer data, so both sides build the menu from the
     * window id and inventory alone.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ArtifactWorkshopMenu>> MENU =
            MENUS.register("artifact_workshop", () -> IMenuTypeExtension.create(
                    (id, inv, data) -> new ArtifactWorkshopMenu(id, inv)));

    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }

    /**
     * Read from the revamp module on every call, so quotes and the final payment use the module's
     * current cost.
     */
    public static double cost() {
        return RevampModules.get("revamp_paragon_forja").cost();
    }

    public static boolean busy(ServerPlayer player) {
        return player.containerMenu instanceof ArtifactWorkshopMenu menu && menu.busy();
    }

    /**
     * Shared by open, the menu's stillValid and the tick handler, so losing any condition
     * mid-craft closes the menu. Only sequence levels 5, 6 and 7 of the paragon pathway pass. The
     * silence time is compared with the overworld's game time whatever dimension the player is in;
     * a missing value reads as 0 and passes.
     */
    public static boolean eligible(ServerPlayer player) {
        Catalog.Sequence sequence = PlayerService.state(player).currentSequence();
        return player.isAlive() && !player.isSpectator()
                && sequence != null && sequence.pathwayId().equals("paragon")
                && sequence.level() <= 7 && sequence.level() >= 5
                && !OccultService.state(player).uncontrolled()
                && !SpiritSession.entered(player) && !OccultService.linked(player)
                && !RevampLaw.blocks(player, "revamp_paragon_forja")
                && !player.isSleeping()
                && player.getPersistentData().getLongOr("lotm_spell_silence_until", 0L)
                <= player.level().getServer().overworld().getGameTime()
                && !RevampTransfers.blocked(player, "revamp_paragon_forja")
                && WorldService.mayUse(player, player.blockPosition());
    }

    public static void open(ServerPlayer player) {
        // A different open container, including another workshop, makes containerMenu differ from
        // inventoryMenu, so nothing opens over it.
        if (!eligible(player) || PlayerService.channeling(player)
                || player.containerMenu != player.inventoryMenu) return;
        // The read result is discarded; it only validates, and the menu constructor reads again.
        // An IllegalArgumentException means the stored session is malformed, so the menu stays
        // shut and the stored data is left in place.
        try { WorkshopSession.read(player);
            player.openMenu(new SimpleMenuProvider((id, inv, p) ->
                    new ArtifactWorkshopMenu(id, inv), Component.translatable("lotm.artifact.workshop")));
        } catch (IllegalArgumentException broken) {
            ArtifactCombat.tell(player, "session_invalid");
        }
    }

    public static void recover(ServerPlayer player) {
        if (player.containerMenu != player.inventoryMenu
                || !player.getPersistentData().contains(WorkshopSession.KEY)) return;
        try {
            if (eligible(player)) {
                ArtifactCombat.tell(player, "session_saved");
            } else {
                // returnInputs gives the stored items to the player and deletes the key; an
                // eligible player instead keeps the session for the next open.
                WorkshopSession.returnInputs(player);
            }
        } catch (IllegalArgumentException broken) {
            ArtifactCombat.tell(player, "session_invalid");
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.containerMenu instanceof ArtifactWorkshopMenu menu)) return;
        // closeContainer runs the menu's removed, which cancels the craft and hands the slot
        // contents back.
        if (!eligible(player)) { player.closeContainer(); return; }
        menu.tick();
    }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        // Written as a negated comparison so a NaN amount also returns early, since NaN > 0 is
        // false.
        if (!(event.getInflictedDamage() > 0F)
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(player.containerMenu instanceof ArtifactWorkshopMenu menu)) return;
        // interrupt cancels and records error code 3; an idle menu is left untouched.
        if (menu.busy()) menu.interrupt();
    }

    private ArtifactWorkshop() {}
}
