// Stand-in for the renderer's ProjectionType: only what this mod calls.
package com.mojang.blaze3d;

public enum ProjectionType { PERSPECTIVE, ORTHOGRAPHIC }
