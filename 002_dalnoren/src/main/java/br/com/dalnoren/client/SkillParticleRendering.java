/*
 * Client-side drawing of skill particles. It registers one sprite-backed provider per skill
 * particle type, and it spawns particles directly when the server describes an action. Both paths
 * go through reserve, which shares one visibility check and one per-level, per-tick budget, so
 * registered types and action calls draw from the same count. Particles made by action are also
 * filed in ACTIONS under their action id, so clearAction, clearActions and reset can remove them
 * early. SigilParticle holds the per-family lifetime, size, fade and animation rules that both
 * paths use.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.presentation.ActionGeometry;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.world.SkillParticles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

import org.joml.Vector3f;

final class SkillParticleRendering {
    /**
     * Live particles per action id. Dead ones are pruned on each action call, and the map is
     * capped at 128 ids.
     */
    private static final Map<Long, List<Particle>> ACTIONS = new HashMap<>();
    /**
     * Sprite sets keyed by family number, filled while providers are registered. Only families 1
     * and 4 to 7 are stored, and action draws nothing for any family missing here.
     */
    private static final Map<Integer, SpriteSet> SPRITES = new HashMap<>();
    /**
     * Budget state for reserve: the level and game tick the counter belongs to, and how many
     * particles were granted in that tick.
     */
    private static ClientLevel lastLevel;
    private static long lastTick = Long.MIN_VALUE;
    private static int emittedThisTick;

    private SkillParticleRendering() {
    }

    static void reset() {
        // The budget state is forgotten too, so the next reserve call starts a fresh count even in
        // the same level and tick.
        clearActions();
        lastLevel = null;
        lastTick = Long.MIN_VALUE;
        emittedThisTick = 0;
    }

    static void clearAction(long id) {
        var old = ACTIONS.remove(id);
        if (old != null) {
            old.forEach(Particle::remove);
        }
    }

    static void clearActions() {
        // Every tracked particle is removed from the engine before the lists are dropped, so
        // cleared actions vanish at once instead of running out their lifetime.
        ACTIONS.values().forEach(list -> list.forEach(Particle::remove));
        ACTIONS.clear();
    }

    static void register(RegisterParticleProvidersEvent event) {
        // The integer is the family passed to SigilParticle, which picks lifetime and size from
        // it. Families 0, 2 and 3 use Provider directly and are not put in SPRITES.
        event.registerSpriteSet(SkillParticles.CAST.get(), sprites -> new Provider(sprites, 0));
        event.registerSpriteSet(SkillParticles.IMPACT.get(), sprites -> provider(sprites, 1));
        event.registerSpriteSet(SkillParticles.DIVINATION.get(), sprites -> new Provider(sprites, 2));
        event.registerSpriteSet(SkillParticles.RITUAL.get(), sprites -> new Provider(sprites, 3));
        event.registerSpriteSet(SkillParticles.BOLT.get(), sprites -> provider(sprites, 4));
        event.registerSpriteSet(SkillParticles.THREAD.get(), sprites -> provider(sprites, 5));
        event.registerSpriteSet(SkillParticles.WARD.get(), sprites -> provider(sprites, 6));
        event.registerSpriteSet(SkillParticles.READING.get(), sprites -> provider(sprites, 7));
    }

    private static Provider provider(SpriteSet sprites, int family) {
        SPRITES.put(family, sprites);
        return new Provider(sprites, family);
    }

    static void action(long id, ActionVisual.Profile profile, ActionVisual.Point at, int rgb, long age,
            ActionVisual.Point from, ActionVisual.Point to) {
        var mc = Minecraft.getInstance();
        // Nothing is spawned without a level, or when reserve refuses. A heal still uses one
        // budget slot for its single vanilla heart.
        if (mc.level == null || !reserve(mc.level)) return;
        if (profile == ActionVisual.Profile.HEAL) {
            mc.level.addParticle(ParticleTypes.HEART, at.x(), at.y(), at.z(), 0, 0, 0);
            return;
        }
        // Profiles not listed map to -1, which has no sprite set, so those actions draw nothing.
        int family = switch (profile) {
            case IMPACT -> 1;
            case PROJECTILE -> 4;
            case THREAD -> 5;
            case WARD, HEAL -> 6;
            case RITUAL, READING -> 7;
            default -> -1;
        };
        var sprites = SPRITES.get(family);
        if (sprites == null) return;
        var particle = new SigilParticle(mc.level, at.x(), at.y(), at.z(), 0, 0, 0, sprites, family);
        // Splits packed 0xRRGGBB into channels in 0..1; 0xFF8040 gives 1.0, about 0.50 and about
        // 0.25.
        particle.setColor(((rgb >> 16) & 255) / 255.0f, ((rgb >> 8) & 255) / 255.0f, (rgb & 255) / 255.0f);
        // Projectile and thread quads are rolled to follow the from-to direction as seen along the
        // camera's current right and up axes.
        if (profile == ActionVisual.Profile.PROJECTILE || profile == ActionVisual.Profile.THREAD) {
            var rotation = mc.gameRenderer.mainCamera().rotation();
            var right = new Vector3f(1.0f, 0.0f, 0.0f).rotate(rotation);
            var up = new Vector3f(0.0f, 1.0f, 0.0f).rotate(rotation);
            particle.orientation(ActionGeometry.billboardRoll(from, to,
                    new ActionVisual.Point(right.x, right.y, right.z),
                    new ActionVisual.Point(up.x, up.y, up.z)));
        }
        // Outside reduced mode the particle starts on the frame for the action's elapsed age, and
        // tick keeps advancing from actionAge.
        if (ClientSkillEffects.visualMode() != ClientEffectPreferences.Mode.REDUCED) {
            particle.actionAge = age;
            particle.frame(ActionAnimationClock.frame(age));
        }
        mc.particleEngine.add(particle);
        // Dead particles and empty ids are pruned before the size check, so only ids with live
        // particles count toward the 128 cap.
        ACTIONS.values().forEach(list -> list.removeIf(p -> !p.isAlive()));
        ACTIONS.values().removeIf(List::isEmpty);
        // At the cap, a new id evicts whichever id the HashMap iterator yields first, which has
        // nothing to do with age, and that id's particles are removed.
        if (ACTIONS.size() >= 128 && !ACTIONS.containsKey(id)) clearAction(ACTIONS.keySet().iterator().next());
        ACTIONS.computeIfAbsent(id, ignored -> new ArrayList<>()).add(particle);
    }

    private static boolean visible() {
        var mc = Minecraft.getInstance();
        return ClientSkillEffects.visualMode() != ClientEffectPreferences.Mode.TEXT
                && !mc.gui.hud.isHidden()
                && LotmClient.hudEnabled();
    }

    private static boolean reserve(ClientLevel level) {
        if (!visible()) return false;
        long time = level.getGameTime();
        // The count restarts whenever the level object or its game time changes, so the cap
        // applies per tick per level.
        if (lastLevel != level || time != lastTick) {
            lastLevel = level;
            lastTick = time;
            emittedThisTick = 0;
        }
        var density = Minecraft.getInstance().options.particles().get();
        // MINIMAL gives 4 per tick. Otherwise the cap is 64 when the mode is not reduced and the
        // setting is not DECREASED, and 12 in every other case.
        int limit = density == ParticleStatus.MINIMAL ? 4
                : ClientSkillEffects.visualMode() != ClientEffectPreferences.Mode.REDUCED
                && density != ParticleStatus.DECREASED ? 64 : 12;
        // Hard per-tick cap, scaled by the particle setting and the visual mode.
        if (emittedThisTick >= limit) return false;
        emittedThisTick++;
        return true;
    }

    private record Provider(SpriteSet sprites, int family) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double dx, double dy, double dz, RandomSource random) {
            // Returns null when reserve refuses, so no particle is created for that request.
            return reserve(level) ? new SigilParticle(level, x, y, z, dx, dy, dz, sprites, family) : null;
        }
    }

    private static final class SigilParticle extends SingleQuadParticle {
        private final SpriteSet sprites;
        private final int family;
        private final float initialSize;
        /**
         * Long.MIN_VALUE marks a particle that is not tied to an action's age; tick then animates
         * it from its own age.
         */
        private long actionAge = Long.MIN_VALUE;

        void orientation(float value) {
            // Setting both the previous and the current roll avoids interpolating a turn from the
            // old angle on the next frame.
            this.oRoll = value;
            this.roll = value;
        }

        void frame(int value) {
            setSprite(sprites.get(ActionAnimationClock.safeFrame(value), 3));
        }

        SigilParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                SpriteSet sprites, int family) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.family = family;
            // Base lifetimes are 14 ticks for family 1, 26 for family 2, 30 for family 3 and 20
            // otherwise. Families 4 and up are then cut to 6 ticks.
            this.lifetime = family == 1 ? 14 : family == 2 ? 26 : family == 3 ? 30 : 20;
            this.initialSize = family == 1 ? 0.42f : family == 2 ? 0.30f : family == 3 ? 0.55f
                    : family == 4 ? 0.22f : family == 5 ? 0.075f : family == 6 ? 0.45f : family == 7 ? 0.23f : 0.28f;
            this.quadSize = initialSize;
            if (family >= 4) this.lifetime = 6;
            this.hasPhysics = false;
            this.gravity = 0;
            this.friction = 0.94f;
            this.xd = Math.clamp(dx, -0.025, 0.025);
            this.yd = Math.clamp(dy, -0.025, 0.025);
            this.zd = Math.clamp(dz, -0.025, 0.025);
            setColor(1.0f, 0.94f, 0.86f);
            this.alpha = 0.55f;
            // Reduced mode fixes the sprite to one frame, lowers alpha and shortens life to 6 or
            // 12 ticks.
            if (ClientSkillEffects.visualMode() == ClientEffectPreferences.Mode.REDUCED) {
                this.lifetime = family >= 4 ? 6 : 12;
                setSprite(sprites.get(1, 3));
                this.alpha = 0.35f;
            } else {
                setSpriteFromAge(sprites);
            }
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        @Override
        public void tick() {
            // Hiding the HUD or switching to text mode removes live particles on their next tick.
            if (!visible()) {
                remove();
                return;
            }
            super.tick();
            // super.tick may have removed the particle at the end of its lifetime, and the updates
            // below are skipped then.
            if (removed) return;
            var reduced = ClientSkillEffects.visualMode() == ClientEffectPreferences.Mode.REDUCED;
            if (reduced) {
                setSprite(sprites.get(1, 3));
                // In reduced mode the particle is held still at its starting size and fades over
                // its last 4 ticks. At age 10, alpha is 0.35 × 0.5 = 0.175, and the particle is
                // removed at age 12.
                this.xd = this.yd = this.zd = 0.0;
                this.quadSize = initialSize;
                int end = 12;
                if (age >= end) {
                    remove();
                    return;
                }
                this.alpha = 0.35f * Math.clamp((end - age) / 4.0f, 0.0f, 1.0f);
            } else {
                if (actionAge != Long.MIN_VALUE) frame(ActionAnimationClock.frame(actionAge + age));
                else setSpriteFromAge(sprites);
                // Copying roll into oRoll before changing it lets rendering interpolate between
                // the two angles.
                this.oRoll = this.roll;
                if (family < 4) {
                    this.roll += 0.015f;
                }
                if (family < 4) {
                    // Families 0 to 3 grow linearly to 15% larger; at age 10 of 20 the size is
                    // 1.075 times initialSize.
                    this.quadSize = initialSize * (1.0f + 0.15f * age / lifetime);
                }
                // Fades in over 2 ticks and out over the last 6, peaking at 0.70. With lifetime
                // 20, age 17 gives 0.70 × 1 × 0.5 = 0.35.
                this.alpha = 0.70f * Math.clamp(age / 2.0f, 0.0f, 1.0f)
                        * Math.clamp((lifetime - age) / 6.0f, 0.0f, 1.0f);
            }
        }
    }
}
