// Stand-in for NeoForge's NeoForgeMod: only what this mod calls.
package net.neoforged.neoforge.common;

public class NeoForgeMod {
}
