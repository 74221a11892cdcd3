// Stand-in for Minecraft's ParticleEngine (the host can't be had here): makes end rods, ticks the
// live particles and drops the dead ones.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

public class ParticleEngine {
    private static final SpriteSet END_ROD_SPRITES = new SpriteSet() {
    };
    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    public void setLevel(ClientLevel level) {
        this.level = level;
        this.particles.clear();
    }

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        // This stub only makes end rods, and only while a level is set; any other type gives null.
        // Minecraft's engine builds any particle type that has a registered provider.
        if (level == null || options != ParticleTypes.END_ROD) {
            return null;
        }
        Particle particle = new EndRodParticle(level, x, y, z, xd, yd, zd, END_ROD_SPRITES);
        particles.add(particle);
        return particle;
    }

    public void tick() {
        for (Particle particle : new ArrayList<>(particles)) {
            particle.tick();
        }
        particles.removeIf(particle -> !particle.isAlive());
    }

    public List<Particle> getParticles() {
        return particles;
    }
}
