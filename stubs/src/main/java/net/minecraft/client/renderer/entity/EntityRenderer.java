// Stand-in for Minecraft's EntityRenderer (the host can't be had here): extracts a render state,
// submits the body and, where the state has one, the name tag.
package net.minecraft.client.renderer.entity;

import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private final Supplier<S> stateFactory;

    public EntityRenderer(Supplier<S> stateFactory) {
        this.stateFactory = stateFactory;
    }

    public S createRenderState() {
        return stateFactory.get();
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        Vec3 position = entity.position();
        state.x = position.x;
        state.y = position.y;
        state.z = position.z;
        // The tag is set whenever a custom name exists; the game first checks whether the name
        // should be shown.
        state.nameTag = entity.getCustomName();
        // The attachment is fixed at half a block above the eyes, where the game reads it from the
        // entity's attachment points.
        state.nameTagAttachment = entity.getEyePosition().add(0.0, 0.5, 0.0);
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.submitModel(poseStack, state);
        if (state.nameTag != null) {
            submitNameTag(state, poseStack, collector, camera);
        }
    }

    protected void submitNameTag(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.submitNameTag(poseStack, state.nameTagAttachment, state.nameTag);
    }
}
