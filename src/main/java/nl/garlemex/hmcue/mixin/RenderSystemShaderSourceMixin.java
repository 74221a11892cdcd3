/*
 * Replaces the first class_12289 argument of RenderSystem.initRenderer at method entry with a
 * lambda that fetches each source from the original and passes it through AlphaShaderPatch.patch
 * with its id and type.
 */
package nl.garlemex.hmcue.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_12289;

import nl.garlemex.hmcue.shader.AlphaShaderPatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = RenderSystem.class, remap = false)
public abstract class RenderSystemShaderSourceMixin {
    // Wraps the shader source getter so every loaded shader source passes through AlphaShaderPatch.
    @ModifyVariable(method = "initRenderer(JIZLnet/minecraft/class_12289;Z)V", at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private static class_12289 hmcue$wrapShaderSourceGetter(class_12289 original) {
        // A null argument is returned as is, so the lambda never calls get on null.
        if (original == null) {
            return null;
        }

        // The original is captured, so patching happens on each lookup rather than once at
        // startup.
        return (id, type) -> AlphaShaderPatch.patch(id, type, original.get(id, type));
    }
}
