// Stand-in for Minecraft's SingleQuadParticle (the host can't be had here): a camera-facing quad
// with a size and a roll, extracted for rendering.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F;
    protected float roll;
    protected float oRoll;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public float getQuadSize(float partialTick) {
        return this.quadSize;
    }

    /** What the level render draws for this particle at the given partial tick. */
    public QuadParticleRenderState extract(float partialTick) {
        float renderRoll = this.oRoll + (this.roll - this.oRoll) * partialTick;
        // The position is not blended by partial tick here, unlike Minecraft.
        return new QuadParticleRenderState(x, y, z, getQuadSize(partialTick), renderRoll,
                rCol, gCol, bCol, alpha, getLightCoords(partialTick));
    }

    public record QuadParticleRenderState(double x, double y, double z, float size, float roll,
                                          float red, float green, float blue, float alpha, int light) {
        public int rgb() {
            return Math.round(red * 255.0F) << 16 | Math.round(green * 255.0F) << 8 | Math.round(blue * 255.0F);
        }
    }
}
