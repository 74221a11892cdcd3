// Stand-in for the shader source getter under its intermediary name (the host can't be had here).
package net.minecraft;

import com.mojang.blaze3d.shaders.ShaderType;

import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface class_12289 {
    String get(Identifier id, ShaderType type);
}
