/*
 * Registers three particle types that all build Fragment, differing only in kind: 0 feather, 1
 * memory, 2 seal. Fragment drifts without collision or gravity, spins, slows down after half its
 * life and fades out over its last 12 ticks.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.UndyingPresentation;

import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

final class UndyingParticles {
  static void register(RegisterParticleProvidersEvent e) {
    e.registerSpriteSet(
        UndyingPresentation.FEATHER.get(),
        (SpriteSet s) ->
            (type, l, x, y, z, dx, dy, dz, r) ->
                new Fragment(l, x, y, z, dx, dy, dz, s, 0));
    e.registerSpriteSet(
        UndyingPresentation.MEMORY.get(),
        (SpriteSet s) ->
            (type, l, x, y, z, dx, dy, dz, r) ->
                new Fragment(l, x, y, z, dx, dy, dz, s, 1));
    e.registerSpriteSet(
        UndyingPresentation.SEAL.get(),
        (SpriteSet s) ->
            (type, l, x, y, z, dx, dy, dz, r) ->
                new Fragment(l, x, y, z, dx, dy, dz, s, 2));
  }

  private UndyingParticles() {}

  private static final class Fragment extends SingleQuadParticle {
    private final int kind;

    Fragment(
        net.minecraft.client.multiplayer.ClientLevel l,
        double x,
        double y,
        double z,
        double dx,
        double dy,
        double dz,
        SpriteSet sprites,
        int kind) {
      // Only the first sprite of the set is used.
      super(l, x, y, z, sprites.first());
      this.kind = kind;
      hasPhysics = false;
      gravity = 0;
      friction = 0.94f;
      lifetime = kind == 2 ? 30 : 40;
      quadSize = kind == 2 ? 0.2f : 0.12f;
      xd = dx;
      yd = dy + 0.015;
      zd = dz;
      alpha = 0.85f;
      // Half of the feathers are tinted grey.
      if (kind == 0 && random.nextBoolean()) setColor(0.30f, 0.34f, 0.38f);
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }

    @Override
    public void tick() {
      super.tick();
      oRoll = roll;
      roll += kind == 2 ? 0.035f : 0.08f;
      xd += Math.sin(age * 0.2) * 0.001;
      // The alpha fades over the last 12 ticks: with lifetime 40 at age 34, alpha is 0.8 * 6 / 12
      // = 0.4.
      alpha = 0.8f * Math.clamp((lifetime - age) / 12f, 0, 1);
      // After half its life the particle slows horizontally and sinks slightly each tick.
      if (age > lifetime / 2) {
        xd *= 0.85;
        zd *= 0.85;
        yd -= 0.003;
      }
    }
  }
}
