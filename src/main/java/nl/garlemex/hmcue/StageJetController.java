/*
 * Keeps a map of client-side particle emitters keyed by caller id, and on each client tick makes
 * every stored emitter spawn end rod particles in the pattern its style code selects. Callers
 * create or move an emitter with spawnOrUpdate, change its settings with update, and drop it with
 * remove or clear, while tick drives all stored emitters. Each emitter eases its drawn pressure
 * and three colours toward the latest targets, so changes blend over several ticks instead of
 * jumping. Pressure sets particle speeds and how many streams are drawn, and a time-of-day value
 * shared by all emitters during a tick pales the colours given to particles that accept a tint. A
 * change of client level empties the map.
 */
package nl.garlemex.hmcue;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

import nl.garlemex.hmcue.render.StageJetParticleAccess;

/**
 * Client-side cache and tick loop for stage jets.
 *
 * <p>Each jet is drawn with vanilla end rod particles, tinted through
 * {@link StageJetParticleAccess} where the particle supports it.</p>
 */
public final class StageJetController {
    /**
     * Style codes received from callers; clampStyle maps any code below 0, above MAX_STYLE, or
     * equal to 10 to STYLE_JET, and the switch in JetEmitter.tick dispatches on the rest.
     */
    private static final int STYLE_JET = 0;
    private static final int STYLE_FAN = 1;
    private static final int STYLE_FAN_LEFT = 2;
    private static final int STYLE_FAN_RIGHT = 3;
    private static final int STYLE_ARCH_FORWARD = 4;
    private static final int STYLE_ARCH_BACK = 5;
    private static final int STYLE_RING = 6;
    private static final int STYLE_SPIRAL = 7;
    private static final int STYLE_BURST = 8;
    private static final int STYLE_CURTAIN = 9;
    // Style 10 is not a jet style and falls back to the plain jet.
    private static final int STYLE_COMET = 11;
    private static final int STYLE_ARCH_LEFT = 12;
    private static final int STYLE_ARCH_RIGHT = 13;
    private static final int STYLE_ARCH_FRONT_LEFT = 14;
    private static final int STYLE_ARCH_FRONT_RIGHT = 15;
    private static final int STYLE_ARCH_BACK_LEFT = 16;
    private static final int STYLE_ARCH_BACK_RIGHT = 17;
    private static final int STYLE_THIN_JET = 18;
    private static final int STYLE_WAVE = 19;
    private static final int STYLE_DANCER = 20;
    private static final int STYLE_CROSS = 21;
    private static final int STYLE_PEACOCK = 22;
    private static final int STYLE_CASCADE = 23;
    private static final int STYLE_PULSE_JET = 24;
    private static final int STYLE_SWEEP_LEFT = 25;
    private static final int STYLE_SWEEP_RIGHT = 26;
    private static final int STYLE_DIAMOND = 27;
    private static final int STYLE_RAIN = 28;
    /**
     * Highest accepted style code; it must be raised together with any new style constant, or
     * clampStyle will turn the new code into the plain jet.
     */
    private static final int MAX_STYLE = 28;

    /**
     * Number of evenly spaced horizontal directions in OFFSETS, used by the jet body and the ring;
     * with 21 entries, neighbouring directions are 2π/21 apart, about 17.1 degrees.
     */
    private static final int OFFSET_COUNT = 21;
    /**
     * Colours an emitter starts from before it receives its own; colours sent later are faded into
     * from these.
     */
    private static final int DEFAULT_START_COLOR = 0x2DB8FF;
    private static final int DEFAULT_FADE_COLOR = 0x57DDFF;
    private static final int DEFAULT_END_COLOR = 0x0A55FF;
    /**
     * Upper limit for target pressure, so higher inputs are clamped. At 15 the plain jet's
     * vertical speed (0.42 + 15 × 0.255) × pulse is at most 4.245, just inside
     * MAX_VERTICAL_VELOCITY.
     */
    private static final float MAX_PRESSURE = 15.0F;

    // Upper bound for the vertical particle velocity, in both directions.
    private static final double MAX_VERTICAL_VELOCITY = 4.25D;
    /**
     * Fraction of the remaining gap that each colour channel closes per tick while moving toward
     * its target.
     */
    private static final float COLOR_TRANSITION_SPEED = 0.075F;
    /**
     * Per-tick fraction used to drain pressure from a switched-off wave jet; from 5.0 it takes 34
     * ticks (5 × 0.86^34 ≈ 0.029) to fall under the 0.03 cut-off.
     */
    private static final float WAVE_DEACTIVATION_FADE_SPEED = 0.14F;
    /**
     * Every particle is this vanilla type; its colour only changes where the created particle
     * implements StageJetParticleAccess.
     */
    private static final ParticleOptions FOUNTAIN_PARTICLE = ParticleTypes.END_ROD;

    /**
     * Emitters keyed by caller id. The map is concurrent so that registration, updates and removal
     * can interleave with tick iterating its values, and that iteration does not throw
     * ConcurrentModificationException.
     */
    private static final Map<Integer, JetEmitter> STAGE_JETS = new ConcurrentHashMap<>();
    /**
     * Shared source for the random parts of forks, bursts and rain.
     */
    private static final Random RANDOM = new Random();
    /**
     * Built once at class load, before any emitter reads it.
     */
    private static final Offset[] OFFSETS = createOffsets();

    /**
     * Level the map belongs to; tick compares it by reference to detect a world change.
     */
    private static ClientLevel activeWorld;

    private StageJetController() {
    }

    /**
     * Creates the emitter for id on first use, then moves it and applies the new settings. A new
     * emitter starts at visible pressure 0 with the default colours already marked as shown, so
     * its first real colours and pressure are eased in over the following ticks instead of
     * appearing at once.
     */
    public static void spawnOrUpdate(
            final int id,
            final double x,
            final double y,
            final double z,
            final float pressure,
            final boolean active,
            final int styleType,
            final int startColor,
            final int fadeColor,
            final int endColor
    ) {
        final JetEmitter emitter = STAGE_JETS.computeIfAbsent(id, ignored -> new JetEmitter(id, x, y, z));
        emitter.position(x, y, z);
        emitter.properties(active, pressure, styleType, startColor, fadeColor, endColor);
    }

    /**
     * Changes the settings of an existing emitter and leaves its position untouched; an unknown id
     * is ignored, so an emitter must first be created with spawnOrUpdate.
     */
    public static void update(
            final int id,
            final float pressure,
            final boolean active,
            final int styleType,
            final int startColor,
            final int fadeColor,
            final int endColor
    ) {
        final JetEmitter emitter = STAGE_JETS.get(id);
        if (emitter != null) {
            emitter.properties(active, pressure, styleType, startColor, fadeColor, endColor);
        }
    }

    public static void remove(final int id) {
        STAGE_JETS.remove(id);
    }

    /**
     * Also called by tick when the level disappears or changes.
     */
    public static void clear() {
        STAGE_JETS.clear();
    }

    /**
     * Runs once per client tick. With no client or level, the remembered level is reset and all
     * emitters are dropped; the first level seen is only remembered; on a different level the map
     * is cleared and nothing is drawn that tick, since emitter positions belong to the old level.
     */
    public static void tick(final Minecraft client) {
        if (client == null || client.level == null) {
            activeWorld = null;
            clear();
            return;
        }

        if (activeWorld == null) {
            activeWorld = client.level;
        } else if (activeWorld != client.level) {
            activeWorld = client.level;
            clear();
            return;
        }

        // Computed once per tick and shared, so all emitters tint for the same time of day.
        final double daylightAmount = daylightBlend(client);
        for (final JetEmitter emitter : STAGE_JETS.values()) {
            emitter.tick(client, daylightAmount);
        }
    }

    /**
     * Unit vectors around a circle with cos in x and sin in z; entry 0 is (1, 0) and entry i lies
     * at angle 2πi/21.
     */
    private static Offset[] createOffsets() {
        final Offset[] values = new Offset[OFFSET_COUNT];
        for (int i = 0; i < values.length; i++) {
            final double angle = (Math.PI * 2.0D * i) / values.length;
            values[i] = new Offset(Math.cos(angle), Math.sin(angle));
        }
        return values;
    }

    private static float clamp(final float value, final float min, final float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Examples: -1, 10 and 29 all become STYLE_JET (0), while 28 stays 28.
     */
    private static int clampStyle(final int styleType) {
        return styleType < 0 || styleType > MAX_STYLE || styleType == 10 ? STYLE_JET : styleType;
    }

    /**
     * How far particle colours are blended toward a pale tint by time of day:
     * none at night, a little at dusk, and most around noon.
     */
    private static double daylightBlend(final Minecraft client) {
        // Works on the overworld clock wrapped into a 24000-tick day. Examples: time 6000 gives
        // sin(π/2) = 1, so 0.14 + 0.22 = 0.36; time 0 gives 0.14; time 12500 gives 0.08; time
        // 15000 gives 0. Any exception yields 0, which means no tint.
        try {
            final long time = Math.floorMod(client.level.getOverworldClockTime(), 24000L);
            final boolean atNight = time > 13000L && time < 23000L;
            if (atNight) {
                return 0.0D;
            }
            if (time > 12000L) {
                return 0.08D;
            }
            final double noon = Math.sin((time / 12000.0D) * Math.PI);
            return 0.14D + noon * 0.22D;
        } catch (final Throwable ignored) {
            return 0.0D;
        }
    }

    /**
     * One stage jet: its position, the targets last sent, and the values actually drawn, which
     * trail those targets by easing each tick.
     */
    private static final class JetEmitter {
        private final int id;
        private double x;
        private double y;
        private double z;
        private boolean active;
        /**
         * Pressure the emitter eases toward; it is 0 whenever the jet is inactive.
         */
        private float targetPressure;
        /**
         * Pressure actually drawn; it drives speeds, stream counts and qualityStep, and is snapped
         * to 0 once it reaches 0.03 or below.
         */
        private float visiblePressure;
        private int styleType;
        /**
         * Colours currently drawn; each tick they move toward the matching target colours by
         * COLOR_TRANSITION_SPEED.
         */
        private int startColor = DEFAULT_START_COLOR;
        private int fadeColor = DEFAULT_FADE_COLOR;
        private int endColor = DEFAULT_END_COLOR;
        private int targetStartColor = DEFAULT_START_COLOR;
        private int targetFadeColor = DEFAULT_FADE_COLOR;
        private int targetEndColor = DEFAULT_END_COLOR;
        /**
         * Set during the constructor's own properties call, so every later call only moves the
         * targets.
         */
        private boolean colorsInitialized;
        /**
         * Animation counter; it advances only on ticks that draw particles and is reset to 0 once
         * an inactive jet has faded out.
         */
        private int tick;
        /**
         * Copy of the tick's shared daylight value, stored so emit can tint without passing the
         * value through every pattern method.
         */
        private double daylightAmount;

        private JetEmitter(
                final int id,
                final double x,
                final double y,
                final double z
        ) {
            this.id = id;
            this.position(x, y, z);
            // Defaults are applied here so every field is set and colorsInitialized is true before
            // the caller's first settings arrive.
            this.properties(
                    true,
                    1.0F,
                    STYLE_JET,
                    DEFAULT_START_COLOR,
                    DEFAULT_FADE_COLOR,
                    DEFAULT_END_COLOR
            );
        }

        private void position(final double x, final double y, final double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private void properties(
                final boolean active,
                final float pressure,
                final int styleType,
                final int startColor,
                final int fadeColor,
                final int endColor
        ) {
            this.active = active;
            // Pressure is clamped to the range 0 to MAX_PRESSURE, so 20 becomes 15 and -2 becomes
            // 0; any pressure becomes 0 when the jet is inactive.
            this.targetPressure = active ? clamp(pressure, 0.0F, MAX_PRESSURE) : 0.0F;
            this.styleType = clampStyle(styleType);
            this.targetStartColor = startColor;
            this.targetFadeColor = fadeColor;
            this.targetEndColor = endColor;
            // This branch runs only during the constructor's call; from then on colour changes are
            // eased.
            if (!this.colorsInitialized) {
                this.startColor = startColor;
                this.fadeColor = fadeColor;
                this.endColor = endColor;
                this.colorsInitialized = true;
            }
            // The animation cycle only restarts once the jet is off and faded out.
            if (!active && this.visiblePressure <= 0.03F) {
                this.tick = 0;
            }
        }

        private void tick(final Minecraft client, final double daylightAmount) {
            // Inactive jets of every style except the wave stop at once with no fade. The wave
            // keeps running with target 0, so it drains gradually.
            if (!this.active && this.styleType != STYLE_WAVE) {
                this.visiblePressure = 0.0F;
                this.tick = 0;
                return;
            }

            // Keep pressure and palette continuous when properties change.
            final float pressureDelta = this.targetPressure - this.visiblePressure;
            // Rising pressure closes 0.52 of the gap per tick, falling closes 0.38 while active
            // and 0.14 for an inactive wave. Example: from 0 toward 5 the drawn pressure goes 2.6,
            // then about 3.85, then about 4.45.
            final float pressureSpeed = pressureDelta >= 0.0F
                    ? 0.52F
                    : (this.active ? 0.38F : WAVE_DEACTIVATION_FADE_SPEED);
            this.visiblePressure += pressureDelta * pressureSpeed;
            this.startColor = this.approachColor(this.startColor, this.targetStartColor, COLOR_TRANSITION_SPEED);
            this.fadeColor = this.approachColor(this.fadeColor, this.targetFadeColor, COLOR_TRANSITION_SPEED);
            this.endColor = this.approachColor(this.endColor, this.targetEndColor, COLOR_TRANSITION_SPEED);
            // The 0.03 floor ends the otherwise endless approach toward 0. Below it nothing is
            // drawn, and the counter keeps its value unless the jet is inactive.
            if (this.visiblePressure <= 0.03F) {
                this.visiblePressure = 0.0F;
                if (!this.active) {
                    this.tick = 0;
                }
                return;
            }

            // Colours and pressure still advance when no particle engine exists; only drawing is
            // skipped.
            if (client.particleEngine == null) {
                return;
            }

            this.tick += 1;
            // Extra sideways spread used only by the plain jet and largest at low pressure: 2 at
            // pressure 1, and 0 from pressure 3 up.
            final double spread = Math.max(3.0D - this.visiblePressure, 0.0D);
            // Draws every stream at pressure 2.35 and above, every second stream from 1.25, and
            // every third below that. Pattern loops skip index i unless i + tick is a multiple of
            // the step, so the drawn subset rotates each tick; at step 3 the 21 offsets yield 7
            // particles per tick.
            final int qualityStep = this.visiblePressure >= 2.35F ? 1 : (this.visiblePressure >= 1.25F ? 2 : 3);
            // Slow lift factor between 0.92 and 1.00; the id term shifts its phase slightly, so
            // jets with different ids are not exactly in step.
            final double pulse = 0.96D + Math.sin((this.tick + this.id * 0.001D) * 0.09D) * 0.04D;
            this.daylightAmount = daylightAmount;

            // The style picks the pattern; any code not listed here, including STYLE_JET, draws
            // the plain jet.
            switch (this.styleType) {
                case STYLE_FAN -> this.emitFan(client, 0.0D, Math.toRadians(90.0D), qualityStep, pulse);
                case STYLE_FAN_LEFT -> this.emitFan(client, -Math.PI / 2.0D, Math.toRadians(80.0D), qualityStep, pulse);
                case STYLE_FAN_RIGHT -> this.emitFan(client, Math.PI / 2.0D, Math.toRadians(80.0D), qualityStep, pulse);
                case STYLE_ARCH_FORWARD -> this.emitArch(client, 0.0D, pulse);
                case STYLE_ARCH_BACK -> this.emitArch(client, Math.PI, pulse);
                case STYLE_RING -> this.emitRing(client, qualityStep, pulse);
                case STYLE_SPIRAL -> this.emitSpiral(client, pulse);
                case STYLE_BURST -> this.emitBurst(client);
                case STYLE_CURTAIN -> this.emitCurtain(client, qualityStep, pulse);
                case STYLE_COMET -> this.emitComet(client, pulse);
                case STYLE_ARCH_LEFT -> this.emitArch(client, -Math.PI / 2.0D, pulse);
                case STYLE_ARCH_RIGHT -> this.emitArch(client, Math.PI / 2.0D, pulse);
                case STYLE_ARCH_FRONT_LEFT -> this.emitArch(client, -Math.PI / 4.0D, pulse);
                case STYLE_ARCH_FRONT_RIGHT -> this.emitArch(client, Math.PI / 4.0D, pulse);
                case STYLE_ARCH_BACK_LEFT -> this.emitArch(client, -3.0D * Math.PI / 4.0D, pulse);
                case STYLE_ARCH_BACK_RIGHT -> this.emitArch(client, 3.0D * Math.PI / 4.0D, pulse);
                case STYLE_THIN_JET -> this.emitThinJet(client, pulse);
                case STYLE_WAVE -> {
                    // Wave jets near the two fixed positions checked in outerWaveVariant use their
                    // own motion; all others use the mirrored wave.
                    final int outerWaveVariant = this.outerWaveVariant();
                    if (outerWaveVariant < 0) {
                        this.emitOuterLeftWave(client, pulse);
                    } else if (outerWaveVariant > 0) {
                        this.emitOuterRightWave(client, pulse);
                    } else {
                        this.emitWave(client, pulse);
                    }
                }
                case STYLE_DANCER -> this.emitDancer(client, pulse);
                case STYLE_CROSS -> this.emitCross(client, pulse);
                case STYLE_PEACOCK -> this.emitFan(client, 0.0D, Math.toRadians(160.0D), qualityStep, pulse);
                case STYLE_CASCADE -> this.emitCascade(client, qualityStep, pulse);
                case STYLE_PULSE_JET -> this.emitPulseJet(client, pulse);
                case STYLE_SWEEP_LEFT -> this.emitSweep(client, false, pulse);
                case STYLE_SWEEP_RIGHT -> this.emitSweep(client, true, pulse);
                case STYLE_DIAMOND -> this.emitDiamond(client, pulse);
                case STYLE_RAIN -> this.emitRain(client);
                default -> this.emitJet(client, spread, qualityStep, pulse);
            }
        }

        private void emitJet(
                final Minecraft client,
                final double spread,
                final int qualityStep,
                final double pulse
        ) {
            // The twist rotates the core streams and body directions a little each tick, making a
            // full turn every 2π/0.014 ≈ 449 ticks.
            final double twist = this.tick * 0.014D;
            final double twistCos = Math.cos(twist);
            final double twistSin = Math.sin(twist);

            // Bright, narrow core; more streams at higher pressure.
            final int coreStreams = this.visiblePressure >= 9.0F ? 13
                    : this.visiblePressure >= 5.0F ? 9
                    : this.visiblePressure >= 3.0F ? 5 : 3;
            // Core streams start on a small circle and rise almost straight up. There are 3 below
            // pressure 3, 5 from 3, 9 from 5 and 13 from 9, and their radius stops growing at
            // pressure 6 (0.018 + 6 × 0.006 = 0.054).
            for (int i = 0; i < coreStreams; i++) {
                final double angle = twist + (Math.PI * 2.0D * i) / coreStreams;
                final double radius = 0.018D + Math.min(this.visiblePressure, 6.0F) * 0.006D;
                final double shimmer = Math.sin((this.tick + i * 17) * 0.11D) * 0.012D;
                final double velocityY = (0.42D + this.visiblePressure * 0.255D) * pulse;
                this.emit(
                        client,
                        this.x + Math.sin(angle) * radius,
                        this.y + 0.04D,
                        this.z + Math.cos(angle) * radius,
                        Math.sin(angle) * (0.008D + shimmer),
                        velocityY,
                        Math.cos(angle) * (0.008D - shimmer)
                );
            }

            // Turbulent body: a lightweight, changing volume of rising particles.
            for (int i = 0; i < OFFSETS.length; i++) {
                // Body particles start at the centre and leave along the rotated OFFSETS
                // directions. At pressure 1 the spread is 2, so horizontal speed is (0.018 +
                // 0.028) × (0.55 + 0.08) ≈ 0.029; at pressure 5 the spread is 0 and the speed is
                // 0.018 × 0.95 ≈ 0.017.
                if ((i + this.tick) % qualityStep != 0) {
                    continue;
                }
                final Offset offset = OFFSETS[i];
                final double rotatedX = offset.x * twistCos - offset.z * twistSin;
                final double rotatedZ = offset.x * twistSin + offset.z * twistCos;
                final double horizontal = (0.018D + spread * 0.014D) * (0.55D + this.visiblePressure * 0.080D);
                final double lift = (0.42D + this.visiblePressure * 0.255D) * pulse;
                this.emit(
                        client,
                        this.x,
                        this.y + 0.02D,
                        this.z,
                        rotatedX * horizontal,
                        lift,
                        rotatedZ * horizontal
                );
            }

            // Occasional forks add depth.
            if (this.visiblePressure > 1.8F && (this.tick & 1) == 0) {
                // On every second tick above pressure 1.8, one particle starts at a random point
                // within 0.18 of the centre and heads in a random direction.
                final double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
                final double radius = RANDOM.nextDouble() * 0.18D;
                this.emitDirectional(
                        client,
                        this.x + Math.sin(angle) * radius,
                        this.y + 0.08D,
                        this.z + Math.cos(angle) * radius,
                        angle,
                        0.018D + RANDOM.nextDouble() * 0.025D,
                        0.09D + this.visiblePressure * 0.060D
                );
            }
        }

        /** Pencil-thin vertical jet. */
        private void emitThinJet(final Minecraft client, final double pulse) {
            // Same layout as the plain jet's core, but with 2 or 3 streams, a radius capped at
            // pressure 5, and a fork on every third tick above pressure 2. The pulse argument lets
            // emitPulseJet scale the lift.
            final double twist = this.tick * 0.018D;
            final int coreStreams = this.visiblePressure >= 3.0F ? 3 : 2;
            for (int i = 0; i < coreStreams; i++) {
                final double angle = twist + (Math.PI * 2.0D * i) / coreStreams;
                final double radius = 0.012D + Math.min(this.visiblePressure, 5.0F) * 0.003D;
                final double sway = Math.sin((this.tick + i * 19) * 0.13D) * 0.004D;
                final double velocityY = (0.42D + this.visiblePressure * 0.230D) * pulse;
                this.emit(
                        client,
                        this.x + Math.sin(angle) * radius,
                        this.y + 0.04D,
                        this.z + Math.cos(angle) * radius,
                        Math.sin(angle) * sway,
                        velocityY,
                        Math.cos(angle) * sway
                );
            }
            if (this.visiblePressure > 2.0F && this.tick % 3 == 0) {
                final double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
                this.emitDirectional(client, this.x, this.y + 0.07D, this.z, angle,
                        0.006D + RANDOM.nextDouble() * 0.010D,
                        0.07D + this.visiblePressure * 0.045D);
            }
        }

        private void emitFan(
                final Minecraft client,
                final double centerAngle,
                final double width,
                final int qualityStep,
                final double pulse
        ) {
            // Spreads 13 rays evenly across width, centred on centerAngle. Example: a width of 90
            // degrees puts ray 0 at -45, ray 6 at 0 and ray 12 at +45 degrees, with 7.5 degrees
            // between rays.
            final int rays = 13;
            for (int i = 0; i < rays; i++) {
                if ((i + this.tick) % qualityStep != 0) {
                    continue;
                }
                final double normalized = rays == 1 ? 0.0D : ((double) i / (rays - 1)) - 0.5D;
                final double angle = centerAngle + normalized * width;
                final double speed = 0.055D + this.visiblePressure * 0.026D;
                final double lift = (0.24D + this.visiblePressure * 0.150D) * pulse;
                this.emitDirectional(client, this.x, this.y, this.z, angle, speed, lift);
            }
        }

        private void emitArch(final Minecraft client, final double angle, final double pulse) {
            // Three nearly parallel streams 0.055 rad apart, all leaving toward angle; cross and
            // diamond are built from several of these calls.
            for (int i = -1; i <= 1; i++) {
                final double side = i * 0.055D;
                final double speed = 0.095D + this.visiblePressure * 0.045D;
                final double lift = (0.30D + this.visiblePressure * 0.160D) * pulse;
                this.emitDirectional(client, this.x, this.y + 0.02D, this.z, angle + side, speed, lift);
            }
        }

        private void emitRing(final Minecraft client, final int qualityStep, final double pulse) {
            // Particles leave flat in the 21 OFFSETS directions with little lift, drawing a
            // horizontal ring that qualityStep thins as in the jet body.
            final double speed = 0.075D + this.visiblePressure * 0.025D;
            final double lift = (0.035D + this.visiblePressure * 0.025D) * pulse;
            for (int i = 0; i < OFFSETS.length; i++) {
                if ((i + this.tick) % qualityStep != 0) {
                    continue;
                }
                final Offset offset = OFFSETS[i];
                this.emit(
                        client,
                        this.x,
                        this.y + 0.02D,
                        this.z,
                        offset.x * speed,
                        lift,
                        offset.z * speed
                );
            }
        }

        private void emitSpiral(final Minecraft client, final double pulse) {
            // Two opposite arms turn 0.17 rad per tick, making a full turn in about 37 ticks. On
            // every second tick a weaker stream turns the other way at -base, and its lift depends
            // on pressure alone.
            final double base = this.tick * 0.170D;
            for (int arm = 0; arm < 2; arm++) {
                final double angle = base + arm * Math.PI;
                final double speed = 0.045D + this.visiblePressure * 0.018D;
                final double lift = (0.19D + this.visiblePressure * 0.095D) * pulse;
                this.emitDirectional(client, this.x, this.y, this.z, angle, speed, lift);
            }
            if ((this.tick & 1) == 0) {
                this.emitDirectional(client, this.x, this.y + 0.02D, this.z, -base,
                        0.025D + this.visiblePressure * 0.012D,
                        this.visiblePressure * 0.16D);
            }
        }

        private void emitBurst(final Minecraft client) {
            // Fires only on every fourth tick. Each burst sends 8, 12 or 18 particles (pressure
            // below 1.2, from 1.2, from 2.5) in random directions with random speed and lift.
            if (this.tick % 4 != 0) {
                return;
            }
            final int count = this.visiblePressure >= 2.5F ? 18 : (this.visiblePressure >= 1.2F ? 12 : 8);
            for (int i = 0; i < count; i++) {
                final double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
                final double speed = 0.060D + RANDOM.nextDouble() * (0.055D + this.visiblePressure * 0.025D);
                final double lift = 0.060D + RANDOM.nextDouble() * (0.08D + this.visiblePressure * 0.08D);
                this.emitDirectional(client, this.x, this.y + 0.04D, this.z, angle, speed, lift);
            }
        }

        private void emitCurtain(
                final Minecraft client,
                final int qualityStep,
                final double pulse
        ) {
            // Eleven vertical streams in a row along x, 0.18 apart from -0.9 to +0.9; each sways
            // in x and all drift slightly toward +z.
            final int streams = 11;
            for (int i = 0; i < streams; i++) {
                if ((i + this.tick) % qualityStep != 0) {
                    continue;
                }
                final double side = (i - (streams - 1) / 2.0D) * 0.18D;
                final double sway = Math.sin((this.tick + i * 11) * 0.060D) * 0.018D;
                final double lift = (0.28D + this.visiblePressure * 0.150D) * pulse;
                this.emit(client, this.x + side, this.y, this.z, sway, lift, 0.012D);
            }
        }

        private void emitComet(final Minecraft client, final double pulse) {
            // A head followed by a short, decorative tail.
            final double angle = this.tick * 0.045D;
            final double lift = (0.34D + this.visiblePressure * 0.165D) * pulse;
            this.emitDirectional(client, this.x, this.y + 0.03D, this.z, angle,
                    0.025D + this.visiblePressure * 0.010D, lift);
            this.emitDirectional(client, this.x, this.y + 0.03D, this.z, angle + Math.PI,
                    0.018D + this.visiblePressure * 0.008D, lift * 0.72D);
        }

        /** Two mirrored stream groups whose outward angle swings back and forth. */
        private void emitWave(final Minecraft client, final double pulse) {
            // The swing angle runs ±72 degrees over about 114 ticks (2π/0.055). The second
            // emission uses π minus the angle, whose direction keeps the x part and negates the z
            // part, mirroring each stream across the x axis.
            final double wave = Math.sin((this.tick + this.id * 0.0001D) * 0.055D) * Math.toRadians(72.0D);
            final double speed = 0.060D + this.visiblePressure * 0.018D;
            final double lift = (0.42D + this.visiblePressure * 0.255D) * pulse;
            for (int stream = -1; stream <= 1; stream++) {
                final double offset = stream * 0.045D;
                final double streamSpeed = speed + Math.abs(stream) * 0.008D;
                this.emitDirectional(client, this.x + stream * 0.025D, this.y + 0.03D, this.z,
                        wave + offset, streamSpeed, lift);
                this.emitDirectional(client, this.x + stream * 0.025D, this.y + 0.03D, this.z,
                        Math.PI - wave - offset, streamSpeed * 0.92D, lift * 0.96D);
            }
        }

        // Two fixed jet positions get their own wave variant: -1 left, 1 right, 0 otherwise.
        private int outerWaveVariant() {
            // A position matches when both x and z lie within 0.8 of the listed values; y is not
            // checked.
            if (Math.abs(this.x - -404.5D) < 0.8D && Math.abs(this.z - -1535.5D) < 0.8D) {
                return -1;
            }
            if (Math.abs(this.x - -342.5D) < 0.8D && Math.abs(this.z - -1551.5D) < 0.8D) {
                return 1;
            }
            return 0;
        }

        /** Left outer wave: broad, slow sweeps with a varying height. */
        private void emitOuterLeftWave(final Minecraft client, final double pulse) {
            // Direction swings between -22 and 70 degrees (24 ± 46). Five streams fan out 0.038
            // rad apart, each step from the centre loses 3.5% of the lift, and the height envelope
            // keeps the lift factor between 0.72 and 0.92.
            final double phase = this.tick * 0.032D + 0.75D;
            final double direction = Math.toRadians(24.0D)
                    + Math.sin(phase) * Math.toRadians(46.0D);
            final double speed = 0.050D + this.visiblePressure * 0.014D;
            final double heightEnvelope = 0.82D + Math.sin(this.tick * 0.021D + 0.4D) * 0.10D;
            final double lift = (0.34D + this.visiblePressure * 0.195D) * pulse * heightEnvelope;
            for (int stream = -2; stream <= 2; stream++) {
                final double spread = stream * 0.038D;
                final double streamLift = lift * (1.0D - Math.abs(stream) * 0.035D);
                this.emitDirectional(client, this.x + stream * 0.030D, this.y + 0.03D, this.z,
                        direction + spread, speed + Math.abs(stream) * 0.005D, streamLift);
            }
        }

        /** Right outer wave: narrower, quicker, asymmetric sweeps. */
        private void emitOuterRightWave(final Minecraft client, final double pulse) {
            // Direction swings between -86 and 50 degrees (−18 ± 68). The crest term, the positive
            // half of a sine cubed, runs from 0 to 1 and gives a lift factor of 0.92 to 1.12. At
            // full pressure this lift can pass MAX_VERTICAL_VELOCITY, e.g. (0.44 + 3.975) × 1.12 ≈
            // 4.94, which emit clamps to 4.25.
            final double phase = this.tick * 0.081D + 2.1D;
            final double direction = -Math.toRadians(18.0D)
                    + Math.sin(phase) * Math.toRadians(68.0D);
            final double crest = Math.pow(Math.max(0.0D, Math.sin(this.tick * 0.041D + 1.2D)), 3.0D);
            final double speed = 0.062D + this.visiblePressure * 0.020D;
            final double lift = (0.44D + this.visiblePressure * 0.265D) * pulse * (0.92D + crest * 0.20D);
            for (int stream = -1; stream <= 1; stream++) {
                final double offset = stream * 0.052D;
                this.emitDirectional(client, this.x + stream * 0.025D, this.y + 0.03D, this.z,
                        direction + offset, speed + Math.abs(stream) * 0.009D,
                        lift * (1.0D - Math.abs(stream) * 0.040D));
            }
            // A short trailing puff gives the jet a whipping motion.
            if (this.tick % 5 == 0) {
                // The puff leaves opposite the current direction with 72% of the speed and 78% of
                // the lift.
                this.emitDirectional(client, this.x, this.y + 0.04D, this.z,
                        direction + Math.PI, speed * 0.72D, lift * 0.78D);
            }
        }

        /** Loose, rhythmic swaying streams. */
        private void emitDancer(final Minecraft client, final double pulse) {
            // Direction swings ±38 degrees. Sway is used as the horizontal speed and turns
            // negative for half its cycle, which sends the streams the opposite way because
            // emitDirectional multiplies the direction by it.
            final double direction = Math.sin((this.tick + this.id * 0.0002D) * 0.075D)
                    * Math.toRadians(38.0D);
            final double sway = Math.sin(this.tick * 0.11D) * (0.025D + this.visiblePressure * 0.008D);
            final double lift = (0.30D + this.visiblePressure * 0.165D) * pulse;
            for (int stream = -1; stream <= 1; stream++) {
                final double angle = direction + stream * 0.055D;
                this.emitDirectional(client, this.x + stream * 0.025D, this.y + 0.03D, this.z,
                        angle, sway + Math.abs(stream) * 0.008D, lift);
            }
        }

        private void emitCross(final Minecraft client, final double pulse) {
            // Four arches at 0, 90, 180 and 270 degrees, giving 12 particles per tick.
            for (int arm = 0; arm < 4; arm++) {
                this.emitArch(client, arm * Math.PI / 2.0D, pulse);
            }
        }

        private void emitCascade(
                final Minecraft client,
                final int qualityStep,
                final double pulse
        ) {
            // Seventeen streams spread over 145 degrees with low lift; the outermost ones
            // (normalized ±0.5) keep 87.5% of the centre's lift.
            final int streams = 17;
            for (int i = 0; i < streams; i++) {
                if ((i + this.tick) % qualityStep != 0) {
                    continue;
                }
                final double normalized = ((double) i / (streams - 1)) - 0.5D;
                final double angle = normalized * Math.toRadians(145.0D);
                final double speed = 0.070D + this.visiblePressure * 0.022D;
                final double lift = (0.045D + this.visiblePressure * 0.026D) * pulse
                        * (1.0D - Math.abs(normalized) * 0.25D);
                this.emitDirectional(client, this.x, this.y + 0.08D, this.z, angle, speed, lift);
            }
        }

        private void emitPulseJet(final Minecraft client, final double pulse) {
            // Uses a 24-tick cycle. On ticks 0 to 13 a thin jet is drawn, its lift factor rising
            // from 0.45 to about 1.29 at phase 6 (0.45 + 0.85 × sin(6π/13)) and falling back;
            // ticks 14 to 23 draw nothing. Phases 5 and 9 also add a ring that uses every second
            // offset.
            final int phase = this.tick % 24;
            if (phase > 13) {
                return;
            }
            final double envelope = Math.sin((phase / 13.0D) * Math.PI);
            this.emitThinJet(client, pulse * (0.45D + envelope * 0.85D));
            if (phase == 5 || phase == 9) {
                this.emitRing(client, 2, pulse * 0.70D);
            }
        }

        private void emitSweep(
                final Minecraft client,
                final boolean reverse,
                final double pulse
        ) {
            // Progress goes from 0 to 1 over 80 ticks, reaching exactly 1 at tick 79, then
            // restarts. The fan centre moves from -90 to +90 degrees, or back when reverse is set,
            // with a 28-degree width; tick 40 gives progress ≈ 0.506 and a centre near 1 degree.
            final double progress = (this.tick % 80) / 79.0D;
            final double eased = reverse ? 1.0D - progress : progress;
            final double center = -Math.PI / 2.0D + eased * Math.PI;
            this.emitFan(client, center, Math.toRadians(28.0D), this.visiblePressure >= 2.0F ? 1 : 2, pulse);
        }

        private void emitDiamond(final Minecraft client, final double pulse) {
            // Four arches on the diagonals, 45 degrees off those of the cross.
            this.emitArch(client, -Math.PI / 4.0D, pulse);
            this.emitArch(client, Math.PI / 4.0D, pulse);
            this.emitArch(client, -3.0D * Math.PI / 4.0D, pulse);
            this.emitArch(client, 3.0D * Math.PI / 4.0D, pulse);
        }

        private void emitRain(final Minecraft client) {
            // Spawns 8 or 12 falling particles at random points above the jet. Taking the square
            // root of the random value spreads them evenly over the disc area instead of bunching
            // them at the centre. The radius is 0.60 + 0.16 × pressure, e.g. 1.40 at pressure 5,
            // and the start height runs from 1.6 up to 3.0 + 0.28 × pressure.
            final int count = this.visiblePressure >= 3.0F ? 12 : 8;
            final double radius = 0.60D + this.visiblePressure * 0.160D;
            for (int i = 0; i < count; i++) {
                final double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
                final double distance = Math.sqrt(RANDOM.nextDouble()) * radius;
                final double height = 1.6D + RANDOM.nextDouble() * (1.4D + this.visiblePressure * 0.28D);
                this.emit(
                        client,
                        this.x + Math.sin(angle) * distance,
                        this.y + height,
                        this.z + Math.cos(angle) * distance,
                        0.0D,
                        -0.060D - RANDOM.nextDouble() * 0.080D,
                        0.0D
                );
            }
        }

        private void emitDirectional(
                final Minecraft client,
                final double x,
                final double y,
                final double z,
                final double angle,
                final double speed,
                final double velocityY
        ) {
            // Turns a horizontal angle into a velocity with sin on x and cos on z, so angle 0
            // points to +z and π/2 to +x. OFFSETS use the opposite pairing, with cos on x.
            this.emit(
                    client,
                    x,
                    y,
                    z,
                    Math.sin(angle) * speed,
                    velocityY,
                    Math.cos(angle) * speed
            );
        }

        private void emit(
                final Minecraft client,
                final double x,
                final double y,
                final double z,
                final double velocityX,
                final double velocityY,
                final double velocityZ
        ) {
            try {
                // Only the vertical component is limited, to ±4.25; horizontal velocities pass
                // through unchanged.
                final double safeVelocityY = Math.max(
                        -MAX_VERTICAL_VELOCITY,
                        Math.min(MAX_VERTICAL_VELOCITY, velocityY)
                );
                final Particle spawned = client.particleEngine.createParticle(
                        FOUNTAIN_PARTICLE,
                        x,
                        y,
                        z,
                        velocityX,
                        safeVelocityY,
                        velocityZ
                );
                // Particles that support it receive the three current colours, each paled by the
                // stored daylight amount, and are flagged as stage jet particles; other particles
                // stay plain end rods.
                if (spawned instanceof StageJetParticleAccess stageParticle) {
                    stageParticle.hmcue$colors(
                            this.daylightColor(this.startColor, this.daylightAmount),
                            this.daylightColor(this.fadeColor, this.daylightAmount),
                            this.daylightColor(this.endColor, this.daylightAmount)
                    );
                    stageParticle.hmcue$stageJet(true);
                }
            } catch (final Throwable ignored) {
                // Unsupported particle factories must never crash the render thread.
            }
        }

        /**
         * Moves each channel a fraction t toward a fixed pale target, with t capped at 0.38; a
         * daylight value of 0 or less returns the colour unchanged. Example with t = 0.2: a
         * channel of 100 moving toward 255 becomes round(100 + 155 × 0.2) = 131. Only the low 24
         * bits of the input are kept.
         */
        private int daylightColor(final int color, final double daylight) {
            if (daylight <= 0.0D) {
                return color;
            }
            final double t = Math.max(0.0D, Math.min(0.38D, daylight));
            final int target = 0xDFF8FF;
            final int r = (color >> 16) & 0xFF;
            final int g = (color >> 8) & 0xFF;
            final int b = color & 0xFF;
            final int tr = (target >> 16) & 0xFF;
            final int tg = (target >> 8) & 0xFF;
            final int tb = target & 0xFF;
            final int nr = (int) Math.round(r + (tr - r) * t);
            final int ng = (int) Math.round(g + (tg - g) * t);
            final int nb = (int) Math.round(b + (tb - b) * t);
            return (nr << 16) | (ng << 8) | nb;
        }

        /**
         * Steps each channel linearly toward the target and rounds it. Example at 0.075: a channel
         * going from 0 to 200 becomes 15, then round(15 + 185 × 0.075) = 29. Bits above the low 24
         * are dropped.
         */
        private int approachColor(final int current, final int target, final float amount) {
            final float t = clamp(amount, 0.0F, 1.0F);
            final int red = Math.round(((current >> 16) & 0xFF) + (((target >> 16) & 0xFF) - ((current >> 16) & 0xFF)) * t);
            final int green = Math.round(((current >> 8) & 0xFF) + (((target >> 8) & 0xFF) - ((current >> 8) & 0xFF)) * t);
            final int blue = Math.round((current & 0xFF) + ((target & 0xFF) - (current & 0xFF)) * t);
            return (red << 16) | (green << 8) | blue;
        }
    }

    /**
     * Horizontal unit direction; z here is the second horizontal axis, not height.
     */
    private record Offset(double x, double z) {
    }
}
