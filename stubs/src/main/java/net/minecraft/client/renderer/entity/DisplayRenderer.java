// Stand-in for Minecraft's display entity renderer (the host can't be had here): a display draws
// its content and has no name tag.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.DisplayEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Display;

public class DisplayRenderer extends EntityRenderer<Display, DisplayEntityRenderState> {
    public DisplayRenderer() {
        super(DisplayEntityRenderState::new);
    }

    @Override
    public void extractRenderState(Display entity, DisplayEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.text = entity instanceof Display.TextDisplay text ? text.getText() : null;
        state.nameTag = null;
    }

    @Override
    public void submit(DisplayEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.submitModel(poseStack, state);
    }
}
