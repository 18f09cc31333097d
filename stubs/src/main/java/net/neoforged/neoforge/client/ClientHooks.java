// Stand-in for NeoForge's ClientHooks: only what this mod calls.
package net.neoforged.neoforge.client;

public class ClientHooks {
}
