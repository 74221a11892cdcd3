// Stand-in for Minecraft's shader loading (the host can't be had here): reads the shipped shader
// sources and keeps what each backend compiled from them.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderType;

import net.minecraft.resources.Identifier;

public class ShaderManager {
    public static final List<RenderPipeline> PIPELINES = List.of(
            RenderPipeline.core("rendertype_entity_translucent"),
            RenderPipeline.core("rendertype_text"));

    private final Map<String, String> compiled = new ConcurrentHashMap<>();

    /** The source text of a shader, as shipped in the resources. */
    public String source(Identifier id, ShaderType type) {
        String path = "/assets/" + id.getNamespace() + "/shaders/" + id.getPath() + type.extension();
        try (InputStream input = ShaderManager.class.getResourceAsStream(path)) {
            return input == null ? null : new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void record(Identifier id, ShaderType type, String text) {
        compiled.put(id + type.extension(), text);
    }

    /** The text a backend last compiled for a core shader, e.g. ("rendertype_text", FRAGMENT). */
    public String compiled(String shader, ShaderType type) {
        return compiled.get("minecraft:core/" + shader + type.extension());
    }
}
