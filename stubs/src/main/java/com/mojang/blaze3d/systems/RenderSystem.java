// Stand-in for Minecraft's RenderSystem (the host can't be had here): the GL start keeps the
// shader source getter it is handed, and shaders compile by asking it for their text.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.shaders.ShaderType;

import net.minecraft.class_12289;
import net.minecraft.resources.Identifier;

public final class RenderSystem {
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static class_12289 shaderSource;

    private RenderSystem() {
    }

    /**
     * Other arguments are ignored; Minecraft's creates the GPU device.
     */
    public static void initRenderer(long window, int debugVerbosity, boolean sync, class_12289 shaderSource, boolean renderDebugLabels) {
        RenderSystem.shaderSource = shaderSource;
    }

    public static String compileShader(Identifier id, ShaderType type) {
        return shaderSource.get(id, type);
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }
}
