// Stand-in for the renderer's DefaultVertexFormat: only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    /**
     * Elements here are names, not renderer element objects.
     */
    public static final VertexFormat POSITION = new VertexFormat("position", List.of("Position"), 12);
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", List.of("Position", "UV0"), 20);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", List.of("Position", "Color"), 16);

    private DefaultVertexFormat() {}
}
