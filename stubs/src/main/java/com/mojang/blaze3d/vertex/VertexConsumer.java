// Stand-in for Minecraft's VertexConsumer (the host can't be had here): the one overload used.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                             float normalX, float normalY, float normalZ);
}
