/*
 * Stores two hide decisions on every entity render state at the end of extraction, then uses the
 * name-tag decision to cancel name-tag submission. DisplayRendererMixin reads the same two flags
 * later. Because both decisions are made once per extraction, the submit hooks only have to read
 * booleans back from the state.
 */
package nl.garlemex.hmcue.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;

import nl.garlemex.hmcue.DisplayVisibilityTracker;
import nl.garlemex.hmcue.NameTagOcclusion;
import nl.garlemex.hmcue.render.DisplayRenderStateAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sets the hide flags on each render state as it is extracted, and skips a name tag whose state
 * says hide.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {
  /**
   * At TAIL the vanilla extraction has already filled the state, so these flags are written last
   * and nothing in that method overwrites them.
   */
  @Inject(method = "extractRenderState", at = @At("TAIL"))
  private void hmcue$extractHideFlags(Entity entity, EntityRenderState state, float partialTick, CallbackInfo ci) {
    // Every render state is cast. A state class that does not implement DisplayRenderStateAccess
    // would throw ClassCastException here.
    DisplayRenderStateAccess flags = (DisplayRenderStateAccess) state;
    // Players are checked against the viewer; a text display follows the player it rides.
    flags.hmcue$hideNameTag(entity instanceof Display.TextDisplay
        ? NameTagOcclusion.shouldHideTextDisplayNameTag(entity)
        : NameTagOcclusion.shouldHidePlayerNameTag(entity));
    // This is set for every entity type, and DisplayVisibilityTracker decides which entities
    // count. DisplayRendererMixin reads it back through DisplayVisibilityTracker.shouldCancel.
    flags.hmcue$hideOptimizedDisplay(DisplayVisibilityTracker.shouldHide(entity));
  }

  /**
   * Cancelling at HEAD drops the whole name-tag submission for a state whose flag was set during
   * extraction.
   */
  @Inject(method = "submitNameTag", at = @At("HEAD"), cancellable = true)
  private void hmcue$skipHiddenNameTag(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                                       CameraRenderState camera, CallbackInfo ci) {
    if (((DisplayRenderStateAccess) state).hmcue$hideNameTag()) {
      ci.cancel();
    }
  }
}
