/*
 * Drives a timed, client-side light projection onto a castle-shaped surface that is loaded from a
 * gzip resource of block spans and side faces. A server message through synchronize sets the show
 * clock, the duration and three target colours. On the client thread, tick advances the clock from
 * that sync point, asks a single daemon worker for a new pair of ARGB textures at most once every
 * two ticks, and uploads the finished pair. The level render hook culls by distance and view cone,
 * then emits camera-relative quads for each span and side face, sending quads inside the gate
 * rectangle to a second texture. All timing and colour state lives in shared statics, and most
 * entry points are synchronized on the class.
 */
package nl.garlemex.hmcue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and methods; the private constructor means no instances are created.
 */
public final class CastleProjectionController {
    /**
     * Read once by loadSurface; if the resource is missing or malformed, SURFACE is null and both
     * tick and render do nothing.
     */
    private static final String SURFACE_RESOURCE = "/hmcue/projection/dlp_castle_surface.bin.gz";
    private static final Identifier TEXTURE_ID =
            Identifier.fromNamespaceAndPath("hmcue", "dynamic/dlp_castle_projection");
    private static final Identifier GATE_TEXTURE_ID =
            Identifier.fromNamespaceAndPath("hmcue", "dynamic/dlp_castle_gate_projection");
    /**
     * Texels per block along each axis; both textures are sized width*PIXELS_PER_BLOCK by
     * height*PIXELS_PER_BLOCK.
     */
    private static final int PIXELS_PER_BLOCK = 1;
    /**
     * Ratio of allowed sideways spread to forward distance in ViewCone.contains, a half-angle of
     * about 70 degrees, so a point 10 blocks ahead may lie 27.5 blocks off axis plus its radius.
     */
    private static final double VIEW_CONE_TANGENT = 2.75;
    /**
     * Six 50 ms ticks, or 0.3 s; once render has not seen the castle in view for longer than this,
     * tick stops requesting frames.
     */
    private static final long VISIBLE_FRAME_GRACE_NANOS = 50_000_000L * 6L;
    /**
     * A single daemon thread, so queued frame requests run one after another and never keep the
     * JVM alive.
     */
    private static final ExecutorService TEXTURE_WORKER =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "HMCue projection texture worker");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Scene start times in seconds for the non-electrical show, in ascending order because
     * sceneIndex depends on that order. Index i pairs with ILLUMINATIONS_SCENE_MODES[i] and
     * ILLUMINATIONS_SCENE_PALETTES[i], so the three arrays must keep the same length.
     */
    private static final double[] ILLUMINATIONS_SCENE_START_SECONDS = {
            0.000, 39.820, 56.820, 125.626, 287.420, 394.394,
            421.154, 498.365, 591.224, 700.000, 749.749, 779.979,
            798.865, 819.919, 982.849, 1027.059, 1093.926, 1132.698
    };

    /**
     * Mode numbers passed to pattern; a mode that has no case there uses its default branch.
     */
    private static final int[] ILLUMINATIONS_SCENE_MODES = {
            4, 0, 7, 3, 13, 8, 6, 12, 11, 15, 16, 5,
            9, 13, 14, 5, 15, 17
    };

    /**
     * For each scene, three 0xRRGGBB colours that act as the start, middle and end stops of the
     * gradient sampled by gradientColor.
     */
    private static final int[][] ILLUMINATIONS_SCENE_PALETTES = {
            {1058104, 13652113, 15190122},
            {1380429, 5909160, 6805989},
            {1325097, 5613642, 15190122},
            {1458080, 14107705, 16177057},
            {466528, 1534912, 6740211},
            {1059688, 4836581, 15901763},
            {466528, 4868025, 14826354},
            {1641738, 13189416, 15901763},
            {1059699, 15239593, 16050900},
            {3967942, 15239593, 15911726},
            {462879, 4385023, 16724040},
            {1509389, 13905220, 15770174},
            {462879, 4836581, 12142215},
            {1059699, 8837870, 16054527},
            {1511773, 14760619, 4380650},
            {14430557, 15911726, 4380650},
            {9115705, 15770174, 16315099},
            {8006784, 15052874, 16777215}
    };

    /**
     * Start times for the electrical show, used when isElectricalSkyParade holds; the same
     * ordering and pairing rules apply as for the illuminations arrays.
     */
    private static final double[] ELECTRICAL_SCENE_START_SECONDS = {
            0.000, 27.000, 47.000, 67.000, 95.000, 125.000,
            145.000, 185.000, 197.000, 225.000, 233.000, 260.000,
            274.000, 285.000, 312.000, 350.000, 380.000, 400.000,
            440.000, 470.000, 497.000, 507.000, 517.000, 537.000,
            555.375, 665.375
    };

    /**
     * Scene numbers passed to electricalPattern; values without a case there use its default
     * branch.
     */
    private static final int[] ELECTRICAL_SCENE_MODES = {
            0, 1, 2, 3, 4, 5,
            6, 7, 8, 9, 10, 11,
            12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23,
            25, 25
    };

    private static final int[][] ELECTRICAL_SCENE_PALETTES = {
            {1321849, 15675050, 4125125},
            {460571, 7154644, 2607597},
            {1836818, 14233173, 16761937},
            {1444143, 8537832, 14996735},
            {3280973, 15811748, 7593727},
            {1575464, 11874168, 16038218},
            {1058931, 15084635, 16761907},
            {1057357, 9326316, 5363711},
            {1325927, 15158442, 16308299},
            {2165561, 10238663, 16050175},
            {2821701, 15617646, 16758589},
            {1518712, 12673256, 16119295},
            {597589, 9223668, 16777215},
            {733803, 5815528, 16777215},
            {3478619, 15751322, 5298408},
            {1248818, 14244660, 16303169},
            {1709901, 7231200, 16050900},
            {866852, 4643937, 16172096},
            {3477557, 15217527, 3528656},
            {1515607, 14891687, 4446186},
            {3216223, 15547535, 16311389},
            {929655, 7269375, 16777215},
            {1060194, 6934515, 15333887},
            {2363474, 8018159, 15399167},
            {1444147, 7288536, 13076213},
            {1247279, 7284937, 13136880}
    };

    /**
     * Packed light value with both light levels at maximum, so the quads are not darkened by world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Multiplier that scaleColor applies to every projected channel, capped at 255 per channel;
     * the gate uses 1.12 times this value.
     */
    private static final double COLOR_BRIGHTNESS = 1.3;
    /**
     * Duration of 2.5 s over which updateSceneColors and sceneColorProgress ease from the old
     * colours to newly synchronized ones.
     */
    private static final long SCENE_COLOR_FADE_NANOS = 2_500_000_000L;

    // World-space X/Y bounds of the texture mapped onto the gate.
    private static final float GATE_MIN_X = -384.0f;
    /**
     * The gate rectangle is 23 blocks wide in X and 15 rows tall in Y, so the gate texture's full
     * U range covers 23 blocks and its V range covers 15 rows.
     */
    private static final float GATE_MAX_X = -361.0f;
    private static final float GATE_MIN_Y = 143.0f;
    private static final float GATE_MAX_Y = 158.0f; // exclusive texture height

    private static final Surface SURFACE = loadSurface();

    /**
     * Main and gate textures are created together by ensureTexture and stay null until both are
     * registered; applyCompletedTexture and render need both of them.
     */
    private static DynamicTexture texture;
    private static DynamicTexture gateTexture;
    private static boolean registered;
    private static boolean active;
    /**
     * Show tick from the last synchronize, clamped to zero or more; currentShowTick extrapolates
     * from it using synchronizedAtNanos.
     */
    private static int serverTick;
    private static int durationTicks;
    private static long synchronizedAtNanos;
    /**
     * The even frame tick most recently handed to the worker; Integer.MIN_VALUE forces a fresh
     * request after any reset.
     */
    private static int lastRequestedTick = Integer.MIN_VALUE;
    /**
     * Refreshed by render each time the castle passes its culling tests, and compared with
     * VISIBLE_FRAME_GRACE_NANOS in tick.
     */
    private static long lastVisibleAtNanos;
    /**
     * A frame that is in flight or finished but not yet uploaded; while it is null, tick may
     * request another one.
     */
    private static CompletableFuture<ProjectionFrame> pendingFrame;
    /**
     * Scratch buffers reused by generateTextureFrame on the worker thread and reallocated only
     * when the surface pixel count changes. The returned frame refers to these arrays, not to
     * copies of them.
     */
    private static int[] framePixels = new int[0];
    private static int[] frameGatePixels = new int[0];
    /**
     * The level the show belongs to, compared by identity in tick so that moving to a different
     * level object stops the show.
     */
    private static Object activeWorld;
    /**
     * False until the first colours arrive, and again after deactivation. While false, the next
     * updateSceneColors snaps to its colours instead of fading, and sceneColorProgress reports 1.
     */
    private static boolean sceneColorInitialized;
    /**
     * Colours the current fade starts from; these initial values are replaced the first time
     * updateSceneColors runs.
     */
    private static int colorFromStart = 0x263B62;
    private static int colorFromFade = 0x6F93A6;
    private static int colorFromEnd = 0x514565;
    /**
     * Colours the fade moves toward; the colour shown is mixColor(from, target,
     * sceneColorProgress(now)).
     */
    private static int colorTargetStart = colorFromStart;
    private static int colorTargetFade = colorFromFade;
    private static int colorTargetEnd = colorFromEnd;
    private static long colorTransitionStartedNanos;

    private CastleProjectionController() {
    }

    /**
     * Registers render with the level render event only once; later calls return early, so
     * repeated setup adds no duplicate listeners.
     */
    public static synchronized void registerRenderer() {
        if (registered) {
            return;
        }

        registered = true;
        LevelRenderEvents.COLLECT_SUBMITS.register(CastleProjectionController::render);
    }

    /**
     * Applies a server state message, and the show runs only if the server enables it and the
     * client config allows it. Negative elapsed ticks become 0 and a duration of 0 becomes 1, so
     * later divisions by the duration stay positive. The timestamp taken here anchors
     * currentShowTick.
     */
    public static synchronized void synchronize(boolean enabled, int elapsedTicks,
                                                int showDurationTicks,
                                                int startColor, int fadeColor, int endColor) {
        boolean wasActive = active;
        active = enabled && ClientConfig.castleProjectionsEnabled;
        serverTick = Math.max(0, elapsedTicks);
        durationTicks = Math.max(1, showDurationTicks);
        synchronizedAtNanos = System.nanoTime();
        // Colours are updated even when the show is off; the reset below then makes the next
        // activation start from these colours without a fade.
        updateSceneColors(startColor, fadeColor, endColor, synchronizedAtNanos);
        // Clearing pendingFrame abandons any frame still being generated, so its result is never
        // uploaded.
        if (!active) {
            lastRequestedTick = Integer.MIN_VALUE;
            pendingFrame = null;
            sceneColorInitialized = false;
        } else if (!wasActive) {
            lastVisibleAtNanos = System.nanoTime();
        }
    }

    /**
     * Starts or retargets the colour fade. Inputs are masked to 24-bit RGB, so any alpha bits from
     * the server never enter the mix. When retargeting mid-fade, the colour currently shown
     * becomes the new starting point: halfway from black to white, that start is 0x808080, and the
     * fade continues from grey instead of jumping back.
     */
    private static void updateSceneColors(
            int startColor, int fadeColor, int endColor, long now) {
        startColor &= 0xFFFFFF;
        fadeColor &= 0xFFFFFF;
        endColor &= 0xFFFFFF;

        if (!sceneColorInitialized) {
            colorTargetStart = colorFromStart = startColor;
            colorTargetFade = colorFromFade = fadeColor;
            colorTargetEnd = colorFromEnd = endColor;
            colorTransitionStartedNanos = now;
            sceneColorInitialized = true;
            return;
        }

        // Identical colours arrive with every synchronize and must not restart the 2.5 s fade
        // timer.
        if (startColor == colorTargetStart
                && fadeColor == colorTargetFade
                && endColor == colorTargetEnd) {
            return;
        }

        double progress = sceneColorProgress(now);
        colorFromStart = mixColor(colorFromStart, colorTargetStart, progress);
        colorFromFade = mixColor(colorFromFade, colorTargetFade, progress);
        colorFromEnd = mixColor(colorFromEnd, colorTargetEnd, progress);
        colorTargetStart = startColor;
        colorTargetFade = fadeColor;
        colorTargetEnd = endColor;
        colorTransitionStartedNanos = now;
    }

    /**
     * This only disables the show; turning the option back on does nothing here, and the show
     * resumes on the next synchronize that enables it.
     */
    public static synchronized void onConfigChanged() {
        if (!ClientConfig.castleProjectionsEnabled) {
            active = false;
            lastRequestedTick = Integer.MIN_VALUE;
            pendingFrame = null;
        }
    }

    /**
     * Driver called on each client tick, where order matters. It resets when there is no level or
     * player, detects a level change, and stops at the show's end. It then creates the textures,
     * uploads any finished frame, and requests the next frame only if the castle was visible
     * recently.
     */
    public static synchronized void tick(Minecraft client) {
        if (client == null || client.level == null || client.player == null) {
            active = false;
            activeWorld = null;
            lastRequestedTick = Integer.MIN_VALUE;
            pendingFrame = null;
            return;
        }

        // The first level seen is adopted without stopping the show; only a later, different level
        // object stops it.
        if (activeWorld == null) {
            activeWorld = client.level;
        } else if (activeWorld != client.level) {
            activeWorld = client.level;
            active = false;
            lastRequestedTick = Integer.MIN_VALUE;
            pendingFrame = null;
        }

        // Without a loaded surface nothing is generated or drawn, even if active is still true.
        if (!active || !ClientConfig.castleProjectionsEnabled || SURFACE == null) {
            return;
        }

        int tick = currentShowTick();
        // Once the extrapolated tick reaches the duration, the show ends locally even if no
        // further synchronize arrives.
        if (tick >= durationTicks) {
            active = false;
            pendingFrame = null;
            return;
        }
        ensureTexture(client);
        // Uploading comes before the visibility check, so a frame that finished while the player
        // looked away is still shown when the view returns.
        applyCompletedTexture();
        if (System.nanoTime() - lastVisibleAtNanos > VISIBLE_FRAME_GRACE_NANOS) {
            return;
        }
        // Clearing the low bit rounds down to an even tick, so 107 becomes 106; frames are
        // therefore generated at most every second tick, or 10 per second.
        int frameTick = tick & ~1;

        if (pendingFrame == null && frameTick != lastRequestedTick) {
            // Colours are resolved here and captured as locals, so the worker renders with values
            // fixed at request time instead of reading the mutable statics.
            double colorProgress = sceneColorProgress(System.nanoTime());
            int colorA = mixColor(colorFromStart, colorTargetStart, colorProgress);
            int colorMiddle = mixColor(colorFromFade, colorTargetFade, colorProgress);
            int colorB = mixColor(colorFromEnd, colorTargetEnd, colorProgress);
            int frameDurationTicks = durationTicks;
            // Work runs on TEXTURE_WORKER; tick checks the future on later ticks instead of
            // waiting for it.
            pendingFrame = CompletableFuture.supplyAsync(
                    () -> generateTextureFrame(
                            frameTick, frameDurationTicks, colorA, colorMiddle, colorB),
                    TEXTURE_WORKER);
            lastRequestedTick = frameTick;
        }
    }

    /**
     * Adds the wall time since the last synchronize, converted to 50 ms ticks and rounded, to the
     * server tick. For example, serverTick 100 with 275 ms elapsed gives 100 + round(5.5) = 106.
     * The max guards against a negative elapsed time.
     */
    private static int currentShowTick() {
        long elapsedNanos = Math.max(0L, System.nanoTime() - synchronizedAtNanos);
        return serverTick + (int) Math.round(elapsedNanos / 50_000_000.0);
    }

    /**
     * Runs on the worker thread and fills two ARGB buffers of the same size, one pixel per texel.
     * For each pixel it takes the current and next scene's pattern values, crossfaded near the
     * scene's end, and turns them into a gradient position. It then mixes the synchronized colours
     * with the scene palette and packs an alpha from the show fade, a vignette and the pattern.
     * Row 0 is the top of the image, because v runs from near 1 at py 0 down to near 0.
     */
    private static ProjectionFrame generateTextureFrame(
            int tick, int frameDurationTicks,
            int colorA, int colorMiddle, int colorB) {
        int width = SURFACE.width * PIXELS_PER_BLOCK;
        int height = SURFACE.height * PIXELS_PER_BLOCK;
        int pixelCount = width * height;
        if (framePixels.length != pixelCount) {
            framePixels = new int[pixelCount];
            frameGatePixels = new int[pixelCount];
        }
        int[] pixels = framePixels;
        int[] gatePixels = frameGatePixels;
        double seconds = tick / 20.0;
        double showDurationSeconds = Math.max(1.0, frameDurationTicks / 20.0);
        // Durations from 10,001 to 14,499 ticks, roughly 500 to 725 s, select the electrical scene
        // tables and a longer 10 s closing fade.
        boolean electrical = isElectricalSkyParade(frameDurationTicks);
        double finalFadeSeconds = electrical ? 10.0 : 1.5;
        // The fade is the product of a 3 s fade-in and a fade-out over the last finalFadeSeconds;
        // for a 650 s electrical show, alpha ramps down between 640 s and 650 s. The max keeps the
        // fade-out start at 0 or later for very short shows.
        double globalFade =
                smoothstep(0.0, 3.0, seconds)
                        * (1.0 - smoothstep(
                                Math.max(0.0, showDurationSeconds - finalFadeSeconds),
                                showDurationSeconds, seconds));
        double[] sceneStarts = electrical
                ? ELECTRICAL_SCENE_START_SECONDS
                : ILLUMINATIONS_SCENE_START_SECONDS;
        int[] sceneModes = electrical
                ? ELECTRICAL_SCENE_MODES
                : ILLUMINATIONS_SCENE_MODES;
        int[][] scenePalettes = electrical
                ? ELECTRICAL_SCENE_PALETTES
                : ILLUMINATIONS_SCENE_PALETTES;
        // Example with the illuminations starts at 50 s: the index is 1, since 39.82 <= 50 <
        // 56.82, so the scene lasts 17 s and scenePhase is (50 - 39.82) / 17, about 0.60.
        int sceneIndex = sceneIndex(seconds, sceneStarts);
        // For the last scene the next index equals the current one, so the scene runs until the
        // show ends and crossfades into itself.
        int nextSceneIndex = Math.min(sceneModes.length - 1, sceneIndex + 1);
        double sceneStart = sceneStarts[sceneIndex];
        double sceneEnd = nextSceneIndex == sceneIndex
                ? showDurationSeconds
                : sceneStarts[nextSceneIndex];
        // The 0.0001 floor prevents division by zero when two starts coincide or the show ends
        // exactly at a scene start.
        double scenePhase = clamp01(
                (seconds - sceneStart) / Math.max(0.0001, sceneEnd - sceneStart));
        // The crossfade to the next scene covers only the last 22 percent of each scene, so at
        // phase 0.60 it is still 0.
        double sceneFade = smoothstep(0.78, 1.0, scenePhase);
        int mode = sceneModes[sceneIndex];
        int nextMode = sceneModes[nextSceneIndex];

        for (int py = 0; py < height; py++) {
            // Samples at pixel centres; with height 10, py 0 gives v 0.95 and py 9 gives v 0.05.
            double v = 1.0 - ((py + 0.5) / height);
            for (int px = 0; px < width; px++) {
                double u = (px + 0.5) / width;
                // The incoming electrical scene is evaluated with phase 0, so phase-driven shapes
                // such as the growing ring in case 9 start from their initial size.
                double wave = electrical
                        ? mix(electricalPattern(
                                        mode, u, v, seconds, scenePhase),
                                electricalPattern(
                                        nextMode, u, v, seconds, 0.0),
                                sceneFade)
                        : mix(pattern(mode, u, v, seconds),
                                pattern(nextMode, u, v, seconds), sceneFade);
                // A small moving ripple, at most 0.012, added to both the gradient position and
                // the alpha.
                double shimmer = 0.012 * (0.5
                        + 0.5 * Math.sin(u * 31.0 + seconds * 0.62))
                        * (0.5 + 0.5 * Math.sin(v * 43.0 - seconds * 0.48));
                // A wave in [0, 1] maps to gradient positions 0.24 to 0.88 before shimmer, so the
                // first 24 percent of each gradient is never reached.
                double blend = clamp01(0.24 + wave * 0.64 + shimmer);
                int synchronizedRgb = gradientColor(colorA, colorMiddle, colorB, blend);
                int scenePaletteRgb = gradientColor(
                        scenePalettes[sceneIndex][0], scenePalettes[sceneIndex][1],
                        scenePalettes[sceneIndex][2], blend);
                int nextPaletteRgb = gradientColor(
                        scenePalettes[nextSceneIndex][0], scenePalettes[nextSceneIndex][1],
                        scenePalettes[nextSceneIndex][2], blend);
                // The palette colour is crossfaded between scenes, then weighted 90 percent
                // (electrical) or 72 percent against the synchronized colours.
                int videoPaletteRgb = mixColor(scenePaletteRgb, nextPaletteRgb, sceneFade);
                int sceneRgb = mixColor(synchronizedRgb, videoPaletteRgb,
                        electrical ? 0.90 : 0.72);
                int rgb = scaleColor(sceneRgb, COLOR_BRIGHTNESS);
                // Darkens toward the left and right edges and fades the top 8 percent further. At
                // u 0.05, below v 0.92, the factor is 1.15 - 0.2475 = 0.9025; near the centre it
                // is clamped to 1.
                double vignette = clamp01(1.15 - Math.abs(u - 0.5) * 0.55
                        - Math.max(0.0, v - 0.92) * 0.80);
                // Alpha peaks near 0.312 (wave 1 with full shimmer), about 80 of 255, so the
                // projection always stays translucent.
                double alpha = globalFade * vignette * (0.12 + wave * 0.18 + shimmer);
                int pixelIndex = py * width + px;
                // scaleColor keeps rgb within 24 bits, so OR-ing the alpha into the top byte never
                // overlaps colour bits.
                pixels[pixelIndex] = ((int) Math.round(clamp01(alpha) * 255.0) << 24) | rgb;

                // Stretches contrast around the middle by a factor of 1.28, so blend 0.24 becomes
                // 0.5 - 0.26 * 1.28 = 0.167, giving the gate wider colour separation.
                double gateBlend = clamp01(0.5 + (blend - 0.5) * 1.28);
                int gateSynchronizedRgb = gradientColor(colorA, colorMiddle, colorB, gateBlend);
                int gateScenePaletteRgb = gradientColor(
                        scenePalettes[sceneIndex][0], scenePalettes[sceneIndex][1],
                        scenePalettes[sceneIndex][2], gateBlend);
                int gateNextPaletteRgb = gradientColor(
                        scenePalettes[nextSceneIndex][0], scenePalettes[nextSceneIndex][1],
                        scenePalettes[nextSceneIndex][2], gateBlend);
                int gateRgb = scaleColor(
                        mixColor(gateSynchronizedRgb,
                                mixColor(gateScenePaletteRgb, gateNextPaletteRgb, sceneFade),
                                electrical ? 0.90 : 0.72),
                        COLOR_BRIGHTNESS * 1.12);
                // Gate alpha reaches higher than the main texture's, up to about 0.392.
                double gateAlpha =
                        globalFade * vignette * (0.16 + wave * 0.22 + shimmer);
                gatePixels[pixelIndex] = ((int)Math.round(clamp01(gateAlpha) * 255.0) << 24)
                                           | gateRgb;
            }
        }

        return new ProjectionFrame(width, height, pixels, gatePixels);
    }

    /**
     * Copies a completed frame into both textures' pixel images and uploads them. A failed future
     * or a missing image drops the frame without retrying. The pending future is cleared before
     * copying, so the next tick can request a new frame even if this method returns early.
     */
    private static void applyCompletedTexture() {
        if (pendingFrame == null || !pendingFrame.isDone()
                || texture == null || gateTexture == null) {
            return;
        }

        ProjectionFrame frame;
        try {
            // Once isDone is true, getNow returns the result, or throws CompletionException for a
            // frame that failed on the worker.
            frame = pendingFrame.getNow(null);
        } catch (CompletionException ignored) {
            pendingFrame = null;
            return;
        }

        pendingFrame = null;
        if (frame == null) {
            return;
        }

        NativeImage image = texture.getPixels();
        NativeImage gateImage = gateTexture.getPixels();
        if (image == null || gateImage == null) {
            return;
        }

        // The frame size comes from the same SURFACE dimensions as the textures, so every index
        // stays inside both images.
        for (int py = 0; py < frame.height; py++) {
            int rowOffset = py * frame.width;
            for (int px = 0; px < frame.width; px++) {
                int pixelIndex = rowOffset + px;
                image.setPixel(px, py, frame.pixels[pixelIndex]);
                gateImage.setPixel(px, py, frame.gatePixels[pixelIndex]);
            }
        }
        // Without upload, the changed pixels stay in memory and never reach the GPU textures.
        texture.upload();
        gateTexture.upload();
    }

    /**
     * Electrical-show pattern for one texel, returning a brightness in [0, 1] from the texture
     * coordinates, show time and scene phase. Many cases use exp(-((d - c) / w)^2), a Gaussian
     * band that peaks at 1 where d equals c and falls to about 0.37 at distance w.
     */
    private static double electricalPattern(
            int scene, double u, double v, double seconds, double phase) {
        // Coordinates centred on the texture; radius scales y by 1.18, so a constant radius traces
        // an ellipse that is shorter in v than in u.
        double x = u - 0.5;
        double y = v - 0.5;
        double radius = Math.hypot(x, y * 1.18);
        return switch (scene) {
            case 0 -> {
                double diagonal = Math.sin(u * 9.0 + v * 5.0 - seconds * 0.34);
                double vertical = Math.sin(v * 13.0 + seconds * 0.27);
                yield clamp01(0.46 + diagonal * 0.30 + vertical * 0.18);
            }
            case 1 -> {
                // Raising the clipped sine to the 7th power keeps only its narrow peaks.
                double fan = Math.pow(
                        Math.max(0.0,
                                Math.sin(x * 15.0 + v * 4.0 + seconds * 0.72)), 7.0);
                // A Gaussian of width 0.085 whose centre sweeps across u once every 1/0.055, about
                // 18.2 s, wrapping around via fract.
                double sweep = Math.exp(
                        -Math.pow((u - fract(seconds * 0.055)) / 0.085, 2.0));
                yield clamp01(0.08 + fan * 0.58 + sweep * 0.34);
            }
            case 2 -> {
                // Bands repeat 1.75 times over the height and drift with time; the chase term
                // peaks where rising equals 0.5.
                double rising = fract(v * 1.75 - seconds * 0.105);
                double chase = Math.exp(-Math.pow((rising - 0.5) / 0.12, 2.0));
                double outline = 0.5 + 0.5 * Math.sin(Math.abs(x) * 20.0 + v * 8.0
                        - seconds * 0.52);
                yield clamp01(0.14 + chase * 0.48 + outline * 0.34);
            }
            case 3 -> {
                // The band's distance from the centre line grows from 0.10 at the bottom to 0.31
                // at the top, so the two mirrored bands spread apart going upward.
                double wingCenter = 0.10 + v * 0.21;
                double wings = Math.exp(
                        -Math.pow((Math.abs(x) - wingCenter) / 0.055, 2.0));
                double body = Math.exp(-Math.pow(x / 0.055, 2.0))
                        * smoothstep(0.2, 0.86, v);
                double flight = 0.5 + 0.5 * Math.sin(v * 20.0 - seconds * 0.70);
                yield clamp01(0.10 + wings * (0.48 + flight * 0.25) + body * 0.55);
            }
            case 4 -> {
                // Combining angle and radius inside fract makes a spiral band: one full turn of
                // angle shifts the band outward by one radius step of 1/3.30.
                double angle = Math.atan2(y * 1.18, x);
                double spiral = Math.exp(-Math.pow((fract(
                        radius * 3.30 - angle / (2.0 * Math.PI) - seconds * 0.075) - 0.5)
                                / 0.14, 2.0));
                yield clamp01(0.14 + spiral * 0.68
                                      + (0.5 + 0.5 * Math.sin(v * 12.0)) * 0.18);
            }
            case 5 -> {
                double curtain = 0.5 + 0.5 * Math.sin(u * 11.0 + v * 7.0 - seconds * 0.50);
                double rise = smoothstep(0.0, 1.0, fract(v - seconds * 0.080));
                yield clamp01(0.12 + curtain * 0.42 + rise * 0.28);
            }
            case 6 -> {
                // Two horizontal Gaussian bands at v 0.30 and 0.57, plus two rings of radius 0.115
                // centred at u 0.30 and 0.70.
                double rail = Math.exp(-Math.pow((v - 0.30) / 0.035, 2.0))
                                      + Math.exp(-Math.pow((v - 0.57) / 0.045, 2.0));
                double wheelA = Math.exp(
                        -Math.pow((Math.hypot(u - 0.30, v - 0.28) - 0.115) / 0.030, 2.0));
                double wheelB = Math.exp(
                        -Math.pow((Math.hypot(u - 0.70, v - 0.28) - 0.115) / 0.030, 2.0));
                double chase = 0.5 + 0.5 * Math.sin(u * 34.0 - seconds * 1.35);
                yield clamp01(0.09 + rail * (0.35 + chase * 0.25) + (wheelA + wheelB) * 0.68);
            }
            case 7 -> {
                double streamA = 0.5 + 0.5 * Math.sin(u * 13.0 - v * 9.0 - seconds * 0.55);
                double streamB = 0.5 + 0.5 * Math.sin(u * 7.0 + v * 16.0 + seconds * 0.36);
                yield clamp01(0.08 + streamA * 0.42 + streamB * 0.30);
            }
            case 8 -> {
                double wing = Math.sin(Math.abs(x) * 25.0 - v * 10.0 + seconds * 0.62);
                double flutter = 0.5 + 0.5 * Math.sin(seconds * 1.90 + v * 8.0);
                yield clamp01(0.14 + Math.max(0.0, wing) * (0.42 + flutter * 0.30));
            }
            case 9 -> {
                // The ring radius grows from 0.17 at phase 0 to 0.39 at phase 1 across the scene;
                // this is the only case that reads phase.
                double halo = Math.exp(-Math.pow(
                        (radius - (0.17 + phase * 0.22)) / 0.055, 2.0));
                double dust = 0.5 + 0.5 * Math.sin(u * 15.0 + v * 12.0 - seconds * 0.45);
                yield clamp01(0.09 + halo * 0.72 + dust * 0.20);
            }
            case 10 -> {
                double pumpkin = Math.exp(-Math.pow((Math.hypot(x, y * 1.08) - 0.29) / 0.045, 2.0));
                double ribs = Math.pow(Math.max(0.0, Math.cos(x * 26.0)), 8.0)
                                      * smoothstep(0.18, 0.78, v);
                double vines = 0.5 + 0.5 * Math.sin(Math.abs(x) * 16.0 + v * 9.0
                        - seconds * 0.34);
                yield clamp01(0.10 + pumpkin * 0.62 + ribs * 0.25 + vines * 0.22);
            }
            case 11 -> {
                double foldA = 0.5 + 0.5 * Math.sin(u * 18.0 + v * 6.0 - seconds * 0.38);
                double foldB = 0.5 + 0.5 * Math.sin(u * 8.0 - v * 17.0 + seconds * 0.25);
                yield clamp01(0.10 + foldA * 0.46 + foldB * 0.32);
            }
            case 12 -> {
                double column = Math.sin(u * 28.0 + seconds * 0.23);
                double fall = Math.sin(v * 20.0 - seconds * 0.78 + u * 4.0);
                yield clamp01(0.10 + Math.pow(Math.max(0.0, column * fall), 2.0) * 0.83);
            }
            case 13 -> {
                double water = 0.5 + 0.5 * Math.sin(
                        v * 27.0 + Math.sin(u * 8.0) * 2.2 - seconds * 0.44);
                double neckArc = Math.exp(
                        -Math.pow((radius - 0.26) / 0.05, 2.0)) * smoothstep(0.40, 0.72, v);
                yield clamp01(0.10 + water * 0.48 + neckArc * 0.48);
            }
            case 14 -> {
                double waveA = Math.sin(u * 10.0 + v * 8.0 - seconds * 0.52);
                double waveB = Math.sin(u * 5.0 - v * 15.0 + seconds * 0.36);
                yield clamp01(0.17 + waveA * 0.25 + waveB * 0.24 + v * 0.24);
            }
            case 15 -> {
                double sailA = Math.exp(
                        -Math.pow((x + (v - 0.48) * 0.33) / 0.065, 2.0));
                double sailB = Math.exp(
                        -Math.pow((x - (v - 0.48) * 0.29) / 0.075, 2.0));
                double water = 0.5 + 0.5 * Math.sin(v * 25.0 - seconds * 0.43 + u * 3.0);
                yield clamp01(0.09 + (sailA + sailB) * 0.48 + water * (1.0 - v) * 0.38);
            }
            case 16 -> {
                double ribbon = Math.sin(u * 8.0 + v * 12.0 + seconds * 0.32);
                double wake = Math.sin(v * 24.0 - seconds * 0.50
                        + Math.sin(u * 6.0));
                yield clamp01(0.15 + ribbon * 0.25 + wake * 0.26);
            }
            case 17 -> {
                // (int)(v * 10) & 1 alternates every tenth of the height, shifting the sine by 1.6
                // radians on the odd bands.
                double scales = Math.abs(Math.sin(u * 17.0 + ((int)(v * 10.0) & 1) * 1.6)
                        * Math.sin(v * 19.0 - seconds * 0.23));
                // A diagonal band around v = 0.58 + 0.35x, weighted toward larger u by the
                // smoothstep.
                double breath = Math.exp(-Math.pow(
                        (v - 0.58 - x * 0.35) / 0.07, 2.0)) * smoothstep(0.4, 0.9, u);
                yield clamp01(0.08 + scales * 0.52 + breath * 0.58);
            }
            case 18 -> {
                double glowA = Math.exp(-Math.pow(Math.hypot(u - 0.30, v - 0.55) / 0.31, 2.0));
                double glowB = Math.exp(-Math.pow(Math.hypot(u - 0.72, v - 0.40) / 0.28, 2.0));
                yield clamp01(0.12 + glowA * 0.52 + glowB * 0.48);
            }
            case 19 -> {
                double angle = Math.atan2(y, x);
                double curl = 0.5 + 0.5 * Math.sin(radius * 39.0 - angle * 3.0
                        - seconds * 0.82);
                double trail = Math.exp(
                        -Math.pow((v - 0.22 - u * 0.52) / 0.075, 2.0));
                yield clamp01(0.10 + curl * 0.44 + trail * 0.52);
            }
            // Three staggered bursts; their different offsets shift ring timing and ray angles, so
            // they do not pulse together.
            case 20 -> clamp01(0.10
                    + radialBurst(u, v, 0.30, 0.55, seconds, 0.05) * 0.72
                    + radialBurst(u, v, 0.70, 0.47, seconds, 0.51) * 0.72
                    + radialBurst(u, v, 0.50, 0.76, seconds, 0.79) * 0.56);
            case 21 -> {
                double sphere = Math.exp(-Math.pow((radius - 0.34) / 0.045, 2.0));
                double latitude = Math.pow(Math.max(0.0, Math.cos(v * 31.0)), 9.0)
                        * smoothstep(0.12, 0.50, 0.52 - Math.abs(y));
                double longitude = Math.pow(Math.max(0.0,
                        Math.cos(Math.atan2(y * 1.18, x) * 4.0)), 11.0)
                        * (1.0 - smoothstep(0.08, 0.40, radius));
                yield clamp01(0.08 + sphere * 0.58 + latitude * 0.34 + longitude * 0.32);
            }
            case 22 -> {
                double contourA = Math.sin(u * 13.0 + Math.sin(v * 7.0) * 2.3
                        - seconds * 0.18);
                double contourB = Math.sin(v * 17.0 + Math.sin(u * 9.0) * 2.0
                        + seconds * 0.14);
                yield clamp01(0.10
                        + Math.pow(Math.max(0.0, contourA * contourB), 2.0) * 0.78);
            }
            case 23 -> {
                double ring = Math.exp(-Math.pow((radius - 0.42) / 0.035, 2.0));
                double lettering = Math.pow(Math.max(0.0, Math.cos(v * 38.0)), 10.0)
                        * (1.0 - smoothstep(0.06, 0.35, Math.abs(x)));
                double chase = 0.72
                                       + 0.28 * Math.sin(seconds * 0.50
                                                                 + Math.atan2(y, x) * 5.0);
                yield clamp01(0.08 + ring * chase * 0.70 + lettering * 0.52);
            }
            case 24 -> {
                double ring = Math.exp(-Math.pow((radius - 0.39) / 0.045, 2.0));
                double burst = radialBurst(u, v, 0.50, 0.54, seconds, 0.22);
                double rise = 0.5 + 0.5 * Math.sin(v * 18.0 - seconds * 0.62);
                yield clamp01(0.12 + ring * 0.48 + burst * 0.48 + rise * 0.24);
            }
            // Also serves scene 25 and any other number without its own case.
            default -> {
                double verticalGlow = 0.5 + 0.5 * Math.sin(v * 8.0 - seconds * 0.075);
                double softRibbon = 0.5 + 0.5 * Math.sin(u * 5.0 + v * 3.5
                        + seconds * 0.055);
                double centerGlow = Math.exp(-Math.pow(radius / 0.48, 2.0));
                yield clamp01(0.24 + verticalGlow * 0.20 + softRibbon * 0.18
                        + centerGlow * 0.30);
            }
        };
    }

    /**
     * Illuminations pattern, giving a brightness in [0, 1] per texel from the coordinates and time
     * alone, with no scene phase. Modes without a case here, such as 17 in the scene table, use
     * the default branch.
     */
    private static double pattern(int mode, double u, double v, double seconds) {
        return switch (mode) {
            case 0 -> clamp01(0.50 + 0.27 * Math.sin(u * 12.0 + seconds * 1.10)
                                     + 0.23 * Math.sin(v * 17.0 - seconds * 0.80));
            case 3 -> {
                double curtain = 0.5 + 0.5
                        * Math.sin(u * 22.0 + Math.sin(v * 7.0 + seconds) * 2.5);
                yield clamp01(curtain * (0.55 + v * 0.45));
            }
            case 4 -> {
                double night = 0.24 + 0.20 * Math.sin(v * 13.0 + seconds * 0.70);
                // Divides the texture into a 180 by 260 grid of hashed cells; only cells whose
                // noise exceeds 0.955, about 4.5 percent, add a twinkling value.
                double stars = hashNoise((int)(u * 180.0), (int)(v * 260.0), 17) > 0.955
                        ? 0.75 + 0.25 * Math.sin(seconds * 6.0 + u * 31.0)
                        : 0.0;
                yield clamp01(night + stars);
            }
            case 5 -> {
                double beams = Math.pow(Math.max(0.0,
                        Math.sin((u - 0.5) * 18.0 + seconds * 1.60 + v * 3.0)), 3.0);
                double pulse = 0.5 + 0.5 * Math.sin(seconds * 2.40 - v * 12.0);
                yield clamp01(0.25 + beams * 0.55 + pulse * 0.35);
            }
            case 6 -> clamp01(0.48
                    + 0.28 * Math.sin(u * 8.0 + seconds * 0.45 + Math.sin(v * 5.0) * 1.8)
                    + 0.18 * Math.sin(v * 18.0 - seconds * 0.65));
            case 7 -> {
                // The product of two diagonal sines alternates sign from cell to cell and is then
                // mapped from [-1, 1] to [0, 1].
                double diamonds = Math.sin((u + v) * Math.PI * 8.0 + seconds * 0.7)
                        * Math.sin((u - v) * Math.PI * 8.0 - seconds * 0.55);
                yield clamp01(0.5 + diamonds * 0.5);
            }
            case 8 -> {
                double dx = u - (0.5 + Math.sin(seconds * 0.22) * 0.12);
                double dy = (v - 0.48) * 1.25;
                double radius = Math.sqrt(dx * dx + dy * dy);
                yield clamp01(0.5 + 0.5 * Math.sin(radius * 46.0 - seconds * 2.1));
            }
            case 9 -> {
                // 56 vertical columns; each column's hashed speed (0.10 to 0.26 per second),
                // offset and brightness stay fixed, because the hash inputs do not include time.
                int column = (int) Math.floor(u * 56.0);
                double speed = 0.10 + hashNoise(column, 3, 19) * 0.16;
                double drop = fract(v + seconds * speed + hashNoise(column, 7, 23));
                // The streak is nonzero only while drop lies within 1/7 of 0.5.
                double streak = clamp01(1.0 - Math.abs(drop - 0.5) * 7.0);
                yield clamp01(0.18 + streak * (0.55 + hashNoise(column, 9, 29) * 0.35));
            }
            case 11 -> {
                double ribbonA = Math.sin(u * 9.0 + v * 6.5 + seconds * 0.42
                        + Math.sin(v * 5.0 - seconds * 0.21) * 1.4);
                double ribbonB = Math.sin(u * 5.5 - v * 11.0 - seconds * 0.31
                        + Math.sin(u * 7.0 + seconds * 0.18) * 1.2);
                double glow = 0.5 + ribbonA * 0.26 + ribbonB * 0.22;
                yield clamp01(0.18 + smoothstep(0.12, 0.88, glow) * 0.76);
            }
            case 12 -> {
                double flame = 0.48 + 0.27 * Math.sin(u * 15.0 + seconds * 2.0
                        + v * 4.0)
                        + 0.18 * Math.sin(u * 31.0 - seconds * 1.4 + v * 9.0);
                yield clamp01(flame * (0.68 + (1.0 - v) * 0.32));
            }
            case 13 -> {
                double causticA = Math.sin(u * 21.0 + seconds * 0.90
                        + Math.sin(v * 11.0));
                double causticB = Math.sin(v * 27.0 - seconds * 1.10
                        + Math.sin(u * 13.0));
                // The absolute sum of the two sines ranges from 0 to 2, so the value can reach
                // 0.98 before clamping.
                yield clamp01(0.18 + Math.abs(causticA + causticB) * 0.40);
            }
            case 14 -> {
                double ribbon = Math.sin(v * 24.0 - seconds * 1.20 + Math.sin(u * 9.0) * 2.3);
                double sweep = 0.5 + 0.5 * Math.sin(u * 7.0 + seconds * 0.45);
                yield clamp01(0.30 + ribbon * 0.22 + sweep * 0.48);
            }
            case 15 -> clamp01(0.12
                    + radialBurst(u, v, 0.28, 0.62, seconds, 0.00) * 0.75
                    + radialBurst(u, v, 0.70, 0.48, seconds, 0.43) * 0.75
                    + radialBurst(u, v, 0.52, 0.78, seconds, 0.77) * 0.55);
            case 16 -> {
                // A triangle wave from fract: 1 where chevron is 0.5, falling to 0 at 0.5 plus or
                // minus 0.417, and clamped there.
                double chevron = fract(Math.abs(u - 0.5) * 7.0 + v * 3.5
                        - seconds * 0.22);
                yield clamp01(1.0 - Math.abs(chevron - 0.5) * 2.4);
            }
            default -> {
                double dx = u - 0.5;
                double dy = (v - 0.48) * 1.25;
                double radius = Math.sqrt(dx * dx + dy * dy);
                double rings = 0.5 + 0.5 * Math.sin(radius * 40.0 - seconds * 2.0);
                double beams = Math.pow(Math.max(0.0,
                        Math.sin((u - 0.5) * 20.0 + seconds * 1.7 + v * 4.0)), 3.0);
                double pulse = 0.5 + 0.5 * Math.sin(seconds * 2.8);
                yield clamp01(0.15 + rings * 0.30 + beams * 0.38 + pulse * 0.30);
            }
        };
    }

    /**
     * Expanding rings around a centre, with 12 ray lobes. A ring is nonzero only where the
     * fractional distance lies within 0.125 of 0.5, giving about 4.8 rings per unit of radius, and
     * the burst fades to 0 by radius 1.15. Rings move outward at 0.16/4.8, about 0.033 units per
     * second.
     */
    private static double radialBurst(double u, double v, double centerU, double centerV,
                                      double seconds, double offset) {
        double dx = u - centerU;
        // Scaling the vertical distance by 1.35 makes the rings shorter in v than in u.
        double dy = (v - centerV) * 1.35;
        double radius = Math.sqrt(dx * dx + dy * dy);
        double angle = Math.atan2(dy, dx);
        double ringDistance =
                Math.abs(fract(radius * 4.8 - seconds * 0.16 + offset) - 0.5);
        double ring = clamp01(1.0 - ringDistance * 8.0);
        double rays = Math.pow(Math.max(0.0,
                Math.sin(angle * 12.0 + offset * 9.0)), 6.0);
        return clamp01(ring * (0.68 + rays * 0.32) * clamp01(1.15 - radius));
    }

    /**
     * Creates and registers both textures the first time they are needed. If any step throws, both
     * fields return to null, and the next tick tries again.
     */
    private static void ensureTexture(Minecraft client) {
        if ((texture != null && gateTexture != null) || client == null) {
            return;
        }

        try {
            texture = new SmoothProjectionTexture(
                    "HMCue castle projection",
                    SURFACE.width * PIXELS_PER_BLOCK,
                    SURFACE.height * PIXELS_PER_BLOCK,
                    false);
            gateTexture = new SmoothProjectionTexture(
                    "HMCue castle gate projection",
                    SURFACE.width * PIXELS_PER_BLOCK,
                    SURFACE.height * PIXELS_PER_BLOCK,
                    false);
            client.getTextureManager().register(TEXTURE_ID, texture);
            client.getTextureManager().register(GATE_TEXTURE_ID, gateTexture);
        } catch (Throwable ignored) {
            texture = null;
            gateTexture = null;
        }
    }

    /**
     * Render-event hook, called every frame. It culls the whole castle with a 240-block distance
     * sphere and with the view cone, records that the castle was visible, then submits two
     * translucent geometry batches: one for the main texture and one for the gate texture.
     * Exceptions are swallowed, so a failure skips the projection for that frame instead of
     * propagating.
     */
    private static void render(LevelRenderContext context) {
        if (!active || !ClientConfig.castleProjectionsEnabled
                || texture == null || gateTexture == null || SURFACE == null) {
            return;
        }

        try {
            Vec3 camera = context.levelState().cameraRenderState.pos;
            if (camera == null) {
                return;
            }

            double centerX = SURFACE.minX + SURFACE.width * 0.5;
            double centerY = SURFACE.minY + SURFACE.height * 0.5;
            // The Z centre is minZ + 80, matching the 160-block depth term used in castleRadius
            // below.
            double centerZ = SURFACE.minZ + 80.0;
            double dx = camera.x - centerX;
            double dy = camera.y - centerY;
            double dz = camera.z - centerZ;
            if (dx * dx + dy * dy + dz * dz > 240.0 * 240.0) {
                return;
            }

            ViewCone viewCone = viewCone(context, camera);
            // Bounding-sphere radius from the width, height and a 160-block depth; for example,
            // width 120 and height 60 give sqrt(14400 + 3600 + 25600) / 2, about 104.4.
            double castleRadius = Math.sqrt(
                    (double)SURFACE.width * SURFACE.width
                            + (double)SURFACE.height * SURFACE.height + 160.0 * 160.0) * 0.5;
            if (!viewCone.contains(centerX, centerY, centerZ, castleRadius)) {
                return;
            }
            // Feeds tick's grace check; apart from activation in synchronize, this is the only
            // place the timestamp is refreshed.
            lastVisibleAtNanos = System.nanoTime();

            RenderType layer = RenderTypes.entityTranslucent(TEXTURE_ID);
            RenderType gateLayer = RenderTypes.entityTranslucent(GATE_TEXTURE_ID);
            // Each batch calls renderGeometry with the other consumer set to null, so every quad
            // ends up in exactly one of the two batches.
            context.submitNodeCollector().submitCustomGeometry(context.poseStack(), layer,
                    (pose, vertices) -> renderGeometry(
                            vertices, null, camera, viewCone));
            context.submitNodeCollector().submitCustomGeometry(context.poseStack(), gateLayer,
                    (pose, gateVertices) -> renderGeometry(
                            null, gateVertices, camera, viewCone));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks every span and side face; it is called once per batch, so per-face culling runs twice
     * per frame.
     */
    private static void renderGeometry(
            VertexConsumer vertices, VertexConsumer gateVertices, Vec3 camera,
            ViewCone viewCone) {
        for (Span span : SURFACE.spans) {
            renderSpan(vertices, gateVertices, camera, viewCone, span);
        }
        for (SideFace sideFace : SURFACE.sideFaces) {
            renderSideFace(vertices, gateVertices, camera, viewCone, sideFace);
        }
    }

    /**
     * Emits one vertical quad, one block tall, facing +X or -X at boundaryX and running from
     * startZ to endZ. It is skipped when the camera is behind the face, when the face is outside
     * the view cone, or when the face belongs to the other batch. The gate test checks the face's
     * X and row against the gate rectangle, with X inclusive at both ends.
     */
    private static void renderSideFace(
            VertexConsumer vertices, VertexConsumer gateVertices, Vec3 camera,
            ViewCone viewCone, SideFace sideFace) {
        int worldY = SURFACE.minY + sideFace.y;
        float worldX = SURFACE.minX + sideFace.boundaryX;
        boolean gateMapped = worldX >= GATE_MIN_X && worldX <= GATE_MAX_X
                                    && worldY >= GATE_MIN_Y && worldY < GATE_MAX_Y;
        VertexConsumer target = gateMapped ? gateVertices : vertices;
        if (target == null) {
            return;
        }
        float normalX = sideFace.normalPositive ? 1.0f : -1.0f;
        // Back-face cull: a +X face is drawn only when the camera's X is greater than the face
        // plane, and a -X face only when it is smaller.
        if (normalX > 0.0f ? camera.x <= worldX : camera.x >= worldX) {
            return;
        }
        double centerZ = SURFACE.minZ + (sideFace.startZ + sideFace.endZ) * 0.5;
        double faceRadius = Math.max(1.0, (sideFace.endZ - sideFace.startZ) * 0.5 + 0.75);
        if (!viewCone.contains(worldX, worldY + 0.5, centerZ, faceRadius)) {
            return;
        }

        // Positions are relative to the camera; the 0.02 shift along the normal puts the quad just
        // outside the block face.
        float x = (float)(worldX + normalX * 0.02 - camera.x);
        float y0 = (float)(worldY - camera.y);
        float y1 = y0 + 1.0f;
        float z0 = (float)(SURFACE.minZ + sideFace.startZ - camera.z);
        float z1 = (float)(SURFACE.minZ + sideFace.endZ - camera.z);
        // U at the face's boundary equals the front texture's U at that X, so side faces continue
        // the front image.
        float baseU = gateMapped
                              ? (worldX - GATE_MIN_X) / (GATE_MAX_X - GATE_MIN_X)
                              : (float)sideFace.boundaryX / SURFACE.width;
        // Converts the face's length in Z into a U span by dividing by 92 on the gate, or by 2.5
        // times the surface width elsewhere. For example, a 10-block face on a 100-wide surface
        // covers 0.04 in U, laid out opposite the normal's sign and clamped to [0, 1].
        float sideU = (float)(sideFace.endZ - sideFace.startZ)
                              / (float)(gateMapped ? 92.0 : SURFACE.width * 2.5);
        float farU = clampTexture(baseU - normalX * sideU);
        // V is flipped because texture row 0 is the top; for a gate row at worldY 150, v0 = 1 -
        // 7/15 = 0.533 and v1 = 0.467.
        float v0 = gateMapped ? 1.0f - (worldY - GATE_MIN_Y) / (GATE_MAX_Y - GATE_MIN_Y)
                           : 1.0f - (float)sideFace.y / SURFACE.height;
        float v1 = gateMapped ? 1.0f - (worldY + 1.0f - GATE_MIN_Y) / (GATE_MAX_Y - GATE_MIN_Y)
                           : 1.0f - (sideFace.y + 1.0f) / SURFACE.height;

        // The two vertex orders mirror each other, keeping the winding consistent relative to each
        // face's normal.
        if (normalX > 0.0f) {
            emitVertex(target, x, y0, z1, baseU, v0, normalX, 0.0f, 0.0f);
            emitVertex(target, x, y0, z0, farU, v0, normalX, 0.0f, 0.0f);
            emitVertex(target, x, y1, z0, farU, v1, normalX, 0.0f, 0.0f);
            emitVertex(target, x, y1, z1, baseU, v1, normalX, 0.0f, 0.0f);
        } else {
            emitVertex(target, x, y0, z0, farU, v0, normalX, 0.0f, 0.0f);
            emitVertex(target, x, y0, z1, baseU, v0, normalX, 0.0f, 0.0f);
            emitVertex(target, x, y1, z1, baseU, v1, normalX, 0.0f, 0.0f);
            emitVertex(target, x, y1, z0, farU, v1, normalX, 0.0f, 0.0f);
        }
    }

    /**
     * Adds one vertex with white colour (-1 as ARGB), no overlay, full-bright light and the given
     * normal, with UVs clamped to [0, 1]. A null consumer is ignored.
     */
    private static void emitVertex(VertexConsumer vertices, float x, float y, float z,
                                   float u, float v, float normalX, float normalY, float normalZ) {
        if (vertices == null) {
            return;
        }
        vertices.addVertex(x, y, z, -1, clampTexture(u), clampTexture(v),
                OverlayTexture.NO_OVERLAY, FULL_BRIGHT, normalX, normalY, normalZ);
    }

    private static float clampTexture(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * Emits the +Z-facing quad for one span row. It is culled when the camera is not in front of
     * the face plane, or when the span's bounding sphere lies outside the view cone. A row inside
     * the gate's Y range that overlaps the gate's X range is split into up to three pieces, so the
     * overlapping part goes to the gate texture.
     */
    private static void renderSpan(VertexConsumer vertices, VertexConsumer gateVertices, Vec3 camera,
                                   ViewCone viewCone, Span span) {
        int worldY = SURFACE.minY + span.y;
        double faceZ = SURFACE.minZ + span.z + 1.02;
        if (camera.z <= faceZ) {
            return;
        }
        double centerX = SURFACE.minX + (span.startX + span.endX) * 0.5;
        double faceRadius = Math.max(1.0, (span.endX - span.startX) * 0.5 + 0.75);
        if (!viewCone.contains(centerX, worldY + 0.5, faceZ, faceRadius)) {
            return;
        }

        // Gate bounds converted to surface-relative X; with minX -400, gateStart is 16 and gateEnd
        // is 39.
        int gateStart = Math.round(GATE_MIN_X - SURFACE.minX);
        int gateEnd = Math.round(GATE_MAX_X - SURFACE.minX);
        if (worldY < GATE_MIN_Y || worldY >= GATE_MAX_Y
                    || span.endX <= gateStart || span.startX >= gateEnd) {
            emitSpan(vertices, camera, span, span.startX, span.endX, false);
            return;
        }

        // Example: span 10 to 50 becomes 10-16 main, 16-39 gate and 39-50 main; for span 20 to 30
        // the outer pieces are empty, and emitSpan skips them.
        int intersectionStart = Math.max(span.startX, gateStart);
        int intersectionEnd = Math.min(span.endX, gateEnd);
        emitSpan(vertices, camera, span, span.startX, intersectionStart, false);
        emitSpan(gateVertices, camera, span, intersectionStart, intersectionEnd, true);
        emitSpan(vertices, camera, span, intersectionEnd, span.endX, false);
    }

    /**
     * Writes one front-facing quad covering [startX, endX) on the span's row, with normal +Z.
     * Empty or reversed ranges and null consumers produce nothing.
     */
    private static void emitSpan(VertexConsumer vertices, Vec3 camera, Span span,
                                 int startX, int endX, boolean gateMapped) {
        if (vertices == null || endX <= startX) {
            return;
        }

        float worldY = SURFACE.minY + span.y;
        float x0 = (float)(SURFACE.minX + startX - camera.x);
        float x1 = (float)(SURFACE.minX + endX - camera.x);
        float y0 = (float)(worldY - camera.y);
        float y1 = y0 + 1.0f;
        // Gate quads sit 0.015 further out than main-texture quads.
        double faceOffset = gateMapped ? 1.035 : 1.02;
        float z = (float)(SURFACE.minZ + span.z + faceOffset - camera.z);
        float u0;
        float u1;
        float v0;
        float v1;
        if (gateMapped) {
            // Gate UVs come from world X and Y relative to the gate rectangle, so the 23 by 15
            // block gate fills the whole gate texture; main UVs are surface-relative, one texel
            // per block.
            u0 = (SURFACE.minX + startX - GATE_MIN_X) / (GATE_MAX_X - GATE_MIN_X);
            u1 = (SURFACE.minX + endX - GATE_MIN_X) / (GATE_MAX_X - GATE_MIN_X);
            v0 = 1.0f - (worldY - GATE_MIN_Y) / (GATE_MAX_Y - GATE_MIN_Y);
            v1 = 1.0f - (worldY + 1.0f - GATE_MIN_Y) / (GATE_MAX_Y - GATE_MIN_Y);
        } else {
            u0 = (float)startX / SURFACE.width;
            u1 = (float)endX / SURFACE.width;
            v0 = 1.0f - (float)span.y / SURFACE.height;
            v1 = 1.0f - (span.y + 1.0f) / SURFACE.height;
        }

        vertices.addVertex(x0, y0, z, -1, u0, v0,
                OverlayTexture.NO_OVERLAY, FULL_BRIGHT, 0.0f, 0.0f, 1.0f);
        vertices.addVertex(x1, y0, z, -1, u1, v0,
                OverlayTexture.NO_OVERLAY, FULL_BRIGHT, 0.0f, 0.0f, 1.0f);
        vertices.addVertex(x1, y1, z, -1, u1, v1,
                OverlayTexture.NO_OVERLAY, FULL_BRIGHT, 0.0f, 0.0f, 1.0f);
        vertices.addVertex(x0, y1, z, -1, u0, v1,
                OverlayTexture.NO_OVERLAY, FULL_BRIGHT, 0.0f, 0.0f, 1.0f);
    }

    /**
     * Reads the binary surface. The stream holds an int header and version byte 2, then minX, minY
     * and minZ as ints, and width and height as unsigned shorts. Next come a span count from 1 to
     * 100,000 with four unsigned bytes per span, and a side-face count from 0 to 100,000 with five
     * bytes each; a nonzero last byte means normalPositive. Any exception, including a short or
     * corrupt stream, yields null.
     */
    private static Surface loadSurface() {
        try (InputStream raw = CastleProjectionController.class.getResourceAsStream(SURFACE_RESOURCE)) {
            if (raw == null) {
                return null;
            }
            try (DataInputStream input = new DataInputStream(new GZIPInputStream(raw))) {
                if (input.readInt() != 0x484D4350 || input.readUnsignedByte() != 2) {
                    throw new IOException("Unsupported projection surface");
                }

                int minX = input.readInt();
                int minY = input.readInt();
                int minZ = input.readInt();
                int width = input.readUnsignedShort();
                int height = input.readUnsignedShort();
                int spanCount = input.readInt();
                if (width <= 0 || height <= 0 || spanCount <= 0 || spanCount > 100_000) {
                    throw new IOException("Invalid projection surface dimensions");
                }

                Span[] spans = new Span[spanCount];
                for (int index = 0; index < spans.length; index++) {
                    // Java evaluates arguments left to right, so the bytes are read as startX,
                    // endX, y, z, which limits span coordinates to 0-255 relative to the minimum
                    // corner.
                    spans[index] = new Span(input.readUnsignedByte(), input.readUnsignedByte(),
                            input.readUnsignedByte(), input.readUnsignedByte());
                }

                int sideFaceCount = input.readInt();
                if (sideFaceCount < 0 || sideFaceCount > 100_000) {
                    throw new IOException("Invalid projection side-face count");
                }
                SideFace[] sideFaces = new SideFace[sideFaceCount];
                for (int index = 0; index < sideFaces.length; index++) {
                    sideFaces[index] = new SideFace(input.readUnsignedByte(), input.readUnsignedByte(),
                            input.readUnsignedByte(), input.readUnsignedByte(),
                            input.readUnsignedByte() != 0);
                }
                return new Surface(minX, minY, minZ, width, height, spans, sideFaces);
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds a unit forward vector from the camera's yaw and pitch: yaw 0 and pitch 0 give (0, 0,
     * 1), yaw 90 gives (-1, 0, 0), and pitch 90 gives (0, -1, 0).
     */
    private static ViewCone viewCone(
            LevelRenderContext context, Vec3 cameraPosition) {
        Camera camera = context.gameRenderer().mainCamera();
        double yaw = Math.toRadians(camera.yRot());
        double pitch = Math.toRadians(camera.xRot());
        double horizontal = Math.cos(pitch);
        return new ViewCone(
                cameraPosition.x, cameraPosition.y, cameraPosition.z,
                -Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /**
     * Hermite ease 3x^2 - 2x^3 of the clamped position; when the edges are equal or reversed, it
     * becomes a hard step at edge1.
     */
    private static double smoothstep(double edge0, double edge1, double value) {
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0 : 0.0;
        }
        double x = clamp01((value - edge0) / (edge1 - edge0));
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Linear scan for the last start that is not after seconds. Times before the second start,
     * including negative times, map to index 0, and times past the last start map to the last
     * index.
     */
    private static int sceneIndex(double seconds, double[] sceneStarts) {
        int index = 0;
        for (int candidate = 1; candidate < sceneStarts.length; candidate++) {
            if (seconds < sceneStarts[candidate]) {
                break;
            }
            index = candidate;
        }
        return index;
    }

    private static boolean isElectricalSkyParade(int showDurationTicks) {
        return showDurationTicks > 10_000 && showDurationTicks < 14_500;
    }

    /**
     * Fractional part in [0, 1), also for negative values, so -0.3 gives 0.7.
     */
    private static double fract(double value) {
        return value - Math.floor(value);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Eased fade progress from 0 to 1 over SCENE_COLOR_FADE_NANOS; 1.25 s into the fade gives
     * smoothstep of 0.5, which is 0.5. Before initialization it reports 1, so the target colours
     * are used directly.
     */
    private static double sceneColorProgress(long now) {
        if (!sceneColorInitialized) {
            return 1.0;
        }
        return smoothstep(0.0, 1.0,
                Math.max(0L, now - colorTransitionStartedNanos) / (double)SCENE_COLOR_FADE_NANOS);
    }

    private static double mix(double first, double second, double amount) {
        double value = clamp01(amount);
        return first * (1.0 - value) + second * value;
    }

    /**
     * Hashes a cell and seed to a value in [0, 1). The multiplications wrap in 32 bits, and the
     * low 24 bits are divided by 2^24.
     */
    private static double hashNoise(int x, int y, int time) {
        int value = x * 521288629 ^ y * 1597334677 ^ time * 1821285621;
        value ^= value >>> 16;
        value *= 2146121005;
        value ^= value >>> 15;
        return (value & 0xFFFFFF) / 16777216.0;
    }

    /**
     * Linear per-channel mix of two 0xRRGGBB colours with rounding; black and white at 0.5 give
     * 127.5, which rounds to 128, or 0x808080. Input alpha bits are dropped because mixChannel
     * masks each channel.
     */
    private static int mixColor(int first, int second, double amount) {
        double value = clamp01(amount);
        int red = mixChannel(first >> 16, second >> 16, value);
        int green = mixChannel(first >> 8, second >> 8, value);
        int blue = mixChannel(first, second, value);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Three-stop gradient: positions below 0.5 mix start to middle and the rest mix middle to end,
     * so 0.25 is halfway between start and middle, and 0.75 is halfway between middle and end.
     */
    private static int gradientColor(int start, int middle, int end, double amount) {
        double value = clamp01(amount);
        return value < 0.5
                       ? mixColor(start, middle, value * 2.0)
                       : mixColor(middle, end, (value - 0.5) * 2.0);
    }

    /**
     * Scales each channel and caps it at 255, so 200 * 1.3 = 260 becomes 255.
     */
    private static int scaleColor(int color, double factor) {
        int red = Math.min(255, (int) Math.round(((color >> 16) & 0xFF) * factor));
        int green = Math.min(255, (int) Math.round(((color >> 8) & 0xFF) * factor));
        int blue = Math.min(255, (int) Math.round((color & 0xFF) * factor));
        return (red << 16) | (green << 8) | blue;
    }

    private static int mixChannel(int first, int second, double amount) {
        return (int) Math.round((first & 0xFF) * (1.0 - amount)
                + (second & 0xFF) * amount);
    }

    /**
     * One front-facing row segment: X range [startX, endX) on row y at depth z, all relative to
     * the surface's minimum corner.
     */
    private record Span(int startX, int endX, int y, int z) {
    }

    /**
     * One side face on the X boundary boundaryX, row y, spanning startZ to endZ, and facing +X
     * when normalPositive is true.
     */
    private record SideFace(int boundaryX, int y, int startZ, int endZ, boolean normalPositive) {
    }

    /**
     * The loaded surface: minimum corner in world coordinates, texture size in blocks, and the
     * geometry arrays walked by renderGeometry.
     */
    private record Surface(
            int minX, int minY, int minZ, int width, int height, Span[] spans,
            SideFace[] sideFaces) {
    }

    /**
     * Camera position and the unit view direction built by viewCone.
     */
    private record ViewCone(double x, double y, double z,
                            double directionX, double directionY, double directionZ) {
        /**
         * Sphere-against-cone test. It rejects spheres entirely behind the camera plane; otherwise
         * it compares the squared distance from the view axis with forward * VIEW_CONE_TANGENT +
         * radius. For example, a point 10 blocks ahead and 20 to the side with radius 1 passes,
         * since 20 <= 28.5.
         */
        private boolean contains(double targetX, double targetY, double targetZ, double radius) {
            double dx = targetX - x;
            double dy = targetY - y;
            double dz = targetZ - z;
            double forward = dx * directionX + dy * directionY + dz * directionZ;
            // A sphere that straddles the camera plane passes this check; for such a sphere,
            // forward counts as 0 below, so only the radius is allowed as sideways distance.
            if (forward + radius <= 0.0) {
                return false;
            }

            double distanceSquared = dx * dx + dy * dy + dz * dz;
            double lateralSquared =
                    Math.max(0.0, distanceSquared - forward * forward);
            double visibleRadius = Math.max(0.0, forward) * VIEW_CONE_TANGENT + radius;
            return lateralSquared <= visibleRadius * visibleRadius;
        }
    }

    /**
     * DynamicTexture whose sampler uses linear filtering with clamp-to-edge, so the
     * one-texel-per-block image blends smoothly across blocks, and edge texels do not wrap to the
     * opposite side.
     */
    private static final class SmoothProjectionTexture extends DynamicTexture {
        private SmoothProjectionTexture(String name, int width, int height, boolean useStb) {
            super(name, width, height, useStb);
            sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }

    /**
     * Result handed from the worker to applyCompletedTexture; both arrays are the shared scratch
     * buffers, stored row by row with width entries per row.
     */
    private record ProjectionFrame(int width, int height, int[] pixels, int[] gatePixels) {
    }
}
