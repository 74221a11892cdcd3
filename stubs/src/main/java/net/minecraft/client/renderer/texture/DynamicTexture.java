// Stand-in for Minecraft's DynamicTexture (the host can't be had here): pixels the code writes,
// which upload() publishes as what the GPU samples.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;
    private volatile int[] uploaded;
    private int uploads;

    public DynamicTexture(String label, int width, int height, boolean useStb) {
        this.pixels = new NativeImage(width, height);
        this.uploaded = new int[width * height];
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        // A copy stands in for the GPU write.
        uploaded = pixels.copyPixels();
        uploads++;
    }

    /** The pixels as last uploaded. */
    public int[] getUploadedPixels() {
        return uploaded;
    }

    public int getUploadCount() {
        return uploads;
    }
}
