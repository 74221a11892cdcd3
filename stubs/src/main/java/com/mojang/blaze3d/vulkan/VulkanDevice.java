// Stand-in for Minecraft's Vulkan device (the host can't be had here): compiles a shader by asking
// the source getter for its text, and keeps the modules until the next reload.
package com.mojang.blaze3d.vulkan;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderSource;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.CompiledRenderPipeline;

import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

public class VulkanDevice {
    private final Map<String, IntermediaryShaderModule> modules = new HashMap<>();

    public IntermediaryShaderModule getOrCompileShader(Identifier id, ShaderType type, ShaderDefines defines, ShaderSource source) {
        return modules.computeIfAbsent(id + type.extension() + defines.values(),
                key -> new IntermediaryShaderModule(source.get(id, type)));
    }

    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline, ShaderSource source) {
        return new CompiledRenderPipeline(
                getOrCompileShader(pipeline.vertexShader(), ShaderType.VERTEX, ShaderDefines.EMPTY, source),
                getOrCompileShader(pipeline.fragmentShader(), ShaderType.FRAGMENT, ShaderDefines.EMPTY, source));
    }

    public void clearPipelineCache() {
        modules.clear();
    }
}
