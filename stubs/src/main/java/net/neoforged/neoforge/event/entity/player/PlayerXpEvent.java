// Stand-in for NeoForge's PlayerXpEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerXpEvent {
}
