/*
 * Turns networked action cues into client particles, sounds and overlay text. receive passes each
 * cue through the shared ActionScene, clears the particles of ending or hidden cues, and may play
 * a sound. tick draws particles for the scene's visible cues within a per-tick budget. Every entry
 * point that calls ensureWorld wipes the scene and all particle actions when the level or player
 * object changes, so cues never carry over between worlds. gesture finds a caster's current cast
 * cue from the same scene.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.powers.AuraDefinitions;
import br.com.dalnoren.powers.SignatureDefinitions;
import br.com.dalnoren.presentation.ActionAudio;
import br.com.dalnoren.presentation.ActionGeometry;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.presentation.LotmSounds;
import br.com.dalnoren.presentation.ProjectileStyles;
import br.com.dalnoren.revamp.RevampPresentation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Client coordinator for action cues; turns received cues into particles and sounds. */
final class ClientActionEffects {
    private static final ActionScene SCENE = new ActionScene();
    /**
     * These are kept only for identity comparison with the current level and player.
     */
    private static Object world;
    private static Object player;
    private ClientActionEffects() {}

    static void reset() {
        SCENE.reset();
        SkillParticleRendering.clearActions();
        world = null;
        player = null;
    }


    /** Resets the scene when the client world or player has changed. */
    static void synchronize() {
        ensureWorld();
    }

    private static void ensureWorld() {
        Minecraft minecraft = Minecraft.getInstance();
        // Identity comparison: a new level or player object after a dimension change or reconnect
        // counts as a change even if it looks the same.
        if (world != minecraft.level || player != minecraft.player) {
            reset();
            world = minecraft.level;
            player = minecraft.player;
        }
    }

    static boolean receive(LotmNetwork.SkillCue cue) {
        ensureWorld();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return false;
        }
        long now = minecraft.level.getGameTime();
        // The scene decides, using the dimension id and game time, whether to take the cue;
        // rejected cues give false and have no effect.
        if (!SCENE.accept(cue, minecraft.level.dimension().identifier().toString(), now)) {
            return false;
        }
        // Ending and hide phases remove the cue's particles and play no sound; other phases sound
        // only when the scene allows it at this time.
        if (ActionVisual.terminal(cue.phase()) || cue.phase().equals("hide")) {
            SkillParticleRendering.clearAction(cue.visual().id());
        } else if (SCENE.sound(cue, now)) {
            sound(cue);
        }
        // In text mode other players' casts appear as an overlay message instead of particles;
        // abilities missing from the catalog show nothing.
        if (!cue.owner() && cue.phase().equals("cast")
                && ClientSkillEffects.visualMode() == ClientEffectPreferences.Mode.TEXT) {
            Catalog.Ability ability = Catalog.INSTANCE.ability(cue.abilityId());
            if (ability != null) {
                minecraft.gui.hud.setOverlayMessage(Component.translatable("lotm.action.nearby_cast",
                        L10n.component(ability.name())), true);
            }
        }
        return true;
    }

    static void tick() {
        ensureWorld();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        long now = minecraft.level.getGameTime();
        SCENE.tick(now);
        ClientEffectPreferences.Mode mode = ClientSkillEffects.visualMode();
        // Text mode removes all action particles every tick; when time is frozen the scene still
        // ages, but no particles are spawned.
        if (mode == ClientEffectPreferences.Mode.TEXT) {
            SkillParticleRendering.clearActions();
            return;
        }
        if (minecraft.level.tickRateManager().isFrozen()) {
            return;
        }
        // The budget counts particles per tick across all cues combined.
        int budget = mode == ClientEffectPreferences.Mode.REDUCED ? 12 : 64;
        ArrayList<ActionScene.Visible> visible = new ArrayList<>(SCENE.visible());
        // The player's own cues are sorted first, so they get the budget before anyone else's.
        visible.sort(Comparator.comparingInt(v -> v.cue().owner() ? 0 : 1));
        for (ActionScene.Visible entry : visible) {
            LotmNetwork.SkillCue cue = entry.cue();
            ActionVisual a = cue.visual();
            boolean continuous = ActionVisual.persistent(cue.phase());
            // Continuous phases spawn particles only on even game ticks; other phases spawn only
            // while their sample age is 0 or 1.
            if ((continuous && now % 2L != 0L) || (!continuous && entry.sampleAge(now) > 1L)) {
                continue;
            }
            Vec3 from = new Vec3(a.from().x(), a.from().y(), a.from().z());
            Vec3 to = new Vec3(a.to().x(), a.to().y(), a.to().z());
            // Cues whose target is more than 64 blocks away (squared distance above 4096), or
            // whose ends are in unloaded chunks, are skipped.
            if (minecraft.player.position().distanceToSqr(to) > 64.0D * 64.0D
                    || !minecraft.level.hasChunkAt(BlockPos.containing(from))
                    || !minecraft.level.hasChunkAt(BlockPos.containing(to))) {
                continue;
            }
            AuraDefinitions.Aura aura = cue.phase().equals("ward")
                    ? AuraDefinitions.get(cue.abilityId()) : null;
            ActionVisual.Point center = a.to();
            // Auras follow the caster's current position: 0.28 above the head for "halo",
            // otherwise 0.8 up; if the caster is not loaded, the cue's target point is used.
            if (aura != null) {
                Player caster = minecraft.level.getPlayerByUUID(a.caster());
                if (caster != null) {
                    if (caster.isInvisibleTo(minecraft.player)) {
                        continue;
                    }
                    Vec3 at = caster.position().add(0,
                            aura.shape().equals("halo") ? caster.getBbHeight() + 0.28D : 0.8D, 0);
                    center = new ActionVisual.Point(at.x, at.y, at.z);
                }
            }
            SignatureDefinitions.Spec signature = cue.phase().equals("ward")
                    ? SignatureDefinitions.get(cue.abilityId()) : null;
            long age = entry.age(now);
            List<ActionVisual.Point> custom = cue.abilityId()
                    .equals("revamp_justiciar_proibicao")
                    ? RevampPresentation.lawBoundary(center, age, mode == ClientEffectPreferences.Mode.REDUCED)
                    : signature == null ? List.of() : ActionGeometry.signature(signature.art().name(),
                    center, signature.radius(), age, mode == ClientEffectPreferences.Mode.REDUCED);
            List<ActionVisual.Point> bolt = cue.phase().equals("travel")
                    ? ProjectileStyles.samples(cue.abilityId(), a.from(), a.to(), age,
                    mode == ClientEffectPreferences.Mode.REDUCED) : List.of();
            // Order of precedence: projectile samples in the travel phase, then the custom
            // boundary or signature shape, then the generic profile geometry when there is no
            // aura, otherwise the aura shape.
            List<ActionVisual.Point> samples = !bolt.isEmpty() ? bolt
                    : !custom.isEmpty() ? custom : aura == null
                    ? ActionGeometry.samples(a.profile(), cue.phase(), a.from(), a.to(), age,
                    mode == ClientEffectPreferences.Mode.REDUCED)
                    : ActionGeometry.aura(aura.shape(), center, age,
                    mode == ClientEffectPreferences.Mode.REDUCED);
            for (ActionVisual.Point point : samples) {
                // The decrement happens after the check, so a budget of 12 spawns 12 particles and
                // the 13th ends the whole tick.
                if (budget-- <= 0) {
                    return;
                }
                SkillParticleRendering.action(a.id(), a.profile(), point,
                        bolt.isEmpty() ? a.rgb()
                                : ProjectileStyles.tint(cue.abilityId(), a.rgb()), age, a.from(), a.to());
            }
        }
    }

    /** Newest visible cast cue of the given caster, or null if there is none. */
    static LotmNetwork.SkillCue gesture(UUID caster) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return null;
        }
        // Only cast-phase cues with a positive duration that are not QUIET count; the largest
        // visual id wins.
        return SCENE.visible().stream().map(ActionScene.Visible::cue)
                .filter(cue -> cue.visual().caster().equals(caster) && cue.phase().equals("cast")
                        && cue.durationTicks() > 0
                        && cue.visual().profile() != ActionVisual.Profile.QUIET)
                .max(Comparator.comparingLong(cue -> cue.visual().id())).orElse(null);
    }

    private static void sound(LotmNetwork.SkillCue cue) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || ClientSkillEffects.cueVolume() == 0) {
            return;
        }
        ActionVisual a = cue.visual();
        // Impact and complete sounds play at the target, and every other phase plays at the
        // origin.
        boolean impact = cue.phase().equals("impact") || cue.phase().equals("complete");
        String id = ActionAudio.cue(a.profile(), cue.phase());
        if (id.isEmpty()) {
            return;
        }
        ActionVisual.Point p = impact ? a.to() : a.from();
        // Volume scales with the cue-volume percent: 100 gives 0.45, and 50 gives 0.225.
        minecraft.level.playLocalSound(p.x(), p.y(), p.z(), LotmSounds.get(id),
                SoundSource.PLAYERS, 0.45F * ClientSkillEffects.cueVolume() / 100F, 1.0F, false);
    }

}
