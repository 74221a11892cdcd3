/*
 * Runs a fixed sequence of HMCue work once per client tick. Name-tag occlusion is reset first;
 * then the stage jet, castle projection, laser and drone show controllers tick, followed by client
 * payload handling. Each step gets the same Minecraft instance. Because the injection is at TAIL,
 * all of this runs after vanilla's own tick work.
 */
package nl.garlemex.hmcue.mixin;

import net.minecraft.client.Minecraft;

import nl.garlemex.hmcue.CastleProjectionController;
import nl.garlemex.hmcue.ClientPayloads;
import nl.garlemex.hmcue.DroneShowController;
import nl.garlemex.hmcue.LaserController;
import nl.garlemex.hmcue.NameTagOcclusion;
import nl.garlemex.hmcue.StageJetController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftClientTickMixin {
  @Inject(method = "tick", at = @At("TAIL"))
  private void hmcue$endClientTick(CallbackInfo ci) {
    // The double cast is how a mixin refers to its target instance as the target type.
    Minecraft client = (Minecraft) (Object) this;
    NameTagOcclusion.beginClientTick();
    StageJetController.tick(client);
    CastleProjectionController.tick(client);
    LaserController.tick(client);
    DroneShowController.tick(client);
    ClientPayloads.tick(client);
  }
}
