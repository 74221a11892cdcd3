/*
 * Client-side renderer for drone light shows that are driven by server updates. `synchronize`
 * creates or updates a `DroneFormation` for each group id. `tick` runs on each client tick: it
 * advances fades, drops formations that have fully faded, clears everything when the level changes
 * or is absent, and lazily builds the glow texture. The renderer, hooked in once by
 * `registerRenderer`, submits camera-facing quads for every visible formation. Each formation is
 * drawn in one of three ways: a fixed shape in manual mode, a timetable of scenes that morph
 * between shapes with scene palettes, or the `ElectricalSkyParadeDrones` sampler, chosen by show
 * duration. All shared static state is read and written under the class lock.
 */
package nl.garlemex.hmcue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class DroneShowController {
    /**
     * Id under which `ensureTexture` registers the generated dot texture and from which `render`
     * builds its translucent render type; both must use this same id or drones draw with a missing
     * texture.
     */
    private static final Identifier TEXTURE_ID =
            Identifier.fromNamespaceAndPath("hmcue", "dynamic/show_drone");
    /**
     * Packed light value given to every vertex, so drone brightness does not depend on world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Number of drones in timetable and manual formations; it sizes each launch point array, each
     * row of `SHAPE_POINTS` and the contour sampling. The electrical path uses its own count.
     */
    private static final int DRONE_COUNT = 180;
    private static final double MAX_RENDER_DISTANCE = 480.0;
    /**
     * Height above the formation origin at which every normalised shape is centred; rotation,
     * range checks and ordering by height all measure from it.
     */
    private static final double FORMATION_CENTER_Y = 31.0;
    private static final double ELECTRICAL_FORMATION_CENTER_Y = 34.0;
    private static final double ELECTRICAL_FORMATION_FRONT_Z = 0.0;

    /**
     * Shape ids index `SHAPE_DIMENSIONS`, `SHAPE_BOUNDS` and `SHAPE_POINTS` and appear in
     * `rawShapePoint`; a manual shape is accepted only in the range 0 to `SHAPE_COUNT` - 1.
     */
    private static final int MICKEY = 0;
    private static final int FAIRY = 1;
    private static final int PLUTO = 2;
    private static final int SIMBA = 3;
    private static final int LION = 4;
    private static final int BEAST = 5;
    private static final int ARIEL = 6;
    private static final int NEMO = 7;
    private static final int DORY = 8;
    private static final int OLAF = 9;
    private static final int ELSA = 10;
    private static final int STITCH = 11;
    private static final int SHAPE_COUNT = 12;

    /**
     * Target width and height in blocks for each shape id, in shape id order; `buildShapePoints`
     * scales each contour uniformly to fit inside this box.
     */
    private static final double[][] SHAPE_DIMENSIONS = {
            {40.0, 38.0}, // Mickey
            {44.0, 50.0}, // Fairy
            {50.0, 32.0}, // Pluto
            {42.0, 42.0}, // Simba
            {50.0, 38.0}, // Lion
            {45.0, 48.0}, // Beast
            {42.0, 50.0}, // Ariel
            {50.0, 35.0}, // Nemo
            {50.0, 35.0}, // Dory
            {42.0, 50.0}, // Olaf
            {42.0, 50.0}, // Elsa
            {50.0, 42.0}  // Stitch
    };
    /**
     * Scene start times in seconds, ascending, which `sceneIndex` relies on. The arrays for shapes
     * and palettes below are parallel to this one, with 18 entries each.
     */
    private static final double[] ILLUMINATIONS_SCENE_START_SECONDS = {
            0.000, 39.820, 56.820, 125.626, 287.420, 394.394, 421.154, 498.365, 591.224,
            700.000, 749.749, 779.979, 798.865, 819.919, 982.849, 1027.059, 1093.926, 1132.698
    };
    /**
     * Each scene shows its listed shapes in turn, splitting the scene's time evenly among them;
     * every scene here has two.
     */
    private static final int[][] ILLUMINATIONS_SCENE_SHAPES = {
            {MICKEY, FAIRY}, {MICKEY, PLUTO}, {SIMBA, LION}, {LION, SIMBA},
            {ARIEL, FAIRY}, {NEMO, DORY}, {DORY, NEMO}, {BEAST, ARIEL}, {BEAST, FAIRY},
            {MICKEY, PLUTO}, {STITCH, BEAST}, {STITCH, MICKEY}, {STITCH, BEAST},
            {OLAF, ELSA}, {ELSA, FAIRY}, {STITCH, ARIEL}, {PLUTO, MICKEY}, {MICKEY, FAIRY}
    };
    /**
     * Three colour stops for each scene (start, middle, end), spread across the drones by index in
     * `gradientColor`.
     */
    private static final int[][] ILLUMINATIONS_SCENE_PALETTES = {
            {0x102538, 0xD05091, 0xE7C86A}, {0x15104D, 0x5A2AA8, 0x67D9E5},
            {0x143829, 0x55A84A, 0xE7C86A}, {0x163FA0, 0xD74439, 0xF6D7A1},
            {0x071E60, 0x176BC0, 0x66D8F3}, {0x102B68, 0x49CCE5, 0xF2A443},
            {0x071E60, 0x4A47B9, 0xE23B72}, {0x190D0A, 0xC94128, 0xF2A443},
            {0x102B73, 0xE889A9, 0xF4EAD4}, {0x3C8BC6, 0xE889A9, 0xF2CB2E},
            {0x07101F, 0x42E8FF, 0xFF3048}, {0x17080D, 0xD42D44, 0xF0A23E},
            {0x07101F, 0x49CCE5, 0xB94687}, {0x102B73, 0x86DAEE, 0xF4F8FF},
            {0x17115D, 0xE13AAB, 0x42D7EA}, {0xDC315D, 0xF2CB2E, 0x42D7EA},
            {0x8B1839, 0xF0A23E, 0xF8F2DB}, {0x7A2C80, 0xE5B04A, 0xFFFFFF}
    };

    /**
     * Stays null until `ensureTexture` succeeds; while it is null, `render` draws nothing.
     */
    private static DynamicTexture texture;
    private static boolean registered;
    /**
     * Live formations keyed by group id; entries are created by `synchronize` and removed by
     * `tick` once they are inactive and faded out.
     */
    private static final Map<Integer, DroneFormation> FORMATIONS = new HashMap<>();
    /**
     * Level seen on the previous tick, compared by reference only, so a level switch can discard
     * formations from the old one.
     */
    private static Object activeWorld;

    private DroneShowController() {
    }

    /**
     * Guarded by `registered`, so repeated calls add the render callback only once.
     */
    public static synchronized void registerRenderer() {
        if (registered) {
            return;
        }
        registered = true;
        LevelRenderEvents.COLLECT_SUBMITS.register(DroneShowController::render);
    }

    public static synchronized void synchronize(
            final int groupId,
            final boolean active,
            final int elapsedTicks,
            final int showDurationTicks,
            final double x,
            final double y,
            final double z,
            final int shape,
            final int startColor,
            final int fadeColor,
            final int endColor
    ) {
        // The group id is also passed as the formation seed, so a given group always gets the same
        // launch points and per-drone random offsets.
        DroneFormation formation = FORMATIONS.computeIfAbsent(groupId, DroneFormation::new);
        formation.synchronize(active, elapsedTicks, showDurationTicks, x, y, z, shape,
                startColor, fadeColor, endColor);
    }

    public static synchronized void tick(final Minecraft client) {
        // With no client, level or player, all show state is dropped; the texture is kept for
        // later shows.
        if (client == null || client.level == null || client.player == null) {
            FORMATIONS.clear();
            activeWorld = null;
            return;
        }
        if (activeWorld == null) {
            activeWorld = client.level;
        } else if (activeWorld != client.level) {
            activeWorld = client.level;
            FORMATIONS.clear();
            return;
        }
        long now = System.nanoTime();
        boolean visible = false;
        Iterator<DroneFormation> iterator = FORMATIONS.values().iterator();
        while (iterator.hasNext()) {
            DroneFormation formation = iterator.next();
            formation.tick(now);
            // A formation is kept while it should be shown, is still visibly lit, or is mid-fade.
            // Otherwise it is removed, and a later `synchronize` recreates it from scratch.
            if (formation.targetActive || formation.intensity > 0.001 || formation.transitionStartedNanos != 0L) {
                visible = true;
            } else {
                iterator.remove();
            }
        }
        // The texture is only built once something is visible, and `ensureTexture` retries on
        // later ticks if building fails.
        if (visible) {
            ensureTexture(client);
        }
    }

    /**
     * Render callback: it runs under the same lock as `tick` and `synchronize`, and submits one
     * custom geometry batch that draws all formations in range.
     */
    private static synchronized void render(final LevelRenderContext context) {
        if (texture == null || FORMATIONS.isEmpty()) {
            return;
        }
        // Any error thrown while collecting or emitting geometry is caught below, so a bad frame
        // skips the drones rather than breaking level rendering.
        try {
            Vec3 camera = context.levelState().cameraRenderState.pos;
            if (camera == null) {
                return;
            }
            long now = System.nanoTime();
            // Translucent entity layer that samples the soft dot texture, so alpha in the vertex
            // colour fades each quad.
            RenderType layer = RenderTypes.entityTranslucent(TEXTURE_ID);
            context.submitNodeCollector().submitCustomGeometry(context.poseStack(), layer,
                    (pose, vertices) -> {
                        for (DroneFormation formation : FORMATIONS.values()) {
                            // Formations whose overall intensity is near zero or that lie beyond
                            // `MAX_RENDER_DISTANCE` from the camera are skipped before any
                            // per-drone work.
                            if (formation.intensity <= 0.001 || !formation.isInRange(camera)) {
                                continue;
                            }
                            renderFormation(vertices, camera, formation, now);
                        }
                    });
        } catch (final Throwable ignored) {
            // Rendering errors are ignored.
        }
    }

    private static void renderFormation(
            final VertexConsumer vertices,
            final Vec3 camera,
            final DroneFormation formation,
            final long now
    ) {
        // Show time in seconds, using the tick count extrapolated from the last sync at 20 ticks
        // per second.
        double showSeconds = formation.currentShowTick(now) / 20.0;
        boolean manualMode = formation.manualShape >= 0;
        // The duration check only applies without a manual shape; a manual shape always uses the
        // contour path below.
        boolean electricalParade = isElectricalSkyParade(formation.durationTicks) && !manualMode;
        if (electricalParade) {
            renderElectricalFormation(vertices, camera, formation, now, showSeconds);
            return;
        }

        double[] sceneStarts = manualMode ? null : ILLUMINATIONS_SCENE_START_SECONDS;
        int[][] sceneShapes = manualMode ? null : ILLUMINATIONS_SCENE_SHAPES;
        int[][] scenePalettes = manualMode ? null : ILLUMINATIONS_SCENE_PALETTES;
        int scene = 0;
        int nextScene = 0;
        int index = 0;
        double globalSceneProgress = 0.0;
        double sceneColorBlend = 0.0;
        double progress;
        int shape;

        if (manualMode) {
            shape = formation.manualShape;
            // In manual mode the shape assembles over 4.2 seconds of show time and then holds,
            // because `progress` clamps at 1.
            progress = clamp01(showSeconds / 4.2);
        } else {
            scene = sceneIndex(showSeconds, sceneStarts);
            double sceneStart = sceneStarts[scene];
            // The last scene ends at the show duration. If that duration is shorter than the
            // scene's start, the 0.05 floor below keeps the division finite and progress simply
            // clamps to 1.
            double sceneEnd = scene + 1 < sceneStarts.length
                    ? sceneStarts[scene + 1]
                    : formation.durationTicks / 20.0;
            globalSceneProgress = clamp01(
                    (showSeconds - sceneStart) / Math.max(0.05, sceneEnd - sceneStart));
            int[] sceneShapeIds = sceneShapes[scene];
            if (sceneShapeIds.length == 0) {
                return;
            }
            // Scene progress is split evenly among the scene's shapes. For scene 1 (39.820 to
            // 56.820 s) at 52.57 s, progress is 12.75 / 17 = 0.75, so morph is 1.5, `index` is 1,
            // local progress is 0.5 and the shape is PLUTO.
            double morphProgress = globalSceneProgress * sceneShapeIds.length;
            index = Math.min(sceneShapeIds.length - 1, (int) Math.floor(morphProgress));
            progress = clamp01(morphProgress - index);
            shape = sceneShapeIds[index];
            // For the last scene, `nextScene` equals `scene`, so the palette blend below mixes a
            // palette with itself and has no effect.
            nextScene = Math.min(sceneStarts.length - 1, scene + 1);
            // The palette stays pure for the first 80% of a scene, then eases toward the next
            // scene's palette over the last 20%.
            sceneColorBlend = smoothstep(clamp01((globalSceneProgress - 0.80) / 0.20));
        }

        // Gentle sway of at most plus or minus 2.4 degrees, plus a pulse of 1.8% in size and a
        // drift of up to 0.9 and 0.55 blocks, all driven by show time so every frame agrees.
        double rotation = Math.toRadians(2.4)
                * Math.sin(showSeconds * 0.16 + shape * 0.41 + formation.seed * 0.0001);
        double rotationSin = Math.sin(rotation);
        double rotationCos = Math.cos(rotation);
        double shapePulse = 1.0 + 0.018 * Math.sin(showSeconds * 0.20 + shape * 0.63);
        double driftX = Math.sin(showSeconds * 0.12 + formation.seed * 0.001) * 0.9;
        double driftY = Math.sin(showSeconds * 0.15 + shape) * 0.55;

        // In scene mode, arrival uses only the first 30% of each shape's local progress, which
        // leaves the rest for holding and departing.
        double sequentialArrival = manualMode ? progress : clamp01(progress / 0.30);
        // Picks one of the five orderings in `transitionOrder`. For scene 2, shape index 1, (14 +
        // 3) mod 5 = 2 gives bottom-to-top arrival.
        int localOrder = Math.floorMod(manualMode
                ? formation.seed
                : scene * 7 + index * 3, 5);

        for (int drone = 0; drone < DRONE_COUNT; drone++) {
            Point start = formation.launchPoints[drone];
            Point base = SHAPE_POINTS[shape][drone];

            // Rotate around the formation center; the center height itself is not scaled.
            double rotatedX = base.x * rotationCos - (base.y - FORMATION_CENTER_Y) * rotationSin;
            double rotatedY = base.x * rotationSin + (base.y - FORMATION_CENTER_Y) * rotationCos;
            double targetX = rotatedX * shapePulse + driftX;
            double targetY = rotatedY * shapePulse + FORMATION_CENTER_Y + driftY;
            double targetZ = base.z;

            // Stable per-drone random value that sets hover speed and amplitude; the same inputs
            // give the same value every frame.
            double droneSeed = random01(drone * 37 + shape * 101 + formation.seed);
            double orderedDelay = transitionOrder(localOrder, drone, targetX, targetY, shape, formation.seed);
            double randomSettleDelay = random01(drone * 131 + shape * 293 + formation.seed);
            // The delay mixes 55% structured order with 45% random, then shrinks to a window of
            // 0.30 (0.42 in manual mode), so the last drones still have time to arrive.
            double formationDelay = orderedDelay * 0.55 + randomSettleDelay * 0.45;
            formationDelay *= manualMode ? 0.42 : 0.30;
            // Each drone eases in over the time left after its delay. With a delay of 0.15 and a
            // sequence value of 0.5: 0.35 / 0.85 = 0.412, and smoothstep gives about 0.369.
            double arrival = smoothstep(clamp01((sequentialArrival - formationDelay)
                    / Math.max(0.01, 1.0 - formationDelay)));

            // Each drone starts leaving somewhere between 62% and 88% of the shape's progress;
            // manual shapes never depart.
            double departureDelay = 0.62 + random01(drone * 149 + shape * 419 + formation.seed) * 0.26;
            double departure = manualMode
                    ? 0.0
                    : smoothstep(clamp01((progress - departureDelay) / Math.max(0.01, 1.0 - departureDelay)));
            // Departure only fades a drone out; its position depends on `arrival` alone. When the
            // next shape starts, `arrival` resets to 0 and the drones relaunch from their launch
            // points.
            double presence = arrival * (1.0 - departure);
            double launchProgress = 1.0 - arrival;
            double currentX = targetX * arrival + start.x * launchProgress;
            double currentY = targetY * arrival + start.y * launchProgress;
            double currentZ = targetZ * arrival + start.z * launchProgress;

            // The bump sin(pi * arrival) is zero at launch and at the target and peaks mid-flight,
            // so the random lift and scatter apply only while drones travel.
            double animatedLift = Math.sin(Math.PI * arrival) * (1.0 - departure);
            double swarmLift = animatedLift
                    * (2.0 + random01(drone * 11 + formation.seed) * 5.0);
            double swarmWidth = animatedLift
                    * (random01(drone * 17 + formation.seed) - 0.5) * 9.0;
            double swarmDepth = animatedLift
                    * (random01(drone * 29 + formation.seed) - 0.5) * 5.0;

            double phase = drone * 1.61803398875 + shape * 0.73 + formation.seed * 0.001;
            // Hover amplitude of 0.10 to 0.26 blocks grows with arrival; depth uses half of it.
            double hover = arrival * (0.10 + droneSeed * 0.16);
            double worldX = formation.originX + currentX + swarmWidth
                    + Math.sin(showSeconds * (0.42 + droneSeed * 0.25) + phase) * hover;
            double worldY = formation.originY + currentY + swarmLift
                    + Math.sin(showSeconds * (0.55 + droneSeed * 0.35) + phase * 1.3) * hover;
            double worldZ = formation.originZ + currentZ + swarmDepth
                    + Math.cos(showSeconds * (0.38 + droneSeed * 0.22) + phase) * hover * 0.5;

            // Per-drone staggered fade times shape presence; near-invisible drones are skipped to
            // save vertices.
            double visibility = formation.droneIntensity(drone, now) * presence;
            if (visibility <= 0.008) {
                continue;
            }

            int rgb;
            // Colour follows the drone index along the gradient, with a wobble of plus or minus
            // 0.08, clamped to 0..1.
            double paletteProgress = clamp01(drone / (double) (DRONE_COUNT - 1)
                    + Math.sin(showSeconds * 0.22 + phase) * 0.08);
            if (manualMode) {
                rgb = gradientColor(formation.manualStartColor, formation.manualFadeColor,
                        formation.manualEndColor, paletteProgress);
            } else {
                int currentPalette = gradientColor(scenePalettes[scene], paletteProgress);
                int upcomingPalette = gradientColor(scenePalettes[nextScene], paletteProgress);
                rgb = mixColor(currentPalette, upcomingPalette, sceneColorBlend);
            }
            // Every colour is pulled 15% toward white; black becomes 0x262626, since 255 * 0.15 =
            // 38.25 rounds to 38.
            rgb = mixColor(rgb, 0xFFFFFF, 0.15);
            // Alpha goes in the top byte of the packed ARGB colour; `rgb` is always 24-bit here,
            // so the OR cannot clash with it.
            int core = ((int) Math.round(clamp01(visibility) * 255.0) << 24) | rgb;
            int glow = ((int) Math.round(clamp01(visibility * 0.34) * 255.0) << 24) | rgb;
            // A drone shrinks to 88% of its size as its presence falls toward zero.
            double radius = 0.54 * (0.88 + 0.12 * presence);
            // The larger, fainter glow quad is submitted before the core at the same centre.
            emitBillboard(vertices, camera, worldX, worldY, worldZ, radius * 2.15, glow);
            emitBillboard(vertices, camera, worldX, worldY, worldZ, radius, core);
        }
    }

    private static void renderElectricalFormation(
            final VertexConsumer vertices,
            final Vec3 camera,
            final DroneFormation formation,
            final long now,
            final double showSeconds
    ) {
        // Positions, colours and alpha come from the external sampler for this show time; only
        // intensity, origin and vertical offset are applied here, with no per-drone fade stagger.
        ElectricalSkyParadeDrones.Sampler sampler = ElectricalSkyParadeDrones.sampler(showSeconds);
        // One `Sample` object is handed to every `sample` call, so its fields are read before the
        // next call.
        ElectricalSkyParadeDrones.Sample sample = new ElectricalSkyParadeDrones.Sample();
        for (int index = 0; index < ElectricalSkyParadeDrones.DRONE_COUNT; index++) {
            sampler.sample(index, sample);
            double visibility = formation.intensity * sample.alpha;
            if (visibility <= 0.008) {
                continue;
            }
            double worldX = formation.originX + sample.x;
            double worldY = formation.originY + ELECTRICAL_FORMATION_CENTER_Y + sample.y;
            double worldZ = formation.originZ + ELECTRICAL_FORMATION_FRONT_Z + sample.z;
            int rgb = sample.color;
            int core = ((int) Math.round(clamp01(visibility) * 255.0) << 24) | rgb;
            int glow = ((int) Math.round(clamp01(visibility * 0.32) * 255.0) << 24) | rgb;
            double radius = 0.48;
            emitBillboard(vertices, camera, worldX, worldY, worldZ, radius * 2.05, glow);
            emitBillboard(vertices, camera, worldX, worldY, worldZ, radius, core);
        }
    }

    /**
     * Maps a drone to a 0..1 arrival order. Mode 0 orders by ascending index and mode 1 by
     * descending index. Mode 2 orders by target height, mapping y from 6 to 56 (centre 31 plus or
     * minus 25) onto 0..1. Mode 3 orders by the angle around the formation centre. Any other value
     * gives a seeded random order.
     */
    private static double transitionOrder(
            final int localOrder,
            final int drone,
            final double targetX,
            final double targetY,
            final int shape,
            final int seed
    ) {
        return switch (localOrder) {
            case 0 -> drone / (double) (DRONE_COUNT - 1);
            case 1 -> 1.0 - drone / (double) (DRONE_COUNT - 1);
            case 2 -> clamp01((targetY - 6.0) / 50.0);
            case 3 -> clamp01((Math.atan2(targetY - FORMATION_CENTER_Y, targetX) + Math.PI)
                    / (Math.PI * 2.0));
            default -> random01(drone * 97 + shape * 53 + seed);
        };
    }

    /**
     * Spreads drones along a low line from -22 to 22 blocks wide and 10 to 15 blocks up, with a
     * wave and seeded jitter. Width and depth share one random value, the depth share scaled down
     * to plus or minus 0.44.
     */
    private static Point launchPoint(final int index, final int seed) {
        double position = index / (double) (DRONE_COUNT - 1);
        double angle = position * Math.PI * 2.0;
        double width = mix(-22.0, 22.0, position)
                + Math.sin(angle * 3.0) * 1.6
                + (random01(index * 43 + seed) - 0.5) * 2.5;
        double height = 10.0 + random01(index * 59 + seed) * 5.0;
        double depth = 3.0 + Math.sin(angle) * 3.0
                + (random01(index * 43 + seed) - 0.5) * 2.5 * 0.35;
        return new Point(width, height, depth);
    }

    /**
     * The default branch serves MICKEY and also any id outside the listed cases.
     */
    private static Point rawShapePoint(final int shape, final int index) {
        return switch (shape) {
            case FAIRY -> silhouetteContour(index, SilhouetteContours.FAIRY);
            case PLUTO -> silhouetteContour(index, SilhouetteContours.PLUTO);
            case SIMBA -> silhouetteContour(index, SilhouetteContours.SIMBA);
            case LION -> silhouetteContour(index, SilhouetteContours.LION);
            case BEAST -> silhouetteContour(index, SilhouetteContours.BEAST);
            case ARIEL -> silhouetteContour(index, SilhouetteContours.ARIEL);
            case NEMO -> silhouetteContour(index, SilhouetteContours.NEMO);
            case DORY -> silhouetteContour(index, SilhouetteContours.DORY);
            case OLAF -> silhouetteContour(index, SilhouetteContours.OLAF);
            case ELSA -> silhouetteContour(index, SilhouetteContours.ELSA);
            case STITCH -> silhouetteContour(index, SilhouetteContours.STITCH);
            default -> silhouetteContour(index, SilhouetteContours.MICKEY);
        };
    }

    /**
     * Samples `DRONE_COUNT` points along the closed outline; the contour is a flat array of x, y
     * pairs.
     */
    private static Point silhouetteContour(final int index, final double[] contour) {
        return polyline(index, DRONE_COUNT, true, contour);
    }

    /**
     * Bounding box of the 180 sampled points of each shape, not of the raw contour vertices, used
     * to centre and scale them.
     */
    private static Bounds[] buildShapeBounds() {
        Bounds[] values = new Bounds[SHAPE_COUNT];
        for (int shape = 0; shape < SHAPE_COUNT; shape++) {
            double minimumX = Double.POSITIVE_INFINITY;
            double minimumY = Double.POSITIVE_INFINITY;
            double maximumX = Double.NEGATIVE_INFINITY;
            double maximumY = Double.NEGATIVE_INFINITY;
            for (int index = 0; index < DRONE_COUNT; index++) {
                Point point = rawShapePoint(shape, index);
                minimumX = Math.min(minimumX, point.x);
                minimumY = Math.min(minimumY, point.y);
                maximumX = Math.max(maximumX, point.x);
                maximumY = Math.max(maximumY, point.y);
            }
            values[shape] = new Bounds(minimumX, minimumY, maximumX, maximumY);
        }
        return values;
    }

    /**
     * Precomputes every shape's drone targets once, so each frame only reads `SHAPE_POINTS`.
     */
    private static Point[][] buildShapePoints() {
        Point[][] values = new Point[SHAPE_COUNT][DRONE_COUNT];
        for (int shape = 0; shape < SHAPE_COUNT; shape++) {
            Bounds bounds = SHAPE_BOUNDS[shape];
            double targetWidth = SHAPE_DIMENSIONS[shape][0];
            double targetHeight = SHAPE_DIMENSIONS[shape][1];
            // Uniform scale keeps the aspect ratio. For example, sampled bounds of 2 by 1 in a 40
            // by 38 box give min(20, 38) = 20, producing a shape 40 wide and 20 tall.
            double scale = Math.min(
                    targetWidth / Math.max(0.001, bounds.width()),
                    targetHeight / Math.max(0.001, bounds.height()));
            for (int index = 0; index < DRONE_COUNT; index++) {
                Point raw = rawShapePoint(shape, index);
                double x = (raw.x - bounds.centerX()) * scale;
                double y = FORMATION_CENTER_Y + (raw.y - bounds.centerY()) * scale;
                values[shape][index] = new Point(x, y, raw.z);
            }
        }
        return values;
    }

    /**
     * Samples the polyline evenly by parameter: each segment gets an equal share of the indices
     * whatever its length. The result lies in the z = 0 plane.
     */
    private static Point polyline(
            final int index,
            final int count,
            final boolean closed,
            final double... values
    ) {
        int points = values.length / 2;
        int segmentCount = closed ? points : points - 1;
        // Index 0 maps to the first vertex and the last index to position 1. On a closed outline
        // that wraps back to the first vertex, so the first and last drones coincide.
        double position = count <= 1 ? 0.0 : index / (double) (count - 1);
        double scaled = position * segmentCount;
        // The clamp handles position 1 exactly. With 4 closed points, index 179 gives a scaled
        // value of 4, segment 3 and local 1, landing on point 0.
        int segment = Math.min(segmentCount - 1, (int) Math.floor(scaled));
        double local = scaled - segment;
        int firstPoint = segment;
        int secondPoint = closed ? (segment + 1) % points : segment + 1;
        double x = mix(values[firstPoint * 2], values[secondPoint * 2], local);
        double y = mix(values[firstPoint * 2 + 1], values[secondPoint * 2 + 1], local);
        return new Point(x, y, 0.0);
    }

    /**
     * Builds a square of half-size `radius` facing the camera, with corners written relative to
     * the camera position in floats.
     */
    private static void emitBillboard(
            final VertexConsumer vertices,
            final Vec3 camera,
            final double centerX,
            final double centerY,
            final double centerZ,
            final double radius,
            final int color
    ) {
        double toCameraX = camera.x - centerX;
        double toCameraY = camera.y - centerY;
        double toCameraZ = camera.z - centerZ;
        double cameraDistance = Math.sqrt(toCameraX * toCameraX + toCameraY * toCameraY + toCameraZ * toCameraZ);
        if (cameraDistance <= 0.000001) {
            return;
        }
        toCameraX /= cameraDistance;
        toCameraY /= cameraDistance;
        toCameraZ /= cameraDistance;

        // The right vector is horizontal and perpendicular to the view direction. Looking straight
        // up or down it has no horizontal part, so +X is used.
        double rightHorizontalLength = Math.sqrt(toCameraX * toCameraX + toCameraZ * toCameraZ);
        double rightX = rightHorizontalLength <= 0.000001 ? 1.0 : toCameraZ / rightHorizontalLength;
        double rightY = 0.0;
        double rightZ = rightHorizontalLength <= 0.000001 ? 0.0 : -toCameraX / rightHorizontalLength;

        // The up vector is the cross of the view and right directions, kept perpendicular to both;
        // its vertical part equals the horizontal length.
        double upX = -toCameraY * toCameraX / Math.max(0.000001, rightHorizontalLength);
        double upY = rightHorizontalLength;
        double upZ = -toCameraY * toCameraZ / Math.max(0.000001, rightHorizontalLength);

        float x0 = (float) (centerX - rightX * radius - upX * radius - camera.x);
        float y0 = (float) (centerY - rightY * radius - upY * radius - camera.y);
        float z0 = (float) (centerZ - rightZ * radius - upZ * radius - camera.z);
        float x1 = (float) (centerX + rightX * radius - upX * radius - camera.x);
        float y1 = (float) (centerY + rightY * radius - upY * radius - camera.y);
        float z1 = (float) (centerZ + rightZ * radius - upZ * radius - camera.z);
        float x2 = (float) (centerX + rightX * radius + upX * radius - camera.x);
        float y2 = (float) (centerY + rightY * radius + upY * radius - camera.y);
        float z2 = (float) (centerZ + rightZ * radius + upZ * radius - camera.z);
        float x3 = (float) (centerX - rightX * radius + upX * radius - camera.x);
        float y3 = (float) (centerY - rightY * radius + upY * radius - camera.y);
        float z3 = (float) (centerZ - rightZ * radius + upZ * radius - camera.z);

        // Texture coordinates map corners to the full 0..1 texture so the dot fills the quad.
        emitVertex(vertices, x0, y0, z0, 0.0F, 1.0F, color);
        emitVertex(vertices, x1, y1, z1, 1.0F, 1.0F, color);
        emitVertex(vertices, x2, y2, z2, 1.0F, 0.0F, color);
        emitVertex(vertices, x3, y3, z3, 0.0F, 0.0F, color);
        // The same four corners are repeated in reverse order, giving the opposite winding, so the
        // quad shows whichever face culling the layer applies.
        emitVertex(vertices, x3, y3, z3, 0.0F, 0.0F, color);
        emitVertex(vertices, x2, y2, z2, 1.0F, 0.0F, color);
        emitVertex(vertices, x1, y1, z1, 1.0F, 1.0F, color);
        emitVertex(vertices, x0, y0, z0, 0.0F, 1.0F, color);
    }

    private static void emitVertex(
            final VertexConsumer vertices,
            final float x,
            final float y,
            final float z,
            final float u,
            final float v,
            final int color
    ) {
        // No overlay, the fixed full light value, and an upward normal.
        vertices.addVertex(x, y, z, color, u, v, OverlayTexture.NO_OVERLAY, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Builds the 16 by 16 soft white dot once. If it fails at any step, `texture` stays null and
     * the next visible tick tries again.
     */
    private static void ensureTexture(final Minecraft client) {
        if (texture != null || client == null) {
            return;
        }
        try {
            texture = new SmoothDroneTexture("HMCue show drone", 16, 16, false);
            NativeImage image = texture.getPixels();
            if (image == null) {
                texture = null;
                return;
            }
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    // Pixel centres map to -0.9375..0.9375, so the image spans a circle of radius
                    // about 1.
                    double u = (x + 0.5) / 8.0 - 1.0;
                    double v = (y + 0.5) / 8.0 - 1.0;
                    double distance = Math.sqrt(u * u + v * v);
                    // A Gaussian core plus a linear halo. The centre pixel clamps to alpha 255,
                    // while corners, at distance 1.33, fall near 0.
                    double core = Math.exp(-distance * distance * 5.0);
                    double halo = Math.max(0.0, 1.0 - distance) * 0.30;
                    int alpha = (int) Math.round(clamp01(core + halo) * 255.0);
                    image.setPixel(x, y, (alpha << 24) | 0x00FFFFFF);
                }
            }
            // Pixels are uploaded before the texture is registered under `TEXTURE_ID`, the id the
            // render type looks up.
            texture.upload();
            client.getTextureManager().register(TEXTURE_ID, texture);
        } catch (final Throwable ignored) {
            texture = null;
        }
    }

    /**
     * Returns the last scene whose start is at or below `seconds`, scanning linearly; times before
     * the second start give 0. For example, 60 s yields scene 2.
     */
    private static int sceneIndex(final double seconds, final double[] starts) {
        int scene = 0;
        for (int index = 1; index < starts.length; index++) {
            if (seconds < starts[index]) {
                break;
            }
            scene = index;
        }
        return scene;
    }

    /**
     * Durations strictly between 10000 and 14500 ticks (500 to 725 seconds) select the electrical
     * sampler.
     */
    private static boolean isElectricalSkyParade(final int durationTicks) {
        return durationTicks > 10000 && durationTicks < 14500;
    }

    private static int gradientColor(final int[] colors, final double progress) {
        return gradientColor(colors[0], colors[1], colors[2], progress);
    }

    /**
     * Three-stop gradient: 0 gives `start`, 0.5 gives `middle`, 1 gives `end`, with linear steps
     * between; input is clamped.
     */
    private static int gradientColor(
            final int start,
            final int middle,
            final int end,
            final double progress
    ) {
        double value = clamp01(progress);
        if (value < 0.5) {
            return mixColor(start, middle, value * 2.0);
        }
        return mixColor(middle, end, (value - 0.5) * 2.0);
    }

    /**
     * Blends each channel linearly with rounding; the top byte of both inputs is ignored, so the
     * result is always 24-bit RGB.
     */
    private static int mixColor(final int first, final int second, final double progress) {
        double value = clamp01(progress);
        int red = (int) Math.round(((first >> 16) & 0xFF) * (1.0 - value)
                + ((second >> 16) & 0xFF) * value);
        int green = (int) Math.round(((first >> 8) & 0xFF) * (1.0 - value)
                + ((second >> 8) & 0xFF) * value);
        int blue = (int) Math.round((first & 0xFF) * (1.0 - value)
                + (second & 0xFF) * value);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Cubic ease, 3v^2 - 2v^3, with zero slope at both ends; 0.5 maps to 0.5.
     */
    private static double smoothstep(final double value) {
        double inputValue = clamp01(value);
        return inputValue * inputValue * (3.0 - 2.0 * inputValue);
    }

    /**
     * Unclamped linear interpolation; callers clamp progress where needed.
     */
    private static double mix(final double first, final double second, final double progress) {
        return first * (1.0 - progress) + second * progress;
    }

    private static double clamp01(final double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Integer mixing hash: shifts and XORs interleaved with multiplications that wrap on overflow.
     * Seed arithmetic that overflows also just wraps.
     */
    private static double random01(final int seed) {
        int value = seed;
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        value ^= value >>> 16;
        // Dropping the sign bit and dividing by `Integer.MAX_VALUE` maps the hash into 0..1
        // inclusive.
        return (value & 0x7FFFFFFF) / (double) Integer.MAX_VALUE;
    }

    /**
     * Per-group state: the fade target and current intensity, the last synced tick with its
     * arrival time, the origin, and the manual shape and colours.
     */
    private static final class DroneFormation {
        private final int seed;
        private final Point[] launchPoints;

        /**
         * `targetActive` is the state being faded toward; `intensity` is the current overall fade,
         * 0..1; `transitionFrom` is the intensity when the current fade began.
         */
        private boolean targetActive;
        private double intensity;
        private double transitionFrom;
        /**
         * Zero means no fade in progress; any other value is the `System.nanoTime` when the fade
         * started.
         */
        private long transitionStartedNanos;

        /**
         * Last server tick count and the local time it arrived, used by `currentShowTick` to
         * extrapolate.
         */
        private int serverTick;
        private int durationTicks = 1;
        private long synchronizedAtNanos;
        private double originX;
        private double originY;
        private double originZ;
        /**
         * -1 selects timetable or electrical mode; the colours are used only when a manual shape
         * is set.
         */
        private int manualShape = -1;
        private int manualStartColor = 0x74D9FF;
        private int manualFadeColor = 0xC599FF;
        private int manualEndColor = 0xFFF4C2;

        /**
         * Launch points are fixed at creation from the seed.
         */
        private DroneFormation(final int seed) {
            this.seed = seed;
            this.launchPoints = new Point[DRONE_COUNT];
            for (int index = 0; index < DRONE_COUNT; index++) {
                launchPoints[index] = DroneShowController.launchPoint(index, seed);
            }
        }

        /**
         * Tick and duration always update, clamped to at least 0 and 1.
         */
        private void synchronize(
                final boolean active,
                final int elapsedTicks,
                final int durationTicks,
                final double originX,
                final double originY,
                final double originZ,
                final int shape,
                final int startColor,
                final int fadeColor,
                final int endColor
        ) {
            long now = System.nanoTime();
            this.serverTick = Math.max(0, elapsedTicks);
            this.durationTicks = Math.max(1, durationTicks);
            this.synchronizedAtNanos = now;

            // Origin, shape and colours change only on active updates, so a deactivating formation
            // fades out where it stood, with its last shape.
            if (active) {
                this.originX = originX;
                this.originY = originY;
                this.originZ = originZ;
                // Out-of-range shapes fall back to -1.
                this.manualShape = shape >= 0 && shape < SHAPE_COUNT ? shape : -1;
                if (manualShape >= 0) {
                    this.manualStartColor = startColor & 0xFF_FFFF;
                    this.manualFadeColor = fadeColor & 0xFF_FFFF;
                    this.manualEndColor = endColor & 0xFF_FFFF;
                }
            }

            // A fade starts only when the active flag changes, from the current intensity. A new
            // formation starts inactive at 0, so its first active update fades it in.
            if (active != targetActive) {
                transitionFrom = intensity;
                transitionStartedNanos = now;
                targetActive = active;
            }
        }

        private void tick(final long now) {
            // Once the extrapolated show time reaches the duration, the formation starts fading
            // out on its own without a server update.
            if (targetActive && currentShowTick(now) >= durationTicks) {
                transitionFrom = intensity;
                transitionStartedNanos = now;
                targetActive = false;
            }

            // With no fade running, intensity snaps to 0 or 1.
            if (transitionStartedNanos == 0L) {
                intensity = targetActive ? 1.0 : 0.0;
                return;
            }

            // Fade-in takes 1.35 s and fade-out 1.80 s. Fading out from 1.0, at 0.9 s progress is
            // 0.5, smoothstep gives 0.5, and intensity is 0.5.
            double durationSeconds = targetActive ? 1.35 : 1.80;
            double progress = clamp01((now - transitionStartedNanos) / (durationSeconds * 1_000_000_000.0));
            double target = targetActive ? 1.0 : 0.0;
            intensity = mix(transitionFrom, target, smoothstep(progress));
            if (progress >= 1.0) {
                transitionStartedNanos = 0L;
            }
        }

        /**
         * Same fade as `tick`, but each drone starts late by a seeded share of up to 58% of the
         * duration, then eases over the remaining time.
         */
        private double droneIntensity(final int index, final long now) {
            if (transitionStartedNanos == 0L) {
                return targetActive ? 1.0 : 0.0;
            }
            double durationSeconds = targetActive ? 1.35 : 1.80;
            double progress = clamp01((now - transitionStartedNanos) / (durationSeconds * 1_000_000_000.0));
            // With a stagger of 0.58 at progress 0.79, local progress is 0.21 / 0.42 = 0.5.
            double stagger = DroneShowController.random01(index * 211 + seed * 17) * 0.58;
            double localProgress = clamp01((progress - stagger) / Math.max(0.01, 1.0 - stagger));
            return mix(transitionFrom, targetActive ? 1.0 : 0.0, smoothstep(localProgress));
        }

        /**
         * Adds local time since the last sync at 50 ms per tick. For example, 1.23 s after tick
         * 100 gives 100 + round(24.6) = 125.
         */
        private int currentShowTick(final long now) {
            long elapsed = Math.max(0L, now - synchronizedAtNanos);
            return serverTick + (int) Math.round(elapsed / 50_000_000.0);
        }

        /**
         * Squared distance from the camera to the formation centre (`FORMATION_CENTER_Y` above the
         * origin), compared against a 480-block radius without a square root.
         */
        private boolean isInRange(final Vec3 camera) {
            double dx = camera.x - originX;
            double dy = camera.y - (originY + FORMATION_CENTER_Y);
            double dz = camera.z - originZ;
            return dx * dx + dy * dy + dz * dz <= MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;
        }
    }

    private record Point(double x, double y, double z) {
    }

    /**
     * Axis-aligned 2D box giving the width, height and centre used to normalise shapes.
     */
    private record Bounds(double minX, double minY, double maxX, double maxY) {
        private double width() {
            return maxX - minX;
        }

        private double height() {
            return maxY - minY;
        }

        private double centerX() {
            return (minX + maxX) * 0.5;
        }

        private double centerY() {
            return (minY + maxY) * 0.5;
        }
    }

    /**
     * Static fields initialise in textual order, so these two run after the shape tables above,
     * and `SHAPE_BOUNDS` must precede `SHAPE_POINTS`, which reads it.
     */
    private static final Bounds[] SHAPE_BOUNDS = buildShapeBounds();
    private static final Point[][] SHAPE_POINTS = buildShapePoints();

    /**
     * Replaces the texture's sampler with linear filtering and clamp-to-edge addressing, so the
     * small dot scales smoothly and its edges do not wrap.
     */
    private static final class SmoothDroneTexture extends DynamicTexture {
        private SmoothDroneTexture(final String label, final int width, final int height, final boolean init) {
            super(label, width, height, init);
            sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }
}
