// Stand-in for Fabric's ClientModInitializer (the host can't be had here).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
