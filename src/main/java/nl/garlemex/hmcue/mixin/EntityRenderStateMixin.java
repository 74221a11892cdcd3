/*
 * Adds two boolean flags to every EntityRenderState, both false by default.
 * DisplayRenderStateAccess exposes a getter and a setter for each flag. Other code can then mark a
 * render state to hide its name tag, or to hide an optimized display, without changing the vanilla
 * class.
 */
package nl.garlemex.hmcue.mixin;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import nl.garlemex.hmcue.render.DisplayRenderStateAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
public abstract class EntityRenderStateMixin implements DisplayRenderStateAccess {
  @Unique private boolean hmcue$hideNameTag;
  @Unique private boolean hmcue$hideOptimizedDisplay;

  @Override
  public boolean hmcue$hideNameTag() {
    return this.hmcue$hideNameTag;
  }

  @Override
  public void hmcue$hideNameTag(boolean hide) {
    this.hmcue$hideNameTag = hide;
  }

  @Override
  public boolean hmcue$hideOptimizedDisplay() {
    return this.hmcue$hideOptimizedDisplay;
  }

  @Override
  public void hmcue$hideOptimizedDisplay(boolean hide) {
    this.hmcue$hideOptimizedDisplay = hide;
  }
}
