/*
 * Interrupts a creature's wind-up when a player strikes it directly and hard enough, then blocks
 * further interrupts on that creature for a cooldown. The damage handler filters the hit and
 * checks the creature's persistent-data markers. It then calls the interrupt method of the
 * encounter class for the creature's family. Only when that call reports an interruption does it
 * store the cooldown, show crit particles and send the player an action-bar message. eligible
 * decides which creatures can be staggered at all, and guide turns that decision into a
 * translation key.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.world.bestiary.BestiaryEncounters;
import br.com.dalnoren.world.bestiary.BestiaryEntity;
import br.com.dalnoren.world.bestiary.BestiaryKind;
import br.com.dalnoren.world.enemy.EnemyEncounters;
import br.com.dalnoren.world.enemy.EnemyKind;
import br.com.dalnoren.world.enemy.VeilEnemy;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionCreatures;
import br.com.dalnoren.world.mythic.MythicEncounters;
import br.com.dalnoren.world.mythic.MythicEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** Cross-family creature response to a clean player-owned strike. */
public final class CreatureResponses {
    /**
     * Measured in game ticks, because it is added to getGameTime; 240 ticks is 12 seconds at the
     * normal 20 ticks per second.
     */
    public static final int COOLDOWN = 240;

    /**
     * The threshold is 12% of max health, kept between 4 and 12: max health 20 gives 2.4, raised
     * to 4; 50 gives 6; 200 gives 24, capped at 12.
     */
    public static float threshold(Mob entity) { return (float)Math.clamp(entity.getMaxHealth() * .12D, 4D, 12D); }
    /**
     * Families are checked in the same order the handler uses to dispatch; a mob outside the three
     * families falls through to the expansion catalog.
     */
    public static boolean eligible(Mob entity) {
        if (entity instanceof VeilEnemy enemy) return enemy.kind != EnemyKind.RELIQUARY_GUARDIAN;
        if (entity instanceof BestiaryEntity creature) return creature.kind != BestiaryKind.GRAZED_ABOMINATION;
        if (entity instanceof MythicEntity creature) return !creature.kind.large();
        return eligible(ExpansionCreatures.species(entity));
    }
    public static boolean eligible(ExpansionCreatureCatalog.Species species) {
        // A mob with no catalog species (null) is never eligible; a species also needs positive
        // damage and a family other than colossus or construct.
        return species != null && species.damage() > 0D && !species.family().equals("colossus") && !species.family().equals("construct");
    }
    public static String guide(Mob entity) { return eligible(entity) ? "lotm.creature_response.stagger" : "lotm.creature_response.steadfast"; }

    @SubscribeEvent public static void hurt(LivingDamageEvent.Post event) {
        // The hit must be a player-attack source whose cause and direct entity are the same
        // non-creative, non-spectator, living player, so the player must strike in person. The
        // creature must still be alive after the damage. The health damage must reach the
        // threshold, and WorldService.mayUse must allow both the creature's and the player's block
        // positions.
        if (PowerDamage.scripted() || !(event.getEntity() instanceof Mob entity) || !(entity.level() instanceof ServerLevel level)
                || !entity.isAlive() || !eligible(entity) || !event.getSource().is(DamageTypes.PLAYER_ATTACK)
                || !(event.getSource().getEntity() instanceof ServerPlayer player) || event.getSource().getDirectEntity() != player
                || (player.isCreative() || player.isSpectator() || !player.isAlive()) || event.getHealthDamage() < threshold(entity)
                || !WorldService.mayUse(player, entity.blockPosition()) || !WorldService.mayUse(player, player.blockPosition())) return;
        CompoundTag data = entity.getPersistentData();
        long now = level.getGameTime();
        // Skip the hit while an earlier stagger is still running, or while any of these control
        // markers is present on the creature.
        if (data.getLongOr("lotm_stagger_until", 0L) > now || data.getBooleanOr("lotm_skill_controlled", false)
                || data.contains("lotm_soul_owner") || data.contains("lotm_clown_restore_ai")) return;
        // The dispatch follows the same family order as eligible, so each creature type reaches
        // the interrupt method of its own encounter class.
        boolean interrupted = entity instanceof VeilEnemy enemy ? EnemyEncounters.interruptWindup(enemy, now)
                : entity instanceof BestiaryEntity creature ? BestiaryEncounters.interruptWindup(creature, now)
                : entity instanceof MythicEntity creature ? MythicEncounters.interruptWindup(creature, now)
                : ExpansionCreatures.interruptWindup(entity, now);
        if (!interrupted) return;
        // The cooldown is written only after a successful interrupt, so hits that interrupt
        // nothing leave the creature open to the next strike.
        data.putLong("lotm_stagger_until", now + COOLDOWN);
        // Eight crit particles appear at 70% of the bounding-box height, roughly at chest level.
        level.sendParticles(ParticleTypes.CRIT, entity.getX(), entity.getY() + entity.getBbHeight() * .7D, entity.getZ(), 8, .2D, .15D, .2D, .04D);
        // The true flag sends the message to the action bar instead of the chat log.
        player.sendSystemMessage(Component.translatable("lotm.creature_response.interrupted", entity.getDisplayName()), true);
    }
    private CreatureResponses() {}
}
