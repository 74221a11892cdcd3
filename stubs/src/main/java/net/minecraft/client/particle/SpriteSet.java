// Stand-in for Minecraft's SpriteSet (the host can't be had here): the sprites of a particle type.
package net.minecraft.client.particle;

public interface SpriteSet {
}
