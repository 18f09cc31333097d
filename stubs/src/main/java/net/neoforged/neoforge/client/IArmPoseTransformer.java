// Stand-in for NeoForge's IArmPoseTransformer: only what this mod calls.
package net.neoforged.neoforge.client;

public class IArmPoseTransformer {
}
