/*
 * Keeps a concurrent set of entity UUIDs marked as hidden and answers whether an entity or its
 * render state should be skipped. This works only while ClientConfig.optimizedModelsLoading is on;
 * when it is off, nothing is added and both checks return false.
 */
package nl.garlemex.hmcue;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

import nl.garlemex.hmcue.render.DisplayRenderStateAccess;

public final class DisplayVisibilityTracker {
    private static final Set<UUID> HIDDEN_DISPLAY_ENTITIES = ConcurrentHashMap.newKeySet();

    private DisplayVisibilityTracker() {
    }

    public static void setVisible(UUID entityUuid, boolean visible) {
        if (entityUuid == null) {
            return;
        }
        // While the setting is off this branch only removes entries, so stale hidden entries
        // cannot build up.
        if (!ClientConfig.optimizedModelsLoading) {
            HIDDEN_DISPLAY_ENTITIES.remove(entityUuid);
            return;
        }
        if (visible) {
            HIDDEN_DISPLAY_ENTITIES.remove(entityUuid);
        } else {
            HIDDEN_DISPLAY_ENTITIES.add(entityUuid);
        }
    }

    public static void clear() {
        HIDDEN_DISPLAY_ENTITIES.clear();
    }

    public static boolean shouldHide(Entity entity) {
        if (!ClientConfig.optimizedModelsLoading || entity == null) {
            return false;
        }
        // Any failure while reading the UUID counts as visible.
        try {
            UUID uuid = entity.getUUID();
            return uuid != null && HIDDEN_DISPLAY_ENTITIES.contains(uuid);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean shouldCancel(DisplayRenderStateAccess access) {
        return ClientConfig.optimizedModelsLoading && access != null && access.hmcue$hideOptimizedDisplay();
    }
}
