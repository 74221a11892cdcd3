/*
 * Lets end rod particles be flagged as stage jets through StageJetParticleAccess. Unflagged
 * particles keep vanilla behaviour in every override. Setting the flag applies stage-jet physics,
 * a 40-tick lifetime, a random spin and the start colour. Each tick, the particle spins and its
 * colour moves along a three-stop gradient (start, fade, end) by age, while it is drawn larger and
 * at full brightness.
 */
package nl.garlemex.hmcue.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SimpleAnimatedParticle;
import net.minecraft.client.particle.SpriteSet;

import nl.garlemex.hmcue.render.StageJetParticleAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(targets = "net.minecraft.client.particle.EndRodParticle")
public abstract class StageJetParticleMixin extends SimpleAnimatedParticle implements StageJetParticleAccess {
  @Unique private boolean hmcue$stageJet;
  @Unique private float hmcue$rotationSpeed;
  /**
   * Default gradient colours, packed as 0xRRGGBB integers, used until hmcue$colors replaces them.
   */
  @Unique private int hmcue$startColor = 2996479;
  @Unique private int hmcue$fadeColor = 5758463;
  @Unique private int hmcue$endColor = 677375;

  protected StageJetParticleMixin(ClientLevel world, double x, double y, double z, SpriteSet spriteProvider, float gravity) {
    super(world, x, y, z, spriteProvider, gravity);
  }

  @Override
  public void tick() {
    super.tick();
    if (!this.hmcue$stageJet) {
      return;
    }
    this.oRoll = this.roll;
    // Adds 2π × rotationSpeed radians per tick. Since the speed lies in [-0.08, 0.08), the spin is
    // at most about 0.5 radians per tick in either direction.
    this.roll += (float) (Math.PI * 2.0D * this.hmcue$rotationSpeed);
    this.hmcue$applyCurrentColor(0.0F);
  }

  @Override
  public float getQuadSize(float tickDelta) {
    if (!this.hmcue$stageJet) {
      return super.getQuadSize(tickDelta);
    }
    // Stage jets grow slightly over their lifetime.
    float maxLifetime = Math.max(1.0F, this.lifetime);
    float progress = Math.min(1.0F, (this.age + tickDelta) / maxLifetime);
    // The scale grows from 1.35 to 1.55 of quadSize. For example, lifetime 40 and age 20 give
    // progress 0.5 and a scale of 1.45.
    return this.quadSize * (1.35F + progress * 0.20F);
  }

  @Override
  public int getLightCoords(float tickDelta) {
    // Full brightness for stage jets.
    return this.hmcue$stageJet ? 15728880 : super.getLightCoords(tickDelta);
  }

  @Override
  public void hmcue$stageJet(boolean stageJet) {
    this.hmcue$stageJet = stageJet;
    if (stageJet) {
      this.gravity = 3.0F;
      this.friction = 0.97F;
      this.lifetime = 40;
      // Random spin rate in [-0.08, 0.08), with a random sign, so jets turn different ways.
      this.hmcue$rotationSpeed = (float) ((Math.random() - 0.5D) * 0.16D);
      this.roll = (float) (Math.random() * Math.PI * 2.0D);
      // Setting oRoll to roll avoids a jump when the first frame interpolates the spin.
      this.oRoll = this.roll;
      this.hmcue$applyColor(this.hmcue$startColor);
    }
  }

  @Override
  public boolean hmcue$stageJet() {
    return this.hmcue$stageJet;
  }

  @Override
  public void hmcue$colors(int startColor, int fadeColor, int endColor) {
    this.hmcue$startColor = startColor;
    this.hmcue$fadeColor = fadeColor;
    this.hmcue$endColor = endColor;
    // Recolours only flagged particles; unflagged ones keep the vanilla colour.
    if (this.hmcue$stageJet) {
      this.hmcue$applyCurrentColor(0.0F);
    }
  }

  @Unique
  private void hmcue$applyCurrentColor(float tickDelta) {
    float maxLifetime = Math.max(1.0F, this.lifetime);
    float progress = Math.min(1.0F, Math.max(0.0F, (this.age + tickDelta) / maxLifetime));
    int color;
    // The first half of the life blends start to fade, and the second half blends fade to end. For
    // example, progress 0.25 gives an even start/fade mix, and progress 0.75 gives an even
    // fade/end mix.
    if (progress < 0.5F) {
      color = hmcue$mix(this.hmcue$startColor, this.hmcue$fadeColor, progress * 2.0F);
    } else {
      color = hmcue$mix(this.hmcue$fadeColor, this.hmcue$endColor, (progress - 0.5F) * 2.0F);
    }
    this.hmcue$applyColor(color);
  }

  @Unique
  private int hmcue$mix(int from, int to, float amount) {
    float t = Math.max(0.0F, Math.min(1.0F, amount));
    // Interpolates each 8-bit channel linearly. For example, a red channel going from 0 to 200 at
    // t = 0.25 gives 50.
    int r = Math.round((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * t);
    int g = Math.round((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * t);
    int b = Math.round((from & 255) + ((to & 255) - (from & 255)) * t);
    return r << 16 | g << 8 | b;
  }

  @Unique
  private void hmcue$applyColor(int color) {
    float red = (color >> 16 & 255) / 255.0F;
    float green = (color >> 8 & 255) / 255.0F;
    float blue = (color & 255) / 255.0F;
    // setColor takes channels in the range 0 to 1, so each byte is divided by 255.
    this.setColor(red, green, blue);
  }
}
