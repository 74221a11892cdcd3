// Stand-in for Minecraft's RenderPipeline (the host can't be had here): a vertex and a fragment
// shader.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier vertexShader, Identifier fragmentShader) {
    public static RenderPipeline core(String shader) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", "core/" + shader);
        return new RenderPipeline(id, id);
    }
}
