/*
 * Checks stage jets: server-spawned fountains whose end rod particles are flagged through
 * StageJetParticleAccess and coloured along a three-stop palette. Each case joins with the clock
 * at 18000 so daylight does not pale the colours. New particles are found by comparing the
 * particle list across one tick, which is how emission, rain and stopping are observed.
 */
package nl.garlemex.hmcue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import host.Server;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SingleQuadParticle.QuadParticleRenderState;
import net.minecraft.core.particles.ParticleTypes;
import nl.garlemex.hmcue.render.StageJetParticleAccess;
import org.junit.jupiter.api.Test;

class StageJetTest {
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;
    private static final int BLUE = 0x0000FF;

    @Test
    void aSpawnedJetEmitsFlaggedEndRodsFadingTowardItsPalette() throws IOException {
        Server server = joinAtNight();
        // Jet 7 sits at 10.5, 64, 10.5, and each new particle must start within half a block of it
        // on every axis.
        server.send("hmcue:fountain_spawn", 7, 10.5, 64.0, 10.5, 6.0F, 1, 0, 0, RED, GREEN, BLUE);
        List<SingleQuadParticle> first = tickAndCollectNew();

        assertFalse(first.isEmpty());
        for (SingleQuadParticle particle : first) {
            assertTrue(((StageJetParticleAccess) particle).hmcue$stageJet());
            QuadParticleRenderState state = particle.extract(0.0F);
            assertEquals(10.5, state.x(), 0.5);
            assertEquals(64.0, state.y(), 0.5);
            assertEquals(10.5, state.z(), 0.5);
        }
        int firstColor = first.get(0).extract(0.0F).rgb();
        // The first particles are not yet pure red, but after 100 ticks the newest ones settle on
        // 0xFF0000 within 6 per channel.
        assertNotEquals(RED, firstColor);
        for (int tick = 0; tick < 100; tick++) {
            Host.CLIENT.tick();
        }
        int settled = tickAndCollectNew().get(0).extract(0.0F).rgb();
        assertEquals(0xFF, settled >> 16 & 0xFF, 6);
        assertEquals(0x00, settled >> 8 & 0xFF, 6);
        assertEquals(0x00, settled & 0xFF, 6);

        // At noon the day clock pales the colours toward white-blue by about a third.
        Host.CLIENT.level.setOverworldClockTime(5999L);
        int noon = tickAndCollectNew().get(0).extract(0.0F).rgb();
        // Green and blue of the red particles rise from 0 to about 92 and 95.
        assertEquals(92, noon >> 8 & 0xFF, 6);
        assertEquals(95, noon & 0xFF, 6);
    }

    @Test
    void aFlaggedEndRodTakesTheStageLookAndAnUnflaggedOneStaysPlain() throws IOException {
        joinAtNight();
        SingleQuadParticle plain = endRod();
        SingleQuadParticle jet = endRod();
        ((StageJetParticleAccess) jet).hmcue$colors(RED, GREEN, BLUE);
        ((StageJetParticleAccess) jet).hmcue$stageJet(true);

        QuadParticleRenderState start = jet.extract(0.0F);
        assertEquals(RED, start.rgb());
        // Packed light puts block light in bits 4 to 7 and sky light from bit 20. 0xF000F0 is full
        // block and sky light, while the plain rod's 15 << 20 is sky 15 with block 0.
        assertEquals(0xF000F0, start.light());
        // Size starts at 1.35 times the end rod's 0.075 and reaches 1.45 times after 20 ticks.
        assertEquals(0.075F * 1.35F, start.size(), 1.0E-6);
        QuadParticleRenderState plainStart = plain.extract(0.0F);
        assertEquals(0xFFFFFF, plainStart.rgb());
        assertEquals(15 << 20, plainStart.light());
        assertEquals(0.075F, plainStart.size(), 1.0E-6);

        tick(20);
        // At 20 ticks the colour is green, the middle stop, and at 30 ticks it is halfway to blue
        // (0x008080), so the palette moves one stop per 20 ticks.
        assertEquals(GREEN, jet.extract(0.0F).rgb());
        assertEquals(0.075F * 1.45F, jet.extract(0.0F).size(), 1.0E-6);
        // Roll changes between partial ticks 0 and 1, so the jet particle spins while the plain
        // one stays at 0.
        assertNotEquals(jet.extract(0.0F).roll(), jet.extract(1.0F).roll());
        assertEquals(0.0F, plain.extract(1.0F).roll());
        tick(10);
        assertEquals(0x008080, jet.extract(0.0F).rgb());
        assertEquals(0xFFFFFF, plain.extract(0.0F).rgb());

        // At 41 ticks the jet particle has expired while the plain end rod lives on.
        tick(11);
        assertFalse(jet.isAlive());
        assertTrue(plain.isAlive());
    }

    @Test
    void updatesReachOnlyKnownJetsAndRemovingOrLeavingStopsThem() throws IOException {
        Server server = joinAtNight();
        // An update for a jet that was never spawned is ignored and emits nothing.
        server.send("hmcue:fountain_update", 5, 6.0F, 1, 0, 0, RED, GREEN, BLUE);
        assertTrue(tickAndCollectNew().isEmpty());

        server.send("hmcue:fountain_spawn", 5, 0.5, 64.0, 0.5, 6.0F, 1, 0, 0, RED, GREEN, BLUE);
        assertFalse(tickAndCollectNew().isEmpty());
        // With the fifth value at 28, every new drop starts at y 65.6 or above, higher than the
        // nozzle at 64.
        server.send("hmcue:fountain_update", 5, 6.0F, 1, 0, 28, RED, GREEN, BLUE);
        List<SingleQuadParticle> rain = tickAndCollectNew();
        assertFalse(rain.isEmpty());
        assertTrue(rain.stream().allMatch(drop -> drop.extract(0.0F).y() >= 65.6));
        // A third value of 0 stops emission, and sending 1 again restarts it.
        server.send("hmcue:fountain_update", 5, 6.0F, 0, 0, 28, RED, GREEN, BLUE);
        assertTrue(tickAndCollectNew().isEmpty());
        server.send("hmcue:fountain_update", 5, 6.0F, 1, 0, 0, RED, GREEN, BLUE);
        assertFalse(tickAndCollectNew().isEmpty());

        server.send("hmcue:fountain_remove", 5);
        assertTrue(tickAndCollectNew().isEmpty());

        // Rejoining drops jet 6 from the previous world, so the new world emits nothing.
        server.send("hmcue:fountain_spawn", 6, 0.5, 64.0, 0.5, 6.0F, 1, 0, 0, RED, GREEN, BLUE);
        Host.CLIENT.tick();
        joinAtNight();
        assertTrue(tickAndCollectNew().isEmpty());
    }

    private static Server joinAtNight() throws IOException {
        Server server = Host.join();
        Host.CLIENT.level.setOverworldClockTime(18000L);
        return server;
    }

    private static SingleQuadParticle endRod() {
        // Zero velocity at 0.5, 70, 0.5; the cast treats the end rod as a SingleQuadParticle.
        return (SingleQuadParticle) Host.CLIENT.particleEngine.createParticle(ParticleTypes.END_ROD, 0.5, 70.0, 0.5, 0.0, 0.0, 0.0);
    }

    private static void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            Host.CLIENT.tick();
        }
    }

    /** Ticks once and returns the particles that tick spawned. */
    private static List<SingleQuadParticle> tickAndCollectNew() {
        // A copy taken before the tick, so anything missing from it afterwards was spawned during
        // that tick.
        List<Particle> before = new ArrayList<>(Host.CLIENT.particleEngine.getParticles());
        Host.CLIENT.tick();
        List<SingleQuadParticle> spawned = new ArrayList<>();
        for (Particle particle : Host.CLIENT.particleEngine.getParticles()) {
            if (!before.contains(particle)) {
                // The cast assumes every newly spawned particle is a SingleQuadParticle.
                spawned.add((SingleQuadParticle) particle);
            }
        }
        return spawned;
    }
}
