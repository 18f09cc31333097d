// Stand-in for Minecraft's ClientAsset: only what this mod calls.
package net.minecraft.core;

public class ClientAsset {
}
