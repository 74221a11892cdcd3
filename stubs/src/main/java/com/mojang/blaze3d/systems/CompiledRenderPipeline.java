// Stand-in for Minecraft's CompiledRenderPipeline (the host can't be had here).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vulkan.IntermediaryShaderModule;

public record CompiledRenderPipeline(IntermediaryShaderModule vertex, IntermediaryShaderModule fragment) {
}
