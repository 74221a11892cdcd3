// Stand-in for Minecraft's GpuSampler (the host can't be had here): how a texture is sampled.
package com.mojang.blaze3d.textures;

public record GpuSampler(boolean clampToEdge, FilterMode filter) {
}
