// Stand-in for Minecraft's LevelRenderer (the host can't be had here): extracts and submits the
// entities' render states, then fires COLLECT_SUBMITS, all into one recording collector.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;

public class LevelRenderer {
    private final EntityRenderer<Entity, EntityRenderState> entityRenderer = new EntityRenderer<>(EntityRenderState::new);
    private final DisplayRenderer displayRenderer = new DisplayRenderer();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public SubmitNodeStorage renderLevel(Minecraft minecraft, GameRenderer gameRenderer, float partialTick) {
        Camera camera = gameRenderer.mainCamera();
        LevelRenderState levelState = new LevelRenderState();
        levelState.cameraRenderState.pos = camera.position();
        SubmitNodeStorage storage = new SubmitNodeStorage();
        PoseStack poseStack = new PoseStack();

        List<EntityRenderer> renderers = new ArrayList<>();
        List<EntityRenderState> states = new ArrayList<>();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            // This stub always skips the player. Minecraft skips the camera's entity only while
            // the camera is not detached.
            if (entity == minecraft.player) {
                continue;
            }
            EntityRenderer renderer = entity instanceof Display ? displayRenderer : entityRenderer;
            EntityRenderState state = renderer.createRenderState();
            renderer.extractRenderState(entity, state, partialTick);
            renderers.add(renderer);
            states.add(state);
        }
        for (int i = 0; i < states.size(); i++) {
            renderers.get(i).submit(states.get(i), poseStack, storage, levelState.cameraRenderState);
        }

        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            @Override
            public GameRenderer gameRenderer() {
                return gameRenderer;
            }

            @Override
            public LevelRenderState levelState() {
                return levelState;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return storage;
            }

            @Override
            public PoseStack poseStack() {
                return poseStack;
            }
        });
        return storage;
    }
}
