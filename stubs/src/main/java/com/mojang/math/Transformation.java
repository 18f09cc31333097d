// Stand-in for Minecraft's Transformation: only what this mod calls.
package com.mojang.math;

public class Transformation {
}
