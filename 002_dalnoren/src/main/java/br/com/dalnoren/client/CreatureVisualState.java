/*
 * For expansion specimen creatures, maps the specimen's combat phase and time in phase onto
 * vanilla render-state animation fields. Reused vanilla models then show windup, attack, recovery
 * and resting poses, and the name tag gains a phase status. It runs as a render-state modifier for
 * every living entity renderer, after the vanilla state is filled. Entities that are not
 * specimens, or whose species is not in the catalog, are left untouched. Telegraph and recovery
 * durations come from the species record, while the phase and its start tick come from the entity.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;

import com.google.common.reflect.TypeToken;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.animal.parrot.ParrotModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.ArmadilloRenderState;
import net.minecraft.client.renderer.entity.state.BeeRenderState;
import net.minecraft.client.renderer.entity.state.EquineRenderState;
import net.minecraft.client.renderer.entity.state.FelineRenderState;
import net.minecraft.client.renderer.entity.state.FrogRenderState;
import net.minecraft.client.renderer.entity.state.IronGolemRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.ParrotRenderState;
import net.minecraft.client.renderer.entity.state.PhantomRenderState;
import net.minecraft.client.renderer.entity.state.RabbitRenderState;
import net.minecraft.client.renderer.entity.state.RavagerRenderState;
import net.minecraft.client.renderer.entity.state.SquidRenderState;
import net.minecraft.client.renderer.entity.state.VexRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

public final class CreatureVisualState {
    private CreatureVisualState() {
    }

    public static void register(IEventBus bus) {
        bus.addListener(CreatureVisualState::modifiers);
    }

    private static void modifiers(RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() { },
                CreatureVisualState::extract);
    }

    private static void extract(LivingEntity actor, LivingEntityRenderState state) {
        if (!(actor instanceof ExpansionCreatureContent.SpecimenActor specimen)) {
            return;
        }
        ExpansionCreatureCatalog.Species species = ExpansionCreatureCatalog.INSTANCE.species(specimen.speciesId());
        if (species == null) {
            return;
        }

        // Phases: 0 normal, 1 windup, 2 attacking, 3 recovering, 4 captured, 5 collected.
        int phase = specimen.visualPhase();
        // The tick difference is masked to 24 bits, so the int is never negative. A start tick one
        // ahead of game time gives 16777215, which the next line caps.
        int elapsedTicks = (int) ((actor.level().getGameTime()
                - specimen.visualPhaseStarted()) & 0xFFFFFFL);
        // Caps elapsed at 1200 ticks before the partial tick is added for smooth interpolation.
        int clampedElapsed = Math.min(1200, elapsedTicks);
        float elapsed = clampedElapsed + state.partialTick;
        // Windup progress runs from 0 to 1 across the species telegraph time; the max(1, …) keeps
        // a zero duration from dividing by zero. With telegraph 40 and elapsed 10 it is 0.25.
        float windup = phase == 1
                ? Math.clamp(elapsed / Math.max(1, species.telegraphTicks()), 0, 1) : 0;
        // Recovery runs the other way, from 1 at phase start down to 0. With recovery 20 and
        // elapsed 5 it is 0.75.
        float recovery = phase == 3
                ? 1 - Math.clamp(elapsed / Math.max(1, species.recoveryTicks()), 0, 1) : 0;
        boolean attacking = phase == 2;
        // Captured, collected and any higher phase value all count as resting.
        boolean quiet = phase >= 4;

        // While attacking, the walk cycle is driven by age at 1.25 speed with at least 0.85
        // strength, so legs pump even when the creature stands still.
        if (attacking) {
            state.walkAnimationSpeed = Math.max(state.walkAnimationSpeed, 0.85f);
            state.walkAnimationPos = state.ageInTicks * 1.25f;
        } else if (phase == 1
                || phase == 3
                || quiet) {
            // Windup, recovery and rest freeze the walk cycle.
            state.walkAnimationSpeed = 0;
        }

        // Only the first matching render-state type receives a species-specific pose. The generic
        // pitch change in the final branch applies only when none match.
        if (state instanceof FelineRenderState feline) {
            feline.isCrouching = phase == 1;
            feline.isSprinting = attacking;
            feline.isSitting = quiet;
            // The feline partly lies down at the start of recovery (0.35) and rises as recovery
            // reaches 0; the tail copies the body.
            feline.lieDownAmount = recovery * 0.35f;
            feline.lieDownAmountTail = feline.lieDownAmount;
        } else if (state instanceof EquineRenderState horse) {
            horse.standAnimation = windup * 0.7f;
            horse.eatAnimation = quiet ? 0.35f : 0;
            horse.animateTail = !quiet;
        } else if (state instanceof IronGolemRenderState golem) {
            // For the golem, windup moves the attack timer from 10 toward 7, while attacking
            // counts it down one per elapsed tick from 10 to 0.
            golem.attackTicksRemaining = phase == 1
                    ? 10 - windup * 3 : attacking ? Math.max(0, 10 - elapsed) : 0;
            golem.offerFlowerTick = 0;
        } else if (state instanceof RavagerRenderState charger) {
            // Stun starts at 20 when recovery begins and fades to 0; the roar grows from 0 to 20
            // across the windup.
            charger.stunnedTicksRemaining = recovery * 20;
            charger.attackTicksRemaining = attacking ? Math.max(0, 10 - elapsed) : 0;
            charger.roarAnimation = phase == 1 ? 20 * windup : 0;
        } else if (state instanceof VexRenderState spirit) {
            spirit.isCharging = phase == 1 || attacking;
        } else if (state instanceof BeeRenderState insect) {
            insect.isAngry = phase == 1 || attacking;
            insect.rollAmount = windup * 0.55f + (attacking ? 0.7f : 0);
            insect.isOnGround = quiet && actor.onGround();
        } else if (state instanceof ParrotRenderState bird) {
            // Rest always seats the parrot. Otherwise it flies if the species flies or it is
            // winding up or attacking, and stands in every other case.
            bird.pose = quiet ? ParrotModel.Pose.SITTING
                    : species.flying() || attacking || phase == 1
                    ? ParrotModel.Pose.FLYING : ParrotModel.Pose.STANDING;
            // Flap speed rises from 0.65 to 1.25 when attacking, and windup can double the swing
            // amplitude.
            bird.flapAngle = quiet ? 0
                    : (float) Math.sin(state.ageInTicks * (attacking ? 1.25 : 0.65)) * (1 + windup);
        } else if (state instanceof SquidRenderState aquatic) {
            // Tentacle spread is fixed at rest (0.15) and during attacks (1.5), opens from 0.25 to
            // 1.4 across windup, and otherwise idles around 0.4 ± 0.22.
            aquatic.tentacleAngle = quiet ? 0.15f
                    : phase == 1 ? 0.25f + windup * 1.15f
                    : attacking ? 1.5f
                    : 0.4f + (float) Math.sin(state.ageInTicks * 0.16f) * 0.22f;
            if (phase == 1) {
                aquatic.xBodyRot = -windup * 15;
            }
            if (phase == 3) {
                aquatic.zBodyRot = recovery * 10;
            }
        } else if (state instanceof RabbitRenderState rabbit) {
            // Attacks loop a 10-tick hop: elapsed 23 gives jump completion 0.3. The hop animation
            // start is moved back by elapsed mod 10, so it restarts at every cycle.
            rabbit.jumpCompletion = attacking ? (elapsed % 10) / 10 : 0;
            if (attacking) {
                rabbit.hopAnimationState.start((int) state.ageInTicks - ((int) elapsed % 10));
            } else {
                rabbit.hopAnimationState.stop();
            }
        } else if (state instanceof PhantomRenderState dragon) {
            // Wing beats run 1.8 times faster when attacking and 0.3 times at rest.
            dragon.flapTime = state.ageInTicks * (attacking ? 1.8f : quiet ? 0.3f : 1);
            // The body dives at a fixed 18-degree pitch when attacking and tilts up to 12 degrees
            // the other way across windup; other phases keep vanilla pitch.
            state.xRot = attacking ? 18 : phase == 1
                    ? -windup * 12 : state.xRot;
        } else if (state instanceof ArmadilloRenderState shelled) {
            shelled.isHidingInShell = phase == 1 || attacking;
            if (phase == 1) {
                // Each animation's start is set to the current age minus elapsed, so it plays as
                // if it began when the phase began. Any other phase stops it.
                shelled.rollUpAnimationState.start((int) state.ageInTicks - (int) elapsed);
            } else {
                shelled.rollUpAnimationState.stop();
            }
            if (phase == 3) {
                shelled.rollOutAnimationState.start((int) state.ageInTicks - (int) elapsed);
            } else {
                shelled.rollOutAnimationState.stop();
            }
        } else if (state instanceof FrogRenderState frog) {
            if (phase == 1) {
                frog.croakAnimationState.start((int) state.ageInTicks - (int) elapsed);
            } else {
                frog.croakAnimationState.stop();
            }
            if (attacking) {
                frog.jumpAnimationState.start((int) state.ageInTicks - (int) elapsed);
            } else {
                frog.jumpAnimationState.stop();
            }
        } else {
            // Quadrupeds and other mobs still expose a clear lunge/recovery cue.
            state.xRot += -windup * 18 + recovery * 14;
        }
        // Every known specimen passes through the label step, whatever its render type.
        label(actor, state, phase, species.telegraphTicks(), elapsed);
    }

    private static void label(
            LivingEntity actor, LivingEntityRenderState state, int phase, int windupTicks, float elapsed
    ) {
        // Tags beyond 24 blocks, on invisible creatures, or already removed upstream are cleared.
        if (state.distanceToCameraSq > 24 * 24 || state.isInvisible || state.nameTag == null) {
            state.nameTag = null;
            return;
        }
        // In the normal phase the plain tag is kept only within 12 blocks and gets no status
        // suffix.
        if (phase == 0) {
            if (state.distanceToCameraSq > 12 * 12) {
                state.nameTag = null;
            }
            return;
        }
        String status = switch (phase) {
            // Shows the remaining windup in seconds at 20 ticks per second. With 40 telegraph
            // ticks and 10 elapsed this is "1.5s"; it stops at 0 rather than going negative.
            case 1 -> " · Preparando "
                    + String.format(Locale.ROOT, "%.1fs", Math.max(0, windupTicks - elapsed) / 20f);
            case 2 -> " · Ataque";
            case 3 -> " · Recuperando";
            case 4 -> " · Contido";
            case 5 -> " · Coletado";
            default -> "";
        };
        // Collected and any unknown phase fall to gray.
        var color = switch (phase) {
            case 1 -> ChatFormatting.GOLD;
            case 2 -> ChatFormatting.RED;
            case 3 -> ChatFormatting.GREEN;
            case 4 -> ChatFormatting.AQUA;
            default -> ChatFormatting.GRAY;
        };
        // Appends to a copy of the display name, so the entity's own component is not changed.
        state.nameTag = actor.getDisplayName().copy()
                .append(L10n.component(status).withStyle(color));
    }
}
