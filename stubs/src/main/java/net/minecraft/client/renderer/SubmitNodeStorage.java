// Stand-in for Minecraft's submit storage (the host can't be had here): runs each custom-geometry
// callback into a recording vertex consumer and keeps what a frame submitted.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game's storage, which keeps each submit for the feature renderers to draw later, this
 * one runs custom-geometry callbacks at once and only records what they write.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final Map<RenderType, List<Vertex>> vertices = new LinkedHashMap<>();
    private final List<Component> nameTags = new ArrayList<>();
    private final List<EntityRenderState> models = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        List<Vertex> target = vertices.computeIfAbsent(renderType, type -> new ArrayList<>());
        renderer.render(poseStack.last(), new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                                            float normalX, float normalY, float normalZ) {
                // The normal arguments are dropped here, while a game vertex consumer writes them
                // along with the rest.
                target.add(new Vertex(x, y, z, color, u, v, overlay, light));
                return this;
            }
        });
    }

    @Override
    public void submitNameTag(PoseStack poseStack, Vec3 attachment, Component text) {
        // Only the text is kept: the pose and attachment point are ignored.
        nameTags.add(text);
    }

    @Override
    public void submitModel(PoseStack poseStack, EntityRenderState state) {
        models.add(state);
    }

    public Map<RenderType, List<Vertex>> vertices() {
        return vertices;
    }

    /** The vertices drawn with the given texture, over every render type. */
    public List<Vertex> verticesFor(Identifier texture) {
        List<Vertex> result = new ArrayList<>();
        vertices.forEach((type, list) -> {
            if (texture.equals(type.texture())) {
                result.addAll(list);
            }
        });
        return result;
    }

    public List<String> nameTags() {
        return nameTags.stream().map(Component::getString).toList();
    }

    public List<EntityRenderState> models() {
        return models;
    }

    public record Vertex(float x, float y, float z, int color, float u, float v, int overlay, int light) {
    }
}
