// Stand-in for Minecraft's ShaderDefines (the host can't be had here).
package net.minecraft.client.renderer;

public record ShaderDefines(String values) {
    public static final ShaderDefines EMPTY = new ShaderDefines("");
}
