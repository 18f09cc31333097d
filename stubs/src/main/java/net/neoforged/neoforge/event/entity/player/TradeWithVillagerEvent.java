// Stand-in for NeoForge's TradeWithVillagerEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class TradeWithVillagerEvent {
}
