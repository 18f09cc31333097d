// Stand-in for the renderer's VertexFormat: only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record VertexFormat(String name, List<String> elements, int vertexSize) {
}
