// Stand-in for Minecraft's SimpleParticleType (the host can't be had here).
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
}
