/*
 * Draws animated stage-laser beams on the Minecraft client through Fabric's level render events,
 * keeping one state record per integer group id in a shared static map. Callers push position,
 * length, colours, style and visibility through synchronize or synchronizeGroup. Each tick
 * advances the groups' fades, prunes groups that have fully faded out, and builds the falloff
 * texture on first need. The render callback is registered once by registerRenderer and draws
 * nothing until tick has created that texture. It emits each visible, in-range group's beams as
 * crossed double-sided ribbons. The public entry points and render hold the class lock while they
 * work.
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

/** Controls multiple local stage-laser groups. */
public final class LaserController {
    /**
     * ensureTexture registers the generated texture under this id, and render builds its render
     * type from the same id, so the two must stay identical.
     */
    private static final Identifier TEXTURE_ID = Identifier.fromNamespaceAndPath("hmcue", "dynamic/stage_laser");
    /**
     * Packed light passed with every vertex; 0xF0 in both halves is Minecraft's highest block and
     * sky light, so beams do not darken with the world's lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /**
     * Style ids used by synchronizeGroup; LaserGroup.synchronize maps any id other than
     * STYLE_VERTICAL_WAVE to STYLE_FAN.
     */
    private static final int STYLE_FAN = 0;
    private static final int STYLE_VERTICAL_WAVE = 1;
    /**
     * FAN_BEAM_COUNT must match the length of FAN_BASE_PITCH_DEGREES, because emitFanBeam indexes
     * that array by beam index.
     */
    private static final int FAN_BEAM_COUNT = 9;
    private static final int VERTICAL_BEAM_COUNT = 4;
    /**
     * Vertical beams sit at (index - 1.5) * 4.5 on x, which puts the four origins at -6.75, -2.25,
     * 2.25 and 6.75 around the group origin.
     */
    private static final double BEAM_SPACING = 4.5;
    /**
     * Each vertical beam starts appearing 0.16 s after the one before; beam 3 starts at 0.48 s and
     * is fully grown 0.34 s later, at 0.82 s.
     */
    private static final double BEAM_WAVE_DELAY_SECONDS = 0.16;
    /**
     * Compared squared in LaserGroup.isInRange against the distance from the camera to the group's
     * reference point.
     */
    private static final double MAX_RENDER_DISTANCE = 480.0;
    /**
     * Base pitch of each fan beam in degrees, with negative values aiming below horizontal.
     * Oscillation is added to it, and the result is clamped to [-36, -3].
     */
    private static final double[] FAN_BASE_PITCH_DEGREES = { -8.0, -14.0, -22.0, -11.0, -18.0, -27.0, -9.0, -24.0, -16.0 };
    /**
     * An entry is created on a group's first synchronize call and removed by tick once the group
     * has faded out, or when the world goes away or changes.
     */
    private static final Map<Integer, LaserGroup> GROUPS = new HashMap<>();

    /**
     * Built lazily by ensureTexture and reset to null when building fails; while it is null,
     * render returns without drawing.
     */
    private static DynamicTexture texture;
    private static boolean registered;
    /**
     * The level seen by the last tick, compared by reference to detect a world switch.
     */
    private static Object activeWorld;

    private LaserController() {
    }

    /**
     * Calling this again has no effect, so the render callback is added to COLLECT_SUBMITS only
     * once.
     */
    public static synchronized void registerRenderer() {
        if (registered) return;

        registered = true;
        LevelRenderEvents.COLLECT_SUBMITS.register(LaserController::render);
    }

    /**
     * Shorthand that drives group 0 in fan style.
     */
    public static synchronized void synchronize(
        boolean visible,
        double x,
        double y,
        double z,
        float beamLength,
        int gradientStartColor,
        int gradientFadeColor,
        int gradientEndColor
    ) {
        synchronizeGroup(0, visible, x, y, z, beamLength, gradientStartColor, gradientFadeColor, gradientEndColor, STYLE_FAN);
    }

    /**
     * Creates the group on first use, then hands it every value; the group decides whether the
     * visibility change starts a fade.
     */
    public static synchronized void synchronizeGroup(
        int groupId,
        boolean visible,
        double x,
        double y,
        double z,
        float beamLength,
        int gradientStartColor,
        int gradientFadeColor,
        int gradientEndColor,
        int commandStyleId
    ) {
        LaserGroup group = GROUPS.computeIfAbsent(groupId, ignored -> new LaserGroup());
        group.synchronize(visible, x, y, z, beamLength, gradientStartColor, gradientFadeColor, gradientEndColor, commandStyleId);
    }

    /**
     * Drops all groups when there is no level or player, and also drops them on a level change; in
     * that case it returns without advancing anything that tick.
     */
    public static synchronized void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            GROUPS.clear();
            activeWorld = null;
            return;
        }

        if (activeWorld == null) {
            activeWorld = minecraft.level;
        } else if (activeWorld != minecraft.level) {
            activeWorld = minecraft.level;
            GROUPS.clear();
            return;
        }

        long now = System.nanoTime();

        boolean hasVisibleEffect = false;
        Iterator<LaserGroup> iterator = GROUPS.values().iterator();
        while (iterator.hasNext()) {
            LaserGroup group = iterator.next();
            group.tick(now);
            // A zero transitionStartedNanos means any fade has finished, so a group hidden
            // mid-fade is kept until its fade-out completes rather than vanishing abruptly.
            if (!group.targetVisible && group.intensity <= 0.001 && group.transitionStartedNanos == 0L) {
                iterator.remove();
            } else {
                hasVisibleEffect = true;
            }
        }

        // The texture is only built while some group remains, and render needs it, so beams first
        // appear after at least one tick has run.
        if (hasVisibleEffect) ensureTexture(minecraft);
    }

    private static synchronized void render(LevelRenderContext context) {
        if (texture == null || GROUPS.isEmpty()) return;

        try {
            // The camera position is passed down so vertices can be placed relative to it.
            Vec3 cameraPosition = context.levelState().cameraRenderState.pos;
            if (cameraPosition == null) return;

            RenderType renderType = RenderTypes.entityTranslucent(TEXTURE_ID);
            // One timestamp is shared by every beam in the frame, so all groups animate from the
            // same instant.
            long now = System.nanoTime();

            context.submitNodeCollector().submitCustomGeometry(
                context.poseStack(),
                renderType,
                (pose, vertexConsumer) -> {
                    for (LaserGroup group : GROUPS.values()) {
                        // Skips groups that have faded to nothing or whose reference point is
                        // beyond MAX_RENDER_DISTANCE from the camera.
                        if (group.intensity <= 0.001 || !group.isInRange(cameraPosition)) continue;

                        // Seconds since the group was last shown. This is 0 if it was never shown,
                        // and the max(0) keeps the value from going negative.
                        double elapsedSeconds = group.animationStartedNanos == 0L
                            ? 0.0
                            : Math.max(0L, now - group.animationStartedNanos) / 1_000_000_000.0;

                        int beamCount = group.style == STYLE_VERTICAL_WAVE ? VERTICAL_BEAM_COUNT : FAN_BEAM_COUNT;
                        for (int i = 0; i < beamCount; i++) {
                            emitAnimatedBeam(vertexConsumer, cameraPosition, group, i, elapsedSeconds);
                        }
                    }
                }
            );
        } catch (Throwable ignored) {
            // Visual rendering must never take down the client.
        }
    }

    /**
     * Chooses the beam shape from the group's style; the index range given by render matches that
     * style's beam count.
     */
    private static void emitAnimatedBeam(
        VertexConsumer vertexConsumer,
        Vec3 cameraPosition,
        LaserGroup group,
        int index,
        double elapsedSeconds
    ) {
        if (group.style == STYLE_VERTICAL_WAVE) {
            emitVerticalWaveBeam(vertexConsumer, cameraPosition, group, index, elapsedSeconds);
        } else {
            emitFanBeam(vertexConsumer, cameraPosition, group, index, elapsedSeconds);
        }
    }

    /**
     * Draws one of four beams pointing roughly straight up that grow in one after another and sway
     * sideways. For example, beam 2 starts at 0.32 s; at 0.49 s its progress is 0.5, smoothstep
     * gives 0.5, and its length factor is 0.91.
     */
    private static void emitVerticalWaveBeam(
        VertexConsumer vertexConsumer,
        Vec3 cameraPosition,
        LaserGroup group,
        int index,
        double elapsedSeconds
    ) {
        double centeredIndex = index - 1.5;
        double phase = index * 0.71 + group.shotSequence * 0.37;
        double appearStart = index * BEAM_WAVE_DELAY_SECONDS;
        double appearDuration = 0.34;
        double appearProgress = smoothstep(clamp01((elapsedSeconds - appearStart) / appearDuration));
        // A beam whose delay has not yet passed emits no geometry.
        if (appearProgress <= 0.001) return;

        // The length grows from 82% to 100% of beamLength as the beam appears.
        double travel = 0.82 + appearProgress * 0.18;
        double shimmer = 0.985 + 0.015 * Math.sin(elapsedSeconds * 5.2 + phase);
        double beamLength = group.beamLength * travel * shimmer;

        double originX = group.originX + centeredIndex * BEAM_SPACING;
        double originY = group.originY;
        double originZ = group.originZ;

        // The sideways x component stays within ±0.30, and dirY is chosen to keep the direction a
        // unit vector. At 0.30, dirY is about 0.954, so the beam leans about 17.5° from vertical
        // and always points upward.
        double swayX = Math.sin(elapsedSeconds * 1.28 - index * 0.24 + group.shotSequence * 0.31) * 0.30;
        double dirY = Math.sqrt(Math.max(0.0, 1.0 - swayX * swayX));
        double dirX = swayX;
        double dirZ = 0.0;

        double endX = originX + dirX * beamLength;
        double endY = originY + dirY * beamLength;
        double endZ = originZ + dirZ * beamLength;

        double gradientMix = 0.5 + 0.5 * Math.sin(elapsedSeconds * 0.31 + phase);
        // On every third show, one beam switches to a fixed red palette. With shotSequence 3,
        // floorMod(16, 4) = 0 picks beam 0; with 6, floorMod(31, 4) = 3 picks beam 3.
        boolean rareRed = group.shotSequence % 3 == 0
            && index == Math.floorMod(group.shotSequence * 5 + 1, VERTICAL_BEAM_COUNT);

        int startColor = rareRed ? 0xFF3038 : group.gradientStartColor;
        int fadeColor = rareRed ? 0xFF8A62 : group.gradientFadeColor;
        int endColor = rareRed ? 0xA80018 : group.gradientEndColor;

        // Each colour stop is nudged only 4–14% toward a neighbouring stop, so the configured
        // colours stay dominant while they shimmer.
        int hueStart = mixColor(startColor, fadeColor, 0.06 + gradientMix * 0.08);
        int hueMid = mixColor(fadeColor, endColor, 0.05 + (1.0 - gradientMix) * 0.08);
        int hueEnd = mixColor(endColor, fadeColor, 0.04 + gradientMix * 0.06);

        double brightnessPulse = 0.94 + 0.06 * Math.sin(elapsedSeconds * 5.8 + phase);
        // The peak alpha is round(0.92 * 255) = 235, reached when intensity, appear progress and
        // pulse are all 1.
        int alpha = (int) Math.round(clamp01(group.intensity * appearProgress * brightnessPulse * 0.92) * 255.0);
        // The mixed colours carry only 24 bits, because synchronize masks them and mixColor
        // returns no alpha, so the alpha byte can be ORed into the top.
        int headColor = (alpha << 24) | hueStart;
        int midColor = (alpha << 24) | hueMid;
        int tailColor = (alpha << 24) | hueEnd;

        // The ribbon half-width pulses between 0.095 and 0.113 blocks.
        double ribbonWidth = 0.095 + 0.018 * (0.5 + 0.5 * Math.sin(elapsedSeconds * 4.6 + phase));
        // (-dirY, dirX) rotates the beam direction 90° within the XY plane, which gives a side
        // vector perpendicular to the beam.
        double sideX = -dirY * ribbonWidth;
        double sideY = dirX * ribbonWidth;
        double sideZ = 0.0;

        emitDoubleSidedRibbon(
            vertexConsumer, cameraPosition,
            originX, originY, originZ,
            endX, endY, endZ,
            sideX, sideY, sideZ,
            headColor, midColor, tailColor
        );

        // A second ribbon spans the z axis, which is also perpendicular to the beam because dirZ
        // is 0, so the crossed pair shows width from more viewing angles.
        emitDoubleSidedRibbon(
            vertexConsumer, cameraPosition,
            originX, originY, originZ,
            endX, endY, endZ,
            0.0, 0.0, ribbonWidth,
            headColor, midColor, tailColor
        );
    }

    /**
     * Draws one of nine beams fanned out horizontally and tilted downward, slowly sweeping in yaw
     * and pitch.
     */
    private static void emitFanBeam(
        VertexConsumer vertexConsumer,
        Vec3 cameraPosition,
        LaserGroup group,
        int index,
        double elapsedSeconds
    ) {
        // Centred indices run from -4 to 4, so the static yaw spread is ±22.4°, plus up to about
        // ±5° of sweep.
        double centeredIndex = index - (FAN_BEAM_COUNT - 1) / 2.0;
        double phase = index * 0.83;

        double horizontalAngle = centeredIndex * 5.6
            + Math.sin(elapsedSeconds * 0.46 + phase) * 3.6
            + Math.sin(elapsedSeconds * 0.19 - phase * 0.7) * 1.4;

        double verticalAngle = FAN_BASE_PITCH_DEGREES[index]
            + Math.sin(elapsedSeconds * 0.58 + phase * 1.17) * 5.8
            + Math.sin(elapsedSeconds * 0.23 - phase) * 2.0;
        verticalAngle = Math.max(-36.0, Math.min(-3.0, verticalAngle));

        double yaw = Math.toRadians(horizontalAngle);
        double pitch = Math.toRadians(verticalAngle);
        // Converts yaw and pitch to a unit direction; yaw 0 points along +z and negative pitch
        // points down.
        double xzScale = Math.cos(pitch);
        double dirX = Math.sin(yaw) * xzScale;
        double dirY = Math.sin(pitch);
        double dirZ = Math.cos(yaw) * xzScale;

        double beamLength = group.beamLength * (0.96 + 0.04 * Math.sin(elapsedSeconds * 0.34 + phase * 0.9));
        // Offsets of 0.018 blocks keep the nine beams from starting at exactly the same point.
        double originX = group.originX + centeredIndex * 0.018;
        double originY = group.originY + (index % 3 - 1) * 0.018;
        double originZ = group.originZ;
        double endX = originX + dirX * beamLength;
        double endY = originY + dirY * beamLength;
        double endZ = originZ + dirZ * beamLength;

        // This horizontal vector is perpendicular to the beam. Its length is cos(pitch), which is
        // at least cos 36° after the clamp, and the guard skips the beam if it degenerates.
        double sideAX = -dirZ;
        double sideAZ = dirX;
        double sideALength = Math.sqrt(sideAX * sideAX + sideAZ * sideAZ);
        if (sideALength <= 0.000001) return;
        sideAX /= sideALength;
        sideAZ /= sideALength;

        // sideB is the cross product of the direction with sideA, so it is perpendicular to both
        // and the two ribbons cross at right angles around the beam.
        double sideBX = dirY * sideAZ;
        double sideBY = dirZ * sideAX - dirX * sideAZ;
        double sideBZ = -dirY * sideAX;
        double sideBLength = Math.sqrt(sideBX * sideBX + sideBY * sideBY + sideBZ * sideBZ);
        if (sideBLength <= 0.000001) return;
        sideBX /= sideBLength;
        sideBY /= sideBLength;
        sideBZ /= sideBLength;

        double gradientMix = 0.5 + 0.5 * Math.sin(elapsedSeconds * 0.31 + phase);
        int hueStart = mixColor(group.gradientStartColor, group.gradientFadeColor, 0.08 + gradientMix * 0.10);
        int hueMid = mixColor(group.gradientFadeColor, group.gradientEndColor, 0.06 + (1.0 - gradientMix) * 0.10);
        int hueEnd = mixColor(group.gradientEndColor, group.gradientFadeColor, 0.04 + gradientMix * 0.08);
        double brightnessPulse = 0.90 + 0.10 * Math.sin(elapsedSeconds * 1.15 + phase);
        // The peak alpha is round(0.88 * 255) = 224.
        int alpha = (int) Math.round(clamp01(group.intensity * brightnessPulse * 0.88) * 255.0);

        int headColor = (alpha << 24) | hueStart;
        int midColor = (alpha << 24) | hueMid;
        int tailColor = (alpha << 24) | hueEnd;

        // The ribbon half-width pulses between 0.085 and 0.105 blocks.
        double ribbonWidth = 0.085 + 0.020 * (0.5 + 0.5 * Math.sin(elapsedSeconds * 0.72 + phase));
        double aX = sideAX * ribbonWidth;
        double aY = 0.0;
        double aZ = sideAZ * ribbonWidth;
        double bX = sideBX * ribbonWidth;
        double bY = sideBY * ribbonWidth;
        double bZ = sideBZ * ribbonWidth;

        emitDoubleSidedRibbon(
            vertexConsumer, cameraPosition,
            originX, originY, originZ,
            endX, endY, endZ,
            aX, aY, aZ,
            headColor, midColor, tailColor
        );

        emitDoubleSidedRibbon(
            vertexConsumer, cameraPosition,
            originX, originY, originZ,
            endX, endY, endZ,
            bX, bY, bZ,
            headColor, midColor, tailColor
        );
    }

    /**
     * Splits the beam at its midpoint so the vertex colour runs head→mid→tail, while u runs
     * 0→0.5→1 across the texture's head and tail falloff.
     */
    private static void emitDoubleSidedRibbon(
        VertexConsumer vertexConsumer,
        Vec3 cameraPosition,
        double originX,
        double originY,
        double originZ,
        double endX,
        double endY,
        double endZ,
        double sideX,
        double sideY,
        double sideZ,
        int headColor,
        int midColor,
        int tailColor
    ) {
        double midX = (originX + endX) * 0.5;
        double midY = (originY + endY) * 0.5;
        double midZ = (originZ + endZ) * 0.5;

        emitDoubleSidedRibbonSegment(
            vertexConsumer, cameraPosition,
            originX, originY, originZ,
            midX, midY, midZ,
            sideX, sideY, sideZ,
            0.0f, 0.5f,
            headColor, midColor
        );

        emitDoubleSidedRibbonSegment(
            vertexConsumer, cameraPosition,
            midX, midY, midZ,
            endX, endY, endZ,
            sideX, sideY, sideZ,
            0.5f, 1.0f,
            midColor, tailColor
        );
    }

    /**
     * Emits the quad spanned by origin, end and ±side, then the same corners in reverse order, so
     * a face exists for both windings.
     */
    private static void emitDoubleSidedRibbonSegment(
        VertexConsumer vertexConsumer,
        Vec3 cameraPosition,
        double originX,
        double originY,
        double originZ,
        double endX,
        double endY,
        double endZ,
        double sideX,
        double sideY,
        double sideZ,
        float startU,
        float endU,
        int startColor,
        int endColor
    ) {
        // The camera offset is subtracted in double before the float cast, which keeps precision
        // at large world coordinates.
        float startLeftX = (float) (originX - sideX - cameraPosition.x);
        float startLeftY = (float) (originY - sideY - cameraPosition.y);
        float startLeftZ = (float) (originZ - sideZ - cameraPosition.z);
        float startRightX = (float) (originX + sideX - cameraPosition.x);
        float startRightY = (float) (originY + sideY - cameraPosition.y);
        float startRightZ = (float) (originZ + sideZ - cameraPosition.z);
        float endLeftX = (float) (endX - sideX - cameraPosition.x);
        float endLeftY = (float) (endY - sideY - cameraPosition.y);
        float endLeftZ = (float) (endZ - sideZ - cameraPosition.z);
        float endRightX = (float) (endX + sideX - cameraPosition.x);
        float endRightY = (float) (endY + sideY - cameraPosition.y);
        float endRightZ = (float) (endZ + sideZ - cameraPosition.z);

        emitVertex(vertexConsumer, startLeftX, startLeftY, startLeftZ, startU, 0.0f, startColor);
        emitVertex(vertexConsumer, startRightX, startRightY, startRightZ, startU, 1.0f, startColor);
        emitVertex(vertexConsumer, endRightX, endRightY, endRightZ, endU, 1.0f, endColor);
        emitVertex(vertexConsumer, endLeftX, endLeftY, endLeftZ, endU, 0.0f, endColor);

        emitVertex(vertexConsumer, endLeftX, endLeftY, endLeftZ, endU, 0.0f, endColor);
        emitVertex(vertexConsumer, endRightX, endRightY, endRightZ, endU, 1.0f, endColor);
        emitVertex(vertexConsumer, startRightX, startRightY, startRightZ, startU, 1.0f, startColor);
        emitVertex(vertexConsumer, startLeftX, startLeftY, startLeftZ, startU, 0.0f, startColor);
    }

    /**
     * Every vertex gets no overlay, full light and a fixed upward normal; colour and u/v come from
     * the caller.
     */
    private static void emitVertex(VertexConsumer vertexConsumer, float x, float y, float z, float u, float v, int color) {
        vertexConsumer.addVertex(x, y, z, color, u, v, OverlayTexture.NO_OVERLAY, FULL_BRIGHT, 0.0f, 1.0f, 0.0f);
    }

    /**
     * Builds a 64×8 white texture whose alpha alone shapes the beam: u runs along the beam and v
     * runs across it. Colour comes from vertex tinting.
     */
    private static void ensureTexture(Minecraft minecraft) {
        if (texture != null || minecraft == null) return;

        try {
            texture = new SmoothLaserTexture("HMCue stage laser", 64, 8, false);
            NativeImage image = texture.getPixels();
            // With no pixel buffer, the texture is discarded; the next tick with groups tries
            // again.
            if (image == null) {
                texture = null;
                return;
            }

            for (int y = 0; y < 8; y++) {
                // sine^4 concentrates alpha at the centre of the width. Row 0 gives sin(0.0625π)^4
                // ≈ 0.0015, so alpha 0, while rows 3 and 4 give about 0.925, so alpha 236.
                double v = (y + 0.5) / 8.0;
                double sine = Math.sin(v * Math.PI);
                double coreWidth = Math.pow(Math.max(0.0, sine), 4.0);

                for (int x = 0; x < 64; x++) {
                    double u = (x + 0.5) / 64.0;
                    // Alpha ramps in over the first 4.5% of the length and ramps out from u = 0.82
                    // to the end; at x = 0 the head factor is only about 0.08.
                    double head = smoothstep(clamp01(u / 0.045));
                    double tail = 1.0 - smoothstep(clamp01((u - 0.82) / 0.18));
                    double coreAlpha = coreWidth * head * tail;
                    int alpha = (int) Math.round(clamp01(coreAlpha) * 255.0);

                    // The color comes from vertex gradients. The texture only contributes falloff.
                    image.setPixel(x, y, (alpha << 24) | 0x00FFFFFF);
                }
            }

            // The pixels are uploaded before registration under TEXTURE_ID, which the render type
            // looks up.
            texture.upload();
            minecraft.getTextureManager().register(TEXTURE_ID, texture);
        } catch (Throwable ignored) {
            // Resetting to null lets render skip drawing and lets a later tick retry.
            texture = null;
        }
    }

    /**
     * 3x² − 2x³ on the clamped input: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with flat ends.
     */
    private static double smoothstep(double value) {
        double x = clamp01(value);
        return x * x * (3.0 - 2.0 * x);
    }

    private static double mix(double from, double to, double value) {
        return from * (1.0 - value) + to * value;
    }

    /**
     * Interpolates red, green and blue separately and drops any alpha byte. For example, 0xFF0000
     * toward 0x0000FF at 0.25 gives red 191 and blue 64.
     */
    private static int mixColor(int from, int to, double value) {
        double t = clamp01(value);
        int red = (int) Math.round(((from >> 16) & 0xFF) * (1.0 - t) + ((to >> 16) & 0xFF) * t);
        int green = (int) Math.round(((from >> 8) & 0xFF) * (1.0 - t) + ((to >> 8) & 0xFF) * t);
        int blue = (int) Math.round((from & 0xFF) * (1.0 - t) + (to & 0xFF) * t);
        return (red << 16) | (green << 8) | blue;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Per-group state: the latest command values plus fade and animation timing.
     */
    private static final class LaserGroup {
        private boolean targetVisible;
        /**
         * Current brightness from 0 to 1, moved toward targetVisible by tick.
         */
        private double intensity;
        private double transitionFrom;
        /**
         * Zero means no fade is running; tick relies on this, and so does the controller's prune
         * check.
         */
        private long transitionStartedNanos;
        private long animationStartedNanos;
        /**
         * Counts shows; it shifts the vertical-wave phases and chooses the red beam.
         */
        private int shotSequence;
        private int style = STYLE_FAN;
        private double originX;
        private double originY;
        private double originZ;
        private double beamLength = 150.0;
        private int gradientStartColor = 0x42E8FF;
        private int gradientFadeColor = 0x9C5CFF;
        private int gradientEndColor = 0xFF3048;

        private void synchronize(
            boolean visible,
            double x,
            double y,
            double z,
            float beamLength,
            int gradientStartColor,
            int gradientFadeColor,
            int gradientEndColor,
            int commandStyleId
        ) {
            this.originX = x;
            this.originY = y;
            this.originZ = z;
            // Clamps the length to [4, 512]; for example, 600 becomes 512 and 1 becomes 4.
            this.beamLength = Math.max(4.0, Math.min(512.0, beamLength));
            // The alpha byte is masked off because the emitters OR in their own alpha.
            this.gradientStartColor = gradientStartColor & 0x00FFFFFF;
            this.gradientFadeColor = gradientFadeColor & 0x00FFFFFF;
            this.gradientEndColor = gradientEndColor & 0x00FFFFFF;
            this.style = commandStyleId == STYLE_VERTICAL_WAVE ? STYLE_VERTICAL_WAVE : STYLE_FAN;

            // Position, colours and style update on every call, but a repeated visibility value
            // returns here without restarting the fade or animation.
            if (visible == targetVisible) return;

            long now = System.nanoTime();
            // Starting from the current intensity keeps a reversal mid-fade continuous instead of
            // jumping.
            transitionFrom = intensity;
            transitionStartedNanos = now;
            targetVisible = visible;
            // Only a show restarts the animation clock and advances shotSequence; a hide keeps
            // animating from the old start.
            if (visible) {
                animationStartedNanos = now;
                shotSequence++;
            }
        }

        private void tick(long now) {
            if (transitionStartedNanos == 0L) {
                intensity = targetVisible ? 1.0 : 0.0;
                return;
            }

            // Fade-in takes 2.0 s for the fan and 0.28 s for the vertical wave; fade-out takes 1.8
            // s and 1.65 s. For example, a vertical fade-out from 1 is at 0.5 after 0.825 s.
            long duration = targetVisible
                ? (style == STYLE_VERTICAL_WAVE ? 280_000_000L : 2_000_000_000L)
                : (style == STYLE_VERTICAL_WAVE ? 1_650_000_000L : 1_800_000_000L);
            double progress = clamp01((double) (now - transitionStartedNanos) / duration);
            double eased = smoothstep(progress);
            intensity = targetVisible ? mix(transitionFrom, 1.0, eased) : mix(transitionFrom, 0.0, eased);

            // On completion the intensity snaps to its target and transitionStartedNanos returns
            // to 0, which lets the controller remove a hidden group.
            if (progress >= 1.0) {
                intensity = targetVisible ? 1.0 : 0.0;
                transitionFrom = intensity;
                transitionStartedNanos = 0L;
            }
        }

        /**
         * Measures to the middle of the nominal beam: half the length up for vertical beams, and
         * half along +z for the fan. For example, with origin (0, 64, 0) and length 150, the fan's
         * point is (0, 64, 75).
         */
        private boolean isInRange(Vec3 cameraPosition) {
            double x = originX;
            double y = style == STYLE_VERTICAL_WAVE ? originY + beamLength * 0.5 : originY;
            double z = style == STYLE_VERTICAL_WAVE ? originZ : originZ + beamLength * 0.5;
            double dx = cameraPosition.x - x;
            double dy = cameraPosition.y - y;
            double dz = cameraPosition.z - z;
            return dx * dx + dy * dy + dz * dz <= MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;
        }
    }

    /**
     * Uses linear filtering with clamp-to-edge sampling, so the small falloff texture blends
     * smoothly and does not wrap at ribbon edges.
     */
    private static final class SmoothLaserTexture extends DynamicTexture {
        private SmoothLaserTexture(String label, int width, int height, boolean closeOnFree) {
            super(label, width, height, closeOnFree);
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }
}
