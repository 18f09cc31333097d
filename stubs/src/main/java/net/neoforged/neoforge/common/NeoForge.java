// Stand-in for NeoForge's NeoForge: the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    static {
        // In this stub the current server is tracked through these bus listeners; NeoForge sets it
        // in its own server lifecycle hooks.
        EVENT_BUS.addListener(EventPriority.HIGHEST, ServerStartingEvent.class, e -> ServerLifecycleHooks.setCurrentServer(e.getServer()));
        EVENT_BUS.addListener(EventPriority.LOWEST, ServerStoppedEvent.class, e -> ServerLifecycleHooks.setCurrentServer(null));
    }

    private NeoForge() {
    }
}
