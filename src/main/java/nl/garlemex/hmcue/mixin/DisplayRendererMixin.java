/*
 * Skips the vanilla submit for a display entity when its render state carries either hide flag
 * that EntityRendererMixin wrote during extraction. The flags live on the render state through
 * DisplayRenderStateAccess, so the check reads only extracted data and never the entity.
 */
package nl.garlemex.hmcue.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.state.DisplayEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import nl.garlemex.hmcue.DisplayVisibilityTracker;
import nl.garlemex.hmcue.render.DisplayRenderStateAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips a display entity the server hid under optimized model loading, and a text display whose
 * name tag is hidden.
 */
@Mixin(DisplayRenderer.class)
public abstract class DisplayRendererMixin {
  /**
   * Injecting at HEAD with cancellable set means a cancelled call returns before anything for this
   * display reaches the collector.
   */
  @Inject(
      method = "submit(Lnet/minecraft/client/renderer/entity/state/DisplayEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
      at = @At("HEAD"),
      cancellable = true
  )
  private void hmcue$skipHiddenDisplay(DisplayEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                                       CameraRenderState camera, CallbackInfo ci) {
    // The cast holds only if the render state class implements DisplayRenderStateAccess at
    // runtime; otherwise it throws ClassCastException.
    DisplayRenderStateAccess flags = (DisplayRenderStateAccess) state;
    // Either flag is enough. One comes from optimized model loading through
    // DisplayVisibilityTracker, and the other is the name-tag flag, which for a text display
    // mirrors the player it rides.
    if (DisplayVisibilityTracker.shouldCancel(flags) || flags.hmcue$hideNameTag()) {
      ci.cancel();
    }
  }
}
