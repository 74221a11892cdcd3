// Stand-in for Minecraft's SimpleAnimatedParticle (the host can't be had here).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class SimpleAnimatedParticle extends SingleQuadParticle {
    protected final SpriteSet sprites;

    protected SimpleAnimatedParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, float gravity) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.gravity = gravity;
    }

    @Override
    public void tick() {
        // Unlike Minecraft's version, this stub picks no sprite by age and fades no colour.
        super.tick();
        if (this.age > this.lifetime / 2) {
            this.alpha = 1.0F - ((float) this.age - (float) (this.lifetime / 2)) / (float) this.lifetime;
        }
    }
}
