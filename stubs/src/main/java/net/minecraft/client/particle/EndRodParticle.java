// Stand-in for Minecraft's end rod particle (the host can't be had here): a slow, nearly
// weightless glow that lives about three seconds.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

class EndRodParticle extends SimpleAnimatedParticle {
    EndRodParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, sprites, 0.0125F);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.friction = 0.91F;
        this.quadSize *= 0.75F;
        this.lifetime = 60 + (int) (Math.random() * 12.0D);
    }
}
