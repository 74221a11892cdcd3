// Stand-in for Minecraft's ParticleTypes (the host can't be had here): the one type the mod uses.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType();

    private ParticleTypes() {
    }
}
