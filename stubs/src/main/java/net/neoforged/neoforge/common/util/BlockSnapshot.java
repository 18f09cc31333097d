// Stand-in for NeoForge's BlockSnapshot: only what this mod calls.
package net.neoforged.neoforge.common.util;

public class BlockSnapshot {
}
