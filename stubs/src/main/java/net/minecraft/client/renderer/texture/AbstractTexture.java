// Stand-in for Minecraft's AbstractTexture (the host can't be had here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public abstract class AbstractTexture {
    protected GpuSampler sampler = new GpuSampler(false, FilterMode.NEAREST);
}
