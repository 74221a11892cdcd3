// Stand-in for Minecraft's RenderType (the host can't be had here): a pipeline name and a texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
