// Stand-in for Minecraft's LevelRenderState (the host can't be had here).
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
