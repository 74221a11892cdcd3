// Stand-in for Minecraft's ShaderSource (the host can't be had here): the shader source getter.
package com.mojang.blaze3d.shaders;

import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface ShaderSource {
    String get(Identifier id, ShaderType type);
}
