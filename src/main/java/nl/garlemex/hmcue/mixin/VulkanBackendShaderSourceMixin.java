/*
 * Intercepts the shader source passed to two Vulkan device compile paths: on-demand shader
 * compilation and pipeline precompilation. In both, the incoming ShaderSource is replaced by a
 * wrapper. The wrapper fetches the original text for each requested id and type and returns it
 * after AlphaShaderPatch.patch.
 */
package nl.garlemex.hmcue.mixin;

import com.mojang.blaze3d.shaders.ShaderSource;

import nl.garlemex.hmcue.shader.AlphaShaderPatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "com.mojang.blaze3d.vulkan.VulkanDevice", remap = false)
public abstract class VulkanBackendShaderSourceMixin {
  /**
   * Wraps the shader source getter so every compiled shader passes through AlphaShaderPatch.
   */
  @ModifyVariable(
      method = "getOrCompileShader(Lnet/minecraft/resources/Identifier;Lcom/mojang/blaze3d/shaders/ShaderType;Lnet/minecraft/client/renderer/ShaderDefines;Lcom/mojang/blaze3d/shaders/ShaderSource;)Lcom/mojang/blaze3d/vulkan/IntermediaryShaderModule;",
      at = @At("HEAD"),
      argsOnly = true,
      ordinal = 0,
      remap = false
  )
  private ShaderSource hmcue$wrapCompileShaderGetter(ShaderSource original) {
    return hmcue$wrap(original);
  }

  /**
   * Pipelines compiled ahead of time go through the same wrapper, so they receive the same alpha
   * patch as shaders compiled on demand.
   */
  @ModifyVariable(
      method = "precompilePipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lcom/mojang/blaze3d/shaders/ShaderSource;)Lcom/mojang/blaze3d/systems/CompiledRenderPipeline;",
      at = @At("HEAD"),
      argsOnly = true,
      ordinal = 0,
      remap = false
  )
  private ShaderSource hmcue$wrapPrecompileGetter(ShaderSource original) {
    return hmcue$wrap(original);
  }

  private static ShaderSource hmcue$wrap(ShaderSource original) {
    // A null source is passed through unchanged, so the device sees the same null it would have
    // received.
    if (original == null) {
      return null;
    }
    // The original getter is called lazily each time the device asks for source, and its text and
    // the shader id and type go to AlphaShaderPatch.
    return (id, type) -> AlphaShaderPatch.patch(id, type, original.get(id, type));
  }
}
