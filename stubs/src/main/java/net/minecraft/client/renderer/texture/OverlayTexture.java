// Stand-in for Minecraft's OverlayTexture (the host can't be had here): the packed overlay
// coordinate that draws no overlay. The low 16 bits pick the white flash and the high 16 bits the
// row; rows below 8 are the red hurt flash.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
