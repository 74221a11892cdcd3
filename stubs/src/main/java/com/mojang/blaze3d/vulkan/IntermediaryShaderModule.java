// Stand-in for Minecraft's Vulkan shader module (the host can't be had here): the source text it
// was compiled from.
package com.mojang.blaze3d.vulkan;

public record IntermediaryShaderModule(String source) {
}
