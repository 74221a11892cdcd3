/*
 * Drives lasers, drone formations and the castle projection through server messages and real
 * waits, then inspects the vertices a frame submits under each dynamic texture identifier. A
 * Thread.sleep between two ticks lets the time-based fades and show clocks advance, so the
 * outcomes depend on elapsed wall time as well as tick counts. Vertex colours are read as ARGB
 * ints, and the vertex counts assume 8 vertices for each quad or segment.
 */
package nl.garlemex.hmcue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import host.Server;
import net.minecraft.client.renderer.SubmitNodeStorage.Vertex;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class LevelRenderTest {
    /**
     * verticesFor filters a frame's vertices by these identifiers.
     */
    private static final Identifier LASER = Identifier.fromNamespaceAndPath("hmcue", "dynamic/stage_laser");
    private static final Identifier DRONE = Identifier.fromNamespaceAndPath("hmcue", "dynamic/show_drone");
    private static final Identifier CASTLE = Identifier.fromNamespaceAndPath("hmcue", "dynamic/dlp_castle_projection");
    private static final Identifier GATE = Identifier.fromNamespaceAndPath("hmcue", "dynamic/dlp_castle_gate_projection");
    /**
     * The three gradient stops sent with every show state, in order.
     */
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;
    private static final int BLUE = 0x0000FF;

    @Test
    void laserBeamsShowInRangeInTheirGradientAndFadeAwayAfterAHide() throws Exception {
        Server server = Host.join();
        // The single laser at x 900.5 is far from the viewer near the origin, while the group sits
        // about 20 blocks away.
        server.send("hmcue:laser_state", 1, 900.5, 70.0, 0.5, 40.0F, RED, GREEN, BLUE);
        server.send("hmcue:laser_group_state", 3, 1, 0.5, 70.0, 20.5, 40.0F, RED, GREEN, BLUE, 1);
        Host.CLIENT.tick();
        // Real time passes between the two ticks so the time-based laser state has advanced before
        // the frame is taken.
        Thread.sleep(900);
        Host.CLIENT.tick();

        // The far fan is out of range; the four vertical-wave beams are two crossed ribbons of two
        // double-sided segments each.
        List<Vertex> beams = Host.CLIENT.renderFrame(0.0F).verticesFor(LASER);
        // 4 × 2 × 2 × 8 = 128 vertices.
        assertEquals(4 * 2 * 2 * 8, beams.size());
        assertTrue(beams.stream().allMatch(vertex -> vertex.overlay() == OverlayTexture.NO_OVERLAY));
        // u 0 and u 1 are the two ends of each beam. The red stop sits at u 0 and the blue stop at
        // u 1, allowing for blending down to 0xD0.
        assertTrue(beams.stream().filter(vertex -> vertex.u() == 0.0F).allMatch(vertex -> red(vertex) >= 0xD0 && blue(vertex) == 0));
        assertTrue(beams.stream().filter(vertex -> vertex.u() == 1.0F).allMatch(vertex -> blue(vertex) >= 0xD0 && red(vertex) == 0));
        // The alpha at full show, used as the baseline the fading beams must drop below.
        int shownAlpha = alpha(beams.get(0));

        // The same group sent with its flag at 0 starts a fade-out. After 600 ms the vertex count
        // is unchanged but alpha is lower, and after another 1200 ms nothing is drawn.
        server.send("hmcue:laser_group_state", 3, 0, 0.5, 70.0, 20.5, 40.0F, RED, GREEN, BLUE, 1);
        Host.CLIENT.tick();
        Thread.sleep(600);
        Host.CLIENT.tick();
        List<Vertex> fading = Host.CLIENT.renderFrame(0.0F).verticesFor(LASER);
        assertEquals(beams.size(), fading.size());
        assertTrue(alpha(fading.get(0)) < shownAlpha);
        Thread.sleep(1200);
        Host.CLIENT.tick();
        assertTrue(Host.CLIENT.renderFrame(0.0F).verticesFor(LASER).isEmpty());

        server.send("hmcue:laser_state", 1, 0.5, 70.0, 0.5, 40.0F, RED, GREEN, BLUE);
        Host.CLIENT.tick();
        Thread.sleep(50);
        Host.CLIENT.tick();
        // The laser now at the viewer's position is in range, and 9 × 2 × 2 × 8 = 288 vertices
        // means this single laser draws 9 beams where the group drew 4.
        assertEquals(9 * 2 * 2 * 8, Host.CLIENT.renderFrame(0.0F).verticesFor(LASER).size());
    }

    @Test
    void droneFormationsShowTheirShapeOrTheParadeAndFadeOutWhenInactive() throws Exception {
        Server server = Host.join();
        // Show 1 is the formation with shape 0 at x 0.5, and show 2 at x -80.5 with shape -1 is
        // the parade. The x split at -40 below separates them.
        server.send("hmcue:drone_state", 1, 1, 200, 2000, 0.5, 64.0, 60.5, 0, RED, GREEN, BLUE);
        server.send("hmcue:drone_state", 2, 1, 0, 12000, -80.5, 64.0, 60.5, -1, RED, GREEN, BLUE);
        Host.CLIENT.tick();
        Thread.sleep(1500);
        Host.CLIENT.tick();

        List<Vertex> drones = Host.CLIENT.renderFrame(0.0F).verticesFor(DRONE);
        // 180 character drones and the four baked parade drones, each a glow and a core quad.
        assertEquals((180 + 4) * 2 * 8, drones.size());
        assertTrue(drones.stream().allMatch(vertex -> vertex.overlay() == OverlayTexture.NO_OVERLAY));
        List<Vertex> formation = drones.stream().filter(vertex -> vertex.x() > -40.0F).toList();
        List<Vertex> parade = drones.stream().filter(vertex -> vertex.x() < -40.0F).toList();
        // The sent gradient runs across the drones, from red on the first to blue on the last.
        assertTrue(red(formation.get(8)) >= 0xD0 && blue(formation.get(8)) < 0x50);
        assertTrue(blue(formation.get(formation.size() - 1)) >= 0xD0 && red(formation.get(formation.size() - 1)) < 0x50);
        // Parade drones keep their own colour, 0xFF4040, regardless of the sent gradient.
        assertEquals(0xFF4040, rgb(parade.get(8)));
        // The placeholder outline of shape 0 is a triangle, scaled into a 40 by 38 box.
        assertEquals(40.0, spread(formation, true), 3.0);
        assertEquals(34.6, spread(formation, false), 3.0);

        // Both shows are sent inactive, and after 1.9 s of real time their fade-out has finished
        // and no drone vertex is submitted.
        server.send("hmcue:drone_state", 1, 0, 260, 2000, 0.5, 64.0, 60.5, 0, RED, GREEN, BLUE);
        server.send("hmcue:drone_state", 2, 0, 60, 12000, -80.5, 64.0, 60.5, -1, RED, GREEN, BLUE);
        Host.CLIENT.tick();
        Thread.sleep(1900);
        Host.CLIENT.tick();
        assertTrue(Host.CLIENT.renderFrame(0.0F).verticesFor(DRONE).isEmpty());
    }

    @Test
    void theCastleProjectionIsBuiltOnItsWorkerDrawnFacingTheCameraAndEnds() throws Exception {
        Server server = Host.join();
        // Yaw 180 faces negative z. Moving the viewer 160 blocks further along z below takes the
        // projection out of its drawing range.
        Host.CLIENT.player.setPos(-372.5, 150.0, -1600.5);
        Host.CLIENT.player.setRot(180.0F, 0.0F);
        server.send("hmcue:projection_state", 1, 200, 4000, RED, GREEN, BLUE);
        DynamicTexture castle = null;
        // The textures are built on a worker, so the loop ticks until the castle texture exists
        // and has been uploaded at least once, giving up after 200 ticks.
        for (int tick = 0; tick < 200 && (castle == null || castle.getUploadCount() == 0); tick++) {
            Host.CLIENT.tick();
            castle = (DynamicTexture) Host.CLIENT.getTextureManager().getTexture(CASTLE);
            Thread.sleep(10);
        }
        DynamicTexture gate = (DynamicTexture) Host.CLIENT.getTextureManager().getTexture(GATE);
        // pixel >>> 24 is the alpha byte, so one non-transparent pixel shows the image was
        // actually drawn.
        assertTrue(Arrays.stream(castle.getUploadedPixels()).anyMatch(pixel -> pixel >>> 24 > 0));
        assertTrue(Arrays.stream(gate.getUploadedPixels()).anyMatch(pixel -> pixel >>> 24 > 0));

        var frame = Host.CLIENT.renderFrame(0.0F);
        assertFalse(frame.verticesFor(CASTLE).isEmpty());
        assertFalse(frame.verticesFor(GATE).isEmpty());
        assertTrue(frame.verticesFor(CASTLE).stream().allMatch(vertex -> vertex.overlay() == OverlayTexture.NO_OVERLAY));
        assertTrue(frame.verticesFor(GATE).stream().allMatch(vertex -> vertex.overlay() == OverlayTexture.NO_OVERLAY));
        assertTrue(frame.verticesFor(CASTLE).stream().allMatch(vertex -> vertex.z() < 0.0F));

        Host.CLIENT.player.setPos(-372.5, 150.0, -1760.5);
        assertTrue(Host.CLIENT.renderFrame(0.0F).verticesFor(CASTLE).isEmpty());
        Host.CLIENT.player.setPos(-372.5, 150.0, -1600.5);

        // With projections disabled, a fresh state leaves nothing drawn.
        ClientConfig.setCastleProjectionsEnabled(false);
        server.send("hmcue:projection_state", 1, 220, 4000, RED, GREEN, BLUE);
        Host.CLIENT.tick();
        assertTrue(Host.CLIENT.renderFrame(0.0F).verticesFor(CASTLE).isEmpty());

        ClientConfig.setCastleProjectionsEnabled(true);
        // With the third value close to the fourth, the projection still draws at once but is gone
        // 600 ms later.
        server.send("hmcue:projection_state", 1, 3990, 4000, RED, GREEN, BLUE);
        Host.CLIENT.tick();
        assertFalse(Host.CLIENT.renderFrame(0.0F).verticesFor(CASTLE).isEmpty());
        Thread.sleep(600);
        Host.CLIENT.tick();
        assertTrue(Host.CLIENT.renderFrame(0.0F).verticesFor(CASTLE).isEmpty());
    }

    /**
     * Returns the range of centre positions over one quad per drone. Starting at 8 and stepping 16
     * takes each drone's second 8-vertex quad, and each centre averages that quad's first 4
     * corners only.
     */
    private static double spread(List<Vertex> vertices, boolean horizontal) {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int quad = 8; quad < vertices.size(); quad += 16) {
            double center = 0.0;
            for (int corner = 0; corner < 4; corner++) {
                Vertex vertex = vertices.get(quad + corner);
                center += (horizontal ? vertex.x() : vertex.y()) / 4.0;
            }
            min = Math.min(min, center);
            max = Math.max(max, center);
        }
        return max - min;
    }

    private static int rgb(Vertex vertex) {
        // Drops the alpha byte, leaving 0xRRGGBB.
        return vertex.color() & 0xFFFFFF;
    }

    private static int alpha(Vertex vertex) {
        // The unsigned shift makes alpha 0xFF come out as 255 rather than negative.
        return vertex.color() >>> 24;
    }

    private static int red(Vertex vertex) {
        // The red byte, bits 16 to 23.
        return vertex.color() >> 16 & 0xFF;
    }

    private static int blue(Vertex vertex) {
        return vertex.color() & 0xFF;
    }
}
