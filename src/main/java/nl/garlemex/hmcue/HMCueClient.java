/*
 * Client entry point: loads the saved config, then registers payload handling and the three
 * renderers, and offers a resource reload that ignores every failure.
 */
package nl.garlemex.hmcue;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;

public final class HMCueClient implements ClientModInitializer {
    public static final String MOD_ID = "hmcue";

    @Override
    public void onInitializeClient() {
        // Loaded first so the flags hold their saved values before anything else is set up.
        ClientConfig.load();
        ClientPayloads.register();
        CastleProjectionController.registerRenderer();
        LaserController.registerRenderer();
        DroneShowController.registerRenderer();
    }

    public static void reloadResourcesBestEffort() {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null) {
                return;
            }
            client.reloadResourcePacks();
        } catch (Throwable ignored) {
            // Best effort: any failure during reload is ignored.
        }
    }
}
