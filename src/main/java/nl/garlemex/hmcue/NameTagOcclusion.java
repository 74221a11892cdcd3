/*
 * Decides on the client whether the local viewer should see a player's name tag, or a text display
 * riding a player. The two public checks apply the server override and the config first. They then
 * share a per-tick cache keyed by the target player. On a cache miss, the tag is hidden when the
 * target rides something, when sampled points on the eye-to-eye line fall in a solid non-fluid
 * block, or when that line crosses another pickable entity's slightly enlarged box.
 * beginClientTick must run every tick, or cached answers never change and the map keeps holding
 * entities.
 */
package nl.garlemex.hmcue;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NameTagOcclusion {
    /**
     * Margin added to every side of a candidate entity's box, so a line passing within 0.05 of
     * that entity still counts as blocked.
     */
    private static final double ENTITY_BOX_EXPAND = 0.05;
    /**
     * Spacing of block samples along the eye line. A 6-block distance gives ceil(6 / 0.12) = 50
     * samples.
     */
    private static final double BLOCK_STEP_SIZE = 0.12;
    /**
     * Keyed by the target player's identity, not by the rendered entity, so a player and the text
     * displays riding it share one answer per tick. That answer comes from whichever caller ran
     * first, since the rendered entity is left out of the entity test.
     */
    private static final Map<Entity, Boolean> OCCLUSION_CACHE = new IdentityHashMap<>();

    private NameTagOcclusion() {
    }

    /**
     * Cached entries last until the next call here.
     */
    public static void beginClientTick() {
        OCCLUSION_CACHE.clear();
    }

    /**
     * A non-player is never hidden. Override 1 hides the tag even when the config disables the
     * feature. Override 2, or the feature being disabled, always shows it.
     */
    public static boolean shouldHidePlayerNameTag(Entity player) {
        if (!(player instanceof Player)) {
            return false;
        }

        if (ClientConfig.serverNameTagOverride == 1) {
            return true;
        }
        if (ClientConfig.serverNameTagOverride == 2 || !ClientConfig.nameTagsEnabled) {
            return false;
        }

        return shouldHideRelativeToViewerCached(player, player);
    }

    /**
     * The disable checks come before the vehicle test, and override 1 comes after it. So override
     * 1 hides only text displays that are riding a player.
     */
    public static boolean shouldHideTextDisplayNameTag(Entity textDisplay) {
        if (textDisplay == null) {
            return false;
        }
        if (ClientConfig.serverNameTagOverride == 2 || !ClientConfig.nameTagsEnabled) {
            return false;
        }

        Entity vehicle = getVehicle(textDisplay);
        if (!(vehicle instanceof Player)) {
            return false;
        }

        if (ClientConfig.serverNameTagOverride == 1) {
            return true;
        }

        return shouldHideRelativeToViewerCached(vehicle, textDisplay);
    }

    /**
     * A null lookup means no entry exists for this tick, because stored values are boxed booleans.
     */
    private static boolean shouldHideRelativeToViewerCached(Entity targetPlayer, Entity renderedEntity) {
        Boolean cached = OCCLUSION_CACHE.get(targetPlayer);
        if (cached != null) {
            return cached;
        }

        boolean hide = shouldHideRelativeToViewer(targetPlayer, renderedEntity);
        OCCLUSION_CACHE.put(targetPlayer, hide);
        return hide;
    }

    /**
     * Returns false with no client or local player, and never hides the viewer's own tag.
     */
    private static boolean shouldHideRelativeToViewer(Entity targetPlayer, Entity renderedEntity) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer viewer = client == null ? null : client.player;
        if (viewer == null || targetPlayer == viewer) {
            return false;
        }

        // A target riding any vehicle is hidden without tracing a line.
        if (hasVehicle(targetPlayer)) {
            return true;
        }

        Vec3 from = getEyePosition(viewer);
        Vec3 to = getEyePosition(targetPlayer);
        if (from == null || to == null) {
            return false;
        }

        if (isBlockedByAnyNonAirBlock(client, from, to)) {
            return true;
        }
        return isBlockedByEntity(client, viewer, targetPlayer, renderedEntity, from, to);
    }

    /**
     * If isPassenger throws, falls back to checking whether a vehicle exists.
     */
    private static boolean hasVehicle(Entity entity) {
        try {
            return entity.isPassenger();
        } catch (Throwable ignored) {
            return getVehicle(entity) != null;
        }
    }

    private static Entity getVehicle(Entity entity) {
        try {
            return entity.getVehicle();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Vec3 getEyePosition(Entity entity) {
        try {
            return entity.getEyePosition();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isBlockedByAnyNonAirBlock(Minecraft client, Vec3 from, Vec3 to) {
        ClientLevel world = client == null ? null : client.level;
        if (world == null) {
            return false;
        }

        double fx = from.x;
        double fy = from.y;
        double fz = from.z;
        double dx = to.x - fx;
        double dy = to.y - fy;
        double dz = to.z - fz;
        double distance = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
        // Eyes that are almost at the same point are treated as unblocked.
        if (distance <= 0.0001) {
            return false;
        }

        // Capped at 512 samples, so beyond 61.44 blocks the samples spread further apart. At 100
        // blocks they are about 0.195 apart.
        int steps = Math.max(1, Math.min(512, (int) Math.ceil(distance / BLOCK_STEP_SIZE)));
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        int lastZ = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos blockPos = new BlockPos.MutableBlockPos();

        // Skips the first two and last two samples, so the blocks right at each eye are ignored.
        // With 50 steps, t runs from 0.04 to 0.94. At 4 steps or fewer (distance 0.48 or less), no
        // block is checked.
        for (int i = 2; i < steps - 2; i++) {
            double t = (double) i / steps;
            int x = floor(fx + (dx * t));
            int y = floor(fy + (dy * t));
            int z = floor(fz + (dz * t));
            // Only compared with the previous sample, so runs of samples in one cell cost a single
            // lookup.
            if (x == lastX && y == lastY && z == lastZ) {
                continue;
            }
            lastX = x;
            lastY = y;
            lastZ = z;

            if (isObstructingBlock(world, blockPos.set(x, y, z))) {
                return true;
            }
        }

        return false;
    }

    /**
     * The cast truncates toward zero, so negatives need a step down. For example, -2.3 casts to
     * -2, which is greater than -2.3, giving -3, while -2.0 stays -2.
     */
    private static int floor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    /**
     * A block obstructs only if it is not air, has no fluid, and cannot be replaced. So
     * waterlogged blocks and replaceable plants never block. A failing replaceability check counts
     * as blocking, while any other failure counts as clear.
     */
    private static boolean isObstructingBlock(ClientLevel world, BlockPos pos) {
        try {
            BlockState state = world.getBlockState(pos);
            if (state == null) {
                return false;
            }
            if (state.isAir()) {
                return false;
            }
            try {
                if (!state.getFluidState().isEmpty()) {
                    return false;
                }
            } catch (Throwable ignored) {
                // Fall through to the replaceability check.
            }
            try {
                return !state.canBeReplaced();
            } catch (Throwable ignored) {
                return true;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks every entity queued for rendering and stops at the first hit. The viewer, target and
     * rendered entity are skipped so they cannot block themselves.
     */
    private static boolean isBlockedByEntity(Minecraft client, LocalPlayer viewer, Entity target, Entity renderedEntity, Vec3 from, Vec3 to) {
        ClientLevel world = client == null ? null : client.level;
        if (world == null) {
            return false;
        }

        Iterable<Entity> entities;
        try {
            entities = world.entitiesForRendering();
        } catch (Throwable ignored) {
            return false;
        }
        if (entities == null) {
            return false;
        }

        for (Entity candidate : entities) {
            if (candidate == null || candidate == viewer || candidate == target || candidate == renderedEntity) {
                continue;
            }
            // Display entities never block, so other floating text cannot hide a tag.
            if (candidate instanceof Display) {
                continue;
            }

            try {
                if (!candidate.isPickable()) {
                    continue;
                }
            } catch (Throwable ignored) {
                // Treat the candidate as pickable.
            }

            AABB box;
            try {
                box = candidate.getBoundingBox();
            } catch (Throwable ignored) {
                continue;
            }
            if (box == null) {
                continue;
            }

            // Every candidate box is enlarged by the same fixed margin before the test.
            if (segmentIntersectsBox(from, to, box, ENTITY_BOX_EXPAND)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The segment is from + t·(to − from) for t between 0 and 1.
     */
    private static boolean segmentIntersectsBox(Vec3 from, Vec3 to, AABB box, double expand) {
        double ox = from.x;
        double oy = from.y;
        double oz = from.z;
        double dx = to.x - ox;
        double dy = to.y - oy;
        double dz = to.z - oz;

        return segmentAabb(ox, oy, oz, dx, dy, dz,
                box.minX - expand,
                box.minY - expand,
                box.minZ - expand,
                box.maxX + expand,
                box.maxY + expand,
                box.maxZ + expand);
    }

    /**
     * Slab test: each axis narrows the t range where the segment lies inside that axis's bounds.
     * Starting at [0, 1] keeps the test to the segment rather than the whole line. For example, ox
     * = 0, dx = 10 and a box spanning x 2 to 4 give t in [0.2, 0.4].
     */
    private static boolean segmentAabb(double ox, double oy, double oz, double dx, double dy, double dz,
                                       double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        final double epsilon = 1.0E-8;
        double tMin = 0.0;
        double tMax = 1.0;

        // A segment almost parallel to this axis can only hit if its origin already lies between
        // the bounds.
        if (Math.abs(dx) < epsilon) {
            if (ox < minX || ox > maxX) {
                return false;
            }
        } else {
            double inv = 1.0 / dx;
            double t1 = (minX - ox) * inv;
            double t2 = (maxX - ox) * inv;
            // Swapping handles a negative direction, where the max bound is reached first.
            if (t1 > t2) {
                double swap = t1;
                t1 = t2;
                t2 = swap;
            }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMax < tMin) {
                return false;
            }
        }

        if (Math.abs(dy) < epsilon) {
            if (oy < minY || oy > maxY) {
                return false;
            }
        } else {
            double inv = 1.0 / dy;
            double t1 = (minY - oy) * inv;
            double t2 = (maxY - oy) * inv;
            if (t1 > t2) {
                double swap = t1;
                t1 = t2;
                t2 = swap;
            }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMax < tMin) {
                return false;
            }
        }

        // The last axis returns directly, since no later slab can narrow the range.
        if (Math.abs(dz) < epsilon) {
            return oz >= minZ && oz <= maxZ;
        }

        double inv = 1.0 / dz;
        double t1 = (minZ - oz) * inv;
        double t2 = (maxZ - oz) * inv;
        if (t1 > t2) {
            double swap = t1;
            t1 = t2;
            t2 = swap;
        }
        tMin = Math.max(tMin, t1);
        tMax = Math.min(tMax, t2);
        // Equal values count as a hit, so a segment that only grazes an edge or corner is blocked.
        return tMax >= tMin;
    }
}
