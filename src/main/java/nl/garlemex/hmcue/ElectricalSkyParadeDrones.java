/*
 * Plays back a drone show from a binary resource that is parsed and checked once, during class
 * initialization; any problem gives an empty show with zero drones. sampler maps a time in seconds
 * to the byte offsets of the two frames around it plus a blend factor. Sampler.sample then
 * interpolates one drone's position, colour and alpha between those frames into a Sample supplied
 * by the caller. Depth is not stored in the file but derived for each drone.
 */
package nl.garlemex.hmcue;

import java.io.IOException;
import java.io.InputStream;

final class ElectricalSkyParadeDrones {
    /**
     * Header layout: bytes 0-3 hold the letters ESPD, 4-5 the version, 6-7 the drone count, 8-11
     * the fps as a float, 12-15 the frame count and 16-19 the duration as a float, all big-endian.
     */
    private static final int HEADER_BYTES = 20;
    /**
     * Each drone sample holds signed x and y shorts in 1/256 units, three RGB bytes, then one
     * alpha byte.
     */
    private static final int SAMPLE_BYTES = 8;
    private static final LoadedShow SHOW = load();

    static final int DRONE_COUNT = SHOW.droneCount;

    private ElectricalSkyParadeDrones() {
    }

    static Sampler sampler(double seconds) {
        if (SHOW.frameCount == 0) {
            return Sampler.EMPTY;
        }
        // Example: at fps 20, 1.23 s gives position 24.6, frames 24 and 25 and progress 0.6, and
        // frame 24 starts at byte 20 + 24 * droneCount * 8. Past the end, both frames clamp to the
        // last one, and progress is clamped because that capped frame can leave a difference above
        // 1.
        double framePosition = clamp(seconds, 0, SHOW.durationSeconds) * SHOW.fps;
        int firstFrame = Math.min(SHOW.frameCount - 1, (int) Math.floor(framePosition));
        int secondFrame = Math.min(SHOW.frameCount - 1, firstFrame + 1);
        double progress = clamp(framePosition - firstFrame, 0, 1);
        return new Sampler(HEADER_BYTES + firstFrame * SHOW.droneCount * SAMPLE_BYTES,
                HEADER_BYTES + secondFrame * SHOW.droneCount * SAMPLE_BYTES,
                progress);
    }

    private static double stableDepth(int droneIndex, double x, double y) {
        double individual = SHOW.depthOffsets()[droneIndex];
        // Curvature grows with distance from the origin, weights y less and is capped at 2; x 30
        // and y 0 give 900 / 1800 = 0.5, which is subtracted from the drone's own offset.
        double curvature = Math.min(2.0, (x * x + y * y * 0.35) / 1800.0);
        return individual - curvature;
    }

    private static double mix(double first, double second, double progress) {
        return first + (second - first) * progress;
    }

    private static int mixColor(int first, int second, double progress) {
        // Each channel is interpolated and rounded separately; red going from 0 to 255 at progress
        // 0.5 gives 128.
        int red = (int) Math.round(mix((first >> 16) & 0xFF, (second >> 16) & 0xFF, progress));
        int green = (int) Math.round(mix((first >> 8) & 0xFF, (second >> 8) & 0xFF, progress));
        int blue = (int) Math.round(mix(first & 0xFF, second & 0xFF, progress));
        return (red << 16) | (green << 8) | blue;
    }

    private static int signedShort(int offset) {
        // The cast to short sign-extends the big-endian pair, so bytes FF 00 give -256.
        return (short) ((unsigned(offset) << 8) | unsigned(offset + 1));
    }

    /**
     * Reads from the loaded show; load runs before SHOW is assigned, so it uses the array
     * overloads instead of these helpers.
     */
    private static int unsigned(int offset) {
        return SHOW.data()[offset] & 0xFF;
    }

    private static int colorAt(int offset) {
        return (unsigned(offset) << 16) | (unsigned(offset + 1) << 8) | unsigned(offset + 2);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static LoadedShow load() {
        try (InputStream input = ElectricalSkyParadeDrones.class.getResourceAsStream("/hmcue/electrical_sky_parade_drones.bin")) {
            if (input == null) {
                return LoadedShow.empty();
            }
            byte[] data = input.readAllBytes();
            if (data.length < HEADER_BYTES
                    || data[0] != 'E' || data[1] != 'S' || data[2] != 'P' || data[3] != 'D') {
                return LoadedShow.empty();
            }
            int version = (unsigned(data, 4) << 8) | unsigned(data, 5);
            int droneCount = (unsigned(data, 6) << 8) | unsigned(data, 7);
            float fps = Float.intBitsToFloat(intAt(data, 8));
            int frameCount = intAt(data, 12);
            float duration = Float.intBitsToFloat(intAt(data, 16));
            // Computed as a long so that drone count times frame count cannot overflow before the
            // exact-length check.
            long expectedBytes = HEADER_BYTES + (long) droneCount * frameCount * SAMPLE_BYTES;
            if (version != 1 || droneCount <= 0 || frameCount <= 0 || fps <= 0.0F || expectedBytes != data.length) {
                return LoadedShow.empty();
            }

            double[] depthOffsets = new double[droneCount];
            for (int droneIndex = 0; droneIndex < droneCount; droneIndex++) {
                // Each drone's depth offset is a fixed integer mix of its index, so it is the same
                // every frame and every run; the low 16 bits map into the range -3 to 3.
                int value = droneIndex * 73244475 + 668265261;
                value ^= value >>> 16;
                value *= 73244475;
                value ^= value >>> 16;
                depthOffsets[droneIndex] = (((value & 0xFFFF) / 65535.0) - 0.5) * 6.0;
            }
            return new LoadedShow(data, droneCount, frameCount, fps, duration, depthOffsets);
        } catch (IOException | RuntimeException ignored) {
            return LoadedShow.empty();
        }
    }

    private static int intAt(byte[] data, int offset) {
        return (unsigned(data, offset) << 24)
                | (unsigned(data, offset + 1) << 16)
                | (unsigned(data, offset + 2) << 8)
                | unsigned(data, offset + 3);
    }

    private static int unsigned(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    private record LoadedShow(byte[] data, int droneCount, int frameCount, float fps,
                              float durationSeconds, double[] depthOffsets) {
        private static LoadedShow empty() {
            return new LoadedShow(new byte[0], 0, 0, 1.0F, 0.0F, new double[0]);
        }
    }

    static final class Sampler {
        private static final Sampler EMPTY = new Sampler(0, 0, 0.0);

        private final int firstFrameOffset;
        private final int secondFrameOffset;
        private final double progress;

        private Sampler(int firstFrameOffset, int secondFrameOffset, double progress) {
            this.firstFrameOffset = firstFrameOffset;
            this.secondFrameOffset = secondFrameOffset;
            this.progress = progress;
        }

        void sample(int droneIndex, Sample target) {
            // Drones out of range and the empty show produce a white, fully transparent sample at
            // the origin.
            if (SHOW.frameCount == 0 || droneIndex < 0 || droneIndex >= SHOW.droneCount) {
                target.x = 0.0;
                target.y = 0.0;
                target.z = 0.0;
                target.color = 0xFFFFFF;
                target.alpha = 0.0;
                return;
            }

            int firstOffset = firstFrameOffset + droneIndex * SAMPLE_BYTES;
            int secondOffset = secondFrameOffset + droneIndex * SAMPLE_BYTES;
            // Positions are fixed point with 8 fractional bits, so a raw 512 becomes 2.0.
            double firstX = signedShort(firstOffset) / 256.0;
            double firstY = signedShort(firstOffset + 2) / 256.0;
            double secondX = signedShort(secondOffset) / 256.0;
            double secondY = signedShort(secondOffset + 2) / 256.0;
            target.x = mix(firstX, secondX, progress);
            target.y = mix(firstY, secondY, progress);
            target.z = stableDepth(droneIndex, target.x, target.y);
            target.color = mixColor(colorAt(firstOffset + 4), colorAt(secondOffset + 4), progress);
            target.alpha = mix(unsigned(firstOffset + 7) / 255.0, unsigned(secondOffset + 7) / 255.0, progress);
        }
    }

    static final class Sample {
        double x;
        double y;
        double z;
        int color;
        double alpha;
    }
}
