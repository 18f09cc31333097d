// Stand-in for NeoForge's ChunkEvent: only what this mod calls.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
}
