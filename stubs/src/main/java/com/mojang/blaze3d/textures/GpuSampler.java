// Stand-in for Minecraft's GpuSampler (the host can't be had here): how a texture is sampled.
package com.mojang.blaze3d.textures;

public class GpuSampler {
    private final boolean clampToEdge;
    private final FilterMode filter;

    public GpuSampler(boolean clampToEdge, FilterMode filter) {
        this.clampToEdge = clampToEdge;
        this.filter = filter;
    }

    public boolean clampToEdge() {
        return clampToEdge;
    }

    public FilterMode filter() {
        return filter;
    }
}
